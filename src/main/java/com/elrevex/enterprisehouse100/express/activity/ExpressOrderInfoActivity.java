/*
 * Shows one express order's details, with a short tracking summary, cancel and delete actions, a
 * price breakdown and copying of the waybill number. The order number comes from the launching
 * intent. onCreate binds every view first, then starts two separate GET requests. The order-detail
 * callback fills the screen through bindOrderDetail, while the routes callback writes only the
 * last route's time and remark. The order's state string decides which card, icon, button and
 * price form appear. Small inner listener classes pass clicks to package-private handlers on the
 * activity, while toolbar, tracking-card and copy clicks go through onClick.
 */
package com.elrevex.enterprisehouse100.express.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.app.ApiCodes;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.dialog.DialogUtils;
import com.elrevex.enterprisehouse100.express.bean.ExpressOrderDetailBean;
import com.elrevex.enterprisehouse100.express.bean.ExpressOrderDetailBean.DataBean;
import com.elrevex.enterprisehouse100.express.bean.LogisticsInfoBean;
import com.elrevex.enterprisehouse100.express.wight.MenuPopupWindow;
import com.elrevex.enterprisehouse100.express.wight.PriceDetailPopup;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.unified.dialog.CancelOrderDialog;
import com.elrevex.enterprisehouse100.util.ToastUtils;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.util.List;

public class ExpressOrderInfoActivity extends BaseActivity {

    private ToolbarHelper titleBar;
    /**
     * Built on the first showCancelDialog call and reused on later calls, so the screen has at
     * most one cancel dialog.
     */
    private CancelOrderDialog cancelDialog;

    /**
     * Read once from the "orderNo" extra; every request URL here is built from it, and it is
     * passed on to LogisticsInfoActivity.
     */
    private String orderNo;

    private RelativeLayout bottomLayout;
    private TextView cancelOrDeleteButton;

    private TextView transportNoText, copyButton, remarkText, senderNameText, payStatusText,
            senderAddressText, receiverNameText, receiverAddressText, cargoNameText,
            parcelQuantityText, expressTypeText, payTypeText, orderStateText, orderNumberText,
            orderDateText, logisticsTimeText, logisticsStatusText, priceText, estimatePriceLabel;

    private ImageView payStatusImage, arrowPriceImage;

