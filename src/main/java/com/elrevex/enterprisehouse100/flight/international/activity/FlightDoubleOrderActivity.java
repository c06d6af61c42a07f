/*
 * Runs the order form for a round-trip international flight: it reads the chosen outbound and
 * return trips, verified price and booking data from the launching Intent, shows them, and
 * collects passengers, one contact, insurance, remarks and consent before posting an order.
 * onCreate reads the extras, binds views, fills the itinerary and price text, then requests the
 * insurance list whose response fills the adapter. Results from the pickers come back through
 * onActivityResult and change selectedContacts, contact and selectedInsurances. Every change ends
 * in updateInsurancePrice, which recomputes the insurance sum and then the total. The submit
 * button validates in a fixed order and finally sends the JSON built by onResetClicked.
 */
package com.elrevex.enterprisehouse100.flight.international.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.elrevex.enterprisehouse100.flight.inland.activity.RuleTextUtil;
import com.elrevex.enterprisehouse100.flight.inland.adapter.OrderInsuranceAdapter;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInsurance;
import com.elrevex.enterprisehouse100.flight.international.adapter.CommonContactAdapter;
import com.elrevex.enterprisehouse100.flight.international.bean.BKBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightServiceResultBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightServiceVerifyBean;
import com.elrevex.enterprisehouse100.flight.international.bean.PriceInfoBean;
import com.elrevex.enterprisehouse100.flight.international.dialog.PlaneInfoDialog;
import com.elrevex.enterprisehouse100.flight.international.dialog.RuleDialog;
import com.elrevex.enterprisehouse100.hotel.wight.MyRecycleView;
import com.elrevex.enterprisehouse100.http.BaseBean;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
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
import com.elrevex.enterprisehouse100.util.ImageLoader;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.MyListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 国际机票往返订单：
 * 乘机人：来自常用乘机人，可以多选，选择完成后会显示乘机人及证件信息
 * 已选保险计算：所有保险×乘机人数量
 * 选完必填项后点确定，才可以去提交订单
 */

public class FlightDoubleOrderActivity extends BaseActivity {

    /**
     * 服务类型结果
     */
    private FlightServiceResultBean serviceResult;
    /**
     * 验价结果
     */
    private FlightServiceVerifyBean serviceVerify;
    /**
     * 出发地
     */
    private City fromCity;
    /**
     * 到达地
     */
    private City togoCity;
    /**
     * 出发日期
     */
    private CalendarDate startDate;
    /**
     * 返程日期
     */
    private CalendarDate endDate;
    /**
     * 行程段数
     */
    private int segmentCount;
    /**
     * 价格信息
     */
    private PriceInfoBean priceInfo;
    /**
     * 预订信息
     */
    private BKBean bkBean;
    /**
     * 保险列表数据
     */
    private List<PlaneInsurance> insurances;
    /**
     * 选定乘机人
     */
    private ArrayList<CommonContact> selectedContacts = new ArrayList<>();
    /**
     * 展示的保险列表
     */
    private ArrayList<PlaneInsurance> selectedInsurances = new ArrayList<>();
    /**
     * 保险总价
     */
    private double insurancePrice = 0;
    /**
     * 联系人
     */
    private CommonContact contact;
    /**
     * 是否选择电子行程单
     */
    private boolean eInvoiceChecked = false;
    /**
     * 是否勾选了告知函
     */
    private boolean consentChecked = true;
    /**
     * Approval id from the Intent; -1 (the default) marks an ordinary booking, and any other value
     * makes submission compare passengers against approvalDetail.
     */
    private int approveId;
    /**
     * Approval item id read from the Intent.
     */
    private String approveItemId;
    /**
     * Cabin level sent as cabin_level in the order body.
     */
    private String cabinType;
    /**
     * Extra per-passenger fee added twice per passenger in updateTotalPrice; as a double field it
     * starts at 0.
     */
    private double otherFee;
    /**
     * Cached refund and change rule dialog, built on the first tap only when the booking carries
     * rule data.
     */
    private RuleDialog ruleDialog;
    /**
     * Price breakdown dialog, rebuilt on each tap so it reflects the current passenger count and
     * insurance sum.
     */
    private PlaneInfoDialog priceDialog;
    /**
     * Activity stack, fetched lazily after an order attempt to close earlier screens of the
     * booking flow.
     */
    private ActivityStack activityManager;
    /**
     * Approval order whose international_flight_passengers list is matched against the chosen
     * passengers.
     */
    private FlightOrderBean approvalDetail;
    /**
     * Intent extras bundle; it is read once in releaseVelocityTracker.
     */
    private Bundle extras;


    /**
     * 乘机人列表适配器
     */
    private CommonContactAdapter passengerAdapter;
    /**
     * 保险列表适配器
     */
    private OrderInsuranceAdapter insuranceAdapter;
    /**
     * 返回图标
     */
    private ImageView backButton;

