/*
 * Runnable that calls updateScrollable on its picker dialog each time it runs; it holds no state
 * of its own beyond that dialog.
 */
package com.privirix.qcsdk.billing;

/**
 * Posted by updateDays after the day list changes: locks or unlocks each column by its new size.
 */
public class DayRefreshTask implements Runnable {
    public final CardDatePickerDialog dialogOwner;

    public DayRefreshTask(CardDatePickerDialog parent) {
        this.dialogOwner = parent;
    }

    @Override
    public void run() {
        this.dialogOwner.updateScrollable();
    }
}
