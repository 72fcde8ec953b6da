/*
 * Turns the server reply to a social-account bind request into a listener outcome and an on-screen
 * message. Only a JSON body whose "status" is true reports success, passing the account given to
 * the constructor. Every other path calls onLoginFailed: a transport error, a null body, a false
 * status or unparsable JSON. Failure text comes from localized resources.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.util.ActivityUtil;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class BindAccountCallback implements HttpUtil.ResponseCallback {
  public BindAccountCallback(AccountManager accountManager, final Activity activity, LoginHelper.LoginListener listener, AccountInfo account) {
    this.activity = activity;
    this.listener = listener;
    this.account = account;
  }

  @Override
  public void onError(int errorCode, String err, final Exception e) {
    Log.e("bindSocialiteAccount", "onError: " + err);
    if (listener != null) {
      listener.onLoginFailed();
    }

    // For codes 200 and 408 a message appears only when the exception is a timeout, and it is
    // posted to the UI thread; any other exception here shows nothing beyond the log.
    if (errorCode == HttpURLConnection.HTTP_OK || errorCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
      final boolean isTimeout = e instanceof TimeoutException || e instanceof SocketTimeoutException;
      if (isTimeout) {
        ActivityUtil.runOnUIThread(new Runnable() {
          @Override
          public void run() {
            LoginHelper.INSTANCE.showLoginErrorOnUi(activity, ActivityUtil.getLocalizedString(R.string.qc_err_connection_timeout), false, false);
          }
        });
      }
    } else {
      String msg = ActivityUtil.getLocalizedString(R.string.qc_err_bind_account_failed) + "(" + errorCode + ")";
      // With code 0 or -1 and a non-empty error string, the part in parentheses becomes a reason
      // matched by substring in order: "SSL", then "host", else a generic network-down text.
      // Example: code -1 with "SSL handshake aborted" gives the SSL reason, while code 500 keeps
      // "(500)".
      if ((errorCode == 0 || errorCode == -1) && !TextUtils.isEmpty(err)) {
        if (err.contains("SSL")) {
          msg = ActivityUtil.getLocalizedString(R.string.qc_err_bind_account_failed) + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_ssl_fail) + ")";
        } else if (err.contains("host") || err.contains("hostname")) {
          msg = ActivityUtil.getLocalizedString(R.string.qc_err_bind_account_failed) + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_host_lookup) + ")";
        } else {
          msg = ActivityUtil.getLocalizedString(R.string.qc_err_bind_account_failed) + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_giab_network_down) + ")";
        }
      }
      LoginHelper.INSTANCE.showLoginErrorOnUi(activity, msg, false, true);
    }
  }

  @Override
  public void onSuccess(String args) {
    Log.e("bindSocialiteAccount", "onSuccess: " + args);

    if (args == null) {
      String err = ActivityUtil.getLocalizedString(R.string.qc_err_bind_account_failed);
      LoginHelper.INSTANCE.showLoginErrorOnUi(activity, err, false, true);
      if (listener != null) {
        listener.onLoginFailed();
      }
      return;
    }
    try {
      JSONObject jsonObject = new JSONObject(args);
      // getBoolean throws JSONException when "status" is missing or not a boolean, which ends in
      // the catch block as a failure.
      boolean ret = jsonObject.getBoolean("status");
      if (ret) {
        if (listener != null) {
          listener.onLoginSuccess(account);
        }
      } else {
        // The server's "message" is shown as sent; if it is absent, the JSONException path reports
        // the failure instead.
        String errMsg = jsonObject.getString("message");
        LoginHelper.INSTANCE.showLoginErrorOnUi(activity, errMsg, false, true);
        if (listener != null) {
          listener.onLoginFailed();
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
      LoginHelper.INSTANCE.showLoginErrorOnUi(activity, e.getLocalizedMessage(), false, true);
      if (this.listener != null) {
        this.listener.onLoginFailed();
      }
    }
  }

  public final Activity activity;
  public final LoginHelper.LoginListener listener;
  public final AccountInfo account;
}
