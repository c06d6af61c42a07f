/*
 * Supplies the rows of a passenger list: each row shows a contact's display name, the type and
 * number of their default certificate, a child marker, and a delete icon. The delete icon asks the
 * hosting PlaneOrderActivity to remove the passenger at that row's position. The adapter reads the
 * contacts list it was handed on every call, so the caller's changes to that list show on the next
 * redraw. The context passed in must be a PlaneOrderActivity for the delete click to work.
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
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneOrderActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.RuleTextUtil;
import com.elrevex.enterprisehouse100.unified.personal.bean.Certificate;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.view.TextBorderView;

import java.util.List;

public class CommonContactAdapter2 extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Public and held by reference: getCount and getView read it on every call.
     */
    public List<CommonContact> contacts;
    public CommonContactAdapter2(Context context,List<CommonContact> contacts){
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
    public View getView(final int position,  View view,  ViewGroup parent) {
        ViewHolder holder;
        // Inflate and bind a holder only for a fresh row; a recycled row already carries its
        // holder in its tag, which saves repeated findViewById calls.
        if(view == null){
            view = inflater.inflate(R.layout.item_lv_train_take, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }
        CommonContact contact = contacts.get(position);
        Certificate certificate = contact.getDefaultCertificate();
        // Both branches set visibility because a recycled row keeps the marker state of the
        // contact it showed before.
        if (contact.isChild){
            holder.childBorderView.setVisibility(View.VISIBLE);
        }else {
            holder.childBorderView.setVisibility(View.GONE);
        }
        // Without a default certificate the row shows the plain name and a placeholder text in
        // place of the id line.
        if(certificate == null){
            holder.nameView.setText(contact.name);
            holder.idView.setText("暂无证件信息");
        }else{
            // For "PP" certificates the name is surname, a space, then given name, e.g. "LI" and
            // "MING" give "LI MING". If either part is empty, or the type is anything else, the
            // plain name is used.
            if(StringUtils.isNotEmpty(certificate.flight_id_type) && "PP".equals(certificate.flight_id_type)){
                if(StringUtils.isNotEmpty(contact.surname) && StringUtils.isNotEmpty(contact.given_name)){
                    holder.nameView.setText(contact.surname + " " + contact.given_name);
                }else{
                    holder.nameView.setText(contact.name);
                }
            }else{
                holder.nameView.setText(contact.name);
            }

            // The id line is the certificate type passed through RuleTextUtil.mapCabinCode, then
            // ": ", then the certificate number.
            holder.idView.setText(RuleTextUtil.mapCabinCode(certificate.flight_id_type) + ": " + certificate.no);
        }
        // A new listener is set on each bind and captures this row's current position, so a
        // recycled row removes the passenger it now shows. Each click is reported to the tracking
        // agent before the removal.
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                ((PlaneOrderActivity)context).removePassenger(position);
            }
        });
        return view;
    }
    /**
     * Caches the four child views of item_lv_train_take so each inflated row looks them up only
     * once.
     */
    class ViewHolder {
        private ImageView deleteView;
        private TextView nameView;
        private TextView idView;
        private TextBorderView childBorderView;

        public ViewHolder(View view){
            deleteView = (ImageView) view.findViewById(R.id.train_take_iv_delete);
            nameView = (TextView) view.findViewById(R.id.train_take_tv_name);
            idView = (TextView) view.findViewById(R.id.train_take_tv_id);
            childBorderView = (TextBorderView) view.findViewById(R.id.train_take_tbv_child);
        }
    }
}
