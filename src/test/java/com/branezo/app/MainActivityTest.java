/*
 * Tests MainActivity's launch, splash overlay, back handling, camera permission and downloads, and
 * holds the static helpers the other test classes share. launch builds the launcher intent, and
 * start drives the activity through setup() and then drains the paused main looper so posted work
 * has run. The helpers web, splash and pageFinished read or poke the WebView through its
 * Robolectric shadow. Timing tests move the looper's clock with idle, so splash and failsafe
 * delays are checked in simulated time.
 */
package com.branezo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts MainActivity as the launcher does, with the extra a widget tap may add. */
    static ActivityController<MainActivity> launch(String openPath) {
        Application app = RuntimeEnvironment.getApplication();
        // Built from the manifest's launcher entry, so the test starts the same component and
        // action as the home screen; it is null if no launcher activity is declared.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (openPath != null) intent.putExtra(DiaryWidgetProvider.EXTRA_OPEN_PATH, openPath);
        return start(intent);
    }

    static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        // With the main looper paused, idle(0) runs only work already due; delayed work such as
        // the splash fade and the failsafe stays queued.
        idle(0);
        return controller;
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView());
    }

    static void idle(long millis) {
        // Advances the paused looper's clock by the given time and runs every task that falls due
        // on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What the WebView tells its client when a page has finished loading. */
    static void pageFinished(MainActivity activity) {
        WebView webView = activity.getBridge().getWebView();
        // Robolectric's WebView fetches nothing and never calls its client, so the callback is
        // invoked by hand with the current URL.
        web(activity).getWebViewClient().onPageFinished(webView, webView.getUrl());
    }

    static View splash(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 0 is the WebView set as the content view; a second child is taken to be the splash
        // overlay, and null means it is gone.
        return content.getChildCount() > 1 ? content.getChildAt(1) : null;
    }

    @Test
    public void launchShowsTheWhiteWebViewUnderTheSplashAndAsksForTheCamera() throws Exception {
        MainActivity activity = launch(null).get();

        assertEquals("https://localhost/", web(activity).getLastLoadedUrl());
        assertEquals(Color.WHITE, web(activity).getBackgroundColor());
        assertNotNull(web(activity).getJavascriptInterface("IqraNative"));
        // The manifest declares the launch theme, but the theme in effect after setup must be the
        // no-action-bar one.
        assertEquals(R.style.AppTheme_NoActionBarLaunch,
                app.getPackageManager().getActivityInfo(activity.getComponentName(), 0).theme);
        assertEquals(R.style.AppTheme_NoActionBar, (int) shadowOf(activity).callGetThemeResId());
        // The default screen is 320 px wide at density 1: 72% of it caps the 240dp logo.
        ImageView logo = (ImageView) ((ViewGroup) splash(activity)).getChildAt(0);
        // 0.72 × 320 = 230.4 comes out as 230, and both sides take it, so the logo stays square.
        assertEquals(230, logo.getLayoutParams().width);
        assertEquals(230, logo.getLayoutParams().height);
        assertNotNull(logo.getDrawable());
        assertArrayEquals(new String[]{ Manifest.permission.CAMERA },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void launchDoesNotAskForAHeldCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertNull(shadowOf(launch(null).get()).getLastRequestedPermission());
    }

    @Test
    public void splashFadesOnceAfterTheFirstPageHasFinished() {
        MainActivity activity = launch(null).get();
        View overlay = splash(activity);

        pageFinished(activity);
        // 240 ms after the page finished, the same overlay is still there; by 540 ms it has been
        // removed.
        idle(240);
        assertSame(overlay, splash(activity));
        idle(300);
        assertNull(splash(activity));

        // A later page and the failsafe leave the WebView alone.
        pageFinished(activity);
        // Well past the failsafe's deadline; only the WebView may remain in the content frame.
        idle(15_000);
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void failsafeRemovesTheSplashWhenNoPageFinishes() {
        MainActivity activity = launch(null).get();
        // The failsafe fires between 14.9 and 15.3 seconds after launch when no page finishes.
        idle(14_900);
        assertNotNull(splash(activity));
        idle(400);
        assertNull(splash(activity));
    }

    @Test
    public void backOnTheQuickDiaryMovesTheTaskBackElsewhereItIsTheDefault() {
        MainActivity activity = launch(null).get();
        // The query string shows that a quick-diary URL with parameters still counts as the quick
        // diary.
        activity.getBridge().getWebView().loadUrl("https://localhost/quick-diary?day=1");
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        MainActivity other = launch(null).get();
        other.onBackPressed();
        assertFalse(shadowOf(other).isTaskMovedToBack());
        assertTrue(other.isFinishing());
    }

    @Test
    public void pageCameraRequestIsGrantedOnlyWhenTheCameraIsHeld() {
        MainActivity activity = launch(null).get();
        Request denied = new Request();
        // Without the camera permission, the page's request is denied and the runtime permission
        // is asked for instead.
        web(activity).getWebChromeClient().onPermissionRequest(denied);
        assertFalse(denied.granted);
        assertTrue(denied.denied);
        assertArrayEquals(new String[]{ Manifest.permission.CAMERA },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Request granted = new Request();
        web(activity).getWebChromeClient().onPermissionRequest(granted);
        assertTrue(granted.granted);
        assertFalse(granted.denied);
    }

    @Test
    public void downloadIsHandedToAnExternalViewer() {
        MainActivity activity = launch(null).get();
        shadowOf(app).clearNextStartedActivities();
        // The arguments are URL, user agent, content disposition, MIME type and length; only the
        // URL is expected on the viewer intent.
        web(activity).getDownloadListener().onDownloadStart("https://example.org/a.pdf", "ua",
                "attachment", "application/pdf", 10);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse("https://example.org/a.pdf"), viewer.getData());
    }

    /** A page's request for its camera, as the WebView hands it to the chrome client. */
    private static class Request extends PermissionRequest {
        boolean granted, denied;

        @Override public Uri getOrigin() { return Uri.parse("https://localhost/"); }
        @Override public String[] getResources() { return new String[]{ RESOURCE_VIDEO_CAPTURE }; }
        @Override public void grant(String[] resources) {
            // True only when exactly the video-capture resource is granted, so granting none or
            // extra resources fails the check.
            granted = resources.length == 1 && RESOURCE_VIDEO_CAPTURE.equals(resources[0]);
        }
        @Override public void deny() { denied = true; }
    }
}
