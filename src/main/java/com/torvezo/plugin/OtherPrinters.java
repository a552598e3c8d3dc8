/*
 * Connects JavaScript calls to a separate Android printing app and can also produce a PDF. As in
 * the other printer plugin, print_configure returns the chosen printer's details, startService
 * binds the app's service, and print_bill renders HTML offscreen, captures it after 1.5 seconds
 * and draws it into a bitmap sized from the size text. Size texts such as Two, Three or Four send
 * a JPEG path to the service with what code 112. The PRINT_PDF, SAVE_PDF and PRINT_PDF_ONLY modes
 * write bill.pdf and/or hand the WebView to the system print service. ActivityHandler keeps only a
 * weak reference to the plugin and shows the RESPONSE text from each reply as a toast.
 */
package com.torvezo.plugin;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.gofrugal.SellSmart.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherPrinters extends CordovaPlugin {

    /**
     * Given to the service as replyTo; replies reach handleResponse through ActivityHandler.
     */
    private final Messenger mActivityMessenger = new Messenger(new ActivityHandler(this));
    private WebView webview;
    private ProgressDialog pd;
    /**
     * Kept as fields so the UI-thread runnable and the WebViewClient callbacks can read the latest
     * print_bill values.
     */
    private String printer_inch = "", content = "";
    private String package_name = "com.talvenia.gofrugalprinters";
    private String class_name = "com.talvenia.gofrugalprinters.BluetoothActivity";
    private String service_name = "com.talvenia.gofrugalprinters.GPrinterService";
    /**
     * Has a component only after startService; onStart uses that to decide whether to rebind, and
     * Destroy replaces it with an empty intent.
     */
    private Intent service_intent = new Intent();
    private Messenger mBoundServiceMessenger;
    /**
     * Set and cleared by the connection callbacks and cleared on unbind; printbill and Destroy
     * check it.
     */
    private boolean mServiceConnected = false;
    /**
     * The most recent execute callback; onActivityResult answers through it.
     */
    private CallbackContext PUBLIC_CALLBACKS = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Must run before any WebView is created so the capture covers the whole page rather
            // than only the visible part.
            WebView.enableSlowWholeDocumentDraw();
        }
        PUBLIC_CALLBACKS = callbackContext;

        if (action.equals("print_configure")) {
            Intent intent = new Intent().setComponent(new ComponentName(package_name, class_name));
            // Request code 1; the result is handled in onActivityResult.
            cordova.startActivityForResult(this, intent, 1);
            return true;

        } else if (action.equals("print_bill")) {

            // Arguments in order: size or PDF mode text, then HTML; a missing index makes
            // getString throw out of execute.
            printer_inch = args.getString(0);
            content = args.getString(1);

            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The WebView has to be created on the UI thread.
                    createbillimage(content);
                }
            });
            return true;

        } else if (action.equals("startService")) {
            service_intent.setComponent(new ComponentName(package_name, service_name));
            cordova.getActivity().startService(service_intent);
            // startService keeps the service running apart from the binding, and BIND_AUTO_CREATE
            // creates it if needed.
            cordova.getActivity().bindService(service_intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            return true;

        } else if (action.equals("Destroy")) {
            // Without a connected service nothing is stopped, and the action still returns true.
            if (mServiceConnected)
                Destroy();
            return true;
        }

        // false tells Cordova the action is unknown.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK answers the callback; a null extra removes its key from the JSON instead
        // of storing it.
        if (resultCode == cordova.getActivity().RESULT_OK) {
            JSONObject json = new JSONObject();
            try {
                json.put("printer_name", data.getStringExtra("printer_name"));
                json.put("mac_address", data.getStringExtra("mac_address"));
                json.put("printer_inch", data.getStringExtra("printer_inch"));
                json.put("vendor", data.getStringExtra("vendor"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            PUBLIC_CALLBACKS.success(json);
        }
    }

    /**
     * onServiceDisconnected runs only when the service process is lost, not after this plugin
     * unbinds.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            mBoundServiceMessenger = null;
            mServiceConnected = false;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mBoundServiceMessenger = new Messenger(service);
            mServiceConnected = true;
        }
    };

    private void createbillimage(final String html) {
        webview = new WebView(this.cordova.getActivity());
        webview.setInitialScale(100);
        webview.getSettings().setUseWideViewPort(true);

        webview.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
        webview.setWebViewClient(new WebViewClient() {

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    pd = new ProgressDialog(webView.getContext());
                    pd.setTitle("Please wait");
                    // Any size text containing PDF selects the PDF message, so all three PDF modes
                    // show it.
                    if (printer_inch.contains("PDF"))
                        pd.setMessage("PDF getting ready...");
                    else
                        pd.setMessage("Printing...");
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.show();

                    super.onPageStarted(view, url, favicon);
                } catch (Exception ex) {
                    Log.d("PrinterLog", "exception onPageStarted   " + ex);
                }
            }

            public void onPageFinished(WebView view, String url) {

                // The delay gives the page time to lay out; the Handler posts back to the UI
                // thread, where onPageFinished runs.
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        Picture picture = webview.capturePicture();
                        int img_width = picture.getWidth();
                        // Widths in dots: Two 384, Three 576, Four 768; PDF uses 793 to match the
                        // PDF page width. Any other text keeps the page width.
                        if (printer_inch.contains("Three"))
                            img_width = 576;
                        else if (printer_inch.contains("Two"))
                            img_width = 384;
                        else if (printer_inch.contains("Four"))
                            img_width = 768;
                        else if (printer_inch.contains("PDF"))
                            img_width = 793;

                        // The picture is drawn from the top left, so a Four-inch bill with a page
                        // 1200 high becomes 768 by 1200, and any wider content is cut off.
                        Bitmap newBitmap = Bitmap.createBitmap(img_width, picture.getHeight(), Bitmap.Config.ARGB_8888);

                        Canvas canvas = new Canvas(newBitmap);
                        picture.draw(canvas);

                        File sdCard = Environment.getExternalStorageDirectory();

                        // invoice.jpg is written only in the non-PDF branch and is overwritten on
                        // every print.
                        File imageFile = new File(sdCard + File.separator + "invoice.jpg");
                        // Mode names are compared exactly, ignoring case; a text such as PDF_A
                        // contains PDF but matches none of them, so nothing is produced, though
                        // the dialog is still dismissed.
                        if (printer_inch.contains("PDF")) {
                            if (printer_inch.equalsIgnoreCase("PRINT_PDF")) {
                                createPdf(newBitmap);
                                // Printing uses the WebView itself, not the bitmap or bill.pdf.
                                printPDF(webview);
                            } else if (printer_inch.equalsIgnoreCase("SAVE_PDF")) {
                                createPdf(newBitmap);
                                Toast.makeText(cordova.getActivity().getApplicationContext(), "PDF saved", Toast.LENGTH_SHORT).show();
                            } else if (printer_inch.equalsIgnoreCase("PRINT_PDF_ONLY")) {
                                printPDF(webview);
                            }
                            // savebillimage dismisses the dialog in the other branch.
                            pd.dismiss();
                        } else
                            savebillimage(newBitmap, imageFile);

                    }
                }, 1500);
            }
        });
    }

    /**
     * Sends the print only when the JPEG was written, and dismisses the dialog either way.
     */
    public void savebillimage(Bitmap bmp, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            // The stream is closed before sending, so the service reads a complete file; a write
            // failure skips the print and shows a toast.
            printbill(file.getPath());
        } catch (IOException e) {
            Toast.makeText(cordova.getActivity(), "saving problem", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        // pd was created in onPageStarted for this load.
        pd.dismiss();
    }

    /**
     * Below API 19 nothing is written.
     */
    private void createPdf(Bitmap newBitmap) {
        //for api level 19 & above
        if (Build.VERSION.SDK_INT >= 19) {
            DisplayMetrics dm = new DisplayMetrics();
            cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            PdfDocument pdfdocument = new PdfDocument();

            // One page 793 points wide and at least 600 high, tall enough for the whole bitmap,
            // which is drawn at its own size from the top left.
            PdfDocument.PageInfo pageinfo = new PdfDocument.PageInfo.Builder(793, Math.max(600, newBitmap.getHeight()), 1).create();
            // The page height is the taller of 600 and the bitmap's height; for example, a bitmap
            // 450 high gives a page 793 by 600.
            PdfDocument.Page page = pdfdocument.startPage(pageinfo);

            // The page is filled white first, so any area the bitmap does not cover stays white.
            Canvas canvas = page.getCanvas();
            Paint paint = new Paint();
            paint.setColor(Color.parseColor("#ffffff"));
            canvas.drawPaint(paint);


            Bitmap bitmap = Bitmap.createScaledBitmap(newBitmap, newBitmap.getWidth(), newBitmap.getHeight(), true);
            paint.setColor(Color.BLUE);
            // Drawn at the origin with no Paint.
            canvas.drawBitmap(bitmap, 0, 0, null);
            pdfdocument.finishPage(page);

            File sdCard = Environment.getExternalStorageDirectory();
            // A fixed name, so each run overwrites bill.pdf.
            File file = new File(sdCard + File.separator + "bill.pdf");
            // try-with-resources closes the stream even when writeTo fails; the document is closed
            // in either case.
            try (FileOutputStream out = new FileOutputStream(file)) {
                pdfdocument.writeTo(out);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(cordova.getActivity(), "saving PDF problem", Toast.LENGTH_SHORT).show();
            }
            pdfdocument.close();
        }
    }

    /**
     * The print framework needs API 19; on Lollipop and above the adapter carries the document
     * name BILL, while KitKat uses the overload without a name.
     */
    private void printPDF(WebView webview) {
        if (Build.VERSION.SDK_INT >= 19) {
            PrintManager printManager = (PrintManager) cordova.getActivity().getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                printAdapter = webview.createPrintDocumentAdapter("BILL");
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                printAdapter = webview.createPrintDocumentAdapter();

            // The job name comes from the app_name string resource followed by a fixed suffix.
            String jobName = cordova.getActivity().getString(R.string.app_name) + " Print Test";
            // With no print service or adapter, no job is started and no message is shown.
            if (printManager != null && printAdapter != null) {
                // Default attributes leave paper and layout to the system print dialog.
                printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
            }
        }
    }

    private void printbill(String img_path) {
        // When not connected, the image is written but never sent.
        if (mServiceConnected) {
            try {
                // The service answers with the same code 112, which ActivityHandler watches for.
                Message message = Message.obtain(null, 112);
                message.replyTo = mActivityMessenger;
                Bundle b = new Bundle();
                b.putString("img_path", img_path);
                message.setData(b);
                mBoundServiceMessenger.send(message);
            } catch (RemoteException e) {
                // Shown when sending to the service fails.
                Toast.makeText(cordova.getActivity().getApplicationContext(), "service unavailable", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mServiceConnected) {
            // The flag is cleared here because unbinding does not call onServiceDisconnected.
            cordova.getActivity().unbindService(mServiceConnection);
            mServiceConnected = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds again what onStop unbound; Destroy forgets the service
        if (service_intent.getComponent() != null)
            cordova.getActivity().bindService(service_intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    void handleResponse(Bundle data) {
        // Shows the service's RESPONSE text from the reply bundle.
        Toast.makeText(cordova.getActivity().getApplicationContext(), data.getString("RESPONSE"), Toast.LENGTH_SHORT).show();
    }

    private void Destroy() {
        service_intent.setComponent(new ComponentName(package_name, service_name));
        // The service is stopped and then unbound; it ends only once it is both stopped and
        // unbound.
        cordova.getActivity().stopService(service_intent);
        cordova.getActivity().unbindService(mServiceConnection);
        mServiceConnected = false;
        // An empty intent has no component, so onStart will not bind again.
        service_intent = new Intent();
    }

    /**
     * A static class with a weak reference, so messages still queued do not keep the plugin from
     * being collected.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<OtherPrinters> plugin;

        ActivityHandler(OtherPrinters plugin) {
            this.plugin = new WeakReference<>(plugin);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only code 112 is passed to the plugin; every message, including 112, then goes to
            // the default handling.
            if (msg.what == 112)
                plugin.get().handleResponse(msg.getData());

            super.handleMessage(msg);
        }

    }
}
