/*
 * Watches Facebook access-token changes and clears the current SDK account when the new token is
 * null or empty, unless the FacebookHelper passed in has isBinding set. During a bind, a token
 * that disappears therefore does not log the user out.
 */
package com.privirix.qcsdk.billing;

import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;

public class FacebookTokenTracker extends AccessTokenTracker {

    public final FacebookHelper delegate;

    public FacebookTokenTracker(FacebookHelper delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        if ((currentAccessToken == null || TextUtils.isEmpty(currentAccessToken.getToken())) && !delegate.isBinding) {
            AccountManager.INSTANCE.clearCurrentAccount();
        }
    }
}
