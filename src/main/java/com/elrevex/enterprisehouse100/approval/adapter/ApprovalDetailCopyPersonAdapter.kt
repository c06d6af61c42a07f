/*
 * Lists the users copied on an approval. Each row shows the user's name, or the phone when the
 * name is empty, and the avatar that ImageLoader loads from user_avatar_url. When that URL is
 * empty the row shows def_head instead. Rows set no click handling.
 */
package com.elrevex.enterprisehouse100.approval.adapter

import android.support.annotation.LayoutRes

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.nostra13.universalimageloader.core.ImageLoader
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalCopyUser
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.CircleImageView

class ApprovalDetailCopyPersonAdapter(@LayoutRes layoutResId: Int, data: List<ApprovalCopyUser>?) :
    BaseQuickAdapter<ApprovalCopyUser, BaseViewHolder>(layoutResId, data) {

    override fun convert(helper: BaseViewHolder, item: ApprovalCopyUser) {

        if (StringUtils.isNotEmpty(item.user_name)) {
            helper.setText(com.shitaibo.enterprisehouse100.R.id.tv_name, item.user_name)
        } else {
            helper.setText(com.shitaibo.enterprisehouse100.R.id.tv_name, item.user_phone)
        }
        val img_avatar = helper.getView<CircleImageView>(R.id.img_avatar)
        if (StringUtils.isNotEmpty(item.user_avatar_url)) {
            ImageLoader.getInstance().displayImage(item.user_avatar_url, img_avatar)
        } else {
            img_avatar.setImageResource(R.mipmap.def_head)
        }
    }
}
