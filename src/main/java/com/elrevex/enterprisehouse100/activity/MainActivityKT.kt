/*
 * Hosts the main screen: four bottom tabs, each backed by a fragment that is created the first
 * time its tab is picked and then shown or hidden inside fl_container. Local broadcasts are turned
 * into synthetic onActivityResult calls with fixed request codes, which are passed to every
 * attached fragment so the tabs can refresh. When the user is logged in, the push registration id
 * is posted to the server at startup, on a new-id broadcast and after login. Back presses use a
 * two-second double-press window, cleared by a delayed handler message 999. Process-wide flags
 * live in the companion object.
 */
package com.elrevex.enterprisehouse100.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.jpush.android.api.JPushInterface

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.app.ActivityStack
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.bean.user.UserLogin
import com.elrevex.enterprisehouse100.fragment.ApprovalFragmentKT
import com.elrevex.enterprisehouse100.fragment.MineFragmentKT
import com.elrevex.enterprisehouse100.fragment.ServiceFragmentKT
import com.elrevex.enterprisehouse100.fragment.SquareFramgent
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.util.AnalyticsUtil
import com.elrevex.enterprisehouse100.util.PreferenceUtil
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils

/**
 * 主界面
 */
class MainActivityKT : BaseActivity() {

    /**
     * Both icon tables are indexed by tab position 0–3; the selected tab gets its pressIcons entry
     * and every other tab gets its normalIcons entry, so the order must match the rl_tab_N layout
     * ids.
     */
    private val pressIcons = intArrayOf(R.mipmap.main_icon_home_press, R.mipmap.main_icon_square_press, R.mipmap.main_icon_approval_press, R.mipmap.main_icon_mine_press)
    private val normalIcons = intArrayOf(R.mipmap.main_icon_home_normal, R.mipmap.main_icon_square_normal, R.mipmap.main_icon_approval_normal, R.mipmap.main_icon_mine_normal)
    /**
     * Filled by initTabViews; isLightColor dereferences these with !!, so they must be populated
     * before any tab is selected.
     */
    private val tabTexts: Array<TextView?> = arrayOfNulls(4)
    private val tabIcons: Array<ImageView?> = arrayOfNulls(4)
    private val tabViews: Array<View?> = arrayOfNulls(4)

