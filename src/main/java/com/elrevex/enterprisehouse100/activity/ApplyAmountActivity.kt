/*
 * Shows an amount-entry form whose texts depend on the "flag" extra: 0 is for raising the credit
 * limit, 1 for recharging and 2 for repaying. setupViews changes only the title, the labels, the
 * button text and which rows are visible. The activity itself handles clicks on the clear icon,
 * the submit button and the toolbar's left icon. On submit, onSureClicked checks the amount field
 * and posts the JSON built by onResetClicked. On success it returns RESULT_OK and closes.
 */
package com.elrevex.enterprisehouse100.activity

import android.app.Activity
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper

import org.json.JSONException
import org.json.JSONObject

/**
 * 申请提额
 */
class ApplyAmountActivity : BaseActivity() {
    /**
     * Comes from the "flag" extra and is 0 when the extra is absent. Any value other than 0, 1 or
     * 2 leaves the texts that the layout already has.
     */
    private var mode: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_amount)
        mode = intent.getIntExtra("flag",0)
        setupViews()
    }

    private fun setupViews() {
        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
                setStatusBarColor2(ContextCompat.getColor(activityContext,R.color.white))
        if(mode ==0){
            ToolbarHelper(this, true).setTitle("申请提额",this)
            // Only the credit-limit mode reads the "amount" extra. It is 0.0 when absent and is
            // shown as the current limit.
            val amount = intent.getDoubleExtra("amount",0.00)
            findViewById<TextView>(R.id.apply_amount_tv_name).setText("申请额度提高至")
            findViewById<TextView>(R.id.apply_amount_tv_amount_tip).setText("当前额度"+StringUtils.formatPrice(amount))
            findViewById<TextView>(R.id.apply_amount_tv_other_recharge).setVisibility(View.GONE)
            // Only the credit-limit mode shows the remark row. Recharge and repay hide it and show
            // the other-recharge text instead.
            findViewById<RelativeLayout>(R.id.apply_amount_rl_remark).setVisibility(View.VISIBLE)
            findViewById<TextBorderView>(R.id.apply_amount_tbv_apply).setText("提交")
        } else if(mode == 1){
            ToolbarHelper(this, true).setTitle("充值",this)
            findViewById<TextView>(R.id.apply_amount_tv_name).setText("充值金额")
            findViewById<TextView>(R.id.apply_amount_tv_amount_tip).setText("APP端目前支持支付宝、微信支付")
            findViewById<TextView>(R.id.apply_amount_tv_other_recharge).setVisibility(View.VISIBLE)
            findViewById<RelativeLayout>(R.id.apply_amount_rl_remark).setVisibility(View.GONE)
            findViewById<TextBorderView>(R.id.apply_amount_tbv_apply).setText("确认")
        }else if(mode == 2){
            ToolbarHelper(this, true).setTitle("还款",this)
            findViewById<TextView>(R.id.apply_amount_tv_name).setText("还款金额")
            findViewById<TextView>(R.id.apply_amount_tv_amount_tip).setText("APP端目前支持支付宝、微信支付")
            findViewById<TextView>(R.id.apply_amount_tv_other_recharge).setVisibility(View.VISIBLE)
            findViewById<RelativeLayout>(R.id.apply_amount_rl_remark).setVisibility(View.GONE)
            findViewById<TextBorderView>(R.id.apply_amount_tbv_apply).setText("确认")
        }


        findViewById<ImageView>(R.id.apply_amount_iv_clear).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.apply_amount_tbv_apply).setOnClickListener(this)
        findViewById<EditText>(R.id.apply_amount_et_remark).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                // Reads the field's length after each change, so the counter shows something like
                // "12/40". Clearing the field with the clear icon also fires this watcher and sets
                // it to "0/40".
                findViewById<TextView>(R.id.apply_amount_tv_remark_count).setText(findViewById<EditText>(R.id.apply_amount_et_remark).length().toString() + "/40")
            }

            override fun afterTextChanged(editable: Editable?) {

            }
        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbar_iv_left -> finish()
            // Empties only the remark field; the amount is kept.
            R.id.apply_amount_iv_clear -> (findViewById<EditText>(R.id.apply_amount_et_remark)).setText("")
            R.id.apply_amount_tbv_apply -> onSureClicked()
        }
    }

    private fun onSureClicked() {
        val et_amount = findViewById<EditText>(R.id.apply_amount_et_amount)
        // Only emptiness is checked; the amount is sent unparsed, as the text the user typed.
        if (StringUtils.isEmpty(et_amount.text.toString())) {
            ToastUtils.show(this, "请填写金额")
        } else {
            // The request is tagged with the class's simple name plus "_apply_amount".
            val request = RequestFactory.post<ResultResponse<Any>>(ApiUrls.creditAdjustmentsUrl).tag(javaClass.simpleName + "_apply_amount") as PostRequest<ResultResponse<Any>>
            request.upJson(onResetClicked()).execute(object : DialogCallback<ResultResponse<Any>>(this@ApplyAmountActivity, "") {
                override fun onSuccess(response: HttpResponse<ResultResponse<Any>>) {
                    ToastUtils.show(this@ApplyAmountActivity, "申请成功")
                    // RESULT_OK tells the calling screen that the request was accepted before this
                    // screen closes.
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onError(response: HttpResponse<ResultResponse<Any>>) {
                    // Shows the message of the exception carried in the failed response.
                    ToastUtils.show(this@ApplyAmountActivity, response.getException().message)
                }
            })
        }
    }

    /**
     * Builds the request body: amount "500" and remark "urgent" give
     * {"credit_adjustment":{"balance":"500","note":"urgent"}}.
     */
    private fun onResetClicked(): String {
        val parentJson = JSONObject()
        val json = JSONObject()
        try {
            json.put("balance", findViewById<EditText>(R.id.apply_amount_et_amount).getText().toString())
            json.put("note", findViewById<EditText>(R.id.apply_amount_et_remark).getText().toString())

            parentJson.put("credit_adjustment", json)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return parentJson.toString()
    }
}
