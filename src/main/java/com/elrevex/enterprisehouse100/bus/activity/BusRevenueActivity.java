/*
 * Shows the add-on insurance products for one bus schedule and returns the chosen one. onCreate
 * reads the schedule and the current choice from the intent, binds the revenues list to the
 * adapter and starts loadRevenues. The success callback refills that same list, drops BusSpeed
 * items, appends a "不购买" entry and marks the current choice. Rows call showRevenueTip to open the
 * detail screen, or selectRevenue, which sets RESULT_OK with the picked BusRevenue and finishes.
 */
package com.elrevex.enterprisehouse100.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.bus.adapter.BusRevenueAdapter;
import com.elrevex.enterprisehouse100.bus.bean.BusRevenue;
import com.elrevex.enterprisehouse100.bus.bean.BusService;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 汽车票保险选择：列出该班次可买的保险和“不购买”，选中后返回 "BusRevenue"。
 * extra BusService 为班次，BusRevenue 为当前已选（可为空）。
 */
public class BusRevenueActivity extends BaseActivity {

    /**
     * Tag for the insurance request, built from the simple class name, e.g.
     * "BusRevenueActivity_get_insurance".
     */
    public final String insuranceTag = getClass().getSimpleName() + "_get_insurance";

    private BusService busService;
    private BusRevenue current;
    /**
     * The adapter holds this same list instance. It is only cleared and refilled, never replaced,
     * so notifyDataSetChanged shows the new rows.
     */
    private List<BusRevenue> revenues = new ArrayList<>();
    private BusRevenueAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_revenue);
        // Both extras are read from getExtras(), which must be non-null. BusService is required
        // because loadRevenues reads its fields. BusRevenue may be absent, which leaves current
        // null and no row preselected.
        busService = (BusService) getIntent().getExtras().get("BusService");
        current = (BusRevenue) getIntent().getExtras().get("BusRevenue");
        new ToolbarHelper(this).setTitle("出行保险", this);
        adapter = new BusRevenueAdapter(this, revenues);
        ((ListView) findViewById(R.id.bus_revenue_lv)).setAdapter(adapter);
        loadRevenues();
    }

    private void loadRevenues() {
        // Date and time are joined with a space in yyyy-MM-dd HH:mm form. TicketPrice + "" turns
        // the double into text, so a price of 45 is sent as "45.0".
        String url = ApiUrls.busRevenuesUrl(busService.DepartureDate + " " + busService.DepartureTime, busService.Departure,
                busService.Destination, busService.DptStation, busService.ArrStation, busService.TicketPrice + "");
        GetRequest request = RequestFactory.get(url).tag(insuranceTag);
        request.execute(new DialogCallback<ResultResponse<List<BusRevenue>>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<BusRevenue>>> response) {
                // The list is cleared first so a repeated load does not duplicate rows. A null
                // data list leaves only the "不购买" entry.
                revenues.clear();
                List<BusRevenue> list = response.body().data;
                if (list != null) {
                    for (BusRevenue revenue : list) {
                        // 加速出票在下单页单独勾选，这里只列保险
                        if (!"BusSpeed".equals(revenue.type)) {
                            revenues.add(revenue);
                        }
                    }
                }
                // The opt-out row has only a name, with null type and id and zero price, so
                // choosing it returns a BusRevenue with no product.
                BusRevenue none = new BusRevenue();
                none.product_name = "不购买";
                revenues.add(none);
                // Rows are matched to current by product_name, not by reference, since current is
                // an object read from the intent rather than one of these rows. A null current or
                // a null name leaves every row unselected.
                for (BusRevenue revenue : revenues) {
                    revenue.isSelect = current != null && revenue.product_name != null
                            && revenue.product_name.equals(current.product_name);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(HttpResponse<ResultResponse<List<BusRevenue>>> response) {
                // Only a toast is shown. The list keeps the rows it had before, which is none on
                // the first load.
                ToastUtils.show(BusRevenueActivity.this, response.getException().getMessage());
            }
        });
    }

    public void showRevenueTip(BusRevenue revenue) {
        Intent intent = new Intent(this, RevenueTipActivity.class);
        intent.putExtra("BusRevenue", revenue);
        startActivity(intent);
    }

    public void selectRevenue(BusRevenue revenue) {
        // Compares by reference, so only the exact object passed in is marked. An object that is
        // equal by name but is a different instance would leave all rows unselected.
        for (BusRevenue item : revenues) {
            item.isSelect = item == revenue;
        }
        adapter.notifyDataSetChanged();
        // The caller reads the choice from the "BusRevenue" extra of the result. The opt-out row
        // is returned the same way as a real product.
        Intent intent = new Intent();
        intent.putExtra("BusRevenue", revenue);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Only the toolbar back icon is handled. It closes without setResult, so the caller
        // receives the default cancelled result.
        if (v.getId() == com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left) {
            finish();
        }
    }
}
