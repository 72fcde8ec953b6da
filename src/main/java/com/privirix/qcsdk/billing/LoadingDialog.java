package com.privirix.qcsdk.billing;

import android.app.Activity;
import android.view.Display;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class LoadingDialog {
	public static AgeVerificationDialog loadingTask = null;
	public static WeakReference<Activity> activityRef = new WeakReference<Activity>(null);
	public static AgeVerificationDialog.AgeConfirmListener callback = null;
	public static LoadingDialog instance = null;
	public static CardDatePickerDialog dialog = null;
	
	public void show(final Activity activity, final AgeVerificationDialog.AgeConfirmListener listener) {
		activityRef = new WeakReference<Activity>(activity);
		this.callback = listener;
		// A dialog made for another activity is not reused: it belongs to that activity's window.
		if (loadingTask == null || loadingTask.activity != activity) {
			loadingTask = AgeVerificationDialog.create(activity)
					.setConfirmListener(new AgeVerificationDialog.AgeConfirmListener() {
						@Override
						public void onSuccess(String result) {
					dialog = null;
					loadingTask = null;
					activityRef = new WeakReference<Activity>(null);
					// The listener of the latest show hears the result, not the one that made the dialog.
					if(callback != null)
						callback.onSuccess(result);
				}
			})
							.setDisagreeListener(new Runnable() {
								@Override
								public void run() {
									dialog = null;
									loadingTask = null;
									activityRef = new WeakReference<Activity>(null);
								}
							});
		}

		AgeVerificationDialog task = loadingTask;
		task.dialog.setContentView(task.contentView);
		task.dialog.show();
		task.dialog.setCancelable(false);
		task.dialog.setCanceledOnTouchOutside(false);
		// Dialog width follows the screen width: narrower in landscape
		Display defaultDisplay = task.activity.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams attributes = task.dialog.getWindow().getAttributes();
		int width = defaultDisplay.getWidth();
		int height = defaultDisplay.getHeight();
		double ratio = width > height ? 0.6 : 0.86;
		attributes.width = (int) (defaultDisplay.getWidth() * ratio);
		task.dialog.getWindow().setAttributes(attributes);
		task.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}
	
	public static LoadingDialog getInstance() {
		if (instance == null) {
            synchronized (LoadingDialog.class) {
                if (instance == null) {
                    instance = new LoadingDialog();
                }
            } 
        }
        return instance;
	}
}
