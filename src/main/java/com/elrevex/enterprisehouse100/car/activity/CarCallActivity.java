/*
 * Shows the confirmation screen for a car booking and submits the order. Trip endpoints, schedule,
 * cached estimates, coupons and approval data arrive as Intent extras; the route is drawn on a
 * Tencent map. Picking a car type goes through applyEstimate, which either fetches an estimate and
 * re-enters itself, or redraws the views along the chain setProvider → updatePayer →
 * refreshServerViews → refreshPriceViews. The fields estimateResult, provider, payType, welfare,
 * insured, lowPrice and highPrice are shared by every refresh step, so each step reads what the
 * one before it wrote. validateAndCall checks approval rules, data availability, a required remark
 * and a 5-second throttle before createOrder posts the order.
 */
package com.elrevex.enterprisehouse100.car.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.MyWebActivityKT;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalItemCity;
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalItemDetail;
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalItemTypy;
import com.elrevex.enterprisehouse100.db.DbManager;
import com.elrevex.enterprisehouse100.bean.user.UserCompany;
import com.elrevex.enterprisehouse100.bean.user.UserInfo;
import com.elrevex.enterprisehouse100.car.bean.CarHisAddress;
import com.elrevex.enterprisehouse100.car.bean.estimate.Estimate;
import com.elrevex.enterprisehouse100.car.bean.estimate.EstimateResult;
import com.elrevex.enterprisehouse100.car.bean.order.CarOrder;
import com.elrevex.enterprisehouse100.car.bean.rule.PriceRule;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.http.BaseBean;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.exception.MyResponseException;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.unified.permission.UserPermissionActivity;
import com.elrevex.enterprisehouse100.unified.personal.bean.CertificateType;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;
import com.elrevex.enterprisehouse100.unified.remark.ProjectCenter;
import com.elrevex.enterprisehouse100.unified.remark.RemarkActivity;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareActivity;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareBean;
import com.elrevex.enterprisehouse100.util.AnalyticsUtil;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.DeviceUtils;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.util.span.ClickableTextBuilder;
import com.elrevex.enterprisehouse100.view.TextBorderView;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends BaseCarNewActivity and handles every click on the screen itself; onCreate sets up all
 * state, and later user actions reuse the same refresh chain.
 */
public class CarCallActivity extends BaseCarNewActivity {
    /**
     * Tag for the estimate request; together with the two tags below it, each kind of HTTP request
     * this screen sends carries its own tag.
     */
    public final String prePriceTag = getClass().getSimpleName() + "_get_pre_price";
    public final String companyRuleTag = getClass().getSimpleName() + "_get_company_rule";
    public final String createOrderTag = getClass().getSimpleName() + "_create_order";
    private HorizontalScrollView carTypeScroll;
    private CommonContact contact;
    private UserInfo userInfo;
    private CalendarDate calendarDate;
    private String departureTime = "";
    /**
     * The position in this array is the child index in the car row, and refreshCarTypeViews relies
     * on it: taxi is 0, call-together is 1, economy is 2, and so on up to 6. selectCarType and the
     * approval check match these exact labels, so a reorder or a rename here must also be made
     * there.
     */
    private String[] carTypeNames = {"出租车", "同时叫车", "经济型", "优享型", "舒适型", "商务型", "豪华型"};
    /**
     * The position in this array is the child index of each provider chip, which
     * refreshServerViews compares with the keys of getServerType and with the fast and welf
     * indexes. selectServerType matches these labels.
     */
    private String[] serverTypeNames = {"滴滴", "曹操", "易到", "神州", "首汽"};
    /**
     * Stays true until the passenger picker first returns a result, and is passed to that picker.
     */
    private boolean firstPerson = true;
    private PriceRule priceRule;
    /**
     * lowPrice and highPrice are written by refreshPriceViews before any coupon is taken off. They
     * are equal for a single car type and form a range for call-together; their average is sent
     * both as the rule-check price and as the order's estimate_price.
     */
    private double lowPrice;
    private double highPrice;
    private EstimateResult estimateResult;
    /**
     * Reset by each applyEstimate. The first refreshServerViews pass after a reset picks a default
     * provider and re-enters through setProvider, and only the second pass draws prices; this flag
     * also stops that loop from recursing forever.
     */
    private boolean welfareInitialized = false;
    /**
     * An empty value means company payment is allowed. Otherwise it holds the message from the
     * failed company-rule check, and tapping the company pay option shows that message instead of
     * switching.
     */
    private String companyPayError = "";
    private WelfareBean welfare;
    private boolean goBack;
    /**
     * -1 means no approval; any other value turns on the approval path for the passenger, the rule
     * checks and the order parameters.
     */
    private int approveId;
    private String approveItemId;
    private ApprovalItemDetail approvalDetail;

    /**
     * The order of the calls matters. onResetClicked must run first, because later steps read the
     * Intent values and the contact. initMap must come before releaseVelocityTracker, which uses
     * tencentMap. isLightColor runs after releaseVelocityTracker, which may switch insteadCallMode
     * to 1, and economy ("600") is then preselected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_call);
        disableSwipeBack();

        onResetClicked();
        initMap((MapView) findViewById(R.id.car_call_mv_map));
        releaseVelocityTracker();
        isLightColor(insteadCallMode);
        updatePayer(payType);
        applyEstimate("600");
    }

    /**
     * Copies every trip value out of the launching Intent and picks the passenger. getExtras() is
     * used without a null check, so the Intent must carry extras.
     */
    private void onResetClicked() {
        startCity = getIntent().getStringExtra("cityName");
        startCityId = getIntent().getIntExtra("cityId", 0);
        endCity = getIntent().getStringExtra("end_cityName");
        endCityId = getIntent().getIntExtra("end_cityId", 0);

        startLat = getIntent().getDoubleExtra("startlat", 0);
        startLng = getIntent().getDoubleExtra("startlng", 0);
        endLat = getIntent().getDoubleExtra("endlat", 0);
        endLng = getIntent().getDoubleExtra("endlng", 0);

        startAddress = getIntent().getStringExtra("startAddress");
        endAddress = getIntent().getStringExtra("endAddress");
        startAddressContent = getIntent().getStringExtra("startAddressContent");
        endAddressContent = getIntent().getStringExtra("endAddressContent");

        // Both values are optional; an empty departureTime means an immediate ride, and the rest
        // of the screen branches on that emptiness.
        calendarDate = (CalendarDate) getIntent().getExtras().get("CalendarDate");
        departureTime = getIntent().getStringExtra("departure_time");

        priceRule = (PriceRule) getIntent().getExtras().get("PriceRule");
        welfareList = (ArrayList<WelfareBean>) getIntent().getExtras().get("welfareBeanList");

        goBack = getIntent().getBooleanExtra("goBack", false);
        approveId = getIntent().getIntExtra("approve_id", -1);
        // The approval detail and item id are read only in approval mode; in any other mode they
        // stay null.
        if (approveId != -1) {
            approvalDetail = (ApprovalItemDetail) getIntent().getExtras().get("approvalDetail");
            approveItemId = getIntent().getStringExtra("approve_item_id");
        }

        userInfo = UserInfo.getUserInfo(this);
        contact = new CommonContact();
        // The passenger comes from the approval's user first, then from the passenger extras when
        // goBack is set, and otherwise from the logged-in user. Missing values become "" so that
        // later string concatenation and equals calls never see null.
        if (approveId != -1) {
            contact.name = StringUtils.isEmpty(approvalDetail.user_name) ? "" : approvalDetail.user_name;
            contact.mobile = StringUtils.isEmpty(approvalDetail.user_phone) ? "" : approvalDetail.user_phone;
        } else if (goBack) {
            String name = getIntent().getStringExtra("passengerName");
            String mobile = getIntent().getStringExtra("passengerPhone");
            contact.name = StringUtils.isEmpty(name) ? "" : name;
            contact.mobile = StringUtils.isEmpty(mobile) ? "" : mobile;
        } else {
            contact.name = StringUtils.isEmpty(userInfo.name) ? "" : userInfo.name;
            contact.mobile = StringUtils.isEmpty(userInfo.cell) ? "" : userInfo.cell;
        }

        // Logs a page-view event.
        AnalyticsUtil.onEvent(activityContext, "CarUseActivity_Page");
    }

