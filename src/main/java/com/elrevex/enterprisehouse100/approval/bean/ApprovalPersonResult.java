/*
 * Serializable response wrapper whose only field is a department's user list.
 */
package com.elrevex.enterprisehouse100.approval.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 部门的人员列表
 */
public class ApprovalPersonResult implements Serializable {

    public List<ApprovalPerson> users;
}
