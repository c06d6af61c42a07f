/*
 * Shows a two-level product category screen. onCreate binds the views and adapters, requests the
 * first-level categories and fetches a tip banner. When the first-level list arrives, the second
 * level is loaded for its first entry, and each onResume refreshes the cart count in the bottom
 * bar. The approval id and item id from the starting Intent go to every screen this activity
 * opens, and an approval id other than -1 hides the right toolbar icon. The two category lists are
 * handed to the adapters at construction, then only changed in place, with notifyDataSetChanged
 * after each change.
 */
package com.elrevex.enterprisehouse100.jd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.jd.adapter.FirstTypeAdapter;
import com.elrevex.enterprisehouse100.jd.adapter.SecondTypeAdapter;
import com.elrevex.enterprisehouse100.jd.bean.FirstType;
import com.elrevex.enterprisehouse100.jd.bean.SecondType;
import com.elrevex.enterprisehouse100.jd.bean.ShopCar;
import com.elrevex.enterprisehouse100.reception.bean.ReceptionTip;
import com.elrevex.enterprisehouse100.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 京东
 */
public class JDActivity extends BaseActivity {

    private ImageView ivLeft;
    private ImageView ivRight;
    private View vTitle;
    private View bottomLayout;
    private TextView shopCarCount;

    private ListView firstList;
    private FirstTypeAdapter firstAdapter;

    private ListView secondList;
    private SecondTypeAdapter secondAdapter;

    /**
     * -1 when the Intent has no approve_id, which keeps the right toolbar icon visible.
     */
    private int approveId;
    /**
     * May be null when the extra is absent; it is forwarded as is.
     */
    private String approveItemId;

    private LinearLayout messageLayout;
    private TextView messageText;

    /**
     * One request tag per request kind, built from the runtime class's simple name, e.g.
     * "JDActivity_get_shop_car" for this class.
     */
    public final String shopCarTag = getClass().getSimpleName() + "_get_shop_car";
    public final String firstTypeTag = getClass().getSimpleName() + "_get_first_type";
    public final String secondTypeTag = getClass().getSimpleName() + "_get_second_type";
    public final String tipTag = getClass().getSimpleName() + "_get_jds_tip";

