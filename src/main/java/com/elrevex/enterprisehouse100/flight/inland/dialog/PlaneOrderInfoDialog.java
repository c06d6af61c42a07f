/*
 * A bottom-sheet dialog showing the price breakdown on the domestic flight order page. The
 * constructor fixes the fares and the per-person tax. Passenger counts and the insurance total
 * come from setters and are only read when show runs fillData, so they must be set before show,
 * and later changes need another show. onCreate places the window at the bottom at full width and
 * half the screen height. fillData parses the price strings, shows or hides the child row, and
 * writes each line plus a total truncated to an int.
 */
package com.elrevex.enterprisehouse100.flight.inland.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;

/**
 * 描述：国内机票填写订单页的价格明细弹框。票价和机建燃油按人数计，保险为合计金额
 */
public class PlaneOrderInfoDialog extends Dialog {
    private Context context;
    private boolean isSingle;
    private boolean supportChild;
    private String adultPrice;
    private String childPrice;
    private int tax;
    private int adultCount;
    private int childCount;
    /**
     * A total for all insured passengers, not a per-person price, so it is added once.
     */
    private int insurancePrice;

    /**
     * @param isSingle     单程为 true，往返为 false（往返时 adultPrice 为往返票价合计）
     * @param supportChild 是否有儿童价
     * @param adultPrice   成人票价
     * @param childPrice   儿童票价，儿童不收机建燃油
     * @param tax          每人机建+燃油
     */
    public PlaneOrderInfoDialog(Context context, boolean isSingle, boolean supportChild, String adultPrice, String childPrice, int tax) {
        super(context, R.style.dialog);
        this.context = context;
        this.isSingle = isSingle;
        this.supportChild = supportChild;
        this.adultPrice = adultPrice;
        this.childPrice = childPrice;
        this.tax = tax;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_plane_info_layout);
        // 设置dialog在底部，宽度占满，高度为屏幕的一半
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setWindowAnimations(R.style.AnimBottom);
        lp.width = dm.widthPixels;
        // Half the display height in pixels, truncated to an int.
        lp.height = (int) (dm.heightPixels * 0.5f);
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
    }

    @Override
    public void show() {
        super.show();
        // fillData must come after super.show, because the first show is what runs onCreate and
        // sets the content view; before that the findViewById calls would find nothing.
        fillData();
    }

    public void setAdultCount(int adultCount) {
        this.adultCount = adultCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public void setInsurancePrice(int insurancePrice) {
        this.insurancePrice = insurancePrice;
    }

    private void fillData() {
        // Both fares are parsed at each show, and the displayed amounts are cast to int, so 499.9
        // shows as 499. For example, adult "500", child "250", tax 50, two adults, one supported
        // child and insurance 30 give (500+50)*2 + 250*1 + 30 = 1380.
        double adult = toNumber(adultPrice);
        double child = toNumber(childPrice);
        // The child row and child fare count only when child fares are supported and at least one
        // child is present; otherwise children add nothing to the total. The same flag switches
        // the first label to adult wording, or else to one-way or round-trip wording.
        boolean hasChild = supportChild && childCount > 0;

        ((TextView) findViewById(R.id.abult_tx)).setText(hasChild ? "成人价" : (isSingle ? "机票价" : "往返机票价"));
        ((TextView) findViewById(R.id.plane_price)).setText("+¥" + (int) adult + " x" + adultCount);
        RelativeLayout childLayout = (RelativeLayout) findViewById(R.id.child_layout);
        // The child price text below is filled even when the row is hidden, which is harmless
        // because the row is gone.
        childLayout.setVisibility(hasChild ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.child_price)).setText("+¥" + (int) child + " x" + childCount);
        ((TextView) findViewById(R.id.plane_arf)).setText("+¥" + tax + " x" + adultCount);
        ((TextView) findViewById(R.id.plane_insurance)).setText("+¥" + insurancePrice);
        // The service-fee row is hidden on every show, and no service fee enters the total.
        findViewById(R.id.service_fee_layout).setVisibility(View.GONE);

        // 合计 = 成人(票价+机建燃油) + 儿童票价 + 保险
        double total = (adult + tax) * adultCount + (hasChild ? child * childCount : 0) + insurancePrice;
        ((TextView) findViewById(R.id.total_price)).setText("¥" + (int) total);
    }

    private static double toNumber(String price) {
        // Null or empty strings give 0 without trying to parse.
        if (TextUtils.isEmpty(price)) {
            return 0;
        }
        try {
            return Double.parseDouble(price);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
