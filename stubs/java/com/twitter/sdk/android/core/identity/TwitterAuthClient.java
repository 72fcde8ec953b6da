// Stand-in for Twitter Kit's com.twitter.sdk.android.core.identity.TwitterAuthClient. authorize
// starts ACTION_AUTHORIZE for result with request code 140; the result intent carries the
// provider's answer in the EXTRA_* keys below (user id as a long), or EXTRA_ERROR.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    public static final String ACTION_AUTHORIZE = "com.twitter.sdk.android.core.identity.AUTHORIZE";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_SCREEN_NAME = "screen_name";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_TOKEN_SECRET = "token_secret";
    public static final String EXTRA_ERROR = "error";

    private static final int REQUEST_CODE = 140;

    private Callback<TwitterSession> pendingCallback;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        // A second authorize replaces the pending callback, which then never hears back; Twitter
        // Kit fails the new call instead.
        pendingCallback = callback;
        activity.startActivityForResult(new Intent(ACTION_AUTHORIZE), REQUEST_CODE);
    }

    // On success the session becomes TwitterCore's active session before the callback hears of it.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so any result while a sign-in is pending ends it;
        // Twitter Kit handles only its own code.
        if (pendingCallback == null)
            return;
        Callback<TwitterSession> callback = pendingCallback;
        pendingCallback = null;

        if (data != null && data.hasExtra(EXTRA_ERROR)) {
            callback.failure(new TwitterException(data.getStringExtra(EXTRA_ERROR)));
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.failure(new TwitterException("Authorize failed, request was canceled."));
            return;
        }
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        String secret = data == null ? null : data.getStringExtra(EXTRA_TOKEN_SECRET);
        long userId = data == null ? 0 : data.getLongExtra(EXTRA_USER_ID, 0);
        if (token == null || secret == null || userId == 0) {
            callback.failure(new TwitterException("Authorize failed, incomplete result."));
            return;
        }
        TwitterSession session = new TwitterSession(new TwitterAuthToken(token, secret), userId,
                data.getStringExtra(EXTRA_SCREEN_NAME));
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session));
    }
}
