/*
 * Starts the process and runs the app-open ads. onCreate installs a crash filter, creates the
 * notification channel and registers this object for activity callbacks and process lifecycle
 * events. It then hands remote config, ad SDK start-up and topic subscription to a daemon thread.
 * Activity callbacks track the current activity and how long each one stays resumed. On each
 * process start, after 500 ms, AppOpenAdManager shows a loaded ad, or an in-house promo after a
 * failed load. lastAdShowTime and minAdIntervalMs form one shared throttle, which
 * setLastAdShowTime also resets for other callers.
 */
package abdelrahman.wifianalyzerpro.notification;

import abdelrahman.wifianalyzerpro.AnalyticsTracker;
import abdelrahman.wifianalyzerpro.BillingManager;
import abdelrahman.wifianalyzerpro.InHouseAppOpenActivity;
import abdelrahman.wifianalyzerpro.MacVendorLookup;
import abdelrahman.wifianalyzerpro.MainActivity;
import abdelrahman.wifianalyzerpro.NetworkCallbackRegistrar;
import abdelrahman.wifianalyzerpro.R;
import abdelrahman.wifianalyzerpro.SmartSale;
import abdelrahman.wifianalyzerpro.WifiStatusWidget;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    /**
     * Assigned in onCreate on the main thread before any activity can start, so onActivityStarted
     * and the foreground handler use it without a null check.
     */
    private AppOpenAdManager appOpenAdManager;
    /**
     * Wall-clock millis of the last successful load, written by the load callback. isAdFresh
     * measures age from here, so the initial 0 makes any ad stale.
     */
    private long lastAdLoadTime = 0;
    /**
     * Zero means no measured activity is on screen. onActivityPaused always resets it, so a pause
     * with no matching resume records nothing.
     */
    private long activityResumeTime = 0;
    private String currentActivityName = null;
    /**
     * Gates the delayed foreground check; while false, the whole ad path in onMoveToForeground is
     * skipped.
     */
    volatile boolean appInForeground = false;
    NotificationHelper notificationHelper;
    SharedPreferences prefs;
    /**
     * Together with minAdIntervalMs this is the throttle read by canShowAd. The default gap is 10
     * seconds.
     */
    private long lastAdShowTime = 0;
    private long minAdIntervalMs = 10000L;
    /**
     * The activity the ad is shown over. It is not updated while an ad is showing, so the ad's own
     * activity cannot replace it.
     */
    private Activity currentActivity;

    // Number of in-house app-open ads shown in this process; capped at 2.
    public static int inHouseAdsShown = 0;

    // When set, the next foreground event skips the app-open ad.
    // Single use: the flag is cleared by the foreground handler that reads it.
    public static volatile boolean skipNextAdShow = false;

    // Install a process-wide uncaughtExceptionHandler that swallows background
    // jmDNS crashes. All other crashes are passed on to the previous handler.
    private void installUncaughtExceptionFilter() {
        try {
            // The previous handler is captured before replacing it, so crashes not matched below
            // still reach the platform's normal crash handling.
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                if (isJmDnsBackgroundException(throwable)
                        && thread != Looper.getMainLooper().getThread()) {
                    try {
                        Log.w("MyApplication", "Swallowed jmDNS background "
                                + throwable.getClass().getSimpleName() + " on thread "
                                + (thread != null ? thread.getName() : "?"));
                    } catch (Throwable ignored) {
                    }
                    return;  // do not forward to the previous handler
                }
                // With no previous handler, a non-matching crash is dropped without being logged
                // here.
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            });
        } catch (Throwable ignored) {
            // Best-effort; never fatal at startup.
        }
    }

    // True when either:
    //   (a) any frame in the throwable chain is from javax.jmdns, or
    //   (b) the throwable is a ConcurrentModificationException with at least
    //       one frame and no frame from abdelrahman.wifianalyzerpro, so CMEs
    //       raised in the app's own code are not swallowed.
    private static boolean isJmDnsBackgroundException(Throwable t) {
        boolean hasAnyFrame = false;
        boolean hasAppFrame = false;
        Throwable cur = t;
        // Walks the whole getCause chain. A javax.jmdns frame at any depth returns true at once.
        // The app-package check only matters for the CME rule, which tests the type of the
        // top-level throwable only. Example: a CME whose frames all come from java.util returns
        // true; the same CME with one abdelrahman.wifianalyzerpro frame returns false.
        while (cur != null) {
            StackTraceElement[] frames = cur.getStackTrace();
            if (frames != null) {
                for (StackTraceElement f : frames) {
                    String cls = f.getClassName();
                    if (cls != null) {
                        if (cls.startsWith("javax.jmdns")) {
                            return true;
                        }
                        if (cls.startsWith("abdelrahman.wifianalyzerpro")) {
                            hasAppFrame = true;
                        }
                    }
                    // Counted even when the class name is null, so a single unnamed frame still
                    // satisfies hasAnyFrame.
                    hasAnyFrame = true;
                }
            }
            cur = cur.getCause();
        }
        return t instanceof java.util.ConcurrentModificationException
                && hasAnyFrame && !hasAppFrame;
    }

    // Resolve MyApplication from an Application/Context chain. Returns null when
    // none of them is a MyApplication; callers must null-check before use.
    public static MyApplication from(android.app.Application app, android.content.Context ctx) {
        // Checks are tried in order: the Application, then the Context itself, then the Context's
        // application context.
        if (app instanceof MyApplication) return (MyApplication) app;
        if (ctx instanceof MyApplication) return (MyApplication) ctx;
        if (ctx != null) {
            android.content.Context appCtx = ctx.getApplicationContext();
            if (appCtx instanceof MyApplication) return (MyApplication) appCtx;
        }
        return null;
    }

    // True when the last ad load happened less than hoursLimit hours ago.
    private boolean isAdFresh(long hoursLimit) {
        long now = new java.util.Date().getTime();
        long elapsed = now - lastAdLoadTime;
        // Strict comparison. With hoursLimit 4 the limit is 14,400,000 ms, so an ad loaded at T is
        // fresh at T+3h59m and stale at exactly T+4h.
        return elapsed < hoursLimit * 3_600_000L;
    }

    public boolean canShowAd() {
        // Example with the 10,000 ms default: after a show at 100,000 this returns false at
        // 105,000 and true at 110,000. At start-up lastAdShowTime is 0, so the first check passes.
        boolean canShowAd = ((System.currentTimeMillis() - lastAdShowTime) >= minAdIntervalMs);
        Log.e("29JAN","canShowAd: "+canShowAd);
        return canShowAd;
    }

    /**
     * Called once per show attempt. It runs right away when no ad is ready, and otherwise when the
     * ad is dismissed or fails to show.
     */
    public static interface AdCompletionCallback {
        public void onComplete();
    }

    private class AppOpenAdManager {
        private AppOpenAd appOpenAd = null;
        private boolean isLoading = false;
        private boolean isShowing = false;
        /**
         * Set only by the load-error callback. It gates showInHouseAd and is cleared by a new
         * load, a successful load or an in-house show.
         */
        private boolean loadFailed = false; // Track if last load failed

        public AppOpenAdManager() {
        }

        private boolean isAdAvailable() {
            // Both a loaded object and a load less than 4 hours old are required; an older ad
            // counts as unavailable even though it is still held.
            return appOpenAd != null && isAdFresh(4);
        }

        private void loadAd(Context context) {
            // Prevents overlapping loads and prevents replacing an ad that can still be shown.
            if (isLoading || isAdAvailable()) {
                return;
            }

            isLoading = true;
            loadFailed = false; // Reset error flag on new load

            AppOpenAd.load(
                    context,
                    "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                    new AdRequest.Builder().build(),
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Clearing isLoading lets the next showAd call start a retry.
                            isLoading = false;
                            // Mark load as failed on error
                            loadFailed = true;
                            Log.d("AppOpenAdManager", "onAdFailedToLoad: " + loadAdError.getMessage());
                        }

                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            storeLoadedAd(ad);
                        }

                        public void storeLoadedAd(AppOpenAd loadedAd) {
                            appOpenAd = loadedAd;
                            isLoading = false;
                            loadFailed = false; // Reset error flag on success
                            // Starts the 4-hour freshness window that isAdAvailable checks.
                            lastAdLoadTime = new java.util.Date().getTime();
                            Log.d("AppOpenAdManager", "onAdLoaded.");
                        }
                    }
            );
        }

        //Show in house ad
        private void showInHouseAd(final Activity activity) {
            try {
                // The in-house promo only replaces a load that failed; when a load is merely
                // pending, nothing is shown.
                if (!loadFailed || !MainActivity.inHouseAdEligible) return;
                if (MainActivity.billingHelper == null || MainActivity.billingHelper.isPremium()) return;
                if (MainActivity.openAppAdDisabled) return;
                // A static count for the whole process, so at most two in-house promos appear per
                // process lifetime.
                if (inHouseAdsShown >= 2) return;
                ArrayList items = MainActivity.inHouseAdList;
                if (items == null || items.isEmpty()) return;

                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // The slot is used up, and loadFailed cleared, before startActivity. A launch that
                // throws and is swallowed below still counts.
                inHouseAdsShown++;
                // reset flag after showing
                loadFailed = false;
                // Also restarts the canShowAd throttle, so an in-house promo spaces out later ads
                // just like a real ad.
                setLastAdShowTime(System.currentTimeMillis());

                // Launch the in-house promo.
                Intent intent = new Intent(activity, InHouseAppOpenActivity.class);
                activity.startActivity(intent);
            } catch (Exception ignored) {
            }
        }

        private void showAdIfAvailable(final Activity activity) {
            // The foreground path needs no follow-up, so it passes a callback that does nothing.
            showAd(activity, new AdCompletionCallback() {

                @Override
                public void onComplete() {

                }
            });
        }

        private void showAd(final Activity activity, final AdCompletionCallback callback) {
            // isShowing is set just before display and cleared in the dismiss and failure
            // callbacks, so repeated foreground events cannot stack ads.
            if (isShowing) {
                Log.d("AppOpenAdManager", "The app open ad is already showing.");
                return;
            }

            if (!isAdAvailable()) {
                Log.d("AppOpenAdManager", "The app open ad is not ready yet.");

                // Check if there's a previous load error and show in-house ad instead
                showInHouseAd(activity);

                // The callback completes before the reload starts, so callers never wait for a
                // load.
                callback.onComplete();
                // Reloading here means the next foreground event can have a fresh ad ready.
                if (MainActivity.billingHelper != null && !MainActivity.billingHelper.isPremium()&&!MainActivity.openAppAdDisabled) {
                    loadAd(activity);
                }
                return;
            }

            Log.d("AppOpenAdManager", "Will show ad.");

            appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // A shown ad is not reused. Clearing it makes isAdAvailable false until the
                    // reload below succeeds.
                    appOpenAd = null;
                    isShowing = false;
                    Log.d("AppOpenAdManager", "onAdDismissedFullScreenContent.");
                    callback.onComplete();
                    if (MainActivity.billingHelper != null && !MainActivity.billingHelper.isPremium()) {
                        loadAd(activity);
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    appOpenAd = null;
                    isShowing = false;
                    Log.d("AppOpenAdManager", "onAdFailedToShowFullScreenContent: " + adError.getMessage());
                    callback.onComplete();
                    if (MainActivity.billingHelper != null && !MainActivity.billingHelper.isPremium()&&!MainActivity.openAppAdDisabled) {
                        loadAd(activity);
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d("AppOpenAdManager", "onAdShowedFullScreenContent.");
                    // The throttle starts when the ad actually appears, not when showing is
                    // requested.
                    setLastAdShowTime(System.currentTimeMillis());
                }
            });

            // Set before the display call so that onActivityStarted, firing for the ad's own
            // activity, leaves currentActivity unchanged.
            isShowing = true;
            appOpenAd.show(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Record how long the resumed activity stayed on screen.
        try {
            // Records only when the paused activity is the one last resumed. Example: MainActivity
            // resumed at 1,000 and paused at 6,000 records 5,000 ms.
            if (currentActivityName != null && activityResumeTime > 0
                    && currentActivityName.equals(activity.getClass().getSimpleName())) {
                BillingManager ps = MainActivity.billingHelper;
                boolean isPremium = ps != null && ps.isPremium();
                AnalyticsTracker.logScreenTime(this, currentActivityName, System.currentTimeMillis() - activityResumeTime, isPremium);
            }
        } catch (Exception ignore) {
        }
        // Reset even if recording threw, so a stale start time is never reused.
        activityResumeTime = 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Ad activities are not measured.
        String name = activity.getClass().getSimpleName();
        // Ad activities leave currentActivityName untouched, so their pause never matches and
        // their screen time is not recorded.
        if (name.contains("AdActivity")
                || activity.getClass().getName().startsWith("com.google.android.gms.ads")) {
            return;
        }
        currentActivityName = name;
        activityResumeTime = System.currentTimeMillis();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!this.appOpenAdManager.isShowing) {
            this.currentActivity = activity;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    /**
     * LifecycleObserver method that shows the app open ad when the app moves to foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
        appInForeground = true;
        // The 500 ms delay means the static flags are read when the Runnable runs, not at ON_START
        // itself.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
        try {
            if (appInForeground) {
                // The skip flag is consumed only when appInForeground is true; otherwise it stays
                // set for a later event.
                if (skipNextAdShow) {
                    skipNextAdShow = false;
                    return;
                }
                if (MainActivity.billingHelper == null || MainActivity.billingHelper.isPremium()) return;
                if (MainActivity.openAppAdDisabled) return;
                // Only interstitialTrigger 1 (Remote Config "launch1") shows an ad from here; any
                // other value ends the handler.
                if (MainActivity.interstitialTrigger == 1) {
                    Log.e("29JAN", "onMoveToForeground: showAdIfAvailable APP_OPEN 1");
                    if (canShowAd()) {
                        Log.e("29JAN", "onMoveToForeground: showAdIfAvailable APP_OPEN 2");
                        appOpenAdManager.showAdIfAvailable(currentActivity);
                    }
                }
            }
        }catch (Exception e){}
        }, 500L);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    protected void onMoveToBackground() {
        appInForeground = false;
    }

    private void createChannel() {
        // The channel is created once at start-up from resource strings; notifications posted
        // later must name this channel id.
        String channelId = getString(R.string.noti_channel_id);
        String channelName = getString(R.string.noti_channel_name);
        String descriptionText = getString(R.string.noti_channel_description);
        notificationHelper.createChannel(channelId, channelName, descriptionText);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run early, before anything can start jmDNS.
        installUncaughtExceptionFilter();
        // Done on a device by Firebase's start-up provider, before Remote Config is read below.
        FirebaseApp.initializeApp(this);

        // Register App Check with the Play Integrity provider. Wrapped so a
        // misconfigured App Check setup does not crash the app on cold start.
        try {
            FirebaseAppCheck.getInstance()
                    .installAppCheckProviderFactory(
                            PlayIntegrityAppCheckProviderFactory.getInstance());
        } catch (Throwable ignored) {
        }
        notificationHelper = NotificationHelper.getInstance(this);
            // notificationHelper must be set on the line above first, because createChannel uses
            // it.
            createChannel();
        final FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();

        firebaseMessaging.isAutoInitEnabled();
        this.registerActivityLifecycleCallbacks(this);
        this.appOpenAdManager = new AppOpenAdManager();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        prefs = getSharedPreferences("mySettings", MODE_PRIVATE);

        // The counter is read and incremented in memory only; it is not written back to prefs
        // here.
        MainActivity.analysisMode = prefs.getInt("openTimes", 0);

        MainActivity.analysisMode++;

        // Network and class-init heavy work runs on a background thread.
        Thread startupThread = new Thread(() -> {
            // Apply the remote-configured maximum ad content rating, if valid.
            try {
                FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
                String maxRating = rc.getString("adMaxContentRating");
                // Only these three ratings are applied. Any other remote value leaves the SDK
                // configuration unchanged.
                if ("G".equals(maxRating) || "PG".equals(maxRating) || "T".equals(maxRating)) {
                    RequestConfiguration cfg = new RequestConfiguration.Builder()
                            .setMaxAdContentRating(maxRating)
                            .build();
                    MobileAds.setRequestConfiguration(cfg);
                }
            } catch (Throwable ignored) {
            }
            MobileAds.initialize(MyApplication.this, initializationStatus -> {
            });

            // Re-checked on every process start, so the promo topic subscription follows installs
            // and uninstalls of the other package.
            boolean appInstalled = isPackageInstalled("abdelrahman.wifianalyzerpremium");

            if (!appInstalled) {

                // Premium App is NOT installed
                firebaseMessaging.subscribeToTopic("PremiumVersionPromo");


            } else {
                firebaseMessaging.unsubscribeFromTopic("PremiumVersionPromo");
            }
        }, "app-startup-init");
        startupThread.setDaemon(true);
        startupThread.start();

        // Preload the MAC vendor table in the background.
        Thread vendorThread = new Thread(() -> MacVendorLookup.preload(MyApplication.this),
                "mac-vendor-preload");
        vendorThread.setDaemon(true);
        vendorThread.start();

        // Register the network monitor and refresh the widget on the main thread.
        android.os.Handler mainHandler = new android.os.Handler(
                android.os.Looper.getMainLooper());
        // Posted rather than run inline, so registration and the widget refresh happen after
        // onCreate returns, still on the main thread.
        mainHandler.post(() -> {
            NetworkCallbackRegistrar.registerCallback(MyApplication.this);
            WifiStatusWidget.requestUpdate(MyApplication.this);
        });

    }

    public boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();

        // Step 1: Check if package exists
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        // Having no launch intent counts as not installed.
        if (launchIntent == null) {
            // Package is not installed
            return false;
        }

        // Step 2: Double check using MATCH_DEFAULT_ONLY
        List<ResolveInfo> activities = pm.queryIntentActivities(
                launchIntent,
                PackageManager.MATCH_DEFAULT_ONLY
        );

        // Step 3: The package counts as installed only if its launch intent resolves
        return activities.size() > 0;
    }

    /**
     * Besides restarting the canShowAd throttle, it logs an "ad_fatigue" event for every show. A
     * logging failure is ignored, so the timestamp is always stored.
     */
    public synchronized void setLastAdShowTime(long timestamp) {
        Log.e("29JAN", "setLastAdShowTime: " + timestamp);
        this.lastAdShowTime = timestamp;
        try {
            SmartSale.recordScoreEvent(this, "ad_fatigue");
        } catch (Exception ignored) {
        }
    }

    /**
     * Example: 30,000 makes canShowAd wait 30 seconds after each show instead of the default 10.
     */
    public synchronized void setMinAdIntervalMs(long ms) {
        this.minAdIntervalMs = ms;
    }


    public void showNotification(Class aClass, String channelId, String title, String contentText, String bigText, int flagsToResidualCopy, boolean isGroupSummary, int id, int requestCode) {
        try {
            // Only IllegalArgumentException is swallowed, so a bad argument does not crash the
            // caller; any other exception still propagates.
            notificationHelper.showNotification(aClass, channelId, title, contentText, bigText, flagsToResidualCopy, isGroupSummary, id, requestCode);
        } catch (IllegalArgumentException e) {
        }
    }
}
