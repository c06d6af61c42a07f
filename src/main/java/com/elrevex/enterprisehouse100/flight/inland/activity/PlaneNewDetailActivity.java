/*
 * Shows cabin and price choices for a chosen domestic flight (one-way or round trip) and starts
 * the rule-view and booking flows. onCreate reads the chosen flights, dates, cities and approval
 * data from the launching Intent, builds the views, then sends an insurance query and a price
 * query. A one-way result is split into an economy list and a premium list, shown through a tabbed
 * price adapter; a round-trip result is a list of paired vendors shown through a detail adapter.
 * The adapters call back into the public methods: selectVendor fetches refund and baggage rules
 * and opens the rule page once both replies arrive, while bookSingle and bookDouble post a booking
 * payload and hand the reply to an order page.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.flight.inland.adapter.FlightNewDetailAdapter;
import com.elrevex.enterprisehouse100.flight.inland.adapter.PlaneDetailAdapter;
import com.elrevex.enterprisehouse100.flight.inland.adapter.PlaneDetailPriceAdapter;
import com.elrevex.enterprisehouse100.flight.inland.bean.BkBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.DetailBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.DetailRuleBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneBaggageBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneBkBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneBkTgqBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneDetail;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneDetailBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneDetailVendorBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInsurance;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneServiceBean;
import com.elrevex.enterprisehouse100.hotel.wight.MyRecycleView;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.util.ImageLoader;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.MyListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 国内机票机票详情
 */
public class PlaneNewDetailActivity extends BaseActivity {
    private TabLayout tabLayout;

    private MyListView listView;
    private LinearLayout backLayout;

    /**
     * Read from the "isChild" extra; passed to the price adapter as its flag and forwarded to the
     * one-way order page.
     */
    private boolean isChildTrip;
    /**
     * Defaults to true when the "isSingle" extra is absent; it selects the layout, the query
     * category (1 or 2), the adapter and the order page.
     */
    private boolean isSingleTrip;
    /**
     * Outbound and return flights chosen on the previous screen; backService is only read when
     * isSingleTrip is false.
     */
    private PlaneServiceBean goService;
    private PlaneServiceBean backService;
    /**
     * Trip details from the price reply; they are only overwritten by non-null values, so an
     * earlier value stays if a later reply lacks that trip.
     */
    private PlaneDetail departureDetail;
    private PlaneDetail returnDetail;
    private CalendarDate goDate;
    private CalendarDate returnDate;

    /**
     * -1 means no approval; every approval extra and the "approve_id" payload key are gated on
     * this value.
     */
    private int approveId;
    private String approveItemId;
    private PlaneInfoBean approvalDetail;
    private City fromCity;
    private City toCity;

    private PlaneDetailPriceAdapter priceAdapter;
    private PlaneDetailAdapter detailAdapter;

    /**
     * Filled by the baggage and refund-rule replies and sent to the rule page; each is only
     * replaced when the reply carries a value.
     */
    private String baggageRule;
    private PlaneBkTgqBean refundRule;
    /**
     * Vendor whose refund rule or one-way booking is in progress; it must be set before
     * onResetClicked or releaseVelocityTracker builds its JSON.
     */
    private PlaneDetailVendorBean selectedVendor;
    /**
     * Booking replies for each leg, forwarded to the order page.
     */
    private BkBean departureBkBean;
    private BkBean returnBkBean;
    private PlaneBkBean bkBean;
    /**
     * Round-trip vendor pair being booked; buildDoubleBookingJson and openOrderPage read it.
     */
    private DetailBean detailBean;

    /**
     * Sum of both legs' ry_price, set in bookDouble and passed to the round-trip order page.
     */
    private double totalPrice;

