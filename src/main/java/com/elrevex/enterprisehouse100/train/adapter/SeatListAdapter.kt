/*
 * Binds each Seat in a train's seat list to a row that shows its name, price, remaining count and
 * one action button. convert fills the row. The button's label, colours and enabled state come
 * from mode, endorseMode and TrainBase.checkNightTime(). bindListeners attaches click handlers
 * that cast context to TrainDetailActivityKT, so the adapter must be built with that activity as
 * its context. The button click sends its current label text to handleBook, so the label written
 * in convert decides what the activity does. mode can change later through setMode, while
 * endorseMode is fixed at construction.
 */
package com.elrevex.enterprisehouse100.train.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.train.activity.TrainDetailActivityKT
import com.elrevex.enterprisehouse100.train.bean.TrainBase
import com.elrevex.enterprisehouse100.train.bean.trainlist.Seat
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.TextBorderView

class SeatListAdapter(context: Context, lists: List<Seat>, private var mode: Int, private val endorseMode: Boolean) : BaseListAdapter<Seat>(context, lists) {

    /**
     * Only stores the value. convert reads mode on every bind, so a row reflects the new mode only
     * once it is bound again.
     */
    fun setMode(mode: Int) {
        this.mode = mode
    }

    override fun getLayoutId(position: Int): Int = R.layout.item_lv_train_detail

    override fun convert(holder: ViewHolder, position: Int) {
        val seat = lists[position]
        holder.getView<TextView>(R.id.train_detail_tv_seat).text = seat.seatName

        holder.getView<TextView>(R.id.train_detail_tv_price).text = "¥" + StringUtils.formatPrice(seat.price)

        // The tip shows only for the five sleeper seat names, and only when at least one of
        // upPrice, midPrice or downPrice is above zero; for example, "硬卧" with all three prices at
        // 0 keeps the tip hidden.
        if (("硬卧" == seat.seatName || "软卧" == seat.seatName || "高级软卧" == seat.seatName ||
                        "动卧" == seat.seatName || "高级动卧" == seat.seatName) && (seat.upPrice > 0 || seat.midPrice > 0 || seat.downPrice > 0)) {
            holder.getView<TextView>(R.id.train_detail_tv_price_tip).visibility = View.VISIBLE
        } else {
            holder.getView<TextView>(R.id.train_detail_tv_price_tip).visibility = View.GONE
        }

        //座位数显示
        if (mode == 0) {
            // Count text: in mode 0, zero seats shows "无票" and 12 seats shows "12张". Every other
            // mode shows "未开售" whatever the seat count is.
            if (seat.seats == 0) {
                holder.getView<TextView>(R.id.train_detail_tv_count).text = "无票"
            } else {
                holder.getView<TextView>(R.id.train_detail_tv_count).text = seat.seats.toString() + "张"
            }
        } else {
            holder.getView<TextView>(R.id.train_detail_tv_count).text = "未开售"
        }

        //夜间时段或 mode 为 1、4 时停售，按钮不可用
        if (TrainBase.checkNightTime() || mode == 1 || mode == 4) {
            // The night-time check is tested before mode, so even mode 0 with seats left gets the
            // disabled grey "停售" button. Each branch sets all five button properties, so the
            // branch that runs fully defines the button.
            holder.getView<TextBorderView>(R.id.train_detail_tbv_option).isEnabled = false
            holder.getView<TextBorderView>(R.id.train_detail_tbv_option).text = "停售"
            holder.getView<TextBorderView>(R.id.train_detail_tbv_option).setTextColor(ContextCompat.getColor(context, R.color.white))
            holder.getView<TextBorderView>(R.id.train_detail_tbv_option).setBackgroundColor(ContextCompat.getColor(context, R.color.button_gray))
            holder.getView<TextBorderView>(R.id.train_detail_tbv_option).setBorderColor(ContextCompat.getColor(context, R.color.button_gray))
        } else if (mode == 0) {
            // With no seats in mode 0 the button stays enabled, with a white background and a blue
            // border and text, and offers "去抢票".
            if (seat.seats == 0) {//座位数为0，说明无票
                holder.getView<TextBorderView>(R.id.train_detail_tbv_option).isEnabled = true
                holder.getView<TextBorderView>(R.id.train_detail_tbv_option).text = "去抢票"
                holder.getView<TextBorderView>(R.id.train_detail_tbv_option).setTextColor(ContextCompat.getColor(context, R.color.text_blue))
                holder.getView<TextBorderView>(R.id.train_detail_tbv_option).setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                holder.getView<TextBorderView>(R.id.train_detail_tbv_option).setBorderColor(ContextCompat.getColor(context, R.color.text_blue))
            } else {
                holder.getView<TextBorderView>(R.id.train_detail_tbv_option).isEnabled = true
                holder.getView<TextBorderView>(R.id.train_detail_tbv_option).setTextColor(ContextCompat.getColor(context, R.color.white))
                // endorseMode picks the red "改签" label over the blue "预订" label. The label matters
                // because bindListeners passes it to handleBook.
                if (endorseMode) {
                    holder.getView<TextBorderView>(R.id.train_detail_tbv_option).text = "改签"
                    holder.getView<TextBorderView>(R.id.train_detail_tbv_option).setBackgroundColor(ContextCompat.getColor(context, R.color.text_red))
                    holder.getView<TextBorderView>(R.id.train_detail_tbv_option).setBorderColor(ContextCompat.getColor(context, R.color.text_red))
                } else {
                    holder.getView<TextBorderView>(R.id.train_detail_tbv_option).text = "预订"
                    holder.getView<TextBorderView>(R.id.train_detail_tbv_option).setBackgroundColor(ContextCompat.getColor(context, R.color.text_blue))
                    holder.getView<TextBorderView>(R.id.train_detail_tbv_option).setBorderColor(ContextCompat.getColor(context, R.color.text_blue))
                }
            }
        } else {
            // Reached for any mode other than 0, 1 and 4 (for example 2 or 3) when it is not night
            // time, and enables an orange "预约抢票" button.
            holder.getView<TextBorderView>(R.id.train_detail_tbv_option).isEnabled = true
            holder.getView<TextBorderView>(R.id.train_detail_tbv_option).text = "预约抢票"
            holder.getView<TextBorderView>(R.id.train_detail_tbv_option).setTextColor(ContextCompat.getColor(context, R.color.white))
            holder.getView<TextBorderView>(R.id.train_detail_tbv_option).setBackgroundColor(ContextCompat.getColor(context, R.color.text_orange))
            holder.getView<TextBorderView>(R.id.train_detail_tbv_option).setBorderColor(ContextCompat.getColor(context, R.color.text_orange))
        }
    }

    override fun bindListeners(holder: ViewHolder, position: Int) {
        val seat = lists[position]

        // Passes the seat and a flag that is true only for "硬卧", so the other sleeper names get
        // false.
        holder.getView<TextView>(R.id.train_detail_tv_price_tip).setOnClickListener {
            (context as TrainDetailActivityKT).showSeatPriceTip(seat, "硬卧" == seat.seatName)
        }

        holder.getView<TextBorderView>(R.id.train_detail_tbv_option).setOnClickListener {
            // Reads the label when the click happens, not the seat state, so the action follows
            // whatever convert last wrote into the button.
            val option = holder.getView<TextBorderView>(R.id.train_detail_tbv_option).text.toString()
            (context as TrainDetailActivityKT).handleBook(option, seat)
        }
    }
}
