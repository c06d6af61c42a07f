/*
 * Lets a user reset the payment password with an SMS code: the screen shows the stored avatar and
 * phone number, requests a code for that number, then posts the code with the new password entered
 * twice. A code request is a signed POST; on success codeSending blocks further requests and a
 * 60-second CodeCountDownTimer shows the seconds left, clearing the flag when it ends. The reset
 * validates the three fields locally before posting. On success it asks ActivityStack to close
 * ConfirmPassActivity and SetCenterActivityKT, then finishes itself.
 */
package com.elrevex.enterprisehouse100.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.app.ActivityStack;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.bean.user.UserInfo;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.unified.pay.ConfirmPassActivity;
import com.elrevex.enterprisehouse100.util.ImageOptions;
import com.elrevex.enterprisehouse100.util.Md5Utils;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.TextBorderView;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

/**
 * 忘记支付密码
 */

public class ForgetPayCodeActivity extends BaseActivity {

    /**
     * Tags identify the two requests to the HTTP layer, e.g. "ForgetPayCodeActivity_get_code";
     * each is built per instance from the runtime class name.
     */
    public final String getCodeTag = getClass().getSimpleName() + "_get_code";
    public final String resetCodeTag = getClass().getSimpleName() + "_reset_code";

    private ToolbarHelper loadingDialog;
    private ImageView headImage;
    private TextView cellText, getCodeButton;
    private EditText codeInput, payPassInput, confirmPassInput;
    private TextBorderView sureButton;


    private UserInfo userInfo;

    /**
     * Counts down 60000 ms in 1000 ms ticks; it is created with the activity but started only
     * after a code is sent successfully.
     */
    private CodeCountDownTimer countDownTimer = new CodeCountDownTimer(60000, 1000);
    /**
     * True from a successful send until the timer finishes; while true, taps on the get-code
     * button are ignored.
     */
    private boolean codeSending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_paycode);
        initViews();
    }

    private void initViews() {
        loadingDialog = new ToolbarHelper(this);
        loadingDialog.setTitle("", this);

        headImage = (ImageView) findViewById(R.id.forget_paycode_iv_head);
        cellText = (TextView) findViewById(R.id.forget_paycode_tv_cell);
        codeInput = (EditText) findViewById(R.id.forget_paycode_et_code);
        getCodeButton = (TextView) findViewById(R.id.forget_paycode_tv_get_code);
        payPassInput = (EditText) findViewById(R.id.forget_paycode_tv_pass);
        confirmPassInput = (EditText) findViewById(R.id.forget_paycode_tv_repass);
        sureButton = (TextBorderView) findViewById(R.id.forget_paycode_tbv_sure);

        getCodeButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);

        // userInfo is read once here and reused for the avatar, the displayed cell and both
        // request bodies.
        userInfo = UserInfo.getUserInfo(this);

        // Falls back to the def_head mipmap when no avatar URL is stored; the loader uses the same
        // image as its placeholder.
        if (StringUtils.isNotEmpty(userInfo.avatar)) {
            ImageLoader.getInstance().displayImage(userInfo.avatar, headImage, ImageOptions.create(R.mipmap.def_head));
        } else {
            headImage.setImageResource(R.mipmap.def_head);
        }

        cellText.setText(userInfo.cell);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.forget_paycode_tbv_sure:
                onResetClicked();
                break;
            case R.id.forget_paycode_tv_get_code:
                // codeSending is set only in onSuccess, so this guard applies from a successful
                // send until the countdown ends.
                if (!codeSending)
                    onSureClicked();
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
        }
    }

    private void onSureClicked() {
        // Timestamp is in whole seconds; the same value goes into the signed string and the
        // timestamp param, so the two match.
        long timestamp = System.currentTimeMillis() / 1000;
        String category = "text";
        String style = "change_pay_code";
        // The sign is the uppercase MD5 of key=value pairs joined with "&" in alphabetical key
        // order, e.g. app_key=K&category=text&cell=N&style=change_pay_code&timestamp=T; app_key
        // enters only the signature, not the params.
        StringBuffer builder = new StringBuffer()
                .append("app_key=" + Md5Utils.signKey)
                .append("&category=" + category)
                .append("&cell=" + userInfo.cell)
                .append("&style=" + style)
                .append("&timestamp=" + timestamp);
        PostRequest request = RequestFactory.post(ApiUrls.sendCodeUrl)
                .tag(getCodeTag)
                .params("category", category)
                .params("cell", userInfo.cell)
                .params("style", style)
                .params("timestamp", timestamp)
                .params("sign", Md5Utils.md5(builder.toString()).toUpperCase());
        request.execute(new DialogCallback<ResultResponse>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse> response) {
                ToastUtils.show(ForgetPayCodeActivity.this, "验证码已发送请注意查收");
                codeSending = true;
                countDownTimer.start();
            }

            @Override
            public void onError(HttpResponse<ResultResponse> response) {
                // The error text is the response exception's message, shown in a dialog; the
                // countdown is not started, so the user can request again at once.
                DialogUtils.showDialog(ForgetPayCodeActivity.this, response.getException().getMessage(), "");
            }
        });
    }

    private void onResetClicked() {
        // Checks run in order and stop at the first failure: code, new password, confirmation,
        // then equality of the two passwords; only when all pass is the request built.
        if (StringUtils.isEmpty(codeInput.getText().toString())) {
            ToastUtils.show(this, "");
        } else if (StringUtils.isEmpty(payPassInput.getText().toString())) {
            ToastUtils.show(this, "");
        } else if (StringUtils.isEmpty(confirmPassInput.getText().toString())) {
            ToastUtils.show(this, "");
        } else if (!payPassInput.getText().toString().equals(confirmPassInput.getText().toString())) {
            ToastUtils.show(this, "两次输入密码不一致");
        } else {
            // The cell comes from the stored userInfo, not from an input field, and is sent with
            // the code and both password fields as entered.
            PostRequest request = RequestFactory.post(ApiUrls.changePayCodeUrl)
                    .tag(resetCodeTag)
                    .params("cell", userInfo.cell)
                    .params("code", codeInput.getText().toString())
                    .params("pay_code", payPassInput.getText().toString())
                    .params("confirm_pay_code", confirmPassInput.getText().toString());
            request.execute(new DialogCallback<ResultResponse>(this) {
                @Override
                public void onSuccess(HttpResponse<ResultResponse> response) {
                    ToastUtils.show(ForgetPayCodeActivity.this, "");
                    // Asks ActivityStack to finish ConfirmPassActivity and SetCenterActivityKT,
                    // then finishes this activity.
                    ActivityStack.getInstance().finishActivity(ConfirmPassActivity.class);
                    ActivityStack.getInstance().finishActivity(SetCenterActivityKT.class);
                    finish();
                }

                @Override
                public void onError(HttpResponse<ResultResponse> response) {
                    DialogUtils.showDialog(ForgetPayCodeActivity.this, response.getException().getMessage(), "");
                }
            });
        }
    }

    /**
     * Non-static inner timer that writes to getCodeButton and codeSending of the enclosing
     * activity.
     */
    public class CodeCountDownTimer extends CountDownTimer {

        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left; integer division truncates, e.g. 45500 ms shows as 45.
            getCodeButton.setText(millisUntilFinished / 1000 + "");
        }

        @Override
        public void onFinish() {
            // Clearing the flag lets the get-code button send a request again.
            codeSending = false;
            getCodeButton.setText("");
        }
    }
}
