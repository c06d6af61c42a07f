/*
 * Bottom-anchored list of latest arrival times for a hotel stay. The constructor filters the fixed
 * TIMES against the clock once, so the list reflects the moment the dialog was built, not when it
 * is shown. onCreate fills a ListView from that list, and a tap dismisses the dialog before
 * handing the chosen string to the listener.
 */
package com.elrevex.enterprisehouse100.hotel.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 最晚到店时间选择。入住日期是今天时，只列出当前时间之后的时段
 */
public class ArrivalTimeDialog extends Dialog {

    /**
     * Ordered slots; entries starting with 次日 fall on the next day and are never parsed as clock
     * times.
     */
    private static final String[] TIMES = {"14:00", "16:00", "18:00", "20:00", "22:00", "23:59", "次日02:00", "次日06:00"};
    private static final String DEFAULT_TIME = "18:00";

    private final OnArrivalTimeListener listener;
    private final List<String> times = new ArrayList<>();

    public interface OnArrivalTimeListener {
        void onTimeSelected(ArrivalTimeDialog dialog, String time);
    }

    public ArrivalTimeDialog(Context context, OnArrivalTimeListener listener, CalendarDate startDate) {
        super(context, R.style.BottomDialog);
        this.listener = listener;
        // A null start date counts as today, so past slots are removed in that case too.
        boolean today = startDate == null || CalendarDate.compare(startDate, new CalendarDate()) == 0;
        Calendar now = Calendar.getInstance();
        // Minutes since midnight, e.g. 19:10 gives 1150.
        int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        for (String time : TIMES) {
            // 次日的时段总是可选；当天入住时，已经过去的时段不再列出
            if (!today || time.startsWith("次日") || toMinutes(time) > nowMinutes) {
                times.add(time);
            }
        }
    }

    /**
     * Expects "HH:mm"; e.g. "16:00" gives 960.
     */
    private static int toMinutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /**
     * 默认 18:00，已过 18:00 时取第一个可选时段
     */
    public String getDefaultTime() {
        // E.g. at 19:10 today 18:00 was filtered out, so the first remaining slot, 20:00, is
        // returned.
        if (times.contains(DEFAULT_TIME)) {
            return DEFAULT_TIME;
        }
        return times.isEmpty() ? TIMES[TIMES.length - 1] : times.get(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_hotel_arrival_time);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.BOTTOM;
            window.setAttributes(lp);
        }
        ListView listView = (ListView) findViewById(R.id.hotel_arrival_lv_time);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, times));
        // The dialog is dismissed before the listener runs, so the listener sees it already
        // closed.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            listener.onTimeSelected(ArrivalTimeDialog.this, times.get(position));
        });
    }
}
