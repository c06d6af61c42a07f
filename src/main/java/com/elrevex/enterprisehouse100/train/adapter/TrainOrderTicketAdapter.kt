/*
 * Binds a train order's tickets into detail rows: passenger name, child badge, masked ID number,
 * seat with price, and an operation row with a status badge and look, endorse and refund buttons.
 * Which buttons show depends on the ticket state, the parent order's order_type, and the results
 * of DateUtils.checkTimeStatus on departure_at and TrainBase.checkNightTime. After the state
 * rules, hideRefund can force refund off, and the operation row is then hidden if all four of its
 * children are gone. bindListeners forwards each button tap with the row position to the host,
 * which must be a TrainOrderDetailActivityKT.
 */
package com.elrevex.enterprisehouse100.train.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.train.activity.TrainOrderDetailActivityKT
import com.elrevex.enterprisehouse100.train.bean.TrainBase
import com.elrevex.enterprisehouse100.train.bean.TrainOrderList
import com.elrevex.enterprisehouse100.train.bean.creat.Tickets
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.TextBorderView

/**
 * order is shared by all rows: its service_order order_type and departure_at decide buttons for
 * every ticket, and hideRefund removes refund from every row whatever the state.
 */
class TrainOrderTicketAdapter(context: Context, lists: List<Tickets>, private val order: TrainOrderList, private val hideRefund: Boolean) : BaseListAdapter<Tickets>(context, lists) {

    override fun getLayoutId(position: Int): Int {
        return R.layout.item_lv_train_order_detail
    }

