/*
 * Shows a bottom dialog, full width and half the screen height, with the price breakdown of one
 * booking taken from a PlaneInfoBean. It lists the adult or ticket price, arf plus tof, insurance,
 * an optional service fee, an optional child price and the total. onCreate sets the layout, sizes
 * the window, finds the views and then fills them, so the bean is read when the dialog is created.
 */
package com.elrevex.enterprisehouse100.flight.inland.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

/**
 * 描述：国内机票价格明细的弹框
 */

public class PlaneInfoDialog extends Dialog {

    private Context context;
    private PlaneInfoBean planeInfo;
    private TextView priceView;
    private TextView arfView;
    private TextView totalPriceView;
    private TextView insuranceView;
    private TextView serviceFeeView;
    private RelativeLayout serviceFeeLayout;
    private TextView adultLabel;
    private RelativeLayout childLayout;
    private TextView childPriceView;

    public PlaneInfoDialog(Context context, PlaneInfoBean data) {
        super(context, R.style.dialog);
        this.planeInfo = data;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_plane_info_layout);
        setupWindow();
        bindViews();
        fillData();

    }

    private void setupWindow() {
        // 屏幕的高宽
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int height = dm.heightPixels;
        int width = dm.widthPixels;

        // 设置dialog在底部
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setWindowAnimations(R.style.AnimBottom);
        lp.width = width;
        lp.height = (int) (height * 0.5f);
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
    }

    private void bindViews() {
        priceView = (TextView) findViewById(R.id.plane_price);
        arfView = (TextView) findViewById(R.id.plane_arf);
        totalPriceView = (TextView) findViewById(R.id.total_price);
        insuranceView = (TextView) findViewById(R.id.plane_insurance);
        serviceFeeView = (TextView) findViewById(R.id.plane_service_fee);
        serviceFeeLayout = (RelativeLayout) findViewById(R.id.service_fee_layout);
        adultLabel = (TextView) findViewById(R.id.abult_tx);
        childLayout = (RelativeLayout) findViewById(R.id.child_layout);
        childPriceView = (TextView) findViewById(R.id.child_price);
    }

    private void fillData() {
        // With children on the booking, the first row is labelled as the adult price and a child
        // row shows child_price times child_size. Otherwise the row is labelled as the ticket
        // price and the child row is hidden.
        if(planeInfo.service_order.child_size>0){
            adultLabel.setText("成人价");
            childLayout.setVisibility(View.VISIBLE);
            childPriceView.setText("+¥"+planeInfo.service_order.child_price+" x"+planeInfo.service_order.child_size);
        }else{
            adultLabel.setText("机票价");
            childLayout.setVisibility(View.GONE);
        }
        double priceNum;
        // A non-empty adult_price is parsed as a double when it contains a dot, and as an integer
        // otherwise. When it is empty, the per-person price is (out_source_price +
        // strategy_amount) divided by the passenger count, e.g. 1000 and "50" with 2 passengers
        // give 525.
        if(StringUtils.isNotEmpty(planeInfo.service_order.adult_price)){
            if(planeInfo.service_order.adult_price.contains(".")){
                priceNum = Double.valueOf(planeInfo.service_order.adult_price);
            }else{
                priceNum = Integer.valueOf(planeInfo.service_order.adult_price);
            }
        }else {
            priceNum = (planeInfo.out_source_price + Double.valueOf(planeInfo.strategy_amount)) / planeInfo.service_order.flight_order_passengers.size();
        }

        // The price is truncated to a whole number, so 525.8 shows as 525.
        priceView.setText("+"+ "¥" + (int) priceNum + " x" + planeInfo.service_order.adult_size);
        // arf and tof are summed and shown per adult.
        arfView.setText("+"+ "¥" + (planeInfo.service_order.arf + planeInfo.service_order.tof) + " x" + planeInfo.service_order.adult_size);
        // The total is rounded up, so "1234.1" shows as 1235.
        totalPriceView.setText("¥" + (int) Math.ceil(Double.valueOf(planeInfo.amount)));
        // Only the text before the first dot is kept, so "30.00" shows as 30.
        insuranceView.setText("+"+ "¥" + planeInfo.insurance_amount.split("\\.")[0]);
        if (planeInfo.service_amount > 0) {
            serviceFeeLayout.setVisibility(View.VISIBLE);
            // The fee is turned into text and cut at the dot, so 20.0 shows as 20 and 20.5 also
            // shows as 20.
            serviceFeeView.setText("+"+ "¥" + (planeInfo.service_amount + "").split("\\.")[0]);
        } else {
            serviceFeeLayout.setVisibility(View.GONE);
        }
    }
}
