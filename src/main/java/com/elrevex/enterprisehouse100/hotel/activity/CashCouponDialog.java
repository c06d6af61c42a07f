/*
 * Shows a centered coupon prompt that cannot be cancelled by back or outside taps. It fills in a
 * city name and two prices from a HotelComRule, then acts on whichever button the user taps. The
 * constructor only stores its arguments. onCreate then inflates the layout, sizes the window,
 * binds views and fills text in that order, because the view lookups need the inflated layout. Two
 * of the three buttons dismiss the dialog and then call into the hosting HotelOrderInfoActivity,
 * so the Context passed in must be that activity.
 */
package com.elrevex.enterprisehouse100.hotel.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.hotel.bean.HotelComRule;
import com.elrevex.enterprisehouse100.util.StringUtils;

/**
 * 返现卷提示弹框
 */

public class CashCouponDialog extends Dialog implements View.OnClickListener{
    private String city;
    private HotelComRule rule;
    /**
     * Used to read the screen width and, in onClick, cast to HotelOrderInfoActivity; any other
     * Context type fails with ClassCastException when the buy or approval button is tapped.
     */
    private Context context;
    private TextView cityText,limitText,amountText,backText,approvalCreateText;
    private View buyLayout;

    public CashCouponDialog(Context context,String city,HotelComRule rule) {
        super(context, R.style.dialog);
        this.context = context;
        this.city = city;
        this.rule = rule;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cash_coupon);
        setupWindow();//设置窗口
        initViews();
        fillData();
    }

    /**
     * 设置窗口
     */
    private void setupWindow() {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setWindowAnimations(R.style.AnimBottom);
        // The dialog takes 90% of the screen width; for example, a screen 1080 px wide gives a
        // dialog 972 px wide.
        lp.width = (int) (width * 0.9F);
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        // With both cancel paths off, back and outside taps do nothing, so only the three buttons
        // can close the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
    private void initViews() {
        cityText = (TextView) findViewById(R.id.cash_coupon_tv_city);
        limitText = (TextView) findViewById(R.id.cash_coupon_tv_limit);
        amountText = (TextView) findViewById(R.id.cash_coupon_tv_amount);
        approvalCreateText = (TextView) findViewById(R.id.tv_approval_create);
        buyLayout = findViewById(R.id.cash_coupon_rl_buy);
        backText = (TextView) findViewById(R.id.cash_coupon_tv_back);
        buyLayout.setOnClickListener(this);
        backText.setOnClickListener(this);
        approvalCreateText.setOnClickListener(this);
    }
    private void fillData() {
        cityText.setText(city);
        // rule must be non-null by now; both prices go through StringUtils.formatPrice and get a
        // "¥ " prefix.
        limitText.setText("¥ "+ StringUtils.formatPrice(rule.limit_price));
        amountText.setText("¥ "+StringUtils.formatPrice(rule.coupon_amount));
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()){
            case R.id.cash_coupon_rl_buy:
                // The dialog is dismissed first, and then the host activity is asked to open the
                // vouchers screen.
                dismiss();
                ((HotelOrderInfoActivity)context).openVouchers();
                break;
            case R.id.cash_coupon_tv_back:
                dismiss();
                break;
            case R.id.tv_approval_create:
                dismiss();
                ((HotelOrderInfoActivity)context).openApprovalCreate();
                break;
        }
    }
}
