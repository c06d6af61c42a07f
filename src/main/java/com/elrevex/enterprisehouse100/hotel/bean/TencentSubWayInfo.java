/*
 * Nearby subway stations from a place search: a status, a message, and entries each with a title
 * and a lat/lng pair of doubles. These doubles can go straight into DistanceUtils.getDistance,
 * which takes longitude before latitude.
 */
package com.elrevex.enterprisehouse100.hotel.bean;

import java.util.List;

/**
 * 腾讯地点搜索结果（周边地铁站）
 */
public class TencentSubWayInfo {

    /**
     * A primitive int, so an absent status reads as 0.
     */
    private int status;
    private String message;
    private List<DataBean> data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String title;
        private LocationBean location;

        public String getTitle() {
            return title;
        }

        public LocationBean getLocation() {
            return location;
        }

        public static class LocationBean {
            private double lat;
            private double lng;

            public double getLat() {
                return lat;
            }

            public double getLng() {
                return lng;
            }
        }
    }
}
