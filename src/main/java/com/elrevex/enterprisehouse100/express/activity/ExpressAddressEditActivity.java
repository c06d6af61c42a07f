/*
 * Edits or creates one express shipping address, held in the Address passed in the intent, through
 * a form of name, phone, region, detail address, company and a default-address toggle. The region
 * comes from a three-step dialog: loadProvinces fills it with provinces, onPrimarySelected loads
 * cities, onSecondarySelected loads counties, and onTertiarySelected commits the choice. Province
 * and city are held in pendingProvince and pendingCity until the county step copies them into
 * province, city and county. On save, validateAndSave copies the form into editingAddress, then
 * saveAddress sends buildRequestJson's body by POST when expressId is null or by PUT to the
 * address's own URL otherwise.
 */
package com.elrevex.enterprisehouse100.express.activity;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.express.bean.ExpressSelectAddressBean;
import com.elrevex.enterprisehouse100.express.wight.AddressSelectDialog;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.jd.jd_address.Address;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;
import com.elrevex.enterprisehouse100.unified.personal.contactform.ContactPicker;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.TextBorderView;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpressAddressEditActivity extends BaseActivity implements AddressSelectDialog.OnAddressSelectListener {
    /**
     * Obtained in onCreate and used only by the toolbar back branch of onClick to hide the
     * keyboard before finishing.
     */
    private InputMethodManager inputMethodManager;

    /**
     * Tags the save request; built from the runtime simple class name, so a subclass gets its own
     * tag.
     */
    public final String saveTag = getClass().getSimpleName() + "_save_expresses_address";// 保存地址标识
    /**
     * Shared by all three district requests (provinces, cities, counties), so they carry one tag.
     */
    public final String placeTag = getClass().getSimpleName() + "_expresses_first_place";// 省市区接口

    // UI相关
    private TextView cityText;  //地址
    private ToolbarHelper titleBar;
    private EditText nameEdit; // 收件人姓名
    private EditText phoneEdit; // 收件人手机号
    private EditText addressEdit;   //详细地址
    private TextBorderView saveButton; // 保存
    private ImageView defaultIcon; // 是否是默认地址
    private EditText companyEdit; // 企业名称
    private RelativeLayout cityLayout; // 省市区Layout
    private RelativeLayout contactsLayout; // 选择通讯录
    private AddressSelectDialog addressSelectDialog;
    private CommonContact contact;

    //传入参数
    private Address editingAddress;

    //选中的省市区
    private String province;
    private String city;
    private String county;
    /**
     * Hold the province and city picked in the dialog whose child lists loaded; they reach
     * province and city only in onTertiarySelected, so a dialog closed midway leaves the committed
     * region unchanged.
     */
    private String pendingProvince;
    private String pendingCity;

    private String className2 = getClass().getSimpleName();

    /**
     * Caches the province list across taps; a new dialog is built on each tap, but only an empty
     * cache triggers a network load.
     */
    private List<String> cityList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_express_address_edit);

        // The rest of the screen dereferences editingAddress when saving or toggling default, so
        // callers pass an Address even for a new entry, with expressId left null.
        editingAddress = (Address) getIntent().getExtras().get("Address");
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        initView();
    }

    /**
     * Binds views and click handlers, then fills the form only for an address that already has a
     * server id.
     */
    private void initView() {
        titleBar = new ToolbarHelper(this);
        titleBar.setTitleWithLeftIcon("新增地址", R.mipmap.icon_back_black_2, this);

        nameEdit = (EditText) findViewById(R.id.address_info_et_name);
        phoneEdit = (EditText) findViewById(R.id.address_info_et_phone);
        addressEdit = (EditText) findViewById(R.id.address_info_tv_address);
        companyEdit = (EditText) findViewById(R.id.address_info_tv_company);
        cityText = (TextView) findViewById(R.id.address_info_tv_city);
        saveButton = (TextBorderView) findViewById(R.id.tbv_save_address);
        cityLayout = (RelativeLayout) findViewById(R.id.address_info_rl_city);
        contactsLayout = (RelativeLayout) findViewById(R.id.rl_tongxunlu);
        defaultIcon = (ImageView) findViewById(R.id.address_info_iv_default);

        // 绑定事件
        titleBar.leftIcon.setOnClickListener(this);
        titleBar.rightText.setOnClickListener(this);
        defaultIcon.setOnClickListener(this);
        contactsLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        cityLayout.setOnClickListener(this);

        // A non-null Address without expressId counts as new, so its fields are not shown even if
        // set.
        if (editingAddress != null) { // 编辑状态
            if (editingAddress.expressId != null) {
                nameEdit.setText(editingAddress.name);
                phoneEdit.setText(editingAddress.cell);
                addressEdit.setText(editingAddress.address);
                companyEdit.setText(editingAddress.company);
                cityText.setText(editingAddress.province_name + editingAddress.city_name + editingAddress.county_name);
                // Seeding province, city and county lets a saved edit keep its region when the
                // picker is never reopened, since validateAndSave writes these three fields back.
                province =editingAddress.province_name;
                city = editingAddress.city_name;
                county = editingAddress.county_name;
                defaultIcon.setImageResource(editingAddress.is_default ? R.mipmap.train_book_icon_open : R.mipmap.train_book_icon_close);
            }
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        super.onClick(view);
        // One handler serves every bound view; cases are matched by view id.
        switch (view.getId()) {
            case R.id.tbv_save_address: // 保存
                validateAndSave();
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:   //标题栏型返回
                // Hides the keyboard for the name, phone and company fields before closing.
                inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                inputMethodManager.hideSoftInputFromWindow(phoneEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                inputMethodManager.hideSoftInputFromWindow(companyEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                finish();
                break;
            case R.id.address_info_rl_city: {
                // A new dialog is made per tap, so state from an earlier opening is not reused;
                // the activity itself is the selection listener.
                addressSelectDialog = new AddressSelectDialog(this, this);
                // With an empty cache, loadProvinces fetches the list and shows the dialog again
                // on success; otherwise the cached list is passed with the value 20 that
                // loadProvinces also uses.
                if (cityList == null || cityList.size() == 0) {
                    loadProvinces();
                } else {
                    addressSelectDialog.setData(cityList, 20);
                }
                addressSelectDialog.show();
                // GrowingIO 弹窗埋点
                boolean tracked = false;
                // Each isRightClass probe runs only while no earlier one matched, so at most one
                // VdsAgent show hook fires per opening; the casts run only when their probe
                // succeeds.
                if (VdsAgent.isRightClass("com/rongyu/enterprisehouse100/express/wight/AddressSelectDialog", "show",
                        "()V", "android/app/Dialog")) {
                    VdsAgent.showDialog(addressSelectDialog);
                    tracked = true;
                }
                if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/express/wight/AddressSelectDialog",
                        "show", "()V", "android/widget/Toast")) {
                    VdsAgent.showToast((Toast) (Object) addressSelectDialog);
                    tracked = true;
                }
                if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/express/wight/AddressSelectDialog",
                        "show", "()V", "android/app/TimePickerDialog")) {
                    VdsAgent.showDialog((TimePickerDialog) (Object) addressSelectDialog);
                    tracked = true;
                }
                if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/express/wight/AddressSelectDialog",
                        "show", "()V", "android/widget/PopupMenu")) {
                    VdsAgent.showPopupMenu((PopupMenu) (Object) addressSelectDialog);
                }
                break;
            }
            case R.id.rl_tongxunlu:
                // Request code 600 is the one onActivityResult handles; the last picked contact is
                // passed back in so the picker can start from it.
                ContactPicker.pickContact(this, 6, contact, 600);
                break;
            case R.id.address_info_iv_default: // 默认地址
                // Flips the flag on editingAddress directly, so the new value is sent by
                // buildRequestJson without going through validateAndSave's copy.
                editingAddress.is_default = !editingAddress.is_default;
                if (editingAddress.is_default) {
                    defaultIcon.setImageResource(R.mipmap.train_book_icon_open);
                } else {
                    defaultIcon.setImageResource(R.mipmap.train_book_icon_close);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes every back-key event and finishes without calling super, so the default back
        // handling never runs on this screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful contact pick is handled; other codes or a cancelled result leave the
        // form as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 600: // 通讯录
                    ArrayList<CommonContact> list = (ArrayList<CommonContact>) data.getExtras().get("CommonContact");
                    // Only the first contact of the returned list is used; it fills name and phone
                    // and is kept for the next pick.
                    contact = list.get(0);
                    nameEdit.setText(contact.name);
                    phoneEdit.setText(contact.mobile);
                    break;
            }
        }
    }

    /**
     * 验证提交数据
     */
    public void validateAndSave() {
        // Reads all fields up front; company is read but never checked, so it is optional.
        String name = nameEdit.getText().toString();
        String phone = phoneEdit.getText().toString();
        String region = cityText.getText().toString();
        String detailAddress = addressEdit.getText().toString();
        String company = companyEdit.getText().toString();


        // Checks run in form order and stop at the first empty field, so one toast names only that
        // field; the region check reads the label set by onTertiarySelected.
        if (StringUtils.isEmpty(name)) {
            ToastUtils.show(this, "请填写收件人");
        } else if (StringUtils.isEmpty(phone)) {
            ToastUtils.show(this, "请填写收件人手机号码");
        } else if (StringUtils.isEmpty(region)) {
            ToastUtils.show(this, "请选择所在地区");
        } else if (StringUtils.isEmpty(detailAddress)) {
            ToastUtils.show(this, "请填写详细地址");
        } else {

            // The form is copied into editingAddress before saving because buildRequestJson reads
            // only from that object.
            editingAddress.name =name;
            editingAddress.cell =phone;
            editingAddress.region =region;
            editingAddress.address =detailAddress;
            editingAddress.company =company;

            // Region parts come from the committed picker state, not from the label text stored in
            // region.
            editingAddress.province_name = province;
            editingAddress.city_name = city;
            editingAddress.county_name = county;


            saveAddress();
        }
    }

    private void saveAddress() {

        // A null expressId means the address is new: create with POST; otherwise update with PUT
        // on the address's own path.
        if (editingAddress.expressId == null) {
            RequestFactory.post(ApiUrls.expressAddressesUrl)
                    .tag(saveTag)
                    .upJson(buildRequestJson())
                    .execute(new DialogCallback<ResultResponse>(this, "") {
                        @Override
                        public void onSuccess(HttpResponse<ResultResponse> response) {
                            ToastUtils.show(ExpressAddressEditActivity.this, "保存成功");
                            // The create branch closes on any onSuccess, returning RESULT_OK so
                            // the caller can reload.
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onError(HttpResponse<ResultResponse> response) {
                            ToastUtils.show(ExpressAddressEditActivity.this, response.getException().getMessage());
                        }
                    });
        } else {
            RequestFactory.put(ApiUrls.expressAddressesUrl + "/" + editingAddress.expressId)
                    .tag(saveTag)
                    .upJson(buildRequestJson())
                    .execute(new DialogCallback<ResultResponse>(this, "") {
                        @Override
                        public void onSuccess(HttpResponse<ResultResponse> response) {

                            // The update branch closes only when the response also reports
                            // success; otherwise the screen stays open with no message.
                            if (response.isSuccessful()) {
                                ToastUtils.show(ExpressAddressEditActivity.this, "保存成功");
                                setResult(RESULT_OK);
                                finish();
                            }
                        }

                        @Override
                        public void onError(HttpResponse<ResultResponse> response) {
                            // Both branches show the exception message and keep the form open for
                            // another try.
                            ToastUtils.show(ExpressAddressEditActivity.this, response.getException().getMessage());
                        }
                    });
        }
    }

    /**
     * 加载城市信息
     */
    private void loadProvinces() {
        // Requests the district list with no parameter, which the code treats as the province
        // list.
        RequestFactory.get(ApiUrls.expressDistrictsUrl)
                .tag(placeTag)
                .execute(new DialogCallback<ExpressSelectAddressBean>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ExpressSelectAddressBean> response) {
                        if (response.isSuccessful()) {
                            // Clears before adding so a reload replaces the cache instead of
                            // appending to it.
                            cityList.clear();
                            cityList.addAll(response.body().getData());
                            // The dialog is shown here again, since the tap that started this load
                            // opened it before data arrived.
                            addressSelectDialog.setData(cityList, 20);
                            addressSelectDialog.show();
                            // GrowingIO 弹窗埋点
                            boolean tracked = false;
                            if (VdsAgent.isRightClass("com/rongyu/enterprisehouse100/express/wight/AddressSelectDialog",
                                    "show", "()V", "android/app/Dialog")) {
                                VdsAgent.showDialog(addressSelectDialog);
                                tracked = true;
                            }
                            if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/express/wight/AddressSelectDialog",
                                    "show", "()V", "android/widget/Toast")) {
                                VdsAgent.showToast((Toast) (Object) addressSelectDialog);
                                tracked = true;
                            }
                            if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/express/wight/AddressSelectDialog",
                                    "show", "()V", "android/app/TimePickerDialog")) {
                                VdsAgent.showDialog((TimePickerDialog) (Object) addressSelectDialog);
                                tracked = true;
                            }
                            if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/express/wight/AddressSelectDialog",
                                    "show", "()V", "android/widget/PopupMenu")) {
                                VdsAgent.showPopupMenu((PopupMenu) (Object) addressSelectDialog);
                            }
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ExpressSelectAddressBean> response) {
                        ToastUtils.show(ExpressAddressEditActivity.this, response.getException().getMessage());
                    }
                });
    }

    /**
     * Builds the save body from editingAddress; the region label and expressId are not sent, and
     * the id travels only in the PUT URL.
     */
    private String buildRequestJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("province", editingAddress.province_name);
            json.put("city", editingAddress.city_name);
            json.put("county", editingAddress.county_name);
            json.put("company_name", editingAddress.company);
            json.put("contacts", editingAddress.name);
            json.put("contact_mobile", editingAddress.cell);
            json.put("address", editingAddress.address);
            json.put("is_default", editingAddress.is_default);
        } catch (JSONException e) {
            // On a put failure the error is only printed, and the keys added so far are still
            // returned as the body.
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * 省份选择
     */
    @Override
    public void onPrimarySelected(final String provinceName) {
        // The province is held as pending after its cities load and is stored only when the
        // selection completes. On error, the earlier selection stays in place.
        RequestFactory.get(ApiUrls.expressDistrictsUrl)
                .tag(placeTag)
                .params("province", provinceName)
                .execute(new DialogCallback<ExpressSelectAddressBean>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ExpressSelectAddressBean> response) {
                        if (response.isSuccessful()) {
                            // The pending province is set only after its cities arrive, so a
                            // failed request keeps the earlier pick.
                            pendingProvince = provinceName;
                            ((TextView) addressSelectDialog.findViewById(R.id.tv_address_provice)).setText(pendingProvince);
                            // The city list replaces the dialog's data with the value 40, and the
                            // province label is updated first.
                            addressSelectDialog.setData(response.body().getData(), 40);
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ExpressSelectAddressBean> response) {
                        ToastUtils.show(ExpressAddressEditActivity.this, response.getException().getMessage());
                    }
                });

    }

    /**
     * 城市选择
     */
    @Override
    public void onSecondarySelected(final String cityName) {
        RequestFactory.get(ApiUrls.expressDistrictsUrl)
                .tag(placeTag)
                .params("city", cityName)
                .execute(new DialogCallback<ExpressSelectAddressBean>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ExpressSelectAddressBean> response) {
                        if (response.isSuccessful()) {
                            // As with the province, the pending city is stored and labelled only
                            // once the county request succeeds.
                            pendingCity = cityName;
                            ((TextView) addressSelectDialog.findViewById(R.id.tv_address_city)).setText(pendingCity);

                            // A city with no county list finishes the selection at once with an
                            // empty county; for province P and city C the label then reads PC.
                            if (response.body().getData() == null || response.body().getData().size() == 0) {
                                onTertiarySelected("");
                            } else {
                                // Otherwise the counties are handed to the dialog with the value
                                // 50 for the final pick.
                                addressSelectDialog.setData(response.body().getData(), 50);
                            }

                        }
                    }

                    @Override
                    public void onError(HttpResponse<ExpressSelectAddressBean> response) {
                        ToastUtils.show(ExpressAddressEditActivity.this, response.getException().getMessage());
                    }
                });
    }

    /**
     * 区县选择
     */
    @Override
    public void onTertiarySelected(String countyName) {
        // Commits the pending province and city with the county; for P, C and county D the region
        // label becomes PCD.
        province = pendingProvince;
        city = pendingCity;
        county = countyName;
        ((TextView) addressSelectDialog.findViewById(R.id.tv_address_district)).setText(county);
        // The dialog closes before the label update, and province, city and county now hold what
        // validateAndSave will save.
        addressSelectDialog.dismiss();
        cityText.setText(province + city + county);

    }

}
