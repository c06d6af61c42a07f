/*
 * Drives the end of a car trip through the app's screens under Robolectric, checking each screen's
 * texts against the order the backend holds, read back through CarDriver.lastOrder. Each test
 * starts its own session with CarDriver.start and a cell number of its own. tripTo takes a call
 * from the home screen to the order detail that waits for payment. The paying, rating and
 * complaining tests build on that detail screen, while the list and taxi tests drive their own
 * calls.
 */
package com.elrevex.enterprisehouse100.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.car.activity.CarCallActivity;
import com.elrevex.enterprisehouse100.car.activity.CarFinishActivity;
import com.elrevex.enterprisehouse100.car.activity.CarHomeActivity;
import com.elrevex.enterprisehouse100.car.activity.CarOrderDetailActivityKT;
import com.elrevex.enterprisehouse100.car.activity.CarOrderListActivityKT;
import com.elrevex.enterprisehouse100.car.activity.CarProcessActivity;
import com.elrevex.enterprisehouse100.unified.pay.ConfirmPassActivity;
import com.elrevex.enterprisehouse100.view.RatingBar;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import backend.MineApi;

/** The end of a trip: paying, the finish screen, rating, complaining, and the order list. */
@RunWith(RobolectricTestRunner.class)
public class CarOrderTest {

    @After
    public void tearDown() {
        // The Beijing taxi test sets this property. Clearing it after every test keeps later tests
        // from starting with that location, since system properties are shared by the whole JVM.
        System.clearProperty("tencent.location");
        CarDriver.end();
    }

    /** A trip to the place found for the keyword, followed until it waits for payment: its order detail. */
    private static CarOrderDetailActivityKT tripTo(CarHomeActivity home, String keyword) {
        // The call screen is reached from home with the keyword as destination; pressing the call
        // button leaves it, and the first follow takes the screen it starts.
        CarCallActivity call = CarDriver.callTo(home, keyword);
        CarDriver.open(call, R.id.car_call_tbv_call);
        AppDriver.follow();
        // The two later(10) steps come between the follows, and the activity started after them is
        // cast to the order detail, so the cast fails with ClassCastException if any other screen
        // is started at that point.
        CarDriver.later(10);
        CarDriver.later(10);
        return (CarOrderDetailActivityKT) AppDriver.follow();
    }

    @Test
    public void aTripPaidByTheCompanyEndsOnTheFinishScreen() {
        // The user is kept so MineApi can give it a payment code before the pay screen asks for
        // one.
        JsonObject user = CarDriver.start("13800009401");
        AppDriver.backend().module(MineApi.class).setPayCode(user, "123456");
        CarOrderDetailActivityKT detail = tripTo(CarDriver.openHome(), "陆家嘴");
        JsonObject order = CarDriver.lastOrder();
        // The total is 18.8, while the detail shows 8.8, which is 10 less: the coupon's reduction
        // is already taken off on the detail screen.
        assertEquals(18.8, order.get("total_amount").getAsDouble(), 0.001);
        // the user's taxi coupon is offered at once
        assertEquals("用车立减券", CarDriver.text(detail, R.id.car_order_detail_tv_welfare));
        assertEquals("8.8", CarDriver.text(detail, R.id.car_order_detail_tv_amount));

        Activity pay = CarDriver.open(detail, R.id.car_order_detail_tv_option);
        assertTrue(pay instanceof ConfirmPassActivity);
        // The loop clicks positions 0 to 5 for digits 1 to 6, so it types the code 123456 set
        // above as long as keys 1 to 6 sit at those positions.
        GridView keys = pay.findViewById(R.id.confirm_pass_gv_keybord);
        for (int digit = 1; digit <= 6; digit++) {
            keys.performItemClick(null, digit - 1, digit - 1);
        }
        AppDriver.settle();
        // AppDriver.returnResult passes the pay screen's result to the detail screen, which then
        // starts the screen that follow takes.
        AppDriver.returnResult(detail, pay);
        Activity finish = AppDriver.follow();
        assertTrue(finish instanceof CarFinishActivity);
        assertEquals("已完成", CarDriver.text(finish, R.id.car_finish_tv_state));
        assertEquals("8.8", CarDriver.text(finish, R.id.car_finish_tv_amount));
        assertEquals("经济型 曹操专车", CarDriver.text(finish, R.id.car_finish_tv_car));
        // The order is read again after paying, so the paid state, the coupon and the
        // reimbursement flag can be checked.
        order = CarDriver.lastOrder();
        assertEquals("pay_succeed", order.get("pay_state").getAsString());
        assertEquals("用车立减券", order.get("coupon_name").getAsString());
        assertTrue(order.get("can_reimburse").getAsBoolean());
    }

