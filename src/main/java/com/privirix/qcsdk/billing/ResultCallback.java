/*
 * A generic single-method callback that hands each delivered value to its implementer.
 */
package com.privirix.qcsdk.billing;

/**
 * Receives one result of type T.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
