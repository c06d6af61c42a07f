/*
 * Follows a car trip from the call through waiting and the ride under Robolectric, checking the
 * screens against the order the backend holds, read through CarDriver.lastOrder. Each test signs
 * in with its own cell number and reaches the call screen with a destination keyword. Pressing the
 * call button leads to the wait screen, which hands over to the trip screen once a driver is
 * found. The driver's and route's map objects are read from fields of the trip screen through
 * CarDriver.field, and each test ends its session in tearDown.
 */
package com.elrevex.enterprisehouse100.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.MyWebActivityKT;
import com.elrevex.enterprisehouse100.car.activity.CarCallActivity;
import com.elrevex.enterprisehouse100.car.activity.CarHomeActivity;
import com.elrevex.enterprisehouse100.car.activity.CarOrderDetailActivityKT;
import com.elrevex.enterprisehouse100.car.activity.CarProcessActivity;
import com.elrevex.enterprisehouse100.car.activity.CarSafeActivity;
import com.elrevex.enterprisehouse100.car.activity.CarSafeCallActivity;
import com.elrevex.enterprisehouse100.car.activity.CarSafeContactActivity;
import com.elrevex.enterprisehouse100.car.activity.CarWaitActivity;
import com.elrevex.enterprisehouse100.unified.personal.ContactListActivity;
import com.google.gson.JsonObject;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.SharedApi;

/** Waiting for the driver and following the trip: the driver on the map, cancelling, sharing, safety. */
@RunWith(RobolectricTestRunner.class)
public class CarTripTest {

    @After
    public void tearDown() {
        CarDriver.end();
    }

    @Test
    public void theDriverIsFollowedOnTheMapUntilTheTripEnds() {
        CarDriver.start("13800009301");
        CarCallActivity call = CarDriver.callTo(CarDriver.openHome(), "陆家嘴");
        Activity wait = CarDriver.open(call, R.id.car_call_tbv_call);
        assertTrue(wait instanceof CarWaitActivity);
        // the next poll finds a driver: the trip screen takes over
        assertTrue(wait.isFinishing());
        // follow takes the trip screen that the wait screen started; it must show the driver's
        // name and plate from the backend's service order.
        CarProcessActivity process = (CarProcessActivity) AppDriver.follow();
        JsonObject trip = CarDriver.lastOrder().getAsJsonObject("service_order");
        assertEquals("司机已到达", CarDriver.text(process, R.id.toolbar_tv_title));
        assertTrue(AppDriver.texts(process).containsAll(java.util.Arrays.asList(trip.get("driver_name").getAsString(),
                trip.get("driver_card").getAsString())));
        // Cancelling is offered while the driver waits at the start.
        assertEquals(View.VISIBLE, process.findViewById(R.id.car_process_tv_cancle).getVisibility());
        // the driver at the start point, the route to it
        LatLng start = new LatLng(trip.get("flat").getAsDouble(), trip.get("flng").getAsDouble());
        // Only latitudes are compared, within 1e-5: both the car marker and the location marker
        // must sit at the trip's start point, flat/flng.
        assertEquals(start.latitude, ((Marker) CarDriver.field(process, "carMarker")).getPosition().latitude, 1e-5);
        assertEquals(start.latitude, ((Marker) CarDriver.field(process, "locationMarker")).getPosition().latitude, 1e-5);

        // One later(10) step moves the trip into progress, so the title changes and the cancel
        // button is hidden.
        CarDriver.later(10);
        assertEquals("行程中", CarDriver.text(process, R.id.toolbar_tv_title));
        assertEquals(View.GONE, process.findViewById(R.id.car_process_tv_cancle).getVisibility());
        // The route runs from the driver's position dlat to the destination tlat, both read from
        // the order again after the step; only the first and last points are checked.
        List<LatLng> route = ((Polyline) CarDriver.field(process, "routeLine")).getPoints();
        trip = CarDriver.lastOrder().getAsJsonObject("service_order");
        assertEquals(trip.get("dlat").getAsDouble(), route.get(0).latitude, 1e-5);
        assertEquals(trip.get("tlat").getAsDouble(), route.get(route.size() - 1).latitude, 1e-5);

        // A second step ends the trip: the trip screen closes and starts the order detail waiting
        // for payment.
        CarDriver.later(10);
        assertTrue(process.isFinishing());
        Activity detail = AppDriver.follow();
        assertTrue(detail instanceof CarOrderDetailActivityKT);
        assertEquals("待支付", CarDriver.text(detail, R.id.car_order_detail_tv_state));
    }

