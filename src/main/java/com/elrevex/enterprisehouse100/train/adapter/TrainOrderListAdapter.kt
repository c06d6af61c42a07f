/*
 * Binds each train-ticket order to one row of a swipeable list: convert fills the texts and state
 * colour, and bindListeners routes the row's two clicks back to the hosting activity. The adapter
 * casts its context to BaseOrderActivity, so it only works when created by such an activity. A
 * delete-side button passes the order number to showOrder and then closes the swipe menu. Tapping
 * the row body hands the whole order to onItemSelected.
 */
package com.elrevex.enterprisehouse100.train.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.train.bean.TrainOrderList
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout

/**
 * Description 火车票订单列表适配器
 */
class TrainOrderListAdapter(context: Context, lists: List<TrainOrderList>) : BaseListAdapter<TrainOrderList>(context, lists) {


    override fun bindListeners(holder: ViewHolder, position: Int) {
        // The click handlers read lists[position] when clicked, using the position captured at
        // bind time, so the list must not change without rebinding the rows.
        holder.getView<View>(R.id.train_order_list_tv_delete).setOnClickListener { _ ->
            (context as BaseOrderActivity<TrainOrderList>).showOrder(lists[position].no)
            // The menu is closed after the call, so the row does not stay swiped open once the
            // activity has been told.
            holder.getView<SwipeMenuLayout>(R.id.train_order_list_item).closeMenu()
        }
        holder.getView<View>(R.id.train_order_list_ll_content).setOnClickListener { _ -> (context as BaseOrderActivity<TrainOrderList>).onItemSelected(lists[position]) }
    }

    override fun convert(holder: ViewHolder, position: Int) {
        val data = lists[position]
        //出发日期 + 乘客姓名
        holder.getView<TextView>(R.id.train_order_list_tv_date).text = "${DateUtils.reformatDate(data.service_order.departure_at, "yyyy-MM-dd HH:mm", "yyyy-MM-dd")} ${buildPassengerNames(data)}"
        holder.getView<TextView>(R.id.train_order_list_tv_state).text = data.state_name

        // Every branch sets a colour because rows are recycled, so a green "issued" row would
        // otherwise keep its colour when reused for another state.
        if (data.state == "issued") {
            holder.getView<TextView>(R.id.train_order_list_tv_state).setTextColor(ContextCompat.getColor(context, R.color.text_green))
        } else if (data.state == "failed"
                || data.state == "issue_failed"
                || data.state == "canceled"
                || data.state == "expired") {
            holder.getView<TextView>(R.id.train_order_list_tv_state).setTextColor(ContextCompat.getColor(context, R.color.text_minor_dark_gray))
        } else {
            holder.getView<TextView>(R.id.train_order_list_tv_state).setTextColor(ContextCompat.getColor(context, R.color.text_orange))
        }
        //虚线属性
        holder.getView<View>(R.id.train_order_list_v_dot_line).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // fromStation
        holder.getView<TextView>(R.id.train_order_list_tv_from_station).text = data.service_order.from_station
        // fromTime
        holder.getView<TextView>(R.id.train_order_list_tv_from_time).text = DateUtils.reformatDate(data.service_order.departure_at, "yyyy-MM-dd HH:mm", "HH:mm")
        //trainNo
        holder.getView<TextView>(R.id.train_order_list_tv_no).text = data.service_order.train_no
        //toStation
        holder.getView<TextView>(R.id.train_order_list_tv_togo_station).text = data.service_order.to_station
        // toTime
        holder.getView<TextView>(R.id.train_order_list_tv_togo_time).text = DateUtils.reformatDate(data.service_order.arrival_at, "yyyy-MM-dd HH:mm", "HH:mm")
        //price   订单金额
        holder.getView<TextView>(R.id.train_order_list_tv_price).text = "¥${StringUtils.formatPrice(data.total_amount)}"
        //是否可取消（滑动可删单隐藏,否则反之） swipeEnable
        holder.getView<SwipeMenuLayout>(R.id.train_order_list_item).isSwipeEnable = data.can_disable
    }

    /**
     * Joins each ticket's passenger name with "、" and caps the result. For example, "张三" and "李四"
     * build "张三、李四、" (6 chars), and the trailing separator is dropped to give "张三、李四".
     */
    private fun buildPassengerNames(list: TrainOrderList): String {
        val str = StringBuffer()
        list.service_order.tickets.indices.forEach { str.append("${list.service_order.tickets.get(it).passenger.name}、") }
        // Past 11 characters the first 10 are kept plus "...". For example, four 3-character names
        // build 16 characters and are cut to 10 characters plus "...".
        if (str.length > 11) {
            return "${str.toString().substring(0, 10)}..."
        } else {
            // With no tickets the buffer is empty and an empty string is returned.
            return str.toString().substring(0, maxOf(str.length - 1, 0))
        }
    }

    override fun getLayoutId(viewType: Int): Int = R.layout.item_lv_train_order_list


}
