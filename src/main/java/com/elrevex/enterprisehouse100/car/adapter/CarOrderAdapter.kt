/*
 * Renders car orders in one row layout that serves three hosts, chosen by the type of the
 * adapter's context: an invoice selection screen, an invoice order list and the ordinary order
 * list. convert first runs the host-specific binder, which sets the visibility of the select icon,
 * invoice label, amount, operation button and delete area. It then applies the shared state label,
 * state colour and route. Row clicks go back to the host, either toggling invoice selection or
 * opening the order, and the operation button forwards its label to CarOrderListActivityKT.
 */
package com.elrevex.enterprisehouse100.car.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.car.activity.CarOrderListActivityKT
import com.elrevex.enterprisehouse100.car.bean.order.CarOrder
import com.elrevex.enterprisehouse100.invoice.activity.InvoiceOrderListActivity
import com.elrevex.enterprisehouse100.invoice.activity.order.BaseInvoiceOrderActivity
import com.elrevex.enterprisehouse100.invoice.activity.order.CarInvoiceOrderActivity
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout
import com.elrevex.enterprisehouse100.view.TextBorderView

class CarOrderAdapter(context: Context,
                      lists: List<CarOrder>) : BaseListAdapter<CarOrder>(context, lists) {

    override fun getLayoutId(position: Int): Int = R.layout.item_car_order_list

    override fun convert(holder: ViewHolder, position: Int) {
        // The first matching branch wins, and any context that is not one of the two invoice hosts
        // gets the default binding.
        if (context is CarInvoiceOrderActivity) {
            bindInvoiceOrderItem(holder, position)
        } else if (context is InvoiceOrderListActivity) {
            bindInvoiceListItem(holder, position)
        } else {
            bindDefaultOrderItem(holder, position)
        }

        val order = lists[position]

        holder.getView<View>(R.id.car_order_list_v_dot_line).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        holder.getView<TextView>(R.id.car_order_list_tv_state).text = order.state_name

        // Colour follows the state code: completed is green, cancel, timeout and binvalid are
        // gray, and every other state, including any unknown one, is orange.
        when {
            "completed" == order.state ->
                holder.getView<TextView>(R.id.car_order_list_tv_state).setTextColor(ContextCompat.getColor(context, R.color.text_green))
            "cancel" == order.state || "timeout" == order.state || "binvalid" == order.state ->
                holder.getView<TextView>(R.id.car_order_list_tv_state).setTextColor(ContextCompat.getColor(context, R.color.text_minor_dark_gray))
            else ->
                holder.getView<TextView>(R.id.car_order_list_tv_state).setTextColor(ContextCompat.getColor(context, R.color.text_orange))
        }

        // Without service_order the route fields are cleared.
        if (order.service_order != null) {
            holder.getView<TextView>(R.id.car_order_list_tv_departure).text = order.service_order!!.from
            holder.getView<TextView>(R.id.car_order_list_tv_arrive).text = order.service_order!!.to
        } else {
            // Setting empty text here means that, if a row view is reused, it cannot keep another
            // order's route.
            holder.getView<TextView>(R.id.car_order_list_tv_departure).text = ""
            holder.getView<TextView>(R.id.car_order_list_tv_arrive).text = ""
        }
    }

    /**
     * In selection mode the select icon and invoice amount show, while the operation button and
     * delete area are hidden. The icon reflects order.select, which the row's click listener asks
     * the host to toggle. service_order must be present here, because passenger_name is read
     * through !!.
     */
    private fun bindInvoiceOrderItem(holder: ViewHolder, position: Int) {
        val order = lists[position]

        holder.setVisibility(R.id.car_order_list_iv_select, View.VISIBLE)
        holder.setVisibility(R.id.car_order_list_tv_invoice, View.GONE)
        holder.setVisibility(R.id.car_order_list_tv_server_amount, View.VISIBLE)

        holder.getView<TextView>(R.id.car_order_list_tv_server_amount).text = "¥ " + StringUtils.formatPrice(order.invoice_amount)
        holder.getView<TextView>(R.id.car_order_list_tv_date).text = order.created_at + " " + order.service_order!!.passenger_name

        holder.setVisibility(R.id.car_order_list_tbv_operation, View.GONE)
        holder.setVisibility(R.id.car_order_list_ll_delete, View.GONE)

        if (order.select) {
            holder.getView<ImageView>(R.id.car_order_list_iv_select).setImageResource(R.mipmap.icon_select_select)
        } else {
            holder.getView<ImageView>(R.id.car_order_list_iv_select).setImageResource(R.mipmap.icon_select_normal)
        }
    }

    private fun bindInvoiceListItem(holder: ViewHolder, position: Int) {
        val order = lists[position]

        holder.setVisibility(R.id.car_order_list_iv_select, View.GONE)
        holder.setVisibility(R.id.car_order_list_tv_server_amount, View.VISIBLE)

        // Only the first row can show the invoice label, and only when it has a positive
        // invoice_amount and isAddInvoiceOrder is set. That row shows the date alone, while other
        // rows append passenger_name when service_order has a non-empty one.
        if (position == 0 && order.invoice_amount > 0 && order.isAddInvoiceOrder) {
            holder.setVisibility(R.id.car_order_list_tv_invoice, View.VISIBLE)
            holder.getView<TextView>(R.id.car_order_list_tv_date).text = order.created_at
        } else {
            holder.setVisibility(R.id.car_order_list_tv_invoice, View.GONE)
            if (order.service_order != null && StringUtils.isNotEmpty(order.service_order!!.passenger_name)) {
                holder.getView<TextView>(R.id.car_order_list_tv_date).text = order.created_at + " " + order.service_order!!.passenger_name
            } else {
                holder.getView<TextView>(R.id.car_order_list_tv_date).text = order.created_at
            }
        }

        holder.getView<TextView>(R.id.car_order_list_tv_server_amount).text = "¥ " + StringUtils.formatPrice(order.invoice_amount)

        holder.setVisibility(R.id.car_order_list_tbv_operation, View.GONE)
        holder.setVisibility(R.id.car_order_list_ll_delete, View.GONE)
    }

    /**
     * Default mode hides the select icon, invoice label and amount, and it needs service_order to
     * be present, since that is read through !! for both the passenger name and the acceptance
     * time.
     */
    private fun bindDefaultOrderItem(holder: ViewHolder, position: Int) {
        val order = lists[position]

        holder.setVisibility(R.id.car_order_list_iv_select, View.GONE)
        holder.setVisibility(R.id.car_order_list_tv_invoice, View.GONE)
        holder.setVisibility(R.id.car_order_list_tv_server_amount, View.GONE)

        holder.getView<TextView>(R.id.car_order_list_tv_date).text = order.created_at + " " + order.service_order!!.passenger_name
        // time between ordering and acceptance, given in seconds
        val date = DateUtils.formatMillisWithSeconds((order.service_order!!.order_and_strive_time_diff * 1000).toLong(), true)
        holder.getView<TextView>(R.id.car_order_list_tv_count).text = date + "接单"

        // Orders that are pending, waiting or arrived get the cancel label, and pending_pay orders
        // get the pay label only while pay_state is empty or pending. Every other state hides the
        // button, so it can only be tapped while it carries one of these two labels.
        if ("pending" == order.state || "waiting" == order.state || "arrived" == order.state) {
            holder.setVisibility(R.id.car_order_list_tbv_operation, View.VISIBLE)
            holder.getView<TextBorderView>(R.id.car_order_list_tbv_operation).text = "取消订单"
        } else if ("pending_pay" == order.state && (StringUtils.isEmpty(order.pay_state) || "pending" == order.pay_state)) {
            holder.setVisibility(R.id.car_order_list_tbv_operation, View.VISIBLE)
            holder.getView<TextBorderView>(R.id.car_order_list_tbv_operation).text = "去支付"
        } else {
            holder.setVisibility(R.id.car_order_list_tbv_operation, View.GONE)
        }

        holder.setVisibility(R.id.car_order_list_ll_delete, if (order.can_disable) View.VISIBLE else View.GONE)
    }

    override fun bindListeners(holder: ViewHolder, position: Int) {
        // In invoice selection mode a tap toggles the row's selection by position; for any other
        // host, the host must be a BaseOrderActivity, which opens the order through
        // onItemSelected.
        holder.getView<View>(R.id.car_order_list_ll_content).setOnClickListener {
            if (context is CarInvoiceOrderActivity) {
                (context as BaseInvoiceOrderActivity<CarOrder>).toggleItem(position)
            } else {
                (context as BaseOrderActivity<CarOrder>).onItemSelected(lists[position])
            }
        }
        holder.getView<View>(R.id.car_order_list_tv_delete).setOnClickListener {
            // Closes the swipe menu first so the row does not stay open after the host's showOrder
            // takes the order number.
            holder.getView<SwipeMenuLayout>(R.id.car_order_list_item).closeMenu()
            (context as BaseOrderActivity<*>).showOrder(lists[position].no)
        }
        holder.getView<View>(R.id.car_order_list_tbv_operation).setOnClickListener {
            // The button's current label is dispatched, so the labels set in bindDefaultOrderItem
            // must match what onOrderAction expects. The button is visible only in default
            // mode, and the cast assumes CarOrderListActivityKT hosts that mode.
            val operation = holder.getView<TextView>(R.id.car_order_list_tbv_operation).text.toString()
            (context as CarOrderListActivityKT).onOrderAction(operation, lists[position])
        }
    }
}
