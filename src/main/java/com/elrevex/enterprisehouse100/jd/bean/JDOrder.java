/*
 * A plain data holder for one order, extending BaseBean. Its fields are public and set directly,
 * freight is stored separately from amount, and service_order nests a JDOrderServer.
 */
package com.elrevex.enterprisehouse100.jd.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

/**
 * 京东采购订单
 */
public class JDOrder extends BaseBean {
    public String no;
    /**
     * wait_pay 待支付、wait_deliver 待发货、paid、received 已签收、completed、refused、canceled、failed
     */
    public String state;
    public String state_name;
    public String created_at;
    /**
     * 应付总额（商品金额加运费）
     */
    public double amount;
    public double freight;
    public boolean can_disable;
    public String memo;
    public String memo_category;
    public String project_name;
    public JDOrderServer service_order;
}
