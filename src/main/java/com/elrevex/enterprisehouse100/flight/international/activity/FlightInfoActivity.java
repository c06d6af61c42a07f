/*
 * Shows one international flight order and drives what can follow it: paying, choosing a coupon,
 * editing the remark, cancelling, and per-passenger refunds. onCreate reads the intent extras,
 * then either binds the order object it was given or fetches the order by number through
 * reloadOrder, whose success replaces order and runs bindOrderData again. Child screens are
 * started with request codes 100 (payment), 200 (coupon), 300 and 400 (refund) and 600 (remark),
 * and onActivityResult dispatches on those codes. totalAmount, welfarePrice and selectedWelfare
 * are shared by loadWelfare, applyWelfare, updateTotal and the pay dialog, and payment always ends
 * in openPay.
 */
package com.elrevex.enterprisehouse100.flight.international.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.approval.activity.ApprovalCreateNewActivity;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneOrderInsuranceActivity;
import com.elrevex.enterprisehouse100.flight.international.adapter.FlightOrderPsAdapter;
import com.elrevex.enterprisehouse100.flight.international.adapter.FlightRefundAdapter;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightInfoInsuranceBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderPsBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderSegmentBean;
import com.elrevex.enterprisehouse100.flight.international.dialog.PlaneInfoDialog;
import com.elrevex.enterprisehouse100.flight.international.dialog.RuleDialog;
import com.elrevex.enterprisehouse100.flight.labour.IntlFlightOrderListActivity;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.reception.activity.ReceptionActivity;
import com.elrevex.enterprisehouse100.train.bean.TrainCompanyRule;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.unified.pay.ChoicePayTypeDialog;
import com.elrevex.enterprisehouse100.unified.pay.ConfirmPassActivity;
import com.elrevex.enterprisehouse100.unified.pay.PayResultListener;
import com.elrevex.enterprisehouse100.unified.remark.ProjectCenter;
import com.elrevex.enterprisehouse100.unified.remark.RemarkActivity;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareActivity;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareBean;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.util.span.ClickSpan;
import com.elrevex.enterprisehouse100.util.span.ClickableTextBuilder;
import com.elrevex.enterprisehouse100.util.span.SpanClickListener;
import com.elrevex.enterprisehouse100.view.MyListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 海外机票信息页
 */

public class FlightInfoActivity extends BaseActivity implements PayResultListener {
    private ImageView backView;
    private LinearLayout titleLayout;
    private TextView orderNumberView;
    private TextView orderStatusView;
    private MyListView ticketInfoList;
    private TextView ticketFeeView, taxFeeView;
    private TextView refundExplainView, luggageExplainView;
    private MyListView passengerList;
    private TextView contactNameView, contactNumView;
    private TextView ticketTimeView;
    private TextView totalPriceView;
    private PlaneInfoDialog planeInfoDialog;
    private ImageView priceDetailView;
    private LinearLayout confirmLayout;
    private TextView countDownView;
    private ImageView countDownIcon;
    private TextView countDownText;
    private TextView orderCancelView;
    private LinearLayout emailLayout;
    private TextView emailView;
    private RelativeLayout welfareLayout;
    private TextView welfareNameView;
    private RelativeLayout remarkLayout;
    private TextView remarkText;
    private TextView bewareText;
    private RelativeLayout insuranceLayout;
    private TextView insuranceText;

    private RelativeLayout detailLayout;

    private TextView detailDateView;
    private TextView detailTimeView;
    private TextView detailCityView;

    private TextView ruleView;
    private RelativeLayout receptionLayout;

    private TextView receptionButton;
    private TextView orderTimeText;
    private TextView nameText;

    private RuleDialog ruleDialog;
    /**
     * Order on screen; bindOrderData and most handlers dereference it, so it must be set before
     * binding, and reloadOrder swaps in a new instance on each successful fetch.
     */
    FlightOrderBean order;
    /**
     * Set from the "isMessage" extra; like isList, isApproval and isInvoice, a true value makes
     * onCreate fetch the order instead of binding the one passed in.
     */
    private boolean fromMessage;
    /**
     * orderNo starts as the "order_no" extra and is overwritten by order.no when an order object
     * was passed; it builds the cancel, company-rule and reload request URLs.
     */
    private String orderNo, cabinType;
    /**
     * isApproval also hides the pay and cancel controls, both in initViews and again at the end of
     * every bindOrderData.
     */
    private boolean isList, isApproval, isInvoice;
    /**
     * Cleared and refilled from the order on each bind, then handed to a new FlightRefundAdapter
     * and passed to the refund screen.
     */
    private ArrayList<FlightOrderSegmentBean> segments = new ArrayList<>();
    private FlightRefundAdapter refundAdapter;
    private List<FlightOrderPsBean> passengers = new ArrayList<>();
    private FlightOrderPsAdapter passengerAdapter;
    /**
     * Per-passenger amounts shown in the fee rows, truncated to whole units by int casts in
     * bindOrderData.
     */
    private int ticketPrice, taxPerPassenger;
    /**
     * Amount handed to the pay dialog: set from the order, then lowered by welfarePrice in
     * updateTotal; the service fee is added only for display.
     */
    private double totalAmount;
    /**
     * Insurances from the order with equal entries merged into one, passenger lists combined; sent
     * to the insurance screen.
     */
    private ArrayList<FlightInfoInsuranceBean> insurances = new ArrayList<>();
    //优惠券
    private List<WelfareBean> welfareList;
    /**
     * Coupon sent as coupon_id in openPay; null means no coupon applies and welfarePrice is 0.
     */
    private WelfareBean selectedWelfare;
    private double welfarePrice;
    //支付
    private ChoicePayTypeDialog payTypeDialog;
    /**
     * Failure text from the payment screen's "fail" extra; it keeps an earlier value when a result
     * arrives without data.
     */
    private String failReason;
    /**
     * Code from the pay dialog, kept so a payment resumed after filling a remark and openPay both
     * reuse it.
     */
    private String payCode;
    /**
     * True only while the user fills a remark that enterprise payment demanded; the 600 result
     * then resumes payment.
     */
    private boolean remarkForPay;
    /**
     * At most one live timer; updateCountDown cancels the old one before starting another, and
     * onDestroy cancels it.
     */
    private CountDownTimer countDownTimer;
    //退票
    private FlightOrderPsBean selectedPassenger;
    /**
     * Set from the 400 result; it flips which refund action asks for confirmation: cancel asks
     * when it is 0, confirm asks when it is non-zero.
     */
    private int refundTag = 0;
    private Intent refundIntent; //退票页面通用Intent

