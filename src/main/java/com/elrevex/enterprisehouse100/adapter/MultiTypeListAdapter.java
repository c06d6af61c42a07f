/*
 * Lets a subclass with several row layouts report how many layouts it has and which one each row
 * uses. The two framework overrides simply forward to the abstract methods.
 */
package com.elrevex.enterprisehouse100.adapter;

import android.content.Context;

import java.util.List;

/**
 * 多种行布局的 BaseListAdapter：getItemType 返回 0 到 getTypeCount() - 1
 */
public abstract class MultiTypeListAdapter<T> extends BaseListAdapter<T> {

    public MultiTypeListAdapter(Context context, List<T> lists) {
        super(context, lists);
    }

    public abstract int getTypeCount();

    public abstract int getItemType(int position);

    @Override
    public int getViewTypeCount() {
        return getTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        // A value outside 0 to getTypeCount() - 1 breaks the list's view recycling.
        return getItemType(position);
    }
}
