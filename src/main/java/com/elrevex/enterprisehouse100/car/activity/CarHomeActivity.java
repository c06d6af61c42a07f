/*
 * Runs the car-hailing home screen. The centre of a map sets the pickup point, a picker sets the
 * drop-off, a toggle switches between immediate and scheduled rides, and a draggable bottom panel
 * shows coupons and ride rules. Location results and map pans lead to reverseGeocode, which fills
 * the start label and city, and may use local trip history to snap the start point or suggest a
 * destination. Addresses picked in CarAddressActivity come back through onActivityResult. Both
 * paths end in updateCityAndPrice, which resolves the city id, fetches a PriceRule when needed and
 * opens CarCallActivity. ignoreCameraChange, needLocate and the cached priceRule are shared by
 * these paths.
 */
package com.elrevex.enterprisehouse100.car.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalItemDetail;
import com.elrevex.enterprisehouse100.bean.Location.Location;
import com.elrevex.enterprisehouse100.car.adapter.CarPermissionAdapter;
import com.elrevex.enterprisehouse100.car.adapter.HomeWelfareAdapter;
import com.elrevex.enterprisehouse100.car.bean.CarAddress;
import com.elrevex.enterprisehouse100.car.bean.CarAddressSpecific;
import com.elrevex.enterprisehouse100.car.bean.CarHisAddress;
import com.elrevex.enterprisehouse100.car.bean.CarPermission;
import com.elrevex.enterprisehouse100.car.bean.LatngUtil;
import com.elrevex.enterprisehouse100.car.bean.LocPoint;
import com.elrevex.enterprisehouse100.car.bean.rule.PriceRule;
import com.elrevex.enterprisehouse100.car.bean.tencentdata.Pois;
import com.elrevex.enterprisehouse100.car.bean.tencentdata.TencentAddressDate;
import com.elrevex.enterprisehouse100.car.bean.tencentdata.TencentAddressDateResult;
import com.elrevex.enterprisehouse100.car.city.AllCity;
import com.elrevex.enterprisehouse100.db.DbManager;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareActivity;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareBean;
import com.elrevex.enterprisehouse100.util.DeviceUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.DensityUtil;
import com.elrevex.enterprisehouse100.view.MyListView;
import com.elrevex.enterprisehouse100.view.ScrollLayout;
import com.elrevex.enterprisehouse100.view.TextBorderView;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements CarTimeSelectListener so that the shared CarTimePickerDialog reports the chosen
 * departure time back through onTimeSelected.
 */
public class CarHomeActivity extends BaseCarNewActivity implements CarTimePickerDialog.CarTimeSelectListener {

    public ImageView leftImage, rightImage;
    public TextView countView;
    /**
     * Request tags are built from the simple class name. The permissions request in
     * loadPermissions also reuses welfareTag rather than a tag of its own.
     */
    public final String welfareTag = this.getClass().getSimpleName() + "_get_welfare";
    public final String allCityTag = this.getClass().getSimpleName() + "_get_all_city";
    public final String addressTag = this.getClass().getSimpleName() + "_get_address_info";
    public final String priceRuleTag = this.getClass().getSimpleName() + "_get_price_rule";
    public final String collectAddressTag = this.getClass().getSimpleName() + "_get_collect_address";

    /**
     * 定位，选择城市
     */
    // 当前城市
    private String cityName;
    /**
     * Start city id, resolved by name in updateCityAndPrice with type 0. It stays 0 until a name
     * matches, and showHistoryBar compares it with the suggestion's city_id.
     */
    private int cityId;
    /**
     * Filled synchronously from the allcity.txt asset in loadCityList. Each AllCity entry holds a
     * nested cities list that updateCityAndPrice searches by name.
     */
    private List<AllCity> cities = new ArrayList<>();
    // 起点经纬度
    private double startLat;
    private double startLng;
    // 目的地
    private String endCityName;
    /**
     * Drop-off city id, set only by updateCityAndPrice with type 1 or by tapping the history
     * suggestion bar.
     */
    private int endCityId;
    private double endLat;
    private double endLng;
    private String startAddressContent = "";
    private String endAddressContent = "";
    /**
     * Built in onTimeSelected as "<date> HH:mm:00" and forwarded only when serviceType is 1.
     */
    private String departureTime = "";
    //选择的时间
    private CalendarDate selectedDate;
    // 定位、重新定位标记
    private boolean needLocate = true;
    // 是否由外部传入起点坐标
    private boolean goBack;
    // 推荐的历史目的地
    private LocPoint hisPoint;
    private TextView startAddressView, endAddressView;
    /**
     * Recent trips read once from the local database, each annotated with start_distance and
     * end_distance measured from the current start point.
     */
    private List<CarHisAddress> hisAddresses;
    /**
     * Nearby history points drawn as map markers. Each marker's tag is its index in this list, so
     * entries must keep their order once the markers exist.
     */
    private List<LocPoint> locPoints = new ArrayList<>();
    // 由于地图改变中心点会触发 OnCameraChangeFinished ，所以需要忽略
    private boolean ignoreCameraChange;

    /**
     * 服务类型
     */
    // 叫车方式，0：即刻用车；1：预约用车
    private int serviceType = 0;
    /**
     * Created lazily by either the time row click or switchServiceType, then reused by both.
     */
    private CarTimePickerDialog timeDialog;

