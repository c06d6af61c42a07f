/*
 * Searches train orders by one typed keyword and lists the matches. The keyboard search action, a
 * hardware Enter key or the search button runs search(). search() trims the text, rejects empty
 * input with a toast, hides the keyboard and calls loadOrders(). loadOrders() sends one request
 * and refills the shared orders list on both success and error, then showResult() refreshes the
 * adapter and the empty label. Cancelling an order through the dialog, or a detail page returning
 * RESULT_OK, calls loadOrders() again with the last saved keyword.
 */
package com.elrevex.enterprisehouse100.train.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.train.adapter.TrainOrderAdapter;
import com.elrevex.enterprisehouse100.train.bean.TrainOrderList;
import com.elrevex.enterprisehouse100.unified.dialog.CancelOrderDialog;
import com.elrevex.enterprisehouse100.util.KeyboardUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 火车票订单搜索：按乘车人、车次、车站或订单号查找
 */
public class TrainOrderListSearchActivity extends BaseActivity {

    /**
     * Tag attached to each search request sent by loadOrders().
     */
    private final String searchTag = getClass().getSimpleName() + "_search_order";
    /**
     * Backing list shared with the adapter; it is cleared and refilled in place and never
     * reassigned, so the adapter built in onCreate always sees current data.
     */
    private final ArrayList<TrainOrderList> orders = new ArrayList<>();
    private TrainOrderAdapter adapter;
    private EditText keywordEdit;
    private TextView emptyText;
    private CancelOrderDialog cancelDialog;
    /**
     * Last trimmed search text read by loadOrders(), so a reload after a cancel or a detail return
     * repeats the previous query instead of reading the field again.
     */
    private String keyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_order_list_search);
        keywordEdit = (EditText) findViewById(R.id.train_order_search_et_keyword);
        emptyText = (TextView) findViewById(R.id.train_order_search_tv_empty);
        findViewById(R.id.train_order_search_iv_back).setOnClickListener(this);
        findViewById(R.id.train_order_search_tv_search).setOnClickListener(this);
        // Accepts the IME search action or a hardware Enter key-down and consumes it by returning
        // true; an Enter key-up or any other action returns false.
        keywordEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                search();
                return true;
            }
            return false;
        });
        adapter = new TrainOrderAdapter(this, orders);
        ((ListView) findViewById(R.id.train_order_search_lv)).setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.train_order_search_iv_back:
                finish();
                break;
            case R.id.train_order_search_tv_search:
                search();
                break;
        }
    }

    private void search() {
        // Trimming makes input of only spaces count as empty, so "  " shows the prompt and sends
        // no request.
        keyword = keywordEdit.getText().toString().trim();
        if (StringUtils.isEmpty(keyword)) {
            ToastUtils.show(this, "请输入乘车人、车次、车站或订单号");
            return;
        }
        KeyboardUtil.hideKeyboard(this);
        loadOrders();
    }

    private void loadOrders() {
        String url;
        try {
            // The keyword is URL-encoded before being appended, so spaces and Chinese characters
            // are carried safely in the query string.
            url = ApiUrls.trainOrdersListUrl(1, "", 1, 20, false, false) + "&keyword=" + URLEncoder.encode(keyword, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Fallback for the checked exception; it appends the keyword without encoding.
            url = ApiUrls.trainOrdersListUrl(1, "", 1, 20, false, false) + "&keyword=" + keyword;
        }
        RequestFactory.get(url).tag(searchTag)
                .execute(new DialogCallback<ResultResponse<List<TrainOrderList>>>(this) {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<TrainOrderList>>> response) {
                        // Clearing before adding makes each search replace the earlier results
                        // rather than add to them; a null data field leaves the list empty, so the
                        // empty label shows.
                        orders.clear();
                        List<TrainOrderList> list = response.body().data;
                        if (list != null) {
                            orders.addAll(list);
                        }
                        showResult();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<List<TrainOrderList>>> response) {
                        // Clearing on error removes results left from an earlier keyword; the
                        // toast then shows the exception message.
                        orders.clear();
                        showResult();
                        ToastUtils.show(TrainOrderListSearchActivity.this, response.getException().getMessage());
                    }
                });
    }

    private void showResult() {
        // The empty label shows only when no orders remain, whether the search found nothing or
        // the request failed.
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * 列表左滑删除：取消订单后重新搜索
     */
    public void deleteOrder(String orderNo) {
        // The dialog is created once and reused; its reload callback is bound to loadOrders at
        // creation, and later calls only swap in the new order number before showing it.
        if (cancelDialog == null) {
            cancelDialog = new CancelOrderDialog(this, orderNo, this::loadOrders);
        } else {
            cancelDialog.setOrderNo(orderNo);
        }
        cancelDialog.show();
    }

    /**
     * 未出票的抢票单打开抢票详情，其余打开订单详情
     */
    public void onOrderClick(TrainOrderList order) {
        Intent intent;
        // A grab order (order_type 2) opens the grab detail page until its state is "issued"; a
        // null service_order or any other type opens the normal detail page.
        if (order.service_order != null && order.service_order.order_type == 2 && !"issued".equals(order.state)) {
            intent = new Intent(this, TrainRobDetailActivityKT.class);
        } else {
            intent = new Intent(this, TrainOrderDetailActivityKT.class);
        }
        intent.putExtra("order_no", order.no);
        // Request code 100 pairs this launch with onActivityResult, which reloads only when the
        // detail page returns RESULT_OK.
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100 && resultCode == RESULT_OK) {
            loadOrders();
        }
    }
}
