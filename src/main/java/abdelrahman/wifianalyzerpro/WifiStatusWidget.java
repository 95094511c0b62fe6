/*
 * Renders the Wi-Fi widget for three providers, this class plus its Wide and Small subclasses,
 * which differ only in the layout id returned by getLayoutId. buildViews reads the current
 * WifiInfo and fills one RemoteViews object, and updateWidgets pushes it to every widget id of a
 * provider. Network callbacks go through requestUpdate and then throttledUpdate before reaching
 * updateAllWidgets. Connectivity broadcasts and onUpdate render directly and also re-register the
 * callback. Two static fields, widgetNetCb and lastUpdateMs, are shared by all providers.
 * onDisabled removes the callback and the periodic work only when no widget of any size is left.
 * The last named SSID and its frequency are kept in SharedPreferences as a fallback for hidden
 * names.
 */
package abdelrahman.wifianalyzerpro;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Shared logic for the home-screen Wi-Fi status widget (all sizes).
 *
 * Two kinds of updates keep it current:
 *
 * 1. CALLBACK driven: whenever connectivity changes we re-render the widget. On API 24+ this uses
 *    {@link ConnectivityManager#registerDefaultNetworkCallback}; on older devices a callback for
 *    Wi-Fi networks is registered instead. The CONNECTIVITY_ACTION broadcast also triggers a
 *    re-render.
 *
 * 2. Periodic {@link WidgetRefreshWorker}: a 15-minute heartbeat that refreshes the displayed data.
 *
 * The network callback is registered while at least one widget exists and unregistered when the
 * last one is removed.
 */
public class WifiStatusWidget extends AppWidgetProvider {

    /**
     * The four bar views tinted in buildViews; bar i is lit when i < fillBars.
     */
    private static final int[] BAR_IDS = {R.id.wsw_bar1, R.id.wsw_bar2, R.id.wsw_bar3, R.id.wsw_bar4};
    /**
     * Indexed by signalLevel, so it must keep exactly five entries, one per level from 0 to 4.
     */
    private static final int[] LEVEL_COLORS = {0xFFF44336, 0xFFFF9800, 0xFFFFD800, 0xFF9CCC65, 0xFF3DDC84};

    /**
     * The single callback shared by all providers. Null means none is registered. It is read and
     * written only inside the synchronized register and unregister methods.
     */
    private static ConnectivityManager.NetworkCallback widgetNetCb;
    // Time of the last callback-driven refresh (debounce to avoid storms).
    private static long lastUpdateMs = 0L;

    /**
     * Subclasses override this to pick their layout. onUpdate and sizeName both use it.
     */
    int getLayoutId() { return R.layout.wifi_status_widget; }

    // ---------- Update hooks ----------

    /** Called from the network callback when connectivity changes. */
    public static void requestUpdate(Context context) {
        throttledUpdate(context);
    }

    /**
     * Counts all three provider classes, so removing the last widget of one size keeps the
     * callback and the work alive while other sizes remain.
     */
    static boolean hasWidgets(Context context) {
        int total = 0;
        total += countWidgets(context, WifiStatusWidget.class);
        total += countWidgets(context, WifiStatusWidgetWide.class);
        total += countWidgets(context, WifiStatusWidgetSmall.class);
        return total > 0;
    }
    private static int countWidgets(Context context, Class<?> cls) {
        try {
            int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, cls));
            return ids == null ? 0 : ids.length;
        } catch (Exception ignored) { return 0; }
    }

    static void updateAllWidgets(Context context) {
        updateWidgets(context, WifiStatusWidget.class, R.layout.wifi_status_widget);
        updateWidgets(context, WifiStatusWidgetWide.class, R.layout.wifi_status_widget_wide);
        updateWidgets(context, WifiStatusWidgetSmall.class, R.layout.wifi_status_widget_small);
    }
    private static void updateWidgets(Context context, Class<?> cls, int layoutId) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, cls));
            if (ids == null || ids.length == 0) return;
            // One RemoteViews is built per provider class and shared by all its ids, because the
            // content does not depend on the widget id.
            RemoteViews views = buildViews(context, layoutId);
            for (int id : ids) mgr.updateAppWidget(id, views);
        } catch (Exception ignored) {}
    }

    // ---------- AppWidgetProvider callbacks ----------

    @Override public void onEnabled(Context context) {
        // Each provider class gets its own onEnabled, so this can run up to three times; the KEEP
        // policy in scheduleRefresh stops the work from being queued twice.
        registerCallback(context);
        scheduleRefresh(context);
        logWidgetEvent(context, "widget_added", sizeName());
    }

    @Override public void onDisabled(Context context) {
        logWidgetEvent(context, "widget_removed", sizeName());
        // The work is cancelled under the same unique name that scheduleRefresh enqueues, so a
        // later onEnabled starts it fresh.
        if (!hasWidgets(context)) {
            unregisterCallback(context);
            try { WorkManager.getInstance(context).cancelUniqueWork("wifi_widget_refresh"); }
            catch (Exception ignored) {}
        }
    }

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // Uses the receiving subclass's layout. registerCallback runs again because the static
        // field starts null in a new process, and its own guard prevents double registration.
        RemoteViews views = buildViews(context, getLayoutId());
        for (int id : appWidgetIds) manager.updateAppWidget(id, views);
        registerCallback(context);
    }

    @Override public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Broadcast-driven renders skip the 3-second throttle that network callbacks go through.
        if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            updateAllWidgets(context);
            registerCallback(context);
        }
    }

    // ---------- Rendering ----------

    private static int colorForFreq(int freq){
        // Bands split below 2500 MHz and below 5925 MHz; for example, 2437 gives orange, 5180
        // gives teal and 5955 gives purple.
        if(freq<2500) return 0xFFFF9F43; // 2.4 GHz  (orange)
        if(freq<5925) return 0xFF2DD4BF; // 5 GHz    (teal)
        return 0xFFB388FF;               // 6 GHz    (purple)
    }
    private static String bandForFreq(int freq){
        // A non-positive frequency yields null, which hides the band label in buildViews.
        if(freq<=0) return null;
        if(freq<2500) return "2.4 GHz";
        if(freq<5925) return "5 GHz";
        return "6 GHz";
    }
    private static void appendColored(SpannableStringBuilder sb, CharSequence text, int color){
        // The span covers only the newly appended text, so earlier segments keep their own
        // colours.
        int start = sb.length();
        sb.append(text);
        sb.setSpan(new ForegroundColorSpan(color), start, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /** Maps an RSSI in dBm to a signal level from 0 (weakest) to 4 (strongest). */
    private static int signalLevel(int rssi) {
        // For example, -60 dBm gives level 3, -80 gives 1 and -95 gives 0.
        if (rssi >= -55) return 4;
        if (rssi >= -66) return 3;
        if (rssi >= -77) return 2;
        if (rssi >= -88) return 1;
        return 0;
    }

    static RemoteViews buildViews(Context context, int layoutId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        // Any layout id other than small or wide is treated as the default card.
        boolean isSmall   = layoutId == R.layout.wifi_status_widget_small;
        boolean isWide    = layoutId == R.layout.wifi_status_widget_wide;
        boolean isDefault = !isSmall && !isWide;

        Intent launch = new Intent(context, MainActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launch.putExtra("from_widget", true);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every widget share one PendingIntent,
        // whose extras are replaced by the latest build.
        views.setOnClickPendingIntent(R.id.wsw_root, PendingIntent.getActivity(
            context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        views.setTextViewText(R.id.wsw_updated, context.getString(R.string.wifi_widget_updated,
            DateFormat.getTimeFormat(context).format(new Date())));

        // info stays null if the WifiManager is missing or throws; isConnected can still report a
        // connection, but then the offline branch is drawn.
        WifiInfo info = null;
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wm != null) info = wm.getConnectionInfo();
        } catch (Exception ignored) {}

        boolean connected = isConnected(context, info);
        if (connected && info != null) {
            int rssi = info.getRssi();
            int level = signalLevel(rssi);
            int color = LEVEL_COLORS[level];
            // A connection always shows at least one bar, so level 0 (e.g. -95 dBm) draws one bar
            // in the first colour instead of none.
            int fillBars = Math.max(1, level);

            views.setImageViewBitmap(R.id.wsw_signal_bars, createSignalBitmap(fillBars, color));

            // For example, fillBars 3 colours bars 0 to 2 and leaves bar 3 translucent white.
            for (int i = 0; i < BAR_IDS.length; i++)
                views.setInt(BAR_IDS[i], "setColorFilter", i < fillBars ? color : 0x33FFFFFF);

            views.setTextViewText(R.id.wsw_signal, isSmall ? String.valueOf(rssi) : rssi + " dBm");
            views.setTextColor(R.id.wsw_signal, color);
            // The signal text is 24 sp on the default card, 16 sp on the wide layout and 18 sp on
            // the small one.
            views.setTextViewTextSize(R.id.wsw_signal, TypedValue.COMPLEX_UNIT_SP,
                isDefault ? 24 : (isWide ? 16 : 18));

            int freq = info.getFrequency();
            String activeSsid = cleanSsid(info.getSSID());
            if (activeSsid != null) {
                saveLastNetwork(context, activeSsid, freq);
            } else if (freq > 0 && freq == lastFrequency(context)) {
                activeSsid = lastSsid(context);
            }
            views.setTextViewText(R.id.wsw_ssid, activeSsid != null
                ? activeSsid : context.getString(R.string.wifi_widget_hidden));
            String band = bandForFreq(freq);
            if (band != null) {
                views.setTextViewText(R.id.wsw_band, band);
                views.setTextColor(R.id.wsw_band, colorForFreq(freq));
                views.setViewVisibility(R.id.wsw_band, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.wsw_band, View.GONE);
            }
            // A channel of -1 for an unknown frequency leaves the channel text blank.
            int channel = channelForFrequency(freq);
            int linkMbps = info.getLinkSpeed();

            // The default card has separate channel and speed views and shows the divider only
            // when both have values. The other layouts merge both into wsw_speed, e.g. "Ch 36 ·
            // 866 Mbps", adding the separator only when both parts exist.
            if (isDefault) {
                views.setTextViewText(R.id.wsw_channel, channel > 0
                    ? context.getString(R.string.wifi_widget_channel) + " " + channel : "");
                views.setTextViewText(R.id.wsw_speed, linkMbps > 0
                    ? linkMbps + " Mbps" : "");
                views.setViewVisibility(R.id.wsw_divider, (channel > 0 && linkMbps > 0)
                    ? View.VISIBLE : View.GONE);
            } else {
                SpannableStringBuilder sb = new SpannableStringBuilder();
                if (channel > 0) appendColored(sb, "Ch " + channel, 0xFF4FB6E6);
                if (linkMbps > 0) {
                    if (sb.length() > 0) sb.append(" · ");
                    appendColored(sb, linkMbps + " Mbps", 0xFFFFC400);
                }
                views.setTextViewText(R.id.wsw_speed, sb);
            }
        } else {
            // The offline branch writes an explicit value for each view that the connected branch
            // sets: a dash on the small layout, grey 14 sp text, and all bars and arcs dimmed.
            views.setTextViewText(R.id.wsw_signal, isSmall ? "—"
                : context.getString(R.string.wifi_widget_no_net));
            views.setTextColor(R.id.wsw_signal, 0xFFBBBBBB);
            views.setTextViewTextSize(R.id.wsw_signal, TypedValue.COMPLEX_UNIT_SP, 14);
            views.setTextViewText(R.id.wsw_ssid, context.getString(R.string.wifi_widget_offline));
            views.setTextViewText(R.id.wsw_channel, "");
            views.setViewVisibility(R.id.wsw_band, View.GONE);
            views.setTextViewText(R.id.wsw_speed, "");
            views.setViewVisibility(R.id.wsw_divider, View.GONE);
            views.setImageViewBitmap(R.id.wsw_signal_bars, createSignalBitmap(0, 0x33FFFFFF));
            for (int j : BAR_IDS) views.setInt(j, "setColorFilter", 0x33FFFFFF);
        }
        return views;
    }

    private static String cleanSsid(String raw) {
        if (raw == null) return null;
        // getSSID wraps UTF-8 names in double quotes, so "\"Home\"" becomes Home; the placeholder
        // values below return null so the caller treats the name as hidden.
        if (raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\""))
            raw = raw.substring(1, raw.length() - 1);
        if (raw.isEmpty() || raw.equals("<unknown ssid>") || raw.equals("0x")) return null;
        return raw;
    }

    /**
     * Draws a 248x140 fan: a dot at the bottom centre and three upper half-arcs with radii 40, 72
     * and 104. The dot is lit when fillBars >= 1, and arc i is lit when i+1 < fillBars. So
     * fillBars 1 lights only the dot, 4 lights the dot and all three arcs, and 0 leaves everything
     * translucent.
     */
    private static Bitmap createSignalBitmap(int fillBars, int accentColor) {
        final int size = 248;
        Bitmap bitmap = Bitmap.createBitmap(size, 140, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float centerX = size / 2f;
        // The centre sits 16 px above the bottom edge so the 12 px dot is not clipped.
        float centerY = 140 - 16f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillBars >= 1 ? accentColor : 0x33FFFFFF);
        canvas.drawCircle(centerX, centerY, 12f, paint);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(18f);
        paint.setStrokeCap(Paint.Cap.BUTT);
        float[] radii = new float[]{40f, 72f, 104f};
        for (int i = 0; i < radii.length; i++) {
            int barIndex = i + 1;
            paint.setColor(barIndex < fillBars ? accentColor : 0x33FFFFFF);
            float radius = radii[i];
            RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            // A start angle of 180 and a sweep of 180 draw the upper half of each circle.
            canvas.drawArc(oval, 180, 180, false, paint);
        }
        return bitmap;
    }

    private static int channelForFrequency(int frequencyMhz){
        // Non-positive input returns -1. Below 5180 the 2.4 GHz helper is used, below 5955 the 5
        // GHz helper, and above that the 6 GHz helper.
        if(frequencyMhz<=0) return -1;
        if(frequencyMhz<5180) return AccessPoint.channelFor24Ghz(frequencyMhz);
        if(frequencyMhz<5955) return AccessPoint.channelFor5Ghz(frequencyMhz);
        return AccessPoint.channelFor6Ghz(frequencyMhz);
    }

    private static boolean isConnected(Context context, WifiInfo info) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            // Wi-Fi switched off ends the check at once; if this lookup throws, the checks below
            // still run.
            if (wm == null || !wm.isWifiEnabled()) return false;
        } catch (Exception ignored) {}
        // A completed supplicant handshake counts as connected; otherwise any network with Wi-Fi
        // transport does.
        if (info != null && info.getSupplicantState() == SupplicantState.COMPLETED) return true;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities cap = cm.getNetworkCapabilities(network);
                if (cap != null && cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    // ---------- Last-known network cache (hidden-SSID fallback) ----------

    private static void saveLastNetwork(Context context, String ssid, int freq) {
        // apply() writes in the background, so buildViews does not wait on disk.
        context.getSharedPreferences("wifi_widget_prefs", Context.MODE_PRIVATE)
            .edit().putString("last_ssid", ssid).putInt("last_ssid_freq", freq).apply();
    }
    private static String lastSsid(Context context) {
        return context.getSharedPreferences("wifi_widget_prefs", Context.MODE_PRIVATE)
            .getString("last_ssid", null);
    }
    private static int lastFrequency(Context context) {
        return context.getSharedPreferences("wifi_widget_prefs", Context.MODE_PRIVATE)
            .getInt("last_ssid_freq", -1);
    }

    // ---------- Analytics ----------

    private String sizeName() {
        int id = getLayoutId();
        // Maps the layout to the analytics size label; anything other than wide or small reports
        // "card".
        if (id == R.layout.wifi_status_widget_wide) return "wide";
        if (id == R.layout.wifi_status_widget_small) return "compact";
        return "card";
    }

    /** Logs an analytics event with an optional widget size parameter. */
    private static void logWidgetEvent(Context context, String event, String size) {
        try {
            Bundle b = new Bundle();
            // A null size logs the event without the parameter.
            if (size != null) b.putString("size", size);
            FirebaseAnalytics.getInstance(context.getApplicationContext()).logEvent(event, b);
        } catch (Exception ignored) {}
    }

    /**
     * Asks the launcher to pin the widget; shows a toast when pinning is not supported.
     */
    static void requestPinWidget(Context context){
        try {
            // Pinning is requested only on API 26+ when the launcher supports it; every other
            // path, including exceptions, falls through to the toast. The request always pins the
            // default card provider.
            if(Build.VERSION.SDK_INT>=26){
                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                if(mgr!=null && mgr.isRequestPinAppWidgetSupported()){
                    ComponentName cn = new ComponentName(context, WifiStatusWidget.class);
                    mgr.requestPinAppWidget(cn, null, null);
                    return;
                }
            }
        } catch (Exception ignored) {}


        try { Toast.makeText(context, R.string.wifi_widget_pin_unsupported, Toast.LENGTH_LONG).show(); }
        catch (Exception ignored) {}
    }

    // ---------- Network callback (low-latency path) ----------

    /**
     * Register with the default network callback (API 24+). On API &lt; 24 we register a
     * callback for Wi-Fi networks instead.
     */
    public static synchronized void registerCallback(final Context context) {
        // Keeps at most one registration, and registers nothing while no widget exists.
        if (widgetNetCb != null) return;
        if (!hasWidgets(context)) return;
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;

        // The callback captures the application context rather than the caller's, so it does not
        // keep a short-lived receiver context alive.
        final Context appCtx = context.getApplicationContext();
        ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network n)  { WifiStatusWidget.requestUpdate(appCtx); }
            @Override public void onLost(Network n)       { WifiStatusWidget.requestUpdate(appCtx); }
            @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities nc) {
                WifiStatusWidget.requestUpdate(appCtx);
            }
        };
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                cm.registerDefaultNetworkCallback(cb);
            } else {
                NetworkRequest req = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
                cm.registerNetworkCallback(req, cb);
            }
            // Stored only after registration succeeds, so a failed attempt is retried on the next
            // onUpdate or connectivity broadcast.
            widgetNetCb = cb;
        } catch (Exception ignored) {}
    }

    static synchronized void unregisterCallback(Context context) {
        if (widgetNetCb == null) return;
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            try { cm.unregisterNetworkCallback(widgetNetCb); } catch (Exception ignored) {}
        }
        // Cleared even when unregistering throws, so a later registerCallback can register again.
        widgetNetCb = null;
    }

    /**
     * For example, a render at t=0 blocks calls at t=1000, but one at t=3500 renders. Dropped
     * calls are not replayed, so the final event of a burst may show only at the next refresh.
     */
    private static final long THROTTLE_MS = 3000L; // simple debounce across callback fan-out

    private static void throttledUpdate(Context context) {
        long now = System.currentTimeMillis();
        if (now - lastUpdateMs < THROTTLE_MS) return;
        lastUpdateMs = now;
        updateAllWidgets(context);
    }

    // ---------- Periodic refresh ----------

    /** Queue a unique 15-minute periodic refresh, keeping an already queued one. */
    private static void scheduleRefresh(Context context) {
        try {
            // 15 minutes is WorkManager's minimum periodic interval. KEEP leaves an already queued
            // schedule untouched when onEnabled runs for another widget size.
            PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                WidgetRefreshWorker.class, 15L, TimeUnit.MINUTES).build();
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "wifi_widget_refresh", ExistingPeriodicWorkPolicy.KEEP, req);
        } catch (Exception ignored) {}
    }
}
