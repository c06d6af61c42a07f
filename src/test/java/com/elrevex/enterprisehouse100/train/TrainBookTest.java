/*
 * Books, pays, refunds, prices and changes second-class tickets from Shanghai to Beijing three
 * days ahead, checking both the screens and the test backend's train records. setUp gets the user
 * and the TrainApi module from TrainDriver and sets the pay code, and tearDown calls
 * TrainDriver.end. bookATicket walks every screen. The other tests build a paid order through
 * TrainDriver.book and TrainDriver.pay and open its detail screen directly by order number. Train
 * positions found in the backend search are reused as row positions in the app's train list, so
 * both must list trains in the same order.
 */
package com.elrevex.enterprisehouse100.train;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.train.activity.TrainDetailActivityKT;
import com.elrevex.enterprisehouse100.train.activity.TrainEndorseActivityKT;
import com.elrevex.enterprisehouse100.train.activity.TrainOrderListActivityKT;
import com.elrevex.enterprisehouse100.train.activity.TrainPayTipActivity;
import com.elrevex.enterprisehouse100.train.activity.TrainRefundActivity;
import com.elrevex.enterprisehouse100.train.activity.TrainServiceActivityKT;
import com.elrevex.enterprisehouse100.train.activity.TrainOrderActivityKT;
import com.elrevex.enterprisehouse100.train.activity.TrainOrderDetailActivityKT;
import com.elrevex.enterprisehouse100.unified.pay.ConfirmPassActivity;
import com.elrevex.enterprisehouse100.unified.personal.ContactListActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import backend.MineApi;
import backend.SharedApi;
import backend.TrainApi;

