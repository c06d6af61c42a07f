/*
 * Shows one approval request fetched from the server and lets the user act on it. onCreate
 * inflates the layout and calls onSureClicked to wire views, adapters and click targets. Each
 * onResume calls isLightColor, which downloads the detail, stores it in approvalDetail and passes
 * it to renderDetail. renderDetail fills the header, sets the action bar through
 * updateStatusAndButtons, draws either the interim-car card or the generic service card for the
 * first item, and refreshes the process and copy lists. Button taps in onClick call
 * ApprovalActions with approvalDetail.id, so they need a loaded detail; results with request codes
 * 100 and 200 come back through onActivityResult and trigger a reload.
 */
package com.elrevex.enterprisehouse100.approval.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.approval.adapter.ApprovalDetailApprovalAdapter
import com.elrevex.enterprisehouse100.approval.adapter.ApprovalDetailAttachmentAdapter
import com.elrevex.enterprisehouse100.approval.adapter.ApprovalDetailCopyPersonAdapter
import com.elrevex.enterprisehouse100.approval.bean.ApprovalPerson
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalCopyUser
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalDetail
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalItemDetail
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalItems
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalProcesses
import com.elrevex.enterprisehouse100.app.HttpConfig
import com.elrevex.enterprisehouse100.approval.ApprovalActions
import com.elrevex.enterprisehouse100.approval.helper.ApprovalDataHelper
import com.elrevex.enterprisehouse100.bean.Prompt
import com.elrevex.enterprisehouse100.bean.ServiceItem
import com.elrevex.enterprisehouse100.bean.user.UserInfo
import com.elrevex.enterprisehouse100.bus.activity.BusBookActivityKT
import com.elrevex.enterprisehouse100.bus.activity.BusOrderDetailActivityKT
import com.elrevex.enterprisehouse100.bus.bean.create.BusOrder
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.car.activity.CarHomeActivity
import com.elrevex.enterprisehouse100.car.activity.CarOrderDetailActivityKT
import com.elrevex.enterprisehouse100.car.bean.order.CarOrder
import com.elrevex.enterprisehouse100.express.activity.ExpressActivity
import com.elrevex.enterprisehouse100.express.activity.ExpressOrderInfoActivity
import com.elrevex.enterprisehouse100.express.bean.ExpressOrderDetailBean
import com.elrevex.enterprisehouse100.flash.bean.FlashOrder
import com.elrevex.enterprisehouse100.flash.FlashOrderDetailActivity
import com.elrevex.enterprisehouse100.flash.FlashSendActivity
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewInfoActivity
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneServiceActivity
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean
import com.elrevex.enterprisehouse100.flight.international.activity.FlightInfoActivity
import com.elrevex.enterprisehouse100.flight.international.activity.FlightServiceActivity
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderBean
import com.elrevex.enterprisehouse100.hotel.activity.HotelBookActivity
import com.elrevex.enterprisehouse100.hotel.activity.HotelOrderInfoActivity
import com.elrevex.enterprisehouse100.hotel.bean.HotelOrderInfoBean
import com.elrevex.enterprisehouse100.http.BaseBean
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.jd.activity.JDActivity
import com.elrevex.enterprisehouse100.jd.activity.JDOrderDetailActivity
import com.elrevex.enterprisehouse100.jd.bean.JDOrder
import com.elrevex.enterprisehouse100.reception.activity.EstimateOrderDetailActivity
import com.elrevex.enterprisehouse100.reception.activity.ReceptionActivity
import com.elrevex.enterprisehouse100.reception.bean.Reception
import com.elrevex.enterprisehouse100.train.activity.TrainOrderDetailActivityKT
import com.elrevex.enterprisehouse100.train.activity.TrainRobBookActivityKT
import com.elrevex.enterprisehouse100.train.activity.TrainRobDetailActivityKT
import com.elrevex.enterprisehouse100.train.activity.TrainServiceActivityKT
import com.elrevex.enterprisehouse100.train.bean.TrainOrderList
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.ImageLoader
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.CircleImageView

import java.io.Serializable
import java.lang.reflect.Type
import java.util.ArrayList

/**
 * The activity passes itself to setOnClickListener and overrides onClick, so every wired view is
 * routed through the single when-dispatch in onClick.
 */
class ApprovalDetailActivity : BaseActivity() {

    /**
     * All three adapters are created in onSureClicked, so they exist only after onCreate has run;
     * touching one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var approvalAdapter: ApprovalDetailApprovalAdapter
    private lateinit var copyPersonAdapter: ApprovalDetailCopyPersonAdapter
    private lateinit var attachmentAdapter: ApprovalDetailAttachmentAdapter

    /**
     * Assigned only by a successful fetch in isLightColor. onClick, requestPrompt, fetchOrderInfo
     * and onActivityResult all read it, so any of those paths that runs before the first response
     * arrives throws UninitializedPropertyAccessException.
     */
    private lateinit var approvalDetail: ApprovalDetail
    private lateinit var itemDetail: ApprovalItemDetail

