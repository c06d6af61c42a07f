/*
 * Image response holding a code, a message and groups that pair a category name with its URL list.
 * code is a boxed Integer, so it is null when never set. Only the groups implement Serializable,
 * and a group's getUrls list has the List<String> type that ImagPagerUtil takes.
 */
package com.elrevex.enterprisehouse100.hotel.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 酒店图片，按类别分组
 */
public class HotelImageBean {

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

    public static class DataBean implements Serializable {
        /**
         * 类别名称，如外观、客房
         */
        private String name;
        private List<String> urls;

        public String getName() {
            return name;
        }

        public List<String> getUrls() {
            return urls;
        }
    }
}
