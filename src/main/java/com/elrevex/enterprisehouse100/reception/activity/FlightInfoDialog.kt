/*
 * Shows a centered dialog that collects a flight number, a car-use date and time, and a departure
 * date, then hands them to a registered OnConfirmListener. onCreate inflates the layout, sizes the
 * window and routes row clicks through onClick, which opens one of two lazily built pickers. Each
 * picker's callback writes its result into the nullable fields carDate, carTime and flightDate and
 * mirrors it into a TextView. confirm() checks the flight number and then those fields in order,
 * and shows a toast for the first one that is missing.
 */
package com.elrevex.enterprisehouse100.reception.activity

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.car.activity.CarTimePickerDialog
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.pickerview.ChoiceAlertDialog

import java.util.Calendar

class FlightInfoDialog(context: Context)
    : Dialog(context, R.style.BottomDialog), View.OnClickListener {

    /**
     * Receives only validated values. The dialog does not dismiss itself on confirm, so the
     * implementer gets the dialog instance to close it.
     */
    interface OnConfirmListener {
        fun onConfirm(dialog: FlightInfoDialog, flightNo: String, time: String,
                      carDate: CalendarDate, flightDate: CalendarDate) //航班号,用车时间,用车日期,起飞日期
    }

    /**
     * Set only by the car time picker callback and null until then, which confirm() treats as not
     * chosen.
     */
    private var carDate: CalendarDate? = null
    private var carTime: String? = null
    /**
     * Set from the departure-date list selection and null until a date is picked.
     */
    private var flightDate: CalendarDate? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.center_dialog_flight)
        adjustDialogWidth(context, this)
        bindClickListeners()
        // Touching outside does not close the dialog; the left toolbar icon is its own close
        // control.
        setCanceledOnTouchOutside(false)
    }

    private var listener: OnConfirmListener? = null

    private fun bindClickListeners() {
        findViewById<RelativeLayout>(R.id.reception_rl_bot).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.reception_rl_hangban_no).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.reception_rl_flight_date).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.tbv_comfirm).setOnClickListener(this)
        findViewById<ImageView>(R.id.toolbar_iv_left).setOnClickListener(this)
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.reception_rl_bot -> carTimeDialog.show() //选择用车时间
            R.id.reception_rl_flight_date -> dialogPlaneDate.show()//起飞日期
            R.id.tbv_comfirm -> confirm()
            R.id.toolbar_iv_left -> this@FlightInfoDialog.dismiss()
        }
    }


    //确定
    private fun confirm() {
        val tvFlight = findViewById<EditText>(R.id.reception_tv_flight_no)
        if (StringUtils.isEmpty(tvFlight.text.toString())) {
            ToastUtils.show(context, "") //航班号不能为空
        } else if (StringUtils.isEmpty(carTime) || carDate == null) {
            ToastUtils.show(context, "请选择用车时间！")
        } else if (flightDate == null) { //起飞日期没有选择
            ToastUtils.show(context, "请选择起飞日期!")
        } else if (listener != null) {
            val etHangBanNo = findViewById<EditText>(R.id.reception_tv_flight_no)
            // The non-null assertions hold because the branches above already rejected an empty
            // car time and a null car date or flight date.
            listener?.onConfirm(this, etHangBanNo.text.toString(), carTime!!, carDate!!, flightDate!!)
        }
    }

    /**
     * 根据屏幕的宽度，调整dialog的宽度。
     */
    private fun adjustDialogWidth(context: Context, dialog: Dialog) {
        val metrics = context.resources.displayMetrics
        val screenWidth = metrics.widthPixels
        val window = dialog.window
        val params = window!!.attributes
        // For example, a 1080 px wide screen gives a 918 px wide dialog.
        params.width = (screenWidth * 0.85f).toInt()
        params.gravity = Gravity.CENTER
        dialog.window!!.attributes = params
    }

    fun setOnDialogClickListener(listener: OnConfirmListener) {
        this.listener = listener
    }

    //选择起飞日期
    private val dialogPlaneDate: ChoiceAlertDialog by lazy {
        //可以选择的日期，从前2天开始
        val list = ArrayList<String>()
        // Built once on first open, so the date list is fixed at that moment and reused on later
        // opens.
        val c = Calendar.getInstance()
        // Calendar is lenient by default, so a day below 1 rolls back into the previous month. On
        // 1 March of a non-leap year, day -1 becomes 27 February.
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - 2) //T-2
        // Calendar's MONTH is 0-based, hence the +1 for CalendarDate.
        var d = CalendarDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
        // Adds 32 entries, i from 0 to 31, each formatted from d before its day is advanced.
        for (i in 0..31) { //从T-2起共32天
            list.add(d.yyyy_MM_dd);
            d.day += 1
        }
        // The selected text is parsed back into a CalendarDate and shown in the flight date row.
        ChoiceAlertDialog(context, { dialog, position, text ->
            flightDate = CalendarDate.parseDate(text)
            findViewById<TextView>(R.id.reception_tv_hangban_date).text = flightDate?.yyyy_MM_dd
        }, list)
    }

    //用车时间
    private val carTimeDialog: CarTimePickerDialog by lazy {
        // The callback stores the picked date and builds carTime by joining the formatted date,
        // hour and minute with no separator. When today is true, carTime is left empty, so the
        // label shows the prompt and confirm() still asks for a time.
        CarTimePickerDialog(context, { dialog, today, date, day, hour, minute ->
            carDate = date
            carTime = if (today) "" else date.yyyy_MM_dd + hour + minute
            if (StringUtils.isEmpty(carTime)) {
                findViewById<TextView>(R.id.reception_tv_time)?.text = "请选择用车时间" //默认提示
            } else {
                findViewById<TextView>(R.id.reception_tv_time)?.text = carTime ?: ""
            }
        }, 30, 6, false)
    }
}
