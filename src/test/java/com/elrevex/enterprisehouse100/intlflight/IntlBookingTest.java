/*
 * Walks the international flight booking flow screen by screen, checking what each screen shows
 * and then the stored order. Each test searches Shanghai to Tokyo, opens a result's detail, books
 * a fare into the order form, answers the traveller picker and confirms. Clicks only record the
 * next screen, so each step calls IntlDriver.follow to start it, and pickers are answered with
 * result intents rather than run. setUp gives each test its own phone number from its method name,
 * so orders() lists only that test's orders and get(0) is the one it just made.
 */
package com.elrevex.enterprisehouse100.intlflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightAirDetailActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightDetailActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightDoubleDetailActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightDoubleInfoActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightDoubleInfoDetailActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightDoubleOrderActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightDoubleServiceActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightInfoActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightOrderActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightServiceActivity;
import com.elrevex.enterprisehouse100.unified.personal.ContactListActivity;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.IntlFlightApi;

/** Booking: a fare with its rules, passengers with names in pinyin, insurance, and the order it makes. */
@RunWith(RobolectricTestRunner.class)
public class IntlBookingTest {

    /**
     * Read in setUp to derive this test's phone number; JUnit needs a public rule field.
     */
    @Rule
    public final TestName test = new TestName();
    /**
     * This test's phone number, used for signing in and as the token of direct backend calls.
     */
    private String cell;
    private IntlFlightApi flights;
    /**
     * The backend's record of the signed-in user; traveller() adds contacts to it.
     */
    private JsonObject user;

    /**
     * The order matters: the cell is derived first, then signed in, then the same cell finds the
     * user record.
     */
    @Before
    public void setUp() {
        cell = IntlDriver.cell(test);
        flights = IntlDriver.start(cell);
        user = AppDriver.backend().usersByCell.get(cell);
    }

    /** Books the fare product of this name on a detail screen: its row's button. */
    private static Activity bookFare(Activity detail, String product) {
        // The product label and its book button must sit in the same row, because the button is
        // searched for only among the label parent's views.
        View tag = AppDriver.find(detail.getWindow().getDecorView(), product);
        IntlDriver.click(((View) tag.getParent()).findViewById(R.id.book));
        return IntlDriver.follow();
    }

    /** The one-way order form of the Shanghai-Tokyo connection via Seoul, standard fare. */
    private Activity orderForm() {
        // 12 days from today with -1 for the return, which makes the search one-way.
        FlightServiceActivity list = IntlDriver.results("上海", "东京", 12, -1);
        // The connection's code joins both flight numbers with a dot, as getFlightCode returns it.
        IntlDriver.clickResult((ListView) list.findViewById(R.id.flight_service_listview), "MU5041.KE705");
        Activity detail = IntlDriver.follow();
        assertTrue(detail instanceof FlightDetailActivity);
        return bookFare(detail, "标准票");
    }

    /**
     * Every text in the window's view tree, so assertions don't depend on which view shows a
     * value.
     */
    private static List<String> texts(Activity a) {
        return AppDriver.texts(a.getWindow().getDecorView());
    }

