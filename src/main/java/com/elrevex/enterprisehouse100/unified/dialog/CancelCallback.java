/*
 * Called by CancelOrderDialog only after the cancel request succeeds.
 */
package com.elrevex.enterprisehouse100.unified.dialog;

/**
 * CancelOrderDialog 取消订单成功后的回调
 */
public interface CancelCallback {
    void onCancelled();
}
