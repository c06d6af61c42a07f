/*
 * Shows a paged approval list for the list kind passed in the "type" intent extra. It loads page 1
 * at start or on pull-to-refresh, and the next page on load-more. Both paths go through
 * requestList, whose callback fills approvalList, which is shared with the adapter. Then
 * showResult updates the empty view and the swipe layout's load state. canRequest lets only one
 * request run at a time, and page counts the pages loaded so far. While the list scrolls, a header
 * image shrinks with the scroll offset and a scroll-to-top icon can appear.
 */
package com.elrevex.enterprisehouse100.approval.activity

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.approval.ApprovalActions
import com.elrevex.enterprisehouse100.approval.adapter.ApprovalDetailAdapter
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalDetail
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.view.EmptyLayout
import com.elrevex.enterprisehouse100.view.MyListView
import com.elrevex.enterprisehouse100.view.MySwipeRefreshLayout

/**
 * 我的审批 审批列表
 */
class ApprovalListActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, MySwipeRefreshLayout.OnLoadListener {
    private lateinit var emptyLayout: EmptyLayout
    private lateinit var adapter: ApprovalDetailAdapter
    /**
     * Backing list shared with the adapter; only requestList's success callback fills it, and a
     * page-1 response clears it first.
     */
    private val approvalList = ArrayList<ApprovalDetail>()
    private lateinit var type: String
    /**
     * Pages loaded so far: onRefresh resets it to 0 and each successful response adds one, so
     * onLoadMore asks for page + 1.
     */
    private var page = 1
    /**
     * False while a request is in flight; showResult sets it back, so refresh or load-more calls
     * arriving meanwhile are dropped.
     */
    private var canRequest = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_approval_list)
        // Must run before onRefresh, because it reads type and creates the adapter, which
        // onRefresh and requestList both use.
        onSureClicked()
        findViewById<MySwipeRefreshLayout>(R.id.approval_list_srl_refresh).initRefresh()
        onRefresh()
    }

    private fun onSureClicked() {
        // The extra picks both the toolbar title and the URL built by ApiUrls.approvesPageUrl; any
        // other value leaves the title unchanged.
        type = intent.getStringExtra("type")
        when (type) {
            "my_submit" -> findViewById<TextView>(R.id.toolbar_tv_title).setText("我发起的")
            "cc_to_my" -> findViewById<TextView>(R.id.toolbar_tv_title).setText("抄送我的")
            "my_approve" -> findViewById<TextView>(R.id.toolbar_tv_title).setText("我审批的")
        }

        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        findViewById<ImageView>(R.id.toolbar_iv_left).setOnClickListener(this)

        findViewById<MySwipeRefreshLayout>(R.id.approval_list_srl_refresh).setColorSchemeResources(R.color.text_main_blue, R.color.text_main_blue, R.color.text_main_blue)
        findViewById<MySwipeRefreshLayout>(R.id.approval_list_srl_refresh).setOnRefreshListener(this)
        findViewById<MySwipeRefreshLayout>(R.id.approval_list_srl_refresh).setOnLoadListener(this)
        findViewById<MySwipeRefreshLayout>(R.id.approval_list_srl_refresh).setListScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}

            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // The scroll-to-top icon is shown once the first visible row index reaches 15.
                findViewById<android.widget.ImageView>(R.id.approval_iv_scroll_top).visibility = if (firstVisibleItem >= 15) View.VISIBLE else View.GONE

                //滑动时改变头部图片
                val scrollY = onResetClicked()
                // Between 0 and 202 the header shrinks with the offset, e.g. scrollY 100 gives 432
                // - 100 = 332. Beyond 202 it is pinned at 230, and at 0 or less it goes back to
                // 432. At exactly 202 no branch changes it.
                if (scrollY > 0 && scrollY < 202) {
                    findViewById<ImageView>(R.id.approval_list_iv_top_bg).layoutParams.height = 432 - scrollY
                    findViewById<ImageView>(R.id.approval_list_iv_top_bg).requestLayout()
                } else if (scrollY > 202 && findViewById<ImageView>(R.id.approval_list_iv_top_bg).height > 230) {
                    findViewById<ImageView>(R.id.approval_list_iv_top_bg).layoutParams.height = 230
                    findViewById<ImageView>(R.id.approval_list_iv_top_bg).requestLayout()
                } else if (scrollY <= 0 && findViewById<ImageView>(R.id.approval_list_iv_top_bg).height < 432) {
                    findViewById<ImageView>(R.id.approval_list_iv_top_bg).layoutParams.height = 432
                    findViewById<ImageView>(R.id.approval_list_iv_top_bg).requestLayout()
                }
            }
        })

        emptyLayout = EmptyLayout(this)
        emptyLayout.setEmptyText("暂无审批信息")
        adapter = ApprovalDetailAdapter(this, approvalList, ApprovalListListener())
        findViewById<MyListView>(R.id.approval_list_lv).adapter = adapter
        ApprovalActions.onListOpened(type, this)
    }

    /**
     * Estimates the scroll offset as rows above the first visible child times that child's height,
     * plus how far the child sits above the top. For example, position 3, height 60 and top -20
     * give 180 + 20 = 200. It returns 0 when the list has no children.
     */
    private fun onResetClicked(): Int {
        var scrollY = 0
        val firstChild = findViewById<MyListView>(R.id.approval_list_lv).getChildAt(0)
        if (firstChild != null) {
            val firstVisiblePosition = findViewById<MyListView>(R.id.approval_list_lv).firstVisiblePosition
            val top = firstChild.top
            val itemHeight = firstChild.height
            scrollY = -top + firstVisiblePosition * itemHeight
        }
        return scrollY
    }

    override fun onRefresh() {
        if (canRequest) {
            canRequest = false
            findViewById<MySwipeRefreshLayout>(R.id.approval_list_srl_refresh).isRefreshing = true
            // Set to 0 rather than 1 because the success callback adds one after page 1 arrives.
            page = 0
            adapter.clear()
            requestList(1)
        }
    }

    override fun onLoadMore() {
        if (canRequest) {
            canRequest = false
            requestList(page + 1)
        }
    }

    private fun requestList(pageNo: Int) {
        RequestFactory.get<ResultResponse<List<ApprovalDetail>>>(ApiUrls.approvesPageUrl(type, pageNo)).tag(javaClass.simpleName + "_get_approval_list").execute(object : DialogCallback<ResultResponse<List<ApprovalDetail>>>(activityContext) {
            override fun onSuccess(response: HttpResponse<ResultResponse<List<ApprovalDetail>>>) {
                val data = response.body().data
                // A first page replaces the list instead of appending, so refresh results never
                // mix with older pages.
                if (pageNo == 1) {
                    approvalList.clear()
                }
                page += 1
                if (data != null && data.isNotEmpty()) {
                    approvalList.addAll(data)
                }
                showResult(true)
            }

            override fun onError(response: HttpResponse<ResultResponse<List<ApprovalDetail>>>) {
                // An error whose HTTP code is 200 still takes the normal list or empty path; any
                // other code shows the network-failure view and turns loading off.
                showResult(response.code() == 200)
            }
        })
    }

    private fun showResult(isSuccess: Boolean) {
        canRequest = true
        adapter.notifyDataSetChanged()
        if (isSuccess) {
            if (approvalList.isEmpty()) {
                emptyLayout.show(View.VISIBLE, "暂无审批信息")
            } else {
                emptyLayout.show(View.GONE)
            }
            // The third flag is true when the list holds at least page * 10 items: after 2 pages,
            // 20 items give true and 15 give false. The fourth is true when any item is loaded.
            findViewById<MySwipeRefreshLayout>(R.id.approval_list_srl_refresh).setLoadState(false, false, approvalList.size >= page * 10, approvalList.size > 0)
        } else {
            emptyLayout.show(View.VISIBLE, "网络连接失败", "重新获取")
            findViewById<MySwipeRefreshLayout>(R.id.approval_list_srl_refresh).setLoadState(false, false, false, false)
        }
    }

    /**
     * A click on the empty layout's sure view reloads from page 1; the toolbar back icon closes
     * the screen.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.layout_empty_tv_sure -> onRefresh()
            R.id.toolbar_iv_left -> finish()
        }
    }
}
