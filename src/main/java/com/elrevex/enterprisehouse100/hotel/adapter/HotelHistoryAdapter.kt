/*
 * Shows the browsing history as city groups. Each row is a header with a count and, when expanded,
 * a nested list of that city's hotels bound by HotelHistoryItemAdapter. Expansion state lives in
 * each item's isShow and selection state in isSelect. A header click flips isShow here, while a
 * click on the choice icon hands the row index to the fragment's toggleSelect.
 */
package com.elrevex.enterprisehouse100.hotel.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.hotel.bean.HotelHistory
import com.elrevex.enterprisehouse100.hotel.fragment.HotelHistoryFragment
import com.elrevex.enterprisehouse100.util.StringUtils

/**
 * 酒店历史记录 listview 适配器
 */

class HotelHistoryAdapter(context: Context, lists: List<HotelHistory>, var selectable: Boolean, val fragment: HotelHistoryFragment) : BaseListAdapter<HotelHistory>(context, lists) {

    override fun getLayoutId(position: Int): Int = R.layout.item_lv_hotel_history

    override fun convert(holder: ViewHolder, position: Int) {
        val item = lists[position]
        // selectable is read again on every bind, so changing it and refreshing the list shows or
        // hides the choice icons.
        if (selectable) {
            holder.setVisibility(R.id.hotel_history_iv_choice, View.VISIBLE)
            if (item.isSelect) {
                holder.getView<ImageView>(R.id.hotel_history_iv_choice).setImageResource(R.mipmap.icon_select_select)
            } else {
                holder.getView<ImageView>(R.id.hotel_history_iv_choice).setImageResource(R.mipmap.icon_select_normal)
            }
        } else {
            holder.setVisibility(R.id.hotel_history_iv_choice, View.GONE)
        }
        // The header is the city name, or the other-label when the city is empty, followed by the
        // hotel count; for example, three entries give （3）.
        if (StringUtils.isEmpty(item.city)) {
            holder.getView<TextView>(R.id.hotel_history_tv_city).text = "其他（" + item.view_histories.size + "）"
        } else {
            holder.getView<TextView>(R.id.hotel_history_tv_city).text = item.city + "（" + item.view_histories.size + "）"
        }
        if (item.isShow) {
            holder.getView<ImageView>(R.id.hotel_history_iv_arrow).setImageResource(R.mipmap.icon_arrow_up_gray)
            holder.setVisibility(R.id.hotel_history_lv_item, View.VISIBLE)
            // A new child adapter is built on each bind of an expanded group, so it always gets
            // the current selectable flag and this group's position for its callbacks.
            val adapter = HotelHistoryItemAdapter(context, item.view_histories, selectable, fragment, position)
            holder.getView<ListView>(R.id.hotel_history_lv_item).adapter = adapter
        } else {
            holder.getView<ImageView>(R.id.hotel_history_iv_arrow).setImageResource(R.mipmap.icon_arrow_down_gray)
            holder.setVisibility(R.id.hotel_history_lv_item, View.GONE)
        }
    }

    override fun bindListeners(holder: ViewHolder, index: Int) {
        holder.getView<ImageView>(R.id.hotel_history_iv_choice).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(view: View) {
                VdsAgent.onClick(this, view)
                fragment.toggleSelect(index)
            }
        })
        holder.getView<View>(R.id.hotel_history_rl_top).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(view: View) {
                VdsAgent.onClick(this, view)
                // Flipping isShow and then calling notifyDataSetChanged makes convert run again,
                // which expands or collapses the group.
                lists[index].isShow = !lists[index].isShow
                notifyDataSetChanged()
            }
        })
    }
}
