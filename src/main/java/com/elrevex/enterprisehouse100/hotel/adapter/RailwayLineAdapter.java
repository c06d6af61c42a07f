/*
 * List adapter for subway lines that highlights one row by index, with blue text on white for the
 * checked row and dark text on light gray for the others. setCheckedPosition only stores the index
 * and never refreshes, so the caller has to call notifyDataSetChanged for the change to show.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.hotel.bean.adapterbean.RailWayStationBean;

import java.util.List;

/**
 * 地铁站选择页左侧的线路列表，选中的线路高亮
 */
public class RailwayLineAdapter extends BaseAdapter {

    private final Context context;
    private final List<RailWayStationBean.DataBean.LinesBean> lines;
    /**
     * Starts at -1, which matches no row, so nothing is highlighted until a position is set.
     */
    private int checkedPosition = -1;

    public RailwayLineAdapter(Context context, List<RailWayStationBean.DataBean.LinesBean> lines) {
        this.context = context;
        this.lines = lines;
    }

    public void setCheckedPosition(int checkedPosition) {
        this.checkedPosition = checkedPosition;
    }

    @Override
    public int getCount() {
        // A null line list shows as an empty list.
        return lines == null ? 0 : lines.size();
    }

    @Override
    public Object getItem(int position) {
        return lines.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_lv_railway_line, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.railway_line_tv_name);
        name.setText(lines.get(position).getLine());
        // Text and background colors are both set on every call, so a recycled row that was
        // highlighted is reset to the plain colors.
        boolean checked = position == checkedPosition;
        name.setTextColor(ContextCompat.getColor(context, checked ? R.color.text_blue : R.color.text_main_black));
        convertView.setBackgroundColor(ContextCompat.getColor(context, checked ? R.color.white : R.color.background_light_gray));
        return convertView;
    }
}
