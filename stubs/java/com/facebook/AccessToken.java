// Stand-in for the Facebook SDK's com.facebook.AccessToken: the current token is the one of the
// last login, kept in memory until LoginManager.logOut().
package com.facebook;

import java.util.Date;

public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Date expires;

    /**
     * Only the token, user id and expiry are kept; the SDK's constructor also takes the
     * application id, permissions and more.
     */
    public AccessToken(String accessToken, String userId, Date expirationTime) {
        this.token = accessToken;
        this.userId = userId;
        this.expires = expirationTime;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    // Trackers hear of every change of the current token.
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old;
        synchronized (AccessToken.class) {
            old = currentAccessToken;
            currentAccessToken = accessToken;
        }
        if (old != accessToken)
            AccessTokenTracker.notifyChanged(old, accessToken);
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return expires != null && new Date().after(expires);
    }
}
