/*
 * Fills each row of a bus-order list, choosing one of three binding modes from the kind of
 * Activity passed in as context. convert first runs the mode's binder, which handles the select
 * icon, the invoice tag, the price, the date or passenger line and the delete menu. It then sets
 * the state label and color and the station and departure-time lines, which every mode shares.
 * bindListeners sends delete taps and row taps back to the hosting Activity by casting the
 * context, so the host must extend BaseOrderActivity, or BaseInvoiceOrderActivity in
 * invoice-picking mode. Selection state lives on each BusOrder's select flag, not in the adapter.
 */
package com.elrevex.enterprisehouse100.bus.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.bus.bean.create.BusOrder
import com.elrevex.enterprisehouse100.bus.bean.create.Tickets
import com.elrevex.enterprisehouse100.invoice.activity.InvoiceOrderListActivity
import com.elrevex.enterprisehouse100.invoice.activity.order.BaseInvoiceOrderActivity
import com.elrevex.enterprisehouse100.invoice.activity.order.BusInvoiceOrderActivity
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout

class BusOrderAdapter(context: Context, lists: List<BusOrder>) : BaseListAdapter<BusOrder>(context, lists) {
    override fun getLayoutId(position: Int): Int {
        return R.layout.item_lv_bus_order_list
    }

    /**
     * The mode binder runs before the shared fields. Each branch sets the views it uses in both
     * states, so nothing from an earlier bind is left behind when a row view is reused.
     */
    override fun convert(holder: ViewHolder, position: Int) {
        if (context is BusInvoiceOrderActivity) {
            this.bindInvoiceItem(holder, position)
        } else if (context is InvoiceOrderListActivity) {
            this.bindInvoiceListItem(holder, position)
        } else {
            this.bindDefaultItem(holder, position)
        }
        val order: BusOrder = this.lists[position]
        (holder.getView(R.id.bus_order_list_tv_state) as TextView).text = order.state_name
        // Issued is green, issuing or pending is orange, and every other state, null included,
        // falls through to gray.
        if ("issued" == order.state) {
            (holder.getView(R.id.bus_order_list_tv_state) as TextView).setTextColor(ContextCompat.getColor(this.context, R.color.text_green))
        } else if ("issuing" == order.state || "pending" == order.state) {
            (holder.getView(R.id.bus_order_list_tv_state) as TextView).setTextColor(ContextCompat.getColor(this.context, R.color.text_orange))
        } else {
            (holder.getView(R.id.bus_order_list_tv_state) as TextView).setTextColor(ContextCompat.getColor(this.context, R.color.text_minor_dark_gray))
        }
        // When service_order is null, the station and time views are cleared for this row.
        if (order.service_order != null) {
            val tv: TextView = holder.getView(R.id.bus_order_list_tv_station) as TextView
            this.setStationText(tv, order)
            (holder.getView(R.id.bus_order_list_tv_time) as TextView).text = "出发时间：" + order.service_order.departure_at
        } else {
            (holder.getView(R.id.bus_order_list_tv_station) as TextView).text = ""
            (holder.getView(R.id.bus_order_list_tv_time) as TextView).text = ""
        }
    }

    /**
     * Invoice-picking mode shows the select icon, hides the invoice tag and the delete menu, and
     * prices by invoice_amount instead of amount. The icon follows order.select, which the row-tap
     * listener changes through toggleItem.
     */
    private fun bindInvoiceItem(holder: ViewHolder, position: Int) {
        val order: BusOrder = this.lists[position]
        holder.setVisibility(R.id.bus_order_list_iv_select, 0)
        holder.setVisibility(R.id.bus_order_list_tv_invoice, 8)
        (holder.getView(R.id.bus_order_list_tv_price) as TextView).text = "¥" + StringUtils.formatPrice(order.invoice_amount)
        val tv: TextView = holder.getView(R.id.bus_order_list_tv_date) as TextView
        this.setPassengerText(tv, order)
        holder.setVisibility(R.id.bus_order_list_ll_delete, 8)
        if (order.select) {
            (holder.getView(R.id.bus_order_list_iv_select) as ImageView).setImageResource(R.mipmap.icon_select_select)
        } else {
            (holder.getView(R.id.bus_order_list_iv_select) as ImageView).setImageResource(R.mipmap.icon_select_normal)
        }
    }

