/*
 * Binds flight order beans into rows of a list, in one of three binding modes chosen by the type
 * of the hosting context: an invoice selection screen, an invoice order list, or the plain order
 * list. convert picks the mode. The two invoice modes reuse bindOrderInfo for the shared order
 * fields, then overwrite the price and toggle the select icon, the invoice tag and the
 * swipe-delete area. bindListeners sends the delete button and row taps back to the host activity,
 * so the context must be one of the activities it casts to. formatDateTime turns segment
 * timestamps into the date-and-minute text shown on each row.
 */
package com.elrevex.enterprisehouse100.flight

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderBean
import com.elrevex.enterprisehouse100.invoice.activity.InvoiceOrderListActivity
import com.elrevex.enterprisehouse100.invoice.activity.order.BaseInvoiceOrderActivity
import com.elrevex.enterprisehouse100.invoice.activity.order.IntlFlightInvoiceOrderActivity
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout

class FlightOrderListAdapter(context: Context, lists: List<FlightOrderBean>) : BaseListAdapter<FlightOrderBean>(context, lists) {

    /**
     * Every position uses the same row layout; the three modes differ only in which views they
     * fill, show or hide.
     */
    override fun getLayoutId(position: Int): Int {
        return R.layout.item_intl_flight_order_list
    }

    override fun convert(holder: ViewHolder, position: Int) {
        // The context checks run in this order and the first match wins, so the invoice selection
        // screen is tested before the invoice list.
        if (context is IntlFlightInvoiceOrderActivity) {
            bindInvoiceSelectItem(holder, position)
        } else if (context is InvoiceOrderListActivity) {
            bindInvoiceListItem(holder, position)
        } else {
            bindOrderInfo(holder, position)
            // Shows only the integer part of amount: "1280.50" splits on '.' into "1280" and "50",
            // giving "¥1280". There is no rounding, and an amount without a dot is shown whole.
            holder.getView<TextView>(R.id.price).text = "¥" + lists!![position].amount.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
        }
    }

    override fun bindListeners(holder: ViewHolder, position: Int) {
        // The delete action closes the swipe menu first, then asks the host activity to act on the
        // order by its no; the cast requires the host to be a BaseOrderActivity.
        holder.getView<View>(R.id.hotel_order_tv_delete).setOnClickListener {
            holder.getView<SwipeMenuLayout>(R.id.list_item).closeMenu()
            (context as BaseOrderActivity<FlightOrderBean>).showOrder(lists!![position].no)
        }
        holder.getView<View>(R.id.item_layout).setOnClickListener {
            // On the invoice selection screen a tap toggles the row's selection by position;
            // anywhere else the tapped bean is handed to onItemSelected.
            if (context is IntlFlightInvoiceOrderActivity)
                (context as BaseInvoiceOrderActivity<FlightOrderBean>).toggleItem(position)
            else
                (context as BaseOrderActivity<FlightOrderBean>).onItemSelected(lists!![position])
        }
    }

