/*
 * Lists the bus order's passengers from a list owned by the caller, showing each name, the default
 * certificate and a mark for the ticket collector. Taps on the mark or on the delete icon are
 * forwarded, with the row position, to the hosting BusOrderActivityKT. That activity must be the
 * context given to the constructor.
 */
package com.elrevex.enterprisehouse100.bus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.bus.activity.BusOrderActivityKT;
import com.elrevex.enterprisehouse100.unified.personal.bean.Certificate;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;

import java.util.List;

/**
 * 汽车票下单的乘车人：姓名、证件，可设为取票人（isDefCollet），可删除
 */
public class PassengerAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied. The owner must call notifyDataSetChanged after changing the
     * list.
     */
    private List<CommonContact> passengers;

    public PassengerAdapter(Context context, List<CommonContact> passengers) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.passengers = passengers;
    }

    @Override
    public int getCount() {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_bus_order_passenger, parent, false);
        }
        CommonContact passenger = passengers.get(position);
        ((TextView) convertView.findViewById(R.id.bus_passenger_tv_name)).setText(passenger.name);
        // Card text is the kind name, a space and the number, so kind "身份证" with number "123"
        // shows "身份证 123". A null kind shows only the number, and a passenger without a default
        // certificate shows nothing.
        Certificate certificate = passenger.getDefaultCertificate();
        ((TextView) convertView.findViewById(R.id.bus_passenger_tv_card)).setText(certificate == null ? ""
                : (certificate.kind_name == null ? "" : certificate.kind_name + " ") + certificate.no);
        ImageView defaultView = (ImageView) convertView.findViewById(R.id.bus_passenger_iv_default);
        // The filled choice icon marks the passenger whose isDefCollet is true.
        defaultView.setImageResource(passenger.isDefCollet ? R.mipmap.icon_choice_select : R.mipmap.icon_choice_normal);
        // Listeners are set again on every call because convertView is recycled between rows. Each
        // listener captures the final position of the row it is bound to at that moment.
        convertView.findViewById(R.id.bus_passenger_ll_default).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                ((BusOrderActivityKT) context).selectDefaultPassenger(position);
            }
        });
        // The delete icon forwards the position to the host's isLightColor. The cast throws
        // ClassCastException if the adapter was built with any other kind of context.
        convertView.findViewById(R.id.bus_passenger_iv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                ((BusOrderActivityKT) context).isLightColor(position);
            }
        });
        return convertView;
    }
}
