package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 国内机票查询结果：去程和返程航班
 */
public class PlaneServiceResultBean implements Serializable {
    /**
     * Flight search result with separate outbound and return flight lists.
     */
    public List<PlaneServiceBean> departure_trip;
    public List<PlaneServiceBean> return_trip;
}
