/*
 * Applies a month chosen on the month wheel to the dialog. It stores the month 1-based in
 * selectedMonth and 0-based in the calendar, and resets the day. It then has updateDays rebuild
 * the day list for the new month.
 */
package com.privirix.qcsdk.billing;

import com.privirix.qcsdk.abroad.activity.PickerView;

import java.util.Calendar;

public class MonthPickerListener implements PickerView.OnSelectListener {
    public final CardDatePickerDialog dialogOwner;

    @Override
    public void onSelect(String s) {
        this.dialogOwner.selectedMonth = Integer.parseInt(s);
        this.dialogOwner.calendar.set(Calendar.MONTH, Integer.parseInt(s) - 1);
        // Resets the day to startDay in the earliest allowed month and to 1 otherwise. updateDays
        // then rebuilds the list around it.
        if (this.dialogOwner.selectedYear == this.dialogOwner.startYear
                && this.dialogOwner.selectedMonth == this.dialogOwner.startMonth) {
            this.dialogOwner.calendar.set(Calendar.DAY_OF_MONTH, this.dialogOwner.startDay);
        } else {
            this.dialogOwner.calendar.set(Calendar.DAY_OF_MONTH, 1);
        }

        // The day is read back from the calendar so that selectedDay matches the item updateDays
        // will select.
        this.dialogOwner.selectedDay = this.dialogOwner.calendar.get(Calendar.DAY_OF_MONTH);
        CardDatePickerDialog.updateDays(this.dialogOwner);
    }

    public MonthPickerListener(CardDatePickerDialog parent) {
        this.dialogOwner = parent;
    }
}
