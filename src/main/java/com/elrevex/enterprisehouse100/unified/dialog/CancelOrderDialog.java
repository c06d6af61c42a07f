/*
 * Asks the user to confirm and then sends a DELETE for the stored order number. On success it
 * shows a toast and calls CancelCallback, and on error it shows the exception message. The order
 * number can be changed between showings, so one dialog can serve several orders.
 */
package com.elrevex.enterprisehouse100.unified.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.app.ApiUrls;
import com.elrevex.enterprisehouse100.http.ResultResponse;
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory;
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback;
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse;
import com.elrevex.enterprisehouse100.util.ToastUtils;

/**
 * 取消订单确认框：确认后取消 orderNo 订单，成功后回调 CancelCallback
 */
public class CancelOrderDialog extends Dialog implements View.OnClickListener {

    private final Context context;
    private final CancelCallback callback;
    private String orderNo;

    public CancelOrderDialog(Context context, String orderNo, CancelCallback callback) {
        super(context, R.style.dialog);
        this.context = context;
        this.orderNo = orderNo;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cancel_order);
        // The width is 80% of the screen width; for example, 1080 px gives 864 px.
        getWindow().getAttributes().width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8F);
        findViewById(R.id.cancel_order_tv_cancel).setOnClickListener(this);
        findViewById(R.id.cancel_order_tv_sure).setOnClickListener(this);
    }

    /**
     * 换一个要取消的订单，对话框可以重复使用
     */
    public void setOrderNo(String orderNo) {
        // The new number is read when the confirm button is pressed, so it must be set before the
        // dialog is shown again.
        this.orderNo = orderNo;
    }

    @Override
    public void onClick(View v) {
        // Both buttons close the dialog first; only the confirm button goes on to send the
        // request.
        dismiss();
        if (v.getId() == R.id.cancel_order_tv_sure) {
            cancelOrder();
        }
    }

    private void cancelOrder() {
        // orderNo is read here at click time, not when the dialog was built.
        RequestFactory.delete(ApiUrls.orderCancelUrl(orderNo))
                .tag(getClass().getSimpleName() + "_cancel_order")
                .execute(new DialogCallback<ResultResponse<Object>>(context, "") {
                    @Override
                    public void onSuccess(HttpResponse<ResultResponse<Object>> response) {
                        ToastUtils.show(context, "订单取消成功");
                        // The callback runs only in onSuccess, so a failed cancel never notifies
                        // the caller.
                        callback.onCancelled();
                    }

                    @Override
                    public void onError(HttpResponse<ResultResponse<Object>> response) {
                        ToastUtils.show(context, response.getException().getMessage());
                    }
                });
    }
}
