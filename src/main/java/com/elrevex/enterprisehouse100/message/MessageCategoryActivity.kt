/*
 * Shows the notifications of one message category, taken from the Message passed in the launching
 * intent, in a pull-to-refresh list. onCreate builds the views and starts the first load, and each
 * pull-to-refresh starts another. Each load GETs the category's notifications, and both callbacks
 * fill the shared items list, which the adapter reads, then notify the adapter. The canRefresh
 * flag stops a new load from starting while one is running. After each load finishes, the whole
 * category is marked read on the server.
 */
package com.elrevex.enterprisehouse100.message

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.message.bean.Message
import com.elrevex.enterprisehouse100.message.bean.MessageItem
import com.elrevex.enterprisehouse100.message.bean.NotificationBean
import com.elrevex.enterprisehouse100.view.ToolbarHelper
import kotlinx.android.synthetic.main.activity_message_category.*

class MessageCategoryActivity : BaseActivity(),SwipeRefreshLayout.OnRefreshListener {

    private lateinit var titleBar: ToolbarHelper
    private lateinit var message: Message
    // Tag attached to every category GET, so these requests can be found by tag in the request
    // queue.
    private val tag = javaClass.simpleName + "_get_category"
    private lateinit var adapter: MessageContentAdapter
    // The adapter holds this same list instance, so callbacks change it in place and then notify
    // the adapter. Assigning a new list here would disconnect the adapter from the data.
    private val items = ArrayList<MessageItem>()
    // False while a category request is running. Both onSuccess and onError set it back to true.
    private var canRefresh: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_category)
        // The "Message" extra is required: with no extras the !! throws, and a value of another
        // type fails the cast.
        message = intent.extras!!.get("Message") as Message
        initViews()
        showLoadingDialog()
        // Runs after initViews because its callbacks use the adapter and the empty-text view.
        onSureClicked()
    }

    private fun initViews() {
        titleBar = ToolbarHelper(this)
        val title = getCategoryTitle(message.category)
        titleBar.setTitle(title, this)
        // The same color is given three times, so the refresh spinner shows a single color.
        message_category_srl.setColorSchemeResources(R.color.text_main_blue,R.color.text_main_blue,R.color.text_main_blue)
        message_category_srl.setOnRefreshListener(this)
        val mLayoutManager = LinearLayoutManager(this)
        message_category_lv.layoutManager = mLayoutManager
        adapter = MessageContentAdapter(items)
        message_category_lv.adapter = adapter
    }

    // Maps the category key to the toolbar title. Any key not listed here gives an empty title.
    private fun getCategoryTitle(category: String): String {
        var title = ""
        when (category) {
            "inbox" -> {
                title = "站内通知"
            }
            "order_change" -> {
                title = "订单更新"
            }
            "approve" -> {
                title = "审批消息"
            }
            "reimburse" -> {
                title = "报销通知"
            }
        }
        return title
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbar_iv_left -> {
                finish()
            }
        }
    }

    override fun onRefresh() {
        // Pulls made while a load is running start no new request.
        if (canRefresh) {
            onSureClicked()
        }
    }

    // Wraps each bean in a MessageItem, keeping the order. An empty list gives an empty result.
    private fun toItems(list: List<NotificationBean.DataBean.AllDetailBean>): List<MessageItem> {
        val items = ArrayList<MessageItem>()
        list.forEach {
            items.add(MessageItem(it))
        }
        return items
    }

    private fun onSureClicked() {
        canRefresh = false
        // The category key is appended to the URL, so category "inbox" requests
        // notificationsCategoryUrl + "inbox".
        RequestFactory.get<ResultResponse<List<NotificationBean.DataBean.AllDetailBean>>>(ApiUrls.notificationsCategoryUrl + message.category)
                .tag(tag)
                .execute(object : DialogCallback<ResultResponse<List<NotificationBean.DataBean.AllDetailBean>>>(this) {

                    override fun onSuccess(response: HttpResponse<ResultResponse<List<NotificationBean.DataBean.AllDetailBean>>>) {
                        // Clearing before adding makes a refresh replace the list instead of
                        // appending to it.
                        items.clear()
                        val result = response.body().data
                        items.addAll(toItems(result))
                        if (items.size == 0) {
                            message_category_tv_empty.text = "暂无新消息哦(⊙︿⊙)"
                            message_category_tv_empty.visibility = View.VISIBLE
                        } else {
                            message_category_tv_empty.visibility = View.GONE
                        }
                        adapter.notifyDataSetChanged()
                        message_category_srl.isRefreshing = false
                        canRefresh = true
                    }

                    override fun onError(response: HttpResponse<ResultResponse<List<NotificationBean.DataBean.AllDetailBean>>>) {
                        // Only the message changes here. A status of 200 shows the no-messages
                        // text, and any other code shows the network-error text. In both cases the
                        // list is emptied.
                        if (response.code() == 200) {
                            message_category_tv_empty.text = "暂无新消息哦(⊙︿⊙)"
                        } else {
                            message_category_tv_empty.text = "网络出错了಄_಄"
                        }
                        message_category_tv_empty.visibility = View.VISIBLE
                        items.clear()
                        adapter.notifyDataSetChanged()
                        message_category_srl.isRefreshing = false
                        canRefresh = true
                    }

                    // Runs after the request completes, following onSuccess or onError. Every
                    // load, refreshes included, therefore hides the dialog and then marks the
                    // category read.
                    override fun onFinish() {
                        hideWaitDialog()
                        markAllRead(message.category)
                    }
                })
    }

    // POSTs the category as a form parameter to mark all of its notifications read. Both callbacks
    // are empty, so the outcome is not shown.
    fun markAllRead(category: String) {
        RequestFactory.post<ResultResponse<NotificationBean.DataBean>>(ApiUrls.notificationsReadAllUrl)
                .tag(javaClass.simpleName + "_read_all_message")
                .params("category", category)
                .execute(object : DialogCallback<ResultResponse<NotificationBean.DataBean>>(this) {

                    override fun onSuccess(response: HttpResponse<ResultResponse<NotificationBean.DataBean>>) {
                    }

                    override fun onError(error: HttpResponse<ResultResponse<NotificationBean.DataBean>>) {
                    }
                })
    }

    // POSTs a single notification_id to notificationsReadUrl. The response is ignored on success
    // and on error.
    fun isLightColor(notification_id: Int) {
        RequestFactory.post<ResultResponse<*>>(ApiUrls.notificationsReadUrl)
                .tag(javaClass.simpleName + "_read_single_message")
                .params("notification_id", notification_id)
                .execute(object : DialogCallback<ResultResponse<*>>(this) {
                    override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                    }

                    override fun onError(error: HttpResponse<ResultResponse<*>>) {
                    }

                })
    }
}
