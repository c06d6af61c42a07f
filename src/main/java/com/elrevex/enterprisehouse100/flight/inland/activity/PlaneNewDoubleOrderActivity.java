/*
 * Drives the confirmation screen for a round-trip flight order. onCreate reads both legs, the fare
 * and the approval data from the intent, binds the views, starts one baggage-rule request per leg
 * and one insurance request, and then fills the headers. Passenger, contact and remark choices
 * come back through onActivityResult under request codes 100, 200 and 400. An insurance list can
 * also arrive under code 300. Each change feeds recalculatePrice and updatePriceText. The confirm
 * tap passes the name, approval, agreement and insurance checks, then onSureClicked builds the
 * JSON body and submitOrder posts it.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.elrevex.enterprisehouse100.flight.city.CityCodeHelper;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.flight.inland.adapter.OrderInsuranceAdapter;
import com.elrevex.enterprisehouse100.flight.inland.adapter.OrderPassengerAdatper;
import com.elrevex.enterprisehouse100.flight.inland.bean.BkBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.DetailBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneBaggageBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneDetail;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInsurance;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneServiceBean;
import com.elrevex.enterprisehouse100.flight.inland.dialog.PlaneOrderInfoDialog;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightListUtils;
import com.elrevex.enterprisehouse100.hotel.wight.MyRecycleView;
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
import com.elrevex.enterprisehouse100.util.ImageLoader;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.span.ClickSpan;
import com.elrevex.enterprisehouse100.util.span.ClickableTextBuilder;
import com.elrevex.enterprisehouse100.util.span.SpanClickListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity itself receives every click, because BaseActivity is used as the click listener for
 * all bound views. The passenger and insurance adapters share the passengers and insurances lists
 * by reference, so changes made here show up after notifyDataSetChanged.
 */
public class PlaneNewDoubleOrderActivity extends BaseActivity {
    /**
     * The outbound and return travel dates from the intent. Their yyyy_MM_dd strings go into the
     * baggage and insurance queries.
     */
    private CalendarDate goDate, returnDate;
    private City fromCity, toCity;
    /**
     * Booking data for each leg. Its tgq_show_data supplies the refund and change rules that are
     * shown and sent, and its other fields fill the order wrappers.
     */
    private BkBean goBook, backBook;
    /**
     * Service data for each leg. It supplies the carrier, cabin and airport codes for the baggage
     * query, the arf and tof fees added in updatePriceText, and the real flight number.
     */
    private PlaneServiceBean goService, backService;
    private String approveItemId;
    private PlaneInfoBean approvalInfo;
    /**
     * Set to -1 when the intent carries no approval. Any other value turns on the
     * passenger-versus-approval check and adds the approve ids to the order body.
     */
    private int approveId;
    /**
     * The base fare from the intent, defaulting to 0. updatePriceText multiplies it by the
     * passenger count.
     */
    private double totalPrice;
    private DetailBean reserveDetail;
    private PlaneDetail goDetail, backDetail;
    private String goBaggageRule, backBaggageRule;
    private OrderPassengerAdatper passengerAdapter;
    private OrderInsuranceAdapter insuranceAdapter;
    /**
     * Becomes true only when the insurance request succeeds, even when it returns an empty list.
     * It gates attaching passengers to insurances, removing passengers from them, and the prompt
     * about buying insurance.
     */
    private boolean insuranceLoaded;
    private CommonContact contact;
    private ProjectCenter project;
    private List<PlaneInfoBean> orderResults;
    /**
     * The last total computed by updatePriceText. After a successful submission it is passed on to
     * the next screen as "bkPrice".
     */
    private double bookPrice;
    private PlaneOrderInfoDialog orderInfoDialog;
    private TextView detailDate, detailTime, detailCity, detailAirport,
            backDetailDate, backDetailTime, backDetailCity, backDetailAirport;
    private TextView ruleText;
    private TextView selectPassengerText;
    private MyRecycleView passengerList;

    private RelativeLayout contactLayout;
    private TextView contactText;
    private MyRecycleView insuranceList;
    private RelativeLayout remarkLayout;
    private TextView remarkText;

    private boolean isSelfPay;
    /**
     * The list shared with insuranceAdapter. Each entry carries its own ps list of passenger
     * copies and an isSelect flag, and it may have child products with their own flags.
     */
    private ArrayList<PlaneInsurance> insurances = new ArrayList<>();
    /**
     * The insurance cost for all passengers for one set of products, as set by recalculatePrice.
     * updatePriceText doubles it.
     */
    private double insurancePrice = 0;


    /**
     * The passenger list shared with passengerAdapter. It is replaced from the picker result and
     * shrunk by isLightColor.
     */
    private ArrayList<CommonContact> passengers = new ArrayList<>();
    private ImageView backButton;
    private RelativeLayout detailLayout;
    private String noticeText = "注意:厦门航空公司机票进行改签,必须线下联系航空公司客服协助改签,并且以乘机人本人银行卡支付改签费用,电话95557,乘坐共享航班以客票上显示的航空公司为准.";
    private TextView amountPrice;
    private TextView confirmButton;
    private String hotline = "95557";
    private CardView insuranceLayout;
    private TextView xiamenTip;
    private RelativeLayout readLayout;
    private ImageView readCheck;
    private TextView readText;
    /**
     * Starts checked. The read-layout tap toggles it, and checkInsuranceThenSubmit refuses to
     * continue while it is false.
     */
    private boolean agreed = true;


    /**
     * Remark values start empty and are posted as-is when the remark screen is never used.
     */
    private String remarkUsage = "";
    private String remarkMemo = "";

    /**
     * Ensures the certificate reminder dialog appears at most once for each passenger-picker
     * result. It is reset at the start of handling request code 100.
     */
    private boolean certificateNoticeShown = false;

