/*
 * Shows the small-amount password-free payment setting passed in by the caller as an AvoidClose
 * extra, and lets the user toggle it. onCreate reads that object and the stored user phone, then
 * initViews draws the switch icon and the limit. A tap on the icon posts the negated flag. Only a
 * successful reply flips the local flag, redraws the icon and stores the updated object as the
 * activity result, so the opening screen can read the new state.
 */
package com.elrevex.enterprisehouse100.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.bean.AvoidClose;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

/**
 * 功  能：免密支付功能
 */

public class AvoidCloseActivity extends BaseActivity
        implements View.OnClickListener {

    /**
     * Set once from the launching intent and changed only after the server accepts a toggle; its
     * small_payment flag drives both the icon and the value sent next.
     */
    private AvoidClose avoidClose;
    private String userCell;
    private ImageView selectIcon;
    private TextView amountText;

    /**
     * Tag attached to the toggle request, built from the runtime class name.
     */
    public final String saveTag = getClass().getSimpleName() + "_save_avoid_close";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avoid_close);
        // The activity must be started with extras holding "AvoidClose"; without any extras
        // getExtras() returns null and this line throws.
        avoidClose = (AvoidClose) getIntent().getExtras().get("AvoidClose");
        // Falls back to an empty string when no phone number is stored, and that value is sent as
        // the cell parameter unchanged.
        userCell = PreferenceUtil.getString(this, "EnterPrise_UserInfo", "UserCell", "");
        initViews();
    }

    private ToolbarHelper titleBar;

    /**
     * 初始化视图
     */
    private void initViews() {

        titleBar = new ToolbarHelper(this);
        titleBar.setTitle("设置免密", this);
        selectIcon = (ImageView) findViewById(R.id.avoid_close_iv_select);
        amountText = (TextView) findViewById(R.id.avoid_close_tv_amount);

        selectIcon.setOnClickListener(this);
        updateSelectIcon();

        // Prefixes the limit with the yuan sign, so a limit of 200 shows as ¥200.
        amountText.setText("\u00A5" + avoidClose.small_payment_limit);
    }

    /**
     * 设置选中图标
     */
    private void updateSelectIcon() {

        if (avoidClose.small_payment) {
            selectIcon.setImageResource(R.mipmap.train_book_icon_open);
        } else {
            selectIcon.setImageResource(R.mipmap.train_book_icon_close);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);

        switch (v.getId()) {

            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:

                finish();
                break;

            case R.id.avoid_close_iv_select:

                toggleSmallPayment();
                break;

            default:
                break;
        }
    }

    /**
     * 点击选择
     */
    private void toggleSmallPayment() {

        // Sends the opposite of the current flag. With small_payment true the request carries
        // false, and the local copy stays true until onSuccess runs.
        PostRequest<ResultResponse> request = RequestFactory.<ResultResponse>post(ApiUrls.setSmallPaymentUrl)
                .tag(saveTag)
                .params("cell", userCell)
                .params("small_payment", !avoidClose.small_payment);

        request.execute(new DialogCallback<ResultResponse>(this, "") {

            @Override
            public void onSuccess(HttpResponse<ResultResponse> response) {

                // Flipping here rather than before the request keeps the icon matching the server
                // when the call fails.
                avoidClose.small_payment = !avoidClose.small_payment;
                updateSelectIcon();

                Intent intent = new Intent();
                intent.putExtra("AvoidClose", avoidClose);
                // Only sets the result and leaves the screen open, so each later toggle overwrites
                // the result with the newer state.
                setResult(RESULT_OK, intent);
            }

            @Override
            public void onError(HttpResponse<ResultResponse> response) {

                ToastUtils.show(AvoidCloseActivity.this, response.getException().getMessage());
            }
        });
    }
}
