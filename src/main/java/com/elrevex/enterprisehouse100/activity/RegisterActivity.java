/*
 * Builds the form in initViews, then routes clicks through onClick. The code button calls the
 * static sendCode, which validates the number, signs and posts the request, and on success runs a
 * callback that sets codeSending and starts the 60-second countdown. The submit button calls
 * submitApply, which validates the fields and posts the application. The countdown and codeSending
 * are shared state: codeSending blocks new code requests until onFinish clears it.
 * ResetLoginPasswordActivity also calls sendCode, with its own tag and style.
 */
package com.elrevex.enterprisehouse100.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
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
import com.elrevex.enterprisehouse100.util.Md5Utils;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.util.Validator;
import com.elrevex.enterprisehouse100.view.TextBorderView;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

/**
 * 申请开通企业账号
 * 未登录时（登录页、微信登录页进入）填写手机号并用短信验证码验证；
 * 已登录时（切换企业页进入，isLogin 为 true）用当前账号的手机号申请，不需要验证码。
 * 提交成功后发送 "create.new.company" 广播，首页各页据此刷新。
 */
public class RegisterActivity extends BaseActivity {

    /**
     * Tags are built from the runtime class name, for example "RegisterActivity_get_code", and
     * label the code and apply requests.
     */
    public final String getCodeTag = getClass().getSimpleName() + "_get_code";
    public final String applyTag = getClass().getSimpleName() + "_apply";

    private boolean isLogin;
    private EditText companyInput, nameInput, cellInput, codeInput;
    private TextView getCodeButton;
    private TextBorderView submitButton;

