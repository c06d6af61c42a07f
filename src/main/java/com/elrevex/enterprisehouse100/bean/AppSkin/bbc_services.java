/*
 * Response bean with one service_type string and an int step rank for a home entry.
 */
package com.elrevex.enterprisehouse100.bean.AppSkin;

import com.elrevex.enterprisehouse100.http.BaseBean;

/**
 * 首页业务入口的排序：service_type 为 taxi、car、train、flight、international_flight、bus、hotel，step 越小越靠前
 */
public class bbc_services extends BaseBean {
    public String service_type;
    public int step;
}
