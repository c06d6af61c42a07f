package com.elrevex.enterprisehouse100.message.bean;

import java.io.Serializable;

/**
 * 消息分类：inbox 站内通知、order_change 订单更新、approve 审批消息、reimburse 报销通知
 */
public class Message implements Serializable {

    public String category;
    public String category_name;
    //该分类未读数
    public int unread_count;
    //最新一条的内容和时间
    public String content;
    public String updated_at;
}
