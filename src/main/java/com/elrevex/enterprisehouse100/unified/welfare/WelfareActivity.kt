/*
 * Lists the welfare coupons for an order and lets the user pick one, skip coupons, or jump to the
 * booking screen a coupon applies to. onCreate reads the intent extras, restores any coupon
 * awaiting confirmation, builds the toolbar, list and scroll effect, then fetches the coupons; the
 * retry button runs the same fetch again. A tapped coupon is held in pendingWelfare while a tip
 * screen is shown for result, and only a confirmed result reaches useWelfare. Depending on the
 * extras, the chosen coupon is either handed back to the caller through returnWelfareResult or
 * leads to another activity.
 */
package com.elrevex.enterprisehouse100.unified.welfare

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.bus.activity.BusBookActivityKT
import com.elrevex.enterprisehouse100.car.activity.CarHomeActivity
import com.elrevex.enterprisehouse100.express.activity.ExpressActivity
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneBookActivity
import com.elrevex.enterprisehouse100.flight.international.activity.FlightHomeActivity
import com.elrevex.enterprisehouse100.hotel.activity.HotelBookActivity
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest
import com.elrevex.enterprisehouse100.jd.activity.JDActivity
import com.elrevex.enterprisehouse100.reception.activity.ReceptionActivity
import com.elrevex.enterprisehouse100.train.activity.TrainHomeActivityKT
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.EmptyLayout
import com.elrevex.enterprisehouse100.view.ToolbarHelper
import kotlinx.android.synthetic.main.activity_welfare.*
import java.io.Serializable

class WelfareActivity : BaseActivity() {

    /**
     * Both are assigned in onSureClicked; onCreate calls it before onResetClicked so that
     * updateView, reached from the request callbacks, finds them initialised.
     */
    private lateinit var adapter: WelfareAdapter
    private lateinit var emptyLayout: EmptyLayout

    private var welfareId: Int = 0//已选福利
    /**
     * Set from the isChoice extra; when true, a confirmed coupon is handed back to the caller
     * instead of opening a booking screen.
     */
    private var isChoice = false
    /**
     * Defaults to -1.0 when the caller passes no price; a negative price together with a non-empty
     * payType skips the usability filter in onResetClicked.
     */
    private var price: Double = 0.0
    private var pendingWelfare: WelfareBean? = null
    /**
     * Cleared and refilled in place on each successful fetch and never reassigned, so it stays the
     * same list instance that was handed to the adapter.
     */
    private var welfareList = arrayListOf<WelfareBean>()
    private var loaded = true
    private var orderId = ""
    private var type = ""

