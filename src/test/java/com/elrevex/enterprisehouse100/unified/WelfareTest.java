/*
 * Robolectric tests of the coupon screens, run on a 1600dp-tall screen so that more rows of the
 * list are laid out at once. Each test signs in its own phone number and reaches WelfareActivity
 * in one of two ways: through the Mine tab's coupon entry, or directly by an intent that carries
 * an order registered through the shared backend module. The tests then check three things: the
 * texts shown, the activity the app starts next (read by next()), and the result the chooser hands
 * back. row() lets a test click the button of one named coupon rather than of whichever row comes
 * first.
 */
package com.elrevex.enterprisehouse100.unified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.car.activity.CarHomeActivity;
import com.elrevex.enterprisehouse100.train.activity.TrainHomeActivityKT;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareActivity;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareBean;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareExplainActivity;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareTipActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import backend.SharedApi;

/** Coupons (福利券): the list from the "Mine" tab, its explanation and tips, "use now", and choosing one for an order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class WelfareTest {

    /**
     * Backend module that order() registers orders with; it is fetched again in each setUp.
     */
    private SharedApi shared;

    @Before
    public void setUp() {
        // Signing out first means no session carries over from an earlier test, so each test
        // starts from the account it signs in.
        AppDriver.signOut();
        shared = AppDriver.backend().module(SharedApi.class);
    }

    /** The row of the coupon with this name. */
    private static View row(Activity welfare, String name) {
        View v = AppDriver.find(welfare.getWindow().getDecorView(), name);
        // Climbs from the view found for the name to the nearest ancestor that also holds a
        // welfare_tv_use view, which is that coupon's whole row.
        while (v.findViewById(R.id.welfare_tv_use) == null) {
            v = (View) v.getParent();
        }
        return v;
    }

    @Test
    public void couponsFromMineTabWithTipsAndUseNow() {
        AppDriver.signIn("13600000601");
        Activity welfare = Steps.open(Steps.mineTab("13600000601").findViewById(R.id.fragment_mine_ll_welfare));
        assertTrue(welfare instanceof WelfareActivity);
        List<String> texts = AppDriver.texts(welfare);
        // The message prints every text on screen when this fails; the footer counts 4 usable
        // coupons for this account.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("用车立减券", "立减", "火车票满减券", "满100减", "20",
                "使用范围：火车票", "不使用福利券（有4张福利券可用）")));

        // The toolbar's right-hand button opens the explanation page.
        assertTrue(Steps.open(welfare.findViewById(R.id.toolbar_tv_right)) instanceof WelfareExplainActivity);

        // the tip of a coupon, then "use now" there opens the booking it is for
        Activity tip = Steps.open(row(welfare, "火车票满减券").findViewById(R.id.welfare_tv_name));
        assertTrue(tip instanceof WelfareTipActivity);
        assertTrue(AppDriver.texts(tip).contains("火车票满减券【满100减20元】"));
        Steps.click(tip.findViewById(R.id.welfare_tip_tbv_use));
        Steps.back(tip, welfare);
        // next() yields the class of the activity started after "use now": the train booking,
        // since this is a train coupon.
        assertEquals(TrainHomeActivityKT.class.getName(), next());
        // "Use now" from the tip closes the list as well, not only the tip.
        assertTrue(welfare.isFinishing());
    }

    @Test
    public void theTipStillUsesItsCouponAfterTheListIsRecreated() {
        AppDriver.signIn("13600000604");
        Activity welfare = Steps.open(Steps.mineTab("13600000604").findViewById(R.id.fragment_mine_ll_welfare));
        Activity tip = Steps.open(row(welfare, "火车票满减券").findViewById(R.id.welfare_tv_name));
        // the list behind the tip is destroyed and made again, as after a rotation
        Bundle state = new Bundle();
        // Saves the list's state as the system would before destroying it.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(welfare, state);
        // Rebuilds a new WelfareActivity from the same intent and the saved bundle; welfare now
        // refers to it, so back() below pairs the tip with the new list.
        welfare = Robolectric.buildActivity(WelfareActivity.class, welfare.getIntent()).setup(state).get();
        AppDriver.settle();
        Steps.click(tip.findViewById(R.id.welfare_tip_tbv_use));
        Steps.back(tip, welfare);
        assertEquals(TrainHomeActivityKT.class.getName(), next());
    }

    @Test
    public void useNowOpensTheBookingTheCouponIsFor() {
        AppDriver.signIn("13600000602");
        Activity welfare = Steps.open(Steps.mineTab("13600000602").findViewById(R.id.fragment_mine_ll_welfare));
        // The list row's own use button, without going through the tip, opens the car booking for
        // the car coupon.
        Steps.click(row(welfare, "用车立减券").findViewById(R.id.welfare_tv_use));
        assertEquals(CarHomeActivity.class.getName(), next());
    }

    private static String next() {
        // Robolectric hands back, and removes from its queue, the next intent the application
        // started. Each call therefore consumes one start, and it gives null when none is queued.
        Intent i = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A null intent becomes a null name, so assertEquals reports a mismatch instead of
        // throwing.
        return i == null ? null : i.getComponent().getClassName();
    }

    private String order(JsonObject user, String no, String type, double amount) {
        JsonObject order = new JsonObject();
        order.addProperty("no", no);
        order.addProperty("total_amount", amount);
        // The order is stored under its number and type for this user; the chooser later finds it
        // by that number from the order_id extra.
        shared.register(no, type, user, order);
        return no;
    }

    @Test
    public void anOrderListsOnlyTheCouponsItCanTake() {
        JsonObject user = AppDriver.signIn("13600000603");
        // as a train order's detail opens the list to choose a coupon
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WelfareActivity.class)
                .putExtra("isChoice", true).putExtra("order_id", order(user, "T6030001", "TrainOrder", 150));
        // Opened with isChoice, the list acts as a chooser for this 150 TrainOrder.
        Activity welfare = AppDriver.start(intent);
        AppDriver.settle();
        List<String> texts = AppDriver.texts(welfare);
        // Only coupons that fit the order's type are listed: the train coupon shows and the car
        // coupon does not.
        assertTrue(texts.toString(), texts.contains("火车票满减券") && !texts.contains("用车立减券"));
        Steps.click(row(welfare, "火车票满减券").findViewById(R.id.welfare_tv_use));
        // Choosing a coupon returns it as the serializable WelfareBean extra of the result.
        WelfareBean chosen = (WelfareBean) Steps.result(welfare).getSerializableExtra("WelfareBean");
        assertEquals("火车票满减券", chosen.name);

        // below the threshold of 100 there is none; "not using one" answers null
        intent.putExtra("order_id", order(user, "T6030002", "TrainOrder", 80));
        welfare = AppDriver.start(intent);
        AppDriver.settle();
        assertTrue(AppDriver.texts(welfare).containsAll(Arrays.asList("暂无福利券", "不使用福利券（有0张福利券可用）")));
        Steps.click(welfare.findViewById(R.id.welfare_rl_not_use));
        // The "not using" row still answers RESULT_OK; the absence of a WelfareBean extra is what
        // marks that no coupon was chosen.
        assertEquals(Activity.RESULT_OK, Steps.resultCode(welfare));
        assertNull(Steps.result(welfare).getSerializableExtra("WelfareBean"));
    }
}
