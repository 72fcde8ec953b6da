/*
 * Runs once per call and works only on the static handles in AgeDialogHost: it closes a showing
 * date picker and clears its handle, then closes a showing age dialog and clears that handle too.
 * Only in the second case does it try to open the age dialog again, through
 * AgeDialogHost.getInstance().show with the stored callback, and only while the referenced
 * activity is still alive.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

/**
 * Closes the date picker and the age dialog on the UI thread and, when possible, shows the age
 * dialog again on its activity.
 */
public final class AlertDismissTask implements Runnable {

    @Override
    public void run() {
        // A handle is cleared only when its dialog is showing, so a picker whose dialog is hidden
        // keeps its reference.
        if (AgeDialogHost.datePicker != null &&
                AgeDialogHost.datePicker.dialog != null &&
                AgeDialogHost.datePicker.dialog.isShowing()) {

            if (AgeDialogHost.datePicker.dialog != null) {
                AgeDialogHost.datePicker.dialog.dismiss();
            }

            AgeDialogHost.datePicker = null;
        }

        if (AgeDialogHost.ageDialog != null &&
                AgeDialogHost.ageDialog.dialog != null &&
                AgeDialogHost.ageDialog.dialog.isShowing()) {

            Log.i("Alert", "dismiss alert");
            if (AgeDialogHost.ageDialog.dialog != null) {
                AgeDialogHost.ageDialog.dialog.dismiss();
            }
            AgeDialogHost.ageDialog = null;

            // With no stored activity reference, the age dialog stays closed and is not reopened.
            if (AgeDialogHost.activityRef == null) {
                return;
            }

            Activity activity = AgeDialogHost.activityRef.get();

            // Activity.isDestroyed exists only from API 17, so the && stops before calling it on
            // older devices; there only a missing or finishing activity counts as gone.
            boolean isDestroyed =
                    activity == null ||
                            activity.isFinishing() ||
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());

            if (!isDestroyed) {
                AgeDialogHost.getInstance().show(activity, AgeDialogHost.callback);
            }
        }
    }
}
