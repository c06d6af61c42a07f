/*
 * Shows one delivery order fetched by its order number, fills the screen from it, and keeps
 * reloading it every 10 seconds while the order is pre-pending, pending, courier-arrived or
 * delivering. A map sits above a scroll view with a negative top margin. Scroll and touch
 * listeners slide the map between its hidden and shown margins while the toolbar background fades
 * between white and transparent. Payment runs from the pay-type dialog into onPayTypeSelected,
 * which may first go through a remark screen, a booking-rule check or approval creation before
 * ConfirmPassActivity opens. Child screens report back through onActivityResult, keyed by request
 * codes 100 to 500.
 */
package com.elrevex.enterprisehouse100.flash

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.nostra13.universalimageloader.core.ImageLoader
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.app.ActivityStack
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.approval.activity.ApprovalCreateNewActivity
import com.elrevex.enterprisehouse100.car.activity.BaseCarNewActivity
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.flash.bean.FlashOrder
import com.elrevex.enterprisehouse100.http.BaseBean
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.train.bean.TrainCompanyRule
import com.elrevex.enterprisehouse100.unified.dialog.CancelCallback
import com.elrevex.enterprisehouse100.unified.dialog.CancelOrderDialog
import com.elrevex.enterprisehouse100.unified.pay.ChoicePayTypeDialog
import com.elrevex.enterprisehouse100.unified.pay.ConfirmPassActivity
import com.elrevex.enterprisehouse100.unified.pay.PayResultListener
import com.elrevex.enterprisehouse100.unified.popwindow.PopWindowPay
import com.elrevex.enterprisehouse100.unified.popwindow.PriceDetailPopWindow
import com.elrevex.enterprisehouse100.unified.reimburse.ReimBurseActivity
import com.elrevex.enterprisehouse100.unified.reimburse.Reimburse
import com.elrevex.enterprisehouse100.unified.remark.ProjectCenter
import com.elrevex.enterprisehouse100.unified.remark.RemarkActivity
import com.elrevex.enterprisehouse100.unified.welfare.WelfareActivity
import com.elrevex.enterprisehouse100.unified.welfare.WelfareBean
import com.elrevex.enterprisehouse100.util.DateUtils
import com.elrevex.enterprisehouse100.util.DeviceUtils
import com.elrevex.enterprisehouse100.util.ImageOptions
import com.elrevex.enterprisehouse100.util.PreferenceUtil
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.DensityUtil
import com.elrevex.enterprisehouse100.view.OnScrollListener
import com.elrevex.enterprisehouse100.view.RoundedImageView
import com.elrevex.enterprisehouse100.view.SmartScrollView
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.MapView
import com.tencent.tencentmap.mapsdk.maps.model.LatLng

/**
 * Implements PayResultListener so that ChoicePayTypeDialog, which is built with this activity as
 * its listener, can hand the chosen pay type back through onPayTypeSelected.
 */
class FlashOrderDetailActivity : BaseCarNewActivity(), PayResultListener {

    /**
     * The rawY of the last ACTION_DOWN on the scroll view. ACTION_MOVE subtracts it from
     * touchCurrentY to get the drag distance in pixels.
     */
    private var touchStartY2 = 0.0f

    private var touchCurrentY = 0.0f

    /**
     * Despite the name, this is true when the map sits at its hidden margin, the scroll view is at
     * the top and the order is pending, courier-arrived or delivering. In that situation a fast
     * pull may open the map.
     */
    private var mapExpanded = false

    /**
     * Recomputed on every ACTION_MOVE. The following ACTION_UP opens the map only if the last move
     * still qualified.
     */
    private var mapDragged = false

    /**
     * Drives the polling. Each MSG_UPDATE_DATA message triggers a quiet reload, and the collapse
     * path also uses it to post a delayed scroll reset.
     */
    private val refreshHandler = RefreshHandler()

    /**
     * Rows for the price-detail popup. buildPayItems clears and refills this list before every
     * show, and the popup keeps a reference to the same list.
     */
    private val popItems = ArrayList<PopWindowPay>()

    private var priceDetailWindow: PriceDetailPopWindow? = null

    /**
     * The pay code from the last onPayTypeSelected call. It is kept so payment can resume after
     * the remark screen returns and so showConfirmPass can forward it.
     */
    private var pendingPayCode: String? = null

    /**
     * Set when the user is sent to RemarkActivity from the payment path. The request-300 result
     * then clears it and resumes payment.
     */
    private var awaitingRemark = false

    private lateinit var toolbarLayout: ToolbarHelper

    private var flashOrder: FlashOrder? = null

    /**
     * Stays null until a coupon fetch succeeds. refreshPayAmount treats null as "not loaded"
     * (blank label), which is different from an empty list.
     */
    private var welfareList: MutableList<WelfareBean>? = null

    private var selectedWelfare: WelfareBean? = null

    /**
     * The amount that is shown and charged. Only refreshPayAmount sets it, and showPayDialog
     * passes it to the pay dialog.
     */
    private var payAmount = 0.0

    private var fromApproval = false

    private var payDialog: ChoicePayTypeDialog? = null

    /**
     * Time of the last accepted pay-button click. It is used to ignore repeat clicks within 3000
     * ms.
     */
    private var lastPayClickTime = 0L

    private var orderNo = ""

