/*
 * Lets the user bind the account email, starting from the stored one. The toolbar's right "确认"
 * text triggers validation of the trimmed input, and only a non-empty, well-formed address reaches
 * onSureClicked, which posts it. A successful reply sends a local user-info update broadcast and
 * shows a confirmation whose button closes the screen. A failure shows the error message in a
 * dialog and keeps the screen open.
 */
package com.elrevex.enterprisehouse100.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.util.Validator;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

/**
 * 功  能：绑定邮箱
 */
public class BindingMailActivity extends BaseActivity implements View.OnClickListener {

    private ToolbarHelper titleBar;
    private TextView verifyMailView;
    private EditText mailInput;
    /**
     * Holds the trimmed input from the last confirm tap; onSureClicked reads it when building the
     * request.
     */
    private String mail;
    /**
     * Tag attached to the bind request.
     */
    public final String buildTag = getClass().getSimpleName() + "_build_mail";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_mail);
        initViews();
    }

    /**
     * 初始化视图
     */
    private void initViews() {

        titleBar = new ToolbarHelper(this);
        titleBar.setTitleWithRightText("绑定邮箱", R.mipmap.icon_back_black_2, this, "确认", this);

        verifyMailView = (TextView) findViewById(R.id.tv_verify_mail);
        mailInput = (EditText) findViewById(R.id.et_email);

        verifyMailView.setOnClickListener(this);

        UserInfo userInfo = UserInfo.getUserInfo(this);
        // Leaves the field blank when StringUtils.isEmpty reports the stored email as empty.
        mailInput.setText(StringUtils.isEmpty(userInfo.email) ? "" : userInfo.email);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);

        switch (v.getId()) {

            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:

                finish();
                break;

            case com.shitaibo.enterprisehouse100.R.id.toolbar_tv_right:

                mail = mailInput.getText().toString().trim();
                if (StringUtils.isEmpty(mail)) {
                    ToastUtils.show(this, "输入邮箱不能为空");
                    return;
                }

                // The format check runs only after the empty check, so each failure shows one
                // specific toast and sends nothing.
                if (!Validator.isEmail(mail)) {
                    ToastUtils.show(this, "邮箱格式不正确");
                    return;
                }

                onSureClicked();
                break;

            default:
                break;
        }
    }

    /**
     * 发送请求绑定邮箱请求
     */
    private void onSureClicked() {

        // The email goes out under the form key "user[email]", and no other user field is sent.
        PostRequest<ResultResponse> request = RequestFactory.<ResultResponse>post(ApiUrls.modifyInfoUrl)
                .tag(buildTag)
                .params("user[email]", mail);

        request.execute(new DialogCallback<ResultResponse>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse> response) {

                // A local broadcast lets receivers registered for this action in the same app
                // refresh their user info.
                LocalBroadcastManager.getInstance(BindingMailActivity.this)
                        .sendBroadcast(new Intent("com.elrevex.enterprisehouse100.update.user.info"));

                // The screen closes only when the dialog's button is tapped, not as soon as the
                // request succeeds.
                DialogUtils.showDialog(BindingMailActivity.this, "绑定邮箱成功！", "我知道了", false, false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);

                                finish();
                            }
                        });
            }

            @Override
            public void onError(HttpResponse<ResultResponse> response) {

                // On failure the screen stays open with the input intact, so the user can try
                // again.
                DialogUtils.showDialog(BindingMailActivity.this, response.getException().getMessage());
            }
        });
    }
}
