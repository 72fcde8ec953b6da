// Stand-in for Google Play services' GoogleSignInClient: starts the sign-in screen and answers
// silent sign-in / sign-out from the account kept by GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The intent for the provider's screen; its answer is read by getSignedInAccountFromIntent. */
    public Intent getSignInIntent() {
        // The options are kept statically, not in the intent, so the latest getSignInIntent call
        // decides how any answer is read.
        GoogleSignIn.pendingOptions = options;
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    /** The kept account, renewed for another hour; fails with status 4 (sign-in required) without one. */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount last = GoogleSignIn.lastAccount;
        if (last == null) {
            return Tasks.forException(new ApiException(new Status(4)));
        }
        GoogleSignIn.lastAccount = new GoogleSignInAccount(last.getId(), last.getIdToken(),
                last.getDisplayName(), last.getEmail(), last.getGrantedScopes());
        return Tasks.forResult(GoogleSignIn.lastAccount);
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastAccount = null;
        return Tasks.forResult(null);
    }
}
