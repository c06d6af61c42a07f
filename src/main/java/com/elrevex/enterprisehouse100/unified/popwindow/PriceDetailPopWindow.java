/*
 * A full-width popup listing PopWindowPay rows above an order's bottom bar. It binds items in the
 * constructor and rebuilds the rows on each show. It then works out its vertical offset from the
 * bar's position so its lower edge meets the bar's top edge.
 */
package com.elrevex.enterprisehouse100.unified.popwindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;

import java.util.List;

/**
 * 订单底部栏上方的价格明细
 */
public class PriceDetailPopWindow extends PopupWindow {

    private final Context context;
    private final LinearLayout itemsLayout;

    public PriceDetailPopWindow(Context context, List<PopWindowPay> items) {
        super(LayoutInflater.from(context).inflate(R.layout.pop_price_detail, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.context = context;
        itemsLayout = getContentView().findViewById(R.id.price_detail_ll_items);
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        bindItems(items);
    }

    /**
     * 按 items 重建明细，显示在 bottomBar 上方
     */
    public void show(List<PopWindowPay> items, View bottomBar) {
        bindItems(items);
        int[] location = new int[2];
        bottomBar.getLocationInWindow(location);
        int windowHeight = bottomBar.getRootView().getHeight();
        // With Gravity.BOTTOM, y is measured up from the window's bottom. Example: in a 1920-pixel
        // window with the bar's top at 1776, y is 144, so the popup's bottom sits on the bar's top
        // and the bar stays visible.
        showAtLocation(bottomBar, Gravity.BOTTOM | Gravity.START, 0, windowHeight - location[1]);
    }

    private void bindItems(List<PopWindowPay> items) {
        itemsLayout.removeAllViews();
        for (PopWindowPay item : items) {
            View row = LayoutInflater.from(context).inflate(R.layout.item_pop_price_detail, itemsLayout, false);
            ((TextView) row.findViewById(R.id.price_detail_tv_name)).setText(item.name);
            ((TextView) row.findViewById(R.id.price_detail_tv_price)).setText(item.price);
            ((TextView) row.findViewById(R.id.price_detail_tv_count)).setText(item.count == null ? "" : item.count);
            itemsLayout.addView(row);
        }
    }
}
