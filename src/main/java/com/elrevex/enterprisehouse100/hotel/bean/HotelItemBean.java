/*
 * Hotel list response holding a status code, a message and one DataBean per hotel with its display
 * fields, an optional distance and a collected flag. Fields are read through getters, and
 * collected is the only one with a setter.
 */
package com.elrevex.enterprisehouse100.hotel.bean;

import java.util.List;

/**
 * 酒店列表
 */
public class HotelItemBean {

    /**
     * code is a boxed Integer, so it is null when never set, and unboxing it to an int then throws
     * NullPointerException.
     */
    private Integer code;
    private String message;
    private List<DataBean> data;

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        /**
         * id is an int, while HotelHistoryInfo keeps hotel_id as a String, so matching the two
         * needs a conversion.
         */
        private int id;
        private String name;
        private String address;
        private String district;
        private String image_url;
        /**
         * 距离，单位公里，无定位时为空
         */
        private String distance;
        private double score;
        private int star;
        private double price;
        private boolean collected;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public String getDistrict() {
            return district;
        }

        public String getImage_url() {
            return image_url;
        }

        public String getDistance() {
            return distance;
        }

        public double getScore() {
            return score;
        }

        public int getStar() {
            return star;
        }

        public double getPrice() {
            return price;
        }

        public boolean isCollected() {
            return collected;
        }

        /**
         * Lets a list item's collected state be updated in place.
         */
        public void setCollected(boolean collected) {
            this.collected = collected;
        }
    }
}
