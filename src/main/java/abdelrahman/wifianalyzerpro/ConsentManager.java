/*
 * Wraps the User Messaging Platform consent state behind one lazily created shared instance.
 * Callers obtain it through getInstance, which keeps the ConsentInformation fetched on the first
 * call. requestConsent refreshes that consent info and, when the platform requires it, loads and
 * shows the consent form, reporting back through ConsentCallback. canRequestAds, isConsentRequired
 * and showPrivacyOptions then read or act on the same state.
 */
package abdelrahman.wifianalyzerpro;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class ConsentManager {
    private static ConsentManager instance;
    private final ConsentInformation consentInformation;

    private ConsentManager(Context context) {
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    /**
     * Not synchronized, so concurrent first calls could each build an instance. Only the first
     * call's Context is used; later contexts are ignored.
     */
    public static ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager(context);
        }
        return instance;
    }

    public void requestConsent(final Activity activity, final ConsentCallback callback) {
        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity).build();
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setConsentDebugSettings(debugSettings)
                .build();
        // The callback fires on either path: after loadAndShowConsentFormIfRequired reports back, or directly with the
        // request error.
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, error -> callback.onConsentResult(error)),
                error -> callback.onConsentResult(error)
        );
    }

    /**
     * Reads the stored consent state as of the latest consent info update.
     */
    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    /**
     * True only when the privacy options requirement status is REQUIRED; NOT_REQUIRED and UNKNOWN
     * give false.
     */
    public boolean isConsentRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }


    public interface ConsentCallback {
        /**
         * The FormError is null when the flow finished without an error.
         */
        void onConsentResult(FormError formError);
    }

    /**
     * Shows the form for changing an earlier consent choice; the listener gets the dismissal
     * result.
     */
    public void showPrivacyOptions(Activity activity, final ConsentForm.OnConsentFormDismissedListener callback) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, callback);
    }

}
