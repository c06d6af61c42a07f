/*
 * A nearby place with an id, a title, an address, coordinates and an administrative area block of
 * adcode, province, city and district.
 */
package com.elrevex.enterprisehouse100.car.bean.tencentdata;

import java.io.Serializable;

/**
 * 周边地点
 */
public class Pois implements Serializable {

    public String id;
    public String title;
    public String address;
    public Location location;
    public AdInfo ad_info;

    /**
     * A latitude and longitude pair, also used by TencentAddressDate.
     */
    public static class Location implements Serializable {
        public double lat;
        public double lng;
    }

    /**
     * 行政区划
     */
    public static class AdInfo implements Serializable {
        public String adcode;
        public String province;
        public String city;
        public String district;
    }
}
