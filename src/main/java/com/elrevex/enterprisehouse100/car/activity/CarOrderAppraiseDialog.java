/*
 * Lets the user rate a car trip with stars and an optional comment, then hands both to the owning
 * CarOrderDetailActivityKT through submitAppraise. onCreate sizes the window, looks up the views,
 * wires listeners and then sets the commit button state. That order matters because bindListeners
 * and updateCommitState use the view fields that findViews fills. When the order already has a
 * common_level, the dialog turns read-only and shows the stored stars and comment instead.
 */
package com.elrevex.enterprisehouse100.car.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.car.bean.order.CarOrder;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.view.RatingBar;
import com.elrevex.enterprisehouse100.view.TextBorderView;

/**
 * 行程评价
 *
 * @ClassName: CarOrderAppraiseDialog
 * @PackageName: com.elrevex.enterprisehouse100.car.activity
 */
public class CarOrderAppraiseDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private CarOrder order;

    private TextView titleText;
    private ImageView closeView;
    private RatingBar ratingBar;
    private EditText commentEdit;
    private TextView remarkCountText;
    private TextBorderView commitView;

    /**
     * The context must be a CarOrderDetailActivityKT, because commit casts it to that type.
     * order.service_order must be non-null, since bindListeners reads it straight away.
     */
    public CarOrderAppraiseDialog(Context context, CarOrder order) {
        super(context, R.style.dialog);
        this.context = context;
        this.order = order;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_car_appraise);

        setupWindow();
        findViews();
        bindListeners();

        // Runs after the listeners are bound, so the commit button starts disabled and grey while
        // the bar shows zero stars.
        updateCommitState();
    }

    private void bindListeners() {
        closeView.setOnClickListener(this);
        commitView.setOnClickListener(this);

        // An empty common_level means the trip is not yet rated, so the stars and text stay
        // editable and every star change re-checks the commit button.
        if (StringUtils.isEmpty(order.service_order.common_level)) {
            titleText.setText("评价");
            ratingBar.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {
                @Override
                public void onRatingChange(float rating) {
                    updateCommitState();
                }
            });
            commentEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The counter shows the current length over a fixed 40; for example, typing
                    // "很好" shows "2/40".
                    if (StringUtils.isNotEmpty(s.toString())) {
                        remarkCountText.setText(s.length() + "/40");
                    } else {
                        remarkCountText.setText("0/40");
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } else {
            // The rated branch hides commit and the counter and disables input, so the dialog only
            // displays.
            titleText.setText("已评价");
            commitView.setVisibility(View.GONE);
            remarkCountText.setVisibility(View.GONE);

            commentEdit.setEnabled(false);
            ratingBar.setEnabled(false);
            ratingBar.setClickable(false);

            // Integer.valueOf throws NumberFormatException if common_level is not a plain integer
            // string.
            ratingBar.setStar(Integer.valueOf(order.service_order.common_level));
            commentEdit.setText(StringUtils.isEmpty(order.service_order.common_comment) ? "暂无说明" : order.service_order.common_comment);
        }
    }

    private void updateCommitState() {
        // Commit is enabled only when at least one star is chosen; a star count of 0 keeps it
        // disabled and grey.
        if (ratingBar.getStar() > 0) {
            commitView.setEnabled(true);
            commitView.setBackgroundColor(context.getResources().getColor(R.color.button_normal));
        } else {
            commitView.setEnabled(false);
            commitView.setBackgroundColor(context.getResources().getColor(R.color.button_gray));
        }
    }

    private void findViews() {
        titleText = (TextView) findViewById(R.id.car_appraise_tv_title);
        closeView = (ImageView) findViewById(R.id.car_appraise_iv_close);
        ratingBar = (RatingBar) findViewById(R.id.car_appraise_rb_star);
        commentEdit = (EditText) findViewById(R.id.car_appraise_et_remark);
        remarkCountText = (TextView) findViewById(R.id.car_appraise_tv_remark_count);
        commitView = (TextBorderView) findViewById(R.id.car_appraise_tbv_commit);
    }

    private void setupWindow() {
        DisplayMetrics d = context.getResources().getDisplayMetrics();
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        dialogWindow.setWindowAnimations(R.style.AnimBottom);
        // The width is 90% of the screen; for example, a 1080-pixel screen gives a 972-pixel
        // dialog, truncated by the int cast.
        p.width = (int) (d.widthPixels * 0.9F); // 宽度为屏幕的90%
        p.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(p);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.car_appraise_iv_close:
                dismiss();
                break;

            case R.id.car_appraise_tbv_commit:
                // The dialog is dismissed first. Then the star value is truncated to int (4.0
                // becomes 4) and passed with the raw comment text to the activity, through the
                // same cast the constructor relies on.
                dismiss();
                ((CarOrderDetailActivityKT) context).submitAppraise((int) ratingBar.getStar(), commentEdit.getText().toString());
                break;

        }
    }

}
