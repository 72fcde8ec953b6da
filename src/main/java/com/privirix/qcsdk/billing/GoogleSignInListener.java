/*
 * Casts the task result to an Intent and starts it from the stored activity with request code
 * 9003, so that activity's onActivityResult receives the outcome.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.OnSuccessListener;

public class GoogleSignInListener implements OnSuccessListener {
  public GoogleSignInListener(GoogleGamesHelper helper, Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onSuccess(Object o) {
    Intent intent = (Intent) o;
    activity.startActivityForResult(intent, 9003);
  }

  public final Activity activity;
}
