/*
 * Lets the user refund one ticket of a train order. The intent supplies the TrainOrderList and the
 * index of the ticket, and the screen shows the trip header, the passenger and the estimated
 * refund figures for that ticket. onCreate sets up the toolbar and binds the price views, then
 * fills the header, then writes the prices; the prices come last because they use views bound in
 * the first step. Tapping the refund button opens a reason dialog. Picking a reason posts the
 * refund request, and on success the activity returns RESULT_OK and closes.
 */
package com.elrevex.enterprisehouse100.train.activity;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.reception.activity.CancelReasonDialog;
import com.elrevex.enterprisehouse100.train.bean.TrainBase;
import com.elrevex.enterprisehouse100.train.bean.TrainOrderList;
import com.elrevex.enterprisehouse100.train.bean.creat.Tickets;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.TextBorderView;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Title: 火车退票
 */
public class TrainRefundActivity extends BaseActivity implements View.OnClickListener {
    private ToolbarHelper actionDialog;
    private TrainOrderList trainOrderList;
    /**
     * Tag set on the refund POST, built from the runtime class name:
     * "TrainRefundActivity_REFUND_ORDER" for this class. Because it comes from getClass(), a
     * subclass would produce its own name.
     */
    public final String refundTag = getClass().getSimpleName() + "_REFUND_ORDER";//退票请求标签
    private TextView tv_ticket_price, tv_poundage_price, tv_refund_price;//车票费用、退票手续费
    private TextBorderView tbv_refund;//退票
    private Tickets ticket;
    private CancelReasonDialog cancelReasonDialog;
    /**
     * Position in service_order.tickets of the ticket being refunded; 0 when the caller passes
     * none.
     */
    private int curIndex;//默认点击的第几个item

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_refund);
        trainOrderList = (TrainOrderList) getIntent().getExtras().get("TrainOrderList");//订单列表
        curIndex = getIntent().getIntExtra("curIndex",0);
        // An index outside the ticket list throws IndexOutOfBoundsException here, and every later
        // step reads this ticket.
        ticket = trainOrderList.service_order.tickets.get(curIndex);
        onResetClicked();
        releaseVelocityTracker();
        onSureClicked();


    }

    /**
     * Writes the chosen ticket's price, its estimated refund charge and its estimated refund
     * amount. It must run after onResetClicked has bound these views.
     */
    private void onSureClicked() {
        tv_ticket_price.setText("¥ " + StringUtils.formatPrice(ticket.price));
        tv_poundage_price.setText(StringUtils.formatPrice(ticket.estimate_refund_service_charge));
        tv_refund_price.setText("¥ " + StringUtils.formatPrice(ticket.estimate_refund_price));
    }

    /**
     * Titles the toolbar 申请退票 with this activity as click listener, binds the three price views,
     * and routes the refund button to onClick.
     */
    private void onResetClicked() {
        actionDialog = new ToolbarHelper(this);
        actionDialog.setTitle("申请退票", this);

        tv_ticket_price = (TextView) findViewById(R.id.train_refund_tv_ticket_price);
        tv_poundage_price = (TextView) findViewById(R.id.train_refund_tv_poundage_price);
        tv_refund_price = (TextView) findViewById(R.id.train_refund_tv_refund_price);

        tbv_refund = (TextBorderView) findViewById(R.id.train_refund_tbv_refund);
        tbv_refund.setOnClickListener(this);
    }

    /**
     * Fills the order-detail header and the passenger row for the chosen ticket. All views are
     * looked up locally and none is kept in a field.
     */
    private void releaseVelocityTracker() {//订单头部信息
        TextView tv_from_station = (TextView) findViewById(com.shitaibo.enterprisehouse100.R.id.train_order_detail_tv_from_station);
        TextView tv_from_time = (TextView) findViewById(com.shitaibo.enterprisehouse100.R.id.train_order_detail_tv_from_time);
        TextView tv_from_date = (TextView) findViewById(com.shitaibo.enterprisehouse100.R.id.train_order_detail_tv_from_date);
        TextView tv_togo_station = (TextView) findViewById(com.shitaibo.enterprisehouse100.R.id.train_order_detail_tv_togo_station);
        TextView tv_togo_time = (TextView) findViewById(com.shitaibo.enterprisehouse100.R.id.train_order_detail_tv_togo_time);
        TextView tv_togo_date = (TextView) findViewById(com.shitaibo.enterprisehouse100.R.id.train_order_detail_tv_togo_date);
        TextView tv_station = (TextView) findViewById(com.shitaibo.enterprisehouse100.R.id.train_order_detail_tv_station);
        TextView tv_time_cost = (TextView) findViewById(com.shitaibo.enterprisehouse100.R.id.train_order_detail_tv_time_cost);


        tv_from_station.setText(trainOrderList.service_order.from_station);//出发车站
        String[] departureAtSplit;
        // departure_at is expected as a date and a time separated by one space; index 1 goes to
        // the time view and index 0 to the date view. An empty value leaves both views as laid
        // out.
        if (StringUtils.isNotEmpty(trainOrderList.service_order.departure_at)) {
            departureAtSplit = trainOrderList.service_order.departure_at.split(" ");
            tv_from_time.setText(departureAtSplit[1]);//出发时间
            tv_from_date.setText(departureAtSplit[0]);//出发日期
        }

        tv_togo_station.setText(trainOrderList.service_order.to_station);//到达车站

        // Same split for arrival_at; an empty value leaves the arrival time and date as laid out.
        if (StringUtils.isNotEmpty(trainOrderList.service_order.arrival_at)) {
            String[] arrivalAtSplit = trainOrderList.service_order.arrival_at.split(" ");
            tv_togo_time.setText(arrivalAtSplit[1]);//到站时间
            tv_togo_date.setText(arrivalAtSplit[0]);//到站日期
        }


        tv_station.setText(trainOrderList.service_order.train_no + "时刻表");//车次

        //历时
        int hour = DateUtils.getHoursOfMinutes(trainOrderList.service_order.run_time_span,true);
        int mimute = DateUtils.getSecondsPart(trainOrderList.service_order.run_time_span, false);
        // Hours appear only when positive: 2 and 15 give "2小时15分钟", while 0 and 45 give "45分钟".
        if (hour > 0) {
            tv_time_cost.setText(hour + "小时" + mimute + "分钟");
        } else {
            tv_time_cost.setText(mimute + "分钟");
        }

        TextView tv_ps_name = (TextView) findViewById(R.id.train_order_detail_tv_ps_name);//乘客
        TextBorderView tbv_ps_child = (TextBorderView) findViewById(R.id.train_order_detail_tbv_child);//成人、儿童
        TextView tv_ps_no = (TextView) findViewById(R.id.train_order_detail_tv_ps_no);//证件号
        TextView tv_seat_no = (TextView) findViewById(R.id.train_order_detail_tv_seat_no);//座位号
        TextView tv_seat_name = (TextView) findViewById(R.id.train_order_detail_tv_seat_name);//座位名称

        View ll_oprate = findViewById(R.id.train_order_detail_ll_oprate);//操作按钮
        tv_ps_name.setText(ticket.passenger.name);
        // Only passenger_type 2 shows the child tag; any other value hides it.
        if (ticket.passenger.passenger_type == 2) {//儿童
            tbv_ps_child.setVisibility(View.VISIBLE);
        } else {
            tbv_ps_child.setVisibility(View.GONE);
        }
        // ID type "1" is masked with 6 and 4. Other types use 1 and the length minus 5, so a
        // 9-character number passes 1 and 4.
        if("1".equals(ticket.passenger.id_type)){
            tv_ps_no.setText(StringUtils.mask(ticket.passenger.id_no, 6, 4));//证件号
        }else{
            tv_ps_no.setText(StringUtils.mask(ticket.passenger.id_no, 1, ticket.passenger.id_no.length()-5));//证件号
        }

        tv_seat_no.setText(ticket.seat_no);//座位号
        tv_seat_name.setText(ticket.seat_category_name + " ¥" + StringUtils.formatPrice(ticket.price));//座位名称

        // The order-detail action buttons are hidden; this screen offers only the refund button.
        ll_oprate.setVisibility(View.GONE);

    }


    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            // Leaving by the back arrow sets no result, so the caller gets RESULT_CANCELED.
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left://返回键
                finish();
                break;
            case com.shitaibo.enterprisehouse100.R.id.train_detail_tv_station://车次时刻表
                openStationTimetable();
                break;
            case R.id.train_refund_tbv_refund://退票
                showRefundReasonDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the timetable through TrainBase.goStation, passing the order's stations and the
     * departure date in yyyyMMdd form as parsed by CalendarDate from departure_at.
     */
    public void openStationTimetable() {//车次时刻表
        TrainBase.goStation(this, trainOrderList.service_order.from_station,
                trainOrderList.service_order.to_station, trainOrderList.service_order.to_station, CalendarDate.parseDate(trainOrderList.service_order.departure_at).yyyyMMdd);
    }

    // 退票理由
    private void showRefundReasonDialog() {
        // The dialog and its listener are built on the first tap and reused on later taps, so the
        // reason list and the request callback are set up once.
        if (cancelReasonDialog == null) {
            List<String> contentList = new ArrayList<>();
            contentList.add("信息填写错误，需重新下单");
            contentList.add("无法准时到达车站");
            contentList.add("行程有变");
            contentList.add("已不需要");
            cancelReasonDialog = new CancelReasonDialog(this, contentList, false,
                    new CancelReasonDialog.OnCancelListener() {
                        @Override
                        public void onCancel(CancelReasonDialog dialog, final View view, String reason) {
                            // Dismisses the dialog before posting. The request URL carries the
                            // order number and this ticket's id, and the chosen reason goes in
                            // refund_reason.
                            dialog.dismiss();
                            String url = ApiUrls.trainRefundUrl(trainOrderList.no, ticket.id);
                            PostRequest request = RequestFactory.post(url);
                            request.tag(refundTag);
                            request.params("refund_reason", reason);//退票原因
                            // DialogCallback shows 正在退票中... while the request runs. On success the
                            // caller receives RESULT_OK and the screen closes. On error the
                            // exception's message is shown and the screen stays open for another
                            // try.
                            request.execute(new DialogCallback<ResultResponse>(TrainRefundActivity.this, "正在退票中...") {
                                @Override
                                public void onSuccess(HttpResponse<ResultResponse> response) {
                                    ToastUtils.show(TrainRefundActivity.this, "退票成功");
                                    setResult(RESULT_OK);
                                    finish();
                                }

                                @Override
                                public void onError(HttpResponse<ResultResponse> response) {
                                    ToastUtils.show(TrainRefundActivity.this, response.getException().getMessage());
                                }
                            });
                        }
                    });
        }
        cancelReasonDialog.show();
        // GrowingIO 统计弹窗的显示
        boolean tracked = false;
        if (VdsAgent.isRightClass("com/rongyu/enterprisehouse100/reception/activity/CancelReasonDialog", "show", "()V",
                "android/app/Dialog")) {
            VdsAgent.showDialog(cancelReasonDialog);
            tracked = true;
        }
        if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/reception/activity/CancelReasonDialog",
                "show", "()V", "android/widget/Toast")) {
            VdsAgent.showToast((Toast) (Object) cancelReasonDialog);
            tracked = true;
        }
        if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/reception/activity/CancelReasonDialog",
                "show", "()V", "android/app/TimePickerDialog")) {
            VdsAgent.showDialog((TimePickerDialog) (Object) cancelReasonDialog);
            tracked = true;
        }
        if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/reception/activity/CancelReasonDialog",
                "show", "()V", "android/widget/PopupMenu")) {
            VdsAgent.showPopupMenu((PopupMenu) (Object) cancelReasonDialog);
        }
    }
}
