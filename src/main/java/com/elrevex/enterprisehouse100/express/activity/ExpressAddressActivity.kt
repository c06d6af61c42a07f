/*
 * Shows the user's express addresses in a paged list with pull-to-refresh, load-more and a delayed
 * keyword search. When started with a non-zero "address_flag", it also lets the user pick one
 * address and return it as the result. A refresh runs a mode-1 query and then chains a mode-0
 * query for page 1; load-more runs mode 0 for the next page, and a search runs mode 2. Each path
 * ends in onRequestFinished, which re-enables loading and updates the empty view and the load
 * state. The add and edit actions open ExpressAddressEditActivity with request code 100, and an OK
 * result from it triggers a refresh.
 */
package com.elrevex.enterprisehouse100.express.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.express.adapter.ExpressAddressAdapter
import com.elrevex.enterprisehouse100.express.bean.ExpressAddress
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.jd.jd_address.Address
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.EmptyLayout
import com.elrevex.enterprisehouse100.view.MySwipeRefreshLayout
import com.elrevex.enterprisehouse100.view.SwipeMenuLayout
import kotlinx.android.synthetic.main.activity_express_address_list.*
import java.io.Serializable

/**
 * The swipe layout calls onRefresh and onLoadMore through the two listener interfaces, and onClick
 * handles the toolbar back, clean and add views registered in onSureClicked.
 */
class ExpressAddressActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, MySwipeRefreshLayout.OnLoadListener {
    private lateinit var emptyLayout: EmptyLayout
    private lateinit var adapter: ExpressAddressAdapter
    /**
     * Counts the load-more pages merged into the list. A refresh resets it to 0, the chained
     * page-1 load raises it to 1, and onLoadMore then asks for page + 1.
     */
    private var page = 0
    /**
     * Holds the time of the latest non-blank edit. A search runs 200 ms after an edit only if no
     * later edit came in. For example, edits at 1000 ms and 1150 ms send one search, at 1350 ms,
     * for the second text.
     */
    private var lastInputTime: Long = 0
    /**
     * Read only when addressFlag > 0. The address matching the mode is preselected in the adapter,
     * and selectAddress rejects a pick equal to the other one.
     */
    private var sendAddress: ExpressAddress? = null
    private var receiveAddress: ExpressAddress? = null
    /*
     * 0 为普通模式，不选择地址
     * 1 选择所寄物品地址
     * 2 选择收件地址
     */
    private var addressFlag = 0
    /**
     * Rows behind the list, handed to the adapter at construction; onRequestFinished calls
     * notifyDataSetChanged after every change to it.
     */
    private var addresses = ArrayList<ExpressAddress>()
    /**
     * False while a refresh chain or a load-more is in flight, and set back to true only in
     * onRequestFinished. Searches neither check nor clear it.
     */
    private var canLoad = true
    /**
     * Sent with every query, load-more included, so paging during a search stays within the
     * filtered rows; blank when not searching.
     */
    private var keyword = ""
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_express_address_list)
        // Defaults to 0 when the extra is absent, which leaves plain browse mode where
        // selectAddress returns at once.
        addressFlag = intent.getIntExtra("address_flag", 0)
        if (addressFlag > 0) {
            sendAddress = intent.extras?.get("send_address") as ExpressAddress?
            receiveAddress = intent.extras?.get("receive_address") as ExpressAddress?
        }
        // The adapter and listeners must exist before the refresh below calls adapter.clear.
        onSureClicked()
        express_address_srl_refresh.initRefresh()
        // Initial load; canLoad starts as true, so this call always goes through.
        onRefresh()
    }
    
    override fun onStop() {
        super.onStop()
        SwipeMenuLayout.closeAll()
    }
    
    /**
     * 绑定View和添加监听器
     */
    private fun onSureClicked() {
        setImmerseLayout(toolbar_contain)
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))
        toolbar_iv_left.setOnClickListener(this)
        express_address_iv_clean.setOnClickListener(this)
        express_address_tbv_add.setOnClickListener(this)
        
        emptyLayout = EmptyLayout(this)
        emptyLayout.setEmptyText("暂无快递地址")
        
        express_address_srl_refresh.setColorSchemeResources(R.color.text_main_blue, R.color.text_main_blue, R.color.text_main_blue)
        express_address_srl_refresh.setOnRefreshListener(this)
        express_address_srl_refresh.setOnLoadListener(this)
        
        adapter = ExpressAddressAdapter(this, addresses)
        express_address_lv.adapter = adapter
        if (addressFlag == 1) {
            adapter.setSelectedAddress(sendAddress)
        } else if (addressFlag == 2) {
            adapter.setSelectedAddress(receiveAddress)
        }
        express_address_et_search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (StringUtils.isNotEmpty(s.toString())) {
                    express_address_iv_clean.visibility = View.VISIBLE
                    val inputTime = System.currentTimeMillis() //输入时间
                    lastInputTime = inputTime
                    keyword = s.toString()
                    // The closure keeps its own inputTime, so only the edit whose time is still
                    // the latest fires a search when its 200 ms delay ends.
                    express_address_et_search.postDelayed({
                        if (lastInputTime == inputTime) { //输入查询时间间隔200ms;
                            fetchAddresses(2, 1)
                        }
                    }, 200)
                } else {
                    // Any pending delayed search compares its real clock time against 0, sees a
                    // mismatch and skips.
                    lastInputTime = 0
                    keyword = ""
                    express_address_iv_clean.visibility = View.GONE
                    // Blank text brings back the full list through a refresh, which does nothing
                    // if a load is already running.
                    onRefresh()
                }
            }
        })
    }
    
    override fun onRefresh() {
        if (canLoad) {
            canLoad = false
            express_address_srl_refresh.isRefreshing = true
            // A refresh restarts paging from scratch, so both the page count and the shown rows
            // are reset before the first request.
            page = 0
            adapter.clear()
            // On success, mode 1 chains into a mode-0 request for page 1, so canLoad stays false
            // until that second request finishes.
            fetchAddresses(1, 1)
        }
    }
    
    override fun onLoadMore() {
        if (canLoad) {
            canLoad = false
            // page is not advanced here; it rises only when this request succeeds.
            fetchAddresses(0, page + 1)
        }
    }
    
    /**
     * 获取寄件地址列表
     *
     * @param mode 0加载更多 1刷新 2搜索
     */
    private fun fetchAddresses(mode: Int, targetPage: Int) {
        // The mode is sent as a string, and the tag names the request by this class's simple name.
        RequestFactory.get<ResultResponse<List<ExpressAddress>>>(ApiUrls.expressAddressesQueryUrl("" + mode, keyword, targetPage))
                .tag(javaClass.simpleName + "_express_address_list")
                .execute(object : DialogCallback<ResultResponse<List<ExpressAddress>>>(this) {
                    @Suppress("UNCHECKED_CAST")
                    override fun onSuccess(response: HttpResponse<ResultResponse<List<ExpressAddress>>>) {
                        val data = response.body().data
                        if (mode == 1) {
                            if ((data != null) && data.isNotEmpty()) {
                                addresses.addAll(data)
                            }
                            //每次在执行刷新后都去加载更多
                            fetchAddresses(0, 1)
                        } else if (mode == 0) {
                            // For example, page 2 becomes 3 only after page 3's rows arrived.
                            page++
                            if ((data != null) && data.isNotEmpty()) {
                                addresses.addAll(data)
                            }
                            onRequestFinished(true)
                        } else {
                            // A search replaces the whole list with the matching rows of page 1,
                            // so load-more goes on from there.
                            page = 1
                            addresses.clear()
                            if ((data != null) && data.isNotEmpty()) {
                                addresses.addAll(data)
                            }
                            onRequestFinished(true)
                        }
                    }
                    
                    override fun onError(response: HttpResponse<ResultResponse<List<ExpressAddress>>>) {
                        // A response that reached onError with HTTP 200 counts as success and
                        // keeps the current rows; any other code shows the network failure text.
                        onRequestFinished(response.code() == 200)
                    }
                })
    }
    
    /**
     * fetchAddresses()方法执行结束
     *
     * @param isSuccess 是否请求成功
     */
    private fun onRequestFinished(isSuccess: Boolean) {
        canLoad = true
        adapter.notifyDataSetChanged()
        if (isSuccess) {
            if (addresses.isEmpty()) {
                emptyLayout.show(View.VISIBLE, "暂无快递地址")
            } else {
                emptyLayout.show(View.GONE)
            }
            // The third flag is true only when the list holds at least ten rows per loaded page:
            // page 2 with 20 rows gives true, with 15 rows false. After a refresh, the mode-1 rows
            // and the page-1 rows are counted together against 10.
            express_address_srl_refresh.setLoadState(false, false, (addresses.size >= page * 10), addresses.size > 0)
        } else {
            emptyLayout.show(View.VISIBLE, "网络连接失败")
            // On failure both the empty view and a load state with every flag off are shown,
            // whatever rows are still in the list.
            express_address_srl_refresh.setLoadState(false, false, false, false)
        }
    }
    
    @Instrumented
    override fun onClick(view: View) {
        VdsAgent.onClick(this, view)
        when (view.id) {
            R.id.toolbar_iv_left -> finish()
            R.id.express_address_iv_clean -> {
                // setText("") fires afterTextChanged with empty text, which already calls
                // onRefresh and clears canLoad. The onRefresh call below is therefore skipped
                // unless no text was present.
                express_address_iv_clean.visibility = View.GONE
                keyword = ""
                express_address_et_search.setText("")
                onRefresh()
            }
            R.id.express_address_tbv_add -> {
                val intent = Intent(this, ExpressAddressEditActivity::class.java)
                // A fresh Address with no fields set is passed when adding. Edits pass one filled
                // from the row.
                intent.putExtra("Address", Address() as Serializable)
                startActivityForResult(intent, 100)
            }
        }
    }
    
    /**
     * 选择地址
     *
     * @param address 选择的地址
     */
    fun selectAddress(address: ExpressAddress) {
        if (addressFlag == 0) {
            return
        }
        //是否是寄件时的收件地址
        var equalAddress = (addressFlag == 1) && (receiveAddress != null) && (address.no == receiveAddress?.no)
        //是否是收件时的寄件地址
        equalAddress = equalAddress || (addressFlag == 2) && (sendAddress != null) && (address.no == sendAddress?.no)
        if (equalAddress) {
            ToastUtils.show(this, "寄件与收件地址不能相同")
        } else {
            // The caller gets the chosen row under "select_address" and this screen closes.
            setResult(Activity.RESULT_OK, Intent().putExtra("select_address", address as Serializable))
            finish()
        }
    }
    
    /**
     * 修改地址
     *
     * @param item 要修改的地址
     */
    fun editAddress(item: ExpressAddress) {
        val intent = Intent(this, ExpressAddressEditActivity::class.java)
        val address = Address()
        // expressId is the only field that carries the row's identifier no; the rest copy display
        // and contact data.
        address.expressId = item.no
        address.province_name = item.province
        address.city_name = item.city
        address.county_name = item.county
        address.address = item.address
        address.company = item.company_name
        address.name = item.contacts
        address.cell = item.contact_mobile
        address.fully_address = item.fully_address
        address.is_default = item.is_default
        intent.putExtra("Address", address as Serializable)
        startActivityForResult(intent, 100)
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            100 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Add and edit share request code 100, so either one finishing with OK reloads
                    // the list from page 1.
                    onRefresh()
                }
            }
        }
    }
    
    /**
     * 删除寄件地址
     *
     * @param item 删除的寄件地址信息
     */
    fun deleteAddress(item: ExpressAddress) {
        // The row is deleted by its no, appended as a path segment to the address URL.
        RequestFactory.delete<ResultResponse<*>>(ApiUrls.expressAddressesUrl + "/" + item.no)
                .tag(javaClass.simpleName + "_delete_expresses_address")
                .execute(object : DialogCallback<ResultResponse<*>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                        ToastUtils.show(this@ExpressAddressActivity, "删除成功")
                        // Reloads the list so the deleted row disappears; the refresh is skipped
                        // if another load is still running.
                        onRefresh()
                    }
                    
                    override fun onError(response: HttpResponse<ResultResponse<*>>) {
                        // The toast shows the exception message of the failed request, and the
                        // list is left as it was.
                        ToastUtils.show(this@ExpressAddressActivity, response.exception.message)
                    }
                })
    }

}
