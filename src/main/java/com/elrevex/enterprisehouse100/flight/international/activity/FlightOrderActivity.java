/*
 * Runs the booking form for a one-way international flight. It reads the chosen flight, fare and
 * booking data from the launching intent, fetches insurance products for the go trip's carriers,
 * and lets the user pick passengers, a contact person, insurance, remarks and consent options.
 * Picker screens report back through onActivityResult by request code: 100 for passengers, 200 for
 * the contact, 300 for the insurance list, 400 for the remark and 500 for a child insurance.
 * Passenger and insurance changes flow into calculateFee, which sums insurance and calls
 * updateTotalPrice. The shared lists contacts and insuranceList back the adapters, so they are
 * changed in place and then followed by notifyDataSetChanged. Confirming runs the checks in
 * onClick and checkInsuranceAndSubmit, and then submitOrder posts the JSON built by
 * buildOrderJson.
 */
package com.elrevex.enterprisehouse100.flight.international.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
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
import com.elrevex.enterprisehouse100.flight.inland.activity.RuleTextUtil;
import com.elrevex.enterprisehouse100.flight.inland.adapter.OrderInsuranceAdapter;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInsurance;
import com.elrevex.enterprisehouse100.flight.international.adapter.CommonContactAdapter;
import com.elrevex.enterprisehouse100.flight.international.adapter.TicketDetailAdapter;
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
 * The activity is the click listener for every view registered in findViews, and onClick
 * dispatches on the view id.
 */
public class FlightOrderActivity extends BaseActivity {


    /**
     * Collects the server's insurance products across successful loads. setInsurances copies its
     * references into insuranceList, which the adapter, the fee sum and the order JSON read.
     */
    private List<PlaneInsurance> insurances;
    private ArrayList<PlaneInsurance> insuranceList = new ArrayList<>();
    /**
     * The selected passengers, shared by reference with the passenger adapter. The whole list is
     * cleared when a picked passenger fails the age check or the document-validity check.
     */
    private ArrayList<CommonContact> contacts = new ArrayList<>();
    private MyRecycleView insuranceListView;
    private CardView insuranceLayout;
    private RelativeLayout orderEmailLayout;
    private TextView enterprisePay;
    private TextView oneselfPay;
    private TextView detailDate;
    private TextView detailTime;
    private TextView detailCity;
    private TextView contactText;
    private TextView bewareText;
    private ImageView emailImage;
    private RelativeLayout selectContact;
    private RelativeLayout detailLayout;
    private TextView ruleText;
    private TextView confirmOrder;
    private TextView editText;
    private TextView totalPriceText;
    private TextView selectPassenger;
    private TextView tofFee;
    private TextView ticketFee;
    /**
     * Overwritten by updateTotalPrice, so the value set in initViews lasts only until calculateFee
     * runs.
     */
    private double totalPrice;
    /**
     * Added to the per-passenger ticket price in updateTotalPrice before multiplying by the
     * passenger count.
     */
    private double extraFee;
    private FlightServiceResultBean serviceResult;
    private FlightServiceVerifyBean verifyBean;
    private BKBean bkBean;
    private CalendarDate startDate, endDate;
    private PriceInfoBean priceInfo;
    private boolean isSingle;
    private City fromCity, togoCity;
    /**
     * Becomes true when the insurance request succeeds. Until then the no-insurance prompt at
     * submit is skipped, picked passengers are not attached to products, and removePassenger
     * leaves the ps lists alone.
     */
    private boolean insuranceLoaded;

    /**
     * Request tags built from the runtime class name, so the create-order and insurance requests
     * can be identified separately.
     */
    public final String confirmOrderTag = getClass().getSimpleName() + "_intl_flight_comfirm_order";
    public final String insuranceRequestTag = getClass().getSimpleName() + "_intl_insurance_request";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageLoader.init(this);

