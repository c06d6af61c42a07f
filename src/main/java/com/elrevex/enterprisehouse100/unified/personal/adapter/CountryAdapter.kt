/*
 * Binds each Country to a row showing its name and, when showCallingCode is true, its calling
 * code, and passes the tapped Country to CountryActivity.selectCountry. Only the first row can
 * show a header with flagText, and hideFlag turns that header off. The context must be a
 * CountryActivity, because the click handler casts it.
 */
package com.elrevex.enterprisehouse100.unified.personal.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.unified.personal.CountryActivity
import com.elrevex.enterprisehouse100.unified.personal.bean.Country
import com.elrevex.enterprisehouse100.util.StringUtils

class CountryAdapter(context: Context,
                     lists: List<Country>,
                     private val flagText: String,
                     private val showCallingCode: Boolean,
                     private val hideFlag: Boolean) : BaseListAdapter<Country>(context, lists) {

    override fun convert(holder: ViewHolder, position: Int) {
        // Rows after the first always hide the header, so a view reused from position 0 does not
        // keep it.
        if(position == 0){
            if(hideFlag){
                holder.setVisibility(R.id.country_item_tv_flag, View.GONE)
            } else {
                holder.setVisibility(R.id.country_item_tv_flag, View.VISIBLE)
                holder.getView<TextView>(R.id.country_item_tv_flag).text = flagText
            }
        } else {
            holder.setVisibility(R.id.country_item_tv_flag, View.GONE)
        }
        // An empty country name clears the text instead of leaving the value from a previous row.
        if(StringUtils.isNotEmpty(lists[position].country)) {
            holder.getView<TextView>(R.id.country_item_tv_name).text = lists[position].country
        } else {
            holder.getView<TextView>(R.id.country_item_tv_name).text = ""
        }
        holder.setVisibility(R.id.country_item_tv_cell, if (showCallingCode) View.VISIBLE else View.GONE)
        // A "+" is prepended, e.g. calling_code 44 shows "+44"; an empty code gives blank text
        // even while the view is visible.
        if(StringUtils.isNotEmpty(lists[position].calling_code)) {
            holder.getView<TextView>(R.id.country_item_tv_cell).text = "+${lists[position].calling_code}"
        } else {
            holder.getView<TextView>(R.id.country_item_tv_cell).text = ""
        }
    }

    override fun getLayoutId(position: Int): Int {
        return R.layout.item_lv_country_item
    }

    override fun bindListeners(holder: ViewHolder, position: Int) {
        // The Country is looked up from lists by the captured position each time the row is
        // tapped.
        holder.convertView.setOnClickListener {
            val activity = context as CountryActivity
            activity.selectCountry(lists[position])
        }
    }
}
