/*
 * Plain holder for one tracking entry: its message time, text and operator.
 */
package com.elrevex.enterprisehouse100.jd.bean;

/**
 * 采购订单的一条物流跟踪
 */
public class LogisticsResult {
    public String msg_time;
    public String content;
    public String operator;
}
