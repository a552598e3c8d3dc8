package plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ShadowRendererWebView;
import standin.VendorPrintService;

/** Configure, print service and print bill of the seven printer plugins, from the table in JOBS.md. */
public class PrinterPluginsTest extends CordovaHost {
    static final String BILL = "<html><body><h3>Bill 42</h3><p>Tea x2 40.00</p><p>Total 40.00</p></body></html>";
    static final int BILL_HEIGHT = 3 * ShadowRendererWebView.LINE_HEIGHT;
    static final int PAGE = ShadowRendererWebView.PAGE_WIDTH;

    /** One plugin: its feature and actions, the vendor app's components, and what a print gives. */
    static final class Printer {
        /**
         * Holds the Cordova feature name and its action names; start and stop are null where the
         * plugin has none. The rest are the vendor package, the simple class names of its screen
         * and service, the image file under external storage, and the data key that holds the
         * image path in a request.
         */
        final String feature, configure, start, stop, print, app, screen, service, file, pathKey;
        /** The reply the plugin reads: "result" (or "disconnect"), "RESPONSE", or STATUS with RESPONSE. */
        final String reply;
        /**
         * The what of the Message the plugin sends to the service for one print.
         */
        final int code;
        /**
         * Whether print takes a printer name before the size text.
         */
        final boolean named;
        /** Printer name (when the plugin takes one), size text, and the bill width they give. */
        final Object[][] widths;

        Printer(String feature, String configure, String start, String stop, String print, String app,
                String screen, String service, String file, int code, String pathKey, boolean named,
                String reply, Object[]... widths) {
            this.feature = feature;
            this.configure = configure;
            this.start = start;
            this.stop = stop;
            this.print = print;
            this.app = app;
            this.screen = screen;
            this.service = service;
            this.file = file;
            this.code = code;
            this.pathKey = pathKey;
            this.named = named;
            this.reply = reply;
            this.widths = widths;
        }

        /**
         * The service class sits in the app's package, so app "a.b" with service "S" gives
         * component a.b/a.b.S.
         */
        ComponentName service() {
            return new ComponentName(app, app + "." + service);
        }

        /**
         * A named row {"NGX:01","Three",576} gives NGX:01, Three, BILL. An unnamed row
         * {null,"Three",384} drops the null and gives Three, BILL.
         */
        Object[] printArgs(Object[] width) {
            return named ? new Object[] {width[0], width[1], BILL} : new Object[] {width[1], BILL};
        }

        /** The toast that shows the print service's reply to a printed image. */
        String toast(String printed) {
            // STATUS plugins show a fixed text; the others show the service's reply text, which
            // the caller passes in as expected.
            return reply.equals("STATUS") ? "Printed Successfully" : printed;
        }
    }

    /**
     * One vendor package serves both NGX plugins.
     */
    static final String NGX = "com.gofrugal.admin.gofrugal_ngx";
    /**
     * Order matters: tests pick TSCPrinter, TVSPrinter and MelneLia by indices 2, 5 and 6.
     * LegacyNGXPrinter alone has no start or stop action and saves to service.jpg.
     */
    static final List<Printer> PRINTERS = List.of(
            new Printer("LegacyNGXPrinter", "print_configure", null, null, "print_bill", NGX, "MainActivity",
                    "Printing", "service.jpg", 1000, "img_path", true, "result",
                    new Object[] {"NIX-58", "Two", PAGE}, new Object[] {"NGX:01", "Three", 576}, new Object[] {"NGX", "Two", 384},
                    new Object[] {"NGX", "3 inch", PAGE}),
            new Printer("NGXPrinter", "print_configure", "startService", "Destroy", "print_bill", NGX, "MainActivity",
                    "Printing", "invoice.jpg", 1000, "img_path", true, "result",
                    new Object[] {"NIX-58", "Two", PAGE}, new Object[] {"NGX:01", "Three", 576}, new Object[] {"NGX", "Two", 384},
                    new Object[] {"NGX", "3 inch", PAGE}),
            new Printer("TSCPrinter", "print_configure", "startService", "Destroy", "print_bill",
                    "com.gofrugal.admin.gofrugal_tsc", "MainActivity", "Printing", "invoice.jpg", 1000, "img_path", true, "result",
                    new Object[] {"BTS-01", "Two", PAGE}, new Object[] {"TSC:01", "Three", 576}, new Object[] {"TSC", "Two", 384},
                    new Object[] {"TSC", "3 inch", PAGE}),
            new Printer("RugtekPrinter", "print_configure", "startService", "Destroy", "print_bill",
                    "com.gofrugal.printer.rugtek.gofrugalrugtekprinter", "MainActivity", "RugtekPrintService", "invoice.jpg",
                    112, "img_path", false, "RESPONSE", new Object[] {null, "Three", 384}),
            new Printer("OtherPrinters", "print_configure", "startService", "Destroy", "print_bill",
                    "com.talvenia.gofrugalprinters", "BluetoothActivity", "GPrinterService", "invoice.jpg", 112, "img_path",
                    false, "RESPONSE", new Object[] {null, "Three", 576}, new Object[] {null, "Two", 384}, new Object[] {null, "Four", 768},
                    new Object[] {null, "3 inch", PAGE}),
            new Printer("TVSPrinter", "configure", "startService", "destroy", "printbill",
                    "tvsprinter.library.gofrugal.com.androidtvsprinter", "MainActivity", "TvsPrintService", "invoice.jpg",
                    101, "IMAGE_LOCATION", false, "STATUS", new Object[] {null, "Three", 500}, new Object[] {null, "Two", 384},
                    new Object[] {null, "3 inch", PAGE}),
            new Printer("MelneLia", "Configure", "startService", "Destroy", "printbill", "com.gofrugal.library.printer",
                    "MainActivity", "EpsonPrintService", "invoice.jpg", 101, "IMAGE_LOCATION", false, "STATUS",
                    new Object[] {null, "Three", 500}, new Object[] {null, "Two", 384}, new Object[] {null, "3 inch", PAGE}));

