/*
 * Bottom sheet dialog that shows the fixed OPTIONS as a grid of toggles and returns the chosen
 * ones. The checked list is the shared state: the constructor seeds it from the caller's
 * selection, grid taps add or remove entries, reset clears it, and the adapter reads it to colour
 * each cell. The listener hears nothing until confirm, which closes the dialog and passes a copy
 * of checked.
 */
package com.elrevex.enterprisehouse100.hotel.wight;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 酒店详情页的房型筛选，选项与 HotelRoomFilter 支持的特色一致
 */
public class ScreenHotelDetailDialog extends Dialog {

    /**
     * Labels are matched against checked by exact string, so passed-in entries must use the same
     * text to show as selected; entries matching no label stay in the list and are returned on
     * confirm unless reset clears them.
     */
    private static final String[] OPTIONS = {"免费取消", "付费取消", "免费wifi", "宽带上网", "大床", "双床", "多床", "可预订", "含早餐"};

    private final OnFilterChangeListener listener;
    /**
     * Kept in tap order; the constructor copies the caller's elements, so toggling does not change
     * the caller's list.
     */
    private final List<String> checked = new ArrayList<>();
    private OptionAdapter adapter;

    public interface OnFilterChangeListener {
        void onFilterChanged(List<String> filterList);
    }

    public ScreenHotelDetailDialog(Context context, OnFilterChangeListener listener, List<String> filterList) {
        super(context, R.style.BottomDialog);
        // Required: confirm calls the listener without a null check.
        this.listener = listener;
        if (filterList != null) {
            checked.addAll(filterList);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_hotel_detail_screen);
        // Attributes are changed after setContentView so the sheet spans the full width and sits
        // at the bottom; the null check guards against getWindow returning null.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.BOTTOM;
            window.setAttributes(lp);
        }
        GridView grid = (GridView) findViewById(R.id.hotel_detail_screen_gv);
        adapter = new OptionAdapter();
        grid.setAdapter(adapter);
        // position indexes OPTIONS directly because the adapter has one cell per option in the
        // same order; tapping 大床 twice adds it and then removes it.
        grid.setOnItemClickListener((parent, view, position, id) -> {
            String option = OPTIONS[position];
            if (checked.contains(option)) {
                checked.remove(option);
            } else {
                checked.add(option);
            }
            // Makes the grid call getView again so the cell colours follow checked.
            adapter.notifyDataSetChanged();
        });
        findViewById(R.id.hotel_detail_screen_tv_reset).setOnClickListener(v -> {
            checked.clear();
            adapter.notifyDataSetChanged();
        });
        findViewById(R.id.hotel_detail_screen_tv_sure).setOnClickListener(v -> {
            // A copy is passed, so later toggles in a reused dialog do not alter a list the
            // listener kept.
            dismiss();
            listener.onFilterChanged(new ArrayList<>(checked));
        });
    }

    /**
     * Adapter over OPTIONS that reads checked on every getView to choose each cell's colours.
     */
    private class OptionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return OPTIONS.length;
        }

        @Override
        public Object getItem(int position) {
            return OPTIONS[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused as they are; text and both colours are set every time, so
            // a reused cell never keeps the previous option's look.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_gv_hotel_option, parent, false);
            }
            TextView name = (TextView) convertView.findViewById(R.id.hotel_option_tv_name);
            name.setText(OPTIONS[position]);
            boolean on = checked.contains(OPTIONS[position]);
            name.setTextColor(ContextCompat.getColor(getContext(), on ? R.color.white : R.color.text_main_dark_gray));
            name.setBackgroundColor(ContextCompat.getColor(getContext(), on ? R.color.text_blue : R.color.background_light_gray));
            return convertView;
        }
    }
}
