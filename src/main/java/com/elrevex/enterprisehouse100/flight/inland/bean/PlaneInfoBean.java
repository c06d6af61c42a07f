package com.elrevex.enterprisehouse100.flight.inland.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

/**
 * 国内机票订单
 */
public class PlaneInfoBean extends BaseBean {
    /**
     * Order header for a domestic flight order, extending BaseBean. It holds order number, status,
     * amounts, payment state, memo, project and approval links, and invoice fields, with the
     * flight detail in service_order. Amounts mix strings and doubles. isAddInvoiceOrder and
     * select describe how the order appears in an invoice list rather than order data from the
     * server.
     */
    public String no;                 //订单号
    public String state;              //订单状态
    public String amount;             //订单金额
    public String total_amount;       //应付金额
    public String insurance_amount;   //保险金额
    public double service_amount;     //服务费
    public double out_source_price;
    public String strategy_amount;
    public String coupon_name;        //使用的福利券
    public String coupon_amount;
    public String pay_type;           //支付方式，如 Business、Credit
    public String pay_state;          //支付状态，pending 为未支付
    public String out_source_status;
    public String created_at;
    public String memo;               //备注
    public String memo_category;      //出行事由
    public int project_id;            //项目id
    public String project_name;
    public String approve_id;         //审批单id
    public String approve_item_id;
    public boolean show_dialog;       //是否提示价格变化
    public boolean can_disable;       //是否可删除
    public double invoice_amount;     //开票金额
    public boolean isAddInvoiceOrder; //是否为开票列表插入的服务费行
    public boolean select;            //开票时是否选中
    public PlaneInfoOrderBean service_order;
}
