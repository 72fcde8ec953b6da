package com.privirix.android.tracker.http;

import com.privirix.qcsdk.billing.ApiClient;

/**
 * Tracks failed HTTP requests: each one is reported to the backend's error log.
 */
public final class HttpRequestDelegate {
    private static final HttpRequestDelegate instance = new HttpRequestDelegate();

    public static HttpRequestDelegate getInstance() {
        return instance;
    }

    public void trackHttpError(String message) {
        ApiClient.reportError(message);
    }
}
