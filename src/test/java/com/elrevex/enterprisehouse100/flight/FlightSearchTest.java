package com.elrevex.enterprisehouse100.flight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.city.activity.CityListActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneBookActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneServiceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.FlightApi;

/** Searching inland flights: cities, dates, history, and the result list with its sorting and filter. */
@RunWith(RobolectricTestRunner.class)
public class FlightSearchTest {

    private FlightApi flights;

    @Before
    public void setUp() {
        flights = FlightDriver.start("13800005001");
    }

    @Test
    public void searchOneWayByCityAndDate() {
        PlaneBookActivity book = FlightDriver.openBook();
        assertEquals("上海", FlightDriver.text(book, R.id.plane_book_tv_from));
        Activity picker = FlightDriver.open(book, R.id.plane_book_tv_togo);
        assertTrue(picker instanceof CityListActivity);
        ((EditText) picker.findViewById(R.id.city_list_et_search)).setText("bei");
        AppDriver.settle();
        ListView results = picker.findViewById(R.id.city_list_lv_search);
        assertEquals(1, results.getAdapter().getCount());
        results.performItemClick(FlightDriver.row(results, 0), 0, 0);
        AppDriver.returnResult(book, picker);
        assertEquals("        北京", FlightDriver.text(book, R.id.plane_book_tv_togo));

        FlightDriver.click(book, R.id.plane_book_travel_single);
        FlightDriver.pickDates(book, FlightDriver.date(3));
        Activity list = FlightDriver.open(book, R.id.plane_book_tbv_search);
        assertTrue(list instanceof PlaneServiceActivity);
        ListView lv = list.findViewById(R.id.plane_service_lv_service);
        System.out.println("TEXTS " + AppDriver.texts(list));
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            System.out.println("ROW " + FlightDriver.texts(FlightDriver.row(lv, i)));
        }
    }
}
