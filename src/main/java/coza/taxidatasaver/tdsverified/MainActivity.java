/*
 * Starts the Capacitor bridge activity, registering the location plugin before super.onCreate
 * builds the bridge.
 */
package coza.taxidatasaver.tdsverified;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(TdsVerifiedLocationPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
