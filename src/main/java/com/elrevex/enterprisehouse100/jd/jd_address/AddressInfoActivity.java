/*
 * Edits an existing delivery address or creates a new one. The form collects the recipient, mobile
 * number, region and street address, and a dialog walks the user through province, city, county
 * and town lists that are fetched from the server one level at a time. Picking an entry in
 * AddressListDialog calls onAddressPicked, which clears the deeper choices and requests the next
 * level; showAreaList then turns each response into AddressBean rows held in currentList.
 * onSureClicked copies the chosen levels into the Address object, and saveAddress validates the
 * form before submitAddress posts a new address or puts an existing one. The levelEnabled flags,
 * set from load results and load errors, decide which levels are required and which are sent.
 */
package com.elrevex.enterprisehouse100.jd.jd_address;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;
import com.elrevex.enterprisehouse100.unified.personal.contactform.ContactPicker;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.util.Validator;
import com.elrevex.enterprisehouse100.view.TextBorderView;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressInfoActivity extends BaseActivity implements View.OnClickListener, AddressListDialog.OnAddressActionListener {
	private ToolbarHelper toolbar;
	private EditText nameEdit;
	private EditText phoneEdit;
	private View contactLayout;
	private View cityLayout;
	private TextView cityText;
	private EditText addressEdit;
	private ImageView defaultIcon;
	private TextBorderView saveButton;
	private Address address;

	/**
	 * Each request kind gets its own tag built from the class's simple name, for example
	 * "AddressInfoActivity_save_address".
	 */
	public final String saveRequestTag = getClass().getSimpleName() + "_save_address";
	public final String provinceRequestTag = getClass().getSimpleName() + "_get_province";
	public final String cityRequestTag = getClass().getSimpleName() + "_get_city";
	public final String countyRequestTag = getClass().getSimpleName() + "_get_county";
	public final String townRequestTag = getClass().getSimpleName() + "_get_town";

	/**
	 * The level codes are passed to AddressListDialog and come back in onAddressPicked to say
	 * which list the user picked from.
	 */
	private static final int LEVEL_PROVINCE = 30;
	private static final int LEVEL_CITY = 40;
	private static final int LEVEL_COUNTY = 50;
	private static final int LEVEL_TOWN = 60;

	/**
	 * Each error code is its level code plus one, for example city 40 and city error 41.
	 * setLevelEnabled tells a load error apart from a successful load by this code.
	 */
	private static final int LOAD_PROVINCE_ERROR = 31;
	private static final int LOAD_CITY_ERROR = 41;
	private static final int LOAD_COUNTY_ERROR = 51;
	private static final int LOAD_TOWN_ERROR = 61;

	private AddressListDialog addressDialog;

	private AddressBean selectedProvince;
	private AddressBean selectedCity;
	private AddressBean selectedCounty;
	private AddressBean selectedTown;

	/**
	 * This is the province list, fetched once. It is refilled only while it is still empty, so
	 * reopening the dialog reuses it without another request.
	 */
	private List<AddressBean> provinces = new ArrayList<>();
	/**
	 * Holds the rows the dialog is showing now. onAddressPicked treats the picked id as an index
	 * into this list, so it must stay in the same order as the dialog's list.
	 */
	private List<AddressBean> currentList = new ArrayList<>();
	// whether province, city, county and town levels exist for the current selection
	private boolean[] levelEnabled = new boolean[]{true, true, true, true};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_info);
		// The launching intent must carry extras. If the "Address" entry is missing, a new Address
		// is created later and the form starts empty.
		address = (Address) getIntent().getExtras().get("Address");
		releaseVelocityTracker();
	}

	private void releaseVelocityTracker() {
		toolbar = new ToolbarHelper(this);
		toolbar.setTitle("编辑常用地址", this);

		nameEdit = (EditText) findViewById(R.id.address_info_et_name);
		phoneEdit = (EditText) findViewById(R.id.address_info_et_phone);
		contactLayout = findViewById(R.id.address_info_ll_contact);
		cityLayout = findViewById(R.id.address_info_rl_city);
		cityText = (TextView) findViewById(R.id.address_info_tv_city);
		addressEdit = (EditText) findViewById(R.id.address_info_tv_address);
		defaultIcon = (ImageView) findViewById(R.id.address_info_iv_default);
		saveButton = (TextBorderView) findViewById(R.id.address_info_tbv_save);

		// Returning true for Enter consumes that key event, so pressing Enter in the name field
		// has no effect.
		nameEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
			}
		});

		contactLayout.setOnClickListener(this);
		cityLayout.setOnClickListener(this);
		defaultIcon.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		addressDialog = new AddressListDialog(this, this);

		if (address != null) {
			nameEdit.setText(address.name);
			phoneEdit.setText(address.cell);
			cityText.setText(address.region);
			addressEdit.setText(address.address);
			defaultIcon.setImageResource(address.is_default ? R.mipmap.train_book_icon_open : R.mipmap.train_book_icon_close);
		} else {
			address = new Address();
		}
	}

	@Instrumented
	@Override
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		switch (v.getId()) {
			case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
				finish();
				break;

			case R.id.address_info_ll_contact:
				ContactPicker.pickContact(this, 7, new CommonContact(), 100);
				break;

			case R.id.address_info_rl_city:
				// If the provinces are not cached yet, a request is made and showAreaList fills
				// the dialog when the response arrives; otherwise the cached list is shown
				// straight away.
				if (provinces == null || provinces.size() == 0) {
					loadProvinces();
				} else {
					addressDialog.updateList(provinces, LEVEL_PROVINCE);
				}
				// currentList must mirror the province list shown, because the first pick indexes
				// into it.
				currentList.clear();
				if (provinces != null && provinces.size() > 0) {
					currentList.addAll(provinces);
				}
				AddressListDialog dialog = addressDialog;
				dialog.show();
				// GrowingIO instrumentation of the show() call
				boolean shown = false;
				if (VdsAgent.isRightClass("com/elrevex/enterprisehouse100/jd/jd_address/AddressListDialog", "show",
						"()V", "android/app/Dialog")) {
					VdsAgent.showDialog(dialog);
					shown = true;
				}
				if (!shown && VdsAgent.isRightClass("com/elrevex/enterprisehouse100/jd/jd_address/AddressListDialog",
						"show", "()V", "android/widget/Toast")) {
					VdsAgent.showToast((Toast) (Object) dialog);
					shown = true;
				}
				if (!shown && VdsAgent.isRightClass("com/elrevex/enterprisehouse100/jd/jd_address/AddressListDialog",
						"show", "()V", "android/app/TimePickerDialog")) {
					VdsAgent.showDialog((TimePickerDialog) (Object) dialog);
					shown = true;
				}
				if (!shown && VdsAgent.isRightClass("com/elrevex/enterprisehouse100/jd/jd_address/AddressListDialog",
						"show", "()V", "android/widget/PopupMenu")) {
					VdsAgent.showPopupMenu((PopupMenu) (Object) dialog);
				}
				break;

			case R.id.address_info_iv_default:
				// The default flag is only toggled here; it is sent as "default" when the address
				// is saved.
				address.is_default = !address.is_default;
				if (address.is_default) {
					defaultIcon.setImageResource(R.mipmap.train_book_icon_open);
				} else {
					defaultIcon.setImageResource(R.mipmap.train_book_icon_close);
				}
				break;

			case R.id.address_info_tbv_save:
				saveAddress();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 100 matches the code passed to ContactPicker. Only the first returned
		// contact fills the name and phone fields.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			ArrayList<CommonContact> contacts = (ArrayList<CommonContact>) data.getExtras().get("CommonContact");
			CommonContact contact = contacts.get(0);
			nameEdit.setText(contact.name);
			phoneEdit.setText(contact.mobile);
		}
	}

	public void saveAddress() {
		String name = nameEdit.getText().toString();
		String cell = phoneEdit.getText().toString();
		String region = cityText.getText().toString();
		String addressString = addressEdit.getText().toString();
		// The checks run in order and the first failing one shows its toast. The mobile format is
		// checked only after all four fields are non-empty. The region text comes either from
		// onSureClicked or from the address loaded at start.
		if (StringUtils.isEmpty(name)) {
			ToastUtils.show(this, "请填写收件人");
		} else if (StringUtils.isEmpty(cell)) {
			ToastUtils.show(this, "请填写收件人手机号码");
		} else if (StringUtils.isEmpty(region)) {
			ToastUtils.show(this, "请选择所在地区");
		} else if (StringUtils.isEmpty(addressString)) {
			ToastUtils.show(this, "请填写详细地址");
		} else if (!Validator.isMobile(cell)) {
			ToastUtils.show(this, "请填写正确的手机号码");
		} else {
			this.address.name = name;
			this.address.cell = cell;
			this.address.region = region;
			this.address.address = addressString;
			submitAddress();
		}
	}

	@SuppressWarnings("unchecked")
	private void submitAddress() {
		// An id of -1 marks an address that does not exist yet, so it is POSTed to the collection
		// URL; any other id is PUT to that URL followed by "/" and the id. In both cases a success
		// closes the screen with RESULT_OK.
		if (address.id == -1) {
			RequestFactory.post(ApiUrls.jdAddressesUrl)
					.tag(saveRequestTag)
					.upJson(buildAddressJson())
					.execute(new DialogCallback<ResultResponse>(this, "") {
						@Override
						public void onSuccess(HttpResponse<ResultResponse> response) {
							ToastUtils.show(AddressInfoActivity.this, "保存成功");
							AddressInfoActivity.this.setResult(RESULT_OK);
							AddressInfoActivity.this.finish();
						}

						@Override
						public void onError(HttpResponse<ResultResponse> response) {
							// The error toast shows the message of the exception carried by the
							// response.
							ToastUtils.show(AddressInfoActivity.this, response.getException().getMessage());
						}
					});
		} else {
			RequestFactory.put(ApiUrls.jdAddressesUrl + "/" + address.id)
					.tag(saveRequestTag)
					.upJson(buildAddressJson())
					.execute(new DialogCallback<ResultResponse>(this, "") {
						@Override
						public void onSuccess(HttpResponse<ResultResponse> response) {
							ToastUtils.show(AddressInfoActivity.this, "保存成功");
							AddressInfoActivity.this.setResult(RESULT_OK);
							AddressInfoActivity.this.finish();
						}

						@Override
						public void onError(HttpResponse<ResultResponse> response) {
							ToastUtils.show(AddressInfoActivity.this, response.getException().getMessage());
						}
					});
		}
	}

	private String buildAddressJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("name", address.name);
			jsonObject.put("cell", address.cell);
			jsonObject.put("province_id", address.province_id);
			jsonObject.put("province_name", address.province_name);
			// The city, county and town fields are sent only when their names are non-empty.
			// onSureClicked sets a disabled level to an id of -1 and an empty name, so that level
			// is left out. For example, a province and city with no counties produce no county or
			// town keys.
			if (StringUtils.isNotEmpty(address.city_name)) {
				jsonObject.put("city_id", address.city_id);
				jsonObject.put("city_name", address.city_name);
			}
			if (StringUtils.isNotEmpty(address.county_name)) {
				jsonObject.put("county_id", address.county_id);
				jsonObject.put("county_name", address.county_name);
			}
			if (StringUtils.isNotEmpty(address.town_name)) {
				jsonObject.put("town_id", address.town_id);
				jsonObject.put("town_name", address.town_name);
			}
			jsonObject.put("address", address.address);
			jsonObject.put("default", address.is_default);
		} catch (JSONException e) {
			// If a put fails, the exception is only printed and the partly built object is still
			// returned.
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	private void loadProvinces() {
		// Each level loader works the same way: a success passes the name-to-id map to
		// showAreaList under its level code, and a failure passes the exception message to
		// handleLoadError under the level's error code.
		RequestFactory.get(ApiUrls.jdRegionProvincesUrl).tag(provinceRequestTag).execute(new DialogCallback<ResultResponse<Map<String, Integer>>>(this, "") {
			@Override
			public void onSuccess(HttpResponse<ResultResponse<Map<String, Integer>>> response) {
				showAreaList(LEVEL_PROVINCE, response.body().data);
			}

			@Override
			public void onError(HttpResponse<ResultResponse<Map<String, Integer>>> response) {
				handleLoadError(LOAD_PROVINCE_ERROR, response.getException().getMessage());
			}
		});
	}

	private void isLightColor(int provinceId) {
		// This loads the cities of the given province; the province id is sent as a string query
		// parameter.
		RequestFactory.get(ApiUrls.jdRegionCitiesUrl)
				.tag(cityRequestTag)
				.params("province_id", provinceId + "")
				.execute(new DialogCallback<ResultResponse<Map<String, Integer>>>(this, "") {
					@Override
					public void onSuccess(HttpResponse<ResultResponse<Map<String, Integer>>> response) {
						showAreaList(LEVEL_CITY, response.body().data);
					}

					@Override
					public void onError(HttpResponse<ResultResponse<Map<String, Integer>>> response) {
						handleLoadError(LOAD_CITY_ERROR, response.getException().getMessage());
					}
				});
	}

	private void loadCounties(int cityid) {
		RequestFactory.get(ApiUrls.jdRegionCountiesUrl)
				.tag(countyRequestTag)
				.params("city_id", cityid + "")
				.execute(new DialogCallback<ResultResponse<Map<String, Integer>>>(this, "") {
					@Override
					public void onSuccess(HttpResponse<ResultResponse<Map<String, Integer>>> response) {
						showAreaList(LEVEL_COUNTY, response.body().data);
					}

					@Override
					public void onError(HttpResponse<ResultResponse<Map<String, Integer>>> response) {
						handleLoadError(LOAD_COUNTY_ERROR, response.getException().getMessage());
					}
				});
	}

	private void loadTowns(int countyid) {
		RequestFactory.get(ApiUrls.jdRegionTownsUrl)
				.tag(townRequestTag)
				.params("county_id", countyid + "")
				.execute(new DialogCallback<ResultResponse<Map<String, Integer>>>(this, "") {
					@Override
					public void onSuccess(HttpResponse<ResultResponse<Map<String, Integer>>> response) {
						showAreaList(LEVEL_TOWN, response.body().data);
					}

					@Override
					public void onError(HttpResponse<ResultResponse<Map<String, Integer>>> response) {
						handleLoadError(LOAD_TOWN_ERROR, response.getException().getMessage());
					}
				});
	}

	/**
	 * Each map key is an area name and each value is its id. The order of the rows is whatever
	 * order the map iterates in.
	 */
	private void showAreaList(int level, Map<String, Integer> areaMap) {
		currentList.clear();
		List<AddressBean> l = new ArrayList<>();
		for (String s : areaMap.keySet()) {
			l.add(new AddressBean(areaMap.get(s), s));
		}
		// An empty response leaves currentList empty and the level flags unchanged, but the dialog
		// is still updated, with an empty list.
		if (l.size() > 0) {
			setLevelEnabled(level);
			// Provinces are cached only from the first non-empty province response.
			if (level == LEVEL_PROVINCE && provinces.size() == 0) {
				provinces.addAll(l);
			}
			currentList.addAll(l);
		}
		addressDialog.updateList(currentList, level);
		// Only the province level opens the dialog from here, which covers the first open while
		// the province list is still loading; the deeper levels update a dialog that is already
		// showing.
		if (level == LEVEL_PROVINCE) {
			AddressListDialog dialog = addressDialog;
			dialog.show();
			// GrowingIO instrumentation of the show() call
			boolean shown = false;
			if (VdsAgent.isRightClass("com/elrevex/enterprisehouse100/jd/jd_address/AddressListDialog", "show", "()V",
					"android/app/Dialog")) {
				VdsAgent.showDialog(dialog);
				shown = true;
			}
			if (!shown && VdsAgent.isRightClass("com/elrevex/enterprisehouse100/jd/jd_address/AddressListDialog",
					"show", "()V", "android/widget/Toast")) {
				VdsAgent.showToast((Toast) (Object) dialog);
				shown = true;
			}
			if (!shown && VdsAgent.isRightClass("com/elrevex/enterprisehouse100/jd/jd_address/AddressListDialog",
					"show", "()V", "android/app/TimePickerDialog")) {
				VdsAgent.showDialog((TimePickerDialog) (Object) dialog);
				shown = true;
			}
			if (!shown && VdsAgent.isRightClass("com/elrevex/enterprisehouse100/jd/jd_address/AddressListDialog",
					"show", "()V", "android/widget/PopupMenu")) {
				VdsAgent.showPopupMenu((PopupMenu) (Object) dialog);
			}
		}
	}

	private void handleLoadError(int level , String msg){
		// A message containing the given substring is taken to mean that no list exists at this
		// level. The deeper levels are turned off and the selection is confirmed as it stands. Any
		// other message is just shown as a toast.
		if (msg.contains("列表")){
			setLevelEnabled(level);
			onSureClicked();
		}else {
			ToastUtils.show(this, msg);
		}
	}

	/**
	 * Successful loads pass level codes and failed loads pass error codes. Example:
	 * LOAD_COUNTY_ERROR gives {true, true, false, false}, so a province plus a city is enough to
	 * confirm. The province codes match no branch and leave the flags as they are.
	 */
	private void setLevelEnabled(int level) {
		if (level == LEVEL_CITY) {
			levelEnabled[1] = true;
			levelEnabled[2] = true;
			levelEnabled[3] = true;
		} else if (level == LOAD_CITY_ERROR) {
			levelEnabled[1] = false;
			levelEnabled[2] = false;
			levelEnabled[3] = false;
		} else if (level == LEVEL_COUNTY) {
			levelEnabled[1] = true;
			levelEnabled[2] = true;
			levelEnabled[3] = true;
		} else if (level == LOAD_COUNTY_ERROR) {
			levelEnabled[1] = true;
			levelEnabled[2] = false;
			levelEnabled[3] = false;
		} else if (level == LEVEL_TOWN) {
			levelEnabled[1] = true;
			levelEnabled[2] = true;
			levelEnabled[3] = true;
		} else if (level == LOAD_TOWN_ERROR) {
			levelEnabled[1] = true;
			levelEnabled[2] = true;
			levelEnabled[3] = false;
		}
	}

	@Override
	public void onAddressPicked(int level, int id) {
		if (level == LEVEL_PROVINCE) {
			// Picking a level clears every deeper choice and starts loading the next level; a town
			// is the last level and loads nothing more.
			selectedProvince = currentList.get(id);
			selectedCity = null;
			selectedCounty = null;
			selectedTown = null;
			isLightColor(selectedProvince.id);
		} else if (level == LEVEL_CITY) {
			selectedCity = currentList.get(id);
			selectedCounty = null;
			selectedTown = null;
			loadCounties(selectedCity.id);
		} else if (level == LEVEL_COUNTY) {
			selectedCounty = currentList.get(id);
			selectedTown = null;
			loadTowns(selectedCounty.id);
		} else if (level == LEVEL_TOWN) {
			selectedTown = currentList.get(id);
		}
		// This preview in the dialog separates the chosen names with three spaces, while the
		// confirmed region text put into the form has no separator.
		String address = "";
		if (selectedProvince != null) {
			address += selectedProvince.name;
		}
		if (selectedCity != null) {
			address += "   " + selectedCity.name;
		}
		if (selectedCounty != null) {
			address += "   " + selectedCounty.name;
		}
		if (selectedTown != null) {
			address += "   " + selectedTown.name;
		}
		addressDialog.setAddressText(address);
	}

	@Override
	public void onSureClicked() {
		// A missing level is required only while its flag is on, so a level turned off by a load
		// error does not block the confirmation.
		if (selectedProvince == null) {
			ToastUtils.show(this, "请选择省");
		} else if (selectedCity == null && levelEnabled[1]) {
			ToastUtils.show(this, "请选择市");
		} else if (selectedCounty == null && levelEnabled[2]) {
			ToastUtils.show(this, "请选择区");
		} else if (selectedTown == null && levelEnabled[3]) {
			ToastUtils.show(this, "请选择镇/村");
		} else {
			addressDialog.dismiss();
			String address = "";
			if (selectedProvince != null && levelEnabled[0]) {
				address += selectedProvince.name;
			}
			if (selectedCity != null && levelEnabled[1]) {
				address += selectedCity.name;
			}
			if (selectedCounty != null && levelEnabled[2]) {
				address += selectedCounty.name;
			}
			if (selectedTown != null && levelEnabled[3]) {
				address += selectedTown.name;
			}
			cityText.setText(address);

			// The province is always stored. Each deeper level stores its id and name only when it
			// was chosen and is still enabled; otherwise it stores -1 and an empty name, which
			// buildAddressJson reads as absent.
			this.address.province_id = selectedProvince.id;
			this.address.province_name = selectedProvince.name;
			if (selectedCity != null && levelEnabled[1]) {
				this.address.city_id = selectedCity.id;
				this.address.city_name = selectedCity.name;
			} else {
				this.address.city_id = -1;
				this.address.city_name = "";
			}
			if (selectedCounty != null && levelEnabled[2]) {
				this.address.county_id = selectedCounty.id;
				this.address.county_name = selectedCounty.name;
			} else {
				this.address.county_id = -1;
				this.address.county_name = "";
			}
			if (selectedTown != null && levelEnabled[3]) {
				this.address.town_id = selectedTown.id;
				this.address.town_name = selectedTown.name;
			} else {
				this.address.town_id = -1;
				this.address.town_name = "";
			}
			// Resetting after a confirmation leaves the dialog ready for a fresh pick starting
			// from provinces.
			onResetClicked();
		}
	}

	@Override
	public void onResetClicked() {
		selectedProvince = null;
		selectedCity = null;
		selectedCounty = null;
		selectedTown = null;
		levelEnabled[0] = true;
		levelEnabled[1] = true;
		levelEnabled[2] = true;
		levelEnabled[3] = true;
		addressDialog.setAddressText("");
		currentList.clear();
		if (provinces != null && provinces.size() > 0) {
			currentList.addAll(provinces);
		}
		addressDialog.updateList(provinces, LEVEL_PROVINCE);
	}
}
