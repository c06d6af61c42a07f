/*
 * Shows round-trip international flight details, outbound and return, with fare options, and leads
 * to the round-trip order screen. onCreate reads the extras, onSureClicked binds views and
 * listeners, and onResetClicked fills route labels, durations, both segment lists and the fare
 * list; the calls must stay in that order. The confirm button forwards the stored data to
 * FlightDoubleOrderActivity directly, while bookPrice first posts the chosen fare's price key and
 * adds the returned BKBean. Both trips must be present in the search and verify results, because
 * onResetClicked reads them unconditionally.
 */
package com.elrevex.enterprisehouse100.flight.international.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.flight.international.adapter.FlightSegmentAdapter;
import com.elrevex.enterprisehouse100.flight.international.adapter.PriceAdapter;
import com.elrevex.enterprisehouse100.flight.international.bean.BKBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightServiceResultBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightServiceVerifyBean;
import com.elrevex.enterprisehouse100.flight.international.bean.PriceInfoBean;
import com.elrevex.enterprisehouse100.hotel.wight.MyRecycleView;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.ImageLoader;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.MyListView;
import com.elrevex.enterprisehouse100.view.TextBorderView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 航班详情
 */
public class FlightDoubleDetailActivity extends BaseActivity {
    private ImageView backButton;//返回按钮
    private TextBorderView confirmButton;//确认选择查看机票
    private MyListView goDetailList;//去程-详情列表
    private MyListView backDetailList;//返程-详情列表
    private City fromCity, togoCity;//始发城市,到达城市
    private FlightSegmentAdapter goAdapter;//去程-詳情單程適配器
    private FlightSegmentAdapter backAdapter;//返程-詳情單程適配器
    private TextView fromCityText, togoCityText;//始发城市，到达城市
    private FlightServiceResultBean serviceResult;//搜索返回实例
    private FlightServiceVerifyBean verifyBean;//验证返回实例
    private CalendarDate startDate, endDate;//出行日期，返回日期
    private int approveId;//审批单Id
    private String approveItemId;//审批单关联项
    private TextView priceText;//价格
    private String cabinType;//舱位等级
    private TextView goDetailData, goDetailTime, backDetailData, backDetailTime;
    private TextView remainSeatText;
    private FlightOrderBean approvalDetail;
    private TextView goCabin, backCabin;
    private MyRecycleView priceRecycle;
    private PriceAdapter priceAdapter;
    /**
     * Tag attached to the booking request, e.g.
     * "FlightDoubleDetailActivity_intl_double_detail_bk".
     */
    public final String bkTag = getClass().getSimpleName() + "_intl_double_detail_bk";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageLoader.init(this);
        setContentView(R.layout.activity_flight_double_detail);
        readIntentExtras();
        onSureClicked();
        onResetClicked();
    }

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        serviceResult = (FlightServiceResultBean) extras.get("ServiceResult");
        // -1 marks a booking without an approval form; approval extras are forwarded only for
        // other values.
        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");//审批单关联项
        approvalDetail = (FlightOrderBean) getIntent().getExtras().get("approvalDetail");
        verifyBean = (FlightServiceVerifyBean) extras.get("Verify");
        fromCity = (City) extras.get("fromCity");
        togoCity = (City) extras.get("togoCity");
        // Stored unchanged and forwarded only by bookPrice; this screen does not display it.
        cabinType = (String) extras.get("cabinType");//单舱位等级
        startDate = (CalendarDate) extras.get("startDate");
        endDate = (CalendarDate) extras.get("endDate");
    }

    private void onSureClicked() {
        backButton = (ImageView) findViewById(R.id.flight_back);//后退
        fromCityText = (TextView) findViewById(R.id.flight_from_city);//出发地
        togoCityText = (TextView) findViewById(R.id.flight_togo_city);//目的地
        goDetailList = (MyListView) findViewById(R.id.flight_double_go_detail_list);//机票详情
        backDetailList = (MyListView) findViewById(R.id.flight_double_back_detail_list);//机票详情
        goCabin = (TextView) findViewById(R.id.go_cabin);//去程舱位等级
        backCabin = (TextView) findViewById(R.id.back_cabin);//返程舱位等级
        confirmButton = (TextBorderView) findViewById(R.id.order_confirm);//确认按钮绑定
        priceText = (TextView) findViewById(R.id.price);//选择的舱位价格
        remainSeatText = (TextView) findViewById(R.id.remain_seat);//舱位提示
        goDetailData = (TextView) findViewById(R.id.go_detail_data);
        goDetailTime = (TextView) findViewById(R.id.go_detail_time);//显示总飞行时间
        backDetailData = (TextView) findViewById(R.id.back_detail_data);
        backDetailTime = (TextView) findViewById(R.id.back_detail_time);//显示总飞行时间
        ImageView unrealLineView = (ImageView) findViewById(R.id.unreal_line_view);//虚线
        priceRecycle = (MyRecycleView) findViewById(R.id.price_recycle);

        //使用软件绘制
        unrealLineView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        //点击事件
        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    private void onResetClicked() {
        // The origin shows its short_name up to the first "/", or whole when it has none.
        fromCityText.setText(fromCity.short_name.contains("/") ? fromCity.short_name.split("/")[0] : fromCity.short_name);
        // toCity stays "" when togoCity is null or its name is empty; otherwise it is the part
        // before the first "/", e.g. "BBB/bb" gives "BBB". It is reused for the destination label
        // and both route lines.
        String toCity = "";
        if (togoCity != null && StringUtils.isNotEmpty(togoCity.short_name)) {
            toCity = togoCity.short_name.split("/")[0];//到达地
        }
        togoCityText.setText(toCity);
        goDetailData.setText((fromCity.short_name.contains("/") ? fromCity.short_name.split("/")[0] : fromCity.short_name)
                + "-" + toCity);
        // Each verify-trip duration is a minute string converted to milliseconds, e.g. "90" gives
        // 90 * 60 * 1000 = 5,400,000 ms; a non-numeric value throws NumberFormatException.
        goDetailTime.setText(DateUtils.formatMillisDuration(Long.parseLong(verifyBean.goTrip.getDuration()) * 60 * 1000));//显示总飞行时间
        // The return line reverses the pair, e.g. "BBB-AAA" for an outbound "AAA-BBB".
        backDetailData.setText(toCity + "-" + (fromCity.short_name.contains("/") ? fromCity.short_name.split("/")[0] : fromCity.short_name));
        backDetailTime.setText(DateUtils.formatMillisDuration(Long.parseLong(verifyBean.backTrip.getDuration()) * 60 * 1000));//显示总飞行时间

        // Segments come from the search result; the go adapter receives false and the back adapter
        // true as the third argument.
        goAdapter = new FlightSegmentAdapter(this, serviceResult.getGoTrip().getFlightSegments(), false);
        goDetailList.setAdapter(goAdapter);
        backAdapter = new FlightSegmentAdapter(this, serviceResult.getBackTrip().getFlightSegments(), true);
        backDetailList.setAdapter(backAdapter);
        priceRecycle.setLayoutManager(new LinearLayoutManager(this));
        // Every fare entry in the verify result is listed; priceText is not filled here.
        priceAdapter = new PriceAdapter(this, verifyBean.priceInfo);
        priceRecycle.setAdapter(priceAdapter);
    }


    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.flight_back:
                finish();
                break;
            case R.id.order_confirm://进入下单界面
                // The confirm path sends no isSingle, cabinType, priceInfoBean or BKBean; only
                // bookPrice adds those.
                Intent intent = new Intent(this, FlightDoubleOrderActivity.class);
                intent.putExtra("ServiceResult", serviceResult);
                intent.putExtra("Verify", verifyBean);
                intent.putExtra("fromCity", fromCity);
                intent.putExtra("togoCity", togoCity);
                intent.putExtra("startDate", startDate);
                intent.putExtra("endDate", endDate);
                if (approveId != -1) {/*如果是审批单预定*/
                    intent.putExtra("approve_id", approveId);
                    intent.putExtra("approve_item_id", approveItemId);
                    intent.putExtra("approvalDetail", approvalDetail);
                }
                startActivity(intent);
                break;
            default:
                break;

        }
    }


    /**
     * 预定
     */
    public void bookPrice(final PriceInfoBean priceInfo) {
        String priceKey = priceInfo.getPriceKey();
        try {
            // The price key is URL-encoded as UTF-8; if encoding throws, the unencoded key is
            // posted.
            priceKey = URLEncoder.encode(priceKey, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        PostRequest request = RequestFactory.post(ApiUrls.INTL_FLIGHT_BK).tag(bkTag);
        request.params("price_key", priceKey);
        request.execute(new DialogCallback<ResultResponse<BKBean>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<BKBean>> response) {
                BKBean data = response.body().data;
                Intent intent = new Intent(FlightDoubleDetailActivity.this, FlightDoubleOrderActivity.class);
                intent.putExtra("ServiceResult", serviceResult);
                intent.putExtra("Verify", verifyBean);
                intent.putExtra("fromCity", fromCity);
                intent.putExtra("togoCity", togoCity);
                intent.putExtra("priceInfoBean", priceInfo);
                // Hard-coded to false, since this screen only builds round-trip bookings.
                intent.putExtra("isSingle", false);
                intent.putExtra("startDate", startDate);
                intent.putExtra("endDate", endDate);
                intent.putExtra("BKBean", data);
                intent.putExtra("cabinType", cabinType);//单舱位等级
                if (approveId != -1) {/*如果是审批单预定*/
                    intent.putExtra("approve_id", approveId);
                    intent.putExtra("approve_item_id", approveItemId);
                    intent.putExtra("approvalDetail", approvalDetail);
                }
                FlightDoubleDetailActivity.this.startActivity(intent);
            }

            @Override
            public void onError(HttpResponse<ResultResponse<BKBean>> response) {
                // A failure only shows the exception message as a toast, leaving the user on this
                // screen.
                ToastUtils.show(FlightDoubleDetailActivity.this, response.getException().getMessage());
            }
        });
    }
}
