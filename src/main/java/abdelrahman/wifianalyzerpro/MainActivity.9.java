package abdelrahman.wifianalyzerpro;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import compat.PermissionRequester;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements BillingListener {
    TranslateAnimation slideAnimation;
    RelativeLayout leftOverlay, rightOverlay;
    public static ImageView statusIcon;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private final ArrayList menuItems = new ArrayList<>(); // screen type for each page
    private String[] labels;
    public static BillingManager billingHelper;
    private NativeAd nativeAdTop, nativeAdBottom;
    private ImageView iconView;
    private TextView fabLabel2;
    Timer refreshTimer;
    Runnable adRunnable;
    public static MainActivity instance;
    private Handler uiHandler;
    private Runnable hideFabRunnable;
    private ProActivity.ProCallback proActivityRef;
    private boolean pendingLocationRetry = false;
    private final Handler mainHandler2 = new Handler(Looper.getMainLooper());
    Calendar calendar;

    static boolean isVibrationEnabled,
            aiEnabled,
            hasRunBefore,
            cacheWarmed,
            filterEnabled,
            autoRefresh,
            alertsEnabled,
            adShown,
            bandFilterEnabled,
            isZoomEnabled,
            isColorManual,
            bannerReady,
            isRegistered,
            interstitialShown,
            bandSelected,
            androidTenScanAdviceShown,
            channelsLocked,
            pendingRefresh;
    public static int launchCount, analysisMode;
    static  int bandCode;
    static int minStrength = 100, sortMode = 1;
    static int scanIntervalMs = 3000;
    static int adRefreshInterval = 45000;
    static int scanRetryCount = 0;
    static int scanErrorCount = 0;
    static int selectedPage = 0;
    static ArrayList savedScanResults;
    static String lastSsid = "";
    static boolean analyticsEnabled = false;
    static boolean freeTrialShown = false;
    static boolean neverShowFreeTrial = false;
    static boolean scanInProgress = false;
    static boolean settingsOpened = false;
    static boolean trialChecked = false;
    static boolean firstLaunch = true;
    static boolean reviewShown = false;
    static boolean widgetAdded = false;
    static boolean filterChanged = false;
    static boolean listFrozen = false;
    static boolean exportPending = false;
    static boolean autoScan = true;

    static long finishMillis;
    static boolean adsEnabled, adsEnabled2, bandSteeringEnabled = true;
     boolean disableNewReviewFlow = false;
     boolean showGoogleReview;
    int aiAnalysisCount = 0;
    boolean rateDialogResetForAi = false;
    static int noticeCount;
    boolean rateDialogShown;

    private FirebaseAnalytics analytics;
    int permissionDenyCount;
    int permissionRequestAttempts;
    boolean isLocationOn;
    boolean permissionDialogShown;
    boolean adVisible;
    private long alignStartTime = 0;
    String adPublisherId = "pub-0000000000000000";
    boolean adsOn = true;
    boolean adEnabled = false;
    String adUnitId = "ca-app-pub-0000000000000000/0000000000";

    @Override
    protected void onDestroy() {
        // Cleared only if this activity is still the registered instance. A newer instance that
        // already replaced it is left alone.
        if (instance == this) instance = null;
        stopBackgroundWork();
        billingHelper.release();
        if (nativeAdTop != null) nativeAdTop.a();
        if (nativeAdBottom != null) nativeAdBottom.a();
        super.onDestroy();
        if (uiHandler != null && hideFabRunnable != null) {
            uiHandler.removeCallbacks(hideFabRunnable);
            Log.d("Permission", "Canceled pending notification permission request.");
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates the stored intent so later getIntent() calls see this one and not the launch
        // intent. The handlers below all receive the same intent.
        setIntent(intent);
        handleWidgetIntent(intent);
        handleNotificationIntent(intent);
        handleDeepLinkIntent(intent);
        DeepLinkRouter.route(this, intent);

    }
    @Override
    public void onPause() {
        super.onPause();
        cancelLabelTask();
        WifiStatusWidget.updateAll(this);
        stopScanning();
        statusIcon.setImageResource(2131231210);
        bandSelected = false;
        // Reopens the "mySettings" file in private mode on every pause. apply() writes in the
        // background, so onPause is not held up by disk I/O.
        prefsEditor = getSharedPreferences("mySettings", 0).edit();
        // Several keys do not match their field names, for example adShown is saved under
        // "dBmTrue". Keep each key and field pairing unchanged, or existing installs lose the
        // stored value.
        prefsEditor.putInt("ghzstate", bandCode);
        prefsEditor.putBoolean("stateNewFalseCurrentTrue", adsEnabled);
        prefsEditor.putBoolean("showAndroid10ScanAdviceOnce", androidTenScanAdviceShown);
        prefsEditor.putBoolean("neverShowRateDialogAgain", rateDialogShown);
        prefsEditor.putInt("aiAnalysisSuccessCount", aiAnalysisCount);
        prefsEditor.putBoolean("rateDialogResetForAi", rateDialogResetForAi);
        prefsEditor.putBoolean("isRefreshManual", bandFilterEnabled);
        prefsEditor.putInt("REQUEST_INTERVAL", scanIntervalMs);
        prefsEditor.putBoolean("isColorManual", isColorManual);
        prefsEditor.putBoolean("metricTrue", bannerReady);
        prefsEditor.putBoolean("dBmTrue", adShown);
        prefsEditor.putInt("colorBy", sortMode);
        prefsEditor.putInt("openTimes", analysisMode);
        prefsEditor.putBoolean("isStrengthManual", filterEnabled);
        prefsEditor.putInt("MinStrength", minStrength);
        prefsEditor.putInt("premium2not1", launchCount);
        prefsEditor.putBoolean("showPieScanAlertOnce", interstitialShown);
        prefsEditor.putBoolean("showPieTrackerAlertOnce", channelsLocked);
        prefsEditor.putBoolean("isAliasEnabled", alertsEnabled);
        prefsEditor.putBoolean("isWidthEnabled", autoRefresh);
        prefsEditor.putBoolean("isZoomEnabled", isZoomEnabled);
        prefsEditor.putBoolean("neverShowFreeTrial", neverShowFreeTrial);
        prefsEditor.putBoolean("ranBefore", hasRunBefore);
        prefsEditor.putBoolean("whoIsRegistered", isRegistered);
        prefsEditor.putLong("finishMillis", finishMillis);
        prefsEditor.putBoolean("isVibrationEnabled", isVibrationEnabled);
        prefsEditor.putBoolean("isHideHiddenSSID", cacheWarmed);
        prefsEditor.putBoolean("freeTrialShown", freeTrialShown);
        prefsEditor.putBoolean("showOutOfRangeAPs", analyticsEnabled);
        prefsEditor.apply();
        saveAliases( this);
        clearNotificationState(this);
        cancelScanAlarm( this);
        // Paired with onResume, which restarts the timer after 1 s only when it is not already
        // running.
        if (adVisible) {
            stopRefreshTimer();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            boolean fineLocationGranted = hasFineLocation(getApplicationContext());
            // Incremented before logging, so the first result is reported as attempt 1.
            permissionRequestAttempts++;
            String outcome;
            if (fineLocationGranted) {
                outcome = "granted";
            } else if (!shouldShowRequestPermissionRationale(getLocationPermission())) {
                outcome = "blocked";
            } else {
                outcome = "denied";
            }
            AnalyticsHelper.logLocationPermission(getApplicationContext(), outcome, permissionRequestAttempts);
            if (fineLocationGranted) {
                try {
                    ScanController scanController = ScanController.getInstance(getApplicationContext());
                    scanController.initialize();
                    scanController.start();
                } catch (Exception ignored) {

                }
            } else {
                handlePermissionDenied();
            }
            refreshScanResults();
        }
        // --- Handle POST_NOTIFICATIONS permission ---
        if (requestCode == 105) {
            // An empty result array means the request was cancelled, so neither event is logged.
            if (grantResults.length > 0) {
                boolean granted = false;
                for (int i = 0; i < permissions.length; i++) {
                    // Below API 33 no entry matches, so granted stays false and the denied branch
                    // runs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && permissions[i].equals(Manifest.permission.POST_NOTIFICATIONS)) {
                        granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                        break;
                    }
                }
                if (granted) {
                    Log.d("PermissionCheck", "POST_NOTIFICATIONS permission granted.");
                    // Log analytics event for granted permission
                    Bundle params = new Bundle();
                    FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("notification_granted", params);
                } else {
                    Log.w("PermissionCheck", "POST_NOTIFICATIONS permission denied.");
                    // Log analytics event for denied permission
                    Bundle params = new Bundle();
                    FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("notification_denied", params);
                }
            }
        }
        // Runs after every permission result, whatever the request code. The 400 ms slide matches
        // the 400 ms delay below, so the overlays are hidden only once the slide has finished.
        if (adsOn && permissionDenyCount < 4) {
            // Slide the top overlay away, then hide both overlays
            TranslateAnimation animationTop = new TranslateAnimation(0f, 0f, 0f, -1000f);
            animationTop.setDuration(400); // duration of the animation in milliseconds
            animationTop.setRepeatCount(0);
            // Keeps the overlay at its end position until the delayed GONE takes over, so it does
            // not jump back for a frame.
            animationTop.setFillAfter(true);
            leftOverlay.startAnimation(animationTop);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    leftOverlay.setVisibility(View.GONE);
                    rightOverlay.setVisibility(View.GONE);
                }
            }, 400);

        }
        if (bandSteeringEnabled) {
            if (!hasFineLocation(getApplicationContext())) {
                if (shouldRetryPermission()) {
                    refreshScanResults();
                } else {
                    showNextPermissionPrompt();
                }
            }
        } else {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) && !isLocationOn) {
                showNextPermissionPrompt();
                if (isLocationOn) {
                    permissionDenyCount++;
                    // Fires exactly on the second counted denial. Later denials do not show this
                    // dialog again.
                    if (permissionDenyCount == 2) {
                        // After the second denial offer to clear the app data
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, 2131951620);
                        String languageCode = Locale.getDefault().getLanguage();
                        if (languageCode.equals("en")) {
                            builder.f(getString(2131886425));
                        } else {
                            builder.f(getString(2131886424));
                        }

                        builder.g("CLOSE & RESTART APP", (dialog, which) -> {
                            ActivityManager appM = (ActivityManager) (getApplicationContext().getSystemService(ACTIVITY_SERVICE));
                            // Wipes all app data, including the settings written in onPause, and
                            // ends the process.
                            appM.clearApplicationUserData();
                        });
                        try {
                            builder.n();
                        } catch (Exception ignored) {

                        }
                    }
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, 2131951620);
                String languageCode = Locale.getDefault().getLanguage();
                if (languageCode.equals("en")) {
                    builder.f(getString(2131886425));
                } else {
                    builder.f(getString(2131886424));
                }
                // Cancelling and pressing the button share one rule. The first dismissal sets
                // isLocationOn and prompts again. Any later dismissal clears all app data.
                builder.setOnCancelListener(dialogInterface -> {
                    if (isLocationOn) {
                        ActivityManager appM = (ActivityManager) (getApplicationContext().getSystemService(ACTIVITY_SERVICE));
                        appM.clearApplicationUserData();
                    } else {
                        isLocationOn = true;
                        showNextPermissionPrompt();
                    }
                });
                builder.g("CLOSE", (dialog, which) -> {
                    if (isLocationOn) {
                        ActivityManager appM = (ActivityManager) (getApplicationContext().getSystemService(ACTIVITY_SERVICE));
                        appM.clearApplicationUserData();
                    } else {
                        isLocationOn = true;
                        showNextPermissionPrompt();
                    }
                });
                try {
                    builder.n();
                } catch (Exception ignored) {

                }
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        statusIcon.setImageResource(2131231201);
        bandSelected = true;
        try {
            AppInitializer.initialize(getApplicationContext());
        } catch (Exception ignored) {
        }
        refreshScanResults();
        // Consumed once. The flag is set only when requestLocationPermission sent the user to
        // settings. The retry is delayed 300 ms and only happens if fine location is still
        // missing.
        if (pendingLocationRetry) {
            pendingLocationRetry = false;
            if (bandSteeringEnabled && !hasFineLocation(getApplicationContext())) {
                mainHandler2.postDelayed(this::retryPermissionRequest, 300);
            }
        }
        WifiStatusWidget.updateAll(this);
        try {
            String referrer = ReferrerReader.read(this);
            if (referrer != null) {
                WidgetUpdater.applyReferrer(this, referrer);
            }
        } catch (Exception ignored) {
        }
        registerWifiStateReceiver();
        checkWifiState();
        if (ProActivity.justPurchased || FreeTrialActivity.justActivated) {
            // Both flags are reset before the dialog is built, so the message appears on one
            // resume only.
            ProActivity.justPurchased = false;
            FreeTrialActivity.justActivated = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, 2131951620);
            builder.f(getString(2131886382));
            launchCount = 2;
            // A one-element array lets the delayed runnable read a reference that is assigned
            // after the runnable is defined. It stays null if showing the dialog throws.
            final AppCompatDialog[] dialog = {null};
            try {
                dialog[0] = builder.n();
                if (showGoogleReview) {
                    requestReviewFlow();
                }
            } catch (Exception ignored) {

            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (dialog[0] != null) {
                            dialog[0].dismiss();
                        }

                    } catch (Exception ignored) {
                    }
                }
            }, 3000);
        }
        MainActivity activity2 = this;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Prompts at most once per activity instance, even across repeated resumes.
            if (!permissionDialogShown) {
                permissionDialogShown = true;
                showNextPermissionPrompt();
            }

            if (!isLocationEnabled(activity2)) {
                AnalyticsHelper.logLocationPermission(activity2.getApplicationContext(), "services_off", permissionRequestAttempts);
                if (activity2.getLimitedStatus() == 2) {
                    refreshScanResults();
                    retryScan();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity2, 2131951620);
                    builder.f(activity2.getString(2131886423));
                    builder.j(activity2.getString(2131886750), new MainActivity.LocationSettingsClickListener(activity2));
                    builder.g(activity2.getString(2131886601), new MainActivity.RetryClickListener(activity2));
                    try {
                        builder.n();
                    } catch (Exception ignored) {
                    }
                }
            }
        }, 400);
        // Delayed by 1 s. startRefreshTimer is also guarded against creating a second timer.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!adVisible) {
                    startRefreshTimer();
                }
            }
        }, 1000);
    }
    // Asks for a review once after a successful AI analysis
    public void maybeShowReviewPrompt() {
        // rateDialogShown is set only if requestReviewFlow did not throw. A failed attempt can
        // therefore be retried after the next analysis.
        if (disableNewReviewFlow) return;
        if (aiEnabled && !rateDialogShown && aiAnalysisCount >= 1) {
            try {
                requestReviewFlow();
            } catch (Exception ignored) {
                return;
            }
            rateDialogShown = true;
            try {
                // Persisted right away, not left for onPause, so the prompt stays suppressed even
                // if the process dies first.
                prefs.edit().putBoolean("neverShowRateDialogAgain", true).apply();
            } catch (Exception ignored) {
            }
            try {
                android.os.Bundle bundle = new android.os.Bundle();
                bundle.putString("trigger", "ai");
                analytics.logEvent("review_prompt_shown", bundle);
            } catch (Exception ignored) {
            }
        }
    }
    void requestLocationPermission() {
        AnalyticsHelper.logLocationPermissionRequest(getApplicationContext());
        if (getLimitedStatus() == 2) {
            requestLocationSettings();
            return;
        }
        // The system dialog is used only while a rationale may be shown. Otherwise, or if the
        // request throws, the user is sent to the permission settings.
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {
                PermissionRequester.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                return;
            } catch (Exception ignored) {
            }

        }
        // Otherwise send the user to the permission settings
        pendingLocationRetry = true;
        openPermissionSettings();
    }
    // Dummy implementations for BillingListener callbacks
    @Override
    public void onPurchaseHistoryLoaded(com.android.billingclient.api.g_2 billingResult) {
    }
    @Override
    public void onPurchaseAcknowledged(com.android.billingclient.api.g_2 billingResult) {
    }
    void reapplyBandFilter() {
        applyBandFilter(bandCode, true);
    }
    private class ScreenPagerAdapter extends FragmentStateAdapter {
        public ScreenPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }
        @Override
        public Fragment createFragment(int position) {
            // Positions outside menuItems and unknown screen types both fall back to the Wi-Fi
            // list.
            int type = (position >= 0 && position < menuItems.size()) ? (int) menuItems.get(position) : 0;
            switch (type) {
                case 0: return new WifiListFragment();
                case 1: return new ChannelRatingFragment();
                case 2: return new ChannelFragment();
                case 3: return new HistoryFragment();
                case 4: return new AnalysisFragment();
                case 5: return new PlaceholderFragment();
                default: return new WifiListFragment();
            }
        }
        @Override
        public int getItemCount() {
            // Page count comes from labels, not menuItems. Pages beyond menuItems' size therefore
            // show the Wi-Fi list.
            return labels.length;
        }
    }
    @Override
    public void onProductDetailsLoaded(List products) {
        runOnUiThread(new MainActivity.AdsSetupRunnable(this));
    }
    public void startRefreshTimer() {
        Log.e("timerStart", "timerStart: " + adRefreshInterval);
        // Floors the interval at 30 s and overwrites the shared static. For example, 20000 becomes
        // 30000, while 45000 is left unchanged.
        if (adRefreshInterval < 30000) {
            adRefreshInterval = 30000;
        }
        adVisible = true;
        // Only one timer is ever scheduled. Repeated calls leave the existing schedule running.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's background thread, so the ad work is posted to
                    // the UI thread. The first run happens immediately because the delay is 0.
                    runOnUiThread(adRunnable);
                }
            }, 0, adRefreshInterval);
        }
    }
    void stopRefreshTimer() {
        adVisible = false;
        try {
            if (refreshTimer != null) {
                // A cancelled java.util.Timer cannot accept new tasks. Setting the field to null
                // lets startRefreshTimer build a fresh one.
                refreshTimer.cancel();
                refreshTimer.purge();  // Remove canceled tasks from the queue
                refreshTimer = null;
            }
        } catch (NullPointerException e) {
            // Restores the flag if stopping failed, so that onResume does not try to start a
            // second timer.
            adVisible=true;
        }

    }
    private static final class ScanSnapshot {
        final long timestamp;
        final ArrayList ads;
        ScanSnapshot(long timestamp, ArrayList ads) {
            this.timestamp = timestamp;
            this.ads = ads;
        }
    }
}
