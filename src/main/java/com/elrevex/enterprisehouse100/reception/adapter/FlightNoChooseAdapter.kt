/*
 * Binds flight choices into list rows that show the departure and arrival dates and the airport
 * with its terminal. Tapping a row passes the item back to the hosting activity.
 */
package com.elrevex.enterprisehouse100.reception.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.reception.activity.FlightNoChooseActivity
import com.elrevex.enterprisehouse100.reception.bean.FlightNoBean
import com.elrevex.enterprisehouse100.util.StringUtils

class FlightNoChooseAdapter(list: ArrayList<FlightNoBean.DataBean>) :BaseQuickAdapter<FlightNoBean.DataBean, BaseViewHolder>(R.layout.item_flight_no_choose, list){
    /**
     * For each direction, the actual date is used when it is non-empty, otherwise the planned date
     * is used.
     */
    override fun convert(helper: BaseViewHolder, item: FlightNoBean.DataBean) {
        //进港日期
        val flightArrtimeDate: String = if (StringUtils.isNotEmpty(item.flightArrtimeDate)) item.flightArrtimeDate else item.flightArrtimePlanDate
        //出港日期
        val flightDeptimeDate: String = if (StringUtils.isNotEmpty(item.flightDeptimeDate)) item.flightDeptimeDate else item.flightDeptimePlanDate
        helper.setText(R.id.tv_end_time, flightArrtimeDate)
        helper.setText(R.id.tv_start_time, flightDeptimeDate)
        // The airport and terminal strings are joined directly with no separator; departure uses
        // flightHTerminal, and arrival uses flightTerminal.
        helper.setText(R.id.tv_start_address,item.flightDepAirport+item.flightHTerminal)
        helper.setText(R.id.tv_end_address,item.flightArrAirport+item.flightTerminal)
        // The cast requires the adapter's context to be a FlightNoChooseActivity; with any other
        // context, a tap throws ClassCastException.
        helper.itemView.setOnClickListener({
            (mContext as FlightNoChooseActivity).selectFlight(item)
        })
    }
}
