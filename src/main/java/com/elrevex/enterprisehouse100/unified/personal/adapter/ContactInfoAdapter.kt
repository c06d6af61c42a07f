/*
 * Drives a contact-editing form in which each ContactFormBean's item_type picks one of five row
 * kinds: text input, selector, delete button, switch or gender choice. convert first shows or
 * hides the row from isVisible and then hands off to one binder per type, which fills the row from
 * the bean. Text edits reach the data through ContactFieldWatcher, and gender taps write curValue
 * directly. Every other action goes to the hosting ContactInfoActivity, so the adapter's context
 * must be that activity or the casts in the listeners fail.
 */
package com.elrevex.enterprisehouse100.unified.personal.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.adapter.MultiTypeListAdapter
import com.elrevex.enterprisehouse100.adapter.ViewHolder
import com.elrevex.enterprisehouse100.unified.personal.ContactInfoActivity
import com.elrevex.enterprisehouse100.unified.personal.bean.ContactFormBean
import com.elrevex.enterprisehouse100.util.KeyboardUtil
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.TextBorderView

class ContactInfoAdapter(context: Context, lists: ArrayList<ContactFormBean>) : MultiTypeListAdapter<ContactFormBean>(context, lists) {

    /**
     * This count must cover every item_type in the data. Only types 0 to 4 are mapped to layouts
     * and binders below.
     */
    override fun getTypeCount(): Int {
        return 5
    }

    override fun getItemType(position: Int): Int {
        return lists[position].item_type
    }

    override fun getLayoutId(position: Int): Int {
        // Layout 1 serves as both the type 0 layout and the fallback. An item_type outside 0..4
        // still inflates a text row, but convert binds nothing into it.
        var resId = R.layout.item_lv_contact_info_1
        if (getItemType(position) == 0) {
            resId = R.layout.item_lv_contact_info_1
        } else if (getItemType(position) == 1) {
            resId = R.layout.item_lv_contact_info_2
        } else if (getItemType(position) == 2) {
            resId = R.layout.item_lv_contact_info_3
        } else if (getItemType(position) == 3) {
            resId = R.layout.item_lv_contact_info_4
        } else if (getItemType(position) == 4) {
            resId = R.layout.item_lv_contact_info_5
        }
        return resId
    }

    override fun convert(holder: ViewHolder, position: Int) {
        // Visibility is set on every bind, before the type branch, so a recycled row from a hidden
        // bean can't reappear and a visible one can't stay hidden.
        holder.setVisibility(R.id.contact_info_item, if (lists[position].isVisible) View.VISIBLE else View.GONE)
        if (getItemType(position) == 0) {//文本输入框
            bindTextField(holder, position)
        } else if (getItemType(position) == 1) {//选择框
            bindSelectField(holder, position)
        } else if (getItemType(position) == 2) {//删除按钮
            bindDeleteButton(holder, position)
        } else if (getItemType(position) == 3) {//switch 开关
            bindSwitchField(holder, position)
        } else if (getItemType(position) == 4) {//单选, 性别选择
            bindGenderField(holder, position)
        }
    }

