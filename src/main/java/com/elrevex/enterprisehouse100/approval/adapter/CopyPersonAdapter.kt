/*
 * Shows the chosen copy recipients, where the last position is always drawn as an add button
 * rather than a person. Person rows show a name or phone, an avatar, and a delete control unless
 * the person is a default one. Deleting removes the entry from mData and redraws the list. The add
 * row calls back into ApprovalCreateNewActivity, and person rows use CopyPersonItemClickListener
 * for taps.
 */
package com.elrevex.enterprisehouse100.approval.adapter

import android.support.annotation.LayoutRes
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.nostra13.universalimageloader.core.ImageLoader
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.approval.activity.ApprovalCreateNewActivity
import com.elrevex.enterprisehouse100.approval.bean.ApprovalPerson
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.CircleImageView

/**
 * 抄送人选择列表adapter
 */
class CopyPersonAdapter(@LayoutRes layoutResId: Int, list: List<ApprovalPerson>) : BaseQuickAdapter<ApprovalPerson, BaseViewHolder>(layoutResId, list) {
    override fun convert(helper: BaseViewHolder, item: ApprovalPerson) {
        // The last position is drawn as the add button whatever data it holds, so the list needs a
        // trailing placeholder entry or the last real person is hidden.
        if(helper.layoutPosition == mData.size-1) {
            // The cast requires ApprovalCreateNewActivity as host, and any other host throws
            // ClassCastException on tap.
            helper.itemView.setOnClickListener { (mContext as ApprovalCreateNewActivity).onResetClicked() }
            helper.setImageResource(R.id.img_avatar, R.mipmap.approval_add_grey)
            // setGone's boolean means visible, so false removes the view from layout.
            helper.setGone(R.id.img_delete_person, false)
            helper.setGone(com.shitaibo.enterprisehouse100.R.id.tv_name, false)
            helper.setGone(R.id.img_arrow, false)
            helper.setGone(R.id.img_final_person, false)
        } else {
            helper.itemView.setOnClickListener(CopyPersonItemClickListener)

            if(item.isDefault) {    //若为默认审批人，则不显示删除按钮
                helper.setGone(R.id.img_delete_person, false)
                helper.setGone(R.id.img_final_person, false)
            } else {
                helper.setGone(R.id.img_delete_person, true)
                helper.setGone(R.id.img_final_person, false)
            }
            helper.setGone(com.shitaibo.enterprisehouse100.R.id.tv_name, true)
            helper.setGone(R.id.img_arrow, true)

            val tvName = helper.getView<TextView>(com.shitaibo.enterprisehouse100.R.id.tv_name)

            if (StringUtils.isNotEmpty(item.name)) {
                tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                helper.setText(com.shitaibo.enterprisehouse100.R.id.tv_name, item.name)
            } else if (StringUtils.isNotEmpty(item.cell)) {
                // A phone number is split after its fourth character onto two lines in a smaller
                // font, so 12345678 becomes 1234 and 5678. A cell shorter than four characters
                // makes substring throw.
                helper.setText(com.shitaibo.enterprisehouse100.R.id.tv_name, item.cell.substring(0, 4) + "\n" + item.cell.substring(4, item.cell.length))
                tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            } else {
                helper.setText(com.shitaibo.enterprisehouse100.R.id.tv_name, "")
                tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            }
            //头像
            val imgAvatar = helper.getView<CircleImageView>(R.id.img_avatar)
            imgAvatar.tag = item.avatar
            // The default head is set before any load, so a recycled row does not show the
            // previous person's avatar while the new one loads.
            imgAvatar.setImageResource(R.mipmap.def_head)
            if (StringUtils.isNotEmpty(item.avatar) && imgAvatar.tag != null)
                ImageLoader.getInstance().displayImage(item.avatar, imgAvatar, CopyPersonImageLoadListener())
            helper.getView<View>(R.id.img_delete_person).setOnClickListener {
                //删除当前人员
                mData.remove(item)
                // Removal matches by equality, and the full redraw recomputes which row is last.
                notifyDataSetChanged()
            }
        }

    }
}
