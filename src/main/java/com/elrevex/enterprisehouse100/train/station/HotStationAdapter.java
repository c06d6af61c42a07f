/*
 * Renders the hot-stations grid. It copies the given stations and draws each one as a cell,
 * treating a nameless final cell as an expand or collapse toggle instead of a station. Both the
 * toggle's arrow and its click are decided by index, with index 8 standing for the collapsed
 * state. Clicks go to StationCallback, which expands, collapses or picks a station.
 */
package com.elrevex.enterprisehouse100.train.station;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * description: 浏览城市列表适配器
 *
 */

public class HotStationAdapter extends BaseAdapter {
    private Context context;
    private StationCallback listener;   //站点点击回调
    private LayoutInflater inflater;
    public boolean expanded;    //是否展示全部城市
    /**
     * Filled once from the constructor; a null argument leaves the grid empty.
     */
    private List<TrainStation> hotStations = new ArrayList<>(); //热门列表

    public HotStationAdapter(Context context, StationCallback listener, boolean expanded, List<TrainStation> hotStations){
        this.context = context;
        this.listener = listener;
        this.expanded = expanded;
        inflater = LayoutInflater.from(context);
        if (hotStations != null){
            this.hotStations.addAll(hotStations);
        }
    }

    @Override
    public int getCount() {
        return hotStations.size();
    }

    @Override
    public Object getItem(int position) {
        return hotStations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        HotViewHolder hotViewHolder;
        // Inflates only when no recycled cell is offered; otherwise the holder kept in the tag is
        // reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_gv_car_city_hot, parent, false);
            hotViewHolder = new HotViewHolder(convertView);
            convertView.setTag(hotViewHolder);
        } else {
            hotViewHolder = (HotViewHolder) convertView.getTag();
        }

        hotViewHolder.nameText.setText(hotStations.get(position).name);
        // A cell is the toggle only when it is last, past index 0 and nameless; every other cell
        // hides the arrow, which recycled cells need. With nine entries whose ninth is blank, the
        // toggle sits at index 8 and shows the down arrow; a blank last entry at any other index
        // shows the up arrow.
        if (position != 0 && position == hotStations.size() - 1 &&
                StringUtils.isEmpty(hotStations.get(position).name)) {
            hotViewHolder.arrowIcon.setVisibility(View.VISIBLE);
            if (position == 8) {
                hotViewHolder.arrowIcon.setImageResource(R.mipmap.icon_arrow_down_gray);
            } else {
                hotViewHolder.arrowIcon.setImageResource(R.mipmap.icon_arrow_up_gray);
            }
        } else {
            hotViewHolder.arrowIcon.setVisibility(View.GONE);
        }

        //热门item点击
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 8 with no name is tested first, so a blank cell there expands the grid. A
                // blank last cell anywhere else collapses it, and every other cell, including a
                // named one at index 8, is picked as a station.
                if (position == 8 && StringUtils.isEmpty(hotStations.get(position).name)){
                    //展开热门站点
                    listener.onSureClicked();
                } else if (position == hotStations.size() - 1 &&
                        StringUtils.isEmpty(hotStations.get(position).name)) {
                    //收起热门站点
                    listener.onResetClicked();
                } else {
                    //站点点击回调
                    listener.onStationPicked(hotStations.get(position));
                }
            }
        });

        return convertView;
    }

    /**
     * 热门列表item布局持有view
     */
    public class HotViewHolder {
        private ImageView arrowIcon;    //最后一行箭头图标
        private TextView nameText;  //城市名称文本

        public HotViewHolder(View convertView) {
            arrowIcon = (ImageView) convertView.findViewById(R.id.unified_hot_iv_arrow);
            nameText = (TextView)convertView.findViewById(R.id.unified_hot_tv_name);
        }
    }
}
