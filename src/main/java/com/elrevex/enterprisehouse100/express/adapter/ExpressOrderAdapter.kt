/*
 * Fills each row of the express order list from an order bean's service order: start and end
 * addresses, sender and receiver names, creation time and the state name, with the state text
 * coloured by state group. The swipe-delete area appears only for orders that may be disabled.
 * Clicks on the row or the delete button go to the hosting activity, which must be a
 * BaseOrderActivity of this bean type because the adapter's context is cast to it.
 */
package com.elrevex.enterprisehouse100.express.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.express.bean.ExpressOrderListBean
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout

/**  Description:快递订单适配器
 */
class ExpressOrderAdapter(context: Context, lists: List<ExpressOrderListBean.DataBean>) : BaseListAdapter<ExpressOrderListBean.DataBean>(context, lists) {

    override fun getLayoutId(position: Int): Int {
        return R.layout.item_express_order_list
    }

    override fun convert(holder: ViewHolder, position: Int) {
        val item = lists[position]
        val serviceOrder = item.service_order

        val tvAddressStart = holder.getView<TextView>(R.id.tv_address_start)
        tvAddressStart.text = serviceOrder.sender_address

        val tvAddressEnd = holder.getView<TextView>(R.id.tv_address_end)
        tvAddressEnd.text = serviceOrder.receiver_address

        val personToPerson = holder.getView<TextView>(R.id.tv_person_to_person)
        // Joins the two names with a hyphen, so a sender "A" and receiver "B" show as "A-B".
        personToPerson.text = serviceOrder.sender + "-" + serviceOrder.receiver

        val shoujianTime = holder.getView<TextView>(R.id.tv_shoujian_time)
        shoujianTime.text = item.created_at

        // Unlike the flash adapter, "pending" and "pending_pay" get the waiting colour,
        // "delivering" and "completed" the completed colour, and every other state, null included,
        // the failed colour.
        if ("pending" == item.state || "pending_pay" == item.state) {
            holder.getView<TextView>(R.id.tv_state).setTextColor(ContextCompat.getColor(context, R.color.order_status_wait))
        } else if ("delivering" == item.state
                || "completed" == item.state) {
            holder.getView<TextView>(R.id.tv_state).setTextColor(ContextCompat.getColor(context, R.color.order_status_completed))
        } else {
            holder.getView<TextView>(R.id.tv_state).setTextColor(ContextCompat.getColor(context, R.color.order_status_failed))
        }

        holder.getView<TextView>(R.id.tv_state).text = item.state_name
        val deleteLayout = holder.getView<View>(R.id.rl_swipe_delete)
        // GONE rather than INVISIBLE, so the hidden delete area takes up no space in the row.
        deleteLayout.visibility = if (item.isCan_disable) View.VISIBLE else View.GONE
    }

    /**
     * Both listeners read lists[position] when the click happens, so they act on whatever order
     * sits at that index at that moment.
     */
    override fun bindListeners(holder: ViewHolder, position: Int) {
        holder.getView<View>(R.id.txt_delete_order).setOnClickListener {
            // A context that is not a BaseOrderActivity throws ClassCastException here, on the
            // first click.
            val activity = context as BaseOrderActivity<ExpressOrderListBean.DataBean>
            val orderNo = lists[position].no
            activity.showOrder(orderNo)
            // Closes the swipe menu after handing the order number to showOrder, so the row slides
            // back.
            holder.getView<SwipeMenuLayout>(R.id.express_list_item_swipe_menu).closeMenu()
        }
        holder.getView<View>(R.id.express_list_item).setOnClickListener {
            val activity = context as BaseOrderActivity<ExpressOrderListBean.DataBean>
            val order = this.lists[position]
            // Passes the whole bean, not just its number, to the activity's selection handler.
            activity.onItemSelected(order)
        }
    }
}
