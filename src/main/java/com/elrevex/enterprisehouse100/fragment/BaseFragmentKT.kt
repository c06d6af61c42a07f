/*
 * Base fragment that inflates the layout a subclass names, then calls initView once the view
 * exists. It tracks pause/resume and hidden state, and lets subclasses react through
 * onVisibilityChanged. The lifecycle callbacks are forwarded to VdsAgent. Resume and pause also
 * mark the analytics page start and end. The order of use is getLayoutId in onCreateView, then
 * initView from onViewCreated, so rootView is already set when subclasses build their UI.
 * onDestroy cancels pending requests that were tagged with the concrete class's simple name.
 */
package com.elrevex.enterprisehouse100.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.EnterpriseApplication
import com.elrevex.enterprisehouse100.app.EnterpriseService
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.util.AnalyticsUtil

@Instrumented
abstract class BaseFragmentKT : Fragment(), View.OnClickListener {
    protected lateinit var rootView: View
    /**
     * Set in onAttach and never cleared, so getContext keeps returning the attached context after
     * detach.
     */
    private var mContext: Context? = null
    private var hidden: Boolean = false
    private var resumed: Boolean = false

    abstract fun getLayoutId(): Int

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context
    }

    /**
     * Always returns non-null: the attached context, or the application instance if called before
     * attach; whichever is found first is cached.
     */
    override fun getContext(): Context {
        if (this.mContext == null) {
            this.mContext = EnterpriseApplication.getInstance()
        }
        return this.mContext!!
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false, so the container only supplies layout params; a null inflater
        // throws here.
        this.rootView = inflater!!.inflate(this.getLayoutId(), container, false)
        // A reused root view may still be attached to an earlier parent
        if (this.rootView.getParent() != null) {
            (this.rootView.getParent() as ViewGroup).removeView(this.rootView)
        }
        return this.rootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after rootView is assigned, so subclasses may touch rootView and synthetic view
        // references inside initView.
        this.initView()
    }

    protected fun isActive(): Boolean {
        // True only while resumed, not hidden, and the home key flag is false.
        return !this.hidden && this.resumed && !EnterpriseService.homeKeyPressed
    }

    /**
     * Hook called after the resumed or hidden flag changes; the default does nothing.
     */
    protected open fun onVisibilityChanged() {
    }

    override fun onPause() {
        VdsAgent.onFragmentPause(this)
        super.onPause()
        // The flag is cleared before the hook runs, so overrides see the paused state; the host's
        // wait dialog is also hidden.
        this.resumed = false
        this.notifyActivityHidden()
        this.onVisibilityChanged()
        AnalyticsUtil.pageEnd(this.getContext())
    }

    override fun onResume() {
        VdsAgent.onFragmentResume(this)
        super.onResume()
        this.resumed = true
        this.onVisibilityChanged()
        AnalyticsUtil.pageStart(this.getContext())
    }

    override fun onHiddenChanged(hidden: Boolean) {
        VdsAgent.onFragmentHiddenChanged(this, hidden)
        super.onHiddenChanged(hidden)
        // The flag is stored before the hook so onVisibilityChanged reads the new value.
        this.hidden = hidden
        this.onVisibilityChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only requests tagged with this exact string are cancelled, e.g. "SquareFramgent" for
        // that subclass.
        RequestFactory.getInstance().cancelTag(this.javaClass.simpleName)
    }

    @Instrumented
    override fun onClick(v: View) {
        VdsAgent.onClick(this, v)
    }

    /**
     * Does nothing unless the host activity is a BaseActivity.
     */
    protected fun notifyActivityShown() {
        val activity = getActivity()
        if (activity is BaseActivity) {
            activity.showLoadingDialog()
        }
    }

    protected fun notifyActivityHidden() {
        val activity = getActivity()
        if (activity is BaseActivity) {
            activity.hideWaitDialog()
        }
    }

    abstract fun initView()

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        VdsAgent.setFragmentUserVisibleHint(this, isVisibleToUser)
    }
}
