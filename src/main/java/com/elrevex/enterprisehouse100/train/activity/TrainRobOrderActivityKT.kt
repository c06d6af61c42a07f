/*
 * Collects and submits a grab-ticket train order. The chosen trains, seats, dates and stations
 * come from the launching intent and fill the header views, while insurance options and a service
 * fee load in two parallel requests. Passengers, contact, insurance and remark come from child
 * screens, and their results return through onActivityResult under request codes 100, 200, 300 and
 * 600. Each change to the passengers or the insurance choice recomputes the total in updateAmount.
 * On submit, buildOrderParams turns the state into JSON and posts it; on success several train and
 * approval screens close and the grab-ticket detail screen opens.
 */
package com.elrevex.enterprisehouse100.train.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ActivityStack
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.approval.activity.ApprovalDetailActivity
import com.elrevex.enterprisehouse100.bean.ServiceFeeResult
import com.elrevex.enterprisehouse100.bean.user.UserInfo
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
import com.elrevex.enterprisehouse100.train.station.TrainStation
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
import com.elrevex.enterprisehouse100.util.span.ClickableTextBuilder
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.view.MyListView
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** 抢票预订
 */

class TrainRobOrderActivityKT : BaseActivity() {

    /**
     * Contact whose name and mobile are sent as contact_info. onResetClicked always assigns it
     * through setContact during onCreate, so it is set before any click or request reads it.
     */
    private lateinit var contact: CommonContact
    private lateinit var adapter: PassengerAdapter
    /**
     * Set only in the service-fee request's onSuccess. updateInsuranceList and the insurance row
     * click both need this flag and insuranceLoaded to be true.
     */
    private var serviceFeeLoaded = false
    private var insuranceLoaded = false
    /**
     * Raw server list. It is copied into insurances only when both requests have finished, so it
     * is read only after insuranceLoaded is set.
     */
    private var insuranceList: List<TrainInsurance>? = null
    /**
     * Built from the first service-fee entry with pay_type Company and a positive amount. It
     * becomes an extra option in one branch of updateInsuranceList.
     */
    private var priorityInsurance: TrainInsurance? = null
    private var checkServiceFee = false
    /**
     * Time in milliseconds of the last accepted submit; 0 until the first one. It is passed to
     * DateUtils.remainingSeconds with 3000 to limit repeated submits.
     */
    private var lastSubmitTime :Long = 0
    /**
     * Set by addPassengerByType before the picker opens. addPassengerList reads it to decide
     * whether the returned contacts are marked as children.
     */
    private var addingChild = false
    /**
     * Created on the first click of the amount panel, then reused. Each show call gets the freshly
     * rebuilt payItems.
     */
    private var amountPopup: PriceDetailPopWindow? = null
    private var project: ProjectCenter? = null
    /**
     * The first element is the departure date, used for display and for train_at. Any later
     * elements are sent together as grab_train_at.
     */
    private lateinit var dates:ArrayList<CalendarDate>
    /**
     * The full candidate lists. The entries with isSelect become defaultTrain and defaultSeat, and
     * buildOrderParams sends every entry with a main flag.
     */
    private lateinit var trains: ArrayList<Trains>
    private lateinit var seats: ArrayList<Seat>
    private lateinit var queryKey: String
    private lateinit var fromStation: TrainStation
    private lateinit var toStation: TrainStation
    /**
     * Assigned only when some entry has isSelect set. If none does, the first read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var defaultTrain:Trains
    private lateinit var defaultSeat:Seat
    /**
     * Initialized only when approveId is not -1, and every read of it sits behind that same check.
     */
    private lateinit var order:TrainOrderList                                                     //审批单详情
    /**
     * -1 means the screen was not opened from an approval; any other value switches on the
     * approval rules in onResetClicked and submitOrder.
     */
    private var approveId: Int          = -1                                                      //审批单号
    private var approveItemId:String    = ""                                                      //审批项目ID
    /**
     * Each request gets its own tag built from the class simple name, so the three calls can be
     * told apart.
     */
    private val insuranceTag : String   = javaClass.simpleName + "_get_insurance"                 //接口TAG
    private val serviceFeeTag : String  = javaClass.simpleName + "_get_service_fee"               //接口TAG
    private val createOrderTag : String = javaClass.simpleName + "_create_order"                  //接口TAG
    /**
     * Shared with PassengerAdapter as the same instance. pickPassengers caps it at 5 entries.
     */
    private val passengers :ArrayList<CommonContact>                = ArrayList<CommonContact>()   //乘车人list集合
    /**
     * Built once in updateInsuranceList and indexed by insurancePosition. A position of -1 means
     * nothing is selected, and updateAmount and buildPayItems then skip insurance.
     */
    private val insurances : ArrayList<TrainInsurance>              = ArrayList<TrainInsurance>()  //保险list集合
    private var insurancePosition                                   = -1                                  //保险位置
    /**
     * Round-tripped through RemarkActivity and sent as memo_category and memo.
     */
    private var remarkUse                                           = ""
    private var remarkMemo                                          = ""
    /**
     * Cleared and refilled by buildPayItems each time the amount panel opens, and passed to the
     * same popup.
     */
    private val payItems : ArrayList<PopWindowPay>                  = ArrayList<PopWindowPay>()    //订单详情数据集合


