/*
 * Lets the user pick one or more seat classes for a seat-grab order, then a preferred class among
 * them, and returns the picks to the caller. The seat list merges the seats of every train passed
 * in, keeps one entry per seat name at its highest price, and restores the classes chosen earlier.
 * When more than one class is picked, the confirm button moves from multi-select to the preferred
 * phase. toggleSeat behaves differently in each phase, and commitSeats holds the picks that both
 * phases and the result share.
 */
package com.elrevex.enterprisehouse100.train.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.train.adapter.TrainRobSeatAdapter;
import com.elrevex.enterprisehouse100.train.bean.TrainOrderList;
import com.elrevex.enterprisehouse100.train.bean.creat.RobSelect;
import com.elrevex.enterprisehouse100.train.bean.trainlist.Seat;
import com.elrevex.enterprisehouse100.train.bean.trainlist.Trains;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.TextBorderView;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Title: TrainRobSeatActivity
 * </p>
 * @Description: 抢票选座
 */
public class TrainRobSeatActivity extends BaseActivity {
    private ToolbarHelper actionDialog;
    private TextView tv_choice;//已选
    private ListView lv_service;//座位列表
    private TextBorderView tbv_confirm;

    /**
     * Backing list of the adapter. During multi-select it holds every merged seat; in the
     * preferred phase it is replaced by the picked seats.
     */
    private List<Seat> seats = new ArrayList<>();
    private ArrayList<Trains> trains;
    private ArrayList<Seat> initSeats;

    private TrainRobSeatAdapter seatAdapter;

