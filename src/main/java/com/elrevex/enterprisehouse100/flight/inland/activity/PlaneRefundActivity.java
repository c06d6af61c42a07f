/*
 * Refund screen that binds its views, wires up the tip close icon and the refund button, and
 * writes an initial refund amount line. The amount line is built as HTML so that only the number
 * part is shown in blue. Clicks go through onClick: the close icon hides the tip banner and the
 * toolbar's left icon finishes the activity. The refund button is registered as well, but it has
 * no case of its own and falls to the default branch.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.view.TextBorderView;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

public class PlaneRefundActivity extends BaseActivity implements View.OnClickListener {

    private ToolbarHelper loadingDialog;
    private View tipLayout;
    private ImageView closeTipIcon;
    private TextView startTimeView;
    private TextView startStationView;
    private TextView endTimeView;
    private TextView endStationView;
    private TextView costTimeView;
    private TextView planeTypeView;
    private TextView passengerNameView;
    private TextView passengerIdView;
    private TextView seatTypeView;
    private TextView takeDateView;
    private ImageView poundageIcon;
    private TextView priceView;
    private TextView poundageView;
    private TextView insuranceView;
    private TextView buildingView;
    private TextView returnView;
    private TextBorderView refundBorderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_plane_refund);
        loadingDialog = new ToolbarHelper(this);
        // This activity is passed both as the left-icon listener and as the right-text listener,
        // so toolbar clicks arrive in onClick.
        loadingDialog.setTitleWithRightText("", R.mipmap.ic_launcher, this, "", this);

        // Called after setContentView, because findViewById only finds views once the layout is
        // inflated.
        initViews();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        tipLayout = findViewById(R.id.plane_refund_rl_tip);
        closeTipIcon = (ImageView) findViewById(R.id.plane_refund_iv_close_tip);
        startTimeView = (TextView) findViewById(R.id.plane_refund_tv_start_time);
        startStationView = (TextView) findViewById(R.id.plane_refund_tv_start_station);
        endTimeView = (TextView) findViewById(R.id.plane_refund_tv_end_time);
        endStationView = (TextView) findViewById(R.id.plane_refund_tv_end_station);
        costTimeView = (TextView) findViewById(R.id.plane_refund_tv_cost_time);
        planeTypeView = (TextView) findViewById(R.id.plane_refund_tv_plane_type);
        passengerNameView = (TextView) findViewById(R.id.plane_refund_tv_passenger_name);
        passengerIdView = (TextView) findViewById(R.id.plane_refund_tv_passenger_id);
        seatTypeView = (TextView) findViewById(R.id.plane_refund_tv_seat_type);
        takeDateView = (TextView) findViewById(R.id.plane_refund_tv_take_date);
        poundageIcon = (ImageView) findViewById(R.id.plane_refund_iv_poundage);
        priceView = (TextView) findViewById(R.id.plane_refund_tv_price);
        poundageView = (TextView) findViewById(R.id.plane_refund_tv_poundage);
        insuranceView = (TextView) findViewById(R.id.plane_refund_tv_insurance);
        buildingView = (TextView) findViewById(R.id.plane_refund_tv_building);
        returnView = (TextView) findViewById(R.id.plane_refund_tv_return);
        refundBorderView = (TextBorderView) findViewById(R.id.plane_refund_tbv_refund);

        // These registrations depend on the lookups above succeeding; a view id missing from the
        // layout would give null here.
        closeTipIcon.setOnClickListener(this);
        refundBorderView.setOnClickListener(this);
        // Called with no amount, so the label is shown with an empty coloured span until a real
        // amount is passed in.
        showRefundAmount("");
    }

    /**
     * 显示预退款金额
     *
     * @param price 金额
     */
    private void showRefundAmount(String price) {
        // For price "120" the buffer holds 预计退还金额：<font color='#3783d7'>120</font>, so only "120"
        // is rendered in blue.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("预计退还金额：")
                .append("<font color='#3783d7'>")
                .append(price)
                .append("</font>");
        // Html.fromHtml converts the font tag into a colour span, which is how a single TextView
        // can show two colours.
        returnView.setText(Html.fromHtml(stringBuffer.toString()));
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Only the tip close icon and the toolbar's left icon have actions; the refund button and
        // any other view reach default and do nothing.
        switch (v.getId()) {
            case R.id.plane_refund_iv_close_tip:
                tipLayout.setVisibility(View.GONE);
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            default:
                break;
        }
    }
}
