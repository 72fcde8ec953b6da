/*
 * Wraps the Facebook SDK for login, account binding and share-error text behind one lazily created
 * shared instance. login either reuses a still-valid token or starts the SDK login flow, and
 * loginCallback's success path hands new tokens on. handleAccessToken then builds an AccountInfo
 * and sends it to AccountManager, as a bind when isBinding is set and as a login otherwise. The
 * activity and isBinding fields are shared by login, logout, loginCallback's retries and
 * handleAccessToken, so a bind needs login to have stored the activity first.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookDialogException;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.util.ActivityUtil;

public final class FacebookHelper
{
    public CallbackManager callbackManager = null;
    public AccessTokenTracker accessTokenTracker = null;
    public AppEventsLogger appEventsLogger = null;
    public Activity activity = null;
    /**
     * Chooses bind versus login in handleAccessToken and is reused by retries; login and logout
     * both overwrite it.
     */
    public boolean isBinding = false;

    public FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>()
    {
        // Counts consecutive errors only; success and cancel reset it to 0.
        public int failCount = 0;

        @Override public void onSuccess(LoginResult loginResult)
        {
            failCount = 0;

            // DO NOT clear activity reference when binding
            if (!isBinding)
                activity = null;

            // The activity is kept when binding because handleAccessToken passes it to
            // bindSocialAccount.
            AccessToken accessToken = loginResult.getAccessToken();

            // A success without a token reports a login failure to the registered callback instead
            // of proceeding.
            if (accessToken != null)
                handleAccessToken(accessToken);
            else
            {
                ActivityUtil.showToast(ActivityUtil.getLocalizedString(R.string.qc_msg_fb_login_unknown_err_msg));
                ApiClient.reportError("Facebook login with null accessToken");
                CallbackRegistry.getCallback().onLoginFail();
            }
        }

        @Override public void onCancel()
        {
            failCount = 0;

            activity = null;

            ActivityUtil.showToast(ActivityUtil.getLocalizedString(R.string.qc_facebook_login_cancle));
        }

        @Override public void onError(FacebookException e)
        {
            ApiClient.reportError("facebook login error: " + e.toString());

            // The first two errors in a row retry with the same activity and mode; the third gives
            // up, clears the activity and resets the count. Example: errors 1 and 2 each relaunch
            // login, error 3 opens the message box.
            if (++failCount > 2)
            {
                activity = null;
                failCount = 0;

                ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_msg_fb_login_unknown_err_msg));
            }
            else
            {
                // No retry happens without a stored activity, which success outside binding,
                // cancel and give-up all clear.
                if (activity != null)
                {
                    login(activity, isBinding);
                    ActivityUtil.showToast(ActivityUtil.getLocalizedString(R.string.qc_msg_fb_login_retry));
                }
            }
        }
    };

    public final void handleAccessToken(AccessToken accessToken)
    {
        AccountInfo info = new AccountInfo();
        info.loginType = info.type = AccountInfo.LoginType.Facebook;
        // The account name is "fb" plus the user id, e.g. id 12345 gives "fb12345"; the token
        // string becomes the credential.
        info.name = "fb" + accessToken.getUserId();
        info.userId = accessToken.getUserId();
        info.credential = accessToken.getToken();

        if (isBinding) {
            AccountManager.INSTANCE.bindSocialAccount(activity, info);
        } else {
            AccountManager.INSTANCE.loginWithSocial(info);
        }
    }

    public void logout(boolean isBinding)
    {
        this.isBinding = isBinding;

        AccessToken token = AccessToken.getCurrentAccessToken();
        // A missing or expired token counts as already logged out; the current account is cleared
        // only outside binding, and the SDK logout branch leaves the account untouched here.
        if (token == null || token.isExpired())
        {
            // 已经登出
            if (!isBinding) {
                AccountManager.INSTANCE.clearCurrentAccount();
            }
        }
        else
            LoginManager.getInstance().logOut();
    }

    public static FacebookHelper getInstance()
    {
        if (instance == null)
        {
            synchronized (FacebookHelper.class)
            {
                if (instance == null)
                    instance = new FacebookHelper();
            }
        }
        return instance;
    }

    public final String getShareErrorMessage(FacebookDialogException dialogError)
    {
        // Codes -2 through -16 map to localized share-error texts, e.g. -11 gives the SSL-failure
        // text; any other code, such as -1, falls back to "Unknown error: " plus the exception's
        // message.
        switch (dialogError.getErrorCode())
        {
        case -16:
            return ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_unsafe_res);
        case -15:
            return ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_too_many_req);
        case -14:
            return ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_file_not_found);
        case -13:
            return ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_file_err);
        case -12:
            return ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_bad_url);
        case -11:
            return ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_ssl_fail);
        case -10:
            return ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_unsupport_url_scheme);
        case -9:
            return ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_redirect_loop);
        case -8:
            return ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_time_out);
        case -7:
            return ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_io_err);
        case -6:
            return ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_conn_to_server_fail);
        case -5:
            return ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_proxy_auth_fail);
        case -4:
            return ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_auth_fail);
        case -3:
            return ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_unsupport_auth_scheme);
        case -2:
            return ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_host_lookup);
        }

        return "Unknown error: " + dialogError.getLocalizedMessage();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only Facebook SDK request codes and codes 33 and 34 reach callbackManager; all other
        // results are ignored here.
        if (FacebookSdk.isFacebookRequestCode(requestCode)
            || requestCode == 33
            || requestCode == 34)
        {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void login(Activity activity, boolean isBinding)
    {
        this.activity = activity;
        this.isBinding = isBinding;

        AccessToken token = AccessToken.getCurrentAccessToken();
        // A valid cached token skips the login UI and goes straight to handleAccessToken.
        if (token == null || token.isExpired())
        {
            LoginManager.getInstance().logIn(activity, null);
        }
        else
            handleAccessToken(token);
    }

    public static FacebookHelper instance = null;
}
