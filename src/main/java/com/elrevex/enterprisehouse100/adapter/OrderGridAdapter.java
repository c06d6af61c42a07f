/*
 * Fills each grid cell of the all-orders screen with a service's icon and name. A tap on a cell
 * hands that service item, with false as the second argument, to the hosting AllOrderActivityKT.
 * The context given to the constructor must be that activity, because the click handler casts it
 * without checking.
 */
package com.elrevex.enterprisehouse100.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.bean.ServiceOrderItem;
import com.elrevex.enterprisehouse100.fragment.AllOrderActivityKT;

import java.util.List;

/**
 * 全部订单页的业务宫格，点一格进入该业务的订单列表
 */
public class OrderGridAdapter extends BaseListAdapter<ServiceOrderItem> {

    public OrderGridAdapter(Context context, List<ServiceOrderItem> lists) {
        super(context, lists);
    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.layout_fragment_mine_order_item;
    }

    @Override
    public void convert(ViewHolder holder, int position) {
        // The item is read once per bind, and its resouce value is used directly as a drawable
        // resource id.
        ServiceOrderItem item = lists.get(position);
        ((ImageView) holder.getView(R.id.fragment_mine_iv_order_icon)).setImageResource(item.resouce);
        ((TextView) holder.getView(R.id.fragment_mine_tv_order_name)).setText(item.name);
    }

    @Override
    public void bindListeners(ViewHolder holder, final int position) {
        holder.getConvertView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AllOrderActivityKT) context).handleOrderClick(lists.get(position), false);
            }
        });
    }
}
