/*
 * Builds the home-screen diary widget. For each widget instance it inflates the diary layout and
 * wires two click targets to PendingIntents that start MainActivity. Each intent carries a path
 * extra, which MainActivity reads to move its WebView to that path.
 */
package com.branezo.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Diary widget. Its buttons open app paths ("/quick-diary", "/attendance") in MainActivity
 * through the {@link #EXTRA_OPEN_PATH} extra.
 */
public class DiaryWidgetProvider extends AppWidgetProvider {

    public static final String EXTRA_OPEN_PATH = "open_path";

    /**
     * PendingIntent identity ignores extras, so each path needs its own requestCode. With
     * FLAG_UPDATE_CURRENT, a matching intent gets its extra refreshed rather than keeping a stale
     * one.
     */
    static PendingIntent openPath(Context context, String path, int requestCode) {
        Intent intent = new Intent(context, MainActivity.class);
        // A distinct action per button keeps the PendingIntents from being merged.
        intent.setAction("com.branezo.OPEN_" + requestCode);
        intent.putExtra(EXTRA_OPEN_PATH, path);
        // SINGLE_TOP lets a MainActivity already on top receive the tap in onNewIntent instead of
        // a second instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_diary);
            // The whole widget root opens the quick diary, while the attendance child has its own
            // handler, which takes taps that land on it.
            views.setOnClickPendingIntent(R.id.diary_root,
                    openPath(context, "/quick-diary", 701));
            views.setOnClickPendingIntent(R.id.diary_attendance,
                    openPath(context, "/attendance", 702));
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
