/*
 * Lets the user pick or type the passenger for a taxi booked on someone else's behalf, and return
 * that person as a CommonContact. Passengers come from four places: the launching intent, the
 * local history list, the app's common-contact picker, or the system phone picker. A typed or
 * chosen name and number are posted to the contacts API. After a successful submit or a
 * contact-picker return, saveTaxi records the passenger locally and returnContact finishes with
 * the result. selectedTaxi tracks which history record matches the current entry, so saveTaxi can
 * refresh that record instead of inserting a duplicate.
 */
package com.elrevex.enterprisehouse100.car.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.db.DbManager;
import com.elrevex.enterprisehouse100.car.adapter.TaxiHistoryAdapter;
import com.elrevex.enterprisehouse100.car.bean.GenerationTaxi;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.unified.permission.UserPermissionActivity;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;
import com.elrevex.enterprisehouse100.unified.personal.contactform.ContactPicker;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.util.Validator;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代人叫车页面
 */
public class GenerationTaxiActivity extends BaseActivity {
    private DbManager database;// 数据库
    /**
     * Read from the intent's "first_person" extra; when true, the passed-in contact is not used to
     * prefill the form.
     */
    private boolean firstPerson;
    private CommonContact contact;
    private TaxiHistoryAdapter historyAdapter;
    private TextWatcher phoneWatcher;
    private TextView confirmButton;
    private View contactView, historyContainer;
    /**
     * Backing list for historyAdapter; onResetClicked clears and refills it in place.
     */
    private List<GenerationTaxi> history;
    private EditText nameEdit, numEdit;
    private ListView historyList;
    private ImageView clearButton;
    private ToolbarHelper titleBar;

