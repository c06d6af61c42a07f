/*
 * Shows the purchase-order list, fetched from the server 20 orders per page and appended to the
 * shared items list that the adapter displays. onResume calls onRefresh, which clears the list,
 * resets the page counter and loads page 1, while onLoadMore asks for the page after the last one
 * that loaded. The isLoaded flag is cleared before each request and is checked by refresh,
 * load-more and the hide toggle, so a second request is not started while one is running. The
 * overflow menu flips showHidden, which goes into the list URL, and then reloads. Approval extras
 * from the launching intent are passed on to the detail screen.
 */
package com.elrevex.enterprisehouse100.jd.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.app.ActivityStack
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.jd.adapter.JDOrderAdapter
import com.elrevex.enterprisehouse100.jd.bean.JDOrder
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowMore
import com.elrevex.enterprisehouse100.util.ToastUtils

/**
 * 京东采购订单列表
 */
class JDOrderListActivity : BaseOrderActivity<JDOrder>() {

    private var showHidden = false
    private var approveId = 0
    private var approveItemId: String? = null //与审批有关的订单id

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A value of -1 means the screen was opened without approval context; onItemSelected
        // checks for this before forwarding the extras.
        approveId = intent.getIntExtra("approve_id", -1)
        approveItemId = intent.getStringExtra("approve_item_id")
    }

    override fun onResume() {
        super.onResume()
        // Reloads every time the screen becomes visible, such as after returning from a detail
        // screen, unless a load is still running.
        onRefresh()
    }

    override fun onRefresh() {
        if (!isLoaded)
            return

        isLoaded = false
        refreshLayout.isRefreshing = true
        adapter.clear()

        // Set to 0 so that the success callback's increment makes page 1, matching the page just
        // requested.
        page = 0
        loadPage(1)
    }

    override fun onLoadMore() {
        if (!isLoaded)
            return

        isLoaded = false
        loadPage(page + 1)
    }

    private fun loadPage(p: Int) {

        // The page size of 20 here must match getPageSize, and showHidden decides whether hidden
        // orders are included.
        RequestFactory.get<ResultResponse<List<JDOrder>>>(ApiUrls.jdOrdersListUrl(1, p, 20, showHidden, false))
            .tag(javaClass.simpleName + "_get_order_list")
            .execute(object : DialogCallback<ResultResponse<List<JDOrder>>>(this) {
                override fun onSuccess(response: HttpResponse<ResultResponse<List<JDOrder>>>) {
                    val result = response.body().data
                    // The page only advances on success. If page is 2 and loading page 3 fails,
                    // page stays 2 and the next load-more asks for page 3 again.
                    page = page + 1
                    // Null or empty data appends nothing but is still reported as a successful
                    // load.
                    if (result != null && result.isNotEmpty())
                        items.addAll(result)

                    showLoadResultDefault(true)
                }

                override fun onError(response: HttpResponse<ResultResponse<List<JDOrder>>>) {
                    // The HTTP status decides whether the base class treats this as a load result
                    // or as a failure.
                    showLoadResultDefault(response.code() == 200)
                }
            })
    }

    /**
     * The entry at position 0 must stay the hide toggle and position 1 the contact entry, because
     * onMenuItemClick dispatches by index. The label shows the action that the next tap will
     * perform.
     */
    override fun prepareMenu() {
        moreItems.clear()
        if (showHidden)
            moreItems.add(PopWindowMore(R.mipmap.icon_eyes_hide, "取消隐藏"))
        else
            moreItems.add(PopWindowMore(R.mipmap.icon_eyes_visi, "隐藏废单"))
        moreItems.add(PopWindowMore(R.mipmap.icon_contact_white, "联系客服"))
    }

    override fun onMenuItemClick(position: Int) {
        if (position == 0) {
            // Toggling is refused while a load runs, so the list cannot mix results from both
            // filter states.
            if (!isLoaded) {
                ToastUtils.show(this, "请稍后操作")
                return
            }

            showHidden = !showHidden

            onRefresh()
        } else {
            ServerContactDialog(this).show()
        }
    }

    override fun getItemName(): String {
        return "采购订单"
    }

    override fun createAdapter(): BaseListAdapter<JDOrder> {
        return JDOrderAdapter(this, items)
    }

    override fun onRetry() {
        // The empty view's button text chooses the action. When it reads "立即下单", any open
        // JDActivity is closed and a fresh one is started. Otherwise the list is reloaded.
        if ("立即下单" == emptyLayout.layout_empty_tv_sure.text.toString()) {
            ActivityStack.getInstance().finishActivity(JDActivity::class.java!!)
            startActivity(Intent(this@JDOrderListActivity, JDActivity::class.java))
            finish()
        } else {
            onRefresh()
        }
    }

    override fun onItemSelected(order: JDOrder) {

        val intent = Intent(this, JDOrderDetailActivity::class.java)
        intent.putExtra("order_no", order.no)


        if (approveId != -1){
            intent.putExtra("approve_id", approveId)
            intent.putExtra("approve_item_id", approveItemId)
        }
        startActivity(intent)
    }

    override fun getPageSize(): Int {
        return 20
    }

    private var viewCache20: HashMap<Int, View?>? = null
    /**
     * Caches view lookups by id. A null result is stored, but because the cache is checked for
     * null it is looked up again on the next call.
     */
    fun findView(viewId: Int): View? {
        if (viewCache20 == null) {
            viewCache20 = HashMap<Int, View?>()
        }
        var viewTmp: View? = viewCache20!![viewId]
        if (viewTmp == null) {
            viewTmp = findViewById(viewId)
            viewCache20!![viewId] = viewTmp
        }
        return viewTmp
    }
}
