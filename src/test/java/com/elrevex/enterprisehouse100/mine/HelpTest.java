/*
 * Robolectric tests of the help centre, reached from the mine tab. They cover question lists by
 * category tab, the answer page with its helped and not-helped buttons, the support-line dialog,
 * and the search screen. Each test starts signed out and opens the help centre with its own phone
 * number. Votes are checked through the backend's helpVotes, where index 0 counts "helped" and
 * index 1 "not helped" by question number. Two tests time the search, which searches at most once
 * in 150 ms.
 */
package com.elrevex.enterprisehouse100.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.HelpActivityKT;
import com.elrevex.enterprisehouse100.activity.HelpDetailActivity;
import com.elrevex.enterprisehouse100.activity.HelpSearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.MineApi;

/** The help centre: questions by category, the answer and whether it helped, searching. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * Set again before each test from the backend, to read vote counts.
     */
    private MineApi mine;

    @Before
    public void setUp() {
        AppDriver.signOut();
        mine = AppDriver.backend().module(MineApi.class);
    }

    private static Activity help(String cell) {
        Activity help = Screens.open(Screens.mineTab(cell), R.id.fragment_mine_rl_help);
        assertTrue(help instanceof HelpActivityKT);
        return help;
    }

    @Test
    public void categoryQuestionOpensItsAnswerAndRecordsThatItHelped() {
        Activity help = help("13700000501");
        assertTrue(AppDriver.texts(help).containsAll(java.util.Arrays.asList("账户", "发票", "如何修改支付密码？")));
        ((TabLayout) help.findViewById(R.id.help_tab)).getTabAt(1).select();
        AppDriver.settle();
        assertFalse(AppDriver.texts(help).contains("如何修改支付密码？"));
        Screens.clickText(help, "发票多久可以开出？");
        Activity detail = AppDriver.follow();
        assertTrue(detail instanceof HelpDetailActivity);
        assertTrue(AppDriver.texts(detail).contains("A:订单完成后可申请发票，电子发票一般 1-3 个工作日开出。"));
        Screens.click(detail, R.id.help_detail_iv_yes);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // A helped vote shows a toast and closes the answer page.
        assertTrue(detail.isFinishing());
        // Question 53's helped count goes to 1.
        assertEquals(1, mine.helpVotes(53)[0]);
    }

    @Test
    public void unsolvedAnswerOffersTheSupportLine() {
        Activity help = help("13700000503");
        Screens.clickText(help, "如何加入企业？");
        Activity detail = AppDriver.follow();
        Screens.click(detail, R.id.help_detail_tbv_contact);
        // The number is read from the dialog, so the dial check below does not depend on a fixed
        // number.
        TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.server_contact_tv_contact);
        String phone = shown.getText().toString();
        Screens.dialogClick(R.id.server_contact_rl_contact);
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries exactly the number the dialog showed.
        assertEquals("tel:" + phone, dial.getDataString());
        Screens.click(detail, R.id.help_detail_iv_no);
        // The not-helped button raises question 2's second count to 1.
        assertEquals(1, mine.helpVotes(2)[1]);
    }

    @Test
    public void searchShowsMatchingQuestionsOrTheEmptyNotice() throws InterruptedException {
        Activity search = Screens.open(help("13700000502"), R.id.toolbar_iv_right);
        assertTrue(search instanceof HelpSearchActivity);
        Screens.type(search, R.id.help_search_et_search, "企业");
        AppDriver.settle();
        assertTrue(AppDriver.texts(search).contains("如何加入企业？"));
        Screens.clickText(search, "如何加入企业？");
        assertTrue(AppDriver.follow() instanceof HelpDetailActivity);
        // the screen searches at most once in 150 ms
        Thread.sleep(200);
        // No question matches "火星", so the screen shows the empty notice instead of a list.
        Screens.type(search, R.id.help_search_et_search, "火星");
        AppDriver.settle();
        assertTrue(AppDriver.texts(search).contains("查询不到帮助信息哦"));
    }

    @Test
    public void theLastWordTypedIsSearchedEvenWhenTypedQuickly() {
        Activity search = Screens.open(help("13700000504"), R.id.toolbar_iv_right);
        Screens.type(search, R.id.help_search_et_search, "火星");
        // Typed at once after "火星", inside the 150 ms window; the list must still show the result
        // for "企业".
        Screens.type(search, R.id.help_search_et_search, "企业");
        AppDriver.settle();
        assertTrue(AppDriver.texts(search).contains("如何加入企业？"));
    }
}
