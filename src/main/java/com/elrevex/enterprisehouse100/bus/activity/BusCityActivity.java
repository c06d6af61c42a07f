/*
 * Lets the user pick a bus departure or arrival city from a server list. onCreate reads the mode
 * and the optional from city, wires the search box to filter, draws the hot grid and requests the
 * city list. On success the list is sorted by initial, hot cities are collected, and both views
 * are redrawn. In departure mode a location lookup then starts, and onLocationResult swaps the
 * first grid cell for the matching city. Tapping a city in the grid or the list returns it and
 * finishes. cities, hotCities, shownCities, locationCity and expanded are shared state read by the
 * view-building methods.
 */
package com.elrevex.enterprisehouse100.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.bean.Location.Location;
import com.elrevex.enterprisehouse100.bus.adapter.BusCityAdapter;
import com.elrevex.enterprisehouse100.bus.adapter.BusCityClickListener;
import com.elrevex.enterprisehouse100.bus.bean.BusCity;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.MyGridView;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 汽车票城市选择。city_type 1 选出发城市（热门城市第一格为定位城市），2 选到达城市（from 为出发城市）。
 * 返回 "BusCity"。
 */
public class BusCityActivity extends BaseActivity implements BusCityClickListener, AdapterView.OnItemClickListener {

    //热门城市收起时显示的个数
    private static final int FOLD_COUNT = 8;

    /**
     * Request tag built from the class's simple name, so it is the same for every instance of this
     * screen.
     */
    public final String busCityTag = getClass().getSimpleName() + "_get_bus_city";

