/*
 * Drives the coach-ticket flow from the home grid through city choice, schedule search, booking,
 * payment, cancelling and the order list. The orders the backend stored are read back through
 * BusApi and checked. The helpers build on each other: openHome seeds the user and enters the
 * coach home, search picks Suzhou and moves to tomorrow's schedules, and book orders the 07:30
 * coach and returns the order detail screen. Screens advance with AppDriver.follow, which starts
 * the screen the app asked for, and with returnResult, which hands a picker's result back to its
 * caller. The fields user and seatsLeft are set by openHome and book, and lastOrder and the cancel
 * test read them later in the same test.
 */
package com.elrevex.enterprisehouse100.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.bean.ServiceItem;
import com.elrevex.enterprisehouse100.bus.activity.BusBookActivityKT;
import com.elrevex.enterprisehouse100.bus.activity.BusCityActivity;
import com.elrevex.enterprisehouse100.bus.activity.BusOrderActivityKT;
import com.elrevex.enterprisehouse100.bus.activity.BusOrderDetailActivityKT;
import com.elrevex.enterprisehouse100.bus.activity.BusOrderListActivityKT;
import com.elrevex.enterprisehouse100.bus.activity.BusServiceActivityKT;
import com.elrevex.enterprisehouse100.bus.activity.RevenueTipActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.BusApi;
import backend.MineApi;
import backend.SharedApi;

/** Coach tickets from the home grid: search, schedules, booking, the order and the order list. */
@RunWith(RobolectricTestRunner.class)
public class BusTest {

    /**
     * The signed-in user's backend record; lastOrder reads this user's orders, so it needs
     * openHome to have run first.
     */
    private JsonObject user;
    /** The seats of the 07:30 coach the list showed before booking. */
    private String seatsLeft;

    @Before
    public void setUp() {
        AppDriver.signOut();
        // Location permissions let the coach home locate the user, which search checks as the from
        // city 上海.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The coach home from the home grid's "汽车票" entry, for a user with a traveller and a payment password. */
    private BusBookActivityKT openHome(String cell) {
        user = AppDriver.signIn(cell);
        // The payment password that the pay test enters as six taps on the keypad.
        AppDriver.backend().module(MineApi.class).setPayCode(user, "123456");
        JsonObject traveller = new JsonObject();
        traveller.addProperty("name", "张三");
        traveller.addProperty("mobile", "13812345678");
        JsonObject certificate = new JsonObject();
        certificate.addProperty("kind", "idcard");
        // The preselected ID card is the one bookWithPassengerAndInsurance expects as the ticket
        // passenger's id_no.
        certificate.addProperty("no", "11010519491231002X");
        certificate.addProperty("preselected", true);
        JsonArray certificates = new JsonArray();
        certificates.add(certificate);
        traveller.add("certificates", certificates);
        AppDriver.backend().module(SharedApi.class).addContact(user, traveller);
        return home();
    }

    /** The coach home from the home grid, for the user signed in. */
    private static BusBookActivityKT home() {
        Activity main = AppDriver.route(AppDriver.launch());
        GridView grid = main.findViewById(R.id.fragment_service_gv);
        // Finds the entry by its name, not by a fixed position, and clicks every item with that
        // name, using the child view at the same index.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("汽车票".equals(((ServiceItem) grid.getAdapter().getItem(i)).name)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        return (BusBookActivityKT) AppDriver.follow();
    }

    /** Shanghai (located) to Suzhou, tomorrow's schedules. */
    private BusServiceActivityKT search(String cell) {
        BusBookActivityKT home = openHome(cell);
        assertEquals("上海", text(home, R.id.bus_book_tv_from));
        home.findViewById(R.id.bus_book_tv_togo).performClick();
        Activity city = AppDriver.follow();
        assertTrue(city instanceof BusCityActivity);
        assertTrue(AppDriver.texts(city).containsAll(java.util.Arrays.asList("苏州", "杭州")));
        // Ningbo is not a destination from Shanghai, so the city list must leave it out.
        assertTrue(!AppDriver.texts(city).contains("宁波"));
        clickText(city.findViewById(R.id.bus_city_lv), "苏州");
        // Hands the chosen city back to the home screen before the search is started.
        AppDriver.returnResult(home, city);
        home.findViewById(R.id.bus_book_tbv_search).performClick();
        BusServiceActivityKT list = (BusServiceActivityKT) AppDriver.follow();
        // Moves to the next day, which is why the day label ends with 明天 and why tomorrow() dates
        // the sale in the sold-out test.
        list.findViewById(R.id.bus_service_ll_after).performClick();
        AppDriver.settle();
        return list;
    }

    /** Books the 07:30 coach for 张三 with the cheaper insurance; the order detail screen. */
    private BusOrderDetailActivityKT book(String cell) {
        BusServiceActivityKT list = search(cell);
        // Reads the seat count as the text six entries after "07:30" in the list's text order; the
        // cancel test reads the same position again to compare.
        seatsLeft = AppDriver.texts(list).get(AppDriver.texts(list).indexOf("07:30") + 6);
        clickText(list.findViewById(R.id.bus_service_lv), "07:30");
        BusOrderActivityKT order = (BusOrderActivityKT) AppDriver.follow();
        // The passenger picker needs its confirm button before the result goes back, while the
        // contact picker below returns on the click alone.
        order.findViewById(R.id.bus_order_ll_add_person).performClick();
        Activity pick = AppDriver.follow();
        clickText(pick.getWindow().getDecorView(), "张三");
        pick.findViewById(R.id.contact_list_tv_sure).performClick();
        AppDriver.returnResult(order, pick);
        order.findViewById(R.id.bus_order_rl_contact).performClick();
        pick = AppDriver.follow();
        clickText(pick.getWindow().getDecorView(), "张三");
        AppDriver.returnResult(order, pick);
        order.findViewById(R.id.bus_order_rl_insurance).performClick();
        Activity insurance = AppDriver.follow();
        // "¥3/份" is the cheaper insurance, so the amount comes to 38 + 5 + 3 = 46 and the ticket's
        // revenue product is BI01.
        clickText(insurance.findViewById(R.id.bus_revenue_lv), "¥3/份");
        AppDriver.returnResult(order, insurance);
        order.findViewById(R.id.bus_order_tv_submit).performClick();
        // Lets the submit request finish so that follow picks up the order detail screen the app
        // then asks for.
        AppDriver.settle();
        return (BusOrderDetailActivityKT) AppDriver.follow();
    }

    @Test
    public void searchListsTheSchedulesOfTheRouteAndDayAndFiltersThem() {
        BusServiceActivityKT list = search("13700010001");
        List<String> texts = AppDriver.texts(list);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("上海", "苏州", "07:30", "上海长途汽车客运总站",
                "苏州汽车北站", "约2小时", "¥38")));
        assertTrue(text(list, R.id.bus_service_tv_day).endsWith("明天"));

