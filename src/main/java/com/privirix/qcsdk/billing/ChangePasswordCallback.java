/*
 * Turns the change-password response into user feedback. Errors become a localized message box,
 * and a success reply whose JSON status is true runs the optional SuccessCallback. HttpUtil
 * invokes it on its worker thread.
 */
package com.privirix.qcsdk.billing;

import android.text.TextUtils;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.util.ActivityUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordCallback implements HttpUtil.ResponseCallback {
    public final SuccessCallback callback;

    public ChangePasswordCallback(LoginHelper target, SuccessCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(int code, String message, Exception exception) {
        boolean timeout = exception instanceof java.util.concurrent.TimeoutException || exception instanceof java.net.SocketTimeoutException;
        // The timeout box appears only when the exception is a timeout and the code is 200 or 408;
        // HttpUtil.request reports timeouts as 408. Everything else takes the failure path: for
        // example, code 500 shows the failure text followed by (500).
        if ((code != 200 && code != java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT) || !timeout) {
            String error = ActivityUtil.getLocalizedString(R.string.qc_err_change_password_failed) + "(" + code + ")";
            // Codes 0 and -1 come from exceptions in HttpUtil.request, so the message is exception
            // text. It picks the SSL, host lookup or network-down wording, in that order of
            // checks.
            if ((code == 0 || code == -1) && !TextUtils.isEmpty(message)) {
                if (message.contains("SSL")) {
                    error = ActivityUtil.getLocalizedString(R.string.qc_err_change_password_failed) + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_ssl_fail) + ")";
                } else if (message.contains("host") || message.contains("hostname")) {
                    error = ActivityUtil.getLocalizedString(R.string.qc_err_change_password_failed) + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_host_lookup) + ")";
                } else {
                    error = ActivityUtil.getLocalizedString(R.string.qc_err_change_password_failed) + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_giab_network_down) + ")";
                }
            }
            ActivityUtil.openMsgBox(error);
        } else {
            ActivityUtil.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_connection_timeout));
                }
            });
        }
    }

    @Override
    public void onSuccess(String result) {
        // Treated like any other failure: the generic change-password message is shown and the
        // callback is not run.
        if (result == null) {
            ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_change_password_failed));
            return;
        }
        try {
            JSONObject resultDict = new JSONObject(result);
            // getBoolean and getString throw JSONException when the key is missing or has the
            // wrong type. That lands in the catch below, which shows the generic failure message.
            boolean status = resultDict.getBoolean("status");
            if (!status) {
                ActivityUtil.openMsgBox(resultDict.getString("message"));
                return;
            }
            if (callback != null) {
                callback.onDone();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_change_password_failed));
        }
    }
}
