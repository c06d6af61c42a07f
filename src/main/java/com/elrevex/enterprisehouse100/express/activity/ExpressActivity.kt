/*
 * Runs the express-delivery ordering screen: the user picks sender and receiver addresses, cargo,
 * parcel count, insured value, express type and a remark, and the screen shows an estimated price
 * and posts the order. Address changes drive a chain of requests: once both addresses are known,
 * releaseVelocityTracker checks whether the route is covered, and only an accepted result calls
 * onResetClicked. That call fetches deliver times, whose entry matching the selected type becomes
 * priceInfo and feeds updateEstimatedPrice. When the activity is opened with an approve_id extra,
 * loadApprovalDetail fills every field from the approval record and replaces the click handlers
 * with empty ones. Submission then skips the company-rule check and always books.
 */
package com.elrevex.enterprisehouse100.express.activity

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.activity.MainActivityKT
import com.elrevex.enterprisehouse100.activity.MyWebActivityKT
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.approval.activity.ApprovalCreateNewActivity
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.express.bean.DeliverTimesBean
import com.elrevex.enterprisehouse100.express.bean.ExpressAddress
import com.elrevex.enterprisehouse100.express.bean.ExpressFilterBean
import com.elrevex.enterprisehouse100.express.bean.ExpressOrderBean
import com.elrevex.enterprisehouse100.express.bean.ExpressOrderDetailBean
import com.elrevex.enterprisehouse100.express.bean.KuaiJianLeixingBean
import com.elrevex.enterprisehouse100.express.wight.BaojiaDialog
import com.elrevex.enterprisehouse100.express.wight.CouponTipDialog
import com.elrevex.enterprisehouse100.express.wight.ExpressTypeDialog
import com.elrevex.enterprisehouse100.express.wight.GoodsTypeDialog
import com.elrevex.enterprisehouse100.http.BaseBean
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.train.bean.TrainCompanyRule
import com.elrevex.enterprisehouse100.unified.remark.ProjectCenter
import com.elrevex.enterprisehouse100.unified.remark.RemarkActivity
import com.elrevex.enterprisehouse100.util.PreferenceUtil
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.ToolbarHelper

import java.net.URLEncoder
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_express.*

import org.json.JSONException
import org.json.JSONObject

/**
 * Most fields are mutable state shared by the dialogs, request callbacks and onActivityResult;
 * validateOrder reads them before any order is built, and isLightColor dereferences them with !!
 * on the assumption that validateOrder passed.
 */
class ExpressActivity : BaseActivity() {

    /**
     * Set from the saved recent address, the first address-list entry, the approval record or the
     * result of request code 100, in the order these arrive; the latest write wins.
     */
    private var senderAddress: ExpressAddress? = null

    /**
     * Set only from the approval record or from the result of request code 200.
     */
    private var receiverAddress: ExpressAddress? = null

    /**
     * The express type the user picked in ExpressTypeDialog, or a partial entry built from the
     * approval record; its business_type selects priceInfo in onResetClicked.
     */
    private var selectedDeliverType: DeliverTimesBean.DataBean? = null

    /**
     * The deliver-times entry whose price is read as a per-parcel amount; parsing it with
     * parseDouble means it has to hold a numeric string before updateEstimatedPrice or
     * isLightColor run.
     */
    private var priceInfo: DeliverTimesBean.DataBean? = null

    /**
     * Holds a coverage result only when it was accepted (filter_result "2"); a rejected or missing
     * result leaves it null, which blocks submission in validateOrder.
     */
    private var filterInfo: ExpressFilterBean.DataBean? = null
    /**
     * Each request gets its own tag built from the class name, so requests of different kinds
     * carry distinct tags.
     */
    private val expressStyleTag = javaClass.simpleName + "_get_expresses_style"
    private val deliverTimesTag = javaClass.simpleName + "_get_deliver_times"
    private val createOrderTag = javaClass.simpleName + "_create_expresses_order"
    private val filterTag = javaClass.simpleName + "_get_express_filter"
    /**
     * Default cargo name shown before the goods dialog is used; validateOrder rejects an empty
     * name.
     */
    private var cargoName = "文件"
    /**
     * Must stay at least 1: validateOrder rejects lower values, and the approval path divides by
     * it.
     */
    private var parcelCount = 1
    /**
     * Kept as a numeric string because updateEstimatedPrice and isLightColor parse it with
     * parseDouble; "0" means no insurance.
     */
    private var insurancePrice = "0"
    /**
     * Value entered in the insurance dialog; sent as declared_value, with "0" used when empty.
     */
    private var declaredValue = "0"
    /**
     * Express categories from onSureClicked; only entries whose id appears here survive
     * filterDeliverTimes.
     */
    private val expressTypes = ArrayList<KuaiJianLeixingBean.DataBean>()
    /**
     * The same list instance is handed to ExpressTypeDialog and refilled in place by
     * filterDeliverTimes.
     */
    private val filteredDeliverTimes = ArrayList<DeliverTimesBean.DataBean>()
    /**
     * Replaced wholesale on each successful onResetClicked reply.
     */
    private var deliverTimes = ArrayList<DeliverTimesBean.DataBean>()
    /**
     * remarkUse, memo and projectCenter come back from RemarkActivity and are sent as
     * memo_category, memo and project_id.
     */
    private var remarkUse: String = ""
    private var memo: String = ""
    private var projectCenter: ProjectCenter? = null

