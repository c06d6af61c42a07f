/*
 * Binds a list of phone-book ContactInfo entries to a ListView. Each row shows the name and mobile
 * number, and the KeyTag letter is shown above the first row of each run of equal KeyTags. setData
 * swaps the list and redraws. setFiltering turns the letter headers off for search results but
 * does not call notifyDataSetChanged itself, so it takes effect on the next redraw, such as the
 * one setData triggers.
 */
package com.elrevex.enterprisehouse100.unified.personal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.unified.personal.bean.ContactInfo;

import java.util.List;

/**
 * 手机通讯录列表：每组第一行显示索引字母，搜索结果不分组
 */
public class ContactAdapter extends BaseAdapter {

    private final Context context;
    private List<ContactInfo> contacts;
    /**
     * While true, no row shows a letter, whatever its position.
     */
    private boolean filtering;

    public ContactAdapter(Context context, List<ContactInfo> contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    public void setFiltering(boolean filtering) {
        this.filtering = filtering;
    }

    public void setData(List<ContactInfo> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_lv_address_contact, parent, false);
        }
        ContactInfo contact = contacts.get(position);
        TextView letter = view.findViewById(R.id.address_contact_tv_letter);
        // Grouping depends on equal KeyTags being next to each other. Example: tags A, A, B put
        // headers on positions 0 and 2. A null KeyTag counts as a group start, but the next line
        // hides the header for it.
        boolean firstOfGroup = position == 0 || contact.KeyTag == null
                || !contact.KeyTag.equals(contacts.get(position - 1).KeyTag);
        letter.setVisibility(!filtering && firstOfGroup && contact.KeyTag != null ? View.VISIBLE : View.GONE);
        // Set on every call, so a reused row view never keeps an earlier contact's letter.
        letter.setText(contact.KeyTag);
        ((TextView) view.findViewById(R.id.address_contact_tv_name)).setText(contact.UserName);
        ((TextView) view.findViewById(R.id.address_contact_tv_phone)).setText(contact.PhoneMobile);
        return view;
    }
}
