/*
 * Shows a form for adding or editing one common contact: its fields, a single-choice tag row, and
 * any number of certificate entries. The form rows live in ContactForm.formItems, and
 * ContactInfoAdapter renders them. The editor callbacks (date picker, certificate-type list,
 * country picker) write into the row at currentIndex and then refresh the adapter. openEditor and
 * onEditFocus must therefore set currentIndex before any of those results arrive. Saving validates
 * the form, then POSTs a new contact or PUTs an existing one. On success it returns the server's
 * copy to the caller as the activity result.
 */
package com.elrevex.enterprisehouse100.unified.personal

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ActivityStack
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.dialog.ListSelectDialog
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.unified.personal.adapter.ContactInfoAdapter
import com.elrevex.enterprisehouse100.unified.personal.bean.CertificateType
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact
import com.elrevex.enterprisehouse100.unified.personal.bean.Country
import com.elrevex.enterprisehouse100.unified.personal.bean.PersonalTag
import com.elrevex.enterprisehouse100.unified.personal.contactform.ContactForm
import com.elrevex.enterprisehouse100.unified.personal.contactform.ContactPicker
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.MyListView
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper
import com.elrevex.enterprisehouse100.view.tagflowlayoutview.FlowLayout
import com.elrevex.enterprisehouse100.view.tagflowlayoutview.TagAdapter
import com.elrevex.enterprisehouse100.view.tagflowlayoutview.TagFlowLayout
import java.util.Calendar

/**
 * Acts as the date-set listener and the list-selection listener itself, so the picker dialogs call
 * back into this activity.
 */
class ContactInfoActivity : BaseActivity(), DatePickerDialog.OnDateSetListener, ListSelectDialog.ListSelectDialogListener {

    /**
     * Built in initViews from formUtil.formItems, so it shares the row list that the callbacks
     * mutate; each mutation is followed by notifyDataSetChanged.
     */
    private lateinit var adapter: ContactInfoAdapter

    /**
     * Read from the intent and passed to ContactPicker.getTypeParam to build the save URLs and
     * JSON.
     */
    private var serverType: Int = 0
    /**
     * Defaults to 11 when the intent omits it; values 11, 12 and 13 hide the add-certificate row
     * in initViews.
     */
    private var formType: Int = 0
    private var isEdit: Boolean = false

    private lateinit var contact: CommonContact

    private lateinit var allTypes: ArrayList<CertificateType>
    private lateinit var allTags: ArrayList<PersonalTag>

    private lateinit var formUtil: ContactForm
    private lateinit var dateDialog: DatePickerDialog
    private var listDialog: ListSelectDialog? = null

