/*
 * Base activity for the map screens: a subclass hands its MapView to initMap, then draws at most
 * one location marker, car marker, accuracy circle and route line through the show methods, each
 * of which removes the previous overlay before adding a new one. Every lifecycle callback forwards
 * to mapView, so initMap must run before onResume. When isLocationRequired is true, an
 * orientation-sensor listener registered in onResume rotates the location marker at most once
 * every two seconds and is unregistered in onPause. onDestroy stops location updates, removes
 * every overlay and destroys the map view.
 */
package com.elrevex.enterprisehouse100.car.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.bean.Location.Location;
import com.elrevex.enterprisehouse100.unified.permission.LocationHelper;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdate;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.UiSettings;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.Circle;
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.maps.model.Polyline;
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * 用车地图基类
 */
public abstract class BaseCarNewActivity extends BaseActivity implements SensorEventListener, LocationHelper.LocationCallback {
    /**
     * Null until initMap runs; every drawing and camera method dereferences it.
     */
    protected TencentMap tencentMap;
    protected UiSettings uiSettings;
    private SensorManager sensorManager;
    /**
     * Starts at construction time, so sensor readings in the first two seconds after the activity
     * is created are dropped.
     */
    protected long lastSensorTime = System.currentTimeMillis();
    /**
     * Last heading accepted by onSensorChanged, taken from values[0] of an orientation event.
     */
    protected double lastSensorValue = 0.0;
    /**
     * Each of these four fields holds the single live overlay of its kind; its show method removes
     * it before storing the replacement, and onDestroy removes whatever is left.
     */
    protected Marker locationMarker;
    protected Marker carMarker;
    protected Circle accuracyCircle;
    protected Polyline routeLine;
    protected MapView mapView;
    /**
     * Copy of isLocationRequired taken once in onCreate; a different answer later has no effect.
     */
    protected boolean locationEnabled;
    protected LocationHelper permissionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is both the context and the callback, so location results arrive in
        // onLocationResult.
        permissionManager = new LocationHelper(this, this);
        permissionManager.setRequestLevel(0);
        // This runs inside super.onCreate of the subclass, before the subclass's own onCreate code
        // after that call, so the answer must not depend on state set there.
        locationEnabled = isLocationRequired();
    }

    /**
     * 返回true时注册方向传感器，用于旋转定位点
     *
     * @return
     */
    protected abstract boolean isLocationRequired();

    /**
     * 沉浸式状态栏：标题栏（layout_toolbar）让出状态栏的高度
     */
    protected void initBaseViews() {
        setImmerseLayout(findViewById(com.shitaibo.enterprisehouse100.R.id.layout_toolbar));
    }

    /**
     * Of the touch gestures, only panning and zooming stay enabled; zoom follows the gesture point
     * rather than the map centre.
     */
    protected void initMap(MapView mapView) {
        this.mapView = mapView;
        tencentMap = this.mapView.getMap();
        //设置为通用地图
        tencentMap.setMapType(TencentMap.MAP_TYPE_NORMAL);
        uiSettings = tencentMap.getUiSettings();
        //设置指南针是否显示
        uiSettings.setCompassEnabled(false);
        //设置我的位置按钮是否显示
        uiSettings.setMyLocationButtonEnabled(false);
        //设置地图旋转手势是否可用
        uiSettings.setRotateGesturesEnabled(false);
        //设置比例尺是否显示
        uiSettings.setScaleViewEnabled(false);
        //设置地图惯性滑动是否可用
        uiSettings.setFlingGestureEnabled(false);
        //设置地图缩放是否以中心点为中心
        uiSettings.setGestureScaleByMapCenter(false);
        //地图logo显示
        uiSettings.setLogoPositionWithMargin(1, 20, 20, 20, 20);
        //设置logo的大小
        uiSettings.setLogoSize(-1);
        //设置地图平移手势是否可用
        uiSettings.setScrollGesturesEnabled(true);
        //设置地图倾斜手势是否可用
        uiSettings.setTiltGesturesEnabled(false);
        //地图zoom控件显示
        uiSettings.setZoomControlsEnabled(false);
        //地图zoom手势是否可用
        uiSettings.setZoomGesturesEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        if (locationEnabled) {
            // The listener is registered only when at least one orientation sensor exists, and
            // then only on the first one listed.
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
            if (sensorList.size() > 0) {
                Sensor sensor = sensorList.get(0);
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates are stopped on every pause, and onResume here does not restart them.
        if (permissionManager != null)
            permissionManager.stopUpdates();
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
        mapView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mapView.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (permissionManager != null)
            permissionManager.stopUpdates();
        if (locationEnabled && sensorManager != null)
            sensorManager.unregisterListener(this);
        // Overlays are removed while the map still exists, before mapView.onDestroy tears it down.
        if (locationMarker != null)
            locationMarker.remove();
        if (carMarker != null)
            carMarker.remove();
        if (accuracyCircle != null)
            accuracyCircle.remove();
        if (routeLine != null)
            routeLine.remove();
        mapView.onDestroy();
    }

    /**
     * Wraps the two points in a list so both overloads share one builder path.
     */
    public static LatLngBounds buildBounds(LatLng start, LatLng end) {
        List<LatLng> list = new ArrayList<>();
        list.add(start);
        list.add(end);
        return buildBounds(list);
    }

    /**
     * Every point is passed to the builder, so the resulting box covers all of them.
     */
    public static LatLngBounds buildBounds(List<LatLng> list) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (int i = 0; i < list.size(); i++) {
            builder.include(list.get(i));
        }
        return builder.build();
    }

    protected void animateCamera(CameraUpdate cameraUpdate) {
        tencentMap.animateCamera(cameraUpdate);
    }

    /**
     * 地图移动到此经纬度
     *
     * @param latitude  纬度
     * @param longitude 经度
     */
    protected void moveToLocation(double latitude, double longitude) {
        // Uses a fixed zoom of 17.
        moveToLocationWithZoom(latitude, longitude, 17.0f);
    }

    protected void moveToLocationWithZoom(double latitude, double longitude, float zoom) {
        // After the target and zoom, the constructor takes 10 and 0 as its tilt and bearing
        // values, so every move also resets the camera to that tilt and bearing.
        CameraPosition position = new CameraPosition(new LatLng(latitude, longitude), zoom, 10f, 0);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(position);
        tencentMap.animateCamera(cameraUpdate);
    }

    protected void setMarkerTitle(Marker marker, String title) {
        // Titles longer than eight characters are cut to their first eight plus "...": a
        // nine-character title becomes an eleven-character one, while an eight-character title is
        // shown whole. A null title throws before anything is set.
        int visibleWidth = 8;
        if (title.length() > visibleWidth)
            marker.setTitle(title.substring(0, visibleWidth) + "...");
        else
            marker.setTitle(title);
        // This turns the info window on even though both option factories create markers with it
        // off.
        marker.setInfoWindowEnable(true);
    }

    protected void showLocationMarker(double latitude, double longitude, int drawableId) {
        if (locationMarker != null)
            locationMarker.remove();
        locationMarker = tencentMap.addMarker(createResMarkerOptions(latitude, longitude, drawableId));
    }

    /**
     * The view is rendered to a bitmap once, so later changes to the view do not update the
     * marker.
     */
    protected void showLocationMarkerView(double latitude, double longitude, View view) {
        if (locationMarker != null)
            locationMarker.remove();
        locationMarker = tencentMap.addMarker(createBitmapMarkerOptions(latitude, longitude, viewToBitmap(view)));
    }

    protected void showCarMarker(double latitude, double longitude, int drawableId) {
        if (carMarker != null)
            carMarker.remove();
        carMarker = tencentMap.addMarker(createResMarkerOptions(latitude, longitude, drawableId));
    }

    /**
     * The view is measured with UNSPECIFIED specs so it takes its natural size, is laid out at the
     * origin, and is then drawn into the drawing cache. The cache is copied before
     * destroyDrawingCache releases it.
     */
    protected Bitmap viewToBitmap(View view) {
        view.setDrawingCacheEnabled(true);
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.destroyDrawingCache();
        return bitmap;
    }

    protected MarkerOptions createBitmapMarkerOptions(double latitude, double longitude, Bitmap bitmap) {
        MarkerOptions locationMarkerOptions = new MarkerOptions(new LatLng(latitude, longitude));
        locationMarkerOptions.clockwise(false);
        locationMarkerOptions.draggable(false);
        // The only difference from createResMarkerOptions is that view-based markers are flat,
        // lying on the map surface.
        locationMarkerOptions.flat(true);
        locationMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        locationMarkerOptions.infoWindowEnable(false);
        locationMarkerOptions.title("定位点");
        locationMarkerOptions.visible(true);
        return locationMarkerOptions;
    }

    protected MarkerOptions createResMarkerOptions(double latitude, double longitude, int drawableId) {
        MarkerOptions locationMarkerOptions = new MarkerOptions(new LatLng(latitude, longitude));
        locationMarkerOptions.clockwise(false);
        locationMarkerOptions.draggable(false);
        locationMarkerOptions.flat(false);
        locationMarkerOptions.icon(BitmapDescriptorFactory.fromResource(drawableId));
        locationMarkerOptions.infoWindowEnable(false);
        locationMarkerOptions.title("定位点");
        locationMarkerOptions.visible(true);
        return locationMarkerOptions;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Throttling drops every event that arrives within two seconds of the last accepted one,
        // without storing it. For example, an event 1500 ms after the last accepted one is
        // ignored, while one at 2500 ms is applied and restarts the window.
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION && System.currentTimeMillis() - lastSensorTime > 2000) {
            lastSensorTime = System.currentTimeMillis();
            lastSensorValue = event.values[0];
            // Hidden markers are not rotated, but the heading is still recorded.
            if (locationMarker != null && locationMarker.isVisible())
                locationMarker.setRotation((float) lastSensorValue);
        }
    }

    /**
     * Empty default; subclasses override it to act on results from permissionManager.
     */
    @Override
    public void onLocationResult(Location location, int resultCode) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    protected void showAccuracyCircle(double latitude, double longitude) {
        if (accuracyCircle != null)
            accuracyCircle.remove();
        // Each call replaces the previous circle instead of moving it.
        accuracyCircle = tencentMap.addCircle(createCircleOptions(latitude, longitude));
    }

    protected CircleOptions createCircleOptions(double latitude, double longitude) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(new LatLng(latitude, longitude));
        circleOptions.clickable(false);
        // The eight-digit form is alpha first, so this fill is partly transparent.
        circleOptions.fillColor(Color.parseColor("#95C8DEEE"));
        // The radius is fixed at 50 and does not come from any accuracy value.
        circleOptions.radius(50d);
        circleOptions.strokeColor(getResources().getColor(R.color.white));
        circleOptions.strokeWidth(2f);
        circleOptions.visible(true);
        return circleOptions;
    }

    protected void showRoute(List<LatLng> list) {
        if (routeLine != null)
            routeLine.remove();
        // A new list always yields a new polyline; the old one is removed rather than updated.
        routeLine = tencentMap.addPolyline(createRouteOptions(list));
    }

    protected PolylineOptions createRouteOptions(List<LatLng> list) {
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.addAll(list);
        polylineOptions.alpha(0.8f);
        // Arrow textures are drawn along the line, spaced 50 apart.
        polylineOptions.arrowSpacing(50);
        polylineOptions.arrowTexture(BitmapDescriptorFactory.fromResource(R.mipmap.car_icon_process_poyline_arrow));
        polylineOptions.arrow(true);
        polylineOptions.color(Color.parseColor("#27b272"));
        polylineOptions.lineCap(true);
        polylineOptions.setLineType(2);
        polylineOptions.visible(true);
        polylineOptions.width(16f);
        return polylineOptions;
    }
}
