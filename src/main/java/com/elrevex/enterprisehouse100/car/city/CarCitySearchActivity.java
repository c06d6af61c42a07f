/*
 * A city picker. On creation it loads the city groups from allcity.txt, lists every city, and
 * refilters on each edit of the search box. filter flattens the groups into the parallel lists
 * shownCities and shownLetters, whose indexes match adapter positions, so the adapter and
 * onItemClick read both at the same index. A tap returns the chosen city as the result and
 * finishes.
 */
package com.elrevex.enterprisehouse100.car.city;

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
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.elrevex.enterprisehouse100.reception.recption.bean.UnifiedBase;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 用车城市选择：按首字母列出 assets/allcity.txt 的城市，可按中文或拼音搜索。
 * 返回 "City"（CarCity）；isApproval 为 true 时（审批选城市）返回 "UnifiedBase"。
 */
public class CarCitySearchActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Read once in onCreate; it picks which result extra onItemClick sets.
     */
    private boolean isApproval;
    private List<AllCity> groups = new ArrayList<>();
    //当前显示的城市及每行所属字母
    private List<CarCity> shownCities = new ArrayList<>();
    /**
     * Always the same length as shownCities: entry i is the letter of the group that
     * shownCities.get(i) came from.
     */
    private List<String> shownLetters = new ArrayList<>();
    private CityAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_city_search);
        isApproval = getIntent().getBooleanExtra("isApproval", false);
        new ToolbarHelper(this).setTitle("选择城市", this);

        // The adapter is set before filter first runs, since filter calls notifyDataSetChanged on
        // it.
        ListView listView = (ListView) findViewById(R.id.car_city_lv);
        adapter = new CityAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        EditText searchEdit = (EditText) findViewById(R.id.car_city_et_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so a search of only spaces lists every city, just like an
                // empty one.
                filter(s.toString().trim());
            }
        });

        loadCities();
        filter("");
    }

    private void loadCities() {
        try {
            InputStream is = getAssets().open("allcity.txt");
            // The buffer is sized from available() and filled by one read, then decoded as UTF-8
            // JSON into an array of groups.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            AllCity[] arr = JsonUtils.fromJson(new String(buffer, "UTF-8"), AllCity[].class);
            // Null groups and groups without cities are dropped here, so filter can loop over
            // group.cities without checks.
            if (arr != null) {
                for (AllCity city : arr) {
                    if (city != null && city.cities != null) {
                        groups.add(city);
                    }
                }
            }
        } catch (IOException e) {
            // A missing or unreadable asset is rethrown unchecked, which ends onCreate with an
            // exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * 关键字为空时列出全部城市，否则按名称或拼音前缀匹配
     */
    private void filter(String key) {
        shownCities.clear();
        shownLetters.clear();
        // Only the pinyin test is case-insensitive. "Bei" lowercases to "bei" and matches pinyin
        // "beijing" by prefix, while the name test is a plain substring test with the key as
        // typed, so "京" matches any name containing it.
        String lower = key.toLowerCase(Locale.ROOT);
        for (AllCity group : groups) {
            for (CarCity city : group.cities) {
                if (StringUtils.isEmpty(key) || city.name.contains(key)
                        || (city.pinyin != null && city.pinyin.toLowerCase(Locale.ROOT).startsWith(lower))) {
                    shownCities.add(city);
                    shownLetters.add(group.letter);
                }
            }
        }
        findViewById(R.id.car_city_tv_empty).setVisibility(shownCities.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        // position indexes the filtered lists, not the full city groups.
        CarCity city = shownCities.get(position);
        Intent intent = new Intent();
        if (isApproval) {
            String letter = shownLetters.get(position);
            // Approval callers get a UnifiedBase built from cityid, name, pinyin, a null fourth
            // value and the group letter; other callers get the CarCity itself under "City".
            intent.putExtra("UnifiedBase", new UnifiedBase(city.cityid, city.name, city.pinyin, null, letter));
        } else {
            intent.putExtra("City", city);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Only the toolbar's left button closes the screen here, and it sets no result.
        if (v.getId() == com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left) {
            finish();
        }
    }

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
            if (convertView == null) {
                convertView = LayoutInflater.from(CarCitySearchActivity.this).inflate(R.layout.item_car_city, parent, false);
            }
            TextView letterView = (TextView) convertView.findViewById(R.id.car_city_tv_letter);
            String letter = shownLetters.get(position);
            // 每组第一行显示字母
            if (position == 0 || !letter.equals(shownLetters.get(position - 1))) {
                letterView.setVisibility(View.VISIBLE);
                letterView.setText(letter);
            } else {
                letterView.setVisibility(View.GONE);
            }
            ((TextView) convertView.findViewById(R.id.car_city_tv_name)).setText(shownCities.get(position).name);
            return convertView;
        }
    }
}
