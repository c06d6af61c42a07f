/*
 * Runs the flight-change screen for an existing order: it shows the original flight and its
 * passengers, takes a change reason, a new date and a new flight, and then hands the choice to
 * PlaneNewInfoActivity. Control moves through activity results. The reason picker answers under
 * code 100. The date picker answers under 200, which starts the change search. A non-empty segment
 * list then opens PlaneChangeAirlineActivity under 300, whose result fills changeFlight and
 * changePassengers and redraws the new-flight section. The steps share causeIndex, startDate,
 * changeFlight, changePassengers and selectedCount.
 */
package com.elrevex.enterprisehouse100.flight.inland.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ActivityStack;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.flight.inland.adapter.ChangePassengerAdapter;
import com.elrevex.enterprisehouse100.flight.inland.adapter.PassengerAdapter;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneChangeBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneChangeFlightBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneChangePsBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoPassenger;
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneRefundTgqBean;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightListUtils;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarPicker;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.ImageLoader;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.view.MyListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the click listener for every tappable view, so onClick tells them apart by
 * view id.
 */
public class PlaneChangeActivity extends BaseActivity implements View.OnClickListener {
    private ImageView
            backButton,//返回按钮
            airlineIcon,//原航班-航司
            airlineIconNew;//新航班-航司
    private TextView
            changeCause,
            fromCity,
            newAirport,
            totalPrice,
            airlineName,
            originalAirport,
            airlineNameNew;
    private EditText changeCauseEdit;
    private MyListView passengerList;
    private ChangePassengerAdapter changePassengerAdapter;
    private PassengerAdapter passengerAdapter;
    /**
     * Position of the chosen reason in refundReasons; starts at the first entry and is replaced by
     * the reason picker's result.
     */
    private int causeIndex = 0;
    private TextView detailTime;
    /**
     * startDate is the departure date the user picked; newDate is the arrival date derived from it
     * in showChangeInfo.
     */
    private CalendarDate startDate,newDate;//起飞日期
    private PlaneInfoBean orderInfo;
    private TextView startDateText;
    private String causeText;
    private TextView startDateNew;
    private PlaneChangeBean changeBean;
    /**
     * Order passengers; the same list object is given to both adapters, and syncPassengers reads
     * its isSelect flags.
     */
    private List<PlaneInfoPassenger> passengers = new ArrayList<>();
    private String causeCode;
    private PlaneChangeFlightBean changeFlight;
    private TextView detailTimeNew;
    private TextView confirmButton;
    private TextView selectAirlineButton;
    private ArrayList<PlaneRefundTgqBean> refundReasons = new ArrayList<>();//改签原因
    private String passengerIds;
    private LinearLayout changeNewLayout;
    private LinearLayout changeLayout;
    private TextView cabinPrice, servicePrice, changePrice;
    private LinearLayout changeInfoLayout;
    /**
     * Passengers allowed to change, first filled from the search response and later replaced by
     * the list returned under code 300.
     */
    private ArrayList<PlaneChangePsBean> changePassengers = new ArrayList<>();
    /**
     * Number of change passengers matched to a selected order passenger; it drives the price
     * display and is sent on confirm.
     */
    public int selectedCount = 0;
    private TextView flightCityNew;
    /**
     * Formatted flight duration of the new flight, passed to the new-flight detail screen.
     */
    private String flightTimes;
    private RelativeLayout changeCauseLayout;
    private TextView newTicketSelect;;
    /**
     * Tag attached to the change-search request, built from the runtime class's simple name.
     */
    public final String requestTag = getClass().getSimpleName() + "_flight_change_apply";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageLoader.init(this);
        setContentView(R.layout.activity_plane_change);
        // The order bean must arrive as the "orderData" extra; later steps read orderInfo and its
        // service_order.
        orderInfo = (PlaneInfoBean) getIntent().getExtras().get("orderData");

