/*
 * Builds a screen where the user requests an electronic VAT invoice for the orders passed in
 * through the launching Intent. onCreate reads the extras, wires the views, shows any invoice head
 * already held, then fetches the applicant's saved email and default head, which refill the form
 * when they arrive. The head picker hands back a new head through onActivityResult with request
 * code 100, and the same display routine applies it. Submitting checks the required fields, may
 * first ask the user to accept a service fee, posts a JSON body, then closes the order pages and
 * opens a success or detail page.
 */
package com.elrevex.enterprisehouse100.invoice.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ActivityStack
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.bus.activity.BusOrderDetailActivityKT
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.dialog.ListSelectDialog
import com.elrevex.enterprisehouse100.car.activity.CarOrderDetailActivityKT
import com.elrevex.enterprisehouse100.car.activity.CarOrderListActivityKT
import com.elrevex.enterprisehouse100.hotel.activity.HotelOrderInfoActivity
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.invoice.activity.order.BusInvoiceOrderActivity
import com.elrevex.enterprisehouse100.invoice.activity.order.CarInvoiceOrderActivity
import com.elrevex.enterprisehouse100.invoice.activity.order.EstimateInvoiceOrderActivity
import com.elrevex.enterprisehouse100.invoice.activity.order.HotelInvoiceOrderActivity
import com.elrevex.enterprisehouse100.invoice.activity.order.IntlFlightInvoiceOrderActivity
import com.elrevex.enterprisehouse100.invoice.activity.order.PlaneInvoiceOrderActivity
import com.elrevex.enterprisehouse100.invoice.activity.order.TrainInvoiceOrderActivity
import com.elrevex.enterprisehouse100.invoice.bean.InvoiceEmail
import com.elrevex.enterprisehouse100.invoice.bean.InvoiceHead
import com.elrevex.enterprisehouse100.invoice.bean.InvoiceList
import com.elrevex.enterprisehouse100.jd.activity.JDOrderDetailActivity
import com.elrevex.enterprisehouse100.reception.activity.EstimateOrderDetailActivity
import com.elrevex.enterprisehouse100.train.activity.TrainOrderDetailActivityKT
import com.elrevex.enterprisehouse100.util.span.SpanFactory
import com.elrevex.enterprisehouse100.util.span.ClickableTextBuilder
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper

import java.io.Serializable

import org.json.JSONObject

/**
 * The form's state lives in the views themselves; the fields below hold only the Intent extras,
 * the chosen head and the lazily built content dialog.
 */
