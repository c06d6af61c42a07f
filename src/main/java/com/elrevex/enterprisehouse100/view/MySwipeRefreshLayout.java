package com.elrevex.enterprisehouse100.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A SwipeRefreshLayout around a list that also loads more: once initRefresh has found the list, scrolling
 * to its last row calls the OnLoadListener, as long as the last setLoadState allowed more. A footer row
 * shows "正在加载..." while loading and "没有更多了" when the list has rows and no more to load.
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {
    private OnLoadListener loadListener;
    private AbsListView.OnScrollListener listScrollListener;
    private AbsListView listView;
    private TextView footerText;
    private boolean loading;
    private boolean canLoadMore;

    public interface OnLoadListener {
        void onLoadMore();
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLoadListener(OnLoadListener listener) {
        loadListener = listener;
    }

    /** Receives the list's scroll events too. */
    public void setListScrollListener(AbsListView.OnScrollListener listener) {
        listScrollListener = listener;
    }

    /**
     * Finds the list inside this layout and starts watching its scrolling. Call it once the list has its
     * adapter.
     */
    public void initRefresh() {
        listView = findList(this);
        if (listView == null) {
            return;
        }
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (listScrollListener != null) {
                    listScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (listScrollListener != null) {
                    listScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount > 0) {
                    loadMore();
                }
            }
        });
        if (listView instanceof ListView && footerText == null) {
            footerText = new TextView(getContext());
            footerText.setGravity(Gravity.CENTER);
            int padding = DensityUtil.dip2px(getContext(), 12);
            footerText.setPadding(0, padding, 0, padding);
            footerText.setVisibility(GONE);
            // The text sits in a holder, so a hidden footer takes no height.
            ViewGroup holder = new FrameLayout(getContext());
            holder.addView(footerText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ((ListView) listView).addFooterView(holder, null, false);
        }
    }

    /**
     * Ends a refresh or load.
     *
     * @param refreshing  whether the refresh circle keeps turning
     * @param loading     whether a load is still running
     * @param canLoadMore whether scrolling to the end may load the next page
     * @param hasData     whether the list has rows (for the "no more" footer)
     */
    public void setLoadState(boolean refreshing, boolean loading, boolean canLoadMore, boolean hasData) {
        setRefreshing(refreshing);
        this.loading = loading;
        this.canLoadMore = canLoadMore;
        if (loading) {
            showFooter("正在加载...");
        } else if (!canLoadMore && hasData) {
            showFooter("没有更多了");
        } else {
            showFooter(null);
        }
    }

    private void loadMore() {
        if (loading || !canLoadMore || isRefreshing() || loadListener == null) {
            return;
        }
        loading = true;
        showFooter("正在加载...");
        loadListener.onLoadMore();
    }

    private void showFooter(String text) {
        if (footerText != null) {
            footerText.setText(text);
            footerText.setVisibility(text == null ? GONE : VISIBLE);
        }
    }

    private static AbsListView findList(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AbsListView list = findList(group.getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
