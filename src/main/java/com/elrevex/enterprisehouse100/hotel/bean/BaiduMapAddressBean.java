/*
 * Getter-only holder for place-suggestion results: a list of places, each with name, city,
 * district and a coordinate pair.
 */
package com.elrevex.enterprisehouse100.hotel.bean;

import java.util.List;

/**
 * 百度地点输入提示结果
 */
public class BaiduMapAddressBean {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private String name;
        private String city;
        private String district;
        /**
         * An object field that can be null, while lat and lng are primitives that read 0.0 if
         * never set.
         */
        private LocationBean location;

        public String getName() {
            return name;
        }

        public String getCity() {
            return city;
        }

        public String getDistrict() {
            return district;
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
