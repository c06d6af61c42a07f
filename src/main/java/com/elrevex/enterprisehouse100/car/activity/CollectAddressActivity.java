/*
 * Shows the user's saved taxi addresses, fetched from the server and held in one list that the
 * CollectAdapter draws from. Each request callback edits that shared list, then toggles the
 * empty-state image and refreshes the adapter. A row's operation dialog records the chosen entry
 * in selectedCollect before anything else runs. The chosen item's text then picks the
 * cancel-setting request or the delete request, and both act on that recorded entry. Leaving the
 * screen returns either the picked address or, if a home or company entry changed, a flag telling
 * the caller to refresh.
 */
package com.elrevex.enterprisehouse100.car.activity;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.car.adapter.CollectAdapter;
import com.elrevex.enterprisehouse100.car.bean.CarCollect;
import com.elrevex.enterprisehouse100.dialog.ListSelectDialog;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the user's saved taxi addresses. returnAddress hands one back as the result, and
 * showOperationDialog offers cancel-setting or delete, with the choice coming back through
 * onItemSelected.
 */
public class CollectAddressActivity extends BaseActivity implements ListSelectDialog.ListSelectDialogListener {
    private ToolbarHelper titleBar;
    private ImageView emptyView;
    private ListView listView;

    /**
     * Built once in onCreate around the same collects list, so the list must be edited in place
     * and followed by notifyDataSetChanged; replacing the list object would leave the adapter
     * drawing the old one.
     */
    private CollectAdapter adapter;
    private ArrayList<CarCollect> collects = new ArrayList<>();
    /**
     * Request tags label the network calls made here; the cancel-setting and delete requests both
     * use cancelCollectTag.
     */
    public final String getCollectTag = getClass().getSimpleName() + "_get_collect_address";
    public final String cancelCollectTag = getClass().getSimpleName() + "_cancel_collect";
    /**
     * Read from the launching intent's "type" extra (0 when absent) and sent unchanged as the
     * address_type parameter of the cancel-setting request.
     */
    private int addressType;
    /**
     * Becomes true only after a home or company entry (address_type 1 or 2) has its setting
     * cancelled or is deleted; onBackPressed uses it to decide whether to set a result.
     */
    private boolean collectChanged;
    private ListSelectDialog listDialog;
    /**
     * Set by showOperationDialog and read later by cancelSetting and onSureClicked, which
     * therefore act on whichever row last opened the dialog.
     */
    private CarCollect selectedCollect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_address);
        addressType = getIntent().getIntExtra("type", 0);
        titleBar = new ToolbarHelper(this);
        titleBar.setTitle("已收藏的地点", this);

        emptyView = (ImageView) findViewById(R.id.collect_address_iv_empty);
        listView = (ListView) findViewById(R.id.collect_address_lv);

        adapter = new CollectAdapter(this, collects);
        listView.setAdapter(adapter);

        // The list is loaded once on creation; nothing shown here reloads it later.
        onResetClicked();
    }


    /**
     * 发送请求获得已收藏的地址列表
     */
    private void onResetClicked() {

        GetRequest request = RequestFactory.get(ApiUrls.allTaxisAddressCollectionsUrl).tag(getCollectTag);
        request.execute(new DialogCallback<ResultResponse<List<CarCollect>>>(CollectAddressActivity.this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<CarCollect>>> response) {
                // Orders the result with home first, company second, then every type-0 entry in
                // server order. For example, the server list [A(0), H(1), B(0), C(2)] becomes [H,
                // C, A, B]. If several entries share type 1 or 2, only the last one seen is kept,
                // and entries of any other type are dropped.
                List<CarCollect> carCollects = response.body().data;
                CarCollect homeCollect = null, companyCollect = null;
                if (carCollects != null && carCollects.size() > 0) {
                    for (int i = 0; i < carCollects.size(); i++) {
                        if (carCollects.get(i).address_type == 0) {
                            collects.add(carCollects.get(i));
                        } else if (carCollects.get(i).address_type == 1) {
                            homeCollect = carCollects.get(i);
                        } else if (carCollects.get(i).address_type == 2) {
                            companyCollect = carCollects.get(i);
                        }
                    }
                    // Company goes to index 0 before home does, so home is pushed ahead of it and
                    // ends up first.
                    if (companyCollect != null) {
                        collects.add(0, companyCollect);
                    }
                    if (homeCollect != null) {
                        collects.add(0, homeCollect);
                    }
                }

                // An empty or null server list leaves collects empty, so the empty-state image is
                // shown.
                if (collects.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(HttpResponse<ResultResponse<List<CarCollect>>> response) {
                // A failed load shows the empty-state image whatever the list holds and asks the
                // user to retry.
                emptyView.setVisibility(View.VISIBLE);
                ToastUtils.show(CollectAddressActivity.this, "获取收藏失败，请重试");
            }
        });
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                // Routed through onBackPressed rather than finish so the changed-collection result
                // is still delivered.
                onBackPressed();
                break;
            default:
                break;
        }
    }


    /**
     * Called by the adapter's rows to hand the chosen address back: it converts it with
     * CarCollect.toPreAddress, puts it under "CarAddress", and finishes with RESULT_OK.
     */
    public void returnAddress(CarCollect collect) {
        Intent intent = new Intent();
        intent.putExtra("CarAddress", CarCollect.toPreAddress(collect));
        setResult(RESULT_OK, intent);
        finish();
    }

    public void showOperationDialog(CarCollect carCollect) {
        selectedCollect = carCollect;
        List<String> items = new ArrayList<>();
        // Home and company entries (any non-zero type) get both the cancel-setting and delete
        // items; ordinary type-0 entries get delete only.
        if (carCollect.address_type != 0) {
            items.add("取消设置");
            items.add("删除");
        } else {
            items.add("删除");
        }
        listDialog = new ListSelectDialog(this, this, items);
        listDialog.show();
        // Reports the dialog's show call to VdsAgent through the first isRightClass check that
        // matches, and the tracked flag stops the later checks from reporting it again.
        boolean tracked = false;
        if (VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/ListSelectDialog", "show", "()V",
                "android/app/Dialog")) {
            VdsAgent.showDialog(listDialog);
            tracked = true;
        }
        if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/ListSelectDialog", "show", "()V",
                "android/widget/Toast")) {
            VdsAgent.showToast((Toast) (Object) listDialog);
            tracked = true;
        }
        if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/ListSelectDialog", "show", "()V",
                "android/app/TimePickerDialog")) {
            VdsAgent.showDialog((TimePickerDialog) (Object) listDialog);
            tracked = true;
        }
        if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/ListSelectDialog", "show", "()V",
                "android/widget/PopupMenu")) {
            VdsAgent.showPopupMenu((PopupMenu) (Object) listDialog);
        }
    }

    @Override
    public void onItemSelected(ListSelectDialog dialog, int position, String content) {
        // Dispatches on the item text, so these strings must stay identical to the ones added in
        // showOperationDialog.
        if ("取消设置".equals(content)) {
            cancelSetting();
        } else if ("删除".equals(content)) {
            onSureClicked();
        }
    }

    /**
     * 发送  取消设置 的请求
     */
    public void cancelSetting() {
        // Posts to the collection URL plus the entry id and "/cancel", for example id 42 gives
        // ".../42/cancel".
        PostRequest request = RequestFactory.post(ApiUrls.allTaxisAddressCollectionUrl
                + selectedCollect.id + "/cancel").tag(cancelCollectTag);
        request.params("address_type", addressType);
        request.execute(new DialogCallback<ResultResponse>(CollectAddressActivity.this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse> response) {
                collectChanged = true;
                ToastUtils.show(CollectAddressActivity.this, "取消设置成功");
                // On success the entry is demoted to an ordinary type-0 address in place; it stays
                // at its current position in the list.
                selectedCollect.address_type = 0;

                if (collects.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(HttpResponse<ResultResponse> response) {
                ToastUtils.show(CollectAddressActivity.this, "取消设置失败，请重试");
            }
        });
    }

    /**
     * 发送删除收藏的请求
     */
    public void onSureClicked() {
        // Deletes by posting to the collection URL followed directly by the entry id.
        PostRequest request = RequestFactory.post(ApiUrls.allTaxisAddressCollectionUrl + selectedCollect.id).tag(cancelCollectTag);
        request.execute(new DialogCallback<ResultResponse>(CollectAddressActivity.this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse> response) {
                // Removing an ordinary address does not set collectChanged; only home or company
                // deletions do.
                if (selectedCollect.address_type == 1 || selectedCollect.address_type == 2) {
                    collectChanged = true;
                }
                // The entry is removed from the local list only after the server confirms; on
                // error the list is left as it was.
                collects.remove(selectedCollect);

                if (collects.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(HttpResponse<ResultResponse> response) {
                ToastUtils.show(CollectAddressActivity.this, "删除失败，请重试");
            }
        });
    }

    @Override
    public void onBackPressed() {
        // With no change the activity finishes without calling setResult; otherwise the caller
        // gets RESULT_OK with "cancel" set to true.
        if (collectChanged) {
            Intent intent = new Intent();
            intent.putExtra("cancel", collectChanged);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

}