    /**
     * Loads the user's express addresses and uses the first one as sender. Called from onCreate
     * only outside the approval flow.
     */
    private fun loadAddressList() {
        RequestFactory.get<ResultResponse<MutableList<ExpressAddress>>>(ApiUrls.expressAddressesQueryUrl("1", "", 1))
            .tag(javaClass.simpleName + "_express_address_list")
            .execute(object : DialogCallback<ResultResponse<MutableList<ExpressAddress>>>(this) {
                override fun onSuccess(response: HttpResponse<ResultResponse<MutableList<ExpressAddress>>>) {
                    val list = response.body().data
                    // An empty or null list leaves any previously restored sender untouched;
                    // onError does nothing either.
                    if (list != null && list.isNotEmpty()) {
                        senderAddress = list[0]
                        reception_tv_up_edit.text = senderAddress?.fully_address
                    }
                }

                override fun onError(response: HttpResponse<ResultResponse<MutableList<ExpressAddress>>>) {
                }
            })
    }

    /**
     * getIntExtra falls back to -1 when the extra is absent, so -1 marks the normal flow; any
     * other value marks the approval flow. The value is null only if the activity has no intent.
     */
    private val approveIdLazy: Int? by lazy {
        val id = intent?.getIntExtra("approve_id", -1)
        id
    }
    /**
     * Forwarded as approve_item_id in the order body whenever the approval fields are sent.
     */
    private val approveItemIdLazy: String? by lazy {
        val id = intent?.getStringExtra("approve_item_id")
        id
    }
    /**
     * Used as the argument of expressCanBookUrl; set from the approval record or from setOrderNo
     * after a successful booking.
     */
    private var orderNo: String? = null
    /**
     * The order of calls matters: initViews binds the click handlers first, so that
     * loadApprovalDetail can later replace them with empty ones in the approval flow.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_express)
        initViews()
        // Starts the category request that fills expressTypes, which filterDeliverTimes needs
        // before the type dialog can list anything.
        onSureClicked()
        requestPromotionOrder()
        // The sender is set here in order: first from the saved address, then from the approval
        // record. Outside the approval flow, the address-list reply arrives later and, when it is
        // non-empty, replaces the sender with its first entry.
        restoreSavedAddress()

        loadApprovalDetail()
        // With an approval id the record already supplies both addresses, so the address list is
        // not requested.
        if (approveIdLazy == -1) {
            loadAddressList()
        }
    }

    /**
     * Restores the sender last saved after a successful order for the current phone number.
     */
    private fun restoreSavedAddress() {
        val savedJson = loadRecentAddress(this)
        val savedAddress = JsonUtils.fromJson(savedJson, ExpressAddress::class.java)
        // Applied only when parsing gives an object; otherwise the sender stays unset and the
        // label keeps its layout text.
        if (savedAddress != null) {
            senderAddress = savedAddress
            reception_tv_up_edit.text = senderAddress?.fully_address
        }
    }

