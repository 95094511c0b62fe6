/*
 * Lists the devices on the connected Wi-Fi network. It first fills the list from a per-network
 * cache keyed by the gateway address, then runs a DeviceScanner whose results pass through
 * applyDevices, are saved back by saveDevices, and are compared with a known-device baseline to
 * offer new-device alerts. onResume registers a Wi-Fi network callback and calls refreshDevices,
 * which picks between showing cached results and scanning based on the network key, the Pro state
 * and the ScanMeter allowance. onPause and onDestroyView unregister the callback, drop pending
 * handler work and stop any scan. resetScan and applyDevices use the views without null checks, so
 * they rely on onCreateView having run.
 */
package abdelrahman.wifianalyzerpro;

import androidx.core.app.NotificationManagerCompat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The WHO IS tab: lists the devices on the connected Wi-Fi network, handles
 * scanning, caching, new-device alerts and the Pro gate.
 */
public class WhoisFragment extends Fragment {

    // --- identity card ---
    private View statusCard;
    /**
     * Recoloured by updateStatusCard: cyan with a refresh icon when a refresh is available, grey
     * with a clock during the free cooldown.
     */
    private ImageView statusIcon;
    private TextView statusText;

    // --- state panel ---
    private View statePanel;
    /**
     * Inside the state panel, this spinner view is visible only in SCANNING, while the icon and
     * title are visible only in NO_WIFI and NO_DEVICES (see setViewState).
     */
    private View scanningView;
    private ImageView stateIcon;
    private TextView stateTitle, stateMessage;
    /**
     * Visible only in the NO_WIFI state, and opens the system Wi-Fi settings.
     */
    private TextView settingsLink;

    // --- list + header ---
    private TextView deviceCountText, countLabel, scanProgressText;

    /**
     * Hidden for Pro users; for free users it is shown only when updateStatusCard finds a refresh
     * possible.
     */
    private TextView hintText;
    private ProgressBar progressBar;
    private ListView deviceList;
    private View newDeviceCard;
    private TextView newDeviceTitle, newDeviceSubtitle;
    private View newDeviceAction, newDeviceDismiss;
    /**
     * The bell that switches new-device alerts on and off; updateAlertToggle hides it unless the
     * user is Pro or free intruder alerts are on.
     */
    private ImageView alertToggle;

    private WifiListAdapter adapter;
    /**
     * The rows on screen, in display order. It is handed to the adapter in onCreateView and
     * rebuilt in place by applyDevices and resetScan, each followed by notifyDataSetChanged.
     */
    private final ArrayList<ResultItem> devices = new ArrayList<>();

    /**
     * HIDDEN means the list is shown and the state panel is gone; the other values pick what the
     * panel shows.
     */
    private enum ViewState { HIDDEN, SCANNING, NO_WIFI, NO_DEVICES }
    private ViewState viewState = ViewState.HIDDEN;

    private DeviceScanner scanner;
    /**
     * scanning is true from startScanning until results arrive or cancelScan runs. resultsSaved
     * lets onDevicesChanged save only after the first non-empty result. dismissed keeps the
     * new-device card hidden until the next onResume. openTracked limits the tab-shown event to
     * once per fragment instance.
     */
    private boolean scanning, resultsSaved, dismissed, openTracked;
    /**
     * openedAt feeds the screen-time event in onPause; lastScanTime is 0 until a scan finishes in
     * this instance, after which updateLastScanLabel prefers it over the persisted time.
     */
    private long openedAt, lastScanTime;
    /**
     * lastNetworkKey is the gateway address of the network whose list is on screen, or null after
     * an empty scan, which makes refreshDevices treat the network as new. lastSavedSignature is
     * the ip=name string of the last list written to the cache.
     */
    private String lastNetworkKey, lastSavedSignature;
    /**
     * The first new device named on the card, or null when the card shows the generic enable
     * prompt instead.
     */
    private WhoisPrewarm.CachedDevice newDevice;

    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Package-visible because WhoisNetworkCallback posts onto it; unregisterNetworkCallback clears
     * everything pending on it.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set before sending the user to notification settings, so onResume can enable alerts on
     * return if notifications were turned on.
     */
    private boolean openedNotificationSettings = false;

    /**
     * Re-renders the relative "last scan" label and skips runs during a scan. Each run goes
     * through updateLastScanLabel, which calls scheduleTimestampUpdate, so the label refreshes
     * once a minute until the handler is cleared.
     */
    private final Runnable timestampUpdater = new Runnable() {
        @Override public void run() {
            if (scanProgressText != null && !scanning) updateLastScanLabel(isPremium());
        }
    };

