/*
 * A drop-down popup menu with one entry, which closes the popup and opens a ServerContactDialog.
 * The constructor fills matching title and icon lists and then calls initView. initView inflates
 * the layout, sets the width to two fifths of the display, and binds the lists to a ListView whose
 * click listener is a PayGoListener built with this popup. onMenuItemClick acts only on the first
 * position. toggle shows the popup below a view, or hides it if it is already showing.
 */
package com.elrevex.enterprisehouse100.express.wight;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog;
import com.elrevex.enterprisehouse100.hotel.adapter.MenuItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class MenuPopupWindow extends PopupWindow {

    private View contentView;

    private Activity activity;

    /**
     * The two lists run in parallel: index i of each describes the same row, so any new entry must
     * be added to both.
     */
    private List<String> menuTitles = new ArrayList<>();
    private List<Integer> menuIcons = new ArrayList<>();

    public MenuPopupWindow(Activity activity) {

        super(activity);
        this.activity = activity;

        menuTitles.add("联系客服");
        menuIcons.add(R.mipmap.icon_server_contact_black);

        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.layout_menu_popupwindow,
                null);

        Display display =  activity.getWindowManager().getDefaultDisplay();
        int h = display.getHeight();
        int w = display.getWidth();

        // 设置PopupWindow的View
        this.setContentView(contentView);

        // Integer arithmetic is used here; for example, a display 1080 pixels wide gives a popup
        // 432 pixels wide.
        this.setWidth(w*2/5);

        // 设置PopupWindow弹出窗体的高
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // 设置PopupWindow弹出窗体可点击
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        //获取屏幕位置
        int[] location = new int[2];
        contentView.getLocationOnScreen(location);
        // 刷新状态
        this.setBackgroundDrawable(new BitmapDrawable());
        this.update();

        ListView lvMenu = (ListView) contentView.findViewById(R.id.lvShouCangPop);
        lvMenu.setAdapter(new MenuItemAdapter(activity,menuTitles,menuIcons));
        lvMenu.setOnItemClickListener(new PayGoListener(this));
    }

    /**
     * 菜单栏点击事件监听
     */
    final void onMenuItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Every position other than 0 does nothing. The popup is dismissed before the dialog is
        // shown.
        if (position == 0) {
            dismiss();
            ServerContactDialog dialog = new ServerContactDialog(activity);
            dialog.show();
            // dialog.show() has already run at this point. The shown flag makes sure that at most
            // one VdsAgent helper is called, tried in the order Dialog, Toast, TimePickerDialog,
            // PopupMenu.
            boolean shown = false;
            if (VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/ServerContactDialog", "show", "()V", "android/app/Dialog")) {
                VdsAgent.showDialog(dialog);
                shown = true;
            }
            if (!shown && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/ServerContactDialog", "show", "()V", "android/widget/Toast")) {
                VdsAgent.showToast((Toast) (Object) dialog);
                shown = true;
            }
            if (!shown && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/ServerContactDialog", "show", "()V", "android/app/TimePickerDialog")) {
                VdsAgent.showDialog((TimePickerDialog) (Object) dialog);
                shown = true;
            }
            if (!shown && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/ServerContactDialog", "show", "()V", "android/widget/PopupMenu")) {
                VdsAgent.showPopupMenu((PopupMenu) (Object) dialog);
            }
        }
    }

    /**
     * The popup opens anchored below v. VdsAgent.showAsDropDown is called only when its class
     * check passes.
     */
    public void toggle(View v) {
        if (!isShowing()) {
            this.showAsDropDown(v);
            if (VdsAgent.isRightClass("com/rongyu/enterprisehouse100/express/wight/OrderCancelPopWindow", "showAsDropDown", "(Landroid/view/View;)V", "android/widget/PopupWindow")) {
                VdsAgent.showAsDropDown(this, v);
            }
        } else {
            this.dismiss();
        }
    }
}
