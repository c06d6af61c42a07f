package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 改签查询结果：可改签的乘机人和可选航班
 */
public class PlaneChangeBean implements Serializable {
    /**
     * Pairs the passengers who may take part in a change with the new flight segments offered for
     * it.
     */
    public List<PlaneChangePsBean> pasenger;
    public List<PlaneChangeFlightBean> changeFlightSegmentList;
}
