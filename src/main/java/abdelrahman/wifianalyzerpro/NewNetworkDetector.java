/*
 * Tracks the access-point BSSIDs the phone has been on and posts a notification the first time an
 * unseen one is checked. Posting is subject to opt-in, a throttle check, a 10-minute gap and a
 * 22:00–07:59 quiet window. enable stores the opt-in, marks the current BSSID as seen and
 * registers a network callback. notifyNewNetwork reads and rewrites the seen set in this class's
 * own preferences file. getBssid is also used by DeviceIdentity to find the current access point.
 */
package abdelrahman.wifianalyzerpro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

/**
 * "New network" alert backend.  Opt-in: once enabled, a notification is
 * posted when the device is on a BSSID it has not seen before.
 *
 * Identity is BSSID-only (the AP radio MAC).
 *
 * Static utility with its own SharedPreferences file, independent of
 * {@link NewDeviceDetector}.
 */
public abstract class NewNetworkDetector {

    /**
     * Defaults to false, so nothing is posted until enable has run.
     */
    public static boolean isEnabled(Context context) {
        return getPrefs(context).getBoolean(Prefs.KEY_ENABLED, false);
    }

    /**
     * Opts in.  Also marks the current BSSID as already-seen so the
     * network the user is on when enabling doesn't fire an immediate
     * "you're on a new network!" notification.
     */
    public static void enable(Context context) {
        String bssid = getBssid(context);
        SharedPreferences.Editor editor = getPrefs(context)
            .edit()
            .putBoolean(Prefs.KEY_ENABLED, true);
        // With no readable BSSID only the opt-in is saved, so the current network can still alert
        // on its next check. This add is not capped, unlike the one in notifyNewNetwork.
        if (bssid != null) {
            Set<String> known = new HashSet<>(getPrefs(context)
                .getStringSet(Prefs.KEY_KNOWN_BSSIDS, new HashSet<>()));
            known.add(bssid);
            editor.putStringSet(Prefs.KEY_KNOWN_BSSIDS, known);
        }
        editor.apply();
        ensureNotificationChannel(context);
        // Register the network callback so connect events are observed.
        NetworkCallbackRegistrar.registerCallback(context.getApplicationContext());
    }

    public static void dismissCard(Context context) {
        getPrefs(context).edit().putBoolean(Prefs.KEY_CARD_DISMISSED, true).apply();
    }

    public static boolean isCardDismissed(Context context) {
        return getPrefs(context).getBoolean(Prefs.KEY_CARD_DISMISSED, false);
    }

    /**
     * Checks the current BSSID against the seen-list.  An unseen BSSID is
     * added to the list, and a notification is posted unless a recent one
     * is still cooling down or it is quiet hours.
     */
    public static void notifyNewNetwork(Context context) {
        if (!isEnabled(context)) return;
        // Returns without checking or recording anything while MainActivity.instance is null.
        if (MainActivity.instance == null) return;
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return;

        String bssid = getBssid(context);
        if (bssid == null || "02:00:00:00:00:00".equals(bssid)) return;

        // The set is copied before it is edited, because the set returned by SharedPreferences
        // must not be changed in place.
        Set<String> known = new HashSet<>(getPrefs(context)
            .getStringSet(Prefs.KEY_KNOWN_BSSIDS, new HashSet<>()));
        if (known.contains(bssid)) return;

        // The throttle is read with billing.isBillingAvailable() as the premium flag. If it
        // reports the daily cap with no bonus left, the method returns before recording, so the
        // BSSID stays unseen and can alert on a later check.
        boolean isPremium = false;
        try {
            BillingManager billing = MainActivity.billingHelper;
            if (billing != null) {
                isPremium = billing.isBillingAvailable();
            }
        } catch (Exception ignored) {
        }
        AiThrottle.ThrottleStatus throttle =
            AiThrottle.getState(context, isPremium);
        if (throttle.state == AiThrottle.ThrottleState.DAILY_CAP
            && !throttle.bonusAvailable) return;

        // At 500 entries, one entry is removed before adding: the first in hash iteration order,
        // not the oldest. This keeps this path from growing the set past the cap.
        if (known.size() >= Prefs.MAX_KNOWN_BSSIDS) {
            Iterator<String> it = known.iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            }
        }
        // The BSSID is recorded before the cooldown and quiet-hour checks. A network first seen
        // during either is therefore marked seen without a notification and will not alert on
        // later visits.
        known.add(bssid);
        getPrefs(context).edit().putStringSet(Prefs.KEY_KNOWN_BSSIDS, known).apply();

        long now = System.currentTimeMillis();
        // With no stored time the gap is measured from 0, so the first notification is not held
        // back by the cooldown.
        if (now - getPrefs(context).getLong(Prefs.KEY_LAST_NOTIFY_MS, 0L)
                < Prefs.MIN_NOTIFY_GAP_MS) return;
        if (isQuietHour(now)) return;

