/*
 * Exposes the SDK to the game as one eagerly built singleton whose methods mostly forward straight
 * to QCPlatformEx.getInstance(). The static gameMainActivity is the shared state. init and
 * checkPrivacy store the activity they receive, and most forwarding methods hand that stored
 * activity on, so those calls pass null until one of the two has run. Besides
 * getApplicationContext, the methods with logic of their own are changeAppLanguage, which filters
 * requests; onExit, which chains two calls; and showShareDialog, which builds and animates a share
 * sheet.
 */
package com.privirix.qcsdk.abroad;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.facebook.appevents.AppEventsLogger;
import com.privirix.qcsdk.billing.ChildItemAnimListener;
import com.privirix.qcsdk.billing.DialogScaleListener;
import com.privirix.qcsdk.billing.ShareSheetDialog;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.HttpReqFailCb;

import org.json.JSONObject;

public class QCPlatform {
    /**
     * Built when the class loads and never replaced; the private constructor leaves getInstance as
     * the only way to reach it.
     */
    private static final QCPlatform ourInstance = new QCPlatform();
    private QCPlatform() {}
    public static QCPlatform getInstance() {
        return ourInstance;
    }

    /**
     * Public and static, so any code can read or overwrite it. It holds whichever activity init or
     * checkPrivacy received last and stays null before either runs.
     */
    public static Activity gameMainActivity = null;

    /**
     * Takes the context as an argument rather than reading gameMainActivity, so it can be called
     * before init has stored an activity.
     */
    public Context attachBaseContext(Context context)
    {
        return QCPlatformEx.getInstance().attachBaseContext(context);
    }

    public void bindAccount()
    {
        QCPlatformEx.getInstance().bindAccount(gameMainActivity);
    }

    public void changeAppLanguage(String language)
    {
        // When ActivityUtil.getString returns "1" for the qc_is_tw_special_edition key, every
        // language change request is ignored. This check already goes through
        // getApplicationContext, so it can throw before any language is compared.
        if ("1".equals(ActivityUtil.getString(getApplicationContext(), "qc_is_tw_special_edition"))) {
            return;
        }
        String nowLanguage = getInstance().getAppLanguage();
        // Null or empty requests, and requests for the language already in use, do nothing. For
        // example, with getAppLanguage returning "en", passing "en" is skipped, while "ja"
        // switches the app language first and the service chat language second.
        if(!TextUtils.isEmpty(language) && !language.equals(nowLanguage))
        {
            QCPlatformEx.getInstance().changeAppLanguage(getApplicationContext(), language);
            QCPlatformEx.getInstance().updateServiceChatLanguage(language);
        }
    }

    public void checkPrivacy(Activity activity, JSONObject jObj, QCSDKCallback qcsdkCallback)
    {
        // The activity is stored before forwarding, so anything the forwarded call reaches through
        // this class already sees the new gameMainActivity.
        gameMainActivity = activity;
        QCPlatformEx.getInstance().checkPrivacy(activity, jObj, qcsdkCallback);
    }

    public void customEvent(JSONObject jObj)
    {
        QCPlatformEx.getInstance().customEvent(gameMainActivity, jObj);
    }

    public void fbShareLink(String link)
    {
        QCPlatformEx.getInstance().fbShareLink(gameMainActivity, link);
    }

    public void fbSharePhoto(Bitmap b)
    {
        QCPlatformEx.getInstance().fbSharePhoto(gameMainActivity, b);
    }

    public String getAppLanguage()
    {
        return QCPlatformEx.getInstance().getAppLanguage(getApplicationContext());
    }

    public Context getApplicationContext()
    {
        // Resolution order is the stored activity's application context, then ActivityUtil's app
        // context. If ActivityUtil holds no Application, an IllegalArgumentException is thrown
        // whose message points to onAppCreate.
        if (gameMainActivity == null)
        {
            if (ActivityUtil.getApplication() == null)
            {
                throw new IllegalArgumentException("The Application of qcsdk is null! Please use this 'QCPlatform.getInstance().onAppCreate(Application app)' to set it first.");
            }
            else
            {
                return ActivityUtil.getAppContext();
            }
        }
        else
        {
            return gameMainActivity.getApplicationContext();
        }
    }

    public AppEventsLogger getFbEventLogger()
    {
        return QCPlatformEx.getInstance().getFbEventLogger();
    }

    public int getServiceMsgUnreadCount()
    {
        return QCPlatformEx.getInstance().getServiceMsgUnreadCount();
    }

    public String getUUID()
    {
        return QCPlatformEx.getInstance().getUUID(gameMainActivity);
    }

    public void iabPurchase(String skuDetailsJson)
    {
        QCPlatformEx.getInstance().iabPurchase(gameMainActivity, skuDetailsJson);
    }

