/*
 * Shows a centred dialog where the user picks a vehicle-use time for a reception. Tapping the time
 * label opens a CarTimePickerDialog. Its callback stores the chosen day and a date-hour-minute
 * string, then refreshes the label. Confirm checks both values and passes them to the
 * TimeSelectListener registered through setOnDialogClickListener. Submitting does not dismiss this
 * dialog; the listener receives the dialog instance to close it.
 */
package com.elrevex.enterprisehouse100.reception.activity

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.car.activity.CarTimePickerDialog
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.TextBorderView

//接待用车-时间选择
class UseCarTimeDialog(context: Context) : Dialog(context, R.style.BottomDialog), View.OnClickListener {
    private var dialogListener: TimeSelectListener? = null

    /**
     * Null until the picker reports a choice, and set to an empty string for a "now" choice;
     * submit rejects both.
     */
    private var selectedTime: String? = null
    private var selectedDate: CalendarDate? = null

    interface TimeSelectListener {
        fun onTimeSelected(d: UseCarTimeDialog, selectedTime: String, selectedDay: CalendarDate)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.center_dialog_usecar_time)
        setupWindow()
        initListeners()
        setCanceledOnTouchOutside(false)
    }

    /**
     * 设置Window
     */
    private fun setupWindow() {
        val screenWidth = context.resources.displayMetrics.widthPixels
        window!!.apply {
            val params = attributes
            setWindowAnimations(R.style.AnimBottom)
            // The width is 85% of the screen, so a screen 1080 px wide gives a dialog 918 px wide.
            params.width = (0.85f * screenWidth).toInt()
            params.gravity = Gravity.CENTER
            attributes = params
        }
    }

    private fun initListeners() {
        findViewById<TextView>(R.id.reception_tv_time).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.tbv_comfirm).setOnClickListener(this)
        findViewById<ImageView>(R.id.toolbar_iv_left).setOnClickListener(this)
    }

    /**
     * Lazy creation builds the picker on the first tap, and later taps reuse the same instance.
     */
    private val carTimeDialog by lazy { CarTimePickerDialog(context, object : CarTimePickerDialog.CarTimeSelectListener {
        override fun onTimeSelected(dialog: Dialog?, isNow: Boolean, day: CalendarDate, dayText: String, selectedHour: String, selectedMinute: String) {
            selectedDate = day
            if (isNow) {
                // Choosing "now" clears the time, so the label shows the prompt again and submit
                // refuses it, even though selectedDate is set.
                selectedTime = ""
            } else {
                // The date part comes from the day's yyyy_MM_dd value, followed by a space and
                // hour:minute, and this string is what the listener receives.
                selectedTime = "${day.yyyy_MM_dd} $selectedHour:$selectedMinute"
            }
            if (StringUtils.isEmpty(selectedTime)) {
                findViewById<TextView>(R.id.reception_tv_time)?.text = "请选择用车时间"
            } else {
                findViewById<TextView>(R.id.reception_tv_time)?.text = selectedTime
            }
        }
    }, 30, 6, false) }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.reception_tv_time -> carTimeDialog.show()
            R.id.tbv_comfirm -> submit()
            R.id.toolbar_iv_left -> dismiss()
        }
    }

    private fun submit() {
        if (StringUtils.isEmpty(selectedTime) || selectedDate == null) {
            ToastUtils.show(context, "请选择用车时间！")
            return
        }
        // The check above ensures both values are non-null at this point; with no listener set,
        // confirm does nothing and the dialog stays open.
        dialogListener?.onTimeSelected(this, selectedTime!!, selectedDate!!)
    }

    fun setOnDialogClickListener(listener: TimeSelectListener) {
        dialogListener = listener
    }
}
