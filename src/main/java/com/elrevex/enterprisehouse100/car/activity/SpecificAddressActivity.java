/*
 * Searches addresses within a city and saves the tapped one as a frequent address of the type
 * given by the "type" extra. The server's CarAddressSpecific is returned to the caller with
 * RESULT_OK. Typing fires a GET search that refills addresses and the list. Tapping a row either
 * changes the type of an existing collection entry or creates a new entry. When no cityName extra
 * is given, the device is located and "市" and "县" are stripped from the city name, with reverse
 * geocoding as a fallback when the location has no city. That name is then matched against
 * allcity.txt on a worker thread, which reports back through handler message 25. Failures along
 * this chain show a toast and, while the city is still unknown, open the city picker with request
 * code 100.
 */
package com.elrevex.enterprisehouse100.car.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.bean.Location.CityLocationResult;
import com.elrevex.enterprisehouse100.bean.Location.Location;
import com.elrevex.enterprisehouse100.car.adapter.CarAddressAdapter;
import com.elrevex.enterprisehouse100.car.bean.CarAddress;
import com.elrevex.enterprisehouse100.car.bean.CarAddressSpecific;
import com.elrevex.enterprisehouse100.car.bean.GetCarAddress;
import com.elrevex.enterprisehouse100.car.city.AllCity;
import com.elrevex.enterprisehouse100.car.city.CarCity;
import com.elrevex.enterprisehouse100.car.city.CarCitySearchActivity;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 指定常用地址
 *
 * @ClassName: SpecificAddressActivity
 * @PackageName: com.elrevex.enterprisehouse100.car.activity
 */
