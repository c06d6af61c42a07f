/*
 * Shows the signed-in user's profile and opens screens for changing the avatar, name and company.
 * On create, the locally stored UserInfo fills the views through onSureClicked. onResetClicked
 * fetches fresh info from the server, saves it and redraws through the same method. Avatar changes
 * run as a chain of activity results keyed by request code: the head row opens a two-item dialog,
 * item 0 goes to the camera (300) and item 1 to the gallery (400), both feed a crop (500), and the
 * cropped image is Base64-encoded and posted by releaseVelocityTracker, whose success triggers a
 * refetch. Permission requests use code 600 and reopen the dialog when granted.
 */
package com.elrevex.enterprisehouse100.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.nostra13.universalimageloader.core.ImageLoader
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.bean.user.UserCompany
import com.elrevex.enterprisehouse100.bean.user.UserInfo
import com.elrevex.enterprisehouse100.dialog.DialogUtils
import com.elrevex.enterprisehouse100.dialog.ListSelectDialog
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.unified.permission.UserPermissionActivity
import com.elrevex.enterprisehouse100.util.DeviceUtils
import com.elrevex.enterprisehouse100.util.FileUtils
import com.elrevex.enterprisehouse100.util.ImageOptions
import com.elrevex.enterprisehouse100.util.*
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.RoundedImageView
import com.elrevex.enterprisehouse100.view.ToolbarHelper

import org.json.JSONException
import org.json.JSONObject

/**
 * 描述：个人中心页
 */
class UserCenterActivityKT : BaseActivity(), ListSelectDialog.ListSelectDialogListener {
    /**
     * Profile being shown, loaded from local storage in onCreate and replaced by each successful
     * fetch. It may be null, so every read goes through ?.
     */
    private var userInfo: UserInfo? = null
    /**
     * Built on the first head-row tap and kept for reuse; it is also reshown after a permission
     * result.
     */
    private var listDialog: ListSelectDialog? = null
    /**
     * Output of the camera step, read later by the code 300 result, so it must still be set when
     * that result arrives.
     */
    private var cameraUri: Uri? = null
    /**
     * Destination of the crop, read under code 500 to get the image to encode.
     */
    private var cropUri: Uri? = null
    /**
     * Base64 text of the cropped image, sent as the avatar field by buildAvatarJson.
     */
    private var avatarPath: String? = null
    /**
     * Request tags built from the class name, e.g. "UserCenterActivityKT_update_avatar"; each
     * request is marked with its own tag.
     */
    private val updateAvatarTag = javaClass.simpleName + "_update_avatar"
    private val userInfoTag = javaClass.simpleName + "_get_user_info"
    /**
     * Indexes 0 and 1 gate the camera path and index 2 gates the gallery path, but a permission
     * request always asks for all three.
     */
    private val permissions = arrayOf("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_center)
        // On API 24 and above, this replaces the VM policy with one built with no detections
        // enabled.
        if (Build.VERSION.SDK_INT >= 24) {
            val builder = StrictMode.VmPolicy.Builder()
            StrictMode.setVmPolicy(builder.build())
        }
        // Must run before onSureClicked, which only reads this cached copy; opening the screen
        // makes no network call.
        userInfo = UserInfo.getUserInfo(this)
        initViews()
        onSureClicked()
    }

