/*
 * Handles the server reply to a request that creates a guest account. A successful reply that
 * carries data has its account name and password saved in the encrypted LoginCache preferences,
 * and the account is then passed to loginHelper.loginWithCredentials. Every failure first clears
 * SdkConfig.ready and then branches on guest. When guest is set, loginHelper shows its guest login
 * error. Otherwise a message box opens and the registered callback's onLoginFail runs.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;
import android.text.TextUtils;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.util.ActivityUtil;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class GuestLoginCallback implements HttpUtil.ResponseCallback
{
	public final Activity activity;
	/**
	 * Fixed at construction and read by every reply path, where it selects which failure path
	 * runs.
	 */
	public final boolean guest;
	public final LoginHelper loginHelper;

	public GuestLoginCallback(LoginHelper loginHelper, boolean guest, Activity activity)
	{
		this.loginHelper = loginHelper;
		this.guest = guest;
		this.activity = activity;
	}

	@Override
	public void onSuccess(String result)
	{
		// A null result counts as a failure and is handled the same way as a reply without a data
		// object.
		if (result == null)
		{
			SdkConfig.ready = false;

			if (guest)
			{
				final String msg = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
				loginHelper.showLoginError(activity, msg, true);
			}
			else
			{
				ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_create_guest_acct_failed));
				CallbackRegistry.getCallback().onLoginFail();
			}

			return;
		}

		try
		{
			JSONObject jsonObject = new JSONObject(result);
			// getBoolean throws when status is missing or is not a boolean, which sends the reply
			// to the catch block below.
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
						loginHelper.showLoginError(activity, msg, true);
					}
					else
					{
						ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_create_guest_acct_failed));
						CallbackRegistry.getCallback().onLoginFail();
					}

					return;
				}

				AccountInfo account = new AccountInfo();

				// Both keys are required; a missing one throws JSONException and ends in the
				// generic failure path.
				account.name = jsonObject.getString("account");
				account.credential = jsonObject.getString("password");
				account.type = AccountInfo.LoginType.Guest;

				if (account.type != AccountInfo.LoginType.Guest)
				{
					SdkConfig.ready = false;
				}
				else
				{
					// Store the guest account in storage
					PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.LoginCache", "guest_acct", account.name);
					// Both values are written before login starts, so the stored credentials stay
					// even if the login below fails.
					PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.LoginCache", "guest_password", account.credential);

					// Login with the newly created guest account
					loginHelper.loginWithCredentials(activity, account, false);
				}
			}
			else
			{
				SdkConfig.ready = false;

				if (guest)
				{
					final String msg = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
					loginHelper.showLoginError(activity, msg, true);
				}
				else
				{
					// A non-guest failure shows the server's own message; a missing message throws
					// and is handled by the catch.
					String msg = jsonObject.getString("message");
					ActivityUtil.openMsgBox(msg);
					CallbackRegistry.getCallback().onLoginFail();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			SdkConfig.ready = false;

			if (guest)
			{
				final String msg = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
				loginHelper.showLoginError(activity, msg, true);
			}
			else
			{
				// The exception text is shown as it is, which can be null when the exception
				// carries no message.
				String msg = e.getLocalizedMessage();
				ActivityUtil.openMsgBox(msg);
				CallbackRegistry.getCallback().onLoginFail();
			}
		}
	}

	@Override
	public void onError(int errorCode, String errorMsg, Exception e)
	{
		SdkConfig.ready = false;

		// Only a timeout exception under code 200 or 408 is posted to the UI thread; every other
		// error is reported directly on the calling thread.
		if ((errorCode == 200 || errorCode == 408) && ((e instanceof TimeoutException) || (e instanceof SocketTimeoutException)))
		{
			ActivityUtil.runOnUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (guest)
					{
						final String msg = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
						loginHelper.showLoginError(activity, msg, true);
					}
					else
					{
						ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_connection_timeout));
						CallbackRegistry.getCallback().onLoginFail();
					}
				}
			});
		}
		else
		{
			if (guest)
			{
				final String msg = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
				loginHelper.showLoginError(activity, msg, true);
			}
			else
			{
				String msg = ActivityUtil.getLocalizedString(R.string.qc_err_create_guest_acct_failed) + "(" + errorCode + ")";

				// Codes 0 and -1 with error text replace the numeric code in the parentheses with
				// a localized reason, checking SSL before host lookup; for example, text
				// containing SSL yields the SSL failure string.
				if ((errorCode == 0 || errorCode == -1) && !TextUtils.isEmpty(errorMsg))
				{
					if (errorMsg.contains("SSL"))
						msg = ActivityUtil.getLocalizedString(R.string.qc_err_create_guest_acct_failed) + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_ssl_fail) + ")";
					else if (errorMsg.contains("host") || errorMsg.contains("hostname"))
						msg = ActivityUtil.getLocalizedString(R.string.qc_err_create_guest_acct_failed) + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_host_lookup) + ")";
					else
						msg = ActivityUtil.getLocalizedString(R.string.qc_err_create_guest_acct_failed) + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_giab_network_down) + ")";
				}

				ActivityUtil.openMsgBox(msg);
				CallbackRegistry.getCallback().onLoginFail();
			}
		}
	}
}
