/*
 * Connects a Cordova app to a separate printer app. The Configure action opens that app's setup
 * screen and returns the chosen printer through onActivityResult, and startService starts and
 * binds the app's print service. For printbill, the HTML bill is loaded into an off-screen WebView
 * on the UI thread and captured 1.5 seconds after the page finishes. The capture is drawn into a
 * bitmap sized for the printer, saved as a JPEG, and its path is sent to the bound service over a
 * Messenger. The service replies to mActivityMessenger, whose handler dismisses the progress
 * dialog and shows a toast.
 */
package com.melnelia.plugin;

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
import android.webkit.WebSettings;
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

public class MelneLia  extends CordovaPlugin {
    /**
     * Bundle keys in the service's reply: STATUS holds a boolean success flag and RESPONSE holds
     * the text shown on failure.
     */
    private static final String STATUS = "STATUS";
    private static final String RESPONSE = "RESPONSE";

    /**
     * Reply channel passed to the service in msg.replyTo. ActivityHandler keeps the plugin only
     * through a weak reference.
     */
    private final Messenger mActivityMessenger = new Messenger(new ActivityHandler(this));
    private Messenger mBoundServiceMessenger;
    private String package_name = "com.gofrugal.library.printer";
    private String class_name = "com.gofrugal.library.printer.MainActivity";
    private String service_class_name = "com.gofrugal.library.printer.EpsonPrintService";
    /**
     * Shared by startService, printbill, onStart and Destroy. Its component stays null until
     * startService or printbill sets it, and onStart relies on that to tell whether a binding was
     * ever requested.
     */
    private Intent service_intent = new Intent();
    /**
     * mServiceConnected follows the live connection as reported by mServiceConnection. service
     * records that a bind was requested, so repeated startService calls neither start nor bind
     * again.
     */
    private boolean mServiceConnected = false;
    /**
     * Replaced on every execute call, so the Configure result goes to whichever call came last,
     * not necessarily the Configure call.
     */
    private CallbackContext PUBLIC_CALLBACKS = null;
    private boolean service = false;

    private String printer_inch = "";
    private String content = "";
    private String printer_name = "";
    private String img_path = "";

    private WebView webview;
    private ProgressDialog pd;