    @Test
    public void aTripIsRatedAndComplainedAboutOnceEach() {
        // No pay code is set here, as this test never pays.
        CarDriver.start("13800009402");
        CarHomeActivity home = CarDriver.openHome();
        CarOrderDetailActivityKT detail = tripTo(home, "陆家嘴");
        CarDriver.click(detail, R.id.car_order_detail_tv_appraise);
        Dialog appraise = ShadowDialog.getLatestDialog();
        // The commit button must be shown but not enabled until a star is picked.
        assertEquals(View.GONE == appraise.findViewById(R.id.car_appraise_tbv_commit).getVisibility(), false);
        assertTrue(!appraise.findViewById(R.id.car_appraise_tbv_commit).isEnabled());
        // A touch at 70% of the bar's width is expected to give four stars, which the backend
        // stores as common_level "4".
        touch(appraise.findViewById(R.id.car_appraise_rb_star), 0.7f);
        ((EditText) appraise.findViewById(R.id.car_appraise_et_remark)).setText("很准时");
        CarDriver.click(appraise.findViewById(R.id.car_appraise_tbv_commit));
        // Committing the rating closes the detail screen.
        assertTrue(detail.isFinishing());
        JsonObject trip = CarDriver.lastOrder().getAsJsonObject("service_order");
        assertEquals("4", trip.get("common_level").getAsString());
        assertEquals("很准时", trip.get("common_comment").getAsString());

        // back on the taxi home, the unpaid trip is opened again: the rating is shown, not asked again
        CarDriver.openHome();
        detail = (CarOrderDetailActivityKT) AppDriver.follow();
        CarDriver.click(detail, R.id.car_order_detail_tv_appraise);
        appraise = ShadowDialog.getLatestDialog();
        assertEquals("已评价", ((android.widget.TextView) appraise.findViewById(R.id.car_appraise_tv_title)).getText().toString());
        assertEquals(4, ((RatingBar) appraise.findViewById(R.id.car_appraise_rb_star)).getStar(), 0);

        // The first complaint is longer than the limit the toast names, so the commit is refused
        // and the order keeps its uncomplained state.
        CarDriver.click(detail, R.id.car_order_detail_tv_complain);
        Dialog complain = ShadowDialog.getLatestDialog();
        ((EditText) complain.findViewById(R.id.car_complain_et_remark)).setText("绕了很远的路，比平时多走了十几公里，费用也高出许多，希望平台能核实处理并退还多收的车费");
        CarDriver.clickText(complain.getWindow().getDecorView(), "司机绕路");
        CarDriver.click(complain.findViewById(R.id.car_complain_tbv_commit));
        assertEquals("投诉内容不能超过40字", CarDriver.toast());
        assertEquals("未投诉", CarDriver.lastOrder().getAsJsonObject("service_order").get("complaint_state").getAsString());
        // The dialog is opened again. A short remark with the same reason is accepted, and the
        // reason is stored as complaint_kind.
        CarDriver.click(detail, R.id.car_order_detail_tv_complain);
        complain = ShadowDialog.getLatestDialog();
        ((EditText) complain.findViewById(R.id.car_complain_et_remark)).setText("绕路");
        CarDriver.clickText(complain.getWindow().getDecorView(), "司机绕路");
        CarDriver.click(complain.findViewById(R.id.car_complain_tbv_commit));
        trip = CarDriver.lastOrder().getAsJsonObject("service_order");
        assertEquals("已投诉", trip.get("complaint_state").getAsString());
        assertEquals("司机绕路", trip.get("complaint_kind").getAsString());
    }

