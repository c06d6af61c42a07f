/*
 * Exercises train search from the home screen through station picking, date choice and booking
 * notes to the train list. It then covers the list's price sort and filter dialog, and the detail
 * screen's seats and day stepping. Screen contents are compared with TrainApi.search results for
 * the same route and day, read straight from the backend. The later tests open the list for day 3
 * directly with TrainDriver.openList, bypassing the home.
 */
package com.elrevex.enterprisehouse100.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.train.activity.TrainDetailActivityKT;
import com.elrevex.enterprisehouse100.train.activity.TrainHomeActivityKT;
import com.elrevex.enterprisehouse100.train.activity.TrainServiceActivityKT;
import com.elrevex.enterprisehouse100.train.activity.TrainTipActivityKT;
import com.elrevex.enterprisehouse100.train.station.TrainStationActivity;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.TrainApi;

/** Searching trains: stations, date, booking notes, and the train list with its sorting and filter. */
@RunWith(RobolectricTestRunner.class)
public class TrainSearchTest {

    /**
     * Backend train module, read for the expected trains and seat counts.
     */
    private TrainApi trains;

    @Before
    public void setUp() {
        // This class signs in with its own number, and start fixes the local hour.
        TrainDriver.start("13800008001");
        trains = TrainDriver.trains();
    }

    @After
    public void tearDown() {
        // Restores the default time zone that start changed.
        TrainDriver.end();
    }

    @Test
    public void searchByStationAndDateListsTheTrainsOfThatDay() {
        TrainHomeActivityKT home = TrainDriver.openHome();
        // the departure comes from the location (Shanghai)
        assertEquals("上海", ((TextView) home.findViewById(R.id.train_home_tv_from)).getText().toString());

        home.findViewById(R.id.train_home_tv_togo).performClick();
        Activity picker = AppDriver.follow();
        assertTrue(picker instanceof TrainStationActivity);
        // typed right after another word, the last word is still searched
        ((EditText) picker.findViewById(R.id.train_station_et_search)).setText("上海");
        ((EditText) picker.findViewById(R.id.train_station_et_search)).setText("北京");
        AppDriver.settle();
        ListView results = picker.findViewById(R.id.train_station_lv_search_result);
        // Typing 北京 gives two station results; row 0 is picked and the picker closes itself.
        assertEquals(2, results.getAdapter().getCount());
        TrainDriver.row(results, 0).performClick();
        assertTrue(picker.isFinishing());
        // returnResult hands the picker's result back to the home, which then shows the
        // destination.
        AppDriver.returnResult(home, picker);
        assertEquals("北京", ((TextView) home.findViewById(R.id.train_home_tv_togo)).getText().toString());

        home.findViewById(R.id.train_home_rl_date).performClick();
        // pickDates answers the calendar that the date click started, with day 3.
        TrainDriver.pickDates(home, TrainDriver.date(3));

        home.findViewById(R.id.train_home_iv_tip).performClick();
        Activity tip = AppDriver.follow();
        assertTrue(tip instanceof TrainTipActivityKT);
        ListView tips = tip.findViewById(R.id.train_tip_lv);
        // Seven notes are listed, and row 4 is the one on refund fees.
        assertEquals(7, tips.getAdapter().getCount());
        assertTrue(AppDriver.texts(TrainDriver.row(tips, 4)).contains("退票手续费"));

        home.findViewById(R.id.train_home_tbv_search).performClick();
        Activity list = AppDriver.follow();
        assertTrue(list instanceof TrainServiceActivityKT);
        // The backend search for the same route and day gives the expected count and first train.
        JsonArray expected = trains.search("上海", "北京", TrainDriver.day(3)).getAsJsonArray("trains");
        ListView lv = list.findViewById(R.id.train_service_lv);
        assertEquals(expected.size(), lv.getAdapter().getCount());
        List<String> first = AppDriver.texts(TrainDriver.row(lv, 0));
        // The first row carries the backend's first train number.
        assertTrue(first.toString(), first.contains(expected.get(0).getAsJsonObject().get("trainNo").getAsString()));
    }

