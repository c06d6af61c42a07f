/*
 * Lists the insurance products of an international order, one row per product. Each row shows the
 * product name with its per-person price and, below it, the insured passengers with any policy
 * numbers. The price shown is the stored amount multiplied by the segment count set at
 * construction.
 */
package com.elrevex.enterprisehouse100.flight.international.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoInsurancePs;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightInfoInsuranceBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

/**
 * 国际机票订单的保险明细：每个保险一行，保费按航段数计，列出被保人和保单号
 */
public class FlightInfoInsuranceAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<FlightInfoInsuranceBean> insurances;
    private int segment;

    /**
     * @param segment 航段数
     */
    public FlightInfoInsuranceAdapter(Context context, List<FlightInfoInsuranceBean> insurances, int segment) {
        this.inflater = LayoutInflater.from(context);
        this.insurances = insurances;
        // Counts below 1, including 0 and negatives, are treated as 1, so the price is never
        // zeroed or negated.
        this.segment = segment < 1 ? 1 : segment;
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return insurances == null ? 0 : insurances.size();
    }

    @Override
    public Object getItem(int position) {
        return insurances.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_order_insurance_detail, null);
        }
        FlightInfoInsuranceBean insurance = insurances.get(position);
        String name = insurance.product_name;
        if (StringUtils.isNotEmpty(insurance.payment_amt)) {
            try {
                // The product is truncated to whole yuan: "25.5" over 3 segments gives 76.5, shown
                // as ¥76/人.
                name = name + "  ¥" + (int) (Double.parseDouble(insurance.payment_amt) * segment) + "/人";
            } catch (NumberFormatException e) {
                // An amount that does not parse is shown as given, without multiplying by the
                // segment count.
                name = name + "  ¥" + insurance.payment_amt + "/人";
            }
        }
        ((TextView) convertView.findViewById(R.id.insurance_name)).setText(name);
        StringBuilder persons = new StringBuilder();
        if (insurance.international_insurance_passengers != null) {
            for (PlaneInfoInsurancePs ps : insurance.international_insurance_passengers) {
                // Passengers go one per line, and a policy number is appended only when present.
                if (persons.length() > 0) persons.append("\n");
                persons.append(ps.name);
                if (StringUtils.isNotEmpty(ps.pol_number)) persons.append("  保单号:").append(ps.pol_number);
            }
        }
        ((TextView) convertView.findViewById(R.id.insurance_persons)).setText(persons.toString());
        return convertView;
    }
}
