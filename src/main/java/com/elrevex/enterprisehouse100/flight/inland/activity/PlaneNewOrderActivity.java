/*
 * Collects passengers, a contact, insurance choices and remarks for one domestic flight, then
 * builds and posts the booking request. onCreate reads the launching extras, binds views and
 * starts the baggage-rule and insurance requests; click handlers and onActivityResult then change
 * the shared passengers and insurances lists. Each change to those lists is followed by
 * updateTotal or refreshPriceText so the price shown matches them. Pressing confirm runs onClick's
 * checks, then checkAndSubmit, then submitOrder, which posts the JSON built by onResetClicked. On
 * success it opens the order-info page and closes the earlier booking pages.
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
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneBaggageBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneDetail;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneDetailVendorBean;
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
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.unified.personal.bean.Certificate;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;
import com.elrevex.enterprisehouse100.unified.personal.contactform.ContactPicker;
import com.elrevex.enterprisehouse100.unified.remark.ProjectCenter;
import com.elrevex.enterprisehouse100.unified.remark.RemarkActivity;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.ImageLoader;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.util.span.ClickSpan;
import com.elrevex.enterprisehouse100.util.span.ClickableTextBuilder;
import com.elrevex.enterprisehouse100.util.span.SpanClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 国内机票填写订单页面。
 */
public class PlaneNewOrderActivity extends BaseActivity {

    /**
     * Travel date from the "CalendarDate" extra; the baggage and insurance requests use its
     * yyyy_MM_dd text, and it is passed on to the order-info page after a successful submit.
     */
    private CalendarDate calendarDate;
    /**
     * Origin and destination cities; initContent shows their short names, and both are forwarded
     * to the order-info page.
     */
    private City fromCity, toCity;

    /**
     * Approval id from the "approve_id" extra, or -1 when the extra is absent; -1 skips the
     * approval-passenger check and leaves the approval ids out of the request body.
     */
    private int approveId;
    /**
     * Approval item id, sent with approve_id only when approveId is not -1.
     */
    private String approveItemId;
    /**
     * Approval record whose flight_order_passengers names are the only passengers accepted when
     * approveId is set; if it or its passenger list is null, no selected passenger can match.
     */
    private PlaneInfoBean approvalDetail;
    /**
     * isChild turns on child handling (ages, fare split, ratio checks); zicaiziFlag is only handed
     * to the insurance adapter; insuranceLoaded becomes true once the insurance request succeeds,
     * even with an empty list.
     */
    private boolean isChild, zicaiziFlag, insuranceLoaded;

    //控件
    private ImageView backButton, readCheck;
    /**
     * The click targets for the back button, flight detail, passenger picking, contact, remarks
     * and the read-agreement toggle; onClick handles them by view id.
     */
    private RelativeLayout detailLayout, selectPassengerLayout, contactLayout, remarkLayout,
            readLayout;
    private TextView detailDate, detailTime, detailCity, detailAirport, amountPrice,
            selectPassengerText, ruleText, contactText, readText, confirmButton, xiamenText,
            remarkText;
    /**
     * Custom recycler views for the selected passengers and the offered insurance products; both
     * get a vertical LinearLayoutManager in initContent.
     */
    private MyRecycleView passengerRecycle, insuranceRecycle;
    private CardView insuranceLayout;
    /**
     * Built in initContent over the passengers list, so changes to that list show after
     * notifyDataSetChanged.
     */
    private OrderPassengerAdatper passengerAdapter;
    private OrderInsuranceAdapter insuranceAdapter;
    /**
     * Flight data from the "PlaneDetail" extra; supplies the display fields, the arf and tof taxes
     * in the price, and most of flight_info in the request body.
     */
    private PlaneDetail planeDetail;
    /**
     * Cabin, cabin_info, ticket_origin and discount for flight_info come from this vendor record.
     */
    private PlaneDetailVendorBean vendorDetail;
    /**
     * Booking-price record: ry_price and child_price drive the total, support_child gates child
     * fares, and tgq_show_data supplies the refund and change rules.
     */
    private BkBean bkBean;
    /**
     * Flight service from the "mGo" extra; supplies the carrier, cabin, airports and departure
     * time for both requests, and actFlightNum for the carrier-age check.
     */
    private PlaneServiceBean planeService;
    /**
     * Price-breakdown dialog, created on the first tap on the amount and then reused, with its
     * counts refreshed on each tap.
     */
    private PlaneOrderInfoDialog orderInfoDialog;
    /**
     * Notice text held as a field; none of the methods here read it.
     */
    private String ticketNotice = "注意:厦门航空公司机票进行改签,必须线下联系航空公司客服协助改签," +
            "并且以乘机人本人银行卡支付改签费用,电话95557,乘坐共享航班以客票上显示的航空公司为准.";
    private String serviceHotline = "95557";
    private CommonContact contact;
    /**
     * totalPriceText holds the whole-number total shown with the currency sign; the remark fields
     * start empty so the request body never carries null for memo_category or memo unless a remark
     * result returns null; baggageRule stays empty until the baggage request answers.
     */
    private String totalPriceText, remarkUse = "", remarkMemo = "", baggageRule = "";
    //保险集合
    private ArrayList<PlaneInsurance> insurances = new ArrayList<>();
    /**
     * insuranceTotal is the premium of all selected products multiplied by the passenger count;
     * insurancePrice is added per passenger in refreshPriceText.
     */
    private double insuranceTotal = 0, insurancePrice;
    /**
     * Selected passengers; the same instance is handed to the passenger adapter and refilled in
     * place rather than reassigned.
     */
    private ArrayList<CommonContact> passengers = new ArrayList<>();
    /**
     * Project chosen on the remark page; null means no project, which sends an empty project_id.
     */
    private ProjectCenter projectCenter;
    /**
     * readChecked starts true, so the agreement counts as accepted until the user toggles it;
     * insuranceTipShown keeps the certificate reminder to one showing per passenger selection.
     */
    private boolean readChecked = true, insuranceTipShown = false;
    //网络请求tag
    public final String submitTag = getClass().getSimpleName() + "_flight_submit_order";
    /**
     * Tag attached to the baggage-rule request in onSureClicked.
     */
    public final String baggageTag = getClass().getSimpleName() + "_flight_baggage_rule";
    /**
     * Tag attached to the insurance request in loadInsurances.
     */
    public final String insuranceTag = getClass().getSimpleName() + "_flight_inland_insurance";

