/*
 * Renders each approval step as a timeline row with a name (or the phone when the name is empty),
 * an action label, a time, an optional comment, an avatar and connector lines. The time is a slice
 * of operate_at once the step has been acted on. Otherwise it is the wait since received_at, and
 * it is blank when neither is set. Which connector lines show depends on the row's position.
 */
package com.elrevex.enterprisehouse100.approval.adapter

import android.support.annotation.LayoutRes

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.nostra13.universalimageloader.core.ImageLoader
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalProcesses
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.CircleImageView

class ApprovalDetailApprovalAdapter(
    @LayoutRes layoutResId: Int, list: List<ApprovalProcesses>?) :
    BaseQuickAdapter<ApprovalProcesses, BaseViewHolder>(layoutResId, list) {

    override fun convert(helper: BaseViewHolder, item: ApprovalProcesses) {
        if (StringUtils.isNotEmpty(item.user_name)) {
            helper.setText(com.shitaibo.enterprisehouse100.R.id.tv_name, item.user_name)
        } else {
            helper.setText(com.shitaibo.enterprisehouse100.R.id.tv_name, item.user_phone)
        }
        helper.setText(R.id.tv_status, item.action_i18n)
        if (StringUtils.isNotEmpty(item.operate_at)) {
            // Keeps characters 5 to 15, so a value shaped like yyyy-MM-dd HH:mm:ss becomes MM-dd
            // HH:mm; the string needs at least 16 characters.
            helper.setText(R.id.tv_time, item.operate_at.substring(5, 16))
        } else if (StringUtils.isNotEmpty(item.received_at)) {
            val now = System.currentTimeMillis()
            val receiveDate = DateUtils.parseDate(item.received_at, DateUtils.pattern3)
            // The elapsed milliseconds since received_at (parsed with DateUtils.pattern3) are
            // shown as hours with 小时, then minutes with 分, after the prefix 已等待.
            val tag = now - receiveDate.time
            val timeDiffer = DateUtils.getHoursFromMillis(tag,true).toString()+"小时" +DateUtils.getMinutesFromMillis(tag,false) +"分"
            helper.setText(R.id.tv_time, "已等待$timeDiffer")
        } else {
            helper.setText(R.id.tv_time, "")
        }
        if (StringUtils.isNotEmpty(item.content)) {
            helper.setText(R.id.tv_comment, item.content)
            helper.setGone(R.id.tv_comment, true)
        } else {
            helper.setGone(R.id.tv_comment, false)
        }
        val img_avatar = helper.getView<CircleImageView>(R.id.img_avatar)
        if (StringUtils.isNotEmpty(item.user_avatar_url)) {
            ImageLoader.getInstance().displayImage(item.user_avatar_url, img_avatar)
        } else {
            img_avatar.setImageResource(R.mipmap.def_head)
        }

        // The first row gets only the bottom line and the last row only the top line. A single row
        // matches position 0 first, so it gets only the bottom line.
        if (helper.layoutPosition == 0) {  //第一个
            helper.setGone(R.id.line_bottom, true)
            helper.setGone(R.id.line_top, false)
        } else if (helper.layoutPosition == mData.size - 1) {
            helper.setGone(R.id.line_bottom, false)
            helper.setGone(R.id.line_top, true)
        }else{//中间所有
            helper.setGone(R.id.line_bottom, true)
            helper.setGone(R.id.line_top, true)
        }
    }
}
