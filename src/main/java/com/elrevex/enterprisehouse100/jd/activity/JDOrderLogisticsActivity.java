/*
 * Shows the tracking history of one order, using the "order_no" intent extra to build the tracks
 * URL. The toolbar, list view and adapter are set up first, then a GET request fills the list that
 * backs the adapter. An empty or missing result, and any request error, only show a toast.
 */
package com.elrevex.enterprisehouse100.jd.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.jd.adapter.LogisticsAdapter;
import com.elrevex.enterprisehouse100.jd.bean.LogisticsResult;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

public class JDOrderLogisticsActivity extends BaseActivity {

    private ToolbarHelper titleBar;
    private String orderNo;
    public final String logisticsTag = getClass().getSimpleName() + "_get_logistics";

    /**
     * Created with the activity and handed to the adapter. Its contents are replaced in place,
     * never reassigned, so the adapter keeps seeing the same list.
     */
    private List<LogisticsResult> logisticsItems = new ArrayList<>();
    private ListView logisticsList;
    private LogisticsAdapter logisticsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jd_order_logistics);

        orderNo = getIntent().getStringExtra("order_no");

        // Must run before loadLogistics, since the request callback notifies logisticsAdapter,
        // which is created here.
        onSureClicked();
        loadLogistics();
    }

    private void loadLogistics() {
        RequestFactory.get(ApiUrls.jdOrderTracksUrl(orderNo))
                .tag(logisticsTag)
                .execute(new DialogCallback<ResultResponse<List<LogisticsResult>>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<LogisticsResult>>> response) {
                        List<LogisticsResult> data = response.body().data;
                        // The list is replaced only when the response has entries; otherwise the
                        // current items stay and a no-data toast is shown.
                        if (data != null && data.size() > 0){
                            logisticsItems.clear();
                            logisticsItems.addAll(data);
                            logisticsAdapter.notifyDataSetChanged();
                        }else {
                            ToastUtils.show(JDOrderLogisticsActivity.this,"没有数据");
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<List<LogisticsResult>>> response) {
                        ToastUtils.show(JDOrderLogisticsActivity.this, response.getException().getMessage());
                    }
                });

    }

    private void onSureClicked() {
        titleBar = new ToolbarHelper(this);
        titleBar.setTitle("物流信息", this);

        logisticsList = (ListView) findViewById(R.id.order_logistics_lv);
        logisticsAdapter = new LogisticsAdapter(this, logisticsItems);
        logisticsList.setAdapter(logisticsAdapter);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            // The toolbar's left icon closes the screen.
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
        }
    }
}
