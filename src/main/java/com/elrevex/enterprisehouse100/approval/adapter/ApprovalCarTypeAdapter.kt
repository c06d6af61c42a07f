/*
 * Lists car types as checkable rows. Tapping a row flips the item's isChecked flag in place and
 * redraws the whole list, and convert picks the checked or unchecked icon from that flag.
 * getCheckedItems walks the backing list in order and returns a new list of the checked items.
 */
package com.elrevex.enterprisehouse100.approval.adapter

import android.support.annotation.LayoutRes

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.approval.bean.ApprovalDefault

class ApprovalCarTypeAdapter(@LayoutRes layoutResId: Int,
                             data: List<ApprovalDefault.ImterimCarTypes>?)
    : BaseQuickAdapter<ApprovalDefault.ImterimCarTypes, BaseViewHolder>(layoutResId, data){
    fun  getCheckedItems():ArrayList<ApprovalDefault.ImterimCarTypes>{
        val result = ArrayList<ApprovalDefault.ImterimCarTypes>()
        (0..(mData.size-1)).filter { mData[it].isChecked }.forEach {
            result.add(mData[it])
        }
        return result
    }

    override fun convert(helper: BaseViewHolder, item: ApprovalDefault.ImterimCarTypes) {
        if (item.isChecked) {
            helper.setImageResource(R.id.img_item_check_status, R.mipmap.approval_car_type_checked);
        }else {
            helper.setImageResource(R.id.img_item_check_status,  R.mipmap.approval_car_type_uncheck );
        }
        helper.setText(com.shitaibo.enterprisehouse100.R.id.tv_name, item.label )
        helper.itemView.setOnClickListener {
            item.isChecked = !item.isChecked
            notifyDataSetChanged()
        }
    }

}