    private List<JsonObject> orders() {
        // Each test makes at most one order under its own cell, so one page of 20 always holds it.
        JsonArray list = IntlDriver.callList(cell, "api/v1/international_flight_orders?page=1&per_page=20");
        List<JsonObject> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            out.add(list.get(i).getAsJsonObject());
        }
        return out;
    }

    @Test
    public void oneWayFareWithRulesThenPassengerAndInsuranceMakeAnOrder() {
        // Pinyin names are given and the passport runs five years, so this traveller passes every
        // check.
        CommonContact zhang = IntlDriver.traveller(user, "张三", "ZHANG", "SAN", "1985-03-02", 5);
        FlightServiceActivity list = IntlDriver.results("上海", "东京", 12, -1);
        IntlDriver.clickResult((ListView) list.findViewById(R.id.flight_service_listview), "MU5041.KE705");
        Activity detail = IntlDriver.follow();
        // both fare products of the connection: fares less a fifth, taxes of Shanghai and Seoul
        List<String> fares = texts(detail);
        assertTrue(fares.toString(), fares.containsAll(java.util.Arrays.asList("¥1740", "含税费¥220", "特惠票", "¥2040", "标准票")));

        Activity order = bookFare(detail, "标准票");
        assertTrue(order instanceof FlightOrderActivity);
        // The fare shown already includes tax: ¥1820 fare plus ¥220 tax is ¥2040.
        assertEquals("¥2040", IntlDriver.text(order, R.id.ticket_fee));
        assertEquals("¥220", IntlDriver.text(order, R.id.tof_fee));
        IntlDriver.click(order, R.id.rule);
        assertTrue(AppDriver.dialogTexts().contains("起飞前可退票，收取票价30%的退票费；起飞后不可退票。"));
        IntlDriver.dialog().dismiss();

        IntlDriver.click(order, R.id.select_passenger);
        IntlDriver.pickTravellers(order, zhang);
        // The contact defaults to the first passenger, in the form surname, given name, two
        // spaces, mobile.
        assertEquals("ZHANG SAN  13912345678", IntlDriver.text(order, R.id.contact_text));
        // the first two insurances are chosen: 40 + 30 for each of the two flights
        assertEquals("¥2180", IntlDriver.text(order, R.id.total_price));
        IntlDriver.click(order, R.id.price_detail);
        // Traced: 1820 fare + 220 tax + 140.0 insurance = 2180, the total shown and stored.
        assertEquals("[价格明细, 机票价, +¥1820 x1, 税费, +¥220 x1, 保险, ¥140.0, 合计, ¥2180]",
                AppDriver.dialogTexts().toString());
        IntlDriver.dialog().dismiss();
        // detail_layout opens the legs screen, which lists both flights and the Seoul transfer.
        Activity legs = IntlDriver.open(order, R.id.detail_layout);
        assertTrue(legs instanceof FlightAirDetailActivity);
        assertTrue(texts(legs).toString(), texts(legs).containsAll(java.util.Arrays.asList("上海-东京", "东方航空MU5041", "中转", "首尔", "大韩航空KE705")));

        IntlDriver.click(order, R.id.comfirm_order);
        Activity info = IntlDriver.follow();
        assertTrue(info instanceof FlightInfoActivity);
        // The order screen's number must match the order the backend stored.
        JsonObject stored = orders().get(0);
        String no = stored.get("no").getAsString();
        assertEquals(no, IntlDriver.text(info, R.id.order_number));
        assertEquals("待支付", IntlDriver.text(info, R.id.order_status));
        // Amounts are stored as strings with two decimals.
        assertEquals("2180.00", stored.get("total_amount").getAsString());
        assertEquals("140.00", stored.get("insurance_amount").getAsString());
        JsonObject so = stored.getAsJsonObject("service_order");
        JsonObject passenger = so.getAsJsonArray("international_flight_passengers").get(0).getAsJsonObject();
        assertEquals("SAN", passenger.get("first_name").getAsString());
        assertEquals("ZHANG", passenger.get("lasts_name").getAsString());
        assertEquals("PP", passenger.get("cardType").getAsString());
        assertEquals("traveller@example.com", so.get("contact_email").getAsString());
        // One segment for each flight of the connection.
        assertEquals(2, so.getAsJsonArray("international_flight_segments").size());
        // The refund rule the order form showed in its dialog is stored with the order.
        assertEquals("起飞前可退票，收取票价30%的退票费；起飞后不可退票。", so.getAsJsonObject("rules").get("refund").getAsString());
    }

    @Test
    public void legsScreenShowsTheFlyingTimeInHoursAndMinutes() {
        // Tokyo's 16:15 is 15:15 in Shanghai, and 15:15 minus 08:10 is 7 hours 5 minutes, so the
        // zone difference is taken off the clock difference of 8 hours 5 minutes.
        Activity legs = IntlDriver.open(orderForm(), R.id.detail_layout);
        // Shanghai 08:10 to Tokyo 16:15 local time, an hour ahead
        assertEquals("7小时5分", IntlDriver.text(legs, R.id.go_fly_time));
    }

    @Test
    public void roundTripReturnThenFareMakeARoundTripOrder() {
        CommonContact zhang = IntlDriver.traveller(user, "张三", "ZHANG", "SAN", "1985-03-02", 5);
        // A return 16 days out makes the search round-trip, so picking an outbound row opens the
        // return list, not a detail screen.
        FlightServiceActivity list = IntlDriver.results("上海", "东京", 12, 16);
        IntlDriver.click(IntlDriver.row((ListView) list.findViewById(R.id.flight_service_listview), 0));
        Activity returns = IntlDriver.follow();
        assertTrue(returns instanceof FlightDoubleServiceActivity);
        // Row 1 picks the second return flight.
        IntlDriver.click(IntlDriver.row((ListView) returns.findViewById(R.id.double_service_list), 1));
        Activity detail = IntlDriver.follow();
        assertTrue(detail instanceof FlightDoubleDetailActivity);
        assertTrue(texts(detail).contains("东京-上海"));

        Activity order = bookFare(detail, "特惠票");
        assertTrue(order instanceof FlightDoubleOrderActivity);
        IntlDriver.click(order, R.id.select_passenger);
        IntlDriver.pickTravellers(order, zhang);
        IntlDriver.click(order, R.id.comfirm_order);
        Activity info = IntlDriver.follow();
        assertTrue(info instanceof FlightDoubleInfoActivity);
        assertTrue(texts(info).containsAll(java.util.Arrays.asList("上海 - 东京", "东京 - 上海", "待支付")));
        Activity legs = IntlDriver.open(info, R.id.detail_layout);
        assertTrue(legs instanceof FlightDoubleInfoDetailActivity);
        assertTrue(texts(legs).toString(), texts(legs).containsAll(java.util.Arrays.asList("上海-东京", "东京-上海")));

        JsonObject so = orders().get(0).getAsJsonObject("service_order");
        // The service order's type is "2" for this round trip.
        assertEquals("2", so.get("order_type").getAsString());
        JsonArray segments = so.getAsJsonArray("international_flight_segments");
        // Two segments each way. Voyage 1 is the outbound trip and voyage 2 the return, whose last
        // segment lands in Shanghai.
        assertEquals(4, segments.size());
        assertEquals("1", segments.get(0).getAsJsonObject().get("voyage_no").getAsString());
        assertEquals("2", segments.get(3).getAsJsonObject().get("voyage_no").getAsString());
        assertEquals("上海", segments.get(3).getAsJsonObject().get("dst_city_name").getAsString());
    }

    @Test
    public void passengerNamesGoInPinyinAndOtherNamesAreRefused() {
        // Chinese characters are stored where the pinyin surname and given name belong.
        CommonContact hanzi = IntlDriver.traveller(user, "张三", "张", "三", "1985-03-02", 5);
        // With no surname or given name given, the order form must derive the pinyin from the
        // Chinese name.
        CommonContact ouyang = IntlDriver.traveller(user, "欧阳娜娜", null, null, "1990-06-01", 5);
        CommonContact zhang = IntlDriver.traveller(user, "张三丰", null, null, "1970-10-10", 5);
        Activity order = orderForm();

        // names written in Chinese where pinyin belongs: the server refuses the order
        IntlDriver.click(order, R.id.select_passenger);
        // The peek leaves the request queued, so pickTravellers can still answer it.
        assertEquals(ContactListActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(order).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        IntlDriver.pickTravellers(order, hanzi);
        IntlDriver.click(order, R.id.comfirm_order);
        // The server's refusal is shown in a dialog and names the offending given name.
        assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().contains("乘机人及联系人姓名须为拼音或英文：三"));
        IntlDriver.dialog().dismiss();
        // A refused order is never stored.
        assertTrue(orders().isEmpty());

        // travellers with only a Chinese name get theirs in pinyin: two-character surnames for four-character names
        IntlDriver.click(order, R.id.select_passenger);
        // Only these two appear in the list afterwards, so a new picker answer replaces the
        // earlier pick.
        IntlDriver.pickTravellers(order, ouyang, zhang);
        ListView passengers = order.findViewById(R.id.passenger_list);
        assertEquals("OUYANG NANA", AppDriver.texts(IntlDriver.row(passengers, 0)).get(0));
        assertEquals("ZHANG SANFENG", AppDriver.texts(IntlDriver.row(passengers, 1)).get(0));
        IntlDriver.click(order, R.id.select_contact);
        // Picking the contact is answered just like the traveller picker, with the chosen contact
        // in a list.
        IntlDriver.answer(order, new android.content.Intent().putExtra("CommonContact",
                new java.util.ArrayList<>(java.util.Collections.singletonList(ouyang))));
        assertEquals("OUYANG NANA  13912345678", IntlDriver.text(order, R.id.contact_text));
        IntlDriver.click(order, R.id.comfirm_order);
        assertTrue(IntlDriver.follow() instanceof FlightInfoActivity);

        JsonObject so = orders().get(0).getAsJsonObject("service_order");
        JsonArray ps = so.getAsJsonArray("international_flight_passengers");
        // The server stores the given name as first_name and the surname as lasts_name, so joined
        // they read given name first, the reverse of the screen.
        assertEquals("NANA OUYANG", ps.get(0).getAsJsonObject().get("first_name").getAsString() + " "
                + ps.get(0).getAsJsonObject().get("lasts_name").getAsString());
        assertEquals("SANFENG ZHANG", ps.get(1).getAsJsonObject().get("first_name").getAsString() + " "
                + ps.get(1).getAsJsonObject().get("lasts_name").getAsString());
        assertEquals("OUYANG", so.get("contact_last_name").getAsString());
    }

    @Test
    public void onlyAdultsWithPassportsValidSixMonthsAfterTheTripMayFly() {
        // Born ten years ago, so refused as a minor even with a five-year passport.
        CommonContact child = IntlDriver.traveller(user, "王小明", "WANG", "XIAOMING", java.time.LocalDate.now().minusYears(10).toString(), 5);
        // The passport expires today, so it falls short of six months after the trip.
        CommonContact expiring = IntlDriver.traveller(user, "李四", "LI", "SI", "1980-01-01", 0);
        Activity order = orderForm();
        IntlDriver.click(order, R.id.select_passenger);
        IntlDriver.pickTravellers(order, child);
        assertTrue(AppDriver.dialogTexts().contains("只支持成年人购票"));
        // A refused traveller is never added to the passenger list.
        assertEquals(0, ((ListView) order.findViewById(R.id.passenger_list)).getAdapter().getCount());
        IntlDriver.dialog().dismiss();

        // Drains the screens asked for so far without starting any; the class name it returns is
        // not used.
        IntlDriver.nextScreen();
        IntlDriver.click(order, R.id.select_passenger);
        IntlDriver.pickTravellers(order, expiring);
        assertTrue(AppDriver.dialogTexts().contains("您的证件有效期至旅行结束日不足6个月,请更新证件后再预订机票"));
        assertEquals(0, ((ListView) order.findViewById(R.id.passenger_list)).getAdapter().getCount());
        // With no passengers, confirming asks for a passenger instead of placing an order.
        IntlDriver.click(order, R.id.comfirm_order);
        assertTrue(AppDriver.dialogTexts().contains("请选择乘机人"));
    }
}
