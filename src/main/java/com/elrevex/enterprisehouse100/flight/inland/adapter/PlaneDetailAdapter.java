/*
 * Fills a list of round-trip fare combinations, where each DetailBean pairs an outward and a
 * return vendor. Each row shows both legs' cabin text, the smaller remaining-seat count of the two
 * legs and the combined price. The select button hands the row's bean to whichever booking
 * activity hosts the list. setInsurancePrice stores the text used for the insurance line and
 * redraws every row.
 */
package com.elrevex.enterprisehouse100.flight.inland.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneDoubleDetailActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewDetailActivity;
import com.elrevex.enterprisehouse100.flight.inland.bean.DetailBean;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.view.TextBorderView;

import java.util.ArrayList;
import java.util.List;

/**
 * 往返机票列表适配器
 */

public class PlaneDetailAdapter extends BaseAdapter{
    private LayoutInflater inflater;
    private Context ct;
    /**
     * Never null after construction: a null list passed in is swapped for an empty one, so
     * getCount returns 0 instead of failing.
     */
    private List<DetailBean> detailList = new ArrayList<>();
    private String insurancePrice;

    public PlaneDetailAdapter(Context context, List<DetailBean> detailList){
        ct = context;
        inflater = LayoutInflater.from(ct);
        this.detailList = detailList;
        if (this.detailList == null) {
            this.detailList = new ArrayList<>();
        }
    }

    @Override
    public int getCount() {
        return detailList.size();
    }

    @Override
    public Object getItem(int position) {
        return detailList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DetailViewHolder viewHolder = null;
        if (convertView == null) {
            // Inflating with a null parent ignores the layout_ attributes on the row's root
            // element.
            convertView = inflater.inflate(R.layout.item_plane_double_detail, null);
            viewHolder = new DetailViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (DetailViewHolder) convertView.getTag();
        }
        final DetailBean detail = detailList.get(position);
        viewHolder.goPriceView.setText(detailList.get(position).departure_vendor.cabin_info);
        viewHolder.backPriceView.setText(detailList.get(position).return_vendor.cabin_info);

        // The seat badge appears only when both legs report a count; if either is empty the whole
        // badge is hidden.
        if (StringUtils.isNotEmpty(detail.departure_vendor.cabinCount) && StringUtils.isNotEmpty(detail.return_vendor.cabinCount)) {
            String go = detail.departure_vendor.cabinCount, back = detail.return_vendor.cabinCount;
            // The shorter count is the smaller number, so "9" is less than "12".
            String s = (go.length() == back.length() ? go.compareTo(back) : go.length() - back.length()) < 0 ? go : back;
            // Example: go "12" and back "9" differ in length, 2 - 1 is positive, so back is chosen
            // and the badge reads 剩9张; equal strings pick back, which holds the same value.
            viewHolder.remainSeatView.setVisibility(View.VISIBLE);
            viewHolder.remainSeatView.setText("剩" + s + "张");
        }else {
            viewHolder.remainSeatView.setVisibility(View.GONE);
        }

        if (StringUtils.isNotEmpty(detail.return_vendor.office_code) || StringUtils.isNotEmpty(detail.departure_vendor.office_code)) {
            viewHolder.selfServiceView.setVisibility(View.GONE);
            viewHolder.selfServiceView.setText("+保险¥" + insurancePrice + "起");
        }else {
            viewHolder.selfServiceView.setVisibility(View.GONE);
        }
        // Both legs' ry_price values are added before the int cast, so only the total loses its
        // fraction, e.g. 450.5 + 320.8 shows "¥ 771", where casting each leg first would give 770.
        viewHolder.doublePriceView.setText("¥ " + (int) (detailList.get(position).departure_vendor.ry_price + detailList.get(position).return_vendor.ry_price));

        // The listener is rebuilt on each bind and captures the final detail for this position, so
        // a recycled row books the bean it currently shows.
        viewHolder.selectView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // A PlaneDoubleDetailActivity host submits the pair through submitBooking; any
                // other host is cast to PlaneNewDetailActivity and receives it through bookDouble,
                // so the adapter works only inside one of these two activities.
                if (ct instanceof PlaneDoubleDetailActivity) {
                    ((PlaneDoubleDetailActivity) ct).submitBooking(detail);
                }else {
                    ((PlaneNewDetailActivity) ct).bookDouble(detail);
                }
            }
        });
        return convertView;
    }

    class DetailViewHolder{

        private TextView goPriceView;
        private TextView backPriceView;
        private TextView doublePriceView;
        private TextBorderView selectView;
        private TextView remainSeatView;
        private TextView discountView;
        private TextView selfServiceView;
        public DetailViewHolder(View convertView) {
            goPriceView = (TextView) convertView.findViewById(R.id.plane_go_disprice);
            backPriceView = (TextView) convertView.findViewById(R.id.plane_back_disprice);
            doublePriceView = (TextView) convertView.findViewById(R.id.plane_double_price);
            selectView = (TextBorderView) convertView.findViewById(R.id.selected);
            remainSeatView = (TextView) convertView.findViewById(R.id.remain_seat);
            discountView = (TextView) convertView.findViewById(R.id.discount);
            selfServiceView = (TextView) convertView.findViewById(R.id.zicaizi);
        }
    }

    /**
     * Stores the price used in the insurance line and calls notifyDataSetChanged so visible rows
     * rebind with it.
     */
    public void setInsurancePrice(String price){
        insurancePrice = price;
        notifyDataSetChanged();
    }
}
