/*
 * Drives Google sign-in, either to log in or to bind a Google account, and hands the account to
 * AccountManager. signIn checks Play Services first. It then tries the last signed-in account,
 * then a silent sign-in, and finally the interactive sign-in activity under request code 9001. The
 * host activity must forward its onActivityResult here so that handleSignInResult can finish the
 * flow. The isBinding flag decides in handleAccount whether to log in or bind. This class never
 * assigns signInClient, so it must be set before a silent sign-in or sign-out is attempted.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;
import android.view.Gravity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.util.ActivityUtil;

public final class GoogleSignInHelper {
    /**
     * Created lazily by getInstance.
     */
    public static GoogleSignInHelper instance;

    public GoogleSignInClient signInClient;
    /**
     * This is the activity from the latest signIn call, and bindSocialAccount receives it.
     */
    public Activity activity;
    /**
     * The flag is read only when an account arrives. A later signIn or signOut therefore changes
     * what a pending result does.
     */
    public boolean isBinding = false;

    /**
     * Copies the ID token as the credential, plus the Google user ID, display name and email, and
     * tags both type fields as Google.
     */
    public final void handleAccount(GoogleSignInAccount account) {
        AccountInfo google_account = new AccountInfo();
        google_account.credential = account.getIdToken();
        google_account.userId = account.getId();
        google_account.name = account.getDisplayName();
        google_account.email = account.getEmail();
        google_account.type = AccountInfo.LoginType.Google;
        google_account.loginType = AccountInfo.LoginType.Google;
        if (!isBinding) {
            // login with google
            AccountManager.INSTANCE.loginWithSocial(google_account);
        } else {
            // bind google
            AccountManager.INSTANCE.bindSocialAccount(activity, google_account);
        }
    }

    public void signIn(final Activity act, boolean isBinding) {
        this.activity = act;
        this.isBinding = isBinding;

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Availability is checked against the app context, but the error dialog needs the
        // activity. It uses the same request code, 9001, as sign-in.
        final int status = apiAvailability.isGooglePlayServicesAvailable(ActivityUtil.getAppContext());
        boolean failed = (status != ConnectionResult.SUCCESS);
        // With a null activity no dialog is shown, but the call still stops below.
        if (failed && act != null) {
            Dialog d = apiAvailability.getErrorDialog(act, status, 9001, null);
            if (d != null) {
                d.show();
            }
        }
        if (failed) {
            return;
        }

        // Try the last signed-in account first, then a silent sign-in
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(act);
        if (account != null) {
            handleAccount(account);
            return;
        }

        // A task that has already succeeded is handled at once. A failed or still-pending task
        // goes through the listener, which fires when it completes.
        Task<GoogleSignInAccount> task = signInClient.silentSignIn();
        if (task.isSuccessful()) {
            GoogleSignInAccount silentAccount = task.getResult();
            if (silentAccount != null) {
                handleAccount(silentAccount);
            }
        } else {
            task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> t) {
                    try {
                        // getResult(ApiException.class) throws the ApiException itself, so every
                        // sign-in failure lands in the catch below.
                        GoogleSignInAccount silentAccount = t.getResult(ApiException.class);
                        if (silentAccount != null) {
                            handleAccount(silentAccount);
                        }
                    } catch (final ApiException e) {
                        // Status 4 is not printed. Every ApiException here falls back to the
                        // interactive sign-in under request code 9001.
                        if (e.getStatusCode() != 4) {
                            e.printStackTrace();
                        }

                        Intent signInIntent = signInClient.getSignInIntent();
                        act.startActivityForResult(signInIntent, 9001);
                    }
                }
            });
        }
    }

    /**
     * Clears the current account after the Google sign-out completes, or at once when there is no
     * client. With isBinding true, only the Google session ends and the current account stays.
     */
    public void signOut(final boolean isBinding) {
        this.isBinding = isBinding;
        if (signInClient != null) {
            signInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (!isBinding) {
                        AccountManager.INSTANCE.clearCurrentAccount();
                    }
                }
            });
        } else {
            if (!isBinding) {
                AccountManager.INSTANCE.clearCurrentAccount();
            }
        }
    }

    /**
     * The second null check inside the lock skips creation when another thread created the helper
     * while this one waited.
     */
    public static GoogleSignInHelper getInstance() {
        if (instance == null) {
            synchronized (GoogleSignInHelper.class) {
                if (instance == null) {
                    instance = new GoogleSignInHelper();
                }
            }
        }
        return instance;
    }

    public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data){
        // Other request codes are ignored, so the host can forward every result here.
        if (9001 == requestCode) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(act, task, resultCode);
        }
    }

    /**
     * Status 4 restarts sign-in under 9001, so its outcome comes back through onActivityResult.
     * Any other failure ends in a toast and onLoginFail.
     */
    public final void handleSignInResult(Activity act, Task<GoogleSignInAccount> completedTask, int resultCode) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                handleAccount(account);
            }

        } catch (final ApiException e) {
            // 12501 is not printed, but it still reaches the toast and onLoginFail below.
            if (12501 != e.getStatusCode()) {
                e.printStackTrace();
            }

            // The OAuth registration hint is logged only for status 16 with resultCode 0. The
            // failure handling continues either way.
            if (resultCode == 0) {
                if (e.getStatusCode() == 16) {
                    Log.e("ToDev", "Have you registered your app to Google for OAuth?");
                }
            }
            if (e.getStatusCode() == 4) {
                boolean isResolutionSucceed = false;
                if (e instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(act, 9001);
                        isResolutionSucceed = true;
                    } catch (IntentSender.SendIntentException ex) { }
                }
                if (!isResolutionSucceed) {
                    Intent signInIntent = signInClient.getSignInIntent();
                    act.startActivityForResult(signInIntent, 9001);
                }
                // The retry reports its own result.
                return;
            }
            // The toast and onLoginFail fire for every other ApiException, cancels included.
            ActivityUtil.showToast(ActivityUtil.getAppContext().getString(R.string.qc_google_login_failed),
                    Gravity.CENTER, true);
            // The registered callback is called without a null check, so it must be set before any
            // sign-in fails.
            CallbackRegistry.getCallback().onLoginFail();
        }
    }
}
