/*
 * Lets the user file a complaint about a trip by picking one of six fixed kinds in a grid and
 * optionally adding a remark. Commit passes the chosen kind and the remark to
 * CarOrderDetailActivityKT.submitComplaint. selectedIndex is shared between the dialog and its
 * inner ComplainAdapter: the adapter reads it to highlight a cell and toggles it on tap, and
 * updateCommitState reads it to enable commit. findViews must run before bindListeners, because it
 * creates complainAdapter, which the already-complained branch refreshes. Any complaint_state
 * other than "未投诉" makes the dialog read-only, with the stored kind preselected.
 */
package com.elrevex.enterprisehouse100.car.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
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
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter;
import com.elrevex.enterprisehouse100.adapter.ViewHolder;
import com.elrevex.enterprisehouse100.car.bean.order.CarOrder;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.view.MyGridView;
import com.elrevex.enterprisehouse100.view.TextBorderView;

import java.util.Arrays;
import java.util.List;

/**
 * 行程投诉
 *
 * @ClassName: CarOrderComplainDialog
 * @PackageName: com.elrevex.enterprisehouse100.car.activity
 */
public class CarOrderComplainDialog extends Dialog implements View.OnClickListener {

    /**
     * The grid shows these strings in order. The string at the chosen index is what gets
     * submitted, and an already-filed complaint is matched against them by exact text.
     */
    private String[] complainKinds = new String[]{"司机绕路", "危险驾驶", "司机迟到", "服务态度恶劣", "车辆信息不符", "未及时结束计费"};
    /**
     * -1 means no kind is selected; any other value is an index into complainKinds. Commit stays
     * disabled while it is -1.
     */
    private int selectedIndex = -1;

    private Context context;
    private CarOrder order;

    private TextView titleText;
    private ImageView closeView;
    private MyGridView complainGrid;
    private EditText contentEdit;
    private TextView remarkCountText;
    private TextBorderView commitView;

    private ComplainAdapter complainAdapter;

    public CarOrderComplainDialog(Context context, CarOrder order) {
        super(context, R.style.dialog);
        this.context = context;
        this.order = order;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_car_complain);

        setupWindow();
        findViews();
        bindListeners();