    // Drops everything after the first '.', cuts the last three characters and turns the 'T' separator into a space
    fun formatDateTime(time: String): String {
        val resultDate: String
        if (TextUtils.isEmpty(time)) {
            resultDate = ""
        } else {
            // With "yyyy-MM-ddTHH:mm:ss.SSS", the text before '.' is "yyyy-MM-ddTHH:mm:ss",
            // dropping three characters leaves "yyyy-MM-ddTHH:mm", and the replacement gives
            // "yyyy-MM-dd HH:mm". Every 'T' is replaced, not only the first.
            resultDate = time.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0].substring(0, time.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0].length - 3)
                    .replace("T", " ")
        }
        return resultDate
    }

    /**
     * Fills the fields shared by every mode from lists[position]: creation date, status text and
     * color, passenger names, route cities, travel times, price and whether the swipe-delete area
     * shows. For the text fields checked here, an empty or missing value clears the view rather
     * than leaving it untouched.
     */
    fun bindOrderInfo(holder: ViewHolder, position: Int) {
        if (StringUtils.isNotEmpty(lists!![position].created_at)) {
            // A created_at holding a space is cut to the part before the first space, so
            // "yyyy-MM-dd HH:mm:ss" shows as "yyyy-MM-dd".
            if (lists!![position].created_at.contains(" ")) {
                holder.getView<TextView>(R.id.order_date).text = lists!![position].created_at.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
            } else {
                holder.getView<TextView>(R.id.order_date).text = lists!![position].created_at
            }
        } else {
            holder.getView<TextView>(R.id.order_date).text = ""
        }
        if (StringUtils.isNotEmpty(lists!![position].service_order.state)) {
            holder.getView<TextView>(R.id.order_status).text = lists!![position].service_order.state
        } else {
            holder.getView<TextView>(R.id.order_status).text = ""
        }
        var passengers: String = ""
        // Names are joined as first_name, a space and lasts_name, with "、" between passengers and
        // none after the last, so two passengers give "A B、C D". A null or empty list leaves the
        // text empty.
        if (lists!![position].service_order.international_flight_passengers != null && lists!![position].service_order.international_flight_passengers.size > 0) {
            for (i in lists!![position].service_order.international_flight_passengers.indices) {
                if (i != lists!![position].service_order.international_flight_passengers.size - 1) {
                    passengers = passengers + lists!![position].service_order.international_flight_passengers[i].first_name + " " + lists!![position].service_order.international_flight_passengers[i].lasts_name + "、"
                } else {
                    passengers = passengers + lists!![position].service_order.international_flight_passengers[i].first_name + " " + lists!![position].service_order.international_flight_passengers[i].lasts_name
                }
            }
        }
        holder.getView<TextView>(R.id.passenger_text).text = passengers
        if (StringUtils.isNotEmpty(lists!![position].service_order.dept_city)) {
            // A city given as "X/Y" shows only "X". With no dept_city, the origin city of the
            // first segment is used if any segment exists.
            if (lists!![position].service_order.dept_city.contains("/")) {
                holder.getView<TextView>(R.id.start_city).text = lists!![position].service_order.dept_city.split("/")[0]
            } else {
                holder.getView<TextView>(R.id.start_city).text = lists!![position].service_order.dept_city
            }
        } else {
            holder.getView<TextView>(R.id.start_city).text = ""
            if (lists!![position].service_order.international_flight_segments != null) {
                if (!lists!![position].service_order.international_flight_segments.isEmpty()) {
                    holder.getView<TextView>(R.id.start_city).text = lists!![position].service_order.international_flight_segments[0].org_city_name
                }
            }
        }
        if (StringUtils.isNotEmpty(lists!![position].service_order.arr_city)) {
            if (lists!![position].service_order.arr_city.contains("/")) {
                holder.getView<TextView>(R.id.end_city).text = lists!![position].service_order.arr_city.split("/")[0]
            } else {
                holder.getView<TextView>(R.id.end_city).text = lists!![position].service_order.arr_city
            }
        } else {
            holder.getView<TextView>(R.id.end_city).text = ""
            if (lists!![position].service_order.international_flight_segments != null) {
                if (!lists!![position].service_order.international_flight_segments.isEmpty()) {
                    // For an order_type other than "2", the destination is the last segment's
                    // arrival city. For "2", the order is handled as a trip with a return leg, and
                    // the destination is the origin city of the segment with voyage_no "2" and
                    // segment_no "0". If several segments match, the last one wins; if none
                    // matches, the text stays empty.
                    if ("2" != lists!![position].service_order.order_type) {
                        holder.getView<TextView>(R.id.end_city).text = lists!![position].service_order.international_flight_segments[lists!![position].service_order.international_flight_segments.size - 1].dst_city_name
                    } else {
                        for (i in lists!![position].service_order.international_flight_segments.indices) {
                            if ("2" == lists!![position].service_order.international_flight_segments[i].voyage_no && "0" == lists!![position].service_order.international_flight_segments[i].segment_no) {
                                holder.getView<TextView>(R.id.end_city).text = lists!![position].service_order.international_flight_segments[i].org_city_name
                            }
                        }
                    }
                }
            }
        }
        // This line runs only when there is at least one segment. It keeps only the part before the first 'T' of
        // each time, so "yyyy-MM-ddTHH:mm" gives "yyyy-MM-dd". When segments exist, the branches
        // below replace this text.
        if (lists!![position].service_order.international_flight_segments != null && lists!![position].service_order.international_flight_segments.isNotEmpty()) {
            holder.getView<TextView>(R.id.date).text = lists!![position].service_order.international_flight_segments[0].org_time.split("T".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0] + " 至 " + lists!![position].service_order.international_flight_segments[lists!![position].service_order.international_flight_segments.size - 1].dst_time.split("T".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
        } else {
            holder.getView<TextView>(R.id.date).text = ""
        }
        if (lists!![position] != null && lists!![position].service_order != null) {
            if (lists!![position].service_order.international_flight_segments != null && lists!![position].service_order.international_flight_segments.size > 0) {
                // Order type "2" shows two times: the first segment's departure, and as backTime
                // the departure of the same return-leg segment used for end_city. Without such a
                // segment, back_date is set to an empty string. The status icon is hidden and the
                // round-trip arrow is shown.
                if ("2" == lists!![position].service_order.order_type) {
                    var backTime = ""
                    for (i in lists!![position].service_order.international_flight_segments.indices) {
                        if ("2" == lists!![position].service_order.international_flight_segments[i].voyage_no && "0" == lists!![position].service_order.international_flight_segments[i].segment_no) {
                            backTime = "返程时间:" + formatDateTime(lists!![position].service_order.international_flight_segments[i].org_time)
                        }
                    }
                    holder.getView<TextView>(R.id.date).text = "去程时间:" + formatDateTime(lists!![position].service_order.international_flight_segments[0].org_time)
                    holder.getView<TextView>(R.id.back_date).text = backTime
                    holder.getView<ImageView>(R.id.icon_status).visibility = View.GONE
                    holder.getView<ImageView>(R.id.image_go_and_back).setImageResource(R.mipmap.flight_go_and_back_arrow)
                } else {
                    // Other types show the first segment's departure and the last segment's
                    // arrival, both passed through formatDateTime, together with the one-way icon.
                    holder.getView<ImageView>(R.id.icon_status).visibility = View.VISIBLE
                    holder.getView<ImageView>(R.id.icon_status).setImageResource(R.mipmap.icon_flight_single)
                    holder.getView<TextView>(R.id.date).text = "出行时间:" + formatDateTime(lists!![position].service_order.international_flight_segments[0].org_time)
                    holder.getView<TextView>(R.id.back_date).text = "到达时间:" + formatDateTime(lists!![position].service_order.international_flight_segments[lists!![position].service_order.international_flight_segments.size - 1].dst_time)
                    holder.getView<ImageView>(R.id.image_go_and_back).setImageResource(R.mipmap.icon_plane_right_arrow_gray)
                }
            }
            // Any state containing "完成" is green, the exact states listed below are orange, and
            // everything else, including an empty state, is gray. The green test runs first.
            if (StringUtils.isNotEmpty(lists!![position].service_order.state) && lists!![position].service_order.state.contains("完成")) {
                holder.getView<TextView>(R.id.order_status).setTextColor(ContextCompat.getColor(context, R.color.status_green))
            } else if (lists!![position].service_order.state == "待支付" ||
                    lists!![position].service_order.state == "待出票" ||
                    lists!![position].service_order.state == "出票中" ||
                    lists!![position].service_order.state == "退款待确认" ||
                    lists!![position].service_order.state == "改签待支付" ||
                    lists!![position].service_order.state == "改签待确认" ||
                    lists!![position].service_order.state == "待退款" ||
                    lists!![position].service_order.state == "已支付" ||
                    lists!![position].service_order.state == "改签申请中") {
                holder.getView<TextView>(R.id.order_status).setTextColor(ContextCompat.getColor(context, R.color.status_orange))
            } else {
                holder.getView<TextView>(R.id.order_status).setTextColor(ContextCompat.getColor(context, R.color.text_minor_dark_gray))
            }
            // Same integer-only price as in convert; the invoice modes overwrite it afterwards
            // with invoice_amount.
            holder.getView<TextView>(R.id.price).text = "¥" + lists!![position].amount.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
            // can_disable alone decides whether the swipe-delete area is shown for this row.
            if (lists!![position].can_disable) {
                holder.getView<RelativeLayout>(R.id.rl_swipe_delete).visibility = View.VISIBLE
            } else {
                holder.getView<RelativeLayout>(R.id.rl_swipe_delete).visibility = View.GONE
            }
        }
    }

    /**
     * Shows the selection icon and hides the invoice tag, then binds the shared fields. The price
     * and the swipe-delete visibility are set after bindOrderInfo because it sets both; setting
     * them first would let it replace the invoice amount and possibly show the delete area.
     */
    private fun bindInvoiceSelectItem(holder: ViewHolder, position: Int) {
        holder.setVisibility(R.id.intl_flight_order_list_iv_select, View.VISIBLE)
        holder.setVisibility(R.id.intl_flight_order_list_tv_invoice, View.GONE)
        bindOrderInfo(holder, position)
        holder.getView<TextView>(R.id.price).text = "¥" + StringUtils.formatPrice(lists!![position].invoice_amount)
        holder.setVisibility(R.id.rl_swipe_delete, View.GONE)
        // The checkmark image follows the bean's select flag.
        if (lists!![position].select) {
            holder.getView<ImageView>(R.id.intl_flight_order_list_iv_select).setImageResource(R.mipmap.icon_select_select)
        } else {
            holder.getView<ImageView>(R.id.intl_flight_order_list_iv_select).setImageResource(R.mipmap.icon_select_normal)
        }
    }

    private fun bindInvoiceListItem(holder: ViewHolder, position: Int) {
        val bean = lists!![position]
        holder.setVisibility(R.id.intl_flight_order_list_iv_select, View.GONE)
        holder.setVisibility(R.id.rl_swipe_delete, View.GONE)
        // Only the first row, when it has a positive invoice_amount and isAddInvoiceOrder is set,
        // is shown as the invoice entry. The tag appears and order_date gets created_at unchanged,
        // while bindOrderInfo is skipped, so the other order fields are not filled by this branch.
        if (
                position == 0 &&
                bean.invoice_amount > 0 &&
                bean.isAddInvoiceOrder
        ) {
            holder.setVisibility(R.id.intl_flight_order_list_tv_invoice, View.VISIBLE)
            holder.getView<TextView>(R.id.order_date).text = lists!![position].created_at
        } else {
            holder.setVisibility(R.id.intl_flight_order_list_tv_invoice, View.GONE)
            bindOrderInfo(holder, position)
        }
        // Set last in both branches so the row shows the invoice amount, not the order amount
        // written by bindOrderInfo.
        holder.getView<TextView>(R.id.price).text = "¥" + StringUtils.formatPrice(bean.invoice_amount)
    }
}
