/*
 * Shows a domestic flight order and drives what can be done with it: paying, changing, refunding,
 * cancelling, choosing a welfare coupon and editing the remark. The order comes from one of three
 * places: it is passed in the intent, fetched by order number, or created by posting a change
 * request built from the intent's flight data. Every path ends in bindOrderData, which fills the
 * views from orderData and sets which buttons show. Most handlers read shared fields such as
 * orderData, orderNo, payAmount, selectedWelfare, payCode, retryType and loadFinished. Results
 * from the payment, coupon and remark screens come back through onActivityResult and update that
 * state.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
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
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneChangeFlightBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoInsurance;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoPassenger;
import com.elrevex.enterprisehouse100.flight.inland.bean.RefundBean;
import com.elrevex.enterprisehouse100.flight.inland.dialog.PlaneInfoDialog;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightListUtils;
import com.elrevex.enterprisehouse100.hotel.activity.HotelBookActivity;
import com.elrevex.enterprisehouse100.hotel.wight.MyRecycleView;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.reception.activity.ReceptionActivity;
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
import com.elrevex.enterprisehouse100.util.NetworkUtil;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.util.span.ClickSpan;
import com.elrevex.enterprisehouse100.util.span.ClickableTextBuilder;
import com.elrevex.enterprisehouse100.view.TextBorderView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pull-to-refresh arrives through onRefresh, and the chosen payment type arrives through
 * onPayTypeSelected from ChoicePayTypeDialog. View clicks reach onClick because initViews passes
 * this to setOnClickListener, so BaseActivity or one of its ancestors must be a
 * View.OnClickListener.
 */
public class PlaneNewInfoActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        PayResultListener {
    private ImageView backButton;
    private TextView statusText;
    private RelativeLayout detailLayout;
    private TextView detailDate;
    private TextView detailTime;
    private TextView detailCity;
    private TextView ruleText;
    private MyRecycleView passengerRecycler;
    private RelativeLayout welfareLayout;
    private TextView welfareText;
    private RelativeLayout insuranceLayout;
    private TextView insuranceText;
    private RelativeLayout remarkLayout;
    private TextView remarkText;
    private RelativeLayout contactLayout;
    private TextView contactText;
    private RelativeLayout orderTimeLayout;
    private TextView orderTimeText;
    private RelativeLayout orderNumberLayout;
    private TextView orderNumberText;
    private RelativeLayout payTypeLayout;
    private TextView payTypeText;
    private RelativeLayout receptionLayout;
    private TextView receptionButton;
    private TextView bewareText;// 退改签提示
    private TextView amountPriceText;// 总价
    private TextView payButton;
    private TextBorderView endorseButton;
    private TextBorderView refundButton;
    private TextView cancelOrderButton;
    private TextView detailAirport;// 机场
    /**
     * Search date read from the intent. buildChangeJson sends it as startDate, and it is handed
     * back to PlaneServiceActivity when the user returns to searching.
     */
    private CalendarDate calendarDate;

    private City fromCity;
    private City toCity;

    /**
     * keyword, causeId, passengerIds, passengerCount and changeFlight are read only by
     * buildChangeJson when this screen submits a change request.
     */
    private String keyword;
    private String causeId;
    private String passengerIds;
    private int passengerCount;
    /**
     * Starts as the intent's order number and is replaced by orderData.no after each successful
     * load. The cancel, refund, coupon and payment requests all use it.
     */
    private String orderNo;
    /**
     * The order being shown. Most methods dereference it and its service_order without checks, so
     * they rely on a load having succeeded first.
     */
    private PlaneInfoBean orderData;
    /**
     * Price seen when booking, kept as text. checkPriceDifference compares it with the adultPrice
     * worked out in bindOrderData.
     */
    private String bookPrice;
    /**
     * Set from the intent's "tag" extra. bindOrderData can also switch it on when the loaded order
     * has a parent_order.
     */
    private boolean isChangeOrder;
    private PlaneChangeFlightBean changeFlight;

    private boolean isApproval;


    private SwipeRefreshLayout refreshLayout;
    /**
     * False while a request is in flight. onRefresh refuses to start another load until it is true
     * again.
     */
    private boolean loadFinished;
    /**
     * Records which request try_again repeats: 0 repeats the order detail load, 1 repeats the
     * refund query and 2 repeats the change submission.
     */
    private int retryType = 0;
    /**
     * Duration that bindOrderData works out from the departure and arrival times. It is only set
     * when the server sends no flight_times, and it is passed to PlaneShowDetailActivity.
     */
    private String flightTimes;
    /*航空公司logo*/
    private ImageView airlineIcon;
    private TextView airlineName;
    private TextView newTicketText;
    private TextView newTicketLine;
    private ImageView ruleLine;
    /*改签信息*/
    private CardView changeTicketLayout;
    private TextView parentStartDate;//原航班日期
    private TextView parentFlightTime;//历时
    private ImageView parentAirlineIcon;//航空公司logo
    private TextView parentAirlineName;//航空公司
    private TextView parentCity;//出发终到
    private TextView parentAirport;//出发终到机场

    /**
     * Stays empty until onResetClicked returns. If that request fails, it holds the error message
     * instead.
     */
    private String baggageRule = "";
    /**
     * Insurances with equal entries merged into one, built in bindOrderData and passed to
     * PlaneOrderInsuranceActivity.
     */
    private ArrayList<PlaneInfoInsurance> insuranceList = new ArrayList<>();
    /**
     * The same list instance is given to passengerAdapter. bindOrderData clears and refills it
     * instead of replacing it, so the adapter keeps seeing current data.
     */
    private ArrayList<PlaneInfoPassenger> passengerList = new ArrayList<>();

    private TextView changeTimeText;
    private TextView ticketTimeText;
    private ImageView statusIcon;
    private RelativeLayout networkErrorLayout;
    private ImageView tryAgainButton;

    private ActivityStack activityStack;
    private InfoPassengerAdaper passengerAdapter;

    private PlaneInfoDialog planeInfoDialog;

    /**
     * Price per adult. It comes from the server's adult_price when children are booked; otherwise
     * it is an average over all passengers.
     */
    private double adultPrice;
    /**
     * Amount offered to the payment dialog. bindOrderData sets it from orderData.amount, and
     * updateWelfareAmount sets it again from total_amount minus the chosen coupon.
     */
    private double payAmount;
    /**
     * True when the order was fetched by number rather than passed in. requestPayCheck uses it to
     * pick the first button's label and what that button does.
     */
    private boolean loadedByOrderNo;
    private AdvertsDialog advertsDialog;

    private ChoicePayTypeDialog choicePayTypeDialog;
    /**
     * A field, not a local, so when a result comes back without data it keeps whatever message an
     * earlier result left.
     */
    private String payFailMessage;
    private List<WelfareBean> welfareList;
    /**
     * Coupon applied to the payment. loadWelfare selects the first coupon by default, and the
     * coupon screen result can replace it.
     */
    private WelfareBean selectedWelfare;

