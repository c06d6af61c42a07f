/*
 * Shows a bottom sheet, full screen width and 70% of the screen height, where flights are filtered
 * by departure time window, departure and arrival airport, airline, plane type and one on/off
 * switch. setPlaneServices builds the airport and airline choices from the flight list. The five
 * grid adapters are given the dialog's ScreenBean lists, whose isSelect flags carry the choices,
 * and the time grid's adapter is given the dialog itself. Confirming copies the choices into
 * filterParams, lets it pick the matching flights and passes them to the listener. show() copies
 * the stored filterParams back into the flags, so choices left unconfirmed are dropped on the next
 * opening.
 */
package com.elrevex.enterprisehouse100.flight.inland.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.activity.RuleTextUtil;
import com.elrevex.enterprisehouse100.flight.inland.adapter.FlightAirlineAdapter;
import com.elrevex.enterprisehouse100.flight.inland.adapter.FlightEndAirportAdapter;
import com.elrevex.enterprisehouse100.flight.inland.adapter.FlightPlaneTypeAdapter;
import com.elrevex.enterprisehouse100.flight.inland.adapter.FlightStartAirportAdapter;
import com.elrevex.enterprisehouse100.flight.inland.adapter.FlightTimeAdapter;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneServiceBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.ScreenBean;
import com.elrevex.enterprisehouse100.flight.inland.planescreen.PlaneFilterListener;
import com.elrevex.enterprisehouse100.flight.inland.planescreen.PlaneServiceList;
import com.elrevex.enterprisehouse100.hotel.wight.MyRecycleView;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.view.TextBorderView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：国内机票筛选弹窗
 */

public class FlightFilterDialog extends Dialog implements View.OnClickListener {
    private MyRecycleView startTimeList;
    private MyRecycleView startAirportList;
    private MyRecycleView endAirportList;
    private MyRecycleView airlineList;
    private MyRecycleView planeTypeList;

    private TextBorderView resetButton;
    private TextBorderView confirmButton;


    private FlightTimeAdapter timeAdapter;
    private FlightStartAirportAdapter startAirportAdapter;
    private FlightEndAirportAdapter endAirportAdapter;
    private FlightAirlineAdapter airlineAdapter;
    private FlightPlaneTypeAdapter planeTypeAdapter;

    private Context context;

    /**
     * The full unfiltered flight list. The dialog keeps its own list holding the caller's flight
     * objects, and reset hands this list back as is.
     */
    private List<PlaneServiceBean> planeServices = new ArrayList<>();
    private PlaneFilterListener listener;
    /**
     * -1 when no time window is chosen, otherwise 0 to 3 as an index into timeRanges. It is
     * public, and FlightTimeAdapter is constructed with this dialog.
     */
    public int selectedTimeIndex = -1;
    /**
     * Holds the last applied criteria plus curIndex and flag from the caller. applyFilter writes
     * it and show() reads it back into the grids.
     */
    private PlaneServiceList filterParams = new PlaneServiceList();
    private List<ScreenBean> startAirportScreens = new ArrayList<>();
    private List<ScreenBean> endAirportScreens = new ArrayList<>();
    private List<ScreenBean> airlineScreens = new ArrayList<>();
    private List<ScreenBean> planeTypeScreens = new ArrayList<>();
    /**
     * Labels for the time grid, in the same order as the indexes that applyFilter maps to minutes.
     */
    private ArrayList<String> timeRanges = new ArrayList<>();

    private ImageView filtrateOnlyView;
    /**
     * State of the switch shown by filtrateOnlyView. It is copied into filterParams.only only when
     * a filter is applied.
     */
    private boolean filtrateOnly;

    /**
     * setPlaneServices runs here, before onCreate, so the adapters are still null and
     * planeTypeScreens is still empty. Its null checks and reset loop therefore do nothing on this
     * call.
     */
    public FlightFilterDialog(Context context, PlaneFilterListener listener, List<PlaneServiceBean> list, int curIndex, boolean isSelect) {
        super(context, R.style.dialog);
        this.context = context;
        this.listener = listener;
        this.filterParams.curIndex = curIndex;
        this.filterParams.flag = isSelect;
        setPlaneServices(list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight_screen_dialog);
        // bindViews must come before setupRecyclerViews, which uses the found views and the time
        // and plane type lists that bindViews fills.
        setupWindow();
        bindViews();
        setupRecyclerViews();
    }

