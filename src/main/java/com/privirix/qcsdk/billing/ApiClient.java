/*
 * Sends the SDK's encrypted form requests. A parameter map is joined, encrypted and wrapped as a
 * single form field, device and game headers are added, and HttpUtil posts it on a background
 * thread. sendRequest stores the host list on the instance and takes the first host from it, then
 * gives a RetryCallback the same headers and body; that callback calls nextHost on this instance
 * to fail over. reportError is a separate fire-and-forget path to an error endpoint, with its own
 * timeout retries. Responses pass through the shared decryptor before any callback sees them.
 */
package com.privirix.qcsdk.billing;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.draledor.util.CAndroidUtil;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.HttpReqFailCb;
import com.privirix.qcsdk.util.NetSec;

import java.util.HashMap;
import java.util.Map;

public class ApiClient {

    /**
     * Shared by every request here and by RetryCallback; HttpUtil.request treats a null result
     * from it as a failed decode and calls onError instead of onSuccess.
     */
    public static final HttpUtil.DecryptHandler decryptor = new HttpUtil.DecryptHandler() {
        @Override
        public String decrypt(String message) {
            try {
                // Decrypts only when the text length is a multiple of 4, which masking the low two
                // bits checks: 24 characters passes, while 26 returns null without trying. A null
                // message or a thrown exception also gives null.
                if (message != null && (message.length() & 0x3) == 0) {
                    return NetSec.decryptNetAES256CBC(message, NetSec.key, NetSec.iv);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    };

    /**
     * Static hook that RetryCallback calls on every failed attempt, before it tries another host;
     * when it is null, nothing is notified.
     */
    public static HttpReqFailCb failCallback = null;

    /**
     * Set by sendRequest and read in order by nextHost. hostIndex only moves forward, so each host
     * in the array is handed out once per instance.
     */
    public String[] hosts = null;
    public int hostIndex = 0;

    public ApiClient() { }

    /**
     * Joins vars without URL-encoding, encrypts that string, then sends it as the single encoded
     * field i. If encryption fails, encrypted is null and buildQuery skips null values, so the
     * body becomes empty. Null vars give a null body, and request then writes nothing.
     */
    public static String buildEncryptedBody(Map<String, Object> vars) {
        String bodyString = null;
        if (vars != null) {
            String urlEncodedBody = HttpUtil.buildQuery(vars, false);
            String encrypted = null;
            try {
                encrypted = NetSec.encryptNetAES256CBC(urlEncodedBody, NetSec.key, NetSec.iv);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Map<String, Object> packedBodyVars = new HashMap<String, Object>();
            packedBodyVars.put("i", encrypted);
            bodyString = HttpUtil.buildQuery(packedBodyVars, true);
        }
        return bodyString;
    }

    /**
     * Posts the message, prefixed with the SDK level and followed by the current account as JSON,
     * to the error endpoint. It uses the same header set sendRequest builds, but adds no
     * Content-Type and does not refresh DeviceState. Success and non-timeout errors are ignored.
     */
    public static void reportError(final String message) {
        String errMsg = "Android" + Build.VERSION.SDK_INT + " SDK3.5.6 " + message + " ";
        AccountManager accountManager = AccountManager.INSTANCE;
        errMsg += accountManager.accountToJson(accountManager.currentAccount).toString();

        Log.e("HttpUtil", "reportError - " + errMsg);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("message", errMsg);

        final String url = PaymentUtil.buildSdkUrl("https://%s.gamesdk.example/error");
        final String body = buildEncryptedBody(params);
        final HashMap<String, String> headers = new HashMap<String, String>();

        String network_type = DeviceState.getNetworkType(ActivityUtil.getAppContext());

        headers.put("X-Env-Mode", ActivityUtil.isDebuggable(ActivityUtil.getAppContext()) ? "debug" : "release");
        headers.put("X-Game-Id", ActivityUtil.getQcGameID());
        headers.put("X-Game-Version", CAndroidUtil.GetVersionName());
        headers.put("X-Game-Package", ActivityUtil.getAppPackageName());
        headers.put("X-Game-Sign", CryptoUtil.signatureMd5(ActivityUtil.getAppContext()));

        headers.put("X-Sdk-Version", "3.5.6");
        headers.put("X-Device-Os", "android " + Build.VERSION.RELEASE);
        String gaid;
        synchronized (DeviceState.class) {
            gaid = DeviceState.gaid;
        }
        if (!TextUtils.isEmpty(gaid)) {
            synchronized (DeviceState.class) {
                gaid = DeviceState.gaid;
            }
            headers.put("X-Device-Gaid", gaid);
        }
        headers.put("X-Device-AndroidId", DeviceState.getAndroidId(ActivityUtil.getAppContext()));

        if (!TextUtils.isEmpty(SdkConfig.appsFlyerId)) {
            headers.put("X-Appsflyer-Id", SdkConfig.appsFlyerId);
        }
        if (!TextUtils.isEmpty(Build.MODEL)) {
            headers.put("X-Device-Terminal", Base64Codec.encode(Build.MODEL));
        }

        if (!TextUtils.isEmpty(Build.BRAND)) {
            headers.put("X-Device-Brand", Base64Codec.encode(Build.BRAND));
        }
        if (!TextUtils.isEmpty(DeviceState.operators)) {
            headers.put("X-Net-Operators", Base64Codec.encode(DeviceState.operators));
        }
        if (!TextUtils.isEmpty(network_type)) {
            headers.put("X-Net-Type", network_type);
        }
        DeviceState deviceState = DeviceState.instance;
        String deviceId;
        synchronized (deviceState) {
            deviceId = deviceState.deviceId;
        }
        if (!TextUtils.isEmpty(deviceId)) {
            headers.put("X-Device-Id", deviceId);
        }

        HttpUtil.requestAsync(url, headers, body, HttpUtil.HttpMethod.POST, decryptor, null, new HttpUtil.ResponseCallback() {

            // Counts down before checking, so timeouts leave 2 and then 1 and resend each time;
            // the third timeout reaches 0 and stops, giving three attempts in all. Each resend
            // reuses this same callback object, so the count carries over.
            private int retriesLeft = 3;

            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(int code, String message, Exception exception) {
                // Only timeouts are retried: HttpUtil.request reports them with a TimeoutException
                // or SocketTimeoutException. Any other failure is dropped silently.
                if (exception instanceof java.util.concurrent.TimeoutException || exception instanceof java.net.SocketTimeoutException) {
                    --retriesLeft;
                    if (retriesLeft > 0) {
                        HttpUtil.requestAsync(url, headers, body, HttpUtil.HttpMethod.POST, decryptor, null, this);
                        Log.i("HttpUtil", "Report error time out " + retriesLeft + " " + message);
                    }
                }
            }
        });
    }

    /**
     * Synchronized because RetryCallback calls it from a request's worker thread. With two hosts,
     * calls return hosts[0], then hosts[1], then null from then on.
     */
    public final synchronized String nextHost() {
        if (hosts == null || hostIndex > (hosts.length - 1)) {
            return null;
        } else {
            return hosts[hostIndex++];
        }
    }

    public void sendRequest(final String[] hosts,
                            Map<String, String> headers,
                            Map<String, Object> params,
                            HttpUtil.HttpMethod method,
                            HttpUtil.ResponseCallback callback) {
        this.hosts = hosts;
        Map<String, String> headerCopy = new HashMap<String, String>();
        for (String key : headers.keySet()) {
            headerCopy.put(key, headers.get(key));
        }
        headerCopy.put("Content-Type", "application/x-www-form-urlencoded");
        // With no host left, the method returns without calling callback, so the caller is never
        // told.
        String nextHost = nextHost();
        if (nextHost == null) {
            return;
        }
        // Encrypted once here and reused unchanged by the failover attempt in RetryCallback.
        String body = buildEncryptedBody(params);

        final HashMap<String, String> headersNew = new HashMap<String, String>();
        for (String key : headerCopy.keySet()) {
            headersNew.put(key, headerCopy.get(key));
        }

        // Refreshes device state before the DeviceState values below are read; reportError reads
        // them without a refresh.
        DeviceState.refresh(ActivityUtil.getAppContext());
        String network_type = DeviceState.getNetworkType(ActivityUtil.getAppContext());

        headersNew.put("X-Env-Mode", ActivityUtil.isDebuggable(ActivityUtil.getAppContext()) ? "debug" : "release");
        headersNew.put("X-Game-Id", ActivityUtil.getQcGameID());
        headersNew.put("X-Game-Version", CAndroidUtil.GetVersionName());
        headersNew.put("X-Game-Package", ActivityUtil.getAppPackageName());
        headersNew.put("X-Game-Sign", CryptoUtil.signatureMd5(ActivityUtil.getAppContext()));

        headersNew.put("X-Sdk-Version", "3.5.6");
        headersNew.put("X-Device-Os", "android " + Build.VERSION.RELEASE);
        String gaid;
        synchronized (DeviceState.class) {
            gaid = DeviceState.gaid;
        }
        // A non-null GAID is sent here even when it is empty, and the same holds for the AppsFlyer
        // id below; reportError skips empty ones.
        if (gaid != null) {
            synchronized (DeviceState.class) {
                gaid = DeviceState.gaid;
            }
            headersNew.put("X-Device-Gaid", gaid);
        }
        headersNew.put("X-Device-AndroidId", DeviceState.getAndroidId(ActivityUtil.getAppContext()));

        String appsFlyerId = SdkConfig.appsFlyerId;
        if (appsFlyerId != null) {
            headersNew.put("X-Appsflyer-Id", appsFlyerId);
        }
        if (!TextUtils.isEmpty(Build.MODEL)) {
            headersNew.put("X-Device-Terminal", Base64Codec.encode(Build.MODEL));
        }
        if (!TextUtils.isEmpty(Build.BRAND)) {
            headersNew.put("X-Device-Brand", Base64Codec.encode(Build.BRAND));
        }
        if (!TextUtils.isEmpty(DeviceState.operators)) {
            headersNew.put("X-Net-Operators", Base64Codec.encode(DeviceState.operators));
        }
        if (!TextUtils.isEmpty(network_type)) {
            headersNew.put("X-Net-Type", network_type);
        }
        DeviceState deviceState = DeviceState.instance;
        String deviceId;
        synchronized (deviceState) {
            deviceId = deviceState.deviceId;
        }
        if (!TextUtils.isEmpty(deviceId)) {
            headersNew.put("X-Device-Id", deviceId);
        }

        // defaultOptions is non-null, so this first attempt uses HttpUtil's host name check.
        // RetryCallback keeps the final headers, body and method so it can resend them to the next
        // host.
        HttpUtil.requestAsync(nextHost, headersNew, body, method, decryptor, HttpUtil.defaultOptions, new RetryCallback(this, callback, nextHost, headersNew, body, method));
    }
}