    /**
     * Last payNumber received in onPayTypeSelected. isLightColor forwards it, and the remark
     * result reuses it to resume paying.
     */
    private String payCode;
    private boolean isChild;
/*-----------------------------------network-----------------------------------*/
    public final String userRuleTag = getClass().getSimpleName() + "_flight_user_rule";
    public final String orderCancelTag = getClass().getSimpleName() + "_fligth_order_cancel";
    public final String refundTag = getClass().getSimpleName() + "_flight_order_refund";
    public final String orderInfoTag = getClass().getSimpleName() + "_flight_order_info";
    public final String baggageRuleTag = getClass().getSimpleName() + "_flight_get_baggage_rule";
    public final String orderInfoChangeTag = getClass().getSimpleName() + "_flight_order_info_change";
    public final String welfareLoadTag = getClass().getSimpleName() + "_flight_welfare_load";
    /*---------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageLoader.init(this);
        setStatusBarColor2(ContextCompat.getColor(this, R.color.white));
        setContentView(R.layout.activity_plane_new_info);

        // The order matters: readIntent fills the fields that initViews and loadData read, and
        // loadData needs the views that initViews finds.
        readIntent();
        initViews();
        loadData();
    }

    /**
     * Calls getExtras() directly for several keys, so the launching intent must carry an extras
     * bundle.
     */
    private void readIntent() {
        calendarDate = (CalendarDate) getIntent().getExtras().get("");
        orderNo = getIntent().getStringExtra("order_no");
        orderData = (PlaneInfoBean) getIntent().getExtras().get("orderData");
        fromCity = (City) getIntent().getExtras().get("from");
        toCity = (City) getIntent().getExtras().get("togo");
        bookPrice = (String) getIntent().getExtras().get("bkPrice");
        isChangeOrder = getIntent().getBooleanExtra("tag", false);
        keyword = getIntent().getStringExtra("keyword");
        causeId = getIntent().getStringExtra("cause_id");
        passengerIds = getIntent().getStringExtra("");
        changeFlight = (PlaneChangeFlightBean) getIntent().getExtras().get("");
        // Defaults to 0, which makes the total fee in buildChangeJson zero when the extra is
        // missing.
        passengerCount = getIntent().getIntExtra("psNum", 0);
        isApproval = getIntent().getBooleanExtra("is_approvel", false);   //是否是审批单
    }

    private void initViews() {
        backButton = (ImageView) this.findViewById(R.id.back);
        statusText = (TextView) this.findViewById(R.id.status);
        detailLayout = (RelativeLayout) this.findViewById(R.id.detail_layout);
        detailDate = (TextView) this.findViewById(R.id.detail_date);
        detailTime = (TextView) this.findViewById(R.id.detail_time);
        detailCity = (TextView) this.findViewById(R.id.detail_city);
        ruleText = (TextView) this.findViewById(R.id.rule);
        passengerRecycler = (MyRecycleView) this.findViewById(R.id.passenger_recycle);
        refreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.refresh_view);
        // The same blue is passed three times, so the refresh spinner shows a single colour.
        refreshLayout.setColorSchemeResources(R.color.text_main_blue, R.color.text_main_blue, R.color.text_main_blue);

        networkErrorLayout = (RelativeLayout) this.findViewById(R.id.network_error);
        tryAgainButton = (ImageView) this.findViewById(R.id.try_again);
        changeTimeText = (TextView) this.findViewById(R.id.change_time);
        ticketTimeText = (TextView) this.findViewById(R.id.order_time);
        /*航班状态*/
        statusIcon = (ImageView) this.findViewById(R.id.icon_status);
        /*福利券、保险、备注*/
        welfareLayout = (RelativeLayout) this.findViewById(R.id.fuli_layout);
        welfareText = (TextView) this.findViewById(R.id.fuli_text);
        insuranceLayout = (RelativeLayout) this.findViewById(R.id.insurance_layout);
        insuranceText = (TextView) this.findViewById(R.id.insurance_text);
        remarkLayout = (RelativeLayout) this.findViewById(R.id.remark_layout);
        remarkText = (TextView) this.findViewById(R.id.remark_text);
        /*联系人、下单时间、订单号、支付方式、接送机下单*/
        contactLayout = (RelativeLayout) this.findViewById(com.shitaibo.enterprisehouse100.R.id.name_layout);
        contactText = (TextView) this.findViewById(R.id.name_text);
        orderTimeLayout = (RelativeLayout) this.findViewById(R.id.order_time_layout);
        orderTimeText = (TextView) this.findViewById(R.id.order_time_text);
        orderNumberLayout = (RelativeLayout) this.findViewById(R.id.order_number_layout);
        orderNumberText = (TextView) this.findViewById(R.id.order_number_text);
        payTypeLayout = (RelativeLayout) this.findViewById(R.id.pay_type_layout);
        payTypeText = (TextView) this.findViewById(R.id.pay_type_text);
        receptionLayout = (RelativeLayout) this.findViewById(R.id.jiesongji_layout);
        receptionButton = (TextView) this.findViewById(R.id.jiesongji_button);
        /*退改签提示、支付金额、支付、改签、退票、取消订单*/
        bewareText = (TextView) this.findViewById(R.id.beware_text);
        amountPriceText = (TextView) this.findViewById(R.id.amount_price);
        payButton = (TextView) this.findViewById(R.id.pay);
        endorseButton = (TextBorderView) this.findViewById(R.id.endorse);
        refundButton = (TextBorderView) this.findViewById(R.id.refund);
        cancelOrderButton = (TextView) this.findViewById(R.id.cancel_order);
        /*机场、航空公司logo、航空公司名称*/
        detailAirport = (TextView) this.findViewById(R.id.detail_airport);
        airlineIcon = (ImageView) this.findViewById(R.id.airline_icon);
        airlineName = (TextView) this.findViewById(R.id.airline_name);
        newTicketText = (TextView) this.findViewById(R.id.new_ticket_text);
        newTicketLine = (TextView) this.findViewById(R.id.new_ticket_line);
        ruleLine = (ImageView) this.findViewById(R.id.rule_line);
        /*改签信息*/
        changeTicketLayout = (CardView) this.findViewById(R.id.change_ticket_layout);
        parentStartDate = (TextView) this.findViewById(R.id.start_data);
        parentFlightTime = (TextView) this.findViewById(R.id.detail_time_new);
        parentAirlineIcon = (ImageView) this.findViewById(R.id.change_airline_icon);
        parentAirlineName = (TextView) this.findViewById(R.id.change_airline_name);
        parentCity = (TextView) this.findViewById(R.id.fligth_city);
        parentAirport = (TextView) this.findViewById(R.id.original_airport);

        // All click targets share onClick, which dispatches on the view id.
        backButton.setOnClickListener(this);
        ruleText.setOnClickListener(this);
        detailLayout.setOnClickListener(this);

        welfareLayout.setOnClickListener(this);
        insuranceLayout.setOnClickListener(this);
        remarkLayout.setOnClickListener(this);

        receptionButton.setOnClickListener(this);

