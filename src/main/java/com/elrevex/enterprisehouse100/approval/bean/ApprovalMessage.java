/*
 * Serializable holder of three unread counts, one per approval home entry, each a plain int.
 */
package com.elrevex.enterprisehouse100.approval.bean;

import java.io.Serializable;

/**
 * 审批首页三个入口的未读数
 */
public class ApprovalMessage implements Serializable {

    //待我审批、我发起的、抄送我的
    public int my_approve;
    public int my_submit;
    public int cc_to_my;
}
