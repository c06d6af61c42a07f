/*
 * An abstract RecyclerView adapter for a grid of filter options, each drawn as a bordered text
 * cell through the static bindOption. Selection is kept on the ScreenBean objects, so the caller
 * reads results from the same list it supplied. A tap toggles its option. In single-choice mode
 * every option is cleared first, so after any tap at most one option remains selected. Subclasses
 * can call bindOption to style their own cells the same way.
 */
package com.elrevex.enterprisehouse100.flight.inland.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.bean.ScreenBean;

import java.util.List;

/**
 * 机票筛选弹窗中的选项网格，点击切换选中；单选时选中一项会取消其余各项
 */
public abstract class ScreenOptionAdapter extends RecyclerView.Adapter<ScreenOptionAdapter.OptionHolder> {
    private Context context;
    private List<ScreenBean> options;
    /**
     * Fixed at construction; the two-argument constructor sets it to false, which is multi-select.
     */
    private boolean singleChoice;

    protected ScreenOptionAdapter(Context context, List<ScreenBean> options) {
        this(context, options, false);
    }

    protected ScreenOptionAdapter(Context context, List<ScreenBean> options, boolean singleChoice) {
        this.context = context;
        this.options = options;
        this.singleChoice = singleChoice;
    }

    @Override
    public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_flight_screen, parent, false);
        return new OptionHolder(view);
    }

    @Override
    public void onBindViewHolder(OptionHolder holder, int position) {
        final ScreenBean option = options.get(position);
        // Styling depends only on option.isSelect, so any change to that flag needs a rebind to
        // show.
        bindOption(context, holder.textView, option.text, option.isSelect);
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is taken before the clearing loop, because the loop also resets
                // this option. For example, in single choice with this option selected, select is
                // false, everything is cleared and this option stays false, so a second tap leaves
                // nothing selected.
                boolean select = !option.isSelect;
                if (singleChoice) {
                    for (ScreenBean other : options) {
                        other.isSelect = false;
                    }
                }
                // Assigned after the loop so the tapped option keeps its toggled state even in
                // single-choice mode.
                option.isSelect = select;
                // The whole list is refreshed because a single-choice tap can change other rows as
                // well.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty grid.
        return options == null ? 0 : options.size();
    }

    /**
     * 选中为蓝色边框蓝字，未选中为灰色边框
     */
    protected static void bindOption(Context context, TextView textView, String text, boolean selected) {
        // Sets text, background and text color all at once, so a recycled cell never mixes states.
        textView.setText(text);
        textView.setBackgroundResource(selected ? R.drawable.shape_bg_blue_bd_blue_gray_x2_c6 : R.drawable.shape_bg_white_bd_dark_gray_x2_c6);
        textView.setTextColor(ContextCompat.getColor(context, selected ? R.color.text_main_blue : R.color.text_main_dark_gray));
    }

    public static class OptionHolder extends RecyclerView.ViewHolder {
        protected TextView textView;

        OptionHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.text);
        }
    }
}
