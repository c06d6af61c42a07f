/*
 * Drives the international flight order screens under Robolectric against the in-process backend,
 * checking both what the screens show and what the backend stores. Each test gets a phone number
 * from its own name, starts the app for that user, and books orders through IntlDriver instead of
 * the booking screens. It then opens the order-info screen and clicks through dialogs and
 * follow-on screens. Tests that leave the screen use IntlDriver.returnResult to hand the child
 * screen's result back to the order screen. The backend order JSON (state, service_order,
 * international_flight_passengers) is read back so that screen text and stored state agree.
 */
package com.elrevex.enterprisehouse100.intlflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.approval.activity.ApprovalCreateNewActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightInfoActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightRefundActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightRefundInfoActivity;
import com.elrevex.enterprisehouse100.flight.labour.IntlFlightOrderListActivity;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.elrevex.enterprisehouse100.reception.activity.ReceptionActivity;
import com.elrevex.enterprisehouse100.unified.pay.ConfirmPassActivity;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareActivity;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareBean;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import backend.IntlFlightApi;
import backend.MineApi;

/** The order screen: price breakdown, pay, coupons, cancel, pickup once tickets are issued, refunds; the order list. */
@RunWith(RobolectricTestRunner.class)
public class IntlOrderTest {

    /**
     * Supplies the running test's name, which IntlDriver.cell turns into a phone number, so each
     * test books under its own user.
     */
    @Rule
    public final TestName test = new TestName();
    private String cell;
    private IntlFlightApi flights;
    private JsonObject user;
    private CommonContact li;

    @Before
    public void setUp() {
        // The order of these steps matters: start needs the cell, the user is looked up by the
        // cell once start has run, and the traveller is saved on that user.
        cell = IntlDriver.cell(test);
        flights = IntlDriver.start(cell);
        user = AppDriver.backend().usersByCell.get(cell);
        // The single passenger used by most tests; it is printed as "SI LI" and "LI SI" on the
        // list and refund screens.
        li = IntlDriver.traveller(user, "李四", "LI", "SI", "1980-01-01", 5);
    }

    /** A one-way economy order on the direct flight MU523 (fare 1800, tax 90), with accident insurance. */
    private String order(CommonContact... travellers) {
        // Fare index 0 and the single insurance give the one-passenger total of 1930 (1800 + 90 +
        // 40) that the coupon and list tests expect.
        return IntlDriver.book(cell, "上海", "东京", 9, -1, "economy", "MU523", 0,
                new String[]{"INTL_ACCIDENT"}, travellers).get("no").getAsString();
    }

    /** Pays on the order screen with company pay, typing the password on the keypad; the password screen. */
    private static Activity payWithCompany(Activity info, String password) {
        // Clicking confirm opens a pay-type dialog, and its sure button leads to the password
        // screen that follow() picks up.
        IntlDriver.click(info, R.id.comfirm);
        IntlDriver.click(IntlDriver.dialog().findViewById(R.id.choice_pay_type_tv_sure));
        Activity pass = IntlDriver.follow();
        assertTrue(pass instanceof ConfirmPassActivity);
        GridView keys = pass.findViewById(R.id.confirm_pass_gv_keybord);
        for (char digit : password.toCharArray()) {
            // Maps a digit to its keypad cell: '1'..'9' become cells 0..8 and '0' becomes cell 10.
            // For example, "123456" clicks cells 0 to 5, and "0" clicks cell 10.
            int position = digit == '0' ? 10 : digit - '1';
            keys.performItemClick(IntlDriver.row(keys, position), position, position);
        }
        // The keypad submits on its own once the digits are in, so the pending work must run
        // before the result is handed back to the order screen.
        IntlDriver.settle();
        IntlDriver.returnResult(info, pass);
        return pass;
    }

