/*
 * Robolectric tests for the settings screen opened from the Mine tab. They cover the payment
 * password, password-free payment, linking and unlinking WeChat, the about and web pages,
 * feedback, the choice of server, and logging out. Each test signs in under its own cell number,
 * opens settings through the helpers, and picks rows by their visible text. Results are checked in
 * shown text, toasts, dialogs and finishing screens, and also on the backend through MineApi and
 * AccountApi, or in shared preferences. For WeChat, a reply is built with the SDK and sent to the
 * app, standing for the consent step outside the app.
 */
package com.elrevex.enterprisehouse100.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.AboutUsTextActivityKT;
import com.elrevex.enterprisehouse100.activity.AccountAssociatedActivity;
import com.elrevex.enterprisehouse100.activity.FeedbackActivityKT;
import com.elrevex.enterprisehouse100.activity.ForgetPayCodeActivity;
import com.elrevex.enterprisehouse100.activity.LoginActivityKT;
import com.elrevex.enterprisehouse100.activity.MyWebActivityKT;
import com.elrevex.enterprisehouse100.activity.SetCenterActivityKT;
import com.elrevex.enterprisehouse100.activity.SetPayCodeActivity;
import com.elrevex.enterprisehouse100.activity.WechatBindingActivity;
import com.elrevex.enterprisehouse100.bean.user.UserLogin;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.AccountApi;
import backend.Backend;
import backend.MineApi;

