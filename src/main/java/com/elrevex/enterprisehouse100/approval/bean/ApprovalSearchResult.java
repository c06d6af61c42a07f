/*
 * Serializable wrapper for people matched by a search, held in one users list.
 */
package com.elrevex.enterprisehouse100.approval.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 按姓名或手机号搜索企业人员的结果
 */
public class ApprovalSearchResult implements Serializable {

    public List<ApprovalPerson> users;
}
