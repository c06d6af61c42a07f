/*
 * Lets the user pick a metro station in two lists, lines on the left and the stations of the
 * checked line on the right. The line data arrives in the "railwayStationBean" extra, and an
 * optional preselected line index in "railwayCheckedPos". Tapping a station returns its name under
 * "checkedRailway" with RESULT_OK and finishes. The toolbar left icon finishes without setting a
 * result.
 */
package com.elrevex.enterprisehouse100.hotel.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView

import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.hotel.adapter.RailwayLineAdapter
import com.elrevex.enterprisehouse100.hotel.adapter.RailwayStationAdapter
import com.elrevex.enterprisehouse100.hotel.bean.adapterbean.RailWayStationBean
import com.elrevex.enterprisehouse100.view.ToolbarHelper
import kotlinx.android.synthetic.main.activity_choose_railway_station.*

class ChooseRailwayStationActivity : BaseActivity() {

    // The lines taken from the bean; list positions and checkedLinePos index into it directly.
    private lateinit var mainList: List<RailWayStationBean.DataBean.LinesBean>
    private var stationAdapter: RailwayStationAdapter? = null
    private val toolbarLayout by lazy { ToolbarHelper(this) }
    private var railwayStationBean:RailWayStationBean.DataBean?=null
    // -1 means no line was passed in, which selects the first line.
    private var checkedLinePos=-1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_railway_station)
        // The extra is required; the cast throws if it is missing or of another type.
        railwayStationBean = intent.extras.get("railwayStationBean") as RailWayStationBean.DataBean
        checkedLinePos=intent.getIntExtra("railwayCheckedPos",-1)
        mainList = railwayStationBean!!.lines
        onSureClicked()
    }

    // Called once from onCreate; sets up the toolbar and both lists.
    private fun onSureClicked() {
        toolbarLayout.setTitle("地铁站", this)
        toolbarLayout.leftIcon.setOnClickListener(this)
        var lineAdapter = RailwayLineAdapter(this, mainList)
        if(checkedLinePos!=-1){
            lineAdapter.setCheckedPosition(checkedLinePos)
            var stations=mainList[checkedLinePos].stations
            showStations(stations)
        }else {
            lineAdapter.setCheckedPosition(0)
            var stations = mainList[0].stations
            showStations(stations)
        }
        classify_mainlist.adapter = lineAdapter
        classify_mainlist.onItemClickListener = object : AdapterView.OnItemClickListener {
            @Instrumented
            override fun onItemClick(arg0: AdapterView<*>?, arg1: View?, position: Int, arg3: Long) {
                VdsAgent.onItemClick(this, arg0, arg1, position, arg3)
                // Rebuilds the station list for the tapped line, then moves the check mark and
                // redraws the line list.
                var stations = mainList[position].stations
                showStations(stations)
                lineAdapter.setCheckedPosition(position)
                lineAdapter.notifyDataSetChanged()
            }
        }
        classify_morelist.onItemClickListener = object : AdapterView.OnItemClickListener {
            @Instrumented
            override fun onItemClick(arg0: AdapterView<*>?, arg1: View?, position: Int, arg3: Long) {
                VdsAgent.onItemClick(this, arg0, arg1, position, arg3)
                stationAdapter?.setCheckedPosition(position)
                stationAdapter?.notifyDataSetChanged()
                // Station items are plain name strings, returned directly in the result intent.
                var station=stationAdapter?.getItem(position) as String
                setResult(Activity.RESULT_OK, Intent().putExtra("checkedRailway", station))
                finish()
            }
        }
    }

    @Instrumented
    override fun onClick(v: View) {
        VdsAgent.onClick(this, v)
        // Finishing here sets no result, so the caller receives RESULT_CANCELED.
        super.onClick(v)
        when (v.id) {
            R.id.toolbar_iv_left -> finish()
        }
    }

    private fun showStations(stations: List<String>) {
        // A fresh adapter per line means any earlier station check mark is discarded.
        stationAdapter = RailwayStationAdapter(this, stations.toTypedArray())
        classify_morelist.adapter = stationAdapter
        stationAdapter?.notifyDataSetChanged()
    }
}
