/*
 * Shows a pair of domestic round-trip flight orders (outbound goData and return backData, both
 * read from the intent) for payment. It binds the flight, passenger, contact, order and remark
 * details, loads the welfare-coupon list and a baggage rule for each leg, and keeps the
 * coupon-adjusted sum of both amounts in totalPrice. Pressing pay opens ChoicePayTypeDialog, whose
 * callback onPayTypeSelected either opens ConfirmPassActivity for both orders at once or first
 * queries a travel-rule endpoint for each leg. checkBothResults waits for both answers, then pays
 * both orders, pays one leg alone, or offers an approval request. onActivityResult dispatches on
 * request codes 100, 200, 600, 700 and 800.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ActivityStack;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.approval.activity.ApprovalCreateNewActivity;
import com.elrevex.enterprisehouse100.dialog.AdvertsDialog;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.flight.FlightOrderListActivityKT;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.flight.inland.adapter.InfoPassengerAdaper;
import com.elrevex.enterprisehouse100.flight.inland.bean.PayResultBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneBaggageBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightListUtils;
import com.elrevex.enterprisehouse100.hotel.activity.HotelBookActivity;
import com.elrevex.enterprisehouse100.hotel.wight.MyRecycleView;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.unified.pay.ChoicePayTypeDialog;
import com.elrevex.enterprisehouse100.unified.pay.ConfirmPassActivity;
import com.elrevex.enterprisehouse100.unified.pay.PayResultListener;
import com.elrevex.enterprisehouse100.unified.remark.ProjectCenter;
import com.elrevex.enterprisehouse100.unified.remark.RemarkActivity;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareActivity;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareBean;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.ImageLoader;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.util.span.ClickSpan;
import com.elrevex.enterprisehouse100.util.span.ClickableTextBuilder;
import com.elrevex.enterprisehouse100.util.span.SpanClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 国内往返机票订单支付页面
 */
public class PlaneNewDoubleInfoActivity extends BaseActivity implements PayResultListener {

    private RelativeLayout detailLayout;//程信息

    private ImageView backButton;
    private TextView statusText;//填写订单标题
    private TextView detailDate;
    private TextView detailTime;
    private TextView detailCity;
    private TextView detailAirport;
    private TextView backDetailDate;
    private TextView backDetailTime;
    private TextView backDetailCity;
    private TextView backDetailAirport;

    private TextView ruleText;//行李及退改签

    private MyRecycleView passengerRecycle;//乘机人

    private RelativeLayout fuliLayout;//福利券
    private TextView fuliText;
    private RelativeLayout insuranceLayout;
    private TextView insuranceText;
    private RelativeLayout remarkLayout;
    private TextView remarkText;
    private RelativeLayout nameLayout;
    private TextView nameText;

    private RelativeLayout orderTimeLayout;
    private TextView orderTimeText;

    private RelativeLayout orderNumberLayout;
    private TextView orderNumberText;

    private RelativeLayout payTypeLayout;
    private TextView payTypeText;
    private RelativeLayout jiesongjiLayout;
    private TextView jiesongjiButton;

    private TextView bewareText;//注意事项

    private TextView amountPrice;//总计
    private TextView payButton;//支付

    /**
     * Outbound and return orders from the intent; most methods dereference both without a null
     * check, so both extras must be present.
     */
    private PlaneInfoBean goData;
    private PlaneInfoBean backData;
    /**
     * Reference price from the "bkPrice" extra, 0 when the extra is absent; warnPriceDifference
     * only uses a positive value that is below totalPrice.
     */
    private double bkPrice = 0;

    /**
     * Sum of both order amounts minus the selected coupon's price, recomputed from the raw amounts
     * by refreshWelfare; service amounts are added only for display in refreshTotal.
     */
    private double totalPrice;//总计
    private WelfareBean selectedWelfare;//使用的福利券
    /**
     * Stays null until loadWelfareList succeeds; an empty list means the server returned no
     * coupons.
     */
    private List<WelfareBean> welfareList;

    private CalendarDate startDate;
    private CalendarDate endDate;
    private City fromCity;
    private City toCity;

    private ChoicePayTypeDialog payTypeDialog;

    /**
     * Baggage rule text per leg, filled asynchronously by loadBaggageRule; null until its response
     * arrives, or the exception message if the request failed.
     */
    private String goBaggageRule;
    private String backBaggageRule;

    private AdvertsDialog hotelGoDialog;
    private ActivityStack activityStack;

    private InfoPassengerAdaper InfoPassengerAdaper;
    /**
     * Code handed back by the pay-type dialog; when non-empty it is forwarded to
     * ConfirmPassActivity as pay_code together with avoid_close.
     */
    private String payCode;

    /**
     * Reused for each confirm dialog in checkBothResults and for the single-leg success dialogs in
     * onActivityResult.
     */
    private String dialogMessage = "";//支付成功与失败时弹出框提示内容
    /**
     * Per-leg answers of the travel-rule queries; checkBothResults reads them only after both done
     * flags are set.
     */
    private boolean goPaySuccess = false;
    private boolean backPaySuccess = false;
    /**
     * Last "fail" extra returned by ConfirmPassActivity; it keeps its previous value when a result
     * arrives with null data.
     */
    private String payFailMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: extras must be read before the views are filled, and onResetClicked
        // needs both the bound views and goData/backData.
        super.onCreate(savedInstanceState);
        ImageLoader.init(this);

