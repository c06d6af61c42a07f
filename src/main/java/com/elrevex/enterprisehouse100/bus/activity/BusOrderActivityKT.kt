/*
 * Lets the user fill in and submit a bus ticket order for one schedule. onCreate reads the
 * schedule, the verify result and an optional approval order from the intent. It then fills the
 * route and tip views and requests add-on products to find the speed card. Passengers, contact
 * phone, insurance and remarks come back through onActivityResult, and each change runs
 * updateAmount so the total follows the shared passengers, insurance and speedRevenue fields.
 * submitOrder validates the input, checks passengers against the approval when there is one, posts
 * the JSON from buildOrderParams and opens the order detail page on success.
 */
package com.elrevex.enterprisehouse100.bus.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.activity.MyWebActivityKT
import com.elrevex.enterprisehouse100.app.ActivityStack
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.approval.activity.ApprovalDetailActivity
import com.elrevex.enterprisehouse100.bus.adapter.PassengerAdapter
import com.elrevex.enterprisehouse100.bus.bean.BusRevenue
import com.elrevex.enterprisehouse100.bus.bean.BusService
import com.elrevex.enterprisehouse100.bus.bean.ScheduleVerify
import com.elrevex.enterprisehouse100.bus.bean.create.BusOrder
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.http.BaseBean
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.unified.personal.bean.Certificate
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact
import com.elrevex.enterprisehouse100.unified.personal.contactform.ContactPicker
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowPay
import com.elrevex.enterprisehouse100.unified.popwindow.PriceDetailPopWindow
import com.elrevex.enterprisehouse100.unified.remark.ProjectCenter
import com.elrevex.enterprisehouse100.unified.remark.RemarkActivity
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.PreferenceUtil
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.MyListView
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper

import java.io.Serializable
import java.util.ArrayList
import java.util.Calendar

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 汽车订单页
 */
class BusOrderActivityKT : BaseActivity() {

    /**
     * Adapter over the passengers list; every change to that list in this class is followed by
     * notifyDataSetChanged on it.
     */
    private var passengerAdapter: PassengerAdapter? = null

    /**
     * Passenger chosen by refreshDefaultContact from the isDefCollet flag; buildOrderParams takes
     * the contact name and certificate from it.
     */
    private var selectedContact: CommonContact? = null

    /**
     * Insurance product returned by BusRevenueActivity under request code 300; null until the user
     * picks one.
     */
    private var insurance: BusRevenue? = null
    /**
     * First product of type BusSpeed from the revenues request. speedChecked says whether it is
     * added, and the switch only toggles once the product is loaded.
     */
    private var speedRevenue: BusRevenue? = null
    private var speedChecked: Boolean = false

    /**
     * Project chosen on the remark page and sent as project_id; null sends an empty id.
     */
    private var projectCenter: ProjectCenter? = null

    /**
     * Schedule from the BusService extra; most views, the price and the request body read it.
     */
    private var busService: BusService? = null

    /**
     * Verify result for the schedule; it supplies the refund rule and the per-ticket
     * service_price.
     */
    private var scheduleVerify: ScheduleVerify? = null

    /**
     * Approved order from the approvalDetail extra, read only when approve_id is given; its
     * tickets seed and limit the passengers.
     */
    private var busOrder: BusOrder? = null

    /**
     * Created on first use and reused, with payItems passed again on each show.
     */
    private var payPopWindow: PriceDetailPopWindow? = null

    /**
     * Request tags built from the class name, one for the revenues request and one for order
     * creation.
     */
    private val insuranceTag: String = this.javaClass.simpleName + "_get_insurance"

    private val createOrderTag: String = this.javaClass.simpleName + "_create_order"

    /**
     * Selected passengers, shared with the adapter; both the total and the request body are
     * derived from this list.
     */
    private val passengers = ArrayList<CommonContact>()

    /**
     * Remark category and memo from the remark page, kept so that page reopens with them and
     * buildOrderParams can send them.
     */
    private var remarkUse: String = ""
    private var remarkMemo: String = ""

