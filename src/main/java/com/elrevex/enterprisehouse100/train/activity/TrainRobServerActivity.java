/*
 * Lets the user pick up to seven trains from a route search for a ticket-grab task, sort and
 * filter them locally, then mark one chosen train as preferred, and returns the choice to the
 * calling screen. The intent extras supply the date, the stations and any trains saved earlier.
 * releaseVelocityTracker loads the route, keeps eligible trains in availableTrains and re-marks
 * the saved ones as chosen. isLightColor sorts or filters availableTrains into displayTrains,
 * which the adapter shows, and refreshList redraws the tabs, the choice text and the empty view.
 * The confirm button works in two stages: multi-select first, then a single pick of the preferred
 * train among the chosen ones.
 */
package com.elrevex.enterprisehouse100.train.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.train.adapter.TrainRobAdapter;
import com.elrevex.enterprisehouse100.train.bean.TrainBase;
import com.elrevex.enterprisehouse100.train.bean.trainlist.TrainServiceList;
import com.elrevex.enterprisehouse100.train.bean.trainlist.Trains;
import com.elrevex.enterprisehouse100.train.station.TrainStation;
import com.elrevex.enterprisehouse100.train.trainscreen.TrainOrderBean;
import com.elrevex.enterprisehouse100.train.trainscreen.TrainScreenCallback;
import com.elrevex.enterprisehouse100.train.trainscreen.TrainScreenDialog;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;

/**
 * 抢票车次选择，本地排序、筛选,多选
 */

public class TrainRobServerActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, TrainScreenCallback {

    /**
     * Title bar; in the preferred-train stage its title view is reused to show that step's
     * heading.
     */
    private ToolbarHelper titleBar;
    /**
     * Shows "已选 " followed by the chosen train numbers, or a prompt when nothing is chosen; hidden
     * once the preferred-train stage starts.
     */
    private TextView choiceTextView;
    private SwipeRefreshLayout refreshLayout;
    private ListView serviceListView;
    private TextView emptyView;
    /**
     * Built on displayTrains; isLightColor and onFilterResult hand it a new list through setData
     * whenever displayTrains is replaced.
     */
    private TrainRobAdapter adapter;

    /**
     * Last successful search result; null until the first load succeeds, and used for the filter
     * dialog's station lists and for the queryKey returned on confirm.
     */
    private TrainServiceList serviceList;
    private CalendarDate date;

    private TrainStation fromStation;
    private TrainStation toStation;

    /**
     * Trains chosen on an earlier visit; only their trainNo is used, to re-select matching trains
     * after each successful load.
     */
    private ArrayList<Trains> initialTrains;//上一个界面传回来的保存的trains

    /**
     * Master list from the server after the same-day departure cut; sorting and filtering always
     * start from this list.
     */
    private ArrayList<Trains> availableTrains = new ArrayList<>();
    /**
     * What the list shows; replaced, not mutated, by sorting and filtering, except when the
     * preferred-train stage fills it with the chosen trains.
     */
    private ArrayList<Trains> displayTrains = new ArrayList<>();

    /**
     * False while a search request is in flight; refreshList sets it back to true on success or
     * error, and onRefresh ignores pulls until then.
     */
    private boolean loaded = false;
    /**
     * 设置首选车次的标识
     */
    private boolean settingFirst = false;

    /**
     * 已选的车次
     */
    private ArrayList<Trains> chosenTrains = new ArrayList<>();

    /**
     * Icons indexed like the tabs: 0 departure time, 1 price, 2 cost, 3 filter; updateTabColors
     * picks gray or blue per index.
     */
    private int[] grayIcons = {R.mipmap.train_service_icon_time_gray, R.mipmap.train_service_icon_pay_gray, R.mipmap.train_service_icon_cost_gray, R.mipmap.train_service_icon_screen_gray};
    private int[] blueIcons = {R.mipmap.train_service_icon_time_blue, R.mipmap.train_service_icon_pay_blue, R.mipmap.train_service_icon_cost_blue, R.mipmap.train_service_icon_screen_blue};

