/*
 * Sends parcels through the express screens and follows them from the order list, checking prices,
 * messages and order states against the backend's ExpressApi. The sending tests put addresses into
 * the backend first, then reach the send screen through the approvals tab's service sheet by
 * service name. The order-list test instead books its orders through the user's phone API with
 * book and moves one along in the backend, so it drives only the list and detail screens.
 */
package com.elrevex.enterprisehouse100.express;

import static com.elrevex.enterprisehouse100.express.ExpressDriver.click;
import static com.elrevex.enterprisehouse100.express.ExpressDriver.clickText;
import static com.elrevex.enterprisehouse100.express.ExpressDriver.dialog;
import static com.elrevex.enterprisehouse100.express.ExpressDriver.open;
import static com.elrevex.enterprisehouse100.express.ExpressDriver.rows;
import static com.elrevex.enterprisehouse100.express.ExpressDriver.text;
import static com.elrevex.enterprisehouse100.AppDriver.texts;
import static com.elrevex.enterprisehouse100.express.ExpressDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.express.activity.ExpressActivity;
import com.elrevex.enterprisehouse100.express.activity.ExpressOrderInfoActivity;
import com.elrevex.enterprisehouse100.express.activity.ExpressOrderListActivity;
import com.elrevex.enterprisehouse100.express.activity.LogisticsInfoActivity;
import com.elrevex.enterprisehouse100.unified.remark.RemarkActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import backend.ExpressApi;

/** Sending a parcel from the approvals tab's service sheet, and following it from the order list. */
@RunWith(RobolectricTestRunner.class)
public class ExpressOrderTest {

    /**
     * The backend's ExpressApi, used to read the user's orders and to move an order's state.
     */
    private static ExpressApi express() {
        return AppDriver.backend().module(ExpressApi.class);
    }

    @Test
    public void aParcelIsPricedFromItsInputsAndSent() {
        JsonObject user = ExpressDriver.signIn("13500001201");
        // The first address is marked default and becomes the sender; the second is later picked
        // by name as the receiver.
        ExpressDriver.address(user, "张伟", "上海市", "上海市", "徐汇区", "漕溪北路1号", true);
        ExpressDriver.address(user, "李雷", "北京市", "北京市", "朝阳区", "建国路8号", false);
        ExpressActivity send = (ExpressActivity) ExpressDriver.approvalService("快递");
        // the default address is the sender
        assertEquals("上海市上海市徐汇区漕溪北路1号", text(send, R.id.reception_tv_up_edit));
        ExpressDriver.pickAddress(send, R.id.rl_receive_address, "李雷");

        // The goods dialog takes a category and a parcel count, and its toolbar button applies
        // them to the row.
        click(send, R.id.ll_express_wupin);
        View goods = dialog();
        click(goods.findViewById(R.id.rb_shumachanpin));
        type(goods, R.id.et_jianshu, "2");
        click(goods.findViewById(R.id.toolbar_tv_right));
        assertEquals("2件/数码产品", text(send, R.id.tv_wupin));
        click(send, R.id.ll_express_kuaijianleixing);
        clickText(dialog(), "标准快递");
        // A declared value of 300 adds an insurance charge of 1, which makes the estimate 18 × 2 +
        // 1 = 37.
        click(send, R.id.ll_express_baojia);
        View insurance = dialog();
        type(insurance, R.id.et_price_shengming, "300");
        click(insurance.findViewById(R.id.toolbar_tv_right));
        // 18 a parcel between provinces, two parcels, 1 for insuring 300
        assertEquals("37", text(send, R.id.tv_yugujia));

        // The first confirm opens the memo screen. The memo is handed back, and the order is
        // created by the second confirm.
        click(send, R.id.expresses_tbv_comfirm);
        // the memo is asked for first
        Activity remark = AppDriver.follow();
        assertTrue(remark instanceof RemarkActivity);
        type(remark, R.id.remark_et_memo, "寄送合同");
        click(remark, R.id.toolbar_tv_right);
        AppDriver.returnResult(send, remark);
        click(send, R.id.expresses_tbv_comfirm);

        // With one order booked, index 0 is this order. The toast names its number, and its total
        // matches the 37 the screen estimated.
        JsonObject order = express().orders(user).get(0);
        assertEquals("订单创建成功！" + order.get("no").getAsString(), ExpressDriver.toast());
        assertEquals(37.0, order.get("total_amount").getAsDouble(), 0.001);
        assertEquals(1.0, order.get("insurance_amount").getAsDouble(), 0.001);
        assertEquals("寄送合同", order.get("memo").getAsString());
        assertEquals("数码产品", order.getAsJsonObject("service_order").get("cargo_name").getAsString());
        // After creation the send screen starts the order list, whose row joins sender and
        // receiver and shows the order as awaiting pickup.
        Activity list = AppDriver.follow();
        assertTrue(list instanceof ExpressOrderListActivity);
        assertTrue(AppDriver.texts(list).containsAll(Arrays.asList("张伟-李雷", "待取件")));
    }