    /**
     * 去程信息标题
     */
    private TextView detailDate;
    /**
     * Outbound total flight duration text.
     */
    private TextView detailTime;
    /**
     * Outbound route text built from the two cities' short names.
     */
    private TextView detailCity;
    /**
     * 返程信息标题
     */
    private TextView backDetailDate;
    /**
     * Return total flight duration text.
     */
    private TextView backDetailTime;
    /**
     * Return route text, with the two cities in reverse order.
     */
    private TextView backDetailCity;
    /**
     * 航班详情布局
     */
    private RelativeLayout detailLayout;
    /**
     * 往返信息
     */
    private TextView startDetail;
    /**
     * Return summary line in the flight detail card.
     */
    private TextView endDetail;
    /**
     * Fare without tax for one passenger.
     */
    private TextView amountPrice;
    /**
     * Tax for one passenger.
     */
    private TextView taxFee;
    /**
     * 退改签规则
     */
    private TextView refundChangeExplain;
    /**
     * 选择乘机人
     */
    private TextView selectPassenger;
    /**
     * 乘机人列表
     */
    private MyListView passengerList;
    /**
     * 选择联系人布局（整个）
     */
    private RelativeLayout selectContact;
    /**
     * 联系人布局
     */
    private LinearLayout contactLayout;
    /**
     * 联系人名称
     */
    private TextView contactName;
    /**
     * 联系人电话
     */
    private TextView contactNum;
    /**
     * 备注
     */
    private TextView editText;
    /**
     * 总价
     */
    private TextView totalPriceText;
    /**
     * 提交订单
     */
    private TextView comfirmOrder;
    /**
     * 企业支付/个人支付
     */
    private TextView enterprisePay;
    /**
     * Personal payment option; tapping it swaps the highlight with enterprisePay, and the choice
     * is not stored in a field.
     */
    private TextView oneselfPay;
    /**
     * Notice text view, found but given no listener here.
     */
    private TextView beware;
    /**
     * 电子行程勾选图标
     */
    private ImageView emailImage;
    /**
     * 同意告知函
     */
    private ImageView consentImage;
    /**
     * Link to the booking notice page.
     */
    private TextView consentNotice;
    /**
     * Consent label; tapping it toggles consent the same way the check image does.
     */
    private TextView consentText;
    /**
     * Link to the second notice page.
     */
    private TextView consentNoticeLong;
    /**
     * 保险列表
     */
    private MyRecycleView insuranceListView;
    /**
     * 保险布局
     */
    private CardView insuranceLayout;
    /**
     * Status text for insurance: empty when insurances exist, otherwise a prompt or a "no
     * insurance" message.
     */
    private TextView insuranceText;
    /**
     * Tappable row for the electronic itinerary option; it toggles through toggleEInvoice.
     */
    private RelativeLayout emailLayout;
    /**
     * Shows the chosen contact as surname, given name and mobile.
     */
    private TextView contactText;
    /**
     * 退改规则
     */
    private TextView rule;
    /**
     * Remark category returned by the remark screen, sent back to it on reopen and sent as
     * memo_category.
     */
    private String remarkUse = "";
    /**
     * Free-text remark returned by the remark screen and sent as memo.
     */
    private String remarkMemo = "";
    /**
     * Project returned by the remark screen; its id is sent as project_id, or an empty string when
     * null.
     */
    private ProjectCenter projectCenter;
    /**
     * Position of the insurance whose child products are being edited, set in openChildInsurance
     * before the result for request 500 is read; -1 until then.
     */
    private int insuranceIndex = -1;
    /**
     * 价格详情展开按钮
     */
    private ImageView priceDetail;
    /**
     * Last computed order total, written by updateTotalPrice and shown truncated to whole units.
     */
    private double totalPrice;
    /**
     * Tag for the order creation request.
     */
    public final String confirmOrderTag = getClass().getSimpleName() + "_intl_flight_double_comfirm_order";
    /**
     * Tag for the insurance list request.
     */
    public final String insuranceRequestTag = getClass().getSimpleName() + "_intl_double_insurance_request";
    /**
     * Tag for price verification requests.
     */
    public final String verifyPriceTag = getClass().getSimpleName() + "_intl_flight_double_order_verify_price";

    /**
     * 获得Intent传递的数据
     */
    private void releaseVelocityTracker() {
        // Every value below comes from the launching Intent; bindData reads serviceResult,
        // serviceVerify, the cities, dates and bkBean at once, so a missing extra fails there with
        // a null reference.
        extras = getIntent().getExtras();
        serviceResult = (FlightServiceResultBean) extras.get("ServiceResult");
        serviceVerify = (FlightServiceVerifyBean) extras.get("Verify");
        fromCity = (City) getIntent().getExtras().get("fromCity");
        togoCity = (City) getIntent().getExtras().get("togoCity");
        startDate = (CalendarDate) getIntent().getExtras().get("startDate");
        endDate = (CalendarDate) getIntent().getExtras().get("endDate");
        // Defaults to -1 when the launcher passed no approval, which onClick treats as a
        // non-approval booking.
        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");
        approvalDetail = (FlightOrderBean) getIntent().getExtras().get("approvalDetail");
        cabinType = (String) getIntent().getExtras().get("cabinType");
        priceInfo = (PriceInfoBean) getIntent().getExtras().get("priceInfoBean");
        bkBean = (BKBean) getIntent().getExtras().get("BKBean");
    }

    /**
     * Order matters: the layout must be set before views are found, the extras must be read before
     * bindData uses them, and the insurance request goes last because its callback fills the
     * adapter that bindData creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageLoader.init(this);
        setContentView(R.layout.activity_flight_double_order);
        releaseVelocityTracker();
        initViews();
        bindData();
        onSureClicked();
    }

    /**
     * Looks up every view and routes all their taps to this activity's onClick, which dispatches
     * on the view id.
     */
    private void initViews() {
        backButton = findViewById(R.id.back);
        detailLayout = findViewById(R.id.detail_layout);
        startDetail = findViewById(R.id.start_detail);
        endDetail = findViewById(R.id.end_detail);
        amountPrice = findViewById(R.id.amount_price);
        taxFee = findViewById(R.id.tax_fee);
        refundChangeExplain = findViewById(R.id.refund_change_explain);
        selectPassenger = findViewById(R.id.select_passenger);
        passengerList = findViewById(R.id.passenger_list);
        selectContact = findViewById(R.id.select_contact);
        contactLayout = findViewById(R.id.contact_layout);
        contactName = findViewById(R.id.contact_name);
        contactNum = findViewById(R.id.contact_num);
        editText = findViewById(R.id.edit_text);
        totalPriceText = findViewById(R.id.total_price);
        comfirmOrder = findViewById(R.id.comfirm_order);
        insuranceListView = findViewById(R.id.insurance_list_view);
        insuranceLayout = findViewById(R.id.insurance_layout);
        insuranceText = findViewById(R.id.insurance_text);
        enterprisePay = findViewById(R.id.enterprise_pay);
        oneselfPay = findViewById(R.id.oneself_pay);
        beware = findViewById(R.id.beware);
        consentImage = findViewById(R.id.consent_image);
        consentNotice = findViewById(R.id.consent_notice);
        consentText = findViewById(R.id.consent_text);
        consentNoticeLong = findViewById(R.id.consent_notice_long);
        emailLayout = findViewById(R.id.order_email);
        emailImage = findViewById(R.id.email_image);
        contactText = findViewById(R.id.contact_text);
        detailDate = findViewById(R.id.detail_date);
        detailTime = findViewById(R.id.detail_time);
        detailCity = findViewById(R.id.detail_city);
        backDetailDate = findViewById(R.id.back_detail_date);
        backDetailTime = findViewById(R.id.back_detail_time);
        backDetailCity = findViewById(R.id.back_detail_city);
        priceDetail = findViewById(R.id.price_detail);
        rule = findViewById(R.id.rule);
        rule.setOnClickListener(this);
        priceDetail.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        editText.setOnClickListener(this);
        backButton.setOnClickListener(this);
        detailLayout.setOnClickListener(this);
        refundChangeExplain.setOnClickListener(this);
        enterprisePay.setOnClickListener(this);
        oneselfPay.setOnClickListener(this);
        consentImage.setOnClickListener(this);
        consentNotice.setOnClickListener(this);
        consentText.setOnClickListener(this);
        consentNoticeLong.setOnClickListener(this);
        insuranceLayout.setOnClickListener(this);
        selectPassenger.setOnClickListener(this);
        selectContact.setOnClickListener(this);
        comfirmOrder.setOnClickListener(this);
    }

