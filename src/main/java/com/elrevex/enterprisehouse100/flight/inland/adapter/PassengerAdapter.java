/*
 * Feeds a ListView with an order's PlaneInfoPassenger entries, each row showing the name, card
 * number and a check icon. Selection is stored on the passenger objects themselves. A row tap
 * flips isSelect and redraws the list, so whoever holds the same list reads the chosen passengers
 * straight from it afterwards.
 */
package com.elrevex.enterprisehouse100.flight.inland.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoPassenger;

import java.util.List;

/**
 * 改签页的订单乘机人列表，点击切换是否改签该乘机人
 */
public class PassengerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<PlaneInfoPassenger> passengers;

    public PassengerAdapter(Context context, List<PlaneInfoPassenger> passengers) {
        this.inflater = LayoutInflater.from(context);
        this.passengers = passengers;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows. getItem and getView are then never asked for a position, so
        // they need no null check.
        return passengers == null ? 0 : passengers.size();
    }

    @Override
    public Object getItem(int position) {
        return passengers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is. Every text, the icon and the click listener are set
        // again below, so it never keeps the previous passenger's data.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_flight_select_passenger, null);
        }
        final PlaneInfoPassenger passenger = passengers.get(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(passenger.name);
        ((TextView) convertView.findViewById(R.id.number)).setText(passenger.card_no);
        ((ImageView) convertView.findViewById(R.id.check)).setImageResource(passenger.isSelect
                ? R.mipmap.approval_person_icon_select : R.mipmap.approval_person_icon_unselect);
        // A new listener is attached on every getView so that it closes over the passenger now
        // bound to this row, not one from an earlier reuse.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passenger.isSelect = !passenger.isSelect;
                // The check icon is derived from isSelect only inside getView, so a full redraw is
                // what makes the toggle visible.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
