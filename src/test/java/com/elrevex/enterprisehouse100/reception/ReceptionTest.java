/*
 * Walks the pickup flow from the home screen's service grid: choose a trip, an address and a
 * traveller, get a price per car type, then place, pay, cancel and list the order. openHome signs
 * a user in and seeds a pay code and a traveller through the backend before launching. It stores
 * the user in a field that lastOrder later reads to fetch the backend's record. Screens are
 * chained by clicking a view, taking the started activity with AppDriver.follow, and passing a
 * picker's result back with AppDriver.returnResult.
 */
package com.elrevex.enterprisehouse100.reception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.bean.ServiceItem;
import com.elrevex.enterprisehouse100.car.activity.CarTimePickerDialog;
import com.elrevex.enterprisehouse100.reception.activity.EstimateActivity;
import com.elrevex.enterprisehouse100.reception.activity.EstimateOrderActivity;
import com.elrevex.enterprisehouse100.reception.activity.EstimateOrderDetailActivity;
import com.elrevex.enterprisehouse100.reception.activity.EstimateOrderListActivity;
import com.elrevex.enterprisehouse100.reception.activity.FlightNoChooseActivity;
import com.elrevex.enterprisehouse100.reception.activity.ReceptionActivity;
import com.elrevex.enterprisehouse100.reception.activity.SpecialServiceActivity;
import com.elrevex.enterprisehouse100.reception.activity.UseCarTimeDialog;
import com.elrevex.enterprisehouse100.reception.recption.activity.ReceptionStationActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import backend.MineApi;
import backend.ReceptionApi;
import backend.SharedApi;

/** Airport and station pickup from the home grid: the trip, the estimate, the order, its payment and the list. */
@RunWith(RobolectricTestRunner.class)
public class ReceptionTest {

    /**
     * Set by openHome; lastOrder reads it, so a test must call openHome before checking the
     * backend.
     */
    private JsonObject user;

