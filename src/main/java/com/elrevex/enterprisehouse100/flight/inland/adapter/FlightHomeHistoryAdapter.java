/*
 * Shows saved route strings as tappable rows. Each row displays the string with the part after "/"
 * cut from each side, and a tap passes the full stored string back to the host activity. The list
 * is held as passed in, so later edits to it appear only after the caller notifies the adapter.
 */
package com.elrevex.enterprisehouse100.flight.inland.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneBookActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightHomeActivity;

import java.util.ArrayList;

/**
 * 机票首页历史记录Adapter
 */
public class FlightHomeHistoryAdapter extends RecyclerView.Adapter<FlightHomeHistoryAdapter.MyViewHolder> {


    public Context context;
    /**
     * This initial empty list is replaced by the constructor argument, which may be null.
     * getItemCount then reports zero rows.
     */
    public ArrayList<String> historyList = new ArrayList<>();

    public FlightHomeHistoryAdapter(Context context, ArrayList<String> historyList) {
        this.context = context;
        this.historyList = historyList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.item_flight_home_history, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // A string containing "/" is read as two sides joined by "-", and each side is cut at its
        // first "/". For example "A/x-B/y" displays as "A-B". Such a string needs at least one "-"
        // for cities[1] to exist. Strings without "/" are shown unchanged.
        if (historyList.get(position).contains("/")) {
            String[] cities = historyList.get(position).split("-");
            String city1 = cities[0];
            String city2 = cities[1];
            if (cities[0].contains("/"))
                city1 = cities[0].split("/")[0];
            if (cities[1].contains("/"))
                city2 = cities[1].split("/")[0];
            holder.textView.setText(city1 + "-" + city2);
        } else
            holder.textView.setText(historyList.get(position));

        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The tap passes the stored string, not the trimmed text. The two checks are
                // independent, so a context that is neither activity ignores the tap.
                if (context instanceof PlaneBookActivity)
                    ((PlaneBookActivity) context).restoreFromHistory(historyList.get(position));
                if (context instanceof FlightHomeActivity)
                    ((FlightHomeActivity) context).restoreRouteFromString(historyList.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        // The null check keeps an adapter built with a null list at zero rows, so no row is ever
        // bound.
        return historyList == null ? 0 : historyList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;

        public MyViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.text);
        }
    }
}
