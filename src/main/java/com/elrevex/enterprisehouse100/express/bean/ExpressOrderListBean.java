/*
 * Item shape for the express order list. Each DataBean carries the order number, the state code
 * and name, the creation time, a can_disable flag and a reduced ServiceOrderBean with only sender
 * and receiver names and addresses. It mirrors part of ExpressOrderDetailBean.DataBean but shares
 * no types with it, so a change to one leaves the other as it was.
 */
package com.elrevex.enterprisehouse100.express.bean;

/**
 * 快递订单列表项
 */
public class ExpressOrderListBean {

    public static class DataBean {
        private String no;
        private String state;
        private String state_name;
        private String created_at;
        private boolean can_disable;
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

        public boolean isCan_disable() {
            return can_disable;
        }

        public ServiceOrderBean getService_order() {
            return service_order;
        }

        /**
         * Unlike the detail bean's ServiceOrderBean, it is not Serializable and has no province,
         * city or county split.
         */
        public static class ServiceOrderBean {
            private String sender;
            private String sender_address;
            private String receiver;
            private String receiver_address;

            public String getSender() {
                return sender;
            }

            public String getSender_address() {
                return sender_address;
            }

            public String getReceiver() {
                return receiver;
            }

            public String getReceiver_address() {
                return receiver_address;
            }
        }
    }
}
