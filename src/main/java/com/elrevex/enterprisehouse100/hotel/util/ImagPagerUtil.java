/*
 * Shows image URLs in a full-screen swipeable dialog with a "current/total" label. The constructor
 * copies the URLs and keeps a start index. onCreate builds the pager, clamps that index and wires
 * page changes to showIndex. The inner adapter creates one ImageView per page that loads its URL
 * and closes the dialog on tap. indexText is assigned in onCreate, so showIndex must not run
 * earlier.
 */
package com.elrevex.enterprisehouse100.hotel.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 全屏图片浏览，左右滑动切换，点击图片关闭
 */
public class ImagPagerUtil extends Dialog {

    /**
     * A separate list, so later adds or removes on the caller's list do not change the pages. The
     * adapter and the label both read from it.
     */
    private final List<String> urls = new ArrayList<>();
    private final int position;
    private TextView indexText;

    public ImagPagerUtil(Activity activity, List<String> urls, int position) {
        super(activity, R.style.FullScreenDialog);
        // A null list leaves this copy empty, giving a pager with no pages and an empty label.
        if (urls != null) {
            this.urls.addAll(urls);
        }
        // Stored unchecked here; onCreate clamps it.
        this.position = position;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_image_pager);
        if (getWindow() != null) {
            // Makes the window fill the screen in both directions; the null check covers a dialog
            // with no window.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        indexText = (TextView) findViewById(R.id.image_pager_tv_index);
        ViewPager pager = (ViewPager) findViewById(R.id.image_pager_vp);
        pager.setAdapter(new ImagePagerAdapter());
        // Keeps the label in step as the user swipes.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                showIndex(index);
            }
        });
        // An out-of-range start falls back to the first page. With 3 URLs, position 5 or -1 gives
        // 0 and the label "1/3", and with no URLs it is 0 and the label stays empty.
        int start = position >= 0 && position < urls.size() ? position : 0;
        pager.setCurrentItem(start);
        // Selecting the page that is already current fires no page-selected callback, so the start
        // page's label is set directly here.
        showIndex(start);
    }

    private void showIndex(int index) {
        // Turns the zero-based index into a one-based label, so index 2 of 5 URLs gives "3/5".
        indexText.setText(urls.isEmpty() ? "" : (index + 1) + "/" + urls.size());
    }

    /**
     * Adapter whose page objects are the ImageViews themselves, created when the pager asks for a
     * page and removed when it drops one.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The identity check works because instantiateItem returns the same view it added to
            // the container.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int index) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The placeholder shows until the image loader, which loads asynchronously, replaces
            // it with the downloaded image.
            imageView.setImageResource(R.mipmap.picture);
            ImageLoader.getInstance().displayImage(urls.get(index), imageView);
            // Tapping any page closes the whole dialog.
            imageView.setOnClickListener(v -> dismiss());
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int index, Object object) {
            // Removes the view added in instantiateItem, so pages the pager drops do not pile up
            // in the container.
            container.removeView((View) object);
        }
    }
}
