/*
 * Shows one hotel's details and bookable rooms for a chosen check-in and check-out date, and lets
 * the user filter rooms, change dates, save or unsave the hotel, and jump to images, the map,
 * nearby hotels or booking. onCreate reads the dates, hotel id and approval extras, binds the
 * views, then starts two requests: the detail request fills the header and room list and then asks
 * for nearby hotels, while the image request fills the photo strip. filterList is shared by the
 * four checkboxes, the chip list, the filter dialog and the room filter, and every change to it
 * ends in a new detail request. An approval id other than -1 locks the dates, caps rooms through
 * maxDistance and is forwarded to each screen this one opens.
 */
package com.elrevex.enterprisehouse100.hotel.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiCodes;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.hotel.adapter.HotelDetailFilterAdapter;
import com.elrevex.enterprisehouse100.hotel.adapter.HotelImageAdapter;
import com.elrevex.enterprisehouse100.hotel.adapter.HotelMoreHotelAdapter;
import com.elrevex.enterprisehouse100.hotel.adapter.HotelRoomAdapter;
import com.elrevex.enterprisehouse100.hotel.bean.HotelDetailBean;
import com.elrevex.enterprisehouse100.hotel.bean.HotelImageBean;
import com.elrevex.enterprisehouse100.hotel.bean.HotelItemBean;
import com.elrevex.enterprisehouse100.hotel.filter.HotelRoomFilter;
import com.elrevex.enterprisehouse100.hotel.wight.ScreenHotelDetailDialog;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.utils.JsonUtils;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.DeleteRequest;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.http.okgo.request.PostRequest;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate;
import com.elrevex.enterprisehouse100.unified.calendar.CalendarPicker;
import com.elrevex.enterprisehouse100.util.DeviceUtils;
import com.elrevex.enterprisehouse100.util.PreferenceUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.TextBorderView;
import com.elrevex.enterprisehouse100.view.calendar.CalendarConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * It also acts as the click listener for most of its views and as the filter dialog's callback, so
 * the views bound in bindViews and the dialog both route back into onClick and onFilterChanged.
 */
public class HotelDetailActivity extends BaseActivity implements View.OnClickListener, ScreenHotelDetailDialog.OnFilterChangeListener {

    private ImageView toolbarLeftIcon;//toolbar左侧的返回按钮
    private ImageView kefuIcon;//toolbar右侧的客服按钮
    private ImageView toolbarCollectIcon;//toolbar右侧的收藏按钮
    private ImageView toolbarLeftIcon2;//toolbar透明之后的返回按钮
    private ImageView kefuIcon2;//toolbar透明之后的客服按钮
    private ImageView favIcon;//imageView上面的收藏按钮
    private ImageView mainImage;//imageView
    private ImageView image1, image2;
    private TextView toolbarTitle;//透明之后的toolbar的title
    private TextView nameText;//酒店标题
    private TextView toolbarNameText;
    private TextView localText;
    private TextView startTimeText, endTimeText;
    private TextView introText;
    private TextView phoneText;
    private ImageView noImageIcon;
    private ImageView facilityIcon;//设施
    private RecyclerView roomRecycler, imageRecycler, filterRecycler, moreHotelRecycler;//房间列表、酒店图片、筛选、更多酒店
    public NestedScrollView scrollView;
    private HotelRoomAdapter roomAdapter;//房间适配器
    private boolean facilityExpanded = false;//设施是否展开
    /**
     * Backing list of roomAdapter; it is cleared and refilled in place after each detail response
     * so the adapter keeps its reference to the same list.
     */
    private List<HotelDetailBean.DataBean.RoomsBean> roomList = new ArrayList<>();
    private CalendarDate checkInDate, checkOutDate;
    private RelativeLayout goTimeLayout, backTimeLayout;
    private TextBorderView stayDaysView;
    private ImageView mapIcon;
    private TextView commentText;//评分
    /**
     * Last detail response; it is forwarded whole to the order screen by bookRoom.
     */
    private HotelDetailBean.DataBean hotelDetail;
    private TextView starText;
    /**
     * -1 when no approval id came in the intent; any other value turns on approval mode.
     */
    private int approveId;
    private String approveItemId;
    /**
     * Null until the first detail request succeeds, so the handlers that read it either check for
     * null or can only run after that point.
     */
    private HotelDetailBean.DataBean.HotelBean hotelInfo;
    /**
     * Backing list of imageAdapter, also passed whole to the image gallery; it is an ArrayList so
     * it can go into an Intent extra.
     */
    private ArrayList<HotelImageBean.DataBean> imageList = new ArrayList<>();
    private HotelImageAdapter imageAdapter;
    private HotelImageBean imageBean;
    private RelativeLayout toolbarLayout;
    private TextView distanceText;//酒店距离
    private TextView imageCountText;
    private List<HotelItemBean.DataBean> moreHotelList = new ArrayList<>();
    private HotelMoreHotelAdapter moreHotelAdapter;
    private LinearLayout imageContainer;
    private RelativeLayout roomEmptyLayout;
    private TextView scoreText;
    private TextView noCommentText;
    private LinearLayout filterEmptyView;
    public String hotelId;
    /**
     * Text from the "juli" extra, placed before the district in the distance line.
     */
    private String distance;//距离
    /**
     * Defaults to 1E06F when the caller sends no "max" extra; it reaches HotelRoomFilter only in
     * approval mode.
     */
    private float maxDistance;//审批时的房间筛选上限
    /**
     * Active filter tags, taken from the checkbox labels; onFilterChanged and the chip click can
     * replace this reference with another list.
     */
    private List<String> filterList = new ArrayList<>();
    private HotelDetailFilterAdapter filterAdapter;
    /**
     * The four checkboxes share checkedChangeListener, and they also change state in code through
     * applyFilterTag, setFilterChecked and clearFilterChecks.
     */
    private CheckBox checkBoxBook, checkBoxCancel, checkBoxBreakfast, checkBoxTwin;
    private ImageView filterIcon;
    private TextView filterText;
    private LinearLayout moreHotelContainer;

