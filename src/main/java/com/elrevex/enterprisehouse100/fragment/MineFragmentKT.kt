/*
 * Builds a signed-in user's profile tab inside MainActivityKT: a header with avatar, name and
 * company, a row of service entries, a personal quota line and a version label, plus click routing
 * to other screens. Whether the user is logged in is asked of the host activity on each refresh
 * and click, and a logged-out state swaps in defaults and sends most taps to the login screen.
 * onResume rebuilds the service entries and quota and installs the scroll handler for the status
 * bar colour, while onVisibilityChanged redraws the user header and version label. QR scan results
 * come back through onActivityResult and are routed by content to an organisation join request, a
 * welfare code exchange, a browser view or a plain dialog, with scanResult carrying the scanned
 * value into the join request. Network calls go through RequestFactory with DialogCallback, and
 * their callbacks feed back into the same refresh methods.
 */
package com.elrevex.enterprisehouse100.fragment

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.nostra13.universalimageloader.core.ImageLoader
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.AddressManageActivityKT
import com.elrevex.enterprisehouse100.activity.CompanyPurseActivity
import com.elrevex.enterprisehouse100.activity.EnterpriseQRAcitivity
import com.elrevex.enterprisehouse100.activity.HelpActivityKT
import com.elrevex.enterprisehouse100.activity.LoginActivityKT
import com.elrevex.enterprisehouse100.activity.MainActivityKT
import com.elrevex.enterprisehouse100.activity.MyWebActivityKT
import com.elrevex.enterprisehouse100.activity.SetCenterActivityKT
import com.elrevex.enterprisehouse100.activity.ShareEnterpriseActivity
import com.elrevex.enterprisehouse100.activity.UserCenterActivityKT
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.db.DbManager
import com.elrevex.enterprisehouse100.bean.AppSkin.AppSkins
import com.elrevex.enterprisehouse100.bean.CheckVersion
import com.elrevex.enterprisehouse100.bean.PersonalQuota
import com.elrevex.enterprisehouse100.bean.Prompt
import com.elrevex.enterprisehouse100.bean.ServiceItem
import com.elrevex.enterprisehouse100.bean.user.UserCompany
import com.elrevex.enterprisehouse100.bean.user.UserInfo
import com.elrevex.enterprisehouse100.bus.activity.BusOrderListActivityKT
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.car.activity.CarOrderListActivityKT
import com.elrevex.enterprisehouse100.express.activity.ExpressOrderListActivity
import com.elrevex.enterprisehouse100.flash.FlashOrderListActivity
import com.elrevex.enterprisehouse100.flight.FlightOrderListActivityKT
import com.elrevex.enterprisehouse100.flight.labour.IntlFlightOrderListActivity
import com.elrevex.enterprisehouse100.hotel.activity.HotelOrderListActivity
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest
import com.elrevex.enterprisehouse100.invoice.activity.InvoiceHomeActivity
import com.elrevex.enterprisehouse100.jd.activity.JDOrderListActivity
import com.elrevex.enterprisehouse100.lib_zxing.activity.CaptureActivity
import com.elrevex.enterprisehouse100.reception.activity.EstimateOrderListActivity
import com.elrevex.enterprisehouse100.train.activity.TrainOrderListActivityKT
import com.elrevex.enterprisehouse100.unified.personal.ContactListActivity
import com.elrevex.enterprisehouse100.unified.welfare.WelfareActivity
import com.elrevex.enterprisehouse100.util.ImageOptions
import com.elrevex.enterprisehouse100.util.DeviceUtils
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.OnScrollListener
import kotlinx.android.synthetic.main.fragment_mine.*

class MineFragmentKT : BaseFragmentKT() {

    // Assigned in initView; refreshUserInfoViews reads it for the version check, so that method
    // relies on initView having run first, since reading a lateinit property before assignment
    // throws.
    private lateinit var dbManager: DbManager
    // Cached by refreshUserInfoViews from stored user data, set to null when logged out; onClick
    // reads its cell value to build the permission page URL.
    private var userInfo: UserInfo? = null
    // Holds the raw scanned text, then for join links only the extracted code, which
    // requestApplyJoin sends as organization_code.
    private var scanResult: String? = null

