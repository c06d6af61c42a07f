/*
 * Shows the detail of one invoice service order and lets the user pay for it or download its PDF
 * invoices. onCreate reads "order_no", wires the click listeners and fetches the order through
 * onSureClicked, whose success handler fills every view via onResetClicked. Until that fetch
 * yields data, every click except the back arrow is ignored. Paying goes through
 * ChoicePayTypeDialog, then onPayTypeSelected, then ConfirmPassActivity, and a RESULT_OK from it
 * closes this screen with the same result. Downloading saves each invoice address to external
 * storage, counts completions in index, and once all are done the handler opens
 * InvoicePDFActivity.
 */
package com.elrevex.enterprisehouse100.invoice.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.callback.FileCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest
import com.elrevex.enterprisehouse100.invoice.bean.InvoiceList
import com.elrevex.enterprisehouse100.unified.pay.ChoicePayTypeDialog
import com.elrevex.enterprisehouse100.unified.pay.ConfirmPassActivity
import com.elrevex.enterprisehouse100.unified.pay.PayResultListener
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper

import java.io.File

/**
 * 发票订单详情
 */
class InvoiceDetailActivity : BaseActivity(), PayResultListener {

    private lateinit var orderNo:String
    /**
     * Stays null until the detail request returns data; onClick relies on this to block actions
     * before loading.
     */
    private var invoiceList: InvoiceList? = null

    /**
     * Created on the first pay click and reused afterwards, with its selection reset to 0.
     */
    private var payDialog: ChoicePayTypeDialog? = null

    /**
     * Time of the last accepted pay click; starting at 0 lets the first click through.
     */
    private var lastClickTime: Long = 0


    /**
     * Number of PDF downloads finished in the current batch; it is compared with the address count
     * to detect completion.
     */
    private var index = 0
    /**
     * Target files for the download batch, in the same order as the invoice addresses.
     */
    private val pdfFiles = ArrayList<File?>()

    // pdf 全部下载完成后显示预览
    private val handler = object : Handler() {
        // Runs only after every download in a batch succeeded, and checks on disk that each target
        // file exists before opening the preview.
        override fun handleMessage(msg: Message) {
            hideWaitDialog()

            var hasExitsPdf = true
            for (i in pdfFiles.indices) {

                // A null entry or a missing file makes the whole preview fail with a toast, even
                // if the other files are present.
                if (pdfFiles[i] == null || !pdfFiles[i]!!.exists()) {
                    hasExitsPdf = false
                }
            }

            if (hasExitsPdf) {
                // The file list goes over as a Serializable extra and the raw addresses as a
                // string list, both in matching order.
                startActivity(Intent(this@InvoiceDetailActivity, InvoicePDFActivity::class.java).putExtra("files", pdfFiles)
                        .putStringArrayListExtra("address", ArrayList(invoiceList!!.service_order.invoice_address)))
            }else{
                ToastUtils.show(this@InvoiceDetailActivity,"预览失败！")
            }
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_detail)
        orderNo = intent.getStringExtra("order_no")
        initViews()

        // The request fills the views asynchronously; until then invoiceList is null and onClick
        // ignores every button except back.
        onSureClicked()
    }