    /**
     * 过滤列表的监听器
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Keeps filterList free of duplicates: a checked box adds its label once, and an
            // unchecked box removes it only if present.
            if (isChecked) {
                if(!filterList.contains(buttonView.getText().toString())){
                    filterList.add(buttonView.getText().toString());
                }
            } else {
                if(filterList.contains(buttonView.getText().toString())){
                    filterList.remove(buttonView.getText().toString());
                }
            }

            switch (buttonView.getId()) {
                case R.id.cb_hotel_detail_shaungchuang:
                    if (isChecked && filterList.contains(""))
                        filterList.remove("");
                    break;
                case R.id.cb_hotel_detail_quxiao:
                    if (isChecked && filterList.contains(""))
                        filterList.remove("");
                    break;
                case R.id.cb_hotel_detail_zaocan:
                    if (isChecked) {
                        if (filterList.contains(""))
                            filterList.remove("");
                        if (filterList.contains(""))
                            filterList.remove("");
                    }
                    break;
                default:
                    break;
            }
            // Each toggle reloads the rooms with the new tags, recolors the filter button and
            // redraws the chips. Android only calls this listener when a box's state really
            // changes, so setting a box to the state it already has causes no reload.
            loadRooms();
            updateFilterIcon();
            filterAdapter.notifyDataSetChanged();

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity depends on this order: the dialog callback and the listeners need the views
        // bound in bindViews before any request returns.
        setContentView(R.layout.activity_hotel_detail2);

        disableSwipeBack();

        // Must run before bindViews and loadRooms, because it sets the dates, hotelId and
        // approveId that the first requests and the approval check below read.
        onSureClicked();
        bindViews();
        loadRooms();
        loadHotelImages();

        // In approval mode the date rows are disabled, so the calendar cannot be opened and the
        // dates passed in stay fixed.
        if (approveId != -1) {
            goTimeLayout.setEnabled(false);
            backTimeLayout.setEnabled(false);
        }
    }

    /**
     * Fetches the hotel's photo groups, tagged with the class name so the request can be told
     * apart from the other calls made here.
     */
    private void loadHotelImages() {
        GetRequest request = RequestFactory.get(ApiUrls.hotelImagesUrl(hotelId))
                .tag(getClass().getSimpleName() + "_hotel_image");

        request.execute(new DialogCallback<HotelImageBean>(HotelDetailActivity.this, "") {
            @Override
            public void onSuccess(HttpResponse<HotelImageBean> response) {
                // A non-success code shows the server message and leaves the current photo strip
                // as it is.
                if (response.body().getCode().equals(ApiCodes.SUCCESS)) {
                    imageBean = response.body();
                    if (imageBean != null) {
                        imageContainer.setVisibility(View.VISIBLE);
                        imageList.clear();
                        // Replaces the shown groups rather than adding to them, so a repeated
                        // response does not double the strip.
                        imageList.addAll(imageBean.getData());
                        imageAdapter.notifyDataSetChanged();


                        // An empty list hides both the strip and the count, so the header then
                        // falls back to the placeholder.
                        if (imageBean.getData().size() != 0) {
                            if (imageBean.getData().size() < 10) {
                                imageCountText.setText("" + imageBean.getData().size() + "");
                            } else {
                                imageCountText.setText("" + imageBean.getData().size() + "");
                            }
                        } else {
                            imageContainer.setVisibility(View.GONE);
                            imageCountText.setVisibility(View.GONE);
                        }

                    } else {
                        imageContainer.setVisibility(View.GONE);
                        imageCountText.setVisibility(View.GONE);
                    }

                    // Called after both requests, so whichever of the detail and image responses
                    // arrives last decides the header images.
                    releaseVelocityTracker();

                } else {
                    ToastUtils.show(activityContext, response.body().getMessage());
                }

            }

            @Override
            public void onError(HttpResponse<HotelImageBean> response) {
                // Network errors show the exception message in a dialog instead of a toast.
                DialogUtils.showDialog(HotelDetailActivity.this, response.getException().getMessage(), "");
            }
        });

    }

    /**
     * Despite its name this method only reads the launch extras; it does not respond to a click.
     */
    private void onSureClicked() {
        // Each date comes from its extra when that extra exists; otherwise check-in is a new
        // CalendarDate and check-out is that date plus one day.
        if (getIntent().getExtras() != null && getIntent().hasExtra("start_calendar")) {
            checkInDate = (CalendarDate) getIntent().getExtras().get("start_calendar");
            Log.e(className, "cd1 = start_calendar");
        } else {
            checkInDate = new CalendarDate();
        }

        //判断是否有回程
        if (getIntent().getExtras() != null && getIntent().hasExtra("end_calendar"))
            //有回程，获得回程时间
            checkOutDate = (CalendarDate) getIntent().getExtras().get("end_calendar");
        else {
            checkOutDate = new CalendarDate();
            checkOutDate.setDay(checkOutDate.getDay() + 1);
        }

        //获得审批单的id，如果没有传递过来，则是-1
        approveId = getIntent().getIntExtra("approve_id", -1);
        //获得审批id
        approveItemId = getIntent().getStringExtra("approve_item_id");

        CalendarDate today = new CalendarDate();
        //入住日期早于今天时，改为今天入住、明天离店
        if (CalendarDate.compare(checkInDate, today) == 2) {
            // A check-in before today becomes today, and check-out is rebuilt from the new
            // check-in plus one day, so the stay stays at least one night.
            checkInDate = today;
            checkOutDate = new CalendarDate(checkInDate.getYear(), checkInDate.getMonth(), checkInDate.getDay());
            checkOutDate.setDay(checkInDate.getDay() + 1);
        }

        //获得酒店id
        hotelId = getIntent().getStringExtra("hotelIds");
        //获得距离
        distance = getIntent().getStringExtra("juli");
        // The 1E06F default is large enough that it does not limit rooms when the caller sends no
        // cap.
        maxDistance = getIntent().getFloatExtra("max", 1E06F);
        Log.e(className, "max:" + maxDistance);

    }

    /**
     * Opens a new copy of this screen for a hotel from the nearby list, carrying the dates and the
     * approval ids.
     */
    public void openHotelDetail(HotelItemBean.DataBean bean) {
        Intent intent = new Intent(HotelDetailActivity.this, HotelDetailActivity.class);
        intent.putExtra("start_calendar", checkInDate);
        intent.putExtra("end_calendar", checkOutDate);
        // Only the dates, the id and the approval ids are sent, so the new screen has no "juli" or
        // "max" extra: it shows no distance prefix and uses the 1E06F default cap.
        intent.putExtra("hotelIds", "" + bean.getId());
        if (this.approveId != -1) {
            intent.putExtra("approve_id", this.approveId);
            intent.putExtra("approve_item_id", this.approveItemId);
        }
        startActivity(intent);
    }

