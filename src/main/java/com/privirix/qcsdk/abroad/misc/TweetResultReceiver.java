/*
 * Handles the tweet composer's result broadcasts. A successful upload sends the tweet id, as
 * decimal text under the key tweet_id, to CallbackRegistry's twShareLinkCallback. A failed upload
 * only logs and toasts the retry intent's description. After either of these, TwitterDelegate's
 * logout is called with 2; a cancel or any other action returns before reaching it.
 */
package com.privirix.qcsdk.abroad.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.privirix.qcsdk.billing.CallbackRegistry;
import com.privirix.qcsdk.billing.TwitterDelegate;

import org.json.JSONObject;

public class TweetResultReceiver extends BroadcastReceiver {
    private final static String TAG = "TweetResultReceiver";
    private final static String UPLOAD_SUCCESS = "com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS";
    private final static String UPLOAD_FAILURE = "com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE";
    private final static String TWEET_COMPOSE_CANCEL = "com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL";
    private final static String EXTRA_TWEET_ID = "EXTRA_TWEET_ID";
    private final static String EXTRA_RETRY_INTENT = "EXTRA_RETRY_INTENT";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "The result of sharing, composing tweet intent:" + intent.getAction());
        if (UPLOAD_SUCCESS.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // getLong yields 0 when EXTRA_TWEET_ID is absent, so a missing id is reported as
                // "0".
                Long tweetId = extras.getLong(EXTRA_TWEET_ID);
                Log.d(TAG, "Share successed, composing tweet id is:" + Long.toString(tweetId));
                JSONObject callbackObj = new JSONObject();
                try {
                    callbackObj.put("tweet_id", Long.toString(tweetId));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // callback for twitter
                CallbackRegistry.getCallback().twShareLinkCallback(callbackObj);
            }
        } else if (UPLOAD_FAILURE.equals(intent.getAction())) {
            // A null extras bundle or a missing retry intent shows nothing, but control still
            // reaches the logout below.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Intent retryIntent = extras.getParcelable(EXTRA_RETRY_INTENT);
                if (retryIntent != null) {
                    Log.e(TAG, "Share failured, composing tweet err: " + retryIntent.toString());
                    Toast.makeText(context, "Twitter Share err: " + retryIntent.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            if (TWEET_COMPOSE_CANCEL.equals(intent.getAction())) {
                Log.d(TAG, "The share of composing tweet has been cancelled");
            }
            // Returning here skips the logout for cancellations and unrelated actions.
            return;
        }

        // Also runs after a success with null extras, where no callback is sent.
        TwitterDelegate.getInstance().logout(2);
    }
}
