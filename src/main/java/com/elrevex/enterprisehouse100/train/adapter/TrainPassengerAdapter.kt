/*
 * Lists ticket passengers, showing each one's name and a masked ID number in a single row layout.
 * No click handling is attached.
 */
package com.elrevex.enterprisehouse100.train.adapter

import android.content.Context
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.train.bean.creat.Tickets
import com.elrevex.enterprisehouse100.util.StringUtils

class TrainPassengerAdapter(context: Context, lists: List<Tickets>)
    : BaseListAdapter<Tickets>(context,lists) {

    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_lv_train_rob_detail
    }

    override fun convert(holder: ViewHolder, position: Int) {
        val passenger = lists[position].passenger
        holder.getView<TextView>(R.id.train_rob_detail_tv_passenger_name).text = passenger.name
        val idcard: String
        // An id_type of "1" calls mask with 6 and 4. Every other type calls it with 1 and the ID
        // length minus 5, so a 9-character ID gets 1 and 4.
        if ("1" == passenger.id_type) {
            idcard = StringUtils.mask(passenger.id_no, 6, 4)
        } else {
            idcard = StringUtils.mask(passenger.id_no, 1, passenger.id_no.length - 5)
        }
        holder.getView<TextView>(R.id.train_rob_detail_tv_passenger_card).text = idcard
    }

    /**
     * Nothing is attached, so the rows have no click behaviour through this adapter.
     */
    override fun bindListeners(holder: ViewHolder, position: Int) {

    }
}
