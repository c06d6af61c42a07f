/*
 * Fills each row of a train order list and picks which of three variants to draw from the type of
 * the hosting Context: the invoice-order picker, the invoice list, or an ordinary order list.
 * convert first calls one bind helper for the title, price, selector, invoice label and delete
 * button, and then sets the state label and route fields shared by all variants. The title comes
 * from buildTitle, built from passenger names and departure time. bindListeners sends delete and
 * row clicks back to the host activity by casting context and calling its methods with the order
 * or its position.
 */
package com.elrevex.enterprisehouse100.train.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.invoice.activity.InvoiceOrderListActivity
import com.elrevex.enterprisehouse100.invoice.activity.order.BaseInvoiceOrderActivity
import com.elrevex.enterprisehouse100.invoice.activity.order.TrainInvoiceOrderActivity
import com.elrevex.enterprisehouse100.train.activity.TrainOrderListSearchActivity
import com.elrevex.enterprisehouse100.train.bean.TrainOrderList
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout
import com.elrevex.enterprisehouse100.view.TextBorderView

class TrainOrderAdapter(context: Context, lists: List<TrainOrderList>)
    : BaseListAdapter<TrainOrderList>(context, lists) {

    /**
     * Every position uses the same row layout, so viewType is not used.
     */
    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_lv_train_order_list
    }

    /**
     * The bind helper runs before the shared fields, so the two never write the same views.
     */
    override fun convert(holder: ViewHolder, position: Int) {
        //若是来自发票详情的特殊布局
        if (context is TrainInvoiceOrderActivity) {
            bindInvoiceOrder(holder, position)
        } else if (this.context is InvoiceOrderListActivity) {
            bindInvoiceListItem(holder,position)
        } else {
            bindDefaultItem(holder, position)
        }
        val trainList = lists[position]
        // Puts this view on a software layer, so it is drawn without hardware acceleration.
        holder.getView<View>(R.id.train_order_list_v_dot_line).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        holder.getView<TextView>(R.id.train_order_list_tv_state).text = trainList.state_name
        // "issued" shows green. The terminal states failed, issue_failed, canceled, expired and
        // all_refund show gray. Any other value, including a null or unknown state, falls through
        // to orange.
        if ("issued" == trainList.state) {
            holder.getView<TextView>(R.id.train_order_list_tv_state).setTextColor(ContextCompat.getColor(context, R.color.text_green))
        } else if ("failed" == trainList.state || "issue_failed" == trainList.state
                || "canceled" == trainList.state || "expired" == trainList.state ||
                "all_refund" == trainList.state) {
            holder.getView<TextView>(R.id.train_order_list_tv_state).setTextColor(ContextCompat.getColor(context, R.color.text_minor_dark_gray))
        } else {
            holder.getView<TextView>(R.id.train_order_list_tv_state).setTextColor(ContextCompat.getColor(context, R.color.text_orange))
        }
        // Without service_order the route fields are cleared and the badge is hidden.
        if(trainList.service_order != null) {
            holder.getView<TextView>(R.id.train_order_list_tv_from_station).text = trainList.service_order.from_station
            // The departure time is parsed with the pattern yyyy-MM-dd HH:mm and only its HH:mm
            // part is shown, so "2000-01-01 08:30" displays as "08:30".
            holder.getView<TextView>(R.id.train_order_list_tv_from_time).text = DateUtils.reformatDate(trainList.service_order.departure_at, "yyyy-MM-dd HH:mm", "HH:mm")
            holder.getView<TextView>(R.id.train_order_list_tv_no).text = trainList.service_order.train_no
            holder.getView<TextView>(R.id.train_order_list_tv_togo_station).text = trainList.service_order.to_station
            holder.getView<TextView>(R.id.train_order_list_tv_togo_time).text = DateUtils.reformatDate(trainList.service_order.arrival_at, "yyyy-MM-dd HH:mm", "HH:mm")
            // Type 0 hides the badge and clears its text. Type 1 shows "改" and every other value
            // shows "抢", both on the blue background.
            if (trainList.service_order.order_type == 0) {
                holder.setVisibility(R.id.train_order_list_tbv_type, View.GONE)
                holder.getView<TextBorderView>(R.id.train_order_list_tbv_type).text = ""
            } else if (trainList.service_order.order_type == 1) {
                holder.setVisibility(R.id.train_order_list_tbv_type, View.VISIBLE)
                holder.getView<TextBorderView>(R.id.train_order_list_tbv_type).text = "改"
                holder.getView<TextBorderView>(R.id.train_order_list_tbv_type).setBackgroundColor(ContextCompat.getColor(context, R.color.text_blue))
            } else {
                holder.setVisibility(R.id.train_order_list_tbv_type, View.VISIBLE)
                holder.getView<TextBorderView>(R.id.train_order_list_tbv_type).text = "抢"
                holder.getView<TextBorderView>(R.id.train_order_list_tbv_type).setBackgroundColor(ContextCompat.getColor(context, R.color.text_blue))
            }
            // The alpha is set even when the badge was just hidden, so a later visible badge
            // already has it.
            holder.getView<TextBorderView>(R.id.train_order_list_tbv_type).alpha = 0.6f
        } else {
            holder.getView<TextView>(R.id.train_order_list_tv_from_station).text = ""
            holder.getView<TextView>(R.id.train_order_list_tv_from_time).text = ""
            holder.getView<TextView>(R.id.train_order_list_tv_no).text = ""
            holder.getView<TextView>(R.id.train_order_list_tv_togo_station).text = ""
            holder.getView<TextView>(R.id.train_order_list_tv_togo_time).text = ""
            holder.setVisibility(R.id.train_order_list_tbv_type, View.GONE)
        }
    }
    /**
     * 绑定特殊布局
     */
    private fun bindInvoiceOrder(holder: ViewHolder, position: Int) {
        // Used by the invoice-order picker. The select icon is visible and reflects
        // trainList.select, which the row click flips through toggleItem. The price is
        // invoice_amount and the delete button is hidden.
        val trainList = lists[position]
        holder.setVisibility(R.id.train_order_list_iv_select, View.VISIBLE)
        holder.setVisibility(R.id.train_order_list_tv_invoice, View.GONE)
        holder.getView<TextView>(R.id.train_order_list_tv_date).text = buildTitle(trainList)
        holder.getView<TextView>(R.id.train_order_list_tv_price).text = "¥" + StringUtils.formatPrice(trainList.invoice_amount)
        holder.setVisibility(R.id.train_order_list_ll_delete, View.GONE)
        if (trainList.select) {
            holder.getView<ImageView>(R.id.train_order_list_iv_select).setImageResource(R.mipmap.icon_select_select)
        } else {
            holder.getView<ImageView>(R.id.train_order_list_iv_select).setImageResource(R.mipmap.icon_select_normal)
        }
    }
    /**
     * 绑定发票详情的item
     */
    private fun bindInvoiceListItem(holder: ViewHolder, position: Int){
        // The select icon and delete button are hidden, and the price is invoice_amount.
        val trainList = lists[position]
        holder.setVisibility(R.id.train_order_list_iv_select, View.GONE)
        // Only row 0, and only when it has a positive invoice_amount and isAddInvoiceOrder is set,
        // shows the invoice label with created_at as its date. Every other row shows the normal
        // title.
        if (position == 0 && trainList.invoice_amount > 0 && trainList.isAddInvoiceOrder) {
            holder.setVisibility(R.id.train_order_list_tv_invoice, View.VISIBLE)
            holder.getView<TextView>(R.id.train_order_list_tv_date).text = trainList.created_at
        } else {
            holder.setVisibility(R.id.train_order_list_tv_invoice, View.GONE)
            holder.getView<TextView>(R.id.train_order_list_tv_date).text = buildTitle(trainList)
        }
        holder.getView<TextView>(R.id.train_order_list_tv_price).text = "¥" + StringUtils.formatPrice(trainList.invoice_amount)
        holder.setVisibility(R.id.train_order_list_ll_delete, View.GONE)
    }
    /**
     * 正常绑定item
     */
    private fun bindDefaultItem(holder: ViewHolder, position: Int){
        // The price here is amount, not invoice_amount. The delete button is shown only when
        // can_disable is true.
        val trainList = lists[position]
        holder.setVisibility(R.id.train_order_list_iv_select, View.GONE)
        holder.setVisibility(R.id.train_order_list_tv_invoice, View.GONE)
        holder.getView<TextView>(R.id.train_order_list_tv_date).text = buildTitle(trainList)
        holder.getView<TextView>(R.id.train_order_list_tv_price).text = "¥" + StringUtils.formatPrice(trainList.amount)
        holder.setVisibility(R.id.train_order_list_ll_delete, if (trainList.can_disable) View.VISIBLE else View.GONE)
    }


    /**
     * 根据乘客人名和出行时间确定标题
     */
    private fun buildTitle(trainList: TrainOrderList): String {
        // Each passenger name is followed by "、". With no tickets the title is just departure_at.
        // Without a service order the title is empty.
        if (trainList.service_order == null) {
            return ""
        }
        // Worked example: two 3-character names give "XXX、YYY、" of length 8, and the last branch
        // drops the final "、" to give "departure_at XXX、YYY". Four 2-character names give length
        // 12, which is over 11, so only the first 10 characters are kept, followed by "...". A
        // length of exactly 11 also takes the last branch.
        val sb = StringBuffer()
        val tickets = trainList.service_order.tickets
        val size = tickets.size
        for (i in 0 until size) {
            sb.append(trainList.service_order.tickets[i].passenger.name + "、")
        }
        if (sb.length > 11) {
            return trainList.service_order.departure_at + " " + sb.toString().substring(0, 10) + "..."
        } else if (sb.length == 0) {
            return trainList.service_order.departure_at
        }
        return trainList.service_order.departure_at + " " + sb.toString().substring(0, sb.length - 1)
    }

    /**
     * Listeners use the position captured when the row was bound. A host that matches none of the
     * checks gets clicks that do nothing.
     */
    override fun bindListeners(holder: ViewHolder, position: Int) {
        // The swipe menu is closed before the host is called. The order's no is passed to
        // showOrder on an order activity, or to deleteOrder on the search screen.
        holder.getView<View>(R.id.train_order_list_tv_delete).setOnClickListener { v ->
            holder.getView<SwipeMenuLayout>(R.id.train_order_list_item).closeMenu()
            if (context is BaseOrderActivity<*>) {
                (context as BaseOrderActivity<TrainOrderList>).showOrder(lists[position].no)
            } else if (context is TrainOrderListSearchActivity) {
                (context as TrainOrderListSearchActivity).deleteOrder(lists[position].no)
            }
        }
        // TrainInvoiceOrderActivity is checked first, so the picker gets a selection toggle by
        // position. The order screens instead receive the whole order object.
        holder.getView<View>(R.id.train_order_list_ll_content).setOnClickListener { v ->
            if (context is TrainInvoiceOrderActivity) {
                (context as BaseInvoiceOrderActivity<TrainOrderList>).toggleItem(position)
            } else if (context is BaseOrderActivity<*>) {
                (context as BaseOrderActivity<TrainOrderList>).onItemSelected(lists[position])
            } else if (context is TrainOrderListSearchActivity) {
                (context as TrainOrderListSearchActivity).onOrderClick(lists[position])
            }
        }
    }
}
