/*
 * Shows flight orders in one list that switches between domestic orders (orderType 0) and
 * international orders (orderType 1), with four status tabs. Domestic orders come from the server
 * page by page, with the tab's filter sent as order_type. Pull-to-refresh restarts at page 1 and
 * load-more asks for the next page. International orders come as one list and are sorted locally
 * into status buckets by out_source_status; the selected tab then copies one bucket into the list
 * the adapter shows. Both kinds share one RecyclerView, refresh layout and empty and no-network
 * views, and the "flag" extra can lock the screen to one kind.
 */
package com.elrevex.enterprisehouse100.flight;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewInfoActivity;
import com.elrevex.enterprisehouse100.flight.inland.adapter.PlaneOrderListAdapter;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightDoubleInfoActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightInfoActivity;
import com.elrevex.enterprisehouse100.flight.international.adapter.FlightListAdapter;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderBean;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.unified.dialog.CancelOrderDialog;
import com.elrevex.enterprisehouse100.unified.popwindow.MoreMenuListener;
import com.elrevex.enterprisehouse100.unified.popwindow.MoreMenuPopup;
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowMore;
import com.elrevex.enterprisehouse100.util.ImageLoader;
import com.elrevex.enterprisehouse100.util.NetworkUtil;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Each adapter is built once around inlandOrders or intlOrders. Every load therefore changes those
 * lists in place and calls notifyDataSetChanged instead of giving the adapter a new list.
 */
