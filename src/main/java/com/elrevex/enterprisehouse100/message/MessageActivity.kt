package com.elrevex.enterprisehouse100.message

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.hotel.wight.MyRecycleView
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.message.bean.Message
import com.elrevex.enterprisehouse100.message.bean.MessageItem
import com.elrevex.enterprisehouse100.message.bean.NotificationBean
import com.elrevex.enterprisehouse100.view.ToolbarHelper
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener

class MessageActivity : BaseActivity() {
    private val categories = mutableListOf<Message>()
    private lateinit var categoryAdapter: MessageAdatper
    private lateinit var contentAdapter: MessageContentAdapter
    private val details = mutableListOf<MessageItem>()
    private var page = 1

    private lateinit var toolbarLayout: ToolbarHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // Returning to this screen always restarts from the first page and replaces what was
        // shown.
        page = 1
        reloadMessages()
    }

    private fun initViews() {
        toolbarLayout = ToolbarHelper(this)
        toolbarLayout.setTitle("消息", this)

        val head = View.inflate(this, R.layout.message_head, null) as MyRecycleView
        // Categories are laid out four per row.
        head.layoutManager = GridLayoutManager(this, 4)

        findViewById<RecyclerView>(R.id.message_recycle_content).layoutManager = LinearLayoutManager(this)

        categoryAdapter = MessageAdatper(R.layout.item_message, categories)
        contentAdapter = MessageContentAdapter(details)

        // The category grid is the header at position 0 of the content list, so both scroll
        // together.
        contentAdapter!!.addHeaderView(head, 0)
        findViewById<RecyclerView>(R.id.message_recycle_content).adapter = contentAdapter
        head.adapter = categoryAdapter
        findViewById<TextView>(R.id.tv_message_clearall).setOnClickListener(this)
        findViewById<SmartRefreshLayout>(R.id.smart_content).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout?) {
                // Pull-to-refresh restarts from the first page.
                page = 1
                reloadMessages()
            }
        })
        findViewById<SmartRefreshLayout>(R.id.smart_content).setOnLoadmoreListener(object : OnLoadmoreListener {
            override fun onLoadmore(refreshLayout: RefreshLayout?) {
                // Page is not reset here, so this fetches the page after the last non-empty one.
                reloadMessages()
            }
        }
        )
    }

    @Instrumented
    override fun onClick(v: View) {
        VdsAgent.onClick(this, v)
        when (v.id) {
            com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left -> finish()
            com.shitaibo.enterprisehouse100.R.id.tv_message_clearall -> markAllRead("")
        }
    }

    /**
     * The tag is sent as the category parameter.
     */
    fun markAllRead(tag: String) {
        RequestFactory.post<ResultResponse<NotificationBean.DataBean>>(ApiUrls.notificationsReadAllUrl)
                .tag(javaClass.simpleName + "_read_all_message")
                .params("category", tag)
                .execute(object : DialogCallback<ResultResponse<NotificationBean.DataBean>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<NotificationBean.DataBean>>) {
                        // The banner is hidden and the categories are refreshed only when the
                        // server reports nothing unread. Otherwise the screen stays as it was.
                        if (!response.body().data!!.isHas_unread_notification()) {
                            findViewById<LinearLayout>(R.id.reception_ll_message).visibility = View.GONE
                            updateCategories(response.body().data!!)
                        }
                    }

                    override fun onError(response: HttpResponse<ResultResponse<NotificationBean.DataBean>>) {
                    }
                })
    }

    /**
     * Marks one notification read by its id. The reply is ignored and the list is not reloaded.
     */
    fun isLightColor(id: Int) {
        RequestFactory.post<ResultResponse<*>>(ApiUrls.notificationsReadUrl)
                .tag(javaClass.simpleName + "_read_single_message")
                .params("notification_id", id)
                .execute(object : DialogCallback<ResultResponse<*>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                    }

                    override fun onError(response: HttpResponse<ResultResponse<*>>) {

                    }
                })
    }

    private fun reloadMessages() {
        RequestFactory.get<ResultResponse<NotificationBean.DataBean>>(ApiUrls.notificationsListUrl(page))
                .tag(javaClass.simpleName + "_get_message")
                .execute(object : DialogCallback<ResultResponse<NotificationBean.DataBean>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<NotificationBean.DataBean>>) {
                        val bean = response.body().data
                        updateUnreadBadge(bean!!)
                        // Categories are refreshed only with the first page, so loading later
                        // pages leaves the header grid unchanged.
                        if (page == 1) {
                            updateCategories(bean)
                        }
                        bindDetails(bean)
                    }

                    override fun onError(response: HttpResponse<ResultResponse<NotificationBean.DataBean>>) {
                        findViewById<SmartRefreshLayout>(R.id.smart_content).finishRefresh()
                        findViewById<SmartRefreshLayout>(R.id.smart_content).finishLoadmore()
                        // A failed load empties both categories and details instead of keeping the
                        // earlier data.
                        categories.clear()
                        details.clear()
                        contentAdapter.notifyDataSetChanged()
                        categoryAdapter.notifyDataSetChanged()
                    }
                })
    }

    /**
     * Builds one MessageItem per detail, in the same order. An empty list gives an empty result.
     */
    private fun toDetailItems(list: List<NotificationBean.DataBean.AllDetailBean>): MutableList<MessageItem> {
        val itemList = mutableListOf<MessageItem>()
        list.forEach {
            itemList.add(MessageItem(it))
        }
        return itemList
    }


    private fun bindDetails(bean: NotificationBean.DataBean) {
        val list = toDetailItems(bean.getAll_detail())
        // Page 1 replaces the list on refresh or resume, and later pages are appended to it.
        if (page == 1) {
            details.clear()
            details.addAll(list)
            findViewById<SmartRefreshLayout>(R.id.smart_content).finishRefresh()
            findViewById<SmartRefreshLayout>(R.id.smart_content).resetNoMoreData()
        }else{
            details.addAll(list)
            // A page with fewer than 10 entries is the last one
            if (bean.getAll_detail().size < 10) {
                findViewById<SmartRefreshLayout>(R.id.smart_content).finishLoadmoreWithNoMoreData()
            } else {
                findViewById<SmartRefreshLayout>(R.id.smart_content).finishLoadmore()
            }
        }

        contentAdapter.notifyDataSetChanged()
        if (bean.getAll_detail().size > 0) {
            // Page advances only when this page returned entries, so an empty page is asked for
            // again on the next load-more; for example, page 1 with 10 entries moves page to 2.
            page++
        }
    }

    private fun updateCategories(bean: NotificationBean.DataBean) {
        categories.clear()
        // A null or empty category_info leaves the grid empty.
        if (bean.getCategory_info() != null && bean.getCategory_info().size > 0) {
            categories.addAll(bean.getCategory_info())
        }
        categoryAdapter.notifyDataSetChanged()
    }

    private fun updateUnreadBadge(bean: NotificationBean.DataBean) {
        // A count of 3 shows "您有3条未读消息", and a count of zero or less hides the banner.
        if (bean.getUnread_notification_count() > 0) {
            findViewById<LinearLayout>(R.id.reception_ll_message).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_message_amount).text = "您有${bean.getUnread_notification_count()}条未读消息"
        } else {
            findViewById<LinearLayout>(R.id.reception_ll_message).visibility = View.GONE
        }
    }
}
