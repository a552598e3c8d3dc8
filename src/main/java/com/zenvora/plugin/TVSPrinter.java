/*
 * Lets JavaScript choose a printer through an external app's activity and print HTML bills through
 * that app's bound print service. For a bill, the HTML is rendered in an off-screen WebView, drawn
 * into a bitmap sized to the printer width and saved as a JPEG in external storage. The file path
 * then goes to the service over a Messenger, and the service's reply arrives through
 * ActivityHandler, which ends the progress dialog with a toast. Binding is asynchronous, so a path
 * that is ready before the connection is held in img_path and sent from onServiceConnected.
 */
package com.zenvora.plugin;

import android.app.Activity;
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
import java.lang.ref.WeakReference;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVSPrinter extends CordovaPlugin {
    private static final String STATUS = "STATUS";
    private static final String RESPONSE = "RESPONSE";
    // Message code shared with the print service for print requests and their replies
    private static final int PRINT_DOCUMENT = 101;

    /**
     * Given to the service as msg.replyTo, so its replies come back here and are routed by
     * ActivityHandler to handleResponse.
     */
    private final Messenger mActivityMessenger = new Messenger(new ActivityHandler(this));
    private Messenger mBoundServiceMessenger;
    private String package_name = "tvsprinter.library.gofrugal.com.androidtvsprinter";
    private String class_name = "tvsprinter.library.gofrugal.com.androidtvsprinter.MainActivity";
    private String service_class_name = "tvsprinter.library.gofrugal.com.androidtvsprinter.TvsPrintService";
    private Intent service_intent = new Intent();
    /**
     * Set true as soon as a bind is requested, not when it completes; only a non-null
     * mBoundServiceMessenger shows the connection is really up.
     */
    private boolean mServiceConnected = false;
    /**
     * Each execute call overwrites this, so onActivityResult answers whichever call came last.
     */
    private CallbackContext PUBLIC_CALLBACKS = null;
    private ProgressDialog pd;
    private WebView webview;
    private String printer_inch = "";
    private String content = "";
    private String printer_name = "";
    /**
     * Path waiting for the bind to finish; empty means nothing is pending.
     */
    private String img_path = "";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        
         // Lets capturePicture record the whole page rather than only the visible part; it has to
         // run before a WebView is created.
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            WebView.enableSlowWholeDocumentDraw();
         }
        PUBLIC_CALLBACKS = callbackContext;
        if (action.equals("configure")) {
            // Request code 1 is passed, but onActivityResult decides only by resultCode.
            Intent intent = new Intent().setComponent(new ComponentName(this.package_name, this.class_name));
            this.cordova.startActivityForResult(this, intent, 1);
            return true;
        }
        else if (action.equals("printbill")) {
            // Argument 0 is the printer size text and argument 1 the HTML; a missing argument
            // throws JSONException. The callback is never answered for this action.
            this.printer_inch = args.getString(0);
            this.content = args.getString(1);

            // The WebView has to be created and driven on the UI thread.
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    createbillimage(printer_inch,content);

                }
            });
            return true;
        }
        else if (action.equals("startService")) {
            // The flag stops a second startService/bindService pair while one bind is already
            // requested.
            if (!mServiceConnected) {
                service_intent.setComponent(new ComponentName(package_name, service_class_name));
                if (Build.VERSION.SDK_INT >= 26) {
                    this.cordova.getActivity().startService(service_intent);
                }
                this.cordova.getActivity().bindService(service_intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                mServiceConnected = true;
            }
            return true;
        }
        else if (action.equals("destroy")) {
            // unbindService throws IllegalArgumentException for a connection that is not bound, so
            // Destroy runs only while the flag is set.
            if(mServiceConnected)
                this.Destroy();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );

        // Only RESULT_OK answers the callback; a cancelled activity leaves the configure call
        // unanswered.
        switch ( resultCode ) {
            case Activity.RESULT_OK:
                JSONObject obj = new JSONObject();
                try {
                    // A missing extra gives null, which put drops from the object instead of
                    // storing a key.
                    obj.put("printer_name",data.getStringExtra("printer_name") );
                    obj.put("mac_address", data.getStringExtra("mac_address"));
                    obj.put("printer_inch", data.getStringExtra("printer_inch"));
                    obj.put("vendor", data.getStringExtra("vendor"));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                PUBLIC_CALLBACKS.success(obj);
                break;
        }
    }

    public void createbillimage(final String printer_inch,String htmlContent){
        webview = new WebView(this.cordova.getActivity());
        // A 100 percent scale with a wide viewport makes page pixels map one to one onto bitmap
        // pixels.
        webview.setInitialScale(100);
        webview.getSettings().setUseWideViewPort(true);
        webview.loadDataWithBaseURL("", htmlContent, "text/html", "UTF-8", null);
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try{
                    // The dialog stays up until handleResponse or a save or send failure dismisses
                    // it.
                    pd = new ProgressDialog(webView.getContext());
                    pd.setTitle("Please wait");
                    pd.setMessage("Printing...");
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.show();

                    super.onPageStarted(view, url, favicon);
                }catch(Exception e){
                    Log.d("PrinterLog" , "exception onPageStarted   "+e);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Waits 1500 ms after loading so layout settles before the page is captured.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Picture picture = webview.capturePicture();
                        int img_width = picture.getWidth();
                        // "Three" is checked first, so a value containing both words gives 500. A
                        // page wider than the chosen width is cut off on the right.
                        if(printer_inch.contains("Three")) {
                            img_width = 500;
                        }
                        else if(printer_inch.contains("Two")) {
                            img_width = 384;
                        }
                        // Bitmap width comes from printer_inch: a value containing "Three" gives
                        // 500 pixels, one containing "Two" gives 384. Any other value keeps the
                        // page width. Height follows the captured page, so a 1200-pixel page on a
                        // two-inch printer gives a 384x1200 image.
                        Bitmap b = Bitmap.createBitmap(img_width, picture.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas c = new Canvas(b);

                        picture.draw(c);

                        // The file name is fixed, so each bill overwrites the previous
                        // invoice.jpg.
                        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "invoice.jpg");
                        savebillimage(b,file,printer_inch);
                    }
                }, 1500);
            }
        });
    }

    /**
     * Writes the bitmap as JPEG at quality 100 and closes the stream before passing the path on,
     * so the service reads a complete file. On IOException nothing is printed and the dialog is
     * dismissed.
     */
    public void savebillimage(Bitmap myBitmap,File file,String printer_inch){
        try {
            FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            this.printbill(file.getAbsolutePath());
        } catch (IOException e) {
            Toast.makeText(this.cordova.getActivity(), "saving problem", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            pd.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinds when the activity stops; the next printbill or startService binds again because
        // the flag is cleared.
        if (mServiceConnected) {
            this.cordova.getActivity().unbindService(mServiceConnection);
            mServiceConnected = false;
        }
    }

    public void printbill(String img_path){
        // Binds on demand if startService was never called or the connection was dropped. Here
        // startService runs only below API 26.
        if (!mServiceConnected) {
            service_intent.setComponent(new ComponentName(package_name, service_class_name));
            if (Build.VERSION.SDK_INT < 26) {
                this.cordova.getActivity().startService(service_intent);
            }
            this.cordova.getActivity().bindService(service_intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            mServiceConnected = true;
        }
        // Until the bind connects there is no messenger; onServiceConnected sends the image then
        if (mBoundServiceMessenger == null) {
            this.img_path = img_path;
            return;
        }

            try {
                // The message code is PRINT_DOCUMENT and the path travels under IMAGE_LOCATION;
                // replyTo lets the service answer this plugin.
                Message msg = Message.obtain(null, PRINT_DOCUMENT, 0, 0);
                msg.replyTo = mActivityMessenger;
                Bundle bundle = new Bundle();
                bundle.putString("IMAGE_LOCATION" , img_path);
                msg.setData(bundle);
                mBoundServiceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                pd.dismiss();
            }
    }

    /**
     * A disconnect clears both the messenger and the flag, so the next printbill binds again.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBoundServiceMessenger = null;
            mServiceConnected = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBoundServiceMessenger = new Messenger(service);
            mServiceConnected = true;
            // Sends the path that printbill held while the bind was pending. It is cleared
            // afterwards so a later reconnect does not print the same file again.
            if (!img_path.isEmpty()) {
                printbill(img_path);
                img_path = "";
            }
        }
    };

    /**
     * Static, holding only a weak reference, so queued replies do not keep the plugin alive.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<TVSPrinter> mPlugin;

        ActivityHandler(TVSPrinter plugin) {
            mPlugin = new WeakReference<>(plugin);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only PRINT_DOCUMENT replies are handled; other codes are ignored.
            switch (msg.what) {
                case PRINT_DOCUMENT:
                    mPlugin.get().handleResponse(msg.getData());
                    break;
            }
        }
    }

    private void handleResponse(Bundle data) {
        // A reply without STATUS reads as false and takes the failure branch, where a missing
        // RESPONSE shows as "Response: null".
        if (data.getBoolean(STATUS)) {
                pd.dismiss();
                Toast.makeText(this.cordova.getActivity(), "Printed Successfully", Toast.LENGTH_SHORT).show();
        } else {
                pd.dismiss();
                Toast.makeText(this.cordova.getActivity(), "Response: " + data.getString(RESPONSE), Toast.LENGTH_SHORT).show();
        }
    }

    private void Destroy(){
            // A bound service does not stop, so it is unbound too
            service_intent.setComponent(new ComponentName(package_name, service_class_name));
            this.cordova.getActivity().stopService(service_intent);
            this.cordova.getActivity().unbindService(mServiceConnection);
            mBoundServiceMessenger = null;
            mServiceConnected = false;
    }
}
