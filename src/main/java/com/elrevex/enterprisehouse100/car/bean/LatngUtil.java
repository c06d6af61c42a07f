/*
 * Static helpers that take two latitude and longitude pairs in degrees and return the great-circle
 * distance in meters or the bearing in degrees.
 */
package com.elrevex.enterprisehouse100.car.bean;

/**
 * 经纬度计算：两点距离、方向角
 */
public class LatngUtil {

    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * 两点间的球面距离，单位米
     */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = Math.toRadians(lng1) - Math.toRadians(lng2);
        // Haversine form: (0,0) to (0,1) spans one degree, about 0.01745 rad, which gives about
        // 111319 m.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        return s * EARTH_RADIUS;
    }

    /**
     * 从第一个点指向第二个点的方向角，正北为 0，顺时针 0~360 度
     */
    public static double getAngle1(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double dLng = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dLng) * Math.cos(radLat2);
        double x = Math.cos(radLat1) * Math.sin(radLat2) - Math.sin(radLat1) * Math.cos(radLat2) * Math.cos(dLng);
        double angle = Math.toDegrees(Math.atan2(y, x));
        // atan2 gives -180 to 180. Adding 360 and taking the remainder maps -90 to 270, while east
        // from (0,0) to (0,1) stays 90.
        return (angle + 360) % 360;
    }
}
