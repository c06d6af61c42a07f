/*
 * Checks that a booked order and a grab order made through the backend both show in the train
 * home's order list. It also checks that the search screen finds the booked order by passenger
 * name and that the grab list shows only the grab order. Both orders are created with
 * TrainDriver.book and TrainDriver.grab before the app opens. Each row is then followed to its
 * detail screen, whose order_no extra is compared with the number the backend returned.
 */
package com.elrevex.enterprisehouse100.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.train.activity.TrainOrderDetailActivityKT;
import com.elrevex.enterprisehouse100.train.activity.TrainOrderListActivityKT;
import com.elrevex.enterprisehouse100.train.activity.TrainOrderListSearchActivity;
import com.elrevex.enterprisehouse100.train.activity.TrainRobDetailActivityKT;
import com.elrevex.enterprisehouse100.train.activity.TrainRobListActivityKT;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The order list and the grab-order list of the train home, and the order search. */
@RunWith(RobolectricTestRunner.class)
public class TrainOrderListTest {

    @Before
    public void setUp() {
        // This class signs in with its own number; the counts below expect the account to hold
        // only the two orders this test creates.
        TrainDriver.start("13800008301");
    }

    @After
    public void tearDown() {
        // Restores the default time zone that start changed.
        TrainDriver.end();
    }

    @Test
    public void ordersAndGrabOrdersAreListedAndFoundByPassenger() {
        String day = TrainDriver.day(4);
        JsonArray list = TrainDriver.trains().search("上海", "北京", day).getAsJsonArray("trains");
        // Train 0 is booked in first class for 李雷, the name the search later looks for.
        String bookedNo = TrainDriver.book(list.get(0).getAsJsonObject(), day, "firstseat", "李雷", "310101199003071236")
                .get("no").getAsString();
        // Train 1 is used for the grab order, so its train number tells the two rows apart.
        String grabTrain = list.get(1).getAsJsonObject().get("trainNo").getAsString();
        String grabNo = TrainDriver.grab("上海", "北京", new String[]{day}, new String[]{grabTrain},
                new String[]{"secondseat"}, "韩梅梅", "310101199003071237").get("no").getAsString();

        Activity home = TrainDriver.openHome();
        home.findViewById(R.id.toolbar_iv_right).performClick();
        Activity orders = AppDriver.follow();
        assertTrue(orders instanceof TrainOrderListActivityKT);
        ListView rows = orders.findViewById(R.id.base_order_lv);
        // One booked order and one grab order, with headers and footers not counted.
        assertEquals(2, TrainDriver.count(rows));
        List<String> grabRow = AppDriver.texts(TrainDriver.row(rows, 0));
        // Row 0 is the grab order: it carries the 抢 mark and the grab train's number.
        assertTrue(grabRow.toString(), grabRow.contains("抢") && grabRow.contains(grabTrain));

        orders.findViewById(R.id.toolbar_iv_right_2).performClick();
        Activity search = AppDriver.follow();
        assertTrue(search instanceof TrainOrderListSearchActivity);
        ((EditText) search.findViewById(R.id.train_order_search_et_keyword)).setText("李雷");
        // Of the two passengers only 李雷 is searched, so the booked order alone should match.
        search.findViewById(R.id.train_order_search_tv_search).performClick();
        AppDriver.settle();
        ListView found = search.findViewById(R.id.train_order_search_lv);
        assertEquals(1, TrainDriver.count(found));
        // The click goes to the row's content view, which opens the detail.
        TrainDriver.row(found, 0).findViewById(R.id.train_order_list_ll_content).performClick();
        Activity detail = AppDriver.follow();
        assertTrue(detail instanceof TrainOrderDetailActivityKT);
        assertEquals(bookedNo, detail.getIntent().getStringExtra("order_no"));

        home.findViewById(R.id.train_home_iv_rob_list).performClick();
        Activity grabs = AppDriver.follow();
        assertTrue(grabs instanceof TrainRobListActivityKT);
        ListView grabRows = grabs.findViewById(R.id.base_order_lv);
        // The grab list holds only the grab order, not the booked one.
        assertEquals(1, TrainDriver.count(grabRows));
        TrainDriver.row(grabRows, 0).findViewById(R.id.train_order_list_ll_content).performClick();
        Activity grabDetail = AppDriver.follow();
        assertTrue(grabDetail instanceof TrainRobDetailActivityKT);
        assertEquals(grabNo, grabDetail.getIntent().getStringExtra("order_no"));
    }
}