    /**
     * Rebuilds the whole order from the approvalDetail extra, so that the user can resubmit it
     * without editing anything.
     */
    private fun loadApprovalDetail() {
        // A null id does not return here, so a missing intent also takes the approval path.
        if (approveIdLazy != null && approveIdLazy == -1) {
            return
        }

        val bundle = intent.extras
        val approvalDetail = bundle!!.get("approvalDetail") as ExpressOrderDetailBean.DataBean
        // Kept so that the booking request can reference this order number.
        orderNo = approvalDetail.no

        // Only the street address goes into fully_address, so the label shows no province or city
        // prefix.
        val receiverTemp = ExpressAddress()
        receiverTemp.province = approvalDetail.service_order.receiver_province
        receiverTemp.city = approvalDetail.service_order.receiver_city
        receiverTemp.county = approvalDetail.service_order.receiver_county
        receiverTemp.address = approvalDetail.service_order.receiver_address
        receiverTemp.fully_address = approvalDetail.service_order.receiver_address
        receiverTemp.contacts = approvalDetail.service_order.receiver
        receiverTemp.contact_mobile = approvalDetail.service_order.receiver_mobile
        receiverTemp.company_name = approvalDetail.service_order.receiver_company_name

        val senderTemp = ExpressAddress()
        senderTemp.province = approvalDetail.service_order.sender_province
        senderTemp.city = approvalDetail.service_order.sender_city
        senderTemp.county = approvalDetail.service_order.sender_county
        senderTemp.address = approvalDetail.service_order.sender_address
        senderTemp.fully_address = approvalDetail.service_order.sender_address
        senderTemp.contacts = approvalDetail.service_order.sender
        senderTemp.contact_mobile = approvalDetail.service_order.sender_mobile
        senderTemp.company_name = approvalDetail.service_order.sender_company_name

        receiverAddress = receiverTemp
        senderAddress = senderTemp

        // The labels are filled directly because onActivityResult, which normally drives the
        // coverage and price chain, is not involved here.
        reception_tv_up_edit.text=senderAddress?.fully_address
        reception_tv_down_edit.text=receiverAddress?.fully_address
        // Approval data is read-only: these listeners swallow the clicks
        reception_tv_up_edit.setOnClickListener { }
        reception_tv_down_edit.setOnClickListener { }
        rl_send_address.setOnClickListener { }
        rl_receive_address.setOnClickListener { }
        // Only the type code and its description are filled; that is enough for validateOrder and
        // for the business_type field of the request body.
        val deliverTempTest = DeliverTimesBean.DataBean()
        deliverTempTest.business_type = approvalDetail.service_order.express_type
        deliverTempTest.business_type_desc = approvalDetail.service_order.express_type_name
        selectedDeliverType = deliverTempTest

        tv_kuaijianleixing.text=selectedDeliverType?.business_type_desc
        tv_kuaijianleixing.setOnClickListener { }
        ll_express_kuaijianleixing.setOnClickListener { }

        // An empty memo leaves tv_beizhu clickable, but ll_express_beizhu below is still disabled,
        // so the row cannot open RemarkActivity.
        if (StringUtils.isNotEmpty(approvalDetail.memo)) {
            memo = approvalDetail.memo

            tv_beizhu.text =approvalDetail.memo
            tv_beizhu.setOnClickListener { }
        }

        ll_express_beizhu.setOnClickListener { }

        // The record's declared_value is stored as insurancePrice and is later parsed as a number,
        // so it must be numeric.
        insurancePrice = approvalDetail.service_order.declared_value

        tv_baojia.text ="¥" + insurancePrice
        tv_baojia.setOnClickListener { }
        ll_express_baojia.setOnClickListener { }

        // Read before refreshDisplay so that the goods label shows the approved cargo.
        cargoName = approvalDetail.service_order.cargo_name
        parcelCount = approvalDetail.service_order.parcel_quantity

        // Passing true also empties the goods-row click handlers.
        refreshDisplay(true)

        val priceTest = DeliverTimesBean.DataBean()
        // The stored estimate is a total, so it is turned back into a per-parcel price.
        priceTest.price = ((java.lang.Double.parseDouble(approvalDetail.service_order.estimate_price) - java.lang.Double.parseDouble(insurancePrice)) / parcelCount).toString()
        priceTest.business_type = approvalDetail.service_order.express_type
        priceTest.business_type_desc = approvalDetail.service_order.express_type_name
        priceInfo = priceTest

        // A filter built by hand with result "2" stands in for the coverage check, which is never
        // run on this path, so validateOrder passes and the request body gets both codes.
        val filterTest = ExpressFilterBean.DataBean()
        filterTest.filter_result = "2"
        filterTest.destcode = approvalDetail.service_order.dest_code
        filterTest.origincode = approvalDetail.service_order.origin_code
        filterInfo = filterTest
        updateEstimatedPrice()
    }

    /**
     * Requests the express promotion for the first_login or unlimited variant, chosen by
     * MainActivityKT's new-user flag.
     */
    private fun requestPromotionOrder() {
        RequestFactory.get<ResultResponse<String>>(ApiUrls.promotionServiceOrderUrl("ExpressOrder", if (MainActivityKT.getHasNewUser()) "first_login" else "unlimited"))
            .tag(promotionTag)
            .execute(object : DialogCallback<ResultResponse<String>>(this, "") {
                // Any success shows the coupon tip, and the new-user flag is then cleared; errors
                // are ignored, so no dialog appears.
                override fun onSuccess(response: HttpResponse<ResultResponse<String>>) {
                    showCouponTipDialog()
                    MainActivityKT.setHasNewUser(false)
                }

                override fun onError(response: HttpResponse<ResultResponse<String>>) {
                }
            })

    }

    private fun showCouponTipDialog() {
        CouponTipDialog(this).show()
    }

    /**
     * Both toolbar icons and every order row route to onClick through this activity as the
     * listener.
     */
    private fun initViews() {
        setImmerseLayout(toolbar_contain)
        val toolbarHelper = ToolbarHelper(this, true)
        toolbarHelper.setTitleWithRightIcon("快递", R.mipmap.icon_back_white_2, this, R.mipmap.icon_order_white, this)
        toolbarHelper.titleView.setTextColor(ContextCompat.getColor(this, R.color.white))

        refreshDisplay(false)

        tv_qujianshijian_express.setOnClickListener(this)
        ll_agree.setOnClickListener(this)
        rl_receive_address.setOnClickListener(this)
        rl_send_address.setOnClickListener(this)
        ll_express_baojia.setOnClickListener(this)
        ll_express_beizhu.setOnClickListener(this)
        expresses_tbv_comfirm.setOnClickListener(this)
        ll_express_kuaijianleixing.setOnClickListener(this)
        ll_express_wupin.setOnClickListener(this)
        ll_yugujia.setOnClickListener(this)
    }

