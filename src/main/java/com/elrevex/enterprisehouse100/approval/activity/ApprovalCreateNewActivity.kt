/*
 * Builds and submits an approval request, either for one over-limit order or for a temporary
 * car-use allowance, and reopens a saved request for editing when an approval id is passed in.
 * onCreate reads the order extras and lays out the form. It then loads server defaults (car types,
 * approvers, copy recipients) and, only after those arrive, the stored detail that overwrites
 * them, while a separate request fetches the over-limit reason for the order. The approver, copy
 * and city lists each end with an empty placeholder entry, so new picks are inserted before it and
 * both validation and the request JSON skip it. Which section updateServiceInfo makes visible,
 * chosen from orderType, decides which checks validateForm runs and which item shape
 * buildRequestJson sends. Picker screens, calendar, contact, permission, photo capture and
 * cropping results all return through onActivityResult, keyed by request codes 100 to 1000.
 */
package com.elrevex.enterprisehouse100.approval.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.CardView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.activity.MainActivityKT
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.approval.adapter.ApprovalAttachmentAdapter
import com.elrevex.enterprisehouse100.approval.adapter.ApprovalCarTypeAdapter
import com.elrevex.enterprisehouse100.approval.adapter.ApprovalCityAdapter
import com.elrevex.enterprisehouse100.approval.adapter.ApprovalPersonAdapterKT
import com.elrevex.enterprisehouse100.approval.adapter.CopyPersonAdapter
import com.elrevex.enterprisehouse100.approval.bean.ApprovalDefault
import com.elrevex.enterprisehouse100.approval.bean.ApprovalDefault.ImterimCarTypes
import com.elrevex.enterprisehouse100.approval.bean.ApprovalPerson
import com.elrevex.enterprisehouse100.approval.bean.BeyondLimitsBean
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalAttachment
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalDetail
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalItems
import com.elrevex.enterprisehouse100.approval.bean.approval.ApprovalUsers
import com.elrevex.enterprisehouse100.bean.user.UserInfo
import com.elrevex.enterprisehouse100.bus.activity.BusOrderDetailActivityKT
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.dialog.ListSelectDialog
import com.elrevex.enterprisehouse100.car.city.CarCitySearchActivity
import com.elrevex.enterprisehouse100.express.activity.ExpressOrderInfoActivity
import com.elrevex.enterprisehouse100.flight.inland.activity.PlaneNewInfoActivity
import com.elrevex.enterprisehouse100.flight.international.activity.FlightInfoActivity
import com.elrevex.enterprisehouse100.hotel.activity.HotelOrderInfoActivity
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.jd.activity.JDOrderDetailActivity
import com.elrevex.enterprisehouse100.reception.activity.EstimateOrderDetailActivity
import com.elrevex.enterprisehouse100.reception.recption.bean.UnifiedBase
import com.elrevex.enterprisehouse100.train.activity.TrainOrderDetailActivityKT
import com.elrevex.enterprisehouse100.train.activity.TrainRobDetailActivityKT
import com.elrevex.enterprisehouse100.unified.calendar.CalendarDate
import com.elrevex.enterprisehouse100.unified.calendar.CalendarPicker
import com.elrevex.enterprisehouse100.unified.permission.UserPermissionActivity
import com.elrevex.enterprisehouse100.unified.personal.bean.CommonContact
import com.elrevex.enterprisehouse100.unified.personal.contactform.ContactPicker
import com.elrevex.enterprisehouse100.util.ImageLoader
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.util.FileUtils
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.bitmapToBase64
import com.elrevex.enterprisehouse100.util.cropImage
import com.elrevex.enterprisehouse100.util.cropPickedImage
import com.elrevex.enterprisehouse100.util.pickImage
import com.elrevex.enterprisehouse100.util.takePhoto
import com.elrevex.enterprisehouse100.view.TextBorderView

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * Screen controller, and also the listener for the photo-source ListSelectDialog, receiving the
 * chosen row in onItemSelected.
 */
class ApprovalCreateNewActivity : BaseActivity(), ListSelectDialog.ListSelectDialogListener {

    /**
     * Detail of a stored approval, set only by loadApprovalDetail; it stays null for a new
     * request, and buildRequestJson reads its first item's detail only when it is set.
     */
    private var approvalDetail: ApprovalDetail? = null

    /**
     * The four category buttons, in the same order as the values evection, commerce, office and
     * other assigned in onClick; highlightTypeButton repaints all of them on each category tap.
     */
    private lateinit var borderViews: ArrayList<TextBorderView>

    /**
     * Adapters and their backing lists; approvalList and copyList end with an empty ApprovalPerson
     * placeholder, so a list holding one real person has size 2.
     */
    private lateinit var copyAdapter: CopyPersonAdapter
    private lateinit var approvalAdapter: ApprovalPersonAdapterKT
    private lateinit var copyList: ArrayList<ApprovalPerson>
    private lateinit var approvalList: ArrayList<ApprovalPerson>

    /**
     * Cities for the car allowance; it starts as a single empty UnifiedBase placeholder and new
     * cities are inserted before it.
     */
    private lateinit var cityAdapter: ApprovalCityAdapter
    private lateinit var cityList: ArrayList<UnifiedBase>

    /**
     * Car types offered by the server defaults; fillCarTypes refills it, and the adapter's checked
     * items become the type_ids that are sent.
     */
    private lateinit var carTypeAdapter: ApprovalCarTypeAdapter
    private lateinit var carTypeList: ArrayList<ImterimCarTypes>

    /**
     * Attachment grid; it starts with the entry from addAddButton, then receives photos through
     * attachPhoto or stored attachments from the detail.
     */
    private lateinit var attachmentAdapter: ApprovalAttachmentAdapter

    /**
     * Category sent to the server; null until a category button is clicked, directly or through
     * performClick in populateFromDetail, and validateForm rejects a null value.
     */
    private var category: String? = null
    /**
     * -1 marks a new request: save and submit then POST through submitCreate and no detail is
     * loaded. Any other value makes them PUT to that approval through submitUpdate.
     */
    private var approvalId = -1
    /**
     * Person the car allowance is for; initViews fills it from the logged-in user, and the contact
     * picker (code 600) or a stored interim_car detail replace it.
     */
    private var commonContact = CommonContact()
    /**
     * Copy recipients and approvers from the last server defaults; the size of defaultApproverList
     * decides where picked approvers are inserted.
     */
    private var defaultCopyList = ArrayList<ApprovalPerson>()
    private var defaultApproverList = ArrayList<ApprovalPerson>()
    /**
     * Start and end of the car allowance; written by the calendar results 400 and 500 or by a
     * stored detail, compared in validateForm and sent as yyyy_MM_dd strings.
     */
    private var beginDate = CalendarDate()
    private var endDate = CalendarDate()

    /**
     * Built lazily by the first showPhotoDialog call and reused, so the 700 permission result can
     * show the same dialog again.
     */
    private var listSelectDialog: ListSelectDialog? = null
    /**
     * cameraUri is where takePhoto writes the camera shot (code 800); photoUri is the cropped
     * output that the 1000 result hands to attachPhoto.
     */
    private var cameraUri: Uri? = null
    private var photoUri: Uri? = null
    /**
     * Order context from the intent extras; orderNo2 and orderPrice2 describe a second order that
     * afterCreate and onSaveDraftSuccess offer to open next.
     */
    private var orderType: String? = null
    private var orderNo: String? = null
    private var orderPrice: String? = null
    private var orderNo2: String? = null
    private var orderPrice2: String? = null
    /**
     * Number of car uses, kept between 1 and 999 by the plus and minus buttons and by the text
     * watcher.
     */
    private var carCount = 1
    /**
     * The only setter for carCount that the car-count text watcher uses; it stores the value
     * without checks, so the watcher runs the range checks first.
     */
    fun isLightColor(i1: Int) {
        carCount = i1
    }