        // Views are bound first, then the reason list is built, and only then is data bound,
        // because bindData writes causeText into a view that must already exist.
        onResetClicked();
        releaseVelocityTracker();
        bindData();
    }

    /**
     * Looks up every view by id and attaches this activity as the click listener for the seven
     * interactive ones.
     */
    private void onResetClicked() {
        backButton = findViewById(R.id.back);
        airlineIcon = findViewById(R.id.change_airline_icon);
        changeCause = findViewById(R.id.change_cause);
        airlineName = findViewById(R.id.change_airline_name);
        airlineNameNew = findViewById(R.id.change_airline_name_new);
        startDateText = findViewById(R.id.start_data);
        originalAirport = findViewById(R.id.original_airport);
        startDateNew = findViewById(R.id.start_data_new);
        passengerList = findViewById(R.id.change_passenger);
        changeNewLayout = findViewById(R.id.change_new_layout);
        changeLayout = findViewById(R.id.change_layout);
        airlineIconNew = findViewById(R.id.change_airline_icon_new);
        newAirport = findViewById(R.id.new_airport);
        servicePrice = findViewById(R.id.change_service_price);
        cabinPrice = findViewById(R.id.change_cabin_price);
        totalPrice = findViewById(R.id.change_price);
        selectAirlineButton = findViewById(R.id.select_airline_button);
        detailTime = findViewById(R.id.detail_time);
        detailTimeNew = findViewById(R.id.detail_time_new);
        changeInfoLayout = findViewById(R.id.change_info_layout);
        fromCity = findViewById(R.id.fligth_city);
        flightCityNew = findViewById(R.id.fligth_city_new);
        confirmButton = findViewById(R.id.change_comfirm);
        changeCauseLayout = findViewById(R.id.change_cause_layout);
        changeCauseEdit = findViewById(R.id.change_cause_edit);
        newTicketSelect = findViewById(R.id.new_ticket_select);
        backButton.setOnClickListener(this);
        selectAirlineButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        changeLayout.setOnClickListener(this);
        changeNewLayout.setOnClickListener(this);
        newTicketSelect.setOnClickListener(this);
        changeCauseLayout.setOnClickListener(this);
    }

    /**
     * Rebuilds the three change reasons with codes "1", "2" and "3" and makes the first one the
     * default, so causeCode and causeText already have values before the user opens the picker.
     */
    private void releaseVelocityTracker() {
        if (refundReasons == null) {
            refundReasons = new ArrayList<>();
        }
        refundReasons.clear();
        // Each loop pass fills one bean by index, so the list order matches the codes: position 0
        // holds code "1".
        for (int i = 0; i < 3; i++) {
            PlaneRefundTgqBean tgqBean = new PlaneRefundTgqBean();
            switch (i) {
                case 0:
                    tgqBean.code = "1";
                    tgqBean.msg = "我要改变行程计划、我要改航班";
                    break;
                case 1:
                    tgqBean.code = "2";
                    tgqBean.msg = "";
                    break;
                case 2:
                    tgqBean.code = "3";
                    tgqBean.msg = "";
                    break;
                default:
                    break;
            }
            refundReasons.add(tgqBean);
        }

        causeCode = refundReasons.get(0).code;
        causeText = refundReasons.get(0).msg;
    }

    /**
     * Fills the original-flight section from orderInfo.service_order and shows the order
     * passengers through PassengerAdapter.
     */
    private void bindData() {
        //出行人
        startDate = new CalendarDate();
        if (orderInfo != null && orderInfo.service_order != null) {
            // The list is cleared and refilled in place rather than replaced, so an adapter that
            // already holds it sees the new contents after notifyDataSetChanged.
            if (passengers == null) {
                passengers = new ArrayList<>();
            }
            passengers.clear();
            if (orderInfo.service_order.flight_order_passengers != null && orderInfo.service_order.flight_order_passengers.size() > 0) {
                passengers.addAll(orderInfo.service_order.flight_order_passengers);
            }
            if (passengerAdapter == null) {
                passengerAdapter = new PassengerAdapter(activityContext, passengers);
            } else {
                passengerAdapter.notifyDataSetChanged();
            }
            // The adapter is set again on each call because showChangeInfo may have swapped in
            // ChangePassengerAdapter on the same list view.
            passengerList.setAdapter(passengerAdapter);

            // dept_date must be year-month-day separated by '-'. The three parts are parsed as
            // integers for the weekday lookup, and the text shows "month-day weekday time". A
            // shorter or non-numeric date throws here.
            String[] time = orderInfo.service_order.dept_date.split("-");
            startDateText.setText(time[1] + "-" + time[2] + " " + DateUtils.getWeekdayName(Integer.parseInt(time[0]), Integer.parseInt(time[1]), Integer.parseInt(time[2])) + " " + orderInfo.service_order.dept_time);
            originalAirport.setText(orderInfo.service_order.dept_airport + orderInfo.service_order.dept_terminal + "-" + orderInfo.service_order.arr_airport + orderInfo.service_order.arr_terminal);
            airlineIcon.setImageResource(FlightListUtils.getAirlineLogo(orderInfo.service_order.flight_real_com));
            airlineName.setText(RuleTextUtil.cleanRuleText(orderInfo.service_order.flight_real_com) + orderInfo.service_order.flight_real_num);
            fromCity.setText(orderInfo.service_order.dept_city + "-" + orderInfo.service_order.arr_city);
        }
        changeCause.setText(causeText);
        // The duration row is hidden when the order has no flight_times text.
        if (StringUtils.isNotEmpty(orderInfo.service_order.flight_times)) {
            detailTime.setVisibility(View.VISIBLE);
            detailTime.setText(orderInfo.service_order.flight_times);
        } else {
            detailTime.setVisibility(View.GONE);
        }
    }

    @Instrumented
    @Override
    public void onClick(View v) {
        // Passes the click to the VdsAgent hook before it is handled.
        VdsAgent.onClick(this, v);
        Intent intent;
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.change_layout:
                intent = new Intent(this, PlaneShowDetailActivity.class);
                intent.putExtra("infoData", orderInfo.service_order);
                startActivity(intent);
                break;
            case R.id.change_new_layout:
                intent = new Intent(this, PlaneNewShowDetailActivity.class);
                intent.putExtra("flight_city", orderInfo.service_order.dept_city + "-" + orderInfo.service_order.arr_city);
                intent.putExtra("start_date", startDate);
                intent.putExtra("end_date", newDate);
                intent.putExtra("change_data", changeFlight);
                intent.putExtra("flight_times", flightTimes);
                startActivity(intent);
                break;
            case R.id.change_cause_layout:
                intent = new Intent(this, RefundCauseActivity.class);
                intent.putExtra("reasons", refundReasons);
                intent.putExtra("index", causeIndex);
                intent.putExtra("flag", 1);
                // Sends the whole reason list and the current index; the answer comes back in
                // onActivityResult under code 100.
                startActivityForResult(intent, 100);
                break;
            case R.id.new_ticket_select:
            case R.id.select_airline_button:
                // Both the "select flight" button and the new-ticket view open the date picker
                // from startDate; its result under code 200 starts the change search.
                CalendarPicker.start(this, 180, startDate, 200);
                break;
            case R.id.change_comfirm:
                // Rebuilt on each press as a comma-joined list of the ids of the selected change
                // passengers. For example, ids 12 and 15 give "12,15,".
                passengerIds = "";
                if (changePassengers != null && changePassengers.size() > 0) {
                    for (int i = 0; i < changePassengers.size(); i++) {
                        if (changePassengers.get(i).isSelect) {
                            passengerIds += changePassengers.get(i).id + ",";
                        }
                    }
                }
                // Checks run in order: a new flight must be chosen, at least one passenger
                // selected, and the reason text filled in. Only the first failing check shows a
                // dialog.
                if (changeFlight == null) {
                    DialogUtils.showDialog(this,
                            "",
                            "");
                } else if (StringUtils.isEmpty(passengerIds)) {
                    DialogUtils.showDialog(this,
                            "",
                            "");
                } else if (StringUtils.isEmpty(changeCauseEdit.getText().toString())) {
                    DialogUtils.showDialog(this,
                            "",
                            "");
                } else {
                    // ActivityStack is asked to finish any PlaneNewInfoActivity before a new one
                    // is opened.
                    ActivityStack.getInstance().finishActivity(PlaneNewInfoActivity.class);
                    intent = new Intent(this, PlaneNewInfoActivity.class);
                    intent.putExtra("",
                            passengerIds.substring(0, passengerIds.length() - 1));//出行人id
                    intent.putExtra("keyword", changeCauseEdit.getText().toString());//改签原因
                    // The reason id is taken from refundReasons at causeIndex, not from causeCode.
                    intent.putExtra("cause_id", refundReasons.get(causeIndex).code);//改签原因id
                    intent.putExtra("psNum", selectedCount);//乘机人数量
                    intent.putExtra("", changeFlight);//新航班数据
                    intent.putExtra("order_no", orderInfo.no);//订单号
                    intent.putExtra("", startDate);//出行日期
                    intent.putExtra("tag", true);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 carries the reason picker's answer. The index, text and code are copied only
        // when the result intent is present.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (data != null) {
                causeIndex = data.getIntExtra("index", 0);
                causeText = data.getStringExtra("reasonsText");
                causeCode = data.getStringExtra("reasonsCode");//改签原因id
                changeCause.setText(causeText);
            }
        } else if (requestCode == 200 && resultCode == RESULT_OK) {
            // Code 200 carries a list of CalendarDate; the first one becomes the change date, and
            // the search request is sent right away.
            startDate = ((ArrayList<CalendarDate>) data.getExtras().get("CalendarDate")).get(0);
            onSureClicked();
        } else if (requestCode == 300 && resultCode == RESULT_OK) {
            changeFlight = (PlaneChangeFlightBean) data.getExtras().get("");
            // Code 300 replaces the list reference itself, so the adapter is updated through
            // setData in showChangeInfo.
            changePassengers = (ArrayList<PlaneChangePsBean>) data.getExtras().get("passenger");
            // Matching must run before showChangeInfo, because it recomputes selectedCount, which
            // updatePrices reads.
            syncPassengers();
            startDate = (CalendarDate) data.getExtras().get("CalendarDate");
            // changeBean is read here from this activity's own launch intent under the "data"
            // extra, replacing the value kept from the search response.
            changeBean = (PlaneChangeBean) getIntent().getExtras().get("data");
            showChangeInfo();
        }
    }

    /**
     * For each change passenger, looks for order passengers with the same name and birthday. It
     * copies the order passenger's card number onto it and, when that order passenger is selected,
     * marks it selected and counts it.
     */
    private void syncPassengers() {
        //同步乘机人与订单乘客信息
        selectedCount = 0;
        // A null list from the result becomes an empty one, leaving selectedCount at 0 so no
        // prices are shown.
        if (changePassengers == null) {
            changePassengers = new ArrayList<>();
        } else {
            for (int i = 0; i < changePassengers.size(); i++) {
                for (int j = 0; j < passengers.size(); j++) {
                    if (changePassengers.get(i).name.equals(passengers.get(j).name) && changePassengers.get(i).birthday.equals(passengers.get(j).birthday)) {
                        changePassengers.get(i).newCardNum = passengers.get(j).card_no;
                        if (passengers.get(j).isSelect) {
                            changePassengers.get(i).isSelect = true;
                            selectedCount++;
                        }
                    }
                }
            }
        }
    }

    private void showChangeInfo() {
        // With a chosen flight, the select button is swapped for the new-flight and price
        // sections. Without one, the opposite holds.
        if (changeFlight != null) {//展示改签航班信息
            selectAirlineButton.setVisibility(View.GONE);
            changeNewLayout.setVisibility(View.VISIBLE);
            changeInfoLayout.setVisibility(View.VISIBLE);
            newAirport.setText(trimPlaceholder(changeFlight.startPlace) + changeFlight.dptTerminal + "-" + trimPlaceholder(changeFlight.endPlace) + changeFlight.arrTerminal);
            airlineIconNew.setImageResource(FlightListUtils.getAirlineLogo(changeFlight.flight));
            airlineNameNew.setText(changeFlight.flight + changeFlight.flightNo);
            // Runs after the price section is made visible, so updatePrices has the final say and
            // hides it again when no passenger is selected.
            updatePrices();
            flightCityNew.setText(orderInfo.service_order.dept_city + "-" + orderInfo.service_order.arr_city);
            //出发时间早于到达时间为同一天，否则为次日到达
            if (StringUtils.isNotEmpty(changeFlight.startTime) && StringUtils.isNotEmpty(changeFlight.endTime) && startDate != null) {
                newDate = new CalendarDate();
                // Compares zero-padded "HH:mm" strings as text. For example, "22:30" against
                // "01:10" is not smaller, so the arrival date is set to the next day.
                if (changeFlight.startTime.compareTo(changeFlight.endTime) < 0) {
                    newDate.setYear(startDate.getYear());
                    newDate.setMonth(startDate.getMonth());
                    newDate.setDay(startDate.getDay());
                    startDateNew.setText(startDate.MM_dd + " " + DateUtils.getWeekdayName(startDate) + " " + changeFlight.startTime);
                } else {
                    newDate.setYear(startDate.getYear());
                    newDate.setMonth(startDate.getMonth());
                    newDate.setDay(startDate.getDay());
                    // Arrival on the next day is built by copying startDate and adding one to the
                    // day field.
                    newDate.setDay(newDate.getDay() + 1);
                    startDateNew.setText(startDate.MM_dd + " " + DateUtils.getWeekdayName(startDate) + " " + changeFlight.startTime);
                }
            }
            // The adapter is built once with both lists; later calls only hand it the newest
            // change-passenger list.
            if (changePassengerAdapter == null) {
                changePassengerAdapter = new ChangePassengerAdapter(this, changePassengers, passengers);
            } else {
                changePassengerAdapter.setData(changePassengers);
            }
            passengerList.setAdapter(changePassengerAdapter);
            //航班飞行信息
            if (StringUtils.isNotEmpty(changeFlight.startTime) && StringUtils.isNotEmpty(changeFlight.endTime)) {
                // Both times are placed on startDate's day with ":00" seconds added to form a full
                // date-time before parsing to milliseconds.
                long start = DateUtils.parseDateTimeMillis(startDate.yyyy_MM_dd + " " + changeFlight.startTime + ":00");
                long end = DateUtils.parseDateTimeMillis(startDate.yyyy_MM_dd + " " + changeFlight.endTime + ":00");
                // Worked example: departure 22:30 and arrival 01:10 give start greater than end. A
                // day (86,400,000 ms) is added to end, and the duration becomes 9,600,000 ms, or 2
                // h 40 min.
                if (start > end) {//出发晚于到达，为次日到达
                    end += (24 * 60 * 60 * 1000);
                }
                flightTimes = DateUtils.formatMillisDuration((end - start));
                if (flightTimes.contains("")) {
                    flightTimes = flightTimes.replace("", "");
                }
                // The duration row is shown only when formatting produced text; otherwise its
                // visibility is left as it was.
                if (StringUtils.isNotEmpty(flightTimes)) {
                    detailTimeNew.setVisibility(View.VISIBLE);
                    detailTimeNew.setText(flightTimes);
                }
            } else {
                detailTimeNew.setVisibility(View.GONE);
            }
        } else {//不展示改签信息
            changeInfoLayout.setVisibility(View.GONE);
            selectAirlineButton.setVisibility(View.VISIBLE);
            changeNewLayout.setVisibility(View.GONE);
        }
    }

    //更新价格
    public void updatePrices() {
        // Shows the price section only when at least one passenger is selected. One passenger
        // shows the per-person fees and total as they are.
        if (selectedCount == 0) {
            changeInfoLayout.setVisibility(View.GONE);
        } else {
            changeInfoLayout.setVisibility(View.VISIBLE);
            if (selectedCount == 1) {
                cabinPrice.setText("" + changeFlight.upgradeFee);//升舱费
                servicePrice.setText("" + changeFlight.gqFee);//服务费
                totalPrice.setText("" + changeFlight.allFee);//总计
            } else {
                // For several passengers, the per-person upgrade and service fees are shown with
                // the count appended. The total is multiplied, so allFee 150 with 2 passengers
                // passes 300 to formatPrice.
                cabinPrice.setText("" + changeFlight.upgradeFee + "" + selectedCount);
                servicePrice.setText("" + changeFlight.gqFee + "" + selectedCount);
                totalPrice.setText("" + StringUtils.formatPrice(changeFlight.allFee * selectedCount));
            }
        }
    }


    /**
     * 检查数据字符串，如果为空，则返回""，如果包含字符串，去掉
     *
     * @param mdata 需要去掉字符串内容的数据
     * @return 去掉字符串内容后的数据
     */
    private String trimPlaceholder(String mdata) {
        String result = "";
        // Input that StringUtils.isEmpty reports as empty returns ""; any other input goes through
        // the replace below.
        if (StringUtils.isEmpty(mdata)) {
            result = "";
        } else {
            if (mdata.contains("")) {
                result = mdata.replace("", "");
            } else {
                result = mdata;
            }
        }
        return result;
    }

    /**
     * Sends the change search for the order on the picked date with the current reason code. The
     * response arrives in the callbacks below.
     */
    public void onSureClicked(){//改签-下一步
        GetRequest<ResultResponse<PlaneChangeBean>> param = RequestFactory.<ResultResponse<PlaneChangeBean>>get(ApiUrls.changeSearchUrl)
                .tag(requestTag)
                .params("order_no", orderInfo.no)
                .params("change_date", startDate.yyyy_MM_dd)
                .params("change_cause_id", refundReasons.get(causeIndex).code);
        param.execute(new DialogCallback<ResultResponse<PlaneChangeBean>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<PlaneChangeBean>> response) {
                // The change-passenger list is cleared or created before filling, so passengers
                // from an earlier search never remain.
                changeBean = response.body().data;
                if (changePassengers == null) {
                    changePassengers = new ArrayList<>();
                } else {
                    changePassengers.clear();
                }
                if (changeBean != null && changeBean.pasenger != null && changeBean.pasenger.size() > 0) {
                    changePassengers.addAll(changeBean.pasenger);
                }
                //是否有改签航班
                if (changeBean != null && changeBean.changeFlightSegmentList != null && changeBean.changeFlightSegmentList.size() > 0) {
                    Intent intent = new Intent(PlaneChangeActivity.this, PlaneChangeAirlineActivity.class);
                    intent.putExtra("causeCode", refundReasons.get(causeIndex).code);
                    intent.putExtra("order_no", orderInfo.no);
                    intent.putExtra("", startDate);
                    intent.putExtra("OrderInfo", orderInfo.service_order);
                    intent.putExtra("data", changeBean);
                    startActivityForResult(intent, 300);
                } else {
                    DialogUtils.showDialog(PlaneChangeActivity.this,
                            "",
                            "");
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<PlaneChangeBean>> response) {
                // A failed request shows the exception's message in a dialog.
                DialogUtils.showDialog(PlaneChangeActivity.this, response.getException().getMessage(), "");
            }
        });
    }
}
