/*
 * A completion callback with no arguments; it carries no result data.
 */
package com.privirix.qcsdk.billing;

/**
 * Told when a request it was handed to has succeeded.
 */
public interface SuccessCallback {
    void onDone();
}
