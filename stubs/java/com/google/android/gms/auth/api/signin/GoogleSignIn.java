// Stand-in for Google Play services' GoogleSignIn. The sign-in screen's answer comes back as the
// result intent's extras below; the last signed-in account is kept in memory until signOut.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;

public final class GoogleSignIn {
    /** Action of the intent GoogleSignInClient.getSignInIntent() gives. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Result intent extras: the user id (required), id token, display name and email. */
    public static final String EXTRA_ID = "com.google.android.gms.auth.EXTRA_ID";
    public static final String EXTRA_TOKEN = "com.google.android.gms.auth.EXTRA_TOKEN";
    public static final String EXTRA_NAME = "com.google.android.gms.auth.EXTRA_NAME";
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.EXTRA_EMAIL";

    static GoogleSignInAccount lastAccount;
    // Options of the client that last started the sign-in screen.
    static GoogleSignInOptions pendingOptions = GoogleSignInOptions.DEFAULT_SIGN_IN;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Kept only in memory, so it is null again after a process restart, unlike Play services,
        // which keeps the last account across restarts.
        return lastAccount;
    }

    /**
     * The account from the sign-in screen's result, granted what the client asked for; status 12501
     * (cancelled) when there is no result or no user id in it.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return Tasks.forException(new ApiException(new Status(12501)));
        }
        GoogleSignInOptions options = pendingOptions;
        lastAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                options.idTokenRequested ? data.getStringExtra(EXTRA_TOKEN) : null,
                data.getStringExtra(EXTRA_NAME),
                options.emailRequested ? data.getStringExtra(EXTRA_EMAIL) : null,
                options.scopes);
        return Tasks.forResult(lastAccount);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }
}
