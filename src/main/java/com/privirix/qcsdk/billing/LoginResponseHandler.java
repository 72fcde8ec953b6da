/*
 * Handles server replies for two requests, chosen by the constructor that built the handler. A
 * login handler parses the token and user type into the given AccountInfo and hands the account to
 * AccountManager.INSTANCE.verifyGameToken. Login failures clear SdkConfig.ready and then show
 * either the guest login error or a message box followed by onLoginFail. A bind handler routes
 * both callbacks to onBindSuccess and onBindError, which only update the account and notify the
 * listener, without touching SdkConfig.ready. Login timeouts go to the UI thread through
 * LoginErrorTask.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;
import android.text.TextUtils;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.util.ActivityUtil;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponseHandler implements HttpUtil.ResponseCallback
{
	public final Activity activity;
	public final AccountInfo account;
	public final boolean guest;
	public final LoginHelper loginManager;
	/** Set by the bind constructor: the reply is to /user/bind and goes to this listener. */
	public final LoginHelper.LoginListener listener;
	/**
	 * Checked first in both callbacks; when it is true the login branches never run, so a null
	 * activity is never used.
	 */
	public final boolean bindReply;

	/**
	 * Login mode: listener stays null and every reply goes through the login branches.
	 */
	public LoginResponseHandler(LoginHelper loginManager, boolean guest, Activity activity, AccountInfo account)
	{
		this.loginManager = loginManager;
		this.guest = guest;
		this.activity = activity;
		this.account = account;
		this.listener = null;
		this.bindReply = false;
	}

	/**
	 * Handles the server reply to a bind request. On success it fills in the account and notifies
	 * the listener; otherwise it shows a localized message box.
	 */
	public LoginResponseHandler(LoginHelper manager, AccountInfo account, LoginHelper.LoginListener listener)
	{
		this.loginManager = manager;
		this.guest = false;
		this.activity = null;
		this.account = account;
		this.listener = listener;
		this.bindReply = true;
	}

	@Override
	public void onSuccess(String result)
	{
		if (bindReply)
		{
			onBindSuccess(result);
			return;
		}
		if (result == null)
		{
			SdkConfig.ready = false;

			if (guest)
			{
				final String msg = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
				loginManager.showLoginError(activity, msg, true);
			}
			else
			{
				ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_account_login_failed));
				CallbackRegistry.getCallback().onLoginFail();
			}

			return;
		}

		JSONObject jsonObject;
		try
		{
			jsonObject = new JSONObject(result);
			boolean status = jsonObject.getBoolean("status");

			if (status)
			{
				jsonObject = jsonObject.optJSONObject("data");
				if (jsonObject == null)
				{
					SdkConfig.ready = false;

					if (guest)
					{
						final String msg = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
						loginManager.showLoginError(activity, msg, true);
					}
					else
					{
						CallbackRegistry.getCallback().onLoginFail();
					}

					// Reset the last logged-in account type
					PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.LoginCache", "last_acct_type", "none");

					return;
				}

				// A missing access_token, expires_in or user_info throws JSONException and goes to
				// the catch below; login_type is optional and defaults to an empty string.
				String accessToken = jsonObject.getString("access_token");
				long expiresIn = jsonObject.getLong("expires_in");

				JSONObject userInfo = jsonObject.getJSONObject("user_info");
				String type = userInfo.getString("type");
				String loginType = userInfo.optString("login_type", "");

				// LoginType
				if (type.equals("account") || type.equals("PriviRix"))
				{
					account.type = AccountInfo.LoginType.Normal;
				}
				else if (type.equals("guest"))
				{
					account.type = AccountInfo.LoginType.Guest;
				}
				else if (type.equals("google"))
				{
					account.type = AccountInfo.LoginType.Google;
				}
				else if (type.equals("facebook"))
				{
					account.type = AccountInfo.LoginType.Facebook;
				}
				else if (type.equals("twitter"))
				{
					account.type = AccountInfo.LoginType.Twitter;
				}
				else
				{
					// An unrecognised type fails the login and leaves account.type at None.
					account.type = AccountInfo.LoginType.None;

					SdkConfig.ready = false;

					if (guest)
					{
						final String msg = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
						loginManager.showLoginError(activity, msg, true);
					}
					else
					{
						CallbackRegistry.getCallback().onLoginFail();
					}

					return;
				}

				// ExactLoginType
				if (loginType.equals("account") || loginType.equals("PriviRix"))
				{
					// Unlike type, an unmatched or empty login_type is not an error, and
					// account.loginType keeps whatever value it already had.
					account.loginType = AccountInfo.LoginType.Normal;
				}
				else if (loginType.equals("guest"))
				{
					account.loginType = AccountInfo.LoginType.Guest;
				}
				else if (loginType.equals("google"))
				{
					account.loginType = AccountInfo.LoginType.Google;
				}
				else if (loginType.equals("facebook"))
				{
					account.loginType = AccountInfo.LoginType.Facebook;
				}
				else if (loginType.equals("twitter"))
				{
					account.loginType = AccountInfo.LoginType.Twitter;
				}

				// The token and expiry are stored before verification, so verifyGameToken receives
				// a complete account; expires_in is copied as received, with no conversion.
				account.accessToken = accessToken;
				account.expireTime = expiresIn;

				// Success leaves the rest of the login to verifyGameToken; nothing in this handler
				// sets SdkConfig.ready or calls the login success callback.
				AccountManager.INSTANCE.verifyGameToken(activity, account, guest);
			}
			else
			{
				SdkConfig.ready = false;

				if (guest)
				{
					final String msg = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
					loginManager.showLoginError(activity, msg, true);
				}
				else
				{
					// The server message is shown only for non-guest logins; a missing message
					// throws and lands in the catch.
					String msg = jsonObject.getString("message");
					ActivityUtil.openMsgBox(msg);
					CallbackRegistry.getCallback().onLoginFail();
				}
			}
		}
		catch (JSONException e)
		{
			// Only JSONException is caught here, so other exceptions from the calls above reach
			// the caller of onSuccess. Non-guest logins show the parser's message prefixed with
			// "Login err: ".
			e.printStackTrace();
			SdkConfig.ready = false;

			if (guest)
			{
				final String msg = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
				loginManager.showLoginError(activity, msg, true);
			}
			else
			{
				String msg = "Login err: " + e.getMessage();
				ActivityUtil.openMsgBox(msg);
				CallbackRegistry.getCallback().onLoginFail();
			}
		}
	}

	@Override
	public void onError(int errorCode, String errorMsg, Exception e)
	{
		if (bindReply)
		{
			onBindError(errorCode, errorMsg, e);
			return;
		}
		// Cleared before the branch, so both timeouts and other failures leave the SDK marked not
		// ready.
		SdkConfig.ready = false;

		if ((errorCode == 200 || errorCode == 408) && ((e instanceof TimeoutException) || (e instanceof SocketTimeoutException)))
		{
			// The timeout path defers to LoginErrorTask, which reads this handler's guest,
			// activity and loginManager fields on the UI thread.
			ActivityUtil.runOnUIThread(new LoginErrorTask(this));
		}
		else
		{
			if (guest)
			{
				final String msg = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
				loginManager.showLoginError(activity, msg, true);
			}
			else
			{
				// Unlike the guest-creation message, the code is appended without parentheses:
				// code 500 gives the login-failed text directly followed by 500.
				String msg = ActivityUtil.getLocalizedString(R.string.qc_login_failed) + errorCode;

				if ((errorCode == 0 || errorCode == -1) && !TextUtils.isEmpty(errorMsg))
				{
					if (errorMsg.contains("SSL"))
						msg = ActivityUtil.getLocalizedString(R.string.qc_login_failed) + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_ssl_fail);
					else if (errorMsg.contains("host") || errorMsg.contains("hostname"))
						msg = ActivityUtil.getLocalizedString(R.string.qc_login_failed) + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_host_lookup);
					else
						msg = ActivityUtil.getLocalizedString(R.string.qc_login_failed) + ActivityUtil.getLocalizedString(R.string.qc_err_giab_network_down);
				}

				ActivityUtil.openMsgBox(msg);
				CallbackRegistry.getCallback().onLoginFail();
			}
		}
	}

    /**
     * A timeout exception under codes 200 and 408 shows only the timeout message, posted to the UI
     * thread. Any other failure shows the generic failure box.
     */
    public void onBindError(int responseCode, String error, Exception e) {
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
                return;
            }
        }

        // The default message keeps the raw code in parentheses, so code 500 gives the bind-failed
        // text followed by (500).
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

        // Bind errors only show a box; the listener is not notified and no failure callback runs.
        ActivityUtil.openMsgBox(errMessage);
    }

    /**
     * A null response shows the failure box. A false status shows the server's own message. JSON
     * errors are only printed, and the listener is not called.
     */
    public void onBindSuccess(String response) {
        if (response == null) {
            ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_bind_account_failed));
        } else {
            try {
                JSONObject object = new JSONObject(response);
                boolean status = object.getBoolean("status");

                if (!status) {
                    // The status value, always false on this branch, is passed as the second
                    // argument of openMsgBox.
                    ActivityUtil.openMsgBox(object.getString("message"), status);
                } else {
                    // A missing data field, or one that is not an object, throws JSONException and
                    // ends in the catch, with no message shown.
                    JSONObject data = object.getJSONObject("data");

                    if (data == null) {
                        return;
                    }

                    // Fields are set before the listener runs, so it receives the updated account.
                    account.loginType = AccountInfo.LoginType.Normal;
                    // Both fields are required; a missing one throws after loginType has already
                    // been set to Normal, which leaves the account partly updated.
                    account.expireTime = data.getLong("expires_in");
                    account.accessToken = data.getString("access_token");

                    if (listener != null) {
                        // listener is null only when the bind constructor was given null, and then
                        // the account is updated without any notification.
                        listener.onLoginSuccess(account);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
