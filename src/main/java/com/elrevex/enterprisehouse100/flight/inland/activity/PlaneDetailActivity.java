/*
 * Shows the fares for one chosen domestic flight and lets the user pick one to book or to read its
 * rules. onCreate reads the trip from the launching intent and then GETs the flight detail and
 * vendor quotes. The quotes are split into an economy list and an "other" list, which two tabs
 * swap into a shared PlaneQuoteAdapter. The public methods requestBk and loadRules take a chosen
 * vendor. requestBk posts a booking check and then opens PlaneOrderActivity. loadRules fires
 * refund-change and baggage requests in parallel, and their callbacks meet in
 * releaseVelocityTracker to open ShowRuleActivity once both have finished.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.flight.inland.adapter.PlaneQuoteAdapter;
import com.elrevex.enterprisehouse100.flight.inland.bean.BkBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.DetailRuleBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneBaggageBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneBkBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneBkTgqBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneDetail;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneDetailBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneDetailVendorBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneServiceBean;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaneDetailActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Filled in place by fetchPlaneDetail with vendors whose cabin_info contains 经济舱. It is handed
     * to seatAdapter at construction and again whenever tab 0 is selected.
     */
    public List<PlaneDetailVendorBean> economyVendors = new ArrayList<>();//经济舱价格列表
    /**
     * Receives every vendor whose cabin_info is empty or lacks 经济舱. It is shown only on tab 1.
     */
    public List<PlaneDetailVendorBean> otherVendors = new ArrayList<>();//其它价格列表

    /**
     * Each request kind gets its own tag built from the runtime class's simple name, so the
     * detail, booking-check, refund-rule and baggage requests can be told apart.
     */
    public final String singleDetailTag = getClass().getSimpleName() + "_flight_single_detail";
    public final String singleDetailBkTag = getClass().getSimpleName() + "_flight_single_detail_bk";
    public final String refundChangeTag = getClass().getSimpleName() + "_flight_sing_refund_change";

    private TabLayout tabLayout;

    private PlaneServiceBean serviceBean;
    private CalendarDate departureDate;
    private City fromCity, toCity;
    private String baggageRule;
    private PlaneDetail planeDetail;//行程基础信息
    private PlaneBkTgqBean refundChangeRule;//退改签规则
    /**
     * Set by requestBk and requestRefundRule before their payloads are built. onSureClicked and
     * onResetClicked read it and need it to be non-null.
     */
    private PlaneDetailVendorBean selectedVendor;
    private BkBean bkBean;
    private boolean isChild;
    /**
     * Holds -1 when the intent carried no approval id. That value turns off the approval extras in
     * startOrderActivity, approve_id in the booking payload, and the cabin filter on tab 1.
     */
    private int approveId;// 审批单id
    private String approveItemId;// 审批单条目id
    private PlaneInfoBean approvalDetail;


    private ImageView backImage;

    private TextView fromText, toText, startDateText, startTimeText, endDateText, endTimeText, startStationText, costTimeText, endStationText, planeTypeText, rateText, shareText;
    private ListView seatList;
    private PlaneQuoteAdapter seatAdapter;

    private ImageView loadingImage;


    //是否已经请求到行李和退改规则，两者都完成后才打开规则页面
    public boolean refundRuleLoaded = false, baggageRuleLoaded = false;
    /**
     * Tags the baggage GET, separate from refundChangeTag, since both rule requests are in flight
     * at once.
     */
    public final String baggageRuleTag = getClass().getSimpleName() + "_flight_gaggage_rule";


    /**
     * Order matters here: initViews reads fromCity, toCity and isChild, and fetchPlaneDetail reads
     * serviceBean and departureDate, so the extras must be read first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plane_detail);
        readIntentExtras();
        initViews();
        fetchPlaneDetail();
    }

    private void readIntentExtras() {
        // The launching intent must carry extras. CalendarDate, from, togo and mGo are used later
        // without null checks.
        departureDate = (CalendarDate) getIntent().getExtras().get("CalendarDate");
        isChild = getIntent().getBooleanExtra("isChild", false);
        fromCity = (City) getIntent().getExtras().get("from");
        toCity = (City) getIntent().getExtras().get("togo");
        serviceBean = (PlaneServiceBean) getIntent().getExtras().get("mGo");
        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");

        // May be null. Only the tab 1 handler checks it before use, and only startOrderActivity
        // forwards it.
        approvalDetail=(PlaneInfoBean)getIntent().getExtras().get("approvalDetail");
    }

    private void initViews() {
        RelativeLayout topToolBar = (RelativeLayout) findViewById(com.shitaibo.enterprisehouse100.R.id.layout_toolbar);
        backImage = (ImageView) findViewById(R.id.plane_detail_ic_back);
        fromText = (TextView) findViewById(R.id.plane_detail_tv_from);
        toText = (TextView) findViewById(R.id.plane_detail_tv_togo);
        startDateText = (TextView) findViewById(R.id.plane_detail_tv_start_date);
        startTimeText = (TextView) findViewById(R.id.plane_detail_tv_start_time);
        startStationText = (TextView) findViewById(R.id.plane_detail_tv_start_station);
        costTimeText = (TextView) findViewById(R.id.plane_refund_tv_cost_time);
        endTimeText = (TextView) findViewById(R.id.plane_detail_tv_end_time);
        endStationText = (TextView) findViewById(R.id.plane_detail_tv_end_station);
        endDateText = (TextView) findViewById(R.id.plane_detail_tv_end_date);
        planeTypeText = (TextView) findViewById(R.id.plane_refund_tv_plane_type);
        seatList = (ListView) findViewById(R.id.plane_detail_lv_seat);
        rateText = (TextView) findViewById(R.id.single_time_rate);
        shareText = (TextView) findViewById(R.id.share_text);
        loadingImage = (ImageView) findViewById(R.id.loading_backgroud);


        backImage.setOnClickListener(this);
        // Only the city short names are shown before the detail request returns. All other header
        // fields are filled by bindDetailViews.
        fromText.setText(fromCity.short_name);
        toText.setText(toCity.short_name);

        setImmerseLayout(topToolBar);

        tabLayout = (TabLayout) findViewById(R.id.tab_titel);
        // Tab positions 0 and 1 are the values onTabSelected switches on. Adding tabs at other
        // indices would break that mapping.
        tabLayout.addTab(tabLayout.newTab().setText("经济舱"), 0);
        tabLayout.addTab(tabLayout.newTab().setText("高端出行"), 1);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.blue));
        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.text_main_black), ContextCompat.getColor(this, R.color.blue));

        // The listener is registered after the tabs are added, so TabLayout selecting the first
        // added tab does not call it before seatAdapter exists.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        seatAdapter.setVendors(economyVendors);
                        seatAdapter.setHideDiscount(false);
                        updateSeatListVisibility(economyVendors);
                        break;
                    case 1:
                        //从审批单进来时，按审批单的舱位类型筛选
                        if (approvalDetail != null && approvalDetail.service_order != null && approveId != -1 ) {
                            if (StringUtils.isNotEmpty(approvalDetail.service_order.cabin_type)) {
                                seatAdapter.setCabinFilter(approvalDetail.service_order.cabin_type);
                            }else {
                                seatAdapter.setCabinFilter("");
                            }
                        }

                        seatAdapter.setVendors(otherVendors);
                        // The discount column is shown for economy quotes and hidden for the
                        // premium list.
                        seatAdapter.setHideDiscount(true);
                        updateSeatListVisibility(otherVendors);

                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Starts on the economy list to match tab 0, which is selected initially. The child-price
        // flag comes from the isChild extra.
        seatAdapter = new PlaneQuoteAdapter(this, economyVendors);
        seatList.setAdapter(seatAdapter);
        seatAdapter.setShowChildPrice(isChild);

    }

    /**
     * Hides the list for a null or empty vendor list. For example, if every quote is economy, tab
     * 1 shows no list at all.
     */
    public void updateSeatListVisibility(List<PlaneDetailVendorBean> vendors) {
        if (vendors != null && vendors.size() > 0) {
            seatList.setVisibility(View.VISIBLE);
        } else {
            seatList.setVisibility(View.GONE);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Only the back icon is registered with this listener, so any other id falls through.
        switch (v.getId()) {
            case R.id.plane_detail_ic_back:
                finish();
                break;
        }
    }

    private void fetchPlaneDetail() {
        // Builds the query string by plain concatenation, with category fixed at 1. The flight
        // number and airport codes come from the mGo extra, and the date comes from the
        // CalendarDate extra.
        String mParams = "departure_code=" + serviceBean.dpt + "&arrive_code=" + serviceBean.arr + "&category=1" + "&departure_at=" + departureDate.yyyy_MM_dd + "&departure_no=" + serviceBean.flightNum;
        GetRequest request = RequestFactory.get(ApiUrls.flightPriceUrl + mParams).tag(singleDetailTag);
        request.execute(new DialogCallback<ResultResponse<PlaneDetailBean>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<PlaneDetailBean>> response) {

                PlaneDetailBean bean = response.body().data;
                if (bean != null && bean.departure_trip != null) {
                    planeDetail = bean.departure_trip;

                    // The lists are cleared only when the response has at least one vendor. A
                    // reply with no vendors leaves the previous contents in place.
                    if (bean.vendors != null && bean.vendors.size() > 0) {
                        economyVendors.clear();
                        otherVendors.clear();
                        for (int i = 0; i < bean.vendors.size(); i++) {
                            // Vendors are routed by cabin_info text. A cabin_info of "经济舱" goes to
                            // the economy list, while "公务舱" or an empty value goes to the other
                            // list.
                            if (StringUtils.isNotEmpty(bean.vendors.get(i).departure_vendor.cabin_info) && bean.vendors.get(i).departure_vendor.cabin_info.contains("经济舱")) {
                                economyVendors.add(bean.vendors.get(i).departure_vendor);
                            } else {
                                otherVendors.add(bean.vendors.get(i).departure_vendor);
                            }
                        }
                    }
                    // Tab 0 is the one showing at first load, so visibility follows the economy
                    // list here.
                    seatAdapter.notifyDataSetChanged();
                    updateSeatListVisibility(economyVendors);
                    // The loading overlay is removed only on this success path. On the failure
                    // toast below it stays over the screen.
                    loadingImage.setVisibility(View.GONE);//询价请求完，去除遮挡

                    bindDetailViews();//绑定视图
                } else {
                    ToastUtils.show(PlaneDetailActivity.this, "获取订单信息失败");
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<PlaneDetailBean>> response) {
                // A network or parse error closes the screen after the toast, unlike a reply
                // without departure_trip, which leaves it open.
                ToastUtils.show(PlaneDetailActivity.this, response.getException().getMessage());
                PlaneDetailActivity.this.finish();
            }
        });
    }

    /**
     * Needs planeDetail from a successful fetchPlaneDetail, and also reads departureDate and
     * serviceBean from the intent.
     */
    private void bindDetailViews() {
        // Turns dept_date from yyyy-MM-dd into MM-dd. The weekday is taken from the departureDate
        // extra, not from dept_date.
        startDateText.setText(DateUtils.reformatDate(planeDetail.dept_date, "yyyy-MM-dd", "MM-dd") + " " + DateUtils.getWeekdayName(departureDate));
        startTimeText.setText(planeDetail.start_time);
        startStationText.setText(planeDetail.dept_airport + planeDetail.dept_terminal);
        // If either time is missing, the departure day is reused as the arrival day. Otherwise the
        // arrival day comes from departureDate at start_time advanced by the minutes getDuration
        // returns.
        if (StringUtils.isEmpty(planeDetail.start_time) || StringUtils.isEmpty(planeDetail.end_time)) {
            endDateText.setText(departureDate.MM_dd + " " + DateUtils.getWeekdayName(departureDate));
        } else {
            CalendarDate calendarDate = DateUtils.addMinutesToDate(departureDate, planeDetail.start_time, DateUtils.getDuration(planeDetail.start_time, planeDetail.end_time));
            endDateText.setText(calendarDate.MM_dd + " " + DateUtils.getWeekdayName(calendarDate));
        }
        endTimeText.setText(planeDetail.end_time);
        endStationText.setText(planeDetail.arrive_airport + planeDetail.arrive_terminal);
        costTimeText.setText(DateUtils.formatMinuteString(DateUtils.getDuration(planeDetail.start_time, planeDetail.end_time)));
        // A flight with a stop shows its stop city in place of the on-time rate. A missing rate
        // shows "-".
        if (serviceBean.stop) {
            rateText.setText("停 " + serviceBean.stopCityName);
        } else {
            rateText.setText("准点率:" + (StringUtils.isNotEmpty(planeDetail.correct) ? planeDetail.correct : "-"));
        }
        if (serviceBean.isShare) {
            shareText.setVisibility(View.VISIBLE);
            planeTypeText.setText(RuleTextUtil.airlineName(serviceBean.actFlightNum) +serviceBean.actFlightNum + " | " + "机型" + planeDetail.flight_type + " | 机建\u00a5" + planeDetail.arf);
        } else {
            shareText.setVisibility(View.GONE);
            planeTypeText.setText(planeDetail.airline_name + planeDetail.flight_no + " | " + "机型" + planeDetail.flight_type + " | " + "机建\u00a5" + planeDetail.arf );
        }
    }


    /**
     * selectedVendor is stored first because onSureClicked reads it to build the body. On success
     * with data, the booking-check result's departure_trip is kept and the order screen opens. A
     * reply without data does nothing. An error shows a toast and stays on this screen.
     */
    public void requestBk(PlaneDetailVendorBean bean) {
        selectedVendor = bean;
        PostRequest request = RequestFactory.post(ApiUrls.flightBkUrl).tag(singleDetailBkTag);
        request.upJson(onSureClicked()).execute(new DialogCallback<ResultResponse<PlaneBkBean>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<PlaneBkBean>> response) {
                PlaneBkBean bkResponse = response.body().data;
                if (bkResponse != null) {
                    bkBean = bkResponse.departure_trip;
                    startOrderActivity();
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<PlaneBkBean>> reponse) {
                ToastUtils.show(PlaneDetailActivity.this, reponse.getException().getMessage());
            }
        });

    }

    /**
     * Carries every piece of trip state to the order screen. The approval extras are added only
     * when approveId is not -1, while isChild is always sent.
     */
    public void startOrderActivity() {
        Intent intent = new Intent(this, PlaneOrderActivity.class);
        intent.putExtra("CalendarDate", departureDate);
        intent.putExtra("mGo", serviceBean);

        intent.putExtra("from", fromCity);
        intent.putExtra("togo", toCity);
        intent.putExtra("PlaneDetail", planeDetail);
        intent.putExtra("Vendor", selectedVendor);
        intent.putExtra("PlaneBkBean", bkBean);
        if (approveId != -1) {
            intent.putExtra("approve_id", approveId);
            intent.putExtra("approve_item_id", approveItemId);
            intent.putExtra("approvalDetail", approvalDetail);

        }

        intent.putExtra("isChild", isChild);
        startActivity(intent);
    }

    /**
     * Builds the booking-check body, with one departure_bk object plus category "1". The vendor
     * fields come from selectedVendor and the flight fields from planeDetail, so both must be set.
     */
    public String onSureClicked() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject departure_orderinfo = new JSONObject();
            // Concatenating onto "" sends these price values as JSON strings. For example, a
            // numeric 500 is sent as "500".
            departure_orderinfo.put("ticket_price", "" + selectedVendor.vppr);
            departure_orderinfo.put("bare_price", "" + selectedVendor.barePrice);
            departure_orderinfo.put("price", "" + selectedVendor.price);
            departure_orderinfo.put("base_price", "" + selectedVendor.basePrice);
            departure_orderinfo.put("businessExt", selectedVendor.businessExt);
            departure_orderinfo.put("tag", selectedVendor.bprtag);
            departure_orderinfo.put("cabin", selectedVendor.cabin);
            departure_orderinfo.put("policy_type", selectedVendor.policyType);
            departure_orderinfo.put("policy_id", selectedVendor.policyId);
            departure_orderinfo.put("wrapper_id", selectedVendor.wrapperId);
            departure_orderinfo.put("client", selectedVendor.domain);
            departure_orderinfo.put("carrier", planeDetail.carrier);
            departure_orderinfo.put("flight_num", planeDetail.flight_no);
            departure_orderinfo.put("from", planeDetail.dep_code);
            departure_orderinfo.put("to", planeDetail.arrive_code);
            departure_orderinfo.put("start_time", planeDetail.dept_date);
            departure_orderinfo.put("dpt_time", planeDetail.start_time);
            departure_orderinfo.put("ticket_origin", selectedVendor.ticket_origin);
            departure_orderinfo.put("code_share", planeDetail.code_share);
            // org.json drops a key whose value is put as null. office_code is mapped to "" when
            // empty so its key is always present.
            departure_orderinfo.put("office_code", StringUtils.isEmpty(selectedVendor.office_code) ? "" : selectedVendor.office_code);
            jsonObject.put("departure_bk", departure_orderinfo);
            // approve_id is added, as a string, only for approval-backed bookings.
            if (approveId != -1) {
                jsonObject.put("approve_id", "" + approveId);
            }
            jsonObject.put("category", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    /**
     * Also overwrites selectedVendor, so the vendor whose rules were last opened becomes the one
     * onResetClicked reads. Both callbacks set refundRuleLoaded before calling
     * releaseVelocityTracker, so a failed request still lets the rules page open.
     */
    public void requestRefundRule(PlaneDetailVendorBean bean) {
        selectedVendor = bean;
        PostRequest request = RequestFactory.post(ApiUrls.refundChangeRuleUrl).tag(refundChangeTag);
        request.upJson(onResetClicked()).execute(new DialogCallback<ResultResponse<DetailRuleBean>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<DetailRuleBean>> response) {

                refundRuleLoaded = true;

                DetailRuleBean ruleBean = response.body().data;
                // If the reply lacks a rule, refundChangeRule keeps whatever an earlier request
                // stored, which is null at first.
                if (ruleBean != null && ruleBean.dept_refund_change_rule != null) {
                    refundChangeRule = ruleBean.dept_refund_change_rule;
                }

                releaseVelocityTracker();

            }

            @Override
            public void onError(HttpResponse<ResultResponse<DetailRuleBean>> response) {

                //请求失败，但是还是将标识设为true，释放标识
                refundRuleLoaded = true;

                ToastUtils.show(PlaneDetailActivity.this, response.getException().getMessage());

                releaseVelocityTracker();

            }
        });
    }

    /**
     * Builds the refund-change rule body under the dept_rule key with category "1". It needs the
     * same selectedVendor and planeDetail as onSureClicked, but sends fewer fields.
     */
    public String onResetClicked() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject departure_orderinfo = new JSONObject();
            departure_orderinfo.put("ticket_price", "" + selectedVendor.vppr);
            departure_orderinfo.put("businessExt", selectedVendor.businessExt);
            departure_orderinfo.put("carrier", planeDetail.carrier);
            departure_orderinfo.put("flight_num", planeDetail.flight_no);
            departure_orderinfo.put("cabin", selectedVendor.cabin);
            departure_orderinfo.put("from", planeDetail.dep_code);
            departure_orderinfo.put("to", planeDetail.arrive_code);
            departure_orderinfo.put("start_time", planeDetail.dept_date);
            departure_orderinfo.put("client", selectedVendor.domain);
            departure_orderinfo.put("policy_id", selectedVendor.policyId);
            departure_orderinfo.put("ticket_origin", selectedVendor.ticket_origin);
            jsonObject.put("dept_rule", departure_orderinfo);
            jsonObject.put("category", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    /**
     * Does not touch selectedVendor; the cabin is read from the bean passed in. The airline and
     * airport codes come from planeDetail, and sale_date is the departure date.
     */
    public void requestBaggageRule(PlaneDetailVendorBean bean) {
        GetRequest request = RequestFactory.get(ApiUrls.baggageUrl).tag(baggageRuleTag);
        request
                .params("airline_code", planeDetail.carrier)
                .params("cabin", bean.cabin)
                .params("dept_code", planeDetail.dep_code)
                .params("arr_code", planeDetail.arrive_code)
                .params("sale_date", departureDate.yyyy_MM_dd)
                .execute(new DialogCallback<ResultResponse<PlaneBaggageBean>>(this) {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<PlaneBaggageBean>> response) {

                        baggageRuleLoaded = true;

                        PlaneBaggageBean bean = response.body().data;

                        if (bean != null && bean.specialRules != null && bean.specialRules.size() > 0) {
                            // Only the first special rule is kept. With an empty or missing list,
                            // baggageRule keeps its earlier value.
                            baggageRule = bean.specialRules.get(0);
                        }

                        releaseVelocityTracker();

                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<PlaneBaggageBean>> response) {
                        baggageRuleLoaded = true;
                        ToastUtils.show(PlaneDetailActivity.this, response.getException().getMessage());
                        releaseVelocityTracker();
                    }
                });
    }

    /**
     * The flags are reset before the two requests start, so true values left over from an earlier
     * round cannot open the page early. The requests run concurrently. If the baggage reply lands
     * first, it sets its flag but finds refundRuleLoaded false. The refund reply then sees both
     * flags true and opens the page.
     */
    public void loadRules(PlaneDetailVendorBean bean) {
        //申请退改签和行李规则前，先将标识设为false
        refundRuleLoaded = false;
        baggageRuleLoaded = false;
        requestRefundRule(bean);
        requestBaggageRule(bean);
    }


    /**
     * Opens the rules page only when both flags are set, so just the second callback of a
     * loadRules round starts ShowRuleActivity. The synchronized method makes each check-and-start
     * one step under the activity's lock. isSingle marks this as a one-way trip's rules.
     */
    public synchronized void releaseVelocityTracker() {
        if (refundRuleLoaded && baggageRuleLoaded) {
            Intent intent = new Intent(PlaneDetailActivity.this, ShowRuleActivity.class);
            intent.putExtra("baggage_rule", baggageRule);
            intent.putExtra("refund_rule", refundChangeRule);
            intent.putExtra("isSingle", true);
            startActivity(intent);
        }
    }

}
