/*
 * Shows the passengers of a double-leg booking, each row holding a name, a document type label
 * from RuleTextUtil.mapCabinCode and a partly masked document number. The adapter is built with a
 * PlaneDoubleInfoActivity and keeps a reference to the list it is given.
 */
package com.elrevex.enterprisehouse100.flight.inland.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneDoubleInfoActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.RuleTextUtil;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoPassenger;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 机票预订信息机票适配器
 */

public class PlaneInfoPassengerAdapter extends BaseAdapter{
    private Context ct;
    private List<PlaneInfoPassenger> passengers;

    public PlaneInfoPassengerAdapter(PlaneDoubleInfoActivity context, List<PlaneInfoPassenger> passengers){
        ct = context;
        this.passengers = passengers;
    }

    @Override
    public int getCount() {
        // A null list is replaced with an empty one here rather than in the constructor, so
        // getItem and getView depend on getCount having run first.
        if (passengers == null) {
            passengers = new ArrayList<>();
        }
        return passengers.size();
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
        PassengerViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(ct).inflate(R.layout.item_double_plane_info_ps, null);
            viewHolder = new PassengerViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (PassengerViewHolder) convertView.getTag();
        }
        viewHolder.nameView.setText(formatName(passengers.get(position).name));
        viewHolder.idTypeView.setText(RuleTextUtil.mapCabinCode(passengers.get(position).card_type));
        // Type "NI" numbers go through StringUtils.mask with 6 and 4; other types shorter than 5
        // characters are shown whole, and longer ones use 1 and length - 5, e.g. a 9-character
        // number gets mask(no, 1, 4). The length check keeps that last argument from going
        // negative.
        if (StringUtils.isNotEmpty(passengers.get(position).card_type) && "NI".equals(passengers.get(position).card_type)) {
            viewHolder.idNumberView.setText(StringUtils.mask(passengers.get(position).card_no, 6, 4));
        }else {
            if (passengers.get(position).card_no.length() < 5) {
                viewHolder.idNumberView.setText(passengers.get(position).card_no);
            }else {
                viewHolder.idNumberView.setText(StringUtils.mask(passengers.get(position).card_no, 1, passengers.get(position).card_no.length() - 5));
            }
        }
        return convertView;
    }

    /**
     * Names that StringUtils.isEmpty reports as empty become a single space.
     */
    private String formatName(String name) {
        return StringUtils.isEmpty(name) ? " " : name;
    }

    /**
     * Looks up the three row views once per inflated row so later binds skip findViewById.
     */
    class PassengerViewHolder{

        private TextView nameView;
        private TextView idTypeView;
        private TextView idNumberView;

        public PassengerViewHolder(View convertView) {
            nameView = (TextView) convertView.findViewById(R.id.name);
            idTypeView = (TextView) convertView.findViewById(R.id.id_type);
            idNumberView = (TextView) convertView.findViewById(R.id.id_number);
        }
    }
}
