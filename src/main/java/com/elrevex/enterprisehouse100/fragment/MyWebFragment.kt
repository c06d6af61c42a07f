/*
 * Hosts a WebView that shows a page whose address and display options come from the fragment
 * arguments. Every navigation goes through one client that sends phone links to the dialer,
 * handles a special go-back address and a trip-share address, loads http and file addresses
 * itself, and hands other schemes to whatever app accepts them. JavaScript alerts, confirms,
 * prompts and geolocation requests become native dialogs. Page title, back-navigation state and
 * the go-back request reach the host through the StatusCallback listener. Downloads are saved to
 * the external storage root on a background task and then opened with a viewing intent.
 */
package com.elrevex.enterprisehouse100.fragment

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.View
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText

import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.app.ApiUrls
import com.elrevex.enterprisehouse100.car.bean.CarDiDiShare
import com.elrevex.enterprisehouse100.dialog.ShareDialog
import com.elrevex.enterprisehouse100.http.ResultResponse
import com.elrevex.enterprisehouse100.http.okgo.RequestFactory
import com.elrevex.enterprisehouse100.http.okgo.callback.DialogCallback
import com.elrevex.enterprisehouse100.http.okgo.converter.ResponseConverter2
import com.elrevex.enterprisehouse100.http.okgo.model.HttpResponse
import com.elrevex.enterprisehouse100.util.FileProviderUtils
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.tencent.bugly.crashreport.CrashReport