    @Test
    public void cancellingBeforeTheDriverArrivesIsFree() {
        CarDriver.start("13800009302");
        CarCallActivity call = CarDriver.callTo(CarDriver.openHome(), "陆家嘴");
        // The wait screen is taken before any driver arrives, so cancelling it costs nothing.
        Activity wait = CarDriver.waitScreen(call);
        assertTrue(wait instanceof CarWaitActivity);
        CarDriver.click(wait, R.id.car_wait_tv_cancel);
        // The dialog's texts come in order as title, question, left button and right button, and
        // the right button is the one that confirms.
        assertEquals("[取消用车, 正在为您呼叫车辆，确定取消吗？, 再等等, 确定取消]", AppDriver.dialogTexts().toString());
        CarDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_manager_tv_right));
        assertEquals("取消订单成功", CarDriver.toast());
        JsonObject order = CarDriver.lastOrder();
        assertEquals("cancel", order.get("state").getAsString());
        // Nothing is charged for this cancel.
        assertEquals(0, order.get("amount").getAsDouble(), 0);
        // After cancelling, the home screen is started.
        assertTrue(AppDriver.follow() instanceof CarHomeActivity);
    }

    @Test
    public void cancellingOnceTheDriverHasArrivedCostsTheFeeAfterAsking() {
        CarDriver.start("13800009303");
        CarCallActivity call = CarDriver.callTo(CarDriver.openHome(), "陆家嘴");
        CarDriver.open(call, R.id.car_call_tbv_call);
        CarProcessActivity process = (CarProcessActivity) AppDriver.follow();
        // Cancelling from the trip screen asks twice. The first dialog's left button leads to a
        // second dialog naming the fee, and only that dialog's left button cancels.
        CarDriver.click(process, R.id.car_process_tv_cancle);
        CarDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_manager_tv_left));
        // the economy level's fee is told first; nothing is cancelled yet
        assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().contains("5"));
        assertEquals("arrived", CarDriver.lastOrder().get("state").getAsString());
        CarDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_manager_tv_left));
        JsonObject order = CarDriver.lastOrder();
        assertEquals("cancel", order.get("state").getAsString());
        // The fee of 5 named in the dialog is charged as the order's amount.
        assertEquals(5, order.get("amount").getAsDouble(), 0);
        assertTrue(AppDriver.follow() instanceof CarHomeActivity);
    }

    @Test
    public void aDidiTripIsSharedAndHasDidisSafetyPages() throws Exception {
        CarDriver.start("13800009304");
        CarCallActivity call = CarDriver.callTo(CarDriver.openHome(), "陆家嘴");
        // Choosing this provider on the call screen makes the trip screen show a share button,
        // which the next test finds hidden for the default provider.
        CarDriver.clickText(call, "滴滴");
        CarDriver.open(call, R.id.car_call_tbv_call);
        CarProcessActivity process = (CarProcessActivity) AppDriver.follow();
        assertEquals(View.VISIBLE, process.findViewById(R.id.car_process_tv_share).getVisibility());
        CarDriver.click(process, R.id.car_process_tv_share);
        // The share dialog's copy button puts text on the clipboard. CarDriver.page is given that
        // text, and the result must show the route and the driver's state.
        CarDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.copy));
        ClipboardManager clipboard = (ClipboardManager) process.getSystemService(Context.CLIPBOARD_SERVICE);
        String page = CarDriver.page(clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(page, page.contains("人民广场 → 陆家嘴") && page.contains("司机已到达"));

        // For this provider the safety button opens a web screen with the safety centre title, and
        // the page behind its url is checked the same way.
        CarDriver.click(process, R.id.car_process_tv_safe);
        Activity web = AppDriver.follow();
        assertTrue(web instanceof MyWebActivityKT);
        assertEquals("安全中心", web.getIntent().getStringExtra("title"));
        assertTrue(CarDriver.page(web.getIntent().getStringExtra("url")).contains("<h3>安全中心</h3>"));
    }

    @Test
    public void otherProvidersOpenTheAppsSafetyCentreAndEmergencyHelp() {
        CarDriver.start("13800009305");
        CarCallActivity call = CarDriver.callTo(CarDriver.openHome(), "陆家嘴");
        CarDriver.open(call, R.id.car_call_tbv_call);
        CarProcessActivity process = (CarProcessActivity) AppDriver.follow();
        // For the default provider the share button is gone, and the safety button opens the app's
        // own safety screen.
        assertEquals(View.GONE, process.findViewById(R.id.car_process_tv_share).getVisibility());
        assertTrue(CarDriver.open(process, R.id.car_process_tv_safe) instanceof CarSafeActivity);
        // The police button opens emergency help, which must show the route and a car text that
        // starts with the driver's plate.
        Activity help = CarDriver.open(process, R.id.car_process_tv_police);
        assertTrue(help instanceof CarSafeCallActivity);
        JsonObject trip = CarDriver.lastOrder().getAsJsonObject("service_order");
        assertEquals("人民广场 - 陆家嘴", CarDriver.text(help, R.id.car_safe_call_tv_trip));
        assertTrue(CarDriver.text(help, R.id.car_safe_call_tv_car).startsWith(trip.get("driver_card").getAsString()));
        // The SMS button starts an ACTION_SENDTO intent, taken from the application's started
        // activities, and its body must carry the order number.
        CarDriver.click(help, R.id.car_safe_call_tv_sms);
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getStringExtra("sms_body").contains(CarDriver.lastOrder().get("no").getAsString()));
    }

    @Test
    public void emergencyContactsArePickedFromTheTravellersInTheSafetyCentre() {
        JsonObject user = CarDriver.start("13800009306");
        // The traveller is added to the user's contacts in the backend before the trip, so the
        // contact picker can list it.
        JsonObject traveller = new JsonObject();
        traveller.addProperty("name", "李娜");
        traveller.addProperty("mobile", "13912340000");
        AppDriver.backend().module(SharedApi.class).addContact(user, traveller);
        CarCallActivity call = CarDriver.callTo(CarDriver.openHome(), "陆家嘴");
        CarDriver.open(call, R.id.car_call_tbv_call);
        // follow takes the trip screen, and its safety button opens the safety screen.
        Activity safe = CarDriver.open(AppDriver.follow(), R.id.car_process_tv_safe);
        Activity contacts = CarDriver.open(safe, R.id.car_safe_rl_contact);
        assertTrue(contacts instanceof CarSafeContactActivity);
        // The contacts screen starts with no emergency contact.
        assertTrue(AppDriver.texts(contacts).contains("暂无紧急联系人"));

        Activity picker = CarDriver.open(contacts, R.id.toolbar_iv_right);
        assertTrue(picker instanceof ContactListActivity);
        CarDriver.clickText(picker, "李娜");
        CarDriver.click(picker, R.id.contact_list_tv_sure);
        // The picker's result is passed to the contacts screen, which then saves the contact and
        // lists it in a single row.
        AppDriver.returnResult(contacts, picker);
        assertEquals("操作成功", CarDriver.toast());
        List<View> rows = CarDriver.rows((ListView) contacts.findViewById(R.id.car_safe_lv_list));
        assertEquals(1, rows.size());
        assertTrue(AppDriver.texts(rows.get(0)).containsAll(java.util.Arrays.asList("李娜", "13912340000")));
        // The backend stores the picked contact with category emergency, as the first of the
        // user's contacts.
        assertEquals("emergency", AppDriver.backend().module(SharedApi.class).contacts(user).get(0).get("category").getAsString());
    }
}
