/*
 * Lets the user pick one tier of an insurance product, or decline it, and returns the choice to
 * the caller. The product passed in the intent supplies the tier list and any preselection. The
 * list shows a decline row followed by one row per tier, and each tap updates selectedPos and
 * redraws. The 确定 button returns selectedPos as selectChildPos with RESULT_OK, while the back
 * arrow finishes without setting a result.
 */
package com.elrevex.enterprisehouse100.flight.international.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInsurance;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择保险的档次（子保险）。返回选中的序号 selectChildPos，不购买时为 -1
 */
public class ChildInsuranceActivity extends BaseActivity {
    private List<PlaneInsurance> products = new ArrayList<>();
    /**
     * Index into products, or -1 for the decline row. List row p corresponds to products index p -
     * 1.
     */
    private int selectedPos = -1;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_insurance);
        PlaneInsurance insurance = (PlaneInsurance) getIntent().getExtras().get("PlaneInsurance");
        if (insurance != null && insurance.child_product != null) {
            products.addAll(insurance.child_product);
            for (int i = 0; i < products.size(); i++) {
                // Preselection applies only when the parent product itself is selected. If several
                // tiers are flagged, the last one wins.
                if (insurance.isSelect && products.get(i).isSelect) selectedPos = i;
            }
        }
        // A null product gives an empty title and an empty tier list, so only the decline row is
        // shown.
        new ToolbarHelper(this).setTitleWithRightText(insurance == null ? "" : insurance.short_name, R.mipmap.icon_back_black_2,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent data = new Intent();
                        data.putExtra("selectChildPos", selectedPos);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });

        ListView listView = (ListView) findViewById(R.id.child_insurance_list);
        adapter = new BaseAdapter() {
            // Row 0 is "不购买", the products follow.
            @Override
            public int getCount() {
                return products.size() + 1;
            }

            @Override
            public Object getItem(int position) {
                return position == 0 ? null : products.get(position - 1);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_flight_select_passenger, parent, false);
                }
                TextView nameView = (TextView) convertView.findViewById(R.id.name);
                TextView priceView = (TextView) convertView.findViewById(R.id.number);
                if (position == 0) {
                    nameView.setText("不购买");
                    priceView.setText("");
                } else {
                    PlaneInsurance product = products.get(position - 1);
                    // Falls back to short_name when full_name is null.
                    nameView.setText(product.full_name == null ? product.short_name : product.full_name);
                    priceView.setText("¥" + product.payment_amt + "/人");
                }
                ((ImageView) convertView.findViewById(R.id.check)).setImageResource(position - 1 == selectedPos
                        ? R.mipmap.approval_person_icon_select : R.mipmap.approval_person_icon_unselect);
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping row 3 selects products index 2, and tapping row 0 gives -1.
                selectedPos = position - 1;
                adapter.notifyDataSetChanged();
            }
        });
    }
}
