/*
 * A bottom dialog whose option groups edit pending values, which reach orderBean only when the
 * confirm button is pressed. setSort must be called to open it, because it shows the dialog and
 * then copies orderBean into the pending fields. Every tap changes one pending value and redraws
 * all five groups. Confirm copies the pending values into orderBean and hands the callback the
 * filtered and sorted list.
 */
package com.elrevex.enterprisehouse100.train.trainscreen;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.train.bean.trainlist.Trains;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 车次筛选：车型、出发/到达时段、出发/到达站。确定后按 orderBean 的条件和当前排序筛选车次
 */
public class TrainScreenDialog extends Dialog {

    /**
     * Option index i stands for the stored value i - 1, so index 0 "不限" maps to -1.
     */
    private static final String[] TYPE_NAMES = {"不限", "高铁/动车", "普通列车"};
    private static final String[] TIME_NAMES = {"不限", "00:00-06:00", "06:00-12:00", "12:00-18:00", "18:00-24:00"};
    /**
     * Options per row in every group, applied in addOptions.
     */
    private static final int COLUMNS = 3;

    /**
     * 当前生效的筛选和排序条件
     */
    public TrainOrderBean orderBean;

    private final TrainScreenCallback callback;
    private final List<String> froms = new ArrayList<>();
    private final List<String> tos = new ArrayList<>();
    /**
     * May be null; confirm then filters an empty list.
     */
    private ArrayList<Trains> trains;

    // 弹框中尚未确定的选择，确定时才写入 orderBean
    private int pendingIsHigh;
    private int pendingStart;
    private int pendingEnd;
    private String pendingDeparture;
    private String pendingArrival;

    /**
     * The filter starts with an empty departure and arrival and -1 in the remaining fields, which
     * isFiltered counts as unfiltered.
     */
    public TrainScreenDialog(Context context, TrainScreenCallback callback, List<String> froms, List<String> tos,
                             ArrayList<Trains> trains, int curIndex, boolean flag, int isHigh) {
        super(context, R.style.BottomDialog);
        this.callback = callback;
        if (froms != null) {
            this.froms.addAll(froms);
        }
        if (tos != null) {
            this.tos.addAll(tos);
        }
        this.trains = trains;
        orderBean = new TrainOrderBean(curIndex, flag, isHigh, "", "", -1, -1);
    }

    /**
     * 更新排序方式和待筛选的车次，并弹出筛选框
     */
    public void setSort(int curIndex, boolean flag, ArrayList<Trains> trains) {
        orderBean.curIndex = curIndex;
        orderBean.flag = flag;
        this.trains = trains;
        // show() must come first: on the first show it runs onCreate and sets the content view,
        // which refreshOptions needs for findViewById. Reloading the pending values also discards
        // choices left unconfirmed at the last opening.
        show();
        loadPending();
    }

    /**
     * 按当前条件筛选并排序
     */
    public ArrayList<Trains> filter(ArrayList<Trains> list) {
        return orderBean.getOrderList(list);
    }

    /**
     * 是否有生效的筛选条件（排序不算）
     */
    public boolean isFiltered() {
        // Only the filter fields are checked, so a change of curIndex or flag alone returns false.
        return orderBean.isHigh != -1 || StringUtils.isNotEmpty(orderBean.departure) || StringUtils.isNotEmpty(orderBean.arrival)
                || orderBean.start != -1 || orderBean.end != -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_train_screen);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.BOTTOM;
            window.setAttributes(lp);
        }
        findViewById(R.id.train_screen_tv_reset).setOnClickListener(v -> {
            // Reset clears only the pending values; orderBean keeps its filter until confirm.
            pendingIsHigh = -1;
            pendingStart = -1;
            pendingEnd = -1;
            pendingDeparture = "";
            pendingArrival = "";
            refreshOptions();
            callback.onFilterReset();
        });
        findViewById(R.id.train_screen_tv_sure).setOnClickListener(v -> {
            // Pending values are copied before filtering because filter reads orderBean.
            orderBean.isHigh = pendingIsHigh;
            orderBean.start = pendingStart;
            orderBean.end = pendingEnd;
            orderBean.departure = pendingDeparture;
            orderBean.arrival = pendingArrival;
            callback.onSureClicked();
            callback.onFilterResult(filter(trains == null ? new ArrayList<>() : trains));
        });
    }

    private void loadPending() {
        pendingIsHigh = orderBean.isHigh;
        pendingStart = orderBean.start;
        pendingEnd = orderBean.end;
        pendingDeparture = orderBean.departure == null ? "" : orderBean.departure;
        pendingArrival = orderBean.arrival == null ? "" : orderBean.arrival;
        refreshOptions();
    }

    private void refreshOptions() {
        // 车型：-1 不限，0 高铁动车，1 其他
        addOptions(R.id.train_screen_ll_type, toList(TYPE_NAMES), pendingIsHigh + 1, index -> pendingIsHigh = index - 1);
        // 时段：-1 不限，0~3 为每 6 小时一档
        addOptions(R.id.train_screen_ll_start, toList(TIME_NAMES), pendingStart + 1, index -> pendingStart = index - 1);
        addOptions(R.id.train_screen_ll_end, toList(TIME_NAMES), pendingEnd + 1, index -> pendingEnd = index - 1);
        // "不限" is put at index 0, so station i of froms sits at index i + 1.
        List<String> fromNames = withAny(froms);
        // indexOf returns -1 for "" or for a name no longer in the list, and Math.max turns that
        // into 0, which highlights "不限". A stale name stays in pendingDeparture until another
        // option is tapped.
        addOptions(R.id.train_screen_ll_from, fromNames, Math.max(0, fromNames.indexOf(pendingDeparture)),
                index -> pendingDeparture = index == 0 ? "" : fromNames.get(index));
        List<String> toNames = withAny(tos);
        addOptions(R.id.train_screen_ll_to, toNames, Math.max(0, toNames.indexOf(pendingArrival)),
                index -> pendingArrival = index == 0 ? "" : toNames.get(index));
    }

    private interface OptionListener {
        void onOptionSelected(int index);
    }

    private static List<String> toList(String[] names) {
        List<String> list = new ArrayList<>();
        for (String name : names) {
            list.add(name);
        }
        return list;
    }

    /**
     * Builds a new list, so the caller's station list is never changed.
     */
    private static List<String> withAny(List<String> names) {
        List<String> list = new ArrayList<>();
        list.add("不限");
        list.addAll(names);
        return list;
    }

    /**
     * 每行 3 个选项，单选
     */
    private void addOptions(int containerId, List<String> names, int selected, OptionListener listener) {
        LinearLayout container = (LinearLayout) findViewById(containerId);
        container.removeAllViews();
        LinearLayout row = null;
        for (int i = 0; i < names.size(); i++) {
            // i starts at 0, so a row exists before the first option is added to it.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                container.addView(row);
            }
            TextView option = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_train_screen_option, row, false);
            option.setText(names.get(i));
            boolean checked = i == selected;
            option.setTextColor(ContextCompat.getColor(getContext(), checked ? R.color.white : R.color.text_main_dark_gray));
            option.setBackgroundColor(ContextCompat.getColor(getContext(), checked ? R.color.text_blue : R.color.background_light_gray));
            final int index = i;
            option.setOnClickListener(v -> {
                listener.onOptionSelected(index);
                // Redrawing every group keeps the highlight in line with the pending values.
                refreshOptions();
            });
            row.addView(option);
        }
    }
}
