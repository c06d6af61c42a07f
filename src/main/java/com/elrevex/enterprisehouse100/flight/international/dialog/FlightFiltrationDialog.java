/*
 * Bottom-sheet filter that holds selection state for six option groups plus a direct-only toggle.
 * The two time groups are fixed four-band lists. The airline, transit-city, departure-airport and
 * arrival-airport groups are built once in the constructor from the search response, for the
 * chosen direction. Each group's ScreenBean list is handed to a ScreenOptionAdapter in a
 * three-column grid, and the hosting list activity reads the isSelect flags back through the
 * getters after confirm or reset. Because the state lives in the dialog object, reusing one
 * instance keeps selections between openings.
 */
package com.elrevex.enterprisehouse100.flight.international.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.adapter.ScreenOptionAdapter;
import com.elrevex.enterprisehouse100.flight.inland.bean.ScreenBean;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightDoubleServiceActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightServiceActivity;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightServiceBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：国际机票筛选弹框。选项来自查询结果的去程（isBack 为 true 时为返程）机场、航司和中转城市；
 * 点击确定或重置后由列表页按 FlightListUtils.filterFlights 重新筛选
 */
public class FlightFiltrationDialog extends Dialog implements View.OnClickListener {
    /**
     * Four six-hour bands covering the whole day.
     */
    private static final String[] TIME_RANGES = {"00:00-06:00", "06:00-12:00", "12:00-18:00", "18:00-24:00"};

    private Context context;
    private boolean directOnly;
    private ImageView directOnlyView;
    /**
     * Built by separate timeOptions calls, so departure and arrival choices never share ScreenBean
     * objects.
     */
    private List<ScreenBean> departTimes = timeOptions();
    private List<ScreenBean> arriveTimes = timeOptions();
    private List<ScreenBean> airlines = new ArrayList<>();
    private List<ScreenBean> transitCities = new ArrayList<>();
    private List<ScreenBean> departAirports = new ArrayList<>();
    private List<ScreenBean> arriveAirports = new ArrayList<>();

    public FlightFiltrationDialog(Context context, FlightServiceBean serviceBean, boolean isBack) {
        super(context, R.style.dialog);
        this.context = context;
        // With a null response only the time groups have options, and the other four grids stay
        // empty.
        if (serviceBean != null) {
            addOptions(airlines, serviceBean.airlines, isBack);
            addOptions(transitCities, serviceBean.transit_city, isBack);
            addOptions(departAirports, serviceBean.org_airports, isBack);
            addOptions(arriveAirports, serviceBean.dst_airports, isBack);
        }
    }

    private static List<ScreenBean> timeOptions() {
        List<ScreenBean> options = new ArrayList<>();
        for (String range : TIME_RANGES) {
            options.add(new ScreenBean(range, false));
        }
        return options;
    }

    // Duplicate names are added once, in the order they first appear.
    private static void addOptions(List<ScreenBean> options, FlightServiceBean.TripOptions source, boolean isBack) {
        if (source == null) return;
        // isBack picks the return lists. For example, back_trip ["X","Y","X",null] yields the
        // options X and Y.
        List<String> names = isBack ? source.back_trip : source.go_trip;
        if (names == null) return;
        List<String> added = new ArrayList<>();
        for (String name : names) {
            // Null names are skipped.
            if (name != null && !added.contains(name)) {
                added.add(name);
                options.add(new ScreenBean(name, false));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_intl_flight_filtration);
        // 设置dialog在底部，宽度占满，高度为屏幕的70%
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setWindowAnimations(R.style.AnimBottom);
        lp.width = dm.widthPixels;
        // For example, a screen 1920 pixels high gives a 1344-pixel sheet.
        lp.height = (int) (dm.heightPixels * 0.7f);
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);

        directOnlyView = (ImageView) findViewById(R.id.filtrate_only);
        directOnlyView.setOnClickListener(this);
        findViewById(R.id.reset_button).setOnClickListener(this);
        findViewById(R.id.comfirm_button).setOnClickListener(this);
        // The time grids are created as single-choice and the name-based grids as multi-choice.
        setupGrid(R.id.start_time, departTimes, true);
        setupGrid(R.id.end_time, arriveTimes, true);
        setupGrid(R.id.airline, airlines, false);
        setupGrid(R.id.transit_city, transitCities, false);
        setupGrid(R.id.start_airport, departAirports, false);
        setupGrid(R.id.end_airport, arriveAirports, false);
        showDirectOnly();
    }

