/*
 * Wraps the Twitter SDK for login, account binding, logout and sharing a tweet with an image.
 * login reuses an active session with an unexpired token, or runs authorize on a lazily created
 * TwitterAuthClient whose result must come back through onActivityResult. handleSession then
 * builds an AccountInfo: mode 0 logs in through AccountManager, mode 1 binds it, and any other
 * mode resumes a share. shareTweet without a session stores the image and text and calls login
 * with mode 2, so the tweet is composed after authorization. The activity field set by login is
 * the one later used for binding and sharing.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.util.ActivityUtil;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

public class TwitterDelegate {
    public static TwitterDelegate instance = null;

    /**
     * Overwritten on every login call, so binding and sharing use the activity of the latest
     * login.
     */
    public Activity activity;
    public TwitterAuthClient authClient;
    /**
     * A share requested before a session existed is kept in these two fields until handleSession
     * runs with a mode other than 0 or 1.
     */
    public Uri pendingImage;
    public String pendingText;

    public static TwitterDelegate getInstance() {
        if (instance == null) {
            synchronized (TwitterDelegate.class) {
                if (instance == null) {
                    instance = new TwitterDelegate();
                }
            }
        }

        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 140 is the Twitter auth request code
        if (requestCode == 140) {
            // The same cached client that started authorize must receive the result for its
            // callback to fire.
            getAuthClient().onActivityResult(requestCode, resultCode, data);
        }
    }

    // mode: 0 = login, 1 = bind, otherwise share after authorizing
    public void login(final Activity activity, final int mode) {
        this.activity = activity;
        TwitterCore twitterCore = TwitterCore.getInstance();
        TwitterSession session = twitterCore.getSessionManager().getActiveSession();
        // A session with a present, unexpired token skips authorization; a null or expired token
        // falls through to authorize.
        if (session != null) {
            TwitterAuthToken token = session.getAuthToken();
            boolean isExpired = token == null || token.isExpired();
            if (!isExpired) {
                handleSession(session, mode);
                return;
            }
        }

        getAuthClient().authorize(activity, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // A success without session data is treated as a failure: a toast and an error
                // report, plus onLoginFail only in mode 0. Bind and share get no callback.
                if (result == null || result.data == null) {
                    ActivityUtil.showToast(ActivityUtil.getLocalizedString(R.string.qc_msg_twitter_login_unknown_err_msg));
                    ApiClient.reportError("Twitter login with null accessToken");
                    if (mode == 0) {
                        CallbackRegistry.getCallback().onLoginFail();
                    }
                    return;
                }
                Log.i("TwitterAuthClient", "getTwitterAuthClient().authorize  success");
                handleSession(result.data, mode);
            }

            @Override
            public void failure(TwitterException exception) {
                // Failure shows a retry toast and reports the error, without calling onLoginFail
                // in any mode.
                exception.printStackTrace();
                Log.i("TwitterAuthClient", exception.getMessage());
                ApiClient.reportError("twitter login error: " + exception.getMessage());
                ActivityUtil.showToast(ActivityUtil.getLocalizedString(R.string.qc_msg_twitter_login_retry));
            }
        });
    }

    public void logout(int mode) {
        Log.i("TwitterDelegate", "signOut");
        TwitterCore twitterCore = TwitterCore.getInstance();
        TwitterSession twitterSession = twitterCore.getSessionManager().getActiveSession();
        // The SDK account is cleared for mode 0 whether or not a Twitter session was active; other
        // modes only clear the session.
        if (twitterSession == null) {
            if (mode == 0) {
                AccountManager.INSTANCE.clearCurrentAccount();
            }
            return;
        }
        twitterCore.getSessionManager().clearActiveSession();
        if (mode == 0) {
            AccountManager.INSTANCE.clearCurrentAccount();
        }
    }

    public void shareTweet(Activity activity, Uri imageUri, String content) {
        Intent serverIntent;
        RuntimeException exception;
        try {
            TwitterCore twitterCore = TwitterCore.getInstance();
            TwitterSession twitterSession = twitterCore.getSessionManager().getActiveSession();
            if (twitterSession != null) {
                // The flag 1 is FLAG_GRANT_READ_URI_PERMISSION, granted to the Twitter app
                // package. Every activity resolving the composer intent then gets read and write
                // access before it starts.
                activity.grantUriPermission("com.twitter.android", imageUri, 1);
                ComposerActivity.Builder builder = new ComposerActivity.Builder(activity).session(twitterSession).image(imageUri).text(content);
                serverIntent = builder.createIntent();
                for (ResolveInfo resolveInfo : activity.getPackageManager().queryIntentActivities(serverIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    Log.i("TwitterDelegate", "name: " + resolveInfo.activityInfo.name);
                    activity.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                activity.startActivity(serverIntent);
            } else {
                Log.e("TwitterDelegate", "TwitterSession must not be null");
                // Without a session, the share is parked and login runs in mode 2. Its success
                // path calls handleSession, which calls back into this method with a session.
                this.pendingImage = imageUri;
                this.pendingText = content;
                this.login(activity, 2);
            }
            return;
        } catch (RuntimeException e) {
            // A RuntimeException from building or starting the composer is kept, printed and
            // logged after the try, not rethrown.
            exception = e;
        }
        exception.printStackTrace();
        Log.e("TwitterDelegate", "showShareLaunchComposer method: error creating tweet intent", exception);
    }

    public final void handleSession(TwitterSession session, final int mode) {
        TwitterAuthToken authToken = session.getAuthToken();
        String token = null;
        String secret = null;
        if (authToken != null) {
            token = authToken.token;
            secret = authToken.secret;
        }
        final String userName = session.getUserName();
        // Concatenation with an empty string turns the numeric user id into text, so 12345 becomes
        // "12345".
        final String userId = "" + session.getUserId();

        AccountInfo accountInfo = new AccountInfo();
        // type and loginType are both set to Twitter, and the token and secret stay null when the
        // session has no auth token.
        accountInfo.type = accountInfo.loginType = AccountInfo.LoginType.Twitter;
        accountInfo.name = userName;
        accountInfo.userId = userId;
        accountInfo.tokenSecret = secret;
        accountInfo.credential = token;

        Log.i("TwitterDelegate", " isExpired: " + authToken.isExpired() + ", userName: " + userName + ", userId: " + userId);

        if (mode == 0) {
            AccountManager.INSTANCE.loginWithSocial(accountInfo);
        } else if (mode == 1) {
            AccountManager.INSTANCE.bindSocialAccount(activity, accountInfo);
        } else {
            shareTweet(activity, pendingImage, pendingText);
        }
    }

    public TwitterAuthClient getAuthClient() {
        // Created lazily and kept for reuse across authorize and onActivityResult.
        if (authClient == null) {
            synchronized (TwitterDelegate.class) {
                if (authClient == null) {
                    authClient = new TwitterAuthClient();
                }
            }
        }
        return authClient;
    }
}
