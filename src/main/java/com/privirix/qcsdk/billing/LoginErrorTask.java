/*
 * Reports a login timeout on the UI thread for a LoginResponseHandler, using that handler's guest
 * flag, activity and loginManager to choose between the guest error screen and a timeout message
 * box followed by onLoginFail.
 */
package com.privirix.qcsdk.billing;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.util.ActivityUtil;

public class LoginErrorTask implements Runnable
{
	public final LoginResponseHandler handler;

	public LoginErrorTask(LoginResponseHandler handler)
	{
		this.handler = handler;
	}

	@Override
	public void run()
	{
		if (handler.guest)
		{
			final String msg = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
			handler.loginManager.showLoginError(handler.activity, msg, false);
		}
		else
		{
			ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_connection_timeout));
			CallbackRegistry.getCallback().onLoginFail();
		}
	}
}
