/*
 * When a Google Play services Task succeeds, stores its result as the owning GoogleGamesHelper's
 * account; on failure this is never called, so account keeps its earlier value.
 */
package com.privirix.qcsdk.billing;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Keeps the signed-in Games account name on the helper. Casts the task result to String; any
 * other type throws ClassCastException.
 */
public class AccountNameListener implements OnSuccessListener {
  public AccountNameListener(GoogleGamesHelper owner) {
    this.owner = owner;
  }

  @Override
  public void onSuccess(Object o) {
    owner.account = (String) o;
  }

  public final GoogleGamesHelper owner;
}
