/*
 * Lets the user choose an address inside a city and hands it back to the calling screen, together
 * with that city's `UnifiedBase`, as the activity result. `onCreate` reads the passed city,
 * address and `UnifiedBase`, builds the three lists (search results, saved history, nearby places)
 * and starts a location request. Typing in the box runs an address search scoped to the current
 * `city`; an empty box shows the history instead. A location result fills the nearby list and,
 * when no city was passed in, works out the city through the location, reverse geocoding and the
 * bundled `City.txt` asset. Picking a result saves it into a history of at most three entries
 * before finishing.
 */
package com.elrevex.enterprisehouse100.reception.recption.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.bean.Location.CityLocationResult;
import com.elrevex.enterprisehouse100.bean.Location.Location;
import com.elrevex.enterprisehouse100.car.bean.tencentdata.Pois;
import com.elrevex.enterprisehouse100.car.bean.tencentdata.TencentAddressDate;
import com.elrevex.enterprisehouse100.car.bean.tencentdata.TencentAddressDateResult;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.reception.recption.adapter.NearbyAddressAdapter;
import com.elrevex.enterprisehouse100.reception.recption.adapter.ReceptionHistoryAddressAdapter;
import com.elrevex.enterprisehouse100.reception.recption.adapter.SearchAddressAdapter;
import com.elrevex.enterprisehouse100.reception.recption.bean.GetPreAddress;
import com.elrevex.enterprisehouse100.reception.recption.bean.PreAddress;
import com.elrevex.enterprisehouse100.reception.recption.bean.ReceptionStation;
import com.elrevex.enterprisehouse100.reception.recption.bean.UnifiedBase;
import com.elrevex.enterprisehouse100.unified.permission.LocationHelper;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
*@desc 选择地址
*/
public class SelectAddressActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private RelativeLayout historyLayout;   //历史记录布局
    private EditText addressEdit;   //地址输入框
    private ListView addressList;   //搜索地址显示列表
    private SearchAddressAdapter searchAdapter; //搜索展示地址适配器
    private String city;    //城市名字
    private View cityLayout;//城市布局
    private TextView cityText;  //城市名字文本
    private ImageView historyClearIcon; //历史地址清除图标
    private UnifiedBase cityInfo;   //城市信息
    /**
     * The backing list of `searchAdapter` and the list `onItemClick` indexes into, so both must
     * stay in step; it holds either API search results or a copy of the history.
     */
    private List<PreAddress> searchResults = new ArrayList<>(); //搜索结果集
    /**
     * Filled from preferences in `onResetClicked` before the adapters are built; `saveHistory`
     * keeps it at no more than three entries, most recent first, and every change is written back
     * to preferences.
     */
    private List<PreAddress> historyList = new ArrayList<>(); //历史记录集
    private String address;
    private LocationHelper permissionHelper;    //定位辅助类
    private ReceptionHistoryAddressAdapter historyAdapter;
    /**
     * Request tags are built from the runtime class name, for example
     * `SelectAddressActivity_get_address_info`, so each request kind gets its own tag.
     */
    public final String addressTag = getClass().getSimpleName() + "_get_address_info";
    public final String searchTag = getClass().getSimpleName() + "_get_search_address";
    private NearbyAddressAdapter nearbyAdapter;
    /**
     * Shared in place with `nearbyAdapter`: `searchNearby` clears and refills this same list and
     * then notifies the adapter.
     */
    private List<Pois> nearbyPois = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_address);
        // The city name is trimmed of its trailing 市/县 here and after every other source, so
        // comparisons with location and asset names use the same bare form.
        city = getIntent().getStringExtra("cityName");
        city = trimCitySuffix(city);
        address = getIntent().getStringExtra("address");
        // Overwritten later if the user picks a city or location resolves one; whichever value is
        // current is what `returnResult` sends back.
        cityInfo = (UnifiedBase) getIntent().getExtras().get("UnifiedBase");
        initViews();
        // Listeners are wired only after `initViews`, because they reference views and
        // `searchAdapter` created there.
        onSureClicked();
        permissionHelper.locateWithCache(500, true);
        // A preset address is searched straight away only when a city is also known, since the
        // search URL needs both.
        if (StringUtils.isNotEmpty(address) && StringUtils.isNotEmpty(city)) {
            searchAddress(address);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Location updates are stopped on destroy as well as on the first result, so the helper
        // does not keep calling back into a finished activity.
        if (permissionHelper != null) {
            permissionHelper.stopUpdates();
        }
    }

    private void onSureClicked() {
        addressList.setOnItemClickListener(this);
        cityLayout.setOnClickListener(this);
        addressEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text triggers a new request; with no city known, the user only
                // gets a toast telling them the city is unknown.
                if (StringUtils.isNotEmpty(s.toString())) {
                    if (!StringUtils.isEmpty(city)) {
                        searchAddress(s.toString());
                    } else {
                        ToastUtils.show(getApplicationContext(), "当前城市未知");
                    }
                } else {
                    // Clearing the box restores the list to a copy of the history, so taps on it
                    // still resolve through `searchResults`.
                    searchResults.clear();
                    searchResults.addAll(historyList);
                    searchAdapter.setData(searchResults);
                }
            }
        });
    }

    /**
     * Queries the address API with the current `city` and the typed text, each URL-encoded. A
     * success replaces `searchResults` and leaves it empty when `place_data` is missing or empty.
     */
    private void searchAddress(String address) {
        GetRequest<ResultResponse<GetPreAddress>> request = (GetRequest<ResultResponse<GetPreAddress>>) RequestFactory.get(ApiUrls.allTaxisAddressUrl + "?city=" + encodeParam(city) + "&input=" + encodeParam(address))
                .tag(searchTag);
        request.execute(new DialogCallback<ResultResponse<GetPreAddress>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<GetPreAddress>> res) {
                searchResults.clear();
                GetPreAddress getPreAddress = res.body().data;
                if (getPreAddress != null && getPreAddress.place_data != null && getPreAddress.place_data.size() > 0) {
                    searchResults.addAll(getPreAddress.place_data);
                }
                searchAdapter.setData(searchResults);
            }

            @Override
            public void onError(HttpResponse<ResultResponse<GetPreAddress>> res) {

            }
        });
    }

    /**
     * UTF-8 is always supported by the JVM, so the raw-value fallback should not be reached.
     * `value` must not be null; the callers check `city` before calling.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    protected void initViews() {
        ToolbarHelper helper = new ToolbarHelper(this);
        helper.setTitle("选择地点", this);
        permissionHelper = new LocationHelper(this, this);
        // The adapters are created after `onResetClicked`, so the history adapter starts with the
        // saved entries already in `historyList`.
        permissionHelper.setRequestLevel(4);
        cityLayout = findViewById(R.id.select_address_rl_city);
        cityText = (TextView) findViewById(R.id.select_address_tv_city);
        historyClearIcon = (ImageView) findViewById(R.id.img_history_clear);
        historyLayout = (RelativeLayout) findViewById(R.id.rl_history);
        addressEdit = (EditText) findViewById(R.id.select_address_et_address);
        addressList = (ListView) findViewById(R.id.select_address_lv);
        RecyclerView rvHistory = (RecyclerView) findViewById(R.id.recycle_add_history);
        RecyclerView rvNearby = (RecyclerView) findViewById(R.id.recycle_add_nearby);

        rvHistory.setLayoutManager(new LinearLayoutManager(this));
        rvNearby.setLayoutManager(new LinearLayoutManager(this));
        onResetClicked();
        searchAdapter = new SearchAddressAdapter(this, searchResults);
        historyAdapter = new ReceptionHistoryAddressAdapter(R.layout.item_select_address, historyList);
        nearbyAdapter = new NearbyAddressAdapter(R.layout.item_select_address, nearbyPois);
        rvHistory.setAdapter(historyAdapter);
        rvNearby.setAdapter(nearbyAdapter);
        addressList.setAdapter(searchAdapter);
        if (StringUtils.isNotEmpty(city)) {
            cityText.setText(city);
        } else {
            // Placeholder label shown until a city is known.
            cityText.setText("城市");
        }
        historyClearIcon.setOnClickListener(this);
    }

    /**
     * Loads the saved history, drops entries with neither a `displayname` nor an `address`, and
     * writes the filtered list back. The history panel is shown whenever the saved array is
     * non-empty, even if every entry was filtered out.
     */
    private void onResetClicked() {
        //设置常用地点历史记录
        PreAddress[] savedAddresses = JsonUtils.fromJson(PreferenceUtil.getAddressHistory(this), PreAddress[].class);
        if (savedAddresses != null && savedAddresses.length > 0) {
            for (int i = 0; i < savedAddresses.length; i++) {
                if (StringUtils.isNotEmpty(savedAddresses[i].displayname) || StringUtils.isNotEmpty(savedAddresses[i].address)) {
                    historyList.add(savedAddresses[i]);
                }
            }
            historyLayout.setVisibility(View.VISIBLE);
        } else {
            historyLayout.setVisibility(View.GONE);
        }
        PreferenceUtil.saveAddressHistory(this, JsonUtils.toJson(historyList));
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.select_address_rl_city:
                // Request code 100 is shared with `onLocateFailed`; `onActivityResult` handles
                // both the same way.
                Intent intent = new Intent(this, ReceptionStationActivity.class);
                intent.putExtra("type", 0);
                startActivityForResult(intent, 100);
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case R.id.img_history_clear://清除历史记录
                // Despite its name, this call empties the history list, refreshes its adapter and
                // saves the empty list to preferences.
                releaseVelocityTracker();
                historyLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 && resultCode == RESULT_OK) {
            ReceptionStation rs = (ReceptionStation) data.getExtras().get("ReceptionStation");
            if (rs != null) {
                // A picked station replaces both `cityInfo` and `city`, so later searches and the
                // returned result use the user's choice rather than the located city.
                cityInfo = new UnifiedBase(rs.cityId, rs.cityName,
                        rs.pinYinFull, rs.pinYinShort, rs.pinYinFirst);
                city = cityInfo.city_name;
                city = trimCitySuffix(city);
                cityText.setText(city);
            }
        } else if (requestCode == 500 && resultCode == RESULT_OK) {
            // Code 500 is the same value passed to `locateWithCache`; on this result the location
            // request is retried.
            permissionHelper.locateWithCache(500, true);
        }
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        // `position` indexes `searchResults`, the list `searchAdapter` shows, whether that list
        // holds search results or history.
        PreAddress addModel = searchResults.get(position);
        onAddressSelected(addModel);
    }

    public void onAddressSelected(PreAddress model) {
        returnResult(saveHistory(model));
    }

    /**
     * The activity reuses its own launching intent, so the original extras travel back too,
     * alongside the updated `UnifiedBase` and the chosen address.
     */
    private void returnResult(PreAddress address) {
        Intent intent = getIntent();
        intent.putExtra("UnifiedBase", cityInfo);
        intent.putExtra("address", address);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void releaseVelocityTracker() {
        historyList.clear();
        historyAdapter.notifyDataSetChanged();
        PreferenceUtil.saveAddressHistory(this, JsonUtils.toJson(historyList));
    }

    /**
     * Matches on `address`, which must be non-null on `model`; with several matches the last index
     * wins because the loop does not break. Example: history `[A, B, C]`, picking B gives `[B, A,
     * C]`, while picking a new D drops C and gives `[D, A, B]`.
     */
    private PreAddress saveHistory(PreAddress model) {
        int pos = -1;
        for (int i = 0; i < historyList.size(); i++) {
            if (model.address.equals(historyList.get(i).address)) {
                pos = i;
            }
        }
        if (pos != -1) {
            historyList.remove(pos);
            historyList.add(0, model);
        } else {
            if (historyList.size() >= 3) {
                historyList.remove(historyList.size() - 1);
            }
            historyList.add(0, model);
        }
        PreferenceUtil.saveAddressHistory(this, JsonUtils.toJson(historyList));
        return model;
    }

    @Override
    public void onLocationResult(Location location, int ID) {
        // Only one location result is used; updates are stopped before the result is handled.
        if (permissionHelper != null) {
            permissionHelper.stopUpdates();
        }
        // An ID of 0 is handled as a usable fix; any other ID goes to the failure path.
        if (ID == 0) {
            if (StringUtils.isEmpty(city)) {
                // With no preset city, nearby places are loaded at once. The city then comes from
                // the location itself, or from reverse geocoding when the location carries none.
                searchNearby(new LatLng(location.Latitude, location.Longitude));
                city = location.City;
                if (StringUtils.isNotEmpty(city)) {
                    city = trimCitySuffix(city);
                    loadCityFromAssets();
                } else {
                    reverseGeocode(location);
                }
            } else if (StringUtils.isNotEmpty(location.City) && location.City.contains(city)) {
                searchNearby(new LatLng(location.Latitude, location.Longitude));
            }
        } else {
            onLocateFailed();
        }
    }

    private void searchNearby(LatLng location) {
        // The coordinates are sent as a single "latitude,longitude" string.
        String url = ApiUrls.qqGeocoderUrl(location.latitude + "," + location.longitude);
        GetRequest<TencentAddressDateResult> request = (GetRequest<TencentAddressDateResult>) RequestFactory.get(url).tag(addressTag);
        request.execute(new DialogCallback<TencentAddressDateResult>(this, "") {
            @Override
            public void onSuccess(HttpResponse<TencentAddressDateResult> res) {
                TencentAddressDateResult result = res.body();
                if (result != null) {
                    TencentAddressDate addressDate = result.result;
                    // An empty or missing `pois` leaves the previous nearby list untouched instead
                    // of clearing it.
                    if (addressDate != null && addressDate.pois != null && addressDate.pois.size() > 0) {
                        List<Pois> poisList = addressDate.pois;
                        nearbyPois.clear();
                        nearbyPois.addAll(poisList);
                        nearbyAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onError(HttpResponse<TencentAddressDateResult> res) {
                ToastUtils.show(SelectAddressActivity.this, res.getException().getMessage());
            }
        });
    }

    private void reverseGeocode(Location location) {
        // This URL builder takes longitude first and then latitude, the reverse of the order used
        // in `searchNearby`.
        String url = ApiUrls.geocoderUrl(location.Longitude + "", location.Latitude + "");
        GetRequest<ResultResponse<CityLocationResult>> request = (GetRequest<ResultResponse<CityLocationResult>>) RequestFactory.get(url).tag(cityTag);
        request.execute(new DialogCallback<ResultResponse<CityLocationResult>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<CityLocationResult>> res) {
                CityLocationResult result = res.body().data;
                if (result != null && result.result != null
                        && result.result.addressComponent != null
                        && StringUtils.isNotEmpty(result.result.addressComponent.city)) {
                    // The geocoded city gets the same suffix trimming before it is looked up in
                    // the asset file.
                    city = result.result.addressComponent.city;
                    city = trimCitySuffix(city);
                    loadCityFromAssets();
                } else {
                    onLocateFailed();
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<CityLocationResult>> res) {
                onLocateFailed();
            }
        });
    }

    /**
     * Reads the `City.txt` asset on a background thread and takes the first `UnifiedBase` whose
     * `city_name` equals the trimmed `city`. With no match, `cityInfo` keeps its earlier value.
     * Message 25 is sent even on an I/O error, so the handler always gets to close the wait dialog
     * and check `cityInfo`.
     */
    private void loadCityFromAssets() {
        new Thread() {
            @Override
            public void run() {
                try {
                    InputStream is = getAssets().open("City.txt");
                    int size = is.available();

                    // Read the entire asset into a local byte buffer.
                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    is.close();
                    String json = new String(buffer, "UTF-8");
                    UnifiedBase unifiedBases[] = JsonUtils.fromJson(json, UnifiedBase[].class);
                    if (unifiedBases != null && unifiedBases.length > 0) {
                        for (int i = 0; i < unifiedBases.length; i++) {
                            // The comparison is exact, so `city` must already be trimmed to match
                            // the asset's names.
                            if (city.equals(unifiedBases[i].city_name)) {
                                cityInfo = unifiedBases[i];
                                break;
                            }
                        }
                    }
                    handler.sendEmptyMessage(25);
                } catch (IOException e) {
                    handler.sendEmptyMessage(25);
                }
            }
        }.start();
    }

    public final String cityTag = getClass().getSimpleName() + "_get_city_info";

    /**
     * Created on the activity's thread without an explicit Looper, so `handleMessage` runs on the
     * UI thread and may touch `cityText` after the worker thread finishes.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            hideWaitDialog();
            switch (msg.what) {
                case 25:
                    // A null `cityInfo` here means neither the intent nor the asset lookup
                    // supplied a city, so it is treated as a failed location.
                    if (cityInfo != null) {
                        cityText.setText(cityInfo.city_name);
                    } else {
                        onLocateFailed();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * `replace` removes every occurrence of the character, not just the trailing one; for example,
     * "北京市" becomes "北京". Null or empty input is returned unchanged.
     */
    private String trimCitySuffix(String city) {
        if (StringUtils.isNotEmpty(city)) {
            if (city.contains("市") && city.endsWith("市")) {
                city = city.replace("市", "");
            }
            if (city.contains("县") && city.endsWith("县")) {
                city = city.replace("县", "");
            }
        }
        return city;
    }

    private void onLocateFailed() {
        ToastUtils.show(this, "定位失败，请手动选择城市");
        // The city picker opens automatically only when no city is known yet; otherwise the toast
        // alone is shown and the current city is kept.
        if (StringUtils.isEmpty(city)) {
            Intent intent = new Intent(this, ReceptionStationActivity.class);
            intent.putExtra("type", 0);
            startActivityForResult(intent, 100);
        }
    }
}
