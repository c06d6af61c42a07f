/*
 * Decorates each calendar cell. decorate first shows or hides the cell, then builds a three-line
 * styled label and sets it on the cell's text view: a holiday name on top, the day of month in the
 * middle and a caption at the bottom. The caption comes from the customTexts map (range start or
 * end markers, or per-date text keyed "yyyy-MM-dd"), and otherwise from the cell's day flag.
 * Holidays set through setHolidays are matched by the same date string. Colors depend on whether
 * the cell is selectable and selected; weekend day numbers and holiday names get their own colors.
 */
package com.elrevex.enterprisehouse100.view.calendar;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.unified.calendar.Holiday;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CalendarCellRenderer implements CalendarCellDecorator{
    private Context context;
    private int mode;
    /**
     * Keys are "Start_Bot", "End_Bot" or dates formatted "yyyy-MM-dd", and values are bottom
     * captions; the map may be null.
     */
    private HashMap<String, String> customTexts;

    // 节假日
    private List<Holiday> holidays = new ArrayList<>();

    public CalendarCellRenderer(Context context, int mode, HashMap<String, String> customTexts) {
        this.context = context;
        this.mode = mode;
        this.customTexts = customTexts;
    }

    /**
     * Null is replaced by an empty list so applyCellText can loop without a null check; the
     * caller's list is kept by reference.
     */
    public void setHolidays(List<Holiday> holidays) {
        this.holidays = holidays;

        if (this.holidays == null) {
            this.holidays = new ArrayList<>();
        }
    }

    @Override
    public void decorate(CalendarCellView cellView, Date date) {
        updateVisibility(cellView);

        applyCellText(cellView);
    }

    /**
     * 根据是否可选、是否当月设置日历格子的可见性
     */
    private void updateVisibility(CalendarCellView cellView) {
        // 可选的日期显示
        if (cellView.isSelectable()) {
            // Selectable cells and non-selectable current-month cells are VISIBLE, and a
            // non-selectable cell from another month is INVISIBLE, which keeps its slot in the
            // grid so the layout does not shift.
            cellView.setVisibility(View.VISIBLE);
        } else {
            // 不可选时，当月的日期仍显示，否则隐藏
            if (cellView.isCurrentMonth()) {
                cellView.setVisibility(View.VISIBLE);
            } else {
                cellView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 修改日历每个view的日期
     */
    private void applyCellText (CalendarCellView cellView) {
        // Date.getDate() returns the day of month, so the ninth day gives "9".
        String dayOfMonth = Integer.toString(cellView.getDate().getDate());

        // This string is the shared key for both the holiday list and the per-date entries in
        // customTexts, so both must use this pattern.
        String timeStr = DateUtils.formatTime(cellView.getDate().getTime(), "yyyy-MM-dd");

        // 判断是否是节假日
        Holiday holiday = null;
        // Linear scan: if two holidays share a date, the first one in the list wins.
        for (int i = 0; i < holidays.size(); i++) {
            if (holidays.get(i).date.equals(timeStr)) {
                holiday = holidays.get(i);
                break;
            }
        }

        String bottomText = "";
        // Precedence is Start_Bot on the FIRST range cell, then End_Bot on the LAST cell, then
        // per-date text. A FIRST cell that also has per-date text still shows Start_Bot when that
        // key exists.
        if (customTexts != null && customTexts.size() > 0) {
            if (customTexts.containsKey("Start_Bot") && cellView.getRangeState() == RangeState.FIRST) {
                bottomText = customTexts.get("Start_Bot");
            } else if (customTexts.containsKey("End_Bot") && cellView.getRangeState() == RangeState.LAST) {
                bottomText = customTexts.get("End_Bot");
            } else if (customTexts.containsKey(timeStr)) {
                bottomText = customTexts.get(timeStr);
            }
        }

        // A custom caption always wins. Otherwise flags 1, 2 and 3 supply "今天", "明天" and "后天"
        // (today, tomorrow, the day after), and any other flag leaves the caption empty.
        if (cellView.getDayFlag() == 1) {
            applyCellSpans(cellView, holiday, dayOfMonth, StringUtils.isNotEmpty(bottomText) ? bottomText : "今天");
        } else if (cellView.getDayFlag() == 2) {
            applyCellSpans(cellView, holiday, dayOfMonth, StringUtils.isNotEmpty(bottomText) ? bottomText : "明天");
        } else if (cellView.getDayFlag() == 3) {
            applyCellSpans(cellView, holiday, dayOfMonth, StringUtils.isNotEmpty(bottomText) ? bottomText : "后天");
        } else {
            applyCellSpans(cellView, holiday, dayOfMonth, StringUtils.isNotEmpty(bottomText) ? bottomText : "");
        }
    }

    /**
     * 根据类型选择显示的内容和格式
     */
    private void applyCellSpans(CalendarCellView cellView, Holiday holiday, String dayValue, String bottom) {
        // Sets the base text color for the whole cell: white when selectable and selected, gray
        // when not selectable, black otherwise. The spans added below override it per line, but
        // only for selectable cells that are not selected.
        if (cellView.isSelectable() && cellView.isSelected()) { // 选中时
            cellView.setCellTextColor(cellView.getContext().getResources().getColor(R.color.white)); // 白色
        } else {
            if (!cellView.isSelectable()) {
                cellView.setCellTextColor(cellView.getContext().getResources().getColor(R.color.text_hint_gray)); // 灰色
            } else {
                cellView.setCellTextColor(cellView.getContext().getResources().getColor(R.color.text_main_black)); // 黑色
            }
        }
        
        SpannableStringBuilder builder = new SpannableStringBuilder();
        
        // 主要内容加入到String中-top
        SpannableString topSpannable ;
        if (holiday != null) {
            // The trailing newline ends the top line. Without a holiday, a lone "\n" still keeps
            // the day number on the second line so all cells align.
            topSpannable = new SpannableString(holiday.name + "\n");
            
            if (cellView.isSelectable() && !cellView.isSelected()) { // 可选且未选中时
                // Holidays of category 0 are red and all other categories are black.
                if (holiday.category == 0) {
                    topSpannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.red)), 0, topSpannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); // 红色
                } else {
                    topSpannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_main_black)), 0, topSpannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); // 黑色
                }
            }
            
        } else {
            topSpannable = new SpannableString("\n");
        }
        // The top line is drawn at 75% of the view's text size.
        topSpannable.setSpan(new RelativeSizeSpan(0.75f), 0, topSpannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.append(topSpannable);

        // 主要内容加入到String中-center
        SpannableString centerSpannable = new SpannableString(dayValue);
        if (cellView.isSelectable() && !cellView.isSelected()) { // 可选且未选中时
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(cellView.getDate());
            // In Calendar.DAY_OF_WEEK, 7 is SATURDAY and 1 is SUNDAY, so weekend day numbers show
            // blue.
            if (calendar.get(Calendar.DAY_OF_WEEK) == 7 || calendar.get(Calendar.DAY_OF_WEEK) == 1) {
                centerSpannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_main_blue)), 0, centerSpannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); // 蓝色
            } else {
                centerSpannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_main_black)), 0, centerSpannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); // 黑色
            }
        }
        // A scale of 1.0 keeps the day number at the view's full text size.
        centerSpannable.setSpan(new RelativeSizeSpan(1.0f), 0, centerSpannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.append(centerSpannable);
        
        // 主要内容加入到String中-botton
        SpannableString bottomSpannable;
        if (StringUtils.isNotEmpty(bottom)) {
            bottomSpannable = new SpannableString("\n" + bottom);

            if (cellView.isSelectable() && !cellView.isSelected()) { // 可选且未选中时
                // Only the exact caption "可抢" is red; every other caption is black.
                if ("可抢".equals(bottom)) {
                    bottomSpannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_red)), 0, bottomSpannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); // 红色
                } else {
                    bottomSpannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_main_black)), 0, bottomSpannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); // 黑色
                }
            }

        } else {
            
            // An empty caption still adds "\n", so every label has three lines and the day number
            // stays vertically centered.
            bottomSpannable = new SpannableString("\n");
        }
        bottomSpannable.setSpan(new RelativeSizeSpan(0.75f), 0, bottomSpannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.append(bottomSpannable);

        // 所有内容加入到cell中
        cellView.getDayOfMonthTextView().setText(builder);
    }
}
