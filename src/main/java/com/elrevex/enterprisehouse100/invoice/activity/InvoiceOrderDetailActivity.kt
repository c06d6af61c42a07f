/*
 * Shows one invoice order's status, amount and creation time, all taken from intent extras
 * supplied by the caller, with no network request. onCreate reads the extras into fields, then
 * initView picks the status icon and sets the texts.
 */
package com.elrevex.enterprisehouse100.invoice.activity

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.ToolbarHelper
import kotlinx.android.synthetic.main.activity_invoice_order_detail.*

class InvoiceOrderDetailActivity : BaseActivity() {


    private lateinit var state:String
    private lateinit var createdAt:String
    private var serviceAmount:Double = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_invoice_order_detail)
        state = intent.getStringExtra("state")
        createdAt = intent.getStringExtra("created_at")
        // If the caller sends no service_amount, it defaults to 0.0, so the amount line shows a
        // formatted zero.
        serviceAmount = intent.getDoubleExtra("service_amount",0.0)
        initView()
    }


    /**
     * 初始化控件
     */
    private fun initView() {
        setImmerseLayout(toolbar_contain)
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))
        ToolbarHelper(this).setTitle("订单详情", object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // 已支付 gets the complete icon. 待支付, 支付中 and 退款中 share the wait icon, and any other value,
        // including an empty one, gets the hint icon.
        when (state) {
            "已支付" -> {
                invoice_order_detail_iv_state_icon.setImageResource(R.mipmap.train_order_detail_icon_complete)
            }
            "待支付" -> {
                invoice_order_detail_iv_state_icon.setImageResource(R.mipmap.train_order_detail_icon_wait)
            }
            "支付中" -> {
                invoice_order_detail_iv_state_icon.setImageResource(R.mipmap.train_order_detail_icon_wait)
            }
            "退款中" -> {
                invoice_order_detail_iv_state_icon.setImageResource(R.mipmap.train_order_detail_icon_wait)
            }
            else -> {
                invoice_order_detail_iv_state_icon.setImageResource(R.mipmap.train_order_detail_icon_hint)
            }
        }


        // When state is empty the text falls back to 待支付; otherwise it shows the caller's label.
        if (StringUtils.isEmpty(state)) {
            invoice_order_detail_tv_state.text = "待支付"
        }else {
            invoice_order_detail_tv_state.text = state
        }

        // The amount from StringUtils.formatPrice is shown after a ¥ sign and a space.
        invoice_order_detail_tv_amount.text = "¥ ${StringUtils.formatPrice(serviceAmount)}"
        // The creation time is shown exactly as the caller passed it, with no parsing or
        // reformatting.
        invoice_order_detail_tv_content.text = createdAt
    }
}
