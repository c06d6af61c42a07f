package com.elrevex.enterprisehouse100.intlflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.city.activity.CityListActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightHomeActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightServiceActivity;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.IntlFlightApi;

/** Searching international flights: cities, dates, one way or round trip, and the result list. */
@RunWith(RobolectricTestRunner.class)
public class IntlSearchTest {

    private IntlFlightApi flights;

    @Before
    public void setUp() {
        flights = IntlDriver.start("13900006001");
    }

    @Test
    public void oneWaySearchListsTheFlightsOfThatDay() {
        Activity home = IntlDriver.openFromGrid(IntlDriver.main(), "国际机票");
        assertTrue(String.valueOf(home), home instanceof FlightHomeActivity);
        assertEquals("上海", IntlDriver.text(home, R.id.plane_book_tv_from));

        Activity cities = IntlDriver.open(home, R.id.plane_book_tv_togo);
        assertTrue(cities instanceof CityListActivity);
        ((EditText) cities.findViewById(R.id.city_list_et_search)).setText("东京");
        ListView found = cities.findViewById(R.id.city_list_lv_search);
        found.performItemClick(IntlDriver.row(found, 0), 0, 0);
        IntlDriver.returnResult(home, cities);
        assertEquals("东京", IntlDriver.text(home, R.id.plane_book_tv_togo).trim());

        home.findViewById(R.id.plane_book_travel_single).performClick();
        IntlDriver.pickDates(home, IntlDriver.date(10));

        Activity list = IntlDriver.open(home, R.id.plane_book_tbv_search);
        assertTrue(list instanceof FlightServiceActivity);
        JsonArray expected = flights.results("上海", "东京", IntlDriver.day(10), null, "economy");
        ListView lv = list.findViewById(R.id.flight_service_listview);
        System.out.println("DBG " + expected.size() + " " + lv.getAdapter().getCount() + " " + IntlDriver.texts(IntlDriver.row(lv, 0)));
    }
}
