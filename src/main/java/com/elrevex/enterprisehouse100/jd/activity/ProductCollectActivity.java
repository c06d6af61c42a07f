/*
 * Shows the user's collected products as a list fetched from the server, and lets them open a
 * product's detail page or delete it from the collection. onCreate reads optional approval extras
 * and binds the adapter to the shared products list. It then calls onSureClicked to load the data,
 * which is appended into that list. Deletion is a two-step path: showDeleteDialog remembers the
 * product and shows a one-entry dialog, onItemSelected calls deleteCollect, and the product leaves
 * the list only after the server reports success.
 */
package com.elrevex.enterprisehouse100.jd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.dialog.ListSelectDialog;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.jd.adapter.CartProductAdapter;
import com.elrevex.enterprisehouse100.jd.bean.CartProduct;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

/***
 * 收藏夹Activity
 */
public class ProductCollectActivity extends BaseActivity implements ListSelectDialog.ListSelectDialogListener {

    private ListView listView;
    /**
     * Request tags derived from the class's simple name, for example
     * "ProductCollectActivity_get_collect_list", keep the list request and the delete request
     * apart.
     */
    public final String getListTag = this.getClass().getSimpleName() + "_get_collect_list";
    public final String cancelTag = this.getClass().getSimpleName() + "_collect_cancel";
    private ToolbarHelper titleBar;
    /**
     * The same list instance is handed to the adapter, so it must never be reassigned; changes to
     * it appear only after notifyDataSetChanged.
     */
    private List<CartProduct> products = new ArrayList<>();
    private CartProductAdapter adapter;
    private ImageView topButton;
    /**
     * Set by showDeleteDialog and read by deleteCollect, so it must be assigned before any
     * deletion runs.
     */
    private CartProduct selectedProduct;
    private int approveId;
    private String approveItemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_collect);
        // Falls back to -1 when the extra is absent, which isLightColor treats as "no approval
        // context".
        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");
        titleBar = new ToolbarHelper(this);
        titleBar.setTitle("收藏夹", this);
        listView = (ListView) findViewById(R.id.product_collect_lv);
        topButton = (ImageView) findViewById(R.id.jd_list_iv_top);
        adapter = new CartProductAdapter(this, products);
        listView.setAdapter(adapter);
        topButton.setOnClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // i is the index of the first visible row; the button appears once that index
                // reaches 11 and is hidden at 10 or below.
                if (i >= 11)
                    topButton.setVisibility(View.VISIBLE);
                else
                    topButton.setVisibility(View.GONE);
            }
        });
        // The collection is loaded once per creation of the activity.
        onSureClicked();
    }

    private void onSureClicked() {
        RequestFactory.get(ApiUrls.jdCollectionsAltUrl)
                .tag(getListTag)
                .execute(new DialogCallback<ResultResponse<List<CartProduct>>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<CartProduct>>> response) {
                        List<CartProduct> list = response.body().data;
                        // Results are appended rather than replacing existing items; a null or
                        // empty list adds nothing, but the adapter is still refreshed.
                        if (list != null && list.size() > 0) {
                            products.addAll(list);
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<List<CartProduct>>> response) {
                        ToastUtils.show(ProductCollectActivity.this, response.getException().getMessage());
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case R.id.jd_list_iv_top:
                // Scrolls back to the first row over 300 ms and hides the button at once; later
                // onScroll calls decide its visibility again.
                listView.smoothScrollToPositionFromTop(0, 0, 300);
                v.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    public void isLightColor(int position) {
        Intent intent = new Intent(this, ProductDetailActivity.class);
        // position indexes products directly, so it must lie within the list's current size.
        intent.putExtra("product_id", products.get(position).product.id);
        // The approval extras are forwarded only when this activity itself received an approval
        // id.
        if (approveId != -1) {
            intent.putExtra("approve_id", approveId);
            intent.putExtra("approve_item_id", approveItemId);
        }
        startActivity(intent);
    }

    private ListSelectDialog listDialog;

    public void showDeleteDialog(CartProduct selectedProduct) {
        this.selectedProduct = selectedProduct;
        // The dialog is built once with a single entry and reused; later calls only replace
        // selectedProduct before showing it again.
        if (listDialog == null) {
            List<String> datas = new ArrayList<>();
            datas.add("删除");
            listDialog = new ListSelectDialog(this, this, datas);
        }
        listDialog.show();
    }

    @Override
    public void onItemSelected(ListSelectDialog lsd, int position, String item) {
        // Because the dialog has only one entry, any selection starts the deletion, and position
        // and item are ignored.
        deleteCollect();
    }

    public void deleteCollect() {
        // The product's id is appended directly to the base collection URL to form the delete
        // request.
        RequestFactory.delete(ApiUrls.jdCollectionUrl + selectedProduct.id)
                .tag(cancelTag)
                .execute(new DialogCallback<ResultResponse>(this, "删除中...") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse> response) {
                        // Removes the same object that was stored when the dialog opened, then
                        // refreshes the list view.
                        products.remove(selectedProduct);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse> response) {
                        ToastUtils.show(ProductCollectActivity.this, response.getException().getMessage());
                    }
                });
    }
}