    /**
     * Returns the SSID without its surrounding quotes, for example "\"HomeNet\"" becomes HomeNet.
     * An empty string stands for no manager, no SSID, a placeholder value or any exception. Only
     * the widget statistics use it.
     */
    private String getConnectedSsid() {
        try {
            WifiManager wm = (WifiManager) getAppContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return "";
            String ssid = wm.getConnectionInfo().getSSID();
            if (ssid == null) return "";
            // strip surrounding quotes
            if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
                ssid = ssid.substring(1, ssid.length() - 1);
            if (ssid.isEmpty() || ssid.equals("<unknown ssid>") || ssid.equals("0x")) return "";
            return ssid;
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * WifiManager reports the IPv4 address as an int, and Formatter turns it into dotted text. An
     * empty string is returned only when the manager is missing or a call throws. applyDevices
     * uses this when the scanner has no local address.
     */
    private String getLocalIp() {
        try {
            WifiManager wm = (WifiManager) getAppContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) return Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        } catch (Throwable ignored) {}
        return "";
    }

    // ================= IDENTITY / NETWORK =================

    final void onNetworkLost() {
        // Reaches here on the main thread through WhoisNetworkCallback.onLost. The loss of any
        // Wi-Fi network triggers it, so it first re-checks for a gateway before clearing the list.
        // It skips the reset when NO_WIFI is already showing, and a paused or detached fragment
        // ignores it.
        if (!isAdded() || !isResumed()) return;
        if (!isWifiConnected() && viewState != ViewState.NO_WIFI) resetScan();
    }

    /**
     * Acts only while the NO_WIFI panel is showing. If no gateway is found yet, it retries every
     * 500 ms: attempts 0 through 4 give five checks over about two seconds, after which it waits
     * for the next callback.
     */
    final void onNetworkAvailable(int attempt) {
        if (!isAdded() || !isResumed()) return;
        if (viewState != ViewState.NO_WIFI) return;
        if (isWifiConnected()) { refreshDevices(isPremium()); return; }
        if (attempt < 4)
            mainHandler.postDelayed(() -> onNetworkAvailable(attempt + 1), 500);
    }

    /**
     * A resolvable gateway address counts as a Wi-Fi connection; the same value is the key for the
     * device caches.
     */
    private boolean isWifiConnected() {
        return WhoisPrewarm.gatewayAddress(getAppContext()) != null;
    }

    /**
     * A failed lookup counts as enabled, so an exception never sends the user to the notification
     * settings.
     */
    private boolean hasNotificationsEnabled() {
        try {
            return NotificationManagerCompat.from(getAppContext()).areNotificationsEnabled();
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Pro only when the shared billing helper exists and reports Pro; a null helper or an
     * exception counts as free.
     */
    private boolean isPremium() {
        try {
            return MainActivity.billingHelper != null && MainActivity.billingHelper.isPro();
        } catch (Exception ignored) { return false; }
    }

    // =====================================================
    // ENABLE / DISABLE ALERTS
    // =====================================================

    private void toggleAlerts() {
        // Bell tap: switches alerts off when they are on. Otherwise it goes through the
        // notification-permission flow, which enables alerts only once notifications can actually
        // be posted.
        boolean pro = isPremium();
        if (NewDeviceDetector.areAlertsEnabled(getAppContext())) {
            disableDeviceAlerts(pro);
            return;
        }
        requestNotificationAlerts(pro);
    }

    private void disableDeviceAlerts(boolean pro) {
        NewDeviceDetector.disableAlerts(getAppContext());
        // Stops the background watch work. A failure here is swallowed so analytics, the toggle,
        // the card and the toast still update.
        try { NewDeviceWatchWorker.cancelIfDisabled(getAppContext()); } catch (Throwable ignored) { }
        AnalyticsTracker.logEventWithParam(getAppContext(), "new_device_alerts_disabled",
                "tier", pro ? "premium" : "free");
        updateAlertToggle();
        hideNewDeviceCard();
        showToast(R.string.whois_new_device_disabled_toast, Toast.LENGTH_SHORT);
    }

    private void enableDeviceAlerts(boolean pro) {
        // The devices now on screen become the known-device baseline, so they are not reported as
        // new once alerts are on.
        ArrayList<WhoisPrewarm.CachedDevice> current = new ArrayList<>();
        for (ResultItem item : devices)
            current.add(new WhoisPrewarm.CachedDevice(item.getIp(), item.getMac(), item.getName()));
        NewDeviceDetector.enableAlerts(getAppContext(), current);
        AnalyticsTracker.logEventWithParam(getAppContext(), "new_device_alerts_enabled",
                "tier", pro ? "premium" : "free");
        hideNewDeviceCard();
        updateAlertToggle();
        showToast(R.string.whois_new_device_enabled, Toast.LENGTH_SHORT);
    }

    private void onNewDeviceCtaClicked() {
        boolean pro = isPremium();

        // Free users without free intruder alerts get the Pro gate instead of alert setup.
        if (!pro && !MainActivity.freeIntruderAlerts) {
            AnalyticsTracker.logEventWithParam(getAppContext(), "new_device_cta_upsell", "src", "whois_tab");
            openProGate();
            return;
        }
        // The card may still be visible after alerts were enabled elsewhere; in that case the tap
        // only hides it.
        if (NewDeviceDetector.areAlertsEnabled(getAppContext())) {
            hideNewDeviceCard();
            return;
        }
        requestNotificationAlerts(pro);
    }

    // =====================================================
    // REFRESH / CTA / DEVICE TAP
    // =====================================================

    private void onRefreshClicked() {
        // Pro users always scan; free refreshes are limited by the ScanMeter entry.
        boolean pro = isPremium();

        // Without a gateway the tab switches to NO_WIFI instead of scanning.
        if (!isWifiConnected()) {
            resetScan();
            return;
        }

        // Pro refreshes are not metered; startScanning records only the scan time for them.
        if (pro) {
            startScanning(true, "refresh");
            return;
        }

        // Free
        ScanMeter.ScanStatus entry = ScanMeter.getScanStatus(getAppContext(), pro);
        // A free user whose allowance is used up may still retry when the last scan showed the
        // empty panel. For example, not allowed plus NO_DEVICES scans again, while not allowed
        // plus HIDDEN opens the limit sheet. An empty free scan is not counted in onDevicesFound,
        // so such retries cost nothing.
        boolean isEmpty = !entry.isAllowed() && viewState == ViewState.NO_DEVICES;

        if (!entry.isAllowed() && !isEmpty) {
            AnalyticsTracker.logWhoisRefreshBlocked(getAppContext());
            WifiDetailSheet.showRefreshLimit(getContext(), this::openProGate);
            return;
        }

        if (isEmpty) {
            AnalyticsTracker.logEventWithParam(getAppContext(), "whois_refresh_empty_retry", "tier", "free");
        }
        startScanning(false, "refresh");
    }

    private void onDeviceClicked(int position) {
        // Ignores positions outside the current list, which can change between the tap and this
        // call.
        if (position < 0 || position >= devices.size()) return;

        // Sends non-paying users from the detail sheet to the Pro gate.
        Runnable openProGate = () -> {
            AnalyticsTracker.logWhoisRowTapGated(getAppContext());
            openProGate();
        };

        ResultItem item = devices.get(position);
        boolean isPremium = isPremium();
        // Reads the scanning field each time it is evaluated, so the sheet can tell whether a scan
        // is still running.
        SavedNetworkHelper.Condition stillAlive = () -> scanning;
        // The layout variant with this container shows the detail sheet inline; other layouts get
        // a dialog.
        View root = getView() != null ? getView().findViewById(R.id.ra2) : null;

        if (root instanceof FrameLayout) {
            FrameLayout parentView = (FrameLayout) root;
            // The one-element array lets the lambda refer to itself. Each refresh reapplies saved
            // names, re-shows the inline sheet with a fresh Pro check, and passes itself on for
            // the next refresh.
            final Runnable[] refresh = new Runnable[1];
            refresh[0] = () -> {
                reapplySavedNames();
                WifiDetailSheet.showInline(
                        parentView, getContext(), item, isPremium(), openProGate, refresh[0], stillAlive);
            };
            WifiDetailSheet.showInline(
                    parentView, getContext(), item, isPremium, openProGate, refresh[0], stillAlive);
            return;
        }

        // In the dialog path, a refresh only reapplies the naming rules to the list.
        WifiDetailSheet.showDialog(
                getContext(), item, isPremium, openProGate, this::reapplySavedNames, stillAlive);
    }

    /**
     * Picks the first that applies: the free-trial screen, the quick-buy sheet, a sale screen, or
     * else ProActivity tagged with the tab as its source. Any exception is swallowed, so a failed
     * launch leaves the tab as it was.
     */
    private void openProGate() {
        try {
            AnalyticsTracker.logProView(getAppContext(), "whois_tab", "whois");
            if (MainActivity.freeTrialAvailable && !MainActivity.neverShowFreeTrial) {
                startActivity(new Intent(getContext(), FreeTrialActivity.class));
                return;
            }
            // The gate-hit score event is recorded on every path except the free-trial screen.
            SmartSale.recordScoreEvent(getAppContext(), "gate_hit");
            if (MainActivity.quickBuySheet) {
                QuickBuyDialog.openWithSource(getActivity(), null, "whois_tab");
                return;
            }
            if (!SmartSale.tryLaunchSaleScreen(getActivity())) {
                startActivity(new Intent(getContext(), ProActivity.class)
                        .putExtra("pro_source", "whois_tab"));
            }
        } catch (Exception ignored) { }
    }

    private void openWifiSettings() {
        // Falls back to the wireless settings screen when no activity handles the Wi-Fi settings
        // intent.
        try { startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)); }
        catch (Exception e) {
            try { startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)); }
            catch (Exception ig) { }
        }
    }

    // =====================================================
    // CACHING
    // =====================================================

    private void loadCachedDevices(String netKey) {
        // A null key loads nothing. The resolved list is tried first and the fresh network cache
        // second. When both are empty, the list on screen is left untouched.
        if (netKey == null) return;
        try {
            List<WhoisPrewarm.CachedDevice> cached =
                    WhoisPrewarm.loadResolved(getAppContext(), netKey);
            if (cached == null || cached.isEmpty()) {
                // Fall back to the other cached device list.
                cached = WhoisPrewarm.loadFreshNetCache(getAppContext(), netKey);
            }
            if (cached != null && !cached.isEmpty()) applyDevices(cached);
        } catch (Throwable ignored) { }
    }


    private void saveDevices() {
        try {
            // Skips an empty list, so an empty result never overwrites a stored list.
            if (!isAdded() || devices.isEmpty()) return;
            String netKey = WhoisPrewarm.gatewayAddress(getAppContext());
            if (netKey == null) return;
            ArrayList<WhoisPrewarm.CachedDevice> current = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            for (ResultItem item : devices) {
                // Rows without an IP are neither stored nor part of the signature.
                if (item == null || item.getIp() == null) continue;
                current.add(new WhoisPrewarm.CachedDevice(item.getIp(), item.getMac(), item.getName()));
                // ip=name pairs; an unchanged list is not saved again.
                sb.append(item.getIp()).append('=').append(item.getName()).append(';');
            }
            if (current.isEmpty()) return;
            String signature = sb.toString();
            if (signature.equals(lastSavedSignature)) return;
            lastSavedSignature = signature;
            lastNetworkKey = netKey;
            WhoisPrewarm.saveResolved(getAppContext(), netKey, current);
        } catch (Throwable ignored) { }
    }

    private void updateWidget() {
        try {
            ArrayList<WhoisPrewarm.CachedDevice> current = new ArrayList<>();
            for (ResultItem item : devices)
                current.add(new WhoisPrewarm.CachedDevice(item.getIp(), item.getMac(), item.getName()));
            // Without a known-device baseline every device would count as new, so the widget
            // reports zero unknown devices until one exists.
            int unknown = NewDeviceDetector.hasKnownDevices(getAppContext())
                    ? NewDeviceDetector.filterNewDevices(getAppContext(), current).size() : 0;
            WhoisWidget.saveStats(getAppContext(), devices.size(), unknown, getConnectedSsid());
        } catch (Throwable ignored) { }
    }

    private void registerNetworkCallback() {
        try {
            // Registering twice is avoided. A failed registration leaves the field null, so a
            // later onResume tries again.
            if (networkCallback != null) return;
            ConnectivityManager cm = (ConnectivityManager) getAppContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            networkCallback = new WhoisNetworkCallback(this);
            cm.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                    networkCallback);
        } catch (Throwable ignored) { networkCallback = null; }
    }

    // =====================================================
    // SCAN ENGINE
    // =====================================================

    private void startScanning(boolean manual, String source) {
        // Calls made while a scan is already running are ignored.
        if (scanning) return;

        if (!isWifiConnected()) {
            resetScan();
            return;
        }

        scanning = true;
        resultsSaved = false;
        // Clearing the signature forces the first save of this scan, even when the list equals the
        // one already stored.
        lastSavedSignature = null;
        // Stops the minute timer so it cannot overwrite the scan progress text.
        mainHandler.removeCallbacks(timestampUpdater);
        hideNewDeviceCard();

        setProgressVisible(true);
        scanProgressText.setText(getString(R.string.whois_scan_finding));
        // A list already on screen, for example from the cache, stays visible with the progress
        // bar; only an empty list gets the scanning panel.
        if (devices.isEmpty()) setViewState(ViewState.SCANNING);

        AnalyticsTracker.logWhoisScanRun(getAppContext(), manual, source);
        scanner = new DeviceScanner(requireContext());
        scanner.startScan(new DeviceScanner.ScanListener() {
            @Override public void onProgress(int stage, int count) {
                updateScanProgress(stage, count);
            }
            @Override public void onDevicesFound(List<WhoisPrewarm.CachedDevice> found) {
                if (!isAdded()) return;

                // Wi-Fi can drop during a scan, and results from a lost network are discarded.
                if (!isWifiConnected()) {
                    resetScan();
                    return;
                }

                applyDevices(found);
                // scanning is cleared after applyDevices, so an empty result first shows SCANNING;
                // the setViewState call below then replaces it with NO_DEVICES.
                scanning = false;
                setProgressVisible(false);
                lastScanTime = System.currentTimeMillis();

                // Report the names the scan found.
                try {
                    ArrayList<String> foundTitles = new ArrayList<>();
                    for (WhoisPrewarm.CachedDevice fd : found)
                        if (fd != null) foundTitles.add(fd.title);
                    AnalyticsTracker.logWhoisNaming(getAppContext(), "fragment", manual, source,
                            DeviceClassifier.summarize(getAppContext(), foundTitles));
                } catch (Throwable ignored) { }

                boolean empty = devices.isEmpty();
                // A null key after an empty scan makes the next refreshDevices look for a cache or
                // scan again instead of treating the list as current.
                lastNetworkKey = empty ? null : WhoisPrewarm.gatewayAddress(getAppContext());

                if (!empty) {
                    resultsSaved = true;
                    saveDevices();
                }

                // Every shown caller passes the Pro state as manual. A free scan that found
                // devices uses up one metered scan, an empty free scan costs nothing, and a Pro
                // scan only records its time.
                if (!manual && !empty) ScanMeter.incrementScanCount(getAppContext());
                else if (manual) ScanMeter.recordLastScan(getAppContext());

                setViewState(empty ? ViewState.NO_DEVICES : ViewState.HIDDEN);
                updateLastScanLabel(manual);
                updateStatusCard(manual, ScanMeter.getScanStatus(getAppContext(), manual));
                // Runs last, so the new-device decision sees the list and view state already
                // updated.
                onScanResults(found);
            }
            // Later updates from the same scan replace the list. They are cached only after
            // onDevicesFound has saved the first non-empty result.
            @Override public void onDevicesChanged(List<WhoisPrewarm.CachedDevice> found) {
                applyDevices(found);
                if (resultsSaved) saveDevices();
            }
        });
    }

    private void updateScanProgress(int stage, int count) {
        // Progress that arrives after a scan ended or was cancelled is dropped.
        if (scanProgressText == null || !scanning) return;
        String label;
        switch (stage) {
            case 1:  label = getString(R.string.whois_scan_sweeping); break;
            case 2:  label = getString(R.string.whois_scan_waking); break;
            // Stage 3 returns early and keeps whatever label is already shown.
            case 3:  return;
            default: label = getString(R.string.whois_scan_finding); break;
        }
        // Only stage 0 shows the running count; count 5 appends the found suffix formatted with 5,
        // while count 0 shows the bare label.
        if (stage == 0 && count > 0)
            label += getString(R.string.whois_scan_found_fmt, count);
        scanProgressText.setText(label);
    }

    private void cancelScan() {
        scanning = false;
        // Stops the running scanner and drops it, so getGatewayIp and getLocalIp serve as
        // fallbacks until the next scan.
        if (scanner != null) { scanner.stop(); scanner = null; }
    }

    /**
     * Shows NO_WIFI: stops the scan and timer, empties the list and hides the card, hint and
     * status card. It uses the header views directly, so it needs the view to exist.
     */
    private void resetScan() {
        cancelScan();
        mainHandler.removeCallbacks(timestampUpdater);
        setProgressVisible(false);

        devices.clear();

        if (adapter != null) adapter.notifyDataSetChanged();

        deviceCountText.setText("—");
        countLabel.setText(getString(R.string.whois_countLabel));
        scanProgressText.setText(getString(R.string.whois_scan_noWifi));

        hideNewDeviceCard();

        if (hintText != null) hintText.setVisibility(View.GONE);
        if (statusCard != null) statusCard.setVisibility(View.GONE);
        setViewState(ViewState.NO_WIFI);
    }

    private void refreshDevices(boolean isPremium) {

        if (!isWifiConnected()) {
            resetScan();
            return;
        }

        String netKey = WhoisPrewarm.gatewayAddress(getAppContext());
        boolean sameNet = !devices.isEmpty() && netKey != null
                && netKey.equals(lastNetworkKey);

        if (!sameNet && !devices.isEmpty()) {
            // A list from another network must not stay on screen when this one has no cache.
            devices.clear();
            if (adapter != null) adapter.notifyDataSetChanged();
            deviceCountText.setText("—");
        }
        // A different or empty network gets its cached list loaded, if one exists.
        if (!sameNet) loadCachedDevices(netKey);

        ScanMeter.ScanStatus entry = ScanMeter.getScanStatus(getAppContext(), isPremium);

        // True when a current list or a fresh cache exists. A Pro user scans automatically only
        // when neither does; a free user scans automatically whenever the meter allows.
        boolean canScan = sameNet
                || (netKey != null
                && WhoisPrewarm.loadFreshNetCache(getAppContext(), netKey) != null);

        if (isPremium ? !canScan : entry.isAllowed()) {
            // manual is set to the Pro state, so a Pro auto scan is treated like a manual one in
            // onDevicesFound.
            startScanning(isPremium, "auto");
        } else {
            // No scan: the tab shows what the cache gave, and the widget and new-device card
            // follow that list.
            scanning = false;
            setProgressVisible(false);
            setViewState(devices.isEmpty() ? ViewState.NO_DEVICES : ViewState.HIDDEN);
            updateLastScanLabel(isPremium);

            if (!devices.isEmpty()) {
                updateWidget();
                if (shouldShowNewDeviceCard()) showNewDeviceCard();
                else hideNewDeviceCard();
            }
        }

        // The status card is updated on both branches.
        updateStatusCard(isPremium, entry);
    }

    private void applyDevices(List<WhoisPrewarm.CachedDevice> found) {
        if (found == null || !isAdded()) return;

        // Prefer the addresses detected by a running scan.
        String gateway = scanner != null && !scanner.getGatewayIp().isEmpty()
                ? scanner.getGatewayIp() : getGatewayIp();
        String localIp = scanner != null && !scanner.getLocalIp().isEmpty()
                ? scanner.getLocalIp() : getLocalIp();
        // Maps each previous IP to its custom name, or else its scanned name. This lets a rescan
        // that returns a weaker name keep the earlier one.
        HashMap<String, String> savedNames = new HashMap<>();
        for (ResultItem previous : devices) {
            if (previous != null && previous.getIp() != null) {
                String savedText = previous.getCustomName() != null
                        ? previous.getCustomName() : previous.getName();
                if (savedText != null && !savedText.trim().isEmpty())
                    savedNames.put(previous.getIp(), savedText.trim());
            }
        }

        ArrayList<ResultItem> updated = new ArrayList<>();

        for (WhoisPrewarm.CachedDevice dev : found) {
            if (dev == null || dev.ip == null || dev.ip.isEmpty()) continue;

            String name = dev.title;
            String remembered = savedNames.get(dev.ip);
            // The remembered name wins only when DeviceClassifier rates its type strictly higher
            // than the new title; on a tie the new title is kept.
            if (remembered != null
                    && DeviceClassifier.getTypeStatus(getAppContext(), remembered)
                    > DeviceClassifier.getTypeStatus(getAppContext(), name)) {
                name = remembered;
            }

            // The gateway row gets the router title when its name is empty or generic. It is
            // inserted at index 0.
            if (!gateway.isEmpty() && gateway.equals(dev.ip)) {
                String label = name == null || name.trim().isEmpty()
                        || DeviceNameResolver.isGenericName(name)
                        ? getString(R.string.detail_router_title)
                        : name.trim();
                ResultItem router = new ResultItem(
                        dev.ip, dev.mac, true, label, R.drawable.ic_unknown_device);
                router.setTypeLabel(getString(R.string.detail_router_title));
                router.setColor(DeviceClassifier.colorFor("Router"));
                router.setCustomName(MainActivity.matchRule(getAppContext(), router.getName(), router.getMac(), null, null));
                updated.add(0, router);
                continue;
            }

            // The phone's own row is named after the manufacturer with its first letter
            // capitalised, for example "samsung" becomes "Samsung". Its type label is the "you"
            // string with parentheses removed, so "(You)" becomes "You".
            if (!localIp.isEmpty() && localIp.equals(dev.ip)) {
                String me = Build.MANUFACTURER;
                if (me != null && !me.isEmpty())
                    me = me.substring(0, 1).toUpperCase() + me.substring(1);
                ResultItem phone = new ResultItem(
                        dev.ip, dev.mac, true, me, R.drawable.ic_phone);
                phone.setTypeLabel(getString(R.string.you).replaceAll("[()]", "").trim());
                phone.setColor(-15872);
                phone.setCustomName(MainActivity.matchRule(getAppContext(), phone.getName(), phone.getMac(), null, null));
                updated.add(0, phone);
                continue;
            }

            // Other devices get a type, icon, localised label and colour from the classifier, plus
            // any matching naming rule as a custom name.
            String type = DeviceClassifier.classify(name);
            ResultItem item = new ResultItem(
                    dev.ip, dev.mac, false,
                    name == null || name.trim().isEmpty() ? "" : name.trim(),
                    DeviceClassifier.iconFor(name));
            item.setTypeLabel(DeviceClassifier.getLocalizedLabel(getAppContext(), type));
            item.setColor(DeviceClassifier.colorFor(type));
            item.setCustomName(MainActivity.matchRule(getAppContext(), item.getName(), item.getMac(), null, null));
            updated.add(item);
        }

        // keep router / "you" pinned at the top
        if (updated.size() > 2) {
            // Takes off the first two rows and sorts the rest by name, with null names as "". The
            // sort runs ascending and is then reversed, so the order is descending. On API levels
            // below 24, where Comparator.comparing is unavailable, the rest keep scan order. With
            // both special rows present, the list built as [phone, router, ...] is put back as
            // [router, phone, ...]. Lists of two rows or fewer are not reordered.
            ResultItem first = updated.remove(0), second = updated.remove(0);
            if (Build.VERSION.SDK_INT >= 24) {
                Collections.sort(updated, Comparator.comparing(
                        i -> i.getName() == null ? "" : i.getName()));
                Collections.reverse(updated);
            }
            updated.add(0, first);
            updated.add(0, second);
        }

        // The list is refilled in place, and the adapter is notified.
        devices.clear();
        devices.addAll(updated);
        adapter.notifyDataSetChanged();

        int count = devices.size();
        deviceCountText.setText(count > 0 ? String.valueOf(count) : "—");
        countLabel.setText(getString(R.string.whois_countLabel));

        // An empty list outside a scan leaves the view state for the caller to set.
        if (count > 0) setViewState(ViewState.HIDDEN);
        else if (scanning) setViewState(ViewState.SCANNING);
    }

    // =====================================================
    // NEW-DEVICE CARD
    // =====================================================

    private boolean shouldShowNewDeviceCard() {
        // The generic "enable alerts" prompt is shown to entitled users who have devices, have not
        // dismissed it, and have alerts off.
        boolean pro = isPremium() || MainActivity.freeIntruderAlerts;
        return pro && !dismissed && !devices.isEmpty() && !NewDeviceDetector.areAlertsEnabled(getAppContext());
    }

    private void onScanResults(List<WhoisPrewarm.CachedDevice> found) {
        try {
            if (found == null || found.isEmpty()) { hideNewDeviceCard(); return; }

            // The baseline check and filtering run before the save. Saving first would make every
            // found device look known.
            boolean hadExisting = NewDeviceDetector.hasKnownDevices(getAppContext());
            List<WhoisPrewarm.CachedDevice> newDevices =
                    NewDeviceDetector.filterNewDevices(getAppContext(), found);
            NewDeviceDetector.saveKnownDevices(getAppContext(), found);

            WhoisWidget.saveStats(getAppContext(), devices.size(), newDevices.size(),
                    getConnectedSsid());

            boolean alertsOn = NewDeviceDetector.areAlertsEnabled(getAppContext());

            // A card listing new devices needs a baseline from an earlier scan, so the first scan
            // on a network only records devices. It also needs alerts off and the card not
            // dismissed.
            if (!alertsOn && hadExisting && !newDevices.isEmpty() && !dismissed) {
                showNewDeviceCardFor(newDevices);
                return;
            }
            if (shouldShowNewDeviceCard()) showNewDeviceCard();
            else hideNewDeviceCard();
        } catch (Throwable ignored) { }
    }

    private void showNewDeviceCard() {
        if (newDeviceCard == null) return;
        // A null newDevice marks the card as the generic prompt rather than a device report.
        newDevice = null;
        newDeviceTitle.setText(getString(R.string.whois_new_device_prompt_title));
        newDeviceSubtitle.setText(getString(R.string.whois_new_device_prompt_sub));
        ((TextView) newDeviceAction).setText(getString(R.string.whois_wan_cta_enable));
        newDeviceCard.setVisibility(View.VISIBLE);

        AnalyticsTracker.logEventWithParam(getAppContext(), "new_device_enable_prompt_shown",
                "tier", isPremium() ? "premium" : "free");
    }

    private void showNewDeviceCardFor(List<WhoisPrewarm.CachedDevice> newDevices) {
        if (newDeviceCard == null || newDevices == null || newDevices.isEmpty()) return;
        // The subtitle names only the first new device; the title carries the total, for example
        // count 3 uses the plural format with 3.
        newDevice = newDevices.get(0);
        int count = newDevices.size();

        newDeviceTitle.setText(count == 1
                ? getString(R.string.notif_net3_dev_title)
                : getString(R.string.notif_net3_devs_title, count));
        newDeviceSubtitle.setText(getString(R.string.notif_net3_dev_sub,
                NewDeviceDetector.getDeviceName(getAppContext(), newDevice)));

        boolean pro = isPremium();
        // The CTA text is "enabled" when alerts are already on, the unlock text for unentitled
        // free users, and the enable text otherwise.
        String ctaText = NewDeviceDetector.areAlertsEnabled(getAppContext())
                ? getString(R.string.whois_new_device_enabled)
                : !pro && !MainActivity.freeIntruderAlerts
                ? getString(R.string.whois_new_device_unlock_cta)
                : getString(R.string.whois_wan_cta_enable);
        ((TextView) newDeviceAction).setText(ctaText);

        newDeviceCard.setVisibility(View.VISIBLE);

        AnalyticsTracker.logEventWithParam(getAppContext(), "new_device_card_shown",
                "tier", pro ? "premium" : "free");
    }

    private void hideNewDeviceCard() {
        if (newDeviceCard != null) newDeviceCard.setVisibility(View.GONE);
    }

    // =====================================================
    // PERMISSIONS
    // =====================================================

    private boolean hasPermission(String permission) {
        try {
            return requireContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) { return false; }
    }

    private void requestNotificationAlerts(boolean pro) {
        // On Android 13 and later, posting notifications needs the runtime permission; older
        // versions go straight to the app-level check below.
        if (Build.VERSION.SDK_INT >= 33
                && !hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {

            SharedPreferences p = getAppContext().getSharedPreferences("mySettings", Context.MODE_PRIVATE);
            // The first request is always allowed. After that, a request is made only while the
            // system still shows rationale, since otherwise the dialog would not appear and the
            // settings screen is opened instead.
            boolean asked = p.getBoolean("newDevNotifAsked", false);
            boolean canAsk = !asked;

            if (asked) {
                try {
                    canAsk = shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
                } catch (Throwable ignored) { canAsk = false; }
            }

            if (canAsk) {
                p.edit().putBoolean("newDevNotifAsked", true).apply();
                try {
                    // The request code must match the one checked in onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7314);
                } catch (Throwable ignored) { }
                return;
            }

            openNotificationSettings();
            return;
        }

        // Notifications may be blocked for the whole app even with the permission granted; that
        // case also goes to the settings screen.
        if (!hasNotificationsEnabled()) {
            openNotificationSettings();
            return;
        }

        enableDeviceAlerts(pro);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 7314) return;
        // A cancelled request comes back with an empty array and counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        AnalyticsTracker.logEventWithParam(getAppContext(), "new_device_notif_perm",
                "result", granted ? "granted" : "denied");
        if (granted) { enableDeviceAlerts(isPremium()); return; }

        boolean showRationale = false;
        try {
            showRationale = shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
        } catch (Throwable ignored) { }
        // Rationale still available means a one-time denial; otherwise the denial is treated as
        // permanent and the settings toast is shown.
        showToast(showRationale
                ? R.string.whois_new_device_denied_toast
                : R.string.whois_new_device_permanent_toast, Toast.LENGTH_LONG);
    }

    private void openNotificationSettings() {
        // onResume checks this flag on return and enables alerts if notifications are now allowed.
        openedNotificationSettings = true;
        showToast(R.string.whois_new_device_permanent_toast, Toast.LENGTH_LONG);
        try {
            // Android 8.0 and later open the app's notification page directly; earlier versions,
            // or a failed launch, fall back to the app details screen.
            if (Build.VERSION.SDK_INT >= 26) {
                startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getAppContext().getPackageName()));
                return;
            }
        } catch (Throwable ignored) { }
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getAppContext().getPackageName(), null)));
        } catch (Throwable ignored) { }
    }

    // =====================================================
    // UI STATE / FORMATTERS (display only)
    // =====================================================

    private void setViewState(ViewState state) {
        // The state is stored even when the panel is missing, because other methods read
        // viewState.
        viewState = state;
        if (statePanel == null) return;
        if (state == ViewState.HIDDEN) {
            statePanel.setVisibility(View.GONE);
            return;
        }
        statePanel.setVisibility(View.VISIBLE);
        boolean isScanning = state == ViewState.SCANNING;
        scanningView.setVisibility(isScanning ? View.VISIBLE : View.GONE);
        stateIcon.setVisibility(isScanning ? View.GONE : View.VISIBLE);
        stateTitle.setVisibility(isScanning ? View.GONE : View.VISIBLE);
        // The settings link appears only for NO_WIFI, which is the case the user can resolve in
        // settings.
        settingsLink.setVisibility(state == ViewState.NO_WIFI ? View.VISIBLE : View.GONE);
        switch (state) {
            case NO_WIFI:
                stateIcon.setImageResource(R.drawable.ic_wifi_off);
                stateTitle.setText(getString(R.string.whois_scan_noWifi));
                stateMessage.setText(getString(R.string.connect_wifi_hint));
                break;
            case NO_DEVICES:
                stateIcon.setImageResource(R.drawable.ic_no_devices);
                stateTitle.setText(getString(R.string.whois_state_empty_title));
                stateMessage.setText(getString(R.string.whois_state_empty_msg));
                break;
            default:
                stateMessage.setText(getString(R.string.whois_scan_finding));
                break;
        }
    }

    private void updateStatusCard(boolean pro, ScanMeter.ScanStatus entry) {
        if (statusCard != null) statusCard.setVisibility(View.VISIBLE);

        // A refresh is shown as ready for Pro, for an allowed free scan, or for the free
        // empty-result retry that onRefreshClicked lets through.
        boolean show = pro || (entry != null && entry.isAllowed())
                || viewState == ViewState.NO_DEVICES;

        if (pro) {
            if (hintText != null) hintText.setVisibility(View.GONE);
        } else if (hintText != null) {
            if (show) { hintText.setVisibility(View.VISIBLE);
                        hintText.setText(getString(R.string.whois_hint)); }
            else hintText.setVisibility(View.GONE);
        }

        if (show) {
            statusCard.setBackgroundResource(R.drawable.rc_whois_status_ready);
            statusIcon.setImageResource(R.drawable.ic_refresh);
            statusIcon.setColorFilter(0xFF00E0E0);
            statusText.setTextColor(0xFF00E0E0);
        } else {
            statusCard.setBackgroundResource(R.drawable.rc_whois_status_cooldown);
            statusIcon.setImageResource(R.drawable.ic_clock);
            statusIcon.setColorFilter(0xFF6B7280);
            statusText.setTextColor(0xFF6B7280);
        }
    }

    private void updateLastScanLabel(boolean pro) {
        if (scanProgressText == null) return;

        // Before any scan in this instance, the time persisted by ScanMeter is used.
        long ts = lastScanTime;
        // With no scan this session, falls back to the time persisted by ScanMeter.
        if (ts <= 0) {
            ScanMeter.ScanStatus entry = ScanMeter.getScanStatus(getAppContext(), pro);
            if (entry != null) ts = entry.lastScanMs;
        }

        if (ts > 0) {
            // Rounded to minutes, so a scan 90 seconds ago reads as about one minute ago.
            CharSequence rel = DateUtils.getRelativeTimeSpanString(
                    ts, System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS);
            scanProgressText.setText(getString(R.string.whois_countLabel_meta, rel.toString()));
        } else {
            scanProgressText.setText("");
        }

        // Re-arms the minute timer for the shown timestamp.
        scheduleTimestampUpdate(ts);
    }

    private void setProgressVisible(boolean v) {
        if (progressBar != null) progressBar.setVisibility(v ? View.VISIBLE : View.GONE);
    }

    private void updateAlertToggle() {
        if (alertToggle == null) return;
        // The bell is shown only to users entitled to alerts, Pro or free intruder alerts.
        boolean pro = isPremium() || MainActivity.freeIntruderAlerts;
        if (!pro) { alertToggle.setVisibility(View.GONE); return; }

        boolean on = NewDeviceDetector.areAlertsEnabled(getAppContext());
        alertToggle.setVisibility(View.VISIBLE);
        alertToggle.setBackgroundResource(on
                ? R.drawable.rc_whois_alert_on : R.drawable.rc_whois_alert_off);
        alertToggle.setColorFilter(on ? 0xFF00E0E0 : 0xFF7A8195);
        alertToggle.setContentDescription(getString(
                on ? R.string.whois_new_device_enabled
                        : R.string.whois_new_device_bell_desc));
    }

    private void scheduleTimestampUpdate(long ts) {
        // Any earlier timer is removed, so at most one is pending. Nothing is scheduled without a
        // timestamp, during a scan or before the views exist.
        mainHandler.removeCallbacks(timestampUpdater);
        if (ts <= 0 || scanning || scanProgressText == null) return;
        // Fires when the next full minute since the scan is reached. For 90,000 ms elapsed, the
        // remainder is 30,000, so the delay is 30,000. Delays under one second are raised to
        // 1,000.
        long delay = 60_000 - ((System.currentTimeMillis() - ts) % 60_000);
        mainHandler.postDelayed(timestampUpdater, delay < 1000 ? 1000 : delay);
    }

    private void showToast(int resId, int duration) {
        try {
            if (getContext() != null)
                Toast.makeText(getContext(), getString(resId), duration).show();
        } catch (Exception ignored) { }
    }

    /**
     * requireContext throws when the fragment is not attached, so every caller must run while
     * attached.
     */
    private Context getAppContext() { return requireContext().getApplicationContext(); }

    // =====================================================
    // LIFECYCLE
    // =====================================================

    @Override public void onResume() {
        super.onResume();
        openedAt = System.currentTimeMillis();
        // A card dismissed in an earlier visit may show again.
        dismissed = false;

        boolean pro = isPremium();

        if (!openTracked) { AnalyticsTracker.logWhoisTabShown(getAppContext(), pro); openTracked = true; }

        // Returning from the settings screen: alerts are enabled only if the permission and app
        // notifications are both on and alerts are still off.
        if (openedNotificationSettings) {
            openedNotificationSettings = false;
            boolean hasPerm = Build.VERSION.SDK_INT < 33
                    || hasPermission(Manifest.permission.POST_NOTIFICATIONS);
            if (hasPerm && hasNotificationsEnabled()
                    && !NewDeviceDetector.areAlertsEnabled(getAppContext())) {
                enableDeviceAlerts(pro);
            }
        }

        updateAlertToggle();
        // The bell is re-applied once more 1.6 s later if the fragment is still attached; onPause
        // clears this pending post.
        mainHandler.postDelayed(() -> {
            if (isAdded()) updateAlertToggle();
        }, 1600);

        registerNetworkCallback();
        // The network callback is registered before the first refresh, so a connection change
        // during the refresh is still caught.
        refreshDevices(pro);
    }

    @Override public void onPause() {
        super.onPause();
        // Clears every pending handler post, including network retries, the minute timer and the
        // delayed bell update.
        unregisterNetworkCallback();
        mainHandler.removeCallbacks(timestampUpdater);
        cancelScan();

        long sessionMillis = System.currentTimeMillis() - openedAt;
        AnalyticsTracker.logScreenTime(getAppContext(), "WhoisTab", sessionMillis, isPremium());
    }

    private void unregisterNetworkCallback() {
        // Removes all pending messages on the handler, not just the network retries.
        mainHandler.removeCallbacksAndMessages(null);
        try {
            if (networkCallback == null) return;
            ConnectivityManager cm = (ConnectivityManager) getAppContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) cm.unregisterNetworkCallback(networkCallback);
        } catch (Throwable ignored) { }
        networkCallback = null;
    }

    /**
     * Uses the gateway from DHCP as dotted text. It is a fallback when the scanner has not
     * detected one, and "" on failure.
     */
    private String getGatewayIp() {
        try {
            WifiManager wm = (WifiManager) getAppContext().getSystemService(Context.WIFI_SERVICE);

            if (wm != null) {
                DhcpInfo d = wm.getDhcpInfo();
                if (d != null)
                    return Formatter.formatIpAddress(d.gateway);
            }
        } catch (Throwable ignored) { }

        return "";
    }


    /**
     * Re-runs the naming rules on every row after a rename in the detail sheet and refreshes the
     * list.
     */
    void reapplySavedNames() {
        for (ResultItem i : devices) i.setCustomName(MainActivity.matchRule(getAppContext(), i.getName(), i.getMac(), null, null));
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_whois, container, false);

        deviceCountText = root.findViewById(R.id.deviceCountText);
        countLabel = root.findViewById(R.id.countLabel);
        scanProgressText = root.findViewById(R.id.scanProgressText);
        hintText        = root.findViewById(R.id.hintText);
        statusCard      = root.findViewById(R.id.statusCard);
        statusIcon      = root.findViewById(R.id.statusIcon);
        statusText      = root.findViewById(R.id.statusText);
        statePanel      = root.findViewById(R.id.redesignStatePanel);
        scanningView    = root.findViewById(R.id.stateScanning);
        stateIcon       = root.findViewById(R.id.stateIcon);
        stateTitle      = root.findViewById(R.id.stateTitle);
        stateMessage    = root.findViewById(R.id.stateMessage);
        settingsLink    = root.findViewById(R.id.settingsLink);
        progressBar     = root.findViewById(R.id.progressBar);
        deviceList      = root.findViewById(R.id.deviceList);
        newDeviceCard   = root.findViewById(R.id.newDeviceCard);
        newDeviceTitle    = root.findViewById(R.id.newDeviceTitle);
        newDeviceSubtitle = root.findViewById(R.id.newDeviceSubtitle);
        newDeviceAction   = root.findViewById(R.id.newDeviceAction);
        newDeviceDismiss  = root.findViewById(R.id.newDeviceDismiss);
        alertToggle       = root.findViewById(R.id.alertToggle);

        // The adapter gets the devices list and the application context.
        adapter = new WifiListAdapter(devices, requireContext().getApplicationContext());
        deviceList.setAdapter(adapter);

        statusCard.setOnClickListener(v -> onRefreshClicked());
        deviceList.setOnItemClickListener((p, v, pos, id) -> onDeviceClicked(pos));
        // Dismissing only hides the card until the next onResume resets the flag.
        newDeviceDismiss.setOnClickListener(v -> { dismissed = true; hideNewDeviceCard(); });
        newDeviceAction.setOnClickListener(v -> onNewDeviceCtaClicked());
        alertToggle.setOnClickListener(v -> toggleAlerts());
        settingsLink.setOnClickListener(v -> openWifiSettings());

        // The layout with the inline-sheet container is returned as is; other layouts are wrapped
        // to a maximum width over a dark background.
        if (root.findViewById(R.id.ra2) != null)
            return root;
        return ViewLayoutUtils.wrapMaxWidth(root, 0xFF0E1013);
    }

    @Override public void onDestroyView() {
        // Tears down in the same order as onPause, so no callback or scan result reaches views
        // that no longer exist.
        unregisterNetworkCallback();
        mainHandler.removeCallbacks(timestampUpdater);
        cancelScan();
        super.onDestroyView();
    }
}
