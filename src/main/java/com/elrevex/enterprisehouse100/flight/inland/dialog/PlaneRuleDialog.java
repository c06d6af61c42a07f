/*
 * Shows refund and change rule pages in a bottom-anchored dialog, one swipeable ViewPager page per
 * BasePager. The caller passes in the pager list and the index to open. onCreate sizes the window
 * and wires the close button to dismiss. It then installs an adapter that asks each BasePager for
 * a fresh view when its page is built and removes that view when the page is destroyed, and
 * finally jumps to the requested index.
 */
package com.elrevex.enterprisehouse100.flight.inland.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.refund.BasePager;

import java.util.List;

/**
 * 描述：退改签规则弹框，每个规则页占一页
 */
public class PlaneRuleDialog extends Dialog {
    private Context context;
    /**
     * Index into pagers of the page shown when the dialog opens.
     */
    private int position;
    /**
     * Page order in the dialog follows this list's order. The adapter reads the list live, so it
     * must be non-null by the time onCreate runs.
     */
    private List<BasePager> pagers;

    public PlaneRuleDialog(Context context, int position, List<BasePager> pagers) {
        super(context, R.style.dialog);
        this.context = context;
        this.position = position;
        this.pagers = pagers;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_plane_rule);
        // 设置dialog在底部，宽度占满，高度为屏幕的70%
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setWindowAnimations(R.style.AnimBottom);
        lp.width = dm.widthPixels;
        // The height is 70% of the screen height, truncated to an int: a 1920-pixel-tall display
        // gives a 1344-pixel window.
        lp.height = (int) (dm.heightPixels * 0.7f);
        lp.gravity = Gravity.BOTTOM;
        // The attributes object is edited in place, so it has to be written back for the new
        // width, height and gravity to take effect.
        dialogWindow.setAttributes(lp);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pagers.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so an identity
                // comparison is enough here.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int index) {
                // A new view is built each time a page is instantiated, so BasePager.createView
                // must work when called repeatedly for the same page.
                View view = pagers.get(index).createView();
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int index, Object object) {
                container.removeView((View) object);
            }
        });
        // This runs after setAdapter so the page count is already known when the jump happens.
        viewPager.setCurrentItem(position);
    }
}
