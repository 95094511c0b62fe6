/*
 * Process-wide singleton that turns Wi-Fi scan broadcasts into AccessPoint lists and reports live
 * signal readings for the connected network. A SCAN_RESULTS broadcast, or a call to
 * injectCachedScanResults, runs processScanResults. That step drops stale entries, stores the rest
 * as liveScanResults and adds a copy to a history of five batches. It then fills displayResults
 * either directly or through a throttled path that replays merged, jittered past scans while the
 * system keeps returning the same results. Signal strength for the connected network comes from a
 * one-second poller and, on API 29+, a connectivity callback. notifyRssi writes that value into
 * both lists and tells registered listeners on the main thread, while settings are read from
 * static MainActivity fields.
 */
package abdelrahman.wifianalyzerpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class WifiScanner {

    private static final String LOG_TAG = "w2";
    private static final String THROTTLING_TAG = WifiScanner.class.getSimpleName() + "_Throttling";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built scanner.
     */
    private static volatile WifiScanner instance;
    private final Context appContext;
    private final ScanReceiver scanReceiver;
    private final WifiManager wifiManager;
    private final Random random = new Random();
    /**
     * Maximum scan result age in milliseconds, two minutes by default. processScanResults scales
     * it to microseconds to compare with ScanResult.timestamp, and because it is public and
     * volatile it can be changed at run time.
     */
    public static volatile long maxScanAge = 2 * 60 * 1000;
    private boolean throttled = false;
    /**
     * Set by requestScan and cleared once the broadcast is handled, so only one startScan is
     * pending at a time. If no broadcast arrives, it stays set until setScanInProgress clears it.
     */
    private boolean scanInProgress = false;
    /**
     * Copied from MainActivity once, when the singleton is built. Later changes there take effect
     * only if this public field is assigned.
     */
    public boolean smoothingEnabled = MainActivity.enableScanSmoothing;
    /**
     * Refreshed by requestScan. It exempts the connected network from age pruning and from RSSI
     * jitter.
     */
    private WifiInfo connectionInfo;
    /**
     * True while displayResults holds the merged, jittered history. This is what lets the next
     * differing scan be smoothed.
     */
    private boolean combinedListActive = false;

    /**
     * Latest scan after age pruning. Each scan clears and refills this list in place.
     */
    private final ArrayList liveScanResults = new ArrayList();
    /**
     * List meant for display: either the live list or the throttled or merged version of it.
     */
    private final ArrayList displayResults = new ArrayList();

    /**
     * Throttled-path batches, one copy per scan, oldest first. Scans 1 to 4 of a run fill it, so
     * it holds at most four batches, and a differing scan clears it down to one.
     */
    private final Deque history = new LinkedList();
    /**
     * Counts scans since the last reset. Values 1 to 4 only store, and higher values trigger the
     * comparison with history.
     */
    private int scanCounter = 0;
    /**
     * Merged copy of every history batch. It is built on the first repeated scan of a run and
     * reused until cacheBuilt is cleared by a differing scan.
     */
    private final ArrayList combinedCache = new ArrayList();
    private boolean cacheBuilt = false;

    // Keep a short rolling history of recent raw scan batches
    private final Deque resultHistory = new ArrayDeque();

    /**
     * The poller, the connectivity callback and the listener calls all run through this
     * main-thread handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so listeners can be added or removed while notifyRssi is iterating.
     */
    private final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

    /**
     * Last reading passed to listeners. notifyRssi drops a call that repeats the same BSSID and
     * value.
     */
    private volatile int lastRssi = Integer.MIN_VALUE;
    private volatile String lastBssid = null;
    /**
     * Reschedules itself after every run, exceptions included, so once the constructor starts it,
     * polling continues every second.
     */
    private final Runnable rssiPoller = new Runnable() {
        public void run() {
            try {
                if (wifiManager != null) {
                    WifiInfo info = wifiManager.getConnectionInfo();
                    if (info != null) {
                        String bssid = info.getBSSID();
                        // Only a real BSSID with a reading in -120..-1 dBm reaches notifyRssi. A
                        // level of 0 is treated as no reading.
                        if (bssid != null && !"02:00:00:00:00:00".equals(bssid)) {
                            int rssi = info.getRssi();
                            if (rssi != 0 && rssi >= -120 && rssi <= 0) {
                                WifiScanner.this.notifyRssi(rssi);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
            WifiScanner.this.mainHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Called on the main thread with the connected BSSID and its new RSSI.
     */
    public interface ScanListener { void onRssiChanged(String bssid, int rssi); }

    /**
     * Inner class, so it reads and writes the scanner's fields directly.
     */
    private class ScanReceiver extends BroadcastReceiver {
        /**
         * Order-sensitive comparison. Lists match only if every position has the same SSID, BSSID,
         * capabilities, frequency, center frequency and channel width. Signal level is not
         * compared, so a scan that differs only in RSSI counts as the same.
         */
        private boolean isSameResults(List list, List list2) {
            if (list == list2) return true;
            if (list == null || list2 == null || list.size() != list2.size()) return false;
            for (int i = 0; i < list.size(); i++) {
                AccessPoint accessPoint = (AccessPoint) list.get(i);
                AccessPoint accessPoint2 = (AccessPoint) list2.get(i);
                if (accessPoint.getChannelWidth() != accessPoint2.getChannelWidth()
                        || accessPoint.getFrequency() != accessPoint2.getFrequency()
                        || accessPoint.getCenterFrequency() != accessPoint2.getCenterFrequency()
                        || !Objects.equals(accessPoint.getSsid(), accessPoint2.getSsid())
                        || !Objects.equals(accessPoint.getCapabilities(), accessPoint2.getCapabilities())
                        || !Objects.equals(accessPoint.getBssid(), accessPoint2.getBssid())) {
                    return false;
                }
            }
            return true;
        }

        private AccessPoint toNetwork(ScanResult scanResult) {
            int i = Build.VERSION.SDK_INT;
            AccessPoint accessPoint = new AccessPoint(scanResult.SSID, scanResult.BSSID, scanResult.capabilities, scanResult.level, scanResult.frequency, scanResult.channelWidth, scanResult.centerFreq0);
            // The Wi-Fi standard is only read on API 30+, and older devices leave it unset here.
            if (i >= 30) {
                accessPoint.setWifiStandard(scanResult.getWifiStandard());
            }
            return accessPoint;
        }

        /**
         * Builds a new list from AccessPoint copy-constructor results. A null input gives an empty
         * list.
         */
        private ArrayList copyList(List list) {
            ArrayList arrayList = new ArrayList();
            if (list != null) {
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    arrayList.add(new AccessPoint((AccessPoint) it.next()));
                }
            }
            return arrayList;
        }

        // Jitter the RSSI of every row except the connected BSSID;
        // a 0 RSSI is replaced with a weak random value
        private void jitterRssi(List list) {
            if (list == null) return;
            String connected = (WifiScanner.this.connectionInfo != null) ? WifiScanner.this.connectionInfo.getBSSID() : null;
            for (Object networkObj : list) {
                AccessPoint accessPoint = (AccessPoint) networkObj;
                // The BSSID match is case-insensitive. With no connection info, every entry is
                // jittered.
                if (connected != null && accessPoint.getBssid() != null && accessPoint.getBssid().equalsIgnoreCase(connected)) continue;
                int rssi = accessPoint.getLevel();
                if (rssi == 0) {
                    rssi = WifiScanner.this.random.nextInt(10) - 99; // -99..-90
                } else {
                    // A non-zero level moves by 1% to 10% of itself in a random direction and is
                    // then clamped to -90..-25. Example: -60 with a factor of 0.05 gives
                    // round(-3.0) = -3, so the result is -63 or -57. The -99..-90 values drawn for
                    // 0 are not clamped.
                    double d = (rssi * ((WifiScanner.this.random.nextDouble() * 0.09d) + 0.01d));
                    int round = (int) Math.round(d);
                    int rssi2 = rssi + (WifiScanner.this.random.nextBoolean() ? round : -round);
                    rssi = Math.min(Math.max(rssi2, -90), -25);
                }
                accessPoint.setLevel(rssi);
            }
        }

        /**
         * Returns the new scan followed by each previously shown entry whose BSSID_frequency key
         * is absent from it. Example: shown {A, B} and new {A, C} give {A, C, B}, so B stays for
         * one more frame.
         */
        private ArrayList mergeSmoothed(List list, List list2) {
            Set set = (Set) ((List<AccessPoint>) list2).stream().map(item -> item.getBssid() + "_" + item.getFrequency()).collect(Collectors.toSet());
            ArrayList arrayList = new ArrayList(list2);
            for (AccessPoint accessPoint : (List<AccessPoint>) list) {
                if (!set.contains(accessPoint.getBssid() + "_" + accessPoint.getFrequency())) {
                    arrayList.add(accessPoint);
                    Log.v(LOG_TAG, "Smoothing: Keeping " + accessPoint.getSsid() + " for one more frame.");
                }
            }
            return arrayList;
        }

        /**
         * Runs only on API 30+ with throttleEnabled set. The first four consecutive scans are shown as-is and
         * stored in history. After that, a scan equal to the newest history entry is replaced by
         * the merged, jittered history. A differing scan restarts the count with that scan.
         */
        public void processThrottled(ArrayList arrayList, boolean throttleEnabled) {
            if (Build.VERSION.SDK_INT >= 30 && throttleEnabled) {
                WifiScanner.this.scanCounter++;
                Log.d(LOG_TAG, "Scan counter: " + WifiScanner.this.scanCounter);
                if (WifiScanner.this.scanCounter <= 4) {
                    WifiScanner.this.displayResults.clear();
                    WifiScanner.this.displayResults.addAll(arrayList);
                    Log.d(LOG_TAG, "Storing scan results in history.");
                    // Stores a copy, so the batch in history is separate from the list just shown.
                    WifiScanner.this.history.offer(copyList(arrayList));
                    WifiScanner.this.combinedListActive = false;
                    return;
                }
                AccessPoint accessPoint = null;
                if (WifiScanner.this.history.peekLast() != null && !((ArrayList) WifiScanner.this.history.peekLast()).isEmpty()) {
                    accessPoint = (AccessPoint) ((ArrayList) WifiScanner.this.history.peekLast()).get(0);
                }
                // A missing or empty newest entry takes the reset path, so the new scan is shown
                // and stored.
                if (accessPoint != null && isSameResults(arrayList, (List) WifiScanner.this.history.peekLast())) {
                    Log.d(LOG_TAG, "Scan results are the same. Combining and randomizing.");
                    // The cache is built only on the first repeat after a reset. Later repeats in
                    // the same run reuse it unchanged.
                    if (!WifiScanner.this.cacheBuilt) {
                        WifiScanner.this.combinedCache.clear();
                        Iterator it = WifiScanner.this.history.iterator();
                        while (it.hasNext()) {
                            WifiScanner.this.combinedCache.addAll(copyList((ArrayList) it.next()));
                        }
                        WifiScanner.this.cacheBuilt = true;
                        Log.d(THROTTLING_TAG, "Cache created. Combined list size: " + WifiScanner.this.combinedCache.size());
                    } else {
                        Log.d(THROTTLING_TAG, "Using cached combined list. Size: " + WifiScanner.this.combinedCache.size());
                    }
                    // Deduplicates by BSSID_frequency, keeping the later entry. Because the cache
                    // is built oldest batch first, the newest copy of each network wins. toMap
                    // gives no ordering guarantee, so row order can change from frame to frame.
                    Map map = (Map) ((ArrayList<AccessPoint>) WifiScanner.this.combinedCache).stream().collect(Collectors.toMap(accessPoint2 -> accessPoint2.getBssid() + "_" + accessPoint2.getFrequency(), accessPoint2 -> accessPoint2, (first, second) -> second));
                    ArrayList arrayList2 = copyList(new ArrayList(map.values()));
                    // The map values are copied, so jitter leaves the cached objects untouched and
                    // each reuse of the cache starts from the stored values.
                    jitterRssi(arrayList2);
                    WifiScanner.this.displayResults.clear();
                    WifiScanner.this.displayResults.addAll(arrayList2);
                    WifiScanner.this.combinedListActive = true;
                    return;
                }
                // Right after a replayed frame, the new scan is merged with what was on screen.
                // Networks missing from the new scan therefore stay one more frame.
                if (WifiScanner.this.smoothingEnabled && WifiScanner.this.combinedListActive) {
                    Log.d(LOG_TAG, "Smoothing transition from cached list to new scan.");
                    ArrayList mergeSmoothed = mergeSmoothed(new ArrayList(WifiScanner.this.displayResults), arrayList);
                    WifiScanner.this.displayResults.clear();
                    WifiScanner.this.displayResults.addAll(mergeSmoothed);
                } else {
                    WifiScanner.this.displayResults.clear();
                    WifiScanner.this.displayResults.addAll(arrayList);
                }
                Log.d(LOG_TAG, "Scan results are different. Resetting counter and history.");
                // The differing scan becomes the first of a new run, with the counter at 1 and a
                // single history batch.
                WifiScanner.this.scanCounter = 1;
                WifiScanner.this.history.clear();
                WifiScanner.this.history.offer(copyList(arrayList));
                WifiScanner.this.cacheBuilt = false;
                WifiScanner.this.combinedListActive = false;
                return;
            }
            Log.d(LOG_TAG, "Scan throttling disabled or API level not met.");
            // Turns the adjusted list off for the whole app. Later scans skip processThrottled
            // until the flag is set to true again.
            MainActivity.useAdjustedApList = false; // Invalidate throttling if the API level or setting doesn't allow it
            WifiScanner.this.displayResults.clear();
            WifiScanner.this.displayResults.addAll(arrayList);
            WifiScanner.this.combinedListActive = false;
        }

        // Extracted helper so we can "inject" cached results to show data on screen on load.
        void processScanResults(List results) {
            // A null list counts as an empty scan: the live list is cleared and an empty snapshot
            // is stored.
            if (results == null) results = new ArrayList();

            // Build live list (what the system actually reports now)
            WifiScanner.this.liveScanResults.clear();

            // ScanResult.timestamp is microseconds since boot, so the millisecond clock is scaled
            // by 1000. Example: with the two-minute default, maxAgeMicros is 120,000,000, and a
            // result last seen 150 s ago is dropped.
            long nowMicros = SystemClock.elapsedRealtime() * 1000L;
            long maxAgeMicros = maxScanAge * 1000L;

            String connectedBssid = (WifiScanner.this.connectionInfo != null) ? WifiScanner.this.connectionInfo.getBSSID() : null;

            for (ScanResult scanResult : (List<ScanResult>) results) {
                boolean isConnected = connectedBssid != null && connectedBssid.equalsIgnoreCase(scanResult.BSSID);
                // The connected network and results with a timestamp of 0 or less are always kept.
                if (!isConnected && scanResult.timestamp > 0 && (nowMicros - scanResult.timestamp) > maxAgeMicros) {
                    continue; // Prune stale
                }
                WifiScanner.this.liveScanResults.add(toNetwork(scanResult));
            }

            // Save this raw live snapshot into history
            saveHistorySnapshot(WifiScanner.this.liveScanResults);

            // Throttled handling if enabled, otherwise display the live list directly
            if (MainActivity.useAdjustedApList) {
                // processThrottled gets its own list, so later refills of liveScanResults do not
                // change it. The AccessPoint objects inside are still shared with the live list.
                processThrottled(new ArrayList(WifiScanner.this.liveScanResults), MainActivity.scanThrottleEnabled);
            } else {
                WifiScanner.this.displayResults.clear();
                WifiScanner.this.displayResults.addAll(WifiScanner.this.liveScanResults);
                WifiScanner.this.combinedListActive = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (wifiManager == null) return;
            if (!"android.net.wifi.SCAN_RESULTS".equals(intent.getAction())) return;

            try {
                processScanResults(wifiManager.getScanResults());
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not get scan results", e);
            } finally {
                // Cleared even when reading the results throws, so requestScan can start the next
                // scan.
                WifiScanner.this.scanInProgress = false;
            }
        }
    }

    /**
     * Sets the level of the first entry whose BSSID matches case-insensitively, then stops. Other
     * entries with the same BSSID keep their old level. Any exception during the walk is ignored.
     */
    private static void updateRssiForBssid(List list, String str, int i) {
        if (list == null || str == null) return;
        try {
            int size = list.size();
            for (int i2 = 0; i2 < size; i2++) {
                AccessPoint accessPoint = (AccessPoint) list.get(i2);
                if (accessPoint != null) {
                    String bssid = accessPoint.getBssid();
                    if (bssid != null && bssid.equalsIgnoreCase(str)) {
                        accessPoint.setLevel(i);
                        return;
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Needs connectivityManager to be set first, as the constructor does. Signal values are read
     * only on API 29+. If registration fails, the failure is logged and the poller stays the only
     * RSSI source.
     */
    private void registerRssiCallback() {
        if (connectivityManager == null) return;
        try {
            NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    if (Build.VERSION.SDK_INT >= 29 && caps != null) { // API 29
                        int rssi = caps.getSignalStrength();
                        if (rssi != Integer.MIN_VALUE && rssi >= -120 && rssi <= 0) {
                            // Posted to the main thread, where the poller also calls notifyRssi.
                            WifiScanner.this.mainHandler.post(() -> WifiScanner.this.notifyRssi(rssi));
                        }
                    }
                }
            };
            connectivityManager.registerNetworkCallback(request, networkCallback);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to register live RSSI callback", e);
        }
    }

    /**
     * Adds copies of the given entries as the newest batch and drops the oldest batches beyond
     * five. The lock is shared with getHistory.
     */
    private void saveHistorySnapshot(List list) {
        ArrayList snapshot = new ArrayList(list.size());
        Iterator it = list.iterator();
        while (it.hasNext()) {
            AccessPoint accessPoint = (AccessPoint) it.next();
            snapshot.add(new AccessPoint(accessPoint)); // deep copy for separation
        }
        synchronized (resultHistory) {
            resultHistory.addLast(snapshot);
            while (resultHistory.size() > 5) {
                resultHistory.removeFirst();
            }
        }
    }

    /**
     * Registered on the application context. A failure is only logged, and the scanner then
     * receives no scan broadcasts.
     */
    private void registerScanReceiver() {
        try {
            appContext.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error registering wifi receiver", e);
        }
    }

    /**
     * Private, so use getInstance. It keeps only the application context, reads the current
     * connection once, and then starts the three update sources: scan broadcasts, the connectivity
     * callback and the one-second poller.
     */
    private WifiScanner(Context context) {
        this.appContext = context.getApplicationContext();
        this.wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            this.connectionInfo = wifiManager.getConnectionInfo();
        }
        this.scanReceiver = new ScanReceiver();
        registerScanReceiver();
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        registerRssiCallback();
        // Start live RSSI poller
        mainHandler.postDelayed(rssiPoller, 1000);
    }

    public WifiInfo getConnectionInfo() {
        return this.connectionInfo;
    }

    /**
     * Both callers run it on the main thread. The BSSID comes from a fresh getConnectionInfo call,
     * not from the source of the reading.
     */
    private void notifyRssi(int rssi) {
        String bssid = null;
        try {
            WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
            bssid = info != null ? info.getBSSID() : null;
        } catch (Exception ignored) {}
        // Without a real BSSID, neither the lists nor the listeners are updated.
        if (bssid == null || "02:00:00:00:00:00".equals(bssid)) return;

        // Avoid duplicate callbacks
        if (bssid.equalsIgnoreCase(lastBssid) && rssi == lastRssi) return;
        lastBssid = bssid;
        lastRssi = rssi;

        // Update object stored in global list so rebinds show the fresh value.
        updateRssiForBssid(liveScanResults, bssid, rssi);
        updateRssiForBssid(displayResults, bssid, rssi);

        // Notify UI
        for (ScanListener listener : (CopyOnWriteArrayList<ScanListener>) listeners) {
            final String connectedBssid = bssid;
            // Each listener gets its own posted call. An exception thrown by one listener is
            // swallowed and does not stop the others.
            mainHandler.post(() -> {
                try {
                    listener.onRssiChanged(connectedBssid, rssi);
                } catch (Exception ignored) {}
            });
        }
    }

    /**
     * Builds an entry for the connected network from WifiInfo alone. It returns null when Wi-Fi is
     * off, there is no connection info, the frequency is 0 or less, or the RSSI is 0 or below
     * -120. It also returns null when anything throws.
     */
    private AccessPoint createCurrentResult() {
        try {
            if (wifiManager == null || !wifiManager.isWifiEnabled()) return null;

            WifiInfo info = wifiManager.getConnectionInfo();
            if (info == null) return null;

            int frequency = info.getFrequency();
            int rssi = info.getRssi();
            if (frequency <= 0 || rssi == 0 || rssi < -120) return null;

            // Placeholder capabilities string; open networks get "[ESS]"
            String capabilities = "[WPA2-PSK-CCMP][ESS]";
            // The security type is only read on API 31+. Older devices keep the WPA2 string even
            // on an open network.
            try {
                if (Build.VERSION.SDK_INT >= 31) {
                    int st = info.getCurrentSecurityType();
                    if (st == WifiInfo.SECURITY_TYPE_OPEN) {
                        capabilities = "[ESS]";
                    }
                }
            } catch (Exception ignored) {}

            // This label is used if the string resource lookup throws.
            String ssid = "Your Wi-Fi";

            try {
                ssid = appContext.getString(R.string.current_wifi);
            } catch (Exception ignored) {}

            // Center frequency is set to the primary frequency and channel width to 0. The BSSID
            // is the fixed address that notifyRssi ignores, so live RSSI updates never change this
            // entry.
            AccessPoint ap = new AccessPoint(ssid, "02:00:00:00:00:00", capabilities, rssi, frequency, 0, frequency);
            if (Build.VERSION.SDK_INT >= 30) {
                ap.setWifiStandard(info.getWifiStandard());
            }
            return ap;
        } catch (Exception e) {
            return null;
        }
    }

    // --- Public API --------------------------------------------------------

    public static WifiScanner getInstance(Context context) {
        // The context from the first call builds the singleton, and contexts passed later are
        // ignored.
        if (instance == null) {
            synchronized (WifiScanner.class) {
                if (instance == null) {
                    instance = new WifiScanner(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the field itself, not a copy. Its contents change on every scan and RSSI update.
     */
    public ArrayList getLiveScanResults() {
        return liveScanResults;
    }
    public ArrayList getDisplayResults() {
        return displayResults;
    }
    /**
     * Lets callers clear a pending-scan flag that no broadcast has cleared.
     */
    public void setScanInProgress(boolean scanInProgress) {
        this.scanInProgress = scanInProgress;
    }

    public void requestScan() {
        // A request made while an earlier one awaits its broadcast is dropped.
        if (throttled || scanInProgress) return;
        if (wifiManager == null) return;
        scanInProgress = true;
        // When startScan returns false, no broadcast is expected, so the flag is cleared at once.
        boolean requested = wifiManager.startScan();
        if (!requested) {
            Log.w(LOG_TAG, "startScan returned false. Scan might not have started.");
            scanInProgress = false;
        }
        // Refreshed whether or not the scan started, so pruning and jitter follow network changes.
        // Quotes are stripped from the SSID, and no connection gives an empty string.
        connectionInfo = wifiManager.getConnectionInfo();
        // The list adapters mark the rows of this SSID as the connected network.
        MainActivity.lastSsid = connectionInfo == null || connectionInfo.getSSID() == null ? "" : connectionInfo.getSSID().replace("\"", "");
    }

    public void addListener(ScanListener listener) {
        // addIfAbsent keeps each listener registered once, and null is ignored.
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public void removeListener(ScanListener listener) {
        if (listener != null) listeners.remove(listener);
    }

    // Replaces both lists with the currently connected network only
    public void resetToCurrentNetwork() {
        // Does nothing unless MainActivity.limitedMode is set. Without a current network both lists
        // stay empty and history is not touched.
        if (!MainActivity.limitedMode) return;
        try {
            AccessPoint current = createCurrentResult();
            liveScanResults.clear();
            displayResults.clear();
            if (current != null) {
                liveScanResults.add(current);
                displayResults.add(current);
                saveHistorySnapshot(liveScanResults);
            }
            // Cleared so the next scan is not smoothed against this single entry. scanCounter and
            // the throttled history are left unchanged.
            combinedListActive = false;
        } catch (Exception ignored) {}
    }

    /**
     * Returns a new outer list and new batch lists, oldest batch first. The AccessPoint objects
     * are the ones held in history.
     */
    public List getHistory() {
        ArrayList copy;
        synchronized (resultHistory) {
            copy = new ArrayList(resultHistory.size());
            for (ArrayList batch : (Deque<ArrayList>) resultHistory) {
                copy.add(new ArrayList(batch)); // shallow copy of list; items are copies
            }
        }
        return copy;
    }

    /**
     * Processes the results the system already holds without starting a scan or changing
     * scanInProgress. They pass through the same pruning, history and throttling as a broadcast,
     * including a scanCounter increment.
     */
    public void injectCachedScanResults() {
        if (wifiManager == null) return;
        try {
            List results = wifiManager.getScanResults();
            if (results == null || results.isEmpty()) return;
            scanReceiver.processScanResults(results);
        } catch (Exception e) {
            Log.e(LOG_TAG, "injectCachedScanResults failed", e);
        }
    }
}
