/*
 * Builds the order-submission screen for a cart selection. The selected products come from the
 * intent. The delivery address is either passed in (immediate purchase) or fetched from the
 * server's address list, preferring the default entry. Every time an address is set, a freight and
 * stock check runs; its result updates the price views and flags out-of-stock cart entries through
 * the shared product list. Submitting needs both an address and a finished check. When an approval
 * id was passed, the address and quantities must first match the approved order. A successful post
 * closes the listed shopping screens and opens the new order's detail.
 */
package com.elrevex.enterprisehouse100.jd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ActivityStack;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.approval.helper.ApprovalDataHelper;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.http.BaseBean;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.jd.adapter.CartProductAdapter2;
import com.elrevex.enterprisehouse100.jd.bean.CartProduct;
import com.elrevex.enterprisehouse100.jd.bean.JDOrder;
import com.elrevex.enterprisehouse100.jd.bean.JDOrderServer;
import com.elrevex.enterprisehouse100.jd.bean.ProductStock;
import com.elrevex.enterprisehouse100.jd.bean.StockAndFreight;
import com.elrevex.enterprisehouse100.jd.jd_address.Address;
import com.elrevex.enterprisehouse100.jd.jd_address.JDAddressActivity;
import com.elrevex.enterprisehouse100.unified.remark.ProjectCenter;
import com.elrevex.enterprisehouse100.unified.remark.RemarkActivity;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JDOrderAcitivty extends BaseActivity {
    private ToolbarHelper titleBar;
    private View addressLayout;
    private TextView nameView;
    private TextView addressView;
    private TextView totalView;
    private TextView freightView;
    private TextView amountView;
    private TextView markView;
    private TextView priceView;
    private TextView commitView;
    private ListView productList;
    private CartProductAdapter2 productAdapter;

    /**
     * Shared with the adapter, so Stock flags written by markOutOfStock show up once the adapter
     * is notified.
     */
    private ArrayList<CartProduct> cartProducts;
    /**
     * Stays null until it is passed in, fetched or picked. Commit refuses to continue while it is
     * null, and both request bodies read it.
     */
    private Address address;
    /**
     * Null until the first successful freight check. Commit uses null to mean "rerun the check"
     * instead of submitting. A successful check always sets a list here, even an empty one.
     */
    private ArrayList<ProductStock> stocks;
    /**
     * Stays 0 until a check returns data. Zero or less is displayed as free shipping.
     */
    private double freight;
    private boolean direct;// 是否马上购买
    /**
     * Sent with the order only when approveId is not -1.
     */
    private String approveItemId;

    /**
     * Tags attached to the requests below, one for each kind of request.
     */
    public final String addressTag = getClass().getSimpleName() + "_get_address";
    public final String freightTag = getClass().getSimpleName() + "_get_freight";
    public final String createOrderTag = getClass().getSimpleName() + "_create_order";
    public final String orderInfoTag = getClass().getSimpleName() + "_get_order_info";

    /**
     * Empty until RemarkActivity returns. They are passed back into that screen so it starts from
     * the current values, and they are sent as memo and memo_category.
     */
    private String remarkUse = "";
    private String remarkMemo = "";
    private ProjectCenter projectCenter;
    /**
     * Set to -1 when the intent has no "approve_id"; -1 skips all approval checks and approval
     * fields.
     */
    private int approveId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jd_order);

        approveId=getIntent().getIntExtra("approve_id",-1);
        approveItemId=getIntent().getStringExtra("approve_item_id");
        Log.e(className,"approve_id"+approveId);

        //获取从购物车传过来的数据
        cartProducts = (ArrayList<CartProduct>) getIntent().getExtras().get("select");
        //如果携带了地址信息，则代表是马上购买
        //否则是走结算流程
        if (getIntent().hasExtra("Address")) {
            direct = true;
            address = (Address) getIntent().getExtras().get("Address");
        } else {
            direct = false;
        }

        // initViews must run first because onResetClicked writes into the views. With freight
        // still 0, the first pass shows the goods total and free shipping.
        initViews();
        onResetClicked();// 重置各个计算总价的textView

        // With no address passed in, the address list is fetched and the check runs from its
        // callback. Otherwise the address is shown and checked right away.
        if (address == null) {
            releaseVelocityTracker();
        } else {
            onSureClicked();// 填充地址信息
            loadFreight();
        }
    }

    private void initViews() {
        titleBar = new ToolbarHelper(this);
        titleBar.setTitle("提交订单", this);

        addressLayout = findViewById(R.id.jd_order_rl_address);
        nameView = (TextView) findViewById(R.id.jd_order_tv_name);
        addressView = (TextView) findViewById(R.id.jd_order_tv_address);

        totalView = (TextView) findViewById(R.id.jd_order_tv_total);
        freightView = (TextView) findViewById(R.id.jd_order_tv_freight);
        amountView = (TextView) findViewById(R.id.jd_order_tv_amount);

        markView = (TextView) findViewById(R.id.jd_order_et_mark);
        priceView = (TextView) findViewById(R.id.jd_order_tv_price);
        commitView = (TextView) findViewById(R.id.jd_order_tv_commit);

        productList = (ListView) findViewById(R.id.jd_order_lv_product);

        // The remark view is clickable rather than edited in place; tapping it opens
        // RemarkActivity.
        addressLayout.setOnClickListener(this);
        commitView.setOnClickListener(this);
        markView.setOnClickListener(this);

        productAdapter = new CartProductAdapter2(this, cartProducts, -1);
        productList.setAdapter(productAdapter);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        Intent intent;
        switch (v.getId()) {
            // Opens the address picker in choice mode with the current address. The picked address
            // comes back in onActivityResult under request code 100.
            case R.id.jd_order_rl_address:
                intent = new Intent(JDOrderAcitivty.this, JDAddressActivity.class);
                intent.putExtra("isChoice", true);
                intent.putExtra("Address", address);
                startActivityForResult(intent, 100);
                break;
            // Passes the current remark values so the remark screen starts from them. The result
            // comes back under request code 400.
            case R.id.jd_order_et_mark:
                intent = new Intent(this, RemarkActivity.class);
                intent.putExtra("title", "采购备注");
                intent.putExtra("type", 7);
                intent.putExtra("remark_use", remarkUse);
                intent.putExtra("remark_attri", projectCenter);
                intent.putExtra("remark_memo", remarkMemo);
                startActivityForResult(intent, 400);
                break;
            // Without an address, only a prompt is shown. Without a finished check, the check is
            // rerun and the user must tap again once it completes. Otherwise the order goes
            // through validation.
            case R.id.jd_order_tv_commit:
                if (address == null) {
                    ToastUtils.show(this, "请选择地址");
                } else {
                    if (stocks == null){
                        loadFreight();
                    }else {
                        // 提交订单
                        validateOrder();
                    }
                }
                break;
            // The toolbar's left icon closes the screen.
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle bundle;
        // Both branches need RESULT_OK, so a cancelled picker or remark screen leaves the current
        // state as it was.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            bundle = data.getExtras();
            // Freight and stock depend on the delivery region, so a new address refills the views
            // and reruns the check.
            address = (Address) bundle.get("Address");
            onSureClicked();// 填充地址信息
            loadFreight();
        } else if (requestCode == 400 && resultCode == RESULT_OK) {
            remarkUse = data.getStringExtra("remark_use");
            projectCenter = (ProjectCenter) data.getExtras().get("remark_attri");
            remarkMemo = data.getStringExtra("remark_memo");
            // Shows the combined remark text; an empty name stands in when no project is chosen.
            markView.setText(BaseBean.getRemark(remarkUse,
                    projectCenter == null ? "" : projectCenter.name, remarkMemo, ""));
        }
    }

    private void onSureClicked() {
        // Shows the name, four spaces, then the phone number, leaving out the phone when it is
        // empty. The second view shows the region line above the street line.
        nameView.setText(address.name + "    " + (StringUtils.isEmpty(address.cell) ? "" : address.cell));
        addressView.setText(address.region + "\n" + address.address);
    }

    /**
     * Recomputes the goods total as the sum of price times quantity. For example, a price of 12.5
     * with quantity 2 plus a price of 3 with quantity 1 gives a total of 28; with freight 6, both
     * the amount and the 合计 views show 34.
     */
    private void onResetClicked() {
        double total = 0.0;
        for (int i = 0; i < cartProducts.size(); i++) {
            total = total + Double.valueOf(cartProducts.get(i).product.price)
                    * Double.valueOf(cartProducts.get(i).numbers);
        }
        totalView.setText("¥ " + StringUtils.formatPrice(total));
        if (freight > 0) {
            freightView.setText("¥ " + StringUtils.formatPrice(freight));
        } else {
            freightView.setText("免运费");
        }
        amountView.setText("¥ " + StringUtils.formatPrice(freight + total));
        priceView.setText("合计 ¥ " + StringUtils.formatPrice(total + freight));
    }

    /**
     * Fetches the saved address list behind a loading dialog and takes the first entry flagged
     * is_default. If none is flagged, it falls back to the first entry. This runs only while
     * address is null, so the null test below detects the case with no default.
     */
    private void releaseVelocityTracker() {
        RequestFactory.get(ApiUrls.jdAddressesUrl)
                .tag(addressTag)
                .execute(new DialogCallback<ResultResponse<List<Address>>>(this, "获取地址中...") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<Address>>> response) {
                        List<Address> bean = response.body().data;
                        if (bean != null && bean.size() > 0) {
                            for (int i = 0; i < bean.size(); i++) {
                                if (bean.get(i).is_default == true) {
                                    address = bean.get(i);
                                    break;
                                }
                            }
                            if (address ==null){
                                address=bean.get(0);
                            }
                            onSureClicked();// 填充地址信息
                            loadFreight();
                        }else {
                            ToastUtils.show(JDOrderAcitivty.this,"请添加收货地址");
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<List<Address>>> response) {
                        ToastUtils.show(JDOrderAcitivty.this, "获取地址失败，请手动选择");
                    }
                });

    }

    /**
     * Posts the region and purchases to the check endpoint. On success, stocks is replaced with a
     * new list and freight is taken from the data (it keeps its previous value when the data is
     * null). The totals are then recomputed and out-of-stock items flagged. On error, only the
     * exception message is shown as a toast.
     */
    private void loadFreight() {

        RequestFactory.post(ApiUrls.jdOrdersCheckUrl)
                .tag(freightTag)
                .upJson(buildFreightBody())
                .execute(new DialogCallback<ResultResponse<StockAndFreight>>(this, "获取运费中...") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<StockAndFreight>> response) {
                        stocks = new ArrayList<>();
                        StockAndFreight data = response.body().data;
                        if (data != null) {
                            freight = data.freight;
                            if (data.stocks != null && data.stocks.size() > 0) {
                                stocks.addAll(data.stocks);
                            }
                        }
                        onResetClicked();// 重置各个计算总价的textView

                        // 标注无货的订单
                        markOutOfStock();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<StockAndFreight>> response) {
                        ToastUtils.show(JDOrderAcitivty.this, response.getException().getMessage());
                    }
                });
    }

    /**
     * Body shape: the address's province, city, county and town ids, plus a purchases array of
     * product_id and numbers taken from the cart entries. On a JSONException the trace is printed
     * and the partly built object is still returned.
     */
    private String buildFreightBody() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("province_id", address.province_id);
            jsonObject.put("city_id", address.city_id);
            jsonObject.put("county_id", address.county_id);
            jsonObject.put("town_id", address.town_id);
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < cartProducts.size(); i++) {
                JSONObject product = new JSONObject();
                product.put("product_id", cartProducts.get(i).product.id);
                product.put("numbers", cartProducts.get(i).numbers);
                jsonArray.put(product);
            }
            jsonObject.put("purchases", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * With an approval id, the approved order is read through ApprovalDataHelper. Its string
     * region ids are parsed with Integer.valueOf and compared to the address; phone, contact name
     * and street are compared with equals. Any difference stops the order with a delivery-info
     * message.
     */
    private void validateOrder() {
        if (approveId!=-1){
            JDOrder detailBean= ApprovalDataHelper.getJDOrder(this);
            Log.e(className,"detailBean:"+detailBean.toString());
            JDOrderServer serviceOrder=detailBean.service_order;
            if (address.province_id== Integer.valueOf(serviceOrder.province_id)
                    &&address.city_id== Integer.valueOf(serviceOrder.city_id)
                    &&address.county_id== Integer.valueOf(serviceOrder.county_id)
                    &&address.cell.equals(serviceOrder.mobile)
                    &&address.name.equals(serviceOrder.contacts)
                    &&address.address.equals(serviceOrder.address)){
                // Collects the approved product ids. Only cart entries are looped over, so
                // approved products missing from the cart do not block the order.
                ArrayList<Integer> list=new ArrayList<>();
                for (int i = 0; i < serviceOrder.order_products.size(); i++) {
                    list.add(serviceOrder.order_products.get(i).product.id);
                }

                for (int i = 0; i < cartProducts.size(); i++) {
                    if (list.contains(cartProducts.get(i).product.id)){
                        for (int j = 0; j < serviceOrder.order_products.size(); j++) {
                            // The quantity limit is taken from the approved line whose product id
                            // equals the cart entry's product id.
                            if (serviceOrder.order_products.get(j).product.id==cartProducts.get(i).product.id){
                                // For example, if 3 units of a product were approved, a cart
                                // quantity of 4 stops the order here, while 3 passes.
                                if (cartProducts.get(i).numbers>serviceOrder.order_products.get(j).numbers){
                                    ToastUtils.show(JDOrderAcitivty.this,"商品数量超出审批");
                                    return;
                                }
                            }
                        }
                    }else {
                        // A cart product that is not in the approval stops the order.
                        ToastUtils.show(JDOrderAcitivty.this,"订单商品与审批不符");
                        return;
                    }
                }
                submitOrder();
            }else {
                ToastUtils.show(JDOrderAcitivty.this,"配送信息与审批不符");
            }
        }else {
            // Without an approval id, the order is posted with no extra checks.
            Log.e(className,"detailBean:null");
            submitOrder();
        }
    }

    /**
     * Posts the order behind a loading dialog. On success, the activity stack is asked to finish
     * the listed shopping screens, including any earlier order detail screen. The new detail
     * screen is started for the returned order number, and then this screen closes.
     */
    private void submitOrder() {
        RequestFactory.post(ApiUrls.jdOrdersUrl)
                .tag(createOrderTag)
                .upJson(buildOrderBody())
                .execute(new DialogCallback<ResultResponse<JDOrder>>(this, "创建订单中...") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<JDOrder>> response) {
                        JDOrder order = response.body().data;

                        ActivityStack.getInstance().finishActivity(JDOrderListActivity.class);
                        ActivityStack.getInstance().finishActivity(JDOrderDetailActivity.class);
                        ActivityStack.getInstance().finishActivity(ShopCarActivity.class);
                        ActivityStack.getInstance().finishActivity(ProductCollectActivity.class);
                        ActivityStack.getInstance().finishActivity(ProductDetailActivity.class);
                        ActivityStack.getInstance().finishActivity(ProductSreachActivity.class);
                        ActivityStack.getInstance().finishActivity(ProductScreenActivity.class);
                        Intent intent=new Intent(JDOrderAcitivty.this,JDOrderDetailActivity.class);
                        intent.putExtra("order_no",order.no);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<JDOrder>> response) {
                        // An error message containing "商品" is shown with a prompt to choose again.
                        // The screen then finishes with RESULT_OK so the caller can refresh its
                        // selection. Any other error is only shown as a toast.
                        if (StringUtils.isNotEmpty(response.getException().getMessage()) && response.getException().getMessage().contains("商品")){
                            ToastUtils.show(JDOrderAcitivty.this, response.getException().getMessage()+"，请重新选择");
                            setResult(RESULT_OK);
                            finish();
                        }else {
                            ToastUtils.show(JDOrderAcitivty.this, response.getException().getMessage());
                        }
                    }
                });
    }

    /**
     * Sends the recipient, phone, region ids and names, street and the direct flag, plus memo and
     * memo_category. project_id is an empty string when no project is chosen, or the id as text.
     * The approval fields go in only when approveId is not -1, and purchases match the freight
     * body.
     */
    private String buildOrderBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("recipient_name", address.name);
            jsonObject.put("cell_phone_num", address.cell);
            jsonObject.put("province_id", address.province_id);
            jsonObject.put("province_name", address.province_name);
            jsonObject.put("city_id", address.city_id);
            jsonObject.put("city_name", address.city_name);
            jsonObject.put("county_id", address.county_id);
            jsonObject.put("county_name", address.county_name);
            jsonObject.put("town_id", address.town_id);
            jsonObject.put("town_name", address.town_name);
            jsonObject.put("address", address.address);
            jsonObject.put("direct", direct);
            jsonObject.put("memo", remarkMemo);
            jsonObject.put("memo_category", remarkUse);

            jsonObject.put("project_id", projectCenter == null ? "" : (projectCenter.id + ""));
            if (approveId!=-1){
                jsonObject.put("approve_id", ""+approveId);
                jsonObject.put("approve_item_id",approveItemId);
            }

            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < cartProducts.size(); i++) {
                JSONObject product = new JSONObject();
                product.put("product_id", cartProducts.get(i).product.id);
                product.put("numbers", cartProducts.get(i).numbers);
                jsonArray.put(product);
            }
            jsonObject.put("purchases", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * 标注缺货订单
     */
    private void markOutOfStock() {
        /* 初始化stock为false*/
        for (int i = 0; i < cartProducts.size(); i++) {
            // A true Stock flag marks an entry as out of stock. The flags are cleared first so
            // entries that are back in stock after an address change lose their flag.
            cartProducts.get(i).Stock = false;
        }

        /* 寻找缺货订单并用stock标记 */
        boolean haveNoStock = false;
        // Each out-of-stock id flags only the first cart entry with the same product id, because
        // the inner loop breaks on the first match.
        for (int i = 0; i < stocks.size(); i++) {
            if (stocks.get(i).out_of_stock == true) {
                for (int j = 0; j < cartProducts.size(); j++) {
                    if (cartProducts.get(j).product.id == stocks.get(i).product_id) {
                        cartProducts.get(j).Stock = true;
                        haveNoStock = true;
                        break;
                    }
                }
            }
        }

        /* 通知adapter刷新,如果有缺货订单还需要弹窗提示 */
        productAdapter.notifyDataSetChanged();
        // The dialog appears once, however many entries are out of stock.
        if (haveNoStock) {
            DialogUtils.showDialog(this, "所选商品在该地区无货，请重新选择",
                    "我知道了");
        }
    }


}
