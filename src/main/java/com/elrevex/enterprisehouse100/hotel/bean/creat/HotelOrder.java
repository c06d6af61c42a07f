/*
 * Order summary with public fields that are read and written directly. select and
 * isAddInvoiceOrder are local flags rather than order data, and service_order carries the hotel
 * name, stay dates and room count.
 */
package com.elrevex.enterprisehouse100.hotel.bean.creat;

import com.elrevex.enterprisehouse100.http.BaseBean;

import java.io.Serializable;

/**
 * 酒店订单（列表、开票）
 */
public class HotelOrder extends BaseBean {
    public String no;
    public String state;
    public String state_name;
    public String created_at;
    public double amount;
    public double invoice_amount;
    public boolean can_disable;
    public ServiceOrder service_order;
    /**
     * 开票选择时是否选中
     */
    public boolean select;
    /**
     * 开票列表中插入的服务费行
     */
    public boolean isAddInvoiceOrder;

    public static class ServiceOrder implements Serializable {
        public String hotel_name;
        public String arrival_date;
        public String departure_date;
        public int room_nums;
    }
}
