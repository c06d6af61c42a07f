/*
 * Collects the details of a same-city express delivery and submits them as an order: sender and
 * receiver addresses, pickup time, goods type and weight, tip and remark. Taps on rows either open
 * a screen for a result or show a dialog that is created on first use. Their callbacks
 * (onActivityResult, onTimeSelected, onGoodsSelected) store the choice in a field, update the row
 * text, then call onSureClicked to fetch a fresh estimated price. onSureClicked sends
 * onResetClicked's JSON to the price URL, but only once both addresses are set. The confirm button
 * runs releaseVelocityTracker, which validates the form, posts buildOrderJson to the order URL and
 * opens the detail page for the returned order number.
 */
package com.elrevex.enterprisehouse100.flash

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.activity.MyWebActivityKT
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.car.activity.CarTimePickerDialog
import com.elrevex.enterprisehouse100.express.activity.ExpressAddressActivity
import com.elrevex.enterprisehouse100.express.bean.ExpressAddress
import com.elrevex.enterprisehouse100.flash.bean.FlashAmount
import com.elrevex.enterprisehouse100.flash.bean.FlashOrder
import com.elrevex.enterprisehouse100.http.BaseBean
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.unified.remark.ProjectCenter
import com.elrevex.enterprisehouse100.unified.remark.RemarkActivity
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper

import org.json.JSONObject

class FlashSendActivity : BaseActivity(), CarTimePickerDialog.CarTimeSelectListener, FlashDialogListener {

    /**
     * Filled only by the address result for request code 100; while null, pricing is skipped and
     * ordering is refused.
     */
    private var sendAddress: ExpressAddress? = null//寄件地址
    private var receiveAddress: ExpressAddress? = null//收件地址
    /**
     * Null means no cost centre was chosen; buildOrderJson then sends an empty project_id and the
     * remark text gets an empty name.
     */
    private var remarkCenter: ProjectCenter? = null//成本中心

    /**
     * Kept from the time picker even for immediate pickup, but the request builders use
     * appointTime, not this value.
     */
    private var appointDate: CalendarDate? = null//预约取件日期
    private var timePicker: CarTimePickerDialog? = null//预约取件时间之选择

    private var goodsDialog: FlashGoodsDialog? = null//货品类型之选择
    private var costDialog: FlashCostDialog? = null//附加费之选择

    /**
     * Starts as true, so an order can be placed without touching the checkbox; the confirm check
     * blocks only after the user unticks it.
     */
    private var agreed = true//同意闪送运单契约条款
    private var remarkUse = ""//备注事由
    private var remarkMemo = ""//备注说明
    /**
     * These defaults must match the labels compared in onResetClicked and buildOrderJson, which
     * map the immediate label to an empty appoint_at and the under-5-kg label to weight 5.
     */
    private var appointTime = "立即取件"//预约取件时间
    private var goods = "文件"//货品类型
    private var weight = "小于5公斤"//货品重量
    /**
     * Sent as "addition" in both payloads; 0.0 stands for the no-tip choice.
     */
    private var additionalFee = 0.0//附加费

