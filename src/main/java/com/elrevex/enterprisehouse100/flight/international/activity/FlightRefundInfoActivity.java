/*
 * Shows the details of an existing international ticket refund for one passenger and lets the user
 * withdraw or confirm it. onCreate reads the passenger, contact details and order from the intent,
 * then looks up views and wires listeners, then fills the views; this order matters because
 * filling uses both the data and the views. Neither action makes a network call here: each asks
 * for confirmation in a dialog and, if accepted, finishes with RESULT_OK and an intent carrying
 * refundTag 1 and refundType "cancel" or "comfirm" for the caller to act on.
 */
package com.elrevex.enterprisehouse100.flight.international.activity;

import java.math.BigDecimal;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderPsBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

public class FlightRefundInfoActivity extends BaseActivity {
    //退款信息
    private TextView passengerNameView, passengerNumView, contactNameView, contactNumView,
            applyCauseView, explainView, amountView, ticketPriceView, servicePriceView,
            cancelView, confirmView;
    private Bundle extras;
    private FlightOrderPsBean passenger;
    private String contactName, contactNum;

    private ImageView backView;

    private RelativeLayout stateLayout;
    private TextView stateText;

    /**
     * Built fresh inside whichever confirmation button is pressed and handed to setResult before
     * finishing.
     */
    private Intent resultIntent;
    //机票订单全局数据
    private FlightOrderBean orderData;

    /**
     * 国际机票退款信息
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight_refund_info);
        readIntentData();
        onSureClicked();
        onResetClicked();
    }

    private void readIntentData(){
        extras = getIntent().getExtras();
        // Values are cast without checks; passenger and orderData are dereferenced in
        // onResetClicked, so the caller must supply both.
        passenger = (FlightOrderPsBean) extras.get("passenger");
        contactName = (String) extras.get("contactName");
        contactNum = (String) extras.get("contactNum");
        orderData = (FlightOrderBean) extras.get("orderData");
    }
    /**
     * 国际机票退款信息事件监听与初始化
     */
    private void onSureClicked(){
        backView = (ImageView)findViewById(R.id.iv_intl_flight_refund_info_back);
        passengerNameView = (TextView) findViewById(R.id.tv_intl_flight_refund_info_passenger_name);
        passengerNumView = (TextView) findViewById(R.id.tv_intl_flight_refund_info_passenger_num);
        contactNameView = (TextView) findViewById(R.id.tv_intl_flight_refund_info_contact_name);
        contactNumView = (TextView) findViewById(R.id.tv_intl_flight_refund_info_contact_num);
        applyCauseView = (TextView) findViewById(R.id.tv_intl_flight_refund_info_apply_cause);
        explainView = (TextView) findViewById(R.id.tv_intl_flight_refund_info_explain);
        amountView = (TextView) findViewById(R.id.tv_intl_flight_refund_info_amount);
        ticketPriceView = (TextView) findViewById(R.id.tv_intl_flight_refund_info_ticket_price);
        servicePriceView = (TextView) findViewById(R.id.tv_intl_flight_refund_info_service_price);
        cancelView = (TextView) findViewById(R.id.tv_intl_flight_refund_info_cancel);
        confirmView = (TextView) findViewById(R.id.tv_intl_flight_refund_info_comfirm);
        stateLayout = (RelativeLayout) findViewById(R.id.state_layout);
        stateText = (TextView) findViewById(R.id.state_text);
        //事件监听
        backView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
    }

    /**
     * 国际机票退款信息事件处理
     */
    private void onResetClicked(){
        // Name is shown last name first, both parts upper-cased.
        passengerNameView.setText(passenger.lasts_name.toUpperCase() + " " + passenger.first_name.toUpperCase());
        passengerNumView.setText(passenger.card_num);
        contactNameView.setText(contactName);
        contactNumView.setText(contactNum);
        // The stored reason code is turned into its label; an empty or unknown code leaves the row
        // blank.
        applyCauseView.setText(getReasonText(passenger.reason_type));
        // The explanation row is set to fixed text and is not filled from the passenger data.
        explainView.setText("无");
        // An empty trans_amount shows ¥0; otherwise the raw string is placed after the yen sign
        // without formatting.
        amountView.setText(StringUtils.isEmpty(passenger.trans_amount) ? "¥0" : "¥" + passenger.trans_amount);
        // Ticket price is the order amount minus the insurance amount, truncated by intValue, e.g.
        // amount "1530.5" and insurance "30" give 1500.5, shown as "¥1500"; both strings must
        // parse as doubles or Double.valueOf throws.
        ticketPriceView.setText("¥" + BigDecimal.valueOf(Double.valueOf(orderData.amount)).subtract(BigDecimal.valueOf(Double.valueOf(orderData.insurance_amount))).intValue());
        // The refund fee is shown as a deduction, with a minus sign before the yen sign.
        servicePriceView.setText("-¥" + passenger.refund_fee);
        // The state row is shown only when a status is present; a status code that getStatusText
        // does not know still shows the row, but with blank text.
        if (StringUtils.isNotEmpty(passenger.order_status)) {
            stateLayout.setVisibility(View.VISIBLE);
            stateText.setText(getStatusText(passenger.order_status));
        } else {
            stateLayout.setVisibility(View.GONE);
            stateText.setText("");
        }
    }

