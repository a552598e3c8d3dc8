/*
 * Checks that two kinds of answer come back through the same bridge path the page uses. AppManager
 * gives a plain string, and TSCPrinter's configure screen gives a JSON object.
 */
package plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class BridgeTest extends CordovaHost {

    @Test
    public void pluginsAnswerThroughCordovasBridge() throws Exception {
        // No browser package is installed in this test, so the check answers the string false.
        assertEquals(List.of("S sfalse"), answers(exec("AppManager", "isChrome76IssueAvailable")));

        // print_configure answers only after the vendor screen returns, so its id is kept while
        // the screen is driven.
        String configure = exec("TSCPrinter", "print_configure");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(new ComponentName("com.gofrugal.admin.gofrugal_tsc", "com.gofrugal.admin.gofrugal_tsc.MainActivity"),
                started.intent.getComponent());
        Intent chosen = new Intent().putExtra("printer_name", "BTS-01").putExtra("mac_address", "00:11:22:33:44:55")
                .putExtra("printer_inch", "Three").putExtra("vendor", "TSC");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, chosen);
        List<String> answer = answers(configure);
        assertEquals(1, answer.size());
        // substring(2) drops the "S " prefix. An object payload carries no type letter, so the
        // rest parses directly as JSON.
        JSONObject json = new JSONObject(answer.get(0).substring(2));
        // Android's JSONObject keeps insertion order, so this exact string also pins the order in
        // which the plugin puts the four keys.
        assertEquals("{\"printer_name\":\"BTS-01\",\"mac_address\":\"00:11:22:33:44:55\",\"printer_inch\":\"Three\",\"vendor\":\"TSC\"}",
                json.toString());
    }
}
