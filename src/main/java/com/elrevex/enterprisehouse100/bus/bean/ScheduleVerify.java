/*
 * Result of checking a schedule before ordering: a success flag, the per-ticket service fee and
 * the refund terms.
 */
package com.elrevex.enterprisehouse100.bus.bean;

import java.io.Serializable;

/**
 * 班次下单前的校验结果
 */
public class ScheduleVerify implements Serializable {

    public boolean is_success;
    //每张票的服务费
    public double service_price;
    //1 可在线退票
    public int can_refund;
    //发车前多少分钟可退
    public int refund_before_depart;

    /**
     * Prints all four fields on one line, e.g. "ScheduleVerify{is_success=true, service_price=2.0,
     * can_refund=1, refund_before_depart=120}".
     */
    @Override
    public String toString() {
        return "ScheduleVerify{" +
                "is_success=" + is_success +
                ", service_price=" + service_price +
                ", can_refund=" + can_refund +
                ", refund_before_depart=" + refund_before_depart +
                '}';
    }
}
