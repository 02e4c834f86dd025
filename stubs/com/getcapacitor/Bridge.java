// Stand-in for Capacitor's Bridge, which no registry here serves as a Maven artifact. It holds the
// WebView that shows the web layer and the address that the bundled web assets are served from.
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebView;

public class Bridge {

    private final WebView webView;

    /**
     * Builds a bare WebView from a context alone; Capacitor's Bridge is built with the app's
     * plugins and configuration.
     */
    Bridge(Context context) {
        webView = new WebView(context);
        // The web layer calls the native side through JavaScript interfaces.
        webView.getSettings().setJavaScriptEnabled(true);
    }

    public WebView getWebView() { return webView; }

    /** Capacitor's default address for the bundled web assets. */
    public String getAppUrl() { return "https://localhost/"; }
}
