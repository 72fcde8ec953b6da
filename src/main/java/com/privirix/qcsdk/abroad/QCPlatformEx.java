/*
 * Holds the SDK's process-wide state and routes each public call to the helper that does the work.
 * Account calls go to AccountManager, purchases to BillingExecutor and PaymentUtil, shares to the
 * Facebook, Twitter and app-share adapters, and Play Games calls to GoogleGamesHelper. The
 * singleton keeps the game's main activity, and every entry point that takes a QCSDKCallback
 * stores it in CallbackRegistry, where InitCallback reads it back. onAppCreate runs first, then
 * checkPrivacy or init. Init shows the welcome dialog instead of starting until privacy is
 * accepted, and the dialog's result returns through onActivityResult with code 2021 to run init
 * again.
 */
package com.privirix.qcsdk.abroad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.privirix.qcsdk.abroad.activity.BindActivity;
import com.privirix.qcsdk.abroad.activity.ConfigurationChangedBroadcastReceiver;
import com.privirix.qcsdk.abroad.delegate.ServiceChatDelegate;
import com.privirix.qcsdk.abroad.fragment.WelcomeFragmentDialog;
import com.privirix.qcsdk.abroad.misc.AppShareAdapter;
import com.privirix.qcsdk.billing.AccountInfo;
import com.privirix.qcsdk.billing.AccountManager;
import com.privirix.qcsdk.billing.AdvertisingIdTask;
import com.privirix.qcsdk.billing.AgeVerificationDialog;
import com.privirix.qcsdk.billing.ApiClient;
import com.privirix.qcsdk.billing.BillingExecutor;
import com.privirix.qcsdk.billing.BirthdayUpdateCallback;
import com.privirix.qcsdk.billing.ResultCallback;
import com.privirix.qcsdk.billing.CallbackRegistry;
import com.privirix.qcsdk.billing.DeviceState;
import com.privirix.qcsdk.billing.FacebookHelper;
import com.privirix.qcsdk.billing.FacebookTokenTracker;
import com.privirix.qcsdk.billing.GoogleGamesHelper;
import com.privirix.qcsdk.billing.GoogleSignInHelper;
import com.privirix.qcsdk.billing.HttpUtil;
import com.privirix.qcsdk.billing.AgeDialogHost;
import com.privirix.qcsdk.billing.NoOpRunnable;
import com.privirix.qcsdk.billing.PaymentUtil;
import com.privirix.qcsdk.billing.PurchaseQueryTask;
import com.privirix.qcsdk.billing.SdkConfig;
import com.privirix.qcsdk.billing.ShareLinkCallback;
import com.privirix.qcsdk.billing.SharePhotoCallback;
import com.privirix.qcsdk.billing.StringCacheHolder;
import com.privirix.qcsdk.billing.TwitterDelegate;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.AppLanguageUtils;
import com.privirix.qcsdk.util.HttpReqFailCb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The SDK's core behind QCPlatform: each call is handed to the class that does its work.
 */
public class QCPlatformEx {
    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final QCPlatformEx instance = new QCPlatformEx();
    /**
     * Set by init and checkPrivacy, and cleared by onExit. showQCAgeVerDialog shows its dialog
     * over it, so that call needs one of the first two to have run since the last exit.
     */
    private Activity gameMainActivity = null;
    /**
     * Each adapter gets a name and the package constants it shares through. The tiktok adapter
     * gets two packages.
     */
    private final AppShareAdapter lineAdapter = new AppShareAdapter("line", QCPubConst.Line);
    private final AppShareAdapter tiktokAdapter = new AppShareAdapter("tiktok", QCPubConst.TikTok, QCPubConst.Zhiliaoapp);

    public static QCPlatformEx getInstance() {
        return instance;
    }

    /**
     * Ends init: a result object means the remote config was read, null that it failed.
     */
    public static class InitCallback implements ResultCallback<Object> {
        @Override
        public void onResult(Object result) {
            // SdkConfig.ready is set only on success, and before the game hears initSuccess, so
            // the game's handler already runs with ready set.
            if (result != null) {
                SdkConfig.ready = true;
                CallbackRegistry.getCallback().initSuccess();
            } else {
                CallbackRegistry.getCallback().initFail();
            }
        }
    }

    public Activity getGameMainActivity() {
        return gameMainActivity;
    }

