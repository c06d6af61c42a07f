/*
 * Shows the company's invoicing details and lets the user copy each one or start an invoice
 * application. onCreate wires the views, then requests the invoice header from the server. On
 * success fillInvoice writes the fields into the text views; if the server returns no data, a
 * dialog closes the page. Tapping an info row copies that row's text to the clipboard. Tapping
 * apply opens a type-choice dialog, and its onTypeChoice callback opens the order activity that
 * matches the chosen type.
 */
package com.elrevex.enterprisehouse100.invoice.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.approval.ApprovalTypeChoiceDialog
import com.elrevex.enterprisehouse100.approval.ApprovalTypeChoiceDialog.OnTypeChoiceListener
import com.elrevex.enterprisehouse100.dialog.DialogUtils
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
import com.elrevex.enterprisehouse100.invoice.bean.Invoice
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.ToolbarHelper
import kotlinx.android.synthetic.main.activity_invoice_home.*

class InvoiceHomeActivity : BaseActivity(), OnTypeChoiceListener {

    // Set in initView. Each copy creates a new clipData and replaces the clipboard's primary clip,
    // so only the last copied value is kept.
    private lateinit var clipboardManager:ClipboardManager
    private lateinit var clipData: ClipData


    // Built once in initView and reused for every apply tap. This activity is passed as its
    // listener, so the chosen type comes back through onTypeChoice.
    private lateinit  var approvalDialog: ApprovalTypeChoiceDialog


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_invoice_home)
        // initView runs before the request so both lateinit fields exist before any tap or
        // response callback can use them.
        initView()
        onSureClicked()
    }


    /**
     * 初始化页面
     */
    private fun initView() {
        setImmerseLayout(toolbar_contain)
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))
        // Passing this makes the toolbar's back icon route to onClick, where R.id.toolbar_iv_left
        // finishes the activity.
        ToolbarHelper(this).setTitle("开票信息", this)

        // Every row reports to the same onClick, which picks the action by view id.
        apply_ticket_layout.setOnClickListener(this)
        ticket_history_layout.setOnClickListener(this)
        name_layout.setOnClickListener(this)
        tax_layout.setOnClickListener(this)
        address_layout.setOnClickListener(this)
        phone_layout.setOnClickListener(this)
        account_layout.setOnClickListener(this)
        bank_layout.setOnClickListener(this)

        clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        approvalDialog =  ApprovalTypeChoiceDialog(this,this,7) // the first seven: the types that openOrderPage opens
    }


    // Each copy branch reads the TextView's current text. If the request has not filled the views
    // yet, whatever the layout shows at that moment is what gets copied.
    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbar_iv_left -> finish()
            R.id.name_layout -> copyToClipboard(company_name.text.toString())
            R.id.tax_layout -> copyToClipboard(tax_number.text.toString())
            R.id.address_layout -> copyToClipboard(company_address.text.toString())
            R.id.phone_layout -> copyToClipboard(company_cell.text.toString())
            R.id.account_layout -> copyToClipboard(create_bank.text.toString())
            R.id.bank_layout -> copyToClipboard(bank_number.text.toString())
            R.id.apply_ticket_layout -> {
                approvalDialog.show()
            }
            R.id.ticket_history_layout -> startActivity(Intent(this,InvoiceHistoryActivity::class.java))
        }
    }


    /**
     * 复制到剪贴板
     */
    private fun copyToClipboard(content:String){
        clipData = ClipData.newPlainText("Label", content)
        clipboardManager.primaryClip = clipData
        ToastUtils.show(this,"已复制到剪贴板！")
    }


    /**
     * 查询发票详情
     */
    private fun onSureClicked() {
        // The tag is the class's simple name plus a suffix, for example
        // "InvoiceHomeActivity_invoice_detail", so this request can be told apart from other
        // requests.
        RequestFactory.get<ResultResponse<Invoice>>(ApiUrls.invoiceHeadUrl)
                .tag("${this::class.java.simpleName}_invoice_detail")
                .execute(object : DialogCallback<ResultResponse<Invoice>>(this@InvoiceHomeActivity, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<Invoice>>) {
                        // Null data means no invoice header is set up for the company. The
                        // dialog's button dismisses it and finishes the activity, so the page does
                        // not stay open with empty fields.
                        if (response.body().data!=null){
                            fillInvoice(response.body().data)
                        }else{
                            DialogUtils.showDialog(this@InvoiceHomeActivity,"温馨提示","暂无开票信息，请联系贵司管理员到 企业管理端 >发票管理 >发票信息管理 中添加"){dialog,which ->
                                dialog.dismiss()
                                finish()
                            }
                        }
                    }

                    override fun onError(response: HttpResponse<ResultResponse<Invoice>>) {
                        // On failure only the exception message is shown. The activity stays open
                        // and the fields keep their layout defaults.
                        DialogUtils.showDialog(this@InvoiceHomeActivity,response.exception.message)
                    }
                })
    }


    /**
     * 填充开票信息
     */
    private fun fillInvoice(order: Invoice) {

        // Copies the response fields one-to-one into the views that the copy rows later read.
        company_name.text = order.organization_name
        tax_number.text = order.tax_no
        company_address.text = order.unit_address
        company_cell.text = order.cell
        create_bank.text = order.bank
        bank_number.text = order.bank_account

    }

    // position is ignored; the type label alone decides which page opens. The dialog is dismissed
    // first so it is not left showing behind the new activity.
    override fun onTypeChoice(position: Int, type: String) {
        approvalDialog.dismiss()
        openOrderPage(type)
    }

    /**
     * 跳转到发票申请页面
     * @param label 发票申请类型
     */
    private fun openOrderPage(label:String){
        // Matches exact label strings. A label that matches none of these opens nothing, and the
        // dialog has already been dismissed.
        when(label){
            "汽车票" -> { startActivity(Intent(this,BusInvoiceOrderActivity::class.java)) }
            "火车票" -> { startActivity(Intent(this,TrainInvoiceOrderActivity::class.java)) }
            "酒店" -> { startActivity(Intent(this,HotelInvoiceOrderActivity::class.java)) }
            "接送机" -> { startActivity(Intent(this,EstimateInvoiceOrderActivity::class.java)) }
            "用车" -> { startActivity(Intent(this,CarInvoiceOrderActivity::class.java)) }
            "国内机票" -> { startActivity(Intent(this,PlaneInvoiceOrderActivity::class.java)) }
            "国际机票" -> { startActivity(Intent(this,IntlFlightInvoiceOrderActivity::class.java)) }
        }
    }

}