    private fun initViews() {

        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))

        ToolbarHelper(this).setTitle("订单详情", this)

        findViewById<TextBorderView>(R.id.invoice_detail_tbv_invoice).setOnClickListener(this)
        findViewById<TextView>(R.id.invoice_detail_tv_order_look).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.invoice_detail_tbv_submit).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // Back always works; the other buttons need loaded order data, because their handlers read
        // invoiceList.
        if(v.id != R.id.toolbar_iv_left && invoiceList == null){
            return
        }
        when(v.id){
            R.id.toolbar_iv_left ->{
                finish()
            }
            // The method name does not match its job: releaseVelocityTracker is the PDF download
            // routine.
            R.id.invoice_detail_tbv_invoice ->{//下载
                releaseVelocityTracker()

            }
            R.id.invoice_detail_tv_order_look ->{//消费记录
                // Every extra is read null-safely from invoiceList, so a missing service_order
                // sends nulls rather than crashing.
                startActivity(Intent(this, InvoiceOrderListActivity::class.java)
                        .putExtra("order_no",invoiceList?.no)
                        .putExtra("state",invoiceList?.service_order?.service_amount_state)
                        .putExtra("order_type",invoiceList?.service_order?.order_type)
                        .putExtra("service_amount",invoiceList?.service_order?.service_amount)
                        .putExtra("created_at",invoiceList?.created_at))
            }
            R.id.invoice_detail_tbv_submit ->{//支付发票申请
                // A return of -1 means the 3000 ms window since the last accepted click has
                // passed; otherwise the toast shows the remaining seconds.
                if (DateUtils.remainingSeconds(lastClickTime, 3000) == -1) {
                    lastClickTime = System.currentTimeMillis()

                    if (payDialog == null) {
                        payDialog = ChoicePayTypeDialog(this, this, 0.0, booleanArrayOf(false, true, true))
                    } else {
                        payDialog?.setSelection(0)
                    }
                    payDialog?.show()
                } else {
                    ToastUtils.show(this, "请等待${DateUtils.remainingSeconds(lastClickTime, 3000)}秒后再操作")
                }

            }
        }
    }

    private fun onSureClicked() {
        // The tag includes the class name, so this request can be identified apart from the
        // per-file PDF requests.
        val request = RequestFactory.get<ResultResponse<InvoiceList?>>(ApiUrls.applicantInvoiceUrl(orderNo))
                .tag("${javaClass.simpleName}_get_invoice_detail")
        request.execute(object : DialogCallback<ResultResponse<InvoiceList?>> (this,""){

            override fun onSuccess(response: HttpResponse<ResultResponse<InvoiceList?>>) {
                // The body's data may be null, in which case the views stay unfilled and the
                // buttons stay inert.
                invoiceList = response.body().data
                if(invoiceList != null){
                    onResetClicked()
                }
            }

            override fun onError(response: HttpResponse<ResultResponse<InvoiceList?>>) {
                ToastUtils.show(this@InvoiceDetailActivity, response.exception.message)
            }
        })
    }


    /**
     * Fills the views from service_order. Status drives three things: the bottom pay bar (pending
     * only), the state icon and tip text, and the download button (applyed only).
     */
    private fun onResetClicked() {
        val serviceOrder = invoiceList?.service_order

        if ("pending" == serviceOrder?.status) {
            findViewById<RelativeLayout>(R.id.invoice_detail_ll_bottom).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.invoice_detail_ll_bottom).visibility = View.GONE
        }

        if ("applyed" == serviceOrder?.status) {
            // "applyed" gets the complete icon, "pending" and "ongoing" share the wait icon, and
            // every other status gets the hint icon.
            findViewById<ImageView>(R.id.invoice_detail_iv_state_icon).setImageResource(R.mipmap.train_order_detail_icon_complete)
        } else if ("pending" == serviceOrder?.status || "ongoing" == serviceOrder?.status) {
            findViewById<ImageView>(R.id.invoice_detail_iv_state_icon).setImageResource(R.mipmap.train_order_detail_icon_wait)
        } else {
            findViewById<ImageView>(R.id.invoice_detail_iv_state_icon).setImageResource(R.mipmap.train_order_detail_icon_hint)
        }
        findViewById<TextView>(R.id.invoice_detail_tv_state).text = serviceOrder?.status_name

        when (serviceOrder?.status) {
            "pending" -> {
                findViewById<TextView>(R.id.train_order_detail_tv_state_tip).text = "请在30分钟内支付，超时订单将自动取消"
            }
            "refused","unreview" -> {
                // For refused or unreview orders, the tip shows the server's operation_type text
                // instead of a fixed message.
                findViewById<TextView>(R.id.train_order_detail_tv_state_tip).text = serviceOrder?.operation_type
            }
            "ongoing" -> {
                findViewById<TextView>(R.id.train_order_detail_tv_state_tip).text = "开票结果将以短信形式告知您"
            }
            "applyed" -> {
                // String concatenation turns a null success time into the text "null" before the
                // suffix.
                findViewById<TextView>(R.id.train_order_detail_tv_state_tip).text = serviceOrder?.invoice_success_time + "开票成功"
            }
            else -> {
                findViewById<TextView>(R.id.train_order_detail_tv_state_tip).text = ""
            }
        }
        if("applyed" == serviceOrder?.status){
            findViewById<TextBorderView>(R.id.invoice_detail_tbv_invoice).visibility = View.VISIBLE
        }else{
            findViewById<TextBorderView>(R.id.invoice_detail_tbv_invoice).visibility = View.GONE
        }

        // When there is a service amount, the order itself is counted on top of its children; for
        // example, children_size 2 gives 共3个订单. The !! operators throw if service_amount or
        // children_size is null.
        if (serviceOrder?.service_amount!! > 0) {
            val integer = serviceOrder?.children_size!!.toInt()
            findViewById<TextView>(R.id.invoice_detail_tv_order_count).text = "共" + (integer + 1) + "个订单"
        } else {
            findViewById<TextView>(R.id.invoice_detail_tv_order_count).text = "共" + serviceOrder?.children_size + "个订单"
        }
        findViewById<TextView>(R.id.invoice_detail_tv_lookup).text = serviceOrder?.head_name //抬头
        // The tax number row is hidden entirely when the value is empty, rather than shown blank.
        if (StringUtils.isNotEmpty(serviceOrder?.tax_no)) {//税号
            findViewById<TextView>(R.id.invoice_detail_tv_ein).visibility = View.VISIBLE
            findViewById<TextView>(R.id.invoice_detail_tv_ein).text = serviceOrder?.tax_no
        } else {
            findViewById<TextView>(R.id.invoice_detail_tv_ein).visibility = View.GONE
        }
        findViewById<TextView>(R.id.invoice_detail_tv_content).text = serviceOrder?.invoice_content //开票内容
        // amount is force-unwrapped, so a null amount throws here after the earlier fields were
        // already set.
        findViewById<TextView>(R.id.invoice_detail_tv_amount).text = "¥" + StringUtils.formatPrice(serviceOrder?.amount!!)//开票金额
        findViewById<TextView>(R.id.invoice_detail_tv_remark).text = serviceOrder?.memo //备注
        findViewById<TextView>(R.id.invoice_detail_tv_email).text = serviceOrder?.email //邮箱

    }


    /**
     * Only the two payment labels are handled; any other payType is silently ignored.
     */
    override fun onPayTypeSelected(payType: String, payDesc: String) {
        if("支付宝支付" == payType){
            payOrder(1)
        }else if("微信支付" == payType){
            payOrder(2)
        }
    }

    private fun payOrder(payMode: Int) {
        val intent  = Intent(this,ConfirmPassActivity::class.java)
        intent.putExtra("pay_order",orderNo)
        intent.putExtra("pay_type",12)
        intent.putExtra("pay_mode",payMode)
        // Request code 100 is the one checked in onActivityResult.
        startActivityForResult(intent,100)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A successful payment is passed up to the caller as RESULT_OK, and this screen closes.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK){
            setResult(Activity.RESULT_OK)
            finish()
        }
    }


    /**
     * 下载pdf
     */
    private fun releaseVelocityTracker() {

        // Downloads every invoice address into external storage. Each success increments index,
        // and the success that brings index up to the address count posts to handler.
        val invoiceAddress = invoiceList?.service_order?.invoice_address

        if (invoiceAddress != null && invoiceAddress.size > 0) {
            showLoadingDialog()
            pdfFiles.clear()
            // Resetting before the loop makes the completion count start fresh for each batch.
            index = 0
            for (i in invoiceAddress.indices) {
                var fileName = invoiceAddress[i]
                // Drops everything up to and including the first "/"; for example, "inv/2/a.pdf"
                // becomes "2/a.pdf". Without a "/", indexOf returns -1 and the whole name is kept.
                fileName = fileName.substring(fileName.indexOf("/") + 1)
                val pdfFile = File(Environment.getExternalStorageDirectory(), fileName)
                // Rejects any name that resolves outside external storage, for example through
                // "..". It aborts the whole batch, though requests already started for earlier
                // addresses keep running.
                if (!isInsideDirectory(Environment.getExternalStorageDirectory(), pdfFile)) {
                    index = 0
                    hideWaitDialog()
                    ToastUtils.show(this@InvoiceDetailActivity, "预览失败！")
                    return
                }
                pdfFiles.add(pdfFile)

                val postRequest = RequestFactory.get<File>(invoiceAddress[i]).tag("${javaClass.simpleName}_get_pdf_${i}")
                // The cast asserts the factory returned a GetRequest; any other type would throw
                // ClassCastException.
                postRequest as GetRequest
                postRequest.execute(object : FileCallback(Environment.getExternalStorageDirectory().path, fileName) {
                    override fun onSuccess(response: HttpResponse<File>) {

                        // Completion is judged by count, not by which file finished, so downloads
                        // may complete in any order.
                        index++

                        if (index == invoiceAddress.size) {//全部下载完成

                            handler.sendEmptyMessage(0)

                        }
                    }

                    override fun onError(response: HttpResponse<File>) {
                        // A failure resets the counter and hides the loading dialog; no preview is
                        // opened and no message is shown.
                        index=0
                        hideWaitDialog()
                    }
                })
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. Appending
     * the separator keeps a sibling such as "/sdcard2" from matching base "/sdcard". Trimming a
     * trailing separator lets a root base "/" become "/" rather than "//". canonicalPath can throw
     * IOException, which propagates to the caller.
     */
    private fun isInsideDirectory(base: File, file: File): Boolean {
        val basePath = base.canonicalPath
        val filePath = file.canonicalPath
        return filePath.startsWith(basePath.trimEnd(File.separatorChar) + File.separator)
    }
}