    private void setupWindow() {
        // 屏幕的高宽
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int height = dm.heightPixels;
        int width = dm.widthPixels;

        // 设置dialog在底部
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setWindowAnimations(R.style.AnimBottom);
        lp.width = width;
        // 70% of the screen height, e.g. 1920 px gives 1344 px.
        lp.height = (int) (height * 0.7f);
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
    }

    private void bindViews() {
        startTimeList = (MyRecycleView) findViewById(R.id.start_time);
        startAirportList = (MyRecycleView) findViewById(R.id.start_airport);
        endAirportList = (MyRecycleView) findViewById(R.id.end_airport);
        airlineList = (MyRecycleView) findViewById(R.id.airline);
        planeTypeList = (MyRecycleView) findViewById(R.id.plane_type);
        resetButton = (TextBorderView) findViewById(R.id.reset_button);
        confirmButton = (TextBorderView) findViewById(R.id.comfirm_button);
        filtrateOnlyView = (ImageView) findViewById(R.id.filtrate_only);
        filtrateOnlyView.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // Four six-hour windows. Their order matches selectedTimeIndex 0 to 3 as mapped in
        // applyFilter.
        timeRanges.add("00:00-06:00");
        timeRanges.add("06:00-12:00");
        timeRanges.add("12:00-18:00");
        timeRanges.add("18:00-24:00");
        // The two plane type options, which are matched by their text against
        // filterParams.planeType.
        planeTypeScreens.add(new ScreenBean("大型机", false));
        planeTypeScreens.add(new ScreenBean("中型机", false));
    }


    /**
     * Replaces the flight list and rebuilds the airport and airline choices with nothing selected;
     * filterParams is left as it was, so the next show() re-marks options whose text still
     * matches. It can run before or after onCreate, since adapters are notified only once they
     * exist.
     */
    public void setPlaneServices(List<PlaneServiceBean> list) {
        planeServices.clear();
        if (list != null) {
            planeServices.addAll(list);
        }
        filtrateOnly = false;
        selectedTimeIndex = -1;

        //取消选中  机型
        if (planeTypeScreens != null && planeTypeScreens.size() > 0) {
            for (int i = 0; i < planeTypeScreens.size(); i++) {
                planeTypeScreens.get(i).isSelect = false;
            }
        }

        startAirportScreens.clear();
        endAirportScreens.clear();
        airlineScreens.clear();
        if (list != null && list.size() > 0) {
            // The HashMaps drop duplicates, so each airport and carrier appears once. The option
            // order follows the maps' iteration order, not the flight order.
            Map<String, String> startAirportMaps = new HashMap<>();
            Map<String, String> endAirportMaps = new HashMap<>();
            Map<String, String> airlineMaps = new HashMap<>();
            Map<String, String> planeTypeMaps = new HashMap<>();
            for (int i = 0; i < list.size(); i++) {
                if (!startAirportMaps.containsKey(list.get(i).dptAirport)) {
                    startAirportMaps.put(list.get(i).dptAirport, list.get(i).dptAirport);
                }
                if (!endAirportMaps.containsKey(list.get(i).arrAirport)) {
                    endAirportMaps.put(list.get(i).arrAirport, list.get(i).arrAirport);
                }
                // Airline choices are keyed by the carrier code. The display name is carrier_text
                // cleaned by RuleTextUtil.cleanRuleText, or RuleTextUtil.airlineName of the code
                // when carrier_text is empty.
                if (!airlineMaps.containsKey(list.get(i).carrier_text)) {
                    if (StringUtils.isEmpty(list.get(i).carrier_text)) {
                        airlineMaps.put(list.get(i).carrier, RuleTextUtil.airlineName(list.get(i).carrier));
                    } else {
                        airlineMaps.put(list.get(i).carrier, RuleTextUtil.cleanRuleText(list.get(i).carrier_text));
                    }
                }
            }

            //添加出发机场
            for (Map.Entry<String, String> entry : startAirportMaps.entrySet()) {
                startAirportScreens.add(new ScreenBean(entry.getKey(), false));
            }
            //添加到达机场
            for (Map.Entry<String, String> entry : endAirportMaps.entrySet()) {
                endAirportScreens.add(new ScreenBean(entry.getKey(), false));
            }

            //添加航空公司
            for (Map.Entry<String, String> entry : airlineMaps.entrySet()) {
                // Airline options keep the display name as text and the carrier code as value.
                // applyFilter and show() match on the value.
                airlineScreens.add(new ScreenBean(entry.getValue(), entry.getKey(), false));
            }
        }
        if (timeAdapter != null) {
            timeAdapter.notifyDataSetChanged();
        }
        if (startAirportAdapter != null) {
            startAirportAdapter.notifyDataSetChanged();
        }
        if (endAirportAdapter != null) {
            endAirportAdapter.notifyDataSetChanged();
        }
        if (airlineAdapter != null) {
            airlineAdapter.notifyDataSetChanged();
        }

        if (planeTypeAdapter != null) {
            planeTypeAdapter.notifyDataSetChanged();
        }
    }