    private TextView[] orderTextViews = new TextView[4];
    private ImageView[] orderIcons = new ImageView[4];

    /**
     * Sort-direction arrows exist only for the three sort tabs, so these arrays have length 3 and
     * are indexed by sortIndex.
     */
    private ImageView[] upArrows = new ImageView[3];
    private ImageView[] downArrows = new ImageView[3];

    private TrainScreenDialog screenDialog;

    /**
     * Starts at 0; only isLightColor assigns it, and only with 0, 1 or 2, so the filter tab never
     * becomes the sort index.
     */
    private int sortIndex = -0;/// 0 发车时间  1 票价  2 成本

    /**
     * 根据上一个界面传过来的数据初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onResetClicked must run before the request because the callbacks touch the views and the
        // adapter it creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_rob_service);
        onResetClicked();
        showLoadingDialog();
        // Starts the first search; its onFinish hides the wait dialog.
        releaseVelocityTracker();
    }

    private void onResetClicked() {
        // Reads the date, stations and saved trains from the extras, so the activity needs all of
        // them in the launching intent.
        date = (CalendarDate) getIntent().getExtras().get("CalendarDate");

        fromStation = (TrainStation) getIntent().getExtras().get("from");
        toStation = (TrainStation) getIntent().getExtras().get("togo");

        initialTrains = (ArrayList<Trains>) getIntent().getExtras().get("trains");

        setImmerseLayout(findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_contain));
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white));
        titleBar = new ToolbarHelper(this);
        titleBar.setTitle("选择车次（多选）", this);
        choiceTextView = (TextView) findViewById(R.id.train_rob_service_tv_choice);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.train_rob_service_srl_refresh);
        refreshLayout.setColorSchemeResources(R.color.text_main_blue, R.color.text_main_blue, R.color.text_main_blue);
        refreshLayout.setOnRefreshListener(this);
        emptyView = (TextView) findViewById(R.id.train_rob_service_tv_empty);
        serviceListView = (ListView) findViewById(R.id.train_rob_service_lv_service);
        // The adapter receives the initial displayTrains instance; later lists reach it through
        // setData.
        adapter = new TrainRobAdapter(this, displayTrains);
        serviceListView.setAdapter(adapter);

        // All tap handling goes through onClick, which this activity implements.
        findViewById(R.id.train_rob_service_tbv_sure).setOnClickListener(this);

        findViewById(R.id.train_rob_service_rl_time).setOnClickListener(this);
        findViewById(R.id.train_rob_service_rl_price).setOnClickListener(this);
        findViewById(R.id.train_rob_service_rl_cost).setOnClickListener(this);
        findViewById(R.id.train_rob_service_rl_screen).setOnClickListener(this);

        orderTextViews[0] = (TextView) findViewById(R.id.train_rob_service_tv_order_time);
        orderTextViews[1] = (TextView) findViewById(R.id.train_rob_service_tv_order_price);
        orderTextViews[2] = (TextView) findViewById(R.id.train_rob_service_tv_order_cost);
        orderTextViews[3] = (TextView) findViewById(R.id.train_rob_service_tv_order_screen);

        orderIcons[0] = (ImageView) findViewById(R.id.train_rob_service_iv_order_time);
        orderIcons[1] = (ImageView) findViewById(R.id.train_rob_service_iv_order_price);
        orderIcons[2] = (ImageView) findViewById(R.id.train_rob_service_iv_order_cost);
        orderIcons[3] = (ImageView) findViewById(R.id.train_rob_service_iv_order_screen);

        upArrows[0] = (ImageView) findViewById(R.id.train_rob_service_iv_tab_arrow_up_0);
        upArrows[1] = (ImageView) findViewById(R.id.train_rob_service_iv_tab_arrow_up_1);
        upArrows[2] = (ImageView) findViewById(R.id.train_rob_service_iv_tab_arrow_up_2);
        downArrows[0] = (ImageView) findViewById(R.id.train_rob_service_iv_tab_arrow_down_0);
        downArrows[1] = (ImageView) findViewById(R.id.train_rob_service_iv_tab_arrow_down_1);
        downArrows[2] = (ImageView) findViewById(R.id.train_rob_service_iv_tab_arrow_down_2);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            // The toolbar back button closes the screen without setting a result.
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case R.id.train_rob_service_tbv_sure://设置首选车次的步骤
                // With exactly one chosen train there is nothing to rank, so it is returned at
                // once; in the preferred stage the whole chosen list is returned and the preferred
                // one is the train whose isSelect is true.
                if (settingFirst || chosenTrains.size() == 1) {
                    Intent intent = new Intent();
                    intent.putExtra("Trains", chosenTrains);
                    intent.putExtra("queryKey", serviceList.queryKey);
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (chosenTrains.size() == 0) {
                    ToastUtils.show(this, "请先选择车次");
                    return;
                } else {
                    // More than one train chosen: pull-to-refresh is disabled so a reload cannot
                    // clear chosenTrains in this stage, and the first chosen train is preselected
                    // as preferred.
                    refreshLayout.setEnabled(false);
                    settingFirst = true;
                    titleBar.titleView.setText("设置首选车次");
                    choiceTextView.setVisibility(View.GONE);

                    for (int i = 0; i < chosenTrains.size(); i++) {
                        chosenTrains.get(i).isSelect = false;
                    }
                    chosenTrains.get(0).isSelect = true;

                    // The list is narrowed to the chosen trains, so toggleTrain only ever sees
                    // those while settingFirst is true.
                    displayTrains.clear();
                    displayTrains.addAll(chosenTrains);
                    adapter.notifyDataSetChanged();
                    serviceListView.setSelection(0);
                }
                return;
            case R.id.train_rob_service_rl_time://发车时间
                // Sorting and filtering are ignored in the preferred-train stage so the narrowed
                // list stays as it is.
                if (!settingFirst) isLightColor(0);
                break;
            case R.id.train_rob_service_rl_price://最低票价
                if (!settingFirst) isLightColor(1);
                break;
            case R.id.train_rob_service_rl_screen://筛选
                if (!settingFirst) isLightColor(3);
                break;
            case R.id.train_rob_service_rl_cost://成本
                if (!settingFirst) isLightColor(2);
                break;
            default:
                break;
        }
    }

    /**
     * 选中或取消车次；设置首选车次时为单选
     */
    public void toggleTrain(Trains trains) {
        // In the preferred stage chosenTrains is left unchanged and only isSelect moves, making it
        // a single choice among the chosen trains.
        if (settingFirst) {
            for (int i = 0; i < chosenTrains.size(); i++) {
                chosenTrains.get(i).isSelect = false;
            }
            trains.isSelect = true;
            adapter.notifyDataSetChanged();
        } else {
            // Adding is refused at seven chosen trains, but removing is always allowed; for
            // example, with 7 chosen, tapping an unchosen train shows the toast, while tapping a
            // chosen one deselects it.
            if (!trains.isSelect && chosenTrains.size() == 7) {
                ToastUtils.show(this, "最多选择7趟车次");
                return;
            }
            trains.isSelect = !trains.isSelect;
            if (trains.isSelect) {
                chosenTrains.add(trains);
            } else {
                chosenTrains.remove(trains);
            }
            adapter.notifyDataSetChanged();
            //保证displayList 和 availableList 同步
            updateChoiceText();
            // Copies the new flag onto the train with the same number in availableTrains, so a
            // later sort or filter built from that list keeps the selection.
            syncSelection(trains);
        }
    }

