/*
 * Shows a grid of order categories built from the service items and opens the matching order list
 * screen. handleOrderClick is the entry point. Called with noPrompt false, it first checks that
 * the service is present and then fetches a prompt for that module. showPrompt may call it again
 * with noPrompt true to go straight to the screen. The prompt reply decides whether the list opens
 * at once, after the user closes a dialog, or not at all.
 */
package com.elrevex.enterprisehouse100.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.adapter.OrderGridAdapter
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.bean.Prompt
import com.elrevex.enterprisehouse100.bean.ServiceItem
import com.elrevex.enterprisehouse100.bean.ServiceOrderItem
import com.elrevex.enterprisehouse100.bus.activity.BusOrderListActivityKT
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.car.activity.CarOrderListActivityKT
import com.elrevex.enterprisehouse100.express.activity.ExpressOrderListActivity
import com.elrevex.enterprisehouse100.flash.FlashOrderListActivity
import com.elrevex.enterprisehouse100.flight.FlightOrderListActivityKT
import com.elrevex.enterprisehouse100.flight.labour.IntlFlightOrderListActivity
import com.elrevex.enterprisehouse100.flight.labour.LabourOrderActivity
import com.elrevex.enterprisehouse100.hotel.activity.HotelOrderListActivity
import com.elrevex.enterprisehouse100.hotel.activity.TuanFangOrderListActivity
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.jd.activity.JDOrderListActivity
import com.elrevex.enterprisehouse100.reception.activity.EstimateOrderListActivity
import com.elrevex.enterprisehouse100.train.activity.TrainOrderListActivityKT
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.view.ToolbarHelper

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_all_order.*

class AllOrderActivityKT : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_order)
        applyImmerseLayout(findViewById(R.id.toolbar_contain),true, ContextCompat.getColor(this, R.color.white))
        // The toolbar's navigation click closes this screen.
        ToolbarHelper(this).setTitle("",View.OnClickListener {
            finish()
        })
        // The cast and the !! require getServiceItem to return an ArrayList and getOrderList to
        // return non-null; if either fails, onCreate throws and the screen never shows.
        all_order_gv.adapter = OrderGridAdapter(this,ServiceOrderItem.getOrderList(ServiceItem.getServiceItem(this) as ArrayList<ServiceItem>)!!)
    }
    fun handleOrderClick(item: ServiceOrderItem, noPrompt:Boolean){
        if(noPrompt||item.type=="" ||  item.type==""){
            // Dispatch goes by the item's type label; a label not listed here matches no branch,
            // and the click does nothing.
            when (item.type) {
                "用车" -> startActivity(Intent(this, CarOrderListActivityKT::class.java))
                "火车票" -> startActivity(Intent(this, TrainOrderListActivityKT::class.java))
                "国内机票" -> startActivity(Intent(this, FlightOrderListActivityKT::class.java))
                "团房" -> startActivity(Intent(this, TuanFangOrderListActivity::class.java))
                "酒店" -> startActivity(Intent(this, HotelOrderListActivity::class.java))
                "接送机" -> startActivity(Intent(this, EstimateOrderListActivity::class.java))
                "闪送" -> startActivity(Intent(this, FlashOrderListActivity::class.java))
                "汽车票" -> startActivity(Intent(this, BusOrderListActivityKT::class.java))
                "采购" -> startActivity(Intent(this, JDOrderListActivity::class.java))
                "快递" -> startActivity(Intent(this, ExpressOrderListActivity::class.java))
                "国际机票" -> startActivity(Intent(this, IntlFlightOrderListActivity::class.java))
                "机票人工" -> startActivity(Intent(this, LabourOrderActivity::class.java))
            }
        }else{

            // containService is called with true as its third argument. When it reports the
            // service present, the prompt is fetched; otherwise a dialog is shown and no list is
            // opened.
            if (ServiceItem.containService(this, item.type, true)) {
                showPrompt(item)
            } else
                DialogUtils.showDialog(activityContext, "", "")
        }
    }
    private fun showPrompt(b: ServiceOrderItem){
        RequestFactory.get<ResultResponse<Prompt>>(ApiUrls.promptInformationUrl)
                .tag(this.javaClass.simpleName + "_get_prompt")
                .params("module_type", ServiceItem.getPromptType(b.type))
                .execute(object : DialogCallback<ResultResponse<Prompt>>(this, "") {
                    // There are three outcomes. With no prompt data or an empty title, the list
                    // opens at once. With frequency "only", the prompt is shown and the list opens
                    // after its button is pressed. With any other frequency, the prompt is shown
                    // and the list does not open.
                    override fun onSuccess(toolbarResultResponseHttpResponse: HttpResponse<ResultResponse<Prompt>>) {
                        val datas = toolbarResultResponseHttpResponse.body().data
                        if (datas != null && StringUtils.isNotEmpty(datas.title)) {
                            if ("only" == datas.frequency) {
                                DialogUtils.showDialog(this@AllOrderActivityKT.activityContext, false, false, -1, datas.title, datas.content,
                                        ""
                                ) { dialog, which ->
                                    dialog.dismiss()
                                    // Re-entering with noPrompt true skips the service check and
                                    // the prompt request, so this click does not show the dialog
                                    // again.
                                    if(null != b)  handleOrderClick(b, true)
                                }
                            } else {

                                DialogUtils.showDialog(this@AllOrderActivityKT.activityContext, datas.title, datas.content,
                                        "")
                            }
                        } else if(null != b)  handleOrderClick(b,true)
                    }

                    // When the request fails, the exception message is shown in a dialog and the
                    // list is not opened.
                    override fun onError(httpResponse: HttpResponse<ResultResponse<Prompt>>) {
                        DialogUtils.showDialog(this@AllOrderActivityKT, httpResponse.exception.message, "")
                    }
                })
    }
}
