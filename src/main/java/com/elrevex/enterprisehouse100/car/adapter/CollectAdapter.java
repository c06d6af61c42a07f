/*
 * Lists saved places in rows that show a type label, a name and an address, and sends touches back
 * to the hosting screen. A tap calls returnAddress and a long press calls showOperationDialog on
 * the context, so the context passed in must be a CollectAddressActivity, or the cast fails when a
 * row is touched. Recycled row views are rebound from the list on each getView call.
 */
package com.elrevex.enterprisehouse100.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.car.activity.CollectAddressActivity;
import com.elrevex.enterprisehouse100.car.bean.CarCollect;

import java.util.List;

/**
 * 已收藏地点列表：点击选用，长按弹出操作（取消设置/删除）
 */
public class CollectAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<CarCollect> items;

    public CollectAdapter(Context context, List<CarCollect> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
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
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_car_collect, parent, false);
        }
        final CarCollect collect = items.get(position);
        TextView typeView = (TextView) convertView.findViewById(R.id.car_collect_tv_type);
        // An address_type of 1 shows the label "家" and 2 shows "公司", while any other value, such
        // as 0, hides it. GONE must be set explicitly because a recycled row may still show the
        // label of an earlier item.
        if (collect.address_type == 1) {
            typeView.setVisibility(View.VISIBLE);
            typeView.setText("家");
        } else if (collect.address_type == 2) {
            typeView.setVisibility(View.VISIBLE);
            typeView.setText("公司");
        } else {
            typeView.setVisibility(View.GONE);
        }
        ((TextView) convertView.findViewById(R.id.car_collect_tv_name)).setText(collect.name);
        ((TextView) convertView.findViewById(R.id.car_collect_tv_address)).setText(collect.address);
        // The listeners are set again on every bind, so a recycled row acts on the collect of its
        // current position, captured as a final local.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                ((CollectAddressActivity) context).returnAddress(collect);
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((CollectAddressActivity) context).showOperationDialog(collect);
                // Returning true consumes the long press, so no tap is delivered after it.
                return true;
            }
        });
        return convertView;
    }
}