    /**
     * These two lists are handed to the adapters in onSureClicked. renderProcessesAndCopyUsers
     * clears and refills the same instances, then notifies, so the adapters never need to be
     * replaced.
     */
    private val approvalProcesses = ArrayList<ApprovalProcesses>()
    private val copyUsers = ArrayList<ApprovalCopyUser>()
    /**
     * Reads the approval id from the launching intent on first access and caches it for the
     * activity's lifetime. Because of extras!!, the activity must be started with a non-null
     * extras bundle, or the first call to getApprovalId throws.
     */
    private val idLazy = lazy {
        this@ApprovalDetailActivity.intent.extras!!.getInt("")
    }

    /**
     * 审批操作按钮的布局集合
     */
    private lateinit var approvalStatusViews: ArrayList<RelativeLayout>

    /**
     * Initializes the image loader before the layout is set, so avatar loading in renderDetail can
     * rely on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImageLoader.init(this)
        setContentView(R.layout.activity_approval_new_detail)
        // This must run before any render, because renderDetail uses the adapters and
        // approvalStatusViews that it creates.
        onSureClicked()
    }

    override fun onResume() {
        super.onResume()
        // onResume runs after onCreate and after returning from any screen opened here, so the
        // detail is loaded on first show and refreshed every time the user comes back.
        isLightColor(getApprovalId())

    }

    /**
     * 初始化控件
     */
    fun onSureClicked() {
        // Despite its name, this only sets up the screen: it collects the seven action layouts,
        // gives the three RecyclerViews their layout managers and adapters, and registers the
        // activity as click listener. It needs setContentView to have run first.
        val layout1 = findViewById<RelativeLayout>(R.id.rl_commit_approval)
        val layout2 = findViewById<RelativeLayout>(R.id.rl_agree_approval)
        val layout3 = findViewById<RelativeLayout>(R.id.rl_refuse_approval)
        val layout4 = findViewById<RelativeLayout>(R.id.rl_comment_approval)
        val layout5 = findViewById<RelativeLayout>(R.id.rl_deliver_approval)
        val layout6 = findViewById<RelativeLayout>(R.id.rl_withdraw_approval)
        val layout7 = findViewById<RelativeLayout>(R.id.rl_reminder_approval)

        // These are kept in one list so updateStatusAndButtons can decide whether the whole action
        // bar should be visible. The order does not affect that check.
        approvalStatusViews = arrayListOf(layout1,layout2,layout3,layout4,layout5,layout6,layout7)

        // One variable is reused for three RecyclerViews. Approvers are shown as a vertical list;
        // copy recipients and attachments use four-column grids.
        var recyclerView = findViewById<RecyclerView>(R.id.recycle_approval_people)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView = findViewById(R.id.recycle_copy_people)
        recyclerView.layoutManager = GridLayoutManager(this, 4)

        // Each adapter is built from the activity's own backing list, which later renders refill
        // in place.
        approvalAdapter = ApprovalDetailApprovalAdapter(R.layout.item_approval_detail_approval_person, approvalProcesses)
        copyPersonAdapter = ApprovalDetailCopyPersonAdapter(R.layout.item_approval_detail_copy_person, copyUsers)

        recyclerView = findViewById(R.id.recycle_approval_people)
        recyclerView.adapter = approvalAdapter
        recyclerView = findViewById(R.id.recycle_copy_people)
        recyclerView.adapter = copyPersonAdapter

        recyclerView = findViewById(R.id.recycle_approval_detail_pic)
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        // The attachment adapter starts empty. renderDetail supplies its data through setNewData
        // on each load.
        attachmentAdapter = ApprovalDetailAttachmentAdapter(this, R.layout.item_approval_detail_attachment)
        recyclerView = findViewById(R.id.recycle_approval_detail_pic)
        recyclerView.adapter = attachmentAdapter

        findViewById<ImageView>(R.id.img_back).setOnClickListener(this)
        findViewById<ImageView>(R.id.img_share).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_car_type).setOnClickListener(this)

