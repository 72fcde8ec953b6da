/*
 * Builds a bottom-aligned date picker dialog with year, month, day, hour and minute wheels. The
 * chosen date lives in one shared Calendar that the year, month and day listeners write into. The
 * constructor parses the start and end bounds and the default date, and seeds selectedYear,
 * selectedMonth and selectedDay from the calendar. It then creates the dialog and looks up its
 * views, in that order, because every view is found inside the dialog. Year and month changes
 * rebuild the month and day lists so that the bound months are clipped. Confirm formats the
 * calendar and writes it into a birthday target dialog.
 */
package com.privirix.qcsdk.billing;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.abroad.activity.PickerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CardDatePickerDialog {
    public boolean spanMonth;
    public boolean spanDay;
    public boolean spanHour;
    public boolean spanMinute;
    public TextView cancelButton;
    public TextView confirmButton;
    public TextView titleView;
    public TextView hourLabel;
    public TextView minuteLabel;
    public Dialog dialog;
    public PickerView yearPicker;
    public PickerView monthPicker;
    public PickerView dayPicker;
    public PickerView hourPicker;
    public PickerView minutePicker;
    public ArrayList<String> years;
    public ArrayList<String> months;
    public ArrayList<String> days;
    public ArrayList<String> hours;
    public ArrayList<String> minutes;
    public int startYear;
    /**
     * Months here are 1-based, matching selectedMonth, unlike the 0-based Calendar.MONTH.
     */
    public int startMonth;
    public int startDay;
    public int startHour;
    public int startMinute;
    public int endYear;
    public int endMonth;
    public int endDay;
    public int endHour;
    public int endMinute;
    public boolean spanYear;
    /**
     * This is a bit set of TimeFlag values. The hour or minute wheel can scroll only while its bit
     * is set.
     */
    public int scrollUnits;
    public int maxHour;
    /**
     * This is the working date. Every picker listener writes into it, and the confirm button
     * formats it.
     */
    public Calendar calendar;
    public Context context;
    public String defaultDate;
    public SelectionCallback callback;
    public Calendar startCalendar;
    public Calendar endCalendar;
    /**
     * Kept in step with calendar by the picker listeners, with the month stored 1-based.
     */
    public int selectedYear;
    public int selectedMonth;
    public int selectedDay;

    /**
     * Rebuilds the day list for the calendar's month. The first bound month starts at startDay and
     * the last bound month stops at endDay. Other months run from 1 to their real length, e.g. 29
     * for February 2024.
     */
    public static void updateDays(CardDatePickerDialog self) {
        self.days.clear();
        int currentYear = self.calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so +1 makes it comparable with the 1-based
        // startMonth/endMonth.
        int currentMonth = self.calendar.get(Calendar.MONTH) + 1;
        // In the start month the list begins at startDay, e.g. startDay 15 in a 30-day month gives
        // 15 to 30.
        if (currentYear == self.startYear && currentMonth == self.startMonth) {
            int day = self.startDay;
            while (day <= self.calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                self.days.add(self.formatTimeUnit(day));
                ++day;
            }
        } else if (currentYear == self.endYear && currentMonth == self.endMonth) {
            int day = 1;
            while (day <= self.endDay) {
                self.days.add(self.formatTimeUnit(day));
                ++day;
            }
        } else {
            int day = 1;
            while (day <= self.calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                self.days.add(self.formatTimeUnit(day));
                ++day;
            }
        }
        self.dayPicker.setData(self.days);
        // selectedDay must name a day that is in the new list. MonthPickerListener sets it that
        // way before calling.
        self.dayPicker.setSelected(self.formatTimeUnit(self.selectedDay));
        self.playPulseAnimation(200, self.dayPicker);
        // Schedules DayRefreshTask on the day wheel 90 ms later, while the 200 ms pulse is still
        // running.
        self.dayPicker.postDelayed(new DayRefreshTask(self), 90L);
    }

    public final void createDialog() {
        // The dialog is built only once. Later calls keep the existing one and its views.
        if (this.dialog == null) {
            this.dialog = new Dialog(this.context, R.style.time_dialog);
            // Being non-cancelable, back presses and outside taps don't close it. Only the cancel
            // and confirm handlers dismiss it.
            this.dialog.setCancelable(false);
            // requestWindowFeature must come before setContentView, or Android throws.
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.setContentView(R.layout.dialog_selector);
            Window window = this.dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams params = window.getAttributes();
            // Only the width is set, taken from StateHolder's stored screen size. The height stays
            // as the window's default.
            int width = StateHolder.getInstance().screenWidth;
            int height = StateHolder.getInstance().screenHeight;
            // On a screen wider than it is tall, the width is cut to 60%, e.g. 1920 becomes 1152.
            if (width > height) {
                width = (int) (width * 0.6);
            }
            params.width = width;
            window.setAttributes(params);
        }
    }

    /**
     * startDate and endDate are parsed as yyyy-MM-dd HH:mm and the default date as yyyy-MM-dd.
     * With a null default the picker opens on the current time.
     */
    public CardDatePickerDialog(Context ctx, SelectionCallback cb, String startDate, String endDate, String defDate) {
        // Both HOUR (1) and MINUTE (2) start set, giving scrollUnits = 3.
        this.scrollUnits = TimeFlag.HOUR.value + TimeFlag.MINUTE.value;
        this.maxHour = 23;
        this.calendar = Calendar.getInstance();
        this.context = ctx;
        this.defaultDate = defDate;
        this.callback = cb;
        this.startCalendar = Calendar.getInstance();
        this.endCalendar = Calendar.getInstance();
        this.startCalendar.setTime(PaymentUtil.parseDate(startDate, "yyyy-MM-dd HH:mm"));
        this.endCalendar.setTime(PaymentUtil.parseDate(endDate, "yyyy-MM-dd HH:mm"));
        this.calendar.clear();
        if (defDate == null) {
            this.calendar.setTime(Calendar.getInstance().getTime());
        } else {
            this.calendar.setTime(PaymentUtil.parseDate(defDate, "yyyy-MM-dd"));
        }
        this.selectedYear = this.calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so adding 1 stores a 1-based month, e.g. March (2) becomes 3.
        this.selectedMonth = this.calendar.get(Calendar.MONTH) + 1;
        this.selectedDay = this.calendar.get(Calendar.DAY_OF_MONTH);
        // createDialog must run before bindViews, because bindViews looks every view up in
        // this.dialog.
        this.createDialog();
        this.bindViews();
    }

    /**
     * With no arguments, scrollUnits reset to 3. Otherwise each flag is XOR-toggled, e.g.
     * toggleFlags(HOUR) on 3 gives 2, and passing HOUR twice leaves it unchanged.
     */
    public int toggleFlags(TimeFlag... flags_) {
        if (flags_.length == 0) {
            this.scrollUnits = TimeFlag.HOUR.value + TimeFlag.MINUTE.value;
        }
        for (TimeFlag f : flags_) {
            this.scrollUnits ^= f.value;
        }
        return this.scrollUnits;
    }

    /**
     * Pads to two digits, e.g. 7 becomes "07" and 12 stays "12". The wheels match items by this
     * text, so lists and selections must use the same format.
     */
    public final String formatTimeUnit(int value) {
        return value < 10 ? "0" + String.valueOf(value) : String.valueOf(value);
    }

    /**
     * A wheel scrolls only when it has more than one item. Hour and minute also need their
     * TimeFlag bit, e.g. scrollUnits 2 locks hours but leaves minutes scrollable.
     */
    public final void updateScrollable() {
        this.yearPicker.setCanScroll(this.years.size() > 1);
        this.monthPicker.setCanScroll(this.months.size() > 1);
        this.dayPicker.setCanScroll(this.days.size() > 1);
        this.hourPicker.setCanScroll(this.hours.size() > 1 && (this.scrollUnits & TimeFlag.HOUR.value) == TimeFlag.HOUR.value);
        this.minutePicker.setCanScroll(this.minutes.size() > 1 && (this.scrollUnits & TimeFlag.MINUTE.value) == TimeFlag.MINUTE.value);
    }

    /**
     * Fades the view out and back in while scaling it to 130% and back, all within
     * animationDuration milliseconds.
     */
    public final void playPulseAnimation(long animationDuration, View view) {
        PropertyValuesHolder holder1 = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f, 1.0f);
        PropertyValuesHolder holder2 = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.3f, 1.0f);
        PropertyValuesHolder holder3 = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.3f, 1.0f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, holder1, holder2, holder3);
        animator.setDuration(animationDuration).start();
    }

    public final boolean verifyState() {
        if (!StateHolder.isAllowed(null)
                && !StateHolder.isAllowed(null)) {
            throw null;
        }
        return true;
    }

    /**
     * The click handlers read calendar and callback when clicked, not when bound, so later picker
     * changes are seen by confirm.
     */
    public final void bindViews() {
        this.yearPicker = this.dialog.findViewById(R.id.year_pv);
        this.monthPicker = this.dialog.findViewById(R.id.month_pv);
        this.dayPicker = this.dialog.findViewById(R.id.day_pv);
        this.hourPicker = this.dialog.findViewById(R.id.hour_pv);
        this.minutePicker = this.dialog.findViewById(R.id.minute_pv);
        this.cancelButton = this.dialog.findViewById(R.id.tv_cancle);
        this.confirmButton = this.dialog.findViewById(R.id.tv_select);
        this.titleView = this.dialog.findViewById(R.id.tv_title);
        this.hourLabel = this.dialog.findViewById(R.id.hour_text);
        this.minuteLabel = this.dialog.findViewById(R.id.minute_text);
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Calendar.getTime returns a Date, so timeText gets the full yyyy-MM-dd HH:mm
                // text.
                Date date = calendar.getTime();
                String timeText = "";
                if (date != null) {
                    timeText = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
                }

                // callback must be a BirthdaySelectionCallback and its delegate a BirthdayTarget.
                // These casts sit outside the try, so a mismatch is not caught.
                SelectionTarget delegate = ((BirthdaySelectionCallback) callback).delegate;
                if (delegate != null) {
                    BirthdayTarget target = (BirthdayTarget) delegate;
                    try {
                        // The birthday keeps the full date-and-time text. The three views get only
                        // year, month and day, each followed by a unit suffix.
                        target.dialog.birthday = timeText;
                        Log.i("CardDatePickerDialog", "toTime: " + target.dialog.birthday);

                        Date date1 = PaymentUtil.parseDate(timeText, "yyyy-MM-dd");
                        String year = PaymentUtil.formatDate(date1, "yyyy");
                        String month = PaymentUtil.formatDate(date1, "MM");
                        String day = PaymentUtil.formatDate(date1, "dd");
                        target.dialog.yearView.setText(year + " 年");
                        target.dialog.monthView.setText(month + " 月");
                        target.dialog.dayView.setText(day + " 日");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The dialog closes even when delegate is null. Only a failed cast above stops the
                // dismiss.
                dialog.dismiss();
            }
        });
    }

    /**
     * Two modes, YMD with value 1 and YMDHM with value 2, each carrying its int value.
     */
    public enum DateTimeMode {
        YMD(1),
        YMDHM(2);

        public int value;

        DateTimeMode(final int value) {
            this.value = value;
        }
    }

    /**
     * Bit masks combined into `scrollUnits`: HOUR 1, MINUTE 2.
     */
    public enum TimeFlag {
        HOUR(1),
        MINUTE(2);

        public int value;

        TimeFlag(final int value) {
            this.value = value;
        }
    }

    /**
     * This interface has no methods. The confirm handler casts it to BirthdaySelectionCallback to
     * reach its delegate.
     */
    public interface SelectionCallback {
    }
}
