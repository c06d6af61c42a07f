/*
 * Builds the company-account screen from three independent GET requests, each with its own tag and
 * each showing a toast on error or on empty data. The account-info request fills the
 * remaining-amount header. When that account is credit-based, it also starts the credit-adjustment
 * request, which decides the text and border of the apply button. The bill request fills the bill
 * section and switches it between a repayment layout and a monthly-spending layout. The fetched
 * account is kept in `purse` so that a later tap on the apply button can pass its total amount on,
 * and a successful return from that flow fetches the adjustment state again.
 */
package com.elrevex.enterprisehouse100.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.bean.CompanyApplyState
import com.elrevex.enterprisehouse100.bean.CompanyBill
import com.elrevex.enterprisehouse100.bean.CompanyPurse
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper

class CompanyPurseActivity : BaseActivity() {
    /**
     * Null until the account-info request succeeds; onClick reads total_amount from it, so a tap
     * before then sends a null "amount" extra.
     */
    private var purse: CompanyPurse? = null
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_company_purse)
        initViews()
        // These two calls start requests in parallel without waiting, so the header and the bill
        // section can fill in either order; onResetClicked is not called here because it depends
        // on the account result.
        onSureClicked()
        releaseVelocityTracker()
    }

    private fun initViews() {
        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))
        ToolbarHelper(this, true).setTitle("企业账户", this)
        findViewById<TextBorderView>(R.id.company_purse_tbv_apply_limit).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.company_purse_rl_apply_his).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.company_purse_rl_all_bill).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.company_purse_rl_refund_his).setOnClickListener(this)
    }

    private fun onSureClicked() {
        // Fetches the account info; the callback is built with only the activity, unlike the other
        // two requests, which also pass an empty string.
        RequestFactory.get<ResultResponse<CompanyPurse>>(ApiUrls.ACCOUNT_INFO_URL).tag(javaClass.simpleName + "_get_limit").
                execute(object : DialogCallback<ResultResponse<CompanyPurse>>(this@CompanyPurseActivity) {

                    override fun onSuccess(response: HttpResponse<ResultResponse<CompanyPurse>>) {
                        this@CompanyPurseActivity.purse = response.body().data
                        this@CompanyPurseActivity.purse?.let {
                            // A credit account shows the apply-history row and asks the server
                            // whether an increase can be requested; any other account hides both
                            // the apply button and that row for good.
                            if (it.is_credit!!) {
                                findViewById<TextView>(R.id.company_purse_tv_limit_name).text = "授信支付剩余金额"
                                onResetClicked()
                                findViewById<RelativeLayout>(R.id.company_purse_rl_apply_his).visibility = View.VISIBLE
                            } else {
                                findViewById<TextView>(R.id.company_purse_tv_limit_name).text = "企业支付剩余金额"
                                findViewById<TextBorderView>(R.id.company_purse_tbv_apply_limit).visibility = View.GONE
                                findViewById<RelativeLayout>(R.id.company_purse_rl_apply_his).visibility = View.GONE
                            }
                            val date = CalendarDate()
                            // Builds a "year/month" label from the CalendarDate fields, with no
                            // zero padding added here.
                            findViewById<TextView>(R.id.company_purse_tv_now_time).text = "${date.year}/${date.month}"
                            findViewById<TextView>(R.id.company_purse_tv_total_limit).text = "¥" + StringUtils.formatPrice(purse?.surplus_amount!!)
                        }?:let{
                                ToastUtils.show(this@CompanyPurseActivity, "暂无额度信息")
                            }
                    }

                    override fun onError(response: HttpResponse<ResultResponse<CompanyPurse>>) {
                        ToastUtils.show(this@CompanyPurseActivity, response.exception.message )
                    } }
                )
    }

    private fun onResetClicked() {
        // Called after a credit account is loaded and again after a successful apply flow; its
        // result controls the apply button, which onClick later checks by its text.
        RequestFactory.get<ResultResponse<CompanyApplyState>>(ApiUrls.CREDIT_ADJUSTMENTS_STANDARD_URL).tag(javaClass.simpleName + "_get_limit_enable").
                execute(object:DialogCallback<ResultResponse<CompanyApplyState>>(this@CompanyPurseActivity,""){
                    override fun onSuccess(response: HttpResponse<ResultResponse<CompanyApplyState>>) {
                        response.body().data?.let {
                            // When is_standard is true the button reads "申请提额" with a blue border,
                            // which is the only text onClick acts on; otherwise it shows the
                            // server's status_name with a white border, so tapping it does
                            // nothing.
                            if(it.is_standard){
                                findViewById<TextBorderView>(R.id.company_purse_tbv_apply_limit).visibility = View.VISIBLE
                                findViewById<TextBorderView>(R.id.company_purse_tbv_apply_limit).text = "申请提额"
                                findViewById<TextBorderView>(R.id.company_purse_tbv_apply_limit).setBorderColor(ContextCompat.getColor(this@CompanyPurseActivity,R.color.text_blue))
                            }else if(!it.is_standard){
                                findViewById<TextBorderView>(R.id.company_purse_tbv_apply_limit).visibility = View.VISIBLE
                                findViewById<TextBorderView>(R.id.company_purse_tbv_apply_limit).text = it.credit_adjustment.status_name
                                findViewById<TextBorderView>(R.id.company_purse_tbv_apply_limit).setBorderColor(ContextCompat.getColor(this@CompanyPurseActivity,R.color.white))
                            }
                        }?: let{
                                // With no adjustment data, the button stays hidden and no toast is
                                // shown.
                                findViewById<TextBorderView>(R.id.company_purse_tbv_apply_limit).visibility = View.GONE
                            }
                    }
                    override fun onError(response: HttpResponse<ResultResponse<CompanyApplyState>>) {
                        ToastUtils.show(this@CompanyPurseActivity, response.exception.message )
                    }
                }
                )

    }

    private fun releaseVelocityTracker() {
        // Fetches the current bill; the layout chosen depends on the bill's own is_credit, not on
        // the one from the account request.
        RequestFactory.get<ResultResponse<CompanyBill>>(ApiUrls.BILL_URL).tag(javaClass.simpleName + "_get_bill").
                execute(object:DialogCallback<ResultResponse<CompanyBill>>(this@CompanyPurseActivity,""){
                    override fun onSuccess(response: HttpResponse<ResultResponse<CompanyBill>>) {
                        response.body().data?.let {
                            findViewById<TextView>(R.id.company_purse_tv_bill_name).text = it.bill_name
                            if(it.is_credit ){
                                findViewById<TextView>(R.id.company_purse_tv_refund_time).visibility = View.VISIBLE
                                // The due date is parsed from repayment_date and shown as
                                // month/day, e.g. month 3 and day 15 give "最后还款日 3/15".
                                val date : CalendarDate = CalendarDate.parseDate(it.repayment_date)
                                findViewById<TextView>(R.id.company_purse_tv_refund_time).text = "最后还款日 ${date.month}/${date.day}"
                                findViewById<TextView>(R.id.company_purse_tv_refund_tip).text = "剩余应还"
                                findViewById<RelativeLayout>(R.id.company_purse_rl_refund).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.company_purse_tv_refund_all).text = "¥${StringUtils.formatPrice(it.bill_amount)}"
                                findViewById<TextView>(R.id.company_purse_tv_overdue_day).text = "${it.days}天"
                                findViewById<TextView>(R.id.company_purse_tv_refund_amount).text = "¥${StringUtils.formatPrice(it.remain_amount)}"

                            }else{
                                // A non-credit bill hides the due date and the repayment rows and
                                // shows bill_amount as this month's spending.
                                findViewById<TextView>(R.id.company_purse_tv_refund_time).visibility = View.GONE
                                findViewById<TextView>(R.id.company_purse_tv_refund_tip).text = "当月消费"
                                findViewById<RelativeLayout>(R.id.company_purse_rl_refund).visibility = View.GONE
                                findViewById<RelativeLayout>(R.id.company_purse_rl_refund_his).visibility = View.GONE
                                findViewById<TextView>(R.id.company_purse_tv_refund_amount).text = "¥${StringUtils.formatPrice(it.bill_amount)}"

                            }
                        }?: let{
                                ToastUtils.show(this@CompanyPurseActivity, "暂无账单记录")
                            }

                    }
                    override fun onError(response: HttpResponse<ResultResponse<CompanyBill>>) {
                        ToastUtils.show(this@CompanyPurseActivity, response.exception.message )
                    }
                }
                )
    }

    @Instrumented
    override fun onClick(view: View) {
        // Reports the click to the GrowingIO agent before the view id is dispatched.
        VdsAgent.onClick(this, view)
        when (view.id) {
            R.id.toolbar_iv_left -> finish()

            R.id.company_purse_rl_apply_his -> {
                startActivity(Intent(this, ApplyHistoryActivity::class.java))
            }

            R.id.company_purse_tbv_apply_limit -> {
                // The button's text serves as its state, so a change to the label set in
                // onResetClicked must also be made here.
                if("申请提额" == findViewById<TextBorderView>(R.id.company_purse_tbv_apply_limit).text.toString() ){
                    // Request code 100 is matched in onActivityResult; flag 0 and the account's
                    // total amount go to ApplyAmountActivity.
                    startActivityForResult(Intent(this, ApplyAmountActivity::class.java).putExtra("flag", 0).
                            putExtra("amount",  purse?.total_amount),100)
                }else if("去充值" == findViewById<TextBorderView>(R.id.company_purse_tbv_apply_limit).text.toString()){
                    // nothing is done for the recharge state
                }
            }

            R.id.company_purse_rl_all_bill -> {
                startActivity(Intent(this, AllBillActivity::class.java))
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // After a successful request, the button is hidden until the refreshed adjustment state
        // decides whether to show it again.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            findViewById<TextBorderView>(R.id.company_purse_tbv_apply_limit).visibility = View.GONE
            onResetClicked()
        }
    }
}
