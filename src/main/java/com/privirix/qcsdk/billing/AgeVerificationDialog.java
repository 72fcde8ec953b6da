/*
 * Shows an age-check dialog in which the user picks a birthday and confirms it. create inflates
 * the layout, records the screen size in StateHolder and calls initViews, which makes three tap
 * areas open showDatePicker. showDatePicker builds a CardDatePickerDialog limited to year, month
 * and day, fills its columns for the range from 1900 to the current minute, and keeps it with a
 * weak activity reference in AgeDialogHost's static fields. The listener setters search
 * contentView, so they work only on an instance from create; confirming needs a non-empty birthday
 * no later than the date read when setConfirmListener ran.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.billing.CardDatePickerDialog.DateTimeMode;
import com.privirix.qcsdk.billing.CardDatePickerDialog.TimeFlag;
import com.privirix.qcsdk.util.ActivityUtil;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Fields are public and filled by create and the setters below rather than by a constructor.
 */
public class AgeVerificationDialog {
    /** Listener for age confirmation result */
    public interface AgeConfirmListener {
        /** Called when age confirmation succeeds
         * @param birthday  Birthday in yyyy-MM-dd format */
        void onSuccess(String birthday);
    }

    // UI Components
    public Dialog dialog;
    public View contentView;
    public Activity activity;
    public Button confirmButton;
    public Button disagreeButton;
    public TextView dayView;
    public TextView yearView;
    public TextView monthView;
    /**
     * Today's year, month and day, set by setConfirmListener with the month made 1-based so it
     * matches the MM text of a parsed birthday; all three are zero until then.
     */
    public int currentYear;
    public int currentMonth;
    public int currentDay;

    /**
     * Chosen birthday as yyyy-MM-dd text; it is null until something assigns it, and
     * showDatePicker opens on this value when it is set.
     */
    public String birthday = null;

    /**
     * Factory method to create dialog instance
     * @param activity  Host activity
     * @return          AgeVerificationDialog instance, or null if creation
     *                  failed
     */
    public static AgeVerificationDialog create(Activity activity) {
        // Returns null for a null activity or a layout that inflates to null, so callers must
        // check the result before chaining.
        if (activity == null) {
            return null;
        }

        View view = activity.getLayoutInflater().inflate(
                R.layout.qc_age_ver_dialog, null);
        if (view == null) {
            return null;
        }
        TextView title = view.findViewById(R.id.alert_title);
        TextView info  = view.findViewById(R.id.content_text);

        Dialog dialog = new Dialog(activity);

        // Store the screen size
        StateHolder.getInstance();
        // Screen width and height in pixels are written to StateHolder's static fields, replacing
        // the values from any earlier create.
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        StateHolder.screenWidth = metrics.widthPixels;
        StateHolder.screenHeight = metrics.heightPixels;

        AgeVerificationDialog dialogUI = new AgeVerificationDialog();
        dialogUI.dialog = dialog;
        dialogUI.contentView = view;
        dialogUI.activity = activity;
        // Must run after contentView and activity are assigned, because initViews looks up children
        // of contentView.
        dialogUI.initViews(activity);

        return dialogUI;
    }