    //---------初始化----------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base activity is set up before anything else here runs.
        super.onCreate(savedInstanceState);
        ImageLoader.init(this);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_plane_new_order);
        // Must run before initViews, because initViews reads isChild, and before the requests,
        // which read planeService and calendarDate.
        initIntentData();//读取页面参数
        initViews();//实例化控件
        // Fires the baggage-rule request; it only writes baggageRule, so it can start before the
        // content is filled.
        onSureClicked();//请求行李规则
        // Builds both adapters and the first price text; this needs planeDetail, bkBean and the
        // views from the steps above.
        initContent();//初始化数据
        // Runs after initContent because its success handler calls showInsurances, which uses
        // insuranceAdapter.
        loadInsurances(); //请求保险
    }

    /**
     * Reads every launch extra; getExtras() is dereferenced directly, so the page must be started
     * with extras holding CalendarDate, mGo, from, togo, PlaneDetail, Vendor and PlaneBkBean.
     */
    private void initIntentData() {
        // These casts assume each extra holds the expected serializable type; a different type
        // would throw ClassCastException here.
        calendarDate = (CalendarDate) getIntent().getExtras().get("CalendarDate");
        planeService = (PlaneServiceBean) getIntent().getExtras().get("mGo");
        fromCity = (City) getIntent().getExtras().get("from");
        toCity = (City) getIntent().getExtras().get("togo");
        planeDetail = (PlaneDetail) getIntent().getExtras().get("PlaneDetail");
        vendorDetail = (PlaneDetailVendorBean) getIntent().getExtras().get("Vendor");
        bkBean = (BkBean) getIntent().getExtras().get("PlaneBkBean");
        // getIntExtra returns -1 when there is no approval, which is the sentinel checked
        // throughout.
        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");
        approvalDetail = (PlaneInfoBean) getIntent().getExtras().get("approvalDetail");
        isChild = getIntent().getBooleanExtra("isChild", false);
        zicaiziFlag = getIntent().getBooleanExtra("zicaizi", false);
        // The contact starts as the logged-in user's name and cell number, so it is non-null until
        // the contact picker replaces it.
        contact = new CommonContact();
        contact.name = UserInfo.getUserInfo(this).name;
        contact.mobile = UserInfo.getUserInfo(this).cell;
    }

    /**
     * Looks up every view and registers this activity as the click listener; onClick then
     * dispatches on view id.
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        detailLayout = (RelativeLayout) findViewById(R.id.detail_layout);
        detailDate = (TextView) findViewById(R.id.detail_date);
        detailTime = (TextView) findViewById(R.id.detail_time);
        detailCity = (TextView) findViewById(R.id.detail_city);
        ruleText = (TextView) findViewById(R.id.rule);
        selectPassengerText = (TextView) findViewById(R.id.select_passenger);
        selectPassengerLayout = (RelativeLayout) findViewById(R.id.select_passenger_layout);
        passengerRecycle = (MyRecycleView) findViewById(R.id.ps_recycle);
        contactLayout = (RelativeLayout) findViewById(R.id.contact_layout);
        contactText = (TextView) findViewById(R.id.contact_text);
        insuranceRecycle = (MyRecycleView) findViewById(R.id.insurance_recycle); //保险容器
        remarkLayout = (RelativeLayout) findViewById(R.id.remark_layout);
        readCheck = (ImageView) findViewById(R.id.read_check);
        readText = (TextView) findViewById(R.id.read_text);
        amountPrice = (TextView) findViewById(R.id.amount_price);
        confirmButton = (TextView) findViewById(R.id.comfirm);
        insuranceLayout = (CardView) findViewById(R.id.insurance_layout);
        xiamenText = (TextView) findViewById(R.id.xiamen);
        readLayout = (RelativeLayout) findViewById(R.id.read_layout);
        remarkText = (TextView) findViewById(R.id.remark_text);
        detailAirport = (TextView) findViewById(R.id.detail_airport);

        //多点监听
        selectPassengerLayout.setOnClickListener(this);
        // All listeners are this activity, whose onClick switch must keep a case for each
        // registered id that needs handling.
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

        // 界面ui及数据处理
        if (isChild) {
            // In child mode the prompt says one adult may bring at most two children; otherwise it
            // says only adult tickets are offered.
            selectPassengerText.setText("添加乘客(1名成人最多携2名儿童)");
        } else {
            selectPassengerText.setText("添加乘客(仅支持成人票)");
        }
    }

    /**
     * Fills the flight summary, attaches the adapters, builds the clickable agreement text and
     * shows the starting price.
     */
    private void initContent() {
        // 初始化界面数据
        CalendarDate date = FlightListUtils.parseDate(planeDetail.dept_date);
        // Example: a dept_date parsing to month 5, day 9 with start_time 08:30 shows as "5-9
        // <weekday> 08:30".
        detailDate.setText(date.getMonth() + "-" + date.getDay() + " " + DateUtils.getWeekdayName(date) + " " + planeDetail.start_time);
        detailTime.setText(planeDetail.travel_time);
        detailCity.setText(fromCity.short_name + "-" + toCity.short_name);
        // Airport and terminal names are joined with no separator, then the two ends are joined
        // with " - ".
        detailAirport.setText(planeDetail.dept_airport + planeDetail.dept_terminal + " - " + planeDetail.arrive_airport + planeDetail.arrive_terminal);
        passengerRecycle.setLayoutManager(new LinearLayoutManager(this));
        insuranceRecycle.setLayoutManager(new LinearLayoutManager(this));
        // Both adapters get the activity and the live lists, so later changes appear after
        // notifyDataSetChanged.
        passengerAdapter = new OrderPassengerAdatper(this, passengers);
        passengerRecycle.setAdapter(passengerAdapter);
        // The insurance adapter also receives zicaiziFlag from the launch extras.
        insuranceAdapter = new OrderInsuranceAdapter(this, insurances, zicaiziFlag);
        insuranceRecycle.setAdapter(insuranceAdapter);


        // Two spans in the agreement sentence each open a web page: the booking notice under
        // ApiUrls.baseUrl, and a fixed page for lithium battery and dangerous goods rules.
        readText.setText(new ClickableTextBuilder.SpanBuilder("我已经阅读,并同意订票须知和锂电池及危险品乘坐须知")
                .addSpan("订票须知", new ClickSpan(
                        PlaneNewOrderActivity.this,
                        ContextCompat.getColor(this, R.color.blue),
                        new SpanClickListener() {
                            @Override
                            public void onSpanClick() {
                                Intent intent = new Intent(PlaneNewOrderActivity.this, MyWebActivityKT.class);
                                intent.putExtra("url", ApiUrls.baseUrl + "front/pages/order_notice");
                                intent.putExtra("bgColor", R.color.white);
                                startActivity(intent);
                            }
                        }))
                .addSpan("锂电池及危险品乘坐须知", new ClickSpan(
                        PlaneNewOrderActivity.this,
                        ContextCompat.getColor(this, R.color.blue),
                        new SpanClickListener() {
                            @Override
                            public void onSpanClick() {
                                Intent intent = new Intent(PlaneNewOrderActivity.this, MyWebActivityKT.class);
                                intent.putExtra("url", "http://notices.example/battery_notice.html");
                                intent.putExtra("bgColor", R.color.white);
                                startActivity(intent);
                            }
                        }))
                .build())
        ;
        // Without LinkMovementMethod the TextView would not pass taps to the ClickSpan listeners.
        readText.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight stops the tapped span from showing a coloured background.
        readText.setHighlightColor(ContextCompat.getColor(this, R.color.transparent));

        // With no passengers yet this shows ¥0, because every term in the total is multiplied by a
        // passenger count or is the still-zero insuranceTotal.
        refreshPriceText();
    }

    // 点击事件监听
    @Override
    public void onClick(View view) {
        // Each case is one of the ids registered in initViews; select_passenger and its layout
        // share one branch.
        switch (view.getId()) {
            case R.id.back:
                // Asks before leaving when passengers are chosen or a contact is set; "离开" calls
                // onLeaveConfirm and "取消" only closes the dialog.
                if ((passengers != null && passengers.size() > 0) || contact != null) {
                    DialogUtils.showConfirmDialog(this, "您的订单尚未填写完成,是否离开当前页面",
                            "取消", "离开", (dialog, which) -> dialog.dismiss(),
                            this::onLeaveConfirm);
                } else {
                    finish();
                }
                break;
            // Opens the flight detail page with the detail record, the share flag and the
            // operating flight number prefixed with its airline name.
            case R.id.detail_layout:
                Intent intent = new Intent(this, PlaneShowDetailActivity.class);
                intent.putExtra("goPlaneDetail", planeDetail);
                intent.putExtra("goIsShare", planeService.isShare);
                intent.putExtra("goRealFlightNum", RuleTextUtil.airlineName(planeService.actFlightNum) + planeService.actFlightNum);
                intent.putExtra("goRealFlightType", planeService.flightTypeFullName);
                startActivity(intent);
                break;
            // Opens the rules page in single-trip mode; the baggage text may still be empty, or
            // may hold an error message if the baggage request failed.
            case R.id.rule:
                Intent intent2 = new Intent(this, ShowRuleActivity.class);
                intent2.putExtra("isSingle", true);
                intent2.putExtra("baggage_rule", baggageRule);
                intent2.putExtra("refund_rule", bkBean.tgq_show_data);
                startActivity(intent2);
                break;
            case R.id.select_passenger:
            case R.id.select_passenger_layout:
                openPassengerSelect();
                break;
            case R.id.contact_layout:
                // Request code 200 returns the chosen contact to the second branch of
                // onActivityResult.
                ContactPicker.pickContact(this, 4, contact, 200);
                break;
            case R.id.read_layout:
                // Flips the agreement flag and swaps the check icon to match; checkAndSubmit reads
                // readChecked.
                readChecked = readChecked ? false : true;
                if (readChecked) {
                    readCheck.setImageResource(R.mipmap.check_selected);
                } else {
                    readCheck.setImageResource(R.mipmap.check_unselected);
                }
                break;
            // Opens the remark page with the current remark values; request code 400 brings the
            // edits back to onActivityResult.
            case R.id.remark_layout:
                Intent remarkIntent = new Intent(this, RemarkActivity.class);
                remarkIntent.putExtra("title", "国内机票备注");
                remarkIntent.putExtra("type", 4);
                remarkIntent.putExtra("remark_use", remarkUse);
                remarkIntent.putExtra("remark_attri", projectCenter);
                remarkIntent.putExtra("remark_memo", remarkMemo);
                startActivityForResult(remarkIntent, 400);
                break;
            case R.id.amount_price:
                // The dialog is built once with the prices and tax from bkBean and planeDetail, so
                // later price changes in bkBean would not reach it.
                if (orderInfoDialog == null) {
                    boolean hasKid = bkBean.support_child; //是否有可选儿童价格
                    String adultBase = bkBean.ry_price; //成人基准价
                    String kidBase = bkBean.child_price; //儿童基准价
                    // Airport construction fee plus fuel tax from planeDetail, e.g. arf 50 and tof
                    // 0 give a tax of 50.
                    int tax = planeDetail.arf + planeDetail.tof; //机建税费
                    orderInfoDialog = new PlaneOrderInfoDialog(this, true, hasKid, adultBase, kidBase, tax);
                }
                // The insurance total is truncated to an int, e.g. 59.5 shows as 59.
                orderInfoDialog.setInsurancePrice((int) insuranceTotal);
                int adultCount = 0;
                int childCount = 0;
                // Counts children and adults by each passenger's isChild flag, which
                // onActivityResult sets only in child mode.
                for (int i = 0; i < passengers.size(); i++) {
                    if (passengers.get(i).isChild) {
                        childCount++;
                    } else {
                        adultCount++;
                    }
                }
                orderInfoDialog.setChildCount(childCount);
                // Outside child-fare mode every passenger counts as an adult even if the child
                // count is above zero, e.g. one flagged child among three gives 3 adults and 1
                // child.
                if (isChild && bkBean.support_child) {
                    orderInfoDialog.setAdultCount(adultCount);
                } else {
                    orderInfoDialog.setAdultCount(passengers.size());
                }
                orderInfoDialog.show();
                break;
            // Checks in order: passengers present, contact present, no shared pinyin name,
            // child-to-adult ratio, then approval passengers; only then checkAndSubmit runs.
            case R.id.comfirm:
                // An empty passenger list stops here, so the checks below always have at least one
                // passenger.
                if (passengers.size() == 0) {
                    DialogUtils.showDialog(this, "请选择乘机人");
                } else if (contact == null) {
                    DialogUtils.showDialog(this, "请选择联系人");
                } else {
                    //检查是否有姓名拼音相同的乘客
                    int nameCount = 0;
                    // Each passenger with a name is compared in pinyin with every passenger,
                    // including itself, so a unique name counts 1 and is reset to 0.
                    for (int i = 0; i < passengers.size(); i++) {
                        if (StringUtils.isNotEmpty(passengers.get(i).name)) {
                            // Two different Chinese names with the same pinyin count as
                            // duplicates, e.g. passengers A and B with identical pinyin give
                            // nameCount 2 on the first outer pass.
                            String name = CityCodeHelper.toPinyin(passengers.get(i).name);
                            for (int j = 0; j < passengers.size(); j++) {
                                if (name.equals(CityCodeHelper.toPinyin(passengers.get(j).name))) {
                                    nameCount++;
                                }
                            }
                            // A count of 2 or more is kept rather than reset, so once a duplicate
                            // is found the later passes only add to it.
                            if (nameCount < 2) {
                                nameCount = 0;
                            }
                        }
                    }
                    // Any duplicate stops the submit with a notice asking for two separate orders.
                    if (nameCount > 1) {
                        DialogUtils.showDialog(this, -1, "温馨提示", "您填写的订单中存在姓名拼音相同的乘客，不能再同一张订单中，请分为两笔订单提交", "确定");
                        break;
                    }
                    //		儿童一定要跟有成人
                    if (isChild && bkBean.support_child) {
                        // Adds up children and adults by isChild, as in the amount branch.
                        int kid = 0, adult = 0;
                        for (int i = 0; i < passengers.size(); i++) {
                            if (passengers.get(i).isChild) {
                                kid++;
                            } else {
                                adult++;
                            }
                        }
                        // Children with no adult are rejected; otherwise each adult may cover two
                        // children, e.g. 1 adult and 3 children fails because 1 * 2 < 3.
                        if (kid > 0 && adult == 0) {
                            ToastUtils.show(this, "儿童必须有成人陪伴", 1);
                            break;
                        } else if (adult * 2 < kid) {
                            ToastUtils.show(this, "1名成人只能携2名儿童", 1);
                            break;
                        }
                        // With child fares and no approval, a valid ratio submits straight away;
                        // otherwise the approval-passenger check below runs.
                        if (approveId == -1) {
                            checkAndSubmit();
                            break;
                        }
                    }
                    // 判断是否选择了审批单上的乘机人
                    if (approveId != -1) {
                        // chosen starts true and is set false by any passenger whose name is not
                        // on the approval record.
                        boolean chosen = true;
                        ArrayList<String> chooseCommon = new ArrayList<>();
                        // Collects the approval passenger names; if the approval record or its
                        // passenger list is null the list stays empty and every passenger fails
                        // the match.
                        if (approvalDetail != null && approvalDetail.service_order != null && approvalDetail.service_order.flight_order_passengers != null) {
                            for (int i = 0; i < approvalDetail.service_order.flight_order_passengers.size(); i++) {
                                chooseCommon.add(approvalDetail.service_order.flight_order_passengers.get(i).name);
                            }
                        }
                        // Each selected passenger must appear on the approval record; one mismatch
                        // blocks the whole order.
                        for (int i = 0; i < passengers.size(); i++) {
                            // Passport holders ("PP" or the Chinese word for passport) are matched
                            // as "surname/given_name", e.g. ZHANG/SAN.
                            if ("PP".equals(passengers.get(i).getDefaultCertificate().flight_id_type) || "护照".equals(passengers.get(i).getDefaultCertificate().flight_id_type)) {
                                if (!chooseCommon.contains(passengers.get(i).surname + "/" + passengers.get(i).given_name)) {
                                    // 没有选择审批单中的乘机人
                                    chosen = false;
                                }
                            } else {
                                // A passenger without a name also matches by "surname/given_name";
                                // otherwise the plain name must appear in the list.
                                if (StringUtils.isEmpty(passengers.get(i).name)) {
                                    if (!chooseCommon.contains(passengers.get(i).surname + "/" + passengers.get(i).given_name)) {
                                        // 没有选择审批单中的乘机人
                                        chosen = false;
                                    }
                                } else if (!chooseCommon.contains(passengers.get(i).name)) {
                                    // 没有选择审批单中的乘机人
                                    chosen = false;
                                }
                            }

                        }
                        // A full match submits; otherwise a toast says the selected passengers do
                        // not fit the approval.
                        if (chosen) {
                            //直接提交订单
                            checkAndSubmit();
                        } else {
                            //所选乘机人和审批内容不符
                            ToastUtils.show(this, "所选乘机人和审批内容不符", 1);
                        }
                    } else {
                        checkAndSubmit();
                    }
                }
                break;
        }
    }

    /**
     * Target of the "离开" button in the back dialog; it closes the dialog before finishing the
     * page.
     */
    final void onLeaveConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish(); // 离开
    }

    //获取数据
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 returns from the passenger picker opened by openPassengerSelect.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            // 选择旅客成功
            insuranceTipShown = false;
            // Empties each insurance's per-product passenger list so addContactsToInsurances below
            // does not add the new passengers on top of old copies.
            if (insurances != null && insurances.size() > 0) {
                for (int i = 0; i < insurances.size(); i++) {
                    if (insurances.get(i).ps != null && insurances.get(i).ps.size() > 0) {
                        insurances.get(i).ps.clear();
                    }
                }
            }
            // The picked list replaces passengers only when it is non-empty; an empty or missing
            // result keeps the previous selection.
            ArrayList<CommonContact> cc = (ArrayList<CommonContact>) data.getExtras().get("CommonContact");
            if (cc != null && cc.size() > 0) {
                passengers.clear();
                passengers.addAll(cc);
            }
            // For each passenger, checks the age rules for the page mode, then the carrier age
            // rule, then shows the certificate reminder.
            for (int i = 0; i < passengers.size(); i++) {
                if (isChild) {
                    // Only ages strictly between 1 and 12 set isChild, and nothing here sets it
                    // back to false. This runs only when the page is in child mode.
                    if (RuleTextUtil.yearsSince(passengers.get(i).birthday) > 1 && RuleTextUtil.yearsSince(passengers.get(i).birthday) < 12) {
                        passengers.get(i).isChild = true;
                    }
                } else {
//			成人
                    if (RuleTextUtil.isExpiredAfterYears(passengers.get(i).birthday, 13)) {
                        // A true result from the age check shows a notice that only adults may
                        // book, clears every passenger and stops the loop; tapping the button
                        // reopens the picker.
                        DialogUtils.showDialog(this, -1, "提示", "只支持成年人购票", "知道了", (dialogInterface, i1) -> {
                            openPassengerSelect();
                            dialogInterface.dismiss();
                        });
                        passengers.clear();
                        break;
                    }
                }
                // Applies only when the airline name from RuleTextUtil contains 春秋.
                if (RuleTextUtil.airlineName(planeService.actFlightNum).contains("春秋")) {
//								春秋航空不接受80岁以上老人预订
                    if (!RuleTextUtil.isExpiredAfterYears(passengers.get(i).birthday, 80)) {
                        // When the age check returns false, a notice says this airline does not
                        // accept passengers over 80; the list is cleared and the picker reopens
                        // from the button.
                        DialogUtils.showDialog(this, -1, "提示", "春秋航空不接受80岁以上老人预订机票", "知道了", (dialogInterface, i1) -> {
                            openPassengerSelect();
                            dialogInterface.dismiss();
                        });
                        passengers.clear();
                        break;
                    }
                }
//			使用护照时提示携带所选证件
                if (!insuranceTipShown && (("PP".equals(passengers.get(i).getDefaultCertificate().flight_id_type)) || ("护照".equals(passengers.get(i).getDefaultCertificate().flight_id_type)))) {
                    // The reminder to carry the chosen document shows at most once per selection,
                    // for the first passenger using a passport.
                    DialogUtils.showDialog(this, -1, "管家提醒", "办理登机需携带所选证件", "知道了");
                    insuranceTipShown = true;
                }
                // Clears the picker's selection flag on each kept passenger.
                passengers.get(i).isSelect = false;
            }

