/*
 * Shows a grid of room images from the "rooms" string list in the launching Intent and opens a
 * paged viewer at the tapped position. onCreate tints the system bars and inflates the layout. It
 * then calls onSureClicked, which finds the back button and the grid, before initGridAdapter,
 * which needs gridView to be set already. Each tap builds an ImagPagerUtil over the same list,
 * shows it and reports the show to VdsAgent.
 */
package com.elrevex.enterprisehouse100.hotel.activity;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.hotel.adapter.HotelImageListAdapter;
import com.elrevex.enterprisehouse100.hotel.util.ImagPagerUtil;
import com.elrevex.enterprisehouse100.view.MyGridView;

import java.util.ArrayList;

/**
 * 房间展示
 */
public class HotelRoomImageActivity extends BaseActivity {
    private MyGridView gridView;
    /**
     * Taken as is from the Intent; the grid adapter and every pager dialog built on a tap are
     * given this same list.
     */
    private ArrayList<String> rooms;//酒店房间图片列表

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor and setNavigationBarColor exist only from API 21, so older devices
            // keep their default bar colors.
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.button_normal_black));
            window.setNavigationBarColor(getResources().getColor(R.color.button_normal_black));
        }
        setContentView(R.layout.activity_hotel_room_image);
        rooms = getIntent().getStringArrayListExtra("rooms");
        // Must run before initGridAdapter, because this is where gridView is assigned.
        onSureClicked();
        initGridAdapter();
    }

    private void initGridAdapter() {
        HotelImageListAdapter adapter = new HotelImageListAdapter(this, rooms);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // Passes the tapped cell index along with the list, so the pager is told which
                // image to start from.
                ImagPagerUtil imagePageDialog = new ImagPagerUtil(HotelRoomImageActivity.this, rooms, position);
                imagePageDialog.show();
                // GrowingIO 统计：按实际类型上报显示
                boolean shown = false;
                // Each isRightClass check names one type; the first check that matches reports the
                // show under that type, and the shown flag stops later checks from reporting it
                // again.
                if (VdsAgent.isRightClass("com/rongyu/enterprisehouse100/hotel/util/ImagPagerUtil", "show", "()V",
                        "android/app/Dialog")) {
                    VdsAgent.showDialog((Dialog) (Object) imagePageDialog);
                    shown = true;
                }
                if (!shown && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/hotel/util/ImagPagerUtil", "show",
                        "()V", "android/widget/Toast")) {
                    VdsAgent.showToast((Toast) (Object) imagePageDialog);
                    shown = true;
                }
                if (!shown && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/hotel/util/ImagPagerUtil", "show",
                        "()V", "android/app/TimePickerDialog")) {
                    VdsAgent.showDialog((TimePickerDialog) (Object) imagePageDialog);
                    shown = true;
                }
                if (!shown && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/hotel/util/ImagPagerUtil", "show",
                        "()V", "android/widget/PopupMenu")) {
                    VdsAgent.showPopupMenu((PopupMenu) (Object) imagePageDialog);
                }
            }
        });
    }

    private void onSureClicked() {
        // Binds both the toolbar back icon and the grid; initGridAdapter relies on the grid
        // reference stored here.
        ImageView back = (ImageView) findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left);
        gridView = (MyGridView) findViewById(R.id.hotel_room_image_grid);
        back.setOnClickListener(new CloseClickListener(this));
    }

    final void onBackClick(View v) {
        finish();
    }
}