    /**
     * Returns true for the four known actions and false for any other, which Cordova reports as an
     * unknown action.
     */
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Must run before any WebView is created so that capturePicture later records the
            // whole document, not only the visible part.
            WebView.enableSlowWholeDocumentDraw();
        }
        PUBLIC_CALLBACKS = callbackContext;
        if (action.equals("Configure")) {
            Intent intent = new Intent().setComponent(new ComponentName(package_name, class_name));
            // Request code 1; the chosen printer's details arrive in onActivityResult.
            cordova.startActivityForResult(this, intent, 1);
            return true;
        } else  if (action.equals("printbill")) {
            printer_inch = data.getString(0);
            content= data.getString(1);

            // WebView objects must be created and used on the UI thread. The action returns true
            // at once and sends nothing to the callback; the print outcome appears only as a
            // toast.
            this.cordova.getActivity().runOnUiThread(new Runnable(){
                public void run() {
                    createbillimage(printer_inch,content);
                }
            });
            return true;
        } else  if (action.equals("startService")) {
            if(!service) {
                service_intent.setComponent(new ComponentName(package_name, service_class_name));
                cordova.getActivity().startService(service_intent);
                cordova.getActivity().bindService(service_intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                service = true;
            }
            return true;
        } else  if (action.equals("Destroy")) {
            // Destroy unbinds, and unbinding a connection that is not registered throws, so
            // Destroy runs only while connected.
            if (mServiceConnected) {
                Destroy();
            }
            return true;
        }else {
            return false;
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled; a cancelled screen leaves the callback unanswered. A missing
        // extra gives null, and JSONObject.put with null removes the key, so that field is simply
        // absent.
        if(resultCode == Activity.RESULT_OK){
            JSONObject result = new JSONObject();
            try {
                result.put("printer_name",data.getStringExtra("printer_name"));
                result.put("mac_address",data.getStringExtra("mac_address"));
                result.put("printer_inch",data.getStringExtra("printer_inch"));
                result.put("vendor",data.getStringExtra("vendor"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            PUBLIC_CALLBACKS.success(result);
        }

    }

    /**
     * Only starts the load. The WebViewClient callbacks continue the chain of capture, save and
     * print once the page has rendered. The WebView is never attached to a layout.
     */
    public void createbillimage(final String printer_inch,String content){
        webview = new WebView(this.cordova.getActivity());
        webview.setInitialScale(100);

        WebSettings webSettings = webview.getSettings();
        webSettings.setUseWideViewPort(true);

        webview.loadDataWithBaseURL("", content, "text/html", "UTF-8", null);

        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view,String url,Bitmap favicon){
                try{
                    // Builds the dialog from the Cordova web view's context (the plugin's webView
                    // field, not the local off-screen webview). Any exception is only logged, so
                    // loading continues without a dialog.
                    pd = new ProgressDialog(webView.getContext());
                    pd.setTitle("Please wait");
                    pd.setMessage("Printing...");
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.show();
                    super.onPageStarted(view, url, favicon);
                } catch (Exception e){
                    Log.d("PrinterLog","exception onPageStarted   "+e);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url){
                // The Handler binds to the main looper because onPageFinished runs there. The 1500
                // ms delay gives the page time to draw before it is captured.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Picture picture = webview.capturePicture();
                        // Width defaults to the page's own width. A printer_inch containing
                        // "Three" forces 500 pixels and one containing "Two" forces 384, so "Two
                        // inch" gives a 384 by page-height bitmap. Content wider than that is
                        // clipped on the right.
                        int img_width = picture.getWidth();

                        if(printer_inch.contains("Three"))
                            img_width = 500;
                        else if(printer_inch.contains("Two"))
                            img_width= 384;//48mm


                        // ARGB_8888 uses 4 bytes per pixel, so a 384 by 3000 bill needs about 4.6
                        // MB. A page height of zero makes createBitmap throw.
                        Bitmap bm = Bitmap.createBitmap(img_width,picture.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bm);
                        picture.draw(canvas);
                        // Every bill overwrites the same invoice.jpg in the external storage root.
                        File file = new File(Environment.getExternalStorageDirectory()+ File.separator + "invoice.jpg");
                        savebillimage(bm,file, printer_inch);
                    }
                },1500);
            }
        });
    }

    /**
     * Writes the bitmap as a quality-100 JPEG, then passes its path to printbill. On an
     * IOException the dialog is dismissed here, because no print request will follow.
     */
    public void savebillimage(Bitmap bmp,File file, String inch){
        try {
            FileOutputStream out = new FileOutputStream(file.getAbsolutePath());
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            printbill(file.getAbsolutePath());
        }catch (IOException e){
            Toast.makeText(cordova.getActivity(),"saving problem",Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            pd.dismiss();
        }
    }


    /**
     * Unbinds when the activity stops and clears both flags, so that onStart binds again.
     */
    public void onStop() {
        super.onStop();
        if(mServiceConnected) {
            cordova.getActivity().unbindService(mServiceConnection);
            mServiceConnected = false;
            service = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds again what onStop unbound; Destroy forgets the service
        if (!service && service_intent.getComponent() != null) {
            // Rebinding does not call startService. mServiceConnected turns true only later, when
            // mServiceConnection reports the connection.
            cordova.getActivity().bindService(service_intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            service = true;
        }
    }

    /**
     * Both callbacks run on the main thread. Until onServiceConnected runs, mBoundServiceMessenger
     * is null and printbill sends nothing.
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
        }
    };

    public void printbill(String img_path){
        if (mServiceConnected) {
            try {
                service_intent.setComponent(new ComponentName(package_name, service_class_name));
                // Registers the same connection again; the message below is sent right away on the
                // messenger that already exists.
                cordova.getActivity().bindService(service_intent, mServiceConnection, Context.BIND_AUTO_CREATE);

                // message code 101 asks the print service to print the image
                Message msg = Message.obtain(null, 101, 0, 0);
                // The service answers to replyTo, which routes its reply to ActivityHandler and
                // then to handleResponse.
                msg.replyTo = mActivityMessenger;
                Bundle bundle = new Bundle();
                bundle.putString("IMAGE_LOCATION", img_path);
                msg.setData(bundle);
                mBoundServiceMessenger.send(msg);
                // Returns so that the dialog stays up until handleResponse dismisses it.
                return;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Nothing was sent, so no reply will dismiss the dialog
        pd.dismiss();
    }

    /**
     * Runs on the main thread through ActivityHandler. A missing STATUS key reads as false, so
     * such a reply shows the failure toast, for example "Response: null" when RESPONSE is missing
     * too.
     */
    private void handleResponse(Bundle data) {
        if (pd != null) {
            pd.dismiss();
        }

        boolean isSuccess = data.getBoolean(STATUS);
        if (isSuccess) {
            Toast.makeText(
                    cordova.getActivity(),
                    "Printed Successfully",
                    Toast.LENGTH_SHORT
            ).show();
        } else {
            String message = data.getString(RESPONSE);
            Toast.makeText(
                    cordova.getActivity(),
                    "Response: " + message,
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Static and weakly referenced, so queued replies do not hold the plugin. Case 101 matches the
     * request code that printbill sends.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<MelneLia> mPlugin;

        ActivityHandler(final MelneLia plugin) {
            mPlugin = new WeakReference<>(plugin);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                    mPlugin.get().handleResponse(msg.getData());
                    break;
            }
        }
    }
    /**
     * Stops and unbinds the service, then replaces service_intent with a blank one. Its component
     * is then null, so onStart will not rebind until startService runs again.
     */
    private void Destroy() {
        service_intent.setComponent(new ComponentName(package_name, service_class_name));
        cordova.getActivity().stopService(service_intent);
        cordova.getActivity().unbindService(mServiceConnection);
        mServiceConnected = false;
        service = false;
        service_intent = new Intent();
    }

}
