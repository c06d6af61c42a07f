/*
 * Robolectric tests of the message centre, opened from the home tab. Each test builds one user
 * with a submitted car order and one car application from a colleague named 李小四 that waits for
 * this user's approval. It then checks the categories, the unread banner and count, one category's
 * list, and that opened or cleared messages are marked read. messages() sets the user and orderNo
 * fields that later checks read, so it has to run first in each test. tearDown ends the car driver
 * after every test.
 */
package com.elrevex.enterprisehouse100.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.approval.ApprovalSteps;
import com.elrevex.enterprisehouse100.approval.activity.ApprovalDetailActivity;
import com.elrevex.enterprisehouse100.car.CarDriver;
import com.elrevex.enterprisehouse100.car.activity.CarOrderDetailActivityKT;
import com.elrevex.enterprisehouse100.message.MessageActivity;
import com.elrevex.enterprisehouse100.message.MessageCategoryActivity;
import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.MineApi;

/** The message centre from the home tab: categories, unread counts, one category, opening and reading messages. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    private MineApi mine;
    private JsonObject user;
    private String orderNo;

    @Before
    public void setUp() {
        AppDriver.signOut();
        // Set again before each test from the backend, to read unread counts.
        mine = AppDriver.backend().module(MineApi.class);
    }

    @After
    public void tearDown() {
        CarDriver.end();
    }

    /** A user who called a car, and whom a colleague asked to approve a car application, in the message centre. */
    private Activity messages(String cell, String colleague) {
        // Starts the car driver for this number and keeps the signed-in user for the unread
        // queries.
        user = CarDriver.start(cell);
        // Calls a car to 陆家嘴, which submits an order and with it an order message.
        CarDriver.click(CarDriver.callTo(CarDriver.openHome(), "陆家嘴"), R.id.car_call_tbv_call);
        // The order number appears in the order message's text.
        orderNo = CarDriver.lastOrder().get("no").getAsString();
        ApprovalSteps.colleague(colleague, "李小四");
        // The colleague sends an application naming this user as approver, which creates the
        // approval message.
        ApprovalSteps.sent(colleague, "applying", "去广州谈合作", new String[]{cell});
        Activity messages = Screens.open(Screens.tab(0), R.id.fragment_service_tv_message);
        assertTrue(messages instanceof MessageActivity);
        return messages;
    }

    /**
     * Sums the unread counts of the two categories these tests fill. Right after messages() it is
     * 2, one order message and one approval, matching "您有2条未读消息".
     */
    private int countUnread() {
        int n = 0;
        for (String category : new String[]{"order_change", "approve"}) {
            n += mine.unread(user, category);
        }
        return n;
    }

    @Test
    public void centreShowsCategoriesUnreadCountAndLatestMessages() {
        Activity messages = messages("13700000601", "13700000611");
        assertTrue(AppDriver.texts(messages).containsAll(java.util.Arrays.asList("您有2条未读消息", "站内通知", "订单更新",
                "审批消息", "报销通知", "您的订单" + orderNo + "已提交", "用车", "李小四提交了出差申请", "小四")));
    }

    @Test
    public void messageOpensItsOrderOrApprovalAndIsMarkedRead() {
        Activity messages = messages("13700000602", "13700000612");
        Screens.clickText(messages, "您的订单" + orderNo + "已提交");
        Activity order = AppDriver.follow();
        // The message shows the screen actually opened if it is not the order detail.
        assertTrue(String.valueOf(order), order instanceof CarOrderDetailActivityKT);
        assertEquals(orderNo, order.getIntent().getStringExtra("order_no"));
        // Opening the order message marks its category read.
        assertEquals(0, mine.unread(user, "order_change"));
        Screens.clickText(messages, "李小四提交了出差申请");
        Activity approval = AppDriver.follow();
        assertTrue(String.valueOf(approval), approval instanceof ApprovalDetailActivity);
        assertEquals(0, countUnread());
    }

    @Test
    public void openingACategoryReadsItAndTheCentreCountsTheRest() {
        Activity messages = messages("13700000603", "13700000613");
        Screens.clickText(messages, "审批消息");
        Activity category = AppDriver.follow();
        assertTrue(category instanceof MessageCategoryActivity);
        assertTrue(AppDriver.texts(category).contains("李小四提交了出差申请"));
        assertFalse(AppDriver.texts(category).contains("您的订单" + orderNo + "已提交"));
        // Opening the approval category marks its messages read.
        assertEquals(0, mine.unread(user, "approve"));
        category.finish();
        ((SmartRefreshLayout) messages.findViewById(R.id.smart_content)).autoRefresh();
        AppDriver.settle();
        assertTrue(AppDriver.texts(messages).contains("您有1条未读消息"));
    }

    @Test
    public void allReadHidesTheUnreadBanner() {
        Activity messages = messages("13700000604", "13700000614");
        // Clears every unread message at once.
        Screens.click(messages, R.id.tv_message_clearall);
        assertEquals(View.GONE, messages.findViewById(R.id.reception_ll_message).getVisibility());
        assertEquals(0, countUnread());
    }
}
