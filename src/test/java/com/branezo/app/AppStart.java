/*
 * Drives MainActivity through MainActivityTest's static helpers and asserts nothing. It launches
 * with the optional path and prints, then delivers one page-finished callback by hand, advances
 * the main looper's clock and prints again.
 */
package com.branezo.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (not a test: the plain test run leaves it out). It starts
 * MainActivity as the launcher does, with the widget's open_path extra when -Dopen_path is given,
 * and prints what the app shows before and after the first page has finished loading.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity activity = MainActivityTest.launch(System.getProperty("open_path")).get();
        show("started", activity);
        MainActivityTest.pageFinished(activity);
        // One second of looper time outlasts the splash fade, which MainActivityTest sees finished
        // within 540 ms of the page finishing.
        MainActivityTest.idle(1000);
        show("first page finished", activity);
    }

    private static void show(String when, MainActivity activity) {
        System.out.println(when + ": WebView at " + MainActivityTest.web(activity).getLastLoadedUrl()
                + ", splash " + (MainActivityTest.splash(activity) != null ? "up" : "gone"));
    }
}
