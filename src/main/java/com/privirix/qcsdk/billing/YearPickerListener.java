/*
 * Applies a year chosen on the year wheel to the dialog's shared calendar and rebuilds the month
 * list for that year. In a bound year, a selected month that is missing from the new list is
 * replaced by the first listed month. For example, startMonth 5 in the start year turns a selected
 * March into May. The day is then reset, selectedMonth and selectedDay are reread from the
 * calendar, and the month wheel is pulsed and refreshed.
 */
package com.privirix.qcsdk.billing;

import com.privirix.qcsdk.abroad.activity.PickerView;

import java.util.Calendar;

public class YearPickerListener implements PickerView.OnSelectListener {
    public final CardDatePickerDialog dialogOwner;

    @Override
    public void onSelect(String s) {
        this.dialogOwner.selectedYear = Integer.parseInt(s);
        // The day is reset below anyway; day 1 first keeps a 31st from rolling into the next month.
        this.dialogOwner.calendar.set(Calendar.DAY_OF_MONTH, 1);
        this.dialogOwner.calendar.set(Calendar.YEAR, Integer.parseInt(s));
        this.dialogOwner.months.clear();

        int currentYear = this.dialogOwner.calendar.get(Calendar.YEAR);
        // The minimum year offers startMonth to 12, the maximum year offers 1 to endMonth, and
        // other years offer all 12.
        if (currentYear == this.dialogOwner.startYear) {
            int month = this.dialogOwner.startMonth;
            while (month <= 12) {
                this.dialogOwner.months.add(this.dialogOwner.formatTimeUnit(month));
                ++month;
            }
        } else if (currentYear == this.dialogOwner.endYear) {
            int month = 1;
            while (month <= this.dialogOwner.endMonth) {
                this.dialogOwner.months.add(this.dialogOwner.formatTimeUnit(month));
                ++month;
            }
        } else {
            int month = 1;
            while (month <= 12) {
                this.dialogOwner.months.add(this.dialogOwner.formatTimeUnit(month));
                ++month;
            }
        }

        this.dialogOwner.monthPicker.setData(this.dialogOwner.months);

        // Only bound years can lose months, so other years keep the old month. The size check
        // keeps months.get(0) from failing on an empty list.
        if ((this.dialogOwner.selectedYear == this.dialogOwner.endYear || this.dialogOwner.selectedYear == this.dialogOwner.startYear)
                        && this.dialogOwner.months.size() > 0 && !this.dialogOwner.months.contains(this.dialogOwner.formatTimeUnit(this.dialogOwner.selectedMonth))) {
            this.dialogOwner.calendar.set(Calendar.MONTH, Integer.parseInt(this.dialogOwner.months.get(0)) - 1);
            this.dialogOwner.monthPicker.setSelected(this.dialogOwner.months.get(0));
        }

        // Reading from the calendar picks up either the kept month or the first listed one.
        this.dialogOwner.selectedMonth = this.dialogOwner.calendar.get(Calendar.MONTH) + 1;
        // The day resets to startDay in the earliest allowed month and to 1 otherwise, instead of
        // carrying the old day over.
        if (this.dialogOwner.selectedYear == this.dialogOwner.startYear
                && this.dialogOwner.selectedMonth == this.dialogOwner.startMonth) {
            this.dialogOwner.calendar.set(Calendar.DAY_OF_MONTH, this.dialogOwner.startDay);
        } else {
            this.dialogOwner.calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        this.dialogOwner.selectedDay = this.dialogOwner.calendar.get(Calendar.DAY_OF_MONTH);

        // Selects the final month, even if the branch above already selected the first listed one.
        this.dialogOwner.monthPicker.setSelected(this.dialogOwner.formatTimeUnit(this.dialogOwner.selectedMonth));
        this.dialogOwner.playPulseAnimation(200, this.dialogOwner.monthPicker);
        // Posts MonthRefreshTask 90 ms later. Unlike the month listener, this path does not call
        // updateDays itself.
        this.dialogOwner.monthPicker.postDelayed(new MonthRefreshTask(this.dialogOwner), 90L);
    }

    public YearPickerListener(CardDatePickerDialog parent) {
        this.dialogOwner = parent;
    }

}
