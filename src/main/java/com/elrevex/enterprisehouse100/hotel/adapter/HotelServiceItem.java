/*
 * Pairs one hotel with a view type so a multi-type adapter can choose the row layout through
 * getItemType.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.elrevex.enterprisehouse100.hotel.bean.HotelItemBean;

/**
 * 酒店列表的一行：类型 1 为搜索结果样式，2 为普通样式
 */
public class HotelServiceItem implements MultiItemEntity {
    private final int itemType;
    /**
     * Public and reassignable, unlike itemType; HotelListItem reads it through getDataBean.
     */
    public HotelItemBean.DataBean hotelService;

    public HotelServiceItem(int itemType, HotelItemBean.DataBean hotelService) {
        this.itemType = itemType;
        this.hotelService = hotelService;
    }

    @Override
    public int getItemType() {
        return itemType;
    }
}
