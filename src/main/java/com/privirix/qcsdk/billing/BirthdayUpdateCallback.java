/*
 * Sends a confirmed birthday to the SDK server and handles the reply. send posts it with the
 * bearer token and the app language, and the instance it creates runs callback only when the JSON
 * reply has status true. Errors and refusals end in a message box or a report, and callback does
 * not run.
 */
package com.privirix.qcsdk.billing;

import android.text.TextUtils;
import android.util.Log;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.AppLanguageUtils;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc:  生日提交更新回调
 */
public final class BirthdayUpdateCallback implements HttpUtil.ResponseCallback {
    /**
     * May be null; then a confirmed update simply ends.
     */
    public final Runnable callback;

    public BirthdayUpdateCallback(Runnable callback) {
        this.callback = callback;
    }

    /**
     * Posts the confirmed birthday with the bearer token and the app language; onDone runs once
     * the server confirms it.
     */
    public static void send(String birthday, Runnable onDone) {
        Map<String, String> header = new HashMap<>();
        // The access token is read when send is called.
        header.put("Authorization", "Bearer " + AccountManager.INSTANCE.getAccessToken());
        header.put("Accept-Language", AppLanguageUtils.getCurAppLanguage());
        String reqUrl = PaymentUtil.buildSdkUrl("https://%s.sdk.example/user/update");

        Map<String, Object> param = new HashMap<>();
        param.put("birthday", birthday);
        ApiClient request = new ApiClient();
        request.sendRequest(
                new String[]{reqUrl},
                header,
                param,
                HttpUtil.HttpMethod.POST,
                new BirthdayUpdateCallback(onDone));
    }

    @Override
    public void onError(int code, String msg, Exception exception) {
        // Codes other than 200 and 408 show the age verification failure box. For codes 0 and -1,
        // a non-empty msg swaps the number for an SSL, host lookup or network down reason.
        // Example: 503 shows the text with "(503)".
        if (code != 200 && code != 408) {
            String error = "年齢認証失敗(" + code + ")";
            if (code == 0 || code == -1) {
                if (!TextUtils.isEmpty(msg)) {
                    if (msg.contains("SSL")) {
                        error = "年齢認証失敗(" + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_ssl_fail) + ")";
                    } else if (msg.contains("host") || msg.contains("hostname")) {
                        error = "年齢認証失敗(" + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_host_lookup) + ")";
                    } else {
                        error = "年齢認証失敗(" + ActivityUtil.getLocalizedString(R.string.qc_err_giab_network_down) + ")";
                    }
                }
            }
            ActivityUtil.openMsgBox(error);
        } else {
            // With 200 or 408, only a timeout exception shows anything, and that box is posted to
            // the UI thread; any other exception is silent.
            if (exception instanceof TimeoutException || exception instanceof SocketTimeoutException) {
                ActivityUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_connection_timeout));
                    }
                });
            }
        }
    }

    @Override
    public void onSuccess(String decContent) {
        if(null == decContent){
            // A null body means no readable reply; the box says the server's response could not be
            // obtained.
            ActivityUtil.openMsgBox("サーバの応答の取得に失敗しました");
        } else {
            Log.d("BillMgr", "bind user birthday decContent = " + decContent);
            try {
                JSONObject wrapper = new JSONObject(decContent);
                // getBoolean throws when status is missing or not boolean, which lands in the
                // catch below.
                boolean status = wrapper.getBoolean("status");
                if (status) { // 认证成功
                    if (null != callback) {
                        callback.run();
                    }
                } else {
                    // On refusal the server's message is shown; a missing message throws and is
                    // reported instead.
                    String msg = wrapper.getString("message");
                    ActivityUtil.openMsgBox(msg);
                }
            } catch (JSONException e) {
                // Parse errors are printed and reported only; no box is shown and callback does
                // not run.
                e.printStackTrace();
                ApiClient.reportError("update User Birthday JSONException" + e.toString() + e.getLocalizedMessage());
            }
        }
    }

}
