/*
 * Confirms an invoice was issued and sends the user onward. onCreate reads "order_no" from the
 * intent, then routes the toolbar and both buttons to this activity's onClick.
 */
package com.elrevex.enterprisehouse100.invoice.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.view.ToolbarHelper
import kotlinx.android.synthetic.main.activity_invoice_success.*

class InvoiceSuccessActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_success)
        orderNo = intent.getStringExtra("order_no")
        setImmerseLayout(toolbar_contain)
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))
        // toolbar
        ToolbarHelper(this).setTitle("开具发票", this)
        invoice_success_tbv_look.setOnClickListener(this)
        invoice_success_tbv_home.setOnClickListener(this)
    }

    private lateinit var orderNo: String

    /**
     * 点击监听
     */
    override fun onClick(v: View) {
        // Every click ends with finish. The look button first opens InvoiceDetailActivity with the
        // same order number, and the home button, having no branch, only closes this screen.
        when (v.id) {
            R.id.invoice_success_tbv_look -> {
                startActivity(Intent(this,InvoiceDetailActivity::class.java).putExtra("order_no",orderNo))
            }
        }
        finish()
    }
}
