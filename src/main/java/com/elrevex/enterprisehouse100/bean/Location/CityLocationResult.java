/*
 * Response bean for reverse geocoding, nested as result and then addressComponent, and only
 * country and city are mapped. Callers reach the city as result.addressComponent.city.
 */
package com.elrevex.enterprisehouse100.bean.Location;

import com.elrevex.enterprisehouse100.http.BaseBean;

/**
 * 经纬度逆地址解析结果
 */
public class CityLocationResult extends BaseBean {
    public Result result;

    public static class Result extends BaseBean {
        public AddressComponent addressComponent;
    }

    public static class AddressComponent extends BaseBean {
        public String country;
        public String city;
    }
}
