/*
 * Runs a once-per-second countdown on a CountdownButton, refreshing its button each tick until the
 * count reaches zero and the button is enabled again.
 */
package com.privirix.qcsdk.billing;

import android.os.Handler;

import com.privirix.qcsdk.util.ActivityUtil;

public class CountdownTask implements Runnable {
  public CountdownTask(CountdownButton holder, int duration, String label) {
    this.holder = holder;
    this.remaining = duration;
    this.label = label;
  }

  @Override
  public void run() {
    // init
    if (holder.button != null) {
      holder.button.setEnabled(remaining <= 0);
    }
    holder.countdown = remaining;

    // new Handler() binds to the calling thread's Looper, so run must be called on a thread that
    // has one.
    final Handler handler = new Handler();
    handler.post(new Runnable() {
      @Override
      public void run() {
        ActivityUtil.runOnUIThread(new Runnable() {
          @Override
          public void run() {
            holder.updateButton(holder.button, label);
          }
        });
        // Rescheduling stops at zero, after the final refresh has shown the enabled button.
        if (holder.countdown > 0) {
          // 间隔1秒钟后执行上面的runnable对象run方法中的内容
          holder.countdown--;
          handler.postDelayed(this, 1000);
        }
      }
    });
  }

  public final CountdownButton holder;
  public final int remaining;
  public final String label;
}
