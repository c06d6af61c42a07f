/*
 * Grid adapter for the star filter, kept as a boolean array whose index 0 is "no limit". Taps go
 * through toggle, which keeps index 0 exclusive of the stars; toggle and resetChecked then rebuild
 * the star condition string and write it to the host activity, found by checking the context's
 * type.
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
import com.elrevex.enterprisehouse100.hotel.activity.HotelScreenNewActivity;
import com.elrevex.enterprisehouse100.hotel.activity.HotelServiceActivity;

/**
 * 星级多选：不限、经济型、舒适型、高档型、豪华型。选择变化时把星级条件（如 ",1,2,4"，不限为 "-1"）
 * 写回宿主页面的 cur_screen
 */
public class StarAdapter extends BaseAdapter {

    private static final String[] NAMES = {"不限", "经济型", "舒适型", "高档型", "豪华型"};
    /**
     * 各档对应的酒店星级，经济型含一、二星
     */
    private static final String[] STARS = {"", "1,2", "3", "4", "5"};

    private final Context context;
    /**
     * Only "no limit" starts selected; this array's length drives every loop, not the length of
     * any input.
     */
    private final boolean[] checked = {true, false, false, false, false};

    public StarAdapter(Context context) {
        this.context = context;
    }

    public void setCheckedList(boolean[] checkedList) {
        for (int i = 0; i < checked.length; i++) {
            // Missing or short input counts as unchecked: {false, true} becomes {false, true,
            // false, false, false}.
            checked[i] = checkedList != null && i < checkedList.length && checkedList[i];
        }
        // With no star set, "no limit" is forced on; an input with "no limit" and stars both on is
        // kept as given. No updateCurScreen call here, so the host's condition stays as it was.
        checked[0] = checked[0] || noStarChecked();
        notifyDataSetChanged();
    }

    public boolean[] getCheckedList() {
        // A copy, so callers cannot change the selection without the adapter refreshing.
        return checked.clone();
    }

    public void resetChecked() {
        for (int i = 0; i < checked.length; i++) {
            checked[i] = i == 0;
        }
        updateCurScreen();
        notifyDataSetChanged();
    }

    /**
     * 选中项名称，每项后跟 "/"，如 "经济型/高档型/"
     */
    public String getCheckedNames() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                names.append(NAMES[i]).append("/");
            }
        }
        // Never empty: every method that writes checked leaves at least one entry on.
        return names.toString();
    }

    private boolean noStarChecked() {
        for (int i = 1; i < checked.length; i++) {
            if (checked[i]) {
                return false;
            }
        }
        return true;
    }

    private void toggle(int position) {
        // Tapping "no limit" clears every star and keeps itself on, even if it was already
        // selected.
        if (position == 0) {
            for (int i = 0; i < checked.length; i++) {
                checked[i] = i == 0;
            }
        } else {
            checked[position] = !checked[position];
            // After flipping a star, "no limit" is on exactly when no star remains, so unchecking
            // the last star selects it again.
            checked[0] = noStarChecked();
        }
        updateCurScreen();
        notifyDataSetChanged();
    }

    private void updateCurScreen() {
        StringBuilder screen = new StringBuilder();
        for (int i = 1; i < checked.length; i++) {
            if (checked[i]) {
                screen.append(",").append(STARS[i]);
            }
        }
        // Stars in index order, each with a leading comma: 舒适型 and 豪华型 give ",3,5". The loop
        // starts at 1, so STARS[0] is never used.
        String value = screen.length() == 0 ? "-1" : screen.toString();
        // Any other host context gets nothing; the string is built and dropped.
        if (context instanceof HotelScreenNewActivity) {
            ((HotelScreenNewActivity) context).curScreen = value;
        } else if (context instanceof HotelServiceActivity) {
            HotelServiceActivity.Companion.setCur_screen(value);
        }
    }

    @Override
    public int getCount() {
        return NAMES.length;
    }

    @Override
    public Object getItem(int position) {
        return NAMES[position];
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
        name.setText(NAMES[position]);
        name.setTextColor(ContextCompat.getColor(context, checked[position] ? R.color.white : R.color.text_main_dark_gray));
        name.setBackgroundColor(ContextCompat.getColor(context, checked[position] ? R.color.text_blue : R.color.background_light_gray));
        // Set on every bind with this call's position, so a recycled cell toggles the option it
        // now shows.
        convertView.setOnClickListener(v -> toggle(position));
        return convertView;
    }
}
