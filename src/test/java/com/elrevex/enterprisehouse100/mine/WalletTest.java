/*
 * Exercises the company wallet reached from the "Mine" tab against seeded backend data for two
 * phone numbers. 13700000301 manages the credit company and sees the wallet row; 13700000302 does
 * not. The wallet() helper opens the screen and checks its type, and the apply, history and bill
 * screens are opened from it. A credit request made on the apply screen is handed back to the
 * wallet with AppDriver.returnResult before the wallet's pending state is read.
 */
package com.elrevex.enterprisehouse100.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.AllBillActivity;
import com.elrevex.enterprisehouse100.activity.ApplyAmountActivity;
import com.elrevex.enterprisehouse100.activity.ApplyHistoryActivity;
import com.elrevex.enterprisehouse100.activity.CompanyPurseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;

/** The company wallet of a company manager: balance, this month's bill, raising the credit, requests, bills. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @Before
    public void setUp() {
        AppDriver.signOut();
    }

    /** The wallet screen of the manager that the seeded credit company names, opened from the "Mine" tab. */
    private Activity wallet() {
        Activity purse = Screens.open(Screens.mineTab("13700000301"), R.id.fragment_mine_ll_burse);
        assertTrue(purse instanceof CompanyPurseActivity);
        return purse;
    }

    @Test
    public void walletShowsCreditLeftAndThisMonthsBill() {
        List<String> texts = AppDriver.texts(wallet());
        LocalDate now = LocalDate.now();
        // The month label uses the unpadded month number, so a March run expects "3月". The two
        // amounts add up to the limit the apply screen shows: 37199.5 + 12800.5 = 50000.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("授信支付剩余金额", "¥37199.5", "申请提额",
                now.getYear() + "年" + now.getMonthValue() + "月账单", "剩余应还", "¥12800.5")));
    }

    @Test
    public void walletRowIsOnlyForManagers() {
        View wallet = Screens.mineTab("13700000302").findViewById(R.id.fragment_mine_ll_burse);
        // For a user who is not the company's manager, the row is hidden with GONE.
        assertEquals(View.GONE, wallet.getVisibility());
    }

    @Test
    public void raisingTheCreditNeedsAHigherAmountThenShowsAsPending() {
        Activity purse = wallet();
        Activity apply = Screens.open(purse, R.id.company_purse_tbv_apply_limit);
        assertTrue(apply instanceof ApplyAmountActivity);
        assertTrue(AppDriver.texts(apply).contains("当前额度50000"));
        // An empty amount is refused before any comparison with the limit.
        Screens.click(apply, R.id.apply_amount_tbv_apply);
        assertEquals("请填写金额", ShadowToast.getTextOfLatestToast());
        Screens.type(apply, R.id.apply_amount_et_amount, "40000");
        // 40000 is below the current limit of 50000, so it is refused as not higher.
        Screens.click(apply, R.id.apply_amount_tbv_apply);
        assertEquals("申请额度须高于当前额度", ShadowToast.getTextOfLatestToast());
        Screens.type(apply, R.id.apply_amount_et_amount, "80000");
        Screens.type(apply, R.id.apply_amount_et_remark, "业务扩张");
        Screens.click(apply, R.id.apply_amount_tbv_apply);
        assertEquals("申请成功", ShadowToast.getTextOfLatestToast());
        // The wallet is checked for "审核中" only after the apply screen's result has been passed
        // back to it.
        AppDriver.returnResult(purse, apply);
        assertTrue(AppDriver.texts(purse).contains("审核中"));

        Activity history = Screens.open(purse, R.id.company_purse_rl_apply_his);
        assertTrue(history instanceof ApplyHistoryActivity);
        assertTrue(AppDriver.texts(history).containsAll(java.util.Arrays.asList("¥80000", "业务扩张", "审核中")));
    }

    @Test
    public void allBillsListsThisMonthAndEarlierBills() {
        Activity bills = Screens.open(wallet(), R.id.company_purse_rl_all_bill);
        assertTrue(bills instanceof AllBillActivity);
        // This month's bill repeats the 12800.5 shown on the wallet; 9650 is the seeded bill of an
        // earlier month.
        assertTrue(AppDriver.texts(bills).containsAll(java.util.Arrays.asList("¥12800.5", "上月账单", "¥9650", "前月账单")));
    }
}
