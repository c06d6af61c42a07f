/*
 * Lets the user pick a reception place (a city, train station or terminal, chosen by the integer
 * type extra) from a server list and returns the pick to the calling screen. onCreate builds the
 * views and adapters and wires the listeners. It then loads saved history from the local database
 * and fetches the hot list and the full list over HTTP. The full list is grouped by first pinyin
 * letter for the side index, and the search box filters it; both jobs hand results to the handler
 * by message code. Once the index is built, a location lookup runs, and its city selects a
 * matching entry or nearby entries.
 */
package com.elrevex.enterprisehouse100.reception.recption.activity;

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

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.bean.Location.CityLocationResult;
import com.elrevex.enterprisehouse100.bean.Location.Location;
import com.elrevex.enterprisehouse100.db.DbManager;
import com.elrevex.enterprisehouse100.flight.city.CityCodeHelper;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.reception.recption.adapter.SearchAdapter;
import com.elrevex.enterprisehouse100.reception.recption.adapter.StationAdapter;
import com.elrevex.enterprisehouse100.reception.recption.bean.ReceptionStation;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.EmptyLayout;
import com.elrevex.enterprisehouse100.view.SideBar;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 接待站点选择
 */

public class ReceptionStationActivity extends BaseActivity implements ReceptionStationCallback {

    /**
     * Selects the name field that every step reads: 0 uses cityName, 1 trainName, 2 terminalName.
     * It is also passed to both adapters and the URL builder, and stored on saved history rows.
     */
    private int type;
    private ImageView backButton;
    private EditText searchEdit;
    private ImageView cleanButton;

    private EmptyLayout emptyView;
    private ListView stationListView;
    private ListView searchResultListView;

    //侧边栏索引条
    private SideBar sideBar;

    //弹出的首字母提示
    private TextView letterFlag;

    /**
     * stationAdapter holds the header sections (location, history, hot, nearby) and the
     * letter-grouped lists; searchAdapter is built on the same searchResults list object that
     * handler case 20 refills.
     */
    private StationAdapter stationAdapter;
    private SearchAdapter searchAdapter;

    private DbManager dbHelper;

    /**
     * Tags attached to the three HTTP requests; the simple class name plus a fixed suffix keeps
     * each request's tag distinct.
     */
    public final String getAllStationTag = getClass().getSimpleName() + "_get_all_station";
    public final String getHotStationTag = getClass().getSimpleName() + "_get_hot_station";
    public final String getLocationCityTag = getClass().getSimpleName() + "_get_location_city";

    /**
     * 全部城市
     */
    private List<ReceptionStation> allStations = new ArrayList<>();

    /**
     * 搜索出来的结果
     */
    private List<ReceptionStation> searchResults = new ArrayList<>();

