/*
 * Binds one hotel room per row: a cover image with an image-count badge, the name, a price or
 * sold-out label, a summary, and a collapsible nested list of the room's products. The open or
 * closed state lives in the room bean's isShow flag, so it survives view recycling; tapping the
 * header flips the flag and rebinds the whole list. Each bind builds a fresh LinearLayoutManager
 * and HotelRoomTypeAdapter2 for the nested MyRecycleView, and every callback casts the context to
 * HotelDetailActivity.
 */
package com.elrevex.enterprisehouse100.hotel.adapter

import android.support.annotation.LayoutRes
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.hotel.activity.HotelDetailActivity
import com.elrevex.enterprisehouse100.hotel.bean.HotelDetailBean
import com.elrevex.enterprisehouse100.hotel.filter.HotelDisplayFormatter
import com.elrevex.enterprisehouse100.hotel.wight.MyRecycleView
import com.elrevex.enterprisehouse100.util.ImageLoader
import com.elrevex.enterprisehouse100.util.StringUtils

/**
 * Description : 酒店房间adater
 */
class HotelRoomAdapter(@LayoutRes layoutResId: Int, data: List<HotelDetailBean.DataBean.RoomsBean>?) : BaseQuickAdapter<HotelDetailBean.DataBean.RoomsBean, BaseViewHolder>(layoutResId, data) {

    override fun convert(holder: BaseViewHolder, data: HotelDetailBean.DataBean.RoomsBean) {
        // Blank URLs are dropped, so [a, "", b] becomes [a, b], giving a badge of 2 and a as the
        // cover; openRoomImages receives this same filtered list.
        val roomImages = ArrayList<String>()
        for (s in data.image_urls) {
            if (StringUtils.isNotEmpty(s)) roomImages.add(s)
        }
        holder.addOnClickListener(R.id.hotel_image_num)
        holder.setOnClickListener(R.id.hotel_image_num) { (mContext as HotelDetailActivity).openRoomImages(roomImages) }
        // With no usable images, the badge is hidden instead of showing 0.
        if (roomImages.size == 0) {
            holder.getView<View>(R.id.hotel_image_num).visibility = View.GONE
        } else {
            holder.getView<View>(R.id.hotel_image_num).visibility = View.VISIBLE
            holder.setText(R.id.hotel_image_num, "" + roomImages.size)
        }
        val imageView = holder.getView<ImageView>(R.id.iv_hotel_room_image)
        if (roomImages.size > 0) {
            ImageLoader.loadImage(imageView, roomImages[0], R.mipmap.bed)
        } else {
            ImageLoader.loadImage(imageView, null, R.mipmap.bed)
        }

        holder.setText(R.id.tv_hotel_room_name, data.room_type_name)//房间名称
        // Sold-out rooms hide the price and its currency sign and show 已售完; available rooms show
        // min_price followed by 起.
        if (data.isSale_out) {//不可售
            holder.setVisible(R.id.hotel_room_tv_amount,false)
            holder.setVisible(R.id.rmb,false)
            holder.setText(R.id.tv_start_or_sailout,"已售完") //已售完
        } else { //可售
            holder.setVisible(R.id.hotel_room_tv_amount,true)
            holder.setVisible(R.id.rmb,true)
            holder.setText(R.id.tv_start_or_sailout,"起")
            holder.setText(R.id.hotel_room_tv_amount,data.min_price)
        }
        val describeRoomSummary = HotelDisplayFormatter.describeRoomSummary(data)
        holder.setText(R.id.tv_hotel_room_data, describeRoomSummary)//房间描述信息

        val hotel_room_type_ll = holder.getView<LinearLayout>(R.id.hotel_room_type_ll)//不同类型的房间
        val hotel_room_type_lv = holder.getView<MyRecycleView>(R.id.hotel_room_type_lv)

        if (data.isShow) {
            holder.setImageResource(R.id.hotel_room_iv_arrow, R.mipmap.shang)
            hotel_room_type_ll.visibility = View.VISIBLE
        } else {
            holder.setImageResource(R.id.hotel_room_iv_arrow, R.mipmap.xia)
            hotel_room_type_ll.visibility = View.GONE
        }
        // notifyDataSetChanged rebinds every row, which re-reads isShow and redraws both the arrow
        // and the panel.
        holder.setOnClickListener(R.id.hotel_room_rl_item) {
            // 展开收起房间
            data.isShow = !data.isShow
            this@HotelRoomAdapter.notifyDataSetChanged()
        }

        hotel_room_type_lv.layoutManager = LinearLayoutManager(mContext)
        hotel_room_type_lv.isFocusable = false
        // Stops the outer scrollView from intercepting touches so the nested list can scroll;
        // returning false leaves the event for the list itself to handle.
        hotel_room_type_lv.setOnTouchListener { v, event ->
            (mContext as HotelDetailActivity).scrollView.requestDisallowInterceptTouchEvent(true)
            false
        }
        hotel_room_type_lv.adapter = HotelRoomTypeAdapter2(R.layout.item_lv_hotel_room_type, data.products, data)
    }
}
