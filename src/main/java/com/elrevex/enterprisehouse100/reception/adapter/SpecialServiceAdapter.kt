/*
 * Binds each special-service entry (airport or station transfer) into a list row and opens a
 * booking dialog when its confirm button is tapped. convert fills the row's texts, numbers the
 * route within its product, and rebuilds the car-type chips. The city, date range and approval id
 * given to setParams are shared by both dialog callbacks, so setParams should run before any row
 * is tapped. After a valid choice, fillIntent packs the service's endpoints into an Intent and
 * starts EstimateActivity.
 */
package com.elrevex.enterprisehouse100.reception.adapter

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.reception.activity.EstimateActivity
import com.elrevex.enterprisehouse100.reception.activity.FlightInfoDialog
import com.elrevex.enterprisehouse100.reception.activity.UseCarTimeDialog
import com.elrevex.enterprisehouse100.reception.bean.SpecialService
import com.elrevex.enterprisehouse100.reception.recption.bean.PreAddress
import com.elrevex.enterprisehouse100.reception.recption.bean.UnifiedBase
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.TextBorderView

class SpecialServiceAdapter(list: List<SpecialService>) :
        BaseQuickAdapter<SpecialService, BaseViewHolder>(R.layout.item_special_service, list) {

    /**
     * Approval context; while approveId is null or -1 the dialogs skip the city and date checks.
     */
    private var city: UnifiedBase? = null
    private var startDate: CalendarDate? = null
    private var endDate: CalendarDate? = null
    private var approveId: Int? = null

    override fun convert(helper: BaseViewHolder, item: SpecialService) {
        // Product ids 12, 13 and 14 each get their own name; any other id, including null, gets
        // the fourth label.
        if (item.product_id == 12) {
            helper.setText(R.id.tv_special_service_name, "接机服务")
        } else if (item.product_id == 13) {
            helper.setText(R.id.tv_special_service_name, "送机服务")
        } else if (item.product_id == 14) {
            helper.setText(R.id.tv_special_service_name, "接站服务")
        } else {
            helper.setText(R.id.tv_special_service_name, "送站服务")
        }
        helper.setText(R.id.tv_from, item.start_address)
        helper.setText(R.id.tv_to, item.end_address)
        helper.setText(com.shitaibo.enterprisehouse100.R.id.tv_price, "金额:${item.price}元")
        // Group all services by product to number the routes within each product
        val mapProduct = linkedMapOf<Int?, MutableList<SpecialService>>()
        // The whole adapter list is regrouped on every bind, keeping list order inside each
        // product.
        data.forEach { special ->
            val product = special.product_id
            var mut = mapProduct[product]
            if (mut == null) {
                mut = arrayListOf()
                mapProduct[product] = mut
            }
            mut.add(special)
        }
        // Route number is the item's 1-based place among items of the same product_id, found by
        // indexOf (first equal element). For products [12, 13, 12], the third row shows route 2.
        val position = mapProduct[item.product_id]?.indexOf(item)
        helper.setText(R.id.tv_route_num, "行程${position?.plus(1)}")
        val sb = StringBuffer()
        // Joins supplier names with commas and no trailing comma, e.g. ["A", "B"] gives "A,B"; an
        // empty list gives an empty string.
        item.supporter_name_list.forEachIndexed { index, supportName ->
            if (item.supporter_name_list.size == 1) {
                sb.append(supportName)
            } else if (index == item.supporter_name_list.size - 1) {
                sb.append("$supportName")
            } else {
                sb.append("$supportName,")
            }
        }
        helper.setText(R.id.tv_provide_service, "服务提供商：${sb}")
        val carTypeParam = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // One LayoutParams instance with a 10px right margin is shared by every chip added below.
        carTypeParam.setMargins(0, 0, 10, 0)
        val llSpecialService = helper.getView<LinearLayout>(R.id.ll_special_service)
        // Rows are recycled, so chips added in an earlier bind are removed first, found by their
        // tag. The loop walks backward so removals do not shift the indexes still to visit;
        // untagged children stay.
        for (i in llSpecialService.childCount - 1 downTo 0) {
            if (llSpecialService.getChildAt(i).tag == R.layout.special_service_text) llSpecialService.removeViewAt(i)
        }
        // Blank car-type names get no chip.
        item.car_type_name_list.forEachIndexed { index, carType ->
            if (StringUtils.isNotEmpty(carType)) {
                val tvCarType = View.inflate(mContext, R.layout.special_service_text, null) as TextView?
                tvCarType?.setText(carType)
                tvCarType?.setLayoutParams(carTypeParam)
                // The tag marks this view as a removable chip for the cleanup loop above.
                tvCarType?.tag = R.layout.special_service_text
                helper.getView<LinearLayout>(R.id.ll_special_service).addView(tvCarType)
            }
        }
        // Only product 12 asks for flight details; all other products ask for a use-car time.
        if (item.product_id == 12) {
            helper.getView<TextBorderView>(R.id.tbv_confirm).setOnClickListener {
                showFlightDialog(item)
            }
        } else {
            helper.getView<TextBorderView>(R.id.tbv_confirm).setOnClickListener {
                showUseCarDialog(item)
            }
        }
    }

    /**
     * Stores the approval context read later by the dialog callbacks; values are not checked here.
     */
    fun setParams(
            city: UnifiedBase?,
            startDate: CalendarDate?,
            endDate: CalendarDate?,
            approveId: Int?
    ) {
        this.city = city
        this.startDate = startDate
        this.endDate = endDate
        this.approveId = approveId
    }

    /**
     * Opens the time picker; EstimateActivity starts only once the checks pass, otherwise a toast
     * shows and the dialog stays open.
     */
    private fun showUseCarDialog(serviceInfo: SpecialService) {
        val useDialog = UseCarTimeDialog(mContext)
        useDialog.setOnDialogClickListener(object : UseCarTimeDialog.TimeSelectListener {

            override fun onTimeSelected(dialog: UseCarTimeDialog, time: String, currentDay: CalendarDate) {
                // An empty time leaves the dialog open with a prompt.
                if (StringUtils.isNotEmpty(time)) {
                    if (approveId != null && approveId != -1) {
                        // The chosen day must compare as 1 against startDate, and endDate must
                        // compare as 1 against the chosen day.
                        if (CalendarDate.compare(currentDay, startDate) == 1 &&
                                CalendarDate.compare(endDate, currentDay) == 1
                        ) {
                            // The service's start city name must equal the approved city's name;
                            // with city null this only matches a null start city name.
                            if (serviceInfo.start_city_name == city?.city_name) {
                                val intent = Intent(mContext, EstimateActivity::class.java)
                                // approveId is a mutable property, so it cannot be smart-cast
                                // after the null check and needs the assertion.
                                intent.putExtra("approve_id", approveId!!)
                                fillIntent(intent, currentDay, time, serviceInfo)
                                mContext.startActivity(intent)
                                dialog.dismiss()
                            } else {
                                ToastUtils.show(mContext, "城市请选择在审批城市")
                            }
                        } else {
                            ToastUtils.show(mContext, "日期请选择在审批日期之间")
                        }
                    } else {
                        // Without an approval id the request goes through with no city or date
                        // limits and no approve_id extra.
                        val intent = Intent(mContext, EstimateActivity::class.java)
                        fillIntent(intent, currentDay, time, serviceInfo)
                        mContext.startActivity(intent)
                        dialog.dismiss()
                    }
                } else {
                    ToastUtils.show(mContext, "请选择用车时间")
                }
            }
        })
        useDialog.show()
    }

    /**
     * Same approval checks as the use-car path, but the time is not checked for emptiness, and the
     * trimmed flight number and flight day are added to the Intent.
     */
    private fun showFlightDialog(serviceInfo: SpecialService) {
        val flight = FlightInfoDialog(mContext)
        flight.setOnDialogClickListener(object : FlightInfoDialog.OnConfirmListener {

            override fun onConfirm(dialog: FlightInfoDialog, flightNo: String, time: String, currentDay: CalendarDate, dayPlane: CalendarDate) {
                if (approveId != null && approveId != -1) {
                    if (CalendarDate.compare(currentDay, startDate) == 1 &&
                            CalendarDate.compare(endDate, currentDay) == 1
                    ) {
                        if (serviceInfo.start_city_name == city?.city_name) {
                            val intent = Intent(mContext, EstimateActivity::class.java)
                            intent.putExtra("approve_id", approveId!!)
                            fillIntent(intent, currentDay, time, serviceInfo)
                            intent.putExtra("flight_no", flightNo?.trim())
                            intent.putExtra("CalendarDate_Plane", dayPlane)
                            mContext.startActivity(intent)
                            dialog.dismiss()
                        } else {
                            ToastUtils.show(mContext, "城市请选择在审批城市")
                        }
                    } else {
                        ToastUtils.show(mContext, "日期请选择在审批日期之间")
                    }
                } else {
                    val intent = Intent(mContext, EstimateActivity::class.java)
                    fillIntent(intent, currentDay, time, serviceInfo)
                    intent.putExtra("flight_no", flightNo?.trim())
                    intent.putExtra("CalendarDate_Plane", dayPlane)
                    mContext.startActivity(intent)
                    dialog.dismiss()
                }
            }
        })
        flight.show()
    }

    /**
     * Sets product_id, chosen day, time, city, address and station extras plus a special-service
     * flag. Products 12 and 14 use the service's end side as city and address and its start side
     * as station; every other product swaps the two. product_id must be non-null or the assertion
     * throws.
     */
    private fun fillIntent(intent: Intent, currentDay: CalendarDate?, time: String?, serviceInfo: SpecialService) {
        intent.putExtra("product_id", serviceInfo.product_id!!)
        intent.putExtra("CalendarDate", currentDay)
        intent.putExtra("time", time)
        val base = UnifiedBase()
        // For product 14, the end city becomes the booking city and the start point becomes the
        // station.
        if (serviceInfo.product_id == 12 || serviceInfo.product_id == 14) {
            base.city_id = serviceInfo.end_city_id
            base.city_name = serviceInfo.end_city_name
        } else {
            base.city_id = serviceInfo.start_city_id
            base.city_name = serviceInfo.start_city_name
        }
        intent.putExtra("city", base)
        val address = PreAddress()
        if (serviceInfo.product_id == 12 || serviceInfo.product_id == 14) {
            address.address = serviceInfo.end_address_detail
            address.displayname = serviceInfo.end_address
            address.lat = serviceInfo.end_latitude.toDouble()
            address.lng = serviceInfo.end_longitude.toDouble()
        } else {
            address.address = serviceInfo.start_address_detail
            address.displayname = serviceInfo.start_address
            address.lat = serviceInfo.start_latitude.toDouble()
            address.lng = serviceInfo.start_longitude.toDouble()
        }
        intent.putExtra("address", address)
        // The station is built from the side opposite the address, so address and station never
        // share an endpoint.
        val station = UnifiedBase()
        if (serviceInfo.product_id == 12 || serviceInfo.product_id == 14) {
            station.city_id = serviceInfo.start_city_id
            station.city_name = serviceInfo.start_city_name
            station.longitude = serviceInfo.start_longitude.toDouble()
            station.latitude = serviceInfo.start_latitude.toDouble()
            station.name = serviceInfo.start_address
        } else {
            station.city_id = serviceInfo.end_city_id
            station.city_name = serviceInfo.end_city_name
            station.longitude = serviceInfo.end_longitude.toDouble()
            station.latitude = serviceInfo.end_latitude.toDouble()
            station.name = serviceInfo.end_address
        }
        intent.putExtra("station", station)
        intent.putExtra("isSpecialService", true)
    }
}
