package com.elrevex.enterprisehouse100.view.calendar;

import java.util.Date;

/**
 * One day of the calendar grid and its state.
 */
public class CalendarDay {
    private final Date date;
    private final boolean currentMonth;
    private final boolean selectable;
    private final boolean selected;
    private final RangeState rangeState;
    private final int dayFlag;

    CalendarDay(Date date, boolean currentMonth, boolean selectable, boolean selected, RangeState rangeState, int dayFlag) {
        this.date = date;
        this.currentMonth = currentMonth;
        this.selectable = selectable;
        this.selected = selected;
        this.rangeState = rangeState;
        this.dayFlag = dayFlag;
    }

    public Date getDate() {
        return date;
    }

    /** Whether the day belongs to the month its grid shows (grids start and end with days of the months beside). */
    public boolean isCurrentMonth() {
        return currentMonth;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isSelected() {
        return selected;
    }

    public RangeState getRangeState() {
        return rangeState;
    }

    /** 1 today, 2 tomorrow, 3 the day after tomorrow, 0 any other day. */
    public int getDayFlag() {
        return dayFlag;
    }
}