    /**
     * The order is required: onSureClicked sets approveId, order and the default train and seat,
     * which onResetClicked and releaseVelocityTracker then read. The two loads run last; each ends
     * by calling updateInsuranceList, and only the one that finishes second builds the list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_train_rob_order)
        onSureClicked()                         //读取传入数据
        onResetClicked()                        //设置点击事件
        releaseVelocityTracker()                //页面赋值
        loadInsurance()                         //保险
        loadServiceFee()                        //服务费
    }

    /**
     * Reads the extras with unchecked casts, so a missing or wrongly typed extra throws here. The
     * approval extras are read only when approve_id is present.
     */
    private fun onSureClicked(){
        dates               = intent.extras!!.get("CalendarDate") as ArrayList<CalendarDate>
        trains              = intent.extras!!.get("Trains")as ArrayList<Trains>
        seats               = intent.extras!!.get("Seats")as ArrayList<Seat>
        queryKey            = intent.getStringExtra("queryKey")
        fromStation         = intent.extras!!.get("TrainStation_From") as TrainStation
        toStation           = intent.extras!!.get("TrainStation_Togo") as TrainStation
        approveId           = intent.getIntExtra("approve_id", -1)                                //审批ID
        if (approveId != -1){
            order           = intent.extras!!.get("approvalDetail") as TrainOrderList
            approveItemId   = intent.getStringExtra("approve_item_id")                            //审批项目ID
        }

        //获取默认车次
        for (i in trains.indices) {
            // If several trains are marked selected, the last one wins. The same holds for seats
            // below.
            if (trains[i].isSelect) {
                this.defaultTrain = trains[i]
            }
        }
        // Tracks the highest price among all candidate seats and writes it into defaultSeat.price.
        // For example, seats priced 100.0 and 250.0 with the 100.0 seat selected give
        // defaultSeat.price 250.0, so every total uses the dearest candidate.
        var seatPrice  = 0.0
        for (i in seats.indices) {
            if(seats[i].price > seatPrice)  seatPrice = seats[i].price
            if (seats[i].isSelect) {
                this.defaultSeat = seats[i]
            }
        }
        this.defaultSeat.price = seatPrice
    }

