/*
 * Renders hotel orders in one of three modes, chosen by the type of the hosting activity:
 * selectable invoice items, an invoice list with an optional header row, or the plain order list
 * with swipe-to-delete. convert first runs the binder for the mode. It then applies the shared
 * status text and colour and, when a service order exists, the hotel name, stay dates and a
 * nights/rooms summary. onOrderClick and onDeleteClick pass taps on to the hosting activity by
 * casting the context, so the adapter must be created with an activity of the matching type.
 */
package com.elrevex.enterprisehouse100.hotel.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity;
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter;
import com.elrevex.enterprisehouse100.adapter.ViewHolder;
import com.elrevex.enterprisehouse100.hotel.bean.creat.HotelOrder;
import com.elrevex.enterprisehouse100.invoice.activity.InvoiceOrderListActivity;
import com.elrevex.enterprisehouse100.invoice.activity.order.BaseInvoiceOrderActivity;
import com.elrevex.enterprisehouse100.invoice.activity.order.HotelInvoiceOrderActivity;
import com.elrevex.enterprisehouse100.util.DateUtils;
import com.elrevex.enterprisehouse100.util.StringUtils;
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout;

import java.util.List;

public class HotelOrderListAdapter extends BaseListAdapter<HotelOrder> {

    public HotelOrderListAdapter(Context context, List<HotelOrder> items) {
        super(context, items);
    }

    @Override
    public int getLayoutId(int position) {
        return R.layout.item_lv_hotel_order_list;
    }

    @Override
    public void convert(ViewHolder holder, int position) {
        // The mode is picked from the concrete activity class, and any other context gets the
        // default order-list binding. The mode decides the select icon, the invoice label, which
        // amount field is shown and whether swipe delete is visible.
        if (context instanceof HotelInvoiceOrderActivity)
            bindInvoiceItem(holder, position);
        else if (context instanceof InvoiceOrderListActivity)
            bindInvoiceListItem(holder, position);
        else
            bindDefaultItem(holder, position);

        // These shared steps run after the mode binder. When service_order is present, the date
        // range written below replaces any duration text the binder set, including the created_at
        // text of the invoice-list header row.
        HotelOrder order = lists.get(position);

        holder.getView(R.id.hotel_order_list_v_line).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        ((TextView) holder.getView(R.id.hotel_order_list_tv_status)).setText(order.state_name);

        // State maps to three colours. wait_pay and wait_confirmed get the waiting colour, and
        // paid, confirmed and completed get the paid colour. Any other state, a null one included,
        // gets the failed colour.
        if ("wait_pay".equals(order.state) || "wait_confirmed".equals(order.state))
            ((TextView) holder.getView(R.id.hotel_order_list_tv_status)).setTextColor(context.getResources().getColor(R.color.order_status_wait));
        else if ("paid".equals(order.state) || "confirmed".equals(order.state) || "completed".equals(order.state))
            ((TextView) holder.getView(R.id.hotel_order_list_tv_status)).setTextColor(context.getResources().getColor(R.color.order_status_paid));
        else
            ((TextView) holder.getView(R.id.hotel_order_list_tv_status)).setTextColor(context.getResources().getColor(R.color.order_status_failed));

        if (order.service_order != null){
            ((TextView) holder.getView(R.id.hotel_order_list_tv_duration))
                    .setText(order.service_order.arrival_date + " 至 " + order.service_order.departure_date);
            ((TextView) holder.getView(R.id.hotel_order_list_tv_name)).setText(order.service_order.hotel_name);

            // Defaults to one night when either date is empty.
            int duration = 1;
            if (StringUtils.isNotEmpty(order.service_order.arrival_date) && StringUtils.isNotEmpty(order.service_order.departure_date)){
                long start = DateUtils.parseMillis(order.service_order.arrival_date, "yyyy-MM-dd");
                long end = DateUtils.parseMillis(order.service_order.departure_date, "yyyy-MM-dd");
                // Nights are whole days between the two parsed dates. A departure two days after
                // arrival gives 172800000 ms / 86400000 = 2, shown as "2晚 1间" for one room.
                // Integer division drops any partial day.
                duration = (int) ((end - start) / 1000L / 60L / 60L / 24L);
            }
            ((TextView) holder.getView(R.id.hotel_order_list_tv_info)).setText(duration + "晚 " + order.service_order.room_nums + "间");
        }
    }

