/*
 * Binds invoice heads to list rows, showing the name, the type, an optional tax number, a default
 * label and a selection mark. Row taps, edit and delete are routed back to the owning
 * InvoiceHeadActivity.
 */
package com.elrevex.enterprisehouse100.invoice.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.invoice.activity.InvoiceHeadActivity;
import com.elrevex.enterprisehouse100.invoice.bean.InvoiceHead;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

/**
 * 发票抬头列表：点击行选用该抬头，编辑、删除交给 InvoiceHeadActivity
 */
public class InvoiceHeadAdapter extends BaseAdapter {
    private InvoiceHeadActivity activity;
    /**
     * The caller's list object itself is kept, so changes made to it show after
     * notifyDataSetChanged.
     */
    private List<InvoiceHead> heads;

    public InvoiceHeadAdapter(InvoiceHeadActivity activity, List<InvoiceHead> heads) {
        this.activity = activity;
        this.heads = heads;
    }

    /**
     * 清空列表（刷新前调用）
     */
    public void clear() {
        // This also empties the list shared with the activity.
        heads.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return heads.size();
    }

    @Override
    public Object getItem(int position) {
        return heads.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; the heads' own id field is not used here.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view and listener below is reset on each bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_invoice_head, parent, false);
        }
        final InvoiceHead item = heads.get(position);
        ((TextView) convertView.findViewById(R.id.invoice_head_item_tv_head)).setText(item.head);
        ((TextView) convertView.findViewById(R.id.invoice_head_item_tv_type)).setText(item.head_type);
        TextView taxView = (TextView) convertView.findViewById(R.id.invoice_head_item_tv_tax_no);
        taxView.setText(item.tax_no);
        // An empty tax number hides the line instead of leaving a blank row.
        taxView.setVisibility(StringUtils.isEmpty(item.tax_no) ? View.GONE : View.VISIBLE);
        // default_head and isSelect each toggle their own marker, so a row can show both.
        convertView.findViewById(R.id.invoice_head_item_tv_default).setVisibility(item.default_head ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.invoice_head_item_iv_select).setVisibility(item.isSelect ? View.VISIBLE : View.GONE);

        // Listeners are replaced on each bind and capture this position's item, so a recycled row
        // never acts on the item it showed before.
        convertView.findViewById(R.id.invoice_head_item_ll_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.selectHead(item);
            }
        });
        convertView.findViewById(R.id.invoice_head_item_tv_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startEdit(item);
            }
        });
        convertView.findViewById(R.id.invoice_head_item_tv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.deleteHead(item);
            }
        });
        return convertView;
    }
}
