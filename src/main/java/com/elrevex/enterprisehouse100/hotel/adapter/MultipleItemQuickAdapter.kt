/*
 * Binds hotel search results for HotelServiceActivity, with view type 1 using the from-search
 * layout and type 2 the regular one; both types run the same binding code. The location line
 * depends on two pieces of state, keyword and useNearbyFormat, which updateKeyword replaces before
 * redrawing every row. Tapping a row hands its hotel to openHotelDetail on the host activity.
 */
package com.elrevex.enterprisehouse100.hotel.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.hotel.activity.HotelServiceActivity
import com.elrevex.enterprisehouse100.hotel.bean.HotelItemBean
import com.elrevex.enterprisehouse100.hotel.filter.HotelDisplayFormatter
import com.elrevex.enterprisehouse100.util.ImageLoader
import com.elrevex.enterprisehouse100.util.StringUtils

/**
 * Description : 多种类型的item
 */

class MultipleItemQuickAdapter(data: List<HotelServiceItem>, private var keyword: String?,
                               private var useNearbyFormat: Boolean
) : BaseMultiItemQuickAdapter<HotelServiceItem, BaseViewHolder>(data) {

    /**
     * Only types 1 and 2 get layouts here, and convert binds nothing for any other type.
     */
    init {
        addItemType(1, R.layout.item_lv_hotel_service_from_search)
        addItemType(2, R.layout.item_lv_hotel_service)
    }

    /**
     * 更新关键字与距离格式化标记
     */
    fun updateKeyword(keyword: String, useNearbyFormat: Boolean) {
        // Both fields are read by convert on each bind, so the refresh makes rows already on
        // screen pick up the new location text.
        this.keyword = keyword
        this.useNearbyFormat = useNearbyFormat
        notifyDataSetChanged()
    }

    override fun convert(helper: BaseViewHolder, item: HotelServiceItem) {
        when (helper.itemViewType) {
            1, 2 -> {
                val hotelService: HotelItemBean.DataBean = item.hotelService
                val mIv = helper.getView<ImageView>(R.id.hotel_service_iv_pic)
                ImageLoader.loadImage(mIv, hotelService.image_url,R.mipmap.bed,R.mipmap.bed)

                // A score of 0.0 counts as no rating: the number and its label are hidden and the
                // no-comment text is shown instead.
                if (StringUtils.isNotEmpty(hotelService.score.toString()) && 0.0 != hotelService.score) {
                    helper.setVisible(R.id.hotel_service_tv_count, true)
                    helper.setVisible(R.id.tv_count, true)
                    helper.setVisible(R.id.tv_no_comment, false)
                    helper.setText(R.id.hotel_service_tv_count, "" + hotelService.score.toString())
                } else { //没评分
                    helper.setVisible(R.id.hotel_service_tv_count, false)
                    helper.setVisible(R.id.tv_count, false)
                    helper.setVisible(R.id.tv_no_comment, true)
                }

                helper.setText(R.id.hotel_service_tv_name, hotelService.name) // name 名字
                // An empty star name clears the TextView, so a recycled row does not keep the
                // previous hotel's text.
                if (StringUtils.isNotEmpty(HotelDisplayFormatter.getStarLevelName(hotelService))) {
                    helper.setText(R.id.hotel_service_tv_star, HotelDisplayFormatter.getStarLevelName(hotelService))
                } else {
                    helper.setText(R.id.hotel_service_tv_star, "")
                }


                helper.setText(R.id.hotel_service_tv_amount, StringUtils.formatPrice(hotelService.price, 0))
                if (hotelService.isCollected) {
                    helper.setVisible(R.id.hotel_service_img_fav, true)
                } else {
                    helper.setVisible(R.id.hotel_service_img_fav, false)
                }

                when {
                    // 距离
                    HotelDisplayFormatter.formatDistance(hotelService.distance) != null -> if (StringUtils.isNotEmpty(keyword)) {
                        // Reached when formatDistance gives a non-null value and keyword is
                        // non-empty; a null distance shows the address alone. useNearbyFormat
                        // picks the distance-from-you wording over naming the keyword.
                        if (useNearbyFormat) {
                            helper.setText(R.id.hotel_service_tv_local, "距您直线距离" + HotelDisplayFormatter.formatDistance(hotelService.distance) + " | " + hotelService.address)
                        } else if (keyword!!.length > 5) {
                            helper.setText(R.id.hotel_service_tv_local, "距离" + keyword!!.substring(0, 5) + "..." + "直线" + HotelDisplayFormatter.formatDistance(hotelService.distance) + " | " + hotelService.address)
                        } else {
                            helper.setText(R.id.hotel_service_tv_local, "距离" + keyword + "直线" + HotelDisplayFormatter.formatDistance(hotelService.distance) + " | " + hotelService.address)
                        }
                    } else {
                        // With no keyword, the distance is phrased as measured from the user.
                        helper.setText(R.id.hotel_service_tv_local, "距您直线距离" + HotelDisplayFormatter.formatDistance(hotelService.distance) + " | " + hotelService.address)
                    }
                    else -> helper.setText(R.id.hotel_service_tv_local, hotelService.address)
                }

                // Needs the context to be a HotelServiceActivity, or the cast throws on click.
                helper.itemView.setOnClickListener {
                    (mContext as HotelServiceActivity).openHotelDetail(hotelService)
                }
            }
            else ->
            {

            }

        }


    }




}
