/*
 * Shows read-only attachment thumbnails on the approval detail screen. A non-empty file_url goes
 * to ImageLoader with gray_logo as both placeholder and error image, and the load is skipped when
 * the view's tag already equals the item. An empty file_url cancels any pending load on the
 * recycled view and shows gray_logo. Taps go to an empty listener.
 */
package com.elrevex.enterprisehouse100.approval.adapter

import android.content.Context
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.nostra13.universalimageloader.core.ImageLoader
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalAttachment
import com.elrevex.enterprisehouse100.util.ImageOptions
import com.elrevex.enterprisehouse100.util.StringUtils

class ApprovalDetailAttachmentAdapter(private val context: Context, layoutResId: Int) : BaseQuickAdapter<ApprovalAttachment, BaseViewHolder>(layoutResId) {

    override fun convert(helper: BaseViewHolder, item: ApprovalAttachment) {
        val approval_detail_attachment_iv_icon = helper.getView<ImageView>(R.id.approval_detail_attachment_iv_icon)
        if (StringUtils.isNotEmpty(item.file_url)) {
            if (approval_detail_attachment_iv_icon.tag == null || approval_detail_attachment_iv_icon.tag != item) {
                if (StringUtils.isNotEmpty(item.file_url)) {
                    ImageLoader.getInstance().displayImage(item.file_url, approval_detail_attachment_iv_icon, ImageOptions.create(R.mipmap.gray_logo, R.mipmap.gray_logo))
                } else {
                    approval_detail_attachment_iv_icon.setImageResource(R.mipmap.gray_logo)
                }
                approval_detail_attachment_iv_icon.tag = item
            }
        } else {
            // Cancelling first stops an earlier load on this recycled view from replacing
            // gray_logo when that load finishes.
            ImageLoader.getInstance().cancelDisplayTask(approval_detail_attachment_iv_icon)
            approval_detail_attachment_iv_icon.setImageResource(R.mipmap.gray_logo)
            approval_detail_attachment_iv_icon.tag = item
        }
        helper.getView<ImageView>(R.id.approval_detail_attachment_iv_icon).setOnClickListener { }
    }
}
