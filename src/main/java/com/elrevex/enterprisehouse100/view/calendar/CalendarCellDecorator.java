package com.elrevex.enterprisehouse100.view.calendar;

import java.util.Date;

/**
 * Adjusts a day cell of CalendarPickerView after the cell is bound to its day.
 */
public interface CalendarCellDecorator {
    void decorate(CalendarCellView cellView, Date date);
}