    private TrainOrderList trainOrderList;
    /**
     * False during multi-select. Once the confirm button switches to choosing a preferred seat it
     * becomes true, and toggleSeat then allows only one selection.
     */
    private boolean isCommon = false; // 是否是首选座位
    /**
     * Seats currently picked, at most 7, returned as the "Seats" extra.
     */
    private ArrayList<Seat> commitSeats = new ArrayList<>(); // 已选座位集合

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_rob_seat);
        initViews();
        onSureClicked();
    }

    @SuppressWarnings("unchecked")
    private void initViews() {
        // The extras must hold Trains. seats and TrainOrderList may be absent: onSureClicked
        // checks initSeats for null and toggleSeat checks trainOrderList.
        trains = (ArrayList<Trains>) getIntent().getExtras().get("Trains");
        initSeats = (ArrayList<Seat>) getIntent().getExtras().get("seats");//上次选择的座位
        trainOrderList = (TrainOrderList) getIntent().getExtras().get("TrainOrderList");

        setImmerseLayout(findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_contain));
        setStatusBarColor2(ContextCompat.getColor(activityContext,R.color.white));//设置状态栏的颜色
        actionDialog = new ToolbarHelper(this);
        actionDialog.setTitle("选择坐席（多选）", this);
        tv_choice = (TextView) findViewById(R.id.train_rob_seat_tv_choice);
        tbv_confirm = (TextBorderView) findViewById(R.id.train_rob_seat_tbv_confirm);
        lv_service = (ListView) findViewById(R.id.train_rob_seat_lv_service);
        // The adapter is created over the still-empty seats list; it shows the list once
        // onSureClicked fills it and calls notifyDataSetChanged.
        seatAdapter = new TrainRobSeatAdapter(this,seats);
        lv_service.setAdapter(seatAdapter);
        tbv_confirm.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left://返回键
                finish();
                break;
            case R.id.train_rob_seat_tbv_confirm:
                // A single picked seat needs no preferred step and is returned at once. In the
                // preferred phase the whole sorted list is returned, and the preferred seat is the
                // only one with isSelect true.
                if(isCommon || commitSeats.size() == 1) {
                    Intent intent = new Intent();
                    intent.putExtra("Seats", commitSeats);
                    setResult(RESULT_OK, intent);
                    finish();
                }else{
                    // With nothing picked the button only shows a toast.
                    if(commitSeats.size() == 0){
                        ToastUtils.show(this, "请先选择车次");
                    }else{
                        //首选
                        isCommon = true;
                        actionDialog.titleView.setText("设置首选坐席");


                        findViewById(R.id.train_rob_seat_ll_attation).setVisibility(View.GONE);
                        tv_choice.setVisibility(View.GONE);
                        //选择首选座席
                        for (int i = 0 ; i <commitSeats.size();i++){//多选的置成无选状态
                            commitSeats.get(i).isSelect = false;
                        }
                        commitSeats.get(0).isSelect = true;//首选选中第一个
                        // The picked seats are then sorted and shown on their own, so the
                        // preferred choice is made among them alone.
                        sortSeats(commitSeats);
                        seats.clear();
                        seats.addAll(commitSeats);
                        seatAdapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 座位选中
     */
    public void toggleSeat(Seat seatBean) {
        // Preferred phase: clears isSelect on every picked seat and sets it on the tapped one, so
        // exactly one stays selected. commitSeats itself is not changed.
        if(isCommon){ //首选座位
            for (int i = 0 ; i <commitSeats.size();i++){
                commitSeats.get(i).isSelect = false;//多选的置成无选状态
            }
            seatBean.isSelect = true;
            seatAdapter.notifyDataSetChanged();
        }else{//多选座位
            // Approval check: a seat whose name is in grab_seat_category always passes. Any other
            // seat is refused when it costs more than order_amount divided by the ticket count.
            // With 600 over 2 tickets the limit is 300, so an unlisted seat at 400 is refused and
            // one at 280 is accepted.
            if(trainOrderList!=null) {
                List<RobSelect> grabSeatCategories = trainOrderList.service_order.grab_seat_category;//审批座位
                boolean isOut = false; // 是否在审批座位内
                double avPrice = trainOrderList.order_amount / trainOrderList.service_order.tickets.size();
                for (int i = 0; i < grabSeatCategories.size(); i++) {
                    if (grabSeatCategories.get(i).text.equals(seatBean.seatName)) {
                        isOut = true;
                        break;
                    }
                }
                if (!isOut && avPrice < seatBean.price) {//票档超过审批座位，则提示选择座位和审批内容不符
                    ToastUtils.show(this, "所选坐席和审批内容不符");
                    return;
                }
            }

            // The cap applies only to adding: with 7 picked, tapping a picked seat still removes
            // it, while an eighth seat is refused.
            if (!seatBean.isSelect && commitSeats.size() == 7) {
                ToastUtils.show(this, "最多选择7个座次");
                return;
            }

            seatBean.isSelect = !seatBean.isSelect;
            if (seatBean.isSelect) {
                commitSeats.add(seatBean);
            } else {
                commitSeats.remove(seatBean);
            }

            seatAdapter.notifyDataSetChanged();

            // Builds "已选 " plus each name followed by 、, then drops the last character, so 硬卧 and
            // 二等座 give "已选 硬卧、二等座".
            if (commitSeats.size() == 0) {
                tv_choice.setText("请选择座次");
            } else if (commitSeats.size() > 0) {
                StringBuffer sb = new StringBuffer();
                sb.append("已选 ");
                for (int i = 0; i < commitSeats.size(); i++) {
                    sb.append(commitSeats.get(i).seatName + "、");
                }
                tv_choice.setText(sb.toString().substring(0, sb.length() - 1));
            }
        }
    }

    /**
     * Keys seats by seatName across all trains. The first Seat seen for a name is kept and its
     * price is raised in place to the highest seen, so 二等座 at 100 on one train and 120 on another
     * gives one entry priced 120.
     */
    private void onSureClicked() {
        Map<String, Seat> seatsMap = new HashMap<>();
        for (int i = 0; i < trains.size(); i++) {//车次
            for (int j = 0; j < trains.get(i).tickets.seats.size(); j++) {//车次对应的座位名称
                Seat seatBean = trains.get(i).tickets.seats.get(j);
                if (seatsMap.containsKey(seatBean.seatName)) {
                    Seat seatTemp = seatsMap.get(seatBean.seatName);
                    if (seatTemp.price < seatBean.price) {
                        seatTemp.price = seatBean.price;
                    }
                } else {
                    seatsMap.put(seatBean.seatName, seatBean);
                }
            }
        }

        Set<Map.Entry<String, Seat>> entry = seatsMap.entrySet();
        for (Map.Entry<String, Seat> val : entry) {
            seats.add(val.getValue());
        }
        sortSeats(seats);


        // Earlier picks are matched by seatName. Each match is marked selected and added to
        // commitSeats in the sorted list's order, not the earlier pick order.
        if (initSeats != null && initSeats.size() > 0 && seats.size() > 0) {
            for (int i = 0; i < seats.size(); i++) {
                for (int j = 0; j < initSeats.size(); j++) {
                    if (seats.get(i).seatName.equals(initSeats.get(j).seatName)) {
                        seats.get(i).isSelect = true;
                        commitSeats.add(seats.get(i));
                    }
                }
            }
        }
        if (commitSeats.size() == 0) {
            tv_choice.setText("请选择座次");
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append("已选 ");
            for (int i = 0; i < commitSeats.size(); i++) {
                sb.append(commitSeats.get(i).seatName + "、");
            }
            tv_choice.setText(sb.toString().substring(0, sb.length() - 1));
        }
        seatAdapter.notifyDataSetChanged();
    }

    /**
     * Puts seats whose name contains 无座 last and orders the rest by ascending price: 无座 at 50, 一等座
     * at 160 and 二等座 at 100 sort to 二等座, 一等座, 无座.
     */
    private void sortSeats(List<Seat> seats){//座位名称排序
        Collections.sort(seats, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                Seat seat1 = (Seat) lhs;
                Seat seat2 = (Seat) rhs;
                return compareSeats(seat1, seat2);
            }

            public int compareSeats(Seat seat1, Seat seat2) {
                if (seat1.seatName.contains("无座")) {    //是否包含
                    return 1;
                } else if (seat2.seatName.contains("无座")) {
                    return -1;
                } else if (seat1.price > seat2.price) {    //价格升序
                    return 1;
                } else if (seat1.price == seat2.price) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });

    }
}
