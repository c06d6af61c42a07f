/*
 * Shows a two-tab contact screen with a search field, and either returns chosen contacts to the
 * caller or opens a contact form. onCreate reads the launch extras and wires up the toolbar and
 * search box. It then either goes straight to the form for the contact being edited or shows the
 * first tab. Search text and form results reach the tab fragments through onActivityResult, which
 * forwards every call except request 500 with RESULT_OK. Opening a form is a chain that resumes
 * itself: openContactForm stores the contact in shouldEdit and fetches certificate types, then
 * personal tags. Each successful callback calls openContactForm again until both are cached.
 */
package com.elrevex.enterprisehouse100.unified.personal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest
import com.elrevex.enterprisehouse100.unified.personal.bean.CertificateType
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact
import com.elrevex.enterprisehouse100.unified.personal.bean.PersonalTag
import com.elrevex.enterprisehouse100.unified.personal.contactform.ContactPicker
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import kotlinx.android.synthetic.main.activity_contact_list.*
import java.io.Serializable

/**
 *  联系人列表
 */
class ContactListActivity : BaseActivity() {

    /**
     * Stays null until fetched; openContactForm treats null as the signal to request it, and once
     * set the list is reused for every later form.
     */
    private var certificateTypes: ArrayList<CertificateType>? = null // 证件列表
    private var personalTags: ArrayList<PersonalTag>? = null // 标签列表

    private var isChoice = false // 是否是选择
    private var isSimple = false // 选择简单联系人
    private var range = 0 // 范围
    /**
     * serverType 6 sends forms to SimpleContactActivity; formType 11 or 12 skips certificate
     * loading.
     */
    private var serverType = 0 // 服务类型
    private var formType = 0 // 表单类型
    private var isEdit = false // 是否编辑中

    private var lastSearchTime: Long = 0 // 最后搜索时间
    /**
     * Scheduled by the search watcher as the delayed trailing search. It reads the field when it
     * runs, so it forwards the latest text rather than the text of the keystroke that scheduled
     * it.
     */
    private val searchRunnable = Runnable {
        lastSearchTime = System.currentTimeMillis()
        onActivityResult(200, Activity.RESULT_OK, Intent().putExtra("search", contact_list_et_search.text.toString()))
    }

    private var shouldEdit: CommonContact? = null // 编辑中常旅客信息
    /**
     * Starts as an empty list, so tab 0 still receives a list when the caller passes none.
     */
    private var selectedContacts: ArrayList<CommonContact>? = ArrayList() // 已选择的常旅客
    private var currentTab = -1

