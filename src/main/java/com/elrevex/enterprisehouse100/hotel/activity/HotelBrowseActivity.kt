/*
 * Hosts two tabbed fragments in one container, a history list at index 0 and a collected list at
 * index 1. It switches between them with hide/show, so each fragment keeps its state once it has
 * been added. onCreate reads the date range and optional approval extras from the launching
 * intent, wires the toolbar, drops any restored fragments and then opens tab 0. The toolbar's
 * right button toggles an edit mode that is pushed only into the history fragment. Switching tabs,
 * pressing back or pressing the left button while editing first ends edit mode.
 */
package com.elrevex.enterprisehouse100.hotel.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.hotel.fragment.HotelCollectFragment
import com.elrevex.enterprisehouse100.hotel.fragment.HotelHistoryFragment
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate

class HotelBrowseActivity : BaseActivity() {

    /**
     * True only while the history tab is being edited; every change made through onClick is
     * mirrored into fragment 0 and into the right button's label.
     */
    private var editMode: Boolean = false
    /**
     * Index of the visible tab; -1 means no fragment has been added yet, which makes switchTab add
     * one instead of doing a hide/show.
     */
    private var currentIndex = -1

    /**
     * Filled lazily by switchTab: slot 0 holds the history fragment and slot 1 the collect
     * fragment, and a slot stays null until its tab is first opened.
     */
    private val fragments = arrayOfNulls<Fragment>(2)

    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
    }

    fun isEditMode(): Boolean {
        return editMode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hotel_browse)
        // Sets the lateinit dates and approval fields from the intent and routes the toolbar
        // clicks to onClick.
        onSureClicked()
        // Fragments restored after recreation are dropped; switchTab builds fresh ones.
        if (savedInstanceState != null) {
            val transaction = supportFragmentManager.beginTransaction()
            supportFragmentManager.fragments.filterNotNull().forEach { transaction.remove(it) }
            transaction.commitAllowingStateLoss()
        }
        // Because currentIndex starts at -1, this always adds the history fragment rather than
        // hiding anything.
        switchTab(0)

    }

    private lateinit var startCalendar: CalendarDate
    private lateinit var endCalendar: CalendarDate
    /**
     * -1, the getIntExtra default, means no approval was passed; approveItemId and approveMax are
     * read only when it differs.
     */
    private var approveId: Int = 0
    private var approveMax: Float = 0f
    private var approveItemId: String? = null

    private fun onSureClicked() {
        // Both calendars are required: a missing extras bundle or key makes the !! or the cast
        // throw here.
        startCalendar = intent.extras!!.get("start_calendar") as CalendarDate
        endCalendar = intent.extras!!.get("end_calendar") as CalendarDate
        approveId = intent.getIntExtra("approve_id", -1)
        if (approveId != -1) {
            approveItemId = intent.getStringExtra("approve_item_id")
            // Falls back to 1000 when the approval comes without a max extra.
            approveMax = intent.getFloatExtra("max", 1000f)
        }

        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))
        findViewById<ImageView>(R.id.toolbar_iv_left).setOnClickListener(this)
        findViewById<TextView>(R.id.toolbar_tv_title_1).setOnClickListener(this)
        findViewById<TextView>(R.id.toolbar_tv_title_2).setOnClickListener(this)
        findViewById<TextView>(R.id.toolbar_tv_right).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbar_iv_left -> {
                // While editing, the left button only leaves edit mode; the activity finishes only
                // when not editing.
                if (isEditMode()) {
                    setEditMode(false)
                    // fragments[0] exists here because onCreate opens tab 0 before any click can
                    // arrive.
                    findViewById<TextView>(R.id.toolbar_tv_right).text = "编辑"
                    (fragments[0] as HotelHistoryFragment).setEditMode(false)
                } else {
                    finish()
                }
            }
            R.id.toolbar_tv_right -> {

                // switchTab and onBackPressed reuse this toggle by calling onClick directly with
                // the matching view.
                setEditMode(!isEditMode())

                findViewById<TextView>(R.id.toolbar_tv_right).text = if (isEditMode()) "取消" else "编辑"

                if (isEditMode()) {
                    (fragments[0] as HotelHistoryFragment).setEditMode(true)
                } else {
                    (fragments[0] as HotelHistoryFragment).setEditMode(false)
                }
            }
            R.id.toolbar_tv_title_1 -> {
                switchTab(0)
            }
            R.id.toolbar_tv_title_2 -> {
                switchTab(1)
            }
        }
    }

    private fun switchTab(index: Int) {
        // Re-selecting the visible tab does nothing, so a fragment is never added twice.
        if (currentIndex == index) return

        // Ends edit mode before switching by replaying the right-button click, which clears the
        // flag, the label and the fragment's mode.
        if (editMode) {
            onClick(findViewById(R.id.toolbar_tv_right))
        }

        // The selected title gets dark 18sp text and the other gets grey 16sp; the edit button
        // shows only on tab 0, the tab whose fragment takes edit mode.
        if (index == 0) {
            findViewById<TextView>(R.id.toolbar_tv_title_1).setTextColor(ContextCompat.getColor(this, R.color.text_main_black))
            findViewById<TextView>(R.id.toolbar_tv_title_1).textSize = 18f
            findViewById<TextView>(R.id.toolbar_tv_title_2).setTextColor(ContextCompat.getColor(this, R.color.text_hint_gray))
            findViewById<TextView>(R.id.toolbar_tv_title_2).textSize = 16f
            findViewById<TextView>(R.id.toolbar_tv_right).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.toolbar_tv_title_1).setTextColor(ContextCompat.getColor(this, R.color.text_hint_gray))
            findViewById<TextView>(R.id.toolbar_tv_title_1).textSize = 16f
            findViewById<TextView>(R.id.toolbar_tv_title_2).setTextColor(ContextCompat.getColor(this, R.color.text_main_black))
            findViewById<TextView>(R.id.toolbar_tv_title_2).textSize = 18f
            findViewById<TextView>(R.id.toolbar_tv_right).visibility = View.GONE
        }

        // Each fragment is built once with its tag and index in the bundle and is reused on later
        // switches.
        if (fragments[index] == null) {
            val bundle = Bundle()
            when (index) {
                0 -> {
                    bundle.putString("tag", "HotelHistoryFragment")
                    bundle.putInt("index", 0)
                    fragments[index] = HotelHistoryFragment().newInstance(bundle)
                }
                1 -> {
                    bundle.putString("tag", "HotelCollectFragment")
                    bundle.putInt("index", 1)
                    fragments[index] = HotelCollectFragment().newInstance(bundle)
                }
            }
        }

        //碎片切换
        if (currentIndex == -1) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.fl_container, fragments[index])
                    .commitAllowingStateLoss()
        } else {
            // Example: opening tab 1 for the first time hides fragment 0 and adds fragment 1;
            // going back to tab 0 hides 1 and shows the already-added 0.
            if (fragments[index]!!.isAdded) {
                supportFragmentManager.beginTransaction()
                        .hide(fragments[currentIndex])
                        .show(fragments[index])
                        .commitAllowingStateLoss()
            } else {
                supportFragmentManager.beginTransaction()
                        .hide(fragments[currentIndex])
                        .add(R.id.fl_container, fragments[index])
                        .commitAllowingStateLoss()
            }
        }
        // Set only after the transaction, so the hide above still targets the tab being left.
        currentIndex = index
    }

    /**
     * Opens the detail screen for one hotel id and forwards the same date range, plus the approval
     * fields when an approval id was given.
     */
    fun openHotelDetail(id: String) {
        val intent = Intent(activityContext, HotelDetailActivity::class.java)
        intent.putExtra("start_calendar", startCalendar)
        intent.putExtra("end_calendar", endCalendar)
        if (approveId != -1) {
            intent.putExtra("max", approveMax)
            intent.putExtra("approve_id", approveId)
            intent.putExtra("approve_item_id", approveItemId)
        }
        intent.putExtra("hotelIds", id)
        startActivity(intent)
    }

    override fun onBackPressed() {
        // Back while editing acts like the left button and ends edit mode instead of closing the
        // screen.
        if (editMode) {
            onClick(findViewById(R.id.toolbar_iv_left))
        } else {
            super.onBackPressed()
        }
    }
}
