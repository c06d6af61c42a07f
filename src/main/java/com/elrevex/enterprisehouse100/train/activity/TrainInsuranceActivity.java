/*
 * Insurance picker opened for a result. It reads the options from the "TrainInsurance" extra and
 * the preselected index from "position", and shows them through TrainInsuranceAdapter. The right
 * toolbar button returns the adapter's selectedIndex under "position" with RESULT_OK. The back
 * icon finishes without setting a result. showInsurance opens one option's terms page in
 * MyWebActivityKT.
 */
package com.elrevex.enterprisehouse100.train.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.activity.MyWebActivityKT;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.train.adapter.TrainInsuranceAdapter;
import com.elrevex.enterprisehouse100.train.bean.TrainInsurance;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;

/**
 * 火车票保险选择，确定后返回选中项的位置 "position"
 */
public class TrainInsuranceActivity extends BaseActivity {

    private TrainInsuranceAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_insurance);
        new ToolbarHelper(this).setTitleWithRightText("选择保险", R.mipmap.icon_back_black_2, this, "确定", this);

        ArrayList<TrainInsurance> insurances = (ArrayList<TrainInsurance>) getIntent().getSerializableExtra("TrainInsurance");
        // A missing extra yields an empty list, so the adapter never receives null.
        if (insurances == null) {
            insurances = new ArrayList<>();
        }
        // Falls back to -1 when the caller passes no position; the adapter takes this as its
        // starting selection.
        adapter = new TrainInsuranceAdapter(this, insurances, getIntent().getIntExtra("position", -1));
        ((ListView) findViewById(R.id.train_insurance_lv)).setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.toolbar_iv_left:
                finish();
                break;
            case R.id.toolbar_tv_right:
                Intent intent = new Intent();
                // selectedIndex is returned as it stands, so -1 can come back when nothing is
                // chosen.
                intent.putExtra("position", adapter.selectedIndex);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    /**
     * 保险条款
     */
    public void showInsurance(TrainInsurance insurance) {
        // The terms page is keyed by the option's pub_pid and titled with its insure_name.
        Intent intent = new Intent(activityContext, MyWebActivityKT.class);
        intent.putExtra("hasTitle", true);
        intent.putExtra("canZoom", true);
        intent.putExtra("zoom", 130);
        intent.putExtra("title", insurance.insure_name);
        intent.putExtra("url", ApiUrls.baseUrl + "front/insurances/yis/" + insurance.pub_pid);
        startActivity(intent);
    }
}
