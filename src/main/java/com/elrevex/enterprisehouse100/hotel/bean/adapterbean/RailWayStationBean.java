/*
 * A city's subway lines: data holds one DataBean whose lines each pair a line name with its
 * station names in list order.
 */
package com.elrevex.enterprisehouse100.hotel.bean.adapterbean;

import java.io.Serializable;
import java.util.List;

/**
 * 城市地铁线路与站点
 */
public class RailWayStationBean {

    /**
     * A single object rather than a list, and null until assigned, so getData().getLines() needs a
     * null check.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {
        private List<LinesBean> lines;

        public List<LinesBean> getLines() {
            return lines;
        }

        public static class LinesBean implements Serializable {
            private String line;
            private List<String> stations;

            public String getLine() {
                return line;
            }

            public List<String> getStations() {
                return stations;
            }
        }
    }
}
