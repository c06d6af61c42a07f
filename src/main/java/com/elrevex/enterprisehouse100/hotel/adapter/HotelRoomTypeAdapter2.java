/*
 * Binds every product of one room type into a row: rate name, feature and cancellation text from
 * HotelDisplayFormatter, a "¥" price from StringUtils.formatPrice, and a book button whose state
 * follows the available room count. The room is fixed per adapter while the product comes from
 * each row, so both click handlers receive the pair.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.support.annotation.LayoutRes;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.hotel.activity.HotelDetailActivity;
import com.elrevex.enterprisehouse100.hotel.bean.HotelDetailBean;
import com.elrevex.enterprisehouse100.hotel.filter.HotelDisplayFormatter;
import com.elrevex.enterprisehouse100.hotel.filter.HotelPopupUtil;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.view.TextBorderView;

import java.util.List;

/**
 * 一个房型下的各个产品（早餐、床型、取消政策、价格），点“订”预订，点条目看房型详情
 */
public class HotelRoomTypeAdapter2 extends BaseQuickAdapter<HotelDetailBean.DataBean.RoomsBean.ProductsBean, BaseViewHolder> {

    /**
     * Parent room shared by every row; it is what bookRoom and the room type dialog get alongside
     * each product.
     */
    private final HotelDetailBean.DataBean.RoomsBean room;

    public HotelRoomTypeAdapter2(@LayoutRes int layoutResId, List<HotelDetailBean.DataBean.RoomsBean.ProductsBean> data,
                                 HotelDetailBean.DataBean.RoomsBean room) {
        super(layoutResId, data);
        this.room = room;
    }

    @Override
    protected void convert(BaseViewHolder helper, final HotelDetailBean.DataBean.RoomsBean.ProductsBean product) {
        helper.setText(R.id.hotel_room_type_tv_name, product.getRate_type_name());
        helper.setText(R.id.hotel_room_type_tv_desc, HotelDisplayFormatter.describeProductFeatures(product));
        helper.setText(R.id.hotel_room_type_tv_cancel, HotelDisplayFormatter.describeCancelStatus(product));
        // The apply label shows only when the product's timely flag is false.
        helper.setVisible(R.id.hotel_room_type_tv_apply, !product.isTimely());
        helper.setText(R.id.hotel_room_type_tv_price, "¥" + StringUtils.formatPrice(product.getPrice()));

        TextBorderView bookView = helper.getView(R.id.hotel_room_type_tbv_book);
        HotelDisplayFormatter.setBookButtonState(bookView, HotelDisplayFormatter.getAvailableRoomCount(product));
        // mContext is cast to HotelDetailActivity, so this adapter must be created with that
        // activity as its context. Both listeners are set again on each bind, so a recycled row
        // never books or shows the previous product.
        bookView.setOnClickListener(v -> ((HotelDetailActivity) mContext).bookRoom(room, product));
        helper.itemView.setOnClickListener(v -> HotelPopupUtil.showRoomTypeDialog(mContext, room, product, false));
    }
}
