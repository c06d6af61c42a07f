/*
 * Fills the group-room order list. Each row shows the hotel name, order state, nights and rooms,
 * stay dates and total amount, plus a delete icon only for orders with isCan_disable set.
 * Listeners are bound separately in bindListeners and route to the host BaseOrderActivity.
 */
package com.elrevex.enterprisehouse100.hotel.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.hotel.bean.TuanFangBean

/**
 * Description :团房订单列表
 */

class TuanFangOrderAdapter(context: Context, lists: List<TuanFangBean.DataBean>) : BaseListAdapter<TuanFangBean.DataBean>(context, lists) {

    /**
     * Every view type uses the same row layout.
     */
    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_lv_tuanfang_list
    }

    override fun convert(holder: ViewHolder, position: Int) {
        val bean = lists[position]

        val nameTv = holder.getView<TextView>(R.id.hotel_order_list_tv_name)
        nameTv.text = bean.service_order.hotel_name
        val statusTv = holder.getView<TextView>(R.id.hotel_order_list_tv_status)
        statusTv.text = bean.state
        val infoTv = holder.getView<TextView>(R.id.hotel_order_list_tv_info)
        // For days 2 and room_nums 3, this reads 住2晚 / 3间.
        infoTv.text = "住" + bean.service_order.days.toString() + "晚 / " + bean.service_order.room_nums + "间"
        val timeTv = holder.getView<TextView>(R.id.hotel_order_list_tv_duration)
        // Arrival and departure dates are joined as stored, with 至 between them.
        timeTv.text = bean.service_order.arrival_date + "至" + bean.service_order.departure_date
        val priceTv = holder.getView<TextView>(R.id.hotel_order_list_tv_amount)
        priceTv.text = "¥" + bean.total_amount.toString()
        // GONE rather than INVISIBLE, so the row reflows without reserving the icon's space.
        holder.setVisibility(R.id.order_iv_delete, if (bean.isCan_disable) View.VISIBLE else View.GONE)

    }

    /**
     * Both casts require the context to be a BaseOrderActivity of TuanFangBean.DataBean. Clicks
     * read lists[position] by the position given at bind.
     */
    override fun bindListeners(holder: ViewHolder, position: Int) {
        // The delete icon passes only the order's no to showOrder, whereas a tap on the row passes
        // the whole bean to onItemSelected.
        holder.getView<View>(R.id.order_iv_delete).setOnClickListener {
            (context as BaseOrderActivity<TuanFangBean.DataBean>).showOrder(lists[position].no)
        }
        holder.convertView.setOnClickListener {
            (context as BaseOrderActivity<TuanFangBean.DataBean>).onItemSelected(lists[position])
        }
    }
}
