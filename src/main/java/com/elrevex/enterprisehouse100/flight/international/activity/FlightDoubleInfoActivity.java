/*
 * Displays one round-trip international flight order and runs the actions a user can take on it:
 * payment, coupon choice, remark editing, cancellation and per-passenger refunds. onCreate reads
 * the intent extras, binds the views, then either renders the order it was handed or fetches it
 * first with reloadOrder. The `order` field feeds all rendering in releaseVelocityTracker.
 * reloadOrder replaces `order` and re-renders, and the cancel and refund actions call it once they
 * succeed. Child screens report back through onActivityResult under request codes 100, 200, 300,
 * 400 and 600. totalAmount, welfareDiscount and selectedWelfare carry the price and coupon state
 * between applyWelfare, updateTotalPrice and the payment screens.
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
import com.elrevex.enterprisehouse100.flight.international.adapter.InsuranceAdapter;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightInfoInsuranceBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderPsBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderSegmentBean;
import com.elrevex.enterprisehouse100.flight.international.dialog.RuleDialog;
import com.elrevex.enterprisehouse100.flight.international.dialog.PlaneInfoDialog;
import com.elrevex.enterprisehouse100.flight.labour.IntlFlightOrderListActivity;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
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
 * Implements PayResultListener so ChoicePayTypeDialog can hand the chosen payment type back
 * through onPayTypeSelected. Every clickable view is given `this` as its listener, so all taps
 * arrive in the single onClick switch.
 */
public class FlightDoubleInfoActivity extends BaseActivity implements PayResultListener {

    private ImageView backIcon;
    private RelativeLayout detailLayout, welfareLayout, remarkLayout, insuranceLayout;
    private LinearLayout emailLayout, confirmLayout;
    private TextView cancelText, orderNumberText, orderStatusText, ticketTimeText, detailDateText, detailTimeText;
    private TextView orderTimeText, insuranceText, ruleText;
    private TextView backDetailDateText, backDetailTimeText, backDetailCityText;
    private TextView detailCityText, totalPriceText, nameText, welfareNameText;
    private TextView payLabel, countDownText, emailText, remarkText, bewareText;
    private ImageView priceDetailIcon;
    private MyListView passengerList;
    private InsuranceAdapter insuranceAdapter;
    private ImageView countDownIcon;

    private String  cabinType;
    /**
     * Entry-point flags read from the intent; if any of them is true, onCreate fetches the order
     * from the server instead of rendering the "OrderData" extra directly.
     */
    private boolean isMessage, isList,isApproval,isInvoice;
    /**
     * Code reported by the pay dialog. It is kept so that a detour to the remark screen can resume
     * enterprise payment with the same code, and it is forwarded to ConfirmPassActivity.
     */
    private String payCode;
    /**
     * True only while the remark screen was opened by the enterprise-payment memo check. When the
     * remark result comes back with a memo, payment resumes and the flag is cleared.
     */
    private boolean remarkForPay;

    /**
     * The running payment countdown, if any. startCountDown cancels it before replacing it on each
     * render, and onDestroy cancels it.
     */
    private CountDownTimer countDownTimer;

    /**
     * orderNo is the key in every order, cancel and booking-rule URL. It starts from the
     * "order_no" extra and is overwritten by order.no when an order object was passed in.
     */
    private String orderNo, failMessage;
    /**
     * Order amount minus the applied coupon, without the service fee. This is the amount given to
     * the pay dialog. updateTotalPrice subtracts welfareDiscount from it in place.
     */
    private double totalAmount;
    /**
     * Price of the currently selected coupon; applyWelfare sets it to 0 when no coupon is
     * selected.
     */
    private double welfareDiscount;

    /**
     * The order being shown. reloadOrder replaces it as a whole, and the remark result edits its
     * memo and project fields in place.
     */
    FlightOrderBean order;
    private FlightOrderPsAdapter passengerAdapter;
    private PlaneInfoDialog priceDialog;
    private ChoicePayTypeDialog payDialog;

    /**
     * Refilled from the order on each render; handed to the refund screen as its "ticketData".
     */
    private ArrayList<FlightOrderSegmentBean> segments = new ArrayList<>(); // 机票列表
    private List<FlightOrderPsBean> passengers = new ArrayList<>(); // 乘机人列表
    // 机票退改
    private Intent refundIntent;
    /**
     * Set from the refund-details result. It flips which refund action asks first: with 0,
     * cancelling shows a confirm dialog and confirming sends at once; with any other value, it is
     * the reverse.
     */
    private int refundTag = 0;
    /**
     * Built once, on the first tap of the rule text that finds rules present.
     */
    private RuleDialog ruleDialog;
    /**
     * null means coupons have not been loaded yet, and an empty list means they were loaded and
     * none apply. applyWelfare shows a different label and price for each of these states.
     */
    private List<WelfareBean> welfareList;
    private WelfareBean selectedWelfare;
    /**
     * Passenger whose refund screen was opened last. The refund cancel and confirm requests send
     * this passenger's support_ticket_no.
     */
    private FlightOrderPsBean selectedPassenger;

    // 保险
    private ArrayList<FlightInfoInsuranceBean> insuranceList = new ArrayList<>();


