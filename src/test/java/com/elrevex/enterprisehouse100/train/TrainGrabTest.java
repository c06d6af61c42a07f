/*
 * Drives the grab-ticket flow through the app's screens against the test backend and checks the
 * orders it leaves there. Each test signs in through TrainDriver.start in setUp, and tearDown
 * restores the default time zone. The trains field reads search results and stored orders straight
 * from the backend, so that screen text can be compared with them. The first test walks the
 * booking form from station to submitted order. The others create a grab order with
 * TrainDriver.grab and open its detail screen directly to pay it, cancel it or refresh it.
 */
package com.elrevex.enterprisehouse100.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.train.activity.TrainInsuranceActivity;
import com.elrevex.enterprisehouse100.train.activity.TrainRobBookActivityKT;
import com.elrevex.enterprisehouse100.train.activity.TrainRobDateActivityKT;
import com.elrevex.enterprisehouse100.train.activity.TrainRobDetailActivityKT;
import com.elrevex.enterprisehouse100.train.activity.TrainRobOrderActivityKT;
import com.elrevex.enterprisehouse100.train.activity.TrainRobSeatActivity;
import com.elrevex.enterprisehouse100.train.activity.TrainRobServerActivity;
import com.elrevex.enterprisehouse100.train.station.TrainStation;
import com.elrevex.enterprisehouse100.unified.personal.ContactListActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import backend.SharedApi;
import backend.TrainApi;

