package com.privirix.qcsdk.billing;

/**
 * Receives one result of type T.
 */
public interface Callback2<T> {
    void onResult(T result);
}
