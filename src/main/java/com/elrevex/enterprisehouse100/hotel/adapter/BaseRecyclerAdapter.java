/*
 * Generic RecyclerView adapter that inflates one layout for every row and owns its item list;
 * subclasses implement bindItem, and refresh swaps the whole data set.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 单一布局的 RecyclerView 适配器，子类只需绑定数据
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<SmartViewHolder> {

    private final int layoutId;
    /**
     * A private copy, so later changes to a collection passed to refresh don't reach the adapter
     * until refresh is called again.
     */
    private final List<T> list = new ArrayList<>();

    public BaseRecyclerAdapter(int layoutId) {
        this.layoutId = layoutId;
    }

    protected abstract void bindItem(SmartViewHolder holder, T model, int position);

    /**
     * 用新数据替换全部条目
     */
    public BaseRecyclerAdapter<T> refresh(Collection<T> collection) {
        // A null collection leaves the list empty; returning this lets calls be chained.
        list.clear();
        if (collection != null) {
            list.addAll(collection);
        }
        notifyDataSetChanged();
        return this;
    }

    @Override
    public SmartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new SmartViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SmartViewHolder holder, int position) {
        bindItem(holder, list.get(position), position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
