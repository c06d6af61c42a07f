/*
 * Bottom-sheet picker for a ride time in three NumberPicker columns: day, hour and minute.
 * resetTimes computes the earliest bookable moment and the list of days. fillHours and fillMinutes
 * derive the hour and minute lists for the chosen day and hour, and bindPickers pushes all three
 * lists into the pickers. fillHours must run before fillMinutes, because the minute list reads
 * hours at hourIndex. Scrolling only rebuilds the dependent columns; the selection is committed
 * and reported only by the confirm button or initDefaultTime.
 */
package com.elrevex.enterprisehouse100.car.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 用车时间选择：日期、小时、分钟三列，从当前时间起可选 dayCount 天，分钟按 minuteStep 分钟一档。
 * showNow 为 true 时今天的小时列第一项为“现在”。
 */
public class CarTimePickerDialog extends Dialog implements View.OnClickListener, NumberPicker.OnValueChangeListener {

    /**
     * Callback for a committed choice. When isNow is true, hour and minute are the clock at that
     * moment rather than list entries.
     */
    public interface CarTimeSelectListener {
        /**
         * @param isNow   选择了“现在”
         * @param date    选中的日期
         * @param dayText 日期文字：今天、明天、后天或 M月d日
         * @param hour    两位小时
         * @param minute  两位分钟
         */
        void onTimeSelected(Dialog dialog, boolean isNow, CalendarDate date, String dayText, String hour, String minute);
    }

    /**
     * Label of the first hour entry when showNow is on and the day is today. fillMinutes and
     * notifySelected recognise it by string equality.
     */
    private static final String NOW = "现在";

    private CarTimeSelectListener listener;
    private int dayCount;
    private int minuteStep;
    private boolean showNow;
    private boolean cancelable;

    private NumberPicker dayPicker, hourPicker, minutePicker;
    private List<Calendar> days = new ArrayList<>();
    private List<String> hours = new ArrayList<>();
    private List<String> minutes = new ArrayList<>();
    //最早可选的时间
    private Calendar earliest;
    //当前选中（未确定前保留上次确定的选择）
    private int dayIndex, hourIndex, minuteIndex;

    public CarTimePickerDialog(Context context, CarTimeSelectListener listener, int dayCount, int minuteStep, boolean showNow) {
        this(context, listener, dayCount, minuteStep, showNow, true);
    }