    // Each request kind gets its own tag, built from the runtime class's simple name plus a
    // suffix, so the five tags never collide with each other.
    private val userInfoTag = javaClass.simpleName + "_get_user_info"
    private val applyJoinTag = javaClass.simpleName + "_apply_join"
    private val welfareExchangeTag = javaClass.simpleName + "_welfare_exchange"
    private val promptTag = javaClass.simpleName + "_get_prompt"
    private val personalQuotaTag = javaClass.simpleName + "_get_personal_quota"
    // Rebuilt from scratch on every refreshServiceItems call; one inflated row is shown per entry
    // with a non-empty name.
    private val serviceItems = ArrayList<ServiceItem>()

    // An instance method rather than a factory on a companion, so it needs an existing instance
    // and returns a different, new fragment carrying the given arguments.
    fun newInstance(args: Bundle): BaseFragmentKT {
        val fragment = MineFragmentKT()
        fragment.arguments = args
        return fragment
    }

    override fun getLayoutId(): Int = R.layout.fragment_mine

    // Every clickable view registers this fragment as its listener, so all taps funnel into
    // onClick and are told apart there by view id.
    override fun initView() {
        dbManager = DbManager.getInstance(context)
        fragment_mine_tv_info.setOnClickListener(this)
        fragment_mine_iv_head.setOnClickListener(this)
        fragment_mine_ll_welfare.setOnClickListener(this)
        fragment_mine_tbv_login.setOnClickListener(this)
        fragment_mine_ll_contact.setOnClickListener(this)
        fragment_mine_ll_address.setOnClickListener(this)
        fragment_mine_ll_invoice.setOnClickListener(this)
        fragment_mine_ll_permission.setOnClickListener(this)
        fragment_mine_ll_burse.setOnClickListener(this)
        fragment_mine_tv_all.setOnClickListener(this)
        fragment_mine_rl_help.setOnClickListener(this)
        fragment_mine_rl_set.setOnClickListener(this)
        fragment_mine_rl_scan.setOnClickListener(this)
        fragment_mine_rl_recommend.setOnClickListener(this)
        fragment_mine_tv_version.setOnClickListener(this)
        fragment_mine_tv_scan.setOnClickListener(this)
        fragment_mine_rl_info.alpha = 0.9f
    }

    // Success and error both end in bindPersonalQuota; an error passes null, which hides the quota
    // row instead of leaving stale numbers on screen.
    private fun requestPersonalQuota() {
        val request = RequestFactory.get<ResultResponse<PersonalQuota>>(ApiUrls.personalQuotaUrl).tag(personalQuotaTag) as GetRequest<ResultResponse<PersonalQuota>>
        request.execute(object : DialogCallback<ResultResponse<PersonalQuota>>(context) {
            override fun onSuccess(response: HttpResponse<ResultResponse<PersonalQuota>>) {
                bindPersonalQuota(response.body().data)
            }

            override fun onError(response: HttpResponse<ResultResponse<PersonalQuota>>) {
                bindPersonalQuota(null)
            }
        })
    }

    // The quota row shows only when logged in and data arrived. The amount text is available quota
    // over total, each passed through StringUtils.formatPrice, so available 1200 of 5000 renders
    // as the two formatted values joined by a slash.
    private fun bindPersonalQuota(personalQuota: PersonalQuota?) {
        if ((context as MainActivityKT).isLoggedIn() && personalQuota != null) {
            fragment_mine_v_amount_spc.visibility = View.VISIBLE
            fragment_mine_ll_amount.visibility = View.VISIBLE
            if ("month" == personalQuota.category) {
                fragment_mine_tv_amount_tip.text = ""
            } else {
                fragment_mine_tv_amount_tip.text = ""
            }
            fragment_mine_tv_amount.text = "${StringUtils.formatPrice(personalQuota.available_quota)}/${StringUtils.formatPrice(personalQuota.quota)}"
        } else {
            fragment_mine_v_amount_spc.visibility = View.GONE
            fragment_mine_ll_amount.visibility = View.GONE
        }
    }