    /**
     * Cleared when the coupon chooser returns no coupon. Automatic coupon fetching and
     * first-coupon selection then stop overriding the user's choice.
     */
    private var welfareApplied = true

    /**
     * -1 means not sized yet. onWindowFocusChanged sets it once, because the toolbar height it
     * depends on is only known after layout.
     */
    private var mapHeight = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disableSwipeBack()
        setContentView(R.layout.activity_flash_order_detail)
        // The order number is required. Every request URL in this screen is built from it.
        orderNo = intent.getStringExtra(EXTRA_ORDER_NO)
        fromApproval = intent.getBooleanExtra(EXTRA_FROM_APPROVAL, false)

        // Despite its name, this only sets up the views and listeners. It must run before
        // loadOrder so the views exist when data arrives.
        onSureClicked()
        loadOrder(true)
    }

    override fun isLocationRequired(): Boolean = false

    /**
     * Wires the toolbar, the click targets, and the scroll and touch listeners that move the map,
     * then hands the MapView to initMap.
     */
    private fun onSureClicked() {
        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.transparent_white_alpha_00))
        toolbarLayout = ToolbarHelper(this, true)
        toolbarLayout.setTitle("", this)

        findViewById<TextBorderView>(R.id.flash_order_detail_tbv_expense).setOnClickListener(this)
        findViewById<ImageView>(R.id.flash_order_detail_iv_delivery_phone).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.flash_order_detail_rl_welfare).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.flash_order_detail_ll_amount).setOnClickListener(this)
        findViewById<TextView>(R.id.flash_order_detail_tv_delete).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.flash_order_detail_tbv_submit).setOnClickListener(this)

        findViewById<SmartScrollView>(R.id.flash_order_detail_ssv).setOnScrollListener(object : OnScrollListener {
            override fun onScrollChanged(scrollY: Int) {
                // At the top of the scroll, check whether the map may be pulled open. Any other
                // position makes it ineligible.
                if (scrollY == 0) {
                    mapExpanded = onResetClicked()
                } else {
                    mapExpanded = false
                    // Scrolling past the map while it is open snaps it back to hidden.
                    if (isScrolledPast(scrollY)) {
                        collapseMap()
                    }
                }
            }
        })

        // Returns false so the scroll view still handles every touch itself. This listener only
        // watches gestures.
        findViewById<SmartScrollView>(R.id.flash_order_detail_ssv).setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> touchStartY2 = event.rawY
                // A release opens the map only if the final move qualified as a fast pull.
                MotionEvent.ACTION_UP -> if (mapDragged) {
                    releaseVelocityTracker()
                }
                MotionEvent.ACTION_MOVE -> {
                    touchCurrentY = event.rawY
                    // Example: down at rawY 300 and now at 560 gives 260 px, which is past the 200
                    // px threshold. The velocity must also exceed 1000.
                    val dragDistance = (touchCurrentY - touchStartY2).toInt()
                    val yVelocity = getYVelocity()
                    val topMargin = (findViewById<MapView>(R.id.flash_order_mv_map).layoutParams as LinearLayout.LayoutParams).topMargin
                    // A fast downward pull while the map is fully shown releases it
                    mapDragged = topMargin <= findViewById<LinearLayout>(R.id.toolbar_contain).height - mapHeight && mapExpanded && dragDistance > 200 && yVelocity > 1000
                }
                else -> {
                }
            }
            false
        }

        initMap(findViewById<MapView>(R.id.flash_order_mv_map))
    }

    /**
     * Returns true only when the map's top margin is at or above its hidden value (toolbar height
     * minus mapHeight) and the order state is one that shows a route. Example: with a 150 px
     * toolbar and a 1200 px map, a margin of -1050 counts as hidden.
     */
    private fun onResetClicked(): Boolean {
        val topMargin = (findViewById<MapView>(R.id.flash_order_mv_map).layoutParams as LinearLayout.LayoutParams).topMargin
        if (topMargin <= findViewById<LinearLayout>(R.id.toolbar_contain).height - mapHeight) {
            val constant = flashOrder?.state
            if (constant == PENDING || constant == COURIER_ARRIVED || constant == DELIVERING) {
                return true
            }
        }
        return false
    }

    /**
     * True when the scroll is past the hidden part of the map while the map is not at its hidden
     * margin. Example: with a 1200 px map and a 150 px toolbar, scrollY must exceed 1050 while the
     * margin is above -1050, for instance 0 after opening.
     */
    private fun isScrolledPast(scrollY: Int): Boolean {
        val layoutParams = findViewById<MapView>(R.id.flash_order_mv_map).layoutParams as LinearLayout.LayoutParams
        return scrollY > mapHeight - findViewById<LinearLayout>(R.id.toolbar_contain).height && layoutParams.topMargin > findViewById<LinearLayout>(R.id.toolbar_contain).height - mapHeight
    }

    /**
     * Opens the map: clears eligibility, fades the toolbar to transparent and animates the margin
     * down to 0.
     */
    private fun releaseVelocityTracker() {
        mapExpanded = false
        animateToolbarColor(true)
        setMapPosition(true)
    }

    /**
     * Hides the map and turns the toolbar opaque white again.
     */
    private fun collapseMap() {
        animateToolbarColor(false)
        setMapPosition(false)
    }

    /**
     * When animated, slides the margin from its hidden value to 0 over 600 ms, rewriting the
     * layout params on each frame. Otherwise it snaps to the hidden margin and scrolls back to the
     * top after 200 ms, letting the new layout settle first.
     */
    private fun setMapPosition(animated: Boolean) {
        if (animated) {
            val animator = ValueAnimator.ofInt(findViewById<LinearLayout>(R.id.toolbar_contain).height - mapHeight, 0)
            animator.setDuration(600)
            animator.addUpdateListener { animation ->
                val margin = animation.animatedValue as Int
                val layoutParams = findViewById<MapView>(R.id.flash_order_mv_map).layoutParams as LinearLayout.LayoutParams
                layoutParams.topMargin = margin
                findViewById<MapView>(R.id.flash_order_mv_map).layoutParams = layoutParams
            }
            animator.start()
        } else {
            val layoutParams = findViewById<MapView>(R.id.flash_order_mv_map).layoutParams as LinearLayout.LayoutParams
            layoutParams.topMargin = findViewById<LinearLayout>(R.id.toolbar_contain).height - mapHeight
            findViewById<MapView>(R.id.flash_order_mv_map).layoutParams = layoutParams
            refreshHandler.postDelayed(Runnable { findViewById<SmartScrollView>(R.id.flash_order_detail_ssv).scrollTo(0, 0) }, 200)
        }
    }

    /**
     * Sets white first so both directions start from a known color. The "backgroundColor" property
     * animator uses ArgbEvaluator so each color channel changes smoothly over 600 ms.
     */
    private fun animateToolbarColor(toTransparent: Boolean) {
        findViewById<LinearLayout>(R.id.toolbar_contain).setBackgroundColor(ContextCompat.getColor(activityContext, R.color.white))
        val animator = if (toTransparent) {
            ObjectAnimator.ofInt(findViewById<LinearLayout>(R.id.toolbar_contain), "backgroundColor", ContextCompat.getColor(this, R.color.white), ContextCompat.getColor(this, R.color.transparent_white_alpha_00))
        } else {
            ObjectAnimator.ofInt(findViewById<LinearLayout>(R.id.toolbar_contain), "backgroundColor", ContextCompat.getColor(this, R.color.transparent_white_alpha_00), ContextCompat.getColor(this, R.color.white))
        }
        animator.setDuration(600)
        animator.setEvaluator(ArgbEvaluator())
        animator.addUpdateListener { animation -> findViewById<LinearLayout>(R.id.toolbar_contain).setBackgroundColor(animation.animatedValue as Int) }
        animator.start()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Runs only on the first focus gain. Example: 400 dp at density 3 is 1200 px of height,
        // and with a 150 px toolbar the margin becomes -1050, so only a toolbar-high strip of the
        // map shows behind the toolbar.
        if (hasFocus && mapHeight == -1) {
            mapHeight = DensityUtil.dip2px(this, 400f)
            val layoutParams = findViewById<MapView>(R.id.flash_order_mv_map).layoutParams as LinearLayout.LayoutParams
            layoutParams.height = mapHeight
            layoutParams.topMargin = findViewById<LinearLayout>(R.id.toolbar_contain).height - mapHeight
            findViewById<MapView>(R.id.flash_order_mv_map).layoutParams = layoutParams
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.flash_order_detail_iv_delivery_phone -> {
                // Request code 500 matches onActivityResult, which replays this click after a
                // RESULT_OK.
                val phone = flashOrder?.service_order?.courier_mobile
                DeviceUtils.callPhoneWithRequestCode(this, phone, 500)
            }
            R.id.flash_order_detail_ll_amount -> {
                // The rows are rebuilt on every open so they reflect the current coupon choice.
                // The popup is created once and then reused.
                buildPayItems()
                if (priceDetailWindow == null) {
                    priceDetailWindow = PriceDetailPopWindow(this, popItems)
                }
                priceDetailWindow?.show(popItems, findViewById(R.id.flash_order_detail_rl_bottom))
            }
            R.id.flash_order_detail_rl_welfare -> {
                // In the mSERVICE_SUCCEED state with no list loaded yet, this fetches the coupons
                // instead of opening the chooser. Otherwise the chooser opens with request code
                // 200 and the current selection.
                if (flashOrder != null && mSERVICE_SUCCEED == flashOrder?.state && welfareList == null) {
                    loadWelfareList(true)
                } else {
                    val intent = Intent(this, WelfareActivity::class.java)
                    intent.putExtra("isChoice", true)
                    intent.putExtra("order_id", flashOrder?.no)
                    if (selectedWelfare != null) {
                        intent.putExtra("welfare_id", selectedWelfare!!.id)
                    }
                    startActivityForResult(intent, 200)
                }
            }
            R.id.flash_order_detail_tbv_expense -> openReimburse()
            R.id.flash_order_detail_tbv_submit -> showPayDialog()
            R.id.flash_order_detail_tv_delete -> deleteOrder()
            R.id.toolbar_iv_left -> finish()
            else -> {
            }
        }
    }

    private fun showPayDialog() {
        // The dialog opens only when DateUtils.remainingSeconds returns -1 for the 3000 ms window
        // since the last accepted click. Otherwise a toast shows the value it returned.
        if (DateUtils.remainingSeconds(lastPayClickTime, 3000L) == -1) {
            lastPayClickTime = System.currentTimeMillis()
            // Keeps a single dialog and updates its amount, so a coupon change made after the
            // first open is reflected.
            if (payDialog == null) {
                payDialog = ChoicePayTypeDialog(this, this, payAmount)
            } else {
                payDialog?.setAmount(payAmount)
            }
            payDialog?.show()
        } else {
            ToastUtils.show(this, "${DateUtils.remainingSeconds(lastPayClickTime, 3000L)}")
        }
    }

    /**
     * Builds the reimbursement entry from the sender and receiver addresses, the appointment time
     * and the formatted invoice_amount, which must be non-null. Request code 400 brings the result
     * back.
     */
    private fun openReimburse() {
        val reimburse = Reimburse()
        reimburse.no = flashOrder?.no
        reimburse.type = ""
        reimburse.type_content = "${flashOrder?.service_order?.sender_address}-${flashOrder?.service_order?.receiver_address}"
        reimburse.time = flashOrder?.service_order?.appoint_at
        reimburse.cost = "${StringUtils.formatPrice(flashOrder?.invoice_amount!!)}"
        val intent = Intent(this, ReimBurseActivity::class.java)
        intent.putExtra("Reimburse", reimburse)
        startActivityForResult(intent, 400)
    }

    /**
     * The delete button's label, set by refreshActionButtons, chooses between showing the cancel
     * dialog and sending an HTTP DELETE for the order. Both paths finish with RESULT_OK so the
     * caller can react.
     */
    private fun deleteOrder() {
        val text = findViewById<TextView>(R.id.flash_order_detail_tv_delete).text.toString()
        if ("" == text) {
            CancelOrderDialog(this, orderNo, object : CancelCallback {
                override fun onCancelled() {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }).show()
        } else {
            val url = ApiUrls.flashOrderUrl + orderNo
            RequestFactory.delete<ResultResponse<*>>(url).tag(javaClass.simpleName + "_cancel_order").execute(object : DialogCallback<ResultResponse<*>>(this, "") {
                override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                    ToastUtils.show(this@FlashOrderDetailActivity, "订单取消成功")
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onError(response: HttpResponse<ResultResponse<*>>) {
                    ToastUtils.show(this@FlashOrderDetailActivity, response.exception.message)
                }
            })
        }
    }

    /**
     * showLoading is true only for the first load from onCreate. Polls pass false, which
     * suppresses the loading dialog, the error toast and the map-eligibility recheck.
     */
    private fun loadOrder(showLoading: Boolean) {
        if (showLoading) {
            showLoadingDialog()
        }
        val url = ApiUrls.flashOrderUrl + orderNo
        RequestFactory.get<ResultResponse<FlashOrder>>(url).tag(javaClass.simpleName + "_get_data").execute(object : DialogCallback<ResultResponse<FlashOrder>>(this) {
            override fun onSuccess(response: HttpResponse<ResultResponse<FlashOrder>>) {
                flashOrder = response.body().data
                // A missing order or missing service_order closes the screen, because the refresh
                // methods dereference service_order fields with !!.
                if (flashOrder == null) {
                    ToastUtils.show(this@FlashOrderDetailActivity, "订单数据有误")
                    finish()
                    return
                } else if (flashOrder?.service_order == null) {
                    ToastUtils.show(this@FlashOrderDetailActivity, "订单数据有误")
                    finish()
                    return
                }
                refreshViews()
                // Fetches coupons automatically only while payment is pending and not yet started,
                // no coupon is chosen and the user has not cleared the coupon.
                if (welfareApplied && selectedWelfare == null && PAY_PENDING == flashOrder?.state) {
                    if (StringUtils.isEmpty(flashOrder?.pay_state) || PENDING == flashOrder?.pay_state) {
                        loadWelfareList(false)
                    }
                }
                if (showLoading) {
                    mapExpanded = findViewById<SmartScrollView>(R.id.flash_order_detail_ssv).scrollY == 0 && onResetClicked()
                }
                // Keep polling while the delivery is still in progress
                val state = flashOrder?.state
                // Schedules the next poll only for in-progress states. Once the order completes,
                // fails or is cancelled, polling stops on its own.
                if (PRE_PENDING == state || PENDING == state || COURIER_ARRIVED == state || DELIVERING == state) {
                    refreshHandler.sendEmptyMessageDelayed(MSG_UPDATE_DATA, 10000L)
                }
            }

            override fun onError(response: HttpResponse<ResultResponse<FlashOrder>>) {
                // A failed first load only shows a toast and is not retried. A failed poll is
                // retried after another 10 seconds.
                if (showLoading) {
                    ToastUtils.show(this@FlashOrderDetailActivity, response.exception.message)
                } else {
                    refreshHandler.sendEmptyMessageDelayed(MSG_UPDATE_DATA, 10000L)
                }
            }

            override fun onFinish() {
                hideWaitDialog()
            }
        })
    }

    /**
     * Replaces welfareList with a fresh list on every success. The first coupon is picked
     * automatically only while welfareApplied is true. Errors are ignored, so the list stays null
     * and the label stays blank.
     */
    private fun loadWelfareList(showLoading: Boolean) {
        if (showLoading) {
            showLoadingDialog()
        }
        RequestFactory.get<ResultResponse<List<WelfareBean>>>(ApiUrls.couponsAltUrl).params("", orderNo).tag(javaClass.simpleName + "_get_welfare").execute(object : DialogCallback<ResultResponse<List<WelfareBean>>>(this) {
            override fun onSuccess(response: HttpResponse<ResultResponse<List<WelfareBean>>>) {
                welfareList = ArrayList()
                val list = response.body().data
                if (list == null || list.isEmpty()) {
                    selectedWelfare = null
                } else {
                    welfareList?.addAll(list)
                    if (welfareApplied) {
                        selectedWelfare = welfareList!![0]
                    }
                }
                refreshPayAmount()
            }

            override fun onError(response: HttpResponse<ResultResponse<List<WelfareBean>>>) {}

            override fun onFinish() {
                hideWaitDialog()
            }
        })
    }

    /**
     * Refreshes all sections from flashOrder. The amount is computed before the map route is
     * drawn, and the route is skipped for states without a courier.
     */
    private fun refreshViews() {
        refreshStateViews()
        refreshDeliveryInfo()
        refreshAddresses()
        refreshDetailFields()
        refreshActionButtons()
        refreshPayAmount()
        showMapRoute()
    }

    /**
     * Places sender and receiver markers and fits the camera to both with 100 px padding. The
     * coordinates must be non-null in these states.
     */
    private fun showMapRoute() {
        val constant = flashOrder?.state
        if (PENDING != constant && COURIER_ARRIVED != constant && DELIVERING != constant) {
            return
        }
        val sLat = flashOrder?.service_order?.sender_lat!!
        val sLng = flashOrder?.service_order?.sender_lng!!
        showLocationMarker(sLat, sLng, R.mipmap.flash_detail_icon_send)
        val rLat = flashOrder?.service_order?.receiver_lat!!
        val rLng = flashOrder?.service_order?.receiver_lng!!
        showCarMarker(rLat, rLng, R.mipmap.flash_detail_icon_receive)
        val latLng1 = LatLng(sLat, sLng)
        val latLng2 = LatLng(rLat, rLng)
        animateCamera(CameraUpdateFactory.newLatLngBounds(BaseCarNewActivity.buildBounds(latLng1, latLng2), 100))
    }

    /**
     * Sets payAmount in one of four cases. Pay pending with a chosen coupon gives total_amount
     * minus the coupon price, never below zero: 30.0 with a 10.0 coupon is 20.0, and with a 35.0
     * coupon it is 0.0. Pay pending with no coupon and payment not started gives total_amount. Pay
     * pending with payment started gives amount. Any other state gives amount and hides the coupon
     * row.
     */
    private fun refreshPayAmount() {
        if (PAY_PENDING == flashOrder?.state) {
            val receiveRow = findViewById<RelativeLayout>(R.id.flash_order_detail_rl_welfare)
            receiveRow.visibility = View.VISIBLE
            if (selectedWelfare == null) {
                if (StringUtils.isEmpty(flashOrder?.pay_state) || PENDING == flashOrder?.pay_state) {
                    receiveRow.isEnabled = true
                    findViewById<ImageView>(R.id.flash_order_detail_iv_welfare).visibility = View.VISIBLE
                    val welfareContent = findViewById<TextView>(R.id.flash_order_detail_tv_welfare)
                    // Null means the list has not loaded, which leaves the label blank. An empty
                    // list and a non-empty list get different labels.
                    if (welfareList == null) {
                        welfareContent.text = ""
                    } else if (welfareList != null && welfareList!!.size == 0) {
                        welfareContent.text = "无可用福利券"
                    } else {
                        welfareContent.text = "${welfareList?.size} 张可用福利券"
                    }
                    payAmount = flashOrder?.total_amount!!
                } else {
                    receiveRow.isEnabled = false
                    findViewById<ImageView>(R.id.flash_order_detail_iv_welfare).visibility = View.GONE
                    val welfareContent = findViewById<TextView>(R.id.flash_order_detail_tv_welfare)
                    if (StringUtils.isNotEmpty(flashOrder?.coupon_name)) {
                        welfareContent.text = flashOrder?.coupon_name
                    } else {
                        welfareContent.text = ""
                    }
                    payAmount = flashOrder?.amount!!
                }
            } else {
                receiveRow.isEnabled = true
                findViewById<ImageView>(R.id.flash_order_detail_iv_welfare).visibility = View.VISIBLE
                findViewById<TextView>(R.id.flash_order_detail_tv_welfare).text = selectedWelfare?.name
                if (flashOrder?.total_amount!! - selectedWelfare?.price!! <= 0) {
                    payAmount = 0.0
                } else {
                    payAmount = flashOrder?.total_amount!! - selectedWelfare?.price!!
                }
            }
        } else {
            findViewById<RelativeLayout>(R.id.flash_order_detail_rl_welfare).visibility = View.GONE
            payAmount = flashOrder?.amount!!
        }
        findViewById<TextView>(R.id.flash_order_detail_tv_amount).text = "${StringUtils.formatPrice(payAmount)}"
    }

    /**
     * The delete button shows while payment is pending and not started, or while the order is
     * pre-pending. In other states it depends on the server's can_disable flag. The submit button
     * shows only while payment is pending and not started.
     */
    private fun refreshActionButtons() {
        val constant = flashOrder?.state
        val paymentState = flashOrder?.pay_state
        val deleteButton = findViewById<TextView>(R.id.flash_order_detail_tv_delete)

        if (PAY_PENDING == constant && (StringUtils.isEmpty(paymentState) || PENDING == paymentState) || PRE_PENDING == constant) {
            deleteButton.visibility = View.VISIBLE
            deleteButton.text = ""
        } else if (flashOrder?.can_disable!!) {
            deleteButton.visibility = View.VISIBLE
            deleteButton.text = ""
        } else {
            deleteButton.visibility = View.GONE
        }

        val submitButton = findViewById<TextBorderView>(R.id.flash_order_detail_tbv_submit)
        if (PAY_PENDING == constant) {
            if (!StringUtils.isEmpty(flashOrder?.pay_state) && PENDING != flashOrder?.pay_state) {
                submitButton.visibility = View.GONE
            } else {
                submitButton.visibility = View.VISIBLE
                submitButton.text = ""
            }
        } else {
            submitButton.visibility = View.GONE
        }

        // When opened from an approval flow, this screen is read-only, so both actions are hidden.
        if (fromApproval) {
            deleteButton.visibility = View.GONE
            submitButton.visibility = View.GONE
        }
    }

    private fun refreshDetailFields() {
        val goodsField = findViewById<TextView>(R.id.flash_order_detail_tv_goods)
        goodsField.text = flashOrder?.service_order?.goods
        // A weight of exactly 5 leaves the goods label unchanged. Any other weight is appended
        // after a slash.
        if (flashOrder?.service_order?.weight == 5) {
            goodsField.text = "${goodsField.text}"
        } else {
            goodsField.text = "${goodsField.text}/${flashOrder?.service_order?.weight}"
        }

        val tipField = findViewById<TextView>(R.id.flash_order_detail_tv_tip)
        // A tip of exactly 0.0 gives a blank label. Any other value is formatted as a price.
        if (flashOrder?.service_order?.addition_amount == 0.0) {
            tipField.text = ""
        } else {
            tipField.text = "${StringUtils.formatPrice(flashOrder?.service_order?.addition_amount!!)}"
        }

        findViewById<TextView>(R.id.flash_order_detail_tv_remark).text = flashOrder?.memo
        findViewById<TextView>(R.id.flash_order_detail_tv_time).text = flashOrder?.created_at
        findViewById<TextView>(R.id.flash_order_detail_tv_no).text = flashOrder?.no

        val payTypeField = findViewById<TextView>(R.id.flash_order_detail_tv_pay_type)
        payTypeField.text = ""
        // Uses the server's pay type name when it has one. Otherwise the label depends on whether
        // payment is still pending.
        if (StringUtils.isNotEmpty(flashOrder?.pay_type_name)) {
            payTypeField.text = flashOrder?.pay_type_name
        } else if (flashOrder?.state == PAY_PENDING) {
            payTypeField.text = ""
        } else {
            payTypeField.text = ""
        }
    }

    private fun refreshAddresses() {
        findViewById<TextView>(R.id.flash_order_detail_tv_send_address).text = flashOrder?.service_order?.sender_address
        findViewById<TextView>(R.id.flash_order_detail_tv_send_person).text = "${flashOrder?.service_order?.sender_name} ${flashOrder?.service_order?.sender_mobile}"
        findViewById<TextView>(R.id.flash_order_detail_tv_receive_address).text = flashOrder?.service_order?.receiver_address
        findViewById<TextView>(R.id.flash_order_detail_tv_receive_person).text = "${flashOrder?.service_order?.receiver_name} ${flashOrder?.service_order?.receiver_mobile}"
    }

    private fun refreshDeliveryInfo() {
        // The courier block shows only once a courier name exists. The same drawable is passed
        // twice to ImageOptions.create for the avatar.
        if (StringUtils.isNotEmpty(flashOrder?.service_order?.courier)) {
            findViewById<RelativeLayout>(R.id.flash_order_detail_rl_delivery).visibility = View.VISIBLE
            ImageLoader.getInstance().displayImage("", findViewById<RoundedImageView>(R.id.flash_order_detail_riv_head), ImageOptions.create(R.mipmap.car_order_detail_drive_head, R.mipmap.car_order_detail_drive_head))
            findViewById<TextView>(R.id.flash_order_detail_tv_delivery_name).text = flashOrder?.service_order?.courier
            findViewById<TextView>(R.id.flash_order_detail_tv_delivery_pass).text = flashOrder?.service_order?.pickup_password
        } else {
            findViewById<RelativeLayout>(R.id.flash_order_detail_rl_delivery).visibility = View.GONE
        }
    }

    private fun refreshStateViews() {
        val state = flashOrder?.state
        val stateIcon = findViewById<ImageView>(R.id.flash_order_detail_iv_state_icon)
        // Completed, cancelled and failed orders get their own icons. Every other state shows the
        // waiting icon.
        when (state) {
            SUCCEED -> stateIcon.setImageResource(R.mipmap.train_order_detail_icon_complete)
            CANCEL -> stateIcon.setImageResource(R.mipmap.train_order_detail_icon_hint)
            FAILED -> stateIcon.setImageResource(R.mipmap.train_order_detail_icon_hint)
            else -> stateIcon.setImageResource(R.mipmap.train_order_detail_icon_wait)
        }

        findViewById<TextView>(R.id.flash_order_detail_tv_state).text = flashOrder?.state_name

        val stateTip = findViewById<TextView>(R.id.flash_order_detail_tv_state_tip)
        when (state) {
            PAY_PENDING -> stateTip.text = "请尽快完成支付，超时将自动取消订单"
            PRE_PENDING -> stateTip.text = "订单已飞向附近的闪送员，请耐心等待"
            PENDING -> stateTip.text = "闪送员正快马加鞭赶过来"
            COURIER_ARRIVED -> stateTip.text = "${flashOrder?.service_order?.pickup_password}"
            DELIVERING -> stateTip.text = "闪送员正一路狂奔为您送件"
            SUCCEED -> stateTip.text = "快件已送达，感谢使用闪送服务"
            else -> if (StringUtils.isNotEmpty(flashOrder?.service_order?.failure_reason)) stateTip.text = flashOrder?.service_order?.failure_reason
        }

        val expenseButton = findViewById<TextBorderView>(R.id.flash_order_detail_tbv_expense)
        // The first case needs can_reimburse, a reimburse_state equal to a fixed value and a
        // positive invoice_amount. The second shows reimburse_state itself when reimbursement is
        // not allowed. The early returns stop the final hide from overriding either case.
        if (flashOrder?.can_reimburse!!) {
            if (StringUtils.isNotEmpty(flashOrder?.reimburse_state) && "" == flashOrder?.reimburse_state && flashOrder?.invoice_amount!! > 0) {
                expenseButton.visibility = View.VISIBLE
                expenseButton.text = ""
                return
            }
        }
        if (!flashOrder?.can_reimburse!!) {
            if (StringUtils.isNotEmpty(flashOrder?.reimburse_state) && "" != flashOrder?.reimburse_state) {
                expenseButton.visibility = View.VISIBLE
                expenseButton.text = flashOrder?.reimburse_state
                return
            }
        }
        expenseButton.visibility = View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A completed payment also closes the send and list screens through ActivityStack, so the
        // user does not land back on stale screens.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            ActivityStack.getInstance().finishActivity(FlashSendActivity::class.java)
            ActivityStack.getInstance().finishActivity(FlashOrderListActivity::class.java)
            finish()
        } else if (requestCode == 400 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            // A returned coupon is matched by id against welfareList, so the loaded instance
            // becomes the selection. If nothing matches, the previous selection stays.
            val item = data?.getExtras()?.get("WelfareBean") as WelfareBean?
            if (item != null) {
                welfareApplied = true
                if (welfareList != null) {
                    for (welfare in welfareList!!) {
                        if (welfare.id == item.id) {
                            selectedWelfare = welfare
                        }
                    }
                }
            } else {
                // No coupon returned means the user cleared it. welfareApplied goes false so
                // automatic selection will not pick one again.
                welfareApplied = false
                selectedWelfare = item
            }
            refreshPayAmount()
        } else if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            // Copies the remark fields into the local order without reloading, then rebuilds the
            // remark label from them.
            val category = data?.getStringExtra("remark_use")
            val project = data?.getExtras()?.get("remark_attri") as ProjectCenter?
            val memo = data?.getStringExtra("remark_memo")
            flashOrder?.memo = memo
            flashOrder?.memo_category = category
            if (project != null) {
                flashOrder?.project_id = project.id
                flashOrder?.project_name = project.name
            }
            findViewById<TextView>(R.id.flash_order_detail_tv_remark).text = BaseBean.getRemark(flashOrder?.memo_category, flashOrder?.project_name, flashOrder?.memo)
            // If the remark was requested by the payment path, payment resumes with the stored pay
            // code.
            if (awaitingRemark) {
                awaitingRemark = false
                onPayTypeSelected("", pendingPayCode)
            }
        } else if (requestCode == 500 && resultCode == Activity.RESULT_OK) {
            onClick(findViewById(R.id.flash_order_detail_iv_delivery_phone))
        }
    }

    /**
     * A positive cancel_fee replaces the normal rows with a single fee row. Otherwise the rows are
     * the base price plus a tip row when addition_amount is above zero. A coupon row follows: the
     * chosen coupon while payment is pending, or else the coupon stored on the order.
     */
    private fun buildPayItems() {
        popItems.clear()
        if (flashOrder?.service_order?.cancel_fee!! > 0) {
            val amountLabel = "${StringUtils.formatPrice(flashOrder?.service_order?.cancel_fee!!)}"
            val item = PopWindowPay("", amountLabel)
            popItems.add(item)
        } else {
            val baseAmount = "${StringUtils.formatPrice(flashOrder?.total_amount!!)}"
            val baseItem = PopWindowPay("", baseAmount)
            popItems.add(baseItem)
            if (flashOrder?.service_order?.addition_amount!! > 0) {
                val tipAmount = "${StringUtils.formatPrice(flashOrder?.service_order?.addition_amount!!)}"
                val tipItem = PopWindowPay("", tipAmount)
                popItems.add(tipItem)
            }
        }
        if (PAY_PENDING == flashOrder?.state && selectedWelfare != null) {
            val name = selectedWelfare?.name
            val price = "${StringUtils.formatPrice(selectedWelfare?.price!!)}"
            val item = PopWindowPay(name, price)
            popItems.add(item)
        } else if (StringUtils.isNotEmpty(flashOrder?.coupon_name)) {
            val name = flashOrder?.coupon_name
            val price = "${StringUtils.formatPrice(flashOrder?.coupon_amount!!)}"
            val item = PopWindowPay(name, price)
            popItems.add(item)
        }
    }

    /**
     * Stores the pay code first, because both the remark detour and showConfirmPass read it later.
     * Some pay types go straight to confirmation with a mode. Otherwise payment may need a remark
     * when the "WriteNote" preference is set and the memo is empty. It then goes ahead when
     * approve_id exists, or else checks the booking rule.
     */
    override fun onPayTypeSelected(type: String?, payCode: String?) {
        pendingPayCode = payCode
        if ("" == type) {
            showConfirmPass(1)
        } else if ("" == type) {
            showConfirmPass(2)
        } else if (PreferenceUtil.getBoolean(this, "EnterPrise_UserInfo", "WriteNote", false) && StringUtils.isEmpty(flashOrder?.memo)) {
            DialogUtils.showConfirmDialog(this, "", "", "", "", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                    // Set before leaving, so the request-300 result knows to resume payment.
                    awaitingRemark = true
                    val intent = Intent(this@FlashOrderDetailActivity, RemarkActivity::class.java)
                    intent.putExtra("order_no", flashOrder?.no)
                    intent.putExtra("title", "")
                    intent.putExtra("type", 9)
                    startActivityForResult(intent, 300)
                }
            })
        } else if (StringUtils.isNotEmpty(flashOrder?.approve_id)) {
            showConfirmPass(0)
        } else {
            loadUseRule()
        }
    }

    /**
     * Asks the server whether this order may be booked. If so, confirmation opens with mode 0. If
     * not, the user may start an approval request carrying the order number, the type
     * "flash_order" and the formatted total.
     */
    private fun loadUseRule() {
        val url = ApiUrls.busCanBookUrl(orderNo)
        RequestFactory.get<ResultResponse<TrainCompanyRule>>(url).tag(javaClass.simpleName + "_get_use_rule").execute(object : DialogCallback<ResultResponse<TrainCompanyRule>>(this, "") {
            override fun onSuccess(response: HttpResponse<ResultResponse<TrainCompanyRule>>) {
                val ruleBean = response.body().data
                if (ruleBean != null && ruleBean.can_book) {
                    showConfirmPass(0)
                } else {
                    DialogUtils.showConfirmDialog(this@FlashOrderDetailActivity, -1, "", "", "", "", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()
                            val intent = Intent(this@FlashOrderDetailActivity, ApprovalCreateNewActivity::class.java)
                            intent.putExtra("orderNo", flashOrder?.no)
                            intent.putExtra("orderType", "flash_order")
                            intent.putExtra("orderPrice", StringUtils.formatPrice(flashOrder?.total_amount!!))
                            startActivity(intent)
                        }
                    })
                }
            }

            override fun onError(response: HttpResponse<ResultResponse<TrainCompanyRule>>) {
                ToastUtils.show(this@FlashOrderDetailActivity, response.exception.message)
            }
        })
    }

    /**
     * Request code 100 brings success back to onActivityResult. A coupon id and a pay code are
     * added only when present, and a pay code also sets avoid_close.
     */
    private fun showConfirmPass(payMode: Int) {
        val intent = Intent(this, ConfirmPassActivity::class.java)
        intent.putExtra("pay_order", flashOrder?.no)
        intent.putExtra("pay_type", 13)
        intent.putExtra("pay_mode", payMode)
        if (selectedWelfare != null) {
            intent.putExtra("coupon_id", selectedWelfare!!.id)
        }
        if (StringUtils.isNotEmpty(pendingPayCode)) {
            intent.putExtra("avoid_close", true)
            intent.putExtra("pay_code", pendingPayCode)
        }
        startActivityForResult(intent, 100)
    }

    override fun onDestroy() {
        // Drops any pending poll so loadOrder cannot run after destruction. Only the order-fetch
        // request tag is cancelled here.
        refreshHandler.removeMessages(MSG_UPDATE_DATA)
        RequestFactory.getInstance().cancelTag(javaClass.simpleName + "_get_data")
        super.onDestroy()
    }

    /**
     * An inner class, so it can call loadOrder on this activity. The no-argument Handler binds to
     * the looper of the thread that creates the activity.
     */
    private inner class RefreshHandler : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_UPDATE_DATA) {
                loadOrder(false)
            }
        }
    }

    companion object {

        private const val EXTRA_ORDER_NO = "order_no"

        private const val EXTRA_FROM_APPROVAL = "isApproval"

        /**
         * The "what" value for poll messages. onDestroy removes pending messages by it.
         */
        private const val MSG_UPDATE_DATA = 15

        /**
         * Server state strings compared with flashOrder.state. PENDING is also compared with
         * pay_state to mean payment not yet started.
         */
        private const val SUCCEED = "completed"

        private const val PAY_PENDING = "pending_pay"

        private const val PRE_PENDING = "prepending"

        private const val CANCEL = "canceled"

        private const val PENDING = "pending"

        private const val mSERVICE_SUCCEED = "seat_succeed"

        private const val COURIER_ARRIVED = "courier_arrived"

        private const val DELIVERING = "delivering"

        private const val FAILED = "failed"
    }
}
