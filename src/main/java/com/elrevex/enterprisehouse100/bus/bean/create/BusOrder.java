/*
 * Bus ticket order as returned by the server, built on BaseBean, with state, amount, reimbursement
 * and invoice fields. The route, contact, refund figures and tickets sit in the nested
 * ServiceOrder, whose tickets list holds Tickets entries. select and isAddInvoiceOrder are client
 * flags, not server data.
 */
package com.elrevex.enterprisehouse100.bus.bean.create;

import com.elrevex.enterprisehouse100.http.BaseBean;

import java.io.Serializable;
import java.util.List;

/**
 * 汽车票订单
 */
public class BusOrder extends BaseBean {

    public String no;
    //pending 待支付、issuing 出票中、issued 已出票、refunded 已退票，其余为取消/失败
    public String state;
    public String state_name;
    public String pay_state;
    public String created_at;

    public double total_amount;
    public double amount;
    public double invoice_amount;
    public String coupon_name;
    public double coupon_amount;
    public String pay_type_name;

    public String memo_category;
    public int project_id;
    public String project_name;
    public String memo;

    public String approve_id;
    public String apply_invoice_state;
    public boolean can_reimburse;
    public String reimburse_state;
    public boolean can_disable;

    public ServiceOrder service_order;

    //开票选择用
    public boolean select;
    //发票列表里补的服务费记录
    public boolean isAddInvoiceOrder;

    public static class ServiceOrder implements Serializable {
        //出发城市、到达城市、上车站、下车站
        public String departure;
        public String destination;
        public String dpt_station;
        public String arr_station;
        //发车时间 yyyy-MM-dd HH:mm
        public String departure_at;
        public String schedule_no;

        //联系人姓名、证件号、手机
        public String contacts;
        public String contact_id_no;
        public String contact_mobile;

        /**
         * can_refund and refund_end_at say whether and until when a refund is allowed. The three
         * amounts below give what a refund pays back for tickets, for insurance, and in total.
         */
        public boolean can_refund;
        //最晚在线退票时间
        public String refund_end_at;
        public double actual_refund_ticket_amount;
        public double refund_insurance_amount;
        public double refund_total_amount;

        public List<Tickets> tickets;
    }
}
