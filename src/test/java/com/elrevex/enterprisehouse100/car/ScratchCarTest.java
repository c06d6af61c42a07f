package com.elrevex.enterprisehouse100.car;

import android.app.Activity;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.car.activity.CarHomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchCarTest {
    @Before
    public void setUp() {
        CarDriver.start("13800009001");
    }

    @After
    public void tearDown() {
        CarDriver.end();
    }

    @Test
    public void scratch() {
        CarHomeActivity home = CarDriver.openHome();
        System.out.println("HOME " + AppDriver.texts(home));
        Activity address = CarDriver.open(home, R.id.car_home_tv_address_end);
        System.out.println("ADDR " + address + AppDriver.texts(address));
        CarDriver.type(address, R.id.select_address_et_address, "陆家嘴");
        System.out.println("ADDR2 " + AppDriver.texts(address));
        android.widget.ListView lv = address.findViewById(R.id.select_address_lv);
        CarDriver.click(CarDriver.rows(lv).get(0).findViewById(R.id.car_address_ll_content));
        System.out.println("FIN " + address.isFinishing());
        AppDriver.returnResult(home, address);
        System.out.println("HOME2 " + AppDriver.texts(home) + AppDriver.dialogTexts() + CarDriver.toast());
        Activity call = AppDriver.follow();
        System.out.println("CALL " + call + AppDriver.texts(call) + " toast " + CarDriver.toast());
        Activity wait = CarDriver.open(call, R.id.car_call_tbv_call);
        System.out.println("WAIT " + wait + AppDriver.texts(wait) + " toast " + CarDriver.toast());
        Activity process = AppDriver.follow();
        System.out.println("PROC " + process + AppDriver.texts(process) + " toast " + CarDriver.toast());
        AppDriver.settle(java.time.Duration.ofSeconds(11));
        System.out.println("PROC2 " + AppDriver.texts(process) + " toast " + CarDriver.toast());
        AppDriver.settle(java.time.Duration.ofSeconds(11));
        System.out.println("PROC3 " + process.isFinishing() + AppDriver.texts(process) + " toast " + CarDriver.toast());
        Activity detail = AppDriver.follow();
        System.out.println("DETAIL " + detail + AppDriver.texts(detail) + " toast " + CarDriver.toast());
        AppDriver.backend().module(backend.MineApi.class).setPayCode(AppDriver.backend().usersByCell.get("13800009001"), "123456");
        Activity pay = CarDriver.open(detail, R.id.car_order_detail_tv_option);
        System.out.println("PAY " + pay + AppDriver.texts(pay));
        android.widget.GridView keys = pay.findViewById(R.id.confirm_pass_gv_keybord);
        for (int digit = 1; digit <= 6; digit++) {
            keys.performItemClick(null, digit - 1, digit - 1);
        }
        AppDriver.settle();
        System.out.println("PAID " + CarDriver.toast() + CarDriver.cars().orders());
        AppDriver.returnResult(detail, pay);
        System.out.println("DETAIL2 " + detail.isFinishing() + AppDriver.texts(detail) + " toast " + CarDriver.toast());
        Activity fin = AppDriver.follow();
        System.out.println("FINISH " + fin + (fin == null ? "" : AppDriver.texts(fin)));
    }
}
