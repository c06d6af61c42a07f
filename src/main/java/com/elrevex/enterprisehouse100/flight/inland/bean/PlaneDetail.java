package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;

/**
 * 询价返回的航班信息
 */
public class PlaneDetail implements Serializable {
    /**
     * Flight information from a price query for one direction. It covers carrier, flight number,
     * aircraft type, airport codes and names, terminals, dates and times, stops, punctuality and
     * meal flags. Most values are strings, but arf and tof are ints, so they can be summed without
     * parsing, unlike the string prices found on the quote beans.
     */
    public String carrier;          //航司二字码
    public String airline_name;     //航司名称
    public String flight_no;        //航班号
    public String flight_type;      //机型
    public String dep_code;         //出发机场三字码
    public String arrive_code;      //到达机场三字码
    public String dept_city;
    public String arr_city;
    public String dept_airport;
    public String arrive_airport;
    public String dept_terminal;
    public String arrive_terminal;
    public String dept_date;        //yyyy-MM-dd
    public String arrive_date;
    public String start_time;       //HH:mm
    public String end_time;
    public String travel_time;      //飞行时长
    public String stop_num;         //经停次数
    public String stop_city_name;
    public String stop_airport;
    public String correct;          //准点率
    public boolean code_share;      //是否共享航班
    public boolean has_meal;        //是否有餐食
    public int arf;                 //机建费
    public int tof;                 //燃油费
}
