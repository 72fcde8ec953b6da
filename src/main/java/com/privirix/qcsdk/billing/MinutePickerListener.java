/*
 * Writes the picked value into the owning dialog's calendar. The picker string must parse as an
 * integer, or Integer.parseInt throws NumberFormatException.
 */
package com.privirix.qcsdk.billing;

import com.privirix.qcsdk.abroad.activity.PickerView;

import java.util.Calendar;

/**
 * Picking a minute updates only the calendar's minute.
 */
public class MinutePickerListener implements PickerView.OnSelectListener {
    public final CardDatePickerDialog dialogOwner;

    @Override
    public void onSelect(String s) {
        this.dialogOwner.calendar.set(Calendar.MINUTE, Integer.parseInt(s));
    }

    public MinutePickerListener(CardDatePickerDialog parent) {
        this.dialogOwner = parent;
    }
}
