package abdelrahman.wifianalyzerpro;

import B.b_2;

import abdelrahman.wifianalyzerpro.notification.MyApplication;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;
import androidx.viewpager2.widget.ViewPager2;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class MainActivity extends AppCompatActivity implements BillingListener {

    public static BillingManager billingHelper;
    static boolean autoScanEnabled = true;

    static int noticeCount;
    public static ImageView iconImageView;
    static int uiMode;

    static boolean bandSelected;
    static boolean bandSwitchEnabled = true;
    static boolean adsReady;
    static boolean bandSteeringEnabled = true;
    static boolean autoStartEnabled = true;
    static boolean fabVisibleAllowed;
    static int filterMode;
    static String fromApp;

    static boolean capturingList;
    static int scanIntervalMs = 3000;
    static int scanRunCount;

    static boolean bandFilterEnabled;
    static boolean isColorManual;
    static boolean rateAppShown;
    static boolean adLoaded;
    static boolean bannerReady;
    static boolean adShown;
    public static boolean debugMode;

    static boolean filterEnabled;
    static ArrayList aliasList;
    static boolean alertsEnabled;
    static boolean adShown2;
    static ArrayList deviceAliasList;
    static boolean deviceAliasSaved;
    static boolean channelsLocked;
    static boolean autoRefresh;
    static boolean isZoomEnabled;
    static boolean hasDiagnosticRun;

    static List networkList = new ArrayList();
    static int sortMode = 1;

    static int minStrength = 100;
    static ArrayList cachedScans = new ArrayList<>();
    static boolean isKnownDevicesNotEmpty = false;
    static ArrayList dataHistory = new ArrayList<>();
    static boolean adLoading = false;
    static int currentPage = 0;
    static int aiFabStyle = 0;
    static boolean showApprovedNetworks = false;
    static boolean adsLoaded = false;
    static boolean deeplink = false;
    static boolean isfirst = true;
    static ChartState.Listener adListener = null;
    static boolean ratingShown = false;
    static boolean freeTrialShown = false;
    static boolean autoScanEnabled2 = true;
    static boolean freeTrialAvailable = false;
    static boolean neverShowFreeTrial = false;
    static boolean channelHopping = false;
    static String lastMessage = "";
    static int houseInterstitialRate = 4;
    static long lastScanTime = 0L;

    private static final String PREFS_NAME = "mySettings";

    private static final String SAVE_NETWORKS_KEY = "isdataHistoryNotEmpty";
    private static final String NETWORK_KEY = "dataHistory";

    private static final String ALIAS_KEY = "aliasList";
    private static final String SAVE_SCANS_KEY = "isknownDevicesNotEmpty";
    private static final String SCAN_KEY = "knownDevices";

    private static final String SAVE_ALIAS_KEY = "isAliasNotEmpty";
    private static final String IS_DEVICE_ALIAS_KEY = "isDeviceAliasNotEmpty";
    private static final String DEVICE_ALIAS_KEY = "deviceAliasList";

    private static final String KEY_LOCATION_DENIAL_COUNT = "locationDenialCount";
    private static final String KEY_PERM_EXP_BUCKET = "permExpBucket";

    private BroadcastReceiver connectivityReceiver;

    public TextView band24Label;
    public TextView band5Label;
    public TextView band6Label;

    ViewPager2 viewPager;
    LinearLayout bannerContainer;
    SharedPreferences prefs;
    MyApplication app;

    private Handler uiHandler;
    private R1.a_2 adConfig;
    private View fabView;
    private View contentView;
    TranslateAnimation slideAnimation;
    private ImageView iconView;
    private TextView fabLabel;
    private TextView fabLabel2;
    private AnimatedVectorDrawableCompat animatedIcon;
    private BroadcastReceiver stateReceiver;
    private View hintBanner;
    private View alignSource;
    private View alignTarget;
    private View tabChannels;
    private View tabSecurity;

    private boolean dragInProgress;

    private final ArrayList menuItems = new ArrayList<>();

    private boolean pendingLocationRetry = false;
    // Set once Wi-Fi is reported off, cleared again when it comes back on
    private boolean wifiOffHandled = false;
    String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    private final Runnable alignRunnable;
    private boolean iconRunning, iconCancelled;
    private final Runnable hideRunnable;

    private boolean pulseEnabled;

    private void makeDraggable(View fab, View.OnClickListener onClick) {
        // Only the first call installs a listener. Nothing here resets dragInProgress, so later
        // calls, even for a different view, return at once.
        if (dragInProgress) return;
        dragInProgress = true;

        // Drag state lives in one-element arrays because the touch lambda can only capture
        // effectively final locals. The values carry over from one touch event to the next within
        // this listener.
        final float[] dX = new float[1];
        final float[] dY = new float[1];
        final float[] startRx = new float[1];
        final float[] startRy = new float[1];
        final boolean[] isDrag = new boolean[1];

        fab.setOnTouchListener((v, e) -> {
            int action = e.getActionMasked();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // The new position is the translation at touch-down plus the raw finger delta.
                    // For example, a translation of 10 with a 30 px finger move gives 40. Raw
                    // screen coordinates are used because they do not shift as the view itself
                    // moves.
                    dX[0] = v.getTranslationX();
                    dY[0] = v.getTranslationY();
                    startRx[0] = e.getRawX();
                    startRy[0] = e.getRawY();
                    isDrag[0] = false;
                    return true;

                case MotionEvent.ACTION_MOVE:
                    float dx = e.getRawX() - startRx[0];
                    float dy = e.getRawY() - startRy[0];

                    // Threshold to distinguish between click and drag
                    if (Math.abs(dx) > 16 || Math.abs(dy) > 16) {
                        isDrag[0] = true;
                    }

                    float nx = dX[0] + dx;
                    float ny = dY[0] + dy;

                    View parent = (v.getParent() instanceof View) ? (View) v.getParent() : null;
                    if (parent != null) {
                        // Restrict FAB movement within parent bounds
                        float minX = -v.getLeft();
                        float maxX = parent.getWidth() - v.getRight();
                        nx = Math.max(minX, Math.min(maxX, nx));

                        float topOffset = getRelativeOffset(v);
                        float bottomOffset = getTopOffset(v);
                        float minY = topOffset - v.getTop();
                        float maxY = bottomOffset - v.getBottom();

                        // Keep the upper bound from falling below the lower one
                        if (minY > maxY) {
                            maxY = minY;
                        }

                        ny = Math.max(minY, Math.min(maxY, ny));
                    }

                    v.setTranslationX(nx);
                    v.setTranslationY(ny);
                    return true;

                case MotionEvent.ACTION_UP:
                    if (!isDrag[0] && onClick != null) {
                        onClick.onClick(v);
                    }
                    return true;

                default:
                    // Other actions, ACTION_CANCEL included, are not consumed and never fire the
                    // click.
                    return false;
            }
        });
    }

    private void incrementLocationDenialCount() {
        if (prefs == null) return;
        try {
            // The stored denial count is read and rewritten with one added. A missing value counts
            // as 0.
            prefs.edit().putInt(KEY_LOCATION_DENIAL_COUNT, prefs.getInt(KEY_LOCATION_DENIAL_COUNT, 0) + 1).apply();
        } catch (Exception ignored) {}
    }

    private void registerScanReceiver() {
        // Registration happens at most once. If registerReceiver throws, the field stays set and
        // later calls do not retry.
        if (connectivityReceiver != null) return;

        connectivityReceiver = new WifiScanResultsReceiver(this);
        try {
            registerReceiver(connectivityReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        } catch (Exception ignored) {}
    }

    // Remote Config "permPermissionExp": 0..2, anything else falls back to 0
    private static int readPermissionExperiment(FirebaseRemoteConfig rc) {
        try {
            FirebaseRemoteConfigValue value = rc.getValue("permPermissionExp");
            // A static source means Remote Config has neither a fetched nor a default value. That
            // case, and any conversion error, falls back to 0.
            if (value.getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
                long v = value.asLong();
                if (v >= 0L && v <= 2L) {
                    return (int) v;
                }
            }
        } catch (Throwable ignored) {}
        return 0;
    }

    private void registerWifiStateReceiver() {

        if (stateReceiver != null) return;

        stateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent == null) return;
                if (!WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) return;

                // WIFI_STATE_CHANGED_ACTION is a sticky broadcast, so the current state arrives
                // right after registration. If Wi-Fi is already off, settings opens at once.
                int state = intent.getIntExtra(
                        WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN
                );

                if (state == WifiManager.WIFI_STATE_DISABLED) {
                    // Repeated DISABLED broadcasts open settings only once for each off period.
                    if (!wifiOffHandled) {
                        wifiOffHandled = true;
                        openWifiSettings();
                    }
                }
                else if (state == WifiManager.WIFI_STATE_ENABLED) {
                    wifiOffHandled = false;
                }
            }
        };

        try {
            IntentFilter f = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
            // The overload taking RECEIVER_NOT_EXPORTED exists only from API 33. Older versions
            // use the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(stateReceiver, f, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(stateReceiver, f);
            }
        } catch (Exception ignored) {
            // Clearing the field on failure lets a later call try to register again.
            stateReceiver = null;
        }
    }

    // Remote Config boolean, defaulting to true when unset or unreadable
    private static boolean getRemoteBoolean(FirebaseRemoteConfig rc, String key) {
        try {
            FirebaseRemoteConfigValue value = rc.getValue(key);
            if (value.getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
                return value.asBoolean();
            }
        } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Same rule as getRemoteBoolean for the "safePermissionFlow" key: true unless a fetched or
     * default value says otherwise.
     */
    private static boolean isSafePermissionFlowEnabled(FirebaseRemoteConfig rc) {
        try {
            FirebaseRemoteConfigValue value = rc.getValue("safePermissionFlow");
            if (value.getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
                return value.asBoolean();
            }
        } catch (Throwable ignored) {}
        return true;
    }

    private void handleWhoisIntent(Intent intent) {
        // The extra is removed first, so handling the same Intent object again does nothing.
        if (intent == null || !intent.getBooleanExtra("openWhoisTab", false)) return;
        intent.removeExtra("openWhoisTab");
        try {
            if ("new_device".equals(intent.getStringExtra("notif_type"))) {
                BillingManager bm = billingHelper;
                // A bonus scan is offered when billing is not set up yet or the user is not
                // premium. The toast appears only if the grant succeeds.
                if ((bm == null || !bm.isPremium()) && BonusScanManager.tryGrantBonusScan(getApplicationContext())) {
                    AnalyticsHelper.logEvent(getApplicationContext(), "intruder_bonus_scan_granted", "src", "notification");
                    Toast.makeText(this, getString(2131886402), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ignored) {}
        try {
            MyApplication.openedFromNotification = true;
            // Jump to the Whois page if it is one of the tabs, otherwise open it on its own
            new Handler().postDelayed(() -> {
                try {
                    int index = menuItems != null ? menuItems.indexOf(5) : -1;
                    if (index >= 0 && viewPager != null) {
                        viewPager.setCurrentItem(index, false);
                        return;
                    }
                    startActivity(new Intent(this, WhoisActivity.class));
                } catch (Exception ignored) {}
            }, 400L);
        } catch (Exception ignored) {}
    }

    /**
     * This sets bannerReady and adShown to true while clearing the other flags.
     */
    static void resetScanDefaults() {
        bandFilterEnabled = false;
        scanIntervalMs = 3000;
        isColorManual = false;
        bannerReady = true;
        adShown = true;
        sortMode = 1;
        filterEnabled = false;
        minStrength = 100;
        autoRefresh = true;
        isZoomEnabled = false;
        alertsEnabled = false;
        adShown2 = false;
    }

    private void handleSaleIntent(Intent intent) {
        if (intent == null || !"sale".equals(intent.getStringExtra("notif_type"))) return;
        try {
            MyApplication.openedFromNotification = true;
            BillingManager bm = billingHelper;
            // The sale screen is shown only to non-premium users, and only while
            // SaleManager.saleActive is true.
            if ((bm == null || !bm.isPremium()) && SaleManager.saleActive) {
                SaleManager.notifySale(this, getString(2131886708));
                Intent saleIntent = new Intent(this, SaleActivity.class);
                new Handler().postDelayed(() -> startActivity(saleIntent), 400L);
            }
        } catch (Exception ignored) {}
    }

    private void applyPermissionExperiment(FirebaseRemoteConfig rc) {
        int variant = readPermissionExperiment(rc);
        boolean buttonOn;
        switch (variant) {
            case 0: buttonOn = true; break;
            case 1: buttonOn = false; break;
            default:
                // In variant 2 each install draws a bucket from 0..99 once and keeps it in prefs,
                // so it stays in the same arm. Buckets 0..49 turn the button on, about half of
                // installs.
                int bucket = -1;
                if (prefs != null) {
                    bucket = prefs.getInt(KEY_PERM_EXP_BUCKET, -1);
                    if (bucket < 0) {
                        bucket = new Random().nextInt(100);
                        try { prefs.edit().putInt(KEY_PERM_EXP_BUCKET, bucket).apply(); }
                        catch (Exception ignored) {}
                    }
                }
                // The bucket can only still be negative when prefs is null. Treating it as 0 turns
                // the button on.
                if (bucket < 0) bucket = 0;
                buttonOn = bucket < 50;
                break;
        }
        // This is overwritten on every call, so the latest Remote Config value wins.
        autoStartEnabled = buttonOn;
        AnalyticsHelper.setPermissionButtonVariant(getApplicationContext(), buttonOn);
        // Log the assignment once per install; the bucket is -1 where no local bucket was assigned.
        if (prefs != null && !prefs.getBoolean("permExpAssignedLogged", false)) {
            // The flag is written before the event is sent, so the assignment event is attempted
            // at most once per install.
            try { prefs.edit().putBoolean("permExpAssignedLogged", true).apply(); }
            catch (Exception ignored) {}
            AnalyticsHelper.logPermissionExperimentAssigned(getApplicationContext(), buttonOn, variant, prefs.getInt(KEY_PERM_EXP_BUCKET, -1));
        }
    }

    private void handleWidgetIntent(Intent intent) {
        if (intent == null || !intent.getBooleanExtra("from_widget", false)) return;
        try {
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("widget_opened_app", new Bundle());
        } catch (Exception ignored) {}
        // The extra is removed even if logging failed, so the same Intent is not counted twice.
        intent.removeExtra("from_widget");
    }

    static boolean restartApp(Activity activity) {
        // Returns false without relaunching when billingHelper already exists. Otherwise it
        // returns true even if no launch intent was found or the start failed.
        if (billingHelper != null) return false;
        try {
            PackageManager pm = activity.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(activity.getPackageName());
            if (intent != null) {
                // CLEAR_TOP finishes activities above an existing instance of the launch activity
                // in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        } catch (Exception ignored) {}
        return true;
    }

    static boolean hasFineLocation(Context ctx) {
        return b_2.a(ctx, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    private void pulseScanButton() {
        View b = findViewById(R.id.button_scan);
        if (b == null) return;
        // Only a visible button is pulsed. A missing or hidden button is left alone.
        if (b.getVisibility() != View.VISIBLE) return;
        try {
            // Alpha ends at 0.85, so the button stays slightly translucent after the pulse. Scale
            // returns to 1.
            ObjectAnimator a1 = ObjectAnimator.ofFloat(b, "alpha", 0.85f, 1f, 0.85f);
            ObjectAnimator sx = ObjectAnimator.ofFloat(b, "scaleX", 1f, 1.03f, 1f);
            ObjectAnimator sy = ObjectAnimator.ofFloat(b, "scaleY", 1f, 1.03f, 1f);
            AnimatorSet s = new AnimatorSet();
            s.playTogether(a1, sx, sy);
            s.setDuration(750);
            s.start();
        } catch (Exception ignored) {}
    }

    private void hideOverlayBottom() {
        if (fabLabel2 == null || fabLabel2.getVisibility() != View.VISIBLE) return;
        fabLabel2.animate()
                .alpha(0f)
                .setDuration(140)
                .withEndAction(() -> {
                    if (fabLabel2 != null) {
                        fabLabel2.setVisibility(View.GONE);
                        // updateOverlayScale may have left scaleY at 1.1. Alpha stays 0 here, so
                        // showing the label again must restore it.
                        fabLabel2.setScaleY(1f);
                    }
                })
                .start();
    }

    // Same size and same level, frequency and BSSID at every position
    private static boolean sameScanResults(List first, List second) {
        // The comparison is order-sensitive. The same networks in another order compare unequal,
        // and fields other than level, frequency and BSSID are ignored.
        if (first == second) return true;
        if (first == null || second == null || first.size() != second.size()) return false;
        for (int i = 0; i < first.size(); i++) {
            // Each element must be a WifiNetworkInfo, or the cast throws.
            WifiNetworkInfo a = (WifiNetworkInfo) first.get(i);
            WifiNetworkInfo b = (WifiNetworkInfo) second.get(i);
            if (a.getLevel() != b.getLevel() || a.getFrequency() != b.getFrequency()
                    || !Objects.equals(a.getBssid(), b.getBssid())) {
                return false;
            }
        }
        return true;
    }

    private void hideOverlayTop() {
        if (fabLabel == null) return;
        // Unlike the bottom overlay, this runs whatever the label's visibility, and it leaves
        // alpha at 0.
        fabLabel.animate()
                .alpha(0f)
                .setDuration(140)
                .withEndAction(() -> {
                    if (fabLabel != null) fabLabel.setVisibility(View.GONE);
                })
                .start();
    }

    /**
     * The stored boolean and adShown2 always match what is saved. An empty or null list removes
     * the data key instead of storing an empty value. apply() writes asynchronously.
     */
    static void saveAliases(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        if (aliasList != null && !aliasList.isEmpty()) {
            adShown2 = true;
            editor.putBoolean(SAVE_ALIAS_KEY, true);
            editor.putString(ALIAS_KEY, new s3.e_2().q(aliasList));
        } else {
            adShown2 = false;
            editor.putBoolean(SAVE_ALIAS_KEY, false);
            editor.remove(ALIAS_KEY);
        }
        editor.apply();
    }

    /**
     * Same pattern as saveAliases, with adLoading mirroring the stored flag.
     */
    static void saveDataHistory(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        if (dataHistory != null && !dataHistory.isEmpty()) {
            adLoading = true;
            editor.putBoolean(SAVE_NETWORKS_KEY, true);
            editor.putString(NETWORK_KEY, new s3.e_2().q(dataHistory));
        } else {
            adLoading = false;
            editor.putBoolean(SAVE_NETWORKS_KEY, false);
            editor.remove(NETWORK_KEY);
        }
        editor.apply();
    }

    private void updateBandColors(int activeBand) {
        // Only band24Label is checked. The 5 and 6 GHz labels are assumed to be bound together
        // with it.
        if (band24Label == null) return;

        int highlightColor = Color.parseColor("#FFFFFF"); // Active band color
        int normalColor = Color.parseColor("#CFD3D6");    // Inactive band color

        // The band codes are 24, 5 and 6, matching getBand() in toNetworkMap. Any other value
        // leaves all three labels in the normal color.
        band24Label.setTextColor(activeBand == 24 ? highlightColor : normalColor);
        band5Label.setTextColor(activeBand == 5 ? highlightColor : normalColor);
        band6Label.setTextColor(activeBand == 6 ? highlightColor : normalColor);
    }

    /**
     * Same pattern, with deviceAliasSaved mirroring the stored flag.
     */
    static void saveDeviceAliases(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        if (deviceAliasList != null && !deviceAliasList.isEmpty()) {
            deviceAliasSaved = true;
            editor.putBoolean(IS_DEVICE_ALIAS_KEY, true);
            editor.putString(DEVICE_ALIAS_KEY, new s3.e_2().q(deviceAliasList));
        } else {
            deviceAliasSaved = false;
            editor.putBoolean(IS_DEVICE_ALIAS_KEY, false);
            editor.remove(DEVICE_ALIAS_KEY);
        }
        editor.apply();
    }

    private void updateTabIndicator(int pos) {
        // Positions 0..2 select one tab. Any other position leaves all three deselected.
        setTabSelected(alignTarget, pos == 0);
        setTabSelected(tabChannels, pos == 1);
        setTabSelected(tabSecurity, pos == 2);
    }

    /**
     * Same pattern, with isKnownDevicesNotEmpty mirroring the stored flag.
     */
    static void saveKnownDevices(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        if (cachedScans != null && !cachedScans.isEmpty()) {
            isKnownDevicesNotEmpty = true;
            editor.putBoolean(SAVE_SCANS_KEY, true);
            editor.putString(SCAN_KEY, new s3.e_2().q(cachedScans));
        } else {
            isKnownDevicesNotEmpty = false;
            editor.putBoolean(SAVE_SCANS_KEY, false);
            editor.remove(SCAN_KEY);
        }
        editor.apply();
    }

    private void updateOverlayScale(float fabY) {
        if (fabLabel2 == null || fabLabel2.getVisibility() != View.VISIBLE) return;

        // The label counts as near when the given Y lies within the label's height from the top.
        boolean near = fabY < fabLabel2.getHeight();

        fabLabel2.setScaleY(near ? 1.1f : 1f);
        fabLabel2.setAlpha(near ? 1f : 0.85f);
    }

    static String getLocationPermission() {
        return "android.permission.ACCESS_FINE_LOCATION";
    }

    private static String describeWifiStandard(int frequency, int linkSpeed) {
        // The frequency check comes first, so 6 GHz wins at any speed. For example, 5180 MHz at
        // 866 gives Wi-Fi 5, 2437 MHz at 866 gives Wi-Fi 4, and a speed of 0 or below gives null.
        if (frequency >= 5925) {
            return "Wi-Fi 6E or newer (6 GHz)";
        } else if (linkSpeed >= 1200) {
            return "Wi-Fi 6 (802.11ax) or newer";
        } else if (linkSpeed >= 433 && frequency >= 5000) {
            return "Wi-Fi 5 (802.11ac) likely";
        } else if (linkSpeed >= 150) {
            return "Wi-Fi 4 (802.11n) likely";
        } else if (linkSpeed > 0) {
            return "Older than Wi-Fi 4 (likely 802.11g)";
        }
        return null;
    }

    // Capabilities are only included for networks stronger than -85 dBm
    private Map toNetworkMap(WifiNetworkInfo network) {
        Map<String, Object> map = new LinkedHashMap<>();
        int level = network.getLevel();
        map.put("ssid", network.getSsid());
        map.put("bssid", network.getBssid());
        map.put("level_dbm", level);
        map.put("frequency_mhz", network.getFrequency());
        map.put("channel", network.getChannel());
        map.put("channel_width_mhz", network.getChannelWidth());
        map.put("center_freq_mhz", network.getCenterFrequency());
        int band = network.getBand();
        // Any band code other than 24, 5 or 6 is reported as "unknown".
        map.put("band", band == 24 ? "2.4 GHz" : band == 5 ? "5 GHz" : band == 6 ? "6 GHz" : "unknown");
        if (level > -85) {
            map.put("capabilities", network.getCapabilities());
        }
        return map;
    }

    private void bindViews() {
        hintBanner = findViewById(R.id.locationBanner);
        alignSource = findViewById(R.id.progress_bar_container);
        alignTarget = findViewById(R.id.text_wifi);
        tabChannels = findViewById(R.id.text_channels);
        tabSecurity = findViewById(R.id.text_security);

        View btnEnable = findViewById(R.id.btnEnableLocation);
        View btnLater = findViewById(R.id.btnLater);

        if (btnEnable != null)
            btnEnable.setOnClickListener(v -> {
                AnalyticsHelper.logLocationBannerEnable(getApplicationContext());
                hideBanner();
                // The retry flag is set before leaving for the settings screen.
                pendingLocationRetry = true;
                openPermissionSettings();
            });

        if (btnLater != null)
            btnLater.setOnClickListener(v -> {
                AnalyticsHelper.logLocationBannerDismiss(getApplicationContext());
                hideBanner();
            });

        // Tapping the banner itself counts as a dismiss, not an enable.
        if (hintBanner != null) hintBanner.setOnClickListener(v -> {
            AnalyticsHelper.logLocationBannerDismiss(getApplicationContext());
            hideBanner();
        });
    }

    private void setTabSelected(View tab, boolean selected) {
        if (tab == null) return;

        // خزن padding الأصلي
        int left = tab.getPaddingStart();
        int top = tab.getPaddingTop();
        int right = tab.getPaddingEnd();
        int bottom = tab.getPaddingBottom();

        // خلفية التاب (minimal / pill)
        tab.setBackgroundResource(selected ? R.drawable.tab_minimal : R.drawable.tab_pill);

        // رجّع الـ padding بعد تغيير الخلفية
        tab.setPaddingRelative(left, top, right, bottom);
    }

    /**
     * Keeps fabView anchored above the banner while the banner is visible, and at the parent
     * bottom otherwise.
     */
    final void updateIndicatorLayout() {
        if (fabView == null) return;

        ViewGroup.LayoutParams lp = fabView.getLayoutParams();
        if (!(lp instanceof RelativeLayout.LayoutParams)) return;

        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) lp;

        boolean bannerVisible = (bannerContainer != null && bannerContainer.getVisibility() == View.VISIBLE);

        // تحقق إن كانت القاعدة صحيحة: لو البانر ظاهر لازم يكون متثبت فوقه
        boolean attachedToBanner = (rlp.getRules()[RelativeLayout.ABOVE] == R.id.bannerContainer);
        boolean hasBottomAlign = (rlp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0);

        // لو شرط الحالة اتغير (مثلاً البانر ظهر أو اختفى) نعيد ضبط القواعد
        if ((bannerVisible && (!attachedToBanner || hasBottomAlign))
                || (!bannerVisible && (attachedToBanner || !hasBottomAlign))) {

            if (bannerVisible) {
                // ثبته فوق البانر
                rlp.addRule(RelativeLayout.ABOVE, R.id.bannerContainer);
                rlp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else {
                // رجّعه لأسفل الشاشة لو مفيش بانر
                rlp.removeRule(RelativeLayout.ABOVE);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            // أعِد التطبيق بدون حركة أو انيميشن
            fabView.setLayoutParams(rlp);
        }
    }

    private boolean isOverlapping(View target) {
        if (fabLabel2 == null || fabLabel2.getVisibility() != View.VISIBLE) return false;
        // getY includes translation, so a dragged position is taken into account.
        return target.getY() < fabLabel2.getHeight();
    }

    /**
     * Applies the FAB style from aiFabStyle. Any value other than 1 or 2 gets the classic look.
     */
    private void updateIconView() {
        if (fabView == null || iconView == null) return;

        int iconRes;
        int contentVis;
        int bgRes;
        int dp;

        switch (aiFabStyle) {
            case 1: // Modern
                bgRes = 2131230967;
                iconRes = 2131230982;
                contentVis = View.GONE;
                dp = 36;
                break;
            case 2: // Animated
                bgRes = 2131230968;
                iconRes = 2131230983;
                contentVis = View.GONE;
                dp = 44;
                break;
            default: // Classic
                bgRes = 2131230966;
                iconRes = 2131230987;
                contentVis = View.VISIBLE;
                dp = 32;
                break;
        }

        fabView.setBackgroundResource(bgRes);

        // ===== إيقاف الأنيميشن القديم إن وجد =====
        if (animatedIcon != null) {
            animatedIcon.stop();
            animatedIcon = null;
        }

        // ===== Animated Style =====
        if (aiFabStyle == 2) {

            animatedIcon = AnimatedVectorDrawableCompat.create(this, 2131230892);

            if (animatedIcon != null) {
                iconView.setImageDrawable(animatedIcon);

                // The new drawable starts only if the icon was running and not cancelled.
                if (iconRunning && !iconCancelled && !animatedIcon.isRunning()) {
                    animatedIcon.start();
                }
            } else {
                // fallback safety
                iconView.setImageResource(2131230983);
            }

        } else {
            iconView.setImageResource(iconRes);
        }

        // This converts dp to px and truncates. For example, 44 dp at density 2.625 gives 115 px.
        int sizePx = (int) (dp * getResources().getDisplayMetrics().density);
        ViewGroup.LayoutParams lp = iconView.getLayoutParams();
        // The existing LayoutParams are mutated in place, so the icon must already have them.
        lp.width = sizePx;
        lp.height = sizePx;
        iconView.setLayoutParams(lp);

        if (contentView != null) {
            contentView.setVisibility(contentVis);
        }
    }
}