        // departures in the evening only: the extra coach
        list.findViewById(R.id.bus_service_rl_time).performClick();
        // Lets the time filter dialog appear before it is read as the latest dialog.
        AppDriver.settle();
        Dialog filter = ShadowDialog.getLatestDialog();
        clickText(filter.findViewById(R.id.bus_screen_lv), "18:00-24:00");
        filter.findViewById(R.id.bus_screen_tv_sure).performClick();
        AppDriver.settle();
        texts = AppDriver.texts(list);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("18:40", "加班车")));
        assertTrue(!texts.contains("07:30"));

        // the day before is today again
        list.findViewById(R.id.bus_service_ll_before).performClick();
        AppDriver.settle();
        assertTrue(text(list, R.id.bus_service_tv_day).endsWith("今天"));
    }

    @Test
    public void bookWithPassengerAndInsurance() {
        BusOrderDetailActivityKT detail = book("13700010002");
        assertEquals("待支付", text(detail, R.id.bus_order_detail_tv_state));
        // ticket 38 + service 5 + insurance 3
        assertEquals("46", text(detail, R.id.bus_order_detail_tv_amount));
        // Checks what the app sent to the backend, not only what it shows: passenger, insurance
        // and contact mobile.
        JsonObject order = lastOrder();
        JsonObject ticket = order.getAsJsonObject("service_order").getAsJsonArray("tickets").get(0).getAsJsonObject();
        assertEquals("11010519491231002X", ticket.getAsJsonObject("passenger").get("id_no").getAsString());
        assertEquals("BI01", ticket.getAsJsonArray("revenues").get(0).getAsJsonObject().get("product_id").getAsString());
        assertEquals("13812345678", order.getAsJsonObject("service_order").get("contact_mobile").getAsString());
    }

    @Test
    public void payTheOrderThenTheListShowsItIssued() {
        BusOrderDetailActivityKT detail = book("13700010003");
        detail.findViewById(R.id.bus_order_detail_tbv_submit).performClick();
        AppDriver.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Chooses the first payment type; confirming it opens the password screen.
        dialog.findViewById(R.id.choice_pay_type_rl_0).performClick();
        dialog.findViewById(R.id.choice_pay_type_tv_sure).performClick();
        AppDriver.settle();
        Activity pay = AppDriver.follow();
        GridView keys = pay.findViewById(R.id.confirm_pass_gv_keybord);
        // getView(position, null, keys) builds a fresh key view for each position, so the taps do
        // not depend on laid-out children; six taps match the six-digit password.
        for (int position = 0; position < 6; position++) {
            keys.performItemClick(keys.getAdapter().getView(position, null, keys), position, position);
        }
        AppDriver.settle();
        // Delivering the payment screen's result makes the detail screen finish, and the stored
        // order moves to issuing.
        AppDriver.returnResult(detail, pay);
        assertTrue(detail.isFinishing());
        assertEquals("issuing", lastOrder().get("state").getAsString());

        // the order list of the coach home; the detail shows the tickets once issued
        Activity list = orderList();
        assertTrue(AppDriver.texts(list).toString(), AppDriver.texts(list).contains("出票中"));
        Activity shown = openFirst(list);
        assertEquals("已出票", text(shown, R.id.bus_order_detail_tv_state));
        // The expected ticket number is the order's "no" without its first three characters,
        // followed by "1": for an order no "BUS123" the screen must show "1231".
        assertEquals(lastOrder().get("no").getAsString().substring(3) + "1", text(shown, R.id.bus_order_detail_tv_ticket_no));
    }

    @Test
    public void cancelAnUnpaidOrderGivesTheSeatsBack() {
        BusOrderDetailActivityKT detail = book("13700010004");
        detail.findViewById(R.id.bus_order_detail_tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_order_tv_sure).performClick();
        AppDriver.settle();
        assertTrue(detail.isFinishing());
        assertEquals("canceled", lastOrder().get("state").getAsString());
        // seatsLeft still holds the count from before booking, since search does not change it;
        // equal counts after cancelling show the seats came back.
        String before = seatsLeft;
        BusServiceActivityKT list = search("13700010004");
        assertEquals(before, AppDriver.texts(list).get(AppDriver.texts(list).indexOf("07:30") + 6));
    }

    @Test
    public void aSoldOutScheduleIsDroppedWhenChosen() {
        BusServiceActivityKT list = search("13700010005");
        // "2张" is the 10:00 coach's last two seats, which the backend then sells to someone else.
        assertTrue(AppDriver.texts(list).contains("2张"));
        // someone else takes the last two seats of the 10:00 coach meanwhile
        AppDriver.backend().module(BusApi.class).sell("B102", tomorrow(), 2);
        clickText(list.findViewById(R.id.bus_service_lv), "10:00");
        assertEquals("该班次余票不足，请选择其他班次", ShadowToast.getTextOfLatestToast());
        // No order screen is started, and the sold-out 10:00 row is removed from the list.
        assertTrue(AppDriver.follow() == null);
        assertTrue(!AppDriver.texts(list).contains("10:00"));
    }

    @Test
    public void speedTicketingIsExplained() {
        BusServiceActivityKT list = search("13700010007");
        clickText(list.findViewById(R.id.bus_service_lv), "07:30");
        Activity order = AppDriver.follow();
        order.findViewById(R.id.bus_order_tv_speed_tip).performClick();
        Activity tip = AppDriver.follow();
        assertTrue(tip instanceof RevenueTipActivity);
        assertEquals("优先出票，出票更快", text(tip, R.id.revenue_tip_tv_detail));
    }

    private static String tomorrow() {
        // Tomorrow in the system's zone as an ISO date, the day search moved to.
        return java.time.LocalDate.now().plusDays(1).toString();
    }

    private Activity orderList() {
        BusBookActivityKT home = home();
        // The right toolbar icon of the coach home opens the order list.
        home.findViewById(R.id.toolbar_iv_right).performClick();
        Activity list = AppDriver.follow();
        assertTrue(list instanceof BusOrderListActivityKT);
        return list;
    }

    private static Activity openFirst(Activity list) {
        ListView lv = list.findViewById(R.id.base_order_lv);
        // Builds the adapter's first row view and clicks its content area, as a tap on that row
        // would.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.bus_order_list_ll_content).performClick();
        return AppDriver.follow();
    }

    private JsonObject lastOrder() {
        // The last order of the list BusApi returns for this user.
        List<JsonObject> orders = AppDriver.backend().module(BusApi.class).orders(user);
        return orders.get(orders.size() - 1);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the view showing this text: its listening parent, or its row in a list. */
    static void clickText(View root, String text) {
        View v = AppDriver.find(root, text);
        assertTrue(text + " not in " + root, v != null);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        // Reached when no listener was found up to the list, so the list's item-click handling
        // takes the tap.
        if (!v.hasOnClickListeners() && v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        // Lets the work started by the click finish before the caller reads the screen.
        AppDriver.settle();
    }
}
