/*
 * Shows the tickets of one bus order, one passenger per row, and marks the row whose name and ID
 * number both equal the name and no given to the constructor. ID numbers are masked before
 * display. The gate and seat line appears only for tickets that already have a ticket number. No
 * click handling is bound.
 */
package com.elrevex.enterprisehouse100.bus.adapter

import android.content.Context
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.bus.bean.create.Tickets
import com.elrevex.enterprisehouse100.util.StringUtils

class BusPassengerAdapter(context: Context, lists: MutableList<Tickets>, name: String, no: String) : BaseListAdapter<Tickets>(context, lists) {
    private var passengerName: String = name
    private var passengerNo: String = no

    override fun getLayoutId(position: Int): Int {
        return R.layout.item_lv_bus_passenger
    }

    override fun convert(holder: ViewHolder, position: Int) {
        val passenger: Tickets = this.lists[position]
        if (StringUtils.isEqual(this.passengerName, passenger.passenger.name) && StringUtils.isEqual(this.passengerNo, passenger.passenger.id_no)) {
            holder.setVisibility(R.id.bus_take_tv_def, 0)
        } else {
            holder.setVisibility(R.id.bus_take_tv_def, 8)
        }
        (holder.getView(R.id.bus_take_tv_name) as TextView).text = passenger.passenger.name
        // ID type "1" is masked with arguments 6 and 4. Other types pass 1 and the length minus 5,
        // so the second argument grows with the ID; a 14-character number gives 9.
        if ("1" == passenger.passenger.id_type) {
            (holder.getView(R.id.bus_take_tv_card) as TextView).text = StringUtils.mask(passenger.passenger.id_no, 6, 4)
        } else {
            (holder.getView(R.id.bus_take_tv_card) as TextView).text = StringUtils.mask(passenger.passenger.id_no, 1, passenger.passenger.id_no.length - 5)
        }
        if (StringUtils.isNotEmpty(passenger.ticket_no)) {
            holder.setVisibility(R.id.bus_order_detail_rl_pick_info, 0)
            (holder.getView(R.id.bus_order_detail_tv_check_no) as TextView).text = "检票口：" + passenger.gate
            (holder.getView(R.id.bus_order_detail_tv_seat_no) as TextView).text = "座位号：" + passenger.seat_no
        } else {
            holder.setVisibility(R.id.bus_order_detail_rl_pick_info, 8)
        }
    }

    override fun bindListeners(holder: ViewHolder, position: Int) {
    }
}