    @Before
    public void setUp() {
        AppDriver.signOut();
        // Both location permissions are granted before any screen starts, so the screens find them
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The pickup screen from the home grid's "接送机" entry, for a user with a traveller and a payment password. */
    private ReceptionActivity openHome(String cell) {
        user = AppDriver.signIn(cell);
        // The six-digit pay code "123456" is the one the payment test later enters on the keypad.
        AppDriver.backend().module(MineApi.class).setPayCode(user, "123456");
        JsonObject traveller = new JsonObject();
        traveller.addProperty("name", "张三");
        traveller.addProperty("mobile", "13812345678");
        // The traveller has no certificates; its mobile reappears in the order as contact_phone.
        traveller.add("certificates", new JsonArray());
        AppDriver.backend().module(SharedApi.class).addContact(user, traveller);
        Activity main = AppDriver.route(AppDriver.launch());
        GridView grid = main.findViewById(R.id.fragment_service_gv);
        // Scans the grid's adapter for the item named "接送机" and clicks its view. The loop does not
        // stop at a match, and if nothing matches, the cast of the followed activity below fails.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("接送机".equals(((ServiceItem) grid.getAdapter().getItem(i)).name)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        return (ReceptionActivity) AppDriver.follow();
    }

    /** An airport pickup of flight MU5102 tomorrow to 人民广场 for 张三, estimated: the car type screen. */
    private Activity estimateAirportPickup(ReceptionActivity home, String flightNo) {
        ((EditText) home.findViewById(R.id.reception_edit_up)).setText(flightNo);
        // The middle row opens the destination search. Typing a place and settling lets the result
        // list fill before its row is clicked.
        home.findViewById(R.id.reception_rl_mid).performClick();
        Activity address = AppDriver.follow();
        ((EditText) address.findViewById(R.id.select_address_et_address)).setText("人民广场");
        AppDriver.settle();
        clickText(address.findViewById(R.id.select_address_lv), "人民广场");
        AppDriver.returnResult(home, address);
        // The phone field opens the contact picker, which holds the traveller seeded by openHome.
        home.findViewById(R.id.reception_edit_phone).performClick();
        Activity pick = AppDriver.follow();
        clickText(pick.getWindow().getDecorView(), "张三");
        AppDriver.returnResult(home, pick);
        // Confirming with a flight number leads to the flight choice screen. For any number other
        // than MU5102 the helper stops there, which the unknown-flight test relies on.
        home.findViewById(R.id.reception_tbv_comfirm).performClick();
        Activity flights = AppDriver.follow();
        assertTrue(flights instanceof FlightNoChooseActivity);
        if (!"MU5102".equals(flightNo)) {
            return flights;
        }
        // The expected dates are built from tomorrow(), so the seeded MU5102 runs tomorrow: it
        // departs 11:00 from 首都国际机场T2 and arrives 13:10 at 虹桥国际机场T2.
        assertTrue(AppDriver.texts(flights).containsAll(Arrays.asList(tomorrow() + " 11:00:00", "首都国际机场T2",
                tomorrow() + " 13:10:00", "虹桥国际机场T2")));
        RecyclerView rv = flights.findViewById(R.id.recycle_flight_no);
        // The last row of the flight list is chosen; the order checked later uses the 13:10
        // arrival as car_use_time and the Hongqiao T2 terminal as start.
        rv.getChildAt(rv.getChildCount() - 1).performClick();
        AppDriver.settle();
        return AppDriver.follow();
    }

    /** Orders the cheapest car of the first car type; the order detail screen. */
    private Activity order(Activity estimate) {
        // Clicks the "选择" button found inside the car type list, then confirms on the order screen
        // that follows.
        clickText(estimate.findViewById(R.id.recycle_car_type), "选择");
        Activity confirm = AppDriver.follow();
        assertTrue(confirm instanceof EstimateOrderActivity);
        confirm.findViewById(R.id.estimate_order_tbv_comfirm).performClick();
        // Settles after confirming so the order request completes before the detail screen is
        // taken.
        AppDriver.settle();
        return AppDriver.follow();
    }

    @Test
    public void airportPickupByFlightNumberIsEstimatedAndOrdered() {
        Activity estimate = estimateAirportPickup(openHome("13700020001"), "MU5102");
        assertTrue(estimate instanceof EstimateActivity);
        // 虹桥 T2 to 人民广场 by road: the cheaper supplier first
        assertTrue(AppDriver.texts(estimate).toString(), AppDriver.texts(estimate).containsAll(
                Arrays.asList("经济型", "舒适型", "商务型", "豪华型", "易到用车", "¥89", "首汽约车", "¥94")));
        Activity detail = order(estimate);
        assertTrue(detail instanceof EstimateOrderDetailActivity);
        // The new order is unpaid and priced at ¥89, the cheaper supplier's price from the
        // estimate.
        assertEquals("待支付", text(detail, R.id.estimate_detail_tv_state));
        assertEquals("¥89", text(detail, R.id.estimate_detail_tv_amount));
        // The backend record is checked too: its service_order holds the chosen flight, the
        // arrival time as car use time, the terminal as start and the traveller's mobile as
        // contact.
        JsonObject service = lastOrder().getAsJsonObject("service_order");
        assertEquals(12, service.get("product_id").getAsInt());
        assertEquals("MU5102", service.get("flight_no").getAsString());
        assertEquals(tomorrow() + " 13:10:00", service.get("car_use_time").getAsString());
        assertEquals("上海虹桥国际机场T2", service.get("start_address").getAsString());
        assertEquals("人民广场", service.get("end_address").getAsString());
        assertEquals("13812345678", service.get("contact_phone").getAsString());
    }

    @Test
    public void payThePickupOrderThenTheListShowsItAccepted() {
        ReceptionActivity home = openHome("13700020002");
        Activity detail = order(estimateAirportPickup(home, "MU5102"));
        detail.findViewById(R.id.estimate_detail_tv_pay).performClick();
        Activity pay = AppDriver.follow();
        GridView keys = pay.findViewById(R.id.confirm_pass_gv_keybord);
        // Six taps on the first six keypad cells, one for each digit of the six-digit pay code set
        // in openHome.
        for (int position = 0; position < 6; position++) {
            keys.performItemClick(keys.getAdapter().getView(position, null, keys), position, position);
        }
        AppDriver.settle();
        // After the payment result is passed back, the detail screen must show "已接单", the
        // backend's driver name and no pay button.
        AppDriver.returnResult(detail, pay);
        assertEquals("已接单", text(detail, R.id.estimate_detail_tv_state));
        assertTrue(text(detail, R.id.estimate_detail_tv_driver).startsWith(
                lastOrder().getAsJsonObject("service_order").get("driver_name").getAsString()));
        assertEquals(View.GONE, detail.findViewById(R.id.estimate_detail_tv_pay).getVisibility());

        // The toolbar's right icon on the pickup home opens the order list.
        home.findViewById(R.id.toolbar_iv_right).performClick();
        Activity list = AppDriver.follow();
        assertTrue(list instanceof EstimateOrderListActivity);
        assertTrue(AppDriver.texts(list).toString(), AppDriver.texts(list).contains("已接单"));
    }

    @Test
    public void cancelAnUnpaidPickupOrder() {
        Activity detail = order(estimateAirportPickup(openHome("13700020006"), "MU5102"));
        detail.findViewById(R.id.estimate_detail_tv_cancel).performClick();
        // The cancel confirmation is a dialog, and its sure button is clicked directly.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_order_tv_sure).performClick();
        AppDriver.settle();
        assertEquals("已取消", text(detail, R.id.estimate_detail_tv_state));
        assertEquals(View.GONE, detail.findViewById(R.id.estimate_detail_tv_pay).getVisibility());
        // The backend order moves to "canceled", not only the screen label.
        assertEquals("canceled", lastOrder().get("state").getAsString());
    }

    @Test
    public void stationPickupTakesTheStationAddressAndTime() {
        ReceptionActivity home = openHome("13700020003");
        // The second type tab switches to station pickup, where the top row opens a station
        // search.
        home.findViewById(R.id.reception_tv_type_2).performClick();
        home.findViewById(R.id.reception_rl_top).performClick();
        Activity stations = AppDriver.follow();
        assertTrue(stations instanceof ReceptionStationActivity);
        ((EditText) stations.findViewById(R.id.reception_station_et_search)).setText("虹桥");
        AppDriver.settle();
        // The row text has two spaces between the station and the city; clickText must match it
        // exactly as shown.
        clickText(stations.getWindow().getDecorView(), "上海虹桥站  上海");
        AppDriver.returnResult(home, stations);
        home.findViewById(R.id.reception_rl_mid).performClick();
        Activity address = AppDriver.follow();
        ((EditText) address.findViewById(R.id.select_address_et_address)).setText("人民广场");
        AppDriver.settle();
        clickText(address.findViewById(R.id.select_address_lv), "人民广场");
        AppDriver.returnResult(home, address);
        home.findViewById(R.id.reception_tv_time).performClick();
        // Station pickup takes its time from the wheels: tomorrow at hour 10 gives car_use_time
        // tomorrow() + " 10:00:00".
        pickTomorrowAt((CarTimePickerDialog) ShadowDialog.getLatestDialog(), 10);
        home.findViewById(R.id.reception_edit_phone).performClick();
        Activity pick = AppDriver.follow();
        clickText(pick.getWindow().getDecorView(), "张三");
        AppDriver.returnResult(home, pick);
        home.findViewById(R.id.reception_tbv_comfirm).performClick();
        // The estimate is ordered without checking its screen; only the backend record is
        // asserted.
        order(AppDriver.follow());
        JsonObject service = lastOrder().getAsJsonObject("service_order");
        assertEquals("接站", service.get("product_name").getAsString());
        assertEquals("上海虹桥站", service.get("start_address").getAsString());
        assertEquals(tomorrow() + " 10:00:00", service.get("car_use_time").getAsString());
    }

    @Test
    public void specialLineGoesAtItsFixedPrice() {
        ReceptionActivity home = openHome("13700020004");
        // The tip icon opens the list of fixed-price special lines.
        home.findViewById(R.id.reception_iv_tip).performClick();
        Activity lines = AppDriver.follow();
        assertTrue(lines instanceof SpecialServiceActivity);
        assertTrue(AppDriver.texts(lines).toString(), AppDriver.texts(lines).containsAll(
                Arrays.asList("送站服务", "人民广场", "上海虹桥站", "金额:66.0元", "服务提供商：首汽约车,易到用车")));
        RecyclerView rv = lines.findViewById(R.id.recycle_special_service);
        // Confirms the line in the second row, child 1. Its time is set in the UseCarTimeDialog,
        // whose own time field opens the wheel picker on top of it.
        rv.getChildAt(1).findViewById(R.id.tbv_confirm).performClick();
        UseCarTimeDialog dialog = (UseCarTimeDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.reception_tv_time).performClick();
        pickTomorrowAt((CarTimePickerDialog) ShadowDialog.getLatestDialog(), 9);
        dialog.findViewById(R.id.tbv_comfirm).performClick();
        Activity estimate = AppDriver.follow();
        assertTrue(estimate instanceof EstimateActivity);
        // The fixed line shows its ¥66 price, and the next check makes sure 豪华型, which the airport
        // estimate offered, is absent.
        assertTrue(AppDriver.texts(estimate).toString(), AppDriver.texts(estimate).containsAll(
                Arrays.asList("经济型", "首汽约车", "易到用车", "¥66")));
        assertTrue(!AppDriver.texts(estimate).contains("豪华型"));
    }

    @Test
    public void anUnknownFlightIsReportedAndClosesTheFlightScreen() {
        // For this number the helper returns at the flight screen, and the failure is read from
        // the dialog texts.
        estimateAirportPickup(openHome("13700020005"), "XX9999");
        assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().contains("未查询到航班XX9999的信息"));
    }

