/*
 * Boots the SDK for each Robolectric test as a game would and captures every QCSDKCallback it
 * makes. startSdk brings up one StubBackend on port 443 for the whole JVM, runs onAppCreate,
 * resets the AccountManager and CallbackRegistry singletons and builds a plain Activity as the
 * game's main activity. welcome and agree walk through the privacy dialog and its permission
 * request, and initAfterPrivacy runs them after init. await pumps the main looper while it polls,
 * so replies made on background threads get delivered; awaitEvent and take build on it to read the
 * Recorder.
 */
package com.privirix.qcsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.android.billingclient.api.SkuDetails;
import com.privirix.qcsdk.abroad.QCPlatform;
import com.privirix.qcsdk.abroad.QCSDKCallback;
import com.privirix.qcsdk.abroad.fragment.WelcomeFragmentDialog;
import com.privirix.qcsdk.billing.AccountInfo;
import com.privirix.qcsdk.billing.AccountManager;
import com.privirix.qcsdk.billing.CallbackRegistry;
import com.privirix.qcsdk.stub.backend.StubBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Starts the library as a game does (onAppCreate, then the game's activity), with the backend
 * stand-in on 127.0.0.1:443, and records what the game hears back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Static and never stopped, so the first test in the JVM binds port 443 and every later test,
     * in any subclass, reuses that server; the null check keeps the port from being bound twice.
     */
    protected static StubBackend backend;
    /**
     * JUnit makes a new instance for each test, so each test gets an empty Recorder, which
     * startSdk installs as CallbackRegistry.callback.
     */
    protected final Recorder callback = new Recorder();
    protected ActivityController<Activity> gameController;
    protected Activity game;

    @Before
    public void startSdk() throws Exception {
        if (backend == null) {
            backend = StubBackend.start(443);
        }
        // The singletons below outlive a test, so their state is reset after onAppCreate and
        // before any SDK call, leaving no account or callback from an earlier test.
        QCPlatform.getInstance().onAppCreate(RuntimeEnvironment.getApplication());
        AccountManager.INSTANCE.currentAccount = new AccountInfo();
        AccountManager.INSTANCE.cachedAccounts = null;
        CallbackRegistry.callbacks.clear();
        CallbackRegistry.callback = callback;
        gameController = Robolectric.buildActivity(Activity.class).setup();
        game = gameController.get();
        QCPlatform.gameMainActivity = game;
    }

    protected WelcomeFragmentDialog welcome() {
        // Runs pending main-looper work first so that the fragment transaction of a dialog just
        // shown is committed; gives null if nothing was added under that tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (WelcomeFragmentDialog) game.getFragmentManager().findFragmentByTag("WelcomeFragmentDialog");
    }

    /** The player agrees in the welcome dialog, and grants what the system then asks for. */
    protected void agree(WelcomeFragmentDialog dialog) {
        dialog.okButton.performClick();
        // The OK click triggers a runtime permission request, which Robolectric records as an
        // activity started for result, with the permission names in its extras.
        String[] asked = shadowOf(game).getNextStartedActivityForResult().intent
                .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Cleared so that a test's own started() or getNextStartedActivity calls don't pick up
        // this permission request.
        shadowOf(game).clearNextStartedActivities();
        shadowOf(game.getApplication()).grantPermissions(asked);
        // Robolectric never answers the request by itself, so the grant is delivered to the dialog
        // directly, with request code 2021.
        dialog.onRequestPermissionsResult(2021, asked, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** init as the game calls it, the player accepting the privacy terms it asks for first. */
    protected void initAfterPrivacy() {
        QCPlatform.getInstance().init(game, new JSONObject(), callback);
        agree(welcome());
        awaitEvent("initSuccess");
    }

    @After
    public void stopGame() {
        QCPlatform.gameMainActivity = null;
    }

    /** Runs the main looper until the condition holds; the backend answers on other threads. */
    protected static void await(BooleanSupplier condition) {
        // The condition is checked after every idle, so one that already holds returns at once;
        // otherwise it polls every 20 ms for up to 15 seconds and then fails.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void awaitEvent(String event) {
        // Matches any earlier occurrence still in the list, so an event left over from before must
        // be cleared (as take does) to wait for a new one.
        await(() -> callback.events.contains(event));
    }

    /** Awaits the event and returns its argument, then forgets what was heard so far. */
    protected JSONObject take(String event) {
        awaitEvent(event);
        JSONObject result = callback.last(event);
        // Both lists are emptied together so they stay index-aligned, and a later take of the same
        // event waits for a fresh one.
        callback.events.clear();
        callback.results.clear();
        return result;
    }

    /** What the game hears, in order: each callback's name, and its JSON argument if any. */
    public static class Recorder implements QCSDKCallback {
        /**
         * Copy-on-write lists and volatile fields, because a callback may be recorded on one
         * thread while await reads from the test thread.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        public final List<JSONObject> results = new CopyOnWriteArrayList<>();
        public volatile List<SkuDetails> skuDetails;
        public volatile List<String> failedSkus;
        public volatile int unreadCount = -1;

        /** The argument first, so that a test awaiting the event finds its argument there. */
        private void on(String event, JSONObject result) {
            // A missing argument is stored as an empty JSONObject, so every event has an argument
            // at the same index and last() is non-null for any event heard.
            results.add(result == null ? new JSONObject() : result);
            events.add(event);
        }

        /** Clear both lists together, or last() pairs an event with another's argument. */
        public JSONObject last(String event) {
            // Searches from the end: with events [initSuccess, onLoginSuccess, onLoginSuccess],
            // last("onLoginSuccess") returns the argument at index 2; gives null when the event
            // was never heard.
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i).equals(event)) {
                    return results.get(i);
                }
            }
            return null;
        }

        public void onLoginSuccess(JSONObject r) { on("onLoginSuccess", r); }
        public void onLoginFail() { on("onLoginFail", null); }
        public void onLoginCancel() { on("onLoginCancel", null); }
        public void onLogoutSuccess(JSONObject r) { on("onLogoutSuccess", r); }
        public void onBindAccountSuccess(JSONObject r) { on("onBindAccountSuccess", r); }
        public void onServiceMsgUnreadCountChanged(int count) { unreadCount = count; on("onServiceMsgUnreadCountChanged", null); }
        public void iabPurchaseCallback(JSONObject r) { on("iabPurchaseCallback", r); }
        public void onIabQuerySkuDetailsSuccess(List<SkuDetails> list) { skuDetails = list; on("onIabQuerySkuDetailsSuccess", null); }
        public void onIabQuerySkuDetailsFail(List<String> list) { failedSkus = list; on("onIabQuerySkuDetailsFail", null); }
        public void initSuccess() { on("initSuccess", null); }
        public void initFail() { on("initFail", null); }
        public void checkPrivacySuccess() { on("checkPrivacySuccess", null); }
        public void checkPrivacyFail() { on("checkPrivacyFail", null); }
        public void fbShareLinkCallback(JSONObject r) { on("fbShareLinkCallback", r); }
        public void fbSharePhotoCallback(JSONObject r) { on("fbSharePhotoCallback", r); }
        public void twShareLinkCallback(JSONObject r) { on("twShareLinkCallback", r); }
        public void lineShareCallback(JSONObject r) { on("lineShareCallback", r); }
        public void tiktokShareCallback(JSONObject r) { on("tiktokShareCallback", r); }
        public void sendShareCallback(JSONObject r) { on("sendShareCallback", r); }
    }
}
