/*
 * Lets the user add a new common contact or edit an existing one, then saves it to the server and
 * hands the saved contact back to the caller. A contact has either a single Chinese name or an
 * English surname and given name, plus a mobile number and an optional tag. onCreate runs
 * initViews first, because the lateinit fields are filled there from the intent, and only then
 * calls switchLanguage. switchLanguage stores currentLanguage, and both the checks in
 * onResetClicked and the body built by buildRequestJson read it to decide which name fields count.
 * Tag choice lives only in the select flags of allTags, which the tag adapter reads and the click
 * handler updates.
 */
package com.elrevex.enterprisehouse100.unified.personal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact
import com.elrevex.enterprisehouse100.unified.personal.bean.PersonalTag
import com.elrevex.enterprisehouse100.unified.personal.contactform.ContactPicker
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.util.Validator
import com.elrevex.enterprisehouse100.view.ToolbarHelper
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.tagflowlayoutview.FlowLayout
import com.elrevex.enterprisehouse100.view.tagflowlayoutview.TagAdapter
import com.elrevex.enterprisehouse100.view.tagflowlayoutview.TagFlowLayout
import org.json.JSONObject

class SimpleContactActivity : BaseActivity(){
    /**
     * Read from the "server_type" extra, defaulting to 0, and turned by ContactPicker.getTypeParam
     * into both the URL parameter and the biz_type value.
     */
    private var serverType = 0
    /**
     * Starts at -1 so that the first switchLanguage call, whether 0 or 1, never matches it and
     * always applies its layout.
     */
    private var currentLanguage = -1    // 0 -- 中文 ； 1 -- 英文
    /**
     * The flags on these entries are changed in place and are the only record of which tag is
     * selected.
     */
    private lateinit var allTags:ArrayList<PersonalTag>
    /**
     * An id of -1 means a new contact; any other id means the screen edits that contact.
     */
    private lateinit var contact:CommonContact

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_contact)
        initViews()
        // When editing, an empty Chinese name means the contact was stored in English form, so the
        // English layout is shown; new contacts always start in Chinese mode.
        if(contact.id != -1){
            // 编辑
            if(StringUtils.isEmpty(contact.name)){
                // 没有中文名字，即英文名字
                switchLanguage(1)
            }else{
                switchLanguage(0)
            }
        }else{
            switchLanguage(0)
        }
    }

    private fun initViews(){
        serverType = intent.getIntExtra("server_type",0)
        allTags = intent.extras!!.get("PersonalTag") as ArrayList<PersonalTag>
        contact = intent.extras!!.get("CommonContact") as CommonContact
        //Toolbar
        val toolbarHelper = ToolbarHelper(this)
        toolbarHelper.setTitle("添加常用联系人",this)
        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        setStatusBarColor2(ContextCompat.getColor(activityContext,R.color.white))

        findViewById<TextView>(R.id.simple_contact_tv_china).setOnClickListener(this)
        findViewById<TextView>(R.id.simple_contact_tv_english).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.simple_contact_tbv_save).setOnClickListener(this)

        // Preselects every tag whose name equals the contact's tag; with no match nothing starts
        // selected.
        allTags.forEach {
            if(it.name == contact.tag){
                it.select = true
            }
        }
        // getView colours each chip from its select flag, blue with white text when selected and
        // grey otherwise, so redrawing is enough to show a change.
        findViewById<TagFlowLayout>(R.id.simple_contact_tfl_tag).adapter = object :TagAdapter<PersonalTag>(allTags){
            override fun getView(parent: FlowLayout, position: Int, t: PersonalTag): View {
                val view = LayoutInflater.from(this@SimpleContactActivity).inflate(R.layout.item_personal_tag,findViewById<TagFlowLayout>(R.id.simple_contact_tfl_tag),false)
                val textView = view.findViewById<TextBorderView>(R.id.personal_info_tv_tag_name)
                if(t.select){
                    textView.setBackgroundColor(ContextCompat.getColor(activityContext,R.color.background_blue))
                    textView.setTextColor(ContextCompat.getColor(activityContext,R.color.white))
                }else{
                    textView.setBackgroundColor(ContextCompat.getColor(activityContext,R.color.background_main))
                    textView.setTextColor(ContextCompat.getColor(activityContext,R.color.text_main_dark_gray))
                }
                textView.text = t.text
                return view
            }
        }
        findViewById<TagFlowLayout>(R.id.simple_contact_tfl_tag).setOnTagClickListener(object : TagFlowLayout.OnTagClickListener{
            override fun onTagClick(view: View?, position: Int, parent: FlowLayout?): Boolean {
                // Keeps at most one tag selected. With tags [A, B] and A selected, tapping B
                // clears A and selects B; tapping B again clears it and leaves none.
                allTags.forEachIndexed { index, tag ->
                    if(index == position){
                        tag.select = !tag.select
                    }else{
                        tag.select = false
                    }
                }
                // Makes the adapter rebuild its views so the chips are recoloured from the new
                // flags.
                findViewById<TagFlowLayout>(R.id.simple_contact_tfl_tag).adapter.notifyDataChanged()
                return false
            }
        })

        //编辑
        if(contact.id != -1){
            // Prefills all four fields when editing, writing "" where a value is empty.
            findViewById<EditText>(R.id.simple_contact_et_name).setText(if(StringUtils.isEmpty(contact.name)) "" else contact.name)
            findViewById<EditText>(R.id.simple_contact_et_sur_name).setText(if(StringUtils.isEmpty(contact.surname)) "" else contact.surname)
            findViewById<EditText>(R.id.simple_contact_et_giv_name).setText(if(StringUtils.isEmpty(contact.given_name)) "" else contact.given_name)
            findViewById<EditText>(R.id.simple_contact_et_mobile).setText(if(StringUtils.isEmpty(contact.mobile)) "" else contact.mobile)
        }
    }

    /**
     * Shared click handler for the language tabs, the save button and the toolbar's left icon; any
     * other id is ignored.
     */
    override fun onClick(v: View) {
        when (v.id){
            R.id.simple_contact_tv_china -> switchLanguage(0)
            R.id.simple_contact_tv_english -> switchLanguage(1)
            R.id.simple_contact_tbv_save -> onSureClicked()
            R.id.toolbar_iv_left -> finish()
            else ->{

            }
        }
    }

    private fun switchLanguage(lan:Int){
        // Returns early when the mode is already active, so repeated taps restyle nothing.
        if(currentLanguage == lan){
            return
        }
        when(lan){
            0 -> {
                findViewById<TextView>(R.id.simple_contact_tv_china).setTextColor(ContextCompat.getColor(this,R.color.white))
                findViewById<TextView>(R.id.simple_contact_tv_china).setBackgroundResource(R.drawable.shape_contact_title_bg_blue_left)
                findViewById<TextView>(R.id.simple_contact_tv_english).setTextColor(ContextCompat.getColor(this,R.color.text_blue))
                findViewById<TextView>(R.id.simple_contact_tv_english).setBackgroundResource(R.drawable.shape_contact_title_bg_white_bd_blue_x2_right)
                // Chinese mode shows only the single name row; text left in the hidden English
                // rows stays put but is neither checked nor sent.
                findViewById<RelativeLayout>(R.id.simple_contact_rl_name).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.simple_contact_rl_sur_name).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.simple_contact_rl_giv_name).visibility = View.GONE
                findViewById<TextView>(R.id.simple_contact_tv_china).isFocusable = true
                findViewById<TextView>(R.id.simple_contact_tv_china).isFocusableInTouchMode = true
            }
            else -> {
                findViewById<TextView>(R.id.simple_contact_tv_china).setTextColor(ContextCompat.getColor(this,R.color.text_blue))
                findViewById<TextView>(R.id.simple_contact_tv_china).setBackgroundResource(R.drawable.shape_contact_title_bg_white_bd_blue_x2_left)
                findViewById<TextView>(R.id.simple_contact_tv_english).setTextColor(ContextCompat.getColor(this,R.color.white))
                findViewById<TextView>(R.id.simple_contact_tv_english).setBackgroundResource(R.drawable.shape_contact_title_bg_blue_right)
                findViewById<RelativeLayout>(R.id.simple_contact_rl_name).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.simple_contact_rl_sur_name).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.simple_contact_rl_giv_name).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.simple_contact_rl_sur_name).isFocusable = true
                findViewById<RelativeLayout>(R.id.simple_contact_rl_sur_name).isFocusableInTouchMode = true
            }
        }
        // Set only after the layout changes, and read later by validation and request building.
        currentLanguage = lan
    }

    /**
     * Sends nothing unless onResetClicked accepts the fields for the current mode.
     */
    private fun onSureClicked(){
        if(!onResetClicked()){
            return
        }
        var selectTag:PersonalTag? = null
        // Takes the last selected tag, or null when none is selected, in which case no tag is
        // sent.
        allTags.forEach {
            if(it.select){
                selectTag = it
            }
        }
        // With id -1 the contact is created by POST to contactsBizUrl; otherwise it is updated by
        // PUT to contactCommonUrl with its id. Both branches send the same JSON body and use the
        // same request tag.
        if(contact.id == -1){
            RequestFactory.post<ResultResponse<CommonContact>>(ApiUrls.contactsBizUrl(ContactPicker.getTypeParam(serverType)))
                    .tag("${javaClass.simpleName}_save_person")
                    .upJson(buildRequestJson(selectTag, ContactPicker.getTypeParam(serverType)))
                    .execute(object :DialogCallback<ResultResponse<CommonContact>>(this@SimpleContactActivity,""){
                        override fun onSuccess(response: HttpResponse<ResultResponse<CommonContact>>) {
                            ToastUtils.show(this@SimpleContactActivity,"保存成功")
                            // Hands back the server's contact under the same "CommonContact" key
                            // this screen reads its input from.
                            setResult(Activity.RESULT_OK, Intent().putExtra("CommonContact", response.body().data))
                            finish()
                        }

                        override fun onError(response: HttpResponse<ResultResponse<CommonContact>>) {
                            // On failure the screen stays open and shows the exception message.
                            ToastUtils.show(this@SimpleContactActivity,response.exception.message)
                        }
                    })
        }else{
            RequestFactory.put<ResultResponse<CommonContact>>(ApiUrls.contactCommonUrl(contact.id, ContactPicker.getTypeParam(serverType)))
                    .tag("${javaClass.simpleName}_save_person")
                    .upJson(buildRequestJson(selectTag, ContactPicker.getTypeParam(serverType)))
                    .execute(object :DialogCallback<ResultResponse<CommonContact>>(this@SimpleContactActivity,""){
                        override fun onSuccess(response: HttpResponse<ResultResponse<CommonContact>>) {
                            ToastUtils.show(this@SimpleContactActivity,"保存成功")
                            setResult(Activity.RESULT_OK, Intent().putExtra("CommonContact", response.body().data))
                            finish()
                        }

                        override fun onError(response: HttpResponse<ResultResponse<CommonContact>>) {
                            ToastUtils.show(this@SimpleContactActivity,response.exception.message)
                        }
                    })
        }

    }

    /**
     * Validates the fields and returns false as soon as one check fails, after showing a toast for
     * that check. Checks run in this order: Chinese name empty then format, or English surname
     * empty then format and given name empty then format, and finally the mobile number in both
     * modes.
     */
    private fun onResetClicked():Boolean{
        val name = findViewById<EditText>(R.id.simple_contact_et_name).text.toString()
        val surName = findViewById<EditText>(R.id.simple_contact_et_sur_name).text.toString()
        val givName = findViewById<EditText>(R.id.simple_contact_et_giv_name).text.toString()
        val mobile = findViewById<EditText>(R.id.simple_contact_et_mobile).text.toString()
        // Only the name fields of the active mode are checked.
        if(currentLanguage == 0){
            //中文
            if(StringUtils.isEmpty(name)){
                ToastUtils.show(activityContext,"请填写中文姓名")
                return false
            }else if(!Validator.isChineseName(name)){
                ToastUtils.show(activityContext,"请填写正确的中文姓名")
                return false
            }
        }else{
            if(StringUtils.isEmpty(surName)){
                ToastUtils.show(activityContext,"请填写英文姓")
                return false
            }else if(!Validator.isEnglishName(surName)){
                ToastUtils.show(activityContext,"请填写正确的英文姓")
                return false
            }else if(StringUtils.isEmpty(givName)){
                ToastUtils.show(activityContext,"请填写英文名")
                return false
            }else if(!Validator.isEnglishName(givName)){
                ToastUtils.show(activityContext,"请填写正确的英文名")
                return false
            }
        }
        // The mobile number is required in both modes.
        if(StringUtils.isEmpty(mobile)){
            ToastUtils.show(activityContext,"请填写手机号码")
            return false
        }else if(!Validator.isPhoneNumber(mobile)){
            ToastUtils.show(activityContext,"请填写正确的手机号码")
            return false
        }
        return true
    }
    /**
     * Builds the JSON body from the fields of the active mode plus mobile, adding tag and biz_type
     * only when present. For example, English mode with surname "Smith", given name "Anna", no tag
     * and an empty bizType gives {"surname":"Smith","given_name":"Anna","mobile":…}.
     */
    private fun buildRequestJson(selectTag:PersonalTag?, bizType:String): String {
        val jsBd = JSONObject()
        if(currentLanguage == 0){
            //中文
            jsBd.put("name",findViewById<EditText>(R.id.simple_contact_et_name).text.toString())
        }else{
            //英文
            jsBd.put("surname",findViewById<EditText>(R.id.simple_contact_et_sur_name).text.toString())
            jsBd.put("given_name",findViewById<EditText>(R.id.simple_contact_et_giv_name).text.toString())
        }
        jsBd.put("mobile",findViewById<EditText>(R.id.simple_contact_et_mobile).text.toString())
        if(selectTag != null){
            // Sends the tag's name, the same field that initViews compares with contact.tag to
            // preselect a chip.
            jsBd.put("tag",selectTag.name)
        }
        // biz_type is left out whenever getTypeParam returns an empty string for this server type.
        if(StringUtils.isNotEmpty(bizType)){
            jsBd.put("biz_type", bizType)
        }
        return jsBd.toString()
    }
}
