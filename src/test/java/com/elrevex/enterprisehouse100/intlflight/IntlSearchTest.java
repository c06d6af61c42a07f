/*
 * Drives the international flight search under Robolectric, from the home grid's entry through the
 * results list, the return-flight screen, the filter dialog and sorting. Each test starts the app
 * for a user named after the test, then compares what the list adapters hold with what the fake
 * backend's IntlFlightApi.results returns for the same route and dates. Flight codes are read from
 * the adapter's FlightServiceResultBean items, so checks cover all items, including rows that are
 * not on screen. Round-trip codes join outbound and return with "/", and the tests split on that
 * to group returns under their outbound.
 */
package com.elrevex.enterprisehouse100.intlflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.city.activity.CityListActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightDoubleServiceActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightHomeActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightServiceActivity;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightServiceResultBean;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import backend.IntlFlightApi;

/** Searching international flights from the home grid, and browsing the results: pages, filters, sorting. */
@RunWith(RobolectricTestRunner.class)
public class IntlSearchTest {

    /**
     * Gives each test its own name, which IntlDriver.cell turns into that test's phone number.
     */
    @Rule
    public final TestName test = new TestName();
    private String cell;
    private IntlFlightApi flights;

    @Before
    public void setUp() {
        cell = IntlDriver.cell(test);
        flights = IntlDriver.start(cell);
    }

    private static String code(ListView list, int position) {
        // Reads the item from the adapter, not from a row view, so the position may be beyond the
        // visible rows.
        return ((FlightServiceResultBean) list.getAdapter().getItem(position)).getFlightCode();
    }

