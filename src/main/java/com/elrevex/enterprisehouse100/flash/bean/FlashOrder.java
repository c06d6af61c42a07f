/*
 * Bean for a flash delivery order. Order-level state, payment, reimbursement, project and coupon
 * fields sit on FlashOrder, while the nested ServiceOrder carries goods, tip, addresses,
 * coordinates and courier details.
 */
package com.elrevex.enterprisehouse100.flash.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

import java.io.Serializable;

/**
 * 闪送订单
 */
public class FlashOrder extends BaseBean {
    public String no;
    /**
     * pending_pay 待支付、prepending 待接单、pending 闪送员赶来、courier_arrived 已到达取件、
     * delivering 配送中、completed 已送达、canceled、failed
     */
    public String state;
    public String state_name;
    public String pay_state;
    public String pay_type_name;
    public String reimburse_state;
    public boolean can_reimburse;
    public boolean can_disable;
    public String approve_id;
    public String memo;
    public String memo_category;
    public int project_id;
    public String project_name;
    public String coupon_name;
    public double coupon_amount;
    /**
     * 订单总额（含小费）
     */
    public double total_amount;
    /**
     * 应付金额（扣除福利券后）
     */
    public double amount;
    public double invoice_amount;
    public String created_at;
    public ServiceOrder service_order;

    /**
     * Declared Serializable itself, so the nested details can travel in an Intent extra or Bundle
     * on their own as well as inside the order.
     */
    public static class ServiceOrder implements Serializable {
        public String goods;
        /**
         * 公斤；5 表示小于5公斤
         */
        public int weight;
        /**
         * 小费
         */
        public double addition_amount;
        public double cancel_fee;
        public String appoint_at;
        public String sender_name;
        public String sender_mobile;
        public String sender_address;
        /**
         * Sender and receiver positions are stored as separate latitude and longitude doubles.
         */
        public double sender_lat;
        public double sender_lng;
        public String receiver_name;
        public String receiver_mobile;
        public String receiver_address;
        public double receiver_lat;
        public double receiver_lng;
        public String courier;
        public String courier_mobile;
        public String pickup_password;
        public String failure_reason;
    }
}
