/*
 * Answers every broadcast delivered to it the same way, by handing a new AlertDismissTask to
 * ActivityUtil.runOnUIThread; the intent's action and extras are never read.
 */
package com.privirix.qcsdk.abroad.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privirix.qcsdk.billing.AlertDismissTask;
import com.privirix.qcsdk.billing.AgeDialogHost;
import com.privirix.qcsdk.util.ActivityUtil;

public class ConfigurationChangedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Gets the AgeDialogHost instance, then posts AlertDismissTask through
        // ActivityUtil.runOnUIThread.
        AgeDialogHost.getInstance();
        ActivityUtil.runOnUIThread(new AlertDismissTask());
    }
}
