/*
 * Shows the banner images already stored on the device as a splash slideshow while new ones
 * download in the background, then opens MainActivityKT and closes. loadAds starts one ImageLoader
 * download for each non-empty ad URL and counts them in pendingCount. loadBannerFiles then lists
 * the local JPEGs, and the handler shows each one for three seconds. Every download result, the
 * end of the slideshow and the skip button all lead into handleFinish, which opens the main screen
 * only once. The activity finishes only when pendingCount reaches zero.
 */
package com.elrevex.enterprisehouse100.activity

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import android.widget.TextView

import com.nostra13.universalimageloader.core.ImageLoader
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.bean.AppSkin.AppSkins
import com.elrevex.enterprisehouse100.util.FileUtils
import com.elrevex.enterprisehouse100.util.StringUtils

import java.io.File
import java.util.Timer

class AppBannerActivity : AppCompatActivity() {

    /**
     * Position in bannerPaths of the image on screen; handleMessage advances it before each
     * following image is shown.
     */
    private var currentIndex = 0
    private val timer = Timer()

    /**
     * Listed once in onCreate, so images saved by downloads that finish later are not added to it.
     */
    private var bannerPaths = ArrayList<String>()
    /**
     * One name per current ad URL; deleteUnusedBanners keeps a local file only if its path
     * contains one of these.
     */
    private var adNames = ArrayList<String>()

    private var startTime = System.currentTimeMillis()

    /**
     * Stops MainActivityKT from being started twice, since the skip button, the empty-directory
     * path and handleFinish can each start it.
     */
    private var mainLaunched = false

    // 没有获取到新的广告图时, 结束时删除目录下的图片
    private var adsMissing = false
    /**
     * Downloads not yet reported back; while it is above zero the activity stays open.
     */
    private var pendingCount = 0

    private val handler = object : Handler() {

        override fun handleMessage(msg: Message) {
            currentIndex += 1

            // After the last image's three seconds the index equals bannerPaths.size, and control
            // passes to handleFinish(false).
            if (currentIndex < bannerPaths.size) {
                showCurrentBanner()
            } else {
                handleFinish(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_banner)

        val file = File(FileUtils.pictureDir + "banner/")
        if (!file.exists()) {
            file.mkdirs()
        }

        loadAds()
        loadBannerFiles()

        findViewById<TextView>(R.id.tv_skip).setOnClickListener({
            mainLaunched = true
            startActivity(Intent(this@AppBannerActivity, MainActivityKT::class.java))
            handleFinish(false)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
        // Removes the queued slide message so that handleMessage cannot run after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    // 刷新广告图
    private fun loadAds() {
        val appSkins = AppSkins.getAppSkins(this)

        if (appSkins == null || appSkins.app_ads_images == null
                || appSkins.app_ads_images.isEmpty()) {
            adsMissing = true
            return
        }

        val adUrls = appSkins.app_ads_images
        // The total is set before any load starts, so each callback counts down from the full
        // number.
        pendingCount = adUrls.count { StringUtils.isNotEmpty(it.img_url) }
        adsMissing = false
        for (i in adUrls.indices) {
            if (StringUtils.isNotEmpty(adUrls[i].img_url)) {
                val url = adUrls[i].img_url
                val end = url.indexOf(".jpg")
                adNames.add(url.substring(url.indexOf("/"), if (end >= 0) end else url.length))
                ImageLoader.getInstance().loadImage(adUrls[i].img_url, BannerImageListener(url, this, appSkins))
            }
        }
    }

    // 加载指定路径下的广告图
    private fun loadBannerFiles() {

        bannerPaths = FileUtils.listJpgPaths(FileUtils.pictureDir + "banner/")

        if (bannerPaths.isNotEmpty()) {
            // 根据本地的广告图张数留足显示时间
            startTime += (bannerPaths.size * 3000).toLong()
            showCurrentBanner()
        } else {
            // With no local banners the main screen opens at once, but handleFinish still waits
            // for pending downloads.
            mainLaunched = true
            startActivity(Intent(this, MainActivityKT::class.java))
            handleFinish(false)
        }
    }

    // 显示当前广告图, 3秒后切换
    private fun showCurrentBanner() {
        findViewById<ImageView>(R.id.img_banner).setImageBitmap(BitmapFactory.decodeFile(bannerPaths[currentIndex]))
        handler.sendEmptyMessageDelayed(0, 3000)
    }

    // fromDownload 为 true 时是广告图下载结束后的回调
    internal fun handleFinish(fromDownload: Boolean) {
        if (fromDownload) {
            pendingCount -= 1

            // While the slideshow is still running, the last download does not close the page; the
            // end of the slideshow does that.
            if (pendingCount > 0 || !mainLaunched) {
                return
            } else {
                // 全部下载结束后关闭页面
                handleFinish(false)
            }
        } else {
            if (adsMissing) {
                // 当前未获取到广告图, 就删除本地的广告图
                FileUtils.deleteRecursively(FileUtils.pictureDir + "banner/")
            }

            if (!mainLaunched) {
                mainLaunched = true
                startActivity(Intent(this, MainActivityKT::class.java))
            }

            // Downloads are still running, so the page stays open; the last handleFinish(true)
            // comes back here with a count of zero.
            if (pendingCount > 0) {
                return
            }
            deleteUnusedBanners()
            finish()
        }
    }

    // 删除过期广告图
    private fun deleteUnusedBanners() {
        val localSize = bannerPaths.size
        for (i in 0 until localSize) {
            // When adNames is empty, no path matches, so every listed file is deleted.
            var hasLatest = true
            for (url in adNames) {
                if (bannerPaths[i].contains(url)) {
                    hasLatest = false
                }
            }
            if (hasLatest) {
                FileUtils.deleteFile(bannerPaths[i])
            }
        }
    }


}
