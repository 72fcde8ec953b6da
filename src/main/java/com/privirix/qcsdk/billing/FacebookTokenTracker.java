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
        final AccessToken _accessToken = currentAccessToken;
        // A cleared or empty token logs out the current account, except while delegate.isBinding
        // is set.
        if ((_accessToken == null || TextUtils.isEmpty(_accessToken.getToken())) && !delegate.isBinding) {
            AccountManager.INSTANCE.clearCurrentAccount();
        }
    }
}
