package com.elrevex.enterprisehouse100.invoice.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.github.barteksc.pdfviewer.PDFView;
import com.elrevex.enterprisehouse100.R;
import com.elrevex.enterprisehouse100.activity.BaseActivity;
import com.elrevex.enterprisehouse100.view.ToolbarHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * 预览已下载的电子发票 PDF（extra "file_list"），每个文件一页视图，上下排列
 */
public class PdfPreviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableSwipeBack();
        setContentView(R.layout.activity_pdf_preview);
        new ToolbarHelper(this).setTitle("发票预览", this);

        @SuppressWarnings("unchecked")
        ArrayList<File> files = (ArrayList<File>) getIntent().getSerializableExtra("file_list");
        LinearLayout container = (LinearLayout) findViewById(R.id.pdf_preview_ll_contain);
        if (files == null) {
            return;
        }
        for (File file : files) {
            View view = LayoutInflater.from(this).inflate(R.layout.item_pdf_preview, container, false);
            PDFView pdfView = (PDFView) view.findViewById(R.id.pdf_preview_pdf_view);
            pdfView.fromFile(file)
                    .defaultPage(0)
                    .enableSwipe(true)
                    .enableDoubletap(true)
                    .load();
            container.addView(view);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_iv_left) {
            finish();
        }
    }
}
