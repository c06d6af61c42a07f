/*
 * Line list for the subway filter popup: it copies the given lines into its own list and
 * highlights the row at checkedPos. setData and setCheckedPos both call notifyDataSetChanged
 * themselves, so callers need no extra refresh.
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

import java.util.ArrayList;
import java.util.List;

/**
 * 酒店列表地铁筛选弹框左侧的线路列表
 */
public class RailwayMainAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Owned list that setData refills; getList returns it directly, so outside edits change the
     * rows from the next refresh on.
     */
    private final List<RailWayStationBean.DataBean.LinesBean> list = new ArrayList<>();
    /**
     * -1 matches no row. setData leaves it untouched, so after new data the same index stays
     * highlighted.
     */
    private int checkedPos = -1;

    /**
     * The raw List is added without a type check; its elements are read as LinesBean only when a
     * row is drawn.
     */
    public RailwayMainAdapter(Context context, List lines) {
        this.context = context;
        setData(lines);
    }

    public void setData(List lines) {
        // Clearing first makes each call a replacement rather than an append; a null argument
        // leaves the list empty.
        list.clear();
        if (lines != null) {
            list.addAll(lines);
        }
        notifyDataSetChanged();
    }

    public List<RailWayStationBean.DataBean.LinesBean> getList() {
        return list;
    }

    public void setCheckedPos(int checkedPos) {
        this.checkedPos = checkedPos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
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
        name.setText(list.get(position).getLine());
        // Both color branches are set on each call, so recycled rows lose an old highlight.
        boolean checked = position == checkedPos;
        name.setTextColor(ContextCompat.getColor(context, checked ? R.color.text_blue : R.color.text_main_black));
        convertView.setBackgroundColor(ContextCompat.getColor(context, checked ? R.color.white : R.color.background_light_gray));
        return convertView;
    }
}
