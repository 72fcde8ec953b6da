/*
 * Casts the task result to an Intent and starts it from the stored activity with request code
 * 9004; a result of any other type throws ClassCastException.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.OnSuccessListener;

public class GoogleLinkListener implements OnSuccessListener {
  public GoogleLinkListener(GoogleGamesHelper helper, Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onSuccess(Object o) {
    Intent intent = (Intent) o;
    activity.startActivityForResult(intent, 9004);
  }

  public final Activity activity;
}