    /**
     * Request tags are prefixed with the class's simple name so each kind of request from this
     * screen has its own distinct tag.
     */
    public final String cancelTag = getClass().getSimpleName() + "_intlflight_order_cancel";
    public final String welfareLoadTag = getClass().getSimpleName() + "_intlflight_welfare_load";
    public final String companyRuleTag = getClass().getSimpleName() + "_company_use_rule";
    public final String refundCancelTag = getClass().getSimpleName() + "_intl_refund_cancel_request";
    public final String refundConfirmTag = getClass().getSimpleName() + "_intl_refund_affirm_request";
    public final String orderInfoTag = getClass().getSimpleName() + "_intl_order_info";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor2(ContextCompat.getColor(this, R.color.white));
        setContentView(R.layout.activity_flight_info);
        readIntentData();
        initViews();
        // Orders reached from a message, approval, invoice or list are fetched fresh by orderNo
        // and bound on success; otherwise the passed "OrderData" must be non-null, since
        // bindOrderData reads it straight away.
        if (fromMessage || isApproval || isInvoice || isList) {
            reloadOrder();
        } else {
            bindOrderData();
        }
    }

    private void readIntentData() {
        // getExtras() is dereferenced with no check, so callers must put at least one extra; keys
        // fetched with get() and cast come back null when absent.
        order = (FlightOrderBean) getIntent().getExtras().get("OrderData");
        cabinType = (String) getIntent().getExtras().get("cabinType");
        fromMessage = getIntent().getBooleanExtra("isMessage", false);
        orderNo = (String) getIntent().getExtras().get("order_no");
        isList = getIntent().getBooleanExtra("isList", false);
        isApproval = getIntent().getBooleanExtra("is_approvel", false);
        isInvoice = getIntent().getBooleanExtra("is_invoice", false);
        // A passed order's number wins over the "order_no" extra, so every later request targets
        // the order on screen.
        if (order != null) {
            orderNo = order.no;
        }
    }

    private void initViews() {

        RelativeLayout payLayout = (RelativeLayout) findViewById(R.id.pay_layout);

        backView = (ImageView) findViewById(R.id.flight_info_back);
        titleLayout = (LinearLayout) findViewById(R.id.title_layout);
        orderNumberView = (TextView) findViewById(R.id.order_number);
        orderStatusView = (TextView) findViewById(R.id.order_status);
        ticketInfoList = (MyListView) findViewById(R.id.ticket_info_list);
        ticketFeeView = (TextView) findViewById(R.id.ticket_fee);
        taxFeeView = (TextView) findViewById(R.id.tax_fee);
        refundExplainView = (TextView) findViewById(R.id.refund_explain);
        luggageExplainView = (TextView) findViewById(R.id.luggage_explain);
        passengerList = (MyListView) findViewById(R.id.passenger_list);
        contactNameView = (TextView) findViewById(R.id.contact_name);
        contactNumView = (TextView) findViewById(R.id.contact_num);
        totalPriceView = (TextView) findViewById(R.id.total_price);
        confirmLayout = (LinearLayout) findViewById(R.id.comfirm);
        countDownView = (TextView) findViewById(R.id.count_down);
        countDownIcon = (ImageView) findViewById(R.id.icon_count_down);
        countDownText = (TextView) findViewById(R.id.dount_down_text);

        ticketTimeView = (TextView) findViewById(R.id.ticket_time);
        welfareLayout = (RelativeLayout) findViewById(R.id.welfare_layout);
        welfareNameView = (TextView) findViewById(R.id.welfare_name);
        priceDetailView = (ImageView) findViewById(R.id.price_detail);
        orderCancelView = (TextView) findViewById(R.id.order_cancel);

        emailLayout = (LinearLayout) findViewById(R.id.email_layout);
        emailView = (TextView) findViewById(R.id.show_email);

        nameText = (TextView) findViewById(R.id.name_text);

        remarkLayout = (RelativeLayout) findViewById(R.id.remark_layout);
        remarkText = (TextView) findViewById(R.id.remark_text);
        bewareText = (TextView) findViewById(R.id.beware_text);

        insuranceLayout = (RelativeLayout) findViewById(R.id.insurance_layout);
        insuranceText = (TextView) findViewById(R.id.insurance_text);
        // All these clicks go to this activity's onClick, which switches on the view id.
        insuranceLayout.setOnClickListener(this);


        detailLayout = (RelativeLayout) findViewById(R.id.detail_layout);

        detailDateView = (TextView) findViewById(R.id.detail_date);
        detailTimeView = (TextView) findViewById(R.id.detail_time);
        detailCityView = (TextView) findViewById(R.id.detail_city);
        orderTimeText = (TextView) findViewById(R.id.order_time_text);

        receptionLayout = (RelativeLayout) findViewById(R.id.jiesongji_layout);
        receptionButton = (TextView) findViewById(R.id.jiesongji_button);
        ruleView = (TextView) findViewById(R.id.rule);


        ruleView.setOnClickListener(this);
        detailLayout.setOnClickListener(this);
        receptionButton.setOnClickListener(this);
        priceDetailView.setOnClickListener(this);
        welfareLayout.setOnClickListener(this);
        remarkLayout.setOnClickListener(this);
        backView.setOnClickListener(this);
        refundExplainView.setOnClickListener(this);
        luggageExplainView.setOnClickListener(this);
        confirmLayout.setOnClickListener(this);
        orderCancelView.setOnClickListener(this);

        // Hidden here at startup as well, because a fetched order can take a while to arrive and
        // bindOrderData only hides them once it runs.
        if (isApproval) {
            confirmLayout.setVisibility(View.GONE);
            orderCancelView.setVisibility(View.GONE);
        }
    }

    private void bindOrderData() {

        // Runs first on each bind, so every reload restarts the payment countdown from the new
        // order's limit_time.
        updateCountDown();

        // Payable means the state equals the pending-payment text or contains the price-changed
        // text; only then are coupon and remark editable and pay and cancel shown, and each such
        // bind requests the coupon list again.
        if ("待支付".equals(order.state) || (StringUtils.isNotEmpty(order.state) && order.state.contains("价格变动频繁"))) {
            loadWelfare();
            remarkLayout.setEnabled(true);
            welfareLayout.setEnabled(true);
            confirmLayout.setVisibility(View.VISIBLE);
            orderCancelView.setVisibility(View.VISIBLE);
            receptionLayout.setVisibility(View.GONE);
            // Only the pay button is hidden here; the block at the end of this method hides cancel
            // too for approval views.
            if (isApproval) {
                confirmLayout.setVisibility(View.GONE);
            }
        } else {
            receptionLayout.setVisibility(View.VISIBLE);
            remarkLayout.setEnabled(false);
            welfareLayout.setEnabled(false);
            confirmLayout.setVisibility(View.GONE);
            orderCancelView.setVisibility(View.GONE);
        }

        // The ticketing-time notice shows only while the state is awaiting ticketing or ticketing
        // in progress.
        if ("待出票".equals(order.state) || "出票中".equals(order.state)) {
            ticketTimeView.setVisibility(View.VISIBLE);
        } else {
            ticketTimeView.setVisibility(View.GONE);
        }

        //保险信息
        insurances.clear();
        String insuranceNames = "";
        // Merges equal insurances, as decided by equals(): the first occurrence is kept and its
        // name appended with "、", and later equal entries only add passengers it lacks. Example:
        // A(p1), B(p2), A(p3) gives [A(p1, p3), B(p2)] and the names "A、B".
        if (order.service_order.international_insurances != null && order.service_order.international_insurances.size() > 0) {
            for (int j = 0; j < order.service_order.international_insurances.size(); j++) {
                if (!insurances.contains(order.service_order.international_insurances.get(j))) {
                    insuranceNames += order.service_order.international_insurances.get(j).product_name + "、";
                    insurances.add(order.service_order.international_insurances.get(j));
                } else {
                    for (int i = 0; i < insurances.size(); i++) {
                        if (insurances.get(i).equals(order.service_order.international_insurances.get(j))) {
                            for (int k = 0; k < order.service_order.international_insurances.get(j).international_insurance_passengers.size(); k++) {
                                if (!insurances.get(i).international_insurance_passengers.contains(order.service_order.international_insurances.get(j).international_insurance_passengers.get(k))) {
                                    // The passenger is added to the element stored in insurances,
                                    // which is the same object as the first matching entry of the
                                    // order's own list.
                                    insurances.get(i).international_insurance_passengers.add(order.service_order.international_insurances.get(j).international_insurance_passengers.get(k));
                                }
                            }
                        }
                    }

                }
            }

            insuranceLayout.setVisibility(View.VISIBLE);
            if (StringUtils.isNotEmpty(insuranceNames)) {
                // Drops the trailing "、" separator, so "A、B、" is shown as "A、B".
                insuranceNames = insuranceNames.substring(0, insuranceNames.length() - 1);
                insuranceText.setText(insuranceNames);
            } else {
                insuranceText.setText("无保险信息");
            }
        } else {
            insuranceLayout.setVisibility(View.GONE);
        }

        orderNumberView.setText(order.no);
        orderStatusView.setText(order.state);
        if (order.service_order.total_tax == null) {
            taxPerPassenger = 0;
            taxFeeView.setText("¥0");
        } else {
            // total_tax is a numeric string divided evenly per passenger and truncated: "1000.5"
            // across 3 passengers is 333.5, shown as ¥333.
            taxPerPassenger = (int) (Double.valueOf(order.service_order.total_tax) / order.service_order.international_flight_passengers.size());
            taxFeeView.setText("¥" + taxPerPassenger);
        }
        // Resets totalAmount from the order before updateTotal runs, so the coupon is taken off
        // the fresh amount only once per bind.
        totalAmount = Double.valueOf(order.total_amount);

        if (order.service_order != null) {
            // The email row is shown only when a contact email is present.
            if (StringUtils.isNotEmpty(order.service_order.contact_email)) {
                emailLayout.setVisibility(View.VISIBLE);
                emailView.setText(order.service_order.contact_email);
            } else {
                emailLayout.setVisibility(View.GONE);
            }
        }

        orderTimeText.setText(order.created_at);
        // Contact line is upper-cased last name, a space, first name, two spaces, then the mobile
        // number, e.g. "DOE JOHN  <mobile>".
        nameText.setText(order.service_order.contact_last_name.toUpperCase() + " " + order.service_order.contact_first_name.toUpperCase() + "  " + order.service_order.contact_mobile);

        segments.clear();
        if (order.service_order.international_flight_segments != null && order.service_order.international_flight_segments.size() > 0) {
            segments.addAll(order.service_order.international_flight_segments);
        }
        passengers.clear();
        if (order.service_order.international_flight_passengers != null && order.service_order.international_flight_passengers.size() > 0) {
            passengers.addAll(order.service_order.international_flight_passengers);
            // Ticket price per passenger is total minus insurance, divided by the passenger count
            // and truncated: 5200 total, 200 insurance, 2 passengers gives ¥2500.
            ticketPrice = (int) ((Double.valueOf(order.total_amount) - Double.valueOf(order.insurance_amount)) / order.service_order.international_flight_passengers.size());
            ticketFeeView.setText("¥" + ticketPrice);
        }

        // New adapters are built on each bind, so the lists always reflect the latest segments and
        // passengers.
        refundAdapter = new FlightRefundAdapter(this, segments);
        ticketInfoList.setAdapter(refundAdapter);

        passengerAdapter = new FlightOrderPsAdapter(this, passengers, false);
        passengerList.setAdapter(passengerAdapter);

        // Uses the welfarePrice left by the last applyWelfare, so a chosen coupon stays applied
        // across reloads.
        updateTotal();
        bindRemark();

        String date = "";
        String time = "";
        CalendarDate stringDate = null;
        // First segment's org_time is split at "T": the date part gives year, month and day, and
        // the time part, cut at the first "." and then to hours and minutes, turns
        // "08:30:00.000+08:00" into "08:30".
        if (order.service_order.international_flight_segments != null && StringUtils.isNotEmpty(order.service_order.international_flight_segments.get(0).org_time) && order.service_order.international_flight_segments.get(0).org_time.contains("T")) {
            String[] str = order.service_order.international_flight_segments.get(0).org_time.split("T");
            date = str[0];

            String[] series = date.split("-");

            String t = order.service_order.international_flight_segments.get(0).org_time.split("T")[1].split("\\.")[0];
            time = t.split(":")[0] + ":" + t.split(":")[1];
            stringDate = new CalendarDate(Integer.valueOf(series[0]), Integer.valueOf(series[1]), Integer.valueOf(series[2]));
        }
        // Header line reads month and day, the weekday name from DateUtils, then the departure
        // time.
        detailDateView.setText(stringDate.month_day + " " + DateUtils.getWeekdayName(stringDate) + " " + time);
        detailTimeView.setText(FlightListUtils.formatDuration(order.service_order.org_all_time));
        // Route runs from the first segment's origin city to the last segment's destination city,
        // so multi-leg trips show their end points.
        detailCityView.setText(order.service_order.international_flight_segments.get(0).org_city_name + " - " + order.service_order.international_flight_segments.get(order.service_order.international_flight_segments.size() - 1).dst_city_name);

        // Customer service number comes from preferences, with a fixed fallback when none is
        // stored.
        String phone = PreferenceUtil.getString(FlightInfoActivity.this, "contact_phone", "contact_phone", "021-00000000");

        String beForeStr = "注意：\n1.机票退改签请至少提前三个工作日提出申请\n2.退票手续费请以退票审核结果为准，一旦发生退款，原订单不再享受福利券优惠\n3.国际机票只支持线下改签，请联系客服协助改签，电话" + phone + "\n4.退改签费用以收据作为收付凭证";

        // The last notice line is tinted dark gray, and the phone number becomes a blue clickable
        // span that opens a call dialog for that number.
        bewareText.setText(new ClickableTextBuilder.SpanBuilder(beForeStr)
                .addSpan("4.退改签费用以收据作为收付凭证", ContextCompat.getColor(FlightInfoActivity.this, R.color.text_main_dark_gray))
                .addSpan(phone, new ClickSpan(FlightInfoActivity.this, ContextCompat.getColor(FlightInfoActivity.this, R.color.blue), new SpanClickListener() {
                    @Override
                    public void onSpanClick() {
                        DialogUtils.showCallDialog(FlightInfoActivity.this, "客服电话:" + phone, phone, "联系客服");
                    }
                }))
                .build());

        // Without LinkMovementMethod the TextView would not deliver clicks to the phone span.
        bewareText.setMovementMethod(LinkMovementMethod.getInstance());

        // Runs last so approval views never show pay or cancel, whatever the state checks above
        // set.
        if (isApproval) {
            confirmLayout.setVisibility(View.GONE);
            orderCancelView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the remark row when a memo exists, with text from FlightOrderBean.getRemark using the
     * category, the project name (or "") and the memo; with no memo the row shows only for payable
     * orders so one can be added, and is hidden otherwise.
     */
    private void bindRemark() {
        if (StringUtils.isNotEmpty(order.memo)) {
            remarkLayout.setVisibility(View.VISIBLE);
            remarkText.setText(FlightOrderBean.getRemark(order.memo_category, StringUtils.isEmpty(order.project_name) ? "" : order.project_name, order.memo));
        } else {
            if ("待支付".equals(order.state) || (StringUtils.isNotEmpty(order.state) && order.state.contains("价格变动频繁"))) {
                remarkLayout.setVisibility(View.VISIBLE);
            } else {
                remarkLayout.setVisibility(View.GONE);
            }
        }
    }

    private void updateTotal() {
        // updateTotal lowers totalAmount itself by welfarePrice. Callers reset totalAmount from
        // the order first whenever a coupon applies, so the coupon is subtracted only once.
        totalAmount = totalAmount - welfarePrice;
        // Shown price adds the service fee and truncates: totalAmount 5200, welfarePrice 100 and
        // service_amount 30 leave totalAmount 5100 and show ¥5130.
        double price = totalAmount + order.service_amount;
        totalPriceView.setText("¥" + (int) price);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.flight_info_back:
                finish();
                break;
            case R.id.comfirm:
                // The pay dialog is built once and its amount refreshed on later taps, so a coupon
                // chosen after the first tap reaches it.
                if (payTypeDialog == null) {
                    payTypeDialog = new ChoicePayTypeDialog(FlightInfoActivity.this, FlightInfoActivity.this, totalAmount);
                } else {
                    payTypeDialog.setAmount(totalAmount);
                }
                payTypeDialog.show();
                break;
            case R.id.order_cancel:
                // Only the confirm button of this dialog calls cancelOrder; the other just closes
                // it.
                DialogUtils.showConfirmDialog(FlightInfoActivity.this, -1, "提示", "确认取消订单吗", "取消", "确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cancelOrder();
                    }
                });
                break;
            case R.id.luggage_explain:
                // Luggage and refund rules share one RuleDialog, built on the first tap when the
                // order has rules and reused afterwards; without rules a fixed text dialog appears
                // each time and ruleDialog stays null.
                if (ruleDialog == null) {
                    if (order.service_order.rules != null) {
                        ruleDialog = new RuleDialog(FlightInfoActivity.this, order.service_order.rules);
                        ruleDialog.show();
                    } else {
                        DialogUtils.showDialog(FlightInfoActivity.this, -1, "行李重量、尺寸、件数参考航空公司规提前三个工作日提出申请。可能无法退票，只能退回税费中的一部分，而且还会被航司和供应商收取手续费、服务费和误机费（如有）");
                    }
                } else {
                    ruleDialog.show();
                }
                break;
            case R.id.refund_explain:
            case R.id.rule:
                if (ruleDialog == null) {
                    if (order.service_order.rules != null) {
                        ruleDialog = new RuleDialog(FlightInfoActivity.this, order.service_order.rules);
                        ruleDialog.show();
                    } else {
                        DialogUtils.showDialog(FlightInfoActivity.this, -1, "请至少提前三个工作日提出申请。可能无法退票，只能退回税费中的一部分，而且还会被航司和供应商收取手续费、服务费和误机费（如有）。");
                    }
                } else {
                    ruleDialog.show();
                }
                break;
            case R.id.welfare_layout:
                // A tap before the coupon list has loaded also starts a load; the chosen coupon
                // comes back as request 200 and is marked by its current id.
                if (welfareList == null) {
                    loadWelfare();
                }
                intent = new Intent(FlightInfoActivity.this, WelfareActivity.class);
                intent.putExtra("isChoice", true);
                intent.putExtra("order_id", order.no);
                if (selectedWelfare != null) {
                    intent.putExtra("welfare_id", selectedWelfare.id);
                }
                startActivityForResult(intent, 200);
                break;
            case R.id.jiesongji_button:
                intent = new Intent(FlightInfoActivity.this, ReceptionActivity.class);
                startActivity(intent);
                break;
            case R.id.remark_layout:
                // Cleared so that saving a remark from this row does not start a payment.
                remarkForPay = false;
                openRemark();
                break;
            case R.id.insurance_layout:
                intent = new Intent(FlightInfoActivity.this, PlaneOrderInsuranceActivity.class);
                // Sends the merged insurance list and the number of segments to the insurance
                // screen.
                intent.putExtra("intl_insurance_list", insurances);
                intent.putExtra("segment", order.service_order.international_flight_segments.size());
                intent.putExtra("intl_insurance", true);
                startActivity(intent);
                break;
            case R.id.detail_layout:
                intent = new Intent(FlightInfoActivity.this, FlightDoubleInfoDetailActivity.class);
                intent.putExtra("OrderData", order);
                intent.putExtra("isSingle", true);
                startActivity(intent);
                break;
            case R.id.price_detail:
                // The price dialog is built once with the order object current at that first tap
                // and reused afterwards.
                if (planeInfoDialog == null) {
                    planeInfoDialog = new PlaneInfoDialog(FlightInfoActivity.this, order);
                }
                planeInfoDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Posts to the order's cancel endpoint; a non-empty message in the response is shown and
     * reloads the order when dismissed, while an empty message leaves the screen as it is.
     */
    private void cancelOrder() {
        PostRequest<ResultResponse<String>> request = RequestFactory.<ResultResponse<String>>post(ApiUrls.internationalOrdersUrl + orderNo + "/cancel").tag(cancelTag);
        request.execute(new DialogCallback<ResultResponse<String>>(FlightInfoActivity.this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<String>> response) {
                if (StringUtils.isNotEmpty(response.body().data)) {
                    DialogUtils.showDialog(FlightInfoActivity.this, -1, response.body().data, "知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            reloadOrder();
                        }
                    });
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<String>> response) {
                // The failure message is shown in a dialog rather than a toast.
                DialogUtils.showDialog(FlightInfoActivity.this, response.getException().getMessage());
            }
        });

    }

    /**
     * Fetches usable coupons, adding "?no=<order no>" when the order has a number. On success
     * welfareList is always replaced, empty when none are returned, the first coupon is
     * auto-selected and applyWelfare reprices; on error only a toast appears.
     */
    private void loadWelfare() {
        GetRequest<ResultResponse<List<WelfareBean>>> request =
                RequestFactory.<ResultResponse<List<WelfareBean>>>get(ApiUrls.couponsAltUrl + (StringUtils.isNotEmpty(order.no) ? "?no=" + order.no : ""))
                        .tag(welfareLoadTag);
        request.execute(new DialogCallback<ResultResponse<List<WelfareBean>>>(FlightInfoActivity.this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<WelfareBean>>> response) {
                List<WelfareBean> data = response.body().data;
                welfareList = new ArrayList<>();
                if (data != null && data.size() > 0) {
                    welfareList.addAll(data);
                    selectedWelfare = welfareList.get(0);
                } else {
                    selectedWelfare = null;
                }
                applyWelfare();
            }

            @Override
            public void onError(HttpResponse<ResultResponse<List<WelfareBean>>> response) {
                ToastUtils.show(FlightInfoActivity.this, response.getException().getMessage());
            }
        });
    }


    /**
     * Sets the base amount and coupon value, then reprices. With a coupon selected, totalAmount
     * comes from total_amount and welfarePrice from the coupon, so 5200 with a 100 coupon becomes
     * 5100. With none, welfarePrice is 0: an unloaded list shows a fetch prompt, an empty list
     * takes totalAmount from order.amount, and a non-empty list keeps total_amount and shows the
     * coupon count.
     */
    private void applyWelfare() {
        if (selectedWelfare != null) {
            totalAmount = Double.valueOf(order.total_amount);
            welfarePrice = selectedWelfare.price;
            welfareNameView.setText(selectedWelfare.name);
            if (selectedWelfare.price < 1) {
            } else {
            }
        } else {
            welfarePrice = 0;
            if (welfareList == null) {
                welfareNameView.setText("点击获取优惠券");
            } else {
                if (welfareList.size() == 0) {
                    totalAmount = Double.valueOf(order.amount);
                    welfareNameView.setText("无可用福利券");
                } else {
                    totalAmount = Double.valueOf(order.total_amount);
                    welfareNameView.setText("有 " + welfareList.size() + " 张可用福利券");
                }
            }
        }
        updateTotal();
    }

    @Override
    public void onPayTypeSelected(String payType, String payCode) {
        this.payCode = payCode;
        if ("企业支付".equals(payType)) {
            if (PreferenceUtil.getBoolean(FlightInfoActivity.this, "EnterPrise_UserInfo", "WriteNote", false) && StringUtils.isEmpty(order.memo)) {
                DialogUtils.showConfirmDialog(FlightInfoActivity.this, -1, "企业支付备注必填", "企业支付请补充填写备注信息", "稍等下", "去填写", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Marks the remark screen as part of payment, so the 600 result re-enters
                        // this method with the saved payCode.
                        remarkForPay = true;
                        openRemark();
                    }
                });
            } else {
                if (StringUtils.isNotEmpty(order.approve_id)) {
                    openPay(0);
                } else {
                    checkCompanyRule();
                }
            }
        } else if ("支付宝支付".equals(payType)) {
            openPay(1);
        } else if ("微信支付".equals(payType)) {
            openPay(2);
        }
    }

    private void openRemark() {
        // Remark screen of type 5 for this order; its result arrives as request 600.
        Intent intent = new Intent(FlightInfoActivity.this, RemarkActivity.class);
        intent.putExtra("title", "国际机票备注");
        intent.putExtra("type", 5);
        intent.putExtra("order_no", order.no);
        startActivityForResult(intent, 600);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result that is not OK is ignored for every request code, so backing out of a child
        // screen changes nothing here.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 100:
                // After payment, whether it failed or not, the user lands on the international
                // order list (orderType 1) and this screen finishes; on failure the reason is
                // shown first and the move happens when the dialog is dismissed.
                if (data != null) {
                    failReason = (String) data.getExtras().get("fail");
                }
                if (StringUtils.isNotEmpty(failReason)) {
                    DialogUtils.showDialog(FlightInfoActivity.this, -1, "提示", failReason, "知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(FlightInfoActivity.this, IntlFlightOrderListActivity.class);
                            intent.putExtra("orderType", 1);
                            startActivity(intent);
                            dialog.dismiss();
                            FlightInfoActivity.this.finish();
                        }
                    });
                } else {
                    Intent i = new Intent(this, IntlFlightOrderListActivity.class);
                    i.putExtra("orderType", 1);
                    startActivity(i);
                    this.finish();
                }
                break;
            case 200:
                // Expects the coupon screen to return data with extras. The returned id is matched
                // against welfareList so selectedWelfare points at the listed instance; with no
                // list or no match the previous selection stays.
                WelfareBean welfareBean = (WelfareBean) data.getExtras().get("WelfareBean");
                if (welfareBean != null) {
                    for (int i = 0; welfareList != null && i < welfareList.size(); i++) {
                        if (welfareList.get(i).id == welfareBean.id) {
                            selectedWelfare = welfareList.get(i);
                            break;
                        }
                    }
                } else {
                    selectedWelfare = null;
                }
                applyWelfare();
                break;
            case 300:
                // Reloads only when the refund screen reports that a refund was applied.
                if (data != null && data.getBooleanExtra("refundApply", false)) {
                    reloadOrder();
                }
                break;
            case 400:
                if (data != null) {
                    // refundType "cancel" or "comfirm" routes to the matching handler for the
                    // passenger stored by openRefundInfo; any other value does nothing.
                    refundTag = (int) (Integer) data.getExtras().get("refundTag");
                    String refund_type = (String) data.getExtras().get("refundType");
                    if ("cancel".equals(refund_type)) {
                        onCancelRefund(selectedPassenger);
                    } else if ("comfirm".equals(refund_type)) {
                        onConfirmRefund(selectedPassenger);
                    }
                }
                break;
            case 600:
                if (data != null) {
                    String remark_use = data.getStringExtra("remark_use");
                    ProjectCenter remark_attri = (ProjectCenter) data.getExtras().get("remark_attri");
                    String remark_memo = data.getStringExtra("remark_memo");
                    // The returned remark is copied into the local order: empty values clear the
                    // category, memo and project, with project id set to 0, and bindRemark then
                    // refreshes the row.
                    if (StringUtils.isNotEmpty(remark_use)) {
                        order.memo_category = remark_use;
                    } else {
                        order.memo_category = "";
                    }
                    if (StringUtils.isNotEmpty(remark_memo)) {
                        order.memo = remark_memo;
                        // Saving a memo resumes enterprise payment with the stored payCode, only
                        // when onPayTypeSelected sent the user to fill a required remark first.
                        if (remarkForPay) {
                            remarkForPay = false;
                            onPayTypeSelected("企业支付", payCode);
                        }
                    } else {
                        order.memo = "";
                    }
                    if (remark_attri != null) {
                        order.project_name = remark_attri.name;
                        order.project_id = remark_attri.id;
                    } else {
                        order.project_name = "";
                        order.project_id = 0;
                    }
                    bindRemark();
                }
                break;
        }
    }


    /**
     * Asks the server whether this user may book the order. A null rule or can_book false offers
     * to start an approval carrying the order number, type and total amount, and finishes this
     * screen when accepted; otherwise enterprise payment opens.
     */
    private void checkCompanyRule() {
        GetRequest<ResultResponse<TrainCompanyRule>> request = RequestFactory.<ResultResponse<TrainCompanyRule>>get(ApiUrls.internationalCanBookUrl(orderNo)).tag(companyRuleTag);
        request.execute(new DialogCallback<ResultResponse<TrainCompanyRule>>(FlightInfoActivity.this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<TrainCompanyRule>> response) {
                TrainCompanyRule rule = response.body().data;
                if (rule == null || !rule.can_book) {
                    DialogUtils.showConfirmDialog(FlightInfoActivity.this, -1, "提示", "当前订单超出您的国际机票权限", "取消", "发起审批", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(FlightInfoActivity.this, ApprovalCreateNewActivity.class);
                            intent.putExtra("orderNo", order.no);
                            intent.putExtra("orderType", "international_flight_order");
                            intent.putExtra("orderPrice", order.total_amount);
                            startActivity(intent);
                            FlightInfoActivity.this.finish();
                        }
                    });
                } else {
                    openPay(0);
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<TrainCompanyRule>> response) {
                ToastUtils.show(FlightInfoActivity.this, response.getException().getMessage());
            }
        });
    }

    private void updateCountDown() {
        long currentTime = System.currentTimeMillis();
        // limit_time is in epoch seconds, hence the *1000 before comparing with the current
        // milliseconds; the countdown shows only while that deadline is still ahead.
        if (order.service_order.limit_time > 0 && ((order.service_order.limit_time * 1000L - currentTime) > 0)) {
            countDownText.setText("支付");
            countDownIcon.setVisibility(View.VISIBLE);
            countDownView.setVisibility(View.VISIBLE);
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            if (countDownTimer == null) {
                // Counts down the time left, ticking every second: a deadline 600000 ms away runs
                // ten minutes, each tick formatted by DateUtils.formatCountdown.
                countDownTimer = new CountDownTimer(order.service_order.limit_time * 1000L - currentTime, 1000) {
                    @Override
                    public void onTick(long l) {
                        countDownView.setText(DateUtils.formatCountdown(l));
                    }

                    @Override
                    public void onFinish() {
                        // At expiry the display is pinned to "00:00"; the order state itself is
                        // not refreshed.
                        countDownView.setText("00:00");
                        countDownTimer.cancel();
                    }
                }.start();
            } else {
                countDownTimer.start();
            }
        } else {
            // With no deadline or one already passed, the countdown is hidden and the button text
            // switches to the pay-now label.
            countDownIcon.setVisibility(View.GONE);
            countDownView.setVisibility(View.GONE);
            countDownText.setText("立即支付");
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so its ticks do not keep updating views after the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Opens the password confirmation with pay_type 5 for this order; the result comes back as
     * request 100.
     */
    public void openPay(int type) {
        Intent i = new Intent(FlightInfoActivity.this, ConfirmPassActivity.class);
        i.putExtra("pay_order", order.no);
        i.putExtra("pay_type", 5);
        // pay_mode is 0 for enterprise payment, 1 for Alipay and 2 for WeChat Pay, as chosen in
        // onPayTypeSelected and checkCompanyRule.
        i.putExtra("pay_mode", type);
        // pay_code and avoid_close are sent only when the pay dialog supplied a code.
        if (StringUtils.isNotEmpty(payCode)) {
            i.putExtra("avoid_close", true);
            i.putExtra("pay_code", payCode);
        }
        if (selectedWelfare != null) {
            i.putExtra("coupon_id", selectedWelfare.id);
        }
        startActivityForResult(i, 100);
    }

    /**
     * Remembers the passenger for the later refund calls, then opens the refund form with the
     * segments, that passenger, the upper-cased contact name, mobile and order number; the result
     * comes back as request 300.
     */
    public void openRefund(FlightOrderPsBean passenger) {
        selectedPassenger = passenger;
        refundIntent = new Intent(FlightInfoActivity.this, FlightRefundActivity.class);
        refundIntent.putExtra("ticketData", segments);
        refundIntent.putExtra("passenger", passenger);
        refundIntent.putExtra("contactName",
                order.service_order.contact_last_name.toUpperCase() + " " + order.service_order.contact_first_name.toUpperCase());
        refundIntent.putExtra("contactNum", order.service_order.contact_mobile);
        refundIntent.putExtra("orderNo", order.no);
        startActivityForResult(refundIntent, 300);
    }

    /**
     * Opens the refund details for the passenger with the whole order; its 400 result carries
     * refundTag and the action to take.
     */
    public void openRefundInfo(FlightOrderPsBean passenger) {
        selectedPassenger = passenger;
        refundIntent = new Intent(FlightInfoActivity.this, FlightRefundInfoActivity.class);
        refundIntent.putExtra("passenger", passenger);
        refundIntent.putExtra("contactName",
                order.service_order.contact_last_name.toUpperCase() + " " + order.service_order.contact_first_name.toUpperCase());
        refundIntent.putExtra("contactNum", order.service_order.contact_mobile);
        refundIntent.putExtra("orderData", order);
        startActivityForResult(refundIntent, 400);
    }

    public void onCancelRefund(FlightOrderPsBean passenger) {
        selectedPassenger = passenger;
        // With refundTag 0, cancelling asks first; any other tag cancels at once.
        if (refundTag == 0) {
            DialogUtils.showConfirmDialog(FlightInfoActivity.this, -1, "取消退票", "是否取消退票", "取消", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelRefund();
                            dialog.dismiss();
                        }
                    }
            );
        } else {
            cancelRefund();
        }
    }

    public void onConfirmRefund(FlightOrderPsBean passenger) {
        selectedPassenger = passenger;
        // The opposite of onCancelRefund: with refundTag 0 confirmation is immediate, otherwise
        // the user is warned that it cannot be undone.
        if (refundTag == 0) {
            confirmRefund();
        } else {
            DialogUtils.showConfirmDialog(FlightInfoActivity.this, -1, "确认退票", "是否确认要退票,一旦确认,将无法取消退票操作。", "取消", "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            confirmRefund();
                            dialog.dismiss();
                        }
                    }
            );
        }
    }

    private void cancelRefund() {
        // Uses the support_ticket_no of selectedPassenger, so openRefund or openRefundInfo must
        // have set it; success toasts and reloads the order.
        PostRequest<ResultResponse> request = RequestFactory.<ResultResponse>post(ApiUrls.internationalCancelRefundUrl).tag(refundCancelTag);
        request.params("support_ticket_no", selectedPassenger.support_ticket_no);
        request.execute(new DialogCallback<ResultResponse>(FlightInfoActivity.this, "正在取消...") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse> response) {
                ToastUtils.show(FlightInfoActivity.this, "取消成功");
                reloadOrder();
            }

            @Override
            public void onError(HttpResponse<ResultResponse> response) {
                ToastUtils.show(FlightInfoActivity.this, response.getException().getMessage());
            }
        });
    }

    private void confirmRefund() {
        // Same flow as cancelRefund against the confirm endpoint: selectedPassenger's ticket
        // number is posted, and success toasts and reloads.
        PostRequest<ResultResponse> request = RequestFactory.<ResultResponse>post(ApiUrls.internationalConfirmRefundUrl).tag(refundConfirmTag);
        request.params("support_ticket_no", selectedPassenger.support_ticket_no);
        request.execute(new DialogCallback<ResultResponse>(FlightInfoActivity.this, "确认退票中...") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse> response) {
                ToastUtils.show(FlightInfoActivity.this, "退票已确认");
                reloadOrder();
            }

            @Override
            public void onError(HttpResponse<ResultResponse> response) {
                ToastUtils.show(FlightInfoActivity.this, response.getException().getMessage());
            }
        });
    }

    /**
     * Fetches the order by orderNo; non-null data replaces order and rebinds the whole screen, so
     * any local remark edits are replaced by the server's values, while null data leaves the
     * screen unchanged.
     */
    public void reloadOrder() {
        GetRequest<ResultResponse<FlightOrderBean>> request = RequestFactory.<ResultResponse<FlightOrderBean>>get(ApiUrls.internationalOrdersUrl + orderNo).tag(orderInfoTag);
        request.execute(new DialogCallback<ResultResponse<FlightOrderBean>>(FlightInfoActivity.this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<FlightOrderBean>> response) {
                if (response != null) {
                    FlightOrderBean data = response.body().data;
                    if (data != null) {
                        order = data;
                        bindOrderData();
                    }
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<FlightOrderBean>> response) {
                ToastUtils.show(FlightInfoActivity.this, response.getException().getMessage());
            }
        });
    }
}
