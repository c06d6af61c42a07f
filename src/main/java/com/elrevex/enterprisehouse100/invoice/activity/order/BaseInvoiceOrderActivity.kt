/*
 * Lists invoiceable orders page by page, lets the user select them and starts invoice creation for
 * the selection. onCreate wires the views and calls onRefresh, which clears the list and asks the
 * subclass's fetchPage for page 1. The subclass appends results to items and reports back through
 * onDataLoaded, which sets the empty view and load state. Selection lives in allSelected plus
 * per-item state kept by subclasses; applySelection, getSelectedItems and getTotalAmount feed
 * updateSummary, and submitOrders ends in createInvoice. canLoad stops refresh and load-more from
 * starting while a request is pending.
 */
package com.elrevex.enterprisehouse100.invoice.activity.order

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.activity.HelpDetailActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.bean.QuestionResult
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.invoice.activity.InvoiceCreateActivity
import com.elrevex.enterprisehouse100.unified.popwindow.MoreMenuListener
import com.elrevex.enterprisehouse100.unified.popwindow.MoreMenuPopup
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowMore
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.EmptyLayout
import com.elrevex.enterprisehouse100.view.MySwipeRefreshLayout
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout
import com.elrevex.enterprisehouse100.view.TextBorderView
import java.io.Serializable
import java.util.HashMap

abstract class BaseInvoiceOrderActivity<T> : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, MoreMenuListener, MySwipeRefreshLayout.OnLoadListener {

