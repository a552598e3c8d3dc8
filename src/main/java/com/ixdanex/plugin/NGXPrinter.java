/*
 * Connects JavaScript calls to a separate Android app that handles printing. The print_configure
 * action opens that app's activity and returns the chosen printer's details. The startService
 * action starts and binds its service. The print_bill action renders the given HTML in an
 * offscreen WebView on the UI thread and captures it 1.5 seconds after the page finishes loading.
 * The capture is drawn into a bitmap sized for the printer, written as a JPEG to external storage,
 * and its path is sent to the bound service in a message with what code 1000. The service's
 * replies reach ActivityHandler and are shown as toasts; onStop and onStart unbind and rebind the
 * service around the activity lifecycle.
 */
package com.ixdanex.plugin;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NGXPrinter extends CordovaPlugin {

    /**
     * Sent to the service as replyTo on every print message, so the service's replies arrive in
     * ActivityHandler.
     */
    private final Messenger mActivityMessenger = new Messenger(new ActivityHandler());
    private WebView webview;
    private ProgressDialog pd;
    /**
     * Hold the print_bill arguments so the runnable posted to the UI thread can read them after
     * execute has returned.
     */
    private String printer_inch = "", content = "", printer_name = "";
    private String img_path = "";
    /**
     * Package, activity and service of the printing app; startService and Destroy build their
     * ComponentName from these.
     */
    private String package_name = "com.gofrugal.admin.gofrugal_ngx";
    private String class_name = "com.gofrugal.admin.gofrugal_ngx.MainActivity";
    private String service_name = "com.gofrugal.admin.gofrugal_ngx.Printing";
    /**
     * Has a component only after startService; onStart rebinds only when a component is set, and
     * Destroy replaces the intent with an empty one so later starts do not rebind.
     */
    private Intent service_intent = new Intent();
    private Messenger mBoundServiceMessenger;
    /**
     * Set and cleared by the connection callbacks and cleared again on unbind; printbill and
     * Destroy do nothing while it is false.
     */
    private boolean mServiceConnected = false;
    /**
     * Holds the callback of the most recent execute call; onActivityResult answers through it, so
     * another execute before the configuration activity returns replaces the callback that
     * receives the result.
     */
    private CallbackContext PUBLIC_CALLBACKS = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // On Lollipop and above this lets capturePicture record the whole page rather than only
        // the visible part; it has to run before any WebView is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
        PUBLIC_CALLBACKS = callbackContext;

        if (action.equals("print_configure")) {
            Intent intent = new Intent().setComponent(new ComponentName(package_name, class_name));
            // Request code 1; the chosen printer comes back through onActivityResult.
            cordova.startActivityForResult(this, intent, 1);
            return true;

        } else if (action.equals("print_bill")) {
            // Arguments in order: printer name, size text, HTML; a missing index makes getString
            // throw a JSONException out of execute.
            printer_name = args.getString(0);
            printer_inch = args.getString(1);
            content = args.getString(2);

            // The WebView must be created and driven on the UI thread.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createbillimage(printer_name, printer_inch, content);
                }
            });
            return true;

        } else if (action.equals("startService")) {
            service_intent.setComponent(new ComponentName(package_name, service_name));
            cordova.getActivity().startService(service_intent);
            // BIND_AUTO_CREATE creates the service if needed; startService first keeps the service
            // running apart from this binding.
            cordova.getActivity().bindService(service_intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            return true;

        } else if (action.equals("Destroy")) {
            // When no service is connected, Destroy is skipped and the action still reports
            // success.
            if (mServiceConnected)
                Destroy();
            return true;
        }

        // Cordova treats false as an unknown action.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result leaves the callback unanswered; JSONObject.put with a null
        // value removes the key, so any missing extra is left out of the JSON.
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
     * Stores the service's Messenger; onServiceDisconnected runs only when the service process is
     * lost, not after an unbind made by this plugin.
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


    private void createbillimage(final String printer_name, final String printer_inch, final String html) {
        webview = new WebView(this.cordova.getActivity());
        // Scale 100 together with a wide viewport makes the captured picture follow the page's own
        // width.
        webview.setInitialScale(100);
        webview.getSettings().setUseWideViewPort(true);

        webview.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
        webview.setWebViewClient(new WebViewClient() {

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    pd = new ProgressDialog(webView.getContext());
                    pd.setTitle("Please wait");
                    pd.setMessage("Printing...");
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.show();

                    super.onPageStarted(view, url, favicon);
                } catch (Exception ex) {
                    Log.d("PrinterLog", "exception onPageStarted   " + ex);
                }
            }

            public void onPageFinished(WebView view, String url) {

                // The 1.5-second delay gives the page time to lay out before capture; a Handler
                // made here posts back to the UI thread.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Picture picture = webview.capturePicture();
                        int img_width = picture.getWidth();
                        // Names containing "NIX" keep the rendered page width; all others use
                        // fixed dot widths: 576 for three inch and 384 for two inch, and other
                        // sizes keep the page width.
                        if (printer_name.contains("NIX"))
                            img_width = picture.getWidth();
                        else {
                            if (printer_inch.contains("Three")){
                                img_width = 576;
                            }else if (printer_inch.contains("Two")) {
                                img_width = 384;
                            }
                        }
                        // The picture is drawn from the top left, so content wider than the chosen
                        // width is cut off; a Two-inch bill with a page 1000 high gives a 384 by
                        // 1000 bitmap.
                        Bitmap newBitmap = Bitmap.createBitmap(img_width, picture.getHeight(), Bitmap.Config.ARGB_8888);

                        Canvas canvas = new Canvas(newBitmap);
                        picture.draw(canvas);

                        File sdCard = Environment.getExternalStorageDirectory();

                        // The fixed name means every print overwrites the same invoice.jpg.
                        File imageFile = new File(sdCard + File.separator + "invoice.jpg");
                        // printbill sends this field, which holds the same path that is passed to
                        // savebillimage.
                        img_path = imageFile.getPath();

                        savebillimage(newBitmap, imageFile, printer_name, printer_inch);
                    }
                }, 1500);
            }
        });
    }

    /**
     * Prints only an image that was saved, and dismisses the dialog either way.
     */
    public void savebillimage(Bitmap bmp, File file, String printer_name, String printer_inch) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // The stream is closed before printbill so the file is complete when the service reads
            // it; if opening or closing fails, the print is skipped and a toast is shown.
            out.close();
            printbill(printer_name, printer_inch, file.getPath());
        } catch (IOException e) {
            Toast.makeText(cordova.getActivity(), "saving problem", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        // pd was created in onPageStarted for this page load.
        pd.dismiss();
    }

    private void printbill(String printer_name, String printer_inch, String img_path) {
        // When no service is connected the bill is dropped without any message.
        if (mServiceConnected) {
            try {
                // check content & printer
                Message message = Message.obtain(null, 1000);
                // replyTo lets the service answer to ActivityHandler.
                message.replyTo = mActivityMessenger;
                Bundle b = new Bundle();
                // A name containing a colon, such as one shaped like a MAC address, is sent with
                // the size as well; any other name is sent on its own.
                if (printer_name.contains(":")) {
                    b.putString("printer_name", printer_name);
                    b.putString("printer_inch", printer_inch);
                } else
                    b.putString("printer_name", printer_name);
                b.putString("img_path", this.img_path);
                message.setData(b);
                mBoundServiceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The flag is cleared here because unbinding does not trigger onServiceDisconnected.
        if (mServiceConnected) {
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

    private void Destroy() {
        service_intent.setComponent(new ComponentName(package_name, service_name));
        // The service is stopped and then unbound; it ends only once it is both stopped and no
        // longer bound.
        cordova.getActivity().stopService(service_intent);
        cordova.getActivity().unbindService(mServiceConnection);
        mServiceConnected = false;
        // An empty intent has no component, so onStart will not bind again.
        service_intent = new Intent();
    }


    /**
     * An inner class, so it reaches cordova through the plugin that created it.
     */
    class ActivityHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Replies with other what codes are ignored; a disconnect entry takes precedence over
            // the result text.
            if (msg.what == 1000) {
                Toast toast;
                // disconnect res
                String disconnect_res = msg.getData().getString("disconnect");
                if (disconnect_res != null)
                    toast = Toast.makeText(cordova.getActivity().getApplicationContext(), "Retry and check the printer", Toast.LENGTH_SHORT);
                else
                    toast = Toast.makeText(cordova.getActivity().getApplicationContext(), msg.getData().getString("result"), Toast.LENGTH_SHORT);
                toast.show();

                // Hides the toast two seconds after it is shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toast.cancel();
                    }
                }, 2000);
            }
        }
    }
}
