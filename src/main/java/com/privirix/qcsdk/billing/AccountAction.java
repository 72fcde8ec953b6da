/*
 * Lists three account actions as bare enum constants with no fields or behavior.
 */
package com.privirix.qcsdk.billing;

public enum AccountAction {
    BindAccountInfo,
    ChangePassword,
    Register,
}
