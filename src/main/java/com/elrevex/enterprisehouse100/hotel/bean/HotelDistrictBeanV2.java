/*
 * Wraps a city's list of district entries, each DataBean holding one region name read through its
 * getter.
 */
package com.elrevex.enterprisehouse100.hotel.bean;

import java.util.List;

/**
 * 城市行政区域
 */
public class HotelDistrictBeanV2 {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String region;

        public String getRegion() {
            return region;
        }
    }
}
