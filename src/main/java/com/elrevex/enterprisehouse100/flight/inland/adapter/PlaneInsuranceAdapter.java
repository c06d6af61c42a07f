/*
 * Shows the insurance products on the flight order screens: each row has a name, price,
 * description, an optional arrow for child products and a selection icon. One adapter serves four
 * order screens chosen by type, and every click handler casts the context to the activity matching
 * that type, so type and context must agree. Tapping a row toggles the product's isSelect, sets
 * all its insured persons (ps) and child products to match, asks the host activity to recompute
 * its price, then redraws. Rows change the shared PlaneInsurance objects in place, so the host
 * reads the selection straight from them.
 */
package com.elrevex.enterprisehouse100.flight.inland.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneDoubleOrderActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneOrderActivity;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInsurance;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightDoubleOrderActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightOrderActivity;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.ArrayList;

public class PlaneInsuranceAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference, so selection flags set here are visible to the activity that passed the
     * list in.
     */
    private ArrayList<PlaneInsurance> insurances;
    private int type = 0;// 0:PlaneOrderActivity，1：PlaneDoubleOrderActivity，2：FlightOrderActivity，3：FlightDoubleOrderActivity

    public PlaneInsuranceAdapter(Context context,ArrayList<PlaneInsurance> insurances,int type){
        this.context = context;
        this.type = type;
        this.insurances = insurances;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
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
    public View getView(final int position, View contentView, ViewGroup viewGroup) {
        PlaneInsuranceHolder holder;
        if (contentView == null){
            contentView = inflater.inflate(R.layout.layout_plane_order_insuranceorder,null);
            holder = new PlaneInsuranceHolder(contentView);
            contentView.setTag(holder);
        } else{
            holder = (PlaneInsuranceHolder)contentView.getTag();
        }

        final PlaneInsurance insurance = insurances.get(position);
        String price = "";
        String name = "";
        // -1 means no child product is chosen, which sends the price and name to the parent
        // product's own fields below.
        int selectPosition = -1;
        // For a selected product with children, finds the selected child; the loop does not stop
        // at the first match, so with children 0 and 2 both selected selectPosition ends as 2. If
        // none is selected, child 0 is marked selected, which changes the model while drawing.
        if (insurance.isSelect && insurance.child_product != null && insurance.child_product.size() > 0){// 默认选中第一个
            boolean isFind = false;
            for (int i = 0; i < insurance.child_product.size(); i++){
                PlaneInsurance selectInsurance = insurance.child_product.get(i);
                if (selectInsurance.isSelect){
                    selectPosition = i;
                    isFind = true;
                }
            }
            if (!isFind){
                insurance.child_product.get(0).isSelect = true;
                selectPosition = 0;
            }
        }

        // With a chosen child, price and name come from that child only when its full_name is
        // non-empty, otherwise both stay empty; without one, the parent's payment_amt and
        // short_name are shown.
        if (selectPosition != -1 && insurance.child_product != null && insurance.child_product.size() > 0){
            PlaneInsurance insurance1 = insurance.child_product.get(selectPosition);
            if (StringUtils.isNotEmpty(insurance1.full_name)){
                price = "" + insurance1.payment_amt;
                if (insurance.short_name.contains("")){
                    name = insurance.short_name + " " + insurance1.full_name;
                } else{
                    name = insurance1.full_name;
                }
            }
        } else{
            price = "" + insurance.payment_amt;
            name = insurance.short_name;
        }

        holder.priceView.setText(price);
        holder.nameView.setText(name);
        holder.explainView.setText(insurance.full_name);

        // The arrow appears only for types 2 and 3, and only when the product has child products.
        if (type == 2 || type == 3){
            holder.arrowIcon.setVisibility(View.VISIBLE);
            if (insurance.child_product != null && insurance.child_product.size() > 0){
                holder.arrowIcon.setVisibility(View.VISIBLE);
            } else{
                holder.arrowIcon.setVisibility(View.GONE);
            }
        } else{
            holder.arrowIcon.setVisibility(View.GONE);
        }

        if (insurance.isSelect && type != 2 && type != 3){
            if (type == 1){
                holder.numView.setText("");
            } else if (type == 0){
                holder.numView.setText("");
            }
        } else{
            holder.numView.setText("");
        }


        // The icon mirrors isSelect, which the row click below toggles.
        if (insurance.isSelect){
            holder.selectIcon.setImageResource(R.mipmap.approval_person_icon_select);
        } else{
            holder.selectIcon.setImageResource(R.mipmap.approval_person_icon_unselect);
        }

        holder.ruleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // There is no default branch, so a type outside 0 to 3 makes this tap do nothing.
                switch (type){
                    case 0:
                        ((PlaneOrderActivity)context).openInsuranceDetail(insurance);
                        break;
                    case 1:
                        ((PlaneDoubleOrderActivity)context).openInsuranceDetail(insurance);
                        break;
                    case 2:
                        ((FlightOrderActivity)context).openInsuranceDetail(insurance);
                        break;
                    case 3:
                        ((FlightDoubleOrderActivity)context).openInsuranceDetail(insurance);
                        break;
                }
            }
        });

        // Setting a listener makes this area consume its taps, so they do not reach the row toggle
        // below; for types 0 and 1 such a tap does nothing.
        holder.selectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                switch (type){
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        if (insurance.child_product != null && insurance.child_product.size() > 0){
                            ((FlightOrderActivity)context).openChildInsurance(insurance,position);
                        }
                        break;
                    case 3:
                        if (insurance.child_product != null && insurance.child_product.size() > 0){
                            ((FlightDoubleOrderActivity)context).openChildInsurance(insurance,position);
                        }
                        break;
                }

            }
        });

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // Toggle first; the loops below copy the new state to every insured person and
                // child product.
                insurance.isSelect = !insurance.isSelect;
                if (insurance.isSelect){// 默认全选
                    // ps is iterated without a null check, so every product in the list must carry
                    // a non-null ps.
                    for (int i = 0; i < insurance.ps.size(); i++){
                        insurance.ps.get(i).isSelect = true;
                    }
                    if (insurance.child_product != null && insurance.child_product.size() > 0){// 默认选中第一个
                        // Only the first child is marked; because deselecting clears every child,
                        // a product selected again starts with just child 0 chosen.
                        insurance.child_product.get(0).isSelect = true;
                    }
                } else{// 全不选
                    for (int i = 0; i < insurance.ps.size(); i++){
                        insurance.ps.get(i).isSelect = false;
                    }
                    if (insurance.child_product != null && insurance.child_product.size() > 0){
                        for (int i = 0; i < insurance.child_product.size(); i++){
                            insurance.child_product.get(i).isSelect = false;
                        }
                    }
                }

                // Each host recomputes its total with its own method; this must run after the
                // flags above are updated, since the host reads them.
                switch (type){
                    case 0:
                        ((PlaneOrderActivity)context).recalculateTotal();
                        break;
                    case 1:
                        ((PlaneDoubleOrderActivity)context).refreshPrice();
                        break;
                    case 2:
                        ((FlightOrderActivity)context).calculateFee();
                        break;
                    case 3:
                        ((FlightDoubleOrderActivity)context).updateInsurancePrice();
                        break;
                }

                // Redraw so the icon, name and price of every row reflect the new flags.
                PlaneInsuranceAdapter.this.notifyDataSetChanged();
            }
        });

        return contentView;
    }

    class PlaneInsuranceHolder{
        private TextView nameView;
        private TextView numView;
        private TextView priceView;
        private TextView explainView;
        private ImageView arrowIcon;
        private ImageView selectIcon;
        private ImageView ruleIcon;
        private LinearLayout selectLayout;

        public PlaneInsuranceHolder(View view){
            nameView = (TextView)view.findViewById(R.id.insurance_name);
            numView = (TextView)view.findViewById(R.id.insurance_num);
            priceView = (TextView)view.findViewById(R.id.insurance_price);
            selectLayout = (LinearLayout)view.findViewById(R.id.icon_selsect_insurance);//选择
            arrowIcon = (ImageView)view.findViewById(R.id.insurance_arrow);// 收起箭头
            ruleIcon = (ImageView)view.findViewById(R.id.insurance_rule);// 保险详情
            explainView = (TextView)view.findViewById(R.id.insurance_explain);// full_name
            selectIcon = (ImageView)view.findViewById(R.id.insurance_select_icon);// 选择的icon
        }
    }
}