    private fun bindInvoiceListItem(holder: ViewHolder, position: Int) {
        val order: BusOrder = this.lists[position]
        holder.setVisibility(R.id.bus_order_list_iv_select, 8)
        // Only row 0 can show the invoice tag with the creation date in place of passengers, and
        // only if its invoice_amount is positive and isAddInvoiceOrder is set. For example, row 0
        // with an amount of 0 falls back to the passenger line.
        if (position == 0 && order.invoice_amount > 0 && order.isAddInvoiceOrder) {
            holder.setVisibility(R.id.bus_order_list_tv_invoice, 0)
            (holder.getView(R.id.bus_order_list_tv_date) as TextView).text = order.created_at
        } else {
            holder.setVisibility(R.id.bus_order_list_tv_invoice, 8)
            val tv: TextView = holder.getView(R.id.bus_order_list_tv_date) as TextView
            this.setPassengerText(tv, order)
        }
        (holder.getView(R.id.bus_order_list_tv_price) as TextView).text = "¥" + StringUtils.formatPrice(order.invoice_amount)
        holder.setVisibility(R.id.bus_order_list_ll_delete, 8)
    }

    private fun bindDefaultItem(holder: ViewHolder, position: Int) {
        val order: BusOrder = this.lists[position]
        holder.setVisibility(R.id.bus_order_list_iv_select, 8)
        holder.setVisibility(R.id.bus_order_list_tv_invoice, 8)
        val tv: TextView = holder.getView(R.id.bus_order_list_tv_date) as TextView
        this.setPassengerText(tv, order)
        (holder.getView(R.id.bus_order_list_tv_price) as TextView).text = "¥" + StringUtils.formatPrice(order.amount)
        // 0 and 8 match View.VISIBLE and View.GONE, so the delete menu is shown only for orders
        // whose can_disable is true.
        holder.setVisibility(R.id.bus_order_list_ll_delete, if (order.can_disable) 0 else 8)
    }

    private fun setStationText(tv: TextView, order: BusOrder) {
        // Joins the departure and arrival stations with a hyphen and keeps at most 15 characters
        // plus an ellipsis; a 20-character pair shows its first 15 then "...". service_order must
        // be non-null here, which convert checks before calling.
        val ds = order.service_order.dpt_station + "-" + order.service_order.arr_station
        if (ds.length > 15) {
            tv.text = ds.substring(0, 15) + "..."
        } else {
            tv.text = ds.substring(0, ds.length)
        }
    }

    // Departure time followed by the passenger names, truncated when too long
    private fun setPassengerText(tv: TextView, order: BusOrder) {
        if (order.service_order == null) {
            tv.text = ""
            return
        }
        // Each passenger name is followed by a "、" separator, so three two-character names give a
        // length of 9, and the trailing separator is cut off in the last branch.
        val sb: StringBuffer = StringBuffer()
        val passengers: MutableList<Tickets> = order.service_order.tickets
        run {
            var i: Int = 0
            val n: Int = passengers.size
            while (i < n) {
                sb.append(order.service_order.tickets.get(i).passenger.name + "、")
                i++
            }
        }
        // Above 13 characters the first 12 are kept and "..." added. Exactly 13 reaches the last
        // branch, which drops the final separator and also shows 12. No tickets shows the
        // departure time alone.
        if (sb.length > 13) {
            tv.text = order.service_order.departure_at + " " + sb.toString().substring(0, 12) + "..."
        } else if (sb.length == 0) {
            tv.text = order.service_order.departure_at
        } else {
            tv.text = order.service_order.departure_at + " " + sb.toString().substring(0, sb.length - 1)
        }
    }

    override fun bindListeners(holder: ViewHolder, position: Int) {
        // Closes the swipe menu before asking the Activity to act on this order's no. Position is
        // captured at bind time, so it must still index the same order in lists.
        holder.getView<View>(R.id.bus_order_list_tv_delete).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View?) {
                VdsAgent.onClick(this, v)
                (holder.getView(R.id.bus_order_list_item) as SwipeMenuLayout).closeMenu()
                (this@BusOrderAdapter.context as BaseOrderActivity<BusOrder>).showOrder(this@BusOrderAdapter.lists[position].no)
            }
        })
        holder.getView<View>(R.id.bus_order_list_ll_content).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View?) {
                VdsAgent.onClick(this, v)
                // In invoice-picking mode a tap toggles selection by position; in the other modes
                // it hands the whole order to onItemSelected.
                if (this@BusOrderAdapter.context is BusInvoiceOrderActivity) {
                    (this@BusOrderAdapter.context as BaseInvoiceOrderActivity<BusOrder>).toggleItem(position)
                } else {
                    (this@BusOrderAdapter.context as BaseOrderActivity<BusOrder>).onItemSelected(this@BusOrderAdapter.lists[position])
                }
            }
        })
    }
}
