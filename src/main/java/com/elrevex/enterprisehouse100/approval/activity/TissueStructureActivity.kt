/*
 * Lets the user pick approval persons from the company's departments and returns them to the
 * caller. The list goes back under "ApprovalPerson" with RESULT_OK as a Serializable list. On
 * create it reads the label ("type") and the selection limit ("size") from the intent, shows this
 * company's earlier picks from the local database as tags, and requests the department list from
 * the server. Tapping a department loads its members into that ApprovalDepart, and checkbox taps
 * flip isSelect on those members. The selection is recomputed each time by scanning departs, and
 * every person returned is first written to the database so it shows in the history next time.
 */
package com.elrevex.enterprisehouse100.approval.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.growingio.android.sdk.agent.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.nostra13.universalimageloader.core.ImageLoader
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.approval.adapter.PersonAdapter
import com.elrevex.enterprisehouse100.approval.bean.ApprovalDepart
import com.elrevex.enterprisehouse100.approval.bean.ApprovalDepartResult
import com.elrevex.enterprisehouse100.approval.bean.ApprovalPerson
import com.elrevex.enterprisehouse100.approval.bean.ApprovalPersonResult
import com.elrevex.enterprisehouse100.db.DbManager
import com.elrevex.enterprisehouse100.bean.user.UserCompany
import com.elrevex.enterprisehouse100.bean.user.UserInfo
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.util.ImageOptions
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.CircleImageView
import com.elrevex.enterprisehouse100.view.ToolbarHelper
import com.elrevex.enterprisehouse100.view.tagflowlayoutview.FlowLayout
import com.elrevex.enterprisehouse100.view.tagflowlayoutview.TagAdapter
import com.elrevex.enterprisehouse100.view.tagflowlayoutview.TagFlowLayout
import kotlinx.android.synthetic.main.activity_tissue_structure.*
import java.io.Serializable

class TissueStructureActivity : BaseActivity() {
    //审批用成员
    private lateinit var adapter: PersonAdapter
    /**
     * Shared with PersonAdapter. Each department's lists holds its members once they are loaded,
     * and their isSelect flags are the only record of the current multi-selection.
     */
    private val departs = ArrayList<ApprovalDepart>()

    private lateinit var type: String
    /**
     * Any value other than -1, 0 or 1 acts as a hard cap that toggleSelect enforces.
     */
    private var maxSelect = -1//最多可选数 0:不限制 -1和1:不显示底部栏,直接单选

