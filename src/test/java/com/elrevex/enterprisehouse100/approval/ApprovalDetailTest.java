package com.elrevex.enterprisehouse100.approval;

import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.act;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.approvals;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.call;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.click;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.clickText;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.colleague;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.dialogButton;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.open;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.sent;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.tab;
import static com.elrevex.enterprisehouse100.approval.ApprovalSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.approval.activity.ApprovalCommentActivity;
import com.elrevex.enterprisehouse100.approval.activity.ApprovalDetailActivity;
import com.elrevex.enterprisehouse100.train.activity.TrainServiceActivityKT;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.TrainApi;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

/** The detail of an application: agree, remind, withdraw, the approval flow, the linked order. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalDetailTest {

    @Before
    public void setUp() {
        AppDriver.signOut();
    }

    /** The detail of an application, opened from the approvals tab of this user. */
    private static Activity detail(String cell, String title) {
        Activity main = tab(cell);
        clickText(main, title);
        Activity detail = AppDriver.follow();
        assertTrue(String.valueOf(detail), detail instanceof ApprovalDetailActivity);
        return detail;
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Agrees with a reason on the opinion screen and goes back to the detail. */
    private static void agree(Activity detail, String reason) {
        Activity opinion = open(detail.findViewById(R.id.rl_agree_approval));
        assertTrue(opinion instanceof ApprovalCommentActivity);
        assertEquals("请输入同意理由", ((EditText) opinion.findViewById(R.id.remark_et_content)).getHint().toString());
        ((EditText) opinion.findViewById(R.id.remark_et_content)).setText(reason);
        click(opinion.findViewById(R.id.tbv_send_comment));
        assertEquals("同意审批成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(opinion.isFinishing());
        AppDriver.returnResult(detail, opinion);
    }

    @Test
    public void approversAgreeInTurnUntilTheApplicationIsApproved() {
        colleague("13600130301", "陈一");
        colleague("13600130302", "林二");
        int id = sent("13600130301", "applying", "去广州谈合作", new String[]{"13600130302"});
        Activity detail = detail("13600130302", "陈一的出差申请");
        assertEquals("审批中", text(detail, R.id.tv_approval_status));
        assertTrue(AppDriver.texts(detail).containsAll(Arrays.asList("去广州谈合作", "北京市", "经济型", "发起申请", "审批中", "待审批")));
        assertTrue(shown(detail, R.id.rl_agree_approval) && shown(detail, R.id.rl_refuse_approval));
        assertFalse(shown(detail, R.id.rl_withdraw_approval) || shown(detail, R.id.rl_reminder_approval));

        agree(detail, "同意，注意控制费用");
        assertEquals("审批中", text(detail, R.id.tv_approval_status));
        assertTrue(AppDriver.texts(detail).containsAll(Arrays.asList("林二", "已同意", "陈总", "审批中")));
        JsonObject agreed = approvals().approval(id).getAsJsonArray("processes").get(1).getAsJsonObject();
        assertEquals("同意，注意控制费用", agreed.get("content").getAsString());
        assertFalse("now the company's approver decides", shown(detail, R.id.rl_agree_approval));

        detail = detail(ApprovalSteps.BOSS, "陈一的出差申请");
        agree(detail, "");
        assertEquals("已通过", text(detail, R.id.tv_approval_status));
        assertTrue(shown(detail, R.id.img_approval_success));
        assertEquals("approved", approvals().approval(id).get("status").getAsString());
    }

    @Test
    public void applicantRemindsTheCurrentApproverAtMostOnceInTenMinutes() {
        colleague("13600130303", "黄三");
        colleague("13600130304", "许四");
        sent("13600130303", "applying", "季度汇报", new String[]{"13600130304"});
        call("13600130304", "PUT", "api/v1/approvals/messages?type=my_approve", null);
        Activity detail = detail("13600130303", "黄三的出差申请");
        assertTrue(shown(detail, R.id.rl_withdraw_approval) && shown(detail, R.id.rl_reminder_approval));
        click(detail.findViewById(R.id.rl_reminder_approval));
        assertEquals("已提醒当前审批人", ShadowToast.getTextOfLatestToast());
        JsonObject counts = call("13600130304", "GET", "api/v1/approvals/messages", null).getAsJsonObject("data");
        assertEquals(1, counts.get("my_approve").getAsInt());
        click(detail.findViewById(R.id.rl_reminder_approval));
        assertEquals("已提醒过当前审批人，请 10 分钟后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void applicantWithdrawsAndTheApproverCanNoLongerDecide() {
        colleague("13600130305", "蒋五");
        colleague("13600130306", "沈六");
        int id = sent("13600130305", "applying", "临时出差", new String[]{"13600130306"});
        Activity detail = detail("13600130305", "蒋五的出差申请");
        click(detail.findViewById(R.id.rl_withdraw_approval));
        dialogButton(true);
        assertEquals("已撤回", text(detail, R.id.tv_approval_status));
        assertFalse(shown(detail, R.id.rl_withdraw_approval) || shown(detail, R.id.rl_reminder_approval));
        assertTrue(AppDriver.texts(detail).contains("已撤回"));
        assertEquals(422, act("13600130306", "PUT", id, "agree?comment="));
        assertEquals("withdraw", approvals().approval(id).get("status").getAsString());
    }

    @Test
    public void orderApplicationOpensTheLinkedOrder() {
        JsonObject user = colleague("13600130307", "韩七");
        approvals().overLimit(user, "H2400000701", "hotel_order", "880.00", Arrays.asList("超出住宿标准 380 元/晚"),
                Arrays.asList("上海住宿标准 500 元/晚"));
        // sent from the hotel order screen with its order
        String form = "{\"status\":\"applying\",\"category\":\"evection\",\"description\":\"展会期间酒店涨价\","
                + "\"approve_users\":[{\"user_id\":" + ApprovalSteps.id(ApprovalSteps.BOSS) + ",\"is_end\":true,\"step\":1}],"
                + "\"cc_users\":[{\"user_id\":" + ApprovalSteps.id(ApprovalSteps.ACCOUNTANT) + ",\"is_default\":true}],"
                + "\"items\":[{\"itemable_id\":\"H2400000701\",\"itemable_type\":\"hotel_order\"}]}";
        assertEquals(0, call("13600130307", "POST", "api/v1/approvals", form).get("code").getAsInt());
        Activity detail = detail("13600130307", "韩七的出差申请");
        List<String> texts = AppDriver.texts(detail);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("酒店", "880.00", "超出住宿标准 380 元/晚\n",
                "上海住宿标准 500 元/晚\n")));
        click(detail.findViewById(R.id.tv_go_order_detail));
        android.content.Intent order = ApprovalSteps.nextIntent();
        assertEquals(com.elrevex.enterprisehouse100.hotel.activity.HotelOrderInfoActivity.class.getName(),
                order.getComponent().getClassName());
        assertEquals("H2400000701", order.getStringExtra("order_no"));
    }

    @Test
    public void approverHandsTheApplicationToAColleague() {
        colleague("13600130308", "杨八");
        colleague("13600130309", "朱九");
        int id = sent("13600130308", "applying", "客户拜访", new String[]{"13600130309"});
        Activity detail = detail("13600130309", "杨八的出差申请");
        Activity org = open(detail.findViewById(R.id.rl_deliver_approval));
        clickText(org, "财务部");
        // in the department's list (people picked before are offered above it too)
        clickText(org.findViewById(R.id.tissue_structure_lv), "李经理");
        assertTrue("the chosen colleague is handed back", org.isFinishing());
        AppDriver.returnResult(detail, org);
        List<String> texts = AppDriver.texts(detail);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("已转交", "李经理", "审批中")));
        assertFalse(shown(detail, R.id.rl_agree_approval));
        JsonObject now = approvals().approval(id);
        assertEquals("李经理", now.getAsJsonArray("approve_users").get(0).getAsJsonObject().get("user_name").getAsString());
        assertEquals(0, act(ApprovalSteps.MANAGER, "PUT", id, "agree?comment="));
    }

    @Test
    public void failedPaymentOfAnApprovedOrderIsBookedAgainWithTheApproval() {
        JsonObject user = colleague("13600130310", "秦十");
        String day = LocalDate.now().plusDays(5).format(DateTimeFormatter.BASIC_ISO_DATE);
        JsonObject train = AppDriver.backend().module(TrainApi.class).search("北京", "上海", day)
                .getAsJsonArray("trains").get(0).getAsJsonObject();
        JsonObject booking = new JsonObject();
        booking.addProperty("train_at", day);
        booking.addProperty("train_no", train.get("trainNo").getAsString());
        booking.addProperty("from_station", train.get("fromStation").getAsString());
        booking.addProperty("to_station", train.get("toStation").getAsString());
        booking.addProperty("seat_class", train.getAsJsonObject("tickets").keySet().iterator().next());
        booking.add("passengers", new com.google.gson.JsonParser().parse("[{\"name\":\"秦十\",\"id_no\":\"110101199001011234\"}]"));
        JsonObject order = call("13600130310", "POST", "api/v1/train/orders", booking.toString()).getAsJsonObject("data");
        String no = order.get("no").getAsString();
        approvals().overLimit(user, no, "train_order", order.get("total_amount").getAsString(),
                Arrays.asList("超出差旅标准：一等座"), Arrays.asList("企业规定乘坐二等座"));
        String form = "{\"status\":\"applying\",\"category\":\"evection\",\"description\":\"二等座已售完\","
                + "\"approve_users\":[{\"user_id\":" + ApprovalSteps.id(ApprovalSteps.BOSS) + ",\"is_end\":true,\"step\":1}],"
                + "\"cc_users\":[{\"user_id\":" + ApprovalSteps.id(ApprovalSteps.ACCOUNTANT) + ",\"is_default\":true}],"
                + "\"items\":[{\"itemable_id\":\"" + no + "\",\"itemable_type\":\"train_order\"}]}";
        int id = call("13600130310", "POST", "api/v1/approvals", form).getAsJsonObject("data").get("id").getAsInt();
        assertEquals(0, act(ApprovalSteps.BOSS, "PUT", id, "agree?comment="));
        approvals().payResult(no, false);

        // no longer waiting for anyone: opened from the applications the user sent
        Activity sent = open(tab("13600130310").findViewById(R.id.fv_approval_send));
        clickText(sent, "秦十的出差申请");
        Activity detail = AppDriver.follow();
        assertEquals("已通过", text(detail, R.id.tv_approval_status));
        assertTrue(AppDriver.texts(detail).containsAll(Arrays.asList("火车票", "支付失败", "重新预订")));
        click(detail.findViewById(R.id.tv_go_order_detail));
        assertEquals(no, ApprovalSteps.nextIntent().getStringExtra("order_no"));
        click(detail.findViewById(R.id.tv_pay_again));
        android.content.Intent again = ApprovalSteps.nextIntent();
        assertEquals(TrainServiceActivityKT.class.getName(), again.getComponent().getClassName());
        assertEquals(id, again.getIntExtra("approve_id", 0));
        assertEquals(String.valueOf(id), again.getStringExtra("approve_item_id"));
    }
}
