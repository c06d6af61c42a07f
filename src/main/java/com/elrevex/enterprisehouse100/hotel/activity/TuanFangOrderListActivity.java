/*
 * Paged list of group-room hotel orders built on BaseOrderActivity. Refresh and load-more both go
 * through loadOrders, guarded by the loaded flag so one request runs at a time. A successful page
 * 1 replaces the items, later pages append, and the page counter moves only on success. Tapping an
 * order opens its detail screen, the menu offers a service contact dialog, and the empty view's
 * button either opens the hotel group-buy web page or reloads.
 */
package com.elrevex.enterprisehouse100.hotel.activity;

import android.content.Intent;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity;
import com.elrevex.enterprisehouse100.activity.MyWebActivityKT;
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.bean.user.UserInfo;
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog;
import com.elrevex.enterprisehouse100.hotel.adapter.TuanFangOrderAdapter;
import com.elrevex.enterprisehouse100.hotel.bean.TuanFangBean;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowMore;

import java.util.List;

/**
 * 团房订单列表
 */
public class TuanFangOrderListActivity extends BaseOrderActivity<TuanFangBean.DataBean> {

    /**
     * Tag attached to every list request, built from the class name.
     */
    private final String listTag = getClass().getSimpleName() + "_tuanfang_order_list";

    @Override
    public int getPageSize() {
        // 与请求中的 per_page 一致
        return 10;
    }

    @Override
    public String getItemName() {
        return "团房订单";
    }

    @Override
    public BaseListAdapter<TuanFangBean.DataBean> createAdapter() {
        return new TuanFangOrderAdapter(this, getItems());
    }

    @Override
    public void prepareMenu() {
        // Cleared first so repeated calls don't duplicate the single contact entry.
        getMoreItems().clear();
        getMoreItems().add(new PopWindowMore(R.mipmap.icon_contact_white, "联系客服"));
    }

    @Override
    public void onMenuItemClick(int position) {
        // The position is ignored; any menu item opens the contact dialog.
        new ServerContactDialog(this).show();
    }

    @Override
    public void onItemSelected(TuanFangBean.DataBean item) {
        Intent intent = new Intent(this, TuanFangOrderInfoActivity.class);
        // The whole DataBean is passed to the detail screen under the "dataBean" extra.
        intent.putExtra("dataBean", item);
        startActivity(intent);
    }

    /**
     * 空列表的“立即下单”打开酒店团购页面，网络失败的“重新获取”重新加载
     */
    @Override
    public void onRetry() {
        TextView button = (TextView) findViewById(R.id.layout_empty_tv_sure);
        // A null button, or any text other than the empty-list text, falls through to a refresh.
        if (button != null && "立即下单".equals(button.getText().toString())) {
            Intent intent = new Intent(this, MyWebActivityKT.class);
            // The user's cell is appended as a query parameter, and this list is finished so going
            // back from the web page does not return to it.
            intent.putExtra("url", ApiUrls.customerRequestUrl + "?cell=" + UserInfo.getUserInfo(activityContext).cell);
            intent.putExtra("hasTitle", true);
            intent.putExtra("title", "酒店团购");
            startActivity(intent);
            finish();
        } else {
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        // 同一时间只有一个请求
        if (isLoaded()) {
            // Cleared before the request so further refresh or load-more calls are ignored until
            // the flag is set again.
            setLoaded(false);
            getRefreshLayout().setRefreshing(true);
            // Page resets to 0 and only becomes 1 once the first page arrives.
            setPage(0);
            loadOrders(1);
        }
    }

    @Override
    public void onLoadMore() {
        if (isLoaded()) {
            setLoaded(false);
            // Requests the page after the last successful one; a failed load leaves getPage()
            // unchanged, so the next attempt asks for the same page.
            loadOrders(getPage() + 1);
        }
    }

    private void loadOrders(final int pageIndex) {
        RequestFactory.get(ApiUrls.tuanFangOrdersUrl(pageIndex, getPageSize())).tag(listTag)
                .execute(new DialogCallback<ResultResponse<List<TuanFangBean.DataBean>>>(this) {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<TuanFangBean.DataBean>>> response) {
                        List<TuanFangBean.DataBean> list = response.body().data;
                        // Page 1 replaces the list so a refresh drops stale orders; other pages
                        // append.
                        if (pageIndex == 1) {
                            getItems().clear();
                        }
                        setPage(pageIndex);
                        // A null or empty page still counts as success and still updates the page
                        // number.
                        if (list != null && list.size() > 0) {
                            getItems().addAll(list);
                        }
                        showLoadResultDefault(true);
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<List<TuanFangBean.DataBean>>> response) {
                        // Passes whether the HTTP status was 200; items and page are left
                        // untouched.
                        showLoadResultDefault(response.code() == 200);
                    }
                });
    }
}
