package com.elrevex.enterprisehouse100.flash;

import android.app.Dialog;

/**
 * 闪送下单页的选择回调。物品弹窗回传物品类型与重量，小费弹窗回传小费（weight 为空串），
 * 调用方按 dialog 实例区分。
 */
public interface FlashDialogListener {
    void onGoodsSelected(Dialog dialog, String choice, String weight);
}
