package com.privirix.qcsdk.billing;

/**
 * Declares no members; implementing it adds no methods to a class.
 */
public interface SdkMarker {
}