    private void setupGrid(int id, List<ScreenBean> options, boolean singleChoice) {
        RecyclerView grid = (RecyclerView) findViewById(id);
        // Nested scrolling is disabled on each grid, so the grid does not take part in nested
        // scrolling with its parent.
        grid.setNestedScrollingEnabled(false);
        grid.setLayoutManager(new GridLayoutManager(context, 3));
        // The adapter receives the same list object that selected() reads later, so the getters
        // see only the choices recorded in these ScreenBean objects.
        grid.setAdapter(new ScreenOptionAdapter(context, options, singleChoice) {
        });
    }

    private void showDirectOnly() {
        directOnlyView.setImageResource(directOnly ? R.mipmap.train_book_icon_open : R.mipmap.train_book_icon_close);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filtrate_only:
                // Toggles only the local flag and its icon; nothing is applied until confirm or
                // reset.
                directOnly = !directOnly;
                showDirectOnly();
                break;
            case R.id.reset_button:
                // Reset clears the toggle and every option flag, and redraws each grid from its
                // cleared list. It then applies at once, so the list is refiltered with no
                // filters.
                directOnly = false;
                for (List<ScreenBean> group : groups()) {
                    for (ScreenBean option : group) {
                        option.isSelect = false;
                    }
                }
                showDirectOnly();
                // These ids must match the ones passed to setupGrid; otherwise a grid keeps
                // showing stale selections.
                for (int id : new int[]{R.id.start_time, R.id.end_time, R.id.airline, R.id.transit_city, R.id.start_airport, R.id.end_airport}) {
                    ((RecyclerView) findViewById(id)).getAdapter().notifyDataSetChanged();
                }
                applyToList();
                break;
            case R.id.comfirm_button:
                applyToList();
                break;
        }
    }

    /**
     * Collects the six option lists so reset can clear them in one loop.
     */
    private List<List<ScreenBean>> groups() {
        List<List<ScreenBean>> groups = new ArrayList<>();
        groups.add(departTimes);
        groups.add(arriveTimes);
        groups.add(airlines);
        groups.add(transitCities);
        groups.add(departAirports);
        groups.add(arriveAirports);
        return groups;
    }

    private void applyToList() {
        // Dismisses first, then calls applyFilters on whichever list activity hosts the dialog,
        // checking the round-trip type first. With any other context the dialog just closes.
        dismiss();
        if (context instanceof FlightDoubleServiceActivity) {
            ((FlightDoubleServiceActivity) context).applyFilters();
        } else if (context instanceof FlightServiceActivity) {
            ((FlightServiceActivity) context).applyFilters();
        }
    }

    // Selected texts joined with ","; "" when nothing is selected.
    private static String selected(List<ScreenBean> options) {
        // Keeps grid order: with X and Y ticked in that order, the result is "X,Y".
        StringBuilder result = new StringBuilder();
        for (ScreenBean option : options) {
            if (option.isSelect) {
                if (result.length() > 0) result.append(',');
                result.append(option.text);
            }
        }
        return result.toString();
    }

    /**
     * 只看直飞
     */
    public boolean isDirectOnly() {
        return directOnly;
    }

    /**
     * 起飞时间段，如 "06:00-12:00"
     */
    public String getSelectedTime() {
        return selected(departTimes);
    }

    /**
     * 到达时间段
     */
    public String getSelectedReturnTime() {
        // Returns the arrival-time group, the one shown in the R.id.end_time grid.
        return selected(arriveTimes);
    }

    public String getSelectedAirline() {
        return selected(airlines);
    }

    public String getSelectedTransitCity() {
        return selected(transitCities);
    }

    public String getSelectedDepartAirport() {
        return selected(departAirports);
    }

    public String getSelectedArriveAirport() {
        return selected(arriveAirports);
    }
}