    /**
     * Fills the header from hotelInfo after a detail response; only the dates and stay length are
     * shown when hotelInfo is still null.
     */
    private void onResetClicked() {

        //加载头部布局数据
        startTimeText.setText(checkInDate.month_day);
        endTimeText.setText(checkOutDate.month_day);
        // The stay length is recomputed here so it matches the dates whenever the header is
        // rebuilt.
        refreshStayDays();

        if (hotelInfo!=null) {
            //获得district
            if (StringUtils.isNotEmpty(hotelInfo.getDistrict())) {
                // The distance line has three forms: "distance | district" when both exist, the
                // district alone, or the distance alone; when neither exists the text is left
                // unchanged.
                if (StringUtils.isNotEmpty(distance)) {

                    distanceText.setText(distance + " | " + hotelInfo.getDistrict());
                } else
                    distanceText.setText(hotelInfo.getDistrict());
            } else {
                if (StringUtils.isNotEmpty(distance))
                    distanceText.setText(distance);
            }

            //显示星级
            refreshStars();

            //设置收藏
            if (hotelInfo.isCollected()) {
                // Both save icons (the floating one and the one in the solid toolbar) are set
                // together, so they always show the same state.
                toolbarCollectIcon.setImageResource(R.mipmap.collect_check);
                favIcon.setImageResource(R.mipmap.hotel_detail_nav_collected);
            } else {
                toolbarCollectIcon.setImageResource(R.mipmap.collect_unckeck);
                favIcon.setImageResource(R.mipmap.fav_bk);
            }

            //设置评分
            if (!StringUtils.isEmpty(hotelInfo.getScore()+"") && hotelInfo.getScore() != 0) {
                // A score of 0 counts as no rating and shows the no-comment text instead of the
                // score and its label.
                noCommentText.setVisibility(View.GONE);
                commentText.setVisibility(View.VISIBLE);
                scoreText.setVisibility(View.VISIBLE);
                commentText.setText(hotelInfo.getScore() + "");
            } else {
                commentText.setVisibility(View.GONE);
                scoreText.setVisibility(View.GONE);
                noCommentText.setVisibility(View.VISIBLE);
            }


            // The name goes into three views because the header, the custom toolbar title and the
            // solid toolbar that appears on scroll each show it.
            nameText.setText(hotelInfo.getName());
            toolbarNameText.setText(hotelInfo.getName());
            toolbarTitle.setText(hotelInfo.getName());

            //设置地址，添加后4位蓝色
            SpannableString ss = new SpannableString(hotelInfo.getAddress() + "");
            ForegroundColorSpan blueSpan = new ForegroundColorSpan(getResources().getColor(R.color.blue));
            // Colors the last four characters of the address; for example an address of length 10
            // gets characters 6 to 10, while a shorter one is colored from 0 because of the
            // Math.max.
            ss.setSpan(blueSpan, Math.max(0, ss.length() - 4), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            localText.setText(ss);

            // When the hotel has neither an intro nor a phone, the text views and the contact icon
            // are hidden and the empty placeholder is shown instead.
            if (StringUtils.isEmpty(hotelInfo.getIntro()) && StringUtils.isEmpty(hotelInfo.getPhone())) {
                introText.setVisibility(View.GONE);
                phoneText.setVisibility(View.GONE);
                noImageIcon.setVisibility(View.VISIBLE);
                kefuIcon.setVisibility(View.GONE);
            } else {
                introText.setVisibility(View.VISIBLE);
                phoneText.setVisibility(View.VISIBLE);
                kefuIcon.setVisibility(View.VISIBLE);
                noImageIcon.setVisibility(View.GONE);

                if (StringUtils.isNotEmpty(hotelInfo.getIntro())) {
                    // The four leading spaces indent the first line of the intro.
                    introText.setText("    " + hotelInfo.getIntro());
                } else {
                    introText.setText("该酒店暂无介绍!");
                }
                SpannableString sp2 = new SpannableString(hotelInfo.getPhone() + "");
                ForegroundColorSpan blueSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.text_main_blue));
                // Colors the phone number from index 5 to its end; an 11-character number gets 5
                // to 11, and one of 3 characters gets an empty span at 3, because of Math.min.
                sp2.setSpan(blueSpan2, Math.min(5, sp2.length()), sp2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                phoneText.setText(sp2);
                // Tapping the number calls callHotelPhone, which dials hotelInfo's phone rather
                // than the text shown.
                phoneText.setOnClickListener(this::callHotelPhone);
            }


            // Repaints the header images now that hotelInfo and its sources are known.
            releaseVelocityTracker();
        }

    }

    /**
     * 打电话
     *
     * @param v 点击的view
     */
    final void callHotelPhone(View v) {
        // Only reachable through the phone click set in onResetClicked, which runs when hotelInfo
        // is not null.
        DeviceUtils.callPhone(this, hotelInfo.getPhone());
    }

    /**
     * Chooses the header images. A hotel whose sources contain the marker string checked below
     * uses one large image from image_url. Otherwise the first two photo URLs go into the two
     * small images, and the placeholder is shown when there are none.
     */
    private void releaseVelocityTracker() {
        // Runs after each response, so on the first call hotelInfo or imageList may still be
        // empty, and the placeholder branch handles that.
        if (hotelInfo!=null &&  hotelInfo.getSources() != null && hotelInfo.getSources().contains("ctrip_hotel")) {
            mainImage.setVisibility(View.VISIBLE);
            image1.setVisibility(View.GONE);
            image2.setVisibility(View.GONE);
            if (StringUtils.isNotEmpty(hotelInfo.getImage_url())) {
                ImageLoader.getInstance().displayImage(hotelInfo.getImage_url(), mainImage);
            } else {
                mainImage.setImageResource(R.mipmap.picture);
            }
        } else if (imageList.size() > 0) {
            mainImage.setVisibility(View.GONE);
            image1.setVisibility(View.VISIBLE);
            image2.setVisibility(View.VISIBLE);
            // Flattens every group's URLs into one list in order, skipping groups with no URL
            // list, so the first two URLs overall are used even when they come from different
            // groups.
            List<String> imageUrlList = new ArrayList<>();
            for (int i = 0; i < imageList.size(); i++) {
                if (imageList.get(i).getUrls() != null) {
                    for (int j = 0; j < imageList.get(i).getUrls().size(); j++) {
                        imageUrlList.add(imageList.get(i).getUrls().get(j));
                    }
                }
            }

            // Groups that exist but hold no URLs bring the header back to the single placeholder.
            if (imageUrlList.size() == 0) {
                mainImage.setVisibility(View.VISIBLE);
                image1.setVisibility(View.GONE);
                image2.setVisibility(View.GONE);
                mainImage.setImageResource(R.mipmap.picture);
            } else if (imageUrlList.size() == 1) {
                // With one URL the second tile shows the placeholder, so both tiles are still
                // filled.
                ImageLoader.getInstance().displayImage(imageUrlList.get(0), image1);
                image2.setImageResource(R.mipmap.picture);
            } else {
                ImageLoader.getInstance().displayImage(imageUrlList.get(0), image1);
                ImageLoader.getInstance().displayImage(imageUrlList.get(1), image2);
            }
        } else {
            mainImage.setVisibility(View.VISIBLE);
            image1.setVisibility(View.GONE);
            image2.setVisibility(View.GONE);
            mainImage.setImageResource(R.mipmap.picture);
        }
    }

