/*
 * Shows the user's purchase addresses and lets them search, add, edit and delete entries, and
 * returns a tapped address to the caller. onSureClicked loads the list from the server into
 * addresses, marks the preselected entry, sorts defaults first and refreshes the adapter. Edits
 * happen in AddressInfoActivity, and a RESULT_OK on request 100 reloads everything. Typing in the
 * search box runs at most one search per 150 ms; each search builds a match list and hands it to
 * the handler, which copies it into filteredAddresses, the list the adapter was built on. Clearing
 * the box switches the adapter back to the full list.
 */
package com.elrevex.enterprisehouse100.jd.jd_address

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.express.wight.EditTextWithDel
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.EmptyLayout
import com.elrevex.enterprisehouse100.view.TextBorderView
import java.io.Serializable

class JDAddressActivity : BaseActivity() {

    private lateinit var adapter: AddressAdapter2
    private lateinit var emptyLayout: EmptyLayout

    /**
     * Full list from the server; filteredAddresses holds the current search matches and backs the
     * adapter.
     */
    private val addresses = ArrayList<Address>()
    private val filteredAddresses = ArrayList<Address>()

    /**
     * Set from the launching intent; when true, the address passed in as "Address" is checked in
     * the loaded list.
     */
    private var isChoice = false
    private var selectedAddress: Address? = null
    /**
     * Whether the first address after sorting is a default, which decides if row 0 shows the
     * default labels on the unfiltered list.
     */
    private var hasDefault = false
    /**
     * Time of the last search run, in ms; pendingSearch holds the one delayed search that a newer
     * keystroke cancels.
     */
    private var lastSearchTime: Long = 0
    private var refreshPending = true
    private var pendingSearch: Runnable? = null

