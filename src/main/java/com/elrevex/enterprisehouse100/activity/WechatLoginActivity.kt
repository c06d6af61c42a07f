/*
 * Links a WeChat account to a phone-number login: the WeChat profile arrives as an intent extra,
 * the user types a phone number and a verification code, and the login button starts a chain of
 * requests. The chain runs sign-in, then binding the WeChat openid, then saving the skin
 * configuration, then loading user info, and the last step opens the main screen. Each step starts
 * only from the success callback of the one before, so the order is fixed. The codeSent flag and
 * the countdown timer drive the code button, phoneValid and codeValid gate the login button, and
 * userLogin decides whether a later login tap repeats sign-in.
 */
package com.elrevex.enterprisehouse100.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.nostra13.universalimageloader.core.ImageLoader
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.app.EnterpriseApplication
import com.elrevex.enterprisehouse100.bean.AppSkin.AppSkins
import com.elrevex.enterprisehouse100.bean.WechatUser
import com.elrevex.enterprisehouse100.bean.user.UserInfo
import com.elrevex.enterprisehouse100.bean.user.UserLogin
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.exception.MyResponseException
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.util.AnalyticsUtil
import com.elrevex.enterprisehouse100.util.DeviceUtils
import com.elrevex.enterprisehouse100.util.Md5Utils
import com.elrevex.enterprisehouse100.util.PreferenceUtil
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.util.Validator
import com.elrevex.enterprisehouse100.view.CircleImageView
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper

import java.io.Serializable

class WechatLoginActivity : BaseActivity(){

    /**
     * Set once in onCreate from the "WechatUser" extra, and read for the nickname, the avatar URL
     * and the openid sent when binding.
     */
    private var wechatUser: WechatUser? = null
    /**
     * Both flags only mean that the field is non-empty, and onResetClicked reads them together;
     * the phone format is checked later, when the login button is tapped.
     */
    private var phoneValid: Boolean = false
    private var codeValid: Boolean = false
    /**
     * True from a successful text-code request until the countdown ends; onSureClicked reads it to
     * pick the code button's look.
     */
    private var codeSent: Boolean = false

    /**
     * Holds the sign-in result. While it is non-null, a login tap skips straight to
     * fetchUserInfoRequest; a failed bind sets it back to null.
     */
    private var userLogin : UserLogin?= null
    /**
     * Captured from the input fields on each login tap, then sent by loginByPhone.
     */
    private var phone : String = ""
    private var code: String = ""

    /**
     * Each tag is the class's simple name plus a suffix, for example "WechatLoginActivity_login",
     * and is attached to the matching request.
     */
    private val getCodeTag    = javaClass.simpleName + "_get_code"
    private val loginTag      = javaClass.simpleName + "_login"
    private val bindingTag    = javaClass.simpleName + "_binding"
    private val appConfigTag  = javaClass.simpleName + "_get_app_config"
    private val userInfoTag   = javaClass.simpleName + "_get_user_info"

    /**
     * Runs for 60,000 ms and ticks every 1,000 ms, timing how long the text-code button stays
     * disabled.
     */
    private val countDownTimer: CountDownTimer = object : CountDownTimer(1000 * 60L, 1000L) {
        override fun onTick(millisUntilFinished: Long) {
            val wechat_tbv_code = findViewById<TextBorderView>(R.id.wechat_tbv_code)
            // Integer division turns the remaining milliseconds into whole seconds, so 42,700 ms
            // shows as "42".
            wechat_tbv_code.text = (millisUntilFinished / 1000).toString() + ""
        }

        override fun onFinish() {
            // Clearing codeSent before calling onSureClicked makes it restore the enabled button
            // and hide the voice option.
            this@WechatLoginActivity.codeSent = false
            this@WechatLoginActivity.onSureClicked()
        }
    }

    override fun onDestroy() {
        // Cancelling before super.onDestroy stops any later tick from looking up views of a
        // destroyed activity.
        countDownTimer.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wechat_login)