    /**
     * Sets the star label from hotelInfo's level: 0 and 1 share one branch, 2, 3 and 4 each have
     * their own, and every other value uses the last branch.
     */
    private void refreshStars() {

        if (hotelInfo != null) {

            Integer star = hotelInfo.getStar();

            if (star == 0 || star == 1) {
                starText.setText("");
            } else if (star == 2) {
                starText.setText("");
            } else if (star == 3) {
                starText.setText("");
            } else if (star == 4) {
                starText.setText("");
            } else {
                starText.setText("");
            }
        }
    }

    //设置住宿天数
    private void refreshStayDays() {
        // Counts nights from the difference between the two dates' year_month_day strings; if
        // parsing fails the old count is left and the stack trace is printed.
        if (checkInDate != null && checkOutDate != null) {
            try {
                SimpleDateFormat dfs = new SimpleDateFormat("");
                long checkInDateLong = dfs.parse(checkInDate.year_month_day).getTime();
                long checkOutDateLong = dfs.parse(checkOutDate.year_month_day).getTime();
                // Milliseconds are turned into whole days by integer division; for example two
                // dates 172,800,000 ms apart give 2. A difference short of a full day is rounded
                // down.
                long betweenDays = (checkOutDateLong - checkInDateLong) / 1000 / 60 / 60 / 24;
                stayDaysView.setText(betweenDays + "");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 找到控件布局
     */
    private void bindViews() {
        // The toolbar shows only custom content, so the title and icons come from the layout views
        // bound below.
        Toolbar toolbar = (Toolbar) findViewById(R.id.hotel_detail_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);


        goTimeLayout = (RelativeLayout) findViewById(R.id.go_time);
        backTimeLayout = (RelativeLayout) findViewById(R.id.back_time);
        toolbarLeftIcon = (ImageView) findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left);
        kefuIcon = (ImageView) findViewById(R.id.toolbar_iv_kefu);
        roomEmptyLayout = (RelativeLayout) findViewById(R.id.hotel_detail_rl_room_empty);//房间空信息
        filterRecycler = (RecyclerView) findViewById(R.id.hotel_detail_checked_screen_recycle);//刷选列表
        imageRecycler = (RecyclerView) findViewById(R.id.hotel_detail_image_recycle);//酒店图片
        toolbarCollectIcon = (ImageView) findViewById(R.id.toolbar_iv_fav2);
        favIcon = (ImageView) findViewById(R.id.toolbar_iv_fav);
        kefuIcon2 = (ImageView) findViewById(R.id.toolbar_iv_kefu2);
        mainImage = (ImageView) findViewById(R.id.hotel_detail_image);
        image1 = (ImageView) findViewById(R.id.hotel_detail_image_1);
        image2 = (ImageView) findViewById(R.id.hotel_detail_image_2);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title_tv);
        toolbarLeftIcon.setOnClickListener(this);
        nameText = (TextView) findViewById(R.id.hotel_detail_tv_name);
        toolbarNameText = (TextView) findViewById(R.id.toolbar_tv_title2);
        localText = (TextView) findViewById(R.id.hotel_detail_tv_local);
        imageContainer = (LinearLayout) findViewById(R.id.ll_hotel_detail_image);//酒店图片
        distanceText = (TextView) findViewById(R.id.hotel_Detail_juli);//距离
        imageCountText = (TextView) findViewById(R.id.hotel_image_nums);//酒店图片数量
        startTimeText = (TextView) findViewById(R.id.hotel_detail_tv_time_start);
        endTimeText = (TextView) findViewById(R.id.hotel_detail_tv_time_end);
        introText = (TextView) findViewById(R.id.hotel_detail_tv_introdution);
        phoneText = (TextView) findViewById(R.id.hotel_detail_tv_mobile);
        noImageIcon = (ImageView) findViewById(R.id.img_hotel_detail_no_img);
        facilityIcon = (ImageView) findViewById(R.id.img_hotel_facility);
        toolbarLeftIcon2 = (ImageView) findViewById(R.id.toolbar_iv_left2);
        roomRecycler = (RecyclerView) findViewById(R.id.hotel_detail_recycle_room);
        scrollView = (NestedScrollView) findViewById(R.id.scroll_hotel_detail);
        stayDaysView = (TextBorderView) findViewById(R.id.hotel_detail_tv_stay_time);
        mapIcon = (ImageView) findViewById(R.id.hotel_detail_ll_map);
        toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar2);
        filterEmptyView = (LinearLayout) findViewById(R.id.hotel_detail_filter_emptyview);
        commentText = (TextView) findViewById(R.id.hotel_detail_tv_comment);
        scoreText = (TextView) findViewById(R.id.hotel_tv_score);//评分
        noCommentText = (TextView) findViewById(R.id.tv_no_comment);//没有评论
        RelativeLayout screenLayout = (RelativeLayout) findViewById(R.id.rl_hotel_detail_saixuan);
        filterIcon = (ImageView) findViewById(R.id.img_hotel_detail_filter);
        filterText = (TextView) findViewById(R.id.tv_saixuan);
        // The filter row opens ScreenHotelDetailDialog through onClick.
        screenLayout.setOnClickListener(this);
        checkBoxBook = (CheckBox) findViewById(R.id.cb_hotel_detail_yuding);
        checkBoxCancel = (CheckBox) findViewById(R.id.cb_hotel_detail_quxiao);
        checkBoxBreakfast = (CheckBox) findViewById(R.id.cb_hotel_detail_zaocan);
        ImageView imagImageMore = (ImageView) findViewById(R.id.hotel_detail_image_more);//更多图片
        checkBoxTwin = (CheckBox) findViewById(R.id.cb_hotel_detail_shaungchuang);
        // The four boxes share one listener, which keeps filterList in step with their checked
        // state.
        checkBoxBook.setOnCheckedChangeListener(checkedChangeListener);
        checkBoxCancel.setOnCheckedChangeListener(checkedChangeListener);
        checkBoxBreakfast.setOnCheckedChangeListener(checkedChangeListener);
        facilityIcon.setOnClickListener(this);
        imagImageMore.setOnClickListener(this);//添加更多图片的监听
        checkBoxTwin.setOnCheckedChangeListener(checkedChangeListener);
        starText = (TextView) findViewById(R.id.hotel_detail_tv_star);//酒店等级

        //滑动事件监听
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {

            // The solid toolbar hides at 350 px of scroll or less and shows beyond 400; between
            // the two the current state is kept, so small scrolls near the edge do not make it
            // flicker.
            if (scrollY <= 350) {
                toolbarLayout.setVisibility(View.GONE);
            } else if (scrollY > 400) {
                toolbarLayout.setVisibility(View.VISIBLE);
            }

        });

