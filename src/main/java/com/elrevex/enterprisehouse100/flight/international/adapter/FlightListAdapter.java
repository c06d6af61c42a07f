/*
 * Binds each international flight order to one row of an order list through BaseQuickAdapter,
 * whose convert callback receives a recycled holder and the order at that position. convert looks
 * up the row's views, then fills the order date, passenger names, cities, price, travel times,
 * status colour and the delete and detail click handlers from the order and its nested
 * service_order. An order_type of "2" gets the round-trip layout with outbound and return
 * departure times. Other orders show first departure and last arrival. The host context must be a
 * FlightOrderListActivity, because both click handlers cast mContext to it.
 */
package com.elrevex.enterprisehouse100.flight.international.adapter;

import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.FlightOrderListActivity;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderBean;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout;

import java.util.List;

/**
 * @package com.elrevex.enterprisehouse100.flight.international.adapter
 * @ClassName: FlightListAdapter
 */
public class FlightListAdapter extends BaseQuickAdapter<FlightOrderBean, BaseViewHolder> {

    /**
     * Passes the row layout and the initial list, which may be null, straight to BaseQuickAdapter,
     * which inflates the layout per row and calls convert for each position.
     */
    public FlightListAdapter(int layoutResId, @Nullable List<FlightOrderBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, final FlightOrderBean order) {

        // Rows are recycled, so any view not set during this call keeps whatever the previously
        // bound order left in it.
        TextView orderDate = holder.getView(R.id.order_date);
        TextView passengerText = holder.getView(R.id.passenger_text);
        TextView orderStatus = holder.getView(R.id.order_status);
        TextView startCity = holder.getView(R.id.start_city);
        TextView endCity = holder.getView(R.id.end_city);
        TextView price = holder.getView(R.id.price);
        TextView date = holder.getView(R.id.date);
        TextView backDate = holder.getView(R.id.back_date);
        ImageView iconStatus = holder.getView(R.id.icon_status);
        RelativeLayout swipeDelete = holder.getView(R.id.rl_swipe_delete);
        TextView deleteText = holder.getView(R.id.hotel_order_tv_delete);
        SwipeMenuLayout listItem = holder.getView(R.id.list_item);
        RelativeLayout itemLayout = holder.getView(R.id.item_layout);
        ImageView goAndBackImage = holder.getView(R.id.image_go_and_back);


        // Keeps only the text before the first space, so a created_at of the form "yyyy-MM-dd
        // HH:mm:ss" shows its date part. A value without a space is shown whole, and an empty one
        // clears the field.
        if (StringUtils.isNotEmpty(order.created_at)) {
            if (order.created_at.contains(" ")) {
                orderDate.setText(order.created_at.split(" ")[0]);
            } else {
                orderDate.setText(order.created_at);
            }
        } else {
            orderDate.setText("");
        }
        // Joins "first_name lasts_name" for each passenger with the enumeration comma 、 and adds
        // none after the last, so two passengers give "A B、C D". A missing service_order or an
        // empty passenger list leaves the string empty.
        String passengerNames = "";
        if (order.service_order != null && order.service_order.international_flight_passengers != null
                && order.service_order.international_flight_passengers.size() > 0) {
            for (int i = 0; i < order.service_order.international_flight_passengers.size(); i++) {
                if (i != order.service_order.international_flight_passengers.size() - 1) {
                    passengerNames = passengerNames + order.service_order.international_flight_passengers.get(i).first_name +
                            " " + order.service_order.international_flight_passengers.get(i).lasts_name + "、";
                } else {
                    passengerNames = passengerNames + order.service_order.international_flight_passengers.get(i).first_name
                            + " " + order.service_order.international_flight_passengers.get(i).lasts_name;
                }
            }
        }
        if (StringUtils.isEmpty(passengerNames)) {
            passengerText.setText("");
        } else {
            passengerText.setText(passengerNames);
        }

        // dept_city, arr_city and the order's amount are dereferenced without checks, so they must
        // be non-null whenever service_order is present.
        if (order.service_order != null) {
            orderStatus.setText(order.service_order.state);

            // Only the text before the first "/" is shown, so a city value of "A/B" displays as
            // "A".
            startCity.setText(order.service_order.dept_city.contains("/") ? order.service_order.dept_city.split("/")[0] : order.service_order.dept_city);
            endCity.setText(order.service_order.arr_city.contains("/") ? order.service_order.arr_city.split("/")[0] : order.service_order.arr_city);
            // Drops the fractional part of amount without rounding, so "1280.50" becomes "¥1280".
            // An amount without a dot is shown whole.
            price.setText("¥" + order.amount.split("\\.")[0]);
            // Shown only with at least one segment. This range text is replaced below whenever the
            // segment list is non-empty.
            if (order.service_order.international_flight_segments != null
                    && order.service_order.international_flight_segments.size() > 0
                    && order.service_order.international_flight_segments.get(0).org_time != null) {
                // Joins the date part (before "T") of the first segment's departure time and the
                // last segment's arrival time, with "至" (to) between them.
                date.setText(order.service_order.international_flight_segments.get(0).org_time.split("T")[0] + " 至"
                        + " " + order.service_order.international_flight_segments.get(order.service_order.international_flight_segments.size() - 1).dst_time.split("T")[0]);
            } else {
                date.setText("");
            }
        }

        if (order != null && order.service_order != null) {
            if (order.service_order.international_flight_segments != null
                    && order.service_order.international_flight_segments.size() > 0) {
                // Order type "2" takes the outbound departure from the first segment and the
                // return departure from a segment whose voyage_no is "2" and segment_no is "0". If
                // several segments match, the last one wins. If none matches, the back-date field
                // is blank.
                if ("2".equals(order.service_order.order_type)) {
                    String returnTime = "";
                    for (int i = 0; i < order.service_order.international_flight_segments.size(); i++) {
                        if ("2".equals(order.service_order.international_flight_segments.get(i).voyage_no) && "0".equals(order.service_order.international_flight_segments.get(i).segment_no)) {
                            returnTime = "返程时间:" + formatDateTime(order.service_order.international_flight_segments.get(i).org_time);
                        }

                    }
                    date.setText("去程时间:" + formatDateTime(order.service_order.international_flight_segments.get(0).org_time));
                    backDate.setText(returnTime);
                    iconStatus.setVisibility(View.GONE);
                    goAndBackImage.setImageResource(R.mipmap.flight_go_and_back_arrow);
                } else {
                    // Any other order_type shows the single-trip icon and the plain right arrow.
                    // With a single segment, both the departure and arrival times come from that
                    // one segment.
                    iconStatus.setVisibility(View.VISIBLE);
                    iconStatus.setImageResource(R.mipmap.icon_flight_single);
                    date.setText("出行时间:" + formatDateTime(order.service_order.international_flight_segments.get(0).org_time));
                    backDate.setText("到达时间:" + formatDateTime(order.service_order.international_flight_segments.get(order.service_order.international_flight_segments.size() - 1).dst_time));
                    goAndBackImage.setImageResource(R.mipmap.icon_plane_right_arrow_gray);
                }
            }
            // Any state containing "完成" (completed) is green. The listed pending, ticketing,
            // refund and rebooking states are orange. Everything else, including an empty state,
            // is dark gray. The match is exact string equality.
            if (StringUtils.isNotEmpty(order.service_order.state) && order.service_order.state.contains("完成")) {
                orderStatus.setTextColor(ContextCompat.getColor(mContext, R.color.status_green));
            } else {
                if ("待支付".equals(order.service_order.state) || "待出票".equals(order.service_order.state) ||
                        "出票中".equals(order.service_order.state) || "退款待确认".equals(order.service_order.state) ||
                        "改签待支付".equals(order.service_order.state) || "改签待确认".equals(order.service_order.state) ||
                        "待退款".equals(order.service_order.state) || "已支付".equals(order.service_order.state) ||
                        "改签申请中".equals(order.service_order.state)) {
                    orderStatus.setTextColor(ContextCompat.getColor(mContext, R.color.status_orange));
                } else {
                    orderStatus.setTextColor(ContextCompat.getColor(mContext, R.color.text_minor_dark_gray));
                }
            }
            price.setText("¥" + order.amount.split("\\.")[0]);

            // can_disable only controls whether the swipe-out delete area is visible. Its click
            // listener is attached either way.
            if (order.can_disable) {
                swipeDelete.setVisibility(View.VISIBLE);
            } else {
                swipeDelete.setVisibility(View.GONE);
            }
            // Each bind that has a service_order replaces both listeners. They capture the final
            // order parameter, so they act on the order bound in that call.
            swipeDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FlightOrderListActivity) mContext).showRetryDialog(order.no);
                }
            });

            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FlightOrderListActivity) mContext).openIntlOrderDetail(order);
                }
            });
        } else {
            // Without a service_order, the delete area is hidden and the listed text fields are
            // cleared, so a recycled row does not show the previous order's values there.
            swipeDelete.setVisibility(View.GONE);
            orderDate.setText("");
            passengerText.setText("");
            orderStatus.setText("");
            startCity.setText("");
            price.setText("");
            endCity.setText("");
            date.setText("");
        }
    }

    /**
     * 格式化时间
     */
    private String formatDateTime(String time) {
        // Cuts everything from the first ".", drops the last three characters and turns "T" into a
        // space, so "yyyy-MM-ddTHH:mm:ss.f" becomes "yyyy-MM-dd HH:mm". The input must carry
        // seconds, because the final three characters are assumed to be ":ss". A null or empty
        // input returns "".
        if (TextUtils.isEmpty(time)) {
            return "";
        } else {
            //2018-07-13T12:30:00.0
            String timeNoFraction = time.split("\\.")[0];
            return timeNoFraction.substring(0, timeNoFraction.length() - 3).replace("T", " ");
        }
    }
}
