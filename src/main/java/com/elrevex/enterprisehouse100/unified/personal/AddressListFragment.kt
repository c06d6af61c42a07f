/*
 * Lists the device address book in a ContactAdapter, with one row for each non-empty mobile, home
 * or company number, a SideBar letter index, a search hook, and taps that open the contact form.
 * Reading runs on a worker thread started by loadContacts. That thread fills the letter index
 * fields directly and hands its rows to handler as message 0, and search results come back through
 * the same handler as message 1. The adapter is built over the contacts list itself, so message 0
 * appends and refreshes. A search swaps the adapter to searchResults, and an empty query swaps it
 * back. Permission request code 100 and search result code 200 are both answered in
 * onActivityResult.
 */
package com.elrevex.enterprisehouse100.unified.personal

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.flight.city.CityCodeHelper
import com.elrevex.enterprisehouse100.fragment.BaseFragmentKT
import com.elrevex.enterprisehouse100.unified.permission.UserPermissionActivity
import com.elrevex.enterprisehouse100.unified.personal.adapter.ContactAdapter
import com.elrevex.enterprisehouse100.unified.personal.contactform.ContactUtil
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact
import com.elrevex.enterprisehouse100.unified.personal.bean.ContactInfo
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.SideBar
import com.elrevex.enterprisehouse100.view.EmptyLayout

class AddressListFragment : BaseFragmentKT() {

    /**
     * Only the first entry is checked and requested, under request code 100.
     */
    private val permissions = arrayOf(Manifest.permission.READ_CONTACTS)

    private val contacts = ArrayList<ContactInfo>()
    private var loading = false
    /**
     * Maps each index letter to the list position of its first row; it is written on the loader
     * thread and read by the SideBar listener.
     */
    private val letterIndexes = HashMap<String, Int>()
    private val letters = ArrayList<String>()

    private lateinit var contactUtil: ContactUtil
    /**
     * The list the adapter shows while filtering; message 1 clears and refills this same instance
     * rather than replacing it.
     */
    private val searchResults = ArrayList<ContactInfo>()
    private lateinit var adapter: ContactAdapter
    private lateinit var emptyLayout: EmptyLayout

    /**
     * Builds a separate fragment that carries args; the fragment it is called on is left
     * unchanged.
     */
    fun newInstance(args: Bundle): BaseFragmentKT {
        val fragment = AddressListFragment()
        fragment.arguments = args
        return fragment
    }

    override fun getLayoutId(): Int = R.layout.fragment_address_list

