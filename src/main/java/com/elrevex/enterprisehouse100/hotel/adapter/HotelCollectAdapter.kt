/*
 * Fills one row of the hotel favourites list for each HotelCollect. convert reads the item at the
 * given position and writes its picture, name, location, star label, score and price into the
 * row's views through the holder, reading only the item's nested hotel. bindType is a helper for
 * convert, and the rows get no click handlers.
 */
package com.elrevex.enterprisehouse100.hotel.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.nostra13.universalimageloader.core.ImageLoader
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.hotel.bean.HotelCollect
import com.elrevex.enterprisehouse100.util.ImageOptions
import com.elrevex.enterprisehouse100.util.StringUtils

/**
 * 酒店收藏 listview 适配器
 */

class HotelCollectAdapter(context: Context, lists: List<HotelCollect>) : BaseListAdapter<HotelCollect>(context, lists) {

    override fun getLayoutId(position: Int): Int = R.layout.item_lv_hotel_collect

    override fun convert(holder: ViewHolder, position: Int) {
        val item = lists[position]
        val pic = holder.getView<ImageView>(R.id.hotel_collect_iv_pic)
        // The image request is made only when the view's tag is null or differs from this hotel's
        // URL, so a view already tagged with that URL is not loaded again.
        if (pic.tag == null || pic.tag != item.hotel.image_url) {
            ImageLoader.getInstance().displayImage(item.hotel.image_url, pic, ImageOptions
                    .create(R.mipmap.bed, R.mipmap.bed), CollectPicLoadListener(pic, item))
        }
        holder.getView<TextView>(R.id.hotel_collect_tv_name).text = item.hotel.name
        // With a distance, the text is the distance, a bar and then the address; with an empty
        // distance, only the address part is shown.
        if (StringUtils.isNotEmpty(item.hotel.distance)) {
            holder.getView<TextView>(R.id.hotel_collect_tv_local).text = "距您" + item.hotel.distance + " | " + "位于" + item.hotel.address
        } else {
            holder.getView<TextView>(R.id.hotel_collect_tv_local).text = "位于" + item.hotel.address
        }
        bindType(holder,item)
        // A score of exactly 0.0 counts as unrated: the number is hidden and the tip shows the
        // no-rating text in grey. A score such as 4.5 shows as 4.5 beside the unit in blue. Each
        // branch sets visibility, text and colour, so nothing remains from an earlier binding.
        if (item.hotel.score == 0.0) {
            holder.setVisibility(R.id.hotel_collect_tv_count, View.GONE)
            holder.getView<TextView>(R.id.hotel_collect_tv_count_tip).text = "暂无评分"
            holder.getView<TextView>(R.id.hotel_collect_tv_count_tip).setTextColor(ContextCompat.getColor(context, R.color.text_minor_dark_gray))
        } else {
            holder.setVisibility(R.id.hotel_collect_tv_count, View.VISIBLE)
            holder.getView<TextView>(R.id.hotel_collect_tv_count).text = item.hotel.score.toString() + ""
            holder.getView<TextView>(R.id.hotel_collect_tv_count_tip).text = "分"
            holder.getView<TextView>(R.id.hotel_collect_tv_count_tip).setTextColor(ContextCompat.getColor(context, R.color.text_blue))
        }
        holder.getView<TextView>(R.id.hotel_collect_tv_amount).text = StringUtils.formatPrice(item.hotel.price, 0)
    }

    private fun bindType(holder: ViewHolder, item: HotelCollect) {
        // Stars 3, 4 and 5 get their own labels; 1, 2 and any other value, such as 0, fall to the
        // economy label.
        if (item.hotel.star == 1) {
            holder.getView<TextView>(R.id.hotel_collect_tv_type).text = "经济型"
        } else if (item.hotel.star == 2) {
            holder.getView<TextView>(R.id.hotel_collect_tv_type).text = "经济型"
        } else if (item.hotel.star == 3) {
            holder.getView<TextView>(R.id.hotel_collect_tv_type).text = "舒适型"
        } else if (item.hotel.star == 4) {
            holder.getView<TextView>(R.id.hotel_collect_tv_type).text = "高档型"
        } else if (item.hotel.star == 5) {
            holder.getView<TextView>(R.id.hotel_collect_tv_type).text = "豪华型"
        } else {
            holder.getView<TextView>(R.id.hotel_collect_tv_type).text = "经济型"
        }
    }

    override fun bindListeners(holder: ViewHolder, index: Int) {
    }
}
