/*
 * Shows the approval home screen: a paged list of approval records, three counter badges, entry
 * buttons to the approval lists, and a dialog for starting a new request. Refresh and
 * scroll-to-bottom both go through requestList, which fetches one page into the shared details
 * list and also refreshes the badge counts. showResult then redraws the adapter, empty view and
 * footer. The fields page and canRequest together ensure only one list request runs at a time and
 * decide whether another page is worth asking for. Every screen action first requires a logged-in
 * user and a host activity of type MainActivityKT.
 */
package com.elrevex.enterprisehouse100.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.LoginActivityKT
import com.elrevex.enterprisehouse100.activity.MainActivityKT
import com.elrevex.enterprisehouse100.approval.ApprovalListener
import com.elrevex.enterprisehouse100.approval.ApprovalTypeChoiceDialog
import com.elrevex.enterprisehouse100.approval.activity.ApprovalCreateNewActivity
import com.elrevex.enterprisehouse100.approval.activity.ApprovalDetailActivity
import com.elrevex.enterprisehouse100.approval.activity.ApprovalListActivity
import com.elrevex.enterprisehouse100.approval.adapter.ApprovalDetailAdapter
import com.elrevex.enterprisehouse100.approval.bean.ApprovalMessage
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalDetail
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.bean.user.UserCompany
import com.elrevex.enterprisehouse100.bus.activity.BusBookActivityKT
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.express.activity.ExpressActivity
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneBookActivity
import com.elrevex.enterprisehouse100.flight.international.activity.FlightHomeActivity
import com.elrevex.enterprisehouse100.hotel.activity.HotelBookActivity
import com.elrevex.enterprisehouse100.hotel.wight.FacilityView
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest
import com.elrevex.enterprisehouse100.jd.activity.JDActivity
import com.elrevex.enterprisehouse100.reception.activity.ReceptionActivity
import com.elrevex.enterprisehouse100.train.activity.TrainHomeActivityKT
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.EmptyLayout
import com.elrevex.enterprisehouse100.view.MyListView
import com.elrevex.enterprisehouse100.view.OnScrollListener
import com.elrevex.enterprisehouse100.view.SmartScrollView
import com.elrevex.enterprisehouse100.view.TextBorderView

class ApprovalFragmentKT : BaseFragmentKT(), SwipeRefreshLayout.OnRefreshListener, ApprovalTypeChoiceDialog.OnTypeChoiceListener {
    private lateinit var typeChoiceDialog: ApprovalTypeChoiceDialog
    private lateinit var emptyLayout: EmptyLayout
    private lateinit var adapter: ApprovalDetailAdapter
    /**
     * Backing list handed to the adapter in initView, so changing it and then calling
     * notifyDataSetChanged updates the rows on screen.
     */
    private val details = ArrayList<ApprovalDetail>()
    /**
     * Number of the last page loaded successfully. onRefresh resets it to 0, and each successful
     * response increments it, so after the first page it is 1.
     */
    private var page = 1
    /**
     * Request gate: onRefresh and loadMore set it to false, and only showResult sets it back to
     * true. Overlapping refreshes and load-mores are therefore dropped, not queued.
     */
    private var canRequest = true
    private lateinit var footer: View
    private lateinit var footerText: TextView
    private lateinit var footerProgress: ProgressBar

    override fun getLayoutId(): Int {
        return R.layout.fragment_approval
    }

    override fun initView() {
        view!!.findViewById<FacilityView>(R.id.fv_approval_myapro).setOnClickListener(this)
        view!!.findViewById<FacilityView>(R.id.fv_approval_send).setOnClickListener(this)
        view!!.findViewById<FacilityView>(R.id.fv_approval_copy_to).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.approval_rl_add).setOnClickListener(this)
        view!!.findViewById<SwipeRefreshLayout>(R.id.approval_srl_refresh).setColorSchemeResources(R.color.text_main_blue, R.color.text_main_blue, R.color.text_main_blue)
        view!!.findViewById<SwipeRefreshLayout>(R.id.approval_srl_refresh).setOnRefreshListener(this)


        // Created once per view; onClick shows it and onTypeChoice dismisses it.
        typeChoiceDialog = ApprovalTypeChoiceDialog(context, this)
        emptyLayout = EmptyLayout(context, rootView)
        emptyLayout.setEmptyText("暂无审批信息")
        // The adapter holds the same details list instance rather than a copy.
        adapter = ApprovalDetailAdapter(context, this.details, ApprovalListenerImpl())
        view!!.findViewById<MyListView>(R.id.approval_list).adapter = adapter


        //底部布局view
        this.footer = LayoutInflater.from(context).inflate(R.layout.layout_footer, null, false)
        this.footerProgress = footer.findViewById(R.id.footer_pb_progress)
        this.footerText = footer.findViewById(R.id.footer_tv_state)

