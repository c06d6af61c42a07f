/*
 * Edits an order's usage, project and memo. onCreate fills the two text fields and the current
 * project from the extras, then loadProjects fetches the project list and checks the row whose id
 * matches. The right toolbar button returns the values at once, or, when an order number was
 * passed, first PUTs them to that order's memo URL and returns only after success. The result
 * always has the same three extras the screen received, and the project may be null.
 */
package com.elrevex.enterprisehouse100.unified.remark;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单备注：用途（remark_use）、项目（remark_attri，ProjectCenter）和备注（remark_memo）。
 * 传入的这三项是当前值。带 order_no 时先把备注保存到该订单，再返回。
 */
public class RemarkActivity extends BaseActivity {

    private EditText useEdit;
    private EditText memoEdit;
    private ListView projectList;
    private final List<ProjectCenter> projects = new ArrayList<>();
    /**
     * The current choice, where null means no project. It is compared by id, because the objects
     * from the server are not the same instances as the one from the extra.
     */
    private ProjectCenter project;
    private String orderNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remark);
        String title = getIntent().getStringExtra("title");
        // A missing or empty "title" extra falls back to the default title.
        new ToolbarHelper(this).setTitleWithRightText(StringUtils.isEmpty(title) ? "备注" : title,
                R.mipmap.icon_back_black_2, this, "确定", this);
        orderNo = getIntent().getStringExtra("order_no");
        project = (ProjectCenter) getIntent().getSerializableExtra("remark_attri");
        useEdit = findViewById(R.id.remark_et_use);
        memoEdit = findViewById(R.id.remark_et_memo);
        projectList = findViewById(R.id.remark_lv_project);
        useEdit.setText(getIntent().getStringExtra("remark_use"));
        memoEdit.setText(getIntent().getStringExtra("remark_memo"));
        // Tapping the chosen project again clears it.
        projectList.setOnItemClickListener((parent, view, position, id) -> {
            if (project != null && project.id == projects.get(position).id) {
                project = null;
                // A single-choice list keeps a row checked when it is tapped again, so the check
                // is removed by hand to show the choice is cleared.
                projectList.setItemChecked(position, false);
            } else {
                project = projects.get(position);
            }
        });
        loadProjects();
    }

    private void loadProjects() {
        RequestFactory.get(ApiUrls.projectsUrl).tag(getClass().getSimpleName() + "_get_projects")
                .execute(new DialogCallback<ResultResponse<List<ProjectCenter>>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<List<ProjectCenter>>> response) {
                        List<ProjectCenter> data = response.body().data;
                        // Appends to the list, which is empty at this point because loadProjects
                        // runs once from onCreate; null data leaves an empty list.
                        if (data != null) projects.addAll(data);
                        List<String> names = new ArrayList<>();
                        for (ProjectCenter item : projects) names.add(item.name);
                        projectList.setAdapter(new ArrayAdapter<>(RemarkActivity.this,
                                android.R.layout.simple_list_item_single_choice, names));
                        // Restores the check mark of the incoming project after setAdapter, so
                        // positions refer to the new rows. Example: incoming id 7 with project ids
                        // [3, 7, 9] checks row 1.
                        for (int i = 0; i < projects.size(); i++) {
                            if (project != null && project.id == projects.get(i).id) projectList.setItemChecked(i, true);
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<List<ProjectCenter>>> response) {
                        ToastUtils.show(RemarkActivity.this, response.getException().getMessage());
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_iv_left:
                finish();
                break;
            case R.id.toolbar_tv_right:
                // Without an order number, the values go back to the caller with no network call.
                if (StringUtils.isEmpty(orderNo)) finishWithRemark();
                else saveRemark();
                break;
            default:
                break;
        }
    }

    private void saveRemark() {
        JSONObject json = new JSONObject();
        try {
            json.put("memo_category", useEdit.getText().toString());
            // project_id is sent as a string; id 12 becomes "12", and no project becomes "".
            json.put("project_id", project == null ? "" : project.id + "");
            json.put("memo", memoEdit.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestFactory.put(ApiUrls.orderMemoUrl(orderNo))
                .tag(getClass().getSimpleName() + "_save_memo").upJson(json.toString())
                .execute(new DialogCallback<ResultResponse<Object>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<Object>> response) {
                        // Returns only after the server has saved the memo; on error the screen
                        // stays open with the edits kept.
                        finishWithRemark();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<Object>> response) {
                        ToastUtils.show(RemarkActivity.this, response.getException().getMessage());
                    }
                });
    }

    private void finishWithRemark() {
        Intent intent = new Intent();
        intent.putExtra("remark_use", useEdit.getText().toString());
        // A null project here tells the caller the project was cleared.
        intent.putExtra("remark_attri", project);
        intent.putExtra("remark_memo", memoEdit.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }
}
