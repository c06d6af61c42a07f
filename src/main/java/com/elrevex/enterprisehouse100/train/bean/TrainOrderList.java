/*
 * Order record received as the element type of the order list response. Amounts are split into
 * ticket, service, total and paid parts. Trip details, tickets and grab candidates sit in the
 * nested ServiceOrder, which can be null; the search screen checks it before reading order_type.
 * The select and isAddInvoiceOrder flags hold list state for invoicing screens, not server data.
 */
package com.elrevex.enterprisehouse100.train.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;
import com.elrevex.enterprisehouse100.train.bean.creat.RobSelect;
import com.elrevex.enterprisehouse100.train.bean.creat.Tickets;

import java.io.Serializable;
import java.util.List;

/**
 * 火车票订单（普通、改签、抢票）
 */
public class TrainOrderList extends BaseBean {
    public String no;
    /**
     * prepending、pending、grabing、seat_succeed、issued、issue_failed、canceled、expired ...
     */
    public String state;
    public String state_name;
    public String pay_state;
    public String created_at;
    public String approve_id;
    public String coupon_name;
    public double coupon_amount;
    /**
     * 车票金额
     */
    public double order_amount;
    /**
     * 服务费
     */
    public double service_amount;
    /**
     * 应付总额
     */
    public double total_amount;
    /**
     * 实付金额
     */
    public double amount;
    public double invoice_amount;
    public String memo;
    public String memo_category;
    public int project_id;
    public String project_name;
    public boolean can_disable;
    /**
     * 支付成功后是否弹出酒店推荐
     */
    public boolean show_dialog;
    /**
     * May be null; the search screen's onOrderClick treats a null here as a normal order.
     */
    public ServiceOrder service_order;
    /**
     * 开票选择时是否选中
     */
    public boolean select;
    /**
     * 开票列表中插入的服务费行
     */
    public boolean isAddInvoiceOrder;

    /**
     * Trip part of an order; its order_type chooses the detail page, and 2 opens the grab detail
     * page until the order is issued.
     */
    public static class ServiceOrder implements Serializable {
        /**
         * 0 普通，1 改签，2 抢票
         */
        public int order_type;
        public String train_no;
        public String from_station;
        public String to_station;
        public String departure_city_name;
        public String arrival_city_name;
        /**
         * yyyy-MM-dd HH:mm
         */
        public String departure_at;
        public String arrival_at;
        /**
         * 历时，分钟
         */
        public int run_time_span;
        public String contacts;
        public String contact_mobile;
        /**
         * 支付截止时间
         */
        public String expired_at;
        /**
         * 改签手续费
         */
        public double change_service_charge;
        public List<Tickets> tickets;
        /**
         * 抢票的候选车次、坐席
         */
        public List<RobSelect> grab_train_no;
        public List<RobSelect> grab_seat_category;
    }
}
