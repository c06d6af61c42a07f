/*
 * Binds each hotel in the detail page's more-hotels list to a row with picture, name, a location
 * line and a score-and-star line. It then attaches a click listener built from the host
 * HotelDetailActivity and the row's item. BaseQuickAdapter calls convert for every bound row, so
 * each view is rewritten on each bind.
 */
package com.elrevex.enterprisehouse100.hotel.adapter

import android.support.annotation.LayoutRes
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.hotel.activity.HotelDetailActivity
import com.elrevex.enterprisehouse100.hotel.bean.HotelItemBean
import com.elrevex.enterprisehouse100.hotel.filter.HotelDisplayFormatter
import com.elrevex.enterprisehouse100.util.ImageLoader
import com.elrevex.enterprisehouse100.util.StringUtils

/**
 * 详情页更多酒店
 */
class HotelMoreHotelAdapter(@LayoutRes layoutResId: Int, data: List<HotelItemBean.DataBean>?)
    : BaseQuickAdapter<HotelItemBean.DataBean, BaseViewHolder>(layoutResId, data) {

    override fun convert(helper: BaseViewHolder, data: HotelItemBean.DataBean) {
        val mIv = helper.getView<ImageView>(R.id.hotel_service_iv_pic)
        ImageLoader.loadImage(mIv, data.image_url, R.mipmap.bed)
        helper.setText(R.id.hotel_service_tv_name, data.name) // name 名字
        // A non-empty distance takes priority over the address; when the distance is empty, the
        // row falls back to data.address in the same TextView.
        if (StringUtils.isNotEmpty(data.distance)) {  // 距离
            helper.setText(R.id.hotel_service_tv_local, "直线距离" + HotelDisplayFormatter.formatDistance(data.distance))
        } else {
            helper.setText(R.id.hotel_service_tv_local, data.address)
        }
        helper.setText(R.id.hotel_service_tv_star, data.score.toString() + "分" + " | " + HotelDisplayFormatter.getStarLevelName(data))

        // The cast requires the adapter's context to be a HotelDetailActivity; any other context
        // throws ClassCastException when the row is bound.
        helper.itemView.setOnClickListener(HotelMoreHotelClickListener(mContext as HotelDetailActivity, data))
    }
}
