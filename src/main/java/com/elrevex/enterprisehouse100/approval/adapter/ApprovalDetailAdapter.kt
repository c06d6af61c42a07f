/*
 * Binds one approval record per row: avatar, title, time waited since receipt, localized status
 * colored by status code, a nested list of the record's items, and action buttons shown by
 * permission flags. convert fills the views and bindListeners attaches handlers for the same
 * position, and both read the record from lists by position. Tapping a row opens the create screen
 * for drafts and the detail screen otherwise. The buttons call ApprovalActions, or a
 * CommitApprovalClickListener built with this adapter.
 */
package com.elrevex.enterprisehouse100.approval.adapter

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.nostra13.universalimageloader.core.ImageLoader
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.approval.ApprovalActions
import com.elrevex.enterprisehouse100.approval.ApprovalListener
import com.elrevex.enterprisehouse100.approval.activity.ApprovalCreateNewActivity
import com.elrevex.enterprisehouse100.approval.activity.ApprovalDetailActivity
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalDetail
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.CircleImageView

class ApprovalDetailAdapter(context: Context, lists: List<ApprovalDetail>, val listener: ApprovalListener) : BaseListAdapter<ApprovalDetail>(context, lists) {


    override fun getLayoutId(position: Int) = R.layout.item_approval

    override fun convert(holder: ViewHolder, position: Int) {
        val item = lists[position]
        // An empty avatar URL sets the default head image without starting a load, so a recycled
        // row does not keep an earlier row's picture.
        if(StringUtils.isNotEmpty(item.user_avatar_url)) ImageLoader.getInstance().displayImage(item.user_avatar_url, holder.getView<ImageView>(R.id.img_avatar))
        else holder.getView<CircleImageView>(R.id.img_avatar).setImageResource(R.mipmap.def_head)
        holder.getView<TextView>(com.shitaibo.enterprisehouse100.R.id.tv_username).text = item.title
        // With no received time the wait text is cleared, so a recycled row does not show an
        // earlier record's wait.
        if(StringUtils.isNotEmpty(item.received_at)) {
            val nowTime = System.currentTimeMillis()
            // received_at must match the pattern yyyy-MM-dd HH:mm:ss, because the !! below throws
            // if parseDate yields null.
            val timeOfApproval = DateUtils.parseDate(item.received_at, "yyyy-MM-dd HH:mm:ss")
            // Elapsed milliseconds since receipt: received at 09:00:00 and now 10:30:00 gives
            // 5,400,000.
            val timeDely = nowTime - timeOfApproval!!.time
            // Hours and minutes are both taken from the same elapsed value and joined with unit
            // labels, then prefixed with a waiting label.
            val time = "${DateUtils.getHoursFromMillis(timeDely, true)}小时${DateUtils.getMinutesFromMillis(timeDely, false)}分"
            holder.getView<TextView>(R.id.tv_wait_time).text = "已等待$time"
        } else holder.getView<TextView>(R.id.tv_wait_time).text = ""
        holder.getView<TextView>(R.id.tv_approval_state).text = item.status_i18n

        //类型图标
        holder.getView<ListView>(R.id.recycle_business_type).adapter = ApprovalItemListAdapter(context, item.items)

        // Each action button is visible only while its flag on the record is true, and is GONE
        // otherwise.
        holder.setVisibility(R.id.tbv_reminder_do, if(item.can_reminder) View.VISIBLE else View.GONE)
        holder.setVisibility(R.id.tbv_agree, if(item.can_approve) View.VISIBLE else View.GONE)
        holder.setVisibility(com.shitaibo.enterprisehouse100.R.id.tbv_commit_approval, if(item.can_submit_approve) View.VISIBLE else View.GONE)
        holder.setVisibility(R.id.tbv_refuse, if(item.can_reject) View.VISIBLE else View.GONE)

        // Draft and approved share one color. Any other status sets no color, so the view keeps
        // whatever color it had before.
        if("draft" == item.status){
            holder.getView<TextView>(R.id.tv_approval_state).setTextColor(ContextCompat.getColor(context, R.color.approval_ok))
        }else if("applying" == item.status){
            holder.getView<TextView>(R.id.tv_approval_state).setTextColor(ContextCompat.getColor(context, R.color.approval_wait))
        }else if("withdraw" == item.status){
            holder.getView<TextView>(R.id.tv_approval_state).setTextColor(ContextCompat.getColor(context, R.color.text_minor_dark_gray))
        }else if("rejected" == item.status){
            holder.getView<TextView>(R.id.tv_approval_state).setTextColor(ContextCompat.getColor(context, R.color.text_red))
        }else if("approved" == item.status){
            holder.getView<TextView>(R.id.tv_approval_state).setTextColor(ContextCompat.getColor(context, R.color.approval_ok))
        }
    }

    /**
     * Listeners capture the record read at bind time, so a click acts on the record shown when the
     * row was last bound.
     */
    override fun bindListeners(holder: ViewHolder, position: Int) {
        val item = lists[position]
        holder.convertView.setOnClickListener {
            // A draft opens the create screen with its id, and every other status opens the detail
            // screen with only the id.
            if("draft" == item.status){
                val intent = Intent(context, ApprovalCreateNewActivity::class.java)
                intent.putExtra("id", item.id)
                // Only the first item's type and expected amount are passed. With no items the
                // type falls back to a fixed value and no price extra is set.
                if(item.items.isNotEmpty()){
                    intent.putExtra("orderType", item.items[0].itemable_type)
                    intent.putExtra("orderPrice", item.items[0].expect_amount)
                }else{
                    intent.putExtra("orderType", "interim_car")
                }
                context.startActivity(intent)
            }else{
                val intent = Intent(context, ApprovalDetailActivity::class.java)
                intent.putExtra("id", item.id)
                context.startActivity(intent)
            }
        }
        // Agree and refuse pass the record id, the context and 100, while remind passes only the
        // id and context.
        holder.getView<View>(R.id.tbv_agree).setOnClickListener { ApprovalActions.agree(item.id, context, 100) }
        holder.getView<View>(R.id.tbv_refuse).setOnClickListener { ApprovalActions.refuse(item.id, context, 100) }
        holder.getView<View>(com.shitaibo.enterprisehouse100.R.id.tbv_commit_approval).setOnClickListener(CommitApprovalClickListener(this, item))
        holder.getView<View>(R.id.tbv_reminder_do).setOnClickListener { ApprovalActions.remind(item.id, context) }
    }

}
