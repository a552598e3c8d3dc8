/*
 * Prints HTML bills through another app's print service. print_configure opens that app's screen
 * and returns the chosen printer fields through onActivityResult. print_bill starts and binds the
 * service, then renders the HTML in an off-screen WebView and captures it 1.5 seconds after
 * loading finishes. The capture becomes a bitmap sized for the printer, is written as a JPEG to
 * external storage, and its path and printer details go to the service under message code 1000.
 * Replies reach ActivityHandler, which shows a toast; nothing is sent unless the binding completed
 * before the capture chain reached printbill.
 */
package com.talvenia.printerplugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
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

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NGXPrinter extends CordovaPlugin{

    //Webview For Creating Image from HTML content
    WebView webview;
    public static final int MY_PERMISSIONS_REQUEST_STORAGE_PERMISSION = 0;
    ProgressDialog pd;

    //Printer Variables
    String printer_inch = "";
    String content = "";
    String printer_name = "";
    String img_path = "";

    /**
     * ActivityHandler is an inner class, so this messenger holds a strong reference to the plugin.
     */
    private final Messenger mActivityMessenger = new Messenger(new ActivityHandler());
    private Messenger mBoundServiceMessenger;
    private String package_name = "com.gofrugal.admin.gofrugal_ngx";
    private String class_name = "com.gofrugal.admin.gofrugal_ngx.MainActivity";
    private String service_name = "com.gofrugal.admin.gofrugal_ngx.Printing";
    /**
     * Gets its component on each print_bill. After onStop unbinds, nothing binds again until the
     * next print_bill.
     */
    private Intent service_intent = new Intent();
    private boolean mServiceConnected = false;
    /**
     * Sent as the what value of each print request; ActivityHandler reacts only to replies that
     * carry the same value.
     */
    private int message_code = 1000;
 
    /**
     * Holds the latest execute call's context, so the configure result goes to the most recent
     * call.
     */
    private CallbackContext PUBLIC_CALLBACKS = null;


    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

        PUBLIC_CALLBACKS = callbackContext;
        if (action.equals("print_configure")) {
            Intent intent = new Intent().setComponent(new ComponentName(package_name, class_name));
            cordova.startActivityForResult(this, intent, 1);
            return true;
        } else  if (action.equals("print_bill")) {
             // start the service from here //in case it's not bound.
            service_intent.setComponent(new ComponentName(package_name, service_name));
            cordova.getActivity().startService(service_intent);
            // Binding finishes asynchronously through mServiceConnection. The capture chain takes
            // at least 1.5 seconds, and printbill sends only if the connection is up by then.
            cordova.getActivity().bindService(service_intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            // Expects the printer name, the inch label and the HTML, in that order; getString
            // throws JSONException if any is missing.
            printer_name = data.getString(0);
            printer_inch = data.getString(1);
            content= data.getString(2);
            // WebView work must run on the UI thread. The action returns true at once, and no
            // print result is sent to the callback.
            this.cordova.getActivity().runOnUiThread(new Runnable(){
                public void run() {
                        createbillimage(printer_name,printer_inch,content);
                }
            });

            return true;
        } else {
            return false;
        }
    }

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
    // Only RESULT_OK is handled, so a cancelled screen leaves the callback unanswered. Missing
    // extras become absent keys, because put with null removes the key.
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
     * printer_name and printer_inch are final so that the delayed runnable can read them. The
     * WebView is never attached to a layout.
     */
    public void createbillimage(final String printer_name, final String printer_inch,String content){
        webview = new WebView(this.cordova.getActivity());
        webview.setInitialScale(100);

        WebSettings webSettings = webview.getSettings();
        webSettings.setUseWideViewPort(true);

        webview.loadDataWithBaseURL("", content, "text/html", "UTF-8", null);
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view,String url,Bitmap favicon){
                try{
                    // Uses the Cordova web view's context, not the local off-screen webview. A
                    // failure is only logged.
                    pd = new ProgressDialog(webView.getContext());
                    pd.setTitle("Please wait");
                    pd.setMessage("Creating Bill..");
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.show();
                    super.onPageStarted(view, url, favicon);
                } catch (Exception e){
                    Log.d("PrinterLog","exception onPageStarted   "+e);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url){
                // The Handler belongs to the main looper because onPageFinished runs there. The
                // 1500 ms wait lets the page draw before capture.
                new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Picture picture = webview.capturePicture();
                            int img_width = picture.getWidth();
                            // A name containing "NIX" keeps the page width. Otherwise "Three"
                            // gives 576 pixels, "Two" gives 384, and any other label keeps the
                            // page width. A "Two inch" label on another printer gives a 384-wide
                            // bitmap, with wider content clipped on the right.
                            if(printer_name.contains("NIX"))
                                img_width=picture.getWidth();
                            else{
                                if(printer_inch.contains("Three"))
                                    img_width = 576;//72mm
                                else if(printer_inch.contains("Two"))
                                    img_width= 384;//48mm
                            }

                            // ARGB_8888 takes 4 bytes per pixel, so 576 by 2000 needs about 4.6
                            // MB. A page height of zero makes createBitmap throw.
                            Bitmap bm = Bitmap.createBitmap(img_width,picture.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bm);
                            picture.draw(canvas);
                            // Every print reuses service.jpg in the external storage root.
                            File file =  new File(Environment.getExternalStorageDirectory()
                                    + File.separator + "service.jpg");
                            // Kept in the field because printbill sends this.img_path rather than
                            // its own img_path parameter.
                            img_path = file.getPath();
                            savebillimage(bm,file,printer_name,printer_inch);                 
                        }
                },1500);
            }
        });
    }

    /**
     * Writes a quality-100 JPEG and then asks printbill to send it. The dialog is dismissed here
     * whether saving succeeded or failed.
     */
    public void savebillimage(Bitmap bmp,File file, String printer_name, String printer_inch){
        try {
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            printbill(printer_name, printer_inch,file.getPath());
        }catch (IOException e){
            Toast.makeText(cordova.getActivity(),"saving problem",Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        pd.dismiss();
    }

    /**
     * When the service is not connected, it sends nothing and reports nothing, and the image stays
     * on disk.
     */
    public void printbill(String printer_name, String printer_inch, String img_path){
        if (mServiceConnected) {
            try {
                Message msg = Message.obtain(null, message_code);
                msg.replyTo = mActivityMessenger;
                
                Bundle extra = new Bundle();
                // A name containing a colon also sends printer_inch; any other name sends only
                // printer_name.
                if(printer_name.contains(":")){
                   extra.putString("printer_name",printer_name);
                   extra.putString("printer_inch",printer_inch);
                }else{
                   extra.putString("printer_name",printer_name);
                } 
                extra.putString("img_path",this.img_path);
                msg.setData(extra);

                // The dialog closes before the send, so the toast from ActivityHandler is the only
                // sign of the outcome.
                pd.dismiss();
                mBoundServiceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        
    }

    /**
     * Unbinds when the activity stops. With mServiceConnected false, printbill skips sending until
     * a later print_bill has bound again.
     */
    public void onStop() {
            super.onStop();
            if(mServiceConnected) {
                cordova.getActivity().unbindService(mServiceConnection);
                mServiceConnected = false;
            }
    }

    /**
     * Runs on the main thread. mBoundServiceMessenger is null until onServiceConnected, and
     * printbill checks the flag before every use.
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

    /**
     * A reply that has a "disconnect" entry shows a retry hint; otherwise its "result" string is
     * shown. The toast is cancelled after 2000 ms.
     */
    class ActivityHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                // Replies with any other what value are ignored.
                if (msg.what == message_code) {
                    Toast result_toast;
                    if(msg.getData().getString("disconnect") != null){
                        result_toast = Toast.makeText(NGXPrinter.this.cordova.getActivity().getApplicationContext(),"Retry and check the printer",Toast.LENGTH_SHORT);
                            
                    }else{
                         result_toast = Toast.makeText(NGXPrinter.this.cordova.getActivity().getApplicationContext(),msg.getData().getString("result"),Toast.LENGTH_SHORT);
                         
                    }
                    result_toast.show();
                    new Handler().postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            result_toast.cancel();
                        }
                    }, 2000);
                }
            }
        }
}
