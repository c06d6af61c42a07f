/*
 * Order-detail model. The outer class only nests DataBean. DataBean holds the order header:
 * number, state, payment, amounts, memo, reimbursement, refunds, invoice data and bought vouchers.
 * Its ServiceOrderBean holds the stay: dates, contact, counts, penalty, and nested hotel, room,
 * cancellation policy, guests, companions and per-night items. Money arrives in mixed types, with
 * coupon_amount and total_amount as doubles and amount, penalty, refund and nightly prices as
 * Strings. Reference fields stay null until assigned, and no getter substitutes a default.
 */
package com.elrevex.enterprisehouse100.hotel.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

import java.io.Serializable;
import java.util.List;

/**
 * 酒店订单详情
 */
public class HotelOrderInfoBean {

    /**
     * Most header fields are private with getters, while invoice_amount, apply_invoice_state and
     * cash_coupons are public and read directly.
     */
    public static class DataBean extends BaseBean {
        private String no;
        private String state;
        private String state_name;
        private String pay_state;
        private String pay_type;
        private String pay_type_name;
        private String created_at;
        private String coupon_name;
        /**
         * These two are doubles, but amount below is a String, so combining them needs parsing,
         * and Double.parseDouble throws NumberFormatException on an empty or non-numeric value.
         */
        private double coupon_amount;
        private double total_amount;
        /**
         * 实付金额
         */
        private String amount;
        private String memo;
        private String memo_category;
        private boolean can_reimburse;
        private String reimburse_state;
        /**
         * An int, so a missing approval id reads as 0 rather than null.
         */
        private int approve_id;
        /**
         * refunds and service_order are null until assigned, so callers null-check before
         * iterating or dereferencing.
         */
        private List<RefundsBean> refunds;
        private ServiceOrderBean service_order;
        /**
         * 可开票金额
         */
        public double invoice_amount;
        /**
         * 开票状态：can、applying、complete
         */
        public String apply_invoice_state;
        /**
         * 已购买的代金券
         */
        public List<cash_coupons> cash_coupons;

        public String getNo() {
            return no;
        }

        public String getState() {
            return state;
        }

        public String getState_name() {
            return state_name;
        }

        public String getPay_state() {
            return pay_state;
        }

        public String getPay_type() {
            return pay_type;
        }

        public String getPay_type_name() {
            return pay_type_name;
        }

        public String getCreated_at() {
            return created_at;
        }

        public String getCoupon_name() {
            return coupon_name;
        }

        public double getCoupon_amount() {
            return coupon_amount;
        }

        public double getTotal_amount() {
            return total_amount;
        }

        public String getAmount() {
            return amount;
        }

        public String getMemo() {
            return memo;
        }

        /**
         * memo and memo_category are the only private header fields with setters, and
         * memo_category has no getter in this class.
         */
        public void setMemo(String memo) {
            this.memo = memo;
        }

        public void setMemo_category(String memo_category) {
            this.memo_category = memo_category;
        }

        public boolean isCan_reimburse() {
            return can_reimburse;
        }

        public String getReimburse_state() {
            return reimburse_state;
        }

        public int getapprove_id() {
            return approve_id;
        }

        public List<RefundsBean> getRefunds() {
            return refunds;
        }

        public ServiceOrderBean getService_order() {
            return service_order;
        }

        /**
         * Each voucher keeps its amount as a double and its own pay_state, separate from the
         * order's pay_state.
         */
        public static class cash_coupons implements Serializable {
            public double amount;
            public String pay_state;
        }

        /**
         * One refund record. amount is a String like the order's amount, and status and
         * status_name come as a pair like state and state_name on the order.
         */
        public static class RefundsBean implements Serializable {
            private String status;
            private String status_name;
            private String amount;

            public String getStatus() {
                return status;
            }

            public String getStatus_name() {
                return status_name;
            }

            public String getAmount() {
                return amount;
            }
        }

        /**
         * Every nested type here implements Serializable, so the whole stay tree can go through
         * Java serialization as long as the lists held are serializable implementations.
         */
        public static class ServiceOrderBean implements Serializable {
            private int hotel_id;
            private String hotel_name;
            /**
             * Dates and the latest arrival time stay Strings, and nothing here parses them.
             */
            private String arrival_date;
            private String departure_date;
            private String latest_arrival_time;
            private String contact_name;
            private String contact_mobile;
            private String note;
            /**
             * Both counts are ints, so absent values read as 0.
             */
            private int room_nums;
            private int customer_nums;
            /**
             * 违约金（取消手续费）
             */
            private String penalty;
            private boolean timely;
            private boolean manual_cancel;
            private String failed_reason;
            private HotelBean hotel;
            private OrderRoomBean order_room;
            private CancelPolicyBean cancel_policy;
            private List<CustomersBean> customers;
            private List<Companions> companions;
            private List<OrderItemsBean> order_items;