    /**
     * Each request kind is labelled with a distinct tag built from the class's simple name.
     */
    public final String orderTag = getClass().getSimpleName() + "_flight_double_comfirm_order";
    public final String baggageTag = getClass().getSimpleName() + "_flight_double_baggage_rule";
    public final String insuranceTag = getClass().getSimpleName() + "_flight_double_inland_insurance";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageLoader.init(this);
        this.setContentView(R.layout.activity_plane_new_double_order);
        // Must run before the baggage requests below, because they read goService, backService,
        // goDate and returnDate, which are set here from the intent.
        onResetClicked();
        releaseVelocityTracker();
        // Two independent requests, one per leg. The isGo flag tells each callback which rule
        // field it writes.
        loadBaggageRule(goService.carrier, goService.cabin, goService.dpt, goService.arr, goDate.yyyy_MM_dd, true);
        loadBaggageRule(backService.carrier, backService.cabin, backService.dpt, backService.arr, returnDate.yyyy_MM_dd, false);
        // Needs the views bound above. It also creates the adapters that the insurance callback
        // notifies.
        setupViews();
        loadInsurances();
    }

    private void onResetClicked() {
        // Reads extras without a null check, so the launching screen must supply the extras
        // bundle.
        fromCity = (City) getIntent().getExtras().get("from");
        toCity = (City) getIntent().getExtras().get("togo");
        goDate = (CalendarDate) getIntent().getExtras().get("CalendarDate");
        returnDate = (CalendarDate) getIntent().getExtras().get("endCalendarDate");
        // -1 is the sentinel for no approval, checked in onClick and onSureClicked.
        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");
        goBook = (BkBean) getIntent().getExtras().get("goPor");
        backBook = (BkBean) getIntent().getExtras().get("backPor");
        goService = (PlaneServiceBean) getIntent().getExtras().get("mGo");
        backService = (PlaneServiceBean) getIntent().getExtras().get("mBack");
        totalPrice = getIntent().getDoubleExtra("totalPrice", 0);
        reserveDetail = (DetailBean) getIntent().getExtras().get("reserve");
        goDetail = (PlaneDetail) getIntent().getExtras().get("goDetail");
        backDetail = (PlaneDetail) getIntent().getExtras().get("backDetail");
        approvalInfo = (PlaneInfoBean) getIntent().getExtras().get("approvalDetail");
        isSelfPay = getIntent().getBooleanExtra("zicaizi", false);

        // The contact defaults to the signed-in user's name and phone. Because of this it starts
        // non-null, and the null check on confirm only matters after the contact picker returns.
        contact = new CommonContact();
        contact.name = UserInfo.getUserInfo(this).name;
        contact.mobile = UserInfo.getUserInfo(this).cell;
    }

    /**
     * Looks up every view the screen updates and registers this activity as the click listener for
     * the tappable ones. setupViews relies on these references, so it has to run after this
     * method.
     */
    private void releaseVelocityTracker() {
        backButton = findViewById(R.id.back);
        detailLayout = findViewById(R.id.detail_layout);
        detailDate = findViewById(R.id.detail_date);
        detailTime = findViewById(R.id.detail_time);
        detailCity = findViewById(R.id.detail_city);
        backDetailDate = findViewById(R.id.back_detail_date);
        backDetailTime = findViewById(R.id.back_detail_time);
        backDetailCity = findViewById(R.id.back_detail_city);
        ruleText = findViewById(R.id.rule);
        selectPassengerText = findViewById(R.id.select_passenger);
        passengerList = findViewById(R.id.ps_recycle);
        contactLayout = findViewById(R.id.contact_layout);
        contactText = findViewById(R.id.contact_text);

        insuranceList = findViewById(R.id.insurance_recycle);

        remarkLayout = findViewById(R.id.remark_layout);

        readCheck = findViewById(R.id.read_check);
        readText = findViewById(R.id.read_text);

        amountPrice = findViewById(R.id.amount_price);
        confirmButton = findViewById(R.id.comfirm);

        insuranceLayout = findViewById(R.id.insurance_layout);
        xiamenTip = findViewById(R.id.xiamen);
        readLayout = findViewById(R.id.read_layout);
        remarkText = findViewById(R.id.remark_text);
        detailAirport = findViewById(R.id.detail_airport);
        backDetailAirport = findViewById(R.id.back_detail_airport);
        remarkLayout.setOnClickListener(this);
        readLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        detailLayout.setOnClickListener(this);
        ruleText.setOnClickListener(this);
        selectPassengerText.setOnClickListener(this);
        contactLayout.setOnClickListener(this);
        readCheck.setOnClickListener(this);
        amountPrice.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    private void setupViews() {
        // The header text joins the parsed month and day with a hyphen, then adds the weekday name
        // and the departure time.
        CalendarDate calendarDate = FlightListUtils.parseDate(goDetail.dept_date);
        detailDate.setText(calendarDate.getMonth() + "-" + calendarDate.getDay()
                + " " + DateUtils.getWeekdayName(calendarDate) + " " + goDetail.start_time);
        detailTime.setText(goDetail.travel_time);
        detailCity.setText(fromCity.short_name + "-" + toCity.short_name);
        detailAirport.setText(goDetail.dept_airport +
                goDetail.dept_terminal + " - " + goDetail.arrive_airport + goDetail.arrive_terminal);

        CalendarDate calendarDate2 = FlightListUtils.parseDate(backDetail.dept_date);
        backDetailDate.setText(calendarDate2.getMonth() + "-" + calendarDate2.getDay()
                + " " + DateUtils.getWeekdayName(calendarDate2) + " " + backDetail.start_time);
        backDetailTime.setText(backDetail.travel_time);
        // The return header reverses the city pair: the destination comes first and the origin
        // second.
        backDetailCity.setText(toCity.short_name + "-" + fromCity.short_name);
        backDetailAirport.setText(backDetail.dept_airport +
                backDetail.dept_terminal + " - " + backDetail.arrive_airport + backDetail.arrive_terminal);

        passengerList.setLayoutManager(new LinearLayoutManager(this));
        insuranceList.setLayoutManager(new LinearLayoutManager(this));

        // Both adapters wrap the activity's own lists, not copies. The insurance adapter also
        // receives the self-pay flag.
        passengerAdapter = new OrderPassengerAdatper(this, passengers);
        passengerList.setAdapter(passengerAdapter);

        insuranceAdapter = new OrderInsuranceAdapter(this, insurances, isSelfPay);
        insuranceList.setAdapter(insuranceAdapter);


        // Builds the agreement sentence with two clickable phrases. Each phrase opens a web page
        // in MyWebActivityKT on a white background.
        readText.setText(new ClickableTextBuilder.SpanBuilder("我已经阅读,并同意订票须知和锂电池及危险品乘坐须知")
                .addSpan("订票须知", new ClickSpan(this,
                        ContextCompat.getColor(this, R.color.blue),
                        new SpanClickListener() {
                            @Override
                            public void onSpanClick() {
                                Intent webIntent = new Intent(PlaneNewDoubleOrderActivity.this, MyWebActivityKT.class);
                                webIntent.putExtra("url", ApiUrls.baseUrl + "front/pages/order_notice");
                                webIntent.putExtra("bgColor", R.color.white);
                                startActivity(webIntent);
                            }
                        }))
                .addSpan("锂电池及危险品乘坐须知", new ClickSpan(this,
                        ContextCompat.getColor(this, R.color.blue),
                        new SpanClickListener() {
                            @Override
                            public void onSpanClick() {
                                Intent webIntent = new Intent(PlaneNewDoubleOrderActivity.this, MyWebActivityKT.class);
                                webIntent.putExtra("url", "http://h5-notices.example/battery_notice.html ");
                                webIntent.putExtra("bgColor", R.color.white);
                                startActivity(webIntent);
                            }
                        }))
                .build());
        // Without LinkMovementMethod the ClickSpans would be drawn but would never receive taps.
        readText.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight stops the tapped span from being tinted when pressed.
        readText.setHighlightColor(ContextCompat.getColor(this, R.color.transparent));
        // On first display there are no passengers, so the fare part is multiplied by 0 and the
        // label shows "¥0".
        updatePriceText();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to the VdsAgent analytics hook before handling it.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.amount_price: {
                // The price breakdown dialog is created once. It receives the integer part of
                // totalPrice as text, taken by splitting its string on the dot, so 1280.5 gives
                // "1280". It also receives the outbound arf plus tof.
                if (orderInfoDialog == null) {
                    orderInfoDialog = new PlaneOrderInfoDialog(this, false, false,
                            (totalPrice + "").split("\\.")[0], "", goService.arf + goService.tof);
                }
                // The insurance total and passenger count are pushed in on every show. The cast to
                // int drops any fraction, so 59.9 becomes 59.
                orderInfoDialog.setInsurancePrice((int) insurancePrice);
                orderInfoDialog.setAdultCount(passengers.size());
                PlaneOrderInfoDialog dialog = orderInfoDialog;
                dialog.show();
                if (VdsAgent.isRightClass("com/rongyu/enterprisehouse100/flight/inland/dialog/PlaneOrderInfoDialog", "show", "()V", "android/app/Dialog")) {
                    VdsAgent.showDialog(dialog);
                }
                break;
            }

            case R.id.back:
                finish();
                break;
            case R.id.comfirm: {
                // The empty passenger list is checked first, so the later checks can assume at
                // least one passenger.
                if (passengers.size() == 0) {
                    ToastUtils.show(this, "请选择乘客");
                    break;
                }
                if (contact == null) {
                    ToastUtils.show(this, "请选择联系人");
                    break;
                }
                // count passengers whose names share the same pinyin
                int mCount = 0;
                for (int i = 0; i < passengers.size(); i++) {
                    if (StringUtils.isNotEmpty(passengers.get(i).name)) {
                        String name1 = CityCodeHelper.toPinyin(passengers.get(i).name);
                        for (int j = 0; j < passengers.size(); j++) {
                            String name2 = CityCodeHelper.toPinyin(passengers.get(j).name);
                            if (name1.equals(name2)) {
                                mCount++;
                            }
                        }
                        if (mCount < 2) {
                            mCount = 0;
                        }
                    }
                }
                if (mCount > 1) {
                    DialogUtils.showDialog(this, -1, "温馨提示",
                            "您填写的订单中存在姓名拼音相同的乘客，不能再同一张订单中，请" +
                                    "分为两笔订单提交", "确定");
                    break;
                }
                // With an approval present, every chosen passenger must appear among the passenger
                // names of the approved order. A single mismatch blocks submission with a toast.
                if (approveId != -1) {
                    ArrayList<String> approveNames = new ArrayList<>();
                    boolean result = true;
                    // When the approval carries no passenger list, approveNames stays empty and
                    // every passenger fails the match.
                    if (approvalInfo != null && approvalInfo.service_order != null
                            && approvalInfo.service_order.flight_order_passengers != null) {
                        for (int i = 0; i < approvalInfo.service_order.flight_order_passengers.size(); i++) {
                            approveNames.add(approvalInfo.service_order.
                                    flight_order_passengers.get(i).name);
                        }
                    }
                    for (int i = 0; i < passengers.size(); i++) {
                        // Passport holders, whose flight_id_type is "PP" or the Chinese word for
                        // passport, are matched as "surname/given_name". Other passengers are
                        // matched by name, or by the same slash form when name is empty.
                        if ("PP".equals(passengers.get(i).getDefaultCertificate().flight_id_type)
                                || "护照".equals(passengers.get(i).getDefaultCertificate().flight_id_type)) {
                            if (!approveNames.contains(passengers.get(i).surname + "/"
                                    + passengers.get(i).given_name)) {
                                result = false;
                            }
                        } else {
                            if (StringUtils.isEmpty(passengers.get(i).name)) {
                                if (!approveNames.contains(passengers.get(i).surname + "/"
                                        + passengers.get(i).given_name)) {
                                    result = false;
                                }
                            } else {
                                if (!approveNames.contains(passengers.get(i).name)) {
                                    result = false;
                                }
                            }
                        }
                    }
                    if (result) {
                        checkInsuranceThenSubmit();
                    } else {
                        ToastUtils.show(this, "所选乘机人和审批内容不符", 1);
                    }
                } else {
                    checkInsuranceThenSubmit();
                }
                break;
            }
            case R.id.contact_layout:
                // Request code 200 routes the picked contact back to onActivityResult.
                ContactPicker.pickContact(this, 4, contact, 200);
                break;
            case R.id.detail_layout:
                // The detail screen gets both legs' details, their share-flight flags, their
                // aircraft type names and the real flight numbers. Each real flight number is
                // prefixed with the airline name that RuleTextUtil derives from it.
                Intent intent = new Intent(this, PlaneShowDetailActivity.class);
                intent.putExtra("goPlaneDetail", goDetail);
                intent.putExtra("backPlaneDetail", backDetail);
                intent.putExtra("goIsShare", goService.isShare);
                intent.putExtra("goRealFlightNum", RuleTextUtil.airlineName(goService.actFlightNum) + goService.actFlightNum);
                intent.putExtra("backIsShare", backService.isShare);
                intent.putExtra("backRealFlightNum", RuleTextUtil.airlineName(backService.actFlightNum) + backService.actFlightNum);
                intent.putExtra("goRealFlightType", goService.flightTypeFullName);
                intent.putExtra("backRealFlightType", backService.flightTypeFullName);
                startActivity(intent);
                break;
            case R.id.read_layout:
                // Flips the agreement flag and swaps the check icon to match. The flag is read
                // when confirming.
                agreed = !agreed;
                if (agreed) {
                    readCheck.setImageResource(R.mipmap.check_selected);
                } else {
                    readCheck.setImageResource(R.mipmap.check_unselected);
                }
                break;
            case R.id.remark_layout: {
                Intent remarkIntent = new Intent(this, RemarkActivity.class);
                remarkIntent.putExtra("title", "国内机票备注");
                // Type 4 together with request code 400 returns the usage, the project and the
                // memo, which onActivityResult stores.
                remarkIntent.putExtra("type", 4);
                remarkIntent.putExtra("remark_use", remarkUsage);
                remarkIntent.putExtra("remark_attri", project);
                remarkIntent.putExtra("remark_memo", remarkMemo);
                startActivityForResult(remarkIntent, 400);
                break;
            }
            case R.id.rule: {
                Intent ruleIntent = new Intent(this, ShowRuleActivity.class);
                // Baggage rules may still be null if their requests have not come back yet. A
                // failed request leaves its error message in the rule field instead.
                ruleIntent.putExtra("baggage_rule", goBaggageRule);
                ruleIntent.putExtra("back_baggage_rule", backBaggageRule);
                ruleIntent.putExtra("refund_rule", goBook.tgq_show_data);
                ruleIntent.putExtra("back_refund_rule", backBook.tgq_show_data);
                ruleIntent.putExtra("isSingle", false);
                startActivity(ruleIntent);
                break;
            }
            case R.id.select_passenger:
                openPassengerSelect();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picker result for passengers. The insurance passenger lists are emptied first because
        // applyPassengersToInsurances will add the new passengers to them again.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            certificateNoticeShown = false;
            if (insurances != null && insurances.size() > 0) {
                for (int i = 0; i < insurances.size(); i++) {
                    if (insurances.get(i).ps != null && insurances.get(i).ps.size() > 0) {
                        insurances.get(i).ps.clear();
                    }
                }
            }
            ArrayList<CommonContact> result = (ArrayList<CommonContact>) data.getExtras().get("CommonContact");
            // An empty or null result leaves the previous passenger list in place.
            if (result != null && result.size() > 0) {
                passengers.clear();
                passengers.addAll(result);
            }
            // Checks passengers in order. A passenger that fails the check with 13 years, or the
            // carrier-name check with 80 years, shows a dialog whose button reopens the picker.
            // That failure also clears the whole list and stops the loop, so no partial selection
            // remains.
            for (int i = 0; i < passengers.size(); i++) {
                if (RuleTextUtil.isExpiredAfterYears(passengers.get(i).birthday, 13)) {
                    DialogUtils.showDialog(this, -1, "提示",
                            "只支持成年人购票", "知道了", new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    openPassengerSelect();
                                    dialog.dismiss();
                                }
                            });
                    passengers.clear();
                    break;
                } else if (RuleTextUtil.airlineName(goService.actFlightNum).contains("春秋") &&
                        !RuleTextUtil.isExpiredAfterYears(passengers.get(i).birthday, 80)) {
                    DialogUtils.showDialog(this, -1, "提示",
                            "春秋航空不接受80岁以上老人预订机票", "知道了", new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    openPassengerSelect();
                                    dialog.dismiss();
                                }
                            });
                    passengers.clear();
                    break;
                } else if (!certificateNoticeShown && ("PP".equals(passengers.get(i).getDefaultCertificate().flight_id_type)
                        || "护照".equals(passengers.get(i).getDefaultCertificate().flight_id_type))) {
                    DialogUtils.showDialog(this, -1, "管家提醒", "办理登机需携带所选证件", "知道了");
                    certificateNoticeShown = true;
                }
                // Marks every passenger the loop reaches as selected.
                passengers.get(i).isSelect = true;
            }
            passengerAdapter.notifyDataSetChanged();
            // Shows the contact's name and phone, or surname and given name with the phone when
            // the name is empty.
            if (contact != null) {
                if (StringUtils.isNotEmpty(contact.name)) {
                    contactText.setText(contact.name + " " + contact.mobile);
                } else {
                    contactText.setText(contact.surname + " " + contact.given_name + " " + contact.mobile);
                }
            } else {
                contactText.setText("");
            }
            // Passengers are attached to insurances only after the insurance list has loaded. This
            // path also recalculates the insurance total.
            if (insuranceLoaded && insurances.size() > 0 && insurances != null) {
                applyPassengersToInsurances();
            }
            updatePriceText();
        } else if (requestCode == 200 && resultCode == RESULT_OK) {
            ArrayList<CommonContact> contacts = (ArrayList<CommonContact>) data.getExtras().get("CommonContact");
            // Only the first picked contact is kept.
            contact = contacts.get(0);
            if (contact != null) {
                contactText.setText(contact.name + " " + contact.mobile);
            } else {
                contactText.setText("");
            }
        } else if (requestCode == 300 && resultCode == RESULT_OK) {
            // An incoming insurance list replaces the current one with the default selection
            // applied, and the totals are then recomputed.
            showInsurances((ArrayList<PlaneInsurance>) data.getExtras().get("planeInsurance"));
            recalculatePrice();
        } else if (requestCode == 400 && resultCode == RESULT_OK) {
            remarkUsage = data.getStringExtra("remark_use");
            project = (ProjectCenter) data.getExtras().get("remark_attri");
            remarkMemo = data.getStringExtra("remark_memo");
            // Combines usage, project name and memo into the summary line. A missing project
            // contributes an empty name.
            remarkText.setText(BaseBean.getRemark(remarkUsage,
                    project == null ? "" : project.name, remarkMemo));
        }
    }

    /**
     * Removes the passenger at index i. Once insurance has loaded, it first drops every insurance
     * passenger entry with the same id. It then refreshes the list and the price, which is now
     * multiplied by one fewer passenger.
     */
    public void isLightColor(int i) {
        if (insuranceLoaded) {
            for (int j = 0; j < insurances.size(); j++) {
                for (int k = 0; k < insurances.get(j).ps.size(); k++) {
                    if (passengers.get(i).id == insurances.get(j).ps.get(k).id) {
                        insurances.get(j).ps.remove(k);
                    }
                }
            }
        }
        passengers.remove(i);
        passengerAdapter.notifyDataSetChanged();
        recalculatePrice();
    }

    /**
     * Adds a separate copy of each passenger to every insurance's ps list. It relies on those
     * lists having been emptied beforehand, as in onActivityResult, to avoid duplicate entries.
     */
    private void applyPassengersToInsurances() {
        for (int i = 0; i < insurances.size(); i++) {
            for (int j = 0; j < passengers.size(); j++) {
                insurances.get(i).ps.add(passengers.get(j).copyCommonContact());
            }
        }
        recalculatePrice();
    }

    /**
     * Adds up the payment_amt of each selected insurance. An insurance with child products counts
     * only its selected children instead of its own amount. The sum is then multiplied by the
     * passenger count. For example, A at "20" plus B whose selected child is "30" and unselected
     * child is "50" gives 50, and 3 passengers make it 150.
     */
    public void recalculatePrice() {
        insurancePrice = 0;
        for (int i = 0; i < insurances.size(); i++) {
            if (insurances.get(i).isSelect) {
                if (insurances.get(i).child_product != null && insurances.get(i).child_product.size() > 0) {
                    for (int j = 0; j < insurances.get(i).child_product.size(); j++) {
                        if (insurances.get(i).child_product.get(j).isSelect) {
                            insurancePrice += Double.valueOf(insurances.get(i).child_product.get(j).payment_amt);
                        }
                    }
                } else {
                    insurancePrice += Double.valueOf(insurances.get(i).payment_amt);
                }
            }
        }
        insurancePrice *= passengers.size();
        updatePriceText();
        // Refreshes the insurance list after the price is updated, so the rows reflect the current
        // selection state.
        insuranceAdapter.notifyDataSetChanged();
    }

    /**
     * Runs after the name and approval checks. It requires the agreement, then decides whether to
     * submit directly, to ask about skipping insurance, or to refuse.
     */
    private void checkInsuranceThenSubmit() {
        if (!agreed) {
            ToastUtils.show(this, "请详细阅读订票须知及危险品乘坐须知");
            return;
        }
        // canBuy becomes true when at least one insurance is selected.
        boolean canBuy = false;
        for (int i = 0; i < insurances.size(); i++) {
            if (insurances.get(i).isSelect) {
                canBuy = true;
            }
        }
        // The no-insurance prompt applies only when a non-empty list has loaded. If loading failed
        // or returned nothing, the flow falls to the branch below and submits.
        if (!canBuy && insuranceLoaded && insurances.size() > 0) {
            // When the user's insurance setting does not allow cancelling, a message demands an
            // insurance and nothing is submitted.
            if (!UserInfo.getUserInfo(this).flight_insurance_settings.cancel_setting) {
                DialogUtils.showDialog(this, -1, "为了您的安全保障，请务必选择一款保险进行投保。");
            } else {
                // Otherwise a confirm dialog appears. The inline listener dismisses it and
                // submits, and the dismissDialog reference only closes it.
                DialogUtils.showConfirmDialog(this, -1, "温馨提示",
                        "您还没有添加行程保险,为了您的安全,建议购买", "放弃保险", "添加保险", new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                dialog.dismiss();
                                submitOrder();
                            }
                        }, PlaneNewDoubleOrderActivity::dismissDialog);
            }
        } else {
            // Counts selected insurances whose short name contains the Chinese word for delay or
            // for combination. Two or more such products block submission with a dialog.
            int size = 0;
            for (int i = 0; i < insurances.size(); i++) {
                if (insurances.get(i).isSelect) {
                    if (insurances.get(i).short_name.contains("延误") ||
                            insurances.get(i).short_name.contains("组合")) {
                        size += 1;
                    }
                }
            }
            if (size >= 2) {
                DialogUtils.showDialog(this, "航班延误险和组合先无法同时购买");
            } else {
                submitOrder();
            }
        }
    }

    /**
     * Matches the DialogInterface.OnClickListener shape, so it can be passed as a method reference
     * that just closes the dialog.
     */
    final static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }


    private void openPassengerSelect() {
        // Request code 100 brings the chosen passengers back to onActivityResult.
        ContactPicker.pickContacts(this, 4, 22, 9, passengers, 100);
    }

    /**
     * Replaces the insurance list. A non-empty list shows the card and preselects the first two
     * products, plus the first child of each when it has children. Null or empty hides the card.
     */
    private void showInsurances(List<PlaneInsurance> list) {
        insurances.clear();
        if (list != null && list.size() > 0) {
            insuranceLayout.setVisibility(View.VISIBLE);
            insurances.addAll(list);
            // The preselection here is what recalculatePrice and the no-insurance check see until
            // the user changes it.
            insurances.get(0).isSelect = true;
            if (insurances.get(0).child_product != null && insurances.get(0).child_product.size() > 0) {
                insurances.get(0).child_product.get(0).isSelect = true;
            }
            if (list.size() > 1) {
                insurances.get(1).isSelect = true;
                if (insurances.get(1).child_product != null
                        && insurances.get(1).child_product.size() > 0) {
                    insurances.get(1).child_product.get(0).isSelect = true;
                }
            }
        } else {
            insuranceLayout.setVisibility(View.GONE);
        }
        insuranceAdapter.notifyDataSetChanged();
    }

    private void updatePriceText() {
        // Per passenger, the price is the fare plus both legs' arf and tof, and the insurance
        // total is doubled. With fare 1000, fees 50 and 50, 2 passengers and an insurance total of
        // 60: 1100 × 2 + 120 = 2320, shown as "¥2320". The int cast drops any fraction.
        bookPrice = (totalPrice + goService.arf + goService.tof + backService.arf
                + backService.tof) * passengers.size() + insurancePrice * 2;
        amountPrice.setText("¥" + (int) bookPrice);
    }

    private void submitOrder() {
        // A null body means building the JSON threw, so nothing is posted.
        String body = onSureClicked();
        if (body == null) {
            ToastUtils.show(this, "订单信息有误，请重试");
            return;
        }
        // The confirm button stays disabled while the request runs and is turned back on by every
        // callback path, which prevents duplicate submissions.
        confirmButton.setEnabled(false);
        PostRequest request = RequestFactory.post(ApiUrls.FLIGHT_DOUBLE_ORDER_URL)
                .tag(orderTag);
        request.upJson(body)
                .execute(new DialogCallback<ResultResponse<List<PlaneInfoBean>>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<PlaneInfoBean>>> response) {
                        orderResults = response.body().data;
                        // Success requires exactly two orders. The first goes on as outbound data
                        // and the second as return data.
                        if (orderResults != null && orderResults.size() == 2) {
                            Intent intent = new Intent(PlaneNewDoubleOrderActivity.this, PlaneNewDoubleInfoActivity.class);
                            intent.putExtra("CalendarDate", goDate);
                            intent.putExtra("endCalendarDate", returnDate);
                            intent.putExtra("bkPrice", bookPrice);
                            intent.putExtra("from", fromCity);
                            intent.putExtra("togo", toCity);
                            intent.putExtra("goData", (Serializable) orderResults.get(0));
                            intent.putExtra("backData", (Serializable) orderResults.get(1));
                            startActivity(intent);
                            confirmButton.setEnabled(true);
                            // Closes the earlier approval, detail and service screens from the
                            // activity stack, then finishes this one.
                            ActivityStack activityStack = ActivityStack.getInstance();
                            activityStack.finishActivity(ApprovalDetailActivity.class);
                            activityStack.finishActivity(PlaneDoubleDetailActivity.class);
                            activityStack.finishActivity(PlaneServiceActivity.class);
                            finish();
                        } else {
                            confirmButton.setEnabled(true);
                            ToastUtils.show(PlaneNewDoubleOrderActivity.this, "订单提交失败，请重试");
                        }

                    }

                    @Override
                    public void onError(final HttpResponse<ResultResponse<List<PlaneInfoBean>>> response) {
                        // Shows the exception message and turns the button back on so the user can
                        // retry.
                        ToastUtils.show(PlaneNewDoubleOrderActivity.this, response.getException().getMessage());
                        confirmButton.setEnabled(true);
                    }
                });
    }

    /**
     * Fetches the baggage rule for one leg by appending the query values as-is to the baggage URL.
     * Both legs read dept_baggage_rule, because each request describes a single leg.
     */
    public void loadBaggageRule(String carrier, String cabin, final String dpt, String arr,
                                String date, final boolean isGo) {
        String myUrl = "airline_code=" + carrier +
                "&cabin=" + cabin +
                "&dept_code=" + dpt +
                "&arr_code=" + arr +
                "&sale_date=" + date;
        GetRequest request = RequestFactory.get(ApiUrls.baggageUrl + myUrl)
                .tag(baggageTag);
        request.execute(new DialogCallback<ResultResponse<PlaneBaggageBean>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<PlaneBaggageBean>> response) {
                PlaneBaggageBean bag = response.body().data;
                // An empty or missing rule leaves the field unchanged, so it stays null unless an
                // earlier call set it.
                if (bag != null && StringUtils.isNotEmpty(bag.dept_baggage_rule)) {
                    if (isGo) {
                        goBaggageRule = bag.dept_baggage_rule;
                    } else {
                        backBaggageRule = bag.dept_baggage_rule;
                    }
                }
            }

            @Override
            public void onError(final HttpResponse<ResultResponse<PlaneBaggageBean>> response) {
                // On failure the error message is stored as the rule text for that leg, and the
                // rule screen shows it.
                if (isGo) {
                    goBaggageRule = response.getException().getMessage();
                } else {
                    backBaggageRule = response.getException().getMessage();
                }
            }
        });
    }

    /**
     * Requests insurance products for both carriers. The departure time is the outbound date, a
     * hyphen and the outbound departure time, and category is 2, the same value the order body
     * sends.
     */
    private void loadInsurances() {
        GetRequest request = RequestFactory
                .get(ApiUrls.flightInsuranceUrl)
                .params("dept_com", goService.carrier)
                .params("back_com", backService.carrier)
                .params("dept_time", goDate.yyyy_MM_dd + "-" + goService.dptTime)
                .params("category", 2)
                .tag(insuranceTag);
        request.execute(new DialogCallback<ResultResponse<List<PlaneInsurance>>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<PlaneInsurance>>> response) {
                // The loaded flag is set before showInsurances, so an empty response still counts
                // as loaded.
                insuranceLoaded = true;
                List<PlaneInsurance> bag = response.body().data;
                showInsurances(bag);
            }

            @Override
            public void onError(final HttpResponse<ResultResponse<List<PlaneInsurance>>> response) {
                // A failed load leaves insuranceLoaded false. Passengers are then never attached
                // to insurances, and the skip-insurance prompt does not appear.
                ToastUtils.show(PlaneNewDoubleOrderActivity.this, response.getException().getMessage());
            }
        });
    }

    /**
     * Builds the order body. Any exception is printed and null is returned, so nothing is
     * posted.
     */
    public String onSureClicked() {
        JSONObject jsonAllString = new JSONObject();
        JSONArray ja = new JSONArray();
        JSONObject jsonContactPerson = new JSONObject();
        JSONArray jsonarray = new JSONArray();
        JSONObject jsonAllDescString = new JSONObject();
        JSONObject jsonAllReturnDescString = new JSONObject();
        JSONObject deptDescString = new JSONObject();
        JSONObject returnDeptDesrcString = new JSONObject();
        JSONObject deptRuleDescString = new JSONObject();
        JSONObject returnDeptRuleDesrcString = new JSONObject();
        try {
            // One passenger entry per chosen passenger. The name is the plain name for an idcard
            // certificate and "surname given_name" with a space otherwise. ageType is fixed at
            // "0".
            for (int i = 0; i < passengers.size(); i++) {
                JSONObject js = new JSONObject();
                if ("idcard".equals(passengers.get(i).getDefaultCertificate().kind)) {
                    js.put("name", passengers.get(i).name);
                } else {
                    js.put("name", passengers.get(i).surname + " " + passengers.get(i).given_name);
                }
                js.put("ageType", "0");
                js.put("cardType", passengers.get(i).getDefaultCertificate().flight_id_type);
                js.put("cardNo", passengers.get(i).getDefaultCertificate().no);
                js.put("sex", passengers.get(i).flight_sex);
                js.put("birthday", passengers.get(i).birthday);
                js.put("mobile", passengers.get(i).mobile);
                ja.put(js);
            }

            // Each selected insurance is sent with its own copy of the full passenger list. These
            // entries take sex from the sex field, where the passenger array uses flight_sex, and
            // send the phone under "phone".
            for (int i = 0; i < insurances.size(); i++) {
                if (insurances.get(i).isSelect) {
                    JSONObject js = new JSONObject();
                    JSONArray ps = new JSONArray();
                    for (int j = 0; j < passengers.size(); j++) {
                        Certificate sendCertificate = passengers.get(j).getDefaultCertificate();
                        JSONObject jsn = new JSONObject();
                        if ("idcard".equals(sendCertificate.kind)) {
                            jsn.put("name", passengers.get(j).name);
                        } else {
                            jsn.put("name", passengers.get(j).surname + " " + passengers.get(j).given_name);
                        }
                        jsn.put("cardType", sendCertificate.flight_id_type);
                        jsn.put("cardNo", sendCertificate.no);
                        jsn.put("sex", passengers.get(j).sex);
                        jsn.put("birthday", passengers.get(j).birthday);
                        jsn.put("phone", passengers.get(j).mobile);
                        ps.put(jsn);
                    }
                    // For a product with children, each selected child writes the same two keys.
                    // If several children are selected, the last one overwrites the earlier ones.
                    if (insurances.get(i).child_product != null &&
                            insurances.get(i).child_product.size() > 0) {
                        for (int j = 0; j < insurances.get(i).child_product.size(); j++) {
                            if (insurances.get(i).child_product.get(j).isSelect) {
                                js.put("child_product_code", insurances.get(i).child_product.get(j).product_code);
                                js.put("price", Double.parseDouble(insurances.get(i).child_product.get(j).payment_amt));
                            }
                        }
                    } else {
                        js.put("price", Double.parseDouble(insurances.get(i).payment_amt));
                    }
                    js.put("passengers", ps);
                    js.put("product_code", insurances.get(i).product_code);
                    jsonarray.put(js);
                }
            }

            // Copies the outbound refund points. The time and judge keys are added only when they
            // are non-empty.
            JSONArray jsonRefundRule = new JSONArray();
            if (goBook.tgq_show_data != null &&
                    goBook.tgq_show_data.refundPointCharges != null &&
                    goBook.tgq_show_data.refundPointCharges.size() > 0) {
                for (int i = 0; i < goBook.tgq_show_data.refundPointCharges.size(); i++) {
                    JSONObject object = new JSONObject();
                    object.put("Text", goBook.tgq_show_data.refundPointCharges.get(i).Text);
                    object.put("Price", goBook.tgq_show_data.refundPointCharges.get(i).Price);
                    if (StringUtils.isNotEmpty(goBook.tgq_show_data.refundPointCharges.get(i).time)) {
                        object.put("time", goBook.tgq_show_data.refundPointCharges.get(i).time);
                    }
                    if (StringUtils.isNotEmpty(goBook.tgq_show_data.refundPointCharges.get(i).judge)) {
                        object.put("judge", goBook.tgq_show_data.refundPointCharges.get(i).judge);
                    }
                    jsonRefundRule.put(object);
                }
            }
            JSONArray changeRuleRule = new JSONArray();
            if (goBook.tgq_show_data != null &&
                    goBook.tgq_show_data.changePointCharges != null &&
                    goBook.tgq_show_data.changePointCharges.size() > 0) {
                for (int i = 0; i < goBook.tgq_show_data.changePointCharges.size(); i++) {
                    JSONObject object = new JSONObject();
                    object.put("Text", goBook.tgq_show_data.changePointCharges.get(i).Text);
                    object.put("Price", goBook.tgq_show_data.changePointCharges.get(i).Price);
                    if (StringUtils.isNotEmpty(goBook.tgq_show_data.changePointCharges.get(i).time)) {
                        object.put("time", goBook.tgq_show_data.changePointCharges.get(i).time);
                    }
                    if (StringUtils.isNotEmpty(goBook.tgq_show_data.changePointCharges.get(i).judge)) {
                        object.put("judge", goBook.tgq_show_data.changePointCharges.get(i).judge);
                    }
                    changeRuleRule.put(object);
                }
            }
            // Both arrays are always added, empty when the leg has no rule data. The text and
            // flags follow only when tgq_show_data exists.
            deptRuleDescString.put("refundPointCharges", jsonRefundRule);
            deptRuleDescString.put("changePointCharges", changeRuleRule);
            if (goBook.tgq_show_data != null) {
                deptRuleDescString.put("tgqText", goBook.tgq_show_data.tgqText);
                deptRuleDescString.put("signText", goBook.tgq_show_data.signText);
                deptRuleDescString.put("canCharge", goBook.tgq_show_data.canCharge);
                deptRuleDescString.put("canRefund", goBook.tgq_show_data.canRefund);
                deptRuleDescString.put("allowChange", goBook.tgq_show_data.allowChange);
            }
            // The same refund and change rule building for the return leg, from backBook.
            JSONArray jsonRefundBackRule = new JSONArray();
            if (backBook.tgq_show_data != null &&
                    backBook.tgq_show_data.refundPointCharges != null &&
                    backBook.tgq_show_data.refundPointCharges.size() > 0) {
                for (int i = 0; i < backBook.tgq_show_data.refundPointCharges.size(); i++) {
                    JSONObject object = new JSONObject();
                    object.put("Text", backBook.tgq_show_data.refundPointCharges.get(i).Text);
                    object.put("Price", backBook.tgq_show_data.refundPointCharges.get(i).Price);
                    if (StringUtils.isNotEmpty(backBook.tgq_show_data.refundPointCharges.get(i).time)) {
                        object.put("time", backBook.tgq_show_data.refundPointCharges.get(i).time);
                    }
                    if (StringUtils.isNotEmpty(backBook.tgq_show_data.refundPointCharges.get(i).judge)) {
                        object.put("judge", backBook.tgq_show_data.refundPointCharges.get(i).judge);
                    }
                    jsonRefundBackRule.put(object);
                }
            }
            JSONArray changeBackRuleRule = new JSONArray();
            if (backBook.tgq_show_data != null &&
                    backBook.tgq_show_data.changePointCharges != null &&
                    backBook.tgq_show_data.changePointCharges.size() > 0) {
                for (int i = 0; i < backBook.tgq_show_data.changePointCharges.size(); i++) {
                    JSONObject object = new JSONObject();
                    object.put("Text", backBook.tgq_show_data.changePointCharges.get(i).Text);
                    object.put("Price", backBook.tgq_show_data.changePointCharges.get(i).Price);
                    if (StringUtils.isNotEmpty(backBook.tgq_show_data.changePointCharges.get(i).time)) {
                        object.put("time", backBook.tgq_show_data.changePointCharges.get(i).time);
                    }
                    if (StringUtils.isNotEmpty(backBook.tgq_show_data.changePointCharges.get(i).judge)) {
                        object.put("judge", backBook.tgq_show_data.changePointCharges.get(i).judge);
                    }
                    changeBackRuleRule.put(object);
                }
            }
            returnDeptRuleDesrcString.put("refundPointCharges", jsonRefundBackRule);
            returnDeptRuleDesrcString.put("changePointCharges", changeBackRuleRule);
            if (backBook.tgq_show_data != null) {
                returnDeptRuleDesrcString.put("tgqText", backBook.tgq_show_data.tgqText);
                returnDeptRuleDesrcString.put("signText", backBook.tgq_show_data.signText);
                returnDeptRuleDesrcString.put("canCharge", backBook.tgq_show_data.canCharge);
                returnDeptRuleDesrcString.put("canRefund", backBook.tgq_show_data.canRefund);
                returnDeptRuleDesrcString.put("allowChange", backBook.tgq_show_data.allowChange);
            }

            // The outbound flight block combines goDetail for the schedule and airports, goService
            // for the real flight number, goBook for the PNR and carrier extras, and the departure
            // vendor for cabin, origin and discount.
            deptDescString.put("flight_num", goDetail.flight_no);
            deptDescString.put("flight_real_num", goService.actFlightNum);
            deptDescString.put("stop_info", goDetail.stop_num);
            deptDescString.put("stop_city", goDetail.stop_city_name);
            deptDescString.put("stop_airport", goDetail.stop_airport);
            deptDescString.put("dept_airport_code", goDetail.dep_code);
            deptDescString.put("arr_airport_code", goDetail.arrive_code);
            deptDescString.put("dept_city", goDetail.dept_city);
            deptDescString.put("arr_city", goDetail.arr_city);
            deptDescString.put("dept_date", goDetail.dept_date);
            deptDescString.put("arr_date", goDetail.arrive_date);
            deptDescString.put("dept_time", goDetail.start_time);
            deptDescString.put("arr_time", goDetail.end_time);
            deptDescString.put("cabin", reserveDetail.departure_vendor.cabin);
            deptDescString.put("update_pnr", goBook.update_pnr);
            deptDescString.put("cabin_info", reserveDetail.departure_vendor.cabin_info);
            deptDescString.put("dept_airport", goDetail.dept_airport);
            deptDescString.put("arr_airport", goDetail.arrive_airport);
            deptDescString.put("dept_terminal", goDetail.dept_terminal);
            deptDescString.put("arr_terminal", goDetail.arrive_terminal);
            deptDescString.put("arf", goDetail.arf);
            deptDescString.put("tof", goDetail.tof);
            deptDescString.put("carrier", goDetail.carrier);
            deptDescString.put("carrier_name", goDetail.airline_name);
            deptDescString.put("real_carrier_name", StringUtils.isEmpty(goBook.act_carrier_name) ? "" : goBook.act_carrier_name);
            deptDescString.put("real_carrier", StringUtils.isEmpty(goBook.act_carrier) ? "" : goBook.act_carrier);
            deptDescString.put("flight_times", goDetail.travel_time);
            deptDescString.put("plane_code", goDetail.flight_type);
            deptDescString.put("ticket_time", StringUtils.isEmpty(goBook.ticket_time) ? "" : goBook.ticket_time);
            deptDescString.put("ticket_origin", reserveDetail.departure_vendor.ticket_origin);
            deptDescString.put("child_cabin", StringUtils.isEmpty(goBook.child_cabin) ? "" : goBook.child_cabin);
            deptDescString.put("discount", reserveDetail.departure_vendor.discount);
            deptDescString.put("tgq_rules", deptRuleDescString);
            deptDescString.put("has_meal", goDetail.has_meal);
            deptDescString.put("correct", goDetail.correct);

            // The outbound order wrapper replaces empty optional strings with "" and nests the
            // flight block.
            jsonAllDescString.put("tag", StringUtils.isEmpty(goBook.product_tag) ? "" : goBook.product_tag);
            jsonAllDescString.put("print_price", goBook.print_price);
            jsonAllDescString.put("y_price", StringUtils.isEmpty(goBook.y_price) ? "" : goBook.y_price);
            jsonAllDescString.put("client_site", StringUtils.isEmpty(goBook.client_site) ? "" : goBook.client_site);
            jsonAllDescString.put("qt", StringUtils.isEmpty(goBook.qt) ? "" : goBook.qt);
            jsonAllDescString.put("booking_tag", StringUtils.isEmpty(goBook.booking_tag) ? "" : goBook.booking_tag);
            jsonAllDescString.put("flight_info", deptDescString);

            jsonAllDescString.put("office_code", StringUtils.isEmpty(goBook.office_code) ? "" : goBook.office_code);

            // Mirrors the outbound block for the return leg, using backDetail, backService,
            // backBook and the return vendor.
            returnDeptDesrcString.put("flight_num", backDetail.flight_no);
            returnDeptDesrcString.put("flight_real_num", backService.actFlightNum);
            returnDeptDesrcString.put("stop_info", backDetail.stop_num);
            returnDeptDesrcString.put("stop_city", backDetail.stop_city_name);
            returnDeptDesrcString.put("stop_airport", backDetail.stop_airport);
            returnDeptDesrcString.put("dept_airport_code", backDetail.dep_code);
            returnDeptDesrcString.put("arr_airport_code", backDetail.arrive_code);
            returnDeptDesrcString.put("dept_city", backDetail.dept_city);
            returnDeptDesrcString.put("arr_city", backDetail.arr_city);
            returnDeptDesrcString.put("dept_date", backDetail.dept_date);
            returnDeptDesrcString.put("arr_date", backDetail.arrive_date);
            returnDeptDesrcString.put("dept_time", backDetail.start_time);
            returnDeptDesrcString.put("arr_time", backDetail.end_time);
            returnDeptDesrcString.put("cabin", reserveDetail.return_vendor.cabin);
            returnDeptDesrcString.put("update_pnr", backBook.update_pnr);
            returnDeptDesrcString.put("cabin_info", reserveDetail.return_vendor.cabin_info);
            returnDeptDesrcString.put("dept_airport", backDetail.dept_airport);
            returnDeptDesrcString.put("arr_airport", backDetail.arrive_airport);
            returnDeptDesrcString.put("dept_terminal", backDetail.dept_terminal);
            returnDeptDesrcString.put("arr_terminal", backDetail.arrive_terminal);
            returnDeptDesrcString.put("arf", backDetail.arf);
            returnDeptDesrcString.put("tof", backDetail.tof);
            returnDeptDesrcString.put("carrier", backDetail.carrier);
            returnDeptDesrcString.put("carrier_name", backDetail.airline_name);
            returnDeptDesrcString.put("real_carrier_name", StringUtils.isEmpty(backBook.act_carrier_name) ? "" : backBook.act_carrier_name);
            returnDeptDesrcString.put("real_carrier", StringUtils.isEmpty(backBook.act_carrier) ? "" : backBook.act_carrier);
            returnDeptDesrcString.put("flight_times", backDetail.travel_time);
            returnDeptDesrcString.put("plane_code", backDetail.flight_type);
            returnDeptDesrcString.put("ticket_time", StringUtils.isEmpty(backBook.ticket_time) ? "" : backBook.ticket_time);
            returnDeptDesrcString.put("ticket_origin", reserveDetail.return_vendor.ticket_origin);
            returnDeptDesrcString.put("child_cabin", StringUtils.isEmpty(backBook.child_cabin) ? "" : backBook.child_cabin);
            returnDeptDesrcString.put("discount", reserveDetail.return_vendor.discount);
            returnDeptDesrcString.put("tgq_rules", returnDeptRuleDesrcString);
            returnDeptDesrcString.put("has_meal", backDetail.has_meal);
            returnDeptDesrcString.put("correct", backDetail.correct);

            jsonAllReturnDescString.put("tag", StringUtils.isEmpty(backBook.product_tag) ? "" : backBook.product_tag);
            jsonAllReturnDescString.put("print_price", backBook.print_price);
            jsonAllReturnDescString.put("y_price", StringUtils.isEmpty(backBook.y_price) ? "" : backBook.y_price);
            jsonAllReturnDescString.put("client_site", StringUtils.isEmpty(backBook.client_site) ? "" : backBook.client_site);
            jsonAllReturnDescString.put("qt", StringUtils.isEmpty(backBook.qt) ? "" : backBook.qt);
            jsonAllReturnDescString.put("booking_tag", StringUtils.isEmpty(backBook.booking_tag) ? "" : backBook.booking_tag);
            jsonAllReturnDescString.put("flight_info", returnDeptDesrcString);
            jsonAllReturnDescString.put("office_code", StringUtils.isEmpty(backBook.office_code) ? "" : backBook.office_code);
            // The contact name falls back to surname and given name when the name is empty.
            if (StringUtils.isNotEmpty(contact.name)) {
                jsonContactPerson.put("contact", contact.name);
            } else {
                jsonContactPerson.put("contact", contact.surname + " " + contact.given_name);
            }
            jsonContactPerson.put("contactMob", contact.mobile);
            // Approval ids are added only when an approval was passed in.
            if (approveId != -1) {
                jsonAllString.put("approve_id", approveId + "");
                jsonAllString.put("approve_item_id", approveItemId);
            }
            jsonAllString.put("category", "2");
            jsonAllString.put("dept_order", jsonAllDescString);
            jsonAllString.put("return_order", jsonAllReturnDescString);
            jsonAllString.put("contact_person", jsonContactPerson);
            jsonAllString.put("insurance", jsonarray);
            jsonAllString.put("passengers", ja);
            jsonAllString.put("memo_category", remarkUsage);
            // The project id is sent as text, or as an empty string when no project is chosen.
            jsonAllString.put("project_id", project == null ? "" : project.id + "");
            jsonAllString.put("memo", remarkMemo);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return jsonAllString.toString();
    }


    /**
     * Opens an insurance's detail page in the web screen with a title bar and zoom set to 130. The
     * page URL ends with the insurance id.
     */
    public void openInsuranceDetail(PlaneInsurance insur) {
        Intent intent = new Intent(activityContext, MyWebActivityKT.class);
        intent.putExtra("hasTitle", true);
        intent.putExtra("canZoom", true);
        intent.putExtra("zoom", 130);
        intent.putExtra("title", "保险详情");
        intent.putExtra("url", ApiUrls.baseUrl + "front/insurances/yis/" + insur.id);
        startActivity(intent);
    }
}
