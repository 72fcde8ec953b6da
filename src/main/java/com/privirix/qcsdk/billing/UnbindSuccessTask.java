package com.privirix.qcsdk.billing;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.abroad.activity.BindOthersActivity;
import com.privirix.qcsdk.util.ActivityUtil;

/**
 * Runs after an unbind succeeds. It resets the bind status on BindOthersActivity, shows the
 * success message, then re-queries account info. The completion runnable does nothing.
 */
public class UnbindSuccessTask implements Runnable {
  public UnbindSuccessTask(AccountManager.UnbindHook hook) {
    this.hook = hook;
  }

  @Override
  public void run() {
    if (hook.activity instanceof BindOthersActivity) {
      BindOthersActivity activity = (BindOthersActivity) hook.activity;
      activity.resetBindStatus();
    }

    String err = ActivityUtil.getLocalizedString(R.string.qc_err_unbind_account_success);
    LoginHelper.INSTANCE.showLoginErrorOnUi(hook.activity, err, true, false);

    hook.accountManager.queryAccountInfo(hook.activity, new Runnable() {
      @Override
      public void run() {
        ActivityUtil.runOnUIThread(new Runnable() {
          @Override
          public void run() {

          }
        });
      }

    }, false, false);
  }

  public final AccountManager.UnbindHook hook;
}
