/*
 * Receives the intent from a successful Play Games task and launches it for a result from the
 * stored activity, under request code 9004.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.OnSuccessListener;

public class ActivityLaunchListener implements OnSuccessListener {

    public final Activity activity;

    public ActivityLaunchListener(GoogleGamesHelper helper, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object intent) {
        activity.startActivityForResult((Intent)intent, 9004);
    }
}