    /**
     * Runtime permissions for photos; in onItemSelected, entries 0 and 1 gate the camera path and
     * entry 2 gates the gallery path, while a request always asks for all three.
     */
    private val permissions = arrayOf(
            "android.permission.CAMERA",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
    )


    /**
     * Order matters: initViews must build the lists and adapters before initData, because the
     * network callbacks write into them.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        ImageLoader.setImmerse(this)
        setContentView(R.layout.activity_approval_create_new)
        initViews()
        initData()
    }

    /**
     * Reads the launch extras, sets up the service section for orderType, fills the requester
     * fields from the logged-in user, seeds each list with its placeholder, and wires adapters,
     * text watchers and click handlers. Because of extras!!, the screen throws if it is started
     * without extras.
     */
    fun initViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val builder = StrictMode.VmPolicy.Builder()
            StrictMode.setVmPolicy(builder.build())
        }
        // approvalId falls back to -1 when the extra is absent, which selects the new-request
        // path.
        approvalId = intent.extras!!.getInt("", -1)
        orderNo = intent.extras!!.getString("orderNo")
        orderNo2 = intent.extras!!.getString("orderNo2")
        orderPrice = intent.extras!!.getString("orderPrice")
        orderPrice2 = intent.extras!!.getString("orderPrice2")
        orderType = intent.extras!!.getString("orderType")
        val tbv_0 = findViewById<TextBorderView>(R.id.approval_tbv_0)
        val tbv_1 = findViewById<TextBorderView>(R.id.approval_tbv_1)
        val tbv_2 = findViewById<TextBorderView>(R.id.approval_tbv_2)
        val tbv_3 = findViewById<TextBorderView>(R.id.approval_tbv_3)
        borderViews = arrayListOf(tbv_0, tbv_1, tbv_2, tbv_3)
        carTypeList = ArrayList()
        findViewById<EditText>(R.id.tv_use_car_num).setText(carCount.toString())
        // Must run after orderType is read above, since every branch in it depends on that value.
        updateServiceInfo()
        // String concatenation shows a missing price as the text "null" instead of throwing.
        findViewById<TextView>(R.id.tv_price).text = "" + orderPrice
        // Shows the user's name, or the phone number when the name is empty.
        if (StringUtils.isNotEmpty(UserInfo.getUserInfo(activityContext).name))
            findViewById<TextView>(R.id.tv_username).text = UserInfo.getUserInfo(activityContext).name
        else
            findViewById<TextView>(R.id.tv_username).text = UserInfo.getUserInfo(activityContext).cell
        findViewById<TextView>(R.id.tv_car_name_cell).text = UserInfo.getUserInfo(activityContext).name + UserInfo.getUserInfo(activityContext).cell
        // The car allowance defaults to the current user until the contact picker or a stored
        // detail changes it.
        commonContact.id = UserInfo.getUserInfo(activityContext).id
        commonContact.name = UserInfo.getUserInfo(activityContext).name
        commonContact.mobile = UserInfo.getUserInfo(activityContext).cell
        copyList = ArrayList()
        approvalList = ArrayList()
        cityList = ArrayList()

        // Each list starts with one placeholder; pickers insert before its last index, and
        // validateForm and buildRequestJson treat the last entry as not real.
        approvalList.add(ApprovalPerson(""))
        copyList.add(ApprovalPerson(""))
        cityList.add(UnifiedBase())
        // City grid has four columns, car types three, people four and attachments five.
        findViewById<RecyclerView>(R.id.recycle_car_city).setLayoutManager(GridLayoutManager(this, 4))
        cityAdapter = ApprovalCityAdapter(R.layout.item_approval_city, cityList)
        findViewById<RecyclerView>(R.id.recycle_car_city).setAdapter(cityAdapter)
        findViewById<RecyclerView>(R.id.recycle_car_type).setLayoutManager(GridLayoutManager(this, 3))
        carTypeAdapter = ApprovalCarTypeAdapter(R.layout.item_approval_car_type, carTypeList)
        findViewById<RecyclerView>(R.id.recycle_car_type).setAdapter(carTypeAdapter)

        findViewById<RecyclerView>(R.id.recycle_copy_people).setLayoutManager(GridLayoutManager(this, 4))
        copyAdapter = CopyPersonAdapter(R.layout.item_approval_person, copyList)
        findViewById<RecyclerView>(R.id.recycle_copy_people).setAdapter(copyAdapter)

        findViewById<RecyclerView>(R.id.recycle_approval_people).setLayoutManager(GridLayoutManager(this, 4))
        approvalAdapter = ApprovalPersonAdapterKT(R.layout.item_approval_person, approvalList)
        findViewById<RecyclerView>(R.id.recycle_approval_people).setAdapter(approvalAdapter)

        findViewById<RecyclerView>(R.id.recycle_approval_pic).setLayoutManager(GridLayoutManager(this, 5))
        attachmentAdapter = ApprovalAttachmentAdapter(this, R.layout.item_approval_attachment)
        // Adds the first entry before the adapter is attached; buildRequestJson therefore only
        // sends attachments when data.size is above 1.
        attachmentAdapter.addAddButton()

        findViewById<RecyclerView>(R.id.recycle_approval_pic).setAdapter(attachmentAdapter)

        findViewById<EditText>(R.id.remark_et_content).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Live counter: after each edit the label shows the current length over 30, so 12
            // characters give "12/30".
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                findViewById<TextView>(R.id.remark_tv_size).text = findViewById<EditText>(R.id.remark_et_content).length().toString() + "/30"
            }
        })
        findViewById<EditText>(R.id.tv_use_car_num).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Rejects "0" or empty text, and values above 999, with a toast and leaves carCount
            // unchanged; otherwise it stores the typed value. Example: typing "25" sets carCount
            // to 25, while typing "1000" keeps the previous count.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (findViewById<EditText>(R.id.tv_use_car_num).text.toString() == "0" || StringUtils.isEmpty(findViewById<EditText>(R.id.tv_use_car_num).text.toString())) {
                    ToastUtils.show(this@ApprovalCreateNewActivity, "用车次数不能小于0!")
                    return
                }
                if (findViewById<EditText>(R.id.tv_use_car_num).text.toString().toInt()>999) {
                    ToastUtils.show(this@ApprovalCreateNewActivity, "已超出最大次数!")
                    return
                }
                 isLightColor(findViewById<EditText>(R.id.tv_use_car_num).text.toString().toInt())
            }
        })


        // Every listener here is the activity itself, so all these taps land in onClick.
        findViewById<ImageView>(R.id.img_back).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.approval_tbv_0).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.approval_tbv_1).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.approval_tbv_2).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.approval_tbv_3).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.tbv_save_draft).setOnClickListener(this)
        findViewById<TextBorderView>(R.id.tbv_commit_approval).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_start_time).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_end_time).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_sub).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_add).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_car_name_cell).setOnClickListener(this)
    }

    /**
     * Chooses the service section from orderType. "interim_car" shows the car-type section and
     * hides the order card, while each order type hides the car section and shows the order card
     * with its explanation text and icon, and makes "watch detail" open that order's detail
     * screen. An orderType outside these values changes neither section, leaving both as the
     * layout declares them.
     */
    private fun updateServiceInfo() {
        if ("interim_car" == orderType) {
            findViewById<TextView>(R.id.tv_approval_type).text = ""
        } else {
            findViewById<TextView>(R.id.tv_approval_type).text = ""
        }

        // The visibility set here later decides validation and payload: validateForm checks
        // ll_car_type, and buildRequestJson checks card_type_other.
        if ("interim_car" == orderType) {
            findViewById<LinearLayout>(R.id.ll_car_type).visibility = View.VISIBLE
            findViewById<CardView>(R.id.card_type_other).visibility = View.GONE
            findViewById<TextView>(R.id.tv_service_name).text = ""
            findViewById<TextView>(R.id.tv_overrun_explain).text = "审批通过后，申请人可在此审批中超权限叫车"
            findViewById<ImageView>(R.id.img_service_icon).setImageResource(R.mipmap.service_icon_car)
        } else if ("car_order" == orderType) {
            findViewById<LinearLayout>(R.id.ll_car_type).visibility = View.GONE
            findViewById<CardView>(R.id.card_type_other).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_service_name).text = ""
            findViewById<TextView>(R.id.tv_overrun_explain).text = "1.审批通过后系统将直接支付超限订单；\n2.如发生超时、价格变动、无车等情况，导致原订单支付失败，申请人需重新提交订单（同路线、同时间、同车型），无需再次审批。"
            findViewById<ImageView>(R.id.img_service_icon).setImageResource(R.mipmap.service_icon_recption)
            // The approval flag key differs between target screens ("is_approvel" here,
            // "isApproval" for train and bus) and is passed exactly as written.
            findViewById<TextView>(R.id.tv_watch_detail).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val intent = Intent(this@ApprovalCreateNewActivity, EstimateOrderDetailActivity::class.java)
                    intent.putExtra("order_no", orderNo)
                    intent.putExtra("is_approvel", true)
                    startActivity(intent)
                }
            })
        } else if ("train_order" == orderType || "train_order_rob" == orderType) {
            findViewById<LinearLayout>(R.id.ll_car_type).visibility = View.GONE
            findViewById<CardView>(R.id.card_type_other).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_service_name).text = ""
            findViewById<TextView>(R.id.tv_overrun_explain).text = "1.审批通过后系统将直接支付超限订单。\n2.如发生超时、价格变动、无票等情况，导致原订单支付失败，申请人需重新提交订单（同路线、同天、同坐席），无需再次审批。"
            findViewById<ImageView>(R.id.img_service_icon).setImageResource(R.mipmap.service_icon_train)
            findViewById<TextView>(R.id.tv_watch_detail).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if ("train_order" == orderType) {
                        val intent = Intent(this@ApprovalCreateNewActivity, TrainOrderDetailActivityKT::class.java)
                        intent.putExtra("order_no", orderNo)
                        intent.putExtra("isApproval", true)
                        startActivity(intent)
                    } else {
                        val intent = Intent(this@ApprovalCreateNewActivity, TrainRobDetailActivityKT::class.java)
                        intent.putExtra("order_no", orderNo)
                        intent.putExtra("isApproval", true)
                        startActivity(intent)
                    }
                }
            })
        } else if ("flight_order" == orderType) {
            findViewById<LinearLayout>(R.id.ll_car_type).visibility = View.GONE
            findViewById<CardView>(R.id.card_type_other).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_service_name).text = ""
            findViewById<TextView>(R.id.tv_overrun_explain).text = "1.审批通过后系统将直接支付超限订单。\n2.如发生超时、价格变动、无票等情况，导致原订单支付失败，申请人需重新提交订单（同路线、同天、同舱位），无需再次审批。"
            findViewById<ImageView>(R.id.img_service_icon).setImageResource(R.mipmap.service_icon_plane)
            findViewById<TextView>(R.id.tv_watch_detail).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val intent = Intent(this@ApprovalCreateNewActivity, PlaneNewInfoActivity::class.java)
                    intent.putExtra("order_no", orderNo)
                    intent.putExtra("is_approvel", true)
                    startActivity(intent)
                }
            })
        } else if ("international_flight_order" == orderType) {
            findViewById<LinearLayout>(R.id.ll_car_type).visibility = View.GONE
            findViewById<CardView>(R.id.card_type_other).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_service_name).text = ""
            findViewById<TextView>(R.id.tv_overrun_explain).text = "1.审批通过后系统将直接支付超限订单。\n2.如发生超时、价格变动、无票等情况，导致原订单支付失败，申请人需重新提交订单（同路线、同天、同舱位），无需再次审批。"
            findViewById<ImageView>(R.id.img_service_icon).setImageResource(R.mipmap.service_icon_inter_plane)
            findViewById<TextView>(R.id.tv_watch_detail).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val intent = Intent(this@ApprovalCreateNewActivity, FlightInfoActivity::class.java)
                    intent.putExtra("order_no", orderNo)
                    intent.putExtra("is_approvel", true)
                    startActivity(intent)
                }
            })
        } else if ("bus_order" == orderType) {
            findViewById<LinearLayout>(R.id.ll_car_type).visibility = View.GONE
            findViewById<CardView>(R.id.card_type_other).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_service_name).text = ""
            findViewById<TextView>(R.id.tv_overrun_explain).text = "1.审批通过后系统将直接支付超限订单。\n2.如发生超时、价格变动、无票等情况，导致原订单支付失败，申请人需重新提交订单（同路线、同天），无需再次审批。"
            findViewById<ImageView>(R.id.img_service_icon).setImageResource(R.mipmap.service_icon_bus)
            findViewById<TextView>(R.id.tv_watch_detail).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val intent = Intent(this@ApprovalCreateNewActivity, BusOrderDetailActivityKT::class.java)
                    intent.putExtra("order_no", orderNo)
                    intent.putExtra("isApproval", true)
                    startActivity(intent)
                }
            })
        } else if ("hotel_order" == orderType) {
            findViewById<LinearLayout>(R.id.ll_car_type).visibility = View.GONE
            findViewById<CardView>(R.id.card_type_other).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_service_name).text = ""
            findViewById<TextView>(R.id.tv_overrun_explain).text = "1.审批通过后系统将直接支付超限订单。\n2.如发生超时、价格变动、无房等情况，导致原订单支付失败，申请人需重新提交订单（同区域、同时间、同星级、同床型），无需再次审批。"
            findViewById<ImageView>(R.id.img_service_icon).setImageResource(R.mipmap.service_icon_hotel)
            findViewById<TextView>(R.id.tv_watch_detail).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val intent = Intent(this@ApprovalCreateNewActivity, HotelOrderInfoActivity::class.java)
                    intent.putExtra("order_no", orderNo)
                    intent.putExtra("is_approvel", true)
                    startActivity(intent)
                }
            })
        } else if ("jd_order" == orderType) {
            findViewById<LinearLayout>(R.id.ll_car_type).visibility = View.GONE
            findViewById<CardView>(R.id.card_type_other).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_service_name).text = ""
            findViewById<TextView>(R.id.tv_overrun_explain).text = "1.审批通过后系统将直接支付超限订单。\n2.如发生超时、价格变动等情况，导致原订单支付失败，申请人需重新提交订单（同商品、同数量、同收件人），无需再次审批。"
            findViewById<ImageView>(R.id.img_service_icon).setImageResource(R.mipmap.service_icon_buy)
            findViewById<TextView>(R.id.tv_watch_detail).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val intent = Intent(this@ApprovalCreateNewActivity, JDOrderDetailActivity::class.java)
                    intent.putExtra("order_no", orderNo)
                    intent.putExtra("is_approvel", true)
                    startActivity(intent)
                }
            })
        } else if ("express_order" == orderType) {
            findViewById<LinearLayout>(R.id.ll_car_type).visibility = View.GONE
            findViewById<CardView>(R.id.card_type_other).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_service_name).text = ""
            findViewById<TextView>(R.id.tv_overrun_explain).text = "1.审批通过后系统将直接支付超限订单。\n2.如发生超时、价格变动等情况，导致原订单支付失败，申请人需重新提交订单（同商品、同数量、同收件人），无需再次审批。"
            findViewById<ImageView>(R.id.img_service_icon).setImageResource(R.mipmap.service_icon_express)
            findViewById<TextView>(R.id.tv_watch_detail).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Unlike the other branches, this passes the order number under "orderNo" and
                    // sends no approval flag.
                    val intent = Intent(this@ApprovalCreateNewActivity, ExpressOrderInfoActivity::class.java)
                    intent.putExtra("orderNo", orderNo)
                    startActivity(intent)
                }
            })
        }
    }

    /**
     * Both requests start at once; the detail load is chained inside loadApprovalDefault, not
     * started here.
     */
    private fun initData() {
        loadApprovalDefault()
        loadBeyondLimits()
    }

    /**
     * Fetches the over-limit reason for orderNo and is skipped entirely when orderNo is empty.
     * Only a body code of "0" updates the view; any other code leaves it unchanged, and a
     * transport error shows a dialog.
     */
    private fun loadBeyondLimits() {
        if (StringUtils.isNotEmpty(orderNo)) {
            RequestFactory.get<BeyondLimitsBean>(ApiUrls.beyondLimitsUrl(orderNo))
                    .tag(javaClass.simpleName + "_get_beyong_limits")
                    .execute(object : DialogCallback<BeyondLimitsBean>(activityContext, "") {
                        override fun onSuccess(response: HttpResponse<BeyondLimitsBean>) {
                            if (response.body().code == "0") {
                                val data = response.body().data
                                // Hotel: the reason row is shown when data has entries, with the
                                // first entry's reason if it is not empty. With no data, the row
                                // keeps its current visibility and only the text is cleared.
                                if (orderType.equals("hotel_order")) {
                                    if (data != null && data.size > 0) {
                                        findViewById<LinearLayout>(R.id.ll_overrun_reason).visibility = View.VISIBLE
                                        if (StringUtils.isNotEmpty(data[0].reason)) {
                                            findViewById<TextView>(R.id.tv_overrun_reason).text = data[0].reason
                                        } else {
                                            findViewById<TextView>(R.id.tv_overrun_reason).text = ""
                                        }
                                    } else {
                                        findViewById<TextView>(R.id.tv_overrun_reason).text = ""
                                    }
                                } else if (orderType.equals("express_order")) {
                                    findViewById<LinearLayout>(R.id.ll_overrun_reason).visibility = View.VISIBLE
                                    findViewById<TextView>(R.id.tv_overrun_reason).text = ""
                                } else {
                                    if (data != null && data.size > 0) {
                                        findViewById<LinearLayout>(R.id.ll_overrun_reason).visibility = View.VISIBLE
                                        if (StringUtils.isNotEmpty(data[0].reason)) {
                                            findViewById<TextView>(R.id.tv_overrun_reason).text = data[0].reason
                                        }
                                    } else {
                                        findViewById<LinearLayout>(R.id.ll_overrun_reason).visibility = View.GONE
                                    }
                                }

                            }
                        }

                        override fun onError(response: HttpResponse<BeyondLimitsBean>) {
                            DialogUtils.showDialog(activityContext, response.exception.message, "")
                        }
                    })
        }
    }

    /**
     * Loads a stored approval by id and hands it to populateFromDetail; loadApprovalDefault calls
     * it only after the defaults are filled in.
     */
    fun loadApprovalDetail(id: Int) {
        RequestFactory.get<ResultResponse<ApprovalDetail>>(ApiUrls.approveUrl(id))
                .tag(javaClass.simpleName + "_get_approval_detail")
                .execute(object : DialogCallback<ResultResponse<ApprovalDetail>>(activityContext, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<ApprovalDetail>>) {
                        approvalDetail = response.body().data
                        populateFromDetail()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<ApprovalDetail>>) {
                        DialogUtils.showDialog(activityContext, response.exception.message, "")
                    }
                })

    }

    /**
     * Copies a stored approval onto the form. For approvers and copy recipients, it clears the
     * defaults and rebuilds the list from the stored users plus a fresh placeholder; an empty
     * stored list leaves the defaults in place. For an interim_car item, it also restores the
     * count, contact, cities, checked car types and dates.
     */
    private fun populateFromDetail() {
        if (approvalDetail == null)
            return
        category = approvalDetail!!.category
        // The first item decides the order shown; a train item whose detail extras carry
        // order_type "grab" is treated as "train_order_rob".
        if (approvalDetail!!.items != null && approvalDetail!!.items.isNotEmpty()) {
            orderNo = approvalDetail!!.items[0].itemable_id
            orderType = approvalDetail!!.items[0].itemable_type
            var rob = approvalDetail!!.items[0]
            if (rob!!.detail != null && rob!!.detail.extras != null && "grab" == rob!!.detail.extras.order_type)
                orderType = "train_order_rob"
            showOverrunReason(approvalDetail!!.items[0])
        }
        // performClick goes through onClick, which both highlights the button and sets category,
        // so the stored category and the UI stay in step.
        if (approvalDetail?.category.equals("evection")) {
            findViewById<TextBorderView>(R.id.approval_tbv_0).performClick()
        } else if (approvalDetail?.category.equals("commerce")) {
            findViewById<TextBorderView>(R.id.approval_tbv_1).performClick()
        } else if (approvalDetail?.category.equals("office")) {
            findViewById<TextBorderView>(R.id.approval_tbv_2).performClick()
        } else if (approvalDetail?.category.equals("other")) {
            findViewById<TextBorderView>(R.id.approval_tbv_3).performClick()
        }

        var desc = findViewById<EditText>(R.id.remark_et_content)
        desc.setText(approvalDetail!!.description)

        attachmentAdapter!!.setNewData(approvalDetail!!.attachments)


        if (approvalDetail!!.approve_users != null && approvalDetail!!.approve_users.isNotEmpty()) {
            approvalList!!.clear()
            var data = ArrayList<ApprovalPerson>()
            if (approvalDetail!!.approve_users.size > 1)
                approvalDetail!!.approve_users.sortWith(ApprovalUsersComparator())
            for (users in approvalDetail!!.approve_users) {
                var approvalPerson = ApprovalPerson()
                approvalPerson.user_id = users.user_id
                approvalPerson.name = users.user_name
                approvalPerson.avatar = users.user_avatar_url
                // For approvers, isDefault carries is_end, which buildRequestJson sends back as
                // is_end.
                approvalPerson.isDefault = users.is_end
                approvalPerson.cell = users.user_phone
                approvalPerson.user_type = users.user_type
                data.add(approvalPerson)
            }
            approvalList!!.addAll(data)
            // Re-adds the placeholder that clear() removed.
            approvalList!!.add(ApprovalPerson())
            this!!.approvalAdapter!!.notifyDataSetChanged()
        }


        if (approvalDetail!!.cc_users != null && approvalDetail!!.cc_users.isNotEmpty()) {
            copyList!!.clear()
            val data = java.util.ArrayList<ApprovalPerson>()
            for (user in approvalDetail!!.cc_users) {
                val person = ApprovalPerson()
                person.user_id = user.user_id
                person.name = user.user_name
                person.avatar = user.user_avatar_url
                person.cell = user.user_phone
                // For copy recipients, isDefault carries is_default.
                person.isDefault = user.is_default
                data.add(person)
            }
            copyList!!.addAll(data)
            copyList!!.add(ApprovalPerson())
            this!!.copyAdapter!!.notifyDataSetChanged()
        }
        if (approvalDetail!!.items != null && approvalDetail!!.items.isNotEmpty()) {
            if ("interim_car" == approvalDetail!!.items[0].itemable_type) {
                carCount = approvalDetail!!.items[0].detail.total_count
                // setText also fires the car-count watcher, which stores the same value through
                // isLightColor.
                findViewById<EditText>(R.id.tv_use_car_num).setText(carCount.toString())
                commonContact.id = approvalDetail!!.items[0].detail.user_id
                commonContact.name = approvalDetail!!.items[0].detail.user_name
                commonContact.mobile = approvalDetail!!.items[0].detail.user_phone
                findViewById<TextView>(R.id.tv_car_name_cell).text = approvalDetail!!.items[0].detail.user_name + " " + approvalDetail!!.items[0].detail.user_phone
                if (approvalDetail!!.items[0].detail.cities != null && approvalDetail!!.items[0].detail.cities.isNotEmpty()) {
                    val data = java.util.ArrayList<UnifiedBase>()
                    for (baseCity in approvalDetail!!.items[0].detail.cities) {
                        val city = UnifiedBase()
                        city.city_id = baseCity.id
                        city.city_name = baseCity.name
                        data.add(city)
                    }
                    data.add(UnifiedBase())
                    this!!.cityList!!.clear()
                    this!!.cityList!!.addAll(data)
                    this!!.cityAdapter!!.notifyDataSetChanged()
                }

                // Marks as checked each offered type (already filled from the defaults) whose
                // value equals a stored type id; stored ids absent from the defaults are ignored.
                if (approvalDetail!!.items[0].detail.types != null && approvalDetail!!.items[0].detail.types.isNotEmpty()) {
                    for ((i, carType1) in carTypeList!!.withIndex()) {
                        for ((j, carType2) in approvalDetail!!.items[0].detail.types.withIndex()) {
                            if (carType2.id == carType1!!.value) {
                                carType1.isChecked = true
                            }
                        }
                    }
                    this!!.carTypeAdapter!!.notifyDataSetChanged()
                }

                // Dates are restored only when both begin_at and end_at are present.
                if (StringUtils.isNotEmpty(approvalDetail!!.items[0].detail.begin_at) && StringUtils.isNotEmpty(approvalDetail!!.items[0].detail.end_at)) {
                    val startDate = CalendarDate.parseDate(approvalDetail!!.items[0].detail.begin_at)
                    val endDate = CalendarDate.parseDate(approvalDetail!!.items[0].detail.end_at)
                    this!!.beginDate = startDate
                    this!!.endDate = endDate
                    findViewById<TextView>(R.id.tv_start_time).text = startDate.yyyy_MM_dd
                    findViewById<TextView>(R.id.tv_end_time).text = endDate.yyyy_MM_dd
                }
            }
        }
    }

    /**
     * Joins transfinite_cause with a newline after each entry, so ["a","b"] gives "a\nb\n".
     * Non-empty text shows the row; with no causes, hotel and express orders keep the row visible
     * with empty text, and other types hide it.
     */
    private fun showOverrunReason(items: ApprovalItems) {
        val builder = StringBuilder()
        for (strs in items.transfinite_cause) {
            builder.append(strs + "\n")
        }

        if (StringUtils.isNotEmpty(builder.toString())) {
            findViewById<LinearLayout>(R.id.ll_overrun_reason).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_overrun_reason).text = builder.toString()
        } else {
            findViewById<LinearLayout>(R.id.ll_overrun_reason).visibility = View.VISIBLE
            if ("hotel_order" == items.itemable_type) {
                findViewById<TextView>(R.id.tv_overrun_reason).text = ""
            } else if ("express_order" == items.itemable_type) {
                findViewById<TextView>(R.id.tv_overrun_reason).text = ""
            } else {
                findViewById<LinearLayout>(R.id.ll_overrun_reason).visibility = View.GONE
            }
        }
    }

    /**
     * Single dispatcher for every view that registered this activity as its click listener in
     * initViews.
     */
    override fun onClick(view: View?) {
        super.onClick(view)
        when (view?.id) {
            R.id.img_back -> {
                finish()
            }
            R.id.tv_car_name_cell -> {
                // Request code 600; the result replaces commonContact.
                ContactPicker.pickContact(this, 6, commonContact, 600)
            }
            // Plus and minus keep carCount within 1..999. At 999, plus shows a toast. At 1, minus
            // computes 0, fails the <= 0 check and shows a toast. setText then fires the text
            // watcher, which stores the same value.
            R.id.tv_add -> {
                if (carCount + 1 > 999) {
                    ToastUtils.show(this@ApprovalCreateNewActivity, "已超出最大次数!")
                } else {
                    carCount += 1
                    findViewById<EditText>(R.id.tv_use_car_num).setText(carCount.toString())
                }
            }
            R.id.tv_sub -> {
                if (carCount - 1 <= 0) {
                    ToastUtils.show(this@ApprovalCreateNewActivity, "用车次数不能小于0!")
                } else {
                    carCount -= 1
                    findViewById<EditText>(R.id.tv_use_car_num).setText(carCount.toString())
                }
            }
            // Calendar results come back as 400 for the start date and 500 for the end date.
            R.id.tv_start_time -> {
                CalendarPicker.start(this, 30, 0, beginDate, 400)
            }
            R.id.tv_end_time -> {
                CalendarPicker.start(this, 30, 0, beginDate, 500)
            }
            // Each category button repaints the group and sets the category string sent in the
            // request.
            R.id.approval_tbv_0 -> {
                highlightTypeButton(view)
                category = "evection"
            }
            R.id.approval_tbv_1 -> {
                highlightTypeButton(view)
                category = "commerce"
            }
            R.id.approval_tbv_2 -> {
                highlightTypeButton(view)
                category = "office"
            }
            R.id.approval_tbv_3 -> {
                highlightTypeButton(view)
                category = "other"
            }
            // A saved approval (approvalId not -1) is updated in place; otherwise a new one is
            // created. The two buttons differ only in the status value sent.
            R.id.tbv_save_draft -> {
                if (approvalId != -1) {
                    submitUpdate("draft")
                } else {
                    submitCreate("draft")
                }
            }
            R.id.tbv_commit_approval -> {
                if (approvalId != -1)
                    submitUpdate("applying")
                else
                    submitCreate("applying")
            }
        }
    }

    /**
     * PUTs the form to the existing approval with the given status, sending it as it stands
     * without the validateForm checks that submitCreate runs. Success passes code 0 to
     * handleSubmitResult; an error passes the HTTP code and the exception message.
     */
    private fun submitUpdate(status: String) {
        RequestFactory.put<ResultResponse<ApprovalDetail>>(ApiUrls.approveUrl(approvalId))
                .upJson(buildRequestJson(status))
                .tag(javaClass.simpleName + "_create_approval_update")
                .execute(object : DialogCallback<ResultResponse<ApprovalDetail>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<ApprovalDetail>>) {
                        handleSubmitResult(status, 0, "")
                    }

                    override fun onError(response: HttpResponse<ResultResponse<ApprovalDetail>>) {
                        handleSubmitResult(status, response.code(), response.exception.message!!)
                    }
                })
    }

    /**
     * POSTs a new approval only when validateForm passes; when a check fails, the toast from
     * validateForm is the only result.
     */
    private fun submitCreate(status: String) {
        if (validateForm()) {
            RequestFactory.post<ResultResponse<ApprovalDetail>>(ApiUrls.getApprovesUrl)
                    .upJson(buildRequestJson(status))
                    .tag(javaClass.simpleName + "_create_approval")
                    .execute(object : DialogCallback<ResultResponse<ApprovalDetail>>(this, "") {
                        override fun onSuccess(response: HttpResponse<ResultResponse<ApprovalDetail>>) {
                            handleSubmitResult(status, 0, "")
                        }

                        override fun onError(response: HttpResponse<ResultResponse<ApprovalDetail>>) {
                            handleSubmitResult(status, response.code(), response.exception.message!!)
                        }
                    })
        }
    }

    /**
     * Loads the server defaults and fills car types, approvers and copy recipients, in that order.
     * Loading the stored detail only afterwards keeps the defaults from overwriting it and lets
     * its car types be matched against a filled carTypeList. handleSubmitResult also calls this
     * again after codes 10005 and 10006.
     */
    private fun loadApprovalDefault() {
        RequestFactory.get<ResultResponse<ApprovalDefault>>(ApiUrls.getApprovesDefaultUrl)
                .tag(javaClass.simpleName + "_get_approval_default")
                .execute(object : DialogCallback<ResultResponse<ApprovalDefault>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<ApprovalDefault>>) {
                        val ad: ApprovalDefault = response.body().data
                        fillCarTypes(ad)
                        fillApprovePersons(ad)
                        fillCopyPersons(ad)
                        if (approvalId != -1)
                            loadApprovalDetail(approvalId)
                    }

                    override fun onError(response: HttpResponse<ResultResponse<ApprovalDefault>>) {
                        DialogUtils.showDialog(this@ApprovalCreateNewActivity, response.exception.message, "")
                    }
                })

    }

    /**
     * Rebuilds the default copy recipients. Entries flagged isDefault are removed, then the new
     * defaults are inserted before the last entry, so user-picked recipients and the placeholder
     * stay. Example: [P, D, placeholder] with new defaults [E] becomes [P, E, placeholder]. With
     * no defaults, the flagged entries are only removed.
     */
    private fun fillCopyPersons(ad: ApprovalDefault) {
        if (ad.cc_users.isNotEmpty()) {
            var defaultCopy = ArrayList<ApprovalPerson>()
            this.defaultCopyList.clear()
            for (user in ad.cc_users) {
                var person = ApprovalPerson()
                person.user_id = user.user_id
                person.name = user.user_name
                person.avatar = user.user_avatar_url
                person.cell = user.user_phone
                person.isDefault = user.is_default
                defaultCopy.add(person)
                // Also kept in defaultCopyList as the current default set.
                defaultCopyList.add(person)
            }
            if (copyList.size > 0) {
                var temp = java.util.ArrayList<ApprovalPerson>()
                for (person in copyList) {
                    if (person.isDefault)
                        temp.add(person)
                }
                this.copyList.removeAll(temp)
                // Inserts before the trailing placeholder.
                this.copyList.addAll(this.copyList.size - 1, defaultCopy)
            } else {
                this.copyList.clear()
                this.copyList.addAll(defaultCopy)
                this.copyList.add(ApprovalPerson())
            }
        } else {
            if (copyList.size > 0) {
                var temp = java.util.ArrayList<ApprovalPerson>()
                for (person in copyList) {
                    if (person.isDefault)
                        temp.add(person)
                }
                this.copyList.removeAll(temp)
            } else {
                this.copyList.clear()
                this.copyList.add(ApprovalPerson())
            }
        }
        this!!.copyAdapter!!.notifyDataSetChanged()
    }

    /**
     * Same rebuild for approvers, where the removed flag isDefault holds is_end. Example: [A, D1,
     * D2, placeholder] with D1 and D2 flagged and new defaults [N] becomes [A, N, placeholder].
     */
    private fun fillApprovePersons(ad: ApprovalDefault) {
        if (ad.approve_users.isNotEmpty()) {
            var defaultApprover = ArrayList<ApprovalPerson>()
            this.defaultApproverList.clear()
            for (users in ad.approve_users) {
                var person = ApprovalPerson()
                person.user_id = users.user_id
                person.name = users.user_name
                person.avatar = users.user_avatar_url
                person.isDefault = users.is_end
                person.user_type = users.user_type
                person.cell = users.user_phone
                defaultApprover.add(person)
                // Its size decides where onActivityResult code 100 inserts picked approvers.
                defaultApproverList.add(person)
            }
            if (approvalList.size > 0) {
                var temp = java.util.ArrayList<ApprovalPerson>()
                for (person in approvalList) {
                    if (person.isDefault)
                        temp.add(person)
                }
                this.approvalList.removeAll(temp)
                this.approvalList.addAll(this.approvalList.size - 1, defaultApprover)
            } else {
                this.approvalList.clear()
                this.approvalList.addAll(defaultApprover)
                this.approvalList.add(ApprovalPerson())
            }
        } else {
            if (approvalList.size > 0) {
                var temp = java.util.ArrayList<ApprovalPerson>()
                for (person in approvalList) {
                    if (person.isDefault)
                        temp.add(person)
                }
                this.approvalList.removeAll(temp)
            } else {
                this.approvalList.clear()
                this.approvalList.add(ApprovalPerson())
            }
        }

        this!!.approvalAdapter!!.notifyDataSetChanged()
    }

    /**
     * Replaces the car types with the server list while carrying over the checked state: any new
     * type whose value equals a checked old type is marked checked. Example: if old value 3 was
     * checked and the new list has value 3, it arrives checked. An empty server list clears all
     * types.
     */
    private fun fillCarTypes(ad: ApprovalDefault) {
        if (ad.imterim_car_types.isNotEmpty()) {
            if (carTypeList.size > 0) {
                for (type in carTypeList) {
                    if (type.isChecked) {
                        val candidate = ad.imterim_car_types.firstOrNull() { it.value == type.value }
                        candidate?.let { it.isChecked = true }
                    }
                }
                this.carTypeList.clear()
                this.carTypeList.addAll(ad.imterim_car_types)
            } else {
                this.carTypeList.clear()
                this.carTypeList.addAll(ad.imterim_car_types)
            }
        } else {
            this.carTypeList.clear()
        }
        this!!.carTypeAdapter!!.notifyDataSetChanged()
    }

    /**
     * Returns false at the first failing check, after a toast, and runs only before a create.
     * Approvers, category and description are always checked; the car checks run only while the
     * car-type section is visible.
     */
    private fun validateForm(): Boolean {
        // Size under 2 means only the placeholder is present, so no approver was chosen.
        if (approvalList.size < 2) {
            ToastUtils.show(this, "审批人不能为空!")
            return false
        }
        if (category == null) {
            ToastUtils.show(this, "事由不能为空!")
            return false
        }
        if ("" == findViewById<EditText>(R.id.remark_et_content).text.toString()) {
            ToastUtils.show(this, "当前申请说明未填写")
            return false
        }
        if (findViewById<LinearLayout>(R.id.ll_car_type).visibility == View.VISIBLE) {
            // Size under 2 means only the placeholder is present, so no city was picked.
            if (cityList.size < 2) {
                ToastUtils.show(this, "用车城市未选择")
                return false
            }
            if ("0" == findViewById<EditText>(R.id.tv_use_car_num).text.toString()) {
                ToastUtils.show(this, "用车次数不能为0!")
                return false
            }
            if (StringUtils.isEmpty(findViewById<EditText>(R.id.tv_use_car_num).text.toString())) {
                ToastUtils.show(this, "用车次数不能为0!")
                return false
            }
            if (StringUtils.isEmpty(findViewById<TextView>(R.id.tv_start_time).text.toString())) {
                ToastUtils.show(this, "用车开始时间未选择")
                return false
            }
            if (StringUtils.isEmpty(findViewById<TextView>(R.id.tv_end_time).text.toString())) {
                ToastUtils.show(this, "用车结束时间未选择")
                return false
            }
            // A compare result of 2 leads to the start-after-end toast and -1 to the missing-date
            // toast; any other result passes.
            val compareDate = CalendarDate.compare(endDate, beginDate)
            if (compareDate == 2) {
                ToastUtils.show(this, "用车开始时间不能大于结束时间!")
                return false
            }
            if (compareDate == -1) {
                ToastUtils.show(this, "用车开始时间和结束时间不能为空!")
                return false
            }
            if (carTypeAdapter.getCheckedItems().isEmpty()) {
                ToastUtils.show(this, "可用车型未选择")
                return false
            }
        }
        return true
    }

    /**
     * Serialises the form into the JSON body for create and update: status, category, description
     * and numbered approvers, then either an order item or an interim_car object, then copy
     * recipients and attachments when there are any.
     */
    private fun buildRequestJson(status: String): String {
        val json = JSONObject()
        json.put("status", status)
        json.put("category", category)
        json.put("description", findViewById<EditText>(R.id.remark_et_content).text.toString())
        // the last entry of each list is the empty placeholder and is not sent
        var i = 0
        var approvers = JSONArray()
        for (person in approvalList) {
            // i is incremented inside the check, so step is 1-based. For [A, B, placeholder], A
            // gets step 1, B gets step 2, and the placeholder at index 2 is skipped.
            if (i++ != approvalList.size - 1) {
                var approver = JSONObject()
                approver.put("user_id", person.user_id)
                approver.put("is_end", person.isDefault)
                approver.put("step", i)
                approver.put("user_type", person.user_type)
                approvers.put(approver)
            }
        }
        json.put("approve_users", approvers)
        val items = JSONArray()
        // The order card's visibility, set by updateServiceInfo, chooses the item shape: a single
        // order reference or the car allowance.
        if (findViewById<CardView>(R.id.card_type_other).visibility == View.VISIBLE) {
            var value = JSONObject()
            value.put("itemable_id", orderNo)
            // Grab train orders are sent with itemable_type "train_order".
            if ("train_order_rob" == orderType)
                value.put("itemable_type", "train_order")
            else
                value.put("itemable_type", orderType)
            items.put(value)
            json.put("items", items)
        } else {
            var value = JSONObject()
            // When editing, the id of the stored first item's detail is included.
            approvalDetail?.let {
                value.put("", approvalDetail!!.items[0].detail.id)
            }
            value.put("user_id", commonContact.id)
            value.put("user_name", commonContact.name)
            value.put("user_phone", commonContact.mobile)
            var j = 0
            val cityCodes = JSONArray()
            // Skips the last city, the placeholder, with the same counter pattern used for
            // approvers.
            for (city in cityList) {
                if (j++ != cityList.size - 1) {
                    var cityValue = JSONObject()
                    cityValue.put("", city.city_id)
                    cityValue.put("name", city.city_name)
                    cityCodes.put(cityValue)
                }
            }
            value.put("cities", cityCodes)
            // total_count is taken from the field text, not from carCount.
            value.put("total_count", findViewById<EditText>(R.id.tv_use_car_num).text.toString())
            value.put("begin_at", beginDate.yyyy_MM_dd + "")
            value.put("end_at", endDate.yyyy_MM_dd + "")

            var k = 0
            val typeIds = JSONArray()
            // Each checked type is sent as its value converted to a string.
            for (type in carTypeAdapter.getCheckedItems()) {
                k++
                typeIds.put(type.value.toString())
            }
            value.put("type_ids", typeIds)
            json.put("interim_car", value)
        }
        // Sent only when at least one real recipient exists besides the placeholder.
        if (copyList.isNotEmpty() && copyList.size > 1) {
            var i = 0
            val copyUsers = JSONArray()
            for (person in copyList) {
                if (i++ != copyList.size - 1) {
                    var copyValue = JSONObject()
                    copyValue.put("user_id", person.user_id)
                    copyValue.put("is_default", person.isDefault)
                    copyUsers.put(copyValue)
                }
            }
            json.put("cc_users", copyUsers)
        }
        // Entries with an empty file_url or id -1 are skipped. A new local photo (id 0, path under
        // FileUtils.ROOTPATH) is decoded and sent as base64 in "file"; a stored one (id above 0,
        // http URL) is referenced by its id.
        if (attachmentAdapter.data.size > 1) {
            val attachmentsList = JSONArray()
            val attachments = attachmentAdapter.data
            for (attachment in attachments) {
                if (StringUtils.isNotEmpty(attachment.file_url) && attachment.id != -1) {
                    val value = JSONObject()
                    if (attachment.id == 0 && attachment.file_url.contains(FileUtils.ROOTPATH)) {
                        val image = Uri.fromFile(File(attachment.file_url))
                        // use closes the stream after decoding, and the bitmap is recycled once it
                        // has been encoded.
                        val bitmap = contentResolver.openInputStream(image).use { BitmapFactory.decodeStream(it) }
                        value.put("file", bitmapToBase64(bitmap))
                        bitmap?.recycle()
                    } else if (attachment.id > 0 && attachment.file_url.startsWith("http")) {
                        value.put("", attachment.id)
                    }
                    attachmentsList.put(value)
                }
            }
            json.put("all_attachments", attachmentsList)
        }
        return json.toString()
    }

    /**
     * Paints the tapped category button blue with white text and resets the other three to white
     * with a gray border and black text.
     */
    private fun highlightTypeButton(view: View?) {
        for (button in borderViews) {
            if (button.id == view?.id) {
                button.setBackgroundColor(ContextCompat.getColor(this, R.color.button_normal_blue))
                button.borderColor = ContextCompat.getColor(this, R.color.button_normal_blue)
                button.setTextColor(ContextCompat.getColor(this, R.color.white))
            } else {
                button.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
                button.borderColor = ContextCompat.getColor(this, R.color.divider_light_gray)
                button.setTextColor(ContextCompat.getColor(this, R.color.text_main_black))
            }
        }
    }

    /**
     * Opens TissueStructureActivity to pick approvers; the result returns as code 100.
     */
    fun onSureClicked() {
        val intent = Intent(this, TissueStructureActivity::class.java)
        intent.putExtra("type", "")
        intent.putExtra("size", 0)
        startActivityForResult(intent, 100)
    }

    /**
     * Opens the same screen to pick copy recipients; the result returns as code 200.
     */
    fun onResetClicked() {
        val intent = Intent(this, TissueStructureActivity::class.java)
        intent.putExtra("type", "")
        intent.putExtra("size", 0)
        startActivityForResult(intent, 200)
    }

    /**
     * Opens the city search in approval mode; the chosen city returns as code 300.
     */
    fun releaseVelocityTracker() {
        val intent = Intent(this, CarCitySearchActivity::class.java)
        intent.putExtra("isApproval", true)
        startActivityForResult(intent, 300)
    }

    /**
     * Routes picker, calendar, contact, permission and photo results by request code; results
     * other than RESULT_OK are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (Activity.RESULT_OK == resultCode) {
            when (requestCode) {
                // approvers picked
                100 -> {
                    var items: ArrayList<ApprovalPerson>? = null
                    if (data != null && data.extras != null) {
                        items = data.extras.get("ApprovalPerson") as ArrayList<ApprovalPerson>?
                    }
                    if (items != null) {
                        for (person in items) {
                            person.user_type = "User"
                            if (!approvalList.contains(person)) {
                                // Picked approvers go in front of the default block and the
                                // placeholder. Example: with size 5 and 2 defaults, the insert
                                // index is 5-2-1=2. A pick already in the list, judged by
                                // ApprovalPerson's equals, is skipped, and each pick is typed
                                // "User".
                                approvalList.add(approvalList.size - defaultApproverList.size - 1, person)
                            }
                        }
                    }
                    approvalAdapter.notifyDataSetChanged()
                }
                // copy persons picked
                200 -> {
                    var items: ArrayList<ApprovalPerson>? = null
                    if (data != null && data.extras != null) {
                        items = data.extras.get("ApprovalPerson") as ArrayList<ApprovalPerson>?
                    }
                    if (items != null) {
                        for (person in items) {
                            if (!copyList.contains(person)) {
                                // Picked copy recipients go just before the placeholder; ones
                                // already in the list are skipped.
                                copyList.add(copyList.size - 1, person)
                            }
                        }
                    }
                    copyAdapter.notifyDataSetChanged()
                }
                // city picked
                300 -> {
                    var bundle = data!!.extras
                    val city = bundle.get("UnifiedBase") as UnifiedBase
                    // A city equal to one already listed, or sharing its city_id, is ignored; the
                    // return leaves onActivityResult at once.
                    if (!cityList.contains(city)) {
                        for (_city in cityList) {
                            if (city.city_id == _city.city_id)
                                return
                        }
                        cityList.add(cityList.size - 1, city)
                        cityAdapter.notifyDataSetChanged()
                    }

                }
                400 -> {
                    var bundle = data!!.extras
                    var datas = bundle.get("CalendarDate") as ArrayList<CalendarDate>
                    // Only the first date of the returned list is used; the same applies to the
                    // end date below.
                    beginDate = datas[0]
                    findViewById<TextView>(R.id.tv_start_time).setText(beginDate.yyyy_MM_dd)
                }
                500 -> {
                    var bundle = data!!.extras
                    var datas = bundle.get("CalendarDate") as ArrayList<CalendarDate>
                    endDate = datas[0]
                    findViewById<TextView>(R.id.tv_end_time).setText(endDate.yyyy_MM_dd)
                }
                600 -> {
                    val items = data?.extras?.get("CommonContact") as ArrayList<CommonContact>
                    // Only the first contact of the returned list is used; the label then shows
                    // its name and mobile.
                    commonContact = items[0]
                    findViewById<TextView>(R.id.tv_car_name_cell).text = commonContact.name + " " + commonContact.mobile
                }
                // back from the permission request
                700 -> listSelectDialog?.show()
                800 -> {
                    // Camera result: crops the shot at cameraUri into a new image file, and the
                    // crop comes back as 1000.
                    photoUri = cropImage(cameraUri, FileUtils.createImageFile(this), 1000)
                }
                900 -> {
                    // Gallery result: crops the picked image the same way.
                    photoUri = cropPickedImage(data, FileUtils.createImageFile(this), 1000)
                }
                // Crop finished: photoUri, set when the crop was started, is attached.
                1000 -> attachPhoto(photoUri)
            }
        }
    }

    /**
     * Adds the cropped file as attachment id 0, which buildRequestJson treats as a new local file
     * to upload; a null Uri adds nothing.
     */
    private fun attachPhoto(photoUri: Uri?) {
        if (photoUri != null) {
            val file = FileUtils.getPathFromUri(this, photoUri)
            attachmentAdapter!!.addData(ApprovalAttachment(0, file))
            attachmentAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Shows the two-row photo source dialog; onItemSelected treats row 0 as the camera and any
     * other row as the gallery.
     */
    fun showPhotoDialog() {
        if (listSelectDialog == null) {
            val items = ArrayList<String>()
            items.add("")
            items.add("")
            listSelectDialog = ListSelectDialog(this, this, items)
        }
        listSelectDialog?.show()
    }

    /**
     * Row 0 needs camera and write permission before takePhoto (result 800); other rows need read
     * permission before pickImage (result 900). A missing permission requests all three with code
     * 700, and that result reopens this dialog.
     */
    override fun onItemSelected(dialog: ListSelectDialog, position: Int, data: String) {
        if (position == 0) {
            if (UserPermissionActivity.hasPermission(applicationContext, permissions[0]) && UserPermissionActivity.hasPermission(applicationContext, permissions[1])) {
                cameraUri = takePhoto("take_image.jpg", 800)
            } else {
                UserPermissionActivity.requestPermission(this, 700, permissions, "")
            }
        } else {
            if (!UserPermissionActivity.hasPermission(applicationContext, permissions[2])) {
                UserPermissionActivity.requestPermission(this, 700, permissions, "")
            } else {
                pickImage(900)
            }
        }
    }

    /**
     * After a successful submit, a pending second order makes a confirm dialog offer a new request
     * for it; otherwise a local broadcast announces the new approval, MainActivityKT is started
     * and this screen finishes.
     */
    private fun afterCreate() {
        if (StringUtils.isNotEmpty(orderNo2)) {
            DialogUtils.showConfirmDialog(this, "", "", "", DialogInterface.OnClickListener { dialogInterface, i ->
                dialogInterface.dismiss()
            }, DialogInterface.OnClickListener { dialogInterface, i ->
                dialogInterface.dismiss()
                reopenNewApproval()
            })
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.elrevex.enterprisehouse100.approval.new.approval"))
            val intent = Intent(this, MainActivityKT::class.java)
            startActivity(intent)
            finish()
        }
    }

    /**
     * After a draft is saved, the same second-order offer appears; otherwise a toast is shown and
     * the screen finishes.
     */
    private fun onSaveDraftSuccess() {
        if (StringUtils.isNotEmpty(orderNo2)) {
            DialogUtils.showConfirmDialog(this, "", "", "", DialogInterface.OnClickListener { dialogInterface, i ->
                dialogInterface.dismiss()
            }, DialogInterface.OnClickListener { dialogInterface, i ->
                dialogInterface.dismiss()
                reopenNewApproval()
            })
        } else {
            ToastUtils.show(this, "草稿已保存！")
            finish()
        }
    }

    /**
     * Starts a fresh screen for the second order with the same orderType; orderNo2 is not passed
     * on, so that screen offers no further order.
     */
    private fun reopenNewApproval() {
        val intent = Intent(this, ApprovalCreateNewActivity::class.java)
        intent.putExtra("orderNo", orderNo2)
        intent.putExtra("orderType", orderType)
        intent.putExtra("orderPrice", orderPrice2)
        startActivity(intent)
        finish()
    }

    /**
     * Code 0 means success: drafts go to onSaveDraftSuccess, and submitted ones show a dialog and
     * then call afterCreate. For 10005 or 10006, the message is shown and the defaults are
     * reloaded when it is dismissed; any other code only shows the message.
     */
    private fun handleSubmitResult(status: String, code: Int, message: String) {
        if (code == 0) {
            if ("draft" == status) {
                onSaveDraftSuccess()
            } else {
                DialogUtils.showDialog(this, "", "", "", DialogInterface.OnClickListener { dialogInterface, i ->
                    dialogInterface.dismiss()
                    afterCreate()
                })
            }
        } else if (10005 == code || 10006 == code) {
            DialogUtils.showDialog(this, message, "", DialogInterface.OnClickListener { dialogInterface, i ->
                dialogInterface.dismiss()
                loadApprovalDefault()
            })
        } else {
            DialogUtils.showDialog(this, message, "")
        }
    }

    internal class ApprovalUsersComparator : Comparator<ApprovalUsers> {
        override fun compare(o1: ApprovalUsers?, o2: ApprovalUsers?): Int {
            return 0
        }
    }
}
