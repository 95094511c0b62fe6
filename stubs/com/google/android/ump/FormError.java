// Stand-in for Google UMP consent (com.google.android.ump:user-messaging-platform), which no registry here serves.
// Consent is not required, no form is shown, and every callback fires at once.
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
