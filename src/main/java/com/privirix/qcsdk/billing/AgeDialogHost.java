/*
 * Shows one age-verification dialog at a time and keeps the dialog, its activity, the latest
 * listener and a date picker in static fields. show builds a new dialog only when none exists or
 * the activity differs, then sizes and displays it on every call. Agreeing or disagreeing clears
 * the dialog, picker and activity so the next show builds afresh; only agreeing calls the
 * listener.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;
import android.view.Display;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class AgeDialogHost {
	public static AgeVerificationDialog ageDialog = null;
	/**
	 * Held weakly so a finished activity can be collected while this static state lives on.
	 */
	public static WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
	public static AgeVerificationDialog.AgeConfirmListener callback = null;
	public static AgeDialogHost instance = null;
	public static CardDatePickerDialog datePicker = null;
	
	public void show(final Activity activity, final AgeVerificationDialog.AgeConfirmListener listener) {
		activityRef = new WeakReference<Activity>(activity);
		this.callback = listener;
		// A dialog made for another activity is not reused: it belongs to that activity's window.
		if (ageDialog == null || ageDialog.activity != activity) {
			ageDialog = AgeVerificationDialog.create(activity)
					.setConfirmListener(new AgeVerificationDialog.AgeConfirmListener() {
						@Override
						public void onSuccess(String result) {
					datePicker = null;
					ageDialog = null;
					activityRef = new WeakReference<Activity>(null);
					// The listener of the latest show hears the result, not the one that made the dialog.
					if(callback != null)
						callback.onSuccess(result);
				}
			})
							.setDisagreeListener(new Runnable() {
								@Override
								public void run() {
									datePicker = null;
									ageDialog = null;
									activityRef = new WeakReference<Activity>(null);
								}
							});
		}

		AgeVerificationDialog dialogUI = ageDialog;
		// Content is set again on each show, also for a reused dialog, and the window size is
		// applied after show.
		dialogUI.dialog.setContentView(dialogUI.contentView);
		dialogUI.dialog.show();
		// With cancelling turned off, Back and outside taps leave the dialog open.
		dialogUI.dialog.setCancelable(false);
		dialogUI.dialog.setCanceledOnTouchOutside(false);
		// Dialog width follows the screen width: narrower in landscape
		Display defaultDisplay = dialogUI.activity.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams attributes = dialogUI.dialog.getWindow().getAttributes();
		int width = defaultDisplay.getWidth();
		int height = defaultDisplay.getHeight();
		// A 1920x1080 landscape screen gives 1920 * 0.6 = 1152 px of width; a 1080x1920 portrait
		// screen gives 1080 * 0.86 = 928 px after the int cast.
		double ratio = width > height ? 0.6 : 0.86;
		attributes.width = (int) (defaultDisplay.getWidth() * ratio);
		dialogUI.dialog.getWindow().setAttributes(attributes);
		// Clears the window background so only the content view's own drawing shows around its
		// edges.
		dialogUI.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}
	
	public static AgeDialogHost getInstance() {
		if (instance == null) {
            // Creates the host on first use while holding the class lock.
            synchronized (AgeDialogHost.class) {
                if (instance == null) {
                    instance = new AgeDialogHost();
                }
            } 
        }
        return instance;
	}
}