    /**
     * 对界面的数据进行初始化显示
     */
    private void bindData() {

        // Counts legs on both trips together; for a trip with two outbound and two return legs
        // this gives 4, used to multiply per-trip insurance prices and passed to the insurance
        // adapter.
        segmentCount = serviceResult.getGoTrip().getFlightSegments().size() + serviceResult.getBackTrip().getFlightSegments().size();
        // Outbound header is the month-day text, weekday and departure time of the first outbound
        // leg; every trip needs at least one leg because index 0 is read here.
        detailDate.setText(startDate.month_day + "  " + DateUtils.getWeekdayName(startDate) + " " + serviceResult.getGoTrip().getFlightSegments().get(0).getDepTime());
        // Duration arrives as minutes in a string and is turned into milliseconds for formatting,
        // for example "720" becomes 43,200,000 ms.
        detailTime.setText(DateUtils.formatMillisDuration(Long.parseLong(serviceResult.getGoTrip().getDuration()) * 60 * 1000));
        // Short names that contain a slash keep only the part before the first slash, so "A/B" is
        // shown as "A".
        detailCity.setText((fromCity.short_name.contains("/") ? fromCity.short_name.split("/")[0] : fromCity.short_name) + "-" + (togoCity.short_name.contains("/") ? togoCity.short_name.split("/")[0] : togoCity.short_name));
        // Return header reads the first return leg the same way as the outbound header.
        backDetailDate.setText(endDate.month_day + "  " + DateUtils.getWeekdayName(endDate) + " " + serviceResult.getBackTrip().getFlightSegments().get(0).getDepTime());
        backDetailTime.setText(DateUtils.formatMillisDuration(Long.parseLong(serviceResult.getBackTrip().getDuration()) * 60 * 1000));
        // Return route swaps the cities, showing destination first.
        backDetailCity.setText((togoCity.short_name.contains("/") ? togoCity.short_name.split("/")[0] : togoCity.short_name) + "-" + (fromCity.short_name.contains("/") ? fromCity.short_name.split("/")[0] : fromCity.short_name));
        // Adapter works on the live selectedContacts list, so changes to that list only need
        // notifyDataSetChanged.
        passengerAdapter = new CommonContactAdapter(this, selectedContacts, false);
        passengerList.setAdapter(passengerAdapter);
        insuranceListView.setLayoutManager(new LinearLayoutManager(this));
        // Insurance adapter shares selectedInsurances and gets the leg count for its own price
        // display.
        insuranceAdapter = new OrderInsuranceAdapter(this, selectedInsurances, segmentCount);
        insuranceListView.setAdapter(insuranceAdapter);
        // Fare shown is the first verified price entry minus its tax, cut to an int: a price of
        // "5200" with tax 800.5 shows 4399.
        amountPrice.setText("票价￥" + (int) (Double.valueOf(serviceVerify.priceInfo.get(0).getRy_price()) - serviceVerify.priceInfo.get(0).getTax()));
        taxFee.setText("税费￥" + serviceVerify.priceInfo.get(0).getTax());
        // Summary runs from the departure city of the first outbound leg to the arrival city of
        // the last one, so connections are hidden.
        startDetail.setText(startDate.getMonth() + "月" + startDate.getDay() + "日 " + DateUtils.getWeekdayName(startDate) + "| " + serviceResult.getGoTrip().getFlightSegments().get(0).getDepTime() + "| " + serviceResult.getGoTrip().getFlightSegments().get(0).getDepCityName() + "-" + serviceResult.getGoTrip().getFlightSegments().get(serviceResult.getGoTrip().getFlightSegments().size() - 1).getArrCityName());
        endDetail.setText(endDate.getMonth() + "月" + endDate.getDay() + "日 " + DateUtils.getWeekdayName(endDate) + "| " + serviceResult.getBackTrip().getFlightSegments().get(0).getDepTime() + "| " + serviceResult.getBackTrip().getFlightSegments().get(0).getDepCityName() + "-" + serviceResult.getBackTrip().getFlightSegments().get(serviceResult.getBackTrip().getFlightSegments().size() - 1).getArrCityName());
        // Starting total from the adult price; updateInsurancePrice right after recomputes it, and
        // with no passengers yet the total becomes just the insurance sum.
        totalPrice = Double.valueOf(bkBean.getPriceInfo().getAdultPrice());
        updateInsurancePrice();
    }

