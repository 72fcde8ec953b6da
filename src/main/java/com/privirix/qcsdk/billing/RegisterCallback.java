/*
 * Turns the registration response into user feedback. Transport and server errors become a
 * localized message box. A reply whose JSON status is true hands the account and password it was
 * built with to LoginEvent.onResult, so the caller can go on, for example to log in. It runs on
 * HttpUtil's worker thread.
 */
package com.privirix.qcsdk.billing;

import android.text.TextUtils;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.util.ActivityUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterCallback implements HttpUtil.ResponseCallback {
    public final LoginHelper.LoginEvent callback;
    public final String account;
    public final String password;

    public RegisterCallback(LoginHelper target, LoginHelper.LoginEvent callback, String account, String password) {
        this.callback = callback;
        this.account = account;
        this.password = password;
    }

    @Override
    public void onError(int code, String message, Exception exception) {
        boolean timeout = exception instanceof java.util.concurrent.TimeoutException || exception instanceof java.net.SocketTimeoutException;
        // Only a timeout exception with code 200 or 408 gets the timeout box, posted to the UI
        // thread; HttpUtil reports timeouts as 408. Any other combination shows the registration
        // failure text with the code, for example (403).
        if ((code != 200 && code != java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT) || !timeout) {
            String error = ActivityUtil.getLocalizedString(R.string.qc_err_register_failed) + "(" + code + ")";
            // Codes 0 and -1 carry exception text rather than a status, so the code is replaced by
            // SSL, host lookup or network-down wording, checked in that order.
            if ((code == 0 || code == -1) && !TextUtils.isEmpty(message)) {
                if (message.contains("SSL")) {
                    error = ActivityUtil.getLocalizedString(R.string.qc_err_register_failed) + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_ssl_fail) + ")";
                } else if (message.contains("host") || message.contains("hostname")) {
                    error = ActivityUtil.getLocalizedString(R.string.qc_err_register_failed) + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_host_lookup) + ")";
                } else {
                    error = ActivityUtil.getLocalizedString(R.string.qc_err_register_failed) + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_giab_network_down) + ")";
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
        // Shows the generic registration failure and does not call onResult.
        if (result == null) {
            ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_register_failed));
            return;
        }
        try {
            JSONObject resultDict = new JSONObject(result);
            // A missing or non-boolean status throws JSONException and reaches the catch below.
            // When status is false, the server's own message is shown as it is.
            boolean status = resultDict.getBoolean("status");
            if (!status) {
                ActivityUtil.openMsgBox(resultDict.getString("message"));
                return;
            }
            if (callback != null) {
                this.callback.onResult(this.account, this.password);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_register_failed));
        }
    }
}