    private ShadowApplication app() {
        return shadowOf(activity.getApplication());
    }

    /**
     * Makes a bindService to the printer's service component connect to a fresh VendorPrintService
     * through its Messenger's binder. Nothing binds until the plugin asks.
     */
    private VendorPrintService bindVendorService(Printer printer) {
        VendorPrintService service = new VendorPrintService();
        app().setComponentNameAndServiceForBindService(printer.service(), new Messenger(service).getBinder());
        return service;
    }

    /** Binds the vendor service and, for plugins with a start action, starts it as an app would first. */
    private VendorPrintService startVendorService(Printer printer) throws Exception {
        VendorPrintService service = bindVendorService(printer);
        if (printer.start != null) exec(printer.feature, printer.start);
        // Robolectric delivers service connections on the main looper, so idling lets the
        // connection complete before any print.
        idle();
        return service;
    }

    @Test
    public void configureAnswersThePrinterChosenOnTheVendorScreen() throws Exception {
        for (Printer printer : PRINTERS) {
            String cancelled = exec(printer.feature, printer.configure);
            ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(printer.feature, new ComponentName(printer.app, printer.app + "." + printer.screen),
                    screen.intent.getComponent());
            shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, new Intent());
            assertEquals(printer.feature, List.of(), answers(cancelled));

            String chosen = exec(printer.feature, printer.configure);
            screen = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("printer_name", "Counter 1").putExtra("mac_address", "00:11:22:33:44:55")
                    .putExtra("printer_inch", "Three").putExtra("vendor", printer.feature));
            List<String> answer = answers(chosen);
            assertEquals(printer.feature, 1, answer.size());
            JSONObject json = new JSONObject(answer.get(0).substring(2));
            assertEquals(printer.feature, "Counter 1|00:11:22:33:44:55|Three|" + printer.feature,
                    json.getString("printer_name") + "|" + json.getString("mac_address") + "|"
                            + json.getString("printer_inch") + "|" + json.getString("vendor"));
        }
    }

    @Test
    public void printServiceIsStartedBoundStoppedAndUnbound() throws Exception {
        // Counts connections still open across printers. LegacyNGXPrinter has no stop, so its
        // connection stays, and each later plugin goes to 2 and back to 1.
        int bound = 0;
        for (Printer printer : PRINTERS) {
            bindVendorService(printer);
            if (printer.start != null) {
                exec(printer.feature, printer.start);
            } else {
                // Without a start action, the first print is what starts and binds the service.
                exec(printer.feature, printer.print, printer.printArgs(printer.widths[0]));
            }
            idle();
            assertEquals(printer.feature, printer.service(), app().getNextStartedService().getComponent());
            assertEquals(printer.feature, ++bound, app().getBoundServiceConnections().size());
            // Clearing the list lets the next printer's getNextStartedService see its own start.
            app().clearStartedServices();
            if (printer.stop != null) {
                exec(printer.feature, printer.stop);
                Intent stopped = app().getNextStoppedService();
                assertNotNull(printer.feature, stopped);
                assertEquals(printer.feature, printer.service(), stopped.getComponent());
                assertEquals(printer.feature, --bound, app().getBoundServiceConnections().size());
            }
        }
        // Stopping the activity unbinds whatever is still bound. Six stop actions plus
        // LegacyNGXPrinter's remaining connection make 7 unbinds, one per printer.
        controller.pause().stop();
        assertEquals(PRINTERS.size(), app().getUnboundServiceConnections().size());
    }

    @Test
    public void printSavesTheBillImageAndShowsTheServicesReply() throws Exception {
        for (Printer printer : PRINTERS) {
            VendorPrintService service = startVendorService(printer);
            for (Object[] width : printer.widths) {
                // Toasts accumulate over the whole test, so the count is compared with its value
                // before this print.
                int toasts = ShadowToast.shownToastCount();
                exec(printer.feature, printer.print, printer.printArgs(width));
                render();

                String what = printer.feature + " " + width[0] + " " + width[1];
                File image = new File(Environment.getExternalStorageDirectory(), printer.file);
                BitmapFactory.Options size = new BitmapFactory.Options();
                // Decoding bounds only reads the saved image's size, without loading its pixels.
                size.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(image.getPath(), size);
                // For example, TSCPrinter's row {"TSC:01","Three",576} expects 576x72.
                assertEquals(what, (int) width[2] + "x" + BILL_HEIGHT, size.outWidth + "x" + size.outHeight);

                // Each print adds one request, so the last one is this print's.
                Message request = service.requests.get(service.requests.size() - 1);
                assertEquals(what, printer.code, request.what);
                assertEquals(what, image.getPath(), request.getData().getString(printer.pathKey));
                assertEquals(what, toasts + 1, ShadowToast.shownToastCount());
                // For that TSC row the expected toast is "Printed invoice.jpg (576x72)".
                assertEquals(what, printer.toast("Printed " + printer.file + " (" + width[2] + "x" + BILL_HEIGHT + ")"),
                        ShadowToast.getTextOfLatestToast());
            }
            // There is one request per print, and starting the service adds none.
            assertEquals(printer.feature, printer.widths.length, service.requests.size());
        }
    }

    @Test
    public void anImageThatCannotBeSavedIsReportedAndNotSent() throws Exception {
        for (Printer printer : PRINTERS) {
            // A directory in place of the image file makes the plugin's write fail.
            File image = new File(Environment.getExternalStorageDirectory(), printer.file);
            // Several printers share invoice.jpg, so after the first one mkdirs returns false and
            // the existing directory satisfies the check.
            assertTrue(image.mkdirs() || image.isDirectory());
            VendorPrintService service = startVendorService(printer);
            int toasts = ShadowToast.shownToastCount();
            exec(printer.feature, printer.print, printer.printArgs(printer.widths[0]));
            render();

            assertEquals(printer.feature, toasts + 1, ShadowToast.shownToastCount());
            assertEquals(printer.feature, "saving problem", ShadowToast.getTextOfLatestToast());
            // A failed save sends nothing to the service.
            assertEquals(printer.feature, List.of(), service.requests);
            // getLatestDialog must not be null here, so the plugin has shown a dialog, and it must
            // be dismissed after the failure.
            assertFalse(printer.feature, ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void printBeforeStartServiceOnlySavesTheImage() throws Exception {
        // These are TSCPrinter and MelneLia, printed with their service registered but no start
        // action run.
        for (Printer printer : List.of(PRINTERS.get(2), PRINTERS.get(6))) {
            VendorPrintService service = bindVendorService(printer);
            exec(printer.feature, printer.print, printer.printArgs(printer.widths[0]));
            render();

            // The image is still written even though nothing is sent.
            assertTrue(printer.feature, new File(Environment.getExternalStorageDirectory(), "invoice.jpg").isFile());
            assertEquals(printer.feature, List.of(), service.requests);
            // No toast appears at all, neither a reply nor an error.
            assertEquals(printer.feature, 0, ShadowToast.shownToastCount());
            assertFalse(printer.feature, ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void tvsPrintBeforeStartServiceBindsAndSendsOnceConnected() throws Exception {
        // Index 5 is TVSPrinter; no startService runs first.
        VendorPrintService service = bindVendorService(PRINTERS.get(5));
        exec("TVSPrinter", "printbill", "Two", BILL);
        render();

        // Unlike TSCPrinter and MelneLia, the print itself connects and then sends exactly one
        // request.
        assertEquals(1, service.requests.size());
        assertEquals("Printed Successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printAfterTheAppStopsAndStartsAgainReachesTheService() throws Exception {
        for (Printer printer : PRINTERS) {
            VendorPrintService service = startVendorService(printer);
            // Stopping the activity unbinds the service. restart, resume and idle then let the
            // plugin connect again before printing.
            controller.pause().stop();
            controller.restart().resume();
            idle();
            exec(printer.feature, printer.print, printer.printArgs(printer.widths[0]));
            render();
            // The same VendorPrintService gets exactly one request, so the print reached it over
            // the new connection.
            assertEquals(printer.feature, 1, service.requests.size());
        }
    }
}