    @Test
    public void priceBreakdownSplitsFareTaxAndInsurancePerPassenger() {
        CommonContact wang = IntlDriver.traveller(user, "王五", "WANG", "WU", "1982-02-02", 5);
        // Two passengers and two insurances, so each per-passenger figure differs from its total.
        String no = IntlDriver.book(cell, "上海", "东京", 9, -1, "economy", "MU523", 0,
                new String[]{"INTL_ACCIDENT", "INTL_MEDICAL:INTL_MEDICAL_B"}, li, wang).get("no").getAsString();
        Activity info = IntlDriver.orderInfo(no, FlightInfoActivity.class);
        // (1800 fare + 90 tax) x 2, accident insurance 40 x 2, medical 120 x 2 for the whole trip
        assertEquals("¥1890", IntlDriver.text(info, R.id.ticket_fee));
        assertEquals("¥90", IntlDriver.text(info, R.id.tax_fee));
        // 3780 for two tickets, plus 80 accident and 240 medical, gives 4100.
        assertEquals("¥4100", IntlDriver.text(info, R.id.total_price));
        assertEquals("境外航空意外险、境外旅行医疗险-尊享版", IntlDriver.text(info, R.id.insurance_text));
        IntlDriver.click(info, R.id.price_detail);
        assertEquals("[价格明细, 机票价, +¥1800 x2, 税费, +¥90 x2, 保险, +¥320, 合计, ¥4100]", AppDriver.dialogTexts().toString());
        // The backend keeps the tax summed over passengers: 90 x 2 = 180.00.
        assertEquals("180.00", flights.order(no).getAsJsonObject("service_order").get("total_tax").getAsString());
    }

