/*
 * Robolectric tests drive the same-city courier flow through the app's screens against an
 * in-process backend reached through AppDriver.backend(), then check both what the screens show
 * and what the backend stored. Each test signs in its own phone number, so every user starts with
 * no orders. sendScreen stores two Shanghai addresses and opens the send screen from the home
 * grid. The tests then pick addresses, weight and tip through dialogs and confirm. book posts an
 * order straight to the backend, so the list and detail tests start from a known unpaid order. In
 * the payment test, flash().move calls advance that order through the states the detail screen is
 * expected to show.
 */
package com.elrevex.enterprisehouse100.flash;

import static com.elrevex.enterprisehouse100.express.ExpressDriver.click;
import static com.elrevex.enterprisehouse100.express.ExpressDriver.open;
import static com.elrevex.enterprisehouse100.express.ExpressDriver.rows;
import static com.elrevex.enterprisehouse100.express.ExpressDriver.text;
import static com.elrevex.enterprisehouse100.AppDriver.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.bean.ServiceItem;
import com.elrevex.enterprisehouse100.express.ExpressDriver;
import com.elrevex.enterprisehouse100.unified.pay.ConfirmPassActivity;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.FlashApi;
import backend.MineApi;

/** Same-city courier deliveries, from the home grid's "闪送". */
@RunWith(RobolectricTestRunner.class)
public class FlashTest {

    /**
     * The flash module of the shared test backend; the tests use it to read stored orders by
     * number and to advance them.
     */
    private static FlashApi flash() {
        return AppDriver.backend().module(FlashApi.class);
    }

