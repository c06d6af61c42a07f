/*
 * Shows a group-room (团房) order read from the serialized "dataBean" Intent extra, and lets the
 * user pay for it or reach customer service. onCreate loads the bean through onResetClicked before
 * initViews fills each text field from it. initViews ends with onSureClicked, which switches the
 * status banner and the bottom pay bar according to the order state. Paying opens
 * ChoicePayTypeDialog; the user's choice comes back through onPayTypeSelected, which launches
 * ConfirmPassActivity for a result, and a successful result closes this screen. The right toolbar
 * icon opens a one-item popup menu handled by onPopupItemSelected.
 */
package com.elrevex.enterprisehouse100.hotel.activity;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.dialog.ServerContactDialog;
import com.elrevex.enterprisehouse100.hotel.adapter.MenuItemAdapter;
import com.elrevex.enterprisehouse100.hotel.bean.TuanFangBean;
import com.elrevex.enterprisehouse100.unified.pay.ChoicePayTypeDialog;
import com.elrevex.enterprisehouse100.unified.pay.ConfirmPassActivity;
import com.elrevex.enterprisehouse100.unified.pay.PayResultListener;

import java.util.ArrayList;
import java.util.List;

/**
 * TuanFang,Order
 */
public class TuanFangOrderInfoActivity extends BaseActivity implements View.OnClickListener, PayResultListener {
    public static final String TAG = TuanFangOrderInfoActivity.class.getSimpleName();
    private ImageView rightIcon;
    /**
     * Set once in onResetClicked; initViews dereferences it and its service order for every field,
     * so the extra must be present.
     */
    private TuanFangBean.DataBean dataBean;
    private RelativeLayout statusLayout;
    private TextView payStatusText;
    private TextView payTimeRemainText;
    private RelativeLayout bottomLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置状态栏颜色
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.button_normal_black));
            window.setNavigationBarColor(getResources().getColor(R.color.button_normal_black));
        }
        setContentView(R.layout.activity_tuanfang_info);
        // Must run before initViews, which reads dataBean straight away.
        onResetClicked();
        initViews();
    }

    private void initViews() {
        rightIcon = (ImageView) findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_right);
        ImageView leftIcon = (ImageView) findViewById(com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left);
        statusLayout = (RelativeLayout) findViewById(R.id.order_status_rl);
        bottomLayout = (RelativeLayout) findViewById(R.id.hotel_order_info_info_ll_bottom);
        payStatusText = (TextView) findViewById(R.id.order_detail_pay_status);
        payTimeRemainText = (TextView) findViewById(R.id.order_detail_pay_time_remain);
        TextView hotelName = (TextView) findViewById(R.id.tuanfang_hotel_name);
        TextView address = (TextView) findViewById(R.id.tuanfang_address);
        TextView roomType = (TextView) findViewById(R.id.tuanfang_room_type);
        TextView rooms = (TextView) findViewById(R.id.tuanfang_rooms);
        TextView date = (TextView) findViewById(R.id.tuanfang_date);
        TextView days = (TextView) findViewById(R.id.tuanfang_days);
        TextView contact = (TextView) findViewById(R.id.tuanfang_contact);
        TextView price = (TextView) findViewById(R.id.tuanfang_price_amount);
        TextView orderNo = (TextView) findViewById(R.id.tuanfang_order_no);
        TextView stateText = (TextView) findViewById(R.id.tuanfang_order_state);
        TextView payText = (TextView) findViewById(R.id.hotel_order_info_tv_pay);
        TextView amountText = (TextView) findViewById(R.id.hotel_order_info_tv_amount);
        hotelName.setText(dataBean.getService_order().getHotel_name());
        address.setText("酒店地址："+dataBean.getService_order().getAddress());
        // Room type is the only field guarded against null; when it is null, the layout's own text
        // stays.
        if(dataBean.getService_order().getRoom_type_name()!=null){
            roomType.setText(dataBean.getService_order().getRoom_type_name());
        }
        rooms.setText(dataBean.getService_order().getRoom_nums()+"间");
        date.setText(dataBean.getService_order().getArrival_date()+" - "+dataBean.getService_order().getDeparture_date());
        days.setText(dataBean.getService_order().getDays()+"晚");
        contact.setText(dataBean.getService_order().getContact_name()+" "+dataBean.getService_order().getContact_mobile());
        // The total is shown as the bean's string; the pay button later parses that same string
        // with Double.parseDouble.
        price.setText("¥"+dataBean.getTotal_amount());
        orderNo.setText(dataBean.getService_order().getOrder_no());
        stateText.setText(dataBean.getState());
        payStatusText.setText(dataBean.getState());
        amountText.setText(dataBean.getTotal_amount()+"¥");
        rightIcon.setOnClickListener(this);
        leftIcon.setOnClickListener(this);
        payText.setOnClickListener(this);
        // Called last so the state-dependent visibility applies to views that are already bound
        // above.
        onSureClicked();
    }

    /**
     * 根据订单状态，进行一些布局修改
     */
    private void onSureClicked() {
        // Only the "待付款" state shows the pay bar, the red banner and the remaining-time text. Any
        // other state, including null, hides them and uses the blue banner.
        if("待付款".equals(dataBean.getState())){
            bottomLayout.setVisibility(View.VISIBLE);
            statusLayout.setBackgroundResource(R.mipmap.img_status_red);
            payTimeRemainText.setVisibility(View.VISIBLE);
        }else{
            bottomLayout.setVisibility(View.GONE);
            statusLayout.setBackgroundResource(R.mipmap.img_status_blue);
            payTimeRemainText.setVisibility(View.GONE);
        }
    }

    /**
     * 获取传递的参数
     */
    private void onResetClicked() {
        dataBean = (TuanFangBean.DataBean) getIntent().getSerializableExtra("dataBean");
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()){
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_right:
                showMorePopup(rightIcon);
                break;
            case R.id.hotel_order_info_tv_pay: {
                // The amount is parsed from the total string, and non-numeric text would throw
                // NumberFormatException. This activity is passed as the PayResultListener, so the
                // user's choice returns to onPayTypeSelected.
                ChoicePayTypeDialog payTypeDialog = new ChoicePayTypeDialog(this,this,Double.parseDouble(dataBean.getTotal_amount()),new boolean[]{false,true,true});
                payTypeDialog.show();
                // GrowingIO 统计：按实际类型上报显示
                boolean shown = false;
                // Reports the dialog show to VdsAgent under the first type check that matches; the
                // shown flag prevents any further reports.
                if (VdsAgent.isRightClass("com/rongyu/enterprisehouse100/unified/pay/ChoicePayTypeDialog", "show",
                        "()V", "android/app/Dialog")) {
                    VdsAgent.showDialog(payTypeDialog);
                    shown = true;
                }
                if (!shown && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/unified/pay/ChoicePayTypeDialog",
                        "show", "()V", "android/widget/Toast")) {
                    VdsAgent.showToast((Toast) (Object) payTypeDialog);
                    shown = true;
                }
                if (!shown && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/unified/pay/ChoicePayTypeDialog",
                        "show", "()V", "android/app/TimePickerDialog")) {
                    VdsAgent.showDialog((TimePickerDialog) (Object) payTypeDialog);
                    shown = true;
                }
                if (!shown && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/unified/pay/ChoicePayTypeDialog",
                        "show", "()V", "android/widget/PopupMenu")) {
                    VdsAgent.showPopupMenu((PopupMenu) (Object) payTypeDialog);
                }
                break;
            }
        }
    }

    /**
     * 弹出右上角的更多
     * @param parent
     */
    protected void showMorePopup(View parent) {
        //弹出框
        int screenWidth = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();

        final LayoutInflater popupWindow = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = popupWindow.inflate(R.layout.layout_menu_popupwindow,null);
        ListView listView = (ListView) view.findViewById(R.id.lvShouCangPop);
        // Titles and icons are parallel lists with one entry each, so position 0, contacting
        // customer service, is the only item.
        List<String> titleList = new ArrayList<>();
        titleList.add("联系客服");
        List<Integer> resourceList = new ArrayList<>();
        resourceList.add(R.mipmap.icon_server_contact_black);
        view.measure(0,0);
        // The popup is two fifths of the screen wide; for example, a screen 1080 px wide gives a
        // popup 432 px wide.
        PopupWindow pop = new PopupWindow(view, screenWidth * 2/5, ViewGroup.LayoutParams.WRAP_CONTENT);
        listView.setAdapter(new MenuItemAdapter(this,titleList,resourceList));
        listView.setOnItemClickListener(new PopupItemClickListener(this,pop));
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        // Being focusable and having a background drawable lets the popup take focus and close on
        // back or outside taps.
        pop.setFocusable(true);
        pop.setBackgroundDrawable(new BitmapDrawable());

        pop.showAsDropDown(parent);
        // Reports the drop-down to VdsAgent after the popup has been shown.
        if (VdsAgent.isRightClass("android/widget/PopupWindow", "showAsDropDown", "(Landroid/view/View;)V",
                "android/widget/PopupWindow")) {
            VdsAgent.showAsDropDown(pop, parent);
        }
    }
    final void onPopupItemSelected(PopupWindow popupWindow, AdapterView<?> parent, View view, int position, long id){
        // Only position 0 does anything: it opens the contact dialog, reports the show, and then
        // closes the popup.
        if(position==0){
            ServerContactDialog dialog = new ServerContactDialog(this);
            dialog.show();
            // GrowingIO 统计：按实际类型上报显示
            boolean shown = false;
            if (VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/ServerContactDialog", "show", "()V",
                    "android/app/Dialog")) {
                VdsAgent.showDialog(dialog);
                shown = true;
            }
            if (!shown && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/ServerContactDialog", "show",
                    "()V", "android/widget/Toast")) {
                VdsAgent.showToast((Toast) (Object) dialog);
                shown = true;
            }
            if (!shown && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/ServerContactDialog", "show",
                    "()V", "android/app/TimePickerDialog")) {
                VdsAgent.showDialog((TimePickerDialog) (Object) dialog);
                shown = true;
            }
            if (!shown && VdsAgent.isRightClass("com/rongyu/enterprisehouse100/dialog/ServerContactDialog", "show",
                    "()V", "android/widget/PopupMenu")) {
                VdsAgent.showPopupMenu((PopupMenu) (Object) dialog);
            }
            popupWindow.dismiss();
        }
    }

    /**
     * 支付宝或者微信支付
     */
    @Override
    public void onPayTypeSelected(final String orderID, final String payType) {
        // The first argument is compared against the pay method labels: "支付宝支付" maps to mode 1 and
        // "微信支付" to mode 2, and any other value starts nothing.
        if("支付宝支付".equals(orderID)){
            isLightColor(1);
        }else if("微信支付".equals(orderID)){
            isLightColor(2);
        }
    }

    /**
     * Launches ConfirmPassActivity with the order number, pay_type 10 and the chosen mode, using
     * request code 100 so onActivityResult can recognise the reply.
     */
    public void isLightColor(int type){
        Intent intent = new Intent(this, ConfirmPassActivity.class);
        intent.putExtra("pay_order", dataBean.getService_order().getOrder_no());
        //去支付type：10 为团房的去支付
        intent.putExtra("pay_type", 10);
        intent.putExtra("pay_mode", type);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 100 with RESULT_OK closes the screen; any other result code leaves the
        // order page open.
        if(requestCode ==100 && resultCode==RESULT_OK){
            finish();
        }
    }
}
