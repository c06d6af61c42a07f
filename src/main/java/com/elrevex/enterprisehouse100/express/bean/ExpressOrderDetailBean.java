/*
 * Maps the order-detail response: an Integer code, a message and a DataBean. The DataBean holds
 * the order's number, state, creation time, payment and memo fields, its money amounts, and a
 * nested ServiceOrderBean with sender, receiver, cargo and express-type details. Every field is
 * private with a getter and no setter, so nothing in these classes fills them. ServiceOrderBean
 * implements Serializable itself, while DataBean's serializability depends on BaseBean.
 */
package com.elrevex.enterprisehouse100.express.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

import java.io.Serializable;

/**
 * 快递订单详情。data 也会作为审批单的订单明细（"approvalDetail"）传回下单页重新下单。
 */
public class ExpressOrderDetailBean {
    /**
     * 0 为成功，与 ApiCodes.SUCCESS 比较
     */
    private Integer code;
    private String message;
    private DataBean data;

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DataBean getData() {
        return data;
    }

    /**
     * Inherits from BaseBean; the fields declared below are the order's own.
     */
    public static class DataBean extends BaseBean {
        private String no;
        /**
         * pending 待接单、pending_pay 待支付、delivering 已接单、completed 已完成、canceled、failed
         */
        private String state;
        /**
         * Display text for the state. The state field above holds the code value that branching
         * should compare.
         */
        private String state_name;
        private String created_at;
        private String pay_type_name;
        private String memo;
        private String memo_category;
        private String project_name;
        /**
         * Sent as a flag on its own; nothing here derives it from state.
         */
        private boolean can_disable;
        /**
         * Amounts are doubles, so sums can show binary rounding (0.1 + 0.2 gives
         * 0.30000000000000004) and need formatting before display. total_amount is stored as
         * received and is not computed from the parts below.
         */
        private double total_amount;
        /**
         * 运费
         */
        private double order_amount;
        private double insurance_amount;
        /**
         * Kept as its own field; the class subtracts it from no total.
         */
        private double coupon_amount;
        /**
         * 服务费
         */
        private double revenue_amount;
        /**
         * Sender, receiver and cargo data sit in this nested object, not on DataBean. It may be
         * null if the response lacks it, so check getService_order before reading through it.
         */
        private ServiceOrderBean service_order;

        public String getNo() {
            return no;
        }

        public String getState() {
            return state;
        }

        public String getState_name() {
            return state_name;
        }

        public String getCreated_at() {
            return created_at;
        }

        public String getPay_type_name() {
            return pay_type_name;
        }

        public String getMemo() {
            return memo;
        }

        public String getMemo_category() {
            return memo_category;
        }

        public String getProject_name() {
            return project_name;
        }

        public boolean isCan_disable() {
            return can_disable;
        }

        public double getTotal_amount() {
            return total_amount;
        }

        public double getOrder_amount() {
            return order_amount;
        }

        public double getInsurance_amount() {
            return insurance_amount;
        }

        public double getCoupon_amount() {
            return coupon_amount;
        }

        public double getRevenue_amount() {
            return revenue_amount;
        }

        public ServiceOrderBean getService_order() {
            return service_order;
        }

        /**
         * Serializable on its own, so it can be put into an Intent or Bundle as an extra apart
         * from the enclosing DataBean.
         */
        public static class ServiceOrderBean implements Serializable {
            private String sender;
            private String sender_mobile;
            private String sender_company_name;
            /**
             * The address is split into province, city, county and street like ExpressAddress's
             * fields, with no combined fully_address here.
             */
            private String sender_province;
            private String sender_city;
            private String sender_county;
            private String sender_address;
            private String receiver;
            private String receiver_mobile;
            private String receiver_company_name;
            private String receiver_province;
            private String receiver_city;
            private String receiver_county;
            private String receiver_address;
            private String cargo_name;
            /**
             * An int, unlike declared_value and estimate_price, which this class keeps as strings.
             */
            private int parcel_quantity;
            /**
             * express_type holds the code and express_type_name its display text.
             */
            private String express_type;
            private String express_type_name;
            /**
             * 保价声明价值
             */
            private String declared_value;
            /**
             * 下单时的预估运费（含保价费）
             */
            private String estimate_price;
            /**
             * A single number for the order; LogisticsInfoBean.DataBean also carries a
             * transport_no for each package.
             */
            private String transport_no;
            /**
             * Same meaning as origincode and destcode in ExpressFilterBean.DataBean, named with an
             * underscore here.
             */
            private String origin_code;
            private String dest_code;

            public String getSender() {
                return sender;
            }

            public String getSender_mobile() {
                return sender_mobile;
            }

            public String getSender_company_name() {
                return sender_company_name;
            }

            public String getSender_province() {
                return sender_province;
            }

            public String getSender_city() {
                return sender_city;
            }

            public String getSender_county() {
                return sender_county;
            }

            public String getSender_address() {
                return sender_address;
            }

            public String getReceiver() {
                return receiver;
            }

            public String getReceiver_mobile() {
                return receiver_mobile;
            }

            public String getReceiver_company_name() {
                return receiver_company_name;
            }

            public String getReceiver_province() {
                return receiver_province;
            }

            public String getReceiver_city() {
                return receiver_city;
            }

            public String getReceiver_county() {
                return receiver_county;
            }

            public String getReceiver_address() {
                return receiver_address;
            }

            public String getCargo_name() {
                return cargo_name;
            }

            public int getParcel_quantity() {
                return parcel_quantity;
            }

            public String getExpress_type() {
                return express_type;
            }

            public String getExpress_type_name() {
                return express_type_name;
            }

            public String getDeclared_value() {
                return declared_value;
            }

            public String getEstimate_price() {
                return estimate_price;
            }

            public String getTransport_no() {
                return transport_no;
            }

            public String getOrigin_code() {
                return origin_code;
            }

            public String getDest_code() {
                return dest_code;
            }
        }
    }
}
