package plugins;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

/** Cordova's own activity, only exposing its web view to the tests. */
public class HostActivity extends CordovaActivity {
    /**
     * Gives the tests CordovaActivity's appView field, which they cannot reach from outside.
     */
    public CordovaWebView appView() {
        return appView;
    }
}
