package com.elrevex.enterprisehouse100.flight;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.city.bean.City;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneBookActivity;
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneServiceActivity;
import com.elrevex.enterprisehouse100.unified.personal.bean.Certificate;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.util.ArrayList;

import backend.FlightApi;

@RunWith(RobolectricTestRunner.class)
public class FlightWalkTest {

    private FlightApi flights;

    @Before
    public void setUp() {
        flights = FlightDriver.start("13800005002");
    }

    @Test
    public void walk() {
        PlaneBookActivity book = FlightDriver.openBook();
        Intent search = new Intent(book, PlaneServiceActivity.class);
        search.putExtra("isSingle", true);
        search.putExtra("CalendarDate", FlightDriver.date(3));
        search.putExtra("endCalendarDate", FlightDriver.date(7));
        search.putExtra("from", new City("上海", "SHA"));
        search.putExtra("togo", new City("北京", "BJS"));
        Activity list = AppDriver.start(search);
        AppDriver.settle();
        ListView lv = list.findViewById(R.id.plane_service_lv_service);
        FlightDriver.click(FlightDriver.row(lv, 0));
        Activity detail = AppDriver.follow();
        System.out.println("DETAIL " + detail + " " + AppDriver.texts(detail));
        ListView prices = detail.findViewById(R.id.list_view);
        System.out.println("PRICE0 " + FlightDriver.texts(FlightDriver.row(prices, 0)));
        FlightDriver.click(FlightDriver.row(prices, 0).findViewById(R.id.refund_change));
        Activity rule = AppDriver.follow();
        System.out.println("RULE " + rule + " " + AppDriver.texts(rule));
        FlightDriver.click(FlightDriver.row(prices, 0).findViewById(R.id.comfirm_button));
        Activity order = AppDriver.follow();
        System.out.println("ORDER " + order + " " + AppDriver.texts(order));
        FlightDriver.click(order, R.id.select_passenger_layout);
        ArrayList<CommonContact> ps = new ArrayList<>();
        ps.add(passenger(11, "张三", "310101198001011234", "1980-01-01"));
        ps.add(passenger(12, "李四", "310101198502021234", "1985-02-02"));
        FlightDriver.answer(order, new Intent().putExtra("CommonContact", (Serializable) ps));
        System.out.println("ORDER2 " + AppDriver.texts(order) + " toast " + ShadowToast.getTextOfLatestToast());
        FlightDriver.click(order, R.id.comfirm);
        System.out.println("DIALOG " + AppDriver.dialogTexts());
        Activity info = AppDriver.follow();
        System.out.println("INFO " + info + " " + (info == null ? "" : AppDriver.texts(info)));
        FlightDriver.setPayCode("13800005002", "123456");
        Activity remark = FlightDriver.open(info, R.id.remark_layout);
        ((android.widget.EditText) remark.findViewById(R.id.remark_et_memo)).setText("出差开会");
        FlightDriver.click(remark, R.id.toolbar_tv_right);
        AppDriver.returnResult(info, remark);
        System.out.println("INFO2 " + AppDriver.texts(info) + " " + AppDriver.dialogTexts());
        Activity pass = AppDriver.follow();
        System.out.println("PASS " + pass);
        android.widget.GridView keys = pass.findViewById(R.id.confirm_pass_gv_keybord);
        for (int k : new int[]{0, 1, 2, 3, 4, 5}) {
            keys.performItemClick(null, k, k);
        }
        AppDriver.settle();
        System.out.println("PASS2 " + pass.isFinishing() + " " + ShadowToast.getTextOfLatestToast());
        AppDriver.returnResult(info, pass);
        System.out.println("INFO3 " + AppDriver.texts(info) + " " + AppDriver.dialogTexts());
        System.out.println("ORDER JSON " + flights.order(info.getIntent().getStringExtra("order_no")));
    }

    static CommonContact passenger(int id, String name, String idNo, String birthday) {
        CommonContact c = new CommonContact(name, "1390000" + id);
        c.id = id;
        c.birthday = birthday;
        Certificate cert = new Certificate("c" + id, "idcard", "身份证");
        cert.no = idNo;
        cert.flight_id_type = "NI";
        c.certificates = new ArrayList<>();
        c.certificates.add(cert);
        return c;
    }
}
