/*
 * Provides a form to create or edit an invoice head: an InvoiceHead passed in the intent extras
 * under "InvoiceHead" switches the screen into edit mode and prefills its fields. Two radio
 * buttons act as one company/person choice whose listeners show or hide the tax-number row, and an
 * image toggles the defaultHead flag. On submit, onResetClicked validates the form and builds the
 * body with releaseVelocityTracker. It then sends a POST when no head was passed, or a PUT to that
 * head's id otherwise, and on success sets RESULT_OK and finishes. initViews must run after
 * setContentView because every view it touches is found with findViewById.
 */
package com.elrevex.enterprisehouse100.invoice.activity

import android.app.Activity
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest
import com.elrevex.enterprisehouse100.http.okgo.request.PutRequest
import com.elrevex.enterprisehouse100.invoice.bean.InvoiceHead
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper

import org.json.JSONObject

class InvoiceHeadInfoActivity : BaseActivity() {
    /**
     * Head being edited; null means the screen creates a new head, which decides both the prefill
     * in initViews and POST versus PUT in onResetClicked.
     */
    private var invoiceHead: InvoiceHead? = null
    /**
     * Seeded from invoiceHead and flipped by the toggle image; releaseVelocityTracker reads it to
     * choose the "default" or "undefault" value.
     */
    private var defaultHead = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_head_info)
        // The cast yields null when the extra is absent, leaving the screen in create mode.
        invoiceHead = intent?.extras?.get("InvoiceHead") as InvoiceHead?
        initViews()
    }

    private fun initViews() {
        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))
        ToolbarHelper(this).setTitle("添加抬头", this)
        findViewById<TextBorderView>(R.id.invoice_head_info_tbv_submit).setOnClickListener(this)
        findViewById<ImageView>(R.id.invoice_head_info_iv_default).setOnClickListener(this)
        // Each listener sets the other button to the opposite state. The partner's listener then
        // fires but only reapplies the same state, because setChecked does not notify again when
        // the state is unchanged, so the pair settles without looping.
        findViewById<RadioButton>(R.id.invoice_head_info_rb_company).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<RelativeLayout>(R.id.invoice_head_info_rl_ein).visibility = View.VISIBLE
                findViewById<RadioButton>(R.id.invoice_head_info_rb_person).isChecked = false
            } else {
                findViewById<RelativeLayout>(R.id.invoice_head_info_rl_ein).visibility = View.GONE
                findViewById<RadioButton>(R.id.invoice_head_info_rb_person).isChecked = true
            }
        }
        findViewById<RadioButton>(R.id.invoice_head_info_rb_person).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<RelativeLayout>(R.id.invoice_head_info_rl_ein).visibility = View.GONE
                findViewById<RadioButton>(R.id.invoice_head_info_rb_company).isChecked = false
            } else {
                findViewById<RelativeLayout>(R.id.invoice_head_info_rl_ein).visibility = View.VISIBLE
                findViewById<RadioButton>(R.id.invoice_head_info_rb_company).isChecked = true
            }
        }
        // Edit mode: the text fields and the default icon mirror the passed head, then
        // onSureClicked sets the type radios.
        if (invoiceHead != null) {
            findViewById<EditText>(R.id.invoice_head_info_tv_head).setText(invoiceHead?.head)
            findViewById<EditText>(R.id.invoice_head_info_tv_ein).setText(invoiceHead?.tax_no)
            defaultHead = invoiceHead?.default_head!!
            if (defaultHead) {
                findViewById<ImageView>(R.id.invoice_head_info_iv_default).setImageResource(R.mipmap.train_book_icon_open)
            } else {
                findViewById<ImageView>(R.id.invoice_head_info_iv_default).setImageResource(R.mipmap.train_book_icon_close)
            }
            onSureClicked()
        }
    }

    // Restores the head type selection from the head being edited
    private fun onSureClicked() {
        // Called only in edit mode, so the else branch covers a head whose head_type is empty: it
        // checks company, clears the tax number and shows its row.
        if (invoiceHead != null && StringUtils.isNotEmpty(invoiceHead?.head_type)) {
            // Only one radio is unchecked directly; if it was checked before, the listeners from
            // initViews check its partner and set the tax row's visibility to match.
            if ("企业" == invoiceHead?.head_type) {
                findViewById<EditText>(R.id.invoice_head_info_tv_ein).visibility = View.VISIBLE
                findViewById<RadioButton>(R.id.invoice_head_info_rb_person).isChecked = false
            } else {
                findViewById<RelativeLayout>(R.id.invoice_head_info_rl_ein).visibility = View.GONE
                findViewById<RadioButton>(R.id.invoice_head_info_rb_company).isChecked = false
            }
            findViewById<EditText>(R.id.invoice_head_info_tv_ein).setText(invoiceHead?.tax_no)
        } else {
            findViewById<RadioButton>(R.id.invoice_head_info_rb_company).isChecked = true
            findViewById<EditText>(R.id.invoice_head_info_tv_ein).setText("")
            findViewById<RelativeLayout>(R.id.invoice_head_info_rl_ein).visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbar_iv_left -> finish()
            R.id.invoice_head_info_tbv_submit -> onResetClicked()
            R.id.invoice_head_info_iv_default -> {
                // Flips only the local flag and the icon; nothing is sent until submit.
                defaultHead = !defaultHead
                if (defaultHead) {
                    findViewById<ImageView>(R.id.invoice_head_info_iv_default).setImageResource(R.mipmap.train_book_icon_open)
                } else {
                    findViewById<ImageView>(R.id.invoice_head_info_iv_default).setImageResource(R.mipmap.train_book_icon_close)
                }
            }
            else -> {}
        }
    }

    private fun onResetClicked() {
        // Checks run in order: empty head first, then an empty tax number only when company is
        // checked. Either failure shows a toast and sends nothing.
        if (StringUtils.isEmpty(findViewById<EditText>(R.id.invoice_head_info_tv_head).text.toString())) {
            ToastUtils.show(this, "发票抬头为空")
        } else if (findViewById<RadioButton>(R.id.invoice_head_info_rb_company).isChecked && StringUtils.isEmpty(findViewById<EditText>(R.id.invoice_head_info_tv_ein).text.toString())) {
            ToastUtils.show(this, "企业税号为空")
        } else {
            // With no passed head this creates a head with a POST to the collection URL. Otherwise
            // it PUTs to that URL plus "/" and the head's id, e.g. id 7 gives ".../7".
            if (invoiceHead == null) {
                // The tag names the request, keeping the add request apart from the edit request.
                val post = RequestFactory.post<ResultResponse<*>>(ApiUrls.APPLICANT_INVOICE_HEADS_URL).tag(javaClass.simpleName + "_add_invoice_heads") as PostRequest<ResultResponse<*>>
                post.upJson(releaseVelocityTracker()).execute(object : DialogCallback<ResultResponse<*>>(this@InvoiceHeadInfoActivity, "") {
                    override fun onError(response: HttpResponse<ResultResponse<*>>) {
                        // The exception's message is shown as the toast text unchanged.
                        ToastUtils.show(this@InvoiceHeadInfoActivity, response.exception.message)
                    }

                    override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                        ToastUtils.show(this@InvoiceHeadInfoActivity, "添加成功!")
                        // RESULT_OK goes back to the screen that started this one for a result.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                })
            } else {
                val put = RequestFactory.put<ResultResponse<*>>(ApiUrls.APPLICANT_INVOICE_HEADS_URL + "/" + invoiceHead?.id).tag(javaClass.simpleName + "_edit_invoice_heads") as PutRequest<ResultResponse<*>>
                put.upJson(releaseVelocityTracker()).execute(object : DialogCallback<ResultResponse<*>>(this@InvoiceHeadInfoActivity, "") {
                    override fun onError(response: HttpResponse<ResultResponse<*>>) {
                        ToastUtils.show(this@InvoiceHeadInfoActivity, response.exception.message)
                    }

                    override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                        ToastUtils.show(this@InvoiceHeadInfoActivity, "编辑成功!")
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                })
            }
        }
    }

    // Builds the JSON request body from the form
    private fun releaseVelocityTracker(): String {
        val json = JSONObject()
        json.put("head", findViewById<EditText>(R.id.invoice_head_info_tv_head).text.toString())
        // The default flag is sent as one of two strings, not as a boolean.
        if (defaultHead) {
            json.put("default_head", "default")
        } else {
            json.put("default_head", "undefault")
        }
        // tax_no is added only for the company type; a person head sends just head, default_head
        // and head_type, so any typed tax number is dropped.
        if (findViewById<RadioButton>(R.id.invoice_head_info_rb_company).isChecked) {
            json.put("head_type", "org_head")
            json.put("tax_no", findViewById<EditText>(R.id.invoice_head_info_tv_ein).text.toString())
        } else {
            json.put("head_type", "user_head")
        }
        return json.toString()
    }
}
