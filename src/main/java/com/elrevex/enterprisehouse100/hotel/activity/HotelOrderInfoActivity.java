/*
 * Shows one hotel order, fetched by its order number, and lets the user cancel it, pay for it,
 * claim reimbursement or book again. onCreate reads the intent and binds the views, which also
 * starts the companion-status request. It then calls onSureClicked, whose success handler fills
 * orderData and serviceOrder and renders them through bindOrderData, bindServiceOrder and
 * loadHotelServices. Order state strings such as "wait_pay" or "confirmed" choose the status
 * banner, the toolbar cancel action and the bottom button. Payment runs from the pay dialog
 * through onPayTypeSelected and then through remark, approval-rule and cash-coupon steps before
 * ConfirmPassActivity, with each step returning through an onActivityResult request code.
 */
package com.elrevex.enterprisehouse100.hotel.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.adapter.ServiceGridAdapter;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.approval.activity.ApprovalCreateNewActivity;
import com.elrevex.enterprisehouse100.approval.bean.ApprovalPerson;
import com.elrevex.enterprisehouse100.bean.Prompt;
import com.elrevex.enterprisehouse100.bean.ServiceItem;
import com.elrevex.enterprisehouse100.bean.user.UserCompany;
import com.elrevex.enterprisehouse100.bean.user.UserInfo;
import com.elrevex.enterprisehouse100.bus.activity.BusBookActivityKT;
import com.elrevex.enterprisehouse100.car.activity.CarHomeActivity;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneBookActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightHomeActivity;
import com.elrevex.enterprisehouse100.hotel.adapter.HotelOrderMoreHotelAdapter;
import com.elrevex.enterprisehouse100.hotel.bean.HotelComRule;
import com.elrevex.enterprisehouse100.hotel.bean.HotelDetailBean;
import com.elrevex.enterprisehouse100.hotel.bean.HotelItemBean;
import com.elrevex.enterprisehouse100.hotel.bean.HotelOrderInfoBean;
import com.elrevex.enterprisehouse100.hotel.bean.HotelPriceInfoBean;
import com.elrevex.enterprisehouse100.hotel.filter.HotelDisplayFormatter;
import com.elrevex.enterprisehouse100.hotel.filter.HotelPopupUtil;
import com.elrevex.enterprisehouse100.hotel.wight.CancelOrderDialog;
import com.elrevex.enterprisehouse100.hotel.wight.MyRecycleView;
import com.elrevex.enterprisehouse100.http.ResultBean;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.train.activity.TrainHomeActivityKT;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.unified.pay.ChoicePayTypeDialog;
import com.elrevex.enterprisehouse100.unified.pay.ConfirmPassActivity;
import com.elrevex.enterprisehouse100.unified.pay.PayResultListener;
import com.elrevex.enterprisehouse100.unified.pay.VouchersActivity;
import com.elrevex.enterprisehouse100.unified.reimburse.ReimBurseActivity;
import com.elrevex.enterprisehouse100.unified.reimburse.Reimburse;
import com.elrevex.enterprisehouse100.unified.remark.ProjectCenter;
import com.elrevex.enterprisehouse100.unified.remark.RemarkActivity;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareActivity;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareBean;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.DeviceUtils;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.util.span.SpanFactory;
import com.elrevex.enterprisehouse100.util.span.ClickableTextBuilder;
import com.elrevex.enterprisehouse100.view.MyGridView;
import com.elrevex.enterprisehouse100.view.TextBorderView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 酒店订单详情页
 */

public class HotelOrderInfoActivity extends BaseActivity implements View.OnClickListener, PayResultListener {

    /**
     * Request tags are the class's simple name plus a suffix, for example
     * "HotelOrderInfoActivity_hotel_order_info", and each is attached to the matching HTTP
     * request.
     */
    public final String orderInfoTag = this.getClass().getSimpleName()+"_hotel_order_info";
    public final String welfareListTag = this.getClass().getSimpleName()+"_get_walfare_list";
    public final String comRuleTag = this.getClass().getSimpleName()+"_use_hotel_com_rule";

    private View bottomView;
    private TextView hotelNameText;
    private TextView hotelInfoText;
    private TextView roomTypeText;
    private TextView freeCancelText;
    private TextView privilegeText;
    private TextView goMapText;
    private TextView callText;
    private TextView markText;
    private RelativeLayout welfareLayout;
    private TextView welfareText;
    private View cashCouponLayout;
    private TextView cashCouponNameText;
    //入住信息
    private TextView arriveTimeText;
    private TextView personText;
    private TextView contactText;
    private TextView tongzhurenText;
    //明细
    private TextView amountText;
    private TextView roomsCountText;
    private TextView couponNameText;
    private TextView orderDateText;
    private TextView orderNoText;
    private TextView orderStatusText;
    private TextView priceText;
    private TextView payTypeText;
    private TextView realPriceText;
    private TextView serviceChargeText;
    private TextView refundText;
    private TextView refundStateText;


    //取消规则
    private TextView cancelFeeText;
    private TextView cancelRuleText;
    private TextView hotelRulesText;
    private TextView applyRoomText;
    private LinearLayout tongzhurenLayout;
    private LinearLayout payTypeLayout;
    //更多的酒店
    private MyRecycleView moreRecycler;
    private LinearLayout moreLayout;

    private ImageView payStatusIcon;
    private TextView createTimeText;
    private TextView payTimeRemainText;


    private TextView rightToolbarText;
    private ImageView leftToolbarIcon;
    private TextView addressText;

    private RelativeLayout detailLayout;

    private LinearLayout statusLayout1;
    private LinearLayout statusLayout2;
    //预定须知
    private LinearLayout cancelRuleLayout;
    //入住晚数
    private int nights;

    private TextView payStatusText;
    /**
     * Value of the chosen welfare coupon. refreshPrice subtracts it from the room total. It is set
     * from the order's coupon_amount, from the first coupon loadWelfare returns, or from the
     * coupon picker's result.
     */
    private double welfareAmount;


    /**
     * Total of the order's cash coupons. bindOrderData resets it and sums it again on each load,
     * and a successful voucher purchase adds to it. refreshPrice subtracts it next to
     * welfareAmount.
     */
    private double cashCouponAmount = 0;

    /**
     * Read from the "is_approvel" extra. When true, the cancel and pay actions are hidden, and
     * back or the toolbar icon finish the screen without the abandon-payment prompt.
     */
    private boolean isApproval;
    //福利券列表
    private List<WelfareBean> welfareList=new ArrayList<>();
    private CancelOrderDialog cancelDialog;


    private ChoicePayTypeDialog payDialog;

    /**
     * Carries the room count, the per-room total and the welfare price into the price popup that
     * opens when the amount is tapped.
     */
    private HotelPriceInfoBean priceInfo;
    //同住人
    private List<ApprovalPerson> approvalPersons=new ArrayList<>();

    private HotelOrderMoreHotelAdapter moreAdapter;
    //订单
    HotelOrderInfoBean.DataBean orderData;
    private String orderNo;
    /**
     * Taken from the "start_calendar" and "end_calendar" extras. When the intent gives neither
     * date, bindServiceOrder fills both from the order's arrival and departure dates.
     */
    private CalendarDate checkInDate;
    private CalendarDate checkOutDate;

    //取消订单
    public final String cancelOrderTag = this.getClass().getSimpleName()+"_hotel_order_cancelv2";
    public final String tongzhurenTag = this.getClass().getSimpleName() + "_tongzhuren_status";
    public final String applyRuleTag = this.getClass().getSimpleName() + "_hotel_is_apply_rule";

    private TextBorderView refundButton;
    /**
     * Pay type code from the last choice in the pay dialog. isLightColor forwards it to the
     * password screen when it is not empty.
     */
    private String payCode;

    /**
     * Copied from orderData on each successful load. Click handlers read the hotel phone, location
     * and id from it.
     */
    private HotelOrderInfoBean.DataBean.ServiceOrderBean serviceOrder;

    /**
     * Latest cash-coupon calculation from loadComRule. Its coupon_amount is added to
     * cashCouponAmount when a voucher purchase returns success.
     */
    private HotelComRule comRule;




    /**
     * Id of the chosen welfare coupon, where -1 means none. Only other values are sent as
     * "welfare_id" or "coupon_id", and the -1 value is passed on as is to the cash-coupon
     * calculation URL.
     */
    private int welfareId = -1;

    private CashCouponDialog cashCouponDialog;
    private TextBorderView payButton;
    //更多的酒店
    private List<HotelItemBean.DataBean> moreHotels = new ArrayList<>();

