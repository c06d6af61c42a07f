/*
 * init fills months with the first day of each month from minDate's to maxDate's, and
 * FluentInitializer then sets the mode, the display-only flag and the first picks. MonthAdapter
 * builds one view per month, and bindMonth turns every cell into a CalendarDay through dayOf,
 * which reads selectedDates, the mode and today. A click goes to onDayClicked, which updates
 * selectedDates, calls refresh so the months bind again, then notifies the listener. Dates are
 * kept at local midnight through midnight(), so equals and contains compare whole days.
 */
package com.elrevex.enterprisehouse100.view.calendar;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.view.DensityUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A scrolling list of month grids (weeks from Sunday) between two dates. Days from the first date up to,
 * not including, the last date can be picked: one day (SINGLE), several (MULTIPLE, at most the multi limit)
 * or a first and a last day (RANGE). Each pick is reported to the OnDateSelectedListener.
 */
public class CalendarPickerView extends ListView {
    private static final String[] WEEKDAYS = {"日", "一", "二", "三", "四", "五", "六"};

    public enum SelectionMode {
        SINGLE, MULTIPLE, RANGE
    }

    public interface OnDateSelectedListener {
        void onDateSelected(CalendarDay date);

        void onDateUnselected(CalendarDay date);
    }

    /**
     * One Calendar per shown month, set to its first day; these are the adapter's rows.
     */
    private final List<Calendar> months = new ArrayList<>();
    // Picked days at midnight; in RANGE mode the first and, once picked, the last day.
    private final List<Date> selectedDates = new ArrayList<>();
    private List<CalendarCellDecorator> decorators = new ArrayList<>();
    private DefaultDayView dayView = new DefaultDayView();
    private OnDateSelectedListener dateSelectedListener;
    private SelectionMode selectionMode = SelectionMode.SINGLE;
    private Date minDate;
    private Date maxDate;
    private Date today;
    private boolean displayOnly;
    /**
     * -1 means no limit; 0 blocks every addition in MULTIPLE mode.
     */
    private int multiLimit = -1;

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        setAdapter(new MonthAdapter());
    }

    /**
     * Shows the months from minDate's to maxDate's; days from minDate to the day before maxDate can be
     * picked. Clears any selection.
     */
    public FluentInitializer init(Date minDate, Date maxDate) {
        // Times are dropped so only the day matters; maxDate itself can't be picked because
        // isSelectable needs a day before it.
        this.minDate = midnight(minDate);
        this.maxDate = midnight(maxDate);
        // today is taken at init, and day flags are counted from it.
        today = midnight(new Date());
        selectedDates.clear();
        months.clear();
        Calendar month = Calendar.getInstance();
        month.setTime(this.minDate);
        month.set(Calendar.DAY_OF_MONTH, 1);
        // The loop includes maxDate's month: minDate Jan 15 and maxDate Mar 1 give Jan, Feb and
        // Mar.
        while (!month.getTime().after(this.maxDate)) {
            // A clone is stored because month keeps being advanced.
            months.add((Calendar) month.clone());
            month.add(Calendar.MONTH, 1);
        }
        refresh();
        return new FluentInitializer();
    }

    public class FluentInitializer {
        public FluentInitializer inMode(SelectionMode mode) {
            // The mode should be set before withSelectedDates, which trims the picks by the mode
            // in force when it runs.
            selectionMode = mode;
            refresh();
            return this;
        }

        public FluentInitializer displayOnly(boolean displayOnly) {
            // In display-only mode onDayClicked ignores clicks, while days are still drawn with
            // their state.
            CalendarPickerView.this.displayOnly = displayOnly;
            return this;
        }

        /** Selects the dates that can be picked (in RANGE mode the first and last) and scrolls to the first. */
        public FluentInitializer withSelectedDates(Collection<Date> dates) {
            selectedDates.clear();
            for (Date date : dates) {
                Date day = midnight(date);
                // Days outside the range and repeated days are dropped; this needs init first,
                // since isSelectable is false while minDate is null.
                if (isSelectable(day) && !selectedDates.contains(day)) {
                    selectedDates.add(day);
                }
            }
            Collections.sort(selectedDates);
            if (selectionMode == SelectionMode.RANGE && selectedDates.size() > 2) {
                // In RANGE mode only the earliest and latest are kept: picks on the 3rd, 5th and
                // 9th keep the 3rd and the 9th.
                selectedDates.subList(1, selectedDates.size() - 1).clear();
            }
            refresh();
            if (!selectedDates.isEmpty()) {
                // Scrolls the list to the month of the earliest pick.
                setSelection(monthIndexOf(selectedDates.get(0)));
            }
            return this;
        }
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        dateSelectedListener = listener;
    }

    public void setDecorators(List<CalendarCellDecorator> decorators) {
        this.decorators = decorators;
        refresh();
    }

    public void setCustomDayView(DefaultDayView dayView) {
        // The day view is used only in createMonthView; month views already built and passed back
        // as convertView keep cells made by the previous one.
        this.dayView = dayView;
        refresh();
    }

    public void setMultiLimit(int multiLimit) {
        this.multiLimit = multiLimit;
    }

    /** The picked days in date order; in RANGE mode every day from the first to the last. */
    public ArrayList<Date> getSelectedDates() {
        // A copy, so callers can't change the picker's own list.
        ArrayList<Date> dates = new ArrayList<>(selectedDates);
        Collections.sort(dates);
        // A complete range is expanded: first 3rd and last 5th give 3rd, 4th and 5th; a single
        // picked day is returned as it is.
        if (selectionMode == SelectionMode.RANGE && dates.size() == 2) {
            Calendar day = Calendar.getInstance();
            day.setTime(dates.get(0));
            Date last = dates.get(1);
            // The last day is removed here and added back by the loop, which runs through it.
            dates.remove(1);
            for (day.add(Calendar.DATE, 1); !day.getTime().after(last); day.add(Calendar.DATE, 1)) {
                dates.add(day.getTime());
            }
        }
        return dates;
    }

    private void onDayClicked(Date date) {
        // Clicks are ignored in display-only mode and on days outside minDate to the day before
        // maxDate.
        if (displayOnly || !isSelectable(date)) {
            return;
        }
        boolean unselected = false;
        switch (selectionMode) {
            case SINGLE:
                selectedDates.clear();
                selectedDates.add(date);
                break;
            case MULTIPLE:
                // A click on a picked day unpicks it.
                if (selectedDates.remove(date)) {
                    unselected = true;
                } else if (multiLimit == -1 || selectedDates.size() < multiLimit) {
                    selectedDates.add(date);
                } else {
                    // At the limit a new day is ignored and nothing is reported.
                    return;
                }
                break;
            case RANGE:
                // A pick on or before the first day, or after a complete range, starts a new range.
                if (selectedDates.size() != 1 || !date.after(selectedDates.get(0))) {
                    selectedDates.clear();
                }
                selectedDates.add(date);
                break;
        }
        // Refresh first, so the views show the new state by the time the listener runs.
        refresh();
        if (dateSelectedListener != null) {
            // The reported day is built from the updated selection, so its selected state and
            // range state are the new ones.
            CalendarDay day = dayOf(date, true);
            if (unselected) {
                dateSelectedListener.onDateUnselected(day);
            } else {
                dateSelectedListener.onDateSelected(day);
            }
        }
    }

    private void refresh() {
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    private boolean isSelectable(Date day) {
        // minDate is inclusive and maxDate exclusive; before init nothing is selectable.
        return minDate != null && !day.before(minDate) && day.before(maxDate);
    }

    private int monthIndexOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        for (int i = 0; i < months.size(); i++) {
            if (months.get(i).get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                    && months.get(i).get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) {
                return i;
            }
        }
        // A date in no shown month gives 0, the first month.
        return 0;
    }

    private CalendarDay dayOf(Date date, boolean currentMonth) {
        // Days of neighbouring months shown in a grid are never selectable, so they are never
        // shown as selected either.
        boolean selectable = currentMonth && isSelectable(date);
        boolean selected = false;
        RangeState rangeState = RangeState.NONE;
        if (selectable && !selectedDates.isEmpty()) {
            if (selectionMode != SelectionMode.RANGE) {
                selected = selectedDates.contains(date);
            } else {
                Date first = selectedDates.get(0);
                // With one picked day, first and last are the same day, so that day gets FIRST.
                Date last = selectedDates.get(selectedDates.size() - 1);
                if (date.equals(first)) {
                    rangeState = RangeState.FIRST;
                } else if (date.equals(last)) {
                    rangeState = RangeState.LAST;
                } else if (date.after(first) && date.before(last)) {
                    rangeState = RangeState.MIDDLE;
                }
                selected = rangeState != RangeState.NONE;
            }
        }
        // Adding 12 hours before dividing rounds to the nearest whole day, so an hour of
        // daylight-saving shift between two midnights doesn't change the count: tomorrow gives (24
        // + 12) / 24 = 1, flag 2.
        long days = (date.getTime() - today.getTime() + 12 * 3600 * 1000L) / (24 * 3600 * 1000L);
        // Past days and days more than two ahead get 0.
        int dayFlag = date.before(today) || days > 2 ? 0 : (int) days + 1;
        return new CalendarDay(date, currentMonth, selectable, selected, rangeState, dayFlag);
    }

    private static Date midnight(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** One month per row: its title, the weekday names and six weeks of cells (unused weeks hidden). */
    private class MonthAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return months.size();
        }

        @Override
        public Object getItem(int position) {
            return months.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every month view has the same shape, so a reused one only needs binding.
            LinearLayout monthView = convertView != null ? (LinearLayout) convertView : createMonthView();
            bindMonth(monthView, months.get(position));
            return monthView;
        }

        private LinearLayout createMonthView() {
            Context context = getContext();
            LinearLayout monthView = new LinearLayout(context);
            monthView.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(context);
            title.setGravity(Gravity.CENTER);
            title.setTextSize(16);
            title.setTextColor(ContextCompat.getColor(context, R.color.text_main_black));
            title.setPadding(0, DensityUtil.dip2px(context, 10), 0, DensityUtil.dip2px(context, 10));
            monthView.addView(title);
            LinearLayout header = new LinearLayout(context);
            for (String weekday : WEEKDAYS) {
                TextView name = new TextView(context);
                name.setGravity(Gravity.CENTER);
                name.setText(weekday);
                name.setTextColor(ContextCompat.getColor(context, R.color.text_hint_gray));
                header.addView(name, new LinearLayout.LayoutParams(0, DensityUtil.dip2px(context, 28), 1));
            }
            monthView.addView(header);
            // Six weeks fit any month: a 31-day month starting on a Saturday spans six rows from
            // the Sunday before.
            for (int week = 0; week < 6; week++) {
                LinearLayout row = new LinearLayout(context);
                for (int i = 0; i < 7; i++) {
                    final CalendarCellView cell = new CalendarCellView(context);
                    dayView.makeCellView(cell);
                    // The listener reads the cell's date at click time, so when a reused cell is
                    // bound again it picks its new day.
                    cell.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onDayClicked(cell.getDate());
                        }
                    });
                    // Zero width with weight 1 shares the row equally among the seven cells.
                    row.addView(cell, new LinearLayout.LayoutParams(0, DensityUtil.dip2px(context, 56), 1));
                }
                monthView.addView(row);
            }
            return monthView;
        }

        private void bindMonth(LinearLayout monthView, Calendar month) {
            Context context = getContext();
            ((TextView) monthView.getChildAt(0)).setText(month.get(Calendar.YEAR) + "年" + (month.get(Calendar.MONTH) + 1) + "月");
            Calendar day = (Calendar) month.clone();
            // Steps back to the Sunday on or before the 1st: DAY_OF_WEEK runs from 1 (Sunday) to
            // 7, so a 1st on a Wednesday (4) moves back 3 days.
            day.add(Calendar.DATE, 1 - day.get(Calendar.DAY_OF_WEEK));
            for (int week = 0; week < 6; week++) {
                // Offset by 2 to skip the title and the weekday header.
                LinearLayout row = (LinearLayout) monthView.getChildAt(week + 2);
                // A week is shown when its Sunday falls in the month; week 0 is always shown since
                // it holds the 1st.
                boolean used = week == 0 || day.get(Calendar.MONTH) == month.get(Calendar.MONTH);
                row.setVisibility(used ? VISIBLE : GONE);
                for (int i = 0; i < 7; i++) {
                    CalendarCellView cell = (CalendarCellView) row.getChildAt(i);
                    Date date = day.getTime();
                    CalendarDay calendarDay = dayOf(date, day.get(Calendar.MONTH) == month.get(Calendar.MONTH));
                    cell.bind(calendarDay);
                    // INVISIBLE keeps the space of neighbouring-month cells so the columns stay
                    // aligned.
                    cell.setVisibility(calendarDay.isCurrentMonth() ? VISIBLE : INVISIBLE);
                    // Days inside a range get one colour; the first, last or single picked days
                    // get another.
                    int background = calendarDay.getRangeState() == RangeState.MIDDLE ? R.color.lightsteelblue
                            : calendarDay.isSelected() ? R.color.background_blue : android.R.color.transparent;
                    cell.setBackgroundColor(ContextCompat.getColor(context, background));
                    TextView text = cell.getDayOfMonthTextView();
                    text.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
                    text.setTextColor(ContextCompat.getColor(context, calendarDay.isSelected() ? R.color.white
                            : calendarDay.isSelectable() ? R.color.text_main_black : R.color.text_hint_gray));
                    // Decorators run after the default colours and text, so they can override
                    // them.
                    for (CalendarCellDecorator decorator : decorators) {
                        decorator.decorate(cell, date);
                    }
                    // One Calendar advances through all 42 cells, including hidden rows, so each
                    // row starts on the right day.
                    day.add(Calendar.DATE, 1);
                }
            }
        }
    }
}