    /**
     * Each network request is tagged with one of these strings, built from the class's simple name
     * plus a fixed suffix per request kind.
     */
    public final String cancelOrderTag = getClass().getSimpleName() + "_intlflight_double_order_cancel";
    public final String welfareLoadTag = getClass().getSimpleName() + "_intlflight_welfare_load";
    public final String companyRuleTag = getClass().getSimpleName() + "_company_use_rule";
    public final String refundCancelTag = getClass().getSimpleName() + "_intl_refund_cancel_request";
    public final String refundAffirmTag = getClass().getSimpleName() + "_intl_refund_affirm_request";
    public final String orderInfoTag = getClass().getSimpleName() + "_intl_double_order_info";

    /**
     * The order of steps matters: onSureClicked must run first because it sets the entry flags and
     * the order, and onResetClicked must bind the views before any render writes into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor2(ContextCompat.getColor(this, R.color.white));
        setContentView(R.layout.activity_flight_double_info);

        onSureClicked();

        onResetClicked();

        // Any entry flag makes the screen fetch the order by orderNo. Otherwise the "OrderData"
        // extra is rendered as it came, so in that case it has to be present.
        if (isMessage || isApproval||isInvoice||isList) {
            reloadOrder();
        } else {
            releaseVelocityTracker();
        }

    }

    /**
     * Reads the launch extras into fields. When an order object is present, its no takes
     * precedence over the "order_no" extra.
     */
    private void onSureClicked() {
        order = (FlightOrderBean) getIntent().getExtras().get("OrderData");
        cabinType = (String) getIntent().getExtras().get("cabinType");
        isMessage = getIntent().getBooleanExtra("isMessage", false);
        isList = getIntent().getBooleanExtra("isList", false);
        orderNo = (String) getIntent().getExtras().get("order_no");
       isApproval = getIntent().getBooleanExtra("is_approvel", false);
        isInvoice = getIntent().getBooleanExtra("is_invoice",false);
        if (order != null) {
            orderNo = order.no;
        }
    }

    /**
     * Looks up every view and registers this activity as the click listener for the tappable ones,
     * so that onClick can dispatch on the view id.
     */
    private void onResetClicked() {
        backIcon = (ImageView) findViewById(R.id.flight_info_back);

        orderNumberText = (TextView) findViewById(R.id.order_number);
        orderStatusText = (TextView) findViewById(R.id.order_status);
        ticketTimeText = (TextView) findViewById(R.id.ticket_time);
        detailLayout = (RelativeLayout) findViewById(R.id.detail_layout);

        passengerList = (MyListView) findViewById(R.id.passenger_list);

        welfareLayout = (RelativeLayout) findViewById(R.id.welfare_layout);
        welfareNameText = (TextView) findViewById(R.id.welfare_name);

        totalPriceText = (TextView) findViewById(R.id.total_price);
        confirmLayout = (LinearLayout) findViewById(R.id.comfirm);
        payLabel = (TextView) findViewById(R.id.dount_down_text);
        countDownIcon = (ImageView) findViewById(R.id.icon_count_down);
        countDownText = (TextView) findViewById(R.id.count_down);
        cancelText = (TextView) findViewById(R.id.order_cancel);

        detailDateText = (TextView) findViewById(R.id.detail_date);
        detailTimeText = (TextView) findViewById(R.id.detail_time);
        detailCityText = (TextView) findViewById(R.id.detail_city);

        backDetailDateText = (TextView) findViewById(R.id.back_detail_date);
        backDetailTimeText = (TextView) findViewById(R.id.back_detail_time);
        backDetailCityText = (TextView) findViewById(R.id.back_detail_city);

        insuranceText = (TextView) findViewById(R.id.insurance_text);
        nameText = (TextView) findViewById(R.id.name_text);
        orderTimeText = (TextView) findViewById(R.id.order_time_text);

        ruleText = (TextView) findViewById(R.id.rule);
        ruleText.setOnClickListener(this);

        emailLayout = (LinearLayout) findViewById(R.id.email_layout);
        emailText = (TextView) findViewById(R.id.show_email);

        remarkLayout = (RelativeLayout) findViewById(R.id.remark_layout);
        remarkText = (TextView) findViewById(R.id.remark_text);
        bewareText = (TextView) findViewById(R.id.beware_text);
        priceDetailIcon = (ImageView) findViewById(R.id.price_detail);

        insuranceLayout = (RelativeLayout) findViewById(R.id.insurance_layout);
        insuranceLayout.setOnClickListener(this);

        priceDetailIcon.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        detailLayout.setOnClickListener(this);
        welfareLayout.setOnClickListener(this);
        remarkLayout.setOnClickListener(this);
        confirmLayout.setOnClickListener(this);
        cancelText.setOnClickListener(this);

    }

