/*
 * An invoice application entry: its number, creation time, a can_disable flag, and the service
 * order that holds the status, amounts, head details and PDF links.
 */
package com.elrevex.enterprisehouse100.invoice.bean;

import java.util.List;

/**
 * 开票申请订单
 */
public class InvoiceList {
    public String no;
    public String created_at;
    public boolean can_disable;
    public ServiceOrder service_order;

    /**
     * Invoice order details: a status code and its display name, the order type, head, tax number,
     * content, memo, email, amounts and PDF addresses.
     */
    public static class ServiceOrder {
        /**
         * pending 待支付服务费、ongoing 开票中、applyed 已开票、refused/unreview 未通过、failure、invalid
         */
        public String status;
        public String status_name;
        /**
         * 审核未通过的说明
         */
        public String operation_type;
        public String invoice_success_time;
        public String order_type;
        public String order_type_name;
        public String head_name;
        public String tax_no;
        public String invoice_content;
        public String memo;
        public String email;
        public double amount;
        /**
         * 开票服务费，0 为免服务费
         */
        public double service_amount;
        public String service_amount_state;
        public int children_size;
        /**
         * 电子发票 PDF 的下载地址
         */
        public List<String> invoice_address;
    }
}
