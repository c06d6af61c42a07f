/*
 * Serializable insurance option; the unit price is kept as text, while the quota and the
 * per-ticket price are doubles.
 */
package com.elrevex.enterprisehouse100.train.bean;

import java.io.Serializable;

/**
 * 火车票保险（含“优先出票”“不购买”这类选项）
 */
public class TrainInsurance implements Serializable {
    public String pub_pid;
    public String insure_name;
    public String merchan_name;
    /**
     * 单价
     */
    public String insure_unit_price;
    /**
     * 保额，单位万元
     */
    public double insure_quota;
    /**
     * 订单中每张票的保险价格
     */
    public double price;
}