    /** Touches a rating bar at a fraction of its width, as a finger picks the stars. */
    private static void touch(View bar, float at) {
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP event is dispatched, at x = width × at and half the bar's height; for
        // at = 0.7 on a bar 500 pixels wide it lands at x = 350.
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() * at, bar.getHeight() / 2f, 0);
        bar.dispatchTouchEvent(up);
        // Settling lets the picked rating take effect before the caller reads the bar or commits.
        AppDriver.settle();
    }

    /**
     * Clicks the content area of the row at this position and returns the screen it starts;
     * positions count the rows CarDriver.rows yields, so 0 is the first shown.
     */
    private static Activity openRow(Activity list, int position) {
        ListView lv = list.findViewById(R.id.base_order_lv);
        CarDriver.click(CarDriver.rows(lv).get(position).findViewById(R.id.car_order_list_ll_content));
        return AppDriver.follow();
    }

    @Test
    public void theOrderListShowsTripsInProgressFirstAndOpensEachWhereItStands() {
        CarDriver.start("13800009403");
        // The first call is cancelled from the wait screen, the dialog's right button confirming,
        // so the list ends up with a cancelled trip beside the one called next.
        Activity wait = CarDriver.waitScreen(CarDriver.callTo(CarDriver.openHome(), "陆家嘴"));
        CarDriver.click(wait, R.id.car_wait_tv_cancel);
        CarDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_manager_tv_right));
        CarCallActivity call = CarDriver.callTo(CarDriver.openHome(), "外滩");
        // The next trip is called for another passenger, given by name and number before pressing
        // call.
        CarDriver.passenger(call, "王小明", "13912345678");
        CarDriver.open(call, R.id.car_call_tbv_call);

        // a trip called for someone else is in progress: the home offers the order list
        CarHomeActivity home = CarDriver.openHome();
        // The toolbar count is 1, the trip in progress; the cancelled one is not counted.
        assertEquals("1", CarDriver.text(home, R.id.toolbar_tv_count));
        assertTrue(AppDriver.dialogTexts().contains("您有行程正在进行中"));
        // The dialog's left button opens the order list.
        CarDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_manager_tv_left));
        Activity list = AppDriver.follow();
        assertTrue(list instanceof CarOrderListActivityKT);
        ListView lv = list.findViewById(R.id.base_order_lv);
        // Row 0 must be the trip in progress and row 1 the cancelled one, as the text checks below
        // require.
        assertEquals(2, CarDriver.rows(lv).size());
        List<String> first = AppDriver.texts(CarDriver.rows(lv).get(0));
        assertTrue(first.toString(), first.containsAll(Arrays.asList("司机正在赶来", "人民广场", "外滩", "取消订单")));
        List<String> second = AppDriver.texts(CarDriver.rows(lv).get(1));
        assertTrue(second.toString(), second.containsAll(Arrays.asList("已取消", "陆家嘴")));
        // An in-progress row opens the trip screen, while a cancelled row opens the order detail.
        assertTrue(openRow(list, 0) instanceof CarProcessActivity);
        Activity detail = openRow(list, 1);
        assertTrue(detail instanceof CarOrderDetailActivityKT);
        assertEquals("已取消", CarDriver.text(detail, R.id.car_order_detail_tv_state));
    }

    @Test
    public void aTaxiInBeijingIsPaidToTheDriverAndEndsOnTheFinishScreen() {
        System.setProperty("tencent.location", "39.9088,116.3975");
        CarDriver.start("13800009404");
        CarCallActivity call = CarDriver.callTo(CarDriver.openHome(), "国贸");
        // Choosing the taxi level shows the tip that the fare is paid to the driver in person, and
        // hides the pay-type row.
        CarDriver.clickText(call, "出租车");
        assertEquals("当前城市出租车需面付司机车费，如需发票向司机索要", CarDriver.text(call, R.id.car_call_tv_taxi_tip_2));
        assertEquals(View.GONE, call.findViewById(R.id.car_call_rl_pay_type).getVisibility());
        CarDriver.open(call, R.id.car_call_tbv_call);
        AppDriver.follow();
        CarDriver.later(10);
        CarDriver.later(10);
        // This is one follow more than tripTo makes. The test expects the finish screen straight
        // after, with no order detail waiting for payment, and the order stored with pay_type Own
        // and state completed.
        AppDriver.follow();
        Activity finish = AppDriver.follow();
        assertTrue(String.valueOf(finish), finish instanceof CarFinishActivity);
        assertEquals("出租车", CarDriver.text(finish, R.id.car_finish_tv_car));
        JsonObject order = CarDriver.lastOrder();
        assertEquals("taxi", order.getAsJsonObject("service_order").get("source").getAsString());
        assertEquals("Own", order.get("pay_type").getAsString());
        assertEquals("completed", order.get("state").getAsString());
    }
}
