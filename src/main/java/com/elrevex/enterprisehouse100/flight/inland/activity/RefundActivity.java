/*
 * Shows the refund screen for a booked domestic flight and sends the refund request. onCreate
 * reads the order number, refund options, contact details and flight data from the launching
 * Intent. It then runs findViews, initData and fillViews in that order, because initData builds
 * the lists that fillViews binds. The reason row opens RefundCauseActivity and gets the choice
 * back through onActivityResult. Confirm builds the passenger id string and the total price, and
 * shows a SureDialog. Its onSure callback posts the JSON from refundJson; on success the screen
 * moves to the order list, and on error it shows a call dialog.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ActivityStack;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.flight.FlightOrderListActivityKT;
import com.elrevex.enterprisehouse100.flight.inland.adapter.PassengerAdapter2;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneRefundTgqBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.RefundBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.RefundPassengerBean;
import com.elrevex.enterprisehouse100.flight.inland.dialog.SureDialog;
import com.elrevex.enterprisehouse100.flight.inland.refund.RefundSelectItem;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightListUtils;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.view.MyListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 退票首页
 */
public class RefundActivity extends BaseActivity implements View.OnClickListener, SureDialog.SureDialogListener {

    /**
     * Views are bound once in findViews and are only valid after onCreate has run it.
     */
    private ImageView backView;
    private TextView titleView;
    private TextView ruleView;                // 退改签规则

    // 航班信息
    private ImageView airlineLogoView;
    private TextView airlineView;            // 航空公司
    private TextView dateView;                // 日期
    private TextView startTimeView;            // 起飞时间
    private TextView endTimeView;            // 到达时间
    private TextView startAirportView;        // 起飞机场
    private TextView endAirportView;        // 降落机场
    private TextView timeView;                // 转机时间

    private RelativeLayout causeLayout;        // 原因布局
    private TextView causeView;                // 原因
    private RelativeLayout passengerLayout; //乘机人选择view

    private TextView priceView;                // 退款金额
    private TextView confirmView;            // 确认按钮

    private MyListView passengerListView;
    private TextView nameView, numberView;

    private String orderNo;
    private RefundBean refundBean;
    private String contactName;
    private String contactNum;

    /**
     * Nothing in this class reads or writes this list.
     */
    private List<RefundSelectItem> refundItems = new ArrayList<>();
    private PlaneInfoBean planeInfo;

    /**
     * Holds a copy of refundBean.reason in the same order, so a position in this list also indexes
     * the price in refundBean.reason.
     */
    private ArrayList<PlaneRefundTgqBean> reasonList;
    /**
     * The adapter gets this same list, and confirm reads each item's isSelect flag to decide who
     * is refunded.
     */
    private List<RefundPassengerBean> passengerList;
    private PassengerAdapter2 passengerAdapter;

    private double welfare;

    /**
     * Position of the chosen reason, starting at the first one. It is sent to RefundCauseActivity
     * as the preselected row and later indexes the reason price.
     */
    private int reasonIndex = 0;
    private String reasonCode;
    private String reasonText;
    /**
     * Holds selected passenger ids, each followed by a comma, e.g. "12,34,". It is rebuilt on
     * every confirm tap, and refundJson strips the last comma.
     */
    private String passengerIds = "";
    private String refundPrice = "";
    private SureDialog refundDialog;


    /**
     * Built when the instance is created from the runtime class name, so for this class it reads
     * "RefundActivity_flight_refund_data". It tags the refund POST.
     */
    public final String dataTag = getClass().getSimpleName() + "_flight_refund_data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund);

        orderNo = getIntent().getStringExtra("order_no");
        welfare = getIntent().getDoubleExtra("welfare", 0);

        // refundBean must be present; initData dereferences it without a null check.
        refundBean = (RefundBean) getIntent().getExtras().get("");
        contactName = getIntent().getStringExtra("contactName");
        contactNum = getIntent().getStringExtra("contactNum");
        planeInfo = (PlaneInfoBean) getIntent().getExtras().get("fligthData");

