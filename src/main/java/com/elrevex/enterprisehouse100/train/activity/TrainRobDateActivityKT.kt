/*
 * Lets the user choose a preferred date from the CalendarDate list passed in under the
 * "CalendarDate" extra, and returns that list with the chosen date moved to the front.
 * TrainDateAdapter displays the list. selectDate clears isSelect on every item and sets it on one.
 * The confirm button reads that flag back from adapter.lists to build the result.
 */
package com.elrevex.enterprisehouse100.train.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.train.adapter.TrainDateAdapter
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper

class TrainRobDateActivityKT : BaseActivity() {

    private lateinit var adapter: TrainDateAdapter
    private var dates = ArrayList<CalendarDate>()


    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_train_rob_date)
        // The extra has to be present and hold an ArrayList of CalendarDate; otherwise the !! or
        // the cast throws.
        dates = intent.extras!!.get("CalendarDate") as ArrayList<CalendarDate>
        initViews()
    }

    private fun initViews() {
        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))
        ToolbarHelper(this@TrainRobDateActivityKT)
                .setTitle("设置首选日期",this@TrainRobDateActivityKT)
        findViewById<TextBorderView>(R.id.train_rob_date_tbv_sure).setOnClickListener(this)
        adapter = TrainDateAdapter(this,dates)
        val list = findViewById<ListView>(R.id.train_rob_date_lv)
        list.adapter = adapter
    }

    override fun onClick(view: View) {
        when (view.id) {
            com.shitaibo.enterprisehouse100.R.id.toolbar_iv_left -> finish()
            com.shitaibo.enterprisehouse100.R.id.train_rob_date_tbv_sure -> {//确定
                val first = ArrayList<CalendarDate>()
                var cd: CalendarDate? = null
                // The loop keeps the last item with isSelect set. If no item is selected, cd stays
                // null and cd!! below throws.
                for (bean in adapter.lists) {
                    if (bean.isSelect) {
                        cd = bean
                    }
                }
                // Removing the chosen item and inserting it again at index 0 moves it to the front
                // and keeps the rest in order; for example [A, B*, C] becomes [B, A, C].
                adapter.lists.remove(cd)
                first.addAll(adapter.lists)
                first.add(0, cd!!)
                // The result goes back under the same "CalendarDate" key it arrived with.
                setResult(Activity.RESULT_OK, Intent().putExtra("CalendarDate", first))
                finish()
            }
        }
    }

    /* 选择日期
     */
    fun selectDate(cd: CalendarDate) {
        //全部设置为未选中
        for (item in adapter.lists) {
            // Clearing every flag first keeps at most one date selected, which the confirm loop
            // depends on.
            item.isSelect = false
        }
        cd.isSelect = true
        adapter.notifyDataSetChanged()
    }
}
