/*
 * Runs the round-trip domestic flight order form. It reads both legs' cities, dates, fare
 * policies, flights and service data from the launching intent, binds the views, starts one
 * baggage-rule request per leg and an insurance request, and lets the user pick passengers, a
 * contact, insurance and remarks. Picker and remark screens report back through onActivityResult
 * by request code: 100 for passengers, 200 for the contact, 300 for insurance and 400 for remarks.
 * Each change flows through refreshPrice into updatePriceText, which keeps bookPrice and the
 * payment label current. The pay button runs the approval and insurance checks, then submitOrder
 * posts the JSON built by onSureClicked and, on a reply with two orders, opens the order info
 * screen and closes the earlier booking screens.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.activity.MyWebActivityKT;
import com.elrevex.enterprisehouse100.app.ActivityStack;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.approval.activity.ApprovalDetailActivity;
import com.elrevex.enterprisehouse100.bean.user.UserInfo;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.flight.inland.adapter.CommonContactAdapter;
import com.elrevex.enterprisehouse100.flight.inland.adapter.PlaneInsuranceAdapter;
import com.elrevex.enterprisehouse100.flight.inland.bean.BkBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.DetailBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneBaggageBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneDetail;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInsurance;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneServiceBean;
import com.elrevex.enterprisehouse100.flight.inland.dialog.PlaneOrderInfoDialog;
import com.elrevex.enterprisehouse100.flight.inland.dialog.PlaneRuleDialog;
import com.elrevex.enterprisehouse100.flight.inland.refund.BasePager;
import com.elrevex.enterprisehouse100.flight.inland.refund.PlaneRuleDetail;
import com.elrevex.enterprisehouse100.http.BaseBean;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.unified.personal.bean.Certificate;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;
import com.elrevex.enterprisehouse100.unified.personal.contactform.ContactPicker;
import com.elrevex.enterprisehouse100.unified.remark.ProjectCenter;
import com.elrevex.enterprisehouse100.unified.remark.RemarkActivity;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.util.span.ClickSpan;
import com.elrevex.enterprisehouse100.util.span.SpanClickListener;
import com.elrevex.enterprisehouse100.view.MyListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaneDoubleOrderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set true only when the insurance request succeeds. While it is false, the missing-insurance
     * prompt is skipped at pay, passengers are not attached to products, and refreshPrice shows
     * the choose-insurance placeholder text.
     */
    private boolean insuranceAvailable;
    private boolean flagDefault = true;
    /**
     * Products from the insurance request. The same list object backs insuranceAdapter, and each
     * item's isSelect flag, child_product selection and ps list of insured passengers are edited
     * in place by the methods below.
     */
    private ArrayList<PlaneInsurance> insuranceList = new ArrayList<>();
    private ArrayList<Object> unusedList = new ArrayList<>();
    /**
     * Sum of the selected product prices multiplied by the passenger count, rebuilt from zero by
     * refreshPrice. For example, two selected products at 20 and 30 with three passengers give
     * 150.
     */
    private double insurancePrice = 0.00;
    private PlaneInsuranceAdapter insuranceAdapter;
    private CommonContactAdapter passengerAdapter;
    /**
     * Passengers picked for this order. The same list object backs passengerAdapter, and its size
     * drives the fare total, the insurance total and the adult count in the order info dialog.
     */
    private ArrayList<CommonContact> selectedPassengers = new ArrayList<>();
    /**
     * Orders returned by the submit call. Index 0 is passed on as the outbound order and index 1
     * as the return order.
     */
    private List<PlaneInfoBean> orderResultList;
    /**
     * Pages for the refund-rule dialog. initContent adds one PlaneRuleDetail built from both legs'
     * policies.
     */
    private List<BasePager> refundRuleDialogItems = new ArrayList<>();
    private final String productCode = "1102";
    private ImageView backButton, helpImage, consentImage, insuranceImage;
    private MyListView insuranceListView, passengerListView;
    private LinearLayout contactLayout;
    private TextView goCityText, backCityText, explainText, goTicketText, titlePriceText
            , backTicketText, refundRuleText, luggageRuleText, countPriceText
            , insuranceNameText, totalPriceText,bewareText
            , goOrderNumberText, backOrderNumberText, refundInfoText
            ,contactNameText,contactNumberText;
    private TextView payButton, editRemarkText, welfareNameText, xiamenAirlineText,
            enterprisePayText, onesSelfPayText, consentNoticeText, consentText, consentNoticeLongText,orderInfoArrowText;
    private View addContactsView, selectInsuranceView, addPassengerView;
    /**
     * Built on the first order-info tap and reused for every later tap.
     */
    private PlaneOrderInfoDialog orderInfoDialog;
    /**
     * Consent to the booking and dangerous-goods notices starts as given. checkInsuranceAndSubmit
     * refuses to go on while this is false.
     */
    private boolean consentChecked = true;
    private String ticketNoticeText = "注意:厦门航空公司机票进行改签,必须线下联系航空公司客服协助改签,并且以乘机人本人银行卡支付改签费用,电话95557,乘坐共享航班以客票上显示的航空公司为准.";
    private String serviceHotline = "95557";
    /**
     * Baggage rule text for each leg. Each stays null until its loadBaggageRule reply arrives, and
     * holds the error message instead when that request fails.
     */
    private String goBaggageRule, backBaggageRule;
    /**
     * Each tag is the class's simple name plus a suffix and is attached to one kind of request
     * built below. Both baggage requests share baggageRuleTag.
     */
    public final String submitOrderTag = getClass().getSimpleName() + "_flight_double_submit_order";
    public final String insuranceTag = getClass().getSimpleName() + "_flight_double_get_insurance";
    public final String baggageRuleTag = getClass().getSimpleName() + "_flight_get_baggage_rule";
    /**
     * Remark state returned by RemarkActivity under request 400. It is sent back to that screen on
     * the next edit so the form reopens filled, and it is written into the order body as
     * memo_category, project_id and memo.
     */
    private String remarkUse = "";
    private ProjectCenter projectCenter;
    private String remarkMemo = "";

    /**
     * Trip data read from the launching intent in onResetClicked. initContent, the price methods
     * and onSureClicked use these without null checks, so the intent has to carry all of them.
     */
    private City goCity, backCity;
    private CalendarDate goDate, backDate;
    private BkBean goPolicy, backPolicy;
    private PlaneServiceBean goService, backService;
    private DetailBean reserveDetail;
    private PlaneDetail goDetail, backDetail;
    /**
     * Per-person base fare for both legs, taken from the totalPrice extra and 0 when that extra is
     * absent. Wherever a price is shown, each leg's arf and tof are added on top.
     */
    private double totalPrice;
    /**
     * -1 is the default when the intent has no approve_id and means the order is not tied to an
     * approval. Any other value turns on the passenger check at pay and adds the approval ids to
     * the order body.
     */
    private int approveId;//审批ID
    private String approveItemId;//申请单ID
    private PlaneInfoBean approvalDetail;//审批详情数据
    /**
     * Counted twice per person in updatePriceText.
     */
    private double extraFeePerPerson;
    /**
     * Amount payable, computed by updatePriceText. After a successful submit it is passed to the
     * order info screen as bkPrice.
     */
    private double bookPrice;

    /**
     * The order of these steps matters. onResetClicked reads the intent first because the baggage
     * requests and initContent need goService, backService and the dates. The baggage callbacks
     * only write fields, so they can start before any view is bound. getBundleExtras binds the
     * views and click listeners before initContent writes into them. loadInsurance runs last so
     * that its reply finds insuranceAdapter already created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plane_double_order);
        onResetClicked();
        loadBaggageRule(goService.carrier, goService.cabin, goService.dpt, goService.arr, goDate.yyyy_MM_dd, true);
        loadBaggageRule(backService.carrier, backService.cabin, backService.dpt, backService.arr, backDate.yyyy_MM_dd, false);
        getBundleExtras();
        initContent();
        loadInsurance();

    }

    //数据
    private void onResetClicked() {
        // Reads every trip value from the intent extras into fields. getExtras() has to be
        // non-null, and an absent object extra leaves a null field that later code dereferences.
        // approve_id defaults to -1 and totalPrice to 0.
        goCity = (City) getIntent().getExtras().get("from");
        backCity = (City) getIntent().getExtras().get("togo");
        goDate = (CalendarDate) getIntent().getExtras().get("CalendarDate");
        backDate = (CalendarDate) getIntent().getExtras().get("endCalendarDate");
        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");
        goPolicy = (BkBean) getIntent().getExtras().get("goPor");
        backPolicy = (BkBean) getIntent().getExtras().get("backPor");
        goService = (PlaneServiceBean) getIntent().getExtras().get("mGo");
        backService = (PlaneServiceBean) getIntent().getExtras().get("mBack");
        totalPrice = getIntent().getDoubleExtra("totalPrice",0);
        reserveDetail = (DetailBean) getIntent().getExtras().get("reserve");
        goDetail = (PlaneDetail) getIntent().getExtras().get("goDetail");
        backDetail = (PlaneDetail) getIntent().getExtras().get("backDetail");
        approvalDetail = (PlaneInfoBean) getIntent().getExtras().get("approvalDetail");
    }

    /**
     * Looks up the views and registers this activity as the click listener for the controls
     * handled in onClick. It has to run after setContentView and before initContent, which writes
     * into these views.
     */
    private void getBundleExtras() {
        insuranceListView = (MyListView) findViewById(R.id.insurance_listview);
        backButton = (ImageView) findViewById(R.id.back);
        goCityText = (TextView) findViewById(R.id.go_city);
        backCityText = (TextView) findViewById(R.id.back_city);
        explainText = (TextView) findViewById(R.id.explain);
        goTicketText = (TextView) findViewById(R.id.ticket_go);
        titlePriceText = (TextView) findViewById(R.id.title_price);
        backTicketText = (TextView) findViewById(R.id.ticket_back);
        helpImage = (ImageView) findViewById(R.id.help);
        refundRuleText = (TextView) findViewById(R.id.refund_rule);
        luggageRuleText = (TextView) findViewById(R.id.luggage_rule);
        refundInfoText = (TextView) findViewById(R.id.refund_info);
        addPassengerView = findViewById(R.id.add_passenger);
        addContactsView = findViewById(R.id.add_contacts);
        totalPriceText = (TextView) findViewById(R.id.total_price);
        goOrderNumberText = (TextView) findViewById(R.id.go_order_number);
        backOrderNumberText = (TextView) findViewById(R.id.back_order_number);
        insuranceNameText = (TextView) findViewById(R.id.insurance_name);
        insuranceImage = (ImageView) findViewById(R.id.plane_double_order_insurance);
        selectInsuranceView = findViewById(R.id.select_insurance);

        welfareNameText = (TextView) findViewById(R.id.welfare_name);
        editRemarkText = (TextView) findViewById(R.id.edit);
        countPriceText = (TextView) findViewById(R.id.count_price);
        payButton = (TextView) findViewById(R.id.pay);
        passengerListView = (MyListView) findViewById(R.id.lv_passenger);
        contactNameText = (TextView) findViewById(R.id.contact_name);
        contactNumberText = (TextView) findViewById(R.id.contact_number);
        contactLayout = (LinearLayout) findViewById(R.id.contact);
        xiamenAirlineText = (TextView) findViewById(R.id.xiamen_airline_text);
        enterprisePayText = (TextView) findViewById(R.id.enterprise_pay);
        onesSelfPayText = (TextView) findViewById(R.id.oneself_pay);
        consentImage = (ImageView) findViewById(R.id.consent_image);
        consentNoticeText = (TextView) findViewById(R.id.consent_notice);
        consentText = (TextView) findViewById(R.id.consent_text);
        consentNoticeLongText = (TextView) findViewById(R.id.consent_notice_long);
        bewareText = (TextView) findViewById(R.id.beware);
        orderInfoArrowText = (TextView) findViewById(R.id.order_info_arrow);
        orderInfoArrowText.setOnClickListener(this);
        enterprisePayText.setOnClickListener(this);
        onesSelfPayText.setOnClickListener(this);
        xiamenAirlineText.setOnClickListener(this);
        consentImage.setOnClickListener(this);
        consentNoticeText.setOnClickListener(this);
        consentText.setOnClickListener(this);
        consentNoticeLongText.setOnClickListener(this);
        editRemarkText.setOnClickListener(this);
        backButton.setOnClickListener(this);
        explainText.setOnClickListener(this);
        helpImage.setOnClickListener(this);
        refundRuleText.setOnClickListener(this);
        luggageRuleText.setOnClickListener(this);
        refundInfoText.setOnClickListener(this);
        addPassengerView.setOnClickListener(this);
        addContactsView.setOnClickListener(this);
        selectInsuranceView.setOnClickListener(this);
        payButton.setOnClickListener(this);
    }

    /**
     * Fills the fixed parts of the form. It adds the refund-rule dialog page, sets the default
     * contact to the logged-in user's name and cell, writes the city and leg summaries and the
     * title price, creates both adapters and builds the notice text with three clickable spans. It
     * then calls refreshPrice so the payment label appears before any passenger is picked. Because
     * contactPerson is set here, the missing-contact check at pay passes unless a later contact
     * pick replaces it with null.
     */
    private void initContent() {
        //退订规则
        refundRuleDialogItems.add(new PlaneRuleDetail(this, goPolicy,backPolicy));
        //联系人
        contactPerson = new CommonContact();
        contactPerson.name = UserInfo.getUserInfo(this).name;
        contactPerson.mobile = UserInfo.getUserInfo(this).cell;
        goCityText.setText(goCity.short_name);
        backCityText.setText(backCity.short_name);
        final String goDepAirport = RuleTextUtil.cleanRuleText(goService.dptAirport);
        final String goArrAirport = RuleTextUtil.cleanRuleText(goService.arrAirport);
        final String backDepAirport = RuleTextUtil.cleanRuleText(backService.dptAirport);
        final String backArrAirport = RuleTextUtil.cleanRuleText(backService.arrAirport);
        // Each leg summary reads as MM_dd and weekday, then departure time, then the departure
        // airport and terminal joined by "-" to the arrival airport and terminal, separated by
        // "|". The airport names go through RuleTextUtil.cleanRuleText first.
        goTicketText.setText(goDate.MM_dd+" "+ DateUtils.getWeekdayName(goDate)
                +"|"+goService.dptTime+"|"+goDepAirport+goService.dptTerminal+"-"+goArrAirport+goService.arrTerminal);
        backTicketText.setText(backDate.MM_dd+" "+ DateUtils.getWeekdayName(backDate)
                +"|"+backService.dptTime+"|"+backDepAirport+backService.dptTerminal+"-"+backArrAirport+backService.arrTerminal);
        // The title price is cast to int, which drops the fraction. For example, totalPrice 1200.5
        // with arf 50 and tof 0 on each leg gives 1300.5, shown as "¥1300".
        titlePriceText.setText("¥"+(int)(totalPrice+goService.arf+goService.tof
                +backService.arf+backService.tof));
        // Both adapters hold the same list objects as insuranceList and selectedPassengers, so
        // later edits to those lists show up after notifyDataSetChanged.
        insuranceAdapter = new PlaneInsuranceAdapter(this, insuranceList, 1);
        insuranceListView.setAdapter(insuranceAdapter);
        passengerAdapter = new CommonContactAdapter(this, selectedPassengers);
        passengerListView.setAdapter(passengerAdapter);

        // Customer-service number shown at the end of the notice. The third span below is sized
        // to the length of this number.
        final String contactPhone = PreferenceUtil.getString(this, "contact_phone", "contact_phone", "021-12345678");
        // The span offsets below are counted in this exact text. The first line takes characters
        // 0-3 and "1." takes 4-5, which places the booking-notice words at 20-23 and the battery
        // and dangerous-goods notice words at 25-35. Any edit before or inside the first numbered
        // line shifts both links.
        String nc = "注意：\n"
                + "1.点击提交订单表示已阅读并同意订票须知和锂电池及危险品乘坐须知\n"
                + "2.服务费包含手续费、技术接入费、短信费等费用\n"
                + "3.出票成功后服务费不予退还，如有疑问请咨询客服："+contactPhone;
        SpannableString spannableString = new SpannableString(nc);

        // Opens the booking notice page in MyWebActivityKT, the same page the consent_notice click
        // opens.
        ClickSpan clickSpan1 = new ClickSpan(this, R.color.blue, new SpanClickListener() {
            @Override
            public void onSpanClick() {
                Intent intent=new Intent(PlaneDoubleOrderActivity.this, MyWebActivityKT.class);
                intent.putExtra("url", ApiUrls.baseUrl+"front/pages/order_notice");
                intent.putExtra("bgColor", R.color.white);
                startActivity(intent);
            }
        });
        spannableString.setSpan(clickSpan1,20,24, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Opens the battery and dangerous-goods notice page, the same address the
        // consent_notice_long click uses.
        ClickSpan clickSpan2 = new ClickSpan(this, R.color.blue, new SpanClickListener() {
            @Override
            public void onSpanClick() {
                Intent intent=new Intent(PlaneDoubleOrderActivity.this, MyWebActivityKT.class);
                intent.putExtra("url", "http://h5-notices.example/battery_notice.html ");
                intent.putExtra("bgColor", R.color.white);
                startActivity(intent);
            }
        });
        spannableString.setSpan(clickSpan2,25,36,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Offers a call to contactPhone through DialogUtils.showCallDialog. With the 12-character
        // default value, the span runs from nc.length()-12 to nc.length().
        ClickSpan clickSpan3 = new ClickSpan(this, R.color.blue, new SpanClickListener() {
            @Override
            public void onSpanClick() {
                DialogUtils.showCallDialog(PlaneDoubleOrderActivity.this,"客服电话:"+contactPhone,contactPhone,"拨打客服");
            }
        });
        // This span covers the last contactPhone.length() characters, which is the whole number.
        spannableString.setSpan(clickSpan3,nc.length()-contactPhone.length(),nc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        bewareText.setText(spannableString);
        // LinkMovementMethod is what lets the ClickSpans receive taps, and the transparent
        // highlight color hides the pressed background.
        bewareText.setMovementMethod(LinkMovementMethod.getInstance());
        bewareText.setHighlightColor(Color.TRANSPARENT);
        refreshPrice();
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        // Reports the click to the analytics agent before the switch dispatches on the view id.
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            // The checks run in order: at least one passenger, then a contact, then, for
            // approval-linked orders only, that each selected passenger appears in the approval's
            // passenger list. checkInsuranceAndSubmit runs only after all of them pass.
            case R.id.pay:
                if (selectedPassengers.size() == 0) {
                    ToastUtils.show(this, "请选择乘客");
                } else if (contactPerson == null) {
                    ToastUtils.show(this, "请选择联系人");
                } else if (approveId != -1) {
                    ArrayList<String> liNames = new ArrayList<>();
                    boolean jgFlag;
                    // Collects the passenger names recorded on the approval. If the approval
                    // detail, its service order or its passenger list is missing, liNames stays
                    // empty and every selected passenger fails the match below.
                    if (approvalDetail != null && approvalDetail.service_order != null
                            && approvalDetail.service_order.flight_order_passengers != null) {
                        for (int i = 0; i < approvalDetail.service_order.flight_order_passengers.size(); i++) {
                            liNames.add(approvalDetail.service_order.flight_order_passengers.get(i).name);
                        }
                    }
                    jgFlag = true;
                    // Passport holders, whose card type is "PP" or its Chinese label, are matched
                    // as surname/given_name; all others are matched by name. For example, surname
                    // DOE and given name JANE have to appear as "DOE/JANE". A single miss clears
                    // jgFlag and blocks the order with a long toast.
                    for (int i = 0; i < selectedPassengers.size(); i++) {
                        if ("PP".equals(selectedPassengers.get(i).getDefaultCertificate().flight_id_type)
                                || "护照".equals(selectedPassengers.get(i).getDefaultCertificate().flight_id_type)) {
                            if (!liNames.contains(selectedPassengers.get(i).surname + "/" + selectedPassengers.get(i).given_name)) {
                                jgFlag = false;
                            }
                        } else {
                            if (!liNames.contains(selectedPassengers.get(i).name)) {
                                jgFlag = false;
                            }
                        }
                    }
                    if (jgFlag) {
                        checkInsuranceAndSubmit();
                    } else {
                        ToastUtils.show(this, "所选乘机人和审批内容不符", Toast.LENGTH_LONG);
                    }
                } else {
                    checkInsuranceAndSubmit();
                }
                break;

            case R.id.add_passenger:
                openAddPassenger();
                break;
            // Request code 200 routes the chosen contact back to onActivityResult, and the current
            // contactPerson is passed to the picker.
            case R.id.add_contacts:
                ContactPicker.pickContact(this, 4, contactPerson, 200);
                break;
            // Opens the remark editor with the current remark state so it reopens filled. Its
            // result comes back under request code 400.
            case R.id.edit:
                Intent i3 = new Intent(this, RemarkActivity.class);
                i3.putExtra("title", "国内机票备注");
                i3.putExtra("type", 2);
                i3.putExtra("remark_use", remarkUse);
                i3.putExtra("remark_attri", projectCenter);
                i3.putExtra("remark_memo", remarkMemo);
                startActivityForResult(i3, 400);
                break;
            case R.id.back: {
                // This condition parses as (passengers picked) || (contactPerson set), so the
                // leave confirmation appears whenever a contact exists, including the default one
                // from initContent. The first listener only closes the dialog; the second closes
                // it and finishes the activity.
                if (selectedPassengers != null && selectedPassengers.size() > 0 || contactPerson != null) {
                    DialogUtils.showConfirmDialog(this, "您的订单尚未填写完成,是否离开当前页面", "取消", "离开", new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            dialog.dismiss();
                        }
                    }, (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    });
                } else {
                    finish();
                }
                break;
            }
            case R.id.help:
            case R.id.refund_rule:
            case R.id.luggage_rule:
                // All three ids open the same rule screen with both legs' baggage and refund
                // rules. A baggage rule whose request has not returned yet is passed as null.
                Intent ruleIntent = new Intent(this, ShowRuleActivity.class);
                ruleIntent.putExtra("baggage_rule", goBaggageRule);
                ruleIntent.putExtra("back_baggage_rule", backBaggageRule);
                ruleIntent.putExtra("refund_rule", goPolicy.tgq_show_data);
                ruleIntent.putExtra("back_refund_rule", backPolicy.tgq_show_data);
                ruleIntent.putExtra("isSingle", false);
                startActivity(ruleIntent);
                break;
            // Toggles consent and swaps the checkbox icon to match. checkInsuranceAndSubmit reads
            // consentChecked.
            case R.id.consent_image:
            case R.id.consent_text:
                consentChecked = !consentChecked;
                if (consentChecked) {
                    consentImage.setImageResource(R.mipmap.icon_select_select);
                } else {
                    consentImage.setImageResource(R.mipmap.icon_select_normal);
                }
                break;
            case R.id.consent_notice:
                Intent intentNotice=new Intent(this, MyWebActivityKT.class);
                intentNotice.putExtra("url", ApiUrls.baseUrl+"front/pages/order_notice");
                intentNotice.putExtra("bgColor", R.color.white);
                startActivity(intentNotice);
                break;
            case R.id.consent_notice_long:
                Intent intentNotice2=new Intent(this, MyWebActivityKT.class);
                intentNotice2.putExtra("url", "http://h5-notices.example/battery_notice.html ");
                intentNotice2.putExtra("bgColor", R.color.white);
                startActivity(intentNotice2);
                break;
            case R.id.xiamen_airline_text:
                DialogUtils.showCallDialog(this,"95557","95557","呼叫");
                break;
            // These two cases only restyle the pair of buttons. The tapped one gets the blue shape
            // and white text, and the other gets the gray ring and dark gray text.
            case R.id.enterprise_pay:
                enterprisePayText.setBackground(ContextCompat.getDrawable(this,
                        R.drawable.shape_text_blue));
                enterprisePayText.setTextColor(ContextCompat.getColor(this, R.color.white));
                onesSelfPayText.setTextColor(ContextCompat.getColor(this, R.color.text_main_dark_gray));
                onesSelfPayText.setBackground(ContextCompat.getDrawable(this,
                        R.drawable.backgrond_yuanjiao_gray_ring));
                break;
            case R.id.oneself_pay:
                onesSelfPayText.setBackground(ContextCompat.getDrawable(this,
                        R.drawable.shape_text_blue));
                onesSelfPayText.setTextColor(ContextCompat.getColor(this, R.color.white));
                enterprisePayText.setTextColor(ContextCompat.getColor(this, R.color.text_main_dark_gray));
                enterprisePayText.setBackground(ContextCompat.getDrawable(this,
                        R.drawable.backgrond_yuanjiao_gray_ring));
                break;
            case R.id.order_info_arrow: {
                // The dialog is built once and reused, so the base price and the outbound arf+tof
                // given here are fixed from the first tap. The insurance price and passenger count
                // are refreshed on every show. The base price string keeps the part before the
                // decimal point; for example, 1234.5 becomes "1234".
                if (orderInfoDialog == null) {
                    orderInfoDialog = new PlaneOrderInfoDialog(this, false, false, (totalPrice+"").split("\\.")[0]
                            , "", goService.arf + goService.tof);
                }
                // insurancePrice is cast to int here, dropping any fraction.
                orderInfoDialog.setInsurancePrice((int) insurancePrice);
                orderInfoDialog.setAdultCount(selectedPassengers.size());
                orderInfoDialog.show();
                // GrowingIO tracking of the shown dialog
                boolean shown = false;
                // The shown flag stops this chain after the first class check that matches, so the
                // agent is notified at most once per show.
                if (VdsAgent.isRightClass("com/rongyu/enterprisehouse100/flight/inland/dialog/PlaneOrderInfoDialog",
                        "show", "()V", "android/app/Dialog")) {
                    VdsAgent.showDialog(orderInfoDialog);
                    shown = true;
                }
                if (!shown && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/flight/inland/dialog/PlaneOrderInfoDialog",
                        "show", "()V", "android/widget/Toast")) {
                    VdsAgent.showToast((Toast) (Object) orderInfoDialog);
                    shown = true;
                }
                if (!shown && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/flight/inland/dialog/PlaneOrderInfoDialog",
                        "show", "()V", "android/app/TimePickerDialog")) {
                    VdsAgent.showDialog((TimePickerDialog) (Object) orderInfoDialog);
                    shown = true;
                }
                if (!shown && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/flight/inland/dialog/PlaneOrderInfoDialog",
                        "show", "()V", "android/widget/PopupMenu")) {
                    VdsAgent.showPopupMenu((PopupMenu) (Object) orderInfoDialog);
                }
                break;
            }
            case R.id.refund_info: {
                // Shows the rule dialog only when initContent has added a page to
                // refundRuleDialogItems.
                if (refundRuleDialogItems != null && refundRuleDialogItems.size() > 0) {
                    PlaneRuleDialog dialog = new PlaneRuleDialog(this, 0, refundRuleDialogItems);
                    dialog.show();
                    // GrowingIO tracking of the shown dialog
                    boolean shown = false;
                    // Uses the same one-shot tracking chain as the order info dialog above.
                    if (VdsAgent.isRightClass("com/rongyu/enterprisehouse100/flight/inland/dialog/PlaneRuleDialog",
                            "show", "()V", "android/app/Dialog")) {
                        VdsAgent.showDialog(dialog);
                        shown = true;
                    }
                    if (!shown && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/flight/inland/dialog/PlaneRuleDialog",
                            "show", "()V", "android/widget/Toast")) {
                        VdsAgent.showToast((Toast) (Object) dialog);
                        shown = true;
                    }
                    if (!shown && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/flight/inland/dialog/PlaneRuleDialog",
                            "show", "()V", "android/app/TimePickerDialog")) {
                        VdsAgent.showDialog((TimePickerDialog) (Object) dialog);
                        shown = true;
                    }
                    if (!shown && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/flight/inland/dialog/PlaneRuleDialog",
                            "show", "()V", "android/widget/PopupMenu")) {
                        VdsAgent.showPopupMenu((PopupMenu) (Object) dialog);
                    }
                }
                break;
            }
        }
    }


    /**
     * Final gate before submitOrder, and it runs only while consentChecked is true. If insurance
     * loaded (insuranceAvailable is true and the list is non-empty) but nothing is selected, the
     * user's flight_insurance_settings.cancel_setting decides what happens. When it is true, a
     * confirm dialog appears: its first listener submits without insurance and its second only
     * closes. When it is false, a message appears and nothing is submitted. Otherwise the selected
     * products are checked for a delay and combination clash before submitting.
     */
    private void checkInsuranceAndSubmit() {
        if (consentChecked) {
            // A selected product counts here even if none of its child products is selected.
            boolean hasInsurance = false;
            for (int i = 0; i < insuranceList.size(); i++) {
                if (insuranceList.get(i).isSelect) {
                    hasInsurance = true;
                }
            }

            if (!hasInsurance && insuranceAvailable && insuranceList.size() > 0) {
                if (UserInfo.getUserInfo(this).flight_insurance_settings.cancel_setting) {
                    DialogUtils.showConfirmDialog(this, -1, "温馨提示", "您还没有添加行程保险,为了您的安全,建议购买", "放弃保险", "添加保险", new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            dialog.dismiss();
                            submitOrder();
                        }
                    }, (dialog, which) -> dialog.dismiss());
                } else {
                    DialogUtils.showDialog(this, -1, "为了您的安全保障，请务必选择一款保险进行投保。");
                }
            } else {
                // Counts selected products whose short_name contains the delay keyword or the
                // combination keyword. For example, one selected delay product plus one selected
                // combination product give 2 and block the order, while a single product of either
                // kind passes.
                int count = 0;
                for (int i = 0; i < insuranceList.size(); i++) {
                    if (insuranceList.get(i).isSelect) {
                        if (insuranceList.get(i).short_name.contains("延误") || insuranceList.get(i).short_name.contains("组合")) {
                            count++;
                        }
                    }
                }
                if (count >= 2) {
                    DialogUtils.showDialog(this, "航班延误险和组合先无法同时购买");
                } else {
                    submitOrder();
                }
            }
        } else {
            ToastUtils.show(this, "请详细阅读订票须知及危险品乘坐须知");
        }
    }

    /**
     * Opens the multi-passenger picker with the current selection, and request code 100 brings the
     * result back to onActivityResult. The age-rule dialogs there call this again to let the user
     * pick anew.
     */
    private void openAddPassenger() {
        ContactPicker.pickContacts(this, 4, 22, 9, selectedPassengers, 100);
    }

    /**
     * Order contact. initContent fills it from the logged-in user, and a request-200 result
     * replaces it with the first picked contact.
     */
    private CommonContact contactPerson;//联系人

    /**
     * Limits the passport reminder to one dialog per passenger pick. It is reset at the start of
     * each request-100 result.
     */
    private boolean hasShownEscortNotice = false;

    /**
     * Acts only on RESULT_OK and dispatches on request code: 100 for passengers, 200 for the
     * contact, 300 for the insurance list and 400 for remarks. Any other combination is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 && resultCode == RESULT_OK) {
            //处理乘机人列表
            hasShownEscortNotice = false;
            // Each product's insured list is emptied first so that addInsuranceToPassengers below
            // rebuilds it from the new selection without duplicates.
            if (insuranceList != null && insuranceList.size() > 0) {
                for (int i = 0; i < insuranceList.size(); i++) {
                    if (insuranceList.get(i).ps != null && insuranceList.get(i).ps.size() > 0) {
                        insuranceList.get(i).ps.clear();
                    }
                }
            }
            ArrayList<CommonContact> passengers = (ArrayList<CommonContact>) data.getExtras().get("CommonContact");
            // An empty or missing result leaves the previous selection in place rather than
            // clearing it.
            if (passengers != null && passengers.size() > 0) {
                selectedPassengers.clear();
                selectedPassengers.addAll(passengers);
            }
            // Checks each passenger in turn. The first passenger who fails an age rule triggers a
            // dialog whose button reopens the picker; the whole selection is cleared and the loop
            // stops, so no later passenger is marked. The first rule fires when
            // RuleTextUtil.isExpiredAfterYears(birthday, 13) is true. The second applies only when
            // the airline name for goService's flight number contains the carrier name checked
            // here, and fires when isExpiredAfterYears(birthday, 80) is false.
            for (int i = 0; i < selectedPassengers.size(); i++) {
                if (RuleTextUtil.isExpiredAfterYears(selectedPassengers.get(i).birthday, 13)) {
                    DialogUtils.showDialog(this, -1, "提示", "只支持成年人购票", "知道了", new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            openAddPassenger();
                            dialog.dismiss();
                        }
                    });
                    selectedPassengers.clear();
                    break;
                } else if (RuleTextUtil.airlineName(goService.actFlightNum).contains("春秋") && !RuleTextUtil.isExpiredAfterYears(selectedPassengers.get(i).birthday, 80)) {
                    DialogUtils.showDialog(this, -1, "提示", "春秋航空不接受80岁以上老人预订机票", "知道了", new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            openAddPassenger();
                            dialog.dismiss();
                        }
                    });
                    selectedPassengers.clear();
                    break;
                } else {
                    // A passport holder triggers one reminder to carry the chosen document, and
                    // later passport holders in the same pick do not repeat it. Passengers who
                    // pass every rule get isSelect set to true.
                    if (!hasShownEscortNotice && ("PP".equals(selectedPassengers.get(i).getDefaultCertificate().flight_id_type)
                            || "护照".equals(selectedPassengers.get(i).getDefaultCertificate().flight_id_type))) {
                        DialogUtils.showDialog(this, -1, "管家提醒", "办理登机需携带所选证件", "知道了");
                        hasShownEscortNotice = true;
                    }
                    selectedPassengers.get(i).isSelect = true;
                }
            }
            passengerAdapter.notifyDataSetChanged();

            //联系人
            if (contactPerson != null) {
                // Once a contact exists, the contact block is shown and filled with its name and
                // mobile. The request-200 branch repeats the same steps.
                if (contactLayout.getVisibility() == View.GONE) {
                    contactLayout.setVisibility(View.VISIBLE);
                }
                contactNameText.setText(contactPerson.name);
                contactNumberText.setText(contactPerson.mobile);
            }
            // Insured lists are refilled only when the insurance request succeeded.
            // addInsuranceToPassengers then runs refreshPrice, and updatePriceText runs again
            // after this block either way.
            if (insuranceAvailable) {
                if (insuranceList.size() > 0 && insuranceList != null) {
                    addInsuranceToPassengers();
                }
            }
            updatePriceText();
        } else if (requestCode == 200 && resultCode == RESULT_OK) {
            // The contact picker returns a list, and its first entry has to exist or get(0)
            // throws.
            ArrayList<CommonContact> people = (ArrayList<CommonContact>) data.getExtras().get("CommonContact");
            contactPerson = people.get(0);
            if (contactPerson != null) {
                if (contactLayout.getVisibility() == View.GONE) {
                    contactLayout.setVisibility(View.VISIBLE);
                }
                contactNameText.setText(contactPerson.name);
                contactNumberText.setText(contactPerson.mobile);
            }
        } else if (requestCode == 300 && resultCode == RESULT_OK) {
            // setInsuranceList replaces the products and reselects the first two, but it does not
            // recompute insurancePrice.
            setInsuranceList((ArrayList<PlaneInsurance>) data.getExtras().get("planeInsurance"));
        } else if (requestCode == 400 && resultCode == RESULT_OK) {
            remarkUse = data.getStringExtra("remark_use");
            projectCenter = (ProjectCenter) data.getExtras().get("remark_attri");
            remarkMemo = data.getStringExtra("remark_memo");
            // The label joins the remark use, the project name (empty when there is no project)
            // and the memo through BaseBean.getRemark.
            editRemarkText.setText(BaseBean.getRemark(remarkUse,projectCenter == null ? "" : projectCenter.name,remarkMemo));
        }
    }


    /**
     * Computes bookPrice and shows it cast to whole units in orange. With passengers the formula
     * is (totalPrice + both legs' arf and tof + 2 × extraFeePerPerson) × passenger count + 2 ×
     * insurancePrice, where insurancePrice already covers all passengers. For example, a base of
     * 1000, arf 50 and tof 0 on each leg, no extra fee, two passengers and insurancePrice 60 give
     * 1100 × 2 + 120 = 2320.
     */
    private void updatePriceText() {
        if (selectedPassengers.size() > 0) {
            bookPrice = ((totalPrice+goService.arf+goService.tof
                    +backService.arf+backService.tof
                    +extraFeePerPerson*2) * selectedPassengers.size() + insurancePrice*2);
        } else {
            // With no passengers, the fare and fees for one person are shown. After refreshPrice
            // has run with an empty selection, insurancePrice is 0 here.
            bookPrice = (totalPrice+goService.arf+goService.tof
                    +backService.arf+backService.tof
                    +insurancePrice*2+extraFeePerPerson*2);
        }
        // Html.fromHtml renders the font tag, so only the amount is colored.
        StringBuffer sb = new StringBuffer();
        sb.append("支付金额： ").append("<font color='#ff8400'>")
                .append("¥" + (int)bookPrice).append("</font>");
        countPriceText.setText(Html.fromHtml(sb.toString()));
    }

    /**
     * Removes the passenger at postion. When insurance loaded, it first drops entries with the
     * same name from each product's insured list; it then removes the passenger, refreshes the
     * list and recomputes prices. The name is read from selectedPassengers.get(postion) before the
     * removal, so this order of steps matters, and postion has to be a valid index.
     */
    public void isLightColor(int postion) {
        if (insuranceAvailable) {
            for (int i = 0; i < insuranceList.size(); i++) {
                for (int j = 0; j < insuranceList.get(i).ps.size(); j++) {
                    if (selectedPassengers.get(postion).name.equals(insuranceList.get(i).ps.get(j).name)) {
                        // The j-- after remove keeps the loop on the element that shifted into
                        // slot j, so consecutive matches are all removed. For example, matches at
                        // indexes 1 and 2 are both dropped.
                        insuranceList.get(i).ps.remove(j--);
                    }
                }
            }
        }
        selectedPassengers.remove(postion);
        passengerAdapter.notifyDataSetChanged();
        refreshPrice();
    }

    //插入保险的被保乘机人
    private void addInsuranceToPassengers() {
        // Appends a copy of every selected passenger to each product's insured list without
        // clearing it first, so callers have to empty ps beforehand, as onActivityResult does. It
        // then recomputes prices.
        for (int i = 0; i < insuranceList.size(); i++) {
            for (int j = 0; j < selectedPassengers.size(); j++) {
                insuranceList.get(i).ps.add(selectedPassengers.get(j).copyCommonContact());
            }
        }
        refreshPrice();
    }

    //刷新保险价钱
    public void refreshPrice() {
        // Rebuilds insurancePrice from zero. For each selected product it adds the payment_amt of
        // its selected child products when the product has children, and otherwise its own
        // payment_amt; the sum is then multiplied by the passenger count. For example, a selected
        // product with children at 20 (selected) and 40 (not selected), plus a selected plain
        // product at 30, give 50, or 150 with three passengers. payment_amt has to parse as a
        // number or Double.valueOf throws.
        insurancePrice = 0;
        for (int i = 0; i < insuranceList.size(); i++) {

            if (insuranceList.get(i).isSelect) {
                if (insuranceList.get(i).child_product != null && insuranceList.get(i).child_product.size() > 0) {
                    for (int j = 0; j < insuranceList.get(i).child_product.size(); j++) {
                        if (insuranceList.get(i).child_product.get(j).isSelect) {
                            insurancePrice += Double.valueOf(insuranceList.get(i).child_product.get(j).payment_amt);
                        }
                    }
                } else {
                    insurancePrice += Double.valueOf(insuranceList.get(i).payment_amt);
                }
            }
        }
        insurancePrice *= selectedPassengers.size();
        // Without loaded insurance, products or passengers, the label prompts the user to choose
        // insurance; otherwise the label is cleared. The list view is made visible in both cases.
        if (!insuranceAvailable || insuranceList.size() == 0 || selectedPassengers.size() == 0) {
            insuranceListView.setVisibility(View.VISIBLE);
            insuranceNameText.setText("请选择保险");
        } else {
            insuranceNameText.setText("");
            insuranceListView.setVisibility(View.VISIBLE);
        }
        // updatePriceText uses the new insurancePrice, and the adapter refresh shows any selection
        // changes.
        updatePriceText();
        insuranceAdapter.notifyDataSetChanged();

    }

    /**
     * 提交订单
     */
    private void submitOrder() {
        // A null body means onSureClicked hit an exception, for example a missing policy, flight
        // detail or contact, so nothing is sent.
        final String orderBody = onSureClicked();
        if (orderBody == null) {
            ToastUtils.show(this, "订单信息不完整");
            return;
        }
        // Disabled while the request runs so a second tap cannot post the same order again. The
        // error path enables it again, and so does every successful reply.
        payButton.setEnabled(false);
        // Posts the JSON body to the flight order URL, tagged with submitOrderTag. The
        // DialogCallback is built with this activity and an empty message.
        PostRequest request = RequestFactory.post(ApiUrls.flightOrderUrl).tag(submitOrderTag);
        request.upJson(orderBody).execute(new DialogCallback<ResultResponse<List<PlaneInfoBean>>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<PlaneInfoBean>>> response) {
                orderResultList = response.body().data;
                payButton.setEnabled(true);
                // Only a reply with exactly two orders moves on, passing index 0 as goData and
                // index 1 as backData along with bookPrice, both dates and both cities. Any other
                // count leaves the user on this form with pay enabled.
                if (orderResultList != null && orderResultList.size() == 2) {
                    Intent intent = new Intent(PlaneDoubleOrderActivity.this, PlaneNewDoubleInfoActivity.class);
                    intent.putExtra("CalendarDate", goDate);
                    intent.putExtra("endCalendarDate", backDate);
                    intent.putExtra("bkPrice", bookPrice);
                    intent.putExtra("from", goCity);
                    intent.putExtra("togo", backCity);
                    intent.putExtra("goData", (Serializable) orderResultList.get(0));
                    intent.putExtra("backData", (Serializable) orderResultList.get(1));
                    startActivity(intent);
                    payButton.setEnabled(true);

                    // Closes the approval detail, round-trip detail and service screens held by
                    // ActivityStack, then this one, so going back from the info screen does not
                    // land in these booking screens.
                    ActivityStack activityStack = ActivityStack.getInstance();
                    activityStack.finishActivity(ApprovalDetailActivity.class);
                    activityStack.finishActivity(PlaneDoubleDetailActivity.class);
                    activityStack.finishActivity(PlaneServiceActivity.class);
                    finish();
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<List<PlaneInfoBean>>> response) {
                ToastUtils.show(PlaneDoubleOrderActivity.this, response.getException().getMessage());
                payButton.setEnabled(true);
            }
        });

    }

    //查询保险
    private void loadInsurance() {
        // Requests insurance products for both carriers by appending the query to
        // flightInsuranceUrl. The query carries dept_com, back_com, dept_time (the outbound date
        // and departure time joined by "-") and category=2. For example, carriers AA and BB give
        // "dept_com=AA&back_com=BB&dept_time=<date>-<time>&category=2".
        final String insuranceUrl = ApiUrls.flightInsuranceUrl;
        final String dept_com = goService.carrier;
        final String back_com = backService.carrier;
        String air_comp_code = "dept_com=" + dept_com + "&back_com=" + back_com + "&dept_time=" + goDate.yyyy_MM_dd + "-" + goService.dptTime + "&category=2";
        GetRequest request = RequestFactory.get(insuranceUrl + air_comp_code).tag(insuranceTag);
        request.execute(new DialogCallback<ResultResponse<List<PlaneInsurance>>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<PlaneInsurance>>> response) {
                // Success marks insurance as available even when the list is empty, in which case
                // setInsuranceList shows the no-insurance text. A failure leaves
                // insuranceAvailable false, which turns off the insurance checks at pay.
                insuranceAvailable = true;
                List<PlaneInsurance> data = response.body().data;
                setInsuranceList(data);
            }

            @Override
            public void onError(HttpResponse<ResultResponse<List<PlaneInsurance>>> response) {
                ToastUtils.show(PlaneDoubleOrderActivity.this, response.getException().getMessage());
            }

        });
    }

    /**
     * 设置保险
     */
    private void setInsuranceList(List<PlaneInsurance> data) {
        // Replaces the product list in place, since the adapter holds the same object. It
        // preselects the first product and, when there are at least two, the second, each together
        // with its first child product if it has children. A null or empty list disables the
        // insurance selector and shows the no-insurance text.
        insuranceList.clear();
        if (data != null && data.size() > 0) {
            insuranceList.addAll(data);
            insuranceList.get(0).isSelect = true;
            if(insuranceList.get(0).child_product != null && insuranceList.get(0).child_product.size() >0){
                insuranceList.get(0).child_product.get(0).isSelect = true;
            }
            if (data.size() > 1) {
                insuranceList.get(1).isSelect = true;
                if(insuranceList.get(1).child_product != null && insuranceList.get(1).child_product.size() >0){
                    insuranceList.get(1).child_product.get(0).isSelect = true;
                }
            }

            insuranceNameText.setText("");
        } else {
            selectInsuranceView.setEnabled(false);
            insuranceNameText.setText("暂无相关保险");
        }
        insuranceAdapter.notifyDataSetChanged();
    }

    //请求行李额
    public void loadBaggageRule(String carrier, String cabin, String dept_code, String arr_code, String sale_date, final boolean isGo) {
        // Fetches the baggage rule for one leg, and isGo picks which field the reply fills. The
        // query joins airline_code, cabin, dept_code, arr_code and sale_date onto baggageUrl.
        final String baggageRuleUrl = ApiUrls.baggageUrl;
        final String url = baggageRuleUrl + "airline_code=" + carrier + "&cabin=" + cabin + "&dept_code=" + dept_code
                + "&arr_code=" + arr_code + "&sale_date=" + sale_date;
        final GetRequest request = RequestFactory.get(url).tag(baggageRuleTag);
        request.execute(new DialogCallback<ResultResponse<PlaneBaggageBean>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<PlaneBaggageBean>> response) {
                PlaneBaggageBean data = response.body().data;
                // Only the first special rule is kept, and a reply without rules leaves the field
                // unchanged.
                if (data != null && data.specialRules != null && data.specialRules.size() > 0) {
                    if(isGo){
                        goBaggageRule = data.specialRules.get(0);
                    }else {
                        backBaggageRule = data.specialRules.get(0);
                    }
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<PlaneBaggageBean>> response) {
                // On failure the error message is stored as the rule text, so the rule screen
                // shows that message in place of a rule.
                if(isGo){
                    goBaggageRule  = response.getException().getMessage();
                }else {
                    backBaggageRule  = response.getException().getMessage();
                }

            }
        });
    }

    /**
     * Builds the order body for both legs: passengers, insurance, each leg's flight and
     * refund/change rules, contact, approval ids and remarks. Any exception is printed and
     * null is returned. With Android's
     * org.json, a put with a null value leaves the key out.
     */
    public String onSureClicked() {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject1;
        JSONObject jsonContac = new JSONObject();
        JSONArray insuranceArray = new JSONArray();
        JSONObject insuranceObject = null;
        JSONObject deptOrderObject = new JSONObject();
        JSONObject returnOrderObject = new JSONObject();
        JSONObject goFlightObject = new JSONObject();
        JSONObject backFlightObject = new JSONObject();
        JSONObject refundAndChangeObject1 = null;
        JSONObject refundAndChangeObject2 = null;
        try {
            //乘机人
            for (int i = 0; i < selectedPassengers.size(); i++) {
                // Passport holders are sent as "surname given_name" joined by a space, while the
                // approval check at pay joins them with "/". Every passenger is sent with ageType
                // "0", and the card type and number come from the default certificate.
                jsonObject1 = new JSONObject();
                if("PP".equals(selectedPassengers.get(i).getDefaultCertificate().flight_id_type) || "护照".equals(selectedPassengers.get(i).getDefaultCertificate().flight_id_type)){
                    jsonObject1.put("name", selectedPassengers.get(i).surname+" "+selectedPassengers.get(i).given_name);
                }else {
                    jsonObject1.put("name", selectedPassengers.get(i).name);
                }
                jsonObject1.put("ageType", "0");
                jsonObject1.put("cardType", selectedPassengers.get(i).getDefaultCertificate().flight_id_type);
                jsonObject1.put("cardNo", selectedPassengers.get(i).getDefaultCertificate().no);
                jsonObject1.put("sex", selectedPassengers.get(i).flight_sex);
                jsonObject1.put("birthday", selectedPassengers.get(i).birthday);
                jsonObject1.put("mobile", selectedPassengers.get(i).mobile);
                jsonArray.put(jsonObject1);
            }

            // Builds one insurance object per selected product. Every selected passenger is listed
            // as insured, using the certificate's international card type and the plain sex field
            // instead of the fields sent under passengers.
            for (int i = 0; i < insuranceList.size(); i++) {
                if (insuranceList.get(i).isSelect) {
                    insuranceObject = new JSONObject();
                    JSONArray pa = new JSONArray();
                    JSONObject ia = null;
                    for (int j = 0; j < selectedPassengers.size(); j++) {
                        final Certificate crt = selectedPassengers.get(j).getDefaultCertificate();
                        ia = new JSONObject();
                        ia.put("name", selectedPassengers.get(j).name);
                        ia.put("cardType", crt.international_flight_id_type);
                        ia.put("cardNo", crt.no);
                        ia.put("sex", selectedPassengers.get(j).sex);
                        ia.put("birthday", selectedPassengers.get(j).birthday);
                        ia.put("phone", selectedPassengers.get(j).mobile);
                        pa.put(ia);
                    }
                    if (insuranceList.get(i).child_product != null && insuranceList.get(i).child_product.size() > 0) {
                        // When several child products are selected, each one overwrites
                        // child_product_code and price, so the last selected child is sent. For
                        // example, children at 20 and 40 that are both selected send 40 with the
                        // second child's code.
                        for (int k = 0; k < insuranceList.get(i).child_product.size(); k++) {
                            if (insuranceList.get(i).child_product.get(k).isSelect) {
                                insuranceObject.put("child_product_code", insuranceList.get(i).child_product.get(k).product_code);
                                insuranceObject.put("price", Double.parseDouble(insuranceList.get(i).child_product.get(k).payment_amt));
                            }
                        }
                    } else {
                        insuranceObject.put("price", Double.parseDouble(insuranceList.get(i).payment_amt));
                    }
                    insuranceObject.put("passengers", pa);
                    insuranceObject.put("product_code", insuranceList.get(i).product_code);
                    insuranceArray.put(insuranceObject);
                }
            }


            // Each leg's refund and change charge tiers are copied as Text and Price, with time
            // and judge added only when StringUtils.isNotEmpty holds. When the data is missing,
            // the array stays empty.
            final JSONArray goTgqRefundArray = new JSONArray();
            JSONObject goTgqRefundPrice = null;
            if(goPolicy.tgq_show_data != null && goPolicy.tgq_show_data.refundPointCharges != null
                    && goPolicy.tgq_show_data.refundPointCharges.size() > 0){
                for (int i = 0; i < goPolicy.tgq_show_data.refundPointCharges.size(); i++) {
                    goTgqRefundPrice = new JSONObject();
                    goTgqRefundPrice.put("Text",goPolicy.tgq_show_data.refundPointCharges.get(i).Text);
                    goTgqRefundPrice.put("Price",goPolicy.tgq_show_data.refundPointCharges.get(i).Price);
                    if(StringUtils.isNotEmpty(goPolicy.tgq_show_data.refundPointCharges.get(i).time)){
                        goTgqRefundPrice.put("time",goPolicy.tgq_show_data.refundPointCharges.get(i).time);
                    }
                    if(StringUtils.isNotEmpty(goPolicy.tgq_show_data.refundPointCharges.get(i).judge)){
                        goTgqRefundPrice.put("judge",goPolicy.tgq_show_data.refundPointCharges.get(i).judge);
                    }
                    goTgqRefundArray.put(goTgqRefundPrice);
                }
            }

            final JSONArray goTgqChangeArray = new JSONArray();
            JSONObject goTgqChangePrice = null;
            if(goPolicy.tgq_show_data != null && goPolicy.tgq_show_data.changePointCharges != null
                    && goPolicy.tgq_show_data.changePointCharges.size()>0){
                for (int i = 0; i < goPolicy.tgq_show_data.changePointCharges.size(); i++) {
                    goTgqChangePrice = new JSONObject();
                    goTgqChangePrice.put("Text",goPolicy.tgq_show_data.changePointCharges.get(i).Text);
                    goTgqChangePrice.put("Price",goPolicy.tgq_show_data.changePointCharges.get(i).Price);
                    if(StringUtils.isNotEmpty(goPolicy.tgq_show_data.changePointCharges.get(i).time)){
                        goTgqChangePrice.put("time",goPolicy.tgq_show_data.changePointCharges.get(i).time);
                    }
                    if(StringUtils.isNotEmpty(goPolicy.tgq_show_data.changePointCharges.get(i).judge)){
                        goTgqChangePrice.put("judge",goPolicy.tgq_show_data.changePointCharges.get(i).judge);
                    }
                    goTgqChangeArray.put(goTgqChangePrice);
                }
            }
            // tgq_show_data is dereferenced here without a check, so a null value throws, the
            // exception is caught below, and the whole body becomes null.
            refundAndChangeObject1 = new JSONObject();
            refundAndChangeObject1.put("refundPointCharges",goTgqRefundArray);
            refundAndChangeObject1.put("changePointCharges",goTgqChangeArray);
            refundAndChangeObject1.put("tgqText",goPolicy.tgq_show_data.tgqText);
            refundAndChangeObject1.put("signText",goPolicy.tgq_show_data.signText);
            refundAndChangeObject1.put("canCharge",goPolicy.tgq_show_data.canCharge);
            refundAndChangeObject1.put("canRefund",goPolicy.tgq_show_data.canRefund);
            refundAndChangeObject1.put("allowChange",goPolicy.tgq_show_data.allowChange);

            final JSONArray backTgqRefundArray = new JSONArray();
            JSONObject backTgqRefundPrice = null;
            if(backPolicy.tgq_show_data != null && backPolicy.tgq_show_data.refundPointCharges != null
                    && backPolicy.tgq_show_data.refundPointCharges.size() > 0){
                for (int i = 0; i < backPolicy.tgq_show_data.refundPointCharges.size(); i++) {
                    backTgqRefundPrice = new JSONObject();
                    backTgqRefundPrice.put("Text",backPolicy.tgq_show_data.refundPointCharges.get(i).Text);
                    backTgqRefundPrice.put("Price",backPolicy.tgq_show_data.refundPointCharges.get(i).Price);
                    if(StringUtils.isNotEmpty(backPolicy.tgq_show_data.refundPointCharges.get(i).time)){
                        backTgqRefundPrice.put("time",backPolicy.tgq_show_data.refundPointCharges.get(i).time);
                    }
                    if(StringUtils.isNotEmpty(backPolicy.tgq_show_data.refundPointCharges.get(i).judge)){
                        backTgqRefundPrice.put("judge",backPolicy.tgq_show_data.refundPointCharges.get(i).judge);
                    }
                    backTgqRefundArray.put(backTgqRefundPrice);
                }
            }

            final JSONArray backTgqChangeArray = new JSONArray();
            JSONObject backTgqChangePrice = null;
            if(backPolicy.tgq_show_data != null && backPolicy.tgq_show_data.changePointCharges != null
                    && backPolicy.tgq_show_data.changePointCharges.size()>0){
                for (int i = 0; i < backPolicy.tgq_show_data.changePointCharges.size(); i++) {
                    backTgqChangePrice = new JSONObject();
                    backTgqChangePrice.put("Text",backPolicy.tgq_show_data.changePointCharges.get(i).Text);
                    backTgqChangePrice.put("Price",backPolicy.tgq_show_data.changePointCharges.get(i).Price);
                    if(StringUtils.isNotEmpty(backPolicy.tgq_show_data.changePointCharges.get(i).time)){
                        backTgqChangePrice.put("time",backPolicy.tgq_show_data.changePointCharges.get(i).time);
                    }
                    if(StringUtils.isNotEmpty(backPolicy.tgq_show_data.changePointCharges.get(i).judge)){
                        backTgqChangePrice.put("judge",backPolicy.tgq_show_data.changePointCharges.get(i).judge);
                    }
                    backTgqChangeArray.put(backTgqChangePrice);
                }
            }
            refundAndChangeObject2 = new JSONObject();
            refundAndChangeObject2.put("refundPointCharges",backTgqRefundArray);
            refundAndChangeObject2.put("changePointCharges",backTgqChangeArray);
            refundAndChangeObject2.put("tgqText",backPolicy.tgq_show_data.tgqText);
            refundAndChangeObject2.put("signText",backPolicy.tgq_show_data.signText);
            refundAndChangeObject2.put("canCharge",backPolicy.tgq_show_data.canCharge);
            refundAndChangeObject2.put("canRefund",backPolicy.tgq_show_data.canRefund);
            refundAndChangeObject2.put("allowChange",backPolicy.tgq_show_data.allowChange);

            //去程
            goFlightObject.put("flight_num",goDetail.flight_no);

            // Outbound flight fields come from several sources: goDetail for most values,
            // goService for the operating flight number, reserveDetail.departure_vendor for cabin,
            // cabin info, ticket origin and discount, and goPolicy for the optional strings. Those
            // optional strings are sent as "" whenever StringUtils.isEmpty reports them empty.
            goFlightObject.put("flight_real_num",goService.actFlightNum);
            goFlightObject.put("stop_info",goDetail.stop_num);
            goFlightObject.put("stop_city",goDetail.stop_city_name);
            goFlightObject.put("stop_airport",goDetail.stop_airport);
            goFlightObject.put("dept_airport_code",goDetail.dep_code);
            goFlightObject.put("arr_airport_code",goDetail.arrive_code);
            goFlightObject.put("dept_city",goDetail.dept_city);
            goFlightObject.put("arr_city",goDetail.arr_city);
            goFlightObject.put("dept_date",goDetail.dept_date);
            goFlightObject.put("arr_date",goDetail.arrive_date);
            goFlightObject.put("dept_time",goDetail.start_time);
            goFlightObject.put("arr_time",goDetail.end_time);
            goFlightObject.put("cabin",reserveDetail.departure_vendor.cabin);
            goFlightObject.put("update_pnr",goPolicy.update_pnr);
            goFlightObject.put("cabin_info",reserveDetail.departure_vendor.cabin_info);
            goFlightObject.put("dept_airport",goDetail.dept_airport);
            goFlightObject.put("arr_airport",goDetail.arrive_airport);
            goFlightObject.put("dept_terminal",goDetail.dept_terminal);
            goFlightObject.put("arr_terminal",goDetail.arrive_terminal);
            goFlightObject.put("arf",goDetail.arf);
            goFlightObject.put("carrier",goDetail.carrier);
            goFlightObject.put("carrier_name",goDetail.airline_name);
            goFlightObject.put("real_carrier_name",StringUtils.isEmpty(goPolicy.act_carrier_name)?"":goPolicy.act_carrier_name);
            goFlightObject.put("real_carrier",StringUtils.isEmpty(goPolicy.act_carrier)?"":goPolicy.act_carrier);
            goFlightObject.put("flight_times",goDetail.travel_time);
            goFlightObject.put("plane_code",goDetail.flight_type);
            goFlightObject.put("ticket_time",StringUtils.isEmpty(goPolicy.ticket_time)?"":goPolicy.ticket_time);
            goFlightObject.put("ticket_origin",reserveDetail.departure_vendor.ticket_origin);
            goFlightObject.put("child_cabin",StringUtils.isEmpty(goPolicy.child_cabin)?"":goPolicy.child_cabin);
            goFlightObject.put("discount",reserveDetail.departure_vendor.discount);
            goFlightObject.put("tgq_rules",refundAndChangeObject1);
            goFlightObject.put("has_meal",goDetail.has_meal);
            goFlightObject.put("correct",goDetail.correct);

            // The outbound order wraps goFlightObject with goPolicy's price fields and booking
            // tags.
            deptOrderObject.put("tag",StringUtils.isEmpty(goPolicy.product_tag)?"":goPolicy.product_tag);
            deptOrderObject.put("print_price",goPolicy.print_price);
            deptOrderObject.put("y_price",StringUtils.isEmpty(goPolicy.y_price)?"":goPolicy.y_price);
            deptOrderObject.put("client_site",StringUtils.isEmpty(goPolicy.client_site)?"":goPolicy.client_site);
            deptOrderObject.put("qt",StringUtils.isEmpty(goPolicy.qt)?"":goPolicy.qt);
            deptOrderObject.put("booking_tag",StringUtils.isEmpty(goPolicy.booking_tag)?"":goPolicy.booking_tag);
            deptOrderObject.put("flight_info",goFlightObject);

            //返程
            backFlightObject.put("flight_num",backDetail.flight_no);
            // The return leg mirrors the outbound one, using backDetail, backService,
            // reserveDetail.return_vendor and backPolicy.
            backFlightObject.put("flight_real_num",backService.actFlightNum);
            backFlightObject.put("stop_info",backDetail.stop_num);
            backFlightObject.put("stop_city",backDetail.stop_city_name);
            backFlightObject.put("stop_airport",backDetail.stop_airport);
            backFlightObject.put("dept_airport_code",backDetail.dep_code);
            backFlightObject.put("arr_airport_code",backDetail.arrive_code);
            backFlightObject.put("dept_city",backDetail.dept_city);
            backFlightObject.put("arr_city",backDetail.arr_city);
            backFlightObject.put("dept_date",backDetail.dept_date);
            backFlightObject.put("arr_date",backDetail.arrive_date);
            backFlightObject.put("dept_time",backDetail.start_time);
            backFlightObject.put("arr_time",backDetail.end_time);
            backFlightObject.put("cabin",reserveDetail.return_vendor.cabin);
            backFlightObject.put("update_pnr",backPolicy.update_pnr);
            backFlightObject.put("cabin_info",reserveDetail.return_vendor.cabin_info);
            backFlightObject.put("dept_airport",backDetail.dept_airport);
            backFlightObject.put("arr_airport",backDetail.arrive_airport);
            backFlightObject.put("dept_terminal",backDetail.dept_terminal);
            backFlightObject.put("arr_terminal",backDetail.arrive_terminal);
            backFlightObject.put("arf",backDetail.arf);
            backFlightObject.put("carrier",backDetail.carrier);
            backFlightObject.put("carrier_name",backDetail.airline_name);
            backFlightObject.put("real_carrier_name",StringUtils.isEmpty(backPolicy.act_carrier_name)?"":backPolicy.act_carrier_name);
            backFlightObject.put("real_carrier",StringUtils.isEmpty(backPolicy.act_carrier)?"":backPolicy.act_carrier);
            backFlightObject.put("flight_times",backDetail.travel_time);
            backFlightObject.put("plane_code",backDetail.flight_type);
            backFlightObject.put("ticket_time",StringUtils.isEmpty(backPolicy.ticket_time)?"":backPolicy.ticket_time);
            backFlightObject.put("ticket_origin",reserveDetail.return_vendor.ticket_origin);
            backFlightObject.put("child_cabin",StringUtils.isEmpty(backPolicy.child_cabin)?"":backPolicy.child_cabin);
            backFlightObject.put("discount",reserveDetail.return_vendor.discount);
            backFlightObject.put("tgq_rules",refundAndChangeObject2);
            backFlightObject.put("has_meal",backDetail.has_meal);
            backFlightObject.put("correct",backDetail.correct);

            returnOrderObject.put("tag",StringUtils.isEmpty(backPolicy.product_tag)?"":backPolicy.product_tag);
            returnOrderObject.put("print_price",backPolicy.print_price);
            returnOrderObject.put("y_price",StringUtils.isEmpty(backPolicy.y_price)?"":backPolicy.y_price);
            returnOrderObject.put("client_site",StringUtils.isEmpty(backPolicy.client_site)?"":backPolicy.client_site);
            returnOrderObject.put("qt",StringUtils.isEmpty(backPolicy.qt)?"":backPolicy.qt);
            returnOrderObject.put("booking_tag",StringUtils.isEmpty(backPolicy.booking_tag)?"":backPolicy.booking_tag);
            returnOrderObject.put("flight_info",backFlightObject);

            //联系人
            jsonContac.put("contact", contactPerson.name);
            // A null contactPerson throws on the line above and makes the body null.
            jsonContac.put("contactMob", contactPerson.mobile);

            // Approval ids are added only for approval-linked orders, and approve_id is sent as a
            // string.
            if (approveId != -1) {
                jsonObject.put("approve_id", "" + approveId);
                jsonObject.put("approve_item_id", approveItemId);
            }
            jsonObject.put("category", "2");
            jsonObject.put("dept_order",deptOrderObject);
            jsonObject.put("return_order",returnOrderObject);
            jsonObject.put("contact_person", jsonContac);
            jsonObject.put("insurance", insuranceArray);
            jsonObject.put("passengers", jsonArray);
            // The remark fields default to empty strings, and project_id is the project id as
            // text, or "" when no project is chosen.
            jsonObject.put("memo_category", remarkUse);
            jsonObject.put("project_id", "" + (projectCenter == null ? "" : projectCenter.id));
            jsonObject.put("memo", remarkMemo);
        } catch (Exception e) {
            // Any exception, including a NumberFormatException from a price string, is printed and
            // turns into a null result, which submitOrder reports as incomplete order information.
            e.printStackTrace();
            return null;
        }

        return jsonObject.toString();
    }

    /**
     * Opens the product's detail page in MyWebActivityKT with a title bar and zoom enabled at 130,
     * building the URL from ip.id.
     */
    public void openInsuranceDetail(PlaneInsurance ip) {
        Intent intent = new Intent(activityContext, MyWebActivityKT.class);
        intent.putExtra("hasTitle", true);
        intent.putExtra("canZoom", true);
        intent.putExtra("zoom", 130);
        intent.putExtra("title", "保险详情");
        intent.putExtra("url", ApiUrls.baseUrl + "front/insurances/yis/" + ip.id);
        startActivity(intent);
    }

}
