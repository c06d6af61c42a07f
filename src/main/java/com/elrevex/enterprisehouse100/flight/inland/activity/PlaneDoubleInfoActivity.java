/*
 * Shows a round-trip domestic flight booking made of two separate orders, outbound and return,
 * passed in as intent extras together with the cities and dates, and drives their payment.
 * onCreate fills the itinerary, passenger, contact and remark views, and then starts three kinds
 * of request: the coupon list, one baggage rule per leg, and later one travel-rule check per leg.
 * The coupon choice, held in selectedWelfare, feeds totalPrice through refreshWelfareDisplay and
 * updateTotalAmount. Enterprise payment waits for both rule checks to meet in onRefundChecked,
 * which pays both legs, one leg, or opens an approval. Screens opened for a result report back to
 * onActivityResult by request code: 100 combined payment, 200 coupon, 600 remark, 700
 * outbound-only payment, 800 return-only payment.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.approval.activity.ApprovalCreateNewActivity;
import com.elrevex.enterprisehouse100.app.ActivityStack;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.dialog.AdvertsDialog;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.flight.FlightOrderListActivityKT;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.flight.inland.adapter.PlaneInfoPassengerAdapter;
import com.elrevex.enterprisehouse100.flight.inland.bean.PayResultBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneBaggageBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean;
import com.elrevex.enterprisehouse100.flight.inland.dialog.PlaneRuleDialog;
import com.elrevex.enterprisehouse100.flight.inland.refund.BasePager;
import com.elrevex.enterprisehouse100.flight.inland.refund.PlaneRuleDetail;
import com.elrevex.enterprisehouse100.hotel.activity.HotelBookActivity;
import com.elrevex.enterprisehouse100.http.ResultResponse;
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
import com.elrevex.enterprisehouse100.view.MyListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 双程订单信息页
 */
