/*
 * Row model for the settings list. It has no default constructor, so it is always built with a
 * section title and a menu name.
 */
package com.elrevex.enterprisehouse100.bean;

import com.elrevex.enterprisehouse100.http.BaseBean;

/**
 * 设置页的一行：title 为分组标题（为空时不显示），name 为菜单名
 */
public class SetCenter extends BaseBean {
    public String title;
    public String name;

    public SetCenter(String title, String name) {
        this.title = title;
        this.name = name;
    }
}
