/*
 * One ticket in a bus order: the passenger, the ticket and seat data, the prices, and the add-on
 * BusRevenue items bought with it. The nested Passenger holds the name, phone and certificate.
 */
package com.elrevex.enterprisehouse100.bus.bean.create;

import com.elrevex.enterprisehouse100.bus.bean.BusRevenue;

import java.io.Serializable;
import java.util.List;

/**
 * 汽车票订单中的一张票
 */
public class Tickets implements Serializable {

    public Passenger passenger;
    public String ticket_no;
    //检票口、座位号
    public String gate;
    public String seat_no;
    public double price;
    public double service_price;
    public List<BusRevenue> revenues;

    public static class Passenger implements Serializable {
        public String name;
        public String mobile;
        //证件类型，1 为身份证
        public String id_type;
        public String id_type_name;
        public String id_no;
    }
}
