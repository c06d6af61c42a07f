package com.elrevex.enterprisehouse100.intlflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightInfoActivity;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.IntlFlightApi;

/** The order screen: pay, coupons, cancel, and the pickup it offers once tickets are issued. */
@RunWith(RobolectricTestRunner.class)
public class IntlOrderTest {

    private static final String CELL = "13900006003";
    private IntlFlightApi flights;
    private JsonObject user;

    @Before
    public void setUp() {
        flights = IntlDriver.start(CELL);
        user = AppDriver.backend().usersByCell.get(CELL);
    }

    @Test
    public void companyPayIssuesTheTickets() {
        CommonContact li = IntlDriver.traveller(user, "李四", "LI", "SI", "1980-01-01", 5);
        JsonObject order = IntlDriver.book(CELL, "上海", "东京", 9, -1, "economy", "MU523", 0,
                new String[]{"INTL_ACCIDENT"}, li);
        IntlDriver.setPayCode(CELL, "123456");
        Activity info = IntlDriver.orderInfo(order.get("no").getAsString(), FlightInfoActivity.class);
        System.out.println("DBG " + IntlDriver.texts(info.getWindow().getDecorView()));
        IntlDriver.click(info, R.id.comfirm);
        System.out.println("DBG " + AppDriver.dialogTexts());
        IntlDriver.click(IntlDriver.dialog().findViewById(R.id.choice_pay_type_tv_sure));
        Activity pass = IntlDriver.follow();
        System.out.println("DBG " + pass);
        GridView keys = pass.findViewById(R.id.confirm_pass_gv_keybord);
        for (int i = 0; i < 6; i++) {
            keys.performItemClick(IntlDriver.row(keys, i), i, i);
        }
        IntlDriver.settle();
        System.out.println("DBG " + pass.isFinishing() + flights.order(order.get("no").getAsString()));
        IntlDriver.returnResult(info, pass);
        System.out.println("DBG " + info.isFinishing() + IntlDriver.follow());
        info = IntlDriver.orderInfo(order.get("no").getAsString(), FlightInfoActivity.class);
        System.out.println("DBG paid " + IntlDriver.texts(info.getWindow().getDecorView()));
        android.widget.ListView ps = info.findViewById(R.id.passenger_list);
        android.view.View row = IntlDriver.row(ps, 0);
        System.out.println("DBG row " + IntlDriver.texts(row));
        IntlDriver.click(row.findViewById(R.id.single_button));
        Activity refund = IntlDriver.follow();
        System.out.println("DBG refund " + IntlDriver.texts(refund.getWindow().getDecorView()));
        IntlDriver.click(refund, R.id.tv_intl_flight_refund_confirm);
        System.out.println("DBG " + AppDriver.dialogTexts());
        IntlDriver.click(IntlDriver.dialog().findViewById(R.id.dialog_manager_tv_left));
        IntlDriver.returnResult(info, refund);
        row = IntlDriver.row(ps, 0);
        System.out.println("DBG row " + IntlDriver.texts(row) + IntlDriver.text(info, R.id.order_status));
        flights.quoteRefunds(order.get("no").getAsString());
        info = IntlDriver.orderInfo(order.get("no").getAsString(), FlightInfoActivity.class);
        ps = info.findViewById(R.id.passenger_list);
        row = IntlDriver.row(ps, 0);
        System.out.println("DBG row " + IntlDriver.texts(row) + IntlDriver.text(info, R.id.order_status));
        IntlDriver.click(row.findViewById(R.id.check_info));
        Activity refundInfo = IntlDriver.follow();
        System.out.println("DBG rinfo " + IntlDriver.texts(refundInfo.getWindow().getDecorView()));
        IntlDriver.click(refundInfo, R.id.tv_intl_flight_refund_info_comfirm);
        System.out.println("DBG " + AppDriver.dialogTexts());
        IntlDriver.click(IntlDriver.dialog().findViewById(R.id.dialog_manager_tv_right));
        IntlDriver.returnResult(info, refundInfo);
        System.out.println("DBG " + AppDriver.dialogTexts());
        IntlDriver.click(IntlDriver.dialog().findViewById(R.id.dialog_manager_tv_right));
        row = IntlDriver.row(ps, 0);
        System.out.println("DBG row " + IntlDriver.texts(row) + IntlDriver.text(info, R.id.order_status));
        flights.completeRefunds(order.get("no").getAsString());
        info = IntlDriver.orderInfo(order.get("no").getAsString(), FlightInfoActivity.class);
        System.out.println("DBG done " + IntlDriver.texts(info.getWindow().getDecorView()));
        IntlDriver.click(info, R.id.jiesongji_button);
        System.out.println("DBG " + IntlDriver.follow());
    }

    @Test
    public void cancel() {
        CommonContact li = IntlDriver.traveller(user, "李四", "LI", "SI", "1980-01-01", 5);
        JsonObject order = IntlDriver.book(CELL, "上海", "东京", 9, -1, "economy", "MU523", 0,
                new String[]{"INTL_ACCIDENT"}, li);
        Activity info = IntlDriver.orderInfo(order.get("no").getAsString(), FlightInfoActivity.class);
        IntlDriver.click(info, R.id.order_cancel);
        System.out.println("DBG " + AppDriver.dialogTexts());
        IntlDriver.click(IntlDriver.dialog().findViewById(R.id.dialog_manager_tv_right));
        System.out.println("DBG " + AppDriver.dialogTexts());
        IntlDriver.click(IntlDriver.dialog().findViewById(R.id.dialog_manager_tv_left));
        System.out.println("DBG " + IntlDriver.texts(info.getWindow().getDecorView()));
    }
}
