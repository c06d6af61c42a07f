/*
 * Binds message list rows of four view types to their layouts and routes taps to detail screens.
 * convert picks a branch by view type and fills the shared title and time fields from the item's
 * detail. It then hands approval rows to bindServiceIcon and bindInitiator, and order or
 * reimbursement rows to bindOrderItem. Each click listener first calls isLightColor with the
 * detail id on a MessageActivity or MessageCategoryActivity host, then starts a detail activity
 * with an id or order number extra. Types 2 to 4 set a fresh listener on each bind, replacing the
 * one a recycled view held.
 */
package com.elrevex.enterprisehouse100.message

import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.approval.activity.ApprovalDetailActivity
import com.elrevex.enterprisehouse100.bus.activity.BusOrderDetailActivityKT
import com.elrevex.enterprisehouse100.car.activity.CarOrderDetailActivityKT
import com.elrevex.enterprisehouse100.express.activity.ExpressOrderInfoActivity
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewInfoActivity
import com.elrevex.enterprisehouse100.flight.international.activity.FlightDoubleInfoActivity
import com.elrevex.enterprisehouse100.flight.international.activity.FlightInfoActivity
import com.elrevex.enterprisehouse100.hotel.activity.HotelOrderInfoActivity
import com.elrevex.enterprisehouse100.jd.activity.JDOrderDetailActivity
import com.elrevex.enterprisehouse100.message.bean.MessageItem
import com.elrevex.enterprisehouse100.message.bean.NotificationBean
import com.elrevex.enterprisehouse100.reception.activity.EstimateOrderDetailActivity
import com.elrevex.enterprisehouse100.train.activity.TrainOrderDetailActivityKT
import com.elrevex.enterprisehouse100.util.ImageLoader
import com.elrevex.enterprisehouse100.util.StringUtils

/**
 * The item type of each MessageItem selects one of the layouts registered in init; the base
 * adapter inflates it and calls convert with a holder of that type.
 */
class MessageContentAdapter(data: List<MessageItem>) : BaseMultiItemQuickAdapter<MessageItem, BaseViewHolder>(data) {

    init {
        // item view types: 1 system, 2 approval, 3 order, 4 reimbursement
        addItemType(1, R.layout.item_message_system)
        addItemType(2, R.layout.item_message_approve)
        addItemType(3, R.layout.item_message_order)
        addItemType(4, R.layout.item_message_reimburse)
    }

    override fun convert(helper: BaseViewHolder, item: MessageItem) {
        // The listeners below capture this bean, so a tap acts on the data of the row's latest
        // bind.
        val bean = item.detail
        when (helper.itemViewType) {
            // System rows show only text and get no click listener.
            1 -> {
                helper.setText(R.id.message_category_tv_title, bean?.content)
                helper.setText(R.id.message_category_tv_time, bean?.updated_at)
            }
            2 -> {
                helper.setText(R.id.message_category_tv_title, bean?.content)
                helper.setText(R.id.message_category_tv_time, bean?.updated_at)
                helper.setText(R.id.message_category_tv_initiator, bean?.approve?.user_name)
                helper.setText(R.id.service_tv_name, bean?.approve?.item_names)
                // service_iv_pic is picked from the item names text, apart from the initiator
                // avatar or badge set by bindInitiator.
                bindServiceIcon(helper, bean)
                bindInitiator(helper, bean)
                helper.itemView.setOnClickListener {
                    // The host is told the tapped message id before navigation; a host of any
                    // other type skips this step and still navigates.
                    when (mContext) {
                        is MessageActivity -> {
                            (mContext as MessageActivity).isLightColor(bean.id)
                        }
                        is MessageCategoryActivity -> {
                            (mContext as MessageCategoryActivity).isLightColor(bean.id)
                        }
                    }
                    val intent = Intent(mContext, ApprovalDetailActivity::class.java)
                    // ApprovalDetailActivity receives the approval's own id, not the notification
                    // id passed to isLightColor.
                    intent.putExtra("id", bean?.approve?.id)
                    mContext.startActivity(intent)
                }

            }
            3 -> {
                helper.setText(R.id.message_category_tv_title, bean?.content)
                helper.setText(R.id.message_category_tv_time, bean?.updated_at)
                helper.setText(R.id.tv_start, bean?.order?.begin_location)//出发地
                helper.setText(R.id.tv_end ,bean?.order?.end_location)//目的地
                helper.setText(R.id.tv_train_number,bean?.order?.biz_no)//车次
                helper.setText(R.id.tv_date_time_send,bean?.order?.begin_at)//出发时间
                // Order rows share icon, label and click routing with reimbursement rows through
                // bindOrderItem.
                bindOrderItem(bean,helper)

            }
            4 -> {
                helper.setText(R.id.message_category_tv_title, bean?.content)
                helper.setText(R.id.message_category_tv_time, bean?.updated_at)
                // Reimbursement rows show no route fields, only title, time and the type-based
                // icon and label.
                bindOrderItem(bean,helper)
            }
        }
    }