    // Runs on every resume, so returning from another screen re-reads the service list and
    // re-requests the quota for a logged-in user.
    override fun onResume() {
        super.onResume()
        refreshServiceItems()
        fragment_mine_sv.setOnScrollListener(object : OnScrollListener {
            override fun onScrollChanged(scrollY: Int) {
                // The status bar stays transparent until the scroll passes 65 pixels above the
                // info block's top; with the block at y 300 the switch point is 235, so scrollY
                // 200 keeps it transparent and 240 turns it white.
                if (scrollY < fragment_mine_rl_info.y - 65) {
                    (context as MainActivityKT).setStatusBarColor2(ContextCompat.getColor(context, com.elrevex.enterprisehouse100.R.color.transparent_black_alpha_00))
                } else {
                    (context as MainActivityKT).setStatusBarColor2(ContextCompat.getColor(context, com.elrevex.enterprisehouse100.R.color.white))
                }
            }
        })
    }

    // The bar is first reset to transparent, then a one-pixel upward scroll is posted to run after
    // the current work, so a scroll handler reacting to it can override the colour from the real
    // position.
    override fun onVisibilityChanged() {
        (context as MainActivityKT).setStatusBarColor2(ContextCompat.getColor(context, com.elrevex.enterprisehouse100.R.color.transparent_black_alpha_00))
        fragment_mine_sv.post {
            fragment_mine_sv.scrollTo(0, fragment_mine_sv.scrollY - 1)
        }
        refreshUserInfoViews()
    }

    // Chooses between two full view states by login status, then always sets the version label; in
    // the logged-in branch the stored user data must exist because it is dereferenced with !!.
    private fun refreshUserInfoViews() {
        if ((context as MainActivityKT).isLoggedIn()) {
            userInfo = UserInfo.getUserInfo(context)
            fragment_mine_tv_name.visibility = View.VISIBLE
            fragment_mine_ll_company.visibility = View.VISIBLE
            fragment_mine_tbv_login.visibility = View.GONE
            // The purse entry is shown only to users flagged as managers.
            if (userInfo?.is_manger!!) {
                fragment_mine_ll_burse.visibility = View.VISIBLE
            } else {
                fragment_mine_ll_burse.visibility = View.GONE
            }
            // skin set
            val appSkin = AppSkins.getAppSkins(context)
            // A skin image URL replaces the default header background; the default resource
            // doubles as the placeholder and failure image while loading.
            if (StringUtils.isEmpty(appSkin.person_ceneter_img)) {
                fragment_mine_iv_top_bg.setImageResource(com.elrevex.enterprisehouse100.R.mipmap.mine_icon_top_bg)
            } else {
                ImageLoader.getInstance().displayImage(appSkin.person_ceneter_img, fragment_mine_iv_top_bg,
                        ImageOptions.create(com.elrevex.enterprisehouse100.R.mipmap.mine_icon_top_bg, com.elrevex.enterprisehouse100.R.mipmap.mine_icon_top_bg))
            }
            // user info set
            with(userInfo!!) {
                if (StringUtils.isNotEmpty(avatar)) {
                    ImageLoader.getInstance().displayImage(avatar, fragment_mine_iv_head)
                } else {
                    fragment_mine_iv_head.setImageResource(com.elrevex.enterprisehouse100.R.mipmap.mine_icon_def_head)
                }
                // Falls back to the phone number when the user has no name.
                if (StringUtils.isNotEmpty(userInfo?.name)) {
                    fragment_mine_tv_name.text = userInfo?.name
                } else {
                    fragment_mine_tv_name.text = userInfo?.cell
                }
                val company = UserCompany.getUserCompany(context).name
                // The company from UserCompany wins only when both names exist and differ: company
                // A with organisation B shows A, both A shows A through the next branch, no
                // company with organisation B shows B, and a missing organisation hides the row
                // even if a company name exists.
                if (StringUtils.isNotEmpty(company) && StringUtils.isNotEmpty(userInfo?.organization) && company != userInfo?.organization) {
                    fragment_mine_tv_company.text = company
                } else if (StringUtils.isNotEmpty(userInfo?.organization)) {
                    fragment_mine_tv_company.text = userInfo?.organization
                } else {
                    fragment_mine_ll_company.visibility = View.GONE
                }
            }
        } else {
            userInfo = null
            fragment_mine_tv_name.visibility = View.GONE
            fragment_mine_ll_company.visibility = View.GONE
            fragment_mine_tbv_login.visibility = View.VISIBLE
            fragment_mine_ll_burse.visibility = View.GONE
            fragment_mine_iv_head.setImageResource(com.elrevex.enterprisehouse100.R.mipmap.mine_icon_def_head)
            fragment_mine_iv_top_bg.setImageResource(com.elrevex.enterprisehouse100.R.mipmap.mine_icon_top_bg)
        }
        // version number set
        val versionCode = DeviceUtils.getVersionCode(context)
        val versionName = DeviceUtils.getVersionName(context)
        // Takes the first CheckVersion row the query returns; when its android_num is above the
        // installed versionCode, say 45 against 42, the label becomes tappable, and onClick then
        // opens the store page.
        val checkVersionList = dbManager.query(CheckVersion::class.java, null, null, "android_num", true, 1, 0)
        if (checkVersionList != null && checkVersionList.size > 0 && versionCode < checkVersionList[0].android_num) {
            fragment_mine_tv_version.isEnabled = true
            fragment_mine_tv_version.text = "$versionName"
        } else {
            fragment_mine_tv_version.isEnabled = false
            fragment_mine_tv_version.text = versionName
        }
    }