    private fun initViews() {
        applyImmerseLayout(findViewById<RelativeLayout>(R.id.toolbar_contain), true, ContextCompat.getColor(this, R.color.white))
        ToolbarHelper(this, true).setTitle("", this)
        // Each row routes taps to onClick, with the activity itself as the listener.
        findViewById<RelativeLayout>(R.id.user_center_rl_head).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.user_center_rl_name).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.user_center_rl_cell).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.user_center_rl_company).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.user_center_rl_depart).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.user_center_rl_code).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.user_center_rl_email).setOnClickListener(this)
    }

    // 显示用户信息
    private fun onSureClicked() {
        val imageLoader = ImageLoader.getInstance()
        imageLoader.displayImage(userInfo?.avatar, findViewById<RoundedImageView>(R.id.user_center_iv_head), ImageOptions.create(R.mipmap.user_center_icon_head, R.mipmap.user_center_icon_head))
        findViewById<TextView>(R.id.user_center_tv_name).text = if (StringUtils.isEmpty(userInfo?.name)) "" else userInfo?.name
        findViewById<TextView>(R.id.user_center_tv_cell).text = if (StringUtils.isEmpty(userInfo?.cell)) "" else userInfo?.cell
        val companyName = UserCompany.getUserCompany(activityContext).name
        val companyView = findViewById<TextView>(R.id.user_center_tv_company)
        // A company name that differs from the profile's organization wins; otherwise the
        // organization is shown. For example, company "A" with organization "B" shows "A", an
        // empty company with "B" shows "B", and both "A" shows the organization "A".
        if (StringUtils.isNotEmpty(companyName) && StringUtils.isNotEmpty(userInfo?.organization) && companyName != userInfo?.organization) {
            companyView.text = companyName
        } else if (StringUtils.isNotEmpty(userInfo?.organization)) {
            companyView.text = userInfo?.organization
        } else {
            companyView.text = ""
        }

        // Email is assigned as is, so a null value leaves the view empty, like the blank cases
        // around it.
        findViewById<TextView>(R.id.user_center_tv_email).text = userInfo?.email
        val departView = findViewById<TextView>(R.id.user_center_tv_depart)
        if (StringUtils.isNotEmpty(userInfo?.dept_name)) {
            departView.text = userInfo?.dept_name
        } else {
            departView.text = ""
        }
    }

    // 获取用户信息
    private fun onResetClicked() {
        // Fetches the current profile; the query carries the app version, OS version and device
        // model.
        val request = RequestFactory.get<ResultResponse<UserInfo>>(ApiUrls.userCenterUrl)
                .tag(userInfoTag)
                .params("app_version", DeviceUtils.getVersionName(activityContext))
                .params("system_version", DeviceUtils.getOsVersion())
        // Spaces in the model are sent as %20, so "A B C" becomes "A%20B%20C"; an empty model
        // sends an empty value.
        var systemType = ""
        if (StringUtils.isNotEmpty(DeviceUtils.getDeviceModel())) {
            val systemModel = DeviceUtils.getDeviceModel()
            systemType = systemModel.replace(" ", "%20")
        }
        request.params("system_type", systemType)
                .execute(object : DialogCallback<ResultResponse<UserInfo>>(this@UserCenterActivityKT, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<UserInfo>>) {
                        // Replaces the profile and persists it so later opens show it, then
                        // redraws every view from it.
                        userInfo = response.body().data
                        UserInfo.saveUserInfo(this@UserCenterActivityKT, userInfo)
                        onSureClicked()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<UserInfo>>) {
                        // Failure keeps the old profile on screen and shows the exception message.
                        DialogUtils.showDialog(this@UserCenterActivityKT, response.exception.message)
                    }
                })
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbar_iv_left -> finish()
            // A code 200 result triggers a refetch, because the company text depends on both the
            // stored company and the profile.
            R.id.user_center_rl_company -> startActivityForResult(Intent(this, EnterpriseCheckActivity::class.java), 200)
            R.id.user_center_rl_head -> {
                // The dialog is created once, and the item position, not its text, decides the
                // action in onItemSelected.
                if (listDialog == null) {
                    val list = ArrayList<String>()
                    list.add("")
                    list.add("")
                    listDialog = ListSelectDialog(this, this, list)
                }
                listDialog?.show()
            }
            // A code 100 result only sets the name text; the stored profile is not updated here.
            R.id.user_center_rl_name -> startActivityForResult(Intent(activityContext, MyProfileNameActivity::class.java), 100)
            R.id.user_center_rl_code -> startActivity(Intent(this, EnterpriseQRAcitivity::class.java))
            R.id.user_center_rl_email -> startActivity(Intent(this, BindingMailActivity::class.java))
        }
    }

    /**
     * Position 0 takes a photo and any other position picks from the gallery; in either case a
     * missing permission leads to a request under code 600 instead.
     */
    override fun onItemSelected(dialog: ListSelectDialog, position: Int, data: String) {
        if (position == 0) {
            //拍照
            if (UserPermissionActivity.hasPermission(applicationContext, permissions[0])
                    && UserPermissionActivity.hasPermission(applicationContext, permissions[1])) {
                // Keeps the returned URI so the code 300 result can crop the photo.
                cameraUri = takePhoto("take_image.jpg", 300)
            } else {
                UserPermissionActivity.requestPermission(this, 600, permissions, "")
            }
        } else {
            //从图库选择
            if (UserPermissionActivity.hasPermission(applicationContext, permissions[2])) {
                pickImage(400)
            } else {
                UserPermissionActivity.requestPermission(this, 600, permissions, "")
            }
        }
    }

    /**
     * Codes: 100 name, 200 company, 300 photo taken, 400 image picked, 500 crop done, 600
     * permissions. Any result other than RESULT_OK is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            val name = data?.getStringExtra("name")
            findViewById<TextView>(R.id.user_center_tv_name).text = name
        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            // 更新用户信息
            onResetClicked()
        } else if (requestCode == 300 && resultCode == Activity.RESULT_OK) {
            // 拍照
            cropUri = cropImage(cameraUri,
                    FileUtils.createImageFile(this), 500)
        } else if (requestCode == 400 && resultCode == Activity.RESULT_OK) {
            // 相册选值
            cropUri = cropPickedImage(data,
                    FileUtils.createImageFile(this), 500)
        } else if (requestCode == 500 && resultCode == Activity.RESULT_OK) {
            // 裁剪
            avatarPath = uriToBase64(
                    cropUri, 1000)
            // Uploads only when encoding produced text; otherwise a failure toast is shown and
            // nothing is sent.
            if (StringUtils.isNotEmpty(avatarPath)) {
                releaseVelocityTracker()
            } else {
                ToastUtils.show(this, "操作图片失败")
            }
        } else if (requestCode == 600 && resultCode == Activity.RESULT_OK) {
            // Reshows the picker so the user can choose again after the permission screen.
            listDialog?.show()
        }
    }

    // 上传头像
    private fun releaseVelocityTracker() {
        // Posts the Base64 avatar as JSON. On success it toasts, sends a local update-user-info
        // broadcast to any receivers in the app, and then refetches the profile so the new avatar
        // is saved and shown.
        RequestFactory.post<ResultResponse<UserInfo>>(ApiUrls.modifyInfoUrl)
                .tag(updateAvatarTag)
                .upJson(buildAvatarJson())
                .execute(object : DialogCallback<ResultResponse<UserInfo>>(this@UserCenterActivityKT, "") {
                    override fun onSuccess(response: HttpResponse<ResultResponse<UserInfo>>) {
                        ToastUtils.show(this@UserCenterActivityKT, "上传头像成功")
                        val intent = Intent("com.elrevex.enterprisehouse100.update.user.info")
                        LocalBroadcastManager.getInstance(this@UserCenterActivityKT).sendBroadcast(intent)
                        onResetClicked()
                    }

                    override fun onError(response: HttpResponse<ResultResponse<UserInfo>>) {
                        ToastUtils.show(this@UserCenterActivityKT, "上传头像失败")
                    }
                })
    }

    /**
     * Builds {"user":{"avatar":avatarPath}}. If a put throws, the partly built object is still
     * returned.
     */
    private fun buildAvatarJson(): String {
        val head = JSONObject()
        val userJson = JSONObject()
        try {
            userJson.put("avatar", avatarPath)
            head.put("user", userJson)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return head.toString()
    }
}
