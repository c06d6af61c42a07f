/*
 * Binds company bills to list rows. Each row shows the bill name, a ¥-prefixed amount from
 * StringUtils.formatPrice and a pay button. The button appears only for credit bills that are
 * still owed.
 */
package com.elrevex.enterprisehouse100.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.bean.CompanyAllBill
import com.elrevex.enterprisehouse100.util.StringUtils

class AllBillAdapter(context: Context, lists: List<CompanyAllBill>) : BaseListAdapter<CompanyAllBill>(context, lists) {
    override fun getLayoutId(position: Int): Int {
        return R.layout.item_lv_all_bill
    }

    override fun convert(holder: ViewHolder, position: Int) {
        val bill = lists[position]

        holder.getView<TextView>(R.id.all_bill_tv_bill_name).text = bill.bill_name
        holder.getView<TextView>(R.id.all_bill_tv_amount).text = "¥" + StringUtils.formatPrice(bill.bill_amount)

        // Only is_credit bills in state bill_out or part_pay show the button. A credit bill in any
        // other state, or a bill_out bill that is not credit, hides it. Both branches set
        // visibility, so a reused holder never keeps the previous bill's state.
        if (bill.is_credit && (bill.state == "bill_out" || bill.state == "part_pay")) {
            holder.setVisibility(R.id.all_bill_tbv_bill_pay, View.VISIBLE)
        } else {
            holder.setVisibility(R.id.all_bill_tbv_bill_pay, View.GONE)
        }
    }

    /**
     * No row listeners are set, so the pay button gets no click handler here.
     */
    override fun bindListeners(holder: ViewHolder, position: Int) {

    }
}
