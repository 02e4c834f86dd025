/*
 * Checks the diary widget's taps all the way to the loaded page. A shadow AppWidgetManager places
 * a widget built from the real layout, and a click on one of its views fires that view's pending
 * intent. The intent it starts is read back and handed to MainActivity through MainActivityTest's
 * launch helpers. Afterwards idle drains the main looper, so work posted after a new intent has
 * run before the WebView's last URL is read.
 */
package com.branezo.app;

import static com.branezo.app.MainActivityTest.idle;
import static com.branezo.app.MainActivityTest.launch;
import static com.branezo.app.MainActivityTest.start;
import static com.branezo.app.MainActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DiaryWidgetProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Places a diary widget and taps the view with the given id. */
    private Intent tap(int viewId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(manager).createWidget(DiaryWidgetProvider.class, R.layout.widget_diary);
        View widget = shadowOf(manager).getViewFor(widgetId);
        widget.findViewById(viewId).performClick();
        // Pops the oldest started intent, so each tap reads its own; it is null when the click
        // started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void widgetBodyAndAttendanceButtonOpenTheirPaths() {
        Intent body = tap(R.id.diary_root);
        assertEquals(MainActivity.class.getName(), body.getComponent().getClassName());
        // The two buttons need distinct actions because Android treats pending intents that differ
        // only in extras as one, which would leave both taps with a single path.
        assertEquals("com.branezo.OPEN_701", body.getAction());
        assertEquals("/quick-diary", body.getStringExtra(DiaryWidgetProvider.EXTRA_OPEN_PATH));

        Intent attendance = tap(R.id.diary_attendance);
        assertEquals("com.branezo.OPEN_702", attendance.getAction());
        assertEquals("/attendance", attendance.getStringExtra(DiaryWidgetProvider.EXTRA_OPEN_PATH));
    }

    @Test
    public void tappedWidgetStartsTheAppAtItsPathOnce() {
        Intent intent = tap(R.id.diary_attendance);
        ActivityController<MainActivity> controller = start(intent);
        MainActivity activity = controller.get();
        assertEquals("https://localhost/attendance", web(activity).getLastLoadedUrl());
        assertFalse(activity.getIntent().hasExtra(DiaryWidgetProvider.EXTRA_OPEN_PATH));

        // Recreated from the same intent, it stays on the app URL.
        controller.recreate();
        idle(0);
        assertEquals("https://localhost/", web(controller.get()).getLastLoadedUrl());
    }

    @Test
    public void runningAppMovesToAPathHandedToItAndIgnoresOneWithoutASlash() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        controller.newIntent(new Intent().putExtra(DiaryWidgetProvider.EXTRA_OPEN_PATH, "/quick-diary"));
        idle(0);
        assertEquals("https://localhost/quick-diary", web(activity).getLastLoadedUrl());

        // A path without a leading slash is ignored: the last loaded URL stays at /quick-diary.
        controller.newIntent(new Intent().putExtra(DiaryWidgetProvider.EXTRA_OPEN_PATH, "attendance"));
        idle(0);
        assertEquals("https://localhost/quick-diary", web(activity).getLastLoadedUrl());
    }
}
