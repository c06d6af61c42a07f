/*
 * Collects the booking details for one hotel rate product and submits them as an order. onCreate
 * reads the hotel, room, product and stay dates from the launching intent, binds the views, and
 * sets the starting room count, arrival time and total price. The user then changes the room
 * count, bed type, guests, contact, co-residents and remark, and the screens opened for those
 * return through onActivityResult under request codes 100, 200, 400 and MARK_REQUEST_CODE. On
 * submit the guests are checked against the room count, and against the approval data when an
 * approval id was passed. A pre-check request then runs, and only when it succeeds is the JSON
 * from buildOrderJson posted and the order detail screen opened.
 */
package com.elrevex.enterprisehouse100.hotel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ActivityStack;
import com.elrevex.enterprisehouse100.app.ApiCodes;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.approval.activity.ApprovalDetailActivity;
import com.elrevex.enterprisehouse100.approval.activity.TissueStructureActivity;
import com.elrevex.enterprisehouse100.approval.bean.ApprovalPerson;
import com.elrevex.enterprisehouse100.approval.helper.ApprovalDataHelper;
import com.elrevex.enterprisehouse100.bean.user.UserCompany;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog;
import com.elrevex.enterprisehouse100.express.bean.CheckItemBean;
import com.elrevex.enterprisehouse100.express.wight.BottomSelectItemDialog;
import com.elrevex.enterprisehouse100.hotel.bean.HotelDetailBean;
import com.elrevex.enterprisehouse100.hotel.bean.HotelOrderInfoBean;
import com.elrevex.enterprisehouse100.hotel.bean.HotelPriceInfoBean;
import com.elrevex.enterprisehouse100.hotel.bean.creat.HotelOrder;
import com.elrevex.enterprisehouse100.hotel.filter.HotelDisplayFormatter;
import com.elrevex.enterprisehouse100.hotel.filter.HotelPopupUtil;
import com.elrevex.enterprisehouse100.http.BaseBean;
import com.elrevex.enterprisehouse100.http.ResultBean;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;
import com.elrevex.enterprisehouse100.unified.personal.contactform.ContactPicker;
import com.elrevex.enterprisehouse100.unified.remark.ProjectCenter;
import com.elrevex.enterprisehouse100.unified.remark.RemarkActivity;
import com.elrevex.enterprisehouse100.util.ImageLoader;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.TextBorderView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelOrderActivity extends BaseActivity implements View.OnClickListener {

    private TextView infoView;
    private TextBorderView submitView;
    private TextView arriveTimeView;
    private TextView payTextView;
    private TextView subButton;
    private EditText roomNumEdit;
    private TextView addButton;
    private RelativeLayout bottomBar;
    private TextView cancelRuleView;
    private View contactLayout;
    private TextView contactNameView;
    /**
     * Guests who will stay, expected one per room. The picker result under request code 100
     * replaces the whole list, and refreshRoomCount cuts it back to roomCount entries when rooms
     * are reduced.
     */
    private ArrayList<CommonContact> contacts = new ArrayList<>();
    private TextView contactNamesView;
    private TextView roomTypeView;
    private RelativeLayout cohabitLayout;
    private TextView approverNamesView;
    /**
     * Starts at 1. The plus and minus handlers and the text watcher keep it between 1 and
     * maxRoomNums. It multiplies the nightly prices in updateTotalPrice and the co-resident limit
     * in onClick.
     */
    private int roomCount = 1;
    /**
     * Set once in initUI from product.getMinRoomNums() and capped there. Every room count change
     * is checked against it.
     */
    private int maxRoomNums;
    private ImageView closeTipIcon;
    private LinearLayout bookingNoticeLayout;
    private TextView freeCancelView;
    private TextView noFreeCancelView;
    private TextView rulesView;
    private TextView needPersonCountView;

    /**
     * String form of the sum computed in updateTotalPrice, for example "1240.0".
     */
    private String totalPrice;

    private LinearLayout needPersonLayout;
    /**
     * Read from the intent extras in initParams. product is the chosen rate and supplies the
     * nightly plans, bed types, capacity, cancel policy and timely flag used throughout.
     */
    private HotelDetailBean.DataBean detail;
    private HotelDetailBean.DataBean.HotelBean hotel;
    private HotelDetailBean.DataBean.RoomsBean room;
    private HotelDetailBean.DataBean.RoomsBean.ProductsBean product;

    /**
     * Holds the co-residents returned under request code 400, shown in approverNamesView and sent
     * as companions. refreshRoomCount clears it on every room count change, because the allowed
     * count depends on roomCount.
     */
    private ArrayList<ApprovalPerson> approvers = new ArrayList<>();
    /**
     * Stays null until the remark screen returns a value. buildOrderJson then sends an empty
     * project_id.
     */
    private com.elrevex.enterprisehouse100.unified.remark.ProjectCenter projectCenter;

    private CalendarDate startDate;
    private CalendarDate endDate;
    /**
     * Booking contact, sent as contact_name and contact_mobile. It is set from request 200, or
     * from the first guest returned under request 100. So whenever contacts is non-empty it has
     * been assigned, which checkPersons and buildOrderJson rely on when they dereference it.
     */
    private CommonContact contact;
    private RelativeLayout bedTypeLayout;
    /**
     * Defaults to 1 and is recomputed from the stay dates in initData. It is shown in the date
     * text.
     */
    private int nights = 1;
    private TextView bedTypeView;
    private TextView hotelNameView;
    private TextView privilegeView;

    /**
     * -1 means the booking is not tied to an approval. The approval check in onClick and the
     * approval fields in the order JSON are skipped in that case.
     */
    private int approveId;
    private View rl_hotel_order_tip;
    private String approveItemId;

    private TextView markView;
    private final static int MARK_REQUEST_CODE = 600;
    private String remarkUse = "";
    private String remarkMemo = "";
    private View arriveLayout;
    private String arriveTime = "";
    /**
     * Created in initData, so the arrival row's click handler relies on initData having run first.
     */
    private ArrivalTimeDialog arrivalDialog;
    /**
     * The user's own phone number from preferences. buildOrderJson uses it to leave the user out
     * of the companions array.
     */
    private String userCell;
    private ImageView toolbarLeftIcon;
    private ImageView toolbarRightIcon;
    private TextView applyRoomView;

    /**
     * Default to the product's first bed type in initParams, and change together in the bed-type
     * dialog callback. They stay null when the product has no bed types; the bed row is then
     * hidden and no bed fields are sent.
     */
    private String bedTypeName;
    private String bedTypeCode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The order matters. initParams must run before initUI, which reads product and
        // bedTypeName. initData runs last because it writes into the views bound by initUI.
        super.onCreate(savedInstanceState);
        ImageLoader.init(this);
        setContentView(R.layout.activity_hotel_order);
        initParams();
        initUI();
        initData();
    }

    private void initParams() {
        // Assumes the intent carries extras and a non-null detail, since getHotel() is called on
        // it at once.
        detail = (HotelDetailBean.DataBean) getIntent().getExtras().get("HotelDetailResult");
        hotel = detail.getHotel();

        startDate = (CalendarDate) getIntent().getExtras().get("start_calendar");
        endDate = (CalendarDate) getIntent().getExtras().get("end_calendar");

        room = (HotelDetailBean.DataBean.RoomsBean) getIntent().getExtras().get("cur_rooms");
        product = (HotelDetailBean.DataBean.RoomsBean.ProductsBean) getIntent().getExtras().get("ratePlans");

        // Falls back to -1 when the launcher passed no approval.
        approveId = getIntent().getIntExtra("approve_id", -1);
        approveItemId = getIntent().getStringExtra("approve_item_id");

        userCell = PreferenceUtil.getString(this, "EnterPrise_UserInfo", "UserCell", "");

        // Preselects the first bed type so an order always has one when the product offers any.
        if (product.getBed_types() != null && product.getBed_types().size() > 0) {
            bedTypeName = product.getBed_types().get(0).getName();
            bedTypeCode = product.getBed_types().get(0).getCode();
        }
    }

    private void initUI() {

        rl_hotel_order_tip = findViewById(R.id.hotel_order_rl_tip);
        closeTipIcon = (ImageView) findViewById(R.id.train_refund_iv_close_tip);

        closeTipIcon = (ImageView) findViewById(R.id.train_refund_iv_close_tip);
        bedTypeLayout = (RelativeLayout) findViewById(R.id.hotel_order_rl_beatype);
        toolbarRightIcon = (ImageView) findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_right);
        toolbarLeftIcon = (ImageView) findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left);
        RelativeLayout hotelBookDetail = (RelativeLayout) findViewById(R.id.hotel_book_detail);
        bottomBar = (RelativeLayout) findViewById(R.id.hotel_order_ll_bottom);
        cohabitLayout = (RelativeLayout) findViewById(R.id.hotel_order_rl_cohabit);
        payTextView = (TextView) findViewById(R.id.hotel_order_tv_pay);
        contactNamesView = (TextView) findViewById(R.id.tv_hotel_order_tenant);
        submitView = (TextBorderView) findViewById(R.id.hotel_order_tv_submit);
        cancelRuleView = (TextView) findViewById(R.id.hotel_order_cancel_rule);
        bedTypeView = findViewById(R.id.hotel_order_tv_bedtype);
        rulesView = (TextView) findViewById(R.id.hotel_order_rules);
        approverNamesView = (TextView) findViewById(R.id.tv_hotel_order_tongzhuren);
        hotelNameView = (TextView) findViewById(R.id.hotel_order_tv_hotel_name);
        privilegeView = (TextView) findViewById(R.id.hotel_order_tv_hotel_privilege);
        infoView = (TextView) findViewById(R.id.hotel_order_tv_hotel_info);
        freeCancelView = (TextView) findViewById(R.id.tv_fufeiquxiao);
        noFreeCancelView = (TextView) findViewById(R.id.tv_mianfeiquxiao);
        applyRoomView = (TextView) findViewById(R.id.img_apply_room);
        bookingNoticeLayout = (LinearLayout) findViewById(R.id.ll_yudingxuzhi);
        needPersonLayout = (LinearLayout) findViewById(R.id.ll_need_person);
        arriveLayout = findViewById(R.id.hotel_order_rl_arrive);


        roomTypeView = (TextView) findViewById(R.id.hotel_order_tv_hotel_house_type);
        subButton = (TextView) findViewById(com.shitaibo.enterprisehouse100.R.id.tv_sub);
        addButton = (TextView) findViewById(com.shitaibo.enterprisehouse100.R.id.tv_add);
        roomNumEdit = (EditText) findViewById(R.id.tv_room_num);
        arriveTimeView = (TextView) findViewById(R.id.hotel_order_tv_arrive_time);

        needPersonCountView = (TextView) findViewById(R.id.tv_need_person_text);
        contactLayout = findViewById(R.id.hotel_order_rl_contact);
        contactNameView = (TextView) findViewById(R.id.hotel_order_tv_contact_name);
        markView = findViewById(R.id.hotel_order_et_mark);

        // Every row registered here is dispatched by view id in onClick.
        subButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        needPersonLayout.setOnClickListener(this);
        markView.setOnClickListener(this);
        arriveLayout.setOnClickListener(this);
        submitView.setOnClickListener(this);
        payTextView.setOnClickListener(this);
        hotelBookDetail.setOnClickListener(this);

        toolbarLeftIcon.setOnClickListener(this);
        toolbarRightIcon.setOnClickListener(this);
        bedTypeLayout.setOnClickListener(this);
        cohabitLayout.setOnClickListener(this);
        closeTipIcon.setOnClickListener(this);
        contactLayout.setOnClickListener(this);
        // Shows the default bed type, or null text when the product has none.
        bedTypeView.setText(bedTypeName);
        //能否选择同住人
        updateCohabitVisibility();
        //床型
        List<HotelDetailBean.DataBean.RoomsBean.ProductsBean.BedTypesBean> bed_types = product.getBed_types();
        // Hides the bed-type row when there is nothing to choose. The click handler also guards
        // against a null list.
        if (bed_types == null || bed_types.size() == 0) {
            bedTypeLayout.setVisibility(View.GONE);
        }

        updateCancelViews();

        //最多可预订房间数
        maxRoomNums = product.getMinRoomNums();
        //上限15，-1时默认上限5
        maxRoomNums = maxRoomNums >= 15 ? 15 : maxRoomNums == 0 ? 0 : maxRoomNums == -1 ? 5 : maxRoomNums;
        if (maxRoomNums == 0) {
            // finish() does not return early, so the rest of initUI and all of initData still run
            // for this activity.
            finish();
        }
        // onTextChanged also fires for setText calls made by this class. initData and the plus and
        // minus handlers therefore also run updateTotalPrice and refreshRoomCount through this
        // watcher.
        roomNumEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text "0" or empty text only shows a toast and leaves roomCount as it was.
                // Example with a maximum of 5: typing "3" sets roomCount to 3 and refreshes price
                // and guests. Typing "7" shows a toast and keeps the previous count while the
                // field still reads 7.
                if (!roomNumEdit.getText().toString().equals("0") && !StringUtils.isEmpty(roomNumEdit.getText().toString())) {
                    if (Integer.parseInt(roomNumEdit.getText().toString()) > maxRoomNums) {
                        ToastUtils.show(HotelOrderActivity.this, "房间数不能大于最大房间数!");
                    } else {
                        roomCount = Integer.parseInt(roomNumEdit.getText().toString());
                        updateTotalPrice();
                        refreshRoomCount();
                    }

                } else {
                    ToastUtils.show(HotelOrderActivity.this, "房间数不能为0!");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    /**
     * 显示退改提示
     */
    private void updateCancelViews() {
        // Builds a cancel-policy description from the nightly plans, and its content decides which
        // of the two cancel labels is visible.
        List<HotelDetailBean.DataBean.RoomsBean.ProductsBean.PlansBean> plans = product.getPlans();
        String notice = HotelDisplayFormatter.describePlanCancelPolicy(plans);
        if (notice.contains("") || notice.contains("")) {
            noFreeCancelView.setVisibility(View.VISIBLE);
            freeCancelView.setVisibility(View.GONE);
        } else {
            noFreeCancelView.setVisibility(View.GONE);
            freeCancelView.setVisibility(View.VISIBLE);
        }
        //是否及时确认
        if (!product.isTimely()) {
            // The same non-timely flag makes updateHotelInfo show the application-room notice.
            applyRoomView.setVisibility(View.VISIBLE);
        } else {
            applyRoomView.setVisibility(View.GONE);
        }
    }

    //是否能选同住人
    private void updateCohabitVisibility() {
        // Hides the co-resident row when there is no company record, the company name or phone is
        // empty, or the name contains the not-joined message. The later branches test the company
        // state. It runs from initUI and again when the status request in onResetClicked returns
        // success.
        UserCompany userCompany = UserCompany.getUserCompany(activityContext);
        if (userCompany == null || StringUtils.isEmpty(userCompany.name) || userCompany.name.contains("您还未加入企业哦")
                || StringUtils.isEmpty(userCompany.phone)) {
            cohabitLayout.setVisibility(View.GONE);
        } else if ("".equals(userCompany.state) || "".equals(userCompany.state) || "".equals(userCompany.state)) {
            cohabitLayout.setVisibility(View.GONE);
        } else if ("".equals(userCompany.state)) {
            cohabitLayout.setVisibility(View.GONE);
        } else {
            cohabitLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The night count, hotel name and date text are only filled when both dates were passed
        // in.
        if (startDate != null && endDate != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("");
                long beginDate = sdf.parse(startDate.year_month_day).getTime();
                long finishDate = sdf.parse(endDate.year_month_day).getTime();

                // Whole days from the millisecond difference, truncated by integer division.
                // Example: a gap of 172800000 ms gives 172800000 / 1000 / 60 / 60 / 24 = 2 nights.
                // A ParseException skips this block, so nights stays 1 and the hotel name and date
                // text stay unset.
                nights = (int) ((finishDate - beginDate) / 1000 / 60 / 60 / 24);
                hotelNameView.setText(hotel.getName());

                StringBuffer sb = buildDateText();
                infoView.setText(sb.toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The room type name is shown only when the room extra was supplied.
        if (room != null) {
            roomTypeView.setText(room.getRoom_type_name());
        }
        updateHotelInfo();

        // This setText goes through the room count text watcher, which refreshes the price and
        // guest views for the initial count of 1.
        roomNumEdit.setText(roomCount + "");
        // The callback stores the chosen time, which buildOrderJson sends as latest_arrival_time.
        arrivalDialog = new ArrivalTimeDialog(this, (dialog, time) -> {
            arriveTime = time;
            arriveTimeView.setText(arriveTime);
        }, startDate);
        // Starts with the dialog's default time so an order always carries an arrival time, even
        // if the dialog is never opened.
        arriveTime = arrivalDialog.getDefaultTime();
        arriveTimeView.setText(arriveTime);
        updateTotalPrice();
        // Starts the co-resident status request, which may hide the row again.
        onResetClicked();
    }

    /**
     * Joins start date, end date and night count. A relative label is appended after a date when
     * its getDay() equals the getDay() of a new CalendarDate plus 0, 1 or 2.
     */
    private StringBuffer buildDateText() {
        CalendarDate now = new CalendarDate();
        StringBuffer sb = new StringBuffer();

        sb.append("" + startDate.MM_dd);
        if (startDate.getDay() == now.getDay()) {
            sb.append("");
        } else if (startDate.getDay() == now.getDay() + 1) {
            sb.append("");
        } else if (startDate.getDay() == now.getDay() + 2) {
            sb.append("");
        }

        sb.append("" + endDate.MM_dd);
        if (endDate.getDay() == now.getDay()) {
            sb.append("");
        } else if (endDate.getDay() == now.getDay() + 1) {
            sb.append("");
        } else if (endDate.getDay() == now.getDay() + 2) {
            sb.append("");
        }

        sb.append("" + nights + "");
        return sb;
    }


    /**
     * 更新酒店特权、退改规则与预订须知
     */
    private void updateHotelInfo() {
        // The privilege line and the cancel rules text both come from HotelDisplayFormatter, using
        // the product and its nightly plans.
        if (product != null) {
            List<HotelDetailBean.DataBean.RoomsBean.ProductsBean.PlansBean> plans = product.getPlans();
            privilegeView.setText(HotelDisplayFormatter.describeMealBedWifi(product));
            cancelRuleView.setText(HotelDisplayFormatter.buildPlanNotice(this, plans));
            // If either arrival time bound is missing, the notice depends on the timely flag:
            // non-timely products get the fixed application-room text and the others hide the
            // notice. With both bounds present, the formatter builds a check-in notice from the
            // product.
            if (StringUtils.isEmpty(product.getArrival_start_time()) || StringUtils.isEmpty(product.getArrival_end_time())) {
                //是否及时确认
                if (!product.isTimely()) {
                    bookingNoticeLayout.setVisibility(View.VISIBLE);
                    rulesView.setText("1.该房为申请房：预订后需要供应商再次确认能否订房成功，确认时间一旦超过2小时，平台将自动取消该订单并退款，取消后建议您预订其他酒店\n2.个人支付订单，可在订单完成后申请开具增值税电子普通发票");
                } else {
                    bookingNoticeLayout.setVisibility(View.GONE);
                }
            } else {
                bookingNoticeLayout.setVisibility(View.VISIBLE);
                rulesView.setText(HotelDisplayFormatter.buildCheckInNotice(this, product));
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back press always asks for confirmation through confirmExit instead of closing at once.
        confirmExit();
    }

    /**
     * The back key and the toolbar back icon both come here. Each of the three branches shows a
     * confirm dialog that finishes the activity on the positive button and dismisses on the
     * negative one; only the message differs. The product-level time limit is included when the
     * cancel status matches and the limit is non-empty. With a null product no dialog appears and
     * back does nothing.
     */
    private void confirmExit() {
        if (product != null) {
            if (HotelDisplayFormatter.describeCancelStatus(product).equals("")) {
                if (StringUtils.isNotEmpty(product.getCancel_policy().getTime_limit())) {
                    DialogUtils.showConfirmDialog(this, "" + product.getCancel_policy().getTime_limit() + "", "", "",
                            (dialog, which) -> finish(), (dialog, which) -> dialog.dismiss());
                } else {
                    DialogUtils.showConfirmDialog(this, "", "", "",
                            (dialog, which) -> finish(), (dialog, which) -> dialog.dismiss());
                }
            } else {
                DialogUtils.showConfirmDialog(this, "", "", "",
                        (dialog, which) -> finish(), (dialog, which) -> dialog.dismiss());
            }
        }
    }

    /**
     * 更新总价
     */
    private void updateTotalPrice() {
        // Each nightly plan price is multiplied by roomCount and summed. Example: nights at 300
        // and 320 with 2 rooms give 600 + 640 = 1240.0. This is called on every room count change
        // and after guests are picked.
        double price = 0;
        for (int i = 0; i < product.getPlans().size(); i++) {
            price += product.getPlans().get(i).getPrice() * roomCount;
        }
        totalPrice = "" + price;

        StringBuffer sb = new StringBuffer();
        sb.append("<font>");
        sb.append("" + totalPrice);
        sb.append("</font>");
        // The total is wrapped in a font tag and rendered through Html.fromHtml.
        payTextView.setText(Html.fromHtml(sb.toString()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.train_refund_iv_close_tip:
                // Only hides the tip banner; nothing shows it again while this activity lives.
                rl_hotel_order_tip.setVisibility(View.GONE);
                break;

            case R.id.hotel_book_detail:
                HotelPopupUtil.showRoomTypeDialog(activityContext, room, product, true);
                break;

            case R.id.hotel_order_et_mark:
                // Passes the current remark values so the remark screen can prefill them. The
                // edited values come back in the MARK_REQUEST_CODE branch of onActivityResult.
                Intent remarkIntent = new Intent(this, RemarkActivity.class);
                remarkIntent.putExtra("title", "");
                remarkIntent.putExtra("type", 6);
                remarkIntent.putExtra("remark_use", remarkUse);
                remarkIntent.putExtra("remark_attri", projectCenter);
                remarkIntent.putExtra("remark_memo", remarkMemo);
                startActivityForResult(remarkIntent, MARK_REQUEST_CODE);
                break;

            case R.id.hotel_order_rl_arrive:
                arrivalDialog.show();
                break;

            case R.id.hotel_order_rl_beatype:
                // Each bed type becomes an unchecked CheckItemBean, and the current bedTypeName is
                // passed as the selection. The callback updates name and code together so the
                // order JSON sends a matching pair.
                List<HotelDetailBean.DataBean.RoomsBean.ProductsBean.BedTypesBean> bed_types =
                        product.getBed_types();
                List<CheckItemBean> list = new ArrayList<>();
                if (bed_types != null) {
                    for (int i = 0; i < bed_types.size(); i++) {
                        list.add(new CheckItemBean(bed_types.get(i).getName(), bed_types.get(i).getCode(), false));
                    }
                    BottomSelectItemDialog selectItemDialog = new BottomSelectItemDialog(HotelOrderActivity.this, "", list, bedTypeName, (dialog, checkItemBean) -> {
                        bedTypeName = checkItemBean.getName();
                        bedTypeCode = checkItemBean.getCode();
                        bedTypeView.setText(bedTypeName);
                    });
                    selectItemDialog.show();
                }
                break;

            case R.id.hotel_order_rl_cohabit:
                Intent cohabitIntent = new Intent(this, TissueStructureActivity.class);

                // Capacity per room defaults to 2 when the product's capacity is empty or below 1.
                // capacity must be numeric text, or Integer.valueOf throws. The limit passed is
                // capacity × roomCount − 1. Example: capacity 3 and 2 rooms allow 5 co-residents.
                // The result returns under request code 400.
                int cohabit = 2;
                if (StringUtils.isNotEmpty(product.getCapacity())) {
                    if (Integer.valueOf(product.getCapacity()) >= 1) {
                        cohabit = Integer.valueOf(product.getCapacity());
                    }
                }
                cohabitIntent.putExtra("type", "");
                cohabitIntent.putExtra("size", cohabit * roomCount - 1);
                startActivityForResult(cohabitIntent, 400);
                break;

            case R.id.hotel_order_rl_contact:
                // Opens the single contact picker with the current contact. The choice returns
                // under request code 200.
                ContactPicker.pickContact(this, 6, contact, 200);
                break;

            case R.id.hotel_order_tv_pay:
                // The breakdown total is the plain sum of nightly prices, not multiplied by rooms;
                // the room count is passed separately. Example: 300 + 320 gives a total of 620
                // with room_nums 2. Each plan becomes one price row with meal, date, price and
                // settle price.
                HotelPriceInfoBean priceInfoBean = new HotelPriceInfoBean();
                priceInfoBean.setRoom_nums(roomCount);

                double total = 0;
                List<HotelDetailBean.DataBean.RoomsBean.ProductsBean.PlansBean> plans = product.getPlans();
                List<HotelOrderInfoBean.DataBean.ServiceOrderBean.OrderItemsBean> priceList = new ArrayList<>();
                for (int i = 0; i < plans.size(); i++) {
                    HotelDetailBean.DataBean.RoomsBean.ProductsBean.PlansBean plansBean = plans.get(i);
                    total += plansBean.getPrice();
                    HotelOrderInfoBean.DataBean.ServiceOrderBean.OrderItemsBean baseBean = new HotelOrderInfoBean.DataBean.ServiceOrderBean.OrderItemsBean();
                    baseBean.setMeal(plansBean.getMeal());
                    baseBean.setMeal_type(plansBean.getMeal_type());
                    baseBean.setPlan_date(plansBean.getDate());
                    baseBean.setPrice("" + plansBean.getPrice());
                    baseBean.setSettle_price("" + plansBean.getSettle_price());
                    priceList.add(baseBean);
                }
                priceInfoBean.setTotal_price(total);
                HotelPopupUtil.showOrderPricePopup(this, bottomBar,
                        priceInfoBean, priceList);
                break;

            case R.id.hotel_order_tv_submit:

                // A guest with a null or empty name marks the list as incomplete, and so do fewer
                // guests than rooms. The empty-list toast is checked first and takes priority over
                // the incomplete-list toast.
                boolean nameDeficient = false;
                for (int index = 0; index < contacts.size(); index++) {
                    CommonContact contact = contacts.get(index);
                    if (contact.name == null || contact.name.equals("")) {
                        nameDeficient = true;
                    }
                }
                //人数不足
                if (contacts.size() < roomCount) {
                    nameDeficient = true;
                }

                if (contacts.size() == 0) {
                    ToastUtils.show(this, "联系人和住店人必须填写");
                    break;
                }
                if (nameDeficient) {
                    ToastUtils.show(this, "");
                    break;
                }

                // With an approval, every guest's mobile must appear among the approval customers'
                // cells and every name among their names. Mobiles and names are tested against the
                // two lists separately. Any failure stops submission with a toast.
                if (approveId != -1) {
                    //校验选入住人
                    HotelOrderInfoBean.DataBean approvalDataBean = ApprovalDataHelper.getApprovalData(this);
                    ArrayList<String> approvalPersonMobiles = new ArrayList();
                    ArrayList<String> approvalPersonNames = new ArrayList();
                    for (int j = 0; j < approvalDataBean.getService_order().getCustomers().size(); j++) {
                        HotelOrderInfoBean.DataBean.ServiceOrderBean.CustomersBean personalData = approvalDataBean.getService_order().getCustomers().get(j);
                        approvalPersonMobiles.add(personalData.getCell());
                        approvalPersonNames.add(personalData.getName());
                    }
                    boolean belong = true;
                    for (int index = 0; index < contacts.size(); index++) {
                        CommonContact contact = contacts.get(index);
                        if (!approvalPersonMobiles.contains(contact.mobile) || !approvalPersonNames.contains(contact.name)) {
                            belong = false;
                        }
                    }
                    if (!belong) {
                        ToastUtils.show(this, "所选入住人和审批内容不符");
                        break;
                    }
                    // Both branches end in the same server pre-check, which alone leads on to
                    // createOrder.
                    checkPersons();
                } else {
                    checkPersons();
                }
                break;

            case R.id.ll_need_person:
                // The guest row opens the multi-person picker; its result returns under request
                // code 100.
                onSureClicked();
                break;

            case com.shitaibo.enterprisehouse100.R.id.tv_add:
                // Adds one room unless that would pass maxRoomNums. The setText below also goes
                // through the text watcher.
                int roomNum = roomCount + 1;
                if (roomNum > maxRoomNums) {
                    ToastUtils.show(this, "房间数不能大于最大房间数!");
                } else {
                    roomCount = roomNum;
                    roomNumEdit.setText(roomCount + "");
                    updateTotalPrice();
                    refreshRoomCount();
                }
                break;

            case com.shitaibo.enterprisehouse100.R.id.tv_sub:
                // Stops at 1 room, since reaching 0 only shows a toast.
                roomNum = roomCount - 1;
                if (roomNum == 0) {
                    ToastUtils.show(this, "房间数不能为0!");
                } else {
                    roomCount = roomNum;
                    roomNumEdit.setText(roomCount + "");
                    updateTotalPrice();
                    refreshRoomCount();
                }
                break;

            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:

                // Same confirmation as the back key.
                confirmExit();

                break;

            case com.shitaibo.enterprisehouse100.R.id.toolbar_tv_right:
                Intent intent = new Intent(this, HotelOrderListActivity.class);
                startActivity(intent);
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_right:
                // Opens the service contact dialog from the toolbar's right icon.
                ServerContactDialog dialog = new ServerContactDialog(this);
                dialog.show();
                break;
        }
    }



    /**
     * 更新住店人与出行人数量（增加，减少）
     */
    private void refreshRoomCount() {

        //人数不足
        int personNeeded = roomCount - contacts.size();
        // Shows how many guests are still missing. Example: 3 rooms and 1 guest show 2.
        if (roomCount > contacts.size()) {
            needPersonCountView.setVisibility(View.VISIBLE);
            needPersonCountView.setText("" + personNeeded + "");
        } else {
            needPersonCountView.setVisibility(View.GONE);
        }

        //人数减少
        if (contacts.size() > roomCount) {
            ArrayList<CommonContact> personalDataBeanList = new ArrayList<>();
            for (int i = 0; i < contacts.size(); i++) {
                CommonContact contact = contacts.get(i);
                if (i < roomCount) {
                    personalDataBeanList.add(contact);
                }
            }
            contacts.clear();
            contacts.addAll(personalDataBeanList);
        }

        updateContactNames();

        // Co-residents are dropped whenever the room count changes, so they must be picked again
        // under the new limit.
        approvers.clear();
        updateApproverNames();
    }

    /*
     * 更新住店人名称
     */
    private void updateContactNames() {
        // Joins guest display names with ";" and no trailing separator; the single-guest branch
        // gives the same text as the loop. An empty list hides the view.
        StringBuffer sb = new StringBuffer();
        if (contacts.size() == 1) {
            sb.append(getContactDisplayName(contacts.get(0)));
        } else {
            for (int index = 0; index < contacts.size(); index++) {
                if (index == contacts.size() - 1) {
                    sb.append(getContactDisplayName(contacts.get(index)));
                } else {
                    sb.append(getContactDisplayName(contacts.get(index)) + ";");
                }
            }
        }
        if (StringUtils.isNotEmpty(sb.toString())) {
            contactNamesView.setVisibility(View.VISIBLE);
        } else {
            contactNamesView.setVisibility(View.GONE);
        }
        contactNamesView.setText(sb.toString());
    }

    private String getContactDisplayName(CommonContact contact) {
        // Shows the mobile number when a guest has no name.
        return StringUtils.isNotEmpty(contact.name) ? contact.name : contact.mobile;
    }

    /*
     * 更新同住人
     */
    private void updateApproverNames() {
        // Joins co-resident names the same way as updateContactNames. Instead of hiding the view,
        // it switches between the main and minor text colours depending on whether any names
        // exist.
        StringBuffer sb = new StringBuffer();
        if (approvers.size() == 1) {
            sb.append(getPersonDisplayName(approvers.get(0)));
        } else {
            for (int index = 0; index < approvers.size(); index++) {
                if (index == approvers.size() - 1) {
                    sb.append(getPersonDisplayName(approvers.get(index)));
                } else {
                    sb.append(getPersonDisplayName(approvers.get(index)) + ";");
                }
            }
        }
        if (StringUtils.isNotEmpty(sb.toString())) {
            approverNamesView.setTextColor(getResources().getColor(R.color.text_main_black));
        } else {
            approverNamesView.setTextColor(getResources().getColor(R.color.text_minor_dark_gray));
        }
        approverNamesView.setText(sb.toString());
    }

    private String getPersonDisplayName(ApprovalPerson person) {
        // Falls back to the cell number when a co-resident has no name.
        return StringUtils.isNotEmpty(person.name) ? person.name : person.cell;
    }

    private void checkPersons() {
        // A GET request built from the contact's mobile and the stay dates, tagged with this class
        // name. contact must be non-null, which the non-empty guest check in onClick ensures
        // through the request 100 branch.
        GetRequest hotelOrderRequest = RequestFactory.get(ApiUrls.hotelSampleBookingUrl(this.contact.mobile, startDate.yyyy_MM_dd, endDate.yyyy_MM_dd)).tag(getClass().getSimpleName() + "_hotel_person_check");
        hotelOrderRequest.execute(new DialogCallback<ResultBean>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultBean> response) {
                // The order is created only after the pre-check succeeds.
                createOrder();
            }

            @Override
            public void onError(HttpResponse<ResultBean> response) {
                // Shows the exception message from the failed pre-check and stops; no order is
                // posted.
                DialogUtils.showDialog(HotelOrderActivity.this, response.getException().getMessage(), "");
            }
        });
    }


    final void createOrder() {
        // Posts the JSON from buildOrderJson to the order endpoint with a progress dialog.
        PostRequest hotelOrderRequest = RequestFactory.post(ApiUrls.hotleOrdersUrl).tag(getClass().getSimpleName() + "_create_hotel_order").upJson(buildOrderJson());
        hotelOrderRequest.execute(new DialogCallback<ResultResponse<HotelOrder>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<HotelOrder>> response) {
                HotelOrder entity = response.body().data;
                // With null data nothing happens and the user stays on this screen. Otherwise the
                // approval detail, hotel detail and hotel service screens are closed from the
                // activity stack, the order info screen opens with the order number and dates, and
                // this activity finishes.
                if (entity != null) {
                    ActivityStack.getInstance().finishActivity(ApprovalDetailActivity.class);
                    ActivityStack.getInstance().finishActivity(HotelDetailActivity.class);
                    ActivityStack.getInstance().finishActivity(HotelServiceActivity.class);
                    Intent intent = new Intent(HotelOrderActivity.this, HotelOrderInfoActivity.class);
                    intent.putExtra("order_no", entity.no);   //订单号
                    intent.putExtra("start_calendar", startDate);
                    intent.putExtra("end_calendar", endDate);
                    // Approval ids are forwarded only for approval-linked bookings, as in
                    // buildOrderJson.
                    if (approveId != -1) {
                        intent.putExtra("approve_id", approveId);
                        intent.putExtra("approve_item_id", approveItemId);
                    }
                    startActivity(intent);
                    finish();
                }

            }

            @Override
            public void onError(HttpResponse<ResultResponse<HotelOrder>> response) {
                DialogUtils.showDialog(HotelOrderActivity.this, response.getException().getMessage(), "");
            }
        });

    }

    /**
     * Builds the order body from all current screen state. A JSONException is only printed, so the
     * string returned holds whatever was added before it.
     */
    public String buildOrderJson() {
        JSONObject params = new JSONObject();
        JSONObject orderRoom = new JSONObject();
        JSONObject cancelPolicy = new JSONObject();
        JSONArray customers = new JSONArray();
        JSONArray companions = new JSONArray();
        JSONArray orderItems = new JSONArray();

        try {
            // One customer entry, with name and cell, per guest in list order.
            for (int index = 0; index < contacts.size(); index++) {
                JSONObject customer = new JSONObject();
                customer.put("name", contacts.get(index).name);
                customer.put("cell", contacts.get(index).mobile);
                customers.put(customer);
            }

            //同住人中不传自己
            for (int index = 0; index < approvers.size(); index++) {
                ApprovalPerson person = approvers.get(index);
                // The user's own cell is skipped. Each person's cell must be non-null because
                // equals is called on it. A co-resident's name falls back to the cell when empty.
                if (!person.cell.equals(userCell)) {
                    JSONObject companion = new JSONObject();
                    companion.put("user_id", person.user_id);
                    if (StringUtils.isNotEmpty(person.name)) {
                        companion.put("name", person.name);
                    } else {
                        companion.put("name", person.cell);
                    }
                    companions.put(companion);
                }
            }

            List<HotelDetailBean.DataBean.RoomsBean.ProductsBean.PlansBean> plans = product.getPlans();
            // One order item per nightly plan. meal_num_code is added only when it is non-empty.
            for (int index = 0; index < plans.size(); index++) {
                HotelDetailBean.DataBean.RoomsBean.ProductsBean.PlansBean plansBean = plans.get(index);
                JSONObject orderItem = new JSONObject();
                orderItem.put("date", plansBean.getDate());
                orderItem.put("price", plansBean.getPrice());
                orderItem.put("settle_price", plansBean.getSettle_price());
                orderItem.put("meal_type", plansBean.getMeal_type());
                orderItem.put("meal", plansBean.getMeal());
                if (StringUtils.isNotEmpty(plansBean.getMeal_num_code())) {
                    orderItem.put("meal_num_code", plansBean.getMeal_num_code());
                }
                orderItems.put(orderItem);
            }

            // Room and rate fields are copied from the product, with the room type name taken from
            // the room extra.
            orderRoom.put("room_type_id", product.getRoom_type_id());
            orderRoom.put("room_type_name", room.getRoom_type_name());
            orderRoom.put("rate_type_id", product.getRate_type_id());
            orderRoom.put("rate_type_name", product.getRate_type_name());
            orderRoom.put("wifi", product.getWifi());
            orderRoom.put("broadnet", product.getBroadnet());
            orderRoom.put("capacity", product.getCapacity());
            orderRoom.put("customer_types", product.getCustomer_types());
            orderRoom.put("meal", product.getMeal());
            orderRoom.put("supplier_code", product.getSupplier_code());

            // Bed fields are sent only when the product offers bed types; they then hold the
            // chosen or default pair.
            if (product.getBed_types() != null && product.getBed_types().size() > 0) {
                orderRoom.put("bed_type_code", bedTypeCode);
                orderRoom.put("", bedTypeName);
            }


            // The cancel policy sent is the first plan's, so plans must be non-empty; the list
            // access would throw otherwise. penalty_percent is sent as a string.
            HotelDetailBean.DataBean.RoomsBean.ProductsBean.PlansBean planFirst = product.getPlans().get(0);
            cancelPolicy.put("allowed", planFirst.getCancel_policy().isAllowed());
            cancelPolicy.put("time_limit", planFirst.getCancel_policy().getTime_limit());
            cancelPolicy.put("penalty_type", planFirst.getCancel_policy().getPenalty_type());
            cancelPolicy.put("penalty_type_name", planFirst.getCancel_policy().getPenalty_type_name());
            cancelPolicy.put("penalty_percent", "" + planFirst.getCancel_policy().getPenalty_percent());

            // Most ids and counts are sent as strings. note and memo both carry remarkMemo, and
            // memo_category carries remarkUse.
            params.put("hotel_id", "" + hotel.getId());
            params.put("arrival_date", startDate.yyyy_MM_dd);
            params.put("departure_date", endDate.yyyy_MM_dd);
            params.put("latest_arrival_time", arriveTime);
            params.put("room_type_id", "" + product.getRoom_type_id());
            params.put("room_type_name", "" + room.getRoom_type_name());
            params.put("rate_type_id", "" + product.getRate_type_id());
            params.put("rate_type_name", "" + product.getRate_type_name());
            params.put("room_nums", "" + roomCount);
            params.put("note", remarkMemo);
            params.put("memo_category", remarkUse);
            params.put("project_id", projectCenter == null ? "" : projectCenter.id + "");
            params.put("memo", remarkMemo);

            // Approval fields are sent only when an approval id was passed in.
            if (approveId != -1) {
                params.put("approve_id", "" + approveId);
                params.put("approve_item_id", approveItemId);
            }

            params.put("contact_name", contact.name);
            params.put("contact_mobile", contact.mobile);
            params.put("customers", customers);
            params.put("companions", companions);
            params.put("order_items", orderItems);
            params.put("source", product.getSource());

            params.put("order_room", orderRoom);

            params.put("cancel_policy", cancelPolicy);

            // The booking rule check is always requested, and the product's timely flag is passed
            // through.
            params.put("skip_check_booking_rule", false);
            params.put("timely", product.isTimely());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 returns guests. Assumes data and the CommonContact list are present. It
        // shows the shortfall the same way as refreshRoomCount, replaces the guest list and
        // refreshes names and price.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            ArrayList<CommonContact> personalDataBeanList = (ArrayList<CommonContact>) bundle.get("CommonContact");
            //人数相等
            if (personalDataBeanList.size() == roomCount) {
                needPersonCountView.setVisibility(View.GONE);
            } else {
                needPersonCountView.setVisibility(View.VISIBLE);
                int needCount = roomCount - personalDataBeanList.size();
                needPersonCountView.setText("" + needCount + "");
            }

            contacts.clear();
            contacts.addAll(personalDataBeanList);

            updateContactNames();
            updateTotalPrice();

            // contact is tested before it is reassigned below, and updateContactView colours the
            // submit button again once contact is set.
            if (contact != null) {
                submitView.setBackgroundColor(getResources().getColor(R.color.button_normal));
                submitView.setTextColor(getResources().getColor(R.color.white));
            } else {
                submitView.setBackgroundColor(getResources().getColor(R.color.divide_gary_new));
                submitView.setTextColor(getResources().getColor(R.color.order_gray_text_color));
            }

            if (personalDataBeanList != null && personalDataBeanList.size() > 0) {
                // The first returned guest becomes the booking contact and replaces any contact
                // picked before.
                contact = personalDataBeanList.get(0);
                updateContactView();
            }

        } else if (requestCode == 200 && resultCode == RESULT_OK) {
            // Request 200 returns the picked contact. Assumes a non-empty list and takes its first
            // entry.
            Bundle bundle = data.getExtras();
            ArrayList<CommonContact> personalDataBeanList = (ArrayList<CommonContact>) bundle.get("CommonContact");
            contact = personalDataBeanList.get(0);
            updateContactView();
        } else if (requestCode == 300 && resultCode == RESULT_OK) {
            // Request 300 leaves for the order list and closes this screen.
            Intent intent = new Intent(this, HotelOrderListActivity.class);
            startActivity(intent);
            finish();
        } else if (requestCode == 400 && resultCode == RESULT_OK) {   //同住人
            // Request 400 replaces all co-residents. A null or empty result leaves none.
            approvers.clear();
            Bundle bundle = data.getExtras();
            ArrayList<ApprovalPerson> approverList = (ArrayList<ApprovalPerson>) bundle.get("ApprovalPerson");
            if (approverList != null && approverList.size() > 0) {
                approvers.addAll(approverList);
            }
            updateApproverNames();
        } else if (requestCode == MARK_REQUEST_CODE && resultCode == RESULT_OK) {
            // Stores the remark use, project and memo for buildOrderJson, and shows their combined
            // text on the remark row.
            remarkUse = data.getStringExtra("remark_use");
            projectCenter = (com.elrevex.enterprisehouse100.unified.remark.ProjectCenter) data.getExtras().get("remark_attri");
            remarkMemo = data.getStringExtra("remark_memo");
            markView.setText(BaseBean.getRemark(remarkUse, projectCenter == null ? "" : projectCenter.name, remarkMemo, ""));
        }
    }

    private void updateContactView() {
        // Shows name and mobile, or the mobile alone. The submit button looks active only when
        // guests also exist. This changes colours only; the click stays enabled and onClick does
        // the checks.
        if (contact != null) {
            contactNameView.setTextColor(getResources().getColor(R.color.text_main_black));
            if (StringUtils.isNotEmpty(contact.name)) {
                contactNameView.setText(contact.name + " " + contact.mobile);
            } else {
                contactNameView.setText(contact.mobile);
            }
            if (contacts.size() != 0) {
                submitView.setBackgroundColor(getResources().getColor(R.color.button_normal));
                submitView.setTextColor(getResources().getColor(R.color.white));
            } else {
                submitView.setBackgroundColor(getResources().getColor(R.color.divide_gary_new));
                submitView.setTextColor(getResources().getColor(R.color.order_gray_text_color));
            }
        }
    }

    /**
     * 添加人员
     */
    public void onSureClicked() {
        // Abroad-priced products pass 12 instead of 11 to the picker. The picker receives the room
        // count and the current guests, and returns under request code 100.
        if (product.isIs_abroad_price()) {
            ContactPicker.pickContacts(this, 6, 12,
                    roomCount, contacts, 100);
        } else {
            ContactPicker.pickContacts(this, 6, 11, roomCount, contacts, 100);
        }
    }

    /**
     * 同住人状态
     */
    public void onResetClicked() {

        // Fetches the co-resident status. A SUCCESS code re-runs updateCohabitVisibility and any
        // other code hides the row. Errors are ignored, leaving the visibility set in initUI.
        GetRequest hotelOrderRequest = RequestFactory.get(ApiUrls.hotelCompanionsUrl).tag(getClass().getSimpleName() + "_tongzhuren_status");
        hotelOrderRequest.execute(new DialogCallback<ResultBean>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultBean> response) {
                ResultBean result = response.body();
                if (result.getCode().equals(ApiCodes.SUCCESS)) {
                    updateCohabitVisibility();
                } else {
                    cohabitLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(HttpResponse<ResultBean> response) {

            }
        });

    }
}
