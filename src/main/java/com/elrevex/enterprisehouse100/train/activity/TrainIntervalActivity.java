/*
 * Shows trains that still have seats for the same from and to stations and date as a train passed
 * in as sold out. onCreate reads the "Trains" and "CalendarDate" extras, fills the header and
 * starts one search. onSuccess filters the results into available, the single list read by both
 * TrainAdapter and the item click, so a row position is also an index into it. showResult
 * refreshes the list and toggles the empty text after success or error. Tapping a row opens
 * TrainDetailActivityKT with that train, the search's queryKey and the date.
 */
package com.elrevex.enterprisehouse100.train.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.train.bean.TrainBase;
import com.elrevex.enterprisehouse100.train.bean.trainlist.Seat;
import com.elrevex.enterprisehouse100.train.bean.trainlist.TrainServiceList;
import com.elrevex.enterprisehouse100.train.bean.trainlist.Trains;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 同区间有票车次：某车次售完时，列出同一出发站、到达站当天仍有余票的其他车次
 */
public class TrainIntervalActivity extends BaseActivity {

    /**
     * Tag attached to the search request, built from the class name.
     */
    private final String listTag = getClass().getSimpleName() + "_get_interval_trains";
    /**
     * Final, and only cleared and refilled in place, so the adapter and click listener always see
     * the current contents.
     */
    private final List<Trains> available = new ArrayList<>();
    private Trains soldOut;
    private CalendarDate date;
    /**
     * Taken from the last successful search that returned trains. It stays null otherwise and is
     * passed on as it is.
     */
    private String queryKey;
    private TrainAdapter adapter;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_interval);
        // Both extras are used right away to build the header and the search URL, so the caller
        // must supply them.
        soldOut = (Trains) getIntent().getSerializableExtra("Trains");
        date = (CalendarDate) getIntent().getSerializableExtra("CalendarDate");
        new ToolbarHelper(this).setTitle("同区间有票车次", this);

        ((TextView) findViewById(R.id.train_interval_tv_route)).setText(
                soldOut.fromStation + " - " + soldOut.toStation + "  " + date.month_day + " " + DateUtils.getDayLabel(date));
        ((TextView) findViewById(R.id.train_interval_tv_tip)).setText(soldOut.trainNo + "次已售完，以下车次在同一区间仍有余票");
        emptyText = (TextView) findViewById(R.id.train_interval_tv_empty);
        ListView listView = (ListView) findViewById(R.id.train_interval_lv);
        adapter = new TrainAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> openTrainDetail(available.get(position)));
        loadTrains();
    }

    private void loadTrains() {
        // Searches by the sold-out train's station names and the date in yyyyMMdd form.
        RequestFactory.get(ApiUrls.trainSearchUrl(soldOut.fromStation, soldOut.toStation, date.yyyyMMdd)).tag(listTag)
                .execute(new DialogCallback<ResultResponse<TrainServiceList>>(this) {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<TrainServiceList>> response) {
                        TrainServiceList data = response.body().data;
                        // Cleared before filtering, so a repeated success never doubles the rows.
                        available.clear();
                        if (data != null && data.trains != null) {
                            queryKey = data.queryKey;
                            for (Trains train : data.trains) {
                                // Skips the sold-out train itself, any train with a non-empty
                                // note, and trains without ticket data.
                                if (train.trainNo.equals(soldOut.trainNo) || StringUtils.isNotEmpty(train.note) || train.tickets == null) {
                                    continue;
                                }
                                // Seats are reordered and priced before the check. The seat found
                                // here and the seat shown later therefore come from the same
                                // ordered list.
                                train.tickets.seats = TrainBase.getListSeatOrder(train.tickets);
                                train.tickets.setSeatAndPrice();
                                // Only trains with at least one seat count above zero are kept.
                                if (firstAvailableSeat(train) != null) {
                                    available.add(train);
                                }
                            }
                        }
                        showResult();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<TrainServiceList>> response) {
                        // An error leaves available as it was, which is empty on the first load,
                        // so the empty text shows.
                        showResult();
                    }
                });
    }

    private void showResult() {
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(available.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the first seat, in the train's seat order, whose count is above 0, or null if there
     * is none. Example: counts 0, 0, 12 return the third seat. Every train kept in available
     * passed this same check, so getView always gets a seat back for it.
     */
    private static Seat firstAvailableSeat(Trains train) {
        for (Seat seat : train.tickets.seats) {
            if (seat.seats > 0) {
                return seat;
            }
        }
        return null;
    }

    /**
     * Sends the queryKey of the search that produced this train, together with the train and the
     * date.
     */
    private void openTrainDetail(Trains train) {
        Intent intent = new Intent(this, TrainDetailActivityKT.class);
        intent.putExtra("trains", train);
        intent.putExtra("queryKey", queryKey);
        intent.putExtra("CalendarDate", date);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.toolbar_iv_left) {
            finish();
        }
    }

    private class TrainAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return available.size();
        }

        @Override
        public Object getItem(int position) {
            return available.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled, so every text and visibility is set on each bind. Price, seat name
         * and count come from the first available seat. The rob, fill and booking-tip views are
         * always hidden on this screen.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(TrainIntervalActivity.this).inflate(R.layout.item_lv_train_service, parent, false);
            }
            Trains train = available.get(position);
            Seat seat = firstAvailableSeat(train);
            ((TextView) convertView.findViewById(R.id.train_service_tv_from_time)).setText(train.fromTime);
            ((TextView) convertView.findViewById(R.id.train_service_tv_from_station)).setText(train.fromStation);
            ((TextView) convertView.findViewById(R.id.train_service_tv_no)).setText(train.trainNo);
            ((TextView) convertView.findViewById(R.id.train_service_tv_togo_time)).setText(train.toTime);
            ((TextView) convertView.findViewById(R.id.train_service_tv_togo_station)).setText(train.toStation);
            ((TextView) convertView.findViewById(R.id.train_service_tv_cost_time)).setText(DateUtils.formatMinuteString(train.runTimeSpan));
            ((TextView) convertView.findViewById(R.id.train_service_tv_price)).setText("¥" + StringUtils.formatPrice(seat.price));
            ((TextView) convertView.findViewById(R.id.train_service_tv_seat)).setText(seat.seatName);
            ((TextView) convertView.findViewById(R.id.train_service_tv_count)).setText(seat.seats + "张");
            // The train_service_icon_fuxing view shows only when trainCategory is 1.
            convertView.findViewById(R.id.train_service_icon_fuxing).setVisibility(train.trainCategory == 1 ? View.VISIBLE : View.GONE);
            convertView.findViewById(R.id.train_service_tbv_rob).setVisibility(View.GONE);
            convertView.findViewById(R.id.train_service_tbv_fill).setVisibility(View.GONE);
            convertView.findViewById(R.id.train_service_tv_book_tip).setVisibility(View.GONE);
            return convertView;
        }
    }
}
