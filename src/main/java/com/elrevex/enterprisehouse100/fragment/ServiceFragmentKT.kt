/*
 * Builds the home service grid and the current-company header. On view setup it fetches the user's
 * companies, or redraws from stored data when logged out. Every path ends in showCompany, which
 * sets the header name and calls refreshServiceItems. That call rebuilds the grid from the app
 * skin's service list, filtered by the current company's forbidden JSON. Tapping the header opens
 * a popup of stored companies; choosing one posts a switch, saves the returned list and broadcasts
 * a company update. Every context cast assumes the host is MainActivityKT.
 */
package com.elrevex.enterprisehouse100.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.PopupWindow

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.LoginActivityKT
import com.elrevex.enterprisehouse100.activity.MainActivityKT
import com.elrevex.enterprisehouse100.adapter.ServiceGridAdapter
import com.elrevex.enterprisehouse100.app.ApiUrls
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
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils
import com.elrevex.enterprisehouse100.message.MessageActivity
import com.elrevex.enterprisehouse100.reception.activity.ReceptionActivity
import com.elrevex.enterprisehouse100.train.activity.TrainHomeActivityKT
import com.elrevex.enterprisehouse100.unified.popwindow.TopMenuAdapter
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.google.gson.JsonSyntaxException
import kotlinx.android.synthetic.main.fragment_service.*

/**
 * 首页服务宫格：菜单由应用配置（AppSkins.app_bbc_services）和当前企业的禁用设置生成并保存，
 * 点击进入各业务首页；消息进入消息中心。顶部显示当前企业，点击后可切换到用户的其他企业。
 */
class ServiceFragmentKT : BaseFragmentKT() {

    // Shared with ServiceGridAdapter by reference and indexed by the grid click handler, so it is
    // cleared and refilled in place rather than replaced, keeping positions in step with what the
    // adapter shows.
    private val serviceItems = ArrayList<ServiceItem>()
    // Null until initView; refreshServiceItems uses a safe call, so a refresh before setup only
    // updates the list.
    private var adapter: ServiceGridAdapter? = null

    // Creates a separate fragment with args as its arguments; the receiver itself is not changed.
    fun newInstance(args: Bundle): BaseFragmentKT {
        val fragment = ServiceFragmentKT()
        fragment.arguments = args
        return fragment
    }

    override fun getLayoutId(): Int = R.layout.fragment_service

    // Order matters here: the adapter is attached before loadCompanies, because the logged-out
    // path reaches refreshServiceItems synchronously and notifies the adapter at once.
    override fun initView() {
        (context as MainActivityKT).applyImmerseLayout(fragment_service_rl_top, true, ContextCompat.getColor(context, R.color.white))
        adapter = ServiceGridAdapter(context, serviceItems)
        fragment_service_gv.adapter = adapter
        // Position maps directly onto serviceItems, the same list the adapter was given.
        fragment_service_gv.setOnItemClickListener { _, _, position, _ -> onServiceClick(serviceItems[position]) }
        fragment_service_tv_message.setOnClickListener(this)
        fragment_service_tv_company.setOnClickListener(this)
        loadCompanies()
    }

    /**
     * 从服务器读取用户的企业（第一个是当前企业），和全部列表一起保存；未登录时只刷新显示
     */
    private fun loadCompanies() {
        // Logged out: no request is made; the header is blanked and the grid is rebuilt from
        // whatever forbidden settings are already stored.
        if (!(context as MainActivityKT).isLoggedIn()) {
            showCompany()
            return
        }
        // GET the organization list; on success it becomes the stored current company and list, on
        // error the previously stored company is shown unchanged.
        RequestFactory.get<ResultResponse<List<UserCompany>>>(ApiUrls.organizationsUrl)
                .execute(object : DialogCallback<ResultResponse<List<UserCompany>>>(context) {
                    override fun onSuccess(response: HttpResponse<ResultResponse<List<UserCompany>>>) {
                        saveCompanies(response.body().data)
                    }

                    override fun onError(response: HttpResponse<ResultResponse<List<UserCompany>>>) {
                        showCompany()
                    }
                })
    }

    // Non-empty data saves data[0] as current with the whole list serialized beside it; null or
    // empty data saves a placeholder company carrying the not-joined message and the list "[]", so
    // later reads still find a company. Both cases redraw the header and grid.
    private fun saveCompanies(data: List<UserCompany>?) {
        if (data != null && data.isNotEmpty()) {
            UserCompany.saveUserCompany(context, data[0], JsonUtils.toJson(data))
        } else {
            val none = UserCompany()
            none.name = "您还未加入企业哦"
            UserCompany.saveUserCompany(context, none, "[]")
        }
        showCompany()
    }