    private CardView logisticsCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_express_order_info);
        orderNo = getIntent().getStringExtra("orderNo");
        // Views must be bound before either request starts, because both callbacks write into
        // these fields.
        initViews();
        loadOrderDetail();
        // The two requests do not depend on each other and their responses can arrive in either
        // order; they write different views, so which one finishes first does not matter.
        releaseVelocityTracker();
    }

    /**
     * Fetches the order's routes and shows only one stop in the summary card: the last element of
     * the first data entry's routes. For routes [A, B, C] the card shows C's accept time and
     * remark. Empty data, empty routes, a null last element, a non-success code or a network error
     * leave the card's text untouched.
     */
    private void releaseVelocityTracker() {
        RequestFactory
                .get(ApiUrls.expressOrderRoutes(orderNo))
                .tag(this.getClass().getSimpleName() + "_express_order_routes")
                .execute(new DialogCallback<LogisticsInfoBean>(this) {
                    @Override
                    public void onSuccess(HttpResponse<LogisticsInfoBean> response) {
                        if (response.body().getCode().equals(ApiCodes.SUCCESS)) {
                            List<LogisticsInfoBean.DataBean> data = response.body().getData();
                            if (data.isEmpty()) {
                            } else {
                                LogisticsInfoBean.DataBean dataBean = data.get(0);
                                if (dataBean.getRoutes().isEmpty()) {
                                } else {
                                    LogisticsInfoBean.DataBean.RoutesBean routesBean = dataBean.getRoutes()
                                            .get(dataBean.getRoutes().size() - 1);
                                    if (routesBean != null) {
                                        //物流节点
                                        logisticsTimeText.setText(routesBean.getAccept_time());
                                        logisticsStatusText.setText(routesBean.getRemark());
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(HttpResponse<LogisticsInfoBean> response) {

                    }
                });
    }

    /**
     * Binds every view field and points the toolbar icons, tracking card and copy label at this
     * activity's onClick. The cancel button and price label get their listeners later in
     * bindOrderDetail, once the order state is known.
     */
    private void initViews() {
        titleBar = new ToolbarHelper(this);
        titleBar.setTitleWithRightIcon("", R.mipmap.icon_back_black_2, this,
                R.mipmap.icon_more, this);
        titleBar.leftIcon.setOnClickListener(this);
        titleBar.rightIcon.setOnClickListener(this);
        bottomLayout = (RelativeLayout) findViewById(R.id.express_order_info_info_ll_bottom);
        cancelOrDeleteButton = (TextView) findViewById(R.id.txt_express_cancelordelete_order);
        logisticsCard = (CardView) findViewById(R.id.card_wuliuxinxi);

        //备注
        remarkText = (TextView) findViewById(R.id.tv_remark);

        //运单号Copy
        copyButton = (TextView) findViewById(R.id.tv_copy);
        transportNoText = (TextView) findViewById(R.id.tv_yundanhao_item);
        estimatePriceLabel = (TextView) findViewById(com.shitaibo.enterprisehouse100.R.id.tv_yugujia);

        logisticsStatusText = (TextView) findViewById(R.id.txt_wuliu_status);
        logisticsTimeText = (TextView) findViewById(R.id.txt_wuliu_time);
        senderNameText = (TextView) findViewById(R.id.tv_start_nama_and_cell);
        payStatusText = (TextView) findViewById(R.id.tv_order_detail_pay_status);

        senderAddressText = (TextView) findViewById(R.id.tv_start_address);
        receiverNameText = (TextView) findViewById(R.id.tv_end_nama_and_cell);
        receiverAddressText = (TextView) findViewById(R.id.tv_end_address);
        arrowPriceImage = (ImageView) findViewById(R.id.img_arrow_price);
        cargoNameText = (TextView) findViewById(R.id.tv_order_wupin);

        parcelQuantityText = (TextView) findViewById(R.id.tv_order_jianshu);
        expressTypeText = (TextView) findViewById(R.id.tv_order_kuaijianleixing);
        priceText = (TextView) findViewById(R.id.tv_order_yuguyunfei);
        payTypeText = (TextView) findViewById(R.id.tv_order_paytype);

        orderNumberText = (TextView) findViewById(R.id.tv_order_dingdanhao);
        orderStateText = (TextView) findViewById(R.id.tv_order_state);
        orderDateText = (TextView) findViewById(R.id.tv_xiadan_riqi);
        payStatusImage = (ImageView) findViewById(R.id.img_order_detail_pay_status);

        logisticsCard.setOnClickListener(this);
        copyButton.setOnClickListener(this);
    }

    /**
     * Renders one order through three separate state checks, run in turn: the first sets the
     * tracking card's visibility and the status icon, the second sets the cancel/delete button,
     * and the third sets the price form. For example, "completed" shows the card with the complete
     * icon, offers the button only when can_disable is true, and shows total_amount with a
     * tappable arrow. Any state not listed in the first check skips it, so the card and icon keep
     * their layout defaults.
     */
    public void bindOrderDetail(final ExpressOrderDetailBean.DataBean bean) {
        if ("canceled".equals(bean.getState()) || "failed".equals(bean.getState())) {//已取消，已关闭
            logisticsCard.setVisibility(View.GONE);
            payStatusImage.setImageResource(R.mipmap.train_order_detail_icon_hint);

        } else if ("pending".equals(bean.getState()) || "pending_pay".equals(bean.getState())) {//待接单、待支付
            logisticsCard.setVisibility(View.GONE);
            payStatusImage.setImageResource(R.mipmap.train_order_detail_icon_wait);

        } else if ("delivering".equals(bean.getState()) || "completed".equals(bean.getState())
                ) {//已接单、已完成,已支付
            logisticsCard.setVisibility(View.VISIBLE);
            payStatusImage.setImageResource(R.mipmap.train_order_detail_icon_complete);
        }
        // Only "pending" gets the listener that sends the DELETE request directly. Completed,
        // canceled and failed orders get the dialog listener, but only when can_disable is true;
        // otherwise the button's visibility is not changed here. Every other state hides the
        // button.
        if ("pending".equals(bean.getState())) {//待接单
            cancelOrDeleteButton.setVisibility(View.VISIBLE);
            cancelOrDeleteButton.setText("");
            cancelOrDeleteButton.setOnClickListener(new DeleteOrderListener(this));
        } else if ("completed".equals(bean.getState()) || "canceled".equals(bean.getState()) || "failed".equals(bean.getState())) {
            if (bean.isCan_disable()) {
                cancelOrDeleteButton.setVisibility(View.VISIBLE);
                cancelOrDeleteButton.setText("");
                cancelOrDeleteButton.setOnClickListener(new CancelOrderListener(this, bean));
            }
        } else {
            cancelOrDeleteButton.setVisibility(View.GONE);
        }
        // Completed orders show the final total and open the price breakdown when tapped. Every
        // other state shows the service order's estimate with the estimate label and no arrow, and
        // attaches no click listener to the price.
        if ("completed".equals(bean.getState())) {
            priceText.setText(bean.getTotal_amount() + "");
            estimatePriceLabel.setVisibility(View.GONE);
            arrowPriceImage.setVisibility(View.VISIBLE);
            priceText.setOnClickListener(new PriceDetailListener(this, bean));
        } else {
            priceText.setText(bean.getService_order().getEstimate_price() + "");
            estimatePriceLabel.setVisibility(View.VISIBLE);
            arrowPriceImage.setVisibility(View.GONE);
        }
        // Each name and mobile number are joined with two spaces into a single label.
        senderNameText.setText(bean.getService_order().getSender() + "  " + bean.getService_order().getSender_mobile());
        payStatusText.setText(bean.getState_name());
        senderAddressText.setText(bean.getService_order().getSender_address());
        receiverNameText.setText(bean.getService_order().getReceiver() + "  " + bean.getService_order().getReceiver_mobile());
        receiverAddressText.setText(bean.getService_order().getReceiver_address());
        cargoNameText.setText(bean.getService_order().getCargo_name());
        parcelQuantityText.setText(bean.getService_order().getParcel_quantity() + "");
        expressTypeText.setText(bean.getService_order().getExpress_type_name());
        payTypeText.setText(bean.getPay_type_name());
        orderNumberText.setText(bean.getNo());
        orderStateText.setText(bean.getState_name());
        orderDateText.setText(bean.getCreated_at());

        // The remark line is put together by DataBean's static getRemark from the memo category,
        // project name and memo.
        remarkText.setText(ExpressOrderDetailBean.DataBean.getRemark(bean.getMemo_category(), bean.getProject_name(), bean.getMemo()));
        String transport_no = bean.getService_order().getTransport_no();
        transportNoText.setText(transport_no);

        // The top tip banner is shown only for pending orders; its close icon only hides it again
        // through onTopTipCloseClick.
        View topTip = findViewById(R.id.express_order_rl_top_tip);
        if ("pending".equals(bean.getState())) {// 待接单
            topTip.setVisibility(View.VISIBLE);
            final View closeTip = findViewById(R.id.express_order_iv_top_close);
            closeTip.setOnClickListener(new CloseTipListener(this));
        } else {
            topTip.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the click to onDeleteClick on the activity given to the constructor.
     */
    private class DeleteOrderListener implements View.OnClickListener {
        ExpressOrderInfoActivity activity;

        public DeleteOrderListener(ExpressOrderInfoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.onDeleteClick(v);
        }
    }

    /**
     * Sends the DELETE request for this screen's orderNo straight away, with no confirmation step.
     */
    final void onDeleteClick(View v) {
        cancelOrder();
    }

    /**
     * Keeps the bean that was bound when the listener was created, so the dialog gets that order's
     * number.
     */
    private class CancelOrderListener implements View.OnClickListener {
        private ExpressOrderInfoActivity activity;
        private DataBean bean;

        public CancelOrderListener(ExpressOrderInfoActivity activity, DataBean bean) {
            this.activity = activity;
            this.bean = bean;
        }

        @Override
        public void onClick(View v) {
            activity.onCancelClick(this.bean, v);
        }
    }

    /**
     * Opens the cancel dialog with the number taken from the response bean, not from the intent
     * extra.
     */
    final void onCancelClick(DataBean bean, View v) {
        showCancelDialog(bean.getNo());
    }

    private class PriceDetailListener implements View.OnClickListener {
        private ExpressOrderInfoActivity activity;
        private DataBean bean;

        public PriceDetailListener(ExpressOrderInfoActivity activity, DataBean bean) {
            this.activity = activity;
            this.bean = bean;
        }

        @Override
        public void onClick(View v) {
            activity.onPriceClick(this.bean, v);
        }
    }

    /**
     * Anchors the breakdown popup to the bottom bar. The insurance and order amounts are turned
     * into strings by adding an empty string; the other values are passed as they are.
     */
    final void onPriceClick(DataBean bean, View view) {
        PriceDetailPopup.show(this, this.bottomLayout, bean.getInsurance_amount() + "", bean.getService_order().getDeclared_value(), bean.getOrder_amount() + "",
                bean.getService_order().getParcel_quantity(), bean.getCoupon_amount(), bean.getRevenue_amount());
    }

    private class CloseTipListener implements View.OnClickListener {
        private ExpressOrderInfoActivity activity;

        public CloseTipListener(ExpressOrderInfoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.onTopTipCloseClick(v);
        }
    }

    /**
     * Looks the banner up again by id instead of keeping a field, and only hides it.
     */
    final void onTopTipCloseClick(View view) {
        final View topTip = findViewById(R.id.express_order_rl_top_tip);
        topTip.setVisibility(View.GONE);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // VdsAgent receives the click before the switch handles it.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left:
                finish();
                break;
            case com.shitaibo.enterprisehouse100.R.id.toolbar_iv_right:
                // A new popup is built on every tap and toggled from the toolbar's right icon.
                MenuPopupWindow menuPopupWindow = new MenuPopupWindow(this);
                menuPopupWindow.toggle(titleBar.rightIcon);
                break;
            case R.id.card_wuliuxinxi:
                //物流信息
                Intent intent = new Intent(this, LogisticsInfoActivity.class);
                // The tracking screen gets the same order number so it can request the full route
                // list itself.
                intent.putExtra("orderNo", orderNo);
                startActivity(intent);
                break;
            case R.id.tv_copy:
                //运单号copy
                ClipboardManager mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies whatever the waybill label shows at the moment of the tap, which is empty
                // text until the detail response has filled it.
                ClipData clipData = ClipData.newPlainText("Label", transportNoText.getText().toString());//获取TextView中的内容
                mClipboardManager.setPrimaryClip(clipData);
                ToastUtils.show(ExpressOrderInfoActivity.this, "已复制到剪贴板！");
                break;
            default:
                break;
        }
    }

    /**
     * The first call builds the dialog with this number and a callback that finishes the activity
     * when the dialog calls it. Later calls reuse the same dialog and only replace its order
     * number before showing it.
     */
    public void showCancelDialog(String ziText) {
        if (cancelDialog == null) {
            cancelDialog = new CancelOrderDialog(this, ziText, () -> finish());
        } else {
            cancelDialog.setOrderNo(ziText);
        }
        cancelDialog.show();
    }

    /**
     * 请求订单详情
     */
    public void loadOrderDetail() {
        // With the success code and non-null data the screen is bound; the success code with null
        // data does nothing. Any other code shows the server's message as a toast, and a failed
        // request shows a dialog with the exception message.
        RequestFactory
                .get(ApiUrls.expressOrder(orderNo))
                .tag(this.getClass().getSimpleName() + "_express_order_info")
                .execute(new DialogCallback<ExpressOrderDetailBean>(this) {
                    @Override
                    public void onSuccess(HttpResponse<ExpressOrderDetailBean> response) {
                        if (response.body().getCode().equals(ApiCodes.SUCCESS)) {
                            DataBean orderDetailBean = response.body().getData();
                            if (orderDetailBean != null) {
                                bindOrderDetail(orderDetailBean);
                            }
                        } else {
                            String message = response.body().getMessage();
                            ToastUtils.show(ExpressOrderInfoActivity.this.activityContext, message);
                        }
                    }

                    @Override
                    public void onError(HttpResponse<ExpressOrderDetailBean> response) {
                        DialogUtils.showDialog(ExpressOrderInfoActivity.this,
                                response.getException().getMessage(), "");
                    }
                });
    }

    public void cancelOrder() {
        // Any response that reaches onSuccess is treated as a completed cancel, because no result
        // code is read: the screen shows a toast and closes. A failure only shows the exception
        // message and keeps the screen open.
        RequestFactory
                .delete(ApiUrls.expressOrder(orderNo))
                .tag(this.getClass().getSimpleName() + "_delete_order")
                .execute(new DialogCallback<ResultResponse>(this, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse> response) {
                        ToastUtils.show(ExpressOrderInfoActivity.this, "取消订单成功");
                        finish();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse> response) {
                        ToastUtils.show(ExpressOrderInfoActivity.this, response.getException().getMessage());
                    }
                });
    }
}
