/*
 * Drives the AppManager plugin through the Cordova bridge that CordovaHost sets up. The tests
 * cover opening another app for a result, falling back to the store when that app is absent, and
 * the browser-version check with its one-time fix. Robolectric's package manager stands in for
 * installed apps, through install. The preferences file holds the fix flag, which the tests both
 * preset and read back. An id from exec collects answers only once the plugin sends a result, so
 * an empty list means the callback is still pending.
 */
package plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class AppManagerTest extends CordovaHost {

    /**
     * Registers the package with Robolectric's package manager, so a lookup by name sees it with
     * this versionName. Installing the same name again replaces the earlier entry, which the
     * version test relies on.
     */
    private void install(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * This is the file the plugin keeps its fix flag in. Tests write it to preset the flag and
     * read it to see what the plugin stored.
     */
    private SharedPreferences preferences() {
        return activity.getSharedPreferences("common_preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void openStartsAnInstalledAppWithItsInputAndAnswersItsResult() throws Exception {
        install("com.example.billing", "2.0");
        JSONObject input = new JSONObject().put("bill_no", 42);
        // The plugin takes its arguments in this order: package, activity class, then the input
        // object, which arrives as its JSON text.
        String id = exec("AppManager", "open", "com.example.billing", "com.example.billing.Main", input);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(new ComponentName("com.example.billing", "com.example.billing.Main"), started.intent.getComponent());
        // The input travels as one string extra holding the object's JSON, not as separate extras.
        assertEquals("{\"bill_no\":42}", started.intent.getStringExtra("appInput"));
        // While the other app is open nothing is answered; the callback waits for that app's
        // result.
        assertEquals(List.of(), answers(id));
        // An OK result with an empty intent is enough for success. The leading s in the payload
        // marks a string in Cordova's message encoding, so the answer is the string OK.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        assertEquals(List.of("S sOK"), answers(id));
    }

    @Test
    public void openOpensTheStoreWhenTheAppIsMissing() throws Exception {
        // Nothing is installed in this test, so the package lookup fails.
        String id = exec("AppManager", "open", "com.example.billing", "com.example.billing.Main", new JSONObject());

        // The callback fails with this text even though the store is opened for the user.
        assertEquals(List.of("F sApp is not installed, Opened play store for installation"), answers(id));
        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.billing", store.getDataString());
    }

    @Test
    public void chrome76IssueIsOnlyAvailableOnChrome76BeforeTheFix() throws Exception {
        // Version 77 is past the affected release, so the check answers the string false.
        install("com.android.chrome", "77.0.3865.92");
        assertEquals(List.of("S sfalse"), answers(exec("AppManager", "isChrome76IssueAvailable")));

        // Reinstalling the same package name at a 76 version flips the answer, while the flag is
        // still unset.
        install("com.android.chrome", "76.0.3809.132");
        assertEquals(List.of("S strue"), answers(exec("AppManager", "isChrome76IssueAvailable")));

        // commit writes synchronously, so the next call sees the flag. Once it is set, the answer
        // is false even on version 76.
        preferences().edit().putBoolean("chrome_76_version_issue_fixed", true).commit();
        assertEquals(List.of("S sfalse"), answers(exec("AppManager", "isChrome76IssueAvailable")));
    }

    @Test
    public void fixChrome76BugRecordsTheFixAndRestartsIntoTheActivity() throws Exception {
        install("com.android.chrome", "76.0.3809.132");
        // The argument is the class name of the activity to restart into; here it is the test's
        // own activity, which exists.
        String id = exec("AppManager", "fixChrome76Bug", HostActivity.class.getName());

        assertEquals(List.of("S strue"), answers(id));
        // The flag is stored before the restart, so after the restart the check answers false, as
        // the previous test shows.
        assertTrue(preferences().getBoolean("chrome_76_version_issue_fixed", false));
        // ProcessPhoenix restarts by starting its own activity, with the intents to launch
        // afterwards in the phoenix_restart_intents extra.
        Intent phoenix = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(ProcessPhoenix.class.getName(), phoenix.getComponent().getClassName());
        List<Intent> restart = phoenix.getParcelableArrayListExtra("phoenix_restart_intents");
        assertEquals(HostActivity.class.getName(), restart.get(0).getComponent().getClassName());
    }

    @Test
    public void fixChrome76BugWithAnUnknownActivityResetsTheFlag() throws Exception {
        install("com.android.chrome", "76.0.3809.132");
        // A class name that cannot be resolved makes the fix fail.
        String id = exec("AppManager", "fixChrome76Bug", "com.example.NoSuchActivity");

        // This is still a success callback; only its payload reports false.
        assertEquals(List.of("S sfalse"), answers(id));
        // Reading with a default of true means an absent key would fail here, so the plugin must
        // have written false itself.
        assertFalse(preferences().getBoolean("chrome_76_version_issue_fixed", true));
    }
}