    private var newUser: Boolean = false
    private var pendingNewUser: Boolean = false
    /**
     * A fragment is created on the first selection of its tab and kept for the life of the
     * activity, so switching tabs hides and shows it instead of recreating it.
     */
    private val fragments: Array<Fragment?> = arrayOfNulls(4)
    /**
     * -1 means no tab is shown yet; isLightColor uses this to add the first fragment without
     * hiding anything.
     */
    private var currentTab = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Reset before isLightColor(0) so the first selection is not skipped by the equality check
        // and takes the add-only branch.
        currentTab = -1
        disableSwipeBack()
        releaseVelocityTracker()
        // Must run before isLightColor, which reads the view arrays filled here.
        initTabViews()
        if (savedInstanceState != null) {
            // Fragments restored from saved state are dropped so the tabs are built fresh.
            val transaction = supportFragmentManager.beginTransaction()
            // The removal is committed allowing state loss; the fresh tab 0 fragment is then added
            // by isLightColor(0) further down.
            supportFragmentManager.fragments?.forEach { if (it != null) transaction.remove(it) }
            transaction.commitAllowingStateLoss()
        }
        isLightColor(0)
        // Sends nothing unless isLoggedIn is true.
        uploadRegId()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration made during onCreate, so the receiver does not outlive the
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver)
    }

    /**
     * 注册广播
     */
    private fun releaseVelocityTracker() {
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app
        // through that manager arrive; the approval.new.message action is registered but the
        // receiver ignores it.
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.elrevex.enterprisehouse100.approval.new.regid")
        intentFilter.addAction("com.elrevex.enterprisehouse100.approval.new.message")
        intentFilter.addAction("com.elrevex.enterprisehouse100.update.user.info")
        intentFilter.addAction("com.elrevex.enterprisehouse100.update.company.info")
        intentFilter.addAction("com.elrevex.enterprisehouse100.update.app.config")
        intentFilter.addAction("com.elrevex.enterprisehouse100.create.new.company")
        intentFilter.addAction("com.elrevex.enterprisehouse100.user.out.login")
        intentFilter.addAction("com.elrevex.enterprisehouse100.user.login.success")
        intentFilter.addAction("com.elrevex.enterprisehouse100.approval.new.approval")
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, intentFilter)
    }

    /**
     * 初始化底部加载数据
     */
    private fun initTabViews() {
        for (i in 0..3) {
            // Ids are resolved by name, e.g. i = 2 looks up "rl_tab_2", "iv_tab_2" and "tv_tab_2";
            // the layout must define all twelve, because a null result fails the non-null casts
            // below.
            this.tabViews[i] = findViewById(resources.getIdentifier(
                    "rl_tab_$i", "id", packageName))
            this.tabIcons[i] = findViewById(resources.getIdentifier(
                    "iv_tab_$i","id", packageName)) as ImageView
            this.tabTexts[i] = findViewById(resources.getIdentifier(
                    "tv_tab_$i", "id", packageName)) as TextView
            // Clicks go to onClick, which maps rl_tab_N to isLightColor(N).
            this.tabViews[i]!!.setOnClickListener(this)
        }
    }


    /**
     * 首页四个按钮点击事件
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.rl_tab_0 -> this.isLightColor(0)
            R.id.rl_tab_1 -> this.isLightColor(1)
            R.id.rl_tab_2 -> this.isLightColor(2)
            R.id.rl_tab_3 -> this.isLightColor(3)
        }
    }

    /**
     * 首页选择模块(高亮区别)
     * @param currentTab 当前选中的tab
     */
    fun isLightColor(currentTab: Int) {
        // Reselecting the current tab does nothing, so no fragment transaction is issued.
        if (this.currentTab != currentTab) {
            for (i in 0..3) {
                this.tabTexts[i]!!.setTextColor(ContextCompat.getColor(this, R.color.text_main_dark_gray))
                this.tabIcons[i]!!.setImageResource(this.normalIcons[i])
            }
            this.tabTexts[currentTab]!!.setTextColor(ContextCompat.getColor(this, R.color.text_red))
            this.tabIcons[currentTab]!!.setImageResource(this.pressIcons[currentTab])
            // Each new fragment gets a bundle carrying its tag and index; tab 2 is built with
            // newFragment, the others with newInstance.
            if (this.fragments[currentTab] == null) {
                val bundle = Bundle()
                when (currentTab) {
                    0 -> {
                        bundle.putString("tag", "ServiceFragmentKT")
                        bundle.putInt("index" , 0)
                        this.fragments[currentTab] = ServiceFragmentKT().newInstance(bundle)
                    }

                    1 -> {
                        bundle.putString("tag", "SquareFramgent")
                        bundle.putInt("index" , 1)
                        this.fragments[currentTab] = SquareFramgent().newInstance(bundle)
                    }

                    2 -> {
                        bundle.putString("tag", "ApprovalFragmentKT")
                        bundle.putInt("index" , 2)
                        this.fragments[currentTab] = ApprovalFragmentKT().newFragment(bundle)
                    }

                    3 -> {
                        bundle.putString("tag", "MineFragmentKT")
                        bundle.putInt("index" , 3)
                        this.fragments[currentTab] = MineFragmentKT().newInstance(bundle)
                    }
                }
            }

            // Three cases: the very first tab only adds; a fragment already added hides the old
            // tab and shows it; a fragment not yet added hides the old tab and adds it. Example:
            // start on 0, tap 3 and fragment 3 is created and added while 0 is hidden; tap 0 again
            // and 3 is hidden, 0 shown.
            if (this.currentTab == -1) {
                supportFragmentManager.beginTransaction().add(R.id.fl_container, this.fragments[currentTab]).commitAllowingStateLoss()
            } else if (this.fragments[currentTab]!!.isAdded) {
                supportFragmentManager.beginTransaction().hide(this.fragments[this.currentTab]).show(this.fragments[currentTab]).commitAllowingStateLoss()
            } else {
                supportFragmentManager.beginTransaction().hide(this.fragments[this.currentTab]).add(R.id.fl_container, this.fragments[currentTab]).commitAllowingStateLoss()
            }
            // Updated only after the transaction, so the hide calls above still refer to the
            // previous tab.
            this.currentTab = currentTab
        }
    }

    /**
     * 双击退出
     */
    override fun onBackPressed() {
        // On tab 1 the square fragment gets first claim on back and consumes the press when
        // canGoBack is true; the cast holds because isLightColor always stores a SquareFramgent at
        // index 1.
        if (this.currentTab == 1) {
            if ((this.fragments[this.currentTab] as SquareFramgent).canGoBack()) {
                return
            }
        }
        // The first press sets the flag and schedules message 999 for 2000 ms later to clear it; a
        // second press inside that window exits.
        if (!this.backPressedOnce) {
            this.backPressedOnce = true
            ToastUtils.show(this, "再按一次退出示例商城")
            this.handler.sendEmptyMessageDelayed(999, (2 * 1000).toLong())
        } else {
            this.exitApp()
        }
    }

    /**
     * 退出应用程序
     */
    private fun exitApp() {
        // Marks the app as not running and reports the exit before finishing every activity held
        // by ActivityStack.
        PreferenceUtil.setAppRunning(this, false)
        AnalyticsUtil.onAppExit(this)
        ActivityStack.getInstance().finishAll()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The result is handed to every fragment in the manager, not only the one that asked;
        // masking keeps the low 16 bits, so codes such as 2000 or 6000 arrive unchanged.
        val fragments = this.supportFragmentManager.fragments
        if (fragments != null) {
            for (fragment in fragments) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode and 0xffff, resultCode, data)
                }
            }
        }
    }

    /**
     * Maps actions to request codes delivered with RESULT_OK and an empty Intent: user info 2000,
     * company info 3000, app config 3100, new company 4000, logout 5000, login success 6000, which
     * also re-uploads the registration id first.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action != "com.elrevex.enterprisehouse100.approval.new.message") {
                if (action == "com.elrevex.enterprisehouse100.approval.new.regid") {
                    uploadRegId()

                } else if (action == "com.elrevex.enterprisehouse100.update.user.info") {
                    onActivityResult(2000, Activity.RESULT_OK, Intent())

                } else if (action == "com.elrevex.enterprisehouse100.update.company.info") {
                    onActivityResult(3000, Activity.RESULT_OK, Intent())

                } else if (action == "com.elrevex.enterprisehouse100.update.app.config") {
                    onActivityResult(3100, Activity.RESULT_OK, Intent())

                } else if (action == "com.elrevex.enterprisehouse100.create.new.company") {
                    onActivityResult(4000, Activity.RESULT_OK, Intent())

                } else if (action == "com.elrevex.enterprisehouse100.user.out.login") {
                    onActivityResult(5000, Activity.RESULT_OK, Intent())

                } else if (action == "com.elrevex.enterprisehouse100.user.login.success") {
                    uploadRegId()
                    onActivityResult(6000, Activity.RESULT_OK, Intent())

                } else if (action == "com.elrevex.enterprisehouse100.approval.new.approval") {
                    Log.e(className, "收到了APPROVAL广播!")
                    // A new approval switches to the approval tab at index 2.
                    isLightColor(2)
                }
            }
        }
    }

    private fun uploadRegId() {
        if (isLoggedIn()) {
            // The stored registration id is used when present; only an empty stored value falls
            // back to the id reported by the JPush SDK.
            var regId = PreferenceUtil.getString(this, "EnterPrise_JPush_RegId", "JPush_RegId", "")
            if (StringUtils.isEmpty(regId)) {
                regId = JPushInterface.getRegistrationID(this)
            }
            // Sent as appinstance[app_identifier]; both callbacks are empty, so success and
            // failure have no effect here.
            RequestFactory.post<ResultResponse<Void>>(ApiUrls.appInstancesUrl)
                    .params("appinstance[app_identifier]", regId)
                    .execute(object : DialogCallback<ResultResponse<Void>>(this) {
                        override fun onSuccess(response: HttpResponse<ResultResponse<Void>>) {

                        }

                        override fun onError(response: HttpResponse<ResultResponse<Void>>) {

                        }
                    })
        }
    }

    /**
     *  是否已经登录
     */
    fun isLoggedIn(): Boolean {
        val userLogin = UserLogin.getUserLogin<UserLogin>(this)
        // Requires both a non-empty token and the isLogin flag.
        return StringUtils.isNotEmpty(userLogin.token) && userLogin.isLogin
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (null != intent) {
            // A missing extra reads as false, which clears the new-user state left by an earlier
            // intent; setHasNewUser writes the companion flag that getHasNewUser exposes.
            this.newUser = intent.getBooleanExtra("new_user", false)
            this.pendingNewUser = this.newUser
            setHasNewUser(this.newUser)
        }
    }


    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Ends the double-press window opened in onBackPressed.
                999 -> backPressedOnce = false
            }
        }
    }

    private var backPressedOnce = false

    /**
     * These flags belong to the class rather than to one activity instance, so they keep their
     * values across activity recreation for as long as the process lives; firstRun starts true and
     * changes only through setFirstRun.
     */
    companion object
    {

        // 标记是否是新用户
        private var hasNewUser = false

        // 标记是否首次运行
        private var firstRun = true

        fun setHasNewUser(hasNewUser: Boolean) {
            this.hasNewUser = hasNewUser
        }

        fun getHasNewUser() = hasNewUser

        fun setFirstRun(firstRun: Boolean) {
            this.firstRun = firstRun
        }

        fun getFirstRun() = firstRun
    }
}
