package com.privirix.qcsdk.billing;

/**
 * Selects which countdown CaptchaSendCallback starts after a code is sent.
 */
public enum CodeChannel {
    /**
     * SMS code
     */
    SMS,
    /**
     * Email code
     */
    Email
}