    /**
     * dayCount is raised to at least 1 and minuteStep is kept within 1 to 60, so resetTimes always
     * has a day and a positive step. The lists are filled here so initDefaultTime also works
     * before the dialog is shown.
     */
    public CarTimePickerDialog(Context context, CarTimeSelectListener listener, int dayCount, int minuteStep, boolean showNow, boolean cancelable) {
        super(context, R.style.BottomDialog);
        this.listener = listener;
        this.dayCount = dayCount < 1 ? 1 : dayCount;
        this.minuteStep = minuteStep < 1 ? 1 : (minuteStep > 60 ? 60 : minuteStep);
        this.showNow = showNow;
        this.cancelable = cancelable;
        resetTimes();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_car_time_picker);
        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.AnimBottom);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
        }
        setCanceledOnTouchOutside(cancelable);
        findViewById(R.id.car_time_tv_cancel).setOnClickListener(this);
        findViewById(R.id.car_time_tv_sure).setOnClickListener(this);
        dayPicker = (NumberPicker) findViewById(R.id.car_time_np_day);
        hourPicker = (NumberPicker) findViewById(R.id.car_time_np_hour);
        minutePicker = (NumberPicker) findViewById(R.id.car_time_np_minute);
        // Blocking descendant focus keeps the pickers' inner text fields from taking focus and
        // opening the keyboard.
        dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        dayPicker.setOnValueChangedListener(this);
        hourPicker.setOnValueChangedListener(this);
        minutePicker.setOnValueChangedListener(this);
    }

    @Override
    public void show() {
        // super.show() runs onCreate on first display, so the pickers exist before bindPickers
        // below.
        super.show();
        // 每次打开都从当前时间重新计算可选范围，保留上次的选择（越界时回到最早时间）
        int day = dayIndex, hour = hourIndex, minute = minuteIndex;
        resetTimes();
        // Example: if day 3 was chosen before but only two days are listed now, dayIndex becomes
        // 1. Hours are rebuilt for that day before hourIndex is clamped, and minutes are handled
        // the same way.
        dayIndex = Math.min(day, days.size() - 1);
        fillHours();
        hourIndex = Math.min(hour, hours.size() - 1);
        fillMinutes();
        minuteIndex = Math.min(minute, minutes.size() - 1);
        bindPickers();
    }

    /**
     * 选中最早的可选时间，并回调给监听者
     */
    public void initDefaultTime() {
        resetTimes();
        dayIndex = 0;
        hourIndex = 0;
        minuteIndex = 0;
        fillHours();
        // With showNow the first day is always today, so hours[0] is the now entry. If it is the
        // only entry because every slot today has passed, index 0 is kept.
        if (showNow && hours.size() > 1) {
            // 默认选预约的最早时间，不选“现在”
            hourIndex = 1;
        }
        fillMinutes();
        // Before the first show the pickers are still null, so only the fields are updated; the
        // choice is reported either way.
        if (dayPicker != null) {
            bindPickers();
        }
        notifySelected();
    }

    private void resetTimes() {
        Calendar now = Calendar.getInstance();
        earliest = (Calendar) now.clone();
        earliest.set(Calendar.SECOND, 0);
        earliest.set(Calendar.MILLISECOND, 0);
        // 向后取到下一个整档
        int minute = earliest.get(Calendar.MINUTE);
        // The step is always added in full, so the earliest time is strictly later than now. At
        // 14:07 with a 10-minute step it is 14:10, at 14:10 it becomes 14:20, and at 23:55 it
        // rolls over to 00:00 the next day.
        earliest.add(Calendar.MINUTE, minuteStep - minute % minuteStep);
        days.clear();
        for (int i = 0; i < dayCount; i++) {
            Calendar day = (Calendar) now.clone();
            day.add(Calendar.DAY_OF_MONTH, i);
            // 今天的档都已过去时（接近午夜）不再列出今天
            if (i == 0 && earliest.get(Calendar.DAY_OF_YEAR) != day.get(Calendar.DAY_OF_YEAR) && !showNow) {
                continue;
            }
            days.add(day);
        }
        // Reached only when dayCount is 1 and today was skipped, so tomorrow is offered on its
        // own.
        if (days.isEmpty()) {
            Calendar day = (Calendar) now.clone();
            day.add(Calendar.DAY_OF_MONTH, 1);
            days.add(day);
        }
        fillHours();
        fillMinutes();
    }

    private boolean isEarliestDay(Calendar day) {
        return day.get(Calendar.YEAR) == earliest.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == earliest.get(Calendar.DAY_OF_YEAR);
    }

    private boolean isToday(Calendar day) {
        Calendar now = Calendar.getInstance();
        return day.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    private void fillHours() {
        hours.clear();
        // dayIndex can exceed the list after a refresh, so it is clamped when the day is picked.
        Calendar day = days.get(Math.min(dayIndex, days.size() - 1));
        if (showNow && isToday(day)) {
            hours.add(NOW);
        }
        // Only the day of the earliest time is cut off at its hour; later days list all hours from
        // 00.
        int start = isEarliestDay(day) ? earliest.get(Calendar.HOUR_OF_DAY) : 0;
        if (isToday(day) && !isEarliestDay(day)) {
            // 今天已没有可约的档，只剩“现在”
            start = 24;
        }
        for (int h = start; h < 24; h++) {
            hours.add(pad(h));
        }
        if (hours.isEmpty()) {
            hours.add(pad(0));
        }
        if (hourIndex >= hours.size()) {
            hourIndex = hours.size() - 1;
        }
    }

    private void fillMinutes() {
        minutes.clear();
        // Reads hours at hourIndex, so fillHours must have run first.
        String hour = hours.get(hourIndex);
        if (NOW.equals(hour)) {
            // A single blank entry keeps the minute column non-empty while the now entry is
            // selected.
            minutes.add("");
        } else {
            Calendar day = days.get(Math.min(dayIndex, days.size() - 1));
            int start = 0;
            // Only the earliest hour on the earliest day starts at earliest's minute. With
            // earliest 14:20 and step 10, hour 14 lists 20, 30, 40, 50 and hour 15 lists 00 to 50.
            if (isEarliestDay(day) && Integer.parseInt(hour) == earliest.get(Calendar.HOUR_OF_DAY)) {
                start = earliest.get(Calendar.MINUTE);
            }
            for (int m = start; m < 60; m += minuteStep) {
                minutes.add(pad(m));
            }
        }
        if (minuteIndex >= minutes.size()) {
            minuteIndex = minutes.size() - 1;
        }
    }

    private void bindPickers() {
        String[] dayTexts = new String[days.size()];
        for (int i = 0; i < days.size(); i++) {
            dayTexts[i] = getDayText(days.get(i));
        }
        setValues(dayPicker, dayTexts, dayIndex);
        setValues(hourPicker, hours.toArray(new String[0]), hourIndex);
        setValues(minutePicker, minutes.toArray(new String[0]), minuteIndex);
    }

    private void setValues(NumberPicker picker, String[] values, int index) {
        // 先清掉旧的显示值，否则缩小范围时越界
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        picker.setValue(index);
        picker.setWrapSelectorWheel(false);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // The saved indices are restored at the end. Scrolling therefore rebuilds the dependent
        // columns from the live picker values while the committed selection stays unchanged until
        // confirm.
        int day = dayIndex, hour = hourIndex, minute = minuteIndex;
        dayIndex = dayPicker.getValue();
        hourIndex = hourPicker.getValue();
        minuteIndex = minutePicker.getValue();
        // A day change rebuilds both hours and minutes, and an hour change only minutes. fillHours
        // and fillMinutes clamp the index when the new list is shorter.
        if (picker == dayPicker) {
            dayIndex = newVal;
            fillHours();
            fillMinutes();
            setValues(hourPicker, hours.toArray(new String[0]), hourIndex);
            setValues(minutePicker, minutes.toArray(new String[0]), minuteIndex);
        } else if (picker == hourPicker) {
            hourIndex = newVal;
            fillMinutes();
            setValues(minutePicker, minutes.toArray(new String[0]), minuteIndex);
        } else {
            minuteIndex = newVal;
        }
        dayIndex = day;
        hourIndex = hour;
        minuteIndex = minute;
    }

    @Override
    public void onClick(View v) {
        // Confirm copies the picker positions into the fields before notifying; cancel and any
        // other click only dismiss.
        if (v.getId() == R.id.car_time_tv_sure) {
            dayIndex = dayPicker.getValue();
            hourIndex = hourPicker.getValue();
            minuteIndex = minutePicker.getValue();
            notifySelected();
        }
        dismiss();
    }

    private void notifySelected() {
        if (listener == null) {
            return;
        }
        Calendar day = days.get(dayIndex);
        CalendarDate date = new CalendarDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
        String hour = hours.get(hourIndex);
        if (NOW.equals(hour)) {
            Calendar now = Calendar.getInstance();
            listener.onTimeSelected(this, true, date, getDayText(day),
                    pad(now.get(Calendar.HOUR_OF_DAY)), pad(now.get(Calendar.MINUTE)));
        } else {
            listener.onTimeSelected(this, false, date, getDayText(day), hour, minutes.get(minuteIndex));
        }
    }

    private String getDayText(Calendar day) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar target = (Calendar) day.clone();
        target.set(Calendar.HOUR_OF_DAY, 0);
        target.set(Calendar.MINUTE, 0);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
        // Both dates are set to midnight and the gap is rounded to whole days, so a day shortened
        // or lengthened by a clock change still counts as one. Tomorrow gives 1 and '明天'; four
        // days ahead gives an 'M月d日' text.
        long diff = Math.round((target.getTimeInMillis() - today.getTimeInMillis()) / (24 * 3600 * 1000.0));
        if (diff == 0) {
            return "今天";
        } else if (diff == 1) {
            return "明天";
        } else if (diff == 2) {
            return "后天";
        }
        return (day.get(Calendar.MONTH) + 1) + "月" + day.get(Calendar.DAY_OF_MONTH) + "日";
    }

    private static String pad(int value) {
        // Two-digit form: 5 gives '05', 12 gives '12'.
        return value < 10 ? "0" + value : "" + value;
    }
}
