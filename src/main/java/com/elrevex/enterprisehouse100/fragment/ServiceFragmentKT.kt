package com.elrevex.enterprisehouse100.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.LoginActivityKT
import com.elrevex.enterprisehouse100.activity.MainActivityKT
import com.elrevex.enterprisehouse100.adapter.ServiceGridAdapter
import com.elrevex.enterprisehouse100.bean.AppSkin.AppSkins
import com.elrevex.enterprisehouse100.bean.ForbiddenResult
import com.elrevex.enterprisehouse100.bean.ServiceItem
import com.elrevex.enterprisehouse100.bean.user.UserCompany
import com.elrevex.enterprisehouse100.bus.activity.BusBookActivityKT
import com.elrevex.enterprisehouse100.car.activity.CarHomeActivity
import com.elrevex.enterprisehouse100.flash.FlashSendActivity
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneBookActivity
import com.elrevex.enterprisehouse100.flight.international.activity.FlightHomeActivity
import com.elrevex.enterprisehouse100.hotel.activity.HotelBookActivity
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils
import com.elrevex.enterprisehouse100.message.MessageActivity
import com.elrevex.enterprisehouse100.reception.activity.ReceptionActivity
import com.elrevex.enterprisehouse100.train.activity.TrainHomeActivityKT
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.google.gson.JsonSyntaxException
import kotlinx.android.synthetic.main.fragment_service.*

/**
 * 首页服务宫格：菜单由应用配置（AppSkins.app_bbc_services）和当前企业的禁用设置生成并保存，
 * 点击进入各业务首页；消息进入消息中心。
 */
class ServiceFragmentKT : BaseFragmentKT() {

    private val serviceItems = ArrayList<ServiceItem>()
    private var adapter: ServiceGridAdapter? = null

    fun newInstance(args: Bundle): BaseFragmentKT {
        val fragment = ServiceFragmentKT()
        fragment.arguments = args
        return fragment
    }

    override fun getLayoutId(): Int = R.layout.fragment_service

    override fun initView() {
        (context as MainActivityKT).applyImmerseLayout(fragment_service_rl_top, true, ContextCompat.getColor(context, R.color.white))
        adapter = ServiceGridAdapter(context, serviceItems)
        fragment_service_gv.adapter = adapter
        fragment_service_gv.setOnItemClickListener { _, _, position, _ -> onServiceClick(serviceItems[position]) }
        fragment_service_tv_message.setOnClickListener(this)
        refreshServiceItems()
    }

    override fun onVisibilityChanged() {
        (context as MainActivityKT).setStatusBarColor2(ContextCompat.getColor(context, R.color.white))
    }

    /**
     * 重新生成首页菜单并保存，"我的"和全部订单页读取同一份
     */
    private fun refreshServiceItems() {
        val items = ServiceItem.getForbiddenData(AppSkins.getAppSkins(context).app_bbc_services, readForbidden())
        ServiceItem.saveServiceItem(context, items)
        serviceItems.clear()
        serviceItems.addAll(items)
        adapter?.notifyDataSetChanged()
    }

    /**
     * 当前企业的禁用设置（JSON）；没有或不是 JSON 时按不限制处理
     */
    private fun readForbidden(): ForbiddenResult? {
        val forbidden = UserCompany.getUserCompany(context).forbidden
        if (StringUtils.isEmpty(forbidden)) {
            return null
        }
        return try {
            JsonUtils.fromJson(forbidden, ForbiddenResult::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
    }

    private fun onServiceClick(item: ServiceItem) {
        if (!(context as MainActivityKT).isLoggedIn()) {
            ToastUtils.show(context, "请先登录")
            startActivity(Intent(context, LoginActivityKT::class.java))
            return
        }
        if (item.disabled) {
            ToastUtils.show(context, "该服务暂未开通，请联系企业管理员")
            return
        }
        when (item.name) {
            "用车" -> startActivity(Intent(context, CarHomeActivity::class.java))
            "接送机" -> startActivity(Intent(context, ReceptionActivity::class.java))
            "火车票" -> startActivity(Intent(context, TrainHomeActivityKT::class.java))
            "国内机票" -> startActivity(Intent(context, PlaneBookActivity::class.java))
            "国际机票" -> startActivity(Intent(context, FlightHomeActivity::class.java))
            "酒店" -> startActivity(Intent(context, HotelBookActivity::class.java))
            "汽车票" -> startActivity(Intent(context, BusBookActivityKT::class.java))
            "闪送" -> startActivity(Intent(context, FlashSendActivity::class.java))
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.fragment_service_tv_message) {
            if ((context as MainActivityKT).isLoggedIn()) {
                startActivity(Intent(context, MessageActivity::class.java))
            } else {
                ToastUtils.show(context, "请先登录")
                startActivity(Intent(context, LoginActivityKT::class.java))
            }
        }
    }

    /**
     * MainActivityKT 转发的事件：2000 用户信息、3000 企业信息、3100 应用配置变化，4000 新建企业，5000 退出登录，6000 登录成功
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                2000, 3000, 3100, 4000, 5000, 6000 -> refreshServiceItems()
            }
        }
    }
}
