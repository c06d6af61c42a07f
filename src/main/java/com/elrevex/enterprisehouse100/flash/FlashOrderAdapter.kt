/*
 * Binds rows of the flash-delivery order list in the same way as the express adapter, but with its
 * own layout, view ids and state groups. Each row shows the creation time with both names, the
 * sender and receiver addresses, and a coloured state name. A delete area appears only when the
 * order's can_disable is set. Row and delete clicks are forwarded to a BaseOrderActivity of
 * FlashOrder, which is cast from the adapter's context.
 */
package com.elrevex.enterprisehouse100.flash

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.flash.bean.FlashOrder
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout

class FlashOrderAdapter(context: Context, lists: List<FlashOrder>) : BaseListAdapter<FlashOrder>(context, lists) {

    override fun getLayoutId(position: Int): Int {
        return R.layout.item_lv_flash_order
    }

    override fun convert(holder: ViewHolder, position: Int) {
        val item = lists[position]
        val serviceOrder = item.service_order

        val tvSendTime = holder.getView<TextView>(R.id.flash_order_list_tv_date)
        // One line shows time and names together; for example, time "T", sender "A" and receiver
        // "B" give "T A-B".
        tvSendTime.text = item.created_at + " " + serviceOrder.sender_name + "-" + serviceOrder.receiver_name

        // "prepending" and "pending_pay" show orange, "canceled" and "failed" show grey, and any
        // other state, null included, shows green.
        if ("prepending" == item.state || "pending_pay" == item.state) {
            holder.getView<TextView>(R.id.flash_order_list_tv_state).setTextColor(ContextCompat.getColor(context, R.color.text_orange))
        } else if ("canceled" == item.state || "failed" == item.state) {
            holder.getView<TextView>(R.id.flash_order_list_tv_state).setTextColor(ContextCompat.getColor(context, R.color.text_minor_dark_gray))
        } else {
            holder.getView<TextView>(R.id.flash_order_list_tv_state).setTextColor(ContextCompat.getColor(context, R.color.text_green))
        }

        val tvState = holder.getView<TextView>(R.id.flash_order_list_tv_state)
        tvState.text = item.state_name

        val tvStart = holder.getView<TextView>(R.id.flash_order_list_tv_start)
        tvStart.text = serviceOrder.sender_address

        val tvEnd = holder.getView<TextView>(R.id.flash_order_list_tv_end)
        tvEnd.text = serviceOrder.receiver_address

        val deleteLayout = holder.getView<View>(R.id.flash_list_rl_delete)
        // Reads can_disable directly, where the express bean exposes isCan_disable.
        deleteLayout.visibility = if (item.can_disable) View.VISIBLE else View.GONE
    }

    override fun bindListeners(holder: ViewHolder, position: Int) {
        // The delete button sends only the order number to showOrder and then closes this row's
        // swipe menu.
        holder.getView<View>(R.id.flash_list_tv_delete).setOnClickListener {
            val activity = context as BaseOrderActivity<FlashOrder>
            val orderNo = lists[position].no
            activity.showOrder(orderNo)
            holder.getView<SwipeMenuLayout>(R.id.flash_list_item_swipe_menu).closeMenu()
        }
        // The index is read when the click happens, so the selected order is the one at that
        // position at that moment.
        holder.getView<View>(R.id.flash_list_item).setOnClickListener {
            val activity = context as BaseOrderActivity<FlashOrder>
            val order = this.lists[position]
            activity.onItemSelected(order)
        }
    }
}
