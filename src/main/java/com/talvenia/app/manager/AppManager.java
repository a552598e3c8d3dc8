/*
 * Cordova plugin actions that launch another installed app and check or apply a one-time
 * workaround tied to a browser's major version 76. open starts an explicit component with the JSON
 * input as an extra, or opens the store listing when the package is missing. Whatever the launched
 * activity returns produces a plain success on the stored callback. The workaround state is a
 * boolean flag in common_preferences: fixChrome76Bug sets it before restarting the process, and
 * isChrome76IssueAvailable reads it.
 */
package com.talvenia.app.manager;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.jakewharton.processphoenix.ProcessPhoenix;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManager extends CordovaPlugin {
	/**
	 * Overwritten by every execute call, so onActivityResult replies to whichever context was
	 * stored last.
	 */
	CallbackContext callback=null;
	
	@Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
	    callback=callbackContext;		
		if(action.equals("open")) {
			String appPackage = args.getString(0);
			String appPath = args.getString(1);
			// getJSONObject throws JSONException when the third argument is absent or not an
			// object, and that exception propagates out of execute.
			JSONObject appInputobj= args.getJSONObject(2);
			
			boolean isAppInstalled=isAppInstalled(appPackage);

		    Intent intent = new Intent();
		    intent.setComponent(new ComponentName(appPackage, appPath));
		    if(appInputobj != null){
		        intent.putExtra("appInput", appInputobj.toString());
		    }
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   
			if(isAppInstalled) {
			    try {
			        cordova.startActivityForResult(this, intent, 1);
			    }
			    catch(Exception e) {
			        callbackContext.error("Error Opening Application");
			    }
			}
			else{
				// Reports the failure first, then opens the store listing for the package.
				callbackContext.error("App is not installed, Opened play store for installation");
				openGooglePlay(appPackage);
			}
			return true;
		}
		else if(action.equals("isChrome76IssueAvailable")) {
			SharedPreferences sharedPreferences = cordova.getActivity().getApplicationContext().getSharedPreferences("common_preferences", Context.MODE_PRIVATE);
			// Replies with the string "false" when the browser package is absent, is not major
			// version 76, or the flag is already set. It replies "true" only for an unfixed
			// version 76.
			if(!isChromeInstalledAndVersionEqualsTo76() || sharedPreferences.getBoolean("chrome_76_version_issue_fixed", false)){
				callback.success("false");
			} else {
				callback.success("true");
			}	
		}
		else if(action.equals("fixChrome76Bug")) {
			// Sends no reply at all unless version 76 is installed.
			if(isChromeInstalledAndVersionEqualsTo76()){
				SharedPreferences sharedPreferences = cordova.getActivity().getApplicationContext().getSharedPreferences("common_preferences", Context.MODE_PRIVATE);
				if(!sharedPreferences.getBoolean("chrome_76_version_issue_fixed", false)){
					try{
						// args[0] must name an activity class that is loadable in this app. The
						// flag is written with the synchronous commit before the restart, so the
						// new process sees it.
						String mainClass = args.getString(0);

						SharedPreferences.Editor editor =  sharedPreferences.edit();
						editor.putBoolean("chrome_76_version_issue_fixed", true);
						editor.commit();
						// restart the app process with the given main activity
						Class<?> currentClass  = Class.forName(mainClass);
						Intent intent = new Intent(cordova.getActivity().getApplicationContext(), currentClass);
						// ProcessPhoenix starts the given intent in a fresh process and ends the
						// current one.
						ProcessPhoenix.triggerRebirth(cordova.getActivity().getApplicationContext(), intent);
					}catch(Exception e){
						// On any failure, such as ClassNotFoundException for an unknown class
						// name, the flag goes back to false and "false" is sent.
						SharedPreferences.Editor editor =  sharedPreferences.edit();
						editor.putBoolean("chrome_76_version_issue_fixed", false);
						editor.commit();
						callback.success("false");
					}
				}
				callback.success("true");
			}
		}

		return false;
    }

	/**
	 * Compares the part of versionName before the first dot, so a name beginning "76." gives true.
	 * A missing package gives false. A versionName with no dot or a non-numeric prefix throws
	 * instead.
	 */
	private boolean isChromeInstalledAndVersionEqualsTo76(){
		PackageInfo pInfo = null;
		try {
			pInfo = cordova.getActivity().getPackageManager().getPackageInfo("com.android.chrome", 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

		if(pInfo != null){
		  int index = pInfo.versionName.indexOf(".");
		  int version =  Integer.parseInt(pInfo.versionName.substring(0, index));
		  if(version == 76)
				return true;
		}
		return false;
	}

	/**
	 * Treats the package as installed unless the lookup throws NameNotFoundException; the activity
	 * data that is fetched goes unused.
	 */
	private boolean isAppInstalled(String appPackage) {
		PackageManager pkManager = cordova.getActivity().getApplicationContext().getPackageManager();
		boolean isAppInstalled = true;
		try {
			pkManager.getPackageInfo(appPackage, PackageManager.GET_ACTIVITIES);
		}
		catch (PackageManager.NameNotFoundException e) {
		    isAppInstalled = false;
		}
		return isAppInstalled;
	}


	/**
	 * Starts from the application context, which has no activity task, so FLAG_ACTIVITY_NEW_TASK
	 * is required.
	 */
	private void openGooglePlay(String appPackage) throws ActivityNotFoundException{
		Context context = cordova.getActivity().getApplicationContext();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
	    callback.success();
	}
}
