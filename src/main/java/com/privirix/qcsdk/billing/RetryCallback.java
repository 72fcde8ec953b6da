/*
 * Wraps a caller's callback for ApiClient.sendRequest to add host failover and error reporting.
 * Success passes straight through. On error it tracks the failure, notifies
 * ApiClient.failCallback, then asks the owning ApiClient for the next host and resends the same
 * headers and body there.
 */
package com.privirix.qcsdk.billing;

import android.util.Log;

import com.privirix.android.tracker.http.HttpRequestDelegate;

import java.util.Map;

public class RetryCallback implements HttpUtil.ResponseCallback {
    public final ApiClient owner;
    public final HttpUtil.ResponseCallback callback;
    public final Map headersNew;
    public final String url;
    public final String body;
    public final HttpUtil.HttpMethod method;

    public RetryCallback(ApiClient apiClient, HttpUtil.ResponseCallback callback, String url, Map headers, String body, HttpUtil.HttpMethod method) {
        this.owner = apiClient;
        this.callback = callback;
        this.url = url;
        this.headersNew = headers;
        this.body = body;
        this.method = method;
    }

    @Override
    public void onError(int code, String message, Exception exception) {
        HttpRequestDelegate.getInstance().trackHttpError("HttpWrapper onError - httpCode： " + code + ", errMsg： " + message + "，Exception:  " + exception.getMessage());
        if (ApiClient.failCallback != null) {
            ApiClient.failCallback.onFail(url, code, exception);
        }

        // Try the next host before reporting the failure
        String nextHost = this.owner.nextHost();
        if (nextHost != null) {
            // Passes callback rather than this, so a failure on the next host goes straight to the
            // caller with no further failover or report. Null options leaves the platform's
            // default host name check in place.
            HttpUtil.requestAsync(nextHost, headersNew, body, method, ApiClient.decryptor, null, callback);
        } else {
            callback.onError(code, message, exception);
            // Codes 0, -1 and 408 are network-level failures and are only logged. Real HTTP
            // statuses, for example 500, go to reportError, whose own callback does not come back
            // here.
            if ((code == 0 || code == -1 || code == java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT)) {
                Log.e("HttpUtil", "HttpWrapper onError - httpCode： " + code + ", errMsg： " + message);
            } else {
                ApiClient.reportError("HttpWrapper onError - httpCode： " + code + ", errMsg： " + message);
            }
        }
    }

    @Override
    public void onSuccess(String result) {
        callback.onSuccess(result);
    }
}
