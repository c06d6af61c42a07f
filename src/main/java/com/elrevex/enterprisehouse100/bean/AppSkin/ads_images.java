/*
 * Response bean holding one splash advertisement image URL.
 */
package com.elrevex.enterprisehouse100.bean.AppSkin;

import com.elrevex.enterprisehouse100.http.BaseBean;

/**
 * 启动广告图
 */
public class ads_images extends BaseBean {
    public String img_url;
}
