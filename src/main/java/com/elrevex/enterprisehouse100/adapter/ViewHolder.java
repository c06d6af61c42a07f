/*
 * Ties a row view to the layout it was inflated from and caches the row's child views by id.
 * Repeated binds of a recycled row then skip findViewById.
 */
package com.elrevex.enterprisehouse100.adapter;

import android.util.SparseArray;
import android.view.View;

/**
 * BaseListAdapter 的行：缓存行内控件
 */
public class ViewHolder {

    private final View convertView;
    private final int layoutId;
    private final SparseArray<View> views = new SparseArray<>();

    public ViewHolder(View convertView, int layoutId) {
        this.convertView = convertView;
        this.layoutId = layoutId;
        // Storing the holder as the row's tag lets it be fetched back from the recycled view.
        convertView.setTag(this);
    }

    /**
     * 整行的 View
     */
    public View getConvertView() {
        return convertView;
    }

    int getLayoutId() {
        return layoutId;
    }

    /**
     * 行内 id 对应的控件
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        View view = views.get(id);
        // A missing id is looked up and stored. A null lookup result is stored too, but still
        // reads as a miss next time.
        if (view == null) {
            view = convertView.findViewById(id);
            views.put(id, view);
        }
        return (T) view;
    }

    public void setVisibility(int id, int visibility) {
        View view = getView(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}
