/*
 * Binds the hotels of one history group to the rows of the nested list created by
 * HotelHistoryAdapter. Each row shows the picture, name, address, star label, score and price,
 * plus either a selection icon or a swipe delete area, depending on selectable. position is the
 * group's index in the outer list and index is the row inside it. A click on the row's content
 * hands both to the fragment's onChildItemClick, and delete hands the row's hotel_id to
 * deleteHotels. The row layout uses the same hotel_collect view ids as the favourites row.
 */
package com.elrevex.enterprisehouse100.hotel.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.nostra13.universalimageloader.core.ImageLoader
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.hotel.bean.HotelHistoryInfo
import com.elrevex.enterprisehouse100.hotel.fragment.HotelHistoryFragment
import com.elrevex.enterprisehouse100.util.ImageOptions
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout

/**
 * 酒店历史记录 子 listview 适配器
 */

class HotelHistoryItemAdapter(context: Context, lists: List<HotelHistoryInfo>, private var selectable: Boolean, val fragment: HotelHistoryFragment, val position: Int) : BaseListAdapter<HotelHistoryInfo>(context, lists) {

    /**
     * The position parameter here shadows the group-index field; in bindListeners, the name
     * position refers to that field.
     */
    override fun getLayoutId(position: Int): Int = R.layout.item_lv_hotel_history_item

    override fun convert(holder: ViewHolder, index: Int) {
        val item = lists[index]
        bindItem(holder, item)
        // In select mode the delete area is hidden and the icon reflects isSelect; otherwise the
        // delete area shows and the icon is hidden, so each row offers only one of the two
        // actions.
        if (selectable){
            holder.setVisibility(R.id.hotel_history_item_ll_delete, View.GONE)
            holder.setVisibility(R.id.hotel_history_item_iv_select, View.VISIBLE)
            if (lists[index].isSelect) {
                holder.getView<ImageView>(R.id.hotel_history_item_iv_select).setImageResource(R.mipmap.icon_select_select)
            } else {
                holder.getView<ImageView>(R.id.hotel_history_item_iv_select).setImageResource(R.mipmap.icon_select_normal)
            }
        }else {
            holder.setVisibility(R.id.hotel_history_item_ll_delete, View.VISIBLE)
            holder.setVisibility(R.id.hotel_history_item_iv_select, View.GONE)
        }
    }
    private fun bindItem(holder: ViewHolder, item: HotelHistoryInfo) {
        val pic = holder.getView<ImageView>(R.id.hotel_collect_iv_pic)
        // An empty URL sets the bed drawable directly, with no loader request. A non-empty URL is
        // requested only when the view's tag is null or differs from it, so a view already tagged
        // with that URL is not reloaded.
        if (StringUtils.isNotEmpty(item.image_url)) {
            if (pic.tag == null || pic.tag != item.image_url) {
                ImageLoader.getInstance().displayImage(item.image_url, pic, ImageOptions
                        .create(R.mipmap.bed, R.mipmap.bed), HistoryItemPicLoadListener(pic, item))
            }
        } else {
            pic.setImageResource(R.mipmap.bed)
        }
        holder.getView<TextView>(R.id.hotel_collect_tv_name).text = item.name
        // Unlike the favourites row, no distance is shown here, only the address.
        holder.getView<TextView>(R.id.hotel_collect_tv_local).text = "位于" + item.address
        bindType(holder,item)
        // A score of 0.0 counts as unrated and hides the number; any other score, such as 4.8,
        // shows as 4.8 next to the unit in blue. Each branch sets visibility, text and colour, so
        // no state from an earlier binding remains.
        if (item.score == 0.0) {
            holder.setVisibility(R.id.hotel_collect_tv_count, View.GONE)
            holder.getView<TextView>(R.id.hotel_collect_tv_count_tip).text = "暂无评分"
            holder.getView<TextView>(R.id.hotel_collect_tv_count_tip).setTextColor(ContextCompat.getColor(context, R.color.text_minor_dark_gray))
        } else {
            holder.setVisibility(R.id.hotel_collect_tv_count, View.VISIBLE)
            holder.getView<TextView>(R.id.hotel_collect_tv_count).text = item.score.toString() + ""
            holder.getView<TextView>(R.id.hotel_collect_tv_count_tip).text = "分"
            holder.getView<TextView>(R.id.hotel_collect_tv_count_tip).setTextColor(ContextCompat.getColor(context, R.color.text_blue))
        }
        holder.getView<TextView>(R.id.hotel_collect_tv_amount).text = StringUtils.formatPrice(item.price, 0)
    }
    private fun bindType(holder: ViewHolder, item: HotelHistoryInfo) {
        // Stars 3, 4 and 5 get their own labels; 1, 2 and every other value fall to the economy
        // label.
        if (item.star == 1) {
            holder.getView<TextView>(R.id.hotel_collect_tv_type).text = "经济型"
        } else if (item.star == 2) {
            holder.getView<TextView>(R.id.hotel_collect_tv_type).text = "经济型"
        } else if (item.star == 3) {
            holder.getView<TextView>(R.id.hotel_collect_tv_type).text = "舒适型"
        } else if (item.star == 4) {
            holder.getView<TextView>(R.id.hotel_collect_tv_type).text = "高档型"
        } else if (item.star == 5) {
            holder.getView<TextView>(R.id.hotel_collect_tv_type).text = "豪华型"
        } else {
            holder.getView<TextView>(R.id.hotel_collect_tv_type).text = "经济型"
        }
    }

    override fun bindListeners(holder: ViewHolder, index: Int) {
        holder.getView<View>(R.id.hotel_history_item_ll_content).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(view: View) {
                VdsAgent.onClick(this, view)
                fragment.onChildItemClick(position,index)
            }
        })
        holder.getView<TextView>(R.id.hotel_history_item_tv_delete).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(view: View) {
                VdsAgent.onClick(this, view)
                // The swipe menu is closed before the fragment is asked to delete, and the hotel
                // is identified by hotel_id rather than by row index.
                holder.getView<SwipeMenuLayout>(R.id.hotel_history_item_item).closeMenu()
                fragment.deleteHotels(lists[index].hotel_id)
            }
        })
    }
}
