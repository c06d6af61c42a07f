/*
 * Lists the insurance products on an order page with name, price, description and a check icon. A
 * product with child options shows the chosen child's name and price. Tapping the check toggles
 * the product, its ps entries and its children in place on the shared PlaneInsurance objects. It
 * then asks the host activity to recompute totals and redraws every row. Row and tip taps are
 * dispatched by the concrete activity type of the context. Prices are multiplied by passenger
 * count only with the int constructor.
 */
package com.elrevex.enterprisehouse100.flight.inland.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewDoubleOrderActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewOrderActivity;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInsurance;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightDoubleOrderActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightOrderActivity;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 订单页保险信息
 */
public class OrderInsuranceAdapter extends RecyclerView.Adapter<OrderInsuranceAdapter.InsuranceViewHolder> {

    private Context context;
    private ArrayList<PlaneInsurance> insurances;
    private boolean selectable;
    /**
     * Stays 0 with the boolean constructor, which turns off per-passenger price multiplication.
     */
    private int passengerCount;

    public OrderInsuranceAdapter(Context context, ArrayList<PlaneInsurance> insurances, boolean selectable) {
        this.context = context;
        this.insurances = insurances;
        this.selectable = selectable;
    }
    /**
     * This constructor leaves selectable false.
     */
    public OrderInsuranceAdapter(Context context, ArrayList<PlaneInsurance> insurances, int passengerCount) {
        this.context = context;
        this.insurances = insurances;
        this.passengerCount = passengerCount;
    }

