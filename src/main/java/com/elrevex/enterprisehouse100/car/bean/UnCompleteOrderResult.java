/*
 * Unfinished car orders with the instead_call flag; each Order carries its number, state,
 * together-call number and source.
 */
package com.elrevex.enterprisehouse100.car.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 未完成的用车订单，instead_call 为 0 时是本人的单个订单，为 1 时是代叫的订单
 */
public class UnCompleteOrderResult implements Serializable {

    public int instead_call;
    public List<Order> orders;

    public static class Order implements Serializable {
        public String no;
        public String state;
        public String call_together_no;
        public String source;
    }
}
