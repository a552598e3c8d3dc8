/*
 * Stand-in for PdfDocument's native part (the platform's PDF writer), which Robolectric lacks: it
 * shadows only the native methods, so that PdfDocument's own code runs. It keeps the pages that are
 * started and finished, with their sizes, and writes a minimal PDF of them, one blank page each.
 * Listed in robolectric.properties.
 */
package standin;

import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final Map<Long, ShadowPdfDocument> documents = new HashMap<>();
    private static long lastPointer;
    private final List<int[]> pages = new ArrayList<>();
    private int[] page;

    @Implementation
    protected long nativeCreateDocument() {
        documents.put(++lastPointer, this);
        return lastPointer;
    }

    @Implementation
    protected static long nativeStartPage(long document, int pageWidth, int pageHeight, int contentLeft,
            int contentTop, int contentRight, int contentBottom) {
        // Only the page size is kept; the content-rectangle arguments are ignored, whereas the
        // platform's writer uses them to place the page's content.
        documents.get(document).page = new int[] {pageWidth, pageHeight};
        return document;
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        pages.add(page);
        page = null;
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add(null);
        for (int[] size : pages) {
            kids.append(kids.length() > 0 ? " " : "").append(objects.size() + 1).append(" 0 R");
            objects.add("<< /Type /Page /Parent 2 0 R /Resources << >> /MediaBox [0 0 " + size[0] + " " + size[1] + "] >>");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");

        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    @Implementation
    protected void nativeClose(long document) {
        documents.remove(document);
    }
}
