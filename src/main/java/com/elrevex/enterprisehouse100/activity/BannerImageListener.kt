/*
 * Handles the result of one banner download started by AppBannerActivity.loadAds. Cancel, failure
 * and completion each call handleFinish(true) once, and that is how the activity counts down its
 * pending downloads. Only completion first saves the bitmap into the banner directory.
 */
package com.elrevex.enterprisehouse100.activity

import android.graphics.Bitmap
import android.view.View

import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.elrevex.enterprisehouse100.bean.AppSkin.AppSkins
import com.elrevex.enterprisehouse100.util.FileUtils

internal class BannerImageListener(private val url: String, private val activity: AppBannerActivity, private val skins: AppSkins?) : ImageLoadingListener {

    override fun onLoadingStarted(s: String?, view: View?) {}

    override fun onLoadingCancelled(s: String?, view: View?) {
        activity.handleFinish(true)
    }

    override fun onLoadingFailed(s: String?, view: View?, failReason: FailReason?) {
        activity.handleFinish(true)
    }

    override fun onLoadingComplete(s: String?, view: View?, bitmap: Bitmap?) {
        val parentDirPath = FileUtils.pictureDir + "banner/"
        var childFileName: String? = null
        if (s != null) {
            val end = s.indexOf(".jpg")
            // Starts at the first slash of url but ends at ".jpg" in s, the same rule loadAds uses
            // for adNames. A null s passes a null name to saveBitmap.
            childFileName = s.substring(url.indexOf("/"), if (end >= 0) end else s.length)
        }
        FileUtils.saveBitmap(bitmap, parentDirPath, childFileName)

        activity.handleFinish(true)
    }
}