    /**
     * Selection mode for picking orders to invoice. It shows the select icon, hides the invoice
     * label and swipe delete, and shows invoice_amount instead of amount.
     */
    private void bindInvoiceItem(ViewHolder holder, int position) {
        HotelOrder order = lists.get(position);

        holder.setVisibility(R.id.hotel_order_list_iv_select, View.VISIBLE);
        holder.setVisibility(R.id.hotel_order_list_tv_invoice, View.GONE);

        ((TextView) holder.getView(R.id.hotel_order_list_tv_amount)).setText("¥ " + StringUtils.formatPrice(order.invoice_amount));
        ((TextView) holder.getView(R.id.hotel_order_list_tv_duration))
                .setText(order.service_order.arrival_date + " 至 " + order.service_order.departure_date);

        holder.setVisibility(R.id.hotel_order_list_ll_swipe_delete, View.GONE);

        // The select icon mirrors the order's select flag on each bind.
        if (order.select)
            ((ImageView) holder.getView(R.id.hotel_order_list_iv_select)).setImageResource(R.mipmap.icon_select_select);
        else
            ((ImageView) holder.getView(R.id.hotel_order_list_iv_select)).setImageResource(R.mipmap.icon_select_normal);
    }

    private void bindInvoiceListItem(ViewHolder holder, int position) {
        HotelOrder order = lists.get(position);

        holder.setVisibility(R.id.hotel_order_list_iv_select, View.GONE);

        // Only the first row can act as a header. It needs a positive invoice_amount and
        // isAddInvoiceOrder set, and then shows the invoice label with the creation time in place
        // of stay dates.
        if (position == 0 && order.invoice_amount > 0 && order.isAddInvoiceOrder) {
            holder.setVisibility(R.id.hotel_order_list_tv_invoice, View.VISIBLE);
            ((TextView) holder.getView(R.id.hotel_order_list_tv_duration)).setText(order.created_at);
        } else {
            holder.setVisibility(R.id.hotel_order_list_tv_invoice, View.GONE);
            // Rows missing either date fall back to created_at.
            if(order.service_order != null && StringUtils.isNotEmpty(order.service_order.arrival_date) && StringUtils.isNotEmpty(order.service_order.departure_date)){
                ((TextView) holder.getView(R.id.hotel_order_list_tv_duration))
                        .setText(order.service_order.arrival_date + " 至 " + order.service_order.departure_date);
            } else {
                ((TextView) holder.getView(R.id.hotel_order_list_tv_duration)).setText(order.created_at);
            }
        }

        ((TextView) holder.getView(R.id.hotel_order_list_tv_amount)).setText("¥ " + StringUtils.formatPrice(order.invoice_amount));

        holder.setVisibility(R.id.hotel_order_list_ll_swipe_delete, View.GONE);
    }

    /**
     * Plain order list: shows the order's amount, and offers swipe delete only when the order's
     * can_disable flag is set.
     */
    private void bindDefaultItem(ViewHolder holder, int position) {
        HotelOrder order = lists.get(position);

        holder.setVisibility(R.id.hotel_order_list_iv_select, View.GONE);
        holder.setVisibility(R.id.hotel_order_list_tv_invoice, View.GONE);

        if (order.service_order != null)
            ((TextView) holder.getView(R.id.hotel_order_list_tv_duration))
                    .setText(order.service_order.arrival_date + " 至 " + order.service_order.departure_date);
        ((TextView) holder.getView(R.id.hotel_order_list_tv_amount)).setText("¥ " + StringUtils.formatPrice(order.amount));

        holder.setVisibility(R.id.hotel_order_list_ll_swipe_delete, order.can_disable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void bindListeners(ViewHolder holder, final int position) {
        // Listeners are built per position with this adapter passed in, so a handler can reach the
        // list and the hosting activity.
        holder.getView(R.id.hotel_order_list_ll_content).setOnClickListener(new OrderContentClickListener(this, position));

        holder.getView(R.id.hotel_order_list_tv_delete).setOnClickListener(new OrderDeleteClickListener(this, holder, position));
    }

    /**
     * In the invoice selection activity, a tap toggles that row's selection. Elsewhere the order
     * object goes to the activity's onItemSelected. A context of neither type throws
     * ClassCastException.
     */
    final void onOrderClick(int position, View view) {
        if (context instanceof HotelInvoiceOrderActivity)
            ((BaseInvoiceOrderActivity) context).toggleItem(position);
        else
            ((BaseOrderActivity) context).onItemSelected(getItem(position));
    }

    /**
     * Closes the row's swipe menu before handing the order number to the activity's showOrder.
     */
    final void onDeleteClick(final ViewHolder holder, int position, View view) {
        ((SwipeMenuLayout) holder.getView(R.id.hotel_order_list_item)).closeMenu();
        ((BaseOrderActivity)context).showOrder(getItem(position).no);
    }

}
