package abdelrahman.wifianalyzerpro;

import android.app.Activity;
import android.content.Context;

import i3.a_2;
import i3.b_2;
import i3.c_2;
import i3.d_2;
import i3.e_2;
import i3.f_2;

public class ConsentManager {
    /**
     * Created on the first getInstance call; later calls ignore their context argument.
     */
    private static ConsentManager instance;
    private final c_2 consentInformation;

    private ConsentManager(Context context) {
        consentInformation = f_2.a(context);
    }

    public static ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager(context);
        }
        return instance;
    }

    public void requestConsent(final Activity activity, final ConsentCallback callback) {
        a_2 debugSettings = new a_2.a_3(activity).a();
        d_2 params = new d_2.a_2()
                .b(debugSettings)
                .a();
        // The callback fires on either path: after f_2.b reports back, or directly with the
        // request error.
        consentInformation.a(
                activity,
                params,
                () -> f_2.b(activity, error -> callback.onConsentResult(error)),
                error -> callback.onConsentResult(error)
        );
    }

    public boolean canRequestAds() {
        return consentInformation.c();
    }

    public boolean isConsentRequired() {
        return consentInformation.b() == c_2.c_3.REQUIRED;
    }


    public interface ConsentCallback {
        void onConsentResult(e_2 formError);
    }

    public void showPrivacyOptions(Activity activity, final b_2.a_2 callback) {
        f_2.c(activity, callback);
    }

}