    @Override
    public InsuranceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_flight_order_insurance, parent, false);
        return new InsuranceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(InsuranceViewHolder h, int p) {
        final int position = p;
        final PlaneInsurance insurance = insurances.get(position);
        String insurancePrice;
        String insuranceName;
        // Stays -1 unless the product is selected and has children. In that case the row shows the
        // parent's name and price.
        int index = -1;
        // The loop does not break, so index ends at the last selected child. For example, children
        // marked false, true, true give index 2. If no child is selected, binding itself marks the
        // first child selected, changing the model.
        if (insurance.isSelect && insurance.child_product != null && insurance.child_product.size() > 0) {
            boolean ownSelect = false;
            for (int i = 0; i < insurance.child_product.size(); i++) {
                if (insurance.child_product.get(i).isSelect) {
                    ownSelect = true;
                    index = i;
                }
            }
            if (!ownSelect) {
                index = 0;
                insurance.child_product.get(0).isSelect = true;
            }
        }

        // The child icon depends only on whether children exist, not on selection.
        if (insurance.child_product != null && insurance.child_product.size() > 0) {
            h.childIcon.setVisibility(View.VISIBLE);
        } else {
            h.childIcon.setVisibility(View.GONE);
        }
        // An unselected product with children lands in the else branch and shows the parent's
        // short name and price.
        if (index != -1 && insurance.child_product != null && insurance.child_product.size() > 0) {
            if (StringUtils.isNotEmpty(insurance.child_product.get(index).full_name)) {
                // "当次" products are charged per passenger when a count was given. For example,
                // amount "20" with 3 passengers shows " ¥60". The amount may have a decimal
                // part.
                if (passengerCount > 0 && "当次".equals(insurance.product_date_value)) {
                    // payment_amt must parse as a BigDecimal after trimming. stripTrailingZeros
                    // then drops zeros, so "20.00" for 2 passengers shows " ¥40".
                    insurancePrice = " ¥" + new BigDecimal(insurance.child_product.get(index).payment_amt.trim()).multiply(BigDecimal.valueOf(passengerCount)).stripTrailingZeros().toPlainString();
                } else {
                    insurancePrice = " ¥" + insurance.child_product.get(index).payment_amt;
                }
                // For names containing "旅行险", the parent's short name goes before the child's full
                // name.
                if (insurance.short_name.contains("旅行险")) {
                    insuranceName = insurance.short_name + " " + insurance.child_product.get(index).full_name;
                } else {
                    insuranceName = insurance.child_product.get(index).full_name;
                }
            } else {
                // A chosen child with no full name leaves both price and name blank.
                insurancePrice = "";
                insuranceName = "";
            }
        } else {
            if (passengerCount > 0 && "当次".equals(insurance.product_date_value)) {
                // The fraction is kept: "20.5" with 3 passengers gives 61.5. Parent prices have
                // no leading space, child prices do.
                insurancePrice = "¥" + new BigDecimal(insurance.payment_amt.trim()).multiply(BigDecimal.valueOf(passengerCount)).stripTrailingZeros().toPlainString();
            } else {
                insurancePrice = "¥" + insurance.payment_amt;
            }
            insuranceName = insurance.short_name;
        }
        h.insurancePrice.setText(insurancePrice);
        h.insuranceName.setText(insuranceName);
        // The description always comes from the parent product, even when a child is chosen.
        h.insuranceHint.setText(insurance.full_name);
        // The check icon reflects only the parent's selection.
        if (insurance.isSelect) {
            h.insuranceCheck.setImageResource(R.mipmap.check_insurance);
        } else {
            h.insuranceCheck.setImageResource(R.mipmap.check_insurance_un);
        }

        // The row tap acts only for products with children and only in the two activities shown.
        // Anywhere else it does nothing.
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                if (insurance.child_product != null && insurance.child_product.size() > 0) {
                    if (context instanceof FlightOrderActivity) {
                        ((FlightOrderActivity) context).openChildInsurance(insurance, position);
                    }
                    if (context instanceof FlightDoubleOrderActivity) {
                        ((FlightDoubleOrderActivity) context).openChildInsurance(insurance, position);
                    }
                }
            }
        });

        // The detail tip works in any of the four order activities.
        h.insuranceTip.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                if (context instanceof PlaneNewOrderActivity) {
                    ((PlaneNewOrderActivity) context).openInsuranceDetail(insurance);
                }
                if (context instanceof PlaneNewDoubleOrderActivity) {
                    ((PlaneNewDoubleOrderActivity) context).openInsuranceDetail(insurance);
                }
                if (context instanceof FlightOrderActivity) {
                    ((FlightOrderActivity) context).openInsuranceDetail(insurance);
                }
                if (context instanceof FlightDoubleOrderActivity) {
                    ((FlightDoubleOrderActivity) context).openInsuranceDetail(insurance);
                }
            }
        });

        h.insuranceCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // Selecting marks every ps entry and the first child selected. Deselecting clears
                // every ps entry and every child. ps is used without a null check, so it must be
                // non-null.
                insurance.isSelect = !insurance.isSelect;
                if (insurance.isSelect) {
                    for (int i = 0; i < insurance.ps.size(); i++) {
                        insurance.ps.get(i).isSelect = true;
                    }
                    if (insurance.child_product != null && insurance.child_product.size() > 0) {
                        insurance.child_product.get(0).isSelect = true;
                    }
                } else {
                    for (int i = 0; i < insurance.ps.size(); i++) {
                        insurance.ps.get(i).isSelect = false;
                    }
                    if (insurance.child_product != null && insurance.child_product.size() > 0) {
                        for (int i = 0; i < insurance.child_product.size(); i++) {
                            insurance.child_product.get(i).isSelect = false;
                        }
                    }

                }
                // Each host recomputes its totals through its own method name. This runs after the
                // model change so the new selection is counted.
                if (context instanceof PlaneNewOrderActivity) {
                    ((PlaneNewOrderActivity) context).updateTotal();
                }
                if (context instanceof PlaneNewDoubleOrderActivity) {
                    ((PlaneNewDoubleOrderActivity) context).recalculatePrice();
                }
                if (context instanceof FlightOrderActivity) {
                    ((FlightOrderActivity) context).calculateFee();
                }
                if (context instanceof FlightDoubleOrderActivity) {
                    ((FlightDoubleOrderActivity) context).updateInsurancePrice();
                }
                // Redraws every row, not just this one, so icons and prices stay in step with the
                // toggled model.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        // insurances must not be null, since no guard is applied.
        return insurances.size();
    }

    class InsuranceViewHolder extends RecyclerView.ViewHolder {

        private TextView insuranceName, insuranceHint, insurancePrice;
        private ImageView insuranceTip, insuranceCheck, childIcon;

        /**
         * Looks up every view once when a row is inflated, so binding reads fields instead of
         * searching the layout.
         */
        public InsuranceViewHolder(View view) {
            super(view);
            insuranceName = (TextView) view.findViewById(R.id.insurance_name);
            insuranceHint = (TextView) view.findViewById(R.id.insurance_hint);
            insurancePrice = (TextView) view.findViewById(R.id.insurance_price);
            insuranceTip = (ImageView) view.findViewById(R.id.insurance_tip);
            insuranceCheck = (ImageView) view.findViewById(R.id.insurance_check);
            childIcon = (ImageView) view.findViewById(R.id.child_icon);
        }
    }
}
