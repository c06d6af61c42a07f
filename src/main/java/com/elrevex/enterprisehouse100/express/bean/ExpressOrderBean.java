/*
 * Result holder with getters only. Its code is a String, unlike the Integer code in the
 * order-detail and logistics responses, and data holds just the new order's no.
 */
package com.elrevex.enterprisehouse100.express.bean;

/**
 * 创建快递订单的返回
 */
public class ExpressOrderBean {
    private String code;
    private String message;
    private DataBean data;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String no;

        public String getNo() {
            return no;
        }
    }
}
