/*
 * Response bean with one Forbidden entry per home business, each field named after its order type.
 * Every Forbidden holds two independent flags, hidden and disabled.
 */
package com.elrevex.enterprisehouse100.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

/**
 * 各业务在首页的隐藏、禁用设置
 */
public class ForbiddenResult extends BaseBean {
    public Forbidden TaxiOrder;
    public Forbidden CarOrder;
    public Forbidden TrainOrder;
    public Forbidden FlightOrder;
    public Forbidden InternationalFlightOrder;
    public Forbidden BusOrder;
    public Forbidden HotelOrder;

    public static class Forbidden extends BaseBean {
        public boolean hidden;
        public boolean disabled;
    }
}
