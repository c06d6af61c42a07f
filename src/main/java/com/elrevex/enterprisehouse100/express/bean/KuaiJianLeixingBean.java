/*
 * Holds the express category list as id and name pairs with getters only; nothing in these classes
 * sets them.
 */
package com.elrevex.enterprisehouse100.express.bean;

import java.util.List;

/**
 * 快件分类
 */
public class KuaiJianLeixingBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        /**
         * 与快件时效的 business_type 对应
         */
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
