/*
 * Shows the chosen approvers as avatars, and the entry at the last position acts as an add tile
 * that calls onSureClicked on the hosting ApprovalCreateNewActivity. Every other entry shows a
 * name or phone and an avatar. Default entries get a final-person marker, and all others get a
 * delete button that removes them from mData.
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

class ApprovalPersonAdapterKT(
    @LayoutRes layoutResId: Int,
    data:List<ApprovalPerson>?
) : BaseQuickAdapter<ApprovalPerson, BaseViewHolder>(layoutResId, data) {



    override fun convert(helper: BaseViewHolder, item: ApprovalPerson) {
        // The last position is always drawn as the add tile, whatever item sits there; mContext
        // must be an ApprovalCreateNewActivity for the cast inside the handler.
        if (helper.layoutPosition == mData.size - 1) {
            helper.itemView.setOnClickListener{
                (mContext as ApprovalCreateNewActivity).onSureClicked()
            }
            helper.setImageResource(R.id.img_avatar, R.mipmap.approval_add_grey);//+icon
            helper.setGone(R.id.img_delete_person, false)//绝不显示删除
            helper.setGone(com.shitaibo.enterprisehouse100.R.id.tv_name, false)
            helper.setGone(R.id.img_arrow, false)//绝不显示arrow
            helper.setGone(R.id.img_final_person, false)

        } else {
            // Setting an empty listener clears the add-tile handler that a recycled view may still
            // hold.
            helper.itemView.setOnClickListener { }
            if (item.isDefault) {
                helper.setGone(R.id.img_delete_person, false)
                helper.setGone(R.id.img_final_person, true)
            } else {
                helper.setGone(R.id.img_delete_person, true)
                helper.setGone(R.id.img_final_person, false)
            }
            helper.setGone(com.shitaibo.enterprisehouse100.R.id.tv_name, true)
            helper.setGone(R.id.img_arrow, true)//显示arrow
            val name = helper.getView<TextView>(com.shitaibo.enterprisehouse100.R.id.tv_name)
            if (StringUtils.isNotEmpty(item.name)) {
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP,14f );
                helper.setText(com.shitaibo.enterprisehouse100.R.id.tv_name, item.name)
            } else if(StringUtils.isNotEmpty(item.cell)){
                // A phone number is split after its fourth character onto two lines at 10sp, so
                // 12345678901 becomes 1234 and 5678901; fewer than 4 characters throws.
                helper.setText(com.shitaibo.enterprisehouse100.R.id.tv_name, item.cell.substring(0, 4) + "\n" + item.cell.substring(4,item.cell.length))
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP,10f );
            }else {
                helper.setText(com.shitaibo.enterprisehouse100.R.id.tv_name, "")
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP,14f );
            }
            val img_avatar = helper.getView<CircleImageView>(R.id.img_avatar)

            // The view shows def_head before the load starts, so a recycled view does not keep the
            // previous avatar; the load results go to AvatarLoadListener.
            img_avatar.tag = item.avatar
            img_avatar.setImageResource(R.mipmap.def_head)
            if (StringUtils.isNotEmpty(item.avatar) && img_avatar.tag != null) {
                ImageLoader.getInstance().displayImage(item.avatar, img_avatar,
                AvatarLoadListener()
                )
            }
            helper.getView<View>(R.id.img_delete_person).setOnClickListener {
               // The item is removed by equality and the list is redrawn, so the add tile moves to
               // the new last position.
               mData.remove(item)
                notifyDataSetChanged()
            }
        }
    }

}