    /**
     * Sets the confirm button click listener
     * @param listener  Callback for when age is confirmed
     * @return          This instance for method chaining
     */
    public AgeVerificationDialog setConfirmListener(
            final AgeConfirmListener listener) {
        // The button is looked up on each call; if the layout lacks it, no click handler is set
        // and the instance is still returned, so a chain of calls continues.
        confirmButton = contentView.findViewById(R.id.btn_confirm);
        if (confirmButton == null) {
            return this;
        }

        // Get current date for validation
        Calendar calendar = Calendar.getInstance();
        // Clearing and then setting the time from a fresh instance yields the present moment; the
        // date is read here once, so later clicks compare against the day this method ran.
        calendar.clear();
        calendar.setTime(Calendar.getInstance().getTime());
        currentYear  = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        currentDay   = calendar.get(Calendar.DAY_OF_MONTH);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing picked yet: a toast asks for a valid birthday and the dialog stays open.
                if (TextUtils.isEmpty(birthday)) {
                    ActivityUtil.showToast("正しい生年月日を入力してください。");
                    return;
                }

                // Validate date is not in the future
                Date date = PaymentUtil.parseDate(
                        birthday, "yyyy-MM-dd");
                // The parsed birthday is re-formatted into yyyy, MM and dd parts so the numbers
                // can be compared with today field by field.
                String yearStr  = PaymentUtil.formatDate(date, "yyyy");
                String monthStr = PaymentUtil.formatDate(date, "MM");
                String dayStr   = PaymentUtil.formatDate(date, "dd");

                int year  = Integer.parseInt(yearStr);
                int month = Integer.parseInt(monthStr);
                int day   = Integer.parseInt(dayStr);

                // The three checks go from year down to day. With today at month 3 day 15, a
                // birthday in the current year at month 3 day 16 fails the third check, month 4
                // day 1 fails the second, and month 2 day 28 passes them all.
                if (year > currentYear) {
                    ActivityUtil.showToast("本日までの日付をご入力ください。");
                    return;
                }
                if (year == currentYear && month > currentMonth) {
                    ActivityUtil.showToast("本日までの日付をご入力ください。");
                    return;
                }
                if (year == currentYear && month == currentMonth &&
                        day > currentDay) {
                    ActivityUtil.showToast("本日までの日付をご入力ください。");
                    return;
                }

                // Dismissing comes before the callback, so the listener runs with the dialog
                // closed; every rejection above returns before this point and leaves the dialog
                // open.
                dialog.dismiss();

                if (listener != null) {
                    listener.onSuccess(birthday);
                }
            }
        });

        return this;
    }

    /**
     * Sets the disagree button click listener
     * @param listener  Callback for when user disagrees
     * @return          This instance for method chaining
     */
    public AgeVerificationDialog setDisagreeListener(final Runnable listener) {
        // As with the confirm button, a missing view leaves the listener unset and the instance is
        // still returned.
        disagreeButton = contentView.findViewById(R.id.btn_disagree);
        if (disagreeButton == null) {
            return this;
        }
        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel, unlike dismiss, also notifies any cancel listener on the Dialog before
                // closing it; the optional Runnable runs afterwards.
                dialog.cancel();

                if (listener != null) {
                    listener.run();
                }
            }
        });

        return this;
    }

    /**
     * Initializes and configures the dialog views
     * @param activity  Host activity for date picker
     * @return          This instance for method chaining
     */
    public AgeVerificationDialog initViews(final Activity activity) {
        // These three text views are only stored; this method sets no text on them.
        yearView  = contentView.findViewById(R.id.tv_year);
        monthView = contentView.findViewById(R.id.tv_month);
        dayView   = contentView.findViewById(R.id.tv_day);

        // Set up date picker click listeners for all birthday views
        contentView.findViewById(R.id.spWay1).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passing this instance lets showDatePicker read its birthday as the
                        // starting date and wrap it in a BirthdayTarget.
                        showDatePicker(AgeVerificationDialog.this, activity);
                    }
                });
        // The second and third areas get the same handler, so a tap on any of the three opens an
        // identical picker.
        contentView.findViewById(R.id.spWay2).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDatePicker(AgeVerificationDialog.this, activity);
                    }
                });
        contentView.findViewById(R.id.spWay3).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDatePicker(AgeVerificationDialog.this, activity);
                    }
                });

        return this;
    }

    /**
     * Shows the birthday picker after one of the birthday views is tapped
     * @param target    Dialog that receives the picked birthday
     * @param activity  Host activity
     */
    public static void showDatePicker(final AgeVerificationDialog target, final Activity activity){
        // The picker and activity are kept in AgeDialogHost's static fields; each call replaces
        // them.
        AgeDialogHost host = AgeDialogHost.getInstance();
        // Reopening after a birthday is stored starts the picker on that date; the first open
        // starts at 1980-01-01.
        String oldValue = target.birthday;
        String defDate = oldValue == null ? "1980-01-01" : oldValue;
        // The dialog is wrapped in a BirthdayTarget, which goes with the host into the
        // BirthdaySelectionCallback given to the picker as its handler.
        BirthdayTarget holder = new BirthdayTarget(target);
        // A WeakReference does not by itself keep the activity reachable, and this static field is
        // overwritten on every call.
        AgeDialogHost.activityRef = new WeakReference<>(activity);
        BirthdaySelectionCallback handler = new BirthdaySelectionCallback(host, holder);
        // The range ends at the current minute, in the same yyyy-MM-dd HH:mm form as the fixed
        // 1900-01-01 00:00 start, so the column lists built below stop at now.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        CardDatePickerDialog picker = new CardDatePickerDialog(activity, handler, "1900-01-01 00:00", now, defDate);
        AgeDialogHost.datePicker = picker;

        // Hide the hour and minute columns in year-month-day mode
        int mode = DateTimeMode.YMD.value;
        if (mode == DateTimeMode.YMD.value) {
            picker.toggleFlags(TimeFlag.HOUR, TimeFlag.MINUTE);
            picker.hourPicker.setVisibility(View.GONE);
            picker.minutePicker.setVisibility(View.GONE);
            picker.hourLabel.setVisibility(View.GONE);
            picker.minuteLabel.setVisibility(View.GONE);
        } else if (mode == DateTimeMode.YMDHM.value) {
            picker.toggleFlags(new TimeFlag[0]);
            picker.hourPicker.setVisibility(View.VISIBLE);
            picker.minutePicker.setVisibility(View.VISIBLE);
            picker.hourLabel.setVisibility(View.VISIBLE);
            picker.minuteLabel.setVisibility(View.VISIBLE);
        }
        AgeDialogHost.datePicker.titleView.setText("選択生年月日");
        AgeDialogHost.datePicker.confirmButton.setText("確認");

        CardDatePickerDialog datePicker = AgeDialogHost.datePicker;
        // If the start is not earlier than the end, a toast appears and the picker is never shown;
        // the 1900 start lies before the current end, so this check passes.
        if (datePicker.startCalendar.getTime().getTime() >= datePicker.endCalendar.getTime().getTime()) {
            Toast.makeText(datePicker.context, "start>end", Toast.LENGTH_LONG).show();
            return;
        }

        // Range fields are read after verifyState; the months add 1 because Calendar.MONTH counts
        // from 0, so January becomes 1, matching the 1-based month loops below.
        datePicker.verifyState();
        datePicker.startYear = datePicker.startCalendar.get(Calendar.YEAR);
        datePicker.startMonth = datePicker.startCalendar.get(Calendar.MONTH) + 1;
        datePicker.startDay = datePicker.startCalendar.get(Calendar.DAY_OF_MONTH);
        datePicker.startHour = datePicker.startCalendar.get(Calendar.HOUR_OF_DAY);
        datePicker.startMinute = datePicker.startCalendar.get(Calendar.MINUTE);
        datePicker.endYear = datePicker.endCalendar.get(Calendar.YEAR);
        datePicker.endMonth = datePicker.endCalendar.get(Calendar.MONTH) + 1;
        datePicker.endDay = datePicker.endCalendar.get(Calendar.DAY_OF_MONTH);
        datePicker.endHour = datePicker.endCalendar.get(Calendar.HOUR_OF_DAY);
        datePicker.endMinute = datePicker.endCalendar.get(Calendar.MINUTE);

        // Find the largest unit in which start and end differ
        datePicker.spanYear = datePicker.startYear != datePicker.endYear;
        // Each flag needs only the one directly above it to be false, so spanYear and spanDay can
        // both be true. The else-if chain below tests spanYear first, so the first true flag picks
        // the branch; with the 1900 start and a later end year, that is always the year branch.
        datePicker.spanMonth = !datePicker.spanYear && datePicker.startMonth != datePicker.endMonth;
        datePicker.spanDay = !datePicker.spanMonth && datePicker.startDay != datePicker.endDay;
        datePicker.spanHour = !datePicker.spanDay && datePicker.startHour != datePicker.endHour;
        datePicker.spanMinute = !datePicker.spanHour && datePicker.startMinute != datePicker.endMinute;

        // Missing lists are created and all five are cleared, so the entries added below are the
        // only ones each column receives.
        if (datePicker.years == null) {
            datePicker.years = new ArrayList<>();
        }
        if (datePicker.months == null) {
            datePicker.months = new ArrayList<>();
        }
        if (datePicker.days == null) {
            datePicker.days = new ArrayList<>();
        }
        if (datePicker.hours == null) {
            datePicker.hours = new ArrayList<>();
        }
        if (datePicker.minutes == null) {
            datePicker.minutes = new ArrayList<>();
        }
        datePicker.years.clear();
        datePicker.months.clear();
        datePicker.days.clear();
        datePicker.hours.clear();
        datePicker.minutes.clear();

        // The hour and minute columns get a full run only when scrollUnits has the matching bit
        // set; otherwise each gets a single entry, the start hour or the start minute.
        int hourFlag = TimeFlag.HOUR.value;
        int minuteFlag = TimeFlag.MINUTE.value;
        if (datePicker.spanYear) {
            // Years are listed inclusively: 1900 to a current year Y gives Y minus 1899 entries.
            for (int year = datePicker.startYear; year <= datePicker.endYear; year++) {
                datePicker.years.add(String.valueOf(year));
            }
            // Months depend on selectedYear: in the end year they stop at endMonth, in the start
            // year they begin at startMonth, and any year in between lists 1 to 12.
            if (datePicker.selectedYear == datePicker.endYear) {
                for (int month = 1; month <= datePicker.endMonth; month++) {
                    datePicker.months.add(datePicker.formatTimeUnit(month));
                }
            } else {
                int month = datePicker.selectedYear == datePicker.startYear ? datePicker.startMonth : 1;
                for (; month <= 12; month++) {
                    datePicker.months.add(datePicker.formatTimeUnit(month));
                }
            }
            // Days follow the same pattern. The month length comes from getActualMaximum on
            // datePicker.calendar, so it follows the month and year that calendar holds, for
            // example 29 for February of a leap year and 30 for April.
            if (datePicker.selectedYear == datePicker.endYear) {
                int maxDay = datePicker.selectedMonth == datePicker.endMonth
                        ? datePicker.endDay
                        : datePicker.calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                for (int day = 1; day <= maxDay; day++) {
                    datePicker.days.add(datePicker.formatTimeUnit(day));
                }
            } else if (datePicker.selectedYear == datePicker.startYear) {
                int day = datePicker.selectedMonth == datePicker.startMonth ? datePicker.startDay : 1;
                for (; day <= datePicker.calendar.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
                    datePicker.days.add(datePicker.formatTimeUnit(day));
                }
            } else {
                for (int day = 1; day <= datePicker.calendar.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
                    datePicker.days.add(datePicker.formatTimeUnit(day));
                }
            }
            if ((datePicker.scrollUnits & hourFlag) == hourFlag) {
                // Hours run from startHour to maxHour rather than to endHour, and the minutes
                // below run from startMinute to 59.
                for (int hour = datePicker.startHour; hour <= datePicker.maxHour; hour++) {
                    datePicker.hours.add(datePicker.formatTimeUnit(hour));
                }
            } else {
                datePicker.hours.add(datePicker.formatTimeUnit(datePicker.startHour));
            }
            if ((datePicker.scrollUnits & minuteFlag) == minuteFlag) {
                for (int minute = datePicker.startMinute; minute <= 59; minute++) {
                    datePicker.minutes.add(datePicker.formatTimeUnit(minute));
                }
            } else {
                datePicker.minutes.add(datePicker.formatTimeUnit(datePicker.startMinute));
            }
        } else if (datePicker.spanMonth) {
            // Start and end share a year here, so one year entry is listed; months begin at
            // startMonth only when selectedYear equals startYear, otherwise at 1, and stop at
            // endMonth.
            datePicker.years.add(String.valueOf(datePicker.startYear));
            int month = datePicker.selectedYear == datePicker.startYear ? datePicker.startMonth : 1;
            for (; month <= datePicker.endMonth; month++) {
                datePicker.months.add(datePicker.formatTimeUnit(month));
            }
            if (datePicker.selectedMonth == datePicker.endMonth) {
                // Math.min caps the end month at endDay: with endDay 10 in a 31-day month, days 1
                // to 10 are listed.
                int maxDay = Math.min(datePicker.calendar.getActualMaximum(Calendar.DAY_OF_MONTH), datePicker.endDay);
                for (int day = 1; day <= maxDay; day++) {
                    datePicker.days.add(datePicker.formatTimeUnit(day));
                }
            } else if (datePicker.selectedMonth == datePicker.startMonth) {
                for (int day = datePicker.startDay; day <= datePicker.calendar.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
                    datePicker.days.add(datePicker.formatTimeUnit(day));
                }
            } else {
                for (int day = 1; day <= datePicker.calendar.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
                    datePicker.days.add(datePicker.formatTimeUnit(day));
                }
            }
            if ((datePicker.scrollUnits & hourFlag) == hourFlag) {
                for (int hour = datePicker.startHour; hour <= datePicker.maxHour; hour++) {
                    datePicker.hours.add(datePicker.formatTimeUnit(hour));
                }
            } else {
                datePicker.hours.add(datePicker.formatTimeUnit(datePicker.startHour));
            }
            if ((datePicker.scrollUnits & minuteFlag) == minuteFlag) {
                for (int minute = datePicker.startMinute; minute <= 59; minute++) {
                    datePicker.minutes.add(datePicker.formatTimeUnit(minute));
                }
            } else {
                datePicker.minutes.add(datePicker.formatTimeUnit(datePicker.startMinute));
            }
        } else if (datePicker.spanDay) {
            // Same year and month: one entry each, with days from startDay to endDay inclusive.
            datePicker.years.add(String.valueOf(datePicker.startYear));
            datePicker.months.add(datePicker.formatTimeUnit(datePicker.startMonth));
            for (int day = datePicker.startDay; day <= datePicker.endDay; day++) {
                datePicker.days.add(datePicker.formatTimeUnit(day));
            }
            if ((datePicker.scrollUnits & hourFlag) == hourFlag) {
                for (int hour = datePicker.startHour; hour <= datePicker.maxHour; hour++) {
                    datePicker.hours.add(datePicker.formatTimeUnit(hour));
                }
            } else {
                datePicker.hours.add(datePicker.formatTimeUnit(datePicker.startHour));
            }
            if ((datePicker.scrollUnits & minuteFlag) == minuteFlag) {
                for (int minute = datePicker.startMinute; minute <= 59; minute++) {
                    datePicker.minutes.add(datePicker.formatTimeUnit(minute));
                }
            } else {
                datePicker.minutes.add(datePicker.formatTimeUnit(datePicker.startMinute));
            }
        } else if (datePicker.spanHour) {
            // Only the hour differs: single year, month and day entries, with hours from startHour
            // to endHour when the hour bit is set.
            datePicker.years.add(String.valueOf(datePicker.startYear));
            datePicker.months.add(datePicker.formatTimeUnit(datePicker.startMonth));
            datePicker.days.add(datePicker.formatTimeUnit(datePicker.startDay));
            if ((datePicker.scrollUnits & hourFlag) == hourFlag) {
                for (int hour = datePicker.startHour; hour <= datePicker.endHour; hour++) {
                    datePicker.hours.add(datePicker.formatTimeUnit(hour));
                }
            } else {
                datePicker.hours.add(datePicker.formatTimeUnit(datePicker.startHour));
            }
            if ((datePicker.scrollUnits & minuteFlag) == minuteFlag) {
                for (int minute = datePicker.startMinute; minute <= 59; minute++) {
                    datePicker.minutes.add(datePicker.formatTimeUnit(minute));
                }
            } else {
                datePicker.minutes.add(datePicker.formatTimeUnit(datePicker.startMinute));
            }
        } else if (datePicker.spanMinute) {
            // Only the minute differs here. If start and end match in every field down to the
            // minute, no flag is true, no branch runs and all five lists stay empty.
            datePicker.years.add(String.valueOf(datePicker.startYear));
            datePicker.months.add(datePicker.formatTimeUnit(datePicker.startMonth));
            datePicker.days.add(datePicker.formatTimeUnit(datePicker.startDay));
            datePicker.hours.add(datePicker.formatTimeUnit(datePicker.startHour));
            if ((datePicker.scrollUnits & minuteFlag) == minuteFlag) {
                for (int minute = datePicker.startMinute; minute <= datePicker.endMinute; minute++) {
                    datePicker.minutes.add(datePicker.formatTimeUnit(minute));
                }
            } else {
                datePicker.minutes.add(datePicker.formatTimeUnit(datePicker.startMinute));
            }
        }

        // Data goes in before the selections below, which pick among these new entries.
        datePicker.yearPicker.setData(datePicker.years);
        datePicker.monthPicker.setData(datePicker.months);
        datePicker.dayPicker.setData(datePicker.days);
        datePicker.hourPicker.setData(datePicker.hours);
        datePicker.minutePicker.setData(datePicker.minutes);
        int selectedYear = datePicker.calendar.get(Calendar.YEAR);
        // The year text is built like the list entries, and month and day go through the same
        // formatTimeUnit as their lists, so each selection can match an entry. The year comes from
        // datePicker.calendar, and the month and day from selectedMonth and selectedDay.
        datePicker.yearPicker.setSelected("" + selectedYear);
        datePicker.monthPicker.setSelected(datePicker.formatTimeUnit(datePicker.selectedMonth));
        datePicker.dayPicker.setSelected(datePicker.formatTimeUnit(datePicker.selectedDay));
        datePicker.hourPicker.setSelected(0);
        datePicker.minutePicker.setSelected(0);
        datePicker.updateScrollable();
        datePicker.yearPicker.setOnSelectListener(new YearPickerListener(datePicker));
        datePicker.monthPicker.setOnSelectListener(new MonthPickerListener(datePicker));
        datePicker.dayPicker.setOnSelectListener(new DayPickerListener(datePicker));
        datePicker.hourPicker.setOnSelectListener(new HourPickerListener(datePicker));
        datePicker.minutePicker.setOnSelectListener(new MinutePickerListener(datePicker));
        // Only the picker's own dialog is shown; this method does not change the age dialog's
        // visibility.
        datePicker.dialog.show();
    }
}