    private String getReasonText(String type) {
        String reason;
        // Empty or null is handled before the switch because switching on a null String throws a
        // NullPointerException.
        if (StringUtils.isEmpty(type)) {
            reason = "";
        } else {
            // Uses the same five codes and labels as the reason list built in
            // FlightRefundActivity; any other code gives an empty string.
            switch (type) {
                case "VOLUNTARY_REFUND":
                    reason = "自愿退票";
                    break;
                case "CHANGED_FLIGHT":
                    reason = "航班调整";
                    break;
                case "CANCELLED_FLIGHT":
                    reason = "航班取消";
                    break;
                case "DELAYED_FLIGHT":
                    reason = "航班延误";
                    break;
                case "OTHER":
                    reason = "其他原因";
                    break;
                default:
                    reason = "";
                    break;
            }
        }
        return reason;
    }

    /**
     * 国际机票退款状态
     */
    private String getStatusText(String status) {
        String text;
        // Null or empty status gives an empty string before the switch, which would throw on null.
        if (StringUtils.isEmpty(status)) {
            text = "";
        } else {
            // Maps each known refund status code to its display label; codes not listed fall to
            // default and give an empty string.
            switch (status) {
                case "REFUNDED":
                    text = "退票完成";
                    break;
                case "WAITUSERCONFIRM":
                    text = "退款待确认";
                    break;
                case "PENDING":
                    text = "退款待处理";
                    break;
                case "REFUNDING":
                    text = "退票中";
                    break;
                case "TICKETREFUNDING":
                    text = "退款中";
                    break;
                case "REFUNDCONFIRMED":
                    text = "退款已确认";
                    break;
                case "CANCEL":
                    text = "取消申请";
                    break;
                case "SUCCESS":
                    text = "订单完成";
                    break;
                default:
                    text = "";
                    break;
            }
        }
        return text;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()){
            case R.id.iv_intl_flight_refund_info_back:
                finish();
                break;
            // Cancel asks first; the dialog's first button only dismisses it, and the second sets
            // the result and finishes.
            case R.id.tv_intl_flight_refund_info_cancel:
                //取消这次退票
                DialogUtils.showConfirmDialog(this, -1, "取消退票", "是否取消退票", "取消", "确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                // refundTag 1 with refundType "cancel" reports that the user chose
                                // to withdraw the refund; setResult comes before finish so the
                                // result goes back with the closing activity.
                                resultIntent = new Intent();
                                resultIntent.putExtra("refundTag", 1);
                                resultIntent.putExtra("refundType", "cancel");
                                setResult(RESULT_OK, resultIntent);
                                dialog.dismiss();
                                finish();
                            }
                        });
                break;
            // Confirm follows the same two-button pattern as cancel, with a message saying the
            // refund cannot be cancelled once confirmed.
            case R.id.tv_intl_flight_refund_info_comfirm:
                //确认退票
                DialogUtils.showConfirmDialog(this, -1, "确认退票", "是否确认要退票,一旦确认,将无法取消退票操作。", "取消", "确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                resultIntent = new Intent();
                                resultIntent.putExtra("refundTag", 1);
                                // Same result shape as cancel, but the value is the literal
                                // "comfirm", so any code reading refundType must compare against
                                // that exact spelling.
                                resultIntent.putExtra("refundType", "comfirm");
                                setResult(RESULT_OK, resultIntent);
                                dialog.dismiss();
                                finish();
                            }
                        });
                break;
        }
    }
}
