/*
 * Hosts the Capacitor bridge WebView and adds native behaviour around it. On create it whitens the
 * background, exposes NativeBridge to page scripts and routes downloads and camera permission
 * requests. It then lays a splash overlay over the content and loads any widget path from the
 * launch intent. The overlay goes away on the first page-finished callback or the 15-second timer,
 * whichever comes first, and overlayRemoved turns every later hide into a no-op. Widget paths that
 * arrive while running go through onNewIntent into the same loader, and Back on the quick diary
 * sends the task to the background.
 */
package com.branezo.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    /**
     * splashOverlay holds the overlay root while it is shown and is cleared when the fade starts;
     * overlayRemoved stays true afterwards, so no caller can start a second fade.
     */
    private View splashOverlay;
    private boolean overlayRemoved = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swap the launch theme for the app theme.
        setTheme(R.style.AppTheme_NoActionBar);

        WebView webView = getBridge().getWebView();

        // Solid white background behind the web content.
        webView.setBackgroundColor(Color.WHITE);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);

        // Methods marked @JavascriptInterface on NativeBridge become callable from page scripts on
        // the IqraNative object.
        webView.addJavascriptInterface(new NativeBridge(webView), "IqraNative");

        // Hand downloads to an external viewer.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // If no app can view the URL, or the URL cannot be parsed, the exception is swallowed
            // and the download tap does nothing.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception ignored) {}
        });

        // Ask for the camera permission up front so the WebView can use the camera.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // CameraChromeClient rechecks the permission on every page request, so the outcome of
            // this prompt only matters at that point.
            requestPermissions(new String[]{ Manifest.permission.CAMERA }, 4771);
        }

        webView.setWebChromeClient(new CameraChromeClient());

        // Cover the WebView with the branded splash until the first page has loaded.
        showSplashOverlay();

        // Fades the splash out once a page has finished loading.
        webView.setWebViewClient(new BrandedWebViewClient());

        // Failsafe: always remove overlay by ~15s.
        new Handler(Looper.getMainLooper()).postDelayed(this::hideSplashOverlay, 15_000);

        // Handle a widget-routed path from the launch intent.
        openWidgetPath(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // After setIntent, later getIntent calls see this newest intent instead of the one that
        // launched the activity.
        setIntent(intent);
        // Opened from the widget while running — move the WebView to the path.
        openWidgetPath(intent);
    }

    @Override
    public void onBackPressed() {
        // On the quick diary, Back sends the app to the background instead of navigating.
        try {
            // getUrl can be null before any page has loaded. The contains test also matches deeper
            // paths under /quick-diary.
            String url = getBridge().getWebView().getUrl();
            if (url != null && url.contains("/quick-diary")) {
                moveTaskToBack(true);
                return;
            }
        } catch (Exception ignored) {}
        super.onBackPressed();
    }

    private void openWidgetPath(Intent intent) {
        if (intent == null) return;
        String path = intent.getStringExtra(DiaryWidgetProvider.EXTRA_OPEN_PATH);
        // Missing extras and values without a leading slash are ignored, so only absolute in-app
        // paths are followed.
        if (path == null || !path.startsWith("/")) return;
        intent.removeExtra(DiaryWidgetProvider.EXTRA_OPEN_PATH); // only open it once.
        try {
            Uri base = Uri.parse(getBridge().getAppUrl());
            // Only the scheme and authority of the bridge app URL are kept; any path or query in
            // it is dropped, and the widget path takes its place.
            String target = base.getScheme() + "://" + base.getAuthority() + path;
            // Posting puts the load on the WebView's message queue, so on first launch it runs
            // after the current onCreate work instead of inside it.
            getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(target));
        } catch (Exception ignored) {}
    }

    private void showSplashOverlay() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        // fullscreen so it swallows touches until removed.
        root.setClickable(true);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.splash_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setAdjustViewBounds(true);

        int screenW = getResources().getDisplayMetrics().widthPixels;
        int desiredPx = (int) (240 * getResources().getDisplayMetrics().density); // 240dp
        int maxPx = (int) (screenW * 0.72f);                                      // ≤ 72% width
        // Worked example: at density 3 the wanted size is 720 px. On a 1080 px wide screen the cap
        // is 777 px, so 720 is used; on a 720 px wide screen the cap of 518 px wins.
        int w = Math.min(desiredPx, maxPx);
        // The box is square, and FIT_CENTER with adjustViewBounds keeps the logo's aspect ratio
        // inside it.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, w);
        lp.gravity = Gravity.CENTER;
        root.addView(logo, lp);

        // addContentView adds the overlay on top of the existing content, so it covers the WebView
        // without replacing it.
        addContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        splashOverlay = root;
    }

    // Idempotent; called from page-finished or the failsafe.
    private void hideSplashOverlay() {
        if (overlayRemoved || splashOverlay == null) return;
        // The flag is set before the fade starts, so a second call during the 220 ms animation
        // returns at once.
        overlayRemoved = true;
        final View v = splashOverlay;
        v.animate().alpha(0f).setDuration(220).withEndAction(() -> {
            // The parent is looked up when the animation ends, and the null check tolerates a view
            // that is already detached.
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) parent.removeView(v);
        }).start();
        splashOverlay = null;
    }

    private class BrandedWebViewClient extends BridgeWebViewClient {
        BrandedWebViewClient() { super(MainActivity.this.getBridge()); }
        // The splash fades shortly after the page has finished loading.
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Later page loads post this too, which does nothing because hideSplashOverlay returns
            // early once overlayRemoved is set.
            new Handler(Looper.getMainLooper()).postDelayed(MainActivity.this::hideSplashOverlay, 250);
        }
    }

    private class CameraChromeClient extends BridgeWebChromeClient {
        CameraChromeClient() { super(MainActivity.this.getBridge()); }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // The permission check and the answer run on the UI thread, and the request is either
            // granted or denied on every path.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        // Once the app holds the camera permission, all resources the page asked
                        // for are granted, not only video capture.
                        request.grant(request.getResources());
                    } else {
                        // Without the permission, the page is denied right away and the system
                        // prompt is shown again, so the page has to ask again after the user
                        // allows it.
                        requestPermissions(new String[]{ Manifest.permission.CAMERA }, 4771);
                        request.deny();
                    }
                }
            });
        }
    }

    public class NativeBridge {
        /**
         * The WebView whose current page print renders.
         */
        private final WebView webView;

        NativeBridge(WebView webView) { this.webView = webView; }

        /**
         * Open the Brilliant Connect dialer with the number prefilled (ACTION_DIAL),
         * falling back to its store page when the app is not installed.
         */
        @JavascriptInterface
        public void launchBrilliantCall(final String phone) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every character except digits and plus is stripped, e.g. "+88 (01) 7-12"
                    // becomes "+8801712"; a null phone gives an empty tel: number.
                    String target = phone != null ? phone.replaceAll("[^0-9+]", "") : "";
                    Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + target));
                    // setPackage limits the dial to that one app, so startActivity throws
                    // ActivityNotFoundException when that app is not installed.
                    dial.setPackage("com.brilliant.connect.com.bd");
                    try {
                        startActivity(dial);
                    } catch (ActivityNotFoundException e) {
                        try {
                            // The market link needs a store app to handle it; if none does, the
                            // https store page is tried next.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.brilliant.connect.com.bd")));
                        } catch (ActivityNotFoundException ex) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.brilliant.connect.com.bd")));
                        }
                    }
                }
            });
        }

        /** Exit the app to the home screen. */
        @JavascriptInterface
        public void closeApp() {
            // moveTaskToBack keeps the activity alive and only sends its task behind others.
            runOnUiThread(() -> moveTaskToBack(true));
        }

        /**
         * Set window FLAG_SECURE from the web layer (true = anti-screenshot + blank
         * recents, false = allow).
         */
        @JavascriptInterface
        public void setSecure(final boolean on) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // FLAG_SECURE applies to the whole window, so it also covers the splash
                        // overlay and any other native views.
                        if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    } catch (Exception ignored) {}
                }
            });
        }

        /** Open an external URL in the matching system app. */
        @JavascriptInterface
        public void openExternal(final String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null URL, an unparseable URL or no matching app all end in the
                        // swallowed exception, and nothing opens.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    } catch (Exception ignored) {}
                }
            });
        }

        @JavascriptInterface
        public void print() { print("document"); }

        @JavascriptInterface
        public void print(final String name) {
            // A null or blank name falls back to "document". The result is used both as the
            // adapter's document name and as the print job name.
            final String safeName = (name == null || name.trim().isEmpty()) ? "document" : name;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                        if (pm == null) return;
                        // The adapter renders the WebView's current page. A4 with no minimum
                        // margins is only what the system print dialog starts with.
                        PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(safeName);
                        PrintAttributes attrs = new PrintAttributes.Builder()
                                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                                .build();
                        pm.print(safeName, adapter, attrs);
                    } catch (Exception ignored) {}
                }
            });
        }
    }
}
