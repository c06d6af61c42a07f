/*
 * Shows a paged list of invoice heads, fetched 20 per page, where the user can pull to refresh,
 * load further pages, add, edit or delete a head, or pick one to return to the calling screen.
 * onCreate wires the views and starts a refresh. onRefresh and onLoadMore both go through
 * loadHeads, whose callbacks end in onLoadFinished. The loading flag and the page counter are
 * state that these methods pass back and forth, and invoiceHeads is the list the adapter renders.
 */
package com.elrevex.enterprisehouse100.invoice.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.invoice.adapter.InvoiceHeadAdapter
import com.elrevex.enterprisehouse100.invoice.bean.InvoiceHead
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.EmptyLayout
import com.elrevex.enterprisehouse100.view.MySwipeRefreshLayout
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper

import java.io.Serializable

class InvoiceHeadActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, MySwipeRefreshLayout.OnLoadListener {

    /**
     * Backing list given to the adapter at setup; loadHeads appends each page here, and
     * onLoadFinished judges emptiness and paging from its size.
     */
    private val invoiceHeads = ArrayList<InvoiceHead>()
    private lateinit var adapter : InvoiceHeadAdapter
    private lateinit var emptyLayout: EmptyLayout
    /**
     * Count of pages received so far: 0 after a refresh, raised by one on each successful response
     * through onSureClicked and isLightColor.
     */
    private var page = 0
    /**
     * True while no request is in flight; onRefresh and onLoadMore return early when it is false,
     * and otherwise clear it, and onLoadFinished sets it back, so a pull or scroll during a
     * request starts nothing.
     */
    private var loading = true
    /**
     * Id of the head to mark as selected, read from the "head_id" extra; 0 when absent, which
     * marks none.
     */
    private var headId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_head)
        headId = intent.getIntExtra("head_id",0)
        onResetClicked()
        findViewById<MySwipeRefreshLayout>(R.id.invoice_head_srl_refresh).initRefresh()
        onRefresh()
    }

    /**
     * 配置页面内容
     */
    private fun onResetClicked() {
        setImmerseLayout(findViewById<LinearLayout>(R.id.toolbar_contain))
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))
        ToolbarHelper(this).setTitle("抬头管理",this)

        findViewById<TextBorderView>(R.id.invoice_head_tbv_submit).setOnClickListener(this)

        emptyLayout = EmptyLayout(this)
        // The button label doubles as state: onClick compares it with "立即添加" to tell the no-data
        // case from the failure case, where onLoadFinished swaps in "重新获取".
        emptyLayout.setup("暂无发票抬头","立即添加",this)
        findViewById<MySwipeRefreshLayout>(R.id.invoice_head_srl_refresh).setColorSchemeResources(
                R.color.text_main_blue,R.color.text_main_blue,R.color.text_main_blue)
        findViewById<MySwipeRefreshLayout>(R.id.invoice_head_srl_refresh).setOnRefreshListener(this)
        findViewById<MySwipeRefreshLayout>(R.id.invoice_head_srl_refresh).setOnLoadListener(this)
        adapter = InvoiceHeadAdapter(this,invoiceHeads)
        findViewById<ListView>(R.id.invoice_head_lv).adapter = adapter
    }

    /**
     * 点击事件
     * */
    override fun onClick(v: View) {
        when(v.id){
            R.id.toolbar_iv_left -> finish()
            R.id.invoice_head_tbv_submit -> startEdit(null)
            R.id.layout_empty_tv_sure -> {
                val resetClickText = emptyLayout.layout_empty_tv_sure.text.toString()
                if ("立即添加" == resetClickText) {
                    startEdit(null)
                } else {
                    onRefresh()
                }
            }
        }
    }

    /**
     * 增加或修改发票抬头
     * */
    fun startEdit(head : InvoiceHead?){
        val intent = Intent(this,InvoiceHeadInfoActivity::class.java)
        // A null head opens the edit screen for a new entry; otherwise the existing head is passed
        // in for editing.
        intent.putExtra("InvoiceHead",head as Serializable?)
        // Request code 100 is matched in onActivityResult to reload the list once the edit screen
        // returns OK.
        startActivityForResult(intent,100)
    }

    /**
     * 删除发票抬头
     * */
    fun deleteHead(item: InvoiceHead){
        RequestFactory.delete<ResultResponse<*>>(ApiUrls.applicantInvoiceHeadUrl(item.id))
                .tag("${javaClass.simpleName}_delete_head")
                .execute(object : DialogCallback<ResultResponse<*>>(this,""){
                    override fun onSuccess(response: HttpResponse<ResultResponse<*>>) {
                        ToastUtils.show(this@InvoiceHeadActivity,"删除成功")
                        // Reloads from page 1 so the removed head disappears and paging restarts.
                        onRefresh()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<*>>) {
                        ToastUtils.show(this@InvoiceHeadActivity,response.exception.message)
                    }

                })
    }


    /**
     * 选择发票抬头
     * */
    fun selectHead(item: InvoiceHead){
        // The caller receives the chosen head under "InvoiceHead".
        setResult(Activity.RESULT_OK,Intent().putExtra("InvoiceHead",item as Serializable))
        finish()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100 && resultCode == Activity.RESULT_OK){
            onRefresh()
        }
    }

    override fun onRefresh() {
        if (!loading) return
        loading = false
        findViewById<MySwipeRefreshLayout>(R.id.invoice_head_srl_refresh).isRefreshing = true
        // The adapter is cleared and the page count reset before page 1 is requested, so the
        // reload does not land on top of the old rows.
        adapter.clear()
        page = 0
        loadHeads(1)
    }

    override fun onLoadMore() {
        if (!loading) return
        loading = false
        // Asks for the page after the last one received; for example, with page at 2 this requests
        // page 3.
        loadHeads(page + 1)
    }


    private fun loadHeads(page : Int){
        // The parameter page shadows the field and is the page number requested, at 20 heads per
        // page.
        RequestFactory.get<ResultResponse<List<InvoiceHead>>>(ApiUrls.applicantInvoiceHeadsPageUrl(page,20))
                .tag("${javaClass.simpleName}_get_invoice_heads")
                .execute(object : DialogCallback<ResultResponse<List<InvoiceHead>>>(this){
                    override fun onSuccess(response: HttpResponse<ResultResponse<List<InvoiceHead>>>) {
                        val list = response.body().data
                        // Counts this response as one more loaded page, even when its list is null
                        // or empty.
                        this@InvoiceHeadActivity.isLightColor(this@InvoiceHeadActivity.onSureClicked() + 1)
                        if (list != null && list.isNotEmpty()){
                            // The head whose id matches headId is flagged so the list shows it as
                            // the current one.
                            if (headId > 0){
                                list.forEach {
                                    if (it.id == headId) it.isSelect = true
                                }
                            }

                            invoiceHeads.addAll(list)
                        }
                        onLoadFinished(true)
                    }

                    override fun onError(response: HttpResponse<ResultResponse<List<InvoiceHead>>>) {
                        // An error whose HTTP code is still 200 is handled as success and shows
                        // the rows already loaded; any other code shows the failure state.
                        this@InvoiceHeadActivity.onLoadFinished(response.code() == 200)
                    }

                })
    }

    /**
     * 获取数据完成
     * */
    fun onLoadFinished(isSuccess : Boolean){
        loading = true
        adapter.notifyDataSetChanged()
        if (isSuccess){
            if (invoiceHeads.isEmpty()){
                emptyLayout.show(View.VISIBLE,"暂无发票抬头","立即添加")
            }else{
                emptyLayout.show(View.GONE)
            }
            // The third flag is true only when every loaded page came back full: after 2 pages, 40
            // heads gives 40 >= 40, true, while 35 gives false. The fourth flag is true when any
            // head is loaded.
            findViewById<MySwipeRefreshLayout>(R.id.invoice_head_srl_refresh).setLoadState(false,false,invoiceHeads.size >= this@InvoiceHeadActivity.onSureClicked() * 20,invoiceHeads.size > 0)
        }else{
            // On failure the retry label is shown, which onClick maps to onRefresh, and all load
            // flags are false.
            emptyLayout.show(View.VISIBLE,"网络连接失败","重新获取")
            findViewById<MySwipeRefreshLayout>(R.id.invoice_head_srl_refresh).setLoadState(false,false,false,false)
        }
    }

    /**
     * Reads the page counter; isLightColor writes it.
     */
    fun onSureClicked(): Int {
        return page
    }

    fun isLightColor(page: Int) {
        this.page = page
    }
}
