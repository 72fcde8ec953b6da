/*
 * Exercises the platform's side services after init: Play Games achievements and leaderboards,
 * Facebook event logging, trackPoint requests and their failure reporting, service chat channels,
 * language changes and the age dialog. Setup replaces the static Games helper and empties the
 * recorded Games and logger state, so no test sees another's results. Google login is driven by
 * hand: the started sign-in activity is answered through platform.onActivityResult. Several steps
 * post work to the main looper, so tests idle it before checking.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Looper;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.PlayGamesState;
import com.privirix.android.tracker.http.HttpRequestDelegate;
import com.privirix.qcsdk.abroad.HttpCallback;
import com.privirix.qcsdk.abroad.QCPlatform;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.abroad.activity.BindActivity;
import com.privirix.qcsdk.abroad.delegate.ServiceChatDelegate;
import com.privirix.qcsdk.abroad.misc.IServiceChatAdapter;
import com.privirix.qcsdk.abroad.misc.StandInChatAdapter;
import com.privirix.qcsdk.billing.AccountManager;
import com.privirix.qcsdk.billing.AgeVerificationDialog;
import com.privirix.qcsdk.billing.ApiClient;
import com.privirix.qcsdk.billing.GoogleGamesHelper;
import com.privirix.qcsdk.billing.GoogleSignInHelper;
import com.privirix.qcsdk.billing.HttpUtil;
import com.privirix.qcsdk.billing.AgeDialogHost;
import com.privirix.qcsdk.billing.PaymentUtil;
import com.privirix.qcsdk.stub.backend.StubBackend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class PlatformJobsTest extends SdkTestBase {
    private final QCPlatform platform = QCPlatform.getInstance();

    /** Init after the privacy is accepted, in a fresh process: no Google account, no Games clients. */
    @Before
    public void init() {
        // The Games helper, the PlayGamesState records and the logged Facebook events are static,
        // so each test gets a new helper, empty records and no signed-in Google account.
        GoogleGamesHelper.instance = new GoogleGamesHelper();
        PlayGamesState.unlocked.clear();
        PlayGamesState.increments.clear();
        PlayGamesState.revealed.clear();
        PlayGamesState.scores.clear();
        AppEventsLogger.LOGGED_EVENTS.clear();
        initAfterPrivacy();
        GoogleSignInHelper.getInstance().signInClient.signOut();
    }

    /** Google's sign-in screen answers the request the game's login started. */
    private void loginWithGoogle() throws Exception {
        platform.login(new JSONObject().put("login_type", "google"));
        // The sign-in start is posted to the main looper; idling runs it so the started activity
        // can be read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        // Answering with the recorded request code completes the login; the extras carry the
        // Google account.
        platform.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, "g-games").putExtra(GoogleSignIn.EXTRA_TOKEN, "gt-games")
                .putExtra(GoogleSignIn.EXTRA_NAME, "Gus").putExtra(GoogleSignIn.EXTRA_EMAIL, "gus@example.com"));
        awaitEvent("onLoginSuccess");
    }

    private static StandInChatAdapter chat(String channel) {
        // Finds the delegate's adapter by channel name and casts it so tests can read its recorded
        // state; a missing channel fails the test.
        for (IServiceChatAdapter adapter : ServiceChatDelegate.getInstance().adapters) {
            if (adapter.getServiceChannelName().equals(channel)) {
                return (StandInChatAdapter) adapter;
            }
        }
        throw new AssertionError("no adapter " + channel);
    }

    /** The game's trackPoint callback: the reply, or "error <code>". */
    private static HttpCallback answerInto(AtomicReference<String> answer) {
        return new HttpCallback() {
            public void onSuccess(String message) { answer.set(message); }
            public void onError(int code, String message, Exception exception) { answer.set("error " + code); }
        };
    }

    @Test
    public void playGamesAfterAGoogleLogin() throws Exception {
        loginWithGoogle();
        assertTrue(platform.isGoogleGameAvailable());

        // The two-argument unlock records 3 as an increment for ach-2 instead of an unlock.
        platform.unlockGoogleAchievement("ach-1");
        platform.unlockGoogleAchievement("ach-2", 3);
        platform.revealGoogleAchievement("ach-3");
        platform.submitGoogleLeaderBoardScore("board-1", 1200);
        assertTrue(PlayGamesState.unlocked.contains("ach-1"));
        assertEquals(Integer.valueOf(3), PlayGamesState.increments.get("ach-2"));
        assertTrue(PlayGamesState.revealed.contains("ach-3"));
        assertEquals(Long.valueOf(1200), PlayGamesState.scores.get("board-1"));

        // Showing achievements starts the Games intent for a result; the leaderboard screen
        // carries its board id.
        platform.showGoogleAchievements();
        ShadowActivity.IntentForResult shown = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(PlayGamesState.ACTION_SHOW_ACHIEVEMENTS, shown.intent.getAction());
        assertEquals(9004, shown.requestCode);
        platform.showGoogleLeaderBoard("board-1");
        shown = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("board-1", shown.intent.getStringExtra(PlayGamesState.EXTRA_LEADERBOARD_ID));

        // Logout is posted to the main looper; after idling, Games calls are no longer available.
        platform.logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(platform.isGoogleGameAvailable());
    }

    @Test
    public void playGamesWithoutAGoogleLoginDoNothing() throws Exception {
        assertFalse(platform.isGoogleGameAvailable());
        platform.unlockGoogleAchievement("ach-1");
        platform.showGoogleAchievements();
        // Without a Google login, nothing is recorded and no screen is started.
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        // Google keeps its account from the last run; this run's Games clients wait for a login
        loginWithGoogle();
        // Replacing the helper drops the clients the login made, so availability is false and
        // unlock and score calls record nothing.
        GoogleGamesHelper.instance = new GoogleGamesHelper();
        assertFalse(platform.isGoogleGameAvailable());
        platform.unlockGoogleAchievement("ach-1");
        platform.submitGoogleLeaderBoardScore("board-1", 5);
        assertTrue(PlayGamesState.unlocked.isEmpty());
        assertTrue(PlayGamesState.scores.isEmpty());
    }

    @Test
    public void eventsReachTheFacebookLogger() throws Exception {
        // def_event names the event and is dropped from its parameters; other values reach the
        // logger as strings, so level 5 reads back as "5".
        platform.logEvent(new JSONObject().put("def_event", "level_up").put("level", 5));
        // The purchase is the second event logged, with 4.99 as the value to sum and the currency
        // under fb_currency.
        platform.purchaseEvent(new JSONObject().put("price", 4.99).put("currency", "EUR").put("sku", "gem_1"));
        AppEventsLogger.LoggedEvent event = AppEventsLogger.LOGGED_EVENTS.get(0);
        assertEquals("level_up", event.name);
        assertEquals("5", event.parameters.getString("level"));
        assertFalse(event.parameters.containsKey("def_event"));
        AppEventsLogger.LoggedEvent purchase = AppEventsLogger.LOGGED_EVENTS.get(1);
        assertEquals(4.99, purchase.valueToSum, 0);
        assertEquals("EUR", purchase.parameters.getString("fb_currency"));
    }

    @Test
    public void trackPointReachesTheBackendAndAnswers() throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        platform.trackPoint("stage_clear", answerInto(answer));
        await(() -> answer.get() != null);
        assertTrue(new JSONObject(answer.get()).getBoolean("status"));
        // The backend lists the point as "track stage_clear" among its errors, the endpoint
        // trackPoint posts to.
        assertTrue(backend.errors.contains("track stage_clear"));
    }

    @Test
    public void aFailedRequestReachesTheFailCallbackAndTheGame() {
        List<String> failedUrls = new CopyOnWriteArrayList<>();
        // The fail callback gets each failed request's URL; it is platform-wide, so finally clears
        // it.
        platform.setHttpReqFailCb((url, code, e) -> failedUrls.add(url));
        AtomicReference<String> answer = new AtomicReference<>();
        backend.stop();
        try {
            platform.trackPoint("stage_clear", answerInto(answer));
            await(() -> answer.get() != null);
            // With the backend down, the game sees code 0 and the failed URL is the /error
            // endpoint.
            assertEquals("error 0", answer.get());
            assertTrue(failedUrls.get(0).endsWith("/error"));
        } finally {
            platform.setHttpReqFailCb(null);
            try {
                backend = StubBackend.start(443);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void anHttpErrorIsReportedOnceAndANetworkFailureOnlyTracked() {
        // The delegate's tracked list and the backend's errors are shared, so both are cleared
        // before counting.
        List<String> tracked = HttpRequestDelegate.getInstance().trackedErrors;
        tracked.clear();
        backend.errors.clear();
        AtomicReference<String> offline = new AtomicReference<>();
        AtomicReference<String> missing = new AtomicReference<>();
        // The unreachable host answers -1 and the missing path answers 404; each failure is
        // tracked locally, two in all.
        new ApiClient().sendRequest(new String[]{"https://sdk-hw.unknown-host.example/error"},
                new HashMap<>(), new HashMap<>(), HttpUtil.HttpMethod.POST, answerInto(offline));
        new ApiClient().sendRequest(new String[]{PaymentUtil.buildSdkUrl("https://%s.gamesdk.example/missing")},
                new HashMap<>(), new HashMap<>(), HttpUtil.HttpMethod.POST, answerInto(missing));
        await(() -> offline.get() != null && missing.get() != null);
        assertEquals("error -1", offline.get());
        assertEquals("error 404", missing.get());
        assertEquals(2, tracked.size());
        // Reports sent before the marker have had their time when its answer comes.
        AtomicReference<String> marker = new AtomicReference<>();
        platform.trackPoint("marker", answerInto(marker));
        await(() -> marker.get() != null && backend.errors.size() > 1);
        // Exactly one message mentions HttpWrapper and one carries the 404 code: the HTTP error is
        // reported once, while the unreachable host is only tracked.
        assertEquals(1, backend.errors.stream().filter(message -> message.contains("HttpWrapper")).count());
        assertTrue(backend.errors.stream().anyMatch(message -> message.contains("httpCode： 404")));
    }

    @Test
    public void serviceChatOnEachChannel() throws Exception {
        StandInChatAdapter qiyu = chat("qiyu");
        StandInChatAdapter aihelp = chat("aihelp");
        platform.login(new JSONObject().put("login_type", "guest"));
        awaitEvent("onLoginSuccess");
        // A guest login hands the account's user id to aihelp, and the push token goes to qiyu.
        assertEquals(AccountManager.INSTANCE.currentAccount.userId, aihelp.userInfo.getString("userId"));
        platform.setPushTokenAndPlatform("push-1", "FIREBASE");
        assertEquals("push-1", qiyu.pushToken);

        qiyu.receiveMessage();
        aihelp.receiveMessage();
        aihelp.receiveMessage();
        // The platform total counts all three messages, while the game's callback holds 2, as many
        // as aihelp received.
        assertEquals(3, platform.getServiceMsgUnreadCount());
        assertEquals(2, callback.unreadCount);

        int qiyuShown = qiyu.conversationsShown;
        // Opening a channel shows its conversation and clears only its own unread messages, so the
        // total drops to 2.
        platform.openServiceChat("qiyu");
        assertEquals(qiyuShown + 1, qiyu.conversationsShown);
        assertEquals(2, platform.getServiceMsgUnreadCount());

        // The user centre's aihelp row
        int aihelpShown = aihelp.conversationsShown;
        BindActivity centre = Robolectric.buildActivity(BindActivity.class).setup().get();
        // The user centre's layout_privirix_kf2 row opens aihelp, and the total and the callback's
        // count both reach 0.
        centre.findViewById(R.id.layout_privirix_kf2).performClick();
        assertEquals(aihelpShown + 1, aihelp.conversationsShown);
        assertEquals(0, platform.getServiceMsgUnreadCount());
        assertEquals(0, callback.unreadCount);

        platform.logout();
        // Logout is posted; after idling, qiyu's user info is cleared.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(qiyu.userInfo);
    }

    @Test
    public void languageChangeReachesScreensAndChat() {
        // The chosen language reaches the qiyu adapter and screens created afterwards, which use
        // Locale.JAPAN.
        platform.changeAppLanguage("ja");
        assertEquals("ja", platform.getAppLanguage());
        assertEquals("ja", chat("qiyu").language);
        BindActivity screen = Robolectric.buildActivity(BindActivity.class).setup().get();
        assertEquals(Locale.JAPAN, screen.getResources().getConfiguration().getLocales().get(0));

        // A configuration change resets the app's locale; the game hands it on and the choice returns
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(Locale.ENGLISH);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        // onConfigurationChanged applies the chosen language again over the English reset.
        platform.onConfigurationChanged(game);
        assertEquals(Locale.JAPAN, resources.getConfiguration().getLocales().get(0));
    }

    @Test
    public void theAgeDialogIsLaidOutAgainOnAConfigurationChange() {
        platform.showQCAgeVerDialog();
        AgeVerificationDialog before = AgeDialogHost.ageDialog;
        assertTrue(before.dialog.isShowing());
        // The broadcast makes the SDK build a new dialog and dismiss the old one; disagreeing then
        // closes it and clears AgeDialogHost.ageDialog.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, AgeDialogHost.ageDialog);
        assertFalse(before.dialog.isShowing());
        assertTrue(AgeDialogHost.ageDialog.dialog.isShowing());
        AgeDialogHost.ageDialog.disagreeButton.performClick();
        assertNull(AgeDialogHost.ageDialog);
    }
}
