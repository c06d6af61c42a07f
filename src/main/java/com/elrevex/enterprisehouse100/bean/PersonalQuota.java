/*
 * Response bean for a user's quota: the total quota and the remaining available_quota as doubles,
 * with a category code.
 */
package com.elrevex.enterprisehouse100.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

/**
 * 个人额度：category 为 month 时按月
 */
public class PersonalQuota extends BaseBean {
    public String category;
    public double available_quota;
    public double quota;
}
