/*
 * Booking form for one train and seat. It reads the train, seat, date and an optional approval
 * order from intent extras, lets the user build a passenger list, contact, insurance choice and
 * remark, and posts the order as JSON. Insurance and service fee load in parallel, and
 * updateInsuranceList waits for both before building the options. The passenger, contact,
 * insurance and remark pickers return through onActivityResult under request codes 100, 200, 300
 * and 600. Every change to passengers or insurance calls updateAmount to recompute the total
 * shown. On success it closes the earlier booking screens and opens the order detail.
 */
package com.elrevex.enterprisehouse100.train.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ActivityStack
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.approval.activity.ApprovalDetailActivity
import com.elrevex.enterprisehouse100.bean.ServiceFeeResult
import com.elrevex.enterprisehouse100.bean.user.UserInfo
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.http.BaseBean
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.train.adapter.PassengerAdapter
import com.elrevex.enterprisehouse100.train.bean.TrainBase
import com.elrevex.enterprisehouse100.train.bean.TrainInsurance
import com.elrevex.enterprisehouse100.train.bean.TrainOrderList
import com.elrevex.enterprisehouse100.train.bean.trainlist.Seat
import com.elrevex.enterprisehouse100.train.bean.trainlist.Trains
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.unified.personal.bean.Certificate
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact
import com.elrevex.enterprisehouse100.unified.personal.contactform.ContactPicker
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowPay
import com.elrevex.enterprisehouse100.unified.popwindow.PriceDetailPopWindow
import com.elrevex.enterprisehouse100.unified.remark.ProjectCenter
import com.elrevex.enterprisehouse100.unified.remark.RemarkActivity
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable

/**
 * 火车票预订（普通订单）：车次详情页选定坐席后填写乘车人、联系人、保险和备注并提交
 */
class TrainOrderActivityKT : BaseActivity() {

    private lateinit var trains: Trains
    private lateinit var seat: Seat
    private lateinit var calendarDate: CalendarDate
    private var queryKey: String? = null
    /**
     * Set only when approve_id is present. Every read sits behind an approveId != -1 check,
     * because reading it uninitialized would throw.
     */
    private lateinit var order: TrainOrderList                                               //审批单详情
    /**
     * -1 means an ordinary booking; any other value switches the screen to approval mode.
     */
    private var approveId = -1                                                               //审批单号
    private var approveItemId = ""                                                           //审批项目ID
    /**
     * Null until setContact runs. Submission is refused while it is null or has no mobile.
     */
    private var contact: CommonContact? = null
    private lateinit var adapter: PassengerAdapter
    /**
     * The same list object is given to PassengerAdapter, so each change here must be followed by
     * adapter.notifyDataSetChanged.
     */
    private val passengers = ArrayList<CommonContact>()                                      //乘车人
    /**
     * The options shown and sent to TrainInsuranceActivity. updateInsuranceList rebuilds it from
     * insuranceList plus at most one extra entry.
     */
    private val insurances = ArrayList<TrainInsurance>()                                     //可选保险
    /**
     * Raw server list, kept apart so the options can be rebuilt without fetching again.
     */
    private var insuranceList: List<TrainInsurance>? = null
    /**
     * Built from the first company-paid service fee above zero; null when there is none.
     */
    private var priorityInsurance: TrainInsurance? = null
    /**
     * Index into insurances, or -1 for no choice. Both insurancePrice and the order's insure_id
     * read it.
     */
    private var insurancePosition = -1
    /**
     * Set only on success. updateInsuranceList proceeds once this and serviceFeeLoaded are both
     * true, and the insurance row retries whichever is still false.
     */
    private var insuranceLoaded = false
    private var serviceFeeLoaded = false
    /**
     * When true, the priority-fee option is never offered.
     */
    private var checkServiceFee = false
    /**
     * Records which add button opened the passenger picker. The picked contacts come back later
     * through onActivityResult and are flagged with this value.
     */
    private var addingChild = false
    private var remarkUse = ""
    private var remarkMemo = ""
    private var project: ProjectCenter? = null
    /**
     * Time of the last accepted submit, used for the 3-second throttle.
     */
    private var lastSubmitTime: Long = 0
    private var amountPopup: PriceDetailPopWindow? = null
    /**
     * Reused list given to the price popup; buildPayItems refills it before each show.
     */
    private val payItems = ArrayList<PopWindowPay>()
    private val insuranceTag = javaClass.simpleName + "_get_insurance"
    private val serviceFeeTag = javaClass.simpleName + "_get_service_fee"
    private val createOrderTag = javaClass.simpleName + "_create_order"

