/*
 * Hands route planning and map markers off to installed map apps through their URI schemes, and
 * converts Baidu BD-09 coordinates to GCJ-02. Each launcher first checks isAppInstalled against
 * the constant package names. It then builds a view intent and shows a "not installed" toast if
 * either the check or startActivity fails. The remaining static helpers map travel-mode and
 * station-type codes to Chinese labels.
 */
package com.elrevex.enterprisehouse100.hotel.filter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图的帮助类
 */

public class MapNavigator {

    /**
     * These package names are compared for exact equality in isAppInstalled. They are public and
     * not final, so changing one alters which app the launcher looks for.
     */
    public static String BAIDU_MAP_PACKAGE = "com.baidu.BaiduMap";    //百度地图的包名
    public static String AMAP_PACKAGE = "com.autonavi.minimap";         //高德地图的包名
    public static String QQ_MAP_PACKAGE = "com.tencent.map";      //腾讯地图的包名

    /**
     * Only "driving" and "walking" are translated, and any other value is returned unchanged. mode
     * must not be null, because equals is called on it.
     */
    public static String travelModeName(String mode) {
        if (mode.equals("driving")) {
            mode = "驾车";
        } else if (mode.equals("walking")) {
            mode = "步行";
        }
        return mode;
    }

    /**
     * 高德地图导航
     *
     * @param orgPosition      起点
     * @param destPosition     终点
     * @param orgShortName     起点简称
     * @param destinationShort 终点简称
     */
    public static void navigateByAmap(Context context, LatLng orgPosition, LatLng destPosition, String orgShortName, String destinationShort) {
        //高德
        if (isAppInstalled(context, AMAP_PACKAGE)) {
            // Any failure to start the map activity produces the same message as the app not being
            // installed.
            try {
                // The start and end names are URI-encoded. Coordinates are written as latitude and
                // longitude in separate parameters.
                Uri uri = Uri.parse("amapuri://route/plan/?sourceApplication=示例应用&sname=" + Uri.encode(orgShortName) + "&slat=" + orgPosition.latitude +
                        "&slon=" + orgPosition.longitude + "&dname=" + Uri.encode(destinationShort) + "&dlat=" + destPosition.latitude + "&dlon=" + destPosition.longitude + "&dev=0&t=0");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(mapIntent);
            } catch (Exception e) {
                ToastUtils.show(context, "没有安装高德地图，无法跳转");
            }
        } else {
            ToastUtils.show(context, "没有安装高德地图，无法跳转");
        }
    }


    /**
     * 腾讯地图导航
     *
     * @param orgPosition      起点
     * @param destPosition     终点
     * @param orgShortName     起点简称
     * @param destinationShort 终点简称
     */
    public static void navigateByQQMap(Context context, LatLng orgPosition, LatLng destPosition, String orgShortName, String destinationShort) {
        if (isAppInstalled(context, QQ_MAP_PACKAGE)) {
            try {
                // The route type is fixed to driving. Each endpoint is passed as
                // "latitude,longitude" in a single parameter, after its encoded name.
                Uri uri = Uri.parse("qqmap://map/routeplan?referer=示例应用&type=drive&from=" + Uri.encode(orgShortName) +
                        "&fromcoord=" + orgPosition.latitude + "," + orgPosition.longitude + "&to=" + Uri.encode(destinationShort) + "&tocoord=" +
                        destPosition.latitude + "," + destPosition.longitude + "&policy=0");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            } catch (Exception e) {
                ToastUtils.show(context, "没有安装腾讯地图，无法跳转");
            }
        } else {
            ToastUtils.show(context, "没有安装腾讯地图，无法跳转");
        }
    }

    /**
     * 显示百度地图标记
     */
    public static void showBaiduMarker(Context context, LatLng orgPosition, String title, String message) {
        if (isAppInstalled(context, BAIDU_MAP_PACKAGE)) {
            try {
                // Places one marker at the given coordinate. The title and message are inserted
                // into the URI as given, without encoding.
                String strUri = "baidumap://map/marker?location=" + orgPosition.latitude + "," + orgPosition.longitude + "&title=" + title + "&content=" + message + "&src=yourCompanyName|yourAppName#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
                Intent intent = new Intent();
                intent.setData(Uri.parse(strUri));
                context.startActivity(intent);
            } catch (Exception e) {
                ToastUtils.show(context, "没有安装百度地图，无法跳转");
            }
        } else {
            ToastUtils.show(context, "没有安装百度地图，无法跳转");
        }
    }

    /**
     * 判断是否安装目标应用
     * 方式：查询目标应用
     *
     * @param packageName 目标应用安装后的包名
     * @return 是否已安装目标应用
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        // The whole installed-package list is scanned on every call. A null list produces an empty
        // name list, so the method returns false.
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        List<String> packageNames = new ArrayList<>();
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                String packName = packageInfos.get(i).packageName;
                packageNames.add(packName);
            }
        }
        // The match is exact and case-sensitive. For example, "com.tencent.map" matches only that
        // exact package.
        return packageNames.contains(packageName);
    }


    /**
     * Four type names map to Chinese station labels, and any other value yields an empty string. A
     * null argument throws because equals is called on it.
     */
    public static String getStationTypeName(String imagName) {
        String imgName = "";
        if (imagName.equals("Airport")) {
            imgName = "机场";
        } else if (imagName.equals("BusStation")) {
            imgName = "客运站";
        } else if (imagName.equals("TrainStation")) {
            imgName = "火车站";
        } else if (imagName.equals("SubwayStation")) {
            imgName = "地铁站";
        }

        return imgName;
    }

    /**
     * Scale factor applied to the coordinates inside the sine and cosine corrections of
     * bd09ToGcj02. It is public and not final.
     */
    public static double BD_X_PI = 52.35987755982988;

    /**
     * 百度坐标(BD-09)转换为国测局坐标(GCJ-02)
     *
     * @param bd_lon 需要转换的经度
     * @param bd_lat 需要转换的纬度
     * @return 转换纠偏后的坐标
     */
    public static Coordinate bd09ToGcj02(double bd_lon, double bd_lat) {
        // The fixed offsets are removed first. The point is then converted to a radius z and an
        // angle theta, each corrected by a small sinusoidal term, and finally projected back to
        // longitude and latitude.
        double x = bd_lon - 0.0065;
        double y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * BD_X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * BD_X_PI);
        double gg_lng = z * Math.cos(theta);
        double gg_lat = z * Math.sin(theta);
        return new Coordinate(gg_lng, gg_lat);
    }

    /**
     * Plain mutable holder. The constructor takes longitude before latitude, in the same order as
     * bd09ToGcj02's parameters.
     */
    public static class Coordinate {
        public double longitude;
        public double latitude;
        public Coordinate(double longitude, double latitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

}
