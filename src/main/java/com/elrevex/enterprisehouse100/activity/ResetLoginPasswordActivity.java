/*
 * Fills the phone from the stored user when one is saved, then routes clicks. The code button
 * calls RegisterActivity.sendCode with style "reset_password" and starts the 60-second countdown
 * that codeSending guards. The confirm button validates the form and posts the new password. The
 * timer and flag behave as in RegisterActivity, and the timer is cancelled in onDestroy.
 */
package com.elrevex.enterprisehouse100.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.bean.user.UserInfo;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.util.Validator;
import com.elrevex.enterprisehouse100.view.TextBorderView;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

/**
 * 重置登录密码：短信验证码 + 新密码
 * 已登录（设置中心进入）时手机号为当前账号，不能修改；未登录（登录页进入）时自己填写。
 */
public class ResetLoginPasswordActivity extends BaseActivity {

    /**
     * Built from the runtime class name, for example "ResetLoginPasswordActivity_reset_password".
     */
    public final String getCodeTag = getClass().getSimpleName() + "_get_code";
    public final String resetTag = getClass().getSimpleName() + "_reset_password";

    /**
     * cellInput may be disabled by initViews, but resetPassword still reads its text.
     */
    private EditText cellInput, codeInput, passInput, confirmPassInput;
    private TextView getCodeButton;
    private TextBorderView sureButton;

    /**
     * Counts 60 000 ms in 1 000 ms steps and is started only after a code is sent.
     */
    private CodeCountDownTimer countDownTimer = new CodeCountDownTimer(60000, 1000);
    /**
     * Stays true for the whole countdown, so repeated taps send no new code.
     */
    private boolean codeSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_login_password);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Stops ticks that would touch this page's button after it is destroyed.
        countDownTimer.cancel();
        super.onDestroy();
    }

    private void initViews() {
        new ToolbarHelper(this).setTitle("重置登录密码", this);

        cellInput = (EditText) findViewById(R.id.reset_password_et_cell);
        codeInput = (EditText) findViewById(R.id.reset_password_et_code);
        getCodeButton = (TextView) findViewById(R.id.reset_password_tv_get_code);
        passInput = (EditText) findViewById(R.id.reset_password_et_pass);
        confirmPassInput = (EditText) findViewById(R.id.reset_password_et_repass);
        sureButton = (TextBorderView) findViewById(R.id.reset_password_tbv_sure);

        getCodeButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);

        UserInfo userInfo = UserInfo.getUserInfo(this);
        // An empty stored phone means the user types one; otherwise the field is locked to the
        // account number.
        if (StringUtils.isNotEmpty(userInfo.cell)) {
            cellInput.setText(userInfo.cell);
            cellInput.setEnabled(false);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to the analytics agent before dispatching on the view id.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case R.id.reset_password_tv_get_code:
                // Nothing happens while a countdown is running; the flag is set only in the
                // success callback.
                if (!codeSending)
                    RegisterActivity.sendCode(this, cellInput.getText().toString().trim(), "reset_password", getCodeTag, () -> {
                        codeSending = true;
                        countDownTimer.start();
                    });
                break;
            case R.id.reset_password_tbv_sure:
                resetPassword();
                break;
            default:
                break;
        }
    }

    private void resetPassword() {
        String cell = cellInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        // Passwords are not trimmed, unlike phone and code, so leading or trailing spaces count.
        String password = passInput.getText().toString();
        String confirmPassword = confirmPassInput.getText().toString();
        // The first failing check shows a toast and nothing is sent; the password only needs to be
        // non-empty and equal to its confirmation.
        if (StringUtils.isEmpty(cell)) {
            ToastUtils.show(this, "请填写手机号");
        } else if (!Validator.isPhoneNumber(cell)) {
            ToastUtils.show(this, "请填写正确的手机号码");
        } else if (StringUtils.isEmpty(code)) {
            ToastUtils.show(this, "验证码不能为空");
        } else if (StringUtils.isEmpty(password)) {
            ToastUtils.show(this, "请填写新密码");
        } else if (!password.equals(confirmPassword)) {
            ToastUtils.show(this, "两次输入密码不一致");
        } else {
            // Both password fields are sent, so the server receives the confirmation too.
            PostRequest request = RequestFactory.post(ApiUrls.resetLoginPasswordUrl)
                    .tag(resetTag)
                    .params("cell", cell)
                    .params("code", code)
                    .params("password", password)
                    .params("password_confirmation", confirmPassword);
            // Uses the DialogCallback constructor that takes no message text.
            request.execute(new DialogCallback<ResultResponse>(this) {
                @Override
                public void onSuccess(HttpResponse<ResultResponse> response) {
                    // On success the page closes right after the toast; an error keeps it open and
                    // shows the message in a dialog.
                    ToastUtils.show(ResetLoginPasswordActivity.this, "登录密码已重置");
                    finish();
                }

                @Override
                public void onError(HttpResponse<ResultResponse> response) {
                    DialogUtils.showDialog(ResetLoginPasswordActivity.this, response.getException().getMessage(), "");
                }
            });
        }
    }

    public class CodeCountDownTimer extends CountDownTimer {

        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Uses integer division; for example, 1 500 ms left shows "1s".
            getCodeButton.setText(millisUntilFinished / 1000 + "s");
        }

        @Override
        public void onFinish() {
            // Allows the next code request.
            codeSending = false;
            getCodeButton.setText("获取验证码");
        }
    }
}