/** Booking a ticket, paying it, and what the order offers afterwards: refund, change. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class TrainBookTest {

    /**
     * The signed-in user from TrainDriver.start, passed to every backend call that needs an owner.
     */
    private JsonObject user;
    private TrainApi trains;

    @Before
    public void setUp() {
        user = TrainDriver.start("13800008101");
        trains = TrainDriver.trains();
        // The pay code "123456" is set so the payment screen's six keypad taps can complete.
        AppDriver.backend().module(MineApi.class).setPayCode(user, "123456");
    }

    @After
    public void tearDown() {
        TrainDriver.end();
    }

    /**
     * Builds a contact with the fixed mobile and a single idcard certificate, marked preselected,
     * carrying the given number.
     */
    static JsonObject traveller(String name, String idNo) {
        JsonObject c = new JsonObject();
        c.addProperty("name", name);
        c.addProperty("mobile", "13812345678");
        JsonArray certificates = new JsonArray();
        JsonObject cer = new JsonObject();
        cer.addProperty("kind", "idcard");
        cer.addProperty("no", idNo);
        cer.addProperty("preselected", true);
        certificates.add(cer);
        c.add("certificates", certificates);
        return c;
    }

    /** Position of the first train of the list whose second class has at least 10 seats left. */
    private int trainWithSeats(JsonArray list) {
        // The first match wins. A train without a secondseat entry is skipped, and a list with no
        // train of 10 or more seats fails the test.
        for (int i = 0; i < list.size(); i++) {
            JsonObject seat = list.get(i).getAsJsonObject().getAsJsonObject("tickets").getAsJsonObject("secondseat");
            if (seat != null && seat.get("seats").getAsInt() >= 10) {
                return i;
            }
        }
        throw new AssertionError("no train with seats");
    }

    @Test
    public void bookATicketThenPayItWithTheCompanyAccount() {
        AppDriver.backend().module(SharedApi.class).addContact(user, traveller("张三", "11010519491231002X"));
        JsonArray list = trains.search("上海", "北京", TrainDriver.day(3)).getAsJsonArray("trains");
        int position = trainWithSeats(list);
        JsonObject train = list.get(position).getAsJsonObject();
        // Seat count read before booking, so the test can later show that booking one ticket takes
        // exactly one seat.
        int seatsBefore = train.getAsJsonObject("tickets").getAsJsonObject("secondseat").get("seats").getAsInt();

        Activity service = TrainDriver.openList("上海", "北京", 3);
        // position indexes both the backend list and the rows of the screen's train list.
        TrainDriver.row((ListView) service.findViewById(R.id.train_service_lv), position).performClick();
        Activity detail = AppDriver.follow();
        assertTrue(detail instanceof TrainDetailActivityKT);
        ListView seats = detail.findViewById(R.id.train_detail_lv);
        // Index of the row showing "二等座". If several rows match, the last is kept; if none does,
        // -1 stays and the click below fails.
        int second = -1;
        for (int i = 0; i < seats.getAdapter().getCount(); i++) {
            if (AppDriver.texts(TrainDriver.row(seats, i)).contains("二等座")) {
                second = i;
            }
        }
        TrainDriver.row(seats, second).findViewById(R.id.train_detail_tbv_option).performClick();
        Activity order = AppDriver.follow();
        assertTrue(order instanceof TrainOrderActivityKT);
        assertEquals("二等座 ¥553.5", ((TextView) order.findViewById(R.id.train_order_tv_seat_name)).getText().toString());
        assertEquals("铁路出行意外险", ((TextView) order.findViewById(R.id.train_order_tv_insurance)).getText().toString());

        order.findViewById(R.id.train_order_tv_add_adult).performClick();
        Activity contacts = AppDriver.follow();
        assertTrue(contacts instanceof ContactListActivity);
        TrainDriver.clickText(contacts.getWindow().getDecorView(), "张三");
        contacts.findViewById(R.id.contact_list_tv_sure).performClick();
        AppDriver.returnResult(order, contacts);
        // With one adult added, the total is 553.5 for the seat plus 20 for insurance, 573.5.
        assertEquals("¥573.5", ((TextView) order.findViewById(R.id.train_order_tv_amount)).getText().toString());

        order.findViewById(R.id.train_order_tv_submit).performClick();
        AppDriver.settle();
        Activity orderDetail = AppDriver.follow();
        assertTrue(orderDetail instanceof TrainOrderDetailActivityKT);
        assertEquals("待支付", ((TextView) orderDetail.findViewById(R.id.train_order_detail_tv_state)).getText().toString());
        // the train coupon the user holds is taken at once
        assertEquals("火车票满减券 -¥20", ((TextView) orderDetail.findViewById(R.id.train_order_detail_tv_welfare)).getText().toString());
        // With the ¥20 coupon taken off, the amount due is 573.5 − 20 = 553.5.
        assertEquals("¥553.5", ((TextView) orderDetail.findViewById(R.id.train_order_detail_tv_amount)).getText().toString());
        String no = ((TextView) orderDetail.findViewById(R.id.train_order_detail_tv_order_no)).getText().toString();
        // The backend's second-class seat count for the same train must be one lower than before
        // booking.
        assertEquals(seatsBefore - 1, trains.search("上海", "北京", TrainDriver.day(3)).getAsJsonArray("trains")
                .get(position).getAsJsonObject().getAsJsonObject("tickets").getAsJsonObject("secondseat").get("seats").getAsInt());

        orderDetail.findViewById(R.id.train_order_detail_tbv_pay).performClick();
        AppDriver.settle();
        Dialog payTypes = ShadowDialog.getLatestDialog();
        // The pay type dialog is confirmed as it opens, without picking a type.
        payTypes.findViewById(R.id.choice_pay_type_tv_sure).performClick();
        AppDriver.settle();
        Activity pay = AppDriver.follow();
        assertTrue(pay instanceof ConfirmPassActivity);
        GridView keys = pay.findViewById(R.id.confirm_pass_gv_keybord);
        // Six taps on keypad positions 0 to 5, one for each digit of the six-digit pay code.
        for (int digit = 1; digit <= 6; digit++) {
            keys.performItemClick(null, digit - 1, digit - 1);
        }
        AppDriver.settle();
        AppDriver.returnResult(orderDetail, pay);
        assertEquals("已出票", ((TextView) orderDetail.findViewById(R.id.train_order_detail_tv_state)).getText().toString());
        JsonObject paid = trains.order(no);
        assertEquals("issued", paid.get("state").getAsString());
        // The stored amount is the 553.5 charged after the coupon, and the coupon's name is
        // recorded with it.
        assertEquals(553.5, paid.get("amount").getAsDouble(), 0.001);
        assertEquals("火车票满减券", paid.get("coupon_name").getAsString());
    }

    /** A paid order of one second-class ticket, three days ahead from Shanghai to Beijing. */
    private String issuedOrder(String name, String idNo) {
        JsonArray list = trains.search("上海", "北京", TrainDriver.day(3)).getAsJsonArray("trains");
        // Books the first train with at least ten second-class seats for the given passenger, then
        // pays it before returning the order number.
        String no = TrainDriver.book(list.get(trainWithSeats(list)).getAsJsonObject(), TrainDriver.day(3), "secondseat",
                name, idNo).get("no").getAsString();
        TrainDriver.pay(no);
        return no;
    }

    private static Activity openOrder(String no) {
        // Starts the order detail screen with only the "order_no" extra, skipping the order list,
        // and settles so its data loads.
        Activity detail = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), TrainOrderDetailActivityKT.class)
                .putExtra("order_no", no));
        AppDriver.settle();
        return detail;
    }

    @Test
    public void refundATicketOfAnIssuedOrder() {
        String no = issuedOrder("李四", "310101199003071230");
        Activity detail = openOrder(no);
        // Row 0 is the order's single ticket.
        TrainDriver.row((ListView) detail.findViewById(R.id.train_order_detail_lv_ticket), 0)
                .findViewById(R.id.train_order_detail_tbv_refund).performClick();
        Activity refund = AppDriver.follow();
        assertTrue(refund instanceof TrainRefundActivity);
        // three days before departure the railway keeps 5%, to half a yuan
        assertEquals("¥ 553.5", ((TextView) refund.findViewById(R.id.train_refund_tv_ticket_price)).getText().toString());
        // 5% of 553.5 is 27.675, kept as 27.5; the refund is 553.5 − 27.5 = 526.
        assertEquals("27.5", ((TextView) refund.findViewById(R.id.train_refund_tv_poundage_price)).getText().toString());
        assertEquals("¥ 526", ((TextView) refund.findViewById(R.id.train_refund_tv_refund_price)).getText().toString());

        refund.findViewById(R.id.train_refund_tbv_refund).performClick();
        Dialog reasons = ShadowDialog.getLatestDialog();
        ListView lv = reasons.findViewById(R.id.cancel_reason_lv);
        // Position 2 of the reason list is the reason the backend stores as "行程有变".
        lv.performItemClick(null, 2, 2);
        reasons.findViewById(R.id.cancel_reason_tv_confirm).performClick();
        AppDriver.settle();
        assertEquals("退票成功", ShadowToast.getTextOfLatestToast());
        // The detail screen is checked for "已退票" only after the refund screen's result has been
        // passed back.
        AppDriver.returnResult(detail, refund);
        assertEquals("已退票", ((TextView) detail.findViewById(R.id.train_order_detail_tv_state)).getText().toString());
        JsonObject ticket = trains.order(no).getAsJsonObject("service_order").getAsJsonArray("tickets").get(0).getAsJsonObject();
        assertEquals("refunded", ticket.get("state").getAsString());
        assertEquals("行程有变", ticket.get("refund_reason").getAsString());
    }

    @Test
    public void payTipShowsWhatTheOrderCharged() {
        Activity detail = openOrder(issuedOrder("王五", "310101199003071231"));
        // The amount row opens the price breakdown.
        detail.findViewById(R.id.train_order_detail_ll_amount).performClick();
        Activity tip = AppDriver.follow();
        assertTrue(tip instanceof TrainPayTipActivity);
        assertEquals("¥ 553.5", ((TextView) tip.findViewById(R.id.train_pay_tip_tv_ticket_price)).getText().toString());
        assertEquals("铁路出行意外险", ((TextView) tip.findViewById(R.id.train_pay_tip_tv_insurance_name)).getText().toString());
        assertEquals("¥ 20", ((TextView) tip.findViewById(R.id.train_pay_tip_tv_insurance_price)).getText().toString());
        // 553.5 for the ticket plus 20 for insurance gives 573.5, the total before the coupon.
        assertEquals("¥ 573.5", ((TextView) tip.findViewById(R.id.train_pay_tip_tv_total_price)).getText().toString());
    }

    @Test
    public void changeATicketToAnotherTrain() {
        String no = issuedOrder("赵六", "310101199003071232");
        String oldTrain = trains.order(no).getAsJsonObject("service_order").get("train_no").getAsString();
        Activity detail = openOrder(no);
        TrainDriver.row((ListView) detail.findViewById(R.id.train_order_detail_lv_ticket), 0)
                .findViewById(R.id.train_order_detail_tbv_endorse).performClick();
        Activity service = AppDriver.follow();
        assertTrue(service instanceof TrainServiceActivityKT);
        // Opened for a change, the train list shows the change-station control.
        assertEquals(View.VISIBLE, service.findViewById(R.id.train_service_tv_change_station).getVisibility());

        JsonArray list = trains.search("上海", "北京", TrainDriver.day(3)).getAsJsonArray("trains");
        int other = -1;
        // The loop runs from the end but keeps overwriting other, so it finishes on the lowest
        // index with 10 or more seats that is not the original train. If there is none, -1 makes
        // list.get fail.
        for (int i = list.size() - 1; i >= 0; i--) {
            JsonObject seat = list.get(i).getAsJsonObject().getAsJsonObject("tickets").getAsJsonObject("secondseat");
            if (seat != null && seat.get("seats").getAsInt() >= 10 && !oldTrain.equals(list.get(i).getAsJsonObject().get("trainNo").getAsString())) {
                other = i;
            }
        }
        String newTrain = list.get(other).getAsJsonObject().get("trainNo").getAsString();
        TrainDriver.row((ListView) service.findViewById(R.id.train_service_lv), other).performClick();
        Activity trainDetail = AppDriver.follow();
        ListView seats = trainDetail.findViewById(R.id.train_detail_lv);
        for (int i = 0; i < seats.getAdapter().getCount(); i++) {
            View row = TrainDriver.row(seats, i);
            if (AppDriver.texts(row).contains("二等座")) {
                // In change mode, the seat button of the second-class row reads "改签".
                assertEquals("改签", ((TextView) row.findViewById(R.id.train_detail_tbv_option)).getText().toString());
                row.findViewById(R.id.train_detail_tbv_option).performClick();
            }
        }
        Activity endorse = AppDriver.follow();
        assertTrue(endorse instanceof TrainEndorseActivityKT);
        endorse.findViewById(R.id.train_endorse_tbv_submit).performClick();
        AppDriver.settle();
        // Clicks the "我知道了" button of the confirmation dialog, after which the order list opens
        // and the change screen is finishing.
        TrainDriver.clickInDialog("我知道了");
        Activity orders = AppDriver.follow();
        assertTrue(orders instanceof TrainOrderListActivityKT);
        assertTrue(endorse.isFinishing());

        ListView rows = orders.findViewById(R.id.base_order_lv);
        // newest first: the change order, then the changed one (orders of earlier tests come after)
        List<String> changed = AppDriver.texts(TrainDriver.row(rows, 0));
        assertTrue(changed.toString(), changed.containsAll(Arrays.asList("待支付", newTrain, "改")));
        // Row 1 is the original order on the old train.
        assertTrue(AppDriver.texts(TrainDriver.row(rows, 1)).contains(oldTrain));
        JsonObject oldTicket = trains.order(no).getAsJsonObject("service_order").getAsJsonArray("tickets").get(0).getAsJsonObject();
        // The original ticket stays "rescheduling" while the new change order awaits payment.
        assertEquals("rescheduling", oldTicket.get("state").getAsString());
    }
}
