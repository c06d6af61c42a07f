/*
 * Response bean for one credit increase request: creation time text, requested balance, note, and
 * status code with display name.
 */
package com.elrevex.enterprisehouse100.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

/**
 * 提额申请记录
 */
public class CompanyApply extends BaseBean {
    public String created_at;
    public double balance;
    public String note;
    /**
     * refused 为已拒绝
     */
    public String status;
    public String status_name;
}
