/*
 * Shows the user's hotel collections as a paged list with pull-to-refresh and load-more at the
 * end. initView wires up the refresh layout, empty layout and adapter, then calls onRefresh. Both
 * onRefresh and onLoadMore go through loadPage, whose callback appends results to collects and
 * then calls onLoadFinished. The isIdle flag lets only one request run at a time: it is cleared
 * before each request and set again in onLoadFinished on both success and error. pageIndex counts
 * the pages that have succeeded, so the next request always asks for pageIndex + 1.
 */
package com.elrevex.enterprisehouse100.hotel.fragment

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.ListView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.fragment.BaseFragmentKT
import com.elrevex.enterprisehouse100.hotel.activity.HotelBrowseActivity
import com.elrevex.enterprisehouse100.hotel.adapter.HotelCollectAdapter
import com.elrevex.enterprisehouse100.hotel.bean.HotelCollect
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.view.EmptyLayout
import com.elrevex.enterprisehouse100.view.MySwipeRefreshLayout

/**
 * Desc：酒店收藏
 */
class HotelCollectFragment : BaseFragmentKT(),
        SwipeRefreshLayout.OnRefreshListener,
        MySwipeRefreshLayout.OnLoadListener {

    private lateinit var emptyLayout: EmptyLayout
    private lateinit var adapter: HotelCollectAdapter
    /**
     * Number of pages loaded so far. It is 0 before the first success, so the first request is for
     * page 1.
     */
    private var pageIndex: Int = 0
    /**
     * The list the adapter displays and the click handler indexes. Only loadPage's success
     * callback appends to it.
     */
    private val collects = ArrayList<HotelCollect>()
    private var isIdle: Boolean = true


    /**
     * Called on an existing instance, but it builds and returns a new fragment carrying args and
     * leaves the receiver untouched.
     */
    fun newInstance(args: Bundle): BaseFragmentKT {
        val fragment = HotelCollectFragment()
        fragment.arguments = args
        return fragment
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hotel_collect
    }

    override fun initView() {
        view!!.findViewById<MySwipeRefreshLayout>(R.id.hotel_collect_srl_refresh).setColorSchemeResources(R.color.text_main_blue,
                R.color.text_main_blue, R.color.text_main_blue)
        view!!.findViewById<MySwipeRefreshLayout>(R.id.hotel_collect_srl_refresh).setOnRefreshListener(this)
        view!!.findViewById<MySwipeRefreshLayout>(R.id.hotel_collect_srl_refresh).setOnLoadListener(this)

        emptyLayout = EmptyLayout(context, rootView)
        emptyLayout.setEmptyText("暂无酒店收藏")

        adapter = HotelCollectAdapter(context, collects)
        view!!.findViewById<ListView>(R.id.hotel_collect_lv).setAdapter(adapter)

        // Assumes the host is HotelBrowseActivity. position indexes collects directly, so the list
        // and the adapter must stay in step.
        view!!.findViewById<ListView>(R.id.hotel_collect_lv).setOnItemClickListener { parent, view, position, id ->
            (context as HotelBrowseActivity).openHotelDetail(collects[position].hotel.id)
        }

        view!!.findViewById<MySwipeRefreshLayout>(R.id.hotel_collect_srl_refresh).initRefresh()
        onRefresh()
    }

    override fun onRefresh() {
        if (isIdle) {
            isIdle = false
            view!!.findViewById<MySwipeRefreshLayout>(R.id.hotel_collect_srl_refresh).setRefreshing(true)
            adapter.clear()
            // Reset before loadPage(1) so that the success callback's increment leaves pageIndex
            // at 1.
            pageIndex = 0
            loadPage(1)
        }
    }

    override fun onLoadMore() {
        if (isIdle) {
            isIdle = false
            loadPage(pageIndex + 1)
        }
    }


    private fun loadPage(page: Int) {
        RequestFactory
                .get<ResultResponse<ArrayList<HotelCollect>>>(ApiUrls.hotelCollectionsPageUrl(page))
                .tag(javaClass.simpleName + "_hotel_collect_list")
                .execute(object : DialogCallback<ResultResponse<ArrayList<HotelCollect>>>(context) {
                    override fun onSuccess(response: HttpResponse<ResultResponse<ArrayList<HotelCollect>>>) {
                        val result = response.body().data
                        // Incremented even when the page comes back empty, so the next onLoadMore
                        // asks for the page after it.
                        pageIndex++
                        if (result != null && result.isNotEmpty()) {
                            collects.addAll(result)
                        }
                        onLoadFinished(true)
                    }

                    override fun onError(response: HttpResponse<ResultResponse<ArrayList<HotelCollect>>>) {
                        // A 200 status that reaches onError is still treated as success. The list
                        // state then updates without showing the failure message.
                        onLoadFinished(response.code() == 200)
                    }
                })
    }


    private fun onLoadFinished(success: Boolean) {
        isIdle = true
        adapter.notifyDataSetChanged()
        if (success) {
            if (collects.isEmpty()) {
                emptyLayout.show(View.VISIBLE, "暂无酒店收藏")
            } else {
                emptyLayout.show(View.GONE)
            }
            // The third flag is true only when collects holds at least ten items per loaded page.
            // After pageIndex reaches 2, 20 items give true and 17 give false. The fourth flag is
            // true whenever anything is listed.
            view!!.findViewById<MySwipeRefreshLayout>(R.id.hotel_collect_srl_refresh).setLoadState(false,
                    false, collects.size >= pageIndex * 10, collects.size > 0)
        } else {
            emptyLayout.show(View.VISIBLE, "网络连接失败")
            view!!.findViewById<MySwipeRefreshLayout>(R.id.hotel_collect_srl_refresh).setLoadState(false,
                    false, false, false)
        }
    }
}
