/*
 * Bridges a Cordova app to a separate printing app. It opens that app's configuration screen and
 * returns the chosen printer's details, and it turns HTML bill content into an image that it
 * passes to that app's bound service. For print_bill, the HTML is rendered in an offscreen WebView
 * on the UI thread and captured 1.5 seconds after loading into a 384-pixel-wide bitmap. The bitmap
 * is saved as a JPEG on external storage and its path is sent over a Messenger. Sending happens
 * only while the service is bound, so startService must run first; replies reach ActivityHandler
 * and are shown as toasts.
 */
package com.renvania.plugin;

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

public class RugtekPrinter extends CordovaPlugin{
    /**
     * Reply channel set as replyTo on every print message; its handler holds this plugin only
     * through a weak reference.
     */
    private final Messenger mActivityMessenger=new Messenger(new ActivityHandler(this));
    /**
     * Set in onServiceConnected and cleared on disconnect; printbill uses it only while
     * mServiceConnected is true.
     */
    private Messenger mBoundServiceMessenger;
    private ProgressDialog pd;
    private WebView webview;
    private String printer_inch = "";
    private String content = "";

    /**
     * Component names of the companion app: its configuration activity and its print service.
     */
    private String package_name="com.gofrugal.printer.rugtek.gofrugalrugtekprinter";
    private String class_name="com.gofrugal.printer.rugtek.gofrugalrugtekprinter.MainActivity";
    private String service_name="com.gofrugal.printer.rugtek.gofrugalrugtekprinter.RugtekPrintService";
    /**
     * Its component is set by startService and by Destroy; Destroy then swaps in an empty intent,
     * which is how onStart knows not to rebind.
     */
    private Intent service_intent=new Intent();
    private boolean mServiceConnected=false;
    /**
     * Overwritten on every execute call, so a configuration result is reported to whichever
     * callback arrived last.
     */
    private CallbackContext PUBLIC_CALLBACKS=null;

