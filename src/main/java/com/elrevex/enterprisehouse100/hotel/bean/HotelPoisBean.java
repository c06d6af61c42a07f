/*
 * City points of interest, grouped by category: each DataBean names a category and holds its
 * PoisBean list. PoisBean keeps its name and coordinates as Strings plus a distance that only
 * setDistance writes and only compareTo reads. Sorting a list is therefore meaningful only after
 * the distance has been set on each item, for example from DistanceUtils.getDistance with the
 * parsed coordinates.
 */
package com.elrevex.enterprisehouse100.hotel.bean;

import java.util.List;

/**
 * 城市热点：按类别（TrainStation、BusStation、Airport、TouristSpot、TradeArea）分组
 */
public class HotelPoisBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String category;
        private List<PoisBean> pois;

        public String getCategory() {
            return category;
        }

        public List<PoisBean> getPois() {
            return pois;
        }

        /**
         * 按与酒店的距离由近到远排序
         */
        public static class PoisBean implements Comparable<PoisBean> {
            private String name;
            private String category;
            private String latitude;
            private String longitude;
            /**
             * Defaults to 0.0, so items whose distance was never set sort ahead of every positive
             * distance.
             */
            private double distance;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getCategory() {
                return category;
            }

            public void setCategory(String category) {
                this.category = category;
            }

            public String getLatitude() {
                return latitude;
            }

            public void setLatitude(String latitude) {
                this.latitude = latitude;
            }

            public String getLongitude() {
                return longitude;
            }

            public void setLongitude(String longitude) {
                this.longitude = longitude;
            }

            public void setDistance(double distance) {
                this.distance = distance;
            }

            @Override
            public int compareTo(PoisBean other) {
                // Ascending by distance: comparing 500 with 1200 gives a negative result, so the
                // 500 m item comes first. Equal distances compare as 0 while equals is not
                // overridden, so a sorted set keeps only one of them, and NaN sorts after every
                // number.
                return Double.compare(distance, other.distance);
            }
        }
    }
}
