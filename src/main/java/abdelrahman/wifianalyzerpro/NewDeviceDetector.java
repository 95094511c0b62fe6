package abdelrahman.wifianalyzerpro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Per-network "new device" alert backend.  Every background scan compares
 * the discovered devices against the saved known set for the current
 * network; the first scan for a network only records a baseline without
 * notifying the user.
 *
 * Device identity uses the MAC address as the primary key, falling back
 * to the IP address when no MAC is known.
 *
 * Keys are scoped per network (gateway address + network fingerprint).
 */
public abstract class NewDeviceDetector {

    /**
     * Off until the user opts in.
     */
    static boolean areAlertsEnabled(Context context) {
        return getPrefs(context).getBoolean(Prefs.KEY_ENABLED, false);
    }

    static void enableAlerts(Context context,
                             List<WhoisPrewarm.CachedDevice> currentDevices) {
        getPrefs(context).edit().putBoolean(Prefs.KEY_ENABLED, true).apply();
        // Seed the known set silently so only later arrivals trigger an alert.
        if (currentDevices != null && !currentDevices.isEmpty()) {
            saveKnownDevices(context, currentDevices);
        }
        ensureNotificationChannel(context);
        NewDeviceWatchWorker.scheduleWork(context);
    }

    static void disableAlerts(Context context) {
        getPrefs(context).edit().putBoolean(Prefs.KEY_ENABLED, false).apply();
        // The background work is cancelled only when the Whois widget
        // doesn't need it either.
        NewDeviceWatchWorker.cancelIfDisabled(context);
    }

    /**
     * Returns the devices that aren't in the saved known set for the
     * current network, skipping the gateway and this device.  Empty when
     * no known set exists yet or no new devices appeared.
     */
    static List<WhoisPrewarm.CachedDevice> filterNewDevices(
            Context context,
            List<WhoisPrewarm.CachedDevice> currentDevices) {
        List<WhoisPrewarm.CachedDevice> newDevices = new ArrayList<>();
        if (currentDevices == null || currentDevices.isEmpty()) {
            return newDevices;
        }
        String key = getNetworkKey(context);
        if (key == null) {
            return newDevices;
        }
        // A null set means no baseline exists for this network yet, so nothing counts as new.
        Set<String> known = getPrefs(context).getStringSet(key, null);
        if (known == null) {
            return newDevices;
        }
        String gateway = getGatewayIp(context);
        String localIp = getLocalIp(context);
        for (WhoisPrewarm.CachedDevice d : currentDevices) {
            // Devices without an IP are never reported, even when they have a MAC.
            if (d == null || d.ip == null) {
                continue;
            }
            if (d.ip.equals(gateway)) {
                continue;
            }
            if (d.ip.equals(localIp)) {
                continue;
            }
            String deviceKey = deviceKey(d);
            // A device with no usable key is neither reported nor stored.
            if (deviceKey != null && !known.contains(deviceKey)) {
                newDevices.add(d);
            }
        }
        return newDevices;
    }

    /**
     * Updates the known set for the current network.  Caps the per-network
     * stored set at 400 entries.
     */
    static void saveKnownDevices(
            Context context,
            List<WhoisPrewarm.CachedDevice> devices) {
        if (devices == null) {
            return;
        }
        String key = getNetworkKey(context);
        if (key == null) {
            return;
        }
        // The set returned by getStringSet must not be modified in place, so a copy is edited and
        // written back.
        Set<String> known = new HashSet<>(
            getPrefs(context).getStringSet(key, new HashSet<String>()));
        for (WhoisPrewarm.CachedDevice d : devices) {
            String deviceKey = deviceKey(d);
            if (deviceKey != null) {
                known.add(deviceKey);
            }
        }
        // Trim entries if over the cap.  No insertion order is available
        // via StringSet, so excess is dropped in iteration order.
        while (known.size() > 400) {
            Iterator<String> it = known.iterator();
            if (!it.hasNext()) {
                break;
            }
            it.next();
            it.remove();
        }
        getPrefs(context).edit().putStringSet(key, known).apply();
    }