import kotlinx.android.synthetic.main.fragment_my_web.*

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class MyWebFragment : BaseFragmentKT() {

    private var settings: WebSettings? = null
    private var url: String? = null
    private var canZoom = false
    /**
     * Drawable resource id for the root layout background; -1 means leave the layout background
     * unchanged.
     */
    private var bgColor = -1
    /**
     * Text zoom percentage for the WebView; -1 keeps the WebView's default.
     */
    private var textZoom = -1
    private var listener: StatusCallback? = null
    private var shareDialog: ShareDialog? = null
    private var progressDialog: ProgressDialog? = null
    private val mimeType = "text/html"
    private val encoding = "utf-8"
    /**
     * Address of the most recently finished page, set at the end of each onPageFinished and
     * compared with url to decide whether back navigation stays inside the page history.
     */
    private var initialUrl = ""
    /**
     * Order number sent with the trip-share request; it is filled only when the arguments mark the
     * page as a trip page.
     */
    private var orderNo = ""

    override fun onDestroy() {
        if (webview != null) {
            webview.removeJavascriptInterface("javascript:function HidenClass(){var x = document.getElementsByClassName('advertising');var i; for(i = 0; i  < x.length; i++) {x[0].style.display = 'none';}}")
            webview.removeJavascriptInterface("javascript:HidenClass()")
            // Destroys the native WebView before the fragment is torn down, so the view must not
            // be used after onDestroy.
            webview.destroy()
        }
        super.onDestroy()
    }

    /**
     * Returns true when the back press was used for page history, so the caller should only close
     * the screen on false.
     */
    fun goBackIfPossible(): Boolean {
        if (canGoBackInWeb()) {
            webview.goBack()
            return true
        }
        return false
    }

    /**
     * True only when the WebView has history and the last address passed to loadUrl or initView
     * differs from the last finished page. For example, after loadUrl("A") finishes, url and
     * initialUrl are both A, so this is false. After a link to B loads, initialUrl becomes B while
     * url stays A, so it is true whenever history exists.
     */
    fun canGoBackInWeb(): Boolean {
        Log.i("111", "canBack() --- canBack = " + (webview.canGoBack() && !StringUtils.isEqual(url, initialUrl)))
        return webview.canGoBack() && !StringUtils.isEqual(url, initialUrl)
    }

    public override fun onPause() {
        super.onPause()
        webview.onPause()
    }

    public override fun onResume() {
        super.onResume()
        webview.onResume()
    }

    /**
     * Builds a new, separate fragment carrying the given arguments, which initView later reads for
     * url, canZoom, bgColor, zoom, isDidi and order_no.
     */
    fun newInstance(args: Bundle): BaseFragmentKT {
        val fragment = MyWebFragment()
        fragment.arguments = args
        return fragment
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_my_web
    }


    override fun initView() {
        // Settings have to be read before initWebSettings runs, because textZoom and canZoom feed
        // straight into the WebView settings.
        url = arguments.getString("url")
        canZoom = arguments.getBoolean("canZoom", false)
        bgColor = arguments.getInt("bgColor", -1)
        textZoom = arguments.getInt("zoom", -1)
        val isDidi = arguments.getBoolean("isDidi", false)
        if (isDidi) {
            orderNo = arguments.getString("order_no")
        }
        initWebSettings()
        if (bgColor != -1) {
            my_web_ll.setBackgroundResource(bgColor)
        }
        // With an empty or missing url nothing is loaded until loadUrl is called.
        if (StringUtils.isNotEmpty(url)) {
            this.webview.loadUrl(url)
        }
    }

    private fun initWebSettings() {
        settings = webview.getSettings()
        settings?.setDefaultTextEncodingName("utf-8")
        settings?.setJavaScriptEnabled(true)
        settings?.setDatabaseEnabled(true)
        // Web databases and geolocation permissions are stored under a private "cache" directory
        // of the application.
        val databasePath = context.applicationContext.getDir("cache", Context.MODE_PRIVATE).path
        settings?.setDatabasePath(databasePath)
        settings?.setGeolocationDatabasePath(databasePath)
        settings?.setGeolocationEnabled(true)
        settings?.setDomStorageEnabled(true)
        settings?.setCacheMode(WebSettings.LOAD_DEFAULT)
        settings?.setAppCacheEnabled(true)
        if (textZoom != -1) {
            settings?.setTextZoom(textZoom)
        }
        // A single canZoom flag turns on the wide viewport, overview mode and zoom support
        // together.
        settings?.setUseWideViewPort(canZoom)
        settings?.setLoadWithOverviewMode(canZoom)
        settings?.setSupportZoom(canZoom)
        settings?.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN)
        val currentUA = settings?.getUserAgentString()
        // Replaces every "Android" in the stock user agent with "NATIVE_Android", so pages loaded
        // here get a user agent string that includes NATIVE_Android.
        settings?.setUserAgentString(currentUA?.replace("Android", "NATIVE_Android"))
        // Mixed content settings exist only from Lollipop on; in compatibility mode, an HTTPS page
        // may still load some HTTP content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings?.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)
        }
        this.webview.requestFocus()
        this.webview.setDownloadListener(FileDownloadListener())
        this.webview.setWebViewClient(webClient)
        this.webview.setWebChromeClient(chromeClient)
        // Makes the WebView background fully transparent instead of the default white.
        this.webview.setBackgroundColor(Color.argb(0, 0, 0, 0))
    }

    /**
     * Also updates url, so canGoBackInWeb compares against this address from now on.
     */
    fun loadUrl(url: String) {
        this.url = url
        webview.loadUrl(url)
    }

    fun setListener(listener: StatusCallback) {
        this.listener = listener
    }

    private val webClient = object : WebViewClient() {

        // Only logs the start of each page load.
        override fun onPageStarted(view: WebView, url: String, bitmap: Bitmap?) {
            super.onPageStarted(view, url, bitmap)
            Log.i("111", "WebViewClient --- onPageStarted()---url:" + url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Inject and run a script that hides elements with the class "advertising"
            view.loadUrl("javascript:function HidenClass(){var x = document.getElementsByClassName('advertising');var i; for(i = 0; i  < x.length; i++) {x[i].style.display = 'none';}}")
            view.loadUrl("javascript:HidenClass()")
            Log.i("111", "WebViewClient --- onPageFinished() --- url:" + url)
            // The back state is worked out before initialUrl is updated, so it compares url with
            // the previously finished page's address.
            if (listener != null) {
                listener!!.onToggled(canGoBackInWeb())
            }
            initialUrl = url
        }

        override fun onPageCommitVisible(view: WebView, url: String) {
            super.onPageCommitVisible(view, url)
            Log.i("111", "WebViewClient --- onPageCommitVisible() --- url:" + url)
        }

        // Always returns true, so the WebView never follows a link itself; each load is started by
        // one of the branches below, and an empty address does nothing.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            Log.i("111", "WebViewClient --- shouldOverrideUrlLoading()---url:" + url)
            if (StringUtils.isNotEmpty(url)) {
                if (url.startsWith("tel:")) {
                    dialPhone(url)
                } else if (url.startsWith("http")) {
                    // This exact sentinel address is not loaded; it only asks the listener to
                    // finish.
                    if (url == "http://ryweb//goBack") {
                        if (listener != null) {
                            listener!!.onFinished()
                        }
                    } else if (url.startsWith("http://production.host.example/didi_trip_share")) {
                        shareDidiTrip()
                    } else {
                        loadHttpUrl(url)
                    }
                } else if (url.startsWith("file")) {
                    loadFileUrl(url)
                } else {
                    // Any other scheme is passed to the system as a view intent; if no app can
                    // handle it, the link is silently ignored.
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }
            return true
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Cancelling stops any page whose certificate fails validation from loading, and no
            // error is shown to the user.
            handler.cancel()
            Log.i("111", "WebViewClient --- onReceivedSslError()---url:" + url)
        }

        override fun onReceivedError(view: WebView,
                                     errorCode: Int,
                                     description: String,
                                     failingUrl: String) {
            // Shows a network-failure toast for each reported load error; the log line prints the
            // fragment's url field, not failingUrl.
            ToastUtils.show(context, "网络连接失败")
            Log.i("111", "WebViewClient --- onReceivedError()---url:" + url)
        }
    }

    private val chromeClient = object : WebChromeClient() {

        override fun onReceivedIcon(view: WebView?, bitmap: Bitmap?) {
            super.onReceivedIcon(view, bitmap)
        }

        // Asks the user once per request; each answer is passed with retain set to false, so the
        // WebView does not remember it and will ask again next time.
        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("提示")
            builder.setMessage(origin)
            builder.setPositiveButton(android.R.string.ok) { _, _ -> callback?.invoke(origin, true, false) }
            builder.setNegativeButton(android.R.string.cancel) { _, _ -> callback?.invoke(origin, false, false) }
            builder.setCancelable(false)
            builder.show()
            super.onGeolocationPermissionsShowPrompt(origin, callback)
        }

        override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
            super.onShowCustomView(view, callback)
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // Turns on Bugly JavaScript monitoring for the view on every progress update.
            CrashReport.setJavascriptMonitor(view, true)
            super.onProgressChanged(view, newProgress)
            // The bar is shown again on each progress step and hidden only when progress reaches
            // 100.
            webview_progress.visibility = View.VISIBLE
            webview_progress.progress = newProgress * 100
            if (newProgress == 100) {
                webview_progress.visibility = View.GONE
            }
        }

        // Forwards each page title to the listener, for example so the host can show it in a
        // toolbar.
        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
            if (listener != null) {
                listener!!.onMessage(title)
            }
        }

        // Returning true means the page's alert waits for this dialog; it cannot be cancelled, so
        // the only exit is OK, which confirms the JsResult.
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("提示")
            builder.setMessage(message)
            builder.setPositiveButton(android.R.string.ok, AlertOkListener(result))
            builder.setCancelable(false)
            builder.create()
            builder.show()
            return true
        }

        // The page's confirm() gets true from OK and false from Cancel; the dialog cannot be
        // dismissed any other way, so the result is always resolved.
        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("提示")
            builder.setMessage(message)
            builder.setPositiveButton(android.R.string.ok, ConfirmOkListener(result))
            builder.setNegativeButton(android.R.string.cancel, ConfirmCancelListener(result))
            builder.setCancelable(false)
            builder.create()
            builder.show()
            return true
        }

        // The field starts with the page's default value; OK returns its current text to prompt(),
        // and the neutral Cancel button makes prompt() return null.
        override fun onJsPrompt(view: WebView,
                                url: String,
                                message: String,
                                defaultValue: String,
                                result: JsPromptResult): Boolean {
            val builder = AlertDialog.Builder(view.getContext())
            builder.setTitle(message)
            val edittext = EditText(view.getContext())
            edittext.setSingleLine()
            edittext.setText(defaultValue)
            builder.setView(edittext)
            builder.setPositiveButton(android.R.string.ok, PromptOkListener(result, edittext)).setNeutralButton(android.R.string.cancel, PromptCancelListener(result))
            builder.setCancelable(false)
            builder.create()
            builder.show()
            return true
        }
    }

    /**
     * Requests share data for the current orderNo, tagged with the class name so the request can
     * be identified, for example to cancel it.
     */
    private fun shareDidiTrip() {
        RequestFactory.get<ResultResponse<CarDiDiShare>>(ApiUrls.taxiTripShareUrl(orderNo))
                .tag(this.javaClass.simpleName + "_didi_share")
                .execute(object : DialogCallback<ResultResponse<CarDiDiShare>>(context) {
                    override fun onSuccess(response: HttpResponse<ResultResponse<CarDiDiShare>>) {
                        val pay = response.body().data
                        // Sharing is only offered when the response has data with a non-empty
                        // share_url; otherwise a toast tells the user that sharing works once the
                        // trip has started.
                        if (pay != null && !StringUtils.isEmpty(pay!!.share_url)) {
                            // The first time, the dialog is created from the share URL alone;
                            // after that, the same dialog is reused and given the URL plus a fixed
                            // title and description.
                            if (shareDialog == null) {
                                shareDialog = ShareDialog(context!!, pay.share_url)
                            } else {
                                shareDialog?.setShareData(pay.share_url, "我正在使用企业管家用车", "快速，低价，多供应商服务，让你轻松叫到车")
                            }
                            shareDialog?.show()
                        } else {
                            ToastUtils.show(context, "行程开始后使用可将行程信息分享给亲友")
                        }
                    }

                    override fun onError(response: HttpResponse<ResultResponse<CarDiDiShare>>) {
                        // Shows the request exception's message as a toast.
                        ToastUtils.show(context, response.exception.message)
                    }
                })
    }

    /**
     * Confirms the alert's JsResult when OK is pressed, which lets the page script continue.
     */
    private inner class AlertOkListener(protected var result: JsResult) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            result.confirm()
        }
    }

    /**
     * OK in a confirm dialog resolves the JavaScript confirm() call with true.
     */
    private inner class ConfirmOkListener(protected var result: JsResult) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            result.confirm()
        }
    }

    /**
     * Cancel in a confirm dialog resolves confirm() with false.
     */
    private inner class ConfirmCancelListener(protected var result: JsResult) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            result.cancel()
        }
    }

    /**
     * Keeps a reference to the edit field and reads its text only when OK is pressed, so the
     * user's last edit is what returns to prompt().
     */
    private inner class PromptOkListener(protected var result: JsPromptResult, protected var edittext: EditText) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            result.confirm(edittext.getText().toString())
        }
    }

    /**
     * Cancelling a prompt resolves prompt() with null.
     */
    private inner class PromptCancelListener(protected var result: JsPromptResult) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            result.cancel()
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. An
     * address that already contains "tel:" is used as it is; otherwise it is prefixed, so "10086"
     * becomes "tel:10086".
     */
    fun dialPhone(url: String) {
        if (StringUtils.isNotEmpty(url)) {
            val intent = Intent()
            intent.action = Intent.ACTION_DIAL
            if (url.contains("tel:")) {
                intent.data = Uri.parse(url)
            } else {
                intent.data = Uri.parse("tel:$url")
            }
            startActivity(intent)
        } else {
            ToastUtils.show(context, "号码不存在")
        }
    }

    /**
     * 加载网络地址
     */
    private fun loadHttpUrl(url: String) {
        try {
            webview.loadUrl(url)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 加载文件地址
     */
    private fun loadFileUrl(url: String) {
        try {
            webview.loadUrl(url)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 加载源码
     */
    private fun loadHtml(html: String?) {
        try {
            if (StringUtils.isNotEmpty(html)) {
                webview.loadDataWithBaseURL("about:blank", html, mimeType, encoding, "")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The dialog is created lazily and can be closed with back but not by touching outside it. Its
     * dismiss listener clears the field, so the next call builds a new one.
     */
    private fun showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog?.setMessage("正在加载 ，请等待...")
            progressDialog?.isIndeterminate = false
            progressDialog?.setCancelable(true)
            progressDialog?.setCanceledOnTouchOutside(false)
            progressDialog?.setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(di: DialogInterface) {
                    progressDialog = null
                }
            })
        }
        progressDialog?.show()
    }

    /**
     * Clears the field after dismissing, so a later showProgressDialog starts with a new dialog.
     */
    private fun dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    /**
     * Each download request from the page starts its own download task, but only when external
     * storage is mounted; otherwise a toast asks for an SD card.
     */
    private inner class FileDownloadListener : DownloadListener {
        override fun onDownloadStart(url: String,
                                     userAgent: String,
                                     contentDisposition: String,
                                     mimetype: String,
                                     contentLength: Long) {
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
                ToastUtils.show(context, "需要SD卡。")
            } else {
                val downloadTask = FileDownloadTask()
                downloadTask.execute(url)
            }
        }
    }

    /**
     * Runs the download off the main thread: onPreExecute shows the spinner, doInBackground saves
     * the file and returns its name or null, and onPostExecute hides the spinner and opens the
     * file.
     */
    private inner class FileDownloadTask : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg params: String): String? {
            val url = params[0]
            // The file name is everything after the last slash of the address, then URL-decoded;
            // for example ".../files/report%20v2.pdf" gives "report v2.pdf". If decoding fails,
            // the raw name is kept.
            val indexStart = url.lastIndexOf("/") + 1
            var fileName = url.substring(indexStart)
            try {
                fileName = URLDecoder.decode(fileName, encoding)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            // A decoded name such as "../x" would resolve outside the storage root; such names are
            // rejected with null, so nothing is written.
            if (!isInsideDir(Environment.getExternalStorageDirectory(), File(Environment.getExternalStorageDirectory(), fileName))) {
                return null
            }

            // An existing file of the same name is not downloaded again, but its name is still
            // returned, so it gets opened.
            if (File(Environment.getExternalStorageDirectory(), fileName).exists()) {
                Log.i("tag", "The file has already exists.")
            } else {
                try {
                    // The request runs synchronously on this background thread; the body stream is
                    // closed by use after writeToSdCard copies it.
                    val response = RequestFactory.get<Any>(url)
                            .tag(this)
                            .converter(ResponseConverter2<Any>())
                            .execute()
                    response!!.body()!!.byteStream().use { this@MyWebFragment.writeToSdCard(fileName, it) }
                } catch (e: IOException) {
                    e.printStackTrace()
                    return null
                }
            }
            return fileName
        }

        override fun onCancelled() {
            super.onCancelled()
        }

        /**
         * The parameter holds the saved file name, or null when the download did not complete.
         */
        override fun onPostExecute(aVoid: String?) {
            super.onPostExecute(aVoid)
            dismissProgressDialog()
            if (aVoid == null) {
                ToastUtils.show(this@MyWebFragment.context, "连接错误！请稍后再试！")
            } else {
                ToastUtils.show(this@MyWebFragment.context, "已保存到SD卡。")

                val fileName = aVoid
                val root = Environment.getExternalStorageDirectory()
                val downloadFile = File(root, fileName)
                // The saved file is opened through a view intent built from its content URI and a
                // MIME type guessed from its extension.
                val intent = buildOpenIntent(downloadFile)
                this@MyWebFragment.startActivity(intent)
            }
        }

        /**
         * Runs on the main thread before doInBackground, so the spinner is visible for the whole
         * download.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            showProgressDialog()
        }

        override fun onProgressUpdate(vararg values: Void) {
            super.onProgressUpdate(*values)
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The base gets a trailing
     * separator, so for a root "/sdcard", "/sdcard/a.pdf" counts as inside while "/sdcard2/a.pdf"
     * does not. If canonicalising fails, the file counts as outside.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        return try {
            val base = dir.canonicalPath.trimEnd(File.separatorChar) + File.separator
            file.canonicalPath.startsWith(base)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Exposes the file through FileProviderUtils rather than as a raw file path, and adds
     * FLAG_ACTIVITY_NEW_TASK to the view intent before it is started.
     */
    private fun buildOpenIntent(file: File): Intent {
        val uri = FileProviderUtils.getUriForFile(context, file)
        val type = getMimeType(file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.setDataAndType(uri, type)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        FileProviderUtils.grantUriPermission(context, intent, uri, 1)
        FileProviderUtils.grantUriPermission(context, intent, uri, 2)
        return intent
    }

    /**
     * Copies the stream into a file of the same name under the storage root. If storage is not
     * mounted, it only logs and returns without writing or throwing.
     */
    private fun writeToSdCard(fileName: String, `is`: InputStream) {
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            val root = Environment.getExternalStorageDirectory()
            val filePath = File(root, fileName)
            try {
                val fos = FileOutputStream(filePath)
                fos.use {
                    // Copies 2048 bytes at a time until read returns -1 at the end of the stream;
                    // use closes the output stream even if a write fails.
                    val buf = ByteArray(2048)
                    var ch = -1
                    do {
                        ch = `is`.read(buf)
                        if (ch != -1) {
                            fos.write(buf, 0, ch)
                        }
                    } while (ch != -1)
                    fos.flush()
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                throw e
            } catch (e: IOException) {
                e.printStackTrace()
                // A partly written file is deleted before the error is rethrown, so the next
                // download does not find it and skip the download.
                filePath.delete()
                throw e
            }

        } else {
            Log.i("tag", "NO SDCard.")
        }
    }

    private fun getMimeType(f: File): String {
        var type = "*/*"
        val fName = f.name
        /* 取得扩展名 */
        val dotIndex = fName.lastIndexOf(".") + 1
        val end = fName.length
        val ext = fName.substring(dotIndex, end).toLowerCase()
        when (ext) {
            "3gp", "mp4" -> type = "video/*"
            "m4a", "mp3", "mid", "xmf", "ogg", "wav" -> type = "audio/*"
            "jpg", "gif", "png", "jpeg", "bmp" -> type = "image/*"
            "apk" -> type = "application/vnd.android.package-archive"
            "ppt", "pptx" -> type = "application/vnd.ms-powerpoint"
            "doc", "docx" -> type = "application/vnd.ms-word"
            "xls", "xlsx" -> type = "application/vnd.ms-excel"
            "pdf" -> type = "application/pdf"
        }
        return type
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
