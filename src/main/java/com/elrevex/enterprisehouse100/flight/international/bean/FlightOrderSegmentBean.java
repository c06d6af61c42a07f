/*
 * Plain serializable record of one flown segment. voyage_no and segment_no together place it, so
 * the first leg of the return trip has voyage_no "2" and segment_no "0".
 */
package com.elrevex.enterprisehouse100.flight.international.bean;

import java.io.Serializable;

/**
 * 国际机票订单的一个航段
 */
public class FlightOrderSegmentBean implements Serializable {
    public String voyage_no;          //"1" 去程，"2" 返程
    public String segment_no;         //航程内的序号，从 "0" 开始
    public String airline_name;
    public String flight_no;
    public String carrier;            //实际承运航班号
    public String carrier_ail;
    public String carrier_ail_name;   //实际承运航司
    public String plan_style;         //机型
    public String org_city_name;
    public String dst_city_name;
    public String org_name;           //出发机场
    public String dst_name;
    public String org_terminal;
    public String dst_terminal;
    /**
     * Parsing needs a pattern with the literal T, not a space.
     */
    public String org_time;           //yyyy-MM-ddTHH:mm:ss
    public String dst_time;
    public String duration_hour_minute; //如 2h30m
}
