/*
 * Finishes a password change by telling the user and picking the next step. It shows either a
 * success dialog carrying a runnable that finishes the activity, or a message box that waits for a
 * fresh login.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.util.ActivityUtil;

public class ChangePasswordAction implements SuccessCallback {
  public void onDone() {
    // Mode 3 always takes the dialog-and-finish path, whatever the current login type.
    if (mode == 3) {
      String msg = ActivityUtil.getLocalizedString(R.string.qc_msg_change_password_success);
      ActivityUtil.runOnUIThread(new ShowDialogTask(
        LoginHelper.INSTANCE, activity, msg, true, new Runnable() {
        @Override
        public void run() {
          ActivityUtil.finish(activity);
        }
      }
      ));
    } else {
      AccountInfo.LoginType type = manager.getLoginType();
      // Login type None also gets the dialog; any other login type gets the relogin text and the
      // WaitRelogin action instead.
      if (type == AccountInfo.LoginType.None) {
        String msg = ActivityUtil.getLocalizedString(R.string.qc_msg_change_password_success);
        ActivityUtil.runOnUIThread(new ShowDialogTask(
          LoginHelper.INSTANCE, activity, msg, true, new Runnable() {
          @Override
          public void run() {
            ActivityUtil.finish(activity);
          }
        }
        ));
      } else {
        String msg = ActivityUtil.getLocalizedString(
          R.string.qc_msg_change_password_success_and_relogin);
        ActivityUtil.openMsgBox(msg, ActivityUtil.DialogAction.WaitRelogin);
      }
    }
  }

  public ChangePasswordAction(AccountManager manager, int mode, Activity activity) {
    this.manager = manager;
    this.mode = mode;
    this.activity = activity;
  }

  public final AccountManager manager;
  public final int mode;
  public final Activity activity;
}