    /**
     * Maps item_type to an icon, a service label and the detail activity to open. Matching is
     * exact and case-sensitive. An unknown type sets neither icon nor label and leaves target
     * null, so a tap only reaches the isLightColor call.
     */
    private fun bindOrderItem(bean: NotificationBean.DataBean.AllDetailBean, helper: BaseViewHolder) {
        var target: Class<*>? = null
        if ("TrainOrder" == bean.item_type) {
            // The icon goes into message_category_iv_icon, the same view id that holds the
            // initiator avatar on approval rows.
            helper.setImageResource(R.id.message_category_iv_icon,R.mipmap.service_icon_train)
            helper.setText(R.id.message_category_tv_initiator,"火车票")
            target = TrainOrderDetailActivityKT::class.java
        }else if ("CarOrder" == bean.item_type) {
            helper.setImageResource(R.id.message_category_iv_icon,R.mipmap.service_icon_recption)
            helper.setText(R.id.message_category_tv_initiator,"接送机")
            target = EstimateOrderDetailActivity::class.java
        } else if ("TaxiOrder" == bean.item_type) {
            helper.setImageResource(R.id.message_category_iv_icon,R.mipmap.service_icon_car)
            helper.setText(R.id.message_category_tv_initiator,"用车")
            target = CarOrderDetailActivityKT::class.java
        }else if ("FlightOrder" == bean.item_type) {
            helper.setImageResource(R.id.message_category_iv_icon,R.mipmap.service_icon_plane)
            helper.setText(R.id.message_category_tv_initiator,"国内机票")
            target = PlaneNewInfoActivity::class.java
        } else if ("InternationalFlightOrder" == bean.item_type) {
            helper.setImageResource(R.id.message_category_iv_icon,R.mipmap.service_icon_inter_plane)
            helper.setText(R.id.message_category_tv_initiator,"国际机票")
            // order_type "1" opens FlightInfoActivity; any other value, including a null order or
            // order_type, opens FlightDoubleInfoActivity.
            target = if (bean.order?.order_type == "1") FlightInfoActivity::class.java else FlightDoubleInfoActivity::class.java
        } else if ("BusOrder" == bean.item_type) {
            helper.setImageResource(R.id.message_category_iv_icon,R.mipmap.service_icon_bus)
            helper.setText(R.id.message_category_tv_initiator,"汽车票")
            target = BusOrderDetailActivityKT::class.java
        } else if ("HotelOrder" == bean.item_type) {
            helper.setImageResource(R.id.message_category_iv_icon,R.mipmap.service_icon_hotel)
            helper.setText(R.id.message_category_tv_initiator,"酒店")
            target = HotelOrderInfoActivity::class.java
        }else if ("JdOrder" == bean.item_type) {
            helper.setImageResource(R.id.message_category_iv_icon,R.mipmap.service_icon_buy)
            helper.setText(R.id.message_category_tv_initiator,"采购")
            target = JDOrderDetailActivity::class.java
        }else if ("ExpressOrder" == bean.item_type) {
            helper.setImageResource(R.id.message_category_iv_icon,R.mipmap.service_icon_express)
            helper.setText(R.id.message_category_tv_initiator,"快递")
            target = ExpressOrderInfoActivity::class.java
        }
        // Every row with a target passes order.no as "order_no"; only FlightInfoActivity also gets
        // "isMessage" = true.
        helper.itemView.setOnClickListener {
            when (mContext) {
                is MessageActivity -> {
                    (mContext as MessageActivity).isLightColor(bean.id)
                }
                is MessageCategoryActivity -> {
                    (mContext as MessageCategoryActivity).isLightColor(bean.id)
                }
            }
            // target is read when the tap happens, and by then it is fixed, since it is assigned
            // only during this bind.
            if (target == FlightInfoActivity::class.java) {
                val intent = Intent(mContext, target)
                mContext.startActivity(intent.putExtra("order_no", bean.order?.no).putExtra("isMessage", true))
            } else if (target != null) {
                val intent = Intent(mContext, target)
                mContext.startActivity(intent.putExtra("order_no", bean.order?.no))
            }


        }
    }

