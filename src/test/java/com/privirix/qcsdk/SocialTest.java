/*
 * Drives login, logout and account binding through Google, Facebook and Twitter against the
 * backend from SdkTestBase, answering each provider's sign-in request with a made-up result
 * intent. answer() finds the request the SDK started and delivers the reply as Android would:
 * through QCPlatform.onActivityResult when the plain game Activity asked, since that activity
 * forwards nothing itself, or through Robolectric's receiveResult for the SDK's own screens. Each
 * test then reads the reported events and AccountManager.INSTANCE.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.privirix.qcsdk.abroad.QCPlatform;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.abroad.activity.BindOthersActivity;
import com.privirix.qcsdk.abroad.activity.Login2Activity;
import com.privirix.qcsdk.billing.AccountManager;
import com.privirix.qcsdk.billing.GoogleSignInHelper;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class SocialTest extends SdkTestBase {
    /** Init after the privacy is accepted: it sets up the Google and Facebook clients. */
    @Before
    public void init() {
        // The Facebook token and the Twitter session are process-wide, so they are cleared before
        // init to keep an earlier test's sign-in out of this one.
        AccessToken.setCurrentAccessToken(null);
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
        initAfterPrivacy();
        // The Google client exists only after init, so it is signed out afterwards.
        GoogleSignInHelper.getInstance().signInClient.signOut();
        // Drops initSuccess and the rest, so checks such as events.get(0) see only this test's
        // events.
        callback.events.clear();
        callback.results.clear();
    }

    private static Intent google(String id, String token, String name, String email) {
        return new Intent().putExtra(GoogleSignIn.EXTRA_ID, id).putExtra(GoogleSignIn.EXTRA_TOKEN, token)
                .putExtra(GoogleSignIn.EXTRA_NAME, name).putExtra(GoogleSignIn.EXTRA_EMAIL, email);
    }

    private static Intent facebook(String id, String token) {
        return new Intent().putExtra(LoginManager.EXTRA_USER_ID, id).putExtra(LoginManager.EXTRA_ACCESS_TOKEN, token);
    }

    private static Intent twitter(long id, String name, String token) {
        return new Intent().putExtra(TwitterAuthClient.EXTRA_USER_ID, id).putExtra(TwitterAuthClient.EXTRA_SCREEN_NAME, name)
                .putExtra(TwitterAuthClient.EXTRA_TOKEN, token).putExtra(TwitterAuthClient.EXTRA_TOKEN_SECRET, "s-" + token);
    }

    /** The provider's screen answers the request the activity started; returns its request code. */
    private static int answer(Activity activity, int resultCode, Intent data) {
        // Idles first so that a request posted to the main looper has been started before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no provider screen started", started);
        // An exact class check: the SDK's screens are subclasses and get the result through their
        // own onActivityResult.
        if (activity.getClass() == Activity.class) {
            QCPlatform.getInstance().onActivityResult(started.requestCode, resultCode, data);
        } else {
            shadowOf(activity).receiveResult(started.intent, resultCode, data);
        }
        return started.requestCode;
    }


    private void logout() {
        QCPlatform.getInstance().logout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachProviderLogsInAndTheSameUserKeepsItsAccount() throws Exception {
        // Google from the login screen's button
        QCPlatform.getInstance().login(new JSONObject());
        // login with no login_type starts Login2Activity, which is built from the recorded intent
        // so its extras reach the screen.
        Login2Activity screen = Robolectric.buildActivity(Login2Activity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.google_login_layout).performClick();
        // 9001 is the request code of the Google sign-in.
        assertEquals(9001, answer(screen, Activity.RESULT_OK, google("g-1", "gt-1", "Gina", "gina@example.com")));
        JSONObject result = take("onLoginSuccess");
        assertEquals("Google", result.getString("type"));
        assertEquals("Google", result.getString("login_type"));
        // Kept to show that the later Google login with a new token reaches the same account.
        String googleUser = AccountManager.INSTANCE.currentAccount.userId;
        assertEquals("gina@example.com", AccountManager.INSTANCE.getEmail());
        assertEquals("gina@example.com", AccountManager.INSTANCE.currentAccount.googleName);
        logout();

        // Facebook and Twitter from the game, by login_type
        QCPlatform.getInstance().login(new JSONObject().put("login_type", "facebook"));
        // 64206 is the Facebook login code; the stored facebookName is "fb" plus the user id, so
        // "f-1" gives "fbf-1".
        assertEquals(64206, answer(game, Activity.RESULT_OK, facebook("f-1", "ft-1")));
        result = take("onLoginSuccess");
        assertEquals("Facebook", result.getString("type"));
        assertEquals("Facebook", result.getString("login_type"));
        assertEquals("fbf-1", AccountManager.INSTANCE.currentAccount.facebookName);
        // The game's activity is made anew: the Facebook logout still ends the SDK's account.
        QCPlatform.getInstance().onDestroy();
        QCPlatform.getInstance().init(game, new JSONObject(), callback);
        take("initSuccess");
        logout();
        take("onLogoutSuccess");

        QCPlatform.getInstance().login(new JSONObject().put("login_type", "twitter"));
        // 140 is the Twitter authorize request; the screen name becomes twitterName.
        assertEquals(140, answer(game, Activity.RESULT_OK, twitter(77, "tom", "tt-1")));
        result = take("onLoginSuccess");
        assertEquals("Twitter", result.getString("type"));
        assertEquals("Twitter", result.getString("login_type"));
        assertEquals("tom", AccountManager.INSTANCE.currentAccount.twitterName);
        logout();

        // The same Google user again, with a new token: the same account
        QCPlatform.getInstance().login(new JSONObject().put("login_type", "google"));
        answer(game, Activity.RESULT_OK, google("g-1", "gt-2", "Gina", "gina@example.com"));
        take("onLoginSuccess");
        // Same Google id g-1 with token gt-2: the account follows the id, not the token.
        assertEquals(googleUser, AccountManager.INSTANCE.currentAccount.userId);
        logout();
    }

    @Test
    public void aCancelledProviderAnswerLogsNobodyIn() throws Exception {
        for (String type : new String[]{"google", "facebook", "twitter"}) {
            QCPlatform.getInstance().login(new JSONObject().put("login_type", type));
            // Each provider's screen is cancelled with no data.
            answer(game, Activity.RESULT_CANCELED, null);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(callback.events.contains("onLoginSuccess"));
        // The first event heard is a login failure, and no access token is held afterwards.
        assertEquals("onLoginFail", callback.events.get(0));
        assertNull(AccountManager.INSTANCE.getAccessToken());
    }

    @Test
    public void bindAndUnbindOnAGuestAccount() throws Exception {
        // Binding is done on a guest account, as the bind callback's type "Guest" confirms.
        QCPlatform.getInstance().login(new JSONObject().put("login_type", "guest"));
        take("onLoginSuccess");

        // Google bound; its only social binding, so it may not be unbound
        BindOthersActivity googleScreen = Robolectric.buildActivity(BindOthersActivity.class,
                new Intent(game, BindOthersActivity.class).putExtra("mode", 0)).setup().get();
        googleScreen.bindButton.performClick();
        answer(googleScreen, Activity.RESULT_OK, google("g-2", "gt-3", "Gil", "gil@example.com"));
        awaitEvent("onBindAccountSuccess");
        assertTrue(AccountManager.INSTANCE.isGoogleBound());
        assertEquals("Guest", callback.last("onBindAccountSuccess").getString("type"));
        // As the only social binding, Google offers neither bind nor a usable unbind: bind is gone
        // and unbind invisible.
        assertEquals(View.GONE, googleScreen.bindButton.getVisibility());
        assertEquals(View.INVISIBLE, googleScreen.unbindButton.getVisibility());

        // Twitter bound beside it, then unbound
        callback.events.clear();
        BindOthersActivity twitterScreen = Robolectric.buildActivity(BindOthersActivity.class,
                new Intent(game, BindOthersActivity.class).putExtra("mode", 2)).setup().get();
        twitterScreen.bindButton.performClick();
        answer(twitterScreen, Activity.RESULT_OK, twitter(88, "tia", "tt-2"));
        awaitEvent("onBindAccountSuccess");
        assertTrue(AccountManager.INSTANCE.isTwitterBound());
        assertEquals("tia", AccountManager.INSTANCE.currentAccount.twitterName);
        // With Google bound as well, Twitter's unbind becomes visible.
        assertEquals(View.VISIBLE, twitterScreen.unbindButton.getVisibility());

        twitterScreen.unbindButton.performClick();
        // Unbinding first asks for confirmation in a dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // The unbind completes asynchronously through the backend, so the test polls
        // AccountManager until it does; Google stays bound.
        await(() -> !AccountManager.INSTANCE.isTwitterBound());
        assertTrue(AccountManager.INSTANCE.isGoogleBound());
        assertEquals(View.VISIBLE, twitterScreen.bindButton.getVisibility());
        // The screen returns to its unbound state, with bind shown and qc_btn_no_bind as the
        // status.
        assertEquals(twitterScreen.getString(R.string.qc_btn_no_bind), twitterScreen.statusText.getText().toString());
    }
}
