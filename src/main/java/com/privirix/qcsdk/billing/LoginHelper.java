/*
 * Sends the SDK's login and profile-binding requests to the game backend and shows their errors as
 * dialogs. Guest login reuses credentials cached in encrypted prefs through loginWithCredentials,
 * or else asks the backend to create a guest and passes the reply to GuestLoginCallback. Login
 * replies go to LoginResponseHandler together with this helper, the activity and the account.
 * updateUserInfo posts a new email or phone and reports the outcome in message boxes. Every
 * request carries the current app language as Accept-Language.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.abroad.activity.Login2Activity;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.AppLanguageUtils;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginHelper
{
	public static LoginHelper INSTANCE = new LoginHelper();

	public interface LoginListener
	{
		void onLoginSuccess(AccountInfo account);

		void onLoginFailed();
	}

	public interface LoginEvent
	{
		void onResult(String account, String password);
	}

	public interface LoginHook extends LoginListener
	{
	}

	public interface UnbindListener
	{
	}

	/**
	 * A non-null cached account name is the only thing that selects the reuse path, and the cached
	 * password is read from the same prefs file and used as is. Without a cached name, the backend
	 * is asked to create a new guest.
	 */
	public void loginGuest(final Activity activity, final boolean autoLogin)
	{
		// Check for cached account
		String acct = PaymentUtil.getEncryptedPref("com.privirix.qcabroadsdk.LoginCache", "guest_acct");
		if (acct != null)
		{
			// Use the cached credentials
			String password = PaymentUtil.getEncryptedPref("com.privirix.qcabroadsdk.LoginCache", "guest_password");

			AccountInfo account = new AccountInfo();
			account.type = AccountInfo.LoginType.Guest;
			account.name = acct;
			account.credential = password;

			loginWithCredentials(activity, account, autoLogin);
		}
		else
		{
			// create guest account
			HashMap<String, String> headers = new HashMap<>();
			headers.put("Accept-Language", AppLanguageUtils.getCurAppLanguage());

			String[] urls = {PaymentUtil.buildSdkUrl("https://%s.gameservice.example/guest")};
			ApiClient httpRequest = new ApiClient();
			// Guest creation is a POST with no body fields. GuestLoginCallback gets this helper,
			// the autoLogin flag and the activity so it can continue from the reply.
			httpRequest.sendRequest(urls, headers, null, HttpUtil.HttpMethod.POST, new GuestLoginCallback(this, autoLogin, activity));
		}
	}

	/**
	 * Guest and normal logins share this request. The credentials go as the form fields account
	 * and password, and the guest flag given to LoginResponseHandler comes from account.type, not
	 * from a parameter.
	 */
	public void loginWithCredentials(final Activity activity, final AccountInfo account, boolean autoLogin)
	{
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Accept-Language", AppLanguageUtils.getCurAppLanguage());

		String[] urls = {PaymentUtil.buildSdkUrl("https://%s.gameservice.example/login")};
		ApiClient httpRequest = new ApiClient();
		HttpUtil.ResponseCallback responseCallback = new LoginResponseHandler(this, account.type == AccountInfo.LoginType.Guest, activity, account);
		HashMap<String, Object> fields = new HashMap<>();
		fields.put("account", account.name);
		fields.put("password", account.credential);
		httpRequest.sendRequest(urls, headers, fields, HttpUtil.HttpMethod.POST, responseCallback);
	}

	public final void showLoginErrorDialog(final Activity activity, String msg)
	{
		// Passes false for the flag that showErrorDialog names allowClose. The only button reopens
		// Login2Activity, so closing the error returns the player to the login screen.
		CustomAlertDialog dialog = CustomAlertDialog.createWithIcon(activity, msg, false);
		dialog.setConfirmButton(ActivityUtil.getLocalizedString(R.string.qc_btn_close), new Runnable()
		{
			@Override
			public void run()
			{
				ActivityUtil.start(activity, Login2Activity.class);
			}
		}).show();
	}

	public void showLoginError(final Activity activity, final String msg, boolean inUIThread)
	{
		// True posts the dialog through ActivityUtil.runOnUIThread, for callers on a network
		// callback thread. False builds the dialog at once, so the caller must already be on the
		// UI thread.
		if (inUIThread)
		{
			ActivityUtil.runOnUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					showLoginErrorDialog(activity, msg);
				}
			});
		}
		else
		{
			showLoginErrorDialog(activity, msg);
		}
	}

	public final void showErrorDialog(Activity activity, String msg, boolean allowClose, Runnable closeEvent)
	{
		CustomAlertDialog dialog = CustomAlertDialog.createWithIcon(activity, msg, allowClose);
		dialog.setConfirmButton(ActivityUtil.getLocalizedString(R.string.qc_btn_close), closeEvent).show();
	}

	public void showLoginErrorOnUi(final Activity activity, final String msg, final boolean allowClose, boolean inUIThread)
	{
		if (inUIThread)
		{
			ActivityUtil.runOnUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					showErrorDialog(activity, msg, allowClose, null);
				}
			});
		}
		else
		{
			showErrorDialog(activity, msg, allowClose, null);
		}
	}

	/**
	 * type serves as the form field name for value and also selects which AccountInfo field
	 * changes on success. The account's access token goes in a Bearer header.
	 */
	public void updateUserInfo(final AccountInfo account, final String value, final String type, final String verifyCode)
	{
		final HashMap<String, String> headers = new HashMap<>();
		headers.put("Accept-Language", AppLanguageUtils.getCurAppLanguage());
		headers.put("Authorization", "Bearer " + account.accessToken);

		final HashMap<String, Object> fields = new HashMap<>();
		fields.put(type, value);
		fields.put("code", verifyCode);

		String[] urls = {PaymentUtil.buildSdkUrl("https://%s.gameservice.example/user/update")};
		ApiClient httpRequest = new ApiClient();
		httpRequest.sendRequest(urls, headers, fields, HttpUtil.HttpMethod.POST, new HttpUtil.ResponseCallback()
		{
			@Override
			public void onSuccess(String result)
			{
				if (result == null)
				{
					ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_bind_account_failed), false);
				}
				else
				{
					try
					{
						JSONObject jsonObject = new JSONObject(result);
						// A reply without status, or a failed reply without message, throws
						// JSONException and ends in the generic bind-failure box.
						boolean status = jsonObject.getBoolean("status");
						if (status)
						{
							// getJSONObject throws when data is absent, so that case also reaches
							// the catch block even though status was true.
							jsonObject = jsonObject.getJSONObject("data");
							if (jsonObject == null)
								return;

							// The account is updated in place before the success task runs, so the
							// task sees the new value. An unknown type only logs a warning and
							// still runs the task.
							if (type.equals("email"))
								account.email = value;
							else if (type.equals("phone"))
								account.phone = value;
							else
								Log.w("QcAcct", "Unknown user info type binding");

							// Run binding success task on UI thread
							ActivityUtil.runOnUIThread(new BindEmailSuccessTask(AccountManager.INSTANCE, account));
						}
						else
						{
							String msg = jsonObject.getString("message");
							ActivityUtil.openMsgBox(msg, false);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_bind_account_failed), false);
					}
				}
			}

			@Override
			public void onError(int errorCode, String errorMsg, Exception e)
			{
				// Only a timeout exception together with code 200 or 408 gets the timeout message.
				// A 408 with any other exception falls to the generic branch and shows the bind
				// failure with (408).
				if ((errorCode == 200 || errorCode == 408) && ((e instanceof TimeoutException) || (e instanceof SocketTimeoutException)))
				{
					ActivityUtil.runOnUIThread(new Runnable()
					{
						@Override
						public void run()
						{
							ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_connection_timeout), false);
						}
					});
				}
				else
				{
					String msg = ActivityUtil.getLocalizedString(R.string.qc_err_bind_account_failed) + "(" + errorCode + ")";

					// For codes 0 and -1 with a message, the text is checked in order. SSL gives
					// the SSL text, host gives the host-lookup text, and anything else gives the
					// network-down text. That text replaces the numeric code in the brackets.
					if ((errorCode == 0 || errorCode == -1) && !TextUtils.isEmpty(errorMsg))
					{
						if (errorMsg.contains("SSL"))
							msg = ActivityUtil.getLocalizedString(R.string.qc_err_bind_account_failed) + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_ssl_fail) + ")";
						else if (errorMsg.contains("host") || errorMsg.contains("hostname"))
							msg = ActivityUtil.getLocalizedString(R.string.qc_err_bind_account_failed) + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_host_lookup) + ")";
						else
							msg = ActivityUtil.getLocalizedString(R.string.qc_err_bind_account_failed) + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_giab_network_down) + ")";
					}

					ActivityUtil.openMsgBox(msg, false);
				}
			}
		});
	}
}