    /**
     * Shows the chosen type, or blank when none is set, and the bare cargo name; only the goods
     * dialog adds the count to the label.
     */
    private fun refreshDisplay(isApprove: Boolean) {
        if (selectedDeliverType != null) {

            tv_kuaijianleixing.text=selectedDeliverType?.business_type_desc
        } else {
            tv_kuaijianleixing.text=""
        }
        tv_wupin.text=cargoName
        // In the approval flow the goods row is made inert, like the other approval fields.
        if (isApprove) {
            tv_wupin.setOnClickListener { }
            ll_express_wupin.setOnClickListener { }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Submission runs three gates in order: field validation, then the mandatory-remark
            // setting, then submitOrder.
            R.id.expresses_tbv_comfirm -> {
                // validateOrder returns true when a check fails; it has already shown the reason.
                if (validateOrder()) {
                    return
                }
                // When the WriteNote preference is on and the remark label is empty,
                // RemarkActivity opens with request code 400, and onActivityResult resubmits only
                // if a memo comes back.
                if (PreferenceUtil.getBoolean(this, "EnterPrise_UserInfo", "WriteNote", false) && StringUtils.isEmpty(tv_beizhu.text.toString())) {
                    openMemoRemarkActivity()
                }else{
                    submitOrder()
                }

            }
            R.id.ll_agree -> {
                val intent = Intent(this, MyWebActivityKT::class.java)
                intent.putExtra("url", "http://h5-notices.example/express.html")
                intent.putExtra("hasTitle", true)
                intent.putExtra("title", "快递运单条约")
                startActivity(intent)
            }
            // The dialog opens with the current declared value and insurance, so that reopening it
            // shows the last choice.
            R.id.ll_express_baojia -> {
                var baoJiaDialog: BaojiaDialog? = BaojiaDialog(this, declaredValue, insurancePrice)
                baoJiaDialog?.setOnCommitClickListener(object : BaojiaDialog.OnCommitListener {
                    override fun onCommit(dialog: BaojiaDialog, price: String, insurance: String) {
                        declaredValue = price
                        // A declared value of "0" forces insurance to zero even if the dialog
                        // returned an amount, so the price never includes insurance without a
                        // declared value.
                        if (StringUtils.isEmpty(insurance) || "0" == price) {
                            insurancePrice = "0"
                            tv_baojia.text="无"
                        } else {
                            insurancePrice = insurance

                            tv_baojia.text ="¥$insurance(保值:¥$price)"
                        }
                        // The estimate is recalculated at once, because insurance is added to the
                        // parcel total.
                        updateEstimatedPrice()
                        dialog.dismiss()
                    }
                })
                baoJiaDialog?.show()
            }
            R.id.ll_express_beizhu -> {
                openRemarkActivity()
            }
            // The gate checks the address labels, not the address objects, so a restored sender
            // label counts as chosen.
            R.id.ll_express_kuaijianleixing -> {
                val sendText = reception_tv_up_edit.text.toString()
                val receiveText = reception_tv_down_edit.text.toString()
                // The list is rebuilt from the latest deliver times before the dialog opens; until
                // the coverage chain has run, deliverTimes is empty and the dialog gets an empty
                // list.
                if (StringUtils.isNotEmpty(sendText) && StringUtils.isNotEmpty(receiveText))  {
                    filterDeliverTimes()
                    showExpressTypeDialog()
                } else {
                    DialogUtils.showDialog(this, -1, "快件类型说明", "请先选择好寄件人地址和收件人地址之后再选择快件类型", "我知道了")
                }
            }
            R.id.ll_express_wupin -> {
                var wupinDialog: GoodsTypeDialog? = GoodsTypeDialog(this, cargoName, parcelCount, object : GoodsTypeDialog.OnGoodsSelectedListener {
                    // The label now shows the count followed by the cargo name, for example "2件/"
                    // plus the name, and the estimate is scaled by the new count.
                    override fun onGoodsSelected(dialog: GoodsTypeDialog, goods: String, count: Int) {
                        cargoName = goods
                        parcelCount = count

                        tv_wupin.text=count.toString()+"件/" + cargoName

                        updateEstimatedPrice()
                        dialog.dismiss()
                    }
                })
                wupinDialog?.show()
            }
            // Both current addresses are passed so that the picker can show them; address_flag 2
            // together with request code 200 marks the result as the receiver.
            R.id.rl_receive_address -> {
                val intent = Intent(this, ExpressAddressActivity::class.java)
                if (senderAddress != null) {
                    intent.putExtra("send_address", senderAddress)
                }
                if (receiverAddress != null) {
                    intent.putExtra("receive_address", receiverAddress)
                }
                intent.putExtra("address_flag", 2)
                startActivityForResult(intent, 200)
            }
            // address_flag 1 together with request code 100 marks the result as the sender.
            R.id.rl_send_address -> {
                val intent = Intent(this, ExpressAddressActivity::class.java)
                if (senderAddress != null) {
                    intent.putExtra("send_address", senderAddress)
                }
                if (receiverAddress != null) {
                    intent.putExtra("receive_address", receiverAddress)
                }
                intent.putExtra("address_flag", 1)
                startActivityForResult(intent, 100)
            }
            R.id.toolbar_iv_left -> finish()
            R.id.toolbar_iv_right -> openOrderList()
            R.id.tv_qujianshijian_express -> {
                DialogUtils.showDialog(this, -1, "取件时间说明", "快递员最快在下单一小时内上门取件，超过服务时间则次日取件。寄件前，快递员会与您联系，请保持手机畅通。", "我知道了")
            }
            else -> {
            }
        }
    }

