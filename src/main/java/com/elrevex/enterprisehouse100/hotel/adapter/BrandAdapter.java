/*
 * Multi-select grid of hotel brands. Items are kept as raw objects, typically maps parsed from
 * JSON, and read through read(). Tapping a cell toggles its position in both public maps and
 * redraws; callers read the maps directly, and setData or clearSelection empties them.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 酒店品牌多选。条目是接口返回的 {"id", "name"} 对象；点击切换选中，
 * selectedBrands 存选中的名称，brand 存选中的品牌 id，两者都以位置为键
 */
public class BrandAdapter extends BaseAdapter {

    private final Context context;
    private final List<Object> brands = new ArrayList<>();
    /**
     * LinkedHashMap keeps selections in tap order, e.g. tapping positions 4 then 1 iterates 4
     * before 1.
     */
    public final Map<Integer, String> selectedBrands = new LinkedHashMap<>();
    /**
     * Added to, removed from and cleared together with selectedBrands, so the two maps keep the
     * same keys.
     */
    public final Map<Integer, String> brand = new LinkedHashMap<>();

    public BrandAdapter(Context context, List brands) {
        this.context = context;
        setData(brands);
    }

    /**
     * Elements are copied as plain Objects and null gives an empty grid. Selection is cleared
     * because its keys are positions that would not match the new items.
     */
    public void setData(List brands) {
        this.brands.clear();
        if (brands != null) {
            this.brands.addAll(brands);
        }
        clearSelection();
    }

    public void clearSelection() {
        selectedBrands.clear();
        brand.clear();
        notifyDataSetChanged();
    }

    private String read(Object item, String key) {
        if (item instanceof Map) {
            Object value = ((Map) item).get(key);
            // Whole numbers print without a decimal part, since JSON numbers in a map may arrive
            // as Double: id 12.0 becomes "12", while 12.5 stays "12.5". A missing key gives "",
            // and a non-map item is printed with String.valueOf.
            if (value instanceof Number && ((Number) value).doubleValue() == ((Number) value).longValue()) {
                return String.valueOf(((Number) value).longValue());
            }
            return value == null ? "" : value.toString();
        }
        return String.valueOf(item);
    }

    @Override
    public int getCount() {
        return brands.size();
    }

    @Override
    public Object getItem(int position) {
        return brands.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gv_hotel_option, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.hotel_option_tv_name);
        name.setText(read(brands.get(position), "name"));
        // Colors come from the map by position, so a recycled view does not keep its previous
        // highlight.
        boolean checked = selectedBrands.containsKey(position);
        name.setTextColor(ContextCompat.getColor(context, checked ? R.color.white : R.color.text_main_dark_gray));
        name.setBackgroundColor(ContextCompat.getColor(context, checked ? R.color.text_blue : R.color.background_light_gray));
        // A new listener per bind captures this position; toggling removes it from or adds it to
        // both maps, then redraws every cell.
        convertView.setOnClickListener(v -> {
            if (selectedBrands.containsKey(position)) {
                selectedBrands.remove(position);
                brand.remove(position);
            } else {
                selectedBrands.put(position, read(brands.get(position), "name"));
                brand.put(position, read(brands.get(position), "id"));
            }
            notifyDataSetChanged();
        });
        return convertView;
    }
}
