/*
 * Robolectric tests that drive the app's start, sign-in and main screen through its real
 * activities, dialogs and broadcasts. The backend is reached through its AccountApi module, whose
 * fields the tests set: latest version, update type, queued server errors, users, passwords and
 * verification codes. Dialog buttons are found by their visible text under ShadowDialog's latest
 * dialog. Screen changes are followed through AppDriver. Flows that need a verification code read
 * it from account.lastCode, so the get-code click and a settle must come first.
 */
package com.elrevex.enterprisehouse100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.activity.AppBannerActivity;
import com.elrevex.enterprisehouse100.activity.GuideActivity;
import com.elrevex.enterprisehouse100.activity.LoginActivityKT;
import com.elrevex.enterprisehouse100.activity.MainActivityKT;
import com.elrevex.enterprisehouse100.activity.MyWebActivityKT;
import com.elrevex.enterprisehouse100.activity.RegisterActivity;
import com.elrevex.enterprisehouse100.activity.ResetLoginPasswordActivity;
import com.elrevex.enterprisehouse100.activity.WechatLoginActivity;
import com.elrevex.enterprisehouse100.app.EnterpriseService;
import com.elrevex.enterprisehouse100.bean.ServiceItem;
import com.elrevex.enterprisehouse100.bean.user.UserInfo;
import com.elrevex.enterprisehouse100.dialog.UpdateDialog;
import com.elrevex.enterprisehouse100.fragment.ApprovalFragmentKT;
import com.elrevex.enterprisehouse100.fragment.MineFragmentKT;
import com.elrevex.enterprisehouse100.fragment.ServiceFragmentKT;
import com.elrevex.enterprisehouse100.fragment.SquareFramgent;
import com.elrevex.enterprisehouse100.hotel.activity.HotelBookActivity;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.wxapi.WXEntryActivity;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

import backend.AccountApi;
import backend.Backend;

