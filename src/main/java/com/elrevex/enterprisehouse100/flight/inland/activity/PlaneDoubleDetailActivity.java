/*
 * Shows fares and flight details for one outbound and one return domestic flight, and books the
 * fare the user picks. onCreate reads dates, cities, both flight service beans and optional
 * approval data from the launching intent. It then binds views in releaseVelocityTracker and calls
 * loadDetail, whose GET response fills departureTrip, returnTrip and vendorList before fillDetail
 * writes them to the screen. submitBooking stores the chosen DetailBean and posts the body built
 * by onResetClicked, then onSureClicked passes the search, the booking result and the totals on to
 * PlaneDoubleOrderActivity. Both trips and selectedDetail must be set before onResetClicked runs.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.flight.inland.adapter.PlaneDetailAdapter;
import com.elrevex.enterprisehouse100.flight.inland.bean.BkBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.DetailBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneBkBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneDetail;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneDetailBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneServiceBean;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightListUtils;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaneDoubleDetailActivity extends BaseActivity implements View.OnClickListener {
    private TextView goAirlineNameView;
    private TextView backAirlineNameView;
    private TextView goDateView;
    private TextView backDateView;
    private TextView goDepTimeView;
    private TextView backDepTimeView;
    private TextView goArriveTimeView;
    private TextView backArriveTimeView;
    private TextView goDepAirportView;
    private TextView goArriveAirportView;
    private TextView backArriveAirportView;
    private TextView backDepAirportView;
    private TextView goCityView;
    private TextView backCityView;
    private CalendarDate goDate;
    private CalendarDate returnDate;
    private City fromCity;
    private City toCity;
    private TextView goRemainingView;
    private TextView goThroughView;
    private ListView priceListView;
    private TextView backRemainingView;
    private TextView backThroughView;
    private ImageView goLogoView;
    private ImageView backLogoView;
    private ImageView backButton;
    private ImageView loadingView;
    private TextView goTimeRateView;
    private TextView backTimeRateView;
    private DetailBean selectedDetail;
    private PlaneDetail departureTrip;
    private PlaneDetail returnTrip;
    private PlaneBkBean bookingResult;
    private BkBean departureBk;
    private BkBean returnBk;
    /**
     * Sum of the two legs' ry_price, set in submitBooking before the booking request and passed on
     * as "totalPrice".
     */
    private double totalPrice;
    /**
     * -1 means no approval; only other values add approval extras to the order screen and
     * "approve_id" to the booking body.
     */
    private int approveId;
    private String approveItemId;
    private PlaneInfoBean approvalDetail;
    private PlaneServiceBean goService;
    private PlaneServiceBean backService;
    /**
     * The same list instance is handed to priceAdapter, so clearing and refilling it here is what
     * the adapter shows after notifyDataSetChanged.
     */
    private List<DetailBean> vendorList = new ArrayList<>();
    private PlaneDetailAdapter priceAdapter;
    /**
     * Request tags built from the class name, e.g.
     * "PlaneDoubleDetailActivity_flight_double_detail" for the price request and
     * "..._flight_double_bk" for booking.
     */
    public final String detailTag = getClass().getSimpleName() + "_flight_double_detail";
    public final String bookTag = getClass().getSimpleName() + "_flight_double_bk";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plane_double_detail);

        // Each read assumes the intent carried extras; getExtras() returns null otherwise and this
        // first call would throw.
        goDate = (CalendarDate) getIntent().getExtras().get("CalendarDate");
        returnDate = (CalendarDate) getIntent().getExtras().get("endCalendarDate");
        fromCity = (City) getIntent().getExtras().get("from");
        toCity = (City) getIntent().getExtras().get("togo");
        goService = (PlaneServiceBean) getIntent().getExtras().get("");
        backService = (PlaneServiceBean) getIntent().getExtras().get("mBack");
        // Defaults to -1 when the caller sent no approval id.
        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");
        approvalDetail = (PlaneInfoBean) getIntent().getExtras().get("approvalDetail");

        // Views must be bound before loadDetail, because its callback touches loadingView and may
        // call fillDetail.
        releaseVelocityTracker();
        loadDetail();

    }

    private void releaseVelocityTracker() {
        ImageView unrealLineView = (ImageView) findViewById(R.id.unreal_line_view);
        unrealLineView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        backButton = (ImageView) findViewById(R.id.plane_double_detail_back);
        goCityView = (TextView) findViewById(R.id.plane_go_city);
        backCityView = (TextView) findViewById(R.id.plane_back_city);
        goAirlineNameView = (TextView) findViewById(R.id.plane_airline_go_name);
        backAirlineNameView = (TextView) findViewById(R.id.plane_airline_back_name);
        goDateView = (TextView) findViewById(R.id.plane_airline_go_date);
        backDateView = (TextView) findViewById(R.id.plane_airline_back_date);
        goDepTimeView = (TextView) findViewById(R.id.plane_airline_go_gotime);
        backDepTimeView = (TextView) findViewById(R.id.plane_airline_back_gotime);
        goArriveTimeView = (TextView) findViewById(R.id.plane_airline_go_backtime);
        backArriveTimeView = (TextView) findViewById(R.id.plane_airline_back_backtime);
        goDepAirportView = (TextView) findViewById(R.id.plane_go_go_airport);
        goArriveAirportView = (TextView) findViewById(R    .id.plane_go_back_airport);
        backDepAirportView = (TextView) findViewById(R.id.plane_back_go_airport);
        backArriveAirportView = (TextView) findViewById(R.id.plane_back_back_airport);
        priceListView = (ListView) findViewById(R.id.plane_double_detail_disprice);

        backLogoView = (ImageView) findViewById(R.id.plane_airline_back_logo);
        goLogoView = (ImageView) findViewById(R.id.plane_airline_go_logo);
        goRemainingView = (TextView) findViewById(R.id.go_remaining);
        backRemainingView = (TextView) findViewById(R.id.back_remaining);
        goThroughView = (TextView) findViewById(R.id.go_through);
        backThroughView = (TextView) findViewById(R.id.back_through);
        goTimeRateView = (TextView) findViewById(R.id.go_time_rate);
        backTimeRateView = (TextView) findViewById(R.id.back_time_rate);
        loadingView = (ImageView) findViewById(R.id.loading_backgroud);
        backButton.setOnClickListener(this);
    }

    private void fillDetail() {
        // Name and flight number are joined with no separator, e.g. "Air X" and "AX123" give "Air
        // XAX123"; the airport and terminal lines below join the same way.
        goAirlineNameView.setText(departureTrip.airline_name + departureTrip.flight_no);
        backAirlineNameView.setText(returnTrip.airline_name + returnTrip.flight_no);
        goDateView.setText(departureTrip.dept_date);
        backDateView.setText(returnTrip.dept_date);
        goDepTimeView.setText(departureTrip.start_time);
        backDepTimeView.setText(returnTrip.start_time);
        goArriveTimeView.setText(departureTrip.end_time);
        backArriveTimeView.setText(returnTrip.end_time);
        goDepAirportView.setText(departureTrip.dept_airport + departureTrip.dept_terminal);
        goArriveAirportView.setText(departureTrip.arrive_airport + departureTrip.arrive_terminal);
        backDepAirportView.setText(returnTrip.dept_airport + returnTrip.dept_terminal);
        backArriveAirportView.setText(returnTrip.arrive_airport + returnTrip.arrive_terminal);
        goLogoView.setImageResource(FlightListUtils.getAirlineLogo(departureTrip.airline_name));
        backLogoView.setImageResource(FlightListUtils.getAirlineLogo(returnTrip.airline_name));

        // -----------------底部-------------------
        goCityView.setText(fromCity.short_name);
        backCityView.setText(toCity.short_name);
        // String concatenation turns the value into text; if the field is numeric, passing it
        // straight to setText would make it a resource id.
        goTimeRateView.setText("" + departureTrip.correct);
        backTimeRateView.setText("" + returnTrip.correct);
        // The adapter exists only after a load that filled both trips, which is why loadDetail
        // checks priceAdapter for null before notifying it.
        priceAdapter = new PlaneDetailAdapter(this, vendorList);
        priceListView.setAdapter(priceAdapter);
    }


    public void loadDetail() {
        // Query values are appended as they are; category=2 matches the "category" sent in the
        // booking body.
        final String getUrl = "departure_code=" + goService.dpt + "&arrive_code=" + goService.arr
                + "&category=2&departure_at=" + goDate.yyyy_MM_dd + "&return_at="
                + returnDate.yyyy_MM_dd + "&departure_no=" + goService.flightNum + "&return_no=" + backService.flightNum;
        String getPrice = ApiUrls.flightPriceUrl + getUrl;
        GetRequest getPriceRequest = RequestFactory.get(getPrice).tag(detailTag);
        getPriceRequest.execute(new DialogCallback<ResultResponse<PlaneDetailBean>>(this,"") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<PlaneDetailBean>> response) {
                // Cleared before the null check, so a response without data leaves the fare list
                // empty.
                vendorList.clear();
                PlaneDetailBean planeInfo = response.body().data;
                if (planeInfo != null) {
                    if (planeInfo.departure_trip != null) {
                        // A missing leg keeps whatever trip was stored before rather than clearing
                        // it.
                        departureTrip = planeInfo.departure_trip;
                    }
                    if (planeInfo.return_trip != null) {
                        returnTrip = planeInfo.return_trip;
                    }
                    // addAll needs vendors to be non-null whenever data is present.
                    vendorList.addAll(planeInfo.vendors);
                    if (priceAdapter != null) {
                        priceAdapter.notifyDataSetChanged();
                    }
                }
                // The loading overlay is hidden after any successful response, even one with no
                // data.
                loadingView.setVisibility(View.GONE);
                // Views are filled only when both legs are known; otherwise they stay blank and no
                // adapter is attached.
                if (departureTrip != null && returnTrip != null) {
                    fillDetail();
                }
            }
            @Override
            public void onError(HttpResponse<ResultResponse<PlaneDetailBean>> response) {
                // A failed load closes the screen, since there is nothing to show.
                ToastUtils.show(PlaneDoubleDetailActivity.this, response.getException().getMessage());
                finish();
            }
        });
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.plane_double_detail_back:
                finish();
                break;
            default:
                break;
        }
    }

    public void submitBooking(DetailBean detail) {
        // E.g. outbound ry_price 520.0 and return ry_price 480.0 give totalPrice 1000.0.
        totalPrice = detail.departure_vendor.ry_price + detail.return_vendor.ry_price;
        // Must be set before the next statement, because onResetClicked reads selectedDetail while
        // the request body is built.
        selectedDetail = detail;
        final PostRequest getPriceRequest = RequestFactory.post(ApiUrls.flightBkUrl).tag(bookTag)
                .upJson(onResetClicked());
        getPriceRequest.execute(new DialogCallback<ResultResponse<PlaneBkBean>>(this,"") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<PlaneBkBean>> response) {
                // A null body leaves departureBk and returnBk as they were, yet onSureClicked
                // still opens the order screen.
                bookingResult = response.body().data;
                if (bookingResult != null) {
                    if (bookingResult.departure_trip != null)
                        departureBk = bookingResult.departure_trip;
                    if (bookingResult.return_trip != null)
                        returnBk = bookingResult.return_trip;
                }
                onSureClicked();
            }

            @Override
            public void onError(HttpResponse<ResultResponse<PlaneBkBean>> response) {
                // Unlike a failed load, a failed booking keeps the screen open so another fare can
                // be chosen.
                ToastUtils.show(PlaneDoubleDetailActivity.this, response.getException().getMessage());
            }

        });
    }

    public void onSureClicked() {
        Intent intent = new Intent(this, PlaneDoubleOrderActivity.class);
        intent.putExtra("CalendarDate", goDate);
        intent.putExtra("endCalendarDate", returnDate);
        intent.putExtra("from", fromCity);
        intent.putExtra("togo", toCity);
        intent.putExtra("", departureBk);
        intent.putExtra("", returnBk);
        intent.putExtra("", goService);
        intent.putExtra("mBack", backService);
        intent.putExtra("totalPrice", totalPrice);
        intent.putExtra("reserve", selectedDetail);
        intent.putExtra("goDetail", departureTrip);
        intent.putExtra("backDetail", returnTrip);
        // Approval extras are forwarded only for an approval-driven booking.
        if (approveId != -1) {
            intent.putExtra("approve_id", approveId);
            intent.putExtra("approve_item_id", approveItemId);
            intent.putExtra("approvalDetail", approvalDetail);
        }
        startActivity(intent);
    }

    /**
     * Builds the booking body: one object per leg with the vendor's price and policy fields plus
     * the trip's carrier, flight and time fields, then approve_id when set and category "2".
     * Prices go in as strings through "" + value. Reads selectedDetail, departureTrip and
     * returnTrip, which must all be non-null.
     */
    public String onResetClicked() {
        final JSONObject json = new JSONObject();
        final JSONObject departure_bk = new JSONObject();
        final JSONObject return_bk = new JSONObject();
        try {
            departure_bk.put("ticket_price", "" + selectedDetail.departure_vendor.vppr);
            departure_bk.put("bare_price", "" + selectedDetail.departure_vendor.barePrice);
            departure_bk.put("price", "" + selectedDetail.departure_vendor.price);
            departure_bk.put("base_price", "" + selectedDetail.departure_vendor.basePrice);
            departure_bk.put("businessExt", selectedDetail.departure_vendor.businessExt);
            departure_bk.put("tag", selectedDetail.departure_vendor.bprtag);
            departure_bk.put("cabin", selectedDetail.departure_vendor.cabin);
            departure_bk.put("policy_type", selectedDetail.departure_vendor.policyType);
            departure_bk.put("policy_id", selectedDetail.departure_vendor.policyId);
            departure_bk.put("wrapper_id", selectedDetail.departure_vendor.wrapperId);
            departure_bk.put("client", selectedDetail.departure_vendor.domain);
            departure_bk.put("carrier", departureTrip.carrier);
            departure_bk.put("flight_num", departureTrip.flight_no);
            departure_bk.put("from", departureTrip.dep_code);
            departure_bk.put("", departureTrip.arrive_code);
            departure_bk.put("start_time", departureTrip.dept_date);
            departure_bk.put("", departureTrip.start_time);
            departure_bk.put("ticket_origin", selectedDetail.departure_vendor.ticket_origin);
            departure_bk.put("code_share", departureTrip.code_share);
            // A null office_code becomes "" so the key stays in the JSON, because JSONObject.put
            // with a null value removes the key instead of storing it.
            departure_bk.put("office_code", StringUtils.isEmpty(selectedDetail.departure_vendor.office_code) ? "" : selectedDetail.departure_vendor.office_code);

            return_bk.put("ticket_price", "" + selectedDetail.return_vendor.vppr);
            return_bk.put("bare_price", "" + selectedDetail.return_vendor.barePrice);
            return_bk.put("price", "" + selectedDetail.return_vendor.price);
            return_bk.put("base_price", "" + selectedDetail.return_vendor.basePrice);
            return_bk.put("businessExt", selectedDetail.return_vendor.businessExt);
            return_bk.put("tag", selectedDetail.return_vendor.bprtag);
            return_bk.put("cabin", selectedDetail.return_vendor.cabin);
            return_bk.put("policy_type", selectedDetail.return_vendor.policyType);
            return_bk.put("policy_id", selectedDetail.return_vendor.policyId);
            return_bk.put("wrapper_id", selectedDetail.return_vendor.wrapperId);
            return_bk.put("client", selectedDetail.return_vendor.domain);
            return_bk.put("carrier", returnTrip.carrier);
            return_bk.put("flight_num", returnTrip.flight_no);
            return_bk.put("from", returnTrip.dep_code);
            return_bk.put("", returnTrip.arrive_code);
            return_bk.put("start_time", returnTrip.dept_date);
            return_bk.put("", returnTrip.start_time);
            return_bk.put("ticket_origin", selectedDetail.return_vendor.ticket_origin);
            return_bk.put("code_share", returnTrip.code_share);
            return_bk.put("office_code", StringUtils.isEmpty(selectedDetail.return_vendor.office_code) ? "" : selectedDetail.return_vendor.office_code);
            // If a put throws JSONException, the catch below still lets the fields added so far be
            // serialized and sent.
            json.put("departure_bk", departure_bk);
            if (approveId != -1) {
                json.put("approve_id", "" + approveId);
            }
            json.put("return_bk", return_bk);
            json.put("category", "2");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }
}