    //差旅申请id
    private var approveId = -1
    //差旅行程id
    private var approveItemId = ""


    /**
     * Order matters: the extras must be read before the views are filled, because the steps after
     * it read busService, scheduleVerify and busOrder.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bus_order)
        readIntentExtras()
        onSureClicked()
        loadSpeedRevenue()
    }

    /**
     * Sets up the toolbar, the list and the click listeners, and fills the route and tip views.
     * For an approval order it also turns the approved tickets into preselected passengers.
     */
    private fun onSureClicked() {
        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        val helper = ToolbarHelper(this, true)
        helper.setTitleWithRightText("填写订单", R.mipmap.icon_back_white_2, this@BusOrderActivityKT, "预订须知", this@BusOrderActivityKT)
        helper.titleView.setTextColor(ContextCompat.getColor(this, R.color.white))
        helper.rightText.setTextColor(ContextCompat.getColor(this, R.color.white))
        passengerAdapter = PassengerAdapter(this, passengers)
        findViewById<MyListView>(R.id.bus_order_lv_take).adapter = passengerAdapter
        findViewById<LinearLayout>(R.id.bus_order_ll_amount).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.bus_order_tv_submit).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.bus_order_ll_add_person).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.bus_order_rl_contact).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.bus_order_rl_insurance).setOnClickListener(this)
        findViewById<TextView>(R.id.bus_order_tv_speed_tip).setOnClickListener(this)
        findViewById<ImageView>(R.id.bus_order_iv_speed_choose).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.bus_order_rl_remark).setOnClickListener(this)

        // With OrderTicketCount of 5 the label states a limit of 5 tickets; the picker cap uses
        // the same field.
        findViewById<TextView>(R.id.bus_order_tv_person_limit).text = "添加乘客(该订单限购${busService?.OrderTicketCount}张票)"

        onResetClicked()

        releaseVelocityTracker()

        // Each approved ticket becomes a contact with one selected certificate; the passenger
        // whose name equals the order's contacts is marked as default contact.
        if (approveId != -1) {
            //差旅申请
            for (i in busOrder?.service_order?.tickets!!.indices) {
                val passenger = busOrder?.service_order?.tickets!![i].passenger
                val commonContact = CommonContact()
                commonContact.name = passenger?.name
                if (passenger?.name == busOrder?.service_order?.contacts) {
                    commonContact.isDefCollet = true
                }
                val certificate = Certificate()
                certificate.no = passenger?.id_no
                certificate.bus_id_type = passenger?.id_type
                certificate.kind_name = passenger?.id_type_name
                certificate.isSelect = true
                commonContact.certificates = ArrayList()
                commonContact.certificates.add(certificate)
                passengers.add(commonContact)
            }
            passengerAdapter!!.notifyDataSetChanged()
            // The contact row is disabled so the approved contact mobile set below cannot be
            // replaced through the picker.
            findViewById<RelativeLayout>(R.id.bus_order_rl_contact).isEnabled = false
            refreshDefaultContact()
            findViewById<TextView>(R.id.bus_order_tv_contact).text = busOrder?.service_order?.contact_mobile
        }

    }

    /**
     * Fills the route, date and refund rule from busService and scheduleVerify. It shows the
     * latest online purchase time only when both the cutoff minutes and the departure time are
     * present.
     */
    private fun onResetClicked() {
        val date = CalendarDate.parseDate(busService?.DepartureDate)
        if (StringUtils.isNotEmpty(busService?.DisableBuyTicketMiniute) && StringUtils.isNotEmpty(busService?.DepartureTime)) {
            val prepareTime = busService?.DepartureTime?.split(":")
            val calendar = Calendar.getInstance()
            // DepartureTime is split on the colon into hour and minute, and Calendar months are
            // zero-based, hence month - 1. For 08:30 with a cutoff of 40, the next line moves the
            // time back to 07:50.
            calendar.set(date.year, date.month - 1, date.day, prepareTime!![0].toInt(), prepareTime[1].toInt())
            calendar.add(Calendar.MINUTE, -busService!!.DisableBuyTicketMiniute!!.toInt())
            findViewById<TextView>(R.id.bus_order_tv_buy).text = "最晚在线购票时间：" + DateUtils.formatTime(calendar.time.time, "yyyy-MM-dd HH:mm")
        }
        findViewById<TextView>(R.id.bus_order_tv_from_city).text = busService?.Departure
        findViewById<TextView>(R.id.bus_order_tv_from_station).text = busService?.DptStation
        findViewById<TextView>(R.id.bus_order_tv_togo_city).text = busService?.Destination
        findViewById<TextView>(R.id.bus_order_tv_togo_station).text = busService?.ArrStation
        findViewById<TextView>(R.id.bus_order_tv_time).text = busService?.DepartureTime
        findViewById<TextView>(R.id.bus_order_tv_date).text = date.yyyy_MM_dd
        // Online refund is shown only when can_refund is 1; a missing verify result counts as no
        // online refund.
        if (scheduleVerify == null || scheduleVerify?.can_refund != 1) {
            findViewById<TextView>(R.id.bus_order_tv_refund).text = "该票不支持在线退票"
        } else {
            findViewById<TextView>(R.id.bus_order_tv_refund).text = "发车前" + scheduleVerify?.refund_before_depart + "分钟可在线退票"
        }

    }

    /**
     * Builds the booking tips as HTML with coloured spans and renders them with Html.fromHtml. The
     * third tip embeds the contact_phone preference, or the given default when it is unset.
     */
    private fun releaseVelocityTracker() {

        val phone = PreferenceUtil.getString(this, "contact_phone", "contact_phone", "021-00000000")

        val builder = StringBuffer().append("<font color='#80878f'>1.节假日客运高峰期，建议</font>")
                .append("<font color='#ff4242'>提前2小时</font><font color='#80878f'>到达车站取票，若取票出现异常，请至车站服务台咨询工作人员协作取票。</font><br/>")
                .append("<font color='#80878f'>2.如您在</font><font color='#ff4242'>发车前30分钟</font><font color='#80878f'>还未收到车票相关信息，请及时咨询在线客服进行核实。</font><br/>")
                .append("<font color='#80878f'>3.汽车票支付方式默认为个人支付方式，如需开通</font>" +
                        "<font color='#ff4242'>企业支付</font>" +
                        "<font color='#80878f'>，请拨打客热线申请开通权限：</font><font color='#3783d7'>" + phone + "</font><br/>")
                .append("<font color='#80878f'>4.部分线路会加收</font><font color='#ff4242'>平台服务费</font><font color='#80878f'>；出票成功后申请退票，服务费不予退还，如有疑问请咨询客服</font><br/>")
                .append("<font color='#80878f'>5.个人支付订单，可在订单完成后申请开具增值税电子普通发票</font>")
        findViewById<TextView>(R.id.bus_order_tv_tip).text = Html.fromHtml(builder.toString())
    }

    /**
     * The BusService and ScheduleVerify extras are required, because the forced casts throw if
     * they are absent. approve_id defaults to -1, which every approval check in this class treats
     * as no approval.
     */
    private fun readIntentExtras() {
        busService = intent.extras!!.get("BusService") as BusService
        scheduleVerify = intent.extras!!.get("ScheduleVerify") as ScheduleVerify
        approveId = intent.getIntExtra("approve_id", -1)
        if (approveId != -1) {
            approveItemId = intent.getStringExtra("approve_item_id")
            busOrder = intent.extras!!.get("approvalDetail") as BusOrder
        }
    }

    /**
     * Handles clicks for the toolbar and for each order row registered in onSureClicked.
     */
    override fun onClick(view: View) {
        when (view.id) {

            //返回
            R.id.toolbar_iv_left -> this.finish()

            //预定须知
            R.id.toolbar_tv_right -> {
                val intent = Intent(this, MyWebActivityKT::class.java)
                intent.putExtra("hasTitle", true)
                intent.putExtra("title", "预订须知")
                intent.putExtra("url", "http://www.travel.example/notices/bus")
                startActivity(intent)
            }

            //切换快乘卡
            R.id.bus_order_iv_speed_choose -> if (speedRevenue == null) {
                loadSpeedRevenue()
            } else {
                speedChecked = !speedChecked
                if (speedChecked) {
                    findViewById<ImageView>(R.id.bus_order_iv_speed_choose).setImageResource(R.mipmap.icon_blue_switch_open)
                } else {
                    findViewById<ImageView>(R.id.bus_order_iv_speed_choose).setImageResource(R.mipmap.icon_blue_switch_close)
                }
                updateAmount()
            }

            //快乘卡说明
            R.id.bus_order_tv_speed_tip -> if (speedRevenue == null || !StringUtils.isNotEmpty(speedRevenue?.product_detail)) {
                DialogUtils.showDialog(this, "暂无说明")
            } else {
                val intent = Intent(this, RevenueTipActivity::class.java)
                intent.putExtra("BusRevenue", speedRevenue as Serializable?)
                startActivity(intent)
            }

            //添加乘客
            R.id.bus_order_ll_add_person -> {
                // The passenger picker is capped at OrderTicketCount and receives the current
                // list; its result arrives under request code 100.
                ContactPicker.pickContacts(this, 9, 23,
                        busService?.OrderTicketCount!!.toInt(), passengers, 100)
            }

            //费用明细
            R.id.bus_order_ll_amount -> if (passengers.size > 0) {
                // The fee breakdown is rebuilt from the current state each time; with no
                // passengers the row only prompts the user.
                buildPayItems()
                if (payPopWindow == null) {
                    payPopWindow = PriceDetailPopWindow(this@BusOrderActivityKT, payItems)
                }
                payPopWindow?.show(payItems, findViewById<View>(R.id.bus_order_rl_bottom))
            } else {
                DialogUtils.showDialog(this, "请先选择乘客")
            }

            //联系人
            R.id.bus_order_rl_contact -> ContactPicker.pickContact(this, 9, null, 200)

            //选择保险
            R.id.bus_order_rl_insurance -> {
                // Passes the current insurance so the chooser can show it; the choice returns
                // under request code 300.
                val intent = Intent(this, BusRevenueActivity::class.java)
                intent.putExtra("BusService", busService as Serializable?)
                intent.putExtra("BusRevenue", insurance as Serializable?)
                startActivityForResult(intent, 300)
            }

            //提交订单
            R.id.bus_order_tv_submit -> {
                submitOrder()
            }

            //备注
            R.id.bus_order_rl_remark -> {
                // Current remark values are passed so the remark page starts from them; the result
                // returns under request code 400.
                val intent = Intent(this, RemarkActivity::class.java)
                intent.putExtra("title", "汽车票备注")
                intent.putExtra("type", 9)
                intent.putExtra("remark_use", remarkUse)
                intent.putExtra("remark_attri", projectCenter as Serializable?)
                intent.putExtra("remark_memo", remarkMemo)
                startActivityForResult(intent, 400)
            }
        }

    }

    /**
     * Removes the passenger at index i. It then picks the default contact again, since the removed
     * passenger may have held the flag, and recalculates the total.
     */
    fun isLightColor(i: Int) {
        passengers.removeAt(i)
        refreshDefaultContact()
        passengerAdapter!!.notifyDataSetChanged()
        updateAmount()
    }

    /**
     * Makes passenger i the only default contact; tapping the current default changes nothing.
     */
    fun selectDefaultPassenger(i: Int) {
        //获取选中状态，非选中则点击选中
        val checked = passengers[i].isDefCollet

        if (!checked) {
            for (j in passengers.indices) {
                passengers[j].isDefCollet = false
            }

            passengers[i].isDefCollet = true
            passengerAdapter!!.notifyDataSetChanged()

            refreshDefaultContact()
        }
    }

    /**
     * Request codes: 100 passengers, 200 contact phone, 300 insurance, 400 remarks; any result
     * other than RESULT_OK is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // The picker's list replaces the current passengers wholesale rather than adding to them.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            val list = intent?.extras?.get("CommonContact") as ArrayList<CommonContact>
            passengers.clear()
            passengers.addAll(list)
            passengerAdapter!!.notifyDataSetChanged()
            updateAmount()

            refreshDefaultContact()

        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            // Only the first picked contact's mobile is used; the default passenger stays as it
            // was.
            val list = intent?.extras?.get("CommonContact") as ArrayList<CommonContact>
            findViewById<TextView>(R.id.bus_order_tv_contact).text = list[0].mobile
        } else if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            insurance = intent?.extras?.get("BusRevenue") as BusRevenue
            updateInsuranceViews()
            updateAmount()

        } else if (requestCode == 400 && resultCode == Activity.RESULT_OK) {
            remarkUse = intent?.getStringExtra("remark_use")!!
            // remark_attri may be absent, which clears the project.
            projectCenter = if (null != intent?.extras?.get("remark_attri")) intent.extras?.get("remark_attri")!! as ProjectCenter else null
            remarkMemo = intent?.getStringExtra("remark_memo")!!
            findViewById<TextView>(R.id.bus_order_tv_remark).text = BaseBean.getRemark(remarkUse, if (null == projectCenter) "" else projectCenter!!.name, remarkMemo, "")
        }

    }


    /**
     * The per-passenger sum is ticket price, service fee, any chosen insurance's product_price and
     * the speed card when checked, multiplied by the passenger count. Ticket 50, service 2,
     * insurance 5 and speed 3 with two passengers give (50 + 5 + 3 + 2) × 2 = 120.
     */
    private fun updateAmount() {
        updateInsuranceViews()

        if (passengers.size == 0) {
            findViewById<TextView>(R.id.bus_order_tv_amount).text = "¥ 0"
        } else {
            var price = 0.0
            if (insurance != null) {
                price += insurance?.product_price!!
            }
            if (speedRevenue != null && speedChecked) {
                price += speedRevenue?.product_price!!
            }
            val total = (busService?.TicketPrice!! + price + scheduleVerify?.service_price!!) * passengers.size
            findViewById<TextView>(R.id.bus_order_tv_amount).text = "¥ " + StringUtils.formatPrice(total)
        }
    }

    /**
     * If several passengers carry the flag, the last one wins; if none does, the first passenger
     * is flagged and chosen. With an empty list, selectedContact stays null.
     */
    private fun refreshDefaultContact() {
        selectedContact = null
        for (j in passengers.indices) {
            if (passengers[j].isDefCollet) {
                selectedContact = passengers[j]
            }
        }
        if (selectedContact == null && passengers.size > 0) {
            passengers[0].isDefCollet = true
            selectedContact = passengers[0]
        }
        if (passengers.size == 0) {
            // The add row's background changes with whether passengers are listed below it.
            findViewById<LinearLayout>(R.id.bus_order_ll_add_person).setBackgroundResource(R.drawable.shape_bg_white_c8)
        } else {
            findViewById<LinearLayout>(R.id.bus_order_ll_add_person).setBackgroundResource(R.drawable.shape_bg_white_bottom_c8)
        }
    }

    /**
     * No insurance, or the product named 不购买, shows the suggestion text; otherwise the row shows
     * the name and per-person price. The speed price appears once the product has loaded.
     */
    private fun updateInsuranceViews() {
        if (insurance == null || "不购买" == insurance?.product_name) {
            findViewById<TextView>(R.id.bus_order_tv_insurance).text = "建议购买，安全出行"
        } else {
            findViewById<TextView>(R.id.bus_order_tv_insurance).text = insurance?.product_name + "¥ " + StringUtils.formatPrice(insurance?.product_price!!) + "/人"
        }

        if (speedRevenue != null) {
            findViewById<TextView>(R.id.bus_order_tv_speed).text = "¥ " + StringUtils.formatPrice(speedRevenue?.product_price!!) + "元/人"
        }
    }

    /**
     * Requests the add-on products for this schedule, keyed by departure time, cities, stations
     * and ticket price, and keeps only the first one of type BusSpeed. Insurance is chosen
     * separately on BusRevenueActivity.
     */
    private fun loadSpeedRevenue() {
        val depart_at = busService?.DepartureDate + " " + busService?.DepartureTime
        val departCity = busService?.Departure
        val destiCity = busService?.Destination
        val dptStation = busService?.DptStation
        val arrStation = busService?.ArrStation
        val price = busService?.TicketPrice.toString() + ""
        val url = ApiUrls.busRevenuesUrl(depart_at, departCity, destiCity, dptStation, arrStation, price)
        RequestFactory.get<ResultResponse<List<BusRevenue>>>(url).tag(insuranceTag).execute(object : DialogCallback<ResultResponse<List<BusRevenue>>>(this, "") {

            override fun onSuccess(response: HttpResponse<ResultResponse<List<BusRevenue>>>) {
                val list = response.body().data
                if (list != null && list.isNotEmpty()) {
                    for (i in list.indices) {
                        if ("BusSpeed" == list[i].type) {
                            speedRevenue = list[i]
                            break
                        }
                    }
                }
                // Views and total are refreshed even when no speed card came back, so the price is
                // shown after loading.
                updateInsuranceViews()
                updateAmount()
            }

            override fun onError(response: HttpResponse<ResultResponse<List<BusRevenue>>>) {
                // A failed request only shows the exception message, and speedRevenue stays null
                // so the switch can retry.
                ToastUtils.show(this@BusOrderActivityKT, response.getException().message)
            }
        })
    }

    /**
     * Lines for the fee breakdown pop-up, cleared and refilled by buildPayItems.
     */
    private val payItems = ArrayList<PopWindowPay>()

    /**
     * Each line shows a unit price and the passenger count. Insurance appears whenever one is set,
     * and the speed card only when it is loaded and checked.
     */
    private fun buildPayItems() {
        payItems.clear()
        payItems.add(PopWindowPay("汽车票", "¥ " + StringUtils.formatPrice(busService?.TicketPrice!!), " X " + passengers.size))
        payItems.add(PopWindowPay("服务费", "¥ " + StringUtils.formatPrice(scheduleVerify?.service_price!!), " X " + passengers.size))
        if (insurance != null) {
            payItems.add(PopWindowPay(insurance?.product_name, "¥ " + StringUtils.formatPrice(insurance?.product_price!!), " X " + passengers.size))
        }
        if (speedRevenue != null && speedChecked) {
            payItems.add(PopWindowPay(speedRevenue?.product_name, "¥ " + StringUtils.formatPrice(speedRevenue?.product_price!!), " X " + passengers.size))
        }
    }

    /**
     * Requires at least one passenger and a contact phone. For an approval order, every passenger
     * name must match an approved ticket's passenger, or it stops with a toast.
     */
    private fun submitOrder() {
        if (passengers.size == 0) {
            DialogUtils.showDialog(this, "请至少选择一位乘车人")
        } else if (StringUtils.isEmpty(findViewById<TextView>(R.id.bus_order_tv_contact).text.toString())) {
            DialogUtils.showDialog(this, "请填写联系人手机号")
        } else {
            if (approveId != -1) {
                for (element in passengers) {
                    var flag = false
                    for (y in busOrder!!.service_order!!.tickets!!.indices) {
                        if (busOrder!!.service_order!!.tickets!![y].passenger!!.name == element.name) {
                            flag = true
                            break
                        }
                    }
                    if (!flag) {
                        ToastUtils.show(this, "所选乘车人和审批内容不符")
                        return
                    }
                }
            }
            // Posts the body from buildOrderParams under createOrderTag.
            RequestFactory.post<ResultResponse<BusOrder>>(ApiUrls.BUS_CREATE_ORDER).tag(createOrderTag).upJson(buildOrderParams()).execute(object : DialogCallback<ResultResponse<BusOrder>>(this, "") {

                // Closes the approval, schedule and booking pages still in the activity stack,
                // then opens the detail page for the returned order number and closes this one.
                override fun onSuccess(response: HttpResponse<ResultResponse<BusOrder>>) {
                    //销毁与审批相关的前几个页面
                    ActivityStack.getInstance().finishActivity(ApprovalDetailActivity::class.java)
                    ActivityStack.getInstance().finishActivity(BusServiceActivityKT::class.java)
                    ActivityStack.getInstance().finishActivity(BusBookActivityKT::class.java)

                    val intent = Intent(this@BusOrderActivityKT, BusOrderDetailActivityKT::class.java)
                    intent.putExtra("order_no", response.body().data.no)
                    startActivity(intent)
                    finish()
                }

                override fun onError(response: HttpResponse<ResultResponse<BusOrder>>) {
                    // The server message is shown in a dialog, and the page stays open so the user
                    // can correct the input and submit again.
                    DialogUtils.showDialog(this@BusOrderActivityKT, response.getException().message, "我知道了", false, false, DialogInterface.OnClickListener { _, _ -> })
                }
            })
        }

    }

    /**
     * Builds the create-order body from approval ids when present, the schedule, the remarks,
     * contact_info and the passengers. contact_info takes selectedContact and the contact row's
     * phone, and each passenger is sent with its default certificate. A JSONException is only
     * logged, and the fields added before it are returned.
     */
    fun buildOrderParams(): String {
        val json = JSONObject()
        try {
            if (approveId != -1) {
                // approve_id is sent as a string.
                json.put("approve_id", approveId.toString() + "")
                json.put("approve_item_id", approveItemId)
            }
            json.put("departure", busService?.Departure)
            json.put("destination", busService?.Destination)
            json.put("dpt_station", busService?.DptStation)
            json.put("arr_station", busService?.ArrStation)
            json.put("departure_at", busService?.DepartureDate + " " + busService?.DepartureTime)
            json.put("schedule_no", busService?.ScheduleNo)
            json.put("ticket_price", busService?.TicketPrice)
            json.put("memo_category", remarkUse)
            // The project id is sent as text, or empty when no project is chosen.
            json.put("project_id", if (null == projectCenter) "" else projectCenter!!.id.toString() + "")
            json.put("memo", remarkMemo)

            val contactInfo = JSONObject()
            contactInfo.put("name", selectedContact?.name)
            contactInfo.put("mobile", findViewById<TextView>(R.id.bus_order_tv_contact).text.toString())
            contactInfo.put("id_type", selectedContact?.defaultCertificate!!.bus_id_type)
            contactInfo.put("id_no", selectedContact?.defaultCertificate!!.no)
            json.put("contact_info", contactInfo)

            val takeAry = JSONArray()
            for (i in passengers.indices) {
                val obj = JSONObject()
                obj.put("name", passengers[i].name)
                obj.put("id_type", passengers[i].defaultCertificate!!.bus_id_type)
                obj.put("id_no", passengers[i].defaultCertificate!!.no)
                obj.put("mobile", if (StringUtils.isEmpty(passengers[i].mobile)) "" else passengers[i].mobile)
                takeAry.put(obj)
            }
            json.put("passengers", takeAry)

            val revenueAry = JSONArray()
            // The 不购买 choice is left out of revenues; the speed card below is sent with an empty
            // product_id.
            if (insurance != null && "不购买" != insurance?.product_name) {
                val obj = JSONObject()
                obj.put("type", insurance?.type)
                obj.put("product_id", insurance?.product_id)
                obj.put("product_price", insurance?.product_price)
                revenueAry.put(obj)
            }
            if (speedRevenue != null && speedChecked) {
                val obj = JSONObject()
                obj.put("type", speedRevenue?.type)
                obj.put("product_id", "")
                obj.put("product_price", speedRevenue?.product_price)
                revenueAry.put(obj)
            }
            json.put("revenues", revenueAry)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return json.toString()
    }

}
