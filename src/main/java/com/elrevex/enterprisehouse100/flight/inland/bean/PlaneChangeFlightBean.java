package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;

/**
 * 改签可选的新航班
 */
public class PlaneChangeFlightBean implements Serializable {
    /**
     * One candidate flight for a ticket change. It carries flight identity, times, airports and
     * terminals, airport codes, a logo, a code-share flag, and per-person fees as doubles. allFee
     * is the per-person total and is stored on its own, separate from gqFee and upgradeFee. The
     * nested StopFlightInfo carries only a stop description.
     */
    public String uniqKey;
    public String flight;          //航司名称
    public String carrier;
    public String flightNo;
    public String actFlightNo;
    public String flightType;
    public String cabin;
    public String cabinCode;
    public String startTime;       //HH:mm
    public String endTime;
    public String startPlace;      //出发机场
    public String endPlace;        //到达机场
    public String dptTerminal;
    public String arrTerminal;
    public String dptAirportCode;
    public String arrAirportCode;
    public String logo_url;
    public boolean share;          //是否共享航班
    public double gqFee;           //改签费
    public double upgradeFee;      //升舱费
    public double allFee;          //每人合计
    public StopFlightInfo stopFlightInfo;

    /**
     * 经停信息
     */
    public static class StopFlightInfo implements Serializable {
        public String stopTypeDesc;
    }
}
