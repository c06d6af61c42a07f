/*
 * Trip-finished screen for a car order. It fetches the order by number and fills in the state,
 * amount, payment type and route. When the caller asked for it, it also loads taxi coupons into a
 * list whose title shows only when coupons exist. Two public handlers open a coupon's usage notes
 * or return to CarHomeActivity. The bottom actions and the toolbar back icon either close the
 * screen or open CarHomeActivity and then close.
 */
package com.elrevex.enterprisehouse100.car.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.car.adapter.WelfareAdapter;
import com.elrevex.enterprisehouse100.car.bean.order.CarOrder;
import com.elrevex.enterprisehouse100.car.bean.order.ServiceOrder;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareBean;
import com.elrevex.enterprisehouse100.unified.welfare.WelfareTipActivity;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 行程结束：显示行程和费用；show_dialog 为 true 时列出可用的用车福利券（WelfareAdapter）。
 */
public class CarFinishActivity extends BaseActivity {

    /**
     * Request tags built from the simple class name, e.g. "CarFinishActivity_get_order_info" and
     * "CarFinishActivity_get_welfare".
     */
    public final String orderInfoTag = getClass().getSimpleName() + "_get_order_info";
    public final String welfareTag = getClass().getSimpleName() + "_get_welfare";

    private String orderNo;
    private boolean showWelfare;
    private List<WelfareBean> welfareList = new ArrayList<>();
    private WelfareAdapter welfareAdapter;

    /**
     * Packs the order number and the coupon flag under the keys that onCreate reads.
     */
    public static void start(Context context, String orderNo, boolean showDialog) {
        Intent intent = new Intent(context, CarFinishActivity.class);
        intent.putExtra("order_no", orderNo);
        intent.putExtra("show_dialog", showDialog);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_finish);
        orderNo = getIntent().getStringExtra("order_no");
        // Defaults to false, so coupons load only when the flag was passed as true.
        showWelfare = getIntent().getBooleanExtra("show_dialog", false);

        new ToolbarHelper(this).setTitle("行程结束", this);
        findViewById(R.id.car_finish_tv_detail).setOnClickListener(this);
        findViewById(R.id.car_finish_tv_again).setOnClickListener(this);
        ListView listView = (ListView) findViewById(R.id.car_finish_lv_welfare);
        welfareAdapter = new WelfareAdapter(this, welfareList);
        listView.setAdapter(welfareAdapter);

        // The order and coupon requests run independently and fill different views, so either may
        // finish first.
        loadOrder();
        if (showWelfare) {
            loadWelfare();
        }
    }

    private void loadOrder() {
        GetRequest request = RequestFactory.get(ApiUrls.taxiDetailUrl(false, orderNo)).tag(orderInfoTag);
        request.execute(new DialogCallback<ResultResponse<CarOrder>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<CarOrder>> response) {
                CarOrder order = response.body().data;
                // A null data leaves the views as laid out, and no message is shown.
                if (order != null) {
                    showOrder(order);
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<CarOrder>> response) {
                ToastUtils.show(CarFinishActivity.this, response.getException().getMessage());
            }
        });
    }

    private void showOrder(CarOrder order) {
        ((TextView) findViewById(R.id.car_finish_tv_state)).setText(order.state_name);
        ((TextView) findViewById(R.id.car_finish_tv_amount)).setText(StringUtils.formatPrice(order.amount));
        ((TextView) findViewById(R.id.car_finish_tv_pay_type)).setText(
                StringUtils.isEmpty(order.pay_type_name) ? "" : order.pay_type_name);
        // Route and car text are filled only when service_order is present. For the two sources
        // checked below, the car text is just the source name. Any other source gets the car type
        // from level, a space, and then the source name.
        if (order.service_order != null) {
            ((TextView) findViewById(R.id.car_finish_tv_from)).setText(order.service_order.from);
            ((TextView) findViewById(R.id.car_finish_tv_to)).setText(order.service_order.to);
            ((TextView) findViewById(R.id.car_finish_tv_car)).setText(
                    ("taxi".equals(order.service_order.source) || "dida".equals(order.service_order.source)
                            ? "" : ServiceOrder.getCarType(order.service_order.level) + " ")
                            + ServiceOrder.getSourceName(order.service_order.source));
        }
    }

    private void loadWelfare() {
        // Requests only coupons of type TaxiOrder.
        GetRequest request = RequestFactory.get(ApiUrls.couponsAltUrl)
                .params("type", "TaxiOrder");
        request.tag(welfareTag).execute(new DialogCallback<ResultResponse<List<WelfareBean>>>(this) {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<WelfareBean>>> response) {
                List<WelfareBean> list = response.body().data;
                // The list is cleared before adding so a repeated load replaces rather than
                // appends. A null list leaves it empty.
                welfareList.clear();
                if (list != null) {
                    welfareList.addAll(list);
                }
                // The title is GONE for an empty result and VISIBLE otherwise.
                findViewById(R.id.car_finish_tv_welfare_title).setVisibility(welfareList.size() > 0 ? View.VISIBLE : View.GONE);
                welfareAdapter.notifyDataSetChanged();
            }

            // Failures are ignored, so the list and the title keep their previous state.
            @Override
            public void onError(HttpResponse<ResultResponse<List<WelfareBean>>> response) {
            }
        });
    }

    /**
     * 点福利券名称：查看使用说明
     */
    public void onWelfareNameClick(WelfareBean welfare) {
        // The coupon is sent as the "WelfareBean" extra to WelfareTipActivity.
        Intent intent = new Intent(this, WelfareTipActivity.class);
        intent.putExtra("WelfareBean", welfare);
        startActivity(intent);
    }

    /**
     * 立即使用：回到用车首页叫车
     */
    public void onWelfareUseClick(WelfareBean welfare) {
        // Opens the car home screen and finishes this one, so going back from there does not
        // return here.
        startActivity(new Intent(this, CarHomeActivity.class));
        finish();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            // The toolbar back icon and the detail link both just close the screen.
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
            case R.id.car_finish_tv_detail:
                finish();
                break;
            // Ride again opens CarHomeActivity and closes this screen.
            case R.id.car_finish_tv_again:
                startActivity(new Intent(this, CarHomeActivity.class));
                finish();
                break;
            default:
                break;
        }
    }
}
