// Stand-in for Google UMP consent (com.google.android.ump:user-messaging-platform), which no registry here serves.
// Consent is not required, no form is shown, and every callback fires at once.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static final class Builder {
        public Builder setConsentDebugSettings(ConsentDebugSettings consentDebugSettings) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
