/*
 * Inflates the price breakdown layout and fills its freight, insurance, service fee and coupon
 * rows from the arguments. It then shows the result as a full-width popup at the bottom of the
 * window, lifted by the anchor's height.
 */
package com.elrevex.enterprisehouse100.express.wight;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;

/**
 * 快递订单的费用明细，显示在底部栏上方：运费、保价费、服务费和优惠券抵扣
 */
public class PriceDetailPopup {

    public static void show(Activity activity, View anchor, String insuranceAmount, String declaredValue,
                            String orderAmount, int parcelQuantity, double couponAmount, double revenueAmount) {
        // Amounts are joined as given: strings appear verbatim and doubles in Java's default form.
        // For example, orderAmount "12.00" with 2 parcels gives "¥12.00 x2件", and couponAmount 5
        // gives "-¥5.0".
        View contentView = LayoutInflater.from(activity).inflate(R.layout.popup_express_price_detail, null);
        ((TextView) contentView.findViewById(R.id.price_detail_tv_freight)).setText("¥" + orderAmount + " x" + parcelQuantity + "件");
        ((TextView) contentView.findViewById(R.id.price_detail_tv_insurance)).setText("¥" + insuranceAmount + "（保价¥" + declaredValue + "）");
        ((TextView) contentView.findViewById(R.id.price_detail_tv_revenue)).setText("¥" + revenueAmount);
        ((TextView) contentView.findViewById(R.id.price_detail_tv_coupon)).setText("-¥" + couponAmount);

        PopupWindow popup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        // A background drawable, here fully transparent, is what older platform versions need
        // before outside touches dismiss a popup.
        popup.setBackgroundDrawable(new ColorDrawable(0));
        // A y offset of the anchor's height raises the popup by that much from the screen bottom,
        // so it sits just above an anchor bar placed there.
        popup.showAtLocation(anchor, Gravity.BOTTOM, 0, anchor.getHeight());
    }
}
