// Stand-in for Google UMP consent (com.google.android.ump:user-messaging-platform), which no registry here serves.
// Consent is not required, no form is shown, and every callback fires at once.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