    @Override public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Lets capturePicture record the whole page rather than only the part that would be on
        // screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            WebView.enableSlowWholeDocumentDraw();
        }

        PUBLIC_CALLBACKS=callbackContext;
        if(action.equals("print_configure")){
            Intent intent=new Intent().setComponent(new ComponentName(package_name,class_name));
            // Request code 1 is not checked in onActivityResult, which reacts to any OK result.
            cordova.startActivityForResult(this,intent,1);
            return true;
        }else if(action.equals("print_bill")){
            // Expects args as [printer inch, html]; the inch value is stored but the capture width
            // stays 384 regardless.
            printer_inch = args.getString(0);
            content = args.getString(1);

            // A WebView must be created and driven on the UI thread, so rendering is posted there
            // and execute returns before anything prints.
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    createbillimage(content);
                }
            });
            return true;
        }else if(action.equals("startService")){
            service_intent.setComponent(new ComponentName(package_name,service_name));
            // Starting before binding keeps the service alive after onStop unbinds; binding is
            // asynchronous, so mServiceConnected turns true only later in onServiceConnected.
            cordova.getActivity().startService(service_intent);
            cordova.getActivity().bindService(service_intent,mServiceConnection, Context.BIND_AUTO_CREATE);
            return true;
        }else if(action.equals("Destroy")) {
            // Skipped when not bound, since unbindService on a connection that is not bound throws
            // IllegalArgumentException.
            if (mServiceConnected)
                Destroy();
            return true;
        }
        // Returning false makes Cordova report the action as invalid.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results send nothing back to the JavaScript side.
        if(resultCode== Activity.RESULT_OK){
            JSONObject json_object =new JSONObject();
            try {
                json_object.put("printer_name",data.getStringExtra("printer_name"));
                json_object.put("mac_address",data.getStringExtra("mac_address"));
                json_object.put("printer_inch",data.getStringExtra("printer_inch"));
                json_object.put("vendor",data.getStringExtra("vendor"));
            } catch (JSONException e) {
                // A failed put is only logged; the callback still receives the fields that were
                // set.
                e.printStackTrace();
            }
            PUBLIC_CALLBACKS.success(json_object);
        }
    }

    /**
     * The page-start callback shows a progress dialog, and the page-finish callback captures the
     * page and starts the save-and-print chain.
     */
    private void createbillimage(String content) {
        webview = new WebView(cordova.getActivity());
        webview.setInitialScale(100);
        webview.getSettings().setUseWideViewPort(true);
        webview.loadDataWithBaseURL("", content, "text/html", "UTF-8", null);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    // Stored in pd so savebillimage can dismiss it once the file is written and
                    // sent.
                    pd = new ProgressDialog(webView.getContext());
                    pd.setTitle("Please wait");
                    pd.setMessage("Printing ...");
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.show();
                    super.onPageStarted(view, url, favicon);
                } catch (Exception e) {
                    Log.d("PrinterLog", "exception onPageStarted   " + e);
                }
            }

            public void onPageFinished(WebView view, String url) {
                // Give the page time to render before capturing it
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Picture picture = webview.capturePicture();
                        // Width is fixed at 384 pixels and height follows the page; a page drawn
                        // 600 pixels wide keeps only its left 384 pixels.
                        Bitmap bitmap = Bitmap.createBitmap(384, picture.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        picture.draw(canvas);
                        // Every bill overwrites the same invoice.jpg, so the service always
                        // receives the same path.
                        File imageFile = new File(Environment.getExternalStorageDirectory() + File.separator + "invoice.jpg");

                        savebillimage(bitmap, imageFile);
                    }}, 1500);
            }
        });
    }

    /**
     * Writes a quality-100 JPEG and then prints; on IOException a toast is shown and printing is
     * skipped.
     */
    public void savebillimage(Bitmap imageBitmap, File imageFile) {
        try {
            FileOutputStream out = new FileOutputStream(imageFile);
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            printbill(imageFile.getPath());
        } catch (IOException e) {
            Toast.makeText(cordova.getActivity(), "saving problem", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        // Runs after success and after IOException alike.
        pd.dismiss();
    }

    private void printbill(String img_path) {
        if (mServiceConnected) {
            try {
                // Code 112 marks a print request, and ActivityHandler only acts on replies that
                // carry the same code.
                Message msg = Message.obtain(null, 112);
                msg.replyTo = mActivityMessenger;
                Bundle bundle = new Bundle();
                bundle.putString("img_path", img_path);
                msg.setData(bundle);
                mBoundServiceMessenger.send(msg);
            } catch (RemoteException e) {
                Toast.makeText(cordova.getActivity().getApplicationContext(), "service unavailable", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Guarded because unbinding an unbound connection throws; clearing the flag stops
        // printbill from sending until the service reconnects.
        if(mServiceConnected) {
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

    /**
     * Static with a weak reference so queued reply messages do not keep the plugin alive.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<RugtekPrinter> plugin;
        ActivityHandler(RugtekPrinter plugin) {
            this.plugin = new WeakReference<>(plugin);
        }
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 112 ){
                // Messages with any other code are left to the base Handler only.
                plugin.get().handleResponse(msg.getData());
            }
            super.handleMessage(msg);
        }
    }
    void handleResponse(Bundle data){
        // Shows the service's RESPONSE text as a short toast.
        String res=data.getString("RESPONSE");
        Toast.makeText(cordova.getActivity().getApplicationContext(),res,Toast.LENGTH_SHORT).show();
    }

    /**
     * Tracks binding state for printbill, Destroy and onStop; onServiceDisconnected fires when the
     * service process dies, not on unbindService.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mBoundServiceMessenger=new Messenger(binder);
            mServiceConnected=true;
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBoundServiceMessenger = null;
            mServiceConnected=false;
        }
    };

    private void Destroy(){
        // Sets the component again before stopping the service, then unbinds and replaces the
        // intent so onStart will not rebind.
        service_intent.setComponent(new ComponentName(package_name,service_name));
        cordova.getActivity().stopService(service_intent);
        cordova.getActivity().unbindService(mServiceConnection);
        mServiceConnected = false;
        service_intent = new Intent();
    }

}
