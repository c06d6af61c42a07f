/*
 * Shows a selectable list of the user's saved contacts, loaded from the server, for picking
 * travellers or contacts. initView reads the arguments and wires the adapter to the shared
 * selectedContacts list, and requestContacts then refills that list and restores earlier picks.
 * selectContact checks that a contact is complete before it toggles the contact or one of its
 * certificates, and range sets whether a tap ends the screen or the picks build up toward a cap.
 * Search filters the loaded list into searchResults through MessageHandler, and onActivityResult
 * reloads, restores or filters the list depending on the request code.
 */
package com.elrevex.enterprisehouse100.unified.personal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.flight.city.CityCodeHelper
import com.elrevex.enterprisehouse100.fragment.BaseFragmentKT
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.unified.personal.adapter.ContactListAdapter
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact
import com.elrevex.enterprisehouse100.unified.personal.bean.ContactResult
import com.elrevex.enterprisehouse100.unified.personal.contactform.ContactPicker
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.EmptyLayout
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout
import com.elrevex.enterprisehouse100.view.TextBorderView

class ContactListFragment : BaseFragmentKT() {

    /**
     * Together with formType, picks which tip banner updateTipVisibility shows; requestContacts
     * also uses it for the contacts URL type parameter.
     */
    private var serverType: Int = 0
    /**
     * Sets the completeness rules in selectContact: 11 and 13 need a name or a full surname and
     * given name, 12 needs both surname and given name, and any other value needs at least one
     * certificate.
     */
    private var formType: Int = 0
    private var isChoice: Boolean = false
    private var isSimple: Boolean = false
    /**
     * 0 means no cap and plain "确定" text, 1 means a valid tap finishes the screen with that one
     * contact, and above 1 it is the most contacts that can be picked at once.
     */
    private var range: Int = 0
    /**
     * Contacts picked in the previous step; requestContacts copies their selection flags onto the
     * fresh server list.
     */
    private lateinit var contacts: ArrayList<CommonContact>

    private lateinit var emptyLayout: EmptyLayout
    private lateinit var adapter: ContactListAdapter
    /**
     * Despite its name, holds every loaded contact, with selection kept as isSelect flags on each
     * item; the adapter gets this same list, so changes show after notifyDataSetChanged.
     */
    private val selectedContacts = ArrayList<CommonContact>()
    /**
     * Filtered subset that MessageHandler swaps into the adapter in place of the full list while a
     * search is active.
     */
    private val searchResults = ArrayList<CommonContact>()

    private val handler = MessageHandler()

    /**
     * An instance method, so the caller needs some instance of this class to build a new one
     * carrying args.
     */
    fun newInstance(args: Bundle): BaseFragmentKT {
        val f = ContactListFragment()
        f.arguments = args
        return f
    }

    override fun getLayoutId(): Int = R.layout.fragment_contact_list

    override fun initView() {
        // Must run first, because the adapter constructor and updateTipVisibility below read
        // isChoice, isSimple, range and the type fields.
        loadArguments()

        emptyLayout = EmptyLayout(context, rootView.findViewById(R.id.layout_empty))
        emptyLayout.setEmptyText("暂无联系人")

        adapter = ContactListAdapter(
            context, this,
            isChoice, isSimple, selectedContacts
        )
        val listView = rootView.findViewById<ListView>(R.id.contact_list_lv)
        listView.adapter = adapter

        rootView.findViewById<TextBorderView>(R.id.contact_list_tv_sure)
            .setOnClickListener {
                // The confirm button returns whatever ContactPicker.getSelected extracts from the
                // full list; the host context must be a ContactListActivity or the cast fails.
                val picked = ContactPicker.getSelected(selectedContacts)
                (context as ContactListActivity).finishWithSelection(picked)
            }

        updateTipVisibility()
    }

    private fun loadArguments() {
        serverType = arguments.getInt("server_type", 0)
        formType = arguments.getInt("form_type", 21)
        isChoice = arguments.getBoolean("isChoice", false)
        isSimple = arguments.getBoolean("isSimple", false)
        range = arguments.getInt("range", 0)
        // The "CommonContact" argument must be present, because the cast to a non-null list fails
        // on a missing key.
        contacts = arguments.getSerializable("CommonContact") as ArrayList<CommonContact>
    }

