/*
 * Tests of the paged order list that the order screens share. Most tests build
 * PagedOrdersActivity, whose static server list supplies the orders and whose requests field
 * counts page loads. setUp resets both before every test, so no orders or counts carry over, and
 * setting server to null makes the next load show the error view. Two tests go through the real
 * train and taxi flows instead.
 */
package com.elrevex.enterprisehouse100.unified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import backend.SharedApi;

/** The paged order list all order lists rest on (BaseOrderActivity): pages, empty and error views, menu, cancelling. */
@RunWith(RobolectricTestRunner.class)
public class OrderListTest {

    private PagedOrdersActivity list;

    @Before
    public void setUp() {
        AppDriver.signOut();
        // These fields are static and so outlive the activity; resetting them here keeps each
        // test's pages and counts its own.
        PagedOrdersActivity.server = new ArrayList<>();
        PagedOrdersActivity.requests = 0;
    }

    private void open() {
        // setup() takes the activity through create, start and resume, and settle lets the first
        // page load run.
        list = Robolectric.buildActivity(PagedOrdersActivity.class).setup().get();
        AppDriver.settle();
    }

    private void orders(int n) {
        for (int i = 1; i <= n; i++) {
            // Names are zero-padded to two digits: orders(45) adds 订单01 through 订单45.
            PagedOrdersActivity.server.add(String.format("订单%02d", i));
        }
    }

    /** Scrolls the list to its last row, as a user flinging to the end. */
    private void scrollToEnd() {
        ListView lv = list.findViewById(R.id.base_order_lv);
        // the footer row cannot be selected: the last order can
        lv.setSelection(lv.getCount() - 1 - lv.getFooterViewsCount());
        // Measure and layout make the list build its rows and reach its end, which is what starts
        // loading the next page.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        AppDriver.settle();
    }

    @Test
    public void pagesLoadAtTheEndUntilTheLastOne() {
        orders(45);
        open();
        // Pages hold 20 orders, so 45 orders load as 20, 40, then 45.
        assertEquals(20, list.getItems().size());
        assertTrue(AppDriver.texts(list).containsAll(Arrays.asList("测试订单", "订单01")));
        scrollToEnd();
        assertEquals(40, list.getItems().size());
        scrollToEnd();
        assertEquals(45, list.getItems().size());
        scrollToEnd();
        // Once all 45 orders are loaded, reaching the end asks for nothing more: the first page
        // plus two more make three requests.
        assertEquals(3, PagedOrdersActivity.requests);
        // the footer row under the last order
        ListView lv = list.findViewById(R.id.base_order_lv);
        // Builds the footer's view through the adapter at the last position to read its "no more"
        // text.
        assertTrue(AppDriver.find(lv.getAdapter().getView(lv.getCount() - 1, null, lv), "没有更多了") != null);

        // pulling down loads page 1 again
        PagedOrdersActivity.server.add(0, "订单00");
        // A refresh reloads page 1 only: 20 orders, with the new head first.
        list.onRefresh();
        AppDriver.settle();
        assertEquals(20, list.getItems().size());
        assertEquals("订单00", list.getItems().get(0));
    }

    @Test
    public void emptyAndErrorViewsOfferTheirButtons() {
        open();
        assertTrue(AppDriver.texts(list).containsAll(Arrays.asList("暂无测试订单", "立即下单")));

        PagedOrdersActivity.server = null;
        list.onRefresh();
        AppDriver.settle();
        assertTrue(AppDriver.texts(list).containsAll(Arrays.asList("网络连接失败", "重新获取")));

        PagedOrdersActivity.server = new ArrayList<>(Arrays.asList("订单01", "订单02"));
        // In the error state the empty layout's button retries; clicking it sets retried, reloads,
        // and hides the empty layout once orders arrive.
        Steps.click(list.findViewById(R.id.layout_empty_tv_sure));
        assertTrue(list.retried);
        assertTrue(AppDriver.texts(list).containsAll(Arrays.asList("订单01", "订单02")));
        assertTrue(!list.findViewById(R.id.layout_empty).isShown());
    }

    @Test
    public void menuOfTheTrainOrdersCallsCustomerServiceByPhone() {
        AppDriver.signIn("13600000802");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity orders = Steps.open(Steps.service("火车票").findViewById(R.id.toolbar_iv_right));
        assertTrue(String.valueOf(orders), orders instanceof BaseOrderActivity);

        Steps.click(orders.findViewById(R.id.toolbar_iv_right));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        Steps.clickText(menu.getContentView(), "联系客服");
        assertTrue(!menu.isShowing());

        // Reads the stored customer-service number, or the default when none is stored; the dialog
        // and the dial intent must both show this same value.
        String phone = PreferenceUtil.getString(orders, "contact_phone", "contact_phone", "021-00000000");
        assertTrue(AppDriver.dialogTexts().containsAll(Arrays.asList("在线客服", phone)));
        Steps.click(ShadowDialog.getLatestDialog().findViewById(R.id.server_contact_rl_contact));
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // ACTION_DIAL only opens the dialer with the number, so no call is placed by the app.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + phone, dial.getDataString());
    }

    @Test
    public void cancellingAnOrderFromTheListRefreshesIt() {
        JsonObject user = AppDriver.signIn("13600000801");
        SharedApi shared = AppDriver.backend().module(SharedApi.class);
        JsonObject order = new JsonObject();
        order.addProperty("state", "prepending");
        order.addProperty("total_amount", 88);
        // The order is registered under the id 订单01 with a cancellable state; the same JsonObject
        // is checked after cancelling, so the backend's change shows on it directly.
        shared.register("订单01", "TaxiOrder", user, order);
        orders(1);
        open();

        list.showOrder("订单01");
        Steps.click(ShadowDialog.getLatestDialog().findViewById(R.id.cancel_order_tv_sure));
        assertEquals("订单取消成功", Steps.toast());
        assertEquals("canceled", order.get("state").getAsString());
        // A successful cancel reloads the list: the first load plus this one make two requests.
        assertEquals(2, PagedOrdersActivity.requests);

        // a cancelled order cannot be cancelled again
        list.showOrder("订单01");
        Steps.click(ShadowDialog.getLatestDialog().findViewById(R.id.cancel_order_tv_sure));
        // The backend now holds the order as canceled, so a second cancel is refused with a toast.
        assertEquals("订单当前状态不能取消", Steps.toast());
    }
}
