package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;

/**
 * 改签单的原订单航班
 */
public class PlaneChangeParentOrdreBean implements Serializable {
    /**
     * Flight details of the original order that a change order came from. It holds carriers and
     * flight numbers, both marketed and real, the aircraft type, duration, cities, airports,
     * terminals, dates, times and any stop city, all as strings.
     */
    public String flight_com;
    public String flight_num;
    public String flight_real_com;
    public String flight_real_num;
    public String flight_type;
    public String flight_times;
    public String dept_city;
    public String arr_city;
    public String dept_airport;
    public String arr_airport;
    public String dept_terminal;
    public String arr_terminal;
    public String dept_date;
    public String dept_time;
    public String arr_date;
    public String arr_time;
    public String stop_city;
}