    lateinit var emptyLayout: EmptyLayout
    lateinit var refreshLayout: MySwipeRefreshLayout
    lateinit var adapter: BaseListAdapter<T>
    /**
     * Number of pages loaded so far; onRefresh resets it to 0 and subclasses increment it after a
     * response, so fetchPage(page + 1) asks for the next page.
     */
    var page: Int = 0
    var allSelected = false
    private var popWindow: MoreMenuPopup? = null
    /**
     * Views found by findCachedView, keyed by id, so the frequent onScroll callbacks do not repeat
     * findViewById.
     */
    private val viewCache = HashMap<Int, View>()
    /**
     * Backing list that subclasses pass to their adapter in createAdapter and append fetched pages
     * to.
     */
    val items = ArrayList<T>()
    /**
     * Set to false when a fetch starts and back to true in onDataLoaded; onRefresh and onLoadMore
     * do nothing while it is false.
     */
    var canLoad = true
    private val menuItems = ArrayList<PopWindowMore>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_invoice_order)
        initViews()
        // onRefresh must come after initViews, because it uses the lateinit refreshLayout and
        // adapter set there.
        refreshLayout.initRefresh()
        onRefresh()
    }

    override fun onStop() {
        // Closes any swiped-open row menus before the screen stops.
        SwipeMenuLayout.closeAll()
        super.onStop()
    }

    private fun initViews() {
        setImmerseLayout(findCachedView(R.id.toolbar_contain) as LinearLayout)
        (findCachedView(R.id.toolbar_iv_left) as ImageView).setOnClickListener(this)
        (findCachedView(R.id.toolbar_iv_right) as ImageView).setOnClickListener(this)
        (findCachedView(R.id.base_invoice_order_iv_select) as ImageView).setOnClickListener(this)
        (findCachedView(R.id.base_invoice_order_tbv_next) as TextBorderView).setOnClickListener(this)

        refreshLayout = findViewById(R.id.base_order_srl_refresh) as MySwipeRefreshLayout
        refreshLayout.setColorSchemeResources(R.color.text_main_blue, R.color.text_main_blue, R.color.text_main_blue)
        refreshLayout.setOnRefreshListener(this)
        refreshLayout.setOnLoadListener(this)
        emptyLayout = EmptyLayout(this)

        adapter = createAdapter()
        val lv = findCachedView(R.id.base_order_lv) as ListView
        lv.adapter = adapter
        refreshLayout.setListScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {

            }

            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Shrinks the top background image as the list scrolls: for offsets 1 to 201 the
                // height is 432 minus the offset (offset 100 gives 332). Past 202 it is clamped to
                // 230, and at offset 0 or less it is restored to 432.
                val offset = computeScrollOffset()
                if (offset > 0 && offset < 202) {
                    val imageView = findCachedView(R.id.base_invoice_order_iv_top_bg)
                    imageView.layoutParams.height = 432 - offset
                    imageView.requestLayout()
                } else if (offset > 202 && findCachedView(R.id.base_invoice_order_iv_top_bg).height > 230) {
                    val imageView = findCachedView(R.id.base_invoice_order_iv_top_bg)
                    imageView.layoutParams.height = 230
                    imageView.requestLayout()
                } else if (offset <= 0 && findCachedView(R.id.base_invoice_order_iv_top_bg).height < 432) {
                    val imageView = findCachedView(R.id.base_invoice_order_iv_top_bg)
                    imageView.layoutParams.height = 432
                    imageView.requestLayout()
                }
            }
        })
    }

    open fun findCachedView(id: Int): View {
        return viewCache[id] ?: findViewById<View>(id).also {
            viewCache[id] = it
        }
    }

    /**
     * 滑动的偏移距离
     */
    private fun computeScrollOffset(): Int {
        // Estimates the scroll distance as firstVisiblePosition times the first child's height
        // plus how far that child sits above the top. For example, position 2, height 100 and top
        // -30 give 230. This is exact only for rows of equal height, and it returns 0 when the
        // list has no children.
        var scrollOffset = 0
        val child = (findCachedView(R.id.base_order_lv) as ListView).getChildAt(0) //第一个可见的view
        if (child != null) {
            scrollOffset = ((findCachedView(R.id.base_order_lv) as ListView).firstVisiblePosition * child.height + -child.top)
        }
        return scrollOffset
    }

    override fun onClick(v: View) {
        super.onClick(v)
        // layout_empty_tv_sure triggers a full reload through onRefresh.
        when (v.id) {
            R.id.toolbar_iv_left -> finish()
            R.id.toolbar_iv_right -> showPopMenu()
            R.id.layout_empty_tv_sure -> onRefresh()
            R.id.base_invoice_order_iv_select -> {
                // applySelection must push the new flag to the items before updateSummary reads
                // the selection.
                allSelected = !allSelected
                applySelection()
                updateSummary()
            }
            R.id.base_invoice_order_tbv_next -> submitOrders()

        }

    }

    abstract fun createAdapter(): BaseListAdapter<T>

    /**
     * Called at the start of every refresh, so a reloaded list starts with nothing selected.
     */
    fun resetSelection() {
        allSelected = false
        applySelection()
        updateSummary()
    }

    /**
     * 刷新选择的订单信息
     */
    abstract fun applySelection()

    private fun showPopMenu() {
        // Built only once. The order must match the positions handled in onMenuItemClick: 0 for
        // rules, 1 for contact.
        if (menuItems.size == 0) {
            menuItems.add(PopWindowMore(R.mipmap.icon_contact_white, "开票规则"))
            menuItems.add(PopWindowMore(R.mipmap.icon_contact_white, "联系客服"))
        }
        // The popup is created once and reused with the same menuItems list.
        if (popWindow == null) {
            popWindow = MoreMenuPopup(this, menuItems, this)
        }
        popWindow?.show(menuItems, findViewById(R.id.toolbar_iv_right))
    }

    override fun onMenuItemClick(position: Int) {
        if (position == 0) {// 开票规则
            showHelpQuestion()
        } else if (position == 1) {// 联系客服
            ServerContactDialog(this).show()
        }
    }

    /**
     * 加载帮助地址
     */
    private fun showHelpQuestion() {
        // Loads the help question groups and opens the detail screen for the question with id 53.
        // The search stops after the first group that contains it; if no group does, nothing is
        // shown.
        val request = RequestFactory.get<ResultResponse<List<QuestionResult>>>(ApiUrls.helpUrl)
                .tag(javaClass.simpleName + "_get_help_question")
        request.execute(object : DialogCallback<ResultResponse<List<QuestionResult>>>(this, "") {
            override fun onSuccess(response: HttpResponse<ResultResponse<List<QuestionResult>>>) {
                val data = response.body().data
                var findHelp = false
                if (data != null && data.isNotEmpty()) {
                    for (bean in data) {
                        if (bean.help_questions == null || bean.help_questions.isEmpty())
                            continue
                        for (question in bean.help_questions) {
                            if (question.id == 53) {
                                startActivity(Intent(this@BaseInvoiceOrderActivity, HelpDetailActivity::class.java)
                                        .putExtra("Question", question as Serializable))
                                findHelp = true
                            }
                        }
                        if (findHelp)
                            break
                    }
                }
            }

            override fun onError(response: HttpResponse<ResultResponse<List<QuestionResult>>>) {
                // Network or parse failures show the exception message in a dialog.
                DialogUtils.showDialog(this@BaseInvoiceOrderActivity, response.exception.message)
            }

        })
    }

    /**
     * Clears the selection and the adapter, resets page to 0 and requests page 1; the subclass's
     * response handling then moves page to 1.
     */
    override fun onRefresh() {
        if (canLoad) {
            resetSelection()
            canLoad = false
            refreshLayout.isRefreshing = true
            adapter.clear()
            page = 0
            fetchPage(1)
        }
    }

    abstract fun fetchPage(page: Int)

    /**
     * Requests the page after the last one loaded, for example page 2 after one successful fetch.
     */
    override fun onLoadMore() {
        if (canLoad) {
            canLoad = false
            fetchPage(page + 1)
        }
    }

    /**
     * 更新页面底部的金额和选择信息
     */
    fun updateSummary() {
        // Reflects allSelected in the select icon and label, then shows the count from
        // getSelectedItems and the formatted total from getTotalAmount.
        if (allSelected) {
            (findCachedView(R.id.base_invoice_order_iv_select) as ImageView).setImageResource(R.mipmap.icon_select_select)
            (findCachedView(R.id.base_invoice_order_tv_select) as TextView).text = "全不选"
        } else {
            (findCachedView(R.id.base_invoice_order_iv_select) as ImageView).setImageResource(R.mipmap.icon_select_normal)
            (findCachedView(R.id.base_invoice_order_tv_select) as TextView).text = "全选"
        }
        (findCachedView(R.id.base_invoice_order_tv_price) as TextView).text = "${getSelectedItems().size}个订单，共${StringUtils.formatPrice(getTotalAmount())}元（满300元免20元服务费）"
    }

    abstract fun getSelectedItems(): ArrayList<T>

    abstract fun getTotalAmount(): Double

    abstract fun submitOrders()

    /**
     * Subclasses call this when a fetch ends. It re-enables loading and refreshes the list, then
     * shows either the empty or list state, or the network failure state with a retry label.
     */
    fun onDataLoaded(success: Boolean) {
        canLoad = true
        adapter.notifyDataSetChanged()
        if (success) {
            if (items.isEmpty()) {
                emptyLayout.show(View.VISIBLE, "暂无可开票订单")
            } else {
                emptyLayout.show(View.GONE)
            }
            // The third argument is true when items fill every loaded page, for example 40 items
            // after page 2 (20 * 2). A short final page makes it false.
            refreshLayout.setLoadState(false, false,
                    items.size >= getPageSize() * page,
                    items.size > 0)
        } else {
            emptyLayout.show(View.VISIBLE, "网络连接失败", "重新获取")
            refreshLayout.setLoadState(false, false, false, false)
        }
    }

    /**
     * Subclasses send this size in their page requests, and onDataLoaded uses it to judge whether
     * the last page was full.
     */
    fun getPageSize() = 20

    /**
     * Above 300 the amount is passed unchanged with a service amount of 0. At 300 or below, 20 is
     * added, so 250 becomes 270 with service_amount 20.0.
     */
    fun createInvoice(ids: String, type: String) {
        if (getSelectedItems().size == 0) {
            ToastUtils.show(this, "请先选择需要开票的订单")
        } else {
            val intent = Intent(this, InvoiceCreateActivity::class.java)
            intent.putExtra("orderIds", ids)
            intent.putExtra("serviceType", type)
            val amount = getTotalAmount()
            if (amount > 300) {
                intent.putExtra("amount", amount)
                intent.putExtra("service_amount", 0)
            } else {
                intent.putExtra("amount", amount + 20)
                intent.putExtra("service_amount", 20.0)
            }
            startActivity(intent)
        }
    }

    abstract fun toggleItem(position: Int)

}