        setContentView(R.layout.activity_flight_order);
        // The extras are read with getExtras().get(...) and cast, so each key must have been put
        // with the matching type by the launcher.
        fromCity = (City) getIntent().getExtras().get("fromCity");
        togoCity = (City) getIntent().getExtras().get("togoCity");
        isSingle = getIntent().getBooleanExtra("isSingle", true);
        // An approve_id of -1, the default when it is absent, means no approval constraint is
        // applied to passengers at submit.
        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");
        approvalDetail = (FlightOrderBean) getIntent().getExtras().get("approvalDetail");
        serviceResult = (FlightServiceResultBean) getIntent().getExtras().get("ServiceResult");
        verifyBean = (FlightServiceVerifyBean) getIntent().getExtras().get("Verify");
        cabinType = (String) getIntent().getExtras().get("cabinType");
        priceInfo = (PriceInfoBean) getIntent().getExtras().get("priceInfoBean");
        startDate = (CalendarDate) getIntent().getExtras().get("startDate");
        endDate = (CalendarDate) getIntent().getExtras().get("endDate");
        bkBean = (BKBean) getIntent().getExtras().get("BKBean");
        // Order matters: initViews writes to the views bound here and creates
        // orderInsuranceAdapter, which the loadInsurances callback notifies through setInsurances.
        findViews();
        initViews();
        loadInsurances();
    }

    private String cabinType;

    private ImageView backButton;
    private MyListView ticketDetailList;
    private TextView refundExplain, luggageExplain;
    private MyListView passengerList;
    /**
     * Binds every view and registers this activity as click handler on the interactive ones; must
     * run before initViews, which writes to these views.
     */
    private void findViews() {
        backButton = findViewById(R.id.flight_order_back);
        ticketDetailList = findViewById(R.id.ticket_ditail_list);
        ticketFee = findViewById(R.id.ticket_fee);
        tofFee = findViewById(R.id.tof_fee);
        refundExplain = findViewById(R.id.refund_explain);
        luggageExplain = findViewById(R.id.luggage_explain);
        selectPassenger = findViewById(R.id.select_passenger);
        passengerList = findViewById(R.id.passenger_list);
        selectContact = findViewById(R.id.select_contact);
        editText = findViewById(R.id.edit_text);
        totalPriceText = findViewById(R.id.total_price);
        confirmOrder = findViewById(R.id.comfirm_order);
        insuranceListView = findViewById(R.id.insurance_list_view);
        insuranceLayout = findViewById(R.id.insurance_layout);
        orderEmailLayout = findViewById(R.id.order_email);
        emailImage = findViewById(R.id.email_image);
        enterprisePay = findViewById(R.id.enterprise_pay);
        oneselfPay = findViewById(R.id.oneself_pay);
        detailDate = findViewById(R.id.detail_date);
        detailTime = findViewById(R.id.detail_time);
        detailCity = findViewById(R.id.detail_city);
        contactText = findViewById(R.id.contact_text);
        ruleText = findViewById(R.id.rule);
        detailLayout = findViewById(R.id.detail_layout);
        priceDetailIcon = findViewById(R.id.price_detail);
        ruleText.setOnClickListener(this);
        priceDetailIcon.setOnClickListener(this);
        detailLayout.setOnClickListener(this);
        bewareText = findViewById(R.id.beware);
        consentImage = findViewById(R.id.consent_image);
        consentNotice = findViewById(R.id.consent_notice);
        consentText = findViewById(R.id.consent_text);
        consentNoticeLong = findViewById(R.id.consent_notice_long);
        enterprisePay.setOnClickListener(this);
        oneselfPay.setOnClickListener(this);
        editText.setOnClickListener(this);
        orderEmailLayout.setOnClickListener(this);
        consentImage.setOnClickListener(this);
        consentNotice.setOnClickListener(this);
        consentText.setOnClickListener(this);
        consentNoticeLong.setOnClickListener(this);
        backButton.setOnClickListener(this);
        refundExplain.setOnClickListener(this);
        luggageExplain.setOnClickListener(this);
        selectPassenger.setOnClickListener(this);
        selectContact.setOnClickListener(this);
        confirmOrder.setOnClickListener(this);
    }

    private void initViews() {
        String month_day = startDate.month_day + "  ";
        detailDate.setText(month_day + DateUtils.getWeekdayName(startDate) + " " + verifyBean.goTrip.getFlightSegments().get(0).getDepTime());
        // The trip duration is in minutes and is converted to milliseconds before formatting:
        // "125" gives 125 × 60 × 1000 = 7,500,000 ms.
        detailTime.setText(DateUtils.formatMillisDuration(Long.parseLong(verifyBean.goTrip.getDuration()) * 60 * 1000));
        // A short name containing a slash is shown only up to the first slash, so "AAA/BBB" is
        // displayed as "AAA".
        detailCity.setText((fromCity.short_name.contains("/") ? fromCity.short_name.split("/")[0] : fromCity.short_name) + "-" + (togoCity.short_name.contains("/") ? togoCity.short_name.split("/")[0] : togoCity.short_name));
        commonContactAdapter = new CommonContactAdapter(this, contacts, true);
        passengerList.setAdapter(commonContactAdapter);
        ticketDetailAdapter = new TicketDetailAdapter(this, serviceResult);
        ticketDetailList.setAdapter(ticketDetailAdapter);

        insuranceListView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the go trip's segment count, the same multiplier calculateFee applies
        // to per-trip products.
        orderInsuranceAdapter = new OrderInsuranceAdapter(this, insuranceList, serviceResult.getGoTrip().getFlightSegments().size());
        insuranceListView.setAdapter(orderInsuranceAdapter);
        ticketFee.setText("¥" + bkBean.getPriceInfo().getRy_adult_price());
        tofFee.setText("¥" + bkBean.getPriceInfo().getAdultTax());
        // The calculateFee call right after this gives a starting total of 0, because with no
        // passengers (price + extraFee) × 0 + 0 = 0.
        totalPrice = Double.valueOf(bkBean.getPriceInfo().getRy_adult_price());
        calculateFee();
    }

    private CommonContactAdapter commonContactAdapter;
    //联系人
    private CommonContact selectedPerson;
    private TicketDetailAdapter ticketDetailAdapter;
    private OrderInsuranceAdapter orderInsuranceAdapter;
    private String placeholderText = "";
    /**
     * Created on the first rule click from the booking's rule object and reused afterwards. If
     * there is no rule object it stays null and the fallback text is shown on each click.
     */
    private RuleDialog ruleDialog;
    /**
     * Filled from the remark screen's result (request 400) and passed back into that screen on the
     * next edit, together with projectCenter.
     */
    private String remarkUse = "";
    private String remarkMemo = "";

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.flight_order_back:
                // Leaving with any passenger or a contact chosen asks for confirmation, and only
                // the second button finishes the screen.
                if ((contacts != null && contacts.size() > 0) || selectedPerson != null) {
                    DialogUtils.showConfirmDialog(this, "您的订单尚未填写完成,是否离开当前页面",
                            "取消", "离开", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    FlightOrderActivity.this.finish();
                                }
                            });
                    return;
                } else {
                    finish();
                }
                break;
            case R.id.luggage_explain:
                if (ruleDialog == null) {
                    if (bkBean.getTgqRule() != null) {
                        ruleDialog = new RuleDialog(this, bkBean.getTgqRule());
                        ruleDialog.show();
                    } else {
                        DialogUtils.showDialog(this, -1, "行李重量、尺寸、件数参考航空公司规提前三个工作日提出申请。可能无法退票，只能退回税费中的一部分，而且还会被航司和供应商收取手续费、服务费和误机费（如有）");
                    }
                } else {
                    ruleDialog.show();
                }

                break;
            case R.id.detail_layout:
                Intent intent = new Intent(this, FlightAirDetailActivity.class);
                intent.putExtra("ServiceResult", serviceResult);
                intent.putExtra("Verify", verifyBean);
                intent.putExtra("fromCity", fromCity);
                intent.putExtra("togoCity", togoCity);
                // The detail screen always receives isSingle as true, together with the same
                // flight, verify and city objects.
                intent.putExtra("isSingle", true);
                startActivity(intent);
                break;
            // The two payment buttons only swap their highlight styles against each other; no
            // field records the choice.
            case R.id.enterprise_pay:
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
            case R.id.select_contact:
                // The current contact is handed to the picker, and the result is handled as
                // request 200.
                ContactPicker.pickContact(this, 5, 13, selectedPerson, 200);
                break;
            case R.id.comfirm_order:
                // Checks run in order: passengers, contact, e-itinerary box, approval match, then
                // consent and insurance in checkInsuranceAndSubmit. The first failure shows its
                // message and stops.
                if (contacts != null && contacts.size() != 0) {
                    if (selectedPerson != null) {
                        if (emailChecked) {
                            // For an approval booking, every passenger's upper-cased "given_name
                            // surname" must appear among the approval's "first_name lasts_name"
                            // strings. Example: approval entry "AB CD" matches given_name "ab" and
                            // surname "cd". The approval strings are not upper-cased, so only
                            // upper-case entries can match.
                            if (approveId != -1) {
                                boolean approveTrip = true;
                                ArrayList<String> approveList = new ArrayList<>();
                                if (approvalDetail != null && approvalDetail.service_order != null && approvalDetail.service_order.international_flight_passengers != null) {
                                    for (int i = 0; i < approvalDetail.service_order.international_flight_passengers.size(); i++) {
                                        approveList.add(approvalDetail.service_order.international_flight_passengers.get(i).first_name +
                                                " " + approvalDetail.service_order.international_flight_passengers.get(i).lasts_name);
                                    }
                                }
                                for (int i = 0; i < contacts.size(); i++) {
                                    if (!approveList.contains(contacts.get(i).given_name.toUpperCase() + " " + contacts.get(i).surname.toUpperCase())) {
                                        approveTrip = false;
                                    }
                                }
                                if (approveTrip) {
                                    checkInsuranceAndSubmit();
                                } else {
                                    ToastUtils.show(this, "所选乘机人和审批内容不符", 1);
                                }
                            } else {
                                checkInsuranceAndSubmit();
                            }
                        } else {
                            ToastUtils.show(this, "请勾选电子行程单选项");
                        }

                    } else {
                        DialogUtils.showDialog(this, "请选择联系人");
                    }
                } else {
                    DialogUtils.showDialog(this, "请选择乘机人");
                }
                break;
            case R.id.edit_text:
                Intent intent1 = new Intent(this, RemarkActivity.class);
                intent1.putExtra("title", "国际机票备注");
                intent1.putExtra("type", 5);
                intent1.putExtra("remark_use", remarkUse);
                intent1.putExtra("remark_attri", projectCenter);
                intent1.putExtra("remark_memo", remarkMemo);
                startActivityForResult(intent1, 400);
                break;
            case R.id.order_email:
                toggleEmailCheck();
                break;
            case R.id.consent_image:
            case R.id.consent_text:
                // Flips the consent flag and swaps the checkbox icon to match; consent starts
                // checked.
                if (consentChecked) {
                    consentChecked = false;
                } else {
                    consentChecked = true;
                }
                if (consentChecked) {
                    consentImage.setImageResource(R.mipmap.check_selected);
                } else {
                    consentImage.setImageResource(R.mipmap.check_unselected);
                }
                break;
            case R.id.consent_notice:
                Intent intent2 = new Intent(this, MyWebActivityKT.class);
                // Both notice links open the in-app web screen with a white background.
                intent2.putExtra("url", ApiUrls.baseUrl + "front/pages/order_notice");
                intent2.putExtra("bgColor", R.color.white);
                startActivity(intent2);
                break;
            case R.id.consent_notice_long:
                Intent intent3 = new Intent(this, MyWebActivityKT.class);
                intent3.putExtra("url", "http://h5-notices.example/battery_notice.html ");
                intent3.putExtra("bgColor", R.color.white);
                startActivity(intent3);
                break;
            case R.id.price_detail:
                // A new dialog is built on each click so it shows the current passenger count and
                // insuranceTotal.
                planeInfoDialog = new PlaneInfoDialog(this, bkBean.getPriceInfo().getRy_adult_price(), contacts.size(), insuranceTotal, bkBean.getPriceInfo().getAdultTax());
                if (planeInfoDialog != null) {
                    planeInfoDialog.show();
                }
                break;
            case R.id.refund_explain:
            case R.id.rule:
                if (ruleDialog == null) {
                    if (bkBean.getTgqRule() != null) {
                        ruleDialog = new RuleDialog(this, bkBean.getTgqRule());
                        ruleDialog.show();
                    } else {
                        DialogUtils.showDialog(this, -1, "请至少提前三个工作日提出申请。可能无法退票，只能退回税费中的一部分，而且还会被航司和供应商收取手续费、服务费和误机费（如有）。\\\r\\\n" +
                                "行李重量、尺寸、件数参考航空公司规提前三个工作日提出申请。可能无法退票，只能退回税费中的一部分，而且还会被航司和供应商收取手续费、服务费和误机费（如有）。");
                    }
                } else {
                    ruleDialog.show();
                }
                break;
            case R.id.select_passenger:
                openPassengerPicker();
                break;
            default:
                break;
        }
    }

    /**
     * Consent is required first. When insurance has loaded and no product is selected, the user's
     * intlflight_insurance_settings.cancel_setting decides: true offers "submit anyway" on the
     * first button, false blocks with a must-insure message. If insurance never loaded, or any
     * product is selected, the order is submitted directly.
     */
    private void checkInsuranceAndSubmit() {
        if (consentChecked) {
            boolean hasSelect = false;
            for (int i = 0; i < insuranceList.size(); i++) {
                if (insuranceList.get(i).isSelect) {
                    hasSelect = true;
                }
            }
            // An empty product list after a successful load leaves hasSelect false, so the prompt
            // still appears.
            if (!hasSelect && insuranceLoaded) {
                if (UserInfo.getUserInfo(this).intlflight_insurance_settings.cancel_setting) {
                    DialogUtils.showConfirmDialog(this, -1, "温馨提示", "您还没有添加行程保险,为了您的安全,建议购买", "放弃保险", "添加保险", new DialogInterface.OnClickListener() {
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
                } else {
                    DialogUtils.showDialog(this, -1, "为了您的安全保障，请务必选择一款保险进行投保。");
                }
            } else {
                submitOrder();
            }
        } else {
            ToastUtils.show(this, "请详细阅读订票须知及危险品乘坐须知");
        }
    }

    /**
     * Checking the e-itinerary box needs a contact with a non-empty email. Without a contact it
     * offers the contact picker; without an email it offers the contact editor. Both report back
     * as request 200, where refreshContactView sets the box again. Unchecking has no precondition.
     */
    private void toggleEmailCheck() {
        if (!emailChecked) {
            if (selectedPerson == null) {
                DialogUtils.showConfirmDialog(this, -1, "提示", "请先选择联系人", "取消", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ContactPicker.pickContact(FlightOrderActivity.this, 5, 13, selectedPerson, 200);
                    }
                });
                return;
            } else if (StringUtils.isNotEmpty(selectedPerson.email)) {
                emailChecked = true;
                emailImage.setImageResource(R.mipmap.check_insurance);
            } else {
                DialogUtils.showDialog(this, -1, "接受电子行程单需要在常用联系人填写电子邮箱信息", "去完善", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ContactPicker.editContact(FlightOrderActivity.this, 5, 13, selectedPerson, 200);
                    }
                });
            }
        } else {
            emailChecked = false;
            emailImage.setImageResource(R.mipmap.check_insurance_un);
        }
    }

    /**
     * Replaces insuranceList with list and preselects the first product, the second when present,
     * and the first child product of each. Example: three products leave the first two selected
     * and the third not. The flags are set on the same objects the caller passed in. Only the
     * adapter is refreshed here; the totals change on the next calculateFee.
     */
    private void setInsurances(List<PlaneInsurance> list) {
        insuranceList.clear();
        if (list != null && list.size() > 0) {
            insuranceList.addAll(list);
            insuranceList.get(0).isSelect = true;
            if (insuranceList.get(0).child_product != null && insuranceList.get(0).child_product.size() > 0) {
                insuranceList.get(0).child_product.get(0).isSelect = true;
            }
            if (list.size() > 1) {
                insuranceList.get(1).isSelect = true;
                if (insuranceList.get(1).child_product != null && insuranceList.get(1).child_product.size() > 0) {
                    insuranceList.get(1).child_product.get(0).isSelect = true;
                }
            }
        }
        orderInsuranceAdapter.notifyDataSetChanged();
    }

    /**
     * Fetched from ActivityStack.getInstance() on first use in the submit callbacks, then used to
     * close earlier screens.
     */
    private ActivityStack activityStack;
    private boolean emailChecked;
    private boolean consentChecked = true;
    /**
     * Holds -1 when the launch had no approve_id.
     */
    private int approveId;
    private String approveItemId;
    private FlightOrderBean approvalDetail;
    private PlaneInfoDialog planeInfoDialog;
    private ImageView consentImage;
    private TextView consentNotice;
    private TextView consentText;
    private TextView consentNoticeLong;
    private ProjectCenter projectCenter;
    private ImageView priceDetailIcon;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results act, so a cancelled picker leaves state unchanged. Cases 200 to
        // 500 read data without a null check.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:  //选择乘机人回调
                    ArrayList<CommonContact> commonContacts;

                    if (data != null) {
                        // Every product's passenger list ps is emptied first, so
                        // attachContactsToInsurances below rebuilds it from the new selection
                        // without duplicates.
                        if (insuranceList != null && insuranceList.size() > 0) {
                            for (int i = 0; i < insuranceList.size(); i++) {
                                if (insuranceList.get(i).ps != null && insuranceList.get(i).ps.size() > 0) {
                                    insuranceList.get(i).ps.clear();
                                }
                            }
                        }

                        commonContacts = (ArrayList<CommonContact>) data.getExtras().get("CommonContact");
                        if (commonContacts != null && commonContacts.size() > 0) {
                            // The picker result replaces the whole selection. An empty or missing
                            // list keeps the earlier passengers, although their ps entries were
                            // already removed above.
                            contacts.clear();
                            contacts.addAll(commonContacts);
                            // The first picked passenger becomes the contact person only when none
                            // is set yet.
                            if (selectedPerson == null) {
                                selectedPerson = commonContacts.get(0);
                                refreshContactView();
                            }
                            for (int i = 0; i < contacts.size(); i++) {
                                Certificate certificate = contacts.get(i).getDefaultCertificate();
                                // When RuleTextUtil.isExpiredAfterYears returns true for the
                                // birthday and 18, the adult-only dialog is shown, the whole
                                // selection is dropped and the loop stops. Dismissing the dialog
                                // reopens the passenger picker.
                                if (RuleTextUtil.isExpiredAfterYears(contacts.get(i).birthday, 18)) {
                                    DialogUtils.showDialog(this, -1, "提示", "只支持成年人购票", "知道了", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            openPassengerPicker();
                                            dialog.dismiss();
                                        }
                                    });
                                    contacts.clear();
                                    break;
                                } else if (certificate != null) {
                                    // Despite its name, depTime holds the arrival date and time of
                                    // the go trip's last segment, with ":00" seconds appended for
                                    // parsing.
                                    long depTime = DateUtils.parseDateTimeMillis(serviceResult.getGoTrip().getFlightSegments().get(serviceResult.getGoTrip().getFlightSegments().size() - 1).getArrDate() + " " + serviceResult.getGoTrip().getFlightSegments().get(serviceResult.getGoTrip().getFlightSegments().size() - 1).getArrTime() + ":00");
                                    long cardExpired = DateUtils.parseDateTimeMillis(certificate.expired_at + " 00:00:00");
                                    // The threshold is 1000L × 60 × 60 × 24 × 30 × 6 =
                                    // 15,552,000,000 ms, or 180 days; the long literal keeps the
                                    // product out of int overflow. A document expiring 100 days
                                    // after arrival falls below it, so the selection is cleared.
                                    if ((cardExpired - depTime) < (1000L * 60 * 60 * 24 * 30 * 6)) {
                                        DialogUtils.showDialog(this, "您的证件有效期至旅行结束日不足6个月,请更新证件后再预订机票", "修改有效期", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                openPassengerPicker();
                                                dialog.dismiss();
                                            }
                                        });
                                        contacts.clear();
                                        break;
                                    }
                                }
                                if (contacts != null && contacts.size() > 0) {
                                    // Each surviving passenger gets isSelect reset to false. After
                                    // a clear and break this line is not reached for the rest.
                                    contacts.get(i).isSelect = false;
                                }
                            }
                        }
                        // calculateFee runs through attachContactsToInsurances in this branch.
                        // Otherwise it is called directly.
                        if (insuranceLoaded && insuranceList != null && insuranceList.size() > 0) {
                            attachContactsToInsurances();
                        } else {
                            calculateFee();
                        }
                        // The passenger list is redrawn after either path, including when a check
                        // emptied it.
                        commonContactAdapter.notifyDataSetChanged();
                    }
                    break;
                case 200:  //选择联系人回调
                    ArrayList<CommonContact> commonContacts2 = (ArrayList<CommonContact>) data.getExtras().get("CommonContact");
                    // Only the first contact returned by the picker is used.
                    selectedPerson = commonContacts2.get(0);
                    refreshContactView();
                    break;
                case 300:  //选择保险返回
                    ArrayList<PlaneInsurance> selectedInsurances = (ArrayList<PlaneInsurance>) data.getExtras().get("planeInsurance");
                    // The returned list goes through the same default preselection as a fresh
                    // load.
                    setInsurances(selectedInsurances);
                    break;
                case 400:  //备注回调
                    remarkUse = data.getStringExtra("remark_use");
                    projectCenter = (ProjectCenter) data.getExtras().get("remark_attri");
                    remarkMemo = data.getStringExtra("remark_memo");
                    // The remark line is built by BaseBean.getRemark from the use, the project
                    // name (empty when no project) and the memo.
                    editText.setText(BaseBean.getRemark(remarkUse, projectCenter == null ? "" : projectCenter.name, remarkMemo));
                    break;
                case 500:  //购买子保险回调
                    // A selectPos of -1 means none: the product and all its children are
                    // deselected. Otherwise the product is selected and only the child at
                    // selectPos stays selected. This relies on selectedInsurancePos being set by
                    // openChildInsurance before request 500.
                    int selectPos = (int) data.getExtras().get("selectChildPos");
                    if (selectPos == -1) {
                        insuranceList.get(selectedInsurancePos).isSelect = false;
                        for (int i = 0; i < insuranceList.get(selectedInsurancePos).child_product.size(); i++) {
                            insuranceList.get(selectedInsurancePos).child_product.get(i).isSelect = false;
                        }
                    } else {
                        insuranceList.get(selectedInsurancePos).isSelect = true;
                        for (int i = 0; i < insuranceList.get(selectedInsurancePos).child_product.size(); i++) {
                            if (i == selectPos) {
                                insuranceList.get(selectedInsurancePos).child_product.get(i).isSelect = true;
                            } else {
                                insuranceList.get(selectedInsurancePos).child_product.get(i).isSelect = false;
                            }
                        }
                    }
                    orderInsuranceAdapter.notifyDataSetChanged();
                    calculateFee();
                    break;
            }
        }
    }

    /**
     * When surname or given name is missing, both are derived from name through
     * CityCodeHelper.toPinyin and upper-cased. Names longer than three characters split as two
     * plus rest (4 characters give 2 + 2); shorter ones split as one plus rest (3 give 1 + 2). A
     * contact without a name is rejected and cleared.
     */
    private void refreshContactView() {
        if (TextUtils.isEmpty(selectedPerson.surname) || TextUtils.isEmpty(selectedPerson.given_name)) {
            if (!TextUtils.isEmpty(selectedPerson.name)) {
                if (selectedPerson.name.length() > 3) {
                    selectedPerson.surname = CityCodeHelper.toPinyin(selectedPerson.name.substring(0, 2)).toUpperCase();
                    selectedPerson.given_name = CityCodeHelper.toPinyin(selectedPerson.name.substring(2, selectedPerson.name.length())).toUpperCase();
                } else {
                    selectedPerson.surname = CityCodeHelper.toPinyin(selectedPerson.name.substring(0, 1)).toUpperCase();
                    selectedPerson.given_name = CityCodeHelper.toPinyin(selectedPerson.name.substring(1, selectedPerson.name.length())).toUpperCase();
                }
            } else {
                ToastUtils.show(this, "请完善联系人信息");
                selectedPerson = null;
                contactText.setText("");
            }
        }
        if (selectedPerson != null) {
            contactText.setText(selectedPerson.surname + " " + selectedPerson.given_name + "  " + selectedPerson.mobile);
        }
        // The e-itinerary box is then set from the contact's email, overriding any earlier manual
        // toggle.
        if (selectedPerson == null || StringUtils.isEmpty(selectedPerson.email)) {
            emailChecked = false;
            emailImage.setImageResource(R.mipmap.check_insurance_un);
        } else {
            emailChecked = true;
            emailImage.setImageResource(R.mipmap.check_insurance);
        }
    }

    /**
     * The insurance cost for all passengers, as last computed by calculateFee; it is also passed
     * to the price detail dialog.
     */
    private double insuranceTotal = 0;

    /**
     * For each selected product, adds the payment_amt of its selected children, or its own
     * payment_amt when it has none. Products whose product_date_value equals "当次" are multiplied
     * by the go-trip segment count. Example: a child at 20 on such a product with 2 segments gives
     * 40, plus a plain product at 15 gives 55, and 3 passengers give 165. Non-numeric amounts make
     * Double.valueOf throw.
     */
    public void calculateFee() {
        insuranceTotal = 0;
        for (int j = 0; j < insuranceList.size(); j++) {
            if (insuranceList.get(j).isSelect) {
                if (insuranceList.get(j).child_product != null && insuranceList.get(j).child_product.size() > 0) {
                    for (int k = 0; k < insuranceList.get(j).child_product.size(); k++) {
                        if (insuranceList.get(j).child_product.get(k).isSelect) {
                            if(serviceResult.getGoTrip().getFlightSegments().size() > 0 && "当次".equals(insuranceList.get(j).product_date_value)){
                                insuranceTotal += Double.valueOf(insuranceList.get(j).child_product.get(k).payment_amt)*serviceResult.getGoTrip().getFlightSegments().size();
                            } else {
                                insuranceTotal += Double.valueOf(insuranceList.get(j).child_product.get(k).payment_amt);
                            }
                        }
                    }
                } else {
                    if (serviceResult.getGoTrip().getFlightSegments().size() > 0 && "当次".equals(insuranceList.get(j).product_date_value)) {
                        insuranceTotal += Double.valueOf(insuranceList.get(j).payment_amt) * serviceResult.getGoTrip().getFlightSegments().size();
                    }
                    else {
                        insuranceTotal += Double.valueOf(insuranceList.get(j).payment_amt) ;
                    }
                }
            }
        }
        // Multiplying by the passenger count makes the insurance total 0 while no passengers are
        // chosen.
        insuranceTotal *= contacts.size();
        if (!insuranceLoaded || insuranceList.size() <= 0) {
            insuranceListView.setVisibility(View.VISIBLE);
            insuranceLayout.setVisibility(View.VISIBLE);
        } else {
            if (contacts.size() > 0) {
                insuranceLayout.setVisibility(View.VISIBLE);
                insuranceListView.setVisibility(View.VISIBLE);
            }
            else{
                insuranceListView.setVisibility(View.VISIBLE);
                insuranceLayout.setVisibility(View.VISIBLE);
            }
        }
        // The total is refreshed last, so it uses the insuranceTotal just computed.
        updateTotalPrice();
    }

    //选择乘机人
    private void openPassengerPicker() {
        // Hands the current selection to the picker; the result is handled as request 100.
        ContactPicker.pickContacts(FlightOrderActivity.this, 5, 21, 9, contacts, 100);
    }

    //乘机人改变 刷新保险
    private void attachContactsToInsurances() {
        // Appends a copy of every passenger to every product's ps list. The caller must empty ps
        // first, as case 100 does, or entries repeat. The fee is then recomputed.
        for (int i = 0; i < insuranceList.size(); i++) {
            for (int j = 0; j < contacts.size(); j++) {
                insuranceList.get(i).ps.add(contacts.get(j).copyCommonContact());
            }
        }
        calculateFee();
    }

    /**
     * Posts buildOrderJson under confirmOrderTag behind a progress dialog. On success with order
     * data it opens FlightInfoActivity with the order and cabin type, finishes this screen, and
     * closes the approval detail, flight detail and flight service screens. A success with null
     * data changes nothing.
     */
    private void submitOrder() {
        PostRequest request = RequestFactory.post(ApiUrls.internationalCreateOrderUrl)
                .tag(confirmOrderTag);
        request.upJson(buildOrderJson()).execute(new DialogCallback<ResultResponse<FlightOrderBean>>(this, "正在提交订单") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<FlightOrderBean>> response) {
                FlightOrderBean flightOrderBean = response.body().data;
                if (flightOrderBean != null) {
                    Intent intent1 = new Intent(FlightOrderActivity.this, FlightInfoActivity.class);
                    intent1.putExtra("OrderData", flightOrderBean);
                    intent1.putExtra("cabinType", cabinType);
                    FlightOrderActivity.this.startActivity(intent1);
                    FlightOrderActivity.this.finish();
                    if (activityStack == null) {
                        activityStack = ActivityStack.getInstance();
                    }
                    activityStack.finishActivity(ApprovalDetailActivity.class);
                    activityStack.finishActivity(FlightDetailActivity.class);
                    activityStack.finishActivity(FlightServiceActivity.class);
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<FlightOrderBean>> response) {
                // On failure the exception message is shown. Its confirm button closes the flight
                // detail screen and this one, while cancel keeps the form.
                String message = response.getException().getMessage();
                DialogUtils.showConfirmDialog(FlightOrderActivity.this, -1, message, "取消", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (activityStack == null) {
                            activityStack = ActivityStack.getInstance();
                        }
                        activityStack.finishActivity(FlightDetailActivity.class);
                        activityStack.finishActivity(FlightOrderActivity.class);
                    }
                });
            }
        });
    }

    /**
     * Builds order_info (booking key, product tag, fares, cities, cabin, memo, passengers,
     * contact), the insurance array, the remark fields and flight_info. A JSONException stops
     * filling, and the partly built object is still returned.
     */
    private JSONObject buildOrderJson() {
        JSONObject jsonObject = new JSONObject();
        JSONObject orderInfo = new JSONObject();
        JSONArray insurances = new JSONArray();
        JSONArray passengers = new JSONArray();
        JSONObject contact = new JSONObject();
        try {
            for (int i = 0; i < contacts.size(); i++) {
                JSONObject item = new JSONObject();
                item.put("first_name", contacts.get(i).given_name.toUpperCase());
                item.put("last_name", contacts.get(i).surname.toUpperCase());
                // Any sex other than "male", null included, is sent as Female.
                item.put("gender", "male".equals(contacts.get(i).sex) ? "Male" : "Female");
                // Every passenger is sent as ADULT, matching the adult-only check at selection.
                item.put("type", "ADULT");
                Certificate certificate = contacts.get(i).getDefaultCertificate();
                if (certificate != null) {
                    item.put("card_type", certificate.international_flight_id_type);
                    item.put("card_expired", stripDashes(certificate.expired_at));
                }
                // The card number comes from the default certificate, or from the first
                // certificate when there is no default.
                item.put("card_num", certificate != null ? certificate.no : contacts.get(i).certificates.get(0).no);
                item.put("birthday", stripDashes(contacts.get(i).birthday));
                item.put("mobile_num", contacts.get(i).mobile);
                item.put("nationality", contacts.get(i).country_two_code);
                item.put("card_issue_place", contacts.get(i).country_two_code);
                item.put("mobile_country", contacts.get(i).calling_code);
                passengers.put(item);
            }
            contact.put("first_name", selectedPerson.given_name.toUpperCase());
            contact.put("last_name", selectedPerson.surname.toUpperCase());
            contact.put("mobile_num", selectedPerson.mobile);

            // The email is sent only while the e-itinerary box is checked, which the confirm
            // button requires.
            if (emailChecked) {
                contact.put("email", selectedPerson.email);
            }
            orderInfo.put("booking_tag_key", bkBean.getBookingTagKey());
            orderInfo.put("pruduct_tag", priceInfo.getProductTag());
            // Fares are multiplied by the passenger count: an adult price of 2500 and tax of 600
            // with 2 passengers send price 5000.0 and total_tax 1200.0. This uses getAdultPrice,
            // while the screen shows getRy_adult_price.
            orderInfo.put("price", Double.valueOf(bkBean.getPriceInfo().getAdultPrice()) * contacts.size());
            orderInfo.put("total_tax", Double.valueOf(bkBean.getPriceInfo().getAdultTax()) * contacts.size());
            orderInfo.put("dep_city", fromCity.short_name);
            orderInfo.put("arr_city", togoCity.short_name);
            orderInfo.put("cabin_level", cabinType);
            orderInfo.put("memo", editText.getText().toString());
            orderInfo.put("passengers", passengers);
            orderInfo.put("contact", contact);

            // Only selected products are sent. For a product with children, each selected child
            // overwrites child_product_code and price, so the last selected child wins; case 500
            // keeps at most one selected.
            for (int i = 0; i < insuranceList.size(); i++) {
                if (insuranceList.get(i).isSelect) {
                    JSONObject item = new JSONObject();
                    item.put("product_code", insuranceList.get(i).product_code);
                    if (insuranceList.get(i).child_product != null && insuranceList.get(i).child_product.size() > 0) {
                        for (int j = 0; j < insuranceList.get(i).child_product.size(); j++) {
                            if (insuranceList.get(i).child_product.get(j).isSelect) {
                                item.put("child_product_code", insuranceList.get(i).child_product.get(j).product_code);
                                item.put("price", insuranceList.get(i).child_product.get(j).payment_amt);
                            }
                        }
                    } else {
                        item.put("price", insuranceList.get(i).payment_amt);
                    }
                    insurances.put(item);
                }
            }

            jsonObject.put("order_info", orderInfo);
            jsonObject.put("insurance", insurances);
            jsonObject.put("memo_category", remarkUse);
            // The project id is sent as a string, or empty when no project was chosen.
            jsonObject.put("project_id", projectCenter == null ? "" : (projectCenter.id + ""));
            jsonObject.put("memo", remarkMemo);
            // flight_info is verifyBean serialized by JsonUtils and parsed back. When the booking
            // has a rule object, rebook, refund, baggage and other are added as rules, and isShare
            // is removed.
            String verifyJson = JsonUtils.toJson(verifyBean);
            JSONObject flightInfo = new JSONObject(verifyJson);
            JSONObject rule = new JSONObject();
            if(bkBean != null && bkBean.getTgqRule() != null) {
                rule.put("rebook", bkBean.getTgqRule().getChange());
                rule.put("refund", bkBean.getTgqRule().getRefund());
                rule.put("baggage", bkBean.getTgqRule().getBaggage());
                rule.put("other", bkBean.getTgqRule().getOther());
                flightInfo.put("rules",rule);
                flightInfo.remove("isShare");
            }
            jsonObject.put("flight_info", flightInfo);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;

    }

    /**
     * Stores the adapter position so the request 500 result is applied to the same product in
     * insuranceList.
     */
    public void openChildInsurance(PlaneInsurance item, int adapterPostion) {
        selectedInsurancePos = adapterPostion;
        Intent intent = new Intent(this, ChildInsuranceActivity.class);
        intent.putExtra("PlaneInsurance", item);
        startActivityForResult(intent, 500);
    }

    private int selectedInsurancePos = -1;

    /**
     * With insurance loaded, removes from each product's ps the entries whose id equals that of
     * the passenger at adapterPositon. It then removes that passenger and recomputes the fee, so
     * the index must be valid in contacts.
     */
    public void removePassenger(int adapterPositon) {
        if (insuranceLoaded) {
            for (int i = 0; i < insuranceList.size(); i++) {
                for (int j = 0; j < insuranceList.get(i).ps.size(); j++) {
                    if (contacts.get(adapterPositon).id == insuranceList.get(i).ps.get(j).id) {
                        insuranceList.get(i).ps.remove(j);
                    }
                }
            }
        }
        contacts.remove(adapterPositon);
        commonContactAdapter.notifyDataSetChanged();
        calculateFee();
    }

    /**
     * Example: a ticket price of 3000, extraFee 0, 2 passengers and insuranceTotal 165.5 give
     * 6165.5, shown as "¥6165" because the int cast truncates.
     */
    private void updateTotalPrice() {
        totalPrice = (bkBean.getPriceInfo().getRy_adult_price() + extraFee) * contacts.size() + insuranceTotal;
        totalPriceText.setText("¥" + (int) totalPrice);
    }

    /**
     * Joins the go trip's carrier codes with commas and drops the trailing one, so "CA,LH,"
     * becomes "CA,LH". The first segment's departure date and time and category 1 are also sent.
     * On success it sets insuranceLoaded, appends the body data and calls setInsurances. On error
     * it only shows a toast, so insuranceLoaded stays false.
     */
    public void loadInsurances() {
        String departCode = "";
        for (int i = 0; i < serviceResult.getGoTrip().getFlightSegments().size(); i++) {
            departCode += serviceResult.getGoTrip().getFlightSegments().get(i).getCarrierCode() + ",";
        }
        GetRequest request = RequestFactory.get(ApiUrls.internationalInsuranceUrl)
                .params("dept_com", departCode.substring(0, departCode.length() - 1))
                .params("dept_time", serviceResult.getGoTrip().getFlightSegments().get(0).getDepDate() + " " + serviceResult.getGoTrip().getFlightSegments().get(0).getDepTime())
                .params("category", 1).tag(insuranceRequestTag);
        request.execute(new DialogCallback<ResultResponse<List<PlaneInsurance>>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<PlaneInsurance>>> response) {
                insuranceLoaded = true;
                if (insurances == null) {
                    insurances = new ArrayList<>();
                }
                if (response != null) {
                    insurances.addAll(response.body().data);
                }
                setInsurances(insurances);
            }

            @Override
            public void onError(HttpResponse<ResultResponse<List<PlaneInsurance>>> response) {
                ToastUtils.show(FlightOrderActivity.this, response.getException().getMessage());
            }
        });
    }

    /**
     * Returns "" for null or empty input, otherwise removes every dash, so "12-34-56" becomes
     * "123456". Birthdays and certificate expiry values are passed through it.
     */
    public String stripDashes(String string) {
        if (TextUtils.isEmpty(string)) {
            string = "";
        } else {
            if (string.contains("-"))
                string = string.replace("-", "");
        }
        return string;
    }

    /**
     * Opens the detail page for item.id in the titled, zoomable web screen at a zoom of 130.
     */
    public void openInsuranceDetail(PlaneInsurance item) {
        Intent intent = new Intent(activityContext, MyWebActivityKT.class);
        intent.putExtra("hasTitle", true);
        intent.putExtra("canZoom", true);
        intent.putExtra("zoom", 130);
        intent.putExtra("title", "保险详情");
        intent.putExtra("url", ApiUrls.baseUrl + "front/insurances/yis/" + item.id);
        startActivity(intent);
    }
}
