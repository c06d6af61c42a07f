/*
 * Binds settings menu entries to rows, showing each name and an optional title. A tap forwards the
 * entry to SetCenterActivityKT.onMenuItemClick.
 */
package com.elrevex.enterprisehouse100.adapter

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.SetCenterActivityKT
import com.elrevex.enterprisehouse100.bean.SetCenter
import com.elrevex.enterprisehouse100.util.StringUtils

class SetCenterAdapter(context: Context, lists: List<SetCenter>) : BaseListAdapter<SetCenter>(context, lists) {
    override fun getLayoutId(position: Int): Int {
        return R.layout.item_lv_set_center
    }

    override fun convert(holder: ViewHolder, position: Int) {
        holder.getView<TextView>(R.id.set_center_tv_name).text = lists[position].name

        // An empty title hides the title view; otherwise the text is set first and the view is
        // then shown, so reused rows never keep a stale title.
        if (StringUtils.isEmpty(lists[position].title)) {
            holder.setVisibility(R.id.set_center_tv_title, View.GONE)
        } else {
            holder.getView<TextView>(R.id.set_center_tv_title).text = lists[position].title
            holder.setVisibility(R.id.set_center_tv_title, View.VISIBLE)
        }
    }

    override fun bindListeners(holder: ViewHolder, position: Int) {
        // The cast requires the adapter's context to be a SetCenterActivityKT; any other context
        // throws ClassCastException on the first tap. The entry is looked up by the position
        // captured at bind time.
        holder.getView<RelativeLayout>(R.id.set_center_rl_item).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                (context as SetCenterActivityKT).onMenuItemClick(lists[position])
            }
        })
    }
}
