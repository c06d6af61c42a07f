/*
 * Reason picker for refunds or changes. It lists the reasons passed in and lets RefundCauseAdapter
 * move the public selected position. On 确定 it returns the index, text and code of that reason.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.flight.inland.adapter.RefundCauseAdapter;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneRefundTgqBean;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;

/**
 * 选择退票或改签原因。flag 为 1 时是改签原因，其余为退票原因
 */
public class RefundCauseActivity extends BaseActivity {
    /**
     * 当前选中的原因，由 RefundCauseAdapter 更新
     */
    public int selectedCausePosition;
    private ArrayList<PlaneRefundTgqBean> reasons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_cause);
        // A missing list becomes empty, so the screen still opens.
        reasons = (ArrayList<PlaneRefundTgqBean>) getIntent().getExtras().get("reasons");
        if (reasons == null) {
            reasons = new ArrayList<>();
        }
        // Preselected row; it defaults to 0 when the caller passes no index.
        selectedCausePosition = getIntent().getIntExtra("index", 0);
        boolean isChange = getIntent().getIntExtra("flag", 0) == 1;

        new ToolbarHelper(this).setTitleWithRightText(isChange ? "改签原因" : "退票原因", R.mipmap.icon_back_black_2,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        returnCause();
                    }
                });
        ListView listView = (ListView) findViewById(R.id.refund_cause_list);
        listView.setAdapter(new RefundCauseAdapter(this, reasons, selectedCausePosition));
    }

    private void returnCause() {
        // An out-of-range position closes without setResult, so the caller receives a cancel. With
        // an empty list, even the default index 0 is out of range.
        if (selectedCausePosition < 0 || selectedCausePosition >= reasons.size()) {
            finish();
            return;
        }
        Intent data = new Intent();
        // All three extras describe the same reason: its position, its msg and its code.
        data.putExtra("index", selectedCausePosition);
        data.putExtra("reasonsText", reasons.get(selectedCausePosition).msg);
        data.putExtra("reasonsCode", reasons.get(selectedCausePosition).code);
        setResult(RESULT_OK, data);
        finish();
    }
}
