/*
 * Shows a hotel on an embedded map next to the user's located position, with a driving or walking
 * route between them and a bottom list of nearby airports, bus stations, train stations and subway
 * stations. The hotel coordinates, city, name and address come from the launching intent; the
 * device location arrives later through onLocationResult, which starts the route search, the POI
 * request for the city and the nearby subway search. Route results come back through routeHandler,
 * which draws the line and stores duration and distanceText for the info-window adapter to show.
 * Tab changes redraw the map and list through showPois, and every bound list row issues its own
 * route query for its time text.
 */
package com.elrevex.enterprisehouse100.hotel.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.bean.Location.Location;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.dialog.ListSelectDialog;
import com.elrevex.enterprisehouse100.hotel.adapter.BaseRecyclerAdapter;
import com.elrevex.enterprisehouse100.hotel.adapter.SmartViewHolder;
import com.elrevex.enterprisehouse100.hotel.bean.HotelPoisBean;
import com.elrevex.enterprisehouse100.hotel.bean.TencentSubWayInfo;
import com.elrevex.enterprisehouse100.hotel.filter.DistanceUtils;
import com.elrevex.enterprisehouse100.hotel.filter.MapNavigator;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.cache.CacheMode;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.http.okgo.request.base.Request;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.DensityUtil;
import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.param.DrivingParam;
import com.tencent.lbssearch.object.param.RoutePlanningParam;
import com.tencent.lbssearch.object.param.WalkingParam;
import com.tencent.lbssearch.object.result.DrivingResultObject;
import com.tencent.lbssearch.object.result.WalkingResultObject;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdate;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.Projection;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.UiSettings;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class HotelLocaltionActivity extends BaseActivity
        implements View.OnClickListener,
        TencentMap.OnInfoWindowClickListener,
        TencentMap.OnMarkerClickListener {
    /**
     * Used as the log tag for the error and request logs in this class.
     */
    public static final String TAG = HotelLocaltionActivity.class.getSimpleName();

    private ImageView backIv;

    private TencentMap tencentMap;
    private MapView mapView;
    private Projection projection;
    private Marker myLocationMarker;
    private Marker hotelMarker;

    private String city;
    private String hotelName;
    private String hotelAddress;
    /**
     * Filled from the location result and passed as the start address when navigating from the
     * current position.
     */
    private String currentAddress;//定位结果地址
    private LatLng hotelLatLng;
    private LatLng myLatLng;

    private Button walkButton;
    private Button driveButton;
    private Button naviButton;
    private RadioButton trainRadio;
    private ImageView toggleMapView;
    private RecyclerView recyclerView;
    /**
     * Shared with drivingRouteTask and walkingRouteTask; onResetClicked and releaseVelocityTracker
     * replace it together with routeParam before posting a task, so the task uses whichever pair
     * was set last.
     */
    private TencentSearch search;//坐标之间路线规划
    /**
     * Travel time of the first route in the latest handled result, truncated to int by
     * routeHandler and shown in the hotel info window.
     */
    private int duration;
    /**
     * Kilometre text of the latest route; it stays null until routeHandler has handled its first
     * result.
     */
    private String distanceText;
    public final String distanceInfoTag = getClass().getSimpleName() + "_hotel_map_distance_info";
    /**
     * Request tag for the subway search in searchSubway.
     */
    public final String subwayInfoTag = getClass().getSimpleName() + "_hotel_map_subway_info";

    private BaseRecyclerAdapter<HotelPoisBean.DataBean.PoisBean> poiAdapter;
    private ListSelectDialog listSelectDialog;//地图选择对话框
    private Polyline routeLine;//当前绘制的路线
    /**
     * Set with either a DrivingParam or a WalkingParam; the posted task passes it unchanged to
     * search.getDirection.
     */
    private RoutePlanningParam routeParam;//路线规划查询参数
    private boolean mapExpanded = false;//控制poi列表的展开与收起状态
    /**
     * The three station lists are filled by onSureClicked and the subway list by addSubwayStation;
     * a radio tab picks which one showPois draws.
     */
    private List<HotelPoisBean.DataBean.PoisBean> airportPois = new ArrayList<>();
    private List<HotelPoisBean.DataBean.PoisBean> busPois = new ArrayList<>();
    private List<HotelPoisBean.DataBean.PoisBean> trainPois = new ArrayList<>();
    private List<HotelPoisBean.DataBean.PoisBean> subwayPois = new ArrayList<>();
    /**
     * Read by bindPoiItem when each row is bound: the subway tab sets "walking", every other tab
     * sets "driving".
     */
    private String walkOrDriveModeForItems = "driving";//底部列表条目的出行方式

    //地图界面的路线规划模式（步行或者驾车）
    private String routeMode = "driving";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Precondition: the intent must carry latitude and longitude as numeric strings, because
        // Double.parseDouble throws on null or non-numeric text and the activity would fail here.
        super.onCreate(savedInstanceState);
        // Window.setStatusBarColor and setNavigationBarColor only exist from API 21 on, so older
        // devices keep their default bar colours.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.button_normal_black));
            window.setNavigationBarColor(getResources().getColor(R.color.button_normal_black));//设置底部导航栏
        }
        setContentView(R.layout.activity_hotel_location);
        String latitude = getIntent().getStringExtra("latitude");
        String longitude = getIntent().getStringExtra("longitude");
        city = getIntent().getStringExtra("city");
        hotelAddress = getIntent().getStringExtra("address");
        hotelName = getIntent().getStringExtra("hotelName");
        hotelLatLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));

        // The request code 100 matches the case in onActivityResult, which retries the location
        // request when the user returns with RESULT_OK.
        permissionRequester.locateForRequest(100);
        // The views and the map must be set up before any location result arrives, because that
        // callback uses tencentMap and the adapter right away.
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 100, the location request, is handled; any other code is ignored.
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK) {
                    permissionRequester.locateForRequest(100);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the whole startup chain, but only when errorCode is 0; on any other code nothing is
     * drawn or requested and the map shows only its default view.
     */
    @Override
    public void onLocationResult(Location location, int errorCode) {
        super.onLocationResult(location, errorCode);
        if (errorCode == 0) {
            // myLatLng must be set before the calls below, because the route search, the camera
            // move and later showPois calls all read it.
            currentAddress = location.Address;
            myLatLng = new LatLng(location.Latitude, location.Longitude);
            //显示定位图标
            addMyLocationMarker(myLatLng);

            // Despite its name this starts the driving route search from myLatLng to the hotel;
            // the result is handled later by routeHandler.
            onResetClicked();//请求路线

            // Centres the camera at once; when the route result arrives, showHotelMarkerAndBounds
            // refits the camera to both markers.
            moveCameraToMidpoint();
            //请求和展示周边poi数据
            onSureClicked();
            //显示周边地铁站数据
            searchSubway("", hotelLatLng);
        }
    }

    /**
     * Adds the user marker and keeps it in myLocationMarker, which showHotelMarkerAndBounds later
     * reads to fit the camera; the title is empty.
     */
    private void addMyLocationMarker(LatLng latLng) {
        myLocationMarker = tencentMap.addMarker(
                new MarkerOptions().position(latLng)
                        .anchor(0.5f, 0.5f)
                        .title("")
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_myself))
                        .draggable(true));
        myLocationMarker.showInfoWindow();
    }

    /**
     * Adds one POI marker titled with the POI name; hotelMarker holds only the last one added,
     * since showPois calls this for each POI.
     */
    private void addHotelMarker(LatLng latLng, String name) {
        hotelMarker = tencentMap.addMarker(
                new MarkerOptions().position(latLng)
                        .anchor(0.5f, 0.5f)
                        .title(name)
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_map_hotel)));
        hotelMarker.showInfoWindow();

    }

    /**
     * Installs a new MarkerInfoWindowAdapter on every call, so only the marker added here gets the
     * custom hotel window; other markers get null from getInfoWindow.
     */
    private void showHotelMarkerAndBounds(LatLng latLng) {
        MarkerInfoWindowAdapter adapter = new MarkerInfoWindowAdapter();
        tencentMap.setInfoWindowAdapter(adapter);
        Marker marker = tencentMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_hotel)));
        adapter.attachInfoWindow(marker);
        marker.showInfoWindow();
        // Builds bounds from exactly the two points (user and hotel) and moves the camera to fit
        // them, with 100 passed as padding on each side.
        if (myLocationMarker.getPosition() != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(myLocationMarker.getPosition());
            builder.include(marker.getPosition());
            tencentMap.moveCamera(CameraUpdateFactory.newLatLngBoundsRect(
                    builder.build(), 100, 100, 100, 100));
        }
    }

    private void initViews() {
        // The back button id is taken from a different R class than the rest of the layout; the
        // same id is matched in onClick.
        backIv = (ImageView) findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left);

        toggleMapView = (ImageView) findViewById(R.id.iv_toggle_map);
        walkButton = (Button) findViewById(R.id.btn_hotel_map_walk);
        driveButton = (Button) findViewById(R.id.btn_hotel_map_drive);
        naviButton = (Button) findViewById(R.id.btn_hotel_map_daohang);
        trainRadio = (RadioButton) findViewById(R.id.rb_hotel_map_huoche);
        RadioGroup radioGroupButtons = (RadioGroup) findViewById(R.id.hotel_map_radiogroup);
        // Every tab change sets the list's travel mode first and then calls showPois; bindPoiItem
        // reads that mode during the refresh that showPois does, so the order matters.
        radioGroupButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                switch (checkedId) {
                    case R.id.rb_hotel_map_jichang:
                        walkOrDriveModeForItems = "driving";
                        showPois(airportPois);
                        break;
                    case R.id.rb_hotel_map_keyun:
                        walkOrDriveModeForItems = "driving";
                        showPois(busPois);
                        break;
                    case R.id.rb_hotel_map_huoche:
                        walkOrDriveModeForItems = "driving";
                        showPois(trainPois);
                        break;
                    case R.id.rb_hotel_map_ditie:
                        walkOrDriveModeForItems = "walking";
                        showPois(subwayPois);
                        break;
                    default:
                        break;
                }
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycle_hotel_map);
        // A vertical LinearLayoutManager; the list height is changed later by the toggle in
        // onClick.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        walkButton.setOnClickListener(this);
        driveButton.setOnClickListener(this);
        toggleMapView.setOnClickListener(this);
        naviButton.setOnClickListener(this);

        backIv.setOnClickListener(this);

        mapView = (MapView) findViewById(R.id.hotel_location_mv_map);
        // The map object and its settings must be ready before the first location result, which
        // adds markers and moves the camera.
        tencentMap = mapView.getMap();
        projection = tencentMap.getProjection();
        UiSettings attr = tencentMap.getUiSettings();
        tencentMap.setMapType(TencentMap.MAP_TYPE_NORMAL);//设置地图类型为普通模式
        // Only zoom gestures stay on; compass, zoom buttons, my-location button, rotation and tilt
        // are all turned off, so the user can pan and zoom but not rotate or tilt the view.
        attr.setZoomGesturesEnabled(true);
        attr.setCompassEnabled(false);
        attr.setZoomControlsEnabled(false);
        attr.setMyLocationButtonEnabled(false);
        attr.setRotateGesturesEnabled(false);
        attr.setTiltGesturesEnabled(false);
        // The activity handles both info-window clicks and marker clicks; see onInfoWindowClick
        // and onMarkerClick.
        tencentMap.setOnInfoWindowClickListener(this);
        tencentMap.setOnMarkerClickListener(this);

        // The adapter is kept in poiAdapter so showPois and onSureClicked can swap its contents
        // with refresh.
        recyclerView.setAdapter(poiAdapter =
                new BaseRecyclerAdapter<HotelPoisBean.DataBean.PoisBean>(
                        R.layout.item_lv_hotel_map) {
                    @Override
                    protected void bindItem(SmartViewHolder holder,
                                            final HotelPoisBean.DataBean.PoisBean model,
                                            int position) {
                        bindPoiItem(holder, model, position);
                    }
                });
    }

    /**
     * Rebuilds the map from scratch: clear removes every marker and line, then the user marker,
     * hotel marker and a new driving route are added again before the POI markers.
     */
    private void showPois(List<HotelPoisBean.DataBean.PoisBean> models) {
        tencentMap.clear();
        addMyLocationMarker(myLatLng);
        showHotelMarkerAndBounds(hotelLatLng);
        // A tab change always requests the driving route here, even when the walk button was the
        // last one chosen.
        onResetClicked();
        poiAdapter.refresh(models);//刷新poi列表
        // Each POI's latitude and longitude strings are parsed to place its marker; a POI with
        // missing coordinates would throw here.
        for (int i = 0; i < models.size(); i++) {
            HotelPoisBean.DataBean.PoisBean model = models.get(i);
            LatLng latLng;
            latLng = new LatLng(Double.parseDouble(model.getLatitude()), Double.parseDouble(model.getLongitude()));
            addHotelMarker(latLng, model.getName());
        }
    }

    /**
     * The row number is position + 1, so the first row shows "1"; the tag text comes from
     * MapNavigator.getStationTypeName for the POI category.
     */
    private void bindPoiItem(SmartViewHolder holder, HotelPoisBean.DataBean.PoisBean model, int position) {
        holder.getTextView(R.id.hotel_map_item_num).setText("" + (position + 1));
        holder.getTextView(R.id.hotel_map_item_name).setText(model.getName());
        holder.getTextView(R.id.hotel_map_item_tag).setText(MapNavigator.getStationTypeName(model.getCategory()));
        final LatLng latLng = new LatLng(Double.valueOf(model.getLatitude()), Double.valueOf(model.getLongitude()));
        TextView timeTv = holder.getTextView(R.id.hotel_map_item_time);
        boolean driving = walkOrDriveModeForItems.equals("driving");

        // Fires one route query per bind, from the POI to the hotel, and writes into timeTv when
        // it returns; rows bound again on scroll query again, and a reply that arrives late can
        // land in a recycled row.
        fetchRouteTime(latLng, hotelLatLng, driving, timeTv);

        // The navigation button on each row routes from that POI to the hotel, not from the user's
        // position.
        holder.getView(R.id.hotel_map_item_daohang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNavDialog(latLng, hotelLatLng, model.getName(),
                        hotelName, hotelAddress);
            }
        });
    }

    /**
     * Loads the city's POIs once location is known; without a city it only logs and the station
     * lists stay empty.
     */
    private void onSureClicked() {
        if (city != null) {
            GetRequest<HotelPoisBean> request = (GetRequest<HotelPoisBean>) RequestFactory
                    .get(ApiUrls.hotelPoisUrl + city)
                    .tag(ApiUrls.hotelPoisUrl);
            request.execute(new com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback<HotelPoisBean>(this, "") {
                @Override
                public void onSuccess(HttpResponse<HotelPoisBean> response) {
                    // Each DataBean is one category holding its own POI list; the loop fills each
                    // POI's distance from the hotel and then sorts that list with PoisBean's
                    // natural ordering.
                    List<HotelPoisBean.DataBean> poisBeans = response.body().getData();

                    for (int i = 0; i < poisBeans.size(); i++) {
                        HotelPoisBean.DataBean poi = poisBeans.get(i);
                        for (int j = 0; j < poi.getPois().size(); j++) {
                            HotelPoisBean.DataBean.PoisBean poi2 = poi.getPois().get(j);
                            poi2.setDistance(calcDistance(hotelLatLng, poi2));
                        }
                        // Only TrainStation, BusStation and Airport categories are kept; other
                        // categories are sorted but dropped. Lists are only appended to, so a
                        // repeated response adds to what they already hold.
                        Collections.sort(poi.getPois());
                        if (poi.getCategory().equals("TrainStation")) {
                            trainPois.addAll(poi.getPois());
                        }
                        if (poi.getCategory().equals("BusStation")) {
                            busPois.addAll(poi.getPois());
                        }
                        if (poi.getCategory().equals("Airport")) {
                            airportPois.addAll(poi.getPois());
                        }
                        // Runs once per category, so the list ends up showing the train stations;
                        // checking the train radio lets the group listener redraw the map through
                        // showPois whenever the selection changes.
                        poiAdapter.refresh(trainPois);
                        trainRadio.setChecked(true);
                    }
                }

                @Override
                public void onError(HttpResponse<HotelPoisBean> response) {
                    // Shows the request exception's message in a dialog.
                    DialogUtils.showDialog(HotelLocaltionActivity.this,
                            response.getException().getMessage(), "");
                }
            });
        } else {
            Log.e(TAG, "city == null");
        }
    }

    /**
     * Queries the nearby-place search with the given keyword around latLng; the current caller
     * passes an empty keyword and the hotel position. The response is cached under the
     * "hotel_model" key with CacheMode.DEFAULT and a cache time of 5000.
     */
    private void searchSubway(String query, LatLng latLng) {
        ((GetRequest<TencentSubWayInfo>) ((GetRequest<TencentSubWayInfo>) ((GetRequest<TencentSubWayInfo>)
                RequestFactory.get("http://apis.map.qq.com/ws/place/v1/search?" +
                        "keyword=" + query +
                        "&boundary=nearby(" + latLng.latitude + "," + latLng.longitude + "" +
                        "")
                        .tag(subwayInfoTag))
                .cacheKey("hotel_model"))
                .cacheMode(CacheMode.DEFAULT)
                .cacheTime(5000))
                .execute(new com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback<TencentSubWayInfo>(this) {
                    @Override
                    public void onStart(Request<TencentSubWayInfo, ? extends Request> request) {
                        super.onStart(request);
                        // Logs the full request URL on start.
                        Log.e(TAG, "request url:" + request.getUrl());
                    }

                    @Override
                    public void onSuccess(HttpResponse<TencentSubWayInfo> response) {
                        TencentSubWayInfo info = response.body();
                        // A status of 0 is treated as success; any other status only logs the
                        // message.
                        if (info.getStatus() == 0) {
                            List<TencentSubWayInfo.DataBean> stations = info.getData();
                            if (stations != null) {
                                // At most the first three stations are kept: with 5 results,
                                // indices 0, 1 and 2 are added; with 2 results, only 0 and 1.
                                if (stations.size() > 3) {
                                    for (int i = 0; i < 3; i++) {
                                        addSubwayStation(stations, i);
                                    }
                                } else {
                                    for (int i = 0; i < stations.size(); i++) {
                                        addSubwayStation(stations, i);
                                    }
                                }
                            }
                        } else {
                            Log.e(TAG, "getSubWayInfo exception:" + info.getMessage());
                        }
                    }

                    // A failed subway request is ignored, so subwayPois stays as it was.
                    @Override
                    public void onError(HttpResponse<TencentSubWayInfo> response) {

                    }
                });
    }

    /**
     * Wraps a search result as a PoisBean in the "SubwayStation" category so the same list row and
     * marker code can show it; null entries are skipped.
     */
    private void addSubwayStation(List<TencentSubWayInfo.DataBean> stations, int index) {
        TencentSubWayInfo.DataBean station = stations.get(index);
        if (station != null) {
            HotelPoisBean.DataBean.PoisBean subwayStation = new HotelPoisBean.DataBean.PoisBean();
            subwayStation.setCategory("SubwayStation");
            subwayStation.setName(station.getTitle());
            // Coordinates are stored as strings to match the other POIs, and are only set when the
            // result has a location.
            if (station.getLocation() != null) {
                subwayStation.setLatitude("" + station.getLocation().getLat());
                subwayStation.setLongitude("" + station.getLocation().getLng());
            }
            subwayPois.add(subwayStation);
        }
    }


    /**
     * Builds a one-off TencentSearch for each call instead of using the shared search field, so
     * each row's query is independent. Coordinates are narrowed to float for the SDK Location.
     */
    private void fetchRouteTime(final LatLng from, LatLng to, boolean drive, final TextView textView) {
        //腾讯地图路线规划官方类
        TencentSearch search = new TencentSearch(this);
        RoutePlanningParam param;
        String mode;
        if (drive) {
            // Both branches set mode to an empty string, so the text written below starts directly
            // with the distance.
            mode = "";
            param = new DrivingParam();
            param.from(new com.tencent.lbssearch.object.Location((float) from.latitude, (float) from.longitude));
            param.to(new com.tencent.lbssearch.object.Location((float) to.latitude, (float) to.longitude));
        } else {
            mode = "";
            param = new WalkingParam();
            param.from(new com.tencent.lbssearch.object.Location((float) from.latitude, (float) from.longitude));
            param.to(new com.tencent.lbssearch.object.Location((float) to.latitude, (float) to.longitude));
        }
        Log.e(TAG, "mode:" + mode);
        final String finalMode = mode;
        // The reply type picks the branch: a DrivingResultObject for the driving param and a
        // WalkingResultObject for the walking one. Only the first route is used.
        search.getDirection(param, new com.tencent.lbssearch.httpresponse.HttpResponseListener() {
            @Override
            public void onSuccess(int i, BaseObject baseObject) {
                if (baseObject != null) {
                    if (baseObject instanceof DrivingResultObject) {
                        DrivingResultObject obj = (DrivingResultObject) baseObject;
                        if (obj != null) {
                            if (obj.result != null) {
                                List<DrivingResultObject.Route> routes = obj.result.routes;
                                if (routes != null && routes.size() > 0) {
                                    DrivingResultObject.Route route = routes.get(0);
                                    float duration = route.duration;
                                    float distance = route.distance;
                                    // The route distance is in metres and divided by 1000 before
                                    // formatting with 1 as the second argument, e.g. 2350 becomes
                                    // 2.35 before StringUtils.formatPrice; the duration is
                                    // formatted the same way without division.
                                    String distanceText = StringUtils.formatPrice(distance / 1000, 1);
                                    if (textView != null) {
                                        textView.setText(finalMode + distanceText +
                                                "" + StringUtils.formatPrice(duration, 1) + "");
                                    }
                                }
                            }
                        }
                    } else if (baseObject instanceof WalkingResultObject) {
                        WalkingResultObject obj = (WalkingResultObject) baseObject;
                        if (obj != null) {
                            if (obj.result != null) {
                                List<WalkingResultObject.Route> routes = obj.result.routes;
                                if (routes != null && routes.size() > 0) {
                                    WalkingResultObject.Route route = routes.get(0);
                                    float duration = route.duration;
                                    float distance = route.distance;
                                    String distanceText = StringUtils.formatPrice(distance / 1000, 1);
                                    if (textView != null) {
                                        textView.setText(finalMode + distanceText +
                                                "" + StringUtils.formatPrice(duration, 1) + "");
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // A failed query leaves the row's time text as it was.
            @Override
            public void onFailure(int i, String s, Throwable throwable) {

            }
        });
    }

    /**
     * DistanceUtils.getDistance takes longitude before latitude for each point: first the POI,
     * then the given point. onSureClicked uses the result as the POI distance from the hotel.
     */
    private double calcDistance(LatLng from, HotelPoisBean.DataBean.PoisBean to) {
        return DistanceUtils.getDistance(
                Double.parseDouble(to.getLongitude()),
                Double.parseDouble(to.getLatitude()),
                from.longitude, from.latitude);
    }

    /**
     * Reads the shared search and routeParam when it runs, not when it is posted; success results
     * are passed to routeHandler as message 30, and failures are only logged.
     */
    private Runnable drivingRouteTask = new Runnable() {
        @Override
        public void run() {
            search.getDirection(routeParam, new HttpResponseListener() {
                @Override
                public void onSuccess(int i, BaseObject baseObject) {
                    if (baseObject != null) {
                        Message msg = routeHandler.obtainMessage();
                        msg.what = 30;
                        msg.obj = baseObject;
                        // msg.obj is non-null here because of the check above, so toString cannot
                        // fail.
                        Log.e(TAG, "searchSuggest:" + msg.obj.toString());
                        routeHandler.sendMessage(msg);
                    }
                }

                @Override
                public void onFailure(int i, String s, Throwable throwable) {
                    Log.e(TAG, "onFailure:" + s.toString());
                }
            });
        }
    };


    /**
     * Same as drivingRouteTask but tagged 40, which routeHandler casts to WalkingResultObject;
     * routeParam must hold a WalkingParam when this runs.
     */
    private Runnable walkingRouteTask = new Runnable() {
        @Override
        public void run() {
            search.getDirection(routeParam, new HttpResponseListener() {
                @Override
                public void onSuccess(int i, BaseObject baseObject) {
                    if (baseObject != null) {
                        Message msg = routeHandler.obtainMessage();
                        msg.what = 40;
                        msg.obj = baseObject;
                        Log.e(TAG, "searchSuggest:" + msg.obj.toString());
                        routeHandler.sendMessage(msg);
                    }
                }

                @Override
                public void onFailure(int i, String s, Throwable throwable) {
                    Log.e(TAG, "onFailure:" + s.toString());
                }
            });
        }
    };


    /**
     * Handles route results: 30 is cast to a driving result and 40 to a walking result, so a
     * mismatched tag would fail the cast. Results that arrive after the activity is finishing or
     * destroyed are dropped before they touch the map.
     */
    private Handler routeHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (isDestroyed() || isFinishing() || getFragmentManager().isDestroyed()) {
                return;
            }
            switch (message.what) {
                case 30: {
                    DrivingResultObject obj = (DrivingResultObject) message.obj;
                    if (obj != null) {
                        if (obj.result != null) {
                            List<DrivingResultObject.Route> routes = obj.result.routes;
                            if (routes != null && routes.size() > 0) {
                                // Draws the first route, stores its truncated duration (23.7
                                // becomes 23) and its kilometre text in the fields, and then adds
                                // the hotel marker so its info window is built with the new
                                // values.
                                drawRoute(routes.get(0).polyline);
                                DrivingResultObject.Route route = routes.get(0);
                                duration = (int) route.duration;
                                float distance = route.distance;
                                distanceText = StringUtils.formatPrice(distance / 1000, 1);
                                showHotelMarkerAndBounds(hotelLatLng);
                            }
                        }
                    }
                }
                break;

                case 40: {
                    WalkingResultObject obj = (WalkingResultObject) message.obj;
                    if (obj != null) {
                        if (obj.result != null) {
                            List<WalkingResultObject.Route> routes = obj.result.routes;
                            if (routes != null && routes.size() > 0) {

                                // Same handling as the driving case, for the first walking route.
                                drawRoute(routes.get(0).polyline);
                                WalkingResultObject.Route route = routes.get(0);
                                duration = (int) route.duration;
                                float distance = route.distance;
                                distanceText = StringUtils.formatPrice(distance / 1000, 1);
                                showHotelMarkerAndBounds(hotelLatLng);
                            }
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    };


    //规划从当前位置到酒店的驾车路线
    private void onResetClicked() {
        // Needs a located position; a missing position does nothing, and one with a latitude or
        // longitude of zero or less shows a toast and removes the current route line. Coordinates
        // in the southern or western hemisphere therefore never get a route.
        if (myLatLng != null) {
            if (myLatLng.latitude > 0 && myLatLng.longitude > 0) {
                search = new TencentSearch(this);
                routeParam = new DrivingParam();//驾车路线
                routeParam.from(new com.tencent.lbssearch.object.Location((float) myLatLng.latitude,
                        (float) myLatLng.longitude));
                routeParam.to(new com.tencent.lbssearch.object.Location((float) hotelLatLng.latitude,
                        (float) hotelLatLng.longitude));
                // Posting sends the task to routeHandler, so the query starts from the handler's
                // thread instead of inside this call.
                routeHandler.post(drivingRouteTask);
            } else {
                ToastUtils.show(HotelLocaltionActivity.this, "\u53f8\u673a\u5750\u6807\u7a81\u7136\u5931\u8e2a\uff0c\u6b63\u4e3a\u4f60\u52aa\u529b\u627e\u5bfb");
                if (routeLine != null) {
                    routeLine.remove();
                }
            }
        }
    }

    //规划从当前位置到酒店的步行路线
    private void releaseVelocityTracker() {
        // Walking counterpart of onResetClicked: same position checks, but it sets a WalkingParam
        // and posts walkingRouteTask.
        if (myLatLng != null) {
            if (myLatLng.latitude > 0 && myLatLng.longitude > 0) {
                search = new TencentSearch(this);
                routeParam = new WalkingParam();
                routeParam.from(new com.tencent.lbssearch.object.Location((float) myLatLng.latitude,
                        (float) myLatLng.longitude));
                routeParam.to(new com.tencent.lbssearch.object.Location((float) hotelLatLng.latitude,
                        (float) hotelLatLng.longitude));
                routeHandler.post(walkingRouteTask);
            } else {
                ToastUtils.show(HotelLocaltionActivity.this, "\u53f8\u673a\u5750\u6807\u7a81\u7136\u5931\u8e2a\uff0c\u6b63\u4e3a\u4f60\u52aa\u529b\u627e\u5bfb");
                if (routeLine != null) {
                    routeLine.remove();
                }
            }
        }
    }

    /**
     * Removes the previous line first, so at most one route line is tracked at a time; a null or
     * empty point list leaves no line.
     */
    private void drawRoute(List<com.tencent.lbssearch.object.Location> locations) {
        if (routeLine != null) {
            routeLine.remove();
        }
        if (locations != null && locations.size() > 0) {
            List<LatLng> polyLines = new ArrayList<>();
            for (int i = 0; i < locations.size(); i++) {
                com.tencent.lbssearch.object.Location location = locations.get(i);
                // Each SDK Location from the route polyline becomes a map LatLng in the same
                // order, so the line follows the route's point order.
                polyLines.add(new LatLng(location.lat, location.lng));
            }
            routeLine = tencentMap.addPolyline(new PolylineOptions()
                    .addAll(polyLines)
                    .color(getResources().getColor(R.color.background_blue))
                    .width(12));
        }
    }

    /**
     * Needs both positions set. The centre is the arithmetic mean of each coordinate: a hotel at
     * (31.20, 121.40) and a user at (31.30, 121.50) give (31.25, 121.45), shown at zoom 16.
     */
    private void moveCameraToMidpoint() {
        LatLng centerLatLng = new LatLng(
                (hotelLatLng.latitude + myLatLng.latitude) / 2,
                (hotelLatLng.longitude + myLatLng.longitude) / 2);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
                new CameraPosition(centerLatLng, 16f, 8f, 350f));
        tencentMap.moveCamera(cameraUpdate);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_toggle_map:
                // The toggle switches the list between 150 dp and 450 dp tall and swaps the
                // chevron icon; mapExpanded records which height is in use.
                if (mapExpanded) {
                    ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
                    params.height = DensityUtil.dip2px(activityContext, 150);
                    recyclerView.setLayoutParams(params);
                    toggleMapView.setImageResource(R.mipmap.chevron_u_gy_map);
                    mapExpanded = false;
                } else {
                    ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
                    params.height = DensityUtil.dip2px(activityContext, 450);
                    recyclerView.setLayoutParams(params);
                    toggleMapView.setImageResource(R.mipmap.chevron_d_gy_map);
                    mapExpanded = true;
                }

                break;
            case R.id.btn_hotel_map_daohang:
                //从当前位置导航到酒店
                showNavDialog(myLatLng, hotelLatLng, currentAddress,
                        hotelName, hotelAddress);

                break;
            case R.id.btn_hotel_map_drive:
                // routeMode must change before the route is requested so the next info window
                // shows the matching mode label.
                routeMode = "driving";
                setSelectedStyle(driveButton);
                setUnselectedStyle(walkButton);
                onResetClicked();
                break;
            case R.id.btn_hotel_map_walk:
                routeMode = "walking";
                setSelectedStyle(walkButton);
                setUnselectedStyle(driveButton);
                // This name starts the walking route search from the current position to the
                // hotel.
                releaseVelocityTracker();
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The three entries are empty strings; only their positions matter: 0 and 1 start navigation
     * from the given point to the destination, while 2 uses only the destination, its name and its
     * address.
     */
    private void showNavDialog(final LatLng from, final LatLng to, final String fromAddress,
                               final String toName, final String toAddress) {
        List<String> nav = new ArrayList<>();
        nav.add("");
        nav.add("");
        nav.add("");
        listSelectDialog = new ListSelectDialog(this,
                new ListSelectDialog.ListSelectDialogListener() {
                    @Override
                    public void onItemSelected(ListSelectDialog dialog, int position, String keyword) {
                        switch (position) {
                            case 0:
                                MapNavigator.navigateByAmap(HotelLocaltionActivity.this,
                                        from, to, fromAddress, toName);
                                break;
                            case 1:
                                MapNavigator.navigateByQQMap(HotelLocaltionActivity.this,
                                        from, to, fromAddress, toName);
                                break;
                            case 2:
                                MapNavigator.showBaiduMarker(HotelLocaltionActivity.this,
                                        to, toName, toAddress);
                                break;
                            default:
                                break;
                        }
                    }
                }, nav);
        // The dialog is kept in listSelectDialog so onStop can dismiss it.
        listSelectDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Each lifecycle call is forwarded to the MapView before the activity's own super call,
        // and only when the view exists.
        if (null != mapView) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (null != mapView) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {

        if (null != mapView) {

            mapView.onResume();
        }

        super.onResume();
    }

    @Override
    protected void onStop() {
        if (null != mapView) {
            mapView.onStop();
        }
        super.onStop();
        // Dismissing in onStop keeps the dialog from outliving the visible activity; clearing the
        // field means the next showNavDialog call builds a fresh one.
        if (null != listSelectDialog) {
            listSelectDialog.dismiss();
            listSelectDialog = null;
        }
    }

    /**
     * Position-based info-window clicks are ignored.
     */
    @Override
    public void onInfoWindowClickLocation(int i, int i1, int i2, int i3) {

    }

    /**
     * Any info-window click, whatever its marker, opens navigation from the user's position to the
     * hotel.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        showNavDialog(myLatLng, hotelLatLng, currentAddress, hotelName, hotelAddress);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false leaves the map's default marker-click handling in place.
        return false;
    }

    /**
     * Keeps one inflated info-window view per attached marker; markers never attached get null
     * from getInfoWindow.
     */
    class MarkerInfoWindowAdapter implements TencentMap.InfoWindowAdapter {
        private HashMap<Marker, View> markerViews;

        public MarkerInfoWindowAdapter() {
            markerViews = new HashMap<>();
        }

        /**
         * Inflates the hotel info-window layout for the marker without a parent; the view is only
         * filled in when the map asks for it.
         */
        public void attachInfoWindow(Marker marker) {
            View infoWindow = LayoutInflater.from(HotelLocaltionActivity.this)
                    .inflate(R.layout.layout_hotel_tencent_map_infowindow, null);
            markerViews.put(marker, infoWindow);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // The texts are set each time the map asks for the window, so they show the duration,
            // distanceText and routeMode current at that moment.
            View view = markerViews.get(marker);
            if (view != null) {
                final InfoWindowViews views = new InfoWindowViews(view);
                views.addressText.setText(hotelAddress);
                views.nameText.setText(hotelName);
                views.timeText.setText(MapNavigator.travelModeName(routeMode) + "" + distanceText + "" + duration + "");

                // A click on the window's root view only shows a toast.
                views.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtils.show(HotelLocaltionActivity.this, "获取到点击事件");
                    }
                });
            }

            return view;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Returning null here means the map gets no separate contents view from this adapter.
            return null;
        }

        /**
         * Holds the three text views of one inflated window; a new holder is created on each
         * getInfoWindow call, so the lookups run every time.
         */
        class InfoWindowViews {
            private View rootView;
            private TextView nameText;
            private TextView addressText;
            private TextView timeText;


            public InfoWindowViews(View view) {
                rootView = view;
                nameText = (TextView) view.findViewById(R.id.hotel_tencent_map_name);
                addressText = (TextView) view.findViewById(R.id.hotel_tencent_map_address);
                timeText = (TextView) view.findViewById(R.id.hotel_tencent_map_time);
            }
        }


    }

    /**
     * Marks a route button as active with blue text on a white background; onClick always pairs it
     * with setUnselectedStyle on the other button.
     */
    public void setSelectedStyle(Button btn) {
        btn.setTextColor(getResources().getColor(R.color.text_main_blue));
        btn.setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * 取消选中Style
     */
    public void setUnselectedStyle(Button btn) {
        // Grey text on the divider colour marks the button that is not the current route mode.
        btn.setTextColor(getResources().getColor(R.color.text_minor_dark));
        btn.setBackgroundColor(getResources().getColor(R.color.divide_gary_new));
    }

}
