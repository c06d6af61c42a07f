/*
 * Edits the user's display name: the field starts with the stored name, the clear icon empties it,
 * and the toolbar's right text validates and submits it. A valid name is posted to the modify-info
 * endpoint. On success a local broadcast asks listeners to refresh user info, and the new name
 * goes back to the caller as the "name" extra with RESULT_OK.
 */
package com.elrevex.enterprisehouse100.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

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

public class MyProfileNameActivity extends BaseActivity implements View.OnClickListener {

    private ToolbarHelper titleBar;
    private ImageView clearButton;
    private EditText nameInput;

    /**
     * Request tag built from the runtime class name, e.g. "MyProfileNameActivity_modify_info".
     */
    public final String modifyInfoTag = this.getClass().getSimpleName() + "_modify_info";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile_name);
        initViews();
    }

    private void initViews() {
        titleBar = new ToolbarHelper(this);
        titleBar.setTitleWithRightText("", R.mipmap.icon_back_black_2,this,"",this);

        clearButton = (ImageView) findViewById(com.shitaibo.enterprisehouse100.R.id.iv_clear);
        nameInput = (EditText) findViewById(R.id.et_name);

        clearButton.setOnClickListener(this);

        String description = UserInfo.getUserInfo(this).name;
        // A null or empty stored name shows as an empty field.
        nameInput.setText(StringUtils.isEmpty(description) ? "" : description);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.iv_clear:
                nameInput.setText("");
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_tv_right:
                // Leading and trailing spaces are trimmed before validation, and the trimmed value
                // is what gets sent.
                String name = nameInput.getText().toString().trim();
                if (StringUtils.isNotEmpty(name)) {
                    // The length limit depends on which Validator check matches: a name passing
                    // isEnglishName may have up to 16 characters and one passing isChineseName up
                    // to 8, so a 10-character name is accepted under the first and rejected under
                    // the second; a name matching neither is rejected with a toast.
                    if (Validator.isEnglishName(name) && name.length() > 16) {
                        ToastUtils.show(activityContext, "英文姓名长度不能大于16个字符");
                    } else if (Validator.isChineseName(name) && name.length() > 8) {
                        ToastUtils.show(activityContext, "中文姓名长度不能大于8个字符");
                    } else if (!Validator.isEnglishName(name) && !Validator.isChineseName(name)) {
                        ToastUtils.show(activityContext, "");
                    } else {
                        updateName(name);
                    }
                } else {
                    ToastUtils.show(activityContext, "姓名不能为空");
                }
                break;
        }
    }

    /**
     * name is final so the callback can put it in the result intent.
     */
    private void updateName(final String name) {
        PostRequest request = RequestFactory.post(ApiUrls.modifyInfoUrl).tag(modifyInfoTag)
                .params("user[name]", name);
        request.execute(new DialogCallback<ResultResponse>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse> response) {
                // The action string must match the one receivers registered with
                // LocalBroadcastManager, or they will not hear this update.
                LocalBroadcastManager.getInstance(MyProfileNameActivity.this).sendBroadcast(new Intent("com.elrevex.enterprisehouse100.update.user.info"));
                ToastUtils.show(MyProfileNameActivity.this, "");
                Intent intent = new Intent();
                intent.putExtra("name", name);
                // The caller receives the trimmed name as the "name" extra alongside RESULT_OK.
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onError(HttpResponse<ResultResponse> response) {
                // On failure the screen stays open with the input unchanged, so the user can edit
                // and resubmit.
                DialogUtils.showDialog(MyProfileNameActivity.this, response.getException().getMessage(), "");
            }
        });
    }
}
