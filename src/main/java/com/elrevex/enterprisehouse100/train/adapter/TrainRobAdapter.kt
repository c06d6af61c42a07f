/*
 * Fills the rows of a train list in which the user can mark trains for TrainRobServerActivity.
 * convert shows the times, stations, train number and run time, then a seat summary chosen from
 * the seat list, or the train's note when one is present. The row's choice icon reflects isSelect.
 * Tapping that icon asks the activity to toggle the train, and the activity is expected to flip
 * isSelect and refresh the list.
 */
package com.elrevex.enterprisehouse100.train.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.train.activity.TrainRobServerActivity
import com.elrevex.enterprisehouse100.train.bean.trainlist.Trains
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.StringUtils

class TrainRobAdapter(context: Context, lists: List<Trains>) : BaseListAdapter<Trains>(context, lists) {
    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_lv_train_rob_service
    }

    override fun convert(holder: ViewHolder, position: Int) {
        val data = lists[position]
        holder.getView<TextView>(R.id.train_service_tv_from_time).text = data.fromTime
        holder.getView<TextView>(R.id.train_service_tv_from_station).text = data.fromStation
        holder.getView<TextView>(R.id.train_service_tv_no).text = data.trainNo
        // Only trainCategory 1 shows the extra icon. Every other value hides it, and the GONE
        // branch matters because the view may be recycled from a category-1 row.
        if (data.trainCategory == 1) {
            holder.getView<ImageView>(R.id.train_service_icon_fuxing).visibility = View.VISIBLE
            holder.getView<ImageView>(R.id.train_service_icon_fuxing).setImageResource(R.mipmap.train_service_icon_fuxing)
        } else {
            holder.getView<ImageView>(R.id.train_service_icon_fuxing).visibility = View.GONE
        }
        holder.getView<TextView>(R.id.train_service_tv_togo_time).text = data.toTime
        holder.getView<TextView>(R.id.train_service_tv_togo_station).text = data.toStation
        // runTimeSpan is a minute count, and DateUtils.formatMinuteString turns it into the
        // duration text.
        holder.getView<TextView>(R.id.train_service_tv_cost_time).text = DateUtils.formatMinuteString(data.runTimeSpan)

        // A non-empty note replaces the seat summary entirely, so the else branch shows "--" and
        // the note and hides both action buttons.
        if (!StringUtils.isNotEmpty(data.note)) {
            // 显示第一个有余票的席位，全部售完时显示售完
            for (i in data.tickets.seats.indices) {
                // The loop stops at the first seat type with tickets left, or at the last index.
                // For seat counts [0,0,5] it stops at i=2 and shows that seat's price and "5张".
                if (data.tickets.seats[i].seats != 0 || i >= data.tickets.seats.size - 1) {
                    // Reached only when no seat type has tickets. For counts [0,0], i=1 lands
                    // here, and the first seat's price is shown with "售完" while the count is
                    // hidden.
                    if (data.tickets.seats[i].seats == 0 && i == data.tickets.seats.size - 1) {
                        holder.getView<TextView>(R.id.train_service_tv_price).text = "¥${StringUtils.formatPrice(data.tickets.seats[0].price)}"
                        holder.getView<TextView>(R.id.train_service_tv_seat).text = "售完"
                        holder.setVisibility(R.id.train_service_tv_count, View.GONE)
                    } else {
                        holder.getView<TextView>(R.id.train_service_tv_price).text = "¥${StringUtils.formatPrice(data.tickets.seats[i].price)}"
                        holder.getView<TextView>(R.id.train_service_tv_seat).text = data.tickets.seats[i].seatName
                        holder.getView<TextView>(R.id.train_service_tv_count).text = data.tickets.seats[i].seats.toString() + "张"
                        holder.setVisibility(R.id.train_service_tv_count, View.VISIBLE)
                    }
                    break
                }
            }
        } else {
            holder.getView<TextView>(R.id.train_service_tv_price).text = "--"
            holder.getView<TextView>(R.id.train_service_tv_seat).text = ""
            holder.getView<TextView>(R.id.train_service_tv_count).text = data.note
            holder.setVisibility(R.id.train_service_tv_count, View.VISIBLE)
            holder.setVisibility(R.id.train_service_tbv_rob, View.GONE)
            holder.setVisibility(R.id.train_service_tbv_fill, View.GONE)
        }

        if (data.isSelect) {
            holder.getView<ImageView>(R.id.train_service_iv_choice).setImageResource(R.mipmap.icon_select_select)
        } else {
            holder.getView<ImageView>(R.id.train_service_iv_choice).setImageResource(R.mipmap.icon_select_normal)
        }
    }

    override fun bindListeners(holder: ViewHolder, position: Int) {
        // The adapter relies on its context being a TrainRobServerActivity. The toggle receives
        // the Trains object itself, not its index.
        holder.getView<View>(R.id.train_service_iv_choice).setOnClickListener { v: View? -> (context as TrainRobServerActivity).toggleTrain(lists[position]) }
    }
}
