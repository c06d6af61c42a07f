/*
 * Drives the approvals tab of the main screen against the in-process backend. Each test first
 * seeds colleagues and applications through ApprovalSteps, whose sent, act and call send HTTP
 * requests as that user's phone would. It then signs in through tab(cell) and checks the visible
 * texts, the unread badges and the intents the app asks for. Unread counts are read back from the
 * server with counts, so a test can show that opening a list clears its count there. Tests use
 * distinct cell numbers, and colleague creates a user only when the backend has none for that
 * cell.
 */
package com.elrevex.enterprisehouse100.approval;

import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.act;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.call;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.click;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.clickText;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.colleague;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.nextIntent;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.open;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.sent;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.tab;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.LoginActivityKT;
import com.elrevex.enterprisehouse100.activity.MainActivityKT;
import com.elrevex.enterprisehouse100.approval.activity.ApprovalCreateNewActivity;
import com.elrevex.enterprisehouse100.approval.activity.ApprovalDetailActivity;
import com.elrevex.enterprisehouse100.approval.activity.ApprovalListActivity;
import com.elrevex.enterprisehouse100.train.activity.TrainHomeActivityKT;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The approvals tab (tab 2 of the main screen): what waits for the user, unread counts, the three lists, starting. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalTabTest {

    @Before
    public void setUp() {
        // Every test starts signed out: tab(cell) signs in again itself, and
        // signedOutTabShowsNothingAndAsksToSignIn needs nobody signed in.
        AppDriver.signOut();
    }

    /**
     * Asked as the given user, so the counts come from the server rather than from the badges;
     * keys read here are my_approve, my_submit and cc_to_my.
     */
    private static JsonObject counts(String cell) {
        return call(cell, "GET", "api/v1/approvals/messages", null).getAsJsonObject("data");
    }

    @Test
    public void tabListsWhatWaitsForTheUserWithUnreadCounts() {
        colleague("13600130101", "周一");
        colleague("13600130102", "吴二");
        // 吴二 is the first chosen approver; the company's default approvers are appended after him,
        // so he is the current one.
        int id = sent("13600130101", "applying", "去上海见客户", new String[]{"13600130102"});
        MainActivityKT main = tab("13600130102");
        assertTrue(AppDriver.texts(main).containsAll(java.util.Arrays.asList("周一的出差申请", "审批中", "同意", "拒绝")));
        // One application waits for 吴二, so his approval badge reads "1"; he sent nothing, so the
        // sent badge stays hidden.
        assertEquals("1", text(main, R.id.tv_myapprovel_message));
        assertEquals(View.GONE, main.findViewById(R.id.tv_send_message).getVisibility());

        clickText(main, "周一的出差申请");
        // nextIntent drains the queue of requested screens and keeps the last one without starting
        // it; the detail screen must receive the application's id under "id".
        Intent detail = nextIntent();
        assertEquals(ApprovalDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getIntExtra("id", 0));
    }

    @Test
    public void eachListShowsItsApplicationsAndOpeningItMarksThemRead() {
        colleague("13600130103", "周三");
        colleague("13600130104", "郑四");
        colleague("13600130105", "冯五");
        // 冯五 is copied in besides the company's default copied people, which is what gives him the
        // copy badge of 1.
        int id = sent("13600130103", "applying", "采购打印机", new String[]{"13600130104"}, "13600130105");
        MainActivityKT main = tab("13600130105");
        assertEquals("1", text(main, R.id.tv_copy_message));
        Activity copied = open(main.findViewById(R.id.fv_approval_copy_to));
        assertTrue(copied instanceof ApprovalListActivity);
        assertEquals("抄送我的", text(copied, R.id.toolbar_tv_title));
        assertTrue(AppDriver.texts(copied).contains("周三的出差申请"));
        // Opening the copied-to-me list marked it read on the server: cc_to_my went from 1 to 0.
        assertEquals(0, counts("13600130105").get("cc_to_my").getAsInt());

        // the approver agrees: the applicant's "sent" list counts it and shows it with the next approver
        assertEquals(0, act("13600130104", "PUT", id, "agree?comment=ok"));
        assertEquals(1, counts("13600130103").get("my_submit").getAsInt());
        main = tab("13600130103");
        assertEquals("1", text(main, R.id.tv_send_message));
        Activity sentList = open(main.findViewById(R.id.fv_approval_send));
        assertEquals("我发起的", text(sentList, R.id.toolbar_tv_title));
        assertTrue(AppDriver.texts(sentList).containsAll(java.util.Arrays.asList("周三的出差申请", "审批中", "催办")));
        // Opening the sent list cleared the applicant's count, which was 1 right after the
        // approver agreed.
        assertEquals(0, counts("13600130103").get("my_submit").getAsInt());

        // 郑四 has already agreed, so the application appears among his approved ones but no longer
        // offers him the agree button.
        Activity approved = open(tab("13600130104").findViewById(R.id.fv_approval_myapro));
        assertEquals("我审批的", text(approved, R.id.toolbar_tv_title));
        assertTrue(AppDriver.texts(approved).contains("周三的出差申请"));
        assertFalse("no longer theirs to agree", AppDriver.texts(approved).contains("同意"));
    }

    @Test
    public void applicantRemindsTheCurrentApproverFromTheSentListAtMostOnceInTenMinutes() {
        colleague("13600130107", "黄三");
        colleague("13600130108", "许四");
        sent("13600130107", "applying", "季度汇报", new String[]{"13600130108"});
        // Clears 许四's my_approve count first, so the count of 1 checked after the reminder can
        // only come from that reminder.
        call("13600130108", "PUT", "api/v1/approvals/messages?type=my_approve", null);
        Activity sentList = open(tab("13600130107").findViewById(R.id.fv_approval_send));
        clickText(sentList, "催办");
        assertEquals("已提醒当前审批人", ShadowToast.getTextOfLatestToast());
        assertEquals(1, counts("13600130108").get("my_approve").getAsInt());
        // A second reminder right after the first falls inside the ten-minute window and is
        // refused with its own toast.
        clickText(sentList, "催办");
        assertEquals("已提醒过当前审批人，请 10 分钟后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startingAnApplicationOffersTheCarFormAndTheBookingScreens() {
        MainActivityKT main = tab(ApprovalSteps.ZHAO);
        click(main.findViewById(R.id.approval_rl_add));
        // The type picker is a dialog grid; performItemClick gets the view, the position and an id
        // equal to the position, so position 4 opens the train home rather than a form.
        GridView types = ShadowDialog.getLatestDialog().findViewById(R.id.approval_type_gv);
        types.performItemClick(types.getChildAt(4), 4, 4);
        assertEquals(TrainHomeActivityKT.class.getName(), nextIntent().getComponent().getClassName());

        // The picker is opened again for the second choice: position 0 asks for the application
        // form with orderType "interim_car".
        click(main.findViewById(R.id.approval_rl_add));
        types = ShadowDialog.getLatestDialog().findViewById(R.id.approval_type_gv);
        types.performItemClick(types.getChildAt(0), 0, 0);
        Intent form = nextIntent();
        assertEquals(ApprovalCreateNewActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("interim_car", form.getStringExtra("orderType"));
    }

    @Test
    public void signedOutTabShowsNothingAndAsksToSignIn() {
        AppDriver.route(AppDriver.launch());
        MainActivityKT main = tab();
        // Without a user the tab shows the empty text, and tapping a list entry asks for the login
        // screen instead of the list.
        assertTrue(AppDriver.texts(main).contains("暂无审批信息"));
        click(main.findViewById(R.id.fv_approval_myapro));
        assertEquals(LoginActivityKT.class.getName(), nextIntent().getComponent().getClassName());
    }
}
