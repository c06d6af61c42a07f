/*
 * Shows one MyWebFragment in fl_container, configured from the launch intent's extras, under an
 * optional toolbar title. onCreate first copies the extras into fields, then builds the toolbar
 * and the fragment from those fields, so the two calls must stay in that order. The activity is
 * the fragment's StatusCallback: page titles can replace the toolbar title, and both back presses
 * and finish requests first try the fragment's own history.
 */
package com.elrevex.enterprisehouse100.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.fragment.MyWebFragment
import com.elrevex.enterprisehouse100.fragment.StatusCallback
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.ToolbarHelper

class MyWebActivityKT : BaseActivity() , StatusCallback{

    /**
     * Assigned in onSureClicked; onMessage relies on it having been set.
     */
    private lateinit var toolbarLayout: ToolbarHelper
    private var url: String? = null
    private var hasTitle: Boolean = false
    private var title: String? = null
    private var usePageTitle: Boolean = false
    private var canZoom: Boolean = false
    /**
     * -1 means no background resource; any other value is applied as a resource id to the my_web
     * layout.
     */
    private var bgColor:Int = 0
    private var zoom: Int = 0
    private var webFragment: MyWebFragment? = null

    private var isDidi: Boolean = false
    private var orderNo: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_web)

        onResetClicked()

        onSureClicked()
    }

    private fun onSureClicked() {
        toolbarLayout = ToolbarHelper(this)
        // title was already defaulted to "网页" when empty, so this branch repeats that same
        // default.
        if (hasTitle) {
            if (StringUtils.isEmpty(title)) {
                toolbarLayout.setTitle("网页" , this)
            } else {
                toolbarLayout.setTitle(title , this)
            }
        } else {
            toolbarLayout.toolbarView.visibility = View.GONE
        }
        if(bgColor != -1) {
            findViewById<LinearLayout>(R.id.my_web).setBackgroundResource(bgColor)
        }
        val args = Bundle()
        args.putString("url", url)
        args.putBoolean("canZoom", canZoom)
        args.putInt("bgColor" ,-1)
        args.putInt("zoom", zoom)
        args.putString("order_no" , orderNo)
        args.putBoolean("isDidi" , isDidi)
        // After recreation the fragment already in fl_container is reused and only re-linked as
        // listener, so a second copy is not added.
        val restored = this.supportFragmentManager.findFragmentById(R.id.fl_container) as? MyWebFragment
        webFragment = restored ?: MyWebFragment().newInstance(args) as MyWebFragment
        webFragment?.setListener(this)
        if (restored == null) {
            this.supportFragmentManager.beginTransaction().add(R.id.fl_container, this.webFragment!!).commitAllowingStateLoss()
        }
    }

    private fun onResetClicked() {
        isDidi = intent.getBooleanExtra("isDidi", false)
        if (isDidi) {
            // order_no is read only when isDidi is true; otherwise orderNo stays "".
            orderNo = intent.getStringExtra("order_no")
        }
        url = intent.getStringExtra("url")
        // The toolbar is shown by default; zoom and bgColor default to -1.
        hasTitle = intent.getBooleanExtra("hasTitle", true)
        usePageTitle = intent.getBooleanExtra("usePageTitle", false)
        canZoom = intent.getBooleanExtra("canZoom", false)
        bgColor = intent.getIntExtra("bgColor", -1)
        zoom = intent.getIntExtra("zoom", -1)

        // The intent title is read only when the toolbar is shown; otherwise it falls to the
        // default below.
        if (hasTitle) {
            title = intent.getStringExtra("title")
        }

        if (StringUtils.isEmpty(title)) {
            title = "网页"
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbar_iv_left -> this.onBackPressed()
        }
    }

    override fun onBackPressed() {
        // Back first steps back in the fragment's web history; only when nothing is left does the
        // fragment get destroyed and the activity close.
        val flag = webFragment?.goBackIfPossible()!!
        if(!flag) {
            webFragment?.onDestroy()
            webFragment = null
            super.onBackPressed()
        }
    }

    override fun onFinished() {
        // A finish request from the fragment likewise steps back in history before closing.
        val flag = webFragment?.goBackIfPossible()!!
        if (!flag) {
            this.finish()
        }
    }

    override fun onMessage(message: String?) {
        // Page titles replace the toolbar title only when the toolbar is shown and usePageTitle
        // was set; an empty page title restores the intent title.
        if (!hasTitle || !usePageTitle) {
            return
        }
        if (StringUtils.isEmpty(message)) {
            toolbarLayout.titleView.setText(title)
        } else {
            toolbarLayout.titleView.setText(message)
        }
    }

    override fun onToggled(isFullscreen: Boolean) {

    }
}
