/*
 * Drives ConfirmPassActivity through Robolectric against the test backend. Each test signs a user
 * in, sometimes sets a payment password over HTTP, and registers a pending train order. It then
 * starts the pay screen with the extras an order screen passes and taps the on-screen keypad.
 * Outcomes are read from the toast, from the screen's result and from the fields of the registered
 * order object. setUp signs out first, so each test starts with no user and fetches the backend's
 * SharedApi afresh.
 */
package com.elrevex.enterprisehouse100.unified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.ForgetPayCodeActivity;
import com.elrevex.enterprisehouse100.unified.pay.ChoicePayTypeDialog;
import com.elrevex.enterprisehouse100.unified.pay.ConfirmPassActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.AccountApi;
import backend.Backend;
import backend.SharedApi;

/** Paying an order on ConfirmPassActivity as the order screens open it: payment password, coupons, third-party pay. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    private Backend backend;
    private SharedApi shared;

    @Before
    public void setUp() {
        // Signing out first keeps a user left by an earlier test from owning the orders registered
        // here.
        AppDriver.signOut();
        backend = AppDriver.backend();
        shared = backend.module(SharedApi.class);
    }

    /** The user sets a payment password, as the settings screen does. */
    private void setPayCode(String cell, String code) throws IOException {
        // Sets the password through the backend's own HTTP endpoint rather than through the app,
        // so the pay screen meets a password it never saw typed; the Authorization header carries
        // a token made from the phone number.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "api/v1/users/me/pay_code").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Token token=token-" + cell);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            // The body is the single form field user[pay_code], with its brackets percent-encoded;
            // any answer but HTTP 200 fails the test here.
            out.write(("user%5Bpay_code%5D=" + code).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /**
     * Registers a pending train order under this number for the user; the tests later read
     * pay_state and coupon_amount from the returned object.
     */
    private JsonObject order(JsonObject user, String no, double amount) {
        JsonObject order = new JsonObject();
        order.addProperty("no", no);
        order.addProperty("total_amount", amount);
        order.addProperty("pay_state", "pending");
        shared.register(no, "TrainOrder", user, order);
        return order;
    }

    /** The intent a train order's detail pays with: pay_type 3, mode 0 company / 1 Alipay / 2 WeChat. */
    private static Intent pay(String no, int payType, int mode, int couponId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfirmPassActivity.class);
        intent.putExtra("pay_order", no);
        intent.putExtra("pay_type", payType);
        intent.putExtra("pay_mode", mode);
        // Only a positive couponId adds coupon_id, so the tests pass -1 to pay without a coupon.
        if (couponId > 0) {
            intent.putExtra("coupon_id", couponId);
        }
        return intent;
    }

    /** Taps keys of the keypad: digits, 'C' to clear, '<' to delete one. */
    private static void keys(Activity pass, String keys) {
        GridView grid = pass.findViewById(R.id.confirm_pass_gv_keybord);
        for (char k : keys.toCharArray()) {
            // Maps keys to positions of a 3-by-4 keypad: digits 1 to 9 sit at 0 to 8, 'C' at 9,
            // '0' at 10 and '<' at 11, so "2468" taps positions 1, 3, 5 and 7.
            int position = k == 'C' ? 9 : k == '<' ? 11 : k == '0' ? 10 : k - '1';
            grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        }
        // Settling once after all taps lets the work queued by a sixth digit run before the caller
        // asserts.
        AppDriver.settle();
    }

    private static int dots(Activity pass) {
        int n = 0;
        // Counts how many of the six password boxes confirm_pass_tv_tab_0 to confirm_pass_tv_tab_5
        // show "*", looking their ids up by name; when AppDriver.texts holds no "*" at all, every
        // box counts as zero.
        for (int i = 0; i < 6; i++) {
            n += AppDriver.texts(pass).contains("*") && "*".contentEquals(((android.widget.TextView) pass.findViewById(
                    pass.getResources().getIdentifier("confirm_pass_tv_tab_" + i, "id", pass.getPackageName()))).getText()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void companyPayWithPasswordAndCoupon() throws IOException {
        JsonObject user = AppDriver.signIn("13600000701");
        setPayCode("13600000701", "246810");
        JsonObject order = order(user, "P7010001", 150);
        JsonObject coupon = null;
        // Takes the user's coupon named 火车票满减券; if several share that name, the last one wins.
        for (JsonObject c : shared.coupons(user)) {
            if ("火车票满减券".equals(c.get("name").getAsString())) {
                coupon = c;
            }
        }

        // the order screen's pay dialog: company pay chosen at 150 yuan
        String[] chosen = new String[1];
        // The callback writes into a one-element array because a lambda can only capture
        // effectively final locals.
        ChoicePayTypeDialog dialog = new ChoicePayTypeDialog(Steps.caller(), (type, code) -> chosen[0] = type, 150);
        dialog.show();
        assertTrue(AppDriver.dialogTexts().containsAll(java.util.Arrays.asList("¥150.00", "企业支付", "支付宝支付", "微信支付")));
        // Confirming the dialog with its default choice reports company pay.
        Steps.click(ShadowDialog.getLatestDialog().findViewById(R.id.choice_pay_type_tv_sure));
        assertEquals("企业支付", chosen[0]);

        // Pay type 3 with mode 0 is company pay for a train order, here with the coupon's id
        // added.
        Activity pass = AppDriver.start(pay("P7010001", 3, 0, coupon.get("id").getAsInt()));
        // Four digits fill four of the six boxes; the remaining "10" completes 246810, which
        // matches the password set above and submits the payment.
        keys(pass, "2468");
        assertEquals(4, dots(pass));
        keys(pass, "10");
        assertTrue(pass.isFinishing());
        assertEquals(Activity.RESULT_OK, Steps.resultCode(pass));
        // The 150-yuan order is now paid, 20 yuan came off through the coupon, and the coupon is
        // marked used.
        assertEquals("pay_succeed", order.get("pay_state").getAsString());
        assertEquals(20, order.get("coupon_amount").getAsInt());
        assertEquals("used", coupon.get("status").getAsString());
    }

    @Test
    public void keypadClearsAndDeletesAndAWrongPasswordIsRefused() throws IOException {
        JsonObject user = AppDriver.signIn("13600000702");
        setPayCode("13600000702", "246810");
        JsonObject order = order(user, "P7020001", 150);
        Activity pass = AppDriver.start(pay("P7020001", 3, 0, -1));
        // "135" fills three boxes and '<' deletes one, leaving 2; 'C' then empties them all.
        keys(pass, "135<");
        assertEquals(2, dots(pass));
        keys(pass, "C");
        assertEquals(0, dots(pass));
        // Six wrong digits submit at once; for a train order the error comes as a toast, the
        // screen finishes and the order stays pending.
        keys(pass, "111111");
        assertEquals("支付密码错误", Steps.toast());
        assertTrue(pass.isFinishing());
        assertEquals("pending", order.get("pay_state").getAsString());

        // a flight order gets the server's message back instead
        order(user, "P7020002", 900);
        // With pay type 8 the refusal is not toasted but handed back in the result's "fail" extra.
        pass = AppDriver.start(pay("P7020002", 8, 0, -1));
        keys(pass, "111111");
        assertEquals("支付密码错误", Steps.result(pass).getStringExtra("fail"));
    }

    @Test
    public void withoutAPasswordSetCompanyPayAsksForOne() {
        JsonObject user = AppDriver.signIn("13600000703");
        JsonObject order = order(user, "P7030001", 150);
        // This user never set a password, so the sixth digit brings a prompt to set one and the
        // order stays pending.
        Activity pass = AppDriver.start(pay("P7030001", 3, 0, -1));
        keys(pass, "123456");
        assertEquals("请先设置支付密码", Steps.toast());
        assertEquals("pending", order.get("pay_state").getAsString());
    }

    @Test
    public void forgottenPasswordIsResetBySmsThenPays() throws IOException {
        JsonObject user = AppDriver.signIn("13600000704");
        setPayCode("13600000704", "246810");
        JsonObject order = order(user, "P7040001", 150);
        Activity pass = AppDriver.start(pay("P7040001", 3, 0, -1));
        // The forget link starts ForgetPayCodeActivity; the SMS code it requests is read back from
        // the backend's AccountApi and typed in along with the new password twice.
        Activity forget = Steps.open(pass.findViewById(R.id.confirm_pass_tv_forget));
        assertTrue(forget instanceof ForgetPayCodeActivity);
        Steps.click(forget.findViewById(R.id.forget_paycode_tv_get_code));
        ((EditText) forget.findViewById(R.id.forget_paycode_et_code)).setText(backend.module(AccountApi.class).lastCode("13600000704"));
        ((EditText) forget.findViewById(R.id.forget_paycode_tv_pass)).setText("135790");
        ((EditText) forget.findViewById(R.id.forget_paycode_tv_repass)).setText("135790");
        Steps.click(forget.findViewById(R.id.forget_paycode_tbv_sure));
        assertTrue(forget.isFinishing());
        // Confirming the reset finishes both the reset screen and the pay screen that opened it,
        // so paying needs a fresh pay screen.
        assertTrue("the pay screen closes too", pass.isFinishing());

        pass = AppDriver.start(pay("P7040001", 3, 0, -1));
        keys(pass, "135790");
        assertEquals("pay_succeed", order.get("pay_state").getAsString());
    }

    @Test
    public void weChatAndAlipayLeaveTheOrderUnpaid() {
        JsonObject user = AppDriver.signIn("13600000705");
        JsonObject order = order(user, "P7050001", 150);
        // Mode 2 fails as soon as the screen has settled, with a toast asking the user to contact
        // support.
        Activity pass = AppDriver.start(pay("P7050001", 3, 2, -1));
        AppDriver.settle();
        assertEquals("支付异常，请联系客服", Steps.toast());
        assertTrue(pass.isFinishing());

        pass = AppDriver.start(pay("P7050001", 3, 1, -1));
        // Mode 1 works on a thread of its own, so the test waits up to 30 seconds for the screen
        // to finish; it ends with a failure toast, a result other than RESULT_OK and the order
        // still pending.
        Steps.await(pass::isFinishing);
        assertTrue(pass.isFinishing());
        assertEquals("支付失败", Steps.toast());
        assertFalse(Activity.RESULT_OK == Steps.resultCode(pass));
        assertEquals("pending", order.get("pay_state").getAsString());
    }
}