    /**
     * 优惠券
     */
    private ArrayList<WelfareBean> welfareBeans;

    /**
     * 底部信息
     */
    private ScrollLayout bottomLayout;

    /**
     * 价格规则
     */
    private PriceRule priceRule;

    /**
     * 审批
     */
    private int approveId;
    /**
     * approveItemId and approvalDetail are read from the intent only when approve_id was supplied,
     * and are forwarded only under the same check.
     */
    private String approveItemId;
    private ApprovalItemDetail approvalDetail;

    /**
     * Besides holding the database, a null value marks the first call of restoreStartFromHistory.
     */
    private DbManager database;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. onResetClicked reads goBack before the map-loaded callback needs it,
        // initMap must create tencentMap before initViews attaches listeners to it, and
        // loadCityList fills cities before any city lookup runs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_home);
        initBaseViews();
        onResetClicked();
        initMap((MapView) findViewById(R.id.car_home_mv_map));
        initViews();
        loadCityList();
        loadWelfare();
        loadPermissions();
        onSureClicked();
        // Message 5 triggers the unfinished-order check two seconds after creation. It is
        // cancelled before leaving for the order list or the call screen, and in onDestroy.
        handler.sendEmptyMessageDelayed(5, 2000);
    }

    /**
     * Picks a preset address type from the current hour. Hours 6–9 give type 2 and hours 18–21
     * give type 1; any other hour fetches nothing. Example: at 08:30 the hour is 8, so
     * isLightColor(2) runs; at 22:00 neither branch matches.
     */
    private void onSureClicked() {

        Calendar  c  =  Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);

        if(hour>=6 && hour <10){

            isLightColor(2);//上班点
        }else if(hour>=18 && hour<22){
            isLightColor(1);//下班点
        }
    }

    private void onResetClicked() {
        // -1 means no approval context. goToCallCar tests for the same value before adding the
        // approval extras.
        approveId = getIntent().getIntExtra("approve_id", -1);
        if (approveId != -1) {
            approvalDetail = (ApprovalItemDetail) getIntent().getExtras().get("approvalDetail");
            approveItemId = getIntent().getStringExtra("approve_item_id");
        }
        goBack = getIntent().getBooleanExtra("goBack", false);
    }

    @Override
    protected boolean isLocationRequired() {
        // Always reports that this screen needs location access.
        return true;
    }

    /**
     * 根据本地历史地址定位出发点
     */
    private void restoreStartFromHistory(String address) {
        // First call: load recent history and try to snap the start point to a nearby past pickup
        // or drop-off.
        if(database==null){
            database = DbManager.getInstance(this);
            // Queries CarHisAddress sorted on save_time with a limit argument of 5 and an offset
            // of 0.
            hisAddresses = database.query(CarHisAddress.class, "save_time", true, 5, 0);
            CarHisAddress hisAddress = null;
            if (hisAddresses != null && hisAddresses.size() > 0) {
                for (int i = 0; i < hisAddresses.size(); i++) {
                    // Distances come from LatngUtil.getDistance. The 500 thresholds below are
                    // compared in whatever unit it returns.
                    hisAddresses.get(i).start_distance = LatngUtil.getDistance(startLat, startLng, hisAddresses.get(i).start_lat, hisAddresses.get(i).start_lng);
                    hisAddresses.get(i).end_distance = LatngUtil.getDistance(startLat, startLng, hisAddresses.get(i).end_lat, hisAddresses.get(i).end_lng);
                }
                //取距离最近的地址
                hisAddress = hisAddresses.get(0);
                if(hisAddresses.size()>1){
                    for (int i = 1; i < hisAddresses.size(); i++) {
                        if (hisAddresses.get(i).start_distance < 500 || hisAddresses.get(i).end_distance < 500) {
                            if((hisAddresses.get(i).start_distance < hisAddress.start_distance && hisAddresses.get(i).start_distance < hisAddress.end_distance)
                                    ||(hisAddresses.get(i).end_distance < hisAddress.start_distance && hisAddresses.get(i).end_distance < hisAddress.end_distance)){
                                hisAddress = hisAddresses.get(i);
                            }
                        }
                    }
                }
                // Record 0 never passed the under-500 filter, so it is dropped here when both of
                // its ends are more than 500 away. A distance of exactly 500 is kept.
                if(hisAddress!=null &&  hisAddress.start_distance > 500 && hisAddress.end_distance > 500) {
                    hisAddress = null;
                }
            }
            if (hisAddress != null) {
                // Snaps to whichever end of the chosen trip is nearer. On a tie, the end point is
                // used.
                if(hisAddress.start_distance < hisAddress.end_distance){
                    startLat = hisAddress.start_lat;
                    startLng = hisAddress.start_lng;
                }else{
                    startLat = hisAddress.end_lat;
                    startLng = hisAddress.end_lng;
                }
                moveToLocation(startLat, startLng);
                releaseVelocityTracker();
            }else{
                // The database is now set, so this nested call takes the else branch and looks the
                // address up by name instead. The recursion therefore goes only one level deep.
                restoreStartFromHistory(address);
            }
        }else{
            // Finds the trip whose start or end name equals the current address, limited to one
            // row.
            List<CarHisAddress> hisAddresses2 = database.query(CarHisAddress.class, "start_address_name=? or end_address_name=?", new String[]{address , address}, "save_time", true, 1,0);
            // needLocate makes this suggestion a one-time step. applyHistoryAddress clears the
            // flag.
            if (hisAddresses2 != null && hisAddresses2.size() > 0 && needLocate) {
                applyHistoryAddress(hisAddresses2.get(0), address);
            }
        }

    }

    /**
     * 出发地历史
     */
    private void releaseVelocityTracker() {
        // Collects distinct nearby history points keyed by address name, so the first record with
        // a given name wins. Because a HashMap is used, the marker order is not the history order.
        Map<String, LocPoint> pointMap = new HashMap<>();
        for (int i = 0; i < hisAddresses.size(); i++) {
            if (hisAddresses.get(i).start_distance < 500 && !pointMap.containsKey(hisAddresses.get(i).start_address_name)) {
                pointMap.put(hisAddresses.get(i).start_address_name, new LocPoint(hisAddresses.get(i).start_lat, hisAddresses.get(i).start_lng, hisAddresses.get(i).start_address_name));
            }
            if (hisAddresses.get(i).end_distance < 500 && !pointMap.containsKey(hisAddresses.get(i).end_address_name)) {
                pointMap.put(hisAddresses.get(i).end_address_name, new LocPoint(hisAddresses.get(i).end_lat, hisAddresses.get(i).end_lng, hisAddresses.get(i).end_address_name));
            }
        }
        // Appends to locPoints without clearing it, and the marker tags index into this combined
        // list.
        for (LocPoint point : pointMap.values()) {
            locPoints.add(point);
        }
        View view;
        for (int i = 0; i < locPoints.size(); i++) {
            view = LayoutInflater.from(this).inflate(R.layout.layout_car_home_location_point, null);
            ((TextView) view.findViewById(R.id.car_home_tv_point_name)).setText(locPoints.get(i).address);
            // The tag links the marker to its LocPoint for the click listener below.
            Marker marker = tencentMap.addMarker(createBitmapMarkerOptions(locPoints.get(i).lat, locPoints.get(i).lng, viewToBitmap(view)));
            marker.setTag(i);
        }
        // Tapping a history marker recentres the map there, which then reverse-geocodes the new
        // centre. Returning false leaves the click unconsumed.
        tencentMap.setOnMarkerClickListener(marker -> {
            if (marker.getTag() instanceof Integer) {
                LocPoint point = locPoints.get((Integer) marker.getTag());
                moveToLocation(point.lat, point.lng);
            }
            return false;
        });
    }

    private void applyHistoryAddress(CarHisAddress carHisAddress, String nowAddress) {
        // Clearing needLocate stops any further history lookups from reverseGeocode and
        // onActivityResult. The flag passed to getCarHis is whether the trip's start name equals
        // nowAddress; isLightColor passes an empty string.
        needLocate = false;
        hisPoint = LocPoint.getCarHis(carHisAddress, carHisAddress.start_address_name.equals(nowAddress));
        showHistoryBar();
    }

    private void showHistoryBar() {
        // Shown only when the suggestion belongs to the current start city. That is why
        // updateCityAndPrice calls this again after cityId may have changed.
        if (hisPoint != null && cityId == hisPoint.city_id) {
            View historyBar = findViewById(R.id.car_home_ll_his);
            TextView hisView = (TextView) findViewById(R.id.car_home_tbv_his);
            historyBar.setVisibility(View.VISIBLE);
            hisView.setText("去:" + hisPoint.address);
        }
    }

    /**
     * 获取优惠券
     */
    private void loadWelfare() {
        // Requests coupons of type TaxiOrder. Errors are ignored, which leaves the coupon views as
        // inflated.
        GetRequest getRequest = RequestFactory.get(ApiUrls.couponsAltUrl)
                .params("type", "TaxiOrder");
        getRequest.tag(welfareTag).execute(
                new DialogCallback<ResultResponse<List<WelfareBean>>>(this) {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<WelfareBean>>> response) {
                        // data may be null; showWelfare treats null the same as an empty list.
                        List<WelfareBean> recordList = response.body().data;
                        showWelfare(recordList);
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<List<WelfareBean>>> response) {
                    }
                }
        );
    }

    /**
     * 展示优惠券
     */
    private void showWelfare(List<WelfareBean> list) {

        View couponsLayout = findViewById(R.id.car_home_rl_coupons);
        MyListView listView = (MyListView) findViewById(R.id.car_home_lv_coupons);
        TextView tipsView = (TextView) findViewById(R.id.car_home_tv_coupons);
        TextView moreView = (TextView) findViewById(R.id.car_home_tv_coupons_more);
        if (list != null && list.size() > 0) {
            // Copied into a new list that is later sent to the call screen. It stays null when no
            // coupons arrive.
            welfareBeans = new ArrayList<>();
            welfareBeans.addAll(list);
            couponsLayout.setVisibility(View.VISIBLE);
            moreView.setVisibility(View.VISIBLE);
            moreView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            moreView.setOnClickListener(this);
            tipsView.setText("您有" + list.size() + "张福利券可用");
            listView.setVisibility(View.VISIBLE);
            //默认展示面额最大的优惠券
            WelfareBean showWelfareBean = list.get(0);
            // Picks the coupon with the highest price; on a tie the earliest one is kept. Example:
            // prices 5, 10, 10 show the first 10.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).price > showWelfareBean.price) {
                    showWelfareBean = list.get(i);
                }
            }
            List<WelfareBean> listshow = new ArrayList<>();
            listshow.add(showWelfareBean);
            listView.setAdapter(new HomeWelfareAdapter(this, listshow));
        } else {
            couponsLayout.setVisibility(View.GONE);
            moreView.setVisibility(View.GONE);
            tipsView.setText("暂无福利券使用");
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * 获取配置
     */
    private void loadPermissions() {
        // Fetches the ride rules as key/value pairs. This request reuses welfareTag.
        GetRequest getRequest = RequestFactory.get(ApiUrls.taxiRulesUrl);
        getRequest.tag(welfareTag).execute(
                new DialogCallback<ResultResponse<Map<String, String>>>(this) {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<Map<String, String>>> response) {
                        Map<String, String> selectPermissionMap = response.body().data;
                        showPermissions(selectPermissionMap);
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<Map<String, String>>> response) {
                    }
                }
        );
    }

    /**
     * 展示配置
     */
    private void showPermissions(Map<String, String> map) {
        MyListView listView = (MyListView) findViewById(R.id.car_home_lv_permission);
        if (map != null && map.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            List<CarPermission> permissions = new ArrayList<>();
            // Each map entry becomes one CarPermission row, in the map's key iteration order.
            for (String key : map.keySet()) {
                permissions.add(new CarPermission(key, map.get(key)));
            }
            listView.setAdapter(new CarPermissionAdapter(this, permissions));
        } else {
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches collected addresses of the given type and turns the first one into a destination
     * suggestion. If none come back, it falls back to a location request.
     */
    private void isLightColor( int type) { //时间段type(1表示下班2表示上班)

        // The type is appended to the URL as the address_type query parameter.
        GetRequest getRequest = RequestFactory.get(ApiUrls.allTaxisAddressCollectionsUrl+"?"+"address_type="+type);
        getRequest.tag(collectAddressTag).execute(
                new DialogCallback<ResultResponse<List<CarAddressSpecific>>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<CarAddressSpecific> >> response) {

                        // Hides the wait dialog explicitly before handling the data.
                        CarHomeActivity.this.hideWaitDialog();
                        List<CarAddressSpecific> caravelData = response.body().data;
                        if (caravelData != null && caravelData.size() >0) {

                            CarAddressSpecific carAddressSpecific =caravelData.get(0);

                            CarHisAddress carHisAddress =CarAddressSpecific.toCarHisAddress(carAddressSpecific);

                                // An empty nowAddress is passed because no current start label
                                // exists yet at this point.
                                applyHistoryAddress(carHisAddress, "");


                        } else {
                            //尝试定位
                            permissionManager.locateWithCache(100, false);
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<List<CarAddressSpecific>>> response) {

                    }
                });
    }
    /**
     * 初始化控件，绑定事件
     */
    private void initViews() {
        leftImage = (ImageView) findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left);
        rightImage = (ImageView) findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_right);
        countView = (TextView) findViewById(R.id.toolbar_tv_count);
        // Every clickable view routes to onClick below, which dispatches on the view id.
        findViewById(R.id.toolbar_iv_down).setOnClickListener(this);
        startAddressView = (TextView) findViewById(R.id.car_home_tv_address_start);
        endAddressView = (TextView) findViewById(R.id.car_home_tv_address_end);
        leftImage.setOnClickListener(this);
        rightImage.setOnClickListener(this);
        findViewById(R.id.car_home_iv_re_location).setOnClickListener(this);
        findViewById(R.id.car_home_tv_use_now).setOnClickListener(this);
        findViewById(R.id.car_home_tv_use_after).setOnClickListener(this);
        findViewById(R.id.car_home_ll_time).setOnClickListener(this);
        startAddressView.setOnClickListener(this);
        endAddressView.setOnClickListener(this);
        findViewById(R.id.car_home_tbv_his).setOnClickListener(this);
        findViewById(R.id.car_home_iv_his_clear).setOnClickListener(this);
        findViewById(R.id.car_home_iv_safe).setOnClickListener(this);
        // Runs once the map has loaded. In goBack mode the map is centred on the tlat/tlng extras
        // (defaulting to 0) and history lookups are disabled. Otherwise a cached location is shown
        // first, but only if both coordinates are positive, and then a fresh fix is requested.
        tencentMap.setOnMapLoadedCallback(new TencentMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if (goBack) {
                    needLocate = false;
                    double tlat = getIntent().getDoubleExtra("tlat", 0);
                    double tlng = getIntent().getDoubleExtra("tlng", 0);
                    moveToLocation(tlat, tlng);
                } else {
                    //地图加载完成后尝试使用之前的location
                    Location location = Location.getLocation(CarHomeActivity.this);
                    if (location != null && location.Latitude > 0 && location.Longitude > 0) {
                        showLocation(location.Latitude, location.Longitude);
                    }
                    //尝试定位
                    permissionManager.locateWithCache(100, false);
                }

            }
        });
        // Any user pan puts the locating placeholder in the start label. When the pan finishes,
        // the new centre is reverse-geocoded. ignoreCameraChange skips exactly one finish event,
        // the one caused by moving to a picked address, and then resets itself.
        tencentMap.setOnCameraChangeListener(new TencentMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (!ignoreCameraChange) {
                    startAddressView.setText("定位中...");
                }
            }

            @Override
            public void onCameraChangeFinished(CameraPosition cameraPosition) {
                if (ignoreCameraChange) {
                    ignoreCameraChange = false;
                } else {
                    reverseGeocode(new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude));
                }
            }
        });

        // The panel starts with a transparent background; scrollListener raises the alpha as it is
        // pulled up.
        bottomLayout = (ScrollLayout) findViewById(R.id.car_home_sl_bottom);
        bottomLayout.setIsSupportExit(true);
        bottomLayout.setAllowHorizontalScroll(true);
        bottomLayout.setOnScrollChangedListener(scrollListener);
        bottomLayout.getBackground().setAlpha(0);
    }

    @Instrumented
    @Override
    public void onClick(View v) {
        // Reports the click to VdsAgent before dispatching.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.toolbar_iv_down:
                bottomLayout.scrollToExit();
                break;
            case R.id.car_home_iv_his_clear:
                findViewById(R.id.car_home_ll_his).setVisibility(View.GONE);
                break;
            case R.id.car_home_iv_re_location:
                // The placeholder text includes the locating marker that the later checks test
                // for. Request code 100 is the one onActivityResult retries on.
                startAddressView.setText("定位中...");
                permissionManager.locateWithCache(100, false);
                break;
            case R.id.car_home_iv_safe:
                startActivity(new Intent(this, CarSafeActivity.class));
                break;
            case R.id.car_home_ll_time:
                // The constructor arguments 3, 3, false, true are passed as they stand, the same
                // as in switchServiceType.
                if (timeDialog == null) {
                    timeDialog = new CarTimePickerDialog(this, this, 3, 3, false, true);
                }
                timeDialog.show();
                boolean shown = false;
                if (VdsAgent.isRightClass("com/rongyu/enterprisehouse100/car/activity/CarTimePickerDialog", "show",
                        "()V", "android/app/Dialog")) {
                    VdsAgent.showDialog(timeDialog);
                    shown = true;
                }
                if (!shown && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/car/activity/CarTimePickerDialog",
                        "show", "()V", "android/widget/Toast")) {
                    VdsAgent.showToast((Toast) (Object) timeDialog);
                    shown = true;
                }
                if (!shown && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/car/activity/CarTimePickerDialog",
                        "show", "()V", "android/app/TimePickerDialog")) {
                    VdsAgent.showDialog((TimePickerDialog) (Object) timeDialog);
                    shown = true;
                }
                if (!shown && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/car/activity/CarTimePickerDialog",
                        "show", "()V", "android/widget/PopupMenu")) {
                    VdsAgent.showPopupMenu((PopupMenu) (Object) timeDialog);
                }
                break;
            case R.id.car_home_tbv_his:
                // hisPoint is non-null here because the bar is made visible only when it is set.
                // The suggestion becomes the destination, and requestPriceRule opens the call
                // screen once the rule loads and both labels are filled.
                endAddressView.setText(hisPoint.address);
                endLat = hisPoint.lat;
                endLng = hisPoint.lng;
                endAddressContent =hisPoint.address_displayname;
                endCityName = hisPoint.city;
                endCityId = hisPoint.city_id;
                requestPriceRule();
                break;
            case R.id.car_home_tv_address_start:
                //选择上车点
                String address = startAddressView.getText().toString().trim();
                Intent intent = new Intent(this, CarAddressActivity.class);
                intent.putExtra("cityName", cityName);
                if (StringUtils.isNotEmpty(address) && !address.contains("定位")) {
                    intent.putExtra("address", address);
                }
                startActivityForResult(intent, 400);
                break;
            case R.id.car_home_tv_address_end:
                //选择下车点
                intent = new Intent(this, CarAddressActivity.class);
                intent.putExtra("cityName", cityName);
                startActivityForResult(intent, 500);
                break;
            case R.id.car_home_tv_use_after:
                switchServiceType(1);
                break;
            case R.id.car_home_tv_use_now:
                switchServiceType(0);
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_right:
                // Cancels the pending unfinished-order check before leaving for the order list.
                handler.removeMessages(5);
                startActivity(new Intent(this, CarOrderListActivityKT.class));
                break;
            case R.id.car_home_tv_coupons_more:
                // Opens the coupon list with welfare_id -2.
                startActivity(new Intent(this, WelfareActivity.class).putExtra("welfare_id", -2));
                break;
            default:
                break;
        }
    }

    /**
     * Returns early for the current type, so repeated taps do not recompute the panel offsets.
     */
    private void switchServiceType(int type) {
        if (type == serviceType) {
            return;
        }

        TextBorderView nowView = (TextBorderView) findViewById(R.id.car_home_tv_use_now);
        TextBorderView afterView = (TextBorderView) findViewById(R.id.car_home_tv_use_after);
        View timeLayout = findViewById(R.id.car_home_ll_time);
        // The exit offset is the visible panel part plus the relocate button plus 5dp. The time
        // row's height is then removed or added to it.
        int offset = findViewById(R.id.car_home_ll_bottom_visi).getHeight()
                + findViewById(R.id.car_home_iv_re_location).getHeight()
                + DensityUtil.dip2px(this, 5.0F);
        int pheight = findViewById(R.id.car_home_ll_time).getHeight();
        if (type == 0) {
            nowView.setTextColor(getResources().getColor(R.color.text_main_dark_gray));
            nowView.setBorderColor(getResources().getColor(R.color.text_main_dark_gray));
            afterView.setTextColor(getResources().getColor(R.color.text_minor_dark_gray));
            afterView.setBorderColor(getResources().getColor(R.color.white));
            timeLayout.setVisibility(View.GONE);
            // Immediate mode hides the time row and shrinks the exit offset by its height.
            // Example: offset 300 and pheight 60 give 240.
            bottomLayout.setExitOffset(offset - pheight);
        } else {
            nowView.setTextColor(getResources().getColor(R.color.text_minor_dark_gray));
            nowView.setBorderColor(getResources().getColor(R.color.white));
            afterView.setTextColor(getResources().getColor(R.color.text_main_dark_gray));
            afterView.setBorderColor(getResources().getColor(R.color.text_main_dark_gray));
            timeLayout.setVisibility(View.VISIBLE);
            if (timeDialog == null) {
                timeDialog = new CarTimePickerDialog(this, this, 3, 3, false, true);
            }
            timeDialog.initDefaultTime();
            // pheight is 0 when the row was GONE and never laid out, so a 30dp estimate is used in
            // its place.
            if (pheight > 0) {
                bottomLayout.setExitOffset(offset + pheight);
            } else {
                bottomLayout.setExitOffset(offset + DensityUtil.dip2px(this, 30.0F));
            }
        }
        serviceType = type;
        // Snaps the panel to its exit position so the new offset takes effect immediately.
        bottomLayout.setToExit();
    }

    /**
     * 选择时间回调
     */
    @Override
    public void onTimeSelected(Dialog dialog, boolean is_fixed_day, CalendarDate calendar,
                  String show_statement, String hour, String minute) {
        // Example: hour "09" and minute "30" give departureTime "<yyyy_MM_dd> 09:30:00", while the
        // label shows show_statement followed by " 09:30".
        selectedDate = calendar;
        departureTime = calendar.yyyy_MM_dd + " " + hour + ":" + minute + ":00";
        TextView timeView = (TextView) findViewById(R.id.car_home_tv_time);
        timeView.setText(show_statement + " " + hour + ":" + minute);
    }

    /**
     * Confirm opens the order list and closes this screen. Cancel dismisses the dialog and
     * requests a location with code 100.
     */
    public void showUncompleteOrderDialog(String title, String msg, String positiveStr) {
        DialogUtils.showConfirmDialog(this, title, msg, positiveStr,
                new DialogInterface.OnClickListener() {
                    @Instrumented
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        dialog.dismiss();
                        Intent intent = new Intent(CarHomeActivity.this, CarOrderListActivityKT.class);
                        startActivity(intent);
                        finish();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Instrumented
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        dialog.dismiss();
                        permissionManager.locateForRequest(100);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending check so that it cannot fire after the activity is gone.
        handler.removeMessages(5);
    }

    /**
     * Created on the main thread, so it uses that thread's looper. Only message 5 is handled.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    UncompleteOrderChecker.checkUncompleteOrder(CarHomeActivity.this);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success from request code 100, retries the location fix.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            permissionManager.locateWithCache(100, false);
        } else if (requestCode == 400 && resultCode == Activity.RESULT_OK) {
            // Set before moveToLocation so that the camera finish triggered by the move does not
            // reverse-geocode over the chosen address.
            ignoreCameraChange = true;
            //上车点回调
            CarAddress carAddress = (CarAddress) data.getExtras().get("address");
            startLat = carAddress.lat;
            startLng = carAddress.lng;
            cityName = carAddress.city;
            startAddressView.setText(carAddress.displayname);
            moveToLocation(startLat, startLng);
            // Also consults the history for the picked start while no suggestion has been made
            // yet.
            if(needLocate) {
                restoreStartFromHistory(carAddress.displayname);
            }
            // Goes on toward the call screen only if the start label is a real address and a
            // destination has already been entered.
            updateCityAndPrice(cityName, 0, !startAddressView.getText().toString().contains("定位") && StringUtils.isNotEmpty(endAddressView.getText().toString()));
        } else if (requestCode == 500 && resultCode == Activity.RESULT_OK) {
            ignoreCameraChange = true;
            //下车点回调
            CarAddress carAddress = (CarAddress) data.getExtras().get("address");
            endLat = carAddress.lat;
            endLng = carAddress.lng;
            endAddressContent = carAddress.address;
            endAddressView.setText(carAddress.displayname);
            endCityName = carAddress.city;
            // The destination was just set, so only the start label needs checking here.
            updateCityAndPrice(endCityName, 1, !startAddressView.getText().toString().contains("定位") ? true : false);
        }
    }

    /**
     * Reads the whole asset into a buffer sized by available() and parses it as a JSON array of
     * AllCity. An IOException is rethrown unchecked.
     */
    private void loadCityList() {
        new Thread() {
            @Override
            public void run() {
                try {
                    InputStream is = getAssets().open("allcity.txt");
                    byte[] buffer = new byte[is.available()];
                    is.read(buffer);
                    is.close();
                    String result = new String(buffer, "UTF-8");
                    AllCity[] arr = JsonUtils.fromJson(result, AllCity[].class);
                    if (arr != null && arr.length > 0) {
                        Collections.addAll(cities, arr);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }.run();
    }

    @Override
    public void onLocationResult(Location location, int requestCode) {
        super.onLocationResult(location, requestCode);
        // For request code 0 the location is used without checks. For other codes, a null fix or
        // one with a non-positive coordinate shows the failure text instead.
        if (requestCode == 0) {
            startLat = location.Latitude;
            startLng = location.Longitude;
            showLocation(startLat, startLng);
        } else {
            if (location != null && location.Latitude > 0 && location.Longitude > 0) {
                showLocation(location.Latitude, location.Longitude);
            } else {
                startAddressView.setText("定位失败");
            }
        }
    }

    /**
     * Moving the map fires the camera listener, which reverse-geocodes this point unless
     * ignoreCameraChange is set.
     */
    private void showLocation(double lat, double lng) {
        moveToLocation(lat, lng);
        showLocationMarker(lat, lng, R.mipmap.car_icon_loc_tag);
        showAccuracyCircle(lat, lng);
    }

    /**
     * 根据经纬度反地理编码获取地址信息(腾讯)
     */
    private void reverseGeocode(LatLng latLng) {
        // The geocoder URL takes the coordinates as "lat,lng".
        String url = ApiUrls.qqGeocoderUrl(latLng.latitude + "," + latLng.longitude);
        GetRequest getRequest = RequestFactory.get(url);
        getRequest.tag(addressTag).execute(new DialogCallback<TencentAddressDateResult>(this) {
            @Override
            public void onSuccess(HttpResponse<TencentAddressDateResult> response) {
                TencentAddressDateResult addressResult = response.body();
                if (addressResult != null) {
                    TencentAddressDate result = addressResult.result;
                    if (result != null) {
                        // Only the first POI is used. Its title becomes the start label and its
                        // address becomes startAddressContent.
                        if (result.pois != null && result.pois.size() > 0) {
                            Pois pios = result.pois.get(0);
                            if (pios.location != null) {
                                startLat = result.location.lat;
                                startLng = result.location.lng;
                            }
                            if (StringUtils.isNotEmpty(pios.title)) {
                                startAddressView.setText(pios.title);
                                // While no history suggestion has been made, the new start title
                                // is checked against local history.
                                if (needLocate) {
                                    restoreStartFromHistory(pios.title);
                                }
                            } else {
                                startAddressView.setText("定位失败");
                            }
                            if (StringUtils.isNotEmpty(pios.address)) {
                                startAddressContent = pios.address;
                            } else {
                                startAddressContent = "";
                            }
                            // cityName keeps its previous value when the POI has no city.
                            if (pios.ad_info != null && StringUtils.isNotEmpty(pios.ad_info.city)) {
                                cityName = pios.ad_info.city;
                            }
                            // Same go-to-call condition as after picking a start address by hand.
                            updateCityAndPrice(cityName, 0, !startAddressView.getText().toString().contains("定位") && StringUtils.isNotEmpty(endAddressView.getText().toString()));
                        }
                    }
                }
            }

            @Override
            public void onError(HttpResponse<TencentAddressDateResult> response) {
                // A failed geocode shows the exception message as a toast.
                ToastUtils.show(CarHomeActivity.this, response.getException().getMessage());
            }
        });

    }

    /**
     * 设置当前城市
     */
    private void updateCityAndPrice(String city, int type, boolean isGoToCall) {
        // Scans the nested city lists for the first entry whose name contains city. With type 0 it
        // sets cityId and drops priceRule if the id changed; with type 1 it sets endCityId.
        // changed stays true when no entry matches, when city is empty, or when the list is empty.
        boolean changed = true;
        if (cities != null && cities.size() > 0) {
            boolean find = false;
            outer:
            for (int i = 0; i < cities.size(); i++) {
                if (find) {
                    break outer;
                }
                AllCity allCity = cities.get(i);
                if (allCity.cities != null && allCity.cities.size() > 0) {
                    for (int j = 0; j < allCity.cities.size(); j++) {
                        if (StringUtils.isNotEmpty(city) && allCity.cities.get(j).name.contains(city)) {
                            if (type == 0) {
                                changed = cityId != allCity.cities.get(j).cityid;
                                if (changed) priceRule = null;
                                cityId = allCity.cities.get(j).cityid;
                            } else {
                                changed = endCityId != allCity.cities.get(j).cityid;
                                endCityId = allCity.cities.get(j).cityid;
                            }
                            find = true;
                            break outer;
                        }
                    }
                }
            }
        }
        // cityId may have just changed, so the suggestion bar is checked again.
        showHistoryBar();
        // A changed city needs a new price rule, and requestPriceRule goes on to the call screen
        // itself when the rule loads. An unchanged city reuses the priceRule already held, unless
        // a new start city dropped it.
        if (isGoToCall && (changed || priceRule == null)) {
            requestPriceRule();
        } else if (isGoToCall && !changed) {
            goToCallCar();
        }
    }

    private void requestPriceRule() {
        // The price rule is keyed on the start city id and start coordinates only.
        String url = ApiUrls.taxiCityPriceUrl(cityId, startLat, startLng);
        GetRequest getRequest = RequestFactory.get(url);
        getRequest.tag(priceRuleTag).execute(new DialogCallback<ResultResponse<PriceRule>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<PriceRule>> response) {
                priceRule = response.body().data;
                if (priceRule != null) {
                    // getCarType is called before takeType is read.
                    priceRule.getCarType();
                    if (priceRule != null && priceRule.takeType.size() > 0) {
                        // Opens the call screen only when the start label is a real address and
                        // the destination is neither empty nor the destination prompt text.
                        if (StringUtils.isNotEmpty(startAddressView.getText().toString()) && !startAddressView.getText().toString().contains("定位")
                                && StringUtils.isNotEmpty(endAddressView.getText().toString()) && !endAddressView.getText().toString().contains("您要去哪儿")) {
                            goToCallCar();
                        }
                    } else {
                        DialogUtils.showDialog(CarHomeActivity.this, "当前城市获取不到可用车型");
                    }
                } else {
                    DialogUtils.showDialog(CarHomeActivity.this, "当前城市获取不到可用车型");
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<PriceRule>> response) {
                DialogUtils.showDialog(CarHomeActivity.this, response.getException().getMessage());
            }
        });
    }


    private void goToCallCar() {
        // Cancels the pending unfinished-order check before leaving. The extras below carry both
        // endpoints, both cities, the price rule and the coupons.
        handler.removeMessages(5);
        Intent intent = new Intent(CarHomeActivity.this, CarCallActivity.class);
        intent.putExtra("cityName", cityName);
        intent.putExtra("cityId", cityId);
        intent.putExtra("end_cityName", endCityName);
        intent.putExtra("end_cityId", endCityId);
        intent.putExtra("startlat", startLat);
        intent.putExtra("startlng", startLng);
        intent.putExtra("startAddress", startAddressView.getText().toString());
        intent.putExtra("endlat", endLat);
        intent.putExtra("endlng", endLng);
        intent.putExtra("endAddress", endAddressView.getText().toString());
        intent.putExtra("endAddressContent", endAddressContent);
        intent.putExtra("startAddressContent", startAddressContent);
        // The scheduled date and time are sent only in scheduled mode.
        if (serviceType == 1) {
            intent.putExtra("CalendarDate", selectedDate);
            intent.putExtra("departure_time", departureTime);
        }
        intent.putExtra("PriceRule", priceRule);
        intent.putExtra("welfareBeanList", welfareBeans);

        if (approveId != -1) {
            intent.putExtra("approve_id", approveId);
            intent.putExtra("approve_item_id", approveItemId);
            intent.putExtra("approvalDetail", approvalDetail);
        }
        // In goBack mode the passenger name and phone are passed through from this screen's own
        // intent.
        if (goBack) {
            intent.putExtra("goBack", goBack);
            intent.putExtra("passengerName", getIntent().getStringExtra("passengerName"));
            intent.putExtra("passengerPhone", getIntent().getStringExtra("passengerPhone"));
        }
        startActivity(intent);
        // The destination label is cleared after launch, so returning shows an empty destination
        // and the next trip needs a new one.
        ignoreCameraChange = false;
        endAddressView.setText("");
    }

    /**
     * Makes the panel sizing below run only on the first window focus change, once the views have
     * real heights.
     */
    boolean focusHandled = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!focusHandled) {
            focusHandled = true;

            // Sets the panel limits from the screen and panel heights. Example: screen 1920, panel
            // 1000, offset 300 and 50dp = 150. Because 1920 > 1150, min becomes 1920 − 1000 + 300
            // = 1220 and max becomes 1000. A panel too tall for the screen instead gets 50dp and
            // half the screen.
            int mheight = DeviceUtils.getScreenSize(this)[1];
            int theight = findViewById(R.id.car_home_ll_bottom).getHeight();
            int offset = findViewById(R.id.car_home_ll_bottom_visi).getHeight()
                    + findViewById(R.id.car_home_iv_re_location).getHeight()
                    + DensityUtil.dip2px(this, 5.0F);
            if (mheight > theight + DensityUtil.dip2px(this, 50.0F)) {
                bottomLayout.setMinOffset(mheight - theight + offset);
                bottomLayout.setMaxOffset(theight);
            } else {
                bottomLayout.setMinOffset(DensityUtil.dip2px(this, 50.0F));
                bottomLayout.setMaxOffset((int) (mheight * 0.5));
            }
            bottomLayout.setExitOffset(offset);
            bottomLayout.setToExit();
        }
    }

    /**
     * At offsets of -0.5 or more the panel background gets alpha 50 out of 255; below that it is
     * transparent.
     */
    private ScrollLayout.OnScrollChangedListener scrollListener = new ScrollLayout.OnScrollChangedListener() {
        @Override
        public void onScrolled(float offset) {
            if (offset >= -0.5f) {
                bottomLayout.getBackground().setAlpha(50);
            } else {
                bottomLayout.getBackground().setAlpha(0);
            }
        }

        @Override
        public void onPositionChanged(int sl_mcurrent) {

        }

        @Override
        public void onStatusChanged(ScrollLayout.Status status) {

            // At EXIT the toolbar returns and the map accepts drag and zoom. In any other state
            // the down arrow replaces the toolbar and the map gestures are off, so drags go to the
            // panel.
            if (status == ScrollLayout.Status.EXIT) {
                findViewById(com.shitaibo.enterprisehouse100.R.id.layout_toolbar).setVisibility(View.VISIBLE);
                findViewById(R.id.toolbar_iv_down).setVisibility(View.GONE);
                uiSettings.setScrollGesturesEnabled(true);
                uiSettings.setZoomGesturesEnabled(true);
            } else {
                findViewById(com.shitaibo.enterprisehouse100.R.id.layout_toolbar).setVisibility(View.GONE);
                findViewById(R.id.toolbar_iv_down).setVisibility(View.VISIBLE);
                uiSettings.setScrollGesturesEnabled(false);
                uiSettings.setZoomGesturesEnabled(false);
            }
        }
    };

}
