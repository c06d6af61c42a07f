/*
 * Lets the user pick an address for a car trip. As the text changes it searches addresses in the
 * chosen city, and when the box is empty it shows recent picks from the local database. It also
 * offers saved home (type 1) and company (type 2) addresses. The city comes from the launching
 * intent; failing that, it comes from location, from reverse geocoding when the fix has no city,
 * and from a match against a bundled city list. That list is read on a worker thread, which posts
 * back to the handler. A picked address is written to the history table and returned to the caller
 * through the launching intent with RESULT_OK, while request codes 100, 200, 300 and 500 route the
 * results of the city picker, the collection list, the home/company editor and the return that
 * re-runs location.
 */
package com.elrevex.enterprisehouse100.car.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.elrevex.enterprisehouse100.car.adapter.CarAddressAdapter;
import com.elrevex.enterprisehouse100.car.bean.CarAddress;
import com.elrevex.enterprisehouse100.car.bean.CarAddressSpecific;
import com.elrevex.enterprisehouse100.car.bean.GetCarAddress;
import com.elrevex.enterprisehouse100.car.city.AllCity;
import com.elrevex.enterprisehouse100.car.city.CarCity;
import com.elrevex.enterprisehouse100.car.city.CarCitySearchActivity;
import com.elrevex.enterprisehouse100.db.DbManager;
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
 * @Description: 选择地址
 */
public class CarAddressActivity extends BaseActivity implements View.OnClickListener {

    private TextView cityView;
    private EditText addressEdit;
    private ListView addressList;
    /**
     * Shared with the adapter: search and history reload clear and refill this same list, then
     * hand it to setData.
     */
    private List<CarAddress> addresses = new ArrayList<>();
    private CarAddressAdapter adapter;

    /**
     * Cached saved addresses; null means none is known, so tapping that row fetches from the
     * server instead of finishing.
     */
    private CarAddressSpecific mineAddress, companyAddress;

    /**
     * cityName gates searching: while it is empty, typing only shows a toast. It is set from the
     * intent, from location or from the city picker.
     */
    private String cityName, address;
    /**
     * Written by the worker thread in releaseVelocityTracker and read by the handler after message
     * 25.
     */
    private CarCity city;
    private DbManager dbHelper;

    /**
     * Request tags are the class's simple name plus a suffix, e.g.
     * "CarAddressActivity_get_search_address".
     */
    public final String searchTag = getClass().getSimpleName() + "_get_search_address";
    public final String collectTag = getClass().getSimpleName() + "_get_collect_address";
    public final String cityTag = getClass().getSimpleName() + "_get_city_info";