        // The footer shows paging state; showResult sets its visibility and text after each
        // response.
        view!!.findViewById<MyListView>(R.id.approval_list).addFooterView(footer)

        view!!.findViewById<SmartScrollView>(R.id.approval_ssv).setScanScrollChangedListener(object : SmartScrollView.OnScanScrollChangedListener {
            override fun onScrollTop() {

            }

            // Fires when the scroll view reaches its end, which is the only trigger for loading
            // further pages.
            override fun onReachBottom() {
                //已加载的页都是满页时，加载下一页
                if (page >= 1) if (details.size >= page * 10)
                    loadMore()

            }
        })

    }

    /**
     * Runs on every resume, so the scroll listener is replaced rather than stacked. The cast fails
     * if the host activity is not MainActivityKT.
     */
    override fun onResume() {
        super.onResume()
        (context as MainActivityKT).setImmerseLayout(view!!.findViewById<LinearLayout>(R.id.toolbar_contain))
        view!!.findViewById<SmartScrollView>(R.id.approval_ssv).setOnScrollListener(object : OnScrollListener{
                override fun onScrollChanged(scrollY: Int) {
                    (context as MainActivityKT).setStatusBarColor2(ContextCompat.getColor(context, R.color.transparent_black_alpha_00))
                    updateTopBackground(scrollY)
                }
        })

    }

    /**
     * Shrinks the header image as the content scrolls. With a toolbar height of 132, the threshold
     * is 432 - 132 = 300. A scrollY of 100 gives a height of 332, any value of 300 or more pins it
     * to 132, and 0 or below restores 432.
     */
    private fun updateTopBackground(scrollY: Int) {
        // Once the content scrolls past the threshold, the image collapses to exactly the toolbar
        // height.
        if (scrollY >= 432 - view!!.findViewById<LinearLayout>(R.id.toolbar_contain).height) {
            val layoutParams = view!!.findViewById<ImageView>(R.id.approval_iv_top_bg).layoutParams
            layoutParams.height = view!!.findViewById<LinearLayout>(R.id.toolbar_contain).height
            view!!.findViewById<ImageView>(R.id.approval_iv_top_bg).requestLayout()
        } else if (scrollY <= 0 || scrollY > 432 - view!!.findViewById<LinearLayout>(R.id.toolbar_contain).height) {
            val layoutParams = view!!.findViewById<ImageView>(R.id.approval_iv_top_bg).layoutParams
            layoutParams.height = 432
            view!!.findViewById<ImageView>(R.id.approval_iv_top_bg).requestLayout()
        } else {
            val layoutParams = view!!.findViewById<ImageView>(R.id.approval_iv_top_bg).layoutParams
            layoutParams.height = 432 - scrollY
            view!!.findViewById<ImageView>(R.id.approval_iv_top_bg).requestLayout()
        }
    }

    /**
     * When isActive() returns true, a logged-in user gets a fresh reload. Otherwise the list is
     * emptied and the empty view is shown, so data from a previous session does not remain.
     */
    override fun onVisibilityChanged() {
        (context as MainActivityKT).setStatusBarColor2(ContextCompat.getColor(context, R.color.transparent_black_alpha_00))

        if (isActive()) {
            if ((context as MainActivityKT).isLoggedIn()) {
                onRefresh()
            } else {
                details.clear()
                adapter.notifyDataSetChanged()
                emptyLayout.show(View.VISIBLE)
            }
        }
    }

    /**
     * Restarts paging from page 1, but only if no list request is in flight.
     */
    override fun onRefresh() {
        if (canRequest) {
            canRequest = false
            // Set to 0 so that the increment on success makes it 1, matching the page just
            // fetched.
            page = 0

            // Shows the spinner even when the refresh came from onVisibilityChanged rather than a
            // swipe; showResult hides it again.
            view!!.findViewById<SwipeRefreshLayout>(R.id.approval_srl_refresh).isRefreshing = true
            adapter.clear()
            requestList(1)
        }
    }

    /**
     * Asks for the page after the last loaded one. page is not advanced here, only when the
     * response succeeds.
     */
    private fun loadMore() {
        if (canRequest) {
            canRequest = false
            requestList(page + 1)
        }
    }

    /**
     * Issues two independent GET requests: the list page for pageNo, and the badge counts. Both
     * run on refresh and on every load-more.
     */
    fun requestList(pageNo: Int) {
        // The tag is built from the class name plus a suffix, so the two requests carry different
        // tags.
        val request = RequestFactory.get<ResultResponse<List<ApprovalDetail>>>(ApiUrls.approvalList(pageNo)).tag(javaClass.simpleName + "_get_approval_list") as GetRequest<ResultResponse<List<ApprovalDetail>>>
        request.execute(object : DialogCallback<ResultResponse<List<ApprovalDetail>>>(context) {
            override fun onSuccess(response: HttpResponse<ResultResponse<List<ApprovalDetail>>>) {
                val result = response.body()
                val list = result.data
                // Only a first-page response replaces the data; any later page is appended to it.
                if (pageNo == 1) {//重新获取订单第一页
                    details.clear()
                }
                // On success, page advances even when the list comes back null or empty. In that
                // case the full-page check in showResult fails and the footer reports that
                // everything is loaded.
                page++
                if (list != null && list.isNotEmpty()) {
                    details.addAll(list)
                }
                showResult(true)
            }

            override fun onError(response: HttpResponse<ResultResponse<List<ApprovalDetail>>>) {
                // A failure leaves page unchanged and still reopens the gate through showResult. A
                // 200 status is displayed like a success with the current data, and any other
                // status shows the empty view.
                showResult(response.code() == 200)
            }
        })


        // Not controlled by canRequest, so a count request is sent for every list request.
        val request1 = RequestFactory.get<ResultResponse<ApprovalMessage>>(ApiUrls.approvalMessage).tag(javaClass.simpleName + "_get_approval_message") as GetRequest<ResultResponse<ApprovalMessage>>
        request1.execute(object : DialogCallback<ResultResponse<ApprovalMessage>>(context) {
            override fun onSuccess(response: HttpResponse<ResultResponse<ApprovalMessage>>) {
                val result = response.body()
                // The view check matters because the response can arrive after the fragment's view
                // is gone. A null data object leaves the badges as they were.
                if (result.data != null && view != null) {
                    // Each badge is shown with its number only when the count is positive, and
                    // hidden otherwise. The same rule applies to the other two counters.
                    if (result.data.cc_to_my > 0) {
                        view!!.findViewById<TextBorderView>(R.id.tv_copy_message).visibility = View.VISIBLE
                        view!!.findViewById<TextBorderView>(R.id.tv_copy_message).setText("" + result.data.cc_to_my)
                    } else {
                        view!!.findViewById<TextBorderView>(R.id.tv_copy_message).visibility = View.GONE
                    }

                    if (result.data.my_approve > 0) {
                        view!!.findViewById<TextBorderView>(R.id.tv_myapprovel_message).visibility = View.VISIBLE
                        view!!.findViewById<TextBorderView>(R.id.tv_myapprovel_message).setText("" + result.data.my_approve)
                    } else {
                        view!!.findViewById<TextBorderView>(R.id.tv_myapprovel_message).visibility = View.GONE
                    }

                    if (result.data.my_submit > 0) {
                        view!!.findViewById<TextBorderView>(R.id.tv_send_message).visibility = View.VISIBLE
                        view!!.findViewById<TextBorderView>(R.id.tv_send_message).setText("" + result.data.my_submit)
                    } else {
                        view!!.findViewById<TextBorderView>(R.id.tv_send_message).visibility = View.GONE
                    }

                }
            }

            override fun onError(response: HttpResponse<ResultResponse<ApprovalMessage>>) {

            }

        })
    }


    /**
     * Called after every list response, success or not, and the only place that clears the request
     * gate. b chooses between displaying the loaded data and falling back to the empty view.
     */
    private fun showResult(b: Boolean) {
        canRequest = true
        adapter.notifyDataSetChanged()
        if (b) {
            if (details.isEmpty()) {
                emptyLayout.show(View.VISIBLE, "暂无审批信息")
            } else {
                emptyLayout.show(View.GONE)
            }

            if (details.size > 0) {
                footer.visibility = View.VISIBLE
                //跟pager对比
                if (details.size >= page * 10) {//可能是有更多的
                    footerProgress.visibility = View.VISIBLE
                    footerText.text = "加载中..."
                } else {//没有更多数据啦
                    footerProgress.visibility = View.GONE
                    footerText.text = "已加载全部"
                }
            } else {
                footer.visibility = View.GONE
            }
        } else {
            emptyLayout.show(View.VISIBLE, "暂无审批信息")
            footer.visibility = View.GONE
        }

        // Uses a safe call because the response may arrive after the view is destroyed.
        view?.findViewById<SwipeRefreshLayout>(R.id.approval_srl_refresh)?.isRefreshing = false
    }

    /**
     * Every clickable item goes to the login screen when the user is not logged in, so the
     * branches below assume a session exists.
     */
    override fun onClick(v: View) {
        if (!(context as MainActivityKT).isLoggedIn()) {
            startActivity(Intent(context, LoginActivityKT::class.java))
        } else {
            when (v.id) {
                R.id.approval_rl_add -> {//点击发起申请

                    //跳转时先 判断当前用户是否 已经没有公司了
                    val company = UserCompany.getUserCompany(context)
                    // Blocks new requests when there is no stored company, or when its name or
                    // phone is empty or contains one of the listed markers.
                    if (company == null || StringUtils.isEmpty(company.name) || company.name.contains("您还未加入企业哦")
                            || company.name.contains("ExampleCompany") || StringUtils.isEmpty(company.phone) || company.phone.contains("10000000000")) {
                        //未绑定 或 加入了企业 弹窗
                        DialogUtils.showDialog(context, "请先创建或者加入一个公司", "我知道了")
                    } else if ("未审核" == company.state || "未验证" == company.state || "未通过" == company.state) {
                        //等待企业审核中 弹窗
                        DialogUtils.showDialog(context, "等待企业审核中...", "我知道了")
                    } else if ("已离职" == company.state) {
                        //企业已离职 弹窗
                        DialogUtils.showDialog(context, "当前企业已离职，请切换别的企业", "我知道了")
                    } else {
                        //正常 进行跳转
                        val items = arrayOf("taxi", "car", "train", "flight", "inter_flight", "bus", "hotel", "jd", "express")//跳转类型
                        // The dialog reports the user's choice back through onTypeChoice.
                        typeChoiceDialog.show()
                    }
                }
                // The three list entries open the same activity. They differ only in the "type"
                // extra, whose values match the counter field names used for the badges.
                R.id.fv_approval_myapro -> {//我的审批
                    val intentMyApprovel = Intent(context, ApprovalListActivity::class.java)
                    intentMyApprovel.putExtra("type", "my_approve")
                    startActivity(intentMyApprovel)
                }
                R.id.fv_approval_send -> {// 我发起的
                    val intentMyApprovel = Intent(context, ApprovalListActivity::class.java)
                    intentMyApprovel.putExtra("type", "my_submit")
                    startActivity(intentMyApprovel)
                }
                R.id.fv_approval_copy_to -> {//抄送至我的

                    val intentCopyto = Intent(context, ApprovalListActivity::class.java)
                    intentCopyto.putExtra("type", "cc_to_my")
                    startActivity(intentCopyto)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Only onGotoDetail does anything here, opening the detail screen by record id; the other
     * callbacks have empty bodies.
     */
    private inner class ApprovalListenerImpl : ApprovalListener {
        override fun onGotoDetail(detail: ApprovalDetail) {
            val intent = Intent(context, ApprovalDetailActivity::class.java)
            intent.putExtra("id", detail.id)
            startActivity(intent)
        }

        override fun onCancel(t: Any?) {

        }

        override fun onDelete(t: Any?) {

        }

        override fun onNextAp(t: Any?) {

        }

        override fun onAgree(t: Any?) {

        }

        override fun onRefuse(t: Any?) {

        }

        override fun onGotoTrace(id: String) {

        }

        override fun onGotoCategory(status: String) {

        }

    }

    /**
     * Builds a new, separate instance with the given arguments; it does not use the fields of the
     * instance it is called on.
     */
    fun newFragment(args: Bundle): BaseFragmentKT {
        val approvalFragment = ApprovalFragmentKT()
        approvalFragment.arguments = args
        return approvalFragment
    }

    /**
     * Dismisses the dialog, then matches the chosen label text. Only the car entry opens the
     * approval form, with orderType "interim_car"; the other entries open their booking screens,
     * and an unmatched label does nothing.
     */
    override fun onTypeChoice(position: Int, type: String) {
        typeChoiceDialog.dismiss()
        when (type) {
            "用车" -> {//用车
                val i1 = Intent(context, ApprovalCreateNewActivity::class.java)
                i1.putExtra("orderType", "interim_car")
                startActivity(i1)
            }
            "火车票" -> {//火车票
                val i1 = Intent(context, TrainHomeActivityKT::class.java)
                startActivity(i1)
            }
            "汽车票" -> {//汽车票
                val i1 = Intent(context, BusBookActivityKT::class.java)
                startActivity(i1)
            }
            "酒店" -> {//酒店
                val i1 = Intent(context, HotelBookActivity::class.java)
                startActivity(i1)
            }
            "采购" -> {//采购
                val i1 = Intent(context, JDActivity::class.java)
                startActivity(i1)
            }
            "国内机票" -> {//国内机票
                val i1 = Intent(context, PlaneBookActivity::class.java)
                startActivity(i1)
            }
            "国际机票" -> {//国际机票
                startActivity(Intent(context, FlightHomeActivity::class.java))
            }
            "快递" -> {//快递
                val i1 = Intent(context, ExpressActivity::class.java)
                startActivity(i1)

            }
            "接送机" -> {//接送机
                val i1 = Intent(context, ReceptionActivity::class.java)
                startActivity(i1)
            }

        }
    }
}
