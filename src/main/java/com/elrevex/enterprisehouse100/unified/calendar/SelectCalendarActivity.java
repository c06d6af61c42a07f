/*
 * Shows a date picker whose selection mode, preset dates, tips and date window come from the
 * launching Intent, and returns the picked dates as CalendarDate objects. onCreate reads the
 * extras first, because setupCalendar needs mode, tips, cutDays and the toolbar built there; it
 * then configures the CalendarPickerView and finally requests holidays, which are handed to the
 * same cell renderer when they arrive. Selection ends through onClick on the toolbar's right text,
 * or, in single mode without start or end tips, as soon as a day is tapped; the result goes back
 * as RESULT_OK with a CalendarDate list under the key CalendarDate.
 */
package com.elrevex.enterprisehouse100.unified.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;
import com.elrevex.enterprisehouse100.view.calendar.CalendarCellDecorator;
import com.elrevex.enterprisehouse100.view.calendar.CalendarCellRenderer;
import com.elrevex.enterprisehouse100.view.calendar.CalendarDay;
import com.elrevex.enterprisehouse100.view.calendar.CalendarPickerView;
import com.elrevex.enterprisehouse100.view.calendar.DefaultDayView;
import com.elrevex.enterprisehouse100.view.calendar.RangeState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SelectCalendarActivity extends AppCompatActivity implements View.OnClickListener{

    private CalendarPickerView calendarView;
    /**
     * Request tag built from the class name, attached to the holiday request.
     */
    private final String holidayTag = this.getClass().getSimpleName() + "_get_calendar_holiday";
    // 选择类型
    public int mode;
    /**
     * Upper limit for multiple selection; -1 means no limit.
     */
    public int multiSize;
    // subTitle 说明
    public HashMap<String, String> tips = new HashMap<>();
    // 预设日期
    public ArrayList<CalendarDate> dates = new ArrayList<>();
    // 是否只是展示消息
    public boolean displayOnly = false;
    // 截止时限
    public int cutDays = 30;
    // toolbar
    private ToolbarHelper baseToolBar;

    /**
     * Shared by setupCalendar, which creates it with mode and tips, and loadHolidays, which later
     * gives it holidays.
     */
    private CalendarCellRenderer holidayDecorator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_calendar);
        readIntentExtras();
        setupCalendar();
        loadHolidays();
    }

    private void loadHolidays() {
        GetRequest request = RequestFactory.get(ApiUrls.holidaysUrl)
                .tag(holidayTag);
        request.execute(new DialogCallback<ResultResponse<List<Holiday>>>(this, "") {
            @Override
            public void onSuccess(HttpResponse<ResultResponse<List<Holiday>>> response) {
                List<Holiday> holidays = response.body().data;
                // A null or empty list leaves the setup decorators in place; otherwise the
                // decorator list is set again so the calendar draws with the holiday data.
                if (holidays != null && holidays.size() > 0) {
                    holidayDecorator.setHolidays(holidays);
                    calendarView.setDecorators(Arrays.asList((CalendarCellDecorator)holidayDecorator));
                }
            }

            @Override
            public void onError(HttpResponse<ResultResponse<List<Holiday>>> response) {}
        });
    }

    /**
     * 读取参数
     */
    private void readIntentExtras() {
        // getExtras() is read directly, so the Intent must carry extras; CalendarDate and TipArray
        // may still be absent and end up null, which buildInitialDates and onDateSelected check
        // for.
        dates = (ArrayList<CalendarDate>) getIntent().getExtras().get("CalendarDate");
        tips = (HashMap<String, String>) getIntent().getExtras().get("TipArray");
        mode = getIntent().getIntExtra("Mode", 0);
        cutDays = getIntent().getIntExtra("CutDay", 30);
        displayOnly = getIntent().getBooleanExtra("DisplayOnly", false);
        multiSize = getIntent().getIntExtra("MultiSize", -1);
        // The toolbar is built here because setupCalendar reads rightText to hide it in single
        // mode.
        baseToolBar = new ToolbarHelper(this);
        baseToolBar.setTitleWithRightText("选择日期", R.mipmap.icon_back_black_2, this, "确定", this);
        baseToolBar.rightText.setTextColor(getResources().getColor(R.color.text_main_blue));
        if (displayOnly) baseToolBar.rightText.setVisibility(View.GONE);
    }

    /**
     * 初始化日历控件
     */
    private void setupCalendar() {
        calendarView = (CalendarPickerView) findViewById(R.id.calendar_view);
        calendarView.setCustomDayView(new DefaultDayView());
        holidayDecorator = new CalendarCellRenderer(this, mode, tips);
        calendarView.setDecorators(Arrays.asList((CalendarCellDecorator)holidayDecorator));
        // The first Calendar holds the current time and the second that time plus cutDays, which
        // bound the picker; e.g. cutDays 30 allows today through 30 days ahead.
        Calendar nextYear = Calendar.getInstance();
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.DAY_OF_MONTH, cutDays);
        // 三种类型的选择模式
        CalendarPickerView.SelectionMode mSelectionMode = (mode == 0) ? CalendarPickerView.SelectionMode.SINGLE :
                (mode == 1) ? CalendarPickerView.SelectionMode.RANGE :
                        CalendarPickerView.SelectionMode.MULTIPLE;
        // withSelectedDates receives the list from buildInitialDates, which is empty in single
        // mode.
        calendarView.init(nextYear.getTime(), lastYear.getTime())
                .inMode(mSelectionMode).displayOnly(displayOnly) // 设置是否仅为展示
                .withSelectedDates(buildInitialDates());

        calendarView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(CalendarDay date) {
                // With a start or end tip present, a tap only shows a toast and never confirms;
                // without them, single mode confirms at once by passing the right toolbar text to
                // onClick, since that button is hidden in this mode.
                if (tips != null && tips.size() > 0 &&
                        (tips.containsKey("Start_Select_Tip") || tips.containsKey("End_Select_Tip"))) {
                    showSelectTip(date);
                } else if (mode == 0) { // 单选方式直接点击完成
                    onClick(findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_tv_right));
                }
            }
            @Override
            public void onDateUnselected(CalendarDay date) {

            }
        });

        // 设置多选状态下最多选择时间
        if (multiSize != -1) calendarView.setMultiLimit(multiSize);

        // In single mode the tap in onDateSelected is the only way to confirm.
        if (mode == 0) {
            baseToolBar.rightText.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化已选日期
     */
    private List<Date> buildInitialDates() {
        // Range mode always yields two dates and multiple mode one per preset, or today when there
        // are none.
        List<Date> buildDates;
        if (mode == 0) { // 单选模式
            buildDates = new ArrayList<>();
        } else {
            buildDates = new ArrayList<>();
            if (dates == null || dates.size() == 0) { // 如果无预设日期
                if (mode == 1) { // 范围选择的话， 默认日期为明天和后天
                    Calendar tomorrowCalendar = Calendar.getInstance();
                    tomorrowCalendar.add(Calendar.DATE, 1);
                    buildDates.add(tomorrowCalendar.getTime()); // 默认为明天
                    tomorrowCalendar.add(Calendar.DATE, 1);
                    buildDates.add(tomorrowCalendar.getTime()); // 默认为后天
                } else buildDates.add(new Date());
            } else {
                // 计算两天间隔
                CalendarDate today = new CalendarDate();
                // When compare returns 2 for the first preset against today, every preset day is
                // moved by the same dayDiff, so the gaps between presets stay the same.
                if (CalendarDate.compare(dates.get(0), today) == 2) {
                    int dayDiff = CalendarDate.dayDiff(dates.get(0), today);
                    for (int i=0; i<dates.size(); i++) {
                        dates.get(i).setDay(dates.get(i).getDay() + dayDiff);
                    }
                }
                if (mode == 1) {
                    // 如果只有一个日期还需要多添加一天
                    if (dates.size() >= 2) {
                        // Only the first and last presets are used; any between them are ignored.
                        buildDates.add(DateUtils.parseDate(dates.get(0).yyyy_MM_dd, "yyyy-MM-dd"));
                        buildDates.add(DateUtils.parseDate(dates.get(dates.size()-1).yyyy_MM_dd, "yyyy-MM-dd"));
                    } else {
                        buildDates.add(DateUtils.parseDate(dates.get(0).yyyy_MM_dd, "yyyy-MM-dd"));
                        Calendar calendar = Calendar.getInstance();
                        // getMonth()-1 fits Calendar's zero-based months; adding a day through
                        // Calendar rolls over month and year ends, e.g. 31 Jan becomes 1 Feb.
                        calendar.set(dates.get(0).getYear(), dates.get(0).getMonth()-1, dates.get(0).getDay());
                        calendar.add(Calendar.DATE, 1);
                        buildDates.add(calendar.getTime());
                    }

                } else {
                    for (int i=0; i<dates.size(); i++)
                        buildDates.add(DateUtils.parseDate(dates.get(i).yyyy_MM_dd, "yyyy-MM-dd"));
                }
            }
        }

        return buildDates;
    }

    /**
     * 确定新增点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_tv_right:
                ArrayList<Date> selectDate = calendarView.getSelectedDates();
                // The limit is checked again on confirm, and the activity stays open when it is
                // exceeded.
                if (mode == 2 && multiSize != -1) {
                    if (selectDate.size() > multiSize) {
                        Toast.makeText(this, "最多可选择" + multiSize + "个日期", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                ArrayList<CalendarDate> selectDates = new ArrayList<>();
                for (int i=0; i<selectDate.size(); i++) {
                    // Each Date is formatted to yyyy-MM-dd and parsed back into a CalendarDate,
                    // dropping the time of day.
                    selectDates.add(CalendarDate.parseDate(DateUtils.formatTime(selectDate.get(i).getTime(), "yyyy-MM-dd")));
                }
                // A range with one picked day gets the next day appended, so range callers always
                // receive two dates.
                if (selectDates.size() == 1 && mode == 1) {
                    CalendarDate grandson = new CalendarDate(selectDates.get(0).getYear(),
                            selectDates.get(0).getMonth(), selectDates.get(0).getDay());
                    grandson.setDay(grandson.getDay()+1);
                    selectDates.add(grandson);
                }
                Intent intent = new Intent();
                intent.putExtra("CalendarDate", selectDates);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    /**
     * 提示 仅有开始和结束的提示
     */
    private void showSelectTip(CalendarDay date) {
        // The start tip shows when exactly one date is selected; the end tip only when more than
        // one is selected and the tapped day is marked LAST in its range.
        if (tips.containsKey("Start_Select_Tip") && calendarView.getSelectedDates().size() == 1) ToastUtils.show(this, tips.get("Start_Select_Tip"));
        else if (tips.containsKey("End_Select_Tip") && calendarView.getSelectedDates().size() > 1 && date.getRangeState() == RangeState.LAST)
            ToastUtils.show(this, tips.get("End_Select_Tip"));
    }
}
