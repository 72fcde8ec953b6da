/*
 * Holds the signed-in account for the SDK and runs the network flows that change it: social
 * sign-in, registration, binding and unbinding, game-token verification and user-info refresh. A
 * social sign-in posts the provider credential and passes the returned access token to
 * verifyGameToken. That method stores the game token, installs the account as currentAccount, and
 * then calls queryAccountInfo to fill in profile and binding flags before PostLoginTask runs. The
 * shared INSTANCE owns currentAccount, whose getters and replacements lock on the manager, and a
 * lazily loaded list of remembered account/password pairs kept in shared preferences. Failures in
 * these flows show a message box or a login error and mostly report onLoginFail to the callback
 * from CallbackRegistry.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.privirix.qcsdk.abroad.QCPlatform;
import com.privirix.qcsdk.abroad.QCPlatformEx;
import com.privirix.qcsdk.abroad.QCSDKCallback;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.abroad.activity.BindAccountActivity;
import com.privirix.qcsdk.abroad.activity.BindEmailActivity;
import com.privirix.qcsdk.abroad.activity.BindOthersActivity;
import com.privirix.qcsdk.abroad.activity.Login2Activity;
import com.privirix.qcsdk.abroad.activity.QCBaseActivity;
import com.privirix.qcsdk.abroad.activity.RegisterActivity;
import com.privirix.qcsdk.abroad.delegate.ServiceChatDelegate;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.AppLanguageUtils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountManager {
    /**
     * A remembered account name and password pair, as held in cachedAccounts. Because this is a
     * non-static inner class, each instance is tied to an AccountManager, so code outside this
     * class needs an outer instance such as INSTANCE to create one.
     */
    public class CachedAccount {
        public String account;
        public String password;

        public CachedAccount(String account, String password) {
            this.account = account;
            this.password = password;
        }

        @Override
        public boolean equals(Object obj) {
            if (null == obj)
                return false;

            if (this == obj)
                return true;

            // Equality looks only at the account name, so two entries with the same name but
            // different passwords are equal. List lookups that use equals, such as indexOf or
            // remove by object, therefore match on the name alone.
            if (obj instanceof CachedAccount) {
                CachedAccount ca = (CachedAccount)obj;
                return account.equals(ca.account);
            }

            return false;
        }
    }

    /**
     * The unbind request's listener: UnbindSuccessTask reads the screen and the manager from it.
     */
    public static class UnbindHook implements LoginHelper.UnbindListener {
        public final AccountManager accountManager;
        public final Activity activity;

        public UnbindHook(AccountManager accountManager, Activity activity) {
            this.accountManager = accountManager;
            this.activity = activity;
        }
    }

    /**
     * Process-wide instance. Several methods here go through INSTANCE rather than this, so the
     * flows expect this single object to hold the session.
     */
    public static final AccountManager INSTANCE = new AccountManager();

    /**
     * The signed-in account. clearCurrentAccount, bindAccount and verifyGameToken replace it as a
     * whole, and queryAccountInfo fills it in field by field. Each of those writes, and the
     * getters below, lock on this manager.
     */
    public AccountInfo currentAccount = new AccountInfo();
    /**
     * Null until the first loadCachedAccounts call. After that, loadCachedAccounts returns this
     * list as it is and does not read preferences again, so in-memory edits are what
     * saveCachedAccounts later writes.
     */
    public ArrayList< CachedAccount > cachedAccounts = null;

    /**
     * Builds the remembered-account list from the preferences file and caches it in
     * cachedAccounts. The stored count sets how many pairs to read. Each plain key is passed
     * through CryptoUtil.md5Hex to get the preference name, and each value found is passed through
     * CryptoUtil.aesDecrypt.
     */
    public final ArrayList< CachedAccount > loadCachedAccounts() {
        if (cachedAccounts != null)
            return cachedAccounts;

        // A missing count gives an empty list. Integer.parseInt below throws NumberFormatException
        // for a count that is not a decimal number, and this method does not catch it.
        String cacheSize = PaymentUtil.getEncryptedPref("com.privirix.qcabroadsdk.CacheAcctList", "cache_size");
        if (cacheSize == null)
            return cachedAccounts = new ArrayList< CachedAccount >();

        final int cacheCount = Integer.parseInt(cacheSize);

        // Keys are interleaved two per account. With a count of 2 the array is cache_acct_0,
        // cache_pwd_0, cache_acct_1, cache_pwd_1, so account i sits at index 2i and its password
        // at 2i+1.
        String[] names = new String[cacheCount * 2];
        for (int i = 0; i < cacheCount; ++i) {
            names[i * 2 + 0] = String.format(Locale.US, "cache_acct_%d", i);
            names[i * 2 + 1] = String.format(Locale.US, "cache_pwd_%d", i);
        }

        // Values are looked up under the md5Hex form of each key, not under the plain key text.
        for (int i = 0; i < names.length; ++i)
            names[i] = CryptoUtil.md5Hex(names[i]);

        // Reads the raw values straight from SharedPreferences rather than through
        // getEncryptedPref. A missing name yields null, which is kept in place so the 2i/2i+1
        // positions stay aligned.
        SharedPreferences prefs = ActivityUtil.getAppContext().getSharedPreferences("com.privirix.qcabroadsdk.CacheAcctList", Context.MODE_PRIVATE);
        ArrayList< String > values = new ArrayList< String >(names.length);
        for (int i = 0; i < names.length; ++i) {
            values.add(prefs.getString(names[i], null));
        }
        String[] results = values.toArray(new String[0]);
        String[] contents = null;
        // Null entries are skipped rather than decrypted. If any decryption throws, contents stays
        // null and the whole list is treated as empty, even when earlier entries decrypted without
        // error.
        try {
            for (int i = 0; i < results.length; ++i)
                if (results[i] != null)
                    results[i] = CryptoUtil.aesDecrypt(results[i], "REPLACE_WITH_KEY");

            contents = results;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (contents == null)
            return cachedAccounts = new ArrayList< CachedAccount >();

        // Each pair becomes one CachedAccount. A pair whose preference was missing gets a null
        // account or a null password.
        cachedAccounts = new ArrayList< CachedAccount >(cacheCount);
        for (int i = 0; i < cacheCount; ++i) {
            CachedAccount ca = new CachedAccount(contents[i * 2 + 0], contents[i * 2 + 1]);
            cachedAccounts.add(ca);
        }

        return cachedAccounts;
    }

    /**
     * Loads the list on first use, then reports its size.
     */
    public int getCachedAccountCount() {
        if (null == cachedAccounts)
            cachedAccounts = loadCachedAccounts();

        return cachedAccounts.size();
    }

    /**
     * Returns null for an index outside the list. It reads cachedAccounts directly, so the list
     * must already be loaded, for example by getCachedAccountCount.
     */
    public String getCachedAccountName(int index) {
        if (index < 0 || index >= cachedAccounts.size())
            return null;

        return cachedAccounts.get(index).account;
    }

    /**
     * Follows the same bounds rule and load precondition as getCachedAccountName.
     */
    public String getCachedAccountPassword(int index) {
        if (index < 0 || index >= cachedAccounts.size())
            return null;

        return cachedAccounts.get(index).password;
    }
    /**
     * Writes the whole list in one replacePrefs call, with the count first. If the list was never
     * loaded, nothing is written and the stored entries stay as they are.
     */
    public void saveCachedAccounts() {
        if (cachedAccounts == null)
            return;

        String cacheSize = String.valueOf(cachedAccounts.size());
        // One slot holds the count, plus two slots per account. With 2 accounts that makes 5 keys:
        // cache_size, cache_acct_0, cache_pwd_0, cache_acct_1, cache_pwd_1. Account i therefore
        // lands at 2i+1 and its password at 2i+2, one position later than in loadCachedAccounts,
        // because slot 0 holds the count.
        String[] keys = new String[cachedAccounts.size() * 2 + 1];
        String[] values = new String[cachedAccounts.size() * 2 + 1];

        keys[0] = "cache_size";
        values[0] = cacheSize;

        for (int i = 0; i < cachedAccounts.size(); ++i) {
            keys[i * 2 + 1] = String.format(Locale.US, "cache_acct_%d", i);
            values[i * 2 + 1] = cachedAccounts.get(i).account;
            keys[i * 2 + 2] = String.format(Locale.US, "cache_pwd_%d", i);
            values[i * 2 + 2] = cachedAccounts.get(i).password;
        }

        PaymentUtil.replacePrefs("com.privirix.qcabroadsdk.CacheAcctList", keys, values);
    }

    /**
     * This getter and the ones below each read currentAccount under the manager lock, the same
     * lock that every writer of the reference takes.
     */
    public AccountInfo.LoginType getLoginType() {
        synchronized (this) {
            return currentAccount.type;
        }
    }

    public String getEmail() {
        synchronized (this) {
            return currentAccount.email;
        }
    }

    public String getAccessToken() {
        synchronized (this) {
            return currentAccount.accessToken;
        }
    }

    public boolean isFacebookBound() {
        synchronized (this) {
            return currentAccount.facebookBound;
        }
    }

    public boolean isGoogleBound() {
        synchronized (this) {
            return currentAccount.googleBound;
        }
    }

    public boolean isPriviRixBound() {
        synchronized (this) {
            return currentAccount.priviRixBound;
        }
    }

    public boolean isTwitterBound() {
        synchronized (this) {
            return currentAccount.twitterBound;
        }
    }

    /**
     * Signs the session out locally. It does nothing when the login type is None. Otherwise it
     * swaps in an empty AccountInfo under the lock and then posts LogoutNotifier to the UI thread.
     */
    public void clearCurrentAccount() {
        // Returning here means an already signed-out session posts no second logout notification.
        if (getLoginType() == AccountInfo.LoginType.None)
            return;

        AccountInfo newAccountInfo = new AccountInfo();

        synchronized (this) {
            currentAccount = newAccountInfo;
        }

        // The notifier is posted after the swap, so it runs once the empty account is already in
        // place.
        ActivityUtil.runOnUIThread(new LogoutNotifier(this));
    }

    /**
     * First step of a social sign-in: sends the provider's user id and credential to the
     * social-login endpoint. On success, the returned access token is stored on accountInfo and
     * passed to verifyGameToken, which finishes the login. Every failure branch here ends in
     * onLoginFail.
     */
    public void loginWithSocial(final AccountInfo accountInfo) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", AppLanguageUtils.getCurAppLanguage());
        HashMap<String, Object> params = new HashMap<>();
        params.put("oauth_id", accountInfo.userId);
        params.put("game_id", ActivityUtil.getQcGameID());
        params.put("platform", "android");
        // Google sends email only when it is non-null, and its name is the email unless the email
        // is empty. For example, email "" sends email="" and name=accountInfo.name, while a null
        // email leaves the email field out.
        if (accountInfo.type.equals(AccountInfo.LoginType.Google)) {
            params.put("oauth_token", accountInfo.credential);
            if (null != accountInfo.email) {
                params.put("email", accountInfo.email);
            }
            params.put("name", !TextUtils.isEmpty(accountInfo.email)?accountInfo.email:accountInfo.name);
            params.put("channel", "google");
        } else if (accountInfo.type.equals(AccountInfo.LoginType.Facebook)) {
            params.put("oauth_token", accountInfo.credential);
            params.put("channel", "facebook");
            params.put("name", accountInfo.name);
        } else if (accountInfo.type.equals(AccountInfo.LoginType.Twitter)) {
            params.put("oauth_token", accountInfo.credential);
            params.put("channel", "twitter");
            params.put("name", accountInfo.name);
        }
        // Login types other than the three social ones add no oauth_token, channel or name, but
        // the request is still sent.
        ApiClient apiClient = new ApiClient();
        apiClient.sendRequest(new String[]{PaymentUtil.buildSdkUrl("https://%s.sdkhost.example/socialite")}, headers, params, HttpUtil.HttpMethod.POST, new HttpUtil.ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMessage, Exception e) {
                // For codes 200 and 408, a timeout exception gives the timeout message and
                // onLoginFail; any other failure gives the error message below and onLoginFail.
                if (errorCode == 200 || errorCode == 408) {
                    if (e instanceof TimeoutException
                            || e instanceof SocketTimeoutException) {
                        ActivityUtil.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_connection_timeout));
                                CallbackRegistry.getCallback().onLoginFail();
                            }
                        });
                        return;
                    }
                }

                // The default message carries the numeric code. For example, a 500 reply gives the
                // failure text followed by (500).
                String errMsg = ActivityUtil.getLocalizedString(R.string.qc_err_oauth_to_sdk_server_failed)
                        + "(" + errorCode + ")";
                // For codes 0 and -1 with a non-empty message, the code is replaced by a reason
                // chosen from the message text: an SSL mention first, then a host mention,
                // otherwise the network-down text. For example, -1 with "Unable to resolve host"
                // gives the host-lookup text.
                if ((errorCode == 0 || errorCode == -1)
                        && !TextUtils.isEmpty(errorMessage)) {
                    if (errorMessage.contains("SSL")) {
                        errMsg = ActivityUtil.getLocalizedString(R.string.qc_err_oauth_to_sdk_server_failed) + "("
                                + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_ssl_fail) + ")";
                    } else if (errorMessage.contains("host") || errorMessage.contains("hostname")) {
                        errMsg = ActivityUtil.getLocalizedString(R.string.qc_err_oauth_to_sdk_server_failed) + "("
                                + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_host_lookup) + ")";
                    } else {
                        errMsg = ActivityUtil.getLocalizedString(R.string.qc_err_oauth_to_sdk_server_failed) + "("
                                + ActivityUtil.getLocalizedString(R.string.qc_err_giab_network_down) + ")";
                    }
                }
                ActivityUtil.openMsgBox(errMsg);
                CallbackRegistry.getCallback().onLoginFail();
            }

            @Override
            public void onSuccess(String msg) {
                Log.e("sdkhost.example/socialite", " onSuccess");
                // A null body is treated as a failed sign-in.
                if (null == msg) {
                    ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_oauth_to_sdk_server_failed));
                    CallbackRegistry.getCallback().onLoginFail();
                    return;
                }
                try {
                    JSONObject jObject = new JSONObject(msg);
                    // getBoolean throws JSONException when status is missing or not a boolean.
                    // That lands in the catch below and fails the login without a message box. A
                    // false status shows the server's own message text instead.
                    boolean success = jObject.getBoolean("status");
                    if (!success) {
                        ActivityUtil.openMsgBox(jObject.getString("message"));
                        CallbackRegistry.getCallback().onLoginFail();
                        return;
                    }
                    // Without a data object, the provider SDK is signed out through
                    // signOutSocialAccount before the failure is reported, and no message box is
                    // shown.
                    JSONObject data = jObject.optJSONObject("data");
                    if (data == null) {
                        signOutSocialAccount(accountInfo);
                        CallbackRegistry.getCallback().onLoginFail();
                        return;
                    }

                    // The access token is required. If it is absent, getString throws into the
                    // catch and the login fails.
                    accountInfo.accessToken = data.getString("access_token");
                    // Falls back to the game's main activity when no screen is current.
                    // verifyGameToken uses this activity for its dialogs and login errors.
                    Activity activity = ActivityUtil.getCurrentActivity();
                    if (activity == null) {
                        activity = QCPlatformEx.getInstance().getGameMainActivity();
                    }
                    // Passing isGuest as false sends later failures to message boxes and
                    // onLoginFail rather than to the guest login error.
                    verifyGameToken(activity, accountInfo, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    CallbackRegistry.getCallback().onLoginFail();
                }
            }
        });
    }

    /**
     * Asks the server to remove one social binding from the current account, authenticated with
     * that account's access token. The reply goes to UnbindAccountCallback, which receives an
     * UnbindHook carrying this manager and the activity.
     */
    public void unbindSocialAccount(final Activity activity, final AccountInfo.LoginType type) {
        LoginHelper.UnbindListener unbindListener = new UnbindHook(this, activity);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", AppLanguageUtils.getCurAppLanguage());
        headers.put("Authorization", "Bearer " + currentAccount.accessToken);
        HashMap<String, Object> params = new HashMap<>();

        params.put("game_id", ActivityUtil.getQcGameID());
        params.put("platform", "android");

        // Only Google, Facebook and Twitter map to a channel. Any other type returns before a
        // request is made, so no callback runs.
        if (type.equals(AccountInfo.LoginType.Google)) {
            params.put("channel", "google");
        } else if (type.equals(AccountInfo.LoginType.Facebook)) {
            params.put("channel", "facebook");
        } else if (type.equals(AccountInfo.LoginType.Twitter)) {
            params.put("channel", "twitter");
        } else {
            return;
        }
        ApiClient apiClient = new ApiClient();
        apiClient.sendRequest(new String[]{PaymentUtil.buildSdkUrl("https://%s.sdkhost.example/socialite/unbind")}, headers, params,
                HttpUtil.HttpMethod.POST, new UnbindAccountCallback(this, activity, unbindListener));
    }

    //绑定第三方联合账号
    public void bindSocialAccount(final Activity activity, final AccountInfo accountInfo) {
        // Hook handed to BindAccountCallback for a social bind. It updates the bind screen when
        // the activity is a BindOthersActivity. On success it also refreshes user info before
        // reporting the bind.
        LoginHelper.LoginHook loginHook = new LoginHelper.LoginHook() {

            @Override
            public void onLoginSuccess(AccountInfo result) {
                ActivityUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // The screen shows the name and email from the accountInfo that was sent,
                        // not from result.
                        if(activity instanceof BindOthersActivity){
                            ((BindOthersActivity)activity).updateBindStatus(true, accountInfo.name, accountInfo.email);
                            ((BindOthersActivity)activity).startBind();
                            ((BindOthersActivity)activity).progressBar.setVisibility(View.GONE);
                        }
                        final String msg = ActivityUtil.getLocalizedString(R.string.qc_msg_bind_user_info_success);
                        LoginHelper.INSTANCE.showLoginErrorOnUi(activity, msg, true, false);
                        // The bind is reported only after user info comes back, so the JSON
                        // carries the refreshed binding flags. Since fromLogin and isGuest are
                        // false, a failed refresh shows a message but fires neither onLoginFail
                        // nor a bind success.
                        queryAccountInfo(activity, new Runnable() {
                                    @Override
                                    public void run() {
                                        ActivityUtil.runOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Only the callback from getCallback is told here,
                                                // whereas bindAccount also walks
                                                // CallbackRegistry.callbacks.
                                                CallbackRegistry.getCallback().onBindAccountSuccess(accountToJson(currentAccount));
                                            }
                                        });
                                    }
                                }
                                ,false,false);
                    }
                });
            }

            @Override
            public void onLoginFailed() {
                 // A failed social bind only restores the bind screen's controls. No message or
                 // callback is issued from this hook.
                 ActivityUtil.runOnUIThread(new Runnable() {
                      @Override
                      public void run() {
                          if(activity instanceof BindOthersActivity){
                              ((BindOthersActivity)activity).startBind();
                              ((BindOthersActivity)activity).progressBar.setVisibility(View.GONE);
                          }
                      }
                  });
            }
        };
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", AppLanguageUtils.getCurAppLanguage());
        // The bind is authorised with the current account's access token as it stands when this
        // method runs.
        headers.put("Authorization", "Bearer " + currentAccount.accessToken);
        HashMap<String, Object> params = new HashMap<>();

        params.put("oauth_id", accountInfo.userId);
        params.put("game_id", ActivityUtil.getQcGameID());
        params.put("platform", "android");

        // Sends the same per-provider fields as loginWithSocial, with two differences. Google
        // never sends email here. An unsupported type returns without a request, so the hook is
        // never called.
        if (accountInfo.type.equals(AccountInfo.LoginType.Google)) {
            params.put("oauth_token", accountInfo.credential);
            String name =  !TextUtils.isEmpty(accountInfo.email)?accountInfo.email:accountInfo.name;
            params.put("name", name);
            params.put("channel", "google");
        } else if (accountInfo.type.equals(AccountInfo.LoginType.Facebook)) {
            params.put("oauth_token", accountInfo.credential);
            params.put("channel", "facebook");
            params.put("name", accountInfo.name);
        } else if (accountInfo.type.equals(AccountInfo.LoginType.Twitter)) {
            params.put("oauth_token", accountInfo.credential);
            params.put("channel", "twitter");
            params.put("name", accountInfo.name);
        } else {
            return;
        }
        ApiClient apiClient = new ApiClient();
        apiClient.sendRequest(new String[]{PaymentUtil.buildSdkUrl("https://%s.sdkhost.example/socialite/bind")}, headers, params,
                HttpUtil.HttpMethod.POST, new BindAccountCallback(this, activity, loginHook, accountInfo));
    }

    /**
     * Starts a sign-in of the requested kind. Only the Guest case uses silentLogin. None replays
     * the kind recorded under last_acct_type.
     */
    public void login(final Activity activity, final AccountInfo.LoginType loginType, final boolean silentLogin) {
        switch (loginType) {
            // Normal opens the account login screen rather than logging in with stored
            // credentials.
            case Normal: {
                ActivityUtil.start(activity, Login2Activity.class);
                break;
            }
            case Google: {
                GoogleSignInHelper.getInstance().signIn(activity, false);
                 break;
            }
            case Facebook: {
                FacebookHelper.getInstance().login(activity, false);
                break;
            }
            case Twitter: {
                TwitterDelegate.getInstance().login(activity, 0);
                break;
            }
            case Guest: {
                LoginHelper.INSTANCE.loginGuest(activity, silentLogin);
                break;
            }
            case None: {
                // The values recognised are account, guest, google, facebook and twitter. A value
                // of none, null or anything else opens Login2Activity.
                String type = PaymentUtil.getEncryptedPref("com.privirix.qcabroadsdk.LoginCache", "last_acct_type");
                Log.e("silentLogin"," type:"+type);
                if(type == null || type.equals("none")) {
                    ActivityUtil.start(activity, Login2Activity.class);
                }
                else if(type.equals("account")){
                    // An account record replays the saved name and password as a Normal credential
                    // login.
                    String acc = PaymentUtil.getEncryptedPref("com.privirix.qcabroadsdk.LoginCache", "last_acct");
                    String pwd = PaymentUtil.getEncryptedPref("com.privirix.qcabroadsdk.LoginCache", "last_password");
                    AccountInfo info = new AccountInfo();
                    info.type = AccountInfo.LoginType.Normal;
                    info.name = acc;
                    info.credential = pwd;
                    LoginHelper.INSTANCE.loginWithCredentials(activity, info, false);
                }
                else if(type.equals("guest")){
                    // A replayed guest login is passed false for silent, whatever silentLogin
                    // holds.
                    LoginHelper.INSTANCE.loginGuest(activity, false);
                }
                else if(type.equals("google")){
                    GoogleSignInHelper.getInstance().signIn(activity, false);
                }
                else if(type.equals("facebook")){
                    FacebookHelper.getInstance().login(activity, false);
                }
                else if(type.equals("twitter")){
                    TwitterDelegate.getInstance().login(activity, 0);
                }
                else {
                    ActivityUtil.start(activity, Login2Activity.class);
                }
                break;
            }
            // Reached only for enum values that have no case above.
            default: {
                Log.e("QCLogin", "Unrecognized login type");
                break;
            }
        }
    }

    /**
     * Ends the session for the current login type, records none as the last type, and logs out of
     * service chat. After that, login(None) opens the login screen. Only Normal and Guest clear
     * currentAccount directly here; the social branches call the provider helpers instead.
     */
    public void logout() {
        switch (getLoginType()) {
            case Normal:
            case Guest:
                INSTANCE.clearCurrentAccount();
                break;

            case Google:
                // Clears the cached Games account and client along with the Google sign-out.
                GoogleGamesHelper gamesHelper = GoogleGamesHelper.instance;
                gamesHelper.account = null;
                gamesHelper.gamesClient = null;
                GoogleSignInHelper.getInstance().signOut(false);
                break;

            case Facebook:
                FacebookHelper.getInstance().logout(false);
                break;

            case Twitter:
                TwitterDelegate.getInstance().logout(0);
                break;
        }

        // This write sits after the switch, so it happens for every login type, including None.
        PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.LoginCache", "last_acct_type", "none");
        ServiceChatDelegate.getInstance().logout();
    }

    /**
     * Signs out of the provider SDK that matches accountInfo.type. It leaves currentAccount
     * untouched, and it does nothing for Normal, Guest or None.
     */
    public static void signOutSocialAccount(AccountInfo accountInfo) {
        if (accountInfo.type.equals(AccountInfo.LoginType.Google)) {
            GoogleSignInHelper.getInstance().signOut(false);
        } else if (accountInfo.type.equals(AccountInfo.LoginType.Facebook)) {
            FacebookHelper.getInstance().logout(false);
        } else if (accountInfo.type.equals(AccountInfo.LoginType.Twitter)) {
            TwitterDelegate.getInstance().logout(0);
        }
    }

    /**
     * Registers new credentials together with the verification code, and hands the reply to
     * RegisterCallback along with the event below. No Authorization header is sent with this
     * request.
     */
    public void registerAccount(final Activity activity, final int mode, String authCode, final AccountInfo accountInfo) {
        LoginHelper.LoginEvent loginEvent = new LoginHelper.LoginEvent() {
            @Override
            public void onResult(String account, String password) {
                // The event uses accountInfo's name and credential, not the account and password
                // passed to onResult. With bindPending set, the new credentials are bound straight
                // to the signed-in account, using the same mode.
                if(accountInfo.bindPending){
                    bindAccount(activity, mode, accountInfo.name, accountInfo.credential);
                }
                else {
                    // Without a pending bind, a RegisterActivity returns the credentials to its
                    // caller, and any other screen shows a success box.
                    if (activity instanceof RegisterActivity) {
                        ((RegisterActivity) activity).finishWithResult(accountInfo.name, accountInfo.credential);
                    } else {
                        ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_msg_register_success), ActivityUtil.DialogAction.AllComplete);
                    }
                }
            }
        };

        LoginHelper loginManager = LoginHelper.INSTANCE;
        String name = accountInfo.name;
        String password = accountInfo.credential;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", AppLanguageUtils.getCurAppLanguage());
        HashMap<String, Object> params = new HashMap<>();
        params.put("account", name);
        params.put("password", password);
        params.put("code", authCode);
        ApiClient apiClient = new ApiClient();
        apiClient.sendRequest(new String[]{PaymentUtil.buildSdkUrl("https://%s.sdkhost.example/register")}, headers, params, HttpUtil.HttpMethod.POST,new RegisterCallback(loginManager, loginEvent, name, password));
    }

    /**
     * Binds a name and password to the signed-in guest or social account. On success, the server's
     * account replaces currentAccount, a mode-dependent message is shown, user info is refreshed,
     * and then the registered callbacks hear onBindAccountSuccess.
     */
    public void bindAccount(final Activity activity, final int mode, String name, String password) {

        // Binding is refused with a toast for a Normal login and for no login. The two checks read
        // the login type separately, each under its own lock.
        if (getLoginType() == AccountInfo.LoginType.Normal) {
            ActivityUtil.showToast(ActivityUtil.getLocalizedString(R.string.qc_bind_account_err));
            return;
        }
        if (getLoginType() == AccountInfo.LoginType.None) {
            ActivityUtil.showToast(ActivityUtil.getLocalizedString(R.string.qc_msg_need_login));
            return;
        }

        final AccountInfo newAccount = new AccountInfo();
        newAccount.name = name;
        newAccount.credential = password; // also password
        LoginHelper loginManager = LoginHelper.INSTANCE;
        AccountInfo oldAccount = currentAccount;

        LoginHelper.LoginHook loginHook = new LoginHelper.LoginHook() {
            @Override
            public void onLoginSuccess(final AccountInfo result) {
                ActivityUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // The result is installed with bindPending cleared, under the same lock
                        // the getters use.
                        result.bindPending = false;
                        synchronized (AccountManager.this) {
                            currentAccount = result;
                        }

                        String msg;
                        // openBindAccount passes mode 3 when it opens RegisterActivity. Mode 3
                        // selects the email text here, and any other mode selects the generic bind
                        // text.
                        if (mode == 3) {
                            msg = ActivityUtil.getLocalizedString(R.string.qc_msg_bind_email_success);
                        } else {
                            msg = ActivityUtil.getLocalizedString(R.string.qc_msg_bind_user_info_success);
                        }
                        ActivityUtil.openMsgBox(msg, ActivityUtil.DialogAction.AllComplete, true);

                        queryAccountInfo(activity, new Runnable() {
                            @Override
                            public void run() {
                                ActivityUtil.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        JSONObject accountJson = accountToJson(currentAccount);
                                        // Every non-null entry in CallbackRegistry.callbacks
                                        // receives the same JSON object, built once from the
                                        // refreshed currentAccount. A null or empty list is
                                        // skipped.
                                        List<QCSDKCallback> callbacks = CallbackRegistry.callbacks;
                                        if (callbacks != null && callbacks.size() != 0) {
                                            for (QCSDKCallback callback : CallbackRegistry.callbacks) {
                                                if (callback != null) {
                                                    callback.onBindAccountSuccess(accountJson);
                                                }
                                            }
                                        }
                                        // The main callback from getCallback is notified as well,
                                        // with its own freshly built JSON.
                                        CallbackRegistry.getCallback().onBindAccountSuccess(accountToJson(currentAccount));
                                    }
                                });
                            }
                        },false,false);
                    }
                });
            }

            // A failed bind triggers nothing from this hook.
            @Override
            public void onLoginFailed() {
            }
        };

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", AppLanguageUtils.getCurAppLanguage());
        headers.put("Authorization", "Bearer " + oldAccount.accessToken);
        HashMap<String, Object> params = new HashMap<>();
        params.put("account", newAccount.name);
        params.put("password", newAccount.credential);
        params.put("game_id",ActivityUtil.getQcGameID());

        ApiClient apiClient = new ApiClient();
        apiClient.sendRequest(new String[]{PaymentUtil.buildSdkUrl("https://%s.sdkhost.example/user/bind")}, headers, params, HttpUtil.HttpMethod.POST,
                new LoginResponseHandler(loginManager, newAccount, loginHook));

    }

    /**
     * Opens the screen suited to the current account for adding credentials or an email. When an
     * email is already on record, a dialog showing it appears instead of any screen.
     */
    public void openBindAccount(Activity activity) {
        if (getLoginType() == AccountInfo.LoginType.None) {
            ActivityUtil.showToast(ActivityUtil.getLocalizedString(R.string.qc_msg_need_login));
            return;
        }

        Intent intent;
        if (getLoginType() == AccountInfo.LoginType.Normal) {
            String email = INSTANCE.getEmail();
            // A Normal account that has an email only sees that email. Without one, it goes to
            // BindEmailActivity.
            if (!TextUtils.isEmpty(email)) {
                String msgEmail = ActivityUtil.getLocalizedString(R.string.qc_account_info_email2) + email ;
                CustomAlertDialog dialog = CustomAlertDialog.createSimple(activity,null,msgEmail);
                dialog.show();
                return;
            }
            ActivityUtil.start(activity, BindEmailActivity.class);
            return;
        }
        // Accounts already bound to PriviRix credentials go to BindAccountActivity (mode 0) unless
        // they already have an email. Unbound accounts register new credentials (mode 3).
        if (INSTANCE.isPriviRixBound()) {
            String email = INSTANCE.getEmail();
            if (!TextUtils.isEmpty(email)) {
                String msgEmail = ActivityUtil.getLocalizedString(R.string.qc_account_info_email2) + email ;
                CustomAlertDialog dialog = CustomAlertDialog.createSimple(activity,null,msgEmail);
                dialog.show();
                return;
            }
            intent = new Intent(activity, BindAccountActivity.class);
            intent.putExtra("mode", 0);
        } else {
            intent = new Intent(activity, RegisterActivity.class);
            intent.putExtra("mode", 3);
        }
        ActivityUtil.start(activity, intent);
    }

    /**
     * Fetches the user profile with the current access token, writes it into currentAccount, and
     * then runs onSuccess from the response callback. fromLogin decides whether failures also fire
     * onLoginFail. When fromLogin and isGuest are both set, every message is replaced by the guest
     * login error. Failures clear SdkConfig.ready, and nothing here sets it true.
     */
    public final void queryAccountInfo(final Activity activity, final Runnable onSuccess, final boolean fromLogin, final boolean isGuest) {

        // Without a token there is nothing to query. onSuccess never runs and no error is shown,
        // only a log line.
        if (getAccessToken() == null) {
            Log.w("QcAcct","Query account before login, ignore");
            SdkConfig.ready = false;
            return;
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", AppLanguageUtils.getCurAppLanguage());
        headers.put("Authorization", "Bearer " + getAccessToken());
        ApiClient apiClient = new ApiClient();
        apiClient.sendRequest(new String[]{PaymentUtil.buildSdkUrl("https://%s.sdkhost.example/user/info")}, headers, null,
                HttpUtil.HttpMethod.GET, new HttpUtil.ResponseCallback() {
            @Override
            public void onError(int errorCode, String errorMessage, Exception e) {
                SdkConfig.ready = false;
                // Follows the same timeout rule as loginWithSocial: a timeout exception with code
                // 200 or 408 is reported on the UI thread.
                if (errorCode == 200 || errorCode == 408) {
                    if (e instanceof TimeoutException
                            || e instanceof SocketTimeoutException) {
                        ActivityUtil.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // On timeout, guest logins pass false as showLoginError's last
                                // argument, while the other guest failures below pass true.
                                if(fromLogin && isGuest){
                                    String msg = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
                                    LoginHelper.INSTANCE.showLoginError(activity, msg, false);
                                }
                                else {
                                    ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_connection_timeout));
                                    if(fromLogin) {
                                        CallbackRegistry.getCallback().onLoginFail();
                                    }
                                }
                            }
                        });
                        return;
                    }
                }

                // Non-timeout failures of a guest login show only the guest error, with no code or
                // reason text.
                if(fromLogin && isGuest){
                    String msg = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
                    LoginHelper.INSTANCE.showLoginError(activity, msg, true);
                    return;
                }

                // Uses the same code and reason-text rules as loginWithSocial, with the user-info
                // failure text as the prefix.
                String errMsg = ActivityUtil.getLocalizedString(R.string.qc_err_query_user_info_failed)
                        + "(" + errorCode + ")";
                if ((errorCode == 0 || errorCode == -1)
                        && !TextUtils.isEmpty(errorMessage)) {
                    if (errorMessage.contains("SSL")) {
                        errMsg = ActivityUtil.getLocalizedString(R.string.qc_err_query_user_info_failed) + "("
                                + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_ssl_fail) + ")";
                    } else if (errorMessage.contains("host") || errorMessage.contains("hostname")) {
                        errMsg = ActivityUtil.getLocalizedString(R.string.qc_err_query_user_info_failed) + "("
                                + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_host_lookup) + ")";
                    } else {
                        errMsg = ActivityUtil.getLocalizedString(R.string.qc_err_query_user_info_failed) + "("
                                + ActivityUtil.getLocalizedString(R.string.qc_err_giab_network_down) + ")";
                    }
                }

                ActivityUtil.openMsgBox(errMsg);
                // Queries not made for a login, such as the refreshes after a bind, stop at the
                // message box.
                if(fromLogin) {
                    CallbackRegistry.getCallback().onLoginFail();
                }
            }

            @Override
            public void onSuccess(String msg) {
                Log.i("queryAccountInfo", "onSuccess: "+msg);
                // Each failure branch below follows the same order. It clears ready, then shows
                // the guest error if fromLogin and isGuest are set; otherwise it shows a message
                // box and, when fromLogin is set, fires onLoginFail.
                if (null == msg) {
                    SdkConfig.ready = false;
                    if(fromLogin && isGuest){
                        String guestError = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
                        LoginHelper.INSTANCE.showLoginError(activity, guestError, true);
                        return;
                    }
                    ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_query_user_info_failed));
                    if(fromLogin) {
                        CallbackRegistry.getCallback().onLoginFail();
                    }
                    return;
                }
                try {
                    JSONObject jObject = new JSONObject(msg);
                    // A missing status throws into the catch. A false status shows the server
                    // message, unless this is a guest login.
                    boolean success = jObject.getBoolean("status");
                    if (!success) {
                        SdkConfig.ready = false;
                        if(fromLogin && isGuest){
                            String message = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
                            LoginHelper.INSTANCE.showLoginError(activity, message, true);
                            return;
                        }
                        ActivityUtil.openMsgBox(jObject.getString("message"));
                        if(fromLogin) {
                            CallbackRegistry.getCallback().onLoginFail();
                        }
                        return;
                    }
                    JSONObject data = jObject.optJSONObject("data");
                    if (data == null) {
                        SdkConfig.ready = false;
                        if(fromLogin && isGuest){
                            String guestError = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
                            LoginHelper.INSTANCE.showLoginError(activity, guestError, true);
                            return;
                        }
                        ActivityUtil.openMsgBox("Account data is null");
                        if(fromLogin) {
                            CallbackRegistry.getCallback().onLoginFail();
                        }
                        return;
                    }
                    // Optional fields default to empty strings or false, so a reply missing them
                    // clears the earlier values. type is required, and its absence throws into the
                    // catch.
                    final String email = data.optString("email", "");
                    final String phone = data.optString("phone", "");

                    String accountTypeStr = data.getString("type");
                    String loginTypeStr = data.optString("login_type");

                    String userId = data.optString("user_id","");
                    String googleName = data.optString("google_name","");
                    String facebookName = data.optString("facebook_name","");
                    String twitterName = data.optString("twitter_name","");

                    final boolean bindPriviRix = data.optBoolean("privirix", false);
                    final boolean bindGoogle = data.optBoolean("google", false);
                    final boolean bindFacebook = data.optBoolean("facebook", false);
                    final boolean bindTwitter = data.optBoolean("twitter", false);

                    // When login_type parses to None, the previously stored loginType is kept,
                    // whereas type is overwritten on every successful reply.
                    AccountInfo.LoginType accountType = AccountInfo.parseLoginType(accountTypeStr);
                    AccountInfo.LoginType loginType = AccountInfo.parseLoginType(loginTypeStr);
                    // Fields are set on the existing currentAccount object rather than on a new
                    // one. Any other holder of that same AccountInfo, such as the object
                    // verifyGameToken just installed, therefore sees the update.
                    synchronized (AccountManager.this) {
                        currentAccount.userId = userId;
                        currentAccount.type = accountType;
                        if (loginType != AccountInfo.LoginType.None) {
                            currentAccount.loginType = loginType;
                        }
                        currentAccount.email = email;
                        currentAccount.phone = phone;
                        currentAccount.priviRixBound = bindPriviRix;
                        currentAccount.googleBound = bindGoogle;
                        currentAccount.facebookBound = bindFacebook;
                        currentAccount.twitterBound = bindTwitter;
                        currentAccount.googleName = googleName;
                        currentAccount.facebookName = facebookName;
                        currentAccount.twitterName = twitterName;
                    }

                    // onSuccess runs only after the fields have been written under the lock.
                    if (null != onSuccess) {
                        onSuccess.run();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SdkConfig.ready = false;
                    if(fromLogin && isGuest){
                        String guestError = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
                        LoginHelper.INSTANCE.showLoginError(activity, guestError, true);
                        return;
                    }
                    ActivityUtil.openMsgBox(e.getLocalizedMessage());
                    if(fromLogin) {
                        CallbackRegistry.getCallback().onLoginFail();
                    }
                }
            }
        });
    }

    /**
     * Converts an account into the JSON reported to game callbacks, with name, token, type,
     * login_type and expire_time. It returns null if building the JSON throws. org.json's put
     * removes a key whose value is null, so a null name or token leaves that key out.
     */
    public final JSONObject accountToJson(AccountInfo accountInfo) {
        try {
            JSONObject jo = new JSONObject();
            String type = "None";
            String login_type = "None";
            synchronized (this) {
                switch (accountInfo.type) {
                    case Normal:
                        type = "PriviRix";
                        break;
                    case Guest:
                        type = "Guest";
                        break;
                    case Google:
                        type = "Google";
                        break;
                    case Facebook:
                        type = "Facebook";
                        break;
                    case Twitter:
                        type = "Twitter";
                        break;
                }

                switch (accountInfo.loginType) {
                    case Normal:
                        login_type = "PriviRix";
                        break;
                    case Guest:
                        login_type = "Guest";
                        break;
                    case Google:
                        login_type = "Google";
                        // A social loginType overrides the account type. For example, type Guest
                        // with loginType Google gives "type":"Google" and "login_type":"Google".
                        // Any value not matched here is reported as "None", and Normal is reported
                        // as "PriviRix".
                        type = "Google";
                        break;
                    case Facebook:
                        login_type = "Facebook";
                        type = "Facebook";
                        break;
                    case Twitter:
                        login_type = "Twitter";
                        type = "Twitter";
                        break;
                }
                jo.put("name", accountInfo.name);
                jo.put("token", accountInfo.token);
                jo.put("type", type);
                jo.put("login_type", login_type);
                jo.put("expire_time", accountInfo.expireTime);
                return jo;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Exchanges the access token for a game token for this game. On success it fills accountInfo's
     * token, loginType and loggedIn, installs it as currentAccount, and runs queryAccountInfo as a
     * login query with PostLoginTask. The login therefore completes only after user info arrives.
     * isGuest sends failures to the guest login error instead of to message boxes and onLoginFail.
     */
    public void verifyGameToken(final Activity activity, final AccountInfo accountInfo, final boolean isGuest) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", AppLanguageUtils.getCurAppLanguage());
        headers.put("Authorization", "Bearer "+accountInfo.accessToken);
        HashMap<String, Object> params = new HashMap<>();

        params.put("game_id", ActivityUtil.getQcGameID());
        ApiClient apiClient = new ApiClient();
        apiClient.sendRequest(new String[]{PaymentUtil.buildSdkUrl("https://%s.sdkhost.example/game-token")}, headers, params,
                HttpUtil.HttpMethod.POST, new HttpUtil.ResponseCallback() {
                    @Override
                    public void onError(int errorCode, String errorMessage, Exception e) {
                        // Every transport failure clears ready before the error to show is chosen.
                        SdkConfig.ready = false;
                        if (errorCode == 200 || errorCode == 408) {
                           if (e instanceof TimeoutException
                                    || e instanceof SocketTimeoutException) {
                                ActivityUtil.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if(isGuest){
                                            String msg = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
                                            LoginHelper.INSTANCE.showLoginError(activity, msg, false);
                                        }
                                        else{
                                            ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_connection_timeout));
                                            CallbackRegistry.getCallback().onLoginFail();
                                        }
                                    }
                                });
                                return;
                           }
                        }

                       if(isGuest){
                           String msg = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
                           LoginHelper.INSTANCE.showLoginError(activity, msg, true);
                           return;
                       }

                       // Uses the same code and reason-text rules as loginWithSocial, with the
                       // token-fetch failure text as the prefix.
                       String errMsg = ActivityUtil.getLocalizedString(R.string.qc_err_fetch_token_failed)
                                + "(" + errorCode + ")";
                        if ((errorCode == 0 || errorCode == -1)
                                && !TextUtils.isEmpty(errorMessage)) {
                            if (errorMessage.contains("SSL")) {
                               errMsg = ActivityUtil.getLocalizedString(R.string.qc_err_fetch_token_failed) + "("
                                        + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_ssl_fail) + ")";
                            } else if (errorMessage.contains("host") || errorMessage.contains("hostname")) {
                               errMsg = ActivityUtil.getLocalizedString(R.string.qc_err_fetch_token_failed) + "("
                                        + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_host_lookup) + ")";
                            } else {
                               errMsg = ActivityUtil.getLocalizedString(R.string.qc_err_fetch_token_failed) + "("
                                        + ActivityUtil.getLocalizedString(R.string.qc_err_giab_network_down) + ")";
                            }
                        }

                       ActivityUtil.openMsgBox(errMsg);
                       CallbackRegistry.getCallback().onLoginFail();
                    }

                    @Override
                    public void onSuccess(String msg) {
                        Log.e("sdkhost.example/game-token", " onSuccess");
                        JSONObject jObject = null;
                        // A null body ends the login with the token-fetch error, or with the guest
                        // error for guests.
                        if (null == msg) {
                            SdkConfig.ready = false;

                            if(isGuest){
                                String guestError = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
                                 LoginHelper.INSTANCE.showLoginError(activity, guestError, true);
                                return;
                            }
                           ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_fetch_token_failed));
                            CallbackRegistry.getCallback().onLoginFail();
                            return;
                        }
                        try {
                            jObject = new JSONObject(msg);
                            // optInt gives 0 when code is absent, so only an explicit 423 reaches
                            // the repay dialog.
                            boolean success = jObject.getBoolean("status");
                            int code = jObject.optInt("code");
                            final Activity mainActivity = activity;
                            if (!success) {
                                SdkConfig.ready = false;
                                // Code 423 needs a title (falling back to a repay title string), a
                                // message and data; a missing message or data throws into the
                                // catch. This branch shows a dialog and fires no onLoginFail, for
                                // guests and non-guests alike.
                                if (423 == code) {
                                    final String title = jObject.optString("title", activity.getString(R.string.qc_btn_repay_title));
                                    final String message = jObject.getString("message");
                                    final JSONObject data = jObject.getJSONObject("data");

                                    ActivityUtil.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // For non-guests, the dialog of a QCBaseActivity is
                                            // dismissed first. It uses the current activity when
                                            // that is a QCBaseActivity, and otherwise the activity
                                            // passed in.
                                            if(!isGuest){
                                                Activity rootActivity = ActivityUtil.getCurrentActivity();
                                                if(rootActivity instanceof QCBaseActivity) {
                                                    ((QCBaseActivity) rootActivity).dismissDialog();
                                                }
                                                else {
                                                    rootActivity = activity;
                                                    if(rootActivity instanceof QCBaseActivity) {
                                                        ((QCBaseActivity) rootActivity).dismissDialog();
                                                    }
                                                }
                                            }
                                            // The dialog is built on the activity passed in, not
                                            // on the current activity checked above.
                                            CustomAlertDialog dialog = CustomAlertDialog
                                                    .createSimple(mainActivity, title, message)
                                                    .setConfirmButton(mainActivity.getString(R.string.qc_btn_repay), new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The confirm button opens data's url in a web view.
                                                            // A missing url throws JSONException, which is
                                                            // caught and only logged.
                                                            if(null != data){
                                                                try {
                                                                    String url = data.getString("url");
                                                                    ActivityUtil.openWebView(url,  mainActivity.getString(R.string.qc_btn_repay), mainActivity);
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }catch (Exception e) {
                                                                  e.printStackTrace();
                                                               }
                                                            }
                                                            else {
                                                                Log.e(" 423 err code：", "data null");
                                                            }
                                                        }
                                                    })
                                                    .setCancelButton(mainActivity.getString(R.string.qc_btn_chart_service), new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The cancel button opens the first support channel
                                                            // whose SdkConfig switch is on, in the order checked
                                                            // here. The worksheet option also needs a non-empty
                                                            // worksheetUrl. When no channel applies, only a log
                                                            // line is written.
                                                            if(SdkConfig.aihelpSwitch) {
                                                                 QCPlatform.getInstance().openServiceChat("aihelp");
                                                                 return;
                                                             }
                                                            else if(SdkConfig.qiyuSwitch){
                                                                QCPlatform.getInstance().openServiceChat("qiyu");
                                                                return;
                                                            }
                                                            else if (SdkConfig.worksheetSwitch) {
                                                                String url = SdkConfig.worksheetUrl;
                                                                if(!TextUtils.isEmpty(url)) {
                                                                    ActivityUtil.openWebView(url, mainActivity.getString(R.string.qc_sub_bind_chart_service), mainActivity);
                                                                    return;
                                                                }
                                                            }

                                                            Log.e(" 423 err code：", "no chart service");
                                                        }
                                                    });
                                                    dialog.show();
                                        }
                                    });
                                }
                               else {
                                    // Other refusal codes give the guest error, or the server
                                    // message together with onLoginFail.
                                    if(isGuest){
                                        String guestError = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
                                        LoginHelper.INSTANCE.showLoginError(activity, guestError, true);
                                        return;
                                    }
                                   ActivityUtil.openMsgBox(jObject.getString("message"));
                                    CallbackRegistry.getCallback().onLoginFail();
                                }
                                return;
                            }
                            // A success reply without data fails the login and signs the provider
                            // SDK out. signOutSocialAccount does nothing for non-social types.
                            JSONObject data = jObject.optJSONObject("data");
                            if (data == null) {
                                SdkConfig.ready = false;
                                if(isGuest){
                                    String guestError = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
                                    LoginHelper.INSTANCE.showLoginError(activity, guestError, true);
                                } else {
                                    CallbackRegistry.getCallback().onLoginFail();
                                }
                                signOutSocialAccount(accountInfo);
                                return;
                            }
                            // The game token is required. loginType changes only when the reply
                            // names a type that parses to something other than None.
                            accountInfo.token = data.getString("token");
                            String loginTypeStr = data.optString("login_type", "");
                            AccountInfo.LoginType type = AccountInfo.parseLoginType(loginTypeStr);
                            if (type != AccountInfo.LoginType.None) {
                                accountInfo.loginType = type;
                            }
                            accountInfo.loggedIn = true;
                            AccountManager accountManager = AccountManager.this;
                            // From here on, currentAccount is the same object as accountInfo.
                            // queryAccountInfo's field updates therefore land on the object
                            // PostLoginTask holds, as long as nothing replaces currentAccount
                            // before the reply.
                            synchronized (accountManager) {
                                accountManager.currentAccount = accountInfo;
                            }
                            // fromLogin is true, so a failed user-info query reports onLoginFail
                            // or the guest error, just as a failed token exchange does.
                            accountManager.queryAccountInfo(activity, new PostLoginTask(accountManager, accountInfo),true, isGuest);
                        } catch(JSONException e){
                            e.printStackTrace();
                            SdkConfig.ready = false;
                            if(isGuest){
                                String guestError = ActivityUtil.getLocalizedString(R.string.qc_guest_Login_error);
                                LoginHelper.INSTANCE.showLoginError(activity, guestError, true);
                                return;
                            }
                            // Non-guest parse failures show the exception message after a fixed
                            // prefix and fire onLoginFail.
                            ActivityUtil.openMsgBox("verify login account err: " + e.getMessage());
                            CallbackRegistry.getCallback().onLoginFail();
                        }
                    }
                });
    }

}
