/*
 * List adapter for the passengers whose tickets can be changed; each row shows a name, a document
 * number and a check icon driven by the bean's isSelect. Tapping a row flips isSelect, adjusts the
 * owning PlaneChangeActivity's selectedCount by one and asks it to reprice. The context must
 * therefore be that activity.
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
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneChangeActivity;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneChangePsBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoPassenger;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

/**
 * 改签页选择新航班后的可改签乘机人列表。点击切换选中，并更新页面的选中人数和改签费用
 */
public class ChangePassengerAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<PlaneChangePsBean> changePassengers;
    /**
     * Used only to look up document numbers by passenger name.
     */
    private List<PlaneInfoPassenger> orderPassengers;

    /**
     * @param orderPassengers 订单乘客，用于补全证件号
     */
    public ChangePassengerAdapter(Context context, List<PlaneChangePsBean> changePassengers, List<PlaneInfoPassenger> orderPassengers) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.changePassengers = changePassengers;
        this.orderPassengers = orderPassengers;
    }

    /**
     * Replaces the list but leaves the activity's selectedCount alone, so the caller must keep
     * that count in step with the new list's isSelect flags.
     */
    public void setData(List<PlaneChangePsBean> changePassengers) {
        this.changePassengers = changePassengers;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return changePassengers == null ? 0 : changePassengers.size();
    }

    @Override
    public Object getItem(int position) {
        return changePassengers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_flight_select_passenger, null);
        }
        final PlaneChangePsBean passenger = changePassengers.get(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(passenger.name);
        ((TextView) convertView.findViewById(R.id.number)).setText(cardNumber(passenger));
        ((ImageView) convertView.findViewById(R.id.check)).setImageResource(passenger.isSelect
                ? R.mipmap.approval_person_icon_select : R.mipmap.approval_person_icon_unselect);
        // The listener is set again on each bind, so a recycled row acts on the passenger now at
        // this position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passenger.isSelect = !passenger.isSelect;
                PlaneChangeActivity activity = (PlaneChangeActivity) context;
                // Counted incrementally, so the count is right only if it matched the isSelect
                // flags when the list was set.
                activity.selectedCount += passenger.isSelect ? 1 : -1;
                activity.updatePrices();
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    private String cardNumber(PlaneChangePsBean passenger) {
        // A non-empty newCardNum wins; with no order passengers, newCardNum is returned even when
        // null or empty.
        if (StringUtils.isNotEmpty(passenger.newCardNum) || orderPassengers == null) {
            return passenger.newCardNum;
        }
        // Otherwise, the first order passenger with an equal name supplies card_no. Duplicate
        // names all get the first one's number, and no match gives "".
        for (PlaneInfoPassenger p : orderPassengers) {
            if (p.name != null && p.name.equals(passenger.name)) {
                return p.card_no;
            }
        }
        return "";
    }
}