    public void iabPurchaseUpdate()
    {
        QCPlatformEx.getInstance().iabPurchaseUpdate();
    }

    public void iabQuerySkuDetailsAsync(JSONObject jObj)
    {
        QCPlatformEx.getInstance().iabQuerySkuDetailsAsync(jObj);
    }

    public void iabVerify(JSONObject jObj)
    {
        QCPlatformEx.getInstance().iabVerify(jObj);
    }

    public void init(Activity activity, JSONObject jObj, QCSDKCallback qcsdkCallback)
    {
        // Same order as checkPrivacy: the activity is stored first, replacing any earlier one,
        // even if QCPlatformEx's init later fails.
        gameMainActivity = activity;
        QCPlatformEx.getInstance().init(activity, jObj, qcsdkCallback);
    }

    public boolean isGoogleGameAvailable()
    {
        return QCPlatformEx.getInstance().isGoogleGameAvailable();
    }

    public void lineShareImage(String url)
    {
        QCPlatformEx.getInstance().lineShareImage(gameMainActivity, url);
    }

    public void lineShareImageNative(Bitmap b)
    {
        QCPlatformEx.getInstance().lineShareImageNative(gameMainActivity, b);
    }

    public void lineShareImageNative(String url)
    {
        QCPlatformEx.getInstance().lineShareImageNative(gameMainActivity, url);
    }

    public void lineShareText(String msg)
    {
        QCPlatformEx.getInstance().lineShareText(gameMainActivity, msg);
    }

    public void lineShareVideo(String url)
    {
        QCPlatformEx.getInstance().lineShareVideo(gameMainActivity, url);
    }

    public void logEvent(JSONObject eventInfo){
        QCPlatformEx.getInstance().logEvent(gameMainActivity, eventInfo);
    }

    public void login(JSONObject jObj)
    {
        QCPlatformEx.getInstance().login(gameMainActivity, jObj);
    }

    public void logout()
    {
        QCPlatformEx.getInstance().logout();
    }

    /**
     * The result is routed with the stored activity, not with whichever activity actually received
     * it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        QCPlatformEx.getInstance().onActivityResult(gameMainActivity, requestCode, resultCode, intent);
    }

    /**
     * Takes the Application directly and leaves gameMainActivity untouched.
     */
    public void onAppCreate(Application application)
    {
        QCPlatformEx.getInstance().onAppCreate(application);
    }

    public void onConfigurationChanged(Context context)
    {
        QCPlatformEx.getInstance().onConfigurationChanged(context);
    }

    public void onDestroy()
    {
        QCPlatformEx.getInstance().onDestroy();
    }

    public void onExit()
    {
        // onDestroy is forwarded before QCPlatformEx.onExit, so the exit step always follows the
        // destroy step.
        onDestroy();
        QCPlatformEx.getInstance().onExit();
    }

    public void openServiceChat(String url)
    {
        QCPlatformEx.getInstance().openServiceChat(gameMainActivity, url);
    }

    public void purchaseEvent(JSONObject jObj)
    {
        QCPlatformEx.getInstance().purchaseEvent(gameMainActivity, jObj);
    }

    public void revealGoogleAchievement(String achievementID)
    {
        QCPlatformEx.getInstance().revealGoogleAchievement(achievementID);
    }

    public void sendShareFile(String filePath)
    {
        QCPlatformEx.getInstance().sendShareFile(gameMainActivity, filePath);
    }

    public void sendShareFile(String filePath, String[] mimeTypes)
    {
        QCPlatformEx.getInstance().sendShareFile(gameMainActivity, filePath, mimeTypes);
    }

    public void setHttpReqFailCb(HttpReqFailCb callback)
    {
        QCPlatformEx.getInstance().setHttpReqFailCb(callback);
    }

    public void setPushTokenAndPlatform(String pushToken, String platform)
    {
        QCPlatformEx.getInstance().setPushTokenAndPlatform(pushToken, platform);
    }

    public void showGoogleAchievements()
    {
        QCPlatformEx.getInstance().showGoogleAchievements(gameMainActivity);
    }

    public void showGoogleLeaderBoard(String leaderBoardID)
    {
        QCPlatformEx.getInstance().showGoogleLeaderBoard(gameMainActivity, leaderBoardID);
    }

    public void showQCAgeVerDialog()
    {
        QCPlatformEx.getInstance().showQCAgeVerDialog();
    }

