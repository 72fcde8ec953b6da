package com.privirix.qcsdk.billing;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

/**
 * Closes the loading dialogs on the UI thread and, when possible, shows the loading dialog again
 * on its activity.
 */
public final class AlertDismissTask implements Runnable {

    @Override
    public void run() {
        // The static reference is cleared only when its dialog was showing. A hidden dialog's
        // reference stays in place.
        if (LoadingDialog.dialog != null &&
                LoadingDialog.dialog.dialog != null &&
                LoadingDialog.dialog.dialog.isShowing()) {

            if (LoadingDialog.dialog.dialog != null) {
                LoadingDialog.dialog.dialog.dismiss();
            }

            LoadingDialog.dialog = null;
        }

        if (LoadingDialog.loadingTask != null &&
                LoadingDialog.loadingTask.dialog != null &&
                LoadingDialog.loadingTask.dialog.isShowing()) {

            Log.i("Alert", "dismiss alert");
            if (LoadingDialog.loadingTask.dialog != null) {
                LoadingDialog.loadingTask.dialog.dismiss();
            }
            LoadingDialog.loadingTask = null;

            // With no stored activity there is nothing to show again.
            if (LoadingDialog.activityRef == null) {
                return;
            }

            Activity activity = LoadingDialog.activityRef.get();

            // isDestroyed() exists only from API 17, so on older devices only null and finishing
            // activities are excluded.
            boolean isDestroyed =
                    activity == null ||
                            activity.isFinishing() ||
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());

            if (!isDestroyed) {
                LoadingDialog.getInstance().show(activity, LoadingDialog.callback);
            }
        }
    }
}
