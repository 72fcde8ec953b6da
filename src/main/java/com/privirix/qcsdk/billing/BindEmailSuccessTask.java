/*
 * Records a newly bound-email account as the manager's current account, then shows the bind-email
 * success message box with the AllComplete action.
 */
package com.privirix.qcsdk.billing;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.util.ActivityUtil;

public class BindEmailSuccessTask implements Runnable {
  public BindEmailSuccessTask(AccountManager manager, AccountInfo account) {
    this.manager = manager;
    this.account = account;
  }

  @Override
  public void run() {
    // The account is set, under the manager's own monitor, before the message box opens.
    synchronized (manager) {
      manager.currentAccount = account;
    }
    String msg = ActivityUtil.getLocalizedString(R.string.qc_msg_bind_email_success);
    ActivityUtil.openMsgBox(msg, ActivityUtil.DialogAction.AllComplete, true);
  }

  public final AccountManager manager;
  public final AccountInfo account;
}