    /**
     * Reads the train number of each row in the order the list shows them, skipping headers
     * through row and count.
     */
    private static List<String> trainNos(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < TrainDriver.count(list); i++) {
            out.add(((TextView) TrainDriver.row(list, i).findViewById(R.id.train_service_tv_no)).getText().toString());
        }
        return out;
    }

    @Test
    public void sortByPriceAndFilterByTrainTypeAndStation() {
        Activity list = TrainDriver.openList("上海", "北京", 3);
        ListView lv = list.findViewById(R.id.train_service_lv);
        // by departure first
        assertEquals(Arrays.asList("G2", "G6", "G12", "G18", "T110"), trainNos(lv));

        // One click on price puts T110 first; a second click reverses the order, moving T110 to
        // index 4, the last of the five trains.
        list.findViewById(R.id.train_service_rl_price).performClick();
        assertEquals("T110", trainNos(lv).get(0));
        list.findViewById(R.id.train_service_rl_price).performClick();
        assertEquals("T110", trainNos(lv).get(4));

        list.findViewById(R.id.train_service_rl_screen).performClick();
        AppDriver.settle();
        // Checking 普通列车 and confirming leaves only T110, the one train here whose number does not
        // start with G.
        TrainDriver.clickInDialog("普通列车");
        TrainDriver.clickInDialog("确定");
        assertEquals("筛选完成", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("T110"), trainNos(lv));

        list.findViewById(R.id.train_service_rl_screen).performClick();
        AppDriver.settle();
        // 重置 clears the train-type filter before 上海虹桥 is chosen, so only the station filter
        // applies and T110 drops out.
        TrainDriver.clickInDialog("重置");
        TrainDriver.clickInDialog("上海虹桥");
        TrainDriver.clickInDialog("确定");
        // the (descending) price order still holds under the filter
        assertEquals(Arrays.asList("G18", "G12", "G6", "G2"), trainNos(lv));
    }

    @Test
    public void pickATrainSeeItsSeatsAndMoveTheDate() {
        Activity list = TrainDriver.openList("上海", "北京", 3);
        ListView lv = list.findViewById(R.id.train_service_lv);
        // Under the default departure order, row 4 is T110.
        TrainDriver.row(lv, 4).performClick();
        Activity detail = AppDriver.follow();
        assertTrue(detail instanceof TrainDetailActivityKT);
        assertEquals("T110", ((TextView) detail.findViewById(R.id.train_detail_tv_no)).getText().toString());
        ListView seats = detail.findViewById(R.id.train_detail_lv);
        // Backend entry 4 is read for the same train, so the seat count shown can be checked
        // against the search reply.
        JsonObject tickets = trains.search("上海", "北京", TrainDriver.day(3)).getAsJsonArray("trains").get(4)
                .getAsJsonObject().getAsJsonObject("tickets");
        // The first seat row reads the class, the price, the seats left with 张, and the booking
        // button.
        assertEquals(Arrays.asList("硬座", "¥161", tickets.getAsJsonObject("hardseat").get("seats").getAsInt() + "张", "预订"),
                AppDriver.texts(TrainDriver.row(seats, 0)));

        // the sleeper's berths
        View sleeper = TrainDriver.row(seats, 1);
        assertEquals("硬卧", ((TextView) sleeper.findViewById(R.id.train_detail_tv_seat)).getText().toString());
        // The price tip opens a dialog with the sleeper's three reference prices.
        sleeper.findViewById(R.id.train_detail_tv_price_tip).performClick();
        assertTrue(AppDriver.dialogTexts().containsAll(Arrays.asList("硬卧参考价", "¥278", "¥292.5", "¥307")));
        ShadowDialog.getLatestDialog().dismiss();

        // Stepping one day forward reloads the seats, so the count is checked against the day 4
        // search.
        detail.findViewById(R.id.train_detail_ll_after).performClick();
        AppDriver.settle();
        CalendarDate next = TrainDriver.date(4);
        assertEquals(next.month_day, ((TextView) detail.findViewById(R.id.train_detail_tv_from_date)).getText().toString());
        tickets = trains.search("上海", "北京", TrainDriver.day(4)).getAsJsonArray("trains").get(4)
                .getAsJsonObject().getAsJsonObject("tickets");
        assertEquals(tickets.getAsJsonObject("hardseat").get("seats").getAsInt() + "张",
                ((TextView) TrainDriver.row(seats, 0).findViewById(R.id.train_detail_tv_count)).getText().toString());
        // and no earlier than today
        for (int i = 0; i < 5; i++) {
            // From day 4, four steps back reach today; the fifth is refused with a toast and the
            // date stays on today.
            detail.findViewById(R.id.train_detail_ll_before).performClick();
            AppDriver.settle();
        }
        assertEquals("只能查看当天及以后的车次", ShadowToast.getTextOfLatestToast());
        assertEquals(TrainDriver.date(0).month_day, ((TextView) detail.findViewById(R.id.train_detail_tv_from_date)).getText().toString());
    }
}
