/*
 * Books rooms through the real screens and checks the result both on screen and in the backend's
 * hotel module. Each test opens a hotel's detail for a chosen stay, books one room rate, picks
 * guests from the contacts made in setUp, and submits. The backend's order list is then read for
 * the newest order. The tests cover a priced booking with an arrival time, the rule of one guest
 * per room with weekend pricing, and the refusal of a second booking for the same guest and night.
 */
package com.elrevex.enterprisehouse100.hotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.hotel.activity.HotelDetailActivity;
import com.elrevex.enterprisehouse100.hotel.activity.HotelOrderActivity;
import com.elrevex.enterprisehouse100.hotel.activity.HotelOrderInfoActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.List;

import backend.SharedApi;

/** Booking a room: guests from the traveller picker, arrival time, rooms and the total, duplicate bookings. */
@RunWith(RobolectricTestRunner.class)
public class HotelBookingTest {

    private JsonObject user;

    @Before
    public void setUp() {
        // start signs the user in and shifts the default time zone, and tearDown puts it back
        // through end.
        user = HotelDriver.start("13800007004");
        SharedApi shared = AppDriver.backend().module(SharedApi.class);
        // Contacts are made only when the user has none, so a user who already has contacts keeps
        // them and no name is added twice.
        if (!shared.contacts(user).isEmpty()) {
            return;
        }
        for (String[] guest : new String[][]{{"张三", "13900001111"}, {"李四", "13900002222"}}) {
            JsonObject contact = new JsonObject();
            contact.addProperty("name", guest[0]);
            contact.addProperty("mobile", guest[1]);
            shared.addContact(user, contact);
        }
    }

    @After
    public void tearDown() {
        HotelDriver.end();
    }

    /**
     * Takes the last entry of the backend's order list as the order just made; on an empty list
     * get(-1) throws.
     */
    private static JsonObject lastOrder() {
        List<JsonObject> orders = HotelDriver.hotels().orders();
        return orders.get(orders.size() - 1);
    }

    @Test
    public void bookingARoomCreatesTheOrderForTheGuestAndArrivalTime() {
        LocalDate monday = HotelDriver.nextMonday();
        HotelDetailActivity detail = HotelDriver.openDetail(monday, monday.plusDays(2));
        HotelOrderActivity booking = HotelDriver.book(detail, 0, 0);
        // Two weekday nights at the plain rate of 259 (the weekend 309 less 50) give 518. The
        // assert message is the shown text, so a failure prints it.
        assertTrue(HotelDriver.text(booking, R.id.hotel_order_tv_pay), HotelDriver.text(booking, R.id.hotel_order_tv_pay).contains("518.0"));

        HotelDriver.pickGuests(booking, "张三");
        assertEquals("张三", HotelDriver.text(booking, R.id.tv_hotel_order_tenant));
        HotelDriver.click(booking, R.id.hotel_order_rl_arrive);
        // The arrival times are offered in the latest dialog, so the click searches that dialog's
        // view tree for the text.
        HotelDriver.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "20:00");
        assertEquals("20:00", HotelDriver.text(booking, R.id.hotel_order_tv_arrive_time));

        HotelDriver.click(booking, R.id.hotel_order_tv_submit);
        Activity info = AppDriver.follow();
        assertTrue(info instanceof HotelOrderInfoActivity);
        JsonObject order = lastOrder();
        JsonObject service = order.getAsJsonObject("service_order");
        assertEquals("wait_pay", order.get("state").getAsString());
        assertEquals(518, order.get("total_amount").getAsDouble(), 0);
        assertEquals("20:00", service.get("latest_arrival_time").getAsString());
        assertEquals("张三", service.getAsJsonArray("customers").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(order.get("no").getAsString(), HotelDriver.text(info, R.id.hotel_order_info_tv_order_no));
        assertTrue(AppDriver.texts(info).toString(), AppDriver.texts(info).contains("待支付"));
    }

    @Test
    public void eachRoomNeedsAGuestAndIsChargedForEveryNight() {
        LocalDate friday = HotelDriver.nextFriday();
        HotelDetailActivity detail = HotelDriver.openDetail(friday, friday.plusDays(2));
        HotelOrderActivity booking = HotelDriver.book(detail, 0, 0);
        // Adds a second room, so the order now needs a second guest.
        HotelDriver.click(booking, com.shitaibo.enterprisehouse100.R.id.tv_add);
        // two rooms, two weekend nights at 309
        assertTrue(HotelDriver.text(booking, R.id.hotel_order_tv_pay), HotelDriver.text(booking, R.id.hotel_order_tv_pay).contains("1236.0"));
        HotelDriver.pickGuests(booking, "张三");
        // Submitting one guest for two rooms must not reach the backend, so the order count stays
        // the same.
        int before = HotelDriver.hotels().orders().size();
        HotelDriver.click(booking, R.id.hotel_order_tv_submit);
        assertEquals(before, HotelDriver.hotels().orders().size());

        // Once the second contact is picked as well, the same submit creates the order.
        HotelDriver.pickGuests(booking, "李四");
        HotelDriver.click(booking, R.id.hotel_order_tv_submit);
        assertEquals(before + 1, HotelDriver.hotels().orders().size());
        assertEquals(1236, lastOrder().get("total_amount").getAsDouble(), 0);
        assertEquals(2, lastOrder().getAsJsonObject("service_order").get("room_nums").getAsInt());
    }

    @Test
    public void aGuestCannotBeBookedTwiceForTheSameNight() {
        // The stay is one night from the Monday after next. Room index 1 is the second room type,
        // and rate index 0 is its first rate.
        LocalDate monday = HotelDriver.nextMonday().plusDays(7);
        for (int i = 0; i < 2; i++) {
            HotelDetailActivity detail = HotelDriver.openDetail(monday, monday.plusDays(1));
            HotelOrderActivity booking = HotelDriver.book(detail, 1, 0);
            HotelDriver.pickGuests(booking, "李四");
            HotelDriver.click(booking, R.id.hotel_order_tv_submit);
        }
        // The second pass books the same guest for the same night. The refusal dialog says there
        // is already a hotel order on the chosen dates.
        assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().toString().contains("在所选日期已有酒店订单"));
    }
}
