/*
 * Shows the cart from jdCartUrl as a list and keeps each line's check mark only in memory, on
 * CartProduct.isSelect. Quantity changes go out as PUT and deletions as DELETE to jdCartUrl plus
 * "/" and the line id, and the local list changes only after the server succeeds. Each change to
 * the list, a quantity or a check mark ends with notifyDataSetChanged and updateSummary, so the
 * total, the select-all icon and the empty hint stay in step. Settling hands the checked lines and
 * the approval extras to JDOrderAcitivty with request code 100, and an OK result reloads the cart.
 */
package com.elrevex.enterprisehouse100.jd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.jd.bean.CartProduct;
import com.elrevex.enterprisehouse100.jd.bean.ShopCar;
import com.elrevex.enterprisehouse100.util.ImageOptions;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 购物车：勾选商品、修改数量或删除，再去结算（JDOrderAcitivty）。审批单的 approve_id /
 * approve_item_id 原样传给下单页。
 */
public class ShopCarActivity extends BaseActivity {
    /**
     * Each request kind gets its own tag built from the runtime simple class name, so the load is
     * tagged "ShopCarActivity_get_cart" and the update and delete requests get their own suffixes.
     */
    public final String cartTag = getClass().getSimpleName() + "_get_cart";
    public final String updateTag = getClass().getSimpleName() + "_update_cart";
    public final String deleteTag = getClass().getSimpleName() + "_delete_cart";

    /**
     * This is -1 when the intent carries no "approve_id". It and approveItemId are never read here
     * except to be passed on in settle().
     */
    private int approveId;
    private String approveItemId;

    /**
     * CartAdapter, updateSummary, settle and the select-all toggle all read this list. Because
     * check marks exist only here, every reload resets them to checked.
     */
    private List<CartProduct> cartProducts = new ArrayList<>();
    private CartAdapter adapter;
    private TextView emptyView;
    private ImageView selectAllIcon;
    private TextView totalView;

