/*
 * Shows countries grouped by initial letter, one ListView row per group, so a row's index is also
 * the index of its letter in letters. Each row is a vertical LinearLayout filled with the views of
 * a CountryAdapter built for that group and letter. That adapter serves only as a view factory and
 * is never attached to a list itself.
 */
package com.elrevex.enterprisehouse100.unified.personal.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.elrevex.enterprisehouse100.unified.personal.bean.Country;

import java.util.ArrayList;
import java.util.List;

/**
 * 按拼音首字母分组的国家列表：一组一行，所以行位置与侧边栏字母的位置相同。
 * 每行由 CountryAdapter 生成，第一项带字母。
 */
public class CountryListAdapter extends BaseAdapter {

    private final Context context;
    private List<String> letters;
    private final boolean showCell;
    /**
     * Starts empty, so getCount is 0 until setGroups is called.
     */
    private List<? extends List<Country>> groups = new ArrayList<>();

    public CountryListAdapter(Context context, List<String> letters, boolean showCell) {
        this.context = context;
        this.letters = letters;
        this.showCell = showCell;
    }

    public void setGroups(List<? extends List<Country>> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    public void setLetters(List<String> letters) {
        this.letters = letters;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Taking the smaller size keeps getView from indexing past either list; for example, 26
        // letters and 24 groups give 24 rows.
        return Math.min(groups.size(), letters.size());
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored: every call builds a fresh row holding one view per country in
        // the group.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        CountryAdapter adapter = new CountryAdapter(context, groups.get(position), letters.get(position), showCell, false);
        for (int i = 0; i < adapter.getCount(); i++) {
            row.addView(adapter.getView(i, null, row));
        }
        return row;
    }
}
