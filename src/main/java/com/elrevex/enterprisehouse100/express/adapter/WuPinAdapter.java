/*
 * Binds selectable goods names: checked items show a check mark and a blue name, and other items
 * hide the mark and use a black name. Only the item named 其他 shows a free-text field, and pressing
 * "done" or Enter in that field hands its text to an OnSubmitListener if one is set. Because rows
 * are recycled, the field's text watcher is kept in the view's tag and swapped out on each bind.
 */
package com.elrevex.enterprisehouse100.express.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.express.bean.CheckItemBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

public class WuPinAdapter extends BaseQuickAdapter<CheckItemBean, BaseViewHolder> {
    @Override
    protected void convert(BaseViewHolder helper, CheckItemBean item) {
        ImageView img_checked = helper.getView(R.id.img_wupin_item_checked);
        EditText et_qita = helper.getView(R.id.et_wupin_item_qita);
        TextView tv_title = helper.getView(R.id.tv_wupin_item_name);
        helper.setText(R.id.tv_wupin_item_name,item.getName());
        if (item.isChecked()){
            img_checked.setVisibility(View.VISIBLE);
            tv_title.setTextColor(mContext.getResources().getColor(R.color.text_main_blue));
        }else {
            // INVISIBLE rather than GONE keeps the mark's space reserved in both states.
            img_checked.setVisibility(View.INVISIBLE);
            tv_title.setTextColor(mContext.getResources().getColor(R.color.text_main_black));
        }
        // The watcher is stored with the field's own id as the tag key; removing it first stops a
        // recycled field from piling up watchers from earlier rows.
        Object oldWatcher = et_qita.getTag(R.id.et_wupin_item_qita);
        if (oldWatcher instanceof TextWatcher){
            et_qita.removeTextChangedListener((TextWatcher) oldWatcher);
            et_qita.setTag(R.id.et_wupin_item_qita, null);
        }
        if ("其他".equals(item.getName())){
            et_qita.setVisibility(View.VISIBLE);
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (StringUtils.isNotEmpty(s.toString())){
                        // The watcher only logs non-empty text; the value reaches the caller
                        // through the editor action below.
                        Log.e(TAG, "afterTextChanged:"+s.toString() );
                    }
                }
            };
            et_qita.addTextChangedListener(watcher);
            et_qita.setTag(R.id.et_wupin_item_qita, watcher);
        }else {
            et_qita.setVisibility(View.GONE);
        }
        // This is set on every row, including rows where the field is hidden, and each bind
        // replaces the previous editor listener.
        et_qita.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId==EditorInfo.IME_ACTION_DONE
                        ||event!=null&&event.getKeyCode()== KeyEvent.KEYCODE_ENTER){
                   if (listener!=null){
                       listener.onSubmit(v.getText().toString());
                   }
                    // Returning true consumes the action even when no listener is set, so the
                    // default handling of that action is skipped.
                    return true;
                }

                return false;
            }

        });

    }

    protected WuPinAdapter() {
        super(0);
    }

    private OnSubmitListener listener;
    public interface OnSubmitListener{
        void  onSubmit(String msg);
    }
}
