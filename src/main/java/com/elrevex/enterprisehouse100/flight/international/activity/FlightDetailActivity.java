/*
 * Shows one-way international flight details with fare options and leads to order entry. onCreate
 * reads the cities, search and verify results, dates, cabin type and optional approval data from
 * the intent, then onSureClicked binds the views and fills the route, duration, segment list and
 * fare list. Two paths reach FlightOrderActivity: the confirm button forwards the stored data
 * directly, while bookPrice first posts the chosen fare's price key and forwards the returned
 * BKBean as well. onRestart warns when the shown data is more than 15 minutes old.
 */
package com.elrevex.enterprisehouse100.flight.international.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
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
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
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
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.MyListView;
import com.elrevex.enterprisehouse100.view.TextBorderView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 国际航班详情
 */
public class FlightDetailActivity extends BaseActivity {
    private ImageView flightBack;//返回按钮
    private TextView fromCityText;//始发城市名
    private TextView togoCityText;//到达城市名
    private MyListView detailListView;//详情列表
    private TabLayout detailTabLayout;//tab标题选项
    private ViewPager detailPager;//viewPager
    private TextBorderView confirmButton;//确认选择查看机票
    private City fromCity, togoCity;//始发城市,到达城市
    private FlightSegmentAdapter segmentAdapter;//詳情單程適配器
    private FlightServiceResultBean serviceResult;//搜索返回实例
    private FlightServiceVerifyBean verifyBean;//验证返回实例
    /**
     * Set when the activity instance is created and moved forward only from the stale-data
     * dialog's button; onRestart measures the data's age against it.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Tag attached to the booking request, e.g. "FlightDetailActivity_intl_detail_bk".
     */
    public final String bkTag = getClass().getSimpleName() + "_intl_detail_bk";
    private boolean isSingle;//是否是单程
    private int approveId;//审批单Id
    private String approveItemId;//审批单关联项
    private LinearLayout text1Layout, text2Layout;
    private CalendarDate startDate, endDate;//出行日期，返回日期
    private TextView priceText;//价格
    private MyRecycleView priceRecycle;
    private PriceAdapter priceAdapter;
    private FlightOrderBean approvalDetail;
    private TextView goDetailData, goDetailTime;
    private TextView cabinTypeText;
    private String cabinType;
    private TextView remainSeatText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageLoader.init(this);
        setContentView(R.layout.activity_flight_detail);
        readIntentExtras();
        onSureClicked();
    }

    private void readIntentExtras() {
        fromCity = (City) getIntent().getExtras().get("fromCity");
        togoCity = (City) getIntent().getExtras().get("togoCity");
        // Defaults to true when the extra is absent, so a missing flag means one-way.
        isSingle = getIntent().getBooleanExtra("isSingle", true);
        // -1 marks a booking made without an approval form; onClick and bookPrice forward the
        // approval extras only for other values.
        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");//审批单关联项
        approvalDetail = (FlightOrderBean) getIntent().getExtras().get("approvalDetail");
        startDate = (CalendarDate) getIntent().getExtras().get("startDate");
        endDate = (CalendarDate) getIntent().getExtras().get("endDate");
        verifyBean = (FlightServiceVerifyBean) getIntent().getExtras().get("Verify");
        serviceResult = (FlightServiceResultBean) getIntent().getExtras().get("ServiceResult");
        cabinType = (String) getIntent().getExtras().get("cabinType");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        /* 距离上次查询超过15分钟，提示需要重新查询 */
        final long now = System.currentTimeMillis();
        // 15 * 60 * 1000 = 900000 ms. Example: created at time t and restarted at t + 16 min, the
        // dialog appears; pressing its button sets startTime to that restart time, so the next
        // warning needs another 15 minutes after it. startTime changes only in the button handler.
        if (now >= startTime + 15 * 60 * 1000) {
            DialogUtils.showDialog(this, -1, "代理商信息可能有变,请重新查询", "确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            /* 重新开始计算新的有效时间 */
                            startTime = now;
                            dialog.dismiss();
                        }
                    });
        }
    }

    private void onSureClicked() {
        //绑定控件
        goDetailData = (TextView) findViewById(R.id.go_detail_data);
        goDetailTime = (TextView) findViewById(R.id.go_detail_time);//显示总飞行时间
        flightBack = (ImageView) findViewById(R.id.flight_detail_back);//返回按钮
        fromCityText = (TextView) findViewById(R.id.flight_detail_from_city);//出发地
        togoCityText = (TextView) findViewById(R.id.flight_detail_togo_city);//目的地
        detailListView = (MyListView) findViewById(R.id.detail_list_view);//机票详情
        detailTabLayout = (TabLayout) findViewById(R.id.detail_tab_layout);
        detailPager = (ViewPager) findViewById(R.id.detail_pager);
        text1Layout = (LinearLayout) findViewById(R.id.text_1);
        text2Layout = (LinearLayout) findViewById(R.id.text_2);
        cabinTypeText = (TextView) findViewById(R.id.cabin_type);
        confirmButton = (TextBorderView) findViewById(R.id.comfirm);//确认按钮绑定
        remainSeatText = (TextView) findViewById(R.id.remain_seat);//舱位提示
        priceText=(TextView) findViewById(R.id.price);//选择的舱位价格
        priceRecycle=(MyRecycleView)findViewById(R.id.price_recycle);
        //点击事件
        confirmButton.setOnClickListener(this);
        flightBack.setOnClickListener(this);

        // Each city shows only its text before the first "/", e.g. "AAA/aa" becomes "AAA"; names
        // without "/" are shown whole.
        fromCityText.setText(fromCity.short_name.contains("/") ? fromCity.short_name.split("/")[0] : fromCity.short_name);
        togoCityText.setText(togoCity.short_name.contains("/") ? togoCity.short_name.split("/")[0] : togoCity.short_name);
        // The label is FlightListUtils.getCabinName applied to the raw cabinType extra.
        cabinTypeText.setText(FlightListUtils.getCabinName(cabinType));
        goDetailData.setText((fromCity.short_name.contains("/") ? fromCity.short_name.split("/")[0] : fromCity.short_name)
                + "-" + (togoCity.short_name.contains("/") ? togoCity.short_name.split("/")[0] : togoCity.short_name));
        // The verify result's duration is a numeric string of minutes converted to milliseconds:
        // "135" gives 135 * 60 * 1000 = 8,100,000 ms. A non-numeric string makes Long.parseLong
        // throw NumberFormatException.
        goDetailTime.setText(DateUtils.formatMillisDuration(Long.parseLong(verifyBean.goTrip.getDuration()) * 60 * 1000));//显示总飞行时间
        // Segments come from the search result's go trip, while the duration above comes from the
        // verify result.
        segmentAdapter = new FlightSegmentAdapter(this, serviceResult.getGoTrip().getFlightSegments(), true);
        detailListView.setAdapter(segmentAdapter);
        // The two connection labels are shown only when the trip has more than one segment.
        if(serviceResult.getGoTrip().getFlightSegments().size()>1){
            text1Layout.setVisibility(View.VISIBLE);
            text2Layout.setVisibility(View.VISIBLE);
        }else{
            text1Layout.setVisibility(View.GONE);
            text2Layout.setVisibility(View.GONE);
        }
        detailTabLayout.setupWithViewPager(detailPager);
        // The headline price is the ry_price of the first fare entry, so priceInfo must hold at
        // least one item; the whole list then goes to PriceAdapter.
        priceText.setText("¥" + verifyBean.priceInfo.get(0).getRy_price());
        priceRecycle.setLayoutManager(new LinearLayoutManager(this));
        priceAdapter = new PriceAdapter(this,verifyBean.priceInfo);
        priceRecycle.setAdapter(priceAdapter);

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.comfirm:
                // The confirm path skips the booking request, so no BKBean or priceInfoBean is
                // sent. Its cabin extra is the display name from getCabinName, whereas bookPrice
                // sends the raw cabinType.
                Intent intent = new Intent(this, FlightOrderActivity.class);
                intent.putExtra("ServiceResult", serviceResult);
                intent.putExtra("Verify", verifyBean);
                intent.putExtra("fromCity", fromCity);
                intent.putExtra("togoCity", togoCity);
                intent.putExtra("isSingle", isSingle);
                if (approveId != -1) {/*如果是审批单预定*/
                    intent.putExtra("approve_id", approveId);
                    intent.putExtra("approve_item_id", approveItemId);
                    intent.putExtra("approvalDetail", approvalDetail);
                }
                intent.putExtra("cabinType",FlightListUtils.getCabinName(cabinType));//舱位等级
                startActivity(intent);
                break;
            case R.id.flight_detail_back:
                finish();
                break;
            default:
                break;

        }
    }

    /**
     * 预定
     */
    public void bookPrice(final PriceInfoBean priceInfo) {
        // The price key is URL-encoded as UTF-8 before posting; if encoding throws, the unencoded
        // key is sent instead.
        String priceKey = priceInfo.getPriceKey();
        try {
            priceKey = URLEncoder.encode(priceKey, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Posts the single price_key parameter to the booking endpoint; DialogCallback receives
        // the parsed ResultResponse<BKBean>.
        PostRequest request = RequestFactory.post(ApiUrls.INTL_FLIGHT_BK).tag(bkTag);
        request.params("price_key", priceKey);
        request.execute(new DialogCallback<ResultResponse<BKBean>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<BKBean>> response) {
                // The returned BKBean travels with the chosen fare, both travel dates and
                // everything the confirm path sends to FlightOrderActivity.
                BKBean data = response.body().data;
                Intent intent = new Intent(FlightDetailActivity.this, FlightOrderActivity.class);
                intent.putExtra("ServiceResult", serviceResult);
                intent.putExtra("Verify", verifyBean);
                intent.putExtra("fromCity", fromCity);
                intent.putExtra("togoCity", togoCity);
                intent.putExtra("isSingle", isSingle);
                intent.putExtra("priceInfoBean", priceInfo);
                intent.putExtra("startDate", startDate);
                intent.putExtra("endDate", endDate);
                intent.putExtra("BKBean", data);
                if (approveId != -1) {/*如果是审批单预定*/
                    intent.putExtra("approve_id", approveId);
                    intent.putExtra("approve_item_id", approveItemId);
                    intent.putExtra("approvalDetail", approvalDetail);
                }
                intent.putExtra("cabinType",cabinType);//舱位等级
                FlightDetailActivity.this.startActivity(intent);
            }

            @Override
            public void onError(HttpResponse<ResultResponse<BKBean>> response) {
                // A failure only shows the exception message as a toast and leaves the user on
                // this screen.
                ToastUtils.show(FlightDetailActivity.this, response.getException().getMessage());
            }
        });
    }

}
