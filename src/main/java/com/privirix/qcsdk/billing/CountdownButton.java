/*
 * Holds a countdown and applies it to a resend button's enabled state and text; primary and
 * secondary are separate shared instances.
 */
package com.privirix.qcsdk.billing;

import android.widget.Button;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.util.ActivityUtil;

import java.util.Locale;

public final class CountdownButton {
  public void updateButton(Button button, String text) {
    this.button = button;
    if (button == null) {
      return;//如果button为null 直接return
    }
    // A count of 0 or less enables the button with the given text; otherwise the text becomes the
    // resend label plus the count, e.g. 42 gives "label(42)".
    if (countdown <= 0) {
      button.setEnabled(true);
    } else {
      button.setEnabled(false);
      String label = ActivityUtil.getLocalizedString(R.string.qc_btn_CAPTCHA_resend);
      text = String.format(Locale.getDefault(), "%s(%d)", label, countdown);
    }
    button.setText(text); //更新button背后的文字 resend

  }

  public int countdown = 0;
  public Button button;//button为null 下面逻辑无意义都return
  public static CountdownButton primary = new CountdownButton();
  public static CountdownButton secondary = new CountdownButton();
}
