/*
 * Base for paged order-list screens. Subclasses supply the page size, item name, adapter, menu
 * entries, retry action and item handling, and they implement onRefresh and onLoadMore themselves.
 * onCreate builds the toolbar, refresh layout, empty view and list, then calls onRefresh.
 * showLoadResult reads items and page, so both must be updated before it is called. It then clears
 * the isLoaded block, redraws the adapter, and sets the empty view and load-more state. A scroll
 * listener also shrinks a header image and toggles a scroll-to-top button.
 */
package com.elrevex.enterprisehouse100.activity

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.unified.dialog.CancelCallback
import com.elrevex.enterprisehouse100.unified.dialog.CancelOrderDialog
import com.elrevex.enterprisehouse100.unified.popwindow.MoreMenuListener
import com.elrevex.enterprisehouse100.unified.popwindow.MoreMenuPopup
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowMore
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.EmptyLayout
import com.elrevex.enterprisehouse100.view.MySwipeRefreshLayout
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout

abstract class BaseOrderActivity<T> : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, MoreMenuListener, MySwipeRefreshLayout.OnLoadListener {

    /**
     * Used together with page in showLoadResult to decide whether another page may exist.
     */
    abstract fun getPageSize(): Int
    abstract fun getItemName(): String

    lateinit var toolbarIvRight: ImageView
    lateinit var toolbarIvRight2: ImageView
    lateinit var emptyLayout: EmptyLayout
    lateinit var refreshLayout: MySwipeRefreshLayout
    lateinit var adapter: BaseListAdapter<T>
    //用于管理分页的页码
    var page = 0
    //更多菜单
    private var morePopWindow: MoreMenuPopup? = null
    /**
     * Created the first time showOrder is called and reused for every later order number.
     */
    private var orderDialog: CancelOrderDialog? = null
    //列表item
    val items = ArrayList<T>()
    //标志item列表是否已加载完成
    var isLoaded = true
    //菜单item
    val moreItems = ArrayList<PopWindowMore>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_order)
        initViews()
        refreshLayout.initRefresh()
        onRefresh()
    }

    override fun onStop() {
        // Open swipe row menus are closed before the base stop handling runs.
        SwipeMenuLayout.closeAll()
        super.onStop()
    }

    private fun initViews() {
        //沉浸模式下重设布局高度
        setImmerseLayout(findViewById(R.id.toolbar_contain))

        // Each toolbar button uses this activity as its listener, and onClick dispatches by view
        // id.
        findViewById<ImageView>(R.id.toolbar_iv_left).setOnClickListener(this)
        toolbarIvRight = findViewById(R.id.toolbar_iv_right)
        toolbarIvRight.setOnClickListener(this)
        toolbarIvRight2 = findViewById(R.id.toolbar_iv_right_2)
        toolbarIvRight2.setOnClickListener(this)
        findViewById<ImageView>(R.id.base_order_iv_scroll_top).setOnClickListener(this)

        refreshLayout = findViewById(R.id.base_order_srl_refresh)
        refreshLayout.setColorSchemeResources(R.color.text_main_blue, R.color.text_main_blue, R.color.text_main_blue)
        refreshLayout.setOnRefreshListener(this)
        refreshLayout.setOnLoadListener(this)

        emptyLayout = EmptyLayout(this)
        // getItemName() is read here during onCreate, so subclasses must already have it set by then.
        emptyLayout.setup("暂无" + getItemName(), "立即下单", this)

        // createAdapter runs inside onCreate, so any subclass state it reads must be ready by
        // then.
        adapter = createAdapter()
        findViewById<TextView>(R.id.toolbar_tv_title).text = getItemName()
        findViewById<ListView>(R.id.base_order_lv).adapter = adapter

        refreshLayout.setListScrollListener(object : AbsListView.OnScrollListener {

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // The scroll-to-top button appears once row index 15 or later is the first visible
                // row.
                findViewById<ImageView>(R.id.base_order_iv_scroll_top).visibility = if(firstVisibleItem >= 15) View.VISIBLE else View.GONE
                // The header image height follows the scroll offset in pixels. Within 1..201 it is
                // 432 minus the offset, so an offset of 100 gives 332. Past 202 it is pinned at
                // 230, and at 0 it goes back to 432. The height checks skip requestLayout when the
                // height is already at that limit.
                val offset = computeScrollOffset()
                if (offset in 1..201) {
                    findViewById<ImageView>(R.id.base_order_iv_top_bg).layoutParams.height = 432 - offset
                    findViewById<ImageView>(R.id.base_order_iv_top_bg).requestLayout()
                } else if (offset > 202 && findViewById<ImageView>(R.id.base_order_iv_top_bg).height > 230) {
                    findViewById<ImageView>(R.id.base_order_iv_top_bg).layoutParams.height = 230
                    findViewById<ImageView>(R.id.base_order_iv_top_bg).requestLayout()
                } else if (offset <= 0 && findViewById<ImageView>(R.id.base_order_iv_top_bg).height < 432) {
                    findViewById<ImageView>(R.id.base_order_iv_top_bg).layoutParams.height = 432
                    findViewById<ImageView>(R.id.base_order_iv_top_bg).requestLayout()
                }
            }

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
        })
    }

    abstract fun createAdapter(): BaseListAdapter<T>

    // 列表的纵向滚动距离
    private fun computeScrollOffset(): Int {
        // Estimates the scroll distance from the first visible row, assuming all rows share its
        // height. Position 2 with rows 100 tall and top -30 gives 30 + 200 = 230. With no rows the
        // result stays 0.
        val c = findViewById<ListView>(R.id.base_order_lv).getChildAt(0)
        var scrollY = 0
        if (c != null) {
            scrollY = -c.top + findViewById<ListView>(R.id.base_order_lv).firstVisiblePosition * c.height
        }
        return scrollY
    }

    override fun onClick(v: View) {
        // BaseActivity's onClick runs first, then the ids handled here.
        super.onClick(v)
        when (v.id) {
            R.id.toolbar_iv_left -> finish()
            R.id.toolbar_iv_right -> showMorePopup()
            R.id.base_order_iv_scroll_top -> findViewById<ListView>(R.id.base_order_lv).smoothScrollToPositionFromTop(0, 0, 300)
            // The empty view's button leads to the subclass's onRetry rather than to onRefresh.
            R.id.layout_empty_tv_sure -> onRetry()
        }
    }

    //右上角更多
    abstract fun prepareMenu()

    private fun showMorePopup() {
        // prepareMenu runs before every show so subclasses can rebuild moreItems. The popup is
        // created once and is given the current list each time.
        prepareMenu()
        if (morePopWindow == null) {
            morePopWindow = MoreMenuPopup(this, moreItems, this)
        }
        morePopWindow?.show(moreItems, findViewById(R.id.toolbar_iv_right))
    }

    fun showOrder(orderNo: String) {
        // 取消订单
        if (orderDialog == null) {
            orderDialog = CancelOrderDialog(this, orderNo, object : CancelCallback {
                override fun onCancelled() {
                    // After the dialog reports a cancellation, the list is reloaded through the
                    // subclass's onRefresh.
                    onRefresh()
                }
            })
        } else {
            // Reusing the dialog only changes the order number; the callback from the first
            // creation stays in place.
            orderDialog?.setOrderNo(orderNo)
        }
        orderDialog?.show()
    }

    abstract fun onItemSelected(item: T)

    abstract fun onRetry()

    fun showLoadResultDefault(success: Boolean) {
        showLoadResult(success, "立即下单")
    }

    fun showLoadResult(success: Boolean, button: String) {
        // Marks loading as finished before any UI update, whether or not the load succeeded.
        isLoaded = true
        adapter.notifyDataSetChanged()
        if (success) {
            if (items.isEmpty()) {
                // An empty button string shows the empty message with no button.
                if (StringUtils.isEmpty(button)) {
                    emptyLayout.show(View.VISIBLE, "暂无" + getItemName())
                } else {
                    emptyLayout.show(View.VISIBLE, "暂无" + getItemName(), button)
                }
            } else {
                emptyLayout.show(View.GONE)
            }
            // Load-more stays on only when every page so far was full. With a page size of 20 and
            // page 2, 40 items gives 40 >= 40, which is true, while 35 gives false.
            refreshLayout.setLoadState(false, false, items.size >= getPageSize() * page,
                    items.size > 0)
        } else {
            emptyLayout.show(View.VISIBLE, "网络连接失败", "重新获取")
            // On failure the existing items are kept, the retry view is shown and load-more is
            // disabled.
            refreshLayout.setLoadState(false, false, false, false)
        }
    }
}
