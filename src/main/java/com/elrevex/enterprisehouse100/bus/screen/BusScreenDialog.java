/*
 * Bottom sheet that narrows a list of bus schedules by boarding station, arrival station and
 * departure time window. updateData builds the three option lists from the schedules. showTab
 * copies the applied ScreenBean into an editing copy and shows one group. Row taps toggle options
 * in that copy, reset clears it, and sure makes it the applied set and passes filter's result to
 * BusScreenCallback. Closing without sure leaves the applied set unchanged.
 */
package com.elrevex.enterprisehouse100.bus.screen;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.bus.bean.BusService;

import java.util.ArrayList;
import java.util.List;

/**
 * 汽车票班次筛选：上车点、下车点、发车时间三组，可多选，每组不选即不限。
 */
public class BusScreenDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * 选中的筛选条件
     */
    public static class ScreenBean {
        /**
         * Values are the exact option texts: station names for departure and arrival, and
         * TIME_RANGES entries for start.
         */
        public List<String> departure = new ArrayList<>();
        public List<String> arrival = new ArrayList<>();
        public List<String> start = new ArrayList<>();
    }

    /**
     * Half-open HH:mm windows checked by inTimeRanges. "24:00" works as an upper bound because
     * every valid HH:mm sorts before it.
     */
    private static final String[] TIME_RANGES = {"00:00-06:00", "06:00-12:00", "12:00-18:00", "18:00-24:00"};

    private BusScreenCallback callback;
    private List<BusService> services = new ArrayList<>();
    /**
     * Holds three lists in tab order: boarding stations, arrival stations, then time windows. Each
     * updateData call rebuilds them.
     */
    private List<List<String>> options = new ArrayList<>();
    //确定后的条件，和编辑中的条件
    private ScreenBean screenBean = new ScreenBean();
    private ScreenBean editing = new ScreenBean();
    /**
     * The group the adapter shows and row taps act on. It is set only through selectTab.
     */
    private int tab;
    private TextView[] tabViews = new TextView[3];
    private OptionAdapter adapter;

    /**
     * updateData runs here, before onCreate, so adapter is still null at that point.
     */
    public BusScreenDialog(Activity activity, BusScreenCallback callback, List<BusService> services) {
        super(activity, R.style.BottomDialog);
        this.callback = callback;
        updateData(services);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bus_screen);
        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.AnimBottom);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.BOTTOM;
            window.setAttributes(params);
        }
        // These views exist only after setContentView. show() runs onCreate on first display,
        // which is why showTab calls show before selectTab.
        tabViews[0] = (TextView) findViewById(R.id.bus_screen_tv_tab_0);
        tabViews[1] = (TextView) findViewById(R.id.bus_screen_tv_tab_1);
        tabViews[2] = (TextView) findViewById(R.id.bus_screen_tv_tab_2);
        for (TextView tabView : tabViews) {
            tabView.setOnClickListener(this);
        }
        findViewById(R.id.bus_screen_tv_reset).setOnClickListener(this);
        findViewById(R.id.bus_screen_tv_sure).setOnClickListener(this);
        ListView listView = (ListView) findViewById(R.id.bus_screen_lv);
        adapter = new OptionAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * 新的班次数据：重建上车点和下车点的选项，去掉已不存在的选中项
     */
    public void updateData(List<BusService> services) {
        // Copied so that later changes to the caller's list do not alter what sure filters.
        this.services = new ArrayList<>(services);
        List<String> departures = new ArrayList<>();
        List<String> arrivals = new ArrayList<>();
        for (BusService service : services) {
            // Stations keep the order in which they are first seen and appear once each. A null
            // station adds no option.
            if (service.DptStation != null && !departures.contains(service.DptStation)) {
                departures.add(service.DptStation);
            }
            if (service.ArrStation != null && !arrivals.contains(service.ArrStation)) {
                arrivals.add(service.ArrStation);
            }
        }
        options.clear();
        options.add(departures);
        options.add(arrivals);
        List<String> times = new ArrayList<>();
        for (String range : TIME_RANGES) {
            times.add(range);
        }
        options.add(times);
        // Applied choices whose station no longer occurs are dropped, so applied [A, B] with new
        // stations [B, C] keeps [B]. start is left alone because the time windows never change.
        screenBean.departure.retainAll(departures);
        screenBean.arrival.retainAll(arrivals);
        // Null during the constructor call, so only later updates refresh the list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public ScreenBean getScreenBean() {
        return screenBean;
    }

    /**
     * 按确定后的条件筛选
     */
    public List<BusService> filter(List<BusService> list) {
        List<BusService> result = new ArrayList<>();
        for (BusService service : list) {
            // Within a group, a schedule passes if it matches any chosen option; across groups it
            // must pass every non-empty one. For example, departure [A] with start [06:00-12:00]
            // keeps only A schedules leaving from 06:00 to 11:59.
            if (!screenBean.departure.isEmpty() && !screenBean.departure.contains(service.DptStation)) {
                continue;
            }
            if (!screenBean.arrival.isEmpty() && !screenBean.arrival.contains(service.ArrStation)) {
                continue;
            }
            if (!screenBean.start.isEmpty() && !inTimeRanges(service.DepartureTime, screenBean.start)) {
                continue;
            }
            result.add(service);
        }
        return result;
    }

    private boolean inTimeRanges(String time, List<String> ranges) {
        // A schedule without a time fails whenever any time window is chosen.
        if (time == null) {
            return false;
        }
        for (String range : ranges) {
            String[] bounds = range.split("-");
            // HH:mm 按字符串比较即按时间先后
            if (time.compareTo(bounds[0]) >= 0 && time.compareTo(bounds[1]) < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 打开并显示某一组：0 上车点、1 下车点、2 发车时间
     */
    public void showTab(int index) {
        // A fresh copy is made each time, so toggles that are abandoned by closing the dialog
        // never reach screenBean.
        editing = new ScreenBean();
        editing.departure.addAll(screenBean.departure);
        editing.arrival.addAll(screenBean.arrival);
        editing.start.addAll(screenBean.start);
        // show() comes before selectTab because the tab views and the adapter are created in
        // onCreate on first show.
        show();
        selectTab(index);
    }

    private void selectTab(int index) {
        tab = index;
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setTextColor(ContextCompat.getColor(getContext(),
                    i == index ? R.color.text_main_blue : R.color.text_minor_dark));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Any index other than 0 or 1 maps to start.
     */
    private List<String> selected(int index) {
        if (index == 0) {
            return editing.departure;
        } else if (index == 1) {
            return editing.arrival;
        }
        return editing.start;
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        // tab selects both the option list and the matching selection list, so the two stay
        // paired.
        String option = options.get(tab).get(position);
        List<String> selected = selected(tab);
        // Tapping a chosen option removes it and tapping any other option adds it, so each option
        // is held at most once.
        if (selected.contains(option)) {
            selected.remove(option);
        } else {
            selected.add(option);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int id = v.getId();
        if (id == R.id.bus_screen_tv_tab_0) {
            selectTab(0);
        } else if (id == R.id.bus_screen_tv_tab_1) {
            selectTab(1);
        } else if (id == R.id.bus_screen_tv_tab_2) {
            selectTab(2);
        } else if (id == R.id.bus_screen_tv_reset) {
            // Clears only the editing copy. The applied conditions change only when sure is
            // pressed.
            editing = new ScreenBean();
            adapter.notifyDataSetChanged();
        } else if (id == R.id.bus_screen_tv_sure) {
            // editing itself becomes the applied set, so toggles made before the next showTab act
            // on screenBean directly. showScreenLoading is called before the result is delivered,
            // and the dialog is not dismissed here.
            screenBean = editing;
            callback.showScreenLoading();
            callback.onScreenResult(filter(services));
        }
    }

    class OptionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return options.isEmpty() ? 0 : options.get(tab).size();
        }

        @Override
        public Object getItem(int position) {
            return options.get(tab).get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_bus_screen, parent, false);
            }
            // The check mark comes from the editing copy, not the applied set, so rows show
            // choices that are not yet confirmed.
            String option = options.get(tab).get(position);
            ((TextView) convertView.findViewById(R.id.bus_screen_tv_name)).setText(option);
            ((ImageView) convertView.findViewById(R.id.bus_screen_iv_check)).setImageResource(
                    selected(tab).contains(option) ? R.mipmap.icon_choice_select : R.mipmap.icon_choice_normal);
            return convertView;
        }
    }
}
