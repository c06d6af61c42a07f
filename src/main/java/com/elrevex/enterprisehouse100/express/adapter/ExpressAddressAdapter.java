/*
 * Backs a list of express addresses. Each row shows the contact, phone, full address, a default
 * badge and a selection tick. Taps on the row body, the edit button and the delete button go back
 * to the owning activity. The adapter stores the list reference it is given, so clear() also
 * empties the caller's list.
 */
package com.elrevex.enterprisehouse100.express.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.express.activity.ExpressAddressActivity;
import com.elrevex.enterprisehouse100.express.bean.ExpressAddress;

import java.util.List;

/**
 * 快递地址列表。选择模式下，编号与 setSelectedAddress 传入的地址相同的一行显示对勾；
 * 点击行、编辑、删除都交给 ExpressAddressActivity 处理。
 */
public class ExpressAddressAdapter extends BaseAdapter {
    private ExpressAddressActivity activity;
    private List<ExpressAddress> addresses;
    /**
     * Matched only by its no field, so a different object with the same number still ticks the
     * row. When null, no row shows a tick.
     */
    private ExpressAddress selectedAddress;

    public ExpressAddressAdapter(ExpressAddressActivity activity, List<ExpressAddress> addresses) {
        this.activity = activity;
        this.addresses = addresses;
    }

    /**
     * 当前选中的地址，可为空
     */
    public void setSelectedAddress(ExpressAddress address) {
        this.selectedAddress = address;
        // Redraws every row so the tick moves to the row that now matches.
        notifyDataSetChanged();
    }

    /**
     * 清空列表（刷新前调用）
     */
    public void clear() {
        addresses.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id does not follow an address when the list is
        // cleared or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a view only when no recycled row is passed. A recycled row still shows the
        // previous item, so every field and listener below must be set on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_express_address, parent, false);
        }
        final ExpressAddress item = addresses.get(position);
        ((TextView) convertView.findViewById(R.id.express_address_item_tv_name)).setText(item.contacts);
        ((TextView) convertView.findViewById(R.id.express_address_item_tv_phone)).setText(item.contact_mobile);
        ((TextView) convertView.findViewById(R.id.express_address_item_tv_address)).setText(item.fully_address);
        convertView.findViewById(R.id.express_address_item_tv_default).setVisibility(item.is_default ? View.VISIBLE : View.GONE);
        // A row whose no is null is never ticked, even if the selected address's no is also null.
        // For example, with selected no "A1", only rows whose no equals "A1" get the tick.
        boolean selected = selectedAddress != null && item.no != null && item.no.equals(selectedAddress.no);
        convertView.findViewById(R.id.express_address_item_iv_select).setVisibility(selected ? View.VISIBLE : View.GONE);

        // Listeners are replaced on each bind. This makes a recycled row act on the item it shows
        // now, which is captured in the final local item.
        convertView.findViewById(R.id.express_address_item_ll_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.selectAddress(item);
            }
        });
        convertView.findViewById(R.id.express_address_item_tv_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.editAddress(item);
            }
        });
        convertView.findViewById(R.id.express_address_item_tv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.deleteAddress(item);
            }
        });
        return convertView;
    }
}