    private fun updateTipVisibility() {
        when {
            // Each listed serverType and formType pair shows its own document or name requirement
            // text; any other pair hides the banner.
            serverType == 6 && formType == 12 -> {
                rootView.findViewById<RelativeLayout>(R.id.contact_list_rl_top_tip).visibility = View.VISIBLE
                rootView.findViewById<TextView>(R.id.contact_list_tv_top_tip).text = "预订该酒店需要填写姓(英文)、名(英文)"
            }
            serverType == 3 && formType == 23 -> {
                rootView.findViewById<RelativeLayout>(R.id.contact_list_rl_top_tip).visibility = View.VISIBLE
                rootView.findViewById<TextView>(R.id.contact_list_tv_top_tip).text =
                    "火车票支持身份证、护照、台胞证、港澳通行证，请保证填写信息和证件信息一致。护照、台胞证、港澳通行证需在人工窗口凭证件取票。"
            }
            serverType == 4 && formType == 22 -> {
                rootView.findViewById<RelativeLayout>(R.id.contact_list_rl_top_tip).visibility = View.VISIBLE
                rootView.findViewById<TextView>(R.id.contact_list_tv_top_tip).text =
                    "国内机票支持身份证、护照、其他证件购票，请保证填写信息和证件一致。"
            }
            serverType == 5 && formType == 21 -> {
                rootView.findViewById<RelativeLayout>(R.id.contact_list_rl_top_tip).visibility = View.VISIBLE
                rootView.findViewById<TextView>(R.id.contact_list_tv_top_tip).text =
                    "国际机票支持护照、台胞证、港澳通行证、台湾通行证、回乡证购票，请保证填写信息和证件一致。"
            }
            serverType == 9 && formType == 23 -> {
                rootView.findViewById<RelativeLayout>(R.id.contact_list_rl_top_tip).visibility = View.VISIBLE
                rootView.findViewById<TextView>(R.id.contact_list_tv_top_tip).text = "汽车票仅支持身份证，请保证填写的信息和证件信息一致。"
            }
            else -> {
                rootView.findViewById<RelativeLayout>(R.id.contact_list_rl_top_tip).visibility = View.GONE
            }
        }

        // The bottom confirm bar is only needed when picking several contacts, or any number when
        // range is 0; in single-pick mode (range 1) a valid tap finishes the screen by itself.
        if (isChoice && range != 1) {
            rootView.findViewById<LinearLayout>(R.id.contact_list_ll_bottom).visibility = View.VISIBLE
        } else {
            rootView.findViewById<LinearLayout>(R.id.contact_list_ll_bottom).visibility = View.GONE
        }
    }

    override fun onVisibilityChanged() {
        // Loads only while the list is still empty, so later visibility changes keep the loaded
        // data and selections; otherwise any swiped-open row menus are closed.
        if (isActive() && selectedContacts.isEmpty()) {
            requestContacts()
        } else {
            SwipeMenuLayout.closeAll()
        }
    }

