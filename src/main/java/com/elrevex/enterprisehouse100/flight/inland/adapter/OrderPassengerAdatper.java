/*
 * Binds CommonContact passengers to RecyclerView rows built from item_lv_train_take, each showing
 * a display name, a certificate line and a delete icon. Each bind reads the passenger's default
 * certificate, which decides both the name format and the certificate text. The adapter never
 * removes rows itself. A tap on the icon passes the row position to isLightColor on whichever of
 * the two order activities is the adapter's context, so that activity must own the shared list,
 * change it and then notify this adapter.
 */
package com.elrevex.enterprisehouse100.flight.inland.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewDoubleOrderActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewOrderActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.RuleTextUtil;
import com.elrevex.enterprisehouse100.unified.personal.bean.Certificate;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

/**
 * 国内机票填写订单页的乘机人列表，删除交给页面处理
 */
public class OrderPassengerAdatper extends RecyclerView.Adapter<OrderPassengerAdatper.PassengerHolder> {
    /**
     * Used both to inflate rows and, through instanceof checks, to reach the hosting activity on
     * delete.
     */
    private Context context;
    /**
     * Shared with the hosting activity; the adapter only reads it, so edits made elsewhere need a
     * notify call before they show.
     */
    private List<CommonContact> passengers;

    public OrderPassengerAdatper(Context context, List<CommonContact> passengers) {
        this.context = context;
        this.passengers = passengers;
    }

    @Override
    public PassengerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_lv_train_take, parent, false);
        return new PassengerHolder(view);
    }

    @Override
    public void onBindViewHolder(PassengerHolder holder, final int position) {
        CommonContact passenger = passengers.get(position);
        // Fetched once per bind and reused for both the name rule and the certificate line; it may
        // be null.
        Certificate cert = passenger.getDefaultCertificate();
        // Passport holders are shown as "surname given_name", like the other passenger lists.
        String name = passenger.name;
        // Uses passenger.name unless the default certificate's flight_id_type is "PP" and both
        // surname and given_name are non-empty. For example, surname "ZHANG" with given_name "SAN"
        // shows "ZHANG SAN", but an empty given_name keeps name.
        if (cert != null && "PP".equals(cert.flight_id_type) && StringUtils.isNotEmpty(passenger.surname) && StringUtils.isNotEmpty(passenger.given_name)) {
            name = passenger.surname + " " + passenger.given_name;
        }
        // Child passengers get the 儿童 suffix after whichever name was chosen above.
        holder.nameView.setText(passenger.isChild ? name + "(儿童)" : name);
        // A passenger without a default certificate still renders, with placeholder text in place
        // of a type and number.
        if (cert == null) {
            holder.idView.setText("暂无证件信息");
        } else {
            // The label is whatever RuleTextUtil.mapCabinCode returns for the certificate type,
            // followed by the certificate number.
            holder.idView.setText(RuleTextUtil.mapCabinCode(cert.flight_id_type) + ": " + cert.no);
        }
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the context is neither order activity, the tap does nothing.
                if (context instanceof PlaneNewOrderActivity) {
                    ((PlaneNewOrderActivity) context).isLightColor(position);
                } else if (context instanceof PlaneNewDoubleOrderActivity) {
                    ((PlaneNewDoubleOrderActivity) context).isLightColor(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty rather than throwing.
        return passengers == null ? 0 : passengers.size();
    }

    class PassengerHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView idView;
        private ImageView deleteView;

        PassengerHolder(View view) {
            super(view);
            deleteView = (ImageView) view.findViewById(R.id.train_take_iv_delete);
            nameView = (TextView) view.findViewById(R.id.train_take_tv_name);
            idView = (TextView) view.findViewById(R.id.train_take_tv_id);
        }
    }
}
