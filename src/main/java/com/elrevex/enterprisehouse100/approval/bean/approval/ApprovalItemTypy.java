/*
 * Serializable id and name pair listed in ApprovalItemDetail.types.
 */
package com.elrevex.enterprisehouse100.approval.bean.approval;

import java.io.Serializable;

/**
 * 用车审批允许的车型（名称如 经济型、出租车）
 */
public class ApprovalItemTypy implements Serializable {

    public int id;
    public String name;
}