    /**
     * Shows either the approval initiator's avatar image or a short text badge, and sets the
     * visibility of both views in each branch.
     */
    private fun bindInitiator(helper: BaseViewHolder, bean: NotificationBean.DataBean.AllDetailBean) {
        if (StringUtils.isNotEmpty(bean.approve.user_avatar)) {
            helper.setVisible(R.id.tbv_category_name, false)
            helper.setVisible(R.id.message_category_iv_icon, true)
            ImageLoader.loadImage(helper.getView<View>(R.id.message_category_iv_icon) as ImageView, bean.approve.user_avatar)
        } else {
            helper.setVisible(R.id.message_category_iv_icon, false)
            helper.setVisible(R.id.tbv_category_name, true)
            // Names made only of ASCII letters keep their first two characters, e.g. "Alice" gives
            // "Al". Any other name, including one with a space or digit, keeps its last two, e.g.
            // "Mary Ann" gives "nn". Names of two characters or fewer, including an empty one, are
            // shown whole.
            if (bean.approve.user_name.matches("[a-zA-Z]+".toRegex())) {
                if (bean.approve.user_name.length > 2) {
                    helper.setText(R.id.tbv_category_name, bean.approve.user_name.substring(0, 2))
                } else {
                    helper.setText(R.id.tbv_category_name, bean.approve.user_name)
                }

            } else {
                if (bean.approve.user_name.length > 2) {
                    // substring(length - 2, length) takes the final two characters; for a length
                    // of 5 these are indices 3 and 4.
                    helper.setText(R.id.tbv_category_name, bean.approve.user_name.substring(bean.approve.user_name.length - 2, bean.approve.user_name.length))
                } else {
                    helper.setText(R.id.tbv_category_name, bean.approve.user_name)
                }

            }
        }
    }

    /**
     * Chooses the approval's service icon by substring search in item_names. Labels are tested in
     * a fixed order and the first hit wins, so "酒店,火车票" gets the train icon because 火车票 is tested
     * before 酒店. With no match, this call leaves service_iv_pic unset.
     */
    private fun bindServiceIcon(helper: BaseViewHolder, bean: NotificationBean.DataBean.AllDetailBean) {
        val itemNames = bean.approve.item_names
        if (itemNames.contains("用车")) {
            helper.setImageResource(R.id.service_iv_pic, R.mipmap.service_icon_car)
        } else if (itemNames.contains("接送机")) {
            helper.setImageResource(R.id.service_iv_pic, R.mipmap.service_icon_recption)
        } else if (itemNames.contains("火车票")) {
            helper.setImageResource(R.id.service_iv_pic, R.mipmap.service_icon_train)
        } else if (itemNames.contains("国内机票")) {
            helper.setImageResource(R.id.service_iv_pic, R.mipmap.service_icon_plane)
        } else if (itemNames.contains("国际机票")) {
            helper.setImageResource(R.id.service_iv_pic, R.mipmap.service_icon_inter_plane)
        } else if (itemNames.contains("汽车票")) {
            helper.setImageResource(R.id.service_iv_pic, R.mipmap.service_icon_bus)
        } else if (itemNames.contains("酒店")) {
            helper.setImageResource(R.id.service_iv_pic, R.mipmap.service_icon_hotel)
        } else if (itemNames.contains("采购")) {
            helper.setImageResource(R.id.service_iv_pic, R.mipmap.service_icon_buy)
        } else if (itemNames.contains("快递")) {
            helper.setImageResource(R.id.service_iv_pic, R.mipmap.service_icon_express)
        }
    }
}
