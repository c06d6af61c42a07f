/*
 * Response bean for a business notice with a title, content and a frequency code string.
 */
package com.elrevex.enterprisehouse100.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

/**
 * 业务提示：frequency 为 only 时只提示一次
 */
public class Prompt extends BaseBean {
    public String title;
    public String content;
    public String frequency;
}