    /**
     * The approval flow (id not -1, or null) books directly with can_book 1; the normal flow first
     * asks the server whether the company rules allow the order.
     */
    private fun submitOrder() {
        if (approveIdLazy == null || approveIdLazy != -1) {
            createOrderRequest(1)
        } else {
            checkCompanyRule()
        }
    }

    /**
     * Request code 300 only updates the remark; unlike 400, its result does not resubmit.
     */
    private fun openRemarkActivity() {
        val intent = Intent(this, RemarkActivity::class.java)
        intent.putExtra("title", "快递备注")
        intent.putExtra("type", 11)
        intent.putExtra("remark_use", remarkUse)
        intent.putExtra("remark_attri", projectCenter)
        intent.putExtra("remark_memo", memo)
        startActivityForResult(intent, 300)
    }

    /**
     * Same extras as openRemarkActivity, but code 400 makes onActivityResult call submitOrder
     * again once a memo is returned.
     */
    private fun openMemoRemarkActivity() {
        val intent = Intent(this, RemarkActivity::class.java)
        intent.putExtra("title", "快递备注")
        intent.putExtra("type", 11)
        intent.putExtra("remark_use", remarkUse)
        intent.putExtra("remark_attri", projectCenter)
        intent.putExtra("remark_memo", memo)
        startActivityForResult(intent, 400)
    }

