/*
 * Home-screen widget that shows the result of the last saved Whois scan. saveStats writes the
 * device count, new-device count, SSID and a timestamp to a private SharedPreferences file and
 * then redraws every placed widget. buildViews reads that file back into RemoteViews for both the
 * system's onUpdate and the app's own refreshes. Placing the first widget schedules
 * NewDeviceWatchWorker and removing the last one cancels it unless new-device alerts still need it;
 * both events are logged to Firebase.
 */
package abdelrahman.wifianalyzerpro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

/**
 * Home-screen widget showing the device count from the last saved Whois scan.
 * Tapping it opens the app on the Whois tab (deep link wifianalyzerpro://whois-widget).
 */
public class WhoisWidget extends AppWidgetProvider {

    /**
     * Preference file and keys shared by saveStats and buildViews. PREF_UPDATED_AT also serves as
     * the marker for "a scan has been saved".
     */
    private static final String PREFS_NAME = "whois_widget";
    private static final String PREF_COUNT = "count";
    private static final String PREF_NEW_COUNT = "new_count";
    private static final String PREF_SSID = "ssid";
    private static final String PREF_UPDATED_AT = "ts";

    @Override
    public void onEnabled(Context context) {
        // Start the background new-device watch while a widget is placed.
        NewDeviceWatchWorker.scheduleWork(context);
        logWidgetEvent(context, "widget_added", "whois");
    }

    @Override
    public void onDisabled(Context context) {
        logWidgetEvent(context, "widget_removed", "whois");
        // No widget left → stop the background new-device watch, unless alerts still need it.
        NewDeviceWatchWorker.cancelIfDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // One RemoteViews is built and applied to every id, since all instances show the same
        // saved stats.
        RemoteViews views = buildViews(context);
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /** True if at least one Whois widget is currently placed on the home screen. */
    static boolean hasWidgetInstances(Context context) {
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, WhoisWidget.class));
            // Any failure counts as "no widgets", so callers treat an error the same as an empty
            // home screen.
            return ids != null && ids.length > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Render the widget from the last saved stats. */
    static RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.whois_widget);

        // Tap anywhere on the widget → open the Whois tab via the widget deep link.
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openIntent.setData(Uri.parse("wifianalyzerpro://whois-widget"));
        openIntent.putExtra("openWhoisTab", true);
        openIntent.putExtra("from_widget", true);
        // Every build uses the same fixed request code with FLAG_UPDATE_CURRENT, so the existing
        // PendingIntent is reused with its extras refreshed instead of new ones piling up.
        // FLAG_IMMUTABLE stops other apps from changing the intent.
        PendingIntent openPendingIntent = PendingIntent.getActivity(
                context, 4721, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.whois_widget_root, openPendingIntent);

        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long updatedAt = prefs.getLong(PREF_UPDATED_AT, 0L);

        // A timestamp of 0 means saveStats has never run, so placeholders are shown and the count,
        // SSID and time lines are skipped.
        if (updatedAt == 0L) {
            views.setTextViewText(R.id.whois_widget_hosts, "—");
            views.setTextViewText(R.id.whois_widget_line2, context.getString(R.string.whois_widget_no_scan));
            views.setTextViewText(R.id.whois_widget_line3, "");
            views.setTextViewText(R.id.whois_widget_line4, "");
            return views;
        }

        int count = prefs.getInt(PREF_COUNT, 0);
        int newCount = prefs.getInt(PREF_NEW_COUNT, 0);
        String ssid = prefs.getString(PREF_SSID, "");

        views.setTextViewText(R.id.whois_widget_hosts, String.valueOf(count));
        // An empty SSID, which is what saveStats stores for null, selects the wording without a
        // network name.
        views.setTextViewText(R.id.whois_widget_line2, ssid != null && !ssid.isEmpty()
                ? context.getString(R.string.whois_widget_estimated_on, ssid)
                : context.getString(R.string.whois_widget_estimated));

        if (newCount > 0) {
            // Exactly one new device uses the singular string; for example, 3 uses the plural
            // string formatted with 3.
            views.setTextViewText(R.id.whois_widget_line3, newCount == 1
                    ? context.getString(R.string.whois_widget_new_device_previously_unknown)
                    : context.getString(R.string.whois_widget_new_devices_previously_unknown, newCount));
            views.setTextColor(R.id.whois_widget_line3, 0xFFFFB020); // amber — attention, not red
        } else {
            views.setTextViewText(R.id.whois_widget_line3, context.getString(R.string.whois_widget_no_new_devices));
            views.setTextColor(R.id.whois_widget_line3, 0xFF3DDC84); // green
        }

        // The time is formatted in the device's 12- or 24-hour style, without a date.
        String time = DateFormat.getTimeFormat(context).format(new Date(updatedAt));
        views.setTextViewText(R.id.whois_widget_line4, context.getString(R.string.whois_widget_updated_at, time));
        return views;
    }

    /** Persist the latest Whois scan summary and refresh all mounted widgets. */
    static void saveStats(Context context, int estimatedDeviceCount, int newDeviceCount, String ssid) {
        try {
            // Negative counts are clamped to 0 and a null SSID is stored as "", so buildViews
            // never shows a negative count. apply() updates the in-memory preferences immediately,
            // so the refresh below already sees the new values.
            context.getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(PREF_COUNT, Math.max(0, estimatedDeviceCount))
                    .putInt(PREF_NEW_COUNT, Math.max(0, newDeviceCount))
                    .putString(PREF_SSID, ssid == null ? "" : ssid)
                    .putLong(PREF_UPDATED_AT, System.currentTimeMillis())
                    .apply();
        } catch (Throwable ignored) {
            // Saving widget stats must never affect the caller.
        }
        // This runs even if saving failed, so widgets are redrawn from whatever values are stored.
        refreshWidgets(context);
    }

    /** Redraw every currently-mounted Whois widget. No-op when none are on the home screen. */
    static void refreshWidgets(Context context) {
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, WhoisWidget.class));
            if (ids == null || ids.length == 0) return;
            RemoteViews views = buildViews(context);
            for (int id : ids) {
                manager.updateAppWidget(id, views);
            }
        } catch (Throwable ignored) {
            // Widget refresh must never affect the caller.
        }
    }

    private static void logWidgetEvent(Context context, String eventName, String widgetType) {
        try {
            Bundle params = new Bundle();
            // The widget type is stored under the "size" parameter name.
            if (widgetType != null) params.putString("size", widgetType);
            FirebaseAnalytics.getInstance(context.getApplicationContext()).logEvent(eventName, params);
        } catch (Throwable ignored) {
        }
    }
}
