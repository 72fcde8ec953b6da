// Stand-in for the maker's tracker library (com.privirix.android.tracker), which no registry
// serves: it logs each failed HTTP request that it is told of and keeps it.
package com.privirix.android.tracker.http;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HttpRequestDelegate {
    private static final HttpRequestDelegate instance = new HttpRequestDelegate();

    /** What it was told, in order. */
    public final List<String> trackedErrors = new CopyOnWriteArrayList<>();

    public static HttpRequestDelegate getInstance() {
        return instance;
    }

    public void trackHttpError(String message) {
        Log.w("HttpRequestDelegate", message);
        trackedErrors.add(message);
    }
}
