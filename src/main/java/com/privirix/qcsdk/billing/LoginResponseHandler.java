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
	public final LoginManager2 loginManager;

	public LoginResponseHandler(LoginManager2 loginManager, boolean guest, Activity activity, AccountInfo account)
	{
		this.loginManager = loginManager;
		this.guest = guest;
		this.activity = activity;
		this.account = account;
	}

	@Override
	public void onSuccess(String result)
	{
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
				jsonObject = jsonObject.getJSONObject("data");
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

				AccountInfo loginAcct;

				String accessToken = jsonObject.getString("access_token");
				long expiresIn = jsonObject.getLong("expires_in");

				JSONObject userInfo = jsonObject.getJSONObject("user_info");
				String type = userInfo.getString("type");
				String loginType = userInfo.optString("login_type", "");

				// LoginType
				if (type.equals("account") || type.equals("PriviRix"))
				{
					account.accountType = AccountInfo.LoginType.Normal;
				}
				else if (type.equals("guest"))
				{
					account.accountType = AccountInfo.LoginType.Guest;
				}
				else if (type.equals("google"))
				{
					account.accountType = AccountInfo.LoginType.Google;
				}
				else if (type.equals("facebook"))
				{
					account.accountType = AccountInfo.LoginType.Facebook;
				}
				else if (type.equals("twitter"))
				{
					account.accountType = AccountInfo.LoginType.Twitter;
				}
				else
				{
					account.accountType = AccountInfo.LoginType.None;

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
					account.loginType = AccountInfo.LoginType.Normal;
				}
				else if (loginType.equals("guest"))
				{
					account.loginType = AccountInfo.LoginType.Guest;
				}
				else if (type.equals("google"))
				{
					account.loginType = AccountInfo.LoginType.Google;
				}
				else if (type.equals("facebook"))
				{
					account.loginType = AccountInfo.LoginType.Facebook;
				}
				else if (type.equals("twitter"))
				{
					account.loginType = AccountInfo.LoginType.Twitter;
				}

				loginAcct = account;
				loginAcct.accessToken = accessToken;
				loginAcct.expiresIn = expiresIn;

				AccountManager.INSTANCE.verifyGameToken(activity, loginAcct, guest);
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
					String msg = jsonObject.getString("message");
					ActivityUtil.openMsgBox(msg);
					CallbackRegistry.getCallback().onLoginFail();
				}
			}
		}
		catch (JSONException e)
		{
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
		SdkConfig.ready = false;

		if (errorCode == 200 || errorCode == 408)
		{
			if ((e instanceof TimeoutException) || (e instanceof SocketTimeoutException))
			{
				ActivityUtil.runOnUIThread(new LoginErrorTask(this));
			}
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
}