    private void syncSelection(Trains trains) {
        // Stops at the first trainNo match; if nothing matches, availableTrains is left as it is.
        if (availableTrains != null && availableTrains.size() > 0) {
            for (int i = 0; i < availableTrains.size(); i++) {
                if (trains.trainNo.equals(availableTrains.get(i).trainNo)) {
                    availableTrains.get(i).isSelect = trains.isSelect;
                    return;
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // A pull while a request is in flight only shows a toast and starts no second request.
        if (loaded) {
            releaseVelocityTracker();
        } else {
            ToastUtils.show(this, "请等待加载完成...");
        }
    }

    private void releaseVelocityTracker() {
        // Cleared first so that onRefresh rejects pulls until refreshList runs in one of the
        // callbacks.
        loaded = false;
        RequestFactory.get(ApiUrls.trainSearchUrl(fromStation.name, toStation.name, date.yyyyMMdd))
                .tag(getClass().getSimpleName() + "_get_service_list").execute(new DialogCallback<ResultResponse<TrainServiceList>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<TrainServiceList>> resultResponseHttpResponse) {
                // Selection and lists reset only on success; on error the earlier data and choices
                // stay on screen.
                displayTrains.clear();
                chosenTrains.clear();
                availableTrains.clear();
                serviceList = resultResponseHttpResponse.body().data;
                if (serviceList != null && serviceList.trains != null && serviceList.trains.size() > 0) {
                    long millis = System.currentTimeMillis();
                    for (int i = 0; i < serviceList.trains.size(); i++) {
                        Trains trians = serviceList.trains.get(i);
                        // Each train's seat list is put in order and its seat and price fields are
                        // set before it is sorted or shown.
                        trians.tickets.seats = TrainBase.getListSeatOrder(trians.tickets);
                        trians.tickets.setSeatAndPrice();

                        // 当天的车次只保留三小时后发车的
                        if (CalendarDate.compare(date, new CalendarDate()) == 0) {
                            // For today's date only trains leaving more than three hours
                            // (10,800,000 ms) from now are kept; for example, at 09:00 a 12:30
                            // train (3.5 h) stays and an 11:59 one is dropped; other dates keep
                            // every train.
                            if (DateUtils.parseMillis(date.yyyy_MM_dd + " " + trians.fromTime, "yyyy-MM-dd HH:mm") - millis > 1000 * 60 * 60 * 3) {
                                availableTrains.add(trians);
                            }
                        } else {
                            availableTrains.add(trians);
                        }
                    }

                }

                //传进来的数据初始化选项
                if (availableTrains.size() > 0 && initialTrains != null && initialTrains.size() > 0) {
                    // Saved trains are matched by trainNo, so a saved train that is now gone or
                    // inside the three-hour window is silently dropped from the selection.
                    for (int i = 0; i < availableTrains.size(); i++) {
                        for (int j = 0; j < initialTrains.size(); j++) {
                            if (initialTrains.get(j).trainNo.equals(availableTrains.get(i).trainNo)) {
                                availableTrains.get(i).isSelect = true;
                                chosenTrains.add(availableTrains.get(i));
                            }
                        }
                    }
                }

                // Pre-flips the current direction because isLightColor flips it again when called
                // with the same index; for example, false becomes true and then false, so the sort
                // direction survives a reload.
                sortAscending[sortIndex] = !sortAscending[sortIndex];
                isLightColor(sortIndex);
            }

            @Override
            public void onError(HttpResponse<ResultResponse<TrainServiceList>> response) {
                // Runs refreshList so loaded is restored and the refresh spinner stops even when
                // the request fails.
                refreshList();
                ToastUtils.show(TrainRobServerActivity.this, response.getException().getMessage());
            }

            @Override
            public void onFinish() {
                hideWaitDialog();
            }
        });

    }

    /**
     * Direction per sort tab (0 time, 1 price, 2 cost); false draws the down arrow blue and true
     * the up arrow blue.
     */
    private boolean[] sortAscending = {false, false, false};

    private void isLightColor(int i) {

        // The filter tab: with no data yet it starts a reload; otherwise it creates the dialog
        // once from the loaded station lists and then passes it the current sort and
        // availableTrains.
        if (i == 3) {//筛选
            if (serviceList == null) {
                releaseVelocityTracker();
            } else {
                if (screenDialog == null && serviceList != null) {
                    screenDialog = new TrainScreenDialog(this, this, serviceList.froms, serviceList.tos, displayTrains, sortIndex, sortAscending[sortIndex], -1);
                }
                screenDialog.setSort(sortIndex, sortAscending[sortIndex], availableTrains);
            }
        } else {

            // Tapping the active tab reverses its direction; switching tabs resets both the old
            // and the new tab to false, so a new tab always starts in the down-arrow order.
            if (i == sortIndex) {
                sortAscending[i] = !sortAscending[i];
            } else {
                sortAscending[sortIndex] = false;
                sortAscending[i] = false;
            }

            sortIndex = i;

            onFilterReset();
            // Without a filter dialog only sorting applies; once the dialog exists, its order
            // settings are updated and its filter reruns over availableTrains, so active filters
            // survive a sort change.
            if (screenDialog == null) {
                displayTrains = TrainOrderBean.getOrder(availableTrains, sortIndex, sortAscending[sortIndex], -1);
            } else {
                screenDialog.orderBean.curIndex = sortIndex;
                screenDialog.orderBean.flag = sortAscending[sortIndex];
                displayTrains = screenDialog.filter(availableTrains);
            }
            adapter.setData(displayTrains);
            refreshList();

        }
    }


    @Override
    public void onFilterReset() {

    }

    @Override
    public void onSureClicked() {
        // The wait dialog shown here is hidden in onFilterResult, which also replaces
        // displayTrains with the filtered list.
        screenDialog.dismiss();
        showWaitDialog("正在筛选中...");
    }

    @Override
    public void onFilterResult(ArrayList<Trains> trainsArrayList) {
        ToastUtils.show(this, "筛选完成");
        hideWaitDialog();
        displayTrains = trainsArrayList;
        adapter.setData(trainsArrayList);
        refreshList();
    }


    /**
     * Shared end step after loading, sorting, filtering or an error: refreshes the texts, tabs and
     * empty view, then marks loading as finished.
     */
    private void refreshList() {
        updateChoiceText();
        updateTabColors();
        if (displayTrains == null || displayTrains.size() == 0) {
            emptyView.setText("查询不到车次哦(⊙﹏⊙)");
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
        loaded = true;
        refreshLayout.setRefreshing(false);
    }

    private void updateChoiceText() {
        if (chosenTrains.size() == 0) {
            choiceTextView.setText("请选择车次");
        } else {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("已选 ");
            for (int i = 0; i < chosenTrains.size(); i++) {
                stringBuffer.append(chosenTrains.get(i).trainNo + "、");
            }
            // Drops the trailing separator; for example, chosen G1 and G3 build "已选 G1、G3、", which
            // is shown as "已选 G1、G3".
            choiceTextView.setText(stringBuffer.toString().substring(0, stringBuffer.length() - 1));
        }
    }

    private void updateTabColors() {
        // Highlights the active sort tab with its direction arrow and grays the other two; the
        // filter tab turns blue only while the dialog reports an active filter.
        if (sortIndex != 3) {
            for (int i = 0; i < 3; i++) {
                if (i == sortIndex) {
                    orderTextViews[i].setTextColor(ContextCompat.getColor(this, R.color.text_blue));
                    orderIcons[i].setImageResource(blueIcons[i]);
                    if (sortAscending[sortIndex]) {
                        upArrows[i].setImageResource(R.mipmap.icon_triangle_up_blue);
                        downArrows[i].setImageResource(R.mipmap.icon_triangle_down_gray);
                    } else {
                        upArrows[i].setImageResource(R.mipmap.icon_triangle_up_gray);
                        downArrows[i].setImageResource(R.mipmap.icon_triangle_down_blue);
                    }
                } else {
                    orderTextViews[i].setTextColor(ContextCompat.getColor(this, R.color.text_minor_dark_gray));
                    orderIcons[i].setImageResource(grayIcons[i]);

                    upArrows[i].setImageResource(R.mipmap.icon_triangle_up_gray);
                    downArrows[i].setImageResource(R.mipmap.icon_triangle_down_gray);
                }
            }

            if (screenDialog != null && screenDialog.isFiltered()) {
                orderTextViews[3].setTextColor(ContextCompat.getColor(this, R.color.text_blue));
                orderIcons[3].setImageResource(blueIcons[3]);

            } else {
                orderTextViews[3].setTextColor(ContextCompat.getColor(this, R.color.text_minor_dark_gray));
                orderIcons[3].setImageResource(grayIcons[3]);
            }
        }
    }
}