    private fun bindTextField(holder: ViewHolder, position: Int) {
        holder.getView<TextView>(R.id.table_form_tv_name).text = lists[position].keyName
        holder.getView<EditText>(R.id.table_form_et_value).hint = lists[position].inputHint
        // The tag holds the watcher from the bean that last used this recycled EditText. It is
        // removed before setText, so writing this row's value doesn't fire the old watcher for
        // another position.
        if (holder.getView<EditText>(R.id.table_form_et_value).tag != null) {
            val oldTag = holder.getView<EditText>(R.id.table_form_et_value).tag
            if (oldTag is TextWatcher)
                holder.getView<EditText>(R.id.table_form_et_value).removeTextChangedListener(oldTag)
        }
        holder.getView<EditText>(R.id.table_form_et_value).setText(lists[position].curValue)
        // The new watcher is attached only when the field gains focus, so the setText above never
        // reaches it. Removing it first stops repeated focus gains from registering it twice.
        val watcher = ContactFieldWatcher(this@ContactInfoAdapter, position, holder)
        // Every focus change, whether gained or lost, is also reported to the activity with the
        // field and its position.
        holder.getView<EditText>(R.id.table_form_et_value).setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    holder.getView<EditText>(R.id.table_form_et_value).removeTextChangedListener(watcher)
                    holder.getView<EditText>(R.id.table_form_et_value).addTextChangedListener(watcher)
                }
                (context as ContactInfoActivity).onEditFocus(holder.getView<EditText>(R.id.table_form_et_value), position, hasFocus)
            }
        })
        // Storing the watcher in the tag is what lets the next bind of this view find it and
        // detach it.
        holder.getView<EditText>(R.id.table_form_et_value).tag = watcher

    }

    private fun bindSelectField(holder: ViewHolder, position: Int) {
        holder.getView<TextView>(R.id.table_form_tv_name).text = lists[position].keyName
        // Country rows show country_name followed by curValue. Calling-code rows add a plus sign,
        // so a curValue of "86" displays "+86", and an empty value shows blank text so the hint
        // appears.
        if ("country_two_code" == lists[position].key) {
            holder.getView<EditText>(R.id.table_form_et_value).setText(lists[position].country_name + lists[position].curValue)
        } else if ("calling_code" == lists[position].key) {
            if (StringUtils.isNotEmpty(lists[position].curValue)) {
                holder.getView<EditText>(R.id.table_form_et_value).setText("+" + lists[position].curValue)
            } else {
                holder.getView<EditText>(R.id.table_form_et_value).setText("")
            }
        } else {
            holder.getView<EditText>(R.id.table_form_et_value).setText(lists[position].curValue)
        }

        holder.getView<EditText>(R.id.table_form_et_value).hint = lists[position].inputHint

        holder.getView<ImageView>(R.id.table_form_iv_right).setImageResource(lists[position].resource)
        // A tap on the value field passes the field and its position to the activity's openEditor.
        holder.getView<EditText>(R.id.table_form_et_value).setOnClickListener {
            (context as ContactInfoActivity).openEditor(holder.getView<EditText>(R.id.table_form_et_value),position)
        }
    }

    private fun bindDeleteButton(holder: ViewHolder, position: Int) {
        holder.getView<TextView>(R.id.table_form_tv_name).text = lists[position].keyName
        // The first row never offers deletion. On any later row, a tap hides the keyboard and asks
        // the activity to remove the entry using its id, position and delCount.
        if (position == 0) {
            holder.setVisibility(R.id.table_form_iv_delete, View.GONE)
        } else {
            holder.setVisibility(R.id.table_form_iv_delete, View.VISIBLE)
        }
        holder.getView<ImageView>(R.id.table_form_iv_delete).setOnClickListener() {
            KeyboardUtil.hideKeyboard(context as ContactInfoActivity)
            (context as ContactInfoActivity).removeCertificate(lists[position].id, position, lists[position].delCount)
        }
    }

    private fun bindSwitchField(holder: ViewHolder, position: Int) {
        holder.getView<TextView>(R.id.table_form_tv_name).text = lists[position].keyName
        // The value is compared with the string "true", not a boolean, so any other value,
        // including an empty one, shows the closed switch. A tap only hides the keyboard and asks
        // the activity to toggle this position; the image changes on the next bind.
        if ("true" == lists[position].curValue) {
            holder.getView<ImageView>(R.id.table_form_iv_switch).setImageResource(R.mipmap.icon_blue_switch_open)
        } else {
            holder.getView<ImageView>(R.id.table_form_iv_switch).setImageResource(R.mipmap.icon_blue_switch_close)
        }
        holder.getView<ImageView>(R.id.table_form_iv_switch).setOnClickListener() {
            KeyboardUtil.hideKeyboard(context as ContactInfoActivity)
            (context as ContactInfoActivity).toggleCheck(position)
        }
    }

    private fun bindGenderField(holder: ViewHolder, position: Int) {
        holder.getView<TextView>(R.id.table_form_tv_name).text = lists[position].keyName
        // Only "male" highlights the male option. Any other value, empty included, highlights
        // female.
        if ("male" == lists[position].curValue) {
            holder.getView<TextBorderView>(R.id.table_form_tbv_male).setTextColor(ContextCompat.getColor(context, R.color.text_main_black))
            holder.getView<TextBorderView>(R.id.table_form_tbv_male).setBorderColor(ContextCompat.getColor(context, R.color.text_main_black))
            holder.getView<TextBorderView>(R.id.table_form_tbv_female).setTextColor(ContextCompat.getColor(context, R.color.text_hint_light_gray))
            holder.getView<TextBorderView>(R.id.table_form_tbv_female).setBorderColor(ContextCompat.getColor(context, R.color.text_hint_light_gray))
        } else {
            holder.getView<TextBorderView>(R.id.table_form_tbv_male).setTextColor(ContextCompat.getColor(context, R.color.text_hint_light_gray))
            holder.getView<TextBorderView>(R.id.table_form_tbv_male).setBorderColor(ContextCompat.getColor(context, R.color.text_hint_light_gray))
            holder.getView<TextBorderView>(R.id.table_form_tbv_female).setTextColor(ContextCompat.getColor(context, R.color.text_main_black))
            holder.getView<TextBorderView>(R.id.table_form_tbv_female).setBorderColor(ContextCompat.getColor(context, R.color.text_main_black))
        }

        // A tap writes the choice straight into the bean and calls notifyDataSetChanged, which
        // rebinds the rows so the colours above follow the new value.
        holder.getView<TextBorderView>(R.id.table_form_tbv_male).setOnClickListener() {
            KeyboardUtil.hideKeyboard(context as ContactInfoActivity)
            lists[position].curValue = "male"
            notifyDataSetChanged()
        }
        holder.getView<TextBorderView>(R.id.table_form_tbv_female).setOnClickListener() {
            KeyboardUtil.hideKeyboard(context as ContactInfoActivity)
            lists[position].curValue = "female"
            notifyDataSetChanged()
        }

    }

    /**
     * Supplies empty beforeTextChanged and afterTextChanged, so a subclass only has to implement
     * onTextChanged.
     */
    abstract inner class SimpleTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun afterTextChanged(s: Editable?) {

        }
    }
}
