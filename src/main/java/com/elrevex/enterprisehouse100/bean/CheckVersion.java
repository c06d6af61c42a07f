package com.elrevex.enterprisehouse100.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

/**
 * 版本更新信息，本地按 android_num 存一条记录（DbManager）
 */
public class CheckVersion extends BaseBean {
    public int id;
    /**
     * 版本号（与 versionCode 比较）
     */
    public int android_num;
    /**
     * 版本名称
     */
    public String android_version_num;
    /**
     * temporary_update 为强制更新
     */
    public String update_type;
    public String content;
    /**
     * 本地是否已弹过更新提示
     */
    public boolean isShow;
}
