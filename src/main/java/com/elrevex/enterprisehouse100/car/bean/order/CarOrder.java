/*
 * A car order record extending BaseBean, with state codes, amounts, payment and expense memo
 * fields, reimbursement flags, and a nested ServiceOrder holding the trip and driver details.
 */
package com.elrevex.enterprisehouse100.car.bean.order;

import com.elrevex.enterprisehouse100.http.BaseBean;

/**
 * 企业用车订单
 */
public class CarOrder extends BaseBean {

    public String no;
    //pending 叫车中、waiting 司机赶来、arrived 司机已到达、processing 行程中、pending_pay 待支付、
    //completed 已完成、cancel 已取消、timeout 超时、binvalid 无效
    public String state;
    public String state_name;
    /**
     * created_at is kept as text and is not parsed here.
     */
    public String created_at;

    //总价、实付、发票金额
    public double total_amount;
    public double amount;
    public double invoice_amount;
    public String coupon_name;
    public double coupon_amount;

    //Company / Own 等
    public String pay_type;
    public String pay_type_name;
    public String pay_state;

    public String memo_category;
    public String project_name;
    public String memo;

    public String approve_id;
    public String apply_invoice_state;
    public boolean can_reimburse;
    public String reimburse_state;
    public boolean can_disable;
    //行程结束后是否弹出福利券
    public boolean show_dialog;

    /**
     * Provider, route and driver data live in this object rather than on the order itself.
     */
    public ServiceOrder service_order;

    //开票选择用
    public boolean select;
    //发票列表里补的服务费记录
    public boolean isAddInvoiceOrder;
}
