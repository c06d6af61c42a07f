/*
 * Shows one product and a delivery address, and lets the user save the product, add one unit to
 * the cart, open the cart, or buy one unit at once. On creation, the product and the address list
 * are requested independently. The address shown is the default one, or else the first, and the
 * address picker can replace it. Approval ids received in the intent are passed on unchanged to
 * the cart and order screens.
 */
package com.elrevex.enterprisehouse100.jd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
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
import com.elrevex.enterprisehouse100.jd.bean.Product;
import com.elrevex.enterprisehouse100.jd.jd_address.Address;
import com.elrevex.enterprisehouse100.jd.jd_address.JDAddressActivity;
import com.elrevex.enterprisehouse100.util.ImageOptions;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品详情（extra "product_id"）：收藏、加入购物车，或送至所选地址立即购买。
 * 立即购买带着收货地址打开下单页，下单页据此按“马上购买”提交。
 */
public class ProductDetailActivity extends BaseActivity {
    /**
     * Tags attached to the requests, one per kind of call.
     */
    public final String productTag = getClass().getSimpleName() + "_get_product";
    public final String addressTag = getClass().getSimpleName() + "_get_address";
    public final String collectTag = getClass().getSimpleName() + "_add_collect";
    public final String cartTag = getClass().getSimpleName() + "_add_cart";

    private int productId;
    /**
     * Approval id and item id from the intent, -1 and null when absent; they are only forwarded to
     * other screens.
     */
    private int approveId;
    private String approveItemId;
    private Product product;
    /**
     * Null until loadAddress or the picker supplies one, and buyNow refuses to go on while it is
     * null.
     */
    private Address address;

    private TextView addressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        productId = getIntent().getIntExtra("product_id", -1);
        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");

        new ToolbarHelper(this).setTitle("商品详情", this);
        addressView = (TextView) findViewById(R.id.product_detail_tv_address);
        findViewById(R.id.product_detail_rl_address).setOnClickListener(this);
        findViewById(R.id.product_detail_tv_collect).setOnClickListener(this);
        findViewById(R.id.product_detail_tv_shop_car).setOnClickListener(this);
        findViewById(R.id.product_detail_tv_add).setOnClickListener(this);
        findViewById(R.id.product_detail_tv_buy).setOnClickListener(this);

