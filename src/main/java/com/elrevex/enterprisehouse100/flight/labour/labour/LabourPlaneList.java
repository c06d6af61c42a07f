/*
 * Serializable holder for one manual flight order as listed: order number, amount, status name and
 * whether it can be deleted, plus a nested ServiceOrder with stations and times kept as strings.
 */
package com.elrevex.enterprisehouse100.flight.labour.labour;

import java.io.Serializable;

/**
 * 机票人工订单
 */
public class LabourPlaneList implements Serializable {
    public String no;            //订单号
    public double amount;        //订单金额
    public String state_name;    //订单状态
    public boolean can_disable;  //是否可删除
    public ServiceOrder service_order;

    /**
     * 航班信息
     */
    public static class ServiceOrder implements Serializable {
        public String dpt_station;   //出发机场
        public String arr_station;   //到达机场
        public String departure_at;  //起飞时间
        public String arrive_at;     //到达时间
    }
}
