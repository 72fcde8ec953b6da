/*
 * Central Android helper that keeps the Application given to init and a list of activities
 * registered by the SDK. The last entry in that list serves as the current activity for dialogs,
 * progress bars and finishAll. Most UI work is posted to the main looper through runOnUIThread, so
 * callers on any thread see their toast, dialog or progress change later, not at once. It also
 * resolves resources by name, reads manifest meta-data, picks the server language from an edition
 * flag and the device locale, and checks runtime permissions. init must run before any method that
 * reaches sApp, or those calls throw NullPointerException.
 */
package com.privirix.qcsdk.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.privirix.qcsdk.abroad.QCPlatformEx;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.abroad.activity.QCBaseActivity;
import com.privirix.qcsdk.abroad.activity.WebViewActivity;
import com.privirix.qcsdk.billing.AccountManager;
import com.privirix.qcsdk.billing.CustomAlertDialog;

import java.util.ArrayList;
import java.util.Locale;

public final class ActivityUtil {
    /**
     * Set only by init. getAppContext, getAppPackageName, getApplication and getAppMetaData all
     * read it.
     */
    private static Application sApp;

    /**
     * Kept in the order of addActivity calls, so the last element is the current activity. It is
     * not synchronized, and adding the same activity twice lists it twice.
     */
    private static ArrayList<Activity> sActivityList = new ArrayList<>();

    public static void addActivity(Activity activity) {
        sActivityList.add(activity);
    }

    /**
     * Returns -1 for a null activity or for a denied permission when showRationale is false.
     * Returns 0 when the permission is granted or the system is below API 23, where permissions
     * are granted at install. Returns 450 once a request has been posted.
     */
    public static int checkPermission(final Activity activity, final String permission,
                                      final String rationale, final boolean showRationale,
                                      final int requestCode) {
        if (activity == null) {
            return -1;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            return checkPermissionImpl(activity, permission, rationale, showRationale, requestCode);
        } else {
            return 0;
        }
    }

