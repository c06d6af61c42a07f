/*
 * Tests the order detail screen for hotel orders that are placed straight through
 * HotelDriver.order() rather than through the booking screens. Each test orders for the signed-in
 * CELL user, opens the detail, acts on it, then checks the backend's stored copy through
 * stored(no). The order() arguments are the cell, the hotel id, the room count, a rate choice,
 * check-in and check-out dates, and then a name and phone for each room. setUp sets the pay code
 * that typePayCode enters later. tearDown turns the approval-first switch off again, because one
 * test turns it on.
 */
package com.elrevex.enterprisehouse100.hotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.approval.activity.ApprovalCreateNewActivity;
import com.elrevex.enterprisehouse100.hotel.activity.HotelDetailActivity;
import com.elrevex.enterprisehouse100.hotel.activity.HotelOrderInfoActivity;
import com.elrevex.enterprisehouse100.unified.pay.ConfirmPassActivity;
import com.elrevex.enterprisehouse100.unified.pay.VouchersActivity;
import com.elrevex.enterprisehouse100.unified.reimburse.ReimBurseActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import backend.MineApi;

/** An order's detail: company pay, the travel standard's cash coupon, cancelling, reimbursing, more hotels. */
@RunWith(RobolectricTestRunner.class)
public class HotelOrderTest {

    /**
     * Both sign-in and order() use this cell, so every order belongs to the user who is signed in.
     */
    private static final String CELL = "13800007005";
    private JsonObject user;
    /**
     * Computed once per test instance; every stay here runs from this Monday to Tuesday, one
     * night.
     */
    private final LocalDate monday = HotelDriver.nextMonday();

    @Before
    public void setUp() {
        user = HotelDriver.start(CELL);
        // The same code "123456" is typed on ConfirmPassActivity and passed to HotelDriver.pay;
        // with any other value, payment would not go through.
        AppDriver.backend().module(MineApi.class).setPayCode(user, "123456");
    }

    @After
    public void tearDown() {
        // Undoes setApprovalFirst(true) from the approval test. It runs for every test, so the
        // flag is off whatever ran before.
        HotelDriver.hotels().setApprovalFirst("ORG001", false);
        HotelDriver.end();
    }

    /**
     * Reads the backend's record of the order, not what the screen shows, so state and amounts are
     * checked at the source.
     */
    private static JsonObject stored(String no) {
        return HotelDriver.hotels().order(no);
    }

    @Test
    public void companyPayWithThePasswordConfirmsTheOrder() {
        String no = HotelDriver.order(CELL, 101, 1, 1, monday, monday.plusDays(1), "王五", "13900003331").get("no").getAsString();
        HotelOrderInfoActivity info = HotelDriver.openOrder();
        // The screen's texts are the failure message, so a failing run shows what was displayed
        // instead of 待支付.
        assertTrue(AppDriver.texts(info).toString(), AppDriver.texts(info).contains("待支付"));
        Activity pay = HotelDriver.payByCompany(info);
        assertTrue(pay instanceof ConfirmPassActivity);
        HotelDriver.typePayCode(pay, "123456");
        assertTrue(pay.isFinishing());
        assertEquals("confirmed", stored(no).get("state").getAsString());
        assertEquals("pay_succeed", stored(no).get("pay_state").getAsString());
        // Hotel 101 costs 259 for the night, under the 500 standard, so the company is charged the
        // full price.
        assertEquals(259, stored(no).get("amount").getAsDouble(), 0);
        assertTrue(AppDriver.texts(HotelDriver.openOrder()).contains("等待入住"));
    }