    /**
     * readExtras must run first, because the later steps read trains, seat and calendarDate. The
     * two loads then run independently.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_train_order)
        readExtras()
        initViews()
        bindTrip()
        loadInsurance()
        loadServiceFee()
    }

    private fun readExtras() {
        // The trains, seat and CalendarDate extras are required; a missing one fails the !! or the
        // cast here.
        trains = intent.extras!!.get("trains") as Trains
        seat = intent.extras!!.get("seat") as Seat
        calendarDate = intent.extras!!.get("CalendarDate") as CalendarDate
        queryKey = intent.getStringExtra("queryKey")
        approveId = intent.getIntExtra("approve_id", -1)
        if (approveId != -1) {
            // Approval mode also needs a TrainOrderList extra. approve_item_id falls back to an
            // empty string.
            order = intent.extras!!.get("TrainOrderList") as TrainOrderList
            approveItemId = intent.getStringExtra("approve_item_id") ?: ""
        }
    }

    private fun initViews() {
        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        val toolbar = ToolbarHelper(this, true)
        toolbar.setTitleWithLeftIcon(trains.trainNo, R.mipmap.icon_back_white_2, this)
        toolbar.titleView.setTextColor(ContextCompat.getColor(this, R.color.white))

        findViewById<RelativeLayout>(R.id.train_order_rl_station).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.train_order_tv_add_adult).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.train_order_tv_add_child).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.train_order_rl_contact).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.train_order_rl_insurance).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.train_order_rl_remark).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.train_order_ll_amount).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.train_order_tv_submit).setOnClickListener(this)

        // The adapter must exist before addPassengerList below, which notifies it; the lateinit
        // property would otherwise throw.
        adapter = PassengerAdapter(this, passengers)
        findViewById<ListView>(R.id.train_order_lv_take).adapter = adapter

        // 默认联系人为当前用户；审批预订时联系人和乘车人取自审批单，联系人不可修改
        val defaultContact = CommonContact()
        val approvedPassengers = ArrayList<CommonContact>()
        if (approveId == -1) {
            defaultContact.name = UserInfo.getUserInfo(this).name
            defaultContact.mobile = UserInfo.getUserInfo(this).cell
        } else {
            findViewById<RelativeLayout>(R.id.train_order_rl_contact).isEnabled = false
            defaultContact.name = order.service_order.contacts
            defaultContact.mobile = order.service_order.contact_mobile
            // Each approval ticket becomes a contact with one selected certificate built from the
            // ticket's id fields. A passenger_type other than 1 is treated as a child.
            for (ticket in order.service_order.tickets) {
                val passenger = ticket.passenger
                val person = CommonContact()
                person.name = passenger.name
                person.isChild = passenger.passenger_type != 1
                person.train_sex = passenger.sex
                person.birthday = passenger.birthday
                person.certificates = ArrayList()
                val certificate = Certificate()
                certificate.train_id_type = passenger.id_type
                certificate.kind_name = passenger.id_type_name
                certificate.no = passenger.id_no
                certificate.isSelect = true
                person.certificates.add(certificate)
                approvedPassengers.add(person)
            }
        }
        // Approved passengers go through addPassengerList, so they are deduplicated and counted in
        // the total exactly like picked ones.
        setContact(defaultContact)
        addPassengerList(approvedPassengers)
    }

    private fun bindTrip() {
        findViewById<TextView>(R.id.train_order_tv_from_station).text = trains.fromStation
        findViewById<TextView>(R.id.train_order_tv_from_time).text = trains.fromTime
        findViewById<TextView>(R.id.train_order_tv_from_date).text = calendarDate.yyyy_MM_dd
        findViewById<TextView>(R.id.train_order_tv_togo_station).text = trains.toStation
        findViewById<TextView>(R.id.train_order_tv_togo_time).text = trains.toTime
        // If either field is empty, the arrival date falls back to the departure date.
        if (StringUtils.isNotEmpty(trains.runTimeSpan) && StringUtils.isNotEmpty(trains.fromTime)) {
            // 到达日期 = 出发日期 + 出发时刻 + 历时
            val toDate = DateUtils.addMinutesToDate(calendarDate, trains.fromTime, Integer.valueOf(trains.runTimeSpan))
            findViewById<TextView>(R.id.train_order_tv_togo_date).text = toDate.yyyy_MM_dd
        } else {
            findViewById<TextView>(R.id.train_order_tv_togo_date).text = calendarDate.yyyy_MM_dd
        }
        findViewById<TextView>(R.id.train_order_tv_station).text = trains.trainNo + "时刻表"
        findViewById<TextView>(R.id.train_order_tv_time_cost).text = DateUtils.formatMinuteString(trains.runTimeSpan)
        findViewById<TextView>(R.id.train_order_tv_seat_name).text = seat.seatName + " ¥" + StringUtils.formatPrice(seat.price)
    }

    /**
     * 加载保险
     */
    private fun loadInsurance() {
        RequestFactory.get<ResultResponse<List<TrainInsurance>>>(ApiUrls.trainInsuranceUrl).tag(insuranceTag).execute(object : DialogCallback<ResultResponse<List<TrainInsurance>>>(this, "") {
            // Marks loading done even when data is null; updateInsuranceList then adds nothing
            // from it.
            override fun onSuccess(response: HttpResponse<ResultResponse<List<TrainInsurance>>>) {
                insuranceLoaded = true
                insuranceList = response.body().data
                updateInsuranceList()
            }

            // On error the flag stays false, so a later tap on the insurance row fetches again.
            override fun onError(response: HttpResponse<ResultResponse<List<TrainInsurance>>>) {
            }
        })
    }

