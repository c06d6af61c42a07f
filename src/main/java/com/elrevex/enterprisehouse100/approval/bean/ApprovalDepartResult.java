/*
 * Serializable response wrapper whose only field is the company's department list.
 */
package com.elrevex.enterprisehouse100.approval.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 企业的部门列表
 */
public class ApprovalDepartResult implements Serializable {

    public List<ApprovalDepart> departments;
}
