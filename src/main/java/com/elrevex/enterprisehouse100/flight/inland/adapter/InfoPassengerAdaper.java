/*
 * Lists the passengers on a flight order, one row each with the name and a masked card number. How
 * the number is masked depends on the card type.
 */
package com.elrevex.enterprisehouse100.flight.inland.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoPassenger;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.ArrayList;

/**
 * 机票信息中乘客列表
 */
public class InfoPassengerAdaper extends RecyclerView.Adapter<InfoPassengerAdaper.PassengerViewHolder> {

    private Context context;
    /**
     * Must not be null, since getItemCount and onBindViewHolder read it directly.
     */
    private ArrayList<PlaneInfoPassenger> passengers;

    public InfoPassengerAdaper(Context context, ArrayList<PlaneInfoPassenger> passengers) {
        this.context = context;
        this.passengers = passengers;
    }

    @Override
    public PassengerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_flight_info_passenger, parent, false);
        return new PassengerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PassengerViewHolder h, int position) {
        PlaneInfoPassenger passenger = passengers.get(position);
        h.nameView.setText(passenger.name);
        // Cards of type "NI" are masked by StringUtils.mask with arguments 6 and 4. The non-empty
        // check adds nothing beyond the equals test.
        if (StringUtils.isNotEmpty(passenger.card_type) && "NI".equals(passenger.card_type)) {
            h.idNumberView.setText(StringUtils.mask(passengers.get(position).card_no, 6, 4));

        } else {
            // Numbers shorter than 5 characters are shown as is. For longer ones the second
            // argument is length minus 5, so a 9-character number gives mask(no, 1, 4). The length
            // check keeps that argument from going negative. card_no must not be null for types
            // other than "NI".
            if (passengers.get(position).card_no.length() < 5) {
                h.idNumberView.setText(passengers.get(position).card_no);
            } else {
                h.idNumberView.setText(StringUtils.mask(passengers.get(position).card_no, 1, passengers.get(position).card_no.length() - 5));

            }

        }
    }

    @Override
    public int getItemCount() {
        return passengers.size();
    }

    class PassengerViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView idNumberView;

        public PassengerViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.name);
            idNumberView = (TextView) view.findViewById(R.id.id_number);
        }
    }
}
