/*
 * Binds each LabourPlaneList entry to a row that shows its stations, departure and arrival times,
 * formatted amount and state name. Taps go back to the hosting order activity: a row tap calls
 * onItemSelected, and the delete icon calls showOrder with the entry's no value. That icon is
 * shown only when can_disable is true.
 */
package com.elrevex.enterprisehouse100.flight.labour

import android.content.Context
import android.view.View
import android.widget.TextView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.flight.labour.labour.LabourPlaneList
import com.elrevex.enterprisehouse100.util.StringUtils

class LabourPlaneAdapter(context: Context, lists: List<LabourPlaneList>)
    : BaseListAdapter<LabourPlaneList>(context, lists) {

    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_plane_list_order
    }

    override fun convert(holder: ViewHolder, position: Int) {
        // Every text view is set on each bind, to an empty string when a value is missing, so no
        // field keeps what the view showed before.
        val data = lists[position]
        holder.getView<TextView>(R.id.plane_order_list_from_city).text=data.service_order.dpt_station
        holder.getView<TextView>(R.id.plane_order_list_back_city).text=data.service_order.arr_station
        if(StringUtils.isNotEmpty(data.service_order.departure_at)){  //飞机起飞时间
            holder.getView<TextView>(R.id.single_start).text= "" + data.service_order.departure_at
        }else{
            holder.getView<TextView>(R.id.single_start).text = ""
        }
        if(StringUtils.isNotEmpty(data.service_order.arrive_at)){
            holder.getView<TextView>(R.id.single_end).text= "" + data.service_order.arrive_at
        }else{
            holder.getView<TextView>(R.id.single_end).text= ""
        }
        holder.getView<TextView>(R.id.plane_order_list_price).text= "" + StringUtils.formatPrice( data.amount)
        holder.getView<TextView>(R.id.single_status).text=if (StringUtils.isEmpty(data.state_name)) "" else data.state_name//：订单状态
        holder.setVisibility(R.id.plane_order_list_iv_delete, if (data.can_disable) View.VISIBLE else View.GONE)
    }

    override fun bindListeners(holder: ViewHolder, position: Int) {

        // Both listeners cast the context to BaseOrderActivity, so the adapter must be created by
        // such an activity or a click throws ClassCastException. Each listener reads the entry
        // from lists at click time, using the bound position.
        holder.getConvertView().setOnClickListener {

            (context as BaseOrderActivity<LabourPlaneList>).onItemSelected(lists[position])
        }

        holder.getView<View>(R.id.plane_order_list_iv_delete).setOnClickListener {
            (context as BaseOrderActivity<LabourPlaneList>).showOrder(lists[position].no)

        }
    }
}
