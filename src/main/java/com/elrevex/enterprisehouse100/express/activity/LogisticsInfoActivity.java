/*
 * Shows the full tracking history of one express order as a vertical list, plus its waybill number
 * with a copy action. The order is identified by the "orderNo" extra. onCreate builds the toolbar,
 * the list and its adapter first, then requests the routes. From the response, the first data
 * entry supplies the waybill number and its routes. Those routes are reversed and placed into the
 * same list object the adapter was built with.
 */
package com.elrevex.enterprisehouse100.express.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.express.adapter.LogisticsItemAdapter;
import com.elrevex.enterprisehouse100.express.bean.LogisticsInfoBean;
import com.elrevex.enterprisehouse100.app.ApiCodes;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogisticsInfoActivity extends BaseActivity {

    /**
     * Request tag made from the class's simple name, for example
     * "LogisticsInfoActivity_express_order_routes".
     */
    public final String routesTag = getClass().getSimpleName() + "_express_order_routes";

    private ToolbarHelper titleBar;

    private String orderNo;

    private LogisticsItemAdapter logisticsAdapter;

    /**
     * The list given to the adapter. Each response replaces its contents in place; the field
     * itself is never reassigned.
     */
    private List<LogisticsInfoBean.DataBean.RoutesBean> routes = new ArrayList<>();
    private TextView transportNoText, copyButton;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_logistics_info);

        orderNo = getIntent().getStringExtra("orderNo");
        // The views and adapter must exist before loadRoutes, because its callback writes
        // transportNoText and notifies logisticsAdapter.
        onSureClicked();
        loadRoutes();
    }

    /**
     * Requests the routes for orderNo. A non-success code shows the server's message as a toast,
     * and a failed request shows a dialog with the exception message; in both cases the list keeps
     * its current rows.
     */
    private void loadRoutes() {
        RequestFactory
                .get(ApiUrls.expressOrderRoutes(orderNo))
                .tag(routesTag)
                .execute(new DialogCallback<LogisticsInfoBean>(this) {
                    @Override
                    public void onSuccess(HttpResponse<LogisticsInfoBean> response) {
                        if (response.body().getCode().equals(ApiCodes.SUCCESS)) {
                            List<LogisticsInfoBean.DataBean> data = response.body().getData();
                            // Null or empty data leaves both the waybill label and the list as
                            // they were.
                            if (data != null && data.size() > 0) {

                                LogisticsInfoBean.DataBean dataBean = data.get(0);
                                transportNoText.setText(dataBean.getTransport_no());
                                List<LogisticsInfoBean.DataBean.RoutesBean> routesBeans = dataBean.getRoutes();
                                // Reverses the response's own route list in place, so routes [A,
                                // B, C] are listed as C, B, A. The order screen's summary shows
                                // the last element of the unreversed list, here C, which this list
                                // puts at the top.
                                Collections.reverse(routesBeans);
                                // Clearing and then adding keeps the same list object the adapter
                                // was given; notifyDataSetChanged then redraws every row.
                                routes.clear();
                                routes.addAll(routesBeans);
                                logisticsAdapter.notifyDataSetChanged();
                            }
                        } else {
                            String message = response.body().getMessage();
                            ToastUtils.show(LogisticsInfoActivity.this.activityContext, message);
                        }
                    }

                    @Override
                    public void onError(HttpResponse<LogisticsInfoBean> response) {
                        DialogUtils.showDialog(LogisticsInfoActivity.this,
                                response.getException().getMessage(), "");
                    }
                });
    }

    /**
     * Sets up the toolbar with a back icon, binds the waybill label and copy button, and gives the
     * RecyclerView a linear layout manager and an adapter over routes.
     */
    private void onSureClicked() {
        titleBar = new ToolbarHelper(this);
        titleBar.setTitleWithLeftIcon("", R.mipmap.icon_back_black_2, this);
        titleBar.leftIcon.setOnClickListener(this);
        titleBar.rightIcon.setOnClickListener(this);

        RecyclerView logisticsRecyclerView = (RecyclerView) findViewById(R.id.recycle_express_logistics);
        transportNoText = (TextView) findViewById(R.id.txt_danhao);
        copyButton = (TextView) findViewById(R.id.txt_copy_danhao);
        copyButton.setOnClickListener(this);
        logisticsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        logisticsAdapter = new LogisticsItemAdapter(R.layout.item_logistics_new, routes);
        logisticsRecyclerView.setAdapter(logisticsAdapter);
    }


    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        super.onClick(v);
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case R.id.txt_copy_danhao:
                //运单号copy
                ClipboardManager mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the waybill label as it is at the moment of the tap; before the response
                // arrives the copied text is empty.
                ClipData clipData = ClipData.newPlainText("Label", transportNoText.getText().toString());//获取TextView中的内容
                mClipboardManager.setPrimaryClip(clipData);
                ToastUtils.show(LogisticsInfoActivity.this, "已复制到剪贴板！");
                break;
            default:
                break;
        }
    }

}
