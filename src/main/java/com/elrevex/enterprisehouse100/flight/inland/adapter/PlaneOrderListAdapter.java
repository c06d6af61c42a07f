/*
 * Binds each flight order summary in the order list through BaseQuickAdapter, which supplies the
 * holder and calls convert once per row. A row shows an order-type icon, booking date, passengers,
 * route, dates, price and a coloured status, plus a swipe-out delete action shown only when the
 * order can be disabled. Delete and row taps are forwarded to FlightOrderListActivity, which the
 * adapter's context must be. Every value comes from the PlaneInfoBean and its service_order, which
 * must be non-null for each row.
 */
package com.elrevex.enterprisehouse100.flight.inland.adapter;

import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.FlightOrderListActivity;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout;

import java.util.List;

public class PlaneOrderListAdapter extends BaseQuickAdapter<PlaneInfoBean, BaseViewHolder> {
    /**
     * The base class inflates layoutResId for each row and keeps the data list, which may be null.
     */
    public PlaneOrderListAdapter(int layoutResId, @Nullable List<PlaneInfoBean> data) {
        super(layoutResId, data);
    }
    @Override
    protected void convert(BaseViewHolder holder, final PlaneInfoBean info) {
        TextView orderDateView = holder.getView(R.id.order_date);
        TextView passengerText = holder.getView(R.id.passenger_text);//乘机人名字
        TextView statusView = holder.getView(R.id.order_status);//状态
        TextView startCity = holder.getView(R.id.start_city);
        TextView endCity = holder.getView(R.id.end_city);
        TextView priceView = holder.getView(R.id.price);//价格
        TextView dateView = holder.getView(R.id.date);//日期
        ImageView statusIcon = holder.getView(R.id.icon_status);//状态icon
        final RelativeLayout rl_delete = holder.getView(R.id.rl_swipe_delete);
        TextView tvDelete = holder.getView(R.id.hotel_order_tv_delete);//删除  点击事件
        final SwipeMenuLayout swipeMenuLayout = holder.getView(R.id.hotel_list_item);//受影响的layout
        RelativeLayout rlOrder = holder.getView(R.id.item_layout);//点击事件
        if ("".equals(info.service_order.order_type)) {
            statusIcon.setImageResource(R.mipmap.icon_flight_go);
        }else if ("".equals(info.service_order.order_type)) {
            statusIcon.setImageResource(R.mipmap.icon_flight_back);
        } else if ("".equals(info.service_order.order_type)) {
            statusIcon.setImageResource(R.mipmap.icon_flight_single);
        }else {
            statusIcon.setImageResource(R.mipmap.icon_flight_change);
        }

        // Only the part before the first space is shown, so a created_at of "A B" displays "A"; a
        // value without a space is shown whole.
        if (StringUtils.isNotEmpty(info.created_at)) {
            if (info.created_at.contains(" ")) {
                orderDateView.setText(info.created_at.split(" ")[0]);//预定时间
            } else {
                orderDateView.setText(info.created_at);//预定时间
            }
        } else {
            // Cleared explicitly so a recycled row does not keep the previous order's date.
            orderDateView.setText("");//预定时间
        }
        String passenName = "";
        // Joins passenger names, appending the separator after every name except the last; a null
        // or empty list leaves the text empty.
        if (info.service_order.flight_order_passengers != null && info.service_order.flight_order_passengers.size() > 0) {
            for (int j = 0; j < info.service_order.flight_order_passengers.size(); j++) {
                if (j != info.service_order.flight_order_passengers.size() - 1) {
                    passenName += info.service_order.flight_order_passengers.get(j).name + "";
                } else {
                    passenName += info.service_order.flight_order_passengers.get(j).name;
                }
            }

        }
        passengerText.setText(passenName);//乘客姓名
        startCity.setText(info.service_order.dept_city);
        endCity.setText(info.service_order.arr_city);
        dateView.setText(info.service_order.dept_date + "" + info.service_order.arr_date);

        if (StringUtils.isNotEmpty(info.service_order.ticket_source) && "etrip".equals(info.service_order.ticket_source)
                && StringUtils.isNotEmpty(info.state) && "".equals(info.state)) {
            priceView.setText("");
        } else {
            // Shows only the integer part of amount, so "123.50" displays "123"; the dot is
            // escaped because split takes a regular expression, and amount must be non-null here.
            priceView.setText("" + info.amount.split("\\.")[0]);
        }
        statusView.setText(info.service_order.state);
        if (StringUtils.isNotEmpty(info.service_order.state) && info.service_order.state.contains("")) {
            statusView.setTextColor(ContextCompat.getColor(mContext, R.color.status_green));
        } else if (!"".equals(info.service_order.state) && !"".equals(info.service_order.state)&& !"".equals(info.service_order.state)
                && !"".equals(info.service_order.state)&& !"".equals(info.service_order.state)&& !"".equals(info.service_order.state)
                && !"".equals(info.service_order.state)&& !"".equals(info.service_order.state)&& !"".equals(info.service_order.state)) {
            statusView.setTextColor(ContextCompat.getColor(mContext, R.color.text_minor_dark_gray));
        } else {
            statusView.setTextColor(ContextCompat.getColor(mContext, R.color.status_orange));
        }
        // The delete area is shown only for orders whose can_disable flag is set.
        if (info.can_disable) {
            rl_delete.setVisibility(View.VISIBLE);
        } else {
            rl_delete.setVisibility(View.GONE);
        }

        // Listeners are set on every bind, so they always refer to the order this row currently
        // shows.
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                ((FlightOrderListActivity)mContext).showRetryDialog(info.no);
                // Closes the swipe menu so the row slides back after the delete request is handed
                // to the activity.
                swipeMenuLayout.closeMenu();
            }
        });
        // Tapping the row body opens the order detail through the hosting activity.
        rlOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                ((FlightOrderListActivity)mContext).openInlandOrderDetail(info);
            }
        });

    }

}
