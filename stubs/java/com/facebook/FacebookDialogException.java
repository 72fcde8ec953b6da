// Stand-in for the Facebook SDK's com.facebook.FacebookDialogException (a dialog error with a code).
package com.facebook;

public class FacebookDialogException extends FacebookException {
    private final int errorCode;

    /**
     * Unlike the SDK class, no failing URL is taken or kept.
     */
    public FacebookDialogException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
