/*
 * Shows a bottom-anchored price breakdown for an international flight booking: per-passenger fare,
 * per-passenger tax, insurance, an optional service fee and the total. One constructor takes a
 * whole order and the other takes raw figures. onCreate sets the window to full width and half the
 * screen height, binds the views, then fills them from the order if one was given and from the raw
 * figures otherwise.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

public class PlaneInfoDialog extends Dialog {

    /**
     * order is set only by the first constructor and the numeric fields only by the second;
     * onCreate checks order to choose the fill path.
     */
    private Context context;
    private FlightOrderBean order;
    private boolean pending;

    private int ticketPrice;
    private int passengerCount;
    private double insuranceAmount;
    private String taxAmount;

    private TextView priceText;
    private TextView insuranceTaxText;
    private TextView totalText;
    private TextView insuranceText;
    private RelativeLayout serviceFeeLayout;
    private TextView serviceFeeText;
    private TextView feeLabel;

    public PlaneInfoDialog(Context context, FlightOrderBean order) {
        super(context, R.style.dialog);
        this.order = order;
        this.context = context;
    }

    public PlaneInfoDialog(Context context, int ticketPrice, int passengerCount, double insuranceAmount, String taxAmount) {
        super(context, R.style.dialog);
        this.context = context;
        this.ticketPrice = ticketPrice;
        this.passengerCount = passengerCount;
        this.insuranceAmount = insuranceAmount;
        this.taxAmount = taxAmount;
        this.pending = pending;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_plane_info_layout);

        initWindow();
        bindViews();
        if (order != null) {
            fillFromOrder();
        } else {
            fillFromPrice();
        }
    }

    private void initWindow() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int mScreenHeight = dm.heightPixels;// 获取屏幕高度
        int mScreenWidth = dm.widthPixels;

        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setWindowAnimations(R.style.AnimBottom);
        lp.width = mScreenWidth; // 宽度
        // Half the screen height, anchored to the bottom with the AnimBottom animation.
        lp.height = (int) (mScreenHeight * 0.5f); // 高度
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
    }

    private void bindViews() {
        priceText = (TextView) findViewById(R.id.plane_price);
        insuranceTaxText = (TextView) findViewById(R.id.plane_arf);
        feeLabel = (TextView) findViewById(R.id.fee_text);
        totalText = (TextView) findViewById(R.id.total_price);
        insuranceText = (TextView) findViewById(R.id.plane_insurance);
        serviceFeeLayout = (RelativeLayout) findViewById(R.id.service_fee_layout);
        serviceFeeText = (TextView) findViewById(R.id.plane_service_fee);
    }

    private void fillFromOrder() {
        feeLabel.setText("税费");
        // Fare per passenger is (total_amount − insurance_amount) / count − total_tax / count,
        // truncated to int. Example: total 2100, insurance 100, tax 400 and 2 passengers gives
        // 1000 − 200 = 800. An empty total_tax counts as 0.
        int realPrice = (int) ((Double.valueOf(order.total_amount) - Double.valueOf(order.insurance_amount)) / order.service_order.international_flight_passengers.size() -
                (StringUtils.isEmpty(order.service_order.total_tax) ? 0 : Double.valueOf(order.service_order.total_tax)) / order.service_order.international_flight_passengers.size());  //实付的机票价钱
        //机票价格
        priceText.setText("+¥" + realPrice + " x" + order.service_order.international_flight_passengers.size());
        //机建，燃油
        double tax = StringUtils.isEmpty(order.service_order.total_tax) ? 0 : Double.valueOf(order.service_order.total_tax) / (double) order.service_order.international_flight_passengers.size();
        // Tax per passenger is rounded up, while the fare is truncated. Example: tax 401 over 2
        // passengers is 200.5, shown as +¥201 x2.
        insuranceTaxText.setText("+¥" + (int) Math.ceil(tax) + " x" + order.service_order.international_flight_passengers.size());
        //总额
        totalText.setText("¥" + order.amount.split("\\.")[0]);
        //保险
        insuranceText.setText("+¥" + order.insurance_amount.split("\\.")[0]);

        // The service fee row appears only for a positive amount. Its string form is cut at the
        // decimal point, so 15.0 shows as +¥15.
        if (order.service_amount > 0) {
            serviceFeeLayout.setVisibility(View.VISIBLE);
            serviceFeeText.setText("+¥" + ((order.service_amount + "").split("\\."))[0]);
        } else {
            serviceFeeLayout.setVisibility(View.GONE);
        }
    }


    private void fillFromPrice() {
        feeLabel.setText("税费");
        //机票价格
        int realPrice = (int) (Double.valueOf(ticketPrice) - Double.valueOf(taxAmount));  //实付的机票价钱
        // In this mode ticketPrice includes tax, so the fare is ticketPrice − taxAmount,
        // truncated. Example: 1200 and "300.5" give +¥899. taxAmount must parse as a number, or
        // Double.valueOf throws.
        priceText.setText("+¥" + realPrice + " x" + passengerCount);
        //机建，燃油
        insuranceTaxText.setText("+¥" + (int) Math.ceil(Double.valueOf(taxAmount)) + " x" + passengerCount);
        //总额
        //没有人数
        int totalPrice = passengerCount==0?(int) (Double.valueOf(ticketPrice) + insuranceAmount):(int) (Double.valueOf(ticketPrice) * passengerCount + insuranceAmount);
        // A passenger count of 0 counts as one passenger; otherwise the total is ticketPrice ×
        // count + insuranceAmount, truncated. Example: 1200 × 2 + 30.5 gives 2430. Insurance
        // prints as a raw double, for example ¥30.5.
        insuranceText.setText("¥" + insuranceAmount);
        totalText.setText("¥" + totalPrice);
        // No service fee is supplied in this mode, so the row is hidden.
        serviceFeeLayout.setVisibility(View.GONE);
    }
}