    /**
     * Tab fragments, created lazily: index 0 for contacts, 1 for addresses. Keeping them lets a
     * tab switch hide and show them instead of recreating them.
     */
    private val fragments: Array<Fragment?> = arrayOfNulls(2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_contact_list)
        // Must run first, because it sets isEdit and shouldEdit, which the next lines depend on.
        onSureClicked()
        onResetClicked()
        // Edit mode skips the list and opens the form at once; currentTab stays -1 and no fragment
        // is added.
        if (isEdit) openContactForm(shouldEdit!!) else isLightColor(0)
    }

    /**
     * form_type defaults to 21, so certificates are loaded unless the caller passes 11 or 12.
     */
    private fun onSureClicked() {
        serverType = intent.getIntExtra("server_type", 0)
        formType = intent.getIntExtra("form_type", 21)
        isSimple = intent.getBooleanExtra("isSimple", false)
        range = intent.getIntExtra("range", 0)
        isChoice = intent.getBooleanExtra("isChoice", false)
        if (isChoice) {
            val some: Any? = intent.extras!!["CommonContact"]
            if (some != null) selectedContacts = some as ArrayList<CommonContact>
            if (selectedContacts == null) selectedContacts = ArrayList()
        }
        isEdit = intent.getBooleanExtra("isEdit", false)
        // In edit mode the contact to edit is read from the shouldEdit extra, and onCreate opens
        // its form immediately.
        if (isEdit) shouldEdit = intent.extras!!["shouldEdit"] as CommonContact
    }

    private fun onResetClicked() {
        setImmerseLayout(toolbar_contain)
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))

        // Every toolbar view sends its clicks to onClick below.
        toolbar_iv_left.setOnClickListener(this)
        toolbar_iv_right.setOnClickListener(this)
        toolbar_iv_right_2.setOnClickListener(this)
        toolbar_tv_title_1.setOnClickListener(this)
        toolbar_tv_title_2.setOnClickListener(this)
        contact_list_et_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Fires at most once per 150 ms. A keystroke within 150 ms of the last forwarded one
            // is sent 150 ms later instead. Request code 200 sends the text through onActivityResult
            // to every fragment.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val nowTime = System.currentTimeMillis()
                // Example: keys at 0 ms (sent, last = 0), 100 ms (posted for 250) and 200 ms (the
                // 250 post is removed, reposted for 350). At 350 the runnable sends the current
                // text and sets last to 350.
                contact_list_et_search.removeCallbacks(searchRunnable)
                if (nowTime - lastSearchTime > 150) {
                    lastSearchTime = nowTime
                    onActivityResult(200, Activity.RESULT_OK, Intent().putExtra("search", s.toString()))
                } else contact_list_et_search.postDelayed(searchRunnable, 150)
            }
        })
        // Enter on key-down hides the soft keyboard and consumes the event; other keys return
        // false so the field still handles them.
        contact_list_et_search.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) { // 隐藏键盘
                val imm: InputMethodManager = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
                true
            } else {
                false
            }
        }
    }

    @Instrumented
    override fun onClick(v: View) {
        VdsAgent.onClick(this, v)
        when (v.id) {
            R.id.toolbar_iv_left -> {
                // With the search bar open, back closes the bar instead of the screen. The pending
                // search is cancelled so it can't fire afterwards, and an empty search is sent to
                // the fragments.
                if (contact_list_et_search.visibility == View.VISIBLE) {
                    contact_list_et_search.removeCallbacks(searchRunnable)
                    hideSearchBar()
                    onActivityResult(200, Activity.RESULT_OK, Intent().putExtra("search", ""))
                } else finish()
            }
            R.id.toolbar_iv_right -> {

                // Adding a contact opens the form for a fresh CommonContact(-1) and goes through
                // the same certificate and tag loading as editing.
                openContactForm(CommonContact(-1))
            }
            R.id.toolbar_iv_right_2 -> { // 搜索

                // setText("") fires the text watcher, so opening the bar also sends an empty
                // search.
                contact_list_et_search.setText("")
                contact_list_et_search.visibility = View.VISIBLE
                toolbar_iv_right.visibility = View.GONE
                toolbar_iv_right_2.visibility = View.GONE
            }
            R.id.toolbar_tv_title_1 -> isLightColor(0)
            R.id.toolbar_tv_title_2 -> isLightColor(1)
            else -> {
            }
        }
    }

    /**
     * Switches tabs and restyles the two titles as a segmented control. tab must be 0 or 1, and
     * tapping the current tab does nothing.
     */
    fun isLightColor(tab: Int) {
        if (currentTab == tab) return
        if (tab == 0) {
            toolbar_tv_title_1.setTextColor(ContextCompat.getColor(this, R.color.white))
            toolbar_tv_title_1.setBackgroundResource(R.drawable.shape_contact_title_bg_blue_left)
            toolbar_tv_title_2.setTextColor(ContextCompat.getColor(this, R.color.text_blue))
            toolbar_tv_title_2.setBackgroundResource(R.drawable.shape_contact_title_bg_white_bd_blue_x2_right)
        } else {
            toolbar_tv_title_1.setTextColor(ContextCompat.getColor(this, R.color.text_blue))
            toolbar_tv_title_1.setBackgroundResource(R.drawable.shape_contact_title_bg_white_bd_blue_x2_left)
            toolbar_tv_title_2.setTextColor(ContextCompat.getColor(this, R.color.white))
            toolbar_tv_title_2.setBackgroundResource(R.drawable.shape_contact_title_bg_blue_right)
        }
        // Only tab 0 gets the selection options and the already selected contacts; tab 1 gets just
        // its tag and index.
        if (fragments[tab] == null) {
            val bundle = Bundle()
            when (tab) {
                0 -> {
                    bundle.putString("tag", "ContactListFragment")
                    bundle.putInt("index", 0)
                    bundle.putInt("server_type", serverType)
                    bundle.putInt("form_type", formType)
                    bundle.putBoolean("isSimple", isSimple)
                    bundle.putBoolean("isChoice", isChoice)
                    bundle.putInt("range", range)
                    bundle.putSerializable("CommonContact", selectedContacts as Serializable?)
                    fragments[tab] = ContactListFragment().newInstance(bundle) as Fragment
                }
                1 -> {
                    bundle.putString("tag", "AddressListFragment")
                    bundle.putInt("index", 1)
                    fragments[tab] = AddressListFragment().newInstance(bundle) as Fragment
                }
            }
        }
        // The first display adds the fragment. Later switches hide the current one and show the
        // target, or add it if it isn't added yet, so each fragment is added once and keeps its
        // state.
        if (currentTab == -1) supportFragmentManager.beginTransaction().add(R.id.fl_container, fragments[tab]).commitAllowingStateLoss() else {
            if (fragments[tab]!!.isAdded)
                supportFragmentManager.beginTransaction().hide(fragments[currentTab]).show(fragments[tab]).commitAllowingStateLoss() else supportFragmentManager.beginTransaction().hide(fragments[currentTab]).add(R.id.fl_container, fragments[tab]).commitAllowingStateLoss()
        }
        currentTab = tab
    }

    /**
     * First step of the form chain: fetches certificate types for serverType. A non-empty result
     * resumes openContactForm with shouldEdit.
     */
    private fun releaseVelocityTracker() {
        // 获取常用联系人证件信息
        val request: GetRequest<ResultResponse<List<CertificateType>>> = RequestFactory.get<ResultResponse<List<CertificateType>>>(ApiUrls.contactCertificatesUrl(ContactPicker.getTypeParam(serverType)))
        request.tag(javaClass.simpleName + "_get_certificate").execute(object : DialogCallback<ResultResponse<List<CertificateType>>>(this, "") {
            override fun onSuccess(response: HttpResponse<ResultResponse<List<CertificateType>>>) {
                // Only a non-empty list is kept, so after an empty reply openContactForm asks again.
                val certificateList: List<CertificateType>? = (response.body() as ResultResponse<List<CertificateType>>).data
                if (certificateList != null && certificateList.isNotEmpty()) {
                    certificateTypes = ArrayList()
                    certificateTypes?.addAll(certificateList)
                    val commonContact = shouldEdit
                    openContactForm(commonContact!!)
                } // 错误状态
                else ToastUtils.show(this@ContactListActivity, "获取信息失败，请重试")
            }

            override fun onError(response: HttpResponse<ResultResponse<List<CertificateType>>>) {
                // A failure only shows the message; the chain is not resumed, so the user has to
                // open the form again.
                ToastUtils.show(this@ContactListActivity, response.exception.message)
            }
        })
    }

    /**
     * Second step of the form chain: fetches the personal tags, then resumes openContactForm.
     */
    private fun requestPersonalTags() {
        val request: GetRequest<ResultResponse<List<PersonalTag>>> = RequestFactory.get<ResultResponse<List<PersonalTag>>>(ApiUrls.contactTagsUrl)
        request.tag(javaClass.simpleName + "_get_personal_tag").execute(object : DialogCallback<ResultResponse<List<PersonalTag>>>(this, "") {
            override fun onSuccess(response: HttpResponse<ResultResponse<List<PersonalTag>>>) {
                // Unlike certificates, personalTags becomes non-null on any successful reply,
                // even when the list is empty.
                personalTags = ArrayList()
                val tagList: List<PersonalTag>? = (response.body() as ResultResponse<List<PersonalTag>>).data
                // When data is null the empty list set above remains, so a later openContactForm
                // goes to the form with no tags instead of asking again.
                if (tagList != null) {
                    personalTags?.addAll(tagList)
                    val commonContact = shouldEdit
                    openContactForm(commonContact!!)
                } // 错误状态
                else ToastUtils.show(this@ContactListActivity, "获取信息失败，请重试")
            }

            override fun onError(response: HttpResponse<ResultResponse<List<PersonalTag>>>) {
                ToastUtils.show(this@ContactListActivity, response.exception.message)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the edit form is started with 500, so a confirmed edit ends this screen with the
        // edited contact as a one-item selection.
        if (requestCode == 500 && resultCode == Activity.RESULT_OK) { // 编辑联系人后返回
            val some = data?.extras?.get("CommonContact")
            if (some != null) {
                shouldEdit = some as CommonContact
                shouldEdit?.setDefaultCertificate(true)
                val list: ArrayList<CommonContact> = ArrayList()
                list.add(shouldEdit!!)
                finishWithSelection(list)
            }
        } else {
            // Everything else goes to each fragment in the manager: search request 200, form
            // results on 300, and a cancelled 500.
            val fragmentList = supportFragmentManager.fragments
            if (fragmentList != null)
                for (fragment in fragmentList) fragment?.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Called again by each successful fetch. Example with formType 21: the first call requests
     * certificates and returns, the second requests tags and returns, and the third starts the
     * form.
     */
    fun openContactForm(commonContact: CommonContact) {
        shouldEdit = commonContact
        if (formType != 11 && formType != 12 && certificateTypes == null) {
            releaseVelocityTracker()
            return
        }
        if (personalTags == null) {
            requestPersonalTags()
            return
        }
        // The simple form is sent tags only, never certificate types.
        if (serverType == 6) {
            val intent = Intent(this, SimpleContactActivity::class.java)
            intent.putExtra("server_type", serverType)
            intent.putExtra("PersonalTag", personalTags as Serializable?)
            intent.putExtra("CommonContact", commonContact as Serializable)
            startActivityForResult(intent, 300)
        } else {
            val intent = Intent(this@ContactListActivity, ContactInfoActivity::class.java)
            intent.putExtra("isEdit", isEdit)
            intent.putExtra("form_type", formType)
            intent.putExtra("server_type", serverType)
            intent.putExtra("Certificate", certificateTypes as Serializable?)
            intent.putExtra("PersonalTag", personalTags as Serializable?)
            intent.putExtra("CommonContact", commonContact as Serializable)
            // New contacts use 300, so the result goes to the fragments; edits use 500, so this
            // activity finishes with the result.
            if (!isEdit) {
                startActivityForResult(intent, 300)
            } else {
                startActivityForResult(intent, 500)
            }
        }
    }

    /**
     * Fills an empty name from surname plus given_name with all spaces removed. For example,
     * "Smith " and "John" become "SmithJohn". It changes the passed contacts, then returns them
     * under "CommonContact" with RESULT_OK.
     */
    fun finishWithSelection(selectedContacts: ArrayList<CommonContact>) {
        for (contact in selectedContacts) {
            if (StringUtils.isEmpty(contact.name)) contact.name = (contact.surname + contact.given_name).replace(" ", "")
        }
        val intent: Intent = Intent()
        intent.putExtra("CommonContact", selectedContacts as Serializable)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Undoes the search-open step in onClick. It neither clears the text nor cancels a pending
     * search; the back branch does that itself.
     */
    fun hideSearchBar() {
        contact_list_et_search.visibility = View.GONE
        toolbar_iv_right.visibility = View.VISIBLE
        toolbar_iv_right_2.visibility = View.VISIBLE
    }
}
