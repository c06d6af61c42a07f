/*
 * Shows an order's insurance details in a ListView, one row per PlaneInfoInsurance. Each row lists
 * the product name and, beneath it, the insured passengers one per line. A policy number is added
 * to a line only when that passenger has one.
 */
package com.elrevex.enterprisehouse100.flight.inland.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoInsurance;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoInsurancePs;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

/**
 * 国内机票订单的保险明细：每个保险一行，列出被保人和保单号
 */
public class PlaneInfoInsuranceAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<PlaneInfoInsurance> insurances;

    public PlaneInfoInsuranceAdapter(Context context, List<PlaneInfoInsurance> insurances) {
        this.inflater = LayoutInflater.from(context);
        this.insurances = insurances;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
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
        PlaneInfoInsurance insurance = insurances.get(position);
        ((TextView) convertView.findViewById(R.id.insurance_name)).setText(insurance.product_name);
        // Builds the passenger text one line per insured passenger. For example, "A" with
        // pol_number "P1" followed by "B" with no pol_number gives "A  保单号:P1\nB".
        StringBuilder persons = new StringBuilder();
        // With a null passenger list the text stays empty, which also clears whatever a recycled
        // row showed before.
        if (insurance.flight_insurance_passengers != null) {
            for (PlaneInfoInsurancePs ps : insurance.flight_insurance_passengers) {
                // The newline goes before every entry except the first, so there is never a
                // leading or trailing blank line.
                if (persons.length() > 0) persons.append("\n");
                persons.append(ps.name);
                // An empty or missing pol_number adds nothing, leaving just the name on that line.
                if (StringUtils.isNotEmpty(ps.pol_number)) persons.append("  保单号:").append(ps.pol_number);
            }
        }
        ((TextView) convertView.findViewById(R.id.insurance_persons)).setText(persons.toString());
        return convertView;
    }
}