/** The account jobs of the start path: version check, guide, banner, sign-in ways, company application, home screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private Backend backend;
    private AccountApi account;
    private Context app;

    @Before
    public void setUp() {
        // Each test starts signed out, so tests that need a user call signIn or main(cell)
        // themselves.
        AppDriver.signOut();
        backend = AppDriver.backend();
        account = backend.module(AccountApi.class);
        app = RuntimeEnvironment.getApplication();
    }

    /** The server stand-in outlives the test: it offers the app's own version again and answers normally. */
    @After
    public void tearDown() {
        account.latestVersion = AccountApi.LATEST_VERSION;
        account.updateType = "normal_update";
        account.serverErrors.set(0);
    }

    // ---------------------------------------------------------------- start

    @Test
    public void welcomeStartsTheServiceThatStoresTheSupportPhone() {
        AppDriver.launch();
        // The welcome launch must have started EnterpriseService; Robolectric only records started
        // services, so the test runs its start command by hand.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(EnterpriseService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(EnterpriseService.class, service).create().startCommand(0, 1);
        AppDriver.settle();
        // After settle, the phone number from the server must be stored under contact_phone in
        // preferences.
        assertEquals("400-820-0100", PreferenceUtil.getString(app, "contact_phone", "contact_phone", ""));
    }

    @Test
    public void newerVersionIsOfferedOncePerVersion() {
        // The dialog shows this version as 1.0.5, as the text assertion below checks.
        account.latestVersion = 105;
        Activity welcome = AppDriver.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpdateDialog && dialog.isShowing());
        assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().contains("1.0.5"));
        // Closing the dialog lets the welcome screen move on, and on this first start the route
        // reaches the guide.
        dialog.findViewById(R.id.update_dialog_iv_close).performClick();
        AppDriver.settle();
        assertTrue(AppDriver.route(welcome) instanceof GuideActivity);

        // The second launch sees the same latest version: no update dialog shows and the route
        // skips the guide and ends on main.
        Activity again = AppDriver.route(AppDriver.launch());
        // getLatestDialog can still return the closed dialog from the first launch, so the check
        // also needs it to be showing.
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(again.getClass().getName(), again instanceof MainActivityKT);
    }

    @Test
    public void aNewerVersionTurnsTheMineTabsVersionIntoTheUpdateLink() {
        account.latestVersion = 107;
        AppDriver.signIn("13800000069");
        Activity welcome = AppDriver.launch();
        // Every shown UpdateDialog is closed, whatever order the dialogs appeared in.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof UpdateDialog) {
                dialog.findViewById(R.id.update_dialog_iv_close).performClick();
            }
        }
        AppDriver.settle();
        MainActivityKT main = (MainActivityKT) AppDriver.route(welcome);
        main.findViewById(R.id.rl_tab_3).performClick();
        AppDriver.settle();
        // The test takes an enabled version view on the Mine tab as the sign that it now acts as
        // the update link.
        assertTrue(main.findViewById(R.id.fragment_mine_tv_version).isEnabled());
    }

    @Test
    public void temporaryUpdateIsOfferedAtEveryStart() {
        account.latestVersion = 106;
        account.updateType = "temporary_update";
        // Two launches show that a temporary update is offered again, unlike the normal update in
        // newerVersionIsOfferedOncePerVersion.
        for (int start = 0; start < 2; start++) {
            AppDriver.launch();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof UpdateDialog && dialog.isShowing());
            // The close button is hidden, so this update cannot be closed from the dialog, and the
            // test dismisses it directly.
            assertEquals(View.GONE, dialog.findViewById(R.id.update_dialog_iv_close).getVisibility());
            dialog.dismiss();
        }
    }

    @Test
    public void serverErrorOffersRetryAndRetryGoesOn() {
        // With one queued error the first answer fails and the retry gets a normal answer.
        account.serverErrors.set(1);
        Activity welcome = AppDriver.launch();
        assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().contains("重新连接"));
        clickDialog("重新连接");
        AppDriver.settle();
        assertTrue(AppDriver.route(welcome) instanceof GuideActivity);
    }

    @Test
    public void serviceOffersAnUpdateWhenTheAppComesBackFromHome() {
        MainActivityKT main = main("13800000012");
        // The service is created so it can receive the two broadcasts below.
        Robolectric.buildService(EnterpriseService.class).create();
        AppDriver.settle();
        // The newer version is set only after settle, so the update check caused by the broadcasts
        // is the one that finds it.
        account.latestVersion = 108;
        // The home-key close-system-dialogs broadcast marks the app as sent to the background.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        // what BaseActivity.onRestart sends when the app is opened again
        app.sendBroadcast(new Intent("com.elrevex.enterprisehouse100.enterpriseservice.action.wake.up"));
        AppDriver.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpdateDialog && dialog.isShowing());
        // The dialog must sit on the activity in front, main, not on the service's context.
        assertEquals(main, ((ContextWrapper) dialog.getContext()).getBaseContext());
        assertTrue(AppDriver.dialogTexts().contains("1.0.8"));
    }

    @Test
    public void guideSkipOpensMain() {
        Activity guide = AppDriver.route(AppDriver.launch());
        guide.findViewById(R.id.guide_v_click_area).performClick();
        assertTrue(AppDriver.follow() instanceof MainActivityKT);
    }

    @Test
    public void guideMovesOnToMainByItself() {
        Activity guide = AppDriver.route(AppDriver.launch());
        // Eleven seconds of simulated time let the guide finish and open main without a click.
        AppDriver.settle(Duration.ofSeconds(11));
        assertTrue(guide.isFinishing());
        assertTrue(AppDriver.follow() instanceof MainActivityKT);
    }

    @Test
    public void theServersAdIsDownloadedThenShownAtTheNextStart() {
        AppDriver.signIn("13800000011");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        AppDriver.launch();
        Activity first = AppDriver.follow();
        assertTrue(first.getClass().getName(), first instanceof AppBannerActivity);
        // nothing cached yet: main opens at once, and the banner screen stays until the ad is downloaded
        for (int i = 0; i < 100 && !first.isFinishing(); i++) {
            AppDriver.settle();
        }
        assertTrue(first.isFinishing());
        // The second launch finds the cached ad, shows it on the banner screen, then continues to
        // main.
        AppDriver.launch();
        Activity banner = AppDriver.follow();
        assertTrue(banner.getClass().getName(), banner instanceof AppBannerActivity);
        assertNotNull(((ImageView) banner.findViewById(R.id.img_banner)).getDrawable());
        assertTrue(AppDriver.follow() instanceof MainActivityKT);
    }

    // ---------------------------------------------------------------- sign-in

    private LoginActivityKT login() {
        // setup() runs create, start and resume, so the screen is ready for clicks.
        return Robolectric.buildActivity(LoginActivityKT.class).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private LoginActivityKT passwordLogin(String cell, String password) {
        LoginActivityKT login = login();
        login.findViewById(R.id.toolbar_tv_right).performClick();
        type(login, R.id.login_et_phone, cell);
        type(login, R.id.login_et_pass, password);
        login.findViewById(R.id.login_tbv_login).performClick();
        // The caller checks the route and dialogs only after settle.
        AppDriver.settle();
        return login;
    }

    @Test
    public void passwordSignInReachesMain() {
        account.newUser("13800000021");
        account.setPassword("13800000021", "pass2021");
        LoginActivityKT login = passwordLogin("13800000021", "pass2021");
        assertTrue(AppDriver.route(login) instanceof MainActivityKT);
        assertEquals("13800000021", UserInfo.getUserInfo(app).cell);
    }

    @Test
    public void passwordSignInErrors() {
        account.newUser("13800000022");
        account.setPassword("13800000022", "right");
        // A known number with the wrong password gets the wrong-credentials text.
        passwordLogin("13800000022", "wrong");
        assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().contains("手机号或密码错误"));

        // An unknown number instead gets the not-registered text, and its 确定 button opens
        // RegisterActivity.
        passwordLogin("13800000023", "any");
        assertTrue(AppDriver.dialogTexts().toString(), AppDriver.dialogTexts().contains("该手机号尚未注册"));
        clickDialog("确定");
        assertTrue(AppDriver.follow() instanceof RegisterActivity);
    }

    @Test
    public void agreementOpensTheWebPage() {
        LoginActivityKT login = login();
        login.findViewById(R.id.login_tv_agreement).performClick();
        Activity web = AppDriver.follow();
        assertTrue(web instanceof MyWebActivityKT);
        WebView view = find(web.getWindow().getDecorView(), WebView.class);
        // The agreement page is the backend's base URL plus home/user_deal.
        assertEquals(backend.baseUrl() + "home/user_deal", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void registerAppliesForACompanyAccount() {
        LoginActivityKT login = login();
        login.findViewById(R.id.login_iv_apply).performClick();
        Activity register = AppDriver.follow();
        type(register, R.id.register_et_company, "新星贸易有限公司");
        type(register, R.id.register_et_name, "王五");
        type(register, R.id.register_et_cell, "13800000031");
        register.findViewById(R.id.register_tv_get_code).performClick();
        AppDriver.settle();
        // Counting before the wrong code shows that a rejected code stores no application.
        int before = account.applications().size();
        // The trailing x makes the code wrong whatever code the backend issued.
        type(register, R.id.register_et_code, "000000x");
        register.findViewById(R.id.register_tbv_submit).performClick();
        AppDriver.settle();
        assertTrue(AppDriver.dialogTexts().contains("验证码错误"));
        assertEquals(before, account.applications().size());
        clickDialog("确定");

        // lastCode is the code the backend issued after the get-code click above.
        type(register, R.id.register_et_code, account.lastCode("13800000031"));
        List<String> broadcasts = new ArrayList<>();
        // The receiver is registered before the submit so the test can count exactly one
        // company-created broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.elrevex.enterprisehouse100.create.new.company"));
        register.findViewById(R.id.register_tbv_submit).performClick();
        AppDriver.settle();
        // The newest application is the last entry of the list.
        JsonObject applied = account.applications().get(account.applications().size() - 1);
        assertEquals("新星贸易有限公司", applied.get("name").getAsString());
        assertEquals("王五", applied.get("contact_name").getAsString());
        assertEquals("13800000031", applied.get("cell").getAsString());
        assertEquals(1, broadcasts.size());
        // The success dialog's button closes the register screen.
        clickDialog("我知道了");
        assertTrue(register.isFinishing());
    }

    @Test
    public void resetPasswordThenSignInWithIt() {
        account.newUser("13800000041");
        LoginActivityKT login = login();
        login.findViewById(R.id.toolbar_tv_right).performClick();
        // This button opens ResetLoginPasswordActivity, as the next assertion checks.
        login.findViewById(R.id.login_tbv_code).performClick();
        Activity reset = AppDriver.follow();
        assertTrue(reset instanceof ResetLoginPasswordActivity);
        type(reset, R.id.reset_password_et_cell, "13800000041");
        reset.findViewById(R.id.reset_password_tv_get_code).performClick();
        AppDriver.settle();
        type(reset, R.id.reset_password_et_code, account.lastCode("13800000041"));
        type(reset, R.id.reset_password_et_pass, "newpass41");
        type(reset, R.id.reset_password_et_repass, "newpass41");
        reset.findViewById(R.id.reset_password_tbv_sure).performClick();
        AppDriver.settle();
        assertTrue(reset.isFinishing());

        // The same login screen is used after the reset screen finishes, so signing in with the
        // new password shows the reset reached the backend.
        type(login, R.id.login_et_phone, "13800000041");
        type(login, R.id.login_et_pass, "newpass41");
        login.findViewById(R.id.login_tbv_login).performClick();
        AppDriver.settle();
        assertTrue(AppDriver.route(login) instanceof MainActivityKT);
    }

    /** What the WeChat app does when its user agrees: hands the code to the app's WXEntryActivity through the SDK. */
    private void wechatAnswers(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = "wechat_login_state";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        // The target class sends the reply to WXEntryActivity in the app's own package, which the
        // test then follows.
        args.targetClassName = app.getPackageName() + ".wxapi.WXEntryActivity";
        args.bundle = bundle;
        args.content = "weixin://sendresp";
        MMessageActV2.send(app, args);
    }

    @Test
    public void wechatSignInBindsAPhoneOnceThenSignsInDirectly() {
        ActivityController<LoginActivityKT> first = Robolectric.buildActivity(LoginActivityKT.class).setup();
        first.get().findViewById(R.id.login_iv_wechat).performClick();
        // wechatGrant's return value is passed on as the code in the reply.
        wechatAnswers(account.wechatGrant("wx-openid-51", "微信用户51"));
        assertTrue(AppDriver.follow() instanceof WXEntryActivity);
        Activity bind = AppDriver.follow();
        assertTrue(bind instanceof WechatLoginActivity);
        assertTrue(AppDriver.texts(bind).contains("微信用户51"));
        first.destroy();
        type(bind, R.id.wechat_et_phone, "13800000051");
        bind.findViewById(R.id.wechat_tbv_code).performClick();
        AppDriver.settle();
        type(bind, R.id.wechat_et_code, account.lastCode("13800000051"));
        bind.findViewById(R.id.wechat_tbv_login).performClick();
        AppDriver.settle();
        assertTrue(AppDriver.route(bind) instanceof MainActivityKT);
        // After binding, the backend user for this number holds the openid under wechat_profile.
        assertEquals("wx-openid-51", backend.usersByCell.get("13800000051")
                .getAsJsonObject("wechat_profile").get("openid").getAsString());

        // A second sign-in with the same openid skips the bind screen: one follow passes
        // WXEntryActivity and the route ends on main.
        LoginActivityKT again = login();
        again.findViewById(R.id.login_iv_wechat).performClick();
        wechatAnswers(account.wechatGrant("wx-openid-51", "微信用户51"));
        AppDriver.follow();
        assertTrue(AppDriver.route(again) instanceof MainActivityKT);
        assertEquals("13800000051", UserInfo.getUserInfo(app).cell);
    }

    // ---------------------------------------------------------------- main screen

    private MainActivityKT main(String cell) {
        AppDriver.signIn(cell);
        Activity screen = AppDriver.route(AppDriver.launch());
        // The screen's class name is the failure message, so a wrong route shows where it ended.
        assertTrue(screen.getClass().getName(), screen instanceof MainActivityKT);
        return (MainActivityKT) screen;
    }

    @Test
    public void mainTabsOpen() {
        MainActivityKT main = main("13800000061");
        Class<?>[] tabs = {ServiceFragmentKT.class, SquareFramgent.class, ApprovalFragmentKT.class, MineFragmentKT.class};
        // Tabs are clicked in the order 1, 2, 3, 0, so tab 0 is checked after switching away from
        // it; the index also picks the expected fragment class.
        for (int i : new int[]{1, 2, 3, 0}) {
            // The tab views are looked up by their names, rl_tab_0 to rl_tab_3.
            main.findViewById(app.getResources().getIdentifier("rl_tab_" + i, "id", app.getPackageName())).performClick();
            AppDriver.settle();
            assertTrue(tabs[i].getSimpleName(), visible(main, tabs[i]));
        }
    }

    private static boolean visible(MainActivityKT main, Class<?> type) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                // Hidden fragments stay in the manager's list, so a fragment counts only when it
                // is added and not hidden.
                return f.isAdded() && !f.isHidden();
            }
        }
        return false;
    }

    private static void clickService(MainActivityKT main, String name) {
        GridView grid = main.findViewById(R.id.fragment_service_gv);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((ServiceItem) grid.getAdapter().getItem(i)).name)) {
                // The click goes through the grid's item listener with the position and an id
                // equal to it; no child view is passed.
                grid.performItemClick(null, i, i);
                return;
            }
        }
        // A missing service fails here by name instead of showing up as a wrong next screen.
        throw new AssertionError("no " + name + " on the home grid");
    }

    @Test
    public void homeGridOpensHotelBooking() {
        MainActivityKT main = main("13800000062");
        clickService(main, "酒店");
        Activity next = AppDriver.follow();
        assertTrue(String.valueOf(next), next instanceof HotelBookActivity);
    }

    @Test
    public void userInfoUpdateRefreshesTheMineTab() {
        MainActivityKT main = main("13800000067");
        main.findViewById(R.id.rl_tab_3).performClick();
        AppDriver.settle();
        // Only the backend's copy changes; the broadcast must make the app fetch it again before
        // the stored user info and the Mine tab show the new name.
        backend.usersByCell.get("13800000067").addProperty("name", "赵六");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elrevex.enterprisehouse100.update.user.info"));
        AppDriver.settle();
        assertEquals("赵六", UserInfo.getUserInfo(app).name);
        assertTrue(AppDriver.texts(main).toString(), AppDriver.texts(main).contains("赵六"));
    }

    @Test
    public void newApprovalSwitchesToTheApprovalTab() {
        MainActivityKT main = main("13800000064");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elrevex.enterprisehouse100.approval.new.approval"));
        AppDriver.settle();
        assertTrue(visible(main, ApprovalFragmentKT.class));
    }

    @Test
    public void mainUploadsThePushId() {
        main("13800000065");
        // The push registration id the library reports must equal the app_identifier that main
        // sent to the backend.
        assertEquals(JPushInterface.getRegistrationID(app),
                backend.usersByCell.get("13800000065").get("app_identifier").getAsString());
    }

    @Test
    public void backTwiceExits() {
        MainActivityKT main = main("13800000066");
        main.onBackPressed();
        // The first press only shows the exit hint.
        assertEquals("再按一次退出示例商城", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // After three seconds the first press no longer counts, so the next press only shows the
        // hint again and the one after it exits.
        AppDriver.settle(Duration.ofSeconds(3));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    private static void clickDialog(String text) {
        // Only the latest dialog is searched, and the button is found by its visible text anywhere
        // in its window.
        Dialog d = ShadowDialog.getLatestDialog();
        View v = findText(d.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        v.performClick();
        AppDriver.settle();
    }

    private static View findText(View v, String text) {
        // contentEquals compares with the CharSequence text, which need not be a String.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns the first view of the given type, or null.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