    // Logged-in users get their stored service list and a quota request; logged-out users get the
    // default list and the quota row hidden at once.
    private fun refreshServiceItems() {
        serviceItems.clear()
        if ((context as MainActivityKT).isLoggedIn()) {
            serviceItems.addAll(ServiceItem.getServiceItem(context))
            // load quota
            requestPersonalQuota()
        } else {
            serviceItems.addAll(ServiceItem.getDefaultData())
            // not login, unnecessary show quota
            bindPersonalQuota(null)
        }
        fragment_mine_ll_order.removeAllViews()
        var index = 0
        for (ii in serviceItems) {
            ++index
            // Entries whose name is the empty string get no row.
            if ("" == ii.name) continue
            val view = LayoutInflater.from(context).inflate(com.elrevex.enterprisehouse100.R.layout.layout_fragment_mine_order_item, null)
            val ivIcon = view.findViewById<View>(com.elrevex.enterprisehouse100.R.id.fragment_mine_iv_order_icon) as ImageView
            val tvName = view.findViewById<View>(com.elrevex.enterprisehouse100.R.id.fragment_mine_tv_order_name) as TextView
            ivIcon.setImageResource(ii.resouce)
            tvName.text = ii.name
            // set click
            view.setOnClickListener { handleServiceClick(ii, false) }
            fragment_mine_ll_order.addView(view)
        }
    }