class InvoiceCreateActivity : BaseActivity() {
    /**
     * Comma-free string as received from the caller; it is sent unchanged under both "order_ids"
     * and "nos".
     */
    private var orderIds: String? = null
    /**
     * Selects the extra content line offered in the content dialog and is sent as "order_type".
     */
    private var serviceType: String? = null
    /**
     * Both amounts default to 0.0 when the extra is absent, so a missing "amount" makes the total
     * 0 and always triggers the service-fee prompt.
     */
    private var amount: Double = 0.toDouble()
    private var serviceAmount: Double = 0.toDouble()
    /**
     * Null until the email request or the head picker supplies one; while null the form stays in
     * its company-with-empty-tax-number default.
     */
    private var invoiceHead: InvoiceHead? = null
    /**
     * Created on the first tap of the content row and reused afterwards, so its items reflect
     * serviceType at that first tap.
     */
    private var listDialog: ListSelectDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_create)
        // The extras must be read before the view setup, because the amount line is formatted from
        // amount and serviceAmount.
        readIntentExtras()
        onSureClicked()
        // Runs before the network call, so invoiceHead is still null here and this applies the
        // default company state.
        releaseVelocityTracker()
        // Starts the asynchronous email and default-head request; its success callback redraws the
        // head section.
        onResetClicked()
    }

    private fun readIntentExtras() {
        orderIds = intent.getStringExtra("orderIds")
        serviceType = intent.getStringExtra("serviceType")
        amount = intent.getDoubleExtra("amount", 0.0)
        serviceAmount = intent.getDoubleExtra("service_amount", 0.0)
    }

    private fun onSureClicked() {
        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))
        val toolbarHelper = ToolbarHelper(this)
        toolbarHelper.setTitle("开具发票", this)
        findViewById<TextBorderView>(R.id.invoice_create_tbv_submit).setOnClickListener(this)
        findViewById<ImageView>(R.id.invoice_create_iv_head).setOnClickListener(this)
        // The two radio buttons are not in a group, so each listener unchecks or checks the other
        // and toggles the tax-number row. Setting the partner to the state it already has fires no
        // further change, which stops the pair from bouncing.
        findViewById<RadioButton>(R.id.invoice_create_rb_company).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<RelativeLayout>(R.id.invoice_create_rl_ein).visibility = View.VISIBLE
                findViewById<RadioButton>(R.id.invoice_create_rb_person).isChecked = false
            } else {
                findViewById<RelativeLayout>(R.id.invoice_create_rl_ein).visibility = View.GONE
                findViewById<RadioButton>(R.id.invoice_create_rb_person).isChecked = true
            }
        }
        findViewById<RadioButton>(R.id.invoice_create_rb_person).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<RelativeLayout>(R.id.invoice_create_rl_ein).visibility = View.GONE
                findViewById<RadioButton>(R.id.invoice_create_rb_company).isChecked = false
            } else {
                findViewById<RelativeLayout>(R.id.invoice_create_rl_ein).visibility = View.VISIBLE
                findViewById<RadioButton>(R.id.invoice_create_rb_company).isChecked = true
            }
        }
        // The invoice type is fixed text and is not sent in the request body.
        findViewById<TextView>(R.id.invoice_create_tv_style).text = "增值税普通发票（电子发票）"
        findViewById<RelativeLayout>(R.id.invoice_create_rl_content).setOnClickListener(this)
        // Example: amount 250.0 with serviceAmount 20.0 shows the formatted 250 in red, followed
        // by "元（含20.0元服务费）" in black.
        val builder = ClickableTextBuilder.SpanBuilder()
        builder.append(SpanFactory.colorSpan(StringUtils.formatPrice(amount), ContextCompat.getColor(activityContext, R.color.text_red)))
        // An exact comparison; only a service amount of precisely zero, including the
        // missing-extra default, drops the fee note.
        if (serviceAmount == 0.00) {
            builder.append(SpanFactory.colorSpan("元", ContextCompat.getColor(activityContext, R.color.text_main_black)))
        } else {
            builder.append(SpanFactory.colorSpan("元（含${serviceAmount}元服务费）",
                    ContextCompat.getColor(activityContext, R.color.text_main_black)))
        }
        findViewById<TextView>(R.id.invoice_create_tv_amount).text = builder.build()
    }

    /**
     * 预加载数据
     */
    private fun onResetClicked() {
        // Loads the saved email list and uses only its first entry, filling the email box and
        // taking its default head. An empty or null list leaves both untouched.
        RequestFactory.get<ResultResponse<List<InvoiceEmail>>>(ApiUrls.applicantInvoiceEmailUrl)
                .tag("${javaClass.simpleName}_get_invoice_email")
                .execute(object : DialogCallback<ResultResponse<List<InvoiceEmail>>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<List<InvoiceEmail>>>) {
                        response.body().data?.let {
                            if (it.isNotEmpty()) {
                                findViewById<EditText>(R.id.invoice_create_et_email).setText(it[0].email ?: "")
                                invoiceHead = it[0].default_head
                            }
                        }
                        // Called whether or not data arrived, so the head section is redrawn
                        // either way.
                        releaseVelocityTracker()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<List<InvoiceEmail>>>) {
                        DialogUtils.showDialog(this@InvoiceCreateActivity, response.exception.message)
                    }
                })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbar_iv_left -> finish()
            R.id.invoice_create_tbv_submit -> {
                // The fee-free check uses the order total without the service amount. For example,
                // amount 310 with serviceAmount 20 gives 290, so the confirm dialog appears, and
                // "去支付" proceeds to submitInvoice while "取消" only closes it.
                if ((amount - serviceAmount) < 300) {
                    DialogUtils.showConfirmDialog(this, "提示", "当前订单总额不足300元，需支付20元开票服务费 (发票金额含本次服务费）。",
                            "取消", "去支付", DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                    }, DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        submitInvoice()
                    })
                } else {
                    submitInvoice()
                }
            }
            R.id.invoice_create_iv_head -> {
                val intent = Intent(this, InvoiceHeadActivity::class.java)
                // Passes the current head id, or null when no head is held, so the picker can mark
                // the selection.
                intent.putExtra("head_id", invoiceHead?.id as Serializable?)
                // Request code 100 must match the check in onActivityResult.
                startActivityForResult(intent, 100)
            }
            R.id.invoice_create_rl_content -> {
                if (listDialog == null) {
                    val list = mutableListOf<String>()
                    list.add("现代服务*服务费")
                    // "现代服务*服务费" is always offered, and flight, car and hotel types each add one
                    // extra line; other types get only the first item.
                    when (serviceType) {
                        "FlightOrder", "InternationalFlightOrder" -> list.add("现代服务*代垫机票")
                        "TaxiOrder", "CarOrder" -> list.add("现代服务*代垫用车服务费")
                        "HotelOrder" -> list.add("现代服务*代垫住宿费")
                    }
                    listDialog = ListSelectDialog(this, object : ListSelectDialog.ListSelectDialogListener {
                        override fun onItemSelected(base: ListSelectDialog?, position: Int, data: String?) {
                            // The chosen text is read back from this view by both submitInvoice
                            // and buildRequestJson.
                            findViewById<TextView>(R.id.invoice_create_tv_content).text = data
                        }
                    }, list)
                }
                listDialog?.show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with any other code, or a cancelled picker, leave the current head in place.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            invoiceHead = data?.extras?.get("InvoiceHead") as InvoiceHead
            releaseVelocityTracker()
        }
    }

    /**
     * UI展示
     */
    private fun releaseVelocityTracker() {
        // A head with a non-empty head_type fills the tax number and head name and returns early.
        // Otherwise, including when invoiceHead is null, the code falls through to the default
        // company state with an empty tax number.
        invoiceHead?.let {
            if (StringUtils.isNotEmpty(it.head_type)) {
                // Only the exact text "企业" counts as a company head. Here only the opposite button
                // is unchecked, and the radio listeners then update the other button.
                if ("企业" == it.head_type) {
                    findViewById<RelativeLayout>(R.id.invoice_create_rl_ein).visibility = View.VISIBLE
                    findViewById<RadioButton>(R.id.invoice_create_rb_person).isChecked = false
                } else {
                    findViewById<RelativeLayout>(R.id.invoice_create_rl_ein).visibility = View.GONE
                    findViewById<RadioButton>(R.id.invoice_create_rb_company).isChecked = false
                }
                findViewById<EditText>(R.id.invoice_create_tv_ein).setText(it.tax_no)
                findViewById<TextView>(R.id.invoice_create_tv_head).text = it.head
                return
            }
        }
        // Checking the company button fires its listener, which also unchecks the personal button.
        findViewById<RadioButton>(R.id.invoice_create_rb_company).isChecked = true
        findViewById<EditText>(R.id.invoice_create_tv_ein).setText("")
        findViewById<RelativeLayout>(R.id.invoice_create_rl_ein).visibility = View.VISIBLE
    }

    /**
     * 提交开发票
     */
    private fun submitInvoice() {
        // The checks run in screen order and stop at the first empty field with a toast. The tax
        // number is required only when the company button is checked.
        if (StringUtils.isEmpty(findViewById<TextView>(R.id.invoice_create_tv_head).text.toString())) {
            ToastUtils.show(this, "发票抬头为空")
            return
        }
        if (findViewById<RadioButton>(R.id.invoice_create_rb_company).isChecked) {
            if (StringUtils.isEmpty(findViewById<EditText>(R.id.invoice_create_tv_ein).text.toString())) {
                ToastUtils.show(this, "企业税号为空")
                return
            }
        }
        if (StringUtils.isEmpty(findViewById<EditText>(R.id.invoice_create_et_email).text.toString())) {
            ToastUtils.show(this, "电子邮箱为空")
            return
        }
        if (StringUtils.isEmpty(findViewById<TextView>(R.id.invoice_create_tv_content).text.toString())) {
            ToastUtils.show(this, "发票内容为空")
            return
        }

        // The body is built at send time from the current view contents, so edits made after
        // validation but before the tap cannot slip in.
        RequestFactory.post<ResultResponse<InvoiceList>>(ApiUrls.applicantInvoiceCreateOrderUrl)
                .tag("${javaClass.simpleName}_invoice_create")
                .upJson(buildRequestJson())
                .execute(object : DialogCallback<ResultResponse<InvoiceList>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<InvoiceList>>) {
                        ToastUtils.show(this@InvoiceCreateActivity, "创建订单成功")
                        // The order pages are closed before the next screen starts, so backing out
                        // of that screen does not return to the order selection.
                        finishOrderPages()
                        // This repeats the fee threshold from onClick: totals of 300 or more open
                        // InvoiceSuccessActivity, and smaller totals open InvoiceDetailActivity.
                        // Both receive the new order number under "order_no".
                        if ((amount - serviceAmount) >= 300) {
                            //跳转到成功页面
                            val intent = Intent(this@InvoiceCreateActivity, InvoiceSuccessActivity::class.java)
                            intent.putExtra("order_no", response.body().data.no)
                            startActivity(intent)
                        } else {
                            //跳转到订单详情
                            val intent = Intent(this@InvoiceCreateActivity, InvoiceDetailActivity::class.java)
                            intent.putExtra("order_no", response.body().data.no)
                            startActivity(intent)
                        }
                        finish()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<InvoiceList>>) {
                        ToastUtils.show(this@InvoiceCreateActivity, response.exception.message)
                    }
                })
    }

    /**
     * 创建发票订单json
     */
    private fun buildRequestJson(): String {
        val json = JSONObject()
        json.put("order_type", serviceType)
        json.put("order_ids", orderIds)
        json.put("nos", orderIds)
        json.put("head_name", findViewById<TextView>(R.id.invoice_create_tv_head).text.toString())
        // A personal invoice always sends an empty tax_no, even if the hidden tax-number box still
        // holds text.
        if (findViewById<RadioButton>(R.id.invoice_create_rb_company).isChecked) {
            json.put("tax_no", findViewById<EditText>(R.id.invoice_create_tv_ein).text.toString())
        } else {
            json.put("tax_no", "")
        }
        json.put("order_content", findViewById<TextView>(R.id.invoice_create_tv_content).text.toString())
        json.put("memo", findViewById<EditText>(R.id.invoice_create_et_remark).text.toString())
        // Both amounts are sent as formatted strings rather than numbers.
        json.put("amount", StringUtils.formatPrice(amount))
        json.put("service_amount", StringUtils.formatPrice(serviceAmount))
        json.put("email", findViewById<EditText>(R.id.invoice_create_et_email).text.toString())
        return json.toString()
    }

    /**
     * 关闭订单页
     */
    private fun finishOrderPages() {
        // Asks ActivityStack to finish each order-list and order-detail screen that could have led
        // here, covering every service type at once rather than only the current serviceType.
        ActivityStack.getInstance().finishActivity(CarInvoiceOrderActivity::class.java)
        ActivityStack.getInstance().finishActivity(EstimateInvoiceOrderActivity::class.java)
        ActivityStack.getInstance().finishActivity(HotelInvoiceOrderActivity::class.java)
        ActivityStack.getInstance().finishActivity(BusInvoiceOrderActivity::class.java)
        ActivityStack.getInstance().finishActivity(TrainInvoiceOrderActivity::class.java)
        ActivityStack.getInstance().finishActivity(PlaneInvoiceOrderActivity::class.java)
        ActivityStack.getInstance().finishActivity(IntlFlightInvoiceOrderActivity::class.java)
        ActivityStack.getInstance().finishActivity(HotelOrderInfoActivity::class.java)
        ActivityStack.getInstance().finishActivity(JDOrderDetailActivity::class.java)
        ActivityStack.getInstance().finishActivity(EstimateOrderDetailActivity::class.java)
        ActivityStack.getInstance().finishActivity(BusOrderDetailActivityKT::class.java)
        ActivityStack.getInstance().finishActivity(CarOrderDetailActivityKT::class.java)
        ActivityStack.getInstance().finishActivity(CarOrderListActivityKT::class.java)
        ActivityStack.getInstance().finishActivity(TrainOrderDetailActivityKT::class.java)
    }
}
