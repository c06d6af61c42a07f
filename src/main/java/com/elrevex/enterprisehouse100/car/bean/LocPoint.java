/*
 * A map point with coordinates, a name, a display address and a city, built directly or taken from
 * one end of a CarHisAddress.
 */
package com.elrevex.enterprisehouse100.car.bean;

import java.io.Serializable;

/**
 * 地图上的推荐地点（历史起终点）
 */
public class LocPoint implements Serializable {

    public double lat;
    public double lng;
    //地点名称
    public String address;
    //详细地址
    public String address_displayname;
    public String city;
    public int city_id;

    public LocPoint() {
    }

    /**
     * This short constructor leaves address_displayname and city null and city_id at 0.
     */
    public LocPoint(double lat, double lng, String address) {
        this.lat = lat;
        this.lng = lng;
        this.address = address;
    }

    /**
     * 由历史行程得到推荐目的地：当前在行程起点时推荐终点，否则推荐起点
     */
    public static LocPoint getCarHis(CarHisAddress his, boolean atStart) {
        LocPoint point = new LocPoint();
        // For a trip from A to B, atStart true yields B and false yields A; every copied field
        // comes from that one end.
        if (atStart) {
            point.lat = his.end_lat;
            point.lng = his.end_lng;
            point.address = his.end_address_name;
            point.address_displayname = his.end_address_displayname;
            point.city = his.end_city;
            point.city_id = his.end_city_id;
        } else {
            point.lat = his.start_lat;
            point.lng = his.start_lng;
            point.address = his.start_address_name;
            point.address_displayname = his.start_address_displayname;
            point.city = his.start_city;
            point.city_id = his.start_city_id;
        }
        return point;
    }
}
