/*
 * Manages whether the signed-in user's account is linked to WeChat. Linking runs in steps: a tap
 * on the top row sends a WeChat authorization request, the code comes back as a local broadcast,
 * and fetchWechatUser swaps it on the server for a WechatUser. WechatBindingActivity is then
 * opened for request code 100, and on RESULT_OK releaseVelocityTracker reloads and saves the user
 * info. Unlinking asks for confirmation, sends a DELETE, clears the local profile and reloads as
 * well. The userInfo field is shared by all these steps, and refreshBindingView redraws from it
 * after each one.
 */
package com.elrevex.enterprisehouse100.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.nostra13.universalimageloader.core.ImageLoader
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.bean.WechatUser
import com.elrevex.enterprisehouse100.bean.user.UserInfo
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.http.okgo.request.DeleteRequest
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest
import com.elrevex.enterprisehouse100.util.DeviceUtils
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.CircleImageView
import com.elrevex.enterprisehouse100.view.ToolbarHelper
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 账号关联(Kotlin)
 */
class AccountAssociatedActivity : BaseActivity() {

    /**
     * Created on the first link attempt and reused for later ones.
     */
    private var wxApi: IWXAPI? = null
    private lateinit var userInfo: UserInfo

    /**
     * Each request kind gets its own tag built from the class's simple name, for example
     * "AccountAssociatedActivity_cancel_binding".
     */
    private val cancelBindingTag = javaClass.simpleName + "_cancel_binding"
    private val wechatUserTag = javaClass.simpleName + "_get_wechat_user"
    private val userInfoTag = javaClass.simpleName + "_get_user_info"

    /**
     * Only the action that onCreate registers is handled. Its "wechat_login_code" extra goes
     * straight to fetchWechatUser.
     */
    private val loginReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("com.elrevex.enterprisehouse100.login.weixin" == intent.action) {
                val code = intent.getStringExtra("wechat_login_code")
                fetchWechatUser(code)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_associated)
        ToolbarHelper(this).setTitle("账号关联", this)
        findViewById<RelativeLayout>(R.id.account_associated_rl_top).setOnClickListener(this)

