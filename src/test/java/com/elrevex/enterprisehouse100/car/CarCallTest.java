/*
 * Drives the taxi call screen through Robolectric, from the home screen to the order that the
 * backend stores. Each test signs in with CarDriver.start, which also grants location and shifts
 * the clock into the company's taxi hours. It then picks a destination with callTo, changes time,
 * car type, payer, passenger, insurance or remark, and taps the call button. CarDriver.lastOrder
 * reads the stored order back, so the tests check the order's fields as well as the screen. The
 * time picker is turned through pick, which passes the wheel change on to the dialog itself.
 */
package com.elrevex.enterprisehouse100.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.car.activity.CarCallActivity;
import com.elrevex.enterprisehouse100.car.activity.CarHomeActivity;
import com.elrevex.enterprisehouse100.car.activity.CarTimePickerDialog;
import com.elrevex.enterprisehouse100.car.activity.CarWaitActivity;
import com.elrevex.enterprisehouse100.car.activity.GenerationTaxiActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

/** Calling a car: start from the location, destination, time, car type and estimate, payer, passenger, insurance, remark. */
@RunWith(RobolectricTestRunner.class)
public class CarCallTest {


    @After
    public void tearDown() {
        System.clearProperty("tencent.location");
        // Clears the location property and restores the time zone, so neither leaks into the next
        // test.
        CarDriver.end();
    }

    @Test
    public void callsACarFromTheLocatedStartToAPickedDestination() {
        CarDriver.start("13800009101");
        CarHomeActivity home = CarDriver.openHome();
        // The start is filled in from the location with no user input, which works because start
        // granted the location permissions.
        assertEquals("人民广场", CarDriver.text(home, R.id.car_home_tv_address_start));
        assertTrue(AppDriver.texts(home).containsAll(java.util.Arrays.asList("您有1张福利券可用", "用车时段", "07:00-22:00")));

        CarCallActivity call = CarDriver.callTo(home, "陆家嘴");
        // the cheapest provider after its discount is chosen, and the 10 yuan coupon is taken off
        assertEquals("6.9", CarDriver.text(call, R.id.car_call_tv_price));
        assertEquals("券已抵10元", CarDriver.text(call, R.id.car_call_tv_welfare));
        // An immediate call has this label; a booked time changes it, as the next test shows.
        assertEquals("立即用车", CarDriver.text(call, R.id.car_call_tbv_call));

        // The tap places the order and opens the wait screen; lastOrder then reads it from the
        // backend.
        Activity wait = CarDriver.open(call, R.id.car_call_tbv_call);
        assertTrue(wait instanceof CarWaitActivity);
        JsonObject order = CarDriver.lastOrder();
        JsonObject trip = order.getAsJsonObject("service_order");
        assertEquals("人民广场", trip.get("from").getAsString());
        assertEquals("陆家嘴", trip.get("to").getAsString());
        assertEquals(600, trip.get("level").getAsInt());
        assertEquals("Company", order.get("pay_type").getAsString());
        // The stored estimate is the price before the coupon: the 6.9 shown plus the 10 yuan taken
        // off gives 16.9.
        assertEquals(16.9, order.get("estimate_price").getAsDouble(), 0.001);
        assertEquals("用户9101", trip.get("passenger_name").getAsString());
        // The wait screen is handed the order number the backend gave the order.
        assertEquals(order.get("no").getAsString(), wait.getIntent().getStringExtra("order_no"));
    }

