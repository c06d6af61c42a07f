/*
 * Drives a hotel search screen. Typed text is throttled, then sent both to the hotel list endpoint
 * as a name search and to a Baidu place search as an address search, and both lists fill one
 * shared result panel. Below the search box the screen shows saved history chips read from
 * preferences, plus hot points of interest, metro lines and districts for the city passed in the
 * launching intent. Choosing a keyword, hotel, address or station opens another activity and
 * forwards the dates, city, price range, approval ids and filter flags read at start. History is a
 * most-recent-first list of at most nine keywords, saved as JSON after every change.
 */
package com.elrevex.enterprisehouse100.hotel.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ActivityStack;
import com.elrevex.enterprisehouse100.app.ApiCodes;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.hotel.adapter.AddressAdapter;
import com.elrevex.enterprisehouse100.hotel.adapter.HotelPoiGridAdapter;
import com.elrevex.enterprisehouse100.hotel.adapter.HotelSearchExpandableAdapter;
import com.elrevex.enterprisehouse100.hotel.adapter.HotelSearchHistoryAdapter;
import com.elrevex.enterprisehouse100.hotel.adapter.HotelSearchItemAdapter;
import com.elrevex.enterprisehouse100.hotel.adapter.TradeAreaAdapter;
import com.elrevex.enterprisehouse100.hotel.bean.BaiduMapAddressBean;
import com.elrevex.enterprisehouse100.hotel.bean.HotelDistrictBeanV2;
import com.elrevex.enterprisehouse100.hotel.bean.HotelItemBean;
import com.elrevex.enterprisehouse100.hotel.bean.HotelPoisBean;
import com.elrevex.enterprisehouse100.hotel.bean.HotelSearchAddressPlace;
import com.elrevex.enterprisehouse100.hotel.bean.HotelSearchHistory;
import com.elrevex.enterprisehouse100.hotel.bean.adapterbean.RailWayStationBean;
import com.elrevex.enterprisehouse100.hotel.filter.MapNavigator;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.util.NetworkUtil;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.EmptyLayout;
import com.elrevex.enterprisehouse100.view.tagflowlayoutview.FlowLayout;
import com.elrevex.enterprisehouse100.view.MyGridView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HotelSearchActivity extends BaseActivity {

    private ImageView backButton;
    private ImageView clearButton;

    private EditText searchEdit;
    private TextView searchButton;

    private LinearLayout hotBusinessLayout;
    private LinearLayout districtLayout;

    private LinearLayout addSearchLayout;

    private FlowLayout historyLayout;


    private MyGridView tradeAreaGrid;
    private MyGridView airportGrid;
    private MyGridView spotGrid;

    private MyGridView districtGrid;
    private MyGridView railwayGrid;
    private HotelSearchExpandableAdapter railwayAdapter; // 地铁站适配器

    private TextView airportLabel;
    private TextView spotLabel;
    private TextView districtLabel;

    private TradeAreaAdapter tradeAreaAdapter;
    private HotelPoiGridAdapter spotAdapter;
    private AddressAdapter addressAdapter;
    private HotelPoiGridAdapter airportAdapter;
    private HotelSearchHistoryAdapter districtAdapter;

    private ListView searchListView;
    private ListView addressListView;

    private LinearLayout railwayLayout; // 周边地铁站布局
    private TextView clearHistoryView;  // 删除历史记录按钮
    private TextView tradeAreaLabel;
    private EmptyLayout emptyDialog;
    private HotelSearchItemAdapter hotelListAdapter;
    /**
     * Backs hotelListAdapter. Each successful name search replaces its contents.
     */
    private List<HotelItemBean.DataBean> hotelItems = new ArrayList<>();

    /**
     * Backs addressAdapter. It holds at most three places, and their coordinates are already
     * converted to GCJ-02 by fillAddressList.
     */
    private List<HotelSearchAddressPlace> addressPlaces = new ArrayList<>();

    private List<String> districtNames = new ArrayList<>();     // 行政区域

    /**
     * These three lists are filled by category in loadHotPois and are only appended to, never
     * cleared.
     */
    private List<HotelPoisBean.DataBean.PoisBean> tradeAreaPois = new ArrayList<>();
    private List<HotelPoisBean.DataBean.PoisBean> spotPois = new ArrayList<>();
    private List<HotelPoisBean.DataBean.PoisBean> airportPois = new ArrayList<>();

    /**
     * Metro line titles shown in railwayGrid. The list is replaced only when the server returns
     * real lines.
     */
    private List<String> railwayLines = new ArrayList<>();
    /**
     * searchHistory is the persisted list, most recent first. shownHistory is a copy that the chip
     * click handlers index into. After onResetClicked both lists hold the same entries in the same
     * order, so one index addresses both.
     */
    private List<HotelSearchHistory> searchHistory = new ArrayList<>();
    private List<HotelSearchHistory> shownHistory = new ArrayList<>();

    private RailWayStationBean.DataBean selectedRailway; // 当前城市的地铁线路数据
    private City city;
    private CalendarDate startDate;
    private CalendarDate endDate;
    /**
     * Compared against the city short name in showHotBusiness. Nothing in this class assigns it.
     */
    private String cityMarker = "";

    /**
     * Latest text of the search box. searchRunnable reads it when it fires, so a delayed search
     * always uses the newest text rather than the text present when it was posted.
     */
    public String searchKeyword;
    /**
     * Time the last throttled search was sent. Because it starts at 0, the first keystroke always
     * searches at once.
     */
    private long lastSearchTime = 0;
    /**
     * Deferred search posted on the edit view. It stamps lastSearchTime before sending, so the
     * next keystroke measures its 300 ms window from here.
     */
    private final Runnable searchRunnable = () -> {
        lastSearchTime = System.currentTimeMillis();
        searchHotelList(searchKeyword);
        searchAddressBaidu(searchKeyword);
    };
    /**
     * Passed through unchanged to HotelServiceActivity. initExtras overwrites this default with
     * the intent extra, which is null when absent.
     */
    private String curScreen = "-1";
    /**
     * Set to -1 when no approval id was passed. This value selects which price range
     * buildHotelQuery uses and whether approval extras are forwarded.
     */
    private int approveId;
    private String approveItemId;
    private float minPrice;
    private float maxPrice;
    /**
     * Forwarded as-is to the hotel list screen, and only when it is non-null.
     */
    private boolean[] checkedFilters;

    /**
     * Any Baidu result whose name contains one of these words is dropped from the address list.
     */
    private List<String> blacklistWords = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_search);
        // 搜索前先获取各种扩展信息
        initExtras();
        // The order matters. initExtras must run first because onSureClicked calls
        // showHotBusiness, which reads city. loadBlacklistWords completes before loadData starts
        // any request.
        onSureClicked();
        onResetClicked();
        loadBlacklistWords();
        loadData();
    }

    /**
     * 读取页面传入的参数
     */
    private void initExtras() {
        // getExtras() must be non-null. start_calendar, end_calendar and city are treated as
        // required, because later code reads their fields directly.
        startDate = (CalendarDate) getIntent().getExtras().get("start_calendar");
        endDate = (CalendarDate) getIntent().getExtras().get("end_calendar");
        city = (City) getIntent().getExtras().get("city");
        // When an extra is missing, the defaults are: approve_id -1, min 0, max 1000.
        // approve_item_id, cur_screen and isCheckedLists become null.
        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");
        minPrice = getIntent().getFloatExtra("min", 0);
        maxPrice = getIntent().getFloatExtra("max", 1000);
        curScreen = getIntent().getStringExtra("cur_screen");
        checkedFilters = getIntent().getBooleanArrayExtra("isCheckedLists");
    }

    // 初始化控件和适配器
    private void onSureClicked() {
        // Binds the views and gives each grid and list an adapter built over the matching field
        // list. Because the adapters share those list objects, the network callbacks only mutate
        // the lists and call notifyDataSetChanged.
        setImmerseLayout(findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_contain));
        setStatusBarColor2(ContextCompat.getColor(this, R.color.white));
        clearButton = (ImageView) findViewById(R.id.ic_hotel_search_clear);
        searchEdit = (EditText) findViewById(R.id.et_hotel_search_search);//实际搜索的内容
        searchListView = (ListView) findViewById(R.id.lv_hotel_search);//品牌名字搜索
        addressListView = (ListView) findViewById(R.id.lv_hotel_search_address);// 地址搜索

        searchButton = (TextView) findViewById(R.id.tv_hotel_service_go_search);

        airportLabel = (TextView) findViewById(R.id.tv_jichangchezan);
        districtLabel = (TextView) findViewById(R.id.tv_xingzhengquyue);
        spotLabel = (TextView) findViewById(R.id.tv_remenjingdian);
        tradeAreaLabel = (TextView) findViewById(R.id.tv_remenshangquan);

        backButton = (ImageView) findViewById(com.shitaibo.enterprisehouse100.R.id.iv_hotel_search_back);

        clearHistoryView = (TextView) findViewById(R.id.img_delete_history);
        // The clear-history, clear, back and search views all pass this activity as listener, so
        // their taps arrive in onClick(View).
        clearHistoryView.setOnClickListener(this);

        hotBusinessLayout = (LinearLayout) findViewById(R.id.ll_hotel_search_hot_business);
        districtLayout = (LinearLayout) findViewById(R.id.ll_hotel_search_administrative);
        addSearchLayout = (LinearLayout) findViewById(R.id.hotel_add_search_ll);
        railwayLayout = (LinearLayout) findViewById(R.id.ll_hotel_search_railway_station);

        // Runs before the grids are bound. It needs only hotBusinessLayout and city.
        showHotBusiness();
        historyLayout = (FlowLayout) findViewById(R.id.fl_hotel_search_history);

        tradeAreaGrid = ((MyGridView) findViewById(R.id.gv_hotel_search_hot_business));//热门商区
        airportGrid = ((MyGridView) findViewById(R.id.gv_hotel_search_airport));//机场车站
        spotGrid = ((MyGridView) findViewById(R.id.gv_hotel_search_spot));//热门景点

        districtGrid = ((MyGridView) findViewById(R.id.gv_hotel_search_administrative_district));//行政区域
        railwayGrid = ((MyGridView) findViewById(R.id.gv_hotel_search_railway_station));//周边地铁站

        railwayAdapter = new HotelSearchExpandableAdapter(this, railwayLines);
        railwayGrid.setAdapter(railwayAdapter);

        airportAdapter = new HotelPoiGridAdapter(this, airportPois);
        airportGrid.setAdapter(airportAdapter);

        spotAdapter = new HotelPoiGridAdapter(this, spotPois);
        spotGrid.setAdapter(spotAdapter);

        tradeAreaAdapter = new TradeAreaAdapter(this, tradeAreaPois);
        tradeAreaGrid.setAdapter(tradeAreaAdapter);

        districtAdapter = new HotelSearchHistoryAdapter(this, districtNames);
        districtGrid.setAdapter(districtAdapter);

        hotelListAdapter = new HotelSearchItemAdapter(this, hotelItems);
        searchListView.setAdapter(hotelListAdapter);

        addressAdapter = new AddressAdapter(this, addressPlaces);
        addressListView.setAdapter(addressAdapter);

        clearButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                //字符改变的时候开始查询酒店
                searchKeyword = editable.toString();
                // Empty text cancels any pending deferred search and hides the result panel, so no
                // stale request is fired after the box is cleared.
                if (StringUtils.isNotEmpty(searchKeyword)) { // 确保不是空字符
                    long curTimestamp = System.currentTimeMillis();

                    // Throttle example. A change at t=1000 with lastSearchTime 0 searches at once
                    // and sets 1000. A change at t=1100 is within 300 ms, so it posts
                    // searchRunnable. A change at t=1200 removes that post and posts again, and
                    // the runnable then fires around t=1500.
                    searchEdit.removeCallbacks(searchRunnable);
                    if (curTimestamp - lastSearchTime > 300) { // 300毫秒内只立即发送一次请求，其后的改动300毫秒后再查
                        lastSearchTime = curTimestamp;
                        // 根据名字搜索
                        searchHotelList(searchKeyword);
                        // 根据地址搜索
                        searchAddressBaidu(searchKeyword);
                    } else {
                        // The view's message queue runs the post on the UI thread, which the
                        // request code and the adapters need.
                        searchEdit.postDelayed(searchRunnable, 300);
                    }
                } else {
                    searchEdit.removeCallbacks(searchRunnable);
                    clearSearchResults();
                }
            }
        });

        // Enter on key-down opens the hotel list for the typed text. The listener returns false,
        // so the EditText still handles the key itself.
        searchEdit.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                //按下确定键后进入你要跳转的界面
                searchKeyword = searchEdit.getText().toString();
                openServiceList(searchKeyword);
            }
            return false;
        });
    }

    // 加载并显示搜索历史
    private void onResetClicked() {


        // Reloads history from preferences and adds one chip per entry. This method only adds
        // views, so callers clear historyLayout first, as removeHistoryItem and onActivityResult
        // do.
        if (shownHistory != null) {
            shownHistory.clear();
        }

        if (searchHistory != null) {
            searchHistory.clear();
        }
        //加载共享项中存的搜索历史记录，便于查看。
        HotelSearchHistory[] historyItems = JsonUtils.fromJson(PreferenceUtil.getHotelSearchHistory(this), HotelSearchHistory[].class);
        if (historyItems != null && historyItems.length > 0) {
            Collections.addAll(searchHistory, historyItems);
        }
        //将记录存在集合中 然后动态添加控件，就是历史纪录的显示
        if (searchHistory != null && searchHistory.size() > 0) {

            shownHistory.addAll(searchHistory);

            for (int i = 0; i < shownHistory.size(); i++) {
                if (StringUtils.isNotEmpty(shownHistory.get(i).keyword)) {
                    View view = LayoutInflater.from(this).inflate(R.layout.item_hotel_search_histoty, historyLayout, false);
                    TextView hotelHistoryText = (TextView) view.findViewById(R.id.hotel_search_history_text);
                    ImageView hotelHistoryImage = (ImageView) view.findViewById(R.id.hotel_search_history_image);

                    hotelHistoryText.setText(shownHistory.get(i).keyword);

                    // The index is captured per chip. It stays valid because every removal
                    // rebuilds all chips from the saved list.
                    final int finalJ = i;
                    hotelHistoryText.setOnClickListener(view1 -> onHistoryItemClick(finalJ, view1));

                    final int finalJ1 = i;
                    hotelHistoryImage.setOnClickListener(view12 -> removeHistoryItem(finalJ1, view12));

                    historyLayout.addView(view);

                } else {
                    // An entry with an empty keyword gets no chip. It is removed from both lists
                    // at the same index, and the shortened list is written back to preferences.
                    shownHistory.remove(i);
                    searchHistory.remove(i);
                    PreferenceUtil.saveHotelSearchHistory(this, JsonUtils.toJson(searchHistory));
                }
            }

        }
    }

    /**
     * Relaunches the search with the chip's keyword. Through saveSearchHistory, that also moves
     * the keyword to the front of the history.
     */
    final void onHistoryItemClick(int pos, View view) {
        if (StringUtils.isNotEmpty(shownHistory.get(pos).keyword)) {
            searchHotelByName(shownHistory.get(pos).keyword);
        }
    }

    /**
     * Saves the shortened list, then clears the chips and rebuilds everything from preferences, so
     * the indices captured by the remaining chips line up again.
     */
    final void removeHistoryItem(int pos, View view) {
        shownHistory.remove(pos);
        searchHistory.remove(pos);
        PreferenceUtil.saveHotelSearchHistory(this, JsonUtils.toJson(searchHistory));

        historyLayout.removeAllViews();
        shownHistory.clear();
        onResetClicked();
    }

    /**
     * 当前城市在热门商圈城市中时显示热门商圈
     */
    private void showHotBusiness() {
        // This only ever shows the layout. When the name does not match, the layout keeps whatever
        // visibility it was inflated with.
        if (cityMarker.contains(city.short_name)) {
            hotBusinessLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示酒店搜索列表
     */
    private void showHotelList() {
        // The hotel list and the address list share one panel and the clear button, so showing
        // either result reveals both views.
        addSearchLayout.setVisibility(View.VISIBLE);
        clearButton.setVisibility(View.VISIBLE);
        hotelListAdapter.notifyDataSetChanged();
    }

    /**
     * 显示地址搜索列表
     */
    private void showAddressList() {
        addSearchLayout.setVisibility(View.VISIBLE);
        clearButton.setVisibility(View.VISIBLE);
        addressAdapter.notifyDataSetChanged();
    }

    /**
     * 隐藏酒店搜索列表
     */
    private void clearSearchResults() {
        // Empties both result lists before notifying, so the adapters redraw as empty while the
        // panel is hidden.
        hotelItems.clear();
        addressPlaces.clear();
        addSearchLayout.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        hotelListAdapter.notifyDataSetChanged();
        addressAdapter.notifyDataSetChanged();
    }

    /**
     * 加载酒店名黑名单
     */
    private void loadBlacklistWords() {
        // Because run() is called directly rather than start(), the body executes on the calling
        // thread, and blacklistWords is filled before onCreate continues.
        new Thread() {
            @Override
            public void run() {
                try {
                    InputStream in = getAssets().open("HotelNameDelete.txt");
                    // Uses available() as the asset's full size and reads it in a single call into
                    // a buffer of that length.
                    int length = in.available();
                    byte[] buffer = new byte[length];
                    in.read(buffer);
                    in.close();

                    String words = new String(buffer, "UTF-8");
                    // The asset is parsed as a JSON array of strings. A null or empty result
                    // leaves the list empty, which disables filtering.
                    List<String> blacklistArray = JsonUtils.fromJsonList(words, String[].class);

                    if (blacklistArray != null && blacklistArray.size() > 0) {
                        blacklistWords.addAll(blacklistArray);
                    }
                } catch (IOException e) {
                    // An IOException is rethrown unchecked, so a missing or unreadable asset
                    // propagates out of onCreate.
                    throw new RuntimeException(e);
                }
            }
        }.run();
    }

    /**
     * 根据地址关键字通过百度地图搜索地点
     */
    private void searchAddressBaidu(String searchKeyword) {
        // Queries Baidu places for the keyword, restricted to the current city's short name. The
        // tag names this request type.
        RequestFactory.get(ApiUrls.baiduAddressSearchUrl(searchKeyword, city.short_name)
                ).tag(getClass().getSimpleName() + "_hotel_search_address_baidu")
                .execute(new DialogCallback<BaiduMapAddressBean>(HotelSearchActivity.this) {
                    @Override //成功
                    public void onSuccess(HttpResponse<BaiduMapAddressBean> response) {
                        // Reveals the panel before filling it, so it appears even when every
                        // result is filtered out.
                        showAddressList();

                        BaiduMapAddressBean data = response.body();
                        List<BaiduMapAddressBean.ResultBean> addresses = data.getResult();

                        List<BaiduMapAddressBean.ResultBean> validAddresses = new ArrayList<>();
                        if (addresses != null && addresses.size() != 0) {
                            for (int i = 0; i < addresses.size(); i++) {
                                boolean validResult = true; // 是否符合

                                // Substring test. If a word is "X", a place named "AXB" is
                                // dropped. The break stops at the first word that matches.
                                for (int j = 0; j < blacklistWords.size(); j++) {
                                    if (addresses.get(i).getName().contains(blacklistWords.get(j))) {
                                        validResult = false;
                                        break;
                                    }
                                }

                                if (validResult) {
                                    validAddresses.add(addresses.get(i));
                                }
                            }
                        }

                        // Cleared first because fillAddressList converts the coordinates of every
                        // entry in addressPlaces. Leftover entries would be converted a second
                        // time.
                        addressPlaces.clear();
                        fillAddressList(validAddresses);
                        addressAdapter.notifyDataSetChanged();
                        // Runs after the address list is filled, so the empty-state decision sees
                        // both result lists.
                        updateNoHotelView();
                    }

                    @Override
                    public void onError(HttpResponse<BaiduMapAddressBean> response) {
                        // On failure the address list is emptied, and the exception message is
                        // shown as a toast.
                        addressPlaces.clear();
                        addressAdapter.notifyDataSetChanged();

                        ToastUtils.show(HotelSearchActivity.this, response.getException().getMessage());
                    }
                });
    }

    /**
     * 最多取3项地址加入地址列表，并转换其坐标
     */
    private void fillAddressList(List<BaiduMapAddressBean.ResultBean> addresses) {
        // Caps the list at three entries. With 5 results only the first 3 are kept; with 2, both
        // are kept; with null, nothing is added.
        if (addresses != null && addresses.size() > 3) {
            List<HotelSearchAddressPlace> adapterPlaces = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                adapterPlaces.add(toAddressPlace(addresses.get(i)));
            }

            addressPlaces.addAll(adapterPlaces);
        } else if (addresses != null) {
            List<HotelSearchAddressPlace> adapterPlaces = new ArrayList<>();
            for (int i = 0; i < addresses.size(); i++) {
                adapterPlaces.add(toAddressPlace(addresses.get(i)));
            }

            addressPlaces.addAll(adapterPlaces);

        }

        // MapNavigator converts each place from Baidu's BD-09 coordinates to GCJ-02 in place,
        // passing longitude first.
        for (int i = 0; i < addressPlaces.size(); i++) {
            HotelSearchAddressPlace curPlace = addressPlaces.get(i);
            MapNavigator.Coordinate position = MapNavigator.bd09ToGcj02(curPlace.lng, curPlace.lat);

            curPlace.lat = position.latitude;
            curPlace.lng = position.longitude;
        }
    }

    /**
     * 将百度地点转换为地址列表项
     */
    private HotelSearchAddressPlace toAddressPlace(BaiduMapAddressBean.ResultBean bean) {
        // A null bean yields a place with empty fields. The address is the city and the district
        // joined with no separator. Coordinates keep their defaults when the location is missing.
        HotelSearchAddressPlace place = new HotelSearchAddressPlace();

        if (bean != null) {
            place.displayname = bean.getName();
            place.address = bean.getCity() + bean.getDistrict();
            place.city = bean.getCity();
            if (bean.getLocation() != null) {
                place.lat = bean.getLocation().getLat();
                place.lng = bean.getLocation().getLng();
            }
        }

        return place;
    }

    /**
     * 有酒店返回时候，刷新状态和数据
     */
    private void updateNoHotelView() {
        // The EmptyLayout is created once and reused by every later call.
        if (emptyDialog == null) {
            emptyDialog = new EmptyLayout(this);
        }
        TextView noHotelView = (TextView) findViewById(R.id.hotel_search_tv_no_hotel);

        // There are three cases. With no addresses and no hotels, the empty layout shows its
        // message. With addresses but no hotels, only the no-hotel text shows. With any hotels,
        // both are hidden, whatever the address count.
        if (addressPlaces.size() == 0 && hotelItems.size() == 0) {
            noHotelView.setVisibility(View.GONE);
            emptyDialog.show(View.VISIBLE, "暂无相关酒店");
        } else if (hotelItems.size() == 0) {
            noHotelView.setVisibility(View.VISIBLE);
            emptyDialog.show(View.GONE);
        } else {
            noHotelView.setVisibility(View.GONE);
            emptyDialog.show(View.GONE);
        }
    }

    /**
     * 按酒店名字查询并填充列表
     */
    private void searchHotelList(String searchKeyword) {

        // Builds the query string from the keyword plus the dates, city and price range read at
        // start.
        StringBuffer params = buildHotelQuery(searchKeyword);

        RequestFactory.get(ApiUrls.hotelsUrl + params.toString())
                .tag(getClass().getSimpleName() + "_hotel_service_list")
                .execute(new DialogCallback<HotelItemBean>(this) {
                    @Override
                    public void onSuccess(HttpResponse<HotelItemBean> response) {
                        // Only ApiCodes.SUCCESS replaces the list. Any other code shows the
                        // server's message and leaves the current results in place.
                        if (response.body().getCode().equals(ApiCodes.SUCCESS)) {
                            // Clearing before adding makes each response replace the previous
                            // results rather than append to them.
                            hotelItems.clear();
                            showHotelList();
                            List<HotelItemBean.DataBean> dataArray = response.body().getData();

                            if (dataArray != null && dataArray.size() != 0) {
                                hotelItems.addAll(dataArray);
                            }
                            updateNoHotelView();
                            hotelListAdapter.notifyDataSetChanged();
                        } else {
                            ToastUtils.show(HotelSearchActivity.this, response.body().getMessage());
                        }
                    }

                    @Override
                    public void onError(HttpResponse<HotelItemBean> response) {
                        // A network failure only shows a toast, and the hotel list is left
                        // untouched.
                        ToastUtils.show(HotelSearchActivity.this, response.getException().getMessage());
                    }
                });
    }

    /**
     * 组装搜索参数
     */
    private StringBuffer buildHotelQuery(String searchKeyword) {
        // Example with no approval, keyword "a b" and city short name "C":
        // "min_price=0&max_price=1000000&page=1&per_page=30&es=true&arrival_date=…&departure_date=…&order=0&city=C&keyword=a%20b".
        StringBuffer query = new StringBuffer();


        // With an approval id, the price range comes from the intent. Since the values are floats,
        // min 100 appends "min_price=100.0". Without an approval id, the fixed range 0 to 1000000
        // is used.
        if (approveId != -1) {
            query.append("min_price=" + minPrice);
            query.append("&max_price=" + maxPrice);
        } else {
            query.append("min_price=" + 0);
            query.append("&max_price=" + 1000000);
        }

        // Always requests only the first page, with 30 items per page.
        query.append("&page=1");
        query.append("&per_page=30");
        query.append("&es=true");

        if (StringUtils.isNotEmpty(startDate.yyyy_MM_dd)) {
            query.append("&arrival_date=" + startDate.yyyy_MM_dd);
        }

        if (StringUtils.isNotEmpty(endDate.yyyy_MM_dd)) {
            query.append("&departure_date=" + endDate.yyyy_MM_dd);
        }

        query.append("&order=0");

        if (StringUtils.isNotEmpty(city.short_name)) {
            query.append("&city=" + city.short_name);
        }

        // Only the keyword goes through Uri.encode. The city and district names are appended as
        // they are.
        if (StringUtils.isNotEmpty(searchKeyword)) {
            query.append("&keyword=" + Uri.encode(searchKeyword));
        }

        // The district filter is added only when no keyword is given.
        if (StringUtils.isNotEmpty(city.district_name) && TextUtils.isEmpty(searchKeyword)) {
            query.append("&district=" + city.district_name);
        }
        return query;
    }

    private void loadData() {
        // Nothing is loaded without a network connection, and the sections then keep their
        // inflated visibility.
        if (NetworkUtil.isNetworkAvailable(this)) {
            showLoadingDialog();
            loadHotPois();
            // railwayLines is normally still empty at this point, so the metro section stays
            // hidden until loadRailwayStations gets real lines.
            if (railwayLines.size() == 0)
                railwayLayout.setVisibility(View.GONE);
            else
                railwayLayout.setVisibility(View.VISIBLE);
            loadRailwayStations();

            // Districts are requested only if the layout was inflated as visible.
            if (districtLayout.getVisibility() == View.VISIBLE) {
                loadDistricts();
            }
        }
    }

    private void loadDistricts() {
        // The city short name is appended as the city query parameter.
        RequestFactory.get(ApiUrls.HOTEL_SEARCH_DISTRICT_V2 + "?city=" + city.short_name
                ).tag(getClass().getSimpleName() + "_hotel_search_districtv2")
                .execute(new DialogCallback<HotelDistrictBeanV2>(HotelSearchActivity.this) {
                    @Override
                    public void onSuccess(HttpResponse<HotelDistrictBeanV2> response) {
                        // Among the loaders here, only the district callbacks dismiss the wait
                        // dialog.
                        hideWaitDialog();

                        HotelDistrictBeanV2 data = response.body();
                        if (data != null && data.getData() != null && data.getData().size() > 0) {
                            List<HotelDistrictBeanV2.DataBean> regions = data.getData();
                            List<String> regionsName = new ArrayList<>();
                            for (int i = 0; i < regions.size(); i++) {
                                regionsName.add(regions.get(i).getRegion());
                            }
                            // Region names are appended. Afterwards the label's visibility follows
                            // whether any names are present.
                            districtNames.addAll(regionsName);
                        } else {
                            districtLayout.setVisibility(View.GONE);
                        }

                        districtAdapter.notifyDataSetChanged();
                        if (districtNames.isEmpty()) {
                            districtLabel.setVisibility(View.GONE);
                        } else {
                            districtLabel.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(HttpResponse<HotelDistrictBeanV2> response) {
                        hideWaitDialog();

                        DialogUtils.showDialog(HotelSearchActivity.this, response.getException().getMessage(), "");
                    }
                });
    }

    /**
     * 加载某个城市的地铁、轻轨信息
     */
    private void loadRailwayStations() {
        // The endpoint is concatenated directly with the city short name.
        RequestFactory.get(ApiUrls.HOTEL_RAILWAY_SEARCH_V2 + city.short_name
                ).tag(getClass().getSimpleName() + "_hotel_railway_searchv2")
                .execute(new DialogCallback<RailWayStationBean>(HotelSearchActivity.this) {
                    @Override
                    public void onSuccess(HttpResponse<RailWayStationBean> response) {
                        // The whole data object is kept so the station chooser receives every line
                        // and station. It is stored even when there is no metro.
                        selectedRailway = response.body().getData();
                        List<RailWayStationBean.DataBean.LinesBean> lines = response.body().getData().getLines();
                        List<String> lineTitles = new ArrayList<>();
                        for (int i = 0; i < lines.size(); i++) {
                            lineTitles.add(lines.get(i).getLine());
                        }
                        // A first title equal to this fixed message string is treated as "no metro
                        // service". In that case the section is hidden and the existing lines are
                        // kept.
                        if (lineTitles.size() > 0 && !"该城市暂未开通地铁服务".equals(lineTitles.get(0))) {
                            railwayLines.clear();
                            railwayLines.addAll(lineTitles);
                            railwayLayout.setVisibility(View.VISIBLE);
                        } else
                            railwayLayout.setVisibility(View.GONE);

                        railwayAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(HttpResponse<RailWayStationBean> response) {
                        DialogUtils.showDialog(HotelSearchActivity.this, response.getException().getMessage(), "");
                    }
                });
    }

    /**
     * 填充热点信息
     */
    private void loadHotPois() {
        // Hot points of interest are requested for the city and sorted into three lists by
        // category.
        RequestFactory.get(ApiUrls.HOTEL_HOT_SEARCH_V2 + city.short_name
                ).tag(getClass().getSimpleName() + "_hotel_hot_searchv2")
                .execute(new DialogCallback<HotelPoisBean>(HotelSearchActivity.this) {
                    @Override
                    public void onSuccess(HttpResponse<HotelPoisBean> response) {
                        List<HotelPoisBean.DataBean> pois = response.body().getData();

                        for (int i = 0; i < pois.size(); i++) {
                            HotelPoisBean.DataBean curBean = pois.get(i);
                            // Train stations, bus stations and airports are all shown together in
                            // the airport grid. Categories not listed here are ignored.
                            if (curBean.getCategory().equals("TrainStation") || curBean.getCategory().equals("BusStation") ||
                                    curBean.getCategory().equals("Airport")) {
                                airportPois.addAll(curBean.getPois());
                            } else if (curBean.getCategory().equals("TouristSpot")) {
                                spotPois.addAll(curBean.getPois());
                            } else if (curBean.getCategory().equals("TradeArea")) {
                                tradeAreaPois.addAll(curBean.getPois());
                            }
                        }
                        spotAdapter.notifyDataSetChanged();
                        airportAdapter.notifyDataSetChanged();
                        tradeAreaAdapter.notifyDataSetChanged();

                        // Each label is hidden while its grid has no items.
                        if (airportPois.isEmpty()) {
                            airportLabel.setVisibility(View.GONE);
                        } else {
                            airportLabel.setVisibility(View.VISIBLE);
                        }

                        if (spotPois.isEmpty()) {
                            spotLabel.setVisibility(View.GONE);
                        } else {
                            spotLabel.setVisibility(View.VISIBLE);
                        }

                        if (tradeAreaPois.isEmpty()) {
                            tradeAreaLabel.setVisibility(View.GONE);
                        } else {
                            tradeAreaLabel.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(HttpResponse<HotelPoisBean> response) {
                        DialogUtils.showDialog(HotelSearchActivity.this, response.getException().getMessage(), "");
                    }
                });
    }

    @Override//切换
    @Instrumented
    public void onClick(View v) {
        // Reports the click to the GrowingIO agent before handling it.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.ic_hotel_search_clear:
                // Setting empty text also triggers the watcher's empty branch, which cancels any
                // pending deferred search.
                searchEdit.setText("");
                clearSearchResults();
                break;
            case R.id.img_delete_history:
                // Clears both lists and the chips, then saves the now-empty list, so the deletion
                // persists.
                searchHistory.clear();
                shownHistory.clear();
                historyLayout.removeAllViews();

                PreferenceUtil.saveHotelSearchHistory(this, JsonUtils.toJson(searchHistory));
                break;
            case com.shitaibo.enterprisehouse100.R.id.iv_hotel_search_back:
                // Closes this screen through the app's ActivityStack.
                ActivityStack.getInstance().finishActivity(HotelSearchActivity.class);
                break;
            case R.id.tv_hotel_service_go_search:
                // Unlike the Enter key path, this goes through openServiceListByText. Both paths
                // skip text that is blank after trimming.
                searchKeyword = searchEdit.getText().toString();
                openServiceListByText(searchKeyword);
                break;
            default:
                break;
        }
    }

    public void openHotelDetail(HotelItemBean.DataBean dataBean) {
        // searchHotelByName saves the hotel name as a history keyword and also starts
        // HotelServiceActivity. After that, the detail screen is opened and this screen finishes.
        searchHotelByName(dataBean.getName());
        Intent intent = new Intent(this, HotelDetailActivity.class);
        intent.putExtra("hotelIds", dataBean.getId() + "");

        intent.putExtra("start_calendar", startDate);
        intent.putExtra("end_calendar", endDate);

        // The approval ids and price range are added only when an approval id was passed in.
        if (approveId != -1) {
            intent.putExtra("approve_id", approveId);
            intent.putExtra("approve_item_id", approveItemId);
            intent.putExtra("min", minPrice);
            intent.putExtra("max", maxPrice);
        }
        intent.putExtra("approve_item_id", approveItemId);

        startActivity(intent);
        finish();
    }

    // 打开地铁站选择页面
    public void isLightColor(int position) {
        // Opens the station chooser with the whole metro data and the tapped line index. The
        // chosen station comes back under request code 200.
        Intent intent = new Intent(this, ChooseRailwayStationActivity.class);
        intent.putExtra("railwayStationBean", selectedRailway);
        intent.putExtra("railwayCheckedPos", position);
        startActivityForResult(intent, 200);
    }

    public void openServiceList(String keyword) {
        // Text that is blank after trimming is ignored. The keyword is saved and forwarded
        // untrimmed.
        if (StringUtils.isNotEmpty(keyword.trim())) {
            saveSearchHistory(keyword);
            Intent intent = new Intent(this, HotelServiceActivity.class);
            intent.putExtra("keyword", keyword);

            intent.putExtra("start_calendar", startDate);
            intent.putExtra("end_calendar", endDate);
            intent.putExtra("isFromSearch", true);
            // The approval extras are forwarded only with an approval id. The price range, city,
            // screen and filters are always forwarded.
            if (approveId != -1) {
                intent.putExtra("approve_id", approveId);
                intent.putExtra("approve_item_id", approveItemId);
            }
            intent.putExtra("approve_item_id", approveItemId);
            intent.putExtra("city", city);
            intent.putExtra("min", minPrice);
            intent.putExtra("max", maxPrice);
            if (checkedFilters != null){
                intent.putExtra("isCheckedLists", checkedFilters);
            }

            intent.putExtra("cur_screen", curScreen);

            startActivityForResult(intent, 100);
        }
    }

    /**
     * 点击搜索按钮后跳转酒店列表
     */
    public void openServiceListByText(String keyword) {
        // Sends the same extras, under the same request code, as openServiceList.
        if (StringUtils.isNotEmpty(keyword.trim())) {
            saveSearchHistory(keyword);
            Intent intent = new Intent(this, HotelServiceActivity.class);
            intent.putExtra("keyword", keyword);

            intent.putExtra("start_calendar", startDate);
            intent.putExtra("end_calendar", endDate);
            intent.putExtra("isFromSearch", true);
            if (approveId != -1) {
                intent.putExtra("approve_id", approveId);
                intent.putExtra("approve_item_id", approveItemId);
            }
            intent.putExtra("approve_item_id", approveItemId);
            intent.putExtra("city", city);
            intent.putExtra("min", minPrice);
            intent.putExtra("max", maxPrice);
            if (checkedFilters != null){
                intent.putExtra("isCheckedLists", checkedFilters);
            }

            intent.putExtra("cur_screen", curScreen);

            startActivityForResult(intent, 100);
        }
    }

    public void openNearbySearch(String keyword, double lat, double lon) {
        // Unlike the other launchers, this one does not save history. It adds the place's
        // coordinates and isFromAddress so the list is searched around that point.
        if (StringUtils.isNotEmpty(keyword.trim())) {
            Intent intent = new Intent(this, HotelServiceActivity.class);
            intent.putExtra("keyword", keyword);

            intent.putExtra("start_calendar", startDate);
            intent.putExtra("end_calendar", endDate);
            intent.putExtra("latitude", lat);
            intent.putExtra("longitude", lon);

            if (approveId != -1) {
                intent.putExtra("approve_id", approveId);
                intent.putExtra("approve_item_id", approveItemId);
            }
            intent.putExtra("approve_item_id", approveItemId);

            intent.putExtra("isFromAddress", true);
            intent.putExtra("isFromSearch", true);

            intent.putExtra("city", city);
            intent.putExtra("min", minPrice);
            intent.putExtra("max", maxPrice);
            if (checkedFilters != null){
                intent.putExtra("isCheckedLists", checkedFilters);
            }

            intent.putExtra("cur_screen", curScreen);

            startActivityForResult(intent, 100);
        }
    }

    public void searchHotelByName(String searchKeyword) {
        if (StringUtils.isNotEmpty(searchKeyword)) {
            // Trims the keyword before it is saved and sent, so a padded duplicate still matches
            // an existing history entry.
            searchKeyword = searchKeyword.trim();
            saveSearchHistory(searchKeyword);

            Intent intent = new Intent(this, HotelServiceActivity.class);
            intent.putExtra("keyword", searchKeyword);

            intent.putExtra("start_calendar", startDate);
            intent.putExtra("end_calendar", endDate);
            intent.putExtra("isFromSearch", true);
            if (approveId != -1) {
                intent.putExtra("approve_id", approveId);
                intent.putExtra("approve_item_id", approveItemId);
            }
            intent.putExtra("approve_item_id", approveItemId);
            intent.putExtra("city", city);
            intent.putExtra("min", minPrice);
            intent.putExtra("max", maxPrice);
            if (checkedFilters != null){
                intent.putExtra("isCheckedLists", checkedFilters);
            }

            intent.putExtra("cur_screen", curScreen);

            startActivityForResult(intent, 100);
        }
    }

    /**
     * Moves the keyword to the front of the history and caps the list at nine entries, then saves
     * the whole list as JSON.
     */
    private void saveSearchHistory(String searchKeyword) {
        HotelSearchHistory history = new HotelSearchHistory();
        history.keyword = searchKeyword;

        if (searchHistory == null) {
            searchHistory = new ArrayList<>();
        }

        boolean findExistOne = false;
        int prevIndex = -1;

        // Scans the entire list. If a keyword somehow appears twice, prevIndex ends at the last
        // match.
        for (int i = 0; i < searchHistory.size(); i++) {
            if (searchKeyword.equals(searchHistory.get(i).keyword)) {
                findExistOne = true;
                prevIndex = i;
            }
        }

        // Example: with "x" at index 4 of 9 entries, index 4 is removed and "x" is inserted at 0,
        // so the size stays 9.
        if (findExistOne) {
            searchHistory.remove(prevIndex);
            searchHistory.add(0, history);
        } else {
            // A new keyword on a full list drops the oldest, last entry, so there are never more
            // than nine entries.
            if (searchHistory.size() >= 9) {
                searchHistory.remove(searchHistory.size() - 1);
            }

            searchHistory.add(0, history);
        }

        PreferenceUtil.saveHotelSearchHistory(this, JsonUtils.toJson(searchHistory));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Chips are rebuilt for every return, before the result code is checked, because each
        // launcher may have saved a new keyword before leaving.
        historyLayout.removeAllViews();
        onResetClicked();

        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 200:
                // With RESULT_OK, the chooser's checkedRailway station name is searched as a
                // keyword, which also adds it to history.
                searchHotelByName(data.getStringExtra("checkedRailway"));
                break;
        }
    }

}
