/*
 * Binds each service's icon and name into a grid cell and dims disabled services. No click
 * listener is added, so taps reach the host's own item-click handling.
 */
package com.elrevex.enterprisehouse100.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.bean.ServiceItem;

import java.util.List;

/**
 * 业务宫格（首页、酒店订单详情的推荐服务）：图标和名称，禁用的业务显示为半透明；点击由宿主的 OnItemClickListener 处理
 */
public class ServiceGridAdapter extends BaseListAdapter<ServiceItem> {

    public ServiceGridAdapter(Context context, List<ServiceItem> lists) {
        super(context, lists);
    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.item_gv_service;
    }

    @Override
    public void convert(ViewHolder holder, int position) {
        ServiceItem item = lists.get(position);
        ((ImageView) holder.getView(R.id.service_grid_iv_icon)).setImageResource(item.resouce);
        ((TextView) holder.getView(R.id.service_grid_tv_name)).setText(item.name);
        // Both branches set alpha because cells are recycled. Without the 1f case, a cell once
        // used for a disabled service would stay dimmed.
        holder.getConvertView().setAlpha(item.disabled ? 0.4f : 1f);
    }
}