    private var payType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welfare)
        readIntentExtras()
        pendingWelfare = savedInstanceState?.getSerializable("pending_welfare") as? WelfareBean
        onSureClicked()
        onResetClicked()
    }


    /**
     * Retry from the empty layout re-runs the fetch; the not-use row returns a null coupon, which
     * the caller receives as RESULT_OK with a null WelfareBean extra.
     */
    @Instrumented
    override fun onClick(v: View) {
        VdsAgent.onClick(this, v)
        when (v.id) {
            R.id.layout_empty_tv_sure//重新获取
            -> onResetClicked()
            R.id.toolbar_iv_left -> finish()
            R.id.toolbar_tv_right -> startActivity(Intent(this, WelfareExplainActivity::class.java))
            R.id.welfare_rl_not_use //不使用福利券
            -> returnWelfareResult(null)
        }
    }

    /**
     * Missing extras leave the defaults: welfare_id becomes -1, price -1.0, and the string fields
     * stay empty, so the coupon query is built with an empty orderId and type.
     */
    private fun readIntentExtras() {
        isChoice = intent.getBooleanExtra("isChoice", false)
        welfareId = intent.getIntExtra("welfare_id", -1)
        price = intent.getDoubleExtra("price", -1.0)
        // Each string is read only when the extra is present, so an absent extra keeps the empty
        // string instead of assigning null.
        if (intent.hasExtra("pay_type")) payType = intent.getStringExtra("pay_type")
        if (intent.hasExtra("order_id")) orderId = intent.getStringExtra("order_id")
        if (intent.hasExtra("type")) type = intent.getStringExtra("type")
    }

    private fun onSureClicked() {
        setImmerseLayout(toolbar_contain)
        val toolbarHelper = ToolbarHelper(this, true)
        toolbarHelper.setTitleWithRightText("福利中心", R.mipmap.icon_back_white_2, this, "使用说明", this)
        toolbarHelper.titleView.setTextColor(ContextCompat.getColor(this, R.color.white))
        toolbarHelper.rightText.setTextColor(ContextCompat.getColor(this, R.color.white))

        emptyLayout = EmptyLayout(this)
        emptyLayout.setup("暂无福利券", this)
        adapter = WelfareAdapter(this, welfareList, welfareId)

        // Inside apply a bare adapter would resolve to the list view's own property, so the
        // activity's adapter is named through this@WelfareActivity.
        welfare_lv.apply { adapter = this@WelfareActivity.adapter }

        welfare_rl_not_use.setOnClickListener(this)
        toolbarHelper.titleView.text = "使用福利券"
        welfare_rl_not_use.visibility = View.VISIBLE

        // 根据滚动距离缩放顶部背景图
        welfare_sv.setOnScrollListener { top ->
            if (top in 1..201) {
                welfare_iv_top_bg.layoutParams.height = 432 - top
                welfare_iv_top_bg.requestLayout()
            } else if (top > 202 && welfare_iv_top_bg.height > 230) {
                welfare_iv_top_bg.layoutParams.height = 230
                welfare_iv_top_bg.requestLayout()
            } else if (top <= 0 && welfare_iv_top_bg.height < 432) {
                welfare_iv_top_bg.layoutParams.height = 432
                welfare_iv_top_bg.requestLayout()
            }
        }
    }

    private fun onResetClicked() {//福利费列表
        // The tag identifies requests from this screen by class name, e.g.
        // WelfareActivity_get_data.
        val request = RequestFactory.get<ResultResponse<List<WelfareBean>>>(ApiUrls.couponsQueryUrl(orderId, type))
                .tag(javaClass.simpleName + "_get_data") as GetRequest<ResultResponse<List<WelfareBean>>>
        request.execute(object : DialogCallback<ResultResponse<List<WelfareBean>>>(this) {
            override fun onSuccess(response: HttpResponse<ResultResponse<List<WelfareBean>>>) {
                welfareList.clear();
                var list: List<WelfareBean>? = null
                // !(price >= 0) is also true for NaN. With a payType and no usable price the raw
                // list is shown; otherwise WelfareBean.getCanUse filters it, so a price of 80.0 or
                // an empty payType always goes through the filter.
                if (StringUtils.isNotEmpty(payType) && !(price >= 0)) {
                    list = (response.body() as ResultResponse<List<WelfareBean>>).data
                } else list = WelfareBean.getCanUse(price, payType, (response.body() as ResultResponse<List<WelfareBean>>).data)
                // result records whether the preselected welfareId appears in the fetched list;
                // with the default -1 it is found only if a coupon has id -1. When it is found,
                // the not-use row's marker is hidden.
                var result = false
                if (list != null && list!!.isNotEmpty()) {
                    for (i in list!!.indices) {
                        if (welfareId == list!![i].id) {
                            result = true
                            break
                        }
                    }
                    welfareList.addAll(list)
                }
                if (result) welfare_iv_not_use.visibility = View.GONE
                else welfare_iv_not_use.visibility = View.VISIBLE

                updateView(true)
            }

            override fun onError(response: HttpResponse<ResultResponse<List<WelfareBean>>>) {
                // An error whose HTTP code is 200 is shown as a success with whatever welfareList
                // currently holds; any other code shows the network failure message with a retry
                // button.
                updateView(response.code() == 200)
            }
        })
    }

    /**
     * Picks the empty-state text, refreshes the available count (3 coupons gives 不使用福利券（有3张福利券可用）)
     * and redraws the list.
     */
    private fun updateView(isSuccess: Boolean) {
        if (isSuccess) {
            if (welfareList.isEmpty()) emptyLayout.show(View.VISIBLE, "暂无福利券")
            else emptyLayout.show(View.GONE)
        } else emptyLayout.show(View.VISIBLE, "网络连接失败", "重新获取")

        welfare_tv_use_count.text = "不使用福利券（有" + welfareList.size + "张福利券可用）"

        loaded = true
        adapter.notifyDataSetChanged()
    }

    /**
     * pendingWelfare must be set before the tip screen starts, because onActivityResult reads it
     * with !! when request 100 returns RESULT_OK.
     */
    fun showWelfareTip(welfareBean: WelfareBean) {
        pendingWelfare = welfareBean  // 保存对象
        val intent = Intent(this, WelfareTipActivity::class.java)
        intent.putExtra("WelfareBean", welfareBean as Serializable)
        startActivityForResult(intent, 100)  // 启动Activity
    }

    /**
     * Keeps the coupon awaiting confirmation across recreation, so onCreate can restore it before
     * the tip result arrives.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        pendingWelfare?.let { outState.putSerializable("pending_welfare", it as Serializable) }
    }

    /**
     * A cancelled tip or any other request code does nothing and leaves this screen open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // pendingWelfare is assigned in showWelfareTip just before the tip screen is started with
        // request code 100, and is kept across recreation through the saved instance state.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            // 弹窗确认后执行使用逻辑
            useWelfare(pendingWelfare!!)
        }
    }

    /**
     * 使用福利券
     */
    fun useWelfare(welfareBean: WelfareBean) {
        // A welfareId of -2 closes the screen without setting a result or opening anything.
        if (welfareId == -2) {
            finish()
        } else if (isChoice) {
            returnWelfareResult(welfareBean)
        } else {
            // In navigation mode the coupon's rule_type picks the destination: null shows a toast
            // and stays here, car and hotel coupons open their booking screens, and zero or
            // several rule types return no coupon to the caller.
            if (welfareBean.rule_type == null) {
                ToastUtils.show(this, "此优惠券数据暂不可用，请联系客服")
            } else if (welfareBean.isCar()) {
                startActivity(Intent(this, CarHomeActivity::class.java))
                finish()
            } else if (welfareBean.isHotel()) {
                startActivity(Intent(this, HotelBookActivity::class.java))
                finish()
            } else {
                if (welfareBean.rule_type.size == 0 || welfareBean.rule_type.size > 1) {
                    returnWelfareResult(null);//不使用福利券
                } else {
                    // A single rule type maps to one booking screen; an unmatched value starts
                    // nothing, but the screen still finishes.
                    val temp = welfareBean.rule_type!![0]
                    when (temp) {
                        "jipiao","FlightOrder","FlightInsurance" -> startActivity(Intent(this, PlaneBookActivity::class.java))
                        "InternationalFlightInsurance" -> startActivity(Intent(this, FlightHomeActivity::class.java))
                        "taxi","multi_taxi","TaxiOrder"-> startActivity(Intent(this, CarHomeActivity::class.java))
                        "huochepiao","TrainOrder","TrainGrab","TrainInsurance" -> startActivity(Intent(this, TrainHomeActivityKT::class.java))
                        "jd","JdOrder" -> startActivity(Intent(this, JDActivity::class.java))
                        "hotel","HotelOrder" -> startActivity(Intent(this, HotelBookActivity::class.java))
                        "CarOrder" -> startActivity(Intent(this, ReceptionActivity::class.java))
                        "BusOrder" -> startActivity(Intent(this, BusBookActivityKT::class.java))
                        "ExpressOrder" -> startActivity(Intent(this, ExpressActivity::class.java))
                    }
                    finish()
                }
            }
        }
    }

    /**
     * Always reports RESULT_OK; a null bean means no coupon was chosen, so callers must check the
     * extra rather than the result code.
     */
    private fun returnWelfareResult(bean: WelfareBean?) {
        val intent = Intent()
        intent.putExtra("WelfareBean", bean as Serializable?)
        setResult(RESULT_OK, intent)
        finish()
    }
}
