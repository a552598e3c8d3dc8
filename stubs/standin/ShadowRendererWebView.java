/*
 * Stand-in for the WebView's renderer, which Robolectric's WebView lacks: a loaded page fires its
 * page-load events (onPageStarted, onPageFinished), capturePicture() returns a picture of the page
 * (a fixed page width, a height that follows the HTML's lines of text), and
 * createPrintDocumentAdapter returns a print adapter for that page. Listed in robolectric.properties.
 */
package standin;

import android.graphics.Picture;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowRendererWebView extends ShadowWebView {
    /** Layout width of a page in a wide viewport without a viewport tag. */
    public static final int PAGE_WIDTH = 980;
    /** Height of one laid-out line of text. */
    public static final int LINE_HEIGHT = 24;

    @Implementation
    protected static void enableSlowWholeDocumentDraw() {
        // the stand-in always captures the whole document
    }

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // The page-load callbacks fire at once, before the load; a real WebView fires them later.
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    protected Picture capturePicture() {
        Picture picture = new Picture();
        // Returns a blank picture, PAGE_WIDTH wide and LINE_HEIGHT per text line; a real WebView
        // draws the rendered page.
        picture.beginRecording(PAGE_WIDTH, LINE_HEIGHT * lines(getLastLoadDataWithBaseURL().data));
        picture.endRecording();
        return picture;
    }

    /** Lines with text, a line ending at each line break, closed block element or new line. */
    private static int lines(String html) {
        int lines = 0;
        for (String line : html.split("(?i)<br\\s*/?>|</(p|div|tr|li|h[1-6])>|\n")) {
            if (!line.replaceAll("<[^>]*>", "").trim().isEmpty()) lines++;
        }
        return Math.max(1, lines);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new PageAdapter(documentName, capturePicture());
    }

    /** Prints the captured page as a one-page PDF document under the given name. */
    public static class PageAdapter extends PrintDocumentAdapter {
        public final String documentName;
        public final Picture page;

        PageAdapter(String documentName, Picture page) {
            this.documentName = documentName;
            this.page = page;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel,
                LayoutResultCallback callback, Bundle extras) {
            callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).setPageCount(1).build(), true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
                WriteResultCallback callback) {
            PdfDocument pdf = new PdfDocument();
            PdfDocument.Page pdfPage = pdf.startPage(new PdfDocument.PageInfo.Builder(page.getWidth(), page.getHeight(), 1).create());
            page.draw(pdfPage.getCanvas());
            pdf.finishPage(pdfPage);
            try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                pdf.writeTo(out);
                callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
            } catch (IOException e) {
                callback.onWriteFailed(e.getMessage());
            } finally {
                pdf.close();
            }
        }
    }
}
