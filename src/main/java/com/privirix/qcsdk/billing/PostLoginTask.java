/*
 * Finishes a login on the UI thread. run only wraps the work in an inner Runnable and hands it to
 * ActivityUtil.runOnUIThread. That work first records the remembered account in
 * manager.cachedAccounts and writes the last account type, name and password into an encrypted
 * preference store. It then closes activities, gives user details to the service chat delegate
 * while someone is logged in, and sets up Google Play Games clients when a valid Google sign-in
 * with the games scope exists. Last, it reports success through CallbackRegistry's callback. The
 * login type is read from manager.currentAccount under the manager's lock.
 */
package com.privirix.qcsdk.billing;

import android.content.Context;
import android.util.Log;

import com.draledor.util.CAndroidUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.privirix.qcsdk.abroad.delegate.ServiceChatDelegate;
import com.privirix.qcsdk.util.ActivityUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PostLoginTask implements Runnable {
    public final AccountManager manager;
    public final AccountInfo account;

    public PostLoginTask(AccountManager manager, AccountInfo account) {
        this.manager = manager;
        this.account = account;
    }

    @Override
    public void run() {

        Runnable r = new Runnable() {

            @Override
            public void run() {
                SdkConfig.ready = false;

                // 寫入 Normal 帳號的暫存
                if (account.loginType == AccountInfo.LoginType.Normal && account.rememberAccount) {
                    String accountName = account.name;
                    String password = "";

                    // The password stays an empty string unless saving it was requested, so a
                    // remembered account may be cached with its name alone.
                    if (account.savePassword) {
                        password = account.credential;
                    }

                    AccountManager.CachedAccount cached = manager.new CachedAccount(accountName, password);

                    // Removing an equal entry (by CachedAccount's equals) before adding this one
                    // moves a repeat login to the end instead of storing it twice.
                    manager.cachedAccounts.remove(cached);
                    manager.cachedAccounts.add(cached);
                }

                String acctType = "none";
                String acct = "";
                String password = "";
                // 未知的類型不寫入密碼
                boolean savePassword = true;
                AccountInfo.LoginType accountType;

                // Only the type is read under the manager's lock; the later reads of name,
                // credential, userId and token are not.
                synchronized (manager) {
                    accountType = manager.currentAccount.type;
                }

                // 寫入登入快取
                switch (accountType) {
                    // For None, Guest, Google, Facebook and Twitter, last_acct and last_password
                    // are fresh random strings of 8 and 16 characters drawn from the given
                    // alphabet, not the real identity; only the type label carries meaning.
                    case None:
                        acctType = "none";
                        acct = CryptoUtil.randomString(8, "123abcd4567efghijkl890mnopqrABCDEFGH+=-/@IJKLMNOPQRstuvSTUVWXYZwxyz");
                        password = CryptoUtil.randomString(16, "123abcd4567efghijkl890mnopqrABCDEFGH+=-/@IJKLMNOPQRstuvSTUVWXYZwxyz");

                        PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.LoginCache",
                                "last_acct_type", acctType);
                        PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.LoginCache",
                                "last_acct", acct);
                        break;
                    // Normal is the only case that stores the real account name and credential,
                    // under the type label "account".
                    case Normal:
                        PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.LoginCache",
                                "last_acct_type", "account");

                        PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.LoginCache",
                                "last_acct", manager.currentAccount.name);

                        password = manager.currentAccount.credential;
                        break;
                    case Guest:
                        acctType = "guest";
                        acct = CryptoUtil.randomString(8, "123abcd4567efghijkl890mnopqrABCDEFGH+=-/@IJKLMNOPQRstuvSTUVWXYZwxyz");
                        password = CryptoUtil.randomString(16, "123abcd4567efghijkl890mnopqrABCDEFGH+=-/@IJKLMNOPQRstuvSTUVWXYZwxyz");

                        PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.LoginCache",
                                "last_acct_type", acctType);
                        PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.LoginCache",
                                "last_acct", acct);
                        break;
                    case Google:
                        acctType = "google";
                        acct = CryptoUtil.randomString(8, "123abcd4567efghijkl890mnopqrABCDEFGH+=-/@IJKLMNOPQRstuvSTUVWXYZwxyz");
                        password = CryptoUtil.randomString(16, "123abcd4567efghijkl890mnopqrABCDEFGH+=-/@IJKLMNOPQRstuvSTUVWXYZwxyz");

                        PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.LoginCache",
                                "last_acct_type", acctType);
                        PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.LoginCache",
                                "last_acct", acct);
                        break;
                    case Facebook:
                        acctType = "facebook";
                        acct = CryptoUtil.randomString(8, "123abcd4567efghijkl890mnopqrABCDEFGH+=-/@IJKLMNOPQRstuvSTUVWXYZwxyz");
                        password = CryptoUtil.randomString(16, "123abcd4567efghijkl890mnopqrABCDEFGH+=-/@IJKLMNOPQRstuvSTUVWXYZwxyz");

                        PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.LoginCache",
                                "last_acct_type", acctType);
                        PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.LoginCache",
                                "last_acct", acct);
                        break;
                    case Twitter:
                        acctType = "twitter";
                        acct = CryptoUtil.randomString(8, "123abcd4567efghijkl890mnopqrABCDEFGH+=-/@IJKLMNOPQRstuvSTUVWXYZwxyz");
                        password = CryptoUtil.randomString(16, "123abcd4567efghijkl890mnopqrABCDEFGH+=-/@IJKLMNOPQRstuvSTUVWXYZwxyz");

                        PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.LoginCache",
                                "last_acct_type", acctType);
                        PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.LoginCache",
                                "last_acct", acct);
                        break;
                    // Any other type writes no type or name, and savePassword=false also skips the
                    // password, so earlier cached values stay in place.
                    default:
                        savePassword = false;
                        break;
                }

                if (savePassword) {
                    PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.LoginCache",
                            "last_password", password);
                }

                ActivityUtil.finishAll();

                // Skipped when the login type is None. Both catches only print the stack trace, so
                // a failure here just leaves setUserInfo uncalled and the flow goes on.
                if (AccountManager.INSTANCE.getLoginType() != AccountInfo.LoginType.None) {
                    try {
                        JSONObject data = new JSONObject();

                        // isGuest is sent as the string YES or NO, not as a boolean.
                        data.put("isGuest", AccountManager.INSTANCE.getLoginType() == AccountInfo.LoginType.Guest ? "YES" : "NO");
                        data.put("SDKVer", "3.5.6");
                        data.put("AppVer", CAndroidUtil.GetVersionName());
                        data.put("userId", manager.currentAccount.userId);
                        data.put("token", manager.currentAccount.token);
                        data.put("gemeId", ActivityUtil.getQcGameID());

                        ServiceChatDelegate.getInstance().setUserInfo(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                GoogleGamesHelper googleGamesHelper = GoogleGamesHelper.instance;
                GoogleSignInHelper.getInstance();
                // The outer check needs an account that is present and not expired; the inner
                // check then requires the games-lite scope before it creates any client.
                GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(ActivityUtil.getAppContext());
                if (lastAccount != null && !lastAccount.isExpired()) {
                    Log.d("GGame", "init achievement client");
                    Context appContext = ActivityUtil.getAppContext();
                    GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(appContext);
                    if (!GoogleSignIn.hasPermissions(signedInAccount, Games.SCOPE_GAMES_LITE)) {
                        Log.w("GGame", "Game Permission not granted");
                    } else {
                        googleGamesHelper.achievementsClient = Games.getAchievementsClient(appContext, signedInAccount);
                        googleGamesHelper.leaderboardsClient = Games.getLeaderboardsClient(appContext, signedInAccount);
                        googleGamesHelper.gamesClient = Games.getGamesClient(appContext, signedInAccount);
                        // The account-name query is asynchronous, so AccountNameListener gets the
                        // result later, together with the helper.
                        googleGamesHelper.gamesClient.getCurrentAccountName()
                                .addOnSuccessListener(new AccountNameListener(googleGamesHelper));
                    }
                }

                // Fired last, after the caches and Games clients are set; if no callback was
                // registered, it lands on the no-op stub.
                CallbackRegistry.getCallback().onLoginSuccess(manager.accountToJson(manager.currentAccount));

            }
        };

        // run itself does nothing but pass r to ActivityUtil.runOnUIThread, so every step above
        // runs inside r.
        ActivityUtil.runOnUIThread(r);
    }
}
