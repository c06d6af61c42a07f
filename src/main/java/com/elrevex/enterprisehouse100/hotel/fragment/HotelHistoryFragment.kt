/*
 * Shows the hotel browsing history as groups, each holding view_histories children, with an edit
 * mode for selecting and deleting entries. onRefresh fetches the whole history in one request, and
 * onLoadFinished updates the list and the empty state. isIdle keeps a second refresh from starting
 * while one is pending. Selection is stored as isSelect flags on both groups and children:
 * selecting a group sets all its children, and a group counts as selected only when every child
 * is. deleteSelected gathers the selected children's hotel ids into a comma-separated string for
 * deleteHotels, which reloads the list once the server confirms.
 */
package com.elrevex.enterprisehouse100.hotel.fragment

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.fragment.BaseFragmentKT
import com.elrevex.enterprisehouse100.hotel.activity.HotelBrowseActivity
import com.elrevex.enterprisehouse100.hotel.adapter.HotelHistoryAdapter
import com.elrevex.enterprisehouse100.hotel.bean.HotelHistory
import com.elrevex.enterprisehouse100.hotel.bean.HotelHistoryInfo
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.EmptyLayout
import com.elrevex.enterprisehouse100.view.MySwipeRefreshLayout
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout
import com.elrevex.enterprisehouse100.view.TextBorderView

/**
 * Desc：历史浏览
 */
