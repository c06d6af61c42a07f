package com.elrevex.enterprisehouse100.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.approval.activity.ApprovalDetailActivity;
import com.elrevex.enterprisehouse100.message.MessageActivity;
import com.elrevex.enterprisehouse100.message.MessageCategoryActivity;
import com.elrevex.enterprisehouse100.train.activity.TrainOrderDetailActivityKT;
import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.MineApi;

/** The message centre from the home tab: categories, unread counts, one category, opening and reading messages. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    private MineApi mine;
    private JsonObject user;

    @Before
    public void setUp() {
        AppDriver.signOut();
        mine = AppDriver.backend().module(MineApi.class);
    }

    /** A user with an inbox notice, a train order update and an approval request, as those modules send them. */
    private Activity messages(String cell) {
        user = AppDriver.signIn(cell);
        mine.notify(user, "inbox", "系统将于周日凌晨维护", null, null, null);
        JsonObject order = new JsonObject();
        order.addProperty("no", "T20240001");
        order.addProperty("biz_no", "G101");
        order.addProperty("begin_location", "北京南");
        order.addProperty("end_location", "上海虹桥");
        order.addProperty("begin_at", "2024-06-01 08:00");
        mine.notify(user, "order_change", "您的火车票已出票", "TrainOrder", order, null);
        JsonObject approve = new JsonObject();
        approve.addProperty("id", 77);
        approve.addProperty("user_name", "李小四");
        approve.addProperty("user_avatar", "");
        approve.addProperty("item_names", "用车、酒店");
        mine.notify(user, "approve", "李小四提交了出差申请", null, null, approve);
        Activity messages = Screens.open(Screens.tab(0), R.id.fragment_service_tv_message);
        assertTrue(messages instanceof MessageActivity);
        return messages;
    }

    private int countUnread() {
        int n = 0;
        for (String category : new String[]{"inbox", "order_change", "approve"}) {
            n += mine.unread(user, category);
        }
        return n;
    }

    @Test
    public void centreShowsCategoriesUnreadCountAndLatestMessages() {
        Activity messages = messages("13700000601");
        assertTrue(AppDriver.texts(messages).containsAll(java.util.Arrays.asList("您有3条未读消息", "站内通知", "订单更新",
                "审批消息", "报销通知", "您的火车票已出票", "北京南", "上海虹桥", "G101", "李小四提交了出差申请", "小四")));
    }

    @Test
    public void messageOpensItsOrderOrApprovalAndIsMarkedRead() {
        Activity messages = messages("13700000602");
        Screens.clickText(messages, "您的火车票已出票");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TrainOrderDetailActivityKT.class.getName(), next.getComponent().getClassName());
        assertEquals("T20240001", next.getStringExtra("order_no"));
        assertEquals(0, mine.unread(user, "order_change"));
        Screens.clickText(messages, "李小四提交了出差申请");
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ApprovalDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(77, next.getIntExtra("id", 0));
        assertEquals(1, countUnread());
    }

    @Test
    public void openingACategoryReadsItAndTheCentreCountsTheRest() {
        Activity messages = messages("13700000603");
        Screens.clickText(messages, "审批消息");
        Activity category = AppDriver.follow();
        assertTrue(category instanceof MessageCategoryActivity);
        assertTrue(AppDriver.texts(category).contains("李小四提交了出差申请"));
        assertFalse(AppDriver.texts(category).contains("您的火车票已出票"));
        assertEquals(0, mine.unread(user, "approve"));
        category.finish();
        ((SmartRefreshLayout) messages.findViewById(R.id.smart_content)).autoRefresh();
        AppDriver.settle();
        assertTrue(AppDriver.texts(messages).contains("您有2条未读消息"));
    }

    @Test
    public void allReadHidesTheUnreadBanner() {
        Activity messages = messages("13700000604");
        Screens.click(messages, R.id.tv_message_clearall);
        assertEquals(View.GONE, messages.findViewById(R.id.reception_ll_message).getVisibility());
        assertEquals(0, countUnread());
    }
}
