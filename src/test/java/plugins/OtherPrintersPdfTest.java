package plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.ShadowPrintSpooler;
import standin.ShadowRendererWebView;

/** OtherPrinters' PDF modes, chosen by the size text of print_bill. */
public class OtherPrintersPdfTest extends CordovaHost {

    private File printPdf(String mode) throws Exception {
        return printPdf(mode, PrinterPluginsTest.BILL);
    }

    /**
     * The spooler's job list is static, so it is cleared first. render then runs the page load and
     * its capture delay before the file is looked for.
     */
    private File printPdf(String mode, String bill) throws Exception {
        ShadowPrintSpooler.reset();
        exec("OtherPrinters", "print_bill", mode, bill);
        render();
        return new File(Environment.getExternalStorageDirectory(), "bill.pdf");
    }

    private static void assertOnePagePdf(File pdf, int height) throws Exception {
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII);
        assertTrue(text, text.startsWith("%PDF-") && text.endsWith("%%EOF\n"));
        assertTrue(text, text.contains("/Count 1 "));
        // Only the height varies between cases. The three-line bill gives 600 even though its
        // captured picture is just 3 × 24 = 72 high.
        assertTrue(text, text.contains("/MediaBox [0 0 793 " + height + "]"));
    }

    private static void assertOneBillPrintJob() {
        List<ShadowPrintSpooler.Job> jobs = ShadowPrintSpooler.jobs();
        assertEquals(1, jobs.size());
        assertEquals("Bill Printer Print Test", jobs.get(0).name);
        assertEquals("BILL", ((ShadowRendererWebView.PageAdapter) jobs.get(0).adapter).documentName);
    }

    @Test
    public void savePdfWritesTheBillPdf() throws Exception {
        assertOnePagePdf(printPdf("SAVE_PDF"), 600);
        assertEquals("PDF saved", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), ShadowPrintSpooler.jobs());
    }

    @Test
    public void printPdfWritesTheBillPdfAndPrintsThePage() throws Exception {
        assertOnePagePdf(printPdf("PRINT_PDF"), 600);
        assertOneBillPrintJob();
    }

    @Test
    public void printPdfOnlyPrintsThePage() throws Exception {
        // PRINT_PDF_ONLY leaves no bill.pdf behind, only the print job.
        assertFalse(printPdf("PRINT_PDF_ONLY").exists());
        assertOneBillPrintJob();
    }

    @Test
    public void savePdfKeepsABillTallerThanThePage() throws Exception {
        String bill = "<html><body>" + "<p>Tea x1 20.00</p>".repeat(30) + "</body></html>";
        assertOnePagePdf(printPdf("SAVE_PDF", bill), 30 * ShadowRendererWebView.LINE_HEIGHT);
    }
}