    /**
     * Shows the share sheet over gameMainActivity and animates it in. Nothing is shown if
     * ShareSheetDialog yields no dialog.
     */
    public void showShareDialog(String link) {
        // Both handled items dismiss the sheet before sharing, so the share UI opens with the
        // sheet gone. Taps on any other view id are ignored and leave the sheet open.
        ShareSheetDialog.ShareListener listener = new ShareSheetDialog.ShareListener() {
            @Override
            public void onItemClick(Dialog mShareSheetDialog, View view) {
                int id = view.getId();
                if (id == R.id.share_facebook_view) {
                    if (mShareSheetDialog != null) {
                        mShareSheetDialog.dismiss();
                    }
                    QCPlatform.getInstance().fbShareLink(link);
                } else if (id == R.id.share_twitter_view) {
                    if (mShareSheetDialog != null) {
                        mShareSheetDialog.dismiss();
                    }
                    // A null image Uri is passed and the link becomes the composer text, so only
                    // text reaches the Twitter composer.
                    QCPlatform.getInstance().twitterShareLaunchComposer(null, link);
                }
            }
        };
        // Read from the static field, so the sheet is built over whichever activity init or
        // checkPrivacy stored last, or over null if neither has run.
        Activity activity = QCPlatform.gameMainActivity;
        // 根据提供的参数初始化 ShareSheetDialog 对象。
        ShareSheetDialog shareDialog = new ShareSheetDialog(activity, null, listener);
        // 获取dialog。
        Dialog dialog = shareDialog.dialog;
        if (dialog != null) {

            dialog.show();

            // Values run from 1 to 0 and back to 1 over animationDuration. The overshoot
            // interpolator lets them pass beyond the ends before settling, and DialogScaleListener
            // receives each value.
            ValueAnimator parentVa = ValueAnimator.ofFloat(1f, 0f, 1f);
            parentVa.setDuration(shareDialog.animationDuration);
            parentVa.setInterpolator(new OvershootInterpolator());
            parentVa.addUpdateListener(new DialogScaleListener(shareDialog));
            parentVa.start();

            // Every item is first moved down 600 px and made fully transparent, so items whose
            // animators are still waiting out their start delay are not seen at their resting
            // place.
            int itemCount = shareDialog.popList.getChildCount();
            for (int i = 0; i < itemCount; i++) {
                View childView = shareDialog.popList.getChildAt(i);
                childView.setTranslationY(600f);
                childView.setAlpha(0f);
            }

            // Start delays grow by 100 ms per item, so with three items the animators begin at 0,
            // 100 and 200 ms, each running for animationDuration.
            long startDelay = 0L;
            for (int i = 0; i < itemCount; i++) {
                View childView = shareDialog.popList.getChildAt(i);
                // Each item's value falls from 1 to 0 and goes to a ChildItemAnimListener bound to
                // that item's view.
                ValueAnimator va = ValueAnimator.ofFloat(1f, 0f);
                va.setDuration(shareDialog.animationDuration);
                va.setInterpolator(new OvershootInterpolator());
                va.addUpdateListener(new ChildItemAnimListener(shareDialog, childView));
                va.setStartDelay(startDelay);
                va.start();
                startDelay += 100L;
            }
        }
    }

    public void showUserCenter()
    {
        QCPlatformEx.getInstance().showUserCenter(gameMainActivity);
    }

    public void submitGoogleLeaderBoardScore(String leaderBoardID, long score)
    {
        QCPlatformEx.getInstance().submitGoogleLeaderBoardScore(leaderBoardID, score);
    }

    public void tikTokShareImage(String[] imageList)
    {
        QCPlatformEx.getInstance().tikTokShareImage(gameMainActivity, imageList);
    }

    public void tikTokShareVideo(String[] videoList)
    {
        QCPlatformEx.getInstance().tikTokShareVideo(gameMainActivity, videoList);
    }

    /**
     * Takes no activity, so it can be called before gameMainActivity is set.
     */
    public void trackPoint(String eventName, HttpCallback callback)
    {
        QCPlatformEx.getInstance().trackPoint(eventName, callback);
    }

    public void twitterShareLaunchComposer(Uri imageUri, String text)
    {
        QCPlatformEx.getInstance().twitterShareLaunchComposer(gameMainActivity, imageUri, text);
    }

    public void twitterShareLink(String text, Uri imageUri, String link)
    {
        QCPlatformEx.getInstance().twitterShareLink(gameMainActivity, text, imageUri, link);
    }

    public void unlockGoogleAchievement(String achievementID)
    {
        QCPlatformEx.getInstance().unlockGoogleAchievement(achievementID);
    }

    public void unlockGoogleAchievement(String achievementID, int numSteps)
    {
        QCPlatformEx.getInstance().unlockGoogleAchievement(achievementID, numSteps);
    }

    /**
     * Forwards only the chat language. Unlike changeAppLanguage, it neither checks the current
     * language nor changes the app language.
     */
    public void updateServiceChatLanguage(String language)
    {
        QCPlatformEx.getInstance().updateServiceChatLanguage(language);
    }
}
