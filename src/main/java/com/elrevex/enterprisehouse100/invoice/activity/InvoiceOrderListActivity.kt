/*
 * Shows, page by page, the child orders of one invoice. The invoice's order type, number, date,
 * state and service amount arrive as intent extras. The order type picks both the list adapter and
 * the Gson type used to parse each page, in two parallel when blocks, so both must pair each key
 * with the same bean. Each successful page is appended to the shared items list. The page counter
 * advances before that append, and the first page also gets one synthetic row holding the service
 * amount. Tapping a row opens the detail screen for its bean class, or the invoice detail screen
 * when the row has no order number.
 */
package com.elrevex.enterprisehouse100.invoice.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.gson.reflect.TypeToken
import com.elrevex.enterprisehouse100.activity.BaseOrderActivity
import com.elrevex.enterprisehouse100.adapter.BaseListAdapter
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.bus.activity.BusOrderDetailActivityKT
import com.elrevex.enterprisehouse100.bus.adapter.BusOrderAdapter
import com.elrevex.enterprisehouse100.bus.bean.create.BusOrder
import com.elrevex.enterprisehouse100.car.activity.CarOrderDetailActivityKT
import com.elrevex.enterprisehouse100.car.adapter.CarOrderAdapter
import com.elrevex.enterprisehouse100.car.bean.order.CarOrder
import com.elrevex.enterprisehouse100.flight.FlightOrderAdapter
import com.elrevex.enterprisehouse100.flight.FlightOrderListAdapter
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewInfoActivity
import com.elrevex.enterprisehouse100.flight.inland.bean.PlaneInfoBean
import com.elrevex.enterprisehouse100.flight.international.activity.FlightDoubleInfoActivity
import com.elrevex.enterprisehouse100.flight.international.activity.FlightInfoActivity
import com.elrevex.enterprisehouse100.flight.international.bean.FlightOrderBean
import com.elrevex.enterprisehouse100.hotel.activity.HotelOrderInfoActivity
import com.elrevex.enterprisehouse100.hotel.adapter.HotelOrderListAdapter
import com.elrevex.enterprisehouse100.hotel.bean.creat.HotelOrder
import com.elrevex.enterprisehouse100.http.BaseBean
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.http.okgo.request.GetRequest
import com.elrevex.enterprisehouse100.reception.activity.EstimateOrderDetailActivity
import com.elrevex.enterprisehouse100.reception.adapter.ReceptionOrderAdapter
import com.elrevex.enterprisehouse100.reception.bean.Reception
import com.elrevex.enterprisehouse100.train.activity.TrainOrderDetailActivityKT
import com.elrevex.enterprisehouse100.train.adapter.TrainOrderAdapter
import com.elrevex.enterprisehouse100.train.bean.TrainOrderList
import com.elrevex.enterprisehouse100.util.StringUtils
import java.lang.reflect.Type

/**
 * The base list is typed to BaseBean, so every adapter and every parsed row is cast to and from
 * it. The concrete bean class of a row decides how it is displayed and which screen it opens.
 */
class InvoiceOrderListActivity : BaseOrderActivity<BaseBean>() {

    /**
     * Read by createAdapter and requestPage. Each key has two spellings, and an unknown key falls
     * back to CarOrder handling in both places.
     */
    private lateinit var orderType: String
    /**
     * Invoice number placed in the child-order URL for every page request.
     */
    private lateinit var orderNo: String
    /**
     * createdAt and serviceAmount fill the synthetic row. createdAt, state and serviceAmount are
     * forwarded when a tapped row opens a screen in the invoice package.
     */
    private lateinit var createdAt: String
    private lateinit var state: String
    /**
     * Defaults to 0.0 when the extra is absent. Any value at or below zero means no synthetic row
     * is added.
     */
    private var serviceAmount: Double = 0.toDouble()


    override fun getItemName(): String = "开票订单"

    override fun prepareMenu() {

    }

    override fun onMenuItemClick(currentPage: Int) {

    }

    /**
     * fetchPage passes the literal 20 as the page size in the URL, so that value and this one go
     * together.
     */
    override fun getPageSize(): Int = 20

    override fun onRefresh() {
        // The request starts only when isLoaded is true, and the flag is cleared first. A second
        // refresh while it is false does nothing.
        if (isLoaded) {
            isLoaded = false
            refreshLayout.isRefreshing = true
            // Clearing items and zeroing page together make the next success count as page 1, the
            // only page that receives the synthetic row.
            adapter.clear()
            page = 0
            requestPage(1)
        }
    }

