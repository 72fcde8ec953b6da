/*
 * Turns the server reply to a social-account unbind request into an on-screen message and, on
 * success, an UnbindSuccessTask run on the UI thread. Unlike the bind callback it notifies no
 * listener on failure; errors are logged and shown as text. Failure text is built from the
 * unbind-failed resource.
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

public class UnbindAccountCallback implements HttpUtil.ResponseCallback {
  public UnbindAccountCallback(AccountManager accountManager, final Activity activity, LoginHelper.UnbindListener callback) {
    this.activity = activity;
    this.callback = callback;
  }

  @Override
  public void onError(int errorCode, String err, final Exception e) {
    Log.e("unbindSocialiteAccount", "onError: " + err);
    // Codes 200 and 408 show text only for a timeout exception, posted to the UI thread; any other
    // exception there produces no message.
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
      String msg = ActivityUtil.getLocalizedString(R.string.qc_err_unbind_account_failed) + "(" + errorCode + ")";
      // For code 0 or -1 with a non-empty error string, the reason comes from the first match of
      // "SSL", then "host", else a generic network-down text; other codes show the number, e.g.
      // "(503)".
      if ((errorCode == 0 || errorCode == -1) && !TextUtils.isEmpty(err)) {
        if (err.contains("SSL")) {
          msg = ActivityUtil.getLocalizedString(R.string.qc_err_unbind_account_failed) + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_ssl_fail) + ")";
        } else if (err.contains("host") || err.contains("hostname")) {
          msg = ActivityUtil.getLocalizedString(R.string.qc_err_unbind_account_failed) + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_host_lookup) + ")";
        } else {
          msg = ActivityUtil.getLocalizedString(R.string.qc_err_unbind_account_failed) + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_giab_network_down) + ")";
        }
      }
      LoginHelper.INSTANCE.showLoginErrorOnUi(activity, msg, false, true);
    }
  }

  @Override
  public void onSuccess(String args) {
    Log.e("unbindSocialiteAccount", "onSuccess: " + args);
    // A null body shows the unbind-failed text and stops.
    if (args == null) {
      String err = ActivityUtil.getLocalizedString(R.string.qc_err_unbind_account_failed);
      LoginHelper.INSTANCE.showLoginErrorOnUi(activity, err, false, true);
      return;
    }
    try {
      JSONObject jsonObject = new JSONObject(args);
      boolean ret = jsonObject.getBoolean("status");
      if (ret) {
        // A true status still needs a "data" object; if it is missing or not an object, the
        // JSONException path shows an error and the success task never runs.
        jsonObject.getJSONObject("data");
        if (callback != null) {
          // callback must be an AccountManager.UnbindHook here; any other UnbindListener type throws
          // ClassCastException.
          AccountManager.UnbindHook hook = (AccountManager.UnbindHook) callback;
          ActivityUtil.runOnUIThread(new UnbindSuccessTask(hook));
        }
      } else {
        // On a false status the server's "message" is shown; a missing one also ends in the catch
        // block.
        String errMsg = jsonObject.getString("message");
        LoginHelper.INSTANCE.showLoginErrorOnUi(activity, errMsg, false, true);
      }
    } catch (JSONException e) {
      e.printStackTrace();
      LoginHelper.INSTANCE.showLoginErrorOnUi(activity, e.getLocalizedMessage(), false, true);
    }
  }

  public final Activity activity;
  public final LoginHelper.UnbindListener callback;

}