        // Must be loaded before refreshBindingView runs below, because the lateinit field would
        // throw if it were read earlier.
        userInfo = UserInfo.getUserInfo(this)
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.elrevex.enterprisehouse100.login.weixin")
        // Registered here and unregistered in onDestroy, so codes are received only while this
        // screen exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, intentFilter)
        refreshBindingView()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver)
        super.onDestroy()
    }

    /**
     * 刷新绑定界面
     */
    private fun refreshBindingView() {
        // The account counts as bound only when wechat_profile exists and has a non-empty
        // nickname, so a profile with an empty nickname shows as unbound. The bound view shows the
        // avatar, or the default icon when headimgurl is empty, plus the nickname and the unlink
        // label, and reveals the bottom layout. The unbound view restores the defaults and hides
        // that layout.
        if (userInfo.wechat_profile != null && StringUtils.isNotEmpty(userInfo.wechat_profile.nickname)) {
            // 显示绑定
            if (StringUtils.isNotEmpty(userInfo.wechat_profile.headimgurl)) {
                ImageLoader.getInstance().displayImage(userInfo.wechat_profile.headimgurl, findViewById(R.id.account_associated_iv_head) as CircleImageView)
            } else {
                (findViewById(R.id.account_associated_iv_head) as CircleImageView).setImageResource(R.mipmap.wechat_icon);
            }
            (findViewById(R.id.account_associated_tv_name) as TextView).text = userInfo.wechat_profile.nickname
            (findViewById(R.id.account_associated_tv_mark) as TextView).text = "成功关联微信账号"
            (findViewById(R.id.account_associated_tv_state) as TextView).text = "解除关联"
            (findViewById(R.id.account_associated_ll_bot) as LinearLayout).visibility = View.VISIBLE
        } else {
            // 显示关联
            (findViewById(R.id.account_associated_iv_head) as CircleImageView).setImageResource(R.mipmap.wechat_icon);
            (findViewById(R.id.account_associated_tv_name) as TextView).text = "微信"
            (findViewById(R.id.account_associated_tv_mark) as TextView).text = "微信，是一种生活方式"
            (findViewById(R.id.account_associated_tv_state) as TextView).text = "立即关联"
            (findViewById(R.id.account_associated_ll_bot) as LinearLayout).visibility = View.GONE
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbar_iv_left ->
                finish()
            R.id.account_associated_rl_top -> {
                // Uses the same bound test as refreshBindingView. When unbound, the tap starts
                // WeChat authorization. When bound, a dialog appears first, and only its positive
                // button unlinks.
                if (userInfo.wechat_profile == null || StringUtils.isEmpty(userInfo.wechat_profile.nickname)) {
                    onResetClicked()
                } else {
                    DialogUtils.showConfirmDialog(this@AccountAssociatedActivity, false, false, -1,
                            "解除关联", "解除关联后，您将不能使用微信账号登录示例平台",
                            "解除关联", "取消",
                            DialogInterface.OnClickListener { dialogInterface, _ ->
                                dialogInterface.dismiss()
                                onSureClicked()
                            }, DialogInterface.OnClickListener { dialogInterface, _ ->
                                dialogInterface.dismiss()
                            })
                }
            }
        }
    }

    /**
     * 解除关联
     */
    private fun onSureClicked() {
        // Sends a DELETE with no parameters to the unbind endpoint.
        val request = RequestFactory.delete<ResultResponse<*>>(ApiUrls.unboundWechatUrl).tag(cancelBindingTag) as DeleteRequest<ResultResponse<*>>
        request.execute(object : DialogCallback<ResultResponse<*>>(this@AccountAssociatedActivity, "") {

            override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                DialogUtils.showDialog(this@AccountAssociatedActivity, "解除绑定成功")
                // Clearing the profile flips the view to unbound at once. The reload that follows
                // then syncs the rest of userInfo with the server.
                userInfo.wechat_profile = null
                refreshBindingView()
                releaseVelocityTracker()
            }

            override fun onError(response: HttpResponse<ResultResponse<*>>) {
                DialogUtils.showDialog(this@AccountAssociatedActivity, response.exception.message)
            }
        })
    }

    /**
     * 微信登录
     */
    private fun onResetClicked() {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        }
        // Asks the WeChat app for a code with the user-info scope. If sendReq returns false the
        // request was not sent, and a toast asks the user to retry.
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "wechat_login_state"
        if (!wxApi!!.sendReq(req)) {
            ToastUtils.show(this, "操作失败，请重试或者联系客服")
        }
    }

    /**
     * 通过微信code获取微信用户信息
     */
    private fun fetchWechatUser(wxCode: String) {
        // Swaps the code for the WeChat user, always sending "errcode" as 0. The result is passed
        // on under request code 100, which onActivityResult checks.
        val request = RequestFactory.get<ResultResponse<WechatUser>>(ApiUrls.authWechatUserUrl).tag(wechatUserTag) as GetRequest
        request.params("errcode", 0)
                .params("code", wxCode)
                .execute(object : DialogCallback<ResultResponse<WechatUser>>(this@AccountAssociatedActivity, "") {

                    override fun onSuccess(response: HttpResponse<ResultResponse<WechatUser>>) {
                        val wechatUser = response.body().data
                        startActivityForResult(Intent(this@AccountAssociatedActivity,
                                WechatBindingActivity::class.java).putExtra("WechatUser", wechatUser),
                                100)
                    }

                    override fun onError(response: HttpResponse<ResultResponse<WechatUser>>) {
                        DialogUtils.showDialog(this@AccountAssociatedActivity, response.exception.message)
                    }
                })
    }

    /**
     * 重新获取用户信息
     */
    private fun releaseVelocityTracker() {
        val request = RequestFactory.get<ResultResponse<UserInfo>>(ApiUrls.userCenterUrl).tag(userInfoTag) as GetRequest
        // Sends the app version, OS version and device model. An empty model is sent as an empty
        // string.
        request.params("app_version", DeviceUtils.getVersionName(this))
                .params("system_version", DeviceUtils.getOsVersion())
                .params("system_type", if (StringUtils.isNotEmpty(DeviceUtils.getDeviceModel()))
                    DeviceUtils.getDeviceModel() else "")
                .execute(object : DialogCallback<ResultResponse<UserInfo>>(this@AccountAssociatedActivity) {

                    // Replaces the in-memory user, saves it with saveUserInfo and redraws, so the
                    // bound state follows the server's wechat_profile.
                    override fun onSuccess(response: HttpResponse<ResultResponse<UserInfo>>) {
                        userInfo= response.body().data
                        UserInfo.saveUserInfo(this@AccountAssociatedActivity, userInfo)
                        refreshBindingView()
                    }

                    // On failure the previous userInfo and view are kept.
                    override fun onError(response: HttpResponse<ResultResponse<UserInfo>>) {
                    }

                    // Hides the wait dialog after success or error, matching the showLoadingDialog
                    // call in onActivityResult.
                    override fun onFinish() {
                        super.onFinish()
                        hideWaitDialog()
                    }
                })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK for request 100 triggers a reload. Any other result leaves the view
        // unchanged.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            showLoadingDialog()
            releaseVelocityTracker()
        }

    }
}
