/*
 * Serializable department node of the organization tree, identified by id and shown by name with
 * its head count.
 */
package com.elrevex.enterprisehouse100.approval.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 组织架构中的部门。lists 为展开后加载的人员，isShow 为是否展开
 */
public class ApprovalDepart implements Serializable {

    public int id;
    public String name;
    //部门人数
    public int users_count;

    public List<ApprovalPerson> lists;
    public boolean isShow;
}
