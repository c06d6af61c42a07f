/*
 * Shows a paged grid of products for a category or search keyword, filtered by selected brands and
 * a price range and sorted by price or rating. onCreate wires the views, then onRefresh loads
 * brands when none are held and requests page 1; onScroll requests the next page once the last
 * cell is visible. canLoad, pageIndex and hasMore are shared between refresh, scroll and the
 * network callbacks: canLoad blocks a second product request while one is pending, pageIndex 0
 * tells the success callback to replace rather than append, and hasMore records whether the last
 * page was non-empty. A keyword comes back from ProductSreachActivity through onActivityResult
 * with request code 100 and restarts both loads.
 */
package com.elrevex.enterprisehouse100.jd.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.elrevex.enterprisehouse100.jd.adapter.BrandAdapter;
import com.elrevex.enterprisehouse100.jd.adapter.ProductAdapter;
import com.elrevex.enterprisehouse100.jd.bean.BrandResult;
import com.elrevex.enterprisehouse100.jd.bean.Product;
import com.elrevex.enterprisehouse100.jd.bean.ThirdType;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.MySwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own refresh and scroll listener, and every clickable view is bound to this activity
 * so taps arrive in onClick.
 */
public class ProductScreenActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
    /**
     * Stays -1 when the launching intent has no category_id; onCreate then opens the search screen
     * at once.
     */
    private int categoryId;
    /**
     * Not used for loading here; it and approveItemId are passed on to ProductDetailActivity with
     * each product tap.
     */
    private int approveId;
    private String approveItemId;
    /**
     * Null until a search result arrives; sent with both the brand and the product requests.
     */
    private String searchKeyword;

    private MySwipeRefreshLayout swipeRefresh;
    private View emptyView;
    private View footerLayout;
    private ProgressBar footerProgress;
    private TextView footerState;

    /*导航栏控件*/
    private ImageView topButton;
    private ImageView leftIcon;
    private View rightLayout;
    private View titleView;
    private TextView searchText;

    /*排序控件*/
    private View priceLayout;
    private View praiseLayout;
    private View screenLayout;
    private ImageView priceArrow;
    private ImageView praiseArrow;
    private ImageView screenArrow;

    /*筛选布局*/
    private View screenPanel;
    private GridView gvBrands;
    private BrandAdapter brandAdapter;
    private EditText etPriceStart;
    private EditText etPriceEnd;
    private TextView tvReset;
    private TextView tvSure;
    private View screenMissView;

    private GridView gvProduct;
    private ProductAdapter productAdapter;

    /**
     * Indexed by sortType, so 0..3 map to these keys in order; e.g. sortType 3 sends good_rate_up.
     */
    private String[] sortKeys = new String[]{"price_down", "price_up", "good_rate_down", "good_rate_up"};

    /*数据*/
    private int sortType = -1;//0:价格降序，1：价格升序，2：好评降序，3：好评升序
    /**
     * Same list BrandAdapter shows; each entry's isSelect flag is what loadProducts reads to build
     * the brand filter.
     */
    private List<ThirdType> brands = new ArrayList<>();

    /**
     * Updated as the price fields are typed; Reset restores these same defaults, 0 to 9999999.
     */
    private double priceStart = 0.0;
    private double priceEnd = 9999999;
    /**
     * Same list ProductAdapter shows, and the item click reads it by grid position, so both must
     * stay in step.
     */
    private List<Product> products = new ArrayList<>();

    /**
     * Tags are attached to requests so onActivityResult can cancel pending brand and product loads
     * by tag.
     */
    public final String categoryTag = getClass().getSimpleName() + "_get_category";
    public final String productListTag = getClass().getSimpleName() + "_get_product_list";
    public final String dataTag = getClass().getSimpleName() + "_get_data";

    public final String stocksTag = getClass().getSimpleName() + "_jd_stocks_batch";

    /*列表分页*/
    private boolean canLoad = true;
    /**
     * Count of product responses received since the last refresh; 0 means the next successful
     * response replaces the list instead of appending.
     */
    private int pageIndex = 1;
    /**
     * True when the last page received held at least one product.
     */
    private boolean hasMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_screen);
        categoryId = getIntent().getIntExtra("category_id", -1);
        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");
        // Views must be found before bindListeners attaches to them, and bindListeners creates
        // swipeRefresh and the adapters that onRefresh and the load callbacks use, so this order
        // matters.
        initViews();
        bindListeners();

        onRefresh();

        // Without a category the search screen opens right away, just as if the title were tapped.
        if (categoryId == -1) {
            onClick(titleView);
        }
    }

    /**
     * 绑定监听
     */
    private void bindListeners() {
        leftIcon.setOnClickListener(this);
        rightLayout.setOnClickListener(this);
        titleView.setOnClickListener(this);
        priceLayout.setOnClickListener(this);
        praiseLayout.setOnClickListener(this);
        screenLayout.setOnClickListener(this);
        tvReset.setOnClickListener(this);
        tvSure.setOnClickListener(this);
        screenMissView.setOnClickListener(this);
        gvProduct.setOnScrollListener(this);

        // swipeRefresh is assigned here rather than in initViews, so it is null until this method
        // has run.
        swipeRefresh = findViewById(R.id.product_screen_srl);
        swipeRefresh.setColorSchemeResources(R.color.text_main_blue, R.color.text_main_blue, R
                .color.text_main_blue);
        swipeRefresh.setOnRefreshListener(this);

        emptyView = findViewById(R.id.ll_empty_product);
        footerLayout = findViewById(R.id.layout_footer);
        footerProgress = findViewById(R.id.footer_pb_progress);
        footerState = findViewById(R.id.footer_tv_state);

        brandAdapter = new BrandAdapter(this, brands);
        gvBrands.setAdapter(brandAdapter);

        productAdapter = new ProductAdapter(this, products);
        gvProduct.setAdapter(productAdapter);
        // position indexes products, the adapter's own list, so the detail screen gets the id of
        // the tapped cell.
        gvProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ProductScreenActivity.this, ProductDetailActivity.class);
                intent.putExtra("product_id", products.get(position).id);
                intent.putExtra("approve_id", approveId);
                intent.putExtra("approve_item_id", approveItemId);
                startActivity(intent);
            }
        });

        etPriceStart.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An emptied field leaves priceStart at its previous value; only Reset puts the
                // default back.
                if (StringUtils.isNotEmpty(s.toString())) {
                    try {
                        priceStart = Double.valueOf(s.toString());
                    } catch (NumberFormatException e) {
                        // Keeps the last parsed value while the text is not a number.
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etPriceEnd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the start field: empty text leaves priceEnd unchanged.
                if (StringUtils.isNotEmpty(s.toString())) {
                    try {
                        priceEnd = Double.valueOf(s.toString());
                    } catch (NumberFormatException e) {
                        // Keeps the last parsed value while the text is not a number.
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initViews() {
        leftIcon = findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left);
        topButton = findViewById(R.id.jd_list_iv_top);
        rightLayout = findViewById(R.id.toolbar_ll_right);
        titleView = findViewById(R.id.toolbar_v_title);
        searchText = findViewById(R.id.toolbar_tv_search);
        priceLayout = findViewById(R.id.product_screen_ll_price);
        praiseLayout = findViewById(R.id.product_screen_ll_praise);
        screenLayout = findViewById(R.id.product_screen_ll_screen);

        priceArrow = findViewById(R.id.product_screen_iv_price_arrow);
        praiseArrow = findViewById(R.id.product_screen_iv_praise_arrow);
        screenArrow = findViewById(R.id.product_screen_iv_screen_arrow);

        screenPanel = findViewById(R.id.product_screen_rl_screen);
        gvBrands = findViewById(R.id.product_screen_gv_brands);
        etPriceStart = findViewById(R.id.product_screen_et_price_start);
        etPriceEnd = findViewById(R.id.product_screen_et_price_end);
        tvReset = findViewById(R.id.product_screen_tv_reset);
        tvSure = findViewById(R.id.product_screen_tv_sure);
        screenMissView = findViewById(R.id.product_screen_v_screen_miss);

        gvProduct = findViewById(R.id.product_screen_gv_product);

        topButton.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case R.id.toolbar_v_title:
                // Request code 100 is matched in onActivityResult to pick up the search text.
                startActivityForResult(new Intent(this, ProductSreachActivity.class), 100);
                break;
            case R.id.toolbar_ll_right:
                startActivity(new Intent(this, ProductCollectActivity.class));
                break;
            case R.id.product_screen_ll_price:
                // From no sort or a rating sort, price starts at descending (0), then alternates 0
                // → 1 → 0 with the arrow flipped; every change reloads from page 1.
                if (sortType == 0) {
                    sortType = 1;
                    priceArrow.setImageResource(R.mipmap.icon_arrow_up_gray);
                } else if (sortType == 1) {
                    sortType = 0;
                    priceArrow.setImageResource(R.mipmap.icon_arrow_down_gray);
                } else {
                    sortType = 0;
                    priceArrow.setImageResource(R.mipmap.icon_arrow_down_gray);
                }
                onRefresh();
                break;
            case R.id.product_screen_ll_praise:
                // Same cycle for rating: any other sort becomes 2 (descending), then 2 and 3
                // alternate.
                if (sortType == 2) {
                    sortType = 3;
                    praiseArrow.setImageResource(R.mipmap.icon_arrow_up_gray);
                } else if (sortType == 3) {
                    sortType = 2;
                    praiseArrow.setImageResource(R.mipmap.icon_arrow_down_gray);
                } else {
                    sortType = 2;
                    praiseArrow.setImageResource(R.mipmap.icon_arrow_down_gray);
                }
                onRefresh();
                break;
            case R.id.product_screen_ll_screen:
                // Opening and closing the panel both call onRefresh, which reloads only if no
                // product request is pending.
                if (screenPanel.getVisibility() == View.VISIBLE) {
                    screenArrow.setImageResource(R.mipmap.icon_arrow_down_gray);
                    screenPanel.setVisibility(View.GONE);
                } else {
                    screenArrow.setImageResource(R.mipmap.icon_arrow_up_gray);
                    screenPanel.setVisibility(View.VISIBLE);
                }
                onRefresh();
                break;
            case R.id.product_screen_tv_reset:
                // Reset clears the inputs and brand selections but does not reload; the new filter
                // applies when the panel is closed by Sure, screenMissView or Back.
                priceStart = 0.0;
                priceEnd = 9999999;
                // setText("") fires onTextChanged, but empty text is ignored there, so the
                // defaults set just above remain.
                etPriceStart.setText("");
                etPriceEnd.setText("");
                for (int i = 0; i < brands.size(); i++) {
                    brands.get(i).isSelect = false;
                }
                brandAdapter.notifyDataSetChanged();
                break;
            case R.id.product_screen_tv_sure:
                screenArrow.setImageResource(R.mipmap.icon_arrow_down_gray);
                screenPanel.setVisibility(View.GONE);
                onRefresh();
                break;
            case R.id.product_screen_v_screen_miss:
                screenArrow.setImageResource(R.mipmap.icon_arrow_down_gray);
                screenPanel.setVisibility(View.GONE);
                onRefresh();
                break;
            case R.id.jd_list_iv_top:
                // Scrolls back to the first cell over 300 ms and hides the button until onScroll
                // shows it again.
                gvProduct.smoothScrollToPositionFromTop(0, 0, 300);
                v.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the search screen carries a keyword in the "search" extra.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            searchKeyword = data.getStringExtra("search");
            searchText.setText(searchKeyword);

            // Cancels pending brand and product requests tagged under the old keyword before new
            // ones are made.
            RequestFactory.cancelTag(RequestFactory.getInstance().getOkHttpClient(), categoryTag);
            RequestFactory.cancelTag(RequestFactory.getInstance().getOkHttpClient(), productListTag);

            brands.clear();
            // canLoad is set to true here so the onRefresh below starts a product request even if
            // one was pending.
            canLoad = true;
            pageIndex = 0;
            loadBrands();
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        // Brands load only when none are held, e.g. on first open or after a brand response with
        // no brands.
        if (brands.size() == 0)
            loadBrands();

        if (canLoad) {
            // A pull already shows the spinner; loads started from code turn it on here.
            if (!swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(true);
            }
            canLoad = false;
            // pageIndex 0 makes the success callback clear the list; it becomes 1 once page 1
            // arrives.
            pageIndex = 0;
            loadProducts(1);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The last cell is on screen when first + visible equals total, e.g. 12 + 8 == 20; hasMore
        // stops requests after an empty page, and canLoad stops repeats since onScroll fires many
        // times during one scroll.
        if (firstVisibleItem + visibleItemCount == totalItemCount && hasMore && canLoad) {
            canLoad = false;
            footerProgress.setVisibility(View.VISIBLE);
            footerState.setText("加载中...");
            // After pages 1 and 2 have arrived pageIndex is 2, so this asks for page 3.
            loadProducts(pageIndex + 1);
        }

        Log.e("11", "firstVisibleItem:" + firstVisibleItem);
        // The back-to-top button shows once the cell at index 11 (the 12th) or later is the first
        // visible.
        if (firstVisibleItem >= 11) {
            topButton.setVisibility(View.VISIBLE);
        } else {
            topButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open filter panel and applies the filter; only a press with the
        // panel closed leaves the screen.
        if (screenPanel.getVisibility() == View.VISIBLE) {
            screenArrow.setImageResource(R.mipmap.icon_arrow_down_gray);
            screenPanel.setVisibility(View.GONE);
            onRefresh();
        } else {
            finish();
        }
    }

    private void loadBrands() {
        // Brands depend on both category and keyword; the tag lets onActivityResult cancel this
        // call.
        GetRequest request = RequestFactory.get(ApiUrls.getJdBrandsUrl(categoryId, searchKeyword)).tag(categoryTag);
        request.execute(new DialogCallback<ResultResponse<BrandResult>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<BrandResult>> response) {
                // Cleared before adding so repeated loads do not duplicate brands; BrandAdapter
                // holds this same list, hence the notify.
                brands.clear();
                BrandResult result = response.body().data;
                if (result != null && result.brands != null && result.brands.size() > 0) {
                    brands.addAll(result.brands);
                }
                brandAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(HttpResponse<ResultResponse<BrandResult>> response) {
                ToastUtils.show(ProductScreenActivity.this, "获取品牌数据失败");
            }
        });
    }

    private void loadProducts(int page) {
        // Selected brand names are joined with commas: A and C selected gives "A,C," and the
        // trailing comma is cut to "A,C"; with none selected an empty string is sent.
        String brandName = "";
        for (int i = 0; i < brands.size(); i++) {
            if (brands.get(i).isSelect) {
                brandName += brands.get(i).name + ",";
            }
        }
        if (StringUtils.isNotEmpty(brandName)) {
            brandName = brandName.substring(0, brandName.lastIndexOf(","));
        }

        // -1 sends no sort key; 0..3 index sortKeys.
        String sortKey = sortType == -1 ? "" : sortKeys[sortType];

        // Pages hold 20 items, and each request reads the filters as they are now, so a scroll
        // load uses whatever filters are set at that moment.
        GetRequest request = RequestFactory.get(ApiUrls.getJdProductListUrl(categoryId, searchKeyword, brandName, priceStart, priceEnd, sortKey, page, 20)).tag(productListTag);
        request.execute(new DialogCallback<ResultResponse<List<Product>>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<Product>>> response) {
                // Only a refresh (pageIndex 0) replaces the list; later pages append.
                if (pageIndex == 0)
                    products.clear();

                // Incremented even for an empty page, so it counts responses received, not
                // non-empty pages.
                pageIndex++;
                List<Product> result = response.body().data;
                if (result != null && result.size() > 0) {
                    products.addAll(result);
                }
                updateFooter(result);
            }

            @Override
            public void onError(HttpResponse<ResultResponse<List<Product>>> response) {
                ToastUtils.show(ProductScreenActivity.this, "获取商品数据失败");
                // Re-enables loading so the next pull or scroll can retry; hasMore keeps its value
                // from the last success.
                canLoad = true;
                footerProgress.setVisibility(View.GONE);
                footerState.setText(hasMore ? "上拉加载" : "已加载全部");
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Final step of each successful product load: sets hasMore from this page, switches between
     * the empty view and the footer, then releases canLoad and the spinner.
     */
    private void updateFooter(List<Product> list) {
        // Paging stops only after a page comes back empty or null, e.g. 20, 20, then 0 items.
        hasMore = list != null && list.size() > 0;
        if (products == null || products.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            footerLayout.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            footerLayout.setVisibility(View.VISIBLE);
            footerProgress.setVisibility(View.GONE);
            if (hasMore)
                footerState.setText("上拉加载");
            else
                footerState.setText("已加载全部");
        }
        productAdapter.notifyDataSetChanged();
        canLoad = true;
        swipeRefresh.setRefreshing(false);
    }
}
