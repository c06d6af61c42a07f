/*
 * List entry that exposes the inherited public hotelService field through a typed getter, keeping
 * the item type chosen at construction.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import com.elrevex.enterprisehouse100.hotel.bean.HotelItemBean;

/**
 * 酒店列表页 MultipleItemQuickAdapter 的条目
 */
public class HotelListItem extends HotelServiceItem {

    public HotelListItem(int itemType, HotelItemBean.DataBean dataBean) {
        super(itemType, dataBean);
    }

    public HotelItemBean.DataBean getDataBean() {
        return hotelService;
    }
}
