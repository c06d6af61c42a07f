package com.elrevex.enterprisehouse100.train;

import android.app.Activity;
import android.content.Intent;

import com.elrevex.enterprisehouse100.AppDriver;
import com.elrevex.enterprisehouse100.train.station.TrainStationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class ScratchP8Test {
    @Test
    public void timing() {
        TrainDriver.start("13800008999");
        long t0 = System.currentTimeMillis();
        com.elrevex.enterprisehouse100.flight.city.CityCodeHelper.toPinyin("上海");
        System.out.println("T pinyin " + (System.currentTimeMillis() - t0));
        com.elrevex.enterprisehouse100.db.DbManager.getInstance(RuntimeEnvironment.getApplication());
        System.out.println("T db " + (System.currentTimeMillis() - t0));
        AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), com.elrevex.enterprisehouse100.train.activity.TrainTipActivityKT.class));
        System.out.println("T tip " + (System.currentTimeMillis() - t0));
        AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), com.elrevex.enterprisehouse100.train.activity.TrainTipActivityKT.class));
        System.out.println("T tip2 " + (System.currentTimeMillis() - t0));
        com.elrevex.enterprisehouse100.train.station.TrainStationActivity.class.getName();
        new com.elrevex.enterprisehouse100.train.station.StationListAdapter(RuntimeEnvironment.getApplication(), null);
        System.out.println("T adapter " + (System.currentTimeMillis() - t0));
        Activity a = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), TrainStationActivity.class).putExtra("from", new com.elrevex.enterprisehouse100.train.station.TrainStation("上海", "SHH")));
        System.out.println("T start " + (System.currentTimeMillis() - t0));
        for (int k = 0; k < 30; k++) {
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("T next " + shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime() + " now " + android.os.SystemClock.uptimeMillis() + " running " + com.elrevex.enterprisehouse100.http.okgo.RequestFactory.getInstance().getOkHttpClient().dispatcher().runningCallsCount());
            try { Thread.sleep(100); } catch (InterruptedException e) { }
        }
        AppDriver.settle();
        System.out.println("T settle " + (System.currentTimeMillis() - t0));
        TrainDriver.end();
    }
}
