/*
 * Shows the upper, middle and lower berth reference prices of a Seat, hiding the middle row unless
 * hasMiddle is set. The constructor only stores the values, and the views are bound in onCreate.
 */
package com.elrevex.enterprisehouse100.train.trainscreen;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.train.bean.trainlist.Seat;
import com.elrevex.enterprisehouse100.util.StringUtils;

/**
 * 卧铺上中下铺价格说明。hasMiddle 为 true（硬卧）时显示中铺
 */
public class SeatPriceTipDialog extends Dialog {

    private Seat seat;
    private boolean hasMiddle;
    private TextView titleText, upText, midText, downText;
    private View midLayout;

    public SeatPriceTipDialog(Context context, Seat seat, boolean hasMiddle) {
        super(context, R.style.dialog);
        this.seat = seat;
        this.hasMiddle = hasMiddle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_seat_price_tip);
        titleText = (TextView) findViewById(R.id.seat_price_tv_title);
        upText = (TextView) findViewById(R.id.seat_price_tv_up);
        midText = (TextView) findViewById(R.id.seat_price_tv_mid);
        downText = (TextView) findViewById(R.id.seat_price_tv_down);
        midLayout = findViewById(R.id.seat_price_ll_mid);
        // The close button only dismisses; there is no other action.
        findViewById(R.id.seat_price_tv_close).setOnClickListener(v -> dismiss());
        bindSeat();
    }

    /**
     * Can be called before the dialog is first shown: the new values are stored, and onCreate
     * binds them later because titleText is still null.
     */
    public void update(Seat seat, boolean hasMiddle) {
        this.seat = seat;
        this.hasMiddle = hasMiddle;
        if (titleText != null) {
            bindSeat();
        }
    }

    private void bindSeat() {
        titleText.setText(seat.seatName + "参考价");
        upText.setText(formatBerth(seat.upPrice));
        midText.setText(formatBerth(seat.midPrice));
        downText.setText(formatBerth(seat.downPrice));
        // GONE rather than INVISIBLE removes the row's space, so the dialog shrinks to two berth
        // rows.
        midLayout.setVisibility(hasMiddle ? View.VISIBLE : View.GONE);
    }

    /**
     * A price of zero or below means the berth has no price and shows "--"; a positive one is
     * prefixed with ¥.
     */
    private String formatBerth(double price) {
        return price > 0 ? "¥" + StringUtils.formatPrice(price) : "--";
    }
}
