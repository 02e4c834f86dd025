/*
 * Calls the methods of the NativeBridge object that the activity registers on its WebView as
 * IqraNative, directly from Java as the page would from JavaScript. Their effects are read off
 * Robolectric shadows: started intents, activities the package manager can resolve, window flags,
 * task state and recorded print jobs. Each test gets a freshly launched activity from the field
 * initialisers.
 */
package com.branezo.app;

import static com.branezo.app.MainActivityTest.launch;
import static com.branezo.app.MainActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The calls that the page makes on window.IqraNative. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IqraNativeTest.PrintManagerRecorder.class)
public class IqraNativeTest {

    private static final String BRILLIANT = "com.brilliant.connect.com.bd";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test method, so no activity or window state is carried
     * between tests.
     */
    private final MainActivity activity = launch(null).get();
    private final MainActivity.NativeBridge iqraNative =
            (MainActivity.NativeBridge) web(activity).getJavascriptInterface("IqraNative");

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Registers an arbitrary handler for exactly this intent, so a package-manager lookup for it
     * finds one.
     */
    private void resolves(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void brilliantCallDialsTheDigitsInItsAppElseItsStorePage() {
        // With checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, so only the intents made resolvable here can start.
        shadowOf(app).checkActivities(true);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BRILLIANT));
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + BRILLIANT));
        resolves(web);
        // Drops anything queued earlier, so started() returns this call's intent.
        shadowOf(app).clearNextStartedActivities();

        // Only the https store page resolves so far, so it is the one expected.
        iqraNative.launchBrilliantCall("+1 (555) 010-2000");
        assertEquals(web.getData(), started().getData());

        // Once the market link resolves as well, it is expected in preference to the web page.
        resolves(market);
        iqraNative.launchBrilliantCall("+1 (555) 010-2000");
        assertEquals(market.getData(), started().getData());

        // The digits of +1 (555) 010-2000 keep their leading plus and drop spaces, parentheses and
        // hyphen, giving tel:+15550102000; setPackage limits the match to a handler inside that
        // app.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+15550102000")).setPackage(BRILLIANT);
        resolves(dial);
        iqraNative.launchBrilliantCall("+1 (555) 010-2000");
        Intent call = started();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:+15550102000"), call.getData());
        assertEquals(BRILLIANT, call.getPackage());
    }

    @Test
    public void closeAppMovesTheTaskBack() {
        iqraNative.closeApp();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void setSecureSetsAndClearsFlagSecure() {
        iqraNative.setSecure(true);
        assertTrue(secure());
        iqraNative.setSecure(false);
        assertFalse(secure());
    }

    private boolean secure() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void openExternalViewsTheUrlInANewTask() {
        shadowOf(app).clearNextStartedActivities();
        iqraNative.openExternal("https://example.org/help");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/help"), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void printPrintsOnA4WithNoMarginsUnderItsNameOrDocument() {
        // The list is static and outlives each test, so it is emptied before counting.
        PrintManagerRecorder.jobs.clear();
        iqraNative.print("Report");
        iqraNative.print();
        iqraNative.print("  ");
        // A name of two spaces counts as missing and falls back to document, just as the call with
        // no argument does.
        assertEquals(List.of("Report", "document", "document"), PrintManagerRecorder.jobs);
        // attributes holds only the last call's value, so this checks the attributes of the
        // blank-name job.
        assertEquals(PrintAttributes.MediaSize.ISO_A4, PrintManagerRecorder.attributes.getMediaSize());
        assertEquals(PrintAttributes.Margins.NO_MARGINS, PrintManagerRecorder.attributes.getMinMargins());
    }

    /** Records print jobs: Robolectric has no shadow of PrintManager. */
    @Implements(PrintManager.class)
    public static class PrintManagerRecorder {
        static final List<String> jobs = new ArrayList<>();
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
            jobs.add(name);
            attributes = attrs;
            return null;
        }
    }
}
