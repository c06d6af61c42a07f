/*
 * Lets the user choose a train station and returns it to the caller through setResult. On creation
 * it reads the history from the local database, fetches hot and all stations over HTTP and starts
 * locating. The full list is grouped by pinyin initial and handed to the list adapter and side bar
 * through the handler. Typing switches to a results list that a throttled search fills through the
 * same handler. Adapters report clicks through StationCallback, and selectStation refuses the
 * trip's origin or destination, records the pick unless approval mode is on, and finishes.
 */
package com.elrevex.enterprisehouse100.train.station;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.db.DbManager;
import com.elrevex.enterprisehouse100.bean.Location.CityLocationResult;
import com.elrevex.enterprisehouse100.bean.Location.Location;
import com.elrevex.enterprisehouse100.flight.city.CityCodeHelper;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.reception.recption.bean.UnifiedBase;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.EmptyLayout;
import com.elrevex.enterprisehouse100.view.SideBar;

import java.util.ArrayList;
import java.util.List;

/**
 * description:火车票城市选择
 *
 */
public class TrainStationActivity extends BaseActivity implements StationCallback {
    private ImageView backButton;   //返回按钮
    private EditText searchInput;   //搜索框
    private ImageView clearButton;  //清除按钮
    private EmptyLayout loadStateView;  //加载状态布局
    private ListView stationListView;   //站点列表
    private ListView searchResultView;  //搜索结果列表
    private SideBar sideBar;    //侧边栏
    private TextView letterFlagView;    //字母标示

    private StationListAdapter stationListAdapter;  //站点列表适配器
    private SearchResultAdapter searchResultAdapter;    //搜索列表适配器

    /**
     * Read from the isApproval extra; in this mode picks are not written to history and are
     * returned as a UnifiedBase instead of a TrainStation.
     */
    private boolean approvalMode; //true为审批模式
    /**
     * The trip's current ends, read from the from and togo extras; a pick with the same name as
     * either one is refused.
     */
    private TrainStation fromStation;
    private TrainStation toStation;

    private DbManager dbManager;

    /**
     * Request tags made of the class name plus a purpose suffix, one for each kind of request.
     */
    public final String allStationTag = this.getClass().getSimpleName()+"_get_all_station"; //获取全部站点
    public final String hotStationTag = this.getClass().getSimpleName()+"_get_hot_station"; //获取热门站点
    public final String locationCityTag = this.getClass().getSimpleName()+"_get_location_city"; //获取定位站点

    /**
     * Filled only by loadAllStations, and read both by buildLetterIndex and by every search.
     */
    private List<TrainStation> allStations = new ArrayList<>(); //全部站点
    private List<TrainStation> searchResults = new ArrayList<>(); //搜索结果
    private List<String> letters = new ArrayList<>();   //字母分类
    /**
     * Time of the last search that ran, compared against the 200 ms window in afterTextChanged.
     */
    private long lastSearchTime = 0L;   //上次搜索时间
    /**
     * Deferred search; it reads the box when it runs, so a delayed run searches the newest text
     * rather than the text that queued it.
     */
    private final Runnable searchRunnable = () -> {
        lastSearchTime = System.currentTimeMillis();
        searchStations(searchInput.getText().toString());
    };

