/*
 * Groups viewed hotels under one city name, with two UI flags, expansion and selection, kept
 * alongside the data.
 */
package com.elrevex.enterprisehouse100.hotel.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 按城市分组的浏览历史
 */
public class HotelHistory implements Serializable {
    public String city;
    public List<HotelHistoryInfo> view_histories;
    /**
     * 分组是否展开
     */
    public boolean isShow;
    /**
     * 编辑模式下是否选中
     */
    public boolean isSelect;
}
