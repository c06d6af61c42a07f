/*
 * getView asks getLayoutId for each position and reuses a recycled row only when its holder was
 * made for that same layout. It then calls convert followed by bindListeners. Rows read the shared
 * lists field, which setData swaps and clear empties.
 */
package com.elrevex.enterprisehouse100.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * ListView/GridView 的通用适配器。子类给出每行的布局（getLayoutId）、绑定数据（convert），
 * 需要时在 bindListeners 里设置点击等监听。context 和 lists 是构造时传入的，lists 与调用方共用同一个 List。
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected Context context;
    protected List<T> lists;

    public BaseListAdapter(Context context, List<T> lists) {
        this.context = context;
        this.lists = lists;
    }

    /**
     * 第 position 行的布局
     */
    public abstract int getLayoutId(int position);

    /**
     * 把第 position 行的数据绑定到 holder
     */
    public abstract void convert(ViewHolder holder, int position);

    /**
     * 绑定数据之后设置第 position 行的监听
     */
    public void bindListeners(ViewHolder holder, int position) {
    }

    /**
     * 换成 lists 并刷新（之后使用这个 List）
     */
    public void setData(List<T> lists) {
        this.lists = lists;
        // The new list is used by reference, not copied.
        notifyDataSetChanged();
    }

    /**
     * 清空数据并刷新
     */
    public void clear() {
        if (lists != null) {
            // Clearing in place also empties the caller's list.
            lists.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, while getItem needs a non-null list.
        return lists == null ? 0 : lists.size();
    }

    @Override
    public T getItem(int position) {
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int layoutId = getLayoutId(position);
        ViewHolder holder = null;
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) convertView.getTag();
            // A holder inflated for another layout type is discarded, so views of different
            // layouts never mix.
            if (holder.getLayoutId() != layoutId) {
                holder = null;
            }
        }
        if (holder == null) {
            // Inflating against parent with attachToRoot false gives the row the parent's layout
            // params without adding it to the parent.
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            holder = new ViewHolder(view, layoutId);
        }
        convert(holder, position);
        bindListeners(holder, position);
        return holder.getConvertView();
    }
}