    /**
     * -1 is the marker for a normal order; any other value makes buildOrderJson add approve_id and
     * approve_item_id.
     */
    private var approveId = -1
    private var approveItemId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flash_send)
        initViews()
    }

    /**
     * 初始化页面各控件
     */
    private fun initViews() {
        if (intent != null) {
            approveId = intent.getIntExtra("approve_id", -1)
            // Only approval launches read the extra fields, so a plain launch needs nothing but
            // the intent.
            if (approveId != -1) {
                /* 审批业务独有字段 */
                approveItemId = intent.getStringExtra("approve_item_id")
                // The non-null cast needs an approval launch to carry a FlashOrder under
                // approvalDetail; if it is absent or of another type, the cast throws and the
                // screen never opens.
                var approvalDetail = intent.extras["approvalDetail"] as FlashOrder
            }
        }
        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))

        var toolbarHelper = ToolbarHelper(this, true)
        // Both toolbar icons report to this activity, so onClick handles them through
        // toolbar_iv_left and toolbar_iv_right.
        toolbarHelper.setTitleWithRightIcon("闪送·同城速递", R.mipmap.icon_back_white_2, this, R.mipmap.icon_order_white, this)
        toolbarHelper.titleView.setTextColor(ContextCompat.getColor(this, R.color.white))

        // Every row and button shares the one onClick handler, which tells them apart by view id.
        findViewById<RelativeLayout>(R.id.flash_send_rl_send).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.flash_send_rl_receive).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.flash_send_rl_time).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.flash_send_rl_goods).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.flash_send_rl_cost).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.flash_send_rl_remark).setOnClickListener(this)

        findViewById<ImageView>(R.id.flash_send_iv_agree).setOnClickListener(this)
        findViewById<TextView>(R.id.flash_send_tv_clause).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.flash_send_tbv_confirm).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.id) {
        /* 左上返回键 */
            R.id.toolbar_iv_left -> {
                finish()
            }
        /* 我的闪送订单列表 */
            R.id.toolbar_iv_right -> {
                // 跳转到闪送订单列表
                startActivity(Intent(this, FlashOrderListActivity::class.java))
            }
        /* 设置寄件 */
            R.id.flash_send_rl_send -> {
                // Both current addresses are passed along whichever side is being edited;
                // address_flag 1 marks the sender side, and request code 100 routes the result
                // back to sendAddress.
                var intent = Intent(this, ExpressAddressActivity::class.java)
                sendAddress?.apply {
                    intent.putExtra("send_address", sendAddress)
                }
                receiveAddress?.apply {
                    intent.putExtra("receive_address", receiveAddress)
                }
                intent.putExtra("address_flag", 1)
                startActivityForResult(intent, 100)
            }
        /* 设置收件 */
            R.id.flash_send_rl_receive -> {
                // Same as the sender row but with flag 2 and request code 200, so the result lands
                // in receiveAddress.
                var intent = Intent(this, ExpressAddressActivity::class.java)
                sendAddress?.apply {
                    intent.putExtra("send_address", sendAddress)
                }
                receiveAddress?.apply {
                    intent.putExtra("receive_address", receiveAddress)
                }
                intent.putExtra("address_flag", 2)
                startActivityForResult(intent, 200)
            }
        /* 设置备注 */
            R.id.flash_send_rl_remark -> {
                // Hands over the current remark use, cost centre and memo; request code 300 brings
                // the edited values back into the same three fields.
                var intent = Intent(this, RemarkActivity::class.java)
                intent.putExtra("title", "闪送备注")
                intent.putExtra("type", 11)
                intent.putExtra("remark_use", remarkUse)
                intent.putExtra("remark_attri", remarkCenter)
                intent.putExtra("remark_memo", remarkMemo)
                startActivityForResult(intent, 300)
            }
        /* 设置预约时间 */
            R.id.flash_send_rl_time -> {
                // The picker is built on the first tap and the same instance is shown on later
                // taps; its choice arrives in onTimeSelected.
                if (null == timePicker) {
                    timePicker = CarTimePickerDialog(this, this, 2, 15, true, true)
                }
                timePicker?.show()
            }
        /* 设置物品类型 */
            R.id.flash_send_rl_goods -> {
                if (null == goodsDialog) {
                    // Goods and tip dialogs both report to onGoodsSelected through this activity,
                    // which tells them apart by comparing the dialog instance with goodsDialog.
                    goodsDialog = FlashGoodsDialog(this, this)
                }
                goodsDialog?.show()
            }
        /* 设置小费附加费 */
            R.id.flash_send_rl_cost -> {
                if (null == costDialog) {
                    costDialog = FlashCostDialog(this, this)
                }
                costDialog?.show()
            }
        /* 是否同意契约 */
            R.id.flash_send_iv_agree -> {
                // Flips the flag and swaps the icon so the picture always matches the value that
                // releaseVelocityTracker checks.
                agreed = !agreed
                if (agreed) {
                    findViewById<ImageView>(R.id.flash_send_iv_agree).setImageResource(R.mipmap.personal_icon_select)
                } else {
                    findViewById<ImageView>(R.id.flash_send_iv_agree).setImageResource(R.mipmap.personal_icon_unselect)
                }
            }
        /* 契约条款 */
            R.id.flash_send_tv_clause -> {
                //跳转闪送运单契约条款
                startActivity(Intent(activityContext, MyWebActivityKT::class.java)
                        .putExtra("hasTitle", true)
                        .putExtra("title", "闪送运单契约条款")
                        .putExtra("url", "http://h5-notices.example/shansong.html"))
            }
        /* 立即预订 */
            R.id.flash_send_tbv_confirm -> {
                //创建闪送订单
                releaseVelocityTracker()
            }
        }
    }

    /**
     * Results whose code is not RESULT_OK are ignored, so a cancelled screen leaves the previous
     * choice in place.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        /* 寄件地址选择回调 */
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // The nullable cast turns a missing select_address extra into null rather than a
            // crash, which also clears the row text.
            sendAddress = intent?.extras?.get("select_address") as ExpressAddress?
            findViewById<TextView>(R.id.flash_send_tv_send).text = sendAddress?.fully_address
            // Re-pricing here does nothing until the other address is also set, because
            // onSureClicked returns early.
            onSureClicked()//重新获取预估费用
            /* 收件地址选择回调 */
        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            receiveAddress = intent?.extras?.get("select_address") as ExpressAddress?
            findViewById<TextView>(R.id.flash_send_tv_receive).text = receiveAddress?.fully_address
            onSureClicked()//重新获取预估费用
            /* 备注选择回调 */
        } else if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            // The string template turns a missing extra into the text "null" rather than an empty
            // string.
            remarkUse = "${intent?.getStringExtra("remark_use")}"
            remarkCenter = intent?.extras?.get("remark_attri") as ProjectCenter?
            remarkMemo = "${intent?.getStringExtra("remark_memo")}"
            // The row shows BaseBean.getRemark's combination of use, cost-centre name and memo,
            // with an empty name when no centre is set.
            findViewById<TextView>(R.id.flash_send_tv_remark).setText(BaseBean.getRemark(remarkUse, if (remarkCenter == null) "" else remarkCenter?.name, remarkMemo, ""))
        }
    }

    override fun onTimeSelected(dialog: Dialog?, immediate: Boolean, date: CalendarDate?, date_str: String?, hour: String?, minute: String?) {
        appointDate = date
        // For immediate pickup appointTime holds the label, which both request builders send as an
        // empty appoint_at.
        if (immediate) {
            findViewById<TextView>(R.id.flash_send_tv_time).text = "立即取件"
            appointTime = "立即取件"
        } else {
            findViewById<TextView>(R.id.flash_send_tv_time).text = "$date_str $hour:$minute"
            // The row shows the picker's display string, while the request gets a full timestamp:
            // hour "14" and minute "30" give "<yyyy_MM_dd> 14:30:00".
            appointTime = "${date?.yyyy_MM_dd} $hour:$minute:00"
        }
        onSureClicked()//重新获取预估价格
    }

    override fun onGoodsSelected(dialog: Dialog?, choice: String, weight: String) {
        // Only goodsDialog and costDialog are built with this listener, so any other instance here
        // is taken to be the tip dialog.
        if (goodsDialog == dialog) {
            //物品类型
            goods = choice
            this.weight = weight
            findViewById<TextView>(R.id.flash_send_tv_goods).setText("$goods/$weight")
        } else {
            //小费
            if ("不加小费" == choice) {
                additionalFee = 0.00
                findViewById<TextView>(R.id.flash_send_tv_cost).setText("")
            } else {
                additionalFee = choice.replace("元", "").toDouble()
                // Double formatting shows the fee with a decimal, for example "15.0元".
                findViewById<TextView>(R.id.flash_send_tv_cost).setText("${additionalFee}元")
            }
        }
        onSureClicked()//重新获取预估费用
    }

    /**
     * 调用该方法实时获取闪送费用
     */
    private fun onSureClicked() {
        // Pricing needs both ends of the trip, so each earlier callback quietly skips the request
        // until both addresses exist.
        if (null == sendAddress || null == receiveAddress) {
            return
        }
        // The tag names the request after this class; DialogCallback with an empty message covers
        // the call while it runs.
        RequestFactory.post<ResultResponse<FlashAmount>>(ApiUrls.flashPriceUrl).tag(javaClass.simpleName + "_get_flash_amount")
                .upJson(onResetClicked())
                .execute(object : DialogCallback<ResultResponse<FlashAmount>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<FlashAmount>>) {
                        // A reply without data falls through the elvis to the failure toast,
                        // leaving the last shown price in place.
                        response.body().data?.apply {
                            findViewById<TextView>(R.id.flash_send_tv_amount).text = "¥ ${StringUtils.formatPrice(amount)}"
                        } ?: ToastUtils.show(this@FlashSendActivity, "获取预估价失败")
                    }

                    override fun onError(response: HttpResponse<ResultResponse<FlashAmount>>) {
                        ToastUtils.show(this@FlashSendActivity, response.exception.message)
                    }

                })
    }

    /**
     * 获取闪送费用时打包数据
     */
    private fun onResetClicked(): String {
        // Builds the price-estimate payload from the current field values; buildOrderJson repeats
        // most of it for the real order.
        var json = JSONObject()
        json.put("goods", goods)
        // The under-5-kg label is sent as the number 5; any other label such as "10公斤" has its
        // unit removed and is sent as the string "10".
        if ("小于5公斤" == weight) {
            json.put("weight", 5)
        } else {
            json.put("weight", weight.replace("公斤", ""))
        }
        json.put("addition", additionalFee)
        if ("立即取件" == appointTime) {
            json.put("appoint_at", "")
        } else {
            json.put("appoint_at", appointTime)
        }
        // The price request sends the memo under "remark", whereas the order payload uses "memo"
        // and "memo_category".
        json.put("remark", remarkMemo)

        var sender = JSONObject()
        sender.put("name", sendAddress?.contacts)
        sender.put("mobile", sendAddress?.contact_mobile)
        sender.put("city", sendAddress?.city)
        sender.put("address", sendAddress?.fully_address)
        json.put("sender", sender)

        var receiver = JSONObject()
        receiver.put("name", receiveAddress?.contacts)
        // Spaces are removed from the receiver's mobile and address in this payload only; the
        // sender's values go as they are.
        receiver.put("mobile", receiveAddress?.contact_mobile?.replace(" ", ""))
        receiver.put("city", receiveAddress?.city)
        receiver.put("address", receiveAddress?.fully_address?.replace(" ", ""))
        json.put("receiver", receiver)
        return json.toString()
    }

    /**
     * 校验输入后创建闪送订单
     */
    private fun releaseVelocityTracker() {
        // The checks run in order and only the first failing one is reported, so a missing sender
        // address hides a missing receiver address.
        when {
            null == sendAddress -> ToastUtils.show(this, "请选择寄件地址")
            null == receiveAddress -> ToastUtils.show(this, "请选择收件地址")
            !agreed -> ToastUtils.show(this, "请同意闪送运单契约条款")
            else ->
                RequestFactory.post<ResultResponse<String>>(ApiUrls.flashOrdersUrl).tag(javaClass.simpleName + "_create_flash_order")
                        .upJson(buildOrderJson())
                        .execute(object : DialogCallback<ResultResponse<String>>(this, "") {
                            override fun onSuccess(response: HttpResponse<ResultResponse<String>>) {
                                ToastUtils.show(this@FlashSendActivity, "创建订单成功")
                                // 订单创建成功
                                // 跳转到订单详情
                                var orderNo: String? = response.body().data
                                startActivity(Intent(this@FlashSendActivity, FlashOrderDetailActivity::class.java).putExtra("order_no", orderNo))
                            }

                            override fun onError(response: HttpResponse<ResultResponse<String>>) {
                                ToastUtils.show(this@FlashSendActivity, "创建订单失败")
                            }

                        })
        }
    }

    /**
     * 创建订单时拼装数据
     */
    private fun buildOrderJson(): String {
        // Unlike the price payload, this one adds memo_category and project_id from the remark
        // screen, and it sends the receiver fields without removing spaces.
        var json = JSONObject()
        json.put("goods", goods)
        if ("小于5公斤" == weight) {
            json.put("weight", 5)
        } else {
            json.put("weight", weight.replace("公斤", ""))
        }
        json.put("addition", additionalFee)
        if ("立即取件" == appointTime) {
            json.put("appoint_at", "")
        } else {
            json.put("appoint_at", appointTime)
        }
        json.put("memo", remarkMemo)
        json.put("memo_category", remarkUse)
        // The centre id is sent as a string, and as "" when no centre was picked.
        var project_id = if (remarkCenter == null) "" else "${remarkCenter?.id}"
        json.put("project_id", project_id)

        var sender = JSONObject()
        sender.put("name", sendAddress?.contacts)
        sender.put("mobile", sendAddress?.contact_mobile)
        sender.put("city", sendAddress?.city)
        sender.put("address", sendAddress?.fully_address)
        json.put("sender", sender)

        var receiver = JSONObject()
        receiver.put("name", receiveAddress?.contacts)
        receiver.put("mobile", receiveAddress?.contact_mobile)
        receiver.put("city", receiveAddress?.city)
        receiver.put("address", receiveAddress?.fully_address)
        json.put("receiver", receiver)
        // 提交审批时传递审批id&审批明细id
        if (-1 != approveId) {
            json.put("approve_id", "$approveId")
            json.put("approve_item_id", approveItemId)
        }
        return json.toString()
    }
}
