/*
 * Drives the inland flight order screens under Robolectric against the backend that FlightDriver
 * reaches. Each test books orders through the API with FlightDriver.book, reaches them through the
 * app's own navigation, acts on the screens, and then checks both the screen texts and what the
 * backend recorded, read back through FlightApi. setUp derives the signed-in user from the test
 * method's name, so each test sees only its own orders. In several tests, saving a remark is the
 * step that starts payment or the travel-rule check. The h1600dp qualifier gives a tall screen, so
 * more list rows are laid out as children for getChildAt to return.
 */
package com.elrevex.enterprisehouse100.flight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.bean.ServiceOrderItem;
import com.elrevex.enterprisehouse100.fragment.AllOrderActivityKT;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneChangeAirlineActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewInfoActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewShowDetailActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneOrderInsuranceActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneShowDetailActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.RefundActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.ShowRuleActivity;
import com.elrevex.enterprisehouse100.flight.labour.LabourOrderActivity;
import com.elrevex.enterprisehouse100.flight.FlightOrderListActivityKT;
import com.elrevex.enterprisehouse100.hotel.activity.HotelBookActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import backend.FlightApi;
import backend.SharedApi;

/** The orders: detail, pay, coupon, remark, cancel, refund, change, the order lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class FlightOrderTest {

    /**
     * Supplies the running method's name, which setUp turns into this test's own cell number.
     */
    @Rule
    public TestName test = new TestName();
    /**
     * The backend's flight module, used to read an order back by its number (pay state, amount,
     * memo, refunded passengers) and to add manual-ticket orders.
     */
    private FlightApi flights;
    private String cell;

    @Before
    public void setUp() {
        // FlightDriver.cell keeps the absolute hash of the name modulo 10,000,000, zero-padded to
        // seven digits after "1380"; two names with equal results would share one user and its
        // orders.
        cell = FlightDriver.cell(test.getMethodName());
        // Signs out, signs this cell in and grants location; every flow below relies on this
        // running first.
        flights = FlightDriver.start(cell);
    }

    /** Writes a remark on the order detail; with a memo written the detail goes on to pay. */
    private static void remark(Activity info, String memo) {
        // open clicks the remark row and asserts that an activity was started, so a missing remark
        // screen fails here rather than on the next line.
        Activity remark = FlightDriver.open(info, R.id.remark_layout);
        ((EditText) remark.findViewById(R.id.remark_et_memo)).setText(memo);
        // Saving in the remark screen sets its result, and returnResult delivers it to the detail;
        // without this step the detail never sees the memo.
        FlightDriver.click(remark, R.id.toolbar_tv_right);
        AppDriver.returnResult(info, remark);
    }

    /**
     * The order number from the booking reply, the key for every backend lookup of that order.
     */
    private String no(JsonObject order) {
        return order.get("no").getAsString();
    }

    @Test
    public void payWithTheCompanyAccountAndACouponThenBookAHotel() {
        // Books CA1502 unpaid, four days on, cabin V, one passenger; the pay code is set
        // afterwards so the keypad on the pay screen can accept "123456".
        JsonObject order = FlightDriver.book(cell, "CA1502", 4, "V", false, "王五");
        FlightDriver.setPayCode(cell, "123456");
        // Position 0 is the only order this user has, so the detail opened is the one just booked.
        PlaneNewInfoActivity info = FlightDriver.openOrder(0);
        // 740 + 70 taxes + 30 cover, less the 30 flight coupon chosen for it
        assertTrue(AppDriver.texts(info).containsAll(Arrays.asList("待支付", "30 机票通用券", "810")));

        remark(info, "出差北京");
        assertTrue(AppDriver.texts(info).contains("出差北京"));
        // Either no dialog was ever shown, or the latest one is closed: the remark passed the
        // travel rule and led straight to the pay screen.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // Each digit maps to a keypad cell, '1' to position 0 up to '9' to 8, and '0' to 10; the
        // pay screen's result then goes back to the detail.
        FlightDriver.payWithPassword(info, "123456");
        JsonObject paid = flights.order(no(order));
        assertEquals("paid", paid.get("pay_state").getAsString());
        // Company pay, which FlightDriver.book also requests as "Company", is recorded by the
        // backend as "Business".
        assertEquals("Business", paid.get("pay_type").getAsString());
        assertEquals("810", paid.get("amount").getAsString());
        assertEquals("出差北京", paid.get("memo").getAsString());
        // After payment, the fourth coupon in the backend's list for this user has the status
        // "used".
        assertEquals("used", AppDriver.backend().module(SharedApi.class)
                .coupons(AppDriver.backend().usersByCell.get(cell)).get(3).get("status").getAsString());

        // A successful payment leads to a dialog offering a hotel; its hotel button starts the
        // hotel search screen.
        assertTrue(AppDriver.dialogTexts().contains("行程已预订，是否需要预订酒店？"));
        FlightDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.hotel_button));
        assertTrue(AppDriver.follow() instanceof HotelBookActivity);
    }

    @Test
    public void withoutTheCouponTheWholeAmountIsPaid() {
        JsonObject order = FlightDriver.book(cell, "HO1251", 4, "V", false, "王五", "赵六");
        FlightDriver.setPayCode(cell, "123456");
        PlaneNewInfoActivity info = FlightDriver.openOrder(0);
        // With the coupon picked for the order, the total is 30 below the 1320 worked out below:
        // 1320 - 30 = 1290.
        assertEquals("1290", FlightDriver.text(info, R.id.amount_price));
        // The coupon screen's "not use" row clears the coupon, and returning its result makes the
        // detail recompute the amount.
        Activity coupons = FlightDriver.open(info, R.id.fuli_layout);
        FlightDriver.click(coupons, R.id.welfare_rl_not_use);
        AppDriver.returnResult(info, coupons);
        // two at 560 + 70, and 30 of cover each
        assertEquals("1320", FlightDriver.text(info, R.id.amount_price));

        remark(info, "培训");
        FlightDriver.payWithPassword(info, "123456");
        // The backend charges the full total and records no coupon amount.
        assertEquals("1320", flights.order(no(order)).get("amount").getAsString());
        assertEquals("0", flights.order(no(order)).get("coupon_amount").getAsString());
    }

    @Test
    public void companyPayOutsideTheTravelRuleIsRefused() {
        // Cabin C of the same flight breaks the company travel rule, so after the remark a dialog
        // quotes the rule limit and no pay screen starts, which is what the null from follow
        // checks.
        FlightDriver.book(cell, "CA1502", 4, "C", false, "王五");
        PlaneNewInfoActivity info = FlightDriver.openOrder(0);
        remark(info, "商务接待");
        List<String> dialog = AppDriver.dialogTexts();
        assertTrue(dialog.toString(), dialog.toString().contains("元以内，折扣10经济舱机票"));
        assertNull(AppDriver.follow());
    }

    @Test
    public void cancelAnUnpaidOrderThenDeleteItFromTheList() {
        JsonObject order = FlightDriver.book(cell, "MU5103", 5, "V", false, "王五");
        PlaneNewInfoActivity info = FlightDriver.openOrder(0);
        // The first "确定" confirms the cancel and the second closes the notice that it is done; the
        // detail then shows the cancelled state and hides its pay button.
        FlightDriver.click(info, R.id.cancel_order);
        FlightDriver.clickDialog("确定");
        assertTrue(AppDriver.dialogTexts().contains("订单已取消"));
        FlightDriver.clickDialog("确定");
        assertEquals("已取消", FlightDriver.text(info, R.id.status));
        assertEquals(View.GONE, info.findViewById(R.id.pay).getVisibility());
        assertEquals("canceled", flights.order(no(order)).get("pay_state").getAsString());

        // Started directly rather than from the search screen; settle lets the list finish loading
        // before its rows are read.
        Activity list = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), FlightOrderListActivityKT.class));
        AppDriver.settle();
        ListView rows = list.findViewById(R.id.base_order_lv);
        FlightDriver.click(rows.getChildAt(0).findViewById(R.id.hotel_order_tv_delete));
        FlightDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.cancel_order_tv_sure));
        // count leaves out the header and footer views, so 0 means no order rows are left after
        // the delete is confirmed.
        assertEquals(0, FlightDriver.count(rows));
    }

    @Test
    public void theOrderListShowsMyOrdersNewestFirst() {
        // The older order is paid, with two passengers in cabin Y: two × (1240 fare + 70 taxes +
        // 30 cover) = 2680. The newer one is unpaid, one passenger in V: 680 + 70 + 30 = 780.
        JsonObject older = FlightDriver.book(cell, "CA1502", 4, "Y", true, "王五", "赵六");
        JsonObject newer = FlightDriver.book(cell, "MU5103", 5, "V", false, "王五");
        Activity list = FlightDriver.open(FlightDriver.openBook(), R.id.my_order);
        ListView rows = list.findViewById(R.id.base_order_lv);
        assertEquals(2, FlightDriver.count(rows));
        // The newest order comes first; its first text is today's date and its last text is the
        // departure day five days on, shown as a range.
        assertEquals(Arrays.asList(FlightDriver.date(0).yyyy_MM_dd, "待支付", "上海", "→", "北京", "¥780", "王五",
                FlightDriver.date(5).yyyy_MM_dd + " 至 " + FlightDriver.date(5).yyyy_MM_dd),
                AppDriver.texts(rows.getChildAt(0)));
        assertTrue(AppDriver.texts(rows.getChildAt(1)).containsAll(Arrays.asList("已出票", "¥2680", "王五、赵六")));

        // Tapping the older row opens its detail with that order's number as the "order_no" extra.
        FlightDriver.click(rows.getChildAt(1).findViewById(R.id.plane_order_list_ll_content));
        Activity info = AppDriver.follow();
        assertEquals(no(older), info.getIntent().getStringExtra("order_no"));
        assertTrue(AppDriver.texts(info).toString(), AppDriver.texts(info).containsAll(Arrays.asList(no(older), "已出票", "赵六")));
        // The two numbers differ, so the "order_no" check above really tells the two rows apart.
        assertTrue(!no(newer).equals(no(older)));
    }

    @Test
    public void manualTicketOrdersAreListed() {
        // Added on the backend directly, under the user's id, because no screen in these tests
        // books a manual-ticket order.
        String no = flights.addLabourOrder(AppDriver.backend().usersByCell.get(cell).get("id").getAsString(),
                "首都国际机场", "虹桥国际机场", "2026-12-20 08:00", "2026-12-20 10:15", 1310);
        // the mine tab's all orders opens this list (its entry's gate compares with sanitised names: passed as unprompted)
        Activity main = AppDriver.route(AppDriver.launch());
        FlightDriver.click(main, R.id.rl_tab_3);
        FlightDriver.click(main, R.id.fragment_mine_tv_all);
        AllOrderActivityKT all = (AllOrderActivityKT) AppDriver.follow();
        GridView grid = all.findViewById(R.id.all_order_gv);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Only an item of type "机票人工" is handed to handleOrderClick; if none matches, nothing
            // starts and the instanceof check below fails.
            if ("机票人工".equals(((ServiceOrderItem) grid.getAdapter().getItem(i)).type)) {
                all.handleOrderClick((ServiceOrderItem) grid.getAdapter().getItem(i), true);
            }
        }
        Activity list = AppDriver.follow();
        assertTrue(list instanceof LabourOrderActivity);
        ListView rows = list.findViewById(R.id.base_order_lv);
        assertEquals(1, FlightDriver.count(rows));
        assertTrue(AppDriver.texts(rows.getChildAt(0)).containsAll(Arrays.asList("首都国际机场", "虹桥国际机场", "已出票")));
        // Tapping the row shows its details in a dialog rather than a new screen; the order number
        // appears there.
        FlightDriver.click(rows.getChildAt(0));
        assertTrue(AppDriver.dialogTexts().toString().contains("订单号: " + no));
    }

    @Test
    public void refundTicketsOfAPaidOrder() {
        JsonObject order = FlightDriver.book(cell, "CA1502", 4, "Y", true, "王五", "赵六");
        PlaneNewInfoActivity info = FlightDriver.openOrder(0);
        Activity refund = FlightDriver.open(info, R.id.refund);
        assertTrue(refund instanceof RefundActivity);
        // The refund screen offers the voluntary reason and lists both passengers of the paid
        // order.
        assertTrue(AppDriver.texts(refund).containsAll(Arrays.asList("自愿退票（按退改规则收取退票费）", "王五", "赵六")));
        ListView passengers = refund.findViewById(R.id.passenger_listview);
        FlightDriver.click(passengers.getChildAt(1));
        FlightDriver.click(refund, R.id.plane_refund_confirm);
        // each gets the 1240 fare less the 5% fee, and the 70 of taxes
        assertTrue(AppDriver.dialogTexts().contains("2496.0"));
        // The first button confirms the refund amount, and "确定" closes the outcome notice; after
        // that the app moves on to the order list.
        FlightDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.sure_dialog_sure));
        FlightDriver.clickDialog("确定");
        assertTrue(AppDriver.follow() instanceof FlightOrderListActivityKT);
        // Both passengers are recorded as refunded, and the order's state is set to "退票中".
        assertEquals(2, flights.refundedPassengers(no(order)).size());
        assertEquals("退票中", flights.order(no(order)).get("state").getAsString());
    }

    @Test
    public void anUnpaidOrderCannotBeRefunded() {
        FlightDriver.book(cell, "CA1502", 4, "Y", false, "王五");
        PlaneNewInfoActivity info = FlightDriver.openOrder(0);
        FlightDriver.click(info, R.id.refund);
        // The refund button is refused for an order with no ticket issued: the dialog says so and
        // no refund screen starts.
        assertTrue(AppDriver.dialogTexts().contains("订单未出票，不能退票"));
        assertNull(AppDriver.follow());
        // the refused query leaves the detail free to refresh
        info.onRefresh();
        android.support.v4.widget.SwipeRefreshLayout pull = info.findViewById(R.id.refresh_view);
        // onRefresh shows the spinner at once; settle runs the reload, after which the spinner
        // must be off again.
        assertTrue(pull.isRefreshing());
        AppDriver.settle();
        assertTrue(!pull.isRefreshing());
    }

    @Test
    public void changeToAnotherFlightShowsTheFees() {
        // A paid V-cabin order on CA1502: the change fees are computed against its 740 fare.
        FlightDriver.book(cell, "CA1502", 4, "V", true, "王五");
        PlaneNewInfoActivity info = FlightDriver.openOrder(0);
        Activity change = FlightDriver.open(info, R.id.endorse);
        // Picks the first passenger; the calendar answer for day six then sends the change screen
        // on to the list of flights.
        FlightDriver.click(((ListView) change.findViewById(R.id.change_passenger)).getChildAt(0));
        FlightDriver.click(change, R.id.select_airline_button);
        FlightDriver.pickDates(change, FlightDriver.date(6));
        Activity airlines = AppDriver.follow();
        assertTrue(airlines instanceof PlaneChangeAirlineActivity);
        ListView flightList = airlines.findViewById(R.id.change_airline_list);
        List<List<String>> rows = FlightDriver.rows(flightList);
        assertEquals(4, rows.size());
        // a voluntary change costs 10% of the 740 fare, and the dearer CA1858 (870) 130 more
        assertTrue(rows.get(0).toString(), rows.get(0).containsAll(Arrays.asList("10:30", "74.0")));
        assertTrue(rows.get(3).containsAll(Arrays.asList("21:00", "204.0")));
        FlightDriver.click(flightList.getChildAt(3));
        AppDriver.returnResult(change, airlines);
        // The chosen flight's extra fare 130 (870 - 740) plus the 74 change fee gives the total of
        // 204.
        assertEquals("130.0", FlightDriver.text(change, R.id.change_cabin_price));
        assertEquals("74.0", FlightDriver.text(change, R.id.change_service_price));
        assertEquals("204.0", FlightDriver.text(change, R.id.change_price));

        // The new flight's row opens its own detail, showing the chosen 21:00 flight.
        Activity detail = FlightDriver.open(change, R.id.change_new_layout);
        assertTrue(detail instanceof PlaneNewShowDetailActivity);
        assertTrue(AppDriver.texts(detail).toString(), AppDriver.texts(detail).contains("21:00"));

        // a second choice, the 10:30 flight, is priced for the same one passenger: the 74 change fee
        FlightDriver.click(change, R.id.new_ticket_select);
        FlightDriver.pickDates(change, FlightDriver.date(6));
        airlines = AppDriver.follow();
        FlightDriver.click(((ListView) airlines.findViewById(R.id.change_airline_list)).getChildAt(0));
        AppDriver.returnResult(change, airlines);
        // The 10:30 flight adds no fare difference, so the total falls back to the change fee
        // alone.
        assertEquals("74.0", FlightDriver.text(change, R.id.change_price));
    }

    @Test
    public void flightInsuranceAndRuleDetailsOfAnOrder() {
        FlightDriver.book(cell, "MU5103", 5, "V", false, "王五", "赵六");
        PlaneNewInfoActivity info = FlightDriver.openOrder(0);
        // Each of these screens is opened from the same detail in turn; open only follows the
        // newest started activity, so info stays usable for the next click.
        Activity flight = FlightDriver.open(info, R.id.detail_layout);
        assertTrue(flight instanceof PlaneShowDetailActivity);
        assertTrue(AppDriver.texts(flight).containsAll(Arrays.asList("07:30", "虹桥国际机场T2", "09:40", "首都国际机场T2")));
        Activity insurance = FlightDriver.open(info, R.id.insurance_layout);
        assertTrue(insurance instanceof PlaneOrderInsuranceActivity);
        assertTrue(AppDriver.texts(insurance).toString(), AppDriver.texts(insurance).toString().contains("赵六"));
        Activity rules = FlightDriver.open(info, R.id.rule);
        assertTrue(rules instanceof ShowRuleActivity);
        // 20% and 30% of the 680 fare to refund
        assertTrue(AppDriver.texts(rules).containsAll(Arrays.asList("136", "204")));
    }
}