    private static List<String> codes(ListView list) {
        List<String> codes = new ArrayList<>();
        // Collects every adapter item, in the order the list shows them.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            codes.add(code(list, i));
        }
        return codes;
    }

    @Test
    public void oneWaySearchFromTheHomeGridListsTheFirstPageOfThatDay() {
        Activity home = IntlDriver.openFromGrid(IntlDriver.main(), "国际机票");
        assertTrue(String.valueOf(home), home instanceof FlightHomeActivity);
        // the departure comes from the location
        assertEquals("上海", IntlDriver.text(home, R.id.plane_book_tv_from));

        Activity cities = IntlDriver.open(home, R.id.plane_book_tv_togo);
        assertTrue(cities instanceof CityListActivity);
        ((EditText) cities.findViewById(R.id.city_list_et_search)).setText("东京");
        ListView found = cities.findViewById(R.id.city_list_lv_search);
        // Picks the first search match, then hands the city screen's result back to home by hand.
        found.performItemClick(IntlDriver.row(found, 0), 0, 0);
        IntlDriver.returnResult(home, cities);
        assertEquals("东京", IntlDriver.text(home, R.id.plane_book_tv_togo).trim());
        IntlDriver.click(home, R.id.plane_book_travel_single);
        IntlDriver.pickDates(home, IntlDriver.date(10));

        Activity results = IntlDriver.open(home, R.id.plane_book_tbv_search);
        assertTrue(results instanceof FlightServiceActivity);
        assertEquals("上海", IntlDriver.text(results, R.id.flight_from_city));
        assertEquals("东京", IntlDriver.text(results, R.id.flight_togo_city));
        assertTrue(IntlDriver.text(results, R.id.center_text).startsWith(IntlDriver.date(10).MM_dd));
        // the server's first page; shown direct flights first, each group cheapest first
        JsonArray all = flights.results("上海", "东京", IntlDriver.day(10), null, "economy");
        // The backend has 35 flights for this day, more than one page, so paging can be seen.
        assertEquals(35, all.size());
        ListView list = results.findViewById(R.id.flight_service_listview);
        assertEquals(IntlFlightApi.PAGE_SIZE, list.getAdapter().getCount());
        // Sets are compared because the app reorders the page (direct first, then by price), so
        // only membership is checked against the server's first page.
        Set<String> firstPage = new LinkedHashSet<>();
        for (int i = 0; i < IntlFlightApi.PAGE_SIZE; i++) {
            firstPage.add(all.get(i).getAsJsonObject().get("flightCode").getAsString());
        }
        assertEquals(firstPage, new LinkedHashSet<>(codes(list)));
        // After the app's sort, the first row is a direct flight at 1790 tax included.
        assertEquals("MU575", code(list, 0));
        assertEquals("[17:40, 2小时55分, 21:35, ¥1790, 含税总价, PVG浦东国际机场T1,  HND东京T3, 东方航空MU575 | ]",
                AppDriver.texts(IntlDriver.row(list, 0)).toString());
        // the route is kept for the next search
        assertTrue(PreferenceUtil.getFlightHistory(home).contains("上海-东京"));
    }

    @Test
    public void roundTripSearchListsEachOutboundOnceThenItsReturns() {
        Activity home = IntlDriver.openFromGrid(IntlDriver.main(), "国际机票");
        ((TabLayout) home.findViewById(R.id.tab_titel)).getTabAt(1).select();
        IntlDriver.settle();
        IntlDriver.click(home, R.id.plane_book_tv_togo);
        IntlDriver.answer(home, new android.content.Intent().putExtra("City", IntlDriver.city("东京")));
        IntlDriver.click(home, R.id.plane_book_time_start);
        // Two dates are picked, outbound in 12 days and return in 16; the end field must show the
        // return date.
        IntlDriver.pickDates(home, IntlDriver.date(12), IntlDriver.date(16));
        assertEquals(IntlDriver.date(16).month_day, IntlDriver.text(home, R.id.plane_book_time_end));

        Activity results = IntlDriver.open(home, R.id.plane_book_tbv_search);
        assertEquals("去:上海", IntlDriver.text(results, R.id.flight_from_city));
        ListView list = results.findViewById(R.id.flight_service_listview);
        JsonArray all = flights.results("上海", "东京", IntlDriver.day(12), IntlDriver.day(16), "economy");
        // a page holds each outbound with its returns; the list shows every outbound once
        Set<String> outbounds = new LinkedHashSet<>();
        for (int i = 0; i < IntlFlightApi.PAGE_SIZE; i++) {
            // The part before "/" is the outbound code. For example, "A/B" and "A/C" give one
            // outbound A.
            outbounds.add(all.get(i).getAsJsonObject().get("flightCode").getAsString().split("/")[0]);
        }
        // Each outbound on the first page is one row, however many returns it has.
        assertEquals(outbounds.size(), list.getAdapter().getCount());
        String go = code(list, 0).split("/")[0];
        assertTrue(outbounds.contains(go));

        IntlDriver.click(IntlDriver.row(list, 0));
        Activity returns = IntlDriver.follow();
        assertTrue(returns instanceof FlightDoubleServiceActivity);
        ListView backs = returns.findViewById(R.id.double_service_list);
        List<String> expected = new ArrayList<>();
        // Gathers the returns for the chosen outbound across all results, not just the first page,
        // and keeps them in the server's order.
        for (int i = 0; i < all.size(); i++) {
            JsonObject r = all.get(i).getAsJsonObject();
            if (r.get("flightCode").getAsString().startsWith(go + "/")) {
                expected.add(r.get("flightCode").getAsString());
            }
        }
        // The backend gives each outbound exactly MAX_RETURNS returns, and the return screen lists
        // every one, in server order.
        assertEquals(IntlFlightApi.MAX_RETURNS, expected.size());
        assertEquals(expected, codes(backs));
        assertTrue(AppDriver.texts(returns.getWindow().getDecorView()).contains("返程日期 " + IntlDriver.date(16).MM_dd
                + " " + com.elrevex.enterprisehouse100.util.DateUtils.getWeekdayName(IntlDriver.date(16))));
        assertTrue(AppDriver.texts(IntlDriver.row(backs, 0)).contains("含税往返总价"));
    }

    @Test
    public void searchIsRefusedForOneCityOrTwoInlandCities() {
        Activity home = IntlDriver.openFromGrid(IntlDriver.main(), "国际机票");
        IntlDriver.click(home, R.id.plane_book_tbv_search);
        // With no destination chosen, search is refused with a toast, not a dialog.
        assertEquals("请选择到达城市", ShadowToast.getTextOfLatestToast());

        IntlDriver.click(home, R.id.plane_book_tv_togo);
        IntlDriver.answer(home, new android.content.Intent().putExtra("City", IntlDriver.city("上海")));
        IntlDriver.click(home, R.id.plane_book_tbv_search);
        // Same city at both ends is refused with a dialog, which is dismissed before the next try.
        assertTrue(AppDriver.dialogTexts().contains("出发地和目的地不能为同一个城市"));
        IntlDriver.dialog().dismiss();

        IntlDriver.click(home, R.id.plane_book_tv_togo);
        IntlDriver.answer(home, new android.content.Intent().putExtra("City", IntlDriver.city("北京")));
        // Clears the screen opened by the destination click, so the assertNull below only sees
        // what the search click starts.
        IntlDriver.nextScreen();
        IntlDriver.click(home, R.id.plane_book_tbv_search);
        assertTrue(AppDriver.dialogTexts().contains("国际机票入口暂时不支持购买国内机票!"));
        // Two inland cities are refused and no results screen opens.
        assertNull(IntlDriver.nextScreen());
    }

    @Test
    public void moreResultsLoadOnPullUpAndFiltersNarrowTheList() {
        FlightServiceActivity results = IntlDriver.results("上海", "东京", 10, -1);
        ListView list = results.findViewById(R.id.flight_service_listview);
        // The first page holds 30 of the day's 35 flights.
        assertEquals(30, list.getAdapter().getCount());
        ((SmartRefreshLayout) results.findViewById(R.id.flight_service_refresh)).autoLoadmore();
        IntlDriver.settle();
        JsonArray all = flights.results("上海", "东京", IntlDriver.day(10), null, "economy");
        assertEquals(all.size(), list.getAdapter().getCount());

        // the airline filter keeps the flights with a leg of that airline, each once
        IntlDriver.click(results, R.id.filtrate_button_3);
        android.app.Dialog filter = IntlDriver.dialog();
        IntlDriver.clickText(filter.getWindow().getDecorView(), "大韩航空");
        IntlDriver.click(filter.findViewById(R.id.comfirm_button));
        Set<String> korean = new LinkedHashSet<>();
        for (int i = 0; i < all.size(); i++) {
            JsonObject r = all.get(i).getAsJsonObject();
            // Matches KE anywhere in the result's JSON, so a flight with any KE leg counts, not
            // only one whose first leg is KE.
            if (r.toString().contains("\"carrierCode\":\"KE\"")) {
                korean.add(r.get("flightCode").getAsString());
            }
        }
        assertEquals(korean.size(), list.getAdapter().getCount());
        // Each matching flight appears once, and in no other way is the list allowed to differ.
        assertEquals(korean, new LinkedHashSet<>(codes(list)));

        // direct flights only, then sorted by departure time
        IntlDriver.click(results, R.id.filtrate_button_3);
        // The reset clears the airline choice first, so the direct-only filter is not combined
        // with it.
        IntlDriver.click(filter.findViewById(R.id.reset_button));
        IntlDriver.click(results, R.id.filtrate_button_3);
        IntlDriver.click(filter.findViewById(R.id.filtrate_only));
        IntlDriver.click(filter.findViewById(R.id.comfirm_button));
        // Button 2 sorts the filtered list by departure time.
        IntlDriver.click(results, R.id.filtrate_button_2);
        List<String> times = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Direct only means the outbound trip has exactly one segment.
            assertEquals(1, ((FlightServiceResultBean) list.getAdapter().getItem(i)).getGoTrip().getFlightSegments().size());
            // The first text of a row is its departure time.
            times.add(AppDriver.texts(IntlDriver.row(list, i)).get(0));
        }
        assertEquals("[08:35, 09:00, 10:25, 12:15, 13:30, 14:20, 15:00, 17:40]", times.toString());
    }

    @Test
    public void aFlightLeavingAtTheStartOfATimeRangeIsKeptByIt() {
        FlightServiceActivity results = IntlDriver.results("上海", "香港", 10, -1);
        ListView list = results.findViewById(R.id.flight_service_listview);
        IntlDriver.click(results, R.id.filtrate_button_3);
        android.app.Dialog filter = IntlDriver.dialog();
        // The range starts at 12:00 and a flight leaving at 12:00 must stay, so the filter's lower
        // bound is inclusive.
        IntlDriver.clickText(filter.findViewById(R.id.start_time), "12:00-18:00");
        IntlDriver.click(filter.findViewById(R.id.comfirm_button));
        // MU501 leaves at 12:00
        assertTrue(codes(list).toString(), codes(list).contains("MU501"));
    }
}
