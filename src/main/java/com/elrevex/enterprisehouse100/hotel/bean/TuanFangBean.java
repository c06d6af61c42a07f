/*
 * Group-room order data. The outer class only nests DataBean, which holds the order number, state,
 * total amount and can_disable flag. It also holds a ServiceOrderBean with hotel, address, room
 * type, counts, stay dates and contact. All fields are private and read through getters only, and
 * both nested classes implement Serializable.
 */
package com.elrevex.enterprisehouse100.hotel.bean;

import java.io.Serializable;

/**
 * 团房订单
 */
public class TuanFangBean {

    public static class DataBean implements Serializable {
        private String no;
        private String state;
        /**
         * A String here, while HotelOrder keeps its amount as a double, so comparing or summing
         * across the two needs parsing, which throws on empty or non-numeric text.
         */
        private String total_amount;
        private boolean can_disable;
        private ServiceOrderBean service_order;

        public String getNo() {
            return no;
        }

        public String getState() {
            return state;
        }

        public String getTotal_amount() {
            return total_amount;
        }

        public boolean isCan_disable() {
            return can_disable;
        }

        public ServiceOrderBean getService_order() {
            return service_order;
        }

        public static class ServiceOrderBean implements Serializable {
            private String order_no;
            private String hotel_name;
            private String address;
            private String room_type_name;
            private int room_nums;
            /**
             * days and room_nums default to 0. days is stored as given and is not derived from
             * arrival_date and departure_date in this class.
             */
            private int days;
            private String arrival_date;
            private String departure_date;
            private String contact_name;
            private String contact_mobile;

            public String getOrder_no() {
                return order_no;
            }

            public String getHotel_name() {
                return hotel_name;
            }

            public String getAddress() {
                return address;
            }

            public String getRoom_type_name() {
                return room_type_name;
            }

            public int getRoom_nums() {
                return room_nums;
            }

            public int getDays() {
                return days;
            }

            public String getArrival_date() {
                return arrival_date;
            }

            public String getDeparture_date() {
                return departure_date;
            }

            public String getContact_name() {
                return contact_name;
            }

            public String getContact_mobile() {
                return contact_mobile;
            }
        }
    }
}
