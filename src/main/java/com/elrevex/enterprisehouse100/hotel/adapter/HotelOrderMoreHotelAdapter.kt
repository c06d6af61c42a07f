/*
 * Binds the order info screen's more-hotels rows the same way as the detail page's list: picture,
 * name, location, score with star name, and a click listener tied to HotelOrderInfoActivity. Here
 * the distance text gets a trailing 米 after the formatted value, and the image load passes
 * R.mipmap.bed twice.
 */
package com.elrevex.enterprisehouse100.hotel.adapter

import android.support.annotation.LayoutRes
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.hotel.activity.HotelOrderInfoActivity
import com.elrevex.enterprisehouse100.hotel.bean.HotelItemBean
import com.elrevex.enterprisehouse100.hotel.filter.HotelDisplayFormatter
import com.elrevex.enterprisehouse100.util.ImageLoader
import com.elrevex.enterprisehouse100.util.StringUtils

/**
 * 订单详情页更多酒店
 */
class HotelOrderMoreHotelAdapter(@LayoutRes layoutResId: Int, data: List<HotelItemBean.DataBean>?)
    : BaseQuickAdapter<HotelItemBean.DataBean, BaseViewHolder>(layoutResId, data) {

    override fun convert(helper: BaseViewHolder, data: HotelItemBean.DataBean) {
        val mIv = helper.getView<ImageView>(R.id.hotel_service_iv_pic)
        ImageLoader.loadImage(mIv, data.image_url, R.mipmap.bed, R.mipmap.bed)
        helper.setText(R.id.hotel_service_tv_name, data.name) // name 名字
        // The formatted distance is shown only when the raw distance is non-empty; otherwise the
        // address fills the same TextView.
        if (StringUtils.isNotEmpty(data.distance)) {  // 距离
            helper.setText(R.id.hotel_service_tv_local, "直线距离" + HotelDisplayFormatter.formatDistance(data.distance) + "米")
        } else {
            helper.setText(R.id.hotel_service_tv_local, data.address)
        }
        helper.setText(R.id.hotel_service_tv_star, data.score.toString() + "分" + " | " + HotelDisplayFormatter.getStarLevelName(data))

        // Requires the context to be a HotelOrderInfoActivity, or the cast throws when the row is
        // bound.
        helper.itemView.setOnClickListener(HotelOrderMoreHotelClickListener(mContext as HotelOrderInfoActivity, data))
    }
}
