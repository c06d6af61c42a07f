/*
 * Lists train insurance options and marks the selected one. Each row shows a name and a content
 * line, plus an info icon for real insurance products. A row tap goes through a listener built
 * with the row index, and an icon tap through one built with the insurance item. setSelectedIndex
 * moves the mark and redraws the list, and onInsuranceClick asks the hosting activity to show an
 * item.
 */
package com.elrevex.enterprisehouse100.train.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.train.activity.TrainInsuranceActivity;
import com.elrevex.enterprisehouse100.train.bean.TrainInsurance;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.ArrayList;

/**
 * 保险列表适配器
 */

public class TrainInsuranceAdapter extends BaseAdapter {

    /**
     * Must be a TrainInsuranceActivity, because onInsuranceClick casts it; any other Context
     * throws ClassCastException there.
     */
    private Context context;

    private LayoutInflater inflater;

    private ArrayList<TrainInsurance> insurances;

    /**
     * Index of the marked row, compared with each row's position in getView. A value outside
     * 0..count-1 marks no row.
     */
    public int selectedIndex;

    public TrainInsuranceAdapter(Context context, 
    		ArrayList<TrainInsurance> insurances, int selectedIndex) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.insurances = insurances;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        // The list given to the constructor is used directly, so it must not be null.
        return insurances.size();
    }

    @Override
    public Object getItem(int i) {
        return insurances.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, final ViewGroup viewGroup) {
        InsuranceViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_lv_train_insurance, null);
            holder = new InsuranceViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (InsuranceViewHolder) view.getTag();
        }

        TrainInsurance insurance = insurances.get(i);
        holder.nameView.setText(insurance.insure_name);
        
        // Every bind sets an image in both branches, so a recycled row never keeps a mark left
        // over from its previous position.
        if (selectedIndex == i) {
        	holder.choiceView.setImageResource(R.mipmap.approval_person_icon_choice);
		} else {
			holder.choiceView.setImageResource(R.color.transparent);
		}

        // Names containing "不购买" or "优先出票" show only merchan_name and hide the info icon. Any
        // other name shows the quota line and a clickable icon.
        if (insurance.insure_name.contains("不购买") || insurance.insure_name.contains("优先出票")) {
        	holder.contentView.setText(insurance.merchan_name);
        	holder.tipView.setVisibility(View.GONE);
		} else {
			// The quota passes through StringUtils.formatPrice and is followed by fixed text. For
			// example, if the quota formats as "30", the line reads merchan_name +
			// "|保额30万|免优先出票服务费".
			holder.contentView.setText(insurance.merchan_name + "|保额" 
					+ StringUtils.formatPrice(insurance.insure_quota) + "万|" + "免优先出票服务费");
			holder.tipView.setVisibility(View.VISIBLE);
			// The icon listener is set only in this branch, so a row recycled into the other
			// branch keeps its old listener, but the icon is hidden there.
			holder.tipView.setOnClickListener(new OrderListJumpListener(this, insurance));
		}
        
        //设置列表项点击事件
        view.setOnClickListener(new PayBackListener(this, i));

        return view;
    }

    final void onInsuranceClick(TrainInsurance insurance, View view) {
    	((TrainInsuranceActivity) context).showInsurance(insurance);
    }
    
    /**
     * The view argument is not used; notifyDataSetChanged redraws every row, which clears the old
     * mark and draws the new one.
     */
    final void setSelectedIndex(int index, View view) {
    	selectedIndex = index;
        notifyDataSetChanged();
    }
    
    class InsuranceViewHolder {

        private TextView nameView;
        
        private TextView contentView;
        
        private ImageView tipView;
        
        private ImageView choiceView;

        public InsuranceViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.train_insurance_tv_name);
            contentView = (TextView) view.findViewById(R.id.train_insurance_tv_content);
            tipView = (ImageView) view.findViewById(R.id.train_insurance_iv_tip);
            choiceView = (ImageView) view.findViewById(R.id.train_insurance_iv_choice);
        }
    }

}