        amountPriceText.setOnClickListener(this);
        payButton.setOnClickListener(this);
        refundButton.setOnClickListener(this);
        endorseButton.setOnClickListener(this);
        cancelOrderButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        tryAgainButton.setOnClickListener(this);
        changeTicketLayout.setOnClickListener(this);
        // The support phone number stored in preferences; it is shown in the notice text and used
        // for the call dialog.
        String str = PreferenceUtil.getString(this, "contact_phone", "contact_phone", "");
        String id = "" + str + "（一旦发生退款，原订单不再享受福利券优惠）";
        // Builds the notice with two spans: one greys the fixed fee-receipt phrase, and the other
        // colours the phone number and opens DialogUtils.showCallDialog when it is tapped.
        bewareText.setText(new ClickableTextBuilder.SpanBuilder(id)
                .addSpan("1.退改签费用以收据作为收付凭证",
                        ContextCompat.getColor(this, R.color.text_main_dark_gray))
                .addSpan(str, new ClickSpan(this,
                        ContextCompat.getColor(this, R.color.blue), () -> {
                    DialogUtils.showCallDialog(this, "" + str, str, "");
                }))
                .build()
        );
        // Clickable spans only receive taps when a LinkMovementMethod is set. The transparent
        // highlight stops a coloured block from showing when the link is pressed.
        bewareText.setMovementMethod(LinkMovementMethod.getInstance());
        bewareText.setHighlightColor(ContextCompat.getColor(this, R.color.transparent));
    }

    /**
     * Picks one of three loading paths: submit a change request, fetch the order by number, or
     * bind the order passed in the intent.
     */
    private void loadData() {
        if (isChangeOrder) {
            // The change card is shown straight away. The order itself arrives when the change
            // request posted by releaseVelocityTracker returns.
            releaseVelocityTracker();
            changeTicketLayout.setVisibility(View.VISIBLE);
        } else {
            changeTicketLayout.setVisibility(View.GONE);
            if (orderData == null) {
                // No order was passed, so it is fetched by orderNo. onSureClicked binds the order
                // and requests baggage rules once the fetch succeeds.
                loadedByOrderNo = true;
                onSureClicked();
            } else {
                loadedByOrderNo = false;
                // The order was passed in, so it is bound without a fetch. checkPriceDifference
                // must run after bindOrderData because it reads the adultPrice that bindOrderData
                // sets.
                orderNo = orderData.no;
                onResetClicked();
                bindOrderData();
                checkPriceDifference();
            }
        }

    }

    /**
     * Fills every view from orderData. It requires orderData and service_order to be non-null. It
     * runs after every successful load, so each visibility it sets is set again on a refresh.
     */
    private void bindOrderData() {
        // Treats an order with a parent_order and a matching order_type as a change order. This is
        // decided before updateButtons so the buttons follow the change-order rules.
        if (orderData.service_order.parent_order != null && "".equals(orderData.service_order.order_type)) {
            isChangeOrder = true;
        }
        // 状态
        updateButtons();
        if (isChangeOrder) {
            ruleLine.setVisibility(View.GONE);
            ruleText.setVisibility(View.GONE);
            changeTicketLayout.setVisibility(View.VISIBLE);
            newTicketText.setVisibility(View.VISIBLE);
            newTicketLine.setVisibility(View.VISIBLE);
        } else {
            ruleLine.setVisibility(View.VISIBLE);
            ruleText.setVisibility(View.VISIBLE);
            changeTicketLayout.setVisibility(View.GONE);
            newTicketText.setVisibility(View.GONE);
            newTicketLine.setVisibility(View.GONE);
        }
        // Picks the status icon by order_type. Any type not tested here gets the change icon.
        if ("".equals(orderData.service_order.order_type)) {
            statusIcon.setImageResource(R.mipmap.icon_flight_go);
        } else if ("".equals(orderData.service_order.order_type)) {
            statusIcon.setImageResource(R.mipmap.icon_flight_back);
        } else if ("".equals(orderData.service_order.order_type)) {
            statusIcon.setImageResource(R.mipmap.icon_flight_single);
        } else {
            statusIcon.setImageResource(R.mipmap.icon_flight_change);
        }
        // 金额
        if (isChangeOrder) {
            // For change orders bindParentOrder fills the original-flight card and the amount, so
            // the price logic below is skipped.
            bindParentOrder();
        } else {
            payAmount = Double.valueOf(orderData.amount);
            // With children booked, the price per adult comes from the server's adult_price when
            // it is present. Without children it is the average over all passengers:
            // out_source_price 1200 plus strategy_amount 30 for 2 passengers gives 615.
            if (orderData.service_order.child_size > 0) {
                if (StringUtils.isNotEmpty(orderData.service_order.adult_price)) {
                    if (orderData.service_order.adult_price.contains(".")) {
                        adultPrice = Double.valueOf(orderData.service_order.adult_price);
                    } else {
                        adultPrice = Double.valueOf(orderData.service_order.adult_price);
                    }
                }
            } else {
                adultPrice = (orderData.out_source_price + Double.valueOf(orderData.strategy_amount)) / orderData.service_order.flight_order_passengers.size();
            }

            // The per-adult price written here is replaced straight away. The amount finally shown
            // is the integer part of the total: payAmount 980.5 plus service_amount 20 gives
            // "1000.5", shown as "1000". When there is no service fee, amount "980.00" is shown as
            // "980". Splitting at the dot truncates rather than rounds.
            amountPriceText.setText("" + adultPrice);
            if (orderData.service_amount > 0) {
                String v = "" + (payAmount + orderData.service_amount);
                amountPriceText.setText("" + v.split("\\.")[0]);
            } else {
                amountPriceText.setText("" + orderData.amount.split("\\.")[0]);
            }
            //福利券显示
            if (StringUtils.isNotEmpty(orderData.coupon_name)) {
                welfareLayout.setVisibility(View.VISIBLE);
                welfareText.setText(orderData.coupon_name);
            } else {
                // With no coupon name, the welfare row is hidden unless out_source_status matches
                // the value tested here. In that case the insurance row is also shown.
                if ("".equals(orderData.out_source_status)) {
                    welfareLayout.setVisibility(View.VISIBLE);
                    insuranceLayout.setVisibility(View.VISIBLE);
                } else {
                    welfareLayout.setVisibility(View.GONE);
                }
            }
            // Both branches set welfareText again, so the coupon_name written above does not
            // survive. A coupon_amount of "0" or "0.0" counts as no coupon; other spellings such
            // as "0.00" do not.
            if (StringUtils.isNotEmpty(orderData.coupon_amount) &&
                    !("0.0").equals(orderData.coupon_amount)&&!("0").equals(orderData.coupon_amount)) {
                welfareText.setText("" + orderData.coupon_amount);
            } else {
                welfareText.setText("");
            }
        }
        // 乘机人
        passengerList.clear();
        if (orderData.service_order != null && orderData.service_order.flight_order_passengers != null && orderData.service_order.flight_order_passengers.size() > 0) {
            passengerList.addAll(orderData.service_order.flight_order_passengers);
        }
        // A new layout manager is set on every bind. The adapter is created once; on later binds
        // it is notified and set again.
        passengerRecycler.setLayoutManager(new LinearLayoutManager(this));
        if (passengerAdapter == null) {
            passengerAdapter = new InfoPassengerAdaper(this, passengerList);
        } else {
            passengerAdapter.notifyDataSetChanged();
        }
        passengerRecycler.setAdapter(passengerAdapter);
        // 保险
        insuranceList.clear();
        String str = "";
        if (orderData.service_order.flight_insurances != null && orderData.service_order.flight_insurances.size() > 0) {
            //合并保险
            for (int i = 0; i < orderData.service_order.flight_insurances.size(); i++) {
                if (!insuranceList.contains(orderData.service_order.flight_insurances.get(i))) {
                    str = str + orderData.service_order.flight_insurances.get(i).product_name + "";
                    insuranceList.add(orderData.service_order.flight_insurances.get(i));
                } else {
                    for (int j = 0; j < insuranceList.size(); j++) {
                        if (insuranceList.get(j).equals(orderData.service_order.flight_insurances.get(i))
                                && orderData.service_order.flight_insurances.get(i).flight_insurance_passengers != null) {
                            insuranceList.get(j).flight_insurance_passengers.addAll(orderData.service_order.flight_insurances.get(i).flight_insurance_passengers);
                        }
                    }
                }
            }
            // Change orders keep the insurance row hidden whatever updateButtons set, because this
            // branch and the else below both hide it.
            if (isChangeOrder) {
                insuranceLayout.setVisibility(View.GONE);
            } else {
                if ("".equals(orderData.out_source_status)) {
                    insuranceLayout.setVisibility(View.VISIBLE);
                } else {
                    if (insuranceList.size() > 0) {
                        insuranceLayout.setVisibility(View.VISIBLE);
                    } else {
                        insuranceLayout.setVisibility(View.GONE);
                    }
                }
                if (StringUtils.isNotEmpty(str)) {
                    // Removes the last character of the joined names before showing them.
                    insuranceText.setText(str.substring(0, str.length() - 1));
                } else {
                    insuranceText.setText("");
                }
            }

        } else {
            insuranceLayout.setVisibility(View.GONE);
        }
        // 最晚出票时间
        if (!TextUtils.isEmpty(orderData.service_order.ticket_time) &&
                ("".equals(orderData.service_order.state)
                        || "".equals(orderData.service_order.state))) {
            ticketTimeText.setText("预计最晚出票时间:" + orderData.service_order.ticket_time);
        } else if ("".equals(orderData.service_order.state) &&
                StringUtils.isNotEmpty(orderData.service_order.flight_state)) {
            ticketTimeText.setText("数据来源第三方，仅供参考");
        } else {
            ticketTimeText.setText("");
        }
        // 航班状态
        if ("".equals(orderData.service_order.state)) {
            if (StringUtils.isNotEmpty(orderData.service_order.flight_state)) {
                statusText.setText(orderData.service_order.flight_state);
            } else {
                statusText.setText(orderData.service_order.state);
            }
        } else {
            statusText.setText(orderData.service_order.state);
        }
        // 航班日期
        CalendarDate date = FlightListUtils.parseDate(orderData.service_order.dept_date);
        // Shows month-day, weekday name and departure time. FlightListUtils.parseDate must return
        // a non-null date here.
        detailDate.setText(date.getMonth() + "-" + date.getDay() + " " + DateUtils.getWeekdayName(date) + " " + orderData.service_order.dept_time);
        //航班时长
        if (StringUtils.isNotEmpty(orderData.service_order.flight_times)) {
            detailTime.setVisibility(View.VISIBLE);
            detailTime.setText(orderData.service_order.flight_times);
        } else {
            if (StringUtils.isNotEmpty(orderData.service_order.dept_day_time) && StringUtils.isNotEmpty(orderData.service_order.arr_day_time)) {
                long start = DateUtils.parseDateTimeMillis(orderData.service_order.dept_day_time + ":00");
                long end = DateUtils.parseDateTimeMillis(orderData.service_order.arr_day_time + ":00");
                flightTimes = DateUtils.formatMillisDuration(end - start);
                if (flightTimes.contains("")) {
                    flightTimes = flightTimes.replace("", "");
                }
                if (StringUtils.isNotEmpty(flightTimes)) {
                    detailTime.setVisibility(View.VISIBLE);
                    detailTime.setText(flightTimes);
                }
            } else {
                detailTime.setVisibility(View.GONE);
            }
        }
        // 航班城市
        detailCity.setText(orderData.service_order.dept_city + "-" + orderData.service_order.arr_city);
        //飞机场信息
        detailAirport.setText(orderData.service_order.dept_airport + orderData.service_order.dept_terminal
                + " - " + orderData.service_order.arr_airport + orderData.service_order.arr_terminal);
        //联系人信息
        contactText.setText(orderData.service_order.contact + " " + orderData.service_order.contact_mobile);
        if (StringUtils.isNotEmpty(orderData.service_order.created_at)) {
            orderTimeLayout.setVisibility(View.VISIBLE);
            orderTimeText.setText(orderData.service_order.created_at);
        } else {
            orderTimeLayout.setVisibility(View.GONE);
        }
        // The airline logo is loaded from its URL only when one is present. Otherwise the view
        // keeps whatever image it had.
        if (StringUtils.isNotEmpty(orderData.service_order.logo_url)) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(orderData.service_order.logo_url, airlineIcon);
        }
        // flight_real_com and flight_real_num take precedence over flight_com and flight_num when
        // present.
        if (StringUtils.isNotEmpty(orderData.service_order.flight_real_com)) {
            airlineName.setText(orderData.service_order.flight_real_com + orderData.service_order.flight_real_num);
        } else {
            airlineName.setText(orderData.service_order.flight_com + orderData.service_order.flight_num);
        }
        orderNumberText.setText(orderData.no);
        // The payment row is hidden when pay_type is empty. Business, Credit and Personal share
        // one label, Alipay and Wechat each have their own, and any other value leaves the label
        // text as it was.
        if (StringUtils.isEmpty(orderData.pay_type)) {
            payTypeLayout.setVisibility(View.GONE);
        } else {
            payTypeLayout.setVisibility(View.VISIBLE);
            if ("Business".equals(orderData.pay_type) || "Credit".equals(orderData.pay_type)
                    || "Personal".equals(orderData.pay_type)) {
                payTypeText.setText("");
            } else {
                if ("Alipay".equals(orderData.pay_type)) {
                    payTypeText.setText("");
                } else if ("Wechat".equals(orderData.pay_type)) {
                    payTypeText.setText("");
                }
            }
        }
        // Runs last because it reads the memo fields, which onActivityResult may also have
        // changed.
        updateRemark();
    }

    //父订单数据
    private void bindParentOrder() {
        // Further changes are offered only when the order's tgq_show_data has canCharge set.
        if (orderData != null && orderData.service_order != null && orderData.service_order.tgq_show_data != null && orderData.service_order.tgq_show_data.canCharge) {
            endorseButton.setVisibility(View.VISIBLE);
        } else {
            endorseButton.setVisibility(View.GONE);
        }
        // Approval orders lose both cancel and pay. A change order shows pay again in the one
        // state tested here, unless its amount is "0" or "0.0".
        if (isApproval && orderData != null && StringUtils.isNotEmpty(orderData.approve_id)) {
            cancelOrderButton.setVisibility(View.GONE);
            payButton.setVisibility(View.GONE);
            if (isChangeOrder) {
                if ("".equals(orderData.service_order.state)) {
                    if ("0".equals(orderData.amount) || "0.0".equals(orderData.amount)) {
                        payButton.setVisibility(View.GONE);
                    } else {
                        payButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    payButton.setVisibility(View.GONE);
                }
            }
        }
        if (orderData.service_order.parent_order!=null) {
            //时间
            String[] daydate = orderData.service_order.parent_order.dept_date.split("-");
            CalendarDate date = new CalendarDate(Integer.parseInt(daydate[0]),
                    Integer.parseInt(daydate[1]), Integer.parseInt(daydate[2]));
            parentStartDate.setText(date.MM_dd + " " + DateUtils.getDayLabel(date) + " " + orderData.service_order.parent_order.dept_time);
            //历时
            if (StringUtils.isNotEmpty(orderData.service_order.parent_order.flight_times)) {
                parentFlightTime.setVisibility(View.VISIBLE);
                parentFlightTime.setText(orderData.service_order.parent_order.flight_times);
            } else {
                parentFlightTime.setVisibility(View.GONE);
            }
            //航空
            parentAirlineIcon.setImageResource(FlightListUtils.getAirlineLogo(orderData.service_order.parent_order.flight_real_com));
            if (StringUtils.isNotEmpty(orderData.service_order.parent_order.flight_real_com)) {
                parentAirlineName.setText(orderData.service_order.parent_order.flight_real_com + orderData.service_order.parent_order.flight_real_num);
            } else {
                parentAirlineName.setText(orderData.service_order.parent_order.flight_com + orderData.service_order.parent_order.flight_num);
            }
            parentCity.setText(orderData.service_order.parent_order.dept_city + "-" + orderData.service_order.parent_order.arr_city);
            parentAirport.setText(orderData.service_order.parent_order.dept_airport + orderData.service_order.parent_order.dept_terminal + "-" + orderData.service_order.parent_order.arr_airport + orderData.service_order.parent_order.arr_terminal);
            // Rounds the change amount up to a whole number: "120.3" becomes 121. Without a
            // parent_order the amount text is not set here.
            amountPriceText.setText("" + (int) Math.ceil(Double.valueOf(orderData.amount)));
        }
    }

    /**
     * Decides which action buttons and rows show, based on isChangeOrder, the order state,
     * out_source_status and pay_state. bindOrderData calls it before the rest of its binding, and
     * later steps can override the insurance and welfare rows.
     */
    private void updateButtons() {
        if (isChangeOrder) {
            // A change order in this state can still be paid, unless its amount is "0" or "0.0",
            // and its remark can be edited. The refund and airport-transfer actions stay hidden.
            if ("".equals(orderData.service_order.state)) {
                if ("0".equals(orderData.amount)|| "0.0".equals(orderData.amount)) {
                    payButton.setVisibility(View.GONE);
                } else {
                    payButton.setVisibility(View.VISIBLE);
                }
                remarkLayout.setEnabled(true);
                insuranceLayout.setVisibility(View.VISIBLE);
                receptionLayout.setVisibility(View.GONE);
                refundButton.setVisibility(View.GONE);
            } else {
                // Any other change-order state locks the remark, hides pay and cancel, and shows
                // airport transfer. Refund appears only for the two states tested here.
                remarkLayout.setEnabled(false);
                if ("".equals(orderData.service_order.state)
                        || "".equals(orderData.service_order.state)) {
                    refundButton.setVisibility(View.VISIBLE);
                }
                payButton.setVisibility(View.GONE);
                cancelOrderButton.setVisibility(View.GONE);
                receptionLayout.setVisibility(View.VISIBLE);
            }
            // Coupons and a further change are never offered on a change order.
            welfareLayout.setVisibility(View.GONE);
            endorseButton.setVisibility(View.GONE);

            if ("".equals(orderData.service_order.state)) {
                changeTimeText.setVisibility(View.VISIBLE);
                if (StringUtils.isNotEmpty(orderData.service_order.created_at)) {
                    // The review deadline is the creation time plus 15 × 60 × 1000 = 900,000 ms:
                    // an order created at 10:00:00 must be reviewed by 10:15:00.
                    String date = DateUtils.formatTime(DateUtils.parseDateTimeMillis(orderData.service_order.created_at) + 15 * 60 * 1000, "yyyy-MM-dd HH:mm:ss");
                    changeTimeText.setText("最晚审核时间:" + DateUtils.toDisplayTime(date));
                }
            } else {
                changeTimeText.setVisibility(View.GONE);
            }
        } else {
            // An ordinary order is payable when out_source_status matches and pay_state is empty
            // or "pending". Paying, cancelling, editing the remark and choosing a coupon are then
            // enabled.
            if ("".equals(orderData.out_source_status)&&
                    (TextUtils.isEmpty(orderData.pay_state)||"pending".equals(orderData.pay_state))) {
                remarkLayout.setEnabled(true);
                payButton.setVisibility(View.VISIBLE);
                insuranceLayout.setVisibility(View.VISIBLE);
                cancelOrderButton.setText("");
                cancelOrderButton.setVisibility(View.VISIBLE);
                receptionLayout.setVisibility(View.GONE);
                // For the order_type tested here, the coupon row is disabled without querying.
                // Otherwise loadWelfare runs in the background; when it returns it picks the first
                // coupon and recalculates payAmount.
                if ("".equals(orderData.service_order.order_type)) {
                    welfareLayout.setEnabled(false);
                } else {
                    //查询福利券
                    loadWelfare(false);
                    welfareLayout.setEnabled(true);
                }
            } else {
                remarkLayout.setEnabled(false);
                welfareLayout.setEnabled(false);
                payButton.setVisibility(View.GONE);
                cancelOrderButton.setVisibility(View.GONE);
                receptionLayout.setVisibility(View.VISIBLE);
                if ("".equals(orderData.out_source_status)) {
                    receptionLayout.setVisibility(View.GONE);
                }
            }
            if ("".equals(orderData.out_source_status)) {
                refundButton.setVisibility(View.VISIBLE);
                endorseButton.setVisibility(View.VISIBLE);
            } else {
                refundButton.setVisibility(View.GONE);
                endorseButton.setVisibility(View.GONE);
            }
        }
        // The latest ticketing time is hidden unless out_source_status equals one of the two
        // values tested here.
        if (!"".equals(orderData.out_source_status) &&
                !"".equals(orderData.out_source_status)) {
            ticketTimeText.setVisibility(View.GONE);
        } else {
            ticketTimeText.setVisibility(View.VISIBLE);
        }
        //审批单
        if (isApproval && orderData != null && StringUtils.isNotEmpty(orderData.approve_id)) {
            cancelOrderButton.setVisibility(View.GONE);
            payButton.setVisibility(View.GONE);
            if (isChangeOrder) {
                if ("".equals(orderData.service_order.state)) {
                    if ("0".equals(orderData.amount) || "0.0".equals(orderData.amount)) {
                        payButton.setVisibility(View.GONE);
                    } else {
                        payButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    payButton.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Passes the click to VdsAgent before dispatching on the view id.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.rule:// 规则说明
                Intent intent = new Intent(this, ShowRuleActivity.class);
                // baggageRule may still be empty if the baggage request has not returned, or may
                // hold that request's error message.
                intent.putExtra("baggage_rule", baggageRule);
                intent.putExtra("refund_rule", orderData.service_order.tgq_show_data);
                intent.putExtra("isSingle", true);
                startActivity(intent);
                break;
            case R.id.back:
                finish();
                break;
            case R.id.change_ticket_layout:// 改签详情
                intent = new Intent(this, PlaneNewShowDetailActivity.class);
                intent.putExtra("parent_order", orderData.service_order.parent_order);
                startActivity(intent);
                break;
            case R.id.detail_layout:// 航班详情
                intent = new Intent(this, PlaneShowDetailActivity.class);
                intent.putExtra("infoData", orderData.service_order);
                // flightTimes is null when the server supplied the duration, since it is only
                // computed otherwise.
                intent.putExtra("flight_times",flightTimes);
                startActivity(intent);
                break;
            case R.id.fuli_layout:// 福利券
                intent = new Intent(this, WelfareActivity.class);
                intent.putExtra("isChoice", true);
                intent.putExtra("order_id", orderNo);
                // Passes the current coupon id so the coupon screen can mark it. Its result comes
                // back under request code 200.
                if (selectedWelfare!= null) {
                    intent.putExtra("welfare_id", selectedWelfare.id);
                }
                startActivityForResult(intent, 200);
                break;
            case R.id.insurance_layout:// 保险
                intent = new Intent(this, PlaneOrderInsuranceActivity.class);
                intent.putExtra("insurance_list", insuranceList);
                startActivity(intent);
                break;
            case R.id.remark_layout: //备注
                openRemark();
                break;
            case R.id.pay:// 支付
                // A change order skips the payment dialog. Its pay_type maps straight to a mode
                // for isLightColor: Business, Credit and Personal give 0, Alipay gives 1 and
                // Wechat gives 2. Any other pay_type does nothing.
                if (isChangeOrder) {
                    if ("Business".equals(orderData.pay_type) || "Credit".equals(orderData.pay_type)
                            || "Personal".equals(orderData.pay_type)) {
                        isLightColor(0);
                    } else {
                        if ("Alipay".equals(orderData.pay_type)) {
                            isLightColor(1);
                        } else if ("Wechat".equals(orderData.pay_type)) {
                            isLightColor(2);
                        }
                    }
                } else {
                    // The dialog is created once, then given the current payAmount on each later
                    // tap, because choosing a coupon can change that amount.
                    if (choicePayTypeDialog == null) {
                        choicePayTypeDialog = new ChoicePayTypeDialog(this, this, payAmount);
                    } else {
                        choicePayTypeDialog.setAmount(payAmount);
                    }
                    choicePayTypeDialog.show();
                }
                break;
            case R.id.endorse:// 改签
                intent = new Intent(this, PlaneChangeActivity.class);
                intent.putExtra("orderData", orderData);
                startActivity(intent);
                break;
            case R.id.refund:// 退票
                loadRefund();
                break;
            case R.id.cancel_order: //取消
                // The first listener only dismisses the dialog. dismissAndReload dismisses it and
                // sends the cancel request.
                DialogUtils.showConfirmDialog(this, -1, "", "", "",
                        "", new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                dialog.dismiss();
                            }
                        }, this::dismissAndReload);
                break;
            case R.id.jiesongji_button: // 接送机下单标签点击
                intent = new Intent(this, ReceptionActivity.class);
                startActivity(intent);
                break;
            case R.id.amount_price:// 支付信息
                // The dialog is built once per loaded order. onSureClicked discards it after each
                // reload so that the next tap builds it with the new data.
                if (planeInfoDialog == null&&orderData!=null) {
                    planeInfoDialog = new PlaneInfoDialog(this,orderData);
                }
                if (planeInfoDialog != null) {
                    planeInfoDialog.show();
                }
                break;
            case R.id.try_again://重新刷新
                // Repeats the request recorded in retryType: 0 reloads the order, 1 repeats the
                // refund query and 2 resubmits the change request.
                if (retryType==0){
                    onSureClicked();
                }else if (retryType==1){
                    loadRefund();
                }else if (retryType==2){
                    releaseVelocityTracker();
                }
                break;
        }
    }

    /**
     * The reload happens later: requestCancelOrder reloads the order only when the user confirms
     * the server's reply.
     */
    final void dismissAndReload(DialogInterface dialog, int which) {
        dialog.dismiss();
        requestCancelOrder();
    }

    /**
     * Request codes: 100 is ordinary payment, 200 is coupon choice, 300 is change payment and 600
     * is the remark editor.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (data != null) {
                payFailMessage = (String) data.getExtras().get("fail");
            }
            if (StringUtils.isNotEmpty(payFailMessage)) {
                // Any fail message other than the one tested here gets a dialog whose button
                // reopens PlaneServiceActivity with the original date and cities and closes this
                // screen. The tested message is only toasted.
                if (!"".equals(payFailMessage)) {
                    DialogUtils.showDialog(this, -1, "", payFailMessage, "",
                            new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    Intent intent = new Intent(PlaneNewInfoActivity.this, PlaneServiceActivity.class);
                                    intent.putExtra("isChild", isChild);
                                    intent.putExtra("isSingle", true);
                                    intent.putExtra("CalendarDate", calendarDate);
                                    intent.putExtra("from", fromCity);
                                    intent.putExtra("togo", toCity);
                                    startActivity(intent);
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                } else {
                    ToastUtils.show(this, payFailMessage);
                }

            } else {
                ToastUtils.show(this, "");
                // After a successful payment, when show_dialog is set, a hotel offer appears. Its
                // hotel button opens hotel booking, closes PlaneBookActivity and the order list,
                // then this screen. Its close button goes to the order list with orderType 0.
                if (orderData.show_dialog) {
                    int[] ids = new int[3];
                    ids[0] = R.id.hotel_tiaozhuan;
                    ids[1] = R.id.hotel_guanbi;
                    ids[2] = R.id.hotel_button;
                    if (advertsDialog == null) {
                        advertsDialog = new AdvertsDialog(this, R.layout.hotel_dialog_go, ids);
                    }
                    advertsDialog.show();
                    advertsDialog.setOnCenterItemClickListener(new AdvertsDialog.OnCenterItemClickListener() {
                        @Override
                        public void onCenterItemClick(AdvertsDialog dialog, View view) {
                            switch (view.getId()) {
                                case R.id.hotel_button:
                                    PlaneNewInfoActivity.this.startActivity(new Intent(PlaneNewInfoActivity.this, HotelBookActivity.class));
                                    if (activityStack == null) {
                                        activityStack = ActivityStack.getInstance();
                                    }
                                    activityStack.finishActivity(PlaneBookActivity.class);
                                    activityStack.finishActivity(FlightOrderListActivityKT.class);
                                    finish();
                                    break;
                                case R.id.hotel_guanbi://关闭
                                    dialog.dismiss();
                                    Intent intent = new Intent(PlaneNewInfoActivity.this, FlightOrderListActivityKT.class);
                                    intent.putExtra("orderType", 0);
                                    startActivity(intent);
                                    PlaneNewInfoActivity.this.finish();
                                    break;
                            }
                        }
                    });
                } else {
                    // With no offer to show, a successful payment goes straight to the order list
                    // with orderType 0 and closes this screen.
                    Intent intent = new Intent(PlaneNewInfoActivity.this, FlightOrderListActivityKT.class);
                    intent.putExtra("orderType", 0);
                    startActivity(intent);
                    finish();
                }
            }
        } else if (requestCode == 200 && resultCode == RESULT_OK) {
            // Looks up the returned coupon by id in welfareList so that selectedWelfare refers to
            // the loaded entry. If no entry matches, the previous selection stays. A null bean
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
            updateWelfareAmount();
        } else if (requestCode == 300 && resultCode == RESULT_OK) {
            // Change payment: success is toasted when no fail message is present, and the screen
            // closes whatever the outcome.
            if (data != null) {
                payFailMessage = (String) data.getExtras().get("fail");
            }
            if (!StringUtils.isNotEmpty(payFailMessage)) {
                ToastUtils.show(this, "");
            }
            finish();
        } else if (requestCode == 600 && resultCode == RESULT_OK && data != null) {//更新备注
            // Copies the edited category, memo and project into orderData. project_id becomes 0
            // when no project was chosen.
            String remark = data.getStringExtra("remark_use");
            ProjectCenter center = (ProjectCenter) data.getExtras().get("remark_attri");
            String memo = data.getStringExtra("remark_memo");
            if (StringUtils.isNotEmpty(remark)) {
                orderData.memo_category = remark;
            } else {
                orderData.memo_category = "";
            }
            if (StringUtils.isNotEmpty(memo)) {
                orderData.memo = memo;
                // A non-empty memo calls onPayTypeSelected again with the saved payCode. This lets
                // the reminder path resume payment once the remark is written, and it also runs
                // when the remark was opened from its own row.
                onPayTypeSelected("", payCode);
            } else {
                orderData.memo = "";
            }
            if (center != null) {
                orderData.project_name = center.name;
                orderData.project_id = center.id;
            } else {
                orderData.project_name = "";
                orderData.project_id = 0;
            }
            updateRemark();
        }
    }

    /**
     * 更新备注
     */
    private void updateRemark() {
        if (StringUtils.isNotEmpty(orderData.memo)) {
            remarkLayout.setVisibility(View.VISIBLE);
            remarkText.setText(PlaneInfoBean.getRemark(orderData.memo_category, StringUtils.isEmpty(orderData.project_name) ? "" : orderData.project_name, orderData.memo));
        } else if (!"".equals(orderData.out_source_status)
                &&!"".equals(orderData.service_order.state)) {
            remarkLayout.setVisibility(View.GONE);
        } else {
            remarkLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 支付方式选择回调
     */
    @Override
    public void onPayTypeSelected(String model, String payNumber) {
        payCode = payNumber;
        if (("").equals(model)) {
            // When the WriteNote preference is set and there is no memo, the user is asked to add
            // one. One button just dismisses; the other opens the remark editor, whose result
            // resumes payment.
            if (PreferenceUtil.getBoolean(this, "EnterPrise_UserInfo", "WriteNote", false)
                    && StringUtils.isEmpty(orderData.memo)) {
                //备注提醒
                DialogUtils.showConfirmDialog(this, -1, "",
                        "", "", "", new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                dialog.dismiss();
                                openRemark();
                            }
                        });
            } else {
                // Approval orders and change orders skip the travel-rule check. Only ordinary
                // orders go through requestPayCheck.
                if (StringUtils.isNotEmpty(orderData.approve_id)) {
                    isLightColor(0);
                } else {
                    if (isChangeOrder) {
                        isLightColor(0);
                    } else {
                        requestPayCheck();
                    }
                }
            }
        } else if (("").equals(model)) {
            isLightColor(1);
        } else if (("").equals(model)) {
            isLightColor(2);
        }
    }

    /**
     * Asks the server whether the fare meets the travel rules before paying. Both branches send
     * the same cabin type. The price is orderData.amount for change orders and payAmount, after
     * any coupon, otherwise: a payAmount of 880.0 is sent as "880.0".
     */
    private void requestPayCheck() {
        loadFinished = false;
        String cabinType;
        String price;
        if (isChangeOrder) {
            cabinType = orderData.service_order.cabin_type;
            price = orderData.amount;
        } else {
            cabinType = orderData.service_order.cabin_type;
            price = "" + payAmount;
        }

        GetRequest request = RequestFactory.get(
                ApiUrls.travelRulesAirUrl(
                        cabinType,
                        price,
                        orderData.service_order.discount,
                        orderData.no)
        ).tag(userRuleTag);
        request.execute(new DialogCallback<ResultResponse<PayResultBean>>(this,"") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<PayResultBean>> response) {
                loadFinished = true;
                // A passing result goes straight to payment in mode 0. Any other result explains
                // the limit and offers two ways out.
                if (response.body().data != null && response.body().data.result) {
                    isLightColor(0);
                } else {
                    String msg = "";
                    // Parsing expects the message as a prefix, then "=", then three ";"-separated
                    // "key:value" parts holding the cabin name, the money limit and the discount.
                    // For "x=a:[\"Y\"];b:1000;c:8" it gives name Y, money 1000 and discount 8. The
                    // name has its [" and "] brackets removed.
                    if (response.body().data != null && StringUtils.isNotEmpty(response.body().data.message) &&response.body().data.message.contains("=")) {
                        String s = response.body().data.message.split("=")[1];
                        String[] parts = s.split(";");
                        String name = parts[0].split(":")[1];
                        if (StringUtils.isNotEmpty(name)&&name.contains("[\"")) {
                            name = name.replace("[\"","");
                        }
                        if (StringUtils.isNotEmpty(name)&&name.contains("\"]")) {
                            name = name.replace("\"]","");
                        }
                        String money = parts[1].split(":")[1];
                        String discount = parts[2].split(":")[1];//折扣
                        msg = msg + money + "元以内，折扣" + discount + "" + name + "舱机票。您可继续用个人支付购买该机票或选择其他航班。";

                    } else if (response.body().data != null) {
                        msg = response.body().data.message;
                    }
                    // The first button reopens PlaneServiceActivity, unless the order was fetched
                    // by number. It passes approve_id as an int, or -1 if that text is not
                    // numeric, and then closes this screen. The second button goes to
                    // jumpToApprovalCreate.
                    DialogUtils.showConfirmDialog(PlaneNewInfoActivity.this, -1, "", msg,
                            loadedByOrderNo ? "" : "",
                            "", new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    dialog.dismiss();
                                    if (!loadedByOrderNo) {
                                        Intent intent = new Intent(PlaneNewInfoActivity.this, PlaneServiceActivity.class);
                                        intent.putExtra("CalendarDate", calendarDate);
                                        intent.putExtra("from", fromCity);
                                        intent.putExtra("togo", toCity);
                                        if (StringUtils.isNotEmpty(orderData.approve_id)){
                                            int appro=-1;
                                            try {
                                                appro=Integer.valueOf(orderData.approve_id);
                                            } catch (Exception e) {
                                            }
                                            intent.putExtra("approve_id", appro);
                                            intent.putExtra("approve_item_id", orderData.approve_item_id);
                                        }
                                        startActivity(intent);
                                    }
                                    finish();
                                }
                            }, this::jumpToApprovalCreate);
                }
            }

            // Opens approval creation with the order number, type "flight_order" and total_amount,
            // then closes this screen.
            final void jumpToApprovalCreate(DialogInterface d, int w) {
                d.dismiss();
                Intent intent = new Intent(PlaneNewInfoActivity.this, ApprovalCreateNewActivity.class);
                intent.putExtra("orderNo", orderData.no);
                intent.putExtra("orderType", "flight_order");
                intent.putExtra("orderPrice", orderData.total_amount);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(HttpResponse<ResultResponse<PayResultBean>> response) {
                loadFinished = true;
                ToastUtils.show(PlaneNewInfoActivity.this,response.getException().getMessage());
            }
        });
    }

    /**
     * Opens ConfirmPassActivity in the given mode. Change orders send pay_type 8 and return under
     * request code 300; ordinary orders send pay_type 4 and return under 100. For a change order
     * with a parent, orderNo "A1" and amount "50" give pay_order
     * "A1&change_pay[totalAmount]=50&change_pay[validTime]=". Without a parent, change_order_id is
     * added as well.
     */
    public void isLightColor(int model) {
        Intent intent = new Intent(this, ConfirmPassActivity.class);
        if (isChangeOrder) {
            if (orderData.service_order.parent_order!=null) {
                intent.putExtra("pay_order",orderNo+"&change_pay[totalAmount]="+orderData.amount+"&change_pay[validTime]=");
            } else {
                intent.putExtra("pay_order",orderNo+"&change_pay[change_order_id]="+orderData.no+"&change_pay[totalAmount]="+orderData.amount+"&change_pay[validTime]=");
            }
            intent.putExtra("pay_type", 8);
        } else {
            intent.putExtra("pay_order", orderNo + "&category=1");
            intent.putExtra("pay_type", 4);
        }
        intent.putExtra("pay_mode", model);
        if (selectedWelfare != null) {
            intent.putExtra("coupon_id", selectedWelfare.id);
        }
        // A saved payCode is forwarded together with avoid_close set to true.
        if (StringUtils.isNotEmpty(payCode)) {
            intent.putExtra("avoid_close", true);
            intent.putExtra("pay_code", payCode);
        }
        startActivityForResult(intent, isChangeOrder ? 300 : 100);
    }





    /**
     * 取消订单
     */
    private void requestCancelOrder() {
        PostRequest request = RequestFactory.post(
                ApiUrls.FLIGHT_ORDER_INFO + orderNo + "/cancel")
                .tag(orderCancelTag);
        request.execute(new DialogCallback<ResultResponse<String>>(this,"") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<String>> response) {
                if (StringUtils.isNotEmpty(response.body().data)) {
                    DialogUtils.showDialog(PlaneNewInfoActivity.this, -1, response.body().data, "", this::dismissAndRefresh);
                }
            }

            final void dismissAndRefresh(DialogInterface d, int v) {
                d.dismiss();
                onSureClicked();
            }

            @Override
            public void onError(HttpResponse<ResultResponse<String>> response) {
                DialogUtils.showDialog(PlaneNewInfoActivity.this,response.getException().getMessage());
            }
        });
    }


    /**
     * 查询退票
     */
    public void loadRefund() {
        retryType = 1;
        loadFinished = false;
        if (!NetworkUtil.isNetworkAvailable(this)) {
            networkErrorLayout.setVisibility(View.VISIBLE);
        }
        GetRequest request = RequestFactory.get(
                ApiUrls.FLIGHT_REFUND_QUERY + "order_no=" + orderNo).tag(refundTag);
        request.execute(new DialogCallback<ResultResponse<RefundBean>>(this,"") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<RefundBean>> response) {
                loadFinished = true;
                RefundBean data = response.body().data;
                if (data != null) {
                    Intent intent = new Intent(PlaneNewInfoActivity.this, RefundActivity.class);
                    intent.putExtra("", data);
                    intent.putExtra("fligthData", orderData);
                    intent.putExtra("order_no", orderNo);
                    intent.putExtra("contactName", orderData.service_order.contact);
                    intent.putExtra("contactNum", orderData.service_order.contact_mobile);
                    // The coupon amount is parsed as a double, or 0 when it is absent, so
                    // RefundActivity can take it into account.
                    intent.putExtra("welfare", StringUtils.isNotEmpty(orderData.coupon_amount) ? Double.valueOf(orderData.coupon_amount) : 0);
                    startActivity(intent);
                } else {
                    ToastUtils.show(PlaneNewInfoActivity.this, "没有找到该订单");
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<RefundBean>> response) {
                loadFinished = true;
                // On failure it offers a call to the stored support number along with the error
                // message.
                String str = PreferenceUtil.getString(PlaneNewInfoActivity.this, "contact_phone", "contact_phone", "");
                DialogUtils.showCallDialog(PlaneNewInfoActivity.this, response.getException().getMessage(), str, "");
            }

        });
    }

    /**
     *
     * 跳转到备注
     */
    private void openRemark() {
        Intent intent = new Intent(this, RemarkActivity.class);
        intent.putExtra("title", "国内机票备注");
        intent.putExtra("type", 4);
        intent.putExtra("order_no", orderData.no);
        startActivityForResult(intent, 600);
    }

    /**
     * 更新福利券金额
     */
    private void updateWelfareAmount() {
        if (selectedWelfare!= null) {
            payAmount = Double.valueOf(orderData.total_amount) - selectedWelfare.price;
            amountPriceText.setText("" + (int) payAmount);
            if (selectedWelfare.price < 1) {
                welfareText.setText("");
            } else {
                welfareText.setText("" + StringUtils.formatPrice(selectedWelfare.price) + " " + selectedWelfare.name);
            }
        } else {
            if (welfareList == null) {
                welfareText.setText("");
            } else if (welfareList.size() == 0) {
                welfareText.setText("无可用福利券");
            } else {
                welfareText.setText("" + welfareList.size() + " 张可用福利券");
            }
            payAmount = Double.valueOf(orderData.total_amount);
            welfareText.setText("");
            amountPriceText.setText("" + (int) payAmount);
        }
    }


    /*----------------------------订单详情部分数据------------------------------------------*/
    public void onSureClicked() {
        retryType = 0;
        loadFinished = false;
        if (!NetworkUtil.isNetworkAvailable(this)) {
            networkErrorLayout.setVisibility(View.VISIBLE);
        }

        GetRequest request = RequestFactory.get(
                ApiUrls.FLIGHT_ORDER_INFO + orderNo).tag(orderInfoTag);
        request.execute(new DialogCallback<ResultResponse<PlaneInfoBean>>(this,"") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<PlaneInfoBean>> response) {
                loadFinished = true;
                refreshLayout.setRefreshing(false);
                PlaneInfoBean data = response.body().data;
                if (data != null) {
                    orderData = data;
                    orderNo = orderData.no;
                    networkErrorLayout.setVisibility(View.GONE);
                    bindOrderData();
                    onResetClicked();
                }
                // Drops the payment info dialog so the next tap rebuilds it with the reloaded
                // order.
                if (planeInfoDialog != null) {
                    planeInfoDialog.cancel();
                    planeInfoDialog = null;
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<PlaneInfoBean>> response) {
                loadFinished = true;
                refreshLayout.setRefreshing(false);
                ToastUtils.show(PlaneNewInfoActivity.this,response.getException().getMessage());
            }
        });
    }

    /*-------------------------------行李规定-----------------------------------*/
    public void onResetClicked() {
        GetRequest request = RequestFactory.get(
                ApiUrls.baggageUrl)
                .params("airline_code", orderData.service_order.real_carrier)
                .params("cabin", orderData.service_order.cabin)
                .params("dept_code", orderData.service_order.dept_airport_code)
                .params("arr_code", orderData.service_order.arr_airport_code)
                .params("sale_date", orderData.service_order.dept_date)
                .tag(baggageRuleTag);
        request.execute(new DialogCallback<ResultResponse<PlaneBaggageBean>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<PlaneBaggageBean>> response) {
                PlaneBaggageBean baggage= response.body().data;
                if (baggage!=null){
                    if (StringUtils.isNotEmpty(baggage.dept_baggage_rule)) {
                        baggageRule = baggage.dept_baggage_rule;
                    }
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<PlaneBaggageBean>> response) {
                baggageRule = response.getException().getMessage();
            }
        });
    }

    /*-------------------------------国内改签-----------------------------------*/
    public void releaseVelocityTracker() {
        loadFinished = false;
        if (!NetworkUtil.isNetworkAvailable(this)) {
            networkErrorLayout.setVisibility(View.VISIBLE);
        }
        PostRequest request = RequestFactory.post(
                ApiUrls.FLIGHT_CHANGE_ORDER).tag(orderInfoChangeTag).upJson(buildChangeJson());
        request.execute(new DialogCallback<ResultResponse<PlaneInfoBean>>(this,"") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<PlaneInfoBean>> response) {
              loadFinished = true;
              PlaneInfoBean data=response.body().data;
                if (data != null) {
                    activityStack = ActivityStack.getInstance();
                    activityStack.finishActivity(PlaneChangeActivity.class);
                    orderData = data;
                    orderNo = orderData.no;
                    networkErrorLayout.setVisibility(View.GONE);
                    bindOrderData();
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<PlaneInfoBean>> response) {
                loadFinished = true;
                DialogUtils.showConfirmDialog(PlaneNewInfoActivity.this, false, false, -1, "",
                        "", "", "", new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                dialog.dismiss();
                                finish();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                dialog.dismiss();
                                String str = PreferenceUtil.getString(PlaneNewInfoActivity.this, "contact_phone", "contact_phone", "");
                                Uri uri = Uri.parse("" + str);
                                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activityContext.startActivity(intent);
                                finish();
                            }
                        });
            }
        });

    }


    /**
     * 检查金额变动
     */
    private void checkPriceDifference() {
        if (StringUtils.isNotEmpty(bookPrice)) {
            if (!bookPrice.equals(""+(int)adultPrice)) {
                if (Double.valueOf(bookPrice) < adultPrice) {
                    DialogUtils.showDialog(this, -1, "",
                            ""
                            + (int) (adultPrice - Double.valueOf(bookPrice).doubleValue())
                            +"",
                            "");
                }
            }
        }
    }
    /**
     * 查询福利券
     */
    private void loadWelfare(boolean isShow){
        loadFinished=false;
        GetRequest request = RequestFactory.get(
                ApiUrls.WELFARE_LIST
                        + (StringUtils.isNotEmpty(orderNo) ? "" + orderNo : ""))
                .tag(welfareLoadTag);
        request.execute(new DialogCallback<ResultResponse<List<WelfareBean>>>(this,"") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<WelfareBean>>> response) {
                loadFinished=true;
                welfareList = new ArrayList<>();
              List<WelfareBean> l= response.body().data;
              if (l!=null&&l.size()>0) {
                    welfareList.addAll(l);
                  selectedWelfare = welfareList.get(0);
                } else {
                  selectedWelfare = null;
                }
                updateWelfareAmount();
            }

            @Override
            public void onError(HttpResponse<ResultResponse<List<WelfareBean>>> response) {
                loadFinished=true;
                ToastUtils.show(PlaneNewInfoActivity.this,response.getException().getMessage());
            }
        });
    }

    @Override
    public void onRefresh() {
        if (loadFinished) {
            refreshLayout.setRefreshing(true);
            if (retryType == 0) {
                onSureClicked();
            } else if (retryType == 1) {
                onSureClicked();
            } else if (retryType == 2) {
                loadFinished = false;
            }
        } else {
            ToastUtils.show(this, "请等待上一次加载完成...");
        }

    }

    /*封装改签*/
    public String buildChangeJson() {
        JSONObject json_all = new JSONObject();
        JSONObject json_1 = new JSONObject();
        JSONObject json_2 = new JSONObject();

        try {
            json_1.put("orderNo", orderNo);
            json_1.put("changeCauseId", causeId);
            json_1.put("passengerIds", passengerIds);
            if (StringUtils.isNotEmpty(keyword)) {
                json_1.put("applyRemarks", keyword);
            }
            json_1.put("uniqKey", changeFlight.uniqKey);
            json_1.put("", changeFlight.gqFee);//改签费
            json_1.put("upgradeFee", changeFlight.upgradeFee);//升舱费
            json_1.put("flightNo", changeFlight.flightNo);
            json_1.put("cabinCode", changeFlight.cabinCode);
            json_1.put("startDate", calendarDate.yyyy_MM_dd);
            json_1.put("startTime", changeFlight.startTime);
            json_1.put("endTime", changeFlight.endTime);

            json_2.put("dept_airport_code", changeFlight.dptAirportCode);
            json_2.put("arr_airport_code", changeFlight.arrAirportCode);
            json_2.put("dept_terminal", changeFlight.dptTerminal);// 出发航站楼
            json_2.put("arr_terminal", changeFlight.arrTerminal);
            json_2.put("flight_com", changeFlight.flight);
            json_2.put("flight_real_num", changeFlight.actFlightNo);

            json_2.put("flight_type", changeFlight.flightType);
            json_2.put("cabin_type", changeFlight.cabin);
            json_2.put("carrier", changeFlight.carrier);
            json_2.put("dept_airport", changeFlight.startPlace);
            json_2.put("arr_airport", changeFlight.endPlace);
            json_2.put("", changeFlight.gqFee);
            json_2.put("upgradeFee", changeFlight.upgradeFee);
            // The total fee is the fee per passenger times passengerCount: 150 × 2 gives 300,
            // formatted by StringUtils.formatPrice.
            json_2.put("", StringUtils.formatPrice(changeFlight.allFee * passengerCount));
            json_all.put("change_order", json_1);
            json_all.put("order_info", json_2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json_all.toString();
    }


}