    /**
     * True when the caller has any data to compare against.  Used by
     * {@link NewDeviceWatchWorker} to decide whether this scan is a
     * baseline (silent) or a compare (may notify).
     */
    static boolean hasKnownDevices(Context context) {
        String key = getNetworkKey(context);
        // contains() is also true for a saved empty set, so a baseline with zero usable keys still
        // counts as known.
        return key != null && getPrefs(context).contains(key);
    }

    /**
     * True when the gates pass: opted in, alert permission granted, no
     * recent-notification cooldown active, not quiet-hours.  When true,
     * a status-bar notification has been posted; the caller is expected
     * to call {@link #saveKnownDevices} only if this returned true so
     * that a missed notification during quiet hours surfaces on the next
     * non-suppressed scan.
     */
    static boolean notifyIfAllowed(
            Context context,
            List<WhoisPrewarm.CachedDevice> newDevices) {
        if (newDevices == null || newDevices.isEmpty()) {
            return false;
        }
        if (!areAlertsEnabled(context)) {
            return false;
        }
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Example: a notification 6 minutes ago gives 360000 < 600000 ms, so this one is
        // suppressed. A missing timestamp reads as 0, so the first notification passes.
        if (now - getPrefs(context).getLong(Prefs.KEY_LAST_NOTIFY_MS, 0L)
                < Prefs.MIN_NOTIFY_GAP_MS) {
            return false;
        }
        if (isQuietHour(now)) {
            return false;
        }
        if (!postNotification(context, newDevices)) {
            return false;
        }
        // Written only after a successful post, so a failed post does not start the cooldown.
        getPrefs(context).edit().putLong(Prefs.KEY_LAST_NOTIFY_MS, now).apply();
        return true;
    }

    // ── Identity + scope ────────────────────────────────────────────────────

    /**
     * Stable per-device identity.  Returns the MAC-derived key when the
     * device has a MAC longer than two characters; falls back to an
     * IP-derived key otherwise.  Returns null when both are missing so
     * the caller can skip the device entirely.
     */
    static String deviceKey(WhoisPrewarm.CachedDevice d) {
        if (d == null) {
            return null;
        }
        // A MAC of two characters or fewer counts as missing. Lowercasing maps case variants to
        // one key, and the "m:"/"i:" prefixes keep MAC and IP keys from colliding.
        if (d.mac != null && d.mac.trim().length() > 2) {
            return "m:" + d.mac.trim().toLowerCase();
        }
        if (d.ip != null && !d.ip.trim().isEmpty()) {
            return "i:" + d.ip.trim();
        }
        return null;
    }

