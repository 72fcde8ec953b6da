// Stand-in for Google Play services' GoogleSignInAccount: the provider's answer of one sign-in,
// valid for an hour from then.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public class GoogleSignInAccount {
    private final String id;
    private final String idToken;
    private final String displayName;
    private final String email;
    private final Set<Scope> grantedScopes;
    private final long expirationTimeSecs;

    GoogleSignInAccount(String id, String idToken, String displayName, String email, Set<Scope> grantedScopes) {
        this.id = id;
        this.idToken = idToken;
        this.displayName = displayName;
        this.email = email;
        this.grantedScopes = grantedScopes;
        // Expiry is always one hour after construction here, where Play services takes it from the
        // issued token.
        this.expirationTimeSecs = System.currentTimeMillis() / 1000 + 3600;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }

    /** Counts as expired from five minutes before the hour is up. */
    public boolean isExpired() {
        return System.currentTimeMillis() / 1000 >= expirationTimeSecs - 300;
    }
}