    private FlightNewDetailAdapter departureInfoAdapter;
    private FlightNewDetailAdapter returnInfoAdapter;
    /**
     * Vendor sent to the rule page; set only by selectVendor, separately from selectedVendor.
     */
    private PlaneDetailVendorBean currentVendor;
    private ImageView loadingBackground;
    private ImageView backButton;
    private TextView fromView;
    private TextView togoView;
    private ImageView goIcon;
    private ImageView goOrBackIcon;
    private TextView goCityView;
    private TextView goTimeView;
    private MyRecycleView goRecycle;
    private TextView backCityView;
    private TextView backTimeView;
    private MyRecycleView backRecycle;
    /**
     * The adapters are built with these lists, and loadDetail refills them in place before
     * notifying, so the lists must not be swapped for new instances.
     */
    private List<DetailBean> detailBeans = new ArrayList<>();
    public List<PlaneDetailVendorBean> economyVendors = new ArrayList<>();
    public List<PlaneDetailVendorBean> premiumVendors = new ArrayList<>();
    private List<PlaneInsurance> insurances = new ArrayList<>();

    /**
     * Request tags are the class simple name plus a suffix, so each kind of request made here
     * carries its own tag.
     */
    public final String detailTag = getClass().getSimpleName()+"_flight_detail";
    public final String insuranceTag = getClass().getSimpleName()+"_flight_get_insurance_detail";
    public final String refundChangeTag = getClass().getSimpleName()+"_flight_refund_change";
    /**
     * Set to false by selectVendor and to true when the matching reply (success or error) arrives;
     * onSureClicked opens the rule page only when both are true.
     */
    public boolean ruleLoaded = false;
    public boolean baggageLoaded = false;
    public final String baggageTag = getClass().getSimpleName()+"_flight_gaggage_rule";
    public final String detailBkTag = getClass().getSimpleName()+"_flight_detail_bk";
    public final String doubleBkTag = getClass().getSimpleName()+"_flight_double_bk";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The image loader is initialised before the layout is inflated.
        ImageLoader.init(this);

        setContentView(R.layout.activity_inlande_flight_detail);