    // Receives the search results built by filterAddresses
    private val handler = object:Handler(){
        // Only message 0 is handled; default labels are hidden here because row 0 of a search
        // result need not be the default address.
        override fun handleMessage(msg: Message) {
            when(msg.what){
                0 -> {
                    filteredAddresses.clear()
                    filteredAddresses.addAll(msg.obj as ArrayList<Address>)
                    adapter.setData(filteredAddresses)
                    adapter.setShowDefault(false)
                    if (filteredAddresses.size > 0) {
                        emptyLayout.show(View.GONE)
                    } else {
                        emptyLayout.show(View.VISIBLE)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jd_address)
        isChoice = intent.getBooleanExtra("isChoice", false)
        if (isChoice) {
            // The safe cast leaves selectedAddress null when the extra is not an Address; extras
            // must exist whenever isChoice is true.
            selectedAddress = intent.extras!!.get("Address") as? Address
        }
        initViews()
        onSureClicked()
    }

    private fun initViews() {
        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))
        findViewById<ImageView>(R.id.toolbar_iv_left)!!.setOnClickListener(this)
        findViewById<TextBorderView>(R.id.jd_address_tbv_add)!!.setOnClickListener(this)
        emptyLayout = EmptyLayout(this)
        emptyLayout.setEmptyText("暂无采购地址")
        adapter = AddressAdapter2(this, filteredAddresses)
        val addressList = findViewById<ListView>(R.id.jd_address_lv)
        addressList!!.adapter = adapter
        findViewById<EditTextWithDel>(R.id.jd_address_et_search)!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                val searchString = s.toString()
                // Drops any delayed search so only the latest text is searched.
                pendingSearch?.let { handler.removeCallbacks(it) }
                if (StringUtils.isNotEmpty(searchString)) {
                    // Run at most one search every 150 ms
                    val time = System.currentTimeMillis()
                    // A change within 150 ms of the last search is searched once that window ends.
                    if (time - lastSearchTime > 150) {
                        lastSearchTime = time
                        filterAddresses(searchString)
                    } else {
                        val search = Runnable {
                            lastSearchTime = System.currentTimeMillis()
                            filterAddresses(searchString)
                        }
                        pendingSearch = search
                        // Waits out the rest of the window: a last search at 1000 ms and a change
                        // at 1100 ms give a 50 ms delay, so the search runs near 1150 ms.
                        handler.postDelayed(search, 150 - (time - lastSearchTime))
                    }
                } else {
                    // Empty text restores the full list and the default labels, and shows the
                    // no-address text when nothing was loaded.
                    adapter.clear()
                    adapter.setData(addresses)
                    adapter.setShowDefault(hasDefault)
                    if (addresses.isEmpty()) {
                        emptyLayout.show(View.VISIBLE, "暂无采购地址")
                    } else {
                        emptyLayout.show(View.GONE)
                    }
                }
            }
        })
    }

    /**
     * Matches by substring on address, name or phone, so an equal string also matches. The body
     * runs on the calling thread and posts the result through the handler as message 0, so the
     * list update happens in handleMessage.
     */
    private fun filterAddresses(searchString: String) {
        object: Thread(){
            override fun run() {
                val list = ArrayList<Address>()
                var itemPosition = 0
                for (address in addresses) {
                    itemPosition++
                    if (address.address == searchString || address.address.contains(searchString) || address.name == searchString || address.name.contains(searchString) || address.cell == searchString || address.cell.contains(searchString)) {
                        list.add(address)
                    }
                }
                val message:Message = handler.obtainMessage()
                message.what = 0
                message.obj = list
                handler.sendMessage(message)
            }
        }.run()
    }

    @Instrumented
    override fun onClick(view: View) {
        VdsAgent.onClick(this, view)
        when (view.id) {
            R.id.toolbar_iv_left -> finish()
            R.id.jd_address_tbv_add -> startEdit(Address())
        }
    }

    /**
     * Reloads everything: both lists are emptied and the search box is cleared before the server
     * list refills them.
     */
    private fun onSureClicked() {
        addresses.clear()
        filteredAddresses.clear()
        // Clearing the box runs the watcher's empty-text branch, which points the adapter back at
        // the full list.
        findViewById<EditTextWithDel>(R.id.jd_address_et_search)!!.setText("")

        RequestFactory.get<ResultResponse<List<Address>>>(ApiUrls.jdAddressesUrl).tag(javaClass.simpleName + "_get_data")
                .execute(object : DialogCallback<ResultResponse<List<Address>>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<List<Address>>>) {
                        val data = response.body().data
                        if (data != null && data.isNotEmpty()) {
                            addresses.addAll(data)
                            if (isChoice) {
                                if (selectedAddress != null) {
                                    // addresses was cleared above, so its indices match data and
                                    // data.size bounds the loop; only the first matching id is
                                    // marked.
                                    val size = data.size
                                    for (i in 0 until size) {
                                        if (addresses[i].id == selectedAddress?.id) {
                                            addresses[i].isSelect = true
                                            break
                                        }
                                    }
                                }
                            }
                            if (addresses.size > 1) {
                                // Default address first
                                addresses.sortWith(Comparator { first, second -> second.is_default.compareTo(first.is_default) })
                            }
                            // Only reached with a non-empty list, so addresses[0] exists.
                            hasDefault = addresses[0].is_default
                            adapter.setShowDefault(hasDefault)
                        }
                        updateEmptyState(true)
                    }

                    override fun onError(response: HttpResponse<ResultResponse<List<Address>>>) {
                        // A 200 status counts as a reachable server, so the list or empty state
                        // shows; any other code shows the network failure text.
                        val isSuccess = response.code() == 200
                        updateEmptyState(isSuccess)
                    }
                })
    }

    /**
     * Redraws the list and picks the empty-state text: on success it shows only when no addresses
     * loaded, and on failure it always shows the network error.
     */
    private fun updateEmptyState(isSuccess: Boolean) {
        refreshPending = true
        adapter.notifyDataSetChanged()
        if (isSuccess) {
            if (addresses.isEmpty()) {
                emptyLayout.show(View.VISIBLE, "暂无采购地址")
            } else {
                emptyLayout.show(View.GONE)
            }
        } else {
            emptyLayout.show(View.VISIBLE, "网络连接失败")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 100 comes from startEdit; only RESULT_OK reloads, so a cancelled edit
        // leaves the list as it is.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            onSureClicked()
        }
    }

    /**
     * Passes the address as a Serializable extra under "Address" and waits for request code 100,
     * which onActivityResult turns into a reload.
     */
    fun startEdit(address: Address) {
        val intent = Intent(this, AddressInfoActivity::class.java)
        intent.putExtra("Address", address as Serializable)
        startActivityForResult(intent, 100)
    }

    fun deleteAddress(address: Address) {
        // The address id is appended directly to jdAddressUrl. On success a toast is shown and the
        // list reloads; on failure the exception message is shown.
        RequestFactory.delete<ResultResponse<*>>(ApiUrls.jdAddressUrl + address.id).tag(javaClass.simpleName + "_delete_address")
                .execute(object : DialogCallback<ResultResponse<*>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                        ToastUtils.show(this@JDAddressActivity, "删除成功")
                        onSureClicked()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<*>>) {
                        ToastUtils.show(this@JDAddressActivity, response.exception.message)
                    }
                })
    }

    /**
     * Returns the address at this position of the full addresses list to the caller under
     * "Address" with RESULT_OK, then closes.
     */
    fun isLightColor(position: Int) {
        setResult(Activity.RESULT_OK, Intent().putExtra("Address", addresses[position]))
        finish()
    }
}