    @Test
    public void overTheStandardACashCouponIsBoughtAndTheReimbursementScreenOpens() {
        String no = HotelDriver.order(CELL, 103, 1, 1, monday, monday.plusDays(1), "赵六", "13900003332").get("no").getAsString();
        HotelOrderInfoActivity info = HotelDriver.openOrder();
        HotelDriver.payByCompany(info);
        // 1088 a night against the 500 of Shanghai
        assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().containsAll(
                java.util.Arrays.asList("上海", "¥ 500", "¥ 588")));
        // Buying the cash coupon for the overage leads from the dialog to VouchersActivity.
        HotelDriver.click(ShadowDialog.getLatestDialog().findViewById(R.id.cash_coupon_rl_buy));
        Activity vouchers = AppDriver.follow();
        assertTrue(vouchers instanceof VouchersActivity);
        HotelDriver.click(vouchers, R.id.vouchers_tv_buy);
        // Returning from the vouchers screen brings the payment dialog back, and 继续支付 on it goes
        // on to the password.
        HotelDriver.back(info, vouchers);
        HotelDriver.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "继续支付");
        Activity pay = AppDriver.follow();
        assertTrue(pay instanceof ConfirmPassActivity);
        HotelDriver.typePayCode(pay, "123456");
        // the company pays the standard, less the hotel coupon (50) chosen at once
        assertEquals(450, stored(no).get("amount").getAsDouble(), 0);
        // The invoice covers the overage of 1088 − 500 = 588, which the cash coupon paid for,
        // while amount holds what the company paid.
        assertEquals(588, stored(no).get("invoice_amount").getAsDouble(), 0);

        info = HotelDriver.openOrder();
        // Once the order is paid, the bottom button reads 申请报销 and opens the reimbursement screen.
        assertEquals("申请报销", HotelDriver.text(info, R.id.btn_hotel_order_refound));
        HotelDriver.click(info, R.id.btn_hotel_order_refound);
        Activity reimburse = AppDriver.follow();
        assertTrue(reimburse instanceof ReimBurseActivity);
    }

    @Test
    public void cancellingBeforePaymentGivesTheRoomsBack() {
        // Two rooms, one night, with a name and phone for each room, take both rooms of hotel
        // 104's room type.
        String no = HotelDriver.order(CELL, 104, 2, 1, monday, monday.plusDays(1),
                "钱七", "13900003333", "孙八", "13900003334").get("no").getAsString();
        HotelOrderInfoActivity info = HotelDriver.openOrder();
        cancel(info);
        assertEquals("canceled", stored(no).get("state").getAsString());
        assertTrue(AppDriver.texts(info).toString(), AppDriver.texts(info).contains("订单取消"));
        // both rooms of the family room type are free again
        HotelDriver.order(CELL, 104, 2, 1, monday, monday.plusDays(1), "周九", "13900003335", "吴十", "13900003336");
    }

    /**
     * Checks that the toolbar's right view offers 取消订单, then opens it, picks the first reason and
     * commits.
     */
    private static void cancel(HotelOrderInfoActivity info) {
        assertEquals("取消订单", HotelDriver.text(info, com.shitaibo.enterprisehouse100.R.id.toolbar_tv_right));
        HotelDriver.click(info, com.shitaibo.enterprisehouse100.R.id.toolbar_tv_right);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView reasons = dialog.findViewById(R.id.hotel_cancel_lv_reason);
        // performItemClick with a freshly built row at position 0 fires the list's item listener,
        // as a tap would.
        reasons.performItemClick(reasons.getAdapter().getView(0, null, reasons), 0, 0);
        HotelDriver.click(dialog.findViewById(R.id.hotel_cancel_tv_commit));
    }

    @Test
    public void aPaidOrderIsRefundedWhenCancelledBeforeTheDeadlineButABreakfastRateCannotBeCancelled() {
        String free = HotelDriver.order(CELL, 102, 1, 1, monday, monday.plusDays(1), "郑一", "13900003337").get("no").getAsString();
        // Pays through the backend rather than the screen, so the detail opens on a paid order.
        HotelDriver.pay(CELL, free, "123456");
        HotelOrderInfoActivity info = HotelDriver.openOrder();
        cancel(info);
        assertEquals("canceled", stored(free).get("state").getAsString());
        // The first refund entry must already read 已退款 once the paid order is cancelled.
        assertEquals("已退款", stored(free).getAsJsonArray("refunds").get(0).getAsJsonObject().get("status_name").getAsString());
        assertTrue(AppDriver.texts(info).contains("再次预订"));

        // The same hotel with rate choice 2, the breakfast rate, gives an order that, once paid,
        // offers no cancel action.
        String fixed = HotelDriver.order(CELL, 102, 1, 2, monday, monday.plusDays(1), "郑一", "13900003337").get("no").getAsString();
        HotelDriver.pay(CELL, fixed, "123456");
        info = HotelDriver.openOrder();
        assertEquals(View.GONE, info.findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_tv_right).getVisibility());
    }

    @Test
    public void moreHotelsNearTheOrderedOneOpenTheirDetail() {
        String no = HotelDriver.order(CELL, 101, 1, 1, monday, monday.plusDays(1), "王五", "13900003338").get("no").getAsString();
        HotelOrderInfoActivity info = HotelDriver.openOrder();
        java.util.List<View> more = HotelDriver.rows(info.findViewById(R.id.hotel_detail_recycle_more));
        // The detail shows four other hotels, and the first is 全季酒店(上海南京东路店).
        assertEquals(4, more.size());
        assertEquals("全季酒店(上海南京东路店)", AppDriver.texts(more.get(0)).get(0));
        HotelDriver.click(more.get(0));
        Activity detail = AppDriver.follow();
        assertTrue(detail instanceof HotelDetailActivity);
        // Opening that entry passes its hotel id, 102, to the detail screen.
        assertEquals("102", ((HotelDetailActivity) detail).hotelId);
    }

    @Test
    public void whereHotelOrdersNeedAnApprovalCompanyPayAsksForOne() {
        // With the switch on for ORG001, company pay opens approval creation instead of the
        // password screen, passing the order type and number as extras.
        HotelDriver.hotels().setApprovalFirst("ORG001", true);
        String no = HotelDriver.order(CELL, 101, 1, 1, monday, monday.plusDays(1), "王五", "13900003339").get("no").getAsString();
        Activity next = HotelDriver.payByCompany(HotelDriver.openOrder());
        assertTrue(String.valueOf(next), next instanceof ApprovalCreateNewActivity);
        assertEquals("hotel_order", next.getIntent().getStringExtra("orderType"));
        assertEquals(no, next.getIntent().getStringExtra("orderNo"));
    }
}
