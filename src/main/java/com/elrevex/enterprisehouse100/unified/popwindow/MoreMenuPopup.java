/*
 * A dropdown menu popup whose rows are built from PopWindowMore items. Tapping a row dismisses the
 * popup and passes the row's index to MoreMenuListener. The constructor binds a first list, and
 * show binds again before showAsDropDown, so one popup can be reused with different items.
 */
package com.elrevex.enterprisehouse100.unified.popwindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;

import java.util.List;

/**
 * 标题栏右上角的"更多"菜单，点击一项后关闭并回调 MoreMenuListener
 */
public class MoreMenuPopup extends PopupWindow {

    private final Context context;
    private final MoreMenuListener listener;
    private final LinearLayout itemsLayout;

    public MoreMenuPopup(Context context, List<PopWindowMore> items, MoreMenuListener listener) {
        super(LayoutInflater.from(context).inflate(R.layout.pop_more_menu, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.context = context;
        this.listener = listener;
        itemsLayout = getContentView().findViewById(R.id.more_menu_ll_items);
        // A transparent background together with outside touch lets a tap outside the menu close
        // it.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        bindItems(items);
    }

    /**
     * 显示在 anchor 下方，菜单项每次按 items 重建
     */
    public void show(List<PopWindowMore> items, View anchor) {
        bindItems(items);
        showAsDropDown(anchor);
    }

    private void bindItems(List<PopWindowMore> items) {
        // Clearing first stops rows from piling up on each show.
        itemsLayout.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            View row = LayoutInflater.from(context).inflate(R.layout.item_pop_more_menu, itemsLayout, false);
            ((ImageView) row.findViewById(R.id.more_menu_iv_icon)).setImageResource(items.get(i).icon);
            ((TextView) row.findViewById(R.id.more_menu_tv_text)).setText(items.get(i).text);
            final int position = i;
            row.setOnClickListener(v -> {
                // Dismissing before the callback means a listener that opens another screen or
                // popup starts with this menu closed.
                dismiss();
                listener.onMenuItemClick(position);
            });
            itemsLayout.addView(row);
        }
    }
}
