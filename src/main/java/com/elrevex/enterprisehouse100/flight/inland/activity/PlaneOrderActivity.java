/*
 * Runs the domestic flight booking form. It reads the chosen flight, fare bean and search context
 * from the launching Intent and shows the flight card and notices. Passengers, contact, insurance
 * and remarks are picked on other screens whose results come back through onActivityResult, and
 * recalculateTotal followed by recalculatePayTotal keeps the payable amount in step after each
 * change. Two requests start on creation: one fills the baggage rule, the other loads insurance
 * products with a preselection. Submitting checks child ratios, approval names, consent and
 * insurance choices; onResetClicked then turns the shared fields into the JSON order body, and a
 * successful order opens the order screen and closes the earlier booking screens.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.activity.MyWebActivityKT;
import com.elrevex.enterprisehouse100.app.ActivityStack;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.approval.activity.ApprovalDetailActivity;
import com.elrevex.enterprisehouse100.bean.user.UserInfo;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.flight.inland.adapter.CommonContactAdapter2;
import com.elrevex.enterprisehouse100.flight.inland.adapter.PlaneInsuranceAdapter;
import com.elrevex.enterprisehouse100.flight.inland.bean.BkBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneBaggageBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneDetail;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneDetailVendorBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInsurance;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneServiceBean;
import com.elrevex.enterprisehouse100.flight.inland.dialog.PlaneOrderInfoDialog;
import com.elrevex.enterprisehouse100.flight.inland.dialog.PlanePoliceDialog;
import com.elrevex.enterprisehouse100.http.BaseBean;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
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
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All booking state lives in fields shared by the click handler, the result handler and the
 * request callbacks. The condition isChild && bkBean.support_child switches every price, label and
 * validation step into the adult-plus-child mode.
 */
public class PlaneOrderActivity extends BaseActivity implements View.OnClickListener {
    private CalendarDate calendarDate;
    private City fromCity;
    private City toCity;
    private PlaneDetail planeDetail;
    private PlaneDetailVendorBean vendorDetail;
    private CommonContact contact;
    private BkBean bkBean;
    /**
     * -1 means the screen was opened without an approval. Any other value makes submission check
     * passengers against approvalDetail and adds the approval ids to the order body.
     */
    private int approveId;
    //管家审批
    private String approveItemId;
    private PlaneInfoBean approvalDetail;
    /**
     * A requested child booking, which only takes effect when bkBean.support_child is also true;
     * every place that cares tests both together.
     */
    private boolean isChild;

    /**
     * The list instance is shared with passengerAdapter, so it is cleared and refilled in place
     * rather than replaced, and every change must be followed by notifyDataSetChanged.
     */
    private ArrayList<CommonContact> passengers = new ArrayList<>();
    private ArrayList<Object> objectList = new ArrayList<>();
    /**
     * Products shown by insuranceAdapter, kept in place for the same reason; each product's ps
     * list holds copies of the passengers it covers.
     */
    private ArrayList<PlaneInsurance> insurances = new ArrayList<>();
    /**
     * Built on first use and reused, so it keeps the prices it was created with; passenger counts
     * and the insurance price are reapplied before each show.
     */
    private PlaneOrderInfoDialog orderInfoDialog;
    private PlanePoliceDialog policyDialog;

    private View addContactRow;
    private View contactRow;
    private TextView contactNameText;
    private TextView contactPhoneText;

    private View addPassengerRow;
    private MyListView passengerListView;

    private TextView payText;
    private TextView submitButton;
    private ImageView consentImage;
    private TextView consentNotice;
    private TextView bewareText;
    private TextView consentText;
    private TextView consentNoticeLong;
    private TextView enterprisePayView;
    private TextView oneselfPayView;
    private TextView xiamenAirlineText;
    private PlaneServiceBean serviceBean;

    private View insuranceRow;
    private TextView insuranceText;
    /**
     * Becomes true only when the insurance request succeeds. Until then, picking or removing
     * passengers leaves the insurance passenger lists alone.
     */
    private boolean insuranceLoaded;
    private MyListView insuranceListView;
    private PlaneInsuranceAdapter insuranceAdapter;

    /**
     * Insurance cost for all passengers together, rebuilt from scratch by recalculateTotal on each
     * call.
     */
    private double insuranceFee = 0.0;
    /**
     * The total due as text, made by concatenating a double with an empty string, so a total of
     * 1160 reads 1160.0.
     */
    private String payAmount;
    /**
     * Stays empty until the baggage request answers, and while it is empty the rule link opens
     * nothing.
     */
    private String baggageRule = "";

    private boolean initialFlag = true;
    private CommonContactAdapter2 passengerAdapter;
    private ToolbarHelper titleBar;
    /**
     * Consent starts granted; turning it off makes checkBeforeSubmit refuse to send the order.
     */
    private boolean agreed = true;
    private String bookingNotice = "注意:厦门航空公司机票进行改签,必须线下联系航空公司客服协助改签,并且以乘机人本人银行卡支付改签费用,电话95557,乘坐共享航班以客票上显示的航空公司为准.";
    private String airlineServicePhone = "95557";
    private TextView showRuleText;
    private TextView only18Text;
    /**
     * These remark fields come back from the remark screen under request code 400, are handed to
     * it again on each open, and are copied into the order body.
     */
    private String remarkUse = "";
    private ProjectCenter remarkProject;
    private String remarkMemo = "";
    private String payType = "Company";
    private TextView remarkText;

    private TextView policyText, ruleText;
    private TextView orderInfoArrow;

    /**
     * Starts at 0.0 and is added to each adult ticket and each child ticket in
     * recalculatePayTotal.
     */
    private double extraFee;

    /**
     * Request tags are built from the simple class name, for example
     * PlaneOrderActivity_flight_get_insurance, so each request from this screen carries its own
     * tag.
     */
    public final String insuranceTag = this.getClass().getSimpleName() + "_flight_get_insurance";

    public final String submitOrderTag = this.getClass().getSimpleName() + "_flight_submit_order";
    public final String baggageRuleTag = this.getClass().getSimpleName() + "_flight_get_baggage_rule";


