/*
 * Lists the insured persons of one insurance product, each with a name and a selected or
 * unselected icon. It reads the same list object the PlaneInsurance holds in ps, so flags set
 * elsewhere, such as by the insurance row toggle, appear here after a redraw. Rows only display
 * state; this adapter sets no click handling.
 */
package com.elrevex.enterprisehouse100.flight.inland.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInsurance;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.ArrayList;

public class PlaneInsurantAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Alias of insurance.ps taken at construction; insurance and its ps must be non-null, and a
     * later replacement of insurance.ps is not seen here.
     */
    private ArrayList<CommonContact> insurants;
    private PlaneInsurance insurance;

    public PlaneInsurantAdapter(Context context, PlaneInsurance insurance){
        insurants = insurance.ps;
        this.insurance = insurance;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return insurants.size();
    }

    @Override
    public Object getItem(int i) {
        return insurants.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup viewGroup) {
        PlaneInsurantHolder holder;
        if (contentView == null){
            contentView = inflater.inflate(R.layout.item_plane_order_insurant,null);
            holder = new PlaneInsurantHolder(contentView);
            contentView.setTag(holder);
        } else{
            holder = (PlaneInsurantHolder)contentView.getTag();
        }

        // Falls back to surname and given name joined by one space when name is empty, so surname
        // "X" and given_name "Y" show as "X Y".
        if (StringUtils.isNotEmpty(insurants.get(position).name)){
            holder.nameView.setText(insurants.get(position).name);
        } else{
            holder.nameView.setText(insurants.get(position).surname + " " + insurants.get(position).given_name);
        }

        if (insurants.get(position).isSelect){
            holder.avatar.setImageResource(R.mipmap.approval_person_icon_select);
        } else{
            holder.avatar.setImageResource(R.mipmap.approval_person_icon_unselect);
        }

        return contentView;
    }

    class PlaneInsurantHolder{
        private ImageView avatar;
        private TextView nameView;

        public PlaneInsurantHolder(View view){
            avatar = (ImageView)view.findViewById(R.id.plane_insurant_image);
            nameView = (TextView)view.findViewById(R.id.plane_insurant_name);// 姓名
        }
    }
}
