/*
 * Lists bus services for the user to pick, one row per BusService, with departure time, shift
 * type, price, seats left, journey length and both stations. A zero seat count shows a sold-out
 * label instead of a number. A tap on any row passes that service to selectService, so the adapter
 * must be hosted by BusServiceActivityKT, or the cast fails.
 */
package com.elrevex.enterprisehouse100.bus.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.bus.activity.BusServiceActivityKT
import com.elrevex.enterprisehouse100.bus.bean.BusService
import com.elrevex.enterprisehouse100.util.StringUtils

class BusServiceAdapter(context: Context, lists: List<BusService>) : BaseListAdapter<BusService>(context, lists) {
    override fun getLayoutId(position: Int): Int {
        return R.layout.item_lv_bus_service
    }

    override fun convert(holder: ViewHolder, position: Int) {
        val service: BusService = this.lists[position]
        (holder.getView(com.shitaibo.enterprisehouse100.R.id.bus_service_tv_time) as TextView).text = service.DepartureTime
        (holder.getView(R.id.bus_service_tv_bus_type) as TextView).text = this.getShiftTypeName(service.ShiftType)
        (holder.getView(R.id.bus_service_tv_price) as TextView).text = "¥" + StringUtils.formatPrice(service.TicketPrice)
        (holder.getView(R.id.bus_service_tv_count) as TextView).text = if ((service.TicketLeft == 0)) "已售完" else service.TicketLeft.toString() + "张"
        (holder.getView(R.id.bus_service_tv_cost) as TextView).text = this.formatPeriod(service.PeriodTime)
        (holder.getView(R.id.bus_service_tv_start) as TextView).text = service.DptStation
        (holder.getView(R.id.bus_service_tv_end) as TextView).text = service.ArrStation
    }

    // Up to 30 minutes is shown in minutes (empty below 1), longer in hours
    private fun formatPeriod(periodTime: String): String {
        var periodStr: String = ""
        if (StringUtils.isEmpty(periodTime)) {
            periodStr = ""
        } else {
            val hour: Double = periodTime.toDouble()
            if (hour <= 30) {
                if (hour >= 1) {
                    periodStr = "约" + StringUtils.formatPrice(hour, 1) + "分钟"
                }
            } else {
                periodStr = "约" + StringUtils.formatPrice(hour / 60, 1) + "小时"
            }
        }
        return periodStr
    }

    /**
     * Types 0, 1 and 2 each have their own label. Any other value gets the same label as 0.
     */
    private fun getShiftTypeName(type: Int): String {
        when (type) {
            0 -> return "固定班"
            1 -> return "流水班"
            2 -> return "加班车"
        }
        return "固定班"
    }

    override fun bindListeners(holder: ViewHolder, position: Int) {
        holder.getConvertView().setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View?) {
                VdsAgent.onClick(this, v)
                (this@BusServiceAdapter.context as BusServiceActivityKT).selectService(this@BusServiceAdapter.lists[position])
            }
        })
    }
}
