// Stand-in for android-pdf-viewer's PDFView (com.github.barteksc.pdfviewer), which is not served and
// renders with native pdfium. This one renders no page: it shows the file's name, the page shown and the
// page count, read from the file's page objects.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String fileName = "";
    private int pageCount;
    private int currentPage;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    private void load(Configurator configurator) {
        fileName = configurator.file.getName();
        // The page count comes from counting page-object markers in the file's raw bytes, unlike
        // the library, which takes it from pdfium's parse of the document.
        pageCount = countPages(configurator.file);
        currentPage = Math.max(0, Math.min(configurator.defaultPage, pageCount - 1));
        invalidate();
    }

    /** Counts the page objects of the file; 0 when it cannot be read. */
    private static int countPages(File file) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            Matcher matcher = PAGE_OBJECT.matcher(new String(bytes, StandardCharsets.ISO_8859_1));
            int count = 0;
            while (matcher.find()) {
                count++;
            }
            return count;
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        canvas.drawText(fileName, x, y, textPaint);
        if (pageCount > 0) {
            canvas.drawText((currentPage + 1) + " / " + pageCount, x, y + textPaint.getTextSize() * 1.5f, textPaint);
        }
    }

    /** The settings of one load; load() applies them. Swipe, zoom and snapping have no effect here. */
    public class Configurator {
        private final File file;
        private int defaultPage;
        private boolean enableSwipe = true;
        private boolean enableDoubletap = true;
        private boolean swipeHorizontal;
        private boolean enableAnnotationRendering;
        private boolean autoSpacing;
        private boolean pageSnap;
        private boolean pageFling;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            this.enableDoubletap = enableDoubletap;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enableAnnotationRendering) {
            this.enableAnnotationRendering = enableAnnotationRendering;
            return this;
        }

        public Configurator autoSpacing(boolean autoSpacing) {
            this.autoSpacing = autoSpacing;
            return this;
        }

        public Configurator pageSnap(boolean pageSnap) {
            this.pageSnap = pageSnap;
            return this;
        }

        public Configurator pageFling(boolean pageFling) {
            this.pageFling = pageFling;
            return this;
        }

        /**
         * The load runs here at once on the calling thread, unlike the library, which decodes the
         * document in a background task before pages appear.
         */
        public void load() {
            PDFView.this.load(this);
        }
    }
}