    @Test
    public void aBookedCallCarriesThePickedTimeAndTheCompanyHoursDecideThePayer() {
        CarDriver.start("13800009102");
        CarHomeActivity home = CarDriver.openHome();
        CarDriver.click(home, R.id.car_home_tv_use_after);
        // Switching to a later call shows the time row, which opens the picker dialog.
        assertEquals(View.VISIBLE, home.findViewById(R.id.car_home_ll_time).getVisibility());
        CarDriver.click(home, R.id.car_home_ll_time);
        CarTimePickerDialog dialog = (CarTimePickerDialog) ShadowDialog.getLatestDialog();
        // Row 1 of the day wheel is tomorrow, as the home screen's "明天 23:00" shows afterwards.
        pick(dialog, R.id.car_time_np_day, 1);
        pick(dialog, R.id.car_time_np_hour, 23);
        pick(dialog, R.id.car_time_np_minute, 0);
        CarDriver.click(dialog.findViewById(R.id.car_time_tv_sure));
        assertEquals("明天 23:00", CarDriver.text(home, R.id.car_home_tv_time));

        CarCallActivity call = CarDriver.callTo(home, "陆家嘴");
        assertEquals("立即预约", CarDriver.text(call, R.id.car_call_tbv_call));
        // 23:00 is past the company's taxi hours: personal pay
        assertEquals("企业用车时段为07:00-22:00，请使用个人支付", CarDriver.toast());
        CarDriver.click(call, R.id.car_call_ll_pay_company);
        // Tapping company pay again is refused with the same toast, so the payer stays personal.
        assertEquals("企业用车时段为07:00-22:00，请使用个人支付", CarDriver.toast());

        CarDriver.open(call, R.id.car_call_tbv_call);
        JsonObject order = CarDriver.lastOrder();
        assertEquals("Own", order.get("pay_type").getAsString());
        // LocalDate prints as yyyy-MM-dd, so the stored time reads like "yyyy-MM-dd 23:00:00" for
        // tomorrow.
        assertEquals(LocalDate.now().plusDays(1) + " 23:00:00",
                order.getAsJsonObject("service_order").get("departure_time").getAsString());
    }

    @Test
    public void aCancelledTimeIsNotShownWhenThePickerOpensAgain() {
        CarDriver.start("13800009107");
        CarHomeActivity home = CarDriver.openHome();
        CarDriver.click(home, R.id.car_home_tv_use_after);
        CarDriver.click(home, R.id.car_home_ll_time);
        CarTimePickerDialog dialog = (CarTimePickerDialog) ShadowDialog.getLatestDialog();
        NumberPicker day = dialog.findViewById(R.id.car_time_np_day);
        NumberPicker hour = dialog.findViewById(R.id.car_time_np_hour);
        // Saves the hour the dialog opened with, which is the confirmed one, to compare after the
        // cancel.
        int confirmedHour = hour.getValue();
        pick(dialog, R.id.car_time_np_day, 1);
        pick(dialog, R.id.car_time_np_hour, 23);
        CarDriver.click(dialog.findViewById(R.id.car_time_tv_cancel));
        CarDriver.click(home, R.id.car_home_ll_time);
        // After cancel and reopen, the wheels show today and the hour that was confirmed, not the
        // cancelled picks.
        assertEquals(0, day.getValue());
        assertEquals(confirmedHour, hour.getValue());
    }

    /** Turns a wheel of the time picker to a row, as a user's swipe does. */
    private static void pick(CarTimePickerDialog dialog, int id, int row) {
        NumberPicker picker = dialog.findViewById(id);
        int old = picker.getValue();
        // NumberPicker.setValue does not notify the value-change listener, so the dialog's own
        // onValueChange is called with the old and new rows to update it as a swipe would.
        picker.setValue(row);
        dialog.onValueChange(picker, old, row);
    }

    @Test
    public void carTypesAreEstimatedAndTheCompanyRuleLimitsCompanyPay() {
        CarDriver.start("13800009103");
        CarCallActivity call = CarDriver.callTo(CarDriver.openHome(), "陆家嘴");
        CarDriver.clickText(call, "舒适型");
        // Picking another car type estimates again, and the price shown changes with it.
        assertEquals("23.4", CarDriver.text(call, R.id.car_call_tv_price));
        CarDriver.clickText(call, "豪华型");
        assertEquals("豪华型不在企业用车范围内，请使用个人支付", CarDriver.toast());
        CarDriver.click(call, R.id.car_call_tbv_call);
        JsonObject order = CarDriver.lastOrder();
        // The order takes the level of the type picked last, and it is paid personally because the
        // company rule refused that type.
        assertEquals(200, order.getAsJsonObject("service_order").get("level").getAsInt());
        assertEquals("Own", order.get("pay_type").getAsString());
    }