    /**
     * Built with no looper argument, so its messages run on the thread that creates the activity.
     * Message 10 carries the grouped stations and message 20 carries the search hits.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10: //加载全部数据完成
                    hideWaitDialog();
                    ArrayList<List<TrainStation>> lists = (ArrayList<List<TrainStation>>) msg.obj;   //首字母分组列表
                    // Groups and letters are set together so that the list sections and the
                    // side-bar indices line up.
                    stationListAdapter.setStationGroups(lists);
                    stationListAdapter.setLetters(letters);
                    sideBar.setLetter(letters); //初始化侧边栏
                    break;
                case 20: //火车站模糊搜索结果
                    searchResults.clear();
                    ArrayList<TrainStation> stationArrayList = (ArrayList<TrainStation>) msg.obj;
                    if (stationArrayList != null && stationArrayList.size() > 0)
                        searchResults.addAll(stationArrayList);
                    // With no hits the empty layout reports no data; the results list is shown
                    // here only when there are hits.
                    searchResultAdapter.setSearchResults(searchResults);
                    //设置空布局是否显示
                    updateEmptyState(searchResults, false);
                    //显示搜索结果列表
                    if (searchResults.size() > 0) showSearchResults();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_station);

        // isApproval defaults to false, and from and togo are read only when their keys are
        // present.
        approvalMode = getIntent().getBooleanExtra("isApproval", false);
        if (getIntent().getExtras().containsKey("from")) {
            fromStation = (TrainStation) getIntent().getExtras().get("from");
        }
        if (getIntent().getExtras().containsKey("togo")) {
            toStation = (TrainStation) getIntent().getExtras().get("togo");
        }

        //查询站点操作封装工具
        dbManager = DbManager.getInstance(this);

        //初始化界面
        initViews();
        //绑定事件
        bindListeners();
        //加载历史站点
        loadHistory();
        //加载热门站点列表
        loadHotStations();
        //加载全部站点列表
        loadAllStations();
        //获取定位信息
        permissionRequester.locateWithCache(500, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 500 is the one passed to both locate calls, so an OK return from that
        // request starts locating again.
        if (requestCode == 500 && resultCode == RESULT_OK) {
            //重新定位
            permissionRequester.locateWithCache(500, true);
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        //沉浸式
        setImmerseLayout(findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_contain));
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white));
        backButton = (ImageView) findViewById(R.id.train_station_iv_back);
        searchInput = (EditText) findViewById(R.id.train_station_et_search);
        clearButton = (ImageView) findViewById(R.id.train_station_iv_clean);
        loadStateView = new EmptyLayout(this);
        // This activity is the click target of the retry button, which onClick handles as
        // layout_empty_tv_sure.
        loadStateView.setup("获取火车站点数据失败", "重新获取", this);
        stationListView = (ListView) findViewById(R.id.train_station_lv_station_list);
        searchResultView = (ListView) findViewById(R.id.train_station_lv_search_result);
        sideBar = (SideBar) findViewById(R.id.train_station_list_sb);
        sideBar.setTextColor(ContextCompat.getColor(this, R.color.text_blue));
        sideBar.setTextColorSelect(ContextCompat.getColor(this, R.color.text_red));
        letterFlagView = (TextView) findViewById(R.id.train_station_tv_flag);

        // Both adapters receive this activity as their context and as their StationCallback.
        searchResultAdapter = new SearchResultAdapter(this, this);
        searchResultView.setAdapter(searchResultAdapter);
        stationListAdapter = new StationListAdapter(this, this);
        stationListView.setAdapter(stationListAdapter);
        stationListView.setSelected(true);
    }

    /**
     * 绑定事件
     */
    private void bindListeners() {
        backButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (StringUtils.isNotEmpty(s.toString())) {
                    //显示搜索列表
                    showSearchResults();
                    //限制搜索查询时长
                    long current = System.currentTimeMillis();
                    // Only the first change in any 200 ms window starts a search at once. A change
                    // typed later in that window is searched 200 ms later unless a newer one
                    // replaces it.
                    searchInput.removeCallbacks(searchRunnable);
                    if ((current - lastSearchTime) > 200) {
                        lastSearchTime = current;
                        searchStations(s.toString());
                    } else {
                        searchInput.postDelayed(searchRunnable, 200);
                    }
                } else {
                    // Cancelling here stops a pending delayed search from running on the now-empty
                    // text; that search would match every named station and reopen the results
                    // list.
                    searchInput.removeCallbacks(searchRunnable);
                    //显示站点列表
                    showStationList();
                }
            }
        });
        sideBar.setOnLetterChangedListener(new SideBar.OnLetterChangedListener() {
            @Override
            public void onLetterChanged(int location, String letter) {
                letterFlagView.setVisibility(View.VISIBLE);
                letterFlagView.setText(letter);
                //设置选中项为字母位置
                stationListView.setSelection(location);
            }

            @Override
            public void onLetterReleased() {
                letterFlagView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 选择站点
     * @param trainStation 选择的站点
     */
    public void selectStation(TrainStation trainStation) {
        // Matching is by name only: if the origin is named X, picking any station named X just
        // shows a toast and keeps the screen open.
        if (fromStation != null && StringUtils.isNotEmpty(fromStation.name) && fromStation.name.equals(trainStation.name)) {
            ToastUtils.show(this, "当前城市为出发城市，请重新选择");
        } else if (toStation != null && StringUtils.isNotEmpty(toStation.name) && toStation.name.equals(trainStation.name)){
            ToastUtils.show(this, "当前城市为到达城市，请重新选择");
        } else {
            // Outside approval mode the pick is stamped with save_time so that loadHistory treats
            // it as the newest entry. An existing row with that name is updated, otherwise a new
            // row is inserted, so no second row is added for a name already saved.
            if (!approvalMode) {
                //差标模式不用记录历史站点
                //按名称查询已保存的站点
                List<TrainStation> list = dbManager.query(TrainStation.class, "name=?",
                        new String[]{trainStation.name});
                //存储保存时间
                trainStation.save_time = System.currentTimeMillis();
                if (list != null && list.size() > 0) {
                    dbManager.update(TrainStation.class, trainStation, "name=?",
                            new String[]{trainStation.name});
                } else {
                    dbManager.insert(trainStation);
                }
            }
            Intent intent = new Intent();
            if (approvalMode) {
                // Approval callers receive a UnifiedBase built from the name and its pinyin
                // instead of the station itself.
                UnifiedBase unifiedBase = new UnifiedBase(trainStation.name, CityCodeHelper.toPinyin(trainStation.name));
                intent.putExtra("UnifiedBase", unifiedBase);
            } else {
                intent.putExtra("TrainStation", trainStation);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * 界面点击
     * @param v 点击的控件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_empty_tv_sure:
                //重新加载站点列表
                loadAllStations();
                break;
            case R.id.train_station_iv_back:
                finish();
                break;
            case R.id.train_station_iv_clean:
                // Setting empty text also fires afterTextChanged, whose empty branch cancels any
                // pending search and shows the station list as well.
                searchInput.setText("");
                //显示火车站点列表
                showStationList();
                break;
        }
    }

    /**
     * 显示火车站点列表
     */
    private void showStationList() {
        stationListView.setVisibility(View.VISIBLE);
        sideBar.setVisibility(View.VISIBLE);
        //清除文本框隐藏
        clearButton.setVisibility(View.GONE);
        //搜索结果列表隐藏
        searchResultView.setVisibility(View.GONE);
        // Checks the empty state against all stations, so leaving a search with no hits hides the
        // no-data message once stations have loaded.
        updateEmptyState(allStations, false);
    }

    /**
     * 显示搜索结果
     */
    private void showSearchResults() {
        stationListView.setVisibility(View.GONE);
        sideBar.setVisibility(View.GONE);
        clearButton.setVisibility(View.VISIBLE);
        searchResultView.setVisibility(View.VISIBLE);
    }

    /**
     * 加载全部火车站点
     */
    private void loadAllStations() {
        RequestFactory.get(ApiUrls.TRAIN_ALL_STATION_URL)
                .tag(allStationTag)
                .execute(new DialogCallback<ResultResponse<List<TrainStation>>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<TrainStation>>> response) {
                        // Results are appended to allStations, and the empty check and letter
                        // indexing run only on success; onError shows the network message only
                        // when the HTTP code is not 200.
                        if (response.body().data != null) {
                            allStations.addAll(response.body().data);
                        }
                        updateEmptyState(allStations, false);
                        //建立拼音首字母索引
                        buildLetterIndex();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<List<TrainStation>>> response) {
                        //显示空布局
                        updateEmptyState(allStations, response.code() != 200);
                    }
                });
    }

    /**
     * 更新空列表布局
     * @param stations stations
     * @param isError isError
     */
    private void updateEmptyState(List<TrainStation> stations, boolean isError) {
        // An error takes priority: with isError true the network message and retry button show
        // even if stations are listed. Otherwise an empty list shows the no-data message and a
        // non-empty one hides the layout.
        if (isError) { //网络连接失败
            loadStateView.show(View.VISIBLE, "网络连接失败",
                    "重新获取");
        } else if (stations.size() == 0) {
            loadStateView.show(View.VISIBLE,
                    "暂无火车站点数据");
        } else {
            loadStateView.show(View.GONE);
        }
    }

    /**
     * 创建拼音索引列表
     */
    private void buildLetterIndex() {
        //添加固定值，历史和热门站点
        letters.add("历史");
        letters.add("热门");

        ArrayList<List<TrainStation>> list = new ArrayList<>(); //字母分类集合
        List<TrainStation> letterStation = null;    //单个字母对应站点集合
        // Relies on allStations arriving ordered by pinyin_first, because a new group opens
        // whenever an entry's initial differs from the one before it. With initials A, A, B the
        // letters become the history and hot labels followed by A and B, and the groups are [s0,
        // s1] and [s2].
        for (int index = 0; index < allStations.size(); index++) {
            if (index == 0) {
                letters.add(allStations.get(index).pinyin_first);
                letterStation = new ArrayList<>();
                letterStation.add(allStations.get(index));
                list.add(letterStation);
            } else {
                if (allStations.get(index).pinyin_first.equals(allStations.get(index-1).pinyin_first)) {
                    letterStation.add(allStations.get(index));
                } else {
                    letters.add(allStations.get(index).pinyin_first);
                    letterStation = new ArrayList<>();
                    letterStation.add(allStations.get(index));
                    list.add(letterStation);
                }
            }
        }
        // The groups reach the list through the handler as message 10, which also hides the wait
        // dialog and fills the side bar.
        Message msg = handler.obtainMessage();  //创建一个新的消息对象
        msg.what = 10;  //指定消息类型
        msg.obj = list; //将数据封装到消息中
        handler.sendMessage(msg);
    }

    /**
     * 加载历史站点
     */
    private void loadHistory() {
        //按保存时间排序获取最近的历史站点
        List<TrainStation> list = dbManager.query(TrainStation.class, null,
                null, "save_time", true,7,0);
        // History comes from the table that selectStation writes, ordered by save_time, and is
        // passed whole to the list adapter.
        stationListAdapter.setHistoryStations(list);
    }

    /**
     * 加载热门站点
     */
    private void loadHotStations() {
        // The hot list replaces the adapter's hot stations only when it is non-empty; a failure
        // shows the exception message as a toast.
        RequestFactory.get(ApiUrls.TRAIN_HOT_STATION_URL + "20")
                .tag(hotStationTag)
                .execute(new DialogCallback<ResultResponse<List<TrainStation>>>(this) {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<TrainStation>>> response) {
                        List<TrainStation> hot = response.body().data;
                        if (hot != null && hot.size() > 0) {
                            stationListAdapter.setHotStations(hot, false);
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<List<TrainStation>>> response) {
                        ToastUtils.show(TrainStationActivity.this, response.getException().getMessage());
                    }
                });
    }

    /**
     * 火车站点模糊检索
     * @param key 过滤参数，pinyin或name or code
     */
    private void searchStations(final String key) {
        // run() is called directly, so the body executes on the calling thread and its result is
        // queued to the handler, which handles it on a later pass.
        new Thread() {
            public void run() {
                ArrayList<TrainStation> search = new ArrayList<>();
                //将汉字转换成拼音
                String resultPinyin = CityCodeHelper.toPinyin(key);
                // A key counts as Chinese only if every character is Chinese. An empty key stays
                // Chinese and so matches every station that has a name.
                boolean isChinese = true;
                for (int index = 0; index < key.length(); index++) {
                    if (!StringUtils.isChinese(key.charAt(index))) {
                        isChinese = false;
                        break;
                    }
                }
                for (int index = 0; index < allStations.size(); index++) {
                    // Chinese keys match by containment in the name. Other keys match when the
                    // station code contains the key's pinyin, or when the name equals the key
                    // ignoring case.
                    if (isChinese) {
                        if (StringUtils.isNotEmpty(allStations.get(index).name)
                                && (allStations.get(index).name.contains(key)
                                || allStations.get(index).name.equals(key))) {
                            search.add(allStations.get(index));
                        }
                    } else {
                        //判断火车站code是否包含拼音，或名称忽略大小写等于过滤参数
                        if (StringUtils.isNotEmpty(allStations.get(index).code)
                                && (allStations.get(index).code.contains(resultPinyin)
                                || allStations.get(index).name.equalsIgnoreCase(key))) {
                            search.add(allStations.get(index));
                        }
                    }
                }
                //构建消息对象
                Message msg = handler.obtainMessage();
                //给消息对象设置标签
                msg.what = 20;
                //给消息对象设置内容
                msg.obj = search;
                //发送消息
                handler.sendMessage(msg);
            }
        }.run();
    }

    /*********************************定位操作*******************************************/

    /**
     * 定位结果回调
     * @param resultCode 0为成功，否则为失败
     */
    @Override
    public void onLocationResult(Location location, int resultCode) {
        // On success a missing city falls back to reverse geocoding by coordinates. Otherwise
        // every 市 and 县 character is removed, so 杭州市 becomes 杭州, before the city fills the
        // location row. Any other result code shows the failure placeholder, which the history row
        // treats as a request to locate again.
        if (resultCode == 0) {
            String city = location.City;
            if (StringUtils.isEmpty(city)) { //城市为空
                //根据经纬度反解析城市
                requestCityByLocation(location);
            } else {
                if (city.contains("市"))
                    city = city.replace("市", "");
                if (city.contains("县"))
                    city = city.replace("县", "");
                stationListAdapter.setLocationStation(new TrainStation(city, CityCodeHelper.toPinyin(city)));
            }
        } else {    //失败更新定位列单个条目
            stationListAdapter.setLocationStation(new TrainStation("定位失败", ""));
        }
    }

    /**
     * 根据经纬度反解析城市
     * @param location 位置信息
     */
    private void requestCityByLocation(Location location) {
        // Longitude and then latitude are passed as strings. A response without a city, or any
        // error, shows the same failure placeholder as a failed fix.
        RequestFactory.get(ApiUrls.geocoderUrl("" + location.Longitude,
                "" + location.Latitude)).tag(locationCityTag)
                .execute(new DialogCallback<ResultResponse<CityLocationResult>>(this) {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<CityLocationResult>> response) {
                        CityLocationResult location = response.body().data;
                        if (location != null && location.result != null && location.result.addressComponent != null
                                && StringUtils.isNotEmpty(location.result.addressComponent.city)) {
                            String city = location.result.addressComponent.city;
                            if (city.contains("市"))
                                city = city.replace("市", "");
                            if (city.contains("县"))
                                city = city.replace("县", "");
                            stationListAdapter.setLocationStation(new TrainStation(city, CityCodeHelper.toPinyin(city)));
                        } else {
                            stationListAdapter.setLocationStation(new TrainStation("定位失败", ""));
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<CityLocationResult>> response) {
                        stationListAdapter.setLocationStation(new TrainStation("定位失败", ""));
                    }
                });
    }

    @Override
    public void onLocating() {
        //停止当前定位
        permissionRequester.stopUpdates();
        // The location row shows the in-progress placeholder while a fresh fix is requested under
        // code 500, the code onActivityResult checks.
        stationListAdapter.setLocationStation(new TrainStation("定位中", ""));
        //开始定位
        permissionRequester.locateForRequest(500);
    }

    /*****************************定位列表回调*******************************************/

    @Override
    public void onSureClicked() {
        // Expanding and collapsing only switch the adapter's hot state; no request is made.
        stationListAdapter.setHotExpanded(true);
    }

    @Override
    public void onResetClicked() {
        stationListAdapter.setHotExpanded(false);
    }

    @Override
    public void onStationPicked(TrainStation trainStation) {
        selectStation(trainStation);
    }

    /**
     * Deletes the history row by its database id and then re-reads the table, so the section
     * matches what is stored.
     */
    @Override
    public void onHistoryDeleted(TrainStation station) {
        //删除历史站点
        dbManager.deleteById(TrainStation.class, (long)station.id);
        //重新加载显示
        loadHistory();
    }

    /**
     * Clears the whole history table and empties the history section directly instead of
     * re-reading it.
     */
    @Override
    public void releaseVelocityTracker() {
        //清空历史站点
        dbManager.deleteAll(TrainStation.class, 0);
        stationListAdapter.setHistoryStations(new ArrayList<TrainStation>());
    }
}