//			儿童一定要跟有成人
            if (isChild && bkBean.support_child) {
                // Applies the same ratio rules as confirm, but here they only warn; the selection
                // is kept and submit checks again.
                int kid = 0, adult = 0;
                for (int i = 0; i < passengers.size(); i++) {
                    if (passengers.get(i).isChild) {
                        kid++;
                    } else {
                        adult++;
                    }
                }
                if (kid > 0 && adult == 0) {
                    ToastUtils.show(this, "儿童必须有成人陪伴", 1);
                } else if (adult * 2 < kid) {
                    ToastUtils.show(this, "1名成人只能携2名儿童", 1);
                }
            }

            // Refreshes the contact text, using the surname and given name when name is empty.
            if (contact != null) {
                if (StringUtils.isNotEmpty(contact.name)) {
                    contactText.setText(contact.name + " " + contact.mobile);
                } else {
                    contactText.setText(contact.surname + " " + contact.given_name + " " +
                            contact.mobile);
                }
            } else {
                contactText.setText("");
            }
            // The adapter is refreshed after the age checks, so a cleared list shows as empty.
            passengerAdapter.notifyDataSetChanged();

            // Insurance copies are added only after the insurance request has succeeded; before
            // that, addContactsToInsurances is not called.
            if (insuranceLoaded && insurances.size() > 0 && insurances != null)
                addContactsToInsurances();
            // Recomputes insuranceTotal and the price for the new passenger count.
            updateTotal();
        } else if (requestCode == 200 && resultCode == RESULT_OK) {
            // Request 200 returns from the contact picker opened in onClick.
            ArrayList<CommonContact> selectedContact = (ArrayList<CommonContact>) data.getExtras().get("CommonContact");
            // Only the first picked contact is kept; an empty list would throw
            // IndexOutOfBoundsException here.
            contact = selectedContact.get(0);
            if (contact != null) {
                contactText.setText(contact.name + " " + contact.mobile);
            } else {
                contactText.setText("");
            }
        } else if (requestCode == 300 && resultCode == RESULT_OK) {
            // Request 300 returns a product list that replaces the shown insurances.
            List<PlaneInsurance> planeInsurances = (ArrayList<PlaneInsurance>) data.getExtras().get("planeInsurance");
            // showInsurances preselects the first two products again; the total is not recomputed
            // here.
            showInsurances(planeInsurances);
        } else if (requestCode == 400 && resultCode == RESULT_OK) {
            //管理备注
            remarkUse = data.getStringExtra("remark_use");
            // Request 400 returns the remark values; projectCenter may come back null.
            projectCenter = (ProjectCenter) data.getExtras().get("remark_attri");
            remarkMemo = data.getStringExtra("remark_memo");
            // A null project is passed as an empty name to the remark summary text.
            remarkText.setText(BaseBean.getRemark(remarkUse, projectCenter == null ? "" : projectCenter.name, remarkMemo));
        }
    }

    /**
     * Replaces the shown products with the given list, preselecting the first product, the second
     * if there is one, and each one's first sub-product.
     */
    private void showInsurances(List<PlaneInsurance> planeInsurances) {
        // The list is cleared and refilled in place, keeping the instance that initContent handed
        // to the insurance adapter.
        insurances.clear();
        // A null or empty list hides the whole insurance card.
        if (planeInsurances != null && planeInsurances.size() > 0) {
            insuranceLayout.setVisibility(View.VISIBLE);
            insurances.addAll(planeInsurances);
            // Example: with three products, products 0 and 1 start selected and product 2 does
            // not.
            insurances.get(0).isSelect = true;
            if (insurances.get(0).child_product != null && insurances.get(0).child_product.size() > 0) {
                insurances.get(0).child_product.get(0).isSelect = true;
            }
            // The second product is preselected only when the list has more than one entry.
            if (planeInsurances.size() > 1) {
                insurances.get(1).isSelect = true;
                if (insurances.get(1).child_product != null && insurances.get(1).child_product.size() > 0) {
                    insurances.get(1).child_product.get(0).isSelect = true;
                }
            }
        } else {
            insuranceLayout.setVisibility(View.GONE);
        }
        // Redraws the rows; callers that need a new price call updateTotal themselves.
        insuranceAdapter.notifyDataSetChanged();
    }

    //----------------------公共方法--------------------

    private void openPassengerSelect() {
        // Request code 100 brings the picked passengers back to onActivityResult; the current list
        // is passed in as the starting selection.
        ContactPicker.pickContacts(this, 4, 22, 9, passengers, 100);
    }

    /**
     * Removes the passenger at position, first dropping that passenger's copies from every
     * insurance's list by id, then updates the price.
     */
    public void isLightColor(int position) {
        // Before the insurance request succeeds, no copies were added, so only the passenger list
        // changes.
        if (insuranceLoaded) {
            for (int i = 0; i < insurances.size(); i++) {
                for (int j = 0; j < insurances.get(i).ps.size(); j++) {
                    if (passengers.get(position).id == insurances.get(i).ps.get(j).id) {
                        insurances.get(i).ps.remove(j);
                    }
                }
            }
        }
        // Must come after the insurance loop, which reads passengers.get(position) to find the id.
        passengers.remove(position);
        passengerAdapter.notifyDataSetChanged();
        updateTotal();
    }

    /**
     * Appends a copy of each passenger to each product's ps list; e.g. 2 products and 3 passengers
     * give 3 copies per product, 6 in all.
     */
    private void addContactsToInsurances() {
        for (int i = 0; i < insurances.size(); i++) {
            for (int j = 0; j < passengers.size(); j++) {
                insurances.get(i).ps.add(passengers.get(j).copyCommonContact());
            }
        }
        updateTotal();
    }

    /**
     * Sums the per-passenger premium of the selected products, multiplies by the passenger count
     * and redraws the price and insurance rows.
     */
    public void updateTotal() {
        // Resets before summing so repeated calls do not add to an old total.
        insuranceTotal = 0;
        for (int i = 0; i < insurances.size(); i++) {
            if (insurances.get(i).isSelect) {
                // A product with sub-products is priced only by its selected sub-products; its own
                // payment_amt is used only when it has none.
                if (insurances.get(i).child_product != null && insurances.get(i).child_product.size() > 0) {
                    for (int j = 0; j < insurances.get(i).child_product.size(); j++) {
                        if (insurances.get(i).child_product.get(j).isSelect) {
                            // payment_amt is a string; Double.valueOf throws NumberFormatException
                            // if it is not numeric.
                            insuranceTotal += Double.valueOf(insurances.get(i).child_product.get(j).payment_amt);
                        }
                    }
                } else {
                    insuranceTotal += Double.valueOf(insurances.get(i).payment_amt);
                }
            }
        }
        // Example: selected premiums of 20 and 30 give 50 per passenger; with 3 passengers
        // insuranceTotal is 150.
        insuranceTotal = insuranceTotal * passengers.size();
        refreshPriceText();
        insuranceAdapter.notifyDataSetChanged();
    }

    /**
     * 刷新当前需要支付的金额
     */
    private void refreshPriceText() {
        // Adult fare per passenger is ry_price plus arf and tof, e.g. "500" + 50 + 0 = 550.
        double baseFare = Double.valueOf(bkBean.ry_price) + planeDetail.arf + planeDetail.tof;
        // Adds insurancePrice to each passenger's fare.
        double baseFareAddIns = baseFare + insurancePrice;
        double total;
        // Child fares apply only when the page is in child mode and bkBean.support_child is true.
        if (isChild && bkBean.support_child) {
            int childCount = 0;
            int adultCount = 0;
            for (int i = 0; i < passengers.size(); i++) {
                if (passengers.get(i).isChild) {
                    childCount++;
                } else {
                    adultCount++;
                }
            }
            // Example: child_price 300, insurancePrice 0, 1 child, 2 adults at 550 and
            // insuranceTotal 90 give 300 + 1100 + 90 = 1490.
            total = (Double.valueOf(bkBean.child_price) + insurancePrice) * childCount + baseFareAddIns * adultCount + insuranceTotal;
            // The cast to int drops any fraction, e.g. 1490.8 shows as 1490.
            totalPriceText = "" + (int) total;
        } else {
            // Without child fares every passenger pays the adult fare, e.g. 2 × 550 + 60 = 1160.
            total = passengers.size() * baseFareAddIns + insuranceTotal;
            totalPriceText = "" + (int) total;
        }

        amountPrice.setText("¥" + totalPriceText);
    }

    /**
     * Final gate before posting: the agreement must be accepted, an insurance must be chosen or
     * skipped as the company setting allows, and delay and combination cover cannot both be
     * chosen.
     */
    private void checkAndSubmit() {
        // When the agreement is unchecked, the order is not posted and a toast asks the user to
        // read the notices.
        if (readChecked) {
            //有无选择保险
            boolean insuranceSelected = false;
            // True when at least one product is selected.
            for (int i = 0; i < insurances.size(); i++) {
                if (insurances.get(i).isSelect) insuranceSelected = true;
            }
            // The insurance prompt applies only after the insurance request has succeeded with
            // products; if it failed or returned none, the order goes to the delay check.
            if (!insuranceSelected && insuranceLoaded && insurances.size() > 0) {
                //企业配置是否允许取消保险，接口返回cancel_setting
                if (UserInfo.getUserInfo(this).flight_insurance_settings.cancel_setting) {
                    //企业配置允许取消保险，保险未被选择，提示
                    DialogUtils.showConfirmDialog(this, -1, "温馨提示",
                            "您还没有添加行程保险,为了您的安全,建议购买",
                            "放弃保险", "添加保险",
                            (dialog, which) -> {
                                // This button is "放弃保险" (skip insurance), so it submits without
                                // cover; "添加保险" only closes the dialog.
                                dialog.dismiss();
                                submitOrder();
                            },
                            (dialog, which) -> dialog.dismiss());
                } else {
                    //企业配置不允许取消保险，保险未被选择
                    DialogUtils.showDialog(this, -1, "为了您的安全保障，请务必选择一款保险进行投保。");
                }
            } else {
                //遍历判断是否有重复的延误或组合险
                int count = 0;
                // Counts selected products whose short name contains 延误 (delay) or 组合
                // (combination).
                for (int i = 0; i < insurances.size(); i++) {
                    if (insurances.get(i).isSelect &&
                            (insurances.get(i).short_name.contains("延误") ||
                                    insurances.get(i).short_name.contains("组合"))) {
                        count++;
                    }
                }
                // Two or more, e.g. one delay product plus one combination product, blocks the
                // submit.
                if (count >= 2) {
                    DialogUtils.showDialog(this, "航班延误险和组合险无法同时购买");
                } else {
                    submitOrder();
                }
            }
        } else {
            ToastUtils.show(this, "请详细阅读订票须知及危险品乘坐须知");
            confirmButton.setEnabled(true);
        }
    }

    /**
     * Builds the request body and posts it; the confirm button is disabled while the request runs
     * and re-enabled on every result path.
     */
    private void submitOrder() {
        // A null body means building the JSON threw, so nothing is posted.
        String body = onResetClicked();
        if (body == null) {
            ToastUtils.show(this, "订单提交失败");
            return;
        }
        // Disabled before posting so a second tap cannot post the same order twice.
        confirmButton.setEnabled(false);
        // The response data is a list of created orders; only the first is used.
        RequestFactory.post(ApiUrls.flightOrderUrl).tag(submitTag).upJson(body).execute(new DialogCallback<ResultResponse<List<PlaneInfoBean>>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<PlaneInfoBean>>> httpResponse) {
                // httpResponse.body() is dereferenced directly, so a null body would throw here.
                List<PlaneInfoBean> orderData = httpResponse.body().data;
                // An empty or missing order list is treated as a failed submit.
                if (orderData != null && orderData.size() > 0) {
                    Intent intent = new Intent(PlaneNewOrderActivity.this, PlaneNewInfoActivity.class);
                    intent.putExtra("orderData", orderData.get(0));
                    intent.putExtra("bkPrice", bkBean.ry_price);
                    intent.putExtra("CalendarDate", calendarDate);
                    intent.putExtra("from", fromCity);
                    intent.putExtra("togo", toCity);
                    startActivity(intent);
                    // Re-enabled before finishing so the button is usable if the page is kept.
                    confirmButton.setEnabled(true);
                    // Closes the approval, flight detail and service pages from the activity stack
                    // so going back does not return to a booked flight.
                    ActivityStack as = ActivityStack.getInstance();
                    as.finishActivity(ApprovalDetailActivity.class);
                    as.finishActivity(PlaneDetailActivity.class);
                    as.finishActivity(PlaneServiceActivity.class);
                    finish();
                } else {
                    ToastUtils.show(PlaneNewOrderActivity.this, "订单提交失败");
                    confirmButton.setEnabled(true);
                }
            }

            // On error the exception message is shown and the button is re-enabled for another
            // try.
            @Override
            public void onError(HttpResponse<ResultResponse<List<PlaneInfoBean>>> httpResponse) {
                ToastUtils.show(PlaneNewOrderActivity.this, httpResponse.getException().getMessage());
                confirmButton.setEnabled(true);
            }
        });
    }

    /**
     * 获取行李托运规则
     */
    public void onSureClicked() {
        // Asks for the baggage rule of this carrier, cabin, route and sale date.
        RequestFactory.get(ApiUrls.baggageUrl)
                .params("airline_code", planeService.carrier)
                .params("cabin", planeService.cabin)
                .params("dept_code", planeService.dpt)
                .params("arr_code", planeService.arr)
                .params("sale_date", calendarDate.yyyy_MM_dd)
                .tag(baggageTag)
                .execute(new DialogCallback<ResultResponse<PlaneBaggageBean>>(this) {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<PlaneBaggageBean>> httpResponse) {
                        // A missing data object or empty rule leaves baggageRule unchanged.
                        PlaneBaggageBean data = httpResponse.body().data;
                        if (data != null) {
                            if (StringUtils.isNotEmpty(data.dept_baggage_rule)) {
                                baggageRule = data.dept_baggage_rule;
                            }
                        }
                    }

                    // On failure the exception message itself is stored and later shown on the
                    // rules page as baggage text.
                    @Override
                    public void onError(HttpResponse<ResultResponse<PlaneBaggageBean>> httpResponse) {
                        //getException()可以获得异常信息
                        baggageRule = httpResponse.getException().getMessage();
                    }
                });
    }

    /**
     * 获取保险数据
     */
    private void loadInsurances() {
        // Asks for insurance products for this carrier and departure, with category 1.
        RequestFactory.get(ApiUrls.flightInsuranceUrl)
                .params("dept_com", planeService.carrier)
                .params("dept_time", calendarDate.yyyy_MM_dd + "-" + planeService.dptTime)
                .params("category", 1)
                .tag(insuranceTag)
                .execute(new DialogCallback<ResultResponse<List<PlaneInsurance>>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<PlaneInsurance>>> httpResponse) {
                        // Set before showing the list, so an empty list still counts as loaded.
                        insuranceLoaded = true;
                        List<PlaneInsurance> data = httpResponse.body().data;
                        // Preselects up to two products; insuranceTotal is not updated here, so
                        // the preselected premiums are counted on the next updateTotal call.
                        showInsurances(data);
                    }

                    // On error insuranceLoaded stays false, so checkAndSubmit skips the insurance
                    // prompt and passenger copies are not added.
                    @Override
                    public void onError(HttpResponse<ResultResponse<List<PlaneInsurance>>> httpResponse) {
                        ToastUtils.show(PlaneNewOrderActivity.this, httpResponse.getException().getMessage());
                    }
                });
    }

    /**
     * Opens the product detail page with a title, zoom at 130 and the insurance id appended to the
     * URL path.
     */
    public void openInsuranceDetail(PlaneInsurance insurance) {
        // activityContext comes from BaseActivity.
        Intent intent = new Intent(activityContext, MyWebActivityKT.class);
        intent.putExtra("hasTitle", true);
        intent.putExtra("canZoom", true);
        intent.putExtra("zoom", 130);
        intent.putExtra("title", "保险详情");
        intent.putExtra("url", ApiUrls.baseUrl + "front/insurances/yis/" + insurance.id);
        startActivity(intent);
    }

    /**
     * 生成提交订单的请求参数
     */
    public String onResetClicked() {
        // Builds the order body; any exception while building returns null, which submitOrder
        // reports as a failed submit.
        JSONObject jsonObject = new JSONObject();
        JSONArray passengersArray = new JSONArray();
        JSONObject contactPerson = new JSONObject();
        JSONArray insuranceArray = new JSONArray();
        JSONObject deptOrder = new JSONObject();
        JSONObject flightInfo = new JSONObject();
        JSONObject tgqRules = new JSONObject();

        try {
            // One passenger entry per selected passenger, in list order.
            for (int i = 0; i < passengers.size(); i++) {
                JSONObject passenger = new JSONObject();
                Certificate certificate = passengers.get(i).getDefaultCertificate();
                //身份证用name，其他证件用"姓 名"
                if ("idcard".equals(certificate.kind)) {
                    // Identity-card holders are sent by name; others by "surname given_name" with
                    // a space, e.g. ZHANG SAN.
                    passenger.put("name", passengers.get(i).name);
                } else {
                    passenger.put("name", passengers.get(i).surname + " " + passengers.get(i).given_name);
                }
                // ageType "1" marks a child and "0" an adult, following isChild.
                if (passengers.get(i).isChild) {
                    passenger.put("ageType", "1");//0成人，1儿童
                } else {
                    passenger.put("ageType", "0");
                }
                // Document type and number come from each passenger's default certificate.
                passenger.put("cardType", certificate.flight_id_type);
                passenger.put("cardNo", certificate.no);
                passenger.put("sex", passengers.get(i).flight_sex);
                passenger.put("birthday", passengers.get(i).birthday);
                passenger.put("mobile", passengers.get(i).mobile);
                passengersArray.put(passenger);
            }

            // Only selected products are sent, each listing every passenger.
            for (int i = 0; i < insurances.size(); i++) {
                if (insurances.get(i).isSelect) {
                    JSONObject insurance = new JSONObject();
                    JSONArray InsurancePassengers = new JSONArray();
                    for (int j = 0; j < passengers.size(); j++) {
                        Certificate certificate = passengers.get(j).getDefaultCertificate();
                        JSONObject InsurancePassenger = new JSONObject();
                        if ("idcard".equals(certificate.kind)) {
                            InsurancePassenger.put("name", passengers.get(j).name);
                        } else {
                            InsurancePassenger.put("name", passengers.get(j).surname + " " + passengers.get(j).given_name);
                        }
                        InsurancePassenger.put("cardType", certificate.flight_id_type);
                        InsurancePassenger.put("cardNo", certificate.no);
                        // Insurance entries take sex from the sex field, while the passenger
                        // entries above use flight_sex.
                        InsurancePassenger.put("sex", passengers.get(j).sex);
                        InsurancePassenger.put("birthday", passengers.get(j).birthday);
                        InsurancePassenger.put("phone", passengers.get(j).mobile);
                        InsurancePassengers.put(InsurancePassenger);
                    }
                    // A product with sub-products sends the code and price of its selected
                    // sub-product; if several are selected, the last one overwrites the earlier
                    // ones.
                    if (insurances.get(i).child_product != null && insurances.get(i).child_product.size() > 0) {
                        for (int j = 0; j < insurances.get(i).child_product.size(); j++) {
                            if (insurances.get(i).child_product.get(j).isSelect) {
                                insurance.put("child_product_code", insurances.get(i).child_product.get(j).product_code);
                                insurance.put("price", Double.parseDouble(insurances.get(i).child_product.get(j).payment_amt));
                            }
                        }
                    } else {
                        // A product with no sub-products sends its own payment_amt as the price.
                        insurance.put("price", Double.parseDouble(insurances.get(i).payment_amt));
                    }
                    insurance.put("passengers", InsurancePassengers);
                    // The parent product code is sent in both cases.
                    insurance.put("product_code", insurances.get(i).product_code);
                    insuranceArray.put(insurance);
                }
            }

            // Copies each refund rule, adding time and judge only when they are non-empty.
            JSONArray refundPointCharges = new JSONArray();
            if (bkBean.tgq_show_data != null && bkBean.tgq_show_data.refundPointCharges != null && bkBean.tgq_show_data.refundPointCharges.size() > 0) {
                for (int i = 0; i < bkBean.tgq_show_data.refundPointCharges.size(); i++) {
                    JSONObject item = new JSONObject();
                    item.put("Text", bkBean.tgq_show_data.refundPointCharges.get(i).Text);
                    item.put("Price", bkBean.tgq_show_data.refundPointCharges.get(i).Price);
                    if (StringUtils.isNotEmpty(bkBean.tgq_show_data.refundPointCharges.get(i).time)) {
                        item.put("time", bkBean.tgq_show_data.refundPointCharges.get(i).time);
                    }
                    if (StringUtils.isNotEmpty(bkBean.tgq_show_data.refundPointCharges.get(i).judge)) {
                        item.put("judge", bkBean.tgq_show_data.refundPointCharges.get(i).judge);
                    }
                    refundPointCharges.put(item);
                }
            }

            // Change rules are copied the same way as refund rules.
            JSONArray changePointCharges = new JSONArray();
            if (bkBean.tgq_show_data != null && bkBean.tgq_show_data.changePointCharges != null && bkBean.tgq_show_data.changePointCharges.size() > 0) {
                for (int i = 0; i < bkBean.tgq_show_data.changePointCharges.size(); i++) {
                    JSONObject item = new JSONObject();
                    item.put("Text", bkBean.tgq_show_data.changePointCharges.get(i).Text);
                    item.put("Price", bkBean.tgq_show_data.changePointCharges.get(i).Price);
                    if (StringUtils.isNotEmpty(bkBean.tgq_show_data.changePointCharges.get(i).time)) {
                        item.put("time", bkBean.tgq_show_data.changePointCharges.get(i).time);
                    }
                    if (StringUtils.isNotEmpty(bkBean.tgq_show_data.changePointCharges.get(i).judge)) {
                        item.put("judge", bkBean.tgq_show_data.changePointCharges.get(i).judge);
                    }
                    changePointCharges.put(item);
                }
            }

            // Both arrays are added even when empty.
            tgqRules.put("refundPointCharges", refundPointCharges);
            tgqRules.put("changePointCharges", changePointCharges);
            // Unlike the charge lists above, tgq_show_data is read here without a null check; a
            // null value ends in the catch below and no body.
            tgqRules.put("tgqText", bkBean.tgq_show_data.tgqText);
            tgqRules.put("signText", bkBean.tgq_show_data.signText);
            tgqRules.put("canCharge", bkBean.tgq_show_data.canCharge);
            tgqRules.put("canRefund", bkBean.tgq_show_data.canRefund);
            tgqRules.put("allowChange", bkBean.tgq_show_data.allowChange);

            // Flight fields come from planeDetail, except the operating flight number from
            // planeService and the cabin fields from vendorDetail.
            flightInfo.put("flight_num", planeDetail.flight_no);
            flightInfo.put("flight_real_num", planeService.actFlightNum);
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
            // update_pnr and the other booking-specific fields come from bkBean.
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
            // Optional carrier and ticketing fields fall back to an empty string when empty.
            flightInfo.put("real_carrier_name", StringUtils.isEmpty(bkBean.act_carrier_name) ? "" : bkBean.act_carrier_name);
            flightInfo.put("real_carrier", StringUtils.isEmpty(bkBean.act_carrier) ? "" : bkBean.act_carrier);
            flightInfo.put("flight_times", planeDetail.travel_time);
            flightInfo.put("plane_code", planeDetail.flight_type);
            flightInfo.put("ticket_time", StringUtils.isEmpty(bkBean.ticket_time) ? "" : bkBean.ticket_time);
            flightInfo.put("ticket_origin", vendorDetail.ticket_origin);
            flightInfo.put("child_cabin", StringUtils.isEmpty(bkBean.child_cabin) ? "" : bkBean.child_cabin);
            flightInfo.put("discount", vendorDetail.discount);
            flightInfo.put("tgq_rules", tgqRules);
            flightInfo.put("has_meal", planeDetail.has_meal);
            flightInfo.put("correct", planeDetail.correct);

            // Optional order fields fall back to an empty string; print_price is sent as stored.
            deptOrder.put("tag", StringUtils.isEmpty(bkBean.product_tag) ? "" : bkBean.product_tag);
            deptOrder.put("print_price", bkBean.print_price);
            deptOrder.put("y_price", StringUtils.isEmpty(bkBean.y_price) ? "" : bkBean.y_price);
            deptOrder.put("client_site", StringUtils.isEmpty(bkBean.client_site) ? "" : bkBean.client_site);
            deptOrder.put("qt", StringUtils.isEmpty(bkBean.qt) ? "" : bkBean.qt);
            deptOrder.put("booking_tag", StringUtils.isEmpty(bkBean.booking_tag) ? "" : bkBean.booking_tag);
            deptOrder.put("flight_info", flightInfo);
            deptOrder.put("office_code", StringUtils.isEmpty(bkBean.office_code) ? "" : bkBean.office_code);

            // 联系人中外文姓名分开
            if (StringUtils.isNotEmpty(contact.name)) {
                // Uses the contact's name when present, otherwise "surname given_name".
                contactPerson.put("contact", contact.name);
            } else {
                contactPerson.put("contact", contact.surname + " " + contact.given_name);
            }
            // contact is dereferenced without a null check; onClick blocks submit when it is null.
            contactPerson.put("contactMob", contact.mobile);
            // 审批单信息
            if (approveId != -1) {
                // Approval ids are included only when the page was opened from an approval.
                jsonObject.put("approve_id", approveId + "");
                jsonObject.put("approve_item_id", approveItemId);
            }
            // Category "1" matches the category sent with the insurance request.
            jsonObject.put("category", "1"); // 机票；
            jsonObject.put("dept_order", deptOrder);
            jsonObject.put("contact_person", contactPerson);
            jsonObject.put("insurance", insuranceArray);
            jsonObject.put("passengers", passengersArray);
            jsonObject.put("memo_category", remarkUse);
            // A missing project sends an empty project_id; otherwise the id is sent as text.
            jsonObject.put("project_id", projectCenter == null ? "" : projectCenter.id + "");//项目id
            jsonObject.put("memo", remarkMemo);//备注
        } catch (Exception ex) {
            // The stack trace is printed and null is returned so the caller posts nothing.
            ex.printStackTrace();
            return null;
        }
        // An exception while building passengers, insurance or flight data returns null above,
        // so no incomplete body is posted.
        return jsonObject.toString();
    }
}