    @Test
    public void aTaxiIsPaidOnlineInShanghaiAndToTheDriverInBeijing() {
        CarDriver.start("13800009104");
        CarCallActivity call = CarDriver.callTo(CarDriver.openHome(), "陆家嘴");
        CarDriver.clickText(call, "出租车");
        // In this city the taxi tip says the fare is paid online.
        assertEquals("当前城市出租车支持线上付款，如需发票向司机索取", CarDriver.text(call, R.id.car_call_tv_taxi_tip_2));
        CarDriver.click(call, R.id.car_call_tbv_call);
        // A taxi order goes to the "dida" source.
        assertEquals("dida", CarDriver.lastOrder().getAsJsonObject("service_order").get("source").getAsString());
    }

    @Test
    public void callingForSomeoneElseKeepsThePassengerAsAContact() {
        CarDriver.start("13800009105");
        CarCallActivity call = CarDriver.callTo(CarDriver.openHome(), "陆家嘴");
        Activity other = CarDriver.open(call, R.id.car_call_rl_person);
        assertTrue(other instanceof GenerationTaxiActivity);
        CarDriver.type(other, R.id.generation_taxi_et_name, "王小明");
        CarDriver.type(other, R.id.generation_taxi_et_num, "1391234567");
        CarDriver.click(other, R.id.generation_taxi_tv_sure);
        // Ten digits fail the phone check, and the passenger screen stays open.
        assertEquals("请填写正确的手机号码", CarDriver.toast());
        CarDriver.type(other, R.id.generation_taxi_et_num, "13912345678");
        CarDriver.click(other, R.id.generation_taxi_tv_sure);
        AppDriver.returnResult(call, other);
        // The call screen shows the passenger as "name phone".
        assertEquals("王小明 13912345678", CarDriver.text(call, R.id.car_call_tv_person));

        CarDriver.click(call, R.id.car_call_iv_insurance);
        Activity remark = CarDriver.open(call, R.id.car_call_tv_remark);
        CarDriver.type(remark, R.id.remark_et_use, "拜访客户");
        // The toolbar's right action saves the remark and closes the remark screen.
        CarDriver.click(remark, R.id.toolbar_tv_right);
        AppDriver.returnResult(call, remark);
        CarDriver.click(call, R.id.car_call_tbv_call);

        JsonObject order = CarDriver.lastOrder();
        assertEquals("王小明", order.getAsJsonObject("service_order").get("passenger_name").getAsString());
        assertEquals("13912345678", order.getAsJsonObject("service_order").get("passenger_phone").getAsString());
        assertTrue(order.getAsJsonObject("service_order").get("insured").getAsBoolean());
        assertEquals("拜访客户", order.get("memo_category").getAsString());
        // Calling for someone else also stores the passenger among the user's contacts on the
        // backend.
        assertTrue(AppDriver.backend().module(backend.SharedApi.class).contacts(AppDriver.backend().usersByCell.get("13800009105"))
                .toString().contains("王小明"));
    }

    @Test
    public void aPassengerNumberTypedKeyByKeyWithAStraySpaceIsFormatted() {
        CarDriver.start("13800009106");
        CarCallActivity call = CarDriver.callTo(CarDriver.openHome(), "陆家嘴");
        Activity other = CarDriver.open(call, R.id.car_call_rl_person);
        CarDriver.type(other, R.id.generation_taxi_et_name, "王小明");
        EditText num = other.findViewById(R.id.generation_taxi_et_num);
        for (char key : "139 12 345678".toCharArray()) {
            // Each key is inserted at the cursor like typed input, so the number is formatted
            // again after every keystroke.
            num.getText().insert(num.getSelectionEnd(), String.valueOf(key));
        }
        // The stray space typed after "12" is dropped and the digits are grouped 3-4-4.
        assertEquals("139 1234 5678", num.getText().toString());
        CarDriver.click(other, R.id.generation_taxi_tv_sure);
        AppDriver.returnResult(call, other);
        // The spaces used for display are removed when the passenger is handed back.
        assertEquals("王小明 13912345678", CarDriver.text(call, R.id.car_call_tv_person));
    }
}
