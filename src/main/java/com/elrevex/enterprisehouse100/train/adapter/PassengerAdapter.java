/*
 * Renders the passengers of a train booking page. Each row shows the name, with a child mark when
 * isChild is set, and the default certificate, or a placeholder when there is none. The list is
 * the caller's own reference, not a copy, so the caller's changes appear after a refresh. The
 * delete icon does not change the list; it passes the row position to the host activity given as
 * the context.
 */
package com.elrevex.enterprisehouse100.train.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.train.activity.TrainOrderActivityKT;
import com.elrevex.enterprisehouse100.train.activity.TrainRobOrderActivityKT;
import com.elrevex.enterprisehouse100.unified.personal.bean.Certificate;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;

import java.util.List;

/**
 * 火车票下单页的乘车人列表，删除图标把位置交给宿主页面
 */
public class PassengerAdapter extends BaseAdapter {

    /**
     * Used only by the delete handler to reach the host activity.
     */
    private final Context context;
    private final LayoutInflater inflater;
    private final List<CommonContact> passengers;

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
            convertView = inflater.inflate(R.layout.item_lv_train_take, parent, false);
        }
        // Rows are recycled through convertView, so every text and the click listener are set
        // again for each position.
        CommonContact contact = passengers.get(position);
        TextView nameView = (TextView) convertView.findViewById(R.id.train_take_tv_name);
        TextView idView = (TextView) convertView.findViewById(R.id.train_take_tv_id);
        ImageView deleteView = (ImageView) convertView.findViewById(R.id.train_take_iv_delete);

        nameView.setText(contact.isChild ? contact.name + "（儿童）" : contact.name);
        Certificate certificate = contact.getDefaultCertificate();
        if (certificate == null) {
            idView.setText("暂无证件信息");
        } else {
            // The kind prefix is dropped when kind_name is null: kind_name "Passport" with no
            // "E123" gives "Passport: E123", while a null kind_name gives just "E123".
            idView.setText((certificate.kind_name == null ? "" : certificate.kind_name + ": ") + certificate.no);
        }
        // The position is captured on each bind. A grab-order host receives it through
        // isLightColor and a normal order host through removePassenger; any other context ignores
        // the click.
        deleteView.setOnClickListener(v -> {
            if (context instanceof TrainRobOrderActivityKT) {
                ((TrainRobOrderActivityKT) context).isLightColor(position);
            } else if (context instanceof TrainOrderActivityKT) {
                ((TrainOrderActivityKT) context).removePassenger(position);
            }
        });
        return convertView;
    }
}