    /**
     * Renders the whole order into the views. It runs for the first display and again after each
     * reload, so it clears and refills the lists and resets totalAmount rather than appending or
     * accumulating.
     */
    private void releaseVelocityTracker() {

        // Runs before the state checks so that the pay button label and timer match the order's
        // limit_time on every render.
        startCountDown();

        // The order counts as payable when its state equals "待支付" or contains "价格变动频繁". Only then
        // are coupons loaded, coupon and remark rows enabled, and the pay and cancel controls
        // shown.
        if ("待支付".equals(order.state) || (StringUtils.isNotEmpty(order.state) && order.state.contains("价格变动频繁"))) {
            loadWelfare();
            welfareLayout.setEnabled(true);
            remarkLayout.setEnabled(true);
            confirmLayout.setVisibility(View.VISIBLE);
            cancelText.setVisibility(View.VISIBLE);
        } else {
            remarkLayout.setEnabled(false);
            welfareLayout.setEnabled(false);
            confirmLayout.setVisibility(View.GONE);
            cancelText.setVisibility(View.GONE);
        }

        // The ticketing-time hint appears only for the states "待出票" and "出票中".
        if ("待出票".equals(order.state) || "出票中".equals(order.state)) {
            ticketTimeText.setVisibility(View.VISIBLE);
        } else {
            ticketTimeText.setVisibility(View.GONE);
        }

        orderNumberText.setText(order.no);
        orderStatusText.setText(order.state);

        // Per-ticket tax is the total tax divided by the passenger count and truncated to int. For
        // example, a total_tax of "301" with 2 passengers gives 150.
        int eachTicketTax = 0;
        if (!StringUtils.isEmpty(order.service_order.total_tax)) {
            eachTicketTax = (int) (Double.valueOf(order.service_order.total_tax) / order.service_order.international_flight_passengers.size());
        }
        // Parsed from the order's amount string on every render, so any coupon subtraction starts
        // again from the full amount.
        totalAmount = Double.valueOf(order.total_amount);

        if (order.service_order != null) {
            if (StringUtils.isNotEmpty(order.service_order.contact_email)) {
                emailLayout.setVisibility(View.VISIBLE);
                emailText.setText(order.service_order.contact_email);
            } else {
                emailLayout.setVisibility(View.GONE);
            }
        }

        // Contact line format: last name and first name in upper case separated by one space, then
        // two spaces and the mobile number.
        nameText.setText(order.service_order.contact_last_name.toUpperCase() + " " + order.service_order.contact_first_name.toUpperCase() + "  " + order.service_order.contact_mobile);
        orderTimeText.setText(order.created_at);

        // Cleared first because this method runs again after each reload; otherwise the lists
        // would hold duplicates.
        segments.clear();
        if (order.service_order.international_flight_segments != null && order.service_order.international_flight_segments.size() > 0) {
            segments.addAll(order.service_order.international_flight_segments);
        }
        passengers.clear();
        if (order.service_order.international_flight_passengers != null && order.service_order.international_flight_passengers.size() > 0) {
            passengers.addAll(order.service_order.international_flight_passengers);
        }

        insuranceList.clear();
        String insuranceStr = "";
        // Merges insurance entries that are equal by equals(). The first occurrence is kept and
        // its product name is added to the label. Later equal entries only add passengers that the
        // kept entry does not already list. For example, A(p1), A(p2), B(p1) becomes [A(p1,p2),
        // B(p1)] with the label "A、B".
        if (order.service_order.international_insurances != null && order.service_order.international_insurances.size() > 0) {
            for (int i = 0; i < order.service_order.international_insurances.size(); i++) {
                if (!insuranceList.contains(order.service_order.international_insurances.get(i))) {
                    insuranceStr = insuranceStr + order.service_order.international_insurances.get(i).product_name + "、";
                    insuranceList.add(order.service_order.international_insurances.get(i));
                } else {
                    for (int j = 0; j < insuranceList.size(); j++) {
                        if (insuranceList.get(j).equals(order.service_order.international_insurances.get(i))) {
                            if (order.service_order.international_insurances.get(i).international_insurance_passengers != null) {
                                for (int k = 0; k < order.service_order.international_insurances.get(i).international_insurance_passengers.size(); k++) {
                                    if (!insuranceList.get(j).international_insurance_passengers.contains(order.service_order.international_insurances.get(i).international_insurance_passengers.get(k))) {
                                        insuranceList.get(j).international_insurance_passengers.add(order.service_order.international_insurances.get(i).international_insurance_passengers.get(k));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The row is shown whenever the order has at least one insurance entry. The trailing
            // "、" separator is cut off the label by the substring below.
            insuranceLayout.setVisibility(View.VISIBLE);
            if (StringUtils.isNotEmpty(insuranceStr)) {
                insuranceText.setText(insuranceStr.substring(0, insuranceStr.length() - 1));
            } else {
                insuranceText.setText("无保险信息");
            }
        } else {
            insuranceLayout.setVisibility(View.GONE);
        }
        insuranceAdapter = new InsuranceAdapter(this, insuranceList, true);

        String date = "";
        String departTime = "";

        CalendarDate calendarDate = null;
        // The outbound departure comes from the first segment's org_time, which is split at "T"
        // into a year-month-day part and a time part.
        if (order.service_order.international_flight_segments!=null&&StringUtils.isNotEmpty(order.service_order.international_flight_segments.get(0).org_time)&&order.service_order.international_flight_segments.get(0).org_time.contains("T")) {
            date = order.service_order.international_flight_segments.get(0).org_time.split("T")[0];
            // Drops everything after the first "." and then keeps only hours and minutes, so
            // "08:30:00.000" becomes "08:30".
            departTime = order.service_order.international_flight_segments.get(0).org_time.split("T")[1].split("\\.")[0];
            departTime = departTime.split(":")[0] + ":" + departTime.split(":")[1];
            String[] array = date.split("-");
            // Builds the calendar date from the numeric year, month and day pieces of the date
            // part, so that the weekday name can be derived from it.
            calendarDate = new CalendarDate(Integer.valueOf(array[0]), Integer.valueOf(array[1]), Integer.valueOf(array[2]));
        }
        detailDateText.setText(calendarDate.month_day + " " + DateUtils.getWeekdayName(calendarDate) + " " + departTime);
        // Shows the outbound leg's total duration, formatted from org_all_time.
        detailTimeText.setText(FlightListUtils.formatDuration(order.service_order.org_all_time));

        String backDate = "";
        String backDepartTime = "";
        String departCity = "";
        String arriveCity = "";
        CalendarDate calendarBackDate = null;
        // Scans the segments for the first segment ("0") of each voyage. Voyage "2" supplies the
        // return date, return time and departCity (that segment's origin). Voyage "1" supplies
        // arriveCity (the outbound segment's origin). If several segments match, the last one
        // wins.
        if (order.service_order.international_flight_segments!=null&&StringUtils.isNotEmpty(order.service_order.international_flight_segments.get(0).org_time)) {
            for (int i = 0; i < order.service_order.international_flight_segments.size(); i++) {
                if ("2".equals(order.service_order.international_flight_segments.get(i).voyage_no)&& "0".equals(order.service_order.international_flight_segments.get(i).segment_no)) {
                    backDate = order.service_order.international_flight_segments.get(i).org_time.split("T")[0];
                    backDepartTime = order.service_order.international_flight_segments.get(i).org_time.split("T")[1].split("\\.")[0];
                    backDepartTime = backDepartTime.split(":")[0] + ":" + backDepartTime.split(":")[1];
                    String[] backArray = backDate.split("-");
                    calendarBackDate = new CalendarDate(Integer.valueOf(backArray[0]), Integer.valueOf(backArray[1]), Integer.valueOf(backArray[2]));
                    departCity = order.service_order.international_flight_segments.get(i).org_city_name;
                }else if ("1".equals(order.service_order.international_flight_segments.get(i).voyage_no)&& "0".equals(order.service_order.international_flight_segments.get(i).segment_no)) {
                    arriveCity = order.service_order.international_flight_segments.get(i).org_city_name;
                }
            }
        }
        backDetailDateText.setText(calendarBackDate.month_day + " " + DateUtils.getWeekdayName(calendarBackDate) + " " + backDepartTime);
        backDetailTimeText.setText(FlightListUtils.formatDuration(order.service_order.dst_all_time));

        // Prefers the order-level dept_city and arr_city and falls back to the cities found in the
        // segment scan. Any name containing "/" is cut to the part before the first "/", so "A/B"
        // shows as "A". The return line lists the same two cities in reverse order.
        if (StringUtils.isNotEmpty(order.service_order.dept_city) && StringUtils.isNotEmpty(order.service_order.arr_city)) {
            detailCityText.setText((order.service_order.dept_city.contains("/") ? order.service_order.dept_city.split("/")[0] : order.service_order.dept_city) + " - " + (order.service_order.arr_city.contains("/") ? order.service_order.arr_city.split("/")[0] : order.service_order.arr_city));
            backDetailCityText.setText((order.service_order.arr_city.contains("/") ? order.service_order.arr_city.split("/")[0] : order.service_order.arr_city) + " - " + (order.service_order.dept_city.contains("/") ? order.service_order.dept_city.split("/")[0] : order.service_order.dept_city));
        } else {
            detailCityText.setText((arriveCity.contains("/") ? arriveCity.split("/")[0] : arriveCity) + " - " + (departCity.contains("/") ? departCity.split("/")[0] : departCity));
            backDetailCityText.setText((departCity.contains("/") ? departCity.split("/")[0] : departCity) + " - " + (arriveCity.contains("/") ? arriveCity.split("/")[0] : arriveCity));
        }

        passengerAdapter = new FlightOrderPsAdapter(this, passengers, true);
        passengerList.setAdapter(passengerAdapter);

        // Applies the current welfareDiscount to the totalAmount that was just reset above.
        updateTotalPrice();

        showRemarkText();
        // Customer service number from preferences, with a built-in default. It is embedded in the
        // notice text and made tappable below.
        final String contactPhone = PreferenceUtil.getString(this, "contact_phone", "contact_phone", "021-55550123");

        String ss = "注意：\n" +
                "1.机票退改签请至少提前三个工作日提出申请\n" +
                "2.退票手续费请以退票审核结果为准，一旦发生退款，原订单不再享受福利券优惠\n" +
                "3.国际机票只支持线下改签，请联系客服协助改签，电话" + contactPhone + "\n" +
                "4.退改签费用以收据作为收付凭证";

        // Colours the fourth notice line grey and turns the phone number into a blue span. Tapping
        // the span opens a call dialog for that number.
        bewareText.setText(new ClickableTextBuilder.SpanBuilder(ss)
                        .addSpan("4.退改签费用以收据作为收付凭证", ContextCompat.getColor(this,R.color.text_main_dark_gray))
                        .addSpan(contactPhone, new ClickSpan(this, ContextCompat.getColor(this,R.color.blue), new SpanClickListener() {
                            @Override
                            public void onSpanClick() {
                                DialogUtils.showCallDialog(FlightDoubleInfoActivity.this, "客服电话:" + contactPhone, contactPhone, "联系客服");
                            }
                        }))
                        .build());

        // LinkMovementMethod is needed for the clickable span in the TextView to receive taps.
        bewareText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Formats the remark from its category, project name (empty when none) and memo. When memo is
     * empty, the view is not touched.
     */
    private void showRemarkText() {
        if (StringUtils.isNotEmpty(order.memo)) {
            remarkText.setText(FlightOrderBean.getRemark(order.memo_category,
                    StringUtils.isEmpty(order.project_name) ? "" : order.project_name,
                    order.memo));
        }
    }


    /**
     * Subtracts the discount from totalAmount in place, then adds the service fee only for
     * display, truncating to int. Example: totalAmount 1000, discount 50 and service_amount 20
     * leave totalAmount at 950 and show "¥970".
     */
    private void updateTotalPrice() {
        totalAmount = totalAmount - welfareDiscount;
        double totalPrice = totalAmount + order.service_amount;
        totalPriceText.setText("¥" + (int) totalPrice);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.comfirm: // 支付
                // The pay dialog is created once. Later taps only update its amount, which is
                // totalAmount and so excludes the service fee.
                if (payDialog == null) {
                    payDialog = new ChoicePayTypeDialog(this, this, totalAmount);
                } else {
                    payDialog.setAmount(totalAmount);
                }
                payDialog.show();
                break;
            case R.id.flight_info_back: // 返回
                finish();
                break;
            case R.id.detail_layout: // 机票详情
                Intent intent = new Intent(this, FlightDoubleInfoDetailActivity.class);
                intent.putExtra("OrderData", order);
                startActivity(intent);
                break;
            case R.id.price_detail: // 价格详情
                // Built once from the order as it was at the first tap; a later reload does not
                // rebuild it.
                if (priceDialog == null) {
                    priceDialog = new PlaneInfoDialog(this,  order);
                }
                priceDialog.show();
                break;
            case R.id.welfare_layout: // 福利券
                // When coupons have never loaded, this starts the load and opens the picker right
                // away without waiting for the load to finish. The picker's result arrives under
                // request code 200.
                if (welfareList == null) {
                    loadWelfare();
                }
                Intent intentDialog = new Intent(this, WelfareActivity.class);
                intentDialog.putExtra("isChoice", true);
                intentDialog.putExtra("order_id", order.no);
                // Passes the current selection so the picker can mark it.
                if (selectedWelfare != null) {
                    intentDialog.putExtra("welfare_id", selectedWelfare.id);
                }
                startActivityForResult(intentDialog, 200);
                break;
            case R.id.remark_layout: // 备注
                // Cleared so that returning from this remark edit does not resume a payment.
                remarkForPay = false;
                openRemarkPage();
                break;
            case R.id.rule:
                // When the order has no rules, a fixed notice dialog is shown and ruleDialog stays
                // null, so the next tap checks for rules again.
                if (ruleDialog == null) {
                    if (order.service_order.rules != null) {
                        ruleDialog = new RuleDialog(this, order.service_order.rules);
                    } else {
                        DialogUtils.showDialog(FlightDoubleInfoActivity.this, -1,
                                "行李重量、尺寸、件数参考航空公司规提前三个工作日提出申请。可能无法退票，只能退回税费中的一部分，而且还会被航司和供应商收取手续费、服务费和误机费（如有）");
                        break;
                    }
                }
                ruleDialog.show();
                break;
            case R.id.order_cancel: // 取消订单
                // Only the confirm button of this dialog sends the cancellation; the other button
                // just closes it.
                DialogUtils.showConfirmDialog(FlightDoubleInfoActivity.this, -1, "提示", "确认取消订单吗", "取消", "确认", new DialogInterface.OnClickListener() {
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
            case R.id.insurance_layout: // 保险
                Intent insuranceIntent = new Intent(this, PlaneOrderInsuranceActivity.class);
                // Passes the segment count and the merged insurance list built during render.
                insuranceIntent.putExtra("segment", order.service_order.international_flight_segments.size());
                insuranceIntent.putExtra("intl_insurance_list", insuranceList);
                insuranceIntent.putExtra("intl_insurance", true);
                startActivity(insuranceIntent);
                break;
        }
    }

    /**
     * POSTs to the order URL plus "/cancel". A non-empty message from the server is shown, and the
     * order is reloaded when the user dismisses it. When the message is empty, nothing is shown
     * and no reload happens. Errors show the exception message.
     */
    private void cancelOrder() {
        PostRequest<ResultResponse<String>> request = RequestFactory.post(ApiUrls.internationalOrdersUrl + orderNo + "/cancel")
                .tag(cancelOrderTag);
        request.execute(new DialogCallback<ResultResponse<String>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<String>> response) {
                if (StringUtils.isNotEmpty(response.body().data)) {
                    DialogUtils.showDialog(FlightDoubleInfoActivity.this, -1, response.body().data,
                            "知道了", new DialogInterface.OnClickListener() {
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
                DialogUtils.showDialog(FlightDoubleInfoActivity.this, response.getException().getMessage());
            }
        });
    }

    private void loadWelfare() {
        // The order number is added as a "no" query parameter only when it is non-empty.
        GetRequest<ResultResponse<List<WelfareBean>>> request = RequestFactory.get(ApiUrls.couponsAltUrl + (StringUtils.isNotEmpty(order.no) ? "?no=" + order.no : ""))
                .tag(welfareLoadTag);
        request.execute(new DialogCallback<ResultResponse<List<WelfareBean>>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<WelfareBean>>> response) {

                List<WelfareBean> list = response.body().data;
                // On success, welfareList is replaced by a new list and the first coupon is
                // auto-selected; when the list is empty, the selection is cleared. On error,
                // welfareList keeps its old value, which is null if this was the first load.
                welfareList = new ArrayList<>();
                if (list != null && list.size() > 0) {
                    welfareList.addAll(list);
                    selectedWelfare = welfareList.get(0);
                } else {
                    selectedWelfare = null;
                }

                applyWelfare();
            }

            @Override
            public void onError(HttpResponse<ResultResponse<List<WelfareBean>>> response) {
                ToastUtils.show(FlightDoubleInfoActivity.this, response.getException().getMessage());
            }
        });
    }

    /**
     * Turns the coupon state into a discount, a label and a base amount, then refreshes the price.
     * Example: a coupon priced 50 sets the discount to 50 and resets totalAmount from
     * total_amount, so the shown price becomes total_amount - 50 + service_amount.
     */
    private void applyWelfare() {
        if (selectedWelfare != null) {
            welfareDiscount = selectedWelfare.price;
            totalAmount = Double.valueOf(order.total_amount);
            welfareNameText.setText(selectedWelfare.name);
            if (selectedWelfare.price < 1) {
            }
        } else {
            // No coupon selected: the discount is 0. The label and base amount then depend on
            // whether coupons are still unloaded (totalAmount is not reset), loaded but empty
            // (base taken from order.amount) or available but unchosen (base taken from
            // total_amount).
            welfareDiscount = 0;
            if (welfareList == null) {
                welfareNameText.setText("点击获取优惠券");
            } else if (welfareList.size() == 0) {
                totalAmount = Double.valueOf(order.amount);
                welfareNameText.setText("无可用福利券");
            } else {
                totalAmount = Double.valueOf(order.total_amount);
                welfareNameText.setText("有 " + welfareList.size() + " 张可用福利券");
            }

        }
        updateTotalPrice();
    }

    /**
     * Called by the pay dialog with the chosen type label and a code. The label is compared
     * against three exact strings; enterprise payment goes through the memo and approval checks,
     * while "支付宝支付" and "微信支付" go straight to the password screen with modes 1 and 2.
     */
    @Override
    public void onPayTypeSelected(String payType, String code) {

        payCode = code;
        if ("企业支付".equals(payType)) {
            //备注必填
            if (PreferenceUtil.getBoolean(this, "EnterPrise_UserInfo", "WriteNote", false) && StringUtils.isEmpty(order.memo)) {
                // Shown when the "WriteNote" preference requires a memo and the order has none.
                // Choosing to fill it in sets remarkForPay, so that a successful remark result
                // re-enters this method.
                DialogUtils.showConfirmDialog(this, -1, "企业支付备注必填","企业支付请补充填写备注信息", "稍等下", "去填写", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        remarkForPay = true;
                        openRemarkPage();
                    }
                });
            } else {
                // An order that already has an approval id skips the booking-rule check and goes
                // straight to the password screen in mode 0.
                if (StringUtils.isNotEmpty(order.approve_id)) {
                    isLightColor(0);
                } else {
                    checkApprovalAndPay();
                }
            }
        } else if ("支付宝支付".equals(payType)) {
            isLightColor(1);
        } else if ("微信支付".equals(payType)) {
            isLightColor(2);
        }
    }

    private void openRemarkPage() {
        Intent intent = new Intent(FlightDoubleInfoActivity.this, RemarkActivity.class);
        intent.putExtra("title", "国内机票备注");
        intent.putExtra("type", 5);
        intent.putExtra("order_no", order.no);
        startActivityForResult(intent, 600);
    }

    /**
     * Any non-OK result is ignored, so a child screen that was backed out of changes nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 100: // 支付结果
                // Payment result: the order list (orderType 1) is opened and this screen is
                // finished in either case. With a failure message, that navigation waits until the
                // message dialog is dismissed.
                if (data != null) {
                    failMessage = (String) data.getExtras().get("fail");
                }

                if (StringUtils.isNotEmpty(failMessage)) {
                    DialogUtils.showDialog(this, -1, "提示", failMessage, "知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent  = new Intent(FlightDoubleInfoActivity.this,IntlFlightOrderListActivity.class);
                            intent.putExtra("orderType",1);
                            startActivity(intent);
                            dialog.dismiss();
                            finish();
                        }
                    });
                } else {
                    Intent rIntent  = new Intent(FlightDoubleInfoActivity.this,IntlFlightOrderListActivity.class);
                    rIntent.putExtra("orderType",1);
                    startActivity(rIntent);
                    finish();
                }

                break;
            case 200: // 福利券
                // Coupon result: the returned bean is matched by id against the loaded list. When
                // no loaded coupon matches, the previous selection stays; when no bean comes back,
                // the selection is cleared.
                WelfareBean bean = (WelfareBean) data.getExtras().get("WelfareBean");
                if (bean != null) {
                    for (int i = 0; welfareList != null && i < welfareList.size(); i++) {
                        if (welfareList.get(i).id == bean.id) {
                            selectedWelfare = welfareList.get(i);
                            break;
                        }
                    }
                } else {
                    selectedWelfare = null;
                }
                applyWelfare();
                break;
            case 300: // 机票退改
                // Reloads only when the refund screen reports that a refund was applied for.
                if (data != null && data.getBooleanExtra("refundApply", false)) {
                    reloadOrder();
                }
                break;
            case 400: // 退改详情
                if (data != null) {
                    // refundTag and refundType come back from the refund details screen.
                    // refundType must be exactly "cancel" or "comfirm"; both actions act on the
                    // passenger stored by startRefundInfo.
                    refundTag = (int) data.getExtras().get("refundTag");
                    String refundType = (String) data.getExtras().get("refundType");
                    if ("cancel".equals(refundType)) {
                        cancelRefund(selectedPassenger); // 取消退改
                    } else if ("comfirm".equals(refundType)) {
                        confirmRefund(selectedPassenger); // 确认退改
                    }
                }
                break;
            case 600:
                // Remark result: copies the category, memo and project into the order in place,
                // using "" or 0 for missing values. The memo is written before the payment retry
                // so that the retry passes the memo check.
                if (data != null) {
                    String remark_use = data.getStringExtra("remark_use");
                    ProjectCenter remark_attri = (ProjectCenter) data.getExtras().get("remark_attri");
                    String remark_memo = data.getStringExtra("remark_memo");
                    if (StringUtils.isNotEmpty(remark_use)) {
                        order.memo_category = remark_use;
                    } else {
                        order.memo_category = "";
                    }
                    if (StringUtils.isNotEmpty(remark_memo)) {
                        order.memo = remark_memo;
                        // Resumes enterprise payment with the code kept from the first attempt,
                        // but only when this remark edit was opened by the payment memo check.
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
                    showRemarkText();
                }
                break;
        }
    }

    // 检查公司预订规则  是否可以预订
    private void checkApprovalAndPay() {
        // GETs the company booking rule for this order. A missing rule or can_book false offers to
        // start an approval, which opens the approval screen with the order number, type and
        // total_amount and finishes this one. Otherwise payment continues in mode 0.
        GetRequest<ResultResponse<TrainCompanyRule>> request = RequestFactory.get(ApiUrls.internationalCanBookUrl(orderNo))
                .tag(companyRuleTag);
        request.execute(new DialogCallback<ResultResponse<TrainCompanyRule>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<TrainCompanyRule>> response) {
                TrainCompanyRule ruleBean = response.body().data;

                if (ruleBean == null || !ruleBean.can_book) {
                    DialogUtils.showConfirmDialog(FlightDoubleInfoActivity.this, -1, "提示", "当前国际机票不符合企业订票规则", "取消",
                            "发起审批", (dialog, which) -> dialog.dismiss(),
                            (dialog, which) -> {
                                dialog.dismiss();

                                Intent intent = new Intent(FlightDoubleInfoActivity.this, ApprovalCreateNewActivity.class);
                                intent.putExtra("orderNo", order.no);
                                intent.putExtra("orderType", "international_flight_order");
                                intent.putExtra("orderPrice", order.total_amount);
                                startActivity(intent);
                                finish();
                            }

                    );

                } else {
                    isLightColor(0);
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<TrainCompanyRule>> response) {
                ToastUtils.show(FlightDoubleInfoActivity.this, response.getException().getMessage());
            }
        });
    }

    private void startCountDown() {
        // limit_time is in seconds, so it is scaled to milliseconds before the current time is
        // subtracted. With 90000 ms left, the timer ticks every second for 90 seconds while the
        // label reads "支付".
        long curentTime = System.currentTimeMillis();
        if (order.service_order.limit_time > 0
                && order.service_order.limit_time * 1000L - curentTime > 0) {
            payLabel.setText("支付");
            countDownIcon.setVisibility(View.VISIBLE);
            countDownText.setVisibility(View.VISIBLE);
            // A timer from an earlier render is cancelled, and a new one starts with the time
            // left now.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = new CountDownTimer(order.service_order.limit_time * 1000L - curentTime, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    countDownText.setText(DateUtils.formatCountdown(millisUntilFinished));
                }

                @Override
                public void onFinish() {
                    countDownText.setText("00:00");
                    countDownTimer.cancel();
                }
            }.start();
        } else {
            // No deadline, or one already past: the timer views are hidden, the label becomes
            // "立即支付", and any earlier timer is stopped.
            countDownIcon.setVisibility(View.GONE);
            countDownText.setVisibility(View.GONE);
            payLabel.setText("立即支付");
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        }
    }

    /**
     * Opens the password confirmation screen with pay_type 5 and the given mode (0 enterprise, 1
     * and 2 for the other two types, per onPayTypeSelected). Its result arrives under request code
     * 100.
     */
    public void isLightColor(int payType) {
        Intent intent = new Intent(this, ConfirmPassActivity.class);
        intent.putExtra("pay_order", order.no);
        intent.putExtra("pay_type", 5);
        intent.putExtra("pay_mode", payType);
        // The pay code, together with the avoid_close flag, is sent only when the pay dialog
        // supplied one.
        if (StringUtils.isNotEmpty(payCode)) {
            intent.putExtra("avoid_close", true);
            intent.putExtra("pay_code", payCode);
        }
        if (selectedWelfare != null) {
            intent.putExtra("coupon_id", selectedWelfare.id);
        }
        startActivityForResult(intent, 100);
    }

    // 申请机票退改
    public void startRefund(FlightOrderPsBean passenger) {
        // Remembers the passenger and opens the refund application screen with the segments, the
        // passenger, the contact name and number, and the order number. A result of 300 with
        // refundApply reloads the order.
        selectedPassenger = passenger;
        refundIntent = new Intent(this, FlightRefundActivity.class);
        refundIntent.putExtra("ticketData", segments);
        refundIntent.putExtra("passenger", passenger);
        refundIntent.putExtra("contactName", order.service_order.contact_last_name.toUpperCase() + " " + order.service_order.contact_first_name.toUpperCase());
        refundIntent.putExtra("contactNum", order.service_order.contact_mobile);
        refundIntent.putExtra("orderNo", order.no);
        startActivityForResult(refundIntent, 300);
    }

    //查看退改详情
    public void startRefundInfo(FlightOrderPsBean passenger) {
        // Remembers the passenger so that a cancel or confirm chosen on the details screen,
        // reported under request code 400, acts on that same passenger.
        selectedPassenger = passenger;
        refundIntent = new Intent(this, FlightRefundInfoActivity.class);
        refundIntent.putExtra("passenger", passenger);
        refundIntent.putExtra("contactName", order.service_order.contact_last_name.toUpperCase() + " " + order.service_order.contact_first_name.toUpperCase());
        refundIntent.putExtra("contactNum", order.service_order.contact_mobile);
        refundIntent.putExtra("orderData", order);
        startActivityForResult(refundIntent, 400);
    }

    // 取消退改
    public void cancelRefund(FlightOrderPsBean passenger) {
        // With refundTag 0, the user must confirm before the cancel request is sent; with any
        // other value, it is sent at once.
        this.selectedPassenger = passenger;
        if (refundTag == 0) {
            DialogUtils.showConfirmDialog(this, -1, "取消退票", "是否取消退票", "取消",
                    "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestCancelRefund();
                            dialog.dismiss();
                        }
                    });
        } else {
            requestCancelRefund();
        }
    }

    // 确认退改
    public void confirmRefund(FlightOrderPsBean passenger) {
        // Mirror of cancelRefund: with refundTag 0, the confirm request is sent at once; with any
        // other value, the user must first accept a warning that confirming cannot be undone.
        this.selectedPassenger = passenger;
        if (refundTag == 0) {
            requestConfirmRefund();
        } else {
            DialogUtils.showConfirmDialog(this, -1, "确认退票",
                    "是否确认要退票,一旦确认,将无法取消退票操作。", "取消",
                    "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestConfirmRefund();
                            dialog.dismiss();
                        }
                    });
        }
    }

    // 请求取消退改
    private void requestCancelRefund() {
        // POSTs the selected passenger's support_ticket_no to the cancel-refund URL. On success, a
        // toast is shown and the order is reloaded so the passenger's refund state refreshes.
        PostRequest<ResultResponse> request = RequestFactory.post(ApiUrls.internationalCancelRefundUrl)
                .tag(refundCancelTag)
                .params("support_ticket_no", selectedPassenger.support_ticket_no);
        request.execute(new DialogCallback<ResultResponse>(this, "正在取消...") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse> response) {
                ToastUtils.show(FlightDoubleInfoActivity.this, "取消成功");
                reloadOrder();
            }

            @Override
            public void onError(HttpResponse<ResultResponse> response) {
                ToastUtils.show(FlightDoubleInfoActivity.this, response.getException().getMessage());
            }
        });
    }

