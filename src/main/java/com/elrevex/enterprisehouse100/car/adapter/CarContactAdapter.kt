/*
 * Binds saved contacts into swipeable rows for CarSafeContactActivity, which must be the adapter's
 * context because every listener casts to it. A tap on the row or on the edit action opens the
 * contact for editing, and the delete action hands the contact back for removal.
 */
package com.elrevex.enterprisehouse100.car.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.car.activity.CarSafeContactActivity
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout

class CarContactAdapter(context: Context,
                        lists: List<CommonContact>): BaseListAdapter<CommonContact>(context, lists) {

    override fun getLayoutId(position: Int): Int = R.layout.item_lv_car_contact_list

    override fun convert(holder: ViewHolder, position: Int) {
        val contact = lists[position]
        // When name is empty, the display falls back to surname and given_name joined by a space,
        // e.g. surname "A" and given_name "B" show as "A B".
        if (StringUtils.isEmpty(contact.name)) {
            holder.getView<TextView>(R.id.car_contact_list_tv_name).text = contact.surname + " " + contact.given_name
        } else {
            holder.getView<TextView>(R.id.car_contact_list_tv_name).text = contact.name
        }
        holder.getView<TextView>(R.id.car_contact_list_tv_cell).text = contact.mobile
    }

    override fun bindListeners(holder: ViewHolder, position: Int) {
        holder.getView<View>(R.id.contact_list_rl_person).setOnClickListener {
            (context as CarSafeContactActivity).openContactEdit(lists[position])
        }
        holder.getView<TextView>(R.id.car_contact_list_tv_edit).setOnClickListener {
            holder.getView<SwipeMenuLayout>(R.id.car_contact_list_item).closeMenu()
            (context as CarSafeContactActivity).openContactEdit(lists[position])
        }
        holder.getView<TextView>(R.id.car_contact_list_tv_delete).setOnClickListener {
            // The swipe menu is closed before acting so the row is not left open; the single
            // contact is wrapped in a list because updateSelectedContacts takes a list, with false
            // as its flag.
            holder.getView<SwipeMenuLayout>(R.id.car_contact_list_item).closeMenu()
            val contacts = ArrayList<CommonContact>()
            contacts.add(lists[position])
            (context as CarSafeContactActivity).updateSelectedContacts(contacts, false)
        }
    }
}
