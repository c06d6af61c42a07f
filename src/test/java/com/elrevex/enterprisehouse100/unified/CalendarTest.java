/*
 * Robolectric tests of the date picker screen. Each test opens it either by tapping the hotel
 * booking's start-time row or by calling CalendarPicker.start with a day limit and a picking mode.
 * It then finds day cells by scrolling the month list and walking its view tree, taps them, and
 * reads the result's "CalendarDate" extra back as yyyy-MM-dd strings. Each test gets a freshly
 * signed-in user, and cell lays the list out at a fixed 480×800 so that rows exist before they are
 * searched.
 */
package com.elrevex.enterprisehouse100.unified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarPicker;
import com.elrevex.enterprisehouse100.unified.calendar.SelectCalendarActivity;
import com.elrevex.enterprisehouse100.view.calendar.CalendarCellView;
import com.elrevex.enterprisehouse100.view.calendar.CalendarConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Picking dates in SelectCalendarActivity, opened through CalendarPicker as the booking screens do. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Before
    public void setUp() {
        // Signing out first keeps a session left by another test from carrying into this one.
        AppDriver.signOut();
        AppDriver.signIn("13600000301");
    }

    private static CalendarDate date(LocalDate d) {
        // getMonthValue gives the month as 1 to 12, so May 3rd becomes CalendarDate(year, 5, 3).
        return new CalendarDate(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
    }

    /** The cell of a day, after scrolling its month into view. */
    private static CalendarCellView cell(Activity calendar, LocalDate day) {
        ListView months = calendar.findViewById(R.id.calendar_view);
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        // The row index is the count of whole months from the current month's first day to the
        // target's. For example, with today in March and the day in May, MONTHS.between(Mar 1, May
        // 1) is 2, so row 2 is selected.
        months.setSelection((int) java.time.temporal.ChronoUnit.MONTHS.between(first, day.withDayOfMonth(1)));
        // A ListView only builds its child rows during measure and layout, so without these two
        // calls the selected month's cells would not exist for find.
        months.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        months.layout(0, 0, 480, 800);
        // Cells are matched with Date.equals, so the wanted date must be midnight in the system
        // zone exactly; any other time of day on the same date would not match.
        Date wanted = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
        CalendarCellView cell = find(months, wanted);
        assertNotNull(day.toString(), cell);
        return cell;
    }

    private static CalendarCellView find(View v, Date date) {
        // The search is depth-first and returns the first match. Cells that are not VISIBLE are
        // skipped, so only a shown cell for the date can be returned.
        if (v instanceof CalendarCellView && v.getVisibility() == View.VISIBLE && ((CalendarCellView) v).getDate().equals(date)) {
            return (CalendarCellView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CalendarCellView found = find(((ViewGroup) v).getChildAt(i), date);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> picked(Activity calendar) {
        List<String> out = new ArrayList<>();
        // The extra is cast to an ArrayList of CalendarDate, and each element's yyyy_MM_dd field
        // is kept in the list's order.
        for (Object d : (ArrayList<?>) Steps.result(calendar).getSerializableExtra("CalendarDate")) {
            out.add(((CalendarDate) d).yyyy_MM_dd);
        }
        return out;
    }

    @Test
    public void rangeAcrossMonthsReturnsEveryDayAndShowsHolidays() {
        // the hotel booking's check-in date: a range within 360 days, with start and end labels
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity calendar = Steps.open(Steps.service("酒店").findViewById(R.id.hotel_book_rl_start_time));
        assertTrue(calendar instanceof SelectCalendarActivity);

        LocalDate nextMonth = LocalDate.now().plusMonths(1).withDayOfMonth(1);
        // start is this month's last day when that is still after today, else next month's last
        // day, so start to start+2 always crosses a month end. For example, today Jan 10 gives Jan
        // 31 to Feb 2; today Jan 31 gives Feb 28 or 29 onward.
        LocalDate start = nextMonth.minusDays(1).isAfter(LocalDate.now()) ? nextMonth.minusDays(1) : nextMonth.plusMonths(1).minusDays(1);
        // The first tap sets the range start and the second tap its end.
        Steps.click(cell(calendar, start));
        Steps.click(cell(calendar, start.plusDays(2)));
        assertTrue(cell(calendar, start).getDayOfMonthTextView().getText().toString().endsWith("开始"));
        // In range mode, nothing is returned until the toolbar's right button confirms.
        Steps.click(calendar.findViewById(R.id.toolbar_tv_right));

        assertTrue(calendar.isFinishing());
        assertEquals(Activity.RESULT_OK, Steps.resultCode(calendar));
        // The unpicked middle day is returned too: every day from start to end, three dates here.
        assertEquals(Arrays.asList(start.toString(), start.plusDays(1).toString(), start.plusDays(2).toString()), picked(calendar));

        // the holidays of the server are named on their days
        LocalDate newYear = LocalDate.of(LocalDate.now().getYear() + 1, 1, 1);
        // The cell is looked up again after finishing; a holiday cell shows its name, a line
        // break, then the day number.
        assertTrue(cell(calendar, newYear).getDayOfMonthTextView().getText().toString().startsWith("元旦\n1"));
    }

    @Test
    public void singleDayReturnsOnTapWithinTheBookableDays() {
        // as the coach search opens it: one day within 30 days
        CalendarPicker.start(Steps.caller(), 30, date(LocalDate.now()), 100);
        Activity calendar = AppDriver.follow();
        // With a limit of 30, the bookable days are today through today+29, so this tap on
        // today+30 is ignored.
        Steps.click(cell(calendar, LocalDate.now().plusDays(30)));
        assertTrue("the 30th day from today is past the limit", !calendar.isFinishing());
        Steps.click(cell(calendar, LocalDate.now().plusDays(29)));
        // Single-day mode finishes on the tap itself, with no confirm button.
        assertTrue(calendar.isFinishing());
        assertEquals(Arrays.asList(LocalDate.now().plusDays(29).toString()), picked(calendar));
    }

    @Test
    public void multiplePicksStopAtTheLimit() {
        // as the ticket-grab booking opens it: several days, at most 2 here; today comes preselected
        CalendarPicker.start(Steps.caller(), 70, 2, 2, new ArrayList<CalendarDate>(), 100);
        Activity calendar = AppDriver.follow();
        // Today comes preselected, so this pick fills the limit of 2 and the tap on today+5 adds
        // nothing.
        Steps.click(cell(calendar, LocalDate.now().plusDays(3)));
        Steps.click(cell(calendar, LocalDate.now().plusDays(5)));
        Steps.click(calendar.findViewById(R.id.toolbar_tv_right));
        assertEquals(Arrays.asList(LocalDate.now().toString(), LocalDate.now().plusDays(3).toString()), picked(calendar));
    }

    @Test
    public void pastRangeMovesToTodayKeepingItsLengthAndOneDayRangeEndsNextDay() {
        CalendarPicker.start(Steps.caller(), 360, 1, Arrays.asList(date(LocalDate.now().minusDays(3)),
                date(LocalDate.now().minusDays(1))), CalendarConfig.defaultConfig(), 200);
        Activity calendar = AppDriver.follow();
        // The passed range covers three days in the past; confirming it unchanged returns three
        // days from today, so its length is kept but it is moved to start today.
        Steps.click(calendar.findViewById(R.id.toolbar_tv_right));
        assertEquals(Arrays.asList(LocalDate.now().toString(), LocalDate.now().plusDays(1).toString(),
                LocalDate.now().plusDays(2).toString()), picked(calendar));

        CalendarPicker.start(Steps.caller(), 360, 1, new ArrayList<CalendarDate>(), CalendarConfig.defaultConfig(), 200);
        calendar = AppDriver.follow();
        LocalDate day = LocalDate.now().plusDays(10);
        Steps.click(cell(calendar, day));
        Steps.click(calendar.findViewById(R.id.toolbar_tv_right));
        // Tapping only one day and confirming gives that day and the next: a range cannot end on
        // its start day.
        assertEquals(Arrays.asList(day.toString(), day.plusDays(1).toString()), picked(calendar));
    }
}
