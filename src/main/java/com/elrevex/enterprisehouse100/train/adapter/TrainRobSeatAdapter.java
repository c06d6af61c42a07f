/*
 * Lists seat classes for the ticket-grabbing screen, each row with a name, a price and a select
 * icon that reflects the seat's isSelect flag. Only the icon gets a click listener, built with
 * this adapter and the position. onSeatClick hands the seat to toggleSeat on the hosting
 * TrainRobSeatActivity. This adapter never changes the flag itself, so the icon updates only when
 * the list is rebound.
 */
package com.elrevex.enterprisehouse100.train.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter;
import com.elrevex.enterprisehouse100.adapter.ViewHolder;
import com.elrevex.enterprisehouse100.train.activity.TrainRobSeatActivity;
import com.elrevex.enterprisehouse100.train.bean.trainlist.Seat;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

/**
 *	抢票 选择坐席适配器 
 */
public class TrainRobSeatAdapter extends BaseListAdapter<Seat> {

	public TrainRobSeatAdapter(Context context, List<Seat> datas) {
		super(context, datas);
	}

	@Override
	public int getLayoutId(int position) {
		return R.layout.item_lv_train_rob_seat;
	}

	@Override
	public void convert(ViewHolder holder, int position) {
		Seat data = lists.get(position);
		((TextView) holder.getView(R.id.train_rob_seat_tv_seat_name)).setText(data.seatName);
		((TextView) holder.getView(R.id.train_rob_seat_tv_seat_price)).setText("¥" + StringUtils.formatPrice(data.price));
		// Both branches set an image, so a reused row always shows this seat's own state.
		if (data.isSelect) {
			((ImageView) holder.getView(R.id.train_rob_seat_iv_select)).setImageResource(R.mipmap.icon_select_select);
		} else {
			((ImageView) holder.getView(R.id.train_rob_seat_iv_select)).setImageResource(R.mipmap.icon_select_normal);
		}
	}

	@Override
	public void bindListeners(ViewHolder holder, int position) {
		holder.getView(R.id.train_rob_seat_iv_select).setOnClickListener(new OrderListErrorListener(this, position));
	}

	/**
	 * context must be a TrainRobSeatActivity, since any other Context fails this cast.
	 */
	final void onSeatClick(int position, View view) {
		((TrainRobSeatActivity)context).toggleSeat(lists.get(position));
	}

}
