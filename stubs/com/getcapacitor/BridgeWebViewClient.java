// Stand-in for Capacitor's BridgeWebViewClient, which no registry here serves as a Maven artifact:
// a plain WebViewClient for the bridge's WebView.
package com.getcapacitor;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    /**
     * Ignores the bridge; Capacitor's client uses it to serve the bundled assets.
     */
    public BridgeWebViewClient(Bridge bridge) {}
}