    public final String savePersonTag = getClass().getSimpleName() + "_save_person";
    /**
     * The history record believed to match the form; set by prefill, by history clicks and by
     * picker results, and compared in saveTaxi.
     */
    private GenerationTaxi selectedTaxi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generation_taxi);
        history = new ArrayList<>();
        // Formats the number field as groups of 3, 4 and 4 digits. Each change is rebuilt into a
        // new string, and the field is only rewritten if the result differs from what was typed.
        phoneWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() != 0) {
                    StringBuilder mString = new StringBuilder();
                    for (int i = 0; i < s.length(); i++) {
                        // Spaces typed anywhere except positions 3 and 8 are dropped; spaces at
                        // those two positions are kept as the group separators.
                        if (i != 3 && i != 8 && s.charAt(i) == ' ') {
                            continue;
                        } else {
                            mString.append(s.charAt(i));
                            // When the rebuilt text reaches length 4 or 9 and its last character
                            // is not a space, a space is inserted before that character. For
                            // example, "13812345678" becomes "138 1234 5678".
                            if ((mString.length() == 4 || mString.length() == 9)
                                    && mString.charAt(mString.length() - 1) != ' ') {
                                mString.insert(mString.length() - 1, ' ');
                            }
                        }
                    }
                    // The setText below fires this watcher again; on that pass the text is already
                    // formatted, so this check fails and the recursion stops.
                    if (!mString.toString().equals(s.toString())) {
                        int index = start + 1;
                        // Moves the cursor past an inserted separator. If the new text has a space
                        // where the edit started, the cursor steps forward when characters were
                        // added (before == 0) and back when one was deleted. Otherwise it steps
                        // back after a single-character deletion (before == 1).
                        if (start < mString.length() && mString.charAt(start) == ' ') {
                            if (before == 0) {
                                index++;
                            } else {
                                index--;
                            }
                        } else {
                            if (before == 1) {
                                index--;
                            }
                        }

                        numEdit.setText(mString.toString());
                        // The cursor index is clamped to 0..length so a stale index cannot put it
                        // outside the new text.
                        numEdit.setSelection(Math.max(0, Math.min(index, mString.length())));
                    }
                    // Re-evaluates the confirm button after every non-empty change; clearing the
                    // field entirely skips this call.
                    onSureClicked();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        firstPerson = getIntent().getBooleanExtra("first_person", firstPerson);
        // getSerializable may yield null when no "CommonContact" was passed, and the prefill code
        // below checks for that.
        contact = (CommonContact) getIntent().getExtras().getSerializable("CommonContact");

        // initViews must run first because it creates database, historyAdapter and
        // historyContainer, which onResetClicked uses.
        initViews();
        onResetClicked();
    }

    /**
     * 重新加载历史记录
     */
    private void onResetClicked() {
        history.clear();

        // Reloads saved passengers from the local database, keyed on save_time, replacing whatever
        // the list held.
        List<GenerationTaxi> histories = database.query(GenerationTaxi.class,
                null, null, "save_time", true, 50, 0);
        if (histories != null && histories.size() > 0) {
            history.addAll(histories);
        }
        historyAdapter.notifyDataSetChanged();

        // The history block is made INVISIBLE rather than GONE when empty, so it keeps its space
        // in the layout.
        if (history.size() > 0) {
            historyContainer.setVisibility(View.VISIBLE);
        } else {
            historyContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        titleBar = new ToolbarHelper(this);
        titleBar.setTitleWithLeftIcon("代人叫车", R.mipmap.icon_back_black_2, this);

        nameEdit = (EditText) findViewById(R.id.generation_taxi_et_name);
        numEdit = (EditText) findViewById(R.id.generation_taxi_et_num);
        numEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        contactView = findViewById(R.id.generation_taxi_ll_contact);
        contactView.setOnClickListener(this);
        confirmButton = (TextView) findViewById(R.id.generation_taxi_tv_sure);
        confirmButton.setOnClickListener(this);

        historyContainer = findViewById(R.id.generation_taxi_ll_bot);
        clearButton = (ImageView) findViewById(R.id.generation_taxi_iv_clear);
        clearButton.setOnClickListener(this);
        historyList = (ListView) findViewById(R.id.generation_taxi_lv_his);

        database = DbManager.getInstance(this);
        historyAdapter = new TaxiHistoryAdapter(this, history);

        historyList.setAdapter(historyAdapter);

        // Prefill runs before the text watchers are attached, so the contact's number is formatted
        // by StringUtils.formatMobile here rather than by phoneWatcher.
        if (!firstPerson) {
            if (contact != null && StringUtils.isNotEmpty(contact.name)) {
                nameEdit.setText(contact.name);
            }

            if (contact != null && StringUtils.isNotEmpty(contact.mobile)) {
                numEdit.setText(StringUtils.formatMobile(contact.mobile));
            }

            if (contact != null) {
                // Looks up a history record with the same name and number so a later saveTaxi
                // refreshes it instead of inserting a duplicate.
                List<GenerationTaxi> filterList = database.query(GenerationTaxi.class,
                        "name=? and num=?", new String[]{contact.name, contact.mobile});
                if (filterList != null && filterList.size() > 0) {
                    selectedTaxi = filterList.get(0);
                }
            }
        }

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int arg2, long arg3) {
                onHistoryItemClick(arg0, arg1, arg2, arg3);
            }
        });

        // Any name edit re-checks whether both fields are filled.
        nameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onSureClicked();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        numEdit.addTextChangedListener(phoneWatcher);

        // Sets the button state once for the prefilled values, since those were written before the
        // watchers existed.
        onSureClicked();
    }

    /**
     * 点击代人叫车列表
     */
    final void onHistoryItemClick(AdapterView<?> parent, View view,
                                  int position, long id) {
        // Clicked positions index straight into history, which is the same list the adapter shows.
        GenerationTaxi item = history.get(position);
        fillFromTaxi(item);
    }

    /**
     * 链接到其他页面的onActivityResult()
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 500 returns from UserPermissionActivity and retries the contact picker.
        // 200 returns from ContactPicker.pickContact. 100 returns from the system phone picker started in
        // requestContacts.
        if (requestCode == 500 && resultCode == RESULT_OK) {
            requestContacts();
        } else if (requestCode == 200 && resultCode == RESULT_OK) {
            // The contact picker returns its selection as an ArrayList; only the first contact is
            // used.
            ArrayList<CommonContact> cc = (ArrayList<CommonContact>) data.getExtras().get("CommonContact");
            if (cc != null && cc.size() > 0) {
                List<GenerationTaxi> filterList = database.query(GenerationTaxi.class,
                        "name=? and num=?", new String[]{cc.get(0).name, cc.get(0).mobile});
                if (filterList != null && filterList.size() > 0) {
                    selectedTaxi = filterList.get(0);
                }
                // A picked contact is recorded and returned at once, without going through the
                // submit request.
                saveTaxi(cc.get(0).name, cc.get(0).mobile);
                returnContact(cc.get(0));
            }

        } else if (requestCode == 100 && resultCode == RESULT_OK) {
            String num = "";
            String name = "";
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    //得到ContentResolver对象
                    ContentResolver cr = getContentResolver();
                    //查询所选联系人的号码和姓名
                    Cursor cursor = cr.query(uri, new String[]{"data1", "display_name"}, null, null, null);
                    // If the cursor holds several rows, the loop keeps the values from the last
                    // one.
                    while (cursor != null && cursor.moveToNext()) {
                        num = cursor.getString(0);
                        name = cursor.getString(1);
                        Log.i("111", "number = " + num + " --- name = " + name);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // Spaces are stripped before the number is shown and matched, so it compares against
            // history records, which store numbers without spaces.
            num = num.replace(" ", "");
            nameEdit.setText(name);
            // Setting the text fires phoneWatcher, which re-inserts the display separators.
            numEdit.setText(num);
            List<GenerationTaxi> filterList = database.query(GenerationTaxi.class,
                    "name=? and num=?", new String[]{name, num});
            if (filterList != null && filterList.size() > 0) {
                selectedTaxi = filterList.get(0);
            }
        }
    }

    /**
     * 根据输入状态更新确定按钮
     */
    private void onSureClicked() {
        // Only checks that both fields are non-empty; full mobile validation happens when the
        // button is clicked.
        if (StringUtils.isNotEmpty(nameEdit.getText().toString())
                && StringUtils.isNotEmpty(numEdit.getText().toString())) {
            confirmButton.setEnabled(true);
            confirmButton.setBackgroundColor(getResources().getColor(R.color.button_normal_blue));
        } else {
            confirmButton.setEnabled(false);
            confirmButton.setBackgroundColor(getResources().getColor(R.color.background_light_gray));
        }
    }

    /**
     * 点击事件
     */
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:// 返回
                finish();
                break;
            case R.id.generation_taxi_ll_contact:// 常用联系人
                // Opens the common-contact picker with type 1 and request code 200, handled in
                // onActivityResult.
                ContactPicker.pickContact(this, 1, null, 200);
                break;
            case R.id.generation_taxi_tv_sure:// 确定
                String name = nameEdit.getText().toString().trim();
                String number = numEdit.getText().toString().trim();
                String cleanPhone = number.replace(" ", "");
                // Each failed check shows one message and stops, so the user sees only the first
                // problem.
                if (StringUtils.isEmpty(name)) {
                    ToastUtils.show(this, "请填写乘车人姓名");
                    return;
                }
                if (StringUtils.isEmpty(number)) {
                    ToastUtils.show(this, "请填写乘车人联系方式");
                    return;
                }
                // Validation runs on the number with spaces removed, so the display grouping does
                // not affect it.
                if (!Validator.isMobile(cleanPhone)) {
                    ToastUtils.show(GenerationTaxiActivity.this, "请填写正确的手机号码");
                    return;
                }
                // Every check has passed here, so the passenger is submitted to the server.
                releaseVelocityTracker();
                break;
            case R.id.generation_taxi_iv_clear://删除历史记录
                confirmClearHistory();
                break;
            default:
                break;
        }
    }

    /**
     * 提交乘车人信息
     */
    private void releaseVelocityTracker() {
        final String name = nameEdit.getText().toString().trim();
        // Display spaces are stripped so the server and the local record get the bare number.
        final String number = numEdit.getText().toString().trim().replace(" ", "");
        // The endpoint is chosen by ContactPicker.getTypeParam(1), the same type 1 the contact
        // picker is opened with.
        PostRequest request = RequestFactory.post(ApiUrls.contactsBizUrl(ContactPicker.getTypeParam(1)))
                .tag(savePersonTag);

        request.upJson(buildJson(name, number));
        request.execute(new DialogCallback<ResultResponse<CommonContact>>(GenerationTaxiActivity.this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<CommonContact>> response) {
                // The local record is written only after the server accepts the contact, and the
                // server's returned contact is what goes back to the caller.
                saveTaxi(name, number);
                CommonContact commonContact = response.body().data;
                returnContact(commonContact);
            }

            @Override
            public void onError(HttpResponse<ResultResponse<CommonContact>> response) {
                // Shows the exception's own message as the error text.
                ToastUtils.show(GenerationTaxiActivity.this, response.getException().getMessage());
            }
        });
    }

    /**
     * 构造保存常用乘车人的json
     *
     */
    public String buildJson(String name, String number) {
        // Produces a body such as {"name":"A","mobile":"13812345678"}; if a put fails, the error
        // is printed and the partial object is still returned.
        JSONObject json = new JSONObject();

        try {
            json.put("name", name);
            json.put("mobile", number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * 返回commonContact给前一个页面
     */
    private void returnContact(CommonContact contact) {
        Intent intent = new Intent();
        intent.putExtra("CommonContact", contact);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 存储乘车人
     *
     */
    private GenerationTaxi saveTaxi(String name, String number) {
        GenerationTaxi taxi;

        // Reuses selectedTaxi only when both name and number match exactly, and then just
        // refreshes its save_time. Any edit after choosing a history entry, such as a changed
        // number, inserts a new record instead.
        if (selectedTaxi != null &&
                selectedTaxi.name.equals(name) && selectedTaxi.num.equals(number)) {
            selectedTaxi.save_time = System.currentTimeMillis();
            database.update(GenerationTaxi.class, selectedTaxi, selectedTaxi.id);
            taxi = selectedTaxi;
        } else {
            taxi = new GenerationTaxi();
            taxi.name = name;
            taxi.num = number;
            taxi.save_time = System.currentTimeMillis();

            database.insert(taxi);
        }
        return taxi;
    }


    /**
     * 快捷填充乘车人
     *
     */
    private void fillFromTaxi(GenerationTaxi history) {
        // Remembered so that submitting the unchanged entry updates this record rather than
        // inserting a copy.
        selectedTaxi = history;

        nameEdit.setText(history.name);
        // Setting the number fires phoneWatcher, which reformats it for display.
        numEdit.setText(history.num);
    }


    /**
     * 检查通讯录权限后打开系统通讯录
     */
    private void requestContacts() {
        String[] perms;

        // Both branches request READ_CONTACTS, so the version check does not change which
        // permission is asked for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            perms = new String[]{Manifest.permission.READ_CONTACTS};
        } else {
            perms = new String[]{Manifest.permission.READ_CONTACTS};
        }
        // With permission, opens the system phone picker with request code 100; without it, asks
        // the user to confirm before requesting permission.
        if (UserPermissionActivity.hasPermission(activityContext, perms[0])) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);

            startActivityForResult(intent, 100);
        } else {
            final String[] permissions = perms;
            DialogUtils.showConfirmDialog(this, -1, "未授权使用通讯录", "请到设置中授权[示例企业]使用您的通讯录", "取消", "确认", new DialogInterface.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(DialogInterface dialogInterface, int i) {
                    VdsAgent.onClick(this, dialogInterface, i);
                    dialogInterface.dismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(DialogInterface dialogInterface, int i) {
                    VdsAgent.onClick(this, dialogInterface, i);
                    dialogInterface.dismiss();
                    // Requests the permission with code 500; on RESULT_OK, onActivityResult calls
                    // requestContacts again to open the picker.
                    UserPermissionActivity.requestPermission(GenerationTaxiActivity.this, 500, permissions, "");
                }
            });
        }


    }

    /**
     * 显示清除全部记录对话框
     */
    private void confirmClearHistory() {
        DialogUtils.showConfirmDialog(this, -1, "确认删除全部历史？", "取消", "确认", new DialogInterface.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(DialogInterface dialogInterface, int i) {
                VdsAgent.onClick(this, dialogInterface, i);
                dialogInterface.dismiss();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(DialogInterface dialogInterface, int i) {
                VdsAgent.onClick(this, dialogInterface, i);
                dialogInterface.dismiss();
                // Deletes every saved passenger, then reloads so the emptied list and hidden
                // history block show at once.
                GenerationTaxiActivity.this.database.deleteAll(GenerationTaxi.class, 0);
                GenerationTaxiActivity.this.onResetClicked();
            }
        });
    }
}
