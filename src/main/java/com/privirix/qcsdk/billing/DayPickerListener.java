/*
 * Records a day chosen on the day wheel into the dialog's selectedDay and shared calendar. It
 * parses the two-digit item text back to an int, e.g. "07" gives 7.
 */
package com.privirix.qcsdk.billing;

import com.privirix.qcsdk.abroad.activity.PickerView;

import java.util.Calendar;

public class DayPickerListener implements PickerView.OnSelectListener {
    public final CardDatePickerDialog dialogOwner;

    @Override
    public void onSelect(String s) {
        this.dialogOwner.selectedDay = Integer.parseInt(s);
        this.dialogOwner.calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s));
    }

    public DayPickerListener(CardDatePickerDialog parent) {
        this.dialogOwner = parent;
    }
}