    //历史查询
    private lateinit var dbManage: DbManager
    /**
     * Company name of the logged-in user. History rows are read, deleted and written only for this
     * value.
     */
    private lateinit var company: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tissue_structure)

        // type is placed into the title, prompts and toasts as the name of what is being chosen.
        type = intent.getStringExtra("type")
        // If the size extra is missing, this falls back to -1, which means single choice with no
        // bottom bar.
        maxSelect = intent.getIntExtra("size", -1)
        val userCompany = UserCompany.getUserCompany(this)
        company = userCompany.name

        // initViews must run first because it sets dbManage and adapter. The history load and the
        // department callback both use these lateinit fields.
        initViews()
        onSureClicked()
        onResetClicked()
    }

    private fun initViews() {
        dbManage = DbManager.getInstance(this)
        setImmerseLayout(toolbar_contain)
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))

        val toolbarHelper = ToolbarHelper(this)
        // onClick handles the back and search icons through the ids toolbar_iv_left and
        // toolbar_iv_right.
        toolbarHelper.setTitleWithRightIcon("选择$type", R.mipmap.icon_back_black_2, this, R.mipmap.icon_search_black, this)
        tissue_structure_iv_his_clear.setOnClickListener(this)
        tissue_structure_tbv_sure.setOnClickListener(this)

        adapter = PersonAdapter(this, departs)
        tissue_structure_lv.adapter = adapter
        // With 1 or -1, each tap in toggleSelect returns the person at once, so the summary and
        // confirm bar is hidden. With 0 or a larger limit, the bar is shown.
        if (maxSelect == 1 || maxSelect == -1) {
            tissue_structure_ll_bottom.visibility = View.GONE
        } else {//最大可选数
            tissue_structure_ll_bottom.visibility = View.VISIBLE
            tissue_structure_tv_choice.text = "请选择$type"
        }

    }

    /**
     * Rebuilds the history tag row from the database rows stored for the current company. It runs
     * at startup and again after the clear icon deletes those rows, so an empty or null result
     * hides the whole history section.
     */
    private fun onSureClicked() {

        val history = dbManage.query(ApprovalPerson::class.java, "company=?", arrayOf(company), "save_time", true, 12, 0)
        if (history != null && history.size > 0) {
            tissue_structure_rl_his.visibility = View.VISIBLE
            tissue_structure_tfl_his.adapter = object : TagAdapter<ApprovalPerson>(history) {
                override fun getView(parent: FlowLayout, position: Int, t: ApprovalPerson): View {
                    val inflate = LayoutInflater.from(this@TissueStructureActivity).inflate(R.layout.item_tfl_tissue_person_his, tissue_structure_tfl_his, false)
                    val head = inflate.findViewById(R.id.tissue_person_civ_head) as CircleImageView
                    val name = inflate.findViewById(R.id.tissue_person_tv_name) as TextView
                    ImageLoader.getInstance().displayImage(t.avatar, head, ImageOptions.create(R.mipmap.def_head, R.mipmap.def_head))
                    if (StringUtils.isEmpty(t.name)) {
                        name.text = t.cell
                    } else {
                        name.text = t.name
                    }
                    return inflate
                }
            }
            // Tapping a history tag returns that one person at once through selectApprover,
            // whatever maxSelect is.
            tissue_structure_tfl_his.setOnTagClickListener { view, i, flowLayout ->
                selectApprover(history[i])
                false
            }
            tissue_structure_tfl_his.setOnSelectListener {
            }
        } else {
            tissue_structure_rl_his.visibility = View.GONE
        }
    }

    @Instrumented
    override fun onClick(v: View) {
        VdsAgent.onClick(this, v)
        when (v.id) {
            R.id.toolbar_iv_left -> finish()
            // The search screen's pick comes back in onActivityResult under request code 100.
            R.id.toolbar_iv_right -> startActivityForResult(Intent(this, TissueSearchActivity::class.java), 100)
            R.id.tissue_structure_iv_his_clear -> {
                // Deletes only this company's history, then reloads so the history section
                // disappears.
                dbManage.delete(ApprovalPerson::class.java, "company=?", arrayOf(company))
                onSureClicked()
            }
            R.id.tissue_structure_tbv_sure -> confirmSelection()
        }
    }

    //网络请求
    private fun onResetClicked() {
        // Loads the department list. departs is cleared before it is refilled, so a repeated call
        // does not duplicate rows. The adapter is notified even when the data is null or empty, so
        // stale rows vanish. On failure, the exception message is shown as a toast.
        RequestFactory.get<ResultResponse<ApprovalDepartResult>>(ApiUrls.organizationDepartmentsUrl)
                .tag(javaClass.simpleName + "_get_depart_list")
                .execute(object : DialogCallback<ResultResponse<ApprovalDepartResult>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<ApprovalDepartResult>>) {
                        departs.clear()
                        val data = response.body().data
                        if (data?.departments != null && data.departments.size > 0) {
                            departs.addAll(data.departments)
                        }
                        adapter.notifyDataSetChanged()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<ApprovalDepartResult>>) {
                        ToastUtils.show(this@TissueStructureActivity, response.getException().message)
                    }
                })
    }

    //加载部门成员
    fun isLightColor(position: Int) {
        // Requests the members of the department at position by appending its id to the URL. An
        // empty or null user list only shows a toast and leaves the department unchanged.
        // Otherwise the members replace lists and isShow is set to true.
        RequestFactory.get<ResultResponse<ApprovalPersonResult>>(ApiUrls.organizationDepartmentUrl + departs[position].id)
                .tag(javaClass.simpleName + "_get_person_list")
                .execute(object : DialogCallback<ResultResponse<ApprovalPersonResult>>(this, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<ApprovalPersonResult>>) {
                        val data = response.body().data
                        if (data?.users == null || data.users.size == 0) {
                            ToastUtils.show(this@TissueStructureActivity, "该部门暂无数据")
                        } else {
                            departs[position].lists = data.users
                            departs[position].isShow = true

                            adapter.notifyDataSetChanged()
                        }
                    }

                    override fun onError(response: HttpResponse<ResultResponse<ApprovalPersonResult>>) {
                        ToastUtils.show(this@TissueStructureActivity, response.getException().message)
                    }
                })
    }

    //checkbox切换
    fun toggleSelect(groupPosition: Int, childPosition: Int) {
        // In single-choice mode, a tap returns that person immediately and no checkbox state
        // changes.
        if (maxSelect == 1 || maxSelect == -1) {
            selectApprover(departs[groupPosition].lists[childPosition])
        } else if (maxSelect == 0 || departs[groupPosition].lists[childPosition].isSelect || releaseVelocityTracker().size != maxSelect) {
            departs[groupPosition].lists[childPosition].isSelect = !departs[groupPosition].lists[childPosition].isSelect
            adapter.notifyDataSetChanged()

            // The selection is counted again after the flip so that the summary reflects the new
            // state.
            val chooses = releaseVelocityTracker()
            if (chooses.size == 0) {
                tissue_structure_tv_choice.text = "请选择$type"
                tissue_structure_tbv_sure.text = "确定"
            } else {
                val buff = StringBuffer()
                buff.append("已选 ")
                for (i in chooses.indices) {
                    // A person with an empty name is listed by cell instead, the same rule the
                    // history tags use.
                    if (StringUtils.isEmpty(chooses[i].name)) {
                        buff.append(chooses[i].cell + "、")
                    } else {
                        buff.append(chooses[i].name + "、")
                    }
                }
                // Drops the trailing separator. Names A and B build "已选 A、B、", which becomes "已选
                // A、B".
                tissue_structure_tv_choice.text = buff.toString().substring(0, buff.length - 1)
                if (maxSelect == 0) {
                    tissue_structure_tbv_sure.text = "确定"
                } else {
                    // Shows count over limit. Two people chosen with maxSelect 3 gives "确定2/3".
                    tissue_structure_tbv_sure.text = "确定" + chooses.size + "/" + maxSelect
                }
            }
        } else {
            ToastUtils.show(this, "最多只能选择$maxSelect" + "位" + type)
        }
    }

    //获取选中的联系人
    private fun releaseVelocityTracker(): ArrayList<ApprovalPerson> {
        // Walks departments in order and skips any whose lists is null or empty, so the result is
        // ordered by department, then by member.
        val list = ArrayList<ApprovalPerson>()
        for (i in departs.indices) {
            if (departs[i].lists != null && departs[i].lists.isNotEmpty()) {
                for (record in departs[i].lists) {
                    if (record.isSelect)
                        list.add(record)
                }
            }
        }
        return list
    }

    /**
     * Single-choice path shared by list taps, history tags and search results. A person whose name
     * equals the logged-in user's name is refused with a toast. Otherwise the person is saved to
     * history and returned as a one-element list, which closes this screen.
     */
    private fun selectApprover(record: ApprovalPerson) {
        val userInfo = UserInfo.getUserInfo(this)
        if (userInfo.name == record.name) {
            ToastUtils.show(this, "不能选择自己作为审批人")
        } else {
            val arrayList = ArrayList<ApprovalPerson>()
            arrayList.add(record)
            saveSelectedPersons(arrayList)

            val intent = Intent()
            intent.putExtra("ApprovalPerson", arrayList as Serializable)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful result for request 100 is handled. A cancelled search leaves this
        // screen open.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            val list = data?.extras?.get("ApprovalPerson")
            if (list != null) {
                selectApprover(list as ApprovalPerson)
            }
        }
    }

    //底部栏确认
    private fun confirmSelection() {
        // Empty selection only prompts. Otherwise all selected people are saved to history and
        // returned together, in scan order.
        val list = releaseVelocityTracker()
        if (list.size == 0) {
            ToastUtils.show(this, "请先选择$type")
        } else {
            saveSelectedPersons(list)

            val intent = Intent()
            intent.putExtra("ApprovalPerson", list as Serializable)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun saveSelectedPersons(list: ArrayList<ApprovalPerson>) {
        for (approvalPerson in list) {
            // Rows are looked up by user_id and then narrowed to the current company, so the same
            // user under another company keeps a separate row.
            val query = dbManage.query(ApprovalPerson::class.java, "user_id=?", arrayOf("" + approvalPerson.user_id))?.filter { it.company == company }
            // save_time and company are stamped before the insert or update. The history query
            // filters on company and passes save_time to the database query.
            approvalPerson.save_time = System.currentTimeMillis()
            approvalPerson.company = company
            if (query == null || query.size <= 0) {
                dbManage.insert(approvalPerson)
            } else {
                dbManage.update(ApprovalPerson::class.java, approvalPerson, "user_id=? and company=?", arrayOf("" + approvalPerson.user_id, company))
            }
        }
    }
}
