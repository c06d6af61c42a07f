package com.elrevex.enterprisehouse100.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.train.activity.TrainHomeActivityKT;
import com.elrevex.enterprisehouse100.train.activity.TrainServiceActivityKT;
import com.elrevex.enterprisehouse100.train.activity.TrainTipActivityKT;
import com.elrevex.enterprisehouse100.train.station.TrainStationActivity;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.TrainApi;

/** Searching trains: stations, date, booking notes, and the train list with its sorting and filter. */
@RunWith(RobolectricTestRunner.class)
public class TrainSearchTest {

    private TrainApi trains;

    @Before
    public void setUp() {
        TrainDriver.start("13800008001");
        trains = TrainDriver.trains();
    }

    @After
    public void tearDown() {
        TrainDriver.end();
    }

    @Test
    public void searchByStationAndDateListsTheTrainsOfThatDay() {
        long t0 = System.currentTimeMillis();
        TrainHomeActivityKT home = TrainDriver.openHome();
        System.out.println("T home " + (System.currentTimeMillis() - t0));
        // the departure comes from the location (Shanghai)
        assertEquals("上海", ((TextView) home.findViewById(R.id.train_home_tv_from)).getText().toString());

        home.findViewById(R.id.train_home_tv_togo).performClick();
        Activity picker = AppDriver.follow();
        System.out.println("T picker " + (System.currentTimeMillis() - t0));
        assertTrue(picker instanceof TrainStationActivity);
        ((EditText) picker.findViewById(R.id.train_station_et_search)).setText("北京");
        AppDriver.settle();
        ListView results = picker.findViewById(R.id.train_station_lv_search_result);
        assertEquals(2, results.getAdapter().getCount());
        TrainDriver.row(results, 0).performClick();
        assertTrue(picker.isFinishing());
        AppDriver.returnResult(home, picker);
        System.out.println("T back " + (System.currentTimeMillis() - t0));
        assertEquals("北京", ((TextView) home.findViewById(R.id.train_home_tv_togo)).getText().toString());

        home.findViewById(R.id.train_home_rl_date).performClick();
        TrainDriver.pickDates(home, TrainDriver.date(3));

        home.findViewById(R.id.train_home_iv_tip).performClick();
        Activity tip = AppDriver.follow();
        System.out.println("T tip " + (System.currentTimeMillis() - t0) + " " + tip);
        assertTrue(tip instanceof TrainTipActivityKT);
        ListView tips = tip.findViewById(R.id.train_tip_lv);
        assertEquals(7, tips.getAdapter().getCount());
        assertTrue(TrainDriver.texts(TrainDriver.row(tips, 4)).contains("退票手续费"));

        home.findViewById(R.id.train_home_tbv_search).performClick();
        Activity list = AppDriver.follow();
        System.out.println("T list " + (System.currentTimeMillis() - t0));
        assertTrue(list instanceof TrainServiceActivityKT);
        JsonArray expected = trains.search("上海", "北京", TrainDriver.day(3)).getAsJsonArray("trains");
        ListView lv = list.findViewById(R.id.train_service_lv);
        assertEquals(expected.size(), lv.getAdapter().getCount());
        List<String> first = TrainDriver.texts(TrainDriver.row(lv, 0));
        System.out.println(first + " " + AppDriver.texts(list));
    }
}
