package com.privirix.qcsdk.billing;

/**
 * Keeps the dialog passed in; the reference is final.
 */
public class CallbackHolder implements Listener {
    public final AgeVerificationDialog wrapped;

    public CallbackHolder(AgeVerificationDialog callback) {
        this.wrapped = callback;
    }
}
