package plugins;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs each test inside a real CordovaActivity and talks to the plugins the way cordova.js does:
 * gap_init through the web view's prompt, then exec and retrieveJsMessages on "_cordovaNative".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CordovaHost {
    protected ActivityController<HostActivity> controller;
    protected HostActivity activity;
    private ExposedJsApi bridge;
    /**
     * This comes from gap_init, and every exec and retrieveJsMessages call must pass it.
     */
    private int secret;
    private int nextId;
    /**
     * Holds every S/F message read so far. The queue hands each message out once, so they are kept
     * for later answers() calls.
     */
    private final List<String[]> messages = new ArrayList<>();

    @Before
    public void startCordova() throws Exception {
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        // idle() runs what the load queued on the main looper before the bridge is opened.
        activity.loadUrl("https://localhost/index.html");
        idle();
        WebView webView = (WebView) activity.appView().getView();
        ShadowWebView shadow = shadowOf(webView);
        String[] answer = new String[1];
        JsPromptResult prompt = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                answer[0] = ((JsPromptResult) result).getStringResult();
            }
        });
        // This is the prompt cordova.js sends to open the bridge; the secret comes back as the
        // prompt's text.
        shadow.getWebChromeClient().onJsPrompt(webView, "https://localhost/", "", "gap_init:0", prompt);
        assertNotNull("bridge secret", answer[0]);
        secret = Integer.parseInt(answer[0]);
        bridge = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
    }

    @After
    public void stopCordova() {
        // Tears the activity down, so each test starts from a fresh one.
        controller.pause().stop().destroy();
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Runs a print's page load, its 1.5 s capture delay and what follows. */
    protected static void render() {
        idle();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        idle();
    }

    /** Calls cordova.exec(feature, action, args) and returns the callback id. */
    protected String exec(String feature, String action, Object... args) throws Exception {
        // The id is unique within a test, e.g. "AppManager1", then "TSCPrinter2".
        String callbackId = feature + (++nextId);
        // exec can return messages at once, so they are read here too.
        read(bridge.exec(secret, feature, action, callbackId, new JSONArray(Arrays.asList(args)).toString()));
        return callbackId;
    }

    /** What Cordova sent back to the callback, each "S " (success) or "F " (error) and the payload. */
    protected List<String> answers(String callbackId) throws Exception {
        // Results posted to the main looper are queued only after the looper runs.
        idle();
        read(bridge.retrieveJsMessages(secret, false));
        List<String> out = new ArrayList<>();
        for (String[] message : messages) {
            // Only the first letter of the status field is kept.
            if (message[1].equals(callbackId)) out.add(message[0].charAt(0) + " " + message[2]);
        }
        return out;
    }

    /** Splits the queue's "LENGTH MESSAGE" encoding into [status, callback id, payload]. */
    private void read(String encoded) {
        // For example, "11 S01 AM1 sOK" gives one message, [S01, AM1, sOK]. The number is the
        // message's length in characters.
        int at = 0;
        // Null or empty input adds nothing, and a '*' ends the scan.
        while (encoded != null && at < encoded.length() && encoded.charAt(at) != '*') {
            int space = encoded.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(encoded.substring(at, space));
            String message = encoded.substring(space + 1, end);
            // Messages that start with neither S nor F are skipped. The split limit of 3 keeps
            // spaces inside the payload.
            if (message.charAt(0) == 'S' || message.charAt(0) == 'F') messages.add(message.split(" ", 3));
            at = end;
        }
    }
}
