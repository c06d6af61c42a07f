/*
 * Binds flight order rows into one list layout in one of three modes, picked by the type of the
 * hosting context: the invoice selection screen, the invoice order list, or the plain order list.
 * convert sets the visibility and price for that mode, hands route, date, passenger and icon
 * fields to bindCommonFields, and then always colours the status through updateStatus. All three
 * read the same `lists` by position. bindListeners casts the context to BaseOrderActivity or
 * BaseInvoiceOrderActivity, so the host has to be one of those for clicks to work.
 */
package com.elrevex.enterprisehouse100.flight

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean
import com.elrevex.enterprisehouse100.invoice.activity.InvoiceOrderListActivity
import com.elrevex.enterprisehouse100.invoice.activity.order.BaseInvoiceOrderActivity
import com.elrevex.enterprisehouse100.invoice.activity.order.PlaneInvoiceOrderActivity
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout

class FlightOrderAdapter(context: Context, lists: List<PlaneInfoBean>) : BaseListAdapter<PlaneInfoBean>(context, lists) {


    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_flight_order_list
    }

    /**
     * Branch order matters. PlaneInvoiceOrderActivity is tested first, then
     * InvoiceOrderListActivity, and anything else falls to the plain order list mode.
     */
    override fun convert(holder: ViewHolder, position: Int) {

        if (context is PlaneInvoiceOrderActivity) {
            holder.setVisibility(R.id.plane_order_list_iv_select, View.VISIBLE)
            holder.setVisibility(R.id.plane_order_list_tv_invoice, View.GONE)
            val priceTextView = holder.getView<TextView>(R.id.price)
            // Invoice modes show invoice_amount through StringUtils.formatPrice, not the truncated
            // `amount` used by the plain list.
            priceTextView.setText("¥" + StringUtils.formatPrice(lists.get(position).invoice_amount))
            // Swipe-to-delete is hidden in both invoice modes and is only offered in the plain
            // list.
            holder.setVisibility(R.id.rl_swipe_delete, View.GONE)
            bindCommonFields(holder, position)
            // The `select` flag picks the check icon. It is flipped elsewhere, through toggleItem,
            // when the row is clicked on the invoice selection screen.
            if (lists.get(position).select) {
                val imageView: ImageView = holder.getView<ImageView>(R.id.plane_order_list_iv_select)
                imageView.setImageResource(R.mipmap.icon_select_select)
            } else {
                val imageView: ImageView = holder.getView<ImageView>(R.id.plane_order_list_iv_select)
                imageView.setImageResource(R.mipmap.icon_select_normal)
            }
        } else if (context is InvoiceOrderListActivity) {
            val order: PlaneInfoBean = lists.get(position)
            holder.setVisibility(R.id.plane_order_list_iv_select, View.GONE)
            holder.setVisibility(R.id.rl_swipe_delete, View.GONE)
            // Only the first row can show the invoice label, and only when invoice_amount is above
            // zero and isAddInvoiceOrder is set. That row shows the full created_at, including any
            // time part, and skips bindCommonFields.
            if (position == 0 && order.invoice_amount > 0 && order.isAddInvoiceOrder) {
                holder.setVisibility(R.id.plane_order_list_tv_invoice, View.VISIBLE)
                val preOrderDateTextView = holder.getView<TextView>(R.id.order_date)
                preOrderDateTextView.setText(lists.get(position).created_at)
            } else {
                holder.setVisibility(R.id.plane_order_list_tv_invoice, View.GONE)
                bindCommonFields(holder, position)
            }
            val priceTextView = holder.getView<TextView>(R.id.price)
            priceTextView.setText("¥" + StringUtils.formatPrice(order.invoice_amount))
        } else {
            bindCommonFields(holder, position)
            // Only when ticket_source equals "etrip" and the state equals "改签申请中" is the price
            // left blank. Every other case shows `amount` cut at the decimal point.
            if (StringUtils.isNotEmpty(lists.get(position).service_order.ticket_source) && "etrip" == lists.get(position).service_order.ticket_source) {
                if (StringUtils.isNotEmpty(lists.get(position).state) && "改签申请中" == lists.get(position).state) {
                    val priceTextView = holder.getView<TextView>(R.id.price)
                    priceTextView.setText("")
                } else {
                    val priceTextView = holder.getView<TextView>(R.id.price)
                    // The split is on a literal dot, so an amount of "1280.50" becomes "1280" and
                    // shows as "¥1280", with no rounding. An amount with no dot is shown whole.
                    priceTextView.setText("¥" + lists.get(position).amount.split("\\.".toRegex()).toTypedArray()[0])
                }
            } else {
                val priceTextView = holder.getView<TextView>(R.id.price)
                priceTextView.setText("¥" + lists.get(position).amount.split("\\.".toRegex()).toTypedArray()[0])
            }
            holder.setVisibility(R.id.plane_order_list_iv_select, View.GONE)
            holder.setVisibility(R.id.plane_order_list_tv_invoice, View.GONE)
            // The delete action appears only for orders whose can_disable is true.
            holder.setVisibility(R.id.rl_swipe_delete, if (lists.get(position).can_disable) View.VISIBLE else View.GONE)
        }
        // The status text comes from service_order.state, not from the bean's own `state` checked
        // in the price logic.
        val preOrderNo = lists.get(position).service_order.state
        val statusTextView = holder.getView<TextView>(R.id.order_status)
        updateStatus(preOrderNo, statusTextView)

    }

    private fun bindCommonFields(holder: ViewHolder, position: Int) {
        // Any order_type other than the three exact literals, including null, falls through to the
        // change icon.
        val orderType = lists.get(position).service_order.order_type
        if ("去程" == orderType) {
            val imageView: ImageView = holder.getView<ImageView>(R.id.icon_status)
            imageView.setImageResource(R.mipmap.icon_flight_go)
        } else if ("返程" == orderType) {
            val imageView: ImageView = holder.getView<ImageView>(R.id.icon_status)
            imageView.setImageResource(R.mipmap.icon_flight_back)
        } else if ("单程" == orderType) {
            val imageView: ImageView = holder.getView<ImageView>(R.id.icon_status)
            imageView.setImageResource(R.mipmap.icon_flight_single)
        } else {
            val imageView: ImageView = holder.getView<ImageView>(R.id.icon_status)
            imageView.setImageResource(R.mipmap.icon_flight_change)
        }
        if (StringUtils.isNotEmpty(lists.get(position).created_at)) {
            // Only the text before the first space is kept, so a date-and-time value shows just
            // the date.
            if (lists.get(position).created_at.contains(" ")) {
                val preOrderDateTextView = holder.getView<TextView>(R.id.order_date)
                preOrderDateTextView.setText(lists.get(position).created_at.split(" ".toRegex()).toTypedArray()[0])
            } else {
                val preOrderDateTextView = holder.getView<TextView>(R.id.order_date)
                preOrderDateTextView.setText(lists.get(position).created_at)
            }

        } else {
            // An empty or null created_at clears the text, so a recycled row view does not keep an
            // earlier date.
            val string: TextView = holder.getView<TextView>(R.id.order_date)
            string.setText("")
        }
        var name = ""
        val flightOrderPassengers = lists.get(position).service_order.flight_order_passengers

        // Names are joined with "、" between them and none after the last, so passengers A, B and C
        // give "A、B、C". A null or empty list leaves the text empty.
        if (flightOrderPassengers != null && flightOrderPassengers.size > 0) {
            for (i in flightOrderPassengers.indices) {
                name += if (i != lists.get(position).service_order.flight_order_passengers.size - 1) {
                    lists.get(position).service_order.flight_order_passengers.get(i).name + "、"
                } else {
                    lists.get(position).service_order.flight_order_passengers.get(i).name
                }
            }
        }

        val passengerTextView = holder.getView<TextView>(R.id.passenger_text)
        passengerTextView.setText(name)
        val startCityTextView = holder.getView<TextView>(R.id.start_city)
        startCityTextView.setText(lists.get(position).service_order.dept_city)
        val endCityTextView = holder.getView<TextView>(R.id.end_city)
        endCityTextView.setText(lists.get(position).service_order.arr_city)
        val dateTextView = holder.getView<TextView>(R.id.date)
        // Departure and arrival dates are joined by " 至 " into a single range string.
        dateTextView.setText(lists.get(position).service_order.dept_date + " 至 " + lists.get(position).service_order.arr_date)
    }

    /**
     * The first matching case wins. Any status containing "完成" is green, the listed exact
     * in-progress states are orange, and everything else, including an empty status, is gray. The
     * text itself is always set first.
     */
    private fun updateStatus(preOrderStatus: String, statusTextView: TextView) {
        statusTextView.setText(preOrderStatus)
        when {
            StringUtils.isNotEmpty(preOrderStatus) && preOrderStatus.contains("完成") -> {
                statusTextView.setTextColor(ContextCompat.getColor(context, R.color.status_green))
            }
            "待支付" == preOrderStatus || "待出票" == preOrderStatus
                    || "出票中" == preOrderStatus || "退款待确认" == preOrderStatus
                    || "改签待支付" == preOrderStatus || "改签待确认" == preOrderStatus
                    || "待退款" == preOrderStatus || "已支付" == preOrderStatus
                    || "改签申请中" == preOrderStatus -> {
                statusTextView.setTextColor(ContextCompat.getColor(context, R.color.status_orange))
            }
            else -> statusTextView.setTextColor(ContextCompat.getColor(context, R.color.text_minor_dark_gray))
        }
    }

    override fun bindListeners(holder: ViewHolder, position: Int) {
        // The delete button closes the swipe menu before passing the order's `no` to the host's
        // showOrder.
        val deleteView = holder.getView<View>(R.id.hotel_order_tv_delete)
        deleteView.setOnClickListener {
            val swipeMenuLayout = holder.getView<SwipeMenuLayout>(R.id.hotel_list_item)
            swipeMenuLayout.closeMenu()
            val baseOrderActivity: BaseOrderActivity<PlaneInfoBean> = context as BaseOrderActivity<PlaneInfoBean>
            val no = lists.get(position).no
            baseOrderActivity.showOrder(no)
        }
        holder.getView<View>(R.id.plane_order_list_ll_content).setOnClickListener {
            // Clicking the row on the invoice selection screen toggles selection by the position
            // captured at bind time. Otherwise the bean goes to the host's onItemSelected.
            if (context is PlaneInvoiceOrderActivity) {
                val baseInvoiceOrderActivity: BaseInvoiceOrderActivity<PlaneInfoBean> = context as BaseInvoiceOrderActivity<PlaneInfoBean>
                baseInvoiceOrderActivity.toggleItem(position)
            } else {
                val baseOrderActivity: BaseOrderActivity<PlaneInfoBean> = context as BaseOrderActivity<PlaneInfoBean>
                baseOrderActivity.onItemSelected(lists.get(position))
            }
        }
    }
}
