/*
 * Runs the launch screen: it fades in the splash views, checks for an app update, then sends the
 * user to the guide, login, banner or main screen. Each network step chains into the next:
 * checkVersion leads to checkFirstStart, which may call loadAppSkins, which leads to loadUserInfo.
 * Navigation happens only through the handler's delayed messages 90 and 80, timed so the splash
 * lasts about three seconds in total. The versionInfo field is shared with showErrorDialog, which
 * uses it to decide which request a retry restarts from. Pending messages and tagged requests are
 * dropped in onDestroy so nothing navigates after the activity is gone.
 */
package com.elrevex.enterprisehouse100.activity

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.TextView

import com.nostra13.universalimageloader.core.ImageLoader
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.app.EnterpriseApplication
import com.elrevex.enterprisehouse100.app.EnterpriseService
import com.elrevex.enterprisehouse100.db.DbManager
import com.elrevex.enterprisehouse100.bean.AppSkin.AppSkins
import com.elrevex.enterprisehouse100.bean.CheckVersion
import com.elrevex.enterprisehouse100.bean.user.UserInfo
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.dialog.UpdateDialog
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.unified.permission.UserPermissionActivity
import com.elrevex.enterprisehouse100.util.AnalyticsUtil
import com.elrevex.enterprisehouse100.util.DeviceUtils
import com.elrevex.enterprisehouse100.util.PreferenceUtil
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils

class WelcomeActivityKT:AppCompatActivity() {