    // Called twice per successful tap: first with navigate false from a service row, which leads
    // to a disabled dialog or the prompt request, then with navigate true from showServicePrompt,
    // which opens the order list matching the item's display name. A name matching no branch opens
    // nothing.
    private fun handleServiceClick(item: ServiceItem, navigate: Boolean) {
        if (!(context as MainActivityKT).isLoggedIn()) {
            ToastUtils.show(context, "")
            val intent = Intent(context, LoginActivityKT::class.java)
            startActivity(intent)
        } else {
            if (navigate) {
                when (item.name) {
                    "用车" -> startActivity(Intent(context, CarOrderListActivityKT::class.java))
                    "酒店" -> startActivity(Intent(context, HotelOrderListActivity::class.java))
                    "国内机票" -> startActivity(Intent(context, FlightOrderListActivityKT::class.java))
                    "国际机票" -> startActivity(Intent(context, IntlFlightOrderListActivity::class.java))
                    "汽车票" -> startActivity(Intent(context, BusOrderListActivityKT::class.java))
                    "火车票" -> startActivity(Intent(context, TrainOrderListActivityKT::class.java))
                    "采购" -> startActivity(Intent(context, JDOrderListActivity::class.java))
                    "接送机" -> startActivity(Intent(context, EstimateOrderListActivity::class.java))
                    "快递" -> startActivity(Intent(context, ExpressOrderListActivity::class.java))
                    "闪送" -> startActivity(Intent(context, FlashOrderListActivity::class.java))
                }
                return
            }
            if (item.disabled) {
                DialogUtils.showDialog(context, "", "")
            } else {
                showServicePrompt(item)
            }
        }
    }

