/*
 * Serializable holder for a flight status lookup. DataBean carries the flight number, the
 * departure and arrival airport, terminal and airport code, and the actual and planned times, all
 * as strings.
 */
package com.elrevex.enterprisehouse100.reception.bean;

import java.io.Serializable;

/**
 * 按航班号查询的航班动态
 */
public class FlightNoBean implements Serializable {

    public static class DataBean implements Serializable {
        //航班号
        public String flightNo;
        //出发机场、航站楼、三字码
        public String flightDepAirport;
        public String flightHTerminal;
        public String flightDepcode;
        //到达机场、航站楼、三字码
        public String flightArrAirport;
        public String flightTerminal;
        public String flightArrcode;
        //实际/计划起飞时间（yyyy-MM-dd HH:mm:ss）
        public String flightDeptimeDate;
        public String flightDeptimePlanDate;
        //实际/计划到达时间
        public String flightArrtimeDate;
        public String flightArrtimePlanDate;
    }
}
