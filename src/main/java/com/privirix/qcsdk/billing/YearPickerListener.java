package com.privirix.qcsdk.billing;

import com.privirix.qcsdk.abroad.activity.PickerView;

import java.util.Calendar;

/**
 * On a year change, rebuilds the month list within the bounds, then resets the day.
 */
public class YearPickerListener implements PickerView.OnSelectListener {
    public final CardDatePickerDialog dialogOwner;

    @Override
    public void onSelect(String s) {
        this.dialogOwner.selectedYear = Integer.parseInt(s);
        this.dialogOwner.calendar.set(Calendar.YEAR, Integer.parseInt(s));
        this.dialogOwner.months.clear();

        int currentYear = this.dialogOwner.calendar.get(Calendar.YEAR);
        // The minimum year offers minMonth to 12, the maximum year offers 1 to maxMonth, and other
        // years offer all 12.
        if (currentYear == this.dialogOwner.minYear) {
            int month = this.dialogOwner.minMonth;
            while (month <= 12) {
                this.dialogOwner.months.add(this.dialogOwner.formatTwoDigits(month));
                ++month;
            }
        } else if (currentYear == this.dialogOwner.maxYear) {
            int month = 1;
            while (month <= this.dialogOwner.maxMonth) {
                this.dialogOwner.months.add(this.dialogOwner.formatTwoDigits(month));
                ++month;
            }
        } else {
            int month = 1;
            while (month <= 12) {
                this.dialogOwner.months.add(this.dialogOwner.formatTwoDigits(month));
                ++month;
            }
        }

        this.dialogOwner.monthPicker.setData(this.dialogOwner.months);

        // In a bound year, a kept month outside the new range snaps to the first allowed month.
        if ((this.dialogOwner.selectedYear == this.dialogOwner.maxYear || this.dialogOwner.selectedYear == this.dialogOwner.minYear)
                        && this.dialogOwner.months.size() > 0 && !this.dialogOwner.months.contains(this.dialogOwner.formatTwoDigits(this.dialogOwner.selectedMonth))) {
            this.dialogOwner.calendar.set(Calendar.MONTH, Integer.parseInt(this.dialogOwner.months.get(0)) - 1);
            this.dialogOwner.monthPicker.setSelected(this.dialogOwner.months.get(0));
        }

        // Read back from the calendar so it reflects the snap above.
        this.dialogOwner.selectedMonth = this.dialogOwner.calendar.get(Calendar.MONTH) + 1;
        // The day resets to minDay in the earliest allowed month and to 1 otherwise, instead of
        // carrying the old day over.
        if (this.dialogOwner.selectedYear == this.dialogOwner.minYear
                && this.dialogOwner.selectedMonth == this.dialogOwner.minMonth) {
            this.dialogOwner.calendar.set(Calendar.DAY_OF_MONTH, this.dialogOwner.minDay);
        } else {
            this.dialogOwner.calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        this.dialogOwner.selectedDay = this.dialogOwner.calendar.get(Calendar.DAY_OF_MONTH);

        this.dialogOwner.monthPicker.setSelected(this.dialogOwner.formatTwoDigits(this.dialogOwner.selectedMonth));
        this.dialogOwner.playPulseAnimation(200, this.dialogOwner.monthPicker);
        // MonthRefreshTask runs 90 ms later, during the 200 ms pulse.
        this.dialogOwner.monthPicker.postDelayed(new MonthRefreshTask(this.dialogOwner), 90L);
    }

    public YearPickerListener(CardDatePickerDialog parent) {
        this.dialogOwner = parent;
    }

}
