/*
 * Binds each CommonContact in the list to a contact row with a tag group header, a name line, a
 * mobile number, a selected mark, a category mark and a nested certificate list, and sends taps
 * back to the host screens. When isSelectMode is true, taps on the person area or on a certificate
 * go to contactFragment.selectContact; otherwise they go to ContactListActivity.openContactForm.
 * The swipe-menu edit and delete buttons first close the menu, then open the form or call
 * contactFragment.deleteContact. The adapter's context must be a ContactListActivity, because
 * every non-select tap casts it to one.
 */
package com.elrevex.enterprisehouse100.unified.personal.adapter

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.unified.personal.ContactListActivity
import com.elrevex.enterprisehouse100.unified.personal.ContactListFragment
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.MyListView
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout

/**
 * hideCertificates removes the certificate block from every row, while isSelectMode decides
 * whether taps select or edit and is also handed to each row's CertificateAdapter.
 */
class ContactListAdapter(context: Context,
                         val contactFragment: ContactListFragment,
                         val isSelectMode: Boolean,
                         private val hideCertificates: Boolean,
                         lists: ArrayList<CommonContact>) : BaseListAdapter<CommonContact>(context, lists){

    override fun convert(holder: ViewHolder, position: Int) {

        val contact = lists[position]
        // The tag header is shown only on the first contact of each tag group
        if (position != 0 && (contact.tag == lists[position - 1].tag)) {
            holder.setVisibility(R.id.contact_list_tv_tag, View.GONE)
            holder.setVisibility(R.id.contact_list_tv_right_top, View.GONE)
        } else {
            holder.setVisibility(R.id.contact_list_tv_tag, View.VISIBLE)
            holder.setVisibility(R.id.contact_list_tv_right_top, View.VISIBLE)
            // A group whose tag_text is empty gets a fixed fallback label instead of a blank
            // header.
            if (StringUtils.isEmpty(contact.tag_text)) {
                holder.getView<TextView>(R.id.contact_list_tv_tag).text = "其他"
            } else {
                holder.getView<TextView>(R.id.contact_list_tv_tag).text = contact.tag_text
            }
        }

        // With name, surname and given_name all set, name goes on the main line and surname plus
        // given_name on the second, e.g. surname Li and given_name Wei show "Li Wei"; with only
        // name, the second line is hidden; otherwise the main line is built from surname and
        // given_name.
        if (StringUtils.isNotEmpty(contact.name) && StringUtils.isNotEmpty(contact.surname) && StringUtils.isNotEmpty(contact.given_name)) {
            holder.getView<TextView>(R.id.contact_list_tv_name).text = contact.name
            holder.getView<TextView>(R.id.contact_list_tv_en_name).text = contact.surname + " " + contact.given_name
            holder.setVisibility(R.id.contact_list_tv_en_name, View.VISIBLE)
        } else if (StringUtils.isNotEmpty(contact.name)) {
            holder.getView<TextView>(R.id.contact_list_tv_name).text = contact.name
            holder.setVisibility(R.id.contact_list_tv_en_name, View.GONE)
        } else {
            holder.getView<TextView>(R.id.contact_list_tv_name).text = contact.surname + " " + contact.given_name
            holder.setVisibility(R.id.contact_list_tv_en_name, View.GONE)
        }
        holder.getView<TextView>(R.id.contact_list_tv_cell).text = contact.mobile
        // Each optional view is set both ways, so a row view bound earlier for another contact
        // keeps no stale visibility.
        holder.setVisibility(R.id.contact_list_iv_choice, if (contact.isSelect) View.VISIBLE else View.GONE)
        // The category mark appears for any non-empty category, whatever its value.
        holder.setVisibility(R.id.contact_list_iv_emergency, if (StringUtils.isNotEmpty(contact.category)) View.VISIBLE else View.GONE)


        if (hideCertificates) {
            holder.setVisibility(R.id.contact_list_rl_cer, View.GONE)
        } else {
            holder.setVisibility(R.id.contact_list_rl_cer, View.VISIBLE)
            // A null or empty certificate list shows the wait text in place of the nested list.
            if (contact.certificates == null || contact.certificates.isEmpty()) {
                holder.setVisibility(R.id.contact_list_tv_wait, View.VISIBLE)
                holder.setVisibility(R.id.contact_list_lv_cer, View.GONE)
            } else {
                holder.setVisibility(R.id.contact_list_tv_wait, View.GONE)
                holder.setVisibility(R.id.contact_list_lv_cer, View.VISIBLE)
                // A new CertificateAdapter is built on every bind, and the listener below captures
                // this contact, so a certificate tap selects it together with that certificate's
                // index.
                val certificateAdapter = CertificateAdapter(context, isSelectMode, contact)
                (holder.getView<View>(R.id.contact_list_lv_cer) as MyListView).adapter = certificateAdapter
                (holder.getView<View>(R.id.contact_list_lv_cer) as MyListView).onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, index: Int, id: Long) {
                        if (isSelectMode) {
                            contactFragment.selectContact(contact, index)
                        } else {
                            val activity = context as ContactListActivity
                            activity.openContactForm(lists[position])
                        }
                    }
                }
            }
        }
    }

    override fun getLayoutId(position: Int): Int {
        return R.layout.item_lv_contact_list
    }

    /**
     * Each listener captures position and reads lists[position] only when the tap happens.
     */
    override fun bindListeners(holder: ViewHolder, position: Int) {
        holder.getView<TextView>(R.id.contact_list_tv_edit).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                (holder.getView<View>(R.id.contact_list_item) as SwipeMenuLayout).closeMenu()
                val activity = context as ContactListActivity
                activity.openContactForm(lists[position])
            }
        })
        // Delete works like edit: the swipe menu is closed first, then the contact is handed to
        // contactFragment.deleteContact.
        holder.getView<TextView>(R.id.contact_list_tv_delete).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                (holder.getView<View>(R.id.contact_list_item) as SwipeMenuLayout).closeMenu()
                contactFragment.deleteContact(lists[position])
            }
        })
        holder.getView<View>(R.id.contact_list_rl_person).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (isSelectMode) {
                    // An index of -1 marks a tap on the person area rather than on one of the
                    // contact's certificates.
                    contactFragment.selectContact(lists[position], -1)
                } else {
                    val activity = context as ContactListActivity
                    activity.openContactForm(lists[position])
                }
            }
        })
    }
}