    /**
     * Single click handler for every view registered in initViews, selected by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Leaves at once only when no passenger and no contact were chosen; otherwise asks
                // before discarding the form.
                if ((selectedContacts == null || selectedContacts.size() <= 0) && contact == null) {//未填写联系人的直接返回即可
                    finish();
                } else {//填写完或填写了一部分后提示
                    DialogUtils.showConfirmDialog(FlightDoubleOrderActivity.this, "您的订单尚未填写完成,是否离开当前页面", "取消", "离开", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });

                }
                break;
            case R.id.detail_layout:
                // Opens the flight detail screen with the same trip, price and city data this
                // screen received.
                Intent intent = new Intent(this, FlightAirDetailActivity.class);
                intent.putExtra("ServiceResult", serviceResult);
                intent.putExtra("Verify", serviceVerify);
                intent.putExtra("fromCity", fromCity);
                intent.putExtra("togoCity", togoCity);
                startActivity(intent);
                break;
            case R.id.select_passenger:
                selectPassengers();
                break;
            case R.id.select_contact:
                // Picks exactly one contact; the answer returns as request 200.
                ContactPicker.pickContact(this, 5, 13, contact, 200);
                break;
            case R.id.edit_text:
                // Opens the remark editor prefilled with the current remark values; the edited
                // values return as request 400.
                Intent editIntent = new Intent(this, RemarkActivity.class);
                editIntent.putExtra("title", "国际机票备注");
                editIntent.putExtra("type", 5);
                editIntent.putExtra("remark_use", remarkUse);
                editIntent.putExtra("remark_attri", projectCenter);
                editIntent.putExtra("remark_memo", remarkMemo);
                startActivityForResult(editIntent, 400);
                break;
            case R.id.refund_change_explain:
            case R.id.rule:
                // Once built from rule data, the dialog is reused; when the booking has no rule
                // data a fixed text dialog is shown and ruleDialog stays null, so later taps show
                // the text again.
                if (ruleDialog == null) {
                    if (bkBean.getTgqRule() != null) {
                        ruleDialog = new RuleDialog(this, bkBean.getTgqRule());
                        ruleDialog.show();
                    } else {
                        DialogUtils.showDialog(this, -1, "请至少提前三个工作日提出申请。可能无法退票，只能退回税费中的一部分，而且还会被航司和供应商收取手续费、服务费和误机费（如有）。\\\r\\\n行李重量、尺寸、件数参考航空公司规提前三个工作日提出申请。可能无法退票，只能退回税费中的一部分，而且还会被航司和供应商收取手续费、服务费和误机费（如有）。");
                    }
                } else {
                    ruleDialog.show();
                }
                break;
            case R.id.comfirm_order:
                // Submission checks run in this order and stop at the first failure: passengers,
                // contact, then the electronic itinerary option.
                if (selectedContacts == null || selectedContacts.size() == 0) {
                    DialogUtils.showDialog(this, "请选择乘机人");
                    return;
                }
                if (contact == null) {
                    DialogUtils.showDialog(this, "请选择联系人");
                    return;
                }
                if (!eInvoiceChecked) {
                    ToastUtils.show(this, "请勾选电子行程单选项");
                    return;
                }
                // For an approval booking, each chosen passenger must appear in the approval list
                // before the order goes on.
                if (approveId != -1) {//是否是审批
                    ArrayList<String> selectedPassenger = new ArrayList<>();
                    boolean isEqual = true;
                    if (approvalDetail != null && approvalDetail.service_order != null && approvalDetail.service_order.international_flight_passengers != null) {
                        for (int i = 0; i < approvalDetail.service_order.international_flight_passengers.size(); i++) {
                            // Approval names are built as first_name, a space, then lasts_name,
                            // exactly as stored.
                            selectedPassenger.add(approvalDetail.service_order.international_flight_passengers.get(i).first_name + " " + approvalDetail.service_order.international_flight_passengers.get(i).lasts_name);
                        }
                    }
                    for (int i = 0; i < selectedContacts.size(); i++) {
                        // A passenger matches only when "GIVEN SURNAME" in upper case equals an
                        // approval entry, so given "San" and surname "Zhang" must match "SAN
                        // ZHANG"; the comparison is case-sensitive, and one miss blocks the order.
                        if (!selectedPassenger.contains(selectedContacts.get(i).given_name.toUpperCase() + " " + selectedContacts.get(i).surname.toUpperCase())) {
                            isEqual = false;
                        }
                    }
                    if (isEqual) {
                        checkInsuranceAndSubmit();
                    } else {
                        ToastUtils.show(FlightDoubleOrderActivity.this, "所选乘机人和审批内容不符", Toast.LENGTH_LONG);
                    }

                } else {
                    checkInsuranceAndSubmit();
                }

                break;
            case R.id.consent_text:
            case R.id.consent_image:
                // Consent starts as true, so the first tap clears it; checkInsuranceAndSubmit
                // refuses to order while it is false.
                consentChecked = !consentChecked;
                if (consentChecked) {
                    consentImage.setImageResource(R.mipmap.check_selected);
                } else {
                    consentImage.setImageResource(R.mipmap.check_unselected);
                }
                break;
            case R.id.consent_notice:
                Intent webIntent = new Intent(this, MyWebActivityKT.class);
                // Opens the booking notice page under the app's base URL in the in-app web screen.
                webIntent.putExtra("url", ApiUrls.baseUrl + "front/pages/order_notice");
                webIntent.putExtra("bgColor", R.color.white);
                startActivity(webIntent);
                break;
            case R.id.consent_notice_long:
                Intent webBatteryIntent = new Intent(this, MyWebActivityKT.class);
                // Opens a second notice page at a fixed address in the same web screen.
                webBatteryIntent.putExtra("url", "http://notices.example/battery_notice.html ");
                webBatteryIntent.putExtra("bgColor", R.color.white);
                startActivity(webBatteryIntent);
                break;
            case R.id.order_email:
                toggleEInvoice();
                break;
            case R.id.enterprise_pay:
                // Highlights enterprise payment and resets personal payment's look; the choice
                // only changes appearance here.
                enterprisePay.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_text_blue));
                enterprisePay.setTextColor(ContextCompat.getColor(this, R.color.white));
                oneselfPay.setTextColor(ContextCompat.getColor(this, R.color.text_main_dark_gray));
                oneselfPay.setBackground(ContextCompat.getDrawable(this, R.drawable.backgrond_yuanjiao_gray_ring));
                break;
            case R.id.oneself_pay:
                oneselfPay.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_text_blue));
                oneselfPay.setTextColor(ContextCompat.getColor(this, R.color.white));
                enterprisePay.setTextColor(ContextCompat.getColor(this, R.color.text_main_dark_gray));
                enterprisePay.setBackground(ContextCompat.getDrawable(this, R.drawable.backgrond_yuanjiao_gray_ring));
                break;
            case R.id.price_detail:
                // Breakdown uses the per-passenger adult price, passenger count, current insurance
                // sum and adult tax.
                priceDialog = new PlaneInfoDialog(this, bkBean.getPriceInfo().getRy_adult_price(), selectedContacts.size(), insurancePrice, bkBean.getPriceInfo().getAdultTax());
                if (priceDialog != null) {
                    priceDialog.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs after the form checks pass; it requires consent, then decides whether a missing
     * insurance blocks the order.
     */
    private void checkInsuranceAndSubmit() {
        if (consentChecked) {//同意告知函
            boolean isSelected = false;
            // An insurance counts as chosen when any entry in selectedInsurances has isSelect set.
            for (int i = 0; i < selectedInsurances.size(); i++) {
                if (selectedInsurances.get(i).isSelect) {
                    isSelected = true;
                }
            }
            // The insurance prompt appears only after the insurance list has loaded; if the list
            // never loaded, the order is created with no insurance prompt.
            if (!isSelected && insuranceLoaded) {//判断已选保险
                // The user setting decides the outcome: when cancel_setting is true the user may
                // skip insurance and order anyway, otherwise the dialog insists on insurance and
                // no order is made.
                if (UserInfo.getUserInfo(this).intlflight_insurance_settings.cancel_setting) {
                    DialogUtils.showConfirmDialog(this, -1, "温馨提示", "您还没有添加行程保险,为了您的安全,建议购买", "放弃保险", "添加保险", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The first button, labelled to give up insurance, goes on to create
                            // the order without insurance.
                            dialog.dismiss();
                            createOrder();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    DialogUtils.showDialog(this, -1, "为了您的安全保障，请务必选择一款保险进行投保。");
                }
            } else {
                createOrder();
            }



        } else {
            ToastUtils.show(this, "请详细阅读订票须知及危险品乘坐须知");
        }
    }

    /**
     * Turns the electronic itinerary option on only when a contact with a non-blank email exists;
     * without a contact or email it sends the user to the contact picker instead.
     */
    private void toggleEInvoice() {
        if (!eInvoiceChecked) {
            if (contact == null) {
                DialogUtils.showConfirmDialog(this, -1, "提示", "请先选择联系人", "取消", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onContactPromptConfirm(dialog, which);
                    }
                });
            } else {
                if (StringUtils.isNotBlank(contact.email)) {
                    eInvoiceChecked = true;
                    emailImage.setImageResource(R.mipmap.check_insurance);
                } else {
                    DialogUtils.showDialog(this, -1, "接受电子行程单需要在常用联系人填写电子邮箱信息", "去完善", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ContactPicker.pickContact(FlightDoubleOrderActivity.this, 5, 13, contact, 200);
                        }
                    });
                }
            }
        } else {
            // Turning the option off needs no checks.
            eInvoiceChecked = false;
            emailImage.setImageResource(R.mipmap.check_insurance_un);
        }
    }

    /**
     * Confirm action of the "choose a contact first" prompt: closes it and opens the single
     * contact picker with request 200.
     */
    final void onContactPromptConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        ContactPicker.pickContact(this, 5, 13, contact, 200);
    }

    /**
     * Remembers which insurance is being edited, because the child insurance screen result for
     * request 500 only returns a child position.
     */
    public void openChildInsurance(PlaneInsurance bean, int position) {
        insuranceIndex = position;
        Intent intent = new Intent(this, ChildInsuranceActivity.class);
        intent.putExtra("PlaneInsurance", bean);
        startActivityForResult(intent, 500);
    }

    /**
     * 设置并显示保险
     */
    private void setInsurances(List<PlaneInsurance> insurances) {
        // Rebuilds the shown list from the given insurances; the list is cleared first, so entries
        // are never doubled by this call.
        selectedInsurances.clear();
        if (insurances != null && insurances.size() > 0) {
            selectedInsurances.addAll(insurances);
            // The first insurance and its first child product are chosen by default.
            selectedInsurances.get(0).isSelect = true;//默认勾选
            if (selectedInsurances.get(0).child_product != null && selectedInsurances.get(0).child_product.size() > 0) {
                selectedInsurances.get(0).child_product.get(0).isSelect = true;//默认第一个子产品
            }

            // A second insurance, when present, is also chosen by default with its first child
            // product; any others start unchosen.
            if (insurances.size() > 1) {
                selectedInsurances.get(1).isSelect = true;
                if (selectedInsurances.get(1).child_product != null && selectedInsurances.get(1).child_product.size() > 0) {
                    selectedInsurances.get(1).child_product.get(0).isSelect = true;//默认该险种下第一个保险
                }
            }

            insuranceText.setText("");
        } else {
            // With no insurances the insurance area stops taking taps.
            insuranceLayout.setEnabled(false);
            insuranceText.setText("暂无相关保险");
        }
        // Adapter shares selectedInsurances, so this redraws it with the new choices.
        insuranceAdapter.notifyDataSetChanged();
    }

    /**
     * Only RESULT_OK answers are handled; cancelled pickers leave the form unchanged. Request
     * codes: 100 passengers, 200 contact, 300 insurance list, 400 remarks, 500 child insurance
     * choice.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case 100:
                    if (resultData != null) {
                        // Each insurance's ps list holds copies of the insured passengers; it is
                        // emptied first so attachContactsToInsurances can rebuild it from the new
                        // selection without duplicates.
                        if (selectedInsurances != null && selectedInsurances.size() > 0) {
                            for (int i = 0; i < selectedInsurances.size(); i++) {
                                if (selectedInsurances.get(i).ps != null && selectedInsurances.get(i).ps.size() > 0) {
                                    selectedInsurances.get(i).ps.clear();
                                }
                            }
                        }
                        ArrayList<CommonContact> contacts = (ArrayList<CommonContact>) resultData.getExtras().get("CommonContact");
                        if (contacts != null && contacts.size() > 0) {
                            // The picker's list replaces the whole passenger selection.
                            selectedContacts.clear();
                            selectedContacts.addAll(contacts);
                            // The first passenger becomes the contact only when no contact was
                            // chosen yet.
                            if (contact == null) {
                                contact = contacts.get(0);
                                refreshContact();
                            }
                            for (int i = 0; i < selectedContacts.size(); i++) {
                                Certificate certificate = selectedContacts.get(i).getDefaultCertificate();

                                // When the birthday check with 18 returns true, the dialog says
                                // only adults can book, the whole selection is cleared and the
                                // loop stops; the dialog button reopens the passenger picker.
                                if (RuleTextUtil.isExpiredAfterYears(selectedContacts.get(i).birthday, 18)) {
                                    DialogUtils.showDialog(this, -1, "提示", "只支持成年人购票", "知道了", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            selectPassengers();
                                            dialog.dismiss();
                                        }
                                    });
                                    selectedContacts.clear();
                                    break;
                                } else if (certificate != null && (DateUtils.parseDateTimeMillis(certificate.expired_at + " 00:00:00") - DateUtils.parseDateTimeMillis(serviceResult.getBackTrip().getFlightSegments().get(serviceResult.getBackTrip().getFlightSegments().size() - 1).getArrDate() + " " + serviceResult.getBackTrip().getFlightSegments().get(serviceResult.getBackTrip().getFlightSegments().size() - 1).getArrTime() + ":00")) < 15552000000L) {
                                    DialogUtils.showDialog(this, "您的证件有效期至旅行结束日不足6个月,请更新证件后再预订机票", "修改有效期", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            selectPassengers();
                                            dialog.dismiss();
                                        }
                                    });
                                    selectedContacts.clear();
                                    break;
                                }

                                // Passengers that pass both checks get isSelect reset on the
                                // stored copy.
                                if (selectedContacts != null && selectedContacts.size() > 0) {
                                    selectedContacts.get(i).isSelect = false;
                                }
                            }
                        }
                        // Redraw runs even after the list was cleared by a failed check, so the
                        // list shows empty.
                        passengerAdapter.notifyDataSetChanged();
                        // With a loaded insurance list, passengers are attached to every insurance
                        // and the price is recomputed there; otherwise only the price is
                        // recomputed.
                        if (insuranceLoaded && selectedInsurances.size() > 0 && selectedInsurances != null) {
                            attachContactsToInsurances();
                        } else {
                            updateInsurancePrice();
                        }
                    }
                    break;
                case 200://常用联系人选择结果返回
                    // The contact picker returns a list, and only its first entry is used.
                    contact = ((ArrayList<CommonContact>) resultData.getExtras().get("CommonContact")).get(0);//只取一个
                    refreshContact();
                    break;
                case 300:
                    // Replaces the insurance list with the returned one and applies the default
                    // choices before pricing.
                    setInsurances((ArrayList<PlaneInsurance>) resultData.getExtras().get("planeInsurance"));
                    updateInsurancePrice();
                    break;
                case 400://备注结果
                    remarkUse = resultData.getStringExtra("remark_use");
                    projectCenter = (ProjectCenter) resultData.getExtras().get("remark_attri");
                    remarkMemo = resultData.getStringExtra("remark_memo");
                    // Shows the combined remark text built from category, project name (empty if
                    // none) and memo.
                    editText.setText(BaseBean.getRemark(remarkUse, projectCenter == null ? "" : projectCenter.name, remarkMemo));
                    break;
                case 500:
                    // A position of -1 means the user chose none of the child products, which
                    // deselects the whole insurance and all its children.
                    int selectPos = (int) resultData.getExtras().get("selectChildPos");
                    if (selectPos == -1) {
                        selectedInsurances.get(insuranceIndex).isSelect = false;
                        for (int i = 0; i < selectedInsurances.get(insuranceIndex).child_product.size(); i++) {
                            selectedInsurances.get(insuranceIndex).child_product.get(i).isSelect = false;
                        }
                    } else {
                        // Any other position selects the insurance and exactly that child product,
                        // clearing the others.
                        selectedInsurances.get(insuranceIndex).isSelect = true;
                        for (int i = 0; i < selectedInsurances.get(insuranceIndex).child_product.size(); i++) {
                            if (i == selectPos) {
                                selectedInsurances.get(insuranceIndex).child_product.get(i).isSelect = true;
                            } else {
                                selectedInsurances.get(insuranceIndex).child_product.get(i).isSelect = false;
                            }
                        }
                    }
                    insuranceAdapter.notifyDataSetChanged();
                    // Price follows the new choice at once.
                    updateInsurancePrice();
                    break;
            }
        }
    }

    /**
     * 用新的常用联系人数据刷新联系人信息
     */
    private void refreshContact() {
        // When surname or given name is missing, both are derived from the full name as upper-case
        // pinyin.
        if (TextUtils.isEmpty(contact.surname) || TextUtils.isEmpty(contact.given_name)) {
            if (!TextUtils.isEmpty(contact.name)) {
                // Names longer than three characters take the first two as surname; shorter ones
                // take one. A four-character name splits 2+2, a three-character name 1+2.
                if (contact.name.length() > 3) {
                    contact.surname = CityCodeHelper.toPinyin(contact.name.substring(0, 2)).toUpperCase();
                    contact.given_name = CityCodeHelper.toPinyin(contact.name.substring(2, contact.name.length())).toUpperCase();
                } else {
                    contact.surname = CityCodeHelper.toPinyin(contact.name.substring(0, 1)).toUpperCase();
                    contact.given_name = CityCodeHelper.toPinyin(contact.name.substring(1, contact.name.length())).toUpperCase();
                }
            } else {
                // Without any name the contact is dropped and its layout hidden, so submission
                // will ask for a contact again.
                ToastUtils.show(this, "请完善联系人信息");
                contact = null;
                contactLayout.setVisibility(View.GONE);
            }
        }
        if (contact != null) {
            contactText.setText(contact.surname + " " + contact.given_name + "  " + contact.mobile);
        }
        // The electronic itinerary option follows the contact: on when an email exists, off
        // otherwise, replacing any earlier choice.
        if (contact == null || StringUtils.isBlank(contact.email)) {
            eInvoiceChecked = false;
            emailImage.setImageResource(R.mipmap.check_insurance_un);
        } else {
            eInvoiceChecked = true;
            emailImage.setImageResource(R.mipmap.check_insurance);
        }
    }

    /**
     * 选择乘客
     */
    private void selectPassengers() {
        // Opens the multi-select picker with the current passengers preselected; the result
        // returns as request 100.
        ContactPicker.pickContacts(this, 5, 21, 9, selectedContacts, 100);
    }

    /**
     * 保险总价计算：
     * 遍历已选保险，将价格相加，然后×人数
     */
    public void updateInsurancePrice() {
        // Each chosen insurance adds its chosen child product prices, or its own price when it has
        // no children. Prices of products marked "当次" are multiplied by the leg count. The sum is
        // then multiplied by the passenger count.
        insurancePrice = 0;
        for (int i = 0; i < selectedInsurances.size(); i++) {
            if (selectedInsurances.get(i).isSelect) {
                if (selectedInsurances.get(i).child_product != null && selectedInsurances.get(i).child_product.size() > 0) {
                    for (int j = 0; j < selectedInsurances.get(i).child_product.size(); j++) {
                        if (selectedInsurances.get(i).child_product.get(j).isSelect && selectedInsurances.get(i).child_product.get(j).isSelect) {
                            // Example: 4 legs, a "当次" child at 30 gives 120; a plain insurance at
                            // 50 adds 50; with 2 passengers the result is 340.
                            if (segmentCount > 0 && "当次".equals(selectedInsurances.get(i).product_date_value)) {
                                insurancePrice += Double.valueOf(selectedInsurances.get(i).child_product.get(j).payment_amt) * segmentCount;
                            } else {
                                insurancePrice += Double.valueOf(selectedInsurances.get(i).child_product.get(j).payment_amt);
                            }
                        }
                    }
                } else {
                    if (segmentCount > 0 && "当次".equals(selectedInsurances.get(i).product_date_value)) {
                        insurancePrice += Double.valueOf(selectedInsurances.get(i).payment_amt) * segmentCount;
                    } else {
                        insurancePrice += Double.valueOf(selectedInsurances.get(i).payment_amt);
                    }
                }
            }
        }
        // With no passengers the insurance sum is 0 whatever is chosen.
        insurancePrice = insurancePrice * selectedContacts.size();
        // Status text is cleared only when insurances are loaded and there are passengers;
        // otherwise it prompts to choose insurance.
        if (insuranceLoaded && selectedInsurances.size() > 0 && selectedContacts.size() > 0) {
            insuranceText.setText("");
            insuranceListView.setVisibility(View.VISIBLE);
        } else {
            insuranceListView.setVisibility(View.VISIBLE);
            insuranceText.setText("请选择保险");
        }
        // Total always follows the new insurance sum.
        updateTotalPrice();
    }

    /**
     * Set once the insurance request succeeds; until then passengers are not attached to
     * insurances and the missing-insurance prompt is skipped.
     */
    private boolean insuranceLoaded;

    /**
     * Adds a copy of every selected passenger to every insurance's ps list, so ps must be emptied
     * beforehand, as request 100 does, to avoid duplicates.
     */
    private void attachContactsToInsurances() {
        for (int i = 0; i < selectedInsurances.size(); i++) {
            for (int k = 0; k < selectedContacts.size(); k++) {
                selectedInsurances.get(i).ps.add(selectedContacts.get(k).copyCommonContact());
            }
        }
        updateInsurancePrice();
    }

    /**
     * 订单创建
     */
    private void createOrder() {
        // Posts the JSON from onResetClicked to the order creation endpoint under the confirm tag,
        // with a progress dialog while it runs.
        PostRequest<ResultResponse<FlightOrderBean>> postRequest = RequestFactory.<ResultResponse<FlightOrderBean>>post(ApiUrls.internationalCreateOrderUrl).tag(confirmOrderTag);
        ((PostRequest<ResultResponse<FlightOrderBean>>) postRequest.upJson(onResetClicked())).execute(new DialogCallback<ResultResponse<FlightOrderBean>>(this, "正在提交订单") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<FlightOrderBean>> response) {
                // When the response carries no order data nothing happens and the form stays open.
                FlightOrderBean orderBean = response.body().data;
                if (orderBean != null) {
                    // On success it opens the order info screen with the new order, trip data and
                    // cabin level, then closes this screen.
                    Intent intent = new Intent(FlightDoubleOrderActivity.this, FlightDoubleInfoActivity.class);
                    intent.putExtra("OrderData", orderBean);
                    intent.putExtra("ServiceResult", serviceResult);
                    intent.putExtra("cabinType", serviceResult.getCabinLevel());
                    startActivity(intent);
                    finish();
                    if (activityManager == null) {
                        activityManager = ActivityStack.getInstance();
                    }
                    // Also closes the approval detail and earlier flight screens still on the
                    // activity stack, so back navigation skips the finished booking steps.
                    activityManager.finishActivity(ApprovalDetailActivity.class);
                    activityManager.finishActivity(FlightDoubleDetailActivity.class);
                    activityManager.finishActivity(FlightDoubleServiceActivity.class);
                    activityManager.finishActivity(FlightServiceActivity.class);
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<FlightOrderBean>> response) {
                // The request exception message is shown in a confirm dialog.
                String msg = response.getException().getMessage();
                DialogUtils.showConfirmDialog(FlightDoubleOrderActivity.this, -1, msg, "取消", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming the error closes this order screen together with the earlier
                        // round-trip screens; cancelling only dismisses the dialog.
                        dialog.dismiss();
                        if (activityManager == null) {
                            activityManager = ActivityStack.getInstance();
                        }
                        activityManager.finishActivity(FlightDoubleDetailActivity.class);
                        activityManager.finishActivity(FlightDoubleOrderActivity.class);
                        activityManager.finishActivity(FlightDoubleServiceActivity.class);
                    }
                });
            }
        });
    }

    /**
     * Takes the index of a passenger in selectedContacts; once insurances are loaded it first
     * removes that passenger's copies from each insurance's ps by matching id, then removes the
     * passenger and reprices.
     */
    public void setInsurancesRemoved(int position) {
        if (insuranceLoaded) {
            for (int i = 0; i < selectedInsurances.size(); i++) {
                for (int j = 0; j < selectedInsurances.get(i).ps.size(); j++) {
                    if (selectedContacts.get(position).id == selectedInsurances.get(i).ps.get(j).id) {
                        selectedInsurances.get(i).ps.remove(j);
                    }
                }
            }

        }
        // Removal happens after the id lookup above, which needs the passenger still in the list.
        selectedContacts.remove(position);
        passengerAdapter.notifyDataSetChanged();
        updateInsurancePrice();
    }

    /**
     * 更新总价
     */
    private void updateTotalPrice() {
        // Total is (per-passenger adult price + twice otherFee) times passengers plus insurance:
        // 3000 fare, 0 fee, 2 passengers and 340 insurance give 6340.
        totalPrice = (bkBean.getPriceInfo().getRy_adult_price() + otherFee * 2) * selectedContacts.size() + insurancePrice;
        // Display drops the fraction by casting to int.
        totalPriceText.setText("￥" + (int) totalPrice);
    }

    /**
     * Requests the insurances offered for this itinerary; called once at the end of onCreate.
     */
    public void onSureClicked() {
        String goCarrier = "";
        for (int i = 0; i < serviceResult.getGoTrip().getFlightSegments().size(); i++) {
            // Joins carrier codes with commas, for example "CA,LH," for two legs; the trailing
            // comma is removed below.
            goCarrier += serviceResult.getGoTrip().getFlightSegments().get(i).getCarrierCode() + ",";
        }
        String backCarrier = "";
        for (int i = 0; i < serviceResult.getBackTrip().getFlightSegments().size(); i++) {
            backCarrier += serviceResult.getBackTrip().getFlightSegments().get(i).getCarrierCode() + ",";
        }
        ((GetRequest<ResultResponse<List<PlaneInsurance>>>) ((GetRequest<ResultResponse<List<PlaneInsurance>>>) ((GetRequest<ResultResponse<List<PlaneInsurance>>>) ((GetRequest<ResultResponse<List<PlaneInsurance>>>) RequestFactory.<ResultResponse<List<PlaneInsurance>>>get(ApiUrls.internationalInsuranceUrl).params("dept_com", goCarrier.substring(0, goCarrier.length() - 1))).params("back_com", backCarrier.substring(0, backCarrier.length() - 1))).params("dept_time", serviceResult.getGoTrip().getFlightSegments().get(0).getDepDate() + " " + serviceResult.getGoTrip().getFlightSegments().get(0).getDepTime())).params("category", 2)).tag(insuranceRequestTag)
                .execute(new DialogCallback<ResultResponse<List<PlaneInsurance>>>(this) {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<PlaneInsurance>>> response) {
                        // Marks the list as loaded before filling it, since the pricing and prompt
                        // logic depend on this flag.
                        insuranceLoaded = true;
                        if (insurances == null) {
                            insurances = new ArrayList<>();
                        }
                        if (response != null) {
                            // New entries are appended to any earlier list and then copied into
                            // selectedInsurances with the default choices.
                            insurances.addAll(response.body().data);
                        }
                        setInsurances(insurances);
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<List<PlaneInsurance>>> response) {
                        // On failure only a toast is shown; insuranceLoaded stays false.
                        ToastUtils.show(FlightDoubleOrderActivity.this, response.getException().getMessage());
                    }
                });
    }


    /**
     * Removes every dash from a date string, so "1990-01-05" becomes "19900105"; null or empty
     * input gives an empty string.
     */
    public String formatDate(String data) {
        if (TextUtils.isEmpty(data)) {
            return "";
        } else if (data.contains("-")) {
            return data.replace("-", "");
        } else {
            return data;
        }
    }

    /**
     * Opens the insurance description page for the given product id in the in-app web screen, with
     * a title and zoom at 130.
     */
    public void openInsuranceDetail(PlaneInsurance data) {
        Intent intent = new Intent(activityContext, MyWebActivityKT.class);
        intent.putExtra("hasTitle", true);
        intent.putExtra("canZoom", true);
        intent.putExtra("zoom", 130);
        intent.putExtra("title", "保险详情");
        intent.putExtra("url", ApiUrls.baseUrl + "front/insurances/yis/" + data.id);
        startActivity(intent);
    }

    /**
     * Builds the order body: order_info with booking, price and passenger data, an insurance array
     * of chosen products, remark fields, and flight_info from the verified price plus rules.
     */
    public JSONObject onResetClicked() {
        JSONObject orderMain = new JSONObject();
        JSONObject orderInfo = new JSONObject();
        JSONArray insuranceInfo = new JSONArray();
        JSONArray passengerArray = new JSONArray();
        JSONObject contactObject = new JSONObject();
        try {
            for (int i = 0; i < selectedContacts.size(); i++) {
                JSONObject passenger = new JSONObject();
                // Names are sent in upper case; given name as first_name, surname as last_name.
                passenger.put("first_name", selectedContacts.get(i).given_name.toUpperCase());
                passenger.put("last_name", selectedContacts.get(i).surname.toUpperCase());
                // Only sex "male" maps to "Male"; every other value, including null, is sent as
                // "Female".
                passenger.put("gender", "male".equals(selectedContacts.get(i).sex) ? "Male" : "Female");
                // Every passenger is sent as an adult, matching the adults-only check at
                // selection.
                passenger.put("type", "ADULT");
                Certificate certificate = selectedContacts.get(i).getDefaultCertificate();
                if (certificate != null) {
                    passenger.put("card_type", certificate.international_flight_id_type);
                    passenger.put("card_expired", formatDate(certificate.expired_at));//证件有效期
                }
                // Without a default certificate the first listed certificate's number is used, and
                // no card type or expiry is sent.
                passenger.put("card_num", certificate != null ? certificate.no : selectedContacts.get(i).certificates.get(0).no);//证件号
                passenger.put("birthday", formatDate(selectedContacts.get(i).birthday));//生日
                passenger.put("mobile_num", selectedContacts.get(i).mobile);
                passenger.put("nationality", selectedContacts.get(i).country_two_code);
                passenger.put("card_issue_place", selectedContacts.get(i).country_two_code);
                passenger.put("mobile_country", selectedContacts.get(i).calling_code);
                passengerArray.put(passenger);
            }
            contactObject.put("first_name", contact.given_name.toUpperCase());
            contactObject.put("last_name", contact.surname.toUpperCase());
            contactObject.put("mobile_num", contact.mobile);
            // Email is sent only when the electronic itinerary option is on.
            if (eInvoiceChecked) {//是否电子行程单
                contactObject.put("email", contact.email);
            }
            orderInfo.put("booking_tag_key", bkBean.getBookingTagKey());
            orderInfo.put("pruduct_tag", priceInfo.getProductTag());
            // Fare and tax totals are per-passenger values times passenger count; insurance is not
            // included here.
            orderInfo.put("price", Double.valueOf(bkBean.getPriceInfo().getAdultPrice()) * selectedContacts.size());
            orderInfo.put("total_tax", Double.valueOf(bkBean.getPriceInfo().getAdultTax()) * selectedContacts.size());
            orderInfo.put("dep_city", fromCity.short_name);
            orderInfo.put("arr_city", togoCity.short_name);
            orderInfo.put("cabin_level", cabinType);
            // The memo is taken from the remark view's displayed text, which is the combined
            // remark string.
            orderInfo.put("memo", editText.getText().toString());
            orderInfo.put("passengers", passengerArray);
            orderInfo.put("contact", contactObject);

            // Each chosen insurance becomes one entry with its product code and the code and price
            // of its chosen child product; if several children were marked, the last one
            // overwrites the earlier ones.
            for (int i = 0; i < selectedInsurances.size(); i++) {
                if (selectedInsurances.get(i).isSelect) {
                    JSONObject insuranceObject = new JSONObject();
                    insuranceObject.put("product_code", selectedInsurances.get(i).product_code);//险种
                    if (selectedInsurances.get(i).child_product != null && selectedInsurances.get(i).child_product.size() > 0) {
                        for (int j = 0; j < selectedInsurances.get(i).child_product.size(); j++) {
                            if (selectedInsurances.get(i).child_product.get(j).isSelect) {
                                insuranceObject.put("child_product_code", selectedInsurances.get(i).child_product.get(j).product_code);//具体产品
                                insuranceObject.put("price", selectedInsurances.get(i).child_product.get(j).payment_amt);//价格
                            }
                        }
                    } else {
                        insuranceObject.put("price", selectedInsurances.get(i).payment_amt);//价格
                    }
                    insuranceInfo.put(insuranceObject);
                }
            }
            orderMain.put("order_info", orderInfo);
            orderMain.put("insurance", insuranceInfo);
            orderMain.put("memo_category", remarkUse);
            orderMain.put("project_id", projectCenter == null ? "" : projectCenter.id + "");
            orderMain.put("memo", remarkMemo);
            // Flight data is the verified price bean serialized to JSON; when rules exist they are
            // added under "rules" and the isShare key is dropped.
            String jsonStr = JsonUtils.toJson(serviceVerify);
            JSONObject temp = new JSONObject(jsonStr);
            JSONObject temp2 = new JSONObject();
            if (bkBean != null && bkBean.getTgqRule() != null) {
                temp2.put("rebook", bkBean.getTgqRule().getChange());
                temp2.put("refund", bkBean.getTgqRule().getRefund());
                temp2.put("baggage", bkBean.getTgqRule().getBaggage());
                temp2.put("other", bkBean.getTgqRule().getOther());
                temp.put("rules", temp2);
                temp.remove("isShare");
            }
            orderMain.put("flight_info", temp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orderMain;
    }

}
