/*
 * Second step of international round-trip booking: the outbound flight is already chosen, and this
 * screen lists return options. Candidate fares and filter data are read back from preferences as
 * JSON, and the chosen outbound is summarised at the top. applyFilters rebuilds the visible list
 * from sourceList using the filter dialog's current choices. When a choice arrives through
 * onFlightSelected, the fare is checked with a GET request; on a non-null result the detail
 * activity opens with the search context and any approval data.
 */
package com.elrevex.enterprisehouse100.flight.international.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.flight.international.adapter.FlightServiceAdapter;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightServiceBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightServiceResultBean;
import com.elrevex.enterprisehouse100.flight.international.bean.FlightServiceVerifyBean;
import com.elrevex.enterprisehouse100.flight.international.dialog.FlightFiltrationDialog;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 国际机票往返--选择返程。去程已在列表页选定，候选报价由列表页存入偏好设置
 */
public class FlightDoubleServiceActivity extends BaseActivity {
    private CalendarDate startDate, endDate;
    private City fromCity, togoCity;
    private String cabinType;
    /**
     * Set to -1 when the intent carries no approve_id. openDetailPage forwards the approval extras
     * only for other values.
     */
    private int approveId;
    private String approveItemId;
    private FlightOrderBean approvalOrder;
    private FlightServiceBean serviceBean;
    private FlightFiltrationDialog filterDialog;
    private FlightServiceResultBean selectedResult;
    private FlightServiceAdapter resultAdapter;
    private ListView listView;
    // 候选的往返报价（去程相同），及筛选后显示的列表
    private List<FlightServiceResultBean> sourceList = new ArrayList<>();
    /**
     * The backing list of resultAdapter. applyFilters clears and refills this same instance so the
     * adapter keeps seeing it.
     */
    private List<FlightServiceResultBean> flightList = new ArrayList<>();
    /**
     * Tag attached to the price-check request, built from the class name.
     */
    public final String verifyPriceTag = getClass().getSimpleName() + "_intl_double_verify_price";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight_double_service);
        startDate = (CalendarDate) getIntent().getExtras().get("startDate");
        endDate = (CalendarDate) getIntent().getExtras().get("endDate");
        fromCity = (City) getIntent().getExtras().get("fromCity");
        togoCity = (City) getIntent().getExtras().get("togoCity");
        cabinType = getIntent().getStringExtra("cabinType");
        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");
        approvalOrder = (FlightOrderBean) getIntent().getExtras().get("approvalDetail");

        // If the stored JSON yields nothing, sourceList stays empty. The outbound summary is then
        // skipped and the empty view is shown.
        FlightServiceResultBean[] trips = JsonUtils.fromJson(PreferenceUtil.getRoundTripFlights(this), FlightServiceResultBean[].class);
        if (trips != null) {
            sourceList.addAll(Arrays.asList(trips));
        }
        serviceBean = JsonUtils.fromJson(PreferenceUtil.getFlightServiceData(this), FlightServiceBean.class);

        new ToolbarHelper(this).setTitleWithRightText("返: " + cityName(togoCity) + "-" + cityName(fromCity), R.mipmap.icon_back_black_2,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, "筛选", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // filterDialog is created further down in onCreate, before any click can
                        // reach this listener.
                        filterDialog.show();
                    }
                });
        // showGoTrip reads sourceList, so it runs after the stored fares are loaded.
        showGoTrip();
        filterDialog = new FlightFiltrationDialog(this, serviceBean, true);
        listView = (ListView) findViewById(R.id.double_service_list);
        resultAdapter = new FlightServiceAdapter(this, flightList, true);
        listView.setAdapter(resultAdapter);
        // applyFilters reads filterDialog and resultAdapter, so it must come after both are
        // created.
        applyFilters();
    }

    // "A/B" 显示为 "A"
    private static String cityName(City city) {
        if (city == null || city.short_name == null) return "";
        return city.short_name.split("/")[0];
    }

    /**
     * 已选去程：日期、时间和航班
     */
    private void showGoTrip() {
        TextView goText = (TextView) findViewById(R.id.double_service_go);
        TextView dateText = (TextView) findViewById(R.id.double_service_date);
        if (endDate != null) {
            dateText.setText("返程日期 " + endDate.MM_dd + " " + DateUtils.getWeekdayName(endDate));
        }
        // The outbound summary is taken from the first candidate. With no candidate, or no
        // segments, only the return-date line is filled.
        if (sourceList.isEmpty() || sourceList.get(0).getGoTrip() == null) return;
        List<FlightServiceResultBean.TripBean.FlightSegmentsBean> segments = sourceList.get(0).getGoTrip().getFlightSegments();
        if (segments == null || segments.isEmpty()) return;
        FlightServiceResultBean.TripBean.FlightSegmentsBean first = segments.get(0);
        FlightServiceResultBean.TripBean.FlightSegmentsBean last = segments.get(segments.size() - 1);
        // Departure comes from the first segment and arrival from the last, so a connecting
        // outbound shows its whole span.
        goText.setText("已选去程: " + first.getDepDate() + " " + first.getDepTime() + "-" + last.getArrTime()
                + " " + first.getCarrierShortName() + first.getFlightNum());
    }

    /**
     * 按价格排序并应用筛选弹框的条件（返程）
     */
    public void applyFilters() {
        // A copy is passed so sourceList keeps its stored order whatever sortFlights does to its
        // argument. Each call re-derives the list from sourceList, so successive filter changes
        // never stack on one another.
        List<FlightServiceResultBean> sorted = FlightListUtils.sortFlights(new ArrayList<>(sourceList), 1, false, 1);
        List<FlightServiceResultBean> filtered = FlightListUtils.filterFlights(sorted,
                filterDialog.isDirectOnly(), filterDialog.getSelectedTime(), filterDialog.getSelectedReturnTime(),
                filterDialog.getSelectedDepartAirport(), filterDialog.getSelectedArriveAirport(),
                filterDialog.getSelectedAirline(), filterDialog.getSelectedTransitCity(), 1);
        flightList.clear();
        // A null filter result leaves the list empty and shows the empty view.
        if (filtered != null) {
            flightList.addAll(filtered);
        }
        resultAdapter.notifyDataSetChanged();
        findViewById(R.id.double_service_empty).setVisibility(flightList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * 选择了返程，验价后进入往返详情页
     */
    public void onFlightSelected(FlightServiceResultBean result) {
        // Kept in a field because openDetailPage, called from the asynchronous callback, puts it
        // into the intent.
        selectedResult = result;
        RequestFactory.get(ApiUrls.internationalSearchPriceUrl)
                .params("flight_code", selectedResult.getFlightCode())
                .params("dep_city", fromCity.short_name)
                .params("arr_city", togoCity.short_name)
                .params("dep_date", startDate.yyyy_MM_dd)
                .params("ret_date", endDate.yyyy_MM_dd)
                .params("cabin_level", cabinType)
                .tag(verifyPriceTag)
                .execute(new DialogCallback<ResultResponse<FlightServiceVerifyBean>>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<FlightServiceVerifyBean>> response) {
                        FlightServiceVerifyBean verify = response.body().data;
                        // A response without data opens nothing and shows no message.
                        if (verify != null) {
                            openDetailPage(verify);
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<FlightServiceVerifyBean>> response) {
                        // The error dialog shows the message of the exception carried by the
                        // failed response.
                        DialogUtils.showDialog(FlightDoubleServiceActivity.this, response.getException().getMessage());
                    }
                });
    }

    private void openDetailPage(FlightServiceVerifyBean verify) {
        Intent intent = new Intent(this, FlightDoubleDetailActivity.class);
        intent.putExtra("ServiceResult", selectedResult);
        intent.putExtra("Verify", verify);
        intent.putExtra("fromCity", fromCity);
        intent.putExtra("togoCity", togoCity);
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        intent.putExtra("cabinType", cabinType);
        // The approval extras are forwarded only when an approval was passed in, so the next
        // screen sees the same absence.
        if (approveId != -1) {
            intent.putExtra("approve_id", approveId);
            intent.putExtra("approve_item_id", approveItemId);
            intent.putExtra("approvalDetail", approvalOrder);
        }
        startActivity(intent);
    }
}