        // Both calls are asynchronous, and neither waits for the other.
        loadProduct();
        loadAddress();
    }

    @Override
    public void onClick(View v) {
        // Declared once and reused by the branches that start another screen.
        Intent intent;
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case R.id.product_detail_rl_address:
                intent = new Intent(this, JDAddressActivity.class);
                // The picker gets the current address, possibly null, and returns its choice under
                // request code 100.
                intent.putExtra("isChoice", true);
                intent.putExtra("Address", address);
                startActivityForResult(intent, 100);
                break;
            case R.id.product_detail_tv_collect:
                collect();
                break;
            case R.id.product_detail_tv_shop_car:
                intent = new Intent(this, ShopCarActivity.class);
                // The cart screen gets the same approval extras as the order screen.
                intent.putExtra("approve_id", approveId);
                intent.putExtra("approve_item_id", approveItemId);
                startActivity(intent);
                break;
            case R.id.product_detail_tv_add:
                addToCart();
                break;
            case R.id.product_detail_tv_buy:
                buyNow();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 && resultCode == RESULT_OK) {
            // The address chosen in the picker is read from the "Address" extra and replaces the
            // current one.
            address = (Address) data.getExtras().get("Address");
            showAddress();
        }
    }

    private void loadProduct() {
        // The product id is -1 when the intent lacked it, and the URL is still built from it.
        RequestFactory.<ResultResponse<Product>>get(ApiUrls.jdProductUrl(productId))
                .tag(productTag)
                .execute(new DialogCallback<ResultResponse<Product>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<Product>> response) {
                        // product is overwritten with whatever came back, including null.
                        product = response.body().data;
                        // Without data the page stays empty and product stays null, so buyNow does
                        // nothing.
                        if (product != null) {
                            showProduct();
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<Product>> response) {
                        ToastUtils.show(ProductDetailActivity.this, response.getException().getMessage());
                    }
                });
    }

    /**
     * 默认收货地址，没有默认地址时取第一个
     */
    private void loadAddress() {
        RequestFactory.<ResultResponse<List<Address>>>get(ApiUrls.jdAddressesUrl)
                .tag(addressTag)
                .execute(new DialogCallback<ResultResponse<List<Address>>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<Address>>> response) {
                        List<Address> list = response.body().data;
                        // An empty or missing list leaves address null.
                        if (list == null || list.isEmpty()) {
                            return;
                        }
                        // The first entry is the fallback, and the loop replaces it with the first
                        // entry flagged is_default.
                        address = list.get(0);
                        for (Address item : list) {
                            if (item.is_default) {
                                address = item;
                                break;
                            }
                        }
                        showAddress();
                    }

                    // Address load failures are not shown, and the user can still pick an address
                    // through the picker.
                    @Override
                    public void onError(HttpResponse<ResultResponse<List<Address>>> response) {
                    }
                });
    }

    private void showProduct() {
        ImageView picture = (ImageView) findViewById(R.id.product_detail_iv_pic);
        // The image is image_url when present, otherwise the first of image_urls; if neither
        // exists, nothing is loaded.
        String url = StringUtils.isNotEmpty(product.image_url) ? product.image_url
                : (product.image_urls != null && product.image_urls.size() > 0 ? product.image_urls.get(0) : "");
        if (StringUtils.isNotEmpty(url)) {
            // The image loader fills the view asynchronously, with options built from the default
            // product icon.
            ImageLoader.getInstance().displayImage(url, picture, ImageOptions.create(R.mipmap.icon_jd_default_load));
        }
        ((TextView) findViewById(R.id.product_detail_tv_name)).setText(product.name);
        ((TextView) findViewById(R.id.product_detail_tv_price)).setText("¥ " + StringUtils.formatPrice(product.price));
    }

    private void showAddress() {
        // A missing region is dropped instead of printed, so only the street address shows.
        addressView.setText((StringUtils.isEmpty(address.region) ? "" : address.region) + address.address);
    }

    private void collect() {
        JSONObject json = new JSONObject();
        // JSONObject.put declares JSONException, so it must be caught even for these fixed keys.
        try {
            // Uses the id from the intent, so saving works even before the product has loaded.
            json.put("product_id", productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent as a JSON body, so BodyRequest posts application/json instead of a form.
        RequestFactory.<ResultResponse<Object>>post(ApiUrls.jdCollectionsAltUrl)
                .tag(collectTag)
                .upJson(json.toString())
                .execute(new DialogCallback<ResultResponse<Object>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<Object>> response) {
                        ToastUtils.show(ProductDetailActivity.this, "收藏成功");
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<Object>> response) {
                        ToastUtils.show(ProductDetailActivity.this, response.getException().getMessage());
                    }
                });
    }

    private void addToCart() {
        JSONObject json = new JSONObject();
        try {
            json.put("product_id", productId);
            // Each tap adds a quantity of 1 to the cart.
            json.put("numbers", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestFactory.<ResultResponse<Object>>post(ApiUrls.jdCartUrl)
                .tag(cartTag)
                .upJson(json.toString())
                .execute(new DialogCallback<ResultResponse<Object>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<Object>> response) {
                        ToastUtils.show(ProductDetailActivity.this, "已加入购物车");
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<Object>> response) {
                        ToastUtils.show(ProductDetailActivity.this, response.getException().getMessage());
                    }
                });
    }

    private void buyNow() {
        // Buying needs both the loaded product and an address: a missing product returns silently,
        // while a missing address shows a prompt.
        if (product == null) {
            return;
        }
        if (address == null) {
            ToastUtils.show(this, "请选择收货地址");
            return;
        }
        // Wraps the product as a single cart row with quantity 1, passed as an ArrayList under
        // "select" together with the address and approval extras.
        CartProduct cartProduct = new CartProduct();
        cartProduct.product = product;
        cartProduct.numbers = 1;
        ArrayList<CartProduct> select = new ArrayList<>();
        select.add(cartProduct);
        Intent intent = new Intent(this, JDOrderAcitivty.class);
        // The order screen is started without waiting for a result, so this screen stays on the
        // back stack.
        intent.putExtra("select", select);
        intent.putExtra("Address", address);
        intent.putExtra("approve_id", approveId);
        intent.putExtra("approve_item_id", approveItemId);
        startActivity(intent);
    }
}
