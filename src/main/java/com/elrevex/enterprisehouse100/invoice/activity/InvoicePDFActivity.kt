/*
 * Shows each PDF file passed in the launching intent in its own horizontally swiped viewer,
 * stacked in one container, with a share button under each. onCreate reads the "files" list and
 * the "address" string list from the extras before initView builds the items, so both lists are
 * filled by the time any button can be clicked. A share click looks up the first address whose
 * text contains that file's name. If one is found it shows a single ShareDialog kept on the
 * activity, otherwise a toast.
 */
package com.elrevex.enterprisehouse100.invoice.activity

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import com.github.barteksc.pdfviewer.PDFView
import com.elrevex.enterprisehouse100.R
import com.elrevex.enterprisehouse100.activity.BaseActivity
import com.elrevex.enterprisehouse100.dialog.ShareDialog
import com.elrevex.enterprisehouse100.util.StringUtils
import com.elrevex.enterprisehouse100.util.ToastUtils
import com.elrevex.enterprisehouse100.view.TextBorderView
import com.elrevex.enterprisehouse100.view.ToolbarHelper
import kotlinx.android.synthetic.main.activity_invoice_pdf.*
import java.io.File

class InvoicePDFActivity : BaseActivity() {
    private var files = ArrayList<File>()
    private var addresses = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disableSwipeBack()
        setContentView(R.layout.activity_invoice_pdf)
        // The cast is unchecked, so the list's element type is not verified here; a value under
        // "files" that is not an ArrayList fails with ClassCastException at this line.
        @Suppress("UNCHECKED_CAST")
        files = intent.extras.get("files") as ArrayList<File>
        addresses = intent.extras.getStringArrayList("address")
        initView()
    }

    private fun initView() {
        setImmerseLayout(toolbar_contain)
        setStatusBarColor2(ContextCompat.getColor(activityContext, R.color.white))
        // toolbar
        ToolbarHelper(this).setTitle("发票详情") {
            finish()
        }
        var i = 0

        files.forEach {
            i++
            val view = LayoutInflater.from(this).inflate(R.layout.item_ll_invoice_pdf, null)
            val pdfView = view.findViewById(R.id.invoice_pdf_pdf_view) as PDFView
            val tbvShare = view.findViewById(R.id.invoice_pdf_tbv_share) as TextBorderView
            loadPdf(pdfView, it)
            // The listener keeps its own file, so each button shares the address for its own PDF.
            tbvShare.setOnClickListener(FileShareClickListener(it,this))
            invoice_pdf_ll_contain.addView(view)
        }
    }

    // Returns the first address containing the given file name, or "" if none matches
    private fun matchAddress(name: String): String {
        if (addresses.isNotEmpty() && StringUtils.isNotEmpty(name)) {
            addresses.forEach {
                if (it.contains(name)) {
                    return it
                }
            }
        }
        return ""
    }

    /**
     * Opens on page 0 and snaps one page at a time along the horizontal swipe.
     */
    private fun loadPdf(pdfView: PDFView, it: File) {
        pdfView.fromFile(it)
                .defaultPage(0)
                .enableSwipe(true)
                .enableDoubletap(true)
                .swipeHorizontal(true)
                .enableAnnotationRendering(true)
                .pageSnap(true)
                .autoSpacing(true)
                .pageFling(true)
                .load()
    }


    /**
     * A nested class, not inner, so it takes the activity explicitly; being declared inside it, it
     * can still read the private dialog and matchAddress.
     */
    class FileShareClickListener(private val file: File, private val activity: InvoicePDFActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            // matchAddress runs again in each branch below, so a click scans the address list
            // twice.
            if (StringUtils.isNotEmpty(activity.matchAddress(file.name))) {
                // The dialog is built on the first click that finds an address. Later clicks from
                // any item reuse it with their own file's address.
                if (activity.dialog == null) {
                    activity.dialog = ShareDialog(activity, activity.matchAddress(file.name))
                } else {
                    activity.dialog?.setShareData(activity.matchAddress(file.name), null, null)
                }
                activity.dialog?.show()
            } else {
                ToastUtils.show(activity, "暂无链接")
            }
        }
    }

    /**
     * Null until the first share click that finds an address; after that one dialog serves every
     * item.
     */
    private var dialog: ShareDialog? = null

}
