/*
 * Exercises the SDK's share calls and checks what reaches the system: activities started for
 * result (the Facebook ShareDialog with code 64207, Twitter sign-in with 140, the chooser with
 * 10023), plain intents for LINE, TikTok and the composer, toasts, and the Recorder's callbacks.
 * Other apps are installed into the shadow package manager with send filters, so the SDK's
 * installed checks and type matching see them. Files appear as content URIs under the FileProvider
 * authority in PROVIDER. Results come back through QCPlatform.onActivityResult or broadcasts, as
 * they would from a game and the system.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import com.facebook.share.widget.ShareDialog;
import com.privirix.qcsdk.abroad.QCPlatform;
import com.privirix.qcsdk.abroad.QCPubConst;
import com.privirix.qcsdk.abroad.R;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

public class ShareTest extends SdkTestBase {
    private static final String LINK = "https://game.example/event";
    /**
     * The path after the authority names the root: cache/ for getCacheDir and files/ for
     * getFilesDir, as the URIs asserted below show.
     */
    private static final String PROVIDER = "content://com.privirix.qcsdk.abroad.privirix.fileprovider/";
    private final QCPlatform sdk = QCPlatform.getInstance();

    /** FileProvider keeps its roots in a static cache, and every test has its own data dir. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Runs after SdkTestBase.startSdk, since JUnit runs a superclass's @Before methods first;
        // getDeclaredField throws if the private field is absent, which fails setup for every test
        // here.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Another app, installed with an activity that takes ACTION_SEND(_MULTIPLE) of the types. */
    private ComponentName install(String packageName, String label, String... types) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is the label that the chooser callback reports as appName, for example
        // "Mail".
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(game.getPackageManager());
        pm.installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".ShareActivity");
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        // CATEGORY_DEFAULT is needed for the filter to match implicit intents that are resolved to
        // start an activity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String type : types) {
            filter.addDataType(type);
        }
        pm.addIntentFilterForActivity(component, filter);
        return component;
    }

    private static String toast() {
        // Idles first so that a toast posted to the main looper is shown; gives the latest toast
        // of the test, so a call that shows none leaves the earlier text.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private IntentForResult started() {
        // Consumes the next activity started for result, or gives null when none was started.
        return shadowOf(game).getNextStartedActivityForResult();
    }

    @Test
    public void fbShareLinkReportsThePostAndToastsADialogError() throws Exception {
        initAfterPrivacy();
        sdk.fbShareLink(LINK);
        IntentForResult share = started();
        // 64207 is the request code the share is started with; the same code routes the result
        // back below.
        assertEquals(64207, share.requestCode);
        assertEquals(ShareDialog.ACTION_SHARE, share.intent.getAction());
        assertEquals(LINK, share.intent.getStringExtra(ShareDialog.EXTRA_CONTENT_URL));
        // The game forwards the result through QCPlatform.onActivityResult; a post id in the data
        // yields fbShareLinkCallback with url and post_id.
        sdk.onActivityResult(64207, Activity.RESULT_OK, new Intent().putExtra(ShareDialog.EXTRA_POST_ID, "post-1"));
        JSONObject result = callback.last("fbShareLinkCallback");
        assertEquals(LINK, result.getString("url"));
        assertEquals("post-1", result.getString("post_id"));

        // Only events are cleared, which is enough for the isEmpty check after the failing share.
        callback.events.clear();
        sdk.fbShareLink(LINK);
        // An error with code -8 is shown as "Share err(-8) " followed by the localized time-out
        // text, and no callback is made.
        sdk.onActivityResult(64207, Activity.RESULT_OK, new Intent()
                .putExtra(ShareDialog.EXTRA_ERROR, "timed out").putExtra(ShareDialog.EXTRA_ERROR_CODE, -8));
        assertEquals("Share err(-8) " + game.getString(R.string.qc_err_fb_share_time_out), toast());
        assertTrue(callback.events.isEmpty());
    }

    @Test
    public void fbSharePhotoReportsThePost() throws Exception {
        initAfterPrivacy();
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        sdk.fbSharePhoto(photo);
        IntentForResult share = started();
        assertEquals(64207, share.requestCode);
        ArrayList<Bitmap> photos = share.intent.getParcelableArrayListExtra(ShareDialog.EXTRA_PHOTOS);
        // The Bitmap reaches the intent as the same instance, not a copy.
        assertSame(photo, photos.get(0));
        sdk.onActivityResult(64207, Activity.RESULT_OK, new Intent().putExtra(ShareDialog.EXTRA_POST_ID, "post-2"));
        assertEquals("post-2", callback.last("fbSharePhotoCallback").getString("post_id"));
    }

    @Test
    public void twitterSharesSignInFirstAndTheComposerReportsTheTweet() throws Exception {
        Uri image = Uri.parse(PROVIDER + "cache/shot.png");
        // No init and no Twitter session: the share first starts the authorize screen with request
        // code 140, and the composer waits for its answer.
        sdk.twitterShareLaunchComposer(image, "my score");
        IntentForResult auth = started();
        assertEquals(140, auth.requestCode);
        assertEquals(TwitterAuthClient.ACTION_AUTHORIZE, auth.intent.getAction());
        // The authorize answer signs the user in; its user id 42, the pending text and the image
        // then appear in the composer intent.
        sdk.onActivityResult(140, Activity.RESULT_OK, new Intent().putExtra(TwitterAuthClient.EXTRA_USER_ID, 42L)
                .putExtra(TwitterAuthClient.EXTRA_SCREEN_NAME, "player")
                .putExtra(TwitterAuthClient.EXTRA_TOKEN, "token").putExtra(TwitterAuthClient.EXTRA_TOKEN_SECRET, "secret"));
        Intent composer = shadowOf(game).getNextStartedActivity();
        assertEquals(ComposerActivity.class.getName(), composer.getComponent().getClassName());
        assertEquals(42L, composer.getLongExtra(ComposerActivity.EXTRA_USER_ID, 0));
        assertEquals("my score", composer.getStringExtra(ComposerActivity.EXTRA_TEXT));
        assertEquals(image, composer.getParcelableExtra(ComposerActivity.EXTRA_IMAGE_URI));

        // Signed in now: the link share opens the composer at once.
        sdk.twitterShareLink("Join me", null, LINK);
        // Text and link are joined with one space; the null second argument adds nothing to the
        // text.
        assertEquals("Join me " + LINK, shadowOf(game).getNextStartedActivity().getStringExtra(ComposerActivity.EXTRA_TEXT));

        // The composer's upload result arrives as a broadcast limited to the game's package; its
        // long tweet id 7 is reported as the string "7".
        game.sendBroadcast(new Intent("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS")
                .setPackage(game.getPackageName()).putExtra("EXTRA_TWEET_ID", 7L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7", callback.last("twShareLinkCallback").getString("tweet_id"));
        assertNull(TwitterCore.getInstance().getSessionManager().getActiveSession());
    }

    @Test
    public void lineSharesGoToLineOnceInstalled() throws Exception {
        sdk.lineShareText("hello");
        // Without the LINE package there is a toast, no activity and no callback.
        assertEquals("App not installed: line", toast());
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(callback.events.isEmpty());

        // Once it is installed with text, image and video filters, the same calls start intents
        // aimed at the LINE package.
        install(QCPubConst.Line, "LINE", "text/plain", "image/*", "video/*");
        sdk.lineShareText("hello");
        Intent text = shadowOf(game).getNextStartedActivity();
        assertEquals(QCPubConst.Line, text.getPackage());
        assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("hello", callback.last("lineShareCallback").getString("content"));

        // A Bitmap is written as cache/line_share.png and sent by its provider URI; the file is
        // checked to hold bytes.
        sdk.lineShareImageNative(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Intent image = shadowOf(game).getNextStartedActivity();
        assertEquals(QCPubConst.Line, image.getPackage());
        assertEquals("image/*", image.getType());
        assertEquals(Uri.parse(PROVIDER + "cache/line_share.png"), image.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(game.getCacheDir(), "line_share.png").length() > 0);

        // A URI string is sent unchanged as the stream.
        sdk.lineShareImage("content://media/external/images/media/1");
        assertEquals(Uri.parse("content://media/external/images/media/1"),
                shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
        // One callback per successful share; the call made before LINE was installed reported
        // none.
        assertEquals(3, callback.events.size());
    }

    @Test
    public void tikTokShareSendsEveryFileToTheInstalledTikTok() throws Exception {
        install(QCPubConst.Zhiliaoapp, "TikTok", "video/*", "image/*");
        // The files are never written, yet both are sent in order as provider URIs in one
        // ACTION_SEND_MULTIPLE.
        File first = new File(game.getFilesDir(), "a.mp4");
        File second = new File(game.getFilesDir(), "b.mp4");
        sdk.tikTokShareVideo(new String[]{first.getPath(), second.getPath()});
        Intent sent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(QCPubConst.Zhiliaoapp, sent.getPackage());
        ArrayList<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse(PROVIDER + "files/a.mp4"), streams.get(0));
        assertEquals(Uri.parse(PROVIDER + "files/b.mp4"), streams.get(1));
        assertEquals("tiktok", callback.last("tiktokShareCallback").getString("channel"));
    }

    @Test
    public void sendShareFileOffersTheAppsTakingTheTypeAndReportsTheChosenOne() throws Exception {
        File file = new File(game.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        sdk.sendShareFile(file.getPath());
        // No app is installed yet to take the file's type, so only this toast appears.
        assertEquals("Add apps to share", toast());

        ComponentName mail = install("com.example.mail", "Mail", "*/*");
        ComponentName gallery = install("com.example.gallery", "Gallery", "image/*");
        // Apps are installed now, but the missing file gives a toast and starts nothing.
        sdk.sendShareFile(new File(game.getCacheDir(), "missing.png").getPath());
        assertEquals("File not exists", toast());
        assertNull(started());

        sdk.sendShareFile(file.getPath());
        IntentForResult chooser = started();
        // The chooser wraps an ACTION_SEND; the three bytes are no real PNG, so image/png reflects
        // the .png name.
        assertEquals(10023, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals(Uri.parse(PROVIDER + "cache/shot.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(0, chooser.intent.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS).length);

        IntentSender chosen = chooser.intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT_INTENT_SENDER);
        // The test plays the system's part: it sends the chooser's IntentSender with the chosen
        // component, and after idling the SDK reports that app's label.
        chosen.sendIntent(game, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, mail), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mail", callback.last("sendShareCallback").getString("appName"));

        // Only the apps taking one of the given types are offered; the others are hidden.
        sdk.sendShareFile(file.getPath(), new String[]{"message/rfc822"});
        assertEquals(gallery, started().intent.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS)[0]);
    }

    @Test
    public void shareSheetAnimatesInAndItsItemsStartTheShares() {
        initAfterPrivacy();
        sdk.showShareDialog(LINK);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        View facebook = sheet.findViewById(R.id.share_facebook_view);
        // Two seconds of looper time let the entry animations end at full alpha, no vertical
        // offset and full scale.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1f, facebook.getAlpha(), 0.001f);
        assertEquals(0f, facebook.getTranslationY(), 0.001f);
        assertEquals(1f, sheet.findViewById(R.id.upLayout).getScaleX(), 0.001f);

        // A click closes the sheet and starts the Facebook link share with the sheet's link.
        facebook.performClick();
        assertFalse(sheet.isShowing());
        assertEquals(LINK, started().intent.getStringExtra(ShareDialog.EXTRA_CONTENT_URL));

        sdk.showShareDialog(LINK);
        sheet = ShadowDialog.getLatestDialog();
        // The Twitter item likewise closes the sheet and begins with the sign-in request.
        sheet.findViewById(R.id.share_twitter_view).performClick();
        assertFalse(sheet.isShowing());
        assertEquals(TwitterAuthClient.ACTION_AUTHORIZE, started().intent.getAction());
    }
}
