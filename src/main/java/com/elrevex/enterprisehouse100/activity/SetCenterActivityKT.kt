/*
 * Builds a settings screen as a fixed list of menu entries and routes each tap by its label text
 * to another screen, a web page, a dialog or a server check. Payment-related entries need a server
 * answer about whether a payment code exists, cached in avoidClose; fetchAvoidClose stores it and
 * calls onMenuItemClick again. onActivityResult drives the next step when a started screen returns
 * OK. The environment dialog reports back through onItemSelected, which rewrites a stored
 * preference and closes every activity. A main-thread Handler turns a payment result message into
 * a toast.
 */
package com.elrevex.enterprisehouse100.activity

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.View

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.SetCenterAdapter
import com.elrevex.enterprisehouse100.app.ActivityStack
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.bean.AvoidClose
import com.elrevex.enterprisehouse100.bean.SetCenter
import com.elrevex.enterprisehouse100.bean.user.UserInfo
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.dialog.ListSelectDialog
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.train.bean.PayResult
import com.elrevex.enterprisehouse100.util.AnalyticsUtil
import com.elrevex.enterprisehouse100.util.PreferenceUtil
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.ToolbarHelper

import kotlinx.android.synthetic.main.activity_set_center.*

/**
 * 设置中心
 */
class SetCenterActivityKT : BaseActivity(), ListSelectDialog.ListSelectDialogListener{
    // Called by the environment list dialog; index is the position in the array built for the
    // 接口环境设置 entry.
    override fun onItemSelected(dialog: ListSelectDialog?, index: Int, value: String?) {
        if(index>5){
        }else if(index==5){
            // Index 5 is the sixth dialog entry: it removes the saved environment key and then
            // resets state and closes the app the same way as the other branch.
            PreferenceUtil.remove(this, "EnterPrise_HttpConfigEnvironment")
            PreferenceUtil.setLoggedOut(this, true)
            AnalyticsUtil.reset(this)
            ActivityStack.getInstance().finishAll()
        }else{
            // Indexes 0 to 4 save the chosen entry's text under the environment key; for example,
            // picking index 2 stores the third string of the dialog array before the app is
            // closed.
            PreferenceUtil.put(this, "EnterPrise_HttpConfigEnvironment", "EnterPrise_HttpConfigEnvironment", value)
            PreferenceUtil.setLoggedOut(this, true)
            AnalyticsUtil.reset(this)
            ActivityStack.getInstance().finishAll()
        }
    }