        findViewById<RelativeLayout>(R.id.rl_commit_approval).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_agree_approval).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_refuse_approval).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_comment_approval).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_deliver_approval).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_withdraw_approval).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_reminder_approval).setOnClickListener(this)

        for (layout in approvalStatusViews) {
            layout.setOnClickListener(this)
        }

    }

    /**
     * 获取审批详情
     */
    fun isLightColor(approveId: Int) {
        // Requests the detail for the given id. On success it caches the body's data in
        // approvalDetail and renders it; on failure it shows the exception message in a dialog.
        // The tag string identifies this request type.
        RequestFactory.get<ResultResponse<ApprovalDetail>>(HttpConfig.approveUrl(approveId))
                .tag(javaClass.simpleName + "_get_approval_detail")
                .execute(object : DialogCallback<ResultResponse<ApprovalDetail>>(activityContext, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<ApprovalDetail>>) {
                        approvalDetail = response.body().data
                        renderDetail(approvalDetail)
                    }

                    override fun onError(response: HttpResponse<ResultResponse<ApprovalDetail>>) {
                        DialogUtils.showDialog(activityContext, response.exception.message, "")
                    }
                })
    }


    private fun renderDetail(detail: ApprovalDetail?) {
        // A null detail leaves the screen exactly as it was.
        if (detail != null) { // 申请信息
            findViewById<TextView>(R.id.tv_approval_no).text = detail.no
            // Shows the applicant's name, or the phone number when the name is empty.
            if (StringUtils.isNotEmpty(detail.user_name))
                findViewById<TextView>(R.id.tv_name).text = detail.user_name
            else
                findViewById<TextView>(R.id.tv_name).text = detail.user_phone
            findViewById<TextView>(R.id.tv_approval_status).text = detail.status_i18n
            // Status colour and action buttons are set before the service section is drawn.
            updateStatusAndButtons(detail)
            val memberName = detail.sourceable_type
            findViewById<TextView>(R.id.tv_cost_of_belong).text = memberName
            findViewById<TextView>(R.id.tv_reason_for_leave).text = detail.category_i18n
            findViewById<TextView>(R.id.tv_supplementary_instruction).text = detail.description
            val userAvatarUrl = detail.user_avatar_url
            // The avatar is requested only when a URL is present. Otherwise the view keeps
            // whatever image it had.
            if (userAvatarUrl != null) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(userAvatarUrl, findViewById<CircleImageView>(R.id.civ_avatar))
            }
            // Replaces the attachment grid's content with this detail's attachments on every load.
            attachmentAdapter.setNewData(detail.attachments)

            // 服务信息
            if (detail.items!=null && detail.items.size > 0) {
                // Interim-car items get their own card. The generic card is hidden and the car-use
                // entry may be shown.
                if (detail.items[0].itemable_type.equals("interim_car")) {
                    findViewById<TextView>(R.id.tv_approval_type).setText("")
                    val item = detail.items[0]
                    findViewById<CardView>(R.id.card_type_other).visibility = View.GONE
                    findViewById<CardView>(R.id.card_car).visibility = View.VISIBLE
                    // 判断是否是申请人
                    if (detail.status == "approved" && detail.user_id == UserInfo.getUserInfo(this).id) {
                        if (ServiceItem.containService(activityContext, ""))
                            findViewById<LinearLayout>(R.id.ll_car_type).visibility = View.VISIBLE
                        else
                            findViewById<LinearLayout>(R.id.ll_car_type).visibility = View.GONE
                    } else {
                        findViewById<LinearLayout>(R.id.ll_car_type).visibility = View.GONE
                    }
                    // Shows the usage counter as used/total in brackets; for example, use_count 2
                    // and total_count 5 gives "[2/5]".
                    findViewById<TextView>(R.id.tv_car_num).text = "[" + item.detail.use_count + "/" + item.detail.total_count + "]"
                    // 判断用车次数
                    val millisecondNew = DateUtils.parseDate(item.detail.end_at,"yyyy-MM-dd HH:mm:ss").time
                    val millisecond1 = System.currentTimeMillis()
                    // The entry is clickable only while both conditions hold: the end time is
                    // still ahead and uses remain. For example, 5 of 5 uses disables it even
                    // before the end time.
                    findViewById<LinearLayout>(R.id.ll_car_type).isEnabled = (millisecond1 < millisecondNew) && (item.detail.use_count < item.detail.total_count)
                    // The hint text is chosen by precedence. Inside the window with uses left
                    // comes first, then exhausted uses, then an expired window. When uses are
                    // exhausted and time has also passed, the use-count branch wins and the expiry
                    // text is not shown.
                    if (millisecond1 < millisecondNew && item.detail.use_count < item.detail.total_count) {
                        findViewById<TextView>(R.id.tv_yongche_wenan).text = ""
                    } else if (item.detail.use_count >= item.detail.total_count) {
                        findViewById<TextView>(R.id.tv_yongche_wenan).text = ""
                    } else if (millisecond1 >= millisecondNew) {
                        findViewById<TextView>(R.id.tv_yongche_wenan).text = "用车时间已过"
                    }

                    findViewById<TextView>(R.id.tv_passenger_information).text = item.detail.user_name + " " + item.detail.user_phone
                    // Joins city names with commas and no trailing comma; cities A, B and C
                    // produce "A,B,C". A null or empty list produces an empty string.
                    val citys = StringBuilder()
                    if (item.detail.cities != null && item.detail.cities.isNotEmpty()) {
                        for ((i, city) in item.detail.cities.withIndex()) {
                            if (i != item.detail.cities.size - 1)
                                citys.append(city.name + ",")
                            else
                                citys.append(city.name)
                        }
                    }
                    findViewById<TextView>(R.id.tv_city_car).text = citys.toString()
                    // A negative total_count leaves the field's previous text unchanged.
                    if (item.detail.total_count > -1) {
                        findViewById<TextView>(R.id.tv_use_car_time).text = item.detail.total_count.toString() + ""
                    }
                    // Takes the first 11 characters, which for a yyyy-MM-dd HH:mm:ss value is the
                    // date plus the following space. A null value shows null, and a string shorter
                    // than 11 characters throws StringIndexOutOfBoundsException.
                    findViewById<TextView>(R.id.tv_start_time).text = item.detail.begin_at?.substring(0, 11)
                    findViewById<TextView>(R.id.tv_end_time).text = item.detail.end_at?.substring(0, 11)
                    // Allowed car types are joined the same way as the cities.
                    val typeName = StringBuilder()
                    if (item.detail.types != null && item.detail.types.isNotEmpty()) {
                        for ((i, type) in item.detail.types.withIndex()) {
                            if (i != item.detail.types.size - 1)
                                typeName.append(type.name + ",")
                            else
                                typeName.append(type.name)
                        }
                    }
                    findViewById<TextView>(R.id.tv_available_car_type).text = typeName.toString()
                } else {
                    // Every non-car item uses the generic card, and the car-use entry is hidden.
                    findViewById<TextView>(R.id.tv_approval_type).setText("")
                    findViewById<CardView>(R.id.card_car).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_car_type).visibility = View.GONE
                    findViewById<CardView>(R.id.card_type_other).visibility = View.VISIBLE
                    val item = detail.items[0]

                    // The payment-status row appears only when the item's status is one_failure or
                    // failure.
                    if (item.status.equals("one_failure") || item.status.equals("failure")) {
                        findViewById<LinearLayout>(R.id.ll_pay_status).visibility = View.VISIBLE
                    } else {
                        findViewById<LinearLayout>(R.id.ll_pay_status).visibility = View.GONE
                    }

                    // The "pay again" button appears only when three things hold: the approval is
                    // approved, the viewer is the applicant, and the item is in a failure state.
                    // The status reason text is written only for approved approvals.
                    if(detail.status.equals("approved")){
                        findViewById<TextView>(R.id.tv_pay_status_reason).text = item.status_i18n
                        if (detail.user_id == UserInfo.getUserInfo(this).id) {
                            if (item.status.equals("one_failure") || item.status.equals("failure")) {
                                findViewById<TextView>(R.id.tv_pay_again).visibility = View.VISIBLE
                            } else {
                                findViewById<TextView>(R.id.tv_pay_again).visibility = View.GONE
                            }
                        } else {
                            findViewById<TextView>(R.id.tv_pay_again).visibility = View.GONE
                        }
                    }else{
                        findViewById<TextView>(R.id.tv_pay_again).visibility = View.GONE
                    }


                    // Concatenating with an empty string turns the amount into text; for example,
                    // 12.5 becomes "12.5".
                    findViewById<TextView>(R.id.tv_price).text = "" + item.expect_amount
                    findViewById<TextView>(R.id.tv_service_name).text = item.itemable_type_i18n

                    // Fills the overrun-reason block before the overrun-description block below.
                    renderOverrunReason(item)

                    // 处理超标说明
                    val transfinite_description = StringBuffer()
                    for (str in item.transfinite_description)
                        transfinite_description.append(str + "\n")
                    if (StringUtils.isEmpty(transfinite_description.toString())) {
                        findViewById<LinearLayout>(R.id.ll_overrun_explain).visibility = View.GONE
                    } else {
                        findViewById<LinearLayout>(R.id.ll_overrun_explain).visibility = View.VISIBLE
                    }
                    findViewById<TextView>(R.id.tv_overrun_explain).text = transfinite_description.toString()

                    // 前往订单
                    bindServiceActions(item)

                }

            }

            // 流程
            renderProcessesAndCopyUsers(detail)
        }
    }



    /**
     * 获取提示
     */
    private fun requestPrompt(serviceItem: ServiceItem) {
        // Fetches the notice for the service's module type, then decides whether to open the
        // car-booking screen. When a prompt with a title has frequency "only", navigation happens
        // after the dialog button dismisses it. For any other frequency, only the prompt is shown
        // and nothing is opened. When no titled prompt exists, the screen opens immediately.
        RequestFactory.get<ResultResponse<com.elrevex.enterprisehouse100.bean.Prompt>>(HttpConfig.promptUrl)
                .tag(javaClass.simpleName + "_get_prompt")
                .params("module_type", ServiceItem.getPromptType(serviceItem))
                .execute(object : DialogCallback<ResultResponse<Prompt>>(activityContext, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<Prompt>>) {
                        val prompt = response.body().data
                        if (prompt != null && StringUtils.isNotEmpty(prompt.title)) {
                            if ("only" == prompt.frequency) {
                                DialogUtils.showDialog(activityContext, prompt.title, prompt.content, "", false, false,
                                        DialogInterface.OnClickListener { d, _ ->
                                            d.dismiss()
                                            if (serviceItem !=null) {
                                                val intent4 = Intent(this@ApprovalDetailActivity, CarHomeActivity::class.java)
                                                // The extras carry the first item's detail, which
                                                // must be Serializable or the cast throws, together
                                                // with the approval id and the item id. The
                                                // destination reads all three.
                                                intent4.putExtra("approvalDetail", approvalDetail.items[0].detail as java.io.Serializable)
                                                intent4.putExtra("approve_id", approvalDetail.id)
                                                intent4.putExtra("approve_item_id", approvalDetail.items[0].id)
                                                startActivity(intent4)
                                            }
                                        })
                            } else
                                DialogUtils.showDialog(activityContext, prompt.title, prompt.content, "")
                        } else {
                            // This is the same launch as the dialog path, taken when there is no
                            // prompt to show.
                            val intent = Intent(this@ApprovalDetailActivity, CarHomeActivity::class.java)
                            intent.putExtra("approvalDetail", approvalDetail.items[0].detail as java.io.Serializable)
                            intent.putExtra("approve_id", approvalDetail.id)
                            intent.putExtra("approve_item_id", approvalDetail.items[0].id)
                            startActivity(intent)
                        }
                    }

                    // A failed prompt request shows the error and never opens the car screen.
                    override fun onError(response: HttpResponse<ResultResponse<Prompt>>) {
                        DialogUtils.showDialog(activityContext, response.exception.message, "")
                    }
                })
    }

    /**
     * Builds the cause text with one line per entry. When causes exist, the block shows them. When
     * there are none, the block stays visible with its text replaced only for hotel_order and
     * express_order items; every other type hides it.
     */
    private fun renderOverrunReason(item: ApprovalItems) {
        val transfinite_cause = StringBuffer()
        for (str in item.transfinite_cause)
            transfinite_cause.append(str + "\n")
        if (StringUtils.isNotEmpty(transfinite_cause.toString())) {
            findViewById<LinearLayout>(R.id.ll_overrun_reason).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_overrun_reason).text = transfinite_cause.toString()
        } else {
            findViewById<LinearLayout>(R.id.ll_overrun_reason).visibility = View.VISIBLE
            if (item.itemable_type.equals("hotel_order")) {
                findViewById<TextView>(R.id.tv_overrun_reason).setText("")
            } else if (item.itemable_type.equals("express_order")) {
                findViewById<TextView>(R.id.tv_overrun_reason).setText("")
            } else
                findViewById<LinearLayout>(R.id.ll_overrun_reason).visibility = View.GONE
        }
    }

    /**
     * A null processes list keeps the previous approver list. A non-null one replaces it entirely.
     */
    private fun renderProcessesAndCopyUsers(detail: ApprovalDetail) {
        if (detail.processes != null) {
            approvalProcesses.clear()
            approvalProcesses.addAll(detail.processes)
            approvalAdapter.notifyDataSetChanged()
        }
        // With no copy users, the copy section is hidden and the approver section gets 150 pixels
        // of bottom padding, since setPadding takes pixels.
        if (detail.cc_users != null && detail.cc_users.size > 0) {
            findViewById<LinearLayout>(R.id.ll_copy_people).visibility = View.VISIBLE
            copyUsers.clear()
            copyUsers.addAll(detail.cc_users)
            copyPersonAdapter.notifyDataSetChanged()
        } else {
            findViewById<LinearLayout>(R.id.ll_copy_people).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_approval_people).setPadding(0, 0, 0, 150)
        }
    }

    /**
     * Status colours are chosen by exact string match. draft and approved share approval_ok, and
     * any other status keeps the text view's current colour.
     */
    private fun updateStatusAndButtons(detail: ApprovalDetail) {
        if ("draft" == detail.status) {
            findViewById<TextView>(R.id.tv_approval_status).setTextColor(ContextCompat.getColor(this, R.color.approval_ok))
        } else if ("applying" == detail.status) {
            findViewById<TextView>(R.id.tv_approval_status).setTextColor(ContextCompat.getColor(this, R.color.approval_wait))
        } else if ("withdraw" == detail.status) {
            findViewById<TextView>(R.id.tv_approval_status).setTextColor(ContextCompat.getColor(this, R.color.text_minor_dark_gray))
        } else if ("rejected" == detail.status) {
            findViewById<TextView>(R.id.tv_approval_status).setTextColor(ContextCompat.getColor(this, R.color.text_red))
        } else if ("approved" == detail.status) {
            findViewById<TextView>(R.id.tv_approval_status).setTextColor(ContextCompat.getColor(this, R.color.approval_ok))
        }

        // The approved stamp image is visible only for the approved status.
        if ("approved" == detail.status) {
            findViewById<ImageView>(R.id.img_approval_success).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.img_approval_success).visibility = View.GONE
        }

        // 按钮
        if (detail.can_reject) {
            // Each capability flag directly shows or hides its own button: refuse, agree,
            // reminder, withdraw, comment and deliver.
            findViewById<RelativeLayout>(R.id.rl_refuse_approval).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.rl_refuse_approval).visibility = View.GONE
        }

        if (detail.can_approve) {
            findViewById<RelativeLayout>(R.id.rl_agree_approval).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.rl_agree_approval).visibility = View.GONE
        }

        if (detail.can_reminder) {
            findViewById<RelativeLayout>(R.id.rl_reminder_approval).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.rl_reminder_approval).visibility = View.GONE
        }

        if (detail.can_withdraw) {
            findViewById<RelativeLayout>(R.id.rl_withdraw_approval).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.rl_withdraw_approval).visibility = View.GONE
        }

        if (detail.can_comment) {
            findViewById<RelativeLayout>(R.id.rl_comment_approval).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.rl_comment_approval).visibility = View.GONE
        }

        if (detail.can_turn) {
            findViewById<RelativeLayout>(R.id.rl_deliver_approval).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.rl_deliver_approval).visibility = View.GONE
        }

        // When all four reviewer flags are true, withdraw and reminder are hidden even if their
        // own flags allowed them, so reviewer actions take the bar.
        if (detail.can_reject && detail.can_comment && detail.can_approve && detail.can_turn) {
            findViewById<RelativeLayout>(R.id.rl_withdraw_approval).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rl_reminder_approval).visibility = View.GONE
        }

        // 如果7个控件都没有可见的，设置父布局不可见
        findViewById<LinearLayout>(R.id.ll_approval_status).visibility = View.GONE
        // The bar is hidden first and re-shown if any of the seven layouts is visible.
        // rl_commit_approval's visibility is never set here, so it keeps whatever the layout gives
        // it.
        for (layout in approvalStatusViews) {
            if (layout.visibility == View.VISIBLE) {
                findViewById<LinearLayout>(R.id.ll_approval_status).visibility = View.VISIBLE
            }
        }


    }

    /**
     * For each known itemable_type, this sets the service icon, the open-order action and, for
     * most types, the pay-again action. The extra names differ per destination (isApproval,
     * is_approvel, orderNo) and must match what each screen reads. Unknown types leave the
     * previous icon and listeners in place.
     */
    private fun bindServiceActions(item: ApprovalItems) {
        when (item.itemable_type) {
            "train_order" -> {
                findViewById<ImageView>(R.id.img_service_icon).setImageResource(R.mipmap.service_icon_train)
                findViewById<TextView>(R.id.tv_go_order_detail).setOnClickListener {
                    // Train orders whose extras.order_type is grab open the grab-order detail
                    // screen; all others open the normal train order detail.
                    if (item.detail != null && item.detail.extras != null && "grab" == item.detail.extras.order_type)
                        startActivity(Intent(this@ApprovalDetailActivity, TrainRobDetailActivityKT::class.java).putExtra("order_no", item.itemable_id).putExtra("isApproval", true))
                    else
                        startActivity(Intent(this@ApprovalDetailActivity, TrainOrderDetailActivityKT::class.java).putExtra("order_no", item.itemable_id).putExtra("isApproval", true))
                }
                // An explicit Gson TypeToken type is passed because T is erased at runtime, and
                // the callback needs the concrete class to parse the response.
                findViewById<TextView>(R.id.tv_pay_again).setOnClickListener { fetchOrderInfo<TrainOrderList>(HttpConfig.trainOrderUrl + item.itemable_id, object : TypeToken<ResultResponse<TrainOrderList>>() {}.type)  }
            }
            "flight_order" -> {
                findViewById<ImageView>(R.id.img_service_icon).setImageResource(R.mipmap.service_icon_plane)
                findViewById<TextView>(R.id.tv_go_order_detail).setOnClickListener { startActivity(Intent(this@ApprovalDetailActivity, PlaneNewInfoActivity::class.java).putExtra("order_no", item.itemable_id).putExtra("is_approvel", true)) }
                findViewById<TextView>(R.id.tv_pay_again).setOnClickListener { fetchOrderInfo<PlaneInfoBean>(HttpConfig.planeOrderUrl + item.itemable_id, object : TypeToken<ResultResponse<PlaneInfoBean>>() {}.type) }

            }
            "international_flight_order" -> {
                findViewById<ImageView>(R.id.img_service_icon).setImageResource(R.mipmap.service_icon_inter_plane)
                findViewById<TextView>(R.id.tv_go_order_detail).setOnClickListener { startActivity(Intent(this@ApprovalDetailActivity, FlightInfoActivity::class.java).putExtra("order_no", item.itemable_id).putExtra("is_approvel", true)) }
                findViewById<TextView>(R.id.tv_pay_again).setOnClickListener { fetchOrderInfo<FlightOrderBean>(HttpConfig.flightOrderUrl + item.itemable_id, object : TypeToken<ResultResponse<FlightOrderBean>>() {}.type)  }

            }
            "car_order" -> {
                findViewById<ImageView>(R.id.img_service_icon).setImageResource(R.mipmap.service_icon_recption)
                findViewById<TextView>(R.id.tv_go_order_detail).setOnClickListener { startActivity(Intent(this@ApprovalDetailActivity, EstimateOrderDetailActivity::class.java).putExtra("order_no", item.itemable_id).putExtra("is_approvel", true)) }
                findViewById<TextView>(R.id.tv_pay_again).setOnClickListener { fetchOrderInfo<Reception>(HttpConfig.receptionOrderUrl + item.itemable_id, object : TypeToken<ResultResponse<Reception>>() {}.type) }
            }

            "interim_car" -> {
                findViewById<ImageView>(R.id.img_service_icon).setImageResource(R.mipmap.service_icon_car)
                findViewById<TextView>(R.id.tv_go_order_detail).setOnClickListener { startActivity(Intent(this@ApprovalDetailActivity, CarOrderDetailActivityKT::class.java).putExtra("order_no", item.itemable_id).putExtra("isApproval", true)) }
            }
            "jd_order" -> {
                findViewById<ImageView>(R.id.img_service_icon).setImageResource(R.mipmap.service_icon_buy)
                findViewById<TextView>(R.id.tv_go_order_detail).setOnClickListener { startActivity(Intent(this@ApprovalDetailActivity, JDOrderDetailActivity::class.java).putExtra("order_no", item.itemable_id).putExtra("is_approvel", true)) }
                findViewById<TextView>(R.id.tv_pay_again).setOnClickListener { fetchOrderInfo<JDOrder>(HttpConfig.jdOrderUrl + item.itemable_id, object : TypeToken<ResultResponse<JDOrder>>() {}.type) }
            }
            "express_order" -> {
                findViewById<ImageView>(R.id.img_service_icon).setImageResource(R.mipmap.service_icon_express)
                findViewById<TextView>(R.id.tv_go_order_detail).setOnClickListener { startActivity(Intent(this@ApprovalDetailActivity, ExpressOrderInfoActivity::class.java).putExtra("orderNo", item.itemable_id)) }
                // Express orders build their URL through a function instead of appending the id to
                // a base path.
                findViewById<TextView>(R.id.tv_pay_again).setOnClickListener { fetchOrderInfo<ExpressOrderDetailBean.DataBean>(HttpConfig.EXPRESS_ORDER_INFO(item.itemable_id), object : TypeToken<ResultResponse<ExpressOrderDetailBean.DataBean>>() {}.type) }
            }
            "flash_order" -> {
                findViewById<ImageView>(R.id.img_service_icon).setImageResource(R.mipmap.service_icon_express)
                findViewById<TextView>(R.id.tv_go_order_detail).setOnClickListener { startActivity(Intent(this@ApprovalDetailActivity, FlashOrderDetailActivity::class.java).putExtra("order_no", item.itemable_id)) }
                findViewById<TextView>(R.id.tv_pay_again).setOnClickListener { fetchOrderInfo<FlashOrder>(HttpConfig.flashOrderUrl + item.itemable_id, object : TypeToken<ResultResponse<FlashOrder>>() {}.type) }
            }
            "bus_order" -> {
                findViewById<ImageView>(R.id.img_service_icon).setImageResource(R.mipmap.service_icon_bus)
                findViewById<TextView>(R.id.tv_go_order_detail).setOnClickListener { startActivity(Intent(this@ApprovalDetailActivity, BusOrderDetailActivityKT::class.java).putExtra("order_no", item.itemable_id).putExtra("isApproval", true)) }
                findViewById<TextView>(R.id.tv_pay_again).setOnClickListener { fetchOrderInfo<BusOrder>(HttpConfig.busOrderUrl + item.itemable_id, object : TypeToken<ResultResponse<BusOrder>>() {}.type) }
            }
            "hotel_order" -> {
                findViewById<ImageView>(R.id.img_service_icon).setImageResource(R.mipmap.service_icon_hotel)
                findViewById<TextView>(R.id.tv_go_order_detail).setOnClickListener { startActivity(Intent(this@ApprovalDetailActivity, HotelOrderInfoActivity::class.java).putExtra("order_no", item.itemable_id).putExtra("is_approvel", true)) }
                findViewById<TextView>(R.id.tv_pay_again).setOnClickListener { fetchOrderInfo<HotelOrderInfoBean.DataBean>(HttpConfig.hotelOrderPathUrl + item.itemable_id, object : TypeToken<ResultResponse<HotelOrderInfoBean.DataBean>>() {}.type) }
            }

        }
    }

    /**
     * 点击事件
     */
    override fun onClick(v: View) {
        // The click dispatcher matches the view ids. The approval actions all use
        // approvalDetail.id, so they depend on a completed load.
        when (v.id) {
            com.shitaibo.enterprisehouse100.R.id.img_back -> finish()
            // The car-use entry requests the prompt only when the service check passes. Otherwise
            // it shows a dialog.
            com.shitaibo.enterprisehouse100.R.id.ll_car_type -> if (ServiceItem.containService(this, "", true))
                requestPrompt(ServiceItem(""))
            else
                DialogUtils.showDialog(activityContext, "", "")
            // Agree, comment and refuse use request code 100, so onActivityResult reloads the
            // detail after they succeed. Commit and remind pass no request code and trigger no
            // reload here.
            com.shitaibo.enterprisehouse100.R.id.rl_agree_approval -> ApprovalActions.agree(approvalDetail.id, this, 100)
            com.shitaibo.enterprisehouse100.R.id.rl_comment_approval -> ApprovalActions.comment(approvalDetail.id, this, 100)
            com.shitaibo.enterprisehouse100.R.id.rl_commit_approval -> ApprovalActions.commit(approvalDetail.id, this)
            // Deliver first opens a person picker with request code 200. The actual hand-off
            // happens in onActivityResult.
            com.shitaibo.enterprisehouse100.R.id.rl_deliver_approval -> ApprovalActions.selectDeliverPerson(this, 200)
            com.shitaibo.enterprisehouse100.R.id.rl_refuse_approval -> ApprovalActions.refuse(approvalDetail.id, this, 100)
            com.shitaibo.enterprisehouse100.R.id.rl_reminder_approval -> ApprovalActions.remind(approvalDetail.id,this)
            // Withdraw asks for confirmation first. The negative button only dismisses the dialog,
            // and the positive one calls ApprovalActions.withdraw.
            com.shitaibo.enterprisehouse100.R.id.rl_withdraw_approval -> DialogUtils.showConfirmDialog(activityContext, "", "", "",
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() },
                    DialogInterface.OnClickListener { _, _ -> ApprovalActions.withdraw(approvalDetail.id, this) })
        }

    }

    /** 获取订单信息  */
    private fun <T> fetchOrderInfo(path: String, type: Type) {
        // Loads the order behind the item, then opens the matching booking screen so the user can
        // pay again. The caller-supplied type lets DialogCallback parse the body into the concrete
        // class.
        RequestFactory.get<ResultResponse<T>>(path)
                .tag(javaClass.simpleName + "_get_order_info")
                .execute(object : DialogCallback<ResultResponse<T>>(this@ApprovalDetailActivity, type, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<T>>) {
                        val data = response.body().data
                        var intent: Intent? = null
                        // The destination screen is chosen by the runtime class of the parsed
                        // data.
                        if (data is CarOrder) {// 用车
                            intent = Intent(this@ApprovalDetailActivity, CarHomeActivity::class.java)
                        } else if (data is Reception) {// 专车
                            intent = Intent(this@ApprovalDetailActivity, ReceptionActivity::class.java)
                        } else if (data is TrainOrderList) {// 火车

                            // Train orders with service_order.order_type 2 go to the grab-booking
                            // screen; all others go to the normal train service screen.
                            intent = if (data.service_order.order_type == 2)
                                Intent(this@ApprovalDetailActivity, TrainRobBookActivityKT::class.java)
                            else
                                Intent(this@ApprovalDetailActivity, TrainServiceActivityKT::class.java)
                        } else if (data is PlaneInfoBean) {// 机票
                            intent = Intent(this@ApprovalDetailActivity, PlaneServiceActivity::class.java)
                            // ApprovalDataHelper prepares plane, flight, hotel and jd booking data
                            // before the intent is launched.
                            ApprovalDataHelper.preparePlaneBooking(this@ApprovalDetailActivity, data)
                        } else if (data is FlightOrderBean) {// 国际机票
                            intent = Intent(this@ApprovalDetailActivity, FlightServiceActivity::class.java)
                            ApprovalDataHelper.prepareFlightBooking(this@ApprovalDetailActivity, data)
                        } else if (data is BusOrder) {// 汽车票
                            intent = Intent(this@ApprovalDetailActivity, BusBookActivityKT::class.java)
                        } else if (data is HotelOrderInfoBean.DataBean) {// 酒店
                            intent = Intent(this@ApprovalDetailActivity, HotelBookActivity::class.java)
                            ApprovalDataHelper.prepareHotelBooking(this@ApprovalDetailActivity, data)
                        } else if (data is JDOrder) {// 代购
                            intent = Intent(this@ApprovalDetailActivity, JDActivity::class.java)
                            ApprovalDataHelper.prepareJDBooking(this@ApprovalDetailActivity, data)
                        } else if (data is ExpressOrderDetailBean.DataBean) {// 邮寄
                            intent = Intent(this@ApprovalDetailActivity, ExpressActivity::class.java)
                        } else if (data is FlashOrder) {// 闪送
                            intent = Intent(this@ApprovalDetailActivity, FlashSendActivity::class.java)
                        }

                        // Data of any class not listed above opens nothing.
                        if (intent != null) {
                            if (data is CarOrder)
                                intent.putExtra("approvalDetail", itemDetail as Serializable)
                            else
                                intent.putExtra("approvalDetail", data as BaseBean as Serializable)
                            intent.putExtra("approve_id", approvalDetail.id)
                            // The approval id and the first item's id come from the cached detail,
                            // not from the fetched order.
                            intent.putExtra("approve_item_id", approvalDetail.items[0].id)
                            startActivity(intent)
                        }
                    }

                    override fun onError(response: HttpResponse<ResultResponse<T>>) {
                        DialogUtils.showDialog(activityContext, response.exception.message, "")
                    }
                })
    }

    /**
     * 刷新当前详情
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Code 100 comes from agree, comment and refuse. A successful result reloads the detail.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            isLightColor(getApprovalId())
        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            // Code 200 comes from the deliver picker. The returned list is cast unchecked, only
            // its first person's user_id is used, and an empty list throws
            // IndexOutOfBoundsException. After the hand-off, the callback reloads the detail.
            val approvalPersonArray = data?.extras?.get("ApprovalPerson")
            if (approvalPersonArray != null) {
                val approvalPersons = approvalPersonArray as ArrayList<ApprovalPerson>
                ApprovalActions.deliver(approvalDetail.id, approvalPersons[0].user_id, this) {
                    isLightColor(getApprovalId())
                }
            }
        }
    }

    /**
     * Returns the id read once from the intent extras. Every later call returns the same cached
     * value.
     */
    fun getApprovalId(): Int {
        return idLazy.value
    }
}
