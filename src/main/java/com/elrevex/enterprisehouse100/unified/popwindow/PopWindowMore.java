/*
 * icon is a drawable resource id, passed straight to setImageResource.
 */
package com.elrevex.enterprisehouse100.unified.popwindow;

/**
 * "更多"菜单的一项：图标和文字
 */
public class PopWindowMore {
    public int icon;
    public String text;

    public PopWindowMore(int icon, String text) {
        this.icon = icon;
        this.text = text;
    }
}