        moreHotelRecycler = (RecyclerView) findViewById(R.id.hotel_detail_recycle_more);
        moreHotelContainer = (LinearLayout) findViewById(R.id.ll_hotel_detail_more);
        ImageView moreHotelIcon = (ImageView) findViewById(R.id.hotel_detail_more_hotel);//更多酒店
        moreHotelIcon.setOnClickListener(this);
        localText.setOnClickListener(this);
        favIcon.setOnClickListener(this);
        toolbarCollectIcon.setOnClickListener(this);
        kefuIcon.setOnClickListener(this);
        kefuIcon2.setOnClickListener(this);
        toolbarLeftIcon2.setOnClickListener(this);
        mainImage.setOnClickListener(this);
        image1.setOnClickListener(this);
        image2.setOnClickListener(this);
        mapIcon.setOnClickListener(this);
        goTimeLayout.setOnClickListener(this);
        backTimeLayout.setOnClickListener(this);
        roomRecycler.setLayoutManager(new LinearLayoutManager(this));//房间列表
        // Photos scroll sideways in one row.
        imageRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        imageAdapter = new HotelImageAdapter(R.layout.hotel_detail_image_revycle_item, imageList);
        imageRecycler.setAdapter(imageAdapter);

        // Tapping any photo opens the full gallery whatever its position.
        imageAdapter.setOnItemClickListener((adapter, view, position) -> openImageActivity());

