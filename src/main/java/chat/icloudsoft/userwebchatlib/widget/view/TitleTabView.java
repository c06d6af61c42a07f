/*
 * Keeps one TextView child per title, with title order matching page order. Title clicks and page
 * changes both lead into highlight, which recolors every child. setTitleItem also moves the pager
 * when one is attached.
 */
package chat.icloudsoft.userwebchatlib.widget.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import chat.icloudsoft.userwebchatlib.R;

/**
 * ViewPager 上方的一排标题，选中的标题显示为主题蓝色；点击标题切换页面
 */
public class TitleTabView extends LinearLayout {
    private ViewPager viewPager;

    public TitleTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * @param titlesRes 标题的字符串数组资源
     */
    public void setTitles(int titlesRes) {
        // Rebuilding clears the old titles. Every child must stay a TextView because highlight
        // casts each one.
        removeAllViews();
        String[] titles = getResources().getStringArray(titlesRes);
        for (int i = 0; i < titles.length; i++) {
            TextView title = new TextView(getContext());
            title.setText(titles[i]);
            title.setGravity(Gravity.CENTER);
            // The padding is in pixels; zero width with weight 1 splits the row evenly among the
            // titles.
            title.setPadding(0, 24, 0, 24);
            final int position = i;
            title.setOnClickListener(v -> setTitleItem(position));
            addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Swipes reach highlight through this listener, so the titles follow the pager.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                highlight(position);
            }
        });
    }

    /**
     * 选中第 position 个标题和页面
     */
    public void setTitleItem(int position) {
        highlight(position);
        // setCurrentItem is skipped when the pager is already on that page; otherwise the
        // resulting onPageSelected highlights once more.
        if (viewPager != null && viewPager.getCurrentItem() != position) viewPager.setCurrentItem(position);
    }

    private void highlight(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(getResources().getColor(i == position ? R.color.text_blue : R.color.text_main_black));
        }
    }
}
