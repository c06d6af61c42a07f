/*
 * Lists the business items of one approval inside its list entry. For each item it shows the icon
 * that getIcon picks from itemable_type, a display name and the expected amount. A null item list
 * counts as empty, so no row is built.
 */
package com.elrevex.enterprisehouse100.approval.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalItems;

import java.util.List;

/**
 * 审批列表中一张审批单的业务项：类型图标、名称和金额
 */
class ApprovalItemListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<ApprovalItems> items;

    ApprovalItemListAdapter(Context context, List<ApprovalItems> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Cells are reused, and all three views are reset on every bind, so no stale icon, name or
        // amount carries over.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_approval_business, parent, false);
        }
        // The amount is shown as "¥" plus expect_amount, so 120.5 becomes ¥120.5, and it is left
        // blank when null.
        ApprovalItems item = items.get(position);
        ((ImageView) convertView.findViewById(R.id.approval_business_iv_icon)).setImageResource(getIcon(item.itemable_type));
        // The server's localised name wins. Without it, only interim_car gets a fixed label; any
        // other type shows a blank name.
        String name = item.itemable_type_i18n;
        if (name == null) {
            name = "interim_car".equals(item.itemable_type) ? "用车" : "";
        }
        ((TextView) convertView.findViewById(R.id.approval_business_tv_name)).setText(name);
        ((TextView) convertView.findViewById(R.id.approval_business_tv_amount)).setText(
                item.expect_amount == null ? "" : "¥" + item.expect_amount);
        return convertView;
    }

    /**
     * Compares the type string against the known order types. Null, interim_car and any unlisted
     * type all fall through to the car icon, while car_order uses the reception icon.
     */
    private static int getIcon(String type) {
        if ("car_order".equals(type)) {
            return R.mipmap.service_icon_recption;
        } else if ("train_order".equals(type)) {
            return R.mipmap.service_icon_train;
        } else if ("flight_order".equals(type)) {
            return R.mipmap.service_icon_plane;
        } else if ("international_flight_order".equals(type)) {
            return R.mipmap.service_icon_inter_plane;
        } else if ("bus_order".equals(type)) {
            return R.mipmap.service_icon_bus;
        } else if ("hotel_order".equals(type)) {
            return R.mipmap.service_icon_hotel;
        } else if ("jd_order".equals(type)) {
            return R.mipmap.service_icon_buy;
        } else if ("express_order".equals(type)) {
            return R.mipmap.service_icon_express;
        }
        return R.mipmap.service_icon_car;
    }
}