    /**
     * 加载服务费：企业支付的优先出票服务费作为一个保险选项
     */
    private fun loadServiceFee() {
        RequestFactory.get<ResultResponse<ServiceFeeResult>>(ApiUrls.serviceFeeUrl).tag(serviceFeeTag)
                .params("service_type", "train_order")
                .execute(object : DialogCallback<ResultResponse<ServiceFeeResult>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<ServiceFeeResult>>) {
                        serviceFeeLoaded = true
                        val result = response.body().data
                        if (result != null) {
                            checkServiceFee = result.check_service_fee
                            if (result.service_fee != null) {
                                for (fee in result.service_fee) {
                                    // Only the first company-paid fee with a positive amount
                                    // becomes the priority option. Its unit price is stored as
                                    // formatted text, which insurancePrice parses back into a
                                    // number.
                                    if ("Company" == fee.pay_type && fee.amount > 0) {
                                        priorityInsurance = TrainInsurance()
                                        priorityInsurance?.insure_name = "优先出票服务${StringUtils.formatPrice(fee.amount)}元/人"
                                        priorityInsurance?.insure_unit_price = StringUtils.formatPrice(fee.amount)
                                        priorityInsurance?.merchan_name = ""
                                        break
                                    }
                                }
                            }
                        }
                        // Called even without data, so the options are built once both requests
                        // have succeeded.
                        updateInsuranceList()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<ServiceFeeResult>>) {
                    }
                })
    }

    /**
     * 保险和服务费都返回后，按企业的保险设置排出可选项和默认项
     */
    private fun updateInsuranceList() {
        // Whichever response arrives second does the work. Example: if the service fee arrives
        // first, it sets its flag and returns here; the later insurance success then builds the
        // list.
        if (!serviceFeeLoaded || !insuranceLoaded) {
            return
        }
        insurances.clear()
        insuranceList?.let { insurances.addAll(it) }
        val settings = UserInfo.getUserInfo(this).train_insurance_settings
        // There are three cases. Without settings, or with cancel_setting off, the server list
        // stays as it is and the first item is chosen, or -1 if the list is empty. Otherwise, if
        // checkServiceFee is false and a priority option exists, that option is appended and
        // chosen. Otherwise a zero-priced no-insurance entry is appended, and default_setting
        // picks index 0, or else that entry. Example: two server items, cancel_setting on and
        // checkServiceFee true give three options, with default 0 or 2.
        if (settings == null || !settings.cancel_setting) {
            insurancePosition = if (insurances.size > 0) 0 else -1
        } else if (!checkServiceFee && priorityInsurance != null) {
            insurances.add(priorityInsurance!!)
            insurancePosition = insurances.size - 1
        } else {
            val cancel = TrainInsurance()
            cancel.insure_name = "不购买保险"
            cancel.insure_unit_price = "0"
            cancel.merchan_name = "出票慢，有时排队"
            insurances.add(cancel)
            insurancePosition = if (settings.default_setting) 0 else insurances.size - 1
        }
        val textView = findViewById<TextView>(R.id.train_order_tv_insurance)
        if (insurancePosition != -1) {
            textView.text = insurances[insurancePosition].insure_name
        } else {
            // With no option the row is disabled, so the picker can't open on an empty list.
            findViewById<RelativeLayout>(R.id.train_order_rl_insurance).isEnabled = false
            textView.text = "暂无相关保险"
        }
        // The rebuild may change the chosen price, so the total is refreshed.
        updateAmount()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.toolbar_iv_left -> finish()
            R.id.train_order_rl_station -> TrainBase.goStation(this, trains.fromStation, trains.toStation, trains.trainNo, calendarDate.yyyyMMdd)
            R.id.train_order_tv_add_adult -> addPassengerByType(false)
            R.id.train_order_tv_add_child -> addPassengerByType(true)
            // The current contact is passed in; the pick returns under request code 200.
            R.id.train_order_rl_contact -> ContactPicker.pickContact(this, 3, contact, 200)
            R.id.train_order_rl_insurance -> {
                // The picker opens only once both loads have succeeded. Until then, this tap
                // retries the ones that failed.
                if (insuranceLoaded && serviceFeeLoaded) {
                    val intent = Intent(this, TrainInsuranceActivity::class.java)
                    intent.putExtra("position", insurancePosition)
                    // ArrayList is Serializable, so the whole list goes as one extra.
                    // TrainInsuranceActivity returns the new index under "position".
                    intent.putExtra("TrainInsurance", insurances as Serializable)
                    startActivityForResult(intent, 300)
                } else {
                    if (!insuranceLoaded) loadInsurance()
                    if (!serviceFeeLoaded) loadServiceFee()
                }
            }
            R.id.train_order_rl_remark -> {
                val intent = Intent(this, RemarkActivity::class.java)
                intent.putExtra("title", "火车票备注")
                intent.putExtra("type", 3)
                intent.putExtra("remark_use", remarkUse)
                intent.putExtra("remark_attri", project as Serializable?)
                intent.putExtra("remark_memo", remarkMemo)
                startActivityForResult(intent, 600)
            }
            R.id.train_order_ll_amount -> {
                // The popup is created once and shown again with the refilled payItems.
                if (passengers.size > 0) {
                    buildPayItems()
                    if (amountPopup == null) amountPopup = PriceDetailPopWindow(this, payItems)
                    amountPopup?.show(payItems, findViewById<View>(R.id.train_order_rl_bottom))
                } else {
                    DialogUtils.showDialog(this, "请先添加乘车人")
                }
            }
            R.id.train_order_tv_submit -> onSubmitClick()
        }
    }

    private fun onSubmitClick() {
        // Checks run in order and stop at the first failure: maintenance hours, no passengers, no
        // contact mobile, then children only. all is true on an empty list, but passengers is
        // non-empty by the time it is reached.
        if (TrainBase.checkNightTime()) {
            DialogUtils.showDialog(this, "每日22:50至次日6:00为铁路系统维护时间，暂不能预订，请在6:00之后提交订单")
        } else if (passengers.size == 0) {
            ToastUtils.show(this, "请添加乘车人")
        } else if (contact == null || StringUtils.isEmpty(contact!!.mobile)) {
            ToastUtils.show(this, "请选择联系人")
        } else if (passengers.all { it.isChild }) {
            ToastUtils.show(this, "儿童票不能单独购买，需与成人票一同购买，请先添加成人票")
        } else {
            // 3 秒内不重复提交
            val seconds = DateUtils.remainingSeconds(lastSubmitTime, 3000)
            // -1 from remainingSeconds means the 3-second window has passed. The time is recorded
            // before submitting, so a quick retry after a failed request is also held back.
            if (seconds == -1) {
                lastSubmitTime = System.currentTimeMillis()
                submitOrder()
            } else {
                ToastUtils.show(this, "请${seconds}秒后再提交")
            }
        }
    }

    /**
     * 移除乘车人
     */
    fun removePassenger(index: Int) {
        // index must be within passengers. The list, add-area background and total are refreshed
        // just as in addPassengerList.
        passengers.removeAt(index)
        adapter.notifyDataSetChanged()
        updateAddBackground()
        updateAmount()
    }

    private fun addPassengerByType(child: Boolean) {
        addingChild = child
        // Children go through a confirm dialog first, and only its confirm button opens the
        // picker.
        if (child) {
            DialogUtils.showConfirmDialog(this, -1, "添加儿童", "儿童票需使用同行成人的证件，请选择儿童本人或随行成人的联系人信息", "取消", "确定",
                    DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() },
                    DialogInterface.OnClickListener { dialogInterface, _ ->
                        dialogInterface.dismiss()
                        pickPassengers()
                    })
        } else {
            pickPassengers()
        }
    }

    private fun pickPassengers() {
        // Five passengers at most. The picker is asked for 5 minus the current count, so 3 added
        // allows 2 more, and it is not opened at 5.
        if (passengers.size == 5) {
            ToastUtils.show(this, "单次订单最多允许添加5个乘客")
        } else {
            ContactPicker.pickContacts(this, 3, 23, 5 - passengers.size, passengers, 100)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled picker, or missing data, changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return
        }
        when (requestCode) {
            // Every contact from this pick takes the adult or child flag chosen before picking,
            // then goes through deduplication.
            100 -> addPassengerList((data.extras!!.get("CommonContact") as ArrayList<CommonContact>).onEach { it.isChild = addingChild })
            // Only the first returned contact is used.
            200 -> setContact((data.extras!!.get("CommonContact") as ArrayList<CommonContact>)[0])
            300 -> {
                // A returned -1 keeps the old label but makes insurancePrice 0.
                insurancePosition = data.getIntExtra("position", -1)
                if (insurancePosition != -1) {
                    findViewById<TextView>(R.id.train_order_tv_insurance).text = insurances[insurancePosition].insure_name
                }
                updateAmount()
            }
            600 -> {
                remarkUse = data.getStringExtra("remark_use") ?: ""
                // project may come back null; it is then shown with an empty project name.
                project = data.extras!!.get("remark_attri") as ProjectCenter?
                remarkMemo = data.getStringExtra("remark_memo") ?: ""
                findViewById<TextView>(R.id.train_order_tv_remark).text =
                        BaseBean.getRemark(remarkUse, if (project == null) "" else project!!.name, remarkMemo, "")
            }
        }
    }

    /**
     * The label omits whichever of name and mobile is empty; a name with no mobile shows just the
     * name.
     */
    private fun setContact(contact: CommonContact) {
        this.contact = contact
        findViewById<TextView>(R.id.train_order_tv_contact).text =
                (if (StringUtils.isNotEmpty(contact.name)) contact.name else "") +
                        (if (StringUtils.isNotEmpty(contact.mobile)) " " + contact.mobile else "")
    }

    /**
     * 成人按证件号去重；儿童可重复使用成人证件（儿童标记由调用方设好）
     */
    private fun addPassengerList(list: ArrayList<CommonContact>) {
        for (person in list) {
            // An adult counts as a duplicate only if an adult already in passengers has a default
            // certificate with the same no; children are always added. Because passengers grows
            // inside this loop, duplicates within the same list are dropped too.
            val duplicate = !person.isChild && passengers.any {
                !it.isChild && it.defaultCertificate != null && person.defaultCertificate != null &&
                        it.defaultCertificate!!.no == person.defaultCertificate!!.no
            }
            if (!duplicate) {
                passengers.add(person)
            }
        }
        adapter.notifyDataSetChanged()
        updateAddBackground()
        updateAmount()
    }

    private fun updateAddBackground() {
        // The add area takes a different background depending on whether passenger rows are shown
        // below it.
        findViewById<LinearLayout>(R.id.train_order_ll_add).setBackgroundResource(
                if (passengers.size > 0) R.drawable.shape_bg_white_bottom_c8 else R.drawable.shape_bg_white_c8)
    }

    private fun insurancePrice(): Double {
        // Parses the chosen option's unit-price text. No choice, a missing price or an unparsable
        // price counts as 0.
        return if (insurancePosition != -1) insurances[insurancePosition].insure_unit_price?.toDoubleOrNull() ?: 0.0 else 0.0
    }

    /**
     * 总额 = (票价 + 保险) × 人数
     */
    private fun updateAmount() {
        val amountText = findViewById<TextView>(R.id.train_order_tv_amount)
        if (passengers.size == 0) {
            amountText.text = "¥0"
        } else {
            // Example: 2 passengers, a seat price of 100 and insurance of 20 give 2 × 120 = 240.
            val total = passengers.size * (seat.price + insurancePrice())
            amountText.text = "¥" + StringUtils.formatPrice(total)
        }
    }

    private fun buildPayItems() {
        payItems.clear()
        payItems.add(PopWindowPay("车票", "¥" + StringUtils.formatPrice(seat.price), "x" + passengers.size))
        // A zero-priced choice, such as the no-insurance entry, adds no line.
        if (insurancePosition != -1 && insurancePrice() > 0) {
            payItems.add(PopWindowPay(insurances[insurancePosition].insure_name, "¥" + StringUtils.formatPrice(insurancePrice()), "x" + passengers.size))
        }
    }

    private fun submitOrder() {
        // 审批预订只能选择审批单中的乘车人
        if (approveId != -1) {
            // Matches by name only: each passenger's name must appear on some ticket of the
            // approval order.
            for (person in passengers) {
                if (order.service_order.tickets.none { it.passenger.name == person.name }) {
                    ToastUtils.show(this, "所选乘车人和审批内容不符")
                    return
                }
            }
        }
        RequestFactory.post<ResultResponse<TrainOrderList>>(ApiUrls.trainOrderUrl).tag(createOrderTag)
                .upJson(buildOrderParams())
                .execute(object : DialogCallback<ResultResponse<TrainOrderList>>(this, "正在提交订单...") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<TrainOrderList>>) {
                        onOrderCreated(response.body().data)
                    }

                    override fun onError(response: HttpResponse<ResultResponse<TrainOrderList>>) {
                        // The dialog shows the request exception's message and only dismisses
                        // itself.
                        DialogUtils.showDialog(this@TrainOrderActivityKT, response.exception.message, "我知道了", false, false,
                                DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() })
                    }
                })
    }

    /**
     * 下单成功：关闭查询和预订流程的页面，打开订单详情
     */
    private fun onOrderCreated(created: TrainOrderList?) {
        // Closes the earlier approval and booking screens through ActivityStack. The detail page
        // opens only when the response carried an order, but this screen finishes either way.
        ActivityStack.getInstance().finishActivity(ApprovalDetailActivity::class.java)
        ActivityStack.getInstance().finishActivity(TrainHomeActivityKT::class.java)
        ActivityStack.getInstance().finishActivity(TrainServiceActivityKT::class.java)
        ActivityStack.getInstance().finishActivity(TrainDetailActivityKT::class.java)
        ActivityStack.getInstance().finishActivity(TrainOrderListActivityKT::class.java)
        if (created != null) {
            startActivity(Intent(this, TrainOrderDetailActivityKT::class.java).putExtra("order_no", created.no))
        }
        finish()
    }

    private fun buildOrderParams(): String {
        val json = JSONObject()
        try {
            if (approveId != -1) {
                // approve_id is sent as a string. Both approval fields are left out of ordinary
                // bookings.
                json.put("approve_id", "" + approveId)
                json.put("approve_item_id", approveItemId)
            }
            json.put("query_key", queryKey)
            json.put("from_station", trains.fromStationCode)
            json.put("to_station", trains.toStationCode)
            json.put("from_station_name", trains.fromStation)
            json.put("to_station_name", trains.toStation)
            json.put("train_no", trains.trainNo)
            json.put("train_at", calendarDate.yyyyMMdd)
            // seat_class is derived from the seat name through TrainBase.getSeatCode.
            json.put("seat_class", TrainBase.getSeatCode(seat.seatName))
            json.put("memo_category", remarkUse)
            json.put("project_id", if (project == null) "" else project!!.id.toString())
            json.put("memo", remarkMemo)

            val contactJson = JSONObject()
            // contact is non-null here, because onSubmitClick refuses to submit without one.
            contactJson.put("name", contact!!.name)
            contactJson.put("mobile", contact!!.mobile)
            json.put("contact_info", contactJson)

            // 选“不购买保险”或优先出票服务时不传保险
            val insureId = if (insurancePosition != -1) insurances[insurancePosition].pub_pid ?: "" else ""
            // All passengers share one insure_id from the single selected option. It is empty when
            // nothing is selected or the option has no pub_pid.
            val passengerArray = JSONArray()
            for (person in passengers) {
                val item = JSONObject()
                item.put("passenger_type", if (person.isChild) "2" else "1")//成人 1 儿童 2
                item.put("name", person.name)
                item.put("sex", person.train_sex)
                item.put("birthday", person.birthday)
                // The id fields come from each passenger's defaultCertificate; both are null when
                // the passenger has none.
                item.put("id_type", person.defaultCertificate?.train_id_type)
                item.put("id_no", person.defaultCertificate?.no)
                item.put("insure_id", insureId)
                passengerArray.put(item)
            }
            json.put("passengers", passengerArray)
        } catch (e: JSONException) {
            // A JSON error stops filling, and whatever was built so far is still returned and
            // posted.
            e.printStackTrace()
        }
        return json.toString()
    }
}
