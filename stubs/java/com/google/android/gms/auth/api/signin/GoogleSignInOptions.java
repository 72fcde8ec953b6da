// Stand-in for Google Play services' GoogleSignInOptions: what a sign-in asks for (scopes, id
// token, email).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().build();
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
            new Builder().requestScopes(new Scope("https://www.googleapis.com/auth/games_lite")).build();

    final Set<Scope> scopes;
    final boolean idTokenRequested;
    final boolean emailRequested;

    GoogleSignInOptions(Set<Scope> scopes, boolean idTokenRequested, boolean emailRequested) {
        this.scopes = Collections.unmodifiableSet(scopes);
        this.idTokenRequested = idTokenRequested;
        this.emailRequested = emailRequested;
    }

    public static final class Builder {
        private final Set<Scope> scopes = new HashSet<>();
        private boolean idTokenRequested;
        private boolean emailRequested;

        private Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
            idTokenRequested = options.idTokenRequested;
            emailRequested = options.emailRequested;
        }

        /**
         * The server client id is ignored and never checked, unlike Play services, which requires
         * a non-empty id.
         */
        public Builder requestIdToken(String serverClientId) {
            idTokenRequested = true;
            return this;
        }

        public Builder requestEmail() {
            emailRequested = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            Collections.addAll(this.scopes, scopes);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new HashSet<>(scopes), idTokenRequested, emailRequested);
        }
    }
}