    /**
     * If the screen is closing in edit mode without a successful save, ContactListActivity is
     * finished as well. isSaved is set only in the save callbacks, just before finish, so a saved
     * contact leaves that list open.
     */
    override fun onPause() {
        super.onPause()
        if (isFinishing && isEdit && !isSaved) {
            ActivityStack.getInstance().finishActivity(ContactListActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_info)

        readIntent()
        initDateDialog()

        initViews()
    }

    /**
     * Requires intent extras: the tag list and the contact are cast without null checks, and only
     * the certificate list falls back to an empty list when absent.
     */
    private fun readIntent() {
        serverType = intent.getIntExtra("server_type", 0)
        formType = intent.getIntExtra("form_type", 11)

        allTypes = if (intent.extras!!.get("Certificate") != null)
            intent.extras!!.get("Certificate") as ArrayList<CertificateType>
        else
            ArrayList()
        allTags = intent.extras!!.get("PersonalTag") as ArrayList<PersonalTag>

        contact = intent.extras!!.get("CommonContact") as CommonContact
        isEdit = intent.getBooleanExtra("isEdit", false)
        // Must run after contact and allTypes are assigned, because the form rows are built from
        // them here; initViews then reads formUtil.
        formUtil = ContactForm(this, serverType, formType, contact, allTypes)
    }

    /**
     * Opens on today's date and cannot be dismissed by touching outside or pressing back; only the
     * two replaced buttons close it.
     */
    private fun initDateDialog() {
        val cal = Calendar.getInstance()
        val year = cal.get(Calendar.YEAR)
        val month = cal.get(Calendar.MONTH)
        val day = cal.get(Calendar.DAY_OF_MONTH)
        dateDialog =
                DatePickerDialog(this, R.style.DateDialog, this, year, month, day)
        dateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", DialogInterface.OnClickListener { dialog, which ->
        })
        // The positive button is replaced, so onDateSet is called here by hand with the picker's
        // current values; the listener passed to the constructor does not fire on this path.
        dateDialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
                dateDialog.datePicker.run { this@ContactInfoActivity.onDateSet(this, this.year, this.month, this.dayOfMonth) }
            }

        })
        dateDialog.setCanceledOnTouchOutside(false)
        dateDialog.setCancelable(false)
    }

    /**
     * DatePicker months are zero-based, so a picked month 0 is stored as month 1 in CalendarDate.
     * The formatted date goes into the row that openEditor recorded in currentIndex.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val date = CalendarDate(year, month + 1, dayOfMonth)
        formUtil.formItems[currentIndex].curValue = date.yyyy_MM_dd
        adapter.notifyDataSetChanged()
    }

    /**
     * The toolbar, the add-certificate row and the save button all route their clicks to onClick
     * in this activity.
     */
    private fun initViews() {
        val helper = ToolbarHelper(this)
        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))
        findViewById<LinearLayout>(R.id.contact_info_ll_add_cer).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.contact_info_tbv_save).setOnClickListener(this)
        adapter = ContactInfoAdapter(this, formUtil.formItems)
        val listView = findViewById<MyListView>(R.id.contact_info_lv)
        listView.adapter = adapter

        // An id of -1 marks a contact not yet on the server; the same check later chooses POST
        // over PUT in saveContact.
        if (contact.id == -1)
            helper.setTitleWithLeftIcon("添加联系人", R.mipmap.icon_back_black_2, this)
        else
            helper.setTitleWithLeftIcon("编辑联系人", R.mipmap.icon_back_black_2, this)

        if (formType == 11 ||
                formType == 12 ||
                formType == 13)
            findViewById<LinearLayout>(R.id.contact_info_ll_add_cer).visibility =
                    View.GONE

        initTags()

        // Also hides the add row when no certificate types remain to be added, even for form types
        // that would otherwise show it.
        if (formUtil.availableCertificateTypes.count() == 0) {
            findViewById<LinearLayout>(R.id.contact_info_ll_add_cer).visibility =
                    View.GONE
        }
    }


    /**
     * Pre-selects every tag whose name equals the contact's tag; the adapter then colors selected
     * tags blue on white and unselected ones gray.
     */
    private fun initTags() {
        allTags.forEach { it ->
            if (it.name == contact.tag) {
                it.select = true
            }
        }
        findViewById<TagFlowLayout>(R.id.contact_info_tfl_tag).adapter = object :
                TagAdapter<PersonalTag>(allTags) {
            override fun getView(parent: FlowLayout, position: Int, t: PersonalTag): View {
                val v = LayoutInflater.from(this@ContactInfoActivity).inflate(
                        R.layout.item_personal_tag,
                        findViewById<TagFlowLayout>(R.id.contact_info_tfl_tag),
                        false
                )
                val tag: TextBorderView = v.findViewById<View>(R.id.personal_info_tv_tag_name) as TextBorderView

                if (t.select) {
                    tag.setBackgroundColor(
                            ContextCompat.getColor(
                                    activityContext,
                                    R.color.background_blue
                            )
                    )
                    tag.setTextColor(
                            ContextCompat.getColor(
                                    activityContext,
                                    R.color.white
                            )
                    )
                } else {
                    tag.setBackgroundColor(
                            ContextCompat.getColor(
                                    activityContext,
                                    R.color.background_main
                            )
                    )
                    tag.setTextColor(
                            ContextCompat.getColor(
                                    activityContext,
                                    R.color.text_main_dark_gray
                            )
                    )
                }
                tag.text = t.text
                return v
            }
        }
        findViewById<TagFlowLayout>(R.id.contact_info_tfl_tag).setOnTagClickListener(object :
                TagFlowLayout.OnTagClickListener {
            // Keeps at most one tag selected: the tapped tag toggles and every other tag is
            // cleared, so tapping the selected tag leaves none. Returning false leaves the click
            // unconsumed.
            override fun onTagClick(view: View?, position: Int, parent: FlowLayout?): Boolean {
                clearTextWatcher()
                allTags.forEachIndexed { i, bean ->
                    if (i == position) {
                        bean.select = !bean.select
                    } else {
                        bean.select = false
                    }
                }
                findViewById<TagFlowLayout>(R.id.contact_info_tfl_tag).adapter.notifyDataChanged()
                return false
            }
        })
    }

    /**
     * Detaches the active text watcher first, so a pending edit does not keep writing into a row
     * while dialogs or saves run.
     */
    override fun onClick(v: View) {
        clearTextWatcher()
        when (v.id) {
            R.id.toolbar_iv_left -> {
                // Only asks for confirmation when formUtil reports changes. The positive choice
                // saves, and finishing then waits for the save to succeed; the negative choice
                // closes without saving.
                if (formUtil.isModified()) {
                    DialogUtils.showConfirmDialog(this, "联系人信息已修改，是否保存？", "保存", "取消",
                            object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    dialog!!.dismiss()
                                    saveContact()
                                }
                            }, DialogInterface.OnClickListener { dialog, which ->
                        dialog!!.dismiss()
                        finish()
                    })
                } else {
                    finish()
                }
            }
            R.id.contact_info_ll_add_cer -> {
                val usedKind = formUtil.usedKinds

                // Passes true only when no certificate kind has been used yet, so the first added
                // certificate differs from later ones in what addDefaultCertificate receives.
                if (usedKind.count() == 0) {
                    formUtil.addDefaultCertificate(true)
                } else {
                    formUtil.addDefaultCertificate(false)
                }
                formUtil.updateVisibility()
                adapter.notifyDataSetChanged()
                // Scrolling is posted so it runs after the list has been laid out with the new
                // certificate rows; scrolling right away would stop short of them.
                handler.post {
                    findViewById<ScrollView>(R.id.contact_info_sv).fullScroll(View.FOCUS_DOWN)
                }

                if (formUtil.availableCertificateTypes.count() == 0) {
                    findViewById<LinearLayout>(R.id.contact_info_ll_add_cer).visibility =
                            View.GONE
                }
            }
            R.id.contact_info_tbv_save -> {
                saveContact()
            }
        }
    }

    /**
     * Used only to defer the scroll after adding a certificate.
     */
    private val handler = Handler()
    private var isSaved = false

    /**
     * Index into formUtil.formItems of the row being edited; every editor result is written to
     * this row.
     */
    var currentIndex: Int = 0
    /**
     * The field whose TextWatcher is stored in its tag; clearTextWatcher detaches it.
     */
    private var currentEditText: EditText? = null

    /**
     * Acts only when the field's tag holds a TextWatcher. Otherwise currentEditText is left set,
     * and the next call tries again.
     */
    fun clearTextWatcher() {
        if (currentEditText != null && currentEditText!!.tag != null && currentEditText!!.tag is TextWatcher) {
            val watcher = currentEditText!!.tag as TextWatcher
            currentEditText!!.removeTextChangedListener(watcher)
            currentEditText!!.clearFocus()
            currentEditText = null
        }
    }

    /**
     * Chooses an editor by the row key. Dates use the shared date dialog, "kind" lists the
     * certificate types still available, and the two country keys open CountryActivity with
     * request codes 100 and 200. Other keys only record the field and index. currentIndex is
     * assigned after the dialog or activity is started, which is still before the user can pick a
     * value.
     */
    fun openEditor(edit: EditText, index: Int) {
        clearTextWatcher()

        val currentItem = formUtil.formItems[index]

        if (currentItem.key == "birthday" || currentItem.key == "expired_at") {
            dateDialog.show()
        } else if (currentItem.key == "kind") {
            if (formUtil.availableCertificateTypes.count() > 0) {
                val usedText = formUtil.getAvailableCertificateTexts()
                listDialog = ListSelectDialog(this, this, usedText)
                listDialog!!.setCanceledOnTouchOutside(false)
                listDialog!!.setCancelable(false)
                listDialog!!.show()
            }
        } else if (currentItem.key == "calling_code") {
            val chooseIntent = Intent(this, CountryActivity::class.java).putExtra("showCell", true)
            startActivityForResult(chooseIntent, 100)
        } else if (currentItem.key == "country_two_code") {
            val chooseIntent = Intent(this, CountryActivity::class.java).putExtra("showCell", false)
            startActivityForResult(chooseIntent, 200)
        }

        currentEditText = edit
        currentIndex = index
    }

    /**
     * Gaining focus records the row for later callbacks; losing it detaches that field's watcher.
     */
    fun onEditFocus(edit: EditText, index: Int, hasFocus: Boolean) {
        if (hasFocus) {
            currentEditText = edit
            currentIndex = index
        } else {
            clearTextWatcher()
        }
    }

    /**
     * Finds the available type whose display text matches the chosen string, storing the text as
     * the row value and its name as kind. It then clears the row right after it, so a value
     * entered for the previous type is not kept.
     */
    override fun onItemSelected(dialog: ListSelectDialog?, position: Int, selectValue: String) {
        val types = formUtil.availableCertificateTypes
        types.forEach {
            if (it.text == selectValue) {
                formUtil.formItems[currentIndex].curValue = it.text
                formUtil.formItems[currentIndex].kind = it.name
            }
        }
        formUtil.updateVisibility()
        formUtil.formItems[currentIndex + 1].curValue = ""
        adapter.notifyDataSetChanged()
    }

    /**
     * A non-empty id means the certificate exists in the contact data and is removed there too;
     * the count rows from start are always removed from the form. The add row is shown again,
     * since a type has become free.
     */
    fun removeCertificate(id: String, start: Int, count: Int) {
        if (StringUtils.isNotEmpty(id)) {
            formUtil.removeCertificateById(id)
        }
        formUtil.removeItems(start, count)
        formUtil.updateVisibility()
        adapter.notifyDataSetChanged()

        findViewById<LinearLayout>(R.id.contact_info_ll_add_cer).visibility =
                View.VISIBLE
    }

    /**
     * Nothing is sent when validation fails. With at most one tag selected, the loop yields that
     * tag or null. Both requests use the same tag and body and differ only in method and URL.
     */
    private fun saveContact() {
        if (formUtil.validateForm()) {
            var selectTag: PersonalTag? = null
            for (tag in allTags) {
                if (tag.select)
                    selectTag = tag
            }
            if (contact.id == -1) {
                RequestFactory
                        .post<ResultResponse<CommonContact>>(ApiUrls.contactsBizUrl(ContactPicker.getTypeParam(serverType)))
                        .tag(javaClass.simpleName + "_save_person")
                        .upJson(formUtil.toJson(selectTag, ContactPicker.getTypeParam(serverType)))
                        .execute(object : DialogCallback<ResultResponse<CommonContact>>(this, "") {
                            override fun onSuccess(response: HttpResponse<ResultResponse<CommonContact>>) {
                                // Set before finish so onPause sees the save and leaves
                                // ContactListActivity open.
                                isSaved = true ; ToastUtils.show(this@ContactInfoActivity, "保存成功")
                                // Returns the contact as sent back by the server, not the local
                                // copy.
                                setResult(Activity.RESULT_OK, Intent().putExtra("CommonContact", response.body().data))
                                finish()
                            }

                            override fun onError(response: HttpResponse<ResultResponse<CommonContact>>) {
                                ToastUtils.show(this@ContactInfoActivity, response.exception.message)
                            }
                        })
            } else {
                RequestFactory
                        .put<ResultResponse<CommonContact>>(ApiUrls.contactCommonUrl(contact.id, ContactPicker.getTypeParam(serverType)))
                        .tag(javaClass.simpleName + "_save_person")
                        .upJson(formUtil.toJson(selectTag, ContactPicker.getTypeParam(serverType)))
                        .execute(object : DialogCallback<ResultResponse<CommonContact>>(this, "") {
                            override fun onSuccess(response: HttpResponse<ResultResponse<CommonContact>>) {
                                isSaved = true ; ToastUtils.show(this@ContactInfoActivity, "编辑成功")
                                setResult(Activity.RESULT_OK, Intent().putExtra("CommonContact", response.body().data))
                                finish()
                            }

                            override fun onError(response: HttpResponse<ResultResponse<CommonContact>>) {
                                ToastUtils.show(this@ContactInfoActivity, response.exception.message)
                            }
                        })
            }
        }
    }

    /**
     * Treats all "preselected" rows as a radio group with an optional empty state. Tapping an
     * unchecked row checks it and unchecks the rest; tapping the checked row unchecks it.
     */
    fun toggleCheck(index: Int) {
        formUtil.formItems.forEachIndexed { i, bean ->
            if (bean.key == "preselected")
                if (index == i) {
                    if (bean.curValue == "true") {
                        bean.curValue = "false"
                    } else {
                        bean.curValue = "true"
                    }
                } else {
                    bean.curValue = "false"
                }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Results are ignored unless RESULT_OK arrives with a country that has the needed code. Code
     * 100 stores the calling code; code 200 stores the two-letter code as the value and keeps the
     * country name for display.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            val country = data?.extras?.get("Country") as Country?
            if (country != null && StringUtils.isNotEmpty(country.calling_code)) {
                formUtil.formItems[currentIndex].curValue = country.calling_code
                adapter.notifyDataSetChanged()
            }
        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            val country = data?.extras?.get("Country") as Country?
            if (country != null && StringUtils.isNotEmpty(country.two_code)) {
                formUtil.formItems[currentIndex].country_name = country.country
                formUtil.formItems[currentIndex].curValue = country.two_code
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Back goes through the same unsaved-changes check as the toolbar icon, and super is not
     * called, so closing is left to onClick.
     */
    override fun onBackPressed() {
        onClick(findViewById(R.id.toolbar_iv_left))
    }
}