    /**
     * Same instances for the activity's lifetime, since the adapters are built on them.
     */
    private List<FirstType> firstTypes =new ArrayList<>();
    private List<SecondType> secondTypes =new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jd);
        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");
        // Views and adapters must exist before the requests below start, because their callbacks
        // touch messageLayout, firstAdapter and secondAdapter.
        onSureClicked();
        onResetClicked();

        loadTip();

    }
    private void loadTip() {

        GetRequest<ResultResponse<List<ReceptionTip>>> tRequest = (GetRequest<ResultResponse<List<ReceptionTip>>>) RequestFactory
                .get(ApiUrls.jdHornsUrl)
                .tag(tipTag)
                ;

        tRequest.execute(new DialogCallback<ResultResponse<List<ReceptionTip>>>(this,  "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<ReceptionTip>>> response) {
                // Only the first tip's content is shown; a null or empty list, or any request
                // error, hides the banner.
                List<ReceptionTip> tips = response.body().data;
                if (tips != null && tips.size() > 0) {
                    messageLayout.setVisibility(View.VISIBLE);
                    messageText.setText(tips.get(0).content);
                } else {
                    messageLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<List<ReceptionTip>>> response) {
                messageLayout.setVisibility(View.GONE);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // releaseVelocityTracker fetches the cart. It runs here, including on first show, so the
        // count updates each time the screen returns to the foreground, for example after
        // ShopCarActivity closes.
        releaseVelocityTracker();
    }



    /**
     * Binds toolbar, banner, bottom bar and both lists, registers this activity as click listener
     * and attaches the adapters to the shared lists.
     */
    private void onSureClicked() {




        ivLeft = (ImageView) findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left);
        ivRight = (ImageView) findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_right);
        vTitle = findViewById(R.id.toolbar_v_title);
        // An approval context, meaning any id other than -1, hides the right icon, so the order
        // list cannot be opened from here.
        if (approveId != -1) {
            ivRight.setVisibility(View.GONE);
        }
        bottomLayout =  findViewById(R.id.jd_rl_bottom);
        shopCarCount = (TextView) findViewById(R.id.jd_tv_shop_car_count);
        messageLayout = (LinearLayout) findViewById(R.id.jd_ll_message);
        messageText = (TextView) findViewById(R.id.jd_tv_message);



        firstList = (ListView) findViewById(R.id.jd_lv_first);
        secondList = (ListView) findViewById(R.id.jd_lv_second);
        // All four clickable views dispatch to onClick below.
        ivLeft.setOnClickListener(this);
        ivRight.setOnClickListener(this);
        vTitle.setOnClickListener(this);
        bottomLayout.setOnClickListener(this);

        firstAdapter = new FirstTypeAdapter(this, firstTypes);
        firstList.setAdapter(firstAdapter);

        secondAdapter = new SecondTypeAdapter(this, secondTypes);
        secondList.setAdapter(secondAdapter);

    }

    @Override
    @Instrumented
    public void onClick(View view) {
        // Reports the click to VdsAgent before the switch handles it.
        VdsAgent.onClick(this, view);
        Intent intent;
        switch (view.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_right:
                // Opens the order list, carrying the approval extras.
                intent = new Intent(this, JDOrderListActivity.class);
                intent.putExtra("approve_id", approveId);
                intent.putExtra("approve_item_id", approveItemId);
                startActivity(intent);
                break;
            case R.id.toolbar_v_title:
                // The title click opens the product screen with category_id -1.
                isLightColor(-1);
                break;
            case R.id.jd_rl_bottom:
                intent = new Intent(this, ShopCarActivity.class);
                intent.putExtra("approve_id", approveId);
                intent.putExtra("approve_item_id", approveItemId);
                startActivity(intent);
                break;
        }
    }

    /**
     * Opens ProductScreenActivity with category_id set to typeId, plus the approval id and item
     * id.
     */
    public void isLightColor(int typeId) {
        Intent intent = new Intent(this, ProductScreenActivity.class);
        intent.putExtra("approve_id", approveId);
        intent.putExtra("approve_item_id", approveItemId);
        intent.putExtra("category_id", typeId);
        startActivity(intent);
    }

    /**
     * 加载左边一级分类
     */
    private void onResetClicked() {


        // Requests the root categories under firstTypeTag, with a progress dialog showing the
        // given message.
        GetRequest<ResultResponse<List<FirstType>>> fRequest = (GetRequest<ResultResponse<List<FirstType>>>) RequestFactory
                .get(ApiUrls.jdCategoryRootsUrl)
                .tag(firstTypeTag);

        fRequest.execute(new DialogCallback<ResultResponse<List<FirstType>>>(this, "获取商品分类中...") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<FirstType>>> response) {
                List<FirstType> firstTypeData = response.body().data;
                if (firstTypeData != null && firstTypeData.size() > 0) {
                    // Results are appended rather than replacing the list; this request runs once,
                    // from onCreate.
                    firstTypes.addAll(firstTypeData);
                }

                // Auto-selects the first category by loading its second level; with no categories,
                // no second request is made.
                if (firstTypes.size() > 0) {
                    FirstType firstType = firstTypes.get(0);
                    loadSecondTypes(firstType.id);
                }
                firstAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(HttpResponse<ResultResponse<List<FirstType>>> response) {
                // Shows the failure's exception message as a toast; the lists stay as they were.
                ToastUtils.show(JDActivity.this, response.getException().getMessage());
            }
        });

    }

    /**
     * Clears and notifies at once so the previous second-level entries disappear while the new
     * request for parent_id is in flight.
     */
    public void loadSecondTypes(int parent_id) {
        secondTypes.clear();
        secondAdapter.notifyDataSetChanged();


        GetRequest<ResultResponse<List<SecondType>>> sRequest = (GetRequest<ResultResponse<List<SecondType>>>) RequestFactory
                .get(ApiUrls.jdCategoryDescendantsUrl(parent_id))
                .tag(secondTypeTag);

        sRequest.execute(new DialogCallback<ResultResponse<List<SecondType>>>(this, "获取商品类别中...") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<SecondType>>> response) {
                List<SecondType> secondTypeData = response.body().data;
                if (secondTypeData != null && secondTypeData.size() > 0) {
                    secondTypes.addAll(secondTypeData);
                }
                // Notifies even when no data came back, so the adapter shows the now-empty list.
                secondAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(HttpResponse<ResultResponse<List<SecondType>>> response) {

                ToastUtils.show(JDActivity.this, response.getException().getMessage());
            }
        });
    }



    private void releaseVelocityTracker() {

        // Requests the current cart under shopCarTag; only the size of cart_products is used.
        GetRequest<ResultResponse<ShopCar>> sRequest = (GetRequest<ResultResponse<ShopCar>>) RequestFactory
                .get(ApiUrls.jdCartUrl)
                .tag(shopCarTag);

        sRequest.execute(new DialogCallback<ResultResponse<ShopCar>>(this, "获取商品类别中...") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<ShopCar>> response) {
                ShopCar shopCar = response.body().data;

                if (shopCar != null && shopCar.cart_products != null && shopCar.cart_products.size() > 0) {

                    // E.g. three entries in cart_products show "购物车(3)".
                    shopCarCount.setText("购物车(" + shopCar.cart_products.size() + ")");
                } else {

                    // A null cart, a null product list or an empty list all show the plain label
                    // without a count.
                    shopCarCount.setText("购物车");
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<ShopCar>> response) {

                // On failure the label keeps its previous text, and the error message is shown as
                // a toast.
                ToastUtils.show(JDActivity.this, response.getException().getMessage());
            }
        });


    }


}
