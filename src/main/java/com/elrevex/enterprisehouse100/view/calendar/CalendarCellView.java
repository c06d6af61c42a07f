package com.elrevex.enterprisehouse100.view.calendar;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Date;

/**
 * The view of one day in CalendarPickerView. Its content (the day text) comes from the day view set with
 * CalendarPickerView.setCustomDayView; its selected state is the day's.
 */
public class CalendarCellView extends FrameLayout {
    private CalendarDay day;
    private TextView dayOfMonthTextView;

    public CalendarCellView(Context context) {
        super(context);
    }

    void bind(CalendarDay day) {
        this.day = day;
        setSelected(day.isSelected());
        setClickable(day.isSelectable());
    }

    public Date getDate() {
        return day.getDate();
    }

    public boolean isSelectable() {
        return day.isSelectable();
    }

    public boolean isCurrentMonth() {
        return day.isCurrentMonth();
    }

    public RangeState getRangeState() {
        return day.getRangeState();
    }

    public int getDayFlag() {
        return day.getDayFlag();
    }

    public TextView getDayOfMonthTextView() {
        return dayOfMonthTextView;
    }

    void setDayOfMonthTextView(TextView textView) {
        dayOfMonthTextView = textView;
    }

    public void setCellTextColor(int color) {
        dayOfMonthTextView.setTextColor(color);
    }
}
