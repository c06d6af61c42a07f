/*
 * Fetches one order by its number through a request that shows a progress dialog, stores the
 * result in order, and renders it through showOrder. Pay starts ConfirmPassActivity for a result,
 * and cancel opens CancelOrderDialog. When either one succeeds, the screen sets RESULT_OK for its
 * own caller and reloads the order, so the state and buttons follow the server. The toolbar back
 * icon finishes the screen, and the right icon opens the service contact dialog.
 */
package com.elrevex.enterprisehouse100.reception.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.HttpConfig;
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.reception.bean.Reception;
import com.elrevex.enterprisehouse100.unified.dialog.CancelCallback;
import com.elrevex.enterprisehouse100.unified.dialog.CancelOrderDialog;
import com.elrevex.enterprisehouse100.unified.pay.ConfirmPassActivity;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

/**
 * 接送机订单详情：行程、车型、联系人、司机和费用，待支付时可去支付或取消订单。
 * order_no 为订单号；is_approvel 为 true（从审批打开）时只查看，不显示支付和取消。
 */
public class EstimateOrderDetailActivity extends BaseActivity {

    /**
     * Evaluated per instance from getClass, so here it reads
     * EstimateOrderDetailActivity_get_order_info; it tags the load request so that request can be
     * found by tag.
     */
    public final String orderInfoTag = getClass().getSimpleName() + "_get_order_info";

    /**
     * Taken from extra order_no; it builds the request URL and is also the number handed to the
     * cancel dialog.
     */
    private String orderNo;
    private boolean fromApproval;
    /**
     * Stays null until the first successful load; the pay branch checks it before starting
     * payment.
     */
    private Reception order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estimate_order_detail);
        orderNo = getIntent().getStringExtra("order_no");
        fromApproval = getIntent().getBooleanExtra("is_approvel", false);
        new ToolbarHelper(this).setTitleWithRightIcon("订单详情", R.mipmap.icon_back_black_2, this,
                R.mipmap.icon_contact_black, this);
        // Both buttons route to this activity's onClick, and showOrder decides whether they are
        // visible once data arrives.
        findViewById(R.id.estimate_detail_tv_pay).setOnClickListener(this);
        findViewById(R.id.estimate_detail_tv_cancel).setOnClickListener(this);
        loadOrder();
    }

    private void loadOrder() {
        // The URL is the base order URL with the order number appended directly, for example base
        // + "R123".
        GetRequest request = RequestFactory.get(HttpConfig.receptionOrderUrl + orderNo).tag(orderInfoTag);
        request.execute(new DialogCallback<ResultResponse<Reception>>(this, "获取订单数据中...") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<Reception>> response) {
                // A response with no data counts as failure and closes the screen, because every
                // view filled below reads from order.
                order = response.body().data;
                if (order == null) {
                    ToastUtils.show(EstimateOrderDetailActivity.this, "获取订单失败");
                    finish();
                } else {
                    showOrder();
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<Reception>> response) {
                // An error only shows the exception message and keeps the screen open; order keeps
                // any value from an earlier load.
                ToastUtils.show(EstimateOrderDetailActivity.this, response.getException().getMessage());
            }
        });
    }

    /**
     * Requires a non-null order. The trip, contact, flight and driver views are filled only when
     * service_order exists; otherwise they keep their current text.
     */
    private void showOrder() {
        setText(R.id.estimate_detail_tv_state, order.state_name);
        setText(R.id.estimate_detail_tv_amount, "¥" + StringUtils.formatPrice(order.amount));
        setText(R.id.estimate_detail_tv_no, order.no);
        setText(R.id.estimate_detail_tv_created, order.created_at);
        Reception.ServiceOrder service = order.service_order;
        if (service != null) {
            // Empty parts are skipped, so product "Pickup", a null car type and supplier "A" show
            // as "Pickup A".
            setText(R.id.estimate_detail_tv_product, join(service.product_name, service.car_type_name, service.supplier_name));
            setText(R.id.estimate_detail_tv_from, service.start_address);
            setText(R.id.estimate_detail_tv_to, service.end_address);
            setText(R.id.estimate_detail_tv_time, service.car_use_time);
            setText(R.id.estimate_detail_tv_contact, join(service.contact_name, service.contact_phone, null));
            // The flight row appears only when there is a flight number, shown upper-cased and
            // followed by the flight date.
            if (StringUtils.isNotEmpty(service.flight_no)) {
                findViewById(R.id.estimate_detail_ll_flight).setVisibility(View.VISIBLE);
                setText(R.id.estimate_detail_tv_flight, join(service.flight_no.toUpperCase(), service.flight_date, null));
            } else {
                findViewById(R.id.estimate_detail_ll_flight).setVisibility(View.GONE);
            }
            // The driver row appears once a driver name is present, with phone and plate joined
            // after it.
            if (StringUtils.isNotEmpty(service.driver_name)) {
                findViewById(R.id.estimate_detail_ll_driver).setVisibility(View.VISIBLE);
                setText(R.id.estimate_detail_tv_driver, join(service.driver_name, service.driver_phone, service.car_license));
            } else {
                findViewById(R.id.estimate_detail_ll_driver).setVisibility(View.GONE);
            }
        }
        // Pay and cancel are always shown or hidden together, and only a wait_pay order not opened
        // from approval shows them. A reload after paying or cancelling therefore hides both once
        // the state changes.
        int payable = !fromApproval && "wait_pay".equals(order.state) ? View.VISIBLE : View.GONE;
        findViewById(R.id.estimate_detail_tv_pay).setVisibility(payable);
        findViewById(R.id.estimate_detail_tv_cancel).setVisibility(payable);
    }

    /**
     * Null or empty text clears the view, so a reload overwrites the earlier value even when the
     * field has become empty.
     */
    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(StringUtils.isEmpty(text) ? "" : text);
    }

    /**
     * 用空格连接非空的几项
     */
    private String join(String first, String second, String third) {
        // A space is added only before a part that follows another part, so there is never a
        // leading or trailing space; if all three parts are empty the result is "".
        StringBuilder builder = new StringBuilder();
        for (String part : new String[]{first, second, third}) {
            if (StringUtils.isNotEmpty(part)) {
                if (builder.length() > 0) {
                    builder.append(" ");
                }
                builder.append(part);
            }
        }
        return builder.toString();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_right:
                new ServerContactDialog(this).show();
                break;
            case R.id.estimate_detail_tv_pay:
                // Does nothing until an order has loaded.
                if (order != null) {
                    Intent intent = new Intent(this, ConfirmPassActivity.class);
                    intent.putExtra("pay_order", order.no);
                    intent.putExtra("pay_type", 10);
                    intent.putExtra("pay_mode", 0);
                    // Passes the order number with fixed pay_type and pay_mode values; request
                    // code 100 links the result back to onActivityResult.
                    startActivityForResult(intent, 100);
                }
                break;
            case R.id.estimate_detail_tv_cancel:
                // Cancels using the number from the intent extra, not order.no.
                new CancelOrderDialog(this, orderNo, new CancelCallback() {
                    @Override
                    public void onCancelled() {
                        // RESULT_OK tells this screen's opener that the order changed, and the
                        // reload then hides pay and cancel if the state has left wait_pay.
                        setResult(RESULT_OK);
                        loadOrder();
                    }
                }).show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 100 triggers the refresh; a cancelled payment
        // leaves the screen as it is.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            loadOrder();
        }
    }
}