    // 处理定位城市查找结果
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The wait dialog is dismissed before any outcome is handled.
            hideWaitDialog();
            // Only message 25 is handled, and only releaseVelocityTracker sends it. The Handler is
            // built during activity construction, so it runs on that thread's looper.
            switch (msg.what) {
                case 25:
                    if (city == null) {
                        onLocateFailed();
                        return;
                    }
                    // Shows the first two characters of the matched name, e.g. "杭州市" gives "杭州";
                    // cityName keeps the full located name.
                    cityView.setText(city.name.substring(0, 2));
                    break;
            }
        }
    };

    /**
     * @Description: 当前操作的地址
     */
    private CarAddress currentAddress;

    public final String cancelCollectTag = getClass().getSimpleName() + "_cancel_collect";

    public final String addCollectTag = getClass().getSimpleName() + "_add_collect";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_address);

        // If both extras are non-empty, the box is prefilled and a search starts at once.
        cityName = getIntent().getStringExtra("cityName");
        address = getIntent().getStringExtra("address");
        Log.i("111", "onCreate() --- cityName = " + cityName);
        // initViews must run first, because onSureClicked writes to cityView, addressEdit and the
        // adapter.
        initViews();
        onSureClicked();

    }

    private void onSureClicked() {
        // dbHelper must be assigned before onResetClicked reads history below.
        dbHelper = DbManager.getInstance(this);
        if (StringUtils.isNotEmpty(cityName)) {
            cityView.setText(cityName);
        } else {
            cityView.setText("城市");
            // 定位城市
            permissionRequester.locateWithCache(500, true);

        }
        // Both values are needed because the search URL embeds cityName.
        if (StringUtils.isNotEmpty(address) && StringUtils.isNotEmpty(cityName)) {
            addressEdit.setText(address);
            searchAddress(address);
        } else {
            onResetClicked();
        }
        // Placeholders show at once; the two requests replace them when data arrives. With isSet
        // false, an empty reply keeps the placeholder.
        showAddress(1, null);
        showAddress(2, null);
        requestAddressByType(1, false);
        requestAddressByType(2, false);
    }

    protected void initViews() {
        ImageView leftView = (ImageView) findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left);
        leftView.setOnClickListener(this);

        ImageView revertView = (ImageView) findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_right);
        revertView.setOnClickListener(this);

        /**
         * 返回城市列表
         */
        cityView = (TextView) findViewById(R.id.select_address_tv_city);
        cityView.setOnClickListener(this);
        /**
         * 设置家庭地址
         */
        View mineView = findViewById(R.id.select_address_ll_mine);
        mineView.setOnClickListener(this);
        /**
         * 设置公司地址
         */
        View comView = findViewById(R.id.select_address_ll_com);
        comView.setOnClickListener(this);
        /**
         * 设置家庭地址按钮
         */
        ImageView mineS = (ImageView) findViewById(R.id.select_address_iv_mine_update);
        mineS.setOnClickListener(this);
        /**
         * 设置公司地址按钮
         */
        ImageView comS = (ImageView) findViewById(R.id.select_address_iv_com_update);
        comS.setOnClickListener(this);

        addressEdit = (EditText) findViewById(R.id.select_address_et_address);

        addressList = (ListView) findViewById(R.id.select_address_lv);
        adapter = new CarAddressAdapter(this, addresses, false);
        addressList.setAdapter(adapter);

        addressEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every change sends a request while a city is known; clearing the box switches
                // back to the history list.
                if (StringUtils.isNotEmpty(s.toString())) {
                    if (StringUtils.isEmpty(cityName)) {
                        ToastUtils.show(getApplicationContext(), "当前城市未知");
                    } else {
                        searchAddress(s.toString());
                    }
                } else {
                    onResetClicked();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void onResetClicked() {
        addresses.clear();
        // Reads stored picks sorted on save_time, which saveAddressAndFinish sets to the pick
        // time, so picking an address again moves it within this order.
        List<CarAddress> add = dbHelper.query(CarAddress.class, null, null, "save_time", true, 10, 0);
        addresses.addAll(add);
        adapter.setData(addresses, false);
    }

    private void searchAddress(String address) {
        // Both city and input are URI-encoded so Chinese text and spaces survive in the query
        // string.
        GetRequest getRequest = RequestFactory.get(ApiUrls.allTaxisAddressWithCollectionUrl + "?city=" + Uri.encode(cityName) + "&input=" + Uri.encode(address)).tag(searchTag);
        getRequest.execute(new DialogCallback<ResultResponse<GetCarAddress>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<GetCarAddress>> response) {
                // The list is replaced wholesale; null data or an empty place_data leaves it
                // empty.
                addresses.clear();
                GetCarAddress dataBean = response.body().data;
                if (dataBean != null) {
                    if (dataBean.place_data != null && dataBean.place_data.size() > 0) {
                        addresses.addAll(dataBean.place_data);
                    }
                }
                // The flag is recomputed at response time, so a reply that lands after the box was
                // cleared passes false.
                adapter.setData(addresses, StringUtils.isNotEmpty(addressEdit.getText().toString()));
            }

            // Failures are ignored, so the list keeps whatever it showed before the request.
            @Override
            public void onError(HttpResponse<ResultResponse<GetCarAddress>> response) {

            }
        });
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_right:
                Intent revertIntent = new Intent(this, CollectAddressActivity.class);
                startActivityForResult(revertIntent, 200);
                break;
            case R.id.select_address_tv_city:
                Intent intent = new Intent(this, CarCitySearchActivity.class);
                startActivityForResult(intent, 100);
                break;

            case R.id.select_address_ll_mine:
                // A cached address finishes at once. Otherwise it fetches with isSet true, so an
                // empty reply opens the editor instead.
                if (mineAddress != null) {
                    CarAddress restAddress = CarAddressSpecific.toPreAddress(mineAddress);
                    saveAddressAndFinish(restAddress);
                } else {
                    showLoadingDialog();
                    requestAddressByType(1, true);
                }
                break;
            case R.id.select_address_ll_com:
                if (companyAddress != null) {
                    CarAddress restAddress = CarAddressSpecific.toPreAddress(companyAddress);
                    saveAddressAndFinish(restAddress);
                } else {
                    showLoadingDialog();
                    requestAddressByType(2, true);
                }
                break;
            // The update icons always open the editor, whether or not an address is cached.
            case R.id.select_address_iv_mine_update:
                isLightColor(1);
                break;

            case R.id.select_address_iv_com_update:
                isLightColor(2);
                break;
        }
    }

    /**
     * @Description: 获取家庭或公司地址
     */
    private void requestAddressByType(final int addressType, final boolean isSet) {
        // One endpoint serves both kinds, picked by address_type (1 home, 2 company); both use
        // collectTag.
        GetRequest getRequest = RequestFactory.get(ApiUrls.allTaxisAddressCollectionsUrl + "?address_type=" + addressType).tag(collectTag);
        getRequest.execute(new DialogCallback<ResultResponse<List<CarAddressSpecific>>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<CarAddressSpecific>>> response) {
                // Also hides the loading dialog that onClick shows before a fetch with isSet true.
                hideWaitDialog();
                List<CarAddressSpecific> carAddresses = response.body().data;
                if (carAddresses != null &&
                        carAddresses.size() > 0) {
                    // Only the first returned entry is shown and cached.
                    showAddress(addressType, carAddresses.get(0));
                } else {
                    if (isSet) {
                        isLightColor(addressType);
                    } else {
                        showAddress(addressType, null);
                    }
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<List<CarAddressSpecific>>> response) {
                hideWaitDialog();
                ToastUtils.show(CarAddressActivity.this, response.getException().getMessage());
            }
        });
    }

    /**
     * Any type other than 1 is treated as company. Passing null clears the cache and shows the
     * prompt text.
     */
    private void showAddress(int type, CarAddressSpecific specific) {
        if (type == 1) {
            // 家庭
            mineAddress = specific;
            TextView mineView = (TextView) findViewById(R.id.select_address_tv_mine_address);
            if (mineAddress == null) {
                mineView.setText("设置家庭地址");
            } else {
                mineView.setText(mineAddress.name);
            }
        } else {
            // 公司
            companyAddress = specific;
            TextView comView = (TextView) findViewById(R.id.select_address_tv_com_address);

            if (companyAddress == null) {
                comView.setText("设置公司地址");
            } else {
                comView.setText(companyAddress.name);
            }
        }
    }

    /**
     * Opens the home/company editor with the type and current city; its result comes back as
     * request 300.
     */
    private void isLightColor(int type) {
        Intent intent = new Intent(this, SpecificAddressActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("cityName", cityName);
        startActivityForResult(intent, 300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 城市列表
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // A null "City" extra leaves the current city unchanged.
            CarCity city = (CarCity) data.getExtras().get("City");
            if (city != null) {
                cityName = city.name;
                cityView.setText(cityName);
                // Clearing the box fires the text watcher, which sees empty text and reloads
                // history, dropping results searched for the old city.
                addressEdit.setText("");
            }
            // 收藏地址
        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            // If "cancel" is true, both saved slots are refetched. Otherwise the chosen collected
            // address is returned directly, without the history write that saveAddressAndFinish
            // does.
            boolean cancel = data.getBooleanExtra("cancel", false);
            if (cancel) {
                requestAddressByType(1, false);
                requestAddressByType(2, false);
            } else {
                CarAddress address = (CarAddress) data.getExtras().get("CarAddress");
                Intent intent = getIntent();
                intent.putExtra("address", address);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            // 设置家庭公司地址
        } else if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            // The type extra defaults to 1 (home) when absent.
            CarAddressSpecific specific = (CarAddressSpecific) data.getExtras().get("CarAddressSpecific");
            int type = data.getIntExtra("type", 1);
            // 更新删除了的地址
            if (type == 1 && companyAddress != null && companyAddress.name.equals(specific.name)) {
                requestAddressByType(2, false);
            } else if (type == 2 && mineAddress != null && mineAddress.name.equals(specific.name)) {
                requestAddressByType(1, false);
            }
            // The edited slot is updated locally right away, while any refetch of the other slot
            // is still pending.
            showAddress(type, specific);

            //设置里跳转回来
        } else if (requestCode == 500 && resultCode == Activity.RESULT_OK) {
            // Returning with request 500 re-runs location with the same arguments as
            // onSureClicked.
            permissionRequester.locateWithCache(500, true);
        }
    }

    @Override
    public void onLocationResult(Location location, int errorCode) {
        if (permissionRequester != null) {
            // Updates stop after the first callback, so a fix is handled once per locate call.
            permissionRequester.stopUpdates();
        }
        if (errorCode == 0) {
            // An empty City on a successful fix falls through to reverse geocoding from the
            // coordinates.
            cityName = location.City;
            if (!StringUtils.isNotEmpty(cityName)) {
                // 通过经纬度反查地址得到城市
                locateCityByCoordinates(location);
            } else {
                // Example: "杭州市" becomes "杭州". replace removes every "市" in the name, not only the
                // trailing one; the endsWith test already implies contains.
                if (cityName.contains("市") && cityName.endsWith("市")) {
                    cityName = cityName.replace("市", "");
                }
                if (cityName.contains("县") && cityName.endsWith("县")) {
                    cityName = cityName.replace("县", "");
                }
                // The trimmed name is then matched against the bundled city list.
                releaseVelocityTracker();
            }
        } else {//定位失败
            onLocateFailed();
        }
    }

    /**
     * @Description: 根据经纬度反查地址，获取到城市信息
     */
    private void locateCityByCoordinates(Location location) {
        // Longitude comes before latitude; both are turned into strings by concatenation.
        GetRequest getRequest = RequestFactory.get(ApiUrls.geocoderUrl(location.Longitude + "", location.Latitude + "")).tag(cityTag);
        getRequest.execute(new DialogCallback<ResultResponse<CityLocationResult>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<CityLocationResult>> response) {
                CityLocationResult locationResult = response.body().data;
                // A null at any level, or an empty city, is treated as a location failure.
                if (locationResult == null || locationResult.result == null
                        || locationResult.result.addressComponent == null
                        || !StringUtils.isNotEmpty(locationResult.result.addressComponent.city)) {
                    onLocateFailed();
                    return;
                }
                // Uses the same suffix trimming as onLocationResult, so both paths produce names
                // in the same form.
                cityName = locationResult.result.addressComponent.city;
                if (cityName.contains("市") && cityName.endsWith("市")) {
                    cityName = cityName.replace("市", "");
                }
                if (cityName.contains("县") && cityName.endsWith("县")) {
                    cityName = cityName.replace("县", "");
                }
                releaseVelocityTracker();
            }

            @Override
            public void onError(HttpResponse<ResultResponse<CityLocationResult>> response) {
                // A network error takes the same failure path as a missing city.
                onLocateFailed();
            }
        });
    }

    /**
     * 在本地城市列表中查找定位到的城市。
     */
    private void releaseVelocityTracker() {
        Log.i("111", "getLocalCity() --- cityName = " + cityName);
        // The asset read and JSON parse run off the main thread; the result goes back through the
        // handler instead of touching views here.
        new Thread() {
            @Override
            public void run() {
                AllCity[] data = null;
                try {
                    // 从本地城市列表中查找当前城市
                    InputStream is = getAssets().open("allcity.txt");
                    // The buffer is sized from available() and filled by a single read.
                    byte[] buffer = new byte[is.available()];
                    is.read(buffer);
                    is.close();
                    String result = new String(buffer, "UTF-8");
                    data = JsonUtils.fromJson(result, AllCity[].class);
                    if (data != null && data.length > 0) {
                        Log.i("111", "getLocalCity() --- data.length = " + data.length);
                        // There is no break, so a later match overwrites an earlier one and the
                        // last match in file order wins. contains lets "杭州" match "杭州市".
                        for (int i = 0; i < data.length; i++) {
                            if (data[i] == null || data[i].cities == null)
                                continue;
                            for (int p = 0; p < data[i].cities.size(); p++) {
                                if (data[i].cities.get(p).name.equals(cityName)
                                        || data[i].cities.get(p).name.contains(cityName)) {
                                    city = data[i].cities.get(p);
                                }
                            }
                        }
                    }
                    // Sent whether or not a match was found; the handler treats a null city as
                    // failure.
                    handler.sendEmptyMessage(25);

                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }

    /**
     * @Description: 定位失败，手动定位
     */
    private void onLocateFailed() {
        // The picker opens only when cityName is empty. When location succeeded but the list match
        // failed, cityName already holds the located name, so only the toast appears.
        ToastUtils.show(this, "定位失败，请手动选择城市");
        if (StringUtils.isEmpty(cityName)) {
            Intent intent = new Intent(this, CarCitySearchActivity.class);
            startActivityForResult(intent, 100);
        }
    }

    /**
     * @Description: 设置取消收藏或者收藏
     */
    public void toggleCollect(CarAddress currentAddress) {
        // Kept in the field; the callbacks update the address through this field, not through the
        // parameter.
        this.currentAddress = currentAddress;
        // A collected address is cancelled by posting to the collection URL with its collection_id
        // appended; an uncollected one is created on the collections URL.
        if (this.currentAddress.collection) {
            // 取消收藏
            PostRequest postRequest = RequestFactory.post(ApiUrls.allTaxisAddressCollectionUrl + this.currentAddress.collection_id).tag(cancelCollectTag);
            postRequest.execute(new DialogCallback<ResultResponse>(this, "") {
                @Override
                public void onSuccess(HttpResponse<ResultResponse> response) {
                    ToastUtils.show(CarAddressActivity.this, "取消收藏成功");
                    // Flips the flag, which is true on this branch, to false.
                    CarAddressActivity.this.currentAddress.collection = !CarAddressActivity.this.currentAddress.collection;
                    adapter.notifyDataSetChanged();
                    // Re-running the search refreshes collection flags from the server; with an
                    // empty box, only the adapter redraw happens.
                    if (StringUtils.isNotEmpty(addressEdit.getText().toString())) {
                        searchAddress(addressEdit.getText().toString());
                    }
                }

                @Override
                public void onError(HttpResponse<ResultResponse> response) {
                    ToastUtils.show(CarAddressActivity.this, "取消收藏失败，请重试");
                }
            });
        } else {
            // 收藏
            PostRequest postRequest = RequestFactory.post(ApiUrls.allTaxisAddressCollectionsUrl).
                    tag(addCollectTag).
                    params("name", this.currentAddress.displayname).
                    params("address", this.currentAddress.address).
                    params("latitude", this.currentAddress.lat + "").
                    params("longitude", this.currentAddress.lng + "").
                    params("city", this.currentAddress.city).
                    params("area", this.currentAddress.area + "");
            // Address fields go as form params, with lat, lng and area turned into strings. The
            // returned id becomes collection_id so a later toggle can cancel it.
            postRequest.execute(new DialogCallback<ResultResponse<CarAddressSpecific>>(this, "") {
                @Override
                public void onSuccess(HttpResponse<ResultResponse<CarAddressSpecific>> response) {
                    ToastUtils.show(CarAddressActivity.this, "收藏成功");
                    CarAddressSpecific specific = response.body().data;
                    CarAddressActivity.this.currentAddress.collection_id = specific.id;
                    CarAddressActivity.this.currentAddress.collection = true;
                    adapter.notifyDataSetChanged();
                    if (StringUtils.isNotEmpty(addressEdit.getText().toString())) {
                        searchAddress(addressEdit.getText().toString());
                    }
                }

                @Override
                public void onError(HttpResponse<ResultResponse<CarAddressSpecific>> response) {
                    ToastUtils.show(CarAddressActivity.this, "收藏失败，请重试");
                }
            });
        }

    }

    /**
     * History is deduplicated by the exact address text: a match is updated, otherwise a new row
     * is inserted.
     */
    public void saveAddressAndFinish(CarAddress address) {
        // 查找历史记录是否有相同地址的存在
        List<CarAddress> carAddresses = dbHelper.query(CarAddress.class, "address=?", new String[]{address.address});
        // The time is stamped before either write, so both paths store the pick time that
        // onResetClicked sorts on.
        address.save_time = System.currentTimeMillis();
        if (carAddresses != null && carAddresses.size() > 0) {
            // 包含相同地址，则更新
            long result = dbHelper.update(CarAddress.class, address, "address=?", new String[]{address.address});
        } else {
            dbHelper.insert(address);
        }
        // The launching intent is reused as the result, with the chosen address under "address".
        Intent intent = getIntent();
        intent.putExtra("address", address);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
