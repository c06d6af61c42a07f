/*
 * Shows an international flight's change, refund, baggage and other rules in a full-width dialog
 * anchored to the bottom at 80 percent of screen height. It has a close control and a phone row
 * that opens a customer-service call dialog. It accepts either a Rules object or a TgqRuleBean.
 * onCreate sizes the window, binds views and click listeners, then copies each non-empty rule text
 * from whichever source was given into its view.
 */
package com.elrevex.enterprisehouse100.flight.international.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.flight.international.bean.BKBean;
import com.elrevex.enterprisehouse100.flight.international.bean.Rules;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;

public class RuleDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private Rules rules;
    /**
     * Each constructor sets only one of rules and tgqRule; fillRules checks rules first.
     */
    private BKBean.TgqRuleBean tgqRule;

    private TextView closeText;
    private LinearLayout phoneLayout;
    private TextView changeText;
    private TextView refundText;
    private TextView baggageText;
    private TextView otherText;

    public RuleDialog(Context context, Rules rules) {
        super(context, R.style.dialog);
        this.context = context;
        this.rules = rules;
    }

    public RuleDialog(Context context, BKBean.TgqRuleBean rules) {
        super(context, R.style.dialog);
        this.context = context;
        this.tgqRule = rules;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_intl_flight_rule);

        initWindow();
        bindViews();
        fillRules();

    }

    private void initWindow() {

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int mScreenHeight = dm.heightPixels;// 获取屏幕高度
        int mScreenWidth = dm.widthPixels;

        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setWindowAnimations(R.style.AnimBottom);
        lp.width = mScreenWidth; // 宽度
        lp.height = (int) (mScreenHeight * 0.8f); // 高度
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
    }

    private void bindViews() {
        closeText = (TextView) findViewById(R.id.close);
        phoneLayout = (LinearLayout) findViewById(R.id.phone_num);
        changeText = (TextView) findViewById(R.id.rule_change);
        refundText = (TextView) findViewById(R.id.rule_refund);
        baggageText = (TextView) findViewById(R.id.rule_baggage);
        otherText = (TextView) findViewById(R.id.rule_other);

        // Both listeners point at this dialog, and onClick tells the two apart by view id.
        closeText.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
    }

    private void fillRules() {
        if (rules != null) {
            // Null or empty texts leave the layout's default text in place rather than blanking
            // the view.
            if (StringUtils.isNotEmpty(rules.rebook)) {
                changeText.setText(rules.rebook);
            }
            if (StringUtils.isNotEmpty(rules.refund)) {
                refundText.setText(rules.refund);
            }
            if (StringUtils.isNotEmpty(rules.baggage)) {
                baggageText.setText(rules.baggage);
            }
            if (StringUtils.isNotEmpty(rules.other)) {
                otherText.setText(rules.other);
            }
        } else if (tgqRule != null) {
            if (StringUtils.isNotEmpty(tgqRule.getChange())) {
                changeText.setText(tgqRule.getChange());
            }
            if (StringUtils.isNotEmpty(tgqRule.getRefund())) {
                refundText.setText(tgqRule.getRefund());
            }
            if (StringUtils.isNotEmpty(tgqRule.getBaggage())) {
                baggageText.setText(tgqRule.getBaggage());
            }
            if (StringUtils.isNotEmpty(tgqRule.getOther())) {
                otherText.setText(tgqRule.getOther());
            }
        }

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Passes the click to the GrowingIO agent before the dialog handles it.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.phone_num:
                // Dismissed first, then the call dialog is shown using this dialog's context.
                dismiss();
                // Reads the saved contact phone from preferences, with a fixed fallback when none
                // is saved. The same number is passed as both the number and display arguments of
                // showCallDialog.
                String phoneNum = PreferenceUtil.getString(context, "contact_phone", "contact_phone", "000-00000000");
                DialogUtils.showCallDialog(context, phoneNum, phoneNum, "联系客服");
                break;
            default:
                break;
        }
    }
}
