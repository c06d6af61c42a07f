/*
 * ListView adapter that shows one region name per row from a list of AddressBean, reusing recycled
 * row views.
 */
package com.elrevex.enterprisehouse100.jd.jd_address;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;

import java.util.List;

/**
 * 地区选择弹窗的列表，每行显示一个地区名称
 */
class AddressAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<AddressBean> addresses;

    AddressAdapter(Context context, List<AddressBean> addresses) {
        this.inflater = LayoutInflater.from(context);
        this.addresses = addresses;
    }

    /**
     * Only swaps the list reference; the caller must then call notifyDataSetChanged before the
     * ListView redraws.
     */
    void setData(List<AddressBean> addresses) {
        this.addresses = addresses;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can exist before any regions are loaded.
        return addresses == null ? 0 : addresses.size();
    }

    @Override
    public Object getItem(int position) {
        // Expects a non-null list; getCount reports 0 for null, so the ListView does not ask for
        // items then.
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled view is passed in; attachToRoot is false because the
        // ListView adds the row itself.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_jd_address_area, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.jd_address_area_tv_name)).setText(addresses.get(position).name);
        return convertView;
    }
}
