/*
 * Renders the history section of the train-station picker. It copies the given stations into its
 * own list and draws each one as a row whose style and click depend on its index: index 0 is the
 * location row, the last row works as a clear-all control, and the rows between carry a delete
 * icon. Clicks are not handled here but passed to StationCallback, whose implementer deletes
 * entries, clears the history, relocates or picks a station.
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

public class HistoryStationAdapter extends BaseAdapter {
    private Context context;
    private StationCallback listener;   //站点点击回调
    private LayoutInflater inflater;
    /**
     * Filled only from the constructor argument, and a null argument leaves it empty, so getCount
     * returns zero.
     */
    private List<TrainStation> historyStations = new ArrayList<>(); //历史列表

    public HistoryStationAdapter(Context context, StationCallback listener, List<TrainStation> historyStations){
        this.context = context;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        if (historyStations != null){
            this.historyStations.addAll(historyStations);
        }
    }

    @Override
    public int getCount() {
        return historyStations.size();
    }

    @Override
    public Object getItem(int position) {
        return historyStations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index serves as the id, so an id points to the same station only while the list
        // is unchanged.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        HistoryViewHolder historyViewHolder;
        // Inflates only when no recycled row is offered; the holder stored in the tag avoids
        // repeating the view lookups when a row is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_gv_car_city_history, parent, false);
            historyViewHolder = new HistoryViewHolder(convertView);
            convertView.setTag(historyViewHolder);
        } else {
            historyViewHolder = (HistoryViewHolder) convertView.getTag();
        }

        historyViewHolder.nameText.setText(historyStations.get(position).name);
        // Every branch sets both the text colour and the icon visibility, because a recycled row
        // may still carry the styling of another index. With four rows, row 0 gets the location
        // icon, rows 1 and 2 get clear icons, and row 3 is blue with no icons.
        if (position == 0) {
            historyViewHolder.nameText.setTextColor(context.getResources().getColor(R.color.text_main_blue));
            historyViewHolder.localIcon.setVisibility(View.VISIBLE);
            historyViewHolder.clearIcon.setVisibility(View.GONE);
        } else {
            historyViewHolder.nameText.setTextColor(context.getResources().getColor(R.color.text_minor_dark));
            historyViewHolder.localIcon.setVisibility(View.GONE);
            if (position == historyStations.size() - 1){
                historyViewHolder.clearIcon.setVisibility(View.GONE);
                historyViewHolder.nameText.setTextColor(context.getResources().getColor(R.color.text_main_blue));
            } else {
                historyViewHolder.clearIcon.setVisibility(View.VISIBLE);
                historyViewHolder.nameText.setTextColor(context.getResources().getColor(R.color.text_minor_dark));
            }
        }

        //清除按钮点击
        historyViewHolder.clearIcon.setOnClickListener(new View.OnClickListener() {
            // Both listeners are replaced on every bind and capture the bound position, so a
            // reused row never reports an older index.
            @Override
            public void onClick(View v) {
                //刪除指定历史
                listener.onHistoryDeleted(historyStations.get(position));
            }
        });
        //名称点击
        historyViewHolder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear-all fires only when the tapped row is last and at index 2 or beyond.
                // Otherwise a row with a name that does not contain the location marker is picked.
                // An empty name, or one containing the marker such as the failure placeholder,
                // restarts locating.
                if (position > 1 && position == historyStations.size() - 1){
                    //清空历史
                    listener.releaseVelocityTracker();
                } else if (StringUtils.isNotEmpty(historyStations.get(position).name) &&
                        !historyStations.get(position).name.contains("定位")){
                    listener.onStationPicked(historyStations.get(position));
                } else //处理定位点击
                    listener.onLocating();
            }
        });

        return convertView;
    }

    /**
     * 历史列表item布局持有view
     */
    public class HistoryViewHolder {
        private ImageView localIcon;    //首行定位图标
        private ImageView clearIcon;    //清除图标
        private TextView nameText;  //城市名称文本

        public HistoryViewHolder(View convertView) {
            localIcon = (ImageView) convertView.findViewById(R.id.unified_hot_iv_local);
            clearIcon = (ImageView)convertView.findViewById(R.id.unified_history_iv_clear);
            nameText = (TextView)convertView.findViewById(R.id.unified_history_tv_name);
        }
    }
}