        setStatusBarColor2(ContextCompat.getColor(this, R.color.white));

        setContentView(R.layout.activity_plane_new_double_info);

        initIntentData();

        onSureClicked();
        onResetClicked();

        // Runs after onResetClicked so totalPrice already holds the sum of both amounts, before
        // any coupon has been loaded.
        warnPriceDifference();

        // Shows the coupon row in its no-list state and recomputes the total before the network
        // answer arrives.
        refreshWelfare();
        if (goData != null) {
            // A successful load auto-selects the first coupon and calls refreshWelfare again.
            loadWelfareList(true);
        }
        // One baggage request per leg: the outbound leg uses startDate and the return leg uses
        // endDate, and the final flag routes each response to goBaggageRule or backBaggageRule.
        loadBaggageRule(goData.service_order.real_carrier, goData.service_order.cabin,
                goData.service_order.dept_airport_code, goData.service_order.arr_airport_code,
                startDate.yyyy_MM_dd, true);
        loadBaggageRule(backData.service_order.real_carrier, backData.service_order.cabin,
                backData.service_order.dept_airport_code, backData.service_order.arr_airport_code,
                endDate.yyyy_MM_dd, false);
    }

    /**
     * Extra keys here must match the ones the calling screen puts; the casts throw
     * ClassCastException if an extra has a different type.
     */
    private void initIntentData() {
        goData = (PlaneInfoBean) getIntent().getExtras().get("goData");
        backData = (PlaneInfoBean) getIntent().getExtras().get("backData");
        fromCity = (City) getIntent().getExtras().get("from");
        toCity = (City) getIntent().getExtras().get("togo");
        startDate = (CalendarDate) getIntent().getExtras().get("CalendarDate");
        endDate = (CalendarDate) getIntent().getExtras().get("endCalendarDate");
        bkPrice = getIntent().getDoubleExtra("bkPrice", 0);
    }

    /**
     * Binds all views and routes clicks on back, detail, rule, coupon and pay to onClick. It also
     * builds the notice text, where the stored contact phone becomes a blue clickable span.
     */
    private void onSureClicked() {
        backButton = (ImageView) findViewById(R.id.back);
        statusText = (TextView) findViewById(R.id.status);
        detailLayout = (RelativeLayout) findViewById(R.id.detail_layout);
        detailDate = (TextView) findViewById(R.id.detail_date);
        detailTime = (TextView) findViewById(R.id.detail_time);
        detailCity = (TextView) findViewById(R.id.detail_city);

        detailAirport = (TextView) findViewById(R.id.detail_airport);

        backDetailDate = (TextView) findViewById(R.id.back_detail_date);
        backDetailTime = (TextView) findViewById(R.id.back_detail_time);
        backDetailCity = (TextView) findViewById(R.id.back_detail_city);

        backDetailAirport = (TextView) findViewById(R.id.back_detail_airport);

        ruleText = (TextView) findViewById(R.id.rule);
        passengerRecycle = (MyRecycleView) findViewById(R.id.passenger_recycle);

        fuliLayout = (RelativeLayout) findViewById(R.id.fuli_layout);
        fuliText = (TextView) findViewById(R.id.fuli_text);
        insuranceLayout = (RelativeLayout) findViewById(R.id.insurance_layout);
        insuranceText = (TextView) findViewById(R.id.insurance_text);
        remarkLayout = (RelativeLayout) findViewById(R.id.remark_layout);
        remarkText = (TextView) findViewById(R.id.remark_text);
        nameLayout = (RelativeLayout) findViewById(com.shitaibo.enterprisehouse100.R.id.name_layout);
        nameText = (TextView) findViewById(R.id.name_text);
        orderTimeLayout = (RelativeLayout) findViewById(R.id.order_time_layout);
        orderTimeText = (TextView) findViewById(R.id.order_time_text);
        orderNumberLayout = (RelativeLayout) findViewById(R.id.order_number_layout);
        orderNumberText = (TextView) findViewById(R.id.order_number_text);
        payTypeLayout = (RelativeLayout) findViewById(R.id.pay_type_layout);
        payTypeText = (TextView) findViewById(R.id.pay_type_text);
        jiesongjiLayout = (RelativeLayout) findViewById(R.id.jiesongji_layout);
        jiesongjiButton = (TextView) findViewById(R.id.jiesongji_button);

        bewareText = (TextView) findViewById(R.id.beware_text);

        amountPrice = (TextView) findViewById(R.id.amount_price);
        payButton = (TextView) findViewById(R.id.pay);

        backButton.setOnClickListener(this);
        detailLayout.setOnClickListener(this);
        ruleText.setOnClickListener(this);

        fuliLayout.setOnClickListener(this);

        payButton.setOnClickListener(this);

        // Contact phone saved in preferences, empty when none is stored; it is used both in the
        // notice text and as the number for the call dialog.
        final String contactPhone = PreferenceUtil.getString(this, "contact_phone", "contact_phone", "");
        String beware = "" + contactPhone + "（一旦发生退款，原订单不再享受福利券优惠）";
        // The first span only recolours the given fragment; the phone span opens
        // DialogUtils.showCallDialog when tapped.
        bewareText.setText(new ClickableTextBuilder
                .SpanBuilder(beware)
                .addSpan("1.退改签费用以收据作为收付凭证",
                        ContextCompat.getColor(this, R.color.text_main_dark_gray))
                .addSpan(contactPhone,
                        new ClickSpan(this,
                                ContextCompat.getColor(this, R.color.blue),
                                new SpanClickListener() {
                                    @Override
                                    public void onSpanClick() {
                                        DialogUtils.showCallDialog(PlaneNewDoubleInfoActivity.this,
                                                "" + contactPhone, contactPhone, "");
                                    }
                                }
                        ))
                .build());
        // Without LinkMovementMethod, the TextView does not deliver taps to the ClickSpan.
        bewareText.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps the span from being tinted while it is pressed.
        bewareText.setHighlightColor(ContextCompat.getColor(this, R.color.transparent));

    }

    /**
     * Fills every order field from goData and backData and sets the coupon-free base total.
     * Double.valueOf throws NumberFormatException if either amount is not numeric.
     */
    private void onResetClicked() {

        totalPrice = Double.valueOf(goData.amount) + Double.valueOf(backData.amount);

        passengerRecycle.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is created once and later only notified. The passenger list comes from the
        // outbound order alone, and both legs are shown with the same passengers.
        if (InfoPassengerAdaper == null) {
            InfoPassengerAdaper = new InfoPassengerAdaper(this, (ArrayList) goData.service_order.flight_order_passengers);
        } else {
            InfoPassengerAdaper.notifyDataSetChanged();
        }
        passengerRecycle.setAdapter(InfoPassengerAdaper);

        // Each leg line is built as month-day, weekday name and departure time from that leg's own
        // service order.
        CalendarDate date = FlightListUtils.parseDate(goData.service_order.dept_date);
        detailDate.setText(date.getMonth() + "-" + date.getDay() + " " + DateUtils.getWeekdayName(date) + " " + goData.service_order.dept_time);
        detailTime.setText(goData.service_order.flight_times);
        detailCity.setText(goData.service_order.dept_city + "-" + goData.service_order.arr_city);
        detailAirport.setText(goData.service_order.dept_airport + goData.service_order.dept_terminal + " - " + goData.service_order.arr_airport + goData.service_order.arr_terminal);

        CalendarDate date2 = FlightListUtils.parseDate(backData.service_order.dept_date);
        backDetailDate.setText(date2.getMonth() + "-" + date2.getDay() + " " + DateUtils.getWeekdayName(date2) + " " + backData.service_order.dept_time);
        backDetailTime.setText(backData.service_order.flight_times);
        backDetailCity.setText(backData.service_order.dept_city + "-" + backData.service_order.arr_city);
        backDetailAirport.setText(backData.service_order.dept_airport + backData.service_order.dept_terminal + " - " + backData.service_order.arr_airport + backData.service_order.arr_terminal);

        // The contact row is taken from the outbound order only.
        nameText.setText(goData.service_order.contact + " " + goData.service_order.contact_mobile);

        // The order time row is hidden when created_at is empty, so the layout does not show a
        // blank row.
        if (StringUtils.isNotEmpty(goData.service_order.created_at)) {
            orderTimeLayout.setVisibility(View.VISIBLE);
            orderTimeText.setText(goData.service_order.created_at);
        } else {
            orderTimeLayout.setVisibility(View.GONE);
        }
        orderNumberText.setText(goData.no);
        // The pay-type row is hidden when the order has no pay type; for a value outside the
        // listed ones, the text keeps whatever it held before.
        if (StringUtils.isEmpty(goData.pay_type)) {
            payTypeLayout.setVisibility(View.GONE);
        } else {
            payTypeLayout.setVisibility(View.VISIBLE);
            if ("Business".equals(goData.pay_type)
                    || "Credit".equals(goData.pay_type)
                    || "Personal".equals(goData.pay_type)) {
                payTypeText.setText("");
            } else if ("Alipay".equals(goData.pay_type)) {
                payTypeText.setText("");
            } else if ("Wechat".equals(goData.pay_type)) {
                payTypeText.setText("");
            }
        }

        // Both calls use the values set above: showRemark reads the memo fields and refreshTotal
        // reads totalPrice.
        showRemark();
        refreshTotal();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            // The detail screen receives both legs' service orders under separate keys.
            case R.id.detail_layout://展开详情
                intent = new Intent(this, PlaneShowDetailActivity.class);
                intent.putExtra("infoData", goData.service_order);
                intent.putExtra("back_infoData", backData.service_order);
                startActivity(intent);
                break;

            // The result comes back as request code 200; the current selection's id is passed so
            // the list screen can mark it.
            case R.id.fuli_layout://福利券
                intent = new Intent(this, WelfareActivity.class);
                intent.putExtra("isChoice", true);
                intent.putExtra("order_id", goData.no);
                if (selectedWelfare != null) {
                    intent.putExtra("welfare_id", selectedWelfare.id);
                }
                startActivityForResult(intent, 200);
                break;

            case R.id.rule://行李退改签规则
                intent = new Intent(this, ShowRuleActivity.class);
                intent.putExtra("baggage_rule", goBaggageRule);
                intent.putExtra("back_baggage_rule", backBaggageRule);
                intent.putExtra("refund_rule", goData.service_order.tgq_show_data);
                intent.putExtra("back_refund_rule", backData.service_order.tgq_show_data);
                // A false isSingle tells the rule screen to show both legs' baggage and refund
                // rules.
                intent.putExtra("isSingle", false);
                startActivity(intent);
                break;

            // The dialog is built once and then reused, with its amount updated to the current
            // coupon-adjusted total.
            case R.id.pay:
                if (payTypeDialog == null) {
                    payTypeDialog = new ChoicePayTypeDialog(this, this, totalPrice);
                } else {
                    payTypeDialog.setAmount(totalPrice);
                }
                payTypeDialog.show();
                break;
        }
    }

    /**
     * Branches on payType compared with literal strings. In the first branch, a WriteNote
     * preference set to true and a missing memo on either leg first force a remark. Orders that
     * both carry an approval id are paid directly in mode 0. Otherwise both travel-rule queries
     * run, and checkBothResults decides. The other two branches pay both orders directly with
     * modes 1 and 2.
     */
    @Override
    public void onPayTypeSelected(String payType, String code) {
        payCode = code;

        if ("".equals(payType)) {
            if (PreferenceUtil.getBoolean(this, "EnterPrise_UserInfo", "WriteNote", false)
                    && (StringUtils.isEmpty(goData.memo) || StringUtils.isEmpty(backData.memo))) {
                // Its confirm button opens the remark screen; once a memo is saved, the
                // request-600 result re-enters this method.
                DialogUtils.showConfirmDialog(this,
                        -1, "",
                        "",
                        "",
                        "",
                        (dialog, which) -> dialog.dismiss(),
                        (dialog, which) -> {
                            dialog.dismiss();
                            releaseVelocityTracker();
                        });

            } else {
                // An approval id is required on both legs to skip the travel-rule check; a single
                // one is not enough.
                if (StringUtils.isNotEmpty(goData.approve_id)
                        && StringUtils.isNotEmpty(backData.approve_id)) {
                    isLightColor(0);//审批单支付
                } else {
                    // The flags are reset before the requests start so that answers from an
                    // earlier attempt cannot let checkBothResults act after only one new response.
                    goQueryDone = false;
                    backQueryDone = false;
                    queryGoPayResult();
                    queryBackPayResult();
                }
            }
        } else if ("".equals(payType)) {
            isLightColor(1);
        } else if ("".equals(payType)) {
            isLightColor(2);
        }
    }

    //填写备注
    private void releaseVelocityTracker() {
        // Opens RemarkActivity with type 4 and both order numbers, so the saved remark applies to
        // both legs; the result arrives as request code 600.
        Intent intent1 = new Intent(PlaneNewDoubleInfoActivity.this, RemarkActivity.class);
        intent1.putExtra("title", "国内机票备注");
        intent1.putExtra("type", 4);
        intent1.putExtra("order_no", goData.no);
        intent1.putExtra("double_order_no", backData.no);
        startActivityForResult(intent1, 600);

    }

    /**
     * Set by each query's success or error callback; checkBothResults acts only when both are
     * true.
     */
    private boolean goQueryDone = false;
    private boolean backQueryDone = false;
    /**
     * Both travel-rule requests share this tag.
     */
    public final String userRuleTag = this.getClass().getSimpleName() + "_flight_double_user_rule";

    //请求支付结果
    private void queryGoPayResult() {
        // The coupon is deducted only from the outbound amount. An amount string with a dot is
        // reduced as a double, for example "1200.00" minus 50.5 gives "1149.5". Otherwise it is
        // reduced as an int with the coupon price truncated, for example "1200" minus 50.5 gives
        // "1150".
        String amount = goData.amount;
        if (selectedWelfare != null) {
            if (goData.amount.contains(".")) {
                amount = "" + (Double.valueOf(goData.amount) - selectedWelfare.price);
            } else {
                amount = "" + (Integer.valueOf(goData.amount) - (int) selectedWelfare.price);
            }
        }

        GetRequest<ResultResponse<PayResultBean>> payResultRequest = RequestFactory.get(ApiUrls.travelRulesAirUrl(goData.service_order.cabin_type,
                amount,
                goData.service_order.discount,
                goData.no));
        payResultRequest.tag(userRuleTag)
                .execute(new DialogCallback<ResultResponse<PayResultBean>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<PayResultBean>> response) {
                        goQueryDone = true;
                        // A response without data counts as not allowed, the same as a false
                        // result.
                        if (response.body().data != null && response.body().data.result) {
                            goPaySuccess = true;
                        } else {
                            goPaySuccess = false;
                        }

                        checkBothResults();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<PayResultBean>> response) {
                        // The error path also marks the leg done and failed, so checkBothResults
                        // can still proceed once the other leg answers.
                        goQueryDone = true;
                        ToastUtils.show(PlaneNewDoubleInfoActivity.this, response.getException().getMessage());
                        goPaySuccess = false;
                        checkBothResults();
                    }
                });
    }

    /**
     * Called after each leg's callback and acts only once both legs have answered. The four
     * branches cover every combination of the two results. Both allowed pays both orders at once.
     * Only the outbound leg allowed pays that order alone (request 700). Neither allowed offers an
     * approval request for both orders. Only the return leg allowed pays that order alone (request
     * 800).
     */
    private void checkBothResults() {
        if (goQueryDone && backQueryDone) {
            if (goPaySuccess && backPaySuccess) {
                isLightColor(0);
            }
            if (goPaySuccess && !backPaySuccess) {
                dialogMessage = "" + backData.service_order.dept_city + "-" + backData.service_order.arr_city + ")"
                        + "超出您国内机票权限,目前仅能支付去程订单("
                        + goData.service_order.dept_city + "-" + goData.service_order.arr_city + ").";
                DialogUtils.showConfirmDialog(PlaneNewDoubleInfoActivity.this,
                        -1, "",
                        dialogMessage,
                        "",
                        "",
                        (dialog, which) -> dialog.dismiss(),
                        (dialog, which) -> {
                            dialog.dismiss();
                            Intent intent = new Intent(PlaneNewDoubleInfoActivity.this, ConfirmPassActivity.class);
                            // The suffix category=1 marks a single-order payment, while
                            // isLightColor sends both numbers with category=2.
                            intent.putExtra("pay_order", goData.no + "&category=1");//根据去程订单支付
                            intent.putExtra("pay_type", 4);
                            intent.putExtra("pay_mode", 0);
                            if (selectedWelfare != null) {
                                intent.putExtra("coupon_id", selectedWelfare.id);
                            }
                            if (StringUtils.isNotEmpty(payCode)) {
                                intent.putExtra("avoid_close", true);
                                intent.putExtra("pay_code", payCode);
                            }
                            // The outcome of this outbound-only payment is handled under request
                            // code 700.
                            startActivityForResult(intent, 700);
                        });
            }
            if (!goPaySuccess && !backPaySuccess) {
                dialogMessage = "";
                DialogUtils.showConfirmDialog(PlaneNewDoubleInfoActivity.this,
                        -1, "",
                        dialogMessage,
                        "",
                        "",
                        (dialog, which) -> dialog.dismiss(),
                        (dialog, which) -> {
                            dialog.dismiss();
                            // The approval screen receives both order numbers and total amounts,
                            // and this screen then finishes.
                            Intent intent = new Intent(PlaneNewDoubleInfoActivity.this, ApprovalCreateNewActivity.class);
                            intent.putExtra("orderNo", goData.no);
                            intent.putExtra("orderNo2", backData.no);
                            intent.putExtra("orderType", "flight_order");
                            intent.putExtra("orderPrice", goData.total_amount);
                            intent.putExtra("orderPrice2", backData.total_amount);
                            startActivity(intent);
                            finish();
                        });
            }
            // Unlike the outbound-only branch, no coupon_id is sent here, so the coupon is not
            // applied to the return-only payment.
            if (!goPaySuccess && backPaySuccess) {
                dialogMessage = "" + goData.service_order.dept_city + "-" + goData.service_order.arr_city + ")"
                        + "超出您国内机票权限,目前仅能支付去程订单("
                        + backData.service_order.dept_city + "-" + backData.service_order.arr_city + ").";
                DialogUtils.showConfirmDialog(PlaneNewDoubleInfoActivity.this,
                        -1, "",
                        dialogMessage,
                        "",
                        "",
                        (dialog, which) -> dialog.dismiss(),
                        (dialog, which) -> {
                            dialog.dismiss();
                            Intent intent = new Intent(PlaneNewDoubleInfoActivity.this, ConfirmPassActivity.class);
                            intent.putExtra("pay_order", backData.no + "&category=1");//支付返程订单
                            intent.putExtra("pay_type", 4);
                            intent.putExtra("pay_mode", 0);
                            if (StringUtils.isNotEmpty(payCode)) {
                                intent.putExtra("avoid_close", true);
                                intent.putExtra("pay_code", payCode);
                            }
                            // The outcome of this return-only payment is handled under request
                            // code 800.
                            startActivityForResult(intent, 800);
                        });
            }
        }
    }

    /**
     * Tags identify the coupon-list and baggage requests, with one shared tag for both legs'
     * baggage loads.
     */
    public final String welfareLoadTag = this.getClass().getSimpleName() + "_flight_double_welfare_load";
    public final String baggageRuleTag = this.getClass().getSimpleName() + "_flight_get_baggage_rule";

    /**
     * Opens ConfirmPassActivity to pay both orders in one payment, passing is_light as pay_mode: 0
     * from the approval or travel-rule path, and 1 or 2 from the other pay types. The result comes
     * back as request code 100.
     */
    public void isLightColor(int is_light) {
        Intent intent = new Intent(PlaneNewDoubleInfoActivity.this, ConfirmPassActivity.class);
        intent.putExtra("pay_order", goData.no + "&back_no=" + backData.no + "&category=2");//同时支付
        intent.putExtra("pay_type", 4);
        intent.putExtra("pay_mode", is_light);
        if (selectedWelfare != null) {
            intent.putExtra("coupon_id", selectedWelfare.id);
        }
        if (StringUtils.isNotEmpty(payCode)) {
            intent.putExtra("avoid_close", true);
            intent.putExtra("pay_code", payCode);
        }
        startActivityForResult(intent, 100);
    }

    /**
     * Each request code is handled only when the result is RESULT_OK; cancelled results leave the
     * screen unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Combined payment result. A non-empty fail message is shown in a dialog whose button
        // starts a new round-trip search with the original dates and cities. An empty message
        // counts as success.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                payFailMessage = (String) data.getExtras().get("fail");
            }
            if (StringUtils.isNotEmpty(payFailMessage)) {
                if (!"".equals(payFailMessage)) {
                    DialogUtils.showDialog(PlaneNewDoubleInfoActivity.this,
                            -1, "",
                            payFailMessage,
                            "",
                            (dialog, which) -> {
                                Intent intent = new Intent(PlaneNewDoubleInfoActivity.this, PlaneServiceActivity.class);
                                intent.putExtra("isSingle", false);
                                intent.putExtra("endCalendarDate", endDate);
                                intent.putExtra("CalendarDate", startDate);
                                intent.putExtra("from", fromCity);
                                intent.putExtra("togo", toCity);
                                startActivity(intent);
                                dialog.dismiss();
                                finish();
                            });
                } else {
                    ToastUtils.show(PlaneNewDoubleInfoActivity.this, payFailMessage);
                }
            } else {
                ToastUtils.show(PlaneNewDoubleInfoActivity.this, "");

                // If either order asks for the hotel promotion, that dialog replaces the direct
                // jump to the order list.
                if (goData.show_dialog || backData.show_dialog) {
                    int[] hotelButtons = new int[]{R.id.hotel_tiaozhuan, R.id.hotel_guanbi, R.id.hotel_button};
                    if (hotelGoDialog == null) {
                        hotelGoDialog = new AdvertsDialog(PlaneNewDoubleInfoActivity.this,
                                R.layout.hotel_dialog_go,
                                hotelButtons);

                    }
                    hotelGoDialog.show();
                    // The hotel button opens hotel booking and closes the flight booking and order
                    // list screens held in ActivityStack. The close button opens the order list.
                    // Other ids do nothing.
                    hotelGoDialog.setOnCenterItemClickListener((dialog, v) -> {
                        Intent intent = null;
                        switch (v.getId()) {
                            case R.id.hotel_button://跳转住
                                intent = new Intent(PlaneNewDoubleInfoActivity.this, HotelBookActivity.class);
                                startActivity(intent);
                                if (activityStack == null) {
                                    activityStack = ActivityStack.getInstance();
                                }
                                activityStack.finishActivity(PlaneBookActivity.class);
                                activityStack.finishActivity(FlightOrderListActivityKT.class);
                                finish();
                                break;
                            case R.id.hotel_guanbi:
                                dialog.dismiss();
                                Intent intentTemp = new Intent(PlaneNewDoubleInfoActivity.this, FlightOrderListActivityKT.class);
                                intentTemp.putExtra("orderType", 0);
                                startActivity(intentTemp);
                                finish();
                                break;
                            default:
                                break;
                        }
                    });
                    // Returns so that the order-list jump below does not run while the promotion
                    // dialog is open.
                    return;
                }

                Intent intent1 = new Intent(PlaneNewDoubleInfoActivity.this, FlightOrderListActivityKT.class);
                intent1.putExtra("orderType", 0);
                startActivity(intent1);
                finish();
            }
        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {//福利券
            // Coupon result; this branch assumes data is non-null. The returned coupon is matched
            // by id against welfareList so that selectedWelfare is the list's own instance; if no
            // id matches, the previous selection stays. A null coupon clears the selection.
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
            refreshWelfare();
        } else if (requestCode == 600 && resultCode == Activity.RESULT_OK) {//备注
            // Remark result. Both legs receive the same category, memo and project; empty values
            // reset the strings to "" and the project id to 0.
            if (data != null) {
                String remarkUse = data.getStringExtra("remark_use");
                ProjectCenter projectCenter = (ProjectCenter) data.getExtras().get("remark_attri");
                String remarkMemo = data.getStringExtra("remark_memo");
                if (StringUtils.isNotEmpty(remarkUse)) {
                    goData.memo_category = remarkUse;
                    backData.memo_category = remarkUse;
                } else {
                    goData.memo_category = "";
                    backData.memo_category = "";
                }
                if (StringUtils.isNotEmpty(remarkMemo)) {
                    goData.memo = remarkMemo;
                    backData.memo = remarkMemo;
                    // The memo is set first, so re-entering onPayTypeSelected with the same
                    // literal as its first branch now passes the remark check and resumes payment.
                    onPayTypeSelected("", payCode);
                } else {
                    goData.memo = "";
                    backData.memo = "";
                }
                if (null != projectCenter) {
                    goData.project_name = projectCenter.name;
                    goData.project_id = projectCenter.id;
                    backData.project_name = projectCenter.name;
                    backData.project_id = projectCenter.id;

                } else {
                    goData.project_name = "";
                    goData.project_id = 0;
                    backData.project_name = "";
                    backData.project_id = 0;
                }
                showRemark();
            }
        } else if (requestCode == 700 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                payFailMessage = (String) data.getExtras().get("fail");
            }
            if (StringUtils.isNotEmpty(payFailMessage)) {
                if (!"".equals(payFailMessage)) {
                    DialogUtils.showDialog(PlaneNewDoubleInfoActivity.this,
                            -1, "",
                            payFailMessage,
                            "",
                            (dialog, which) -> {
                                Intent intent = new Intent(PlaneNewDoubleInfoActivity.this, PlaneServiceActivity.class);
                                intent.putExtra("isSingle", false);
                                intent.putExtra("endCalendarDate", endDate);
                                intent.putExtra("CalendarDate", startDate);
                                intent.putExtra("from", fromCity);
                                intent.putExtra("togo", toCity);
                                startActivity(intent);
                                dialog.dismiss();
                                finish();
                            });
                } else {
                    ToastUtils.show(PlaneNewDoubleInfoActivity.this, payFailMessage);
                }
            } else {
                dialogMessage = "" + goData.service_order.dept_city + "-" + goData.service_order.arr_city + ")"
                        + "支付成功!您可重新选择返程("
                        + backData.service_order.dept_city + "-" + backData.service_order.arr_city + "";
                DialogUtils.showConfirmDialog(PlaneNewDoubleInfoActivity.this,
                        -1, "",
                        dialogMessage,
                        "",
                        "",
                        (dialog, which) -> {
                            dialog.dismiss();
                            // The single-trip search for the return leg swaps the cities and uses
                            // endDate as its date.
                            Intent intent = new Intent(PlaneNewDoubleInfoActivity.this, PlaneServiceActivity.class);
                            intent.putExtra("isSingle", true);
                            intent.putExtra("CalendarDate", endDate);
                            intent.putExtra("from", toCity);
                            intent.putExtra("togo", fromCity);
                            if (StringUtils.isNotEmpty(backData.approve_id)) {
                                // The approval id stays -1 when it is not an integer, and it is
                                // still passed on.
                                int approveID = -1;
                                try {
                                    approveID = Integer.valueOf(backData.approve_id);
                                } catch (Exception ignored) {
                                }
                                intent.putExtra("approve_id", approveID);
                                intent.putExtra("approve_item_id", backData.approve_item_id);
                            }
                            startActivity(intent);
                            finish();
                        },
                        (dialog, which) -> {
                            dialog.dismiss();
                            Intent intent = new Intent(PlaneNewDoubleInfoActivity.this, ApprovalCreateNewActivity.class);
                            intent.putExtra("orderNo", backData.no);
                            intent.putExtra("orderType", "flight_order");
                            intent.putExtra("orderPrice", backData.total_amount);
                            startActivity(intent);
                            finish();
                        });
            }
        } else if (requestCode == 800 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                payFailMessage = (String) data.getExtras().get("fail");
            }
            if (StringUtils.isNotEmpty(payFailMessage)) {
                if (!"".equals(payFailMessage)) {
                    DialogUtils.showDialog(PlaneNewDoubleInfoActivity.this,
                            -1, "",
                            payFailMessage,
                            "",
                            (dialog, which) -> {
                                Intent intent = new Intent(PlaneNewDoubleInfoActivity.this, FlightOrderListActivityKT.class);
                                intent.putExtra("orderType", 0);
                                startActivity(intent);
                                dialog.dismiss();
                                finish();
                            });
                } else {
                    ToastUtils.show(PlaneNewDoubleInfoActivity.this, payFailMessage);
                }
            } else {
                dialogMessage = "" + backData.service_order.dept_city + "-" + backData.service_order.arr_city + ")"
                        + "支付成功!您可重新选择去程("
                        + goData.service_order.dept_city + "-" + goData.service_order.arr_city + "";
                DialogUtils.showConfirmDialog(PlaneNewDoubleInfoActivity.this,
                        -1, "",
                        dialogMessage,
                        "",
                        "",
                        (dialog, which) -> {
                            dialog.dismiss();
                            // isSingle is not put here, unlike in the request-700 branch, so the
                            // search screen receives only the date and the cities.
                            Intent intent = new Intent(PlaneNewDoubleInfoActivity.this, PlaneServiceActivity.class);
                            intent.putExtra("CalendarDate", startDate);
                            intent.putExtra("from", fromCity);
                            intent.putExtra("togo", toCity);
                            if (StringUtils.isNotEmpty(goData.approve_id)) {
                                int approveID = -1;
                                try {
                                    approveID = Integer.valueOf(goData.approve_id);
                                } catch (Exception ignored) {
                                }
                                intent.putExtra("approve_id", approveID);
                                intent.putExtra("approve_item_id", goData.approve_item_id);
                            }
                            startActivity(intent);
                            finish();
                        },
                        (dialog, which) -> {
                            dialog.dismiss();
                            Intent intent = new Intent(PlaneNewDoubleInfoActivity.this, ApprovalCreateNewActivity.class);
                            intent.putExtra("orderNo", goData.no);
                            intent.putExtra("orderType", "flight_order");
                            intent.putExtra("orderPrice", goData.total_amount);
                            startActivity(intent);
                            finish();
                        });
            }
        }
    }

    /**
     * Same query as queryGoPayResult, but it sends backData.amount unchanged, because the coupon
     * is deducted only in the outbound query.
     */
    private void queryBackPayResult() {
        GetRequest<ResultResponse<PayResultBean>> payResultRequest = RequestFactory.get(ApiUrls.travelRulesAirUrl(backData.service_order.cabin_type,
                backData.amount,
                backData.service_order.discount,
                backData.no));
        payResultRequest.tag(userRuleTag)
                .execute(new DialogCallback<ResultResponse<PayResultBean>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<PayResultBean>> response) {
                        backQueryDone = true;
                        if (response.body().data != null && response.body().data.result) {
                            backPaySuccess = true;
                        } else {
                            backPaySuccess = false;
                        }

                        checkBothResults();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<PayResultBean>> response) {
                        // Marks the leg done even on error, so the two-leg check is not left
                        // waiting.
                        backQueryDone = true;
                        ToastUtils.show(PlaneNewDoubleInfoActivity.this, response.getException().getMessage());
                        backPaySuccess = false;
                        checkBothResults();
                    }
                });
    }

    /**
     * Warns when a positive reference price is below the current total, showing the difference per
     * passenger. The int cast applies before the division, so the division is integer: a total of
     * 2400, a reference price of 2000 and 2 passengers give 400 / 2 = 200. An empty passenger list
     * makes the division throw ArithmeticException.
     */
    private void warnPriceDifference() {
        if (bkPrice > 0 && bkPrice < totalPrice) {
            DialogUtils.showDialog(
                    this,
                    -1, "",
                    ""
                            + (int) (totalPrice - bkPrice) / goData.service_order.flight_order_passengers.size()
                            + "",
                    "");
        }
    }

    /**
     * The displayed total adds both service amounts to totalPrice, for example 2350 + 10 + 10
     * shows "2370.0". The pay dialog only receives totalPrice, without the service amounts.
     */
    private void refreshTotal() {
        amountPrice.setText("" + (totalPrice + goData.service_amount + backData.service_amount));
        if (payTypeDialog != null) {
            payTypeDialog.setAmount(totalPrice);
        }
    }

    /**
     * Always rebuilds totalPrice from the raw amounts, so switching coupons never subtracts twice:
     * 1200 + 1200 - 50 gives 2350. It then updates the displayed total through refreshTotal.
     */
    private void refreshWelfare() {
        if (selectedWelfare != null) {
            totalPrice = Double.valueOf(goData.amount) + Double.valueOf(backData.amount) - selectedWelfare.price;
            fuliText.setText(selectedWelfare.name + "" + StringUtils.formatPrice(selectedWelfare.price));
        } else {
            if (welfareList == null) {
                fuliText.setText("");
            } else if (welfareList.size() == 0) {
                fuliText.setText("无可用福利券");
            } else {
                fuliText.setText("" + welfareList.size() + " 张可用福利券");
            }
            totalPrice = Double.valueOf(goData.amount) + Double.valueOf(backData.amount);
            fuliText.setText("");
        }
        refreshTotal();
    }

    /**
     * Appends the outbound order number to the coupon-list URL when it is present. A success
     * replaces welfareList and auto-selects its first entry, or clears the selection when the list
     * is empty or missing. An error only shows a toast, and welfareList keeps its previous value.
     */
    private void loadWelfareList(final boolean isGo) {
        GetRequest<ResultResponse<List<WelfareBean>>> translateRequest = RequestFactory.get(ApiUrls.WELFARE_LIST + (StringUtils.isNotEmpty(goData.no) ? goData.no : ""));
        translateRequest.tag(welfareLoadTag).execute(new DialogCallback<ResultResponse<List<WelfareBean>>>(this, "") {
                                                         @Override
                                                         public void onSuccess(HttpResponse<ResultResponse<List<WelfareBean>>> response) {
                                                             welfareList = new ArrayList<WelfareBean>();
                                                             List<WelfareBean> bean = response.body().data;
                                                             if (bean != null && bean.size() > 0) {
                                                                 welfareList.addAll(bean);
                                                                 selectedWelfare = welfareList.get(0);
                                                             } else {
                                                                 selectedWelfare = null;
                                                             }
                                                             refreshWelfare();
                                                         }

                                                         @Override
                                                         public void onError(HttpResponse<ResultResponse<List<WelfareBean>>> response) {
                                                             ToastUtils.show(PlaneNewDoubleInfoActivity.this, response.getException().getMessage());
                                                         }
                                                     }
        );
    }

    //行李规则
    public void loadBaggageRule(String real_carrier, String cabin, String dept_airport_code,
                                String arr_airport_code, String sale_date, final boolean is_go) {

        String nextUrl = ApiUrls.baggageUrl
                + "airline_code=" + real_carrier
                + "&cabin=" + cabin
                + "&dept_code=" + dept_airport_code
                + "&arr_code=" + arr_airport_code
                + "&sale_date=" + sale_date
                + "";

        GetRequest<ResultResponse<PlaneBaggageBean>> translateRequest = RequestFactory.get(nextUrl);
        translateRequest.tag(baggageRuleTag).execute(new DialogCallback<ResultResponse<PlaneBaggageBean>>(this) {
                                                         @Override
                                                         public void onSuccess(HttpResponse<ResultResponse<PlaneBaggageBean>> response) {
                                                             PlaneBaggageBean bean = response.body().data;
                                                             if (bean != null && StringUtils.isNotEmpty(bean.dept_baggage_rule)) {
                                                                 if (is_go) {
                                                                     goBaggageRule = bean.dept_baggage_rule;
                                                                 } else {
                                                                     backBaggageRule = bean.dept_baggage_rule;
                                                                 }
                                                             }
                                                         }

                                                         @Override
                                                         public void onError(HttpResponse<ResultResponse<PlaneBaggageBean>> response) {
                                                             if (is_go) {
                                                                 goBaggageRule = response.getException().getMessage();
                                                             } else {
                                                                 backBaggageRule = response.getException().getMessage();
                                                             }
                                                         }
                                                     }
        );
    }

    /**
     * The remark label is written only when the outbound memo is non-empty. The return leg always
     * shares the same memo, category and project, so the outbound values stand for both legs.
     */
    private void showRemark() {
        if (StringUtils.isNotEmpty(goData.memo)) {
            remarkText.setText(PlaneInfoBean.getRemark(goData.memo_category,
                    StringUtils.isEmpty(goData.project_name) ? "" : goData.project_name, goData.memo));
        }
    }
}
