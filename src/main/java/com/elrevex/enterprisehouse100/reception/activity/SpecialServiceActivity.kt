/*
 * Shows, in a RecyclerView, the special services passed in the launching Intent, grouped by
 * product. onCreate reads the list, builds the adapter in onResetClicked, and then regroups and
 * refreshes the list in releaseVelocityTracker. The adapter must exist first because the refresh
 * calls it. An empty list shows an inflated empty view, and clicking it reruns the refresh.
 */
package com.elrevex.enterprisehouse100.reception.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.reception.adapter.SpecialServiceAdapter
import com.elrevex.enterprisehouse100.reception.bean.SpecialService
import com.elrevex.enterprisehouse100.reception.recption.bean.UnifiedBase
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.view.ToolbarHelper

//特殊服务
class SpecialServiceActivity : BaseActivity() {

    private lateinit var toolbarLayout: ToolbarHelper
    private var unifiedBase: UnifiedBase? = null
    private var startDate: CalendarDate? = null
    private var endDate: CalendarDate? = null
    private lateinit var adapter: SpecialServiceAdapter
    private var specialServices: ArrayList<SpecialService> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_special_service)
        setupToolbar()
        // The extra is cast to an ArrayList of SpecialService and replaces the empty default list.
        specialServices = intent?.extras?.get("specialServiceBean") as ArrayList<SpecialService>
        onResetClicked() //数据初始化
        releaseVelocityTracker() //刷新数据
    }

    /**
     * Inflated against the RecyclerView's parent only for layout parameters and not attached; the
     * adapter shows it through setEmptyView.
     */
    private val notDataView: View by lazy {
        val inflater = layoutInflater
        val view = findViewById<RecyclerView>(R.id.recycle_special_service)
        inflater.inflate(R.layout.empty_view, view.parent as ViewGroup, false)
    }

    //刷新数据
    private fun releaseVelocityTracker(){
        if (specialServices.isEmpty()) {
            adapter.setEmptyView(notDataView)
        } else {
            //产品分类
            val groups = specialServices.groupBy {it.product_id }
            val list = ArrayList<SpecialService>()
            val iterator = groups.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                list.addAll(entry.value)
            }
            // The same list instance that was passed to the adapter is cleared and refilled, and
            // then notifyDataSetChanged redraws it.
            specialServices.clear()
            specialServices.addAll(list)
        }
        adapter.notifyDataSetChanged()
    }

    private fun onResetClicked() {
        val recyclerView = findViewById<RecyclerView>(R.id.recycle_special_service)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = SpecialServiceAdapter(specialServices)
        // Adapter parameters are set only when the Intent carried an approve_id; the default -1
        // marks it as absent.
        val sureEnable = approve_id != -1
        if (sureEnable) {
            adapter.setParams(unifiedBase, startDate, endDate, approve_id)
        }
        findViewById<RecyclerView>(R.id.recycle_special_service).adapter = adapter
        // Tapping the empty view reruns the refresh over the current list.
        notDataView.setOnClickListener { releaseVelocityTracker() }
    }

    private val approve_id by lazy{ intent?.getIntExtra("approve_id", -1) }
    private val approve_item_id by lazy { intent?.getStringExtra("approve_item_id") }


    /**
     * 设置顶部导航栏
     */
    private fun setupToolbar() {
        toolbarLayout = ToolbarHelper(this)
        // Passing this for both icons routes their clicks to onClick below.
        toolbarLayout.setTitleWithRightIcon("",
            R.mipmap.icon_back_black_2, this,
            R.mipmap.train_book_icon_history, this)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when(v.id) {
            R.id.toolbar_iv_left -> finish()
            // The right icon opens the estimate order list.
            R.id.toolbar_iv_right -> startActivity(Intent(this, EstimateOrderListActivity::class.java)) //预估订单列表页面
        }
    }

}
