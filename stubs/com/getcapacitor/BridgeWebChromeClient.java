// Stand-in for Capacitor's BridgeWebChromeClient, which no registry here serves as a Maven
// artifact: a plain WebChromeClient for the bridge's WebView.
package com.getcapacitor;

import android.webkit.WebChromeClient;

public class BridgeWebChromeClient extends WebChromeClient {

    /**
     * Ignores the bridge; Capacitor's client uses it for permissions and file choosers.
     */
    public BridgeWebChromeClient(Bridge bridge) {}
}