    @Test
    public void companyPayIssuesTheTicketsThenPickupIsOffered() {
        String no = order(li);
        // The pay password has to be set on the backend before the keypad entry can match it.
        IntlDriver.setPayCode(cell, "123456");
        Activity info = IntlDriver.orderInfo(no, FlightInfoActivity.class);
        assertEquals("待支付", IntlDriver.text(info, R.id.order_status));
        // Pickup stays hidden until tickets are issued.
        assertEquals(View.GONE, info.findViewById(R.id.jiesongji_layout).getVisibility());
        Activity pass = payWithCompany(info, "123456");
        // The password screen closes itself once payment goes through.
        assertTrue(pass.isFinishing());
        // paid: the tickets are issued, and the app goes on to the order list
        JsonObject stored = flights.order(no);
        assertEquals("已出票", stored.get("state").getAsString());
        JsonObject ticket = stored.getAsJsonObject("service_order").getAsJsonArray("international_flight_passengers")
                .get(0).getAsJsonObject();
        assertEquals("SUCCESS", ticket.get("order_status").getAsString());
        assertTrue(info.isFinishing());
        assertEquals(IntlFlightOrderListActivity.class.getName(), IntlDriver.nextScreen());

        // Reopening the order shows its issued state, so pay and cancel disappear and the pickup
        // entry appears.
        info = IntlDriver.orderInfo(no, FlightInfoActivity.class);
        assertEquals("已出票", IntlDriver.text(info, R.id.order_status));
        assertEquals(View.GONE, info.findViewById(R.id.comfirm).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.order_cancel).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.jiesongji_layout).getVisibility());
        assertTrue(IntlDriver.open(info, R.id.jiesongji_button) instanceof ReceptionActivity);
    }

    @Test
    public void wrongPayPasswordLeavesTheOrderUnpaid() {
        String no = order(li);
        IntlDriver.setPayCode(cell, "123456");
        Activity info = IntlDriver.orderInfo(no, FlightInfoActivity.class);
        // A different password is typed, so payment must fail with a dialog and the stored state
        // must stay unpaid.
        payWithCompany(info, "654321");
        assertTrue(AppDriver.dialogTexts().contains("支付密码错误"));
        assertEquals("待支付", flights.order(no).get("state").getAsString());
    }

    @Test
    public void businessCabinNeedsAnApprovalBeforePaying() {
        // Business cabin on the same flight is over the user's policy, so choosing pay raises the
        // over-limit dialog instead of the password screen.
        String no = IntlDriver.book(cell, "上海", "东京", 9, -1, "business", "MU523", 0, new String[0], li)
                .get("no").getAsString();
        Activity info = IntlDriver.orderInfo(no, FlightInfoActivity.class);
        IntlDriver.click(info, R.id.comfirm);
        IntlDriver.click(IntlDriver.dialog().findViewById(R.id.choice_pay_type_tv_sure));
        assertTrue(AppDriver.dialogTexts().contains("当前订单超出您的国际机票权限"));
        IntlDriver.click(IntlDriver.dialog().findViewById(R.id.dialog_manager_tv_right));
        Activity approval = IntlDriver.follow();
        assertTrue(approval instanceof ApprovalCreateNewActivity);
        // The approval screen receives the order number and order type, so it can link the new
        // approval to this order.
        assertEquals(no, approval.getIntent().getStringExtra("orderNo"));
        assertEquals("international_flight_order", approval.getIntent().getStringExtra("orderType"));
    }

    @Test
    public void couponIsTakenOffTheTotalUntilNoneIsChosen() {
        // A coupon worth 100 off orders of at least 1000, limited to international flight orders,
        // valid from today for 30 days and unused.
        JsonObject coupon = new JsonObject();
        coupon.addProperty("id", 990001);
        coupon.addProperty("no", "W990001");
        coupon.addProperty("name", "国际机票立减券");
        coupon.addProperty("price", 100);
        coupon.addProperty("full_cut_price", 1000);
        coupon.add("rule_type", new com.google.gson.JsonParser().parse("[\"InternationalFlightOrder\"]"));
        coupon.addProperty("rule_type_name", "国际机票");
        coupon.addProperty("mark", "");
        coupon.addProperty("allow_pay_type", 2);
        coupon.addProperty("effectived_at", LocalDate.now().toString());
        coupon.addProperty("expiried_at", LocalDate.now().plusDays(30).toString());
        coupon.addProperty("status", "unused");
        // The coupon is put straight into the user's backend list before the order screen asks for
        // usable coupons.
        AppDriver.backend().module(MineApi.class).coupons(user).add(coupon);

        String no = order(li);
        Activity info = IntlDriver.orderInfo(no, FlightInfoActivity.class);
        // the coupons the order can take; the first is chosen
        assertEquals("国际机票立减券", IntlDriver.text(info, R.id.welfare_name));
        // 1930 minus the 100 coupon gives 1830, because 1930 reaches the 1000 threshold.
        assertEquals("¥1830", IntlDriver.text(info, R.id.total_price));
        IntlDriver.click(info, R.id.welfare_layout);
        // The coupon screen is only peeked, not run, and it must be asked for this order's number.
        Intent asked = org.robolectric.Shadows.shadowOf(info).peekNextStartedActivityForResult().intent;
        assertEquals(WelfareActivity.class.getName(), asked.getComponent().getClassName());
        assertEquals(no, asked.getStringExtra("order_id"));
        // Returning a null coupon means none was chosen: the label goes back to the count of
        // usable coupons and the full 1930 returns.
        IntlDriver.answer(info, new Intent().putExtra("WelfareBean", (java.io.Serializable) null));
        assertEquals("有 1 张可用福利券", IntlDriver.text(info, R.id.welfare_name));
        assertEquals("¥1930", IntlDriver.text(info, R.id.total_price));
    }

    @Test
    public void choosingTheSameCouponAgainTakesItOffOnce() {
        JsonObject coupon = new com.google.gson.JsonParser().parse("{id:990002,no:'W990002',name:'国际机票立减券',price:100,full_cut_price:1000,"
                + "rule_type:['InternationalFlightOrder'],rule_type_name:'国际机票',mark:'',allow_pay_type:2,status:'unused'}").getAsJsonObject();
        coupon.addProperty("effectived_at", LocalDate.now().toString());
        coupon.addProperty("expiried_at", LocalDate.now().plusDays(30).toString());
        AppDriver.backend().module(MineApi.class).coupons(user).add(coupon);
        Activity info = IntlDriver.orderInfo(order(li), FlightInfoActivity.class);
        assertEquals("¥1830", IntlDriver.text(info, R.id.total_price));
        IntlDriver.click(info, R.id.welfare_layout);
        // The same coupon, rebuilt as the app's bean from its JSON, is chosen again; the total
        // must stay 1830, not fall to 1730.
        IntlDriver.answer(info, new Intent().putExtra("WelfareBean", JsonUtils.fromJson(coupon.toString(), WelfareBean.class)));
        assertEquals("¥1830", IntlDriver.text(info, R.id.total_price));
    }

    @Test
    public void cancelledOrderCanNoLongerBePaid() {
        String no = order(li);
        Activity info = IntlDriver.orderInfo(no, FlightInfoActivity.class);
        // Cancelling takes two dialogs: a confirmation, then a notice that is closed with its left
        // button.
        IntlDriver.click(info, R.id.order_cancel);
        assertTrue(AppDriver.dialogTexts().contains("确认取消订单吗"));
        IntlDriver.click(IntlDriver.dialog().findViewById(R.id.dialog_manager_tv_right));
        assertTrue(AppDriver.dialogTexts().contains("订单已取消"));
        IntlDriver.click(IntlDriver.dialog().findViewById(R.id.dialog_manager_tv_left));
        // Once cancelled, the screen drops pay and cancel, and the backend stores the same state.
        assertEquals("已取消", IntlDriver.text(info, R.id.order_status));
        assertEquals(View.GONE, info.findViewById(R.id.comfirm).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.order_cancel).getVisibility());
        assertEquals("已取消", flights.order(no).get("state").getAsString());
    }

    /** A one-way order of the standard fare on MU523 (2160 fare, tax 90), paid with company pay. */
    private String paidOrder() {
        // Fare index 1 is the dearer fare, so refunds are quoted on 2160 + 90 = 2250.
        String no = IntlDriver.book(cell, "上海", "东京", 9, -1, "economy", "MU523", 1, new String[0], li)
                .get("no").getAsString();
        IntlDriver.setPayCode(cell, "123456");
        // Pays through the payment API directly, with the code just set, so that refund tests
        // begin with issued tickets.
        IntlDriver.call(cell, "POST", "api/v1/payments/mix_plane?no=" + no + "&pay_type=Company&pay_code=123456", null);
        return no;
    }

    /** A field of the order's first ticket as the backend keeps it. */
    private String ticket(String no, String field) {
        // Reads the backend's own record of the first passenger's ticket, not what the screen
        // shows.
        return flights.order(no).getAsJsonObject("service_order").getAsJsonArray("international_flight_passengers")
                .get(0).getAsJsonObject().get(field).getAsString();
    }

    private static List<String> ticketRow(Activity info) {
        // The texts of the first passenger row; its last text is the row's action label ("退票",
        // "取消退票", "查看详情").
        return AppDriver.texts(IntlDriver.row((ListView) info.findViewById(R.id.passenger_list), 0));
    }

    @Test
    public void myOrdersAreListedFromTheFlightHomeNewestFirst() {
        // The paid order is booked first and an unpaid one after it, so newest-first puts the
        // unpaid order at the top.
        String older = paidOrder();
        order(li);
        Activity home = IntlDriver.openFromGrid(IntlDriver.main(), "国际机票");
        Activity list = IntlDriver.open(home, R.id.plane_book_iv_order);
        assertTrue(list instanceof IntlFlightOrderListActivity);
        ListView rows = list.findViewById(R.id.base_order_lv);
        // Only real order rows are counted: headers and footers are taken off the adapter's count.
        assertEquals(2, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
        List<String> first = AppDriver.texts(rows.getChildAt(0));
        // The unpaid one-passenger order shows its 1930 total and the passenger's name, surname
        // last.
        assertTrue(first.toString(), first.containsAll(Arrays.asList("待支付", "上海", "东京", "¥1930", "SI LI")));
        assertTrue(AppDriver.texts(rows.getChildAt(1)).contains("已出票"));

        IntlDriver.click(rows.getChildAt(1).findViewById(R.id.item_layout));
        Activity info = IntlDriver.follow();
        assertTrue(info instanceof FlightInfoActivity);
        // The second row opens the older, paid order.
        assertEquals(older, IntlDriver.text(info, R.id.order_number));
    }

    @Test
    public void refundATicketThenConfirmTheFeeTheSupplierQuotes() {
        String no = paidOrder();
        Activity info = IntlDriver.orderInfo(no, FlightInfoActivity.class);
        // An issued ticket offers a refund on its row.
        assertEquals("退票", ticketRow(info).get(ticketRow(info).size() - 1));
        IntlDriver.click(IntlDriver.row((ListView) info.findViewById(R.id.passenger_list), 0).findViewById(R.id.single_button));
        Activity refund = IntlDriver.follow();
        assertTrue(refund instanceof FlightRefundActivity);
        assertTrue(AppDriver.texts(refund.getWindow().getDecorView()).containsAll(Arrays.asList("LI SI", "自愿退票")));
        IntlDriver.click(refund, R.id.tv_intl_flight_refund_confirm);
        // Applying for a refund ends in a notice that must be dismissed before the result goes
        // back to the order screen.
        assertTrue(AppDriver.dialogTexts().contains("退票信息将在7个工作日内以短信形式通知您，请耐心等候"));
        IntlDriver.clickText(IntlDriver.dialog().getWindow().getDecorView(), "我知道了");
        IntlDriver.returnResult(info, refund);
        // applied: the ticket waits for the supplier, and the refund may still be called off
        assertTrue(ticketRow(info).contains("取消退票"));
        // The ticket now waits for the supplier, and the order's state shows it too.
        assertEquals("退票中", flights.order(no).get("state").getAsString());

        // a later look at the order, from the order list, finds the supplier's quote: it keeps 30% of the fare
        Activity list = IntlDriver.open(IntlDriver.openFromGrid(IntlDriver.main(), "国际机票"), R.id.plane_book_iv_order);
        // The order is reopened from the list, so the screen reloads the supplier's quote; it is
        // the top row because it is the only order.
        IntlDriver.click(((ListView) list.findViewById(R.id.base_order_lv)).getChildAt(0).findViewById(R.id.item_layout));
        info = IntlDriver.follow();
        IntlDriver.click(IntlDriver.row((ListView) info.findViewById(R.id.passenger_list), 0).findViewById(R.id.check_info));
        Activity details = IntlDriver.follow();
        assertTrue(details instanceof FlightRefundInfoActivity);
        List<String> texts = AppDriver.texts(details.getWindow().getDecorView());
        // Quoted as paid 2250, kept 650, refunded 1600 (2250 - 650).
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("退款待确认", "自愿退票", "¥1600", "¥2250", "-¥650")));
        IntlDriver.click(details, R.id.tv_intl_flight_refund_info_comfirm);
        // Confirming on the details screen leads back to the order screen, where a second, final
        // warning has to be accepted.
        IntlDriver.click(IntlDriver.dialog().findViewById(R.id.dialog_manager_tv_right));
        IntlDriver.returnResult(info, details);
        assertTrue(AppDriver.dialogTexts().contains("是否确认要退票,一旦确认,将无法取消退票操作。"));
        IntlDriver.click(IntlDriver.dialog().findViewById(R.id.dialog_manager_tv_right));
        // After the final confirmation the ticket is confirmed for refund and the row only offers
        // to view details.
        assertEquals("REFUNDCONFIRMED", ticket(no, "order_status"));
        assertTrue(ticketRow(info).contains("查看详情"));
    }

    @Test
    public void anOtherReasonNeedsItsDescriptionAndAnAskedRefundCanBeCalledOff() {
        String no = paidOrder();
        Activity info = IntlDriver.orderInfo(no, FlightInfoActivity.class);
        IntlDriver.click(IntlDriver.row((ListView) info.findViewById(R.id.passenger_list), 0).findViewById(R.id.single_button));
        Activity refund = IntlDriver.follow();
        IntlDriver.click(refund, R.id.rl_intl_flight_refund_cause);
        // Reason index 4 is the "other" reason; the backend stores it as OTHER, and it requires a
        // written description.
        IntlDriver.answer(refund, new Intent().putExtra("index", 4));
        IntlDriver.click(refund, R.id.tv_intl_flight_refund_confirm);
        assertTrue(AppDriver.dialogTexts().contains("退票原因为其他原因时，请详细填写退票说明"));
        // The first submit is refused for lack of a description; the dialog is closed so the same
        // screen can be submitted again.
        IntlDriver.dialog().dismiss();
        ((EditText) refund.findViewById(R.id.et_intl_flight_refund_edit)).setText("行程取消");
        IntlDriver.click(refund, R.id.tv_intl_flight_refund_confirm);
        IntlDriver.clickText(IntlDriver.dialog().getWindow().getDecorView(), "我知道了");
        IntlDriver.returnResult(info, refund);
        assertEquals("OTHER", ticket(no, "reason_type"));

        // called off before the supplier's quote: the ticket may be refunded again
        IntlDriver.click(IntlDriver.row((ListView) info.findViewById(R.id.passenger_list), 0).findViewById(R.id.single_button));
        assertTrue(AppDriver.dialogTexts().contains("是否取消退票"));
        IntlDriver.click(IntlDriver.dialog().findViewById(R.id.dialog_manager_tv_right));
        // Calling off marks the ticket CANCEL but puts the order back to issued, so the row offers
        // a refund again.
        assertEquals("CANCEL", ticket(no, "order_status"));
        assertEquals("已出票", flights.order(no).get("state").getAsString());
        assertTrue(ticketRow(info).contains("退票"));
    }
}
