/*
 * Lists the insurance products handed in by the caller and lets the user open a product's web
 * page. The right toolbar action returns the list to the caller and closes; the left icon closes
 * without a result.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.activity.MyWebActivityKT;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.flight.inland.adapter.PlaneInsuranceAdapter;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInsurance;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;

public class PlaneInsuranceActivity extends BaseActivity implements View.OnClickListener {

    private ToolbarHelper toolbar;
    private ListView insuranceListView;
    private ArrayList<PlaneInsurance> insurances;
    private boolean isDefault;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_insurance);
        toolbar = new ToolbarHelper(this);
        toolbar.setTitleWithRightText("", R.mipmap.icon_back_black_2, this, "", this);

        isDefault = getIntent().getBooleanExtra("isDefault", false);
        // The same list object is given to the adapter and later put into the result intent.
        insurances = (ArrayList<PlaneInsurance>) getIntent().getExtras().get("PlaneInsurance");

        insuranceListView = (ListView) findViewById(R.id.train_insurance_lv);
        insuranceListView.setAdapter(new PlaneInsuranceAdapter(this, insurances, -1));
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        // The click goes to the GrowingIO agent before it is handled.
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_tv_right:
                Intent intent = new Intent();
                // Returned under "planeInsurance" with RESULT_OK; closing through the left icon
                // leaves the caller with the default RESULT_CANCELED.
                intent.putExtra("planeInsurance", insurances);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    public void openInsuranceDetail(PlaneInsurance insurance) {
        Intent intent = new Intent(activityContext, MyWebActivityKT.class);
        intent.putExtra("hasTitle", true);
        intent.putExtra("canZoom", true);
        intent.putExtra("zoom", 130);
        intent.putExtra("title", "");
        // E.g. insurance id 7 gives baseUrl followed by "front/insurances/yis/7".
        intent.putExtra("url", ApiUrls.baseUrl + "front/insurances/yis/" + insurance.id);
        startActivity(intent);
    }
}