    /**
     * Sets up the toolbar, wires clicks to this activity, builds the car and provider rows,
     * arranges the map drawing and sets the default insurance and passenger-lock state.
     */
    private void releaseVelocityTracker() {
        ToolbarHelper toolbar = new ToolbarHelper(this);
        toolbar.setTitle("确认呼叫", this);
        toolbar.toolbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent_black_alpha_00));
        toolbar.dividerLine.setVisibility(View.GONE);
        carTypeScroll = findViewById(R.id.car_call_hsv);
        findViewById(R.id.car_call_rl_person)
                .setOnClickListener(this);
        findViewById(R.id.car_call_iv_person_cancel)
                .setOnClickListener(this);
        findViewById(R.id.car_call_iv_insu_tip)
                .setOnClickListener(this);
        findViewById(R.id.car_call_iv_insurance)
                .setOnClickListener(this);
        findViewById(R.id.car_call_ll_pay_person)
                .setOnClickListener(this);
        findViewById(R.id.car_call_ll_pay_company)
                .setOnClickListener(this);
        findViewById(R.id.car_call_tv_remark)
                .setOnClickListener(this);
        findViewById(R.id.car_call_tbv_call)
                .setOnClickListener(this);
        // Returning true consumes every touch on the bottom panel, so touches there do not reach
        // the views behind it.
        findViewById(R.id.car_call_v_bottom)
                .setOnTouchListener((v, event) -> true);
        findViewById(R.id.car_call_ll_welfare)
                .setOnClickListener(this);

        initCarTypeList();
        initServerTypeList();

        // The markers and the camera fit wait until the map has loaded. The bounds enclose both
        // endpoints, with padding on each side (100, 100, 280, 1200) so that the route stays clear
        // of the top toolbar and the bottom panel.
        tencentMap.setOnMapLoadedCallback(() -> {
            LatLng startPoint = new LatLng(startLat, startLng);
            LatLng endPoint = new LatLng(endLat, endLng);

            showLocationMarker(startLat, startLng, R.mipmap.car_icon_process_tag_start);
            showCarMarker(endLat, endLng, R.mipmap.car_icon_process_tag_end);
            animateCamera(CameraUpdateFactory.newLatLngBoundsRect(buildBounds(startPoint, endPoint),
                    100, 100, 280, 1200));
        });

        // Insurance starts selected when any one of these three flags is set;
        // refreshInsuranceViews may still force it on later.
        if (userInfo.buy_taxi_insurance || userInfo.buy_other_insurance ||
                userInfo.all_taxi_insurance_settings.default_setting) {
            insured = true;
        }

        // In approval or goBack mode the passenger is fixed, so the row cannot be tapped and
        // cannot be cleared. A name that differs from the user's own switches to mode 1, meaning
        // the ride is booked for someone else.
        if (approveId != -1 || goBack) {
            findViewById(R.id.car_call_rl_person)
                    .setEnabled(false);
            findViewById(R.id.car_call_iv_person_cancel)
                    .setVisibility(View.GONE);

            if (!contact.name.equals(userInfo.name)) {
                insteadCallMode = 1;
            }
        }
    }


    /**
     * Inflates one item per car label. Only item 1, the call-together item, shows the tip icon.
     */
    private void initCarTypeList() {
        LinearLayout carLayout = findViewById(R.id.car_call_ll_car);

        for (int i = 0; i < carTypeNames.length; i++) {
            View view = LayoutInflater.from(activityContext).inflate(R.layout.layout_car_call_car_item, null);
            TextView typeName = view.findViewById(R.id.cal_call_tv_type_name);
            ImageView typeTip = view.findViewById(R.id.cal_call_iv_type_tip);
            typeName.setText(carTypeNames[i]);

            if (i == 1) {
                typeTip.setVisibility(View.VISIBLE);
            } else {
                typeTip.setVisibility(View.GONE);
            }
            // The listener reads the label back from the TextView, so the selection is keyed by
            // the label text and not by the index.
            view.setOnClickListener(v -> onCarTypeClick(typeName, v));
            carLayout.addView(view);
        }
    }

    final void onCarTypeClick(TextView typeName, View v) {
        selectCarType(typeName.getText().toString());
    }

    /**
     * Turns a car label into the cache key that applyEstimate uses. For taxi, the "-2" entry is
     * tried first, and only when its provider flag is true or it has not been loaded yet.
     * Otherwise the "-1" entry is used, and that one refuses scheduled rides. With neither entry
     * present, a toast says taxi is unavailable.
     */
    private void selectCarType(String carType) {
        if ("出租车".equals(carType)) {
            //出租车判定
            EstimateResult previousResult = priceRule.getEstimateResult("-2");
            // Boolean.TRUE.equals treats a missing or null flag as false, so the map lookup cannot
            // throw here.
            if (previousResult != null && (Boolean.TRUE.equals(previousResult.type.get("dida")) || !previousResult.hasGetData)) {
                applyEstimate("-2");
                return;
            }
            previousResult = priceRule.getEstimateResult("-1");
            if (previousResult != null) {
                if (StringUtils.isNotEmpty(departureTime)) {
                    DialogUtils.showDialog(this, "出租车不支持预约用车，请切换车型或选择立即用车");
                } else {
                    applyEstimate("-1");
                }
            } else {
                ToastUtils.show(this, "出租车服务暂不可用，请选择其他车型");
            }
        } else if ("同时叫车".equals(carType)) {
            // Call-together is offered only for immediate rides.
            if (StringUtils.isNotEmpty(departureTime)) {
                DialogUtils.showDialog(this, "同时呼叫不支持预约用车，请切换车型或选择立即用车");
            } else {
                applyEstimate("0");
            }
        } else if ("经济型".equals(carType)) {
            applyEstimate("600");
        } else if ("优享型".equals(carType)) {
            applyEstimate("900");
        } else if ("舒适型".equals(carType)) {
            applyEstimate("100");
        } else if ("商务型".equals(carType)) {
            applyEstimate("400");
        } else if ("豪华型".equals(carType)) {
            applyEstimate("200");
        }
    }

    /**
     * Inflates one chip per provider label. Which chips are shown and highlighted is decided later
     * by refreshServerViews.
     */
    private void initServerTypeList() {
        LinearLayout serverLayout = findViewById(R.id.car_call_ll_server);

        for (int i = 0; i < serverTypeNames.length; i++) {
            View view = LayoutInflater.from(activityContext)
                    .inflate(R.layout.layout_car_call_server_item, null);
            TextBorderView serverTv = view.findViewById(R.id.car_call_tv_server);
            serverTv.setText(serverTypeNames[i]);

            view.setOnClickListener(v -> onServerTypeClick(serverTv, v));
            serverLayout.addView(view);
        }
    }

    final void onServerTypeClick(TextBorderView serverTv, View v) {
        selectServerType(serverTv.getText().toString());
    }

    /**
     * Maps a provider label to its key through setProvider, which also redraws the pay, server and
     * price views. The insurance is redrawn afterwards because one forced-insurance case depends
     * on the provider.
     */
    private void selectServerType(String serverType) {
        if ("滴滴".equals(serverType)) {
            setProvider("didi");
        } else if ("曹操".equals(serverType)) {
            setProvider("caocao");
        } else if ("易到".equals(serverType)) {
            setProvider("yidao");
        } else if ("神州".equals(serverType)) {
            setProvider("shenzhou");
        } else if ("首汽".equals(serverType)) {
            setProvider("shouqi");
        }
        refreshInsuranceViews(insured, false);
    }

    /**
     * VdsAgent records the click before the view id decides the action. Picker screens return
     * through onActivityResult with request codes 100 (passenger), 200 (remark) and 300 (coupon).
     */
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.car_call_iv_insu_tip:
                Intent intent = new Intent(activityContext, MyWebActivityKT.class);
                intent.putExtra("hasTitle", true);
                intent.putExtra("title", "出行意外险");
                intent.putExtra("zoom", 100);
                intent.putExtra("url", "http://insurance.example/front/insure_infos/taxi_insurance");

                startActivity(intent);
                break;
            case R.id.car_call_iv_insurance:
                // update=true stops the first-time tip from showing again. The immediate message 0
                // then hides any tip still on screen and clears its preference flag.
                refreshInsuranceViews(!insured, true);
                handler.sendEmptyMessage(0);
                break;
            case R.id.car_call_iv_person_cancel:
                isLightColor(0);
                break;
            case R.id.car_call_ll_pay_company:
                // Company payment is refused while the last company-rule check has left an error
                // message.
                if (StringUtils.isEmpty(companyPayError)) {
                    updatePayer("Company");
                } else {
                    ToastUtils.show(this, companyPayError);
                }
                break;
            case R.id.car_call_ll_pay_person:
                updatePayer("Own");
                break;
            case R.id.car_call_ll_welfare:
                // The coupon picker gets the pay type and highPrice, so coupons can be checked
                // against the highest estimated fare.
                Intent welfareIntent = new Intent(this, WelfareActivity.class);
                welfareIntent.putExtra("isChoice", true);
                welfareIntent.putExtra("type", "TaxiOrder");
                welfareIntent.putExtra("pay_type", payType);
                welfareIntent.putExtra("price", highPrice);
                if (welfare != null) {
                    welfareIntent.putExtra("welfare_id", welfare.id);
                }

                startActivityForResult(welfareIntent, 300);
                break;
            case R.id.car_call_rl_person:
                // When the company's forbidden list contains the "call for others" feature, the
                // passenger picker is blocked.
                UserCompany company = UserCompany.getUserCompany(this);
                if (StringUtils.isNotEmpty(company.forbidden)) {
                    if (company.forbidden.contains("代叫车")) {
                        ToastUtils.show(this, "该服务无法使用，请联系示例企业客服");
                        return;
                    }
                }

                Intent gIntent = new Intent(CarCallActivity.this, GenerationTaxiActivity.class);
                gIntent.putExtra("CommonContact", contact);
                gIntent.putExtra("first_person", firstPerson);
                startActivityForResult(gIntent, 100);
                break;
            case R.id.car_call_tv_remark:
                Intent rIntent = new Intent(CarCallActivity.this, RemarkActivity.class);
                rIntent.putExtra("title", "用车备注");
                rIntent.putExtra("type", 1);
                rIntent.putExtra("remark_use", remarkUse);
                rIntent.putExtra("remark_attri", projectCenter);
                rIntent.putExtra("remark_memo", remarkMemo);

                startActivityForResult(rIntent, 200);
                break;
            case R.id.car_call_tbv_call:
                validateAndCall();
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                onBackPressed();
                break;
        }
    }

    /**
     * Stores the call mode and redraws the time and passenger rows. The time row is hidden for
     * immediate rides. For a scheduled ride it shows a day label and the time cut to HH:mm, so a
     * departure at 08:30:00 shows the day label followed by 08:30. Mode 0 shows the placeholder
     * text, mode 1 shows the contact, and any other value leaves the passenger row as it is.
     */
    private void isLightColor(int type) {
        insteadCallMode = type;
        View time = findViewById(R.id.car_call_rl_time);
        TextView startTime = findViewById(R.id.car_call_tv_time);
        TextView person = findViewById(R.id.car_call_tv_person);
        ImageView cancel = findViewById(R.id.car_call_iv_person_cancel);

        if (StringUtils.isEmpty(departureTime)) {
            time.setVisibility(View.GONE);
        } else {
            time.setVisibility(View.VISIBLE);
            startTime.setText(DateUtils.getDayLabel(CalendarDate.parseDate(departureTime),
                    new CalendarDate(), true) + " "
                    + DateUtils.reformatDate(departureTime, "yyyy-MM-dd HH:mm:ss", "HH:mm"));
        }

        if (type == 0) {
            person.setText("代人叫车");
            cancel.setVisibility(View.GONE);
        } else if (type == 1) {
            person.setText(contact.name + " " + contact.mobile);
            // The clear button appears only when the passenger may be changed, that is, outside
            // approval and goBack modes.
            if (approveId == -1 && !goBack) {
                cancel.setVisibility(View.VISIBLE);
            }
        }
    }

    //选中车型事件
    private void applyEstimate(String carType) {
        // Makes the next refreshServerViews pass choose a default provider for the newly selected
        // type.
        welfareInitialized = false;
        //切换车型时，获取缓存预加载的数据
        EstimateResult result = priceRule.getEstimateResult(carType);
        // Call-together has no preloaded entry. One is built on demand and stored under "0", so
        // later lookups reuse it instead of building another.
        if (result == null && "0".equals(carType)) {
            result = new EstimateResult(PriceRule.getRule(carType),
                    Integer.valueOf(carType));
            priceRule.takeType.put("0", result);
        }

        if (result == null) {
            ToastUtils.show(this, "暂无可用服务商，请切换车型");
            return;
        }
        // From here on, estimateResult points to the new entry, even when the branches below only
        // show a toast.
        estimateResult = result;

        // A scheduled level -2 ride whose date is 2 or more days away from now only shows a
        // warning. An unloaded level -2 is fetched with fixed rule 301 and level 600, and an
        // unloaded car type with a level above 0 is fetched with its own rule and level. Every
        // other case goes straight to drawing the views.
        if (estimateResult.require_level == -2 && StringUtils.isNotEmpty(departureTime) &&
                CalendarDate.dayDiff(new CalendarDate(), calendarDate) >= 2) {
            //出租车预约超过今明两天
            ToastUtils.show(this, "出租车仅支持预约今明两天，请切换时间或车型");
        } else if (estimateResult.require_level == -2 && !estimateResult.hasGetData) {
            //出租车且没有获取过数据
            fetchEstimate(301, 600);
        } else if (estimateResult.require_level > 0 && !estimateResult.hasGetData) {
            //单一车型且没有获取过数据
            fetchEstimate(estimateResult.rule, estimateResult.require_level);
        } else {
            // Call-together takes the economy ("600") entry's data, so the prices it shows come
            // from that entry.
            if (estimateResult.require_level == 0) {
                EstimateResult.copyData(estimateResult, priceRule.getEstimateResult("600"));
            }
            // Leaving call-together, which sets provider to "", brings back the default provider
            // key.
            if ("".equals(provider) && estimateResult.require_level != 0) {
                provider = "didi";
            }
            // Level -1 has no server estimate, so it counts as loaded at once. Its provider "taxi"
            // is skipped by the approval car-type check.
            if (estimateResult.require_level == -1) {
                estimateResult.hasGetData = true;
                provider = "taxi";
            }
            if (estimateResult.require_level == -2) {
                provider = "dida";
            }

            // The remark and pay rows are set up first. refreshCarTypeViews then calls setProvider
            // for levels 0 and above, and that call draws the provider and price rows before the
            // company-rule check runs.
            refreshRemarkAndPayViews();
            refreshCarTypeViews();

            // Level -1 never runs the company-rule check. In approval mode the check is skipped
            // and any earlier error is cleared, so company payment stays open.
            if (estimateResult.require_level != -1) {
                if (approveId == -1) {
                    submitPreEstimate();
                } else {
                    companyPayError = "";
                }
            }
        }
    }

    //调用预估价接口
    private void fetchEstimate(final int rule, final int requireLevel) {
        // The request's schedule flag is 0 for an immediate ride and 1 for a scheduled one. On
        // success the callback marks the entry as loaded, merges the result into it and calls
        // applyEstimate again with the same level, which now reaches the drawing branch. The
        // callback changes estimateResult as it stands when the response arrives.
        GetRequest<ResultResponse<EstimateResult>> getRequest =
                RequestFactory.get(ApiUrls.taxiEstimatePriceUrl(startCityId, startLat,
                        startLng, endLat, endLng, rule, (StringUtils.isEmpty(departureTime)) ? 0 : 1,
                        requireLevel, departureTime));
        getRequest.tag(prePriceTag);
        getRequest.execute(new DialogCallback<ResultResponse<EstimateResult>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<EstimateResult>> response) {
                EstimateResult result = response.body().data;
                if (result != null) {
                    estimateResult.hasGetData = true;
                    estimateResult.setEstimateType(result);
                    applyEstimate(estimateResult.require_level + "");
                } else {
                    // Clearing hasGetData lets the next selection, or a tap on call, request the
                    // estimate again.
                    estimateResult.hasGetData = false;
                    ToastUtils.show(CarCallActivity.this, "获取预估价失败");
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<EstimateResult>> response) {
                estimateResult.hasGetData = false;
                // An error that still carries HTTP 200 is a business error: its message is shown
                // and the screen stays open. Any other status is treated as a network failure and
                // closes the screen.
                if (response.code() == 200) {
                    ToastUtils.show(CarCallActivity.this, response.getException().getMessage());
                } else {
                    ToastUtils.show(CarCallActivity.this, "您当前的网络不稳定，请重新选择地址～");
                    finish();
                }
            }
        });
    }

    //车型信息显示
    private void refreshCarTypeViews() {
        // Turns the current level back into a child index of the car row: 600→2, 900→3, 100→4,
        // 400→5, 200→6, taxi levels→0, and anything else, including 0, →1. It highlights that
        // child and scrolls to it. Taxi levels do not call setProvider here.
        int index;
        if (estimateResult.require_level == 600) {
            index = 2;
        } else if (estimateResult.require_level == 900) {
            index = 3;
        } else if (estimateResult.require_level == 100) {
            index = 4;
        } else if (estimateResult.require_level == 400) {
            index = 5;
        } else if (estimateResult.require_level == 200) {
            index = 6;
        } else if (estimateResult.require_level == -1 || estimateResult.require_level == -2) {
            index = 0;
        } else {
            index = 1;
        }

        LinearLayout carLayout = findViewById(R.id.car_call_ll_car);
        for (int i = 0; i < carLayout.getChildCount(); i++) {
            TextView typeName = carLayout.getChildAt(i).findViewById(R.id.cal_call_tv_type_name);
            if (index == i) {
                typeName.setTextColor(ContextCompat.getColor(this, R.color.text_blue));
                typeName.setBackgroundResource(R.drawable.shape_bg_white_bottom_blue_line_x4);
            } else {
                typeName.setTextColor(ContextCompat.getColor(this, R.color.text_minor_dark_gray));
                typeName.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            }
        }

        scrollCarTypeTo(index);

        if (estimateResult.require_level >= 0) {
            setProvider(provider);
        }
    }

    /**
     * screenWidth holds half the width of the scroll view. area is the scroll offset that centres
     * the item, assuming all items have the same width. For example, with items 200 wide, a scroll
     * view 800 wide and index 5, the offset is 6*200 - 400 - 100 = 700. The first three items, and
     * any negative offset, scroll to the start. Before layout every width is 0, so the offset is
     * 0.
     */
    private void scrollCarTypeTo(int index) {
        int screenWidth = carTypeScroll.getWidth() / 2;
        LinearLayout carLayout = findViewById(R.id.car_call_ll_car);

        int itemWidth = carLayout.getChildAt(index).getWidth();
        int area = (index + 1) * itemWidth - screenWidth - itemWidth / 2;
        if (index < 3 || area < 0) {
            carTypeScroll.scrollTo(0, carTypeScroll.getScrollY());
        } else {
            carTypeScroll.scrollTo(area, carTypeScroll.getScrollY());
        }
    }

    /**
     * Does nothing until an estimate is selected. Call-together always gets an empty provider,
     * because it books all providers at once. updatePayer then redraws pay, insurance, servers and
     * price.
     */
    private void setProvider(String proName) {
        if (estimateResult != null) {
            if (estimateResult.require_level == 0) {
                //同时叫车没有服务商选项
                provider = "";
            } else {
                provider = proName;
            }
            updatePayer(payType);
        }
    }

    /**
     * Enables and highlights the provider chips and picks the coupons. welfare is the coupon for
     * the current pay type, and ownWelfare is the coupon for personal pay, used in the
     * after-coupon price hint. On the first pass after applyEstimate it picks a provider and
     * re-enters through setProvider; on the second pass it draws the price.
     */
    private void refreshServerViews() {
        if (estimateResult == null) {
            return;
        }
        LinearLayout serverLayout = findViewById(R.id.car_call_ll_server);

        // Level -2 has one fixed provider, so every chip is disabled and the level's own provider
        // key is set on the first pass.
        if (estimateResult.require_level == -2) {
            for (int i = 0; i < serverLayout.getChildCount(); i++) {
                serverLayout.getChildAt(i).setEnabled(false);
            }

            welfare = estimateResult.getWelfare(welfareList, provider, payType, false);
            if ("Own".equals(payType)) {
                ownWelfare = welfare;
            } else {
                ownWelfare = estimateResult.getWelfare(welfareList, provider, "Own", false);
            }

            if (!welfareInitialized) {
                welfareInitialized = true;
                provider = "dida";
                setProvider(provider);
            } else {
                refreshPriceViews();
            }
        } else {
            // Under call-together the chips are shown but cannot be tapped, since every provider
            // is called.
            if (estimateResult.require_level == 0) {
                for (int i = 0; i < serverLayout.getChildCount(); i++) {
                    serverLayout.getChildAt(i).setEnabled(false);
                }
            } else {
                for (int i = 0; i < serverLayout.getChildCount(); i++) {
                    serverLayout.getChildAt(i).setEnabled(true);
                }
            }
            // The map's keys are chip indexes, in the order of serverTypeNames; a missing key
            // hides that chip.
            Map<Integer, Estimate> serverMap = estimateResult.getServerType();
            welfare = estimateResult.getWelfare(welfareList, provider, payType, true);
            if ("Own".equals(payType)) {
                ownWelfare = welfare;
            } else {
                ownWelfare = estimateResult.getWelfare(welfareList, provider, "Own", false);
            }

            if (serverMap.size() == 0) {
                for (int i = 0; i < serverLayout.getChildCount(); i++) {
                    serverLayout.getChildAt(i).setVisibility(View.GONE);
                }
            } else {
                int index;
                // If the current provider is not offered for this type, the estimate's default
                // index and its name take its place. An empty provider, as under call-together,
                // skips this fallback.
                if (!"".equals(provider) && estimateResult.getServerTypeIndex(provider) == -1) {
                    index = estimateResult.getServerTypeIndex();
                    provider = estimateResult.getServerTypeName(index);
                } else {
                    index = estimateResult.getServerTypeIndex(provider);
                }

                for (int i = 0; i < serverLayout.getChildCount(); i++) {
                    View serverView = serverLayout.getChildAt(i);
                    TextBorderView serverTv = serverView.findViewById(R.id.car_call_tv_server);
                    ImageView fastTv = serverView.findViewById(R.id.car_call_iv_server_tag_fast);
                    ImageView welfareTv = serverView.findViewById(R.id.car_call_iv_server_tag_welf);
                    if (serverMap.containsKey(i)) {
                        serverView.setVisibility(View.VISIBLE);
                        // Under call-together no chip is highlighted and no fast or coupon tag is
                        // shown; the other levels mark the selected index and the indexes named by
                        // fast and welf.
                        if (estimateResult.require_level != 0 && index == i) {
                            serverTv.setBorderColor(ContextCompat.getColor(this, R.color.text_blue));
                            serverTv.setTextColor(ContextCompat.getColor(this, R.color.text_blue));
                        } else {
                            serverTv.setBorderColor(ContextCompat.getColor(this, R.color.white));
                            serverTv.setTextColor(ContextCompat.getColor(this, R.color.text_minor_dark_gray));
                        }
                        if (estimateResult.require_level != 0 && estimateResult.fast == i) {
                            fastTv.setVisibility(View.VISIBLE);
                        } else {
                            fastTv.setVisibility(View.GONE);
                        }
                        if (estimateResult.require_level != 0 && estimateResult.welf == i) {
                            welfareTv.setVisibility(View.VISIBLE);
                        } else {
                            welfareTv.setVisibility(View.GONE);
                        }
                    } else {
                        serverView.setVisibility(View.GONE);
                    }
                }
            }
            // The first pass picks the provider at the welf index and starts one more pass through
            // setProvider, with welfareInitialized now true.
            if (!welfareInitialized) {
                welfareInitialized = true;
                provider = estimateResult.getServerTypeName(estimateResult.welf);
                setProvider(provider);
            } else {
                refreshPriceViews();
            }
        }
    }

    /**
     * Shows only the sections each type uses. Level -1 is paid to the driver, so remark, pay,
     * insurance, providers and price are hidden and both taxi notes appear. Level -2 keeps remark
     * and pay, hides insurance and providers, and shows an online-payment note. Every other level
     * shows all sections. The button text reset here may be replaced later by refreshPriceViews.
     */
    private void refreshRemarkAndPayViews() {
        View remark = findViewById(R.id.car_call_rl_remark);
        View pay = findViewById(R.id.car_call_rl_pay_type);
        View insurance = findViewById(R.id.car_call_rl_insurance);
        View server = findViewById(R.id.car_call_ll_server);
        View price = findViewById(R.id.car_call_rl_price);
        TextView taxiTipOne = findViewById(R.id.car_call_tv_taxi_tip);
        TextView taxiTipTwo = findViewById(R.id.car_call_tv_taxi_tip_2);
        TextBorderView call = findViewById(R.id.car_call_tbv_call);
        call.setText("立即用车");
        if (estimateResult.require_level == -1) {
            remark.setVisibility(View.GONE);
            pay.setVisibility(View.GONE);
            insurance.setVisibility(View.GONE);
            server.setVisibility(View.GONE);
            price.setVisibility(View.GONE);
            taxiTipOne.setVisibility(View.VISIBLE);
            taxiTipTwo.setVisibility(View.VISIBLE);
            taxiTipTwo.setText("当前城市出租车需面付司机车费，如需发票向司机索要");
        } else {
            remark.setVisibility(View.VISIBLE);
            pay.setVisibility(View.VISIBLE);
            if (estimateResult.require_level == -2) {
                insurance.setVisibility(View.GONE);
                server.setVisibility(View.GONE);
                taxiTipTwo.setVisibility(View.VISIBLE);
                taxiTipTwo.setText("当前城市出租车支持线上付款，如需发票向司机索取");
            } else {
                taxiTipTwo.setVisibility(View.GONE);
                insurance.setVisibility(View.VISIBLE);
                server.setVisibility(View.VISIBLE);
            }
            price.setVisibility(View.VISIBLE);
            taxiTipOne.setVisibility(View.GONE);
        }
    }

    //价格显示
    private void refreshPriceViews() {
        // Works out the shown price, lowPrice, highPrice and payPrice, then sets the coupon and
        // after-coupon rows. The coupon value is taken off every shown amount, which never goes
        // below 0. A payPrice of -1 means no price, and it hides the coupon row.
        TextView priceTv = findViewById(R.id.car_call_tv_price);
        TextView timeTv = findViewById(R.id.car_call_tv_expect_time);
        TextView noCarTv = findViewById(R.id.car_call_tv_no_car);
        TextView callTipTv = findViewById(R.id.car_call_tv_call_tip);
        View welfareView = findViewById(R.id.car_call_ll_welfare);
        TextView welfareTv = findViewById(R.id.car_call_tv_welfare);
        ImageView welfareIv = findViewById(R.id.car_call_iv_welfare);
        TextBorderView callTbv = findViewById(R.id.car_call_tbv_call);
        TextView payBefore = findViewById(R.id.car_call_tv_pay_welfare);
        double welfarePrice = 0;
        if (welfare != null) {
            welfarePrice = welfare.price;
        }
        double payPrice = -1;

        if (estimateResult.require_level == 0) {
            //同时呼叫的车型
            callTbv.setText("同时呼叫经济型");
            callTipTv.setText("同时呼叫全部服务商");
            List<Estimate> typeList = new ArrayList<>();
            // Only providers whose flag is true take part. The containsKey check keeps a missing
            // key from being unboxed.
            if (estimateResult.type.containsKey("didi") && estimateResult.type.get("didi")) {
                typeList.add(estimateResult.didi);
            }
            if (estimateResult.type.containsKey("shenzhou") && estimateResult.type.get("shenzhou")) {
                typeList.add(estimateResult.shenzhou);
            }
            if (estimateResult.type.containsKey("caocao") && estimateResult.type.get("caocao")) {
                typeList.add(estimateResult.caocao);
            }
            if (estimateResult.type.containsKey("yidao") && estimateResult.type.get("yidao")) {
                typeList.add(estimateResult.yidao);
            }
            if (estimateResult.type.containsKey("shouqi") && estimateResult.type.get("shouqi")) {
                typeList.add(estimateResult.shouqi);
            }

            if (typeList.size() == 0) {
                //无可用车型
                noCarTv.setVisibility(View.VISIBLE);
                callTipTv.setVisibility(View.GONE);
            } else {
                //有可用车型
                noCarTv.setVisibility(View.GONE);
                callTipTv.setVisibility(View.VISIBLE);
                double minPrice = 0;
                double maxPrice = 0;

                // The minimum and maximum use the discounted real_price when favourable is set,
                // and price otherwise. A minPrice of 0 counts as unset, so any later price
                // replaces it. For example, providers at 30 and 42 with a coupon worth 10 show
                // 20~32, with lowPrice 30, highPrice 42 and payPrice 32.
                for (int i = 0; i < typeList.size(); i++) {
                    if (typeList.get(i) != null && typeList.get(i).estimate_price != null) {
                        if (typeList.get(i).estimate_price.favourable) {
                            if (minPrice == 0 || minPrice > typeList.get(i).estimate_price.real_price) {
                                minPrice = typeList.get(i).estimate_price.real_price;
                            }
                            if (maxPrice < typeList.get(i).estimate_price.real_price) {
                                maxPrice = typeList.get(i).estimate_price.real_price;
                            }
                        } else {
                            if (minPrice == 0 || minPrice > typeList.get(i).estimate_price.price) {
                                minPrice = typeList.get(i).estimate_price.price;
                            }
                            if (maxPrice < typeList.get(i).estimate_price.price) {
                                maxPrice = typeList.get(i).estimate_price.price;
                            }
                        }
                    }
                }

                // A range of one price is widened by 5, so a single provider at 30 shows 30~35
                // before the coupon.
                if (minPrice == maxPrice) {
                    maxPrice += 5;
                }
                lowPrice = minPrice;
                highPrice = maxPrice;
                if ((maxPrice - welfarePrice) <= 0) {
                    payPrice = 0;
                } else {
                    payPrice = maxPrice - welfarePrice;
                }

                priceTv.setText(StringUtils.formatPrice(minPrice - welfarePrice <= 0 ? 0 : minPrice - welfarePrice) +
                        "~" + StringUtils.formatPrice(maxPrice - welfarePrice <= 0 ? 0 : maxPrice - welfarePrice));
            }
        } else {
            //单一车型
            if (StringUtils.isNotEmpty(departureTime)) {
                callTbv.setText("立即预约");
            } else {
                callTbv.setText("立即用车");
            }
            callTipTv.setText("附近暂无车辆");

            boolean hasProvider = false;
            Estimate estimate = null;
            // The provider must be flagged for this type and also map to an Estimate field;
            // otherwise the no-car state is shown.
            if (estimateResult.type.containsKey(provider) && estimateResult.type.get(provider)) {
                estimate = findEstimate(estimateResult, provider);
                hasProvider = true;
            }
            if (hasProvider && estimate != null) {
                noCarTv.setVisibility(View.GONE);
                // For example, a price of 25 with a coupon worth 8 shows 17 and sets payPrice to
                // 17, while lowPrice keeps the 25 before the coupon.
                if (estimate.estimate_price.favourable) {
                    if ((estimate.estimate_price.real_price - welfarePrice) <= 0) {
                        priceTv.setText("0");
                        payPrice = 0;
                    } else {
                        priceTv.setText(StringUtils.formatPrice(estimate.estimate_price.real_price - welfarePrice));
                        payPrice = estimate.estimate_price.real_price - welfarePrice;
                    }
                    lowPrice = estimate.estimate_price.real_price;
                } else {
                    if ((estimate.estimate_price.price - welfarePrice) <= 0) {
                        priceTv.setText("0");
                        payPrice = 0;
                    } else {
                        priceTv.setText(StringUtils.formatPrice(estimate.estimate_price.price - welfarePrice));
                        payPrice = estimate.estimate_price.price - welfarePrice;
                    }
                    lowPrice = estimate.estimate_price.price;
                }

                //是否有车
                if (estimate.min_duration == null || !estimate.min_duration.has_car) {
                    callTipTv.setVisibility(View.VISIBLE);
                    timeTv.setText("0");
                } else {
                    callTipTv.setVisibility(View.GONE);
                    if (StringUtils.isNotEmpty(estimate.min_duration.min_duration)) {
                        if (Double.valueOf(estimate.min_duration.min_duration) >= 20) {
                            timeTv.setText("20");
                        } else {
                            timeTv.setText(estimate.min_duration.min_duration);
                        }
                    } else {
                        timeTv.setText("0");
                    }
                }
            } else {
                //无可用车型
                noCarTv.setVisibility(View.VISIBLE);
                callTipTv.setVisibility(View.GONE);
                priceTv.setText("0");
                timeTv.setText("0");
                lowPrice = 0;
                payPrice = -1;
            }
            // A single type has a single price, so the range collapses: highPrice equals lowPrice.
            highPrice = lowPrice;
        }

        // A coupon with id -1 does not count as a real coupon. Orange runs from index 3 to
        // length-1, so it colours only the amount, between the three-character prefix and the
        // trailing currency character.
        if (payPrice != -1 && welfare != null && welfare.id != -1) {
            welfareView.setVisibility(View.VISIBLE);
            String text =
                    "券已抵" + StringUtils.formatPrice(welfare.price) + "元";
            welfareTv.setText(new ClickableTextBuilder.SpanBuilder(text)
                    .setColor(3, text.length() - 1,
                            ContextCompat.getColor(this, R.color.text_orange))
                    .build());
        } else {
            welfareView.setVisibility(View.GONE);
        }

        // The after-coupon hint uses the personal-pay coupon. Under company pay it is worked out
        // from lowPrice and clamped at 0; under personal pay it shows payPrice, which already has
        // the coupon taken off.
        if (ownWelfare != null && ownWelfare.id != -1) {
            payBefore.setVisibility(View.VISIBLE);
            if ("Company".equals(payType)) {
                if (ownWelfare == null) {
                    payBefore.setText("暂无可用优惠券");
                } else {
                    String str;
                    if ((lowPrice - ownWelfare.price) < 0) {
                        str = "券后价0元";
                    } else {
                        str = "券后价" + StringUtils.formatPrice((lowPrice - ownWelfare.price)) + "元";
                    }
                    payBefore.setText(new ClickableTextBuilder.SpanBuilder(str)
                            .setColor(3, str.length() - 1,
                                    ContextCompat.getColor(this, R.color.text_orange))
                            .build());
                }
            } else {
                String str = "券后价" + StringUtils.formatPrice(payPrice) + "元";
                payBefore.setText(new ClickableTextBuilder.SpanBuilder(str)
                        .setColor(3, str.length() - 1,
                                ContextCompat.getColor(this, R.color.text_orange))
                        .build());
            }
        } else {
            payBefore.setVisibility(View.GONE);
        }

        // Level -2 never shows the no-car text.
        if (estimateResult.require_level == -2) {
            noCarTv.setVisibility(View.GONE);
        }
        // The pickup-wait row and the no-car tip are shown only for immediate rides.
        if (StringUtils.isNotEmpty(departureTime)) {
            callTipTv.setVisibility(View.GONE);
            View view = findViewById(R.id.car_call_ll_call_time);
            view.setVisibility(View.GONE);
        } else {
            View view = findViewById(R.id.car_call_ll_call_time);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the Estimate field that belongs to a provider key. Any other key, including "taxi"
     * and "", returns null.
     */
    private Estimate findEstimate(EstimateResult result, String type) {
        if ("didi".equals(type)) {
            return result.didi;
        } else if ("shenzhou".equals(type)) {
            return result.shenzhou;
        } else if ("caocao".equals(type)) {
            return result.caocao;
        } else if ("yidao".equals(type)) {
            return result.yidao;
        } else if ("dida".equals(type)) {
            return result.dida;
        } else if ("shouqi".equals(type)) {
            return result.shouqi;
        }
        return null;
    }

    //校验企业支付规则
    private void submitPreEstimate() {
        // Asks the server whether company payment is allowed for this ride. An immediate ride
        // sends the current time in the same format as a scheduled one.
        String newDepartureTime = departureTime;
        if (StringUtils.isEmpty(departureTime)) {
            newDepartureTime = DateUtils.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        }

        // Call-together is checked as economy (600), and level -2 is sent as level 1000.
        int requireLevel = estimateResult.require_level;
        if (estimateResult.require_level == 0) {
            requireLevel = 600;
        } else if (estimateResult.require_level == -2) {
            requireLevel = 1000;
        }

        boolean cross;
        // Equal non-empty city names or equal city ids count as a same-city trip. Two ids that are
        // both the default 0 also count as equal.
        if ((StringUtils.isNotEmpty(startCity) && startCity.equals(endCity))
                || (startCityId == endCityId)) {
            cross = false;
        } else {
            cross = true;
        }

        GetRequest getRequest =
                RequestFactory.get(ApiUrls.taxiCanUseUrl(newDepartureTime, startLng, startLat, requireLevel,
                        StringUtils.formatPrice((highPrice + lowPrice) / 2), cross));
        getRequest.tag(companyRuleTag);
        getRequest.execute(new DialogCallback<ResultResponse>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse> response) {
                // Success clears the error and redraws everything through setProvider, which
                // enables company pay again.
                companyPayError = "";
                setProvider(provider);
            }

            @Override
            public void onError(HttpResponse<ResultResponse> response) {
                // The message is always stored, so later taps on company pay show it. Only when
                // company pay is active does the screen show the message, switch to personal pay
                // and redraw.
                companyPayError = response.getException().getMessage();
                if ("Company".equals(payType)) {
                    if (StringUtils.isNotEmpty(response.getException().getMessage())) {
                        ToastUtils.show(CarCallActivity.this, response.getException().getMessage());
                    }
                    payType = "Own";
                    setProvider(provider);
                }
            }
        });
    }

    /**
     * Draws the insurance row and updates insured. Under company pay, insurance is forced on and
     * its checkbox locked in two cases: the default provider key with company taxi insurance, or
     * other company insurance or a setting that forbids cancelling. In every other case the user's
     * choice buy applies.
     */
    private void refreshInsuranceViews(boolean buy, boolean update) {
        ImageView insuTips = findViewById(R.id.car_call_iv_insu_tip);
        TextView insuName = findViewById(R.id.car_call_tv_insu_name);
        ImageView insuCheck = findViewById(R.id.car_call_iv_insurance);
        ImageView insuCancel = findViewById(R.id.car_call_iv_insu_cancel_tip);

        if ("Company".equals(payType) && "didi".equals(provider) && userInfo.buy_taxi_insurance) {
            insured = true;
            insuCheck.setEnabled(false);
            insuTips.setVisibility(View.GONE);
            insuCancel.setVisibility(View.GONE);
            insuCheck.setImageResource(R.mipmap.person_icon_choice_select);
            insuName.setText(StringUtils.isEmpty(userInfo.taxi_insurance_name) ? "" : userInfo.taxi_insurance_name);
        } else if ("Company".equals(payType) && (userInfo.buy_other_insurance
                || !userInfo.all_taxi_insurance_settings.cancel_setting)) {
            insured = true;
            insuCheck.setEnabled(false);
            insuTips.setVisibility(View.VISIBLE);
            insuCancel.setVisibility(View.GONE);
            insuCheck.setImageResource(R.mipmap.person_icon_choice_select);
            insuName.setText(StringUtils.isEmpty(userInfo.other_taxi_insurance_name) ? "" : userInfo.other_taxi_insurance_name);
        } else {
            insured = buy;
            insuCheck.setEnabled(true);
            insuTips.setVisibility(View.VISIBLE);
            // The tip shows for 3 seconds, and only until message 0 clears its preference flag.
            // Removing any pending message 0 first keeps an earlier timer from cutting the new one
            // short.
            if (!update &&
                    PreferenceUtil.getBoolean(this, "EnterPrise_first_start", "CarCallInsuTip", true)) {
                insuCancel.setVisibility(View.VISIBLE);
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 3000);
            } else {
                insuCancel.setVisibility(View.GONE);
            }
            if (buy) {
                insuCheck.setImageResource(R.mipmap.person_icon_choice_select);
            } else {
                insuCheck.setImageResource(R.mipmap.person_icon_choice_normal);
            }
            insuName.setText(StringUtils.isEmpty(userInfo.other_taxi_insurance_name) ? "" : userInfo.other_taxi_insurance_name);
        }
    }

    /**
     * Message 0 hides the insurance tip and marks it as seen, so it does not show again. The
     * Handler is built while the activity is constructed, so it runs on that thread's looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    findViewById(R.id.car_call_iv_insu_cancel_tip).setVisibility(View.GONE);
                    if (PreferenceUtil.getBoolean(CarCallActivity.this, "EnterPrise_first_start",
                            "CarCallInsuTip", true)) {
                        PreferenceUtil.putBoolean(CarCallActivity.this, "EnterPrise_first_start",
                                "CarCallInsuTip", false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    //切换支付方式显示
    private void updatePayer(String type) {
        // Stores the pay type, swaps the two button backgrounds and shows the required-remark
        // marker when the remark is mandatory for company pay and none has been written. It then
        // redraws insurance, which can force insured, and the server and price rows, which read
        // payType.
        View person = findViewById(R.id.car_call_ll_pay_person);
        View company = findViewById(R.id.car_call_ll_pay_company);
        ImageView remarkTip = findViewById(R.id.car_call_iv_remark_tag);

        payType = type;
        if ("Company".equals(payType)) {
            person.setBackgroundResource(R.drawable.shape_bg_white_bd_dark_gray_x2_c6);
            company.setBackgroundResource(R.drawable.shape_bg_blue_bd_blue_gray_x2_c6);

            if (PreferenceUtil.getBoolean(this, "EnterPrise_UserInfo", "WriteNote", false)
                    && "Company".equals(payType) && StringUtils.isEmpty(remarkUse)) {
                remarkTip.setVisibility(View.VISIBLE);
            } else {
                remarkTip.setVisibility(View.GONE);
            }
        } else {
            person.setBackgroundResource(R.drawable.shape_bg_blue_bd_blue_gray_x2_c6);
            company.setBackgroundResource(R.drawable.shape_bg_white_bd_dark_gray_x2_c6);

            remarkTip.setVisibility(View.GONE);
        }

        refreshInsuranceViews(insured, false);
        refreshServerViews();
    }

    /**
     * Applies the results of the three picker screens; cancelled results change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //乘车人信息压回界面
        if (requestCode == 100 && resultCode == RESULT_OK) {
            // A picked passenger always switches to mode 1, even when it is the user themself.
            firstPerson = false;
            contact = (CommonContact) data.getExtras().get("CommonContact");
            isLightColor(1);
        } else if (requestCode == 200 && resultCode == RESULT_OK) {
            //写入备注信息
            remarkUse = data.getStringExtra("remark_use");
            projectCenter = (ProjectCenter) data.getExtras().get("remark_attri");
            remarkMemo = data.getStringExtra("remark_memo");
            TextView remark = findViewById(R.id.car_call_tv_remark);
            remark.setText(BaseBean.getRemark(remarkUse, projectCenter == null ? "" : projectCenter.name, remarkMemo));

            // pendingCall is set only by the required-remark dialog. Once a remark has been
            // returned, the call that was interrupted runs again.
            if (pendingCall) {
                pendingCall = false;
                validateAndCall();
            }
        }

        if (requestCode == 300 && resultCode == RESULT_OK) {
            // Only the price is redrawn, and ownWelfare keeps its current value.
            welfare = (WelfareBean) data.getExtras().get("WelfareBean");
            refreshPriceViews();
        }
    }

    /**
     * Stays true until a remark result with RESULT_OK arrives.
     */
    private boolean pendingCall = false;

    /**
     * Checks every rule before ordering. Under approval with company pay, the start and end cities
     * must both be in the approval's city list, and the departure time must fall within begin_at
     * and end_at. The car type, found with getCarTypeNameByLevel, must also be in the approval's
     * types list.
     */
    private void validateAndCall() {
        //如果是审批用车
        if (approveId != -1 && "Company".equals(payType)) {
            //判定城市是否在规则内
            List<ApprovalItemCity> citys = approvalDetail.cities;
            // The city check is skipped when the list is empty or the start city id is unknown (0
            // or less).
            if (citys != null && citys.size() > 0 && startCityId > 0) {
                boolean startCityMatch = false;
                boolean endCityMatch = false;
                for (int i = 0; i < citys.size(); i++) {
                    if (startCityId == citys.get(i).id) {
                        startCityMatch = true;
                    }
                    if (endCityId == citys.get(i).id) {
                        endCityMatch = true;
                    }
                }
                if (!startCityMatch) {
                    ToastUtils.show(this, "出发城市不符合审批规则，请重新选择");
                    return;
                }
                if (!endCityMatch) {
                    ToastUtils.show(this, "到达城市不符合审批规则，请重新选择");
                    return;
                }
            }

            //判定时间是否在规则内
            long departure;
            // Without a calendar date the ride counts as leaving now; otherwise departureTime is
            // parsed with the same pattern the approval bounds use.
            if (calendarDate == null) {
                departure = System.currentTimeMillis();
            } else {
                departure = DateUtils.parseDate(departureTime, "yyyy-MM-dd HH:mm:ss").getTime();
            }
            if (StringUtils.isNotEmpty(approvalDetail.begin_at)) {
                if ((departure - DateUtils.parseDate(approvalDetail.begin_at,
                        "yyyy-MM-dd HH:mm:ss").getTime()) < 0) {
                    ToastUtils.show(this, "用车时间不符合审批规则，请重新选择");
                    return;
                }
            }
            if (StringUtils.isNotEmpty(approvalDetail.end_at)) {
                if ((DateUtils.parseDate(approvalDetail.end_at,
                        "yyyy-MM-dd HH:mm:ss").getTime() - departure) < 0) {
                    ToastUtils.show(this, "用车时间不符合审批规则，请重新选择");
                    return;
                }
            }

            //判定车型是否在规则内
            List<ApprovalItemTypy> types = approvalDetail.types;
            // The car-type check is skipped for the "taxi" provider and for an empty provider.
            if (!"taxi".equals(provider) && types != null && types.size() > 0
                    && StringUtils.isNotEmpty(provider)) {
                boolean flagOne = false;
                boolean flagTwo = false;
                for (int i = 0; i < types.size(); i++) {
                    if ("经济型".equals(types.get(i).name)) {
                        flagOne = true;
                    }
                    if (getCarTypeNameByLevel().equals(types.get(i).name)) {
                        flagTwo = true;
                    }
                }
                if ("".equals(provider)) {
                    if (!flagOne) {
                        ToastUtils.show(this, "选择车型不符合审批规则，请重新选择");
                        return;
                    }
                } else {
                    if (!flagTwo) {
                        ToastUtils.show(this, "选择车型不符合审批规则，请重新选择");
                        return;
                    }
                }
            }
        }

        // An estimate that has not been loaded is fetched instead of ordered, so the user must tap
        // call again once it arrives.
        if ((estimateResult.rule > 0 && estimateResult.require_level > 0 && !estimateResult.hasGetData)
                || (estimateResult.rule == -2 && !estimateResult.hasGetData)) {
            //当前没有数据，重新获取
            fetchEstimate(estimateResult.rule, estimateResult.require_level);
        } else {
            if (estimateResult.require_level != -1) {
                if (estimateResult.getServerType().size() == 0) {
                    ToastUtils.show(this, "当前车型暂无服务商可用，请选择其他车型");
                    return;
                }
            }

            // Level -1 needs its preloaded entry, and level -2 needs its provider flag to be true.
            if (estimateResult.require_level == -1 && priceRule.getEstimateResult("-1") == null) {
                ToastUtils.show(this, "出租车服务暂不可用，请选择其他车型");
            } else if (estimateResult.require_level == -2
                    && (!estimateResult.type.containsKey("dida") || !estimateResult.type.get("dida"))) {
                ToastUtils.show(this, "出租车服务暂不可用，请选择其他车型");
            } else {
                boolean writeNote = PreferenceUtil.getBoolean(this, "EnterPrise_UserInfo", "WriteNote", false);
                // A mandatory remark under company pay opens a dialog, whose confirm button leads
                // to the remark screen.
                if (estimateResult.require_level != -1 && writeNote
                        && "Company".equals(payType) && StringUtils.isEmpty(remarkUse)) {
                    DialogUtils.showConfirmDialog(this, "企业支付备注必填", "企业支付请补充填写备注信息",
                            "稍等下", "去填写", CarCallActivity::dismissDialog, this::onRemarkDialogConfirm);
                } else {
                    // A result of -1 is treated as the 5000 ms window having passed since the last
                    // order. lastCallTime is stamped before the request, so taps inside the window
                    // only show the seconds left.
                    if (DateUtils.remainingSeconds(lastCallTime, 5000L) == -1) {
                        lastCallTime = System.currentTimeMillis();
                        createOrder();
                    } else {
                        ToastUtils.show(this,
                                "请等待" + DateUtils.remainingSeconds(lastCallTime, 5000L) + "秒后再操作");
                    }
                }
            }
        }
    }

    private long lastCallTime;

    /**
     * Negative button of the remark dialog: it only closes the dialog.
     */
    static final void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Sets pendingCall before reusing the remark click, so that onActivityResult calls
     * validateAndCall again once the remark is saved.
     */
    final void onRemarkDialogConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        pendingCall = true;
        onClick(findViewById(R.id.car_call_tv_remark));
    }

    /**
     * The reverse of the car-label mapping, used to compare with the approval's type names. Both
     * taxi levels map to the taxi label, and call-together or any unknown level maps to "".
     */
    private String getCarTypeNameByLevel() {
        if (estimateResult.require_level == -1 || estimateResult.require_level == -2) {
            return "出租车";
        } else if (estimateResult.require_level == 600) {
            return "经济型";
        } else if (estimateResult.require_level == 900) {
            return "优享型";
        } else if (estimateResult.require_level == 100) {
            return "舒适型";
        } else if (estimateResult.require_level == 400) {
            return "商务型";
        } else if (estimateResult.require_level == 200) {
            return "豪华型";
        }
        return "";
    }

    //创建订单
    private void createOrder() {
        // The address is saved to history before the request, so it is kept even when the order
        // fails.
        saveHistoryAddress();

        PostRequest<ResultResponse<CarOrder>> postRequest =
                RequestFactory.post(ApiUrls.allTaxisUrl);
        postRequest.tag(createOrderTag);
        postRequest.params(buildOrderParams());
        postRequest.execute(new DialogCallback<ResultResponse<CarOrder>>(this, "创建订单中...") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<CarOrder>> response) {
                CarOrder order = response.body().data;
                if (order != null) {
                    ToastUtils.show(CarCallActivity.this, "创建订单成功");
                    Intent intent = new Intent(CarCallActivity.this, CarWaitActivity.class);
                    // A call-together order is followed by its call_together_no; any other order
                    // is followed by its own number.
                    if (StringUtils.isEmpty(order.service_order.call_together_no)) {
                        intent.putExtra("order_no", order.no);
                    } else {
                        intent.putExtra("order_no", order.service_order.call_together_no);
                    }
                    intent.putExtra("Latlng_from", new LatLng(startLat, startLng));
                    startActivity(intent);
                } else {
                    ToastUtils.show(CarCallActivity.this, "创建订单失败");
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<CarOrder>> response) {
                // Error codes 20052 (with the default provider key) and 20051 open a web page with
                // the titles "banned user" or "recording authorization", and the exception message
                // is used as the URL. Any other error shows the message as a toast.
                if ("didi".equals(provider) && ((MyResponseException) response.getException()).code == 20052 ||
                        ((MyResponseException) response.getException()).code == 20051) {
                    startActivity(new Intent(CarCallActivity.this, MyWebActivityKT.class)
                            .putExtra("hasTitle", true).putExtra("title",
                                    ((MyResponseException) response.getException()).code == 20052 ? "封禁用户" : "录音授权")
                            .putExtra("url", response.getException().getMessage()));
                } else {
                    ToastUtils.show(CarCallActivity.this, response.getException().getMessage());
                }
            }
        });
    }

    /**
     * Builds the form for the order request. Call-together and both taxi levels are sent as rule
     * 301 and level 600; the real type goes in source.
     */
    private Map<String, String> buildOrderParams() {
        Map<String, String> params = new HashMap<>();
        //基本信息
        params.put("city_id", startCityId + "");
        params.put("flat", startLat + "");
        params.put("flng", startLng + "");
        params.put("start_name", startAddress.trim());
        params.put("tlat", endLat + "");
        params.put("tlng", endLng + "");
        params.put("end_name", endAddress.trim());
        params.put("end_address", endAddressContent.trim());
        params.put("app_time", DateUtils.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));

        //车型信息
        if (estimateResult.require_level == 0 || estimateResult.require_level == -1
                || estimateResult.require_level == -2) {
            params.put("rule", "301");
            params.put("require_level", "600");
        } else {
            params.put("rule", estimateResult.rule + "");
            params.put("require_level", estimateResult.require_level + "");
        }

        // A level -1 taxi order is always immediate, paid personally and sent with estimate_price
        // 0 and without remark fields.
        if (estimateResult.require_level == -1) {
            params.put("source", "taxi");
            params.put("estimate_price", "0");
            params.put("pay_type", "Own");
            params.put("type", "0");
            params.put("departure_time", DateUtils.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        } else {
            // The estimate sent is the midpoint of the range; for example, lowPrice 30 and
            // highPrice 42 give 36.0.
            params.put("source", estimateResult.getServerIndexParam(provider));
            params.put("estimate_price", (lowPrice + highPrice) / 2 + "");
            params.put("pay_type", payType);
            params.put("type", (StringUtils.isEmpty(departureTime) ? 0 : 1) + "");
            if (StringUtils.isEmpty(departureTime)) {
                params.put("departure_time", "");
            } else {
                params.put("departure_time", departureTime);
            }
            params.put("memo_category", remarkUse);
            params.put("project_id", projectCenter == null ? "" : (projectCenter.id + ""));
            params.put("memo", remarkMemo);
        }

        //乘车人信息
        params.put("instead_call", insteadCallMode + "");
        params.put("passenger_name", contact.name);
        params.put("passenger_phone", contact.mobile);

        if (approveId != -1) {
            params.put("approve_id", approveId + "");
            params.put("approve_item_id", approveItemId);
        }

        // Insurance details are sent only for levels 0 and above. Missing values are stored as
        // null, which HashMap accepts. The sex value is "1" for "male" and "0" for anything else.
        if (estimateResult.require_level >= 0 && insured) {
            params.put("insured", "true");
            if (StringUtils.isNotEmpty(contact.birthday)) {
                params.put("birthday", contact.birthday);
            } else {
                params.put("birthday", null);
            }
            if (StringUtils.isNotEmpty(contact.sex)) {
                params.put("sex", "male".equals(contact.sex) ? "1" : "0");
            } else {
                params.put("sex", null);
            }
            if (contact.getDefaultCertificate() != null) {
                params.put("id_type", CertificateType.switchIdType(contact.getDefaultCertificate().kind));
                params.put("id_no", contact.getDefaultCertificate().no);
            } else {
                params.put("id_type", null);
                params.put("id_no", null);
            }
        } else {
            params.put("insured", "false");
        }

        // Device id and IP are read only with the phone-state permission; otherwise, or when
        // either value is empty, "unknown" is sent.
        if (UserPermissionActivity.hasPermission(this, permissions[0])) {
            params.put("device_uuid", StringUtils.isEmpty(DeviceUtils.getDeviceId(this)) ?
                    "unknown" : DeviceUtils.getDeviceId(this));
            params.put("device_ip", StringUtils.isEmpty(DeviceUtils.getLocalIpAddress()) ? "unknown" : DeviceUtils.getLocalIpAddress());
        } else {
            params.put("device_uuid", "unknown");
            params.put("device_ip", "unknown");
        }
        params.put("app_version", "1.0.0");

        return params;
    }

    /**
     * Only index 0 is used, for the device-id check in buildOrderParams.
     */
    private String[] permissions = {"android.permission.READ_PHONE_STATE"};

    private DbManager addressDb;

    /**
     * The database handle is fetched on first use. Each call stores both endpoints, with their
     * cities and the time, as one history entry.
     */
    private void saveHistoryAddress() {
        if (addressDb == null) {
            addressDb = DbManager.getInstance(this);
        }

        CarHisAddress hisAddress = new CarHisAddress();
        hisAddress.start_address_name = startAddress;
        hisAddress.start_address_displayname = startAddressContent;
        hisAddress.start_lat = startLat;
        hisAddress.start_lng = startLng;
        hisAddress.start_city = startCity;
        hisAddress.start_city_id = startCityId;

        hisAddress.end_address_name = endAddress;
        hisAddress.end_address_displayname = endAddressContent;
        hisAddress.end_lat = endLat;
        hisAddress.end_lng = endLng;
        hisAddress.end_city = endCity;
        hisAddress.end_city_id = endCityId;
        hisAddress.save_time = System.currentTimeMillis();

        addressDb.saveHisAddress(hisAddress);
    }

    /**
     * Returns false; all trip coordinates here come from the launching Intent.
     */
    @Override
    protected boolean isLocationRequired() {
        return false;
    }

    /**
     * Coupon for personal pay, used by the after-coupon hint; refreshServerViews sets it together
     * with welfare.
     */
    private WelfareBean ownWelfare;
    private ArrayList<WelfareBean> welfareList;
    private String startAddress;
    private String endAddress;
    private int startCityId;
    private int endCityId;
    private String startCity;
    private String endCity;
    private double startLat;
    private double startLng;
    private double endLat;
    private double endLng;

    /**
     * Addresses shown with each endpoint. The Intent values read in onResetClicked replace these
     * defaults.
     */
    private String startAddressContent = "";
    private String endAddressContent = "";
    /**
     * Provider key. It holds "taxi" for level -1, the level's own key for -2 and "" for
     * call-together, and it is mapped to source in the order.
     */
    private String provider = "didi";
    /**
     * 0 books for the user, 1 books for the contact; the value is sent as instead_call.
     */
    private int insteadCallMode = 0;

    private boolean insured = false;
    /**
     * Either "Company" or "Own". A failed company-rule check can switch it to "Own".
     */
    private String payType = "Company";
    private String remarkUse = "";
    private ProjectCenter projectCenter;
    private String remarkMemo = "";
}
