/*
 * Robolectric tests that drive the "Mine" tab of the main screen. Each test starts signed out,
 * signs in under its own cell number through AppDriver and shows tab 3 with Screens. It then
 * clicks views or feeds text to the scanner screen. Finally it checks the screen the app asked for
 * next, the text of the latest dialog, or server-side state read through MineApi.
 * Screens.nextScreen only reads requested intents and never starts them, so a prompt shown before
 * a screen can still be checked.
 */
package com.elrevex.enterprisehouse100.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.AddressManageActivityKT;
import com.elrevex.enterprisehouse100.activity.LoginActivityKT;
import com.elrevex.enterprisehouse100.activity.MainActivityKT;
import com.elrevex.enterprisehouse100.activity.MyWebActivityKT;
import com.elrevex.enterprisehouse100.activity.ShareEnterpriseActivity;
import com.elrevex.enterprisehouse100.bus.activity.BusOrderListActivityKT;
import com.elrevex.enterprisehouse100.dialog.ShareDialog;
import com.elrevex.enterprisehouse100.express.activity.ExpressAddressActivity;
import com.elrevex.enterprisehouse100.fragment.AllOrderActivityKT;
import com.elrevex.enterprisehouse100.hotel.activity.HotelOrderListActivity;
import com.elrevex.enterprisehouse100.jd.jd_address.JDAddressActivity;
import com.elrevex.enterprisehouse100.lib_zxing.activity.CaptureActivity;
import com.elrevex.enterprisehouse100.train.activity.TrainOrderListActivityKT;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.MineApi;

/** The "Mine" tab: header, quota, order shortcuts, all orders, travel rules, scanning a company or coupon QR. */
@RunWith(RobolectricTestRunner.class)
public class MineTabTest {

    /**
     * Backend reached through AppDriver; tests read its usersByCell map to check what the app
     * sent.
     */
    private Backend backend;
    /**
     * MineApi module of that backend, used to seed quota and to read memberships and coupons.
     */
    private MineApi mine;

    @Before
    public void setUp() {
        // Sign out before each test, so that state left by another test does not leak in. Tests
        // that need a user sign in on their own.
        AppDriver.signOut();
        backend = AppDriver.backend();
        mine = backend.module(MineApi.class);
    }

    @Test
    public void headerShowsUserCompanyAndRemainingQuota() {
        JsonObject user = AppDriver.signIn("13700000101");
        // Spends 119.5 of the user's quota on the server before the tab loads. The expected
        // "4880.5/5000" below is the remainder: 5000 − 119.5 = 4880.5.
        mine.useQuota(user, 119.5);
        // Index 3 is the Mine tab, the same index Screens.mineTab uses. tab() relaunches, routes
        // to the main screen and clicks "rl_tab_3".
        MainActivityKT main = Screens.tab(3);
        assertTrue(AppDriver.texts(main).containsAll(java.util.Arrays.asList("用户0101", "示例科技有限公司", "4880.5/5000")));
    }

    @Test
    public void signedOutMineAsksToSignIn() {
        AppDriver.route(AppDriver.launch());
        MainActivityKT main = Screens.tab(3);
        assertTrue(AppDriver.texts(main).contains("登录 / 注册"));
        // When signed in, this same view opens the profile (see ProfileTest.profile). Signed out,
        // it asks for the login screen instead.
        Screens.click(main, R.id.fragment_mine_tv_info);
        assertEquals(LoginActivityKT.class.getName(), Screens.nextScreen());
    }

    @Test
    public void orderShortcutsOpenTheirListsAfterTheModulePrompt() {
        MainActivityKT main = Screens.mineTab("13700000102");
        Screens.clickText(main, "火车票");
        // nextScreen drains every requested intent. So the train list request is consumed here,
        // and the null check below sees only what the coach click asked for.
        assertEquals(TrainOrderListActivityKT.class.getName(), Screens.nextScreen());
        // the coach module has a prompt to read first
        Screens.clickText(main, "汽车票");
        assertTrue(AppDriver.dialogTexts().contains("汽车票需在发车前 2 小时取票。"));
        // While the module prompt is up, no list screen has been requested.
        assertNull(Screens.nextScreen());
        // false picks the left button of the prompt dialog; only after it is the coach order list
        // requested.
        Screens.dialogButton(false);
        assertEquals(BusOrderListActivityKT.class.getName(), Screens.nextScreen());
    }

