/*
 * Serializable bus schedule. BusRevenueActivity builds the insurance query from its cities,
 * stations, date, time and price. BusScreenDialog filters on DptStation, ArrStation and
 * DepartureTime, comparing the time as HH:mm text.
 */
package com.elrevex.enterprisehouse100.bus.bean;

import java.io.Serializable;

/**
 * 汽车票班次
 */
public class BusService implements Serializable {

    //班次号、车次号
    public String ScheduleNo;
    public String CoachNo;
    //出发城市、到达城市
    public String Departure;
    public String Destination;
    //上车站、下车站
    public String DptStation;
    public String ArrStation;
    //发车日期（yyyy-MM-dd）、时间（HH:mm）
    public String DepartureDate;
    public String DepartureTime;
    public double TicketPrice;
    //余票
    public int TicketLeft;
    //0 固定班、1 流水班、2 加班车
    public int ShiftType;
    //行驶时长（分钟）
    public String PeriodTime;
    //每单限购张数
    public int OrderTicketCount;
    //发车前多少分钟停止售票
    public String DisableBuyTicketMiniute;
    //平台服务费
    public double service_price;
}
