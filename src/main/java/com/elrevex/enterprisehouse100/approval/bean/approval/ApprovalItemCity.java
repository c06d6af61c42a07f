/*
 * Serializable id and name pair listed in ApprovalItemDetail.cities.
 */
package com.elrevex.enterprisehouse100.approval.bean.approval;

import java.io.Serializable;

/**
 * 用车审批允许的城市
 */
public class ApprovalItemCity implements Serializable {

    public int id;
    public String name;
}
