/*
 * Turns a list of Trains into rows showing departure and arrival times and stations, the train
 * number, an optional category icon and the run time. It also fills a price, seat and action area.
 * convert chooses one of three layouts for that area from note, bookState and saleFlag: not
 * bookable, bookable now, or a sale that has not opened. bindListeners attaches handlers that cast
 * context to TrainServiceActivityKT and call openRobBook, openInterval or openTrainDetail. The row
 * click makes its own bookability test, which uses bookState <= 0 and ignores note, so it differs
 * from convert's first branch.
 */
package com.elrevex.enterprisehouse100.train.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.train.activity.TrainServiceActivityKT
import com.elrevex.enterprisehouse100.train.bean.trainlist.Trains
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils

class TrainListAdapter(context: Context, lists: List<Trains>) : BaseListAdapter<Trains>(context, lists) {

    override fun getLayoutId(position: Int): Int = R.layout.item_lv_train_service

    override fun convert(holder: ViewHolder, position: Int) {
        val trains = lists[position]

        holder.getView<TextView>(R.id.train_service_tv_from_time).text = trains.fromTime
        holder.getView<TextView>(R.id.train_service_tv_from_station).text = trains.fromStation
        holder.getView<TextView>(R.id.train_service_tv_no).text = trains.trainNo

        // The icon shows only when trainCategory is 1. Every other value hides it with GONE, so no
        // space is left for it.
        if (trains.trainCategory == 1) {
            holder.getView<ImageView>(R.id.train_service_icon_fuxing).visibility = View.VISIBLE
            holder.getView<ImageView>(R.id.train_service_icon_fuxing).setImageResource(R.mipmap.train_service_icon_fuxing)
        } else {
            holder.getView<ImageView>(R.id.train_service_icon_fuxing).visibility = View.GONE
        }
        holder.getView<TextView>(R.id.train_service_tv_togo_time).text = trains.toTime
        holder.getView<TextView>(R.id.train_service_tv_togo_station).text = trains.toStation
        holder.getView<TextView>(R.id.train_service_tv_cost_time).text = DateUtils.formatMinuteString(trains.runTimeSpan)

        // Tested first, so a non-blank note overrides every other state. The price becomes "--",
        // the seat text is cleared, the note appears in the count view, and the rob button, fill
        // button and tip are all hidden.
        if (StringUtils.isNotBlank(trains.note) || trains.bookState == 0 || trains.saleFlag == 1 || trains.saleFlag == 4) {
            holder.getView<TextView>(R.id.train_service_tv_price).text = "--"
            holder.getView<TextView>(R.id.train_service_tv_seat).text = ""
            holder.getView<TextView>(R.id.train_service_tv_count).text = trains.note
            holder.setVisibility(R.id.train_service_tv_count, View.VISIBLE)
            holder.setVisibility(R.id.train_service_tbv_rob, View.GONE)
            holder.setVisibility(R.id.train_service_tbv_fill, View.GONE)
            holder.setVisibility(R.id.train_service_tv_book_tip, View.GONE)
        } else if (trains.bookState == 1 && trains.saleFlag == 0) {
            // Reached only when bookState is 1 and saleFlag is 0, and only when the first branch
            // did not match, so note is blank here.
            holder.setVisibility(R.id.train_service_tv_book_tip, View.GONE)

            // 显示第一个有余票的座位；全部无票时显示售完
            for (i in trains.tickets.seats.indices) {
                // Skips zero-seat entries until the last one, and the first entry with seats left
                // is shown. For example, seats [0,0,5] shows the third entry with "5张" and hides
                // both buttons. Seats [0,0,0] falls through to the sold-out case. An empty seat
                // list runs no iteration, so the price, seat and count views are not written here.
                if (trains.tickets.seats[i].seats == 0 && i < trains.tickets.seats.size - 1) {
                    continue
                }
                if (trains.tickets.seats[i].seats == 0 && i == trains.tickets.seats.size - 1) {
                    // The sold-out row shows the price of the first seat entry, not the last. Both
                    // the rob button and the fill button are shown.
                    holder.getView<TextView>(R.id.train_service_tv_price).text = "¥" + StringUtils.formatPrice(trains.tickets.seats[0].price)
                    holder.getView<TextView>(R.id.train_service_tv_seat).text = "售完"
                    holder.setVisibility(R.id.train_service_tv_count, View.GONE)
                    holder.getView<TextView>(R.id.train_service_tbv_rob).text = "抢票"
                    holder.setVisibility(R.id.train_service_tbv_rob, View.VISIBLE)
                    holder.setVisibility(R.id.train_service_tbv_fill, View.VISIBLE)
                    break
                } else {
                    holder.getView<TextView>(R.id.train_service_tv_price).text = "¥" + StringUtils.formatPrice(trains.tickets.seats[i].price)
                    holder.getView<TextView>(R.id.train_service_tv_seat).text = trains.tickets.seats[i].seatName
                    holder.getView<TextView>(R.id.train_service_tv_count).text = trains.tickets.seats[i].seats.toString() + "张"
                    holder.setVisibility(R.id.train_service_tv_count, View.VISIBLE)
                    holder.setVisibility(R.id.train_service_tbv_rob, View.GONE)
                    holder.setVisibility(R.id.train_service_tbv_fill, View.GONE)
                    break
                }
            }
        } else {
            // Covers every remaining combination, such as bookState 1 with saleFlag 2 or 3. It
            // reads seats[0] directly, so it needs tickets.seats to be non-empty.
            holder.getView<TextView>(R.id.train_service_tv_price).text = "¥" + StringUtils.formatPrice(trains.tickets.seats[0].price)
            if (StringUtils.isNotBlank(trains.note)) {
                holder.getView<TextView>(R.id.train_service_tv_seat).text = trains.note
            } else {
                holder.getView<TextView>(R.id.train_service_tv_seat).text = ""
            }

            holder.setVisibility(R.id.train_service_tv_book_tip, View.VISIBLE)

            if (StringUtils.isNotBlank(trains.saleDateTime)) {
                // The sale time is reformatted from yyyy-MM-dd HH:mm:ss to MM-dd HH:mm. saleFlag 3
                // puts "暂售至" before the time, any other flag puts " 起售，开售即抢" after it, and a blank
                // saleDateTime leaves the tip empty.
                if (trains.saleFlag == 3) {
                    holder.getView<TextView>(R.id.train_service_tv_book_tip).text = "暂售至 " + DateUtils.reformatDate(trains.saleDateTime,
                            "yyyy-MM-dd HH:mm:ss", "MM-dd HH:mm")
                } else {
                    holder.getView<TextView>(R.id.train_service_tv_book_tip).text = DateUtils.reformatDate(trains.saleDateTime, "yyyy-MM-dd HH:mm:ss", "MM-dd HH:mm") + " 起售，开售即抢"
                }
            } else {
                holder.getView<TextView>(R.id.train_service_tv_book_tip).text = ""
            }
            // The same rob button reads "抢票" in the sold-out case and "预约抢票" here, and one click
            // handler, openRobBook, serves both labels.
            holder.getView<TextView>(R.id.train_service_tbv_rob).text = "预约抢票"
            holder.setVisibility(R.id.train_service_tbv_rob, View.VISIBLE)
            holder.setVisibility(R.id.train_service_tv_count, View.GONE)
            holder.setVisibility(R.id.train_service_tbv_fill, View.GONE)
        }
    }

    override fun bindListeners(holder: ViewHolder, position: Int) {
        // The Trains item is captured when the listeners are bound, so each click uses the item
        // bound to that row.
        val trains = lists[position]
        holder.getView<View>(R.id.train_service_tbv_rob).setOnClickListener {
            (context as TrainServiceActivityKT).openRobBook(trains)
        }
        holder.getView<View>(R.id.train_service_tbv_fill).setOnClickListener {
            (context as TrainServiceActivityKT).openInterval(trains)
        }
        holder.convertView.setOnClickListener {
            // A bookState of zero or below, or a saleFlag of 1 or 4, shows the toast "该车次不可预订".
            // Anything else opens the detail screen, including a train with a non-blank note.
            if (trains.bookState <= 0 || trains.saleFlag == 1 || trains.saleFlag == 4) {
                ToastUtils.show(context, "该车次不可预订")
            } else {
                (context as TrainServiceActivityKT).openTrainDetail(trains)
            }
        }
    }
}