    // Server answer about the payment code; null means not fetched yet, and it is refetched after
    // the payment-code screen returns OK.
    private var avoidClose:AvoidClose? = null
    // Stays true until verification returns OK once; after that, later taps on 小额免密 skip
    // verification while this activity lives.
    private var payVerified = true
    // Tag attached to the payment-code check request so that request can be told apart by this
    // tag.
    private val avoidTag = javaClass.simpleName + "_get_avoid"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_center)
        applyImmerseLayout(toolbar_contain, true, ContextCompat.getColor(this,R.color.white))
        ToolbarHelper(this, true).setTitle("设置", View.OnClickListener { finish() })
        val menuAdapter = SetCenterAdapter(this, buildMenuItems())
        set_center_lv.adapter = menuAdapter
    }
    // The second text of each entry is what onMenuItemClick compares against, so renaming a label
    // here means changing the matching branch too.
    private fun buildMenuItems(): MutableList<SetCenter> {
        val r = mutableListOf<SetCenter>()
        r.add(SetCenter("密码", "登录密码重置"))
        r.add(SetCenter("", "支付密码重置"))
        r.add(SetCenter("", "忘记支付密码"))
        r.add(SetCenter("", "小额免密"))
        r.add(SetCenter("", "关联第三方账号"))
        r.add(SetCenter("介绍/反馈", "关于鸿川"))
        r.add(SetCenter("", "服务协议"))
        r.add(SetCenter("", "隐私条款"))
        r.add(SetCenter("", "意见反馈"))
        r.add(SetCenter("", "接口环境设置"))
        r.add(SetCenter("登录", "退出登录"))
        return r
    }

    fun onMenuItemClick(item: SetCenter) {
        // These three entries need the user to belong to a company; an empty organization or the
        // 不属于任何企业 value stops them with a toast.
        if ("支付密码重置" == item.name || "忘记支付密码" == item.name || "小额免密" == item.name) {
            val uInfo = UserInfo.getUserInfo(this)
            if (StringUtils.isEmpty(uInfo?.organization) || "不属于任何企业" == uInfo?.organization) {
                ToastUtils.show(this, "请先加入或者创建一个公司")
                return
            }
        }
        when(item.name) {
            "关于鸿川" -> startActivity(Intent(this, AboutUsTextActivityKT::class.java))
            "意见反馈" -> startActivity(Intent(this, FeedbackActivityKT::class.java))
            "服务协议" -> {
                val sahChInfo = Intent(this, MyWebActivityKT::class.java)
                sahChInfo.putExtra("hasTitle", true)
                sahChInfo.putExtra("canZoom", true)
                sahChInfo.putExtra("zoom", 130)
                sahChInfo.putExtra("title", "用戶协议")
                sahChInfo.putExtra("url", ApiUrls.baseUrl + "home/user_deal")
                startActivity(sahChInfo)
            }
            "忘记支付密码" -> {
                startActivity(Intent(this, ForgetPayCodeActivity::class.java))
            }
            "支付密码重置" -> {
                // First tap only fetches; fetchAvoidClose calls this method again with the same
                // item once avoidClose is set.
                if (avoidClose == null) {
                    fetchAvoidClose(item)
                } else {
                    val pwdIntent = Intent(this, SetPayCodeActivity::class.java)
                    // Passes 1 when the server says a payment code already exists, otherwise 0.
                    pwdIntent.putExtra("update", if (avoidClose?.result!!) 1 else 0)
                    startActivityForResult(pwdIntent, 300)
                }
            }
            "小额免密" -> {
                if (avoidClose == null) {
                    fetchAvoidClose(item)
                } else if (!avoidClose?.result!!) {
                    ToastUtils.show(this, "请先设置支付密码")
                    onMenuItemClick(SetCenter("", "支付密码重置"))
                } else {
                    // First step is verification under request 100; after it returns OK, the
                    // settings screen under request 200 is opened with the cached avoidClose.
                    if (payVerified) {
                        startActivityForResult(Intent(this, VerifyPayActivity::class.java), 100)
                    } else {
                        startActivityForResult(Intent(this, AvoidCloseActivity::class.java).putExtra("AvoidClose", avoidClose), 200)
                    }
                }
            }
            "隐私条款" -> {
                startActivity(Intent(activityContext, MyWebActivityKT::class.java)
                        .putExtra("hasTitle", true)
                        .putExtra("title", "隐私条款")
                        .putExtra("url", ApiUrls.baseUrl + "front/private"))
            }
            "关联第三方账号" -> startActivity(Intent(this, AccountAssociatedActivity::class.java))
            "登录密码重置" -> startActivity(Intent(this, ResetLoginPasswordActivity::class.java))
            "接口环境设置" -> {
                // Entries from index 6 onward are notes only; onItemSelected ignores them.
                ListSelectDialog(this, this, arrayOf("https://production.service.example/", "http://staging.service.example/", "http://test.service.example/", "http://test1.service.example/", "http://dev.service.example/",
                            "清理接口设置缓存", "注：该项及以下为说明，点了没用", "点击某一项后会退出应用(无账户信息需要重新登陆)", "如手机中存在接口设置缓存，优先使用缓存接口", "否则使用staging环境作为默认接口")).show()
            }
            "退出登录" -> DialogUtils.showConfirmDialog(this, "确定退出登录吗？", "取消", "确定",
                    DialogInterface.OnClickListener { _, _ -> },
                    DialogInterface.OnClickListener { _, _ ->
                        val activity: Context = ActivityStack.getInstance().currentActivity()
                        // Works on the activity on top of ActivityStack, not necessarily this one:
                        // clears user data, opens login with CLEAR_TOP and NEW_TASK, then finishes
                        // that activity.
                        PreferenceUtil.clearUserData(activity, true)
                        activity.startActivity(Intent(activity, LoginActivityKT::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        (activity as Activity).finish()
                    })
        }
    }
    // Runs the payment-code check behind a progress dialog and, on success, replays the tap for
    // menu with the answer cached.
    private fun fetchAvoidClose(menu: SetCenter) {
        RequestFactory.get<ResultResponse<AvoidClose>>(ApiUrls.checkPayCodeUrl)
                .tag(avoidTag)
                .execute(object : DialogCallback<ResultResponse<AvoidClose>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<AvoidClose>>) {
                        // Stores the response data; the replay below then takes the cached branch
                        // in onMenuItemClick.
                        this@SetCenterActivityKT.avoidClose = response.body().data
                        onMenuItemClick(menu)
                    }
                    override fun onError(response: HttpResponse<ResultResponse<AvoidClose>>) {
                        // On failure the exception message is shown and avoidClose stays null, so
                        // the next tap fetches again.
                        DialogUtils.showDialog(this@SetCenterActivityKT, response.exception.message)
                    }
                })
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Verification succeeded: clear payVerified and replay the 小额免密 tap, which now opens the
        // settings screen.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            payVerified = false
            onMenuItemClick(SetCenter("", "小额免密"))
        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            if (avoidClose == null) {
            }
        } else if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            // The payment code changed, so drop the cached answer; the next payment-related tap
            // fetches it again.
            avoidClose = null
            if (avoidClose == null) {
            }
        }
    }

    // Created with no looper argument, so it handles messages on the thread that builds this
    // activity; the wait dialog is hidden for every message before what is checked.
    private val payHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            hideWaitDialog()
            when (msg.what) {
                100 -> {
                    @Suppress("UNCHECKED_CAST")
                    val result = PayResult(msg.obj as Map<String, String>)
                    Log.i("111", result.toString())
                    val resultInfo = result.result
                    val resultStatus = result.resultStatus
                    // 判断resultStatus 为“9000”则代表支付成功
                    if (StringUtils.isEqual(resultStatus, "9000")) {
                        ToastUtils.show(this@SetCenterActivityKT, "支付成功")
                    } else {
                        ToastUtils.show(this@SetCenterActivityKT, "支付失败")
                    }
                }
            }
        }
    }

}
