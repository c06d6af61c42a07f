/*
 * Binds Reception records into one shared row layout, choosing one of three binding modes by the
 * type of the hosting context. convert first runs the mode's binder for the select icon, invoice
 * label, info line, price and swipe-delete area. It then sets the status text, status colour and
 * addresses the same way in every mode. bindListeners sends row taps and the delete button back to
 * the host by casting context, so a host of another type makes those casts throw when a button is
 * tapped.
 */
package com.elrevex.enterprisehouse100.reception.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.invoice.activity.InvoiceOrderListActivity
import com.elrevex.enterprisehouse100.invoice.activity.order.BaseInvoiceOrderActivity
import com.elrevex.enterprisehouse100.invoice.activity.order.CarInvoiceOrderActivity
import com.elrevex.enterprisehouse100.invoice.activity.order.EstimateInvoiceOrderActivity
import com.elrevex.enterprisehouse100.reception.bean.Reception
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout

class ReceptionOrderAdapter(context: Context, lists: List<Reception>) : BaseListAdapter<Reception>(context, lists) {

    /**
     * Every position uses the same layout, so each binder sets the select icon, invoice label and
     * swipe-delete visibility itself to leave the row in a known state for its mode.
     */
    override fun getLayoutId(position: Int): Int {
        return R.layout.item_lv_estimate_order_list
    }

    override fun convert(holder: ViewHolder, position: Int) {
        // CarInvoiceOrderActivity is tested first, so it wins if a context matches both checks;
        // any other host, EstimateInvoiceOrderActivity included, gets the estimate binding.
        if (context is CarInvoiceOrderActivity) {
            bindCarInvoiceItem(holder, position)
        } else if (context is InvoiceOrderListActivity) {
            bindInvoiceItem(holder, position)
        } else {
            bindEstimateItem(holder, position)
        }

        val reception = lists[position]

        holder.getView<View>(R.id.estimate_order_list_v_line).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        holder.getView<TextView>(R.id.estimate_order_list_tv_status).text = reception.state_name
        // "wait_pay" is orange and the six listed failed or closed states are gray. Every other
        // state is green, including a null state, since Kotlin's == compares null without
        // throwing.
        if (reception.state == "wait_pay") {
            holder.getView<TextView>(R.id.estimate_order_list_tv_status).setTextColor(ContextCompat.getColor(context, R.color.text_orange))
        } else if (reception.state == "submit_failed" || reception.state == "checkout_failed" || reception.state == "accept_failed" || reception.state == "abnormal" || reception.state == "canceled" || reception.state == "payment_timeout") {
            holder.getView<TextView>(R.id.estimate_order_list_tv_status).setTextColor(ContextCompat.getColor(context, R.color.text_minor_dark_gray))
        } else {
            holder.getView<TextView>(R.id.estimate_order_list_tv_status).setTextColor(ContextCompat.getColor(context, R.color.text_green))
        }

        // Without a service_order the address views are not written and keep whatever text they
        // already held.
        if (reception.service_order != null) {
            holder.getView<TextView>(R.id.estimate_order_list_tv_depart).text = reception.service_order.start_address
            holder.getView<TextView>(R.id.estimate_order_list_tv_arrive).text = reception.service_order.end_address
        }
    }

    private fun bindCarInvoiceItem(holder: ViewHolder, position: Int) {
        val reception = lists[position]

        holder.setVisibility(R.id.estimate_order_list_iv_select, View.VISIBLE)
        holder.setVisibility(R.id.estimate_order_list_tv_invoice, View.GONE)
        // Info joins three service_order fields with single spaces, e.g. product "A", time "B",
        // contact "C" gives "A B C".
        holder.getView<TextView>(R.id.estimate_order_list_tv_price).text = "¥" + StringUtils.formatPrice(reception.invoice_amount)
        holder.getView<TextView>(R.id.estimate_order_list_tv_info).text = reception.service_order.product_name + ' ' + reception.service_order.car_use_time + ' ' + reception.service_order.contact_name
        holder.setVisibility(R.id.estimate_order_list_ll_swipe_delete, View.GONE)
        // The select flag picks the checked or normal icon for this row.
        if (reception.select) {
            holder.getView<ImageView>(R.id.car_order_list_iv_select).setImageResource(R.mipmap.icon_select_select)
        } else {
            holder.getView<ImageView>(R.id.car_order_list_iv_select).setImageResource(R.mipmap.icon_select_normal)
        }
    }

