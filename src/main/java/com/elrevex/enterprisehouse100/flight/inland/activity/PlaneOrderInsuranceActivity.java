/*
 * Lists insurance products in one ListView, choosing between an inland adapter and an
 * international adapter based on a boolean intent extra. onCreate reads the extras first, then
 * sets up the toolbar and attaches exactly one adapter, so the list that was not selected is never
 * displayed. The toolbar's left icon closes the screen.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.flight.inland.adapter.PlaneInfoInsuranceAdapter;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoInsurance;
import com.elrevex.enterprisehouse100.flight.international.adapter.FlightInfoInsuranceAdapter;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightInfoInsuranceBean;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;

public class PlaneOrderInsuranceActivity extends BaseActivity{

    /**
     * The initial empty lists are replaced by the intent values and become null if the matching
     * extra is absent.
     */
    private ArrayList<PlaneInfoInsurance> insuranceList = new ArrayList<PlaneInfoInsurance>();
    private ArrayList<FlightInfoInsuranceBean> intlInsuranceList = new ArrayList<FlightInfoInsuranceBean>();
    private boolean intlInsurance = false;   //是否为国际的保险

    private ListView listView;
    private PlaneInfoInsuranceAdapter inlandAdapter;
    private FlightInfoInsuranceAdapter intlAdapter;
    /**
     * Defaults to 1 when the extra is missing; only the international adapter receives it.
     */
    private int segment;
    private ToolbarHelper loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plane_order_insurance);
        loadIntentData();
        onSureClicked();
    }

    /**
     * 获取上个界面传递过来的数据
     */
    private void loadIntentData() {

        // getExtras() is dereferenced directly, so the launching intent must carry an extras
        // bundle; the casts to ArrayList are unchecked.
        insuranceList = (ArrayList<PlaneInfoInsurance>) getIntent().getExtras().get("insurance_list");
        intlInsurance = getIntent().getBooleanExtra("intl_insurance", false);
        segment = getIntent().getIntExtra("segment",1);
        intlInsuranceList = (ArrayList<FlightInfoInsuranceBean>) getIntent().getExtras().get("intl_insurance_list");
    }

    private void onSureClicked() {

        loadingDialog = new ToolbarHelper(this);
        loadingDialog.setTitle("", this);

        listView = (ListView) findViewById(R.id.list_view);

        // The flag picks the data source: true shows intlInsuranceList with the segment count,
        // false shows insuranceList.
        if(intlInsurance){
            intlAdapter  = new FlightInfoInsuranceAdapter(this, intlInsuranceList, segment);
            listView.setAdapter(intlAdapter);

        }else{
            inlandAdapter = new PlaneInfoInsuranceAdapter(this, insuranceList);
            listView.setAdapter(inlandAdapter);
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            // A click on the toolbar's left icon finishes the activity; every other id falls
            // through with no action.
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            default:
                break;
        }
    }
}
