/*
 * Declares no members, so any class can implement it without adding code.
 */
package com.privirix.qcsdk.billing;

public interface SelectionTarget {
}