class HotelHistoryFragment : BaseFragmentKT(),
        SwipeRefreshLayout.OnRefreshListener {

    private lateinit var emptyLayout: EmptyLayout
    private lateinit var adapter: HotelHistoryAdapter
    /**
     * Groups returned by the history request. The adapter receives this same list, and the group
     * positions passed to toggleSelect and onChildItemClick index it.
     */
    private val histories = ArrayList<HotelHistory>()
    private var isIdle = true

    override fun onStop() {
        // Closes any swiped-open row menus when the fragment stops.
        SwipeMenuLayout.closeAll()
        super.onStop()
    }

    fun newInstance(args: Bundle): BaseFragmentKT {
        val fragment = HotelHistoryFragment()
        fragment.arguments = args
        return fragment
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_hotel_history
    }

    override fun initView() {
        view!!.findViewById<MySwipeRefreshLayout>(R.id.hotel_history_srl_refresh).setColorSchemeResources(R.color.text_main_blue,
                R.color.text_main_blue, R.color.text_main_blue)
        view!!.findViewById<MySwipeRefreshLayout>(R.id.hotel_history_srl_refresh).setOnRefreshListener(this)

        emptyLayout = EmptyLayout(context, rootView)
        emptyLayout.setEmptyText("暂无浏览记录")

        // The fragment itself handles these two clicks in onClick.
        view!!.findViewById<ImageView>(R.id.hotel_history_iv_select).setOnClickListener(this)
        view!!.findViewById<TextBorderView>(R.id.hotel_history_tv_sure).setOnClickListener(this)

        // The adapter receives a reference to this fragment and starts with selection off.
        // setEditMode changes that later.
        adapter = HotelHistoryAdapter(context, histories, false, this)
        view!!.findViewById<ListView>(R.id.hotel_history_lv).setAdapter(adapter)

        view!!.findViewById<MySwipeRefreshLayout>(R.id.hotel_history_srl_refresh).initRefresh()
        onRefresh()
    }

    override fun onRefresh() {
        if (isIdle) {
            isIdle = false
            view!!.findViewById<MySwipeRefreshLayout>(R.id.hotel_history_srl_refresh).setRefreshing(true)
            // Relies on initView having run first, because adapter is lateinit.
            adapter.clear()
            requestHistory()
        }
    }

    private fun requestHistory() {
        RequestFactory
                .get<ResultResponse<ArrayList<HotelHistory>>>(ApiUrls.hotelViewHistoriesIndexUrl())
                .tag(javaClass.simpleName + "_hotel_history_list")
                .execute(object : DialogCallback<ResultResponse<ArrayList<HotelHistory>>>(context) {
                    override fun onSuccess(response: HttpResponse<ResultResponse<ArrayList<HotelHistory>>>) {
                        val result = response.body().data
                        if (result != null && result.isNotEmpty()) {
                            histories.addAll(result)
                        }
                        if (histories.isNotEmpty()) {
                            // Only the first group gets isShow set. The others keep the value they
                            // arrived with.
                            histories[0].isShow = true
                        }
                        onLoadFinished(true)
                    }

                    override fun onError(response: HttpResponse<ResultResponse<ArrayList<HotelHistory>>>) {
                        // A 200 status here is still treated as success, as in the collection
                        // list.
                        onLoadFinished(response.code() == 200)
                    }
                })
    }

    private fun onLoadFinished(success: Boolean) {
        isIdle = true
        adapter.notifyDataSetChanged()
        if (success) {
            if (histories.isEmpty()) {
                emptyLayout.show(View.VISIBLE, "暂无浏览记录")
            } else {
                emptyLayout.show(View.GONE)
            }
        } else {
            emptyLayout.show(View.VISIBLE, "网络连接失败")
        }
        // All load flags are set to false because the history comes in a single request, so there
        // is no further page.
        view!!.findViewById<MySwipeRefreshLayout>(R.id.hotel_history_srl_refresh).setLoadState(false,
                false, false, false)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.hotel_history_iv_select -> {
                // Toggles between all and none: if every group is selected, everything is cleared;
                // otherwise everything is selected. With no histories the loop finds nothing
                // unselected, so this is true, and a click clears everything and shows the
                // select-all label.
                val isAllSelected = isAllSelected()
                selectAll(!isAllSelected)
                updateSelectAllText(!isAllSelected)
            }

            R.id.hotel_history_tv_sure -> {
                deleteSelected()
            }
        }
    }

    /**
     * Checks group flags only. Children stay consistent because selectAll and toggleSelect set
     * them together with their group, and onChildItemClick recomputes the group from its children.
     */
    private fun isAllSelected(): Boolean {
        for (h in histories) {
            if (!h.isSelect) {
                return false
            }
        }
        return true
    }

    /**
     * Sets the flags at both levels so that groups and children agree, then redraws.
     */
    private fun selectAll(isSelect: Boolean) {
        for (h in histories) {
            h.isSelect = isSelect
            for (i in h.view_histories) {
                i.isSelect = isSelect
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun updateSelectAllText(isAllSelected: Boolean) {
        if (isAllSelected) {
            view!!.findViewById<TextView>(R.id.hotel_history_tv_select).text = "全不选"
            view!!.findViewById<ImageView>(R.id.hotel_history_iv_select).setImageResource(R.mipmap.icon_select_select)
        } else {
            view!!.findViewById<TextView>(R.id.hotel_history_tv_select).text = "全选"
            view!!.findViewById<ImageView>(R.id.hotel_history_iv_select).setImageResource(R.mipmap.icon_select_normal)
        }
    }

    /**
     * Entering edit mode resets the label and icon to the select-all state and shows the bottom
     * bar. Leaving edit mode hides the bar and clears every selection.
     */
    fun setEditMode(isEdit: Boolean) {
        adapter.selectable = isEdit
        if (isEdit) {
            view!!.findViewById<TextView>(R.id.hotel_history_tv_select).text = "全选"
            view!!.findViewById<ImageView>(R.id.hotel_history_iv_select).setImageResource(R.mipmap.icon_select_normal)
            view!!.findViewById<RelativeLayout>(R.id.hotel_history_rl_bottom).visibility = View.VISIBLE
            adapter.notifyDataSetChanged()
        } else {
            view!!.findViewById<RelativeLayout>(R.id.hotel_history_rl_bottom).visibility = View.GONE
            selectAll(false)
        }
    }

    /**
     * Flips one group and copies its new flag to all its children. The label switches to the
     * deselect form only when this selection completes the set, and switches back on any
     * deselection.
     */
    fun toggleSelect(pos: Int) {
        histories[pos].isSelect = !histories[pos].isSelect
        for (h in histories[pos].view_histories) {
            h.isSelect = histories[pos].isSelect
        }
        if (histories[pos].isSelect) {
            if (isAllSelected()) {
                updateSelectAllText(true)
            }
        } else {
            updateSelectAllText(false)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * pos is the group index and position the child index within it. In edit mode this toggles the
     * child and recomputes its group: with 3 children, 2 selected leaves the group unselected, and
     * selecting the third completes it. Outside edit mode it opens the hotel detail, assuming a
     * HotelBrowseActivity host.
     */
    fun onChildItemClick(pos: Int, position: Int) {
        if (adapter.selectable) {
            histories[pos].view_histories[position].isSelect = !histories[pos].view_histories[position].isSelect
            histories[pos].isSelect = countSelectedChildren(pos) == histories[pos].view_histories.size
            updateSelectAllText(isAllSelected())
            if (histories[pos].isSelect) {
                if (isAllSelected()) {
                    updateSelectAllText(true)
                }
            } else {
                updateSelectAllText(false)
            }
            adapter.notifyDataSetChanged()
        } else {
            (context as HotelBrowseActivity).openHotelDetail(histories[pos].view_histories[position].hotel_id)
        }
    }

    private fun countSelectedChildren(pos: Int): Int {
        var count = 0
        for (i in histories[pos].view_histories) {
            count = if (i.isSelect) count + 1 else count
        }
        return count
    }

    private fun deleteSelected() {
        val selected = ArrayList<HotelHistoryInfo>()
        for (h in histories) {
            for (s in h.view_histories) {
                if (s.isSelect) {
                    selected.add(s)
                }
            }
        }
        // When nothing is selected, a prompt is shown and no request is sent.
        if (selected.size == 0) {
            ToastUtils.show(context, "请选择需要删除的条目")
        } else {
            val strBuilder = StringBuffer()
            for (bean in selected) {
                strBuilder.append(bean.hotel_id + ",")
            }
            // Drops the trailing comma: children with ids 5 and 9 build "5,9,", which is sent as
            // "5,9".
            deleteHotels(strBuilder.substring(0, strBuilder.length - 1).toString())
        }
    }

    /**
     * Sends a DELETE for the comma-separated ids, using the same tag as the list request.
     */
    fun deleteHotels(ids: String) {
        RequestFactory
                .delete<ResultResponse<*>>(ApiUrls.hotelViewHistoriesUrl(ids))
                .tag(javaClass.simpleName + "_hotel_history_list")
                .execute(object : DialogCallback<ResultResponse<*>>(context, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                        ToastUtils.show(this@HotelHistoryFragment.context, "删除成功")
                        (this@HotelHistoryFragment.context as HotelBrowseActivity).onBackPressed()
                        onRefresh()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<*>>) {
                        // On failure only the exception message is shown. The selections and the
                        // list stay as they were.
                        ToastUtils.show(this@HotelHistoryFragment.context, response.exception.message)
                    }
                })
    }
}
