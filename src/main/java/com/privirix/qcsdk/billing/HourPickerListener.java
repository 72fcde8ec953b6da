/*
 * Connects an hour PickerView to the shared Calendar of its CardDatePickerDialog.
 */
package com.privirix.qcsdk.billing;

import com.privirix.qcsdk.abroad.activity.PickerView;

import java.util.Calendar;

/**
 * Picking an hour updates only the calendar's hour of day.
 */
public class HourPickerListener implements PickerView.OnSelectListener {
    public final CardDatePickerDialog dialogOwner;

    @Override
    public void onSelect(String s) {
        // parseInt needs a numeric entry: "07" sets 7 and "23" sets 23.
        this.dialogOwner.calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s));
    }

    public HourPickerListener(CardDatePickerDialog parent) {
        this.dialogOwner = parent;
    }
}
