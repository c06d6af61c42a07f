/*
 * Signs the user in by phone, using either an SMS or voice verification code or a password, and
 * also by WeChat authorization. Taps on the form and toolbar are routed through onClick, and the
 * text watchers and the agreement toggle keep phoneValid, passwordValid and agreeChecked current
 * for updateLoginButton. isCodeLogin and codeSent decide what updateInputMode shows. A sign-in
 * from the form, or from the WeChat code delivered through loginReceiver, stores the UserLogin and
 * refreshes the HTTP headers, then runs a fixed chain: releaseVelocityTracker saves app skins, and
 * fetchUserInfo stores the user, broadcasts success and opens MainActivityKT. onSureClicked must
 * run in onCreate first, because it sets toolbarLayout and wechatApi.
 */
package com.elrevex.enterprisehouse100.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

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
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest
import com.elrevex.enterprisehouse100.util.DeviceUtils
import com.elrevex.enterprisehouse100.util.KeyboardUtil
import com.elrevex.enterprisehouse100.util.Md5Utils
import com.elrevex.enterprisehouse100.util.NetworkUtil
import com.elrevex.enterprisehouse100.util.PreferenceUtil
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.util.AnalyticsUtil
import com.elrevex.enterprisehouse100.util.Validator
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Passed as the click listener for its own views in bindListeners and for the toolbar in
 * onSureClicked, so every registered tap arrives in onClick.
 */
class LoginActivityKT : BaseActivity() {
    // 导航栏
    private lateinit var toolbarLayout: ToolbarHelper

    // 手机是否合法
    private var phoneValid = false

    // 密码是否合法
    private var passwordValid = false

    // 登录请求结果
    private var userLogin: UserLogin? = null

    // 是否已发送短信
    private var codeSent = false

    // 微信api
    private lateinit var wechatApi: IWXAPI

    /**
     * Copied from the two inputs by onResetClicked and read by performLogin; in code-login mode
     * password holds the verification code rather than a password.
     */
    private var phone: String? = null
    private var password: String? = null

    /**
     * Each request kind gets its own tag, built from the activity's simple class name plus a
     * suffix, for example LoginActivityKT_login.
     */
    private val codeRequestTag = this.javaClass.simpleName + "_get_code"
    private val loginRequestTag = this.javaClass.simpleName + "_login"
    private val appConfigRequestTag = this.javaClass.simpleName + "_get_app_config"
    private val userInfoRequestTag = this.javaClass.simpleName + "_get_user_info"

    private val wechatUserRequestTag = this.javaClass.simpleName + "_get_wechat_user"

    // 是否短信验证码登录
    private var isCodeLogin = true

    // 是否同意用户协议
    private var agreeChecked = true

    /**
     * 验证码获取倒计时
     */
    private val countDownTimer = object : CountDownTimer((60 * 1000).toLong(), 1000) {
        // Fires about once a second for 60 seconds after a text code is sent, and redraws the code
        // button only in code-login mode. Example: 45300 ms left gives 45300 / 1000 = 45 on the
        // button.
        override fun onTick(l: Long) {
            if (isCodeLogin) {
                val items = findViewById(R.id.login_tbv_code) as TextBorderView
                items.setText((l / 1000).toString() + "")
            }
        }

        // Clearing codeSent before updateInputMode re-enables the code button and hides the voice
        // row again; in password mode it just re-applies that layout.
        override fun onFinish() {
            codeSent = false
            updateInputMode()
        }
    }

