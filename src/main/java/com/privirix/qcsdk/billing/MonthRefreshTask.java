/*
 * A Runnable that calls CardDatePickerDialog.updateDays on its owning dialog, so the refresh can
 * be posted and run later.
 */
package com.privirix.qcsdk.billing;

/**
 * Posted by YearPickerListener after the month list changes: rebuilds the days for the new month.
 */
public class MonthRefreshTask implements Runnable {
    public final CardDatePickerDialog dialogOwner;

    public MonthRefreshTask(CardDatePickerDialog parent) {
        this.dialogOwner = parent;
    }

    @Override
    public void run() {
        CardDatePickerDialog.updateDays(this.dialogOwner);
    }
}