    @Test
    public void allOrdersOpensABusinessList() {
        // Screens.open clicks the "all" view, starts whatever screen was requested, and fails if
        // none was.
        Activity all = Screens.open(Screens.mineTab("13700000103"), R.id.fragment_mine_tv_all);
        assertTrue(all instanceof AllOrderActivityKT);
        // clickText scrolls a list if the row is not yet shown. It then clicks the nearest
        // ancestor that has a click listener.
        Screens.clickText(all, "酒店订单");
        assertEquals(HotelOrderListActivity.class.getName(), Screens.nextScreen());
    }

    @Test
    public void travelRulesPageShowsTheCompanyRules() throws Exception {
        Activity web = Screens.open(Screens.mineTab("13700000104"), R.id.fragment_mine_ll_permission);
        assertTrue(web instanceof MyWebActivityKT);
        // Robolectric's WebView shadow records the last URL handed to it without loading anything.
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        // The rules page is addressed by the backend's base URL plus a path carrying the user's
        // cell number as a query parameter.
        assertEquals(backend.baseUrl() + "front/rules?cell=13700000104", url);
        // Screens.page fetches that same URL over HTTP from the backend, percent-encoding it
        // first, and returns the whole body.
        assertTrue(Screens.page(url).contains("酒店：每晚不超过 500 元"));
    }

    @Test
    public void addressBookHubOpensExpressAndPurchaseAddresses() {
        Activity hub = Screens.open(Screens.mineTab("13700000108"), R.id.fragment_mine_ll_address);
        assertTrue(hub instanceof AddressManageActivityKT);
        Screens.click(hub, R.id.address_manage_rl_express);
        assertEquals(ExpressAddressActivity.class.getName(), Screens.nextScreen());
        // The previous nextScreen call drained the express request, so this check sees only what
        // the purchase-address row asked for.
        Screens.click(hub, R.id.address_manage_rl_buy);
        assertEquals(JDAddressActivity.class.getName(), Screens.nextScreen());
    }

    @Test
    public void recommendOpensTheWechatShareSheet() {
        Activity share = Screens.open(Screens.mineTab("13700000109"), R.id.fragment_mine_rl_recommend);
        assertTrue(share instanceof ShareEnterpriseActivity);
        Screens.click(share, R.id.share_button);
        // ShadowDialog keeps the last dialog created; the share button must have built a
        // ShareDialog and shown it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void scanningACompanyQrAsksToJoinIt() {
        MainActivityKT main = Screens.mineTab("13700000105");
        Screens.click(main, R.id.fragment_mine_tv_scan);
        // Screens.scan follows into CaptureActivity, types this text into its result field,
        // confirms, and hands the result back to main. The link names company ORG002, with its
        // display name in "orgin".
        Screens.scan(main, "http://qr.example/join?code=ORG002&orgin=示例物流有限公司");
        // A join request made by scan stays in the unapproved status on the server until approved.
        assertEquals("未审核", mine.membership(backend.usersByCell.get("13700000105"), "ORG002"));
    }

    @Test
    public void unknownCompanyQrOffersAnotherScan() {
        MainActivityKT main = Screens.mineTab("13700000106");
        Screens.click(main, R.id.fragment_mine_tv_scan);
        // ORG404 is a code the backend does not know, so the app shows the "company does not
        // exist" prompt.
        Screens.scan(main, "http://qr.example/join?code=ORG404&orgin=x");
        assertTrue(AppDriver.dialogTexts().contains("企业不存在，请确认二维码是否正确"));
        // The right button must reopen the scanner: the next scan's follow asserts that a
        // CaptureActivity was started.
        Screens.dialogButton(true);
        // the code may be the link's last parameter
        Screens.scan(main, "http://qr.example/join?code=ORG002");
        assertEquals("未审核", mine.membership(backend.usersByCell.get("13700000106"), "ORG002"));
    }

    @Test
    public void scanningACouponCodeExchangesItOnce() {
        MainActivityKT main = Screens.mineTab("13700000107");
        Screens.click(main, R.id.fragment_mine_tv_scan);
        // Coupon codes are scanned as plain text in the form "mod=<module>:<code>".
        Screens.scan(main, "mod=taxi:WELFARE10");
        // The message argument prints every dialog text if the expected success line is missing.
        assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().contains("兑换成功，获得用车券 10 元"));
        assertEquals(1, mine.coupons(backend.usersByCell.get("13700000107")).size());
        Screens.dialogButton(false);
        // The left button of the success dialog leads to the welfare screen.
        assertEquals(WelfareActivity.class.getName(), Screens.nextScreen());

        Screens.click(main, R.id.fragment_mine_tv_scan);
        // Scanning the same code a second time is refused by the server as already used.
        Screens.scan(main, "mod=taxi:WELFARE10");
        assertTrue(AppDriver.dialogTexts().contains("兑换码已被使用"));
    }
}
