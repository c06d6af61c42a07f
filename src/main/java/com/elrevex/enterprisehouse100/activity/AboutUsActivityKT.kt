/*
 * Shows the installed version name, handles taps on the about, agreement, feedback, logout and
 * update rows, and asks the server whether a newer build exists. onCreate sets the layout,
 * registers this activity as the listener for each row through initViews, then starts the version
 * request through onSureClicked. The update link is made visible only when that request reports a
 * build number above the installed version code. Tapping it calls onResetClicked, which opens a
 * web page with a VIEW intent. Logout clears analytics identity and login state, then broadcasts
 * locally before closing the screen.
 */
package com.elrevex.enterprisehouse100.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.TextView
import com.growingio.android.sdk.collection.GrowingIO
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.app.EnterpriseApplication
import com.elrevex.enterprisehouse100.bean.CheckVersion
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.util.AnalyticsUtil
import com.elrevex.enterprisehouse100.util.DeviceUtils
import com.elrevex.enterprisehouse100.util.PreferenceUtil
import com.elrevex.enterprisehouse100.view.ToolbarHelper

class AboutUsActivityKT : BaseActivity() {
    /**
     * Label attached to the version request so it can be told apart from other requests; built
     * from the runtime class name, e.g. AboutUsActivityKT_check_version.
     */
    private val checkVersionTag: String = javaClass.simpleName + "_check_version"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        initViews()
        // Runs after setContentView because the success callback looks up the update view in this
        // layout.
        onSureClicked()
    }

    private fun initViews() {
        // The toolbar also gets this activity as its listener, so onClick's toolbar_iv_left branch
        // closes the screen.
        ToolbarHelper(this as Activity).setTitle("关于我们", this)

        val textView = findViewById(R.id.about_us_tv_version) as TextView
        textView.text = DeviceUtils.getVersionName(this)

        findViewById<View>(R.id.about_us_rl_about).setOnClickListener(this)
        findViewById<View>(R.id.about_us_rl_agreement).setOnClickListener(this)
        findViewById<View>(R.id.about_us_rl_feedback).setOnClickListener(this)
        findViewById<View>(R.id.about_us_tbv_logout).setOnClickListener(this)
        findViewById<View>(R.id.about_us_tv_update).setOnClickListener(this)
    }

    /**
     * Any id not listed here falls through with no action.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbar_iv_left -> finish()
            R.id.about_us_rl_about -> {
                startActivity(Intent(this, AboutUsTextActivityKT::class.java))
            }
            R.id.about_us_rl_agreement -> {
                val intent = Intent(this, MyWebActivityKT::class.java)
                intent.putExtra("hasTitle", true)
                intent.putExtra("canZoom", true)
                intent.putExtra("zoom", 130)
                intent.putExtra("title", "用戶协议")
                // The agreement page is not bundled; it is loaded from the server path appended to
                // ApiUrls.baseUrl.
                intent.putExtra("url", ApiUrls.baseUrl + "home/user_deal")
                startActivity(intent)
            }
            R.id.about_us_rl_feedback -> {
                startActivity(Intent(this, FeedbackActivityKT::class.java))
            }
            // Analytics identity, the logged-out flag and the auth header are all cleared before
            // the broadcast, so any receiver of it already finds the user logged out.
            R.id.about_us_tbv_logout -> { // 退出登录
                AnalyticsUtil.reset(this)
                GrowingIO.getInstance().clearUserId()

                PreferenceUtil.setLoggedOut(this, true)
                EnterpriseApplication.getInstance().clearAuthHeader()
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.elrevex.enterprisehouse100.user.out.login"))
                finish()
            }
            R.id.about_us_tv_update -> {
                onResetClicked()
            }
        }
    }

    /**
     * 获取最新版本信息
     */
    private fun onSureClicked() {
        // GET with source_type=Android; DialogCallback is given this activity.
        RequestFactory.get<ResultResponse<CheckVersion>>(ApiUrls.appUpdateLogUrl)
                .tag(checkVersionTag)
                .params("source_type", "Android")
                .execute(object : DialogCallback<ResultResponse<CheckVersion>>(this) {
                    override fun onSuccess(response: HttpResponse<ResultResponse<CheckVersion>>) {
                        val updaterecs = response.body().data

                        // A null data field leaves the link as it is. Otherwise, for example,
                        // android_num 12 against installed code 11 shows the link, while 11
                        // against 11 does not.
                        if (updaterecs != null && updaterecs.android_num > DeviceUtils.getVersionCode(this@AboutUsActivityKT)) {
                            with(findViewById(R.id.about_us_tv_update) as TextView) {
                                visibility = View.VISIBLE
                                // Assigning flags replaces every paint flag with underline alone,
                                // which drops anti-aliasing; the next line turns it back on.
                                getPaint().flags = Paint.UNDERLINE_TEXT_FLAG //下划线
                                getPaint().isAntiAlias = true//抗锯齿
                            }
                        }
                    }

                    // Errors are ignored, so a failed check simply leaves the update link
                    // untouched.
                    override fun onError(response: HttpResponse<ResultResponse<CheckVersion>>) {
                    }
                })
    }

    private fun onResetClicked() {
        val intent = Intent()
        intent.action = "android.intent.action.VIEW"
        val content_url = Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.elrevex.enterprisehouse100")
        intent.data = content_url
        // Started through activityContext from BaseActivity rather than through this.
        activityContext.startActivity(intent)
    }
}
