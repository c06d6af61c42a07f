/*
 * Shows a hotel's images in a grid filtered by category tabs. Categories arrive as a serializable
 * intent extra; initTabs builds one all-images tab plus one tab per category. selectTab refills
 * shownUrls, the list shared by the grid adapter and the full-screen pager, then recolors the
 * tabs. The first tab is selected when the screen opens.
 */
package com.elrevex.enterprisehouse100.hotel.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.hotel.adapter.HotelImageListAdapter;
import com.elrevex.enterprisehouse100.hotel.bean.HotelImageBean;
import com.elrevex.enterprisehouse100.hotel.util.ImagPagerUtil;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 酒店图片：按类别切换，点击图片全屏浏览
 */
public class HotelImageActivity extends BaseActivity {

    private ArrayList<HotelImageBean.DataBean> imageList;
    private final ArrayList<String> shownUrls = new ArrayList<>();
    private final List<TextView> tabViews = new ArrayList<>();
    private HotelImageListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_image);
        String hotelName = getIntent().getStringExtra("hotelName");
        // A missing extra becomes an empty list, so the screen still builds with only "全部(0)" and
        // an empty grid.
        imageList = (ArrayList<HotelImageBean.DataBean>) getIntent().getSerializableExtra("imageList");
        if (imageList == null) {
            imageList = new ArrayList<>();
        }

        // Falls back to the generic title when no hotel name was passed.
        new ToolbarHelper(this).setTitle(hotelName == null ? "酒店图片" : hotelName, this);

        GridView gridView = (GridView) findViewById(R.id.hotel_image_grid);
        // The adapter and the pager both receive shownUrls itself, so a grid position is also the
        // pager's start index.
        adapter = new HotelImageListAdapter(this, shownUrls);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) ->
                new ImagPagerUtil(HotelImageActivity.this, shownUrls, position).show());

        initTabs();
        // Must run after initTabs, because selectTab colors the views collected in tabViews.
        selectTab(0);
    }

    /**
     * 第一个标签为全部图片，其后每个类别一个标签
     */
    private void initTabs() {
        LinearLayout tabLayout = (LinearLayout) findViewById(R.id.hotel_image_ll_tabs);
        // A category with null urls counts as 0; e.g. categories of 3 and 5 images give "全部(8)".
        int total = 0;
        for (HotelImageBean.DataBean bean : imageList) {
            total += bean.getUrls() == null ? 0 : bean.getUrls().size();
        }
        addTab(tabLayout, "全部(" + total + ")");
        for (HotelImageBean.DataBean bean : imageList) {
            addTab(tabLayout, bean.getName() + "(" + (bean.getUrls() == null ? 0 : bean.getUrls().size()) + ")");
        }
    }

    private void addTab(LinearLayout tabLayout, String text) {
        TextView tab = (TextView) LayoutInflater.from(this).inflate(R.layout.item_hotel_image_tab, tabLayout, false);
        tab.setText(text);
        // Read before the tab is added, so each tab's index equals its position in tabViews: tab 0
        // is the all tab and tab i+1 maps to category i.
        final int index = tabViews.size();
        tab.setOnClickListener(v -> selectTab(index));
        tabViews.add(tab);
        tabLayout.addView(tab);
    }

    private void selectTab(int index) {
        shownUrls.clear();
        for (int i = 0; i < imageList.size(); i++) {
            List<String> urls = imageList.get(i).getUrls();
            // Index 0 collects every category in order; any other index collects only category
            // index-1, e.g. tab 2 shows the second category.
            if (urls != null && (index == 0 || index == i + 1)) {
                shownUrls.addAll(urls);
            }
        }
        for (int i = 0; i < tabViews.size(); i++) {
            tabViews.get(i).setTextColor(ContextCompat.getColor(this, i == index ? R.color.text_blue : R.color.text_main_dark_gray));
        }
        // shownUrls was changed in place, so notifying the adapter is enough to redraw.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Only the toolbar's left icon finishes the activity; other ids are ignored.
        if (v.getId() == R.id.toolbar_iv_left) {
            finish();
        }
    }
}
