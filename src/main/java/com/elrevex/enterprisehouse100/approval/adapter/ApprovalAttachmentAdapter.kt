/*
 * Backs an attachment grid in which an entry with id -1 and an android.resource URI for the add
 * icon serves as the add button. addData, setNewData and the delete handler keep that entry last,
 * and re-append it only while fewer than 8 entries remain. convert chooses how to load each
 * thumbnail from the form of file_url. Tapping the add entry opens the photo dialog of the hosting
 * ApprovalCreateNewActivity.
 */
package com.elrevex.enterprisehouse100.approval.adapter

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.nostra13.universalimageloader.core.ImageLoader
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.approval.activity.ApprovalCreateNewActivity
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalAttachment
import com.elrevex.enterprisehouse100.util.FileUtils
import com.elrevex.enterprisehouse100.util.ImageOptions
import com.elrevex.enterprisehouse100.util.StringUtils

import java.io.File

/**
 * context must be an ApprovalCreateNewActivity, because tapping the add entry casts it to that
 * type; it is also used to resolve the add icon's resource names.
 */
class ApprovalAttachmentAdapter(val context: Context, layoutResId: Int) : BaseQuickAdapter<ApprovalAttachment, BaseViewHolder>(layoutResId) {

    fun addAddButton() {
        val resourceUri = getResourceUri(R.mipmap.approval_icon_attachment_add)
        mData.add(ApprovalAttachment(-1, resourceUri))
        notifyDataSetChanged()
    }

    /**
     * Expects the add-button entry to be last: it is removed before super.addData and re-appended only
     * if fewer than 8 entries remain. An empty list makes removeAt(-1) throw.
     */
    override fun addData(data: ApprovalAttachment) {
        val position = mData.size - 1;
        mData.removeAt(position)
        super.addData(data)
        if (mData.size < 8) {
            addAddButton()
        }
        notifyDataSetChanged()
    }

    /**
     * After super.setNewData, 7 items get the add-button entry appended, giving 8 entries; 8 items get
     * none.
     */
    override fun setNewData(data: MutableList<ApprovalAttachment>?) {
        super.setNewData(data)
        if (mData != null && mData.size < 8) {
            addAddButton()
        }
        notifyDataSetChanged()
    }

    override fun convert(helper: BaseViewHolder, item: ApprovalAttachment) {
        val mIvIcon = helper.getView<ImageView>(R.id.approval_attachment_iv_icon)
        if (StringUtils.isNotEmpty(item.file_url)) {
            // Each view carries its bound item as its tag, so a recycled view that already shows
            // an equal item is not reloaded.
            if (mIvIcon.tag == null || mIvIcon.tag != item) {
                if (StringUtils.isNotEmpty(item.file_url)) {
                    // The checks run in this order: resource URI, then a path under
                    // FileUtils.ROOTPATH, then an http or https URL; anything else shows
                    // gray_logo.
                    if (item.file_url.contains("android.resource:")) {
                        val parse = Uri.parse(item.file_url)
                        mIvIcon.setImageURI(parse)
                    } else if (item.file_url.contains(FileUtils.ROOTPATH)) {
                        mIvIcon.setImageURI(Uri.fromFile(File(item.file_url)))
                    } else if (item.file_url.startsWith("http")) {
                        ImageLoader.getInstance().displayImage(item.file_url, mIvIcon, ImageOptions.create(R.mipmap.gray_logo, R.mipmap.gray_logo))
                    } else {
                        mIvIcon.setImageResource(R.mipmap.gray_logo)
                    }
                } else {
                    mIvIcon.setImageResource(R.mipmap.gray_logo)
                }
                mIvIcon.tag = item
            }
        }
        helper.getView<ImageView>(R.id.approval_attachment_iv_icon).setOnClickListener {
            if (StringUtils.isNotEmpty(item.file_url)) {
                if (item.file_url.contains("android.resource:")) {
                    (context as ApprovalCreateNewActivity).showPhotoDialog()
                } else if (StringUtils.isNotEmpty(item.file_url)) {
                }
            }
        }
        // The add entry (id -1) hides its delete icon, and every other entry shows it.
        if (item.id == -1) {
            val approval_attachment_iv_del = helper.getView<ImageView>(R.id.approval_attachment_iv_del)
            approval_attachment_iv_del.visibility = View.GONE
        } else {
            val approval_attachment_iv_del = helper.getView<ImageView>(R.id.approval_attachment_iv_del)
            approval_attachment_iv_del.visibility = View.VISIBLE
        }
        helper.getView<ImageView>(R.id.approval_attachment_iv_del).setOnClickListener {
            // Example: with 8 attachments and no add entry, deleting one leaves 7 with a real last
            // item, so the add entry comes back. With 7 attachments plus the add entry, deleting
            // one leaves 7 that end in the add entry, so nothing is appended.
            mData.remove(item)
            // the add button is only appended when it is not already the last entry
            if (mData.size == 7 && mData.last().id != -1) {
                addAddButton()
            }
            notifyDataSetChanged()
        }
    }

    private fun getResourceUri(resId: Int):String {
        val resources = context.resources
        return Uri.parse(StringBuilder()
                .append(ContentResolver.SCHEME_ANDROID_RESOURCE).append("://")
                .append(resources.getResourcePackageName(resId)).append('/')
                .append(resources.getResourceTypeName(resId)).append('/')
                .append(resources.getResourceEntryName(resId)).toString()).toString()
    }
}
