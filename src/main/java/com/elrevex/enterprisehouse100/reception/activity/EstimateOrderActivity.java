/*
 * This is the last step of booking an airport or railway-station transfer. It shows the quote
 * chosen earlier, collects the passenger and remarks, and posts the order. All trip data arrives
 * as Intent extras read once in initData. productId (12 airport pickup, 13 airport drop-off, 14
 * station pickup, 15 station drop-off) decides whether the station or the user's address is the
 * start, both on screen and in buildOrderJson. The passenger and remark fields are filled by child
 * screens and come back through onActivityResult under request codes 200 and 100. Confirm is
 * throttled to once per five seconds, and on success this screen is replaced by the order list and
 * order detail.
 */
package com.elrevex.enterprisehouse100.reception.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ActivityStack;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.express.activity.TipActivity;
import com.elrevex.enterprisehouse100.http.BaseBean;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.reception.bean.Estimate;
import com.elrevex.enterprisehouse100.reception.bean.Reception;
import com.elrevex.enterprisehouse100.reception.recption.bean.PreAddress;
import com.elrevex.enterprisehouse100.reception.recption.bean.UnifiedBase;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;
import com.elrevex.enterprisehouse100.unified.personal.contactform.ContactPicker;
import com.elrevex.enterprisehouse100.unified.remark.ProjectCenter;
import com.elrevex.enterprisehouse100.unified.remark.RemarkActivity;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.TextBorderView;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EstimateOrderActivity extends BaseActivity implements View.OnClickListener {
    private int productId;
    private View tipView;

    /**
     * Use time shown on screen and sent as car_use_time. When it is empty, the order sends the
     * current time instead.
     */
    private String carTime="";

    /**
     * station is the airport or railway station and address is the user's own place. startCity
     * supplies the city id and name for the address side only.
     */
    private UnifiedBase station;
    private UnifiedBase startCity;
    private PreAddress address;
    private Estimate estimate;
    private String flightNo;
    private CalendarDate planeDate;
    private CalendarDate calendarDate;

    private CommonContact contact;
    private TextView nameView;
    private TextView flightView;
    private TextView remarkView;
    private String remarkUse = "";
    private ProjectCenter projectCenter;
    private String remarkMemo = "";
    /**
     * Time of the last confirm that actually sent a request. It is checked against a five-second
     * window to block repeated submits.
     */
    private long lastSubmitTime;
    /**
     * The value is -1 when the intent carries no approve_id. In that case the approve fields are
     * left out of the order JSON.
     */
    private int approveId;
    private String approveItemId;
    /**
     * Request tag built from the class name, giving "EstimateOrderActivity_create_order".
     */
    public final String tag = this.getClass().getSimpleName() + "_create_order";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estimate_order);
        approveId = getIntent().getIntExtra("approve_id",-1);
        approveItemId = getIntent().getStringExtra("approve_item_id");
        initData();
        initViews();
    }

    private void initData(){
        // estimate, station and address must be present in the extras, because initViews and
        // buildOrderJson read their fields directly.
        planeDate = (CalendarDate) getIntent().getExtras().get("CalendarDate_Plane");
        calendarDate = (CalendarDate) getIntent().getExtras().get("CalendarDate");
        carTime = getIntent().getStringExtra("time");
        startCity = (UnifiedBase) getIntent().getExtras().get("city");
        address = (PreAddress) getIntent().getExtras().get("address");
        productId = getIntent().getIntExtra("product_id",-1);
        station = (UnifiedBase) getIntent().getExtras().get("station");
        estimate = (Estimate) getIntent().getExtras().get("Estimate");
        // flightNo is only used for product 12, where initViews upper-cases it for display and
        // buildOrderJson sends it.
        flightNo = getIntent().getStringExtra("flight_no");
        contact = (CommonContact) getIntent().getExtras().get("contact");
    };
    private void initViews(){
        setImmerseLayout((LinearLayout) findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_contain));
        ToolbarHelper helper = new ToolbarHelper(this,true);
        helper.setTitleWithLeftIcon("填写订单", R.mipmap.icon_back_white_2, this);
        helper.titleView.setTextColor(ContextCompat.getColor(this,R.color.white));

        TextView priceTv = (TextView) findViewById(R.id.estimate_order_tv_price);
        LinearLayout priceLayout = (LinearLayout) findViewById(R.id.ll_price_detail);
        TextBorderView makeSureView = (TextBorderView) findViewById(R.id.estimate_order_tbv_comfirm);
        ImageView typeIcon = (ImageView) findViewById(R.id.estimate_order_iv_type);
        TextView titleTv = (TextView) findViewById(R.id.estimate_order_tv_type);
        TextView departCityTv = (TextView) findViewById(R.id.estimate_order_tv_depart);
        TextView arriveCityTv = (TextView) findViewById(R.id.estimate_order_tv_arrive);
        TextView timeTv = (TextView) findViewById(R.id.estimate_order_tv_time);
        TextView flightNoTv = (TextView) findViewById(R.id.estimate_order_tv_hangbanhao);
        TextView ruleTv = (TextView) findViewById(R.id.estimate_order_tv_detail_rule);

        View flightLayout = findViewById(R.id.estimate_order_rl_person);
        View flightTopbar = findViewById(R.id.estimate_order_rl_flight);

        nameView = (TextView) findViewById(R.id.estimate_order_tv_name);
        flightView = (TextView) findViewById(R.id.estimate_order_et_flight);
        remarkView = (TextView) findViewById(R.id.estimate_order_et_remark);
        remarkView.setOnClickListener(this);
        makeSureView.setOnClickListener(this);
        ruleTv.setOnClickListener(this);
        flightLayout.setOnClickListener(this);
        priceLayout.setOnClickListener(this);
        tipView = findViewById(R.id.order_list_ll_top_tip);
        //提示布局
        if (PreferenceUtil.getBoolean(this, "EnterPrise_first_start", "EstimateTip", true)) {
            tipView.setVisibility(View.VISIBLE);
        } else {
            tipView.setVisibility(View.GONE);
        }
        priceTv.setText(StringUtils.formatPrice(estimate.price));
        // Products 12 and 13 use the plane icon and 14 and 15 the train icon. The title is the
        // trip kind plus the car type name; for example, 12 with "Comfort" shows "接机-Comfort". Any
        // other id keeps the icon and title from the layout.
        if (productId == 12) {
            typeIcon.setImageResource(R.mipmap.reception_icon_plane);
            titleTv.setText("接机-" + estimate.carTypeName);
            flightView.setText(flightNo.toUpperCase());
        } else if (productId == 13) {
            typeIcon.setImageResource(R.mipmap.reception_icon_plane);
            titleTv.setText("送机-" + estimate.carTypeName);
        }else if(productId == 14){
            typeIcon.setImageResource(R.mipmap.reception_icon_train);
            titleTv.setText("接站-" + estimate.carTypeName);
        }
        else if(productId == 15){
            typeIcon.setImageResource(R.mipmap.reception_icon_train);
            titleTv.setText("送站-" + estimate.carTypeName);
        }
        // For pickups (12, 14) the trip runs from the station to the user's address. For drop-offs
        // it runs the other way.
        if(productId == 12 || productId == 14){
            departCityTv.setText(station.name);
            arriveCityTv.setText(address.displayname);
        }else{
            departCityTv.setText(address.displayname);
            arriveCityTv.setText(station.name);
        }

        // Only airport pickup appends the flight number to the timing note.
        if(productId == 12){
            flightNoTv.setText("航班到达后用车"+" (航班号:"+flightNo.toUpperCase()+")");
        }else{
            flightNoTv.setText("航班到达后用车");
        }
        timeTv.setText(carTime);
        // The passenger can be pre-filled from the intent. Otherwise the name row stays empty
        // until one is picked.
        if (contact != null) {
            nameView.setText(contact.name + "  " + contact.mobile);
        }
    }
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()){
            case R.id.estimate_order_tbv_comfirm://获取信息生成订单
                // A passenger is required before anything is submitted, since buildOrderJson reads
                // contact.name and contact.mobile.
                if (contact == null) {
                    ToastUtils.show(this, "请选择乘客");
                    return;
                }
                // This code treats -1 from remainingSeconds as "the window has passed"; any other
                // value is shown as the wait in the toast. lastSubmitTime is stamped before the
                // request starts, so even a failed request holds the button for five seconds.
                if (DateUtils.remainingSeconds(lastSubmitTime, 5 * 1000) == -1) {
                    lastSubmitTime = System.currentTimeMillis();
                    createOrder();
                } else {
                    ToastUtils.show(this, "请等待" + DateUtils.remainingSeconds(lastSubmitTime, 5 * 1000) + "秒后再操作");
                }
                break;
            case R.id.estimate_order_rl_person:
                // Request code 200 matches the contact branch of onActivityResult, which reads the
                // picked contacts back.
                ContactPicker.pickContact(this,2,contact,200);
                break;
            case R.id.estimate_order_et_remark://备注信息
                // The current remark values are passed in so the remark screen opens with them. It
                // returns them under the same keys for request code 100.
                Intent intent = new Intent(this, RemarkActivity.class);
                intent.putExtra("title", "接送机备注");
                intent.putExtra("type", 2);
                intent.putExtra("remark_use",remarkUse);
                intent.putExtra("remark_attri",projectCenter);
                intent.putExtra("remark_memo",remarkMemo);
                startActivityForResult(intent,100);
                break;
            case R.id.estimate_order_tv_detail_rule:
                startActivity(new Intent(activityContext, TipActivity.class).putExtra("image", R.mipmap.reception_rule));
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 100 && resultCode == RESULT_OK){
            remarkUse = data.getStringExtra("remark_use");
            projectCenter = (ProjectCenter) data.getExtras().get("remark_attri");
            remarkMemo = data.getStringExtra("remark_memo");
            // The remark line is rebuilt from the category, the project name (empty when no
            // project is chosen) and the memo.
            remarkView.setText(BaseBean.getRemark(remarkUse, projectCenter == null ? "":projectCenter.name, remarkMemo,""));
        }else if(requestCode == 200 && resultCode == RESULT_OK){
            ArrayList<CommonContact> lists = (ArrayList<CommonContact>) data.getExtras().get("CommonContact");
            // Only the first picked contact becomes the passenger.
            contact = lists.get(0);
            if (contact != null) {
                nameView.setText(contact.name + "  " + contact.mobile);
            }
        }
    }

    private void createOrder() {
        // The body is built at call time, so it carries whatever passenger and remarks are set
        // when confirm is pressed.
        PostRequest request = RequestFactory.post(ApiUrls.multiCarsUrl);
        request.tag(tag).upJson(buildOrderJson())
                .execute(new DialogCallback<ResultResponse<Reception>>(this,"") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<Reception>> httpResponse) {
                        ToastUtils.show(EstimateOrderActivity.this,"订单创建成功");
                        Reception order = httpResponse.body().data;
                        // On success the quote screen is closed, the order list is opened, and the
                        // detail for the new order number is opened on top of it. This screen then
                        // finishes, so going back from the detail lands on the list.
                        ActivityStack.getInstance().finishActivity(EstimateActivity.class);
                        Intent intent = new Intent(EstimateOrderActivity.this, EstimateOrderListActivity.class);
                        startActivity(intent);
                        Intent intent1 = new Intent(EstimateOrderActivity.this, EstimateOrderDetailActivity.class);
                        intent1.putExtra("order_no", order.no);
                        startActivity(intent1);
                        finish();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<Reception>> httpResponse) {
                        // On failure only the exception message is shown. The screen stays open,
                        // so the user can retry once the five-second wait has passed.
                        ToastUtils.show(EstimateOrderActivity.this,httpResponse.getException().getMessage());
                    }
                });
    }

    /**
     * Builds the order body as a JSON string. The quoted price is sent as both estimate_amount and
     * sale_price. A JSONException is only printed, and the keys added before it are still
     * returned.
     */
    public String buildOrderJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("product_id", productId);
            object.put("estimate_mark", estimate.priceEstimateMark);
            object.put("estimate_amount", estimate.price);
            object.put("sale_price", estimate.price);
            object.put("car_type_id", estimate.carTypeId);
            object.put("car_type_name", estimate.carTypeName);
            object.put("supplier_code", estimate.supplierCd);
            object.put("supplier_name", estimate.alias);
            object.put("contact_name", contact.name);
            object.put("contact_phone", contact.mobile);
            // Pickup: the start is the station's coordinates and name, and the end is the user's
            // address paired with startCity's id and name.
            if (productId == 12 || productId == 14) {
                object.put("start_city_id", station.city_id);
                object.put("start_city_name", station.city_name);
                object.put("start_longitude", station.longitude);
                object.put("start_latitude", station.latitude);
                object.put("start_address", station.name);
                object.put("start_address_detail", station.name);

                object.put("end_city_id", startCity.city_id);
                object.put("end_city_name", startCity.city_name);
                object.put("end_longitude", address.lng);
                object.put("end_latitude", address.lat);
                object.put("end_address", address.displayname);
                // The end detail falls back to displayname when the address has no street text.
                if(StringUtils.isEmpty(address.address)){
                    object.put("end_address_detail", address.displayname);
                }else{
                    object.put("end_address_detail", address.address);
                }
            } else {
                // Drop-off mirrors the pickup case with start and end swapped, including the same
                // displayname fallback for the start detail.
                object.put("start_city_id", startCity.city_id);
                object.put("start_city_name", startCity.city_name);
                object.put("start_longitude", address.lng);
                object.put("start_latitude", address.lat);
                object.put("start_address", address.displayname);
                if(StringUtils.isEmpty(address.address)){
                    object.put("start_address_detail", address.displayname);
                }else{
                    object.put("start_address_detail", address.address);
                }

                object.put("end_city_id", station.city_id);
                object.put("end_city_name", station.city_name);
                object.put("end_longitude", station.longitude);
                object.put("end_latitude", station.latitude);
                object.put("end_address", station.name);
                object.put("end_address_detail", station.name);
            }
            // When carTime is empty, the current time formatted as yyyy-MM-dd HH:mm:ss is sent
            // instead.
            object.put("car_use_time",StringUtils.isEmpty(carTime)? DateUtils.formatTime(System.currentTimeMillis(),"yyyy-MM-dd HH:mm:ss"):carTime);
            // landmark_no is the station code in both directions.
            object.put("landmark_no", station.code);
            // Flight number and flight date are sent only for airport pickup, so planeDate is
            // needed only then.
            if(productId == 12){
                object.put("flight_no",flightNo);
                object.put("flight_date",planeDate.yyyy_MM_dd);
            }
            object.put("memo_category",remarkUse);
            // The project id is sent as a string, and as an empty string when no project center
            // was picked.
            object.put("project_id",projectCenter==null?"":""+projectCenter.id);
            object.put("notes",remarkMemo);
            if(approveId != -1){
                object.put("approve_id",""+approveId);
                object.put("approve_item_id",approveItemId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }



}
