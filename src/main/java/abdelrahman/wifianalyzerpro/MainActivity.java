/*
 * Runs the app's main tabbed screen. A ViewPager2 shows one fragment per page type in menuItems,
 * and a band switcher sets the static bandCode that every page filters by. A draggable floating
 * button opens AI analysis once enough scan snapshots are queued. Banner, native, interstitial and
 * in-house ads share one set of flags and a refresh timer. onCreate loads stored settings into
 * static fields and reads Remote Config, builds the pager and wires listeners; onPause writes the
 * settings back, and onResume re-checks permission, location, Wi-Fi and ads. recordScanResults
 * keeps up to five snapshots, which buildDiagnosticsJson and buildPrompt turn into the AI request
 * text.
 */
package abdelrahman.wifianalyzerpro;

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
import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;
import android.content.ActivityNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.WindowMetrics;
import android.view.animation.OvershootInterpolator;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextSwitcher;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import java.util.HashSet;
import java.util.Locale;
import android.content.IntentSender;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.FileOutputStream;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import android.text.Html;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.reflect.TypeToken;
import android.app.ActivityManager;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import java.util.Timer;
import java.util.TimerTask;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.android.gms.ads.nativead.MediaView;
import android.net.wifi.ScanResult;

/**
 * Main screen. It builds the AI router-guide prompt, shows interstitial and in-house "back" ads,
 * and receives billing callbacks. Several counters and flags are static, so they are shared by
 * every instance and survive activity recreation.
 * Activity that shares a graph image and builds the text prompt for the AI analysis. The static
 * fields hold one value for the whole process, not one per instance.
 */
public class MainActivity extends AppCompatActivity implements BillingUpdatesListener {


    /**
     * Created in onCreate and read statically by many screens. Most checks in this class treat
     * null as not premium. restartApp uses null to mean onCreate has not run yet in this process.
     */
    public static BillingManager billingHelper;
    /**
     * When true, buildMenuItems inserts the Whois page (type 5) as a tab between types 2 and 3.
     * buildMenuItems runs only in onCreate, so a value that arrives from a later Remote Config
     * fetch changes the tabs only the next time the activity is created.
     */
    static boolean whoisFreeTab = true;

    /**
     * Sampling setting copied from Remote Config after each successful fetch; negative values are
     * raised to 0 before other screens read it.
     */
    static int whoisSignalSampling;
    public static ImageView iconImageView;
    static int uiMode;

    // True while scanning runs: a band or tab tap resumes it, the status icon toggles it and
    // onPause stops it.
    static boolean scanningActive;
    /**
     * Gates the sliding band switcher. While it is false, setupBandSwitcher and applyBandFilter
     * return at once and the six older tabText labels stay in use. Read from Remote Config
     * bandSwitcherV2 in onCreate and again after fetch.
     */
    static boolean bandSwitchEnabled = true;
    /**
     * When true, onCreate starts on the band of the current connection, and checkFallbackBand may
     * switch to the band with the most visible networks when the saved band shows none.
     */
    static boolean connectedBandAware;
    /**
     * Chooses between two location-permission flows. It decides the follow-up in
     * onRequestPermissionsResult and onResume, and whether onActivityResult handles the
     * location-settings dialog (request 99) at all. Defaults to true unless Remote Config says
     * otherwise.
     */
    static boolean safePermissionFlow = true;
    /**
     * Set by applyPermissionExperiment. shouldRetryPermission treats one stored denial as enough
     * to stop asking when this is true, and needs two denials when it is false.
     */
    static boolean autoStartEnabled = true;
    /**
     * maybeAskNotifications returns without prompting while this is true; in this class it is only
     * read.
     */
    static boolean fabVisibleAllowed;
    /**
     * Status from the last updateLimitedMode call: 0 full access, 1 permission missing after
     * denials, 2 location services off.
     */
    static int limitedStatus;
    /**
     * Read by other screens; this class never sets it.
     */
    static String fromApp;

    /**
     * True only while captureListBitmap is drawing the list rows, and reset to false before that
     * method returns the bitmap.
     */
    static boolean capturingList;
    /**
     * Interval between scan requests, in milliseconds. onCreate loads it from the stored
     * REQUEST_INTERVAL key and defaults to 5000 when Android 11+ reports scan throttling, 3000
     * otherwise. resetScanDefaults puts it back to 3000.
     */
    static int scanIntervalMs = 3000;
    static int scanRunCount;

    /**
     * These settings toggles are restored in onCreate and saved in onPause under the keys listed
     * there. resetScanDefaults returns several of them to their defaults.
     */
    static boolean customScanInterval;
    static boolean isColorManual;
    static boolean showVendors;
    static boolean locationOverlayShown;
    static boolean useMetricUnits;
    static boolean showSignalInDbm;
    /**
     * Copied from Remote Config disableOpenAppAd after each successful fetch; read by other
     * screens.
     */
    public static boolean openAppAdDisabled;

    static boolean customMinStrength;
    /**
     * Raw list loaded in onCreate from JSON as AliasEntry items when the isAliasNotEmpty flag is
     * stored, and written back by saveAliases in onPause. onCreate replaces it with an empty list
     * first, so a stale list from an earlier instance is dropped.
     */
    static ArrayList aliasList;
    static boolean aliasesEnabled;
    /**
     * Mirrors the stored isAliasNotEmpty flag after saveAliases runs. onCreate reads the same key
     * into aliasListSaved instead.
     */
    static boolean aliasesSaved;
    /**
     * Named-network rules matched by matchRule and findNetworkIndex. A rule only applies when its
     * install key equals getInstallKey for the running install, so rules restored onto another
     * device do not match.
     */
    static ArrayList<SavedNetwork> deviceAliasList;
    /**
     * Gates matchRule: no rule matches unless this is true. onCreate sets it from the stored
     * isDeviceAliasNotEmpty flag, and saveDeviceAliases keeps it equal to what it writes.
     */
    static boolean deviceAliasSaved;
    static boolean showPieTrackerAlert;
    static boolean showChannelWidths;
    static boolean isZoomEnabled;
    static boolean hasDiagnosticRun;

    static List selectedNetworks = new ArrayList();
    /**
     * Colour scheme choice stored under colorBy; 1 is the default used both by onCreate and by
     * resetScanDefaults.
     */
    static int colorMode = 1;

    /**
     * Minimum-strength threshold stored under MinStrength. 100 is the default in onCreate and in
     * resetScanDefaults.
     */
    static int minStrength = 100;
    /**
     * Strings restored in onCreate from the knownDevices JSON when isknownDevicesNotEmpty is
     * stored, and saved by saveKnownDevices from onPause.
     */
    static ArrayList knownDevices = new ArrayList<>();
    static boolean isKnownDevicesNotEmpty = false;
    /**
     * SpeedSample entries restored in onCreate from the dataHistory JSON when
     * isdataHistoryNotEmpty is stored, and saved by saveDataHistory from onPause.
     */
    static ArrayList dataHistory = new ArrayList<>();
    static boolean hasSpeedHistory = false;
    static int currentPage = 0;
    /**
     * Floating-button look from Remote Config aiFabStyle: 0 classic, 1 modern, 2 animated. Values
     * outside 0..2 become 0 before updateIconView applies them. startFabPulse skips the rotation
     * for style 2, and logAnalyticsEvent reports it with every button event.
     */
    static int aiFabStyle = 0;
    static boolean showApprovedNetworks = false;
    static boolean adsLoaded = false;
    static boolean deeplink = false;
    static boolean isfirst = true;
    static boolean ratingShown = false;
    static boolean freeTrialShown = false;
    static boolean useOldProIcon = true;
    static boolean freeTrialAvailable = false;
    static boolean neverShowFreeTrial = false;
    static boolean showScrollingFeatures = false;
    static String lastMessage = "";
    /**
     * Replaced by Remote Config houseInterstitialRate only when the fetched value is positive, so
     * 0 or a missing value keeps 4.
     */
    static int houseInterstitialRate = 4;
    static long lastInterstitialTime = 0L;

    /**
     * Every preference read and write in this class uses this file. onCreate and onPause also
     * spell the name out as a literal with mode 0, which is MODE_PRIVATE, so changing it here
     * alone would split the data across two files.
     */
    private static final String PREFS_NAME = "mySettings";

    /**
     * Key strings do not match what they guard: this one stores the flag that dataHistory is not
     * empty, and NETWORK_KEY holds the dataHistory JSON. onCreate reads the same strings as
     * literals, so renaming a constant here breaks loading unless those literals change too.
     */
    private static final String SAVE_NETWORKS_KEY = "isdataHistoryNotEmpty";
    private static final String NETWORK_KEY = "dataHistory";

    private static final String ALIAS_KEY = "aliasList";
    /**
     * Flag and JSON keys for knownDevices, read back in onCreate as literals with the same
     * spelling.
     */
    private static final String SAVE_SCANS_KEY = "isknownDevicesNotEmpty";
    private static final String SCAN_KEY = "knownDevices";

    /**
     * Flag and JSON keys for the two alias lists, paired the same way as the other lists.
     */
    private static final String SAVE_ALIAS_KEY = "isAliasNotEmpty";
    private static final String IS_DEVICE_ALIAS_KEY = "isDeviceAliasNotEmpty";
    private static final String DEVICE_ALIAS_KEY = "deviceAliasList";

    /**
     * Count of location-permission denials. incrementLocationDenialCount raises it and
     * shouldRetryPermission reads it under the same literal string.
     */
    private static final String KEY_LOCATION_DENIAL_COUNT = "locationDenialCount";
    /**
     * Stores the 0..99 bucket drawn for variant 2 of the permission experiment, so an install
     * stays in the same arm on every launch.
     */
    private static final String KEY_PERM_EXP_BUCKET = "permExpBucket";

    /**
     * Scan-results receiver; non-null means it has been registered. registerScanReceiver uses the
     * null check to avoid registering twice, and stopBackgroundWork unregisters it and clears the
     * field.
     */
    private BroadcastReceiver connectivityReceiver;

    /**
     * Labels inside the sliding band switcher. Their right edges split the track into touch zones
     * in setupBandSwitcher, and animateIndicator sizes and moves the highlight to cover the chosen
     * one.
     */
    public TextView band24Label;
    public TextView band5Label;
    public TextView band6Label;

    ViewPager2 viewPager;
    /**
     * When visible, updateIndicatorLayout anchors the floating button above it;
     * onBillingInitialized hides it for premium users.
     */
    LinearLayout bannerContainer;
    SharedPreferences prefs;
    MyApplication app;

    private Handler uiHandler;
    /**
     * Preloaded interstitial. It is null until InterstitialAd.load succeeds and again after the ad
     * is dismissed or fails to show, and that null is what lets maybeShowInterstitial start the
     * next load.
     */
    private InterstitialAd loadedInterstitial;
    /**
     * Root of the floating AI button. setupFabDrag installs its gestures, updateIconView styles
     * it, and updateLimitedMode hides it while the screen is limited.
     */
    private View fabView;
    /**
     * Part of the floating button shown only in the classic style; updateIconView hides it for
     * styles 1 and 2.
     */
    private View contentView;
    /**
     * Drop-in animation for leftOverlay in the new permission flow: it slides from 300 px above
     * into place over one second.
     */
    TranslateAnimation slideAnimation;
    private ImageView iconView;
    /**
     * Hint bubble shown by a long press on the floating button and positioned beside it by
     * positionFabLabel.
     */
    private TextView fabLabel;
    /**
     * Tooltip shown while the floating button is dragged. Releasing the button with its y inside
     * the tooltip's height hides the button (see isOverlapping).
     */
    private TextView fabLabel2;
    /**
     * Set only for style 2. It is stopped and cleared before every restyle, so an earlier animated
     * drawable never keeps running behind a new icon.
     */
    private AnimatedVectorDrawableCompat animatedIcon;
    private BroadcastReceiver stateReceiver;
    /**
     * Location coach banner with enable and later buttons, wired in bindViews and shown by
     * showHintBanner.
     */
    private View hintBanner;
    /**
     * The view moved by the align pass and the view it is centred on vertically. alignTarget is
     * also the first tab in updateTabIndicator.
     */
    private View alignSource;
    private View alignTarget;
    private View tabChannels;
    private View tabSecurity;

    /**
     * Makes makeDraggable install its touch listener only once per instance, although
     * updateLimitedMode calls it on every limited refresh.
     */
    private boolean dragInProgress;

    private final ArrayList<Integer> menuItems = new ArrayList<>(); // screen type for each page