        // Extras must be read first: setupTabs reads the cities and services, and both network
        // calls read the services and dates.
        initIntentExtras();
        initViews();
        setupTabs();
        // The insurance and price requests run independently; applyLowestInsurance writes into
        // whichever adapter matches the trip type, and both adapters already exist by then.
        loadInsurance();
        loadDetail();
    }

    private void initIntentExtras() {
        // Missing object extras leave the fields null; setupTabs and loadDetail then dereference
        // goService, fromCity, toCity and goDate, so the caller must supply them.
        isChildTrip = getIntent().getBooleanExtra("isChild", false);
        isSingleTrip = getIntent().getBooleanExtra("isSingle", true);
        goService = (PlaneServiceBean) getIntent().getExtras().get("mGo");
        backService = (PlaneServiceBean) getIntent().getExtras().get("mBack");
        goDate = (CalendarDate) getIntent().getExtras().get("CalendarDate");
        returnDate = (CalendarDate) getIntent().getExtras().get("endCalendarDate");
        fromCity = (City) getIntent().getExtras().get("from");
        toCity = (City) getIntent().getExtras().get("togo");
        // An absent "approve_id" yields -1, the no-approval value.
        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");
        approvalDetail = (PlaneInfoBean) getIntent().getExtras().get("approvalDetail");
    }

    private void initViews() {
        loadingBackground = (ImageView) findViewById(R.id.loading_backgroud);
        // The loading image covers the page until the price reply succeeds.
        loadingBackground.setVisibility(View.VISIBLE);
        backButton = (ImageView) findViewById(R.id.back);
        fromView = (TextView) findViewById(R.id.from_view);
        togoView = (TextView) findViewById(R.id.togo_view);
        goOrBackIcon = (ImageView) findViewById(R.id.go_or_back);
        goIcon = (ImageView) findViewById(R.id.go_icon);
        goCityView = (TextView) findViewById(R.id.go_city);
        goTimeView = (TextView) findViewById(R.id.go_time);
        goRecycle = (MyRecycleView) findViewById(R.id.go_recycle);

        backCityView = (TextView) findViewById(R.id.back_city);
        backTimeView = (TextView) findViewById(R.id.back_time);
        backRecycle = (MyRecycleView) findViewById(R.id.back_recycle);
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        listView = (MyListView) findViewById(R.id.list_view);

        // The activity itself is the click listener; onClick only handles the back button.
        backButton.setOnClickListener(this);
    }

    private void setupTabs() {
        // The one-way layout is the default: back section hidden, cabin tabs shown, price adapter
        // on the list; the round-trip branch below overrides all three.
        backLayout.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);
        goIcon.setImageResource(R.mipmap.icon_flight_single);
        fromView.setText(fromCity.short_name);
        togoView.setText(toCity.short_name);
        goTimeView.setText(goService.flightTimes);
        goCityView.setText(fromCity.short_name+" - "+ toCity.short_name);
        fromView.setText("选择舱位");
        goRecycle.setLayoutManager(new LinearLayoutManager(this));
        backRecycle.setLayoutManager(new LinearLayoutManager(this));

        // Both adapters are created in every case, so applyLowestInsurance and loadDetail can use
        // either without a null check.
        priceAdapter = new PlaneDetailPriceAdapter(this, economyVendors);
        detailAdapter = new PlaneDetailAdapter(this, detailBeans);
        listView.setAdapter(priceAdapter);
        // The child flag is applied before any data arrives.
        priceAdapter.setFlagEnabled(isChildTrip);
        // A round trip hides the tabs, shows the return section and switches the list to the
        // paired-vendor adapter.
        if (!isSingleTrip){
            backLayout.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.GONE);
            goIcon.setImageResource(R.mipmap.icon_flight_go);
            backTimeView.setText(backService.flightTimes);
            backCityView.setText(toCity.short_name+" - "+ fromCity.short_name);
            listView.setAdapter(detailAdapter);
        }

        // Tabs are added even for round trips, where the tab layout stays hidden; the listener
        // switches on tab position, not on the tag.
        tabLayout.addTab(tabLayout.newTab().setText("经济舱").setTag(0));
        tabLayout.addTab(tabLayout.newTab().setText("高端出行").setTag(1));
        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.text_main_dark_gray), ContextCompat.getColor(this, R.color.text_main_black));
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.blue));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch(tab.getPosition()){
                    // Economy tab: full mode over the economy list; list visibility follows that
                    // list.
                    case 0://经济舱
                        priceAdapter.setSimpleMode(false);
                        priceAdapter.setVendors(economyVendors);
                        showListIfNotEmpty(economyVendors);
                        break;
                    case 1://高端出行
                        // Premium tab: a cabin filter is set only for an approval with a service
                        // order; an empty cabin_type sets an empty filter, and with no approval
                        // the filter is left unchanged.
                        if (approvalDetail != null && approvalDetail.service_order != null && approveId != -1){
                            if (StringUtils.isNotEmpty(approvalDetail.service_order.cabin_type))
                                priceAdapter.setCabinFilter(approvalDetail.service_order.cabin_type);
                            else
                                priceAdapter.setCabinFilter("");
                        }

                        // Simple mode is on only while the premium list is shown.
                        priceAdapter.setSimpleMode(true);
                        priceAdapter.setVendors(premiumVendors);
                        showListIfNotEmpty(premiumVendors);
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
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // The analytics agent is notified of each click before it is handled.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    private void loadDetail() {
        // One-way query uses category=1 with the outbound date and flight number; round trip
        // rebuilds the string with category=2 and adds return_at and return_no from returnDate and
        // backService.
        String data = "departure_code=" + goService.dpt + "&arrive_code=" + goService.arr + "&category=1&departure_at=" + goDate.yyyy_MM_dd + "&departure_no=" + goService.flightNum;
        if (!isSingleTrip)
            data = "departure_code=" + goService.dpt + "&arrive_code=" + goService.arr + "&category=2&departure_at=" + goDate.yyyy_MM_dd +
                    "&return_at=" + returnDate.yyyy_MM_dd + "&departure_no=" + goService.flightNum + "&return_no=" + backService.flightNum;
        ((GetRequest<ResultResponse<PlaneDetailBean>>) RequestFactory.<ResultResponse<PlaneDetailBean>>get(ApiUrls.flightPriceUrl + data)
                .tag(detailTag))
                .execute(new DialogCallback<ResultResponse<PlaneDetailBean>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<PlaneDetailBean>> response) {
                        // The loading image is only hidden on success; on error the page closes
                        // instead.
                        loadingBackground.setVisibility(View.GONE);
                        PlaneDetailBean detailBean = response.body().data;
                        if (detailBean != null) {
                            if (detailBean.departure_trip != null) {
                                departureDetail = detailBean.departure_trip;
                            }
                            if (detailBean.return_trip != null) {
                                returnDetail = detailBean.return_trip;
                            }

                            if (isSingleTrip) {
                                // One-way split: a vendor whose departure cabin_info contains
                                // "经济舱" goes to economyVendors; any other, including empty
                                // cabin_info, goes to premiumVendors. With a null or empty vendors
                                // list, both lists keep their earlier contents.
                                if (detailBean.vendors != null && detailBean.vendors.size() > 0) {
                                    economyVendors.clear();
                                    premiumVendors.clear();
                                    for (int i = 0; i < detailBean.vendors.size(); i++) {
                                        if (StringUtils.isNotEmpty(detailBean.vendors.get(i).departure_vendor.cabin_info) && detailBean.vendors.get(i).departure_vendor.cabin_info.contains("经济舱"))
                                            economyVendors.add(detailBean.vendors.get(i).departure_vendor);
                                        else
                                            premiumVendors.add(detailBean.vendors.get(i).departure_vendor);
                                    }
                                }
                                // Visibility follows the economy list because that tab is the
                                // default selection.
                                priceAdapter.notifyDataSetChanged();
                                showListIfNotEmpty(economyVendors);
                            } else {
                                // Round trip: the paired list is cleared even when the reply has
                                // no vendors, so the list is then hidden.
                                detailBeans.clear();
                                if (detailBean.vendors != null) {
                                    detailBeans.addAll(detailBean.vendors);
                                }
                                detailAdapter.notifyDataSetChanged();
                                showListIfNotEmpty(detailBeans);
                            }
                            // Info adapters are rebuilt on every successful reply with a body,
                            // using the trip details stored just above.
                            showInfoAdapters();
                        } else {
                            ToastUtils.show(PlaneNewDetailActivity.this, "获取订单信息失败");
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<PlaneDetailBean>> response) {
                        // A failed price query closes the page, since nothing else can be shown.
                        ToastUtils.show(PlaneNewDetailActivity.this, response.getException().getMessage());
                        finish();
                    }
                });
    }

    private void showInfoAdapters() {
        // New adapters are created on each call; for a one-way trip returnDetail may be null, and
        // its section is hidden by setupTabs.
        departureInfoAdapter = new FlightNewDetailAdapter(this, departureDetail);
        returnInfoAdapter = new FlightNewDetailAdapter(this, returnDetail);
        goRecycle.setAdapter(departureInfoAdapter);
        backRecycle.setAdapter(returnInfoAdapter);

        // For a code-share flight the operating carrier text and the actual flight number are
        // joined with no separator, e.g. "X" and "123" give "X123".
        if (goService.isShare){
            departureInfoAdapter.setRealAirline(goService.isShare, goService.act_carrier_text+goService.actFlightNum);
            departureInfoAdapter.setFlightType(goService.flightTypeFullName);
        }
        // The return leg gets the same treatment only on a round trip with a return service
        // present.
        if (!isSingleTrip && backService != null && backService.isShare){
            returnInfoAdapter.setRealAirline(backService.isShare, backService.act_carrier_text+backService.actFlightNum);
            returnInfoAdapter.setFlightType(backService.flightTypeFullName);
        }
    }

    /**
     * Raw list type so it can be used for vendor lists and paired-vendor lists; a null or empty
     * list hides the list view.
     */
    public void showListIfNotEmpty(List list) {
        if (list != null && list.size() > 0)
            listView.setVisibility(View.VISIBLE);
        else
            listView.setVisibility(View.GONE);
    }

    private void loadInsurance() {
        // Category 1 for one-way; category 2 adds the return carrier as back_com, so backService
        // must be present for round trips.
        GetRequest<ResultResponse<List<PlaneInsurance>>> request = RequestFactory.get(ApiUrls.flightInsuranceUrl);
        if (isSingleTrip)
            request.params("category", 1);
        else
            request.params("category", 2).params("back_com", backService.carrier);

        // dept_time is the outbound date, a hyphen, then the departure time as stored in
        // goService.dptTime.
        request.params("dept_com", goService.carrier).params("dept_time", goDate.yyyy_MM_dd + "-" + goService.dptTime)
                .tag(insuranceTag)
                .execute(new DialogCallback<ResultResponse<List<PlaneInsurance>>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<PlaneInsurance>>> response) {
                        List<PlaneInsurance> list = response.body().data;
                        // Insurance failure only shows a toast; the page remains usable without a
                        // price hint.
                        applyLowestInsurance(list);
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<List<PlaneInsurance>>> response) {
                        ToastUtils.show(PlaneNewDetailActivity.this, response.getException().getMessage());
                    }
                });
    }

    private void applyLowestInsurance(List<PlaneInsurance> list) {
        // The list is rebuilt from each reply, so an empty reply clears earlier entries.
        insurances.clear();
        if (list != null && list.size() > 0) {
            insurances.addAll(list);
            // Sorted ascending by payment_amt, parsed as double, so index 0 is the cheapest; e.g.
            // "30" and "20.5" sort to 20.5 first. Every payment_amt must parse as a number.
            Collections.sort(insurances, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareInsurance((PlaneInsurance) o1, (PlaneInsurance) o2);
                }

                public int compareInsurance(PlaneInsurance p1, PlaneInsurance p2) {
                    if (Double.parseDouble(p1.payment_amt) > Double.parseDouble(p2.payment_amt)) {
                        return 1;
                    } else if (Double.parseDouble(p1.payment_amt) < Double.parseDouble(p2.payment_amt)) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        }
        // With no insurance nothing is pushed to either adapter.
        if (insurances.isEmpty())
            return;
        // The cheapest amount goes to the price adapter for one-way and to the paired-vendor
        // adapter for round trip, still as the original string.
        if (isSingleTrip)
            priceAdapter.setStatusText(insurances.get(0).payment_amt);
        else
            detailAdapter.setInsurancePrice(insurances.get(0).payment_amt);
    }

    public void loadRefundRule(PlaneDetailVendorBean vendor) {
        // Must be set before onResetClicked runs, because that builder reads selectedVendor.
        selectedVendor = vendor;
        ((PostRequest<ResultResponse<DetailRuleBean>>) RequestFactory.<ResultResponse<DetailRuleBean>>post(ApiUrls.refundChangeRuleUrl)
                .tag(refundChangeTag)
                .upJson(onResetClicked()))
                .execute(new DialogCallback<ResultResponse<DetailRuleBean>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<DetailRuleBean>> response) {
                        // Success and error both mark the rule as loaded and call onSureClicked,
                        // so the rule page still opens after a failure, with whatever refundRule
                        // holds.
                        ruleLoaded = true;
                        DetailRuleBean detailBean = response.body().data;
                        // refundRule is only replaced when the reply has a departure rule.
                        if (detailBean != null && detailBean.dept_refund_change_rule != null) {
                            refundRule = detailBean.dept_refund_change_rule;
                        }
                        onSureClicked();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<DetailRuleBean>> response) {
                        ruleLoaded = true;
                        ToastUtils.show(PlaneNewDetailActivity.this, response.getException().getMessage());
                        onSureClicked();
                    }
                });
    }

    /**
     * Needs departureDetail from the price reply: carrier, departure and arrival codes all come
     * from it, while the cabin comes from the vendor.
     */
    public void loadBaggageRule(PlaneDetailVendorBean vendor) {
        ((GetRequest<ResultResponse<PlaneBaggageBean>>) ((GetRequest<ResultResponse<PlaneBaggageBean>>) ((GetRequest<ResultResponse<PlaneBaggageBean>>) ((GetRequest<ResultResponse<PlaneBaggageBean>>) ((GetRequest<ResultResponse<PlaneBaggageBean>>) RequestFactory.<ResultResponse<PlaneBaggageBean>>get(ApiUrls.baggageUrl)
                .tag(baggageTag)
                .params("airline_code", departureDetail.carrier))
                .params("cabin", vendor.cabin))
                .params("dept_code", departureDetail.dep_code))
                .params("arr_code", departureDetail.arrive_code))
                .params("sale_date", goDate.yyyy_MM_dd))
                .execute(new DialogCallback<ResultResponse<PlaneBaggageBean>>(this) {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<PlaneBaggageBean>> response) {
                        // Like the refund callback, both outcomes set the flag and try to open the
                        // rule page.
                        baggageLoaded = true;
                        PlaneBaggageBean baggageBean = response.body().data;
                        // baggageRule is only replaced by a non-empty rule.
                        if (baggageBean != null && StringUtils.isNotEmpty(baggageBean.dept_baggage_rule))
                            baggageRule = baggageBean.dept_baggage_rule;
                        onSureClicked();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<PlaneBaggageBean>> response) {
                        baggageLoaded = true;
                        ToastUtils.show(PlaneNewDetailActivity.this, response.getException().getMessage());
                        onSureClicked();
                    }
                });
    }

    public void bookSingle(PlaneDetailVendorBean vendor) {
        // Set before releaseVelocityTracker builds the payload, which reads it.
        selectedVendor = vendor;
        ((PostRequest<ResultResponse<PlaneBkBean>>) RequestFactory.<ResultResponse<PlaneBkBean>>post(ApiUrls.flightBkUrl)
                .tag(detailBkTag)
                .upJson(releaseVelocityTracker()))
                .execute(new DialogCallback<ResultResponse<PlaneBkBean>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<PlaneBkBean>> response) {
                        PlaneBkBean planeBkBean = response.body().data;
                        // A reply with no data shows nothing and opens no page.
                        if (planeBkBean != null){
                            departureBkBean = planeBkBean.departure_trip;
                            openOrderPage();
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<PlaneBkBean>> response) {
                        ToastUtils.show(PlaneNewDetailActivity.this, response.getException().getMessage());
                    }
                });
    }

    public void bookDouble(DetailBean detailBean) {
        // Total is the sum of both legs' ry_price, e.g. 500 + 620 gives 1120.
        totalPrice = detailBean.departure_vendor.ry_price + detailBean.return_vendor.ry_price;
        // Stored before buildDoubleBookingJson runs, since that builder reads the field.
        this.detailBean = detailBean;
        ((PostRequest<ResultResponse<PlaneBkBean>>) RequestFactory.<ResultResponse<PlaneBkBean>>post(ApiUrls.flightBkUrl)
            .tag(doubleBkTag)
                .upJson(buildDoubleBookingJson()))
                .execute(new DialogCallback<ResultResponse<PlaneBkBean>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<PlaneBkBean>> response) {
                        bkBean = response.body().data;
                        // Each leg's booking bean is only replaced when present in the reply.
                        if (bkBean != null) {
                            if (bkBean.departure_trip != null) {
                                departureBkBean = bkBean.departure_trip;
                            }
                            if (bkBean.return_trip != null) {
                                returnBkBean = bkBean.return_trip;
                            }
                        }
                        // The order page opens after any successful reply, even one with no data,
                        // using the booking beans stored so far.
                        openOrderPage();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<PlaneBkBean>> response) {
                        ToastUtils.show(PlaneNewDetailActivity.this, response.getException().getMessage());
                    }
                });
    }

    public void openOrderPage() {
        Intent intent;
        // One-way goes to the single order page; "zicaizi" is set when the selected vendor has a
        // non-empty office_code.
        if (isSingleTrip) {
            intent = new Intent(this, PlaneNewOrderActivity.class);
            if (StringUtils.isNotEmpty(selectedVendor.office_code))
                intent.putExtra("zicaizi", true);
            intent.putExtra("PlaneDetail", departureDetail);
            intent.putExtra("Vendor", selectedVendor);
            intent.putExtra("PlaneBkBean", departureBkBean);
            intent.putExtra("isChild", isChildTrip);
        } else {
            // Round trip goes to the double order page; "zicaizi" is set when either leg's vendor
            // has a non-empty office_code.
            intent = new Intent(this, PlaneNewDoubleOrderActivity.class);
            if (StringUtils.isNotEmpty(detailBean.departure_vendor.office_code) || StringUtils.isNotEmpty(detailBean.return_vendor.office_code))
                intent.putExtra("zicaizi", true);
            intent.putExtra("endCalendarDate", returnDate);
            intent.putExtra("goPor", departureBkBean);
            intent.putExtra("backPor", returnBkBean);
            intent.putExtra("mBack", backService);
            intent.putExtra("totalPrice", totalPrice);
            intent.putExtra("reserve", detailBean);
            intent.putExtra("goDetail", departureDetail);
            intent.putExtra("backDetail", returnDetail);
        }
        // Outbound date, outbound service and both cities are forwarded for every trip type.
        intent.putExtra("CalendarDate", goDate);
        intent.putExtra("mGo", goService);
        intent.putExtra("from", fromCity);
        intent.putExtra("togo", toCity);
        // Approval extras are forwarded only when an approval id was received.
        if (approveId != -1){
            intent.putExtra("approve_id", approveId);
            intent.putExtra("approve_item_id", approveItemId);
            intent.putExtra("approvalDetail", approvalDetail);
        }

        startActivity(intent);
    }


    /**
     * 查询舱位的退改签和行李规则，两者都返回后打开规则页
     */
    public void selectVendor(PlaneDetailVendorBean vendor){
        // Both flags are reset before the two requests start, so the rule page waits for both
        // replies of this selection.
        currentVendor = vendor;
        ruleLoaded = false;
        baggageLoaded = false;
        loadRefundRule(vendor);
        loadBaggageRule(vendor);
    }

    /**
     * Called by each rule callback; synchronized on the activity, and only the call that finds
     * both flags true opens the page. "isSingle" is always sent as true.
     */
    public synchronized void onSureClicked() {
        if (baggageLoaded && ruleLoaded) {
            Intent intent = new Intent(PlaneNewDetailActivity.this, ShowRuleActivity.class);
            intent.putExtra("baggage_rule", baggageRule);
            intent.putExtra("refund_rule", refundRule);
            intent.putExtra("vendor", currentVendor);
            intent.putExtra("isSingle", true);
            startActivity(intent);
        }
    }

    /**
     * 组装退改签所需的参数
     */
    public String onResetClicked() {
        // Builds {"dept_rule": {...}, "category": "1"} for the refund-rule query from
        // selectedVendor and departureDetail; a JSONException is only printed, so the string may
        // miss later keys.
        JSONObject json = new JSONObject();
        try {
            JSONObject json2 = new JSONObject();
            // Prices are sent as strings by concatenating with an empty string.
            json2.put("ticket_price", ""+selectedVendor.vppr);
            json2.put("businessExt", selectedVendor.businessExt);
            json2.put("carrier", departureDetail.carrier);
            json2.put("flight_num", departureDetail.flight_no);
            json2.put("cabin", selectedVendor.cabin);
            json2.put("from", departureDetail.dep_code);
            json2.put("to", departureDetail.arrive_code);
            json2.put("start_time", departureDetail.dept_date);
            json2.put("client", selectedVendor.domain);
            json2.put("policy_id", selectedVendor.policyId);
            json2.put("ticket_origin", selectedVendor.ticket_origin);
            json.put("dept_rule",json2);
            json.put("category","1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public String releaseVelocityTracker() {
        // Builds the one-way booking body: a "departure_bk" object combining selectedVendor
        // pricing and policy fields with departureDetail flight fields, plus approve_id when set
        // and category "1".
        JSONObject json = new JSONObject();
        try {
            JSONObject json2 = new JSONObject();
            json2.put("ticket_price", ""+selectedVendor.vppr);
            json2.put("bare_price", ""+selectedVendor.barePrice);
            json2.put("price", ""+selectedVendor.price);
            json2.put("base_price", ""+selectedVendor.basePrice);
            json2.put("businessExt", selectedVendor.businessExt);
            json2.put("tag", selectedVendor.bprtag);
            json2.put("cabin", selectedVendor.cabin);
            json2.put("policy_type", selectedVendor.policyType);
            json2.put("policy_id", selectedVendor.policyId);
            json2.put("wrapper_id", selectedVendor.wrapperId);
            json2.put("client", selectedVendor.domain);

            json2.put("carrier", departureDetail.carrier);
            json2.put("flight_num", departureDetail.flight_no);
            json2.put("from", departureDetail.dep_code);
            json2.put("to", departureDetail.arrive_code);
            json2.put("start_time", departureDetail.dept_date);
            json2.put("dpt_time", departureDetail.start_time);
            json2.put("ticket_origin", selectedVendor.ticket_origin);
            json2.put("code_share", departureDetail.code_share);
            // An empty or null office_code is sent as an empty string, so the key is always
            // present.
            json2.put("office_code", StringUtils.isEmpty(selectedVendor.office_code)?"":selectedVendor.office_code);
            json.put("departure_bk",json2);
            // approve_id is sent as a string and only when an approval id exists.
            if (approveId != -1){
                json.put("approve_id", ""+approveId);
            }
            json.put("category","1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public String buildDoubleBookingJson(){
        // Builds the round-trip booking body: "departure_bk" and "return_bk" objects of the same
        // shape as the one-way payload, plus approve_id when set and category "2"; it reads
        // detailBean, departureDetail and returnDetail.
        JSONObject json = new JSONObject();

        JSONObject json2 = new JSONObject();
        JSONObject json3 = new JSONObject();
        try {
            json2.put("ticket_price", ""+detailBean.departure_vendor.vppr);
            json2.put("bare_price", ""+detailBean.departure_vendor.barePrice);
            json2.put("price", ""+detailBean.departure_vendor.price);
            json2.put("base_price", ""+detailBean.departure_vendor.basePrice);
            json2.put("businessExt", detailBean.departure_vendor.businessExt);
            json2.put("tag", detailBean.departure_vendor.bprtag);
            json2.put("cabin", detailBean.departure_vendor.cabin);
            json2.put("policy_type", detailBean.departure_vendor.policyType);
            json2.put("policy_id", detailBean.departure_vendor.policyId);
            json2.put("wrapper_id", detailBean.departure_vendor.wrapperId);
            json2.put("client", detailBean.departure_vendor.domain);

            json2.put("carrier", departureDetail.carrier);
            json2.put("flight_num", departureDetail.flight_no);
            json2.put("from", departureDetail.dep_code);
            json2.put("to", departureDetail.arrive_code);
            json2.put("start_time", departureDetail.dept_date);
            json2.put("dpt_time", departureDetail.start_time);
            json2.put("ticket_origin", detailBean.departure_vendor.ticket_origin);
            json2.put("code_share", departureDetail.code_share);
            json2.put("office_code", StringUtils.isEmpty(detailBean.departure_vendor.office_code)?"":detailBean.departure_vendor.office_code);


            // The return leg takes its vendor fields from detailBean.return_vendor and its flight
            // fields from returnDetail.
            json3.put("ticket_price", ""+detailBean.return_vendor.vppr);
            json3.put("bare_price", ""+detailBean.return_vendor.barePrice);
            json3.put("price", ""+detailBean.return_vendor.price);
            json3.put("base_price", ""+detailBean.return_vendor.basePrice);
            json3.put("businessExt", detailBean.return_vendor.businessExt);
            json3.put("tag", detailBean.return_vendor.bprtag);
            json3.put("cabin", detailBean.return_vendor.cabin);
            json3.put("policy_type", detailBean.return_vendor.policyType);
            json3.put("policy_id", detailBean.return_vendor.policyId);
            json3.put("wrapper_id", detailBean.return_vendor.wrapperId);
            json3.put("client", detailBean.return_vendor.domain);

            json3.put("carrier", returnDetail.carrier);
            json3.put("flight_num", returnDetail.flight_no);
            json3.put("from", returnDetail.dep_code);
            json3.put("to", returnDetail.arrive_code);
            json3.put("start_time", returnDetail.dept_date);
            json3.put("dpt_time", returnDetail.start_time);
            json3.put("ticket_origin", detailBean.return_vendor.ticket_origin);
            json3.put("code_share", returnDetail.code_share);
            json3.put("office_code", StringUtils.isEmpty(detailBean.return_vendor.office_code)?"":detailBean.return_vendor.office_code);

            json.put("departure_bk", json2);
            if (approveId != -1){
                json.put("approve_id", ""+approveId);
            }
            json.put("return_bk", json3);

            json.put("category","2");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

}
