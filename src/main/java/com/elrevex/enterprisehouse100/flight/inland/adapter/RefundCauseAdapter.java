/*
 * Shows refund reasons as a single-choice list with one checked row, starting from the index given
 * to the constructor. Tapping a row either opens a call dialog whose content is read from
 * preferences or, otherwise, makes that row the checked one; the choice depends on a text test on
 * the reason's msg. The checked index is written into RefundCauseActivity.selectedCausePosition,
 * so the context must be that activity.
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
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.flight.inland.activity.RefundCauseActivity;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneRefundTgqBean;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class RefundCauseAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<PlaneRefundTgqBean> items;
    /**
     * Index of the checked row; a value matching no position leaves every row unchecked.
     */
    private int selectedPosition = 0;

    public RefundCauseAdapter(Context context, List<PlaneRefundTgqBean> items, int selectedPosition){
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list is replaced with an empty one, so the count is 0 and no row is requested.
        if (items == null) {
            items = new ArrayList<>();
        }
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup viewGroup) {
        RefundCauseHolder holder;
        if (contentView == null){
            contentView = inflater.inflate(R.layout.item_plane_refund_cause,null);
            holder = new RefundCauseHolder(contentView);
            contentView.setTag(holder);
        } else{
            holder = (RefundCauseHolder)contentView.getTag();
        }

        // Only the row whose position equals selectedPosition shows the selected icon.
        if (this.selectedPosition == position){
            holder.check.setImageResource(R.mipmap.approval_person_icon_select);
        } else{
            holder.check.setImageResource(R.mipmap.approval_person_icon_unselect);
        }

        holder.text.setText(items.get(position).msg);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // The dialog branch leaves the checked row unchanged.
                if (items.get(position).msg.contains("")){
                    String content = PreferenceUtil.getString(context, "", "", "");
                    DialogUtils.showCallDialog(context,"","",content,"",
                            false);
                } else{
                    // The choice is stored both here and on the activity, then the redraw moves
                    // the check mark to the tapped row.
                    selectedPosition = position;
                    ((RefundCauseActivity)context).selectedCausePosition = position;
                    notifyDataSetChanged();
                }
            }
        });



        return contentView;
    }

    /**
     * Caches the row's check icon and text views.
     */
    class RefundCauseHolder{
        private ImageView check;
        private TextView text;

        public RefundCauseHolder(View view){
            text = (TextView)view.findViewById(R.id.text);
            check = (ImageView)view.findViewById(R.id.check);
        }
    }
}