    @Test
    public void insuranceTakenOffIsNoLongerCharged() {
        JsonObject user = ExpressDriver.signIn("13500001204");
        ExpressDriver.address(user, "张伟", "上海市", "上海市", "徐汇区", "漕溪北路1号", true);
        ExpressDriver.address(user, "李雷", "北京市", "北京市", "朝阳区", "建国路8号", false);
        ExpressActivity send = (ExpressActivity) ExpressDriver.approvalService("快递");
        // No goods dialog is opened here, and the estimate is 19: one parcel's 18 plus the
        // insurance charge of 1.
        ExpressDriver.pickAddress(send, R.id.rl_receive_address, "李雷");
        click(send, R.id.ll_express_kuaijianleixing);
        clickText(dialog(), "标准快递");
        click(send, R.id.ll_express_baojia);
        type(dialog(), R.id.et_price_shengming, "300");
        click(dialog().findViewById(R.id.toolbar_tv_right));
        assertEquals("19", text(send, R.id.tv_yugujia));
        click(send, R.id.ll_express_baojia);
        // Clearing the declared value takes the insurance off, so its row shows none and the
        // estimate drops back to 18.
        type(dialog(), R.id.et_price_shengming, "");
        click(dialog().findViewById(R.id.toolbar_tv_right));
        assertEquals("无", text(send, R.id.tv_baojia));
        assertEquals("18", text(send, R.id.tv_yugujia));
    }

    @Test
    public void aParcelOutsideTheServiceRangeCannotBePriced() {
        JsonObject user = ExpressDriver.signIn("13500001202");
        ExpressDriver.address(user, "张伟", "上海市", "上海市", "徐汇区", "漕溪北路1号", true);
        ExpressDriver.address(user, "扎西", "西藏自治区", "拉萨市", "城关区", "北京中路1号", false);
        ExpressActivity send = (ExpressActivity) ExpressDriver.approvalService("快递");
        // Picking the express type before both addresses are set shows a dialog asking for them
        // first.
        click(send, R.id.ll_express_kuaijianleixing);
        assertTrue(AppDriver.dialogTexts().contains("请先选择好寄件人地址和收件人地址之后再选择快件类型"));
        // A receiver in a region without service is met with a dialog, and no express type gets
        // set, so confirming is refused with a toast.
        ExpressDriver.pickAddress(send, R.id.rl_receive_address, "扎西");
        assertTrue(AppDriver.dialogTexts().contains("西藏自治区暂不提供收派服务"));
        click(send, R.id.expresses_tbv_comfirm);
        assertEquals("请设置快件类型", ExpressDriver.toast());
    }

