// Stand-in for Capacitor's BridgeActivity, which no registry here serves as a Maven artifact. It
// creates the bridge, shows its WebView and loads the app URL.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

public class BridgeActivity extends Activity {

    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this);
        // The WebView itself becomes the content view; Capacitor's BridgeActivity inflates a
        // layout that holds it.
        setContentView(bridge.getWebView());
        bridge.getWebView().loadUrl(bridge.getAppUrl());
    }

    public Bridge getBridge() { return bridge; }
}
