/*
 * Keeps a delete icon in the right compound-drawable slot whenever the field holds text. A
 * TextWatcher refreshes that slot after each change, and a tap released over the icon clears the
 * text. Each refresh reuses the current left, top and bottom drawables.
 */
package com.elrevex.enterprisehouse100.express.wight;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.elrevex.enterprisehouse100.R;

/**
 * 带清除按钮的输入框：有内容时右侧显示删除图标，点击图标清空内容
 */
public class EditTextWithDel extends EditText {
    private Drawable deleteIcon;

    public EditTextWithDel(Context context) {
        super(context);
        init();
    }

    public EditTextWithDel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        deleteIcon = ContextCompat.getDrawable(getContext(), R.mipmap.icon_close);
        // The icon is sized to the text size in pixels, so a 42px text gives a 42x42 icon.
        // setCompoundDrawables needs these bounds already set on the drawable.
        int size = (int) getTextSize();
        deleteIcon.setBounds(0, 0, size, size);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateDeleteIcon();
            }
        });
        // Covers text applied from XML by the super constructor before this watcher was added.
        updateDeleteIcon();
    }

    private void updateDeleteIcon() {
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], length() > 0 ? deleteIcon : null, drawables[3]);
    }

    /**
     * The hit zone is measured from the right edge. For a view 600px wide with 20px right padding
     * and a 42px icon, a release at x >= 538 clears the text.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap that ends on the icon clears the text instead of moving the cursor.
        if (event.getAction() == MotionEvent.ACTION_UP && length() > 0
                && event.getX() >= getWidth() - getPaddingRight() - deleteIcon.getBounds().width()) {
            // setText fires the watcher, which removes the icon because the length is now 0.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
