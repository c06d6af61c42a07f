/*
 * Lets the user set a new payment password or change an existing one, with the mode chosen by the
 * integer "update" intent extra. onCreate reads the mode and builds the views. The confirm button
 * runs onSureClicked, which checks the three inputs and only then calls requestSetPayCode to post
 * them. A successful post sends a local user-info broadcast, and the closing dialog's button
 * returns RESULT_OK to the caller before finishing. A failure shows the exception message and
 * leaves the screen open for another try.
 */
package com.elrevex.enterprisehouse100.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.bean.AvoidClose;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.HashMap;

/**
 * 支付设置
 */
public class SetPayCodeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tag attached to the post in requestSetPayCode, built from the runtime class name, so for
     * this class it reads "SetPayCodeActivity_set_pay_code".
     */
    public final String requestTag = getClass().getSimpleName() + "_set_pay_code";

    private int updateMode;//0支付新密码，1修改支付密码

    /**
     * Holds the ToolbarHelper that sets the screen title and is handed this activity; nothing here
     * uses it as a dialog.
     */
    private ToolbarHelper loadingDialog;
    private EditText oldPwdInput;
    private EditText newPwdInput;
    private EditText confirmPwdInput;
    private Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pay_code);

        // A missing extra defaults to 0, so a caller that passes nothing gets the new-password
        // flow.
        updateMode = getIntent().getIntExtra("update", 0);

        initViews();
    }

    private void initViews() {
        loadingDialog = new ToolbarHelper(this);

        if (updateMode == 0)
            loadingDialog.setTitle("", this);
        else
            loadingDialog.setTitle("", this);

        oldPwdInput = (EditText) findViewById(R.id.et_input_old_pwd);
        newPwdInput = (EditText) findViewById(R.id.et_input_new_pwd);
        confirmPwdInput = (EditText) findViewById(R.id.et_input_re_new_pwd);
        confirmButton = (Button) findViewById(R.id.btn_confirm_update);
        confirmButton.setOnClickListener(this);

        // Only in change mode is the old-password field made visible and its button text replaced;
        // in mode 0 the old-password field keeps its layout visibility and is never validated.
        if (updateMode == 1) {
            oldPwdInput.setVisibility(View.VISIBLE);
            confirmButton.setText("");
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // The confirm button submits, while the toolbar's left icon closes the screen without
        // calling setResult, so the caller gets the default cancelled result.
        switch (v.getId()) {
            case R.id.btn_confirm_update:
                onSureClicked();
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
        }
    }

    /**
     * All inputs are trimmed first, so "  123456 " counts as "123456"; the checks run in order and
     * stop at the first failure, each showing its own dialog.
     */
    private void onSureClicked() {
        String oldPwd = oldPwdInput.getText().toString().trim();
        String newPwd = newPwdInput.getText().toString().trim();
        String confirmPwd = confirmPwdInput.getText().toString().trim();

        if (updateMode == 1 && StringUtils.isEmpty(oldPwd)) {
            DialogUtils.showDialog(this, "", "");
        } else if (StringUtils.isEmpty(newPwd)) {
            DialogUtils.showDialog(this, "", "");
        } else if (StringUtils.isEmpty(confirmPwd)) {
            DialogUtils.showDialog(this, "", "");
        } else if (newPwd.length() < 6) {
            DialogUtils.showDialog(this, "", "");
        } else if (!newPwd.equals(confirmPwd)) {
            DialogUtils.showDialog(this, "", "");
        } else {
            requestSetPayCode(oldPwd, newPwd);
        }
    }

    /**
     * Mode 0 sends only user[pay_code]; any other mode also sends the old password as
     * user[old_pay_code].
     */
    private void requestSetPayCode(String oldPwd, String newPwd) {
        HashMap<String, String> httpParams = new HashMap<>();
        if (updateMode == 0) {
            httpParams.put("user[pay_code]", newPwd);
        } else {
            httpParams.put("user[old_pay_code]", oldPwd);
            httpParams.put("user[pay_code]", newPwd);
        }
        PostRequest<ResultResponse<AvoidClose>> postRequest = RequestFactory.post(ApiUrls.setPayCodeUrl);
        postRequest.tag(requestTag).params(httpParams).execute(new DialogCallback<ResultResponse<AvoidClose>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<AvoidClose>> response) {
                // The local broadcast tells in-app receivers that user info changed; it is sent
                // before the dialog, so they refresh even if the user never taps the dialog
                // button.
                LocalBroadcastManager.getInstance(SetPayCodeActivity.this).sendBroadcast(new Intent("com.elrevex.enterprisehouse100.update.user.info"));
                DialogUtils.showDialog(SetPayCodeActivity.this, "", "", false, false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                // RESULT_OK is set only here, which needs both a successful
                                // request and the user's tap on the dialog.
                                SetPayCodeActivity.this.setResult(RESULT_OK);
                                SetPayCodeActivity.this.finish();
                            }
                        });
            }

            @Override
            public void onError(HttpResponse<ResultResponse<AvoidClose>> response) {
                // Nothing is cleared on failure, so the user can correct the fields and tap
                // confirm again.
                DialogUtils.showDialog(SetPayCodeActivity.this, response.getException().getMessage());
            }
        });
    }
}
