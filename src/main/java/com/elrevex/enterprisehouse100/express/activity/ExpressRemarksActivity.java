/*
 * Lets the user edit a free-text remark and send it back to the calling screen. The starting text
 * comes from the "remark" intent extra. A text watcher keeps the remark field, the character count
 * and the commit button's enabled state and colour in step with the editor. Commit returns the
 * latest text with RESULT_OK.
 */
package com.elrevex.enterprisehouse100.express.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.view.TextBorderView;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

public class ExpressRemarksActivity extends BaseActivity {

    private ToolbarHelper titleBar;

    private EditText remarkEditText;

    private TextView countText;

    private TextBorderView commitButton;

    /**
     * Holds the editor's latest text, updated after every change; this is the value commit
     * returns.
     */
    private String remark;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_express_remarks);

        remark = getIntent().getStringExtra("remark");
        titleBar = new ToolbarHelper(this);
        titleBar.setTitleWithLeftIcon("", R.mipmap.icon_back_black_2, this);
        titleBar.leftIcon.setOnClickListener(this);
        remarkEditText = (EditText) findViewById(com.shitaibo.enterprisehouse100.R.id.et_my_judge);
        commitButton = (TextBorderView) findViewById(com.shitaibo.enterprisehouse100.R.id.btn_commit);
        countText = (TextView) findViewById(com.shitaibo.enterprisehouse100.R.id.tv_size);
        commitButton.setOnClickListener(this);
        remarkEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Non-empty text enables the commit button and colours it blue; empty text
                // disables it and colours it grey. The count shows the length in both cases, so
                // typing "abc" shows 3.
                if (remarkEditText.length() > 0) {
                    onSureClicked();
                    countText.setText(remarkEditText.length() + "");
                } else if (remarkEditText.length() < 1) {
                    disableCommit();
                    countText.setText(remarkEditText.length() + "");
                }
                remark = s.toString();
            }
        });
        // Pre-filling fires afterTextChanged, so a non-empty starting remark enables commit at
        // once. With no starting remark, the button keeps its layout state until the first edit.
        if (StringUtils.isNotEmpty(remark)) {
            remarkEditText.setText(remark);
        }

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // After VdsAgent, the base class also receives the click before this switch runs.
        super.onClick(v);
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                // Leaves without calling setResult, so the caller receives RESULT_CANCELED and no
                // remark.
                finish();
                break;
            case com.shitaibo.enterprisehouse100.R.id.btn_commit:
                // Writes the remark onto the launching intent itself and returns that same intent
                // as the result.
                setResult(RESULT_OK, getIntent().putExtra("remark", remark));
                finish();
                break;
            default:
                break;
        }
    }

    private void disableCommit() {
        commitButton.setEnabled(false);
        commitButton.setBackgroundColor(getResources().getColor(R.color.button_unable_gray));
    }

    private void onSureClicked() {
        commitButton.setEnabled(true);
        commitButton.setBackgroundColor(getResources().getColor(R.color.button_normal_blue));
    }
}
