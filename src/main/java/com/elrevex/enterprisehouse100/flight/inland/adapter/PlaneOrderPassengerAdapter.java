/*
 * Lists the passengers on an order-payment screen, showing name, document type label and a partly
 * masked document number per row. When childMode is on, a child tag is shown for passengers whose
 * birthday gives a RuleTextUtil.yearsSince result inside a fixed band. The list is held by
 * reference, and a null list becomes empty inside getCount, which getItem and getView rely on
 * having run first.
 */
package com.elrevex.enterprisehouse100.flight.inland.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.activity.RuleTextUtil;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoPassenger;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.view.TextBorderView;

import java.util.ArrayList;
import java.util.List;

public class PlaneOrderPassengerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<PlaneInfoPassenger> passengers;
    private boolean childMode;// 是否添加儿童标签模式

    public PlaneOrderPassengerAdapter(Context context, List<PlaneInfoPassenger> ps) {
        this.context = context;
        this.passengers = ps;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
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
    public View getView(int position, View view, ViewGroup parent) {
        OrderPassengerViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_plane_orderpay_passenger, null);
            holder = new OrderPassengerViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (OrderPassengerViewHolder) view.getTag();
        }

        // A null entry skips all binding, so the row keeps the text and child tag it already
        // holds.
        if (passengers.get(position) != null) {
            // Both bounds are strict, so a yearsSince result of exactly 1 or 12 hides the tag;
            // with childMode off it is always hidden.
            if (childMode && RuleTextUtil.yearsSince(passengers.get(position).birthday) > 1 && RuleTextUtil.yearsSince(passengers.get(position).birthday) < 12) {
                holder.childView.setVisibility(View.VISIBLE);
            }else {
                holder.childView.setVisibility(View.GONE);
            }
            holder.nameView.setText(passengers.get(position).name);
            // Same masking rule as the booking passenger list: "NI" uses mask(no, 6, 4), other
            // numbers under 5 characters are shown whole, and longer ones use mask(no, 1, length -
            // 5), e.g. 7 characters give mask(no, 1, 2).
            if (StringUtils.isNotEmpty(passengers.get(position).card_type) && "NI".equals(passengers.get(position).card_type)) {
                holder.numberView.setText(StringUtils.mask(passengers.get(position).card_no, 6, 4));
            }else {
                if (passengers.get(position).card_no.length() < 5) {
                    holder.numberView.setText(passengers.get(position).card_no);
                }else {
                    holder.numberView.setText(StringUtils.mask(passengers.get(position).card_no, 1, passengers.get(position).card_no.length() - 5));
                }
            }
            holder.idTypeView.setText(RuleTextUtil.mapCabinCode(passengers.get(position).card_type));
        }
        return view;
    }

    class OrderPassengerViewHolder{

        private TextView nameView;
        private TextView numberView;
        private TextView idTypeView;
        private TextBorderView childView;

        public OrderPassengerViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.name);
            numberView = (TextView) view.findViewById(R.id.number);
            idTypeView = (TextView) view.findViewById(R.id.id_type);
            childView = (TextBorderView) view.findViewById(R.id.is_child);
        }
    }

    /**
     * Sets whether child tags may show; it does not notify, so existing rows change only when they
     * next rebind.
     */
    public void setChildMode(boolean mode) {
        this.childMode = mode;
    }

}