    /** A signed-in user with a default address and a second one in Shanghai; the send screen from the home grid. */
    private static Activity sendScreen(JsonObject user) {
        // The first address is passed true and the second false; the Javadoc above calls the first
        // the default. The tests later pick both by the names 张伟 and 李雷.
        ExpressDriver.address(user, "张伟", "上海市", "上海市", "徐汇区", "漕溪北路1号", true);
        ExpressDriver.address(user, "李雷", "上海市", "上海市", "黄浦区", "南京东路100号", false);
        Activity main = ExpressDriver.tab(0);
        GridView grid = main.findViewById(R.id.fragment_service_gv);
        // Every grid item is checked by name instead of using a fixed position. If no item is
        // named 闪送, nothing is clicked, and the caller's instanceof check fails.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("闪送".equals(((ServiceItem) grid.getAdapter().getItem(i)).name)) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
            }
        }
        // Settling first lets the click's work finish, so follow returns the activity the click
        // started.
        AppDriver.settle();
        return AppDriver.follow();
    }

    private static double amount(Activity send) {
        // The label carries a yuan sign, which is removed before parsing, e.g. "¥ 30.0" becomes
        // 30.0. An empty label makes parseDouble throw.
        return Double.parseDouble(text(send, R.id.flash_send_tv_amount).replace("¥", "").trim());
    }

    /**
     * Works on the most recent dialog: it taps the list row at position, settles, and then taps
     * the confirm button. Passing 0 as sureId skips the confirm tap, for dialogs where choosing a
     * row is enough.
     */
    private static void choose(int listId, int position, int sureId) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppDriver.settle();
        if (sureId != 0) {
            click(d.findViewById(sureId));
        }
    }

    @Test
    public void aDeliveryIsPricedFromWeightAndTipAndOrdered() {
        JsonObject user = ExpressDriver.signIn("13500001301");
        Activity send = sendScreen(user);
        assertTrue(send instanceof FlashSendActivity);
        // Confirming before any address is chosen must be refused with a toast and must not create
        // an order.
        click(send, R.id.flash_send_tbv_confirm);
        assertEquals("请选择寄件地址", ExpressDriver.toast());
        ExpressDriver.pickAddress(send, R.id.flash_send_rl_send, "张伟");
        ExpressDriver.pickAddress(send, R.id.flash_send_rl_receive, "李雷");
        double base = amount(send);
        // The exact base fare is not fixed here; every later amount is checked relative to it.
        assertTrue(base >= 20);

        click(send, R.id.flash_send_rl_goods);
        // Row 1 of the weight list gives 10 kg, as the goods label below confirms.
        choose(R.id.flash_goods_lv_weight, 1, R.id.flash_goods_tv_sure);
        assertEquals("文件/10公斤", text(send, R.id.flash_send_tv_goods));
        // 2 a kg over 5 kg
        assertEquals(base + 10, amount(send), 0.001);
        click(send, R.id.flash_send_rl_cost);
        // Row 1 of the tip list adds 5 on top of the weight surcharge: base + 10 + 5 = base + 15.
        choose(R.id.flash_cost_lv, 1, 0);
        assertEquals(base + 15, amount(send), 0.001);

        click(send, R.id.flash_send_tbv_confirm);
        assertEquals("创建订单成功", ExpressDriver.toast());
        // get(0) is this user's only order, because the user was signed in fresh for this test.
        JsonObject order = flash().orders(user).get(0);
        assertEquals(base + 15, order.get("total_amount").getAsDouble(), 0.001);
        assertEquals(10, order.getAsJsonObject("service_order").get("weight").getAsInt());
        // A successful order moves straight on to its detail screen, which starts in the unpaid
        // state.
        Activity detail = AppDriver.follow();
        assertTrue(detail instanceof FlashOrderDetailActivity);
        assertEquals(order.get("no").getAsString(), text(detail, R.id.flash_order_detail_tv_no));
        assertTrue(AppDriver.texts(detail).contains("请尽快完成支付，超时将自动取消订单"));
    }

    @Test
    public void aDeliveryToAnotherCityIsNotPriced() {
        JsonObject user = ExpressDriver.signIn("13500001302");
        // A third address, in Beijing, so that sender and receiver are in different cities.
        ExpressDriver.address(user, "王芳", "北京市", "北京市", "朝阳区", "建国路8号", false);
        Activity send = sendScreen(user);
        ExpressDriver.pickAddress(send, R.id.flash_send_rl_send, "张伟");
        ExpressDriver.pickAddress(send, R.id.flash_send_rl_receive, "王芳");
        assertEquals("闪送仅限同城配送", ExpressDriver.toast());
        // When the cities differ, no price is computed and the amount stays at 0.
        assertEquals(0, amount(send), 0.001);
    }

    @Test
    public void theListOpensAnOrderThatIsPaidByTheCompanyAndFollowedToTheEnd() {
        JsonObject user = ExpressDriver.signIn("13500001303");
        // A pay code is set so that the password step after choosing a pay type can succeed.
        AppDriver.backend().module(MineApi.class).setPayCode(user, "123456");
        Activity send = sendScreen(user);
        // The order is booked before the list opens, so the list's first row is this order.
        String no = book(user, "李雷");
        Activity list = open(send, R.id.toolbar_iv_right);
        assertTrue(list instanceof FlashOrderListActivity);
        View row = rows((ListView) list.findViewById(R.id.base_order_lv)).get(0);
        assertTrue(texts(row).contains("待支付"));
        Activity detail = ExpressDriver.open(row.findViewById(R.id.flash_list_item));

        click(detail, R.id.flash_order_detail_tbv_submit);
        Dialog choice = ShadowDialog.getLatestDialog();
        // Selects the first pay type in the choice dialog, then confirms it.
        click(choice.findViewById(R.id.choice_pay_type_rl_0));
        click(choice.findViewById(R.id.choice_pay_type_tv_sure));
        Activity pay = AppDriver.follow();
        assertTrue(pay instanceof ConfirmPassActivity);
        android.widget.GridView keys = pay.findViewById(R.id.confirm_pass_gv_keybord);
        // Taps the first six keys of the password keypad, one for each digit of a six-digit
        // password.
        for (int position = 0; position < 6; position++) {
            keys.performItemClick(keys.getAdapter().getView(position, null, keys), position, position);
        }
        AppDriver.settle();
        // Handing the pay screen's result back to the detail makes the detail finish and leaves
        // the stored order in the "prepending" state.
        AppDriver.returnResult(detail, pay);
        assertTrue(detail.isFinishing());
        assertEquals("prepending", flash().order(no).get("state").getAsString());

        flash().move(no);
        flash().move(no);
        // The earlier detail has finished, so a fresh one is opened from the list after the two
        // moves.
        detail = ExpressDriver.open(rows((ListView) list.findViewById(R.id.base_order_lv)).get(0)
                .findViewById(R.id.flash_list_item));
        // At this stage the state tip shows the pickup password stored on the order.
        assertEquals(flash().order(no).getAsJsonObject("service_order").get("pickup_password").getAsString(),
                text(detail, R.id.flash_order_detail_tv_state_tip));
        flash().move(no);
        flash().move(no);
        // the detail follows the courier every 10 s
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        // Settling after the clock advances lets the refresh reached its response and update the
        // tip.
        AppDriver.settle();
        assertEquals("快件已送达，感谢使用闪送服务", text(detail, R.id.flash_order_detail_tv_state_tip));
    }

    @Test
    public void anUnpaidDeliveryIsCancelledFromItsDetail() {
        JsonObject user = ExpressDriver.signIn("13500001304");
        Activity send = sendScreen(user);
        String no = book(user, "李雷");
        Activity list = open(send, R.id.toolbar_iv_right);
        Activity detail = ExpressDriver.open(rows((ListView) list.findViewById(R.id.base_order_lv)).get(0)
                .findViewById(R.id.flash_list_item));
        // The delete button asks for confirmation in a dialog, and the order is cancelled only
        // after that dialog's confirm button is tapped.
        click(detail, R.id.flash_order_detail_tv_delete);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.cancel_order_tv_sure));
        // Cancelling both changes the stored state and closes the detail screen.
        assertEquals("canceled", flash().order(no).get("state").getAsString());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void choosingNoCouponKeepsTheUnpaidDetailOpen() {
        JsonObject user = ExpressDriver.signIn("13500001305");
        Activity send = sendScreen(user);
        ExpressDriver.pickAddress(send, R.id.flash_send_rl_send, "张伟");
        ExpressDriver.pickAddress(send, R.id.flash_send_rl_receive, "李雷");
        click(send, R.id.flash_send_tbv_confirm);
        Activity detail = AppDriver.follow();
        assertTrue(detail instanceof FlashOrderDetailActivity);
        // The coupon row opens the coupon screen, which returns its choice to the detail.
        Activity welfare = open(detail, R.id.flash_order_detail_rl_welfare);
        assertTrue(welfare instanceof WelfareActivity);
        click(welfare, R.id.welfare_rl_not_use);
        AppDriver.returnResult(detail, welfare);
        // Returning "use no coupon" must leave the unpaid detail open and show that no coupon
        // applies.
        assertFalse(detail.isFinishing());
        assertEquals("无可用福利券", text(detail, R.id.flash_order_detail_tv_welfare));
    }

    /** A delivery from the default address booked from the user's phone; its number. */
    private static String book(JsonObject user, String receiver) {
        // The 5 kg weight and zero addition give a plain order. The addresses repeat the ones
        // sendScreen stores, both in Shanghai, so the order is same-city.
        JsonObject body = new JsonObject();
        body.addProperty("goods", "文件");
        body.addProperty("weight", 5);
        body.addProperty("addition", 0);
        body.addProperty("appoint_at", "");
        body.addProperty("memo", "");
        body.addProperty("memo_category", "");
        body.addProperty("project_id", "");
        JsonObject sender = new JsonObject();
        sender.addProperty("name", "张伟");
        sender.addProperty("mobile", "13900000001");
        sender.addProperty("city", "上海市");
        sender.addProperty("address", "上海市上海市徐汇区漕溪北路1号");
        body.add("sender", sender);
        JsonObject to = new JsonObject();
        to.addProperty("name", receiver);
        to.addProperty("mobile", "13900000002");
        to.addProperty("city", "上海市");
        to.addProperty("address", "上海市上海市黄浦区南京东路100号");
        body.add("receiver", to);
        // The create call answers with the new order number in its data field.
        return ExpressDriver.call(user, "POST", "flash_orders", body.toString()).get("data").getAsString();
    }
}
