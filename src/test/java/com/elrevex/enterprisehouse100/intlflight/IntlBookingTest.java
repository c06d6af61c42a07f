package com.elrevex.enterprisehouse100.intlflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightDetailActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightInfoActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightOrderActivity;
import com.elrevex.enterprisehouse100.flight.international.activity.FlightServiceActivity;
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.IntlFlightApi;

/** Booking: a fare with its rules, passengers with pinyin names, insurance, and the order it makes. */
@RunWith(RobolectricTestRunner.class)
public class IntlBookingTest {

    private IntlFlightApi flights;
    private JsonObject user;

    @Before
    public void setUp() {
        flights = IntlDriver.start("13900006002");
        user = AppDriver.backend().usersByCell.get("13900006002");
    }

    @Test
    public void oneWayFareThenPassengersAndInsuranceMakeAnOrder() {
        CommonContact zhang = IntlDriver.traveller(user, "张三", "ZHANG", "SAN", "1985-03-02", 5);
        FlightServiceActivity list = IntlDriver.results("上海", "东京", 12, -1);
        IntlDriver.clickResult((ListView) list.findViewById(R.id.flight_service_listview), "MU5041.KE705");
        Activity detail = IntlDriver.follow();
        assertTrue(detail instanceof FlightDetailActivity);
        System.out.println("DBG " + IntlDriver.texts(detail.getWindow().getDecorView()));
        android.view.View tag = IntlDriver.find(detail.getWindow().getDecorView(), "标准票");
        IntlDriver.click(((android.view.View) tag.getParent()).findViewById(R.id.book));
        Activity order = IntlDriver.follow();
        System.out.println("DBG " + order + IntlDriver.texts(order.getWindow().getDecorView()));
        IntlDriver.click(order, R.id.rule);
        System.out.println("DBG rule " + AppDriver.dialogTexts());
        IntlDriver.dialog().dismiss();
        IntlDriver.click(order, R.id.select_passenger);
        IntlDriver.pickTravellers(order, zhang);
        System.out.println("DBG " + IntlDriver.texts(order.getWindow().getDecorView()));
        IntlDriver.click(order, R.id.price_detail);
        System.out.println("DBG price " + AppDriver.dialogTexts());
        IntlDriver.dialog().dismiss();
        IntlDriver.click(order, R.id.comfirm_order);
        System.out.println("DBG submit " + AppDriver.dialogTexts() + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Activity info = IntlDriver.follow();
        System.out.println("DBG " + info + IntlDriver.texts(info.getWindow().getDecorView()));
        System.out.println("DBG " + AppDriver.dialogTexts());
    }
}
