/*
 * Binds a list of CommonContact passengers to rows of item_flight_passenger. Each row shows the
 * passenger's name, certificate type and certificate number, with a delete icon. getView reuses a
 * recycled row through the view holder kept in its tag, so every text field is rewritten on each
 * call to clear the previous passenger's values. The contacts list is public and read on every
 * call, so whoever changes it must call notifyDataSetChanged for the rows to follow. A delete
 * click is passed to the hosting activity, chosen by isDouble, together with the row position.
 */
package com.elrevex.enterprisehouse100.flight.international.adapter;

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
import com.elrevex.enterprisehouse100.flight.city.CityCodeHelper;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightDoubleOrderActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightListUtils;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightOrderActivity;
import com.elrevex.enterprisehouse100.unified.personal.bean.Certificate;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;

import java.util.List;

public class CommonContactAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Chooses which activity type the context is cast to when a delete icon is clicked, so the
     * context must be an instance of that type.
     */
    private boolean isDouble;
    public  List<CommonContact> contacts;

    public CommonContactAdapter (Context context, List<CommonContact> contacts, boolean isDouble) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.contacts = contacts;
        this.isDouble = isDouble;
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
        CommonContactViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with a null parent, so layout params on the row's root element in the XML
            // are not applied.
            convertView = inflater.inflate(R.layout.item_flight_passenger, null);
            viewHolder = new CommonContactViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CommonContactViewHolder) convertView.getTag();
        }

        CommonContact contact = contacts.get(position);
        // Without a default certificate the row shows a placeholder and the contact's name.
        Certificate certificate = contact.getDefaultCertificate();
        if (certificate == null) {
            viewHolder.nameText.setText(contact.name);
            viewHolder.idTypeText.setText("");
            viewHolder.idNumberText.setText("暂无证件信息");
        } else {
            // The stored Latin surname and given name win; only when either one is empty is the
            // name field converted with toPinyin.
            if (StringUtils.isNotEmpty(contact.surname) && StringUtils.isNotEmpty(contact.given_name)) {
                viewHolder.nameText.setText(contact.surname + " " + contact.given_name);
            }
            else if (StringUtils.isNotEmpty(contact.name)) {
                // Names longer than three characters take their first two characters as the
                // surname and shorter ones take the first character, so a four-character name
                // splits 2+2 and a three-character name 1+2. The upper-cased results are written
                // back into the contact, so later binds of this contact take the branch above.
                if (contact.name.length() > 3) {
                    contact.surname = CityCodeHelper.toPinyin(contact.name.substring(0, 2)).toUpperCase();
                    contact.given_name = CityCodeHelper.toPinyin(contact.name.substring(2,contact.name.length())).toUpperCase();
                } else {
                    contact.surname = CityCodeHelper.toPinyin(contact.name.substring(0, 1)).toUpperCase();
                    contact.given_name = CityCodeHelper.toPinyin(contact.name.substring(1,contact.name.length())).toUpperCase();
                }
                viewHolder.nameText.setText(contact.surname + " " + contact.given_name);
            }
            else {
                // With neither Latin names nor a name, the toast appears on every bind of this
                // row, including each time it scrolls back into view.
                ToastUtils.show(context, "乘客信息有误，请重新编辑乘客信息", 1);
                viewHolder.nameText.setText("");
            }
            // The type label is looked up from the certificate's international type code and
            // followed by a colon and a space.
            viewHolder.idTypeText.setText(FlightListUtils.getCardTypeName(certificate.international_flight_id_type) + ": ");
            viewHolder.idNumberText.setText(certificate.no);
        }

        // A new listener is set on every bind because it captures the position, and a recycled row
        // would otherwise report the position it was first bound to.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The context must be the activity type cast to in the branch taken, or the click
                // throws ClassCastException.
                if (isDouble) {
                    ((FlightOrderActivity)context).removePassenger(position);
                } else {
                    ((FlightDoubleOrderActivity)context).setInsurancesRemoved(position);
                }
            }
        });

        return convertView;
    }

    /**
     * Caches the four child views, found once per inflated row, so rebinding a recycled row skips
     * the findViewById lookups.
     */
    class CommonContactViewHolder {
        private TextView idTypeText;
        private ImageView deleteButton;
        private TextView nameText;
        private TextView idNumberText;

        public CommonContactViewHolder(View v) {
            idTypeText = v.findViewById(R.id.id_type);
            deleteButton = v.findViewById(R.id.delete);
            nameText = v.findViewById(R.id.name);
            idNumberText = v.findViewById(R.id.id_number);
        }
    }
}