    override fun onLoadMore() {
        // Uses the same isLoaded gate as onRefresh.
        if (isLoaded) {
            isLoaded = false
            // Asks for the page after the last successful one. After the first load page is 1, so
            // this requests page 2.
            requestPage(page + 1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // createAdapter and requestPage read orderType, and reading a lateinit property before
        // readIntent has set it throws UninitializedPropertyAccessException.
        readIntent()
        super.onCreate(savedInstanceState)
        toolbarIvRight.visibility = View.GONE
    }

    // 在 super.onCreate 之前读取开票订单参数
    private fun readIntent() {
        orderType = intent.getStringExtra("order_type")
        orderNo = intent.getStringExtra("order_no")
        createdAt = intent.getStringExtra("created_at")
        // A missing extra yields 0.0, which suppresses the synthetic row.
        serviceAmount = intent.getDoubleExtra("service_amount", 0.0)
        state = intent.getStringExtra("state")
    }

    /**
     * Wraps a fresh copy of items cast to the bean for the key. "TaxiOrder" pairs with CarOrder
     * and "CarOrder" pairs with Reception, and requestPage must keep the same pairing or rows will
     * be parsed as one class and displayed by another adapter.
     */
    @Suppress("UNCHECKED_CAST")
    override fun createAdapter(): BaseListAdapter<BaseBean> {
        return when (orderType) {
            "TaxiOrder", "taxi_order" -> CarOrderAdapter(this, toList<BaseBean, CarOrder>(items)) as BaseListAdapter<BaseBean>
            "CarOrder", "car_order" -> ReceptionOrderAdapter(this, toList<BaseBean, Reception>(items)) as BaseListAdapter<BaseBean>
            "HotelOrder", "hotel_order" -> HotelOrderListAdapter(this, toList<BaseBean, HotelOrder>(items)) as BaseListAdapter<BaseBean>
            "BusOrder", "bus_order" -> BusOrderAdapter(this, toList<BaseBean, BusOrder>(items)) as BaseListAdapter<BaseBean>
            "TrainOrder", "train_order" -> TrainOrderAdapter(this, toList<BaseBean, TrainOrderList>(items)) as BaseListAdapter<BaseBean>
            "FlightOrder", "flight_order" -> FlightOrderAdapter(this, toList<BaseBean, PlaneInfoBean>(items)) as BaseListAdapter<BaseBean>
            "InternationalFlightOrder", "internationa_flight_order" -> FlightOrderListAdapter(this, toList<BaseBean, FlightOrderBean>(items)) as BaseListAdapter<BaseBean>
            else -> CarOrderAdapter(this, toList<BaseBean, CarOrder>(items)) as BaseListAdapter<BaseBean>
        }
    }

    /**
     * Only chooses the Gson type for the list inside ResultResponse. Every branch then calls
     * fetchPage the same way, so adding an order type means adding a branch here and in
     * createAdapter.
     */
    private fun requestPage(page: Int) {
        val listType: Type
        when (orderType) {
            "TaxiOrder", "taxi_order" -> {
                listType = object : TypeToken<ResultResponse<List<CarOrder>>>() {}.type
                fetchPage(listType, page)
            }
            "CarOrder", "car_order" -> {
                listType = object : TypeToken<ResultResponse<List<Reception>>>() {}.type
                fetchPage(listType, page)
            }
            "HotelOrder", "hotel_order" -> {
                listType = object : TypeToken<ResultResponse<List<HotelOrder>>>() {}.type
                fetchPage(listType, page)
            }
            "TrainOrder", "train_order" -> {
                listType = object : TypeToken<ResultResponse<List<TrainOrderList>>>() {}.type
                fetchPage(listType, page)
            }
            "BusOrder", "bus_order" -> {
                listType = object : TypeToken<ResultResponse<List<BusOrder>>>() {}.type
                fetchPage(listType, page)
            }
            "FlightOrder", "flight_order" -> {
                listType = object : TypeToken<ResultResponse<List<PlaneInfoBean>>>() {}.type
                fetchPage(listType, page)
            }
            "InternationalFlightOrder", "internationa_flight_order" -> {
                listType = object : TypeToken<ResultResponse<List<FlightOrderBean>>>() {}.type
                fetchPage(listType, page)
            }
            else -> {
                listType = object : TypeToken<ResultResponse<List<CarOrder>>>() {}.type
                fetchPage(listType, page)
            }
        }
    }

    /**
     * Loads one page of the invoice's child orders. listType is handed to DialogCallback, and the
     * cast on data in onSuccess relies on the body having been built as that list type.
     */
    private fun fetchPage(listType: Type, page: Int) {
        (RequestFactory.get<ResultResponse<*>>(ApiUrls.applicantInvoiceChildOrdersUrl(orderNo, page, 20)) as GetRequest<ResultResponse<*>>)
                .tag(javaClass.simpleName + "_get_order_list")
                .execute(object : DialogCallback<ResultResponse<*>>(this, listType, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                        @Suppress("UNCHECKED_CAST")
                        val list = (response.body() as ResultResponse<*>).data as List<BaseBean>?
                        this@InvoiceOrderListActivity.page = this@InvoiceOrderListActivity.page + 1
                        list?.let {
                            if (!list.isEmpty()) {
                                internalInsertInvoiceOrder(items, list)
                            }
                        }
                        // The whole shared items list is handed to the adapter each time, not only
                        // the new rows.
                        adapter.setData(items)
                        showLoadResult(true, "")
                    }

                    override fun onError(response: HttpResponse<ResultResponse<*>>) {
                        // Passes true only when the HTTP status was 200, so the load counts as
                        // successful only for that status.
                        showLoadResult(response.code() == 200, "")
                    }
                })
    }

    /**
     * Builds a new list holding the same element references. Generics are erased, so the casts are
     * not checked here; a wrong element type fails only where an element is used as the target
     * type.
     */
    private fun <E, T> toList(array: ArrayList<E>): List<T> {
        val list = ArrayList<T>()
        for (o in array) {
            @Suppress("UNCHECKED_CAST")
            list.add(o as T)
        }
        return list
    }

    /**
     * Before the first element of the first page, this adds one synthetic row of the same
     * bean type when serviceAmount > 0. It carries the service amount and the invoice date, and it
     * never sets no. Example: serviceAmount 12.5 and a first page [A, B] append [row(12.5), A, B].
     */
    private fun <E, T> internalInsertInvoiceOrder(list: ArrayList<E>, array: List<T>) {
        //这里插入1条记录
        array.forEachIndexed { index, obj ->
            if (index == 0 && page == 1 && serviceAmount > 0) {
                // Tested only for the first row, when the page field is 1 and serviceAmount is
                // above zero. The page field is read, not the requested page, and onSuccess has
                // already advanced it. The checks cover the same seven bean classes the adapters
                // use; a first row of any other class gets no synthetic row.
                if (obj is CarOrder) {
                    val carOrder = CarOrder()
                    carOrder.invoice_amount = serviceAmount
                    carOrder.created_at = createdAt
                    carOrder.isAddInvoiceOrder = true
                    @Suppress("UNCHECKED_CAST")
                    list.add(carOrder as E)
                } else if (obj is Reception) {
                    val reception = Reception()
                    reception.invoice_amount = serviceAmount
                    reception.created_at = createdAt
                    reception.isAddInvoiceOrder = true
                    @Suppress("UNCHECKED_CAST")
                    list.add(reception as E)
                } else if (obj is HotelOrder) {
                    val hotelOrder = HotelOrder()
                    hotelOrder.invoice_amount = serviceAmount
                    hotelOrder.created_at = createdAt
                    hotelOrder.isAddInvoiceOrder = true
                    @Suppress("UNCHECKED_CAST")
                    list.add(hotelOrder as E)
                } else if (obj is TrainOrderList) {
                    val trainOrder = TrainOrderList()
                    trainOrder.invoice_amount = serviceAmount
                    trainOrder.created_at = createdAt
                    trainOrder.isAddInvoiceOrder = true
                    @Suppress("UNCHECKED_CAST")
                    list.add(trainOrder as E)
                } else if (obj is BusOrder) {
                    val busOrder = BusOrder()
                    busOrder.invoice_amount = serviceAmount
                    busOrder.created_at = createdAt
                    busOrder.isAddInvoiceOrder = true
                    @Suppress("UNCHECKED_CAST")
                    list.add(busOrder as E)
                } else if (obj is PlaneInfoBean) {
                    val childInfo = PlaneInfoBean()
                    childInfo.invoice_amount = serviceAmount
                    childInfo.created_at = createdAt
                    childInfo.isAddInvoiceOrder = true
                    @Suppress("UNCHECKED_CAST")
                    list.add(childInfo as E)
                } else if (obj is FlightOrderBean) {
                    val flightOrderBean = FlightOrderBean()
                    flightOrderBean.invoice_amount = serviceAmount
                    flightOrderBean.created_at = createdAt
                    flightOrderBean.isAddInvoiceOrder = true
                    @Suppress("UNCHECKED_CAST")
                    list.add(flightOrderBean as E)
                }
            }
            // Every received row is appended after any synthetic row. With serviceAmount above
            // zero, a first page of 20 rows therefore puts 21 items in the list.
            @Suppress("UNCHECKED_CAST")
            list.add(obj as E)
        }
    }

    override fun onRetry() {
        // Goes through the same isLoaded gate, so a retry while a request is pending is ignored.
        onRefresh()
    }

    override fun onItemSelected(order: BaseBean) {
        // Stays null when the row matches none of the seven bean classes, and then nothing is
        // started.
        var intent: Intent? = null
        if (order is CarOrder) {
            // Synthetic rows never have a no, so they always take this branch to the invoice
            // detail screen. The putExtra below then sends that empty value.
            if (StringUtils.isEmpty(order.no)) {
                intent = Intent(this, InvoiceOrderDetailActivity::class.java)
            } else {
                intent = Intent(this, CarOrderDetailActivityKT::class.java)
            }
            intent.putExtra("order_no", order.no)
        } else if (order is Reception) {
            if (StringUtils.isEmpty(order.no)) {
                intent = Intent(this, InvoiceOrderDetailActivity::class.java)
            } else {
                intent = Intent(this, EstimateOrderDetailActivity::class.java)
            }
            intent.putExtra("order_no", order.no)
        } else if (order is HotelOrder) {
            if (StringUtils.isEmpty(order.no)) {
                intent = Intent(this, InvoiceOrderDetailActivity::class.java)
            } else {
                intent = Intent(this, HotelOrderInfoActivity::class.java)
            }
            intent.putExtra("order_no", order.no)
        } else if (order is TrainOrderList) {
            if (StringUtils.isEmpty(order.no)) {
                intent = Intent(this, InvoiceOrderDetailActivity::class.java)
            } else {
                intent = Intent(this, TrainOrderDetailActivityKT::class.java)
            }
            intent.putExtra("order_no", order.no)
        } else if (order is BusOrder) {
            if (StringUtils.isEmpty(order.no)) {
                intent = Intent(this, InvoiceOrderDetailActivity::class.java)
            } else {
                intent = Intent(this, BusOrderDetailActivityKT::class.java)
            }
            intent.putExtra("order_no", order.no)
        } else if (order is PlaneInfoBean) {
            if (StringUtils.isEmpty(order.no)) {
                intent = Intent(this, InvoiceOrderDetailActivity::class.java)
            } else {
                intent = Intent(this, PlaneNewInfoActivity::class.java)
            }
            intent.putExtra("order_no", order.no)
        } else if (order is FlightOrderBean) {
            if (StringUtils.isEmpty(order.no)) {
                intent = Intent(this, InvoiceOrderDetailActivity::class.java)
            } else {
                intent = Intent(this, FlightInfoActivity::class.java)//国际机票详情
                // An order_type of "2" on the nested service_order switches to the two-part flight
                // detail screen. Any other value keeps FlightInfoActivity.
                if ("2" == order.service_order.order_type) {
                    intent = Intent(this, FlightDoubleInfoActivity::class.java)
                }
            }
            // Only the international flight branch marks the intent with is_invoice, including
            // when it opens the invoice detail screen.
            intent.putExtra("is_invoice", true)
            intent.putExtra("order_no", order.no)
        }
        if (null != intent) {
            val cn = intent.component
            // Intent(context, class) always sets a component, so the non-null assertion holds for
            // every intent built above.
            val cName = cn!!.className

            // InvoiceOrderDetailActivity is in this package, so every row without a no receives
            // the invoice state, date and service amount here. The other detail screens live in
            // other packages and get only order_no.
            if (cName.contains("com.elrevex.enterprisehouse100.invoice", false)) {
                intent.putExtra("state", state)
                intent.putExtra("created_at", createdAt)
                intent.putExtra("service_amount", serviceAmount)
            }
        }
        if (null != intent) {
            startActivity(intent)
        }
    }

}
