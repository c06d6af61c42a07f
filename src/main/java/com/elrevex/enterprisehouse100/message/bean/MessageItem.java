/*
 * Adapts one AllDetailBean to BaseQuickAdapter multi-type lists by mapping its category string to
 * a view type number.
 */
package com.elrevex.enterprisehouse100.message.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;

/**
 * 消息列表的一行，类型按消息分类：1 站内通知、2 审批、3 订单、4 报销
 */
public class MessageItem implements MultiItemEntity, Serializable {

    public NotificationBean.DataBean.AllDetailBean detail;

    public MessageItem(NotificationBean.DataBean.AllDetailBean detail) {
        this.detail = detail;
    }

    @Override
    public int getItemType() {
        // A null detail, or any category not listed below such as inbox, falls through to type 1;
        // for example, "reimburse" gives type 4.
        String category = detail == null ? null : detail.category;
        if ("approve".equals(category)) {
            return 2;
        } else if ("order_change".equals(category)) {
            return 3;
        } else if ("reimburse".equals(category)) {
            return 4;
        }
        return 1;
    }
}
