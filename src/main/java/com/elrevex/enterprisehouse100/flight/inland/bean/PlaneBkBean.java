package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;

/**
 * 国内机票预订(bk)结果
 */
public class PlaneBkBean implements Serializable {
    /**
     * Booking result split into an outbound BkBean and a return BkBean.
     */
    public BkBean departure_trip;
    public BkBean return_trip;
}
