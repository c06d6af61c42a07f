/*
 * Lets the user pick a cancellation reason from a list or type their own, then hands the chosen
 * text to an OnCancelListener. The adapter's selectedPosition and the text field are kept mutually
 * exclusive. Tapping a row clears the text, and typing non-empty text clears the row selection.
 * Confirm prefers the selected row, falls back to the typed text, and refuses to close while both
 * are empty. The close icon dismisses without calling the listener.
 */
package com.elrevex.enterprisehouse100.reception.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.reception.adapter.ReasonAdapter;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class CancelReasonDialog extends Dialog implements View.OnClickListener {
    private ImageView closeView;
    private ListView reasonList;
    private EditText reasonEdit;
    private List<String> reasons;
    private ReasonAdapter adapter;
    private boolean showInput;
    private OnCancelListener listener;
    private Activity activity;
    private TextView confirmView;

    /**
     * showInput decides whether the free-text field is visible at all. When it is false, the list
     * is the only source of a reason.
     */
    public CancelReasonDialog(Activity context, List<String> reasons, boolean showInput, OnCancelListener listener) {
        super(context, R.style.dialog_bg_white);
        activity = context;
        this.showInput = showInput;
        this.reasons = reasons;
        this.listener = listener;
    }
    /**
     * This constructor sets no listener, so setOnCancelClickListener has to be called for confirm
     * to report the reason. Otherwise confirm just dismisses.
     */
    public CancelReasonDialog(Activity context, String[] reasons, boolean showInput) {
        super(context, R.style.dialog_bg_white);
        activity = context;
        this.showInput = showInput;
        this.reasons = new ArrayList<>();
        for (int i = 0; i < reasons.length; i++) {
            this.reasons.add(reasons[i]);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_reason);
        initViews();
        initWindow();
        // Tapping outside the dialog does not close it, so a reason is either confirmed or left
        // through the close icon.
        setCanceledOnTouchOutside(false);

    }

    private void initViews() {
        closeView = (ImageView) findViewById(R.id.cancel_reason_iv_close);
        closeView.setOnClickListener(this);
        confirmView = (TextView) findViewById(R.id.cancel_reason_tv_confirm);
        confirmView.setOnClickListener(this);
        reasonList = (ListView) findViewById(R.id.cancel_reason_lv);
        adapter = new ReasonAdapter(activity, reasons);
        reasonList.setAdapter(adapter);
        reasonEdit = (EditText) findViewById(R.id.cancel_reason_et_reason);
        reasonEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only non-empty text clears the row selection. This matters because
                // onReasonSelected calls setText(""), which fires this watcher with empty text;
                // that must not undo the row it just selected.
                if (StringUtils.isNotEmpty(s.toString())) {
                    if (adapter.selectedPosition != -1) {
                        adapter.selectedPosition = -1;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        reasonList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                VdsAgent.onItemClick(this, adapterView, view, i, l);
                onReasonSelected(adapterView, view, i, l);
            }
        });
        if (showInput) {
            reasonEdit.setVisibility(View.VISIBLE);
        } else {
            reasonEdit.setVisibility(View.GONE);
        }
    }
    /**
     * selectedPosition is -1 when no row is chosen. Setting a real index and notifying the adapter
     * redraws which row is marked, and the typed text is cleared so only one source remains.
     */
    final void onReasonSelected(AdapterView parent, View view, int position, long id){
        adapter.selectedPosition = position;
        adapter.notifyDataSetChanged();
        reasonEdit.setText("");
    }

    private void initWindow() {
        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.bottom_menu_animation);
        WindowManager.LayoutParams lp = window.getAttributes();
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // Only the width is forced to the full screen; the height stays as the layout sizes it.
        lp.width = width;
        getWindow().setAttributes(lp);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.cancel_reason_iv_close:
                dismiss();
                break;
            case R.id.cancel_reason_tv_confirm:
                // Example: with row 2 selected, confirm sends items.get(2) regardless of the
                // field. With no row and the field holding "late", it sends "late". With neither,
                // it shows the "please choose a cancel reason first" toast and the dialog stays
                // open.
                String selectedReason="";
                if (adapter.selectedPosition != -1) {
                    selectedReason = adapter.items.get(adapter.selectedPosition);
                } else if (StringUtils.isNotEmpty(reasonEdit.getText().toString())) {
                    selectedReason = reasonEdit.getText().toString();
                }
                if(StringUtils.isEmpty(selectedReason)){
                    ToastUtils.show(activity,"请先选择取消原因");
                    return;
                }

                // The listener runs while the dialog is still showing. dismiss follows right
                // after, whether or not a listener is set.
                if (listener != null) {
                    listener.onCancel(this, confirmView, selectedReason);
                }
                dismiss();
                break;
        }
    }

    public void setOnCancelClickListener(OnCancelListener listener) {
        this.listener = listener;
    }

    public interface OnCancelListener {
        void onCancel(CancelReasonDialog dialog,View view,String reason);
    }
}
