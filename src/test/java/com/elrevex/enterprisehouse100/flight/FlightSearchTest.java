/*
 * Exercises the inland flight search screen and its result list through the app's own navigation.
 * Each test signs in its own user, opens the search screen from the home grid, picks cities with
 * the city picker and dates by answering the calendar's request, then checks the labels and the
 * order of the flights in the list. Every date is relative to today through FlightDriver.date, so
 * the expectations hold on any day. The history test starts a fresh search screen, so the routes
 * it reads are ones that were saved between screen instances.
 */
package com.elrevex.enterprisehouse100.flight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneBookActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewDetailActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneServiceActivity;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneServiceBean;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Searching inland flights: cities, dates, history, and the result list with its sorting and filter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class FlightSearchTest {

    @Rule
    public TestName test = new TestName();

    @Before
    public void setUp() {
        // The returned FlightApi goes unused because these tests read only what the screens show;
        // the call is kept for the sign-in and the location permission.
        FlightDriver.start(FlightDriver.cell(test.getMethodName()));
    }

    /** The flight numbers the list shows, in its order. */
    private static List<String> flightNumbers(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Reads the adapter's beans rather than the row views, so every result counts, laid
            // out or not, in the adapter's order.
            out.add(((PlaneServiceBean) list.getAdapter().getItem(i)).flightNum);
        }
        return out;
    }

    @Test
    public void searchOneWayByCityAndDate() {
        PlaneBookActivity book = FlightDriver.openBook();
        // The departure city starts as the located Shanghai, with no pick made.
        assertEquals("上海", FlightDriver.text(book, R.id.plane_book_tv_from));
        FlightDriver.pickCity(book, R.id.plane_book_tv_togo, "bei");
        // The destination label is padded with leading spaces, and the expected text must keep
        // them.
        assertEquals("        北京", FlightDriver.text(book, R.id.plane_book_tv_togo));
        FlightDriver.click(book, R.id.plane_book_travel_single);
        CalendarDate day = FlightDriver.date(3);
        FlightDriver.pickDates(book, day);
        assertTrue(FlightDriver.text(book, R.id.plane_book_tv_date).startsWith(day.month_day));

        Activity list = FlightDriver.open(book, R.id.plane_book_tbv_search);
        assertTrue(list instanceof PlaneServiceActivity);
        // The list's date label begins with the picked day as MM_dd, its first five characters.
        assertEquals(day.MM_dd, FlightDriver.text(list, R.id.plane_service_tv_date).substring(0, 5));
        ListView flights = list.findViewById(R.id.plane_service_lv_service);
        // every Shanghai-Beijing flight of the day, cheapest first
        assertEquals(Arrays.asList("HO1251", "MU5103", "CA1502", "CA1858"), flightNumbers(flights));
        assertEquals(Arrays.asList("16:30", "18:45", "¥560", "浦东国际机场T2", "大兴国际机场", "4.5折经济舱",
                "吉祥航空 HO1251 | 空客320(中)"), AppDriver.texts(FlightDriver.row(flights, 0)));
    }

    @Test
    public void theLocatedCityIsFoundBySearchToo() {
        Activity picker = FlightDriver.open(FlightDriver.openBook(), R.id.plane_book_tv_from);
        ListView results = picker.findViewById(R.id.city_list_lv_search);
        for (String key : Arrays.asList("上海", "上", "shanghai")) {
            ((EditText) picker.findViewById(R.id.city_list_et_search)).setText(key);
            AppDriver.settle();
            // The Chinese name, its first character and the full pinyin each find a result row
            // whose only text is 上海.
            assertTrue(key, FlightDriver.rows(results).contains(Arrays.asList("上海")));
        }
    }

    @Test
    public void historyKeepsTheLastThreeRoutesAndRestoresOne() {
        PlaneBookActivity book = FlightDriver.openBook();
        FlightDriver.pickCity(book, R.id.plane_book_tv_togo, "bei");
        FlightDriver.click(book, R.id.plane_book_tbv_search);          // 上海-北京
        FlightDriver.click(book, R.id.plane_book_iv_change);
        FlightDriver.click(book, R.id.plane_book_tbv_search);          // 北京-上海
        FlightDriver.pickCity(book, R.id.plane_book_tv_togo, "guang");
        FlightDriver.click(book, R.id.plane_book_tbv_search);          // 北京-广州
        FlightDriver.click(book, R.id.plane_book_tbv_search);          // 北京-广州 again: moves to the front only
        FlightDriver.pickCity(book, R.id.plane_book_tv_from, null);     // the located city
        FlightDriver.click(book, R.id.plane_book_tbv_search);          // 上海-广州

        // A new search screen, so the history it shows must have been saved by the earlier
        // screen's searches.
        PlaneBookActivity again = (PlaneBookActivity) AppDriver.start(new Intent(RuntimeEnvironment.getApplication(),
                PlaneBookActivity.class));
        AppDriver.settle();
        RecyclerView history = again.findViewById(R.id.history_recycle);
        List<String> routes = new ArrayList<>();
        for (int i = 0; i < history.getAdapter().getItemCount(); i++) {
            routes.add(AppDriver.texts(FlightDriver.item(history, i)).get(0));
        }
        // Newest first and capped at three: 上海-北京, the oldest of four distinct routes, is dropped,
        // and the repeated 北京-广州 appears once.
        assertEquals(Arrays.asList("上海-广州", "北京-广州", "北京-上海"), routes);
        // clickText climbs from the matching text to the nearest parent that listens for clicks;
        // the tapped route then fills both city fields.
        FlightDriver.clickText(again.findViewById(R.id.history_layout), "北京-上海");
        assertEquals("北京", FlightDriver.text(again, R.id.plane_book_tv_from));
        assertEquals("        上海", FlightDriver.text(again, R.id.plane_book_tv_togo));
    }

    @Test
    public void roundTripPicksTheOutboundThenTheReturnFlight() {
        PlaneBookActivity book = FlightDriver.openBook();
        FlightDriver.pickCity(book, R.id.plane_book_tv_togo, "bei");
        ((TabLayout) book.findViewById(R.id.tab_titel)).getTabAt(1).select();
        AppDriver.settle();
        FlightDriver.click(book, R.id.plane_book_time_start);
        CalendarDate go = FlightDriver.date(3);
        CalendarDate back = FlightDriver.date(6);
        // The calendar answers with the whole range; the screen takes the first day as the
        // outbound and the last as the return.
        FlightDriver.pickDates(book, go, FlightDriver.date(4), FlightDriver.date(5), back);
        assertEquals(go.month_day, FlightDriver.text(book, R.id.plane_book_time_start));
        assertEquals(back.month_day, FlightDriver.text(book, R.id.plane_book_time_end));

        Activity list = FlightDriver.open(book, R.id.plane_book_tbv_search);
        assertEquals("去: 上海", FlightDriver.text(list, R.id.plane_service_tv_from));
        ListView flights = list.findViewById(R.id.plane_service_lv_service);
        // Choosing an outbound flight keeps the same list screen, which switches to the return
        // leg, with a toast asking for the return flight.
        FlightDriver.click(FlightDriver.row(flights, 0));
        assertEquals("请选择返程机票", ShadowToast.getTextOfLatestToast());
        assertEquals("返: 北京", FlightDriver.text(list, R.id.plane_service_tv_from));
        assertEquals(back.MM_dd, FlightDriver.text(list, R.id.plane_service_tv_date).substring(0, 5));
        // Beijing-Shanghai on the return day, the one with a stop in Jinan cheapest
        assertEquals(Arrays.asList("3U8883", "HO1252", "MU5102", "CA1501", "MU3917"), flightNumbers(flights));

        // Row 3 of the return list is CA1501, and the detail receives the earlier outbound and
        // this return as the "mGo" and "mBack" extras.
        FlightDriver.click(FlightDriver.row(flights, 3));
        Activity detail = AppDriver.follow();
        assertTrue(detail instanceof PlaneNewDetailActivity);
        assertEquals("HO1251", ((PlaneServiceBean) detail.getIntent().getSerializableExtra("mGo")).flightNum);
        assertEquals("CA1501", ((PlaneServiceBean) detail.getIntent().getSerializableExtra("mBack")).flightNum);
        assertTrue(AppDriver.texts(detail).containsAll(Arrays.asList("上海 - 北京", "北京 - 上海", "¥ 1370")));
    }

    @Test
    public void roundTripDatesKeepTheReturnAfterTheOutbound() {
        PlaneBookActivity book = FlightDriver.openBook();
        FlightDriver.pickCity(book, R.id.plane_book_tv_togo, "bei");
        // a one-way day after the return day moves the return four days on
        FlightDriver.click(book, R.id.plane_book_travel_single);
        FlightDriver.pickDates(book, FlightDriver.date(9));
        ((TabLayout) book.findViewById(R.id.tab_titel)).getTabAt(1).select();
        // Day nine plus the four-day move gives day 13 as the return.
        assertEquals(FlightDriver.date(13).month_day, FlightDriver.text(book, R.id.plane_book_time_end));
        // a range of one day returns the same day
        FlightDriver.click(book, R.id.plane_book_time_end);
        FlightDriver.pickDates(book, FlightDriver.date(0));
        assertEquals(FlightDriver.date(0).month_day, FlightDriver.text(book, R.id.plane_book_time_end));
        FlightDriver.click(book, R.id.plane_book_time_start);
        // A two-day range from today makes day 0 the outbound and day 1 the return.
        FlightDriver.pickDates(book, FlightDriver.date(0), FlightDriver.date(1));

        Activity list = FlightDriver.open(book, R.id.plane_book_tbv_search);
        // the outbound day cannot go before today
        assertFalse(list.findViewById(R.id.plane_service_ll_before).isEnabled());
        // Moving the outbound to day 1 reaches the return day and re-enables the earlier-day
        // control.
        FlightDriver.click(list, R.id.plane_service_ll_next);
        assertTrue(list.findViewById(R.id.plane_service_ll_before).isEnabled());
        // the outbound day reached the return day, so the return moved a day on
        ListView flights = list.findViewById(R.id.plane_service_lv_service);
        FlightDriver.click(FlightDriver.row(flights, 0));
        assertEquals(FlightDriver.date(2).MM_dd, FlightDriver.text(list, R.id.plane_service_tv_date).substring(0, 5));
        // the return day cannot go before the outbound day
        FlightDriver.click(list, R.id.plane_service_ll_before);
        assertFalse(list.findViewById(R.id.plane_service_ll_before).isEnabled());
        // From the return on day 2, one step back reaches day 1, the outbound day, and disables
        // the control; the next click leaves the date unchanged.
        assertEquals(FlightDriver.date(1).MM_dd, FlightDriver.text(list, R.id.plane_service_tv_date).substring(0, 5));
        FlightDriver.click(list, R.id.plane_service_ll_before);
        assertEquals(FlightDriver.date(1).MM_dd, FlightDriver.text(list, R.id.plane_service_tv_date).substring(0, 5));
    }

    @Test
    public void sortAndFilterTheResults() {
        PlaneBookActivity book = FlightDriver.openBook();
        FlightDriver.pickCity(book, R.id.plane_book_tv_togo, "bei");
        // Swapping the cities gives the Beijing to Shanghai list, which is cheapest first by
        // default.
        FlightDriver.click(book, R.id.plane_book_iv_change);
        Activity list = FlightDriver.open(book, R.id.plane_book_tbv_search);
        ListView flights = list.findViewById(R.id.plane_service_lv_service);
        assertEquals(Arrays.asList("3U8883", "HO1252", "MU5102", "CA1501", "MU3917"), flightNumbers(flights));
        // the price tab again: dearest first
        FlightDriver.click(list, R.id.plane_service_rl_tab_0);
        assertEquals(Arrays.asList("MU3917", "CA1501", "MU5102", "HO1252", "3U8883"), flightNumbers(flights));
        // by departure time
        FlightDriver.click(list, R.id.plane_service_rl_tab_1);
        assertEquals(Arrays.asList("3U8883", "CA1501", "MU5102", "HO1252", "MU3917"), flightNumbers(flights));

        // mornings, direct flights only
        FlightDriver.click(list, R.id.plane_service_rl_tab_2);
        // The filter dialog is kept after the first open, and the later clicks on the filter tab
        // reshow this same dialog, so it is used again below.
        android.app.Dialog filter = ShadowDialog.getLatestDialog();
        FlightDriver.clickText(filter.getWindow().getDecorView(), "06:00-12:00");
        FlightDriver.click(filter.findViewById(R.id.filtrate_only));
        FlightDriver.click(filter.findViewById(R.id.comfirm_button));
        assertFalse(filter.isShowing());
        // Of the five flights, only CA1501 and MU5102 leave between 06:00 and 12:00 and fly
        // direct.
        assertEquals(Arrays.asList("CA1501", "MU5102"), flightNumbers(flights));
        // one airline: its code shares of other airlines stay out
        FlightDriver.click(list, R.id.plane_service_rl_tab_2);
        FlightDriver.click(filter.findViewById(R.id.reset_button));
        // Reset clears both the time and the direct-only filters, bringing back all five flights.
        assertEquals(5, flights.getAdapter().getCount());
        FlightDriver.click(list, R.id.plane_service_rl_tab_2);
        RecyclerView airlines = filter.findViewById(R.id.airline);
        for (int i = 0; i < airlines.getAdapter().getItemCount(); i++) {
            // Options are bound through the adapter, so ones not laid out can still be checked and
            // clicked.
            android.view.View option = FlightDriver.item(airlines, i);
            if (AppDriver.texts(option).get(0).contains("国际航空")) {
                FlightDriver.click(option.findViewById(R.id.text));
            }
        }
        FlightDriver.click(filter.findViewById(R.id.comfirm_button));
        assertEquals(Arrays.asList("CA1501"), flightNumbers(flights));
    }
}