    private final String promptTag = this.getClass().getSimpleName()+"_get_prompt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_order_info);
        // readIntent must come first so that orderNo and the dates are set before any request.
        // bindViews must come before onSureClicked because the load callback writes into the bound
        // views.
        readIntent();
        bindViews();
        onSureClicked();
    }

    private void bindServiceOrder() {
        if (serviceOrder != null) {
            // Server dates are used only when the intent supplied neither date. If just one of
            // them is missing, the date check below is skipped and nights is not computed.
            if (checkInDate == null && checkOutDate == null) {
                checkInDate = CalendarDate.parseDate(serviceOrder.getArrival_date());
                checkOutDate = CalendarDate.parseDate(serviceOrder.getDeparture_date());
            }
            if (checkInDate != null && checkOutDate != null) {
                try {
                    // Both dates are parsed with the same year-month-day pattern, so the
                    // millisecond difference divided by 86,400,000 gives the nights; 3 March to 5
                    // March gives 172,800,000 ms, which is 2. On a ParseException the hotel name,
                    // the date line and nights are all left unchanged.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
                    long inTime = format.parse(checkInDate.year_month_day).getTime();
                    long outTime = format.parse(checkOutDate.year_month_day).getTime();
                    nights = (int) ((outTime - inTime) / 1000 / 60 / 60 / 24);
                    hotelNameText.setText(serviceOrder.getHotel_name());
                    hotelInfoText.setText(buildStayDateText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            HotelOrderInfoBean.DataBean.ServiceOrderBean.HotelBean hotelBean = serviceOrder.getHotel();
            HotelOrderInfoBean.DataBean.ServiceOrderBean.OrderRoomBean roomBean = serviceOrder.getOrder_room();
            HotelOrderInfoBean.DataBean.ServiceOrderBean.CancelPolicyBean policyBean = serviceOrder.getCancel_policy();
            // The room line starts with two spaces, and each non-blank extra is appended with two
            // leading spaces. A meal of "早餐" and a bed type of "大床" give "  早餐  大床", and a wifi
            // value gets the suffix "WIFI".
            if (roomBean != null) {
                if (roomBean.getRoom_type_name() != null) {
                    roomTypeText.setText("  " + roomBean.getRoom_type_name());
                }
                String aa = "";
                if (StringUtils.isNotBlank(roomBean.getMeal())) {
                    aa += "  " + roomBean.getMeal();
                }
                if (StringUtils.isNotBlank(roomBean.getBed_type())) {
                    aa += "  " + roomBean.getBed_type();
                }
                if (StringUtils.isNotBlank(roomBean.getWifi())) {
                    aa += "  " + roomBean.getWifi() + "WIFI";
                }
                privilegeText.setText(aa);
            }
            // The cancel-status label picks which tag is shown: the paid-cancel tag when the label
            // contains "不可取消", otherwise the free-cancel tag. Exactly one of the two is visible.
            if (HotelDisplayFormatter.describeOrderCancelStatus(policyBean).contains("不可取消")) {
                cancelFeeText.setVisibility(View.VISIBLE);
                freeCancelText.setVisibility(View.GONE);
            } else {
                cancelFeeText.setVisibility(View.GONE);
                freeCancelText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * @return 入住信息
     */
    private StringBuffer buildStayDateText() {
        StringBuffer text = new StringBuffer();
        CalendarDate today = new CalendarDate();
        // Tomorrow and the day after are built by passing day+1 and day+2 to CalendarDate, then
        // compared as yyyy_MM_dd strings against each stay date.
        String tomorrow = new CalendarDate(today.getYear(), today.getMonth(), today.getDay() + 1).yyyy_MM_dd;
        String dayAfter = new CalendarDate(today.getYear(), today.getMonth(), today.getDay() + 2).yyyy_MM_dd;
        if (checkInDate != null) {
            text.append("入住: " + checkInDate.MM_dd);
            // Today, tomorrow and the day after are picked by comparing the full dates.
            if (today.yyyy_MM_dd.equals(checkInDate.yyyy_MM_dd)) {
                text.append("(今天) ");
            } else if (tomorrow.equals(checkInDate.yyyy_MM_dd)) {
                text.append("(明天) ");
            } else if (dayAfter.equals(checkInDate.yyyy_MM_dd)) {
                text.append("(后天)");
            }
        }
        if (checkOutDate != null) {
            text.append("离店:" + checkOutDate.MM_dd);
            if (today.yyyy_MM_dd.equals(checkOutDate.yyyy_MM_dd)) {
                text.append("(今天)");
            } else if (tomorrow.equals(checkOutDate.yyyy_MM_dd)) {
                text.append("(明天)");
            } else if (dayAfter.equals(checkOutDate.yyyy_MM_dd)) {
                text.append("(后天)");
            }
        }
        // The night count comes from the nights field, so bindServiceOrder must set it before it
        // calls this method.
        text.append("   共" + nights + "晚");
        return text;
    }

    private void readIntent() {
        orderNo = getIntent().getStringExtra("order_no");
        isApproval = getIntent().getBooleanExtra("is_approvel",false);

        // getExtras() is dereferenced directly, so the launching intent has to carry extras. A
        // missing date extra only leaves the matching field null.
        checkInDate = (CalendarDate) getIntent().getExtras().get("start_calendar");
        checkOutDate = (CalendarDate) getIntent().getExtras().get("end_calendar");

        priceInfo = new HotelPriceInfoBean();
    }

    private void bindOrderData() {
        if (orderData != null) {
            //status!=待付款
            if (!"wait_pay".equals(orderData.getState())) {
                MyGridView gridView = (MyGridView) findViewById(com.shitaibo.enterprisehouse100.R.id.service_grid);
                List<ServiceItem> services = ServiceItem.getHotelInnerData(this);
                gridView.setAdapter(new ServiceGridAdapter(this, services));
                gridView.setOnItemClickListener((parent, view, position, id) ->
                        onServiceItemClick(services, parent, view, position, id));
            }
            List<HotelOrderInfoBean.DataBean.cash_coupons> coupons = orderData.cash_coupons;
            // The address falls back to an empty string when the service order, its hotel or the
            // address is missing, so stale text from an earlier load is cleared.
            if (orderData.getService_order()!=null && orderData.getService_order().getHotel() != null && StringUtils.isNotEmpty(orderData.getService_order().getHotel().getAddress())) {
                addressText.setText(orderData.getService_order().getHotel().getAddress());
            } else {
                addressText.setText("");
            }


            // The reset keeps a reload from counting the coupons twice. This sum takes every cash
            // coupon whatever its pay_state, unlike bindCashCoupon, so coupons of 20 and 30 give
            // 50.
            cashCouponAmount = 0;
            if (coupons != null && coupons.size() > 0) {
                for (int i = 0; i < coupons.size(); i++) {
                    HotelOrderInfoBean.DataBean.cash_coupons cash_coupon = coupons.get(i);
                    cashCouponAmount += cash_coupon.amount;
                }
            }
            payStatusText.setText(orderData.getState_name());

            // This state chain sets the banner icon and texts. The same chain runs again below,
            // after bindRulesText has written into payTimeRemainText and createTimeText, so the
            // banner's text is what stays visible.
            if (orderData.getState().equals("wait_pay")) {
                showWaitPay();
            } else if (orderData.getState().equals("wait_confirm") || orderData.getState().equals("paid")) {
                showConfirming();
            } else if (orderData.getState().equals("confirmed")) {
                showWaitCheckIn();
            } else if (orderData.getState().equals("canceled") && orderData.getPay_state() != null && orderData.getPay_state().equals("pay_succeed")) {
                showCancelRefund();
            } else if (orderData.getState().equals("canceled") || orderData.getState().equals("apply_cancel")) {
                showCancelPending();
            } else if (orderData.getState().equals("failed")) {
                showFailed();
                moreLayout.setVisibility(View.VISIBLE);
            } else if (orderData.getState().equals("completed")) {
                showCompleted();
            }
            bindCashCoupon();
            if (StringUtils.isNotEmpty(orderData.getCoupon_name())) {
                welfareText.setText(orderData.getCoupon_name());
            }
            HotelOrderInfoBean.DataBean.ServiceOrderBean serviceOrder = orderData.getService_order();
            // customer_nums is shown as the room count and stored in priceInfo. The money totals
            // below use getRoom_nums instead.
            int num = serviceOrder.getCustomer_nums();
            roomsCountText.setText(num + "间");
            priceInfo.setRoom_nums(num);
            StringBuffer nameText = buildCustomerNames(serviceOrder);
            personText.setText(nameText.toString());
            if (StringUtils.isNotEmpty(serviceOrder.getLatest_arrival_time())) {
                arriveTimeText.setText(serviceOrder.getLatest_arrival_time());
            }
            if (StringUtils.isNotEmpty(serviceOrder.getContact_name())) {
                contactText.setText(serviceOrder.getContact_name() + " " + serviceOrder.getContact_mobile());
            } else {
                contactText.setText(serviceOrder.getContact_mobile());
            }
            // The remark shows the service order's note first, then the order memo, and "无" when
            // both are empty.
            if (StringUtils.isNotEmpty(serviceOrder.getNote())) {
                markText.setText(serviceOrder.getNote());
            } else if (StringUtils.isNotEmpty(orderData.getMemo())) {
                markText.setText(orderData.getMemo());
            } else {
                markText.setText("无");
            }
            // Item prices are summed to a per-room figure and then multiplied by room_nums. Items
            // of 300 and 320 with 2 rooms give 1240.0, shown as "¥1240.0" because the double is
            // concatenated directly. A non-numeric price makes parseDouble throw.
            List<HotelOrderInfoBean.DataBean.ServiceOrderBean.OrderItemsBean> priceList = orderData.getService_order().getOrder_items();
            double singleRoomPrice = 0;
            for (int i = 0; i < priceList.size(); i++) {
                double price = Double.parseDouble(priceList.get(i).getPrice());
                singleRoomPrice += price;
            }
            double totalPrice = orderData.getService_order().getRoom_nums() * singleRoomPrice;
            amountText.setText("¥" + totalPrice + "");
            // priceInfo gets the per-room sum, not the multiplied total, and the price popup works
            // from that figure.
            priceInfo.setTotal_price(singleRoomPrice);

            orderNoText.setText(orderData.getNo());
            orderDateText.setText(orderData.getCreated_at());
            orderStatusText.setText(orderData.getState_name());
            if (StringUtils.isNotEmpty(orderData.getCoupon_name())) {
                couponNameText.setText(orderData.getCoupon_name() + "  -¥" + orderData.getCoupon_amount());
            } else {
                couponNameText.setText(" -¥" + orderData.getCoupon_amount());
            }
            priceText.setText("" + orderData.getTotal_amount());

            // Known pay_type codes map to fixed labels; any other code shows the server's
            // pay_type_name.
            if ("alipay".equals(orderData.getPay_type())) {
                payTypeText.setText("个人支付");
            } else if ("wechat".equals(orderData.getPay_type())) {
                payTypeText.setText("微信支付");
            } else if ("Business".equals(orderData.getPay_type())) {
                payTypeText.setText("企业支付");
            } else {
                payTypeText.setText(orderData.getPay_type_name());
            }

            // An empty pay_type_name hides the pay-type row. Otherwise the invoice state "can",
            // "applying" or "complete" appends a suffix to the label set above, and other states
            // append nothing.
            if (StringUtils.isEmpty(orderData.getPay_type_name())) {
                payTypeLayout.setVisibility(View.GONE);
            }else if ("can".equals(orderData.apply_invoice_state)) {
                payTypeText.setText(payTypeText.getText().toString() + "(可开票)");
            } else if ("applying".equals(orderData.apply_invoice_state)) {
                payTypeText.setText(payTypeText.getText().toString() + "(开票中)");
            } else if ("complete".equals(orderData.apply_invoice_state)) {
                payTypeText.setText(payTypeText.getText().toString() + "(开票完成)");
            }
            realPriceText.setText(orderData.getAmount());

            serviceChargeText.setText(serviceOrder.getPenalty());
            // Only refunds with status "refund_succeed" add to the amount, but the status text is
            // always the last refund's status_name. For a 100 success followed by a 50 pending
            // refund, it shows 100.0 with the pending status name.
            double refundAmount = 0;
            String refundName = null;
            List<HotelOrderInfoBean.DataBean.RefundsBean> refundsBeanList = orderData.getRefunds();
            for (int i = 0; i < refundsBeanList.size(); i++) {
                HotelOrderInfoBean.DataBean.RefundsBean refundsBean = refundsBeanList.get(i);
                if (refundsBean.getStatus().equals("refund_succeed")) {
                    refundAmount += Double.parseDouble(refundsBean.getAmount());
                }
                refundName = refundsBean.getStatus_name();
            }
            refundText.setText(refundAmount + "");
            refundStateText.setText(refundName == null ? "" : refundName + "");

            HotelOrderInfoBean.DataBean.ServiceOrderBean.CancelPolicyBean cancelBean = orderData.getService_order().getCancel_policy();
            // The cancel-fee description is split so its first four characters are red and the
            // rest, minus its last character, is grey. The description must be at least five
            // characters long or substring throws. With no cancel policy the whole rules block is
            // hidden.
            if (cancelBean != null) {
                ClickableTextBuilder builder = new ClickableTextBuilder.SpanBuilder()
                        .append(SpanFactory.colorSpan("1.", ContextCompat.getColor(this, R.color.text_minor_dark_gray)))
                        .append(SpanFactory.colorSpan(HotelDisplayFormatter.describeOrderCancelFee(cancelBean).substring(0, 4), ContextCompat.getColor(this, R.color.text_red)))
                        .append(SpanFactory.colorSpan(HotelDisplayFormatter.describeOrderCancelFee(cancelBean).substring(4, HotelDisplayFormatter.describeOrderCancelFee(cancelBean).length() - 1), ContextCompat.getColor(this, R.color.text_minor_dark_gray)))
                        .build();
                cancelRuleText.setText(builder);
            } else {
                cancelRuleLayout.setVisibility(View.GONE);
            }

            // The order's own coupon amount seeds welfareAmount before refreshPrice, so the amount
            // line shows the net figure. For wait_pay orders loadWelfare may later replace it.
            welfareAmount = orderData.getCoupon_amount();
            refreshPrice();
            bindReimburse();
            bindRulesText();
            bindButtons();
            // This runs after bindButtons so that approval viewers never see the cancel or pay
            // action, whatever the state.
            if (isApproval) {
                rightToolbarText.setVisibility(View.GONE);
                payButton.setVisibility(View.GONE);
            }
            if (orderData.getState().equals("wait_pay")) {
                showWaitPay();
            } else if (orderData.getState().equals("wait_confirm") || orderData.getState().equals("paid")) {
                showConfirming();
            } else if (orderData.getState().equals("confirmed")) {
                showWaitCheckIn();
            } else if (orderData.getState().equals("canceled") && orderData.getPay_state() != null && orderData.getPay_state().equals("pay_succeed")) {
                showCancelRefund();
            } else if (orderData.getState().equals("canceled") || orderData.getState().equals("apply_cancel")) {
                showCancelPending();
            } else if (orderData.getState().equals("failed")) {
                showFailed();
                moreLayout.setVisibility(View.VISIBLE);
            } else if (orderData.getState().equals("completed")) {
                showCompleted();
            }

            // For these two states the reimbursement note is added as its own line under whatever
            // the banner text left in payTimeRemainText, or used alone when that text is empty.
            if (orderData.getState().equals("wait_confirm") || orderData.getState().equals("confirmed")) {
                String remainStr = payTimeRemainText.getText().toString();
                if (StringUtils.isEmpty(remainStr)) {
                    payTimeRemainText.setText("订单完成后，次日起可申请报销或开票");
                } else {
                    payTimeRemainText.setText(remainStr + "\n订单完成后，次日起可申请报销或开票");
                }
            }
        }
    }

    final void onServiceItemClick(List list,AdapterView parent, View view, int position, long id){
        // The third argument asks whether the module is enabled rather than only present. Enabled
        // items go through the prompt check, and disabled ones get a fixed notice.
        if (ServiceItem.containService(this, ((ServiceItem)list.get(position)).name, true)) {
            checkPrompt((ServiceItem)list.get(position));
        } else {
            DialogUtils.showDialog(this,"当前模块已被管理员禁用，如需使用请联系管理员打开权限","我知道了");
        }
    }



    /**
     * Customers are joined with ";" and no trailing separator, using the cell number when a name
     * is empty. Names A and B give "A;B", and an empty list gives "". getCustomers() must not
     * return null.
     */
    private StringBuffer buildCustomerNames(HotelOrderInfoBean.DataBean.ServiceOrderBean serviceOrder) {
        StringBuffer nameText = new StringBuffer();
        if (serviceOrder != null) {
            List<HotelOrderInfoBean.DataBean.ServiceOrderBean.CustomersBean> customers = serviceOrder.getCustomers();
            if (customers.size() == 1) {
                if (StringUtils.isNotEmpty(customers.get(0).getName())) {
                    nameText.append(customers.get(0).getName());
                } else {
                    nameText.append(customers.get(0).getCell());
                }
            } else {
                for (int i = 0; i < customers.size(); i++) {
                    if (i == customers.size() - 1) {
                        if (StringUtils.isNotEmpty(customers.get(i).getName())) {
                            nameText.append(customers.get(i).getName());
                        } else {
                            nameText.append(customers.get(i).getCell());
                        }
                    } else {
                        if (StringUtils.isNotEmpty(customers.get(i).getName())) {
                            nameText.append(customers.get(i).getName() + ";");
                        } else {
                            nameText.append(customers.get(i).getCell() + ";");
                        }
                    }
                }
            }
        }
        return nameText;
    }

    /*
     * 取消订单，立即支付
     */
    private void bindButtons() {
        if (orderData != null) {
            // Confirming or confirmed orders get the toolbar cancel action unless the cancel
            // status equals "不可取消" exactly. bindServiceOrder uses contains for the same label.
            if (orderData.getState().equals("wait_confirm") || orderData.getState().equals("paid") || orderData.getState().equals("confirmed")) {
                if (!HotelDisplayFormatter.describeOrderCancelStatus(orderData.getService_order().getCancel_policy()).equals("不可取消")) {
                    rightToolbarText.setVisibility(View.VISIBLE);
                    rightToolbarText.setText("取消订单");
                    rightToolbarText.setOnClickListener(v ->
                            showCancelDialog());
                } else {
                    rightToolbarText.setVisibility(View.GONE);
                }
            } else if (orderData.getState().equals("wait_pay")) {
                rightToolbarText.setVisibility(View.VISIBLE);
                rightToolbarText.setText("取消订单");
                rightToolbarText.setOnClickListener(v ->
                        showCancelDialog());
            } else {
                rightToolbarText.setVisibility(View.GONE);
            }

            // Canceled, apply_cancel and completed orders all get "再次预订", which runs the hotel
            // module check. Unpaid orders whose pay_state is empty or "pending" get "立即支付", and
            // every other case hides the button.
            if (orderData.getState().equals("canceled") && orderData.getPay_state() != null && orderData.getPay_state().equals("pay_succeed")) {
                payButton.setVisibility(View.VISIBLE);
                payButton.setText("再次预订");
                payButton.setOnClickListener(v ->
                        onHotelServiceClick());
            } else if (orderData.getState().equals("canceled") || orderData.getState().equals("apply_cancel") || orderData.getState().equals("completed")) {
                payButton.setVisibility(View.VISIBLE);
                payButton.setText("再次预订");
                payButton.setOnClickListener(v ->
                        onHotelServiceClick());
            } else if (orderData.getState().equals("wait_pay") && (StringUtils.isEmpty(orderData.getPay_state()) || orderData.getPay_state().equals("pending"))) {
                payButton.setVisibility(View.VISIBLE);
                payButton.setText("立即支付");
                payButton.setOnClickListener(v ->
                        onPayClick(v)
                );
            } else {
                payButton.setVisibility(View.GONE);
            }
        }
    }



    final void onPayClick(View view){
        // onStop nulls payDialog. refreshPrice creates it again with the current net amount, so
        // show() has a dialog to work on.
        if (payDialog == null) {
            refreshPrice();
        }
       payDialog.show();
    }

    private void bindArrivalTip() {
        Date orderTime = DateUtils.parseDate(orderData.getCreated_at(), "yyyy-MM-dd HH:mm");
        if (orderTime != null) {
            // The estimate is created_at plus 2 hours 15 minutes; an order placed at 10:00 reads
            // 12:15. If created_at does not parse as "yyyy-MM-dd HH:mm", the text is left as it
            // was.
            long arrivalTimeLatest = orderTime.getTime() + 1000 * 60 * 60 * 2;
            arrivalTimeLatest += 1000 * 60 * 15;
            String timeText = DateUtils.formatTime(arrivalTimeLatest, "yyyy-MM-dd HH:mm");
            payTimeRemainText.setText("预计最晚" + timeText + "前，预订结果将以短信形式告知您");
        }
    }


    private void bindRulesText() {
        // Request-type ("申请房") orders need supplier confirmation. The deadline depends on how many
        // days separate the order day and the arrival day.
        if (!orderData.getService_order().isTimely()) {
            applyRoomText.setVisibility(View.VISIBLE);
            hotelRulesText.setText(HotelDisplayFormatter.buildTwoColorText(this, "申请房", ",预订后需要供应商再次确认能否订房成功，确认时间一旦超过2小时，平台将自动取消该订单并退款，取消后建议您预订其他酒店"));
            // created_at must parse as "yyyy-MM-dd HH:mm", because orderTime is dereferenced in
            // every dayDiff branch below.
            Date orderTime = DateUtils.parseDate(orderData.getCreated_at(), "yyyy-MM-dd HH:mm");
            CalendarDate orderDate = CalendarDate.parseDate(orderData.getCreated_at());
            CalendarDate checkInDate = CalendarDate.parseDate(orderData.getService_order().getArrival_date());
            // A same-day arrival gives a 30-minute confirmation window; an order at 09:40 reads
            // 10:10. The estimate text is written only while the state is wait_confirm or paid.
            if (CalendarDate.dayDiff(orderDate, checkInDate) == 0) {
                long arrivalTimeLatest = orderTime.getTime() + 1000 * 60 * 30;
                String timeText = DateUtils.formatTime(arrivalTimeLatest, "yyyy-MM-dd HH:mm");
                if (orderData.getState().equals("wait_confirm") || orderData.getState().equals("paid")) {
                    payTimeRemainText.setText("预计最晚今天" + timeText + "前，预订结果将以短信形式告知您");
                }
                hotelRulesText.setText(HotelDisplayFormatter.buildTwoColorText(this, "申请房", ",当日申请房的供应商确认时间一旦超过半小时，平台将自动取消该订单并退款，订单取消后建议您预订其他酒店"));
            } else if (CalendarDate.dayDiff(orderDate, checkInDate) == 1) {
                long arrivalTimeLatest = orderTime.getTime() + 1000 * 60 * 60 * 2;
                arrivalTimeLatest += 1000 * 60 * 15;
                String timeText = DateUtils.formatTime(arrivalTimeLatest, "yyyy-MM-dd HH:mm");
                if (orderData.getState().equals("wait_confirm") || orderData.getState().equals("paid")) {
                    payTimeRemainText.setText("预计最晚明天" + timeText + "前，预订结果将以短信形式告知您");
                }
                hotelRulesText.setText(HotelDisplayFormatter.buildTwoColorText(this, "申请房", ",预订后需要供应商再次确认能否订房成功，确认时间一旦超过2小时，平台将自动取消该订单并退款，取消后建议您预订其他酒店"));
            } else if (CalendarDate.dayDiff(orderDate, checkInDate) == 2) {

                long arrivalTimeLatest = orderTime.getTime() + 1000 * 60 * 60 * 2;
                arrivalTimeLatest += 1000 * 60 * 15;
                String timeText = DateUtils.formatTime(arrivalTimeLatest, "yyyy-MM-dd HH:mm");
                if (orderData.getState().equals("wait_confirm") || orderData.getState().equals("paid")) {
                    payTimeRemainText.setText("预计最晚后天" + timeText + "前，预订结果将以短信形式告知您");
                }
                hotelRulesText.setText(HotelDisplayFormatter.buildTwoColorText(this, "申请房", ",预订后需要供应商再次确认能否订房成功，确认时间一旦超过2小时，平台将自动取消该订单并退款，取消后建议您预订其他酒店"));
            } else {
                // Arrivals three or more days out, or with a negative difference, use a 24-hour
                // window and the 24-hour rule text.
                long arrivalTimeLatest = orderTime.getTime() + 1000 * 60 * 60 * 24;
                String timeText = DateUtils.formatTime(arrivalTimeLatest, "yyyy-MM-dd HH:mm");
                if (orderData.getState().equals("wait_confirm") || orderData.getState().equals("paid")) {
                    payTimeRemainText.setText("预计最晚" + timeText + "前，预订结果将以短信形式告知您");
                }
                hotelRulesText.setText(HotelDisplayFormatter.buildTwoColorText(this, "申请房", ",预订后需要供应商再次确认能否订房成功，确认时间一旦超过24小时，平台将自动取消该订单并退款，取消后建议您预订其他酒店"));
            }
            createTimeText.setText("");
            // A canceled or cancel-requested request-type order replaces the estimate. Manual
            // cancels show the refund timing, and the others show the automatic timeout message.
            if (orderData.getState().equals("canceled") || orderData.getState().equals("apply_cancel")) {
                if (orderData.getService_order().isManual_cancel()) {
                    payTimeRemainText.setText("收取手续费后的退款将在7-10天内返还");
                } else {
                    payTimeRemainText.setText("等待时间超时订单已自动取消，建议您预订其他酒店");
                }
                createTimeText.setText("");
            }
        } else {
            // Orders confirmed at once show the "预订保留" rule, and no deadline is computed.
            applyRoomText.setVisibility(View.GONE);
            hotelRulesText.setText(HotelDisplayFormatter.buildTwoColorText(this, "预订保留", ",订单确认后房间将为您保留整晚"));
        }
    }

    private void bindReimburse() {
        // The claim button appears when the order can be reimbursed, its state is "未报销" and
        // invoice_amount is above zero. When it cannot be reimbursed but carries some other state,
        // the button shows that state. In both cases taps reach the reimbursement case in onClick.
        if (orderData.isCan_reimburse() && StringUtils.isNotEmpty(orderData.getReimburse_state()) && "未报销".equals(orderData.getReimburse_state()) && orderData.invoice_amount > 0.0) {
            refundButton.setOnClickListener(this);
            refundButton.setVisibility(View.VISIBLE);

            refundButton.setText("申请报销");
        } else if (!orderData.isCan_reimburse() && StringUtils.isNotEmpty(orderData.getReimburse_state()) && !"未报销".equals(orderData.getReimburse_state())) {
            refundButton.setOnClickListener(this);
            refundButton.setVisibility(View.VISIBLE);
            refundButton.setText(orderData.getReimburse_state());
        } else {
            refundButton.setVisibility(View.GONE);
        }
    }

    /**
     * Finished orders clear both banner lines and hide the welfare row and the second status
     * block.
     */
    private void showCompleted() {
        payStatusText.setText("已完成");
        payStatusIcon.setImageResource(R.mipmap.train_order_detail_icon_complete);
        welfareLayout.setVisibility(View.GONE);
        createTimeText.setText("");
        payTimeRemainText.setText("");
        statusLayout2.setVisibility(View.GONE);

    }

    /**
     * Confirmed orders tell the guest to bring ID and hide the coupon row, since coupons matter
     * only before payment.
     */
    private void showWaitCheckIn() {
        payStatusText.setText("等待入住");
        payStatusIcon.setImageResource(R.mipmap.train_order_detail_icon_wait);
        welfareLayout.setVisibility(View.GONE);
        createTimeText.setText("请您持有效证件前往酒店");
        payTimeRemainText.setText("");
        statusLayout2.setVisibility(View.GONE);

    }

    /**
     * bindArrivalTip writes the reply-time estimate into payTimeRemainText, and this method sets
     * only the upper banner line.
     */
    private void showConfirming() {
        bindArrivalTip();
        payStatusText.setText("确认中");
        payStatusIcon.setImageResource(R.mipmap.train_order_detail_icon_wait);
        welfareLayout.setVisibility(View.GONE);
        createTimeText.setText("酒店确认入住信息中");
        statusLayout2.setVisibility(View.GONE);

    }

    /**
     * Unpaid orders are the only ones that show the welfare row and start loading coupons. The
     * coupon result then reprices the order.
     */
    private void showWaitPay() {
        welfareLayout.setVisibility(View.VISIBLE);
        payStatusText.setText("待支付");
        payStatusIcon.setImageResource(R.mipmap.train_order_detail_icon_wait);
        createTimeText.setText(orderData.getCreated_at() + "下单");
        payTimeRemainText.setText("请在5分钟内完成支付");
        loadWelfare();
        statusLayout1.setVisibility(View.GONE);
        statusLayout2.setVisibility(View.GONE);

    }

    private void bindCashCoupon() {
        double couponAmount = 0;
        // Only the first coupon with pay_state "pay_succeed" is counted, because of the break. For
        // coupons pending 10, succeeded 20 and succeeded 30, the row shows "-¥ 20". A total of 0
        // hides the row.
        if (orderData.cash_coupons != null && orderData.cash_coupons.size() > 0) {
            for (int i = 0; i < orderData.cash_coupons.size(); i++) {
                if ("pay_succeed".equals(orderData.cash_coupons.get(i).pay_state)) {
                    couponAmount += orderData.cash_coupons.get(i).amount;
                    break;
                }
            }
        }
        if (couponAmount == 0) {
            cashCouponLayout.setVisibility(View.GONE);
        } else {
            cashCouponLayout.setVisibility(View.VISIBLE);
            cashCouponNameText.setText("-¥ " + StringUtils.formatPrice(couponAmount));
        }
    }

    private void showFailed() {
        payStatusText.setText("预订失败");
        payStatusIcon.setImageResource(R.mipmap.train_order_detail_icon_hint);
        welfareLayout.setVisibility(View.GONE);
        // A server failure reason replaces the default no-room message and clears the upper banner
        // line.
        if (orderData.getService_order().getFailed_reason() != null) {
            createTimeText.setText("");
            payTimeRemainText.setText("失败原因：" + orderData.getService_order().getFailed_reason());
        } else {
            createTimeText.setText("酒店无房");
            payTimeRemainText.setText("请预订其他酒店或房型");
        }
        statusLayout2.setVisibility(View.GONE);
    }

    /**
     * Cancellations without a successful payment hide both status blocks.
     */
    private void showCancelPending() {
        payStatusText.setText("订单取消");
        payStatusIcon.setImageResource(R.mipmap.train_order_detail_icon_hint);
        welfareLayout.setVisibility(View.GONE);
        createTimeText.setText("收取手续费后的退款");
        payTimeRemainText.setText("将在7-10天内返还");
        statusLayout1.setVisibility(View.GONE);
        statusLayout2.setVisibility(View.GONE);
    }

    /**
     * This refund banner is the one state view that shows statusLayout2 with the refund details.
     */
    private void showCancelRefund() {
        payStatusText.setText("订单取消");
        payStatusIcon.setImageResource(R.mipmap.train_order_detail_icon_hint);
        welfareLayout.setVisibility(View.GONE);
        createTimeText.setText("收取手续费后的退款");
        payTimeRemainText.setText("将在7-10天内返还");
        statusLayout2.setVisibility(View.VISIBLE);
    }


    private void showCancelDialog() {
        // A new dialog is made on each call and kept in cancelDialog so onStop can dismiss it.
        cancelDialog = new CancelOrderDialog(this);
        cancelDialog.setOnCommitClickListener((dialog, btn, reason) -> {
            // An empty reason only shows a toast and keeps the dialog open. Otherwise the dialog
            // closes, and a DELETE request carries the reason in the query string.
            if (reason == null || reason.equals("")) {
                ToastUtils.show(this, "请选择取消原因!");
            } else {
                if (cancelDialog != null)
                    cancelDialog.dismiss();

                RequestFactory.delete(ApiUrls.hotelOrderUrl + orderNo + "/cancel?reason=" + reason)
                        .tag(cancelOrderTag)
                        .execute(new DialogCallback<ResultResponse<Object>>(this, "") {
                            @Override
                            public void onSuccess(HttpResponse<ResultResponse<Object>> response) {
                                ToastUtils.show(HotelOrderInfoActivity.this, "取消成功");
                                // A successful cancel reloads the whole order so the state,
                                // buttons and banner follow the server.
                                onSureClicked();
                            }

                            @Override
                            public void onError(HttpResponse<ResultResponse<Object>> response) {
                                ToastUtils.show(HotelOrderInfoActivity.this, response.getException().getMessage());
                            }
                        });
            }
        });
        cancelDialog.show();
    }



    private void checkTongzhuren() {
        UserCompany info = UserCompany.getUserCompany(this);
        // The companion row is hidden when there is no company, the name is the not-joined
        // placeholder, or the phone is empty. It is also hidden when the membership is unreviewed,
        // unverified, rejected or "已离职", and shown only in the remaining cases.
        if (info==null||StringUtils.isEmpty(info.name)||info.name.contains("您还未加入企业哦")||StringUtils.isEmpty(info.phone)){
            tongzhurenLayout.setVisibility(View.GONE);
        }else if ("未审核".equals(info.state)||"未验证".equals(info.state)||"未通过".equals(info.state)){
            tongzhurenLayout.setVisibility(View.GONE);
        }else if ("已离职".equals(info.state)){
            tongzhurenLayout.setVisibility(View.GONE);
        }else {
            tongzhurenLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The response body is never read; the request only decides whether to run the local company
     * check. Once an order has loaded, onSureClicked's companion logic owns the row's visibility.
     */
    public void loadTongzhurenStatus() {

        RequestFactory.get(ApiUrls.hotelCompanionsUrl)
                .tag(tongzhurenTag)
                .execute(new DialogCallback<ResultResponse<ResultBean>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<ResultBean>> statusResponse) {

                        if (orderData == null) {
                            checkTongzhuren();
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<ResultBean>> response) {
                        if (orderData == null) {
                            tongzhurenLayout.setVisibility(View.GONE);
                        }
                    }
                });
    }



    private void bindViews() {
        bottomView = findViewById(R.id.hotel_order_info_info_ll_bottom);
        tongzhurenLayout=(LinearLayout)findViewById(R.id.ll_tongzhuren);
        statusLayout1 = (LinearLayout) findViewById(R.id.ll_order_info_status1);
        statusLayout2 = (LinearLayout) findViewById(R.id.ll_order_info_status2);
        payButton = (TextBorderView) findViewById(R.id.hotel_order_info_tv_pay);
        payTypeLayout = (LinearLayout) findViewById(R.id.ll_pay_type);
        cancelFeeText = (TextView) findViewById(R.id.tv_fufeiquxiao);
        freeCancelText = (TextView) findViewById(R.id.tv_mianfeiquxiao);
        applyRoomText = (TextView) findViewById(R.id.img_apply_room);
        cancelRuleLayout = (LinearLayout) findViewById(R.id.ll_yudingxuzhi);
        cancelRuleText = (TextView) findViewById(R.id.hotel_order_cancel_rule);
        hotelRulesText = (TextView) findViewById(R.id.hotel_order_rules);
        payTimeRemainText = (TextView) findViewById(R.id.order_detail_pay_time_remain);
        detailLayout = (RelativeLayout) findViewById(R.id.hotel_order_detail);
        orderStatusText = (TextView) findViewById(R.id.hotel_order_info_tv_order_status);
        amountText = (TextView) findViewById(R.id.hotel_order_info_tv_amount);
        createTimeText = (TextView) findViewById(R.id.order_detail_create_time);
        refundButton = (TextBorderView) findViewById(R.id.btn_hotel_order_refound);
        payStatusText = (TextView) findViewById(R.id.order_detail_pay_status);
        personText = (TextView) findViewById(R.id.order_check_in_person);
        roomsCountText = (TextView) findViewById(R.id.hotel_order_info_tv_rooms_count);
        tongzhurenText = (TextView) findViewById(R.id.tv_hotel_order_indo_tongzhuren);
        arriveTimeText = (TextView) findViewById(R.id.hotel_order_info_tv_arrive_time);
        contactText = (TextView) findViewById(R.id.hotel_order_info_tv_contact_info);
        orderNoText = (TextView) findViewById(R.id.hotel_order_info_tv_order_no);
        orderDateText = (TextView) findViewById(R.id.hotel_order_info_tv_order_date);
        rightToolbarText = (TextView) findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_tv_right);
        leftToolbarIcon = (ImageView) findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left);
        payStatusIcon = (ImageView) findViewById(R.id.img_order_detail_pay_status);
        goMapText = (TextView) findViewById(R.id.hotel_order_gomap);
        callText = (TextView) findViewById(R.id.hotel_order_call);
        markText = (TextView) findViewById(R.id.hotel_order_info_et_mark);
        welfareLayout = (RelativeLayout) findViewById(R.id.rl_welfare);
        welfareText = (TextView) findViewById(R.id.tv_welfare_);
        cashCouponLayout = findViewById(R.id.rl_cash_coupon);
        cashCouponNameText = (TextView) findViewById(R.id.tv_cash_coupon_name);
        hotelNameText = (TextView) findViewById(R.id.hotel_order_detail_hotel_name);
        hotelInfoText = (TextView) findViewById(R.id.hotel_order_detail_hotel_info);
        roomTypeText = (TextView) findViewById(R.id.hotel_order_detail_hotel_house_type);
        privilegeText = (TextView) findViewById(R.id.hotel_order_detail_hotel_privilege);
        refundStateText = (TextView) findViewById(R.id.tv_order_refoud_state);
        refundText = (TextView) findViewById(R.id.tv_order_refoud);
        serviceChargeText = (TextView) findViewById(R.id.tv_order_service_charge);
        realPriceText = (TextView) findViewById(R.id.tv_order_pay_real_price);
        payTypeText = (TextView) findViewById(R.id.tv_order_pay_type);
        couponNameText = (TextView) findViewById(R.id.tv_coupon_name);
        priceText = (TextView) findViewById(R.id.tv_order_price);
        addressText = (TextView) findViewById(R.id.hotel_order_info_tv_address);
        moreRecycler = (MyRecycleView) findViewById(R.id.hotel_detail_recycle_more);
        moreLayout = (LinearLayout) findViewById(R.id.ll_hotel_detail_more);
        TextView moreHotelTv = (TextView) findViewById(R.id.hotel_detail_more_hotel);

        // Recommended hotels are laid out in two columns.
        moreRecycler.setLayoutManager(new GridLayoutManager(this, 2));

        // These views route taps to onClick. bindButtons and bindReimburse later replace the
        // listeners on payButton and refundButton.
        welfareLayout.setOnClickListener(this);
        amountText.setOnClickListener(this);
        leftToolbarIcon.setOnClickListener(this);
        moreHotelTv.setOnClickListener(this);
        payButton.setOnClickListener(this);
        detailLayout.setOnClickListener(this);
        refundButton.setOnClickListener(this);
        callText.setOnClickListener(this);
        goMapText.setOnClickListener(this);
        moreAdapter = new HotelOrderMoreHotelAdapter(R.layout.item_lv_hotel_detail_service,moreHotels);
        moreRecycler.setAdapter(moreAdapter);
        // The companion-status request starts here, before the order request that onCreate makes
        // next.
        loadTongzhurenStatus();
    }

    private void openService(ServiceItem item) {

        // Each service name opens its booking screen. The hotel entry passes the stored stay dates
        // and this order's hotel id, and an unknown name does nothing.
        if ("用车".equals(item.name)) {
            startActivity(new Intent(this, CarHomeActivity.class));
        } else if ("火车票".equals(item.name)) {
            startActivity(new Intent(this, TrainHomeActivityKT.class));
        } else if ("国内机票".equals(item.name)) {
            startActivity(new Intent(this, PlaneBookActivity.class));
        } else if ("国际机票".equals(item.name)) {
            startActivity(new Intent(this, FlightHomeActivity.class));
        } else if ("汽车票".equals(item.name)) {
            startActivity(new Intent(this, BusBookActivityKT.class));
        } else if ("酒店".equals(item.name)) {
            Intent intent = new Intent(this, HotelDetailActivity.class);
            intent.putExtra("start_calendar", checkInDate);
            intent.putExtra("end_calendar", checkOutDate);

            intent.putExtra("hotelIds", ""+serviceOrder.getHotel_id());
            startActivity(intent);
        }
    }

    /**
     * A prompt with a title stops the flow unless its frequency is "only". In that case the dialog
     * cannot be dismissed otherwise, and its button continues to checkHotelDetail. With no prompt
     * title, the flow goes straight on.
     */
    private void checkPrompt(ServiceItem item) {
        RequestFactory.get(ApiUrls.promptInformationUrl).tag(promptTag)
                .params("module_type", ServiceItem.getPromptType(item))
                .execute(new DialogCallback<ResultResponse<Prompt>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<Prompt>> response) {
                        Prompt bean = response.body().data;
                        if (bean != null && StringUtils.isNotEmpty(bean.title)) {
                            if ("only".equals(bean.frequency)) {
                                DialogUtils.showDialog(HotelOrderInfoActivity.this.activityContext, bean.title, bean.content, "我知道了",false,false,(dialog, which) -> onPromptConfirm(item, dialog, which));

                            } else {
                                DialogUtils.showDialog(HotelOrderInfoActivity.this, bean.title, bean.content);
                            }
                        } else {
                            checkHotelDetail(item);
                        }
                    }

                    // The dialog is dismissed first, and the flow continues only when an item was
                    // captured.
                    final void onPromptConfirm(ServiceItem item1,DialogInterface dialog, int which){
                        dialog.dismiss();
                        if (item1 != null) {
                            checkHotelDetail(item1);
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<Prompt>> response) {
                        DialogUtils.showDialog(HotelOrderInfoActivity.this, response.getException().getMessage());
                    }
                });
    }

    private void checkHotelDetail(ServiceItem item) {
        // The query covers today to tomorrow for this order's hotel. startDate is changed in place
        // after today's string is read.
        CalendarDate startDate = new CalendarDate();
        String today = startDate.yyyy_MM_dd;
        startDate.setDay(startDate.getDay() + 1);
        String tomorrow = startDate.yyyy_MM_dd;
        RequestFactory.get(ApiUrls.hotelDetailUrl(today, tomorrow, "" + serviceOrder.getHotel_id()))
                .tag(this.getClass().getSimpleName() + "_hotel_detail_info")
                .execute(new DialogCallback<ResultResponse<HotelDetailBean.DataBean>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<HotelDetailBean.DataBean>> statusResponse) {
                        HotelDetailBean.DataBean hotel = statusResponse.body().data;
                        if (hotel != null) {
                            List<HotelDetailBean.DataBean.RoomsBean> rooms = hotel.getRooms();
                            // The chosen service opens only when the hotel has at least one room.
                            // A missing hotel, an empty room list or an error all show the same
                            // unavailable toast. Every service item, not just the hotel one, goes
                            // through this check.
                            if (rooms != null && rooms.size() > 0) {
                                openService(item);
                            } else {
                                ToastUtils.show(HotelOrderInfoActivity.this, "该酒店已下架/暂无报价，请选择其他酒店");
                            }
                        } else {
                            ToastUtils.show(HotelOrderInfoActivity.this, "该酒店已下架/暂无报价，请选择其他酒店");
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<HotelDetailBean.DataBean>> response) {
                        ToastUtils.show(HotelOrderInfoActivity.this, "该酒店已下架/暂无报价，请选择其他酒店");
                    }
                });
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hotel_order_call:
                // serviceOrder and its hotel must be present. An empty phone shows a toast instead
                // of dialing.
                if (StringUtils.isNotEmpty(serviceOrder.getHotel().getPhone())) {

                    DeviceUtils.callPhone(this, serviceOrder.getHotel().getPhone());
                } else {
                    ToastUtils.show(this, "暂无该酒店的联系方式!");
                }
                break;
            case R.id.hotel_order_detail:
                onHotelServiceClick();
                break;
            case R.id.hotel_detail_more_hotel:
                openHotelList();
                break;
            case R.id.hotel_order_gomap:
                // Without hotel data there is no location, so the map screen is not opened.
                if (serviceOrder.getHotel() == null) {
                    ToastUtils.show(this, "无法获取该酒店定位");
                    return;
                }
                HotelOrderInfoBean.DataBean.ServiceOrderBean.HotelBean hotel = serviceOrder.getHotel();
                Intent intent = new Intent(this, HotelLocaltionActivity.class);
                intent.putExtra("latitude", hotel.getLatitude());
                intent.putExtra("longitude", hotel.getLongitude());
                intent.putExtra("address", hotel.getAddress());
                intent.putExtra("hotelName", hotel.getName());
                intent.putExtra("city", hotel.getCity());
                startActivity(intent);
                break;
            case R.id.hotel_order_info_tv_amount:
                // The latest welfare amount is copied into priceInfo just before the popup,
                // together with the cash coupon total.
                priceInfo.setWelfare_price(welfareAmount);
                HotelPopupUtil.showPricePopup(this, bottomView, priceInfo, orderData.getService_order().getOrder_items(), cashCouponAmount);
                break;
            case R.id.btn_hotel_order_refound:
                // The claim carries the order number, the hotel name, the stay range joined with
                // "-" and the invoice amount. Request code 200 makes onActivityResult reload the
                // order on success.
                Reimburse reimburse = new Reimburse();
                reimburse.no = orderData.getNo();
                reimburse.type = "酒店";
                reimburse.type_content = orderData.getService_order().getHotel_name();
                reimburse.time = orderData.getService_order().getArrival_date() + "-" + orderData.getService_order().getDeparture_date();
                reimburse.cost = "¥ " + StringUtils.formatPrice(orderData.invoice_amount);
                Intent re = new Intent(this, ReimBurseActivity.class);
                re.putExtra("Reimburse", reimburse);
                this.startActivityForResult(re, 200);
                break;
            case R.id.rl_welfare:
                // Before the order has loaded, a tap reloads it. Only unpaid orders can change
                // coupons. A null list reloads them, and otherwise the picker opens with the
                // current coupon preselected and request code 300.
                if (orderData == null) {
                    onSureClicked();
                } else if (orderData.getState().equals("wait_pay")) {
                    if (welfareList == null) {
                        loadWelfare();
                    } else {
                        Intent intent2 = new Intent(this, WelfareActivity.class);
                        intent2.putExtra("isChoice", true);
                        if (welfareId != -1) {
                            intent2.putExtra("welfare_id", welfareId);
                        }
                        intent2.putExtra("order_id", orderData.getNo());
                        startActivityForResult(intent2, 300);
                    }
                }
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                // Back from the toolbar follows the same rule as onBackPressed.
                if (isApproval) {
                    finish();
                } else {
                    confirmExit();
                }
                break;
        }
    }

    private void onHotelServiceClick() {
        // The module must first be present and then enabled. Both failures show the same disabled
        // notice.
        if (ServiceItem.containService(this, "酒店")) {
            if (ServiceItem.containService(this, "酒店", true)) {
                checkPrompt(new ServiceItem("酒店"));
            } else {
                DialogUtils.showDialog(this,"酒店模块已被管理员禁用，如需使用请联系管理员打开权限","我知道了");
            }
        } else {
            DialogUtils.showDialog(this,"酒店模块已被管理员禁用，如需使用请联系管理员打开权限","我知道了");
        }
    }

    public void onSureClicked() {
        RequestFactory.get(ApiUrls.hotelOrderUrl + orderNo)
                .tag(orderInfoTag)
                .execute(new DialogCallback<ResultResponse<HotelOrderInfoBean.DataBean>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<HotelOrderInfoBean.DataBean>> statusResponse) {
                        // A null body leaves the earlier order data on screen and stops here.
                        orderData = statusResponse.body().data;
                        if (orderData == null) {
                            return;
                        }
                        serviceOrder = orderData.getService_order();
                        // The companion row is shown only when the order lists companions. The
                        // list is rebuilt from them, and then the current user is appended by
                        // name, or by cell number when the name is empty.
                        if (serviceOrder!=null&&serviceOrder.getCompanions()!=null&&serviceOrder.getCompanions().size()>0){
                                tongzhurenLayout.setVisibility(View.VISIBLE);
                                approvalPersons.clear();
                                for (int i = 0; i < serviceOrder.getCompanions().size(); i++) {
                                    HotelOrderInfoBean.DataBean.ServiceOrderBean.Companions user=serviceOrder.getCompanions().get(i);
                                    approvalPersons.add(new ApprovalPerson(user.getUser_id(),user.getName()));
                                }
                                if (approvalPersons.size() > 0) {
                                    if (StringUtils.isNotEmpty(UserInfo.getUserInfo(HotelOrderInfoActivity.this).name)) {
                                        approvalPersons.add(new ApprovalPerson(UserInfo.getUserInfo(HotelOrderInfoActivity.this).name));
                                    } else {
                                        approvalPersons.add(new ApprovalPerson(UserInfo.getUserInfo(HotelOrderInfoActivity.this).cell));
                                    }
                                }
                        }else {
                            tongzhurenLayout.setVisibility(View.GONE);
                        }
                        // Names are joined the same way as in buildCustomerNames: ";" between
                        // entries and the cell number as fallback.
                        StringBuffer nameText = new StringBuffer();
                        if (approvalPersons.size() == 1) {
                            if (StringUtils.isNotEmpty(approvalPersons.get(0).name)) {
                                nameText.append(approvalPersons.get(0).name);
                            } else {
                                nameText.append(approvalPersons.get(0).cell);
                            }
                        } else {
                            for (int i = 0; i < approvalPersons.size(); i++) {
                                if (i == approvalPersons.size() - 1) {
                                    if (StringUtils.isNotEmpty(approvalPersons.get(i).name)) {
                                        nameText.append(approvalPersons.get(i).name);
                                    } else {
                                        nameText.append(approvalPersons.get(i).cell);
                                    }
                                } else {
                                    if (StringUtils.isNotEmpty(approvalPersons.get(i).name)) {
                                        nameText.append(approvalPersons.get(i).name + ";");
                                    } else {
                                        nameText.append(approvalPersons.get(i).cell + ";");
                                    }
                                }
                            }
                        }
                        tongzhurenText.setText(nameText.toString());
                        if (orderData != null) {

                            bindOrderData();
                            bindServiceOrder();
                        }
                        // Recommendations are loaded after each successful order load, and they
                        // use the order's hotel for city and location.
                        loadHotelServices(serviceOrder.getHotel());
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<HotelOrderInfoBean.DataBean>> response) {
                        DialogUtils.showDialog(HotelOrderInfoActivity.this, response.getException().getMessage());
                    }
                });
    }


    private void loadWelfare() {

        // The order number is sent as "no" when present, so the server can return coupons that
        // apply to it.
        RequestFactory.get(ApiUrls.couponsAltUrl + (StringUtils.isNotEmpty(orderNo) ? ("?no=" + orderNo) : ("")))
                .tag(welfareListTag)
                .execute(new DialogCallback<ResultResponse<List<WelfareBean>>>(this) {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<WelfareBean>>> listResponse) {
                        // The first returned coupon is picked by default, and the order is
                        // repriced with it.
                        welfareList = listResponse.body().data;
                        if (welfareList != null && welfareList.size() > 0) {
                            welfareText.setText(welfareList.get(0).name);
                            welfareAmount = welfareList.get(0).price;
                            welfareId = welfareList.get(0).id;
                            refreshPrice();
                        } else {
                            welfareId = -1;
                            welfareAmount =0;
                            welfareText.setText("无可用福利券");
                            refreshPrice();
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<List<WelfareBean>>> response) {
                        // On error the coupon choice is cleared and the price recomputed. A toast
                        // shows the body message when there is one, and a dialog shows the
                        // exception message.
                        if (welfareList != null) {
                            welfareList.clear();
                        }
                        welfareAmount = 0;
                        welfareId = -1;
                        welfareText.setText("无可用福利券");
                        refreshPrice();
                        if (response.body() != null) {
                            ToastUtils.show(HotelOrderInfoActivity.this, response.body().message);
                        }
                        DialogUtils.showDialog(HotelOrderInfoActivity.this, response.getException().getMessage(), "我知道了");
                    }
                });
    }

    private void refreshPrice() {
        StringBuffer htmlBuffer = new StringBuffer();
        htmlBuffer.append("<font>");
        // The net price is the room total minus the welfare and cash coupon amounts; 1240 - 50 -
        // 20 gives "¥1170.0". orderData must already be loaded.
        double roomPrice = computeRoomPrice();
        htmlBuffer.append("¥" + (roomPrice - welfareAmount - cashCouponAmount)).append("</font>");
        amountText.setText(Html.fromHtml(htmlBuffer.toString()));
        // The pay dialog is updated, or created, with the same net figure, so it always charges
        // what the amount line shows.
        if (payDialog != null) {
            payDialog.setAmount(roomPrice - welfareAmount - cashCouponAmount);
        } else {
            payDialog = new ChoicePayTypeDialog(this, this, roomPrice - welfareAmount - cashCouponAmount);
        }
    }

    private double computeRoomPrice() {
        double roomPrice = 0;
        List<HotelOrderInfoBean.DataBean.ServiceOrderBean.OrderItemsBean> priceList = orderData.getService_order().getOrder_items();
        for (int i = 0; i < priceList.size(); i++) {
            double price = Double.parseDouble(priceList.get(i).getPrice());
            roomPrice += price;
        }
        // The nightly item prices are summed and multiplied by room_nums, the same sum
        // bindOrderData shows as the total.
        roomPrice *= orderData.getService_order().getRoom_nums();
        return roomPrice;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dialogs are dismissed and released when the screen stops. onPayClick recreates the pay
        // dialog through refreshPrice when needed.
        if (cancelDialog != null) {
            cancelDialog.dismiss();
            cancelDialog = null;
        }

        if (payDialog != null) {
            payDialog.dismiss();
            payDialog = null;
        }
    }

    @Override
    public void onPayTypeSelected(String payTypeName, String payType) {
        this.payCode = payType;
        // The two personal pay labels go straight to the password screen with modes 1 and 2. Every
        // other label takes the enterprise path.
        if ("支付宝支付".equals(payTypeName)) {
            isLightColor(1);
        } else if ("微信支付".equals(payTypeName)) {
            isLightColor(2);
        } else if(PreferenceUtil.getBoolean(this,"EnterPrise_UserInfo","WriteNote",false) && StringUtils.isEmpty(orderData.getService_order().getNote()) && StringUtils.isEmpty(orderData.getMemo())){
            //企业支付
            ToastUtils.show(this, "请先填写备注信息");
            Intent intent = new Intent(this, RemarkActivity.class);
            intent.putExtra("order_no", orderData.getNo());
            intent.putExtra("title", "酒店备注");
            intent.putExtra("type", 6);
            startActivityForResult(intent,600);
        }else{
            // An order that already has an approval id pays at once in mode 0. Otherwise the
            // approval rule is checked first.
            if (orderData.getapprove_id() > 0) {
                isLightColor(0);
            }else{
                loadApproveRule();
            }
        }
    }

    private void loadApproveRule() {
        RequestFactory.get(ApiUrls.hotelApplyRuleUrl)
                .tag(applyRuleTag)
                .execute(new DialogCallback<ResultResponse<Boolean>>(this) {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<Boolean>> listResponse) {
                        // A true result requires an approval form. False, or a missing value,
                        // moves on to the cash-coupon calculation.
                        Boolean needApproval = listResponse.body().data;
                        if (needApproval != null && needApproval) {
                            openApprovalCreate();
                        } else {
                            loadComRule();
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<Boolean>> response) {
                        DialogUtils.showDialog(HotelOrderInfoActivity.this, response.getException().getMessage());
                    }
                });
    }



