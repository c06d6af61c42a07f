/*
 * Shows the car-use emergency contacts in a list loaded from the contacts endpoint, and lets the
 * user change that set. The add icon opens ContactPicker with the current list preselected. The
 * returned selection (request 100) becomes an id-to-category map that is posted to the category
 * endpoint, and the list is then reloaded. openContactEdit fetches certificate types and then
 * personal tags, calling itself again after each fetch, before it opens ContactInfoActivity
 * (request 200); an OK result from that screen also reloads the list. The adapter, selectedContact
 * and the two cached lookup lists are the state these steps share.
 */
package com.elrevex.enterprisehouse100.car.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.car.adapter.CarContactAdapter;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.unified.personal.ContactInfoActivity;
import com.elrevex.enterprisehouse100.unified.personal.bean.CertificateType;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;
import com.elrevex.enterprisehouse100.unified.personal.bean.ContactResult;
import com.elrevex.enterprisehouse100.unified.personal.bean.PersonalTag;
import com.elrevex.enterprisehouse100.unified.personal.contactform.ContactPicker;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.EmptyLayout;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用车紧急联系人列表
 */
public class CarSafeContactActivity extends BaseActivity {

    /**
     * Holds the flattened contact rows. Its contents are also the preselection for the picker and
     * the set of ids that updateSelectedContacts clears.
     */
    private CarContactAdapter adapter;
    private ListView listView;
    private EmptyLayout emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_safe_contact);
        initViews();
        // Loads the list at once. The same method serves the empty view's retry and runs after
        // every successful upload.
        onSureClicked();
    }

    private void initViews() {
        setImmerseLayout(findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_contain));
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white));
        // Both toolbar icons use this activity as their click listener, so they arrive in onClick.
        new ToolbarHelper(this).setTitleWithRightIcon("紧急联系人", R.mipmap.icon_back_black_2, this,
                R.mipmap.icon_add_black, this);

        emptyView = new EmptyLayout(this);
        // The empty view's retry button also routes to onClick, as layout_empty_tv_sure.
        emptyView.setup("暂无紧急联系人", "重新获取", this);

        listView = (ListView) findViewById(R.id.car_safe_lv_list);
        // Starts empty, so getCount stays 0 until a load succeeds.
        adapter = new CarContactAdapter(this,new ArrayList<>());
        listView.setAdapter(adapter);
    }

    private void onSureClicked() {
        // Clearing before the request means a failed reload leaves an empty list, not the old
        // rows.
        adapter.clear();
        GetRequest<ResultResponse<List<ContactResult>>> contact = RequestFactory.get(
                ApiUrls.contactsListUrl(ContactPicker.getTypeParam(1), "", "emergency"));
        contact.tag(getClass().getSimpleName() + "_get_contact")
                .execute(new DialogCallback<ResultResponse<List<ContactResult>>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<ContactResult>>> d) {
                        // The reply is a list of groups, each with its own contact_persons. These
                        // are joined in order into one list; for example, groups of 2 and 0
                        // persons give 2 rows.
                        List<ContactResult> contactResults = d.body().data;
                        if (contactResults != null && contactResults.size() > 0) {
                            List<CommonContact> contacts = new ArrayList<>();
                            for (int i = 0; i < contactResults.size(); i++) {
                                if (contactResults.get(i).contact_persons != null &&
                                        contactResults.get(i).contact_persons.size() > 0) {
                                    contacts.addAll(contactResults.get(i).contact_persons);
                                }
                            }
                            adapter.setData(contacts);
                        }

                        // Decided by the adapter count, so both null data and groups with no
                        // persons end in the empty message.
                        if (adapter.getCount() > 0) {
                            emptyView.show(View.GONE);
                        } else {
                            emptyView.show(View.VISIBLE, "暂无紧急联系人");
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<List<ContactResult>>> o) {
                        // A 200 code here means a reply arrived but could not be used, so it gets
                        // a different message from a connection failure.
                        if (o.code() == 200) {
                            emptyView.show(View.VISIBLE, "获取数据失败", "重新获取");
                        } else {
                            emptyView.show(View.VISIBLE, "网络连接失败", "重新获取");
                        }
                    }
                });
    }

    /**
     * Lookup lists for the edit screen. Null means not fetched yet. Once filled they stay for the
     * activity's lifetime, so later edits open without new requests.
     */
    private CommonContact selectedContact;
    private ArrayList<CertificateType> certificateTypes = null;
    private ArrayList<PersonalTag> personalTags = null;

    @Override
    @Instrumented
    public void onClick(View view) {
        // Analytics hook; it runs before the click is dispatched.
        VdsAgent.onClick(this, view);
        switch (view.getId()){
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left://返回
                this.finish();
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_right://添加
                ArrayList<CommonContact> selectedUsers = new ArrayList<>();
                // Every current row is marked isSelect and passed along, so the picker opens with
                // the existing emergency list already chosen. This changes the adapter's own
                // items.
                for (int i = 0; i < adapter.getCount(); i++) {
                    adapter.getItem(i).isSelect = true;
                    selectedUsers.add(adapter.getItem(i));
                }

                // The picker's result comes back in onActivityResult under request code 100.
                ContactPicker.pickContacts(this, 1, 11, 0, selectedUsers, 100);
                break;
            case R.id.layout_empty_tv_sure:
                onSureClicked();
                break;
        }
    }


    public void openContactEdit(CommonContact contactResult) {
        selectedContact = contactResult;
        // The chain works like this. With nothing cached, the first call fetches certificates, and
        // their success calls this method again. The second call fetches tags. The third call
        // opens the edit screen. selectedContact keeps the contact across these callbacks.
        if (certificateTypes == null) {
            onResetClicked();
        } else if (personalTags == null) {
            releaseVelocityTracker();
        } else {
            Intent intent = new Intent(this, ContactInfoActivity.class);
            // The edit screen is opened with isEdit false, the current contact and both lookup
            // lists.
            intent.putExtra("isEdit", false);
            // 11 is the same form type passed to ContactPicker.pickContacts. The result comes back
            // under request code 200.
            intent.putExtra("form_type", 11);
            intent.putExtra("server_type", 1);
            intent.putExtra("Certificate", certificateTypes);
            intent.putExtra("PersonalTag", personalTags);
            intent.putExtra("CommonContact", selectedContact);
            startActivityForResult(intent, 200);
        }
    }

    private void onResetClicked() {
        String name = ApiUrls.contactCertificatesUrl(ContactPicker.getTypeParam(1));
        GetRequest<ResultResponse<List<CertificateType>>> certificate = RequestFactory.get(name);
        certificate.tag(getClass().getSimpleName() + "_get_certificate")
                .execute(new DialogCallback<ResultResponse<List<CertificateType>>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<CertificateType>>> d) {
                        // The field is set to a new list before the reply is checked. Even an
                        // empty reply therefore leaves it non-null.
                        certificateTypes = new ArrayList<>();
                        List<CertificateType> certificateTypeList = d.body().data;
                        if (certificateTypeList != null && certificateTypeList.size() > 0) {
                            certificateTypes.addAll(certificateTypeList);
                            // Re-enters openContactEdit with the stored contact, so the chain
                            // moves on to the tag fetch.
                            openContactEdit(selectedContact);
                        } else {
                            ToastUtils.show(CarSafeContactActivity.this, "获取信息失败，请重试");
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<List<CertificateType>>> error) {
                        // Shows the exception's message; the edit screen is not opened.
                        ToastUtils.show(CarSafeContactActivity.this, error.getException().getMessage());
                    }
                });
    }


    private void releaseVelocityTracker() {
        GetRequest<ResultResponse<List<PersonalTag>>> contact = RequestFactory.get(ApiUrls.contactTagsUrl);
        contact.tag(getClass().getSimpleName() + "_get_personal_tag")
                .execute(new DialogCallback<ResultResponse<List<PersonalTag>>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<PersonalTag>>> d) {
                        // As with certificates, the field becomes non-null before the reply is
                        // checked.
                        personalTags = new ArrayList<>();
                        List<PersonalTag> personalTagList = d.body().data;
                        if (personalTagList != null && personalTagList.size() > 0) {
                            personalTags.addAll(personalTagList);
                            // Re-enters openContactEdit; with both lists present, this call opens
                            // the edit screen.
                            openContactEdit(selectedContact);
                        } else {
                            ToastUtils.show(CarSafeContactActivity.this, "获取信息失败，请重试");
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<List<PersonalTag>>> error) {
                        ToastUtils.show(CarSafeContactActivity.this, error.getException().getMessage());
                    }
                });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 && resultCode == RESULT_OK) {
            // The picker returns the full chosen list under the "CommonContact" extra, not just
            // the changes.
            ArrayList<CommonContact> contactDatas = (ArrayList<CommonContact>) data.getExtras().get("CommonContact");
            updateSelectedContacts(contactDatas,true);

        } else if (requestCode == 200 && resultCode == RESULT_OK) {
            // After a confirmed edit, the list is reloaded so it shows the server's data.
            onSureClicked();
        }
    }

    /**
     * 更新选中联系人
     *
     * @param isEmergency true:设置紧急联系人  false:清除所选联系人的分类
     */
    public void updateSelectedContacts(ArrayList<CommonContact> contactDatas,boolean isEmergency) {
        // Keyed by contact id, so each contact appears once in the upload whatever the input
        // order.
        Map<Integer, String> settings = new HashMap<>();
        if (isEmergency) {//设置紧急联系人
            // Say the current rows have ids {1,2} and the picker returns {2,3}. The map becomes
            // {2:"emergency", 3:"emergency", 1:""}, so contact 1 loses the category.
            for (int i = 0; i < contactDatas.size(); i++) {
                settings.put(contactDatas.get(i).id, "emergency");//选中的设置为紧急联系人
            }

            for (int i = 0; i < adapter.getCount(); i++) {
                // The containsKey check keeps a chosen contact from being overwritten with the
                // empty category.
                if (!settings.containsKey(adapter.getItem(i).id)) {
                    settings.put(adapter.getItem(i).id, "");//原来有、没选中的，清除分类
                }
            }
        } else {//批量清除分类
            // Clearing mode: every given id gets the empty category, and the current list is not
            // consulted.
            for (int i = 0; i < contactDatas.size(); i++) {
                settings.put(contactDatas.get(i).id, "");
            }
        }

        String postData = buildSettingsJson(settings);
        uploadSettings(postData);
    }

    /**
     * 组装数据
     */
    private String buildSettingsJson(Map<Integer, String> data) {
        // Builds {"settings":[{"id":…,"category":…},…]}. The order follows HashMap iteration, not
        // the order of the lists.
        JSONObject postData = new JSONObject();
        try {
            JSONArray settings = new JSONArray();
            for (Map.Entry<Integer, String> entry : data.entrySet()) {
                JSONObject setting = new JSONObject();
                setting.put("id", entry.getKey());
                setting.put("category", entry.getValue());
                settings.put(setting);
            }
            postData.put("settings", settings);
        } catch (JSONException e) {
            // On failure the stack trace is printed. Because "settings" is added last, the result
            // is then "{}".
            e.printStackTrace();
        }
        return postData.toString();
    }

    /**
     * 修改常用、紧急联系人
     */
    public void uploadSettings(String postData) {
        // The map is sent as a JSON body to the category endpoint.
        PostRequest tag = RequestFactory.post(ApiUrls.CONTACT_CATEGORY_URL)
                .tag(getClass().getSimpleName() + "_delete_category");
        tag.upJson(postData)
                .execute(new DialogCallback<ResultResponse>(activityContext, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse> d) {
                        ToastUtils.show(activityContext, "操作成功");
                        // Reloads from the server so the list shows the new categories.
                        onSureClicked();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse> o) {
                        // The exception message is shown and the list is left as it was.
                        ToastUtils.show(activityContext, o.getException().getMessage());
                    }
                });
    }
}
