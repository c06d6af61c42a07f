/*
 * Serializable tree that mirrors the notification payload. DataBean carries the unread flag and
 * count, the per-category summaries as Message objects, and the full message list as AllDetailBean
 * entries. Each AllDetailBean has slots for an ApproveBean and an OrderBean, which carry the
 * approval and order details.
 */
package com.elrevex.enterprisehouse100.message.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 消息中心的数据：未读数、分类和消息列表
 */
public class NotificationBean implements Serializable {

    public static class DataBean implements Serializable {
        public boolean has_unread_notification;
        public int unread_notification_count;
        public List<Message> category_info;
        public List<AllDetailBean> all_detail;

        /**
         * Plain getters over the public fields; they add no logic and return whatever was set,
         * null included.
         */
        public boolean isHas_unread_notification() {
            return has_unread_notification;
        }

        public int getUnread_notification_count() {
            return unread_notification_count;
        }

        public List<Message> getCategory_info() {
            return category_info;
        }

        public List<AllDetailBean> getAll_detail() {
            return all_detail;
        }

        /**
         * 一条消息
         */
        public static class AllDetailBean implements Serializable {
            public int id;
            //分类，见 Message
            public String category;
            public String content;
            public String updated_at;
            /**
             * Per-message read flag, separate from the per-category unread_count kept in Message.
             */
            public boolean read;
            //订单类消息的业务：TrainOrder、CarOrder、TaxiOrder、FlightOrder、InternationalFlightOrder、
            //BusOrder、HotelOrder、JdOrder、ExpressOrder
            public String item_type;
            public ApproveBean approve;
            public OrderBean order;

            /**
             * Identifies who submitted an approval, with their name and avatar URL, and which
             * items it covers.
             */
            public static class ApproveBean implements Serializable {
                public int id;
                public String user_name;
                public String user_avatar;
                //审批项名称，如“用车、酒店”
                public String item_names;
            }

            /**
             * Order summary for order messages: order number, business number, start and end
             * locations and start time, all kept as text.
             */
            public static class OrderBean implements Serializable {
                public String no;
                //国际机票：1 单程，其余往返
                public String order_type;
                public String biz_no;
                public String begin_location;
                public String end_location;
                public String begin_at;
            }
        }
    }
}