    //城市标签
    private List<String> letters = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reception_station);
        // Missing extra defaults to 0, the city mode.
        type = getIntent().getIntExtra("type", 0);
        dbHelper = DbManager.getInstance(this);
        // Order matters: views and adapters must exist before listeners are wired and before
        // loadHistory writes into stationAdapter.
        onSureClicked();
        onResetClicked();
        loadHistory();
        loadHotStations();
        // Runs last; once its data is grouped, handler case 10 starts the location lookup, so
        // allStations is already filled when a city is matched.
        loadAllStations();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 500 is the request code that onLocating passes to locateForRequest; on RESULT_OK the
        // lookup is retried with the cache flag set.
        if (requestCode == 500 && resultCode == RESULT_OK) {
            permissionRequester.locateWithCache(500, true);
        }
    }


    /**
     * Finds every view, sets the status bar and side bar colours, and creates both adapters; the
     * empty layout gets this activity as its click listener.
     */
    private void onSureClicked() {
        setImmerseLayout(findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_contain));
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white));
        backButton = (ImageView) findViewById(R.id.reception_station_iv_back);
        searchEdit = (EditText) findViewById(R.id.reception_station_et_search);
        cleanButton = (ImageView) findViewById(R.id.reception_station_iv_clean);
        emptyView = new EmptyLayout(this);
        // onClick reloads the full list when the id layout_empty_tv_sure is clicked.
        emptyView.setup("查询不到数据哦", "重新获取", this);
        stationListView = (ListView) findViewById(R.id.reception_station_lv_station_list);
        searchResultListView = (ListView) findViewById(R.id.reception_station_lv_search_result);
        sideBar = (SideBar) findViewById(R.id.reception_station_list_sb);
        sideBar.setTextColor(ContextCompat.getColor(this, R.color.text_blue));
        sideBar.setTextColorSelect(ContextCompat.getColor(this, R.color.text_red));
        letterFlag = (TextView) findViewById(R.id.reception_station_tv_flag);
        searchAdapter = new SearchAdapter(this, type, searchResults, this);
        searchResultListView.setAdapter(searchAdapter);

        // letters starts empty here; buildLetterIndex fills the same list and handler case 10
        // passes it to the adapter and side bar again.
        stationAdapter = new StationAdapter(this, type, letters, this);
        stationListView.setAdapter(stationAdapter);
    }

    /**
     * Needs the views found in onSureClicked, since it dereferences backButton, cleanButton,
     * searchEdit and sideBar.
     */
    private void onResetClicked() {
        backButton.setOnClickListener(this);
        cleanButton.setOnClickListener(this);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text switches to search mode at once, before the search itself
                // finishes.
                if (StringUtils.isNotEmpty(s.toString())) {
                    showSearchResult();
                    //200ms 内只检索一次
                    long cur = System.currentTimeMillis();
                    // Only the first change in any 200 ms window starts a search at once. A change
                    // typed later in that window is searched 200 ms later unless a newer one
                    // replaces it.
                    searchEdit.removeCallbacks(searchRunnable);
                    // Example: with lastSearchTime 1000, text typed at 1100 posts a search for
                    // 1300; typing at 1150 cancels it and posts for 1350. The runnable then stamps
                    // 1350 and searches the text present at that moment.
                    if (cur - lastSearchTime > 200) {
                        lastSearchTime = cur;
                        searchStations(s.toString());
                    } else {
                        searchEdit.postDelayed(searchRunnable, 200);
                    }
                } else {
                    // Empty text drops any pending delayed search and returns to the full list.
                    searchEdit.removeCallbacks(searchRunnable);
                    releaseVelocityTracker();
                }
            }
        });
        sideBar.setOnLetterChangedListener(new SideBar.OnLetterChangedListener() {
            @Override
            public void onLetterChanged(int position, String letter) {
                // The flag shows the current letter while the bar is touched; the list jumps to
                // the position the side bar reports.
                letterFlag.setVisibility(View.VISIBLE);
                letterFlag.setText(letter);
                stationListView.setSelection(position);
            }
            @Override
            public void onLetterReleased() {
                letterFlag.setVisibility(View.GONE);
            }
        });
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.layout_empty_tv_sure:
                loadAllStations();
                break;
            case R.id.reception_station_iv_back:
                finish();
                break;
            case R.id.reception_station_iv_clean:
                // Setting empty text also fires afterTextChanged with empty text, which restores
                // the full list; the next call repeats that restore.
                searchEdit.setText("");
                releaseVelocityTracker();
                break;
        }
    }

    /**
     * Time of the last search start, shared by the text watcher and searchRunnable to space
     * searches 200 ms apart.
     */
    private long lastSearchTime = 0l;
    /**
     * Reads the edit text when it runs, not when posted, so only the latest text is searched.
     */
    private final Runnable searchRunnable = () -> {
        lastSearchTime = System.currentTimeMillis();
        searchStations(searchEdit.getText().toString());
    };

    /**
     * Restores full-list mode and recomputes the empty view from allStations, so a no-data message
     * left by an empty search is cleared when data exists.
     */
    private void releaseVelocityTracker() {
        stationListView.setVisibility(View.VISIBLE);
        sideBar.setVisibility(View.VISIBLE);
        cleanButton.setVisibility(View.GONE);
        searchResultListView.setVisibility(View.GONE);
        updateEmptyView(allStations, false);
    }

    /**
     * Leaves the empty view alone; handler case 20 sets it from the search results.
     */
    private void showSearchResult() {
        stationListView.setVisibility(View.GONE);
        sideBar.setVisibility(View.GONE);
        cleanButton.setVisibility(View.VISIBLE);
        searchResultListView.setVisibility(View.VISIBLE);
    }

    /**
     * The loading dialog is hidden in handler case 10 on success or in onError.
     */
    private void loadAllStations() {
        showLoadingDialog();
        GetRequest<ResultResponse<List<ReceptionStation>>> request = (GetRequest<ResultResponse<List<ReceptionStation>>>)
                RequestFactory.get(ApiUrls.multiCarsCitiesUrl(type, 0, false)).tag(getAllStationTag);
        request.execute(new DialogCallback<ResultResponse<List<ReceptionStation>>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<ReceptionStation>>> response) {
                // Results are appended to allStations; a null data field leaves the list as it
                // was.
                if (response.body().data != null) {
                    allStations.addAll(response.body().data);
                }
                updateEmptyView(allStations, false);
                // Runs even when the list is empty, so the header labels and the location lookup
                // still appear.
                buildLetterIndex();
            }

            @Override
            public void onError(HttpResponse< ResultResponse<List<ReceptionStation>>> response) {
                hideWaitDialog();
                // Any code but 200 shows the retry-button failure view. A 200 error shows the
                // empty or data state that matches what allStations already holds.
                updateEmptyView(allStations, response.code() != 200);
            }
        });
    }

    /**
     * A network failure wins over the list state and offers the retry text; otherwise an empty
     * list shows the no-data message and a non-empty one hides the layout.
     */
    private void updateEmptyView(List<ReceptionStation> stations, boolean netExcetion) {
        if (netExcetion) {
            emptyView.show(View.VISIBLE, "网络连接失败", "重新获取");
        } else {
            if (stations.size() == 0) {
                emptyView.show(View.VISIBLE, "查询不到数据哦");
            } else {
                emptyView.show(View.GONE);
            }
        }
    }

    private void buildLetterIndex() {
        // run() is invoked directly, so the body executes on the calling thread before this method
        // returns; the finished groups reach the UI through handler message 10.
        new Thread() {
            @Override
            public void run() {
                Map<String, List<ReceptionStation>> map = new HashMap<>();
                for (int i = 0; i < allStations.size(); i++) {
                    ReceptionStation station = allStations.get(i);
                    // A station whose pinYinFull is empty or a single space gets its pinyin set
                    // from the name field chosen by type; other type values leave it unchanged.
                    if (StringUtils.isEmpty(station.pinYinFull) || " ".equals(station.pinYinFull)) {
                        if (type == 0) {
                            station.setPinYin(station.cityName);
                        } else if (type == 1) {
                            station.setPinYin(station.trainName);
                        } else if (type == 2) {
                            station.setPinYin(station.terminalName);
                        }
                    }
                    // Groups stations by pinYinFirst; each group list is created with its first
                    // station, so no group is empty.
                    if (map.containsKey(allStations.get(i).pinYinFirst)) {
                        map.get(allStations.get(i).pinYinFirst).add(allStations.get(i));
                    } else {
                        List<ReceptionStation> stationList = new ArrayList<>();
                        stationList.add(allStations.get(i));
                        map.put(allStations.get(i).pinYinFirst, stationList);
                    }
                }
                List<List<ReceptionStation>> mapValues = new ArrayList<>();
                // HashMap gives keys in no fixed order, so letters and groups are collected here
                // and sorted next.
                for (String key : map.keySet()) {
                    letters.add(key);
                    mapValues.add(map.get(key));
                }
                //按照字典顺序排序
                final Collator instance = Collator.getInstance(Locale.ENGLISH);
                // Groups are ordered by their first station's pinYinFirst, which is the group's
                // key, with an English-locale Collator.
                Collections.sort(mapValues, (result1, result2) -> {
                    String letter1 = result1.get(0).pinYinFirst;
                    String letter2 = result2.get(0).pinYinFirst;
                    return instance.compare(letter1, letter2);
                });

                // Sorting keys with the same Collator keeps letters in the same order as
                // mapValues, so the i-th letter names the i-th group.
                Collections.sort(letters, (left, right) -> instance.compare(left, right));
                // Three header labels are inserted at indices 0 to 2, which shifts each sorted
                // letter three places after its group's index in mapValues.
                if (type == 0) {
                    letters.add(0, "定位");
                } else {
                    letters.add(0, "附近");
                }
                letters.add(1, "历史");
                letters.add(2, "热门");
                Message msg = handler.obtainMessage();
                msg.what = 10;
                msg.obj = mapValues;
                handler.sendMessage(msg);
            }
        }.run();
    }

    /**
     * Reads saved history rows of the current type, with save_time as the order column, into the
     * adapter's history section.
     */
    private void loadHistory() {
        List<ReceptionStation> history = dbHelper.query(ReceptionStation.class,
                "type=?", new String[]{type + ""}, "save_time", true, 3, 0);
        stationAdapter.setHistoryStations(history);
        stationAdapter.notifyDataSetChanged();
    }

    /**
     * Only a non-empty hot list replaces the adapter's hot section; a null or empty reply leaves
     * it unchanged.
     */
    private void loadHotStations() {
        GetRequest<ResultResponse<List<ReceptionStation>>> getRequest = RequestFactory.get(ApiUrls.multiCarsCitiesUrl(type, 0, true)).tag(getHotStationTag);
        getRequest.execute(new DialogCallback<ResultResponse<List<ReceptionStation>>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<ReceptionStation>>> response) {
                List<ReceptionStation> stations = response.body().data;
                if (stations != null && stations.size() > 0) {
                    stationAdapter.setHotStations(stations);
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<List<ReceptionStation>>> response) {
                // Shows the request exception's message as a toast.
                ToastUtils.show(ReceptionStationActivity.this, response.getException().getMessage());
            }
        });
    }

    //检索车站
    private void searchStations(String name) {
        // run() is invoked directly, so the matching runs on the calling thread; results reach the
        // list through handler message 20.
        new Thread() {
            public void run() {
                List<ReceptionStation> resultStations = new ArrayList<>();
                // For a type outside 0 to 2 the name stays empty.
                for (int i = 0; i < allStations.size(); i++) {
                    String stationName = "";
                    if (type == 0) {
                        stationName = allStations.get(i).cityName;
                    } else if (type == 1) {
                        stationName = allStations.get(i).trainName;
                    } else if (type == 2) {
                        stationName = allStations.get(i).terminalName;
                    }
                    // Chinese input is matched as a substring of the name. Any other input is
                    // compared after both the query and the name are converted with
                    // CityCodeHelper.toPinyin.
                    if (StringUtils.isChinese(name)) {
                        if (StringUtils.isNotEmpty(stationName) && stationName.contains(name)) {
                            resultStations.add(allStations.get(i));
                        }
                    } else {
                        // Both strings go through the same conversion, so a query is matched
                        // against the name's converted form.
                        String searchName = CityCodeHelper.toPinyin(name);
                        stationName = CityCodeHelper.toPinyin(stationName);
                        if (stationName.contains(searchName)) {
                            resultStations.add(allStations.get(i));
                        }
                    }
                }
                Message msg = handler.obtainMessage();
                msg.what = 20;
                msg.obj = resultStations;
                handler.sendMessage(msg);
            }
        }.run();
    }

    /**
     * Dispatches by message code: 10 is the built letter index, 20 search results, 30 the station
     * matching the located city, 40 stations in the located city. The no-argument Handler binds to
     * the looper of the thread that creates it, here the activity's.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10: {
                    hideWaitDialog();
                    List<List<ReceptionStation>> result = (List<List<ReceptionStation>>) msg.obj;
                    stationAdapter.setGroupedStations(result);
                    stationAdapter.setLocationStation(new ReceptionStation("定位中"));
                    // The location lookup starts only after the grouped data is set, and the
                    // location section shows a placeholder until a result arrives.
                    permissionRequester.locateWithCache(500, true);
                    stationAdapter.setLetters(letters);
                    sideBar.setLetter(letters);
                }
                break;
                case 20: {
                    // searchResults is cleared and refilled in place, which keeps the list object
                    // the adapter was built on.
                    searchResults.clear();
                    List<ReceptionStation> tmps = (List<ReceptionStation>) msg.obj;
                    if (tmps != null && tmps.size() > 0) {
                        searchResults.addAll(tmps);
                    }
                    searchAdapter.setStations(searchResults);
                    // The empty view follows the search results, so an empty search shows the
                    // no-data message.
                    updateEmptyView(searchResults, false);
                    if (searchResults.size() > 0) {
                        showSearchResult();
                    }
                }
                break;
                case 30: {
                    ReceptionStation station = (ReceptionStation) msg.obj;
                    stationAdapter.setLocationStation(station);
                    break;
                }
                // Nearby stations replace the adapter's list and the view is refreshed explicitly.
                case 40:
                    List<ReceptionStation> nearLyStations = (List<ReceptionStation>) msg.obj;
                    stationAdapter.setNearbyStations(nearLyStations);
                    stationAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onLocationResult(Location location, int type) {
        if (type == 0) {
            String city = location.City;
            if (StringUtils.isEmpty(city)) {
                // With no city name in the fix, the city is asked for by reverse geocoding the
                // longitude and latitude.
                reverseGeocodeCity(location);
            } else {
                if (this.type == 0) {
                    findStationByCity(city);
                } else {
                    filterStationsByCity(city);
                }
            }
        } else {
            stationAdapter.setLocationStation(new ReceptionStation("定位失败"));
        }
    }

    private void reverseGeocodeCity(Location location) {
        GetRequest<ResultResponse<CityLocationResult>> getRequest = (GetRequest<ResultResponse<CityLocationResult>>)
                RequestFactory.get(ApiUrls.geocoderUrl(location.Longitude + "", location.Latitude + ""))
                        .tag(getLocationCityTag);
        getRequest.execute(new DialogCallback<ResultResponse<CityLocationResult>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<CityLocationResult>> response) {
                CityLocationResult result = response.body().data;
                // Each level of the reply is checked for null, and the city must be non-empty
                // before it is matched.
                if (result != null && result.result != null && result.result.addressComponent != null &&
                        StringUtils.isNotEmpty(result.result.addressComponent.city)) {
                    String city = result.result.addressComponent.city;
                    if (type == 0) {
                        findStationByCity(city);
                    } else {
                        filterStationsByCity(city);
                    }
                } else {
                    stationAdapter.setLocationStation(new ReceptionStation("定位失败"));
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<CityLocationResult>> response) {
                stationAdapter.setLocationStation(new ReceptionStation("定位失败"));
            }
        });
    }

    /**
     * Builds two forms of the city name to match against: the name without its city suffix, and
     * further without its county suffix. Example: a name ending in the city suffix character loses
     * it; a name ending in the county suffix loses that instead.
     */
    private void findStationByCity(String name) {
        String cityName = name;
        // replace removes every occurrence of the character, not just the trailing one.
        if (name.contains("市") && name.endsWith("市")) {
            cityName = name.replace("市", "");
        }
        // The county test looks at the original name, but the removal is applied to the already
        // stripped cityName.
        final String cityName2 = name.contains("县") && name.endsWith("县")
                ? cityName.replace("县", "") : cityName;
        new Thread() {
            public void run() {
                if (allStations != null && allStations.size() > 0) {
                    for (int i = 0; i < allStations.size(); i++) {
                        String stationName = "";
                        if (type == 0) {
                            stationName = allStations.get(i).cityName;
                        } else if (type == 1) {
                            stationName = allStations.get(i).trainName;
                        } else if (type == 2) {
                            stationName = allStations.get(i).terminalName;
                        }
                        // Matching always compares cityName, whatever the type; the first station
                        // whose cityName equals or contains either form is posted as message 30
                        // and the loop stops. With no match nothing is posted and the placeholder
                        // stays.
                        if (allStations.get(i).cityName.equals(name) ||
                                allStations.get(i).cityName.contains(name) ||
                                allStations.get(i).cityName.equals(cityName2) ||
                                allStations.get(i).cityName.contains(cityName2)) {
                            Message msg = handler.obtainMessage();
                            msg.what = 30;
                            msg.obj = allStations.get(i);
                            handler.sendMessage(msg);
                            break;
                        }
                    }
                }
            }
        }.run();
    }

    /**
     * Uses the same two name forms as findStationByCity but collects every match, posting message
     * 40 even when the list is empty; nothing is posted when allStations is empty.
     */
    private void filterStationsByCity(String name) {
        String cityName = name;
        if (name.contains("市") && name.endsWith("市")) {
            cityName = name.replace("市", "");
        }
        final String cityName2 = name.contains("县") && name.endsWith("县")
                ? cityName.replace("县", "") : cityName;
        new Thread() {
            public void run() {
                if (allStations != null && allStations.size() > 0) {
                    List<ReceptionStation> nearLyStations = new ArrayList<>();
                    for (int i = 0; i < allStations.size(); i++) {
                        if (allStations.get(i).cityName.equals(name) ||
                                allStations.get(i).cityName.contains(name) ||
                                allStations.get(i).cityName.equals(cityName2) ||
                                allStations.get(i).cityName.contains(cityName2)) {
                            nearLyStations.add(allStations.get(i));
                        }
                    }
                    Message msg = handler.obtainMessage();
                    msg.what = 40;
                    msg.obj = nearLyStations;
                    handler.sendMessage(msg);
                }
            }
        }.run();
    }

    @Override
    public void onLocating() {
        // Stops any running updates before showing the placeholder and requesting a fresh fix with
        // request code 500.
        permissionRequester.stopUpdates();
        stationAdapter.setLocationStation(new ReceptionStation("定位中"));
        permissionRequester.locateForRequest(500);
    }

    @Override
    public void clearHistory() {
        // Deletes every history row of the current type and empties the adapter's history section.
        dbHelper.deleteByColumn(ReceptionStation.class, "type", type + "");
        stationAdapter.setHistoryStations(new ArrayList<>());
    }

    @Override
    public void onStationSelected(ReceptionStation station) {
        saveAndReturn(station);
    }

    /**
     * Updates or inserts the chosen station in history, then returns it under the extra
     * "ReceptionStation" with RESULT_OK and closes the screen.
     */
    public void saveAndReturn(ReceptionStation station) {
        String values = "";
        String cond = "";
        if (type == 0) {
            values = station.cityName;
            cond = "cityName";
        } else if (type == 1) {
            values = station.trainName;
            cond = "trainName";
        } else if (type == 2) {
            values = station.terminalName;
            cond = "terminalName";
        }

        // A row counts as existing when its name column for the current type equals the chosen
        // name and its type matches.
        List<ReceptionStation> exists = dbHelper.query(ReceptionStation.class,
                cond + "=? and type=?", new String[]{values, type + ""});
        // Stamps the selection time and type on the station before the write, so both the database
        // row and the returned object carry them.
        station.save_time = System.currentTimeMillis();
        station.type = type;
        if (exists != null && exists.size() > 0) {
            dbHelper.update(ReceptionStation.class, station,
                    cond + "=? and type=?", new String[]{values, type + ""});
        } else {
            dbHelper.insert(station);
        }
        Intent intent = new Intent();
        intent.putExtra("ReceptionStation", station);
        setResult(RESULT_OK, intent);
        finish();
    }

}