    private fun showCompany() {
        // The name is read back from storage rather than from a response, so this behaves the same
        // after a fetch, a switch or a result from the host.
        fragment_service_tv_company.text = if ((context as MainActivityKT).isLoggedIn()) UserCompany.getUserCompany(context).name else ""
        // The grid depends on the current company's forbidden settings, so it is rebuilt whenever
        // the company shown may have changed.
        refreshServiceItems()
    }

    /**
     * 企业菜单：当前企业在第一行，选择其他企业时切换
     */
    private fun showCompanyMenu() {
        // When parsing yields null or an empty array, as with the "[]" placeholder, there is
        // nothing to choose and no popup appears.
        val companies = JsonUtils.fromJson(UserCompany.getUserCompany(context).All_Company, Array<UserCompany>::class.java)
        if (companies == null || companies.isEmpty()) {
            return
        }
        val view = layoutInflater.inflate(R.layout.layout_menu_popupwindow, null)
        val listView = view.findViewById<ListView>(R.id.lvShouCangPop)
        val menuAdapter = object : TopMenuAdapter() {}
        menuAdapter.setData(companies.toList())
        listView.adapter = menuAdapter
        // The fourth argument makes the popup focusable.
        val pop = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        listView.setOnItemClickListener { _, _, position, _ ->
            pop.dismiss()
            // Row 0 is the company saveCompanies stored as current, so picking it only closes the
            // menu; e.g. with three companies, tapping row 2 switches to companies[2].id.
            if (position > 0) {
                switchCompany(companies[position].id)
            }
        }
        pop.showAsDropDown(fragment_service_rl_top)
    }

    /**
     * 切换企业，同"切换企业"页：返回的列表保存后通知其他页面
     */
    private fun switchCompany(organizationId: Int) {
        // POSTs organization_id. On success the returned list is saved exactly like a fetch, first
        // entry becoming current, and the broadcast is sent after saving so receivers read the new
        // company. On error the exception message is toasted and stored data is untouched.
        RequestFactory.post<ResultResponse<List<UserCompany>>>(ApiUrls.switchOrganizationUrl)
                .params("organization_id", organizationId)
                .execute(object : DialogCallback<ResultResponse<List<UserCompany>>>(context, "切换企业中...") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<List<UserCompany>>>) {
                        saveCompanies(response.body().data)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.elrevex.enterprisehouse100.update.company.info"))
                    }

                    override fun onError(response: HttpResponse<ResultResponse<List<UserCompany>>>) {
                        ToastUtils.show(context, response.exception.message)
                    }
                })
    }

    // Resets the status bar to the same white passed to the top layout in initView.
    override fun onVisibilityChanged() {
        (context as MainActivityKT).setStatusBarColor2(ContextCompat.getColor(context, R.color.white))
    }

    /**
     * 重新生成首页菜单并保存，"我的"和全部订单页读取同一份
     */
    private fun refreshServiceItems() {
        // Configured services are filtered through the forbidden settings, where null means no
        // restriction, and the result is persisted before it is shown.
        val items = ServiceItem.getForbiddenData(AppSkins.getAppSkins(context).app_bbc_services, readForbidden())
        ServiceItem.saveServiceItem(context, items)
        // The adapter holds this same list instance, so it must be changed in place.
        serviceItems.clear()
        serviceItems.addAll(items)
        adapter?.notifyDataSetChanged()
    }

    /**
     * 当前企业的禁用设置（JSON）；没有或不是 JSON 时按不限制处理
     */
    private fun readForbidden(): ForbiddenResult? {
        // Only JsonSyntaxException is caught below; any other failure from parsing still
        // propagates.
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

    // Login is checked first, so a logged-out user goes to login even for a disabled item.
    // Dispatch is by display name; a name not listed below does nothing.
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

    // The company header opens the menu whether or not the user is logged in; the message entry
    // requires login, as grid items do.
    override fun onClick(v: View) {
        if (v.id == R.id.fragment_service_tv_company) {
            showCompanyMenu()
        } else if (v.id == R.id.fragment_service_tv_message) {
            if ((context as MainActivityKT).isLoggedIn()) {
                startActivity(Intent(context, MessageActivity::class.java))
            } else {
                ToastUtils.show(context, "请先登录")
                startActivity(Intent(context, LoginActivityKT::class.java))
            }
        }
    }

    /**
     * MainActivityKT 转发的事件：2000 用户信息、3000 企业信息（切换企业时已保存）、3100 应用配置变化，4000 新建企业，5000 退出登录，6000 登录成功
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK are ignored. 2000, 3000, 3100 and 5000 only redraw from
        // stored data with no request; 4000 and 6000 fetch the company list from the server again;
        // other codes do nothing.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                2000, 3000, 3100, 5000 -> showCompany()
                4000, 6000 -> loadCompanies()
            }
        }
    }
}
