/*
 * One ticket in an order, with seat, price, state, refund estimates, passenger and optional
 * insurance. origin_ticket holds another Tickets for the original ticket of a reschedule, so the
 * type nests itself and serialization follows that chain. Passenger holds the identity fields,
 * with passenger_type and id_type as codes.
 */
package com.elrevex.enterprisehouse100.train.bean.creat;

import com.elrevex.enterprisehouse100.train.bean.TrainInsurance;

import java.io.Serializable;

/**
 * 火车票订单中的一张票
 */
public class Tickets implements Serializable {
    public String id;
    public double price;
    public String seat_no;
    public String seat_category_name;
    /**
     * issued、refunding、refunded、rescheduling、rescheduled ...
     */
    public String state;
    public String state_name;
    public double estimate_refund_price;
    public double estimate_refund_service_charge;
    public Passenger passenger;
    /**
     * 改签单中的原票
     */
    public Tickets origin_ticket;
    public TrainInsurance insurance;

    public static class Passenger implements Serializable {
        public String name;
        /**
         * 1 成人，2 儿童
         */
        public int passenger_type;
        public String sex;
        public String birthday;
        /**
         * 1 为二代身份证
         */
        public String id_type;
        public String id_type_name;
        public String id_no;
    }
}