    /**
     * This is the only caller of fetchWechatUser. It reacts only to the WeChat login action
     * registered in onSureClicked and passes on the code extra, which may be null.
     */
    private val loginReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val action = intent.action
            if ("com.elrevex.enterprisehouse100.login.weixin" == action) {
                val code = intent.getStringExtra("wechat_login_code")
                fetchWechatUser(code)
            }
        }
    }

    /**
     * Cancelling the timer keeps onTick and onFinish from touching views after destruction, and
     * the receiver registered in onSureClicked is unregistered before the superclass call.
     */
    override fun onDestroy() {
        countDownTimer.cancel()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver)
        super.onDestroy()
    }

    /**
     * The default back handling runs first, then MainActivityKT is started. The toolbar close icon
     * also ends up here.
     */
    public override fun onBackPressed() {
        super.onBackPressed()
        startActivity(Intent(this, MainActivityKT::class.java))
    }

    /**
     * onSureClicked has to run before bindListeners and any callback, because it initialises the
     * lateinit toolbarLayout and wechatApi and registers loginReceiver.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        onSureClicked()
        bindListeners()
    }

    /**
     * Sends the form's clickable views to onClick and attaches the two watchers that feed
     * updateLoginButton; the toolbar's views get their listener in onSureClicked.
     */
    private fun bindListeners() {
        (findViewById(R.id.login_tbv_code) as TextBorderView).setOnClickListener(this)
        (findViewById(R.id.ll_login_voice) as LinearLayout).setOnClickListener(this)
        (findViewById(R.id.login_iv_voice_tip) as ImageView).setOnClickListener(this)
        (findViewById(R.id.login_ll_agree) as LinearLayout).setOnClickListener(this)
        (findViewById(R.id.login_tv_agreement) as TextView).setOnClickListener(this)
        (findViewById(R.id.login_tbv_login) as TextBorderView).setOnClickListener(this)
        (findViewById(R.id.login_iv_wechat) as ImageView).setOnClickListener(this)
        (findViewById(R.id.login_iv_apply) as ImageView).setOnClickListener(this)
        (findViewById(R.id.login_et_phone) as EditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            // Marks the phone valid when it is not empty and caps it at 11 characters. Example:
            // pasting 12 digits shows a toast, keeps the first 11 and moves the cursor to the end.
            // That setText re-enters this watcher with 11 characters, which skips the trimming and
            // only refreshes the button.
            override fun afterTextChanged(editable: Editable?) {
                phoneValid = !StringUtils.isEmpty(editable.toString())
                if (StringUtils.isEmpty(editable.toString())) {
                    phoneValid = false
                } else {
                    phoneValid = true
                    if (editable.toString().length > 11) {
                        ToastUtils.show(this@LoginActivityKT, "仅支持11位手机号码，请校验后重试")
                        val e = editable.toString().substring(0, 11)
                        (findViewById(R.id.login_et_phone) as EditText).setText(e)
                        (findViewById(R.id.login_et_phone) as EditText).setSelection(e.length)
                    }
                }
                updateLoginButton()
            }
        })

        (findViewById(R.id.login_et_pass) as EditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            // Any non-empty text counts as valid; the length and format of a code or password are
            // not checked here.
            override fun afterTextChanged(editable: Editable?) {
                passwordValid = !StringUtils.isEmpty(editable.toString())
                updateLoginButton()
            }
        })
    }

    /**
     * Sets up the toolbar with a close icon, red right-hand text and no divider, then registers
     * the WeChat login receiver and creates the WeChat API object.
     */
    private fun onSureClicked() {
        toolbarLayout = ToolbarHelper(this)
        toolbarLayout.setTitleWithRightText("", R.mipmap.icon_close, this, "", this)
        val divider = toolbarLayout.dividerLine
        divider.visibility = View.GONE
        val tvRight = toolbarLayout.rightText
        tvRight.setTextColor(ContextCompat.getColor(this, R.color.text_red))

        val filter = IntentFilter()
        filter.addAction("com.elrevex.enterprisehouse100.login.weixin")
        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, filter)

        // Created here so that wechatApi is ready before sendWechatAuth can be tapped.
        wechatApi = WXAPIFactory.createWXAPI(this, "")
    }

    /**
     * Single dispatcher for all registered taps; an unknown id falls through to the empty branch
     * and does nothing.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.toolbar_iv_left ->
                onBackPressed()
            // Switches between code login and password login. Clearing the field fires its
            // watcher, so passwordValid turns false and the login button is disabled until a new
            // credential is typed.
            R.id.toolbar_tv_right -> {
                KeyboardUtil.hideKeyboard(this)
                isCodeLogin = !isCodeLogin
                (findViewById(R.id.login_et_pass) as EditText).setText("")
                updateInputMode()
            }
            // Each tap flips the agreement flag and its check icon; while the box is unchecked,
            // updateLoginButton keeps login disabled.
            R.id.login_ll_agree -> {
                agreeChecked = !agreeChecked
                if (agreeChecked) {
                    (findViewById(R.id.login_iv_agree) as ImageView).setImageResource(R.mipmap.login_icon_choice_select)
                } else {
                    (findViewById(R.id.login_iv_agree) as ImageView).setImageResource(R.mipmap.login_icon_choice_unselect)
                }
                updateLoginButton()
            }
            // Opens the agreement page, baseUrl plus home/user_deal, in MyWebActivityKT with a
            // title bar and zoom enabled at 130.
            R.id.login_tv_agreement -> {
                val webIntent = Intent(this, MyWebActivityKT::class.java)
                webIntent.putExtra("hasTitle", true)
                webIntent.putExtra("canZoom", true)
                webIntent.putExtra("zoom", 130)
                webIntent.putExtra("title", "")
                webIntent.putExtra("url", ApiUrls.baseUrl + "home/user_deal")
                startActivity(webIntent)
            }
            // The code button and the voice row both go through fetchCode and differ only in the
            // category they send, text or voice.
            R.id.login_tbv_code -> fetchCode("text")
            R.id.ll_login_voice -> fetchCode("voice")
            // The login button's handler validates the form and starts the sign-in chain.
            R.id.login_tbv_login -> onResetClicked()
            // Shows the contact number stored in preferences under contact_phone, falling back to
            // the given default when none was saved.
            R.id.login_iv_voice_tip -> {
                val phone = PreferenceUtil.getString(this, "contact_phone", "contact_phone", "")
                DialogUtils.showDialog(this, -1, "", "" + phone, "")
            }
            R.id.login_iv_wechat -> sendWechatAuth()
            R.id.login_iv_apply -> startActivity(Intent(this, RegisterActivity::class.java))

            else -> {
            }
        }
    }

    /**
     * 获取验证码
     */
    private fun fetchCode(category: String) {
        // In code mode the phone must be non-empty and pass Validator.isPhoneNumber before a code
        // is requested. In password mode the same button opens password reset instead.
        if (isCodeLogin) {
            // 验证码登录模式
            val etPhone = findViewById(R.id.login_et_phone) as EditText
            val cell = etPhone.text.toString()
            if (StringUtils.isEmpty(cell)) {
                ToastUtils.show(this, "请填写手机号")
            } else if (!Validator.isPhoneNumber(cell)) {
                ToastUtils.show(this, "请填写正确的手机号码")
            } else {
                sendVerificationCode(cell, category)
            }
        } else {
            // 密码登录模式下为重置登录密码
            startActivity(Intent(this, ResetLoginPasswordActivity::class.java))
        }
    }

    /**
     * 发送短信或语音验证码到用户手机上
     */
    private fun sendVerificationCode(cell: String, category: String) {
        // Seconds since the epoch; the same value goes into the signed string and into the
        // timestamp parameter, so the two match.
        val curDate = System.currentTimeMillis() / 1000 //获取当前时间戳
        // 待签名的参数串
        val params = StringBuffer()
                .append("app_key=" + Md5Utils.signKey)
                .append("&category=" + category)
                .append("&cell=" + cell)
                .append("&style=" + "sign_in")
                .append("&timestamp=" + curDate)

        // The sign is the upper-case MD5 of the string above, whose keys run in alphabetical order
        // starting with app_key; app_key itself is not sent as a parameter. Example: cell
        // 13800000000, category text and timestamp T hash
        // app_key=<key>&category=text&cell=13800000000&style=sign_in&timestamp=T.
        RequestFactory.post<ResultResponse<*>>(ApiUrls.sendCodeUrl)
                .tag(codeRequestTag)
                .params("category", category)
                .params("cell", cell)
                .params("style", "sign_in")
                .params("timestamp", curDate)
                .params("sign", Md5Utils.md5(params.toString()).toUpperCase())
                .execute(object : DialogCallback<ResultResponse<*>>(this, "") {
                    // Only a text code sets codeSent, starts the 60-second countdown, disables the
                    // code button and moves focus to the code field. A voice request just shows a
                    // toast and leaves the button usable.
                    override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                        if ("text" == category) {
                            ToastUtils.showLong(this@LoginActivityKT, "验证码已发送请注意查收")
                            codeSent = true
                            countDownTimer.start()
                            updateInputMode()
                            (findViewById(R.id.login_et_pass) as EditText).isFocusable = true
                            (findViewById(R.id.login_et_pass) as EditText).isFocusableInTouchMode = true
                            (findViewById(R.id.login_et_pass) as EditText).requestFocus()
                        } else {
                            ToastUtils.showLong(this@LoginActivityKT, "")
                        }
                    }

                    // Any failure shows the exception message in a dialog and leaves codeSent and
                    // the timer unchanged.
                    override fun onError(response: HttpResponse<ResultResponse<*>>) {
                        DialogUtils.showDialog(this@LoginActivityKT, response.exception.message, "")
                    }
                })
    }

    /**
     * Called from the login button. It checks that the phone is present and well formed, then that
     * the code or password is non-empty, with a toast for each check, and stops at the first
     * failure. With a network, a non-null userLogin from an earlier response skips sign-in and
     * goes straight to releaseVelocityTracker; otherwise performLogin signs in.
     */
    private fun onResetClicked() {
        phone = (findViewById(R.id.login_et_phone) as EditText).text.toString()
        password = (findViewById(R.id.login_et_pass) as EditText).text.toString()
        if (StringUtils.isEmpty(phone)) {
            ToastUtils.show(this, "请填写手机号")
            return
        }
        if (!Validator.isPhoneNumber(phone)) {
            ToastUtils.show(this, "请填写正确的手机号码")
            return
        }
        if (StringUtils.isEmpty(password)) {
            if (isCodeLogin) {
                ToastUtils.show(this, "验证码不能为空")
                return
            } else {
                ToastUtils.show(this, "密码不能为空")
            }
            return
        }
        if (NetworkUtil.isNetworkAvailable(this)) {
            if (userLogin != null) {
                releaseVelocityTracker()
            } else {
                performLogin()
            }
        } else {
            // With no network, the message MyResponseException gives for code 1003 is shown and no
            // request is sent.
            ToastUtils.show(this, MyResponseException.getErrorMessage(1003))
        }
    }

    /**
     * Every sign-in path passes through this step: it saves the app skins from the response and
     * then calls fetchUserInfo. Any wait dialog already showing is hidden first, so only one is on
     * screen.
     */
    private fun releaseVelocityTracker() {
        if (isWaitDialogShowing) {
            hideWaitDialog()
        }
        showWaitDialog("获取用户配置...")
        RequestFactory.get<ResultResponse<AppSkins>>(ApiUrls.appSkinsUrl)
                .tag(appConfigRequestTag)
                .execute(object : DialogCallback<ResultResponse<AppSkins>>(this) {
                    override fun onSuccess(response: HttpResponse<ResultResponse<AppSkins>>) {
                        hideWaitDialog()
                        val resultResponse = response.body()
                        AppSkins.saveAppSkins(this@LoginActivityKT, resultResponse.data)
                        fetchUserInfo()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<AppSkins>>) {
                        hideWaitDialog()
                        DialogUtils.showDialog(this@LoginActivityKT, response.exception.message, "")
                    }
                })
    }

    /**
     * 进行登录操作
     */
    private fun performLogin() {
        if (isWaitDialogShowing) {
            hideWaitDialog()
        }
        showWaitDialog("")
        val req = RequestFactory.post<ResultResponse<UserLogin?>>(ApiUrls.signInUrl)
                .tag(loginRequestTag)
                .params("cell", phone)
        // The credential's parameter name follows the mode: code in code-login mode, password
        // otherwise.
        if (isCodeLogin) {
            req.params("code", password)
        } else {
            req.params("password", password)
        }
        req.execute(object : DialogCallback<ResultResponse<UserLogin?>>(this@LoginActivityKT) {
            override fun onSuccess(response: HttpResponse<ResultResponse<UserLogin?>>) {
                hideWaitDialog()
                val resultResponse = response.body()
                userLogin = resultResponse.data
                // Only a non-null login with a non-empty token goes on. It is saved, the
                // application's HTTP headers are refreshed, and then the chain continues; any
                // other result shows a dialog.
                if (userLogin != null && StringUtils.isNotEmpty(userLogin!!.token)) {
                    UserLogin.saveUserLogin(this@LoginActivityKT, userLogin, false)
                    EnterpriseApplication.getInstance().refreshHttpHeaders()
                    releaseVelocityTracker()
                } else {
                    DialogUtils.showDialog(this@LoginActivityKT, "", "")
                }
            }

            override fun onError(response: HttpResponse<ResultResponse<UserLogin?>>) {
                hideWaitDialog()
                // The exception is cast to MyResponseException to read its code. Code 10004 gets a
                // two-button dialog whose second button opens RegisterActivity; every other code
                // shows the plain message.
                if ((response.exception as MyResponseException).code == 10004) {
                    DialogUtils.showConfirmDialog(this@LoginActivityKT, false, false, -1, "", response.exception.message, "", "",
                            DialogInterface.OnClickListener { dialogInterface, _ ->
                                dialogInterface.dismiss()
                            },
                            DialogInterface.OnClickListener { dialogInterface, i ->
                                dialogInterface.dismiss()
                                startActivity(Intent(this@LoginActivityKT, RegisterActivity::class.java))
                            })
                    return
                } else {
                    DialogUtils.showDialog(this@LoginActivityKT, response.exception.message, "")
                }
            }
        })
    }

    /**
     * 获取用户信息
     */
    private fun fetchUserInfo() {
        if (isWaitDialogShowing) {
            hideWaitDialog()
        }
        showWaitDialog("获取用户信息...")
        // Sends the app version, OS version and device model, using an empty value when the model
        // is blank.
        val request: GetRequest<ResultResponse<UserInfo>> =
                RequestFactory.get<ResultResponse<UserInfo>>(ApiUrls.userCenterUrl).tag(userInfoRequestTag)
                        .params("app_version", DeviceUtils.getVersionName(this))
                        .params("system_version", DeviceUtils.getOsVersion())
                        .params("system_type", if (StringUtils.isNotEmpty(DeviceUtils.getDeviceModel())) DeviceUtils.getDeviceModel() else "") as GetRequest<ResultResponse<UserInfo>>

        request.execute(object : DialogCallback<ResultResponse<UserInfo>>(this) {
            // Finishes sign-in in this order: bind and save the user, store the login with the
            // true flag, log the analytics event, broadcast the login-success action locally, open
            // MainActivityKT with new_user from userLogin (null if it is unset), write false to
            // NewUser, then finish.
            override fun onSuccess(response: HttpResponse<ResultResponse<UserInfo>>) {
                ToastUtils.show(this@LoginActivityKT, "")
                val userInfo = response.body().data
                EnterpriseApplication.bindUserInfo(this@LoginActivityKT, userInfo)
                UserInfo.saveUserInfo(this@LoginActivityKT, userInfo)
                UserLogin.saveUserLogin(this@LoginActivityKT, true)
                AnalyticsUtil.onEvent(this@LoginActivityKT, "LoginActivity_login")
                val localIntent = Intent()
                localIntent.action = "com.elrevex.enterprisehouse100.user.login.success"
                LocalBroadcastManager.getInstance(this@LoginActivityKT).sendBroadcast(localIntent)
                startActivity(Intent(this@LoginActivityKT, MainActivityKT::class.java).putExtra("new_user", userLogin?.new_user))
                PreferenceUtil.put(this@LoginActivityKT, "EnterPrise_UserLogin", "NewUser", false)
                finish()
            }

            override fun onError(response: HttpResponse<ResultResponse<UserInfo>>) {
                hideWaitDialog()
                // HTTP status 401 gets its own dialog; any other failure shows the exception
                // message.
                if (response.code() == 401) {
                    DialogUtils.showDialog(this@LoginActivityKT, "", "")
                } else {
                    DialogUtils.showDialog(this@LoginActivityKT, response.exception.message, "")
                }
            }

        })
    }

    /**
     * 刷新登录模式
     */
    private fun updateInputMode() {
        // Rebuilds the form from isCodeLogin and codeSent. In code mode the field is numeric and
        // unmasked. With codeSent the voice row shows and the code button is grey and disabled
        // while onTick writes seconds into it; without it the button is red and enabled and the
        // voice row hidden. Password mode masks the field, hides the voice row and leaves the
        // button enabled, because fetchCode then opens password reset.
        if (isCodeLogin) {
            (findViewById(R.id.ll_login_voice) as LinearLayout).visibility = View.VISIBLE
            val tvRight = toolbarLayout.rightText
            tvRight.text = ""
            (findViewById(R.id.login_et_pass) as EditText).setHint("")
            (findViewById(R.id.login_et_pass) as EditText).inputType = InputType.TYPE_CLASS_NUMBER
            (findViewById(R.id.login_et_pass) as EditText).transformationMethod = HideReturnsTransformationMethod.getInstance()
            if (codeSent) {
                (findViewById(R.id.ll_login_voice) as LinearLayout).visibility = View.VISIBLE
                (findViewById(R.id.login_tbv_code) as TextBorderView).isEnabled = false
                (findViewById(R.id.login_tbv_code) as TextBorderView).text = ""
                (findViewById(R.id.login_tbv_code) as TextBorderView).setTextColor(ContextCompat.getColor(this, R.color.text_minor_dark_gray))
                (findViewById(R.id.login_tbv_code) as TextBorderView).setBackgroundColor(ContextCompat.getColor(this, R.color.divide_gary_new))
                (findViewById(R.id.login_tbv_code) as TextBorderView).setBorderColor(ContextCompat.getColor(this, R.color.divide_gary_new))
            } else {
                (findViewById(R.id.ll_login_voice) as LinearLayout).visibility = View.GONE
                (findViewById(R.id.login_tbv_code) as TextBorderView).isEnabled = true
                (findViewById(R.id.login_tbv_code) as TextBorderView).text = ""
                (findViewById(R.id.login_tbv_code) as TextBorderView).setTextColor(ContextCompat.getColor(this, R.color.text_red))
                (findViewById(R.id.login_tbv_code) as TextBorderView).setBackgroundColor(ContextCompat.getColor(this, R.color.white))
                (findViewById(R.id.login_tbv_code) as TextBorderView).setBorderColor(ContextCompat.getColor(this, R.color.text_red))
            }
        } else {
            (findViewById(R.id.ll_login_voice) as LinearLayout).visibility = View.GONE
            val tvRight = toolbarLayout.rightText
            tvRight.text = ""
            (findViewById(R.id.login_et_pass) as EditText).setHint("")
            (findViewById(R.id.login_et_pass) as EditText).inputType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            (findViewById(R.id.login_et_pass) as EditText).transformationMethod = PasswordTransformationMethod.getInstance()
            (findViewById(R.id.login_tbv_code) as TextBorderView).isEnabled = true
            (findViewById(R.id.login_tbv_code) as TextBorderView).text = ""
            (findViewById(R.id.login_tbv_code) as TextBorderView).setTextColor(ContextCompat.getColor(this, R.color.text_red))
            (findViewById(R.id.login_tbv_code) as TextBorderView).setBackgroundColor(ContextCompat.getColor(this, R.color.white))
            (findViewById(R.id.login_tbv_code) as TextBorderView).setBorderColor(ContextCompat.getColor(this, R.color.text_red))
        }
    }

    /**
     * 更新登录按钮
     */
    private fun updateLoginButton() {
        // The button is enabled and red only when the phone and password fields are non-empty and
        // the agreement is checked; any other combination disables it and greys it.
        if (phoneValid && passwordValid && agreeChecked) {
            (findViewById(R.id.login_tbv_login) as TextBorderView).isEnabled = true
            (findViewById(R.id.login_tbv_login) as TextBorderView).setBackgroundColor(ContextCompat.getColor(this, R.color.text_red))
        } else {
            (findViewById(R.id.login_tbv_login) as TextBorderView).isEnabled = false
            (findViewById(R.id.login_tbv_login) as TextBorderView).setBackgroundColor(ContextCompat.getColor(this, R.color.button_unable_gray))
        }
    }

    /**
     * 进行微信登录授权
     */
    private fun sendWechatAuth() {
        // Requests user-info authorization from WeChat with a fixed state value. This method only
        // sends the request; fetchWechatUser is reached only from loginReceiver.
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "wechat_login_state"
        // sendReq returns false when the request could not be sent, and in that case a toast is
        // shown.
        if (!wechatApi.sendReq(req)) {
            ToastUtils.show(this, "")
        }
    }

    /**
     * 获取微信用户授权信息
     */
    private fun fetchWechatUser(code: String?) {
        // Exchanges the WeChat code for a WechatUser, sending errcode 0 along with it.
        val request: GetRequest<ResultResponse<WechatUser?>> =
                RequestFactory.get<ResultResponse<WechatUser?>>(ApiUrls.authWechatUserUrl).tag(wechatUserRequestTag)
                        .params("errcode", 0)
                        .params("code", code) as GetRequest<ResultResponse<WechatUser?>>

        request.execute(object : DialogCallback<ResultResponse<WechatUser?>>(this, "") {
            override fun onSuccess(response: HttpResponse<ResultResponse<WechatUser?>>) {
                val wechatUser = response.body().data
                // With a token, a UserLogin is built from the token, cell and new_user and goes
                // down the same path as a form sign-in. Otherwise WechatLoginActivity receives the
                // WechatUser, which may be null, and this screen finishes.
                if (null != wechatUser && StringUtils.isNotEmpty(wechatUser.token)) {
                    userLogin = UserLogin(wechatUser.token, wechatUser.cell, wechatUser.new_user)
                    UserLogin.saveUserLogin(this@LoginActivityKT, userLogin, false)
                    EnterpriseApplication.getInstance().refreshHttpHeaders()
                    releaseVelocityTracker()
                } else {
                    startActivity(Intent(this@LoginActivityKT, WechatLoginActivity::class.java).putExtra("WechatUser", wechatUser))
                    finish()
                }
            }

            // A failure only shows the message, so the user stays on this screen and can try
            // again.
            override fun onError(response: HttpResponse<ResultResponse<WechatUser?>>) {
                DialogUtils.showDialog(this@LoginActivityKT, response.exception.message)
            }
        })
    }
}
