/*
 * Binds the toolbar views in the given Activity's current layout and offers setters that fill the
 * title, the left icon and an optional right icon or right text, each with a click handler. Each
 * constructor looks the views up through initViews first, so the Activity must already have set a
 * content view containing the toolbar. The public view fields are then shared by every setter. The
 * transparent constructor also clears the toolbar and right-icon backgrounds and hides the
 * divider. The right icon and the right text become visible only through their own setters.
 */
package com.elrevex.enterprisehouse100.view;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;

public class ToolbarHelper {
    private Context context;

    /**
     * Set only by the two-argument constructor; otherwise it stays false.
     */
    public boolean transparent;
    public TextView titleView;
    public ImageView leftIcon;
    public ImageView rightIcon;
    public TextView rightText;
    public View toolbarView;
    public View dividerLine;

    /**
     * Leaves the toolbar background and divider as the layout defines them.
     */
    public ToolbarHelper(Activity context) {
        this.context = context;
        initViews(context);
    }

    public ToolbarHelper(Activity context, boolean transparent) {
        this.context = context;
        this.transparent = transparent;
        initViews(context);

        // Runs after initViews because it needs the looked-up views; if the layout lacks one of
        // these ids, findViewById returns null and these calls throw NullPointerException.
        if (transparent) {
            // 要设置透明的View
            toolbarView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.transparent_white_alpha_00));
            dividerLine.setVisibility(View.GONE);

            // 右侧按钮背景也设为透明
            rightIcon.setBackgroundColor(ContextCompat.getColor(this.context, R.color.transparent_white_alpha_00));
        }
    }

    private void initViews(Activity context) {
        // findViewById searches the Activity's current content view, so building this helper
        // before setContentView leaves every field null.
        toolbarView = context.findViewById(com.shitaibo.enterprisehouse100.R.id.layout_toolbar);
        titleView = (TextView) context.findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_tv_title);
        leftIcon = (ImageView) context.findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left);
        rightIcon = (ImageView) context.findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_right);
        rightText = (TextView) context.findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_tv_right);
        dividerLine = context.findViewById(R.id.toolbar_v_line);
    }

    /**
     * Changes only the title text and the left click handler; the left icon keeps its layout
     * image, and no right-side view is touched.
     */
    public void setTitle(String title, View.OnClickListener leftIconListener) {
        titleView.setText(title);
        leftIcon.setOnClickListener(leftIconListener);
    }


    public void setTitleWithLeftIcon(String title, int leftIconRes, View.OnClickListener leftIconListener) {
        titleView.setText(title);
        leftIcon.setImageResource(leftIconRes);
        leftIcon.setOnClickListener(leftIconListener);
    }

    /**
     * Shows the right icon but leaves rightText as it was, so calling this and
     * setTitleWithRightText shows both right-side views.
     */
    public void setTitleWithRightIcon(String title, int leftIconRes, View.OnClickListener leftIconListener, int rightIconRes, View.OnClickListener rightIconListener) {
        titleView.setText(title);
        leftIcon.setImageResource(leftIconRes);
        rightIcon.setImageResource(rightIconRes);
        rightIcon.setVisibility(View.VISIBLE);
        leftIcon.setOnClickListener(leftIconListener);
        rightIcon.setOnClickListener(rightIconListener);
    }

    public void setTitleWithRightText(String title, int leftIconRes, View.OnClickListener leftIconListener, String rightText, View.OnClickListener rightListener) {
        titleView.setText(title);
        leftIcon.setImageResource(leftIconRes);
        // The parameter shadows the field, so this. is needed to reach the TextView.
        this.rightText.setText(rightText);
        this.rightText.setVisibility(View.VISIBLE);
        leftIcon.setOnClickListener(leftIconListener);
        this.rightText.setOnClickListener(rightListener);
    }
}
