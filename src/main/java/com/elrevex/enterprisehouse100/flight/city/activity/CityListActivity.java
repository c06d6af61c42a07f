/*
 * City picker screen that builds the list for the requested type and starts a location lookup.
 * When the result arrives, the adapter is rebuilt with the located city on top. Typing switches to
 * a flat search list whose rows map one-to-one to searchResults. Picking a city fills in the name
 * field its type uses and returns it as the result.
 */
package com.elrevex.enterprisehouse100.flight.city.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.bean.Location.Location;
import com.elrevex.enterprisehouse100.flight.city.CityCodeHelper;
import com.elrevex.enterprisehouse100.flight.city.adapter.CityListAdapter;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.unified.permission.LocationHelper;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市选择（国内机票、国际机票、酒店共用）。type：0 国内机票，1 国际机票，2 酒店。
 * 第一行为当前定位城市，其下为城市列表；输入汉字、拼音或三字码可搜索。选中的城市以 "City" 返回
 */
public class CityListActivity extends BaseActivity {
    /**
     * 列表类型，CityListAdapter 按它决定显示的城市名字段
     */
    public int listType;
    /**
     * Null until onLocationResult runs; then it holds either the located city or a placeholder
     * named "定位失败" with an empty code.
     */
    private City locatedCity;
    private List<City> cities = new ArrayList<>();
    /**
     * Parallel to searchAdapter: row i of the search list is searchResults.get(i), which is why
     * search clears and fills both together.
     */
    private List<City> searchResults = new ArrayList<>();
    private CityListAdapter cityAdapter;
    private ArrayAdapter<String> searchAdapter;
    private ListView cityListView, searchListView;
    private LocationHelper locationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_list);
        // Without a "type" extra, the domestic flight list is shown.
        listType = getIntent().getIntExtra("type", CityCodeHelper.TYPE_INLAND);
        // For flights the other end of the trip comes in as "City" and is left out of the list.
        City otherCity = (City) getIntent().getSerializableExtra("City");
        for (City city : CityCodeHelper.getCities(listType)) {
            // Hotel lists keep every city. Flight lists drop the city whose short_name equals the
            // other end's, so 上海 is left out when the other end is 上海.
            if (listType == CityCodeHelper.TYPE_HOTEL || otherCity == null || !city.short_name.equals(otherCity.short_name)) {
                cities.add(city);
            }
        }

        new ToolbarHelper(this).setTitle("选择城市", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cityListView = (ListView) findViewById(R.id.city_list_lv);
        // Starts with a null located city; onLocationResult replaces this adapter.
        cityAdapter = new CityListAdapter(this, null, cities);
        cityListView.setAdapter(cityAdapter);

        searchListView = (ListView) findViewById(R.id.city_list_lv_search);
        searchAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        searchListView.setAdapter(searchAdapter);
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectCity(searchResults.get(position));
            }
        });
        ((EditText) findViewById(R.id.city_list_et_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-runs the search on the trimmed text, so surrounding spaces never
                // affect matching, and clearing the box restores the full list.
                search(s.toString().trim());
            }
        });

        locationHelper = new LocationHelper(this, this);
        // Request code 500 is the same value onActivityResult checks before locating again.
        locationHelper.locateWithCache(500, true);
    }

    /**
     * 按城市名、拼音或三字码查找
     */
    private void search(String key) {
        searchResults.clear();
        searchAdapter.clear();
        if (StringUtils.isEmpty(key)) {
            searchListView.setVisibility(View.GONE);
            cityListView.setVisibility(View.VISIBLE);
            return;
        }
        // Name matching uses the raw key, while pinyin and code matching use the lowercased key.
        // "bei" finds 北京 by pinyin prefix and "bjs" finds it by exact code, but "bj" matches
        // neither, because pinyin is matched only from the start and codes must match whole.
        String lowerKey = key.toLowerCase();
        for (City city : cities) {
            if (city.short_name.contains(key) || CityCodeHelper.toPinyin(city.short_name).startsWith(lowerKey)
                    || lowerKey.equalsIgnoreCase(city.code)) {
                searchResults.add(city);
                searchAdapter.add(city.short_name);
            }
        }
        searchListView.setVisibility(View.VISIBLE);
        cityListView.setVisibility(View.GONE);
    }

    @Override
    public void onLocationResult(Location location, int errorCode) {
        // A nonzero error code or a null location is handled the same as an empty city name.
        String name = errorCode == 0 && location != null ? location.City : null;
        if (StringUtils.isEmpty(name)) {
            locatedCity = new City("定位失败", "");
        } else {
            // 去掉"市"和"县"，与城市列表一致，如 苏州市 为 苏州
            name = name.replace("市", "").replace("县", "");
            // The code comes from the stripped name, so a name not in the tables gets "".
            locatedCity = new City(name, CityCodeHelper.getCityCode(name), location.Nation);
        }
        // The adapter drops the located city from the list it is given, so it gets a copy; search() keeps all cities.
        cityAdapter = new CityListAdapter(this, locatedCity, new ArrayList<>(cities));
        // Rebuilt on every result, so a second lookup after the permission grant replaces the
        // first located city.
        cityListView.setAdapter(cityAdapter);
    }

    /**
     * 选中城市，返回上一页
     */
    public void selectCity(City city) {
        // Only the located city, built from a constructor, arrives with both name fields null. The
        // field this list type uses is filled from short_name in place, so a located 苏州 in a hotel
        // list gets city = "苏州".
        if (StringUtils.isEmpty(city.city_name) && listType != CityCodeHelper.TYPE_HOTEL) {
            city.city_name = city.short_name;
        }
        if (StringUtils.isEmpty(city.city) && listType == CityCodeHelper.TYPE_HOTEL) {
            city.city = city.short_name;
        }
        Intent data = new Intent();
        // Returned under the same "City" key that the caller uses to pass the other end in.
        data.putExtra("City", city);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 500 is the permission request made by the location helper.
        if (requestCode == 500 && resultCode == RESULT_OK) {
            locationHelper.locateWithCache(500, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the location updates started in onCreate.
        locationHelper.stopUpdates();
    }
}