    private static int checkPermissionImpl(
            final Activity activity,
            final String permission,
            final String rationale,
            final boolean showRationale,
            final int requestCode) {
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return 0;
        }
        if (!showRationale) {
            return -1;
        }
        // The request is posted, so its outcome arrives later through the activity's
        // onRequestPermissionsResult with requestCode.
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.shouldShowRequestPermissionRationale(permission)) {
                    if (rationale != null) {
                        ActivityUtil.showToast(rationale, Gravity.CENTER, true);
                    }
                }
                activity.requestPermissions(new String[] { permission }, requestCode);
            }
        });
        return 450;
    }

    public static void finish(Activity activity) {
        activity.finish();
        // Passing 0, 0 right after finish turns off the exit animation.
        activity.overridePendingTransition(0, 0);
    }

    public static void finishAll() {
        for (Activity item : sActivityList) {
            if (!item.isFinishing()) {
                // Each activity that is still alive is closed. SDK activities first dismiss their
                // dialog, so it is not left attached to a closing window.
                if (item instanceof QCBaseActivity) {
                    ((QCBaseActivity) item).dismissDialog();
                }
                item.finish();
                item.overridePendingTransition(0, 0);
            }
        }

        // Clearing drops entries even if their own removeActivity has not run yet, so
        // getCurrentActivity returns null until the next addActivity.
        sActivityList.clear();
    }

    public static void fullScreenMode(final Activity activity) {
        int version = android.os.Build.VERSION.SDK_INT;
        // API 12 to 18 gets only the hide-navigation and fullscreen flags. API 19 and up adds
        // immersive sticky and layout flags, so bars swiped into view hide again by themselves.
        // API 11 and below is left unchanged.
        if (version > 11 && version < 19) {
            View v = activity.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (version >= 19) {
            View decorView = activity.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //for new api versions.
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    public static Context getAppContext() {
        // Throws NullPointerException if init has not been called.
        return sApp.getApplicationContext();
    }

    public static String getAppMetaData(String metaName) {
        String value = null;
        try {
            // Returns null when the package is not found, the manifest has no meta-data or the key
            // is absent; only NameNotFoundException is caught.
            PackageManager packageManager = sApp.getPackageManager();
            ApplicationInfo applicationInfo =
                    packageManager.getApplicationInfo(ActivityUtil.getAppPackageName(), PackageManager.GET_META_DATA);
            value = applicationInfo.metaData == null ? null : applicationInfo.metaData.getString(metaName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("MetaData", e.getLocalizedMessage());
        }
        return value;
    }

    public static String getAppName(Context cxt) {
        ApplicationInfo info = cxt.getApplicationInfo();
        // A label given as a resource is resolved in the current locale; otherwise the literal
        // label from the manifest is used.
        return info.labelRes == 0 ?
                info.nonLocalizedLabel.toString() :
                cxt.getString(info.labelRes);
    }

    public static String getAppPackageName() {
        return sApp.getPackageName();
    }

    public static String getAppString(String name) {
        return getString(getAppContext(), name);
    }

    public static Application getApplication() {
        return sApp;
    }

    public static int getColor(int resId) {
        // Context.getColor exists from API 23 on; older releases use the Resources form.
        if (Build.VERSION.SDK_INT >= 23) {
            return getAppContext().getColor(resId);
        }
        return getAppContext().getResources().getColor(resId);
    }

    public static Activity getCurrentActivity() {
        if (sActivityList.isEmpty()) {
            return null;
        }
        // The most recently added activity, which may already be finishing if its removeActivity
        // has not run.
        return sActivityList.get(sActivityList.size() - 1);
    }

    public static Drawable getDrawable(Context cxt, int resId) {
        // Context.getDrawable exists from API 21 on; older releases go through Resources.
        if (Build.VERSION.SDK_INT >= 21) {
            return getAppContext().getDrawable(resId);
        }
        return getAppContext().getResources().getDrawable(resId);
    }

    public static String getLocalizedString(int resId) {
        return getAppContext().getString(resId);
    }

    public static String getQcGameID() {
        return ActivityUtil.getAppString("privirix_app_id");
    }

    public static int getResId(Context context, String name, String defType) {
        // Returns 0 when no resource with that name and type exists in the package.
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    public static String getServerPreferLang() {
        // Used when neither the edition flag nor the locale matches a case below.
        String lang = "en-us";
        String isTwSpecialEdition = getString(ActivityUtil.getAppContext(), "qc_is_tw_special_edition");
        // Flag 1 forces zh-tw whatever the locale. Flag 2 only changes the default, so a zh_CN
        // device still gets zh-cn.
        if ("1".equals(isTwSpecialEdition)) {
            return "zh-tw";
        } else if ("2".equals(isTwSpecialEdition)) {
            lang = "zh-tw";
        }

        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // Blank parts become empty strings, so the equals checks below never run on null.
        language = TextUtils.isEmpty(language) ? "" : language;
        country = TextUtils.isEmpty(country) ? "" : country;
        Log.e("ActivityUtil", "language : " + language + " , country : " + country);
        // Examples: zh_HK maps to zh-tw, ja_JP to ja-jp, and en_US keeps the default en-us.
        if (language.equals("zh") && country.equals("CN")) {
            lang = "zh-cn";
        } else if(
            language.equals("zh") &&
                (country.equals("TW") || country.equals("HK") || country.equals("MO") || country.equals("SG"))
        ){
            lang = "zh-tw";
        } else if(language.equals("ja") && country.equals("JP")){
            lang = "ja-jp";
        } else if(language.equals("th") && country.equals("TH")){
            lang = "th-th";
        } else if(language.equals("in") && country.equals("ID")){
            lang = "id-id";
        }
        return lang;
    }

    public static String getString(Context cxt, String name) {
        // Looks up a string resource by name and falls back to the name itself, so a missing
        // privirix_app_id yields that literal text.
        int resId = cxt.getResources().getIdentifier(name, "string", cxt.getPackageName());
        if(resId != 0)
            return cxt.getString(resId);
        else
            return name;
    }

    public static void hideProgressBar() {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Activity act = getCurrentActivity();
                // Posted, so it dismisses the dialog of whichever activity is on top when the task
                // runs, not when the call was made.
                if (act instanceof QCBaseActivity) {
                    ((QCBaseActivity) act).dismissDialog();
                }
            }
        });

    }

    public static void init(Application app) {
        sApp = app;
    }

    public static boolean isChineseLang() {
        return Locale.getDefault().getLanguage().equals("zh");
    }

    public static boolean isDebuggable(Context cxt) {
        boolean debuggable = false;

        try {
            ApplicationInfo appInfo = cxt.getApplicationInfo();

            // Tests the debuggable bit of the ApplicationInfo flags; any exception leaves the
            // result false.
            debuggable = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return debuggable;
    }

    /**
     * The short overloads fill in the current activity and either ShowMsg or the given action.
     * Only those that take isSuccess build a result dialog with an icon.
     */
    public static void openMsgBox(final String msg) {
        openMsgBox(null,msg,DialogAction.ShowMsg, false,false, getCurrentActivity());
    }

    public static void openMsgBox(final String msg, final int action) {
        openMsgBox(null,msg,action, false,false, getCurrentActivity());
    }

    public static void openMsgBox(final String msg, final int action, final Activity act) {
        openMsgBox(null,msg,action, false,false, act);
    }

    public static void openMsgBox(final String msg, final int action, final boolean isSuccess) {
        openMsgBox(null,msg,action, isSuccess,true, getCurrentActivity());
    }

    public static void openMsgBox(final String title, final String msg) {
        openMsgBox(title,msg,DialogAction.ShowMsg, false,false, getCurrentActivity());
    }

    public static void openMsgBox(final String title, final String msg, final int action) {
        openMsgBox(title,msg,action, false,false, getCurrentActivity());
    }

    public static void openMsgBox(final String title, final String message, final int action, final boolean isSuccess, final boolean isResult, final Activity activity) {
        runOnUIThread(new Runnable() {
            public void run() {
                Activity act = activity;
                if (act == null) {
                    // Falls back to the game's main activity. If that is also null, the message
                    // becomes a long centered toast.
                    act = QCPlatformEx.getInstance().getGameMainActivity();
                }
                if (act == null) {
                    ActivityUtil.showToast(message, Gravity.CENTER, true);
                    return;
                }
                Activity currentAct = getCurrentActivity();

                // Only one open SDK dialog is dismissed: the top activity's if it is an SDK
                // screen, otherwise the target activity's.
                if (currentAct instanceof QCBaseActivity) {
                    QCBaseActivity currentQCAct = (QCBaseActivity) currentAct;
                    currentQCAct.dismissDialog();
                } else if (act instanceof QCBaseActivity) {
                    QCBaseActivity qcAct = (QCBaseActivity) act;
                    qcAct.dismissDialog();
                }
                CustomAlertDialog dialog = null;
                // isResult selects the icon dialog and passes isSuccess to it. Otherwise the title
                // and message are shown plainly.
                if (isResult) {
                    dialog = CustomAlertDialog.createWithIcon(act, message, isSuccess);
                } else {
                    dialog = CustomAlertDialog.createSimple(act, title,message);
                }
                // A null dialog falls back to a short toast. ShowMsg and any other unmatched
                // action get no confirm button from this method.
                if (dialog == null) {
                    ActivityUtil.showToast(message);
                    return;
                } else if (action == DialogAction.AllComplete) {
                    String strConfirm = getLocalizedString(R.string.qc_btn_confirm);
                    dialog.setConfirmButton(strConfirm, new Runnable() {
                        public void run() {
                            ActivityUtil.finishAll();
                        }
                    });
                } else if (action == DialogAction.WaitRelogin) {
                    String strConfirm = getLocalizedString(R.string.qc_btn_confirm);
                    // Logout runs before finishAll inside the same confirm handler.
                    dialog.setConfirmButton(strConfirm, new Runnable() {
                        public void run() {
                            AccountManager.INSTANCE.logout();

                            ActivityUtil.finishAll();
                        }
                    });
                }
                dialog.show();
            }
        });
    }

    public static void openMsgBox(final String msg, final boolean isSuccess) {
        openMsgBox(null,msg,DialogAction.ShowMsg, isSuccess, true, getCurrentActivity());
    }

    public static void openWebView(String url, String token, Activity act) {
        // The url and token go into the url and title extras. start then opens the screen on act's
        // UI thread without animation.
        Intent intent = new Intent(getAppContext(), WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", token);
        start(act, intent);
    }

    public static void removeActivity(Activity activity) {
        // Removes the first matching entry, so an activity added twice is still listed once
        // afterwards.
        sActivityList.remove(activity);
    }

    public static void runOnUIThread(Runnable run) {
        // Always posts, even from the main thread, so the runnable runs after the current message
        // finishes instead of inline.
        new Handler(Looper.getMainLooper()).post(run);
    }

    public static void showProgressBar() {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = ActivityUtil.getCurrentActivity();
                // Only an SDK activity on top shows its progress bar; any other activity is left
                // as it is.
                if (activity instanceof QCBaseActivity) {
                    ((QCBaseActivity)activity).progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public static void showToast(final int resId) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityUtil.getAppContext(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(final int resId, final boolean isLong) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityUtil.getAppContext(), resId, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(final String msg) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityUtil.getAppContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(final String msg, final int gravity, final boolean isLong) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(ActivityUtil.getAppContext(), msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                // Zero offsets pin the toast at the gravity point; for example, Gravity.CENTER
                // places it mid-screen.
                toast.setGravity(gravity, 0, 0);
                toast.show();
            }
        });
    }

    public static void showToast(final String msg, final boolean isLong) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityUtil.getAppContext(), msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void start(final Activity act, final Intent intent) {
        // Activity.runOnUiThread runs at once when already on the UI thread, unlike runOnUIThread,
        // so the start is not deferred there.
        act.runOnUiThread(new Runnable() {
            public void run() {
                act.startActivity(intent);
                if (act instanceof QCBaseActivity) {
                    View mainView = ((QCBaseActivity)act).contentView;
                    if (mainView != null && mainView.getVisibility() == View.VISIBLE) {
                        mainView.setVisibility(View.VISIBLE);
                    }
                }

                // Called right after startActivity, so the switch to the new screen has no
                // animation.
                act.overridePendingTransition(0, 0);

            }
        });
    }

    public static void start(Activity act, Class<?> cls)
    {
        // Builds an explicit intent from act for the given class.
        start(act, new Intent(act, cls));
    }

    /**
     * Action codes that decide what openMsgBox's confirm button does.
     */
    public static class DialogAction {
        public static final int ShowMsg = 0;

        public static final int WaitRelogin = 1;

        public static final int AllComplete = 2;
    }

}