    /**
     * 1 or 2 from the intent, default 1. It drives the title, the request URL, and whether
     * locationCity exists.
     */
    private int cityType;
    /**
     * Departure city from the from extra; it is null when absent, and then it is sent as an empty
     * name and code.
     */
    private BusCity fromCity;
    /**
     * Full sorted list from the server. It is the source for filtering, for hot cities, and for
     * matching the located city.
     */
    private List<BusCity> cities = new ArrayList<>();
    /**
     * Cities flagged IsHot, kept in the sorted order of cities.
     */
    private List<BusCity> hotCities = new ArrayList<>();
    //热门格第一格的定位城市（仅出发城市）
    private BusCity locationCity;
    /**
     * Whether the hot grid shows every cell. Only onExpandClick and onCollapseClick change it.
     */
    private boolean expanded;
    /**
     * Rows currently in the list view. filter rebuilds it, and CityAdapter and onItemClick read it
     * by position.
     */
    private List<BusCity> shownCities = new ArrayList<>();
    private MyGridView hotGrid;
    private CityAdapter cityAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_city);
        // A missing city_type falls back to 1, the departure mode.
        cityType = getIntent().getIntExtra("city_type", 1);
        // getExtras returns null when the intent carries no extras, so the from lookup is guarded.
        if (getIntent().getExtras() != null) {
            fromCity = (BusCity) getIntent().getExtras().get("from");
        }
        new ToolbarHelper(this).setTitle(cityType == 1 ? "选择出发城市" : "选择到达城市", this);
        if (cityType == 1) {
            // Only departure mode gets this placeholder cell. In arrival mode locationCity stays
            // null, which turns off all location handling below.
            locationCity = new BusCity("定位中");
        }
        hotGrid = (MyGridView) findViewById(R.id.bus_city_gv_hot);
        ListView listView = (ListView) findViewById(R.id.bus_city_lv);
        cityAdapter = new CityAdapter();
        listView.setAdapter(cityAdapter);
        listView.setOnItemClickListener(this);
        ((EditText) findViewById(R.id.bus_city_et_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit refilters the loaded list. Trimming means input of only spaces counts
                // as empty and shows every city.
                filter(s.toString().trim());
            }
        });
        // Drawn before any data arrives, so the placeholder location cell is visible while
        // loading.
        showHotCities();
        loadCities();
    }

    private void loadCities() {
        // Arrival mode sends the departure name and code; without a from city both are empty
        // strings.
        String fromName = fromCity == null ? "" : fromCity.Name;
        String fromCode = fromCity == null ? "" : fromCity.CityCode + "";
        GetRequest request = RequestFactory.get(ApiUrls.busCitiesUrl(cityType, fromName, fromCode)).tag(busCityTag);
        request.execute(new DialogCallback<ResultResponse<List<BusCity>>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<BusCity>>> response) {
                // Both lists are cleared first so a repeated load does not duplicate entries.
                cities.clear();
                hotCities.clear();
                List<BusCity> data = response.body().data;
                // A null data body leaves the lists empty instead of failing.
                if (data != null) {
                    cities.addAll(data);
                }
                // Sorting by initial keeps each letter group contiguous, which the header logic in
                // CityAdapter depends on. Cities without FirstEnName get # and sort before A,
                // because '#' is lower than 'A' in character order.
                Collections.sort(cities, new Comparator<BusCity>() {
                    @Override
                    public int compare(BusCity left, BusCity right) {
                        return letterOf(left).compareTo(letterOf(right));
                    }
                });
                // Hot cities are picked after the sort, so they keep alphabetical order.
                for (BusCity city : cities) {
                    if (city.IsHot) {
                        hotCities.add(city);
                    }
                }
                showHotCities();
                // Reapplies any text typed while loading, so the list matches the search box.
                filter(((EditText) findViewById(R.id.bus_city_et_search)).getText().toString().trim());
                // Location starts only after the cities load, because onLocationResult looks for a
                // match in cities.
                if (locationCity != null) {
                    // 500 is the request code that onActivityResult also checks before retrying.
                    permissionRequester.locateWithCache(500, true);
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<List<BusCity>>> response) {
                // On failure only a toast is shown; the lists keep their earlier contents.
                ToastUtils.show(BusCityActivity.this, response.getException().getMessage());
            }
        });
    }

    /**
     * Group key for sorting and list headers: FirstEnName upper-cased with Locale.ROOT, or # when
     * it is empty. For example, a FirstEnName of b gives B.
     */
    private static String letterOf(BusCity city) {
        return StringUtils.isEmpty(city.FirstEnName) ? "#" : city.FirstEnName.toUpperCase(Locale.ROOT);
    }

    /**
     * 热门格：定位城市 + 热门城市；超过 9 格时收起为 8 格加展开按钮，展开后末尾为收起按钮（名称为空的一格）
     */
    private void showHotCities() {
        List<BusCity> items = new ArrayList<>();
        if (locationCity != null) {
            items.add(locationCity);
        }
        items.addAll(hotCities);
        // The fold applies only above FOLD_COUNT + 1 cells. With 9 cells, all show and there is no
        // button. With 12 cells, the collapsed grid shows the first 8 plus the button cell, 9 in
        // all, and the expanded grid shows all 12 plus a collapse cell.
        if (items.size() > FOLD_COUNT + 1) {
            if (expanded) {
                items.add(new BusCity(""));
            } else {
                // The subList is copied into its own ArrayList, so the button cell is appended to
                // the shown list only.
                items = new ArrayList<>(items.subList(0, FOLD_COUNT));
                items.add(new BusCity(""));
            }
        }
        // The grid section is hidden while a search is active or when there is nothing to show.
        boolean searching = StringUtils.isNotEmpty(((EditText) findViewById(R.id.bus_city_et_search)).getText().toString().trim());
        findViewById(R.id.bus_city_ll_hot).setVisibility(items.isEmpty() || searching ? View.GONE : View.VISIBLE);
        // A fresh adapter is set on every call, so the grid always reflects the latest items and
        // expanded state.
        hotGrid.setAdapter(new BusCityAdapter(this, this, true, items));
    }

    /**
     * 关键字为空时列出全部城市，否则按名称、全拼或简拼匹配
     */
    private void filter(String key) {
        // Cleared first. Before the cities load, the list simply stays empty.
        shownCities.clear();
        // Name uses contains with the raw key, while EnName and ShortEnName use a lower-cased
        // prefix match. For example, key bei matches an EnName of Beijing, but key jing does not
        // match it by pinyin.
        String lower = key.toLowerCase(Locale.ROOT);
        for (BusCity city : cities) {
            if (StringUtils.isEmpty(key) || (city.Name != null && city.Name.contains(key))
                    || (city.EnName != null && city.EnName.toLowerCase(Locale.ROOT).startsWith(lower))
                    || (city.ShortEnName != null && city.ShortEnName.toLowerCase(Locale.ROOT).startsWith(lower))) {
                shownCities.add(city);
            }
        }
        // The hot section shows only while the key is empty.
        findViewById(R.id.bus_city_ll_hot).setVisibility(StringUtils.isEmpty(key) ? View.VISIBLE : View.GONE);
        cityAdapter.notifyDataSetChanged();
    }

    @Override
    public void onExpandClick() {
        // Only the flag changes; showHotCities rebuilds the grid from it.
        expanded = true;
        showHotCities();
    }

    @Override
    public void onCollapseClick() {
        // Only the flag changes; showHotCities rebuilds the grid from it.
        expanded = false;
        showHotCities();
    }

    @Override
    public void onCityClick(BusCity city) {
        Intent intent = new Intent();
        // Both the grid and the list end here, returning the city under the BusCity key with
        // RESULT_OK.
        intent.putExtra("BusCity", city);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onLocateClick() {
        // The cell is reset to the locating placeholder before the retry, so an earlier failure
        // text is replaced at once.
        locationCity = new BusCity("定位中");
        showHotCities();
        permissionRequester.locateWithCache(500, true);
    }

    @Override
    public void onLocationResult(Location location, int code) {
        if (permissionRequester != null) {
            // Updates stop after the first result, so each location request gives one match
            // attempt.
            permissionRequester.stopUpdates();
        }
        // Arrival mode has no location cell, so results are ignored.
        if (locationCity == null) {
            return;
        }
        BusCity found = null;
        if (code == 0 && location != null && StringUtils.isNotEmpty(location.City)) {
            // The 市 suffix is stripped before an exact name comparison, so a located 上海市 can equal
            // a list entry named 上海.
            String name = location.City.replace("市", "");
            for (BusCity city : cities) {
                if (name.equals(city.Name)) {
                    found = city;
                    break;
                }
            }
        }
        // A non-zero code, a missing city or no exact match all leave the 定位失败 placeholder cell.
        locationCity = found == null ? new BusCity("定位失败") : found;
        showHotCities();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 500 coming back with OK retries the location lookup.
        if (requestCode == 500 && resultCode == RESULT_OK) {
            permissionRequester.locateWithCache(500, true);
        }
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        // position indexes shownCities, the same list that CityAdapter draws.
        onCityClick(shownCities.get(position));
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Only the toolbar's left icon is handled; it closes the screen without setting a result,
        // so the caller gets RESULT_CANCELED.
        if (v.getId() == com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left) {
            finish();
        }
    }

    /**
     * Draws shownCities. Each row shows its letter header only when it starts a new group.
     */
    class CityAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return shownCities.size();
        }

        @Override
        public Object getItem(int position) {
            return shownCities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so header visibility is set in both branches below rather than
            // left from an earlier row.
            if (convertView == null) {
                convertView = LayoutInflater.from(BusCityActivity.this).inflate(R.layout.item_bus_city, parent, false);
            }
            BusCity city = shownCities.get(position);
            TextView letterView = (TextView) convertView.findViewById(R.id.bus_city_tv_letter);
            String letter = letterOf(city);
            // 每组第一行显示字母
            if (position == 0 || !letter.equals(letterOf(shownCities.get(position - 1)))) {
                letterView.setVisibility(View.VISIBLE);
                letterView.setText(letter);
            } else {
                letterView.setVisibility(View.GONE);
            }
            ((TextView) convertView.findViewById(R.id.bus_city_tv_name)).setText(city.Name);
            return convertView;
        }
    }
}