/** Settings: payment password, password-free payments, linked WeChat, about and pages, feedback, server, log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Backend reached through AppDriver; AccountApi and MineApi modules are taken from it where a
     * test needs them.
     */
    private Backend backend;
    /**
     * MineApi module, used to seed and check pay codes on the server.
     */
    private MineApi mine;

    @Before
    public void setUp() {
        // Each test starts signed out and signs in under its own cell number.
        AppDriver.signOut();
        backend = AppDriver.backend();
        mine = backend.module(MineApi.class);
    }

    /**
     * Signs in, shows the Mine tab and opens settings from its set row. Calling it twice gives a
     * fresh main screen and settings screen.
     */
    private static Activity settings(String cell) {
        Activity settings = Screens.open(Screens.mineTab(cell), R.id.fragment_mine_rl_set);
        assertTrue(settings instanceof SetCenterActivityKT);
        return settings;
    }

    /**
     * Clicks a settings row by its visible text and starts the screen it requested, which may be
     * null.
     */
    private static Activity row(Activity settings, String name) {
        Screens.clickText(settings, name);
        return AppDriver.follow();
    }

    /**
     * Fills old, new and repeated pay code, then presses confirm; old may be empty when no code
     * exists yet.
     */
    private static void enterPayCode(Activity setPayCode, String oldCode, String code, String confirm) {
        Screens.type(setPayCode, R.id.et_input_old_pwd, oldCode);
        Screens.type(setPayCode, R.id.et_input_new_pwd, code);
        Screens.type(setPayCode, R.id.et_input_re_new_pwd, confirm);
        Screens.click(setPayCode, R.id.btn_confirm_update);
    }

    @Test
    public void payCodeIsSetThenChangedWithTheOldOne() {
        // Keeps the server's user record so pay codes can be checked; settings() below signs in
        // again as the same cell.
        JsonObject user = AppDriver.signIn("13700000401");
        Activity set = row(settings("13700000401"), "支付密码重置");
        assertTrue(set instanceof SetPayCodeActivity);
        // With no pay code yet, the old-code field is hidden.
        assertEquals(View.GONE, set.findViewById(R.id.et_input_old_pwd).getVisibility());
        enterPayCode(set, "", "123456", "123456");
        // The left button of the success dialog closes it, and the pay code screen finishes.
        Screens.dialogButton(false);
        assertTrue(set.isFinishing());
        assertTrue(mine.checkPayCode(user, "123456"));

        Activity change = row(settings("13700000401"), "支付密码重置");
        // Once a code exists, the screen asks for the old one.
        assertEquals(View.VISIBLE, change.findViewById(R.id.et_input_old_pwd).getVisibility());
        enterPayCode(change, "000000", "654321", "654321");
        assertTrue(AppDriver.dialogTexts().contains("原支付密码错误"));
        // Retry with the right old code while the error dialog is still the latest one shown.
        enterPayCode(change, "123456", "654321", "654321");
        assertTrue(mine.checkPayCode(user, "654321"));
    }

    @Test
    public void passwordFreePaymentAsksForAPayCodeFirst() {
        Activity settings = settings("13700000403");
        Screens.clickText(settings, "小额免密");
        // No pay code is set, so password-free payment is refused with a toast and the pay code
        // screen is requested instead.
        assertEquals("请先设置支付密码", ShadowToast.getTextOfLatestToast());
        assertEquals(SetPayCodeActivity.class.getName(), Screens.nextScreen());
    }

    @Test
    public void forgottenPayCodeIsResetWithTheSmsCode() {
        JsonObject user = AppDriver.signIn("13700000404");
        // Sets a pay code on the server first, so there is one for the forgot flow to replace.
        mine.setPayCode(user, "111111");
        Activity settings = settings("13700000404");
        Activity forget = row(settings, "忘记支付密码");
        assertTrue(forget instanceof ForgetPayCodeActivity);
        Screens.click(forget, R.id.forget_paycode_tv_get_code);
        assertEquals("验证码已发送请注意查收", ShadowToast.getTextOfLatestToast());
        // Reads the SMS code the backend issued for this cell.
        String code = backend.module(AccountApi.class).lastCode("13700000404");
        Screens.type(forget, R.id.forget_paycode_et_code, code);
        Screens.type(forget, R.id.forget_paycode_tv_pass, "135790");
        // The repeated code ends in 1 instead of 0, so the two entries differ and the mismatch
        // toast is shown before anything is sent.
        Screens.type(forget, R.id.forget_paycode_tv_repass, "135791");
        Screens.click(forget, R.id.forget_paycode_tbv_sure);
        assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
        // Picks a code sure to differ from the issued one: "111111" when the real code is
        // "000000", and "000000" otherwise.
        Screens.type(forget, R.id.forget_paycode_et_code, "000000".equals(code) ? "111111" : "000000");
        Screens.type(forget, R.id.forget_paycode_tv_repass, "135790");
        Screens.click(forget, R.id.forget_paycode_tbv_sure);
        assertTrue(AppDriver.dialogTexts().contains("验证码错误"));
        // Dismisses the wrong-code dialog before entering the right code again.
        Screens.dialogButton(false);
        Screens.type(forget, R.id.forget_paycode_et_code, code);
        Screens.click(forget, R.id.forget_paycode_tbv_sure);
        assertTrue(mine.checkPayCode(user, "135790"));
        // After a reset, both the forgot screen and the settings screen under it finish.
        assertTrue(forget.isFinishing() && settings.isFinishing());
    }

    /** What the WeChat app does when its user agrees: hands the code to the app's WXEntryActivity through the SDK. */
    private static void wechatAnswers(String code) {
        Context app = RuntimeEnvironment.getApplication();
        // The reply carries the grant code and a state string, and is written into a bundle as the
        // SDK expects.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = "wechat_login_state";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        // Addresses the reply to the app's own wxapi.WXEntryActivity, as a message from the WeChat
        // app would be.
        args.targetClassName = app.getPackageName() + ".wxapi.WXEntryActivity";
        args.bundle = bundle;
        args.content = "weixin://sendresp";
        MMessageActV2.send(app, args);
    }

    @Test
    public void wechatIsLinkedThenUnlinked() {
        JsonObject user = AppDriver.signIn("13700000405");
        Activity linked = row(settings("13700000405"), "关联第三方账号");
        assertTrue(linked instanceof AccountAssociatedActivity);
        assertTrue(AppDriver.texts(linked).contains("立即关联"));
        Screens.click(linked, R.id.account_associated_rl_top);
        // wechatGrant registers an openid and a nickname on the backend and returns the code that
        // stands for them.
        wechatAnswers(backend.module(AccountApi.class).wechatGrant("wx-openid-405", "小微"));
        // The first started screen is passed over; the binding screen is the second one requested.
        AppDriver.follow();
        Activity binding = AppDriver.follow();
        assertTrue(String.valueOf(binding), binding instanceof WechatBindingActivity);
        assertTrue(AppDriver.texts(binding).contains("小微"));
        Screens.click(binding, R.id.wechat_binding_tbv);
        // Left button of the confirmation dialog.
        Screens.dialogButton(false);
        // Returns the binding screen's result so the linked-accounts screen refreshes.
        AppDriver.returnResult(linked, binding);
        assertTrue(AppDriver.texts(linked).containsAll(java.util.Arrays.asList("小微", "成功关联微信账号", "解除关联")));
        // The linked openid is stored under wechat_profile in the server's user record.
        assertEquals("wx-openid-405", user.getAsJsonObject("wechat_profile").get("openid").getAsString());

        // The same top row now unlinks; the confirmation is again the dialog's left button.
        Screens.click(linked, R.id.account_associated_rl_top);
        Screens.dialogButton(false);
        assertTrue(AppDriver.dialogTexts().contains("解除绑定成功"));
        assertTrue(AppDriver.texts(linked).contains("立即关联"));
        // Unlinking removes wechat_profile from the user record entirely.
        assertFalse(user.has("wechat_profile"));
    }

    @Test
    public void aboutAgreementAndPrivacyPagesOpen() throws Exception {
        Activity settings = settings("13700000406");
        Activity about = row(settings, "关于鸿川");
        assertTrue(about instanceof AboutUsTextActivityKT);
        assertTrue(AppDriver.texts(about).contains("示例公司"));
        Activity agreement = row(settings, "服务协议");
        // The agreement is a web screen; its URL is fetched from the backend and must contain the
        // agreement heading.
        assertTrue(Screens.page(loadedUrl(agreement)).contains("用户协议"));
        Activity privacy = row(settings, "隐私条款");
        // The privacy screen shows the title in its own views and also loads a page with the same
        // heading.
        assertTrue(AppDriver.texts(privacy).contains("隐私条款"));
        assertTrue(Screens.page(loadedUrl(privacy)).contains("隐私条款"));
    }

    /**
     * Checks that a screen is the web screen and returns the URL its WebView last loaded, without
     * loading it.
     */
    private static String loadedUrl(Activity web) {
        assertTrue(web instanceof MyWebActivityKT);
        return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void feedbackCanOnlyBeSentWithText() {
        Activity feedback = row(settings("13700000407"), "意见反馈");
        assertTrue(feedback instanceof FeedbackActivityKT);
        View commit = feedback.findViewById(R.id.btn_commit);
        // The submit button stays disabled while the text is empty.
        assertFalse(commit.isEnabled());
        Screens.type(feedback, R.id.et_my_judge, "希望增加夜间用车");
        assertTrue(commit.isEnabled());
        // The counter shows typed characters out of 200: the sample text has 8 characters, giving
        // "8/200".
        assertEquals("8/200", ((TextView) feedback.findViewById(R.id.tv_size)).getText().toString());
        Screens.type(feedback, R.id.et_my_judge, "");
        assertFalse(commit.isEnabled());
        Screens.type(feedback, R.id.et_my_judge, "好用");
        // Sending non-empty feedback finishes the screen.
        Screens.click(feedback, R.id.btn_commit);
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void chosenServerIsKeptForTheNextStart() {
        Activity settings = settings("13700000408");
        Screens.clickText(settings, "接口环境设置");
        // Picks a server from the environment dialog by its address text.
        Screens.clickDialogText("http://staging.service.example/");
        // The choice is kept in shared preferences, where both the file and the key are named
        // "EnterPrise_HttpConfigEnvironment".
        assertEquals("http://staging.service.example/", RuntimeEnvironment.getApplication()
                .getSharedPreferences("EnterPrise_HttpConfigEnvironment", Context.MODE_PRIVATE)
                .getString("EnterPrise_HttpConfigEnvironment", ""));
        assertTrue(settings.isFinishing());
        // Changing server also signs the user out and closes settings.
        assertFalse(UserLogin.getUserLogin(settings).isLogin);
    }

    @Test
    public void logOutClearsTheUserAndOpensLogin() {
        Activity settings = settings("13700000409");
        Screens.clickText(settings, "退出登录");
        // The right button confirms logging out.
        Screens.dialogButton(true);
        assertEquals(LoginActivityKT.class.getName(), Screens.nextScreen());
        assertTrue(settings.isFinishing());
        // The stored login token is emptied, and the login screen is requested.
        assertTrue(UserLogin.getUserLogin(settings).token.isEmpty());
    }
}
