/*
 * Confirms binding a WeChat account to the user. The launching intent must carry a WechatUser
 * extra, and the screen shows that user's nickname and head image. Tapping the bordered button
 * posts the openid to the bind endpoint. The caller receives RESULT_OK only after the bind
 * succeeds and the user closes the confirmation dialog.
 */
package com.elrevex.enterprisehouse100.activity

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.nostra13.universalimageloader.core.ImageLoader
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.bean.WechatUser
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.CircleImageView
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper

/**
 * 描述：微信绑定页
 */
class WechatBindingActivity : BaseActivity() {
    /**
     * Tag marking the bind request, e.g. "WechatBindingActivity_binding".
     */
    private val bindingTag = this.javaClass.simpleName + "_binding"
    /**
     * Set only in the valid-intent branch of initData. The bind button's listener is attached in
     * the same branch, so onSureClicked never reads it uninitialized.
     */
    private lateinit var wechat: WechatUser

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wechat_binding)
        initData()
    }

    private fun initData() {
        // Without the extra, a toast is shown and the screen closes at once with no listeners set.
        if (intent != null && intent.extras != null
                && intent.hasExtra("WechatUser")) {
            // The extra must be a WechatUser; any other type throws ClassCastException here.
            wechat = intent.extras!!.get("WechatUser") as WechatUser
            ToolbarHelper(this).setTitle("", this)
            findViewById<TextBorderView>(R.id.wechat_binding_tbv).setOnClickListener(this)
            findViewById<TextView>(R.id.wechat_binding_tv_name).text = wechat.nickname
            // An empty head URL falls back to the bundled WeChat icon.
            if (StringUtils.isNotEmpty(wechat.headimgurl)) {
                val imageLoader = ImageLoader.getInstance()
                imageLoader.displayImage(wechat.headimgurl, findViewById<CircleImageView>(R.id.wechat_binding_iv_head))
            } else {
                findViewById<CircleImageView>(R.id.wechat_binding_iv_head).setImageResource(R.mipmap.wechat_icon)
            }
        } else {
            ToastUtils.show(this, "")
            finish()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbar_iv_left -> finish()
            R.id.wechat_binding_tbv -> onSureClicked()
        }
    }

    // 绑定微信
    private fun onSureClicked() {
        // Sends only the openid. On success the dialog's button dismisses it, sets RESULT_OK and
        // finishes, so the result reaches the caller only after that tap.
        RequestFactory.post<ResultResponse<*>>(ApiUrls.boundWechatUrl)
                .tag(bindingTag)
                .params("openid", wechat.openid)
                .execute(object : DialogCallback<ResultResponse<*>>(this@WechatBindingActivity, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                        DialogUtils.showDialog(this@WechatBindingActivity, false, false, R.mipmap.icon_center_sure_tip, "", "", "",
                                DialogInterface.OnClickListener { dialog, which ->
                                    dialog.dismiss()
                                    this@WechatBindingActivity.setResult(Activity.RESULT_OK)
                                    this@WechatBindingActivity.finish()
                                })
                    }

                    // Failure shows the exception message and keeps the screen open, so the user
                    // can tap again.
                    override fun onError(response: HttpResponse<ResultResponse<*>>) {
                        DialogUtils.showDialog(this@WechatBindingActivity, response.exception.message, "")
                    }
                })
    }
}
