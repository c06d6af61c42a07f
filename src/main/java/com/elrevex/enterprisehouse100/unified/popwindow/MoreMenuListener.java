package com.elrevex.enterprisehouse100.unified.popwindow;

/**
 * MoreMenuPopup 的点击回调
 */
public interface MoreMenuListener {
    /**
     * @param position 点击的菜单项位置
     */
    void onMenuItemClick(int position);
}
