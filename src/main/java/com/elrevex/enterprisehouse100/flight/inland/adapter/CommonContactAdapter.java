/*
 * Binds a list of saved contacts to rows that each show a display name, an identity-document line
 * taken from the contact's default certificate, and a delete icon. Clicking the icon passes the
 * row position to the hosting PlaneDoubleOrderActivity through isLightColor, so the adapter must
 * be created with that activity as its context. Rows are recycled through a ContactViewHolder kept
 * in each view's tag.
 */
package com.elrevex.enterprisehouse100.flight.inland.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneDoubleOrderActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.RuleTextUtil;
import com.elrevex.enterprisehouse100.unified.personal.bean.Certificate;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

public class CommonContactAdapter extends BaseAdapter{

    private LayoutInflater inflater;
    private Context context;
    /**
     * Public so callers can edit the list in place; getCount and getView read it on every call, so
     * edits appear once notifyDataSetChanged runs.
     */
    public List<CommonContact> contacts;

    public CommonContactAdapter(Context context, List<CommonContact> contacts) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.contacts = contacts;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder = null;
        if (convertView == null) {
            // Inflating with a null parent ignores the layout_ attributes on the row's root
            // element.
            convertView = inflater.inflate(R.layout.item_lv_train_take, null);
            holder = new ContactViewHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (ContactViewHolder) convertView.getTag();
        }
        CommonContact contact = contacts.get(position);
        Certificate cert = contact.getDefaultCertificate();
        // Without a default certificate the placeholder id text is set, and the name line shows
        // contact.name.
        if (cert == null) {
            holder.nameView.setText(contact.name);
            holder.idView.setText("暂无证件信息");
        }else {
            // Certificates of type "PP" show surname and given name joined by a space when both
            // are present, e.g. "Li" and "Lei" give "Li Lei"; any other type, or a missing part,
            // falls back to contact.name.
            if (StringUtils.isNotEmpty(cert.flight_id_type) && "PP".equals(cert.flight_id_type) && StringUtils.isNotEmpty(contact.surname) && StringUtils.isNotEmpty(contact.given_name)) {
                holder.nameView.setText(contact.surname + " " + contact.given_name);
            }else {
                holder.nameView.setText(contact.name);
            }
            // The type code goes through RuleTextUtil.mapCabinCode for its label, followed by ": "
            // and the certificate number.
            holder.idView.setText(RuleTextUtil.mapCabinCode(cert.flight_id_type) + ": " + cert.no);
        }
        // A new listener is attached on every bind, so a recycled row reports the position it
        // currently shows rather than the one it was first inflated for.
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                ((PlaneDoubleOrderActivity) context).isLightColor(position);
            }
        });
        return convertView;
    }

    /**
     * Looks up the three row views once per inflated row so later binds skip findViewById.
     */
    class ContactViewHolder{
        private TextView nameView;
        private TextView idView;
        private ImageView deleteView;
        public ContactViewHolder(View view) {
            deleteView = (ImageView) view.findViewById(R.id.train_take_iv_delete);
            nameView = (TextView) view.findViewById(R.id.train_take_tv_name);
            idView = (TextView) view.findViewById(R.id.train_take_tv_id);
        }
    }
}
