/*
 * List adapter for car addresses that inflates item_car_address rows, caches their views in
 * AddressHolder, and binds name and address from the list. In selectable mode a row click calls
 * saveAddressAndFinish on the hosting CarAddressActivity, and while searching a star icon calls
 * toggleCollect. setData swaps the list and the search flag and refreshes. Selectable mode casts
 * the context to CarAddressActivity, so the three-argument constructor needs that activity as its
 * context.
 */
package com.elrevex.enterprisehouse100.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.car.activity.CarAddressActivity;
import com.elrevex.enterprisehouse100.car.bean.CarAddress;

import java.util.List;

/**
 * 用车地址列表。三个参数的构造用于 CarAddressActivity：点击一行选中地址，搜索结果可收藏/取消收藏；
 * 两个参数的构造只显示地址，点击由列表的 OnItemClickListener 处理。
 */
public class CarAddressAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * May be null; getCount then reports zero rows.
     */
    private List<CarAddress> items;
    //点击回调到 CarAddressActivity
    private boolean selectable;
    //当前是搜索结果（显示收藏按钮）
    private boolean searching;

    public CarAddressAdapter(Context context, List<CarAddress> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public CarAddressAdapter(Context context, List<CarAddress> items, boolean searching) {
        this(context, items);
        this.selectable = true;
        this.searching = searching;
    }

    public void setData(List<CarAddress> items, boolean searching) {
        this.items = items;
        this.searching = searching;
        notifyDataSetChanged();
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
        // Ids are positions, so they change when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AddressHolder holder;
        // Recycled rows reuse their holder from the view tag instead of looking the views up
        // again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_car_address, parent, false);
            holder = new AddressHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AddressHolder) convertView.getTag();
        }
        final CarAddress address = items.get(position);
        holder.nameView.setText(address.displayname);
        holder.addressView.setText(address.address);
        // The icon is shown only in selectable search mode and hidden otherwise, because a
        // recycled row may still show it from an earlier bind.
        if (selectable && searching) {
            holder.collectView.setVisibility(View.VISIBLE);
            holder.collectView.setImageResource(address.collection ? R.mipmap.collect_check : R.mipmap.collect_unckeck);
            // Listeners are set on every bind, so a recycled row acts on its current address
            // rather than the one it first showed.
            holder.collectView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    ((CarAddressActivity) context).toggleCollect(address);
                }
            });
        } else {
            holder.collectView.setVisibility(View.GONE);
        }
        if (selectable) {
            holder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    ((CarAddressActivity) context).saveAddressAndFinish(address);
                }
            });
        }
        return convertView;
    }

    class AddressHolder {
        View contentView;
        TextView nameView, addressView;
        ImageView collectView;

        /**
         * Looks up the four row views once per inflated row.
         */
        AddressHolder(View convertView) {
            contentView = convertView.findViewById(R.id.car_address_ll_content);
            nameView = (TextView) convertView.findViewById(R.id.car_address_tv_name);
            addressView = (TextView) convertView.findViewById(R.id.car_address_tv_address);
            collectView = (ImageView) convertView.findViewById(R.id.car_address_iv_collect);
        }
    }
}