    private fun openOrderList() {
        startActivity(Intent(this, ExpressOrderListActivity::class.java))
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so the user sees one message at a
     * time; the last two checks catch a route that was never accepted or a price that never
     * arrived.
     */
    private fun validateOrder(): Boolean {
        if (senderAddress == null || receiverAddress == null) {
            ToastUtils.show(this, "请选择寄件地址和收件地址")
            return true
        }
        if (StringUtils.isEmpty(cargoName)) {
            ToastUtils.show(this, "请选择物品类型")
            return true
        }
        if (parcelCount < 1) {
            ToastUtils.show(this, "请设置正确的物品件数")
            return true
        }
        if (selectedDeliverType == null) {
            ToastUtils.show(this, "请设置快件类型")
            return true
        }
        // The terms checkbox is checked last among the user-entered fields, before the
        // server-derived ones.
        if (!cb_login_agree.isChecked) {
            ToastUtils.show(this, "请勾选同意快递运单条约")
            return true
        }
        if (filterInfo == null) {
            ToastUtils.show(this, "请选择揽件范围内的地址")
            return true
        }
        if (priceInfo == null) {
            ToastUtils.show(this, "获取数据异常，请联系客服")
            return true
        }
        return false
    }

    private val companyRuleTag = javaClass.simpleName + "_company_use_rule"
    /**
     * Asks whether the company rules allow this express order. A can_book of true books with 1; a
     * false or missing rule still posts the order, with 0.
     */
    private fun checkCompanyRule() {
        RequestFactory.get<ResultResponse<TrainCompanyRule>>(ApiUrls.expressCanBookUrl(orderNo))
                .tag(companyRuleTag)
                .execute(object : DialogCallback<ResultResponse<TrainCompanyRule>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<TrainCompanyRule>>) {
                        val interRule = response.body().data
                        if (interRule != null && interRule.can_book) {
                            createOrderRequest(1)
                        } else {
                            createOrderRequest(0)
                        }
                    }

                    // On error no order is posted; only the error message is shown.
                    override fun onError(response: HttpResponse<ResultResponse<TrainCompanyRule>>) {
                        ToastUtils.show(this@ExpressActivity, response.exception.message)
                    }
                })
    }

    /**
     * Stores the booked order number for later company-rule checks.
     */
    fun setOrderNo(orderNo: String?) {
        this.orderNo = orderNo
    }

    /**
     * The canbook argument (1 or 0) goes into the body as can_book and also picks the success
     * branch below.
     */
    private fun createOrderRequest(canbook: Int) {

        // A mandatory memo gate: without a memo, RemarkActivity opens with code 300 instead of
        // posting, so the user has to press confirm again afterwards.
        if (StringUtils.isEmpty(memo)) {
            openRemarkActivity()
        }else{
            RequestFactory.post<ExpressOrderBean>(ApiUrls.expressOrdersUrl)
                    .tag(createOrderTag)
                    .upJson(isLightColor(canbook))
                    .execute(object : DialogCallback<ExpressOrderBean>(this, "") {
                        override fun onSuccess(response: HttpResponse<ExpressOrderBean>) {
                            // Only code "0" counts as success; any other code shows the server
                            // message.
                            if (response.body().code == "0") {
                                // After a direct booking the order number is kept, the sender is
                                // saved as the recent address for this phone number, and the order
                                // list opens.
                                if (canbook == 1) {
                                    ToastUtils.show(this@ExpressActivity, "订单创建成功！" + response.body().data?.no)

                                    setOrderNo(response.body().data?.no)
                                    saveRecentAddress(this@ExpressActivity, JsonUtils.toJson(senderAddress))
                                    openOrderList()
                                }else{
                                    // A can_book 0 order is still created on the server; the
                                    // positive button starts an approval for that order number.
                                    DialogUtils.showConfirmDialog(this@ExpressActivity, -1, "提示", "当前快递不符合企业使用规则", "取消", "发起审批", DialogInterface.OnClickListener { dialog, _ ->
                                        dialog.dismiss()
                                    }, DialogInterface.OnClickListener { dialog, which ->
                                        dialog.dismiss()
                                        val intent = Intent(this@ExpressActivity, ApprovalCreateNewActivity::class.java)

                                        intent.putExtra("orderNo", response.body().data?.no)
                                        intent.putExtra("orderType", "express_order")
                                        // The approval gets the same total as the estimate:
                                        // per-parcel price × parcel count + insurance, formatted
                                        // by StringUtils.formatPrice with 2 as the precision
                                        // argument.
                                        intent.putExtra("orderPrice", StringUtils.formatPrice(java.lang.Double.parseDouble(priceInfo?.price)*parcelCount+java.lang.Double.parseDouble(insurancePrice),2))
                                        startActivity(intent)
                                    })
                                }
                            }else{
                                ToastUtils.show(this@ExpressActivity, response.body()?.message)
                            }
                        }

                        override fun onError(response: HttpResponse<ExpressOrderBean>) {
                            DialogUtils.showDialog(this@ExpressActivity, response.exception.message, "我知道了")
                        }
                    })
        }
    }

    /**
     * Saves the sender JSON under a key made of the user's phone number and a fixed suffix, so
     * each account on the device keeps its own recent address.
     */
    private fun saveRecentAddress(context: Context, json: String) {
        val s = "_Unified_express_recent_address"
        val preferences = context.getSharedPreferences("EnterPrise_Express_History", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        // commit writes synchronously, so the value is on disk before the order list opens.
        editor.putString(this.userCellPhone + s, json).commit()

    }

    /**
     * Reads the value stored by saveRecentAddress under the same phone-based key, with "" as the
     * fallback.
     */
    private fun loadRecentAddress(context: Context): String {
        val params = "_Unified_express_recent_address"
        val preferences = context.getSharedPreferences("EnterPrise_Express_History", Context.MODE_PRIVATE)
        return preferences.getString(this.userCellPhone + params, "")
    }

    /**
     * Read fresh from the user-info preferences on every access; an empty phone still produces a
     * usable key suffix.
     */
    private val userCellPhone: String
        get() = PreferenceUtil.getString(this, "EnterPrise_UserInfo", "UserCell", "")

    /**
     * Canceled or failed results are ignored, so the previous addresses and remark are kept.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                100 -> if (data != null) {//发件人
                    // A new sender restarts the coverage check only when the receiver is also
                    // known, because buildAddressQuery requires both.
                    senderAddress = data.getSerializableExtra("select_address") as ExpressAddress

                    reception_tv_up_edit.text=senderAddress?.fully_address
                    // The chain reruns on every address change, so filterInfo and priceInfo always
                    // follow the latest pair of addresses.
                    if (receiverAddress != null && senderAddress != null) {
                        releaseVelocityTracker()
                    }
                }
                200 -> if (data != null) {//收件人
                    receiverAddress = data.getSerializableExtra("select_address") as ExpressAddress

                    reception_tv_down_edit.text=receiverAddress?.fully_address
                    if (receiverAddress != null && senderAddress != null) {
                        releaseVelocityTracker()
                    }
                }
                // Both remark codes update the same state; only code 400 continues into
                // submission.
                300,
                400->{

                    remarkUse = data!!.getStringExtra("remark_use")
                    val extras = data.extras
                    projectCenter = extras?.get("remark_attri") as ProjectCenter?
                    memo = data.getStringExtra("remark_memo")
                    // The label combines the remark use, the project name (empty when there is no
                    // project) and the memo through BaseBean.getRemark.
                    tv_beizhu.text = BaseBean.getRemark(remarkUse, if (projectCenter == null) "" else projectCenter?.name, memo, "")
                    // The memo check prevents a loop: without it, createOrderRequest would open
                    // the remark screen again.
                    if (requestCode == 400&&StringUtils.isNotEmpty(memo)){
                        submitOrder()
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Loads the express categories once at start-up; filterDeliverTimes keeps only the deliver
     * times whose type appears here.
     */
    fun onSureClicked() {
        RequestFactory.get<KuaiJianLeixingBean>(ApiUrls.expressCategoriesUrl).tag(expressStyleTag)
                .execute(object : DialogCallback<KuaiJianLeixingBean>(this, "") {
                    override fun onSuccess(response: HttpResponse<KuaiJianLeixingBean>) {
                        if (response.body() != null) {
                            val list = response.body().data
                            // An empty or null reply keeps the previous list rather than clearing
                            // it.
                            if (list != null && list.size > 0) {
                                expressTypes.clear()
                                expressTypes.addAll(list)
                            }

                        }
                    }

                    override fun onError(response: HttpResponse<KuaiJianLeixingBean>) {
                        ToastUtils.show(this@ExpressActivity, response.exception.message.toString())
                    }
                })
    }

    /**
     * The dialog shows the filtered deliver times with the current type preselected.
     */
    private fun showExpressTypeDialog() {
        var typeDialog: ExpressTypeDialog? = ExpressTypeDialog(this, this.filteredDeliverTimes,
                this.selectedDeliverType, object : ExpressTypeDialog.OnTypeSelectedListener {
            override fun onTypeSelected(dialog: ExpressTypeDialog, data: DeliverTimesBean.DataBean) {
                selectedDeliverType = data

                tv_kuaijianleixing.text = selectedDeliverType?.business_type_desc
                // Choosing a type re-fetches deliver times so that priceInfo matches the new type;
                // without both addresses there is nothing to price.
                if (receiverAddress != null && senderAddress != null) {
                    onResetClicked()
                }
            }
        })
        typeDialog?.show()
    }

    /**
     * Fetches deliver times and prices for the current address pair, then picks the entry for the
     * selected type as priceInfo.
     */
    fun onResetClicked() {
        RequestFactory.get<ResultResponse<MutableList<DeliverTimesBean.DataBean>>>(ApiUrls.expressDeliverTimesUrl + "?" + buildAddressQuery()).tag(deliverTimesTag)
                .execute(object : DialogCallback<ResultResponse<MutableList<DeliverTimesBean.DataBean>>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<MutableList<DeliverTimesBean.DataBean>>>) {
                        if (response.body() != null) {
                            val list = response.body().data
                            // The list is cleared even when the reply has no data, so stale
                            // options for an old route disappear.
                            deliverTimes.clear()
                            if (list != null) {
                                deliverTimes.addAll(list)
                            }

                            if (list != null && list.size > 0) {
                                for (i in list.indices) {
                                    val deliverTime = list[i]
                                    val business_type_other = deliverTime.business_type
                                    // Every entry with the same business_type overwrites
                                    // priceInfo, so the last match wins; with no match, the
                                    // previous priceInfo and estimate stay in place.
                                    if (business_type_other == selectedDeliverType?.business_type) {
                                        priceInfo = deliverTime
                                        updateEstimatedPrice()
                                    }
                                }

                            }
                        }
                    }

                    override fun onError(response: HttpResponse<ResultResponse<MutableList<DeliverTimesBean.DataBean>>>) {
                        ToastUtils.show(this@ExpressActivity, response.exception.message.toString())
                    }
                })
    }

    /**
     * Total = per-parcel price × parcel count + insurance; for example, price "12.5", 3 parcels
     * and insurance "2" give 37.5 + 2 = 39.5, passed to formatPrice with precision 2.
     */
    private fun updateEstimatedPrice() {
        // Nothing is shown until a price has arrived, so the label keeps its earlier text.
        if (priceInfo != null && StringUtils.isNotEmpty(insurancePrice)) {
            val price = java.lang.Double.parseDouble(priceInfo?.price) * parcelCount

            val yugujia = price + java.lang.Double.parseDouble(insurancePrice)
            tv_yugujia.text=StringUtils.formatPrice(yugujia, 2).toString()
        }
    }

    /**
     * Declared here but already initialized at construction, before onCreate uses it in
     * requestPromotionOrder.
     */
    private val promotionTag = javaClass.simpleName + "_promotions_service_order"
    /**
     * Builds the query string shared by the filter and deliver-times requests. Both addresses must
     * be set; callers check for this before calling.
     */
    fun buildAddressQuery(): String {
        // Address parts may contain '&' or '#', so each value is URL-encoded
        val encode = { value: String? -> URLEncoder.encode(value.toString(), "UTF-8") }
        // Kotlin's toString on a null part yields the text "null", which is then encoded and sent
        // as that word.
        return ("sender_province=" + encode(this.senderAddress!!.province)
                + "&sender_city=" + encode(this.senderAddress!!.city)
                + "&sender_county=" + encode(this.senderAddress!!.county)
                + "&sender_address=" + encode(this.senderAddress!!.address)
                + "&receiver_province=" + encode(this.receiverAddress!!.province)
                + "&receiver_city=" + encode(this.receiverAddress!!.city)
                + "&receiver_county=" + encode(this.receiverAddress!!.county)
                + "&receiver_address=" + encode(this.receiverAddress!!.address))
    }

    /**
     * Checks whether the current route can be served; only an accepted result continues to
     * onResetClicked.
     */
    fun releaseVelocityTracker() {
        RequestFactory.get<ResultResponse<ExpressFilterBean.DataBean>>(ApiUrls.expressFilterUrl + "?" + buildAddressQuery()).tag(filterTag)
                .execute(object : DialogCallback<ResultResponse<ExpressFilterBean.DataBean>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<ExpressFilterBean.DataBean>>) {
                        if (response.body() != null) {
                            val filter = response.body().data
                            // The filter is cleared before the reply is checked, so a rejected
                            // route also discards an earlier accepted one and validateOrder will
                            // block submission.
                            filterInfo = null
                            if (filter != null) {
                                // Only "2" is treated as accepted; any other value shows the
                                // server's remark in a dialog.
                                if (filter.filter_result == "2") {
                                    filterInfo = filter
                                    onResetClicked()
                                } else {
                                    DialogUtils.showDialog(this@ExpressActivity, -1, "不可收派", filter.remark, "我知道了")
                                }
                            } else {
                                // A reply without data is shown as a short toast rather than a
                                // dialog.
                                ToastUtils.show(this@ExpressActivity, "不可派送")
                            }
                        }
                    }

                    override fun onError(response: HttpResponse<ResultResponse<ExpressFilterBean.DataBean>>) {
                        ToastUtils.show(this@ExpressActivity, response.exception.message.toString())
                    }
                })
    }

    /**
     * Serializes the order into the request body: top-level memo and project fields, then
     * send_info, dest_info and package_info objects, and the approval ids only in the approval
     * flow.
     */
    fun isLightColor(canbook: Int): String {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("memo", memo)
            jsonObject.put("can_book", canbook)
            jsonObject.put("memo_category", remarkUse)
            // With no project center, project_id is sent as an empty string; otherwise its id is
            // turned into a string.
            var projectId: String = if (projectCenter == null) {
                ""
            } else {
                projectCenter?.id.toString() + ""
            }
            jsonObject.put("project_id", projectId)

            val sendInfoObj = JSONObject()
            sendInfoObj.put("sender", senderAddress!!.contacts)
            sendInfoObj.put("sender_mobile", senderAddress!!.contact_mobile)
            sendInfoObj.put("sender_company_name", senderAddress!!.company_name)
            sendInfoObj.put("sender_province", senderAddress!!.province)
            sendInfoObj.put("sender_city", senderAddress!!.city)
            sendInfoObj.put("sender_county", senderAddress!!.county)
            sendInfoObj.put("sender_address", senderAddress!!.address)
            // The origin and destination codes come from the accepted filter, so a route must have
            // passed releaseVelocityTracker, or been rebuilt from the approval record.
            sendInfoObj.put("origin_code", filterInfo!!.origincode)
            jsonObject.put("send_info", sendInfoObj)

            val destInfoObj = JSONObject()
            destInfoObj.put("receiver", receiverAddress!!.contacts)
            destInfoObj.put("receiver_mobile", receiverAddress!!.contact_mobile)
            destInfoObj.put("receiver_company_name", receiverAddress!!.company_name)
            destInfoObj.put("receiver_province", receiverAddress!!.province)
            destInfoObj.put("receiver_city", receiverAddress!!.city)
            destInfoObj.put("receiver_county", receiverAddress!!.county)
            destInfoObj.put("receiver_address", receiverAddress!!.address)
            destInfoObj.put("dest_code", filterInfo!!.destcode)
            jsonObject.put("dest_info", destInfoObj)

            val packageInfo = JSONObject()
            packageInfo.put("cargo_name", cargoName)
            // The parcel count is sent as a string, for example "3".
            packageInfo.put("parcel_quantity", "" + parcelCount)
            packageInfo.put("express_type", selectedDeliverType!!.business_type)

            // An empty declared value is sent as "0", so the field is always present.
            if (StringUtils.isNotEmpty(declaredValue)) {
                packageInfo.put("declared_value", declaredValue)
            } else {
                packageInfo.put("declared_value", "0")
            }

            // This is the same total formula as updateEstimatedPrice, so the posted estimate
            // matches the on-screen one.
            packageInfo.put("estimate_price", StringUtils.formatPrice(java.lang.Double.parseDouble(priceInfo?.price)*parcelCount+java.lang.Double.parseDouble(insurancePrice),2))
            jsonObject.put("package_info", packageInfo)
            // Same approval-flow test as submitOrder; a null id is sent as the text "null".
            if (approveIdLazy == null || approveIdLazy != -1) {
                jsonObject.put("approve_id", approveIdLazy.toString())
                jsonObject.put("approve_item_id", approveItemIdLazy)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject.toString()
    }

    /**
     * Keeps each deliver time whose business_type equals some category id. Example: deliver types
     * [A, B, C] with category ids [C, A] give [A, C], in deliver-time order.
     */
    private fun filterDeliverTimes() {
        val filtered = ArrayList<DeliverTimesBean.DataBean>()
        for (i in this.deliverTimes.indices) {
            val deliverTime = deliverTimes[i]
            // A category id that appears twice adds the matching deliver time twice; when either
            // list is empty the result is empty.
            for (j in this.expressTypes.indices) {
                val expressType = expressTypes[j]
                if (deliverTime.business_type == expressType.id) {
                    filtered.add(deliverTime)
                }
            }
        }

        // The shared list is refilled in place rather than replaced, because ExpressTypeDialog
        // receives this same instance.
        this.filteredDeliverTimes.clear()
        this.filteredDeliverTimes.addAll(filtered)
    }

}
