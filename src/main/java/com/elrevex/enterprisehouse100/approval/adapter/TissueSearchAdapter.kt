/*
 * Binds people found by a search to rows showing name, department and avatar, and a tap hands that
 * person to TissueSearchActivity.selectPerson. Avatars load through ImageLoader with options built
 * from the default head image. A row without an avatar cancels any pending load and shows the
 * default head.
 */
package com.elrevex.enterprisehouse100.approval.adapter

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.nostra13.universalimageloader.core.ImageLoader
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.approval.activity.TissueSearchActivity
import com.elrevex.enterprisehouse100.approval.bean.ApprovalPerson
import com.elrevex.enterprisehouse100.util.ImageOptions
import com.elrevex.enterprisehouse100.util.StringUtils

/**
 * 搜索列表adapter
 */
class TissueSearchAdapter(context: Context, lists: List<ApprovalPerson>) : BaseListAdapter<ApprovalPerson>(context, lists) {


    override fun getLayoutId(position: Int) = R.layout.item_lv_tissue_search

    override fun convert(holder: ViewHolder, position: Int) {
        val item = lists[position]

        //姓名
        holder.getView<TextView>(R.id.tissue_search_tv_name).text = item.name

        //部门
        if(StringUtils.isEmpty(item.dept_name)) holder.getView<TextView>(R.id.tissue_search_tv_part).text = ""
        else holder.getView<TextView>(R.id.tissue_search_tv_part).text = item.dept_name

        //头像
        val civHead = holder.getView<ImageView>(R.id.tissue_search_civ_head)
        // An empty avatar starts no load and shows the default head image. A load is skipped
        // when the tag already equals this avatar.
        if(StringUtils.isNotEmpty(item.avatar)) {
            if(civHead.tag == null || civHead.tag != item.avatar) {
                // Both option arguments are the default head image, and the listener gets the view
                // and the person for this row.
                val options = ImageOptions.create(R.mipmap.def_head, R.mipmap.def_head)
                ImageLoader.getInstance().displayImage(item.avatar, civHead, options, TissueSearchImageListener(civHead, item))
            }
        } else {
            // Cancelling and clearing the tag stop a load started for an earlier row from filling
            // this recycled view.
            ImageLoader.getInstance().cancelDisplayTask(civHead)
            civHead.tag = null
            civHead.setImageResource(R.mipmap.def_head)
        }
    }

    override fun bindListeners(holder: ViewHolder, position: Int) {
        holder.convertView.setOnClickListener {
            // The cast requires TissueSearchActivity as host. The person is read from lists by the
            // captured position when the tap happens.
            val activity = context as TissueSearchActivity
            activity.selectPerson(lists[position])
        }
    }

}