    public void onAppCreate(Application application) {
        // ActivityUtil.init runs first because attachBaseContext checks
        // ActivityUtil.getApplication to tell whether this step has happened.
        ActivityUtil.init(application);
        AppLanguageUtils.changeAppLanguage(application, AppLanguageUtils.getAppLanguage(application));
        FacebookSdk.sdkInitialize(application);
        // From here on, configuration-change broadcasts reach
        // ConfigurationChangedBroadcastReceiver for as long as the application holds the
        // registration.
        application.registerReceiver(new ConfigurationChangedBroadcastReceiver(), new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    /**
     * The game's Application attaches its context before onAppCreate: that one is returned as it
     * is, and onAppCreate applies the language to it.
     */
    public Context attachBaseContext(Context context) {
        if (ActivityUtil.getApplication() == null) {
            return context;
        }
        return AppLanguageUtils.attachBaseContext(context, AppLanguageUtils.getAppLanguage(context));
    }

    public void init(Activity activity, JSONObject jObj, QCSDKCallback qcsdkCallback) {
        // Both are set even when init is postponed. The later init from onActivityResult then has
        // the stored callback to pass on.
        gameMainActivity = activity;
        setCallback(qcsdkCallback);
        // Init waits for the privacy choice: the welcome dialog hands the params back through
        // onActivityResult with 2021 once it is accepted.
        if (!isPrivacyAccepted()) {
            showWelcome(activity, jObj, true);
            return;
        }
        Context context = activity.getApplicationContext();
        // Started on its own thread so that init returns without waiting for it.
        new Thread(new AdvertisingIdTask(context)).start();
        SdkConfig.reportActivation(null, 3);

        BillingExecutor billing = BillingExecutor.instance;
        // enablePendingPurchases is required by the Billing library before build. BillingExecutor
        // is the purchase listener, so purchase updates reach it. A repeated init replaces the
        // client.
        billing.client = BillingClient.newBuilder(context).enablePendingPurchases().setListener(billing).build();
        BillingExecutor.startConnection(billing, new NoOpRunnable(billing));
        // The id token is requested for the app's default_web_client_id string resource, along
        // with the email.
        GoogleSignInHelper.getInstance().signInClient = GoogleSignIn.getClient(context,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .requestIdToken(ActivityUtil.getAppString("default_web_client_id"))
                        .requestEmail().build());
        FacebookHelper facebookHelper = FacebookHelper.getInstance();
        // The callback manager, login callback, token tracker and event logger are created only on
        // the first init. Later inits reuse them and only restart token tracking.
        if (facebookHelper.callbackManager == null) {
            facebookHelper.callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(facebookHelper.callbackManager, facebookHelper.loginCallback);
            facebookHelper.accessTokenTracker = new FacebookTokenTracker(facebookHelper);
            facebookHelper.appEventsLogger = AppEventsLogger.newLogger(context);
        }
        facebookHelper.accessTokenTracker.startTracking();
        ServiceChatDelegate.getInstance().init(context, jObj, qcsdkCallback);
        // Last step: InitCallback reports initSuccess or initFail once the remote config answers.
        SdkConfig.fetchConfig(new InitCallback());
    }

    public void checkPrivacy(Activity activity, JSONObject jObj, QCSDKCallback qcsdkCallback) {
        gameMainActivity = activity;
        setCallback(qcsdkCallback);
        // If privacy is already accepted, the game hears checkPrivacySuccess at once, inside this
        // call, and no dialog is shown.
        if (isPrivacyAccepted()) {
            CallbackRegistry.getCallback().checkPrivacySuccess();
        } else {
            // With isInit false, a 2021 result from this dialog does not start init in
            // onActivityResult.
            showWelcome(activity, jObj, false);
        }
    }

    private void setCallback(QCSDKCallback qcsdkCallback) {
        CallbackRegistry.callback = qcsdkCallback;
    }

    private boolean isPrivacyAccepted() {
        // Privacy counts as accepted only when the stored value is exactly "1". Any other value,
        // including null, counts as not accepted.
        return "1".equals(PaymentUtil.getEncryptedPref("com.privirix.qcabroadsdk.ProtocolCache", "protocol_privacy"));
    }

    /**
     * The permissions to ask for come in "permissions", their display names in
     * "permission_description" and the ones that must be granted in "required_permissions";
     * "add_default_permission_hint" false leaves out the network-state permission and its hint.
     */
    private void showWelcome(Activity activity, JSONObject jObj, boolean isInit) {
        StringCacheHolder.StringListCache cache = StringCacheHolder.cache;
        // The three shared lists are cleared first, so a second showing keeps nothing from the
        // previous call's permissions.
        cache.aliases.clear();
        cache.names.clear();
        cache.tags.clear();
        // The add_default_permission_hint flag is stored in SdkConfig.privacyAccepted. It is true
        // when jObj is null or the key is missing.
        SdkConfig.privacyAccepted = jObj == null || jObj.optBoolean(QCPubConst.kAddDefaultPermissionHint, true);
        if (jObj != null) {
            JSONArray permissions = jObj.optJSONArray(QCPubConst.kPermissions);
            JSONArray names = jObj.optJSONArray(QCPubConst.kPermissionDesc);
            JSONArray required = jObj.optJSONArray(QCPubConst.kRequiredPermissions);
            // Descriptions pair with permissions by index. A short or missing description array
            // leaves "" for that permission, and extra descriptions are ignored. For example,
            // three permissions with one description give names [d0, "", ""].
            for (int i = 0; permissions != null && i < permissions.length(); i++) {
                cache.aliases.add(permissions.optString(i));
                cache.names.add(names == null ? "" : names.optString(i, ""));
            }
            for (int i = 0; required != null && i < required.length(); i++) {
                cache.tags.add(required.optString(i));
            }
        }
        WelcomeFragmentDialog dialog = new WelcomeFragmentDialog();
        Bundle args = new Bundle();
        // The raw params travel with the dialog so that init can rebuild them from the "params"
        // extra in onActivityResult.
        args.putString("params", jObj == null ? null : jObj.toString());
        args.putBoolean("isInit", isInit);
        dialog.setArguments(args);
        dialog.showAllowingStateLoss(activity.getFragmentManager(), "WelcomeFragmentDialog");
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        // Results with code 2021 are consumed here and never reach the sign-in helpers.
        if (requestCode == 2021) {
            // Only an OK result flagged isInit runs init again. A cancel, a missing intent or a
            // result from a checkPrivacy dialog ends here.
            if (resultCode == Activity.RESULT_OK && intent != null && intent.getBooleanExtra("isInit", false)) {
                JSONObject params = null;
                try {
                    String text = intent.getStringExtra("params");
                    params = text == null ? null : new JSONObject(text);
                } catch (JSONException e) {
                    // Bad JSON leaves params null, and init still runs with null params.
                    e.printStackTrace();
                }
                // If the dialog stored the acceptance, this init passes the privacy check and
                // starts. Otherwise it shows the dialog again.
                init(activity, params, CallbackRegistry.getCallback());
            }
            return;
        }
        // Every other code goes to all three helpers in turn, each with the same result.
        GoogleSignInHelper.getInstance().onActivityResult(activity, requestCode, resultCode, intent);
        FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, intent);
        TwitterDelegate.getInstance().onActivityResult(requestCode, resultCode, intent);
    }

    public void login(Activity activity, JSONObject jObj) {
        // "login_type" as the backend names them ("account", "guest", "google", ...); none resumes
        // the last login.
        String loginType = jObj == null ? null : jObj.optString("login_type", null);
        AccountManager.INSTANCE.login(activity, AccountInfo.parseLoginType(loginType), false);
    }

    public void logout() {
        AccountManager.INSTANCE.logout();
    }

    public void showUserCenter(Activity activity) {
        ActivityUtil.start(activity, BindActivity.class);
    }

    public void bindAccount(Activity activity) {
        AccountManager.INSTANCE.openBindAccount(activity);
    }

    public String getAppLanguage(Context context) {
        return AppLanguageUtils.getAppLanguage(context);
    }

    public void changeAppLanguage(Context context, String language) {
        // The choice is saved before it is applied. apply() writes to storage asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("qc_language_change", language).apply();
        AppLanguageUtils.changeAppLanguage(context, language);
    }

    public void updateServiceChatLanguage(String language) {
        ServiceChatDelegate.getInstance().updateLanguage(language);
    }

    // ---------------------------------------------------------------- billing

    public void iabQuerySkuDetailsAsync(JSONObject jObj) {
        // jObj must not be null. A missing SKU list passes null on to querySkus.
        BillingExecutor.instance.querySkus(jObj.optJSONArray(QCPubConst.KeyName_SKUs), BillingClient.SkuType.INAPP);
    }

    public void iabPurchase(Activity activity, String skuDetailsJson) {
        try {
            // Only the SKU id is read from the JSON. A malformed string or a missing key is
            // printed, and no purchase starts.
            PaymentUtil.startPurchase(activity, new JSONObject(skuDetailsJson).getString(QCPubConst.KeyName_SKU));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void iabVerify(JSONObject jObj) {
        PaymentUtil.verifyPurchase(jObj, 0);
    }

    public void iabPurchaseUpdate() {
        BillingExecutor.instance.runWhenReady(new PurchaseQueryTask(BillingExecutor.instance, BillingClient.SkuType.INAPP));
    }

    /**
     * The confirmed birthday is sent as the purchase's age check sends it, with no purchase to go on.
     */
    public void showQCAgeVerDialog() {
        AgeDialogHost.getInstance().show(gameMainActivity, new AgeVerificationDialog.AgeConfirmListener() {
            @Override
            public void onSuccess(String birthday) {
                BirthdayUpdateCallback.send(birthday, null);
            }
        });
    }

    // ---------------------------------------------------------------- shares

    public void fbShareLink(Activity activity, String link) {
        FacebookHelper helper = FacebookHelper.getInstance();
        ShareDialog dialog = new ShareDialog(activity);
        // The callback is registered on the callbackManager that init creates, so this needs init
        // to have run. The link is handed to the callback along with the helper.
        dialog.registerCallback(helper.callbackManager, new ShareLinkCallback(helper, link));
        dialog.show(new ShareLinkContent.Builder().setContentUrl(Uri.parse(link)).build());
    }

    public void fbSharePhoto(Activity activity, Bitmap bitmap) {
        FacebookHelper helper = FacebookHelper.getInstance();
        ShareDialog dialog = new ShareDialog(activity);
        dialog.registerCallback(helper.callbackManager, new SharePhotoCallback(helper));
        SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
        dialog.show(new SharePhotoContent.Builder().addPhoto(photo).build());
    }

    public void twitterShareLaunchComposer(Activity activity, Uri imageUri, String text) {
        TwitterDelegate.getInstance().shareTweet(activity, imageUri, text);
    }

    public void twitterShareLink(Activity activity, String text, Uri imageUri, String link) {
        // The link is appended to the text after one space. For example, text "Join" and link L
        // give "Join L". The image is passed as in the composer share.
        TwitterDelegate.getInstance().shareTweet(activity, imageUri, text + " " + link);
    }

    public void lineShareText(Activity activity, String msg) {
        lineAdapter.shareText(activity, msg);
    }

    public void lineShareImage(Activity activity, String url) {
        lineAdapter.shareImage(activity, Arrays.asList(url));
    }

    public void lineShareImageNative(Activity activity, String url) {
        lineAdapter.shareImage(activity, Arrays.asList(url));
    }

    public void lineShareImageNative(Activity activity, Bitmap bitmap) {
        try {
            // The bitmap goes to a fixed file name in the cache dir, so each share overwrites the
            // previous file. PNG is lossless and ignores the quality value of 100.
            File file = new File(activity.getCacheDir(), "line_share.png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            lineAdapter.shareImage(activity, Arrays.asList(file.getPath()));
        } catch (Exception e) {
            // Any write or share failure is only printed, and nothing is reported to the game from
            // here.
            e.printStackTrace();
        }
    }

    public void lineShareVideo(Activity activity, String url) {
        lineAdapter.shareVideo(activity, Arrays.asList(url));
    }

    public void tikTokShareImage(Activity activity, String[] imageList) {
        tiktokAdapter.shareImage(activity, Arrays.asList(imageList));
    }

    public void tikTokShareVideo(Activity activity, String[] videoList) {
        tiktokAdapter.shareVideo(activity, Arrays.asList(videoList));
    }

    public void sendShareFile(Activity activity, String filePath) {
        sendShareFile(activity, filePath, null);
    }

    /**
     * The apps offered are those taking one of mimeTypes (any type when none is given);
     * PaymentUtil.shareFile shows them, of the apps taking the file's type, and hides the rest.
     */
    public void sendShareFile(Activity activity, String filePath, String[] mimeTypes) {
        List<String> packages = new ArrayList<>();
        for (String type : mimeTypes == null || mimeTypes.length == 0 ? new String[]{"*/*"} : mimeTypes) {
            Intent send = new Intent(Intent.ACTION_SEND).setType(type);
            for (android.content.pm.ResolveInfo info : activity.getPackageManager().queryIntentActivities(send, 0)) {
                packages.add(info.activityInfo.packageName);
            }
        }
        PaymentUtil.shareFile(activity, filePath, packages);
    }

    // ---------------------------------------------------------------- Play Games

    public boolean isGoogleGameAvailable() {
        return GoogleGamesHelper.instance.isSignedIn();
    }

    public void showGoogleAchievements(Activity activity) {
        GoogleGamesHelper.instance.showAchievements(activity);
    }

    public void showGoogleLeaderBoard(Activity activity, String leaderBoardID) {
        GoogleGamesHelper.instance.showLeaderBoard(activity, leaderBoardID);
    }

    public void unlockGoogleAchievement(String achievementID) {
        GoogleGamesHelper.instance.unlock(achievementID);
    }

    public void unlockGoogleAchievement(String achievementID, int numSteps) {
        GoogleGamesHelper.instance.increment(achievementID, numSteps);
    }

    public void revealGoogleAchievement(String achievementID) {
        GoogleGamesHelper.instance.reveal(achievementID);
    }

    public void submitGoogleLeaderBoardScore(String leaderBoardID, long score) {
        GoogleGamesHelper.instance.submitScore(leaderBoardID, score);
    }

    // ---------------------------------------------------------------- events

    public AppEventsLogger getFbEventLogger() {
        return FacebookHelper.getInstance().appEventsLogger;
    }

    /**
     * The event name is under "def_event"; every other key goes along as a parameter.
     */
    public void logEvent(Activity activity, JSONObject eventInfo) {
        Bundle params = new Bundle();
        // Values are read with optString, so numbers and booleans go to the logger as text. For
        // example, {"def_event":"lvl","level":3} logs "lvl" with level "3".
        Iterator<String> keys = eventInfo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!QCPubConst.KeyDefEvent.equals(key)) {
                params.putString(key, eventInfo.optString(key));
            }
        }
        getFbEventLogger().logEvent(eventInfo.optString(QCPubConst.KeyDefEvent), params);
    }

    public void customEvent(Activity activity, JSONObject jObj) {
        logEvent(activity, jObj);
    }

    public void purchaseEvent(Activity activity, JSONObject jObj) {
        // The price is parsed as a BigDecimal and defaults to "0"; the currency defaults to USD. A
        // non-numeric price throws NumberFormatException, and an unknown currency code throws
        // IllegalArgumentException.
        getFbEventLogger().logPurchase(new BigDecimal(jObj.optString(QCPubConst.KeyPrice, "0")),
                Currency.getInstance(jObj.optString(QCPubConst.KeyCurrency, "USD")));
    }

    /**
     * Sends the event to the backend's log; the game's callback hears the reply.
     */
    public void trackPoint(String eventName, HttpCallback callback) {
        HashMap<String, String> headers = new HashMap<>();
        // Accept-Language carries the SDK's current app language.
        headers.put("Accept-Language", AppLanguageUtils.getCurAppLanguage());
        HashMap<String, Object> params = new HashMap<>();
        params.put("message", "track " + eventName);
        // The event goes out as the message "track <name>" in a POST. The reply or the error goes
        // straight to the game's callback, which is an HttpUtil.ResponseCallback.
        new ApiClient().sendRequest(new String[]{PaymentUtil.buildSdkUrl("https://%s.gamesdk.example/error")},
                headers, params, HttpUtil.HttpMethod.POST, callback);
    }

    // ---------------------------------------------------------------- service chat

    public void openServiceChat(Activity activity, String channel) {
        ServiceChatDelegate.getInstance().openServiceChat(activity, channel, null);
    }

    public int getServiceMsgUnreadCount() {
        return ServiceChatDelegate.getInstance().getServiceMsgUnreadCount();
    }

    public void setPushTokenAndPlatform(String pushToken, String platform) {
        ServiceChatDelegate.getInstance().setPushTokenAndPlatform(pushToken, platform);
    }

    // ---------------------------------------------------------------- the rest

    /**
     * The device id the backend gave at activation, or the Android id before that.
     */
    public String getUUID(Activity activity) {
        String deviceId = PaymentUtil.getEncryptedPref("com.privirix.qcabroadsdk.ActivationCache", "device_id");
        return deviceId != null ? deviceId : DeviceState.getAndroidId(ActivityUtil.getAppContext());
    }

    public void setHttpReqFailCb(HttpReqFailCb callback) {
        // This is a static field, so the last callback set here is the one every ApiClient shares.
        ApiClient.failCallback = callback;
    }

    public void onConfigurationChanged(Context context) {
        AppLanguageUtils.changeAppLanguage(context, AppLanguageUtils.getAppLanguage(context));
    }

    public void onDestroy() {
        // Both are null-checked because onDestroy can come before init has created the billing
        // client or the token tracker.
        if (BillingExecutor.instance.client != null) {
            BillingExecutor.instance.client.endConnection();
        }
        AccessTokenTracker tracker = FacebookHelper.getInstance().accessTokenTracker;
        if (tracker != null) {
            tracker.stopTracking();
        }
    }

    public void onExit() {
        // gameMainActivity is cleared, so showQCAgeVerDialog needs a new init or checkPrivacy
        // after exit.
        ActivityUtil.finishAll();
        gameMainActivity = null;
    }
}
