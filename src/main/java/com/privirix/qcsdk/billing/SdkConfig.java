/*
 * Holds the SDK's process-wide settings as static fields and fills some of them from a remote
 * config request. fetchConfig sends a GET with the app language header and copies keys from the
 * response's data object into the switch and URL fields. It reports through a callback and retries
 * on network timeouts, counting attempts in the shared retryCount. reportActivation makes a POST
 * only while no encrypted device_id is cached. On success it stores the returned ID in DeviceState
 * and in the encrypted cache, then runs its callback.
 */
package com.privirix.qcsdk.billing;

import android.text.TextUtils;
import android.util.Log;

import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.AppLanguageUtils;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkConfig {
    public static boolean initialized = true;
    public static boolean facebookEnabled = true;
    public static boolean googleEnabled = true;
    public static boolean twitterEnabled = true;
    public static int TYPE_ALERT = 1;
    public static int TYPE_PROMPT = 1;
    public static int TYPE_WARNING = 2;
    public static int TYPE_ERROR = 3;
    public static int TYPE_INFO = 4;
    public static int TYPE_SUCCESS = 5;
    public enum Region {
        None,
        Singapore;
    }
    public static boolean ready;
    public static Region region = Region.None;
    public static boolean qiyuSwitch = true;
    public static boolean aihelpSwitch = false;
    public static boolean worksheetSwitch = false;
    public static String worksheetUrl = null;
    public static String disableUrl = null;
    public static boolean guestSwitch = true;
    public static int configVersion;
    /**
     * Defaults to -1, the same fallback fetchConfig uses when qiyu_robotid is absent.
     */
    public static int qiyuRobotId = -1;
    public static boolean qiyuRobotFirst = true;
    public static String serviceUrl = null;
    public static String appsFlyerId = null;
    public static String privacyUrl = null;
    public static boolean privacyAccepted = true;
    public static String agreementUrl = null;
    public static String helpUrl = null;
    public static boolean telemetryEnabled = true;
    /**
     * Counts consecutive timeout failures of fetchConfig across its recursive retries. It is reset
     * to 0 on success or when giving up. Because it is static, overlapping fetchConfig calls share
     * it.
     */
    public static int retryCount = 0;

    /**
     * Requests the remote config and reports through callback: a non-null object on success, null
     * on any failure.
     */
    public static void fetchConfig(final ResultCallback<Object> callback) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Accept-Language", AppLanguageUtils.getCurAppLanguage());
        // The %s URL template is resolved by PaymentUtil.buildSdkUrl and sent as a one-element
        // array along with the language header.
        new ApiClient().sendRequest(new String[]{PaymentUtil.buildSdkUrl("https://%s.gamesdk.example/config")}, map, null, HttpUtil.HttpMethod.GET, new HttpUtil.ResponseCallback() {
            @Override
            public void onSuccess(String msg) {
                // A null body counts as failure: the callback gets null and no field changes.
                if (msg == null) {
                    Log.e("SDKConfig", "fetch_config onSuccess method ：" + " msg null");
                    if (callback != null) {
                        callback.onResult(null);
                    }
                    return;
                }
                try {
                    JSONObject rspObj = new JSONObject(msg);
                    // getBoolean throws JSONException when status is missing or not a boolean. The
                    // catch below then reports null.
                    final boolean flag = rspObj.getBoolean("status");
                    if (!flag) {
                        // The callback learns of the failure before the server message is shown.
                        // openMsgBox(String, boolean) with false shows that message as a
                        // failed-result dialog on the UI thread.
                        if (callback != null) {
                            callback.onResult(null);
                        }
                        ActivityUtil.openMsgBox(rspObj.getString("message"), flag);
                        return;
                    }

                    final JSONObject respData = rspObj.getJSONObject("data");
                    Log.d("SDKConfig", "respData = " + respData.toString());

                    // Each key falls back to its field's default when absent. For example, a
                    // response without guest_switch sets guestSwitch back to true, so a partial
                    // config resets unspecified switches instead of keeping earlier values.
                    qiyuSwitch = respData.optBoolean("qiyu_switch", true);
                    aihelpSwitch = respData.optBoolean("aihelp_switch", false);
                    SdkConfig.worksheetSwitch = respData.optBoolean("worksheet_switch", false);
                    // With a null fallback, worksheetUrl becomes null when the key is absent.
                    SdkConfig.worksheetUrl = respData.optString("worksheet_url", null);
                    SdkConfig.guestSwitch = respData.optBoolean("guest_switch", true);
                    SdkConfig.qiyuRobotId = respData.optInt("qiyu_robotid", -1);
                    respData.optInt("qiyu_groupid", -1);
                    respData.optInt("qiyu_staffid", -1);
                    SdkConfig.qiyuRobotFirst = respData.optBoolean("qiyu_robotfirst", true);
                    respData.optInt("privacy_version", 0);
                    respData.optInt("service_version", 0);
                    SdkConfig.disableUrl = respData.optString("disable_url", null);

                    echoFlag(true);
                    // Success clears the timeout counter, so a later fetch starts with a fresh
                    // retry budget.
                    SdkConfig.retryCount = 0;
                    if (callback != null) {
                        // A plain new Object with no data; only the fact that it is non-null
                        // signals success.
                        callback.onResult(new Object());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }
            }

            @Override
            public void onError(int code, String msg, Exception e) {
                // Errors other than these three timeout and unknown-host types fail at once with a
                // null result and no retry.
                if (!(e instanceof TimeoutException)
                        && !(e instanceof SocketTimeoutException)
                        && !(e instanceof UnknownHostException)) {
                    Log.e("SDKConfig", "fetch_config failed " + code + " " +msg);
                    if (callback != null) {
                        callback.onResult(null);
                    }
                } else {
                    // Network timeouts are retried up to three times
                    SdkConfig.retryCount++;
                    // Trace starting from 0: the first and second timeouts raise the count to 1
                    // and 2 and call fetchConfig again. The third timeout reaches 3, resets the
                    // count to 0 and reports null.
                    if (SdkConfig.retryCount >= 3) {
                        SdkConfig.retryCount = 0;
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    } else {
                        // Each retry passes on the same callback, so only the final attempt's
                        // outcome reaches it.
                        SdkConfig.fetchConfig(callback);
                    }
                }
            }
        });

    }

    /**
     * Registers this install with the activation endpoint and caches the returned device_id. For
     * timeouts, retries counts the total number of attempts: 3 allows the first try plus two
     * retries, while 1 or less allows no retry.
     */
    public static void reportActivation(final Runnable callback, final int retries) {
        String deviceId = PaymentUtil.getEncryptedPref("com.privirix.qcabroadsdk.ActivationCache", "device_id");
        // A cached non-empty ID ends the call at once, and the callback is not run in that case.
        if (!TextUtils.isEmpty(deviceId)) {
            return;
        }
        HashMap<String, String> headers = new HashMap();
        headers.put("Accept-Language", AppLanguageUtils.getCurAppLanguage());
        ApiClient apiClient = new ApiClient();
        String[] url = new String[1];
        url[0] = PaymentUtil.buildSdkUrl("https://%s.gamesdk.example/activation");
        apiClient.sendRequest(url, headers, null, HttpUtil.HttpMethod.POST, new HttpUtil.ResponseCallback() {
            @Override
            public void onSuccess(String msg) {
                if (msg != null) {
                    try {
                        JSONObject rspObj = new JSONObject(msg);
                        // A false status logs the server message and returns without storing
                        // anything or running the callback.
                        if (!rspObj.getBoolean("status")) {
                            msg = rspObj.getString("message");
                            Log.i("SDKConfig", "reportActivateData onSuccess respMsg : " + msg);
                            return;
                        }
                        rspObj = rspObj.getJSONObject("data");
                        // A missing device_id yields null, which is still passed to DeviceState
                        // and putEncryptedPref.
                        msg = rspObj.optString("device_id", null);
                        DeviceState deviceState = DeviceState.instance;
                        // The write is made under DeviceState.instance's monitor, so readers that
                        // synchronize on the same object see it.
                        synchronized (deviceState) {
                            deviceState.deviceId = msg;
                        }
                        // Persisting the ID here is what makes the check at the top skip later
                        // calls.
                        PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.ActivationCache", "device_id", msg);
                        SdkConfig.echoValue(true);
                        if (callback != null) {
                            callback.run();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    return;
                }
                Log.e("SDKConfig", "reportActivateData onSuccess method ：" + " msg null");
            }

            @Override
            public void onError(int code, String msg, Exception e) {
                if ((e instanceof TimeoutException)
                        || (e instanceof SocketTimeoutException)
                        || (e instanceof UnknownHostException)) {
                    // Trace with retries 3: the first timeout makes count 2 and retries, the
                    // second makes it 1 and retries, and the third makes it 0 and falls through to
                    // the error log.
                    int count = retries - 1;
                    if (count > 0) {
                        SdkConfig.reportActivation(callback, count);
                        return;
                    }
                }
                // Non-timeout errors and exhausted retries both end here, and the callback is not
                // run on failure.
                Log.e("SDKConfig", "reportActivateData failed " + code + " " + msg);
            }
        });
    }

    public static boolean echoFlag(boolean aihelpSwitch) {
        return aihelpSwitch;
    }

    public static boolean echoValue(boolean activated) {
        return activated;
    }

}