        //酒店图片列表监听
        imageRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    // A fling in the photo strip (the settling state after a throw) also opens the
                    // gallery, so the strip acts as a button instead of scrolling through the
                    // photos.
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        openImageActivity();
                        break;
                    default:
                        break;
                }
            }

        });
        //酒店筛选列表
        filterRecycler.setLayoutManager(new GridLayoutManager(this, 4));


        // Nearby hotels also scroll sideways, and a fling there opens the nearby hotel list screen
        // through openServiceActivity.
        moreHotelRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        //更多酒店列表监听
        moreHotelRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        openServiceActivity();
                        break;
                    default:
                        break;
                }
            }

        });

        // Each adapter is built on its backing list, which the request callbacks clear and refill
        // before calling notifyDataSetChanged.
        roomAdapter = new HotelRoomAdapter(R.layout.item_lv_hotel_room2, roomList);
        moreHotelAdapter = new HotelMoreHotelAdapter(R.layout.item_lv_hotel_detail_service, moreHotelList);
        filterAdapter = new HotelDetailFilterAdapter(R.layout.hotel_detail_filter_item, filterList);

        // Tapping a chip removes that tag, unchecks its box and re-syncs the other boxes before
        // reloading.
        filterAdapter.setOnItemClickListener((adapter, view, position) -> {
            String tag = filterList.get(position);
            adapter.remove(position);
            // From here filterList is the adapter's own data list, so later changes to filterList
            // and to the chips act on the same list.
            filterList = adapter.getData();
            // Unchecking the box calls checkedChangeListener only if the box was checked, and that
            // call reloads the rooms.
            setFilterChecked(tag);
            refreshFilters();
            updateFilterIcon();
        });
        roomRecycler.setAdapter(roomAdapter);
        moreHotelRecycler.setAdapter(moreHotelAdapter);
        filterRecycler.setAdapter(filterAdapter);
    }

    //当筛选过滤时，更换相应布局
    private void updateFilterIcon() {
        // The filter button turns blue while any tag is active and gray when none is.
        if (filterList.size() > 0) {
            filterIcon.setImageResource(R.mipmap.icon_hotel_detail_filter_blue);
            filterText.setTextColor(getResources().getColor(R.color.text_main_blue));
        } else {
            filterIcon.setImageResource(R.mipmap.icon_hotel_detail_filter_gray);
            filterText.setTextColor(getResources().getColor(R.color.text_main_dark_gray));
        }
    }

    /**
     * Requests the hotel and its rooms for the current dates, applies the active filters, then
     * rebuilds the header and asks for nearby hotels.
     */
    private void loadRooms() {
        //获得checkInDate到checkOutDate之间的酒店详情
        GetRequest request = RequestFactory.get(ApiUrls.
                hotelDetailUrl(checkInDate.yyyy_MM_dd, checkOutDate.yyyy_MM_dd, hotelId))
                .tag(getClass().getSimpleName() + "_hotel_detail_info");

        // The same callback handles every reload, so date changes, filter changes and the first
        // load all go through this path.
        request.execute(new DialogCallback<ResultResponse<HotelDetailBean.DataBean>>(HotelDetailActivity.this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<HotelDetailBean.DataBean>> response) {
                // A null data field leaves the screen unchanged: no header update and no nearby
                // request.
                hotelDetail = response.body().data;
                if (hotelDetail != null) {
                    // hotelInfo is replaced on every reload, so saved state set by
                    // updateCollectState is overwritten by the server value.
                    hotelInfo = hotelDetail.getHotel();
                    phoneText.setText(hotelInfo.getPhone());

                    roomList.clear();

                    // Filters the server rooms by the active tags; the approval cap is passed only
                    // in approval mode, and -1.0 is passed otherwise.
                    List<HotelDetailBean.DataBean.RoomsBean> roomsBean = HotelRoomFilter.filterRooms(hotelDetail.getRooms(),
                            filterList,
                            approveId != -1 ? maxDistance : -1.0);

                    roomList.addAll(roomsBean);

                    roomAdapter.notifyDataSetChanged();

                    // With no rooms left, the empty layout shows; the filter hint also shows only
                    // when tags are active, so the user can tell filtered-out rooms from no rooms
                    // at all.
                    if (roomList == null || roomList.size() == 0) {
                        roomEmptyLayout.setVisibility(View.VISIBLE);
                        if (filterList.size() > 0) {
                            filterEmptyView.setVisibility(View.VISIBLE);
                        } else {
                            filterEmptyView.setVisibility(View.GONE);
                        }
                    } else {
                        filterEmptyView.setVisibility(View.GONE);
                        roomEmptyLayout.setVisibility(View.GONE);
                    }
                    // The header is rebuilt after the room list so it uses the hotelInfo just read
                    // from the response.
                    onResetClicked();
                    // Each successful reload also refreshes the nearby hotels, so every filter or
                    // date change sends this second request.
                    loadMoreHotels(hotelInfo);
                }

            }

            @Override
            public void onError(HttpResponse<ResultResponse<HotelDetailBean.DataBean>> response) {
                // On failure the room list, header and nearby hotels keep their previous contents.
                DialogUtils.showDialog(HotelDetailActivity.this, response.getException().getMessage(), "");

            }
        });

    }

    //同步筛选项对应的复选框，返回是否需要重新加载
    private boolean applyFilterTag(String filterTag) {

        // Maps one tag to a checkbox state and returns whether the tag should trigger a reload;
        // the result starts as true and is set to false only for the group of tags checked at the
        // end.
        boolean refresh = true;
        if (filterTag.equals("")) {
            checkBoxBook.setChecked(true);
        } else if (filterTag.equals("")) {
            checkBoxCancel.setChecked(true);
        } else if (filterTag.equals("")) {
            checkBoxBreakfast.setChecked(true);
        } else if (filterTag.equals("")) {
            checkBoxTwin.setChecked(true);
        } else if (filterTag.equals("")) {
            checkBoxTwin.setChecked(false);
        } else if (filterTag.equals("")) {
            checkBoxTwin.setChecked(false);
        } else if (filterTag.equals("")) {
            checkBoxBreakfast.setChecked(false);
        } else if (filterTag.equals("")) {
            checkBoxBreakfast.setChecked(false);
        } else if (filterTag.equals("")) {
            checkBoxCancel.setChecked(false);
        }
        // Tags in this group only change the boxes and report that no reload is needed.
        if (filterTag.equals("") || filterTag.equals("") ||
                filterTag.equals("") || filterTag.equals("")) {
            refresh = false;
        }
        return refresh;
    }

    /**
     * Unchecks the box that matches a removed chip; a tag that matches none of the four changes
     * nothing.
     */
    private void setFilterChecked(String tag) {
        if (tag.equals("")) {
            checkBoxBook.setChecked(false);
        } else if (tag.equals("")) {
            checkBoxCancel.setChecked(false);
        } else if (tag.equals("")) {
            checkBoxBreakfast.setChecked(false);
        } else if (tag.equals("")) {
            checkBoxTwin.setChecked(false);
        }
    }

    /**
     * Used when the dialog clears all tags; each box that was checked calls the shared listener.
     */
    private void clearFilterChecks() {
        checkBoxBook.setChecked(false);
        checkBoxCancel.setChecked(false);
        checkBoxBreakfast.setChecked(false);
        checkBoxTwin.setChecked(false);
    }

    /**
     * 过滤条件发生改变
     *
     * @param filterList
     */
    @Override
    public void onFilterChanged(List<String> filterList) {
        // The dialog's list replaces the field, so later checkbox toggles edit the dialog's list.
        this.filterList = filterList;
        refreshFilters();
    }

    /**
     * 刷新过滤条件
     */
    private void refreshFilters() {

        boolean refresh = false;
        // An empty list unchecks all boxes and always reloads, so the room list goes back to
        // unfiltered.
        if (filterList.size() == 0) {
            clearFilterChecks();
            loadRooms();
            updateFilterIcon();
        } else {
            // The loop calls applyFilterTag for every tag even after a reload is already due, so
            // each tag's box is still synced; for example tags that return false then true still
            // lead to one reload.
            for (int i = 0; i < filterList.size(); i++) {
                boolean result = applyFilterTag(filterList.get(i));
                if (!refresh) {
                    refresh = result;
                }
            }
            // The explicit reload here is in addition to any reload the shared listener made while
            // the boxes were being synced.
            if (refresh) {
                loadRooms();
                updateFilterIcon();
            }

            // Redraws the chips whether or not a reload happened.
            filterAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both date rows open the same calendar, which edits the check-in and check-out pair
            // together.
            case R.id.back_time:

                openCalendar();
                break;

            case R.id.go_time:

                openCalendar();
                break;

            // All three header image views and the more-photos icon open the same gallery.
            case R.id.hotel_detail_image:
            case R.id.hotel_detail_image_1:
            case R.id.hotel_detail_image_2:
                openImageActivity();
                break;

            case R.id.hotel_detail_image_more:
                openImageActivity();
                break;

            case R.id.hotel_detail_ll_map:

                // Before the first detail response there are no coordinates, so only a toast is
                // shown.
                if (hotelInfo == null) {
                    ToastUtils.show(HotelDetailActivity.this, "");
                } else {
                    if (hotelInfo != null) {
                        Intent intent2 = new Intent(HotelDetailActivity.this, HotelLocaltionActivity.class);
                        intent2.putExtra("latitude", hotelInfo.getLatitude());
                        intent2.putExtra("longitude", hotelInfo.getLongitude());
                        intent2.putExtra("address", hotelInfo.getAddress());
                        intent2.putExtra("hotelName", hotelInfo.getName());
                        intent2.putExtra("city", hotelInfo.getCity());
                        startActivity(intent2);
                    }
                }

                break;

            case R.id.hotel_detail_more_hotel:

                openServiceActivity();

                break;

            // Copies the address text as shown to the clipboard as plain text.
            case R.id.hotel_detail_tv_local:

                //获取剪切板管理器
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // 创建普通字符型ClipData
                ClipData mClipData = ClipData.newPlainText("Label", localText.getText().toString().replace("", ""));
                // 将ClipData内容放到系统剪贴板里。
                cmb.setPrimaryClip(mClipData);
                ToastUtils.show(this, "已复制到剪贴板！");

                break;

            // Only swaps the facility icon between its more and less images and flips
            // facilityExpanded.
            case R.id.img_hotel_facility:

                if (!facilityExpanded) {
                    facilityIcon.setImageResource(R.mipmap.hotel_detail_icon_facility_more);
                    facilityExpanded = true;
                } else {
                    facilityIcon.setImageResource(R.mipmap.hotel_detail_icon_facility_less);
                    facilityExpanded = false;
                }
                break;

            // The dialog gets the current filterList and reports its result back through
            // onFilterChanged.
            case R.id.rl_hotel_detail_saixuan:

                //弹出筛选列表对话框
                ScreenHotelDetailDialog dialog = new ScreenHotelDetailDialog(this, this, filterList);
                dialog.show();

                break;

            // Both save icons share one handler, which does nothing before hotelInfo is loaded and
            // otherwise removes or adds the saved state to match it.
            case R.id.toolbar_iv_fav:
            case R.id.toolbar_iv_fav2:
                if (hotelInfo != null) {
                    if (hotelInfo.isCollected()) {
                        removeCollect();
                    } else {
                        addCollect();
                    }
                }
                break;

            // Both contact icons open the same contact dialog.
            case R.id.toolbar_iv_kefu:
            case R.id.toolbar_iv_kefu2:
                //客服弹出对话框
                ServerContactDialog serverContactDialog = new ServerContactDialog(HotelDetailActivity.this);
                serverContactDialog.show();
                break;

            // Both back icons return the current dates with RESULT_OK, so the caller can use dates
            // changed here.
            case R.id.toolbar_iv_left2:
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                //回调数据
                Intent intent = new Intent();
                //传递出发时间
                intent.putExtra("start_calendar", checkInDate);
                //传递回程时间
                intent.putExtra("end_calendar", checkOutDate);
                setResult(RESULT_OK, intent);
                finish();
                break;

        }

    }

    /**
     * Does nothing until hotel details have loaded, since the gallery needs the hotel name.
     */
    private void openImageActivity() {
        if (hotelInfo == null) return;
        Intent intent = new Intent(this, HotelImageActivity.class);
        intent.putExtra("hotelId", hotelId);
        intent.putExtra("hotelName", hotelInfo.getName());
        // Passes the whole image list already loaded, so the gallery does not need to fetch it
        // again.
        intent.putExtra("imageList", imageList);
        startActivity(intent);
    }

    /**
     * 打开日历
     */
    private void openCalendar() {
        //将入住时间和离店时间传递给日历
        ArrayList<CalendarDate> dateList = new ArrayList<>();
        // Check-in first and check-out last, the same order onActivityResult reads back.
        dateList.add(checkInDate);
        dateList.add(checkOutDate);
        // The 200 passed here is the same value onActivityResult checks before reading the chosen
        // dates.
        CalendarPicker.start(HotelDetailActivity.this, 360, 1, dateList, CalendarConfig.defaultConfig(), 200);
    }

    /**
     * 收藏酒店
     */
    private void addCollect() {

        // Posts the hotel id to save the hotel; the state and icons change only after the server
        // reports success.
        PostRequest request = RequestFactory.post(ApiUrls.hotelCollectionsUrl)
                .params("hotel_id", hotelInfo.getId())
                .tag(getClass().getSimpleName() + "_hotel_mark");

        request.execute(new DialogCallback<ResultResponse>(HotelDetailActivity.this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse> response) {

                // A non-success code changes nothing and shows no message.
                if (response.body().code == ApiCodes.SUCCESS) {
                    // updateCollectState flips the state it is given, so passing the current value
                    // (false here) turns it to saved.
                    boolean isCollected = hotelInfo.isCollected();
                    updateCollectState(isCollected);
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse> response) {
                ToastUtils.show(HotelDetailActivity.this, response.getException().getMessage());
            }

        });

    }

    //更新收藏之后的数据
    private void updateCollectState(boolean isCollected) {

        // Flips hotelInfo's saved flag and the two icons together, then broadcasts the new state
        // for other screens.
        boolean isCollect = false;
        if (isCollected) {
            hotelInfo.setCollected(false);
            toolbarCollectIcon.setImageResource(R.mipmap.collect_unckeck);
            favIcon.setImageResource(R.mipmap.fav_bk);
            ToastUtils.show(activityContext, "取消收藏成功！");

        } else {
            hotelInfo.setCollected(true);
            toolbarCollectIcon.setImageResource(R.mipmap.collect_check);
            favIcon.setImageResource(R.mipmap.hotel_detail_nav_collected);
            isCollect = true;
            ToastUtils.show(activityContext, "添加收藏成功！");

        }

        //发送收藏状态变化的广播
        Intent intent = new Intent("com.elrevex.enterprisehouse100.MarkStausChangeReceiver");
        // isCollect holds the state after the flip: true after saving, false after removing.
        intent.putExtra("isCollect", isCollect);
        intent.putExtra("hotel_id", hotelId);
        sendBroadcast(intent);

    }

    /**
     * Sends a DELETE for the hotel's saved entry, using the id from the intent rather than
     * hotelInfo's id.
     */
    private void removeCollect() {

        // The empty string prefix turns hotelId into a String for the URL builder.
        DeleteRequest request = RequestFactory.delete(ApiUrls.cancelHotelCollectUrl("" + hotelId))
                .tag(getClass().getSimpleName() + "_hotel_mark_remove");


        request.execute(new DialogCallback<ResultResponse>(HotelDetailActivity.this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse> response) {
                // On success the current value true is passed, which updateCollectState flips to
                // not saved.
                if (response.body().code == ApiCodes.SUCCESS) {
                    boolean isCollected = hotelInfo.isCollected();
                    updateCollectState(isCollected);
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse> response) {
                ToastUtils.show(HotelDetailActivity.this, response.getException().getMessage());
            }

        });

    }

    /**
     * Handles only the calendar result; other request codes or a cancelled picker leave the dates
     * as they were.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //日历选择返回的请求码
        if (requestCode == 200 && resultCode == RESULT_OK) {
            //获取dates行程数据
            ArrayList<CalendarDate> dates = (ArrayList<CalendarDate>) data.getExtras().get("CalendarDate");

            //获得出发和归程
            checkInDate = dates.get(0);
            // Uses the first and last entries, so a returned list of any length gives check-in and
            // check-out.
            checkOutDate = dates.get(dates.size() - 1);

            if (checkOutDate != null && checkInDate != null) {
                //如果选择的出发时间和回程时间有问题，规定返回行程时间大于出发时间
                int compare = CalendarDate.compare(checkInDate, checkOutDate);
                // When compare reports 1 or 0 for check-in against check-out, check-out is rebuilt
                // as the day after check-in, so the stay is at least one night.
                if (compare == 1 || compare == 0) {
                    checkOutDate = new CalendarDate(checkInDate.getYear(), checkInDate.getMonth(), checkInDate.getDay());
                    checkOutDate.setDay(checkInDate.getDay() + 1);
                }
                //设置显示的时间
                startTimeText.setText(checkInDate.month_day);
                endTimeText.setText(checkOutDate.month_day);
                //加载房间数据
                loadRooms();
                //更新天数
                refreshStayDays();
                //保存出发和归程日期
                PreferenceUtil.saveStartDate(HotelDetailActivity.this, JsonUtils.toJson(checkInDate));
                // Saving both dates lets other screens start from the range chosen here.
                PreferenceUtil.saveEndDate(HotelDetailActivity.this, JsonUtils.toJson(checkOutDate));
            }

        }

    }


    /**
     * Checks the chosen rate plan for a sold-out night, then opens the order screen with the
     * hotel, room, plan, dates and approval ids.
     */
    public void bookRoom(HotelDetailBean.DataBean.RoomsBean roomsBean, HotelDetailBean.DataBean.RoomsBean.ProductsBean productsBean) {

        //判断是否有房间已满
        List<HotelDetailBean.DataBean.RoomsBean.ProductsBean.PlansBean> plans = productsBean.getPlans();
        // Any plan with zero rooms left stops the booking after a dialog; the order screen opens
        // only when every plan has rooms.
        for (int i = 0; i < plans.size(); i++) {
            if (plans.get(i).getRoom_nums() == 0) {
                DialogUtils.showDialog(this, "");
                return;
            }
        }

        //跳转到HotelOrderActivity
        Intent intent = new Intent(this, HotelOrderActivity.class);
        // The full detail response is forwarded so the order screen has the hotel data without
        // another request.
        intent.putExtra("HotelDetailResult", hotelDetail);

        if (approveId != -1) {
            intent.putExtra("approve_id", approveId);
            intent.putExtra("approve_item_id", approveItemId);
        }
        intent.putExtra("start_calendar", checkInDate);
        intent.putExtra("end_calendar", checkOutDate);
        intent.putExtra("cur_rooms", roomsBean);
        intent.putExtra("ratePlans", productsBean);
        startActivity(intent);
    }

    /**
     * 打开RoomImageActivity
     *
     * @param list
     */
    public void openRoomImages(ArrayList<String> list) {

        // An empty list opens nothing.
        if (list.size() == 0)
            return;

        Intent intent = new Intent(this, HotelRoomImageActivity.class);
        intent.putStringArrayListExtra("rooms", list);
        startActivity(intent);
    }

    /**
     * Requests hotels near this one in the same city and district for the same dates, shows up to
     * four of them, and hides the section when none remain.
     */
    public void loadMoreHotels(HotelDetailBean.DataBean.HotelBean hotelInfo) {

        GetRequest request = RequestFactory.get(ApiUrls.hotelsUrl + buildMoreHotelsQuery(hotelInfo))
                .tag(getClass().getSimpleName() + "_hotel_service_list");


        request.execute(new DialogCallback<ResultResponse<List<HotelItemBean.DataBean>>>(HotelDetailActivity.this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<HotelItemBean.DataBean>>> response) {
                // The hotel being viewed is removed from the results so it is not suggested as a
                // nearby hotel.
                List<HotelItemBean.DataBean> data = response.body().data;
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).getId() == hotelInfo.getId()) {
                        data.remove(i);
                    }
                }
                if (data.size() > 0) {

                    moreHotelList.clear();
                    moreHotelContainer.setVisibility(View.VISIBLE);

                    // Only the first four are shown; for example six results show four, and three
                    // show three.
                    if (data.size() > 4) {
                        moreHotelList.addAll(data.subList(0, 4));
                    } else {
                        moreHotelList.addAll(data);
                    }

                    moreHotelAdapter.notifyDataSetChanged();
                } else {

                    moreHotelContainer.setVisibility(View.GONE);
                }
            }


            @Override
            public void onError(HttpResponse<ResultResponse<List<HotelItemBean.DataBean>>> response) {
                DialogUtils.showDialog(HotelDetailActivity.this, response.getException().getMessage(), "");
            }

        });


    }

    /**
     * Builds the nearby-hotel query with a price range of 0 to 1000000, page 1 and order 0, plus
     * the hotel's city, location and district.
     */
    private String buildMoreHotelsQuery(HotelDetailBean.DataBean.HotelBean hotelInfo) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("min_price=0");
        buffer.append("&max_price=1000000");
        buffer.append("&page=1");
        buffer.append("&es=true");
        buffer.append("&city=" + hotelInfo.getCity());
        // Location is sent as longitude first, then latitude.
        buffer.append("&location=" + hotelInfo.getLongitude() + "," + hotelInfo.getLatitude());
        // The arrival and departure dates are sent only when they are not empty, so the search can
        // still run without dates.
        if (StringUtils.isNotEmpty(checkInDate.yyyy_MM_dd))
            buffer.append("&arrival_date=" + checkInDate.yyyy_MM_dd);
        if (StringUtils.isNotEmpty(checkOutDate.yyyy_MM_dd))
            buffer.append("&departure_date=" + checkOutDate.yyyy_MM_dd);
        buffer.append("&order=0");
        buffer.append("&district=" + hotelInfo.getDistrict());
        return buffer.toString();
    }

    /**
     * Opens the nearby hotel list around this hotel with the same dates, price range and approval
     * ids; it reads hotelInfo without a null check, so it depends on a detail response having
     * arrived.
     */
    private void openServiceActivity() {
        Intent intent = new Intent(HotelDetailActivity.this, HotelServiceActivity.class);
        intent.putExtra("start_calendar", checkInDate);
        intent.putExtra("end_calendar", checkOutDate);
        City city = new City();
        // The city region is set only when the hotel has a district.
        city.short_name = hotelInfo.getCity();
        if (hotelInfo.getDistrict() != null)
            city.region = hotelInfo.getDistrict();

        intent.putExtra("city", city);
        intent.putExtra("min", 0);
        intent.putExtra("max", 1000000);
        // Approval ids are forwarded only in approval mode, as on the other screens this one
        // opens.
        if (approveId != -1) {
            intent.putExtra("approve_id", approveId);
            intent.putExtra("approve_item_id", approveItemId);
        }
        intent.putExtra("latitude", Double.valueOf(hotelInfo.getLatitude()));
        intent.putExtra("longitude", Double.valueOf(hotelInfo.getLongitude()));
        intent.putExtra("cur_screen", "-1");
        intent.putExtra("keyword", hotelInfo.getName());
        intent.putExtra("isFromDetail",true);
        startActivity(intent);
    }
}
