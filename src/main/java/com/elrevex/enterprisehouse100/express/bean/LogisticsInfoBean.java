/*
 * Models the logistics response: an Integer code, a message and one DataBean per package with its
 * tracking number, position and route list. RoutesBean implements MultiItemEntity as type 1, so
 * routes can sit in a multi-type list under the type 0 ExpandableLogisticsNode rows built from
 * each DataBean.
 */
package com.elrevex.enterprisehouse100.express.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

/**
 * 快递物流信息：每个包裹一条，含运单号与路由节点
 */
public class LogisticsInfoBean {
    /**
     * 0 为成功，与 ApiCodes.SUCCESS 比较
     */
    private Integer code;
    private String message;
    private List<DataBean> data;

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String transport_no;
        /**
         * 包裹序号，从 0 开始
         */
        private int position;
        /**
         * May be null; ExpandableLogisticsNode checks for that before adding routes as children.
         */
        private List<RoutesBean> routes;

        public String getTransport_no() {
            return transport_no;
        }

        public int getPosition() {
            return position;
        }

        public List<RoutesBean> getRoutes() {
            return routes;
        }

        /**
         * 一个路由节点；在分包裹的物流列表里作为包裹下的子行（类型 1）
         */
        public static class RoutesBean implements MultiItemEntity {
            /**
             * "yyyy-MM-dd HH:mm:ss"
             */
            private String accept_time;
            private String accept_address;
            private String remark;

            public String getAccept_time() {
                return accept_time;
            }

            public String getAccept_address() {
                return accept_address;
            }

            public String getRemark() {
                return remark;
            }

            @Override
            public int getItemType() {
                return 1;
            }
        }
    }
}
