package abdelrahman.wifianalyzerpro;

import abdelrahman.wifianalyzerpro.notification.MyApplication;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity implements BillingListener {

    static String cachedLabel;
    static String cachedFreqStr;
    public static BillingHelper billingHelper;
    static boolean bandSteeringEnabled = true;
    static boolean inHouseAdFallback;
    static String cachedChannelStr;
    public static int launchCount;
    static boolean fridayDailyQuotaShown;
    static boolean smartBannerAdaptive;
    static boolean friendlyNameVisible;
    public static int premiumState;
    static boolean aiEnabled;
    static boolean nativeAdsEnabled;
    static boolean badgeDirty;
    static int sortMode = 1;
    static ArrayList cachedScans = new ArrayList<>();
    static int scanRequestCount = 0;
    static boolean aiHealthGauge = false;
    static HealthCalculator.ChartState lastHealth = null;
    static boolean geoBypassAttempted = false;
    static String defaultLang = "";
    static String lastScanSummary = "";
    static boolean adsTested = false;
    static boolean adEnabled = false;
    WifiManager wifiManager;
    BottomSheetDialog backAdSheet;
    boolean exitDialogShown;
    boolean backPressedOnce;
    boolean rateDialogShown;
    private FirebaseAnalytics analytics;
    AdView bannerAdView;
    LinearLayout upgradeLayout;
    SharedPreferences prefs;
    boolean adVisible;
    SharedPreferences.Editor prefsEditor;
    MyApplication app;
    Calendar calendar;
    private Runnable refreshRunnable;
    private R1.a_2 reviewInfo;
    public ImageView proIcon;
    private ImageView toolbarIcon;
    boolean deviceHandled;
    AdView adaptiveAdView;
    FrameLayout adContainer;
    private Handler refreshHandler;
    int currentTab;
    private ProActivity.PurchaseOption purchaseOption;
    private boolean inHouseAdRefreshing;
    int restartCount = 0;
    String adPublisherId = "pub-0000000000000000";
    String privacyPolicyUrl = "http://developer.example/blog/privacy-policy/";
    boolean adsOn = true;
    boolean adaptiveAdLaidOut = false;
    boolean disableNewReviewFlow = false;
    int aiAnalysisCount = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideRunnable2;
    private final ArrayDeque adQueue;

    // A set of scan results together with the time it was captured
    private static final class ScanSnapshot {
        final long timestamp;
        final ArrayList ads;

        ScanSnapshot(long timestamp, ArrayList ads) {
            this.timestamp = timestamp;
            this.ads = ads;
        }
    }

    void maybeShowRateDialog(boolean newReviewFlow, int delaySeconds, int minLaunches) {
        // The delay is at least 5 seconds and is then turned into milliseconds. For example, 3
        // becomes 5 and then 5000 ms.
        if (delaySeconds < 5) {
            delaySeconds = 5;
        }
        delaySeconds = delaySeconds * 1000;
        // With the in-app review flow enabled, this branch always returns, so the custom star
        // dialog below is reached only when disableNewReviewFlow is true.
        if (!disableNewReviewFlow) {
            // The prompt is skipped once an AI analysis has run in a session where AI is enabled.
            if (newReviewFlow  && !rateDialogShown && launchCount >= minLaunches  && !(aiEnabled && aiAnalysisCount >= 1)) {
                new Handler().postDelayed(() -> {
                    // This is re-checked after the delay, since the dialog may have been handled
                    // while the callback was waiting.
                    if(!rateDialogShown) {
                        try {
                            requestReviewFlow();
                        } catch (Exception ignored) {
                            // If the request throws, nothing is marked or saved, so a later call
                            // can try again.
                            return;
                        }
                        rateDialogShown = true;
                        try {
                            prefs.edit().putBoolean("neverShowRateDialogAgain", true).apply();
                        } catch (Exception ignored) {
                        }
                        try {
                            analytics.logEvent("newRateDialog_Shown", new Bundle());
                            Bundle eventData = new Bundle();
                            eventData.putString("trigger", "launch");
                            analytics.logEvent("review_prompt_shown", eventData);
                        } catch (Exception ignored) {
                        }
                    }
                }, delaySeconds);
            }
            return;
        }
        if (newReviewFlow && !rateDialogShown && launchCount >= minLaunches) {
            // These are one-element arrays so the listeners can change them. event means five
            // stars were chosen, and longRun means the feedback box is showing.
            final boolean[] event = new boolean[1];
            final boolean[] longRun = new boolean[1];

            Dialog dialog = new Dialog(MainActivity.this, R.style.RatingDT);
            dialog.setContentView(R.layout.dialog_rate_v2);
            SimpleRatingBar ratingBar = (SimpleRatingBar) dialog.findViewById(R.id.ratingBar);
            Button rateNowBtn = (Button) dialog.findViewById(R.id.rateNowBtn);
            TextView title = dialog.findViewById(R.id.title);
            RelativeLayout ratingView = dialog.findViewById(R.id.ratingView);
            EditText messageBox = dialog.findViewById(R.id.messageBox);

            // The button has three states. If feedback is showing, it closes. If five stars were
            // chosen, it opens the store. Otherwise it swaps the stars for the feedback box.
            rateNowBtn.setOnClickListener(view -> {
                if (longRun[0]) {
                    // Feedback submitted — close the dialog
                    dialog.dismiss();
                    rateDialogShown = true;
                } else if (event[0]) {
                    // 5-star — open Play Store
                    String pkg = getPackageName();
                    try {
                        // The market: link is tried first. The web page is used only when no app
                        // handles that scheme.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
                    }
                    rateDialogShown = true;
                    analytics.logEvent("newRateDialog_Rated", new Bundle());
                    dialog.dismiss();
                } else {
                    // Show feedback text box
                    longRun[0] = true;
                    messageBox.setVisibility(View.VISIBLE);
                    ratingView.setVisibility(View.GONE);
                    rateNowBtn.setText(getString(R.string.send));
                }
            });

            ratingBar.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                    if (fromUser) {
                        // Rating is a float, so only exactly 5 counts as positive. Below 4 asks
                        // for suggestions, and 4 up to just under 5 thanks the user. Both of those
                        // show Send.
                        if (rating == 5) {
                            event[0] = true;
                            title.setText(getString(R.string.enjoying_wifi_analyzer));
                            rateNowBtn.setText(getString(R.string.rate_now_positive));
                            rateNowBtn.setEnabled(true);
                            rateNowBtn.setClickable(true);
                            rateNowBtn.setVisibility(View.VISIBLE);
                        } else {
                            event[0] = false;
                            if (rating < 4) {
                                title.setText(getString(R.string.suggestions_needed));
                            } else {
                                title.setText(getString(R.string.thank_you_for_your_feedback));
                            }
                            rateNowBtn.setText(getString(R.string.send));
                            rateNowBtn.setEnabled(true);
                            rateNowBtn.setClickable(true);
                            rateNowBtn.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        dialog.show();
                        if (DialogSizer.shouldResize(MainActivity.this)) {
                            DialogSizer.resize(dialog, 480);
                        }
                        // Once the demo animation ends, the stars are reset to 0 after 200 ms, so
                        // the user starts from an empty rating.
                        ratingBar.getAnimationBuilder()
                                .h(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        new Handler().postDelayed(() -> ratingBar.setRating(0), 200);
                                    }
                                })
                                .i(500)
                                .l(0)
                                .j(new LinearInterpolator())
                                .k(5)
                                .m();
                    } catch (Exception e2) {
                        return;
                    }
                }
            }, delaySeconds);
            // This is logged right away, even though the dialog appears only after the delay and
            // may fail to show.
            analytics.logEvent("newRateDialog_Shown", new Bundle());
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            return;
        }
    }
    @Override
    public void onBillingInitialized() {
        // A premium user gets premiumState 2. The ad refresh timer is stopped if an ad is showing,
        // and the upgrade bar is hidden. The gold icon is set 350 ms later.
        if (billingHelper.isPremium()) {
            if (adVisible) {
                stopRefreshTimer();
            }
            premiumState = 2;
            new Handler().postDelayed(() -> proIcon.setImageResource(R.drawable.pro_gold), 350);
            if (upgradeLayout.getVisibility() == View.VISIBLE) {
                upgradeLayout.setVisibility(View.GONE);
            }
            updateIndicatorLayout();
        }
    }

    // Builds a JSON report of the device, the current connection and the recent distinct scans
    public String buildDiagnosticsJson() {
        List<List<WifiNetworkInfo>> allScans = new ArrayList<>();
        List<Long> allTimestamps = new ArrayList<>();

        // The snapshot queue is read under its own lock, so the copy here is consistent with
        // whatever adds to or trims it under the same lock.
        synchronized (adQueue) {
            for (ScanSnapshot snapshot : (ArrayDeque<ScanSnapshot>) adQueue) {
                if (snapshot.ads == null || snapshot.ads.isEmpty()) continue;
                // Only the last kept scan is compared against, so this drops back-to-back repeats
                // only. A result set that comes back after a different one is kept again.
                if (allScans.isEmpty() || !sameScanResults(allScans.get(allScans.size() - 1), snapshot.ads)) {
                    allScans.add((List<WifiNetworkInfo>) snapshot.ads);
                    allTimestamps.add(snapshot.timestamp);
                }
            }
        }

        // Returns null, not an empty report, when every snapshot is missing or empty.
        if (allScans.size() < 1) return null;

        Map<Object, Object> top = new LinkedHashMap<>();
        long nowMs = System.currentTimeMillis();

        // SimpleDateFormat is not thread-safe, so a fresh instance is made per call. UTC is set so
        // that the literal 'Z' in the pattern is true.
        DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        top.put("timestamp_iso", isoFormat.format(new Date(nowMs)));
        top.put("timestamp_ms", nowMs);

        Map<Object, Object> device = new LinkedHashMap<>();
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("android_sdk", Build.VERSION.SDK_INT);
        device.put("android_release", Build.VERSION.RELEASE);
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            device.put("app_version_name", pi.versionName);
            // getLongVersionCode exists from API 28. Older devices fall back to the int
            // versionCode.
            device.put("app_version_code", Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : (long) pi.versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {}
        top.put("device", device);

        Map<Object, Object> subscription = new LinkedHashMap<>();
        boolean isPremium = false;
        try { isPremium = billingHelper != null && billingHelper.isPremium(); } catch (Exception ignored) {}
        subscription.put("is_premium", isPremium);
        top.put("subscription", subscription);

        Map<Object, Object> environment = new LinkedHashMap<>();
        environment.put("wifi_enabled", wifiManager.isWifiEnabled());
        environment.put("location_enabled", isLocationEnabled(this));
        // These WifiManager calls exist only from API 30. Failures just leave the key out.
        if (Build.VERSION.SDK_INT >= 30) {
            try { environment.put("scan_throttle_enabled", wifiManager.isScanThrottleEnabled()); }
            catch (Exception ignored) {}
        }
        environment.put("is_5ghz_supported", wifiManager.is5GHzBandSupported());
        if (Build.VERSION.SDK_INT >= 30) {
            try { environment.put("is_6ghz_supported", wifiManager.is6GHzBandSupported()); }
            catch (Exception ignored) {}
        }
        top.put("environment", environment);

        Map<Object, Object> connection = new LinkedHashMap<>();
        WifiInfo connInfo = wifiManager.getConnectionInfo();
        if (connInfo != null) {
            connection.put("ssid", connInfo.getSSID());
            connection.put("bssid", connInfo.getBSSID());
            // getIpAddress packs the IPv4 address low byte first, so the low byte is printed
            // first. For example, 0x0100A8C0 prints as 192.168.0.1. The mask after each shift also
            // keeps addresses whose top byte makes the int negative in the 0..255 range.
            int ip = connInfo.getIpAddress();
            connection.put("ip_address", String.format(Locale.US, "%d.%d.%d.%d",
                    (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff)));
            connection.put("rssi_dbm", connInfo.getRssi());
            connection.put("link_speed_mbps", connInfo.getLinkSpeed());
            int freq = connInfo.getFrequency();
            connection.put("frequency_mhz", freq);
            if (freq > 0) {
                int ch;
                String band;
                // Below 5180 MHz counts as 2.4 GHz, 5180 to 5954 as 5 GHz, and 5955 and up as 6
                // GHz. For example, 2437 is 2.4 GHz, 5500 is 5 GHz and 5955 is 6 GHz. A
                // non-positive frequency adds no channel or band.
                if (freq < 5180)       { ch = WifiNetworkInfo.channelFor2Ghz(freq); band = "2.4 GHz"; }
                else if (freq < 5955)  { ch = WifiNetworkInfo.channelFor5Ghz(freq); band = "5 GHz"; }
                else                   { ch = WifiNetworkInfo.channelFor6Ghz(freq); band = "6 GHz"; }
                connection.put("channel", ch);
                connection.put("band", band);
            }
            if (Build.VERSION.SDK_INT >= 29) {
                connection.put("tx_link_speed_mbps", connInfo.getTxLinkSpeedMbps());
                connection.put("rx_link_speed_mbps", connInfo.getRxLinkSpeedMbps());
            }
            if (Build.VERSION.SDK_INT >= 30) {
                try { connection.put("wifi_standard", getWifiStandardName(connInfo.getWifiStandard())); }
                catch (Exception ignored) {}
            }
            if (connInfo.getSupplicantState() != null) {
                connection.put("supplicant_state", connInfo.getSupplicantState().name());
            }
            connection.put("network_id", connInfo.getNetworkId());
            connection.put("hidden_ssid", connInfo.getHiddenSSID());
        }
        top.put("current_connection", connection);

        Map<Object, Object> router = new LinkedHashMap<>();
        if (connInfo != null) {
            String connBssid = connInfo.getBSSID();
            boolean bssidValid = connBssid != null && !connBssid.isEmpty();
            if (bssidValid) {
                // A BSSID like aa:bb:cc:dd:ee:ff gives "AA:BB:CC", the first three octets.
                if (connBssid.length() >= 8) {
                    router.put("bssid_oui_hex", connBssid.substring(0, 8).toUpperCase(Locale.US));
                }
                try {
                    // The vendor table is loaded before the lookup. Any failure only leaves
                    // vendor_name out.
                    MacVendorLoader.load(getApplicationContext());
                    String vendor = MacVendorLoader.lookup(getApplicationContext(), connBssid);
                    if (vendor != null && !vendor.isEmpty()) router.put("vendor_name", vendor);
                } catch (Exception ignored) {}
                String ssidHint = connInfo.getSSID();
                if (ssidHint != null) {
                    // Strips the surrounding quotes the platform puts on UTF-8 SSIDs, so
                    // "\"Home\"" becomes Home. The placeholder "<unknown ssid>" and an empty name
                    // are left out.
                    if (ssidHint.length() >= 2 && ssidHint.charAt(0) == '"' && ssidHint.charAt(ssidHint.length() - 1) == '"') {
                        ssidHint = ssidHint.substring(1, ssidHint.length() - 1);
                    }
                    if (!ssidHint.isEmpty() && !"<unknown ssid>".equals(ssidHint)) {
                        router.put("ssid_pattern_hint", ssidHint);
                    }
                }
                int f = connInfo.getFrequency();
                // This uses the same cut-offs as the connection block above. Change both together,
                // or the connection's band and the router's band can disagree in one report.
                if (f > 0) router.put("connected_band", f < 5180 ? "2.4 GHz" : (f < 5955 ? "5 GHz" : "6 GHz"));
                int linkSp = connInfo.getLinkSpeed();
                if (linkSp > 0) router.put("negotiated_link_speed_mbps", linkSp);
                String wifiGen = null;
                if (Build.VERSION.SDK_INT >= 30) {
                    try {
                        wifiGen = getWifiStandardName(connInfo.getWifiStandard());
                        // Platform answers starting with UNKNOWN, or Legacy, are dropped so the
                        // guess from frequency and link speed is used instead.
                        if (wifiGen != null && (wifiGen.startsWith("UNKNOWN") || "Legacy".equals(wifiGen))) wifiGen = null;
                    } catch (Exception ignored) {}
                }
                if (wifiGen == null) wifiGen = describeWifiStandard(f, linkSp);
                if (wifiGen != null) router.put("wifi_generation_inferred", wifiGen);
                // Take channel width and security from the connected AP in the latest scan
                if (!allScans.isEmpty()) {
                    List<WifiNetworkInfo> latestScan = allScans.get(allScans.size() - 1);
                    for (WifiNetworkInfo s : latestScan) {
                        String sBssid = s.getBssid();
                        if (sBssid != null && sBssid.equalsIgnoreCase(connBssid)) {
                            try {
                                int chanWidth = s.getChannelWidth();
                                if (chanWidth > 0) router.put("channel_width_mhz", chanWidth);
                            } catch (Exception ignored) {}
                            try {
                                String secType = getSecurityType(s.getCapabilities());
                                if (secType != null) router.put("security_mode", secType);
                            } catch (Exception ignored) {}
                            break;
                        }
                    }
                }
                // These keys are written after the MAC-vendor lookup, so a cached device's
                // vendor_name replaces the one found above. With no cached entry, a fetch is
                // started and this report goes out without model fields.
                try {
                    WidgetUpdater.DeviceInfo info = WidgetUpdater.findDevice(this, connBssid);
                    if (info != null) {
                        if (info.modelName != null) router.put("model_name", info.modelName);
                        if (info.modelDescription != null) router.put("model_description", info.modelDescription);
                        if (info.friendlyName != null) router.put("friendly_name", info.friendlyName);
                        if (info.vendorName != null) router.put("vendor_name", info.vendorName);
                    } else {
                        WidgetUpdater.fetchDevice(this, connBssid);
                    }
                } catch (Exception ignored) {}
            }
        }
        if (!router.isEmpty()) top.put("router", router);

        List<Map<Object, Object>> scansOut = new ArrayList<>();
        // allScans and allTimestamps were filled together, so the same index refers to one
        // snapshot in both.
        for (int si = 0; si < allScans.size(); si++) {
            List<WifiNetworkInfo> scan = allScans.get(si);
            Long snapTs = allTimestamps.get(si);
            Map<Object, Object> scanFrame = new LinkedHashMap<>();
            scanFrame.put("index", si);
            if (snapTs != null) {
                scanFrame.put("captured_at_iso", isoFormat.format(new Date(snapTs)));
                scanFrame.put("captured_at_ms", snapTs);
            } else {
                scanFrame.put("captured_at_iso", null);
                scanFrame.put("captured_at_ms", null);
            }
            scanFrame.put("ap_count", scan.size());
            List<Map<Object, Object>> nets = new ArrayList<>();
            for (WifiNetworkInfo net : scan) {
                nets.add(scanResultToMap(net));
            }
            scanFrame.put("access_points", nets);
            scansOut.add(scanFrame);
        }
        top.put("recent_scans", scansOut);

        // Health is added only when the gauge is on. It also refreshes lastHealth as a side effect
        // of building the report.
        if (aiHealthGauge) {
            HealthCalculator.ChartState state = readConnectionInfo();
            lastHealth = state;
            Map<Object, Object> health = new LinkedHashMap<>();
            health.put("score", state.score);
            health.put("signal", state.signal);
            health.put("speed", state.speed);
            health.put("congestion", state.congestion);
            health.put("security", state.security);
            top.put("health", health);
        }

        return new s3.f_2().b().q(top);
    }

    /**
     * Only request code 99 is handled, and only while band steering is on. -1 is
     * Activity.RESULT_OK. Success resets the restart counter. Any other result refreshes and then
     * retries the scan.
     */
    @Override  protected void onActivityResult (int requestInt, int statusInt, Intent intent){
        super.onActivityResult(requestInt, statusInt, intent);
        if (requestInt == 99 && bandSteeringEnabled) {
            if (statusInt == -1) {
                restartCount = 0;
                refreshScanResults();
            } else {
                refreshScanResults();
                retryScan();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // For a non-premium user with the exit sheet set up, back shows the sheet every time and
        // never exits from here.
        if (exitDialogShown
                && backAdSheet != null
                && billingHelper != null
                && !billingHelper.isPremium()) {
            backAdSheet.show();
            return;
        }
        // Otherwise a second back press within 3 seconds of the first closes the activity. The
        // flag clears after that window.
        if (backPressedOnce) {
            super.onBackPressed();
        } else {
            backPressedOnce = true;
            Toast.makeText(this, getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    backPressedOnce = false;
                }
            }, (long) 3000);
        }
    }



    /**
     * The banner is rebuilt on every configuration change. With native ads on, the in-house or
     * native ad reloads. Otherwise an adaptive banner is used on API 30+, and a fixed-size banner
     * below that.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!nativeAdsEnabled) {
            if (smartBannerAdaptive && Build.VERSION.SDK_INT >= 30) {
                adContainer.setVisibility(View.VISIBLE);
                bannerAdView.setVisibility(View.GONE);
                // Resetting this flag lets the layout listener below load the new adaptive banner
                // once, after the container has its size.
                adaptiveAdLaidOut = false;
                adContainer.removeView(adaptiveAdView);
                if (adaptiveAdView != null) {
                    adaptiveAdView.a();
                }
                adaptiveAdView = new AdView(MainActivity.this);
                adaptiveAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adContainer.addView(adaptiveAdView);
                adContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Load the adaptive banner only once, after the container is laid out
                        if (!adaptiveAdLaidOut) {
                            adaptiveAdLaidOut = true;
                            if (!billingHelper.isPremium()) {
                                loadAdaptiveBanner();
                            }
                        }
                    }
                });
                return;
            }
            adContainer.setVisibility(View.GONE);
            bannerAdView.setVisibility(View.VISIBLE);
            // The replacement banner takes over the old one's layout params and view id before
            // being added to the same container.
            AdView smartBannerParent = bannerAdView;
            LinearLayout.LayoutParams adParams = (LinearLayout.LayoutParams) smartBannerParent.getLayoutParams();
            LinearLayout bannerContainer = (LinearLayout) smartBannerParent.getParent();
            bannerContainer.removeView(smartBannerParent);
            if (bannerAdView != null) {
                bannerAdView.a();
            }
            bannerAdView = new AdView(MainActivity.this);
            bannerAdView.setAdSize(E1.h_2.o);
            bannerAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            bannerAdView.setId(R.id.adView);
            bannerAdView.setLayoutParams(adParams);
            bannerContainer.addView(bannerAdView);
            // Ads are requested only for non-premium users, but the banner view is rebuilt either
            // way.
            if (!billingHelper.isPremium()) {
                bannerAdView.b(new E1.g_2.a_2().k());
            }
            return;
        }
        adContainer.setVisibility(View.VISIBLE);
        bannerAdView.setVisibility(View.GONE);
        if (inHouseAdFallback) {
            reloadInHouseAd();
        } else {
            loadNativeAd();
        }
    }

}