            public int getHotel_id() {
                return hotel_id;
            }

            public String getHotel_name() {
                return hotel_name;
            }

            public String getArrival_date() {
                return arrival_date;
            }

            public String getDeparture_date() {
                return departure_date;
            }

            public String getLatest_arrival_time() {
                return latest_arrival_time;
            }

            public String getContact_name() {
                return contact_name;
            }

            public String getContact_mobile() {
                return contact_mobile;
            }

            public String getNote() {
                return note;
            }

            public int getRoom_nums() {
                return room_nums;
            }

            public int getCustomer_nums() {
                return customer_nums;
            }

            public String getPenalty() {
                return penalty;
            }

            public boolean isTimely() {
                return timely;
            }

            public boolean isManual_cancel() {
                return manual_cancel;
            }

            public String getFailed_reason() {
                return failed_reason;
            }

            public HotelBean getHotel() {
                return hotel;
            }

            public OrderRoomBean getOrder_room() {
                return order_room;
            }

            public CancelPolicyBean getCancel_policy() {
                return cancel_policy;
            }

            public List<CustomersBean> getCustomers() {
                return customers;
            }

            public List<Companions> getCompanions() {
                return companions;
            }

            public List<OrderItemsBean> getOrder_items() {
                return order_items;
            }

            /**
             * latitude and longitude are Strings, while DistanceUtils.getDistance takes doubles,
             * so they must be parsed first and passed longitude before latitude.
             */
            public static class HotelBean implements Serializable {
                private int id;
                private String name;
                private String address;
                private String phone;
                private String city;
                private String latitude;
                private String longitude;

                public int getId() {
                    return id;
                }

                public String getName() {
                    return name;
                }

                public String getAddress() {
                    return address;
                }

                public String getPhone() {
                    return phone;
                }

                public String getCity() {
                    return city;
                }

                public String getLatitude() {
                    return latitude;
                }

                public String getLongitude() {
                    return longitude;
                }
            }

            public static class OrderRoomBean implements Serializable {
                private String room_type_name;
                private String meal;
                private String bed_type;
                private String wifi;

                public String getRoom_type_name() {
                    return room_type_name;
                }

                public String getMeal() {
                    return meal;
                }

                public String getBed_type() {
                    return bed_type;
                }

                public String getWifi() {
                    return wifi;
                }
            }

            /**
             * allowed is a primitive boolean, so a policy that never had it set reads as not
             * allowed. time_limit and penalty_type are plain Strings.
             */
            public static class CancelPolicyBean implements Serializable {
                private boolean allowed;
                private String time_limit;
                private String penalty_type;

                public boolean isAllowed() {
                    return allowed;
                }

                public String getTime_limit() {
                    return time_limit;
                }

                public String getPenalty_type() {
                    return penalty_type;
                }
            }

            /**
             * One guest, with a name and a cell number kept as a String.
             */
            public static class CustomersBean implements Serializable {
                private String name;
                private String cell;

                public String getName() {
                    return name;
                }

                public String getCell() {
                    return cell;
                }
            }

            /**
             * 同住人
             */
            public static class Companions implements Serializable {
                private int user_id;
                private String name;

                public int getUser_id() {
                    return user_id;
                }

                public String getName() {
                    return name;
                }
            }

            /**
             * 一晚的价格
             */
            public static class OrderItemsBean implements Serializable {
                private String plan_date;
                private String price;
                private String settle_price;
                private String meal;
                private String meal_type;

                public String getPlan_date() {
                    return plan_date;
                }

                public void setPlan_date(String plan_date) {
                    this.plan_date = plan_date;
                }

                public String getPrice() {
                    return price;
                }

                public void setPrice(String price) {
                    this.price = price;
                }

                public void setSettle_price(String settle_price) {
                    this.settle_price = settle_price;
                }

                public String getMeal() {
                    return meal;
                }

                public void setMeal(String meal) {
                    this.meal = meal;
                }

                public void setMeal_type(String meal_type) {
                    this.meal_type = meal_type;
                }
            }
        }
    }
}
