package com.elrevex.enterprisehouse100.unified;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity;
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter;
import com.elrevex.enterprisehouse100.adapter.ViewHolder;
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog;
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowMore;

import java.util.ArrayList;
import java.util.List;

/**
 * An order list on BaseOrderActivity written the way the app's twelve order lists are (page 1 on refresh, the next
 * page on load more, "联系客服" in the menu), over orders a test puts in {@link #server}; answers come a moment later,
 * as over the network.
 */
public class PagedOrdersActivity extends BaseOrderActivity<String> {

    /** The orders on the "server", newest first; null makes the next requests fail. */
    static List<String> server = new ArrayList<>();
    static int requests;
    boolean retried;

    @Override
    public int getPageSize() {
        return 20;
    }

    @Override
    public String getItemName() {
        return "测试订单";
    }

    @Override
    public BaseListAdapter<String> createAdapter() {
        return new BaseListAdapter<String>(this, getItems()) {
            @Override
            public int getLayoutId(int position) {
                return R.layout.item_pop_price_detail;
            }

            @Override
            public void convert(ViewHolder holder, int position) {
                ((TextView) holder.getView(R.id.price_detail_tv_name)).setText(lists.get(position));
            }
        };
    }

    @Override
    public void prepareMenu() {
        getMoreItems().clear();
        getMoreItems().add(new PopWindowMore(R.mipmap.icon_contact_white, "联系客服"));
    }

    @Override
    public void onMenuItemClick(int position) {
        new ServerContactDialog(this).show();
    }

    @Override
    public void onItemSelected(String item) {
        showOrder(item);
    }

    @Override
    public void onRetry() {
        retried = true;
        onRefresh();
    }

    @Override
    public void onRefresh() {
        if (isLoaded()) {
            setLoaded(false);
            getRefreshLayout().setRefreshing(true);
            getAdapter().clear();
            setPage(0);
            load(1);
        }
    }

    @Override
    public void onLoadMore() {
        if (isLoaded()) {
            setLoaded(false);
            load(getPage() + 1);
        }
    }

    private void load(int page) {
        requests++;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (server == null) {
                showLoadResultDefault(false);
                return;
            }
            setPage(getPage() + 1);
            getItems().addAll(server.subList(Math.min(server.size(), (page - 1) * 20), Math.min(server.size(), page * 20)));
            showLoadResultDefault(true);
        }, 300);
    }
}