    /**
     * Assigned in onCreate before checkVersion runs, so the query, update and insert calls in the
     * version callback see a value.
     */
    private var database: DbManager? = null
    /**
     * The three tags mark the version, skin and user requests so onDestroy can cancel each of them
     * by name.
     */
    private val checkVersionTag: String = javaClass.simpleName + "_check_version"
    private val appConfigTag = javaClass.simpleName + "_get_app_config"
    private val userInfoTag = javaClass.simpleName+"_get_user_info"
    /**
     * Stays null until a version response with data arrives. While it is null, a retry from the
     * error dialog goes back to checkVersion instead of loadAppSkins.
     */
    private var versionInfo:CheckVersion? = null
    /**
     * Fixed when the activity object is created, 3000 ms ahead, matching the fade duration.
     * getRemainingSplashTime measures against this point.
     */
    private val splashEndTime : Long = System.currentTimeMillis() + 3000
    /**
     * Message 90 only checks index 0 (write storage). Message 80 checks indexes 0 and 2 (phone
     * state). All three are requested together with request code 100.
     */
    private val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)

    /**
     * Both messages are posted with the remaining splash time as delay, so a fast network still
     * waits for the fade to end.
     */
    private val handler: Handler = object :Handler(){

        override fun handleMessage(msg: Message) {
            when(msg.what){
                // First launch: clears the first-start flag so later launches take the token path,
                // opens the guide, and may request permissions before finishing.
                90 -> {
                    PreferenceUtil.putBoolean(this@WelcomeActivityKT, "EnterPrise_first_start", "isFirstStart", false)
                    val change = Intent(this@WelcomeActivityKT, GuideActivity::class.java)
                    startActivity(change)
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (!UserPermissionActivity.hasPermission(this@WelcomeActivityKT, permissions[0])) {
                            requestPermissions(permissions, 100)
                        }
                    }
                    finish()
                }
                // Sent when there is no token or after user info loads. On API 23+ with both
                // permissions granted, or below API 23, it opens the banner screen. Otherwise it
                // opens MainActivityKT and asks for the permissions.
                80 -> {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (UserPermissionActivity.hasPermission(this@WelcomeActivityKT, permissions[0]) &&
                                UserPermissionActivity.hasPermission(this@WelcomeActivityKT, permissions[2])) {
                            val mainIntent = Intent(this@WelcomeActivityKT, AppBannerActivity::class.java)
                            startActivity(mainIntent)
                        } else {
                            val intent = Intent(this@WelcomeActivityKT, MainActivityKT::class.java)
                            startActivity(intent)
                            // Both branches request the permissions. The rationale case only adds
                            // a toast first.
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(this@WelcomeActivityKT, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    && !ActivityCompat.shouldShowRequestPermissionRationale(this@WelcomeActivityKT, Manifest.permission.READ_PHONE_STATE)) {
                                requestPermissions(permissions, 100)
                            } else {
                                ToastUtils.show(this@WelcomeActivityKT, "请同意云途使用存储功能，否则某些业务将无法使用！")
                                requestPermissions(permissions, 100)
                            }
                        }
                    } else {
                        val mainIntent = Intent(this@WelcomeActivityKT, AppBannerActivity::class.java)
                        startActivity(mainIntent)
                    }
                    // Reached in every branch, so the welcome screen never stays on the back
                    // stack.
                    finish()
                }
                else -> {
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        startService(Intent(this, EnterpriseService::class.java))
        this.database = DbManager.getInstance(this)
        startSplashAnimation()
        // Starts the request chain. Everything after the splash depends on this callback or its
        // error retry.
        checkVersion()
    }

    override fun onResume() {
        super.onResume()
        AnalyticsUtil.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        AnalyticsUtil.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing every pending 80/90 message stops a delayed navigation from firing after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null)
        // Cancelling by tag keeps callbacks from opening dialogs or activities on a destroyed
        // activity.
        RequestFactory.getInstance().cancelTag(checkVersionTag)
        RequestFactory.getInstance().cancelTag(appConfigTag)
        RequestFactory.getInstance().cancelTag(userInfoTag)
        ImageLoader.getInstance().clearMemoryCache()
        AnalyticsUtil.onPageDestroy(this)
    }

    /**
     * 启动闪屏动画
     */
    private fun startSplashAnimation() {
        //透明度动画
        var mAlphaAnimation: AlphaAnimation = AlphaAnimation(0.2F, 1.0F)
        mAlphaAnimation.duration = 3000L
        var splashView = findViewById<ImageView>(R.id.iv_splash)
        splashView.animation = mAlphaAnimation
        // The image and the text each get their own animation object, both fading from 0.2 to 1.0
        // alpha over 3000 ms.
        mAlphaAnimation.start()

        var mAlphaAnimation1: AlphaAnimation = AlphaAnimation(0.2F, 1.0F)
        mAlphaAnimation1.duration = 3000L
        var mErrorNotify = findViewById<TextView>(R.id.tv_text)
        mErrorNotify.animation = mAlphaAnimation1
        mAlphaAnimation1.start()
    }
    //计算闪屏时间
    private fun getRemainingSplashTime(): Long{
        // Can be negative when the requests took longer than three seconds. Handler clamps a
        // negative delay to zero, so the message is delivered at once.
        return this.splashEndTime - System.currentTimeMillis()
    }

    /**
     * 检查版本更新
     */
    private fun checkVersion() {
        RequestFactory.get<ResultResponse<CheckVersion>>(ApiUrls.appUpdateLogUrl).tag(checkVersionTag).params("source_type", "Android")
                .execute(object : DialogCallback<ResultResponse<CheckVersion>>(this@WelcomeActivityKT) {

                    override fun onSuccess(response: HttpResponse<ResultResponse<CheckVersion>>) {
                        versionInfo = response.body().data
                        // A missing payload or a version number of 0 skips all update handling and
                        // nothing is written to the database.
                        if (versionInfo == null || versionInfo?.android_num == 0) {
                            // 直接进入
                            checkFirstStart()
                            return
                        }
                        //选取本地数据库存储的版本信息，没有数据的话进行插入动作
                        var versionData: List<CheckVersion>? = database?.query(CheckVersion::class.java, "android_num=?", arrayOf("" + versionInfo?.android_num))
                        if(versionData != null && versionData?.size != 0){
                            //版本号比最新的小，检测是否进行版本更新
                            if (versionInfo!!.android_num > DeviceUtils.getVersionCode(this@WelcomeActivityKT)) {
                                // A temporary update shows the dialog on every launch, whatever
                                // the stored flag says. No dismiss listener is passed here, so
                                // this path does not continue to checkFirstStart.
                                if("temporary_update" == versionInfo?.update_type){
                                    versionInfo?.let {
                                        it.isShow = true
                                    }
                                    UpdateDialog(this@WelcomeActivityKT, versionInfo).show()
                                }
                                else{
                                    // The stored isShow is false only if the dialog was never
                                    // shown for this version. After it is shown, the update below
                                    // saves true, so the next launch skips the dialog.
                                    if(!versionData!![0].isShow){
                                        // 预登陆显示版本更新的dialog
                                        versionInfo?.let {
                                            it.isShow = true
                                        }
                                        UpdateDialog(this@WelcomeActivityKT, versionInfo, object: UpdateDialog.DismissListener{
                                            override fun onDismiss() {
                                                checkFirstStart()
                                            }
                                        }).show()
                                    }
                                    else{
                                        // Keeps the flag true so the update below does not reset
                                        // the stored row to unshown.
                                        versionInfo?.isShow = true
                                        checkFirstStart()
                                    }
                                }

                            }
                            else{
                                checkFirstStart()
                            }
                            //更新数据库中的版本信息
                            database?.update(CheckVersion::class.java, versionInfo, versionData!![0].id)
                            return
                        }

                        // First time this version number is seen: same comparison as above, but
                        // the dialog is shown without looking at any stored flag.
                        if (versionInfo!!.android_num > DeviceUtils.getVersionCode(this@WelcomeActivityKT)) {
                            // 预登陆显示版本更新的dialog
                            versionInfo?.let {
                                it.isShow = true
                            }
                            UpdateDialog(this@WelcomeActivityKT, versionInfo, object: UpdateDialog.DismissListener{
                                override fun onDismiss() {
                                    checkFirstStart()
                                }
                            }).show()
                        }
                        else{
                            checkFirstStart()
                        }
                        // Inserting the row sends the next launch into the stored-row branch. That
                        // branch reads isShow to avoid showing the dialog twice.
                        database?.insert(versionInfo)
                    }

                    override fun onError(response: HttpResponse<ResultResponse<CheckVersion>>) {
                        // versionInfo is still null after a failed check, so "reconnect" calls
                        // checkVersion again.
                        showErrorDialog(response.exception.message, "退出云途", "重新连接")
                    }
                })
    }

    /**
     * 根据是否首次启动和登录状态决定下一步
     */
    private fun checkFirstStart() {
        //如果是第一次打开
        if(PreferenceUtil.getBoolean(this@WelcomeActivityKT,"EnterPrise_first_start","isFirstStart",true)){

            handler.sendEmptyMessageDelayed(90, getRemainingSplashTime())
        }
        else{

            val token = PreferenceUtil.getString(this@WelcomeActivityKT,"EnterPrise_UserLogin","UserToken", "")
            // With no saved token, the skin and user requests are skipped and the handler picks
            // the next screen once the splash ends.
            if(StringUtils.isEmpty(token)){
                //用户安全需要退出重新登录
                handler.sendEmptyMessageDelayed(80, getRemainingSplashTime())
            }
            else{
                //进行皮肤，用户信息的加载动作
                loadAppSkins()
            }
        }
    }

    /**
     * 获取授权后APP相关配置
     */
    private fun loadAppSkins() {
        // Needs the stored login. A 401 answer means the session has expired, so the user is sent
        // to login instead of an error dialog.
        RequestFactory.get<ResultResponse<AppSkins>>(ApiUrls.appSkinsUrl).tag(appConfigTag)
                .execute(object : DialogCallback<ResultResponse<AppSkins>>(this@WelcomeActivityKT) {
                    override fun onSuccess(response: HttpResponse<ResultResponse<AppSkins>>) {
                        // Skins are saved before user info is fetched, so both are loaded by the
                        // time message 80 navigates.
                        AppSkins.saveAppSkins(this@WelcomeActivityKT, response.body().data)
                        loadUserInfo()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<AppSkins>>) {
                        if (response.code() == 401) {
                            ToastUtils.show(this@WelcomeActivityKT, "登录已过期，请重新登录")
                            val intent = Intent(this@WelcomeActivityKT, LoginActivityKT::class.java)
                            startActivity(intent)
                            finish()
                        } else {
                            showErrorDialog(response.exception.message, "退出云途", "重新连接")
                        }
                    }
                })
    }

    /**
     * 获取用户相关信息
     */
    private fun loadUserInfo() {
        // The app version, OS version and device model are sent as query parameters with the
        // user-center request.
        RequestFactory.get<ResultResponse<UserInfo>>(ApiUrls.userCenterUrl).tag(userInfoTag)
                .params("app_version", DeviceUtils.getVersionName(this))
                .params("system_version", DeviceUtils.getOsVersion())
                .params("system_type", DeviceUtils.getDeviceModel())
                .execute(object : DialogCallback<ResultResponse<UserInfo>>(this@WelcomeActivityKT) {
                    override fun onSuccess(response: HttpResponse<ResultResponse<UserInfo>>) {
                        val userInfo = response.body().data
                        AnalyticsUtil.setUserCell(userInfo.cell)
                        EnterpriseApplication.bindUserInfo(this@WelcomeActivityKT, userInfo)
                        // Binds the user to the application and saves it before the login flag is
                        // set, so the next screen can read both.
                        UserInfo.saveUserInfo(this@WelcomeActivityKT, userInfo)
                        //将登陆状态保存到本地
                        PreferenceUtil.putBoolean(this@WelcomeActivityKT, "EnterPrise_UserLogin", "IsLogin", true)
                        //用户登陆成功事件统计
                        AnalyticsUtil.onEvent(this@WelcomeActivityKT, "WelcomeActivity_login")
                        //不是新用户了
                        PreferenceUtil.put(this@WelcomeActivityKT, "EnterPrise_UserLogin", "NewUser", false)
                        // Continues to the same 80 branch as the no-token path, now with user data
                        // and the login flag stored.
                        handler.sendEmptyMessageDelayed(80, getRemainingSplashTime())
                    }

                    override fun onError(response: HttpResponse<ResultResponse<UserInfo>>) {
                        // Same 401 handling as the skin request: the stored session is rejected,
                        // so the screen is replaced by login.
                        if (response.code() == 401) {
                            ToastUtils.show(this@WelcomeActivityKT, "登录已过期，请重新登录")
                            val intent = Intent(this@WelcomeActivityKT, LoginActivityKT::class.java)
                            startActivity(intent)
                            finish()
                        }else {
                            showErrorDialog(response.exception.message, "退出云途", "重新连接")
                        }
                    }
                })
    }

    /**
     * 显示错误消息dialog
     */
    private fun showErrorDialog(message: String?, clickText: String?, reconnectText: String?) {
        // The dialog's flags are passed as false. The first button closes the screen and the
        // second retries. If versionInfo is set, a failure in loadUserInfo restarts from
        // loadAppSkins, so the skins are fetched again before user info.
        DialogUtils.showConfirmDialog(this, false, false, message, clickText, reconnectText, DialogInterface.OnClickListener { dialogInterface, i ->
            dialogInterface.dismiss()
            finish()
        }, DialogInterface.OnClickListener { dialogInterface, i ->
            dialogInterface.dismiss()
            if (versionInfo == null) {
                checkVersion()
            } else {
                loadAppSkins()
            }
        })
    }

}