    private void setupRecyclerViews() {
        // All five lists use three-column grids.
        startTimeList.setLayoutManager(new GridLayoutManager(context, 3));
        startAirportList.setLayoutManager(new GridLayoutManager(context, 3));
        endAirportList.setLayoutManager(new GridLayoutManager(context, 3));
        airlineList.setLayoutManager(new GridLayoutManager(context, 3));
        planeTypeList.setLayoutManager(new GridLayoutManager(context, 3));

        RecyclerView.ItemDecoration decoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Each item gets 10 px below it and 10 px to its left, except the first column:
                // positions 0, 3 and 6 get no left gap, so they sit at the grid's left edge.
                outRect.bottom = 10;
                if (parent.getChildLayoutPosition(view) % 3 == 0) {
                    outRect.left = 0;
                } else {
                    outRect.left = 10;
                }
            }
        };

        startTimeList.addItemDecoration(decoration);
        startAirportList.addItemDecoration(decoration);
        endAirportList.addItemDecoration(decoration);
        airlineList.addItemDecoration(decoration);
        planeTypeList.addItemDecoration(decoration);

        // The adapters are given the dialog's own lists. The methods below change those lists in
        // place and then notify the adapters.
        timeAdapter = new FlightTimeAdapter(context, this, timeRanges);
        startTimeList.setAdapter(timeAdapter);
        startAirportAdapter = new FlightStartAirportAdapter(context, startAirportScreens);
        startAirportList.setAdapter(startAirportAdapter);
        endAirportAdapter = new FlightEndAirportAdapter(context, endAirportScreens);
        endAirportList.setAdapter(endAirportAdapter);
        airlineAdapter = new FlightAirlineAdapter(context, airlineScreens);
        airlineList.setAdapter(airlineAdapter);

        planeTypeAdapter = new FlightPlaneTypeAdapter(context, planeTypeScreens);
        planeTypeList.setAdapter(planeTypeAdapter);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.reset_button://恢复初始
                resetFilters();
                break;
            case R.id.comfirm_button://点击确定
                // The filter is applied before dismissing. Because applyFilter runs on this
                // thread, the listener already has the result when the dialog closes.
                confirmFilter();
                dismiss();
                break;

            case R.id.filtrate_only:
                // The switch only changes the icon here. It takes effect at the next applyFilter.
                filtrateOnly = !filtrateOnly;
                if (filtrateOnly) {
                    filtrateOnlyView.setImageResource(R.mipmap.train_book_icon_open);
                } else {
                    filtrateOnlyView.setImageResource(R.mipmap.train_book_icon_close);
                }
                break;
        }
    }

    /**
     * 判断是否有筛选
     */
    public boolean hasActiveFilter() {
        // Only these fields count as an active filter: cabin not -1, a time window other than 0 to
        // 1440, direct, the switch, or any chosen airport, carrier or plane type.
        return filterParams.cabin != -1 || filterParams.end != 24 * 60 || filterParams.start != 0 || filterParams.direct
                || filterParams.airprot_end.size() != 0 || filterParams.airprot_start.size() != 0 || filterParams.carrier.size() != 0
                || filterParams.planeType.size() != 0 || filterParams.only;
    }

    /**
     * 重置筛选
     */
    public void resetFilters() {
        // Clears every choice, resets filterParams and closes the dialog. The adapters are
        // notified, so onCreate must already have run.
        filtrateOnly = false;
        selectedTimeIndex = -1;
        //取消选中  航空机型
        for (int i = 0; i < planeTypeScreens.size(); i++) {
            planeTypeScreens.get(i).isSelect = false;
        }

        //取消选中  出发机场
        for (int i = 0; i < startAirportScreens.size(); i++) {
            startAirportScreens.get(i).isSelect = false;
        }

        //取消选中  目的地机场
        for (int i = 0; i < endAirportScreens.size(); i++) {
            endAirportScreens.get(i).isSelect = false;
        }

        //取消选中  航空公司
        for (int i = 0; i < airlineScreens.size(); i++) {
            airlineScreens.get(i).isSelect = false;
        }
        filterParams.reset();
        //显示没选择机票是的数据
        listener.onFilterResult(planeServices);
        timeAdapter.notifyDataSetChanged();
        startAirportAdapter.notifyDataSetChanged();
        endAirportAdapter.notifyDataSetChanged();
        airlineAdapter.notifyDataSetChanged();
        planeTypeAdapter.notifyDataSetChanged();
        dismiss();
    }

    public void confirmFilter() {
        // onFilterStart is called before applyFilter, so the listener sees the start before the
        // result.
        listener.onFilterStart();
        applyFilter();
    }

    /**
     * Changes curIndex and flag, then filters again with the choices currently held in the option
     * lists and selectedTimeIndex. It touches no views, so it also works before the dialog is
     * first shown.
     */
    public void updateCurIndex(int curIndex, boolean isSelect) {
        listener.onFilterStart();
        this.filterParams.curIndex = curIndex;
        this.filterParams.flag = isSelect;
        applyFilter();
    }

    /**
     * 进行筛选操作
     */
    private void applyFilter() {
        // run() is called directly, not start(), so the body executes on the calling thread and
        // onFilterResult is called before applyFilter returns.
        new Thread() {
            @Override
            public void run() {
                filterParams.only = filtrateOnly;
                // Windows are in minutes since midnight, so index 2 gives 720 to 1080, that is
                // 12:00 to 18:00. -1 or any other value gives the whole day, 0 to 1440.
                if (selectedTimeIndex == 0) {//0:00——06:00
                    filterParams.start = 0;
                    filterParams.end = 360;
                } else if (selectedTimeIndex == 1) {//06:00——12:00
                    filterParams.start = 360;
                    filterParams.end = 720;
                } else if (selectedTimeIndex == 2) {//12:00——18:00
                    filterParams.start = 720;
                    filterParams.end = 1080;
                } else if (selectedTimeIndex == 3) {//18:00——24:00
                    filterParams.start = 1080;
                    filterParams.end = 1440;
                } else {
                    filterParams.start = 0;
                    filterParams.end = 24 * 60;
                }
                // The four lists are cleared and rebuilt from the isSelect flags, so they hold
                // exactly the current choices.
                filterParams.carrier.clear();
                filterParams.airprot_start.clear();
                filterParams.airprot_end.clear();
                filterParams.planeType.clear();
                for (int i = 0; i < airlineScreens.size(); i++) {//添加航空公司
                    if (airlineScreens.get(i).isSelect) {
                        // Airlines contribute their carrier code (value); airports and plane types
                        // contribute their text.
                        filterParams.carrier.add((String) airlineScreens.get(i).value);
                    }
                }

                for (int i = 0; i < startAirportScreens.size(); i++) {//添加出发机场
                    if (startAirportScreens.get(i).isSelect) {
                        filterParams.airprot_start.add(startAirportScreens.get(i).text);
                    }
                }

                for (int i = 0; i < endAirportScreens.size(); i++) {//添加目的地机场
                    if (endAirportScreens.get(i).isSelect) {
                        filterParams.airprot_end.add(endAirportScreens.get(i).text);
                    }
                }

                for (int i = 0; i < planeTypeScreens.size(); i++) {//添加机型
                    if (planeTypeScreens.get(i).isSelect) {
                        filterParams.planeType.add(planeTypeScreens.get(i).text);
                    }
                }

                List<PlaneServiceBean> result = filterParams.getOrderList(planeServices);//通过筛选返回航班信息
                listener.onFilterResult(result);
            }
        }.run();
    }

    @Override
    public void show() {
        // super.show() creates the dialog on its first call, so the views and adapters used below
        // already exist.
        super.show();
        VdsAgent.showDialog(this);

        // Each group is first fully cleared and then re-marked from filterParams, so toggles not
        // confirmed last time are dropped. Stored values with no matching option after
        // setPlaneServices mark nothing.
        if (startAirportScreens.size() > 0) {
            for (int i = 0; i < startAirportScreens.size(); i++) {
                startAirportScreens.get(i).isSelect = false;
            }
            for (int j = 0; j < filterParams.airprot_start.size(); j++) {
                for (int i = 0; i < startAirportScreens.size(); i++) {
                    if (filterParams.airprot_start.get(j).equals(startAirportScreens.get(i).text)) {
                        startAirportScreens.get(i).isSelect = true;
                    }
                }
            }
        }
        if (endAirportScreens.size() > 0) {
            for (int i = 0; i < endAirportScreens.size(); i++) {
                endAirportScreens.get(i).isSelect = false;
            }
            for (int j = 0; j < filterParams.airprot_end.size(); j++) {
                for (int i = 0; i < endAirportScreens.size(); i++) {
                    if (filterParams.airprot_end.get(j).equals(endAirportScreens.get(i).text)) {
                        endAirportScreens.get(i).isSelect = true;
                    }
                }
            }
        }
        if (airlineScreens.size() > 0) {
            for (int i = 0; i < airlineScreens.size(); i++) {
                airlineScreens.get(i).isSelect = false;
            }
            for (int j = 0; j < filterParams.carrier.size(); j++) {
                for (int i = 0; i < airlineScreens.size(); i++) {
                    // Airlines match on the carrier code in value, as stored by applyFilter.
                    if (filterParams.carrier.get(j).equals(airlineScreens.get(i).value)) {
                        airlineScreens.get(i).isSelect = true;
                    }
                }
            }
        }
        if (planeTypeScreens.size() > 0) {
            for (int i = 0; i < planeTypeScreens.size(); i++) {
                planeTypeScreens.get(i).isSelect = false;
            }
            for (int j = 0; j < filterParams.planeType.size(); j++) {
                for (int i = 0; i < planeTypeScreens.size(); i++) {
                    if (filterParams.planeType.get(j).equals(planeTypeScreens.get(i).text)) {
                        planeTypeScreens.get(i).isSelect = true;
                    }
                }
            }
        }

        // Recovers the time index from the stored window. The default 0 to 1440 fails every test,
        // since its end is above 360 and its start is below 360, and gives -1. A window of 720 to
        // 1080 fails the first two tests and gives 2.
        if (filterParams.start >= 0 && filterParams.end <= 360) {
            selectedTimeIndex = 0;
        } else if (filterParams.start >= 360 && filterParams.end <= 720) {
            selectedTimeIndex = 1;
        } else if (filterParams.start >= 720 && filterParams.end <= 1080) {
            selectedTimeIndex = 2;
        } else if (filterParams.start >= 1080 && filterParams.end <= 24 * 60) {
            selectedTimeIndex = 3;
        } else {
            selectedTimeIndex = -1;
        }
        // The switch and its icon are restored from the stored value, which discards an
        // unconfirmed toggle.
        filtrateOnly = filterParams.only;
        if (filtrateOnly) {
            filtrateOnlyView.setImageResource(R.mipmap.train_book_icon_open);
        } else {
            filtrateOnlyView.setImageResource(R.mipmap.train_book_icon_close);
        }
        timeAdapter.notifyDataSetChanged();
        startAirportAdapter.notifyDataSetChanged();
        endAirportAdapter.notifyDataSetChanged();
        airlineAdapter.notifyDataSetChanged();
        planeTypeAdapter.notifyDataSetChanged();
    }
}
