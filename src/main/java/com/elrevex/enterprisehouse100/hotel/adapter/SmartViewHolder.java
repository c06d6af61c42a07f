/*
 * RecyclerView holder that caches findViewById results per id in a SparseArray, so repeated
 * lookups while binding search the item tree once per id.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * BaseRecyclerAdapter 的 ViewHolder，按 id 缓存子视图
 */
public class SmartViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();

    public SmartViewHolder(View itemView) {
        super(itemView);
    }

    public View getView(int id) {
        View view = views.get(id);
        // A miss stores null, which reads back as null, so an id not in the item is searched again
        // on every call.
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }

    public TextView getTextView(int id) {
        return (TextView) getView(id);
    }
}
