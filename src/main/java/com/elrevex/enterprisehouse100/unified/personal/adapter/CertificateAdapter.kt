/*
 * Binds a contact's certificates into list rows that show the certificate kind, its number and,
 * when showDefault is set at construction, a selection marker. The adapter is built on
 * commonContact.certificates, and convert fills each row from the entry at that position.
 */
package com.elrevex.enterprisehouse100.unified.personal.adapter

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.unified.personal.bean.Certificate
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact
import com.elrevex.enterprisehouse100.util.StringUtils

class CertificateAdapter(context: Context, private val showDefault: Boolean, private val commonContact: CommonContact) : BaseListAdapter<Certificate>(context, commonContact.certificates) {
    override fun getLayoutId(position: Int): Int {
        return R.layout.item_lv_contact_cer
    }

    override fun convert(holder: ViewHolder, position: Int) {
        val certificate = lists[position]
        // An empty kind name shows as blank text, while an empty number falls back to a fixed
        // placeholder message, so a row never shows a blank number.
        holder.getView<TextView>(R.id.contact_cer_tv_name).text = if (StringUtils.isEmpty(certificate.kind_name)) "" else certificate.kind_name
        holder.getView<TextView>(R.id.contact_cer_tv_num).text = if (StringUtils.isEmpty(certificate.no)) "证件信息缺失" else certificate.no

        // When showDefault is false, the marker is set to GONE and takes no space. When it is
        // true, isSelect picks the selected or normal icon. Both branches set the image, so a
        // recycled row never keeps the previous entry's icon.
        if (showDefault) {
            holder.setVisibility(R.id.contact_cer_iv_default, View.VISIBLE)
            if (certificate.isSelect) {
                holder.getView<ImageView>(R.id.contact_cer_iv_default).setImageResource(R.mipmap.person_icon_choice_select)
            } else {
                holder.getView<ImageView>(R.id.contact_cer_iv_default).setImageResource(R.mipmap.person_icon_choice_normal)
            }
        } else {
            holder.setVisibility(R.id.contact_cer_iv_default, View.GONE)
        }
    }

    override fun bindListeners(holder: ViewHolder, position: Int) {

    }


}