    /**
     * Counts 60 000 ms in 1 000 ms steps; it is created with the activity but started only after a
     * code is sent.
     */
    private CodeCountDownTimer countDownTimer = new CodeCountDownTimer(60000, 1000);
    /**
     * True while the countdown runs; it blocks further code requests until onFinish resets it.
     */
    private boolean codeSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Cancelled here so that no tick updates the button of a destroyed activity.
        countDownTimer.cancel();
        super.onDestroy();
    }

    private void initViews() {
        new ToolbarHelper(this).setTitle("申请开通企业账号", this);
        // Read before the views are set up because it decides which fields are prefilled and
        // whether the code row shows.
        isLogin = getIntent().getBooleanExtra("isLogin", false);

        companyInput = (EditText) findViewById(R.id.register_et_company);
        nameInput = (EditText) findViewById(R.id.register_et_name);
        cellInput = (EditText) findViewById(R.id.register_et_cell);
        codeInput = (EditText) findViewById(R.id.register_et_code);
        getCodeButton = (TextView) findViewById(R.id.register_tv_get_code);
        submitButton = (TextBorderView) findViewById(R.id.register_tbv_submit);

        getCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        if (isLogin) {
            // 已登录：手机号即当前账号，无需再验证
            UserInfo userInfo = UserInfo.getUserInfo(this);
            // The name is prefilled but stays editable; only the phone field is locked.
            cellInput.setText(userInfo.cell);
            cellInput.setEnabled(false);
            nameInput.setText(userInfo.name);
            findViewById(R.id.register_rl_code).setVisibility(View.GONE);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // The click is first passed to the analytics agent, then dispatched by view id.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case R.id.register_tv_get_code:
                // The flag changes only in onSent, after the server accepts the request, so a
                // failed send leaves the button usable.
                if (!codeSending)
                    sendCode(this, cellInput.getText().toString().trim(), "register", getCodeTag, () -> {
                        codeSending = true;
                        countDownTimer.start();
                    });
                break;
            case R.id.register_tbv_submit:
                submitApply();
                break;
            default:
                break;
        }
    }

    /**
     * 发送短信验证码，签名方式同登录页；发出后调用 onSent（重置登录密码页也用它，style 为 "reset_password"）
     */
    static void sendCode(BaseActivity activity, String cell, String style, String tag, Runnable onSent) {
        // Checks run in order, and the first failure shows a toast and returns before any request
        // is made.
        if (StringUtils.isEmpty(cell)) {
            ToastUtils.show(activity, "请填写手机号");
            return;
        }
        if (!Validator.isPhoneNumber(cell)) {
            ToastUtils.show(activity, "请填写正确的手机号码");
            return;
        }
        // The timestamp is in seconds; for example, 5 500 ms becomes 5.
        long timestamp = System.currentTimeMillis() / 1000;
        String category = "text";
        // The sign string lists the fields in alphabetical order and includes the app key, which
        // is not sent as a parameter itself.
        StringBuffer builder = new StringBuffer()
                .append("app_key=" + Md5Utils.signKey)
                .append("&category=" + category)
                .append("&cell=" + cell)
                .append("&style=" + style)
                .append("&timestamp=" + timestamp);
        // The server receives the uppercased MD5 result of that string as sign, along with the
        // same category, cell, style and timestamp values.
        PostRequest request = RequestFactory.post(ApiUrls.sendCodeUrl)
                .tag(tag)
                .params("category", category)
                .params("cell", cell)
                .params("style", style)
                .params("timestamp", timestamp)
                .params("sign", Md5Utils.md5(builder.toString()).toUpperCase());
        request.execute(new DialogCallback<ResultResponse>(activity, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse> response) {
                ToastUtils.show(activity, "验证码已发送请注意查收");
                // Runs the caller's follow-up, which here sets codeSending and starts the
                // countdown.
                onSent.run();
            }

            @Override
            public void onError(HttpResponse<ResultResponse> response) {
                // An error shows the exception message in a dialog and leaves codeSending false.
                DialogUtils.showDialog(activity, response.getException().getMessage(), "");
            }
        });
    }

    /**
     * 提交开通申请
     */
    private void submitApply() {
        String company = companyInput.getText().toString().trim();
        String name = nameInput.getText().toString().trim();
        String cell = cellInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        // Validation order is company, name, phone presence, phone format, then code only when not
        // logged in; the first failure stops the submit.
        if (StringUtils.isEmpty(company)) {
            ToastUtils.show(this, "请填写企业名称");
        } else if (StringUtils.isEmpty(name)) {
            ToastUtils.show(this, "请填写联系人姓名");
        } else if (StringUtils.isEmpty(cell)) {
            ToastUtils.show(this, "请填写手机号");
        } else if (!Validator.isPhoneNumber(cell)) {
            ToastUtils.show(this, "请填写正确的手机号码");
        } else if (!isLogin && StringUtils.isEmpty(code)) {
            ToastUtils.show(this, "验证码不能为空");
        } else {
            // The phone is sent as a top-level field beside the two organization fields.
            PostRequest request = RequestFactory.post(ApiUrls.organizationApplyUrl)
                    .tag(applyTag)
                    .params("organization[name]", company)
                    .params("organization[contact_name]", name)
                    .params("cell", cell);
            // Logged-in users skip verification, so no code field is sent at all.
            if (!isLogin) {
                request.params("code", code);
            }
            request.execute(new DialogCallback<ResultResponse>(this, "提交中...") {
                @Override
                public void onSuccess(HttpResponse<ResultResponse> response) {
                    // The broadcast goes out before the dialog, so other pages refresh even if the
                    // user never taps the button.
                    LocalBroadcastManager.getInstance(RegisterActivity.this)
                            .sendBroadcast(new Intent("com.elrevex.enterprisehouse100.create.new.company"));
                    // Tapping the button dismisses the dialog and closes this page.
                    DialogUtils.showDialog(RegisterActivity.this, "申请已提交，审核通过后即可使用", "我知道了", false, false,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                }

                @Override
                public void onError(HttpResponse<ResultResponse> response) {
                    DialogUtils.showDialog(RegisterActivity.this, response.getException().getMessage(), "");
                }
            });
        }
    }

    /**
     * This is an inner, non-static class, so it reads getCodeButton and writes codeSending of the
     * enclosing activity.
     */
    public class CodeCountDownTimer extends CountDownTimer {

        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds by integer division; for example, 59 400 ms shows "59s".
            getCodeButton.setText(millisUntilFinished / 1000 + "s");
        }

        @Override
        public void onFinish() {
            // Re-enables code requests and restores the button label.
            codeSending = false;
            getCodeButton.setText("获取验证码");
        }
    }
}
