/*
 * Serializable holder for one segment's booking response. It groups adult and child prices,
 * whether a child fare applies, the actual carrier, ticketing and office fields, and that
 * segment's refund and change rules in tgq_show_data.
 */
package com.elrevex.enterprisehouse100.flight.inland.bean;

import java.io.Serializable;

/**
 * 国内机票预订(bk)返回的一个航段的订座信息
 */
public class BkBean implements Serializable {
    public String ry_price;          //成人价
    public String child_price;       //儿童价
    public String child_cabin;
    public boolean support_child;    //是否支持儿童票
    public String print_price;
    public String y_price;
    public String act_carrier;       //实际承运航司
    public String act_carrier_name;
    public String ticket_time;
    public String product_tag;
    public String client_site;
    public String qt;
    public String booking_tag;
    public String office_code;
    public String update_pnr;
    public PlaneBkTgqBean tgq_show_data; //退改签规则
}
