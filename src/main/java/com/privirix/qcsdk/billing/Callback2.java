package com.privirix.qcsdk.billing;

/**
 * Generic interface with no members; implementing it adds no methods.
 */
public interface Callback2<T> {
}