    private fun bindInvoiceItem(holder: ViewHolder, position: Int) {
        val reception = lists[position]

        holder.setVisibility(R.id.estimate_order_list_iv_select, View.GONE)
        // Only the first row can show the invoice label, and only when invoice_amount is above
        // zero and isAddInvoiceOrder is set; that row shows created_at instead of order details.
        // The same values at position 1 hide the label and show order details.
        if (position == 0 && reception.invoice_amount > 0 && reception.isAddInvoiceOrder) {
            holder.setVisibility(R.id.estimate_order_list_tv_invoice, View.VISIBLE)
            holder.getView<TextView>(R.id.estimate_order_list_tv_info).text = reception.created_at
        } else {
            holder.setVisibility(R.id.estimate_order_list_tv_invoice, View.GONE)
            // Info falls back step by step: product, time and contact; then product and time when
            // the contact is empty; then an empty string when there is no service_order.
            if (reception.service_order != null && StringUtils.isNotEmpty(reception.service_order.contact_name)) {
                holder.getView<TextView>(R.id.estimate_order_list_tv_info).text = reception.service_order.product_name + ' ' + reception.service_order.car_use_time + ' ' + reception.service_order.contact_name
            } else if (reception.service_order != null) {
                holder.getView<TextView>(R.id.estimate_order_list_tv_info).text = reception.service_order.product_name + ' ' + reception.service_order.car_use_time
            } else {
                holder.getView<TextView>(R.id.estimate_order_list_tv_info).text = ""
            }
        }
        // In this mode the price always comes from invoice_amount, while estimate mode uses
        // amount.
        holder.getView<TextView>(R.id.estimate_order_list_tv_price).text = "¥" + StringUtils.formatPrice(reception.invoice_amount)
        holder.setVisibility(R.id.estimate_order_list_ll_swipe_delete, View.GONE)
    }

    private fun bindEstimateItem(holder: ViewHolder, position: Int) {
        val reception = lists[position]

        holder.setVisibility(R.id.estimate_order_list_iv_select, View.GONE)
        holder.setVisibility(R.id.estimate_order_list_tv_invoice, View.GONE)
        holder.getView<TextView>(R.id.estimate_order_list_tv_info).text = reception.service_order.product_name + ' ' + reception.service_order.car_use_time + ' ' + reception.service_order.contact_name
        holder.getView<TextView>(R.id.estimate_order_list_tv_price).text = "¥" + StringUtils.formatPrice(reception.amount)
        // The swipe-delete area is shown only for records whose can_disable is true.
        holder.setVisibility(R.id.estimate_order_list_ll_swipe_delete, if (reception.can_disable) View.VISIBLE else View.GONE)
    }

    override fun bindListeners(holder: ViewHolder, position: Int) {
        holder.getView<View>(R.id.estimate_order_list_ll_content).setOnClickListener {
            // An estimate-invoice host toggles selection at this position; any other host receives
            // the record itself through onItemSelected.
            if (context is EstimateInvoiceOrderActivity) {
                (context as BaseInvoiceOrderActivity<Reception>).toggleItem(position)
            } else {
                (context as BaseOrderActivity<Reception>).onItemSelected(lists[position])
            }
        }

        // The swipe menu is closed before the record's no is handed to the host's showOrder.
        holder.getView<View>(R.id.estimate_order_list_tv_delete_order).setOnClickListener {
            holder.getView<SwipeMenuLayout>(R.id.estimate_order_list_item).closeMenu()
            (context as BaseOrderActivity<Reception>).showOrder(lists[position].no)
        }
    }
}