    private fun onResetClicked(){

        // Applies the immersive layout to the toolbar container and sets a white title with a back
        // icon.
        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        val toolbar = ToolbarHelper(this, true)
        toolbar.setTitleWithLeftIcon("", R.mipmap.icon_back_white_2, this)
        toolbar.titleView.setTextColor(ContextCompat.getColor(this, R.color.white))



        // Every row and button passes this activity as its listener, so all taps are handled by
        // onClick.
        findViewById<RelativeLayout>(R.id.train_order_rl_station).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.train_rob_order_tv_add_adult).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.train_rob_order_tv_add_child).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.train_rob_order_rl_contact).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.train_rob_order_rl_insurance).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.train_rob_order_rl_remark).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.train_rob_order_ll_amount).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.train_rob_order_tv_submit).setOnClickListener(this)

        // The adapter holds the passengers list itself, so adding or removing entries followed by
        // notifyDataSetChanged refreshes the list view.
        adapter = PassengerAdapter(this, passengers)

        val view = findViewById<MyListView>(R.id.train_rob_order_lv_take)
        view.setAdapter(adapter)

        //常旅信息数据
        val contact = CommonContact()
        val contacts: ArrayList<CommonContact> = ArrayList()


        // Without an approval, the contact defaults to the logged-in user's name and cell, and no
        // passengers are preloaded.
        if (approveId == -1) {
            contact.name = UserInfo.getUserInfo(this).name
            contact.mobile = UserInfo.getUserInfo(this).cell
        } else {
            // With an approval, the contact row is disabled. The contact and every passenger are
            // rebuilt from the approval's service order tickets.
            findViewById<RelativeLayout>(R.id.train_rob_order_rl_contact).isEnabled = false
            contact.name = order.service_order.contacts
            contact.mobile = order.service_order.contact_mobile
            for (i in order.service_order.tickets.indices) {
                val passenger = order.service_order.tickets[i].passenger
                // 常旅信息
                val person = CommonContact()
                person.name = passenger.name
                // A passenger_type of 1 counts as adult; any other value is treated as a child.
                // This matches the 1 and 2 codes that buildOrderParams sends.
                person.isChild = passenger.passenger_type != 1
                person.train_sex = passenger.sex
                person.birthday = passenger.birthday
                person.certificates = ArrayList()
                // Each rebuilt passenger gets exactly one certificate from the ticket's id fields,
                // marked selected.
                val certificate = Certificate()
                certificate.train_id_type = passenger.id_type
                certificate.kind_name = passenger.id_type_name
                certificate.no = passenger.id_no
                certificate.isSelect = true
                person.certificates.add(certificate)
                contacts.add(person)
            }
        }

        setContact(contact)
        // No picker has opened yet, so addingChild is still false and the list goes through the
        // adult branch of addPassengerList.
        addPassengerList(contacts)
    }

    /**
     * Fills the header from defaultTrain, defaultSeat and dates[0], then builds the highlighted
     * lists of candidate trains and seats.
     */
    private fun releaseVelocityTracker(){
        //车站名称
        findViewById<TextView>(R.id.train_order_tv_from_station).text = defaultTrain.fromStation
        //进站时间
        findViewById<TextView>(R.id.train_order_tv_from_time).text    = defaultTrain.fromTime
        //进站日期
        findViewById<TextView>(R.id.train_order_tv_from_date).text    = dates[0].yyyy_MM_dd
        //座位名称
        findViewById<TextView>(R.id.train_order_tv_seat_name).text    = defaultSeat.seatName
        //车次班次
        findViewById<TextView>(R.id.train_order_tv_station).text      = defaultTrain.trainNo+""

        //时长
        if(StringUtils.isNotEmpty(defaultTrain.runTimeSpan)) {
            // runTimeSpan is parsed as a number of minutes, and Integer.valueOf throws if it is
            // not numeric. The hours part is shown only when it is above zero.
            val minutes = Integer.valueOf(defaultTrain.runTimeSpan)
            val hours = DateUtils.getHoursOfMinutes(minutes, true)
            val ms = DateUtils.getSecondsPart(minutes, false)
            if (hours>0) {
                findViewById<TextView>(R.id.train_order_tv_time_cost).text = "" + hours + "" + ms + ""
            } else {
                findViewById<TextView>(R.id.train_order_tv_time_cost).text = "" + ms + ""
            }
        }

        //下车车站
        findViewById<TextView>(R.id.train_order_tv_togo_station).text    = defaultTrain.toStation
        //下车时间
        findViewById<TextView>(R.id.train_order_tv_togo_time).text       = defaultTrain.toTime

        // The arrival date is found by adding the run time in minutes to the departure date and
        // time, so an overnight train shows the next day. If any of the three fields is empty, the
        // departure date is shown instead.
        if(!StringUtils.isEmpty(defaultTrain.runTimeSpan) && !StringUtils.isEmpty(defaultTrain.toTime) && !StringUtils.isEmpty(defaultTrain.fromTime)) {
            //下车日期
            val toDate = DateUtils.addMinutesToDate(dates[0], defaultTrain.fromTime, Integer.valueOf(defaultTrain.runTimeSpan))
            findViewById<TextView>(R.id.train_order_tv_togo_date).text = toDate.yyyy_MM_dd
        } else {
            //下车日期
            findViewById<TextView>(R.id.train_order_tv_togo_date).text = dates[0].yyyy_MM_dd
        }


        //车次
        val buffertrain = StringBuffer()
        // The default train number comes first, then every other candidate whose number differs.
        // The same pattern is used for seats below.
        buffertrain.append("${defaultTrain.trainNo}")
        for (train in trains) {
            if (train.trainNo != defaultTrain.trainNo) buffertrain.append("${train.trainNo}")
        }
        val trainTitle = defaultTrain.trainNo
        val trainTitleList = buffertrain.toString().substring(0, buffertrain.toString().length - 1)
        // Colours the default train number inside the joined candidate text.
        val trainText = buildHighlightText(trainTitle, trainTitleList)
        findViewById<TextView>(R.id.train_rob_order_train_no).text     = trainText

        //座位
        val bufferseat = StringBuffer()
        bufferseat.append("${defaultSeat.seatName}")
        for (seat in seats) {
            if (seat.seatName != defaultSeat.seatName) bufferseat.append("${seat.seatName}")
        }
        val seatTitle = defaultSeat.seatName
        val seatTitleList = bufferseat.toString().substring(0, bufferseat.toString().length - 1)
        val seatText = buildHighlightText(seatTitle, seatTitleList)
        findViewById<TextView>(R.id.train_rob_order_train_seat).text  = seatText

    }

    /**
     * s1 is the whole text; the occurrence of s inside it gets the text_blue colour.
     */
    private fun buildHighlightText(s:String, s1:String): ClickableTextBuilder {
        return ClickableTextBuilder.SpanBuilder(s1)
                .addSpan(s, ContextCompat.getColor(this, R.color.text_blue))
                .build()
    }

    /**
     * 加载保险数据
     */
    private fun loadInsurance() {
        // On success, sets the flag and stores the list before trying to build the options. On
        // error the flag stays false, so tapping the insurance row sends the request again.
        RequestFactory.get<ResultResponse<List<TrainInsurance>>>(ApiUrls.trainInsuranceUrl).tag(insuranceTag).execute(object : DialogCallback<ResultResponse<List<TrainInsurance>>>(this, "") {
            override fun onSuccess(response: HttpResponse<ResultResponse<List<TrainInsurance>>>) {
                insuranceLoaded = true
                insuranceList   = response.body().data
                updateInsuranceList()
            }

            override fun onError(response: HttpResponse<ResultResponse<List<TrainInsurance>>>) {
            }
        })
    }

    /**
     * 加载服务费数据
     */
    private fun loadServiceFee() {
        // Asks for the train_order service fee. On success it keeps check_service_fee and scans
        // the fee entries, stopping at the first Company-paid entry with a positive amount. For
        // example, entries Personal 20, Company 0, Company 15 select the third one, priced at
        // formatPrice(15).
        RequestFactory.get<ResultResponse<ServiceFeeResult>>(ApiUrls.serviceFeeUrl).tag(serviceFeeTag)
                .params("service_type", "train_order")
                .execute(object : DialogCallback<ResultResponse<ServiceFeeResult>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<ServiceFeeResult>>) {
                        serviceFeeLoaded = true
                        val result = response.body().data
                        if (result != null) {
                            checkServiceFee = result.check_service_fee
                            if(result.service_fee != null && result.service_fee.size > 0) {
                                for (i in result.service_fee.indices) {
                                    if ("Company" == result.service_fee.get(i).pay_type) {
                                        if (result.service_fee.get(i).amount > 0) {
                                            priorityInsurance = TrainInsurance()
                                            priorityInsurance?.insure_name = "优先出票服务${StringUtils.formatPrice(result.service_fee.get(i).amount)}"
                                            priorityInsurance?.insure_unit_price = StringUtils.formatPrice(result.service_fee.get(i).amount)
                                            priorityInsurance?.merchan_name = ""
                                            break
                                        }

                                    }
                                }
                            }

                        }
                        // Called even when the response has no data, so the flag and the build
                        // attempt still take effect.
                        updateInsuranceList()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<ServiceFeeResult>>) {
                    }
                })
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.toolbar_iv_left                        -> finish()
            // Opens the station view for the default train on the departure date in yyyyMMdd form.
            R.id.train_order_rl_station                 -> TrainBase.goStation(this,defaultTrain.fromStation,defaultTrain.toStation,defaultTrain.trainNo,dates[0].yyyyMMdd)
            R.id.train_rob_order_tv_add_adult           -> addPassengerByType(false)
            R.id.train_rob_order_tv_add_child           -> addPassengerByType(true)
            // Single contact pick; the result returns under request code 200.
            R.id.train_rob_order_rl_contact             -> ContactPicker.pickContact(this, 3, contact, 200)
            R.id.train_rob_order_rl_insurance           -> {
                // The picker opens only after both requests have succeeded. Otherwise, whichever
                // request has not yet succeeded is sent again, and the tap does nothing more.
                if (insuranceLoaded && serviceFeeLoaded) {
                    val intent = Intent(this, TrainInsuranceActivity::class.java)
                    intent.putExtra("position",insurancePosition)
                    // Passes the current options and position. The picker returns the chosen index
                    // under request code 300.
                    intent.putExtra("TrainInsurance", insurances as Serializable)
                    startActivityForResult(intent, 300)
                } else {
                    if (!insuranceLoaded) {
                        loadInsurance()
                    }
                    if (!serviceFeeLoaded) {
                        loadServiceFee()
                    }
                }

            }
            R.id.train_rob_order_rl_remark              -> {
                // Passes the current remark values so they can be edited; the result returns under
                // request code 600.
                val intent = Intent(this, RemarkActivity::class.java)
                intent.putExtra("title", "")
                intent.putExtra("type", 3)
                intent.putExtra("remark_use", remarkUse)
                intent.putExtra("remark_attri", project as Serializable?)
                intent.putExtra("remark_memo", remarkMemo)
                startActivityForResult(intent, 600)
            }
            R.id.train_rob_order_ll_amount              -> {
                // The price breakdown needs at least one passenger. payItems is rebuilt before
                // each show, so the popup reflects the current state.
                if (passengers.size > 0) {
                    buildPayItems()
                    if (amountPopup == null) amountPopup = PriceDetailPopWindow(this, payItems)
                    amountPopup?.show(payItems, findViewById<View>(R.id.train_rob_order_rl_bottom))
                }else{
                    DialogUtils.showDialog(this, "")
                }
            }
            R.id.train_rob_order_tv_submit                     -> {
                // When TrainBase.checkNightTime returns true, only a dialog is shown and nothing
                // is submitted.
                if(TrainBase.checkNightTime()){
                    DialogUtils.showDialog(this, "","")
                }else {
                    if (passengers.size == 0) {
                        ToastUtils.show(this, "")
                    } else if (contact == null) {
                        ToastUtils.show(this, "请选择联系人")
                    } else {
                        // Orders with only children are rejected. For example, two passengers who
                        // are both children give childCount 2, equal to the size, so the order is
                        // refused.
                        var childCount = 0
                        for (i in passengers.indices) {
                            if (passengers[i].isChild) {
                                childCount = childCount + 1
                            }
                        }
                        if (childCount == passengers.size) {
                            ToastUtils.show(this, "儿童票不能单独购买，需与成人票一同购买，请先添加成人票")
                        } else {
                            // The code treats -1 as permission to submit. lastSubmitTime is
                            // recorded before the request starts, so a second tap within the
                            // window gets the toast.
                            val seconds = DateUtils.remainingSeconds(lastSubmitTime, 3000)
                            if (seconds == -1) {
                                lastSubmitTime = System.currentTimeMillis()
                                submitOrder()
                            } else {
                                ToastUtils.show(this, ""+seconds+"")
                            }

                        }
                    }
                }
            }

        }
    }


    //移除乘车人
    fun isLightColor(index: Int) {
        // Public removal by list index; an index outside the list throws. It then refreshes the
        // list, background and total the same way addPassengerList does.
        passengers.removeAt(index)
        adapter.notifyDataSetChanged()
        if(passengers.size>0){
            // Switches the add row between two background drawables depending on whether any
            // passenger remains.
            findViewById<LinearLayout>(R.id.train_rob_order_ll_add).setBackgroundResource(R.drawable.shape_bg_white_bottom_c8)
        }else{
            findViewById<LinearLayout>(R.id.train_rob_order_ll_add).setBackgroundResource(R.drawable.shape_bg_white_c8)
        }
        updateAmount()
    }

    private fun addPassengerByType(child:Boolean) {
        // Set before the confirmation dialog, and every call sets it again, so a cancelled child
        // dialog does not affect later adult picks.
        addingChild = child
        if (child) {
            // Adding children needs this confirmation first; the negative button only dismisses
            // the dialog.
            DialogUtils.showConfirmDialog(this,-1,"", "", "", "", DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() }, object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    dialogInterface.dismiss()
                    pickPassengers()
                }
            })
        } else {
            pickPassengers()
        }
    }

    private fun pickPassengers() {
        // The order allows at most 5 passengers. The picker is told how many slots remain, for
        // example 2 when 3 are already added, and gets the current list.
        if (passengers.size == 5) {
            ToastUtils.show(this, "单次订单最多允许添加5个乘客")
        } else {
            ContactPicker.pickContacts(this, 3, 23, 5 - passengers.size, passengers, 100)
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK results are handled. Each branch assumes data and its extras are present
        // and fails otherwise.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            //选择多个联系人
            addPassengerList(data!!.extras!!.get("CommonContact") as ArrayList<CommonContact>)
        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            //选择单个人
            setContact((data!!.extras!!.get("CommonContact") as ArrayList<CommonContact>)[0])
        } else if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            //选择保险
            insurancePosition = data!!.getIntExtra("position", -1)
            val textView      = findViewById<TextView>(R.id.train_rob_order_tv_insurance)
            textView.text = insurances[insurancePosition].insure_name
            updateAmount()
        } else if (requestCode == 600 && resultCode == Activity.RESULT_OK) {
            //选择备注
            remarkUse = data!!.getStringExtra("remark_use")!!
            project = data.extras!!.get("remark_attri") as ProjectCenter?
            remarkMemo = data.getStringExtra("remark_memo")!!
            val textView = findViewById<TextView>(R.id.train_rob_order_tv_remark)
            // Builds the remark summary from the category, the project name (if any) and the memo.
            val remarkDetail = BaseBean.getRemark(remarkUse, if (project == null) "" else project!!.name, remarkMemo, "")
            textView.text = remarkDetail
        }
    }


    private fun updateInsuranceList() {
        // Runs its body only after both requests have succeeded. It has three cases:
        // cancel_setting off gives the server list only, with the first preselected or -1 if
        // empty. cancel_setting on, with checkServiceFee false and a priority option present,
        // appends that option and preselects it. Otherwise a zero-priced option is appended.
        if (serviceFeeLoaded && insuranceLoaded) {
            val userInfo = UserInfo.getUserInfo(this)
            if (!userInfo.train_insurance_settings.cancel_setting) {
                insurances.addAll(insuranceList!!)
                insurancePosition = if (insurances.size > 0) 0 else -1
            } else {
                if (userInfo.train_insurance_settings.cancel_setting && !checkServiceFee && priorityInsurance != null) {
                    insurances.addAll(insuranceList!!)
                    insurances.add(priorityInsurance!!)
                    // The priority option is appended last, so its index is size minus 1.
                    insurancePosition = (insurances.size - 1)
                } else {
                    insurances.addAll(insuranceList!!)
                    // A zero-priced option that explains slow ticketing and queueing. For example,
                    // two server plans give [A, B, cancel]: default_setting selects A at index 0,
                    // otherwise the cancel option at index 2 is selected.
                    val cancel = TrainInsurance()
                    cancel.insure_name = ""
                    cancel.insure_unit_price = "0"
                    cancel.merchan_name = "出票慢，有时排队"
                    insurances.add(cancel)
                    if (userInfo.train_insurance_settings.default_setting) {
                        insurancePosition = 0
                    } else {
                        insurancePosition = insurances.size - 1
                    }
                }
            }
            // insurances can be empty only in the first branch. There the row is disabled and
            // shows a no-insurance message instead of indexing with -1.
            if (insurances.size > 0) {
                findViewById<TextView>(R.id.train_rob_order_tv_insurance).text = insurances[insurancePosition].insure_name
            } else {
                findViewById<TextView>(R.id.train_rob_order_tv_insurance).isEnabled = false
                findViewById<TextView>(R.id.train_rob_order_tv_insurance).text = "暂无相关保险"
            }
            updateAmount()
        }

    }


    /**
     * Stores the contact and shows its name and mobile joined by a space, leaving out whichever
     * part is empty.
     */
    private fun setContact(contact: CommonContact) {
        this.contact = contact
        val textView = findViewById<TextView>(R.id.train_rob_order_tv_contact)
        val contactDetail = (if (StringUtils.isNotEmpty(this.contact.name)) this.contact.name else "") +
                (if (StringUtils.isNotEmpty(this.contact.mobile)) " " + this.contact.mobile else "")
        textView.text = contactDetail
    }


    private fun addPassengerList(list:ArrayList<CommonContact>) {
        // Child picks are all marked as children and appended without checking for duplicates.
        if (addingChild) {
            var i = 0
            val size = list.size
            while (i < size) {
                list[i].isChild = true
                i++
            }
            passengers.addAll(list)
        } else {
            var i = 0
            // For adults, each incoming entry is checked against the adults already present by
            // defaultCertificate.no. A match is removed from the incoming list, and i is stepped
            // back so the next entry, which shifts into the same index, is not skipped. For
            // example, an existing adult with certificate X and incoming [X, Y] appends only Y.
            while (i < list.size) {
                list[i].isChild = false
                val size = passengers.size
                var j = 0
                while (j < size) {
                    if (!passengers[j].isChild) {
                        // Both passengers must have a defaultCertificate here, or the !! throws.
                        // Incoming entries are not checked against each other.
                        if (list[i].defaultCertificate!!.no == passengers[j].defaultCertificate!!.no) {
                            list.removeAt(i)
                            i--
                            break
                        }
                    }
                    j++
                }
                i++
            }
            passengers.addAll(list)
        }
        adapter.notifyDataSetChanged()
        if(passengers.size>0){
            findViewById<LinearLayout>(R.id.train_rob_order_ll_add).setBackgroundResource(R.drawable.shape_bg_white_bottom_c8)
        }else{
            findViewById<LinearLayout>(R.id.train_rob_order_ll_add).setBackgroundResource(R.drawable.shape_bg_white_c8)
        }
        // Recomputes the total after any change to the passenger list.
        updateAmount()
    }

    /**
     * 金额
     */
    private fun updateAmount() {
        // Total = count × seat price + count × (insurance unit price + 30). For example, 2
        // passengers, seat price 250.0 and insurance 20 give 500 + 100 = 600. With no passengers
        // the amount text is cleared.
        if (passengers.size == 0) {
            findViewById<TextView>(R.id.train_rob_order_tv_amount).text = ""
        } else {
            var total = 0.0
            var insuranceTotal = 0.0
            if (insurancePosition != -1) {
                insuranceTotal = insurances[insurancePosition].insure_unit_price.toDouble()
            }
            total = passengers.size * defaultSeat.price + (insuranceTotal + 30) * passengers.size     //订单总金额
            findViewById<TextView>(R.id.train_rob_order_tv_amount).text = "" + StringUtils.formatPrice(total)
        }
    }


    /**
     * 构建订单详情
     */
    private fun buildPayItems() {
        // Rebuilds the breakdown in order: a seat line with price and count, then an insurance
        // line, then a closing line with the count.
        payItems.clear()
        val pay1 = PopWindowPay("", "" + StringUtils.formatPrice(defaultSeat.price), "" + passengers.size)
        payItems.add(pay1)
        if (insurancePosition != -1) {
            val price = insurances[insurancePosition].insure_unit_price.toDouble()
            var pay2: PopWindowPay? = null
            if (insurances[insurancePosition].insure_name.contains("")) {
                pay2 = PopWindowPay("", "" + StringUtils.formatPrice(price), "" + passengers.size)
            } else if(!insurances[insurancePosition].insure_name.contains("")) {
                pay2 = PopWindowPay("", "" + StringUtils.formatPrice(price), "" + passengers.size)
            }
            // Options priced at zero, such as the appended cancel option with price 0, get no line
            // in the breakdown.
            if (price > 0) {
                payItems.add(pay2!!)
            }
        }
        val pay3 = PopWindowPay("", "", "" + passengers.size)
        payItems.add(pay3)
    }

    /**
     * 创建订单
     */
    private fun submitOrder() {

        // In approval mode, every passenger's name must match a passenger on the approval's
        // tickets. The first name without a match stops the submit with a toast. Only names are
        // compared.
        if (approveId != -1) {
            for (i in passengers.indices) {
                var isContains = false
                for (j in order.service_order.tickets.indices) {
                    if (order.service_order.tickets[j].passenger.name == passengers[i].name) {
                        isContains = true
                        break
                    }
                }
                if (!isContains) {
                    ToastUtils.show(this, "所选乘车人和审批内容不符")
                    return
                }
            }
        }

        // Posts the JSON from buildOrderParams. Success passes the data, which may be null, to
        // onOrderCreated; an error shows the exception message in a dismissible dialog.
        RequestFactory.post<ResultResponse<TrainOrderList>>(ApiUrls.trainGrabTicketUrl).tag(createOrderTag)
                .upJson(buildOrderParams())
                .execute(object : DialogCallback<ResultResponse<TrainOrderList>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<TrainOrderList>>) {
                        val result = response.body().data
                        onOrderCreated(result)
                    }
                    override fun onError(response: HttpResponse<ResultResponse<TrainOrderList>>) {
                        DialogUtils.showDialog(this@TrainRobOrderActivityKT, response.exception.message, "", false, false, DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() })
                    }
                })
    }

    /**
     * 订单创建完成
     *
     * @param order
     */
    fun onOrderCreated(order: TrainOrderList?) {
        // Closes the approval and train screens on the ActivityStack before leaving.
        ActivityStack.getInstance().finishActivity(ApprovalDetailActivity::class.java)
        ActivityStack.getInstance().finishActivity(TrainRobBookActivityKT::class.java)
        ActivityStack.getInstance().finishActivity(TrainHomeActivityKT::class.java)
        ActivityStack.getInstance().finishActivity(TrainRobListActivityKT::class.java)
        ActivityStack.getInstance().finishActivity(TrainOrderListActivityKT::class.java)
        ActivityStack.getInstance().finishActivity(TrainRobDetailActivityKT::class.java)
        ActivityStack.getInstance().finishActivity(TrainOrderDetailActivityKT::class.java)
        ActivityStack.getInstance().finishActivity(TrainRobListActivityKT::class.java)
        // Opens the grab-ticket detail only when the response carried an order, then always closes
        // this screen.
        if (order != null) {
            //抢票单详情
            startActivity(Intent(this, TrainRobDetailActivityKT::class.java).putExtra("order_no", order.no))
        }
        finish()
    }



    /**
     * Builds the request body. A JSONException is printed and whatever was added before the
     * exception is still returned.
     */
    fun buildOrderParams() : String {
        val conditionJson = JSONObject()
        try {
            // 审批ID、项目
            if (approveId != -1) {
                // approve_id is sent as a string, and approve_item_id goes with it only in
                // approval mode.
                conditionJson.put("approve_id", ""+approveId)
                conditionJson.put("approve_item_id", approveItemId)
            }

            conditionJson.put("query_key", queryKey)
            conditionJson.put("from_station", fromStation.name)
            conditionJson.put("to_station", toStation.name)
            conditionJson.put("train_at", dates[0].yyyyMMdd)
            // dates[0] goes in train_at, and every later date goes in grab_train_at, joined by
            // commas with the trailing comma cut. For example, [d0, d1, d2] gives train_at d0 and
            // grab_train_at "d1,d2", each in yyyyMMdd form.
            if(dates.size>1){
                val bufferDate = StringBuffer()
                for((i,date) in dates.withIndex()){
                    if(i>0){
                        bufferDate.append("${date.yyyyMMdd},")
                    }
                }
                val ticketDate = bufferDate.toString().substring(0, bufferDate.toString().length - 1)
                conditionJson.put("grab_train_at", ticketDate)
            }else{
                conditionJson.put("grab_train_at", "")
            }
            // 备注
            conditionJson.put("memo_category", remarkUse)
            // project_id is the project's id as a string, or empty when no project was chosen.
            conditionJson.put("project_id", if (project == null) "" else project!!.id.toString() + "")
            conditionJson.put("memo", remarkMemo)
            // 联系人
            val contactO = JSONObject()
            contactO.put("name", contact.name)
            contactO.put("mobile", contact.mobile)
            conditionJson.put("contact_info", contactO)
            // 乘车人

            val passengerO = JSONArray()

            for (i in passengers.indices) {
                val e = JSONObject()
                // Children are sent as type "2" and adults as "1".
                if (passengers[i].isChild) {
                    e.put("passenger_type", "2")//成人 1 儿童2
                } else {
                    e.put("passenger_type", "1")
                }
                e.put("name", passengers[i].name)
                e.put("", passengers[i].train_sex)
                e.put("birthday", passengers[i].birthday)
                // Both the id type and the number come from defaultCertificate, which must not be
                // null.
                e.put("id_type", passengers[i].defaultCertificate!!.train_id_type)
                e.put("", passengers[i].defaultCertificate!!.no)
                // The insurance choice covers the whole order, so every passenger gets the same
                // insure_id decision.
                if (insurancePosition != -1) {
                    if (!insurances[insurancePosition].insure_name.contains("") && !insurances[insurancePosition].insure_name.contains("")) {
                        e.put("insure_id", insurances[insurancePosition].pub_pid)
                    } else {
                        e.put("insure_id", "")
                    }
                } else {
                    e.put("insure_id", "")
                }

                passengerO.put(e)
            }

            conditionJson.put("passengers", passengerO)

            //选中车次
            val trainstr = JSONArray()
            // Every candidate train is sent, and main marks the selected one. Seats follow the
            // same pattern below, with each seat name mapped to a category code by
            // TrainBase.getSeatCode.
            for (i in trains.indices) {
                val train = JSONObject()
                train.put("", trains[i].trainNo)
                train.put("main", trains[i].isSelect)
                trainstr.put(train)
            }
            conditionJson.put("train_no", trainstr)

            //选中坐席
            val seatstr = JSONArray()
            for (i in seats.indices) {
                val seat = JSONObject()
                seat.put("category", TrainBase.getSeatCode(seats[i].seatName))
                seat.put("main", seats[i].isSelect)
                seatstr.put(seat)
            }
            conditionJson.put("seat_class", seatstr)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return conditionJson.toString()
    }


}
