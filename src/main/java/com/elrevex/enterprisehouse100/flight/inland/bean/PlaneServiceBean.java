package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;

/**
 * 国内机票查询结果中的一个航班
 */
public class PlaneServiceBean implements Serializable {
    public String dpt;                //出发机场三字码
    public String arr;                //到达机场三字码
    public String dptAirport;         //出发机场
    public String arrAirport;         //到达机场
    public String dptTerminal;        //出发航站楼
    public String arrTerminal;        //到达航站楼
    public String dptTime;            //起飞时间 HH:mm
    public String arrTime;            //到达时间 HH:mm
    public String dept_date;          //起飞日期
    public String arrive_date;        //到达日期
    public String flightTimes;        //飞行时长
    public String carrier;            //航司二字码
    public String carrier_text;       //航司名称
    public String act_carrier_text;   //实际承运航司名称
    public String flightNum;          //航班号
    public String actFlightNum;       //实际承运航班号
    public String flightTypeFullName; //机型
    public String cabin;              //最低价舱位
    public String logo_url;           //航司logo
    public String stopCityName;       //经停城市
    public boolean stop;              //是否经停
    public boolean isShare;           //是否共享航班
    public double discount;           //折扣，10为全价
    public double ry_price;           //最低价
    public int arf;                   //机建费
    public int tof;                   //燃油费
}