/**
     * 差标处理
     *
     */
    final void loadComRule() {

        // The calculation is sent the order number and the current welfareId, -1 included. A
        // coupon_amount above zero offers a voucher, and otherwise payment goes ahead in mode 0.
        RequestFactory.get(ApiUrls.hotelCalCashCouponUrl(orderData.getNo(), welfareId))
                .tag(comRuleTag)
                .execute(new DialogCallback<ResultResponse<HotelComRule>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<HotelComRule>> listResponse) {
                        comRule = listResponse.body().data;
                        if (comRule!=null&&comRule.coupon_amount>0){
                            showCashCouponDialog();
                        }else{
                            isLightColor(0);
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<HotelComRule>> response) {
                        ToastUtils.show(HotelOrderInfoActivity.this, response.getException().getMessage());
                    }
                });

    }

    private void showCashCouponDialog() {
        // The dialog gets the hotel's city and the rule just loaded. serviceOrder's hotel must be
        // present.
        cashCouponDialog = new CashCouponDialog(this, orderData.getService_order().getHotel().getCity(), comRule);
        cashCouponDialog.show();
    }

    /**
     * Voucher purchase uses request code 400, and onActivityResult adds the rule's coupon amount
     * after a success.
     */
    public void openVouchers() {
        Intent intent = new Intent(this, VouchersActivity.class);
        intent.putExtra("no", orderData.getNo());
        intent.putExtra("HotelComRule", comRule);
        this.startActivityForResult(intent, 400);
    }

    public void openApprovalCreate() {
        // The approval form gets the order number, its amount and the "hotel_order" type, and it
        // is started with request code 500.
        Intent intent = new Intent(this, ApprovalCreateNewActivity.class);
        intent.putExtra("orderNo",orderData.getNo());
        intent.putExtra("orderPrice",orderData.getAmount());
        intent.putExtra("orderType","hotel_order");
        startActivityForResult(intent, 500);
    }



    /**
     * pay_type is fixed at 6 and pay_mode is 0, 1 or 2 as chosen in onPayTypeSelected. The coupon
     * id is sent only when one was chosen. The pay code is sent, together with avoid_close, only
     * when one is stored.
     */
    public void isLightColor(int type) {
        Intent intent = new Intent(this, ConfirmPassActivity.class);
        intent.putExtra("pay_order", orderNo);
        intent.putExtra("pay_type", 6);
        intent.putExtra("pay_mode", type);
        if (welfareId != -1) {
            intent.putExtra("coupon_id", welfareId);
        }
        if (StringUtils.isNotEmpty(payCode)) {
            intent.putExtra("avoid_close", true);
            intent.putExtra("pay_code", payCode);
        }
        this.startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful payment closes this screen.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            finish();
        } else if (requestCode == 300 && resultCode == Activity.RESULT_OK) {

            // The picker returns a WelfareBean, or no bean when the user chose none. Either way
            // the order is repriced.
            WelfareBean bean  = (WelfareBean) data.getExtras().get("WelfareBean");
            if (bean != null) {
                welfareText.setText(bean.name);
                welfareAmount = Double.valueOf(bean.price);
                welfareId = bean.id;
                refreshPrice();
            } else {
                welfareText.setText("不使用优惠卷");
                welfareAmount = 0;
                welfareId = -1;
                refreshPrice();
            }
        } else if (requestCode == 400 && resultCode == Activity.RESULT_OK) {
            if(data.getBooleanExtra("result",false)){
                //代金券购买成功
                cashCouponAmount += comRule.coupon_amount;
                refreshPrice();
                double roomPrice = computeRoomPrice();
                DialogUtils.showConfirmDialog(this,"代金券购买成功\n已抵扣¥ " + StringUtils.formatPrice(comRule.coupon_amount)  + "\n您还需支付¥ " + StringUtils.formatPrice(roomPrice - welfareAmount - cashCouponAmount),"取消","继续支付",(dialog, which) -> {
                    dismissDialog(dialog, which);
                },(dialog, which) -> {
                    onCouponConfirm(dialog, which);
                });
            }else{
                //代金券购买失败
                DialogUtils.showDialog(this,"代金券购买失败","重新选择支付方式");
            }

        } else if (requestCode == 600 && resultCode == Activity.RESULT_OK) {
            //备注信息
            String merkCate = data.getStringExtra("remark_use");
            // The remark category, the project name and the memo are saved to orderData and shown.
            // A non-empty memo retries the enterprise payment, which now passes the remark check.
            ProjectCenter projectBean = (ProjectCenter) data.getExtras().get("remark_attri");
            String ext = data.getStringExtra("remark_memo");
            orderData.setMemo_category(merkCate);
            orderData.setMemo(ext);
            markText.setText(HotelOrderInfoBean.DataBean.getRemark(merkCate,projectBean == null ? "" : projectBean.name,ext));
            if(StringUtils.isNotEmpty(ext)){
                onPayTypeSelected("企业支付",payCode);
            }
        }else if (requestCode == 200 && resultCode == Activity.RESULT_OK){
           // A finished reimbursement reloads the order so the claim button shows the new state.
           onSureClicked();
        }
    }

    final static void dismissDialog(DialogInterface dialog, int which){
        dialog.dismiss();
    }

    final void onCouponConfirm(DialogInterface dialog, int which){
        // Continuing after a voucher purchase checks the coupon rule again before paying.
        dialog.dismiss();
        loadComRule();
    }
    // 推荐酒店
    public void loadHotelServices(HotelOrderInfoBean.DataBean.ServiceOrderBean.HotelBean hotel) {
        RequestFactory.get(ApiUrls.hotelsUrl + buildHotelQuery(hotel))
                .tag(this.getClass().getSimpleName() + "_hotel_service_list")
                .execute(new DialogCallback<ResultResponse<List<HotelItemBean.DataBean>>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<HotelItemBean.DataBean>>> statusResponse) {
                        // The current hotel is dropped from the results by id, and at most four of
                        // the rest are shown. An empty remainder hides the section, which is made
                        // visible only for failed orders.
                        List<HotelItemBean.DataBean> hotelList = statusResponse.body().data;
                        for (int i = 0; i < hotelList.size(); i++) {
                            if (hotel != null && hotelList.get(i).getId() == hotel.getId())
                                hotelList.remove(i);
                        }
                        if (hotelList.size() > 0) {
                            moreHotels.clear();
                            if (hotelList.size() > 4) {
                                moreHotels.addAll(hotelList.subList(0, 4));
                            } else {
                                moreHotels.addAll(hotelList);
                            }
                            moreAdapter.notifyDataSetChanged();
                        } else {
                            moreLayout.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<List<HotelItemBean.DataBean>>> response) {
                        DialogUtils.showDialog(HotelOrderInfoActivity.this, response.getException().getMessage(), "我知道了");
                    }
                });
    }

    private String buildHotelQuery(HotelOrderInfoBean.DataBean.ServiceOrderBean.HotelBean hotel) {
        StringBuffer query = new StringBuffer();
        // The query uses a fixed price range of 0 to 1000000, page 1, es=true, the hotel's city
        // when present, and "longitude,latitude" as location.
        query.append("min_price=" + 0);
        query.append("&max_price=" + 1000000);
        query.append("&page=" + 1);
        query.append("&es="+true);
        if(hotel!=null&&StringUtils.isNotEmpty(hotel.getCity())){
            query.append("&city="+hotel.getCity());
        }
        if(hotel!=null){
            query.append("&location="+hotel.getLongitude()+","+hotel.getLatitude());
        }

        // The saved dates are used when present. The start becomes today when it is missing or
        // compare with today returns 2. The end becomes the start plus one day when it is missing
        // or compare of start and end returns 1.
        CalendarDate startCalendar = JsonUtils.fromJson(PreferenceUtil.getStartDate(this), CalendarDate.class);
        CalendarDate endCalendar = JsonUtils.fromJson(PreferenceUtil.getEndDate(this), CalendarDate.class);
        CalendarDate today = new CalendarDate();
        if (startCalendar == null || CalendarDate.compare(startCalendar, today) == 2) {
            startCalendar = new CalendarDate();
        }
        if (endCalendar == null || CalendarDate.compare(startCalendar, endCalendar) == 1) {
            endCalendar = new CalendarDate(startCalendar.getYear(), startCalendar.getMonth(), startCalendar.getDay() + 1);
        }

        if (StringUtils.isNotEmpty(startCalendar.yyyy_MM_dd)) {
            query.append("&arrival_date=" + startCalendar.yyyy_MM_dd);
        }
        if (StringUtils.isNotEmpty(endCalendar.yyyy_MM_dd)) {
            query.append("&departure_date=" + endCalendar.yyyy_MM_dd);
        }
        query.append("&order=0");
        return query.toString();
    }

    private void openHotelList() {
        Intent intent = new Intent(this, HotelServiceActivity.class);
        // The same stored-date defaults as buildHotelQuery are applied before the list screen
        // opens.
        CalendarDate startCalendar = JsonUtils.fromJson(PreferenceUtil.getStartDate(this), CalendarDate.class);
        CalendarDate endCalendar = JsonUtils.fromJson(PreferenceUtil.getEndDate(this), CalendarDate.class);
        CalendarDate today = new CalendarDate();
        if (startCalendar == null || CalendarDate.compare(startCalendar, today) == 2) {
            startCalendar = new CalendarDate();
        }
        if (endCalendar == null || CalendarDate.compare(startCalendar, endCalendar) == 1) {
            endCalendar = new CalendarDate(startCalendar.getYear(), startCalendar.getMonth(), startCalendar.getDay() + 1);
        }
        intent.putExtra("start_calendar", startCalendar);
        intent.putExtra("end_calendar", endCalendar);
        City city = new City();
        city.short_name=serviceOrder.getHotel().getCity();
        intent.putExtra("city", city);
        intent.putExtra("min", 0);
        intent.putExtra("max", 1000000);
        intent.putExtra("latitude", serviceOrder.getHotel().getLatitude());
        intent.putExtra("longitude", serviceOrder.getHotel().getLongitude());
        intent.putExtra("cur_screen", "-1");
        // An approval id of 0 is sent as -1, and any other value is passed through.
        if (orderData.getapprove_id() == 0) {
            intent.putExtra("approve_id", -1);
        } else {
            intent.putExtra("approve_id",orderData.getapprove_id());
        }
        startActivity(intent);
    }


    public void openHotelDetail(HotelItemBean.DataBean hotel) {
        Intent intent = new Intent(this, HotelDetailActivity.class);
        // The same stored-date defaults and approval-id mapping as openHotelList are used for a
        // single recommended hotel.
        CalendarDate startCalendar = JsonUtils.fromJson(PreferenceUtil.getStartDate(this), CalendarDate.class);
        CalendarDate endCalendar = JsonUtils.fromJson(PreferenceUtil.getEndDate(this), CalendarDate.class);
        CalendarDate today = new CalendarDate();
        if (startCalendar == null || CalendarDate.compare(startCalendar, today) == 2) {
            startCalendar = new CalendarDate();
        }
        if (endCalendar == null || CalendarDate.compare(startCalendar, endCalendar) == 1) {
            endCalendar = new CalendarDate(startCalendar.getYear(), startCalendar.getMonth(), startCalendar.getDay() + 1);
        }
        intent.putExtra("start_calendar", startCalendar);
        intent.putExtra("end_calendar", endCalendar);
        intent.putExtra("hotelIds", "" + hotel.getId());
        if (orderData.getapprove_id() == 0) {
            intent.putExtra("approve_id", -1);
        } else {
            intent.putExtra("approve_id", orderData.getapprove_id());
        }
        startActivity(intent);
    }

    final static void ignoreDialogClick(DialogInterface dialog, int which){dialog.dismiss();}


    @Override
    public void onBackPressed() {
        // Approval viewers leave at once. Everyone else goes through the abandon-payment check.
        if (isApproval) {
            finish();
        } else {
            confirmExit();
        }
    }

    private void confirmExit() {
        if (orderData != null) {
            // Only an unpaid order asks for confirmation. "放弃支付" leaves, and "继续支付" just closes
            // the dialog.
            if (orderData.getState().equals("wait_pay")) {
                DialogUtils.showConfirmDialog(this,"你确定要放弃支付吗？","放弃支付","继续支付",(dialog, which) -> {
                    onBackConfirm(dialog, which);
                },(dialog, which) -> {
                    ignoreDialogClick(dialog, which);
                });
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    final void onBackConfirm(DialogInterface dialog, int which){
        // The superclass back action is called directly, so confirming does not enter the
        // overridden onBackPressed and its check again.
        super.onBackPressed();
    }

}
