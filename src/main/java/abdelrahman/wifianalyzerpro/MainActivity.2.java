package abdelrahman.wifianalyzerpro;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements BillingListener {
    static String bssidText;
    static String cachedLabel;
    public static BillingManager billingHelper;
    static boolean autoScanEnabled = true;
    static int bandCode;
    static boolean bandSwitchEnabled = true;
    static boolean adsReady;
    static boolean autoStartEnabled = true;
    static boolean inHouseAdFallback;
    static boolean fabVisibleAllowed;
    static boolean inHouseAdLoading;
    static int filterMode;
    public static int launchCount;
    static boolean filterEnabled;
    static long lastScanTime;
    static boolean alertsEnabled;
    static boolean analyticsEnabled;
    static boolean debugMode;
    static boolean forceLocation;
    public static boolean debugMode2;
    static boolean lifetimeUpper;
    public static boolean notifPromptDismissed;
    static boolean adLoaded;
    static ArrayList aliasList;
    static boolean alertFired;
    public static int analysisMode;
    static boolean adShown2;
    static int aiProUpsell;
    static ArrayList deviceAliasList;
    static boolean adsHidden;
    static boolean deviceAliasSaved;
    static boolean interstitialShown;
    static List networkList = new ArrayList<>();
    static int sortMode = 1;
    static int minStrength = 100;
    static boolean rateAppShown = false;
    static ArrayList cachedScans = new ArrayList<>();
    static int aiFabStyle = 0;
    static boolean loopActive = false;
    static boolean inHouseAdEligible = false;
    static boolean bannerReady = false;
    static boolean aliasSaved = false;
    static boolean adShown = false;
    static int resumeCount = 0;
    static boolean adsEnabled2 = false;
    static long finishMillis = 0L;
    private ObjectAnimator pulseAnimator;
    private BroadcastReceiver connectivityReceiver;
    public TextView band24Label;
    private FirebaseDatabase database;
    private DatabaseReference inHouseAdRef;
    WifiManager wifiManager;
    private int[] signalLevels;
    private String[] labels;
    SharedPreferences prefs;
    boolean adVisible;
    Calendar calendar;
    private Runnable hideFabRunnable;
    private View fabView;
    private FabProgressRing fabProgress;
    public ImageView proIcon;
    TranslateAnimation slideAnimation;
    private ImageView iconView;
    private TextView fabLabel;
    private TextView fabLabel2;
    boolean isLocationOn;
    private AnimatorSet animatorSet;
    AdView adView;
    private Handler delayHandler;
    long startMillis;
    boolean startupLogged;
    private boolean blinkStopScheduled;
    private final ArrayList<Integer> menuItems = new ArrayList<>();
    private boolean bandTouched = false;
    int restartCount = 0;
    String lastStatus = "";
    private boolean wifiEnabled = false;
    boolean adEnabled = false;
    String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    boolean adLoadedOnce = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable autoStopRunnable;
    private boolean pulseEnabled;
    private boolean notifPromptPending;
    Runnable adRunnable;
    private final Handler labelHandler;
    private final Runnable labelTask;
    private final Runnable hideRunnable2;
    private int pendingCount;
    private final ArrayDeque cachedAdQueue;
    private boolean iconAnimating;

    public static boolean isLocationEnabled(Context context) {
        try {
            // Any non-zero location_mode counts as on. A missing setting counts as off.
            if (Settings.Secure.getInt(context.getContentResolver(), "location_mode") != 0) {
                return true;
            }
            return false;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void setupFabDrag() {
        if (this.fabView == null) {
            return;
        }

        // A move counts as a drag only beyond 10 dp. At density 3 that is 30 px.
        final float dp = getResources().getDisplayMetrics().density;
        final float touchSlop = dp * 10f;

        final Handler h = this.mainHandler;

        // Single-element arrays let the lambdas below change gesture state that is captured as
        // final.
        final float[] downRawX = new float[]{0f};
        final float[] downRawY = new float[]{0f};
        final float[] startX = new float[]{0f};
        final float[] startY = new float[]{0f};
        final boolean[] dragging = new boolean[]{false};
        final boolean[] longPressShown = new boolean[]{false};

        // Long-press
        final Runnable longPressRunnable = () -> {
            if (!dragging[0]) {
                longPressShown[0] = true;
                showHint();
            }
        };

        fabView.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {

                case MotionEvent.ACTION_DOWN:
                    downRawX[0] = e.getRawX();
                    downRawY[0] = e.getRawY();
                    startX[0] = v.getX();
                    startY[0] = v.getY();
                    dragging[0] = false;
                    longPressShown[0] = false;

                    // The hint shows after 450 ms unless a drag starts first or the finger lifts.
                    h.postDelayed(longPressRunnable, 450);
                    return true;

                case MotionEvent.ACTION_MOVE:
                    final float dx = e.getRawX() - downRawX[0];
                    final float dy = e.getRawY() - downRawY[0];

                    // Once set, dragging stays true until the next ACTION_DOWN, so a move back
                    // within the slop still drags.
                    if (!dragging[0] && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                        dragging[0] = true;
                        h.removeCallbacks(longPressRunnable);

                        // A hint shown before the drag began is hidden, so the release is not
                        // handled as a long press.
                        if (longPressShown[0]) {
                            hideOverlayTop();       // hide bubble
                            longPressShown[0] = false; // prevent any later hide/click
                        }

                        showTooltip();
                    }

                    if (dragging[0]) {
                        View parent = (View) v.getParent();
                        // Without a parent the limits become 0, so the view is pinned at 0,0. If
                        // the parent is smaller than the view, the clamp also gives 0.
                        float parentW = parent != null ? parent.getWidth() : v.getWidth();
                        float parentH = parent != null ? parent.getHeight() : v.getHeight();

                        float maxX = parentW - v.getWidth();
                        float maxY = parentH - v.getHeight();

                        float newX = clamp(startX[0] + dx, 0, maxX);
                        float newY = clamp(startY[0] + dy, 0, maxY);

                        v.setX(newX);
                        v.setY(newY);
                        updateOverlayScale(newY);

                        if (fabLabel != null && fabLabel.getVisibility() == View.VISIBLE) {
                            positionFabLabel();
                        }
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    h.removeCallbacks(longPressRunnable);

                    // A release after the long-press hint only hides overlays, with no click and
                    // no navigation.
                    if (longPressShown[0]) {
                        hideOverlayTop();
                        longPressShown[0] = false;
                        hideOverlayBottom();
                        return true;
                    }

                    if (dragging[0]) {
                        if (isOverlapping(v)) {
                            hideBanner2();
                        }
                        hideOverlayBottom();
                    } else {
                        logAnalyticsEvent("ai_fab_click");
                        final int queued;
                        // The queue size is read while holding the queue's own lock.
                        synchronized (cachedAdQueue) {
                            queued = cachedAdQueue.size();
                        }

                        boolean connectedToPublished = false;
                        // Any failure in the status or referrer lookup leaves connectedToPublished
                        // false.
                        try {
                            WifiConnectionHelper.ConnectionStatus status =
                                    WifiConnectionHelper.getStatus(MainActivity.this, false);
                            String publishedBssid = ReferrerReader.read(MainActivity.this);
                            if (status.network != null
                                    && status.bssid != null && publishedBssid != null
                                    && status.bssid.equals(publishedBssid)) {
                                connectedToPublished = true;
                            }
                        } catch (Exception ignore) {
                        }

                        try {
                            // The AI screen opens only with at least 3 queued entries or while
                            // connected to the published BSSID. Otherwise the toast shows
                            // progress, for example 1 of 3.
                            if (queued < 3 && !connectedToPublished) {
                                Toast.makeText(
                                        MainActivity.this,
                                        getString(R.string.ai_cache_building, queued, 3),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                startActivity(new Intent(MainActivity.this, AiAnalysisActivity.class));
                            }
                        } catch (Exception ignore) {
                        }
                    }
                    return true;
            }
            return false;
        });
    }

    private void applyBandFilter(int band, boolean animate) {
        if (MainActivity.bandSwitchEnabled && this.band24Label != null) {
            updateBandColors(band);
            animateIndicator(band, animate);
        }
    }

    public static boolean isActivityAlive(Context context) {
        if (context == null) return false;
        if (context instanceof Activity) {
            Activity act = (Activity) context;
            return !act.isDestroyed() && !act.isFinishing();
        }
        // A non-Activity context is treated as alive, and a null context as not alive.
        return true;
    }

    static void applyRuleName(Context context, NetworkRecord record, String id) {
        if (record == null) return;
        // A missing alias is filled with the raw name and stays on the record. The displayed name
        // falls back to it when no rule matches.
        if (record.getAlias() == null) record.setAlias(record.getRawName());
        String base = record.getAlias() != null ? record.getAlias() : record.getRawName();
        String matched = matchRule(context, record.getSsid(), record.getBssid(), base, id);
        record.setName(matched != null ? matched : base);
    }

    final void startLogoAnimation() {
        try {
            if (SaleNotifier.enabled) {
                BillingManager billing = MainActivity.billingHelper;
                // A missing billing helper is treated as not premium. Any failure leaves the icon
                // unchanged.
                if ((billing == null || !billing.isPremium())
                        && (SaleNotifier.canShowSale(this) || SaleNotifier.canShowSaleFallback(this))) {
                    if (this.proIcon != null) {
                        this.proIcon.setImageResource(R.drawable.bling);
                        Drawable drawable = this.proIcon.getDrawable();
                        if (drawable instanceof AnimationDrawable) {
                            ((AnimationDrawable) drawable).start();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void showTooltip() {
        if (fabLabel2 == null) return;

        fabLabel2.setAlpha(0f);
        fabLabel2.setVisibility(View.VISIBLE);

        fabLabel2.animate()
                .alpha(0.85f)
                .setDuration(160L)
                .start();
    }

    final void loadAd() {
        AdSize adSize = getAdSize();
        this.adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        this.adView.loadAd(adRequest);
        this.adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.e("googleMobileAds", "onAdFailedToLoad: " + loadAdError.c());
                // The in-house fallback starts only once while inHouseAdLoading is false. Further
                // failures only start the refresh timer, and only when no ad is visible.
                if (MainActivity.inHouseAdEligible) {
                    if (!MainActivity.inHouseAdLoading) {
                        MainActivity.this.inHouseAdRef = MainActivity.this.database.getReference("InHouseAd");
                        MainActivity.inHouseAdLoading = true;
                        MainActivity.adsHidden = true;
                        MainActivity.inHouseAdFallback = true;
                        MainActivity.this.loadInHouseAds();
                        MainActivity.this.reloadInHouseAd();
                    }
                    if (!MainActivity.this.adVisible) {
                        MainActivity.this.startRefreshTimer();
                    }
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.e("googleMobileAds", "onAdLoaded: ");
                // The fallback flags are cleared only when a fallback was in progress. A normal
                // load leaves them unchanged.
                if (MainActivity.inHouseAdLoading) {
                    if (!MainActivity.this.adLoadedOnce) {
                        MainActivity.this.loadBackgroundAd();
                    }
                    MainActivity.adsHidden = false;
                    MainActivity.inHouseAdFallback = false;
                    MainActivity.inHouseAdLoading = false;
                    if (MainActivity.this.adVisible) {
                        MainActivity.this.stopRefreshTimer();
                    }
                }
            }
        });
    }

    private void showHint() {
        if (fabLabel == null || fabView == null) return;

        // The label is positioned before it becomes visible, so it does not appear at its old
        // place.
        positionFabLabel();
        fabLabel.setAlpha(0f);
        fabLabel.setVisibility(View.VISIBLE);

        fabLabel.animate()
                .alpha(1f)
                .setDuration(160L)
                .start();
    }

    private void buildMenuItems() {
        this.menuItems.clear();
        // Item 5 is inserted between 2 and 3 only when autoScanEnabled. labels and signalLevels
        // stay parallel to menuItems by index.
        this.menuItems.add(Integer.valueOf(0));
        this.menuItems.add(Integer.valueOf(1));
        this.menuItems.add(Integer.valueOf(2));
        if (MainActivity.autoScanEnabled) {
            this.menuItems.add(Integer.valueOf(5));
        }
        this.menuItems.add(Integer.valueOf(3));
        this.menuItems.add(Integer.valueOf(4));
        this.labels = new String[this.menuItems.size()];
        this.signalLevels = new int[this.menuItems.size()];
        for (int i = 0; i < this.menuItems.size(); i++) {
            this.labels[i] = getString(getLevelLabelRes(this.menuItems.get(i).intValue()));
            this.signalLevels[i] = getLevelIconRes(this.menuItems.get(i).intValue());
        }
    }

    private boolean shouldRetryPermission() {
        SharedPreferences share = this.prefs;
        if (share == null) {
            return false;
        }
        int cnt = share.getInt("locationDenialCount", 0);
        // Retry after 1 denial when autoStartEnabled, otherwise after 2. It also retries after 1
        // denial once the system stops offering a rationale, which it does after a permanent
        // denial.
        if (cnt >= (MainActivity.autoStartEnabled ? 1 : 2) || (cnt >= 1 && !shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION"))) {
            return true;
        }
        return false;
    }

    private void showNotificationPrompt() {
        AlertDialog.Builder pb = new AlertDialog.Builder(MainActivity.this, R.style.RoundedDialog);
        View v = getLayoutInflater().inflate(R.layout.permission_dialog, null);

        pb.setView(v);

        AlertDialog dialog = pb.create();

        Button btnConfirm = v.findViewById(R.id.btnRequestPermission);
        Button btnCancel = v.findViewById(R.id.btnCancelPermission);

        // Allow -> Android permission request
        btnConfirm.setOnClickListener(view -> {
            // Request code 105 is the code the permission result arrives with.
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                    Manifest.permission.POST_NOTIFICATIONS
            }, 105);
            dialog.dismiss();
        });

        // Maybe later
        btnCancel.setOnClickListener(view -> {
            Log.d("Permission", "User chose 'Maybe Later'.");
            dialog.dismiss();
        });

        dialog.show();

        // Resize
        if (DialogSizer.needsResize(this)) {
            DialogSizer.resize(dialog, 480);
        }
    }

    private void checkWifiState() {
        try {
            if (this.wifiManager != null) {
                // The flag is cleared while Wi-Fi is on. Settings open only once each time Wi-Fi
                // is found off.
                if (this.wifiManager.isWifiEnabled()) {
                    this.wifiEnabled = false;
                } else if (!this.wifiEnabled) {
                    this.wifiEnabled = true;
                    openWifiSettings();
                }
            }
        } catch (Exception e) {
        }
    }

    private void logAnalyticsEvent(String eventName) {
        try {
            Bundle p = new Bundle();
            // Every event carries the current FAB style. Logging failures are ignored.
            p.putLong("fab_style", MainActivity.aiFabStyle);
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent(eventName, p);
        } catch (Exception ignore) {
        }
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private void logStartupTiming(String gateReason) {
        // Only the first call logs. Premium is "unknown" when the billing check throws.
        if (startupLogged) {
            return;
        }
        startupLogged = true;
        // Measured on the elapsedRealtime clock, so startMillis must come from the same clock.
        long duration = SystemClock.elapsedRealtime() - startMillis;
        String premium = "unknown";
        try {
            BillingManager billing = MainActivity.billingHelper;
            premium = billing != null && billing.isPremium() ? "true" : "false";
        } catch (Exception ignore) {
        }
        Log.d("StartupTiming", "duration_ms=" + duration + " gate_reason=" + gateReason
                + " premium=" + premium + " open_times=" + MainActivity.launchCount);
    }

    // Switches to the band with the most visible networks when the selected band shows none.
    private void checkFallbackBand() {
        if (!MainActivity.adsReady || this.bandTouched) return;

        int connectedBand = getConnectedBand();
        // While connected, the user's band is kept and the fallback is turned off for this
        // activity.
        if (connectedBand != 0) {
            this.bandTouched = true;
            return;
        }
        int byte24 = 0;
        int byte5 = 0;
        int byte6 = 0;

        try {
            ScanController sc = ScanController.getInstance(getApplicationContext());
            List<WifiNetworkInfo> list = sc.getNetworks();

            for (WifiNetworkInfo net : list) {
                if (net == null || net.getLevel() <= 0) continue;

                int band = net.getBand();
                if (band == 24) byte24++;
                else if (band == 5) byte5++;
                else if (band == 6) byte6++;
            }

            // Returns before bandTouched is set, so a scan with no visible networks lets the check
            // run again later.
            if (byte5 + byte24 + byte6 == 0) return;
        } catch (Exception e) {
            return;
        }

        this.bandTouched = true;

        int currentCount = 0;
        // Any bandCode other than 24 or 5 is counted as 6.
        if (MainActivity.bandCode == 24) currentCount = byte24;
        else if (MainActivity.bandCode == 5) currentCount = byte5;
        else currentCount = byte6;

        // The selected band is left alone when it shows any network. The switch happens at most
        // once per activity, because bandTouched is already set.
        if (currentCount > 0) return;

        int bestBand = MainActivity.bandCode;
        int bestCount = currentCount;
        // The list order 5, 6, 24 and the strict ">" settle ties. With 3 networks on 5 GHz and 3
        // on 2.4 GHz, 5 is chosen.
        int[] counts = {byte5, byte6, byte24};
        int[] bands = {5, 6, 24};

        for (int i = 0; i < counts.length; i++) {
            if (counts[i] > bestCount) {
                bestCount = counts[i];
                bestBand = bands[i];
            }
        }

        if (bestCount > 0 && bestBand != MainActivity.bandCode) {
            int previousBand = MainActivity.bandCode;
            selectBand(bestBand);
            AnalyticsHelper.logEvent(
                    getApplicationContext(),
                    "empty_fallback",
                    previousBand,
                    bestBand
            );
        }
    }

    private void retryScan() {
        int i = this.restartCount;
        if (i < 2) {
            int i2 = i + 1;
            // Location settings are requested at most twice per activity instance.
            this.restartCount = i2;
            requestLocationSettings();
        }
    }

    private void startFabPulse() {
        if (this.iconView == null) {
            return;
        }
        // Returns when an animation is running or was started, so repeated calls do not stack
        // animators.
        if ((this.animatorSet != null && this.animatorSet.isRunning()) || this.iconAnimating) {
            return;
        }
        this.iconAnimating = true;
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(this.iconView, "scaleX", 1.0f, 1.12f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(this.iconView, "scaleY", 1.0f, 1.12f, 1.0f);
        for (ObjectAnimator animator : new ObjectAnimator[]{scaleX, scaleY}) {
            animator.setDuration(1800L);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        this.animatorSet = new AnimatorSet();
        // Style 2 only scales. Other styles also spin once every 5 s, with the scale cycle at 1.8
        // s peaking at 1.12.
        if (MainActivity.aiFabStyle == 2) {
            this.animatorSet.playTogether(scaleX, scaleY);
        } else {
            ObjectAnimator rotation = ObjectAnimator.ofFloat(this.iconView, "rotation", 0.0f, 360.0f);
            rotation.setDuration(5000L);
            rotation.setRepeatCount(ValueAnimator.INFINITE);
            rotation.setInterpolator(new LinearInterpolator());
            this.animatorSet.playTogether(scaleX, scaleY, rotation);
        }
        this.animatorSet.start();
        // Each start resets the 10 s auto-stop timer rather than adding a second one.
        this.mainHandler.removeCallbacks(this.autoStopRunnable);
        this.mainHandler.postDelayed(this.autoStopRunnable, 10000L);
    }

    private SignalCalculator.ChartState readConnectionInfo() {
        int rssi = 0;
        int speedMbps = 0;
        int channelNum = -1;
        int freqBand = -1;
        String securityLabel = null;
        try {
            // The cached WifiInfo is preferred, and the WifiManager is asked only when none is
            // cached. Without any info, rssi, speed and security stay 0/null.
            WifiInfo info = WifiCache.cachedInfo;
            if (info == null) {
                info = this.wifiManager.getConnectionInfo();
            }
            if (info != null) {
                int currentRssi = info.getRssi();
                try {
                    speedMbps = info.getLinkSpeed();
                    int freq = info.getFrequency();
                    // A frequency below 2400 or between 2500 and 4999 leaves band and channel at
                    // -1.
                    if (freq >= 2400 && freq < 2500) {
                        freqBand = 24;
                        channelNum = WifiNetworkInfo.channelFor24(freq);
                    } else if (freq >= 5000 && freq < 5925) {
                        freqBand = 5;
                        channelNum = WifiNetworkInfo.channelFor5(freq);
                    } else if (freq >= 5925) {
                        freqBand = 6;
                        channelNum = WifiNetworkInfo.channelFor6(freq);
                    }
                    String currentBssid = info.getBSSID();
                    List<WifiNetworkInfo> all = getCachedAds();

                    if (all != null && currentBssid != null) {
                        for (WifiNetworkInfo net : all) {
                            if (net != null && currentBssid.equalsIgnoreCase(net.getBssid())) {
                                securityLabel = getSecurityType(net.getSecurity());
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // values read before the failure are kept
                }
                // The RSSI is read before the inner try, so it is kept even when link speed,
                // frequency or security lookup throws.
                rssi = currentRssi;
            }
        } catch (Exception e) {
            // no connection info: defaults are used
        }
        return SignalCalculator.compute(rssi, speedMbps, channelNum, freqBand, securityLabel, getCachedAds());
    }

    private void maybeAskNotifications() {
        if (notifPromptPending) return;
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT < 33) return;

        if (fabVisibleAllowed || isFinishing() || isDestroyed()) return;

        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                return;
        } catch (Throwable ignored) {
            return;
        }

        if (prefs == null) return;
        if (prefs.getBoolean("notifValueAskedOnce", false)) return;

        // The asked-once flag is stored before the 1200 ms delay. If the activity finishes in that
        // window, the prompt is never shown and never asked again.
        notifPromptPending = true;
        prefs.edit().putBoolean("notifValueAskedOnce", true).apply();

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isFinishing() || isDestroyed()) return;
            try {
                Bundle p = new Bundle();
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("notif_value_prompt_shown", p);
            } catch (Throwable ignored) {
            }
            try {
                showNotificationPrompt();
            } catch (Throwable ignored) {
            }
        }, 1200);
    }

    private void schedulePulse() {
        // Removing first keeps at most one pending labelTask.
        this.labelHandler.removeCallbacks(this.labelTask);
        this.labelHandler.post(this.labelTask);
    }

    private int getConnectedBand() {
        try {
            WifiManager wm = this.wifiManager;
            if (wm == null) return 0;

            WifiInfo info = wm.getConnectionInfo();
            if (info == null) return 0;

            int freq = info.getFrequency();
            if (freq <= 0) return 0;

            // Bands are split at 2500 and 5955 MHz here. readConnectionInfo splits at 5925, so
            // 5925–5954 MHz reads as 5 here and 6 there.
            if (freq < 2500) return 24;

            if (freq < 5955) return 5;

            return 6;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private void startBlinkAnimation() {
        View view = findViewById(2131296982);
        if (view != null) {
            Animator animator = this.pulseAnimator;
            if (animator == null || !animator.isRunning()) {
                this.pulseAnimator = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.15f);
                this.pulseAnimator.setDuration(650L);
                this.pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
                this.pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
                this.pulseAnimator.start();
            }
        }
        // The 10 s stop is scheduled only once while blinkStopScheduled stays true. Later calls
        // can restart the blink without a new stop.
        if (this.blinkStopScheduled) {
            return;
        }
        this.blinkStopScheduled = true;
        this.labelHandler.postDelayed(this.hideRunnable2, 10000L);
    }

    /**
     * Returns the name of the first matching rule in list order, or null. Only rules saved under
     * this install's key are considered. An SSID counts only when it has more than 2 characters
     * after trimming.
     */
    static String matchRule(Context context, String networkSsid, String bssid, String aliasLabel, String deviceIds) {
        if (!deviceAliasSaved || deviceAliasList == null || deviceAliasList.isEmpty()) return null;

        String currentKey = getInstallKey(context);
        if (currentKey == null) return null;

        boolean hasSsid = (networkSsid != null && networkSsid.trim().length() > 2);
        String ssidTrimmed = hasSsid ? networkSsid.trim().toLowerCase() : null;

        String bssidTrimmed = (bssid != null) ? bssid.trim() : null;
        Set<String> networkIds = parseIdSet(deviceIds);

        for (AdRule r : (ArrayList<AdRule>) deviceAliasList) {
            if (r == null || r.getName() == null || r.getName().isEmpty()) continue;
            if (!currentKey.equals(r.getInstallKey())) continue;

            boolean ruleHasSsid = (r.getSsid() != null && r.getSsid().trim().length() > 2);

            // An SSID match wins outright and needs no BSSID, label or id check.
            if (hasSsid && ruleHasSsid &&
                    r.getSsid().trim().equalsIgnoreCase(ssidTrimmed)) {
                return r.getName();
            }

            // A BSSID match is used only when the rule or the network has no usable SSID. Two
            // records with different real SSIDs never match on BSSID alone.
            if (bssidTrimmed != null && r.getBssid() != null
                    && bssidTrimmed.equalsIgnoreCase(r.getBssid().trim())
                    && (!ruleHasSsid || !hasSsid)) {

                String storedLabel = r.getLabel();
                Set<String> storedIds = parseIdSet(r.getDeviceIds());
                // A rule that stores a label or device ids also needs a matching label or at least
                // one shared id. A rule with neither matches on BSSID alone.
                if ((storedLabel != null && !storedLabel.trim().isEmpty()) || !storedIds.isEmpty()) {
                    boolean vendorMatch = storedLabel != null &&
                            aliasLabel != null &&
                            storedLabel.trim().equalsIgnoreCase(aliasLabel.trim());

                    boolean idMatch = !networkIds.isEmpty() &&
                            !Collections.disjoint(networkIds, storedIds);

                    if (vendorMatch || idMatch) {
                        return r.getName();
                    }
                } else {
                    return r.getName();
                }
            }
        }
        return null;
    }
}