    /**
     * The adapter and the three views must be assigned before loadCart runs, because its success
     * callback calls adapter.notifyDataSetChanged and updateSummary, and updateSummary writes to
     * totalView, selectAllIcon and emptyView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_car);
        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");

        new ToolbarHelper(this).setTitle("购物车", this);
        emptyView = (TextView) findViewById(R.id.shop_car_tv_empty);
        selectAllIcon = (ImageView) findViewById(R.id.shop_car_iv_select_all);
        totalView = (TextView) findViewById(R.id.shop_car_tv_total);
        // Both views send their clicks to onClick below, which tells them apart by view id.
        findViewById(R.id.shop_car_ll_select_all).setOnClickListener(this);
        findViewById(R.id.shop_car_tv_settle).setOnClickListener(this);

        adapter = new CartAdapter();
        ((ListView) findViewById(R.id.shop_car_lv)).setAdapter(adapter);
        loadCart();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case R.id.shop_car_ll_select_all:
                // If every line is checked, the toggle unchecks them all; otherwise it checks them
                // all. For example, with 3 lines and 2 checked, isAllSelected is false, so select
                // is true and all 3 become checked. On an empty cart the loop does nothing.
                boolean select = !isAllSelected();
                for (CartProduct product : cartProducts) {
                    product.isSelect = select;
                }
                adapter.notifyDataSetChanged();
                updateSummary();
                break;
            case R.id.shop_car_tv_settle:
                settle();
                break;
        }
    }

    /**
     * A result other than request code 100 with RESULT_OK is ignored, so backing out of the order
     * screen leaves the list and its check marks as they were.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The order screen returns RESULT_OK when a product can no longer be bought, so the cart
        // is reloaded for a new choice.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            loadCart();
        }
    }

    /**
     * Fetches the whole cart with GET. On success it replaces the list; on error it only shows the
     * exception message, and the current list stays on screen.
     */
    private void loadCart() {
        RequestFactory.<ResultResponse<ShopCar>>get(ApiUrls.jdCartUrl)
                .tag(cartTag)
                .execute(new DialogCallback<ResultResponse<ShopCar>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<ShopCar>> response) {
                        // The list is cleared before adding, so a reload replaces the lines
                        // instead of appending to them. If data or cart_products is null, the list
                        // stays empty and updateSummary then shows the empty hint.
                        cartProducts.clear();
                        ShopCar shopCar = response.body().data;
                        if (shopCar != null && shopCar.cart_products != null) {
                            cartProducts.addAll(shopCar.cart_products);
                        }
                        // Every product starts checked, so settling right away buys the whole cart.
                        for (CartProduct product : cartProducts) {
                            product.isSelect = true;
                        }
                        adapter.notifyDataSetChanged();
                        updateSummary();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<ShopCar>> response) {
                        ToastUtils.show(ShopCarActivity.this, response.getException().getMessage());
                    }
                });
    }

    /**
     * 修改购物车中一行的数量，不少于 1
     */
    private void changeNumbers(final CartProduct product, final int numbers) {
        // Values below 1 return before any request is made. Pressing minus on a line of 1 calls
        // this with 0 and nothing happens, so the delete button is the only way to drop a line.
        if (numbers < 1) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("numbers", numbers);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestFactory.<ResultResponse<Object>>put(ApiUrls.jdCartUrl + "/" + product.id)
                .tag(updateTag)
                .upJson(json.toString())
                .execute(new DialogCallback<ResultResponse<Object>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<Object>> response) {
                        // The count is written only after the server accepts it. On error the row
                        // keeps showing the old number.
                        product.numbers = numbers;
                        adapter.notifyDataSetChanged();
                        updateSummary();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<Object>> response) {
                        ToastUtils.show(ShopCarActivity.this, response.getException().getMessage());
                    }
                });
    }

    /**
     * Sends DELETE for the line's id and removes the line from the list only after the server
     * succeeds. On error the line stays.
     */
    private void deleteProduct(final CartProduct product) {
        RequestFactory.<ResultResponse<Object>>delete(ApiUrls.jdCartUrl + "/" + product.id)
                .tag(deleteTag)
                .execute(new DialogCallback<ResultResponse<Object>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<Object>> response) {
                        // CartProduct does not override equals, so remove drops this exact
                        // instance, even if another line has the same fields.
                        cartProducts.remove(product);
                        adapter.notifyDataSetChanged();
                        updateSummary();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<Object>> response) {
                        ToastUtils.show(ShopCarActivity.this, response.getException().getMessage());
                    }
                });
    }

    private void settle() {
        // Checked lines are gathered in cart order. The ArrayList can travel as an intent extra
        // because CartProduct implements Serializable.
        ArrayList<CartProduct> selected = new ArrayList<>();
        for (CartProduct product : cartProducts) {
            if (product.isSelect) {
                selected.add(product);
            }
        }
        // With nothing checked, the method shows a toast and does not navigate.
        if (selected.isEmpty()) {
            ToastUtils.show(this, "请选择要结算的商品");
            return;
        }
        Intent intent = new Intent(this, JDOrderAcitivty.class);
        intent.putExtra("select", selected);
        intent.putExtra("approve_id", approveId);
        intent.putExtra("approve_item_id", approveItemId);
        // Request code 100 must match the check in onActivityResult, or returning from the order
        // screen will not reload the cart.
        startActivityForResult(intent, 100);
    }

    /**
     * Returns false at the first unchecked line. An empty list also gives false, so the select-all
     * icon stays unchecked on an empty cart.
     */
    private boolean isAllSelected() {
        for (CartProduct product : cartProducts) {
            if (!product.isSelect) {
                return false;
            }
        }
        return !cartProducts.isEmpty();
    }

    /**
     * 合计为勾选商品的单价乘数量之和
     */
    private void updateSummary() {
        // The total adds price times numbers for checked lines that have a product. For example, a
        // checked 12.5 × 2 and a checked 3.0 × 1 give 28.0, while an unchecked line or a line with
        // a null product adds nothing.
        double total = 0;
        for (CartProduct product : cartProducts) {
            if (product.isSelect && product.product != null) {
                total += product.product.price * product.numbers;
            }
        }
        totalView.setText("合计 ¥ " + StringUtils.formatPrice(total));
        // The icon shows checked only when the list is non-empty and every line is checked.
        selectAllIcon.setImageResource(isAllSelected() ? R.mipmap.icon_select_select : R.mipmap.icon_select_normal);
        emptyView.setVisibility(cartProducts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The adapter reads cartProducts from the outer activity directly, so every change to that
     * list needs notifyDataSetChanged to show up.
     */
    private class CartAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cartProducts.size();
        }

        @Override
        public Object getItem(int position) {
            return cartProducts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field and listener below is set again on each bind, and
            // nothing carries over from the row this view showed before.
            if (convertView == null) {
                convertView = LayoutInflater.from(ShopCarActivity.this).inflate(R.layout.item_jd_shop_car, parent, false);
            }
            final CartProduct item = cartProducts.get(position);
            ((ImageView) convertView.findViewById(R.id.shop_car_item_iv_select))
                    .setImageResource(item.isSelect ? R.mipmap.icon_select_select : R.mipmap.icon_select_normal);
            ImageView picture = (ImageView) convertView.findViewById(R.id.shop_car_item_iv_pic);
            // If the product is null or has no image_url, the row shows ic_default. Unlike
            // ProductAdapter.imageUrl, this check does not look at image_urls.
            if (item.product != null && StringUtils.isNotEmpty(item.product.image_url)) {
                ImageLoader.getInstance().displayImage(item.product.image_url, picture, ImageOptions.create(R.mipmap.icon_jd_default_load));
            } else {
                picture.setImageResource(R.mipmap.ic_default);
            }
            ((TextView) convertView.findViewById(R.id.shop_car_item_tv_name)).setText(item.product == null ? "" : item.product.name);
            ((TextView) convertView.findViewById(R.id.shop_car_item_tv_price)).setText(item.product == null ? "" : "¥ " + StringUtils.formatPrice(item.product.price));
            ((TextView) convertView.findViewById(R.id.shop_car_item_tv_num)).setText(String.valueOf(item.numbers));

            // The listeners capture this bind's item, so a recycled view acts on the line it is
            // showing now.
            convertView.findViewById(R.id.shop_car_item_iv_select).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A check toggle is local only: no request is sent, and a reload sets it back
                    // to checked.
                    item.isSelect = !item.isSelect;
                    notifyDataSetChanged();
                    updateSummary();
                }
            });
            convertView.findViewById(R.id.shop_car_item_tv_minus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeNumbers(item, item.numbers - 1);
                }
            });
            convertView.findViewById(R.id.shop_car_item_tv_plus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeNumbers(item, item.numbers + 1);
                }
            });
            convertView.findViewById(R.id.shop_car_item_tv_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteProduct(item);
                }
            });
            return convertView;
        }
    }
}
