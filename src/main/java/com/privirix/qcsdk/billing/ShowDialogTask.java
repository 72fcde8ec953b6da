/*
 * Holds a LoginHelper showErrorDialog call and its arguments as a Runnable. The dialog is shown
 * only when run is called, on whichever thread runs it.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;

public class ShowDialogTask implements Runnable {
    public final LoginHelper target;
    public final Activity activity;
    public final String message;
    public final boolean cancelable;
    public final Runnable callback;

    public ShowDialogTask(LoginHelper target, Activity activity, String message, boolean cancelable, Runnable callback) {
        this.target = target;
        this.activity = activity;
        this.message = message;
        this.cancelable = cancelable;
        this.callback = callback;
    }

    @Override
    public void run() {
        target.showErrorDialog(activity, message, cancelable, callback);
    }
}