        findViews();
        initData();
        fillViews();
    }

    private void findViews() {
        backView = (ImageView) findViewById(R.id.plane_refund_back);
        titleView = (TextView) findViewById(R.id.refund_title);
        ruleView = (TextView) findViewById(R.id.rule);
        airlineLogoView = (ImageView) findViewById(R.id.plane_refund_airline_logo);
        airlineView = (TextView) findViewById(R.id.plane_refund_airline);
        dateView = (TextView) findViewById(R.id.plane_refund_date);
        startTimeView = (TextView) findViewById(R.id.plane_refund_start_time);
        endTimeView = (TextView) findViewById(R.id.plane_refund_end_time);
        startAirportView = (TextView) findViewById(R.id.plane_refund_start_airport);
        endAirportView = (TextView) findViewById(R.id.plane_refund_end_airport);
        timeView = (TextView) findViewById(R.id.plane_refund_time);
        causeLayout = (RelativeLayout) findViewById(R.id.plane_refund_cause);
        causeView = (TextView) findViewById(R.id.cause);
        passengerLayout = (RelativeLayout) findViewById(R.id.select_passenger);
        priceView = (TextView) findViewById(R.id.refund_price);
        confirmView = (TextView) findViewById(R.id.plane_refund_confirm);
        passengerListView = (MyListView) findViewById(R.id.passenger_listview);
        nameView = (TextView) findViewById(R.id.name);
        numberView = (TextView) findViewById(R.id.number);

        backView.setOnClickListener(this);
        ruleView.setOnClickListener(this);
        causeLayout.setOnClickListener(this);
        confirmView.setOnClickListener(this);
    }

    /**
     * Clearing after the null checks keeps the lists from collecting duplicates if this runs
     * again. Both copy loops require refundBean.reason and refundBean.passengers to be non-empty,
     * because get(0) below throws IndexOutOfBoundsException on an empty list.
     */
    private void initData() {
        if (reasonList == null) {
            reasonList = new ArrayList<>();
        }
        reasonList.clear();

        if (passengerList == null) {
            passengerList = new ArrayList<>();
        }
        passengerList.clear();

        for (int i = 0; i < refundBean.reason.size(); i++) {
            PlaneRefundTgqBean bean = new PlaneRefundTgqBean();
            bean.code = refundBean.reason.get(i).code;
            bean.msg = refundBean.reason.get(i).msg;
            reasonList.add(bean);
        }

        for (int i = 0; i < refundBean.passengers.size(); i++) {
            RefundPassengerBean bean = new RefundPassengerBean();
            bean.id = refundBean.passengers.get(i).id;
            bean.name = refundBean.passengers.get(i).name;
            passengerList.add(bean);
        }

        // The first reason becomes the default, matching reasonIndex 0.
        reasonCode = reasonList.get(0).code;
        reasonText = reasonList.get(0).msg;

        // The first passenger starts selected, so a plain confirm refunds one person.
        passengerList.get(0).isSelect = true;
    }

    private void fillViews() {

        airlineView.setText(emptyToSpace(planeInfo.service_order.flight_com) + emptyToSpace(planeInfo.service_order.flight_num) + " | " + emptyToSpace(planeInfo.service_order.dept_city) + "-" + emptyToSpace(planeInfo.service_order.arr_city));

        // Only a date that splits into exactly three parts is shown, parsed as year, month and
        // day. Any other shape leaves dateView unchanged. A part that is not numeric makes
        // Integer.valueOf throw.
        String[] dates = planeInfo.service_order.dept_date.split("-");
        if (dates != null && dates.length == 3) {
            CalendarDate date = new CalendarDate(Integer.valueOf(dates[0]), Integer.valueOf(dates[1]), Integer.valueOf(dates[2]));
            dateView.setText(date.MM_dd + " " + DateUtils.getWeekdayName(date));
        }
        startTimeView.setText(emptyToSpace(planeInfo.service_order.dept_time));
        endTimeView.setText(emptyToSpace(planeInfo.service_order.arr_time));
        startAirportView.setText(emptyToSpace(planeInfo.service_order.dept_airport) + emptyToSpace(planeInfo.service_order.dept_terminal));
        endAirportView.setText(emptyToSpace(planeInfo.service_order.arr_airport) + emptyToSpace(planeInfo.service_order.arr_terminal));

        airlineLogoView.setImageResource(FlightListUtils.getAirlineLogo(planeInfo.service_order.flight_com));

        nameView.setText(emptyToSpace(contactName));
        numberView.setText(emptyToSpace(contactNum));

        causeView.setText(reasonText);

        passengerAdapter = new PassengerAdapter2(this, passengerList);
        passengerListView.setAdapter(passengerAdapter);
    }

    /**
     * Returns a single space for empty input so the concatenated labels never show "null" and keep
     * their spacing.
     */
    private String emptyToSpace(String content) {
        if (StringUtils.isEmpty(content)) {
            return " ";
        } else {
            return content;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.plane_refund_back://返回
                finish();
                break;
            case R.id.plane_refund_cause://选择原因事件
                Intent intent = new Intent(RefundActivity.this, RefundCauseActivity.class);
                intent.putExtra("reasons", reasonList);
                intent.putExtra("index", reasonIndex);
                // Request code 100 must match the check in onActivityResult.
                startActivityForResult(intent, 100);
                break;
            case R.id.plane_refund_confirm://确认按钮
                // Resetting first stops ids from an earlier tap being counted twice.
                passengerIds = "";
                int selectCount = 0;
                for (int i = 0; i < passengerList.size(); i++) {
                    if (passengerList.get(i).isSelect) {
                        passengerIds += passengerList.get(i).id + ",";
                        selectCount++;
                    }
                }

                try {
                    // Price per passenger times the number selected. For example, a price of "300"
                    // with 2 selected gives "600.0". A null or non-numeric price leaves
                    // refundPrice empty instead of crashing the click.
                    refundPrice = Double.valueOf(refundBean.reason.get(reasonIndex).price) * selectCount + "";
                } catch (NumberFormatException | NullPointerException e) {
                    refundPrice = "";
                }

                // With nobody selected only a message dialog appears. This guard makes sure
                // refundJson later sees a non-empty id string.
                if (selectCount == 0 || StringUtils.isEmpty(passengerIds)) {
                    DialogUtils.showDialog(RefundActivity.this, "");
                } else {
                    refundDialog = new SureDialog(RefundActivity.this, this, new String[]{"", refundPrice, "", ""});
                    // Not cancelable, so the dialog closes only through onSure or onCancel.
                    refundDialog.setCancelable(false);
                    refundDialog.show();
                }

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other results are ignored, so backing out of the picker keeps the current reason. A
        // missing index extra falls back to 0.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            reasonIndex = data.getIntExtra("index", 0);
            reasonText = data.getStringExtra("reasonsText");
            reasonCode = data.getStringExtra("reasonsCode");
            causeView.setText(reasonText);
        }
    }

    @Override
    public void onSure(SureDialog dialog) {
        requestRefund();
    }

    @Override
    public void onCancel(SureDialog dialog) {
    }

    /**
     * Serializes the current reason and passenger selection, then posts it to the refund endpoint.
     * DialogCallback is given this activity for its dialog while the request runs.
     */
    public void requestRefund() {
        String body = refundJson();
        PostRequest postRequest = RequestFactory.post(ApiUrls.applyRefundUrl).tag(dataTag);
        postRequest.upJson(body).execute(new DialogCallback<ResultResponse>(RefundActivity.this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse> response) {
                DialogUtils.showDialog(RefundActivity.this, -1, "", "", "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(RefundActivity.this, FlightOrderListActivityKT.class);
                        startActivity(intent);
                        // The stack is read before finish(). The new order list is started first,
                        // and then this screen and the detail, service and booking screens are
                        // closed, so going back does not return into the finished booking flow.
                        ActivityStack stack = ActivityStack.getInstance();
                        finish();
                        stack.finishActivity(PlaneDetailActivity.class);
                        stack.finishActivity(PlaneServiceActivity.class);
                        stack.finishActivity(PlaneBookActivity.class);
                    }
                });
            }

            @Override
            public void onError(HttpResponse<ResultResponse> response) {
                // Reads the stored contact phone, defaulting to an empty string, and offers it in
                // a call dialog.
                String number = PreferenceUtil.getString(RefundActivity.this, "contact_phone", "contact_phone", "");
                DialogUtils.showCallDialog(RefundActivity.this, "", "", number, "", false);
            }
        });
    }

    public String refundJson() {
        JSONObject jsonParam = new JSONObject();
        JSONObject object = new JSONObject();
        try {
            object.put("orderNo", orderNo);
            object.put("refundCauseId", reasonCode);
            // Drops the trailing comma, so "12,34," is sent as "12,34". This expects at least one
            // id, which the confirm guard ensures before onSure can run.
            object.put("passengerIds", passengerIds.substring(0, passengerIds.length() - 1));
            object.put("refundCause", reasonText);
            jsonParam.put("refund_order", object);

        } catch (JSONException e) {
            // If a put fails, the error is only printed, and whatever was built so far is still
            // returned.
            e.printStackTrace();
        }

        return jsonParam.toString();
    }
}