    /**
     * The order of these steps matters. initData must fill isChild and bkBean before initView
     * reads them, and initView must bind bewareText, payText and the adapters before setData
     * writes into them and runs recalculateTotal. Both requests are asynchronous, so their results
     * can arrive in either order after the screen is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plane_order);
        initData();
        initView();
        getBaggageRule();
        setData();
        getInsuranceData();
    }

    //接收传递过来的数据
    private void initData() {
        // Each extra is read from getExtras() without a check, so the screen must be started with
        // an extras bundle whose keys match the ones read here.
        calendarDate = (CalendarDate) getIntent().getExtras().get("CalendarDate");
        serviceBean = (PlaneServiceBean) getIntent().getExtras().get("mGo");
        fromCity = (City) getIntent().getExtras().get("from");
        toCity = (City) getIntent().getExtras().get("togo");
        planeDetail = (PlaneDetail) getIntent().getExtras().get("PlaneDetail");
        vendorDetail = (PlaneDetailVendorBean) getIntent().getExtras().get("Vendor");
        bkBean = (BkBean) getIntent().getExtras().get("PlaneBkBean");
        // A missing approve_id falls back to -1, the marker for a booking without approval.
        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");
        approvalDetail = (PlaneInfoBean) getIntent().getExtras().get("approvalDetail");
        isChild = getIntent().getBooleanExtra("isChild", false);
        // The contact starts as the logged-in user's name and phone, so a contact exists before
        // the user picks one.
        contact = new CommonContact();
        contact.name = UserInfo.getUserInfo(this).name;
        contact.mobile = UserInfo.getUserInfo(this).cell;
    }

    /**
     * Fills the flight card, the price rows and the notice text once from the Intent data, then
     * computes the first totals. It uses views bound in initView, so it has to run after it.
     */
    private void setData() {
        TextView headText = (TextView) findViewById(R.id.plane_info_card_tv_head);
        RelativeLayout infoLayout = (RelativeLayout) findViewById(R.id.plane_info_card_rl_info);
        TextView startTimeText = (TextView) findViewById(R.id.plane_info_tv_start_time);
        TextView stopText = (TextView) findViewById(R.id.plane_info_tv_stop);
        TextView shareText = (TextView) findViewById(R.id.plane_info_tv_share);
        TextView startStationText = (TextView) findViewById(R.id.plane_info_tv_start_station);
        TextView endTimeText = (TextView) findViewById(R.id.plane_info_tv_end_time);
        TextView endStationText = (TextView) findViewById(R.id.plane_info_tv_end_station);
        TextView costTimeText = (TextView) findViewById(R.id.plane_info_tv_cost_time);
        TextView planeTypeText = (TextView) findViewById(R.id.plane_info_tv_plane_type);
        TextView priceText = (TextView) findViewById(R.id.plane_info_card_tv_price);
        TextView poundageText = (TextView) findViewById(R.id.plane_info_card_tv_poundage);
        policyText = (TextView) findViewById(R.id.plane_info_card_tv_policy);
        ruleText = (TextView) findViewById(R.id.plane_info_card_tv_rule);
        LinearLayout childPriceLayout = (LinearLayout) findViewById(R.id.child_price_layout);
        LinearLayout childPlaneLayout = (LinearLayout) findViewById(R.id.child_plane_layout);
        TextView childTickPriceText = (TextView) findViewById(R.id.child_tick_price);
        TextView childPlaneFeeText = (TextView) findViewById(R.id.child_plane_fee);
        TextView priceLabelText = (TextView) findViewById(R.id.price_tx);
        TextView planeLabelText = (TextView) findViewById(R.id.plane_tx);

        // Child mode shows the child price rows and relabels the base fare as the adult fare. The
        // child fee row is fixed at ¥0 because child totals in recalculatePayTotal add no airport
        // or fuel fee.
        if (isChild && bkBean.support_child) {
            childPriceLayout.setVisibility(View.VISIBLE);
            childPlaneLayout.setVisibility(View.VISIBLE);
            priceLabelText.setText("成人价:");
            planeLabelText.setText("机建+燃油");
            if (StringUtils.isNotEmpty(bkBean.child_price)) {
                // Only the integer part of the child fare is shown, cut at the escaped dot, so
                // 199.9 becomes ¥199 (truncated, not rounded).
                if (bkBean.child_price.contains(".")) {
                    childTickPriceText.setText("¥" + bkBean.child_price.split("\\.")[0]);
                } else {
                    childTickPriceText.setText("¥" + bkBean.child_price);
                }
            }
            childPlaneFeeText.setText("¥0");
        } else {
            priceLabelText.setText("机票价:");
            planeLabelText.setText("机建+燃油:");
            childPriceLayout.setVisibility(View.GONE);
            childPlaneLayout.setVisibility(View.GONE);
        }
        // The header joins the short date, the weekday name and the two city short names, the
        // cities separated by a hyphen.
        headText.setText(calendarDate.MM_dd + " " + DateUtils.getWeekdayName(calendarDate) + " " + fromCity.short_name + "-" + toCity.short_name);

        startTimeText.setText(planeDetail.start_time);
        startStationText.setText(planeDetail.dept_airport + planeDetail.dept_terminal);

        endTimeText.setText(planeDetail.end_time);
        endStationText.setText(planeDetail.arrive_airport + planeDetail.arrive_terminal);

        // A shared flight shows the operating flight number from serviceBean with the airline name
        // RuleTextUtil derives from that number; otherwise it shows the marketing airline and
        // number. The fee part adds the integer arf and tof, so 50 and 30 show ¥80.
        if (serviceBean.isShare) {
            planeTypeText.setText(RuleTextUtil.airlineName(serviceBean.actFlightNum) + serviceBean.actFlightNum
                    + " | 机型" + planeDetail.flight_type + " | 机建+燃油¥" + (planeDetail.arf + planeDetail.tof));
            shareText.setVisibility(View.VISIBLE);
        } else {
            planeTypeText.setText(planeDetail.airline_name + planeDetail.flight_no
                    + " | 机型" + planeDetail.flight_type + " | 机建+燃油¥" + (planeDetail.arf + planeDetail.tof));
            shareText.setVisibility(View.GONE);
        }
        // Without a stop city the line becomes INVISIBLE rather than GONE, so it keeps its space
        // in the card.
        if (bkBean != null && StringUtils.isNotEmpty(planeDetail.stop_city_name)) {
            stopText.setVisibility(View.VISIBLE);
            stopText.setText("经停城市:" + planeDetail.stop_city_name);
        } else {
            stopText.setVisibility(View.INVISIBLE);
        }
        costTimeText.setText(DateUtils.formatMinuteString(DateUtils.getDuration(planeDetail.start_time, planeDetail.end_time)));

        // The last span in txt covers the stored phone number at its end, whatever its length.
        final String contactPhone = PreferenceUtil.getString(this, "contact_phone", "contact_phone", "021-00000000");
        // The two fixed-offset spans below count characters in this literal, including the newline
        // after the heading. Index 20 to 24 is the booking-notice phrase and 25 to 36 the battery
        // and dangerous-goods phrase, so any edit before them must shift those numbers.
        String txt = "注意：\n1.点击提交订单表示已阅读并同意订票须知和锂电池及危险品乘坐须知\n2.服务费包含手续费、技术接入费、短信费等费用\n3.出票成功后服务费不予退还，如有疑问请咨询客服：" + contactPhone;
        SpannableString spannableString = new SpannableString(txt);
        // Opens the booking notice web page on a white background, the same page the
        // consent_notice row opens.
        spannableString.setSpan(new ClickSpan(this, R.color.blue, new SpanClickListener() {
            @Override
            public void onSpanClick() {
                Intent intent = new Intent(PlaneOrderActivity.this, MyWebActivityKT.class);
                intent.putExtra("url", ApiUrls.baseUrl + "front/pages/order_notice");
                intent.putExtra("bgColor", R.color.white);
                startActivity(intent);
            }
        }), 20, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Opens the battery and dangerous-goods notice page, the same target as the
        // consent_notice_long row.
        spannableString.setSpan(new ClickSpan(this, R.color.blue, new SpanClickListener() {
            @Override
            public void onSpanClick() {
                Intent intent = new Intent(PlaneOrderActivity.this, MyWebActivityKT.class);
                intent.putExtra("url", "http://docs.example/battery_notice.html ");
                intent.putExtra("bgColor", R.color.white);
                startActivity(intent);
            }
        }), 25, 36, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 末尾的客服电话可点击拨打
        spannableString.setSpan(new ClickSpan(this, R.color.blue, new SpanClickListener() {
            @Override
            public void onSpanClick() {
                // The call dialog gets the same stored number the span covers, so the highlighted
                // text and the dialed number always match.
                DialogUtils.showCallDialog(PlaneOrderActivity.this,
                        "客服电话:" + contactPhone,
                        contactPhone,
                        "拨打客服");
            }
        }), txt.length() - contactPhone.length(), txt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        bewareText.setText(spannableString);
        // A LinkMovementMethod lets the spans receive taps, and the transparent highlight color
        // hides the tap flash.
        bewareText.setMovementMethod(LinkMovementMethod.getInstance());
        bewareText.setHighlightColor(Color.TRANSPARENT);

        // The adult fare is shown as received; the poundage row shows arf plus tof for a single
        // ticket.
        priceText.setText("¥" + bkBean.ry_price);
        poundageText.setText("¥" + (planeDetail.arf + planeDetail.tof));

        policyText.setOnClickListener(PlaneOrderActivity.this);
        ruleText.setOnClickListener(PlaneOrderActivity.this);

        // This first total shows ¥0.0, because there are no passengers yet and insuranceFee is
        // multiplied by that empty count.
        recalculateTotal();
    }

    /**
     * Turns the fare, fees, passenger counts and the current insuranceFee into payAmount and the
     * pay label, so insuranceFee must already be up to date, as recalculateTotal makes it.
     * Example: ry_price 500 with arf 50 and tof 30 gives 580 per adult, and two adults with
     * insuranceFee 60 give 1220.0.
     */
    private void recalculatePayTotal() {
        // ry_price is parsed with Integer.valueOf, so it must be a whole-number string; a value
        // like 500.5 throws NumberFormatException.
        double singleTotal = Integer.valueOf(bkBean.ry_price) + planeDetail.arf + planeDetail.tof + extraFee;
        if (isChild && bkBean.support_child) {
            int adultCount = 0;
            int childCount = 0;
            for (int i = 0; i < passengers.size(); i++) {
                if (passengers.get(i).isChild) {
                    childCount = childCount + 1;
                } else {
                    adultCount = adultCount + 1;
                }
            }
            // Child tickets cost child_price plus extraFee with no airport or fuel fee. One adult
            // at 580 and one child at 250 with 40 of insurance give 870.0.
            payAmount = (Double.valueOf(bkBean.child_price) + extraFee) * childCount + singleTotal * adultCount + insuranceFee + "";
        } else {
            // Outside child mode every passenger pays the adult single total, whatever their
            // isChild flag says.
            payAmount = singleTotal * passengers.size() + insuranceFee + "";
        }

        // The amount is wrapped in a font tag and rendered through Html.fromHtml, so only the
        // number takes the orange color.
        StringBuffer buffer = new StringBuffer().append("支付金额： ")
                .append("<font color='#ff8400'>").append("¥" + payAmount).append("</font>");
        payText.setText(Html.fromHtml(buffer.toString()));
    }

    //初始化各个控件
    private void initView() {
        // Binds the views, registers this activity as click listener for each tappable row, and
        // builds both adapters over the shared passengers and insurances lists.
        titleBar = new ToolbarHelper(this);
        titleBar.setTitle("预订机票", this);

        addContactRow = findViewById(R.id.plane_order_rl_add_contact);
        contactRow = findViewById(R.id.plane_order_rl_contact);
        contactNameText = (TextView) findViewById(R.id.plane_order_tv_contact_name);
        contactPhoneText = (TextView) findViewById(R.id.plane_order_tv_contact_number);

        addPassengerRow = findViewById(R.id.plane_order_rl_add_take);

        payText = (TextView) findViewById(R.id.plane_order_tv_pay);
        submitButton = (TextView) findViewById(R.id.plane_order_tv_submit);
        passengerListView = (MyListView) findViewById(R.id.plane_order_lv_take);

        insuranceRow = findViewById(R.id.plane_order_rl_insurance);
        insuranceText = (TextView) findViewById(R.id.plane_order_tv_insurance);
        xiamenAirlineText = (TextView) findViewById(R.id.xiamen_airline_text);
        showRuleText = (TextView) findViewById(R.id.show_rule);
        only18Text = (TextView) findViewById(R.id.only_under_18);
        // The hint uses the same child-mode condition as the pricing and validation code.
        if (isChild && bkBean.support_child) {
            only18Text.setText("1名成人最多携2名儿童");
        } else {
            only18Text.setText("仅支持成人票");
        }
        enterprisePayView = (TextView) findViewById(R.id.enterprise_pay);
        oneselfPayView = (TextView) findViewById(R.id.oneself_pay);
        consentImage = (ImageView) findViewById(R.id.consent_image);
        consentNotice = (TextView) findViewById(R.id.consent_notice);
        consentText = (TextView) findViewById(R.id.consent_text);
        consentNoticeLong = (TextView) findViewById(R.id.consent_notice_long);
        orderInfoArrow = (TextView) findViewById(R.id.order_info_arrow);
        orderInfoArrow.setOnClickListener(this);
        showRuleText.setOnClickListener(this);
        xiamenAirlineText.setOnClickListener(this);
        enterprisePayView.setOnClickListener(this);
        oneselfPayView.setOnClickListener(this);
        consentImage.setOnClickListener(this);
        consentNotice.setOnClickListener(this);
        consentText.setOnClickListener(this);
        consentNoticeLong.setOnClickListener(this);
        // bewareText is bound here but only filled later, in setData.
        bewareText = (TextView) findViewById(R.id.beware);
        insuranceRow.setOnClickListener(this);

        remarkText = (TextView) findViewById(R.id.plane_order_et_mark);

        insuranceListView = (MyListView) findViewById(R.id.plane_order_mlv_Insurance);
        insuranceAdapter = new PlaneInsuranceAdapter(this, insurances, 0);
        insuranceListView.setAdapter(insuranceAdapter);

        addPassengerRow.setOnClickListener(this);
        addContactRow.setOnClickListener(this);
        remarkText.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        // The adapter reads the passengers list directly, so any change to that list needs
        // notifyDataSetChanged.
        passengerAdapter = new CommonContactAdapter2(this, passengers);
        passengerListView.setAdapter(passengerAdapter);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The two pay buttons swap the blue and grey styles between them and recompute the pay
            // total.
            case R.id.enterprise_pay:
                payType = "Company";
                enterprisePayView.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_text_blue));
                enterprisePayView.setTextColor(ContextCompat.getColor(this, R.color.white));
                oneselfPayView.setTextColor(ContextCompat.getColor(this, R.color.text_main_dark_gray));
                oneselfPayView.setBackground(ContextCompat.getDrawable(this, R.drawable.backgrond_yuanjiao_gray_ring));
                recalculatePayTotal();
                break;
            case R.id.oneself_pay:
                payType = "Company";
                oneselfPayView.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_text_blue));
                oneselfPayView.setTextColor(ContextCompat.getColor(this, R.color.white));
                enterprisePayView.setTextColor(ContextCompat.getColor(this, R.color.text_main_dark_gray));
                enterprisePayView.setBackground(ContextCompat.getDrawable(this, R.drawable.backgrond_yuanjiao_gray_ring));
                recalculatePayTotal();
                break;
            // Opens the call dialog with the stored airline service number as both label and
            // number.
            case R.id.xiamen_airline_text:
                DialogUtils.showCallDialog(this, airlineServicePhone, airlineServicePhone, "呼叫");
                break;
            // The image and the text both flip agreed and swap the check icon; the flag is only
            // read at submit time.
            case R.id.consent_image:
            case R.id.consent_text:
                agreed = !agreed;
                if (agreed) {
                    consentImage.setImageResource(R.mipmap.icon_select_select);
                } else {
                    consentImage.setImageResource(R.mipmap.icon_select_normal);
                }
                break;
            case R.id.consent_notice:
                Intent intent = new Intent(PlaneOrderActivity.this, MyWebActivityKT.class);
                intent.putExtra("url", ApiUrls.baseUrl + "front/pages/order_notice");
                intent.putExtra("bgColor", R.color.white);
                startActivity(intent);
                break;
            case R.id.consent_notice_long:
                Intent intent2 = new Intent(PlaneOrderActivity.this, MyWebActivityKT.class);
                intent2.putExtra("url", "http://docs.example/battery_notice.html ");
                intent2.putExtra("bgColor", R.color.white);
                startActivity(intent2);
                break;
            // Leaving asks for confirmation when passengers were picked or a contact is set. Since
            // initData fills contact, the dialog shows unless contact has been set to null.
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                if ((passengers != null && passengers.size() > 0) || contact != null) {
                    DialogUtils.showConfirmDialog(PlaneOrderActivity.this,
                            "您的订单尚未填写完成,是否离开当前页面",
                            "取消", "离开",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only this second listener leaves, dismissing the dialog
                                    // before finishing the activity.
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                } else {
                    finish();
                }
                break;
            case R.id.plane_info_card_tv_policy:
                // Marks the refund data as etrip when the vendor's ticket origin says so, before
                // the dialog reads it. The dialog is built only once, from bkBean.tgq_show_data.
                if (StringUtils.isNotEmpty(vendorDetail.ticket_origin) && "etrip".equals(vendorDetail.ticket_origin)){
                    bkBean.tgq_show_data.isEtrip = true;
                }
                if (policyDialog == null) {
                    policyDialog = new PlanePoliceDialog(PlaneOrderActivity.this, bkBean.tgq_show_data);
                }
                policyDialog.show();
                break;
            case R.id.plane_info_card_tv_rule:
                // No dialog opens while baggageRule is empty; after a failed baggage request it
                // holds the error message, and that message is shown as the rule.
                if (StringUtils.isNotEmpty(baggageRule)) {
                    DialogUtils.showDialog(PlaneOrderActivity.this, -1, "行李规则", baggageRule, "我知道了");
                }
                break;
            case R.id.plane_order_rl_add_contact:
                // The contact picker answers with request code 200 and receives the current
                // contact.
                ContactPicker.pickContact(this, 4, contact, 200);
                break;
            case R.id.plane_order_rl_add_take:
                selectPassengers();
                break;
            case R.id.plane_order_et_mark:
                //remark
                Intent intent3 = new Intent(PlaneOrderActivity.this, RemarkActivity.class);
                intent3.putExtra("title", "国内机票备注");
                intent3.putExtra("type", 4);
                intent3.putExtra("remark_use", remarkUse);
                intent3.putExtra("remark_attri", remarkProject);
                intent3.putExtra("remark_memo", remarkMemo);
                startActivityForResult(intent3, 400);
                break;
            case R.id.plane_order_tv_submit:
                // Checks run in this order: at least one passenger, then a contact, then the child
                // ratio or approval names, and last the consent and insurance rules inside
                // checkBeforeSubmit.
                if (passengers.size() == 0) {
                    DialogUtils.showDialog(this, "请选择乘机人");
                } else if (contact == null) {
                    DialogUtils.showDialog(this, "请选择联系人");
                } else {
                    if (isChild && bkBean.support_child) {
                        int adultCount = 0;
                        int childCount = 0;
                        for (int i = 0; i < passengers.size(); i++) {
                            if (passengers.get(i).isChild) {
                                childCount = childCount + 1;
                            } else {
                                adultCount = adultCount + 1;
                            }
                        }
                        // Children need at least one adult and at most two children per adult. One
                        // adult with two children passes; one adult with three children fails
                        // because 1 * 2 < 3.
                        if (childCount > 0 && adultCount == 0) {
                            ToastUtils.show(this, "儿童必须有成人陪伴", 1);
                        } else if (adultCount * 2 < childCount) {
                            ToastUtils.show(this, "1名成人只能携2名儿童", 1);
                        } else {
                            checkBeforeSubmit();
                        }
                    } else {
                        // The approval name check runs only outside child mode.
                        if (approveId != -1) {
                            //管家审批提交订单
                            boolean isOK = true;
                            ArrayList<String> nameList = new ArrayList<>();
                            // nameList collects the passenger names from the approved order. If
                            // any link of the approval chain is null the list stays empty, and
                            // every passenger then fails the match.
                            if (approvalDetail != null && approvalDetail.service_order != null && approvalDetail.service_order.flight_order_passengers != null) {
                                for (int i = 0; i < approvalDetail.service_order.flight_order_passengers.size(); i++) {
                                    nameList.add(approvalDetail.service_order.flight_order_passengers.get(i).name);
                                }
                            }
                            for (int i = 0; i < passengers.size(); i++) {
                                // Passport holders are matched as surname/given_name; everyone
                                // else by name, or by surname/given_name when name is empty. A
                                // single mismatch blocks the order.
                                if ("PP".equals(passengers.get(i).getDefaultCertificate().flight_id_type) || "护照".equals(passengers.get(i).getDefaultCertificate().flight_id_type)) {
                                    if (!nameList.contains(passengers.get(i).surname + "/" + passengers.get(i).given_name)) {
                                        isOK = false;
                                    }
                                } else {
                                    if (StringUtils.isEmpty(passengers.get(i).name)) {
                                        if (!nameList.contains(passengers.get(i).surname + "/" + passengers.get(i).given_name)) {
                                            isOK = false;
                                        }
                                    } else if (!nameList.contains(passengers.get(i).name)) {
                                        isOK = false;
                                    }
                                }
                            }
                            if (isOK) {
                                checkBeforeSubmit();
                            } else {
                                ToastUtils.show(this, "所选乘机人和审批内容不符", 1);
                            }

                        } else {
                            checkBeforeSubmit();
                        }
                    }
                }
                break;
            case R.id.order_info_arrow:
                // The prices are fixed when the dialog is first built; passenger counts and the
                // insurance price are applied again on every open.
                if (orderInfoDialog == null) {
                    boolean isSupportChild = bkBean.support_child;
                    String adultPrice = bkBean.ry_price;
                    String childPrice = bkBean.child_price;
                    int tax = planeDetail.arf;
                    int oil = planeDetail.tof;
                    orderInfoDialog = new PlaneOrderInfoDialog(this, true, isSupportChild, adultPrice, childPrice, tax + oil);
                }
                // The int cast truncates, so an insurance total of 45.5 appears as 45.
                orderInfoDialog.setInsurancePrice((int) insuranceFee);
                int adultCount = 0;
                int childCount = 0;
                for (int i = 0; i < passengers.size(); i++) {
                    if (passengers.get(i).isChild) {
                        childCount = childCount + 1;
                    } else {
                        adultCount = adultCount + 1;
                    }
                }
                orderInfoDialog.setChildCount(childCount);
                // Outside child mode all passengers count as adults, matching recalculatePayTotal.
                if (isChild && bkBean.support_child) {
                    orderInfoDialog.setAdultCount(adultCount);
                } else {
                    orderInfoDialog.setAdultCount(passengers.size());
                }
                orderInfoDialog.show();
                break;
            case R.id.show_rule:
                // Passes the baggage text and the refund data to the rule screen, with isSingle
                // set to true.
                Intent showRuleIntent = new Intent(PlaneOrderActivity.this, ShowRuleActivity.class);
                showRuleIntent.putExtra("isSingle", true);
                showRuleIntent.putExtra("baggage_rule", baggageRule);
                showRuleIntent.putExtra("refund_rule", bkBean.tgq_show_data);
                startActivity(showRuleIntent);
                break;
            default:
                break;
        }
    }

    //整合从其他界面传递过来的数据筛选信息并设置到本页面数据以及界面
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Request code 100 is the passenger picker. Insurance passenger lists are emptied first
        // because refreshInsurance later appends a copy of every passenger to each product;
        // without this, earlier passengers would be listed twice.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            // Reset so the passport reminder can appear once for this new selection.
            warnedCertificate = false;
            if (insurances != null && insurances.size() > 0) {
                for (int i = 0; i < insurances.size(); i++) {
                    if (insurances.get(i).ps != null && insurances.get(i).ps.size() > 0) {
                        insurances.get(i).ps.clear();
                    }
                }
            }
            // An empty or missing result keeps the current passengers; a non-empty one replaces
            // them in place so the adapter sees the change.
            ArrayList<CommonContact> ps = (ArrayList<CommonContact>) data.getExtras().get("CommonContact");
            if (ps != null && ps.size() > 0) {
                passengers.clear();
                passengers.addAll(ps);
            }
            for (int i = 0; i < passengers.size(); i++) {
                // In child mode a passenger whose RuleTextUtil.yearsSince value is greater than 1
                // and less than 12 is marked as a child.
                if (isChild && bkBean.support_child) {
                    if (RuleTextUtil.yearsSince(passengers.get(i).birthday) > 1 && RuleTextUtil.yearsSince(passengers.get(i).birthday) < 12) {
                        passengers.get(i).isChild = true;
                    }
                } else {
                    // Outside child mode, when RuleTextUtil.isExpiredAfterYears(birthday, 13) is
                    // true, the whole selection is dropped and the loop stops. Confirming the
                    // dialog reopens the picker.
                    if (RuleTextUtil.isExpiredAfterYears(passengers.get(i).birthday, 13)) {
                        DialogUtils.showDialog(PlaneOrderActivity.this,
                                -1,
                                "提示", "只支持成年人购票",
                                "知道了",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        selectPassengers();
                                        dialogInterface.dismiss();
                                    }
                                });
                        passengers.clear();
                        break;
                    }
                }

                // When the operating carrier's name contains the checked airline name and
                // isExpiredAfterYears(birthday, 80) is false, the selection is dropped the same
                // way.
                if (RuleTextUtil.airlineName(serviceBean.actFlightNum).contains("春秋")) {
                    if (!RuleTextUtil.isExpiredAfterYears(passengers.get(i).birthday, 80)) {
                        DialogUtils.showDialog(PlaneOrderActivity.this,
                                -1,
                                "提示", "春秋航空不接受80岁以上老人预订机票",
                                "知道了",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        selectPassengers();
                                        dialogInterface.dismiss();
                                    }
                                });
                        passengers.clear();
                        break;
                    }
                }
                // The passport reminder is shown at most once per result, for the first passport
                // holder in the list.
                if (!warnedCertificate) {
                    if ("PP".equals(passengers.get(i).getDefaultCertificate().flight_id_type) || "护照".equals(passengers.get(i).getDefaultCertificate().flight_id_type)) {
                        DialogUtils.showDialog(PlaneOrderActivity.this, -1,
                                "管家提醒", "办理登机需携带所选证件", "知道了");
                        warnedCertificate = true;
                    }
                }
                // isSelect is reset on each passenger the loop reaches. After a break the list is
                // already empty, so no passenger is left with a stale flag.
                passengers.get(i).isSelect = false;
            }
            // A ratio violation here only warns; the list is kept, and the same check blocks
            // submission later.
            if (isChild && bkBean.support_child) {
                int adultCount = 0;
                int childCount = 0;
                for (int i = 0; i < passengers.size(); i++) {
                    if (passengers.get(i).isChild) {
                        childCount = childCount + 1;
                    } else {
                        adultCount = adultCount + 1;
                    }
                }
                if (childCount > 0 && adultCount == 0) {
                    ToastUtils.show(PlaneOrderActivity.this, "儿童必须有成人陪伴", 1);
                } else if (adultCount * 2 < childCount) {
                    ToastUtils.show(PlaneOrderActivity.this, "1名成人只能携2名儿童", 1);
                }
            }

            // Shows the current contact, which may still be the logged-in user set in initData.
            if (contact != null) {
                if (contactRow.getVisibility() == View.GONE) {
                    contactRow.setVisibility(View.VISIBLE);
                }
                contactNameText.setText(contact.name);
                contactPhoneText.setText(contact.mobile);
            }

            passengerAdapter.notifyDataSetChanged();
            // Insurance passengers are rebuilt only when the products have loaded and the list is
            // non-empty. refreshInsurance recalculates itself, so the totals are computed twice on
            // this path.
            if (insuranceLoaded && insurances.size() > 0 && insurances != null) {
                refreshInsurance();
            }
            recalculateTotal();
        } else if (requestCode == 200 && resultCode == RESULT_OK) {
            // Only the first returned contact is used; an empty list would throw on get(0).
            ArrayList<CommonContact> ps = (ArrayList<CommonContact>) data.getExtras().get("CommonContact");
            contact = ps.get(0);
            if (contact != null) {
                if (contactRow.getVisibility() == View.GONE) {
                    contactRow.setVisibility(View.VISIBLE);
                }
                contactNameText.setText(contact.name);
                contactPhoneText.setText(contact.mobile);
            }
        } else if (requestCode == 300 && resultCode == RESULT_OK) {
            // The list from the insurance screen replaces the current products, and showInsurances
            // runs its preselection again.
            ArrayList<PlaneInsurance> insuranceList = (ArrayList<PlaneInsurance>) data.getExtras().get("planeInsurance");
            showInsurances(insuranceList);
        } else if (requestCode == 400 && resultCode == RESULT_OK) {
            //remark
            remarkUse = data.getStringExtra("remark_use");
            remarkProject = (ProjectCenter) data.getExtras().get("remark_attri");
            remarkMemo = data.getStringExtra("remark_memo");
            // The label joins the use, the project name (empty when there is no project) and the
            // memo through BaseBean.getRemark.
            remarkText.setText(BaseBean.getRemark(remarkUse, remarkProject == null ? "" : remarkProject.name, remarkMemo));
        }
    }

    //筛选乘机人
    private void selectPassengers() {
        // Opens the passenger picker with the current list. Its results arrive in onActivityResult
        // with request code 100, and the numeric arguments are passed through unchanged.
        ContactPicker.pickContacts(this, 4, 22, 9, passengers,100);
    }

    /**
     * index must be a valid position in passengers. After the removal the list view and the totals
     * are refreshed.
     */
    public void removePassenger(int index) {
        //如果保险已经获取到了列表,那么删除乘机人的时候需要将保险中的乘机人一起删除
        if (insuranceLoaded) {
            for (int i = 0; i < insurances.size(); i++) {
                for (int j = 0; j < insurances.get(i).ps.size(); j++) {
                    // Insurance passengers are matched by name. The j-- keeps the index on the
                    // element that slid into the freed slot, so back-to-back matches are all
                    // removed.
                    if (passengers.get(index).name.equals(insurances.get(i).ps.get(j).name)) {
                        insurances.get(i).ps.remove(j--);
                    }
                }
            }
        }
        passengers.remove(index);
        passengerAdapter.notifyDataSetChanged();
        recalculateTotal();
    }

    //重新计算合计价格(机票价格+机建+燃油+保险合计)
    public void recalculateTotal() {
        // The per-passenger insurance price adds up the selected products: a product with child
        // products counts its selected child products, any other counts its own payment_amt. The
        // sum is then multiplied by the passenger count, so products at 20 and 30 with three
        // passengers give 150.
        insuranceFee = 0.0;
        for (int i = 0; i < insurances.size(); i++) {
            if (insurances.get(i).isSelect) {
                if (insurances.get(i).child_product != null && insurances.get(i).child_product.size() > 0) {
                    for (int j = 0; j < insurances.get(i).child_product.size(); j++) {
                        if (insurances.get(i).child_product.get(j).isSelect) {
                            // Each payment_amt string goes through Double.valueOf, so a
                            // non-numeric value throws NumberFormatException.
                            insuranceFee += Double.valueOf(insurances.get(i).child_product.get(j).payment_amt);
                        }
                    }
                } else {
                    insuranceFee += Double.valueOf(insurances.get(i).payment_amt);
                }
            }
        }
        insuranceFee = insuranceFee * passengers.size();
        // The insurance hint text is cleared only when products are loaded and at least one
        // passenger exists.
        if (insuranceLoaded && insurances.size() > 0 && passengers.size() > 0) {
            insuranceText.setText("");
            insuranceListView.setVisibility(View.VISIBLE);
        } else {
            insuranceListView.setVisibility(View.VISIBLE);
            insuranceText.setText("请选择保险");
        }
        // The pay total is recomputed only after insuranceFee is final, and then the insurance
        // list redraws.
        recalculatePayTotal();
        insuranceAdapter.notifyDataSetChanged();
    }

    //获取保险数据
    private void getInsuranceData() {
        // Asks for insurance products for the carrier and the departure moment; dept_time is the
        // date text and serviceBean.dptTime joined by a hyphen, and category is sent as 1.
        RequestFactory.get(ApiUrls.flightInsuranceUrl)
                .params("dept_com", serviceBean.carrier)
                .params("dept_time", calendarDate.yyyy_MM_dd + "-" + serviceBean.dptTime)
                .params("category", 1)
                .tag(insuranceTag)
                .execute(new DialogCallback<ResultResponse<List<PlaneInsurance>>>(PlaneOrderActivity.this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<PlaneInsurance>>> response) {
                        // insuranceLoaded is set before showInsurances runs, even when the
                        // returned list is empty. showInsurances does not recompute the totals, so
                        // insuranceFee changes on the next recalculateTotal call.
                        insuranceLoaded = true;
                        List<PlaneInsurance> planeInsurances = response.body().data;
                        showInsurances(planeInsurances);
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<List<PlaneInsurance>>> response) {
                        // A failure only shows the exception message, and insuranceLoaded stays
                        // false.
                        ToastUtils.show(PlaneOrderActivity.this, response.getException().getMessage());
                    }
                });
    }

    /**
     * Appends a copy of every passenger to each product's ps list. The caller must empty those
     * lists first, as onActivityResult does, or passengers repeat.
     */
    private void refreshInsurance() {
        for (int i = 0; i < insurances.size(); i++) {
            for (int j = 0; j < passengers.size(); j++) {
                insurances.get(i).ps.add(passengers.get(j).copyCommonContact());
            }
        }
        recalculateTotal();
    }

    /**
     * Replaces the products in place and preselects the first two, each with its first child
     * product. A null or empty list disables the insurance row and shows the no-insurance text.
     */
    private void showInsurances(List<PlaneInsurance> list) {
        insurances.clear();
        if (list != null && list.size() > 0) {
            insurances.addAll(list);
            insurances.get(0).isSelect = true;

            if (insurances.get(0).child_product != null && insurances.get(0).child_product.size() > 0){
                insurances.get(0).child_product.get(0).isSelect = true;
            }

            if (list.size() > 1) {
                insurances.get(1).isSelect = true;
                if (insurances.get(1).child_product != null && insurances.get(1).child_product.size() > 0){
                    insurances.get(1).child_product.get(0).isSelect = true;
                }
            }
            insuranceText.setText("");
        } else {
            insuranceRow.setEnabled(false);
            insuranceText.setText("暂无相关保险");
        }
        insuranceAdapter.notifyDataSetChanged();
    }

    //提交订单
    private void checkBeforeSubmit() {
        // Consent is checked first, then the insurance rules. When nothing is selected but
        // products exist, the user's cancel_setting decides whether skipping insurance is offered
        // or refused.
        if (agreed) {
            boolean hasInsurance = false;
            for (int i = 0; i < insurances.size(); i++) {
                if (insurances.get(i).isSelect) {
                    hasInsurance = true;
                }
            }
            if (!hasInsurance && insuranceLoaded && insurances.size() > 0) {
                // With cancel_setting on, the first listener dismisses and submits without
                // insurance; the second only dismisses and leaves the form open.
                if (UserInfo.getUserInfo(this).flight_insurance_settings.cancel_setting){
                    DialogUtils.showConfirmDialog(PlaneOrderActivity.this, -1, "温馨提示", "您还没有添加行程保险,为了您的安全,建议购买", "放弃保险", "添加保险", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            submitOrder();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else{
                    // Otherwise submission stops with a message that insurance is required.
                    DialogUtils.showDialog(PlaneOrderActivity.this, -1, "为了您的安全保障，请务必选择一款保险进行投保。");
                }
            } else {
                //判断是否选择了两个互斥保险,如航延险和航空公司组合险
                int hc = 0;
                for (int i = 0; i < insurances.size(); i++) {
                    // Two or more selected products whose short_name contains the delay or the
                    // combination keyword block submission. One delay and one combination product
                    // give hc 2, and so do two delay products.
                    if (insurances.get(i).isSelect && (insurances.get(i).short_name.contains("延误") || insurances.get(i).short_name.contains("组合"))) {
                        hc++;
                    }
                }
                if (hc >= 2) {
                    DialogUtils.showDialog(PlaneOrderActivity.this, "航班延误险和组合险无法同时购买");
                } else {
                    submitOrder();
                }
            }
        } else {
            // Without consent nothing is sent, and the user is asked to read both notices.
            ToastUtils.show(PlaneOrderActivity.this, "请详细阅读订票须知及危险品乘坐须知");
            submitButton.setEnabled(true);
        }
    }

    //整合订单信息并请求下单
    private void submitOrder() {
        // A null body means onResetClicked hit an exception while building it, so nothing is
        // posted.
        String body = onResetClicked();
        if (body == null) {
            ToastUtils.show(PlaneOrderActivity.this, "订单提交失败");
            return;
        }
        // The button stays disabled while the request runs, which blocks duplicate orders; every
        // failure path below turns it back on.
        submitButton.setEnabled(false);
        RequestFactory.post(ApiUrls.flightOrderUrl)
                .tag(submitOrderTag)
                .upJson(body)
                .execute(new DialogCallback<ResultResponse<List<PlaneInfoBean>>>(PlaneOrderActivity.this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<PlaneInfoBean>>> response) {
                        List<PlaneInfoBean> orderData = response.body().data;
                        // Only the first returned order is passed on, together with the booking
                        // fare and the search context.
                        if (orderData != null && orderData.size() > 0) {
                            Intent intent = new Intent(PlaneOrderActivity.this, PlaneNewInfoActivity.class);
                            intent.putExtra("orderData", orderData.get(0));
                            intent.putExtra("bkPrice", bkBean.ry_price);
                            intent.putExtra("CalendarDate", calendarDate);
                            intent.putExtra("from", fromCity);
                            intent.putExtra("togo", toCity);
                            startActivity(intent);
                            submitButton.setEnabled(true);
                            // Closes the approval detail, flight detail and flight service screens
                            // held in ActivityStack, then this one, so going back does not return
                            // into the booking flow.
                            ActivityStack activityStack = ActivityStack.getInstance();
                            activityStack.finishActivity(ApprovalDetailActivity.class);
                            activityStack.finishActivity(PlaneDetailActivity.class);
                            activityStack.finishActivity(PlaneServiceActivity.class);
                            PlaneOrderActivity.this.finish();
                        } else {
                            ToastUtils.show(PlaneOrderActivity.this, "订单提交失败");
                            submitButton.setEnabled(true);
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<List<PlaneInfoBean>>> response) {
                        ToastUtils.show(PlaneOrderActivity.this, response.getException().getMessage());
                        submitButton.setEnabled(true);
                    }
                });
    }

    //请求行李规则
    public void getBaggageRule() {
        // Keeps only the first special rule; a null bean or an empty rule list leaves baggageRule
        // unchanged.
        RequestFactory.get(ApiUrls.baggageUrl)
                .params("airline_code", serviceBean.carrier)
                .params("cabin", serviceBean.cabin)
                .params("dept_code", serviceBean.dpt)
                .params("arr_code", serviceBean.arr)
                .params("sale_date", calendarDate.yyyy_MM_dd)
                .tag(baggageRuleTag)
                .execute(new DialogCallback<ResultResponse<PlaneBaggageBean>>(this) {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<PlaneBaggageBean>> response) {
                        PlaneBaggageBean baggageBean = response.body().data;
                        if (baggageBean != null && baggageBean.specialRules != null && baggageBean.specialRules.size() > 0) {
                            baggageRule = baggageBean.specialRules.get(0);
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<PlaneBaggageBean>> response) {
                        // On failure the exception message becomes baggageRule, so the rule dialog
                        // and the rule screen show that text.
                        baggageRule = response.getException().getMessage();
                    }
                });
    }

    //组装下单参数
    public String onResetClicked() {
        // Builds the order JSON from the shared fields: passengers, selected insurances covering
        // all passengers, the refund and change rules, flight info nested in dept_order, the
        // contact, optional approval ids and the remarks. Any exception inside, such as a null
        // field or a bad price string, makes it return null, which submitOrder treats as a
        // failure.
        JSONObject allData = new JSONObject();//所有数据
        JSONArray ps = new JSONArray();//乘机人，jsonarray
        JSONObject contactPerson = new JSONObject();//联系人，jsonobject
        JSONArray insuranceArray = new JSONArray();//保险，jsonarray
        JSONObject deptOrder = new JSONObject();//航班下单信息
        JSONObject flightInfo = new JSONObject();//航班信息
        JSONObject tgq_rules = new JSONObject();//退改签信息

        try {
            for (int i = 0; i < passengers.size(); i++) {
                JSONObject jobT = new JSONObject();
                //护照需要用姓 空格 名提交
                if ("PP".equals(passengers.get(i).getDefaultCertificate().flight_id_type) || "护照".equals(passengers.get(i).getDefaultCertificate().flight_id_type)) {
                    jobT.put("name", passengers.get(i).surname + " " + passengers.get(i).given_name);
                } else {
                    jobT.put("name", passengers.get(i).name);
                }
                // ageType is 1 for passengers flagged isChild and 0 for everyone else.
                if (passengers.get(i).isChild) {
                    jobT.put("ageType", "1");
                } else {
                    jobT.put("ageType", "0");
                }
                // Ticket entries send the domestic flight_id_type and flight_sex, while the
                // insurance entries below use international_flight_id_type and sex.
                jobT.put("cardType", passengers.get(i).getDefaultCertificate().flight_id_type);
                jobT.put("cardNo", passengers.get(i).getDefaultCertificate().no);
                jobT.put("sex", passengers.get(i).flight_sex);
                jobT.put("birthday", passengers.get(i).birthday);
                jobT.put("mobile", passengers.get(i).mobile);
                ps.put(jobT);
            }

            for (int i = 0; i < insurances.size(); i++) {
                if (insurances.get(i).isSelect) {
                    JSONObject jins = new JSONObject();
                    JSONArray insPss = new JSONArray();
                    // Every selected product lists all passengers; the product's own ps list is
                    // not used for the body.
                    for (int j = 0; j < passengers.size(); j++) {
                        Certificate certificate = passengers.get(j).getDefaultCertificate();
                        JSONObject jinps = new JSONObject();
                        jinps.put("name", passengers.get(j).name);
                        jinps.put("cardType", certificate.international_flight_id_type);
                        jinps.put("cardNo", certificate.no);
                        jinps.put("sex", passengers.get(j).sex);
                        jinps.put("birthday", passengers.get(j).birthday);
                        jinps.put("phone", passengers.get(j).mobile);
                        insPss.put(jinps);
                    }
                    // If several child products are selected, each put overwrites the last, so the
                    // final selected one is sent.
                    if (insurances.get(i).child_product != null && insurances.get(i).child_product.size() > 0){
                        for (int j = 0; j < insurances.get(i).child_product.size(); j++) {
                            if (insurances.get(i).child_product.get(j).isSelect){
                                jins.put("child_product_code", insurances.get(i).child_product.get(j).product_code);
                                jins.put("price", Double.parseDouble(insurances.get(i).child_product.get(j).payment_amt));
                            }
                        }

                    } else{
                        jins.put("price", Double.parseDouble(insurances.get(i).payment_amt));
                    }

                    jins.put("passengers", insPss);
                    jins.put("product_code", insurances.get(i).product_code);
                    insuranceArray.put(jins);
                }
            }

            // Refund and change point charges always copy Text and Price, and copy time and judge
            // only when they are non-empty.
            JSONArray refundPointCharges = new JSONArray();
            if (bkBean.tgq_show_data != null && bkBean.tgq_show_data.refundPointCharges != null && bkBean.tgq_show_data.refundPointCharges.size() > 0) {
                for (int i = 0; i < bkBean.tgq_show_data.refundPointCharges.size(); i++) {
                    JSONObject refundPointChargesT = new JSONObject();
                    refundPointChargesT.put("Text", bkBean.tgq_show_data.refundPointCharges.get(i).Text);
                    refundPointChargesT.put("Price", bkBean.tgq_show_data.refundPointCharges.get(i).Price);
                    if (StringUtils.isNotEmpty(bkBean.tgq_show_data.refundPointCharges.get(i).time)) {
                        refundPointChargesT.put("time", bkBean.tgq_show_data.refundPointCharges.get(i).time);
                    }
                    if (StringUtils.isNotEmpty(bkBean.tgq_show_data.refundPointCharges.get(i).judge)) {
                        refundPointChargesT.put("judge", bkBean.tgq_show_data.refundPointCharges.get(i).judge);
                    }
                    refundPointCharges.put(refundPointChargesT);
                }
            }

            JSONArray changePointCharges = new JSONArray();
            if (bkBean.tgq_show_data != null && bkBean.tgq_show_data.changePointCharges != null && bkBean.tgq_show_data.changePointCharges.size() > 0) {
                for (int i = 0; i < bkBean.tgq_show_data.changePointCharges.size(); i++) {
                    JSONObject refundPointChargesT = new JSONObject();
                    refundPointChargesT.put("Text", bkBean.tgq_show_data.changePointCharges.get(i).Text);
                    refundPointChargesT.put("Price", bkBean.tgq_show_data.changePointCharges.get(i).Price);
                    if (StringUtils.isNotEmpty(bkBean.tgq_show_data.changePointCharges.get(i).time)) {
                        refundPointChargesT.put("time", bkBean.tgq_show_data.changePointCharges.get(i).time);
                    }
                    if (StringUtils.isNotEmpty(bkBean.tgq_show_data.changePointCharges.get(i).judge)) {
                        refundPointChargesT.put("judge", bkBean.tgq_show_data.changePointCharges.get(i).judge);
                    }
                    changePointCharges.put(refundPointChargesT);
                }
            }

            tgq_rules.put("refundPointCharges", refundPointCharges);
            tgq_rules.put("changePointCharges", changePointCharges);
            // tgq_show_data is read directly here, so when it is null the exception makes the
            // whole method return null.
            tgq_rules.put("tgqText", bkBean.tgq_show_data.tgqText);
            tgq_rules.put("signText", bkBean.tgq_show_data.signText);
            tgq_rules.put("canCharge", bkBean.tgq_show_data.canCharge);
            tgq_rules.put("canRefund", bkBean.tgq_show_data.canRefund);
            tgq_rules.put("allowChange", bkBean.tgq_show_data.allowChange);

            flightInfo.put("flight_num", planeDetail.flight_no);

            // flight_real_num carries the operating flight number from serviceBean next to the
            // marketing number sent as flight_num.
            flightInfo.put("flight_real_num", serviceBean.actFlightNum);
            flightInfo.put("stop_info", planeDetail.stop_num);
            flightInfo.put("stop_city", planeDetail.stop_city_name);
            flightInfo.put("stop_airport", planeDetail.stop_airport);
            flightInfo.put("dept_airport_code", planeDetail.dep_code);
            flightInfo.put("arr_airport_code", planeDetail.arrive_code);
            flightInfo.put("dept_city", planeDetail.dept_city);
            flightInfo.put("arr_city", planeDetail.arr_city);
            flightInfo.put("dept_date", planeDetail.dept_date);
            flightInfo.put("arr_date", planeDetail.arrive_date);
            flightInfo.put("dept_time", planeDetail.start_time);
            flightInfo.put("arr_time", planeDetail.end_time);
            flightInfo.put("cabin", vendorDetail.cabin);
            flightInfo.put("update_pnr", bkBean.update_pnr);
            flightInfo.put("cabin_info", vendorDetail.cabin_info);
            flightInfo.put("dept_airport", planeDetail.dept_airport);
            flightInfo.put("arr_airport", planeDetail.arrive_airport);
            flightInfo.put("dept_terminal", planeDetail.dept_terminal);
            flightInfo.put("arr_terminal", planeDetail.arrive_terminal);
            flightInfo.put("arf", planeDetail.arf);
            flightInfo.put("tof", planeDetail.tof);
            flightInfo.put("carrier", planeDetail.carrier);
            flightInfo.put("carrier_name", planeDetail.airline_name);
            // Optional bkBean strings are sent as empty strings when they are null or empty.
            flightInfo.put("real_carrier_name", StringUtils.isEmpty(bkBean.act_carrier_name) ? "" : bkBean.act_carrier_name);
            flightInfo.put("real_carrier", StringUtils.isEmpty(bkBean.act_carrier) ? "" : bkBean.act_carrier);
            flightInfo.put("flight_times", planeDetail.travel_time);
            flightInfo.put("plane_code", planeDetail.flight_type);
            flightInfo.put("ticket_time", StringUtils.isEmpty(bkBean.ticket_time) ? "" : bkBean.ticket_time);
            flightInfo.put("ticket_origin", vendorDetail.ticket_origin);
            flightInfo.put("child_cabin", StringUtils.isEmpty(bkBean.child_cabin) ? "" : bkBean.child_cabin);
            flightInfo.put("discount", vendorDetail.discount);
            flightInfo.put("tgq_rules", tgq_rules);

            deptOrder.put("tag", StringUtils.isEmpty(bkBean.product_tag) ? "" : bkBean.product_tag);
            deptOrder.put("print_price", bkBean.print_price);
            deptOrder.put("y_price", StringUtils.isEmpty(bkBean.y_price) ? "" : bkBean.y_price);
            deptOrder.put("client_site", StringUtils.isEmpty(bkBean.client_site) ? "" : bkBean.client_site);
            deptOrder.put("qt", StringUtils.isEmpty(bkBean.qt) ? "" : bkBean.qt);
            deptOrder.put("booking_tag", StringUtils.isEmpty(bkBean.booking_tag) ? "" : bkBean.booking_tag);
            deptOrder.put("flight_info", flightInfo);

            contactPerson.put("contact", contact.name);
            contactPerson.put("contactMob", contact.mobile);

            // The approval ids are added only when the screen was opened with an approval id.
            if (approveId != -1) {
                allData.put("approve_id", approveId + "");
                allData.put("approve_item_id", approveItemId);
            }
            allData.put("category", "1");
            allData.put("dept_order", deptOrder);

            allData.put("contact_person", contactPerson);
            allData.put("insurance", insuranceArray);
            allData.put("passengers", ps);
            allData.put("memo_category", remarkUse);
            // project_id is empty text when no project was chosen, and otherwise the project id as
            // a string.
            allData.put("project_id", remarkProject == null ? "" : remarkProject.id + "");
            allData.put("memo", remarkMemo);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return allData.toString();
    }

    /**
     * Opens the detail page for this product's id in the web screen, with a title and the zoom
     * extras as given.
     */
    public void openInsuranceDetail(PlaneInsurance planeInsurance) {
        Intent intent = new Intent(activityContext, MyWebActivityKT.class);
        intent.putExtra("hasTitle", true);
        intent.putExtra("canZoom", true);
        intent.putExtra("zoom", 130);
        intent.putExtra("title", "保险详情");
        intent.putExtra("url", ApiUrls.baseUrl + "front/insurances/yis/" + planeInsurance.id);
        startActivity(intent);
    }

    /**
     * Limits the passport reminder to one dialog per passenger-pick result; it is reset at the
     * start of each result.
     */
    private boolean warnedCertificate = false;
}
