/*
 * Robolectric tests search for flights, open a fare, book it, and then compare the totals on
 * screen with the orders the backend stored. Before each test, setUp derives a phone number from
 * the test's name, starts the app for that user through FlightDriver, and adds two adult
 * travellers, so tests share no orders. cabinsOfCa1502 searches one-way to "bei" three days ahead
 * and opens the third result. orderOfCa1502 continues from there to the first fare's order screen.
 * Round trips are set up on the booking screen's second tab with two dates, pick an outbound and a
 * return flight, and end in two stored orders.
 */
package com.elrevex.enterprisehouse100.flight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneBookActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewDoubleInfoActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewDoubleOrderActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewInfoActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewOrderActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.ShowRuleActivity;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import backend.FlightApi;

/** Choosing a cabin and booking one-way and round trips: travellers, insurance, contact, remark, and their checks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class FlightBookTest {

    /**
     * Supplies the running test's method name, so each test gets its own phone number and so its
     * own user.
     */
    @Rule
    public TestName test = new TestName();
    /**
     * Both fields are set again in setUp before every test.
     */
    private FlightApi flights;
    private JsonObject user;

    @Before
    public void setUp() {
        String cell = FlightDriver.cell(test.getMethodName());
        flights = FlightDriver.start(cell);
        user = AppDriver.backend().usersByCell.get(cell);
        // These ID numbers carry birth years 1980 and 1985, so both travellers count as adults.
        // The child travellers added later carry birth years from 2017 to 2019.
        FlightDriver.addTraveller(user, "张三", "310101198001011234");
        FlightDriver.addTraveller(user, "李四", "310101198502021236");
    }

    /** The fares of CA1502 (Shanghai-Beijing, three days on), opened from the search list. */
    private static Activity cabinsOfCa1502() {
        // Row 2 of the search results is CA1502, as the round-trip test's inline labels also show.
        ListView list = FlightDriver.searchOneWay("bei", 3).findViewById(R.id.plane_service_lv_service);
        FlightDriver.click(FlightDriver.row(list, 2));
        return AppDriver.follow();
    }

    /** The order screen of CA1502's discount economy fare. */
    private static PlaneNewOrderActivity orderOfCa1502() {
        ListView fares = cabinsOfCa1502().findViewById(R.id.list_view);
        // Row 0 of the first tab is the discounted economy fare, at 740.
        FlightDriver.click(FlightDriver.row(fares, 0).findViewById(R.id.comfirm_button));
        return (PlaneNewOrderActivity) AppDriver.follow();
    }

    @Test
    public void chooseACabinAndSeeItsBaggageAndRefundRules() {
        Activity detail = cabinsOfCa1502();
        ListView fares = detail.findViewById(R.id.list_view);
        List<List<String>> economy = FlightDriver.rows(fares);
        // The economy tab lists two fares: the discounted 6.0折 fare at 740 and another at 1240.
        // Tab 1 then lists two fares at 2480 and 3720.
        assertEquals(2, economy.size());
        assertTrue(economy.get(0).toString(), economy.get(0).containsAll(Arrays.asList("6.0折", "经济舱", "¥740")));
        assertTrue(economy.get(1).containsAll(Arrays.asList("经济舱", "¥1240")));
        ((TabLayout) detail.findViewById(R.id.tab_layout)).getTabAt(1).select();
        AppDriver.settle();
        List<List<String>> premium = FlightDriver.rows(fares);
        assertEquals(2, premium.size());
        assertTrue(premium.get(0).contains("¥2480"));
        assertTrue(premium.get(1).contains("¥3720"));

        ((TabLayout) detail.findViewById(R.id.tab_layout)).getTabAt(0).select();
        FlightDriver.click(FlightDriver.row(fares, 0).findViewById(R.id.refund_change));
        Activity rules = AppDriver.follow();
        assertTrue(rules instanceof ShowRuleActivity);
        // fees are 20% / 30% of the 740 fare to refund and 10% / 20% to change, before / after two hours to take-off
        List<String> texts = AppDriver.texts(rules);
        // 148 = 20% of 740, 222 = 30% and 74 = 10%. The baggage line names the carrier's free
        // allowance.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("148", "222", "74", "不得签转",
                "中国国际航空公司：每位成人免费托运行李20公斤，另可携带一件5公斤以内的手提行李")));
        // The later refund fee, 222, must appear before the earlier change fee, 74, so refund
        // rules are listed ahead of change rules.
        assertTrue(texts.indexOf("222") < texts.indexOf("74"));
    }

    @Test
    public void bookOneWayWithTravellersInsuranceContactAndRemark() {
        PlaneNewOrderActivity order = orderOfCa1502();
        FlightDriver.pickTravellers(order, R.id.select_passenger_layout, "张三", "李四");
        // The contact is chosen through the same traveller picker, and the screen shows the
        // traveller's stored mobile next to the name.
        FlightDriver.pickTravellers(order, R.id.contact_layout, "李四");
        assertEquals("李四 13912345678", FlightDriver.text(order, R.id.contact_text));
        Activity remark = FlightDriver.open(order, R.id.remark_layout);
        ((EditText) remark.findViewById(R.id.remark_et_use)).setText("出差");
        ((EditText) remark.findViewById(R.id.remark_et_memo)).setText("拜访客户");
        FlightDriver.click(remark, R.id.toolbar_tv_right);
        // Passing the remark screen's result back to the order screen fills in the use and the
        // memo; both are checked on the stored order below.
        AppDriver.returnResult(order, remark);
        // two adults at 740 + 70 taxes, and the air accident (30) and delay (20) cover offered first, for each
        assertEquals("¥1720", FlightDriver.text(order, R.id.amount_price));

        FlightDriver.click(order, R.id.comfirm);
        Activity info = AppDriver.follow();
        assertTrue(info instanceof PlaneNewInfoActivity);
        PlaneInfoBean booked = (PlaneInfoBean) info.getIntent().getSerializableExtra("orderData");
        JsonObject stored = flights.order(booked.no);
        assertEquals("1720", stored.get("amount").getAsString());
        // 100 = (30 + 20) × 2 travellers.
        assertEquals("100", stored.get("insurance_amount").getAsString());
        assertEquals("出差", stored.get("memo_category").getAsString());
        assertEquals("拜访客户", stored.get("memo").getAsString());
        JsonObject flight = stored.getAsJsonObject("service_order");
        assertEquals("CA1502", flight.get("flight_num").getAsString());
        assertEquals(FlightDriver.date(3).yyyy_MM_dd, flight.get("dept_date").getAsString());
        assertEquals("13912345678", flight.get("contact_mobile").getAsString());
        JsonArray passengers = flight.getAsJsonArray("flight_order_passengers");
        // Passengers are stored in the order they were picked, so 李四 comes second.
        assertEquals("310101198502021236", passengers.get(1).getAsJsonObject().get("card_no").getAsString());
        // The second insurance entry covers both passengers.
        assertEquals(2, flight.getAsJsonArray("flight_insurances").get(1).getAsJsonObject()
                .getAsJsonArray("flight_insurance_passengers").size());
        assertTrue(AppDriver.texts(info).containsAll(Arrays.asList("待支付", "上海-北京", "张三", booked.no)));
    }

    /** The seats left of the discount cabin, as its fare row tells them ("剩N张"). */
    private static int seatsLeft(Activity cabins) {
        // Scans the fare row's texts for one like "剩9张" and keeps only its digits, giving 9. If no
        // text matches, it throws AssertionError.
        for (String text : FlightDriver.rows((ListView) cabins.findViewById(R.id.list_view)).get(0)) {
            if (text.matches("剩\\d+张")) {
                return Integer.parseInt(text.replaceAll("\\D", ""));
            }
        }
        throw new AssertionError("no seats told");
    }

    @Test
    public void aBookingTakesItsSeatsFromTheCabin() {
        // The count is read on one fare screen and read again on a new one after booking, so the
        // second value comes from the backend.
        int before = seatsLeft(cabinsOfCa1502());
        PlaneNewOrderActivity order = orderOfCa1502();
        FlightDriver.pickTravellers(order, R.id.select_passenger_layout, "张三", "李四");
        FlightDriver.click(order, R.id.comfirm);
        assertTrue(AppDriver.follow() instanceof PlaneNewInfoActivity);
        // Two travellers on one order take two seats.
        assertEquals(before - 2, seatsLeft(cabinsOfCa1502()));
    }

    @Test
    public void passengerAndInsuranceChecksBeforeSubmitting() {
        // 章三 has the same pinyin as 张三, which sets off the same-pinyin check.
        FlightDriver.addTraveller(user, "章三", "310101199003031230");
        PlaneNewOrderActivity order = orderOfCa1502();
        // two names of the same pinyin may not travel on one order
        FlightDriver.pickTravellers(order, R.id.select_passenger_layout, "张三", "章三");
        FlightDriver.click(order, R.id.comfirm);
        assertTrue(AppDriver.dialogTexts().contains("您填写的订单中存在姓名拼音相同的乘客，不能再同一张订单中，请分为两笔订单提交"));
        FlightDriver.clickDialog("确定");
        // Deleting row 1 removes 章三 and leaves one adult: 740 + 70 + 30 + 20 = 860.
        FlightDriver.click(FlightDriver.item((RecyclerView) order.findViewById(R.id.ps_recycle), 1)
                .findViewById(R.id.train_take_iv_delete));
        assertEquals("¥860", FlightDriver.text(order, R.id.amount_price));

        // delay cover and the combined cover together are refused
        RecyclerView insurances = order.findViewById(R.id.insurance_recycle);
        // Item 2 is the combined cover. Ticking it adds 40 to the one traveller: 860 + 40 = 900.
        FlightDriver.click(FlightDriver.item(insurances, 2).findViewById(R.id.insurance_check));
        assertEquals("¥900", FlightDriver.text(order, R.id.amount_price));
        FlightDriver.click(order, R.id.comfirm);
        assertTrue(AppDriver.dialogTexts().contains("航班延误险和组合险无法同时购买"));
        FlightDriver.clickDialog("确定");

        // no cover at all is asked about first, and may be given up
        for (int i = 0; i < 3; i++) {
            // Each of the three boxes is toggled, which unticks all of them and leaves 740 + 70 =
            // 810.
            FlightDriver.click(FlightDriver.item(insurances, i).findViewById(R.id.insurance_check));
        }
        assertEquals("¥810", FlightDriver.text(order, R.id.amount_price));
        FlightDriver.click(order, R.id.comfirm);
        assertTrue(AppDriver.dialogTexts().contains("您还没有添加行程保险,为了您的安全,建议购买"));
        // While the dialog about missing cover is showing, no next screen has been started.
        assertNull(AppDriver.follow());
        FlightDriver.clickDialog("放弃保险");
        PlaneNewInfoActivity info = (PlaneNewInfoActivity) AppDriver.follow();
        JsonObject stored = flights.order(((PlaneInfoBean) info.getIntent().getSerializableExtra("orderData")).no);
        assertEquals("810", stored.get("amount").getAsString());
        // Giving up cover stores the order with no insurance entries and with the 810 fare alone.
        assertEquals(0, stored.getAsJsonObject("service_order").getAsJsonArray("flight_insurances").size());
    }

    @Test
    public void anAdultFareTakesNoChild() {
        // Birth year 2018, so a child, and the plain order screen accepts only adults.
        FlightDriver.addTraveller(user, "小明", "310101201805051234");
        PlaneNewOrderActivity order = orderOfCa1502();
        FlightDriver.pickTravellers(order, R.id.select_passenger_layout, "小明");
        assertTrue(AppDriver.dialogTexts().contains("只支持成年人购票"));
    }

    @Test
    public void childTicketsNeedAnAdultAndPayTheChildFare() {
        FlightDriver.addTraveller(user, "小明", "310101201805051234");
        FlightDriver.addTraveller(user, "小红", "310101201906061234");
        FlightDriver.addTraveller(user, "小刚", "310101201707071234");
        PlaneBookActivity book = FlightDriver.openBook();
        // Turning on child tickets on the booking screen allows children on the order screen; its
        // passenger prompt then shows the one-adult-to-two-children rule.
        FlightDriver.click(book, R.id.child_select_layout);
        FlightDriver.pickCity(book, R.id.plane_book_tv_togo, "bei");
        FlightDriver.click(book, R.id.plane_book_travel_single);
        FlightDriver.pickDates(book, FlightDriver.date(3));
        ListView list = FlightDriver.open(book, R.id.plane_book_tbv_search).findViewById(R.id.plane_service_lv_service);
        FlightDriver.click(FlightDriver.row(list, 2));
        ListView fares = AppDriver.follow().findViewById(R.id.list_view);
        FlightDriver.click(FlightDriver.row(fares, 0).findViewById(R.id.comfirm_button));
        PlaneNewOrderActivity order = (PlaneNewOrderActivity) AppDriver.follow();
        assertEquals("添加乘客(1名成人最多携2名儿童)", FlightDriver.text(order, R.id.select_passenger));

        // A child alone is refused when confirming.
        FlightDriver.pickTravellers(order, R.id.select_passenger_layout, "小明");
        FlightDriver.click(order, R.id.comfirm);
        assertEquals("儿童必须有成人陪伴", ShadowToast.getTextOfLatestToast());
        // the traveller list keeps the earlier pick: one adult and three children
        FlightDriver.pickTravellers(order, R.id.select_passenger_layout, "张三", "小红", "小刚");
        FlightDriver.click(order, R.id.comfirm);
        assertEquals("1名成人只能携2名儿童", ShadowToast.getTextOfLatestToast());
        // While a toast refuses the booking, no next screen is opened.
        assertNull(AppDriver.follow());

        // Picking 小刚 again unpicks him, leaving 张三 with 小明 and 小红.
        FlightDriver.pickTravellers(order, R.id.select_passenger_layout, "小刚");
        // an adult at 740 + 70, two children at the child fare 620 without taxes, and 50 of cover each
        assertEquals("¥2200", FlightDriver.text(order, R.id.amount_price));
        FlightDriver.click(order, R.id.comfirm);
        PlaneNewInfoActivity info = (PlaneNewInfoActivity) AppDriver.follow();
        JsonObject stored = flights.order(((PlaneInfoBean) info.getIntent().getSerializableExtra("orderData")).no);
        assertEquals("2200", stored.get("amount").getAsString());
        // The stored order counts the two children separately from the adult.
        assertEquals(2, stored.getAsJsonObject("service_order").get("child_size").getAsInt());
    }

    @Test
    public void bookARoundTrip() {
        PlaneBookActivity book = FlightDriver.openBook();
        FlightDriver.pickCity(book, R.id.plane_book_tv_togo, "bei");
        ((TabLayout) book.findViewById(R.id.tab_titel)).getTabAt(1).select();
        FlightDriver.click(book, R.id.plane_book_time_start);
        FlightDriver.pickDates(book, FlightDriver.date(3), FlightDriver.date(6));
        Activity list = FlightDriver.open(book, R.id.plane_book_tbv_search);
        ListView flightList = list.findViewById(R.id.plane_service_lv_service);
        FlightDriver.click(FlightDriver.row(flightList, 2));                     // CA1502 out
        FlightDriver.click(FlightDriver.row(flightList, 3));                     // CA1501 back
        ListView fares = AppDriver.follow().findViewById(R.id.list_view);
        // Round-trip fare rows are chosen with their "selected" control, not with the one-way
        // confirm button.
        FlightDriver.click(FlightDriver.row(fares, 0).findViewById(R.id.selected));
        Activity order = AppDriver.follow();
        assertTrue(order instanceof PlaneNewDoubleOrderActivity);
        FlightDriver.pickTravellers(order, R.id.select_passenger, "张三");
        // 740 + 810, taxes of both legs, and 50 of cover on each leg
        assertEquals("¥1790", FlightDriver.text(order, R.id.amount_price));

        FlightDriver.click(order, R.id.comfirm);
        Activity info = AppDriver.follow();
        assertTrue(info instanceof PlaneNewDoubleInfoActivity);
        PlaneInfoBean go = (PlaneInfoBean) info.getIntent().getSerializableExtra("goData");
        PlaneInfoBean back = (PlaneInfoBean) info.getIntent().getSerializableExtra("backData");
        assertEquals("860", flights.order(go.no).get("amount").getAsString());
        assertEquals("930", flights.order(back.no).get("amount").getAsString());
        // The return leg's order is marked 返程 and carries the return date.
        assertEquals("返程", flights.order(back.no).getAsJsonObject("service_order").get("order_type").getAsString());
        assertEquals(FlightDriver.date(6).yyyy_MM_dd, back.service_order.dept_date);
        // the flight coupon (30 off) is chosen for the pair
        assertTrue(AppDriver.texts(info).toString(), AppDriver.texts(info).containsAll(Arrays.asList("上海-北京", "北京-上海", "1760.0")));
    }

    @Test
    public void aRoundTripKeepsItsTravellerWhenThePickerReturnsNone() {
        PlaneBookActivity book = FlightDriver.openBook();
        FlightDriver.pickCity(book, R.id.plane_book_tv_togo, "bei");
        ((TabLayout) book.findViewById(R.id.tab_titel)).getTabAt(1).select();
        FlightDriver.click(book, R.id.plane_book_time_start);
        FlightDriver.pickDates(book, FlightDriver.date(3), FlightDriver.date(6));
        ListView flightList = FlightDriver.open(book, R.id.plane_book_tbv_search).findViewById(R.id.plane_service_lv_service);
        FlightDriver.click(FlightDriver.row(flightList, 2));
        FlightDriver.click(FlightDriver.row(flightList, 3));
        ListView fares = AppDriver.follow().findViewById(R.id.list_view);
        FlightDriver.click(FlightDriver.row(fares, 0).findViewById(R.id.selected));
        Activity order = AppDriver.follow();
        FlightDriver.pickTravellers(order, R.id.select_passenger, "张三");
        // tapping him again unpicks him, so the picker hands back no one
        FlightDriver.pickTravellers(order, R.id.select_passenger, "张三");
        // The total stays at 1790, so the traveller is still on the order after the picker
        // returned no one.
        assertEquals("¥1790", FlightDriver.text(order, R.id.amount_price));
    }
}
