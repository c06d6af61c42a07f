/*
 * Binds each Address to a swipeable list row: the name, the phone, the region joined with the
 * street address, and a check mark for the selected entry. The default and more labels appear on
 * the first row only, and only while showDefault is on. Row taps and the swipe menu's edit and
 * delete buttons first close that row's menu. They then call back into the hosting
 * JDAddressActivity with the row's address or position, so the adapter only works inside that
 * activity.
 */
package com.elrevex.enterprisehouse100.jd.jd_address

import android.content.Context
import android.view.View
import android.widget.TextView
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout

class AddressAdapter2(context:Context, lists:ArrayList<Address>): BaseListAdapter<Address>(context, lists) {

    /**
     * When true, row 0 shows the default and more labels; the activity turns this on only after
     * sorting the default address to the front.
     */
    private var showDefault = false

    override fun getLayoutId(position: Int): Int {
        return R.layout.item_jd_default_address
    }

    override fun convert(holder: ViewHolder, position: Int) {
        val address = lists[position]
        holder.setVisibility(R.id.jd_address_iv_choice, if (address.isSelect) View.VISIBLE else View.GONE)
        holder.getView<TextView>(R.id.jd_address_tv_name).text = address.name
        holder.getView<TextView>(R.id.jd_address_tv_phone).text = address.cell

        val buffer = buildAddressText(address)
        holder.getView<TextView>(R.id.jd_address_tv_address).text = buffer.toString()

        if (showDefault && position == 0) {
            holder.getView<TextView>(R.id.default_address).visibility = View.VISIBLE
            holder.getView<TextView>(R.id.more_address).visibility = View.VISIBLE
        } else {
            holder.getView<TextView>(R.id.default_address).visibility = View.GONE
            holder.getView<TextView>(R.id.more_address).visibility = View.GONE
        }
    }

    /**
     * Concatenates region then street address with no separator, skipping either one when empty:
     * region "X" and address "Y" give "XY", and a missing region gives just "Y".
     */
    private fun buildAddressText(address: Address): StringBuffer {
        val buffer = StringBuffer()
        if (StringUtils.isNotEmpty(address.region)) {
            buffer.append(address.region)
        }
        if (StringUtils.isNotEmpty(address.address))
            buffer.append(address.address)
        return buffer
    }

    override fun bindListeners(holder: ViewHolder, position: Int) {
        holder.getView<TextView>(R.id.jd_address_tv_edit).setOnClickListener(object :View.OnClickListener{
            @Instrumented
            override fun onClick(v: View?) {
                VdsAgent.onClick(this, v)
                // Closes this row's open swipe menu first, then hands the row's address to the
                // activity's editor.
                holder.getView<SwipeMenuLayout>(R.id.jd_address_item_swipe_menu).closeMenu()
                (context as JDAddressActivity).startEdit(lists[position])
            }
        })

        holder.getView<TextView>(R.id.jd_address_tv_delete).setOnClickListener(object :View.OnClickListener{
            @Instrumented
            override fun onClick(v: View?) {
                VdsAgent.onClick(this, v)
                holder.getView<SwipeMenuLayout>(R.id.jd_address_item_swipe_menu).closeMenu()
                (context as JDAddressActivity).deleteAddress(lists[position])
            }
        })

        holder.getView<View>(R.id.jd_address_item).setOnClickListener(object :View.OnClickListener{
            @Instrumented
            override fun onClick(v: View?) {
                VdsAgent.onClick(this, v)
                // A plain tap passes the position, not the address, and the activity resolves it
                // against its own list.
                holder.getView<SwipeMenuLayout>(R.id.jd_address_item_swipe_menu).closeMenu()
                (context as JDAddressActivity).isLightColor(position)
            }
        })
    }

    /**
     * Redraws every row so the first-row labels follow the new flag at once.
     */
    fun setShowDefault(isShowDefault: Boolean) {
        showDefault = isShowDefault
        notifyDataSetChanged()
    }
}