    // 请求确认退改
    private void requestConfirmRefund() {
        // POSTs the selected passenger's support_ticket_no to the confirm-refund URL. On success,
        // a toast is shown and the order is reloaded.
        PostRequest<ResultResponse> request = RequestFactory.post(ApiUrls.internationalConfirmRefundUrl)
                .tag(refundAffirmTag)
                .params("support_ticket_no", selectedPassenger.support_ticket_no);
        request.execute(new DialogCallback<ResultResponse>(this, "确认退票中...") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse> response) {
                ToastUtils.show(FlightDoubleInfoActivity.this, "退票已确认");
                reloadOrder();
            }

            @Override
            public void onError(HttpResponse<ResultResponse> response) {
                ToastUtils.show(FlightDoubleInfoActivity.this, response.getException().getMessage());
            }
        });
    }

    /**
     * GETs the order by orderNo. Only a non-null order from the server replaces the current one,
     * and the full render then runs again, restarting the countdown from the new limit_time.
     */
    public void reloadOrder() {
        GetRequest<ResultResponse<FlightOrderBean>> request = RequestFactory.get(ApiUrls.internationalOrdersUrl + orderNo)
                .tag(orderInfoTag);
        request.execute(new DialogCallback<ResultResponse<FlightOrderBean>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<FlightOrderBean>> response) {
                if (response != null) {
                    FlightOrderBean data = response.body().data;
                    if (data != null) {
                        order = data;
                        releaseVelocityTracker();
                    }
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<FlightOrderBean>> response) {
                ToastUtils.show(FlightDoubleInfoActivity.this, response.getException().getMessage());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so its ticks do not keep writing into views after the activity is
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }


}