        String ssid = getSsid(context);
        // "WiFi" is used when the SSID cannot be read. The notify time is saved even if posting
        // hit a SecurityException, since postNotification returns nothing.
        postNotification(context, ssid != null ? ssid : "WiFi");
        getPrefs(context).edit().putLong(Prefs.KEY_LAST_NOTIFY_MS, now).apply();
    }

    /**
     * Returns null for a missing or empty BSSID, for "02:00:00:00:00:00" and on any exception, so
     * callers only have to test for null.
     */
    static String getBssid(Context context) {
        WifiManager wm = (WifiManager)
            context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) return null;
        try {
            WifiInfo info = wm.getConnectionInfo();
            if (info == null) return null;
            String bssid = info.getBSSID();
            if (bssid == null || bssid.isEmpty()) return null;
            if ("02:00:00:00:00:00".equals(bssid)) return null;
            return bssid;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String getSsid(Context context) {
        WifiManager wm = (WifiManager)
            context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) return null;
        try {
            WifiInfo info = wm.getConnectionInfo();
            if (info == null) return null;
            String ssid = info.getSSID();
            if (ssid == null) return null;
            // Removes the double quotes around the SSID, so a quoted Home becomes Home. An empty
            // result or "<unknown ssid>" gives null, and the caller then uses "WiFi".
            if (ssid.length() >= 2
                && ssid.charAt(0) == '"'
                && ssid.charAt(ssid.length() - 1) == '"') {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            if (ssid.isEmpty() || "<unknown ssid>".equals(ssid)) return null;
            return ssid;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void ensureNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // An existing channel is kept as it is, so later edits to the name, description or
        // importance here do not reach installs that already created it.
        if (nm.getNotificationChannel("wifi_new_network") != null) return;
        NoOpHelper.doNothing();
        NotificationChannel ch = NotificationChannelHelper.createChannel(
            "wifi_new_network",
            context.getString(R.string.new_network_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription(context.getString(R.string.new_network_channel_desc));
        nm.createNotificationChannel(ch);
    }

    private static void postNotification(Context context, String ssid) {
        ensureNotificationChannel(context);

        // Pick a random line from the string array.
        String[] titles = context.getResources().getStringArray(
            R.array.new_network_notif_titles);
        // A new random line is drawn from the string array on each post.
        String title = titles[new Random().nextInt(titles.length)];
        String text = context.getString(R.string.new_network_notif_text, ssid);

        Intent openIntent = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        if (openIntent == null) openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openIntent.putExtra("notif_type", "new_network");

        // Request code and notification id 4712 differ from the new-device alert's 4713, so the
        // two notifications do not replace each other. A repeat new-network post replaces the
        // previous one.
        PendingIntent pi = PendingIntent.getActivity(
            context, 4712, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The formatted SSID line becomes the notification title, and the random line becomes its
        // body and expanded text.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "wifi_new_network")
            .setSmallIcon(R.drawable.ic_stat_wifi)
            .setContentTitle(text)
            .setContentText(title)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
            .setColor(-12228647)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pi);

        try {
            NotificationManagerCompat.from(context).notify(4712, builder.build());
        } catch (SecurityException ignored) {
            return;
        }
        try {
            FirebaseAnalytics.getInstance(context.getApplicationContext())
                .logEvent("new_network_notif_posted", new Bundle());
        } catch (Exception ignored) {}
    }

    /**
     * True from 22:00 through 07:59 local time: hour 23 or 7 is quiet, while hour 8 or 21 is not.
     */
    private static boolean isQuietHour(long ts) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts);
        int h = c.get(Calendar.HOUR_OF_DAY);
        return h >= Prefs.QUIET_HOUR_START || h < Prefs.QUIET_HOUR_END;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext()
            .getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE);
    }

    /**
     * Key names and limits for this class's own preferences file, kept apart from the new-device
     * detector's file.
     */
    private static final class Prefs {
        static final String FILE = "new_network_detector";
        static final String KEY_ENABLED = "enabled";
        static final String KEY_CARD_DISMISSED = "card_dismissed";
        static final String KEY_KNOWN_BSSIDS = "known_bssids";
        static final String KEY_LAST_NOTIFY_MS = "last_notify_ms";

        /** 10 minutes between notifications. */
        static final long MIN_NOTIFY_GAP_MS = 10 * 60 * 1000L;

        /** 22:00–07:59. */
        static final int QUIET_HOUR_START = 22;
        static final int QUIET_HOUR_END = 8;

        /** Cap on how many distinct BSSIDs we remember.  Excess is evicted
         *  in iteration order (StringSet has no insertion order). */
        static final int MAX_KNOWN_BSSIDS = 500;
    }
}
