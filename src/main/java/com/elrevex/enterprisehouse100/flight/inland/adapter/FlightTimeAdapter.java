/*
 * Departure time slot filter that passes null options to ScreenOptionAdapter and instead binds and
 * counts its own timeRanges strings. The selection lives in the dialog's selectedTimeIndex, where
 * -1 means no slot.
 */
package com.elrevex.enterprisehouse100.flight.inland.adapter;

import android.content.Context;
import android.view.View;

import com.elrevex.enterprisehouse100.flight.inland.dialog.FlightFilterDialog;

import java.util.List;

/**
 * 国内机票筛选：起飞时间段，单选，选中的序号保存在弹窗的 selectedTimeIndex
 */
public class FlightTimeAdapter extends ScreenOptionAdapter {
    private Context context;
    private FlightFilterDialog dialog;
    private List<String> timeRanges;

    public FlightTimeAdapter(Context context, FlightFilterDialog dialog, List<String> timeRanges) {
        super(context, null);
        this.context = context;
        this.dialog = dialog;
        this.timeRanges = timeRanges;
    }

    @Override
    public void onBindViewHolder(OptionHolder holder, final int position) {
        bindOption(context, holder.textView, timeRanges.get(position), dialog.selectedTimeIndex == position);
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap on the chosen slot clears the time filter.
                dialog.selectedTimeIndex = dialog.selectedTimeIndex == position ? -1 : position;
                // Redraws every row, so the previously chosen slot loses its checked look.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null range list shows no rows.
        return timeRanges == null ? 0 : timeRanges.size();
    }
}
