/*
 * Shows one reimbursement record and lets the user submit a note for it. onCreate reads the
 * Reimburse extra and closes at once if the record or its number is missing. Otherwise
 * onSureClicked fetches the detail; on a valid reply, releaseVelocityTracker binds the views and
 * listeners, and showTip sets up the link to the invoice screen. Pressing the operation button
 * copies the note into the record, and onResetClicked posts it, returning RESULT_OK and closing on
 * success. The editable note, the submit button and the tip are all switched by the same test on
 * reimburse_state.
 */
package com.elrevex.enterprisehouse100.unified.reimburse;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiConfig;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.invoice.activity.InvoiceHomeActivity;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.span.ClickSpan;
import com.elrevex.enterprisehouse100.util.span.ClickableTextBuilder;
import com.elrevex.enterprisehouse100.view.TextBorderView;

public class ReimBurseActivity extends BaseActivity {
    /**
     * Passed in by the caller and updated in place from the fetched detail; its no identifies the
     * record in both requests.
     */
    private Reimburse reimburse;
    /**
     * Assigned only in releaseVelocityTracker. onClick can use it because the click listeners are
     * attached in that same method, after the detail loads.
     */
    private EditText remarkEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reimburse);
        reimburse = (Reimburse) getIntent().getExtras().get("Reimburse");
        // Without a record number neither the detail nor the commit request can be built, so the
        // screen shows a toast and closes before any view is bound.
        if (null == reimburse || StringUtils.isEmpty(reimburse.no)) {
            ToastUtils.show(ReimBurseActivity.this, "\u4f20\u5165\u53c2\u6570\u6709\u8bef");
            finish();
            return;
        }
        // The views stay unbound until this request succeeds.
        onSureClicked();
    }

    /*获取报销详情*/
    private void onSureClicked() {
        // The record number is appended to the detail path.
        RequestFactory.get(ApiConfig.REIMBURSE_DETAIL + reimburse.no)
                .tag(getClass().getSimpleName() + "_get_reimburse")
                .execute(new DialogCallback<ResultResponse<Reimburse>>(ReimBurseActivity.this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<Reimburse>> result) {
                        Reimburse update = result.body().data;
                        //数据有效的话就刷新报销详情界面，数据无效的话弹出对话框
                        if (null != update && StringUtils.isNotEmpty(update.reimburse_state)) {
                                // Only the note, state and reject reason are taken from the reply;
                                // every other field shown later comes from the record that was
                                // passed in.
                                reimburse.reimburse_note = update.reimburse_note;
                                reimburse.reimburse_state = update.reimburse_state;
                                reimburse.reimburse_reject = update.reimburse_reject;
                                releaseVelocityTracker();
                        } else {
                            // A reply without a state cannot drive the layout, so a dialog is
                            // shown whose button closes the screen.
                            DialogUtils.showDialog(ReimBurseActivity.this, "", "",
                                    (dialog, which) -> finish());
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<Reimburse>> result) {
                        // A failure only shows the error message; the screen stays open with its
                        // views unbound.
                        ToastUtils.show(ReimBurseActivity.this, result.getException().getMessage());
                    }

                });

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.dialog_reimburse_iv_close:
                finish();
                break;
            case R.id.dialog_reimburse_tbv_operation:
                String data = remarkEdit.getText().toString();
                reimburse.reimburse_note = StringUtils.isEmpty(data) ? "" : data;
                // The note is stored on the record first because the commit request reads it from
                // there.
                onResetClicked();
                break;
            default:
                break;
        }
    }

    /*点击提交按钮的时候*/
    private void onResetClicked() {
        RequestFactory.post(ApiConfig.REIMBURSE_COMMIT)
                .tag(getClass().getSimpleName() + "_commit_reimburse")
                .params("", reimburse.no)
                .params("reimburse_note", reimburse.reimburse_note)
                .execute(new DialogCallback<ResultResponse>(ReimBurseActivity.this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse> result) {
                        ToastUtils.show(ReimBurseActivity.this, "");
                        // Returns RESULT_OK to the caller before closing.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse> result) {
                        ToastUtils.show(ReimBurseActivity.this, result.getException().getMessage());
                    }

                });

    }

    /**
     * Binds the record to the layout: status, type and type content, time row, cost, note field,
     * reject reason and submit button, then calls showTip. It runs only after a successful detail
     * fetch, so reimburse_state is non-empty here.
     */
    private void releaseVelocityTracker() {
        ((ImageView) findViewById(R.id.dialog_reimburse_iv_close)).setOnClickListener(this);
        ((TextView) findViewById(R.id.dialog_reimburse_tv_status)).setText(reimburse.reimburse_state);

        TextView tv_type = (TextView) findViewById(R.id.dialog_reimburse_tv_type);
        TextView tv_type_content = (TextView) findViewById(R.id.dialog_reimburse_tv_type_content);
        tv_type.setText(reimburse.type);
        tv_type_content.setText(reimburse.type_content);

        View ll_time = findViewById(R.id.dialog_reimburse_rl_time);
        TextView tv_time_content = (TextView) findViewById(R.id.dialog_reimburse_tv_time_content);
        // For one type value the time row and its text are hidden together; for any other type the
        // time is shown.
        if ("".equals(reimburse.type)) {
            ll_time.setVisibility(View.GONE);
            tv_time_content.setVisibility(View.GONE);
        } else {
            ll_time.setVisibility(View.VISIBLE);
            tv_time_content.setText(reimburse.time);
        }
        ((TextView) findViewById(R.id.dialog_reimburse_tv_cost_content)).setText(reimburse.cost);  //费用

        remarkEdit = (EditText) findViewById(R.id.dialog_reimburse_et_remark);
        // In the editable state the field is left empty for new input; in any other state it shows
        // the saved note and takes no focus or input.
        if ("".equals(reimburse.reimburse_state)) {
            remarkEdit.setEnabled(true);
            remarkEdit.setFocusable(true);
            remarkEdit.setFocusableInTouchMode(true);
        } else {
            remarkEdit.setText(StringUtils.isEmpty(reimburse.reimburse_note) ? "" : reimburse.reimburse_note);
            remarkEdit.setEnabled(false);
            remarkEdit.setFocusable(false);
            remarkEdit.setFocusableInTouchMode(false);
        }
        // requestFocus only takes effect while the field is focusable, which is in the editable
        // state.
        remarkEdit.requestFocus();
        TextView apply = (TextView) findViewById(R.id.dialog_reimburse_tv_cause);
        // The reject reason line appears only when the reply carried one.
        if (StringUtils.isNotEmpty(reimburse.reimburse_reject)) {
            apply.setVisibility(View.VISIBLE);
            apply.setText(reimburse.reimburse_reject);
        } else {
            apply.setVisibility(View.GONE);
        }
        TextBorderView submit = (TextBorderView) findViewById(R.id.dialog_reimburse_tbv_operation);
        // Uses the same state test as the note field, so a record that can be edited can also be
        // submitted, and no other record can.
        if ("".equals(reimburse.reimburse_state)) {
            submit.setVisibility(View.VISIBLE);
        } else {
            submit.setVisibility(View.GONE);
        }
        // The listener is set even when the button is hidden; a GONE view receives no clicks.
        submit.setOnClickListener(this);
        showTip();
    }

    /**
     * Shows the divider and tip only in the editable state and makes a span of the tip clickable;
     * a tap opens InvoiceHomeActivity and closes this screen.
     */
    private void showTip() {
        View line = findViewById(R.id.dialog_reimburse_v_line);
        TextView tip = (TextView) findViewById(R.id.dialog_reimburse_tv_tip);
        if ("".equals(reimburse.reimburse_state)) {
            line.setVisibility(View.VISIBLE);
            tip.setVisibility(View.VISIBLE);
        } else {
            line.setVisibility(View.GONE);
            tip.setVisibility(View.GONE);
        }
        ClickableTextBuilder.SpanBuilder builder = new ClickableTextBuilder.SpanBuilder("");
        builder.append("", new ClickSpan(this, ContextCompat.getColor(ReimBurseActivity.this, R.color.text_blue), true,
                () -> {
                    startActivity(new Intent(this, InvoiceHomeActivity.class));
                    finish();
                }));
        tip.setText(builder.build());
        // LinkMovementMethod is needed for the ClickSpan to receive taps, and the transparent
        // highlight keeps the tapped span from being tinted.
        tip.setMovementMethod(LinkMovementMethod.getInstance());
        tip.setHighlightColor(ContextCompat.getColor(ReimBurseActivity.this, R.color.transparent));
    }
}
