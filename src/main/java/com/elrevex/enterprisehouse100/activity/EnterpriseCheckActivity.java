/*
 * Lists the user's companies, switches the active one, and opens registration from the apply row.
 * The list is first filled from company JSON cached in UserCompany. switchCompany posts the chosen
 * organization id; on success it replaces the list with the server's reply, caches it and sends a
 * local company-info update broadcast. companies is the single list backing the adapter, so
 * updateCompanies refreshes the view by clearing and refilling it in place.
 */
package com.elrevex.enterprisehouse100.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.adapter.CompanyListAdapter;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.bean.user.UserCompany;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 功  能：切换企业
 */
public class EnterpriseCheckActivity extends BaseActivity implements View.OnClickListener{

    private ToolbarHelper titleBar;
    private View applyView;
    /**
     * Shared with CompanyListAdapter, so it must be changed in place rather than reassigned, or
     * the adapter keeps showing the old list.
     */
    private List<UserCompany> companies = new ArrayList<>();
    private ListView companyList;
    private CompanyListAdapter companyAdapter;
    /**
     * Tag attached to the switch request.
     */
    public final String switchTag = getClass().getSimpleName() + "_switch_company";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enterprise_check);
        initViews();
        // Null selects the cached-data branch of updateCompanies. initViews must run first because
        // that method notifies the adapter.
        updateCompanies((List<UserCompany>)null);
    }

    /**
     * 初始化视图
     */
    private void initViews() {

        titleBar = new ToolbarHelper(this);
        titleBar.setTitle("企业", this);

        applyView = findViewById(R.id.enterprise_check_ll_apply);
        companyList = (ListView) findViewById(R.id.enterprise_check_lv);
        companyAdapter = new CompanyListAdapter(this, companies);
        companyList.setAdapter(companyAdapter);

        applyView.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);

        switch (v.getId()){

            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:

                finish();
                break;

            case R.id.enterprise_check_ll_apply:

                Intent intent = new Intent(this, RegisterActivity.class);
                // Opens RegisterActivity with isLogin set to true.
                intent.putExtra("isLogin", true);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    /**
     * 切换企业
     * @param organizationId 企业id
     */
    public void switchCompany(int organizationId) {

        // The reply's data is expected to carry the user's company list after the switch.
        PostRequest<ResultResponse<List<UserCompany>>> request = RequestFactory.<ResultResponse<List<UserCompany>>>post(ApiUrls.switchOrganizationUrl)
                .tag(switchTag)
                .params("organization_id", organizationId);

        request.execute(new DialogCallback<ResultResponse<List<UserCompany>>>(this, "切换企业中...") {

            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<UserCompany>>> response) {

                // The result is set before the list is refreshed, and the screen stays open.
                setResult(RESULT_OK);
                updateCompanies(response.body().data);
                LocalBroadcastManager.getInstance(EnterpriseCheckActivity.this)
                        .sendBroadcast(new Intent("com.elrevex.enterprisehouse100.update.company.info"));
            }

            @Override
            public void onError(HttpResponse<ResultResponse<List<UserCompany>>> response) {

                ToastUtils.show(EnterpriseCheckActivity.this, response.getException().getMessage());
            }
        });
    }

    private void updateCompanies(List<UserCompany> data) {
        // Clearing first means a null parse or an empty reply leaves the list empty rather than
        // keeping the old rows.
        companies.clear();
        UserCompany[] userCompanyList;
        if (data == null) {
            String companyList = UserCompany.getUserCompany(this).All_Company;
            // All_Company holds the company list as JSON; a null or empty parse adds no rows.
            userCompanyList = JsonUtils.fromJson(companyList, UserCompany[].class);
            if (userCompanyList != null && userCompanyList.length > 0) {
                companies.addAll(Arrays.asList(userCompanyList));
            }
        } else {
            if (data != null && data.size() > 0) {
                // The first entry and the JSON of the whole list go to saveUserCompany. A reply of
                // [A, B] stores A plus the JSON of both, then shows two rows; an empty reply
                // changes neither the cache nor the rows.
                UserCompany.saveUserCompany(activityContext, data.get(0), JsonUtils.toJson(data));
                companies.addAll(data);
            }
        }
        // Tells the adapter that the shared list changed so the rows redraw.
        companyAdapter.notifyDataSetChanged();
    }
}
