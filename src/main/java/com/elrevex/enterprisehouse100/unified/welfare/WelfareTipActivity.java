/*
 * Shows the details of one coupon passed in the starting intent under the extra key WelfareBean
 * and lets the user confirm it. onCreate reads the coupon before initViews, which binds the views
 * and fills them from it. onClick finishes on back. On the use button it either warns that the
 * coupon has expired or finishes with RESULT_OK.
 */
package com.elrevex.enterprisehouse100.unified.welfare;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.TextBorderView;

public class WelfareTipActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivBack;
    private TextView tvAmount;
    private TextView tvName;
    private TextView tvTime;
    private TextBorderView tbvUse;
    private TextView tvRange;
    private TextView tvMark;

    private WelfareBean welfare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welfare_tip);
        // The intent must carry extras holding the coupon under this key, and welfare must be set
        // before initViews reads it.
        welfare = (WelfareBean) getIntent().getExtras().get("WelfareBean");
        initViews();
    }

    private void initViews() {
        ivBack = findViewById(R.id.welfare_tip_iv_back);
        tvAmount = findViewById(R.id.welfare_tip_tv_amount);
        tvName = findViewById(R.id.welfare_tip_tv_name);
        tvTime = findViewById(R.id.welfare_tip_tv_time);
        tbvUse = findViewById(R.id.welfare_tip_tbv_use);
        tvRange = findViewById(R.id.welfare_tip_tv_range);
        tvMark = findViewById(R.id.welfare_tip_tv_mark);
        ivBack.setOnClickListener(this);
        tbvUse.setOnClickListener(this);
        tvAmount.setText(StringUtils.formatPrice(welfare.price));
        if(welfare.full_cut_price==0){
            // With no threshold the title uses the instant-discount wording and the amount;
            // otherwise it shows both the threshold and the amount.
            tvName.setText(welfare.name+"【立减"+StringUtils.formatPrice(welfare.price)+"元】");
        }else{
            tvName.setText(welfare.name+"【满"+StringUtils.formatPrice(welfare.full_cut_price)+"减"+StringUtils.formatPrice(welfare.price)+"元】");
        }
        tvTime.setText("有效期："+welfare.effectived_at+"至"+welfare.expiried_at);
        tvRange.setText(welfare.rule_type_name);
        // Falls back to an empty string when StringUtils.isEmpty reports the mark empty.
        tvMark.setText(StringUtils.isEmpty(welfare.mark)?"":welfare.mark);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to the GrowingIO agent before the switch handles it.
        VdsAgent.onClick(this, v);
        switch (v.getId()){
            case R.id.welfare_tip_iv_back:
                finish();
                break;
            case R.id.welfare_tip_tbv_use:
                CalendarDate calendarDate=new CalendarDate();
                // A compare result of 2 between the parsed expiry date and a new CalendarDate
                // shows the expired toast and keeps the screen open. Any other result sets
                // RESULT_OK with no result data and closes.
                if(CalendarDate.compare(CalendarDate.parseDate(welfare.expiried_at), calendarDate)==2){
                    ToastUtils.show(this,"优惠券已过期");
                }else{
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            default:
                break;
        }
    }

}
