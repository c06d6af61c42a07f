/*
 * A bottom dialog that lists up to three pay methods, showing only those flagged in shown and
 * marking the chosen one with a check icon. selected always holds an index into the full PAY_TYPES
 * array, not into the visible rows. Before onCreate, setAmount and setSelection only store values,
 * and onCreate draws them through updateViews. Confirm dismisses the dialog and passes the chosen
 * method's text and an empty string to PayResultListener.
 */
package com.elrevex.enterprisehouse100.unified.pay;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;

import java.util.List;
import java.util.Locale;

/**
 * 选择支付方式：企业支付、支付宝支付、微信支付。确认后把所选方式的文本交给 PayResultListener。
 */
public class ChoicePayTypeDialog extends Dialog implements View.OnClickListener {

    private static final String[] PAY_TYPES = {"企业支付", "支付宝支付", "微信支付"};
    // The channel names the pay-type list of the server uses, in the order of PAY_TYPES.
    private static final String[] PAY_CHANNELS = {"Company", "Alipay", "Wechat"};
    private static final int[] ROW_IDS = {R.id.choice_pay_type_rl_0, R.id.choice_pay_type_rl_1, R.id.choice_pay_type_rl_2};
    private static final int[] CHECK_IDS = {R.id.choice_pay_type_iv_0, R.id.choice_pay_type_iv_1, R.id.choice_pay_type_iv_2};

    private final PayResultListener listener;
    /**
     * Must hold one entry per pay method, because onCreate indexes it by ROW_IDS.
     */
    private final boolean[] shown;
    private double amount;
    private int selected;
    private TextView amountText;

    public ChoicePayTypeDialog(Context context, PayResultListener listener, double amount) {
        this(context, listener, amount, new boolean[]{true, true, true});
    }

    /**
     * @param shown 是否显示企业支付、支付宝支付、微信支付
     */
    public ChoicePayTypeDialog(Context context, PayResultListener listener, double amount, boolean[] shown) {
        super(context, R.style.BottomDialog);
        this.listener = listener;
        this.amount = amount;
        this.shown = shown;
        // Preselects the first visible method, so a hidden method 0 is not chosen by default.
        setSelection(0);
    }

    /**
     * @param payTypes 服务端返回的可用支付方式（Company、Alipay、Wechat）
     */
    public ChoicePayTypeDialog(Context context, PayResultListener listener, double amount, List<?> payTypes) {
        // Matching uses equals on each element, so the list must hold these exact strings.
        this(context, listener, amount, new boolean[]{
                payTypes.contains(PAY_CHANNELS[0]), payTypes.contains(PAY_CHANNELS[1]), payTypes.contains(PAY_CHANNELS[2])});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_pay_type);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Full screen width in pixels, with the window placed at the bottom.
        params.width = getContext().getResources().getDisplayMetrics().widthPixels;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        for (int i = 0; i < ROW_IDS.length; i++) {
            // Hidden rows keep their listener but cannot be tapped while GONE.
            findViewById(ROW_IDS[i]).setVisibility(shown[i] ? View.VISIBLE : View.GONE);
            findViewById(ROW_IDS[i]).setOnClickListener(this);
        }
        findViewById(R.id.choice_pay_type_iv_close).setOnClickListener(this);
        findViewById(R.id.choice_pay_type_tv_sure).setOnClickListener(this);
        amountText = findViewById(R.id.choice_pay_type_tv_amount);
        updateViews();
    }

    /**
     * 应付金额
     */
    public void setAmount(double amount) {
        this.amount = amount;
        updateViews();
    }

    /**
     * 选中第 position 个显示的支付方式
     */
    public void setSelection(int position) {
        // position counts only visible methods. For example, with shown {false, true, true},
        // position 0 selects index 1 (Alipay). A position past the visible count leaves selected
        // unchanged.
        int index = 0;
        for (int i = 0; i < shown.length; i++) {
            if (shown[i]) {
                if (index == position) selected = i;
                index++;
            }
        }
        updateViews();
    }

    private void updateViews() {
        // Views exist only after onCreate; until then the values are kept for it.
        if (amountText == null) return;
        // Always two decimals; for example, 12.5 shows as ¥12.50.
        amountText.setText(String.format(Locale.CHINA, "¥%.2f", amount));
        for (int i = 0; i < CHECK_IDS.length; i++) {
            ((ImageView) findViewById(CHECK_IDS[i])).setImageResource(i == selected
                    ? R.mipmap.icon_choice_select : R.mipmap.icon_choice_normal);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.choice_pay_type_iv_close) {
            dismiss();
        } else if (id == R.id.choice_pay_type_tv_sure) {
            dismiss();
            // The dialog is dismissed before the listener runs, so the listener can open another
            // dialog.
            listener.onPayTypeSelected(PAY_TYPES[selected], "");
        } else {
            // Any other click comes from a pay row, and the row's position in ROW_IDS becomes the
            // selection.
            for (int i = 0; i < ROW_IDS.length; i++) {
                if (id == ROW_IDS[i]) selected = i;
            }
            updateViews();
        }
    }
}