    override fun convert(holder: ViewHolder, position: Int) {
        val tickets = lists[position]

        holder.getView<TextView>(R.id.train_order_detail_tv_ps_name).text = tickets.passenger.name
        // Only passenger_type 2 shows the child badge.
        if (tickets.passenger.passenger_type == 2) {
            holder.setVisibility(R.id.train_order_detail_tbv_child, View.VISIBLE)
        } else {
            holder.setVisibility(R.id.train_order_detail_tbv_child, View.GONE)
        }
        // id_type "1" passes the fixed arguments 6 and 4 to mask. Other types pass 1 and the
        // length minus 5, e.g. 4 for a 9-character number; an id_no shorter than five characters
        // makes that argument negative.
        if (tickets.passenger.id_type == "1") {
            holder.getView<TextView>(R.id.train_order_detail_tv_ps_no).text = StringUtils.mask(tickets.passenger.id_no, 6, 4)
        } else {
            holder.getView<TextView>(R.id.train_order_detail_tv_ps_no).text = StringUtils.mask(tickets.passenger.id_no, 1, tickets.passenger.id_no.length - 5)
        }
        // The seat block shows only when seat_no is non-empty; its second line is the category, a
        // space, then "¥" and the formatted price.
        if (StringUtils.isNotEmpty(tickets.seat_no)) {
            holder.setVisibility(R.id.train_order_detail_rl_seat, View.VISIBLE)
            holder.getView<TextView>(R.id.train_order_detail_tv_seat_no).text = tickets.seat_no
            holder.getView<TextView>(R.id.train_order_detail_tv_seat_name).text = tickets.seat_category_name + ' ' + "¥" + StringUtils.formatPrice(tickets.price)
        } else {
            holder.setVisibility(R.id.train_order_detail_rl_seat, View.GONE)
        }

        // The operation row opens for the five listed states or for any order_type 1 order;
        // otherwise the row is hidden and its children are left as they were.
        if (tickets.state == "refunding" || tickets.state == "rescheduling" || tickets.state == "refunded" || tickets.state == "issued" || tickets.state == "rescheduled" || order.service_order.order_type == 1) {
            holder.setVisibility(R.id.train_order_detail_ll_oprate, View.VISIBLE)
            // The status badge shows state_name only while refunding, rescheduling or refunded.
            if (tickets.state == "refunding" || tickets.state == "rescheduling" || tickets.state == "refunded") {
                holder.setVisibility(R.id.train_order_detail_tbv_status, View.VISIBLE)
                holder.getView<TextView>(R.id.train_order_detail_tbv_status).text = tickets.state_name
            } else {
                holder.setVisibility(R.id.train_order_detail_tbv_status, View.GONE)
            }
            // An order_type 1 order always shows the look button with the first label; order_type
            // 0 shows it with the second label only for rescheduling or rescheduled tickets.
            if (order.service_order.order_type == 1) {
                holder.setVisibility(R.id.train_order_detail_tbv_look, View.VISIBLE)
                holder.getView<TextView>(R.id.train_order_detail_tbv_look).text = "查看原票"
            } else {
                if ((tickets.state == "rescheduling" || tickets.state == "rescheduled") && order.service_order.order_type == 0) {
                    holder.setVisibility(R.id.train_order_detail_tbv_look, View.VISIBLE)
                    holder.getView<TextView>(R.id.train_order_detail_tbv_look).text = "查看改签"
                } else {
                    holder.setVisibility(R.id.train_order_detail_tbv_look, View.GONE)
                }
            }
            // Endorse applies only to issued tickets on order_type 0 or 2. A checkTimeStatus
            // result of 2 shows it blue and 1 shows it gray; any other result shows it gray at
            // night and hides it otherwise.
            if (tickets.state == "issued" && (order.service_order.order_type == 0 || order.service_order.order_type == 2)) {
                if (DateUtils.checkTimeStatus(order.service_order.departure_at, "yyyy-MM-dd HH:mm", 2400000) == 2) {
                    holder.setVisibility(R.id.train_order_detail_tbv_endorse, View.VISIBLE)
                    holder.getView<TextBorderView>(R.id.train_order_detail_tbv_endorse).setTextColor(ContextCompat.getColor(context, R.color.text_blue))
                } else if (DateUtils.checkTimeStatus(order.service_order.departure_at, "yyyy-MM-dd HH:mm", 2400000) == 1) {
                    holder.setVisibility(R.id.train_order_detail_tbv_endorse, View.VISIBLE)
                    holder.getView<TextBorderView>(R.id.train_order_detail_tbv_endorse).setTextColor(ContextCompat.getColor(context, R.color.text_main_dark_gray))
                } else {
                    if (TrainBase.checkNightTime()) {
                        holder.setVisibility(R.id.train_order_detail_tbv_endorse, View.VISIBLE)
                        holder.getView<TextBorderView>(R.id.train_order_detail_tbv_endorse).setTextColor(ContextCompat.getColor(context, R.color.text_main_dark_gray))
                    } else {
                        holder.setVisibility(R.id.train_order_detail_tbv_endorse, View.GONE)
                    }
                }
            } else {
                holder.setVisibility(R.id.train_order_detail_tbv_endorse, View.GONE)
            }
            // Refund uses the same three-way time rule as endorse but for every issued ticket,
            // whatever the order_type.
            if (tickets.state == "issued") {
                if (DateUtils.checkTimeStatus(order.service_order.departure_at, "yyyy-MM-dd HH:mm", 2400000) == 2) {
                    holder.setVisibility(R.id.train_order_detail_tbv_refund, View.VISIBLE)
                    holder.getView<TextBorderView>(R.id.train_order_detail_tbv_refund).setTextColor(ContextCompat.getColor(context, R.color.text_blue))
                } else if (DateUtils.checkTimeStatus(order.service_order.departure_at, "yyyy-MM-dd HH:mm", 2400000) == 1) {
                    holder.setVisibility(R.id.train_order_detail_tbv_refund, View.VISIBLE)
                    holder.getView<TextBorderView>(R.id.train_order_detail_tbv_refund).setTextColor(ContextCompat.getColor(context, R.color.text_main_dark_gray))
                } else {
                    if (TrainBase.checkNightTime()) {
                        holder.setVisibility(R.id.train_order_detail_tbv_refund, View.VISIBLE)
                        holder.getView<TextBorderView>(R.id.train_order_detail_tbv_refund).setTextColor(ContextCompat.getColor(context, R.color.text_main_dark_gray))
                    } else {
                        holder.setVisibility(R.id.train_order_detail_tbv_refund, View.GONE)
                    }
                }
            } else {
                holder.setVisibility(R.id.train_order_detail_tbv_refund, View.GONE)
            }
        } else {
            holder.setVisibility(R.id.train_order_detail_ll_oprate, View.GONE)
        }

        // This runs after the state rules, so it overrides a refund button they made visible.
        if (hideRefund) {
            holder.setVisibility(R.id.train_order_detail_tbv_refund, View.GONE)
        }
        // hide the operation row when none of its buttons is shown
        if (holder.getView<TextBorderView>(R.id.train_order_detail_tbv_refund).visibility == View.GONE) {
            if (holder.getView<TextBorderView>(R.id.train_order_detail_tbv_endorse).visibility == View.GONE) {
                if (holder.getView<TextBorderView>(R.id.train_order_detail_tbv_look).visibility == View.GONE) {
                    if (holder.getView<TextBorderView>(R.id.train_order_detail_tbv_status).visibility == View.GONE) {
                        // Example: an issued order_type 0 ticket, a checkTimeStatus result other
                        // than 1 or 2, not night time and hideRefund set leaves status, look,
                        // endorse and refund all gone, so the row opened above is hidden again.
                        holder.setVisibility(R.id.train_order_detail_ll_oprate, View.GONE)
                    }
                }
            }
        }
    }

    /**
     * Each button passes its row position to the host activity; the listeners are attached even to
     * buttons the binding hid.
     */
    override fun bindListeners(holder: ViewHolder, position: Int) {
        holder.getView<TextBorderView>(R.id.train_order_detail_tbv_look).setOnClickListener {
            (context as TrainOrderDetailActivityKT).showTicketDetail(position)
        }

        holder.getView<TextBorderView>(R.id.train_order_detail_tbv_endorse).setOnClickListener {
            (context as TrainOrderDetailActivityKT).endorseTicket(position)
        }

        holder.getView<TextBorderView>(R.id.train_order_detail_tbv_refund).setOnClickListener {
            (context as TrainOrderDetailActivityKT).refundTicket(position)
        }
    }
}
