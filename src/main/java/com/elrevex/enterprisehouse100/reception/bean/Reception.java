/*
 * Pickup and drop-off order built on BaseBean, holding the order number, state key and display
 * name, amounts and payment type. A nested ServiceOrder holds the trip, flight, contact, both
 * endpoints with coordinates, and driver details. select and isAddInvoiceOrder are flags used by
 * invoice lists.
 */
package com.elrevex.enterprisehouse100.reception.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

import java.io.Serializable;

/**
 * 接送机订单
 */
public class Reception extends BaseBean {

    public String no;
    //wait_pay 待支付、submit_failed、checkout_failed、accept_failed、abnormal、canceled、payment_timeout，其余为进行中/已完成
    public String state;
    /**
     * state is the key the code compares, for example wait_pay, while state_name is only
     * displayed.
     */
    public String state_name;
    public String created_at;
    /**
     * Held as a double; the detail screen formats it with StringUtils.formatPrice and prefixes the
     * yuan sign.
     */
    public double amount;
    public double invoice_amount;
    public boolean can_disable;
    public String pay_type_name;

    public ServiceOrder service_order;

    //开票选择用
    public boolean select;
    //发票列表里补的服务费记录
    public boolean isAddInvoiceOrder;

    public static class ServiceOrder implements Serializable {
        //12 接机、13 送机、14 接站、15 送站
        public int product_id;
        public String product_name;
        public int car_type_id;
        public String car_type_name;
        public String supplier_name;
        public String car_use_time;
        public String flight_no;
        public String flight_date;
        public String contact_name;
        public String contact_phone;
        public String notes;

        /**
         * Start and end use the same set of fields: city id and name, address, address detail, and
         * latitude and longitude.
         */
        public int start_city_id;
        public String start_city_name;
        public String start_address;
        public String start_address_detail;
        public double start_latitude;
        public double start_longitude;

        public int end_city_id;
        public String end_city_name;
        public String end_address;
        public String end_address_detail;
        public double end_latitude;
        public double end_longitude;

        //司机信息（派车后）
        public String driver_name;
        public String driver_phone;
        public String car_license;
    }
}
