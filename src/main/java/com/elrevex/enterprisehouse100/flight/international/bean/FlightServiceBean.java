/*
 * Search response: the list of priced results plus four option sets, each split into outbound and
 * return name lists.
 */
package com.elrevex.enterprisehouse100.flight.international.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 国际机票查询结果：报价列表及筛选项（去程、返程的机场、航司、中转城市）
 */
public class FlightServiceBean implements Serializable {
    public List<FlightServiceResultBean> flight_result;
    public TripOptions transit_city;   //中转城市
    public TripOptions org_airports;   //出发机场
    public TripOptions dst_airports;   //到达机场
    public TripOptions airlines;       //航司

    /**
     * 去程和返程的筛选项名称
     */
    public static class TripOptions implements Serializable {
        /**
         * Both lists start empty, so a freshly constructed instance has no null lists.
         */
        public List<String> go_trip = new ArrayList<>();
        public List<String> back_trip = new ArrayList<>();
    }
}