    /**
     * Returns null when no gateway is known; callers then neither read nor write, so nothing is
     * stored under a partial key.
     */
    private static String getNetworkKey(Context context) {
        try {
            String gateway = WhoisPrewarm.gatewayAddress(context);
            if (gateway == null || gateway.trim().isEmpty()) {
                return null;
            }
            return Prefs.KNOWN_DEVICES_PREFIX
                + gateway.trim()
                + "_"
                + WhoisPrewarm.networkFingerprint(context);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String getGatewayIp(Context context) {
        try {
            WifiManager wm = (WifiManager)
                context.getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                return "";
            }
            DhcpInfo dhcp = wm.getDhcpInfo();
            if (dhcp == null) {
                return "";
            }
            return Formatter.formatIpAddress(dhcp.gateway);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String getLocalIp(Context context) {
        try {
            WifiManager wm = (WifiManager)
                context.getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                return "";
            }
            return Formatter.formatIpAddress(
                wm.getConnectionInfo().getIpAddress());
        } catch (Throwable ignored) {
            return "";
        }
    }

    // ── Notification ────────────────────────────────────────────────────────

    private static boolean postNotification(
            Context context,
            List<WhoisPrewarm.CachedDevice> newDevices) {
        ensureNotificationChannel(context);

        int count = newDevices.size();
        // newDevices is never empty here, because notifyIfAllowed checks that first.
        WhoisPrewarm.CachedDevice prime = newDevices.get(0);
        // Prefer a device that has a name; otherwise keep the first one.
        // A generic label is used when no readable name results.
        for (WhoisPrewarm.CachedDevice d : newDevices) {
            if (d != null && d.title != null && !d.title.trim().isEmpty()) {
                prime = d;
                break;
            }
        }
        String name = getDeviceName(context, prime);
        // An IP-shaped result, from getDeviceName's last fallback, is replaced by the generic
        // label.
        if (name == null || name.trim().isEmpty() || isIpAddress(name)) {
            name = context.getString(R.string.new_device_label);
        }

        String title = count == 1
            ? context.getString(R.string.new_device_notif_title_singular)
            : context.getString(R.string.new_device_notif_title_plural, count);
        String text = context.getString(R.string.new_device_notif_text, name);

        Intent openIntent = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
        if (openIntent == null) {
            openIntent = new Intent(context, MainActivity.class);
        }
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openIntent.putExtra("openWhoisTab", true);
        openIntent.putExtra("notif_type", "new_device");

        // The request code and notification id are the same fixed value, so a later post replaces
        // the earlier notification. FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pi = PendingIntent.getActivity(
            context,
            4713,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(context, "wifi_new_device")
                .setSmallIcon(R.drawable.ic_stat_wifi)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setColor(-16727615)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pi);

        try {
            NotificationManagerCompat.from(context).notify(4713, builder.build());
        } catch (SecurityException ignored) {
            return false;
        }

        // An analytics failure does not change the result.
        try {
            FirebaseAnalytics.getInstance(context.getApplicationContext())
                .logEvent("new_device_notif_posted", new Bundle());
        } catch (Exception ignored) {
        }
        return true;
    }

    static String getDeviceName(
            Context context,
            WhoisPrewarm.CachedDevice device) {
        if (device == null) {
            return "";
        }
        if (device.title != null && !device.title.trim().isEmpty()) {
            return device.title.trim();
        }
        // Uses a localized class label unless the class is the generic "Device"; otherwise falls
        // back to the IP.
        String raw = DeviceClassifier.classify(device.title);
        String localized = DeviceClassifier.getLocalizedLabel(
            context, raw);
        if (localized != null
            && !localized.trim().isEmpty()
            && !"Device".equals(raw)) {
            return localized;
        }
        return device.ip == null ? "" : device.ip;
    }

    static void ensureNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager == null) {
            return;
        }

        // The channel is created once; later calls return here.
        if (manager.getNotificationChannel("wifi_new_device") != null) {
            return;
        }

        NoOpHelper.doNothing();

        NotificationChannel channel =
            NotificationChannelHelper.createChannel(
                "wifi_new_device",
                context.getString(R.string.new_device_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);

        channel.setDescription(
            context.getString(R.string.new_device_channel_desc));

        manager.createNotificationChannel(channel);
    }

    private static boolean isQuietHour(long ts) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts);
        int h = c.get(Calendar.HOUR_OF_DAY);
        // The window wraps midnight, hence OR: hours 22 and 23 match the first test, hours 0–7 the
        // second. 07:59 is quiet; 08:00 is not.
        return h >= Prefs.QUIET_HOUR_START || h < Prefs.QUIET_HOUR_END;
    }

    private static boolean isIpAddress(String text) {
        return text != null && text.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext()
            .getSharedPreferences(Prefs.FILE, Context.MODE_PRIVATE);
    }

    // ── Inner constants ─────────────────────────────────────────────────────

    private static final class Prefs {
        static final String FILE = "new_device_detector";
        static final String KEY_ENABLED = "alerts_enabled";
        static final String KEY_LAST_NOTIFY_MS = "last_notify_ms";
        /** Per-network prefix; full key is prefix + gateway + "_" + fingerprint. */
        static final String KNOWN_DEVICES_PREFIX = "kd_";

        /** 10 minutes — same gap as {@link NewNetworkDetector}. */
        static final long MIN_NOTIFY_GAP_MS = 10 * 60 * 1000L;

        /** 22:00–07:59 — same quiet-hour window as {@link NewNetworkDetector}. */
        static final int QUIET_HOUR_START = 22;
        static final int QUIET_HOUR_END = 8;
    }
}
