/*
 * Binds each InvoiceList entry to an invoice order row and passes taps to the hosting screen.
 * convert fills in the date, status, order type and price. bindListeners attaches click handlers
 * that cast the context to BaseOrderActivity<InvoiceList>, so the adapter works only inside such
 * an activity.
 */
package com.elrevex.enterprisehouse100.invoice.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.invoice.bean.InvoiceList
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout

class InvoiceOrderListAdapter(context: Context, lists: List<InvoiceList>) : BaseListAdapter<InvoiceList>(context, lists) {
    override fun getLayoutId(position: Int) = R.layout.item_lv_invoice_list

    override fun convert(holder: ViewHolder, position: Int) {
        val resultBean = lists[position]
        holder.getView<TextView>(R.id.invoice_order_list_tv_date).text = resultBean.created_at
        holder.getView<TextView>(R.id.invoice_order_list_tv_state).text = resultBean.service_order.status_name
        // Status colour: "applyed" is green, "failure" or "invalid" is dark gray, and any other
        // status, null included, is orange.
        when {
            "applyed" == resultBean.service_order.status -> holder.getView<TextView>(R.id.invoice_order_list_tv_state)
                .setTextColor(ContextCompat.getColor(context, R.color.text_green))
            "failure" == resultBean.service_order.status || "invalid" == resultBean.service_order.status -> holder.getView<TextView>(R.id.invoice_order_list_tv_state)
                .setTextColor(ContextCompat.getColor(context, R.color.text_minor_dark_gray))
            else -> holder.getView<TextView>(R.id.invoice_order_list_tv_state)
                .setTextColor(ContextCompat.getColor(context, R.color.text_orange))
        }
        holder.getView<TextView>(R.id.invoice_invoice_order_type).text = resultBean.service_order.order_type_name
        holder.getView<TextView>(R.id.invoice_order_list_tv_price).text = "¥" + resultBean.service_order.amount
        // The swipe-out section is shown only when can_disable is true.
        holder.setVisibility(R.id.invoice_order_ll_delete, if (resultBean.can_disable) View.VISIBLE else View.GONE)
    }

    override fun bindListeners(holder: ViewHolder, position: Int) {
        holder.getView<View>(R.id.invoice_order_tv_delete).setOnClickListener {
            // Closes the swipe menu before passing the order number to showOrder on the host
            // activity.
            holder.getView<SwipeMenuLayout>(R.id.invoice_order_list_item).closeMenu()
            (context as BaseOrderActivity<InvoiceList>).showOrder(lists[position].no)
        }
        // Tapping the row body passes the whole item to the host's onItemSelected, using the
        // position captured when the row was bound.
        holder.getView<View>(R.id.invoice_order_list_rl_content).setOnClickListener {
            (context as BaseOrderActivity<InvoiceList>).onItemSelected(lists[position])
        }
    }

}
