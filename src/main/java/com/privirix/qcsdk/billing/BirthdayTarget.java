/*
 * A SelectionTarget tied to one AgeVerificationDialog for the whole life of the object.
 */
package com.privirix.qcsdk.billing;

/**
 * Keeps the dialog passed in; the reference is final.
 */
public class BirthdayTarget implements SelectionTarget {
    public final AgeVerificationDialog dialog;

    public BirthdayTarget(AgeVerificationDialog dialog) {
        this.dialog = dialog;
    }
}