        // Without the extra the activity shows a toast and finishes, so initViews never runs and
        // no listener is attached.
        if (intent != null && intent.extras != null && intent.hasExtra("WechatUser")) {
            wechatUser = intent.extras!!.get("WechatUser") as WechatUser
            initViews()
        } else {
            ToastUtils.show(this, "")
            finish()
        }
    }

    private fun initViews() {
        ToolbarHelper(this).setTitle("", this)
        val wechat_tv_name = findViewById<TextView>(R.id.wechat_tv_name)
        wechat_tv_name.text = wechatUser?.nickname
        // Falls back to a bundled icon when the profile has no avatar URL.
        if (StringUtils.isNotEmpty(wechatUser?.headimgurl)) {
            ImageLoader.getInstance().displayImage(wechatUser?.headimgurl, findViewById<CircleImageView>(R.id.wechat_iv_head))
        } else {
            findViewById<CircleImageView>(R.id.wechat_iv_head).setImageResource(R.mipmap.wechat_icon)
        }

        // All four views route taps to this activity's onClick.
        findViewById<TextBorderView>(R.id.wechat_tbv_code).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.wechat_ll_code_voice).setOnClickListener(this)
        findViewById<ImageView>(R.id.wechat_iv_voice_tip).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.wechat_tbv_login).setOnClickListener(this)

        findViewById<EditText>(R.id.wechat_et_phone).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s : Editable?) {
                // Runs after every edit, so the login button tracks the field contents at once.
                phoneValid = !StringUtils.isEmpty(s.toString())
                onResetClicked()
            }
            override fun beforeTextChanged(s : CharSequence?, start : Int, count : Int, after : Int) {}
            override fun onTextChanged(s : CharSequence?, start : Int, before : Int, count : Int) {}
        })

        findViewById<EditText>(R.id.wechat_et_code).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s : Editable?) {
                codeValid = !StringUtils.isEmpty(s.toString())
                onResetClicked()
            }
            override fun beforeTextChanged(s : CharSequence?, start : Int, count : Int, after : Int) {}
            override fun onTextChanged(s : CharSequence?, start : Int, before : Int, count : Int) {}
        })
    }

    @Instrumented
    override fun onClick(v: View) {
        // The click is reported to the GrowingIO agent before it is dispatched by view id.
        VdsAgent.onClick(this, v)
        when (v.id) {
            R.id.toolbar_iv_left -> onBackPressed()
            R.id.wechat_iv_voice_tip -> {
                // Reads the stored contact phone, which defaults to empty when it is missing, and
                // shows it in a dialog.
                val contactNumber = PreferenceUtil.getString(this, "contact_phone", "contact_phone", "")
                DialogUtils.showDialog(this, -1, "", "" + contactNumber, "")
            }
            // Both code buttons share requestCode and differ only in the category sent, "voice" or
            // "text".
            R.id.wechat_ll_code_voice -> requestCode("voice")
            R.id.wechat_tbv_code -> requestCode("text")
            // The login button starts validation and then the request chain.
            R.id.wechat_tbv_login -> releaseVelocityTracker()
        }
    }

    /**
     * Checks emptiness first and then the phone format, so an empty field gets the "fill in phone"
     * message, not the "wrong format" one.
     */
    private fun requestCode(category: String) {
        val cellString = findViewById<EditText>(R.id.wechat_et_phone).text.toString()
        if (StringUtils.isEmpty(cellString)) {
            ToastUtils.show(this, "请填写手机号")
        } else if (!Validator.isPhoneNumber(cellString)) {
            ToastUtils.show(this, "请填写正确的手机号码")
        } else {
            sendVerificationCode(cellString, category)
        }
    }

    private fun sendVerificationCode(cell : String, category : String) {
        // The timestamp is in whole seconds, so 1,500 ms becomes 1. The same value goes into the
        // signature and into the parameters.
        val timestamp = System.currentTimeMillis() / 1000
        val sb = StringBuffer()
        // The signed string lists its keys alphabetically. app_key is part of the signature but is
        // not sent as a parameter.
        sb.append("app_key=" + Md5Utils.signKey)
            .append("&category=" + category)
            .append("&cell=" + cell)
            .append("&style=sign_in")
            .append("&timestamp=" + timestamp)

        RequestFactory.post<ResultResponse<*>>(ApiUrls.sendCodeUrl)
            .tag(getCodeTag)
            .params("category",  category)
            .params("cell",      cell)
            .params("style",     "sign_in")
            .params("timestamp", timestamp)
            .params("sign",      Md5Utils.md5(sb.toString()).toUpperCase())
            .execute(object : DialogCallback<ResultResponse<*>>(this@WechatLoginActivity, "") {
                override fun onSuccess(response : HttpResponse<ResultResponse<*>>) {
                    // Only a text code starts the countdown; a voice code just shows a toast and
                    // leaves the button as it was.
                    if ("text" == category) {
                        ToastUtils.show(this@WechatLoginActivity, "验证码已发送请注意查收")
                        codeSent = true
                        countDownTimer.start()
                        // Switches the UI at once to the disabled button with the voice option
                        // showing, before the first tick writes the seconds.
                        onSureClicked()
                    } else {
                        ToastUtils.show(this@WechatLoginActivity, "")
                    }
                }
                override fun onError(response : HttpResponse<ResultResponse<*>>) {
                    DialogUtils.showDialog(this@WechatLoginActivity, response.exception.message, "")
                }
            })
    }

    /**
     * Sets the code button and the voice option from codeSent. It is called after a text code
     * succeeds and again when the countdown finishes.
     */
    private fun onSureClicked() {
        if (codeSent) {
            findViewById<LinearLayout>(R.id.wechat_ll_code_voice).visibility = View.VISIBLE
            // Disabling the button blocks another text request during the countdown. onTick then
            // overwrites the text set here with the remaining seconds.
            findViewById<TextBorderView>(R.id.wechat_tbv_code).isEnabled = false
            findViewById<TextBorderView>(R.id.wechat_tbv_code).text = ""
            findViewById<TextBorderView>(R.id.wechat_tbv_code).setTextColor(ContextCompat.getColor(this@WechatLoginActivity, R.color.background_gray))
            findViewById<TextBorderView>(R.id.wechat_tbv_code).setBackgroundColor(ContextCompat.getColor(this@WechatLoginActivity, R.color.divide_gary_new))
        } else {
            // The voice option is hidden again until a text code has been sent.
            findViewById<LinearLayout>(R.id.wechat_ll_code_voice).visibility = View.GONE
            findViewById<TextBorderView>(R.id.wechat_tbv_code).isEnabled = true
            findViewById<TextBorderView>(R.id.wechat_tbv_code).text = ""
            findViewById<TextBorderView>(R.id.wechat_tbv_code).setTextColor(ContextCompat.getColor(this@WechatLoginActivity, R.color.text_main_blue))
            findViewById<TextBorderView>(R.id.wechat_tbv_code).setBackgroundColor(ContextCompat.getColor(this@WechatLoginActivity, R.color.white))
        }
    }

    /**
     * Turns the login button on only when both fields are non-empty; clearing either field turns
     * it off and grays it.
     */
    private fun onResetClicked() {
        if (phoneValid && codeValid) {
            findViewById<TextBorderView>(R.id.wechat_tbv_login).isEnabled = true
            findViewById<TextBorderView>(R.id.wechat_tbv_login).setBackgroundColor(ContextCompat.getColor(this@WechatLoginActivity, R.color.button_normal))
        } else {
            findViewById<TextBorderView>(R.id.wechat_tbv_login).isEnabled = false
            findViewById<TextBorderView>(R.id.wechat_tbv_login).setBackgroundColor(ContextCompat.getColor(this@WechatLoginActivity, R.color.button_gray))
        }
    }

    private fun releaseVelocityTracker() {
        // Reads both fields fresh on each tap instead of relying on the watcher flags, which only
        // track emptiness.
        phone = findViewById<EditText>(R.id.wechat_et_phone).text.toString()
        code = findViewById<EditText>(R.id.wechat_et_code).text.toString()
        if (StringUtils.isEmpty(phone)) {
            ToastUtils.show(this, "请填写手机号")
        } else if (!Validator.isPhoneNumber(phone)) {
            ToastUtils.show(this, "请填写正确的手机号码")
        } else if (StringUtils.isEmpty(code)) {
            ToastUtils.show(this, "验证码不能为空")
        } else {
            // Example: sign-in and binding succeed but the skin request fails. userLogin stays
            // set, so the next tap goes straight to the user-info step.
            if (userLogin == null) {
                loginByPhone()
            } else {
                fetchUserInfoRequest()
            }
        }
    }

    // 微信登录流程：一.手机号验证码登录 => 二.绑定微信 => 三.更新皮肤配置 => 四.拉取用户信息
    private fun loginByPhone() {
        RequestFactory.post<ResultResponse<UserLogin>>(ApiUrls.signInUrl)
            .tag(loginTag)
            .params("cell", phone)
            .params("code", code)
            .execute(object : DialogCallback<ResultResponse<UserLogin>>(this@WechatLoginActivity, "") {
                override fun onSuccess(response: HttpResponse<ResultResponse<UserLogin>>) {
                    // A result with a null body or an empty token does not advance the chain and
                    // shows a dialog instead.
                    userLogin = response.body().data
                    if (userLogin != null && StringUtils.isNotEmpty(userLogin!!.token)) {
                        // The login is stored and the HTTP headers are refreshed before
                        // bindWechatRequest is issued, so the bind call goes out with the updated
                        // headers.
                        UserLogin.saveUserLogin(this@WechatLoginActivity, userLogin!!, false)
                        EnterpriseApplication.getInstance().refreshHttpHeaders()
                        bindWechatRequest()
                    } else {
                        DialogUtils.showDialog(this@WechatLoginActivity, "", "")
                    }
                }
                override fun onError(response: HttpResponse<ResultResponse<UserLogin>>) {
                    // The exception is cast to MyResponseException to read its code. Code 10004
                    // shows a confirm dialog whose second button opens RegisterActivity; any other
                    // code shows the message.
                    if ((response.exception as MyResponseException).code == 10004) {
                        DialogUtils.showConfirmDialog(this@WechatLoginActivity, false, false, -1, "", response.exception.message, "", "", DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()
                        }, object : DialogInterface.OnClickListener {
                            @Instrumented
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                VdsAgent.onClick(this, dialog, which)
                                dialog.dismiss()
                                startActivity(Intent(this@WechatLoginActivity, RegisterActivity::class.java))
                            }
                        })
                    } else {
                        DialogUtils.showDialog(this@WechatLoginActivity, response.exception.message, "")
                    }
                }
            })
    }

    // 二.绑定微信
    private fun bindWechatRequest() {
        // Sends the openid of the WeChat profile received in onCreate.
        RequestFactory.post<ResultResponse<*>>(ApiUrls.boundWechatUrl)
            .tag(bindingTag)
            .params("openid", wechatUser?.openid)
            .execute(object : DialogCallback<ResultResponse<*>>(this@WechatLoginActivity, "") {
                override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                    fetchAppConfigRequest()
                }
                override fun onError(response: HttpResponse<ResultResponse<*>>) {
                    // Undoes the sign-in: clears the stored login and the auth header, and nulls
                    // userLogin, so the next tap signs in again.
                    UserLogin.clearUserLogin(this@WechatLoginActivity)
                    EnterpriseApplication.getInstance().clearAuthHeader()
                    userLogin = null
                    DialogUtils.showDialog(this@WechatLoginActivity, response.exception.message, "")
                }
            })
    }

    // 三.更新皮肤配置
    private fun fetchAppConfigRequest() {
        RequestFactory.get<ResultResponse<AppSkins>>(ApiUrls.appSkinsUrl)
            .tag(appConfigTag)
            .execute(object : DialogCallback<ResultResponse<AppSkins>>(this@WechatLoginActivity, "获取用户配置...") {
                override fun onSuccess(response : HttpResponse<ResultResponse<AppSkins>>) {
                    // The skins are saved before user info is requested. On failure only a dialog
                    // appears and the stored login is kept.
                    AppSkins.saveAppSkins(this@WechatLoginActivity, response.body().data)
                    fetchUserInfoRequest()
                }
                override fun onError(response: HttpResponse<ResultResponse<AppSkins>>) {
                    DialogUtils.showDialog(this@WechatLoginActivity, response.exception.message, "")
                }
            })
    }

    // 四.拉取用户信息
    private fun fetchUserInfoRequest() {
        RequestFactory.get<ResultResponse<UserInfo>>(ApiUrls.userCenterUrl)
            .tag(userInfoTag)
            .params("app_version",    DeviceUtils.getVersionName(this@WechatLoginActivity))
            .params("system_version", DeviceUtils.getOsVersion())
            .params("system_type",    if (StringUtils.isNotEmpty(DeviceUtils.getDeviceModel())) DeviceUtils.getDeviceModel() else "")
            .execute(object : DialogCallback<ResultResponse<UserInfo>>(this@WechatLoginActivity, "获取用户信息中...") {
                override fun onSuccess(response: HttpResponse<ResultResponse<UserInfo>>) {
                    ToastUtils.show(this@WechatLoginActivity, "")

                    // After saving the user info, the stored login is marked with true, a local
                    // broadcast announces the login, and the main screen opens before this
                    // activity finishes.
                    val userInfo = response.body().data
                    AnalyticsUtil.setUserCell(userInfo.cell)
                    EnterpriseApplication.bindUserInfo(this@WechatLoginActivity, userInfo)
                    UserInfo.saveUserInfo(this@WechatLoginActivity, userInfo)
                    UserLogin.saveUserLogin(this@WechatLoginActivity, true)

                    AnalyticsUtil.onEvent(this@WechatLoginActivity, "LoginActivity_login")
                    LocalBroadcastManager.getInstance(this@WechatLoginActivity).sendBroadcast(Intent("com.elrevex.enterprisehouse100.user.login.success"))
                    // The new_user value is passed as a Serializable extra, and it is null when
                    // userLogin is null.
                    startActivity(Intent(this@WechatLoginActivity, MainActivityKT::class.java).putExtra("new_user", userLogin?.new_user as Serializable?))
                    // The "NewUser" preference is reset to false once the main screen has been
                    // started.
                    PreferenceUtil.put(this@WechatLoginActivity, "EnterPrise_UserLogin", "NewUser", false)

                    finish()
                }
                override fun onError(response: HttpResponse<ResultResponse<UserInfo>>) {
                    // An HTTP 401 gets its own dialog; other failures show the exception message.
                    if (response.code() == 401) {
                        DialogUtils.showDialog(this@WechatLoginActivity, "", "")
                    } else {
                        DialogUtils.showDialog(this@WechatLoginActivity, response.exception.message, "")
                    }
                }
            })
    }

    /**
     * Opens LoginActivityKT and neither calls super nor finishes this activity.
     */
    override fun onBackPressed() {
        startActivity(Intent(activityContext, LoginActivityKT::class.java))
    }
}