    @Test
    public void theOrderListOpensTheDetailWithItsTrackingAndCancels() {
        JsonObject user = ExpressDriver.signIn("13500001203");
        // Both orders are booked through the phone API with the same sender. move is applied twice
        // to the first, which the list then shows as signed for.
        String first = book(user, "王芳");
        String second = book(user, "李雷");
        express().move(first);
        express().move(first);
        Activity list = open(ExpressDriver.approvalService("快递"), R.id.toolbar_iv_right);
        // Row 0 is the second booking and row 1 the first.
        List<View> orders = rows((ListView) list.findViewById(R.id.base_order_lv));
        // newest first
        assertTrue(texts(orders.get(0)).contains("张伟-李雷"));
        assertTrue(texts(orders.get(1)).contains("已签收"));

        // The detail of the signed order names the person who signed in its status line.
        ExpressOrderInfoActivity detail = (ExpressOrderInfoActivity) ExpressDriver.open(
                orders.get(1).findViewById(R.id.express_list_item));
        assertEquals("快件已签收，签收人：王芳", text(detail, R.id.txt_wuliu_status));
        Activity tracking = open(detail, R.id.card_wuliuxinxi);
        assertTrue(tracking instanceof LogisticsInfoActivity);
        List<String> shown = AppDriver.texts(tracking);
        // newest first
        assertTrue(shown.toString(), shown.indexOf("[上海市]快件已签收，签收人：王芳") < shown.indexOf("[上海市]快递员已揽件"));
        // The detail's result is handed back to the list before the next row is opened.
        AppDriver.returnResult(list, detail);

        // The list's rows are read again to open row 0, the order still awaiting pickup. Its
        // cancel button cancels the order and closes the detail.
        detail = (ExpressOrderInfoActivity) ExpressDriver.open(
                rows((ListView) list.findViewById(R.id.base_order_lv)).get(0).findViewById(R.id.express_list_item));
        assertEquals("待取件", text(detail, R.id.tv_order_state));
        click(detail, R.id.txt_express_cancelordelete_order);
        // Index 1 of the backend's list is the order booked second, which the screen listed first.
        assertEquals("已取消", express().orders(user).get(1).get("state_name").getAsString());
        assertTrue(detail.isFinishing());
    }

    /** A parcel from the user's default address to a new receiver, booked from the user's phone; its number. */
    private static String book(JsonObject user, String receiver) {
        // Builds the body the phone sends: sender and receiver in the same city and one parcel
        // whose package values are all strings. The body is posted through ExpressDriver.call.
        JsonObject body = new JsonObject();
        body.addProperty("memo", "寄送资料");
        body.addProperty("can_book", 1);
        body.addProperty("memo_category", "");
        body.addProperty("project_id", "");
        JsonObject send = new JsonObject();
        send.addProperty("sender", "张伟");
        send.addProperty("sender_mobile", "13900000001");
        send.addProperty("sender_province", "上海市");
        send.addProperty("sender_city", "上海市");
        send.addProperty("sender_address", "漕溪北路1号");
        body.add("send_info", send);
        JsonObject dest = new JsonObject();
        dest.addProperty("receiver", receiver);
        dest.addProperty("receiver_mobile", "13900000002");
        dest.addProperty("receiver_province", "上海市");
        dest.addProperty("receiver_city", "上海市");
        dest.addProperty("receiver_address", "南京东路2号");
        body.add("dest_info", dest);
        JsonObject pack = new JsonObject();
        pack.addProperty("cargo_name", "文件");
        pack.addProperty("parcel_quantity", "1");
        pack.addProperty("express_type", "1");
        pack.addProperty("declared_value", "0");
        pack.addProperty("estimate_price", "10.00");
        body.add("package_info", pack);
        // The reply's data.no is the new order's number. ExpressDriver.call wraps any IOException,
        // including one for an error status, in IllegalStateException, so a failed booking stops
        // the test here.
        return ExpressDriver.call(user, "POST", "express_orders", body.toString())
                .getAsJsonObject("data").get("no").getAsString();
    }
}
