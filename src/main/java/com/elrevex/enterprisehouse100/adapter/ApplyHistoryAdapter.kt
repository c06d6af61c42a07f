/*
 * Binds each company balance application to a row. The row shows its creation time, a ¥-prefixed
 * amount, the note and the server-supplied status name. A refusal notice row appears only when the
 * status is refused.
 */
package com.elrevex.enterprisehouse100.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.bean.CompanyApply
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.StringUtils

class ApplyHistoryAdapter(context: Context, lists: List<CompanyApply>) : BaseListAdapter<CompanyApply>(context, lists) {
    override fun getLayoutId(position: Int): Int {
        return R.layout.item_lv_apply_history
    }

    override fun convert(holder: ViewHolder, position: Int) {
        val apply = lists[position]

        // Parses created_at as yyyy-MM-dd HH:mm:ss and prints it as yyyy-MM-dd HH:mm, so the
        // seconds are dropped.
        holder.getView<TextView>(R.id.apply_history_tv_time).text = DateUtils.reformatDate(apply.created_at, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")
        holder.getView<TextView>(R.id.apply_history_tv_amount).text = "¥" + StringUtils.formatPrice(apply.balance)
        holder.getView<TextView>(R.id.apply_history_tv_remark).text = apply.note
        holder.getView<TextView>(R.id.apply_history_tv_state).text = apply.status_name

        // Compares the raw status code, not status_name. Null or any other status hides the notice
        // row, and the else branch clears a notice left over from a reused holder.
        if ("refused" == apply.status) {
            holder.setVisibility(R.id.apply_history_rl_refund, View.VISIBLE)
            holder.getView<TextView>(R.id.apply_history_tv_refund).text = "管理员已拒绝"
        } else {
            holder.setVisibility(R.id.apply_history_rl_refund, View.GONE)
        }
    }

    override fun bindListeners(holder: ViewHolder, position: Int) {

    }
}