public class PlaneDoubleInfoActivity extends BaseActivity
        implements View.OnClickListener, PayResultListener {

    //标题栏
    private LinearLayout titleStatusLayout;
    private TextView titleText, titlePriceText;
    private ImageView backButton;
    //支付状态
    private TextView goStatusText, backStatusText;
    //支付栏
    private RelativeLayout payLayout;
    //去程信息
    private TextView goTicketText;
    //回程信息
    private TextView backTicketText;
    //限制
    private ImageView helpIcon;
    private TextView refundRuleText, luggageRuleText, refundInfoText;
    //乘机人
    private MyListView passengerList;
    //联系人
    private TextView contactsNameText, contactsNumberText;
    //订单编号
    private TextView orderPriceText, goOrderNumberText, backOrderNumberText;
    //保险
    private TextView insuranceNameText, insurancePriceText;
    //福利券
    private LinearLayout welfareLayout;
    private TextView welfareNameText, welfarePriceText;
    //备注
    private TextView editText, remarkText;
    private RelativeLayout remarkLayout;
    //注意事项
    private TextView bewareText;
    //合计
    private TextView countPriceText;
    //支付
    private TextView payButton;
    //乘机人适配器
    private PlaneInfoPassengerAdapter passengerAdapter;
    //飞机票详情bean类
    private PlaneInfoBean goInfo, backInfo;
    //行李规则
    private String goBaggageRule, backBaggageRule;
    //城市
    private City fromCity, toCity;
    //去程日期，返程日期
    private CalendarDate goDate, backDate;

    //退改规则
    private List<BasePager> ruleList = new ArrayList<>();
    //标签
    public final String welfareTag = this.getClass().getSimpleName() + "_flight_double_welfare_load";// 福利券
    /**
     * Each request below is tagged with one of these strings, so requests of one kind share a tag;
     * both travel-rule checks, for example, use ruleTag.
     */
    public final String ruleTag = this.getClass().getSimpleName() + "_flight_double_user_rule"; // 差旅规则
    public final String baggageTag = this.getClass().getSimpleName() + "_flight_get_baggage_rule";// 行李规则
    //选择支付方式
    private ChoicePayTypeDialog payDialog;
    //福利券集合
    private List<WelfareBean> welfareList;
    //当前选择福利券
    private WelfareBean selectedWelfare;
    //总金额
    private double totalPrice;
    //订票前价格
    private double bookPrice;
    /**
     * Created on the first successful payment whose order asks for the hotel prompt, and reused
     * after that.
     */
    private AdvertsDialog centerDialog;
    /**
     * Fetched lazily from ActivityStack.getInstance() the first time the hotel button is tapped.
     */
    private ActivityStack activityStack;
    //提示信息
    private String dialogMessage = "";
    //去程，返程规则是否已检查完成
    private boolean goRuleChecked = false, backRuleChecked = false;
    //去程，返程是否可以支付
    private boolean goPayable, backPayable;
    //支付code
    private String payCode;
    /**
     * True only while the remark page is open because enterprise payment required a memo;
     * onActivityResult uses it to restart payment once a memo comes back.
     */
    private boolean remarkForPay;
    //错误信息
    private String payFailMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plane_double_info);
        goInfo = (PlaneInfoBean) getIntent().getExtras().get("goData");
        backInfo = (PlaneInfoBean) getIntent().getExtras().get("backData");
        fromCity = (City) getIntent().getExtras().get("from");
        toCity = (City) getIntent().getExtras().get("togo");
        goDate = (CalendarDate) getIntent().getExtras().get("CalendarDate");
        // Both PlaneInfoBean extras and both dates are required, because onResetClicked and the
        // baggage requests read their fields directly. The steps after this run in a fixed order:
        // initViews binds the view fields that onResetClicked writes, onResetClicked sets
        // totalPrice from the two order amounts, onSureClicked then compares that total with the
        // bkPrice extra (a default of 0 skips the prompt), and refreshWelfareDisplay shows the
        // coupon row before any coupon has loaded.
        backDate = (CalendarDate) getIntent().getExtras().get("endCalendarDate");
        //获取预定金额
        bookPrice = getIntent().getDoubleExtra("bkPrice", 0);
        //初始化视图
        initViews();
        //处理自定义内容
        onResetClicked();
        //提示框
        onSureClicked();
        //计算金额
        refreshWelfareDisplay();
        //请求福利券
        if (goInfo != null) {
            // The coupon list is filtered by the outbound order number and arrives asynchronously;
            // its onSuccess preselects a coupon and recomputes the total. The two baggage requests
            // below start together, and each one writes only its own leg's rule string.
            loadWelfare(true);
        }
        //获取行李规则
        loadBaggageRule(goInfo.service_order.real_carrier, goInfo.service_order.cabin,
                goInfo.service_order.dept_airport_code, goInfo.service_order.arr_airport_code, goDate.yyyy_MM_dd, true);
        //获取行李规则
        loadBaggageRule(backInfo.service_order.real_carrier, backInfo.service_order.cabin,
                backInfo.service_order.dept_airport_code, backInfo.service_order.arr_airport_code, backDate.yyyy_MM_dd, false);
    }

    //初始化视图
    private void initViews() {
        // Every field bound here is used by onResetClicked and refreshWelfareDisplay, so this must
        // run before them.
        titleStatusLayout = findViewById(R.id.title_status);
        titleText = findViewById(R.id.title_text);
        backButton = findViewById(R.id.plane_double_order_info_back);
        goStatusText = findViewById(R.id.plane_order_info_go_status);
        backStatusText = findViewById(R.id.plane_order_info_back_status);
        payLayout = findViewById(R.id.plane_double_order_info_pay);
        welfareLayout = findViewById(R.id.plane_double_welfare);
        goTicketText = findViewById(R.id.info_ticket_go);
        titlePriceText = findViewById(R.id.title_price);
        backTicketText = findViewById(R.id.info_ticket_back);
        helpIcon = findViewById(R.id.help);
        refundRuleText = findViewById(R.id.info_refund_rule);
        luggageRuleText = findViewById(R.id.info_luggage_rule);
        refundInfoText = findViewById(R.id.info_refund_info);
        passengerList = findViewById(R.id.lv_passenger);
        contactsNameText = findViewById(R.id.contacts_name);
        contactsNumberText = findViewById(R.id.contacts_number);
        orderPriceText = findViewById(R.id.order_price);
        goOrderNumberText = findViewById(R.id.go_order_number);
        backOrderNumberText = findViewById(R.id.back_order_number);
        insuranceNameText = findViewById(R.id.insurance_name);
        insurancePriceText = findViewById(R.id.insurance_price);
        welfareNameText = findViewById(R.id.welfare_name);
        welfarePriceText = findViewById(R.id.welfare_price);
        editText = findViewById(R.id.edit);
        countPriceText = findViewById(R.id.info_count_price);
        payButton = findViewById(R.id.info_pay);
        bewareText = findViewById(R.id.beware_text);
        remarkLayout = findViewById(R.id.remark_layout);
        remarkText = findViewById(R.id.remark_text);

        // All clickable views share onClick, which chooses its action by view id.
        welfareLayout.setOnClickListener(this);
        helpIcon.setOnClickListener(this);
        backButton.setOnClickListener(this);
        refundRuleText.setOnClickListener(this);
        luggageRuleText.setOnClickListener(this);
        refundInfoText.setOnClickListener(this);
        payButton.setOnClickListener(this);
        remarkLayout.setOnClickListener(this);

        // The support number comes from preferences, with a fixed fallback. It is spliced into the
        // notice text and also passed as the substring that becomes clickable.
        String phone = PreferenceUtil.getString(this, "contact_phone", "contact_phone", "021-55550000");
        String totalWarnStr = "注意：" +
                "\n1.退改签费用以收据作为收付凭证" +
                "\n2.线下退款请联系客服协助操作" + phone +
                "（一旦发生退款，原订单不再享受福利券优惠）";

        // The builder gets substrings of totalWarnStr. The first notice line is given a grey
        // colour, and the phone number gets a ClickSpan whose action opens the call dialog with
        // that number.
        bewareText.setText(new ClickableTextBuilder.SpanBuilder(totalWarnStr)
                .addSpan("1.退改签费用以收据作为收付凭证", ContextCompat.getColor(this, R.color.text_main_dark_gray))
                .addSpan(phone, new ClickSpan(this, ContextCompat.getColor(this, R.color.blue),
                        () -> DialogUtils.showCallDialog(PlaneDoubleInfoActivity.this, "客服电话:"
                                + phone, phone, "联系客服")))
                .build()
        );
        // Without LinkMovementMethod, clickable spans in a TextView do not receive taps, so the
        // phone number would not open the dialog.
        bewareText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    //处理提示框
    private void onSureClicked() {
        // totalPrice here is still the sum before any coupon, because refreshWelfareDisplay runs
        // after this. The cast applies to the difference before the division, so the per-passenger
        // rise is truncated and then integer-divided: bkPrice 1000, total 1201.5 and 2 passengers
        // give (int) 201.5 = 201, and 201 / 2 = 100 yuan.
        if (bookPrice > 0 && bookPrice < totalPrice) {
            DialogUtils.showDialog(this, -1, "", "该航班机票总价升高了" +
                            (int) (totalPrice - bookPrice) / goInfo.service_order.flight_order_passengers.size() +
                            "元,我们已为您更正,请仔细核对价格后继续预订"
                    , "确定");
        }
    }

    //改变视图
    private void onResetClicked() {
        // When either leg has no service_order, nothing below runs: ruleList stays empty, the
        // views keep their layout content, and totalPrice is set only later by
        // refreshWelfareDisplay.
        if (goInfo.service_order != null
                && backInfo.service_order != null) {

            // A single pager covers both legs; the refund-info click shows ruleList in
            // PlaneRuleDialog.
            ruleList.add(new PlaneRuleDetail(this, goInfo, backInfo));
            //乘机人信息
            passengerAdapter = new PlaneInfoPassengerAdapter(this, goInfo.service_order.flight_order_passengers);
            // The passenger list comes from the outbound order only, and its size is the divisor
            // in onSureClicked.
            passengerList.setAdapter(passengerAdapter);
            //行程信息
            goTicketText.setText(formatDate(goInfo.service_order.dept_date) + "|" +
                    goInfo.service_order.dept_time + "|" +
                    RuleTextUtil.cleanRuleText(goInfo.service_order.dept_airport) + goInfo.service_order.dept_terminal +
                    "-" +
                    RuleTextUtil.cleanRuleText(goInfo.service_order.arr_airport) + goInfo.service_order.arr_terminal
            );
            // Each leg reads "date|time|departure airport+terminal-arrival airport+terminal", with
            // the airport names passed through RuleTextUtil.cleanRuleText and the date through
            // formatDate.
            backTicketText.setText(formatDate(backInfo.service_order.dept_date) + "|" +
                    backInfo.service_order.dept_time + "|" +
                    RuleTextUtil.cleanRuleText(backInfo.service_order.dept_airport) + backInfo.service_order.dept_terminal +
                    "-" +
                    RuleTextUtil.cleanRuleText(backInfo.service_order.arr_airport) + backInfo.service_order.arr_terminal
            );

            titleText.setText("订单详情");
            goOrderNumberText.setText(goInfo.no);//订单号
            goStatusText.setText(goInfo.out_source_status);
            backOrderNumberText.setText(backInfo.no);//订单号
            backStatusText.setText(backInfo.out_source_status);

            // Double.valueOf throws if either amount is null or not numeric. For example, amounts
            // "480" and "520" give 1000.0, shown as "¥ 1000.0". These two labels are set only
            // here, so a later coupon choice does not change them; only countPriceText is
            // refreshed.
            totalPrice = Double.valueOf(goInfo.amount) + Double.valueOf(backInfo.amount);
            titlePriceText.setText("¥ " + totalPrice);//订单金额
            orderPriceText.setText("¥ " + totalPrice);//订单金额
            contactsNameText.setText(goInfo.service_order.contact);
            // Contact name and mobile are taken from the outbound order.
            contactsNumberText.setText(goInfo.service_order.contact_mobile);

            // Fills the remark row from the outbound order's memo fields; onActivityResult calls
            // it again after the remark page returns.
            releaseVelocityTracker();

            //处理价格
            updateTotalAmount();

        }
    }

    //显示备注信息
    private void releaseVelocityTracker() {
        //备注
        if (StringUtils.isNotEmpty(goInfo.memo)) {
            // The remark is built from the category, the project name (an empty name passed as "")
            // and the memo.
            remarkText.setText(PlaneInfoBean.getRemark(goInfo.memo_category,
                    StringUtils.isEmpty(goInfo.project_name) ? "" : goInfo.project_name,
                    goInfo.memo));
        } else {
            // An empty memo clears the row even when a category or project is set.
            remarkText.setText("");
        }
    }

    //格式化日期
    public String formatDate(String string) {
        // Null or empty input returns a single space, so the concatenated itinerary line keeps its
        // shape.
        if (StringUtils.isEmpty(string)) {
            string = " ";
        } else {
            // Only strings that split into exactly three parts on "-" are converted; anything else
            // is returned unchanged. Integer.valueOf throws if one of the three parts is not a
            // number.
            String[] date = string.split("-");
            if (date.length == 3) {
                CalendarDate data = new CalendarDate(Integer.valueOf(date[0]),
                        Integer.valueOf(date[1]), Integer.valueOf(date[2]));
                // The result is the calendar's MM_dd text followed by a space and the weekday name
                // from DateUtils.
                string = data.MM_dd + " " + DateUtils.getWeekdayName(data);
            }
        }
        return string;
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.plane_double_order_info_back:
                finish();
                break;
            case R.id.plane_double_welfare:
                // The coupon picker returns under request 200. The current selection's id is
                // passed only when a coupon is selected, and the outbound order number identifies
                // the order.
                Intent welfareIntent = new Intent(this, WelfareActivity.class);
                welfareIntent.putExtra("isChoice", true);
                welfareIntent.putExtra("order_id", goInfo.no);
                if (selectedWelfare != null) {
                    welfareIntent.putExtra("welfare_id", selectedWelfare.id);
                }
                startActivityForResult(welfareIntent, 200);
                break;
            // The help icon, the refund-rule row and the luggage-rule row all open the same rules
            // page with both legs' data. The baggage strings may still be null if their requests
            // have not finished.
            case R.id.help:
            case R.id.info_refund_rule:
            case R.id.info_luggage_rule:
                Intent rule = new Intent(this, ShowRuleActivity.class);
                rule.putExtra("baggage_rule", goBaggageRule);
                rule.putExtra("back_baggage_rule", backBaggageRule);
                rule.putExtra("refund_rule", goInfo.service_order.tgq_show_data);
                rule.putExtra("back_refund_rule", backInfo.service_order.tgq_show_data);
                rule.putExtra("isSingle", false);//是否为单程
                startActivity(rule);
                break;
            case R.id.info_pay:
                // The dialog is created on the first tap and reused after that. setAmount keeps it
                // in step with the coupon-adjusted totalPrice. This activity is its listener, so
                // the chosen method comes back through onPayTypeSelected.
                if (payDialog == null) {
                    payDialog = new ChoicePayTypeDialog(this, this, totalPrice);
                } else {
                    payDialog.setAmount(totalPrice);
                }
                payDialog.show();
                break;
            case R.id.info_refund_info:
                // ruleList is filled only in onResetClicked, so the tap does nothing when a
                // service_order was missing.
                if (ruleList != null && ruleList.size() > 0) {
                    PlaneRuleDialog dialog = new PlaneRuleDialog(this, 0, ruleList);
                    dialog.show();
                }
                break;
            case R.id.remark_layout:
                // Cleared so that saving a memo from this entry point does not start payment.
                remarkForPay = false;
                openRemarkPage();
                break;
        }
    }

    /**
     * 获取福利券
     */
    private void loadWelfare(boolean isGo) {
        // "?no=" plus the outbound order number is appended only when that number is non-empty.
        com.elrevex.enterprisehouse100.http.okgo.RequestFactory.get(ApiUrls.couponsAltUrl + (StringUtils.isNotEmpty(goInfo.no)
                        ? "?no=" + goInfo.no : "")).tag(welfareTag).execute(
                new com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback<ResultResponse<List<WelfareBean>>>(this, "") {
                    @Override
                    public void onSuccess(com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse<ResultResponse<List<WelfareBean>>> response) {
                        // Each success replaces welfareList with a new list, non-null even when
                        // empty. refreshWelfareDisplay uses this to tell "not loaded" from "none
                        // available".
                        welfareList = new ArrayList<>();
                        List<WelfareBean> list = response.body().data;
                        if (list != null && list.size() > 0) {
                            welfareList.addAll(list);
                            // The first coupon returned is selected automatically, so the
                            // displayed total already has it deducted.
                            selectedWelfare = welfareList.get(0);
                        } else {
                            selectedWelfare = null;
                        }
                        //计算金额
                        refreshWelfareDisplay();
                    }

                    @Override
                    public void onError(com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse<ResultResponse<List<WelfareBean>>> response) {
                        // On error, welfareList and the selection keep their previous values, and
                        // only the exception message is shown.
                        ToastUtils.show(PlaneDoubleInfoActivity.this, response.getException().getMessage());
                    }
                });
    }

    //计算金额
    private void updateTotalAmount() {
        // The label adds both legs' service_amount to totalPrice, but the pay dialog gets
        // totalPrice alone. For example, total 950 with service amounts of 20 each shows "¥990.0",
        // while the dialog gets 950.
        StringBuffer totalPriceBuffer = new StringBuffer();
        totalPriceBuffer.append("订单金额： ").append("<font color='#ff8400'>")
                .append("¥" + (totalPrice + goInfo.service_amount + backInfo.service_amount))
                .append("</font>");
        countPriceText.setText(Html.fromHtml(totalPriceBuffer.toString()));

        // payDialog exists only after the first pay tap, so before that only the label is updated.
        if (payDialog != null) {
            payDialog.setAmount(Double.valueOf(totalPrice));
        }
    }

    //支付
    @Override
    public void onPayTypeSelected(String payMethodName, String payMethod) {
        // The method code is kept for every choice and is forwarded as pay_code, with avoid_close,
        // whenever it is non-empty.
        payCode = payMethod;
        if ("企业支付".equals(payMethodName)) {
            // When the WriteNote preference is on and either leg lacks a memo, payment stops here.
            // Choosing to fill it in sets remarkForPay, and the remark result re-enters this
            // method with the stored payCode.
            if (PreferenceUtil.getBoolean(this, "EnterPrise_UserInfo", "WriteNote", false)
                    && (StringUtils.isEmpty(goInfo.memo)
                    || StringUtils.isEmpty(backInfo.memo)
            )) {
                DialogUtils.showConfirmDialog(PlaneDoubleInfoActivity.this, -1, "企业支付备注必填",
                        "企业支付请补充填写备注信息", "稍等下", "去填写",
                        (dialog, which) -> dialog.dismiss(),
                        (dialog, which) -> {
                            dialog.dismiss();
                            remarkForPay = true;
                            openRemarkPage();
                        });
                return;
            } else if (StringUtils.isNotEmpty(goInfo.approve_id)
                    && StringUtils.isNotEmpty(backInfo.approve_id)
            ) {
                // When both legs already carry an approve_id, the rule checks are skipped and
                // combined payment starts with pay_mode 0.
                isLightColor(0);
                return;
            }
            //检查去程、返程是否可以支付
            goRuleChecked = false;
            // Both flags are reset so that onRefundChecked waits for two fresh answers. The two
            // checks run concurrently, and either may answer first.
            backRuleChecked = false;
            checkGoRefund();
            checkBackRefund();
        } else if ("支付宝支付".equals(payMethodName)) {
            // This label and the next skip the memo and rule checks and go straight to combined
            // payment, with pay_mode 1 here and 2 below. Any other label only stores payCode.
            isLightColor(1);
            return;
        } else if ("微信支付".equals(payMethodName)) {
            isLightColor(2);
        }
    }

    //打开备注编辑页面
    private void openRemarkPage() {
        // Opened under request 600 with both order numbers; the saved result is written to both
        // legs.
        Intent intent = new Intent(this, RemarkActivity.class);
        intent.putExtra("title", "国内机票备注");
        intent.putExtra("type", 4);
        intent.putExtra("order_no", goInfo.no);
        intent.putExtra("double_order_no", backInfo.no);
        startActivityForResult(intent, 600);
    }

    //检查去程订单是否超出规则
    private void checkGoRefund() {
        // Only the outbound price has the coupon deducted. An amount containing "." is handled as
        // a double; any other amount is handled as an int with the coupon price truncated. For
        // example, coupon 30.9 turns "500" into "470" and "500.0" into "469.1".
        String originPrice = goInfo.amount;
        if (selectedWelfare != null) {
            if (goInfo.amount.contains(".")) {
                originPrice = "" + (Double.valueOf(goInfo.amount) - selectedWelfare.price);
            } else {
                originPrice = "" + (Integer.valueOf(goInfo.amount) - ((int) selectedWelfare.price));
            }
        }
        // The travel-rule check is sent with the cabin type, the adjusted price, the discount and
        // the outbound order number.
        com.elrevex.enterprisehouse100.http.okgo.RequestFactory.get(
                ApiUrls.travelRulesAirUrl(goInfo.service_order.cabin_type,
                        originPrice, goInfo.service_order.discount, goInfo.no))
                .tag(ruleTag).execute(new com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback<ResultResponse<PayResultBean>>(this, "") {
            @Override
            public void onSuccess(com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse<ResultResponse<PayResultBean>> response) {
                // The checked flag is set on success and on error, so onRefundChecked is always
                // called. The leg counts as payable only when data is present and its result is
                // true.
                goRuleChecked = true;
                if (response.body().data != null
                        && response.body().data.result) {
                    goPayable = true;//可以支付
                } else {
                    goPayable = false;//不可以支付
                }
                onRefundChecked();
            }

            @Override
            public void onError(com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse<ResultResponse<PayResultBean>> response) {
                // A failed request counts as not payable after its message is shown.
                goRuleChecked = true;
                ToastUtils.show(PlaneDoubleInfoActivity.this,
                        response.getException().getMessage());
                goPayable = false;//不可以支付
                onRefundChecked();
            }
        });
    }

    //检查返程订单是否超出规则
    private void checkBackRefund() {
        // The return leg sends backInfo.amount unchanged.
        com.elrevex.enterprisehouse100.http.okgo.RequestFactory.get(
                ApiUrls.travelRulesAirUrl(backInfo.service_order.cabin_type,
                        backInfo.amount, backInfo.service_order.discount, backInfo.no))
                .tag(ruleTag).execute(new com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback<ResultResponse<PayResultBean>>(this, "") {
            @Override
            public void onSuccess(com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse<ResultResponse<PayResultBean>> response) {
                backRuleChecked = true;
                if (response.body().data != null
                        && response.body().data.result) {
                    backPayable = true;//可以支付
                } else {
                    backPayable = false;//不可以支付
                }
                onRefundChecked();
            }

            @Override
            public void onError(com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse<ResultResponse<PayResultBean>> response) {
                backRuleChecked = true;
                ToastUtils.show(PlaneDoubleInfoActivity.this,
                        response.getException().getMessage());
                backPayable = false;//不可以支付
                onRefundChecked();
            }
        });
    }

    //处理支付
    private void onRefundChecked() {
        // The first answer to arrive does nothing; the second one runs exactly one of the four
        // payable combinations below.
        if (goRuleChecked && backRuleChecked) {
            // Both legs pass, so they are paid together through isLightColor with pay_mode 0.
            if (goPayable && backPayable) {//一起支付
                isLightColor(0);
            }
            //不支持一起支付
            if (goPayable && (!backPayable)) {
                // Only the outbound leg passes. Confirming pays the outbound order alone
                // ("&category=1") with the coupon, and the result comes back as request 700.
                dialogMessage = "返程订单(" + backInfo.service_order.dept_city + "-" + backInfo.service_order.arr_city
                        + ")超出您国内机票权限,目前仅能支付去程订单(" + goInfo.service_order.dept_city + "-"
                        + goInfo.service_order.arr_city + ").";
                DialogUtils.showConfirmDialog(this, -1, "提示", dialogMessage, "取消", "去支付去程订单",
                        (dialog, which) -> dialog.dismiss(),
                        (dialog, which) -> {
                            dialog.dismiss();
                            Intent intent = new Intent(PlaneDoubleInfoActivity.this,
                                    ConfirmPassActivity.class);
                            intent.putExtra("pay_order", goInfo.no + "&category=1");
                            intent.putExtra("pay_type", 4);
                            intent.putExtra("pay_mode", 0);
                            if (selectedWelfare != null) {
                                intent.putExtra("coupon_id", selectedWelfare.id);
                            }
                            if (StringUtils.isNotEmpty(payCode)) {
                                intent.putExtra("avoid_close", true);
                                intent.putExtra("pay_code", payCode);
                            }
                            startActivityForResult(intent, 700);
                        });
                return;
            }
            // Neither leg passes. Confirming opens one approval covering both order numbers and
            // their total_amount values, then closes this screen.
            if ((!goPayable) && (!backPayable)) {
                dialogMessage = "去程订单超出您国内机票权限,请重新下订单或发起审批.";
                DialogUtils.showConfirmDialog(this, -1, "提示", dialogMessage, "取消", "发起审批",
                        (dialog, which) -> dialog.dismiss(),
                        (dialog, which) -> {
                            dialog.dismiss();
                            Intent intent = new Intent(PlaneDoubleInfoActivity.this,
                                    ApprovalCreateNewActivity.class);
                            intent.putExtra("orderNo", goInfo.no);
                            intent.putExtra("orderNo2", backInfo.no);
                            intent.putExtra("orderType", "flight_order");
                            intent.putExtra("orderPrice", goInfo.total_amount);//审批的费用
                            intent.putExtra("orderPrice2", backInfo.total_amount);
                            startActivity(intent);
                            finish();
                        });
                return;
            }
            // Only the return leg passes. Confirming pays the return order alone, with no coupon
            // id, and the result comes back as request 800.
            if ((!goPayable) && backPayable) {
                dialogMessage = "去程订单(" + goInfo.service_order.dept_city + "-" + goInfo.service_order.arr_city
                        + ")超出您国内机票权限,目前仅能支付去程订单(" + backInfo.service_order.dept_city
                        + "-" + backInfo.service_order.arr_city + ").";
                DialogUtils.showConfirmDialog(this, -1, "提示", dialogMessage, "取消", "去支付返程订单",
                        (dialog, which) -> dialog.dismiss(),
                        (dialog, which) -> {
                            dialog.dismiss();
                            Intent intent = new Intent(PlaneDoubleInfoActivity.this,
                                    ConfirmPassActivity.class);
                            intent.putExtra("pay_order", backInfo.no + "&category=1");
                            intent.putExtra("pay_type", 4);
                            intent.putExtra("pay_mode", 0);
                            if (StringUtils.isNotEmpty(payCode)) {
                                intent.putExtra("avoid_close", true);
                                intent.putExtra("pay_code", payCode);
                            }
                            startActivityForResult(intent, 800);
                        });
            }
        }
    }

    //去程和返程一起支付
    public void isLightColor(int payMode) {
        // The combined order string is "<outbound no>&back_no=<return no>&category=2"; for
        // example, "A1" and "B2" give "A1&back_no=B2&category=2". The result comes back as request
        // 100.
        Intent intent = new Intent(PlaneDoubleInfoActivity.this,
                ConfirmPassActivity.class);
        intent.putExtra("pay_order", goInfo.no + "&back_no=" + backInfo.no + "&category=2");
        intent.putExtra("pay_type", 4);
        intent.putExtra("pay_mode", payMode);
        if (selectedWelfare != null) {
            intent.putExtra("coupon_id", selectedWelfare.id);
        }
        if (StringUtils.isNotEmpty(payCode)) {
            intent.putExtra("avoid_close", true);
            intent.putExtra("pay_code", payCode);
        }
        startActivityForResult(intent, 100);
    }

    //数据处理
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 is combined payment. A non-empty "fail" extra means failure, and an empty
        // one means success.
        if (requestCode == 100 && resultCode == RESULT_OK) {//支付
            if (data != null) {
                payFailMessage = (String) data.getExtras().get("fail");
            }
            if (StringUtils.isNotEmpty(payFailMessage)) {
                // The exact wrong-password text only shows a toast and keeps the user here. Any
                // other failure shows a dialog that leads to the order list and closes this
                // screen.
                if (!"密码不正确".equals(payFailMessage)) {
                    DialogUtils.showDialog(this, -1, "提示", payFailMessage, "知道了",
                            (dialog, which) -> {
                                Intent intent = new Intent(PlaneDoubleInfoActivity.this,
                                        FlightOrderListActivityKT.class);
                                intent.putExtra("orderType", 0);
                                startActivity(intent);
                                dialog.dismiss();
                                finish();
                            });
                } else {
                    ToastUtils.show(this, payFailMessage);
                }
            } else {//成功
                ToastUtils.show(this, "支付成功");
                // The hotel prompt appears if either leg's order asks for it; otherwise the app
                // goes straight to the order list.
                if (goInfo.show_dialog || backInfo.show_dialog) {
                    int[] items = {R.id.hotel_tiaozhuan, R.id.hotel_guanbi, R.id.hotel_button};
                    // The layout's three ids are handed to AdvertsDialog, and the listener below
                    // handles two of them.
                    if (centerDialog == null) {
                        centerDialog = new AdvertsDialog(this, R.layout.hotel_dialog_go, items);
                    }
                    centerDialog.show();
                    centerDialog.setOnCenterItemClickListener((dialog, view) -> {
                        switch (view.getId()) {
                            case R.id.hotel_button:
                                // The hotel button opens hotel booking and closes the booking and
                                // order-list screens through ActivityStack before this one
                                // finishes.
                                Intent intent = new Intent(this, HotelBookActivity.class);
                                startActivity(intent);
                                if (activityStack == null) {
                                    activityStack = ActivityStack.getInstance();
                                }
                                activityStack.finishActivity(PlaneBookActivity.class);
                                activityStack.finishActivity(FlightOrderListActivityKT.class);
                                finish();
                                break;
                            case R.id.hotel_guanbi:
                                // The close button goes to the order list with orderType 0.
                                dialog.dismiss();
                                Intent i = new Intent(PlaneDoubleInfoActivity.this,
                                        FlightOrderListActivityKT.class);
                                i.putExtra("orderType", 0);
                                startActivity(i);
                                finish();
                                break;
                        }
                    });
                } else {
                    Intent i = new Intent(PlaneDoubleInfoActivity.this, FlightOrderListActivityKT.class);
                    i.putExtra("orderType", 0);
                    startActivity(i);
                    finish();
                }
            }
        } else if (requestCode == 200 && resultCode == RESULT_OK) {//福利券
            // The coupon result assumes data is non-null. The returned bean is matched by id
            // against welfareList; if nothing matches, the previous selection stays. A null bean
            // clears the selection.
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
            // Recomputes the total so the label and the pay dialog follow the new choice.
            refreshWelfareDisplay();
        } else if (requestCode == 600 && resultCode == RESULT_OK) {//备注
            if (data != null) {
                // Request 600 is the remark page. Its category, memo and project are each copied
                // to both legs, and each is cleared when absent.
                String remark_use = data.getStringExtra("remark_use");
                ProjectCenter remark_attri = (ProjectCenter) data.getExtras().get("remark_attri");
                String remark_memo = data.getStringExtra("remark_memo");

                if (StringUtils.isNotEmpty(remark_use)) {
                    goInfo.memo_category = remark_use;
                    backInfo.memo_category = remark_use;
                } else {
                    goInfo.memo_category = "";
                    backInfo.memo_category = "";
                }

                if (StringUtils.isNotEmpty(remark_memo)) {
                    goInfo.memo = remark_memo;
                    backInfo.memo = remark_memo;
                    // Once a memo is saved for a payment that asked for it, the enterprise payment
                    // flow starts again with the stored method code, so the user does not have to
                    // tap pay a second time.
                    if (remarkForPay) {
                        // The flag is cleared before re-entering payment, so a later remark edit
                        // does not start payment again.
                        remarkForPay = false;
                        onPayTypeSelected("企业支付", payCode);
                    }
                } else {
                    goInfo.memo = "";
                    backInfo.memo = "";
                }

                // A missing project resets the name to "" and the id to 0 on both legs.
                if (remark_attri != null) {
                    goInfo.project_name = remark_attri.name;
                    goInfo.project_id = remark_attri.id;
                    backInfo.project_name = remark_attri.name;
                    backInfo.project_id = remark_attri.id;
                } else {
                    goInfo.project_name = "";
                    goInfo.project_id = 0;
                    backInfo.project_name = "";
                    backInfo.project_id = 0;
                }
                // Redraws the remark row from the updated outbound fields.
                releaseVelocityTracker();
            }
        } else if (requestCode == 700 && resultCode == RESULT_OK) {//去程
            // Request 700 is the outbound-only payment; failures are handled the same way as for
            // request 100.
            if (data != null) {
                payFailMessage = (String) data.getExtras().get("fail");
            }
            if (StringUtils.isNotEmpty(payFailMessage)) {
                if (!"密码不正确".equals(payFailMessage)) {
                    DialogUtils.showDialog(this, -1, "提示", payFailMessage, "知道了",
                            (dialog, which) -> {
                                Intent i = new Intent(PlaneDoubleInfoActivity.this,
                                        FlightOrderListActivityKT.class);
                                i.putExtra("orderType", 0);
                                startActivity(i);
                                dialog.dismiss();
                                finish();
                            });
                } else {
                    ToastUtils.show(this, payFailMessage);
                }
            } else {//成功
                // After success, the user can choose again for the return leg or open an approval
                // for the return order.
                dialogMessage = "去程订单(" + goInfo.service_order.dept_city + "-" + goInfo.service_order.arr_city
                        + ")支付成功!您可重新选择返程(" + backInfo.service_order.dept_city + "-"
                        + backInfo.service_order.arr_city + ")或发起审批.";
                DialogUtils.showConfirmDialog(this, -1, "提示", dialogMessage, "重新选择返程", "发起审批",
                        (dialog, which) -> {//选择返程
                            // The id stays -1 when approve_id cannot be parsed as an integer;
                            // approve_id is passed on only when it is non-empty.
                            int id = -1;
                            dialog.dismiss();
                            // The flight search reopens with goDate and the original from and to
                            // cities.
                            Intent intent = new Intent(PlaneDoubleInfoActivity.this,
                                    PlaneServiceActivity.class);
                            intent.putExtra("CalendarDate", goDate);
                            intent.putExtra("from", fromCity);
                            intent.putExtra("togo", toCity);
                            if (StringUtils.isNotEmpty(backInfo.approve_id)) {
                                try {
                                    id = Integer.valueOf(backInfo.approve_id);
                                } catch (Exception e) {
                                    //无法解析时保留-1
                                }
                                intent.putExtra("approve_id", id);
                                intent.putExtra("approve_item_id", backInfo.approve_item_id);
                            }
                            startActivity(intent);
                            finish();
                        },
                        (dialog, which) -> {//发起审批
                            dialog.dismiss();
                            Intent intent = new Intent(PlaneDoubleInfoActivity.this,
                                    ApprovalCreateNewActivity.class);
                            // The approval covers only the return order and its total_amount.
                            intent.putExtra("orderNo", backInfo.no);
                            intent.putExtra("orderType", "flight_order");
                            intent.putExtra("orderPrice", backInfo.total_amount);//审批的费用
                            startActivity(intent);
                            finish();
                        });
            }
        } else if (requestCode == 800 && resultCode == RESULT_OK) {//返程
            // Request 800 is the return-only payment and mirrors request 700 with the legs
            // swapped.
            if (data != null) {
                payFailMessage = (String) data.getExtras().get("fail");
            }
            if (StringUtils.isNotEmpty(payFailMessage)) {
                if (!"密码不正确".equals(payFailMessage)) {
                    DialogUtils.showDialog(this, -1, "提示", payFailMessage, "知道了",
                            (dialog, which) -> {
                                Intent i = new Intent(PlaneDoubleInfoActivity.this,
                                        FlightOrderListActivityKT.class);
                                i.putExtra("orderType", 0);
                                startActivity(i);
                                dialog.dismiss();
                                finish();
                            });
                } else {
                    ToastUtils.show(this, payFailMessage);
                }
            } else {//成功
                dialogMessage = "返程订单(" + backInfo.service_order.dept_city + "-" + backInfo.service_order.arr_city
                        + ")支付成功!您可重新选择去程(" + goInfo.service_order.dept_city + "-"
                        + goInfo.service_order.arr_city + ")或发起审批.";
                DialogUtils.showConfirmDialog(this, -1, "提示", dialogMessage, "重新选择去程", "发起审批",
                        (dialog, which) -> {//选择去程
                            // The id stays -1 when the outbound approve_id cannot be parsed.
                            int id = -1;
                            dialog.dismiss();
                            Intent intent = new Intent(PlaneDoubleInfoActivity.this,
                                    PlaneServiceActivity.class);
                            intent.putExtra("CalendarDate", goDate);
                            intent.putExtra("from", fromCity);
                            intent.putExtra("togo", toCity);
                            if (StringUtils.isNotEmpty(goInfo.approve_id)) {
                                try {
                                    id = Integer.valueOf(goInfo.approve_id);
                                } catch (Exception e) {
                                    //无法解析时保留-1
                                }
                                intent.putExtra("approve_id", id);
                                intent.putExtra("approve_item_id", goInfo.approve_item_id);
                            }
                            startActivity(intent);
                            finish();
                        },
                        (dialog, which) -> {//发起审批
                            dialog.dismiss();
                            Intent intent = new Intent(PlaneDoubleInfoActivity.this,
                                    ApprovalCreateNewActivity.class);
                            // The approval covers only the outbound order and its total_amount.
                            intent.putExtra("orderNo", goInfo.no);
                            intent.putExtra("orderType", "flight_order");
                            intent.putExtra("orderPrice", goInfo.total_amount);//审批的费用
                            startActivity(intent);
                            finish();

                        });
            }
        }
    }

    //获取行李规则
    public void loadBaggageRule(String code, String cabin, String dp, String arr, String date, boolean isGo) {
        // The query is plain concatenation with no encoding, so a null argument becomes the text
        // "null". For example: "airline_code=XX&cabin=Y&dept_code=AAA&arr_code=BBB&sale_date=...".
        String params = "airline_code=" +
                code + "&cabin=" +
                cabin + "&dept_code=" +
                dp + "&arr_code=" +
                arr + "&sale_date=" +
                date;
        com.elrevex.enterprisehouse100.http.okgo.RequestFactory.get(ApiUrls.baggageUrl + params).tag(baggageTag)
                .execute(new com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback<ResultResponse<PlaneBaggageBean>>(this) {
            @Override
            public void onSuccess(com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse<ResultResponse<PlaneBaggageBean>> response) {
                // Only the first special rule is kept. With no data or an empty list, the leg's
                // rule keeps its earlier value, null at first.
                PlaneBaggageBean bean = response.body().data;
                if (bean != null && bean.specialRules != null && bean.specialRules.size() > 0) {
                    if (isGo) {
                        goBaggageRule = bean.specialRules.get(0);
                    } else {
                        backBaggageRule = bean.specialRules.get(0);
                    }
                }
            }

            @Override
            public void onError(com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse<ResultResponse<PlaneBaggageBean>> response) {
                // On error, the exception message is stored as the rule text, so the rules page
                // shows it in place of a rule.
                if (isGo) {
                    goBaggageRule = response.getException().getMessage();
                } else {
                    backBaggageRule = response.getException().getMessage();
                }
            }
        });
    }

    /**
     * 计算金额
     */
    private void refreshWelfareDisplay() {
        // totalPrice is the sum of both amounts minus the coupon price; for example, 480 + 520 -
        // 50 = 950.0, and the coupon row shows "-¥" followed by the formatted 50.
        if (selectedWelfare != null) {
            totalPrice = Double.valueOf(goInfo.amount) + Double.valueOf(backInfo.amount) - selectedWelfare.price;
            welfareNameText.setText(selectedWelfare.name);
            welfarePriceText.setText("-¥" + StringUtils.formatPrice(selectedWelfare.price));
        } else {
            // A null list means no successful coupon response yet, an empty list means none
            // available, and otherwise the row shows the count.
            if (welfareList == null) {
                welfareNameText.setText("点击获取优惠券");
            } else if (welfareList.size() == 0) {
                welfareNameText.setText("无可用福利券");
            } else {
                welfareNameText.setText("有 " + welfareList.size() + " 张可用福利券");
            }
            totalPrice = Double.valueOf(goInfo.amount) + Double.valueOf(backInfo.amount);
            welfarePriceText.setText("");
        }
        // Pushes the new totalPrice to the total label and, if it exists, to the pay dialog.
        updateTotalAmount();
    }
}