public class FlightOrderListActivity extends BaseActivity implements View.OnClickListener, MoreMenuListener {
    /**
     * The tab order is a contract: positions 0 to 3 map to the filters in initTabListener and to
     * the buckets in loadIntlOrders.
     */
    private String[] tabTitles = new String[]{"全部", "待出行", "待支付", "退改签"};
    private ImageView backButton, noOrderView, errorNetworkView, moreButton, goTopButton, titleLine;
    private TextView inlandOrderText, intlOrderText;
    private TabLayout tabLayout;
    private RecyclerView recyclerView;
    private PlaneOrderListAdapter inlandAdapter;
    private FlightListAdapter intlAdapter;
    private List<PlaneInfoBean> inlandAllOrders = new ArrayList<>();
    private List<PlaneInfoBean> inlandWaitUseOrders = new ArrayList<>();
    private List<PlaneInfoBean> inlandWaitPayOrders = new ArrayList<>();
    private List<PlaneInfoBean> inlandRefundOrders = new ArrayList<>();
    /**
     * Backing list of inlandAdapter. A page-1 response replaces its contents, and any later page
     * is appended.
     */
    private List<PlaneInfoBean> inlandOrders = new ArrayList<>();
    /**
     * Full international result of the last successful load; the three buckets below are filled
     * from it.
     */
    private List<FlightOrderBean> intlAllOrders = new ArrayList<>();
    private List<FlightOrderBean> intlWaitUseOrders = new ArrayList<>();
    private List<FlightOrderBean> intlWaitPayOrders = new ArrayList<>();
    private List<FlightOrderBean> intlRefundOrders = new ArrayList<>();
    /**
     * Backing list of intlAdapter, holding a copy of the bucket for the selected tab.
     */
    private List<FlightOrderBean> intlOrders = new ArrayList<>();
    /**
     * inlandPage is the page the next domestic load-more requests. orderType picks the kind shown:
     * 0 is domestic, anything else goes through the international branches.
     */
    private int inlandPage = 1, intlPageIndex = 1, orderType;
    /**
     * Empty means all orders. The tab listener sets it before each domestic load, and every
     * domestic request sends it.
     */
    private String orderTypeFilter = "";//wait_use待出行/wait待支付/refund_change退改签
    private SmartRefreshLayout refreshLayout;
    private CancelOrderDialog retryDialog;
    private MoreMenuPopup morePopup;
    private ArrayList<PopWindowMore> morePopItems = new ArrayList<>();
    /**
     * Request tags, one for domestic and one for international order requests.
     */
    public final String inlandRequestTag = getClass().getSimpleName() + "_flight_order_list";
    public final String intlRequestTag = getClass().getSimpleName() + "_intl_get_order_list";
    /**
     * Holds the "flag" extra: 1 locks the screen to domestic orders, 2 to international, and any
     * other value keeps both labels and the orderType from the intent.
     */
    private int intlPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageLoader.init(this);
        setContentView(R.layout.activity_flight_order_list);
        Intent intent = getIntent();
        //0 国内机票，1 国际机票
        orderType = intent.getIntExtra("orderType", 0);
        intlPage = intent.getIntExtra("flag", 0);
        // All view setup and the first load happen here, so this call must come after
        // setContentView or the view lookups fail.
        onResetClicked();
    }

    /**
     * Binds views and listeners, builds both adapters, applies the flag lock, starts the first
     * load, and only then adds the tabs and their listener.
     */
    private void onResetClicked() {
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.order_list_srl_refresh);
        recyclerView = (RecyclerView) findViewById(R.id.list_view);
        backButton = (ImageView) findViewById(R.id.back);
        inlandOrderText = (TextView) findViewById(R.id.inland_order);
        intlOrderText = (TextView) findViewById(R.id.intl_order);
        errorNetworkView = (ImageView) findViewById(R.id.error_network);
        noOrderView = (ImageView) findViewById(R.id.error_no_order);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        moreButton = (ImageView) findViewById(R.id.more);
        goTopButton = (ImageView) findViewById(R.id.go_top);
        titleLine = (ImageView) findViewById(R.id.title_line);
        goTopButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        inlandOrderText.setOnClickListener(this);
        intlOrderText.setOnClickListener(this);
        // Pull-to-refresh always reloads page 1 of whichever kind is active.
        refreshLayout.setOnRefreshListener((OnRefreshListener) refreshLayout -> {
            reloadOrders();
        });
        // Domestic load-more requests inlandPage. After a first page this is 2, then 3, and so on.
        refreshLayout.setOnLoadmoreListener((com.scwang.smartrefresh.layout.listener.OnLoadmoreListener) refreshLayout -> {
            if (orderType == 0) {
                loadInlandOrders(inlandPage);
            } else {
                loadIntlOrders(intlPageIndex);
            }
        });
        inlandAdapter = new PlaneOrderListAdapter(R.layout.item_flight_order_list, inlandOrders);
        intlAdapter = new FlightListAdapter(R.layout.item_intl_flight_order_list, intlOrders);
        // The flag overrides the orderType extra and hides the other kind's label and the divider,
        // so the user cannot switch.
        if (intlPage == 1) {
            //只显示国内机票订单列表
            orderType = 0;
            intlOrderText.setVisibility(View.GONE);
            titleLine.setVisibility(View.GONE);
        } else if (intlPage == 2) {
            //只显示国际机票订单列表
            orderType = 1;
            inlandOrderText.setVisibility(View.GONE);
            titleLine.setVisibility(View.GONE);
        }
        // Highlights the active kind's label and binds its adapter. The other label keeps its
        // layout colour.
        switch (orderType) {
            case 0:
                //国内机票订单列表
                inlandOrderText.setTextColor(ContextCompat.getColor(this, R.color.white));
                recyclerView.setAdapter(inlandAdapter);
                break;
            case 1:
                //国际机票订单列表
                intlOrderText.setTextColor(ContextCompat.getColor(this, R.color.white));
                recyclerView.setAdapter(intlAdapter);
                break;
        }
        // The request is asynchronous, so by the time a response arrives the tabs below exist for
        // getSelectedTabPosition.
        reloadOrders();
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                //获取第一个可见item的位置
                int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
                // The go-to-top button shows only when scrolling stops away from the first item,
                // and hides while dragging or when resting at the top.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (firstVisiblePosition == 0) {
                        //滚动至顶部
                        goTopButton.setVisibility(View.GONE);
                    } else {
                        //没有滚动至顶部
                        goTopButton.setVisibility(View.VISIBLE);
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    //开始滚动
                    goTopButton.setVisibility(View.GONE);
                }
            }
        });
        // The index is stored as the tab tag, but the listener reads getSelectedTabPosition
        // instead.
        for (int i = 0; i < tabTitles.length; i++) {
            tabLayout.addTab(tabLayout.newTab().setText(tabTitles[i]).setTag(i));
        }
        // The listener is registered after the tabs are added. TabLayout selects the first tab
        // added without firing it, so setup does not start a second load.
        initTabListener();
    }

    private void initTabListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Domestic tabs filter on the server and reload page 1. International tabs only
                // switch between local buckets without a request.
                switch (orderType) {
                    case 0:
                        showLoadingDialog();
                        switch (tabLayout.getSelectedTabPosition()) {
                            case 0:
                                //全部
                                orderTypeFilter = "";
                                break;
                            case 1:
                                //待出行
                                orderTypeFilter = "wait_use";
                                break;
                            case 2:
                                //待支付
                                orderTypeFilter = "wait";
                                break;
                            case 3:
                                //退改签
                                orderTypeFilter = "refund_change";
                                break;
                            default:
                                orderTypeFilter = "";
                                break;
                        }
                        // Page 1 clears inlandOrders on success and sets inlandPage to 2, so the
                        // new filter's results replace the old ones rather than joining them.
                        loadInlandOrders(1);
                        break;
                    case 1:
                        // Uses the buckets from the last loadIntlOrders. For example, tab 2 shows
                        // intlWaitPayOrders, and an empty bucket shows noOrderView.
                        intlOrders.clear();
                        if (tabLayout.getSelectedTabPosition() == 0) {
                            intlOrders.addAll(intlAllOrders);
                        } else if (tabLayout.getSelectedTabPosition() == 1) {
                            intlOrders.addAll(intlWaitUseOrders);
                        } else if (tabLayout.getSelectedTabPosition() == 2) {
                            intlOrders.addAll(intlWaitPayOrders);
                        } else {
                            intlOrders.addAll(intlRefundOrders);
                        }
                        if (intlOrders.size() < 1) {
                            noOrderView.setVisibility(View.VISIBLE);
                        } else {
                            noOrderView.setVisibility(View.GONE);
                        }
                        intlAdapter.notifyDataSetChanged();
                        break;
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to the analytics agent before the click is handled.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {

            case R.id.back:
                finish();
                break;
            case R.id.go_top:
                recyclerView.smoothScrollBy(0, 0);
                // Scrolls to the first item. When the scroll settles at position 0, the scroll
                // listener hides this button.
                recyclerView.smoothScrollToPosition(0);
                break;
            case R.id.inland_order:
                orderType = 0;
                //国内机票订单列表
                inlandOrderText.setTextColor(ContextCompat.getColor(this, R.color.white));
                intlOrderText.setTextColor(ContextCompat.getColor(this, R.color.text_hint_light_gray));
                // The selected tab is not reset, so this request reuses the orderTypeFilter from
                // the last domestic tab choice.
                loadInlandOrders(1);
                recyclerView.setAdapter(inlandAdapter);
                break;
            case R.id.intl_order:
                orderType = 1;
                //国际机票订单列表
                intlOrderText.setTextColor(ContextCompat.getColor(this, R.color.white));
                inlandOrderText.setTextColor(ContextCompat.getColor(this, R.color.text_hint_light_gray));
                // The international response is split by the currently selected tab, so switching
                // kind keeps the tab position.
                loadIntlOrders(1);
                recyclerView.setAdapter(intlAdapter);
                break;
            case R.id.more:
                // The item list is rebuilt on every tap. The popup is built once and then shown
                // again with the refreshed list.
                initMoreMenu();
                if (morePopup == null) {
                    morePopup = new MoreMenuPopup(this, morePopItems, this);
                }
                morePopup.show(morePopItems, findViewById(R.id.more));
                break;
        }
    }

    private void initMoreMenu() {
        morePopItems.clear();
        morePopItems.add(new PopWindowMore(R.mipmap.icon_contact_white, "联系客服"));
    }


    /**
     * With no network this only swaps the list for the error image, and the request is still sent.
     * Each request asks for 20 orders of the given page with the current filter.
     */
    private void loadInlandOrders(final int page) {

        if (!NetworkUtil.isNetworkAvailable(this)) {
            recyclerView.setVisibility(View.GONE);
            errorNetworkView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            errorNetworkView.setVisibility(View.GONE);
        }
        RequestFactory.get(ApiUrls.flightOrdersIndexUrl)
                .params("page", page)
                .params("per_page", 20)
                .params("order_type", orderTypeFilter)//wait_use待出行/wait待支付/refund_change退改签
                .tag(inlandRequestTag)
                .execute(new DialogCallback<ResultResponse<List<PlaneInfoBean>>>(FlightOrderListActivity.this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<PlaneInfoBean>>> data) {
                        // Page 1 replaces the list, sets the next page to 2 and clears any
                        // no-more-data state. A later page is appended and advances the counter.
                        // For example, if page 3 returns 7 orders, inlandPage becomes 4 and
                        // load-more is closed because 7 is less than 20.
                        if (page == 1) {
                            inlandOrders.clear();
                            inlandOrders.addAll(data.body().data);
                            inlandPage = 2;
                            refreshLayout.finishRefresh();
                            refreshLayout.resetNoMoreData();
                        } else {
                            inlandOrders.addAll(data.body().data);
                            inlandPage++;
                            if (data.body().data.size() < 20) {
                                refreshLayout.finishLoadmoreWithNoMoreData();
                            } else {
                                refreshLayout.finishLoadmore();
                            }
                        }
                        // The empty image depends on the whole accumulated list, not on the size
                        // of the last page.
                        if (inlandOrders.size() < 1) {
                            noOrderView.setVisibility(View.VISIBLE);
                        } else {
                            noOrderView.setVisibility(View.GONE);
                        }
                        inlandAdapter.notifyDataSetChanged();
                        // Closes the loading dialog that a tab change opens before calling this
                        // method.
                        hideWaitDialog();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<List<PlaneInfoBean>>> response) {
                        // Both refresh and load-more are finished, because either one may have
                        // started this request. The toast shows the exception message.
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadmore();
                        hideWaitDialog();
                        ToastUtils.show(FlightOrderListActivity.this, response.getException().getMessage());
                    }
                });
    }

    /**
     * The request carries no paging parameters and returns the whole list. Success marks load-more
     * as having no more data, so a later load-more reloads the same list.
     */
    public void loadIntlOrders(int page) {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            recyclerView.setVisibility(View.GONE);
            errorNetworkView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            errorNetworkView.setVisibility(View.GONE);
        }
        RequestFactory.get(ApiUrls.internationalOrdersIndexUrl)
                .tag(intlRequestTag)
                .execute(new DialogCallback<ResultResponse<List<FlightOrderBean>>>(FlightOrderListActivity.this, "正在获取订单") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<FlightOrderBean>>> data) {
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadmoreWithNoMoreData();
                        // Buckets are cleared before refilling so a reload does not duplicate
                        // orders. A null or empty response leaves every bucket empty.
                        intlAllOrders.clear();
                        intlWaitUseOrders.clear();
                        intlWaitPayOrders.clear();
                        intlRefundOrders.clear();
                        if (data.body().data != null && data.body().data.size() > 0) {
                            intlAllOrders.addAll(data.body().data);
                            if (intlAllOrders != null && intlAllOrders.size() > 0) {
                                intlWaitUseOrders.clear();
                                intlWaitPayOrders.clear();
                                intlRefundOrders.clear();
                                //按订单状态分为待出行、待支付、退改签
                                for (int i = 0; i < intlAllOrders.size(); i++) {
                                    // Statuses are matched by exact string into the
                                    // wait-to-travel, wait-to-pay or refund and change bucket. A
                                    // status that matches none appears only under the all tab.
                                    if ("待出票".equals(intlAllOrders.get(i).out_source_status) || "出票中".equals(intlAllOrders.get(i).out_source_status) || "订单完成".equals(intlAllOrders.get(i).out_source_status) || "出票完成".equals(intlAllOrders.get(i).out_source_status)) {
                                        intlWaitUseOrders.add(intlAllOrders.get(i));
                                    } else if ("待支付".equals(intlAllOrders.get(i).out_source_status)) {
                                        intlWaitPayOrders.add(intlAllOrders.get(i));
                                    } else if ("退款待确认".equals(intlAllOrders.get(i).out_source_status) || "待退款".equals(intlAllOrders.get(i).out_source_status) || "退款完成".equals(intlAllOrders.get(i).out_source_status)
                                            || "改签申请中".equals(intlAllOrders.get(i).out_source_status) || "部分退票".equals(intlAllOrders.get(i).out_source_status)
                                            || "退票完成".equals(intlAllOrders.get(i).out_source_status) || "改签完成".equals(intlAllOrders.get(i).out_source_status)) {
                                        intlRefundOrders.add(intlAllOrders.get(i));
                                    }
                                }
                            }
                        }
                        // Applies the same tab-to-bucket mapping as the tab listener, so a fresh
                        // result follows the tab currently selected.
                        intlOrders.clear();
                        if (tabLayout.getSelectedTabPosition() == 0) {
                            intlOrders.addAll(intlAllOrders);
                        } else if (tabLayout.getSelectedTabPosition() == 1) {
                            intlOrders.addAll(intlWaitUseOrders);
                        } else if (tabLayout.getSelectedTabPosition() == 2) {
                            intlOrders.addAll(intlWaitPayOrders);
                        } else {
                            intlOrders.addAll(intlRefundOrders);
                        }
                        if (intlOrders.size() < 1) {
                            noOrderView.setVisibility(View.VISIBLE);
                        } else {
                            noOrderView.setVisibility(View.GONE);
                        }
                        intlAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<List<FlightOrderBean>>> response) {
                        refreshLayout.finishRefresh();
                        refreshLayout.finishLoadmore();
                        ToastUtils.show(FlightOrderListActivity.this, response.getException().getMessage());
                    }
                });

    }

    /**
     * Loads page 1 of the active kind. Setup, pull-to-refresh and the retry dialog's callback all
     * use it.
     */
    public void reloadOrders() {

        if (orderType == 0) {
            loadInlandOrders(1);
        } else {
            loadIntlOrders(1);
        }
    }

    /**
     * The domestic detail screen receives only the order number under "order_no" and loads the
     * rest itself.
     */
    public void openInlandOrderDetail(PlaneInfoBean order) {
        Intent intent = new Intent(this, PlaneNewInfoActivity.class);
        intent.putExtra("order_no", order.no);
        startActivity(intent);
    }

    /**
     * A service order_type of "2" opens FlightDoubleInfoActivity, and any other value opens
     * FlightInfoActivity. Both receive the whole bean under "OrderData", so the bean must stay
     * serializable or parcelable.
     */
    public void openIntlOrderDetail(FlightOrderBean order) {
        if ("2".equals(order.service_order.order_type)) {
            Intent i = new Intent(this, FlightDoubleInfoActivity.class);
            i.putExtra("OrderData", order);
            startActivity(i);
        } else {
            Intent i = new Intent(this, FlightInfoActivity.class);
            i.putExtra("OrderData", order);
            startActivity(i);
        }
    }

    /**
     * One dialog is reused. Later calls only pass the new message through setOrderNo, and
     * confirming always reloads the current kind's orders.
     */
    public void showRetryDialog(String msg) {
        if (retryDialog == null) {
            retryDialog = new CancelOrderDialog(this, msg, () -> reloadOrders());
        } else {
            retryDialog.setOrderNo(msg);
        }
        retryDialog.show();
    }

    @Override
    public void onMenuItemClick(int from) {
        ServerContactDialog serverContactDialog = new ServerContactDialog(this);
        serverContactDialog.show();
        // tracked ensures at most one VdsAgent report runs: each check tests the dialog's show
        // method against a base type, and the first match reports and stops the rest.
        boolean tracked = false;
        if (VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/ServerContactDialog", "show", "()V",
                "android/app/Dialog")) {
            VdsAgent.showDialog(serverContactDialog);
            tracked = true;
        }
        if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/ServerContactDialog", "show", "()V",
                "android/widget/Toast")) {
            VdsAgent.showToast((Toast) (Object) serverContactDialog);
            tracked = true;
        }
        if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/ServerContactDialog", "show", "()V",
                "android/app/TimePickerDialog")) {
            VdsAgent.showDialog((TimePickerDialog) (Object) serverContactDialog);
            tracked = true;
        }
        if (!tracked && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/ServerContactDialog", "show", "()V",
                "android/widget/PopupMenu")) {
            VdsAgent.showPopupMenu((PopupMenu) (Object) serverContactDialog);
        }
    }
}
