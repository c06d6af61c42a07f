/*
 * Shows a services web page inside a child MyWebFragment and picks its URL by login state. When
 * logged in, the URL carries phone and name query parameters taken from UserInfo. The fragment
 * serves as the web fragment's StatusCallback: messages set the toolbar title, toggles show or
 * hide the back icon, and finishing goes to the host's back handling. Several calls cast the
 * context to MainActivityKT, so only that activity can host it. After certain activity results,
 * the login check is repeated and the page reloaded.
 */
package com.elrevex.enterprisehouse100.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout

import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.MainActivityKT
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.bean.user.UserInfo
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.EmptyLayout
import kotlinx.android.synthetic.main.fragment_square.*

class SquareFramgent : BaseFragmentKT(), StatusCallback {
    private lateinit var webFragment: MyWebFragment
    private lateinit var emptyLayout: EmptyLayout

    override fun getLayoutId(): Int = R.layout.fragment_square

    // Builds a separate fragment carrying args; the receiver instance itself is left untouched.
    fun newInstance(args: Bundle): BaseFragmentKT {
        val fragment = SquareFramgent()
        fragment.arguments = args
        return fragment
    }

    // Only valid after initView, since webFragment is lateinit; true when the web fragment handled
    // the back step.
    fun canGoBack(): Boolean {
        return if (this.webFragment.goBackIfPossible()) {
            true
        } else {
            false
        }
    }

    override fun initView() {
        (getContext() as MainActivityKT).applyImmerseLayout(fg_square_layout as LinearLayout, true, ContextCompat.getColor(getContext(), R.color.white))
        emptyLayout = EmptyLayout(getContext(), rootView)
        emptyLayout.setEmptyText("暂无服务")
        // For example, with cell 123 and name Li the URL ends with
        // "front/bb_services?phone=123&name=Li"; logged out, it has no query and the empty layout
        // is shown.
        var parameters = Bundle()
        if ((context as MainActivityKT).isLoggedIn()) {
            emptyLayout.show(View.GONE)
            var userInfo = UserInfo.getUserInfo(getContext())
            parameters.putString("url", ApiUrls.baseUrl + "front/bb_services?phone=" + userInfo.cell + "&name=" + userInfo.name)
        } else {
            emptyLayout.show(View.VISIBLE)
            parameters.putString("url", ApiUrls.baseUrl + "front/bb_services")
        }
        // newInstance is called on a throwaway MyWebFragment, and the returned fragment is cast
        // back.
        webFragment = MyWebFragment().newInstance(parameters) as MyWebFragment
        webFragment.setListener(this)
        // The child manager ties the web fragment to this fragment's lifecycle;
        // commitAllowingStateLoss avoids the exception thrown when state was already saved.
        childFragmentManager.beginTransaction().add(R.id.fl_container, webFragment).commitAllowingStateLoss()
        // The toolbar back icon only steps back in web history; the returned boolean is ignored.
        toolbar_iv_left.setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(view: View?) {
                VdsAgent.onClick(this, view)
                webFragment.goBackIfPossible()
            }
        })

    }

    // Every resume, pause or hidden change resets the host status bar to white.
    override fun onVisibilityChanged() {
        (context as MainActivityKT).setStatusBarColor2(ContextCompat.getColor(getContext(), R.color.white))
    }

    override fun onFinished() {
     (getContext() as MainActivityKT).onBackPressed()
    }

    override fun onMessage(message: String?) {
        // A null or empty message falls back to the default title.
        if (StringUtils.isEmpty(message)) {
            toolbar_tv_title.setText("全部服务")
        } else {
            toolbar_tv_title.setText(message)
        }
    }

    // The web fragment toggles whether the left back icon is visible.
    override fun onToggled(toggled: Boolean) {
        if (toggled) {
            toolbar_iv_left.setVisibility(View.VISIBLE)
        } else {
            toolbar_iv_left.setVisibility(View.GONE)
        }
    }

    // Codes 5000, 6000 and 3000 are treated the same way: on RESULT_OK, login is checked again,
    // and the page either reloads with user parameters or the empty layout is shown. Other codes
    // or results are ignored.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 5000) {
            if (resultCode == Activity.RESULT_OK) {
                if ((context as MainActivityKT).isLoggedIn()) {
                    emptyLayout.show(View.GONE)
                    var userInfo = UserInfo.getUserInfo(getContext())
                    webFragment.loadUrl(ApiUrls.baseUrl + "front/bb_services?phone=" + userInfo.cell + "&name=" + userInfo.name)
                } else {
                    emptyLayout.show(View.VISIBLE)
                }
            }
        } else if (requestCode == 6000) {
            if (resultCode == Activity.RESULT_OK) {
                if ((context as MainActivityKT).isLoggedIn()) {
                    emptyLayout.show(View.GONE)
                    var userInfo = UserInfo.getUserInfo(getContext())
                    webFragment.loadUrl(ApiUrls.baseUrl + "front/bb_services?phone=" + userInfo.cell + "&name=" + userInfo.name)
                } else {
                    emptyLayout.show(View.VISIBLE)
                }
            }
        } else if (requestCode == 3000) {
            if (resultCode == Activity.RESULT_OK) {
                if ((context as MainActivityKT).isLoggedIn()) {
                    emptyLayout.show(View.GONE)
                    var userInfo = UserInfo.getUserInfo(getContext())
                    webFragment.loadUrl(ApiUrls.baseUrl + "front/bb_services?phone=" + userInfo.cell + "&name=" + userInfo.name)
                } else {
                    emptyLayout.show(View.VISIBLE)
                }
            }
        }
    }
}