    private fun requestContacts() {
        // The two trailing empty strings are passed as they stand; the tag names the request for
        // this fragment.
        val url = ApiUrls.contactsListUrl(ContactPicker.getTypeParam(serverType), "", "")
        RequestFactory.get<ResultResponse<List<ContactResult>>>(url).tag(javaClass.simpleName + "_get_person")
            .execute(object : DialogCallback<ResultResponse<List<ContactResult>>>(context, "") {

                override fun onSuccess(response: HttpResponse<ResultResponse<List<ContactResult>>>) {
                    // A null or empty data list leaves selectedContacts empty after the clear,
                    // which shows the empty layout below.
                    val res = (response.body() as ResultResponse<*>).data as List<ContactResult>?
                    selectedContacts.clear()
                    if (res != null && res.isNotEmpty()) {
                        // Flattens the contact_persons of every returned group into one list and
                        // skips groups with none.
                        for (item in res) {
                            if (item.contact_persons != null && item.contact_persons.isNotEmpty()) {
                                selectedContacts.addAll(item.contact_persons)
                            }
                        }
                        // selected from previous step
                        if (isChoice && serverType != 3 && contacts != null) {
                            if (contacts.size > 0) {
                                for (i in selectedContacts.indices) {
                                    for (j in contacts.indices) {
                                        if (contacts[j] != null && selectedContacts[i]!!.id == contacts[j].id) {
                                            selectedContacts[i]!!.isSelect = true
                                            if (contacts[j].certificates != null) {
                                                for (k in contacts[j].certificates.indices) {
                                                    if (contacts[j].certificates[k].isSelect) {
                                                        selectedContacts[i]!!.certificates[k].isSelect =
                                                            true
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    adapter.notifyDataSetChanged()
                    // Only multi-pick mode refreshes the text here, but the unconditional call
                    // below refreshes it again in every case.
                    if (isChoice && range > 1) {
                        updateSelectionText()
                    }

                    // Switches between list and empty placeholder by whether any contact was
                    // loaded.
                    if (selectedContacts.size > 0) {
                        emptyLayout.show(View.GONE)
                    } else {
                        emptyLayout.show(View.VISIBLE)
                    }

                    updateSelectionText()
                }

                override fun onError(response: HttpResponse<ResultResponse<List<ContactResult>>>) {
                    // A failed load keeps whatever the list held before but still shows the empty
                    // placeholder over it.
                    ToastUtils.show(context, response.exception.message)
                    emptyLayout.show(View.VISIBLE)
                }
            })
    }

    private fun updateSelectionText() {
        // The selection text and button label are built from the full list, so picks hidden by a
        // search filter still count.
        val picked = ContactPicker.getSelected(selectedContacts)
        if (picked.isEmpty()) {
            rootView.findViewById<TextView>(R.id.contact_list_tv_select).visibility = View.GONE
            rootView.findViewById<TextBorderView>(R.id.contact_list_tv_sure).text = "确定"
            return
        }

        val sb = StringBuffer()
        // Example: picked names A and B give "已选：A、B、", and the substring below drops the trailing
        // separator to leave "已选：A、B".
        sb.append("已选：")
        for (item in picked) {
            // Falls back to surname for contacts stored with only surname and given name.
            if (StringUtils.isNotEmpty(item.name)) {
                sb.append(item.name + "、")
            } else {
                sb.append(item.surname + "、")
            }
        }

        rootView.findViewById<TextView>(R.id.contact_list_tv_select)
            .text = sb.toString().substring(0, sb.length - 1)

        if (range == 0) {
            rootView.findViewById<TextBorderView>(R.id.contact_list_tv_sure).text = "确定"
        } else {
            // Shows progress toward the cap, for example "确定2/5" with two picked and range 5.
            rootView.findViewById<TextBorderView>(R.id.contact_list_tv_sure)
                .text = "确定" + picked.size + "/" + range
        }

        rootView.findViewById<TextView>(R.id.contact_list_tv_select).visibility = View.VISIBLE
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request 100 only reloads the list from the server.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            requestContacts()
        }
        // Request 300 leaves search mode: it hides the search bar, drops the filtered results,
        // points the adapter back at the full list and reloads.
        if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            (context as ContactListActivity).hideSearchBar()
            searchResults.clear()
            adapter.setData(selectedContacts)
            requestContacts()
        }
        // Request 200 carries a search key; a missing or empty key restores the full list without
        // a network call, and any other key filters locally.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            val search = data?.getStringExtra("search")
            if (StringUtils.isEmpty(search)) {
                adapter.setData(selectedContacts)
                updateSelectionText()
                if (selectedContacts.size > 0) {
                    emptyLayout.show(View.GONE)
                } else {
                    emptyLayout.show(View.VISIBLE)
                }
            } else {
                searchContacts(search!!)
            }
        }
    }

    fun deleteContact(contact: CommonContact) {
        // The contact id is appended straight to the contacts base URL to address the record to
        // delete.
        val url = ApiUrls.contactsUrl + contact.id
        RequestFactory.delete<ResultResponse<*>>(url).tag(javaClass.simpleName + "_delete_person")
            .execute(object : DialogCallback<ResultResponse<*>>(context, "") {

                override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                    ToastUtils.show(context, "删除成功")
                    // Removes the contact from both the full list and the search results, so the
                    // row disappears from whichever list the adapter is showing.
                    selectedContacts.remove(contact)
                    searchResults.remove(contact)
                    adapter.notifyDataSetChanged()
                    updateSelectionText()
                }

                override fun onError(response: HttpResponse<ResultResponse<*>>) {
                    ToastUtils.show(context, response.exception.message)
                }
            })
    }

    /**
     * Toggles the selection of [contact], or of its certificate at [certPosition]
     * when that is not -1.
     */
    fun selectContact(contact: CommonContact, certPosition: Int) {
        // First gate: the contact must have the name fields or certificates the current formType
        // needs, or the form opens for editing and nothing is toggled.
        if (formType == 11
            || formType == 12
            || formType == 13
        ) {
            if (formType == 11 || formType == 13) {
                // For forms 11 and 13 a plain name is enough; otherwise both surname and given
                // name are needed.
                if (StringUtils.isEmpty(contact.name) && (StringUtils.isEmpty(contact.surname) || StringUtils.isEmpty(contact.given_name))) {
                    ToastUtils.show(context, "请先完善所选人的相关信息")
                    (context as ContactListActivity).openContactForm(contact)
                    return
                }
            } else {
                if (StringUtils.isEmpty(contact.surname) || StringUtils.isEmpty(contact.given_name)) {
                    ToastUtils.show(context, "请先完善所选人的相关信息")
                    (context as ContactListActivity).openContactForm(contact)
                    return
                }
            }
        } else {
            if (contact.certificates == null || contact.certificates.size == 0) {
                ToastUtils.show(context, "请先完善所选人的相关信息")
                (context as ContactListActivity).openContactForm(contact)
                return
            }
        }

        // Second gate: simple mode needs only a mobile number, while full mode needs the contact's
        // own fully flag.
        if (isSimple) {
            if (StringUtils.isEmpty(contact.mobile)) {
                ToastUtils.show(context, "请先完善所选人的相关信息")
                (context as ContactListActivity).openContactForm(contact)
                return
            }
        } else {
            if (!contact.fully) {
                ToastUtils.showLong(context, "请先完善所选人的相关信息")
                (context as ContactListActivity).openContactForm(contact)
                return
            }
        }

        // A single pick returns an already picked contact as it is, with its certificate.
        if (range == 1 && contact.isSelect && certPosition == -1) {
            (context as ContactListActivity).finishWithSelection(arrayListOf(contact))
            return
        }
        if (isSimple) {
            if (!contact.isSelect) {
                // The cap applies only to new picks when range is above 1; with range 3 and three
                // already picked, a fourth tap shows the limit toast and changes nothing.
                if (range > 1 && ContactPicker.getSelected(selectedContacts).size == range) {
                    ToastUtils.show(context, "最多允许选择" + range + "位")
                    return
                } else {
                    contact.isSelect = true
                }
            } else {
                contact.isSelect = false
            }
        } else {
            if (contact.isSelect) {
                // A row tap on a picked contact clears every certificate flag along with the
                // contact itself.
                if (certPosition == -1) {
                    for (i in contact.certificates.indices) {
                        contact.certificates[i].isSelect = false
                    }
                    contact.isSelect = false
                } else {
                    // A certificate tap on a picked contact moves the single selected certificate
                    // to that one, provided it is complete.
                    if (contact.certificates[certPosition].fully) {
                        for (i in contact.certificates.indices) {
                            contact.certificates[i].isSelect = false
                        }
                        contact.certificates[certPosition].isSelect = true
                    } else {
                        ToastUtils.showLong(context, "请先完善所选人的相关信息")
                        (context as ContactListActivity).openContactForm(contact)
                        return
                    }
                }
            } else {
                // Deselecting never hits the cap; only adding a fourth of three, for example, is
                // refused.
                if (range > 1 && ContactPicker.getSelected(selectedContacts).size == range) {
                    ToastUtils.show(context, "最多允许选择" + range + "位")
                    return
                } else {
                    if (certPosition == -1) {
                        // A row tap uses the first certificate, which must be complete before
                        // setDefaultCertificate is called.
                        if (contact.certificates[0].fully) {
                            contact.setDefaultCertificate(true)
                        } else {
                            ToastUtils.showLong(context, "请先完善所选人的相关信息")
                            (context as ContactListActivity).openContactForm(contact)
                            return
                        }
                    } else {
                        if (contact.certificates[certPosition].fully) {
                            // Clears the other certificates so exactly one certificate stays
                            // selected per contact.
                            for (i in contact.certificates.indices) {
                                contact.certificates[i].isSelect = false
                            }
                            contact.certificates[certPosition].isSelect = true
                        } else {
                            ToastUtils.showLong(context, "请先完善所选人的相关信息")
                            (context as ContactListActivity).openContactForm(contact)
                            return
                        }
                    }
                    // Reached only when a certificate was set, so a picked non-simple contact
                    // always carries one selected certificate.
                    contact.isSelect = true
                }
            }
        }

        // In single-pick mode the tapped contact alone is returned at once; in other modes the
        // list and the selection text are refreshed.
        if (range == 1) {
            val result = ArrayList<CommonContact>()
            result.add(contact)
            (context as ContactListActivity).finishWithSelection(result)
        } else {
            adapter.notifyDataSetChanged()
            updateSelectionText()
        }
    }

    fun searchContacts(key: String) {
        // The body runs through run() rather than start(), and its result goes through the
        // handler.
        object : Thread() {
            override fun run() {
                val result = ArrayList<CommonContact>()
                // Pinyin form of the key, used only by the letter search branch below.
                val key_s = CityCodeHelper.toPinyin(key)
                var isDigits = true
                // isDigits stays true only when every character of key passes
                // StringUtils.isChinese; an empty key also leaves it true, so every contact with a
                // name would match.
                for (c in key.toCharArray()) {
                    if (!StringUtils.isChinese(c)) {
                        isDigits = false
                    }
                }
                for (i in selectedContacts.indices) {
                    if (isDigits) {
                        // Chinese keys are matched as they are against the name field only.
                        if (StringUtils.isNotEmpty(selectedContacts[i]!!.name)) {
                            if (selectedContacts[i]!!.name.contains(key) || selectedContacts[i]!!.name == key) {
                                result.add(selectedContacts[i])
                            }
                        }
                    } else {
                        // Numeric keys are matched against the mobile number, for example "138"
                        // finds any mobile containing 138.
                        if (StringUtils.isNumeric(key)) {
                            if (StringUtils.isNotEmpty(selectedContacts[i]!!.mobile)
                                && (selectedContacts[i]!!.mobile.contains(key) || selectedContacts[i]!!.mobile == key)
                            ) {
                                result.add(selectedContacts[i])
                            }
                        } else {
                            // Any other key is matched case-insensitively against name, surname
                            // and given name after pinyin conversion; a hit in any one field
                            // counts.
                            val matchDoc = BooleanArray(4)
                            if (StringUtils.isNotEmpty(selectedContacts[i]!!.name)) {
                                if (selectedContacts[i]!!.name.contains(key_s, true)
                                    || selectedContacts[i]!!.name.equals(key_s, true)
                                ) {
                                    matchDoc[0] = true
                                }
                            }
                            if (StringUtils.isNotEmpty(selectedContacts[i]!!.surname)) {
                                if (selectedContacts[i]!!.surname.contains(key_s, true)
                                    || selectedContacts[i]!!.surname.equals(key_s, true)
                                ) {
                                    matchDoc[1] = true
                                }
                            }
                            if (StringUtils.isNotEmpty(selectedContacts[i]!!.given_name)) {
                                if (selectedContacts[i]!!.given_name.contains(key_s, true)
                                    || selectedContacts[i]!!.given_name.equals(key_s, true)
                                ) {
                                    matchDoc[2] = true
                                }
                            }
                            var isMatch = false
                            for (value in matchDoc) {
                                if (value) {
                                    isMatch = true
                                }
                            }
                            if (isMatch) {
                                result.add(selectedContacts[i])
                            }
                        }
                    }
                }
                // what 0 is the only code MessageHandler acts on, and obj carries the result list.
                val msg = handler.obtainMessage()
                msg.what = 0
                msg.obj = result
                handler.sendMessage(msg)
            }
        }.run()
    }

    /**
     * Handler() binds to the Looper of the thread that creates the fragment, so handleMessage runs
     * there and can touch the views and adapter.
     */
    private inner class MessageHandler : Handler() {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> {
                    // Replaces the previous results instead of adding to them, and the adapter
                    // then shows the filtered list until onActivityResult sets the full list back.
                    searchResults.clear()
                    val result = msg.obj as ArrayList<CommonContact>
                    searchResults.addAll(result)
                    adapter.setData(searchResults)
                    // An empty result shows the empty placeholder, which also covers a key that
                    // matches nothing.
                    if (searchResults.size > 0) {
                        emptyLayout.show(View.GONE)
                    } else {
                        emptyLayout.show(View.VISIBLE)
                    }
                }
                else -> {
                }
            }
        }
    }
}
