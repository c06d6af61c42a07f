/*
 * Asks the adapter for one view per item and rebuilds all of them whenever the adapter reports a
 * data change. The selected positions are kept in a set that survives those rebuilds. Each tap
 * flips its position in the set and mirrors it onto the view's selected flag. It then calls the
 * select listener with a copy of the set, then the click listener, whose return value is ignored.
 */
package com.elrevex.enterprisehouse100.view.tagflowlayoutview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * A FlowLayout of tags from a TagAdapter. Tapping a tag toggles its selected state (the tag view's
 * selected flag), then reports the selection to the OnSelectListener and the tap to the OnTagClickListener.
 */
public class TagFlowLayout extends FlowLayout {
    private TagAdapter adapter;
    private final Set<Integer> selectedPositions = new HashSet<>();
    private OnTagClickListener tagClickListener;
    private OnSelectListener selectListener;

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    public interface OnSelectListener {
        void onSelected(Set<Integer> selectPosSet);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(TagAdapter adapter) {
        this.adapter = adapter;
        // Positions from a previous adapter are dropped so they cannot mark unrelated tags; a data
        // change on the same adapter keeps them.
        selectedPositions.clear();
        adapter.setOnDataChanged(new Runnable() {
            @Override
            public void run() {
                showTags();
            }
        });
        showTags();
    }

    public TagAdapter getAdapter() {
        return adapter;
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        tagClickListener = listener;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        selectListener = listener;
    }

    @SuppressWarnings("unchecked")
    private void showTags() {
        // Earlier tag views are removed and new ones built, and each new view takes its selected
        // flag from the set.
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            final View tagView = adapter.getView(this, i, adapter.getItem(i));
            tagView.setSelected(selectedPositions.contains(i));
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTagTapped(tagView, position);
                }
            });
            addView(tagView);
        }
    }

    private void onTagTapped(View tagView, int position) {
        // remove returns false when the position was not selected, so one call both clears a
        // selected tag and detects an unselected one to add.
        if (!selectedPositions.remove(position)) {
            selectedPositions.add(position);
        }
        tagView.setSelected(selectedPositions.contains(position));
        if (selectListener != null) {
            // A copy is handed out so the listener cannot change the layout's own set.
            selectListener.onSelected(new HashSet<>(selectedPositions));
        }
        if (tagClickListener != null) {
            tagClickListener.onTagClick(tagView, position, this);
        }
    }
}