public class SpecificAddressActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private View cityLayout;
    private TextView cityText;
    private TextView cancelText;
    private EditText addressEdit;
    private ListView addressListView;

    /**
     * Comes from the "type" extra (default 1). It is sent as address_type and returned in the
     * result intent.
     */
    private int addressType;
    /**
     * The city used for searching. It is set from the extra, the city picker or a location result,
     * and searching is refused while it is empty.
     */
    private String cityName;
    /**
     * Set only when loadCityFromAssets finds a matching name; the handler reads it to decide
     * between showing the city and reporting failure.
     */
    private CarCity currentCity;

    private List<CarAddress> addresses = new ArrayList<>();
    private CarAddressAdapter addressAdapter;

    //选中的地址
    private CarAddress selectedAddress;

    /**
     * Per-class tags attached to each kind of request.
     */
    public final String searchTag = getClass().getSimpleName() + "_get_search_address";
    public final String addCollectTag = getClass().getSimpleName() + "_add_collect";
    public final String setSpecificTag = getClass().getSimpleName() + "_set_specific";
    public final String cityInfoTag = getClass().getSimpleName() + "_get_city_info";

    /**
     * Built on the main thread with the no-argument constructor, so handleMessage runs there and
     * can touch cityText after the worker thread finishes.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every message hides the wait dialog first.
            hideWaitDialog();
            switch (msg.what) {
                // 城市信息加载完成
                case 25:
                    if (currentCity != null) {
                        // Only the first two characters are shown, for example "乌鲁" for "乌鲁木齐".
                        // substring throws if the name is shorter than two characters.
                        cityText.setText(currentCity.name.substring(0, 2));
                    } else {
                        showLocateFailed();
                    }
                    break;

                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specific_address);
        // The address type defaults to 1 when the caller gives none.
        addressType = getIntent().getIntExtra("type", 1);
        cityName = getIntent().getStringExtra("cityName");
        initViews();
    }

    protected void initViews() {
        cityLayout = findViewById(R.id.select_address_rl_city);
        cityText = (TextView) findViewById(R.id.select_address_tv_city);
        cancelText = (TextView) findViewById(R.id.select_address_tv_cancle);
        addressEdit = (EditText) findViewById(R.id.select_address_et_address);
        addressListView = (ListView) findViewById(R.id.select_address_lv);

        addressAdapter = new CarAddressAdapter(this, addresses);
        addressListView.setAdapter(addressAdapter);

        if (StringUtils.isNotEmpty(cityName)) {
            cityText.setText(cityName.substring(0, 2));
        } else {
            cityText.setText("城市");
        }

        addressListView.setOnItemClickListener(this);

        cityLayout.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        addressEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit that leaves text starts a new search. Clearing the box empties the
                // list instead of searching.
                if (StringUtils.isNotEmpty(s.toString())) {
                    if (StringUtils.isEmpty(cityName)) {
                        ToastUtils.show(getApplicationContext(), "当前城市未知");
                    } else {
                        searchAddress(s.toString());
                    }
                } else {
                    addresses.clear();
                    addressAdapter.notifyDataSetChanged();
                }
            }
        });

        // 城市未知时先定位，500为定位请求码
        if (StringUtils.isEmpty(cityName)) {
            // 500 is the request code. onActivityResult repeats this call when that code returns
            // RESULT_OK, and results arrive in onLocationResult.
            permissionRequester.locateWithCache(500, true);
        }
    }

    private void searchAddress(String address) {
        // Both the city and the typed text are URL-encoded; for example, "a b" is sent as "a%20b".
        String url = ApiUrls.allTaxisAddressWithCollectionUrl + "?city=" + Uri.encode(cityName) + "&input=" + Uri.encode(address);

        GetRequest request = RequestFactory.get(url).tag(searchTag);

        request.execute(new DialogCallback<ResultResponse<GetCarAddress>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<GetCarAddress>> response) {

                // The list is cleared first so each response replaces the old rows. Null or empty
                // place_data leaves the list empty.
                addresses.clear();

                GetCarAddress address = response.body().data;
                if (address != null && address.place_data != null && address.place_data.size() > 0) {
                    addresses.addAll(address.place_data);
                }

                addressAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(HttpResponse<ResultResponse<GetCarAddress>> response) {
            }
        });
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.select_address_rl_city:
                Intent intent = new Intent(this, CarCitySearchActivity.class);
                // Request code 100 is read back in onActivityResult.
                startActivityForResult(intent, 100);
                break;

            case R.id.select_address_tv_cancle:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked city replaces cityName and the label, but currentCity is left unchanged.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            //选择城市
            Bundle bundle = data.getExtras();
            CarCity selectCity = (CarCity) bundle.get("City");
            if (selectCity != null) {
                cityName = selectCity.name;
                //选择后刷新额数据
                cityText.setText(cityName.substring(0, 2));
            }
        } else if (requestCode == 500 && resultCode == RESULT_OK) {
            permissionRequester.locateWithCache(500, true);
        }
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        // position is used directly as an index into addresses, the list the adapter was built
        // with. Saving starts at once, with no confirm step.
        selectedAddress = addresses.get(position);

        //选择后直接开始设置
        saveSelectedAddress();
    }

    public void saveSelectedAddress() {
        //判断是否已经为常用地址 需要判断collection字段
        if (selectedAddress.collection) {
            String url = ApiUrls.allTaxisAddressCollectionUrl + selectedAddress.collection_id + "/set_type";

            PostRequest request = RequestFactory.post(url).tag(setSpecificTag)
                    .params("address_type", addressType);
            request.execute(new DialogCallback<ResultResponse<CarAddressSpecific>>(this, "") {
                @Override
                public void onSuccess(HttpResponse<ResultResponse<CarAddressSpecific>> response) {
                    ToastUtils.show(SpecificAddressActivity.this, "设置成功");
                    // On success the server's CarAddressSpecific ends the activity with RESULT_OK.
                    finishWithResult(response.body().data);
                }

                @Override
                public void onError(HttpResponse<ResultResponse<CarAddressSpecific>> response) {
                    // On failure the exception message is shown as a toast and the activity stays
                    // open.
                    ToastUtils.show(SpecificAddressActivity.this, response.getException().getMessage());
                }
            });
        } else {
            String url = ApiUrls.allTaxisAddressCollectionsUrl;
            PostRequest request = RequestFactory.post(url).tag(addCollectTag)
                    .params("name", selectedAddress.displayname)
                    .params("address", selectedAddress.address)
                    .params("latitude", selectedAddress.lat + "")
                    .params("longitude", selectedAddress.lng + "")
                    .params("city", selectedAddress.city)
                    .params("area", selectedAddress.area + "")
                    .params("address_type", addressType + "");

            request.execute(new DialogCallback<ResultResponse<CarAddressSpecific>>(this, "") {
                @Override
                public void onSuccess(HttpResponse<ResultResponse<CarAddressSpecific>> response) {
                    ToastUtils.show(SpecificAddressActivity.this, "设置成功");
                    finishWithResult(response.body().data);
                }

                @Override
                public void onError(HttpResponse<ResultResponse<CarAddressSpecific>> response) {
                    ToastUtils.show(SpecificAddressActivity.this, response.getException().getMessage());
                }
            });
        }
    }

    private void finishWithResult(CarAddressSpecific address) {
        // The launching intent is reused, so the caller gets its own extras back along with the
        // type and the saved address.
        Intent intent = getIntent();
        intent.putExtra("type", addressType);
        intent.putExtra("CarAddressSpecific", address);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onLocationResult(Location location, int result) {
        // Location updates are stopped on every result, whether it succeeds or fails.
        if (permissionRequester != null) {
            permissionRequester.stopUpdates();
        }

        // A result of 0 means success; any other value is reported as a failed location.
        if (result == 0) {
            cityName = location.City;
            if (StringUtils.isNotEmpty(cityName)) {
                // For example, "杭州市" becomes "杭州". replace removes every occurrence, not only a
                // trailing one.
                if (cityName.contains("市")) {
                    cityName = cityName.replace("市", "");
                }
                if (cityName.contains("县")) {
                    cityName = cityName.replace("县", "");
                }
                loadCityFromAssets();
            } else {
                reverseGeocode(location);
            }
        } else {
            showLocateFailed();
        }
    }

    //根据经纬度查询城市信息
    private void reverseGeocode(Location location) {
        // Longitude is passed before latitude.
        String url = ApiUrls.geocoderUrl("" + location.Longitude, "" + location.Latitude);
        GetRequest request = RequestFactory.get(url).tag(cityInfoTag);
        request.execute(new DialogCallback<ResultResponse<CityLocationResult>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<CityLocationResult>> response) {
                CityLocationResult result = response.body().data;
                // Each level of the reply is null-checked, and any missing piece or empty city
                // counts as a failure.
                if (result != null && result.result != null
                        && result.result.addressComponent != null
                        && StringUtils.isNotEmpty(result.result.addressComponent.city)) {
                    cityName = result.result.addressComponent.city;

                    //处理掉'市'和'县'
                    if (cityName.contains("市")) {
                        cityName = cityName.replace("市", "");
                    }
                    if (cityName.contains("县")) {
                        cityName = cityName.replace("县", "");
                    }

                    loadCityFromAssets();
                } else {
                    showLocateFailed();
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<CityLocationResult>> response) {
                showLocateFailed();
            }
        });
    }

    private void loadCityFromAssets() {
        // The lookup executes on a background thread; the result is delivered through the handler.
        new Thread() {
            public void run() {
                try {
                    InputStream inputStream = getAssets().open("allcity.txt");
                    // The buffer is sized by available() and filled by one read, then decoded as
                    // UTF-8 JSON into an array of AllCity groups.
                    int size = inputStream.available();
                    byte[] buffer = new byte[size];
                    inputStream.read(buffer);
                    inputStream.close();
                    String json = new String(buffer, "UTF-8");
                    AllCity[] cities = JsonUtils.fromJson(json, AllCity[].class);

                    if (cities != null && cities.length > 0) {
                        // Every group and city is scanned without stopping early, so the last
                        // match wins. No match leaves currentCity unchanged, which is null on
                        // first use.
                        for (int i = 0; i < cities.length; i++) {
                            if (cities[i] != null && cities[i].cities != null) {
                                for (int j = 0; j < cities[i].cities.size(); j++) {
                                    if (cityName.equals(cities[i].cities.get(j).name)) {
                                        currentCity = cities[i].cities.get(j);
                                    }
                                }
                            }
                        }
                    }
                    // Message 25 is sent whether or not a match was found; the handler then shows
                    // the city or reports failure.
                    handler.sendEmptyMessage(25);

                } catch (IOException e) {
                    // On an IOException the handler is still notified, so failure is reported.
                    handler.sendEmptyMessage(25);
                }
            }
        }.start();
    }

    private void showLocateFailed() {
        ToastUtils.show(this, "定位失败，请手动选择城市");
        // The picker opens only while no city name is known. A located name that was not in the
        // asset file only triggers the toast.
        if (StringUtils.isEmpty(cityName)) {
            Intent intent = new Intent(this, CarCitySearchActivity.class);
            startActivityForResult(intent, 100);
        }
    }

}
