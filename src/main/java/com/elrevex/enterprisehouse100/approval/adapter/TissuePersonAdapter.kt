/*
 * Lists the people of one organization unit with avatar, a name (or the phone when the name is
 * empty), and a selection icon. The signed-in user, matched by name, gets a self label instead of
 * a selection icon, and tapping that row does nothing. Tapping anyone else calls
 * TissueStructureActivity.toggleSelect with this adapter's tissueId and the position. The icon
 * then reflects isSelect on the next bind.
 */
package com.elrevex.enterprisehouse100.approval.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.nostra13.universalimageloader.core.ImageLoader
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.approval.activity.TissueStructureActivity
import com.elrevex.enterprisehouse100.approval.bean.ApprovalPerson
import com.elrevex.enterprisehouse100.bean.user.UserInfo
import com.elrevex.enterprisehouse100.util.ImageOptions
import com.elrevex.enterprisehouse100.util.StringUtils

/**
 * 组织结构人员列表adapter
 */
class TissuePersonAdapter(context: Context, val tissueId: Int, lists: List<ApprovalPerson>) : BaseListAdapter<ApprovalPerson>(context, lists) {


    /**
     * Read once when the adapter is built, and compared only by name below.
     */
    val currentUser = UserInfo.getUserInfo(context)

    override fun getLayoutId(position: Int) = R.layout.item_lv_tissue_person

    override fun convert(holder: ViewHolder, position: Int) {
        val item = lists[position]

        //头像
        val civHead = holder.getView<ImageView>(R.id.tissue_person_civ_head)
        // An empty avatar starts no load and shows the default head. A load
        // is also skipped when the tag already equals this avatar.
        if(StringUtils.isNotEmpty(item.avatar)) {
            if(civHead.tag == null || civHead.tag != item.avatar) {
                // The listener receives the view and the person, so it can relate the finished
                // load to this row.
                val options = ImageOptions.create(R.mipmap.def_head, R.mipmap.def_head)
                ImageLoader.getInstance().displayImage(item.avatar, civHead, options, TissuePersonImageListener(civHead, item))
            }
        } else {
            // Cancelling the pending load and clearing the tag keep a late image for an earlier
            // row out of this recycled view, and let a later avatar load again.
            ImageLoader.getInstance().cancelDisplayTask(civHead)
            civHead.tag = null
            civHead.setImageResource(R.mipmap.def_head)
        }

        //姓名
        if(StringUtils.isEmpty(item.name)) holder.getView<TextView>(R.id.tissue_person_tv_name).text = item.cell
        else holder.getView<TextView>(R.id.tissue_person_tv_name).text = item.name

        //排除当前用户
        if(currentUser.name == item.name) {
            // Any person whose name equals the current user's is treated as self, including
            // someone else with the same name.
            holder.getView<TextView>(R.id.tissue_person_tv_self).visibility = View.VISIBLE
            holder.getView<ImageView>(R.id.tissue_person_iv_select).visibility = View.GONE
        } else {
            holder.getView<TextView>(R.id.tissue_person_tv_self).visibility = View.GONE
            holder.getView<ImageView>(R.id.tissue_person_iv_select).visibility = View.VISIBLE
        }

        //选中状态
        if(item.isSelect) holder.getView<ImageView>(R.id.tissue_person_iv_select).setImageResource(R.mipmap.icon_select_select)
        else holder.getView<ImageView>(R.id.tissue_person_iv_select).setImageResource(R.mipmap.icon_select_normal)
    }

    override fun bindListeners(holder: ViewHolder, position: Int) {
        holder.convertView.setOnClickListener {
            // This repeats the name rule from convert, so the self row ignores taps. The cast
            // requires TissueStructureActivity as host.
            if(currentUser.name != lists[position].name)
                (context as TissueStructureActivity).toggleSelect(tissueId, position)
        }
    }

}