    override fun initView() {

        contactUtil = ContactUtil(context)

        emptyLayout = EmptyLayout(context, rootView.findViewById(R.id.layout_empty))
        emptyLayout.setEmptyText("暂无联系人")

        // The adapter shares contacts, so a finished load only needs to append to that list and
        // call notifyDataSetChanged.
        adapter = ContactAdapter(context, contacts)
        rootView.findViewById<ListView>(R.id.address_list_lv).adapter = adapter
        rootView.findViewById<ListView>(R.id.address_list_lv).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, rowId: Long) {
                // The form gets a CommonContact with id -1, built from the tapped row of the shown list.
                val row = adapter.getItem(position) as ContactInfo
                val contact = CommonContact().apply {
                    id = -1
                    name = row.UserName
                    // PhoneMobile holds whichever number produced the row, so a home or company
                    // number also reaches the form as its mobile.
                    mobile = row.PhoneMobile.replace(" ", "")
                    birthday = row.BirthDay
                    email = row.EmailMobile
                }
                (context as ContactListActivity).openContactForm(contact)
            }
        }
        rootView.findViewById<SideBar>(R.id.address_list_sb).setOnLetterChangedListener(object : SideBar.OnLetterChangedListener {
            override fun onLetterChanged(i: Int , s: String) {

                rootView.findViewById<TextView>(R.id.address_list_tv_flag).visibility = View.VISIBLE
                rootView.findViewById<TextView>(R.id.address_list_tv_flag).text = s
                // The letter must be one the loader recorded; any other letter throws on the
                // non-null assertion.
                rootView.findViewById<ListView>(R.id.address_list_lv).setSelection(letterIndexes[s]!!)
            }

            override fun onLetterReleased() {

                rootView.findViewById<TextView>(R.id.address_list_tv_flag).visibility = View.GONE
            }
        })

        // Without the permission nothing is loaded here, and onVisibilityChanged checks the
        // permission again before any read.
        if (!UserPermissionActivity.hasPermission(context, permissions[0])) {
            UserPermissionActivity.requestPermission(context, 100, permissions,"请同意使用通讯录权限")
        }
    }

    override fun onVisibilityChanged() {

        if (isActive() && UserPermissionActivity.hasPermission(context, permissions[0])) {
            // The address book is read only while the list is empty and no read is running. If it
            // yielded no numbers, it is read again the next time this becomes visible.
            if (contacts.isEmpty() && !loading) {
                loadContacts()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Code 100 matches the permission request made in initView.
        if (requestCode == 100 && resultCode == Activity.RESULT_CANCELED) {

            (context as ContactListActivity).isLightColor(0)
        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {

            val query = data?.getStringExtra("search")
            // A blank query leaves search mode: the adapter goes back to the full contacts list,
            // unfiltered.
            if (StringUtils.isEmpty(query)) {

                adapter.setFiltering(false)
                adapter.setData(contacts)

                if (contacts.size > 0) {
                    emptyLayout.show(View.GONE)
                } else {
                    emptyLayout.show(View.VISIBLE)
                }
            } else {

                searchContacts(query!!)
            }
        }
    }

    /**
     * Matches are collected and posted to handler as message 1, which installs them in the
     * adapter. The pinyin of str is compared with each UserNamePY, so a query can hit a name by
     * its spelling as well as by its characters.
     */
    fun searchContacts(str: String) {

        object : Thread() {
            override fun run() {
                val searchResults = ArrayList<ContactInfo>()

                val searchPY = CityCodeHelper.toPinyin(str)
                // A contact matches by name, by name pinyin or by mobile number
                for (i in contacts.indices) {
                    // A query of 138 matches any row whose number holds those digits anywhere,
                    // such as 0138 or 13800.
                    if (contacts[i].UserName.contains(str) || contacts[i].UserName == str || contacts[i].UserNamePY.contains(searchPY) || contacts[i].UserNamePY == searchPY ||
                            contacts[i].PhoneMobile.contains(str) || contacts[i].PhoneMobile == str) {
                        searchResults.add(contacts[i])
                    }
                }

                val message = handler.obtainMessage()
                message.what = 1
                message.obj = searchResults
                handler.sendMessage(message)
            }
        }.run()
    }

    /**
     * Messages 0 and 1 carry an ArrayList of ContactInfo in obj, and any other code is ignored.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {

            when (msg.what) {
                0 -> {
                    // The rows read on the loader thread join the adapter's list here, on the main thread.
                    contacts.addAll(msg.obj as ArrayList<ContactInfo>)
                    loading = false
                    // Pairs with notifyActivityShown at the start of loadContacts, and runs even
                    // when no row was read.
                    notifyActivityHidden()
                    // letters was filled on the loader thread before this message was sent.
                    rootView.findViewById<SideBar>(R.id.address_list_sb).setLetter(letters)
                    adapter.notifyDataSetChanged()

                    if (contacts.size > 0) {
                        emptyLayout.show(View.GONE)
                    } else {
                        emptyLayout.show(View.VISIBLE)
                    }
                }
                1 -> {
                    searchResults.clear()

                    val result = msg.obj as ArrayList<ContactInfo>
                    searchResults.addAll(result)

                    adapter.setFiltering(true)
                    adapter.setData(searchResults)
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

    /**
     * Runs only when contacts is empty and loading is false, and loading stays true until message
     * 0 arrives. Each number on a contact becomes its own row, sharing name, pinyin, birthday,
     * email and KeyTag, which is the first character of SortKey.
     */
    private fun loadContacts() {

        notifyActivityShown()
        loading = true
        object : Thread() {
            override fun run() {
                val rows = ArrayList<ContactInfo>()
                val userLists = contactUtil.getContactInfos()
                // A null or empty list gives no rows, but message 0 is still sent, so loading is
                // cleared and the empty view is shown.
                if (userLists != null && userLists?.size ?: 0 > 0) {

                    for (user in userLists!!) {

                        if (StringUtils.isNotEmpty(user.PhoneMobile)) {
                            rows.add(ContactInfo(user.MobileId, user.UserHead, user.UserName, CityCodeHelper.toPinyin(user.UserName), user.BirthDay,
                                    user.PhoneMobile, user.EmailMobile, user.SortKey.substring(0, 1)))
                        }
                        if (StringUtils.isNotEmpty(user.PhoneHome)) {
                            rows.add(ContactInfo(user.MobileId, user.UserHead, user.UserName, CityCodeHelper.toPinyin(user.UserName), user.BirthDay,
                                    user.PhoneHome, user.EmailMobile, user.SortKey.substring(0, 1)))
                        }
                        if (StringUtils.isNotEmpty(user.PhoneCompany)) {
                            rows.add(ContactInfo(user.MobileId, user.UserHead, user.UserName, CityCodeHelper.toPinyin(user.UserName), user.BirthDay,
                                    user.PhoneCompany, user.EmailMobile, user.SortKey.substring(0, 1)))
                        }
                    }
                }
                // Record each index letter and the position of its first contact
                var i = 0
                for (contact in rows) {
                    // A letter is recorded wherever a non-blank KeyTag differs from the row before
                    // it. Tags A, A, B give letters [A, B], with A at 0 and B at 2. A tag that
                    // comes back after another tag is added again, and its map entry moves to the
                    // later position. These positions match adapter positions because contacts was
                    // empty when the load began.
                    if ((i == 0 || contact.KeyTag != rows[i - 1].KeyTag) && StringUtils.isNotEmpty(contact.KeyTag)) {
                        letters.add(contact.KeyTag)
                        letterIndexes[contact.KeyTag] = i
                    }
                    i++
                }

                // The rows become the obj of message 0 and are appended to contacts on the
                // handler's thread.
                handler.sendMessage(handler.obtainMessage(0, rows))
            }
        }.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
