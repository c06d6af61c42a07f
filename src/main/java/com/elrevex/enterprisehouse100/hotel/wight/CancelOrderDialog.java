/*
 * Lets the user pick one cancellation reason from a fixed list and confirm it. onCreate fills a
 * single-choice ListView from REASONS, and the cancel button closes the dialog. The confirm button
 * looks up the checked row in the same array and hands that reason to the registered listener.
 * With no listener set, confirm does nothing.
 */
package com.elrevex.enterprisehouse100.hotel.wight;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.R;

/**
 * 酒店取消订单：选择取消原因后确认。确认时只回调，是否关闭由调用方决定
 */
public class CancelOrderDialog extends Dialog {

    /**
     * The list shows rows in this array's order, so a checked position indexes straight into it,
     * and reordering entries changes which reason each row reports.
     */
    private static final String[] REASONS = {"行程有变", "信息填写错误，需重新下单", "价格不合适", "预订了其他酒店", "其他原因"};

    /**
     * Null until setOnCommitClickListener is called.
     */
    private OnCommitClickListener commitListener;
    private ListView reasonList;

    public interface OnCommitClickListener {
        /**
         * reason is empty when no row is checked, and the dialog is passed in so the listener can
         * dismiss it.
         */
        void onCommitClick(CancelOrderDialog dialog, View view, String reason);
    }

    public CancelOrderDialog(Context context) {
        super(context, R.style.dialog);
    }

    public void setOnCommitClickListener(OnCommitClickListener listener) {
        this.commitListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_hotel_cancel_order);
        reasonList = (ListView) findViewById(R.id.hotel_cancel_lv_reason);
        // Single-choice mode is what makes getCheckedItemPosition report the picked row.
        reasonList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        reasonList.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, REASONS));
        findViewById(R.id.hotel_cancel_tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.hotel_cancel_tv_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int checked = reasonList.getCheckedItemPosition();
                // With no row checked the position is INVALID_POSITION and reason is empty;
                // picking the third row gives position 2 and REASONS[2].
                String reason = checked == ListView.INVALID_POSITION ? "" : REASONS[checked];
                // The dialog stays open after confirm, and closing it is left to the listener.
                if (commitListener != null) {
                    commitListener.onCommitClick(CancelOrderDialog.this, v, reason);
                }
            }
        });
    }
}