        updateCommitState();
    }

    private void bindListeners() {
        closeView.setOnClickListener(this);
        commitView.setOnClickListener(this);

        // Only the exact state string "未投诉" keeps the dialog editable. Any other value, null
        // included, takes the read-only branch.
        if ("未投诉".equals(order.service_order.complaint_state)) {
            titleText.setText("投诉");
            contentEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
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
            titleText.setText("已投诉");
            // Searches the list in order for the stored kind. If nothing matches, selectedIndex
            // stays -1 and no cell is highlighted.
            for (int i = 0; i < complainKinds.length; i++) {
                if (complainKinds[i].equals(order.service_order.complaint_kind)) {
                    selectedIndex = i;
                    break;
                }
            }
            // Redraws the grid so that convert paints the matched cell as selected.
            complainAdapter.notifyDataSetChanged();

            commitView.setVisibility(View.GONE);
            remarkCountText.setVisibility(View.GONE);

            contentEdit.setEnabled(false);
            // Shows a placeholder when no complaint text was stored.
            contentEdit.setText(StringUtils.isEmpty(order.service_order.complaint_content) ? "暂无说明" : order.service_order.complaint_content);
        }
    }

    private void updateCommitState() {
        // For example, tapping "危险驾驶" sets selectedIndex to 1, which enables commit; tapping it
        // again returns it to -1 and disables commit.
        if (selectedIndex != -1) {
            commitView.setEnabled(true);
            commitView.setBackgroundColor(context.getResources().getColor(R.color.button_normal));
        } else {
            commitView.setEnabled(false);
            commitView.setBackgroundColor(context.getResources().getColor(R.color.button_gray));
        }
    }

    private void findViews() {
        titleText = (TextView) findViewById(R.id.car_complain_tv_title);
        closeView = (ImageView) findViewById(R.id.car_complain_iv_close);
        complainGrid = (MyGridView) findViewById(R.id.car_complain_gv_complain);
        contentEdit = (EditText) findViewById(R.id.car_complain_et_remark);
        remarkCountText = (TextView) findViewById(R.id.car_complain_tv_remark_count);
        commitView = (TextBorderView) findViewById(R.id.car_complain_tbv_commit);

        // Arrays.asList wraps complainKinds, so the list given to the adapter is backed by that
        // array, and grid positions match its indexes.
        complainAdapter = new ComplainAdapter(context, Arrays.asList(complainKinds));
        complainGrid.setAdapter(complainAdapter);
    }

    private void setupWindow() {
        DisplayMetrics d = context.getResources().getDisplayMetrics();
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        dialogWindow.setWindowAnimations(R.style.AnimBottom);
        p.width = (int) (d.widthPixels * 0.9F); // 宽度为屏幕的90%
        p.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(p);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.car_complain_iv_close:
                dismiss();
                break;

            case R.id.car_complain_tbv_commit:
                // The dialog is dismissed, then the selected kind is looked up by index. This
                // relies on commit being enabled only while selectedIndex is a valid index.
                dismiss();
                ((CarOrderDetailActivityKT) context).submitComplaint(complainKinds[selectedIndex], contentEdit.getText().toString());
                break;

        }
    }

    /**
     * An inner (non-static) class, so convert, bindListeners and toggleSelection can read and
     * write the dialog's selectedIndex, order and updateCommitState.
     */
    class ComplainAdapter extends BaseListAdapter<String> {

        public ComplainAdapter(Context context, List<String> strings) {
            super(context, strings);
        }

        @Override
        public int getLayoutId(int position) {
            return R.layout.layout_car_complain_item;
        }

        @Override
        public void convert(ViewHolder holder, int position) {
            ((TextBorderView) holder.getView(R.id.complain_tbv_name)).setText(lists.get(position));

            // The selected cell gets text_blue text and border on a light fill. The others get the
            // main text colour with a matching grey border and fill.
            if (selectedIndex == position) {
                ((TextBorderView) holder.getView(R.id.complain_tbv_name)).setTextColor(context.getResources().getColor(R.color.text_blue));
                ((TextBorderView) holder.getView(R.id.complain_tbv_name)).setBorderColor(context.getResources().getColor(R.color.text_blue));
                ((TextBorderView) holder.getView(R.id.complain_tbv_name)).setBackgroundColor(Color.parseColor("#e7f3ff"));
            } else {
                ((TextBorderView) holder.getView(R.id.complain_tbv_name)).setTextColor(context.getResources().getColor(R.color.text_main_black));
                ((TextBorderView) holder.getView(R.id.complain_tbv_name)).setBorderColor(Color.parseColor("#f7f7f7"));
                ((TextBorderView) holder.getView(R.id.complain_tbv_name)).setBackgroundColor(Color.parseColor("#f7f7f7"));
            }

            // Positions 0 and 3 hide the complain_v_left view, and the other four show it.
            if (position == 0 || position == 3) {
                holder.setVisibility(R.id.complain_v_left, View.GONE);
            } else {
                holder.setVisibility(R.id.complain_v_left, View.VISIBLE);
            }
        }

        @Override
        public void bindListeners(ViewHolder holder, int position) {
            // Item click listeners are attached only while the state is "未投诉", so the grid in a
            // read-only dialog ignores taps.
            if ("未投诉".equals(order.service_order.complaint_state)) {
                holder.getConvertView().setOnClickListener(new ComplainItemClickListener(this, position));
            }
        }

        /**
         * Tapping the selected kind clears it and tapping another replaces it, so at most one kind
         * is ever selected. For example, tapping position 2 twice ends at -1. The grid is then
         * redrawn and the commit button re-checked.
         */
        final void toggleSelection(int position, View view) {
            if (selectedIndex == position) {
                selectedIndex = -1;
            } else {
                selectedIndex = position;
            }

            notifyDataSetChanged();
            updateCommitState();
        }
    }
}
