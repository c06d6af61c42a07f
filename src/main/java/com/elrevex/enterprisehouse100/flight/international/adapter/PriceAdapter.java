/*
 * Binds each PriceInfoBean from the verify step to a row of item_intl_flight_price, showing the
 * tax-inclusive price, the tax and the product tag. The book button hands the bound bean back to
 * the hosting detail activity, which it finds by casting the adapter's Context. The adapter
 * therefore has to be built with that activity, not with an application context.
 */
package com.elrevex.enterprisehouse100.flight.international.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightDetailActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightDoubleDetailActivity;
import com.elrevex.enterprisehouse100.flight.international.bean.PriceInfoBean;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.List;

/**
 * 国际机票详情页的报价列表，点击预订交给详情页下单
 */
public class PriceAdapter extends RecyclerView.Adapter<PriceAdapter.PriceHolder> {
    private Context context;
    private List<PriceInfoBean> prices;

    public PriceAdapter(Context context, List<PriceInfoBean> prices) {
        this.context = context;
        this.prices = prices;
    }

    @Override
    public PriceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_intl_flight_price, parent, false);
        return new PriceHolder(view);
    }

    @Override
    public void onBindViewHolder(PriceHolder holder, int position) {
        // Declared final so the anonymous listener below captures the bean for this exact
        // position; a recycled holder gets a new listener on its next bind.
        final PriceInfoBean price = prices.get(position);
        // Prices are whole numbers, so an ry_price of 3560 shows as "¥3560".
        holder.priceView.setText("¥" + price.getRy_price());
        holder.taxView.setText("含税费¥" + price.getTax());
        // A tag that StringUtils.isEmpty rejects is shown as blank text.
        holder.tagView.setText(StringUtils.isEmpty(price.getProductTag()) ? "" : price.getProductTag());
        holder.bookView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The round-trip activity is checked first; with a context of any other type the
                // click does nothing.
                if (context instanceof FlightDoubleDetailActivity) {
                    ((FlightDoubleDetailActivity) context).bookPrice(price);
                } else if (context instanceof FlightDetailActivity) {
                    ((FlightDetailActivity) context).bookPrice(price);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return prices == null ? 0 : prices.size();
    }

    class PriceHolder extends RecyclerView.ViewHolder {
        private TextView priceView;
        private TextView taxView;
        private TextView tagView;
        private TextView bookView;

        PriceHolder(View view) {
            super(view);
            priceView = (TextView) view.findViewById(R.id.price);
            taxView = (TextView) view.findViewById(R.id.tax);
            tagView = (TextView) view.findViewById(R.id.tag);
            bookView = (TextView) view.findViewById(R.id.book);
        }
    }
}