/** Grabbing tickets: days, trains, seats, passengers and insurance, then the grab order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class TrainGrabTest {

    /**
     * The user signed in by setUp; the backend modules need it to add a contact and to set the pay
     * code for this account.
     */
    private JsonObject user;
    /**
     * Backend train module, used to read the trains of a day and the stored grab orders apart from
     * what the screens show.
     */
    private TrainApi trains;

    @Before
    public void setUp() {
        // start signs out before signing in, so each test here begins from a fresh sign-in of this
        // one number.
        user = TrainDriver.start("13800008201");
        trains = TrainDriver.trains();
    }

    @After
    public void tearDown() {
        // Puts back the default time zone that start replaced, so the shifted zone does not carry
        // into later tests.
        TrainDriver.end();
    }

    @Test
    public void grabTicketsForTwoDaysTwoTrainsAndTwoSeats() {
        // The contact is added on the backend before the app opens, so the contact list reached
        // later from the order form already holds 钱七.
        AppDriver.backend().module(SharedApi.class).addContact(user, TrainBookTest.traveller("钱七", "310101199003071233"));
        Activity home = TrainDriver.openHome();
        home.findViewById(R.id.train_home_iv_rob_book).performClick();
        Activity book = AppDriver.follow();
        assertTrue(book instanceof TrainRobBookActivityKT);
        // The toolbar's right button shows the grab notes as a dialog.
        book.findViewById(R.id.toolbar_tv_right).performClick();
        assertTrue(AppDriver.dialogTexts().contains("抢票说明"));

        // The departure is never picked in this test; it comes from the granted location.
        assertEquals("上海", ((TextView) book.findViewById(R.id.train_rob_book_tv_from)).getText().toString());
        book.findViewById(R.id.train_rob_book_tv_togo).performClick();
        // answer feeds the station back as the result of the picker that the destination click
        // started, without ever showing that picker.
        TrainDriver.answer(book, new Intent().putExtra("TrainStation", new TrainStation("北京", "BJP")));

        // two days: the second is made the first choice
        book.findViewById(R.id.train_rob_book_rl_date).performClick();
        // The calendar is answered with days 5 and 6 from today; the book screen then opens a
        // screen that orders the picked days.
        TrainDriver.pickDates(book, TrainDriver.date(5), TrainDriver.date(6));
        Activity dates = AppDriver.follow();
        assertTrue(dates instanceof TrainRobDateActivityKT);
        // Row 1 is the second picked day; once sure is clicked, the date line lists it first,
        // joined to day 5 by a full-width comma.
        TrainDriver.row((ListView) dates.findViewById(R.id.train_rob_date_lv), 1).performClick();
        dates.findViewById(R.id.train_rob_date_tbv_sure).performClick();
        // returnResult hands the dates screen's result back to the book screen.
        AppDriver.returnResult(book, dates);
        String d5 = TrainDriver.date(5).MM_dd;
        String d6 = TrainDriver.date(6).MM_dd;
        assertEquals(d6 + "，" + d5, ((TextView) book.findViewById(R.id.train_rob_book_tv_date)).getText().toString());

        // two trains of the first-choice day; the later one is made the first choice
        book.findViewById(R.id.train_rob_book_ll_train).performClick();
        Activity server = AppDriver.follow();
        assertTrue(server instanceof TrainRobServerActivity);
        ListView list = server.findViewById(R.id.train_rob_service_lv_service);
        // The train list follows the first-choice day, so its size is checked against the backend
        // search for day 6, not day 5.
        JsonArray day6 = trains.search("上海", "北京", TrainDriver.day(6)).getAsJsonArray("trains");
        assertEquals(day6.size(), TrainDriver.count(list));
        TrainDriver.row(list, 0).findViewById(R.id.train_service_iv_choice).performClick();
        TrainDriver.row(list, 1).findViewById(R.id.train_service_iv_choice).performClick();
        String first = day6.get(0).getAsJsonObject().get("trainNo").getAsString();
        String second = day6.get(1).getAsJsonObject().get("trainNo").getAsString();
        // Both picks show in the order they were picked, separated by 、.
        assertEquals("已选 " + first + "、" + second,
                ((TextView) server.findViewById(R.id.train_rob_service_tv_choice)).getText().toString());
        // The first sure does not return. Row 1 is clicked again and a second sure follows, and
        // the order submitted later keeps the second train as its train_no.
        server.findViewById(R.id.train_rob_service_tbv_sure).performClick();
        TrainDriver.row(list, 1).findViewById(R.id.train_service_iv_choice).performClick();
        server.findViewById(R.id.train_rob_service_tbv_sure).performClick();
        AppDriver.returnResult(book, server);

        book.findViewById(R.id.train_rob_book_ll_seat).performClick();
        Activity seats = AppDriver.follow();
        assertTrue(seats instanceof TrainRobSeatActivity);
        ListView seatList = seats.findViewById(R.id.train_rob_seat_lv_service);
        // the seats of both trains, by price, no seat last
        assertEquals(Arrays.asList("二等座", "¥553.5"), AppDriver.texts(TrainDriver.row(seatList, 0)));
        // Row 0, the cheaper 二等座, is picked first, so the stored order lists secondseat first
        // among its grab seats.
        assertEquals(Arrays.asList("一等座", "¥883"), AppDriver.texts(TrainDriver.row(seatList, 1)));
        TrainDriver.row(seatList, 0).findViewById(R.id.train_rob_seat_iv_select).performClick();
        TrainDriver.row(seatList, 1).findViewById(R.id.train_rob_seat_iv_select).performClick();
        // Confirm is clicked twice before the result is returned to the book screen.
        seats.findViewById(R.id.train_rob_seat_tbv_confirm).performClick();
        seats.findViewById(R.id.train_rob_seat_tbv_confirm).performClick();
        AppDriver.returnResult(book, seats);

        book.findViewById(R.id.train_rob_book_tbv_rob).performClick();
        Activity order = AppDriver.follow();
        assertTrue(order instanceof TrainRobOrderActivityKT);
        // Adds an adult passenger from the contact list; clickText climbs from the name to its
        // nearest clickable parent.
        order.findViewById(R.id.train_rob_order_tv_add_adult).performClick();
        Activity contacts = AppDriver.follow();
        assertTrue(contacts instanceof ContactListActivity);
        TrainDriver.clickText(contacts.getWindow().getDecorView(), "钱七");
        contacts.findViewById(R.id.contact_list_tv_sure).performClick();
        AppDriver.returnResult(order, contacts);

        order.findViewById(R.id.train_rob_order_rl_insurance).performClick();
        Activity insurance = AppDriver.follow();
        assertTrue(insurance instanceof TrainInsuranceActivity);
        // Row 1 of the insurance list is the product whose name then shows on the order form.
        TrainDriver.row((ListView) insurance.findViewById(R.id.train_insurance_lv), 1).performClick();
        insurance.findViewById(R.id.toolbar_tv_right).performClick();
        AppDriver.returnResult(order, insurance);
        assertEquals("铁路出行综合险", ((TextView) order.findViewById(R.id.train_rob_order_tv_insurance)).getText().toString());

        order.findViewById(R.id.train_rob_order_tv_submit).performClick();
        // settle lets the submit request finish before the newly started screen is followed.
        AppDriver.settle();
        Activity detail = AppDriver.follow();
        assertTrue(detail instanceof TrainRobDetailActivityKT);
        assertEquals("待支付", ((TextView) detail.findViewById(R.id.train_rob_detail_tv_state)).getText().toString());
        // The number shown on the detail screen is used to fetch the same order from the backend.
        String no = ((TextView) detail.findViewById(R.id.train_rob_detail_tv_order_no)).getText().toString();
        JsonObject grab = trains.order(no);
        JsonObject service = grab.getAsJsonObject("service_order");
        assertEquals(second, service.get("train_no").getAsString());
        assertEquals(2, service.get("order_type").getAsInt());
        assertEquals("secondseat", service.getAsJsonArray("grab_seat_category").get(0).getAsJsonObject().get("name").getAsString());
        // the highest fare of the choices is paid first, with the grab fee
        assertEquals(883 + 30, grab.get("total_amount").getAsDouble(), 0.001);
    }

    /** A train of the day whose seat has (or has not) seats left; its number. */
    private String train(String day, String seat, boolean seatsLeft) {
        // Searches the backend directly for the day's trains and returns the number of the first
        // train whose seat class matches the wanted availability; trains without that seat class
        // are passed over.
        for (com.google.gson.JsonElement e : trains.search("上海", "北京", day).getAsJsonArray("trains")) {
            JsonObject s = e.getAsJsonObject().getAsJsonObject("tickets").getAsJsonObject(seat);
            if (s != null && (s.get("seats").getAsInt() > 0) == seatsLeft) {
                return e.getAsJsonObject().get("trainNo").getAsString();
            }
        }
        // null when no train of the day matches.
        return null;
    }

    private Activity openGrab(String no) {
        // Starts the grab detail straight from an intent carrying the order number, skipping the
        // home and the lists; settle lets its load finish before the test reads it.
        Activity detail = AppDriver.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                TrainRobDetailActivityKT.class).putExtra("order_no", no));
        AppDriver.settle();
        return detail;
    }

    @Test
    public void payAGrabOrderAndItsTicketIsIssuedOnceSeatsAreFound() {
        // The pay code is set to 123456 so that the six keypad presses below match it.
        AppDriver.backend().module(backend.MineApi.class).setPayCode(user, "123456");
        String day = TrainDriver.day(5);
        // A train with second-class seats left is picked, so the backend can issue the ticket as
        // soon as the order is paid.
        String trainNo = train(day, "secondseat", true);
        String no = TrainDriver.grab("上海", "北京", new String[]{day}, new String[]{trainNo}, new String[]{"secondseat"},
                "孙八", "310101199003071234").get("no").getAsString();
        Activity detail = openGrab(no);
        detail.findViewById(R.id.train_rob_detail_tbv_submit).performClick();
        AppDriver.settle();
        // The pay-type dialog's sure button opens the password screen.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.choice_pay_type_tv_sure).performClick();
        AppDriver.settle();
        Activity pay = AppDriver.follow();
        android.widget.GridView keys = pay.findViewById(R.id.confirm_pass_gv_keybord);
        for (int digit = 1; digit <= 6; digit++) {
            // Positions 0 to 5 are clicked, which the loop pairs with digits 1 to 6: digit 1
            // clicks position 0, and so on through digit 6 at position 5.
            keys.performItemClick(null, digit - 1, digit - 1);
        }
        AppDriver.settle();
        // Returning the pay screen's result to the detail screen makes the detail finish.
        AppDriver.returnResult(detail, pay);
        assertTrue(detail.isFinishing());
        JsonObject grab = trains.order(no);
        assertEquals("issued", grab.get("state").getAsString());
        JsonObject ticket = grab.getAsJsonObject("service_order").getAsJsonArray("tickets").get(0).getAsJsonObject();
        assertEquals("issued", ticket.get("state").getAsString());
        assertTrue(ticket.get("seat_no").getAsString().endsWith("号"));

        // the issued grab order opens as an order
        Activity again = openGrab(no);
        // An issued grab order does not stay on the grab detail: that screen finishes and starts
        // the order detail instead.
        assertTrue(again.isFinishing());
        Activity issued = AppDriver.follow();
        assertTrue(issued instanceof com.elrevex.enterprisehouse100.train.activity.TrainOrderDetailActivityKT);
        assertEquals("已出票", ((TextView) issued.findViewById(R.id.train_order_detail_tv_state)).getText().toString());
    }

    @Test
    public void cancelAGrabOrder() {
        String day = TrainDriver.day(5);
        String no = TrainDriver.grab("上海", "北京", new String[]{day}, new String[]{train(day, "secondseat", true)},
                new String[]{"secondseat"}, "周九", "310101199003071235").get("no").getAsString();
        Activity detail = openGrab(no);
        detail.findViewById(R.id.train_rob_detail_tv_delete).performClick();
        AppDriver.settle();
        // The cancel shows a toast and closes the detail; the backend state is then read to
        // confirm the change.
        assertEquals("取消订单成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
        assertEquals("canceled", trains.order(no).get("state").getAsString());
    }

    @Test
    public void everyPullRefreshesTheGrabOrder() {
        String day = TrainDriver.day(5);
        String no = TrainDriver.grab("上海", "北京", new String[]{day}, new String[]{train(day, "secondseat", true)},
                new String[]{"secondseat"}, "吴十", "310101199003071236").get("no").getAsString();
        Activity detail = openGrab(no);
        android.support.v4.widget.SwipeRefreshLayout pull = detail.findViewById(R.id.train_rob_detail_srl);
        // onRefresh is called on the activity itself, which implements the listener, rather than
        // through a swipe. Refreshing must be on right after the call and off once settle lets the
        // reload finish, and the second pass shows that a repeated pull is handled too.
        for (int time = 0; time < 2; time++) {
            ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) detail).onRefresh();
            assertTrue("pull " + time, pull.isRefreshing());
            AppDriver.settle();
            assertTrue(!pull.isRefreshing());
        }
    }
}
