/*
 * Shows one purchase order, fetched by its number. It loads the order and binds the status,
 * delivery contact, product list and amounts, then shows or hides the pay, cancel and logistics
 * buttons according to the order state. Paying opens the password screen, and a successful result
 * reloads the order. Cancelling goes through a dialog whose callback also reloads it. Until the
 * first load succeeds, every click except back is ignored.
 */
package com.elrevex.enterprisehouse100.jd.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.http.BaseBean;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.jd.adapter.CartProductAdapter2;
import com.elrevex.enterprisehouse100.jd.bean.CartProduct;
import com.elrevex.enterprisehouse100.jd.bean.JDOrder;
import com.elrevex.enterprisehouse100.unified.dialog.CancelOrderDialog;
import com.elrevex.enterprisehouse100.unified.pay.ConfirmPassActivity;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 采购订单详情（extra "order_no"）：状态、收货信息、商品与金额；待支付时可用企业账户支付，
 * 可取消的订单可取消，发货后可查看物流。从审批查看（"is_approvel"）时不能支付或取消。
 */
public class JDOrderDetailActivity extends BaseActivity {
    /**
     * Tag attached to the order request, usable with RequestFactory.cancelTag.
     */
    public final String orderTag = getClass().getSimpleName() + "_get_order";

    private String orderNo;
    private boolean fromApproval;
    private JDOrder order;
    /**
     * Shared with productAdapter; bindOrder refills it in place so the adapter sees the new rows.
     */
    private List<CartProduct> products = new ArrayList<>();
    private CartProductAdapter2 productAdapter;
    private CancelOrderDialog cancelDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jd_order_detail);
        orderNo = getIntent().getStringExtra("order_no");
        // Defaults to false, so pay and cancel depend only on the order unless the caller sets the
        // flag.
        fromApproval = getIntent().getBooleanExtra("is_approvel", false);

        new ToolbarHelper(this).setTitle("订单详情", this);
        findViewById(R.id.jd_order_detail_tv_pay).setOnClickListener(this);
        findViewById(R.id.jd_order_detail_tv_cancel).setOnClickListener(this);
        findViewById(R.id.jd_order_detail_tv_logistics).setOnClickListener(this);
        productAdapter = new CartProductAdapter2(this, products, -1);
        ((ListView) findViewById(R.id.jd_order_detail_lv_product)).setAdapter(productAdapter);
        loadOrder();
    }

    @Override
    public void onClick(View v) {
        // order stays null until loadOrder succeeds, so pay, cancel and logistics do nothing
        // before then, while back always works.
        if (v.getId() != com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left && order == null) {
            return;
        }
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case R.id.jd_order_detail_tv_pay:
                // Request code 100 is matched in onActivityResult, which reloads the order after
                // RESULT_OK.
                Intent intent = new Intent(this, ConfirmPassActivity.class);
                intent.putExtra("pay_order", orderNo);
                intent.putExtra("pay_type", 12);
                intent.putExtra("pay_mode", 0);
                startActivityForResult(intent, 100);
                break;
            case R.id.jd_order_detail_tv_cancel:
                // The dialog is built once and reused, and its callback reloads the order to show
                // the new state.
                if (cancelDialog == null) {
                    cancelDialog = new CancelOrderDialog(this, orderNo, () -> loadOrder());
                }
                cancelDialog.show();
                break;
            case R.id.jd_order_detail_tv_logistics:
                startActivity(new Intent(this, JDOrderLogisticsActivity.class).putExtra("order_no", orderNo));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as a payment the user backed out of, leaves the shown order as it
        // was.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            loadOrder();
        }
    }

    /**
     * 点击商品行打开该商品的详情
     */
    public void onProductItemClick(int position) {
        // Rows whose product is null are ignored.
        CartProduct item = products.get(position);
        if (item.product != null) {
            startActivity(new Intent(this, ProductDetailActivity.class).putExtra("product_id", item.product.id));
        }
    }

    private void loadOrder() {
        // The order number is appended to the orders URL as a path segment after a slash.
        RequestFactory.<ResultResponse<JDOrder>>get(ApiUrls.jdOrdersUrl + "/" + orderNo)
                .tag(orderTag)
                .execute(new DialogCallback<ResultResponse<JDOrder>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<JDOrder>> response) {
                        // order is replaced before the null check, so a response without data also
                        // clears it.
                        order = response.body().data;
                        // A response without data closes the screen, since every button relies on
                        // a loaded order.
                        if (order == null) {
                            ToastUtils.show(JDOrderDetailActivity.this, "订单数据有误");
                            finish();
                            return;
                        }
                        bindOrder();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<JDOrder>> response) {
                        // On failure, any order shown earlier stays on screen.
                        ToastUtils.show(JDOrderDetailActivity.this, response.getException().getMessage());
                    }
                });
    }

    private void bindOrder() {
        ((TextView) findViewById(R.id.jd_order_detail_tv_state)).setText(order.state_name);
        ((TextView) findViewById(R.id.jd_order_detail_tv_no)).setText("订单号：" + order.no);
        ((TextView) findViewById(R.id.jd_order_detail_tv_time)).setText("下单时间：" + order.created_at);
        // Without a service order, the contact, address and product rows keep their previous
        // content.
        if (order.service_order != null) {
            ((TextView) findViewById(R.id.jd_order_detail_tv_name)).setText(order.service_order.contacts + "    " + order.service_order.mobile);
            ((TextView) findViewById(R.id.jd_order_detail_tv_address)).setText(order.service_order.address);
            products.clear();
            if (order.service_order.order_products != null) {
                products.addAll(order.service_order.order_products);
            }
            productAdapter.notifyDataSetChanged();
        }
        ((TextView) findViewById(R.id.jd_order_detail_tv_freight)).setText(order.freight > 0 ? "¥ " + StringUtils.formatPrice(order.freight) : "免运费");
        ((TextView) findViewById(R.id.jd_order_detail_tv_amount)).setText("¥ " + StringUtils.formatPrice(order.amount));
        ((TextView) findViewById(R.id.jd_order_detail_tv_remark)).setText(BaseBean.getRemark(order.memo_category, order.project_name, order.memo));

        // Logistics shows for any state other than wait_pay, canceled and failed. Cancel follows
        // only can_disable, not the state. Pay and cancel are both hidden when the screen is
        // opened from an approval.
        boolean waitPay = "wait_pay".equals(order.state);
        boolean closed = "canceled".equals(order.state) || "failed".equals(order.state);
        findViewById(R.id.jd_order_detail_tv_pay).setVisibility(waitPay && !fromApproval ? View.VISIBLE : View.GONE);
        findViewById(R.id.jd_order_detail_tv_cancel).setVisibility(order.can_disable && !fromApproval ? View.VISIBLE : View.GONE);
        findViewById(R.id.jd_order_detail_tv_logistics).setVisibility(!waitPay && !closed ? View.VISIBLE : View.GONE);
    }
}
