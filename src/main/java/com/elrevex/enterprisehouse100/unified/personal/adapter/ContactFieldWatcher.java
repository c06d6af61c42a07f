package com.elrevex.enterprisehouse100.unified.personal.adapter;

import com.elrevex.enterprisehouse100.adapter.ViewHolder;
import com.elrevex.enterprisehouse100.unified.personal.bean.ContactFormBean;

/**
 * Writes what is typed into a text field of the contact form into that row's curValue.
 */
final class ContactFieldWatcher extends ContactInfoAdapter.SimpleTextWatcher {
    private final ContactInfoAdapter adapter;
    private final int position;

    ContactFieldWatcher(ContactInfoAdapter adapter, int position, ViewHolder holder) {
        adapter.super();
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        adapter.getItem(position).curValue = s.toString();
    }
}
