/*
 * Lists departments, each with a nested person list that is shown only while the department's
 * isShow flag is set and its people are present. The flag lives on the ApprovalDepart objects
 * themselves, so expansion survives view recycling and is kept in the caller's list. Tapping a
 * header collapses an open department, expands one whose people are already present, or otherwise
 * hands the position to the host activity.
 */
package com.elrevex.enterprisehouse100.approval.adapter;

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
import com.elrevex.enterprisehouse100.approval.activity.TissueStructureActivity;
import com.elrevex.enterprisehouse100.approval.bean.ApprovalDepart;
import com.elrevex.enterprisehouse100.view.MyListView;

import java.util.List;

/**
 * 组织架构：每行一个部门，点开后加载并列出部门人员（TissuePersonAdapter），再点收起
 */
public class PersonAdapter extends BaseAdapter {

    private Context context;
    private List<ApprovalDepart> departs;

    public PersonAdapter(Context context, List<ApprovalDepart> departs) {
        this.context = context;
        this.departs = departs;
    }

    @Override
    public int getCount() {
        return departs.size();
    }

    @Override
    public Object getItem(int position) {
        return departs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_tissue_depart, parent, false);
        }
        final ApprovalDepart depart = departs.get(position);
        ((TextView) convertView.findViewById(R.id.tissue_depart_tv_name)).setText(depart.name);
        ((ImageView) convertView.findViewById(R.id.tissue_depart_iv_arrow)).setImageResource(
                depart.isShow ? R.mipmap.icon_arrow_up_gray : R.mipmap.icon_arrow_down_gray);
        MyListView personList = (MyListView) convertView.findViewById(R.id.tissue_depart_lv_person);
        // A department marked as shown but with no people list still renders collapsed. Each bind
        // builds a fresh TissuePersonAdapter that carries the department position.
        if (depart.isShow && depart.lists != null) {
            personList.setVisibility(View.VISIBLE);
            personList.setAdapter(new TissuePersonAdapter(context, position, depart.lists));
        } else {
            personList.setVisibility(View.GONE);
        }
        // The listener is replaced on every bind, so a recycled header always acts on the
        // department it now shows.
        convertView.findViewById(R.id.tissue_depart_rl_head).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Collapsing needs no check on people. Expanding requires a non-empty list, so a
                // department with zero people never opens and goes to the activity instead, which
                // means context must be a TissueStructureActivity.
                if (depart.isShow) {
                    depart.isShow = false;
                    notifyDataSetChanged();
                } else if (depart.lists != null && depart.lists.size() > 0) {
                    depart.isShow = true;
                    notifyDataSetChanged();
                } else {
                    ((TissueStructureActivity) context).isLightColor(position);
                }
            }
        });
        return convertView;
    }
}