    // The login button works in any state; every other tap needs a logged-in user and otherwise
    // shows a toast and opens the login screen.
    override fun onClick(v: View) {
        if (v.id == R.id.fragment_mine_tbv_login) {
            val localIntent = Intent(context, LoginActivityKT::class.java)
            startActivity(localIntent)
            return
        }
        if (!(context as MainActivityKT).isLoggedIn()) {
            ToastUtils.show(context, "")
            val localIntent = Intent(context, LoginActivityKT::class.java)
            startActivity(localIntent)
            return
        }
        when (v.id) {
            com.elrevex.enterprisehouse100.R.id.fragment_mine_tv_info,
            com.elrevex.enterprisehouse100.R.id.fragment_mine_iv_head -> {
                startActivity(Intent(context, UserCenterActivityKT::class.java))
                return
            }
            com.elrevex.enterprisehouse100.R.id.fragment_mine_ll_contact -> {
                startActivity(Intent(context, ContactListActivity::class.java))
                return
            }
            com.elrevex.enterprisehouse100.R.id.fragment_mine_ll_address -> {
                startActivity(Intent(context, AddressManageActivityKT::class.java))
                return
            }
            com.elrevex.enterprisehouse100.R.id.fragment_mine_ll_invoice -> {
                startActivity(Intent(context, InvoiceHomeActivity::class.java))
                return
            }
            com.elrevex.enterprisehouse100.R.id.fragment_mine_ll_permission -> {
                // The rules page is opened in the in-app web screen with zoom enabled and the
                // user's cell number appended as a query parameter.
                startActivity(Intent(context, MyWebActivityKT::class.java)
                        .putExtra("hasTitle", true)
                        .putExtra("canZoom", true)
                        .putExtra("title", "")
                        .putExtra("url", ApiUrls.baseUrl + "front/rules" + "?cell=" + userInfo?.cell))
                return
            }
            com.elrevex.enterprisehouse100.R.id.fragment_mine_ll_burse -> {
                startActivity(Intent(context, CompanyPurseActivity::class.java))
                return
            }
            com.elrevex.enterprisehouse100.R.id.fragment_mine_ll_welfare -> {
                // Started for a result with request code 100.
                startActivityForResult(Intent(context, WelfareActivity::class.java), 100)
                return
            }
            com.elrevex.enterprisehouse100.R.id.fragment_mine_tv_all -> {
                startActivity(Intent(context, AllOrderActivityKT::class.java))
                return
            }
            com.elrevex.enterprisehouse100.R.id.fragment_mine_rl_scan -> {
                startActivity(Intent(context, EnterpriseQRAcitivity::class.java))
                return
            }
            // Request code 410 marks the scanner, and onActivityResult parses its returned text
            // under that code.
            com.elrevex.enterprisehouse100.R.id.fragment_mine_tv_scan -> startActivityForResult(Intent(context, CaptureActivity::class.java), 410)
            com.elrevex.enterprisehouse100.R.id.fragment_mine_rl_help -> {
                startActivity(Intent(context, HelpActivityKT::class.java))
                return
            }
            com.elrevex.enterprisehouse100.R.id.fragment_mine_rl_recommend -> {
                startActivity(Intent(context, ShareEnterpriseActivity::class.java))
                return
            }
            com.elrevex.enterprisehouse100.R.id.fragment_mine_tv_version -> {
                // The version label is tappable only when refreshUserInfoViews found a newer
                // stored version, so this branch opens the store page only in that case.
                startActivity(Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://a.app.qq.com/o/simple.jsp?pkgname=com.shitaibo.enterprisehouse100")))
                return
            }
            com.elrevex.enterprisehouse100.R.id.fragment_mine_rl_set -> {
                startActivity(Intent(context, SetCenterActivityKT::class.java))
                return
            }
        }
    }

    // Only RESULT_OK results are handled; any other code or result falls through every branch and
    // does nothing.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // Result code 400 from a screen started elsewhere asks the host activity to switch
            // status bar styling.
            requestCode == 400 && resultCode == Activity.RESULT_OK -> {
                (context as MainActivityKT).isLightColor(0)
            }
            // Branches are tried in order and the first match wins, so a link containing code=
            // becomes a join request and is never opened in the browser.
            requestCode == 410 && resultCode == Activity.RESULT_OK -> {
                if (data != null) {
                    // The scanner returns its text under the result_string extra; a missing or
                    // empty value only shows a toast.
                    scanResult = data.getStringExtra("result_string")
                    when {
                        StringUtils.isEmpty(scanResult) -> ToastUtils.show(context, "")
                        // Keeps the text between code= and the next ampersand: a link ending in
                        // code=AB12&lang=1 yields AB12, and with no ampersand after it the whole
                        // remainder is kept.
                        scanResult!!.startsWith("http") && scanResult!!.contains("code=") -> {
                            scanResult = scanResult!!.substringAfter("code=").substringBefore("&")
                            requestApplyJoin()
                        }
                        scanResult!!.contains("mod=") && scanResult!!.contains("") -> {
                            val mod = scanResult!!.substring(scanResult!!.indexOf("mod=") + 4, scanResult!!.indexOf(":"))
                            val code = scanResult!!.substring(scanResult!!.indexOf("") + 3, scanResult!!.length)
                            exchangeWelfareCode(mod, code)
                        }
                        // Any other link is handed to whatever app handles ACTION_VIEW for it.
                        scanResult!!.startsWith("http") -> {
                            startActivity(Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(scanResult)))
                        }
                        else -> {
                            // Text matching no pattern is shown as is in a dialog.
                            DialogUtils.showDialog(context, scanResult)
                        }
                    }
                }
            }
            (requestCode == 2000 || requestCode == 3000) && resultCode == Activity.RESULT_OK -> {
                // Results 2000 and 3000 reload the user profile and the quota.
                requestUserInfo()
                requestPersonalQuota()
            }
            requestCode == 3100 && resultCode == Activity.RESULT_OK -> {
                // Results 3100, 5000 and 6000 only rebuild the service list, which also
                // re-requests the quota when logged in.
                refreshServiceItems()
            }
            (requestCode == 5000 || requestCode == 6000) && resultCode == Activity.RESULT_OK -> {
                refreshServiceItems()
            }
        }
    }

    // The fetched profile is saved before refreshUserInfoViews runs, because that method reads the
    // stored copy, not the response.
    private fun requestUserInfo() {
        val request = RequestFactory.get<ResultResponse<UserInfo>>(ApiUrls.userCenterUrl).tag(userInfoTag) as GetRequest<ResultResponse<UserInfo>>
        request.execute(object : DialogCallback<ResultResponse<UserInfo>>(context) {
            override fun onSuccess(response: HttpResponse<ResultResponse<UserInfo>>) {
                with(response) {
                    UserInfo.saveUserInfo(this@MineFragmentKT.context, body().data)
                    refreshUserInfoViews()
                }
            }
            override fun onError(response: HttpResponse<ResultResponse<UserInfo>>) {
                ToastUtils.show(this@MineFragmentKT.context, response.getException().message)
            }
        })
    }

    private fun requestApplyJoin() {
        // Sends the code left in scanResult by the scan handler, so it must be called after that
        // field is set.
        val request = RequestFactory.post<ResultResponse<Void>>(ApiUrls.joinOrganizeUrl).tag(applyJoinTag) as PostRequest<ResultResponse<Void>>
        request.params("organization_code", scanResult).execute(object : DialogCallback<ResultResponse<Void>>(context) {
            override fun onSuccess(response: HttpResponse<ResultResponse<Void>>?) {
                // A local broadcast with the login success action lets other components in the app
                // reload after joining.
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.elrevex.enterprisehouse100.user.login.success"))
                DialogUtils.showDialog(this@MineFragmentKT.context, "")
            }
            override fun onError(response: HttpResponse<ResultResponse<Void>>?) {
                // The failure dialog's second button dismisses it and reopens the scanner under
                // code 410, so a new scan goes through the same parsing again.
                DialogUtils.showConfirmDialog(context,
                        response!!.getException().message, "", "", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() },
                        DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()
                            // scan it again
                            startActivityForResult(Intent(context, CaptureActivity::class.java), 410)
                        })
            }

        })
    }

    // Sends the scanned mod and code as query parameters; on success the server's message is shown
    // in a dialog.
    private fun exchangeWelfareCode(mod: String, code: String) {
        val request = RequestFactory.get<ResultResponse<String>>(ApiUrls.couponsExchangeUrl).tag(welfareExchangeTag) as GetRequest<ResultResponse<String>>
        request.params("mod", mod)
                .params("", code)
                .execute(object : DialogCallback<ResultResponse<String>>(context, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<String>>) {
                        DialogUtils.showDialog(context, false, false,
                                -1, "",
                                response.body().data, "",
                                DialogInterface.OnClickListener { dialog, _ ->
                                    dialog.dismiss()
                                    // Confirming the success dialog replays a tap on the welfare
                                    // row, which opens the welfare screen through the normal
                                    // onClick login check.
                                    onClick(rootView.findViewById(R.id.fragment_mine_ll_welfare))
                                })
                    }
                    override fun onError(response: HttpResponse<ResultResponse<String>>) {
                        DialogUtils.showDialog(context, response.getException().message)
                    }
                })
    }

    // Asks the server for a notice for this service's module type before opening its order list.
    private fun showServicePrompt(item: ServiceItem?) {
        val request = RequestFactory.get<ResultResponse<Prompt>>(ApiUrls.promptInformationUrl).tag(promptTag) as GetRequest<ResultResponse<Prompt>>
        request.params("module_type", ServiceItem.getPromptType(item))
                .execute(object : DialogCallback<ResultResponse<Prompt>>(context, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<Prompt>>) {
                        val prompt = response.body().data
                        if (prompt != null && StringUtils.isNotEmpty(prompt.title)) {
                            // A notice with frequency only shows a dialog whose button goes on to
                            // the order list; any other frequency shows the notice and stops
                            // there.
                            if ("only" == prompt.frequency) {
                                DialogUtils.showDialog(context, false, false, -1, prompt.title, prompt.content, "", DialogInterface.OnClickListener { dialog, _ ->
                                    dialog.dismiss()
                                    if (item != null) {
                                        handleServiceClick(item, true)
                                    }
                                })
                            } else {
                                DialogUtils.showDialog(context, prompt.title, prompt.content, "")
                            }
                        } else if (item != null) {
                            // No notice, or one without a title, opens the order list straight
                            // away.
                            handleServiceClick(item, true)
                        }
                    }
                    override fun onError(response: HttpResponse<ResultResponse<Prompt>>) {
                        // A failed prompt request shows the error and never opens the order list.
                        DialogUtils.showDialog(context, response.getException().message, "")
                    }
                })
    }

}