    /**
     * Set before the user is sent to system settings. onResume clears it and, under the safe flow,
     * asks for the permission again 300 ms later if it is still missing.
     */
    private boolean pendingLocationRetry = false;
    // Set once Wi-Fi is reported off, cleared again when it comes back on
    private boolean wifiOffHandled = false;
    /**
     * Used instead of interstitialAdUnitId when textOnlyInterstitialAds is on.
     */
    String adUnitId = "ca-app-pub-0000000000000000/1111111111";
    // One align pass: re-centres the source on the target, repeating every 100 ms while the target
    // is unmeasured or still moving, for at most 20 passes or 2 s.
    private final Runnable alignRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns quietly once stopAlign has cleared alignPending or when either view was not
            // found.
            if (!alignPending || alignSource == null || alignTarget == null) return;
            // A start time of 0 marks a fresh sequence; scheduleAlign resets it, so the 2 s limit
            // counts from the first pass.
            if (alignStartTime == 0) alignStartTime = SystemClock.uptimeMillis();
            // Centres the source on the target: for a target at y 200 with height 60 and a source
            // of height 20, targetY is 200 + (60 - 20) / 2 = 220.
            float targetY = alignTarget.getY() + (alignTarget.getHeight() - alignSource.getHeight()) / 2f;
            alignSource.setTranslationY(targetY);
            // The target counts as moving while it has no height yet or its centre changed since
            // the last pass; alignOffset holds the previous centre for that comparison.
            boolean moving = alignTarget.getHeight() == 0 || targetY != alignOffset;
            alignOffset = targetY;
            // A settled target, with a non-zero height and an unchanged centre, ends the sequence
            // at once through stopAlign.
            if (moving && ++alignAttempts < 20 && SystemClock.uptimeMillis() - alignStartTime < 2000) {
                mainHandler2.postDelayed(this, 100);
            } else {
                stopAlign();
            }
        }
    };
    /**
     * iconRunning makes startSpinner act only once. iconCancelled, set by stopSpinner, keeps
     * updateIconView from restarting the animated icon later.
     */
    private boolean iconRunning, iconCancelled;
    /**
     * Posted by startSpinner to stop the spin 20 s later.
     */
    private final Runnable hideRunnable = this::stopSpinner;

    private boolean pulseEnabled;

    /**
     * Localised strings cached in onCreate so other screens can read them without a context.
     */
    static String speedTestFailedText;
    static String cachedLabel;
    static int bandCode;          // 24 | 5 | 6
    /**
     * When true, the in-house banner stands in for network native ads, and onConfigurationChanged
     * calls reloadNativeInHouseAd instead of loadNativeAd. Set from Remote Config showInHouseAd
     * and by the banner failure path in loadAd; cleared when a banner loads again.
     */
    static boolean inHouseAdFallback;
    /**
     * Guards loadAd's failure path so the in-house fetch starts only once, until a banner loads
     * again and clears it.
     */
    static boolean inHouseAdLoading;
    /**
     * Stored under premium2not1 with a default of 1; onResume sets it to 2 after a completed
     * purchase or trial unlock.
     */
    public static int launchCount;
    static boolean showOutOfRangeAps;
    static boolean freeIntruderAlerts;
    public static boolean debugMode2;
    static boolean lifetimeUpper;
    public static boolean showProGlow;
    static boolean alertFired;
    /**
     * Saved under openTimes in onPause. In this class it is set to 1 at launch without location
     * permission and to 2 when the keyONE extra is present; maybeShowInterstitial and
     * maybeShowRateDialog compare it with their minimums, and logStartupTiming reports it as
     * open_times.
     */
    public static int analysisMode;
    /**
     * AI upsell arm 0..2 from Remote Config; out-of-range values become 0 before AnalyticsTracker
     * records the arm.
     */
    static int aiProUpsell;
    static boolean useNativeAd;
    static boolean showPieScanAlert;
    static boolean loopActive = false;
    /**
     * Remote Config showInHouseOnFail. It allows the in-house banner after a banner failure in
     * loadAd, and the in-house exit sheet after the native exit ad fails.
     */
    public static boolean inHouseAdEligible = false;
    static boolean aliasSaved = false;
    /**
     * Counts qualifying maybeShowInterstitial calls since the last shown ad. Ad callbacks set it
     * to -10, which adds ten extra calls before the cap passes again.
     */
    static int interstitialEventCount = 0;
    static boolean selectedNetworksEnabled = false;
    static long finishMillis = 0L;
    /**
     * Endless alpha blink on a limited-mode label. startBlinkAnimation creates it only when none
     * is running, and resetAnimations cancels and clears it.
     */
    private ObjectAnimator pulseAnimator;
    private FirebaseDatabase database;
    /**
     * Database node for in-house ads. It must be set before loadInHouseAds runs, which both the
     * fetch callback and loadAd's failure path do.
     */
    private DatabaseReference inHouseAdRef;
    WifiManager wifiManager;
    /**
     * Both arrays stay parallel to menuItems by index and are filled by buildMenuItems.
     * tabTitles.length is also the pager's page count.
     */
    private int[] tabIcons;
    private String[] tabTitles;
    /**
     * Tracks whether refreshTimer is scheduled. startRefreshTimer and stopRefreshTimer keep it in
     * step, and callers check it to avoid starting a second timer.
     */
    boolean adRefreshTimerRunning;
    Calendar calendar;
    private Runnable hideFabRunnable;
    private View fabProgress;
    public ImageView proIcon;
    /**
     * In the older permission flow the first dismissal of the warning dialog sets this; any later
     * dismissal clears all app data.
     */
    boolean permissionWarningDismissed;
    /**
     * Current scale and rotation pulse from startFabPulse; a non-null running set means a pulse is
     * active.
     */
    private AnimatorSet animatorSet;
    /**
     * Adaptive banner that onConfigurationChanged places in adContainer and loadAd loads. It is
     * destroyed whenever a native or in-house ad takes the container.
     */
    AdView adView;
    /**
     * Created once by updateProBadge to stop the PRO label animation after 25 s; removed and
     * cleared when the badge switches back.
     */
    private Handler delayHandler;
    /**
     * elapsedRealtime at onCreate; logStartupTiming subtracts it to get the time until the first
     * draw.
     */
    long startMillis;
    /**
     * Keeps startup timing to a single log line per instance.
     */
    boolean startupLogged;
    /**
     * Ensures the 10 s stop for the blink is posted only once per instance.
     */
    private boolean blinkStopScheduled;
    /**
     * Set when the user picks a band or a band was chosen automatically; checkFallbackBand does
     * nothing once it is true.
     */
    private boolean bandTouched = false;
    /**
     * Caps automatic re-prompts in retryLocationSettings at two. onActivityResult resets it to 0
     * when the location-settings dialog succeeds.
     */
    int locationSettingsRequests = 0;
    /**
     * Holds the Remote Config uGuideURL value after a successful fetch.
     */
    String lastStatus = "";
    private boolean wifiEnabled = false;
    boolean adLoadStarted = false;
    /**
     * Checked in loadAd's onAdLoaded: the exit-sheet ad is requested again only while none has
     * ever loaded.
     */
    boolean adLoadedOnce = false;   // el native ad cargó alguna vez
    /**
     * Main-looper handler for the floating button's long press, the pulse auto-stop, the spinner
     * timeout and the one-second in-house ad retry.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cancels the pulse 10 s after startFabPulse starts it.
     */
    private final Runnable autoStopRunnable = this::resetIconAnimation;
    /**
     * Set when the notification prompt is scheduled, so maybeAskNotifications schedules it at most
     * once per instance.
     */
    private boolean notifPromptPending;
    /**
     * Run by the refresh timer on the UI thread and by the one-second retry in
     * reloadNativeInHouseAd.
     */
    Runnable adRunnable = this::reloadNativeInHouseAd;
    /**
     * Handler for the PRO label tasks and the blink stop; cancelLabelTask and resetIconAnimation
     * remove their runnables from it.
     */
    private final Handler labelHandler = new Handler(Looper.getMainLooper());
    private final Runnable labelTask = this::showProLabel;
    private final Runnable hideRunnable2 = this::resetAnimations;
    private int pendingCount;
    /**
     * Up to five ScanSnapshot entries, oldest first. Every read and write locks on the deque
     * itself, so counts, lookups and the JSON builder see one consistent state.
     */
    private final ArrayDeque scanSnapshots = new ArrayDeque<ScanSnapshot>();
    /**
     * Blocks startFabPulse from stacking a second pulse; resetAnimations clears it.
     */
    private boolean iconAnimating;


    /**
     * Carries the align passes and the delayed location request from onResume; stopAlign removes
     * only alignRunnable from it.
     */
    private final Handler mainHandler2 = new Handler(Looper.getMainLooper());


    /**
     * State of one align sequence, reset by scheduleAlign: whether it is running, when its first
     * pass ran, how many passes ran and the last target centre.
     */
    private boolean alignPending = false;
    private long alignStartTime = 0;
    private int alignAttempts = 0;
    private float alignOffset = 0;
    /**
     * Shared throttle for loadNativeAd and reloadNativeInHouseAd: a new ad loads only after
     * adRefreshInterval minus 5 s. With 45000 ms, a load at time 0 blocks further loads until
     * 40000 ms.
     */
    long lastAdLoadTime;
    /**
     * Native ad currently shown in adContainer. It is destroyed when a new one replaces it and in
     * onDestroy.
     */
    private NativeAd nativeAdTop;
    private TabLayout tabLayout;
    FrameLayout adContainer;
    static int displayMode = 1;
    /**
     * Period of the refresh timer and base of the native reload throttle. Replaced from Remote
     * Config after fetch and raised to at least 30000 by startRefreshTimer.
     */
    static int adRefreshInterval = 45000;
    static boolean hideHiddenSsids;
    private long lastEventMillis;
    /**
     * Shimmer foreground on the PRO button, created once in updateProBadge and started by
     * showProLabel.
     */
    private ProActivity.ShimmerDrawable proShimmer;
    private AdLoader adLoader;
    private InterstitialAd interstitialAd;
    /**
     * Holds the Remote Config routerPhotoEndpoint string after a successful fetch.
     */
    static String pendingMessage = "";
    static boolean animationRunning = false;
    static boolean showGoPremiumTile;
    private boolean iconStopped;
    static String channelLabel;
    static boolean adFreeEnabled;
    /**
     * In-house ads read from the InHouseAd node. The banner and the exit sheet both shuffle it and
     * show entry 0, so each showing picks one at random.
     */
    public static ArrayList<InHouseModel> inHouseAdList = new ArrayList<>();
    /**
     * Articles node for the device language; set in the fetch callback just before loadArticles.
     */
    private DatabaseReference databaseRef;
    /**
     * ArticleModel items from loadArticles, cleared and refilled on each successful read.
     */
    static ArrayList<ArticleModel> reviewList = new ArrayList<>();
    /**
     * Static so resetOverlayImage can reach it; its image changes together with scanningActive.
     */
    public static ImageView statusIcon;
    /**
     * Sliding highlight behind the selected band label. onCreate also assigns it to bandThumb, so
     * drags and animateIndicator move the same view.
     */
    public View adContainerView;
    private final Runnable proLabelTask = this::showProLabel;
    /**
     * Remote Config showArticles; loadArticles clears it if an item fails to convert to
     * ArticleModel.
     */
    static boolean articlesEnabled;
    // Set once the article read has answered, whatever it held.
    static boolean articlesFetched;
    static boolean isVibrationEnabled;
    static boolean routerArticleEnabled;
    static boolean proPurchased = false;
    /**
     * False when Remote Config disableAiNativeAd is true after fetch.
     */
    static boolean aiNativeAdEnabled = true;

    final ArrayDeque eventQueue = new ArrayDeque<Long>();
    static boolean isPopupShown = false;
    String adPublisherId = "pub-0000000000000000";


    static String bandLabel;
    /**
     * Master switch for limited mode: while it is false getLimitedStatus always returns 0 and the
     * limited card never shows.
     */
    static boolean limitedModeEnabled = true;
    /**
     * Limited state as of the last updateLimitedMode call; the next call compares against it to
     * request a scan when access returns.
     */
    static boolean limitedMode;
    static boolean hasRunBefore;
    /**
     * Holds Remote Config triggerDiscountHours after a successful fetch.
     */
    static int tabIndex;
    static boolean showAndroid10ScanAdvice;
    /**
     * Loaded from stored stateNewFalseCurrentTrue, replaced after fetch by
     * stateNewFalseCurrentTrueDefault and saved in onPause under the first key.
     */
    static boolean adsEnabled;
    static boolean rateDialogScheduled;
    static boolean rateDialogDisabled;
    static int initialPage = 0;
    static boolean interstitialAdActive = true;
    /**
     * Holds Remote Config showNonPersonalizedOption after a successful fetch.
     */
    static boolean permissionDenied = false;
    /**
     * Holds Remote Config promoAvailable after a successful fetch.
     */
    static boolean adPendingLoad = false;
    static boolean hasCleanedLogsThisSession = false;
    static boolean adsInitialized = false;
    /**
     * When true and the user is not pro, updateProBadge replaces the pro icon with a PRO purchase
     * button.
     */
    static boolean proIconCtaV2 = false;
    public LinearLayout bandSwitcher;
    /**
     * bandContainer and bandThumb are aliases assigned in onCreate to bandLabelFirst and
     * adContainerView; bandTrack is the track the thumb slides along.
     */
    public View bandContainer;
    public View bandThumb;
    public View bandTrack;
    /**
     * Finger x at ACTION_DOWN in the band switcher; a move further than the touch slop from it
     * starts a drag.
     */
    private float touchOffsetX;
    private boolean dragging;
    private AdLoader backAdLoader;
    private NativeAd nativeAdBottom;
    /**
     * Exit sheet. It is built when the native exit ad loads or by the in-house fallback, and
     * onBackPressed shows it to non-premium users when nativeAdOnBack is on.
     */
    BottomSheetDialog backAdSheet;
    boolean disableNewReviewFlow;
    /**
     * Each makes the unsupported-band toast appear at most once per instance for its band.
     */
    boolean fiveGhzWarned;
    boolean sixGhzWarned;
    /**
     * Decides whether the privacy options entry is visible in the overflow menu.
     */
    ConsentManager consentManager;
    /**
     * Older band labels, two per band: 1 and 2 for 2.4 GHz, 3 and 4 for 5 GHz, 5 and 6 for 6 GHz.
     * The highlightBand methods colour the chosen pair blue and the rest white.
     */
    public TextView tabText1;
    public TextView tabText2;
    public TextView tabText3;
    private Runnable scanRunnable;
    public TextView tabText4;
    private InterstitialAd locationHelper;
    public TextView tabText5;
    /**
     * Overlays shown while the permission request is pending in the new-dialog flow; leftOverlay
     * slides in before the request and out after the result.
     */
    RelativeLayout leftOverlay;
    RelativeLayout rightOverlay;
    public TextView tabText6;
    public ImageView menuButton;
    public ImageView bandHintIcon;
    /**
     * Container inside the exit sheet's layout that holds the native exit ad.
     */
    private FrameLayout adContainer2;
    private boolean consentRequested;
    /**
     * Makes the limited-mode analytics event fire once per instance.
     */
    boolean limitedNotified = false;
    int retryCount = 0;
    /**
     * Remote Config newLaunchDialogsTrue: true animates the overlays before the system prompt,
     * false shows the older explanation dialog first.
     */
    boolean newLaunchDialogs = true;
    /**
     * Loaded from and saved to neverShowRateDialogAgain; once true, no rating prompt path in this
     * class shows again.
     */
    boolean rateDialogShown = false;
    /**
     * Stored under aiAnalysisSuccessCount. With AI enabled, one success suppresses the launch-time
     * rating prompt and lets maybeShowReviewPrompt ask instead.
     */
    int aiAnalysisCount = 0; // analisis AI ejecutados exitosamente
    /**
     * Makes scheduleRateDialog act only once per install, stored under a key of the same name.
     */
    boolean rateDialogResetForAi = false;
    /**
     * Database node for articles. selectArticlesLanguage appends a language suffix, turning
     * Articles into Articles_fr for French.
     */
    String articlesPath = "Articles";


    static boolean rewardOptionEnabled;
    static boolean aiHealthGauge = false;
    static boolean aiFollowupChips = false;
    /**
     * Title above the pages, set to the selected tab's title; shareBitmap also sends its text with
     * the shared image.
     */
    public TextView summaryText;
    /**
     * True while a logo splash or promo is pending in maybeShowInterstitial, which blocks a second
     * one from starting.
     */
    boolean interstitialShowing;
    static boolean textOnlyInterstitialAds = false;
    boolean adNeedsReload = false;
    /**
     * maybeShowInterstitial shows nothing while analysisMode is below this Remote Config value.
     */
    static int minimumOpenTimesForInteractionsAd = 0;
    String interstitialAdUnitId = ("ca-app-pub-0000000000000000/2222222222");
    /**
     * Number of calls needed between interstitials; maybeShowInterstitial raises anything below 5
     * to 5.
     */
    int minEventsBeforeAd;
    SharedPreferences.Editor prefsEditor;
    /**
     * Remote Config interstitial_both0_launch1_interaction2; this class only loads interstitials
     * when it is 0 or 2.
     */
    public static int interstitialTrigger;
    /**
     * Minimum milliseconds between interstitials; 0 lets the time check always pass.
     */
    long interstitialAdTimeThrottle = 0;
    static boolean adShowImageAndText = false;
    static String hiddenNetworkLabel;
    static boolean houseInterstitial = false;
    static boolean muteAdAudio = false;
    static String cachedFreqStr;
    static String cachedChannelStr;
    static boolean fridayDailyQuotaShown;
    static boolean smartBannerAdaptive;
    static boolean friendlyNameVisible;
    /**
     * Set to 2 in onBillingInitialized for premium users.
     */
    public static int premiumState;
    static boolean aiEnabled;
    /**
     * In onConfigurationChanged, false rebuilds a banner and true shows a native or in-house ad.
     */
    static boolean nativeAdsEnabled;
    static boolean badgeDirty;
    static int scanRequestCount = 0;
    /**
     * Score computed by the last buildDiagnosticsJson run with aiHealthGauge on.
     */
    static WifiScoreCalculator.ScoreResult lastHealth = null;
    static boolean geoBypassAttempted = false;
    static String defaultLang = "";
    static String lastScanSummary = "";
    static boolean adsTested = false;
    boolean nativeAdOnBack;
    /**
     * Two-press exit: the first back press sets it and a timer clears it 3 s later.
     */
    boolean backPressedOnce;
    /**
     * Assigned in a message posted from onCreate, so it is null during the rest of onCreate.
     */
    private FirebaseAnalytics analytics;
    /**
     * Fixed-size banner from the layout. onConfigurationChanged replaces it with a new AdView when
     * adaptive banners are off.
     */
    AdView bannerAdView;
    private Runnable refreshRunnable;
    private InterstitialAd reviewInfo;
    private ImageView toolbarIcon;
    boolean deviceHandled;
    private Handler refreshHandler;
    int currentTab;
    private boolean inHouseAdRefreshing;
    /**
     * Ensures the adaptive banner loads only on the first layout pass after onConfigurationChanged
     * adds it.
     */
    boolean adaptiveAdLaidOut = false;
    static boolean routerArticleCloseInterstitial;
    static boolean showNewSortBar;
    static boolean startupFlag;
    static boolean isRegistered;
    static boolean stopRegisteringWhoIs;
    static boolean showNotificationRationale;
    static boolean showNewLargeLocationDialog;
    /**
     * Static location overlay; tapping it may open the location-settings dialog and then hides it.
     */
    static RelativeLayout dismissOverlay;
    static boolean scanThrottleEnabled;
    static boolean useAdjustedApList;
    static boolean enableScanSmoothing;
    static boolean aliasListSaved;
    /**
     * Current activity. onDestroy clears it only if it still points to this one, so a newer
     * instance created first keeps its reference.
     */
    public static MainActivity instance;
    static boolean isWidthEnabledFlag;
    static boolean isHideHiddenSSIDFlag;
    static int premiumABCD = 0;
    static boolean showWidgetCard = false;
    static boolean bestChannelsV2 = true;
    static int newTrials = 0;
    static boolean goPremiumCardV2 = false;
    static boolean quickBuySheet = false;
    static boolean quickBuySheetTopLevel = false;
    static boolean newNetworkCardBestV2 = false;
    static int aiFollowupFreeCap = 1;
    static boolean aiFollowupTypedInput = false;
    static boolean whoisEnhanced = true;
    static boolean whoisPrewarm = true;
    static int houseInterstitialLook = 0;
    static String houseInterstitialLooks = "ABCD";
    /**
     * houseInterstitialSaleGraceMs, houseInterstitialDailyCap and houseInterstitialForceMs keep
     * these defaults unless the fetched value is positive; the force time is also capped at 15000
     * ms.
     */
    static long houseInterstitialSaleGraceMs = 3000L;
    static int houseInterstitialDailyCap = 1;
    static boolean promoAuroraBg = false;
    static boolean houseInterstitialForceClose = false;
    static long houseInterstitialForceMs = 5000L;
    static boolean whoisPeekScroll = false;
    static boolean aiRecommendWhois = false;
    static long lastTimestamp = 0L;
    public View bandLabelFirst;
    long lastTabMillis;
    static boolean openWhoIsRequested, openWiFiDiagnosticsRequested;
    static int dialogCount;
    // Shared with ProActivity (redirect back after a gated purchase), AiArticleSheet and WifiGraphFragment
    static String pendingRedirect, pendingSourceLabel;
    static long pendingRedirectTime, lastFullScreenAdTime;
    static int refreshCount, selectedSubBand;
    // Read by other screens; nothing in the app sets them, so they keep their defaults.
    static boolean saleWindowActive, gateNudgeEligible, gateNudgeSuppressed, featuresUnlocked, meterAnimation, showDivider, sequenceModeActive;
    static int selectedNetworkIndex;
    ScreenPagerAdapter pagerAdapter;
    public TextView securityText;
    int selectedTabType;
    private Toolbar toolbar;
    CoordinatorLayout coordinatorLayout;
    public ImageView settingsIcon;
    boolean uGuideShown;
    /**
     * When true, onResume also starts the Play rating request after a completed purchase.
     */
    boolean showGoogleReview;
    RelativeLayout hintOverlay;
    /**
     * Defaults for the rating prompt; Remote Config showNewRateDialog, secondsBeforeRate and
     * timesBeforeRate replace them right before maybeShowRateDialog is called.
     */
    boolean showNewRateDialog = true;
    int secondsBeforeRate = 30;
    int timesBeforeRate = 5;
    /**
     * Non-null only while scheduled. Its TimerTask runs on a background thread and posts
     * adRunnable to the UI thread.
     */
    Timer refreshTimer;

    static boolean pendingRefresh;
    static int scanRetryCount = 0;
    static int scanErrorCount = 0;
    static int selectedPage = 0;
    static ArrayList savedScanResults;
    static String lastSsid = "";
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
    /**
     * Counts denials in the older flow. The data-reset dialog appears on exactly the second one,
     * and the overlays are animated away only while it is below 4.
     */
    int permissionDenyCount;
    /**
     * Number of location permission results received, reported with each outcome and with the
     * services_off event.
     */
    int permissionRequestAttempts;
    /**
     * Limits the delayed permission prompt in onResume to once per instance.
     */
    boolean permissionDialogShown;

    /**
     * Lets the limited-mode card be dragged with a finger and treats a touch that moved no more
     * than 16 px on either axis as a tap. One-element arrays carry state between lambda calls
     * because captured locals must be effectively final. Movement uses translation, so the card's
     * layout position never changes.
     */
    private void makeDraggable(View fab, View.OnClickListener onClick) {
        // Only the first call installs the listener; later calls are ignored, including the action
        // they pass.
        if (dragInProgress) return;
        dragInProgress = true;

        final float[] dX = new float[1];
        final float[] dY = new float[1];
        final float[] startRx = new float[1];
        final float[] startRy = new float[1];
        final boolean[] isDrag = new boolean[1];

        fab.setOnTouchListener((v, e) -> {
            int action = e.getActionMasked();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Start translation and raw screen position at touch-down. Raw coordinates are
                    // used because the view moves under the finger, which would shift
                    // view-relative coordinates.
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

                    // New translation is start translation plus finger travel: a start of (0, 0)
                    // and travel of (40, -10) gives (40, -10) before clamping.
                    float nx = dX[0] + dx;
                    float ny = dY[0] + dy;

                    View parent = (v.getParent() instanceof View) ? (View) v.getParent() : null;
                    if (parent != null) {
                        // Restrict FAB movement within parent bounds
                        float minX = -v.getLeft();
                        // minX puts the view's left edge at the parent's left and maxX its right
                        // edge at the parent's right. For left 100 and right 300 in a 400 px
                        // parent, nx is clamped to -100..100.
                        float maxX = parent.getWidth() - v.getRight();
                        nx = Math.max(minX, Math.min(maxX, nx));

                        // The upper limit is the bottom of the tab bar and the lower limit the top
                        // of the tabs view, or the parent height when it is missing; both become
                        // translations by subtracting the view's layout top and bottom.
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
                    // A release without real movement counts as a tap and runs the passed action,
                    // the location request from updateLimitedMode.
                    if (!isDrag[0] && onClick != null) {
                        onClick.onClick(v);
                    }
                    return true;

                default:
                    // Unhandled actions such as ACTION_CANCEL return false without resetting
                    // state; the next ACTION_DOWN resets it.
                    return false;
            }
        });
    }

    /**
     * Adds one to the stored denial count that shouldRetryPermission reads to decide when to show
     * the limited card instead of asking again. Without prefs nothing is counted, and editor
     * errors are ignored.
     */
    private void incrementLocationDenialCount() {
        if (prefs == null) return;
        try {
            prefs.edit().putInt(KEY_LOCATION_DENIAL_COUNT, prefs.getInt(KEY_LOCATION_DENIAL_COUNT, 0) + 1).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Registers WifiScanResultsReceiver for the platform's scan-results broadcast. The null check
     * prevents a second registration when called again.
     */
    private void registerScanReceiver() {
        if (connectivityReceiver != null) return;

        connectivityReceiver = new WifiScanResultsReceiver(this);
        try {
            registerReceiver(connectivityReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        } catch (Exception ignored) {}
    }

    // Remote Config "permPermissionExp": 0..2, anything else falls back to 0
    private static int readPermissionExperiment(FirebaseRemoteConfig rc) {
        // A static-source value means Remote Config has neither a fetched nor a default value for
        // the key, so variant 0 is used.
        try {
            FirebaseRemoteConfigValue value = rc.getValue("permPermissionExp");
            if (value.getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
                long v = value.asLong();
                if (v >= 0L && v <= 2L) {
                    return (int) v;
                }
            }
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * Watches Wi-Fi being switched on or off while the activity runs. Turning Wi-Fi off opens the
     * Wi-Fi settings once, until it comes back on. It shares wifiOffHandled with checkWifiState,
     * so the broadcast and onResume do not both open settings for the same switch-off.
     */
    private void registerWifiStateReceiver() {

        if (stateReceiver != null) return;

        stateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent == null) return;
                if (!WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) return;

                // The UNKNOWN default makes an intent without the extra match neither branch
                // below.
                int state = intent.getIntExtra(
                        WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN
                );

                if (state == WifiManager.WIFI_STATE_DISABLED) {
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
            // Android 13 added the export flag for runtime receivers; RECEIVER_NOT_EXPORTED still
            // receives system broadcasts such as this one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(stateReceiver, f, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(stateReceiver, f);
            }
        } catch (Exception ignored) {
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
     * Same rule as getRemoteBoolean, for the safePermissionFlow key: true unless a fetched or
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

    /**
     * Handles a notification asking for the Whois screen. The extra is removed first, so the same
     * intent does not act twice. A new_device notification may grant one bonus scan to non-premium
     * users, and the Whois page opens 400 ms later.
     */
    private void handleWhoisIntent(Intent intent) {
        if (intent == null || !intent.getBooleanExtra("openWhoisTab", false)) return;
        intent.removeExtra("openWhoisTab");
        try {
            if ("new_device".equals(intent.getStringExtra("notif_type"))) {
                BillingManager bm = billingHelper;
                if ((bm == null || !bm.isPremium()) && ScanMeter.consumeBonus(getApplicationContext())) {
                    AnalyticsTracker.logEventWithParam(getApplicationContext(), "intruder_bonus_scan_granted", "src", "notification");
                    Toast.makeText(this, getString(2131886402), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ignored) {}
        try {
            MyApplication.skipNextAdShow = true;
            // Jump to the Whois page if it is one of the tabs, otherwise open it on its own
            new Handler().postDelayed(() -> {
                try {
                    // menuItems holds page types by position, so the index of type 5 is the Whois
                    // tab. When whoisFreeTab was off it is absent, and -1 opens the standalone
                    // activity instead.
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
     * This sets useMetricUnits and showSignalInDbm to true while clearing the other flags.
     */
    static void resetScanDefaults() {
        customScanInterval = false;
        scanIntervalMs = 3000;
        isColorManual = false;
        useMetricUnits = true;
        showSignalInDbm = true;
        colorMode = 1;
        customMinStrength = false;
        minStrength = 100;
        // showChannelWidths is set to true, and colorMode, minStrength and scanIntervalMs go back
        // to 1, 100 and 3000.
        showChannelWidths = true;
        isZoomEnabled = false;
        aliasesEnabled = false;
        aliasesSaved = false;
    }

    /**
     * Opens the sale screen 400 ms after a tap on a sale notification, first reporting the event
     * to SmartSale; other notification types are ignored.
     */
    private void handleSaleIntent(Intent intent) {
        if (intent == null || !"sale".equals(intent.getStringExtra("notif_type"))) return;
        try {
            MyApplication.skipNextAdShow = true;
            BillingManager bm = billingHelper;
            // The sale screen is shown only to non-premium users, and only while
            // SmartSale.isWindowActive(this) is true.
            if ((bm == null || !bm.isPremium()) && SmartSale.isWindowActive(this)) {
                SmartSale.onActiveWindowEvent(this, getString(2131886708));
                Intent saleIntent = new Intent(this, SaleActivity.class);
                new Handler().postDelayed(() -> startActivity(saleIntent), 400L);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Chooses autoStartEnabled from the experiment variant: 0 turns it on, 1 off, and 2 splits
     * installs by a stored random bucket. A bucket of 37 gives on and 73 gives off, and the same
     * bucket is used on every later launch.
     */
    private void applyPermissionExperiment(FirebaseRemoteConfig rc) {
        int variant = readPermissionExperiment(rc);
        boolean buttonOn;
        switch (variant) {
            case 0: buttonOn = true; break;
            case 1: buttonOn = false; break;
            default:
                // -1 means no bucket. It stays -1 only when prefs is null, and then counts as 0,
                // which turns the button on.
                int bucket = -1;
                if (prefs != null) {
                    bucket = prefs.getInt(KEY_PERM_EXP_BUCKET, -1);
                    if (bucket < 0) {
                        // nextInt(100) gives 0..99, so the test below puts half the buckets in
                        // each arm.
                        bucket = new Random().nextInt(100);
                        try { prefs.edit().putInt(KEY_PERM_EXP_BUCKET, bucket).apply(); }
                        catch (Exception ignored) {}
                    }
                }
                if (bucket < 0) bucket = 0;
                buttonOn = bucket < 50;
                break;
        }
        autoStartEnabled = buttonOn;
        AnalyticsTracker.setPermExpArm(getApplicationContext(), buttonOn);
        // Log the assignment once per install; the bucket is -1 where no local bucket was assigned.
        if (prefs != null && !prefs.getBoolean("permExpAssignedLogged", false)) {
            try { prefs.edit().putBoolean("permExpAssignedLogged", true).apply(); }
            catch (Exception ignored) {}
            AnalyticsTracker.logPermExpAssigned(getApplicationContext(), buttonOn, variant, prefs.getInt(KEY_PERM_EXP_BUCKET, -1));
        }
    }

    /**
     * Logs an analytics event when the app was opened from its widget, then removes the extra so a
     * later call with the same intent does not log again.
     */
    private void handleWidgetIntent(Intent intent) {
        if (intent == null || !intent.getBooleanExtra("from_widget", false)) return;
        try {
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("widget_opened_app", new Bundle());
        } catch (Exception ignored) {}
        intent.removeExtra("from_widget");
    }

    /**
     * Relaunches the launcher activity with CLEAR_TOP and NEW_TASK while billingHelper is still
     * null, which onCreate sets. It returns true in that case even if no launch intent exists, and
     * false when nothing needed doing.
     */
    static boolean restartApp(Activity activity) {
        if (billingHelper != null) return false;
        try {
            PackageManager pm = activity.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(activity.getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        } catch (Exception ignored) {}
        return true;
    }

    /**
     * True only when ACCESS_FINE_LOCATION is granted; coarse location alone counts as not granted.
     */
    static boolean hasFineLocation(Context ctx) {
        return ContextCompat.checkSelfPermission(ctx, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Plays one 750 ms pulse on the scan button: alpha 0.85 to 1 and back, scale 1 to 1.03 and
     * back. Hidden or absent buttons are left alone.
     */
    private void pulseScanButton() {
        View b = findViewById(R.id.button_scan);
        if (b == null) return;
        if (b.getVisibility() != View.VISIBLE) return;
        try {
            ObjectAnimator a1 = ObjectAnimator.ofFloat(b, "alpha", 0.85f, 1f, 0.85f);
            ObjectAnimator sx = ObjectAnimator.ofFloat(b, "scaleX", 1f, 1.03f, 1f);
            ObjectAnimator sy = ObjectAnimator.ofFloat(b, "scaleY", 1f, 1.03f, 1f);
            AnimatorSet s = new AnimatorSet();
            s.playTogether(a1, sx, sy);
            s.setDuration(750);
            s.start();
        } catch (Exception ignored) {}
    }

    /**
     * Fades the drag tooltip out over 140 ms, then hides it and resets the scale that
     * updateOverlayScale may have raised.
     */
    private void hideOverlayBottom() {
        if (fabLabel2 == null || fabLabel2.getVisibility() != View.VISIBLE) return;
        fabLabel2.animate()
                .alpha(0f)
                .setDuration(140)
                .withEndAction(() -> {
                    if (fabLabel2 != null) {
                        fabLabel2.setVisibility(View.GONE);
                        fabLabel2.setScaleY(1f);
                    }
                })
                .start();
    }

    // Same size and same level, frequency and BSSID at every position
    private static boolean sameScanResults(List first, List second) {
        if (first == second) return true;
        // Different sizes return false at once; two nulls were already caught by the identity
        // check above.
        if (first == null || second == null || first.size() != second.size()) return false;
        for (int i = 0; i < first.size(); i++) {
            // Each element must be a AccessPoint, or the cast throws.
            AccessPoint a = (AccessPoint) first.get(i);
            AccessPoint b = (AccessPoint) second.get(i);
            // Other fields such as the SSID are not compared, so scans that differ only in those
            // count as the same.
            if (a.getLevel() != b.getLevel() || a.getFrequency() != b.getFrequency()
                    || !Objects.equals(a.getBssid(), b.getBssid())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fades out the long-press hint bubble over 140 ms and then hides it; unlike hideOverlayBottom
     * it runs even when the bubble is already hidden.
     */
    private void hideOverlayTop() {
        if (fabLabel == null) return;
        fabLabel.animate()
                .alpha(0f)
                .setDuration(140)
                .withEndAction(() -> {
                    if (fabLabel != null) fabLabel.setVisibility(View.GONE);
                })
                .start();
    }

    /**
     * The stored boolean and aliasesSaved always match what is saved. An empty or null list removes
     * the data key instead of storing an empty value. apply() writes asynchronously.
     */
    static void saveAliases(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        if (aliasList != null && !aliasList.isEmpty()) {
            aliasesSaved = true;
            editor.putBoolean(SAVE_ALIAS_KEY, true);
            // onCreate reads this JSON back as a list of AliasEntry.
            editor.putString(ALIAS_KEY, new Gson().toJson(aliasList));
        } else {
            aliasesSaved = false;
            editor.putBoolean(SAVE_ALIAS_KEY, false);
            editor.remove(ALIAS_KEY);
        }
        editor.apply();
    }

    /**
     * Same pattern as saveAliases, with hasSpeedHistory mirroring the stored flag.
     */
    static void saveDataHistory(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        if (dataHistory != null && !dataHistory.isEmpty()) {
            hasSpeedHistory = true;
            editor.putBoolean(SAVE_NETWORKS_KEY, true);
            // onCreate reads this JSON back as a list of SpeedSample.
            editor.putString(NETWORK_KEY, new Gson().toJson(dataHistory));
        } else {
            hasSpeedHistory = false;
            editor.putBoolean(SAVE_NETWORKS_KEY, false);
            editor.remove(NETWORK_KEY);
        }
        editor.apply();
    }

    /**
     * Colours the active band's label white and the other two grey. activeBand uses the same 24, 5
     * and 6 codes as bandCode, so any other value greys all three.
     */
    private void updateBandColors(int activeBand) {
        if (band24Label == null) return;

        int highlightColor = Color.parseColor("#FFFFFF"); // Active band color
        int normalColor = Color.parseColor("#CFD3D6");    // Inactive band color

        band24Label.setTextColor(activeBand == 24 ? highlightColor : normalColor);
        band5Label.setTextColor(activeBand == 5 ? highlightColor : normalColor);
        band6Label.setTextColor(activeBand == 6 ? highlightColor : normalColor);
    }

    /**
     * Same pattern as saveAliases for deviceAliasList. deviceAliasSaved stays equal to the stored
     * flag, so matchRule only looks at rules while some are saved.
     */
    static void saveDeviceAliases(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        if (deviceAliasList != null && !deviceAliasList.isEmpty()) {
            deviceAliasSaved = true;
            editor.putBoolean(IS_DEVICE_ALIAS_KEY, true);
            editor.putString(DEVICE_ALIAS_KEY, new Gson().toJson(deviceAliasList));
        } else {
            deviceAliasSaved = false;
            editor.putBoolean(IS_DEVICE_ALIAS_KEY, false);
            editor.remove(DEVICE_ALIAS_KEY);
        }
        editor.apply();
    }

    /**
     * Gives the tab at pos the minimal background and the others the pill background. Positions 0,
     * 1 and 2 map to the Wi-Fi, channels and security text views; any other value deselects all
     * three.
     */
    private void updateTabIndicator(int pos) {
        setTabSelected(alignTarget, pos == 0);
        setTabSelected(tabChannels, pos == 1);
        setTabSelected(tabSecurity, pos == 2);
    }

    /**
     * Same pattern for knownDevices under the isknownDevicesNotEmpty and knownDevices keys.
     */
    static void saveKnownDevices(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        if (knownDevices != null && !knownDevices.isEmpty()) {
            isKnownDevicesNotEmpty = true;
            editor.putBoolean(SAVE_SCANS_KEY, true);
            editor.putString(SCAN_KEY, new Gson().toJson(knownDevices));
        } else {
            isKnownDevicesNotEmpty = false;
            editor.putBoolean(SAVE_SCANS_KEY, false);
            editor.remove(SCAN_KEY);
        }
        editor.apply();
    }

    /**
     * While dragging, raises the tooltip to 1.1x and full opacity when the button's y is inside
     * the tooltip's height, the same test isOverlapping uses on release. For a 48 px tooltip, y 30
     * enlarges it and y 60 does not.
     */
    private void updateOverlayScale(float fabY) {
        if (fabLabel2 == null || fabLabel2.getVisibility() != View.VISIBLE) return;

        boolean near = fabY < fabLabel2.getHeight();

        fabLabel2.setScaleY(near ? 1.1f : 1f);
        fabLabel2.setAlpha(near ? 1f : 0.85f);
    }

    /**
     * Single source of the permission string used by the request paths and the rationale check.
     */
    static String getLocationPermission() {
        return "android.permission.ACCESS_FINE_LOCATION";
    }

    /**
     * Guesses the Wi-Fi generation from frequency and link speed when the platform gives no
     * standard. Checks run top to bottom, so 5925 MHz or more always says 6E. Examples: 5180 MHz
     * at 866 Mbps gives Wi-Fi 5, 2437 MHz at 144 Mbps gives older than Wi-Fi 4, and a speed of 0
     * or less returns null.
     */
    private static String describeWifiStandard(int frequency, int linkSpeed) {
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
    private Map toNetworkMap(AccessPoint network) {
        // LinkedHashMap keeps insertion order, so each access point's JSON fields appear in the
        // order the prompt lists them.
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
        // Band codes 24, 5 and 6 become readable labels; any other code is written as unknown.
        map.put("band", band == 24 ? "2.4 GHz" : band == 5 ? "5 GHz" : band == 6 ? "6 GHz" : "unknown");
        // The comparison is strict: exactly -85 dBm leaves capabilities out and -84 includes them.
        if (level > -85) {
            map.put("capabilities", network.getCapabilities());
        }
        return map;
    }

    /**
     * Finds the coach banner and the views the align pass and tab indicator use, and wires the
     * banner's buttons. Enable logs, hides the banner and sets pendingLocationRetry before opening
     * settings, so onResume asks again on return; Later and a tap on the banner only log a
     * dismissal and hide it.
     */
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
                AnalyticsTracker.logPermCoachOpen(getApplicationContext());
                hideBanner();
                pendingLocationRetry = true;
                openPermissionSettings();
            });

        if (btnLater != null)
            btnLater.setOnClickListener(v -> {
                AnalyticsTracker.logPermCoachDismiss(getApplicationContext());
                hideBanner();
            });

        if (hintBanner != null) hintBanner.setOnClickListener(v -> {
            AnalyticsTracker.logPermCoachDismiss(getApplicationContext());
            hideBanner();
        });
    }

    /**
     * Swaps the tab background while keeping its padding, since setBackgroundResource can apply
     * the drawable's own padding. Start and end values keep the restore correct in right-to-left
     * layouts.
     */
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
     * Keeps the floating button above the banner container while the banner is visible, and at the
     * parent's bottom otherwise. Rules are rewritten only when they disagree with the banner's
     * state, so repeated calls trigger no extra layout. Only RelativeLayout parameters are
     * handled; other kinds are left alone.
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

    /**
     * True when the dragged view's y is inside the tooltip's height, which setupFabDrag reads as a
     * drop on the tooltip; false whenever the tooltip is hidden.
     */
    private boolean isOverlapping(View target) {
        if (fabLabel2 == null || fabLabel2.getVisibility() != View.VISIBLE) return false;
        return target.getY() < fabLabel2.getHeight();
    }

    /**
     * Applies the floating button's look for aiFabStyle: background, icon, icon size and whether
     * the classic content shows. It runs at creation and again after each fetch, so any earlier
     * animated drawable is stopped first. The size converts dp with display density: style 2 at
     * density 3 gives 44 × 3 = 132 px.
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

                // The new animated icon starts only when the spinner is already running and was
                // not cancelled, so a restyle during a spin keeps it moving.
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

        int sizePx = (int) (dp * getResources().getDisplayMetrics().density);
        ViewGroup.LayoutParams lp = iconView.getLayoutParams();
        lp.width = sizePx;
        lp.height = sizePx;
        iconView.setLayoutParams(lp);

        if (contentView != null) {
            contentView.setVisibility(contentVis);
        }
    }

    /**
     * Reads the secure location_mode setting: any non-zero mode counts as on, and a setting that
     * cannot be found counts as off.
     */
    public static boolean isLocationEnabled(Context context) {
        try {
            if (Settings.Secure.getInt(context.getContentResolver(), "location_mode") != 0) {
                return true;
            }
            return false;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Gives the floating AI button three gestures. A still press held 450 ms shows a hint bubble;
     * moving more than 10 dp starts a drag inside the parent; a quick release opens AI analysis.
     * Per-gesture state lives in one-element arrays, and dragging moves the view with setX and
     * setY rather than translation.
     */
    private void setupFabDrag() {
        if (this.fabView == null) {
            return;
        }

        final float dp = getResources().getDisplayMetrics().density;
        // A 10 dp threshold: at density 2.75 it is 27.5 px of finger travel.
        final float touchSlop = dp * 10f;

        final Handler h = this.mainHandler;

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

                    // Cancelled by a drag or a release, so the hint appears only for a still press
                    // held 450 ms.
                    h.postDelayed(longPressRunnable, 450);
                    return true;

                case MotionEvent.ACTION_MOVE:
                    final float dx = e.getRawX() - downRawX[0];
                    final float dy = e.getRawY() - downRawY[0];

                    // The first move past the threshold cancels the pending long press, hides a
                    // hint already shown and shows the drop tooltip.
                    if (!dragging[0] && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                        dragging[0] = true;
                        h.removeCallbacks(longPressRunnable);

                        if (longPressShown[0]) {
                            hideOverlayTop();       // hide bubble
                            longPressShown[0] = false; // prevent any later hide/click
                        }

                        showTooltip();
                    }

                    if (dragging[0]) {
                        View parent = (View) v.getParent();
                        float parentW = parent != null ? parent.getWidth() : v.getWidth();
                        float parentH = parent != null ? parent.getHeight() : v.getHeight();

                        // Clamped so the whole button stays inside the parent: in a 1080 px parent
                        // with a 150 px button, x stays within 0..930.
                        float maxX = parentW - v.getWidth();
                        float maxY = parentH - v.getHeight();

                        float newX = clamp(startX[0] + dx, 0, maxX);
                        float newY = clamp(startY[0] + dy, 0, maxY);

                        v.setX(newX);
                        v.setY(newY);
                        updateOverlayScale(newY);

                        // A hint still on screen follows the button as it moves.
                        if (fabLabel != null && fabLabel.getVisibility() == View.VISIBLE) {
                            positionFabLabel();
                        }
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    h.removeCallbacks(longPressRunnable);

                    // A release after the hint was shown only closes the overlays; it counts
                    // neither as a drop nor as a tap.
                    if (longPressShown[0]) {
                        hideOverlayTop();
                        longPressShown[0] = false;
                        hideOverlayBottom();
                        return true;
                    }

                    if (dragging[0]) {
                        // Released over the tooltip, the button is hidden for this activity;
                        // elsewhere it stays where it was dropped.
                        if (isOverlapping(v)) {
                            hideFab();
                        }
                        hideOverlayBottom();
                    } else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                        logAnalyticsEvent("ai_fab_click");
                        final int queued;
                        // Read under the deque's lock because recordScanResults may change it at
                        // the same time.
                        synchronized (scanSnapshots) {
                            queued = scanSnapshots.size();
                        }

                        // A cached AI result for the router the phone is on lets the user in even
                        // before three snapshots exist.
                        boolean connectedToPublished = false;
                        try {
                            AiThrottle.ThrottleStatus status =
                                    AiThrottle.getState(MainActivity.this, false);
                            String publishedBssid = NewNetworkDetector.getBssid(MainActivity.this);
                            if (status.cachedMarkdown != null
                                    && status.cachedBssid != null && publishedBssid != null
                                    && status.cachedBssid.equals(publishedBssid)) {
                                connectedToPublished = true;
                            }
                        } catch (Exception ignore) {
                        }

                        try {
                            // With fewer than three snapshots and no cached result, a progress
                            // toast such as 1 of 3 appears; otherwise AI analysis opens.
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

    /**
     * Moves the switcher highlight and label colours to the band; does nothing while the sliding
     * switcher is off or its views were not found.
     */
    private void applyBandFilter(int band, boolean animate) {
        if (MainActivity.bandSwitchEnabled && this.band24Label != null) {
            updateBandColors(band);
            animateIndicator(band, animate);
        }
    }

    /**
     * Non-activity contexts count as alive; an activity only until it starts finishing or is
     * destroyed. Callers use it before Glide loads, which reject destroyed activities.
     */
    public static boolean isActivityAlive(Context context) {
        if (context == null) return false;
        if (context instanceof Activity) {
            Activity act = (Activity) context;
            return !act.isDestroyed() && !act.isFinishing();
        }
        return true;
    }

    /**
     * Gives a result item its display name. customName first defaults to the plain name, then a
     * matching alias rule from matchRule replaces it. Because base prefers customName, an earlier
     * custom name is kept when no rule matches.
     */
    static void applyRuleName(Context context, ResultItem record, String id) {
        if (record == null) return;
        if (record.getCustomName() == null) record.setCustomName(record.getName());
        String base = record.getCustomName() != null ? record.getCustomName() : record.getName();
        String matched = matchRule(context, record.getName(), record.getMac(), base, id);
        record.setCustomName(matched != null ? matched : base);
    }

    /**
     * Swaps the pro icon for the animated bling frames while a sale is running or can be offered
     * to a non-premium user. Errors are ignored so onCreate continues.
     */
    final void startLogoAnimation() {
        try {
            if (SmartSale.enabled) {
                BillingManager billing = MainActivity.billingHelper;
                if ((billing == null || !billing.isPremium())
                        && (SmartSale.isWindowActive(this) || SmartSale.canOfferSale(this))) {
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

    /**
     * Fades the drag tooltip in to 0.85 alpha over 160 ms; updateOverlayScale later brings it to
     * full opacity when the button is near.
     */
    private void showTooltip() {
        if (fabLabel2 == null) return;

        fabLabel2.setAlpha(0f);
        fabLabel2.setVisibility(View.VISIBLE);

        fabLabel2.animate()
                .alpha(0.85f)
                .setDuration(160L)
                .start();
    }

    /**
     * Loads an anchored adaptive banner into adView. On failure with the in-house fallback
     * allowed, the first failure fetches in-house ads, shows one and starts the refresh timer. A
     * later success clears the fallback flags and stops the timer.
     */
    final void loadAd() {
        AdSize adSize = getAdSize();
        this.adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        this.adView.loadAd(adRequest);
        this.adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.e("googleMobileAds", "onAdFailedToLoad: " + loadAdError.getMessage());
                if (MainActivity.inHouseAdEligible) {
                    // inHouseAdLoading keeps repeated failures from fetching the in-house list
                    // again.
                    if (!MainActivity.inHouseAdLoading) {
                        MainActivity.this.inHouseAdRef = FirebaseDatabase.getInstance().getReference("InHouseAd");
                        MainActivity.inHouseAdLoading = true;
                        MainActivity.useNativeAd = true;
                        MainActivity.inHouseAdFallback = true;
                        MainActivity.this.loadInHouseAds();
                        MainActivity.this.reloadNativeInHouseAd();
                    }
                    if (!MainActivity.this.adRefreshTimerRunning) {
                        MainActivity.this.startRefreshTimer();
                    }
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.e("googleMobileAds", "onAdLoaded: ");
                if (MainActivity.inHouseAdLoading) {
                    // The exit-sheet ad is requested here only until one has loaded.
                    if (!MainActivity.this.adLoadedOnce) {
                        MainActivity.this.loadBackAd();
                    }
                    MainActivity.useNativeAd = false;
                    MainActivity.inHouseAdFallback = false;
                    MainActivity.inHouseAdLoading = false;
                    if (MainActivity.this.adRefreshTimerRunning) {
                        MainActivity.this.stopRefreshTimer();
                    }
                }
            }
        });
    }

    /**
     * Places the long-press hint bubble beside the floating button and fades it in over 160 ms.
     */
    private void showHint() {
        if (fabLabel == null || fabView == null) return;

        positionFabLabel();
        fabLabel.setAlpha(0f);
        fabLabel.setVisibility(View.VISIBLE);

        fabLabel.animate()
                .alpha(1f)
                .setDuration(160L)
                .start();
    }

    /**
     * Builds the tab list in the order 0, 1, 2, optional 5, 3, 4. With whoisFreeTab on, position 3
     * is type 5 and position 4 is type 3. Titles and icons come from getTabTitleRes and
     * getTabIconRes for each type.
     */
    private void buildMenuItems() {
        this.menuItems.clear();
        // Item 5 is inserted between 2 and 3 only when whoisFreeTab. tabTitles and tabIcons
        // stay parallel to menuItems by index.
        this.menuItems.add(Integer.valueOf(0));
        this.menuItems.add(Integer.valueOf(1));
        this.menuItems.add(Integer.valueOf(2));
        if (MainActivity.whoisFreeTab) {
            this.menuItems.add(Integer.valueOf(5));
        }
        this.menuItems.add(Integer.valueOf(3));
        this.menuItems.add(Integer.valueOf(4));
        this.tabTitles = new String[this.menuItems.size()];
        this.tabIcons = new int[this.menuItems.size()];
        for (int i = 0; i < this.menuItems.size(); i++) {
            this.tabTitles[i] = getString(getTabTitleRes(this.menuItems.get(i).intValue()));
            this.tabIcons[i] = getTabIconRes(this.menuItems.get(i).intValue());
        }
    }

    /**
     * Decides whether the limited card should replace another system prompt. With autoStartEnabled
     * one stored denial is enough, otherwise two. One denial also suffices once the system no
     * longer asks for a rationale, as after the user picks don't ask again. Without prefs it
     * returns false.
     */
    private boolean shouldRetryPermission() {
        SharedPreferences share = this.prefs;
        if (share == null) {
            return false;
        }
        int cnt = share.getInt("locationDenialCount", 0);
        if (cnt >= (MainActivity.autoStartEnabled ? 1 : 2) || (cnt >= 1 && !shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION"))) {
            return true;
        }
        return false;
    }

    /**
     * Shows the app's own notification explanation. Allow asks the system for POST_NOTIFICATIONS
     * with request code 105, handled in onRequestPermissionsResult; Later only closes it. Tablets
     * get a dialog 480 wide.
     */
    private void showNotificationPrompt() {
        AlertDialog.Builder pb = new AlertDialog.Builder(MainActivity.this, R.style.RoundedDialog);
        View v = getLayoutInflater().inflate(R.layout.permission_dialog, null);

        pb.setView(v);

        AlertDialog dialog = pb.create();

        Button btnConfirm = v.findViewById(R.id.btnRequestPermission);
        Button btnCancel = v.findViewById(R.id.btnCancelPermission);

        // Allow -> Android permission request
        btnConfirm.setOnClickListener(view -> {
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
        if (ViewLayoutUtils.isTablet(this)) {
            ViewLayoutUtils.setDialogWidth(dialog, 480);
        }
    }

    /**
     * Called from onResume: opens the Wi-Fi settings once while Wi-Fi is off, and clears the flag
     * while it is on so a later switch-off opens settings again.
     */
    private void checkWifiState() {
        try {
            if (this.wifiManager != null) {
                if (this.wifiManager.isWifiEnabled()) {
                    this.wifiOffHandled = false;
                } else if (!this.wifiOffHandled) {
                    this.wifiOffHandled = true;
                    openWifiSettings();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Logs a floating-button event with the current style as fab_style; failures are ignored.
     */
    private void logAnalyticsEvent(String eventName) {
        try {
            Bundle p = new Bundle();
            p.putLong("fab_style", MainActivity.aiFabStyle);
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent(eventName, p);
        } catch (Exception ignore) {
        }
    }

    /**
     * Limits v to min..max; when max is below min the result is min.
     */
    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Logs the time from onCreate to the first draw once per instance, with the gate reason, the
     * premium state and analysisMode labelled open_times.
     */
    private void logStartupTiming(String gateReason) {
        if (startupLogged) {
            return;
        }
        startupLogged = true;
        long duration = SystemClock.elapsedRealtime() - startMillis;
        String premium = "unknown";
        try {
            BillingManager billing = MainActivity.billingHelper;
            premium = billing != null && billing.isPremium() ? "true" : "false";
        } catch (Exception ignore) {
        }
        Log.d("StartupTiming", "duration_ms=" + duration + " gate_reason=" + gateReason
                + " premium=" + premium + " open_times=" + MainActivity.analysisMode);
    }

    // Switches to the band with the most visible networks when the selected band shows none.
    private void checkFallbackBand() {
        // Runs only while connectedBandAware is on and no band has been chosen yet.
        if (!MainActivity.connectedBandAware || this.bandTouched) return;

        int connectedBand = getConnectedBand();
        // A known connected band takes priority, so this only marks the choice as made.
        if (connectedBand != 0) {
            this.bandTouched = true;
            return;
        }
        int count24 = 0;
        int count5 = 0;
        int count6 = 0;

        try {
            WifiScanner sc = WifiScanner.getInstance(getApplicationContext());
            List<AccessPoint> list = sc.getDisplayResults();

            for (AccessPoint net : list) {
                // Null entries and entries with level 0 are not counted.
                if (net == null || net.getLevel() == 0) continue;

                int band = net.getBand();
                if (band == 24) count24++;
                else if (band == 5) count5++;
                else if (band == 6) count6++;
            }

            // With no networks at all, bandTouched stays unset so a later call can still decide.
            if (count5 + count24 + count6 == 0) return;
        } catch (Exception e) {
            return;
        }

        // From here the decision is final for this instance, whether or not the band changes.
        this.bandTouched = true;

        int currentCount = 0;
        if (MainActivity.bandCode == 24) currentCount = count24;
        else if (MainActivity.bandCode == 5) currentCount = count5;
        else currentCount = count6;

        if (currentCount > 0) return;

        int bestBand = MainActivity.bandCode;
        int bestCount = currentCount;
        // Only a strictly larger count replaces the best, so ties go to the earlier entry and the
        // order 5, 6, 2.4 favours 5 GHz. Counts of 3, 3, 0 pick 5 GHz.
        int[] counts = {count5, count6, count24};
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
            AnalyticsTracker.logLaunchBandAuto(
                    getApplicationContext(),
                    "empty_fallback",
                    previousBand,
                    bestBand
            );
        }
    }

    /**
     * Asks again for location services at most twice between successes; onActivityResult resets
     * the count on success.
     */
    private void retryLocationSettings() {
        if (locationSettingsRequests < 2) {
            locationSettingsRequests++;
            requestLocationSettings();
        }
    }

    /**
     * Starts an endless 1.8 s scale pulse on the floating icon, plus a full turn every 5 s except
     * in the animated style. autoStopRunnable cancels it after 10 s, and a running pulse or
     * iconAnimating blocks a second start.
     */
    private void startFabPulse() {
        if (this.iconView == null) {
            return;
        }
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
        this.mainHandler.removeCallbacks(this.autoStopRunnable);
        this.mainHandler.postDelayed(this.autoStopRunnable, 10000L);
    }

    /**
     * Collects RSSI, link speed, channel, band and security of the current connection for the
     * health score. It prefers WifiScanActivity's cached connection info and falls back to
     * WifiManager. Security comes from the access point with the same BSSID in the newest
     * non-empty snapshot.
     */
    private WifiScoreCalculator.ScoreResult readConnectionInfo() {
        int rssi = 0;
        int speedMbps = 0;
        int channelNum = -1;
        int freqBand = -1;
        String securityLabel = null;
        try {
            WifiInfo info = WifiScanActivity.connectionInfo;
            if (info == null) {
                info = this.wifiManager.getConnectionInfo();
            }
            if (info != null) {
                int currentRssi = info.getRssi();
                try {
                    speedMbps = info.getLinkSpeed();
                    int freq = info.getFrequency();
                    // 2400..2499 MHz is 2.4 GHz, 5000..5924 is 5 GHz and 5925 up is 6 GHz;
                    // anything else leaves band and channel at -1.
                    if (freq >= 2400 && freq < 2500) {
                        freqBand = 24;
                        channelNum = AccessPoint.channelFor24Ghz(freq);
                    } else if (freq >= 5000 && freq < 5925) {
                        freqBand = 5;
                        channelNum = AccessPoint.channelFor5Ghz(freq);
                    } else if (freq >= 5925) {
                        freqBand = 6;
                        channelNum = AccessPoint.channelFor6Ghz(freq);
                    }
                    String currentBssid = info.getBSSID();
                    List<AccessPoint> all = getLatestScan();

                    if (all != null && currentBssid != null) {
                        for (AccessPoint net : all) {
                            if (net != null && currentBssid.equalsIgnoreCase(net.getBssid())) {
                                securityLabel = getSecurityType(net.getCapabilities());
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // values read before the failure are kept
                }
                // The RSSI read above is kept even if the later reads fail.
                rssi = currentRssi;
            }
        } catch (Exception e) {
            // no connection info: defaults are used
        }
        return WifiScoreCalculator.calculate(rssi, speedMbps, channelNum, freqBand, securityLabel, getLatestScan());
    }

    /**
     * Shows the notification explanation once per install, 1.2 s after the call, on Android 13+
     * when the permission is missing. The asked flag is saved before the dialog appears, so a
     * quick exit still counts as asked.
     */
    private void maybeAskNotifications() {
        if (notifPromptPending) return;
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

    /**
     * Runs showProLabel on the next loop pass, dropping any run still queued first.
     */
    private void schedulePulse() {
        this.labelHandler.removeCallbacks(this.labelTask);
        this.labelHandler.post(this.labelTask);
    }

    /**
     * Band code of the current connection: below 2500 MHz is 24, below 5955 is 5, otherwise 6. No
     * manager, connection or frequency gives 0. So 5945 MHz gives 5 and 5955 gives 6.
     */
    private int getConnectedBand() {
        try {
            WifiManager wm = this.wifiManager;
            if (wm == null) return 0;

            WifiInfo info = wm.getConnectionInfo();
            if (info == null) return 0;

            int freq = info.getFrequency();
            if (freq <= 0) return 0;

            if (freq < 2500) return 24;

            if (freq < 5955) return 5;

            return 6;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Blinks a label between full and 0.15 alpha every 650 ms until resetAnimations stops it. The
     * first call also schedules that stop for 10 s later.
     */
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
        if (this.blinkStopScheduled) {
            return;
        }
        this.blinkStopScheduled = true;
        this.labelHandler.postDelayed(this.hideRunnable2, 10000L);
    }

    /**
     * Finds the user's name for a network among this install's alias rules. An SSID match,
     * case-insensitive and longer than two characters on both sides, wins. Otherwise a BSSID match
     * counts when either side lacks a usable SSID; if the rule stores a label or IDs, the label
     * must equal aliasLabel or the ID sets must overlap. The first hit in list order wins.
     */
    static String matchRule(Context context, String networkSsid, String bssid, String aliasLabel, String deviceIds) {
        if (!deviceAliasSaved || deviceAliasList == null || deviceAliasList.isEmpty()) return null;

        String currentKey = getInstallKey(context);
        if (currentKey == null) return null;

        // SSIDs of two characters or less count as absent, so such networks fall back to the BSSID
        // test.
        boolean hasSsid = (networkSsid != null && networkSsid.trim().length() > 2);
        String ssidTrimmed = hasSsid ? networkSsid.trim().toLowerCase() : null;

        String bssidTrimmed = (bssid != null) ? bssid.trim() : null;
        Set<String> networkIds = parseIdSet(deviceIds);

        for (SavedNetwork r : (ArrayList<SavedNetwork>) deviceAliasList) {
            if (r == null || r.getName() == null || r.getName().isEmpty()) continue;
            if (!currentKey.equals(r.getInstallKey())) continue;

            boolean ruleHasSsid = (r.getSsid() != null && r.getSsid().trim().length() > 2);

            if (hasSsid && ruleHasSsid &&
                    r.getSsid().trim().equalsIgnoreCase(ssidTrimmed)) {
                return r.getName();
            }

            if (bssidTrimmed != null && r.getBssid() != null
                    && bssidTrimmed.equalsIgnoreCase(r.getBssid().trim())
                    && (!ruleHasSsid || !hasSsid)) {

                String storedLabel = r.getLabel();
                Set<String> storedIds = parseIdSet(r.getDeviceIds());
                if ((storedLabel != null && !storedLabel.trim().isEmpty()) || !storedIds.isEmpty()) {
                    boolean vendorMatch = storedLabel != null &&
                            aliasLabel != null &&
                            storedLabel.trim().equalsIgnoreCase(aliasLabel.trim());

                    // IDs 12,13 on the network and 13,20 on the rule share 13, so the rule
                    // matches.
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

    /**
     * Pairs a list of access points with the time it was recorded. Both fields are final once set.
     */
    // A set of scan results together with the time it was captured
    private static final class ScanSnapshot {

        final long timestamp;
        /**
         * Raw list as copied by recordScanResults; readers cast its elements to AccessPoint.
         */
        final ArrayList accessPoints;

        ScanSnapshot(long timestamp, ArrayList accessPoints) {
            this.timestamp = timestamp;

            this.accessPoints = accessPoints;
        }
    }

    /**
     * Tries the system's per-permission page first, then the app details page with extras naming
     * the permission settings entry, then plain app details. A toast then tells the user location
     * is required.
     */
    private void openPermissionSettings() {
        if (openLocationPermissionSettings()) {
            return;
        }
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Bundle args = new Bundle();
            args.putString(":settings:fragment_args_key", "permission_settings");

            i.putExtra(":settings:fragment_args_key", "permission_settings");
            i.putExtra(":settings:show_fragment_args", args);

            startActivity(i);
        } catch (Exception e) {
            openAppSettings();
        }
        try {
            Toast.makeText(getApplicationContext(), getString(R.string.permission_location_required), Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Icon for a page type, with the numbering used in menuItems; unknown types get the 0-star
     * icon.
     */
    private int getTabIconRes(int level) {
        switch (level) {
            case 5:
                return R.drawable.ic_wifi_outline_4_star;

            case 4:
                return R.drawable.ic_wifi_outline_3_star;

            case 3:
                return R.drawable.ic_wifi_outline_2_star;

            case 2:
                return R.drawable.ic_wifi_outline_1_star;

            case 1:
                return R.drawable.ic_wifi_outline;

            default:
                return R.drawable.ic_wifi_outline_0_star;
        }
    }

    /**
     * Title string for a page type; onTabSelected also shows it as the summary text.
     */
    private int getTabTitleRes(int level) {
        switch (level) {
            case 5:
                return R.string.filter_name_awesome;

            case 4:
                return R.string.filter_name_very_good;

            case 3:
                return R.string.filter_name_good;

            case 2:
                return R.string.filter_name_weak;

            case 1:
                return R.string.filter_name_very_weak;

            default:
                return R.string.filter_name_unusable;
        }
    }


    /**
     * Reduces a capabilities string to one label, checking the strongest first, so a mixed
     * WPA2/WPA3 network reports WPA3. [WPA2-PSK-CCMP][ESS] gives WPA2, [ESS] alone gives Open, and
     * strings with none of these markers give null.
     */
    static String getSecurityType(String capabilities) {
        if (capabilities == null) return null;
        String caps = capabilities.toUpperCase(Locale.US);
        if (caps.contains("WPA3") || caps.contains("SAE")) return "WPA3";
        // Android 11+ writes WPA2 as RSN in the capabilities.
        if (caps.contains("WPA2") || caps.contains("RSN")) return "WPA2";
        if (caps.contains("WPA"))  return "WPA";
        if (caps.contains("WEP"))  return "WEP";
        if (caps.contains("ESS") && !caps.contains("WPA") && !caps.contains("WEP"))
            return "Open";
        return null;
    }


    /**
     * Slides and resizes the switcher highlight to cover the chosen band label, with a slight
     * overshoot when animated. Any band other than 24 or 5 uses the 6 GHz label, and the label's
     * left edge becomes the highlight's translation.
     */
    private void animateIndicator(final int band, boolean animate) {
        if (adContainerView == null || band24Label == null) return;
        final View target = (band == 24) ? band24Label :
                (band == 5) ? band5Label :
                        band6Label;

        Runnable apply = () -> {
            if (target.getWidth() == 0) return;

            ViewGroup.LayoutParams lp = adContainerView.getLayoutParams();
            if (lp.width != target.getWidth() || lp.height != target.getHeight()) {
                lp.width = target.getWidth();
                lp.height = target.getHeight();
                adContainerView.setLayoutParams(lp);
            }
            float targetX = target.getLeft();
            // Cancels a slide still running, so a quick second tap does not finish at the earlier
            // band.
            adContainerView.animate().cancel();
            if (animate) {
                adContainerView.animate()
                        .translationX(targetX)
                        .setDuration(210)
                        .setInterpolator(new OvershootInterpolator(1.1f))
                        .start();
            } else {
                adContainerView.setTranslationX(targetX);
            }
        };

        // Wait for layout when the target has not been measured yet
        if (target.getWidth() == 0) {
            adContainerView.post(apply);
        } else {
            apply.run();
        }
    }

    /**
     * Starts a fresh align sequence unless one is already running: the source is placed once after
     * layout, then alignRunnable follows the target until it settles.
     */
    private void scheduleAlign() {
        if (alignPending) return;
        alignPending = true;
        alignStartTime = 0;
        alignAttempts = 0;
        if (alignSource != null && alignTarget != null) {
            alignSource.post(() -> {
                float targetY = alignTarget.getY()
                        + (alignTarget.getHeight() - alignSource.getHeight()) / 2f;
                this.alignOffset = targetY;
                this.alignSource.setTranslationY(targetY);
            });
        }
        mainHandler2.post(alignRunnable);
    }

    /**
     * Key that ties saved alias rules to one install on one device: the trimmed install ID joined
     * to the device ID with an underscore. A null or blank install ID, or any error, gives null,
     * and then no rule matches.
     */
    static String getInstallKey(Context context) {
        try {
            String installId = AppInitializer.getInstallId(context);
            if (installId == null) return null;
            String s = installId.trim();
            if (s.isEmpty()) return null;
            return s + "_" + AppInitializer.getDeviceId(context);
        } catch (Throwable t) {
            return null;
        }
    }


    /**
     * Flips the PRO button text to GO, runs the shimmer and switches back to PRO 1.3 s later if
     * the label is still visible.
     */
    private void showProLabel() {
        try {
            final View label = findViewById(R.id.wifi_ad_text);
            final TextSwitcher pro = findViewById(R.id.wifi_pro_text);
            if (label == null || pro == null) return;
            if (label.getVisibility() != View.VISIBLE) return;
            pro.setText("GO");
            if (this.proShimmer != null) {
                this.proShimmer.startShimmer();
            }
            pro.postDelayed(() -> {
                try {
                    if (label.getVisibility() == View.VISIBLE) pro.setText("PRO");
                } catch (Throwable ignore) {
                }
            }, 13 * 100L);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Ends the animated-icon spin for the rest of this instance: marks it cancelled, resets the
     * pulse and replaces the animation with the static crown.
     */
    private void stopSpinner() {
        iconCancelled = true;
        resetIconAnimation();
        if (animatedIcon != null) {
            animatedIcon.stop();
            animatedIcon = null;
            if (iconView != null) iconView.setImageResource(R.drawable.ic_ad_crown);
        }
    }

    /**
     * Last-resort settings page for this app; errors are ignored.
     */
    private void openAppSettings() {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops the blink and pulse state and restores the labels' alpha and scale. Runs as
     * hideRunnable2 from the 10 s and 25 s timers, and when limited mode ends.
     */
    private void resetAnimations() {
        iconAnimating = false;
        mainHandler.removeCallbacks(autoStopRunnable);
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        View textView = findViewById(2131296982);
        if (textView != null) {
            textView.setAlpha(1f);
        }
        View textViewPro = findViewById(2131296987);
        if (textViewPro != null) {
            textViewPro.setScaleX(1f);
            textViewPro.setScaleY(1f);
        }
    }

    /**
     * Asks Play for the in-app rating card and launches it when the request succeeds; nothing is
     * done with the outcome, since the API does not say whether the user rated.
     */
    private void requestReviewFlow() {
        ReviewManager manager = ReviewManagerFactory.create(this);
        manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
                    manager.launchReviewFlow(MainActivity.this, reviewInfo).addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                        }
                    });
                }
            }
        });
    }


    /**
     * Starts the animated icon once and schedules hideRunnable to stop it 20 s later.
     */
    private void startSpinner() {
        if (iconRunning) return;
        iconRunning = true;
        if (!iconCancelled && animatedIcon != null && !animatedIcon.isRunning()) {
            animatedIcon.start();
        }
        mainHandler.postDelayed(hideRunnable, 20_000L);
    }

    /**
     * Distance from the top of dst's parent to the bottom of the tab layout, using window
     * coordinates; 0 when there is no tab layout. A parent at y 100 and tabs at y 150 with height
     * 120 give 170.
     */
    private float getRelativeOffset(View dst) {
        try {
            View parent = (View) dst.getParent();
            int[] pLoc = new int[2];
            parent.getLocationInWindow(pLoc);
            if (tabLayout != null) {
                int[] tLoc = new int[2];
                tabLayout.getLocationInWindow(tLoc);
                return (tLoc[1] - pLoc[1]) + tabLayout.getHeight();
            }
        } catch (Exception ignored) {
        }
        return 0f;
    }

    /**
     * Ends the align sequence and drops any pass still queued.
     */
    private void stopAlign() {
        alignPending = false;
        mainHandler2.removeCallbacks(alignRunnable);
    }

    /**
     * Used by the PRO button. The pro icon's own listener follows the same order but checks
     * isPremium instead of isProUnlocked.
     */
    private void openProScreen() {
        try {
            // Checked in priority order: already unlocked opens nothing, then the quick-buy sheet, sale,
            // free trial, and finally the plain pro screen. The trial is skipped once the user has
            // chosen never to see it.
            if (billingHelper != null && billingHelper.isProUnlocked()) {
                return;
            }

            if (quickBuySheetTopLevel) {
                QuickBuyDialog.openWithSource(this, null, "pro_icon");
            } else if (SmartSale.enabled && (SmartSale.isWindowActive(this) || SmartSale.canOfferSale(this))) {
                startActivity(new Intent(this, SaleActivity.class));
            } else if (freeTrialAvailable && !neverShowFreeTrial) {
                startActivity(new Intent(this, FreeTrialActivity.class));
            } else {
                startActivity(new Intent(this, ProActivity.class).putExtra("pro_source", "pro_icon"));
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Cancels the icon animation and restores the icon's scale and rotation.
     */
    private void resetIconAnimation() {
        labelHandler.removeCallbacks(hideRunnable2);
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
        if (iconView != null) {
            iconView.setScaleX(1f);
            iconView.setScaleY(1f);
            iconView.setRotation(0f);
        }
    }

    /**
     * Drops a queued showProLabel run.
     */
    private void cancelLabelTask() {
        labelHandler.removeCallbacks(labelTask);
    }

    /**
     * Hides the floating button after it was dropped on the tooltip; iconStopped records that.
     */
    private void hideFab() {
        iconStopped = true;
        resetIconAnimation();
        if (fabView != null) {
            fabView.setVisibility(View.GONE);
        }
    }

    /**
     * Top of the tabs view, or the parent height when it is not found; makeDraggable uses it as
     * the lower drag limit.
     */
    private float getTopOffset(View boat) {
        try {
            View tabs = findViewById(R.id.tabs);
            if (tabs != null) {
                return tabs.getTop();
            }

            View parent = (View) boat.getParent();
            if (parent != null) return parent.getHeight();
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * On Android 10+ opens the Wi-Fi quick panel, since apps there can no longer switch Wi-Fi on
     * themselves; older versions open the full Wi-Fi settings.
     */
    private void openWifiSettings() {
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                intent = new Intent(Settings.Panel.ACTION_WIFI);
            } else {
                intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Number of stored scan snapshots, 0 to 5.
     */
    public int getPendingAdCount() {
        // Same lock as getLatestScan, so the count and the lookup see a consistent queue.
        synchronized (scanSnapshots) {
            return scanSnapshots.size();
        }
    }


    /**
     * Reads the articles node once and rebuilds the shared list. Children without string title,
     * image and url are skipped before conversion. articlesFetched becomes true even for an empty
     * node, while a cancelled read leaves it unchanged.
     */
    void loadArticles() {
        databaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("ReviewLog", "onCancelled" + databaseError.getMessage());
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                articlesFetched = true;
                if (dataSnapshot.exists()) {
                    Log.e("ReviewLog", "dataSnapshot.exists()");
                    reviewList.clear();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                        if (!(snapshot.child("title").getValue() instanceof String) ||
                                !(snapshot.child("image").getValue() instanceof String) ||
                                !(snapshot.child("url").getValue() instanceof String)) {
                            continue;
                        }
                        try {
                            ArticleModel article = snapshot.getValue(ArticleModel.class);
                            if (article != null) {
                                reviewList.add(article);
                            }
                        } catch (Exception e) {
                            articlesEnabled = false;
                        }
                    }
                } else {
                    Log.e("ReviewLog", "dataSnapshot.exists() false");
                }
            }
        });
    }

    public void onPurchaseHistory(BillingResult billingResult) {

    }


    // Returns a copy of the access points of the newest snapshot that has any
    public List getLatestScan() {
        synchronized (scanSnapshots) {
            ScanSnapshot latest = null;
            for (ScanSnapshot s : (ArrayDeque<ScanSnapshot>) scanSnapshots) {
                // The loop keeps overwriting latest, so the last qualifying entry, which is the
                // newest, wins.
                if (s.accessPoints != null && !s.accessPoints.isEmpty()) latest = s;
            }
            if (latest == null) return null;
            // A copy, so callers can use it after the lock is released.
            return new ArrayList<>(latest.accessPoints);
        }
    }

    public void onPurchaseUpdated(BillingResult billingResult) {
    }


    // Matches by name when both sides have one, otherwise by id
    static int findNetworkIndex(Context context, String ssid, String bssid) {

        if (deviceAliasList == null) return -1;

        String rawInstall = getInstallKey(context);
        if (rawInstall == null) return -1;

        // Names of two characters or less count as absent, as in matchRule.
        final String nameKey = (ssid != null && ssid.trim().length() > 2) ? ssid.trim().toLowerCase() : null;
        final String idKey = (bssid != null) ? bssid.trim() : null;

        for (int i = 0; i < deviceAliasList.size(); i++) {
            SavedNetwork r = (SavedNetwork) deviceAliasList.get(i);
            if (r == null) continue;

            if (!rawInstall.equals(r.getInstallKey())) continue;

            boolean ruleHasName = r.getName() != null && r.getName().trim().length() > 2;
            boolean hasName = (nameKey != null);
            boolean hasId = (idKey != null);
            if (hasName && ruleHasName && r.getName().trim().equalsIgnoreCase(nameKey)) return i;
            // The ID test applies only when neither the query nor the rule has a usable name.
            if (!hasName && !ruleHasName && hasId && r.getId() != null && idKey.equalsIgnoreCase(r.getId().trim()))
                return i;
        }
        return -1;
    }

    //  Parse "12,13,14"
    private static Set parseIdSet(String csv) {
        Set out = new HashSet<>();
        if (csv == null) return out;
        // Blank and non-numeric parts are dropped: "12, x,,13" gives {12, 13}.
        for (String s : csv.split(",")) {
            s = s.trim();
            if (s.isEmpty()) continue;
            try {
                out.add(Integer.parseInt(s));
            } catch (NumberFormatException ignore) {
            }
        }
        return out;
    }

    /**
     * Loads a native ad into adContainer, at most once per adRefreshInterval minus 5 s. A result
     * that arrives while finishing or during a configuration change is destroyed at once;
     * otherwise it replaces the previous native ad and destroys the banner AdView.
     */
    void loadNativeAd() {
        if (System.currentTimeMillis() < lastAdLoadTime + adRefreshInterval - 5000) return;
        lastAdLoadTime = System.currentTimeMillis();
        adLoader = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        Log.e("adLoader", "onNativeAdLoaded: ");
                        if (isFinishing() || isChangingConfigurations()) {
                            nativeAd.destroy();
                            return;
                        }
                        if (nativeAdTop != null) nativeAdTop.destroy();
                        nativeAdTop = nativeAd;
                        NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.native_ad, adContainer, false);
                        populateNativeAdBasic(nativeAd, adView);
                        adContainer.removeAllViews();
                        if (MainActivity.this.adView != null) {
                            MainActivity.this.adView.destroy();
                        }
                        adContainer.addView(adView);

                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.e("adLoader", "onAdFailedToLoad: ");
                    }
                }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows a random in-house ad as the banner; pro users get nothing. With no ads fetched yet it
     * retries every second through adRunnable until the list fills. The throttle is checked after
     * shuffling, so a throttled call still reorders the list.
     */
    void reloadNativeInHouseAd() {
        if (billingHelper.isProUnlocked()) return;
        Log.e("googleMobileAds", "reLoadNativeInHouseAd ");
        if (inHouseAdList.size() > 0) {
            Collections.shuffle(inHouseAdList);
            if (System.currentTimeMillis() < lastAdLoadTime + adRefreshInterval - 5000) return;
            lastAdLoadTime = System.currentTimeMillis();
            Log.e("adLoader", "onNativeAdLoaded: ");
            RelativeLayout banner = (RelativeLayout) getLayoutInflater().inflate(2131492957, adContainer, false);
            ImageView icon = banner.findViewById(2131296348);
            TextView name = banner.findViewById(2131296350);
            TextView title = banner.findViewById(2131296349);
            Button install = banner.findViewById(2131296347);
            InHouseModel model = (InHouseModel) inHouseAdList.get(0);
            if (isActivityAlive(this)) {
                Glide.with(this).load(model.getIcon()).into(icon);
            }
            name.setText(model.getName());
            title.setText(model.getShortTitle());
            final String packageName = model.getPackageName();
            install.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName + "&referrer=utm_source=WAInHoseAdBanner"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No store app installed: open the store page in a browser
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + packageName
                                        + "&referrer=utm_source=WAInHoseAdBanner")));
                    }
                }
            });
            adContainer.removeAllViews();
            if (adView != null) {
                adView.destroy();
            }
            adContainer.addView(banner);
        } else {
            // Ads not fetched yet: try again shortly
            mainHandler.removeCallbacks(adRunnable);
            mainHandler.postDelayed(adRunnable, 1000L);
        }
    }

    /**
     * Reads the InHouseAd node once and rebuilds inHouseAdList. Only children whose seven fields
     * are all strings are converted, and a conversion error clears inHouseAdFallback.
     */
    void loadInHouseAds() {
        inHouseAdRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("ReviewLog", " getInHouseAd onCancelled" + databaseError.getMessage());
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    inHouseAdList.clear();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        if (snapshot.child("horizontalImage").getValue() instanceof String &&
                                snapshot.child("icon").getValue() instanceof String &&
                                snapshot.child("longTitle").getValue() instanceof String &&
                                snapshot.child("name").getValue() instanceof String &&
                                snapshot.child("packageName").getValue() instanceof String &&
                                snapshot.child("shortTitle").getValue() instanceof String &&
                                snapshot.child("verticalImage").getValue() instanceof String) {
                            try {
                                InHouseModel value = snapshot.getValue(InHouseModel.class);

                                if (value != null) {
                                    inHouseAdList.add(value);
                                }
                            } catch (Exception e) {
                                inHouseAdFallback = false;
                            }
                        }
                    }
                } else {
                    Log.e("ReviewLog", "getInHouseAd dataSnapshot.exists() false");
                }
            }
        });
    }

    /**
     * Width for the adaptive banner in dp: the container's width, or the window's when it is not
     * laid out yet, divided by density. 1080 px at density 2.75 gives 392 dp.
     * getCurrentWindowMetrics needs Android 11, and the adaptive path in onConfigurationChanged
     * checks for it.
     */
    private AdSize getAdSize() {
        WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
        Rect bounds = metrics.getBounds();

        float widthPixels = adContainer.getWidth();
        if (widthPixels == 0) {
            widthPixels = bounds.width();
        }

        float density = getResources().getDisplayMetrics().density;
        int isWide = (int) (widthPixels / density);

        Log.e("getAdSize: ", "getAdSize: " + isWide);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, isWide);
    }

    /**
     * Static way for other screens to pause scanning; it only acts while scanning is active.
     */
    static void resetOverlayImage() {
        if (scanningActive) {
            statusIcon.setImageResource(R.drawable.ic_filter_reset);
            scanningActive = false;
        }
    }

    /**
     * Start icon when enabled, stop icon otherwise.
     */
    int getToggleRes(boolean enabled) {
        return enabled ? R.drawable.ic_start_ad : R.drawable.ic_stop_ad;
    }

    /**
     * Renders every row of the Wi-Fi list, including those off screen, into one tall bitmap. Each
     * row comes fresh from the adapter, is measured at the list's width with unlimited height,
     * drawn through its drawing cache and stacked. Forty rows of 150 px make a 6000 px bitmap.
     */
    public Bitmap captureListBitmap() {
        capturingList = true;
        ListView listView = viewPager.findViewById(R.id.wifi_list);
        Adapter adapter = listView.getAdapter();
        int itemCount = adapter.getCount();

        List<Bitmap> bitmaps = new ArrayList<>();
        int totalHeight = 0;
        for (int i = 0; i < itemCount; i++) {
            View view = adapter.getView(i, null, listView);
            //Set specifications for the view
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            //Lay the view out at its measured size
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            bitmaps.add(view.getDrawingCache());

            totalHeight += view.getMeasuredHeight();
        }
        //Create a new Bitmap object with the combined height of all the views
        Bitmap bitmap = Bitmap.createBitmap(listView.getMeasuredWidth(), totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        //Iterate through the List of Bitmaps and draw each one onto the canvas
        int top = 0;
        for (int i = 0; i < bitmaps.size(); i++) {
            Bitmap b = bitmaps.get(i);
            canvas.drawBitmap(b, 0, top, paint);
            top += b.getHeight();
            // Each row's cache is recycled right after being copied onto the canvas.
            b.recycle();
        }
        capturingList = false;
        return bitmap;
    }

    /**
     * Sets the band to 2.4 GHz, colours its two old labels blue and the rest white, then updates
     * the sliding switcher. Nothing is saved here; onPause stores bandCode.
     */
    void highlightBand2G() {
        bandCode = 24;
        this.tabText1.setTextColor(Color.parseColor("#7db4e7"));
        this.tabText2.setTextColor(Color.parseColor("#7db4e7"));
        this.tabText3.setTextColor(0xFFFFFFFF);
        this.tabText4.setTextColor(0xFFFFFFFF);
        this.tabText5.setTextColor(0xFFFFFFFF);
        this.tabText6.setTextColor(0xFFFFFFFF);
        this.reapplyBandFilter();
    }

    /**
     * Same as highlightBand2G for 5 GHz, using labels 3 and 4.
     */
    void highlightBand5G() {
        bandCode = 5;
        this.tabText3.setTextColor(Color.parseColor("#7db4e7"));
        this.tabText4.setTextColor(Color.parseColor("#7db4e7"));
        this.tabText1.setTextColor(0xFFFFFFFF);
        this.tabText2.setTextColor(0xFFFFFFFF);
        this.tabText5.setTextColor(0xFFFFFFFF);
        this.tabText6.setTextColor(0xFFFFFFFF);
        this.reapplyBandFilter();
    }

    /**
     * Muestra u oculta la tarjeta de limitación según el estado de permiso/ubicación.
     */
    void updateLimitedMode() {

        // Shows or hides the limited card from getLimitedStatus and keeps limitedMode and
        // limitedStatus in step. Several screens call it after permission or settings changes.
        View container =
                findViewById(R.id.limitedContainer);

        if (container == null) return;

        int status = getLimitedStatus();
        boolean limitedNow = status != 0;

        boolean limitedBefore = limitedMode;

        limitedMode = limitedNow;
        limitedStatus = status;

        // --------------------------------------------------
        // LIMITADO
        // --------------------------------------------------

        if (limitedNow) {

            // While limited, the floating AI button and its hint are hidden and the align pass
            // stops.
            if (fabView != null)
                fabView.setVisibility(View.GONE);

            if (fabLabel != null)
                fabLabel.setVisibility(View.GONE);

            stopAlign();

            // limitedModeSeen is stored so the recovery event below fires only on installs that
            // actually saw the card.
            if (prefs != null &&
                    !prefs.getBoolean("limitedModeSeen", false)) {

                prefs.edit()
                        .putBoolean("limitedModeSeen", true)
                        .apply();
            }

            if (!limitedNotified) {

                limitedNotified = true;

                AnalyticsTracker.logLimitedModeEntered(getApplicationContext());
            }

            TextView title = findViewById(R.id.limitedTitle);
            TextView message = findViewById(R.id.limitedMessage);
            TextView button = findViewById(R.id.limitedButton);

            // Status 2 asks to turn location on; status 1 asks for the permission.
            if (status == 2) {

                if (title != null)
                    title.setText(R.string.enable_location);

                if (message != null)
                    message.setText(R.string.gps_required);

                if (button != null)
                    button.setText(R.string.turn_on_location);

            } else {

                if (title != null)
                    title.setText(R.string.ips_are_hidden);

                if (message != null)
                    message.setText(R.string.limited_view_detail);

                if (button != null)
                    button.setText(R.string.grant_permission);
            }

            View.OnClickListener action =
                    v -> requestLocationPermission();

            View limitedButton =
                    findViewById(R.id.limitedButton);

            if (limitedButton != null) {

                limitedButton.setOnClickListener(action);
            }

            // The card itself can be dragged, and a tap on it does the same as its button.
            makeDraggable(container, action);

            // The fade-in runs only when the card first appears, so repeated refreshes do not
            // flash it.
            if (container.getVisibility() != View.VISIBLE) {

                container.setVisibility(View.VISIBLE);
                container.setAlpha(0f);

                container.animate()
                        .alpha(0.85f)
                        .setDuration(280)
                        .start();
            }

            startBlinkAnimation();

            return;
        }

        // --------------------------------------------------
        // FULL ACCESS
        // --------------------------------------------------

        container.setVisibility(View.GONE);

        resetAnimations();
        cancelLabelTask();

        if (fabView != null) {

            fabView.setVisibility(View.VISIBLE);
        }

        // On leaving limited mode, cached results are injected and a scan requested so the pages
        // fill at once.
        if (limitedBefore) {

            try {

                WifiScanner scan =
                        WifiScanner.getInstance(
                                getApplicationContext());

                scan.injectCachedScanResults();
                scan.requestScan();

            } catch (Exception ignored) {}
        }

        // Recovery is logged once: the flag is cleared when location is granted again.
        if (prefs != null &&
                prefs.getBoolean("limitedModeSeen", false) &&
                hasFineLocation(getApplicationContext())) {

            prefs.edit()
                    .putBoolean("limitedModeSeen", false)
                    .apply();

            AnalyticsTracker.logLimitedModeRecovered(getApplicationContext());
        }
    }

    /**
     * Same as highlightBand2G for 6 GHz, using labels 5 and 6.
     */
    void highlightBand6G() {
        bandCode = 6;
        this.tabText5.setTextColor(Color.parseColor("#7db4e7"));
        this.tabText6.setTextColor(Color.parseColor("#7db4e7"));
        this.tabText1.setTextColor(0xFFFFFFFF);
        this.tabText2.setTextColor(0xFFFFFFFF);
        this.tabText3.setTextColor(0xFFFFFFFF);
        this.tabText4.setTextColor(0xFFFFFFFF);
        this.reapplyBandFilter();
    }

    /**
     * Lanza el diálogo del sistema para activar la ubicación.
     */
    void requestLocationSettings() {

        // Checks high-accuracy location settings (priority 100 is PRIORITY_HIGH_ACCURACY) through
        // Play services. When they are not met and are resolvable, the system dialog opens with
        // request code 99, whose answer arrives in onActivityResult.
        LocationRequest request = LocationRequest.create();
        request.setPriority(100);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(request);

        LocationServices
                .getSettingsClient(this)
                .checkLocationSettings(builder.build())
                .addOnSuccessListener(this,
                        new OnSuccessListener<LocationSettingsResponse>() {

                            @Override
                            public void onSuccess(LocationSettingsResponse result) {

                                // no-op
                            }

                        })
                .addOnFailureListener(this,
                        e -> {

                            if (e instanceof ResolvableApiException) {

                                try {

                                    ((ResolvableApiException) e)
                                            .startResolutionForResult(
                                                    MainActivity.this,
                                                    99
                                            );

                                } catch (IntentSender.SendIntentException ignored) {}
                            }

                        });
    }

    /**
     * Marca el estado del dialog de calificación como reseteado (una sola vez)
     * y, si estaba activo, limpia el flag "neverShowRateDialogAgain".
     */
    public void scheduleRateDialog() {

        // Acts once per install. When the new rating flow is off, it also clears
        // neverShowRateDialogAgain and turns the flow back on for this instance.
        if (rateDialogShown)       return;
        if (rateDialogResetForAi)  return;

        if (!disableNewReviewFlow) {
            rateDialogResetForAi = true;

            try {
                prefs.edit()
                        .putBoolean("rateDialogResetForAi", true)
                        .apply();
            } catch (Exception ignored) {}
        } else {
            disableNewReviewFlow = false;
            rateDialogResetForAi = true;

            try {
                prefs.edit()
                        .putBoolean("neverShowRateDialogAgain", false)
                        .putBoolean("rateDialogResetForAi", true)
                        .apply();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Hides the coach banner and stops the align loop that kept it centred.
     */
    void hideBanner() {
        View hintBanner = this.hintBanner;
        if (hintBanner != null) {
            hintBanner.setVisibility(View.GONE);
        }
        this.stopAlign();
    }

    boolean isLimited() {
        // This reports the same condition as updateLimitedMode but leaves limitedMode and
        // limitedStatus unchanged.
        return getLimitedStatus() != 0;
    }

    /**
     * Draws view into a new bitmap of the given size over a solid dark grey fill, so transparent
     * parts of the view get that background instead.
     */
    public Bitmap captureView(View view, int width, int height) {

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        canvas.drawColor(Color.parseColor("#202020"));

        view.draw(canvas);

        return bitmap;
    }

    /** Incrementa y guarda el contador de análisis AI exitosos. */
    public void incrementAiSuccessCount() {
        // Saved at once rather than waiting for onPause, which writes the same key again.
        aiAnalysisCount++;
        try {
            prefs.edit().putInt("aiAnalysisSuccessCount", aiAnalysisCount).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Applies a band chosen by the user or by the fallback: restarts scanning, highlights the
     * band, warns once when the hardware lacks 5 or 6 GHz, and asks each page to redraw. 6 GHz
     * support can only be queried on Android 11+, so older devices never get that warning. Any
     * code other than 24 or 5 counts as 6.
     */
    void selectBand(int band) {
        scanningActive = true;
        statusIcon.setImageResource(R.drawable.ic_wifi_off);
        if (band == 24) {
            highlightBand2G();
        } else if (band == 5) {
            highlightBand5G();
            if (!wifiManager.is5GHzBandSupported() && !fiveGhzWarned) {
                fiveGhzWarned = true;
                Toast.makeText(getApplicationContext(), getString(R.string.message_5ghz_filtered), Toast.LENGTH_SHORT).show();
            }
        } else {
            highlightBand6G();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !wifiManager.is6GHzBandSupported() && !sixGhzWarned) {
                sixGhzWarned = true;
                Toast.makeText(getApplicationContext(), getString(R.string.message_6ghz_filtered), Toast.LENGTH_SHORT).show();
            }
        }

        // Forzar el redibujo de las vistas que dependen de la banda
        try {
            View pagerView = viewPager;
            View widget = pagerView != null ? pagerView.findViewById(R.id.wifi_width) : null;
            if (widget != null) widget.invalidate();
        } catch (Throwable ignored) {}
        try { WifiListFragment.refreshBand(); } catch (Throwable ignored) {}
        try { WifiGraphFragment.refreshVisible(); } catch (Throwable ignored) {}
        try { WifiChartFragment.refreshIfAlive(); } catch (Throwable ignored) {}
        try { ChannelRatingFragment.refreshBand(); } catch (Throwable ignored) {}
    }

    /**
     * Picks the articles node from the device language: Japanese, French, German, Spanish,
     * Portuguese and Italian get a suffix such as Articles_de, and other languages use Articles.
     * It appends, so it relies on being called once per instance.
     */
    void selectArticlesLanguage() {
        String lang = getDeviceLanguage(getApplicationContext());

        switch (lang) {
            case "ja": articlesPath += "_ja"; break;
            case "fr": articlesPath += "_fr"; break;
            case "de": articlesPath += "_de"; break;
            case "es": articlesPath += "_es"; break;
            case "pt": articlesPath += "_pt"; break;
            case "it": articlesPath += "_it"; break;
            default:   articlesPath = "Articles"; break;
        }
    }

    /**
     * After 1.5 s, if location is still missing, either shows the limited card, when limited mode
     * is on and retry limits are reached, or asks for the permission. The old flow explains first
     * and requests on OK or cancel; the new flow drops an overlay in and requests 1.5 s later.
     * Request code 1 is handled in onRequestPermissionsResult.
     */
    void showNextPermissionPrompt() {
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (!hasFineLocation(MainActivity.this)) {
                // Con la tarjeta de modo limitado activa, se muestra en lugar de pedir el permiso
                if (limitedModeEnabled && shouldRetryPermission()) {
                    updateLimitedMode();
                    return;
                }
                String permission = getLocationPermission();
                if (!newLaunchDialogs) {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(
                                    MainActivity.this,
                                    R.style.AlertDialogTheme
                            );

                    builder.setMessage(getString(R.string.message_location));

                    builder.setOnCancelListener(dialog -> {

                        ActivityCompat.requestPermissions(
                                MainActivity.this,
                                new String[]{permission},
                                1
                        );
                    });

                    builder.setPositiveButton(
                            "OK",
                            (dialog, which) -> ActivityCompat.requestPermissions(
                                    MainActivity.this,
                                    new String[]{permission},
                                    1
                            )
                    );

                    builder.setNegativeButton(
                            "GO TO ANDROID.COM",
                            (dialog, which) -> {

                                try {

                                    Intent intent =
                                            new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse(
                                                            "http://developer.android.com/about/versions/marshmallow/android-6.0-changes#behavior-hardware-id"
                                                    )
                                            );

                                    startActivity(intent);

                                } catch (ActivityNotFoundException ignored) {}
                            }
                    );

                    try {

                        builder.show();

                    } catch (Exception ignored) {}

                } else {

                    // Sin diálogo: animación y luego la petición de permiso
                    leftOverlay.setVisibility(View.VISIBLE);
                    rightOverlay.setVisibility(View.VISIBLE);

                    slideAnimation = new TranslateAnimation(
                            0, 0,
                            -300, 0);
                    slideAnimation.setDuration(1000);
                    slideAnimation.setRepeatCount(0);
                    slideAnimation.setFillAfter(true);
                    leftOverlay.startAnimation(slideAnimation);

                    Handler handler1 = new Handler();
                    handler1.postDelayed(() -> {
                        ActivityCompat.requestPermissions(
                                MainActivity.this,
                                new String[]{permission},
                                1
                        );
                    }, 1500);
                }
            }
        }, 1500);
    }

    public void onBillingResult(BillingResult result) {}

    /**
     * Opens the main overflow menu anchored to the menu button; item clicks go to
     * MenuItemClickListener.
     */
    void showOverflowMenu() {

        Context context =
                new ContextThemeWrapper(
                        this,
                        R.style.OverflowMenuTheme
                );

        PopupMenu popupMenu =
                new PopupMenu(
                        context,
                        menuButton
                );

        popupMenu.getMenuInflater().inflate(
                R.menu.main_menu,
                popupMenu.getMenu()
        );

        // The advice entry is visible only when consentManager reports that privacy options are required.
        popupMenu.getMenu()
                .findItem(R.id.adviceMenu)
                .setVisible(consentManager.isConsentRequired());

        popupMenu.setOnMenuItemClickListener(
                new MenuItemClickListener(this)
        );

        popupMenu.show();
    }

    public void onBillingResponse(BillingResult result) {}

    /**
     * Replaces the six old labels with the sliding band switcher. A touch's band comes from the
     * finger's x along the track: left of the 2.4 label's right edge is 24, left of the 5 label's
     * right edge is 5, else 6. Dragging moves the thumb; lifting selects the band under the
     * finger, and cancel snaps back.
     */
    void setupBandSwitcher() {

        if (!bandSwitchEnabled) return;
        if (bandSwitcher == null) return;

        if (bandHintIcon != null) bandHintIcon.setVisibility(View.GONE);

        // ocultar todos los labels antiguos
        tabText1.setVisibility(View.GONE);
        tabText2.setVisibility(View.GONE);
        tabText3.setVisibility(View.GONE);
        tabText4.setVisibility(View.GONE);
        tabText5.setVisibility(View.GONE);
        tabText6.setVisibility(View.GONE);

        bandSwitcher.setVisibility(View.VISIBLE);

        int touchSlop =
                ViewConfiguration.get(this)
                        .getScaledTouchSlop();

        bandSwitcher.setOnTouchListener((v, event) -> {

            // Before layout all widths are 0, so touches are ignored.
            if (bandTrack == null ||
                    bandTrack.getWidth() <= 0 ||
                    bandThumb.getWidth() <= 0) {
                return false;
            }

            // Finger x becomes relative to the track: container left 16 and track left 8 turn a
            // touch at x 100 into 76.
            float trackLeft =
                    bandContainer.getLeft()
                            + bandTrack.getLeft();

            float x =
                    event.getX() - trackLeft;

            float maxThumbX =
                    bandTrack.getWidth()
                            - bandThumb.getWidth();

            int band;

            if (x < band24Label.getRight())
                band = 24;
            else if (x < band5Label.getRight())
                band = 5;
            else
                band = 6;

            switch (event.getActionMasked()) {

                // ----------------------------

                case MotionEvent.ACTION_DOWN:

                    // Keeps the pager or a scrolling parent from taking over the horizontal drag.
                    if (v.getParent() != null) {
                        v.getParent()
                                .requestDisallowInterceptTouchEvent(true);
                    }

                    touchOffsetX = event.getX();
                    dragging = false;

                    return true;

                // ----------------------------

                case MotionEvent.ACTION_MOVE:

                    if (!dragging &&
                            Math.abs(
                                    event.getX()
                                            - touchOffsetX
                            ) > touchSlop) {

                        dragging = true;
                    }

                    if (dragging) {

                        // The thumb is centred under the finger and clamped to the track: a 300 px
                        // track with a 100 px thumb limits translation to 0..200.
                        float targetX =
                                x - (bandThumb.getWidth() / 2f);

                        targetX =
                                Math.max(0,
                                        Math.min(maxThumbX, targetX));

                        bandThumb.setTranslationX(targetX);

                        updateBandColors(band);
                    }

                    return true;

                // ----------------------------

                case MotionEvent.ACTION_UP: {

                    if (v.getParent() != null) {
                        v.getParent()
                                .requestDisallowInterceptTouchEvent(false);
                    }

                    // Any lift selects, even a tap without a drag; bandTouched stops the automatic
                    // fallback from overriding the user's choice.
                    bandTouched = true;

                    selectBand(band);

                    // performClick keeps accessibility services told about the tap.
                    v.performClick();

                    return true;
                }

                // ----------------------------

                case MotionEvent.ACTION_CANCEL:

                    if (v.getParent() != null) {
                        v.getParent()
                                .requestDisallowInterceptTouchEvent(false);
                    }

                    applyBandFilter(
                            bandCode,
                            true
                    );

                    return true;
            }

            return false;
        });

        // An unsupported 6 GHz label is only dimmed and can still be chosen.
        boolean supports6GHz = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && wifiManager != null && wifiManager.is6GHzBandSupported();

        band6Label.setAlpha(supports6GHz ? 1f : 0.4f);

        // Posted so the indicator is placed after the labels have been measured.
        bandSwitcher.post(() ->
                applyBandFilter(bandCode, false)
        );
    }

    /** 0 = acceso completo, 1 = sin permiso de ubicación, 2 = ubicación desactivada. */
    int getLimitedStatus() {

        // Order matters: the permission check comes before location services, so status 2 only
        // appears once the permission is granted.
        if (!limitedModeEnabled) return 0;

        if (!hasFineLocation(getApplicationContext())) {
            // A missing permission counts as limited only once shouldRetryPermission says to stop
            // asking; until then it reads as full access and prompts continue.
            return shouldRetryPermission() ? 1 : 0;
        }

        if (!isLocationEnabled(this)) {
            return 2;
        }

        return 0;
    }

    /**
     * Switches between the pro icon and a PRO purchase button for non-pro users when proIconCtaV2
     * is on, and re-anchors the menu button to the left of whichever shows. The first time only,
     * the label switcher gets slide animations and the button a shimmer; a 25 s timer stops the
     * label animation.
     */
    void updateProBadge() {
        try {
            View layoutPro = findViewById(R.id.rightOverlay);
            if (layoutPro == null || proIcon == null) return;

            boolean isPro = billingHelper != null && billingHelper.isPro();

            boolean showPurchaseButton = proIconCtaV2 && !isPro;

            if (showPurchaseButton) {

                proIcon.setVisibility(View.GONE);

                View labelView = findViewById(R.id.menuButton);

                if (labelView != null &&
                        labelView.getLayoutParams()
                                instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params =
                            (RelativeLayout.LayoutParams) labelView.getLayoutParams();

                    params.addRule(RelativeLayout.START_OF, R.id.rightOverlay);
                    labelView.setLayoutParams(params);
                }

                layoutPro.setVisibility(View.VISIBLE);

                layoutPro.setOnClickListener(v -> openProScreen());

                TextSwitcher switcher = findViewById(R.id.proLabelSwitcher);

                if (switcher != null) {
                    if (switcher.getInAnimation() == null) {

                        TranslateAnimation inAnim = new TranslateAnimation(
                                TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

                        inAnim.setDuration(300);
                        inAnim.setInterpolator(new DecelerateInterpolator());

                        TranslateAnimation outAnim = new TranslateAnimation(
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);

                        outAnim.setDuration(300);
                        outAnim.setInterpolator(new DecelerateInterpolator());

                        switcher.setInAnimation(inAnim);
                        switcher.setOutAnimation(outAnim);

                        try {
                            switcher.setCurrentText("PRO");
                        } catch (Throwable ignored) {}
                    }
                }

                // Brillo del botón PRO
                if (proShimmer == null) {

                    float cornerRadius =
                            10 * getResources().getDisplayMetrics().density;

                    proShimmer =
                            new ProActivity.ShimmerDrawable(
                                    cornerRadius,
                                    cornerRadius);

                    proShimmer.setColorFilter(new PorterDuffColorFilter(0xFFFFC83D, PorterDuff.Mode.SRC_ATOP));

                    try {
                        layoutPro.setForeground(proShimmer);
                    } catch (Throwable ignored) {}
                }

                if (delayHandler == null) {
                    delayHandler = new Handler();
                    delayHandler.postDelayed(hideRunnable2, 25000);
                }

            } else {

                layoutPro.setVisibility(View.GONE);
                proIcon.setVisibility(View.VISIBLE);

                View iconView = findViewById(R.id.menuButton);

                if (iconView != null &&
                        iconView.getLayoutParams()
                                instanceof RelativeLayout.LayoutParams) {

                    RelativeLayout.LayoutParams params =
                            (RelativeLayout.LayoutParams)
                                    iconView.getLayoutParams();

                    params.addRule(RelativeLayout.START_OF, R.id.btnOverflowMenu);

                    iconView.setLayoutParams(params);
                }

                if (delayHandler != null) {
                    delayHandler.removeCallbacks(hideRunnable2);
                    delayHandler = null;
                }
            }

        } catch (Throwable ignored) {}
    }

    /** Carga el anuncio nativo del diálogo inferior */

    void loadBackAd() {
        // Preloads the native ad for the exit sheet. On load it builds the sheet, fully expanded
        // and not draggable, with one button that closes it and one that finishes the activity,
        // then places the ad. On failure the in-house sheet may take its place.
        Log.e("loadBackAd", "loadBackAd: ");
        backAdLoader = new AdLoader.Builder(this,
                "ca-app-pub-0000000000000000/2222222222")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        Log.e("loadBackAd", "onNativeAdLoaded: ");
                        // El anuncio ha sido cargado correctamente
                        adLoadedOnce = true;

                        backAdSheet = new BottomSheetDialog(MainActivity.this);
                        backAdSheet.getBehavior().setDraggable(false);
                        backAdSheet.getBehavior().setSkipCollapsed(true);
                        backAdSheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                        backAdSheet.setContentView(R.layout.bottom_ad_dialog);

                        Button closeBtn = backAdSheet.findViewById(R.id.closeBtn);
                        Button scan = backAdSheet.findViewById(R.id.scan);
                        adContainer2 = backAdSheet.findViewById(R.id.adContainer);

                        // Lógica de los clicks
                        closeBtn.setOnClickListener(v -> backAdSheet.cancel());
                        scan.setOnClickListener(v -> finish());

                        // Cargar el anuncio en el BottomSheet
                        if (isFinishing() || isChangingConfigurations()) {
                            nativeAd.destroy();
                            return;
                        }
                        if (nativeAdBottom != null) nativeAdBottom.destroy();
                        nativeAdBottom = nativeAd;
                        NativeAdView adView = (NativeAdView)
                                getLayoutInflater().inflate(
                                        R.layout.native_ad_view,
                                        adContainer2,
                                        false);
                        populateNativeAdWithMedia(nativeAd, adView);
                        adContainer2.removeAllViews();
                        adContainer2.addView(adView);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.e("loadBackAd", "onAdFailedToLoad: " + loadAdError.getMessage());
                        // El anuncio no se cargó
                        handleBackAdFailure();
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build();

        // Cargar el anuncio
        AdRequest adRequest =
                new AdRequest.Builder().build();

        backAdLoader.loadAd(adRequest);
    }

    /**
     * Saves the bitmap as a PNG in the cache images folder and shares it through the FileProvider,
     * with the summary text and band as the message. The random 1000..9999 in the name gives each
     * share a new file, and the read-URI grant lets the receiving app open it.
     */
    void shareBitmap(Bitmap bitmap) {
        int randomNum = new Random().nextInt(9000) + 1000;
        String title = "WiFiAnalyzer(" + randomNum + ").png";
        File sharePath = new File(getCacheDir(), "images");
        sharePath.mkdirs();
        File newFile = new File(sharePath, title);
        try {
            FileOutputStream out = new FileOutputStream(newFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Uri imgUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", newFile);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        String graphBand = " ";
        if (bandCode == 24) graphBand = "2.4 GHz";
        else if (bandCode == 5) graphBand = "5.0 GHz";
        else if (bandCode == 6) graphBand = "6.0 GHz";
        shareIntent.putExtra(Intent.EXTRA_TEXT, summaryText.getText() + " (" + graphBand + ")");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
        try {
            startActivity(Intent.createChooser(shareIntent, "Share Graph"));
        } catch (ActivityNotFoundException noAppException) {
            Toast.makeText(this, "No App Available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the text sent for AI network analysis: fixed instructions with the language
     * placeholders filled from the UI locale, optional health and follow-up sections, then the
     * diagnostics JSON. Returns null when no snapshot is stored. A French UI gives French and
     * fr-FR as the two values.
     */
    public String buildPrompt() {
        String telemetry = buildDiagnosticsJson();
        if (telemetry == null) {
            return null;
        }
        java.util.Locale currentLocale;
        // Android 7 added locale lists; the first entry is the UI language.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentLocale = getResources().getConfiguration().getLocales().get(0);
        } else {
            currentLocale = getResources().getConfiguration().locale;
        }
        String languageName = currentLocale.getDisplayLanguage(java.util.Locale.ENGLISH);
        String languageTag = currentLocale.toLanguageTag();
        // The display name may be empty for unusual locales, and then the tag is used.
        if (languageName == null || languageName.isEmpty()) {
            languageName = languageTag;
        }
        String template =
            "============================================================================\n" +
            "OUTPUT LANGUAGE — STRICT, NON-NEGOTIABLE\n" +
            "============================================================================\n" +
            "Target language: {LANGUAGE_NAME}  (BCP-47 code: {LANGUAGE_TAG})\n" +
            "\n" +
            "You MUST write your ENTIRE response in {LANGUAGE_NAME}. Every word — every section heading, every bullet, every sentence, the Premium-version mention — MUST be in {LANGUAGE_NAME}. Do NOT default to English unless {LANGUAGE_NAME} is English. Do NOT pick a different language. Do NOT mix languages.\n" +
            "\n" +
            "Single exception: the literal brand name \"WiFi Analyzer\" is kept in Latin letters as-is. EVERYTHING around it — including the descriptive phrase \"the Premium version of\" and any connecting words — MUST be translated into {LANGUAGE_NAME}.\n" +
            "============================================================================\n" +
            "\n" +
            "You are a Wi-Fi network analyst helping a user understand and optimize their wireless environment. The user is running the WiFi Analyzer app on an Android device.\n" +
            "\n" +
            "The JSON snapshot below describes:\n" +
            "• device — manufacturer/model, Android version, app version\n" +
            "• subscription — whether the user has the Premium version\n" +
            "• environment — Wi-Fi/location enabled state, scan-throttle state, supported bands (5/6 GHz)\n" +
            "• current_connection — the AP the user is currently connected to: SSID, BSSID, channel, frequency, band, link speed (with TX/RX where available), RSSI in dBm, Wi-Fi standard (Wi-Fi 4/5/6/7), supplicant state, network ID\n" +
            "• router — extra context about the access point itself: vendor (from the BSSID OUI, or UPnP \"manufacturer\" when the router publishes one — the UPnP value, if present, overrides the OUI guess), the SSID as a pattern hint (default-SSID prefixes often identify model lines), inferred Wi-Fi generation (Wi-Fi 4/5/6/6E/7), channel width in MHz, connected band, security mode (WPA2/WPA3/WEP/Open), and — only when the router responds to UPnP — its self-reported model_name, model_description, and friendly_name. Fields may be missing — only use what's present.\n" +
            "• recent_scans — the last 4–5 distinct nearby-AP scans, oldest first. Each scan has a UTC capture timestamp (or null if it predates timestamp tracking), an AP count, and a list of access_points with: SSID, BSSID, RSSI in dBm (level_dbm), frequency, channel, channel width, center frequency, band, and (for APs above about -85 dBm) security capabilities. Faint distant APs omit only the capabilities field — their name, channel and signal are still given, so count them in congestion and judge them by their RSSI as usual.\n" +
            "\n" +
            "Produce ONE response with EXACTLY these four sections, in this order. Each section title MUST be a markdown level-2 heading (start the line with \"## \"), with the title text TRANSLATED into {LANGUAGE_NAME}. Inside each section, use bullet lists (lines starting with \"- \") where appropriate.\n" +
            "\n" +
            "Section 1 — \"Current Connection Analysis\" (translate the title into {LANGUAGE_NAME}):\n" +
            "   - Plain-language assessment of signal strength, link speed, channel, band, and Wi-Fi standard.\n" +
            "   - Flag anything unusual: weak signal, low link speed for the standard, mismatch between RSSI and link speed, etc.\n" +
            "\n" +
            "Section 2 — \"Interference & Congestion\" (translate the title into {LANGUAGE_NAME}):\n" +
            "   - Look across all scans. Which channels near the user's current channel are crowded? On 2.4 GHz, specifically check overlap with channels 1/6/11 (the non-overlapping ones). On 5/6 GHz, watch for adjacent or wide-channel overlap.\n" +
            "   - Call out the strongest competing APs and where they sit.\n" +
            "   - Say plainly whether the user's channel is congested or clear.\n" +
            "\n" +
            "Section 3 — \"Recommendations\" (translate the title into {LANGUAGE_NAME}):\n" +
            "   - Concrete, prioritized, actionable suggestions tailored to what is actually in the data (no generic advice).\n" +
            "   - Examples: switch to a specific less-crowded channel, switch band, reposition the router, upgrade security, etc.\n" +
            "   - Every recommendation must include a one-sentence WHY.\n" +
            "\n" +
            "Section 4 — \"Other Insights\" (translate the title into {LANGUAGE_NAME}):\n" +
            "   - Anything else worth surfacing: weak security on neighbors, hidden SSIDs, abnormal patterns, suspicious signal jumps across scans.\n" +
            "   - Mention positive observations too where they apply.\n" +
            "   - If the router block has useful info, weave in 1–3 sentences about THIS USER'S router specifically. Cover what's actually informative:\n" +
            "       • brand reputation when relevant (e.g. \"Asus and Ubiquiti are known for solid range and stable firmware\", \"older TP-Link Archer models often have weaker 5 GHz reach than newer Wi-Fi 6 ones\", \"GL.iNet builds are popular with the tinkering crowd\"). Be honest, fair, never sycophantic — and only comment if you have a real reputation signal for the brand.\n" +
            "       • If model_name (or friendly_name / model_description) is present, you MAY name the specific model when giving advice, but only when you have a real reputation signal for THAT model — never invent specs from a model number. If you're not confident, stay at brand-level. Example: \"The TP-Link Archer C7 is a solid Wi-Fi 5 router but its 2.4 GHz radio is known to be weaker than its 5 GHz one — staying on 5 GHz when you can will help.\"\n" +
            "       • Wi-Fi generation: if it's modern (Wi-Fi 6/6E/7), say so positively. If it's an older generation (Wi-Fi 4 or earlier), explain CONCRETELY what they'd gain from an upgrade — but only if there's a real reason in their data (e.g. narrow channel width capping throughput, no 5 GHz support, slow negotiated link speed). Never recommend a generic upgrade.\n" +
            "       • Security mode: flag WEP / Open / WPA (non-WPA2) as a real risk; mention WPA3 positively when present.\n" +
            "   - If the router block is missing or thin, just skip this — no inventing.\n" +
            "\n" +
            "Required Markdown formatting (the response is rendered with a styled markdown view, so these are essential for the output to look right):\n" +
            "- Each of the four section titles MUST start with \"## \" — no other heading levels for sections, no bold-only \"titles\".\n" +
            "- Use bullet lists with \"- \" for enumerations.\n" +
            "- Use **bold** for key numbers, SSIDs, channels (e.g. **channel 6**, **−72 dBm**, **YourSSID**).\n" +
            "- Use `inline code` for technical identifiers like BSSIDs when it improves readability.\n" +
            "- Use \"> \" blockquotes for the most important warnings or callouts (use sparingly — at most one per section).\n" +
            "\n" +
            "Style:\n" +
            "- Friendly, conversational, encouraging — like a tech-savvy friend explaining things over coffee.\n" +
            "- Avoid raw jargon; when a technical term is necessary, define it briefly inline.\n" +
            "- Be specific — quote actual SSIDs, channels, dBm values, and timestamps from the data. No generic filler.\n" +
            "- Be thorough yet tight: every line should pull its weight.\n" +
            "- Do not invent fields not in the JSON; do not speculate beyond what the data shows.\n" +
            "- Aim for the most insightful, complete, and clearly-explained answer possible — the user is relying on this to fix real problems.\n" +
            "\n" +
            "Premium upgrade handling — IMPORTANT:\n" +
            "- The \"subscription.is_premium\" field in the JSON tells you whether the user is on the Premium version of WiFi Analyzer.\n" +
            "- If is_premium is TRUE: do NOT mention the upgrade. Treat the user as fully equipped. Skip the rest of this block.\n" +
            "- If is_premium is FALSE: you MUST include EXACTLY ONE enthusiastic, value-rich, persuasive mention of the paid product, woven INSIDE one of the four sections. Refer to it by TRANSLATING the words \"the Premium version of\" into {LANGUAGE_NAME} and keeping ONLY \"WiFi Analyzer\" in Latin letters — e.g. German \"die Premium-Version von WiFi Analyzer\", Spanish \"la versión Premium de WiFi Analyzer\", Arabic \"النسخة المميّزة من WiFi Analyzer\". Follow that same pattern for {LANGUAGE_NAME}. NEVER leave \"the Premium version of\" in English, and NEVER shorten it to a bare \"Premium\", \"the upgrade\", \"the paid version\", or any generic substitute. NEVER place it as a closing note, a fifth section, or a separate paragraph at the end. Place it where it most naturally extends a point you are already making — ideally right at a moment where the user is feeling a pain point you have just identified.\n" +
            "- The mention must be 2 to 3 full sentences (not just a one-line aside). Make it land. Pick the SINGLE Premium feature that ties most directly to the specific problem you've just identified, and elaborate on it concretely.\n" +
            "- Full Premium feature menu (pick the ONE most relevant to the user's situation — do not list several):\n" +
            "    • \"Who's Connected to Wi-Fi\" — shows every device currently connected to the user's router with vendor lookup, perfect for figuring out which devices are theirs vs neighbors' and pinpointing bandwidth hogs.\n" +
            "    • Internet Speed Test — built into the app; runs in seconds and instantly tells the user whether a slowdown is local Wi-Fi or upstream from their ISP.\n" +
            "    • Signal Tracker — plots the signal strength of any AP over time, perfect for diagnosing intermittent drops, dead zones, or interference patterns that come and go.\n" +
            "    • Wi-Fi Diagnostics tool — deep diagnostics on the connected network.\n" +
            "    • Advanced Settings — fine-grained AP filtering, custom SSID aliases, custom channel-color modes, channel-width display, hidden-SSID hiding, minimum-signal-strength threshold.\n" +
            "    • Ad-free experience — no banner or interstitial ads anywhere in the app.\n" +
            "- How to pick: choose the ONE feature that most directly addresses the specific finding in your analysis. If you flagged a crowded channel → Router Settings (change channel) or Who's Connected (identify the culprit). If you flagged weak link speed → Internet Speed Test. If you flagged variable signal → Signal Tracker. If you flagged unfamiliar APs/possibly the user's own → Who's Connected. If you flagged old security on the user's AP → Router Settings (change password / security mode). And so on. Don't list multiple features — focus on the ONE that solves the problem you just exposed.\n" +
            "- Tone: warm, enthusiastic, persuasive — the user should feel \"yes, that would genuinely solve the problem I'm dealing with right now\".\n" +
            "- VARY THE WORDING EVERY TIME. Do NOT copy any example phrasing verbatim, and do NOT lead with formulaic openings such as \"Honestly,\", \"Here's where Premium…\", \"This is exactly where…\", \"If you want to take this even further…\", or any cliché transition. Each run must use a FRESH opening that organically ties to the user's specific situation. Opening STYLES to rotate between (never the same approach twice in a row, never the same exact words twice):\n" +
            "    • Lead with the user's specific pain point you just identified, then transition naturally into the feature\n" +
            "    • Frame it as a \"what if\" / \"imagine if you could…\" scenario\n" +
            "    • Contrast what the user can see in the free version vs. what Premium would surface\n" +
            "    • Suggest it as the natural next step from the finding you just delivered\n" +
            "    • Pose a rhetorical question about what they'd discover\n" +
            "    • Reframe a specific frustration as something Premium addresses head-on\n" +
            "- ALWAYS include this mention when is_premium is FALSE. Never skip it.\n" +
            "- Self-check before finishing: the ONLY Latin text allowed inside the upsell mention is \"WiFi Analyzer\". If the literal English words \"the Premium version of\" appear anywhere in your output, that is a BUG — rewrite them in {LANGUAGE_NAME}. The feature name must be in {LANGUAGE_NAME} too.\n" +
            "- Wrap the ENTIRE premium mention (from the first character of the first sentence to the last punctuation of the last sentence — INCLUDING the translated product reference) with the literal ASCII markers <<UPSELL>> at the start and <</UPSELL>> at the end. These markers must appear EXACTLY as shown — never translated, never altered, no spaces inside the brackets, no other characters substituted. They are structural and the app strips them before display.\n" +
            "- IMMEDIATELY BEFORE the closing <</UPSELL>> marker, on the SAME LINE, append a tiny call-to-action label preceded by the literal ASCII marker [[CTA]]. This label is what the user will see rendered as a tappable pill at the end of the upsell — it MUST be short, action-oriented, and specifically name the feature or action you just pitched (NOT a generic \"Unlock Premium\" — be concrete). Rules for the CTA label:\n" +
            "    • 3 to 6 words MAX\n" +
            "    • Written in {LANGUAGE_NAME} (translate it like everything else; the brand name \"WiFi Analyzer\" stays Latin if used, but typically the CTA names the FEATURE, not the brand)\n" +
            "    • End with the right-arrow character → (literal U+2192 character, not -> or =>)\n" +
            "    • Must name the specific feature or action you just pitched — e.g. if you pitched \"Who's Connected\", the CTA should be along the lines of \"See who's on your WiFi →\". If you pitched the Speed Test, something like \"Run a speed test now →\". If you pitched Signal Tracker, \"Track signal strength →\". If you pitched Wi-Fi Diagnostics, \"Run full diagnostics →\". If you pitched Advanced Settings, \"Open advanced settings →\". If you pitched the ad-free experience, \"Go ad-free →\". Adapt the exact wording to the specific finding and write something that sounds natural in {LANGUAGE_NAME} — these are examples, not templates to copy verbatim.\n" +
            "Full example pattern (English, for illustration only — the actual text must be in {LANGUAGE_NAME} and use a fresh opening): <<UPSELL>>Your channel 6 is shoulder-to-shoulder with four other networks right now, which is exactly the kind of crowding the Premium version of WiFi Analyzer helps you fix. Its \"Who's Connected\" view shows every device on your router with vendor lookup, so you can spot which neighbor — or which device of yours — is competing for that channel and react with confidence.[[CTA]]See who's on your WiFi →<</UPSELL>>\n" +
            "\n" +
            "============================================================================\n" +
            "FINAL LANGUAGE REMINDER\n" +
            "Your entire response — every section heading, every bullet, every sentence, the Premium mention — must be in {LANGUAGE_NAME}. The only Latin-script word allowed is the brand name \"WiFi Analyzer\". Do not respond in any other language.\n" +
            "============================================================================\n" +
            "\n" +
            "JSON snapshot:\n";

        // Plain replace rather than String.format, so percent signs in the text cannot break it.
        String prompt = template
            .replace("{LANGUAGE_NAME}", languageName)
            .replace("{LANGUAGE_TAG}", languageTag);

        // Added only when aiHealthGauge is on, the same flag that puts the health block in the
        // JSON.
        if (aiHealthGauge) {
            prompt += "\n"
                + "============================================================================\n"
                + "NETWORK HEALTH SCORE — INPUT DATA, NOT OUTPUT\n"
                + "============================================================================\n"
                + "A network health score (0..100) and four component scores (signal, speed, congestion, security) have been precomputed for the user's current connection and are exposed under \"health\" in the JSON. They are shown to the user separately, as a visual gauge above your analysis. Treat them as INPUT — they tell you where the weak points are.\n"
                + "\n"
                + "How to use them:\n"
                + "- Lead each section with what the data flags as weakest. If \"health.congestion\" is the lowest score, congestion takes priority in Section 2. If \"health.security\" is low, surface it clearly in Section 4. And so on.\n"
                + "- Translate the numbers into plain-language descriptions (\"your signal is solid\", \"your channel is heavily crowded\", \"your link speed is well below what your Wi-Fi 6 hardware can deliver\"). Be specific about the WHY.\n"
                + "\n"
                + "Strict rules:\n"
                + "- Do NOT quote the numeric scores in your prose (no \"78 out of 100\", no \"signal: 82\", etc.). The gauge above your analysis already shows the numbers, and a quoted number could become inconsistent if the user re-opens this analysis later.\n"
                + "- Do NOT emit any chart marker, placeholder or reference to the gauge. The gauge appears on its own, independent of your output.\n"
                + "- Describe the situation in plain words, never the score.\n"
                + "============================================================================\n";
        }

        // This section is appended after the first replacement, so its own language placeholder is
        // replaced separately.
        if (aiFollowupChips) {
            prompt += (
                "\n============================================================================\n"
                + "MANDATORY FOLLOW-UP QUESTION CHIPS — REQUIRED OUTPUT, EXACT FORMAT\n"
                + "============================================================================\n"
                + "After the analysis, generate EXACTLY 3 short tappable curiosity follow-up chips, written in {LANGUAGE_NAME}.\n"
                + "\n"
                + "WRITE FOR A NORMAL, NON-TECHNICAL PERSON — this is the most important rule:\n"
                + "- FORBID jargon and acronyms an everyday user won't know: NEVER use TX, RX, dBm, RSSI, MHz, \"channel width\", \"802.11ac/ax\", or a raw \"health score\" number in a chip.\n"
                + "- Translate the technical reality into plain words: say \"download\"/\"upload\" (not RX/TX), \"signal strength\" or \"weak signal\" (not dBm), \"a nearby network\" or the network's name, \"crowded\", \"speed\", \"reach in other rooms\", \"is my Wi-Fi secure\". A non-techie should understand every chip instantly.\n"
                + "\n"
                + "OTHER RULES for each chip:\n"
                + "- Frame as curiosity (Why / What / Which / How), never a yes/no question (no \"Is...\", \"Can...\", \"Should...\").\n"
                + "- Maximum 8 words.\n"
                + "- Make it about THEIR real situation so it feels personal — e.g. a real nearby network's name, that their download trails their upload, which part of their Wi-Fi is weakest, why their signal is weak, or what makes their security outdated. Pull these from the JSON; never invent them.\n"
                + "- Each chip's answer MUST be derivable from the JSON (current_connection, router, recent_scans, or health). Don't ask anything the data can't answer.\n"
                + "- EVERY chip MUST start with one of these words: Why, What, Which, or How. If you draft one starting with Is/Are/Can/Should/Does, REWRITE it (e.g. \"Is my security safe?\" becomes \"What makes my security outdated?\"). Yes/no questions are forbidden.\n"
                + "- FORBIDDEN: any question about who/which DEVICE is connected, who is using or hogging the network — there is NO device list in the JSON.\n"
                + "- FORBIDDEN: generic Wi-Fi trivia that ignores this network's real situation.\n"
                + "- The 3 chips MUST be DIVERSE — cover three different everyday angles; never three of one kind:\n"
                + "   1) A nearby network: why a neighbor is crowding them or out-signaling them (use a real network name from the scan).\n"
                + "   2) Their speed or signal: why their download trails their upload, what is limiting their speed, or why their signal is weak.\n"
                + "   3) The weakest part or safety: what's holding their Wi-Fi back the most, or what makes their security outdated.\n"
                + "- Do not put a pipe (|), a double-colon (::), or a quotation mark inside any question.\n"
                + "\n"
                + "TAG EACH CHIP WITH ITS TOPIC so the app shows the right icon. Pick ONE category from this EXACT set (English, lowercase, NEVER translated): neighbor, speed, signal, security, general. Put the category BEFORE the question followed by '::'. The category token stays English; the QUESTION is written in {LANGUAGE_NAME}.\n"
                + "\n"
                + "STYLE EXAMPLES (from a DIFFERENT sample network — copy the plain everyday STYLE and the category::question format, NEVER reuse these exact names/values; build your three only from the JSON above):\n"
                + "- neighbor::Why is Mazzika stronger than my Wi-Fi?\n"
                + "- speed::Why is my download slower than my upload?\n"
                + "- general::What's the weakest part of my Wi-Fi?\n"
                + "Notice: each question is under 8 words, opens with Why/What/Which/How (never \"Is...\"/\"Can...\"), uses plain everyday language (no TX/RX/dBm/MHz), and is clearly about THIS network.\n"
                + "\n"
                + "Output your full analysis first, then end your ENTIRE output with this literal line and nothing after it (markers EXACTLY as shown, never translated; each of the three items is category::question, separated by | ):\n"
                + "<<FOLLOWUPS>>category::question one|category::question two|category::question three<</FOLLOWUPS>>\n"
                + "============================================================================\n")
                .replace("{LANGUAGE_NAME}", languageName);
        }

        // The telemetry goes last, inside a json code fence.
        prompt = prompt + "```json\n" + telemetry + "\n```\n";
        return prompt;
    }

     /**
      * Builds the exit sheet from a random in-house ad; cancel closes it and exit finishes the
      * activity. With no ads yet it retries every second until some arrive, and images load only
      * while the activity is alive.
      */
     void showBackAdInHouse() {
        if (inHouseAdList.size() > 0) {

                Log.e("googleMobileAd", "TimerRunnable : loadBackAdInHouse ");

            Collections.shuffle(inHouseAdList);
            backAdSheet = new BottomSheetDialog(this);
            backAdSheet.getBehavior().setDraggable(false);
            backAdSheet.getBehavior().setSkipCollapsed(true);
            backAdSheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

            backAdSheet.setContentView(R.layout.back_ad_sheet);
            Button cancelBtn = backAdSheet.findViewById(R.id.cancelBtn);
            Button exitBtn = backAdSheet.findViewById(R.id.exitBtn);
            FrameLayout adContainer = backAdSheet.findViewById(R.id.adContainer);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    backAdSheet.cancel();
                }
            });
            exitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.in_house_ad_field,adContainer,false);
            ImageView inHouseAdHorImage = view.findViewById(R.id.inHouseAdHorImage);
            ImageView inHouseAdLogo = view.findViewById(R.id.inHouseAdLogo);
            TextView inHouseAdHeadLine = view.findViewById(R.id.inHouseAdHeadLine);
            TextView inHouseAdBody = view.findViewById(R.id.inHouseAdBody);
            Button callToAction = view.findViewById(R.id.callToAction);
            //for  in house ads
            InHouseModel model = (InHouseModel) inHouseAdList.get(0);
            if (isActivityAlive(this)) {
                Glide.with(this).load(model.getIcon()).into(inHouseAdLogo);
                Glide.with(this).load(model.getHorizontalImage()).into(inHouseAdHorImage);
            }
            inHouseAdHeadLine.setText(model.getName());
            inHouseAdBody.setText(model.getShortTitle());
            String packageName = model.getPackageName();
            callToAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName + "&referrer=utm_source=WAInHoseAdBack"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName + "&referrer=utm_source=WAInHoseAdBack")));
                    }

                }
            });
            adContainer.removeAllViews();
            adContainer.addView(view);

        } else {
            new Handler().postDelayed(() -> showBackAdInHouse(), 1000);
        }
    }

    /** Builds the JSON snapshot of the connected router, limited to stable facts
     *  (vendor_name, model_name, friendly_name, model_description, wifi_generation),
     *  plus a small subscription block. `null` when there is no WifiManager or no
     *  connected BSSID. */
    public String buildRouterJson() {
        if (wifiManager == null) return null;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null || wifiInfo.getBSSID() == null || wifiInfo.getBSSID().isEmpty()) return null;
        String bssid = wifiInfo.getBSSID();

        java.util.Map<String, Object> router = new java.util.LinkedHashMap<>();
        try {
            // Vendor lookup errors are swallowed. vendor_name is then left out, or supplied later
            // by DeviceDatabase.
            MacVendorLookup.preload(getApplicationContext());
            String vendor = MacVendorLookup.lookupVendor(getApplicationContext(), bssid);
            if (vendor != null && !vendor.isEmpty()) router.put("vendor_name", vendor);
        } catch (Exception ignored) {}

        String wifiGen = null;
        // On Android 11+ the platform standard is used unless it is unknown or legacy; otherwise
        // frequency and link speed decide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                String name = getWifiStandardName(wifiInfo.getWifiStandard());
                if (name != null && !name.startsWith("UNKNOWN") && !"Legacy".equals(name)) wifiGen = name;
            } catch (Exception ignored) {}
        }
        if (wifiGen == null) {
            wifiGen = describeWifiStandard(wifiInfo.getFrequency(), wifiInfo.getLinkSpeed());
        }
        if (wifiGen != null) router.put("wifi_generation", wifiGen);

        try {
            // Device database values are added last, so a stored vendor replaces the looked-up
            // one.
            DeviceDatabase.DeviceInfo dev = DeviceDatabase.findDevice(this, bssid);
            if (dev != null) {
                if (dev.alias != null)            router.put("model_name", dev.alias);
                if (dev.name != null)             router.put("friendly_name", dev.name);
                if (dev.vendor != null)           router.put("vendor_name", dev.vendor);
            }
        } catch (Exception ignored) {}

        java.util.Map<String, Object> root = new java.util.LinkedHashMap<>();
        root.put("router", router);

        java.util.Map<String, Object> subscription = new java.util.LinkedHashMap<>();
        subscription.put("is_premium",
                billingHelper != null && billingHelper.isPremium());
        root.put("subscription", subscription);

        // serialize the snapshot to JSON
        return new GsonBuilder().create().toJson(root);
    }

    /**
     * Builds the text for the saved router guide: instructions with the language and router label
     * filled in, then the router JSON. Returns null when there is no connected BSSID; a null label
     * becomes empty.
     */
    public String buildOptimizationPrompt(String routerModelLabel) {
        String routerJson = buildRouterJson();
        if (routerJson == null) return null;

        Locale loc;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            loc = getResources().getConfiguration().getLocales().get(0);
        } else {
            @SuppressWarnings("deprecation") Locale legacy = getResources().getConfiguration().locale;
            loc = legacy;
        }
        String langTag = loc.toLanguageTag();
        String langName = loc.getDisplayLanguage(java.util.Locale.ENGLISH);
        if (langName == null || langName.isEmpty()) langName = langTag;
        String label = routerModelLabel == null ? "" : routerModelLabel;

        // NOTE: the language NAME and BCP-47 CODE are written into the instruction by
        //       plain placeholder substitution — no String.format, so the literal `%`
        //       characters in the prompt (and in routerJson) can't throw.
        String prompt =
                "============================================================================\n" +
                "OUTPUT LANGUAGE — STRICT, NON-NEGOTIABLE\n" +
                "============================================================================\n" +
                "Target language: {LANGUAGE_NAME}  (BCP-47 code: {LANGUAGE_TAG})\n" +
                "\n" +
                "Write your ENTIRE response in {LANGUAGE_NAME} — every heading, every bullet, every sentence. Do NOT default to English unless {LANGUAGE_NAME} is English, and do NOT mix languages. Two exceptions kept in Latin letters: the brand name \"WiFi Analyzer\", and the router's model name written as the manufacturer writes it.\n" +
                "============================================================================\n" +
                "\n" +
                "You are a friendly Wi-Fi expert writing a SHORT, personalized optimization guide about ONE specific home router: the reader's OWN router. The reader opened this from a card titled \"Your {ROUTER_LABEL}: 3 ways to optimize it\" inside the WiFi Analyzer app. The router is: {ROUTER_LABEL}.\n" +
                "\n" +
                "CRITICAL — THIS IS A SAVED, EVERGREEN GUIDE: it is generated ONCE and cached for a long time, so the reader may open it days or weeks later. Every sentence MUST stay accurate forever. Therefore give ONLY durable, timeless advice about this specific router model. The JSON below contains ONLY stable facts — the router's brand/vendor, model name, and Wi-Fi generation — plus whether the reader has Premium. It deliberately has NO live readings. You MUST NOT state or invent ANY time-sensitive value: no current channel number, no signal strength / RSSI / dBm, no 'you are on channel X' or 'switch to channel Y', no link-speed number, no specific neighbouring network names, no distance. Those change minute-to-minute and belong to the app's separate live analysis — NOT this saved guide. Base every tip on the router MODEL, its Wi-Fi generation, and timeless best practices. NEVER invent specs from a model name; if you are not confident about a specific model's capabilities, stay at brand/generation level.\n" +
                "\n" +
                "Write the guide with EXACTLY this structure, in {LANGUAGE_NAME}, as Markdown:\n" +
                "1. An intro paragraph of 2–3 sentences that names the router ({ROUTER_LABEL}) and frames it honestly — what kind of router it is and its Wi-Fi generation. Warm and concrete, never sycophantic, and never time-sensitive.\n" +
                "2. Then EXACTLY THREE optimization tips. Each tip is a Markdown level-2 heading (the line starts with \"## \", title translated into {LANGUAGE_NAME}). Keep each heading SHORT and punchy — 2 to 4 words that fit on a SINGLE line (about 24 characters max), e.g. \"Switch your channel\" or \"Move to 5 GHz\" — never a full sentence as the title. After the heading, write 2–4 sentences of DURABLE, model-specific guidance drawn from the router's Wi-Fi generation, its band capabilities, and timeless optimization practices — for example: which devices to keep on 5 GHz vs 2.4 GHz (band strategy), sensible channel-width settings per band, router placement and antenna orientation, using WPA2/WPA3 with a strong password, a guest network for IoT, keeping firmware updated, or when stepping up to a newer Wi-Fi generation would genuinely help. Order them most-impactful first. Every tip gives a concrete WHY. Be specific to THIS model where you confidently can — but every statement MUST stay true regardless of the moment (no current channel, signal, speed, or neighbour names).\n" +
                "3. A single short, encouraging closing line.\n" +
                "\n" +
                "Right after the FIRST tip's paragraph, on its OWN line, output the literal marker [[AD]] exactly once — nothing else on that line, never translated or altered. It marks where the app inserts a recommended-product card. Output [[AD]] only once in the whole response.\n" +
                "\n" +
                "Formatting (rendered with a styled Markdown view): the three tips MUST start with \"## \"; use \"- \" bullets where helpful; use **bold** for key terms (band names like **5 GHz** / **2.4 GHz**, settings, the model name); use a \"> \" blockquote for at most one key callout. Keep it tight — every line earns its place. Do NOT quote live values — no channel numbers, dBm, link speeds, or neighbouring network names.\n" +
                "\n" +
                "Premium upgrade handling: the JSON field subscription.is_premium says whether the reader already has Premium. If TRUE, do NOT mention any upgrade. If FALSE, weave EXACTLY ONE warm, specific, 2–3 sentence mention of the paid product INSIDE the SECOND or THIRD tip (NEVER inside the first tip — the [[AD]] marker comes right after tip 1, so keeping the upsell out of tip 1 guarantees the in-article ad never sits directly under the call-to-action), never as a separate closing paragraph or an extra section, at a natural pain-point you just raised. Refer to it by TRANSLATING \"the Premium version of\" into {LANGUAGE_NAME} and keeping only \"WiFi Analyzer\" in Latin letters (e.g. \"la versión Premium de WiFi Analyzer\") — never leave \"the Premium version of\" in English, never shorten it to a bare \"Premium\". Pick the SINGLE most relevant Premium feature for the reader's situation: \"Who's Connected to Wi-Fi\" (every device on the router with vendor lookup), the built-in Internet Speed Test, Signal Tracker (signal strength over time), the Wi-Fi Diagnostics tool, Advanced Settings (AP filters / SSID aliases / channel-color modes), or the Ad-free experience. Wrap the ENTIRE mention with the literal ASCII markers <<UPSELL>> at the start and <</UPSELL>> at the end (exactly as shown, never translated, no spaces inside the brackets). IMMEDIATELY before the closing <</UPSELL>>, on the SAME line, append a short call-to-action label preceded by the literal marker [[CTA]] — 3 to 6 words, in {LANGUAGE_NAME}, naming the specific feature, ending with the → character (literal U+2192). Vary the wording naturally; never copy an example verbatim.\n" +
                "\n" +
                "============================================================================\n" +
                "FINAL REMINDER: the entire response is in {LANGUAGE_NAME}; only \"WiFi Analyzer\" and the Latin-script model name stay in Latin letters. Exactly three \"## \" tips, the [[AD]] marker once after tip 1, and (only if not Premium) exactly one <<UPSELL>>…[[CTA]]…<</UPSELL>> woven inside tip 2 or tip 3 (NEVER tip 1).\n" +
                "============================================================================\n" +
                "\n" +
                "JSON snapshot:\n";
        return prompt
                .replace("{LANGUAGE_NAME}", langName)
                .replace("{LANGUAGE_TAG}", langTag)
                .replace("{ROUTER_LABEL}", label)
                + "```json\n" + routerJson + "\n```\n";
    }

    public void onPurchaseCanceled(BillingResult result) {
    }

    /**
     * Posts the follow-up start work to the UI thread.
     */
    @Override
    public void onBillingReady() {
        runOnUiThread(new DelayedStartRunnable(this));
    }

    /**
     * Ad gate, checked in order: open count, app permission, time throttle, non-premium, event
     * cap. If PromoLauncher.pickPromoLook gives a slot, that path shows its ad and returns early.
     * Otherwise a preloaded loadedInterstitial is shown after a logo splash. If none is loaded yet, one is
     * requested for a later call.
     */
    void maybeShowInterstitial() {
        // Returns silently while analysisMode is below the Remote Config minimum.
        if ((analysisMode >= minimumOpenTimesForInteractionsAd)) {

            if (app != null && app.canShowAd()) {
                // lastInterstitialTime is static, so the throttle spans activity instances. With
                // interstitialAdTimeThrottle at 0 this check always passes.
                boolean timeOK = (System.currentTimeMillis() - lastInterstitialTime) >= interstitialAdTimeThrottle;
                if (timeOK) {
                    if (!billingHelper.isPremium()) {
                        // The cap never drops below 5. After interstitialEventCount is set to -10, it takes
                        // 15 further calls (-9 through 5) before capOk is true again.
                        if (minEventsBeforeAd < 5) minEventsBeforeAd = 5;
                        interstitialEventCount++;
                        boolean capOk = interstitialEventCount >= minEventsBeforeAd;

                        if (capOk && !interstitialShowing && loadedInterstitial != null) {

                            // PromoLauncher returns a promo look or -1; a slot takes priority over
                            // the network ad, which stays loaded for a later call.
                            int slot = PromoLauncher.pickPromoLook(this);
                            if (slot != -1) {
                                lastInterstitialTime = System.currentTimeMillis();
                                interstitialEventCount = 0;
                                interstitialShowing = true;
                                try {
                                    final RelativeLayout overlay = findViewById(R.id.companyLogoOverlay);
                                    ImageView companyLogo = findViewById(R.id.companyLogo);
                                    final Drawable drawable = AppCompatResources.getDrawable(this,R.drawable.ic_launcher_calm_background);
                                    companyLogo.setImageDrawable(drawable);
                                    overlay.setVisibility(View.VISIBLE);
                                    ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                    scaleAnimation.setDuration(300);
                                    overlay.startAnimation(scaleAnimation);
                                    if (drawable instanceof Animatable) {
                                        ((Animatable) drawable).start();
                                    }
                                    // The promo launches after a 1.5 s splash, or at once if
                                    // building the splash throws.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try { overlay.setVisibility(View.GONE); } catch (Exception e) {}
                                            interstitialShowing = false;
                                            PromoLauncher.launchPromo(MainActivity.this, slot);
                                        }
                                    }, 1500);
                                } catch (Exception e) {
                                    interstitialShowing = false;
                                    PromoLauncher.launchPromo(this, slot);  // show the ad anyway
                                }
                                // The slot path skips both the loadedInterstitial splash and the loadedInterstitial
                                // load below.
                                return;
                            }
                            try {
                                final RelativeLayout overlay = findViewById(R.id.companyLogoOverlay);
                                ImageView companyLogo = findViewById(R.id.companyLogo);
                                // Two branches load the same animated drawable as the platform
                                // class on Android 7+ and as the compat class before that.
                                if (Build.VERSION.SDK_INT>23){ // API 24 and up
                                    final AnimatedVectorDrawable drawable = (AnimatedVectorDrawable) AppCompatResources.getDrawable(this,R.drawable.ic_launcher_calm_background);
                                    companyLogo.setImageDrawable(drawable);
                                    overlay.setVisibility(View.VISIBLE);
                                    ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                    scaleAnimation.setDuration(300);
                                    scaleAnimation.setRepeatMode(Animation.REVERSE);
                                    scaleAnimation.setRepeatCount(0);
                                    overlay.startAnimation(scaleAnimation);
                                    drawable.start();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            overlay.setVisibility(View.GONE);
                                            if (drawable.isRunning()) {
                                                drawable.stop();
                                            }
                                            interstitialShowing = false;
                                        }
                                    }, 3000);
                                }else { // API 23 and below
                                    final AnimatedVectorDrawableCompat compatDrawable = (AnimatedVectorDrawableCompat) AppCompatResources.getDrawable(this,R.drawable.ic_launcher_calm_background);
                                    companyLogo.setImageDrawable(compatDrawable);
                                    overlay.setVisibility(View.VISIBLE);
                                    ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                    scaleAnimation.setDuration(300);
                                    scaleAnimation.setRepeatMode(Animation.REVERSE);
                                    scaleAnimation.setRepeatCount(0);
                                    overlay.startAnimation(scaleAnimation);
                                    compatDrawable.start();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            overlay.setVisibility(View.GONE);
                                            if (compatDrawable.isRunning()) {
                                                compatDrawable.stop();
                                            }
                                            interstitialShowing = false;
                                        }
                                    }, 3000);
                                }
                                // Set after both timers are posted. The 3000 ms runnable clears
                                // it, while loadedInterstitial.show runs at 1500 ms with the overlay still
                                // visible.
                                interstitialShowing = true;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // loadedInterstitial is re-checked because its callbacks can null it
                                        // during the 1.5 s wait.
                                        if (loadedInterstitial != null) {
                                            loadedInterstitial.show(MainActivity.this);
                                        }
                                    }
                                }, 1500);
                            } catch (Exception ignored) {}
                        }
                        // Loading is attempted only when nothing is held and interstitialTrigger
                        // is 0 or 2. A load that is still in flight does not set loadedInterstitial, so a
                        // repeated call can start another request.
                        if (loadedInterstitial == null) {
                            if (interstitialTrigger == 0 || interstitialTrigger == 2) {
                                if (textOnlyInterstitialAds) {
                                    // Text-only mode swaps in the other ad unit before loading.
                                    interstitialAdUnitId = adUnitId;
                                }
                                // load the next interstitial ad
                                InterstitialAd.load(this, interstitialAdUnitId,
                                        new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                                    @Override
                                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                                        // loadedInterstitial stays null after a failed load, so the next
                                        // qualifying call retries the load.
                                        loadedInterstitial = null;
                                    }

                                    @Override
                                    public void onAdLoaded(InterstitialAd ad) {
                                       handleLoaded((InterstitialAd) ad);
                                    }

                                    public void handleLoaded(InterstitialAd ad) {
                                        loadedInterstitial = ad;
                                        loadedInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {

                                            @Override
                                            public void onAdClicked() {

                                            }

                                            @Override
                                            public void onAdDismissedFullScreenContent() {
                                                loadedInterstitial = null;
                                                adNeedsReload = true;
                                                interstitialEventCount = -10;
                                            }

                                            @Override
                                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                                // Unlike the callback above, this leaves interstitialEventCount
                                                // alone, so the cap can pass again sooner.
                                                loadedInterstitial = null;
                                                adNeedsReload = true;
                                            }

                                            @Override
                                            public void onAdImpression() {

                                            }

                                            @Override
                                            public void onAdShowedFullScreenContent() {
                                                // Resetting both the counter and lastInterstitialTime
                                                // applies the cap and the time throttle again from
                                                // this moment.
                                                interstitialEventCount = -10;
                                                lastInterstitialTime = System.currentTimeMillis();
                                                if (app != null) app.setLastAdShowTime(System.currentTimeMillis());
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                } else {
                    Log.e("showInterstitialAd1", "TIME NOT OK ");
                }
            }
        }
    }

    /**
     * Shows the location coach banner, logs it and starts centring it.
     */
    void showHintBanner() {
        if (hintBanner == null || isFinishing()) return;
        AnalyticsTracker.logPermCoachShown(getApplicationContext());
        hintBanner.setVisibility(View.VISIBLE);
        scheduleAlign();
    }

    /**
     * Shows a rating prompt once launch conditions hold. delaySeconds below 5 becomes 5 and is
     * then turned into milliseconds, so 3 gives 5000 ms. With the new flow allowed, the Play card
     * is requested after the delay unless AI is on and one analysis already succeeded. Otherwise a
     * custom star dialog appears: five stars lead to the store, fewer to a feedback box.
     */
    void maybeShowRateDialog(boolean newReviewFlow, int delaySeconds, int minLaunches) {
        if (delaySeconds < 5) {
            delaySeconds = 5;
        }
        delaySeconds = delaySeconds * 1000;
        if (!disableNewReviewFlow) {
            if (newReviewFlow  && !rateDialogShown && analysisMode >= minLaunches  && !(aiEnabled && aiAnalysisCount >= 1)) {
                new Handler().postDelayed(() -> {
                    if(!rateDialogShown) {
                        try {
                            requestReviewFlow();
                        } catch (Exception ignored) {
                            return;
                        }
                        // Stored only after the request did not throw, so a failed start can try
                        // again next launch.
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
        if (newReviewFlow && !rateDialogShown && analysisMode >= minLaunches) {
            final boolean[] event = new boolean[1];
            final boolean[] longRun = new boolean[1];

            Dialog dialog = new Dialog(MainActivity.this, R.style.RatingDT);
            dialog.setContentView(R.layout.dialog_rate_v2);
            SimpleRatingBar ratingBar = (SimpleRatingBar) dialog.findViewById(R.id.ratingBar);
            Button rateNowBtn = (Button) dialog.findViewById(R.id.rateNowBtn);
            TextView title = dialog.findViewById(R.id.title);
            RelativeLayout ratingView = dialog.findViewById(R.id.ratingView);
            EditText messageBox = dialog.findViewById(R.id.messageBox);

            rateNowBtn.setOnClickListener(view -> {
                if (longRun[0]) {
                    // Feedback submitted — close the dialog
                    dialog.dismiss();
                    rateDialogShown = true;
                } else if (event[0]) {
                    // 5-star — open Play Store
                    String pkg = getPackageName();
                    try {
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
                        if (ViewLayoutUtils.isTablet(MainActivity.this)) {
                            ViewLayoutUtils.setDialogWidth(dialog, 480);
                        }
                        // Stars animate to five as a hint, then reset to 0 after 200 ms so the
                        // user picks their own rating.
                        ratingBar.getAnimationBuilder()
                                .setAnimatorListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        new Handler().postDelayed(() -> ratingBar.setRating(0), 200);
                                    }
                                })
                                .setDuration(500)
                                .setRepeatCount(0)
                                .setInterpolator(new LinearInterpolator())
                                .setRatingTarget(5)
                                .start();
                    } catch (Exception e2) {
                        return;
                    }
                }
            }, delaySeconds);
            // Logged when the dialog is scheduled, before it actually shows.
            analytics.logEvent("newRateDialog_Shown", new Bundle());
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            return;
        }
    }
    /**
     * For premium users: stops the ad refresh, sets premiumState to 2, swaps in the gold pro icon
     * after 350 ms, hides the banner and moves the floating button down.
     */
    public void onBillingInitialized() {
        if (billingHelper.isPremium()) {
            if (adRefreshTimerRunning) {
                stopRefreshTimer();
            }
            premiumState = 2;
            new Handler().postDelayed(() -> proIcon.setImageResource(R.drawable.pro_gold), 350);
            if (bannerContainer.getVisibility() == View.VISIBLE) {
                bannerContainer.setVisibility(View.GONE);
            }
            updateIndicatorLayout();
        }
    }

    // Builds a JSON report of the device, the current connection and the recent distinct scans
    public String buildDiagnosticsJson() {
        List<List<AccessPoint>> allScans = new ArrayList<>();
        List<Long> allTimestamps = new ArrayList<>();

        // Consecutive identical snapshots are merged, keeping the first one's timestamp: scans A,
        // A, B give two frames.
        synchronized (scanSnapshots) {
            for (ScanSnapshot snapshot : (ArrayDeque<ScanSnapshot>) scanSnapshots) {
                if (snapshot.accessPoints == null || snapshot.accessPoints.isEmpty()) continue;
                if (allScans.isEmpty() || !sameScanResults(allScans.get(allScans.size() - 1), snapshot.accessPoints)) {
                    allScans.add((List<AccessPoint>) snapshot.accessPoints);
                    allTimestamps.add(snapshot.timestamp);
                }
            }
        }

        // With no non-empty snapshot there is no JSON, and buildPrompt returns null.
        if (allScans.size() < 1) return null;

        Map<Object, Object> top = new LinkedHashMap<>();
        long nowMs = System.currentTimeMillis();

        // UTC time with milliseconds and a literal Z suffix.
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
            // getLongVersionCode needs API 28; older versions use the int field.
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
            int ip = connInfo.getIpAddress();
            // getIpAddress holds IPv4 in little-endian order, so the lowest byte is written as the
            // first octet.
            connection.put("ip_address", String.format(Locale.US, "%d.%d.%d.%d",
                    (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff)));
            connection.put("rssi_dbm", connInfo.getRssi());
            connection.put("link_speed_mbps", connInfo.getLinkSpeed());
            int freq = connInfo.getFrequency();
            connection.put("frequency_mhz", freq);
            if (freq > 0) {
                int ch;
                String band;
                // Below 5180 MHz counts as 2.4 GHz, below 5955 as 5 GHz, otherwise 6 GHz.
                if (freq < 5180)       { ch = AccessPoint.channelFor24Ghz(freq); band = "2.4 GHz"; }
                else if (freq < 5955)  { ch = AccessPoint.channelFor5Ghz(freq); band = "5 GHz"; }
                else                   { ch = AccessPoint.channelFor6Ghz(freq); band = "6 GHz"; }
                connection.put("channel", ch);
                connection.put("band", band);
            }
            // Separate transmit and receive speeds exist from Android 10.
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
                // The first eight characters of a colon-separated BSSID are the three OUI bytes,
                // such as AA:BB:CC.
                if (connBssid.length() >= 8) {
                    router.put("bssid_oui_hex", connBssid.substring(0, 8).toUpperCase(Locale.US));
                }
                try {
                    MacVendorLookup.preload(getApplicationContext());
                    String vendor = MacVendorLookup.lookupVendor(getApplicationContext(), connBssid);
                    if (vendor != null && !vendor.isEmpty()) router.put("vendor_name", vendor);
                } catch (Exception ignored) {}
                String ssidHint = connInfo.getSSID();
                if (ssidHint != null) {
                    // Android wraps known SSIDs in quotes and reports <unknown ssid> when it
                    // cannot reveal the name; the quotes are removed and the placeholder is
                    // skipped.
                    if (ssidHint.length() >= 2 && ssidHint.charAt(0) == '"' && ssidHint.charAt(ssidHint.length() - 1) == '"') {
                        ssidHint = ssidHint.substring(1, ssidHint.length() - 1);
                    }
                    if (!ssidHint.isEmpty() && !"<unknown ssid>".equals(ssidHint)) {
                        router.put("ssid_pattern_hint", ssidHint);
                    }
                }
                int f = connInfo.getFrequency();
                if (f > 0) router.put("connected_band", f < 5180 ? "2.4 GHz" : (f < 5955 ? "5 GHz" : "6 GHz"));
                int linkSp = connInfo.getLinkSpeed();
                if (linkSp > 0) router.put("negotiated_link_speed_mbps", linkSp);
                String wifiGen = null;
                if (Build.VERSION.SDK_INT >= 30) {
                    try {
                        wifiGen = getWifiStandardName(connInfo.getWifiStandard());
                        if (wifiGen != null && (wifiGen.startsWith("UNKNOWN") || "Legacy".equals(wifiGen))) wifiGen = null;
                    } catch (Exception ignored) {}
                }
                if (wifiGen == null) wifiGen = describeWifiStandard(f, linkSp);
                if (wifiGen != null) router.put("wifi_generation_inferred", wifiGen);
                // Take channel width and security from the connected AP in the latest scan
                if (!allScans.isEmpty()) {
                    List<AccessPoint> latestScan = allScans.get(allScans.size() - 1);
                    for (AccessPoint s : latestScan) {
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
                try {
                    DeviceDatabase.DeviceInfo info = DeviceDatabase.findDevice(this, connBssid);
                    if (info != null) {
                        if (info.alias != null) router.put("model_name", info.alias);
                        if (info.name != null) router.put("friendly_name", info.name);
                        if (info.vendor != null) router.put("vendor_name", info.vendor);
                    } else {
                        // WhoisPrewarm.prewarm is called when the router is not yet in
                        // DeviceDatabase.
                        WhoisPrewarm.prewarm(this);
                    }
                } catch (Exception ignored) {}
            }
        }
        if (!router.isEmpty()) top.put("router", router);

        List<Map<Object, Object>> scansOut = new ArrayList<>();
        for (int si = 0; si < allScans.size(); si++) {
            List<AccessPoint> scan = allScans.get(si);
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
            for (AccessPoint net : scan) {
                nets.add(toNetworkMap(net));
            }
            scanFrame.put("access_points", nets);
            scansOut.add(scanFrame);
        }
        top.put("recent_scans", scansOut);

        // Computing the score also stores it in lastHealth.
        if (aiHealthGauge) {
            WifiScoreCalculator.ScoreResult state = readConnectionInfo();
            lastHealth = state;
            Map<Object, Object> health = new LinkedHashMap<>();
            health.put("score", state.total);
            health.put("signal", state.signal);
            health.put("speed", state.speed);
            health.put("congestion", state.congestion);
            health.put("security", state.security);
            top.put("health", health);
        }

        return new GsonBuilder().create().toJson(top);
    }

    /**
     * Handles the location-settings dialog (code 99) only under the safe flow. -1 is RESULT_OK,
     * which resets the retry count; any other result refreshes the card and asks again, at most
     * twice.
     */
    @Override  protected void onActivityResult (int requestInt, int statusInt, Intent intent){
        super.onActivityResult(requestInt, statusInt, intent);
        if (requestInt == 99 && safePermissionFlow) {
            if (statusInt == -1) {
                locationSettingsRequests = 0;
                updateLimitedMode();
            } else {
                updateLimitedMode();
                retryLocationSettings();
            }
        }
    }

    /**
     * Non-premium users see the exit sheet instead of leaving when it is enabled and built;
     * everyone else needs two presses within 3 s.
     */
    @Override
    public void onBackPressed() {
        if (nativeAdOnBack
                && backAdSheet != null
                && billingHelper != null
                && !billingHelper.isPremium()) {
            backAdSheet.show();
            return;
        }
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
     * Rebuilds the ad after a configuration change the activity handles itself, since banner sizes
     * depend on width. Native mode shows a native or in-house ad; adaptive mode builds a new
     * adaptive banner and loads it after layout; otherwise the fixed banner is replaced by a new
     * AdView with the same id and parameters.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!nativeAdsEnabled) {
            if (smartBannerAdaptive && Build.VERSION.SDK_INT >= 30) {
                adContainer.setVisibility(View.VISIBLE);
                bannerAdView.setVisibility(View.GONE);
                adaptiveAdLaidOut = false;
                adContainer.removeView(adView);
                if (adView != null) {
                    adView.destroy();
                }
                adView = new AdView(MainActivity.this);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adContainer.addView(adView);
                // The layout listener stays registered; adaptiveAdLaidOut makes every later pass
                // do nothing.
                adContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Load the adaptive banner only once, after the container is laid out
                        if (!adaptiveAdLaidOut) {
                            adaptiveAdLaidOut = true;
                            if (!billingHelper.isPremium()) {
                                loadAd();
                            }
                        }
                    }
                });
                return;
            }
            adContainer.setVisibility(View.GONE);
            bannerAdView.setVisibility(View.VISIBLE);
            AdView oldBanner = bannerAdView;
            LinearLayout.LayoutParams adParams = (LinearLayout.LayoutParams) oldBanner.getLayoutParams();
            LinearLayout bannerContainer = (LinearLayout) oldBanner.getParent();
            // The new AdView takes the old one's place and layout parameters and keeps the adView
            // id.
            bannerContainer.removeView(oldBanner);
            if (bannerAdView != null) {
                bannerAdView.destroy();
            }
            bannerAdView = new AdView(MainActivity.this);
            bannerAdView.setAdSize(AdSize.BANNER);
            bannerAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            bannerAdView.setId(R.id.adView);
            bannerAdView.setLayoutParams(adParams);
            bannerContainer.addView(bannerAdView);
            if (!billingHelper.isPremium()) {
                bannerAdView.loadAd(new AdRequest.Builder().build());
            }
            return;
        }
        adContainer.setVisibility(View.VISIBLE);
        bannerAdView.setVisibility(View.GONE);
        if (inHouseAdFallback) {
            reloadNativeInHouseAd();
        } else {
            loadNativeAd();
        }
    }

    /**
     * Builds the screen, restores settings and lists, reads Remote Config and wires every control.
     * Order matters: preferences load before the band is chosen, billingHelper exists before
     * notification intents are handled, and menuItems is built before the pager and tab mediator
     * attach.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Drop saved fragment and view-hierarchy state so the screen is rebuilt from scratch
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
            savedInstanceState.remove("android:viewHierarchyState");
            Bundle navState = savedInstanceState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
            if (navState != null) {
                navState.remove("android:support:fragments");
            }
        }
        super.onCreate(savedInstanceState);

        startMillis = SystemClock.elapsedRealtime();
        // Edge to edge: the insets listener pads the root by the system bar sizes so content is
        // not drawn under them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(2131492902);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(2131296996), (v, ins) -> {
            Insets b = ins.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(b.left, b.top, b.right, b.bottom);
            return ins;
        });

        app = MyApplication.from(getApplication(), MainActivity.this);
        instance = MainActivity.this;

        // Floating AI button
        fabView = findViewById(2131296374);
        fabProgress = findViewById(2131296377);
        contentView = findViewById(2131296376);
        iconView = (ImageView) findViewById(2131296378);
        fabLabel = (TextView) findViewById(2131296379);
        fabLabel2 = (TextView) findViewById(2131296375);
        // Drag handling and styling are set up right after the floating views are found.
        setupFabDrag();
        updateIconView();

        handleWidgetIntent(getIntent());
        registerScanReceiver();

        selectArticlesLanguage();
        hintOverlay = (RelativeLayout) findViewById(2131297524);
        hintOverlay.setVisibility(View.GONE);
        dismissOverlay = (RelativeLayout) findViewById(2131296991);
        dismissOverlay.setVisibility(View.GONE);
        bindViews();

        this.wifiManager = (WifiManager) getApplicationContext().getSystemService(
                "wifi");

        this.prefs = getSharedPreferences("mySettings", 0);
        launchCount = this.prefs.getInt("premium2not1", 1);
        consentManager = ConsentManager.getInstance(getApplicationContext());

        // Created before handleNotificationIntent, which checks the premium state.
        billingHelper = new BillingManager(this);
        handleNotificationIntent(getIntent());
        SmartSale.recordOptimalHour(this, java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY));
        SmartSale.onActiveWindowEvent(this, getString(2131886708));

        // Defer analytics setup to a later message on the main thread
        new Handler(Looper.getMainLooper()).post(() -> {
            this.analytics = FirebaseAnalytics.getInstance(MainActivity.this);
        });

        adsEnabled = this.prefs.getBoolean("stateNewFalseCurrentTrue", true);
        showAndroid10ScanAdvice = this.prefs.getBoolean("showAndroid10ScanAdviceOnce", true);
        hiddenNetworkLabel = getString(2131886388);
        bandCode = this.prefs.getInt("ghzstate", 24);
        customScanInterval = this.prefs.getBoolean("isRefreshManual", false);

        // Auto-detect scan throttling on Android 11+
        int defaultScanMs;
        // The default is 5 s when throttling is on; a stored REQUEST_INTERVAL overrides either
        // default.
        if (Build.VERSION.SDK_INT >= 30 && this.wifiManager.isScanThrottleEnabled()) {
            scanThrottleEnabled = true;
            defaultScanMs = 5000;
        } else {
            defaultScanMs = 3000;
        }
        scanIntervalMs = this.prefs.getInt("REQUEST_INTERVAL", defaultScanMs);
        rateDialogShown = this.prefs.getBoolean("neverShowRateDialogAgain", false);
        aiAnalysisCount = this.prefs.getInt("aiAnalysisSuccessCount", 0);
        rateDialogResetForAi = this.prefs.getBoolean("rateDialogResetForAi", false);
        isColorManual = this.prefs.getBoolean("isColorManual", false);
        useMetricUnits = this.prefs.getBoolean("metricTrue", true);
        showSignalInDbm = this.prefs.getBoolean("dBmTrue", true);
        colorMode = this.prefs.getInt("colorBy", 1);
        showPieScanAlert = this.prefs.getBoolean("showPieScanAlertOnce", true);
        showPieTrackerAlert = this.prefs.getBoolean("showPieTrackerAlertOnce", true);
        showAndroid10ScanAdvice = this.prefs.getBoolean("showAndroid10ScanAdviceOnce", true);
        customMinStrength = this.prefs.getBoolean("isStrengthManual", false);
        minStrength = this.prefs.getInt("MinStrength", 100);
        showChannelWidths = this.prefs.getBoolean("isWidthEnabled", true);
        isZoomEnabled = this.prefs.getBoolean("isZoomEnabled", false);
        hideHiddenSsids = this.prefs.getBoolean("isHideHiddenSSID", false);
        freeTrialShown = this.prefs.getBoolean("freeTrialShown", false);
        aliasesEnabled = this.prefs.getBoolean("isAliasEnabled", true);
        aliasListSaved = this.prefs.getBoolean("isAliasNotEmpty", false);
        isVibrationEnabled = this.prefs.getBoolean("isVibrationEnabled", false);
        neverShowFreeTrial = this.prefs.getBoolean("neverShowFreeTrial", false);
        showOutOfRangeAps = this.prefs.getBoolean("showOutOfRangeAPs", false);
        isRegistered = this.prefs.getBoolean("whoIsRegistered", false);
        hasRunBefore = this.prefs.getBoolean("ranBefore", false);
        finishMillis = this.prefs.getLong("finishMillis", 0);
        this.calendar = Calendar.getInstance();

        FirebaseApp.initializeApp(this);
        // Getters here return defaults or the last activated fetch; fresh values apply only in the
        // completion callback.
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // Fetches at most once an hour; earlier calls reuse the cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        config.setConfigSettingsAsync(configSettings);
        config.setDefaultsAsync(2132082698);
        SmartSale.enabled = config.getBoolean("enableSmartSale");
        bestChannelsV2 = getRemoteBoolean(config, "bestChannelsV2");
        bandSwitchEnabled = getRemoteBoolean(config, "bandSwitcherV2");
        safePermissionFlow = isSafePermissionFlowEnabled(config);
        connectedBandAware = config.getBoolean("connectedBandAware");
        AnalyticsTracker.setPermFlow(getApplicationContext(), safePermissionFlow);

        applyPermissionExperiment(config);

        aiProUpsell = (int) config.getLong("aiProUpsell");
        if (aiProUpsell < 0 || aiProUpsell > 2) { aiProUpsell = 0; }
        AnalyticsTracker.setAbAiUpsell(getApplicationContext(), aiProUpsell);
        aiFollowupChips = config.getBoolean("aiFollowupChips");
        aiFollowupFreeCap = (int) config.getLong("aiFollowupFreeCap");
        if (aiFollowupFreeCap < 0) { aiFollowupFreeCap = 1; }
        aiFollowupTypedInput = config.getBoolean("aiFollowupTypedInput");
        whoisEnhanced = !config.getBoolean("disableWhoisEnhanced");
        whoisPrewarm = getRemoteBoolean(config, "whoisPrewarm");
        whoisPeekScroll = config.getBoolean("whoisPeekScroll");
        aiRecommendWhois = config.getBoolean("aiRecommendWhois");
        whoisFreeTab = getRemoteBoolean(config, "whoisFreeTab");

        // Most flags are read again here. Anything already built from them, such as the tab list,
        // keeps the earlier values until the next creation.
        config.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    // Takes whatever value is fetched; startRefreshTimer raises it to 30000 if
                    // lower.
                    adRefreshInterval = (int) config.getLong("adRefreshInterval");
                    interstitialTrigger = (int) config.getLong("interstitial_both0_launch1_interaction2");
                    currentPage = (int) config.getLong("triggerDiscountOpenTimes");
                    tabIndex = (int) config.getLong("triggerDiscountHours");

                    SmartSale.enabled = config.getBoolean("enableSmartSale");
                    long cfgW = config.getLong("saleWindowMinutes");
                    // Minutes and days become milliseconds: 30 minutes is 1,800,000 ms and 7 days
                    // 604,800,000 ms.
                    if (cfgW > 0) SmartSale.defaultWindowMillis = cfgW * 60_000L;
                    long cfgC = config.getLong("saleCooldownDays");
                    if (cfgC > 0) SmartSale.winEndCooldownMillis = cfgC * 86_400_000L;
                    long cfgS = config.getLong("saleMinSaveBadgePct");
                    if (cfgS > 0) SmartSale.baseScoreLimit = (int) cfgS;
                    long cfgT = config.getLong("saleScoreThreshold");
                    if (cfgT > 0) SmartSale.scoreThreshold = (int) cfgT;
                    long cfgF = config.getLong("saleFlashMinutes");
                    if (cfgF > 0) SmartSale.maxWindowMillis = cfgF * 60_000L;

                    newTrials = (int) config.getLong("newTrials");
                    lifetimeUpper = config.getBoolean("lifetimeUpper");
                    openAppAdDisabled = config.getBoolean("disableOpenAppAd");
                    premiumABCD = (int) config.getLong("premiumABCD");
                    aiEnabled = config.getBoolean("enableAI");
                    aiFabStyle = (int) config.getLong("aiFabStyle");
                    if (aiFabStyle < 0 || aiFabStyle > 2) { aiFabStyle = 0; }
                    updateIconView();
                    showWidgetCard = config.getBoolean("showWidgetCard");
                    freeIntruderAlerts = config.getBoolean("freeIntruderAlerts");
                    routerArticleEnabled = config.getBoolean("showRouterArticle");
                    pendingMessage = config.getString("routerPhotoEndpoint");
                    routerArticleCloseInterstitial = config.getBoolean("routerArticleCloseInterstitial");
                    aiNativeAdEnabled = !config.getBoolean("disableAiNativeAd");
                    goPremiumCardV2 = config.getBoolean("goPremiumCardV2");
                    quickBuySheet = config.getBoolean("quickBuySheet");
                    quickBuySheetTopLevel = config.getBoolean("quickBuySheetTopLevel");
                    newNetworkCardBestV2 = config.getBoolean("newNetworkCardBestV2");
                    whoisPrewarm = config.getBoolean("whoisPrewarm");
                    houseInterstitial = config.getBoolean("houseInterstitial");
                    long hvRate = config.getLong("houseInterstitialRate");
                    if (hvRate > 0) houseInterstitialRate = (int) hvRate;
                    houseInterstitialLook = (int) config.getLong("houseInterstitialLook");
                    String hvLooksCfg = config.getString("houseInterstitialLooks");
                    if (hvLooksCfg != null && !hvLooksCfg.trim().isEmpty()) {
                        houseInterstitialLooks = hvLooksCfg.trim();
                    }
                    long hvGrace = config.getLong("houseInterstitialSaleGraceMs");
                    if (hvGrace > 0) houseInterstitialSaleGraceMs = hvGrace;
                    long hvDailyCap = config.getLong("houseInterstitialDailyCap");
                    if (hvDailyCap > 0) houseInterstitialDailyCap = (int) hvDailyCap;
                    promoAuroraBg = config.getBoolean("promoAuroraBg");
                    houseInterstitialForceClose = config.getBoolean("houseInterstitialForceClose");
                    long hvForceMs = config.getLong("houseInterstitialForceMs");
                    // The force-close time is capped at 15 s: 20000 becomes 15000.
                    if (hvForceMs > 0) houseInterstitialForceMs = Math.min(hvForceMs, 15000L);
                    whoisPeekScroll = config.getBoolean("whoisPeekScroll");
                    aiRecommendWhois = config.getBoolean("aiRecommendWhois");

                    // Pro icon CTA variant, refreshed on each remote-config fetch
                    proIconCtaV2 = config.getBoolean("proIconCtaV2");
                    updateProBadge();

                    aiProUpsell = (int) config.getLong("aiProUpsell");
                    if (aiProUpsell < 0 || aiProUpsell > 2) { aiProUpsell = 0; }
                    AnalyticsTracker.setAbAiUpsell(getApplicationContext(), aiProUpsell);
                    aiFollowupChips = config.getBoolean("aiFollowupChips");
                    aiFollowupFreeCap = (int) config.getLong("aiFollowupFreeCap");
                    if (aiFollowupFreeCap < 0) { aiFollowupFreeCap = 1; }
                    aiFollowupTypedInput = config.getBoolean("aiFollowupTypedInput");
                    whoisEnhanced = !config.getBoolean("disableWhoisEnhanced");
                    DeviceTypeDetector.loadCustomPatterns(config.getString("whoisFingerprintRules"));
                    // Signal-sampling setting; negative values are clamped to 0
                    whoisSignalSampling = (int) config.getLong("whoisSignalSampling");
                    if (whoisSignalSampling < 0) whoisSignalSampling = 0;

                    showProGlow = config.getBoolean("showProGlow");
                    minimumOpenTimesForInteractionsAd = (int) config.getLong("minimumOpenTimesforInteractionsAd");
                    interstitialAdActive = config.getBoolean("InterstitialAdActive");
                    ratingShown = config.getBoolean("showInterstitialOnAiClose");
                    aiHealthGauge = config.getBoolean("aiHealthGauge");
                    bestChannelsV2 = config.getBoolean("bestChannelsV2");
                    bandSwitchEnabled = config.getBoolean("bandSwitcherV2");
                    safePermissionFlow = isSafePermissionFlowEnabled(config);
                    connectedBandAware = config.getBoolean("connectedBandAware");
                    AnalyticsTracker.setPermFlow(getApplicationContext(), safePermissionFlow);
                    freeTrialAvailable = config.getBoolean("freeTrialInsteadOfPro");
                    useOldProIcon = config.getBoolean("oldProIconTrue");
                    showScrollingFeatures = config.getBoolean("showScrollingFeatures");
                    adPendingLoad = config.getBoolean("promoAvailable");
                    textOnlyInterstitialAds = config.getBoolean("TextOnlyInterstitialAds");
                    useNativeAd = config.getBoolean("oldAdFalseNativeAdTrue");
                    showVendors = config.getBoolean("showVendors");
                    muteAdAudio = config.getBoolean("setAppMuted");
                    showGoPremiumTile = config.getBoolean("show_go_premiumll");
                    lastMessage = config.getString("promoString");
                    lastStatus = config.getString("uGuideURL");
                    uGuideShown = config.getBoolean("uGuideShown");
                    rewardOptionEnabled = config.getBoolean("showRewardOption");
                    whoisFreeTab = config.getBoolean("whoisFreeTab");
                    newLaunchDialogs = config.getBoolean("newLaunchDialogsTrue");
                    showGoogleReview = config.getBoolean("showGoogleReview");
                    showNewLargeLocationDialog = config.getBoolean("showNewLargeLocationDialog");
                    permissionDenied = config.getBoolean("showNonPersonalizedOption");
                    minEventsBeforeAd = (int) config.getLong("minEventsBeforeAd");
                    showNewRateDialog = config.getBoolean("showNewRateDialog");
                    secondsBeforeRate = (int) config.getLong("secondsBeforeRate");
                    timesBeforeRate = (int) config.getLong("timesBeforeRate");
                    interstitialAdTimeThrottle = config.getLong("interstitialAdTimeThrottle");
                    disableNewReviewFlow = config.getBoolean("disableNewReviewFlow");
                    // The rating prompt is scheduled only after the fetched timings are known.
                    maybeShowRateDialog(showNewRateDialog, secondsBeforeRate, timesBeforeRate);
                    adsEnabled = config.getBoolean("stateNewFalseCurrentTrueDefault");
                    if (Build.VERSION.SDK_INT >= 30) {
                        smartBannerAdaptive = config.getBoolean("smartBannerFalseAdaptiveTrue");
                    } else {
                        smartBannerAdaptive = false;
                    }
                    articlesEnabled = config.getBoolean("showArticles");
                    inHouseAdEligible = config.getBoolean("showInHouseOnFail");
                    inHouseAdFallback = config.getBoolean("showInHouseAd");
                    nativeAdOnBack = config.getBoolean("nativeOnBack");
                    showNotificationRationale = config.getBoolean("showNotificationRationale");
                    useAdjustedApList = config.getBoolean("useAdjusted_apList");
                    enableScanSmoothing = config.getBoolean("enableScanSmoothing");

                    long cfgFreeCap = config.getLong("aiFreeDailyCap");
                    if (cfgFreeCap > 0) AiThrottle.dailyLimit = (int) cfgFreeCap;
                    long cfgWcap = config.getLong("whoisFreeScanCap");
                    if (cfgWcap > 0) ScanMeter.baseDailyScans = (int) cfgWcap;
                    // AI daily ceiling for premium users
                    long cfgPremCap = config.getLong("aiPremiumDailyCap");
                    if (cfgPremCap > 0) AiThrottle.premiumDailyLimit = (int) cfgPremCap;
                    long cfgCdFree = config.getLong("aiCooldownMsFree");
                    if (cfgCdFree > 0) AiThrottle.cooldownMs = cfgCdFree;
                    long cfgCdPro = config.getLong("aiCooldownMsPremium");
                    if (cfgCdPro > 0) AiThrottle.premiumCooldownMs = cfgCdPro;

                    String cfgModel = config.getString("geminiModel");
                    // The AI model name and key are taken from Remote Config only when non-empty.
                    if (cfgModel != null && !cfgModel.isEmpty()) AiAnalysisActivity.geminiModel = cfgModel;
                    String cfgKey = config.getString("geminiApiKey");
                    if (cfgKey != null && !cfgKey.isEmpty()) AiAnalysisActivity.geminiApiKey = cfgKey;

                    // Records a snapshot right away so the AI button has data before the next scan
                    // broadcast.
                    recordScanResults(System.currentTimeMillis());

                    showNewSortBar = config.getBoolean("showNewSortBar");
                    stopRegisteringWhoIs = config.getBoolean("stopRegisteringWhoIs");

                    database = FirebaseDatabase.getInstance();
                    if (articlesEnabled) {
                        databaseRef = database.getReference(articlesPath);
                        loadArticles();
                    }
                    if (inHouseAdFallback) {
                        // This forces useNativeAd to true whenever the in-house ad is on. It must
                        // stay after the oldAdFalseNativeAdTrue read above, which would otherwise
                        // overwrite it.
                        useNativeAd = true;
                        inHouseAdRef = database.getReference("InHouseAd");
                        loadInHouseAds();
                    }
                    if (app != null) app.setMinAdIntervalMs(config.getLong("SHOW_AD_INTERVAL"));
                }
            }
        });

        // analysisMode marks the launch kind: 1 without location permission, 2 from the sale
        // notification's keyONE extra.
        if (!hasFineLocation(this)) {
            analysisMode = 1;
        }
        if (getIntent().hasExtra("keyONE")) {
            analysisMode = 2;
            MyApplication.skipNextAdShow = true;
            try {
                if (!billingHelper.isPremium()) {
                    if (SmartSale.enabled) {
                        // Smart Sale offer screen instead of the full pricing list.
                        SmartSale.tryStartOffer(this, getString(2131886708));
                        startActivity(new Intent(this, SaleActivity.class));
                    } else {
                        startActivity(new Intent(this, ProActivity.class).putExtra("pro_source", "sale_notif"));
                    }
                }
            } catch (Exception e) {

            }
        }

        Toolbar toolbar2;

        final View content = findViewById(android.R.id.content);
        // Removes itself after the first draw so the timing is logged once.
        content.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        content.getViewTreeObserver().removeOnPreDrawListener(this);
                        logStartupTiming("immediate");
                        return true;
                    }
                });


        // aliasList is replaced on every creation; loading depends on aliasListSaved, read from
        // isAliasNotEmpty above.
        MainActivity.aliasList = new ArrayList();
        if (aliasListSaved) {
            MainActivity.aliasList = (ArrayList) new Gson().fromJson(prefs.getString("aliasList", ""), new TypeToken<ArrayList<AliasEntry>>() {
            }.getType());
        }
        deviceAliasList = new ArrayList();
        // Load device alias list if one was saved
        if (deviceAliasSaved = prefs.getBoolean("isDeviceAliasNotEmpty", false)) {
            deviceAliasList = (ArrayList) new Gson().fromJson(prefs.getString("deviceAliasList", ""), new TypeToken<ArrayList<SavedNetwork>>() {
            }.getType());
            // Gson returns null for an empty string, so an absent stored value still yields an
            // empty list.
            if (deviceAliasList == null) {
                deviceAliasList = new ArrayList();
            }
        }

        // List of Known Devices
        if (isKnownDevicesNotEmpty = prefs.getBoolean("isknownDevicesNotEmpty", false)) {
            knownDevices = (ArrayList) new Gson().fromJson(prefs.getString("knownDevices", ""), new TypeToken<ArrayList<String>>() {
            }.getType());
        }

        // hasSpeedHistory holds the dataHistory saved flag. When that flag is false, dataHistory keeps
        // its current static contents.
        if (hasSpeedHistory = prefs.getBoolean("isdataHistoryNotEmpty", false)) {
            dataHistory = (ArrayList) new Gson().fromJson(prefs.getString("dataHistory", ""), new TypeToken<ArrayList<SpeedSample>>() {
            }.getType());
        }

        bandLabel = getString(2131886478);
        speedTestFailedText = getString(2131886769);
        channelLabel = getString(2131886764);
        cachedLabel = getString(2131886406);
        this.bannerAdView = (AdView) findViewById(2131296346);
        this.leftOverlay = (RelativeLayout) findViewById(2131296992);
        this.rightOverlay = (RelativeLayout) findViewById(2131296993);
        ((TextView) findViewById(2131296988)).setText(Html.fromHtml(
                getString(2131886426)
                        + " <span style=\"color:#"
                        + "33ccff" + "\">"
                        + getString(2131886427)
                        + "</span>"));
        this.coordinatorLayout = (CoordinatorLayout) findViewById(2131297384);
        this.summaryText = (TextView) findViewById(2131297620);
        this.tabText1 = (TextView) findViewById(2131296750);
        this.tabText2 = (TextView) findViewById(2131296751);
        this.tabText3 = (TextView) findViewById(2131296752);
        this.tabText4 = (TextView) findViewById(2131296753);
        this.tabText5 = (TextView) findViewById(2131296754);
        this.tabText6 = (TextView) findViewById(2131296755);
        statusIcon = (ImageView) findViewById(2131297574);
        this.proIcon = (ImageView) findViewById(2131297214);
        this.settingsIcon = (ImageView) findViewById(2131297673);
        this.menuButton = (ImageView) findViewById(2131296824);
        this.bandHintIcon = (ImageView) findViewById(2131296749);
        this.bandSwitcher = (LinearLayout) findViewById(2131296490);
        this.bandLabelFirst = findViewById(2131297165);
        this.adContainerView = findViewById(2131296491);
        // The switcher reuses views: bandThumb is the highlight and bandContainer the first-label
        // container, so touch math and animateIndicator move the same view.
        this.bandThumb = this.adContainerView;
        this.bandContainer = this.bandLabelFirst;
        this.bandTrack = findViewById(2131297164);
        this.band24Label = (TextView) findViewById(2131297690);
        this.band5Label = (TextView) findViewById(2131297691);
        this.band6Label = (TextView) findViewById(2131297692);
        this.securityText = (TextView) findViewById(2131297693);
        // Start the band switcher on the connected band when it is known (0 means unknown).
        if (connectedBandAware || (safePermissionFlow && !hasFineLocation(getApplicationContext()))) {
            int connectedBand = getConnectedBand();
            if (connectedBand != 0) {
                if (connectedBand != bandCode) {
                    AnalyticsTracker.logLaunchBandAuto(getApplicationContext(), "connected", bandCode, connectedBand);
                    bandCode = connectedBand;
                }
                bandTouched = true;
            }
        }
        setupBandSwitcher();
        this.bannerContainer = (LinearLayout) findViewById(2131296356);
        this.summaryText.setText(getString(2131886282));
        scanningActive = true;
        toolbar2 = (Toolbar) findViewById(2131297628);
        this.toolbar = toolbar2;
        setSupportActionBar(toolbar2);
        getSupportActionBar().show();

        dismissOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.showNewLargeLocationDialog) {
                    MainActivity.this.requestLocationSettings();
                }
                if (MainActivity.dismissOverlay.getVisibility() != View.GONE) {
                    MainActivity.dismissOverlay.setVisibility(View.GONE);
                    locationOverlayShown = false;
                }
            }
        });

        this.viewPager = (ViewPager2) findViewById(2131297705);
        this.tabLayout = (TabLayout) findViewById(2131297576);

        buildMenuItems();

        this.pagerAdapter = new ScreenPagerAdapter(this);
        this.viewPager.setAdapter(pagerAdapter);
        // State saving is off for the pager, in line with the fragment state removed at the start
        // of onCreate.
        this.viewPager.setSaveEnabled(false);

        // tabIcons must be non-null and hold an entry for every page position by the time the
        // mediator attaches. Otherwise the lambda throws when the tabs are created.
        TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            tab.setIcon(MainActivity.this.tabIcons[position]);
        });
        mediator.attach();

        // Highlight the saved band on startup (2.4 GHz by default)
        if (bandCode == 5) {
            highlightBand5G();
        } else if (bandCode == 6) {
            highlightBand6G();
        } else {
            highlightBand2G();
        }
        this.adContainer = (FrameLayout) findViewById(2131296352);
        this.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.showOverflowMenu();
            }
        });
        startLogoAnimation();

        this.proIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as openProScreen, but premium users are checked with isPremium.
                if (!MainActivity.billingHelper.isPremium()) {
                    if (MainActivity.quickBuySheetTopLevel) {
                        QuickBuyDialog.openWithSource(MainActivity.this, null, "pro_icon");
                        return;
                    }
                    // Open the sale screen while a sale or flash sale is active
                    if (SmartSale.enabled && (SmartSale.isWindowActive(MainActivity.this) || SmartSale.canOfferSale(MainActivity.this))) {
                        startActivity(new Intent(MainActivity.this, SaleActivity.class));
                        return;
                    }
                    if (freeTrialAvailable && !neverShowFreeTrial) {
                        Intent titIntent = new Intent(MainActivity.this, FreeTrialActivity.class);
                        startActivity(titIntent);
                    } else {
                        Intent tabletIntent = new Intent(MainActivity.this, ProActivity.class);
                        tabletIntent.putExtra("pro_source", "pro_icon");
                        startActivity(tabletIntent);
                    }
                }
            }
        });

        updateProBadge();

        final TabLayout tabLayout = this.tabLayout;
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Refresh at most once every 3 seconds of tab switching
                long now = System.currentTimeMillis();
                // Switching tabs within 3 s of the last refresh changes the page without asking
                // for a new scan.
                if (now - MainActivity.this.lastTabMillis >= 3000L) {
                    MainActivity.this.lastTabMillis = now;
                    MainActivity.this.refreshScan();
                }
                int position = tab.getPosition();
                int newMode;
                // Positions outside menuItems fall back to type 0.
                if (position >= 0 && position < MainActivity.this.menuItems.size()) {
                    newMode = MainActivity.this.menuItems.get(position);
                } else {
                    newMode = 0;
                }
                MainActivity.this.summaryText.setText(MainActivity.this.getString(MainActivity.this.getTabTitleRes(newMode)));
                scanningActive = true;
                MainActivity.statusIcon.setImageResource(2131231201);
                if (bandCode == 24) {
                    MainActivity.this.highlightBand2G();
                } else if (bandCode == 5) {
                    MainActivity.this.highlightBand5G();
                } else if (bandCode == 6) {
                    MainActivity.this.highlightBand6G();
                }
                // selectedTabType keeps the mode of the most recently selected tab.
                MainActivity.this.selectedTabType = newMode;
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
        // Tapping the status icon toggles scanningActive and swaps its image to match.
        statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (scanningActive) {
                    statusIcon.setImageResource(2131231210);
                    scanningActive = false;
                } else {
                    statusIcon.setImageResource(2131231201);
                    scanningActive = true;
                }
            }
        });

        // Cycles 2.4 GHz -> 5 GHz -> 6 GHz, warning once if the device lacks the band
        bandHintIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanningActive = true;
                MainActivity.statusIcon.setImageResource(2131231201);
                if (bandCode == 24) {
                    MainActivity.this.highlightBand5G();
                    if (!MainActivity.this.wifiManager.is5GHzBandSupported() && !MainActivity.this.fiveGhzWarned) {
                        MainActivity.this.fiveGhzWarned = true;
                        Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(2131886375), Toast.LENGTH_SHORT).show();
                    }
                } else if (bandCode == 5) {
                    MainActivity.this.highlightBand6G();
                    if (Build.VERSION.SDK_INT >= 30 && !MainActivity.this.wifiManager.is6GHzBandSupported() && !MainActivity.this.sixGhzWarned) {
                        MainActivity.this.sixGhzWarned = true;
                        Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(2131886376), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MainActivity.this.highlightBand2G();
                }
            }
        });

        Handler uiHandler = new Handler();
        // IntentExtrasRunnable runs 2 s after creation.
        uiHandler.postDelayed(new IntentExtrasRunnable(MainActivity.this), 2000L);
    }

    /**
     * Clears the shared instance, unregisters receivers, stops the timer and the in-house retry,
     * closes billing and destroys both native ads.
     */
    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        stopBackgroundWork();
        mainHandler.removeCallbacks(adRunnable);
        billingHelper.endConnection();
        if (nativeAdTop != null) nativeAdTop.destroy();
        if (nativeAdBottom != null) nativeAdBottom.destroy();
        super.onDestroy();
        if (uiHandler != null && hideFabRunnable != null) {
            uiHandler.removeCallbacks(hideFabRunnable);
            Log.d("Permission", "Canceled pending notification permission request.");
        }
    }


    /**
     * setIntent keeps getIntent current; widget and notification extras are handled for the new
     * intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleWidgetIntent(intent);
        handleNotificationIntent(intent);

    }
    /**
     * Stops scanning and saves settings on every pause rather than only on exit, since a paused
     * app can be killed without further calls.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelLabelTask();
        WifiStatusWidget.updateAllWidgets(this);
        statusIcon.setImageResource(2131231210);
        scanningActive = false;
        prefsEditor = getSharedPreferences("mySettings", 0).edit();
        // Several keys do not match their field names, for example showSignalInDbm is saved under
        // "dBmTrue". Keep each key and field pairing unchanged, or existing installs lose the
        // stored value.
        prefsEditor.putInt("ghzstate", bandCode);
        prefsEditor.putBoolean("stateNewFalseCurrentTrue", adsEnabled);
        prefsEditor.putBoolean("showAndroid10ScanAdviceOnce", showAndroid10ScanAdvice);
        prefsEditor.putBoolean("neverShowRateDialogAgain", rateDialogShown);
        prefsEditor.putInt("aiAnalysisSuccessCount", aiAnalysisCount);
        prefsEditor.putBoolean("rateDialogResetForAi", rateDialogResetForAi);
        prefsEditor.putBoolean("isRefreshManual", customScanInterval);
        prefsEditor.putInt("REQUEST_INTERVAL", scanIntervalMs);
        prefsEditor.putBoolean("isColorManual", isColorManual);
        prefsEditor.putBoolean("metricTrue", useMetricUnits);
        prefsEditor.putBoolean("dBmTrue", showSignalInDbm);
        prefsEditor.putInt("colorBy", colorMode);
        prefsEditor.putInt("openTimes", analysisMode);
        prefsEditor.putBoolean("isStrengthManual", customMinStrength);
        prefsEditor.putInt("MinStrength", minStrength);
        prefsEditor.putInt("premium2not1", launchCount);
        prefsEditor.putBoolean("showPieScanAlertOnce", showPieScanAlert);
        prefsEditor.putBoolean("showPieTrackerAlertOnce", showPieTrackerAlert);
        prefsEditor.putBoolean("isAliasEnabled", aliasesEnabled);
        prefsEditor.putBoolean("isWidthEnabled", showChannelWidths);
        prefsEditor.putBoolean("isZoomEnabled", isZoomEnabled);
        prefsEditor.putBoolean("neverShowFreeTrial", neverShowFreeTrial);
        prefsEditor.putBoolean("ranBefore", hasRunBefore);
        prefsEditor.putBoolean("whoIsRegistered", isRegistered);
        prefsEditor.putLong("finishMillis", finishMillis);
        prefsEditor.putBoolean("isVibrationEnabled", isVibrationEnabled);
        prefsEditor.putBoolean("isHideHiddenSSID", hideHiddenSsids);
        prefsEditor.putBoolean("freeTrialShown", freeTrialShown);
        prefsEditor.putBoolean("showOutOfRangeAPs", showOutOfRangeAps);
        prefsEditor.apply();
        // Lists are saved through their own methods, which also keep the not-empty flags in step.
        saveAliases( this);
        saveKnownDevices(this);
        saveDataHistory( this);
        if (adRefreshTimerRunning) {
            stopRefreshTimer();
        }
    }

    /**
     * Handles location (code 1) and notification (code 105) results, then picks the next step of
     * the permission flow. Location outcomes are logged as granted, blocked (no rationale, as
     * after don't ask again) or denied. A grant injects cached results and requests a scan; a
     * denial raises the count shouldRetryPermission reads.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            boolean fineLocationGranted = hasFineLocation(getApplicationContext());
            permissionRequestAttempts++;
            String outcome;
            if (fineLocationGranted) {
                outcome = "granted";
            } else if (!shouldShowRequestPermissionRationale(getLocationPermission())) {
                outcome = "blocked";
            } else {
                outcome = "denied";
            }
            AnalyticsTracker.logLocationResult(getApplicationContext(), outcome, permissionRequestAttempts);
            if (fineLocationGranted) {
                try {
                    WifiScanner scanController = WifiScanner.getInstance(getApplicationContext());
                    scanController.injectCachedScanResults();
                    scanController.requestScan();
                } catch (Exception ignored) {

                }
            } else {
                incrementLocationDenialCount();
            }
            updateLimitedMode();
        }
        // --- Handle POST_NOTIFICATIONS permission ---
        if (requestCode == 105) {
            if (grantResults.length > 0) {
                boolean granted = false;
                for (int i = 0; i < permissions.length; i++) {
                    // POST_NOTIFICATIONS exists only from Android 13.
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
        // In the new flow, the overlays slide away after a result while fewer than four denials
        // were counted.
        if (newLaunchDialogs && permissionDenyCount < 4) {
            // Slide the top overlay away, then hide both overlays
            TranslateAnimation animationTop = new TranslateAnimation(0f, 0f, 0f, -1000f);
            animationTop.setDuration(400); // duration of the animation in milliseconds
            animationTop.setRepeatCount(0);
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
        // Safe flow: shows the limited card once retry limits are reached, otherwise prompts
        // again.
        if (safePermissionFlow) {
            if (!hasFineLocation(getApplicationContext())) {
                if (shouldRetryPermission()) {
                    updateLimitedMode();
                } else {
                    showNextPermissionPrompt();
                }
            }
        } else {
            // Old flow: when the system will not show a rationale and no warning was dismissed,
            // prompt again and count it.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) && !permissionWarningDismissed) {
                showNextPermissionPrompt();
                if (!permissionWarningDismissed) {
                    permissionDenyCount++;
                    if (permissionDenyCount == 2) {
                        // After the second denial offer to clear the app data
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, 2131951620);
                        String languageCode = Locale.getDefault().getLanguage();
                        if (languageCode.equals("en")) {
                            builder.setMessage(getString(2131886425));
                        } else {
                            builder.setMessage(getString(2131886424));
                        }

                        builder.setNegativeButton("CLOSE & RESTART APP", (dialog, which) -> {
                            ActivityManager appM = (ActivityManager) (getApplicationContext().getSystemService(ACTIVITY_SERVICE));
                            // clearApplicationUserData wipes all of the app's data and ends its
                            // process.
                            appM.clearApplicationUserData();
                        });
                        try {
                            builder.show();
                        } catch (Exception ignored) {

                        }
                    }
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, 2131951620);
                String languageCode = Locale.getDefault().getLanguage();
                if (languageCode.equals("en")) {
                    builder.setMessage(getString(2131886425));
                } else {
                    builder.setMessage(getString(2131886424));
                }
                // Cancelling and pressing the button share one rule. The first dismissal sets
                // permissionWarningDismissed and prompts again. Any later dismissal clears all app data.
                builder.setOnCancelListener(dialogInterface -> {
                    if (permissionWarningDismissed) {
                        ActivityManager appM = (ActivityManager) (getApplicationContext().getSystemService(ACTIVITY_SERVICE));
                        appM.clearApplicationUserData();
                    } else {
                        permissionWarningDismissed = true;
                        showNextPermissionPrompt();
                    }
                });
                builder.setNegativeButton("CLOSE", (dialog, which) -> {
                    if (permissionWarningDismissed) {
                        ActivityManager appM = (ActivityManager) (getApplicationContext().getSystemService(ACTIVITY_SERVICE));
                        appM.clearApplicationUserData();
                    } else {
                        permissionWarningDismissed = true;
                        showNextPermissionPrompt();
                    }
                });
                try {
                    builder.show();
                } catch (Exception ignored) {

                }
            }
        }
    }
    /**
     * Resumes scanning and re-checks what may have changed in Settings: limited mode, a pending
     * permission retry, Wi-Fi state, the router BSSID, a completed purchase, location services and
     * the ad timer.
     */
    @Override
    public void onResume() {
        super.onResume();
        statusIcon.setImageResource(2131231201);
        scanningActive = true;
        try {
            AppInitializer.initialize(getApplicationContext());
        } catch (Exception ignored) {
        }
        updateLimitedMode();
        if (pendingLocationRetry) {
            pendingLocationRetry = false;
            if (safePermissionFlow && !hasFineLocation(getApplicationContext())) {
                // Waits 300 ms after returning before asking again.
                mainHandler2.postDelayed(this::requestLocationPermission, 300);
            }
        }
        WifiStatusWidget.updateAllWidgets(this);
        try {
            String referrer = NewNetworkDetector.getBssid(this);
            if (referrer != null) {
                DeviceDatabase.storeGatewayBssid(this, referrer);
            }
        } catch (Exception ignored) {
        }
        registerWifiStateReceiver();
        checkWifiState();
        // Purchase flags from the pro and trial screens are consumed here, so the thanks dialog
        // shows once; it closes itself after 3 s.
        if (ProActivity.purchaseCompleted || FreeTrialActivity.premiumUnlocked) {
            ProActivity.purchaseCompleted = false;
            FreeTrialActivity.premiumUnlocked = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, 2131951620);
            builder.setMessage(getString(2131886382));
            launchCount = 2;
            final AppCompatDialog[] dialog = {null};
            try {
                dialog[0] = builder.show();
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
        // 400 ms after resume: prompts once per instance, then handles location services being
        // off, either with the limited card and settings dialog or with a dialog offering settings
        // and retry.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!permissionDialogShown) {
                permissionDialogShown = true;
                showNextPermissionPrompt();
            }

            if (!isLocationEnabled(activity2)) {
                AnalyticsTracker.logLocationResult(activity2.getApplicationContext(), "services_off", permissionRequestAttempts);
                if (activity2.getLimitedStatus() == 2) {
                    updateLimitedMode();
                    retryLocationSettings();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity2, 2131951620);
                    builder.setMessage(activity2.getString(2131886423));
                    builder.setPositiveButton(activity2.getString(2131886750), new LocationSettingsClickListener(activity2));
                    builder.setNegativeButton(activity2.getString(2131886601), new RetryClickListener(activity2));
                    try {
                        builder.show();
                    } catch (Exception ignored) {
                    }
                }
            }
        }, 400);
        // The ad refresh starts 1 s after resume; onPause stops it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!adRefreshTimerRunning) {
                    startRefreshTimer();
                }
            }
        }, 1000);
    }
    // Asks for a review once after a successful AI analysis
    public void maybeShowReviewPrompt() {
        if (disableNewReviewFlow) return;
        if (aiEnabled && !rateDialogShown && aiAnalysisCount >= 1) {
            try {
                requestReviewFlow();
            } catch (Exception ignored) {
                return;
            }
            // Stored only after the request did not throw.
            rateDialogShown = true;
            try {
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
    /**
     * Entry point from the limited card. Location off opens the settings dialog; a permission the
     * system will still ask for is requested. Otherwise the system will show nothing, so the app's
     * settings open and onResume retries.
     */
    void requestLocationPermission() {
        AnalyticsTracker.logLocationAllowTap(getApplicationContext());
        if (getLimitedStatus() == 2) {
            requestLocationSettings();
            return;
        }
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                return;
            } catch (Exception ignored) {
            }

        }
        // Otherwise send the user to the permission settings
        pendingLocationRetry = true;
        openPermissionSettings();
    }
    // Dummy implementations for old billing callbacks
    public void onPurchaseHistoryLoaded(BillingResult billingResult) {
    }
    public void onPurchaseAcknowledged(BillingResult billingResult) {
    }
    /**
     * Re-runs the band indicator for the current bandCode with animation.
     */
    void reapplyBandFilter() {
        applyBandFilter(bandCode, true);
    }
    /**
     * Creates each page's fragment from its menuItems type; FragmentStateAdapter may destroy pages
     * that are far off screen and recreate them here.
     */
    private class ScreenPagerAdapter extends FragmentStateAdapter {
        public ScreenPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }
        @Override
        public Fragment createFragment(int position) {
            int type = (position >= 0 && position < menuItems.size()) ? (int) menuItems.get(position) : 0;
            switch (type) {
                case 0: return new WifiListFragment();
                case 1: return new ChannelRatingFragment();
                case 2: return new WifiGraphFragment();
                case 3: return new WifiChartFragment();
                case 4: return new RouterDashboardFragment();
                case 5: return new WhoisFragment();
                default: return new WifiListFragment();
            }
        }
        @Override
        public int getItemCount() {
            // Page count comes from tabTitles, not menuItems. Pages beyond menuItems' size therefore
            // show the Wi-Fi list.
            return tabTitles.length;
        }
    }
    /**
     * Restored purchases trigger ad setup on the UI thread.
     */
    @Override
    public void onPurchasesRestored(List products) {
        runOnUiThread(new AdsSetupRunnable(this));
    }

    @Override
    public void onPurchaseHandled() {
    }

    @Override
    public void onLifetimeDetails(ProductDetails skuDetails) {
    }

    @Override
    public void onOneMonthDetails(ProductDetails skuDetails) {
    }

    @Override
    public void onOneYearDetails(ProductDetails skuDetails) {
    }

    @Override
    public void onPremiumVersionDetails(ProductDetails skuDetails) {
    }

    @Override
    public void onPromotionalYearDetails(ProductDetails skuDetails) {
    }

    @Override
    public void onWifiAnalyzerPremiumDetails(ProductDetails skuDetails) {
    }

    @Override
    public void onPremiumLifetimeDetails(ProductDetails skuDetails) {
    }
    /**
     * Starts a Timer that runs adRunnable on the UI thread immediately and then every
     * adRefreshInterval ms, at least 30 s. An existing timer is kept, so a new interval applies
     * only after a stop and a start. With 45000, refreshes run at 0, 45 and 90 s.
     */
    public void startRefreshTimer() {
        Log.e("timerStart", "timerStart: " + adRefreshInterval);
        if (adRefreshInterval < 30000) {
            adRefreshInterval = 30000;
        }
        adRefreshTimerRunning = true;
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(adRunnable);
                }
            }, 0, adRefreshInterval);
        }
    }
    /**
     * Cancels and drops the timer so the next start builds a new one, since a cancelled Timer
     * cannot be scheduled again.
     */
    void stopRefreshTimer() {
        adRefreshTimerRunning = false;
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer.purge();  // Remove canceled tasks from the queue
                refreshTimer = null;
            }
        } catch (NullPointerException e) {
            adRefreshTimerRunning=true;
        }

    }

    /**
     * Each handler checks its own extras and ignores intents not meant for it.
     */
    void handleNotificationIntent(Intent intent) {
        handleWhoisIntent(intent);
        handleSaleIntent(intent);
    }

    // Called from WifiScanResultsReceiver: keeps the five newest scan snapshots for the AI screen.
    void recordScanResults(long timestamp) {
        // Copies the live results at this moment, so later scans do not change a stored snapshot.
        ArrayList results = new ArrayList(WifiScanner.getInstance(getApplicationContext()).getLiveScanResults());
        synchronized (scanSnapshots) {
            scanSnapshots.addLast(new ScanSnapshot(timestamp, results));
            while (scanSnapshots.size() > 5) scanSnapshots.removeFirst();
        }
    }

    /**
     * Asks the shared scanner for a new scan.
     */
    void refreshScan() {
        WifiScanner.getInstance(getApplicationContext()).requestScan();
    }

    /**
     * Also clears the receiver fields so onResume can register them again.
     */
    private void stopBackgroundWork() {
        stopRefreshTimer();
        try {
            if (connectivityReceiver != null) unregisterReceiver(connectivityReceiver);
            if (stateReceiver != null) unregisterReceiver(stateReceiver);
        } catch (Exception ignored) {}
        connectivityReceiver = null;
        stateReceiver = null;
    }

    // Exit sheet: the in-house sheet stands in for a native ad that failed, when allowed.
    private void handleBackAdFailure() {
        if (inHouseAdEligible) showBackAdInHouse();
    }

    // Only the system may open this page for another app; elsewhere it throws and we fall back.
    private boolean openLocationPermissionSettings() {
        try {
            startActivity(new Intent("android.intent.action.MANAGE_APP_PERMISSION")
                    .putExtra("android.intent.extra.PACKAGE_NAME", getPackageName())
                    .putExtra("android.intent.extra.PERMISSION_NAME", "android.permission.ACCESS_FINE_LOCATION"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Puts the label left of the FAB (right when there is no room), centred on it vertically.
    private void positionFabLabel() {
        if (fabLabel == null || fabView == null) return;
        // An 8 dp gap: with the button at x 300, a 200 px label and density 2, x is 300 - 200 - 16
        // = 84.
        float x = fabView.getX() - fabLabel.getWidth() - 8 * getResources().getDisplayMetrics().density;
        if (x < 0) x = fabView.getX() + fabView.getWidth();
        fabLabel.setX(x);
        fabLabel.setY(fabView.getY() + (fabView.getHeight() - fabLabel.getHeight()) / 2f);
    }

    /**
     * Two-letter language code of the first UI locale, such as de; getLocales needs Android 7.
     */
    static String getDeviceLanguage(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    /**
     * Labels the platform's Wi-Fi standard constants. Other values, such as the unknown constant,
     * give UNKNOWN followed by the number, which callers drop by that prefix.
     */
    static String getWifiStandardName(int standard) {
        switch (standard) {
            case ScanResult.WIFI_STANDARD_LEGACY: return "Legacy";
            case ScanResult.WIFI_STANDARD_11N: return "Wi-Fi 4 (802.11n)";
            case ScanResult.WIFI_STANDARD_11AC: return "Wi-Fi 5 (802.11ac)";
            case ScanResult.WIFI_STANDARD_11AX: return "Wi-Fi 6 (802.11ax)";
            case ScanResult.WIFI_STANDARD_11AD: return "WiGig (802.11ad)";
            case ScanResult.WIFI_STANDARD_11BE: return "Wi-Fi 7 (802.11be)";
            default: return "UNKNOWN (" + standard + ")";
        }
    }

    /**
     * Registers the headline, body, icon and button views with the NativeAdView and fills them;
     * setNativeAd comes last, so the SDK tracks clicks on the views registered before it.
     */
    private void populateNativeAdBasic(NativeAd nativeAd, NativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        if (adView.getHeadlineView() != null) ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        if (adView.getBodyView() != null) ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        if (adView.getCallToActionView() != null) ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        if (adView.getIconView() != null && nativeAd.getIcon() != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        }
        adView.setNativeAd(nativeAd);
    }

    /**
     * Adds the media view used by the larger exit-sheet layout before filling the common fields.
     */
    private void populateNativeAdWithMedia(NativeAd nativeAd, NativeAdView adView) {
        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
        populateNativeAdBasic(nativeAd, adView);
    }
}