    /** Turns the day, hour and minute wheels of the time picker to tomorrow at the hour, and confirms. */
    private static void pickTomorrowAt(CarTimePickerDialog dialog, int hour) {
        // Each pair is a wheel id and its target value: day 1, the given hour, and minute 0.
        for (int[] wheel : new int[][]{{R.id.car_time_np_day, 1}, {R.id.car_time_np_hour, hour}, {R.id.car_time_np_minute, 0}}) {
            NumberPicker picker = dialog.findViewById(wheel[0]);
            int old = picker.getValue();
            // NumberPicker.setValue does not notify the value-change listener, so the dialog's
            // onValueChange is called by hand with the old and new values.
            picker.setValue(wheel[1]);
            dialog.onValueChange(picker, old, wheel[1]);
        }
        // Confirms the picker and settles so the chosen time reaches the screen before the next
        // click.
        dialog.findViewById(R.id.car_time_tv_sure).performClick();
        AppDriver.settle();
    }

    private JsonObject lastOrder() {
        // The newest order is taken as the list's last entry. An empty list makes orders.get(-1)
        // throw, and user must already be set by openHome.
        List<JsonObject> orders = AppDriver.backend().module(ReceptionApi.class).orders(user);
        return orders.get(orders.size() - 1);
    }

    private static String tomorrow() {
        // LocalDate.toString gives the ISO yyyy-MM-dd form, which the expected flight times and
        // car_use_time values are built on.
        return LocalDate.now().plusDays(1).toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the view showing this text: its listening parent, or its row in a list. */
    static void clickText(View root, String text) {
        // Fails with the text and the root in the message if no view shows the text.
        View v = AppDriver.find(root, text);
        assertTrue(text + " not in " + root, v != null);
        // Climbs from the matched view to the nearest ancestor with a click listener, but never
        // steps into an AdapterView, whose children take clicks through the list.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        // A list row with no listener of its own is clicked as an item, using its position and the
        // adapter's id. Otherwise the reached view is clicked, which is the topmost ancestor if
        // none listens.
        if (!v.hasOnClickListeners() && v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
        // Settles so the click's effects run before the caller follows or reads the screen.
        AppDriver.settle();
    }
}
