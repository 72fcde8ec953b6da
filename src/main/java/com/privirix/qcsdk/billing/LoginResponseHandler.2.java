package com.privirix.qcsdk.billing;

import android.text.TextUtils;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.util.ActivityUtil;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the server reply to a login request. On success it fills in the account and notifies the
 * listener; otherwise it shows a localized message box.
 */
public class LoginResponseHandler implements HttpUtil.ResponseCallback {
    public final LoginManager2.LoginListener listener;
    public final AccountInfo account;

    public LoginResponseHandler(LoginManager2 manager, AccountInfo account, LoginManager2.LoginListener listener) {
      this.account = account;
        this.listener = listener;
    }

    /**
     * Codes 200 and 408 never show the generic failure box. A timeout exception under them shows
     * only the timeout message, and it is posted to the UI thread.
     */
    @Override
    public void onError(int responseCode, String error, Exception e) {
        if (responseCode == 200 || responseCode == 408) {
            // 連線逾時
            if (e instanceof TimeoutException || e instanceof SocketTimeoutException) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_connection_timeout));
                    }
                };

                ActivityUtil.runOnUIThread(r);
            }
            return;
        }

        String errMessage =
                ActivityUtil.getLocalizedString(R.string.qc_err_bind_account_failed) +
                        "(" + responseCode + ")";

        // Codes 0 and -1 mean no HTTP status was received, so the error text gives the reason. SSL
        // is checked before host lookup; anything else counts as the network being down.
        if ((responseCode == 0 || responseCode == -1) && !TextUtils.isEmpty(error)) {
            // SSL 錯誤
            if (error.contains("SSL")) {
                errMessage = ActivityUtil.getLocalizedString(R.string.qc_err_bind_account_failed) +
                        "(" + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_ssl_fail) + ")";
            } else {
                if (error.contains("host") || error.contains("hostname")) {
                    // 無法解析主機
                    errMessage = ActivityUtil.getLocalizedString(R.string.qc_err_bind_account_failed) +
                            "(" + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_host_lookup) + ")";
                } else {
                    errMessage = ActivityUtil.getLocalizedString(R.string.qc_err_bind_account_failed) +
                            "(" + ActivityUtil.getLocalizedString(R.string.qc_err_giab_network_down) + ")";
                }
            }
        }

        ActivityUtil.openMsgBox(errMessage);
    }

    /**
     * A null response shows the failure box. A false status shows the server's own message. JSON
     * errors are only printed, and the listener is not called.
     */
    @Override
    public void onSuccess(String response) {
        if (response == null) {
            ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_bind_account_failed));
        } else {
            try {
                JSONObject object = new JSONObject(response);
                boolean status = object.getBoolean("status");

                if (!status) {
                    ActivityUtil.openMsgBox(object.getString("message"), status);
                } else {
                    JSONObject data = object.getJSONObject("data");

                    if (data == null) {
                        return;
                    }

                    // Fields are set before the listener runs, so it receives the updated account.
                    account.loginType = AccountInfo.LoginType.Normal;
                    account.expiresIn = data.getLong("expires_in");
                    account.accessToken = data.getString("access_token");

                    if (listener != null) {
                        listener.onLoginSuccess(account);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
